package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Magic Powder. Powder is pinched in the caster's hand, flung down-range as a
 * spiralling fan of ribbons and motes that washes over the target, and finishes
 * with a dye-mark: staggered hoops climb the target's body while a ring spreads
 * on the ground around it. Pinch and fan sizes are measured off the caster's
 * drawn box each tick.
 */
final class MagicPowderFx extends AbstractMoveFx {
    // ------------------------------------------------------------------
    // Palette.
    // ------------------------------------------------------------------
    private static final int SILVER = -2562314;   // fresh grain
    private static final int WHITE = -1;          // spark
    private static final int ROSE = -1540152;     // fan tint
    private static final int VIOLET = -6661408;   // dye-mark

    // Beat ledger authored against a 46-tick baseline; beat() scales it to the actual duration.
    private static final int NOMINAL = 46;
    private static final int PINCH_N = 12;   // powder gathers in the hand
    private static final int CAST_N = 17;    // the flung fan sweeps to the target
    private static final int FALL_N = 29;    // the powder settles onto the body
    private static final int TAKE_N = 40;    // the dye-mark climbs

    private final int pinchEnd;
    private final int castAt;
    private final int throwAt;
    private final int fallEnd;
    private final int takeEnd;

    private static final int THRUST_LAG = 4;     // ticks before the cast that the caster lunges

    // Fan geometry.
    private static final double FAN_SPREAD = 0.42;   // max cone radius as fraction of reach
    private static final int FAN_RIBS = 7;           // spiral ribbons
    private static final double PINCH_STANDOFF = 0.22; // pinch sits this far out along dir, as fraction of reach

    // Dye-mark: hoops + ground ring.
    private static final int HOOPS = 3;         // staggered climbing rings over the body
    private static final int GROUND_SEGMENTS = 26;

    // Impact layers.
    private static final double DECAL_LIFT = 0.05;
    private static final float GRAIN_FALL = 0.0022F;
    private static final float GRAIN_DRAG = 0.93F;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    // Per-tick caster measurements, refreshed in onTick().
    private AABB casterNow;   // drawn (or fallback) caster box for pinch + reach
    private double reachNow;   // its longest axis — the fan + body scale off this
    private Vec3 pinchNow;     // pinch centre in world

    // Beat flashes.
    private float castFlash;
    private float landFlash;
    private float takeFlash;

    // One-shot latches.
    private boolean cast;
    private boolean thrown;
    private boolean landed;

    MagicPowderFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Each beat is clamped to leave room for the later phases: the pinch ends by duration-14
        // and never before tick 3. At the nominal 46 ticks, beat(12) = 12, so pinchEnd = 12.
        this.pinchEnd = Math.max(3, Math.min(duration - 14, beat(PINCH_N)));
        // The cast always starts at least two ticks after the pinch ends, and no later than
        // duration-11. At 46 ticks it is 17.
        this.castAt   = Math.max(pinchEnd + 2, Math.min(duration - 11, beat(CAST_N)));
        // The lunge leads the cast by THRUST_LAG ticks but never lands before tick 1. At 46 ticks,
        // 17-4 = 13.
        this.throwAt  = Math.max(1, castAt - THRUST_LAG);
        // The fan gets at least five ticks of travel after the cast. At 46 ticks fallEnd = 29,
        // capped at duration-6.
        this.fallEnd  = Math.max(castAt + 5, Math.min(duration - 6, beat(FALL_N)));
        // The dye gets at least four ticks after fallEnd and finishes by duration-2. At 46 ticks
        // takeEnd = 40.
        this.takeEnd  = Math.max(fallEnd + 4, Math.min(duration - 2, beat(TAKE_N)));
    }

    /** Beat {@code n}, authored at the NOMINAL baseline, scaled to this effect's {@code duration}; never below 1. */
    private int beat(int n) {
        // The float divide keeps fractional scaling before the round. At 23 ticks, beat(17) =
        // round(8.5) = 9 (Math.round rounds .5 up), and the floor of 1 keeps very short effects
        // from collapsing onto tick 0.
        return Math.max(1, Math.round(n * duration / (float) NOMINAL));
    }

    // ------------------------------------------------------------------
    // Fan-frame math. dir = mouth→target; side/up give the fan its plane.
    // ------------------------------------------------------------------
    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    // jitter()/mouth()/fade/source/userEntity() come from AbstractMoveFx.

    /** Unit vector {@code v} or {@code fallback} if {@code v} degenerates. */
    private static Vec3 unit(Vec3 v, Vec3 fallback) {
        // A zero-length vector cannot be normalized, so the fallback is returned instead of NaN
        // components.
        return v.lengthSqr() > 1.0e-9 ? v.normalize() : fallback;
    }

    /**
     * The caster's box: the posed box if there is one, else the drawn box of the
     * user entity, else a fixed box around the source.
     */
    private AABB measureCaster() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        Entity user = userEntity();
        return user != null ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }
    /**
     * Before the first tick casterNow is null, so this measures live; after that, the per-tick
     * cache is used.
     */
    private AABB casterBox() { return casterNow != null ? casterNow : measureCaster(); }
    /** Longest dimension of the caster box — scales the fan + body motes. */
    private double measureReach() {
        AABB b = casterBox();
        double longest = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        // A collapsed box would give a zero reach and shrink every scaled size to nothing, so 1.0
        // is used instead.
        return longest > 1.0e-3 ? longest : 1.0;
    }
    /**
     * A reach of zero means no tick has run yet; measured reach is always positive, so zero is a
     * safe "unset" mark.
     */
    private double reach() { return reachNow > 0 ? reachNow : measureReach(); }
    /** Pinch centre = hand + PINCH_STANDOFF*reach along dir. */
    private Vec3 measurePinch() { return mainHand(mouth()).add(dir.scale(reach() * PINCH_STANDOFF)); }
    private Vec3 pinch() { return pinchNow != null ? pinchNow : measurePinch(); }

    /** Fan front [0..1]: 0 until castAt, rising to 1 at fallEnd. */
    private float front(float t) {
        if (t <= castAt) return 0f;
        // The span is floored at 1 so that castAt == fallEnd cannot divide by zero. For example,
        // castAt 17 and fallEnd 29 give t=23 → 0.5.
        return clamp01((t - castAt) / (float) Math.max(1, fallEnd - castAt));
    }

    /** Point along the fan's line at {@code k}: lerp from {@code from} to impactPoint. */
    private Vec3 onLine(Vec3 from, float k) {
        return from.lerp(impactPoint, k);
    }

    /** Cone radius of the fan at slice {@code k}. */
    private double fanRadius(float k) {
        // The radius grows faster than linear: it is 0 at k=0, and at k=0.5 it is
        // reach*0.42*0.5*0.675 ≈ 0.142*reach, reaching full reach*0.42 at k=1.
        return reach() * FAN_SPREAD * k * (0.35 + 0.65 * k);
    }

    /** Fan cross basis: side and up, perpendicular to dir. */
    private Vec3 fanSide() {
        // When dir is vertical the cross with UP vanishes, so world +Z serves as the side axis.
        return unit(dir.cross(UP), new Vec3(0, 0, 1));
    }

    private Vec3 fanUp() {
        return unit(fanSide().cross(dir), UP);
    }

    /** Dye-mark climb 0..1 over [fallEnd .. takeEnd]. */
    private float dye(float t) {
        if (t <= fallEnd) return 0f;
        // The span is floored at 2, which also guards a zero span, although the constructor
        // already keeps it at least 4.
        return clamp01((t - fallEnd) / (float) Math.max(2, takeEnd - fallEnd));
    }

    /** Hoop radius from the victim's horizontal size. */
    private double hoopRadius(AABB b) {
        // 0.58 puts the hoop just outside a square footprint, whose half-diagonal is about 0.707
        // of the side; a slightly smaller hoop would cut through the box corners.
        return Math.max(b.getXsize(), b.getZsize()) * 0.58;
    }

    private AABB victim() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    // ------------------------------------------------------------------
    // TICK — emit only the current phase's particles.
    // ------------------------------------------------------------------
    @Override
    protected void onTick() {
        // Refresh the caster measurements, then decay the beat flashes.
        casterNow = measureCaster();
        // Reach is measured after casterNow is set, so it reads this tick's box; the pinch depends
        // on both.
        reachNow = measureReach();
        pinchNow = measurePinch();
        // Each flash decays at its own rate and is read by the render code. A flash set to 1 falls
        // to about 0.04 after roughly 18 ticks at 0.84.
        castFlash *= 0.84F;
        landFlash *= 0.88F;
        takeFlash *= 0.90F;

        // Caster lunges once as the powder is thrown.
        if (age == throwAt && !thrown) { thrown = true; thrustSelf(0f); }

        // Each tick emits exactly one phase, chosen by age against the beat boundaries.
        if (age <= pinchEnd) pinchAct();
        else if (age <= fallEnd) castAct();
        else takeAct();
    }

    /** PINCH — motes converge on the hand. */
    private void pinchAct() {
        if (age == 1) {
            sound(pinch(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.35F, 1.55F);
            sound(pinch(), SoundEvents.SAND_STEP, 0.3F, 1.4F);
        }
        // pinchEnd is at least 3, so this never divides by zero.
        float k = clamp01(age / (float) pinchEnd);
        // Motes spawned on a shrinking shell around the pinch, drifting inward.
        if (age % 2 == 0) {
            Vec3 at = pinch().add(unit(jitter(1.0), UP)
                    .scale(reach() * (0.30 + 0.25 * (1f - k))));
            mote(at, pinch().subtract(at).scale(0.10),
                    12, (float) (reach() * 0.020) * scale, SILVER, WHITE, 0f, 0.95f);
        }
        if (age % 4 == 0) sound(pinch(), SoundEvents.SAND_STEP, 0.14F, 1.3F + k * 0.45F);
        if (age == pinchEnd) {
            sound(pinch(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.38F, 1.6F);
        }
    }

    /** CAST — the powder fan sweeps toward the target. */
    private void castAct() {
        // The latch makes the cast opener fire on the first castAct tick, whatever that age is,
        // rather than on an exact tick match.
        if (!cast) {
            cast = true;
            castFlash = 1f;
            sound(pinch(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.45F, 1.55F);
            sound(pinch(), SoundEvents.SAND_BREAK, 0.5F, 1.25F);
            sound(pinch(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.4F, 1.35F);
        }
        float k = front(age);
        Vec3 head = onLine(pinch(), k);
        double r = fanRadius(k);
        Vec3 side = fanSide();
        Vec3 up = fanUp();

        // Motes around the fan head, carried forward along dir.
        for (int i = 0; i < 3; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // The ring radius ranges over 0.35 to 1.10 of r, so some motes scatter just outside
            // the fan cone.
            double rr = r * (0.35 + rnd.nextDouble() * 0.75);
            Vec3 at = head.add(side.scale(Math.cos(a) * rr)).add(up.scale(Math.sin(a) * rr));
            mote(at,
                    dir.scale(0.035 + rnd.nextDouble() * 0.03).add(jitter(0.012)),
                    18 + rnd.nextInt(10), (float) (reach() * 0.018) * scale,
                    rnd.nextBoolean() ? SILVER : WHITE, ROSE, GRAIN_FALL, GRAIN_DRAG);
        }
        if (age % 2 == 0) {
            puff(head.add(side.scale((rnd.nextDouble() - 0.5) * r))
                            .add(up.scale((rnd.nextDouble() - 0.5) * r)),
                    dir.scale(0.028).add(0, -0.006, 0),
                    20 + rnd.nextInt(8), (float) (r * 0.45 + 0.10), 0.020f,
                    SILVER, 0.2f, GRAIN_FALL, GRAIN_DRAG);
        }
        if (age % 3 == 0) sound(head, SoundEvents.POWDER_SNOW_STEP, 0.22F, 1.2F + k * 0.4F);

        // Impact: two of every three motes stick to the body, the rest scatter from the impact point.
        if (age >= fallEnd - 1 && !landed) {
            landed = true;
            landFlash = 1f;
            sound(impactPoint, SoundEvents.POWDER_SNOW_BREAK, 0.55F, 1.30F);
            sound(impactPoint, SoundEvents.SPORE_BLOSSOM_BREAK, 0.45F, 1.15F);
            sound(impactPoint, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.35F, 1.45F);
            traumaNear(0.05f, 14.0);
            for (int i = 0; i < 26; i++) {
                // When i%3 is 0 the mote scatters, so of 26 motes, 17 stick to the body and 9
                // scatter.
                boolean decal = (i % 3 != 0);
                Vec3 at = decal ? onTargetBody()
                        : impactPoint.add(jitter(reach() * 0.30));
                Vec3 vel = decal ? jitter(0.006) : dir.scale(0.04 + rnd.nextDouble() * 0.05).add(jitter(0.03));
                // Body motes live longer and have no gravity or drag.
                mote(at, vel,
                        decal ? 40 + rnd.nextInt(20) : 22 + rnd.nextInt(14),
                        (float) (reach() * 0.019) * scale, SILVER, WHITE,
                        decal ? 0f : GRAIN_FALL, decal ? 1.0f : GRAIN_DRAG);
            }
        }
    }

    /** DYE-MARK — the colour climbs the body. */
    private void takeAct() {
        // takeAct starts at fallEnd+1, so this is its first tick.
        if (age == fallEnd + 1) {
            takeFlash = 1f;
            sound(targetCenter, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.48F, 1.05F);
            sound(targetCenter, SoundEvents.BEACON_POWER_SELECT, 0.4F, 1.3F);
        }
        float d = dye(age);
        AABB v = victim();
        // Motes only on the part of the body the dye has reached so far.
        if (age % 2 == 0) {
            Vec3 at = onTargetBody();
            // The extra 0.05 lets motes sit just above the dye line and not only strictly below
            // it.
            if (at.y <= v.minY + v.getYsize() * d + 0.05) { // painted so far
                mote(at, jitter(0.006), 26 + rnd.nextInt(12),
                        (float) (reach() * 0.018) * scale, VIOLET, ROSE, 0f, 1.0f);
            }
        }
        // Sound stops once the dye is complete; d hits 1 at takeEnd.
        if (age % 5 == 0 && d < 1.0f) {
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_CHIME, 0.24F, 0.95F + d * 0.65F);
        }
        // Fully dyed: a final burst of motes over the body.
        if (age == takeEnd) {
            takeFlash = 1f;
            sound(targetCenter, SoundEvents.NOTE_BLOCK_PLING.value(), 0.52F, 1.20F);
            sound(targetCenter, SoundEvents.BEACON_ACTIVATE, 0.38F, 1.4F);
            for (int i = 0; i < 18; i++) {
                mote(onTargetBody(),
                        unit(jitter(1.0), UP).scale(0.02 + rnd.nextDouble() * 0.022),
                        20 + rnd.nextInt(10), (float) (reach() * 0.020) * scale, ROSE, VIOLET,
                        0.00088F, 0.96f);
            }
        }
        if (age % 3 == 0) {
            Vec3 at = onTargetBody();
            puff(at, new Vec3(0, -0.012, 0).add(jitter(0.008)),
                    26 + rnd.nextInt(10), 0.10f, 0.012f, VIOLET, 0.14f, GRAIN_FALL, GRAIN_DRAG);
        }
    }

    // ------------------------------------------------------------------
    // RENDER — pinch + fan + dye-mark.
    // ------------------------------------------------------------------
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Below this fade nothing visible would be drawn, so all three layers are skipped.
        if (fade <= 0.03f) return;
        drawPinch(buffer, cam, camLeft, camUp, t);
        drawFan(buffer, cam, camLeft, camUp, t);
        drawTake(buffer, cam, camLeft, camUp, t);
    }

    /** Pinch glow: grows until castAt, then fades out over two ticks. */
    private void drawPinch(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The pinch glow stays visible for two ticks after the cast and then is gone entirely.
        if (t > castAt + 2) return;
        float k = clamp01(t / pinchEnd);
        // Fading from castAt, not pinchEnd, keeps the glow steady through the gap between them.
        float out = (t <= castAt) ? 1f : 1f - clamp01((t - castAt) / 2f);
        float a = (0.30F + 0.30F * k) * out * fade;
        if (a <= 0.02f) return;
        Vec3 at = pinch();
        float r = (float) (reach() * 0.055 * (0.5 + 0.5 * k)) * scale;
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 2.2f, SILVER, ROSE, a * 0.45F, 10);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                r * 1.6f, r * 0.35f, 5, WHITE, SILVER, a * 0.55F, t * 0.09f);
    }

    /** The powder fan: FAN_RIBS spiral ribbons forming a cone, plus a ring at its front. */
    private void drawFan(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float k = front(t);
        if (k <= 0.01f) return;
        // After fallEnd the fan fades over six ticks and stays hidden once out reaches 0.
        float out = (t <= fallEnd) ? 1f : 1f - clamp01((t - fallEnd) / 6f);
        float a = (0.32F + 0.35F * castFlash) * out * fade;
        if (a <= 0.02f) return;
        Vec3 from = pinch();
        Vec3 side = fanSide();
        Vec3 up = fanUp();

        // One buffer is reused for every rib; each rib is fully overwritten before it is drawn.
        Vec3[] rib = new Vec3[6];
        for (int i = 0; i < FAN_RIBS; i++) {
            double ang = i * (2 * Math.PI / FAN_RIBS) + t * 0.020; // slow shared twist
            double cs = Math.cos(ang);
            double sn = Math.sin(ang);
            for (int j = 0; j < rib.length; j++) {
                // Six points span the fan only up to the current front k, so the ribs grow with
                // the front.
                float p = k * j / (rib.length - 1);
                double r = fanRadius(p);
                rib[j] = onLine(from, p).add(side.scale(cs * r)).add(up.scale(sn * r));
            }
            float w = (float) (reach() * 0.030) * scale;
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, rib, w * 0.4f, w, SILVER, ROSE, a, a * 0.45F);
        }
        // The leading edge: a ring riding the front.
        Vec3 head = onLine(from, k);
        FxGeometry.ringDir(buffer, cam, head.x, head.y, head.z, dir, (float) fanRadius(k),
                (float) (reach() * 0.035) * scale, WHITE, a * 0.60F, 18);

        // Landing: an expanding ring at the impact point.
        if (landFlash > 0.04f) {
            FxGeometry.ringDir(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z, dir,
                    (float) (fanRadius(1f) * (1 + 1.6 * (1 - landFlash))),
                    (float) (reach() * 0.045) * scale, ROSE, 0.45F * landFlash * fade, 22);
        }
    }

    /** The dye-mark: staggered HOOPS climb the body, and a ring spreads on the ground. */
    private void drawTake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float d = dye(t);
        if (d <= 0.01f) return;
        AABB v = victim();
        double r = hoopRadius(v);
        float a = (0.34F + 0.30F * takeFlash) * fade;

        // Hoops climbing, each a little behind the previous one.
        for (int i = 0; i < HOOPS; i++) {
            // Each hoop lags 0.18 of d behind the one before it. The 1.25 factor lets the last
            // hoop, with offset 0.36, still reach the top at d ≈ 1.09, clamped to 1. The first
            // hoop tops out at d = 0.8.
            float k = clamp01(d * 1.25f - i * 0.18f);
            if (k <= 0.01f) continue;
            double y = v.minY + v.getYsize() * k;
            int c = FxGeometry.lerpColor(SILVER, VIOLET, k);
            FxGeometry.ringDir(buffer, cam, v.getCenter().x, y, v.getCenter().z, UP,
                    (float) (r * (1.0 + 0.12 * (1 - k))),
                    (float) (reach() * 0.040) * scale, c, a * (1f - i * 0.22f), 24);
        }

        // Ground ring: widens around the target, following the ground height.
        Vec3 cent = targetCenter;
        double ring = r * (1.0 + 0.55 * d);
        Vec3 prev = null;
        // The loop uses <= so the last point repeats angle 0 and closes the ring.
        for (int i = 0; i <= GROUND_SEGMENTS; i++) {
            double ang = i * (2 * Math.PI / GROUND_SEGMENTS);
            Vec3 p = groundAt(cent.x + Math.cos(ang) * ring,
                    cent.z + Math.sin(ang) * ring).add(0, DECAL_LIFT, 0);
            if (prev != null) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, p,
                        (float) (reach() * 0.055) * scale, FxGeometry.lerpColor(SILVER, ROSE, d), 0.26F * d * fade);
            }
            prev = p;
        }
    }

}
