package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * EMBER — a stream of coals coughed out of the caster's mouth. Each coal
 * cools as it flies: white-hot to yellow, through orange and deep red, out
 * through rim-red to soot.
 */
final class EmberFx extends AbstractMoveFx {

    /** Forge palette, hot to cold. */
    private static final int WHITE_HOT  = 0xFFFFF4D0;
    private static final int YELLOW     = 0xFFFFC53A;
    private static final int ORANGE     = 0xFFFF7A1C;
    private static final int DEEP       = 0xFFD8380A;
    private static final int RIM_RED    = 0xFF8F1A04;
    private static final int SOOT       = 0xFF1A140F;
    private static final int SCORCH     = 0xFF241C15;

    /** Phase layout at the nominal phrase (40 ticks). */
    private static final int NOMINAL_TICKS  = 40;
    private static final int DRAW_NOMINAL   = 8;   // whole body tightens and lifts
    private static final int SPIT_NOMINAL   = 10;  // first coal out
    private static final int FLIGHT_NOMINAL = 10;  // ticks a coal is aimed to fly
    /** Ticks the body thrust comes before the first cough. */
    private static final int THRUST_LAG     = 4;

    private static final int COUGHS = 3;
    private static final int[] PER_COUGH = { 5, 5, 3 };

    /** At most this many coals are thrown short, landing on the floor between caster and target. */
    private static final int SHORT_COALS = 4;

    private static final double GRAVITY    = 0.02;
    private static final double DRAG       = 0.986;
    private static final float  AIR_COOL   = 0.006F;   // heat lost per tick aloft
    private static final float  REST_COOL  = 0.013F;   // ...once resting
    private static final float  HIT_POWER  = 0.55F;
    private static final float  HIT_TRAUMA = 0.16F;
    private static final double TRAUMA_RANGE = 24.0;
    private static final int    BLOOM_TICKS = 8;       // how long an impact bloom lasts

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Coal {
        Vec3 pos, prev, vel;
        float heat = 1f;          // 1 = white-hot, 0 = out
        float size;               // radius
        double floor = Double.NaN;
        boolean resting;
        boolean spent;            // struck the target — no longer simulated or drawn
        Vec3 rest;                // where it settled (smouldering charcoal)
    }

    /** Flash left where a coal hit the target. */
    private static final class Bloom {
        Vec3 at, out;
        int born;
        float size;
    }

    private final List<Coal> coals = new ArrayList<>();
    private final List<Bloom> blooms = new ArrayList<>();

    private final int drawEnd;
    private final int spitAt;
    private final int thrustAt;
    private final int flightTicks;
    private final int landAt;

    private float core;
    /** Lava-pop sounds played this tick, capped at two. */
    private int popsThisTick;
    /** Coals thrown so far — interleaved so every third one lands short. */
    private int thrown;
    /** Quota consumed by the short throws. */
    private int shortThrown;
    private boolean struck;     // the first coal on the target fires the big moment

    EmberFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        drawEnd = beat(DRAW_NOMINAL);
        // The first cough always comes at least one tick after the draw ends, even when rounding
        // would make the two phases land on the same tick.
        spitAt = Math.max(drawEnd + 1, beat(SPIT_NOMINAL));
        // The thrust leads the first cough by THRUST_LAG but never earlier than tick 1; at 20
        // ticks spitAt is 5, so the thrust lands on tick 1.
        thrustAt = Math.max(1, spitAt - THRUST_LAG);
        // A floor of 4 ticks keeps the aimed velocity finite and the arc visible on very short
        // phrases.
        flightTicks = Math.max(4, beat(FLIGHT_NOMINAL));
        landAt = spitAt + flightTicks;
    }

    /** Scale a nominal-phrase offset to the actual duration, keeping it >= 1. */
    private int beat(int nominalTicks) {
        // Integer multiply happens before the float divide; at 20 ticks DRAW_NOMINAL 8 gives
        // round(160/40.0) = 4, and the floor of 1 keeps short phrases from collapsing a phase to
        // tick 0.
        return Math.max(1, Math.round(nominalTicks * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    private static double span(AABB b) {
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    private double userReach() {
        AABB b = posedUserBox();
        // With no posed box, the fallback is a box around the source 1.2 wide and 1.8 tall, which
        // gives a reach of 0.9.
        if (b == null) b = new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
        return span(b) * 0.5;
    }

    private Vec3 flat() {
        Vec3 d = new Vec3(dir.x, 0, dir.z);
        // A straight up or down aim has no horizontal part, so +X stands in to keep normalize
        // defined.
        return d.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : d.normalize();
    }

    private float coreRadius() {
        return (float) (userReach() * 0.15);
    }

    private Vec3 emberCore() {
        return mouth().add(flat().scale(coreRadius() * 1.4));
    }

    /* ----------------------------------------------------------------- sim */

    @Override
    protected void onTick() {
        popsThisTick = 0;
        if (age <= drawEnd) {
            // Core brightness ramps from 0 to 1 across the draw. The max(1, …) guards the
            // division, though drawEnd is already at least 1.
            core = clamp01(age / (float) Math.max(1, drawEnd));
            if (age < thrustAt) gatherSelf(0.6f);
            if (age == 1) sound(mouth(), SoundEvents.FIRE_AMBIENT, 0.35f, 1.2f);

            /* Motes of light converging on the core while it heats up. */
            Vec3 at = emberCore();
            for (int i = 0; i < 3; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .scale(coreRadius() * (2.2 + rnd.nextDouble() * 2.0)).add(jitter(coreRadius()));
                Vec3 from = at.add(out);
                mote(from, from.subtract(at).scale(-0.14), 8 + rnd.nextInt(5),
                    0.035f * scale, YELLOW, WHITE_HOT, 0f, 0.96f);
            }
            if (age % 2 == 0) {
                mote(onCasterBody(), new Vec3(0, 0.035, 0).add(jitter(0.01)),
                    14, 0.03f * scale, ORANGE, YELLOW, 0f, 0.97f);
            }
        }
        if (age == thrustAt) thrustSelf(0f);

        // Each cough fires on one exact tick, spitAt, spitAt+1 and spitAt+2. onTick must therefore
        // be called for every age value, or a cough is lost.
        for (int c = 0; c < COUGHS; c++) if (age == spitAt + c) cough(c);

        /* After the draw the core's light fades out. */
        if (age > drawEnd) core = Math.max(0f, core - 0.10f);
        advanceCoals();

        // This is a fallback: if no coal has crossed the target box by the planned landing tick,
        // the hit still fires at impactPoint. The struck flag lets land run only once, whichever
        // path gets there first.
        if (!struck && age >= landAt) land(impactPoint, flat());

        /* Coals smouldering where they settled — a dark smoke thread, mostly out. */
        if (age % 3 == 0) {
            for (Coal c : coals) {
                // Only about one in three hot resting coals smokes, and only on every third tick,
                // which keeps the puff count low.
                if (!c.resting || c.heat < 0.05f || rnd.nextInt(3) != 0) continue;
                puff(c.pos.add(0, c.size * 0.6, 0), new Vec3(0, 0.03, 0).add(jitter(0.01)),
                    24 + rnd.nextInt(10), 0.14f, 0.03f, SOOT, 0.22f, 0.004f, 0.96f);
            }
        }
    }

    private void cough(int index) {
        Vec3 from = emberCore();
        sound(from, SoundEvents.FIRECHARGE_USE, index == 0 ? 0.75f : 0.5f, 1.05f + index * 0.12f);
        if (index == 0) sound(from, SoundEvents.BLAZE_SHOOT, 0.55f, 1.35f);
        // PER_COUGH must have at least COUGHS entries, because index runs 0 to COUGHS-1.
        for (int i = 0; i < PER_COUGH[index]; i++) {
            Coal c = new Coal();
            c.pos = from.add(jitter(coreRadius() * 0.8));
            c.prev = c.pos;
            c.size = (float) (coreRadius() * (0.28 + rnd.nextDouble() * 0.3));
            /* Every third coal throws short, up to the SHORT_COALS quota. */
            boolean shortThrow = shortThrown < SHORT_COALS && thrown % 3 == 1;
            if (shortThrow) shortThrown++;
            thrown++;
            /* Straight-line aim over flightTicks with a lift against gravity;
               short throws aim at the floor part-way to the target. */
            Vec3 aim = shortThrow ? shortAim() : onTargetBody();
            Vec3 delta = aim.subtract(c.pos);
            double f = flightTicks;
            // Solves the arc so the coal would reach the aim in f ticks. Dividing delta by f gives
            // the straight-line speed, and adding GRAVITY*f/2 lifts it against the drop; with f =
            // 10 the lift is 0.1. DRAG is left out, so coals fall slightly short.
            c.vel = new Vec3(delta.x / f, delta.y / f + GRAVITY * 0.5 * f, delta.z / f)
                .add(jitter(0.012));
            coals.add(c);
        }
        /* The gather flared into the throw itself. */
        for (int i = 0; i < 5; i++) {
            mote(from.add(jitter(coreRadius() * 0.7)), flat().scale(0.1).add(jitter(0.05)),
                8 + rnd.nextInt(5), 0.035f * scale, WHITE_HOT, YELLOW, 0.004f, 0.95f);
        }
        puff(from, flat().scale(0.05), 16, coreRadius() * 1.6f, 0.03f, SOOT, 0.18f);
    }

    /**
     * Short-throw aim: a point along the line from source to target,
     * scattered sideways, on the floor.
     */
    private Vec3 shortAim() {
        double k = 0.45 + rnd.nextDouble() * 0.3;   // 45-75% of the way in
        double x = source.x + (targetCenter.x - source.x) * k;
        double z = source.z + (targetCenter.z - source.z) * k;
        double spread = userReach() * 0.8;
        return groundAt(
            x + (rnd.nextDouble() - 0.5) * spread,
            z + (rnd.nextDouble() - 0.5) * spread);
    }

    /* -------------------------------------------------------------- coals */

    private void advanceCoals() {
        for (Coal c : coals) {
            c.prev = c.pos;
            // prev is updated before the spent check, so spent and resting coals interpolate to a
            // standstill rather than smearing.
            if (c.spent) continue;
            if (c.resting) {
                c.heat = Math.max(0f, c.heat - REST_COOL);
                continue;
            }
            // Airborne coals never cool below 0.15, so they stay in the red band while flying.
            // Only resting coals cool all the way to 0.
            c.heat = Math.max(0.15f, c.heat - AIR_COOL);
            c.vel = c.vel.subtract(0, GRAVITY, 0).scale(DRAG);
            // The floor height is sampled once, at the first descending tick, from the coal's
            // column at that moment. A coal drifting over a ledge afterwards still rests at the
            // old height.
            if (Double.isNaN(c.floor) && c.vel.y < 0) c.floor = groundAt(c.pos.x, c.pos.z).y;

            Vec3 next = c.pos.add(c.vel);
            /* A coal that reaches the target is spent at the exact point it
               met the (slightly inflated) target box. */
            Optional<Vec3> crossed = targetBox.inflate(0.06).clip(c.pos, next);
            if (crossed.isPresent()) {
                c.spent = true;
                c.pos = crossed.get();
                Vec3 in = c.vel.lengthSqr() < 1e-6 ? flat() : c.vel.normalize();
                bloom(c.pos, in.scale(-1), c.size);
                // The first coal to reach the target triggers the strike itself, at the exact
                // crossing point and along the coal's heading.
                if (!struck) land(c.pos, in);
                continue;
            }
            // Until a floor is known the rest height is negative infinity, so a rising coal can
            // never be snapped to the ground.
            double rest = Double.isNaN(c.floor) ? Double.NEGATIVE_INFINITY : c.floor + c.size;
            if (next.y <= rest) {
                next = new Vec3(next.x, rest, next.z);
                // Anything falling faster than 0.08 per tick counts as a hard landing and bounces
                // weakly. Slower contacts slide with friction until the horizontal speed squared
                // drops below 1e-4, and then the coal rests.
                if (c.vel.y < -0.08) {
                    /* A coal has no spring: on a hard landing it loses most of
                       its speed, plays one pop and puffs a little soot. */
                    c.vel = new Vec3(c.vel.x * 0.4, -c.vel.y * 0.3, c.vel.z * 0.4);
                    // popsThisTick caps the lava-pop sounds at two per tick across both landings
                    // and blooms; it is reset at the start of onTick.
                    if (popsThisTick < 2) {
                        popsThisTick++;
                        sound(next, SoundEvents.LAVA_POP, 0.28f, 1f + rnd.nextFloat() * 0.5f);
                    }
                    puff(next.add(0, 0.05, 0), jitter(0.015).add(0, 0.02, 0),
                        14, 0.11f, 0.022f, SOOT, 0.18f, 0.003f, 0.95f);
                } else if (c.vel.horizontalDistanceSqr() > 1e-4) {
                    c.vel = new Vec3(c.vel.x * 0.55, 0, c.vel.z * 0.55);
                } else {
                    c.resting = true;
                    c.vel = Vec3.ZERO;
                    c.rest = next;
                }
            }
            c.pos = next;
        }
    }

    /* --------------------------------------------------------------- blooms */

    private void bloom(Vec3 at, Vec3 out, float size) {
        Bloom b = new Bloom();
        b.at = at;
        // A zero-length out vector falls back to facing back along the aim, so normalize never
        // gets a zero vector.
        b.out = out.lengthSqr() < 1e-6 ? flat().scale(-1) : out.normalize();
        b.born = age;
        b.size = size;
        blooms.add(b);
        if (popsThisTick < 2) {
            popsThisTick++;
            sound(at, SoundEvents.LAVA_POP, 0.32f, 0.9f + rnd.nextFloat() * 0.5f);
        }
        for (int i = 0; i < 6; i++) {
            Vec3 v = aroundAim(rnd.nextDouble() * Math.PI * 2).add(b.out.scale(0.5)).normalize();
            mote(at, v.scale(0.05 + rnd.nextDouble() * 0.09).add(0, 0.03, 0),
                12 + rnd.nextInt(8), 0.035f * scale, ORANGE, YELLOW, 0.01f, 0.95f);
        }
        puff(at.add(b.out.scale(size)), b.out.scale(0.025).add(0, 0.03, 0),
            18, size * 3f, 0.03f, SOOT, 0.22f);
    }

    /* ----------------------------------------------------------------- land */

    private void land(Vec3 at, Vec3 in) {
        struck = true;
        strikeTarget(HIT_POWER, React.SCORCH);
        traumaNear(HIT_TRAUMA, TRAUMA_RANGE);
        sound(at, SoundEvents.FIRECHARGE_USE, 0.7f, 0.9f);
        sound(at, SoundEvents.FIRE_AMBIENT, 0.55f, 0.95f);
        // Same zero-length guard as in bloom. Fallback coals enter along flat(), so back points
        // toward the caster.
        Vec3 back = in.lengthSqr() < 1e-6 ? flat().scale(-1) : in.normalize().scale(-1);
        for (int i = 0; i < 12; i++) {
            Vec3 v = aroundAim(rnd.nextDouble() * Math.PI * 2).add(back.scale(0.4)).normalize();
            // On a hit the motes spring from the target's body; on a miss they scatter around the
            // landing point.
            mote(missed ? at.add(jitter(0.25)) : onTargetBody(),
                v.scale(0.07 + rnd.nextDouble() * 0.13).add(0, 0.05, 0),
                14 + rnd.nextInt(10), 0.04f * scale, YELLOW, WHITE_HOT, 0.012f, 0.95f);
        }
        for (int i = 0; i < 5; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            double r = userReach() * (0.4 + rnd.nextDouble() * 0.7);
            Vec3 floor = groundAt(at.x + out.x * r, at.z + out.z * r);
            puff(floor.add(0, 0.05, 0), out.scale(0.025).add(0, 0.025, 0),
                20 + rnd.nextInt(8), 0.2f, 0.035f, SOOT, 0.2f, 0.006f, 0.95f);
        }
    }

    /* ------------------------------------------------------------ rendering */

    /** Heat ramp, hot→cold. */
    private static int emberColor(float heat) {
        // The bands meet at 0.75, 0.5, 0.28 and 0.12. Each divisor is the width of its band, so t
        // runs from 0 to 1 within each band; heat 0.6, for example, gives t = 0.4 from ORANGE
        // toward YELLOW.
        if (heat > 0.75f) return FxGeometry.lerpColor(YELLOW, WHITE_HOT, (heat - 0.75f) / 0.25f);
        if (heat > 0.5f) return FxGeometry.lerpColor(ORANGE, YELLOW, (heat - 0.5f) / 0.25f);
        if (heat > 0.28f) return FxGeometry.lerpColor(DEEP, ORANGE, (heat - 0.28f) / 0.22f);
        if (heat > 0.12f) return FxGeometry.lerpColor(RIM_RED, DEEP, (heat - 0.12f) / 0.16f);
        return FxGeometry.lerpColor(SOOT, RIM_RED, heat / 0.12f);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderMouth(buffer, cam, camLeft, camUp, t);
        renderCoals(buffer, cam, camLeft, camUp, t);
        renderBlooms(buffer, cam, camLeft, camUp, t);
    }

    /** The hot core in the throat: bright centre, orange corona, licks curling out. */
    private void renderMouth(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (core <= 0.04f || dying) return;
        Vec3 at = emberCore();
        float r = coreRadius() * (0.55f + 0.45f * core);
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.5f, ORANGE, DEEP, 0.4f * core * fade, 10);
        FxGeometry.sphereBand(buffer, cam, at, flat(), r, -1.4f, 1.4f, 2, 9,
            YELLOW, WHITE_HOT, 0.45f * core * fade, 0.7f * core * fade);
        for (int i = 0; i < 2; i++) {
            double a = t * 0.22 + i * Math.PI;
            Vec3 rise = flat().add(aroundAim(a).scale(0.35)).normalize();
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z, rise,
                r * 2.2f, r * 0.55f, ORANGE, WHITE_HOT, 0.42f * core * fade, t * 0.6f + i);
        }
    }

    /** The coals themselves — a spark body plus a tail while they fly. */
    private void renderCoals(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // t is the age plus the partial tick; clamping keeps the interpolation between prev and
        // pos.
        float partial = clamp01(t - age);
        for (Coal c : coals) {
            // Coals at or below 0.03 heat are no longer drawn; only their scorch disc stays, in
            // renderDark.
            if (c.spent || c.heat <= 0.03f) continue;
            Vec3 at = c.prev.lerp(c.pos, partial);
            int col = emberColor(c.heat);
            float a = (0.55f + 0.45f * c.heat) * fade;
            FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z, c.size * (0.7f + 0.5f * c.heat), col, ORANGE, a);
            if (!c.resting && c.vel.lengthSqr() > 1e-5) {
                // The tail trails 2.4 ticks of travel behind the coal, so faster coals get longer
                // streaks.
                Vec3 tail = at.subtract(c.vel.scale(2.4));
                FxGeometry.segment(buffer, cam, camLeft, camUp, at, tail, c.size * 0.8f, col, 0.35f * c.heat * fade);
            }
        }
    }

    /** Impact blooms: a flat flash disc facing the impact, licks curling outward, decaying. */
    private void renderBlooms(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Bloom b : blooms) {
            // k falls from 1 to 0 over BLOOM_TICKS. The flash alpha uses k squared, so it drops
            // faster than the licks.
            float k = 1f - clamp01((t - b.born) / (float) BLOOM_TICKS);
            if (k <= 0.03f) continue;
            float r = b.size * (1.6f + 2.4f * (1f - k));
            Vec3 centre = b.at.add(b.out.scale(r * 1.05f));
            FxGeometry.disc(buffer, cam, centre, b.out, r, 10, WHITE_HOT, DEEP, 0.45f * k * k * fade, 0f);
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, b.at.x, b.at.y, b.at.z,
                b.out, r * 2f, r * 0.5f, DEEP, YELLOW, 0.4f * k * fade, t * 0.5f);
        }
    }

    /** A dark scorch disc under a resting coal, or where a coal hit the target. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Coal c : coals) {
            // Only coals that have come to rest leave a scorch mark. The disc sits just under the
            // coal's centre, near floor level.
            if (!c.resting || c.rest == null) continue;
            float r = c.size * 2.6f;
            FxGeometry.disc(fog, cam, c.rest.subtract(0, c.size - 0.03, 0), UP, r, 9, SCORCH, SOOT, 0.55f * fade, 0f);
        }
        for (Bloom b : blooms) {
            /* It winks out as the bloom settles. */
            float k = clamp01((t - b.born) / (float) BLOOM_TICKS);
            if (k >= 1f) continue;
            float r = b.size * 2.2f;
            FxGeometry.disc(fog, cam, b.at.add(b.out.scale(r * 0.35f)), b.out, r, 9,
                SCORCH, SOOT, 0.45f * (1f - k) * fade, 0f);
        }
    }
}
