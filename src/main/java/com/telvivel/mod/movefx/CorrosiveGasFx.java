package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Corrosive gas: pressure builds at the caster's mouth and bursts into a cloud
 * that closes around the victim. The cloud lays a skirt and a stain on the ground
 * beneath them, while a glint on the victim fizzes, then crumbles to ash as the
 * cloud sinks and clears.
 */
final class CorrosiveGasFx extends AbstractMoveFx {
    /** dark cloud gas */
    private static final int FUME = -13753288;
    /** darker cloud gas */
    private static final int FUME_DEEP = -15200223;
    /** purple lens at the lip */
    private static final int VENOM = -6606880;
    /** toxic green motes and rings */
    private static final int TOXIC = -7933894;
    /** pale sickly sparks */
    private static final int SICK = -3678118;
    /** dark green of the ash and the ground stain */
    private static final int STAIN = -14998512;
    private static final int ASH = -9475485;

    /** beats (nominal pace) */
    private static final int NOMINAL = 50;
    /** band the cloud closes within, as fractions of the duration */
    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;
    /** preferred point the cloud closes at, as a fraction of the duration */
    private static final float CLOSE_AT = 0.52f;
    /** the self-thrust comes this many ticks before the burst */
    private static final int THRUST_LAG = 4;
    /** nominal length of the pressure build */
    private static final int PRESSURE_N = 14;
    /** nominal end of the stripping phase */
    private static final int STRIP_END_N = 38;
    private static final int SHELLS = 3;
    /** shell radius while the cloud is open (× victim half) */
    private static final double OPEN_SPAN = 2.9;
    /** shell radius once the cloud has shut (× victim half) */
    private static final double SHUT_SPAN = 1.14;
    /** skirt ring points around the victim */
    private static final int SKIRT_POINTS = 21;
    private static final int ASH_PIECES = 22;
    /** how far out the glint sits, as a multiple of the victim's half extents */
    private static final double GLINT_CLEAR = 1.10;
    /** how far the glint is pulled in toward the victim at the top and bottom */
    private static final double GLINT_TAPER = 0.78;
    /** lift off the ground so the skirt/stain don't z-fight it */
    private static final double FLOOR_LIFT = 0.045;

    /** a quarter turn: latitude limits of the sphere bands */
    private static final float POLE = 1.5708F;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // resolved per-cast beat constants
    private final int pressureEnd;
    private final int burstAt;
    private final int thrustAt;
    private final int closeAt;
    private final int stripEnd;
    private final int ashAt;

    /** where the glint sits on the victim, seeded per cast */
    private final double glintYaw;
    private final double glintHeight;

    /** victim box and reach measured this tick */
    private AABB victimNow;
    private double reachNow;

    /** skirt and stain loops (inner, outer) */
    private Vec3[] skirtIn, skirtOut;
    private Vec3[] stainIn, stainOut;
    private boolean burst;
    /** the glint has crumbled to ash and is no longer drawn */
    private boolean crumbled;
    private float shock;
    private float fizz;

    CorrosiveGasFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        // The cloud-closing tick is the preferred point clamped into the contact band. For a
        // 50-tick duration: band 23..31, preferred round(26.0) = 26, so closeAt = 26.
        int contactMin = (int) Math.ceil(duration * CONTACT_MIN);
        int contactMax = (int) Math.floor(duration * CONTACT_MAX);
        closeAt = Math.max(contactMin, Math.min(contactMax, Math.round(duration * CLOSE_AT)));
        // Pressure ends at least 6 ticks before the close, but never before tick 3. At 50 ticks,
        // beat(14) = 14, so it ends at 14.
        pressureEnd = Math.max(3, Math.min(closeAt - 6, beat(PRESSURE_N)));
        // The burst is always the tick right after the pressure ends. onTick relies on this, since
        // it checks pressureEnd first and then burstAt.
        burstAt = pressureEnd + 1;
        // The self-thrust comes during the pressure build, but never before tick 1. At 50 ticks
        // this is 15 - 4 = 11.
        thrustAt = Math.max(1, burstAt - THRUST_LAG);
        // Stripping lasts at least 5 ticks past the close, and ends 6 ticks before the end where
        // possible. At 50 ticks: max(31, min(44, 38)) = 38.
        stripEnd = Math.max(closeAt + 5, Math.min(duration - 6, beat(STRIP_END_N)));
        // Ash normally falls on the tick after stripping. It is capped 3 ticks short of the end so
        // the clearing still plays. At 50 ticks this is 39.
        ashAt = Math.min(duration - 3, stripEnd + 1);

        // The seed depends only on the target id, the duration and this class. The same cast
        // therefore always places the glint at the same spot.
        long seed = (target != null ? (long) target.getId() : 0L) * -7046029254386353131L
                + duration * 7146057691288625177L ^ getClass().getName().hashCode();
        // The yaw is a whole degree in 0..359, converted to radians.
        glintYaw = Math.floorMod(seed >>> 21, 360L) * Math.PI / 180.0;
        // The height is a fraction of the victim's height, from 0.38 to 0.7166 (99/100 * 0.34 +
        // 0.38).
        glintHeight = 0.38 + Math.floorMod(seed >>> 41, 100L) / 100.0 * 0.34;
    }

    /** scale a nominal beat (50-beat pace) by how fast this move animates */
    private int beat(int nominalTicks) {
        // The float division keeps the fraction before rounding. At 30 ticks, beat(14) =
        // round(8.4) = 8, and the result is never below 1.
        return Math.max(1, Math.round(nominalTicks * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    private static Vec3 unit(Vec3 v, Vec3 fallback) {
        // Near-zero vectors return the fallback instead of being normalized, so a direction is
        // never NaN.
        return v.lengthSqr() > 1e-9 ? v.normalize() : fallback;
    }

    private AABB measureVictim() {
        // A missed cast skips the posed box and uses the plain target box.
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private AABB victim() {
        // Before the first tick, or from a render call, victimNow is still null, so the victim is
        // measured directly.
        return victimNow != null ? victimNow : measureVictim();
    }

    private double victimHalf() {
        AABB v = victim();
        // Half of the wider horizontal side, floored at 0.2 so thin victims still get a visible
        // cloud.
        return Math.max(0.2, Math.max(v.getXsize(), v.getZsize()) * 0.5);
    }

    private double measureReach() {
        // The longest extent of the caster's drawn pose on any axis; without one,
        // the target's height stands in.
        AABB b = posedUserBox();
        if (b == null) {
            Entity user = userEntity();
            b = user != null ? drawnBox(user) : null;
        }
        if (b == null) {
            // With no caster box at all, the target's height is used instead, never below 0.8.
            return Math.max(0.8, targetBox.getYsize());
        }
        double longest = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        // A degenerate zero-size box falls back to a reach of 1.0, which keeps the particle sizes
        // above zero.
        return longest > 0.001 ? longest : 1.0;
    }

    private double reach() {
        // reachNow is 0 until the first tick, so earlier calls measure fresh.
        return reachNow > 0 ? reachNow : measureReach();
    }

    /** the lip — where the gas is born, the caster's mouth */
    private Vec3 lip() {
        return mouth();
    }

    // ---- per-tick act -------------------------------------------------------

    @Override
    protected void onTick() {
        // The victim and reach are measured first so that every act and skirt lay in this tick
        // uses the same values.
        victimNow = measureVictim();
        reachNow = measureReach();
        // Shock decays by 0.84 per tick, so drawBurst stops after about 21 ticks, once 0.84^n
        // drops below 0.03.
        shock *= 0.84f;
        fizz *= 0.88f;

        if (age == 1) {
            sound(lip(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.35f, 0.55f);
            sound(lip(), SoundEvents.BREWING_STAND_BREW, 0.3f, 0.7f);
        }

        // Phases are checked in time order, so each tick runs exactly one act. The only exception
        // is the close tick, which runs shutAct and then stripAct.
        if (age <= pressureEnd) {
            pressureAct();
        } else if (age == burstAt) {
            burstAct();
        } else if (age < closeAt) {
            closeAct();
        } else if (age <= stripEnd) {
            // The shut happens inside the strip branch so that the strike and the first strip beat
            // land on the same tick.
            if (age == closeAt) {
                shutAct();
            }
            stripAct();
        } else if (age == ashAt) {
            ashAct();
        } else {
            clearAct();
        }

        // skirt loops, re-laid every other tick once the cloud has burst
        if (burst && (skirtOut == null || age % 2 == 0)) {
            AABB v = victim();
            double r = shellRadius(age);
            skirtOut = laySkirt(v.getCenter().x, v.getCenter().z, r, v.minY);
            // The inner loop is 0.55 of the shell radius, so the skirt is a band rather than a
            // disc.
            skirtIn = laySkirt(v.getCenter().x, v.getCenter().z, r * 0.55, v.minY);
        }
    }

    /** one beat of pressure at the lip: wisps drawn in, a whirl, and the self-thrust */
    private void pressureAct() {
        float k = pressure(age);
        Vec3 at = lip();
        // wisps drawn in toward the lip, quicker as the pressure builds
        for (int i = 0; i < 2; i++) {
            // Wisps start 0.22 to 0.38 reach out and drift inward. Their speed rises from 0.035 to
            // 0.065 as pressure reaches 1.
            Vec3 from = at.add(unit(jitter(1), UP).scale(reach() * (0.22 + rnd.nextDouble() * 0.16)));
            mote(from, unit(at.subtract(from), dir).scale(0.035 + k * 0.03), 8 + rnd.nextInt(4),
                    (float) (reach() * 0.02), TOXIC, SICK, 0f, 0.95f);
        }
        if (age % 3 == 0) {
            sound(at, SoundEvents.BREEZE_WHIRL, 0.18f, 0.7f + k * 0.4f);
        }
        // The thrust fires once, on a pressure tick, before the burst.
        if (age == thrustAt) {
            thrustSelf(0f);
        }
    }

    /** the burst: the gas breaks out of the lip */
    private void burstAct() {
        // Setting burst enables the dark pass and the skirt lay from this tick on.
        burst = true;
        // Shock is reset to 1 here; it drives the burst ring in drawBurst.
        shock = 1f;
        Vec3 at = lip();

        sound(at, SoundEvents.FIRE_EXTINGUISH, 0.9f, 0.7f);
        sound(at, SoundEvents.SLIME_SQUISH, 0.5f, 0.55f);
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.35f, 1.9f);
        traumaNear(0.12f, 24);

        // a roll of gas thrown forward off the lip
        for (int i = 0; i < 16; i++) {
            // The forward direction is scattered by up to about 0.55 sideways. If the sum cancels
            // out, it falls back to the plain forward direction.
            Vec3 out = unit(dir.add(unit(jitter(1), UP).scale(0.55)), dir);
            puff(at.add(jitter(reach() * 0.10)), out.scale(0.10 + rnd.nextDouble() * 0.12),
                    26 + rnd.nextInt(14), (float) (reach() * 0.26), 0.03f,
                    i % 3 == 0 ? FUME_DEEP : FUME, 0.34f, 0.0012f, 0.94f);
        }

        // loose motes thrown forward with it
        for (int i = 0; i < 10; i++) {
            mote(at.add(jitter(reach() * 0.08)), dir.scale(0.09 + rnd.nextDouble() * 0.08)
                    .add(jitter(0.03)), 12 + rnd.nextInt(8), (float) (reach() * 0.024),
                    TOXIC, SICK, 0.002f, 0.95f);
        }
    }

    /** the cloud closes in around the victim */
    private void closeAct() {
        float k = shut(age);
        Vec3 c = cloudCenter(age);
        double r = shellRadius(age);

        for (int i = 0; i < 3; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // (u - 0.45)·π spans -0.45π..0.55π, which biases the puffs slightly toward the top of
            // the shell.
            double lat = (rnd.nextDouble() - 0.45) * Math.PI;
            Vec3 on = c.add(new Vec3(Math.cos(a) * Math.cos(lat), Math.sin(lat),
                    Math.sin(a) * Math.cos(lat)).scale(r));
            // Each puff drifts toward the centre, faster as the cloud shuts, with a small constant
            // downward pull.
            puff(on, unit(c.subtract(on), UP).scale(0.02 + k * 0.03).subtract(0, 0.006, 0),
                    22 + rnd.nextInt(12), (float) (reach() * 0.22), 0.016f,
                    i == 0 ? FUME_DEEP : FUME, 0.3f, 0.001f, 0.945f);
        }
        if (age % 3 == 0) {
            sound(c, SoundEvents.BREEZE_WHIRL, 0.22f, 0.6f + k * 0.25f);
        }
    }

    /** the cloud shuts: the victim is struck and the stain is laid */
    private void shutAct() {
        fizz = 1f;
        Vec3 c = cloudCenter(age);

        strikeTarget(0.5f, AbstractMoveFx.React.WOOZY);
        sound(c, SoundEvents.FIRE_EXTINGUISH, 0.6f, 0.85f);
        sound(c, SoundEvents.SLIME_ATTACK, 0.45f, 0.7f);
        traumaNear(0.10f, 20);

        AABB v = victim();
        // The stain reaches 1.85 victim halves, and its inner hole is 0.30 of that.
        double r = victimHalf() * 1.85;
        stainOut = laySkirt(v.getCenter().x, v.getCenter().z, r, v.minY);
        stainIn = laySkirt(v.getCenter().x, v.getCenter().z, r * 0.30, v.minY);
    }

    /** the victim is held while the glint fizzes and the gas works on them */
    private void stripAct() {
        // The hold stops on the last strip tick so that the victim is released as the ash comes.
        if (age < stripEnd) pressTarget(0.15f);
        Vec3 g = glint();

        // the glint fizzing: motes and bubble pops every other tick
        if (!missed && age % 2 == 0) {
            // Fizz is kept at 0.55 or more while fizzing, so the glint's star stays enlarged
            // between pulses.
            fizz = Math.max(fizz, 0.55f);
            mote(g.add(jitter(reach() * 0.04)), unit(jitter(1), UP).scale(0.02 + rnd.nextDouble() * 0.02),
                    10 + rnd.nextInt(6), (float) (reach() * 0.018), SICK, TOXIC, -0.0015f, 0.96f);
            sound(g, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.2f, 1.35f + rnd.nextFloat() * 0.45f);
        }

        // gas seeping up off the held victim
        if (age % 3 == 0) {
            puff(onTargetBody(), new Vec3(0, 0.01, 0).add(jitter(0.012)),
                    18 + rnd.nextInt(8), (float) (reach() * 0.13), 0.018f,
                    FUME, 0.22f, 0.0008f, 0.95f);
        }
        if (age % 5 == 0) {
            sound(cloudCenter(age), SoundEvents.BREWING_STAND_BREW, 0.22f, 0.65f);
        }
    }

    /** the glint crumbles to ash */
    private void ashAct() {
        // A miss has no glint, so there is no crumble and no ash, and crumbled stays false.
        if (missed) {
            return;
        }
        crumbled = true;
        fizz = 1f;
        Vec3 g = glint();

        sound(g, SoundEvents.FIRE_EXTINGUISH, 0.45f, 1.5f);
        sound(g, SoundEvents.GRAVEL_HIT, 0.3f, 0.8f);
        sound(g, SoundEvents.SAND_FALL, 0.28f, 1.1f);

        // the ash — slow, darkening, falling as it dies
        for (int i = 0; i < ASH_PIECES; i++) {
            mote(g.add(jitter(reach() * 0.07)), unit(jitter(1), UP).scale(0.02 + rnd.nextDouble() * 0.035)
                    .add(0, 0.01, 0), 34 + rnd.nextInt(18), (float) (reach() * (0.016 + rnd.nextDouble() * 0.014)),
                    ASH, STAIN, 0.0055f, 0.965f);
        }
        for (int i = 0; i < 4; i++) {
            puff(g.add(jitter(reach() * 0.06)), jitter(0.02).add(0, -0.008, 0),
                    20 + rnd.nextInt(10), (float) (reach() * 0.11), 0.02f,
                    STAIN, 0.26f, 0.0018f, 0.945f);
        }
    }

    /** the cloud scatters and settles */
    private void clearAct() {
        // A single soft hiss two ticks after the ash.
        if (age == ashAt + 2) {
            sound(cloudCenter(age), SoundEvents.FIRE_EXTINGUISH, 0.32f, 1.7f);
        }
        if (age % 4 == 0) {
            Vec3 c = cloudCenter(age);
            double r = shellRadius(age);
            double a = rnd.nextDouble() * Math.PI * 2;
            puff(c.add(new Vec3(Math.cos(a) * r, -victimHalf() * 0.3, Math.sin(a) * r)),
                    new Vec3(Math.cos(a) * 0.012, -0.004, Math.sin(a) * 0.012),
                    22 + rnd.nextInt(10), (float) (reach() * 0.18), 0.022f,
                    FUME_DEEP, 0.18f, 0.001f, 0.95f);
        }
    }

    // ---- shared geometry ----------------------------------------------------

    /** victim half-width × a span that narrows as the cloud shuts and loosens after the ash */
    private double shellRadius(float t) {
        double half = victimHalf();
        double span = OPEN_SPAN + (SHUT_SPAN - OPEN_SPAN) * shut(t);
        // After the ash, the shell loosens linearly by up to 0.55 victim halves over the remaining
        // time. The divisor is at least 3 to avoid a near-zero span.
        double give = t <= ashAt ? 0 : (t - ashAt) / Math.max(3.0, duration - ashAt) * 0.55;
        return half * (span + give);
    }

    /** the cloud's centre: the victim's centre, sinking after the ash */
    private Vec3 cloudCenter(float t) {
        AABB v = victim();
        // After the ash, the centre sinks linearly by up to 22% of the victim's height.
        double drop = t <= ashAt ? 0
                : (t - ashAt) / Math.max(3.0, duration - ashAt) * v.getYsize() * 0.22;
        return new Vec3(v.getCenter().x, v.getCenter().y - drop, v.getCenter().z);
    }

    /** where the glint sits: a fixed point just outside the victim's side */
    private Vec3 glint() {
        AABB v = victim();
        // Half extents are floored at 0.15 and then pushed out 10%, so the glint sits just outside
        // the body.
        double hx = Math.max(0.15, v.getXsize() * 0.5) * GLINT_CLEAR;
        double hz = Math.max(0.15, v.getZsize() * 0.5) * GLINT_CLEAR;
        // The height fraction maps to a latitude. The width blends from 0.78 at the poles to 1.0
        // at mid-height, like a rounded body.
        double lat = (glintHeight - 0.5) * Math.PI;
        double w = GLINT_TAPER + (1.0 - GLINT_TAPER) * Math.max(0, Math.cos(lat));
        return new Vec3(v.getCenter().x + Math.cos(glintYaw) * hx * w,
                v.minY + glintHeight * v.getYsize(),
                v.getCenter().z + Math.sin(glintYaw) * hz * w);
    }

    private float shine(float t) {
        // Shine is full until the close, then falls to 0 by the end of the strip. The span is at
        // least 2 ticks.
        if (t <= closeAt) return 1f;
        return 1f - clamp01((t - closeAt) / Math.max(2f, stripEnd - closeAt));
    }

    /** pressure reading at the draw */
    private float pressure(float t) {
        // Pressure rises linearly from 0 to 1 over the pressure build.
        return clamp01(t / Math.max(1f, pressureEnd));
    }

    private float shut(float t) {
        // Shut is 0 up to the burst, then ramps to 1 at the close tick.
        if (t <= burstAt) return 0f;
        return clamp01((t - burstAt) / Math.max(1f, closeAt - burstAt));
    }

    private float body(float t) {
        // The cloud's strength follows the shut until the ash, then fades to 0 by the end of the
        // duration.
        if (t <= ashAt) return shut(t);
        return Math.max(0f, 1f - (t - ashAt) / Math.max(3f, duration - ashAt));
    }

    /** a closed ring of points following the ground around (cx, cz) at the given radius */
    private Vec3[] laySkirt(double cx, double cz, double radius, double floorY) {
        Vec3[] pts = new Vec3[SKIRT_POINTS];
        for (int i = 0; i < SKIRT_POINTS; i++) {
            // Dividing by points minus 1 makes the last point land on the first. Twenty-one points
            // give 20 segments of 18° and a closed loop.
            double a = Math.PI * 2.0 / (SKIRT_POINTS - 1) * i;
            double x = cx + Math.cos(a) * radius;
            double z = cz + Math.sin(a) * radius;
            // Each point sits on the ground beneath it, lifted slightly, so the ring follows
            // uneven terrain.
            pts[i] = new Vec3(x, surfaceUnder(x, z, floorY) + FLOOR_LIFT, z);
        }
        return pts;
    }

    // ---- rendering ----------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Near-invisible frames are skipped entirely.
        if (fade <= 0.03f) return;
        drawLens(buffer, cam, t);
        drawBurst(buffer, cam, camLeft, camUp, t);
        drawGlint(buffer, cam, camLeft, camUp, t);
    }

    /** the pressure lens at the lip, tightening as the pressure builds */
    private void drawLens(VertexConsumer buffer, Vec3 cam, float t) {
        // The lens is drawn only until the burst tick.
        if (t > burstAt) return;
        float k = pressure(t);
        Vec3 at = lip();
        // The lens shrinks from 0.20 to 0.09 reach as pressure builds, while its alpha rises.
        float r = (float) (reach() * (0.20 - 0.11 * k));
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r * 1.5f, r * 0.30f, VENOM,
                (0.14f + 0.26f * k) * fade, 16);
        FxGeometry.sphereBand(buffer, cam, at, dir, r, -POLE, POLE, 2, 10,
                VENOM, TOXIC, 0.10f * k * fade, (0.16f + 0.24f * k) * fade);
    }

    /** the burst shockwave expanding from the lip */
    private void drawBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (shock <= 0.03f) return;
        Vec3 at = lip();
        // The ring grows from 0.25 to 1.5 reach as shock decays.
        float r = (float) (reach() * (0.25 + (1f - shock) * 1.25));
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r, (float) (reach() * 0.08),
                TOXIC, 0.4f * shock * fade, 22);
        FxGeometry.disc(buffer, cam, at.add(dir.scale(r * 0.25)), dir, r * 0.8f,
                14, SICK, VENOM, 0.24f * shock * fade, 0f);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 0.5f, r * 0.12f,
                6, SICK, TOXIC, 0.2f * shock * fade, t * 0.2f);
    }

    /** the glint on the victim, with a widening halo once the cloud has shut */
    private void drawGlint(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The glint shows only after the burst on a hit, and disappears once crumbled.
        if (missed || t < burstAt || crumbled) return;
        float s = shine(t);
        Vec3 g = glint();
        float r = (float) (reach() * 0.045);

        FxGeometry.starBurst(buffer, cam, camLeft, camUp, g.x, g.y, g.z,
                r * (2.2f + 0.8f * fizz), r * 0.5f, 4,
                SICK, ASH, (0.16f + 0.4f * s) * fade, t * 0.25f);

        // The halo appears only after the shut.
        if (t <= closeAt) {
            return;
        }
        // a halo widening as the shine fades
        Vec3 axis = unit(g.subtract(victim().getCenter()), dir);
        FxGeometry.ringDir(buffer, cam, g.x, g.y, g.z, axis, r * (1.6f + (1f - s) * 2.8f),
                r * 0.4f, TOXIC, 0.26f * (1f - s) * fade, 16);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing dark is drawn before the burst, because the shells and skirt need the burst to
        // exist.
        if (fade <= 0.03f || !burst) return;
        drawShells(fog, cam, t);
        drawSkirt(fog, cam, t);
        drawStain(fog, cam, t);
    }

    /** the gathered cloud: breathing shells stacked around the victim */
    private void drawShells(VertexConsumer fog, Vec3 cam, float t) {
        float b = body(t);
        if (b <= 0.03f) return;
        Vec3 c = cloudCenter(t);
        double r = shellRadius(t);
        for (int i = 0; i < SHELLS; i++) {
            // k is 0, 1/3 and 2/3, so the inner shells shrink to about 0.93 and 0.85 of the radius
            // and blend from the deep colour toward the fume.
            float k = i / (float) SHELLS;
            // Each shell breathes by ±6% with its own phase offset.
            double breathe = 1.0 + 0.06 * Math.sin(t * 0.18 + i * 2.1);
            float a = (0.16f - 0.03f * i) * b * fade;
            FxGeometry.sphereBand(fog, cam, c, UP, (float) (r * (1.0 - k * 0.22) * breathe),
                    -POLE, POLE, 3, 16, FxGeometry.lerpColor(FUME_DEEP, FUME, k), FUME, a, a * 0.62f);
        }
    }

    /** the skirt ringing the victim, fading out toward its outer edge */
    private void drawSkirt(VertexConsumer fog, Vec3 cam, float t) {
        // The loops are laid only from the burst tick onward, so both must be checked.
        if (skirtIn == null || skirtOut == null) return;
        float b = body(t);
        if (b <= 0.03f) return;
        float a = 0.26f * b * fade;
        for (int i = 0; i + 1 < SKIRT_POINTS; i++) {
            Vec3 i0 = skirtIn[i], i1 = skirtIn[i + 1];
            Vec3 o0 = skirtOut[i], o1 = skirtOut[i + 1];
            fq(fog, cam, i0, i1, o1, o0, a, 0f, FUME_DEEP, FUME);
        }
    }

    /** the tainted ground: a dark green wash over the victim's footprint */
    private void drawStain(VertexConsumer fog, Vec3 cam, float t) {
        if (stainIn == null || stainOut == null) return;
        // The stain fades in over the strip phase, with a span of at least 3 ticks.
        float k = clamp01((t - closeAt) / Math.max(3f, stripEnd - closeAt));
        float a = 0.30f * k * fade;
        if (a <= 0.02f) return;
        for (int i = 0; i + 1 < SKIRT_POINTS; i++) {
            Vec3 i0 = stainIn[i], i1 = stainIn[i + 1];
            Vec3 o0 = stainOut[i], o1 = stainOut[i + 1];
            // A bloom of 0 gives the outer edge zero alpha, so each band fades out toward its rim.
            fq(fog, cam, i0, i1, o1, o0, a, 0f, STAIN, STAIN);
        }
    }

    // ---- quad helper --------------------------------------------------------

    /** a shaded quad: a and b take the inner colour and alpha, c and d the outer */
    private void fq(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                    float alpha, float bloom, int color, int outerColor) {
        FxGeometry.quadShaded(buffer, cam,
                a.x, a.y, a.z, color, alpha,
                b.x, b.y, b.z, color, alpha,
                c.x, c.y, c.z, outerColor, bloom,
                d.x, d.y, d.z, outerColor, bloom);
    }

}
