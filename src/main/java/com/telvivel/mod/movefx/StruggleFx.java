/*
 * Plays a timed effect where the user falters, shoves forward, strikes a target, and then shows a
 * lingering bruise-coloured cost on itself. The constructor scales four phase ticks to the given
 * duration. Each tick, onTick refreshes the cached body size and floor point, then runs every
 * phase whose tick has been reached. Those phases set the shared state (falter, tear and cost
 * levels, anchor points, axes, birth ticks) that renderCore and renderDark read each frame to draw
 * fading geometry.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class StruggleFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFF0E9DA;
    private static final int BONE = 0xFFCDC2A8;
    private static final int ASH = 0xFF6A6A66;
    private static final int SPENT = 0xFF2A2420;
    private static final int BRUISE = 0xFFC2334A;
    private static final int BRUISE_DEEP = 0xFF6E1526;

    /**
     * Phase ticks below are written for a 46-tick run, and beat() rescales them; for duration 23,
     * beat(THROW) = round(12 * 23 / 46) = 6.
     */
    private static final int NOMINAL = 46;

    private static final int FALTER_END = 10;
    private static final int THROW = 12;
    private static final int TEAR = 24;
    private static final int PRICE = 36;

    private static final int THRUST_TO_IMPACT = 4;
    private static final int THRUST_ENVELOPE = 12;

    private static final float HALF_PI = 1.5708f;

    private static final float SHOVE_OPEN = 3f;
    private static final float SHOVE_LIFE = 14f;

    private static final int PLATE_SIDES = 18;
    private static final int CONE_SIDES = 12;
    private static final int POOL_SIDES = 18;
    private static final int BRUISE_SIDES = 14;

    private static final int BRUISE_PULSES = 2;
    private static final int BRUISE_SECOND = 9;
    private static final float BRUISE_LIFE = 13f;

    private static final double FLOOR_LIFT = 0.06;

    private static final float PASS_REACH = 1.4f;

    private static final float SPENT_FALL = 0.018f;
    private static final float SPENT_DRAG = 0.95f;

    private static final float SCUFF_FALL = 0.03f;

    private static final double TRAVEL_FLOOR = 1.0e-4;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;

    /**
     * These four ticks are fixed at construction and strictly increase, so the phases always fire
     * in falter, throw, tear, price order.
     */
    private final int falterEnd, throwTick, tearTick, priceTick;

    private double reachNow = 0, wideNow = 0;
    private Vec3 casterFloor;
    private Vec3 lastCentre;

    private Vec3 shoveAt = null;
    private Vec3 shoveAxis = new Vec3(1, 0, 0);
    private int shoveBorn = -1;
    private Vec3 tearAt = null;
    private Vec3 tearAxis = new Vec3(1, 0, 0);
    private Vec3 costAt = null;
    private float falter = 0f;
    private float tear = 0f;
    private float cost = 0f;
    private int paidAt = -1;
    private boolean opened = false;
    private boolean torn = false;
    private boolean thrown = false;
    private boolean paid = false;

    StruggleFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
               float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;

        // Each max() keeps a minimum gap even when scaling would collapse the phases. With
        // duration 10: falterEnd = 2, throwTick = 3, tearTick = max(6, 5) = 6, priceTick = max(18,
        // 8) = 18.
        falterEnd = Math.max(2, beat(FALTER_END));
        throwTick = Math.max(falterEnd + 1, beat(THROW));
        tearTick = Math.max(throwTick + 3, beat(TEAR));
        priceTick = Math.max(tearTick + 12, beat(PRICE));
        contactMove();
    }

    private int beat(int nominal) {
        // The float divisor keeps the fraction before rounding, and the result never drops below 1
        // tick.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private AABB body() {
        // This fallback box is 1 wide and spans from 1 below to 0.5 above source.
        if (user == null || user.isRemoved()) {
            return new AABB(source.subtract(0.5, 1.0, 0.5),
                    source.add(0.5, 0.5, 0.5));
        }
        return drawnBox(user);
    }

    private AABB drawn() {
        // The posed box is preferred when present, so sizes follow the drawn pose rather than the
        // raw entity.
        AABB posed = posedUserBox();
        return posed != null ? posed : body();
    }

    /**
     * Reach is the largest extent on any axis, while wide is half the larger horizontal extent,
     * used as a radius.
     */
    private double measureReach() {
        AABB b = drawn();
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    private double measureWide() {
        AABB b = drawn();
        return Math.max(b.getXsize(), b.getZsize()) * 0.5;
    }

    /**
     * reachNow and wideNow are 0 until the first tick, so earlier calls measure live instead of
     * reading the cache.
     */
    private double reach() {
        return reachNow > 0 ? reachNow : measureReach();
    }

    private double wide() {
        return wideNow > 0 ? wideNow : measureWide();
    }

    private Vec3 centre() {
        return drawn().getCenter();
    }

    /**
     * Returns the unit direction the centre moved since the previous tick. The squared-length
     * floor ignores moves of 0.01 or less and falls back to dir.
     */
    private Vec3 travel() {
        if (lastCentre != null) {
            Vec3 d = centre().subtract(lastCentre);
            if (d.lengthSqr() > TRAVEL_FLOOR) return d.normalize();
        }
        return dir;
    }

    @Override
    protected void onTick() {
        // Decays before tearAct can reset tear to 1, so a fresh tear starts its fade on the next
        // tick. 0.86^23 ≈ 0.031, so the tear stays drawn about 23 ticks.
        tear *= 0.86f;
        reachNow = measureReach();
        wideNow = measureWide();
        // The floor is refreshed before the phases run so that their anchors use this tick's
        // ground.
        casterFloor = casterGround();

        if (age == 1) open();
        if (age <= falterEnd) falterAct();
        // Falter ramps by 1 / falterEnd per tick up to 1, then decays by 0.92 per tick.
        if (age > falterEnd) falter *= 0.92f;
        // The flags make throw and tear fire once, even if age skips past their tick.
        if (age >= throwTick && !thrown) throwAct();
        if (age >= tearTick && !torn) tearAct();
        // priceAct runs every tick from priceTick onward; only its first call does the one-time
        // burst.
        if (age >= priceTick) priceAct();

        // Stored last, so that the next tick's travel() compares against this tick's centre.
        lastCentre = centre();
    }

    private void open() {
        opened = true;

        costAt = casterFloor;
        sound(centre(), SoundEvents.CHAIN_HIT, 0.35f, 0.6f);
        sound(centre(), SoundEvents.WOOL_FALL, 0.3f, 0.7f);
        // The argument stays at least 0 and counts back THRUST_TO_IMPACT ticks from the tick
        // before tearTick.
        thrustSelf(Math.max(0, tearTick - 1 - THRUST_TO_IMPACT));
    }

    private void falterAct() {
        falter = Math.min(1f, falter + 1f / Math.max(1, falterEnd));
        costAt = casterFloor;

        for (int k = 0; k < 2; k++) {
            mote(onCasterBody(), new Vec3(0, -0.018, 0).add(jitter(0.014)),
                    18 + rnd.nextInt(8), 0.046f * scale, ASH, SPENT,
                    SPENT_FALL, SPENT_DRAG);
        }

        // Every third tick one dust puff lands on the ground at 0.5 to 1.2 times wide from the
        // caster floor.
        if (age % 3 == 0) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f,
                    rnd.nextDouble() * Math.PI * 2);
            Vec3 spot = casterFloor.add(out.scale(wide() * (0.5 + rnd.nextDouble() * 0.7)));
            Vec3 floor = groundAt(spot.x, spot.z).add(0, FLOOR_LIFT, 0);
            puff(floor.add(jitter(0.07)),
                    out.scale(0.014).add(0, 0.008, 0), 24 + rnd.nextInt(10), 0.15f,
                    0.014f, SPENT, 0.24f, 0.0012f, 0.93f);
        }
    }

    private void throwAct() {
        thrown = true;
        shoveAxis = travel();
        // The shove plate sits 35% of reach behind the centre, against the travel direction.
        shoveAt = centre().subtract(shoveAxis.scale(reach() * 0.35));
        shoveBorn = age;

        sound(shoveAt, SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, 0.85f);
        sound(shoveAt, SoundEvents.CHAIN_HIT, 0.3f, 0.75f);
    }

    private void tearAct() {
        torn = true;
        tear = 1f;
        tearAxis = travel();

        tearAt = impactPoint;
        strikeTarget(0.85f, React.CRUMPLE);
        traumaNear(0.3f, 26.0);

        sound(tearAt, SoundEvents.PLAYER_ATTACK_STRONG, 0.9f, 0.8f);
        sound(tearAt, SoundEvents.PLAYER_ATTACK_CRIT, 0.6f, 0.75f);
        sound(tearAt, SoundEvents.BONE_BLOCK_BREAK, 0.55f, 0.65f);

        for (int k = 0; k < 20; k++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .add(tearAxis.scale(0.5)).add(jitter(0.3));
            // A near-zero sum cannot be normalised, so tearAxis is used instead.
            out = out.lengthSqr() < 1e-6 ? tearAxis : out.normalize();
            mote(onTargetBody(), out.scale(0.13 + rnd.nextDouble() * 0.24),
                    14 + rnd.nextInt(9), 0.058f * scale,
                    rnd.nextBoolean() ? WHITE : BONE, ASH,
                    SCUFF_FALL, SPENT_DRAG);
        }

        for (int k = 0; k < 12; k++) {
            mote(onCasterBody(), jitter(0.05).add(0, -0.02, 0),
                    22 + rnd.nextInt(10), 0.052f * scale, BRUISE, BRUISE_DEEP,
                    SPENT_FALL, SPENT_DRAG);
        }
    }

    private void priceAct() {
        if (!paid) {
            paid = true;
            paidAt = age;
            cost = 1f;
            costAt = casterFloor;
            recoilSelf(1.1f, 0f);

            sound(centre(), SoundEvents.IRON_GOLEM_DAMAGE, 0.8f, 0.55f);
            sound(centre(), SoundEvents.CHAIN_HIT, 0.7f, 0.5f);
            sound(casterFloor, SoundEvents.SAND_FALL, 0.45f, 0.6f);

            // Ten puffs land at 0.4 to 1.2 times r around costAt, pushed outward and slightly up.
            double r = wide() * 0.9;
            for (int k = 0; k < 10; k++) {
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f,
                        rnd.nextDouble() * Math.PI * 2);
                Vec3 spot = costAt.add(out.scale(r * (0.4 + rnd.nextDouble() * 0.8)));
                Vec3 floor = groundAt(spot.x, spot.z).add(0, FLOOR_LIFT, 0);
                puff(floor.add(jitter(0.09)),
                        out.scale(0.03 + rnd.nextDouble() * 0.02).add(0, 0.016, 0),
                        24 + rnd.nextInt(10), 0.19f, 0.026f, SPENT, 0.26f, 0.0014f, 0.93f);
            }
        }

        if (age % 2 == 0) {
            mote(onCasterBody(), new Vec3(0, -0.04, 0).add(jitter(0.01)),
                    20 + rnd.nextInt(8), 0.048f * scale, BRUISE, BRUISE_DEEP,
                    SPENT_FALL, SPENT_DRAG);
        }
        if (age % 5 == 0) {
            sound(casterFloor, SoundEvents.CHAIN_HIT, 0.26f, 0.6f + rnd.nextFloat() * 0.2f);
        }
        // At 0.965 per tick, cost falls below drawCost's 0.05 cutoff after about 85 ticks.
        cost *= 0.965f;
    }

    @Override
    protected void renderCore(VertexConsumer cons, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Nothing is drawn before open() has run at age 1, or while the effect is nearly faded.
        if (fade <= 0.03f || !opened) return;
        drawFalter(cons, cam);
        drawShove(cons, cam, t);
        drawTear(cons, cam, left, up);
        drawAche(cons, cam, t);
        drawCost(cons, cam);
    }

    private void drawFalter(VertexConsumer cons, Vec3 cam) {
        if (falter <= 0.04f || casterFloor == null) return;
        float gr = (float) (wide() * (0.55 + falter * 0.25));
        FxGeometry.ring(cons, cam, casterFloor.x, casterFloor.y + FLOOR_LIFT,
                casterFloor.z, gr, (float) (wide() * 0.22), ASH, 0.20f * falter * fade, PLATE_SIDES);
    }

    private void drawShove(VertexConsumer cons, Vec3 cam, float t) {
        if (shoveAt == null || shoveBorn < 0) return;
        // tt counts ticks since the throw. Alpha falls linearly to zero over SHOVE_LIFE, the
        // radius opens over SHOVE_OPEN, and the radius then grows up to 1.8 times. At tt = 7: fall
        // = 0.5, r = reach * 0.34 * 1.4, alpha = 0.25 * fade.
        float tt = t - shoveBorn;
        float fall = Math.max(0, 1f - tt / SHOVE_LIFE);
        if (fall <= 0.02f) return;
        // This local shadows the opened field inside this method.
        float opened = Math.min(1f, tt / SHOVE_OPEN);
        float r = (float) (reach() * 0.34) * opened * (1f + (1f - fall) * 0.8f);
        float a = fall * fall * fade;
        FxGeometry.disc(cons, cam, shoveAt, shoveAxis, r, PLATE_SIDES,
                PALE, ASH, 0.18f * a, 0f);
        FxGeometry.ringDir(cons, cam, shoveAt.x, shoveAt.y, shoveAt.z,
                shoveAxis, r, r * 0.16f, BONE, 0.34f * a, PLATE_SIDES);
    }

    private void drawTear(VertexConsumer cons, Vec3 cam, Vector3f left, Vector3f up) {
        if (tear <= 0.03f || tearAt == null) return;
        // s rises as tear decays, so the disc, ring and column widen while they fade.
        float s = 1f - tear;
        float a = tear * fade;
        float r = (float) (wide() * 0.75) * (1f + s * 0.85f);
        FxGeometry.disc(cons, cam, tearAt, tearAxis, r, PLATE_SIDES,
                WHITE, PALE, 0.50f * a, 0.07f * a);
        FxGeometry.ringDir(cons, cam, tearAt.x, tearAt.y, tearAt.z,
                tearAxis, r * (1.05f + s * 1.20f), r * 0.17f, BONE, 0.44f * a, PLATE_SIDES);
        // The column runs from the impact point along the tear axis, lengthening from 0.4 to 1.4
        // times r * PASS_REACH.
        Vec3 through = tearAt.add(tearAxis.scale(r * PASS_REACH * (0.4f + s)));
        FxGeometry.cylinder(cons, cam, tearAt, through, r * 0.6f, r * 0.12f,
                CONE_SIDES, PALE, ASH, 0.26f * a, 0f);
        FxGeometry.starBurst(cons, cam, left, up,
                tearAt.x, tearAt.y, tearAt.z,
                r * 0.52f, r * 0.12f, 4, WHITE, BONE, 0.30f * a, tear * 0.5f);
    }

    private void drawAche(VertexConsumer cons, Vec3 cam, float t) {
        if (!paid) return;
        Vec3 at = centre();
        float w = (float) wide();
        for (int p = 0; p < BRUISE_PULSES; p++) {
            // There are two pulses, the second starting BRUISE_SECOND ticks after paidAt. Each
            // lives BRUISE_LIFE ticks, and the later one is 35% dimmer.
            float tp = (t - (paidAt + p * BRUISE_SECOND)) / BRUISE_LIFE;
            if (tp <= 0f || tp >= 1f) continue;
            float a = (1f - p * 0.35f) * (1f - tp);
            float r = w * (1.04f + tp * 0.30f);
            // The band limits equal ±0.7 of HALF_PI, wider than the steady band's ±0.55 of
            // HALF_PI.
            FxGeometry.sphereBand(cons, cam, at, UP, r,
                    -1.0995599f, 1.0995599f, 2, BRUISE_SIDES,
                    BRUISE_DEEP, BRUISE, 0.34f * a * fade, 0.15f * a * fade);
        }
        // Throb swings between 0.1 and 0.8 with a period of about 28.6 ticks, and is scaled by the
        // decaying cost.
        float throb = 0.45f + 0.35f * (float) Math.sin(t * 0.22);
        FxGeometry.sphereBand(cons, cam, at, UP, w * 1.02f,
                -0.86394f, 0.86394f, 1, BRUISE_SIDES,
                BRUISE_DEEP, BRUISE, 0.18f * throb * cost * fade,
                0.08f * throb * cost * fade);
    }

    private void drawCost(VertexConsumer cons, Vec3 cam) {
        if (cost <= 0.05f || costAt == null) return;
        // The ring grows from 0.7 to 1.25 times wide as cost decays toward zero.
        float r = (float) (wide() * (0.7 + (1f - cost) * 0.55));
        FxGeometry.ring(cons, cam, costAt.x, costAt.y + FLOOR_LIFT,
                costAt.z, r, (float) (wide() * 0.24), BRUISE,
                0.26f * cost * fade, PLATE_SIDES);
        FxGeometry.ring(cons, cam, costAt.x, costAt.y + FLOOR_LIFT * 0.5,
                costAt.z, r * 0.55f, (float) (wide() * 0.16), ASH,
                0.18f * cost * fade, PLATE_SIDES);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Dark pools stop as soon as dying is set, even while bright geometry is still fading.
        if (dying || fade <= 0.03f) return;
        if (falter > 0.04f && casterFloor != null) {
            FxGeometry.disc(fog, cam, casterFloor.add(0, 0.03, 0), UP,
                    (float) (wide() * (0.45 + falter * 0.2)), POOL_SIDES,
                    SPENT, ASH, 0.30f * falter * fade, 0f);
        }
        if (cost > 0.05f && costAt != null) {
            FxGeometry.disc(fog, cam, costAt.add(0, 0.03, 0), UP,
                    (float) (wide() * (0.58 + (1f - cost) * 0.45)), POOL_SIDES,
                    BRUISE_DEEP, SPENT, 0.34f * cost * fade, 0.05f * cost * fade);
        }
    }
}
