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
 * G-Max Replenish: a giant Snorlax belly drops from the sky onto the target.
 * On impact the ground heaves up in plates and a crop of berries spills out and bounces
 * across the ground; once the belly lifts away again, the berries pop one by one into
 * green healing pulses while the user is healed too.
 */
final class GmaxReplenishFx extends AbstractMoveFx {

    /** Snorlax palette. */
    private static final int CREAM = 0xFFF0E2C0, CREAM_DARK = 0xFFC8B68E, TEAL = 0xFF2E7A72,
            TEAL_LIGHT = 0xFF63B3A6, SHADOW = 0xFF0E0C0A;
    /** Heaved ground plate gradient. */
    private static final int EARTH = 0xFF6B5340, DARK_EARTH = 0xFF2C1F16;

    private static final int DUST = 0xFF5F5142, BERRY_RED = 0xFFE03A34, BERRY_BLUE = 0xFF3D6FE0,
            BERRY_YELLOW = 0xFFF2C63A, BERRY_PINK = 0xFFF07AB4, LEAF = 0xFF3E8C36,
            LEAF_LIGHT = 0xFF8ED866, HEAL_GREEN = 0xFF9BF0A8, WHITE_FLASH = 0xFFFFF8E8;

    /** Nominal tick budget the beats below were authored against. */
    private static final int NOMINAL = 84;
    private static final int FALL_TICK = 14;    // the belly drops from the sky
    private static final int IMPACT_TICK = 24;  // crashes down onto the target
    private static final int LIFT_TICK = 44;    // the belly departs skyward
    private static final int LIFT_END_TICK = 66;

    /** Height the falling belly starts above its resting place. */
    private static final double FALL_HEIGHT = 38.0;
    /** Latitude where the bottom of the belly sphere is cut off flat. */
    private static final float BELLY_LAT_LOW = -0.62f;
    /** Belly sphere bands and sides. */
    private static final int BELLY_RINGS = 7;
    private static final int BELLY_SIDES = 16;
    /** Ground plates heaved up around the impact. */
    private static final int PLATES = 14;
    private static final int PLATE_LIFE = 46;
    /** Berries spilled on impact: 8 per tick for 5 ticks, 40 at most. */
    private static final int MAX_BERRIES = 40;
    private static final int BERRY_PER_TICK = 8;
    private static final int BERRY_SPAWN_TICKS = 5;
    /** Berry ground bounce rings. */
    private static final int BOUNCE_RINGS = 12;
    private static final int RING_LIFE = 10;
    /** Green cure pulses, one picked berry = one pulse. */
    private static final int HEAL_LIFE = 18;
    /** Ticks between berry pops; the user is healed every second pop. */
    private static final int HEAL_EVERY = 3;
    private static final int MAX_HEALS = 12;

    /** Berry sphere resolution. */
    private static final int BERRY_SPHERE_RINGS = 2;
    private static final int BERRY_SIDES = 6;

    private static final double BERRY_GLINT_RANGE = 3.0;
    private static final float HALF_PI = 1.5707964f;

    /** One ground plate heaved up around the impact. */
    private static final class Plate {
        Vec3 at;    // centre, just outside the belly's rim
        Vec3 out;   // outward direction from the impact
        Vec3 lat;   // rim tangent
        double r;
        int shade;
    }

    /** One berry spilled from under the belly. */
    private static final class Berry {
        Vec3 pos;
        Vec3 vel;
        Vec3 leafDir;
        float r;
        int color;
        int bounces;
        boolean resting;
    }

    /** One ring where a berry hits the ground. */
    private static final class Bounce {
        Vec3 at;
        int born;
        float r;

    }

    /** One rising healing pulse, on a berry or over the user. */
    private static final class Heal {
        Vec3 at; // origin for a berry pulse, the user's feet for a self heal
        int born;
        boolean atUser;
    }

    private final List<Plate> plates = new ArrayList<>();
    private final List<Berry> berries = new ArrayList<>();
    private final List<Bounce> bounces = new ArrayList<>();
    private final List<Heal> heals = new ArrayList<>();

    private final int fallAt = beat(FALL_TICK);
    private final int impactAt = beat(IMPACT_TICK);
    private final int liftAt = beat(LIFT_TICK);
    private final int liftEnd = beat(LIFT_END_TICK);

    private final double groundY;   // bottom of the target's box
    private final float bellyR;     // belly radius, scaled to the target and clamped

    private boolean struck;
    private boolean cured;
    private float slam;   // shockwave envelope
    private float shadow; // shadow intensity while the belly falls

    GmaxReplenishFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks)
    {
        super(source, target, targetFallback, scale, durationTicks);
        groundY = targetBox.minY;
        bellyR = (float) Math.min(7.0, Math.max(3.5, targetBox.getSize() * 1.4));
    }

    private int beat(int nominalTick) {
        // Rescales a tick from the 84-tick authoring budget to the real duration, rounding to the
        // nearest tick and never below 1. For example, a 42-tick run maps IMPACT_TICK 24 to 12 and
        // FALL_TICK 14 to 7. Because the beats are rounded separately, two of them can land on the
        // same tick when the duration is short.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL));
    }

    /** Height of the resting belly's centre, with its flat bottom just over the ground. */
    private double restY() {
        // The lowest drawn point of the sphere sits bellyR*sin(0.62) below the centre, which is
        // about 0.58*bellyR. Raising the centre by that much puts the flat cap 0.08 above the
        // ground. With bellyR 5 the centre is about groundY + 2.99.
        return groundY + 0.08 + bellyR * Math.sin(-BELLY_LAT_LOW);
    }

    /** Centre of the belly at the current (float) tick. */
    private Vec3 bellyCenter(float t) {
        Vec3 g = ground();
        double rest = restY();
        if (t < fallAt) {
            return new Vec3(g.x, rest + FALL_HEIGHT, g.z);
        }
        if (t < impactAt) {
            // Quadratic ease-in: the belly drops 0.25 of FALL_HEIGHT over the first half of the
            // fall and 0.75 over the second half. If fallAt and impactAt round to the same tick
            // this branch is never reached, so the divisor cannot be zero here.
            float k = Math.min(1f, (t - fallAt) / (impactAt - fallAt));
            return new Vec3(g.x, rest + FALL_HEIGHT * (1f - k * k), g.z);
        }
        if (t < liftAt) {
            // Settle: a single jounce on touchdown, then hang in place in a moment of stillness.
            double bump = Math.max(0, 1.0 - (t - impactAt) / 4.0) * Math.min(0.08, bellyR * 0.06);
            return new Vec3(g.x, rest - bump, g.z);
        }
        // If liftAt equals liftEnd this divides by zero. The float result is then infinite or NaN,
        // and Math.min turns an infinite value into 1, so the belly is placed at the top of its
        // lift.
        float k = Math.min(1f, (t - liftAt) / (liftEnd - liftAt));
        // The belly rises to 1.4 times the fall height, so it leaves the view higher than it came
        // in.
        return new Vec3(g.x, rest + FALL_HEIGHT * 1.4 * (k * k), g.z);
    }

    /** The belly appears when it starts falling and fades out as it lifts away. */
    private float bellyAlpha(float t) {
        if (t < fallAt) {
            return 0;
        }
        if (t < liftAt) {
            return 1;
        }
        return Math.max(0, 1f - (t - liftAt) / (liftEnd - liftAt));
    }

    /** Whether a point lies on the user's side of the target. */
    private boolean userSide(Vec3 point) {
        // dir runs from the user toward the target, so a negative projection onto it means the
        // point lies behind the target, on the user's side.
        return point.subtract(targetCenter).dot(dir) < 0;
    }

    /** The user's position at ground level. */
    private Vec3 userFeet() {
        return new Vec3(source.x, groundY, source.z);
    }

    @Override
    protected void onTick() {
        Vec3 g = ground();
        if (age < fallAt) {
            // Wind-up: the user gathers while the belly's shadow grows.
            shadow = Math.min(1f, shadow + 1f / fallAt);
            gatherSelf(1f);
            if (age == 1) {
                sound(g, SoundEvents.GENERIC_BIG_FALL, 0.6f, 0.4f);
                sound(g, SoundEvents.ELYTRA_FLYING, 0.5f, 0.45f);
            }
            if (age % 2 == 0) {
                // The pitch keeps rising with age, so the whoosh climbs as the belly approaches.
                sound(g, SoundEvents.ELYTRA_FLYING, 0.3f + shadow * 0.5f, 0.45f + age * 0.05f);
            }
            traumaNear(0.05f * shadow, 26);
            return;
        }
        // The shadow is pinned at full strength after the wind-up, because a rounded step may stop
        // just short of 1.
        shadow = 1f;

        if (age < impactAt) {
            Vec3 center = bellyCenter(age);
            if (age == fallAt) {
                sound(center, SoundEvents.ELYTRA_FLYING, 1f, 1.4f);
                sound(g, SoundEvents.PHANTOM_SWOOP, 0.8f, 0.5f);
                thrustSelf(0);
            }
            // The belly's underside trails streaks of air as it falls.
            for (int i = 0; i < 3; i++) {
                Vec3 side = jitter(bellyR * 0.9);
                Vec3 at = center.add(side).subtract(0, bellyR * 0.4, 0);
                Vec3 vel = new Vec3(0, 0.35, 0).add(jitter(0.05));
                mote(at, vel, 8, 0.08f, CREAM, CREAM_DARK, 0, 0.94f);
            }
            if (age % 3 == 0) {
                traumaNear(0.08f, 30);
            }
            return;
        }

        // This runs once, on the first tick at or after impactAt. The later steps depend on it:
        // spawnBerries and the plate renderer read state that buildRim and struck set up here.
        if (!struck) {
            struck = true;
            slam = 1f;
            sound(g, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.4f);
            sound(g, SoundEvents.ANVIL_LAND, 0.9f, 0.4f);
            sound(g, SoundEvents.SLIME_SQUISH, 1f, 0.5f);
            sound(g, SoundEvents.GRAVEL_BREAK, 1f, 0.45f);
            sound(g, SoundEvents.GENERIC_BIG_FALL, 1f, 0.55f);
            traumaNear(0.9f, 44);
            strikeTarget(1.6f, React.KNOCKDOWN);
            stompSelf(0);
            buildRim(g);
            // The dust cloud from the crash rolling back from the ground.
            for (int i = 0; i < 30; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 at = g.add(out.scale(bellyR * (0.7 + rnd.nextDouble() * 0.5))).add(0, 0.2, 0);
                Vec3 vel = out.scale(0.16 + rnd.nextDouble() * 0.12).add(0, 0.06, 0);
                puff(at, vel, 34 + rnd.nextInt(16), 0.7f, 0.09f, DUST, 0.42f);
            }
            // The crash bloom along the ground.
            for (int i = 0; i < 34; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(g.add(0, 0.25, 0), out.scale(0.35 + rnd.nextDouble() * 0.45).add(0, 0.1, 0),
                        16 + rnd.nextInt(12), 0.1f, WHITE_FLASH, CREAM, 0.03f, 0.95f);
            }
        }

        // Berries scatter right after the impact, then bounce where they land.
        if (age >= impactAt && age < impactAt + 4) {
            braceSelf(0.8f);  // brace against the impact
        }
        // The berries spawn over 5 ticks at 8 per tick, so MAX_BERRIES caps them at exactly 40.
        if (age >= impactAt && age < impactAt + BERRY_SPAWN_TICKS) {
            spawnBerries(g);
            if (age == impactAt) {
                sound(g, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 1f, 0.8f);
            }
        }
        // The berries keep moving every tick from impact on, including after the lift, so resting
        // berries still finish their roll.
        advanceBerries();

        // The heal: once the belly lifts, berries pop into green pulses and the user is healed.
        if (age >= liftAt) {
            if (age == liftAt) {
                sound(bellyCenter(age), SoundEvents.SLIME_SQUISH, 0.8f, 0.7f);
                sound(bellyCenter(age), SoundEvents.BREEZE_JUMP, 0.7f, 0.6f);
            }
            // A pop happens every 3rd tick after the lift and a self-heal every 6th, so the user
            // is healed on every second pop. Tick 0 after the lift does both.
            if ((age - liftAt) % HEAL_EVERY == 0) {
                pop();
            }
            if ((age - liftAt) % (HEAL_EVERY * 2) == 0) {
                healCaster();
            }
            if (age % 5 == 0) {
                // Dust keeps drifting up from the crater.
                Vec3 at = g.add(jitter(bellyR * 0.8)).add(0, 0.1, 0);
                puff(at, new Vec3(0, 0.05, 0), 26 + rnd.nextInt(12), 0.45f, 0.05f, DUST, 0.22f);
            }
        }
        // The tick-based culling uses >, so each entry survives for LIFE+1 ticks. renderCore also
        // skips any entry with k outside 0..1, which covers the last partial frame.
        bounces.removeIf(b -> age - b.born > RING_LIFE);
        heals.removeIf(h -> age - h.born > HEAL_LIFE);
        // The slam envelope decays by 14% each tick, so it drops below the 0.03 draw threshold in
        // about 23 ticks.
        slam *= 0.86f;
    }

    /** Lay ground plates in a ring just outside the belly's rim. */
    private void buildRim(Vec3 g) {
        for (int i = 0; i < PLATES; i++) {
            // The plates are evenly spaced around the ring, each with up to 0.2 rad of jitter, so
            // neighbouring plates never swap places.
            double a = i * (Math.PI * 2 / PLATES) + rnd.nextDouble() * 0.2;
            Plate p = new Plate();
            p.out = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Rotating out by 90 degrees in the horizontal plane gives the rim tangent used for
            // the plate's width.
            p.lat = new Vec3(-p.out.z, 0, p.out.x);
            p.at = g.add(p.out.scale(bellyR * (1.05 + rnd.nextDouble() * 0.35)));
            p.r = bellyR * (0.22 + rnd.nextDouble() * 0.12);
            p.shade = FxGeometry.lerpColor(DARK_EARTH, EARTH, rnd.nextFloat());
            plates.add(p);
        }
    }

    /** A few berries spill from under the belly every tick of the scatter. */
    private void spawnBerries(Vec3 g) {
        int[] varieties = {BERRY_RED, BERRY_BLUE, BERRY_YELLOW, BERRY_PINK};
        for (int i = 0; i < BERRY_PER_TICK && berries.size() < MAX_BERRIES; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Berry b = new Berry();
            // Most scatter in a random direction; every third is flung back toward the user's side.
            boolean homeward = i % 3 == 0;
            if (homeward) {
                Vec3 aft = new Vec3(-dir.x, 0, -dir.z);
                // When dir is nearly vertical there is no horizontal aft direction, so the berry
                // keeps its random direction.
                aft = aft.lengthSqr() < 1e-6 ? out : aft.normalize();
                out = aft.add(new Vec3((rnd.nextDouble() - 0.5) * 0.7, 0,
                        (rnd.nextDouble() - 0.5) * 0.7)).normalize();
            }
            b.r = bellyR * (0.055f + rnd.nextFloat() * 0.05f);
            b.pos = g.add(out.scale(bellyR * 0.75)).add(0, b.r + 0.1, 0);
            // Homeward berries launch harder.
            b.vel = homeward
                    ? out.scale(0.5 + rnd.nextDouble() * 0.3).add(0, 0.35 + rnd.nextDouble() * 0.2, 0)
                    : out.scale(0.26 + rnd.nextDouble() * 0.34).add(0, 0.22 + rnd.nextDouble() * 0.2, 0);
            b.color = varieties[rnd.nextInt(varieties.length)];
            b.leafDir = new Vec3(rnd.nextDouble() - 0.5, 0.7, rnd.nextDouble() - 0.5).normalize();
            berries.add(b);
        }
    }

    /** Flight, up to two ground bounces, then a short roll to rest. */
    private void advanceBerries() {
        for (Berry b : berries) {
            if (b.resting) {
                // A resting berry rolls on the ground and loses 20% of its speed each tick until
                // its speed squared falls below 1e-5.
                if (b.vel.lengthSqr() > 1e-5) {
                    b.vel = b.vel.scale(0.80);
                    b.pos = new Vec3(b.pos.x + b.vel.x, groundY + b.r, b.pos.z + b.vel.z);
                }
                continue;
            }
            // Gravity is 0.035 per tick, with a 0.5% drag on every axis.
            b.vel = b.vel.add(0, -0.035, 0).scale(0.995);
            b.pos = b.pos.add(b.vel);
            // A berry counts as landed when its bottom reaches the ground. It is then snapped to
            // sit exactly on groundY.
            if (b.pos.y <= groundY + b.r) {
                b.pos = new Vec3(b.pos.x, groundY + b.r, b.pos.z);
                b.bounces++;
                // No new bounce rings are added once 12 are alive, which keeps the ring count
                // bounded. The berry itself still bounces.
                if (bounces.size() < BOUNCE_RINGS) {
                    Bounce ring = new Bounce();
                    ring.at = new Vec3(b.pos.x, groundY, b.pos.z);
                    ring.born = age;
                    ring.r = b.r;
                    bounces.add(ring);
                }
                if (b.bounces == 1) {
                    sound(b.pos, SoundEvents.ALLAY_ITEM_GIVEN, 0.35f, 1.2f + rnd.nextFloat() * 0.5f);
                }
                // A berry rebounds only on its first landing, and only if it lands fast enough. It
                // then keeps 45% of its vertical speed, reversed, and 70% of its horizontal speed.
                // Any other landing sets it to rest with half its horizontal speed.
                if (b.bounces < 2 && Math.abs(b.vel.y) >= 0.09) {
                    b.vel = new Vec3(b.vel.x * 0.7, -b.vel.y * 0.45, b.vel.z * 0.7);
                } else {
                    b.resting = true;
                    b.vel = new Vec3(b.vel.x * 0.5, 0, b.vel.z * 0.5);
                }
            }
        }
    }

    /** Pops a resting berry, preferring the user's side, into a rising green pulse. */
    private void pop() {
        // Both pop and healCaster share the MAX_HEALS cap, so once 12 pulses are alive, berry pops
        // are skipped as well.
        if (heals.size() >= MAX_HEALS) {
            return;
        }
        Berry pick = null;
        double best = Double.MAX_VALUE;
        for (Berry b : berries) {
            if (!b.resting) {
                continue;
            }
            // The first resting berry found on the user's side is taken at once. If there is none,
            // the berry with the smallest projection along dir is taken, which is the one nearest
            // the user's side.
            if (userSide(b.pos)) { // user-side berries first
                pick = b;
                break;
            }
            double along = b.pos.subtract(targetCenter).dot(dir);
            if (along < best) {
                best = along;
                pick = b;
            }
        }
        // If no berry has come to rest yet, nothing pops and this pop is lost.
        if (pick == null) {
            return;
        }
        // Removing the berry stops it being drawn and means it can never be picked twice.
        berries.remove(pick);
        Heal h = new Heal();
        h.at = pick.pos;
        h.born = age;
        heals.add(h);
        sound(h.at, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.6f, 1.1f + rnd.nextFloat() * 0.4f);
        sound(h.at, SoundEvents.BEE_POLLINATE, 0.5f, 1.3f);
        // The level-up chime plays only on the first successful pop.
        if (!cured) {
            cured = true;
            sound(h.at, SoundEvents.PLAYER_LEVELUP, 0.5f, 1.6f);
        }
        // The berry pops in a green poof.
        for (int i = 0; i < 6; i++) {
            Vec3 at = h.at.add(jitter(0.25));
            Vec3 vel = new Vec3(0, 0.12 + rnd.nextDouble() * 0.1, 0).add(jitter(0.02));
            mote(at, vel, 16, 0.07f, HEAL_GREEN, LEAF_LIGHT, -0.004f, 0.96f);
        }
    }

    /** Adds a green pulse rising from the user's feet. */
    private void healCaster() {
        if (heals.size() >= MAX_HEALS) {
            return;
        }
        Heal h = new Heal();
        h.at = userFeet();
        h.born = age;
        h.atUser = true;
        heals.add(h);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        Vec3 g = ground();
        Vec3 up = new Vec3(0, 1, 0);

        // --- Impact shockwave and slam contours ---
        if (slam > 0.03f) {
            FxGeometry.disc(buffer, cam, g.add(0, 0.07, 0), up,
                    bellyR * (0.9f + (1f - slam) * 3f), 32, 0xFFFFF8E8, CREAM,
                    0.7f * slam * fade, 0);
            for (int i = 0; i < 3; i++) {
                double offset = 0.05 + i * 0.01;
                double radius = bellyR * (1f + (1f - slam) * (2.6f + i * 1.4f));
                FxGeometry.ring(buffer, cam, g.x, g.y + offset, g.z, (float) radius,
                        bellyR * (0.28f - i * 0.06f), i == 1 ? TEAL_LIGHT : CREAM,
                        0.6f * slam * fade, 34);
            }
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                    bellyR * (0.8f + (1f - slam) * 2.6f), bellyR * 0.16f, 0xFFFFF8E8,
                    0.5f * slam * fade, 30);
        }

        // --- The belly's outline and its ring on the ground ---
        float belly = bellyAlpha(t);
        if (belly > 0.02f) {
            Vec3 c = bellyCenter(t);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c,
                    bellyR * 1.01f, bellyR * 0.05f, CREAM, 0.35f * belly * fade, 40);
            FxGeometry.ring(buffer, cam, c.x, groundY + 0.03, c.z,
                    bellyR * 1.06f, bellyR * 0.12f, TEAL_LIGHT, 0.3f * belly * fade, 36);
        }

        // --- Berry glints near the target, and their bounce rings ---
        for (Berry b : berries) {
            // Glints are drawn only within BERRY_GLINT_RANGE, 3 blocks, of the target centre. 9
            // here is that range squared.
            if (b.pos.distanceToSqr(targetCenter) > 9) {
                continue;
            }
            FxGeometry.sphereBand(buffer, cam, b.pos.add(0, b.r * 0.25, 0), up,
                    b.r * 0.48f, -HALF_PI, HALF_PI, BERRY_SPHERE_RINGS, BERRY_SIDES,
                    b.color, WHITE_FLASH, 0.35f * fade, 0.8f * fade);
        }
        for (Bounce b : bounces) {
            // t is a float tick, so k advances smoothly between ticks. k is below 0 for a ring
            // born on the tick currently being rendered ahead of its time.
            float k = (t - b.born) / RING_LIFE;
            if (k < 0 || k > 1) {
                continue;
            }
            FxGeometry.ring(buffer, cam, b.at.x, b.at.y + 0.04, b.at.z,
                    b.r * (1.4f + k * 5.5f), b.r * 0.6f, CREAM,
                    0.6f * (1f - k) * fade, 16);
        }

        // --- Heal pulses: green rings that widen and rise ---
        float base = (float) Math.max(1.5, targetBox.getSize());
        for (Heal h : heals) {
            float k = (t - h.born) / HEAL_LIFE;
            if (k < 0 || k > 1) {
                continue;
            }
            float a = (1f - k) * fade;
            if (h.atUser) {
                double yu = h.at.y + k * 5.0;
                FxGeometry.ring(buffer, cam, h.at.x, yu, h.at.z,
                        base * (0.6f + k * 0.8f), base * 0.14f, HEAL_GREEN, 0.5f * a, 28);
                FxGeometry.ring(buffer, cam, h.at.x, yu + 0.6, h.at.z,
                        base * (0.45f + k * 0.6f), base * 0.07f, LEAF_LIGHT, 0.4f * a, 24);
            } else {
                double y = h.at.y + k * 4.0;
                FxGeometry.ring(buffer, cam, h.at.x, y, h.at.z,
                        base * (0.35f + k * 0.85f), base * 0.09f, HEAL_GREEN, 0.75f * a, 24);
                FxGeometry.ring(buffer, cam, h.at.x, y + 0.5, h.at.z,
                        base * (0.24f + k * 0.55f), base * 0.05f, LEAF_LIGHT, 0.6f * a, 20);
                FxGeometry.starBurst(buffer, cam, camLeft, camUp, h.at.x, y + 0.9, h.at.z,
                        base * (0.28f + k * 0.28f), base * 0.08f, 4, HEAL_GREEN, WHITE_FLASH,
                        0.6f * a, h.born * 0.5f);
            }
        }

        // --- A crater ring under the impact, fading until the end ---
        if (struck) {
            // The crater fades linearly from impact to the end of the effect, reaching 0 at
            // duration.
            float k = Math.max(0, 1f - (t - impactAt) / (duration - impactAt));
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.04, g.z, bellyR * 1.1f,
                    bellyR * 0.2f, CREAM_DARK, 0.28f * k * fade, 34);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        Vec3 g = ground();
        Vec3 up = new Vec3(0, 1, 0);
        float belly = bellyAlpha(t);

        // --- The belly's shadow grows on the ground until the impact ---
        if (shadow > 0.02f && t < impactAt) {
            float grow = 0.45f + 0.6f * shadow;
            FxGeometry.disc(fog, cam, new Vec3(g.x, g.y + 0.03, g.z), up,
                    bellyR * grow, 30, SHADOW, DARK_EARTH, 0.7f * shadow * fade,
                    0.05f * shadow * fade);
        }

        // --- The belly: a sphere cut off near the bottom, capped with a flat underside ---
        if (belly > 0.02f) {
            Vec3 c = bellyCenter(t);
            float a = belly * fade;
            FxGeometry.sphereBand(fog, cam, c, up, bellyR, BELLY_LAT_LOW, HALF_PI,
                    BELLY_RINGS, BELLY_SIDES, CREAM_DARK, CREAM, 0.96f * a, 0.94f * a);
            // Flat bottom cap.
            FxGeometry.disc(fog, cam, c.add(0, bellyR * Math.sin(BELLY_LAT_LOW), 0),
                    new Vec3(0, -1, 0), (float) (bellyR * Math.cos(BELLY_LAT_LOW)), BELLY_SIDES,
                    CREAM_DARK, CREAM, 0.96f * a, 0.96f * a);
            // Teal band around the lower belly.
            FxGeometry.sphereBand(fog, cam, c, up, bellyR * 1.004f, -0.30f, -0.02f, 2, BELLY_SIDES,
                    TEAL, TEAL_LIGHT, 0.96f * a, 0.96f * a);
        }

        // --- Ground plates heaving up around the crash and settling back ---
        if (struck && !plates.isEmpty()) {
            float life = (t - impactAt) / PLATE_LIFE;
            if (life >= 0 && life < 1) {
                // The plates rise linearly for the first 12% of their life and then fall back over
                // the remaining 88%. The square root makes both phases fast at first and slow at
                // the end. For example, at life 0.56 the linear value is 0.5 and the drawn heave
                // is about 0.71.
                float heave = life < 0.12f ? life / 0.12f : Math.max(0, 1f - (life - 0.12f) / 0.88f);
                heave = (float) Math.sqrt(heave); // slap out fast, settle slow
                float alpha = 0.95f * fade;
                double lift = bellyR * 0.35 * heave;
                for (Plate p : plates) {
                    // Only the outer edge of each plate is lifted. The inner edge stays at ground
                    // level, so the plate tilts up and away from the impact.
                    Vec3 in0 = p.at.subtract(p.out.scale(p.r)).subtract(p.lat.scale(p.r)).add(0, 0.04, 0);
                    Vec3 in1 = p.at.subtract(p.out.scale(p.r)).add(p.lat.scale(p.r)).add(0, 0.04, 0);
                    Vec3 out1 = p.at.add(p.out.scale(p.r)).add(p.lat.scale(p.r)).add(0, 0.04 + lift, 0);
                    Vec3 out0 = p.at.add(p.out.scale(p.r)).subtract(p.lat.scale(p.r)).add(0, 0.04 + lift, 0);
                    FxGeometry.quadFace(fog, cam, in0.x, in0.y, in0.z, in1.x, in1.y, in1.z, out1.x,
                            out1.y, out1.z, out0.x, out0.y, out0.z, p.shade, alpha);
                    // The raised outer edge drops back to the plate's base height.
                    FxGeometry.quadFace(fog, cam, out0.x, out0.y, out0.z, out1.x, out1.y, out1.z,
                            out1.x, p.at.y, out1.z, out0.x, p.at.y, out0.z, DARK_EARTH, alpha);
                }
            }
        }

        // --- Berries and their leaves ---
        for (Berry b : berries) {
            Vec3 center = b.pos;
            FxGeometry.sphereBand(fog, cam, center, up, b.r, -HALF_PI, HALF_PI, BERRY_SPHERE_RINGS,
                    BERRY_SIDES, b.color, FxGeometry.lerpColor(b.color, WHITE_FLASH, 0.35f),
                    0.95f * fade, 0.95f * fade);
            Vec3 stem = center.add(0, b.r * 0.9, 0);
            FxGeometry.shard(fog, cam, stem, stem.add(b.leafDir.scale(b.r * 1.5)), b.r * 0.30f,
                    LEAF, LEAF_LIGHT, 0.95f * fade);
        }
    }

}
