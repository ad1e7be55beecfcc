/*
 * Runs a timed stomp effect. onTick moves per-tick state through rear, buck, impact and settle
 * phases, keyed to beat ticks that are scaled to the duration. renderCore and renderDark draw from
 * that state each frame using the partial tick t. Hoof positions are not stored but recomputed by
 * hoofAt for any tick, so tick logic and drawing agree. The tick methods fill the state the
 * renderers read: lift, thud, landed, anvil, the footprints, the hoof trail deques and the slab
 * list. Sizes derive from span() and directions from the flattened aim, so the effect scales and
 * turns with the user.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * High Horsepower — a rearing stomp in four beats:
 * <ol>
 *   <li><b>Rear</b> — both hooves rise and tuck back while dust gathers in
 *       front of the user.</li>
 *   <li><b>Buck</b> — the hooves drive forward and down onto the impact point,
 *       trailing dust ribbons.</li>
 *   <li><b>Impact</b> — the hooves hit together: earth slabs are thrown out,
 *       a dust bank sweeps forward and the target is knocked down.</li>
 *   <li><b>Settle</b> — four footfalls, each with a dust ring.</li>
 * </ol>
 * The hoof geometry is sized to the user.
 */
final class HighHorsepowerFx extends AbstractMoveFx {
    /**
     * Colour constants with the top byte set; callers pass opacity separately as a float factor.
     */
    private static final int EARTH = 0xFF6B5A42;
    private static final int EARTH_DARK = 0xFF2F271C;
    private static final int DUST = 0xFFB9A688;
    private static final int DUST_DARK = 0xFF4E4436;
    private static final int HOOF = 0xFF4A4038;
    private static final int HOOF_DARK = 0xFF1F1A16;
    private static final int SOLE = 0xFF8C7A63;
    private static final int IRON = 0xFF8A8478;
    private static final int AMBER = 0xFFC98A3C;
    /** Beats at the nominal 52t length: rear until 14t, buck until 26t, impact settles by 36t. */
    private static final int NOMINAL = 52;
    private static final int REAR_END = 14;
    private static final int BUCK_END = 26;
    private static final int IMPACT_END = 36;
    /**
     * Hoof 0 sits on the positive lateral side and hoof 1 on the negative side, in every method
     * that loops over hooves.
     */
    private static final int HOOVES = 2;
    private static final int SLABS = 18;
    private static final int SLAB_LIFE = 26;
    /**
     * Bound on the lateral offset mixed into each slab's forward direction, giving up to about 43
     * degrees either side of forward.
     */
    private static final double SLAB_SPREAD = 0.95;
    private static final int BANK_PANELS = 11;
    private static final int SKIRT_PANELS = 7;
    /**
     * Half-angle in radians of the skirt arc drawn on each side of the heading.
     */
    private static final double SKIRT_SWEEP = 0.9;
    /**
     * Cap on remembered positions per hoof trail; older points are dropped from the tail.
     */
    private static final int ROPE_POINTS = 8;
    /**
     * Compared against a squared distance, so a trail draws only once its ends are more than 0.5
     * blocks apart.
     */
    private static final double ROPE_MIN_SPAN = 0.25;
    private static final int FEET = 4;
    private static final int HOOF_SIDES = 10;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * May be null or removed; body() then falls back to a box around the source.
     */
    private final Entity user;

    /** An earth slab thrown up by the impact. */
    private static final class Slab {
        Vec3 base;
        Vec3 lean;
        double yaw;
        long seed;
        float half;
        float thick;
        float rise;
        int born;
    }

    /**
     * Slabs are added once at impact and pruned in onTick once they are SLAB_LIFE ticks old.
     */
    private final List<Slab> slabs = new ArrayList<>();
    // recent hoof positions per hoof, newest first, for the buck dust trail
    private final List<Deque<Vec3>> ropes = new ArrayList<>();
    /**
     * Ground level for the impact, slabs, seams and floor clamps, fixed from targetFallback at
     * construction.
     */
    private final double fieldY;
    /** Duration-scaled beats. */
    private final int rearEnd;
    private final int buckEnd;
    private final int impactEnd;

    /** 0 flat -> 1 fully reared. */
    private float lift;
    /** Impact strength, 1 at the stomp and decaying each tick. */
    private float thud;
    /**
     * One-shot flags, so each phase's opening sounds and setup run once even though the phase
     * spans many ticks.
     */
    private boolean reared;
    private boolean bucking;
    private boolean landed;
    private boolean settled;
    /**
     * Tick of impact, the start time of the dust bank in drawBank.
     */
    private int landTick;
    /**
     * Stays at the origin until impactAct sets it, so its readers are gated on landed or thud.
     */
    private Vec3 anvil = Vec3.ZERO;
    /**
     * Null until the first landingAct fills it, which is why renderCore checks each entry.
     */
    private final Vec3[] prints = new Vec3[FEET];

    HighHorsepowerFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.fieldY = targetFallback.y;
        // Example with a 26-tick duration: rear ends at 7, buck at max(12, 13) = 13 and impact at
        // max(19, 18) = 19. The max terms keep at least 5 buck ticks and 6 recovery ticks however
        // short the duration.
        this.rearEnd = beat(REAR_END);
        this.buckEnd = Math.max(rearEnd + 5, beat(BUCK_END));
        this.impactEnd = Math.max(buckEnd + 6, beat(IMPACT_END));
        for (int i = 0; i < HOOVES; i++) {
            ropes.add(new ArrayDeque<>());
        }
    }

    /** Scales a beat given at the nominal length to the actual duration. */
    private int beat(int nominal) {
        // The minimum of 1 keeps rearEnd nonzero, since hoofAt divides by it.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // ===================================================================== geometry

    private AABB body() {
        // Fallback box is 1.4 wide and deep and 1.8 tall, reaching 1.4 below and 0.4 above the
        // source.
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.7, 1.4, 0.7), source.add(0.7, 0.4, 0.7));
    }

    private double span() {
        // AABB.getSize averages the three extents, so the fallback box gives (1.4 + 1.8 + 1.4) / 3
        // ≈ 1.53. Tiny users are floored at 0.9.
        return Math.max(0.9, body().getSize());
    }

    private Vec3 forward() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // Ignores pitch; a straight up or down aim has no horizontal part and falls back to +X.
        return flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    private Vec3 lateral() {
        // Forward crossed with up is horizontal; for forward (1,0,0) the result is (0,0,1).
        Vec3 s = forward().cross(UP);
        return s.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    private static float ease(float k) {
        // Smoothstep on 0..1, with flat ends and ease(0.25) = 0.156.
        return k * k * (3 - 2 * k);
    }

    private float hoofRadius() {
        return (float) (span() * 0.20);
    }

    /** Floor under the user: the field level or the user's feet, whichever is higher. */
    private double userFloor() {
        return Math.max(fieldY, body().minY);
    }

    // ========================================================== hoof path (rear -> buck -> recover)

    private Vec3 hoofAt(int i, float ticks) {
        AABB box = body();
        double lean = i == 0 ? 1 : -1;
        // The haunch sits 0.42 spans behind the body centre and 0.26 spans to the side for this
        // hoof.
        Vec3 haunch = box.getCenter().subtract(forward().scale(span() * 0.42))
                .add(lateral().scale(lean * span() * 0.26));
        // Resting hoof centre is 0.9 hoof radii above the floor, so the hoof sits just on the
        // ground.
        Vec3 planted = new Vec3(haunch.x, userFloor() + hoofRadius() * 0.9, haunch.z);
        if (ticks <= rearEnd) {
            // Rear phase eases from planted up 0.55 spans and back 0.18 spans. The float divide
            // allows partial ticks from rendering.
            float k = ease(Math.max(0, Math.min(1, ticks / rearEnd)));
            return planted.add(0, span() * 0.55 * k, 0).subtract(forward().scale(span() * 0.18 * k)); // planted -> raised
        }
        Vec3 raised = planted.add(0, span() * 0.55, 0).subtract(forward().scale(span() * 0.18));
        // The strike point's height is clamped to at least one hoof radius above the field, so the
        // hoof does not sink below ground at a low impact point.
        Vec3 strike = new Vec3(impactPoint.x, Math.max(impactPoint.y, fieldY + hoofRadius()), impactPoint.z)
                .add(lateral().scale(lean * span() * 0.30))
                .subtract(forward().scale(span() * 0.35)); // just short of the impact point
        if (ticks <= buckEnd) {
            // The divisor's minimum of 1 guards a zero-length buck, which the constructor's max
            // terms already rule out.
            float k = Math.max(0, Math.min(1, (ticks - rearEnd) / Math.max(1, buckEnd - rearEnd)));
            // Squaring k makes the hoof accelerate into the strike instead of moving at an even
            // pace.
            return raised.lerp(strike, k * k); // drive down onto the target
        }
        float k = Math.max(0, Math.min(1, (ticks - buckEnd) / Math.max(1, impactEnd - buckEnd)));
        // Past buckEnd the hoof eases back to planted; after impactEnd k is clamped at 1 and it
        // stays there.
        return strike.lerp(planted, ease(k)); // recover
    }

    /** Direction a hoof faces: straight down while rearing, turning forward during the buck. */
    private Vec3 hoofFace(float ticks) {
        // k is 0 through the rear and eases to 1 over the buck, so the blend turns from down to
        // forward.
        float k = ticks <= rearEnd ? 0
                : ease(Math.max(0, Math.min(1, (ticks - rearEnd) / Math.max(1, buckEnd - rearEnd))));
        Vec3 f = new Vec3(0, -1, 0).scale(1 - k).add(forward().scale(k));
        return f.lengthSqr() < 1.0E-6 ? forward() : f.normalize();
    }

    /** Keep a point at least a hair off the floor so discs/cylinders never cut into it. */
    private Vec3 aboveFloor(Vec3 p) {
        // Only raises points; a point already above fieldY + 0.06 is returned unchanged.
        return p.y < fieldY + 0.06 ? new Vec3(p.x, fieldY + 0.06, p.z) : p;
    }

    /** Ground point for one of the four feet — used for the settling footfalls. */
    private Vec3 footAt(int i) {
        AABB box = body();
        // Feet 0 and 1 are front, 2 and 3 are back; even indices go to the positive lateral side.
        double fore = (i < 2 ? 0.40 : -0.40) * span();
        double lean = (i % 2 == 0 ? 1 : -1) * 0.26 * span();
        Vec3 at = box.getCenter().add(forward().scale(fore)).add(lateral().scale(lean));
        return new Vec3(at.x, userFloor(), at.z);
    }

    // ============================================================================= tick

    @Override
    protected void onTick() {
        // Rear and buck are exclusive, but the checks below are separate, so impact can share a
        // tick with the last buck tick.
        if (age <= rearEnd) {
            rearAct();
        } else if (age <= buckEnd) {
            buckAct();
        }

        // At age == buckEnd, buckAct has just pushed trail points and impactAct then clears them
        // on the same tick.
        if (age >= buckEnd && !landed) {
            impactAct();
        }
        // Landing starts on the tick after impactEnd, so since in landingAct is at least 1.
        if (landed && age > impactEnd) {
            landingAct();
        }

        // A slab lives exactly SLAB_LIFE ticks; drawSlabs also skips life >= 1 for frames between
        // ticks.
        slabs.removeIf(s -> age - s.born >= SLAB_LIFE);
        thud *= 0.87f;
    }

    // ---------- rear ----------

    private void rearAct() {
        if (!reared) {
            reared = true;
            sound(body().getCenter(), SoundEvents.RAVAGER_STEP, 0.9f, 0.5f);
            sound(body().getCenter(), SoundEvents.GRAVEL_BREAK, 0.7f, 0.55f);
            sound(body().getCenter(), SoundEvents.RAVAGER_ROAR, 0.45f, 0.7f);
        }
        gatherSelf(0.95f);
        // With rearEnd 14 the step is 1/14, so lift reaches 1 on the last rear tick; the max(2,
        // ...) caps the step at one half.
        lift = Math.min(1.0f, lift + 1.0f / Math.max(2, rearEnd));

        if (age % 3 == 0) {
            sound(body().getCenter(), SoundEvents.ROOTED_DIRT_BREAK, 0.35f, 0.5f + rnd.nextFloat() * 0.2f);
        }
        // dust kicks up in front of the rearing user
        Vec3 front = body().getCenter().add(forward().scale(span() * 0.45));
        for (int i = 0; i < 3; i++) {
            // Mostly forward, with up to ±0.7 lateral scatter before normalising.
            Vec3 out = forward().scale(0.6).add(lateral().scale((rnd.nextDouble() - 0.5) * 1.4)).normalize();
            puff(new Vec3(front.x, userFloor() + 0.06, front.z).add(out.scale(span() * 0.35)),
                    out.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.018, 0), 22 + rnd.nextInt(10),
                    0.30f, 0.045f, DUST_DARK, 0.26f);
        }
        if (age % 2 == 0) {
            mote(new Vec3(front.x, userFloor() + 0.1, front.z).add(jitter(span() * 0.4)),
                    forward().scale(0.05).add(0, 0.03, 0), 12 + rnd.nextInt(6), 0.05f * scale,
                    DUST, EARTH, 0.006f, 0.95f);
        }
        traumaNear(0.05f, 22.0);
    }

    // ---------- buck (drive down onto the target) ----------

    private void buckAct() {
        lift = 1.0f;
        // Lift is forced to 1 so render state is full even if the rear was cut short.
        if (!bucking) {
            bucking = true;
            thrustSelf(0.0f);
            sound(body().getCenter(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.85f, 0.55f);
            sound(body().getCenter(), SoundEvents.STONE_BREAK, 0.8f, 0.55f);
            sound(body().getCenter(), SoundEvents.BREEZE_WHIRL, 0.55f, 0.5f);
        }
        for (int i = 0; i < HOOVES; i++) {
            Vec3 at = hoofAt(i, age);
            Deque<Vec3> rope = ropes.get(i);
            // Newest point goes first, so the ribbon runs from the current hoof back along its
            // path.
            rope.addFirst(at);
            while (rope.size() > ROPE_POINTS) {
                rope.removeLast();
            }
            // Dust is shed near each hoof and drifts slightly backward.
            puff(at.add(jitter(hoofRadius() * 0.8)), forward().scale(-0.04).add(0, 0.02, 0).add(jitter(0.02)),
                    18 + rnd.nextInt(8), 0.26f, 0.04f, DUST, 0.22f);
        }
        if (age % 3 == 0) {
            sound(hoofAt(0, age), SoundEvents.WIND_CHARGE_THROW, 0.35f, 0.6f);
        }
        traumaNear(0.10f, 24.0);
    }

    // ---------- impact (stomp + burst) ----------

    private void impactAct() {
        // Setting landed first makes this a one-shot, since onTick checks the flag.
        landed = true;
        landTick = age;
        thud = 1.0f;
        // The impact is anchored at field level under the impact point, not at its own height.
        anvil = new Vec3(impactPoint.x, fieldY, impactPoint.z);

        sound(anvil, SoundEvents.ANVIL_LAND, 1.0f, 0.4f);
        sound(anvil, SoundEvents.GENERIC_BIG_FALL, 1.0f, 0.5f);
        sound(anvil, SoundEvents.MACE_SMASH_GROUND, 0.9f, 0.45f);
        sound(anvil, SoundEvents.ROOTED_DIRT_BREAK, 0.9f, 0.5f);
        traumaNear(0.85f, 40.0);
        strikeTarget(1.6f, React.KNOCKDOWN);
        stompSelf(1.0f);
        throwFloor();
        // Debris sprays forward within a lateral band, lifted 0.25 above the anvil.
        for (int i = 0; i < 26; i++) {          // hard stomp debris
            Vec3 out = forward().scale(0.8 + rnd.nextDouble() * 0.6)
                    .add(lateral().scale((rnd.nextDouble() - 0.5) * 0.95)).normalize();
            mote(anvil.add(0, 0.25, 0).add(jitter(0.5)),
                    out.scale(0.24 + rnd.nextDouble() * 0.34).add(0, 0.14 + rnd.nextDouble() * 0.16, 0),
                    18 + rnd.nextInt(12), 0.08f + rnd.nextFloat() * 0.05f, DUST, EARTH, 0.038f, 0.96f);
        }
        for (int i = 0; i < 16; i++) {          // swept dust bank
            Vec3 out = forward().scale(0.7 + rnd.nextDouble() * 0.7)
                    .add(lateral().scale((rnd.nextDouble() - 0.5) * 1.5)).normalize();
            // Puffs spread 0.4 to 1.5 spans out from the anvil along each random forward
            // direction.
            puff(anvil.add(0, 0.12, 0).add(out.scale(span() * (0.4 + rnd.nextDouble() * 1.1))),
                    out.scale(0.09 + rnd.nextDouble() * 0.07).add(0, 0.05, 0), 32 + rnd.nextInt(16),
                    0.55f, 0.08f, DUST, 0.4f);
        }
        // Clearing the trails keeps renderDark from drawing buck ribbons after the stomp.
        for (Deque<Vec3> rope : ropes) {
            rope.clear();
        }
    }

    // ---------- settle (four footfalls) ----------

    private void landingAct() {
        if (!settled) {
            settled = true;
            // Footprints are captured once from the body at that moment; later movement does not
            // shift them.
            for (int i = 0; i < FEET; i++) prints[i] = footAt(i);
            swaySelf(2, Math.max(5.0f, duration * 0.12f));
            sound(body().getCenter(), SoundEvents.GENERIC_BIG_FALL, 0.8f, 0.55f);
        }
        // one foot per tick comes down with a drum and sand tick and a kick of dust
        int since = age - impactEnd;
        // One foot falls on each of the four ticks after impactEnd, in index order; the drum pitch
        // climbs 0.50, 0.55, 0.60, 0.65.
        if (since >= 1 && since <= FEET) {
            Vec3 foot = prints[since - 1];
            sound(foot, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.75f, 0.45f + since * 0.05f);
            sound(foot, SoundEvents.SAND_FALL, 0.45f, 0.6f);
            for (int i = 0; i < 5; i++) {
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1, rnd.nextDouble() * Math.PI * 2);
                puff(foot.add(out.scale(span() * 0.2)).add(0, 0.05, 0),
                        out.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.02, 0),
                        24 + rnd.nextInt(12), 0.32f, 0.055f, DUST, 0.30f);
            }
            traumaNear(0.10f, 20.0);
        }
        // Lingering dust around the anvil every third tick for the rest of the effect.
        if (age % 3 == 0) {
            puff(anvil.add(jitter(span() * 1.6)).add(0, 0.08, 0), forward().scale(0.03).add(0, 0.02, 0),
                    28 + rnd.nextInt(12), 0.42f, 0.05f, DUST, 0.20f);
        }
    }

    /** Earth slabs thrown forward from the impact point, each arcing up and back down. */
    private void throwFloor() {
        for (int i = 0; i < SLABS; i++) {
            // off lies in ±0.95 and is mixed with forward, keeping slabs in a forward fan.
            double off = (rnd.nextDouble() - 0.5) * 2.0 * SLAB_SPREAD;
            Vec3 out = forward().add(lateral().scale(off)).normalize();
            // Slabs land 0.35 to 1.85 spans from the anvil.
            double r = span() * (0.35 + rnd.nextDouble() * 1.5);
            Slab s = new Slab();
            s.base = new Vec3(anvil.x, fieldY, anvil.z).add(out.scale(r));
            // mostly upward, leaning outward
            s.lean = out.scale(0.75).add(0, 1.0, 0).normalize();
            s.yaw = Math.atan2(out.z, out.x);
            // Per-slab seed so each boulder keeps one shape across frames.
            s.seed = rnd.nextLong();
            s.half = (float) (span() * (0.16 + rnd.nextDouble() * 0.22));
            s.thick = (float) (span() * (0.05 + rnd.nextDouble() * 0.05));
            s.rise = (float) (span() * (0.5 + rnd.nextDouble() * 1.0));
            s.born = age;
            slabs.add(s);
        }
    }

    // ===================================================================== render

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // dust arc and a rising skirt in front of the user while it rears
        if (lift > 0.05f && !landed) {
            // The arc and skirt sit half a span ahead of the body centre and scale with lift.
            Vec3 front = body().getCenter().add(forward().scale(span() * 0.5));
            double heading = Math.atan2(forward().z, forward().x);
            FxGeometry.ringArc(buffer, cam, front.x, userFloor() + 0.04, front.z,
                    (float) span() * 0.55f, (float) span() * 0.22f, heading - 0.85, heading + 0.85,
                    DUST, 0.32f * lift * fade, 12);
            Vec3 skirtAt = new Vec3(front.x, userFloor() + 0.02, front.z).add(forward().scale(span() * 0.2));
            float skirtR = (float) (span() * 0.75);
            Vec3 prev = MoveFxDraw.onFlatRing(skirtAt, skirtR, heading - SKIRT_SWEEP);
            for (int i = 1; i <= SKIRT_PANELS; i++) {
                // k steps evenly from -0.9 to +0.9 radians across the seven panels.
                double k = -SKIRT_SWEEP + 2.0 * SKIRT_SWEEP * i / SKIRT_PANELS;
                Vec3 next = MoveFxDraw.onFlatRing(skirtAt, skirtR, heading + k);
                // Cosine shaping makes the centre panel tallest; the edge panels reach about 0.85
                // of it.
                float h = (float) (span() * 0.34 * lift * (0.6 + 0.4 * Math.cos(k)));
                FxGeometry.wall(buffer, cam, prev, next, h, DUST, DUST_DARK, 0.38f * lift * fade, 0f);
                prev = next;
            }
        }

        // the ground shock driven forward from the impact
        if (thud > 0.03f) {
            // open rises from 0 toward 1 as thud decays, widening and pushing the shock forward.
            float open = 1.0f - thud;
            for (int i = 0; i < HOOVES; i++) {
                double lean = i == 0 ? 1 : -1;
                Vec3 at = aboveFloor(anvil.add(0, span() * 0.45, 0)
                        .add(lateral().scale(lean * span() * 0.3)).add(forward().scale(span() * (0.20 + open * 1.4))));
                Vec3 backFace = at.subtract(forward().scale(span() * 0.12));
                Vec3 frontFace = at.add(forward().scale(span() * 0.12));
                // Tapered cylinder 0.24 spans long; radii grow with open while alpha follows thud.
                FxGeometry.cylinder(buffer, cam, backFace, frontFace, (float) span() * (0.45f + open * 0.9f),
                        (float) span() * (0.30f + open * 0.7f), 16,
                        DUST, EARTH_DARK, 0.34f * thud * fade, 0);
                FxGeometry.disc(buffer, cam, frontFace, forward(), (float) span() * (0.30f + open * 0.7f), 16,
                        DUST, EARTH_DARK, 0.17f * thud * fade, 0);
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at,
                        (float) (span() * (0.5 + open * 1.1)), (float) span() * 0.08f,
                        DUST, 0.30f * thud * fade, 20);
            }
            // ground seams running forward from each hoof
            for (int i = 0; i < HOOVES; i++) {
                double lean = i == 0 ? 1 : -1;
                // Seams use the same open value, so they lengthen as the shock advances.
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, seamPoints(lean, open), (float) span() * 0.16f,
                        (float) span() * 0.02f, AMBER, EARTH_DARK, 0.34f * thud * fade, 0);
            }
        }

        // a widening dust ring under each footfall
        if (landed) {
            int since = age - impactEnd;
            for (int i = 0; i < FEET; i++) {
                // Foot i fell at tick impactEnd + i + 1, matching landingAct; its ring grows and
                // fades over 12 ticks.
                float life = t - impactEnd - (i + 1);
                if (life < 0 || life > 12.0f || since < 0 || prints[i] == null) {
                    continue;
                }
                float k = life / 12.0f;
                Vec3 foot = prints[i];
                // Radius grows from 0.28 to 1.13 spans as alpha goes to zero.
                FxGeometry.ring(buffer, cam, foot.x, foot.y + 0.05, foot.z, (float) span() * (0.28f + k * 0.85f),
                        (float) span() * 0.14f, DUST, 0.26f * (1 - k) * fade, 20);
            }
        }
    }

    private Vec3[] seamPoints(double lean, float open) {
        Vec3 start = anvil.add(lateral().scale(lean * span() * 0.28));
        // The seam runs 0.8 spans long at impact and stretches to 4.8 spans when fully open.
        Vec3 run = forward().scale(span() * (0.8 + open * 4.0));
        Vec3[] pts = new Vec3[5];
        for (int i = 0; i < pts.length; i++) {
            // Five points at k = 0, 0.25, 0.5, 0.75, 1 along the run.
            double k = (double) i / (pts.length - 1);
            // slight wobble so the seam reads as a scrape, not a laser
            Vec3 at = start.add(run.scale(k)).add(lateral().scale(lean * span() * 0.10 * Math.sin(k * 3.1)));
            pts[i] = new Vec3(at.x, fieldY + 0.04, at.z);
        }
        return pts;
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float alpha = 0.93f * fade;
        // Both hooves share one facing, since it depends only on the tick.
        Vec3 face = hoofFace(t);
        for (int i = 0; i < HOOVES; i++) {
            drawHoof(fog, cam, aboveFloor(hoofAt(i, t)), face, alpha, i);
            Deque<Vec3> rope = ropes.get(i);
            // Trails need more than two points and enough length before a ribbon is drawn.
            if (rope.size() > 2 && rope.getFirst().distanceToSqr(rope.getLast()) > ROPE_MIN_SPAN) {
                Vec3[] pts = rope.toArray(new Vec3[0]);
                FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, hoofRadius() * 1.7f, hoofRadius() * 0.25f,
                        DUST, DUST_DARK, 0.45f * fade, 0);
            }
        }
        drawSlabs(fog, cam, t);
        drawBank(fog, cam, t);
    }

    /** One hoof: a tapered cylinder with a sole disc and an iron shoe band, plus two clods of earth. */
    private void drawHoof(VertexConsumer fog, Vec3 cam, Vec3 at, Vec3 face, float alpha, int index) {
        float hr = hoofRadius();
        // The heel sits one hoof radius behind the centre along the facing and the toe 0.24 radii
        // ahead.
        Vec3 heel = at.subtract(face.scale(hr * 1.0));
        Vec3 toe = at.add(face.scale(hr * 0.24));
        // The cylinder tapers from 0.8 radii at the heel to a full radius at the toe.
        FxGeometry.cylinder(fog, cam, heel, toe, hr * 0.8f, hr, HOOF_SIDES, HOOF_DARK, HOOF, alpha, alpha);
        FxGeometry.disc(fog, cam, toe.add(face.scale(hr * 0.04)), face, hr * 0.94f, HOOF_SIDES, SOLE, HOOF_DARK,
                alpha, alpha);
        // A short band 1.04 radii wide around the toe, just proud of the hoof body.
        FxGeometry.cylinder(fog, cam, toe.subtract(face.scale(hr * 0.1)), toe.add(face.scale(hr * 0.02)),
                hr * 1.04f, hr * 1.04f, HOOF_SIDES, IRON, HOOF_DARK, alpha, alpha);
        for (int i = 0; i < 2; i++) {
            Vec3 clod = at.add(lateral().scale((i == 0 ? 1 : -1) * hr * 0.55)).subtract(face.scale(hr * 0.45));
            // Fixed seeds per hoof and clod keep the clod shapes steady from frame to frame.
            FxGeometry.boulder(fog, cam, clod, hr * 0.28f, hr * 0.22f, hr * 0.26f, 0.36f, 811L + index * 31L + i,
                    index * 1.1 + i, EARTH, EARTH_DARK, alpha * 0.9f);
        }
    }

    private void drawSlabs(VertexConsumer fog, Vec3 cam, float t) {
        for (Slab s : slabs) {
            // life is the slab's age as a 0..1 fraction of SLAB_LIFE, using the partial tick.
            float life = (t - s.born) / (float) SLAB_LIFE;
            if (life < 0 || life >= 1.0f) {
                continue;
            }
            // sin(life * π) rises to the slab's full rise at half life and returns to zero at life
            // 1.
            double flight = Math.sin(Math.min(1.0f, life) * Math.PI) * s.rise;
            Vec3 at = s.base.add(s.lean.scale(flight)).add(0, s.thick, 0);
            // Floor clamp so a slab never sinks below its own thickness above the field.
            if (at.y < fieldY + s.thick) {
                at = new Vec3(at.x, fieldY + s.thick, at.z);
            }
            // Slabs dim to 65% brightness by the end of their life.
            float dim = 1.0f - life * 0.35f;
            FxGeometry.boulder(fog, cam, at, s.half, s.thick, s.half * 0.82f, 0.32f, s.seed, s.yaw + life * 1.1,
                    EARTH, EARTH_DARK, 0.92f * dim * fade);
        }
    }

    /** A dust bank sweeping forward from the impact, curving back at its ends. */
    private void drawBank(VertexConsumer fog, Vec3 cam, float t) {
        if (!landed) {
            return;
        }
        // At nominal beats the bank lasts 36 - 26 + 14 = 24 ticks, and never less than 10.
        float life = (t - landTick) / Math.max(10.0f, impactEnd - buckEnd + 14.0f);
        if (life < 0 || life > 1.0f) {
            return;
        }
        float k = Math.min(1.0f, life);
        // The bank's middle moves from 0.6 to 4.8 spans ahead of the anvil while it widens from
        // 1.1 to 3.3 spans each side.
        double run = span() * (0.6 + k * 4.2);
        float height = (float) (span() * 0.55 * (1.0f - k * 0.55f));
        float alpha = 0.34f * (1.0f - k) * fade;
        double width = span() * (1.1 + k * 2.2);
        Vec3 mid = new Vec3(anvil.x, fieldY + 0.03, anvil.z).add(forward().scale(run));
        Vec3 prev = mid.add(lateral().scale(-width));
        for (int i = 1; i <= BANK_PANELS; i++) {
            double f = -width + 2.0 * width * i / BANK_PANELS;
            // Each point is pulled back by 0.28 of its lateral offset, curving the ends toward the
            // user.
            Vec3 next = mid.add(lateral().scale(f)).subtract(forward().scale(Math.abs(f) * 0.28));
            FxGeometry.wall(fog, cam, prev, next,
                    height * (0.65f + 0.35f * (float) Math.cos(f / Math.max(0.001, width) * 1.4)),
                    DUST, DUST_DARK, alpha, 0f);
            prev = next;
        }
    }
}
