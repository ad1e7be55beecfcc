/*
 * Stages a meteor-beam move effect around a target, from charge-up through impact to cooldown,
 * driven by `age` in `onTick`. For the first 12 ticks it charges with sounds, a crown of streaks
 * rising from the source and motes closing in on the target, then returns early. From the first
 * later tick it lands an impact, fires a beam from 40 blocks above the target down to its top
 * until six ticks past `beamEnd`, surges at `surgeTick`, plants crystal spikes at `beamEnd` and
 * trails dust afterwards. `onTick` adds and culls records in the shared lists, and `renderCore`
 * (glow) and `renderDark` (rock, crater) both draw from those lists at the partial tick `t`.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class MeteorBeamFx extends AbstractMoveFx {
    private static final int CORE = 0xFFFFFFFF;
    private static final int STARLIGHT = 0xFFF4EEFF;
    private static final int VIOLET = 0xFFA476FF;
    private static final int DEEP_VIOLET = 0xFF4B2C90;
    private static final int ROCK = 0xFF7C7168;
    private static final int ROCK_DARK = 0xFF2E2A26;
    private static final int CRATER_DARK = 0xFF221E1A;
    private static final int EMBER = 0xFFFF9B3D;
    private static final int DUST = 0xFF4A443C;

    /**
     * Lock phase covers ages 0 to 11, and the crown of streaks launches at age 4 inside it.
     */
    private static final int LOCK_TICKS = 12;
    private static final int CROWN_LAUNCH = 4;
    private static final int CROWN_STREAKS = 9;
    private static final int STREAK_TICKS = 7;
    private static final double CROWN_LIFT = 1.15;
    private static final double CROWN_RADIUS = 0.5;
    private static final double STREAK_CLIMB = 3.2;

    /**
     * Equal to `LOCK_TICKS`, so the beam starts on the first tick after charging returns early.
     */
    private static final int BEAM_START = 12;
    private static final double SKY_HEIGHT = 40;
    private static final int RIDERS_PER_TICK = 3;
    private static final int RIDE_TICKS = 9;
    /**
     * Riders live 10 ticks at 3 per tick, so up to 30 could exist; the cap of 20 holds spawning
     * back until older riders are culled.
     */
    private static final int MAX_RIDERS = 20;
    /**
     * Shared cap across every `fling` call; once 36 chips are alive, further flings add nothing.
     */
    private static final int MAX_CHIPS = 36;
    private static final int RING_SPACING = 4;
    /**
     * Shock rings are culled after 14 ticks; ember glow fades over `RING_LIFE + 4` = 18 ticks.
     */
    private static final int RING_LIFE = 14;
    /**
     * Both the beam retraction in `cut` and the crater growth run over these 6 ticks.
     */
    private static final int CUT_TICKS = 6;
    private static final int SPLASH_STONES = 4;
    private static final double SPLASH_CLIMB = 2.6;
    private static final int CRATER_SHARDS = 8;
    private static final int COOL_TICKS = 18;

    /**
     * A rock fragment spiralling down the beam; `twist` is the total radians added over its ride,
     * and `dusted` makes its dust puff one-shot.
     */
    private static final class Rider {
        double angle;
        double twist;
        int born;
        float length;
        boolean dusted;
    }

    /**
     * A crown streak rising from `base`, drawn as a glow ribbon below and a rock shard above.
     */
    private static final class Streak {
        Vec3 base;
        int born;
        float length;
    }

    /**
     * Ballistic debris; `prev` keeps last tick's position so rendering can interpolate.
     */
    private static final class Chip {
        Vec3 pos, prev, vel;
        int age, life;
        float size;
    }

    /**
     * An expanding ground ring recorded at `ground()` when created.
     */
    private static final class Shock {
        Vec3 at;
        int born;
        float reach;
    }

    /**
     * A crystal spike planted at `beamEnd`; `seed` and `yaw` fix its boulder shape so it stays
     * stable across frames.
     */
    private static final class Ember {
        Vec3 base, tip;
        int born;
        float width;
        long seed;
        double yaw;
    }

    /**
     * Embers are never removed from their list, while the other lists are culled at the end of
     * each tick from age 12 on.
     */
    private final List<Rider> riders = new ArrayList<>();
    private final List<Streak> streaks = new ArrayList<>();
    private final List<Chip> chips = new ArrayList<>();
    private final List<Shock> shocks = new ArrayList<>();
    private final List<Ember> embers = new ArrayList<>();

    /**
     * One random phase shared by the reticle arcs, the splash stones and the ember placement, so
     * they line up with each other.
     */
    private final double reticleSpin = rnd.nextDouble() * Math.PI * 2;
    private final int beamEnd;
    private final int surgeTick;

    /**
     * Scratch array overwritten for every streak drawn in `renderCore`.
     */
    private final Vec3[] streakTail = new Vec3[3];
    private Vec3 craterAt;
    /**
     * Sentinel -1 until the impact tick, so `renderCrater` draws nothing before then.
     */
    private int craterBorn = -1;

    /**
     * Set to 1 at impact and at the surge and multiplied by 0.88 each tick; it drives the impact
     * cone, splash stones and starburst.
     */
    private float impactGlow;
    /**
     * Set to 1 at the surge and multiplied by 0.9 each tick; it swells the foot disc, the camera
     * ring and the crater.
     */
    private float surgeGlow;
    /**
     * One-shot flags so the impact and the surge each fire once.
     */
    private boolean arrived;
    private boolean surged;

    MeteorBeamFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Example: a duration of 60 gives `beamEnd` 34 and `surgeTick` 28. With the floor of 20,
        // `surgeTick` is at least 14, which is after the impact at age 12.
        beamEnd = Math.max(20, duration - 26);
        surgeTick = beamEnd - 6;
    }

    /**
     * Clamps to the 0..1 range used by every progress value here.
     */
    private static float clamp01(float f) {
        return f < 0f ? 0f : f > 1f ? 1f : f;
    }

    /**
     * Quadratic ease-out, fast then slow; for example 0.5 maps to 0.75.
     */
    private static float easeOut(float f) {
        return 1f - (1f - f) * (1f - f);
    }

    /**
     * Target box size floored at 1, so small targets still get full-sized effects.
     */
    private double bodyW() {
        return Math.max(1, targetBox.getSize());
    }

    /**
     * Beam origin 40 blocks above the bottom of the target box, over its centre.
     */
    private Vec3 sky() {
        return new Vec3(targetCenter.x, targetBox.minY + SKY_HEIGHT, targetCenter.z);
    }

    /**
     * Beam lands on the top of the target box, not at its feet.
     */
    private Vec3 beamFoot() {
        return new Vec3(targetCenter.x, targetBox.maxY, targetCenter.z);
    }

    // 0 while the beam is up, then ramps to 1 as the beam retracts toward the target
    private float cut(float t) {
        // Example with `beamEnd` 34: t = 37 gives 3/6 = 0.5, and from t = 40 on it gives 1.
        if (t <= beamEnd) {
            return 0f;
        }
        return clamp01((t - beamEnd) / (float) CUT_TICKS);
    }

    /**
     * While retracting, the top slides from the sky to 2 blocks above the foot with ease-out; at
     * cut 0.5 it is already 75% of the way down.
     */
    private Vec3 beamTop(float t) {
        float c = cut(t);
        if (c <= 0f) {
            return sky();
        }
        Vec3 foot = beamFoot();
        return sky().lerp(foot.add(0, 2, 0), easeOut(c));
    }

    /**
     * True from tick 12 until the cut reaches 1, so with `beamEnd` 34 it fires for ages 12 through
     * 39.
     */
    private boolean firing(float t) {
        return t >= BEAM_START && cut(t) < 1f;
    }

    // Widens briefly around the surge tick, peaking halfway through the flare
    private float beamRadius(float t) {
        // Base radius is at least 0.8. From `surgeTick` on, k climbs over 4 ticks and flare goes
        // 0.5 → 1 → 0.5. The radius therefore jumps to 1.625×base, peaks at 2×base two ticks in,
        // and holds at 1.625×base from then on.
        float base = (float) Math.max(0.8, bodyW() * 0.55);
        if (t < surgeTick) {
            return base;
        }
        float k = clamp01((t - surgeTick) / 4f);
        float flare = 1f - Math.abs(k * 2f - 1f) * 0.5f;
        return base * (1.25f + 0.75f * flare);
    }

    /**
     * Uses the current `beamTop`, so riders follow the top down while the beam retracts.
     */
    private Vec3 riderAt(Rider r, float t) {
        float p = clamp01((t - r.born) / (float) RIDE_TICKS);
        Vec3 top = beamTop(t);
        Vec3 foot = beamFoot();
        // Ease-in makes each rider accelerate as it falls from top to foot.
        Vec3 on = top.lerp(foot, easeIn(p));
        double a = r.angle + p * r.twist;
        double rad = beamRadius(t) * 1.3;
        // Riders orbit at 1.3× beam radius, just outside the beam's middle cylinder.
        return on.add(Math.cos(a) * rad, 0, Math.sin(a) * rad);
    }

    private static float easeIn(float f) {
        return f * f;
    }

    /**
     * Lengths for stones 0 to 3 are 0.7, 0.92, 1.14 and 1.36.
     */
    private static float splashLength(int i) {
        return 0.7f + 0.22f * i;
    }

    private Vec3 splashAt(int i, float t) {
        // Progress is read from `impactGlow` decay, so it restarts at 0 whenever the glow is reset
        // to 1, including at the surge.
        float p = clamp01(1f - impactGlow);
        double a = reticleSpin + (Math.PI / 2) * i + p * 2.2;
        double rad = beamRadius(t) * 1.3;
        // Rise eases out to 2.6×`bodyW()` while the four stones swing through up to 2.2 radians
        // from quarter-turn spacing.
        double rise = bodyW() * SPLASH_CLIMB * (1 - easeIn(1f - p));
        return beamFoot().add(Math.cos(a) * rad, rise, Math.sin(a) * rad);
    }

    @Override
    protected void onTick() {
        // Decay runs before any reset below, so a glow set to 1 on this tick stays at 1 until the
        // next tick.
        impactGlow *= 0.88f;
        surgeGlow *= 0.9f;

        if (age == 1) {
            // Channels for `LOCK_TICKS + CROWN_LAUNCH` = 16 ticks.
            channelSelf(LOCK_TICKS + CROWN_LAUNCH);
            sound(ground(), SoundEvents.WARDEN_SONIC_CHARGE, 0.85f, 1.35f);
            sound(ground(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7f, 0.6f);
            sound(ground(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.6f, 1.5f);
        }

        // The early return means nothing below this block, including list culling and chip motion,
        // runs before age 12.
        if (age < LOCK_TICKS) {
            float f = age / (float) LOCK_TICKS;
            if (age == CROWN_LAUNCH) {
                thrustSelf(0);
                sound(source, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.9f, 1.2f);
                sound(source, SoundEvents.SHULKER_SHOOT, 0.7f, 0.7f);
                for (int i = 0; i < CROWN_STREAKS; i++) {
                    // Nine streaks spaced 40° apart on a 0.5 radius ring, 1.15 above the source.
                    double a = (Math.PI * 2 / CROWN_STREAKS) * i;
                    Vec3 at = source.add(Math.cos(a) * CROWN_RADIUS, CROWN_LIFT, Math.sin(a) * CROWN_RADIUS);
                    Streak st = new Streak();
                    st.base = at;
                    st.born = age;
                    st.length = 0.55f + rnd.nextFloat() * 0.35f;
                    streaks.add(st);
                    mote(at, new Vec3(0, 0.85 + rnd.nextDouble() * 0.3, 0).add(jitter(0.05)),
                        9, 0.09f, STARLIGHT, VIOLET, -0.02f, 0.99f);
                }
            }
            if (age % 3 == 0) {
                // Bell volume climbs from 0.35 toward 0.65 and pitch from 0.8 toward 1.9 as
                // charging proceeds.
                sound(ground(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f + 0.3f * f, 0.8f + f * 1.1f);
            }
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // The spawn ring closes in from 2.4×`bodyW()` at age 0 toward 1.2×`bodyW()` at age
                // 12.
                double r = bodyW() * (2.4 - f * 1.2);
                mote(ground().add(Math.cos(a) * r, 0.1 + rnd.nextDouble() * 0.4, Math.sin(a) * r),
                    new Vec3(0, 0.06, 0).add(jitter(0.02)), 12, 0.05f, VIOLET, DEEP_VIOLET, -0.003f, 0.97f);
            }
            traumaNear(0.02f * f, 22);
            return;
        }

        // Runs on the first tick at or after age 12: the impact burst and the crater start.
        if (!arrived) {
            arrived = true;
            impactGlow = 1f;
            craterAt = ground();
            craterBorn = age;
            sound(targetCenter, SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 1.1f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.85f);
            sound(targetCenter, SoundEvents.STONE_BREAK, 1.0f, 0.5f);
            traumaNear(0.3f, 32);
            strikeTarget(0.8f, React.RATTLE);
            shock(1.2f);
            fling(16, 0.32);
        }

        if (firing(age)) {
            pressTarget(0.6f);
            if (age % 3 == 0) {
                sound(beamFoot(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.55f, 1.2f + rnd.nextFloat() * 0.4f);
                sound(ground(), SoundEvents.STONE_BREAK, 0.6f, 0.45f + rnd.nextFloat() * 0.25f);
            }
            if (age % 4 == 0) {
                shock((float) (bodyW() * 1.4));
            }
            // The loop stops early once the rider cap is reached.
            for (int i = 0; i < RIDERS_PER_TICK && riders.size() < MAX_RIDERS; i++) {
                Rider r = new Rider();
                r.angle = rnd.nextDouble() * Math.PI * 2;
                r.twist = (rnd.nextBoolean() ? 1 : -1) * (4 + rnd.nextDouble() * 3);
                r.born = age;
                r.length = 0.7f + rnd.nextFloat() * 0.7f;
                riders.add(r);
            }
            for (Rider r : riders) {
                // Each rider drops one dust puff, 4 ticks into its ride, at its position at that
                // time.
                if (!r.dusted && age - r.born >= 4) {
                    r.dusted = true;
                    puff(riderAt(r, age), new Vec3(0, -0.05, 0).add(jitter(0.04)), 16 + rnd.nextInt(8), 0.26f, 0.05f, DUST, 0.24f);
                }
            }
            if (age % 2 == 0) {
                fling(3, 0.26);
            }
            for (int i = 0; i < 3; i++) {
                Vec3 at = beamFoot().add(jitter(beamRadius(age) * 0.9));
                mote(at, new Vec3(0, 0.12 + rnd.nextDouble() * 0.2, 0).add(jitter(0.12)),
                    12 + rnd.nextInt(8), 0.07f, rnd.nextInt(3) == 0 ? VIOLET : CORE, STARLIGHT, 0.01f, 0.95f);
            }
            if (age % 2 == 0) {
                puff(ground().add(jitter(bodyW() * 0.8)), new Vec3(0, 0.07, 0).add(jitter(0.03)),
                    26 + rnd.nextInt(12), 0.45f, 0.06f, DUST, 0.3f);
            }
            traumaNear(0.05f, 28);
        }

        // The flag keeps the surge one-shot even if this tick runs again.
        if (age == surgeTick && !surged) {
            surged = true;
            surgeGlow = 1f;
            impactGlow = 1f;
            sound(targetCenter, SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 0.75f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.45f);
            sound(targetCenter, SoundEvents.MACE_SMASH_GROUND, 1.0f, 0.6f);
            sound(targetCenter, SoundEvents.DEEPSLATE_BREAK, 1.0f, 0.35f);
            traumaNear(0.7f, 40);
            strikeTarget(1.5f, React.KNOCKDOWN);
            shock((float) (bodyW() * 3.2));
            fling(24, 0.55);
            for (int i = 0; i < 12; i++) {
                puff(ground().add(jitter(bodyW())), new Vec3(0, 0.12, 0).add(jitter(0.06)),
                    32 + rnd.nextInt(14), 0.6f, 0.08f, DUST, 0.38f);
            }
        }

        // Embers are planted once, on the tick the beam begins to retract.
        if (age == beamEnd) {
            sound(beamFoot(), SoundEvents.BEACON_DEACTIVATE, 0.8f, 0.8f);
            sound(ground(), SoundEvents.STONE_FALL, 0.9f, 0.5f);
            plantEmbers();
        }

        if (age > beamEnd) {
            if (age % 4 == 0) {
                puff(ground().add(jitter(bodyW() * 1.1)), new Vec3(0, 0.05, 0).add(jitter(0.02)),
                    30 + rnd.nextInt(14), 0.42f, 0.05f, DUST, 0.26f);
            }
            // The emptiness check guards `nextInt` from a zero bound.
            if (age % 6 == 0 && !embers.isEmpty()) {
                Ember e = embers.get(rnd.nextInt(embers.size()));
                sound(e.base, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.35f, 0.7f + rnd.nextFloat() * 0.4f);
                mote(e.tip, jitter(0.04).add(0, 0.05, 0), 18, 0.05f, EMBER, ROCK, 0.006f, 0.97f);
            }
        }

        // A rider is culled when `age - born` exceeds 9, after its rendered progress has reached
        // 1.
        riders.removeIf(r -> age - r.born > RIDE_TICKS);
        streaks.removeIf(s -> age - s.born > STREAK_TICKS);
        shocks.removeIf(s -> age - s.born > RING_LIFE);
        // Chips advance only here, once per tick, and rendering interpolates between `prev` and
        // `pos`.
        advanceChips();
    }

    /**
     * Places eight spikes 45° apart, with up to 0.2 rad of jitter, on a ring of 1.1×`bodyW()`
     * around the feet.
     */
    private void plantEmbers() {
        Vec3 feet = ground();
        double r = bodyW() * 1.1;
        for (int i = 0; i < 8; i++) {
            double a = reticleSpin + i * (Math.PI / 4) + rnd.nextDouble() * 0.2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Ember e = new Ember();
            e.base = feet.add(out.scale(r));
            // The tip leans outward: up plus 0.35 along the outward direction, normalised, then
            // scaled to 0.9 to 1.8 blocks.
            e.tip = e.base.add(new Vec3(0, 1, 0).add(out.scale(0.35)).normalize()
                .scale(0.9 + rnd.nextDouble() * 0.9));
            e.width = 0.16f + rnd.nextFloat() * 0.1f;
            e.born = age;
            e.seed = rnd.nextLong();
            e.yaw = rnd.nextDouble() * Math.PI * 2;
            embers.add(e);
            sound(e.base, SoundEvents.STONE_BREAK, 0.6f, 0.6f + i * 0.05f);
            puff(e.base.add(0, 0.1, 0), new Vec3(0, 0.05, 0).add(jitter(0.02)),
                24 + rnd.nextInt(10), 0.34f, 0.045f, DUST, 0.3f);
        }
    }

    /**
     * The reach is the base for the ring radius, which grows from 0.4×reach to 3×reach over
     * `RING_LIFE`.
     */
    private void shock(float reach) {
        Shock s = new Shock();
        s.at = ground();
        s.born = age;
        s.reach = reach;
        shocks.add(s);
    }

    /**
     * Chips start on a 0.4×`bodyW()` ring and are launched outward at 0.5 to 1.4×power, with 0.22
     * to 0.57 upward speed and 14 to 23 ticks of life.
     */
    private void fling(int count, double power) {
        for (int i = 0; i < count && chips.size() < MAX_CHIPS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Chip c = new Chip();
            c.pos = ground().add(Math.cos(a) * bodyW() * 0.4, 0.25, Math.sin(a) * bodyW() * 0.4);
            c.prev = c.pos;
            c.vel = new Vec3(Math.cos(a), 0, Math.sin(a))
                .scale(power * (0.5 + rnd.nextDouble() * 0.9))
                .add(0, 0.22 + rnd.nextDouble() * 0.35, 0);
            c.life = 14 + rnd.nextInt(10);
            c.size = (float) (0.16 + rnd.nextDouble() * 0.22);
            chips.add(c);
        }
    }

    private void advanceChips() {
        // The floor sits just above the box bottom so landed chips don't clip into the ground.
        double floor = targetBox.minY + 0.08;
        Iterator<Chip> it = chips.iterator();
        while (it.hasNext()) {
            Chip c = it.next();
            c.prev = c.pos;
            // Gravity of 0.035 per tick is applied first, then 4% drag on all axes.
            c.vel = c.vel.add(0, -0.035, 0).scale(0.96);
            c.pos = c.pos.add(c.vel);
            // On landing, the chip is pinned to the floor, loses vertical speed and keeps 35% of
            // its horizontal speed, so it skids to a stop.
            if (c.pos.y < floor) {
                c.pos = new Vec3(c.pos.x, floor, c.pos.z);
                c.vel = new Vec3(c.vel.x * 0.35, 0, c.vel.z * 0.35);
            }
            if (++c.age >= c.life) {
                it.remove();
            }
        }
    }

    /**
     * Draws emissive layers: crown streaks, the pre-beam reticle, the beam with its travelling
     * bands, falling riders, shock rings, ember glow and the impact flare.
     */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 foot = beamFoot();
        Vec3 feet = ground();

        for (Streak s : streaks) {
            float k = clamp01((t - s.born) / (float) STREAK_TICKS);
            // The endpoints are skipped, so a streak draws only for 0 < k < 1.
            if (k <= 0f || k >= 1f) {
                continue;
            }
            // The streak climbs 3.2 blocks per tick, about 22 blocks over its 7-tick life.
            Vec3 at = s.base.add(0, (t - s.born) * STREAK_CLIMB, 0);
            streakTail[0] = at;
            streakTail[1] = at.subtract(0, 1.4, 0);
            streakTail[2] = at.subtract(0, 2.8, 0);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, streakTail, 0.22f, 0.02f,
                STARLIGHT, VIOLET, 0.8f * (1f - k) * fade, 0f);
        }

        if (t < BEAM_START && !dying) {
            float f = clamp01(t / BEAM_START);
            // The reticle tightens from full size to 0.45× as t nears `BEAM_START`.
            float close = 1f - 0.55f * f;
            for (int i = 0; i < 3; i++) {
                float r = (float) (bodyW() * (1.0 + i * 0.85) * close);
                FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.05 + i * 0.01, feet.z, r,
                    0.1f + 0.04f * i, i == 1 ? STARLIGHT : VIOLET, (0.3f + 0.35f * f) * fade, 30);
            }
            double spin = reticleSpin + t * 0.1;
            for (int i = 0; i < 4; i++) {
                double a0 = spin + i * (Math.PI / 2);
                FxGeometry.ringArc(buffer, cam, feet.x, feet.y + 0.07, feet.z,
                    (float) (bodyW() * 2.15 * close), 0.22f, a0 - 0.16, a0 + 0.16,
                    STARLIGHT, (0.45f + 0.4f * f) * fade, 4);
            }
            // A faint guide column from the sky to the feet, fading in as charging completes.
            FxGeometry.cylinder(buffer, cam, sky(), feet.add(0, 0.05, 0),
                (float) (bodyW() * 1.3), (float) (bodyW() * 0.9), 10,
                VIOLET, STARLIGHT, 0f, 0.09f * f * fade);
        }

        if (firing(t) && !dying) {
            Vec3 top = beamTop(t);
            float r = beamRadius(t);
            // The wobble oscillates the outer radii between 0.88× and 1.0×.
            float wob = 0.94f + 0.06f * (float) Math.sin(t * 0.9);

            // Three nested cylinders: a wide dark-violet sheath, a violet body and a bright narrow
            // core.
            FxGeometry.cylinder(buffer, cam, top, foot, r * 1.9f * wob, r * 1.6f, 16,
                DEEP_VIOLET, VIOLET, 0.1f * fade, 0.2f * fade);
            FxGeometry.cylinder(buffer, cam, top, foot, r * wob, r * 0.85f, 16,
                VIOLET, STARLIGHT, 0.28f * fade, 0.45f * fade);
            FxGeometry.cylinder(buffer, cam, top, foot, r * 0.34f, r * 0.26f, 12,
                STARLIGHT, CORE, 0.85f * fade, 1.0f * fade);

            for (int i = 0; i < 4; i++) {
                // Four bands a quarter of the length apart travel top to foot every 6.25 ticks,
                // each spanning 5% of the beam and clipped at the foot.
                double p = (t * 0.16 + i / 4.0) % 1.0;
                Vec3 a = top.lerp(foot, p);
                Vec3 b = top.lerp(foot, Math.min(1.0, p + 0.05));
                FxGeometry.cylinder(buffer, cam, a, b, r * 1.35f, r * 1.05f, 12,
                    CORE, VIOLET, 0.4f * fade, 0.1f * fade);
            }

            // The foot glow brightens from 0.55 to 1 and widens while `surgeGlow` is high.
            float glow = 0.55f + 0.45f * surgeGlow;
            FxGeometry.disc(buffer, cam, foot.add(0, 0.08, 0), new Vec3(0, 1, 0),
                r * (2.2f + 1.4f * surgeGlow), 20, CORE, VIOLET, 0.75f * glow * fade, 0f);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, foot,
                r * (2.6f + 2.0f * surgeGlow), 0.12f, STARLIGHT, 0.45f * glow * fade, 30);
        }

        for (Rider rd : riders) {
            float p = clamp01((t - rd.born) / (float) RIDE_TICKS);
            if (p <= 0f || p >= 1f) {
                continue;
            }
            Vec3 at = riderAt(rd, t);
            // The glow shard hangs below the rider, while `renderDark` draws the rock over the
            // same segment at a wider width.
            Vec3 tip = at.subtract(0, rd.length, 0);
            FxGeometry.shard(buffer, cam, at, tip, 0.05f, STARLIGHT, CORE, 0.8f * fade);
        }

        for (Shock s : shocks) {
            // Example: at k = 0.5 the radius is reach×(0.4 + 0.75×2.6) = 2.35×reach, and alpha has
            // halved.
            float k = clamp01((t - s.born) / (float) RING_LIFE);
            if (k <= 0f) {
                continue;
            }
            FxGeometry.ring(buffer, cam, s.at.x, s.at.y + 0.06, s.at.z,
                s.reach * (0.4f + easeOut(k) * 2.6f), 0.35f, VIOLET, 0.55f * (1f - k) * fade, 34);
        }

        for (Ember e : embers) {
            // Glow alpha falls from 0.9 toward 0.05 over 18 ticks and then holds there.
            float k = clamp01((t - e.born) / (float) (RING_LIFE + 4));
            FxGeometry.cylinder(buffer, cam, e.base, e.tip, 0.05f, 0.035f, 6,
                VIOLET, CORE, (0.9f - 0.85f * k) * fade, (0.75f - 0.7f * k) * fade);
        }

        // From 1, a 0.88 decay drops below 0.03 after about 28 ticks, ending the flare.
        if (impactGlow > 0.03f) {
            // As the glow fades, the cone grows taller and wider while its alpha falls.
            float open = 1f - impactGlow;
            FxGeometry.cylinder(buffer, cam, foot, foot.add(0, bodyW() * (0.5 + open * 1.3), 0),
                (float) (bodyW() * 0.18), (float) (bodyW() * (0.5 + open * 0.9)), 12,
                CORE, VIOLET, 0.45f * impactGlow * fade, 0f);

            for (int i = 0; i < 4; i++) {
                Vec3 at = splashAt(i, t);
                FxGeometry.shard(buffer, cam, at, at.add(0, splashLength(i), 0),
                    0.05f, STARLIGHT, CORE, 0.8f * impactGlow * fade);
            }

            // The glint is capped at 0.3 and scales down with the glow.
            float glint = (float) Math.min(0.3, bodyW() * 0.12) * impactGlow;
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, foot.x, foot.y, foot.z,
                glint, glint * 0.3f, 7, STARLIGHT, CORE, 0.28f * impactGlow * fade, t * 0.2f);
        }
    }

    /**
     * Draws opaque-ish rock on the fog buffer: the crater, rock bodies for streaks, riders, splash
     * stones and chips, and the ember boulders and spikes.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderCrater(fog, cam, t);

        for (Streak s : streaks) {
            float k = clamp01((t - s.born) / (float) STREAK_TICKS);
            if (k <= 0f || k >= 1f) {
                continue;
            }
            Vec3 at = s.base.add(0, (t - s.born) * STREAK_CLIMB, 0);
            // The rock extends above the streak's head, while the glow ribbon trails below it.
            FxGeometry.shard(fog, cam, at, at.add(0, s.length, 0), 0.14f,
                ROCK_DARK, ROCK, 0.95f * (1f - k * 0.5f) * fade);
        }
        for (Rider rd : riders) {
            float p = clamp01((t - rd.born) / (float) RIDE_TICKS);
            if (p <= 0f || p >= 1f) {
                continue;
            }
            Vec3 at = riderAt(rd, t);
            FxGeometry.shard(fog, cam, at, at.subtract(0, rd.length, 0), 0.16f,
                ROCK_DARK, ROCK, 0.95f * fade);
        }
        if (impactGlow > 0.03f) {
            for (int i = 0; i < 4; i++) {
                Vec3 at = splashAt(i, t);
                FxGeometry.shard(fog, cam, at, at.add(0, splashLength(i), 0), 0.16f,
                    ROCK_DARK, ROCK, 0.95f * impactGlow * fade);
            }
        }

        if (!dying) {
            // The fraction of the tick since `onTick` last ran, used to interpolate chip
            // positions.
            float partial = clamp01(t - age);
            for (Chip c : chips) {
                Vec3 at = c.prev.lerp(c.pos, partial);
                // Chips align to their velocity; a near-zero velocity falls back to vertical so
                // `normalize` has a direction.
                Vec3 along = c.vel.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : c.vel.normalize();
                FxGeometry.shard(fog, cam, at.subtract(along.scale(c.size * 0.5)),
                    at.add(along.scale(c.size * 0.5)), c.size * 0.35f,
                    ROCK_DARK, ROCK, 0.95f * fade);
            }
        }

        for (Ember e : embers) {
            float k = clamp01((t - e.born) / (float) (RING_LIFE + 4));
            // Each spike sits on a boulder whose shape is fixed by its `seed` and `yaw`, and the
            // spike shades from `ROCK` toward `ROCK_DARK` as it ages.
            FxGeometry.boulder(fog, cam, e.base, 0.42f, 0.22f, 0.42f, 0.35f, e.seed, e.yaw,
                ROCK, ROCK_DARK, 0.95f * fade);
            FxGeometry.shard(fog, cam, e.base.subtract(0, 0.15, 0), e.tip, e.width,
                CRATER_DARK, FxGeometry.lerpColor(ROCK, ROCK_DARK, k), 0.96f * fade);
        }
    }

    private void renderCrater(VertexConsumer fog, Vec3 cam, float t) {
        if (craterBorn < 0 || craterAt == null) {
            return;
        }
        // The crater opens over 6 ticks and is scaled by up to 1.5× while `surgeGlow` is high,
        // then settles back to 1× as it decays.
        float grow = clamp01((t - craterBorn) / (float) CUT_TICKS) * (1f + 0.5f * surgeGlow);
        if (grow <= 0.02f) {
            return;
        }
        double rOut = bodyW() * 1.6 * grow;
        // The inner radius is 42% of the outer, leaving an open pit in the middle.
        double rIn = rOut * 0.42;
        double lip = 0.55 * grow;
        int plates = 18;
        for (int i = 0; i < plates; i++) {
            double a0 = (Math.PI * 2 / plates) * i;
            double a1 = (Math.PI * 2 / plates) * (i + 1);
            double c0 = Math.cos(a0), s0 = Math.sin(a0);
            double c1 = Math.cos(a1), s1 = Math.sin(a1);
            double y = craterAt.y + 0.04;
            // The lip lift varies 0.75 to 1.0 with three lobes around the rim, sampled at each
            // plate's start angle, so each plate's outer edge is level.
            double bump = lip * (0.75 + 0.25 * Math.sin(a0 * 3));
            // Each plate joins the raised outer edge to the inner edge at ground height, sloping
            // down into the pit.
            FxGeometry.quadFace(fog, cam,
                craterAt.x + c0 * rOut, y + bump, craterAt.z + s0 * rOut,
                craterAt.x + c1 * rOut, y + bump, craterAt.z + s1 * rOut,
                craterAt.x + c1 * rIn, y, craterAt.z + s1 * rIn,
                craterAt.x + c0 * rIn, y, craterAt.z + s0 * rIn,
                CRATER_DARK, 0.88f * fade);
        }
        // A dark ring traces the outer rim at the crater's current radius.
        FxGeometry.ring(fog, cam, craterAt.x, craterAt.y + 0.05, craterAt.z, (float) rOut,
            0.5f, ROCK_DARK, 0.7f * fade, 24);
    }
}
