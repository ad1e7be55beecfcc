package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Thunder Cage: a charged loop is thrown at the target, lands as a floor ring,
 * raises eight crackling bars and a lid around the target, then shocks it and
 * holds it while lightning jumps between the bars.
 */
final class ThunderCageFx extends AbstractMoveFx {

    // Palette (ARGB).
    private static final int WHITE = 0xFFFFFFFF;
    private static final int HOT = 0xFFFFF7C4;        // pale hot white
    private static final int CURRENT = 0xFFFFE04A;    // warm current yellow
    private static final int VIOLET = 0xFF9E6BFF;     // light violet
    private static final int DEEP_VIOLET = 0xFF4B2A8C;// deep violet
    private static final int SCORCH = 0xFF221B2E;     // dark char

    // Beat phases (fraction of the effect duration).
    private static final float LAND_F = 0.22222222f;  // the loop lands
    private static final float BURN_F = 0.2962963f;   // floor ring lights
    private static final float BARS_F = 0.4814815f;   // bars erupt in a ring
    private static final float LID_F = 0.5555556f;    // lid slams
    private static final float CATCH_F = 0.6296296f;  // shock on the target
    private static final float CLOSED_F = 0.7777778f; // the cage holds

    // Cage geometry — all in blocks, all anchored to the struck body.
    private static final int BARS = 8;
    /** Bars erupt each on this stagger, each rising over this much of the bar window. */
    private static final float BAR_RISE_SHARE = 0.35f;
    private static final float BAR_STAGGER_SHARE = 1.0f;
    private static final int RING_SEGS = 20;
    private static final int TUBE_SIDES = 4;
    private static final float SQUEEZE = 0.62f; // final squeeze of the cage radius

    private static final double TAU = Math.PI * 2.0;

    private final int landTick, burnTick, barsTick, lidTick, catchTick, closedTick;

    // Launch point captured on the first tick, and one-shot phase flags.
    private Vec3 launch;
    private boolean landed;
    private boolean caught;

    // State advanced once per tick in onTick().
    private int barsLocked; // how many bars have locked in already
    private float burn;     // floor ring glow ramp
    private float lid;      // lid drop envelope
    private float shock;    // catch flash / shock heat
    private double hum;     // slow rotation phase of the bars

    /** @param durationTicks total effect length in ticks */
    ThunderCageFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.landTick = beat(LAND_F);
        this.burnTick = beat(BURN_F);
        this.barsTick = beat(BARS_F);
        this.lidTick = beat(LID_F);
        this.catchTick = beat(CATCH_F);
        this.closedTick = beat(CLOSED_F);
    }

    private int beat(float frac) {
        // Rounds the phase fraction to a tick and never returns below 1, so short effects still
        // get distinct, nonzero beats. For example, a 27-tick effect gives land 6, burn 8, bars
        // 13, lid 15, catch 17, closed 21.
        return Math.max(1, Math.round(duration * frac));
    }

    /** The floor the target stands on, lifted a hair off the ground. */
    private Vec3 floorAt() {
        return ground().add(0, 0.06, 0);
    }

    /** Ground-ring radius of the cage footprint (a touch wider than the target box). */
    private float cageRadius() {
        return (float) Math.max(1.0, targetBox.getXsize() * 0.95 + 0.35);
    }

    /** Cage height — just over the target's height. */
    private float cageHeight() {
        return (float) Math.max(1.3, targetBox.getYsize() * 1.25);
    }

    private static float lit(float a) {
        return a > 1f ? 1f : a;
    }

    /**
     * Brightness boost while the cage holds: 1 until CLOSED, then rising to
     * 1.25 by the end of the effect.
     */
    private float hold(float t) {
        if (t <= closedTick) return 1f;
        // The denominator is clamped to at least 1, so an effect whose closed beat equals its
        // duration does not divide by zero.
        float p = Math.min(1f, (t - closedTick) / Math.max(1, duration - closedTick));
        return 1f + 0.25f * p;
    }

    /** Cage radius factor: 1 until the lid, then eased down to 0.62 at CLOSED. */
    private float squeeze(float t) {
        if (t <= lidTick) return 1f;
        // Smoothstep easing: p=0.5 gives 0.5, so the radius factor there is 0.81. It reaches 1 -
        // 0.38 = 0.62 (SQUEEZE) at the closed beat.
        float p = Math.min(1f, (t - lidTick) / Math.max(1, closedTick - lidTick));
        float eased = p * p * (3f - 2f * p);
        return 1f - 0.38f * eased;
    }

    /** Flight progress: 0 at launch, 1 once landed. */
    private float flight(float t) {
        // Precondition: landTick is at least 1 (guaranteed by beat), so this never divides by
        // zero. Ages past the landing clamp to 1.
        return Math.min(1f, t / (float) landTick);
    }

    // ---------------------------------------------------------------------
    // Geometry
    // ---------------------------------------------------------------------

    /** World position of the flying loop at age t, on an arc from launch to the floor. */
    private Vec3 hoopAt(float t) {
        // Before the first tick has captured the launch point, the arc falls back to the live
        // anchor of the source.
        Vec3 from = launch != null ? launch : orbAnchor(source);
        float p = flight(t);
        Vec3 to = floorAt();
        // Vertical lift peaks mid-flight (sin at p=0.5) and is zero at both ends. Its height
        // scales with distance but is never below 0.8 blocks; at a distance of 10 it is 1.6.
        double arc = Math.sin(p * Math.PI) * Math.max(0.8, surfaceDist * 0.16);
        return from.add(to.subtract(from).scale(p)).add(0, arc, 0);
    }

    /**
     * The flying loop's axis: starts along the aim direction and blends to
     * vertical as it lands.
     */
    private Vec3 hoopAxis(float t) {
        float p = flight(t);
        Vec3 edge = aroundAim(0);
        Vec3 flat = new Vec3(0, 1, 0);
        Vec3 a = edge.scale(1f - p).add(flat.scale(p));
        // Guards the normalize: if the aim direction is exactly downward, the blend can cancel to
        // zero length at p=0.5.
        return a.lengthSqr() < 1.0e-6 ? flat : a.normalize();
    }

    /** Bar i's rise progress at age t — each starts on its own stagger. */
    private float bar(int i, float t) {
        // The bar window runs from the burn beat to the bars beat, with at least 1 tick. With
        // BAR_STAGGER_SHARE 1.0 the eight starts spread evenly across the whole window, so the
        // last bar starts at 7/8 of it and finishes 0.35 windows later, after the bars beat.
        float window = Math.max(1f, barsTick - burnTick);
        float start = burnTick + i * (window / BARS) * BAR_STAGGER_SHARE;
        float len = window * BAR_RISE_SHARE;
        // Clamped to [0,1]: 0 before this bar's start, 1 once it has risen fully.
        return Math.min(1f, Math.max(0f, (t - start) / len));
    }

    /** A bar's foot at age t, on the squeezed floor ring. */
    private Vec3 barFoot(int i, float t) {
        float s = squeeze(t);
        // The hum term turns the whole cage slowly: 0.08 per tick times 0.02 adds 0.0016 radians
        // per tick. The same angle offset is used in barHead and in the lid seats so the bars and
        // their lid links stay aligned.
        return MoveFxDraw.onFlatRing(floorAt(), cageRadius() * s, TAU * i / BARS + hum * 0.02);
    }

    /** A bar's top: slightly inset and raised to the cage height. */
    private Vec3 barHead(int i, float t) {
        float s = squeeze(t);
        // Tops sit on a ring 0.88 times the foot radius, so each bar leans slightly inward.
        Vec3 top = MoveFxDraw.onFlatRing(floorAt(), cageRadius() * s * 0.88f, TAU * i / BARS + hum * 0.02);
        return top.add(0, cageHeight(), 0);
    }

    /** Orthonormal (u,v) basis perpendicular to the axis {@code a}. */
    private static Vec3[] frame(Vec3 a) {
        // A near-zero axis falls back to vertical instead of normalizing a zero vector.
        Vec3 n = a.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : a.normalize();
        // Picks a reference vector that is not nearly parallel to the axis, so the cross products
        // stay well-conditioned.
        Vec3 ref = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = n.cross(ref).normalize();
        Vec3 v = n.cross(u).normalize();
        return new Vec3[]{u, v};
    }

    /**
     * A torus built from cylinder segments. {@code majorR} is the
     * centre-to-tube radius, {@code minorR} the tube's own radius.
     */
    private static void tubeRing(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis,
                                 float majorR, float minorR, int coreColor, int edgeColor, float alpha) {
        Vec3[] f = frame(axis);
        Vec3 prev = center.add(f[0].scale(majorR));
        // Starts at i=1 because prev already holds the angle-0 point. The last segment returns to
        // angle TAU and closes the loop.
        for (int i = 1; i <= RING_SEGS; i++) {
            double a = TAU * i / RING_SEGS;
            Vec3 next = center.add(f[0].scale(Math.cos(a) * majorR)).add(f[1].scale(Math.sin(a) * majorR));
            FxGeometry.cylinder(buffer, cam, prev, next, minorR, minorR, TUBE_SIDES, coreColor, edgeColor, alpha, alpha);
            prev = next;
        }
    }

    // ---------------------------------------------------------------------
    // Sim — envelopes + one-shot transients on the beats
    // ---------------------------------------------------------------------

    @Override
    protected void onTick() {
        // Advanced before the phase checks, so the rotation keeps going in every phase, including
        // the early returns.
        hum += 0.08;

        if (age == 1) {
            launch = orbAnchor(source);
            thrustSelf(0.0f);
            sound(source, SoundEvents.WIND_CHARGE_THROW, 0.9f, 1.2f);
            sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.6f, 1.6f);
        }

        // Each phase block below returns early, so exactly one phase runs per tick, in beat order:
        // flight, burn, bars, squeeze, hold.
        if (age < landTick) {
            Vec3 at = hoopAt(age);
            if (age % 3 == 0) sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 1.2f + flight(age) * 0.6f);
            // Charge trail behind the flying loop.
            for (int i = 0; i < 3; i++) {
                mote(at.add(jitter(0.28)), dir.scale(-0.04).add(jitter(0.03)), 8 + rnd.nextInt(5),
                    0.05f, rnd.nextBoolean() ? HOT : VIOLET, CURRENT, 0f, 0.95f);
            }
            return;
        }

        // Landed: the loop becomes the ground ring.
        if (!landed) {
            landed = true;
            // Braces for exactly the span from landing to the closed beat.
            channelSelf(closedTick - landTick); // braced until the cage closes
            sound(floorAt(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.9f, 0.7f);
            sound(floorAt(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 1.0f, 0.55f);
            traumaNear(0.20f, 20);
            for (int i = 0; i < 16; i++) {
                double a = TAU * i / 16.0;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 to = MoveFxDraw.onFlatRing(floorAt(), cageRadius(), a);
                mote(to, out.scale(0.07).add(0, 0.05, 0), 16 + rnd.nextInt(8),
                    0.055f, HOT, VIOLET, 0.005f, 0.95f);
                puff(to, out.scale(0.03), 20 + rnd.nextInt(8), 0.20f, 0.025f, SCORCH, 0.24f);
            }
        }

        // Floor ring brightens during BURN.
        if (age <= burnTick) {
            // Each step adds 0.28, so the glow saturates after four burn ticks. It is forced to 1
            // once the burn phase ends, in case the phase was shorter than that.
            burn = Math.min(1f, burn + 0.28f);
            braceSelf(0.5f);
            if (age % 2 == 0) sound(floorAt(), SoundEvents.LAVA_POP, 0.25f, 1.5f + rnd.nextFloat() * 0.3f);
            return;
        }
        burn = 1f;

        // Bars erupt (BURN → LID).
        if (age <= lidTick) {
            braceSelf(0.6f);
            int want = 0;
            // Counts the bars that have fully risen. The while loop then locks each one in index
            // order, so every bar plays its sound and sparks exactly once, even if several finish
            // on the same tick.
            for (int i = 0; i < BARS; i++) if (bar(i, age) >= 1f) want++;
            // Bars whose rise ends after lidTick never lock here, because this phase stops at the
            // lid beat.
            while (barsLocked < want) {
                Vec3 head = barHead(barsLocked, age);
                sound(head, SoundEvents.CHAIN_PLACE, 0.35f, 0.9f + barsLocked * 0.05f);
                // Sparks burst from the top of each bar as it locks.
                for (int k = 0; k < 3; k++) {
                    mote(head, jitter(0.4).normalize().scale(0.05).add(0, 0.03, 0),
                        10 + rnd.nextInt(6), 0.045f, WHITE, CURRENT, 0.004f, 0.94f);
                }
                barsLocked++;
            }
            // The lid starts to settle a few ticks before LID.
            if (age == lidTick - 4) sound(floorAt().add(0, cageHeight(), 0), SoundEvents.COPPER_BULB_TURN_ON, 0.5f, 1.3f);
            // Fills over roughly four ticks before the slam (0.26 per tick). It is forced to 1
            // after the lid beat whether or not it saturated.
            if (age > lidTick - 4) lid = Math.min(1f, lid + 0.26f);
            // Lock: lid slams onto the bars (LID).
            if (age == lidTick) {
                sound(floorAt().add(0, cageHeight(), 0), SoundEvents.CHAIN_HIT, 0.8f, 0.7f);
                sound(floorAt().add(0, cageHeight(), 0), SoundEvents.GLASS_PLACE, 0.7f, 0.6f);
                sound(floorAt().add(0, cageHeight(), 0), SoundEvents.ARMOR_EQUIP_IRON.value(), 0.6f, 0.5f);
                sound(targetCenter, SoundEvents.CONDUIT_ATTACK_TARGET, 0.7f, 0.8f);
                traumaNear(0.18f, 20);
            }
            return;
        }
        lid = 1f;

        // The squeeze: the cage tightens around the target (LID → CLOSED).
        if (age <= closedTick) {
            braceSelf(0.8f);
            pressTarget(0.55f);
            if (age % 3 == 0) sound(targetCenter, SoundEvents.CHAIN_HIT, 0.30f, 0.75f + (age - lidTick) * 0.02f);
            if (age % 2 == 0) mote(onTargetBody(), jitter(0.05), 8, 0.06f, HOT, VIOLET, 0f, 0.92f);
            // The catch: one shock flash + impact sounds.
            if (!caught && age >= catchTick) {
                caught = true;
                shock = 1f;
                sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 1.1f);
                sound(targetCenter, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.9f, 1.25f);
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 1.0f, 0.5f);
                traumaNear(0.75f, 32);
                // The target convulses on the hit.
                strikeTarget(1.4f, React.CONVULSE);
                // Spark burst from the body + scorch smoke on the floor.
                for (int i = 0; i < 26; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * TAU).add(jitter(0.5)).normalize();
                    mote(onTargetBody(), out.scale(0.10 + rnd.nextDouble() * 0.16).add(0, 0.05, 0),
                        16 + rnd.nextInt(12), 0.07f, rnd.nextBoolean() ? WHITE : CURRENT, VIOLET, 0.006f, 0.94f);
                }
                for (int i = 0; i < 8; i++) {
                    puff(floorAt().add(jitter(0.7)), new Vec3(0, 0.05, 0).add(jitter(0.03)),
                        26 + rnd.nextInt(12), 0.34f, 0.04f, SCORCH, 0.28f);
                }
            }
            // Decays 14% per tick while squeezing, then 10% per tick during the hold. The flash
            // stops drawing below 0.03, about 23 ticks after the catch.
            shock *= 0.86f;
            return;
        }

        // HOLD: the trapped target crackles and the cage idles shut.
        braceSelf(0.35f);
        pressTarget(0.25f);
        if (age % 4 == 0) sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.15f, 0.8f);
        if (age % 7 == 0) sound(targetCenter, SoundEvents.CHAIN_HIT, 0.22f, 1.4f);
        if (age % 3 == 0) mote(onTargetBody(), jitter(0.05), 9, 0.055f, CURRENT, VIOLET, 0f, 0.92f);
        shock *= 0.90f;
    }

    // ---------------------------------------------------------------------
    // Render
    // ---------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // ---- The flying loop (before it lands) -----------------------------
        if (age <= landTick && !dying) {
            Vec3 at = hoopAt(t);
            Vec3 axis = hoopAxis(t);
            float r = cageRadius() * (0.55f + 0.45f * flight(t)); // opens outward as it falls
            // A thin bright tube inside a wider violet glow.
            tubeRing(buffer, cam, at, axis, r, 0.090f, CURRENT, HOT, 0.65f * fade);
            tubeRing(buffer, cam, at, axis, r, 0.200f, VIOLET, DEEP_VIOLET, 0.20f * fade);
            // Faint fill disc inside the loop.
            FxGeometry.disc(buffer, cam, at, axis, r * 0.9f, 16, HOT, VIOLET, 0.10f * fade, 0f);
            return;
        }

        // ---- The cage (from LAND) ------------------------------------------
        Vec3 floor = floorAt();
        float s = squeeze(t);
        float r = cageRadius() * s;
        float h = cageHeight();
        float bright = hold(t);

        // Floor ring: a flat ground ring plus a tube rim.
        FxGeometry.ring(buffer, cam, floor.x, floor.y - 0.015, floor.z, r, 0.12f * burn, WHITE, lit(0.45f * burn * bright) * fade, 40);
        tubeRing(buffer, cam, floor, new Vec3(0, 1, 0), r, 0.085f * burn, CURRENT, HOT, lit(0.75f * burn * bright) * fade);

        // Ball joints at each bar foot.
        for (int i = 0; i < BARS; i++) {
            Vec3 foot = barFoot(i, t);
            FxGeometry.sphereBand(buffer, cam, foot, new Vec3(0, 1, 0), 0.13f, -Mth.HALF_PI, Mth.HALF_PI, 2, 6, HOT, WHITE,
                lit(0.6f * burn * bright) * fade, lit(0.8f * burn * bright) * fade);
        }
        // Bars: tapered shafts that grow as each rises, with a bolt along each;
        // the bolt seed changes every two ticks.
        long tickSeed = (long) (t / 2f) * 7919L;
        for (int i = 0; i < BARS; i++) {
            float grow = bar(i, t);
            // Skips bars that have barely started, so no zero-length cylinders are drawn.
            if (grow <= 0.01f) continue;
            Vec3 foot = barFoot(i, t);
            Vec3 head = foot.add(barHead(i, t).subtract(foot).scale(grow));
            // A broad glowing shaft, then a thin white core along its spine.
            FxGeometry.cylinder(buffer, cam, foot, head, 0.19f, 0.14f, 7, CURRENT, HOT, lit(0.55f * bright) * fade, lit(0.45f * bright) * fade);
            FxGeometry.cylinder(buffer, cam, foot, head, 0.070f, 0.050f, 5, WHITE, WHITE, lit(0.85f * bright) * fade, lit(0.70f * bright) * fade);
            // A bolt running from the bar's foot to its head.
            FxGeometry.bolt(buffer, cam, camLeft, camUp, foot, head, tickSeed + i * 37L, 0.060f, HOT, lit(0.45f * bright) * fade, 6);
        }
        // The lid: a hemisphere and a tube rim that drop from above and shrink
        // onto the bars as the lid envelope fills.
        if (lid > 0.02f) {
            // The lid starts at 1.48 times the cage radius, raised 0.35 times the height, and
            // shrinks to 0.88r at full envelope. That matches the inset radius of the bar heads.
            float lidR = r * (1.48f - 0.60f * lid);
            Vec3 lidAt = floor.add(0, h * (1.0f + 0.35f * (1.0f - lid)), 0);
            FxGeometry.sphereBand(buffer, cam, lidAt, new Vec3(0, 1, 0), lidR, 0f, Mth.HALF_PI, 3, 12,
                CURRENT, HOT, lit(0.42f * lid * bright) * fade, lit(0.22f * lid * bright) * fade);
            tubeRing(buffer, cam, lidAt, new Vec3(0, 1, 0), lidR, 0.120f, CURRENT, HOT, lit(0.70f * lid * bright) * fade);
            // Shards linking each bar top to the lid rim once the lid is down.
            if (lid > 0.95f) {
                for (int i = 0; i < BARS; i++) {
                    Vec3 head = barHead(i, t);
                    Vec3 seat = MoveFxDraw.onFlatRing(lidAt, lidR, TAU * i / BARS + hum * 0.02);
                    FxGeometry.shard(buffer, cam, head.subtract(0, 0.18, 0), seat, 0.07f, HOT, WHITE, lit(0.45f * bright) * fade);
                }
            }
        }
        // The catch flash around the target + an expanding shockwave ring.
        if (shock > 0.03f) {
            FxGeometry.sphereBand(buffer, cam, targetCenter, new Vec3(0, 1, 0),
                (float) Math.max(0.7, targetBox.getSize() * 0.55) * (0.7f + 0.6f * shock),
                -Mth.HALF_PI, Mth.HALF_PI, 4, 12, CURRENT, WHITE, 0.22f * shock * fade, 0.36f * shock * fade);
            FxGeometry.ring(buffer, cam, floor.x, floor.y + 0.04, floor.z, r * (1.0f + 1.6f * (1.0f - shock)), 0.30f, WHITE, 0.50f * shock * fade, 32);
        }
        // Lightning jumping between random pairs of bars after the lid closes,
        // re-struck on a deterministic cadence.
        if (age > lidTick && !dying) {
            // Seeded from the same two-tick seed, so every frame within that window picks the same
            // bar pairs and arcs stay stable between ticks.
            Random jr = new Random(tickSeed + 55L);
            int jumps = shock > 0.2f ? 4 : 2;
            for (int k = 0; k < jumps; k++) {
                int a = jr.nextInt(BARS);
                // The offset of 3 to 5 bars makes each arc cross the cage instead of linking two
                // neighbouring bars.
                int b = (a + 3 + jr.nextInt(3)) % BARS;
                double ha = 0.2 + jr.nextDouble() * 0.7;
                Vec3 from = barFoot(a, t).add(0, h * ha, 0);
                Vec3 to = barFoot(b, t).add(0, h * (0.2 + jr.nextDouble() * 0.7), 0);
                FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, tickSeed + k * 131L, 0.055f, WHITE, 0.55f * fade, 7);
                FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, tickSeed + k * 131L, 0.130f, VIOLET, 0.20f * fade, 7);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Scorch discs under the floor ring.
        if (burn <= 0.02f) return;
        Vec3 floor = floorAt();
        float r = cageRadius() * squeeze(t);
        FxGeometry.disc(fog, cam, floor.subtract(0, 0.03, 0), new Vec3(0, 1, 0), r, 24, SCORCH, DEEP_VIOLET, 0.75f * burn * fade, 0.45f * burn * fade);
        FxGeometry.disc(fog, cam, floor.subtract(0, 0.02, 0), new Vec3(0, 1, 0), r * 0.62f, 20, SCORCH, SCORCH, 0.55f * burn * fade, 0.30f * burn * fade);
    }
}
