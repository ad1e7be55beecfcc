package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Searing Shot: fire orbs circle the caster and swell, then launch in a
// volley. The two orbs closest to the aim strike the target; the rest land
// around the caster and leave fires on the ground. Afterwards a ring of fire
// sweeps outward from the caster, hits the target as it passes and relights
// every ground fire it reaches.
final class SearingShotFx extends AbstractMoveFx {
    private static final int WHITE_CORE = 0xFFFFF6D2;
    private static final int EMBER = 0xFFFFB13A;
    private static final int ORANGE = 0xFFFF7A18;
    private static final int DEEP_RED = 0xFFD1300A;
    private static final int SCORCH = 0xFF1A1310;
    private static final int SMOKE = 0xFF2B241E;

    private static final int SWELL_TICK = 16;
    private static final int WASH_TICK = 32;
    private static final int BURN_TICK = 42;
    private static final int MOVE_END = 54;
    private static final int BALLS = 12;
    private static final int AIMED = 2, AIMED_STAGGER = 4, AIMED_FLIGHT = 4;
    private static final int OUTER_FLIGHT_MIN = 9, OUTER_FLIGHT_SPREAD = 7;
    // Ticks the wash needs to reach the target.
    private static final float WASH_REACH_TICKS = 4f;

    private static final int BALL_RINGS = 2, BALL_SIDES = 8;
    private static final int LANCE_SIDES = 6;
    private static final int WASH_LICKS = 20, WASH_PANELS = 48;
    private static final int RELIGHT_TICKS = 4;  // how long a relit fire flares
    private static final float RELIGHT_BOOST = 2.5f;
    private static final int TAIL_POINTS = 6;
    private static final int CRACK_LICKS = 6;    // flame tongues in an aimed orb's burst
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Ball {
        double slot;                  // angle on the orbit
        Vec3 at;                      // position this tick
        Vec3 from, to;                // launch point, landing point
        Vec3 out = new Vec3(1, 0, 0); // horizontal launch direction
        int launchAt;
        int flight;
        boolean aimed;
        boolean landed;
        float burst;                  // 1 = just exploded
        final double[] lickAngle = new double[2];
        final Vec3[] tail = new Vec3[TAIL_POINTS];
        int tailCount;

        void pushTail(Vec3 p) {
            // Shifts the tail one slot toward the end, dropping the oldest point.
            for (int i = TAIL_POINTS - 1; i > 0; i--) tail[i] = tail[i - 1];
            tail[0] = p;
            if (tailCount < TAIL_POINTS) tailCount++;
            // Slots past tailCount are filled with the oldest point, so the ribbon can always read
            // all TAIL_POINTS entries; after the first push all six hold the same point.
            Vec3 oldest = tail[tailCount - 1];
            for (int i = tailCount; i < TAIL_POINTS; i++) tail[i] = oldest;
        }
    }

    // A fire left where an outer orb landed.
    private static final class Fire {
        Vec3 at;
        int born;
        double phase;
        // Horizontal distance from the hub; the wash relights this fire
        // once its radius reaches it.
        double hubDist;
        // Tick the wash relit this fire.
        int relitAt = -1;
        boolean relit;
    }

    private final Ball[] balls = new Ball[BALLS];
    private final List<Fire> fires = new ArrayList<>();
    private final int volleyAt;
    private final int washAt;
    private final int burnAt;
    private float swell;
    private float spin;
    private boolean fired;
    private boolean washed;
    // Current radius of the spreading wash.
    private float washRadius;
    private double washSpeed;
    private double washMax;
    private int landedCount;

    SearingShotFx(Vec3 source, Entity target, Vec3 targetFallback,
                  float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The swell must end at least 6 ticks in and at most at SWELL_TICK; on long moves it ends
        // 30 ticks before the end, e.g. duration 40 gives volleyAt 10.
        volleyAt = Math.min(SWELL_TICK, Math.max(6, duration - 30));
        // The wash starts no sooner than 10 ticks after the volley, so the outer orbs (9 to 15
        // ticks of flight) are mostly down when it starts; capped at WASH_TICK.
        washAt = Math.min(WASH_TICK, Math.max(volleyAt + 10, duration - 18));
        // The burn phase follows the wash by at least 6 ticks and is capped at BURN_TICK; the
        // 10-tick margin is taken from the duration or MOVE_END, whichever is shorter.
        burnAt = Math.min(BURN_TICK, Math.max(washAt + 6, Math.min(duration, MOVE_END) - 10));
        for (int i = 0; i < BALLS; i++) {
            Ball b = new Ball();
            b.slot = (Math.PI * 2 / BALLS) * i;
            b.lickAngle[0] = rnd.nextDouble() * Math.PI * 2;
            b.lickAngle[1] = rnd.nextDouble() * Math.PI * 2;
            b.at = orbitAt(b.slot, 0);
            // Seeds the tail so tail[0] is valid before the first tick.
            b.pushTail(b.at);
            balls[i] = b;
        }
    }

    /**
     * Never below 1, so a tiny target box still gets visible effects.
     */
    private double span() { return Math.max(1.0, targetBox.getSize()); }
    // Size of the effect around the caster, from the caster's height above
    // the ground, clamped to 1..3.
    private double casterSpan() {
        return Math.min(3.0, Math.max(1.0, Math.abs(source.y - fieldY()) * 1.4));
    }
    // Ground height, taken from the bottom of the target's box.
    private double fieldY() { return targetBox.minY; }
    private Vec3 hub() {
        // Center of the orbit: a little below the source, but kept above the ground.
        double cs = casterSpan();
        return new Vec3(source.x, Math.max(fieldY() + cs * 0.35, source.y - cs * 0.30), source.z);
    }

    private Vec3 orbitAt(double slot, float t) {
        double cs = casterSpan();
        double r = cs * 0.85;
        double a = slot + t * 0.16;
        Vec3 h = hub();
        return h.add(Math.cos(a) * r, Math.sin(a * 2 + slot) * cs * 0.1, Math.sin(a) * r);
    }

    private static float easeOut(float f) {
        return 1 - (1 - f) * (1 - f);
    }

    @Override
    protected void onTick() {
        spin = age;
        // Nothing below runs during the swell; the volley fires on the first tick after volleyAt.
        if (age <= volleyAt) { swellAct(); return; }
        if (!fired) launchVolley();
        for (Ball b : balls) flyBall(b);
        if (age >= washAt) washAct();

        // Embers and crackle from the ground fires once the burn phase starts.
        if (age >= burnAt && age % 5 == 0) {
            for (Fire f : fires) {
                mote(f.at.add(jitter(0.16)), new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0),
                        12 + rnd.nextInt(6), 0.05f, EMBER, ORANGE, -0.003f, 0.95f);
            }
            if (!fires.isEmpty()) {
                Fire f = fires.get(rnd.nextInt(fires.size()));
                sound(f.at, SoundEvents.LAVA_POP, 0.35f, 1.1f + rnd.nextFloat() * 0.5f);
            }
        }
    }

    // -- The swell: orbs gather around the caster ------------------------
    private void swellAct() {
        swell = Math.min(1f, age / (float) volleyAt);

        // Opening sounds.
        if (age == 1) {
            sound(source, SoundEvents.BLAZE_SHOOT, 0.8f, 0.7f);
            sound(source, SoundEvents.LAVA_POP, 0.7f, 0.55f);
            sound(source, SoundEvents.FIRE_EXTINGUISH, 0.5f, 1.6f);
        }

        gatherSelf(swell);

        // Orbs circle the hub.
        for (Ball b : balls) b.at = orbitAt(b.slot, spin);

        // Crackle and sparks rising from random orbs.
        if (age % 3 == 0) {
            sound(hub(), SoundEvents.LAVA_POP, 0.35f * swell, 0.8f + rnd.nextFloat() * 0.4f);
        }
        for (int i = 0; i < 3; i++) {
            Ball b = balls[rnd.nextInt(BALLS)];
            mote(b.at.add(jitter(0.12)), new Vec3(0, 0.05, 0).add(jitter(0.03)), 9 + rnd.nextInt(5),
                    0.055f, rnd.nextBoolean() ? WHITE_CORE : EMBER, ORANGE, -0.004f, 0.95f);
        }
        // Smoke rising from the ground below the caster.
        if (age % 4 == 0) {
            Vec3 feet = new Vec3(hub().x, fieldY(), hub().z);
            puff(feet.add(jitter(casterSpan() * 0.7)).add(0, 0.1, 0), new Vec3(0, 0.03, 0),
                    20 + rnd.nextInt(8), 0.26f, 0.03f, SMOKE, 0.2f);
        }
    }

    // -- The volley: all orbs launched at once ---------------------------
    private void launchVolley() {
        fired = true;
        thrustSelf(0f);
        sound(hub(), SoundEvents.FIRECHARGE_USE, 1f, 0.55f);
        sound(hub(), SoundEvents.FIRECHARGE_USE, 0.8f, 1.3f);
        sound(hub(), SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.6f);
        traumaNear(0.22f, 26);

        // Only the horizontal part of the aim is used; a straight up or down aim falls back to +X
        // so normalize never sees a zero vector.
        Vec3 aim = new Vec3(dir.x, 0, dir.z);
        aim = aim.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : aim.normalize();

        // The two orbs closest to the aim direction fly at the target;
        // the rest land on the ground around the hub.
        int[] best = new int[2];
        // Starts below -1, the smallest possible dot of two unit vectors, so the first two orbs
        // always fill both slots.
        double[] bestDot = {-2, -2};
        for (int i = 0; i < BALLS; i++) {
            Ball b = balls[i];
            Vec3 out = b.at.subtract(hub());
            out = new Vec3(out.x, 0, out.z);
            // An orb sitting right on the hub's axis launches along the aim.
            b.out = out.lengthSqr() < 1e-6 ? aim : out.normalize();
            double d = b.out.dot(aim);
            // Keeps the two highest dots in order: a new best pushes the old best into second
            // place.
            if (d > bestDot[0]) { bestDot[1] = bestDot[0]; best[1] = best[0]; bestDot[0] = d; best[0] = i; }
            else if (d > bestDot[1]) { bestDot[1] = d; best[1] = i; }
        }
        for (int k = 0; k < AIMED; k++) {
            Ball b = balls[best[k]];
            b.aimed = true;
            b.out = aim;
            b.to = impactPoint;
            // The second aimed orb lands 4 ticks after the first, giving two separate hits.
            b.flight = AIMED_FLIGHT + k * AIMED_STAGGER;
        }
        for (Ball b : balls) {
            b.from = b.at;
            b.launchAt = age;
            if (!b.aimed) {
                // Outer orbs land 2.5 to 4.5 spans out, clamped to 3..9 blocks.
                double reach = Math.min(9.0, Math.max(3.0, (2.5 + rnd.nextDouble() * 2.0) * span()));
                b.to = new Vec3(hub().x + b.out.x * reach, fieldY(),
                        hub().z + b.out.z * reach);
                b.flight = OUTER_FLIGHT_MIN + rnd.nextInt(OUTER_FLIGHT_SPREAD);
            }
        }
    }

    private void flyBall(Ball b) {
        // A landed orb only decays its burst; drawBurst stops once it falls to 0.15 or below.
        if (b.landed) { b.burst *= 0.84f; return; }
        // flight is floored at 1 so a zero flight cannot divide by zero.
        float f = Math.min(1f, (age - b.launchAt) / Math.max(1f, b.flight));
        b.at = b.from.add(b.to.subtract(b.from).scale(easeOut(f)));
        b.pushTail(b.at);

        if (age % 2 == 0) {
            mote(b.at.add(jitter(0.12)), b.out.scale(-0.05).add(jitter(0.03)),
                    8 + rnd.nextInt(5), 0.06f, EMBER, ORANGE, 0.004f, 0.94f);
        }
        // Past this line runs once per orb, on the tick it lands.
        if (f < 1f) return;

        b.landed = true;
        b.burst = 1f;
        landedCount++;

        if (b.aimed) {
            // An aimed orb hits the target.
            strikeTarget(0.5f);
            sound(b.to, SoundEvents.FIRECHARGE_USE, 0.8f, 1.2f);
            sound(b.to, SoundEvents.FIRE_EXTINGUISH, 0.6f, 0.7f);
            traumaNear(0.14f, 24);
        } else {
            sound(b.to, SoundEvents.LAVA_POP, 0.6f, 0.6f + rnd.nextFloat() * 0.3f);
            if (landedCount % 3 == 0) sound(b.to, SoundEvents.FIRE_EXTINGUISH, 0.5f, 1.2f);
            // At most 12 ground fires are kept; later landings leave none.
            if (fires.size() < 12) {
                Fire fire = new Fire();
                fire.at = new Vec3(b.to.x, fieldY(), b.to.z);
                fire.born = age;
                fire.phase = rnd.nextDouble() * Math.PI * 2;
                Vec3 h = hub();
                double fx = fire.at.x - h.x, fz = fire.at.z - h.z;
                // Measured from the hub at landing time, the same center the wash ring uses.
                fire.hubDist = Math.sqrt(fx * fx + fz * fz);
                fires.add(fire);
            }
        }
        // Sparks flying out from the landing point.
        for (int i = 0; i < 8; i++) {
            Vec3 out = jitter(1.0).normalize();
            mote(b.to.add(0, 0.15, 0), out.scale(0.1 + rnd.nextDouble() * 0.18).add(0, 0.1, 0),
                    12 + rnd.nextInt(8), 0.06f, rnd.nextBoolean() ? WHITE_CORE : ORANGE, DEEP_RED,
                    0.015f, 0.94f);
        }
        // The ground where it landed smokes a moment.
        for (int i = 0; i < 3; i++) {
            puff(b.to.add(jitter(0.3)).add(0, 0.15, 0), new Vec3(0, 0.05, 0).add(jitter(0.02)),
                    24 + rnd.nextInt(10), 0.3f, 0.04f, SMOKE, 0.26f);
        }
    }

    // -- The wash: a ring of fire spreading from the hub -----------------
    private void washAct() {
        if (!washed) {
            washed = true;
            // The speed is set so the wash reaches the target in about WASH_REACH_TICKS ticks, but
            // never slower than 0.35 per tick; e.g. surfaceDist 2 gives 0.5.
            washSpeed = Math.max(0.35, surfaceDist / WASH_REACH_TICKS);
            // The wash spreads well past the target and at least 10 blocks out.
            washMax = Math.max(surfaceDist * 1.7 + span() * 2.0, 10.0);
            braceSelf(1.0f);
            sound(hub(), SoundEvents.FIRE_EXTINGUISH, 0.9f, 0.5f);
            sound(hub(), SoundEvents.RAVAGER_ROAR, 0.7f, 1.5f);
        }
        // Once the wash reaches washMax it stops, and no more fires are relit.
        if (washRadius >= washMax) return;      // fully spread

        double before = washRadius;
        washRadius = (float) Math.min(washMax, washRadius + washSpeed);

        // The wash reaches the target: the main hit.
        if (before < surfaceDist && washRadius >= surfaceDist) {
            strikeTarget(1.4f, React.SCORCH);
            traumaNear(0.75f, 30);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.8f);
            sound(impactPoint, SoundEvents.FIRECHARGE_USE, 0.9f, 0.6f);
            sound(impactPoint, SoundEvents.FIRE_EXTINGUISH, 0.8f, 1.4f);
            for (int i = 0; i < 16; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(impactPoint.add(jitter(0.2)), out.scale(0.12 + rnd.nextDouble() * 0.2).add(0, 0.12, 0),
                        14 + rnd.nextInt(8), 0.07f, WHITE_CORE, ORANGE, 0.01f, 0.94f);
            }
        }

        // Relight every ground fire the wash has reached.
        for (Fire f : fires) {
            // Each fire is relit once; fires laid after the wash passed them are relit on the next
            // tick, since the radius already covers them.
            if (f.relit || washRadius < f.hubDist) continue;
            f.relit = true;
            f.relitAt = age;
            sound(f.at, SoundEvents.LAVA_POP, 0.7f, 0.6f + rnd.nextFloat() * 0.35f);
            for (int i = 0; i < 6; i++) {
                mote(f.at.add(jitter(0.2)).add(0, 0.1, 0),
                        jitter(0.08).add(0, 0.12 + rnd.nextDouble() * 0.1, 0),
                        12 + rnd.nextInt(8), 0.06f, WHITE_CORE, ORANGE, 0.006f, 0.94f);
            }
        }

        // Smoke boiling up along the wash's edge.
        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 at = MoveFxDraw.onFlatRing(new Vec3(hub().x, fieldY(), hub().z), washRadius, a);
            puff(at.add(0, 0.2, 0), new Vec3(Math.cos(a) * 0.05, 0.04, Math.sin(a) * 0.05),
                    22 + rnd.nextInt(10), 0.34f, 0.05f, SMOKE, 0.24f);
        }
    }

    // -- Render ----------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        double s = span();
        double cs = casterSpan();
        Vec3 hub = hub();
        Vec3 feet = new Vec3(hub.x, fieldY(), hub.z);

        // The swell: flame licks and a ring on the ground around the caster,
        // and a faint dome over the orbit, growing with the swell.
        if (age <= volleyAt) {
            float k = swell;
            for (int i = 0; i < 8; i++) {
                double a = Math.PI * 2 / 8 * i + t * 0.05;
                Vec3 at = MoveFxDraw.onFlatRing(feet, (float) (cs * 0.9), a);
                FxGeometry.flameLick(buffer, cam, camLeft, camUp, at.x, at.y + 0.02, at.z,
                        (0.5f + 0.5f * k) * (float) cs, 0.22f * (float) cs,
                        (float) (Math.cos(a) * 0.14), (float) (Math.sin(a) * 0.14),
                        DEEP_RED, ORANGE, EMBER, 0.55f * k * fade, t * 0.4f + i, 5);
            }
            FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.04, feet.z,
                    (float) (cs * 1.0), 0.35f * (float) cs, DEEP_RED, 0.4f * k * fade, 28);
            FxGeometry.sphereBand(buffer, cam, hub, UP, (float) (cs * 0.95), -0.9f, POLE, 2, 10,
                    DEEP_RED, ORANGE, 0.10f * k * fade, 0.03f * k * fade);
        }

        for (Ball b : balls) {
            if (b.landed) {
                if (b.burst > 0.15f) drawBurst(buffer, cam, camLeft, camUp, b, t);
                continue;
            }
            // Before the volley the orb is drawn at its tick position; after it, the flight is
            // resampled at partial tick t for smooth motion.
            Vec3 at = fired ? ballAt(b, t) : b.at;
            drawBall(buffer, cam, camLeft, camUp, b, at, t);
            if (fired) {
                FxGeometry.cylinder(buffer, cam, b.from, at, 0.06f * (float) cs, 0.20f * (float) cs, LANCE_SIDES,
                        DEEP_RED, ORANGE, 0f, 0.26f * fade);
                if (b.tailCount >= 2) {
                    FxGeometry.ribbon(buffer, cam, camLeft, camUp, b.tail,
                            0.34f * (float) cs, 0.04f * (float) cs,
                            EMBER, DEEP_RED, 0.55f * fade, 0f);
                }
            }
        }

        // The wash: a wall of fire along its radius with licks on top and
        // rings on the ground, lower and fainter the further it has spread.
        if (washed && washRadius > 0.2f) {
            // 0 at the hub, 1 when the wash is fully spread; the floor of 0.6 keeps the division
            // safe.
            float reach = (float) Math.min(1.0, washRadius / Math.max(0.6, washMax));
            // heat falls from 1 to 0.25 as the wash spreads, lowering and fading the wall.
            float heat = 1f - reach * 0.75f;
            float wallH = (float) (s * 0.5 * heat);

            // The wall, drawn as panels around the ring.
            Vec3 prev = MoveFxDraw.onFlatRing(feet, washRadius, 0);
            // Each panel joins the previous ring point to the next; the last one ends at a full
            // turn, closing the ring.
            for (int i = 1; i <= WASH_PANELS; i++) {
                Vec3 next = MoveFxDraw.onFlatRing(feet, washRadius, Math.PI * 2 / WASH_PANELS * i);
                FxGeometry.wall(buffer, cam, prev.add(0, 0.02, 0), next.add(0, 0.02, 0),
                        wallH, DEEP_RED, ORANGE, 0.7f * heat * fade, 0f);
                prev = next;
            }
            for (int i = 0; i < WASH_LICKS; i++) {
                double a = Math.PI * 2 / WASH_LICKS * i + t * 0.03;
                Vec3 at = MoveFxDraw.onFlatRing(feet, washRadius, a);
                FxGeometry.flameLick(buffer, cam, camLeft, camUp, at.x, at.y + wallH * 0.85, at.z,
                        (0.5f + 0.9f * heat) * (float) s, 0.26f * (float) s,
                        (float) (Math.cos(a) * 0.3), (float) (Math.sin(a) * 0.3),
                        DEEP_RED, ORANGE, WHITE_CORE, 0.6f * heat * fade, t * 0.5f + i * 1.7f, 5);
            }
            FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.05, feet.z, washRadius,
                    0.55f * (float) s, ORANGE, 0.45f * heat * fade, 36);
            FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.06, feet.z, washRadius * 0.82f,
                    0.30f * (float) s, DEEP_RED, 0.28f * heat * fade, 30);
        }

        // The ground fires: a flame and a glowing disc; a freshly relit
        // fire flares up, then settles.
        for (Fire f : fires) {
            float life = t - f.born;
            // Skips a fire during the partial tick before it was born.
            if (life < 0) continue;
            float k = Math.min(1f, life / 4f);
            float boost = 1f;
            if (f.relit) {
                float since = t - f.relitAt;
                if (since >= 0 && since < RELIGHT_TICKS) {
                    // The flare starts at RELIGHT_BOOST and falls linearly to 1 over
                    // RELIGHT_TICKS; e.g. 1 tick after relight it is 1 + 1.5 * 0.75 = 2.125.
                    boost = 1f + (RELIGHT_BOOST - 1f) * (1f - since / RELIGHT_TICKS);
                }
            }
            FxGeometry.flameLick(buffer, cam, camLeft, camUp, f.at.x, f.at.y + 0.02, f.at.z,
                    (0.45f + 0.18f * (float) Math.sin(f.phase + life * 0.35)) * boost * (float) s,
                    0.20f * (float) s, 0f, 0f, DEEP_RED, ORANGE, EMBER, 0.65f * k * fade,
                    (float) f.phase + life * 0.6f, 5);
            FxGeometry.disc(buffer, cam, f.at.add(0, 0.03, 0), UP, 0.30f * (float) s * boost, 10,
                    EMBER, DEEP_RED, 0.22f * k * fade, 0f);
        }
    }

    private Vec3 ballAt(Ball b, float t) {
        // Clamped to 0..1 so partial ticks before launch or after landing stay on the flight path.
        float f = Math.min(1f, Math.max(0f, (t - b.launchAt) / Math.max(1f, b.flight)));
        return b.from.add(b.to.subtract(b.from).scale(easeOut(f)));
    }

    private void drawBall(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                          Vector3f camUp, Ball b, Vec3 at, float t) {
        float r = 0.22f * (float) casterSpan();
        // The orb: a solid sphere with two flame licks and a glow around it.
        FxGeometry.sphereBand(buffer, cam, at, UP, r, -POLE, POLE, BALL_RINGS, BALL_SIDES,
                ORANGE, WHITE_CORE, 0.85f * fade, 0.95f * fade);
        for (int i = 0; i < 2; i++) {
            double a = b.lickAngle[i] + t * 0.3;
            FxGeometry.flameLick(buffer, cam, camLeft, camUp, at.x + Math.cos(a) * r * 0.5,
                    at.y - r * 0.2, at.z + Math.sin(a) * r * 0.5, r * 3.0f, r * 0.9f,
                    (float) (Math.cos(a) * r), (float) (Math.sin(a) * r),
                    DEEP_RED, ORANGE, EMBER, 0.55f * fade, t * 0.6f + i * 2.1f, 4);
        }
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 2.2f,
                ORANGE, DEEP_RED, 0.30f * fade, 10);
    }

    // A landing burst: a growing dome and ground ring, flame tongues while
    // it is fresh, and a star over the impact point.
    private void drawBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                           Vector3f camUp, Ball b, float t) {
        float k = b.burst;
        float s = (float) span();

        // A dome over the point, widening as the burst fades.
        FxGeometry.sphereBand(buffer, cam, b.to.add(0, 0.25 * s, 0), UP,
                (0.35f + 0.5f * (1f - k)) * s, -0.6f, POLE, 2, 10,
                ORANGE, WHITE_CORE, 0.45f * k * fade, 0.55f * k * fade);
        FxGeometry.ring(buffer, cam, b.to.x, fieldY() + 0.05, b.to.z,
                (0.3f + (1f - k) * 1.4f) * s, 0.22f * s, EMBER, 0.45f * k * fade, 22);

        // Flame tongues while the burst is fresh; aimed orbs throw more.
        if (k > 0.55f) {
            Vec3 root = b.to.add(0, 0.10 * s, 0);
            int licks = b.aimed ? CRACK_LICKS : 3;
            for (int i = 0; i < licks; i++) {
                // Offsetting by the orb's orbit slot turns each orb's tongues differently.
                double a = Math.PI * 2 / licks * i + b.slot;
                Vec3 out = new Vec3(Math.cos(a), 0.45, Math.sin(a)).normalize();
                Vec3 on = root.add(out.scale(s * 0.22));
                FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, on.x, on.y, on.z, out,
                        s * (0.35f + 0.65f * (1f - k)), s * 0.12f,
                        DEEP_RED, WHITE_CORE, 0.75f * k * fade, t * 0.7f + i * 1.9f);
            }
        }
        // A star over the impact point.
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, b.to.x, b.to.y + 0.3 * s, b.to.z,
                0.26f * k, 0.08f * k, 6, EMBER, WHITE_CORE, 0.28f * k * fade, t * 0.2f);
    }

    // -- Render (dark pass) ----------------------------------------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // Scorch marks spreading under each ground fire.
        for (Fire f : fires) {
            float life = t - f.born;
            if (life < 0) continue;
            float k = Math.min(1f, life / 6f);
            FxGeometry.disc(fog, cam, f.at.add(0, 0.015, 0), UP, (0.26f + 0.10f * k) * (float) span(), 10,
                    SCORCH, SMOKE, 0.55f * k * fade, 0f);
        }
    }

    @Override
    protected void onMissed() {
        // Aimed orbs still in flight follow the new impact point.
        for (Ball b : balls) if (b.aimed && !b.landed) b.to = impactPoint;
    }
}
