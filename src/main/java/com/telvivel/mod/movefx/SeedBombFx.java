package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Seed Bomb: five seeds circle an anchor in front of the caster, are launched one after
 * another at points on the target's surface, and pop into leaf bursts with flying chips.
 * Grass tufts then sprout on the ground around the target and wither away.
 *
 * <p>Each seed aims at an inner point of the target box (held as a normalised fraction so it
 * tracks the body live) and flies to {@code clip()} of that point on the box surface. The last
 * seed is the big one and strikes hardest.
 */
final class SeedBombFx extends AbstractMoveFx {

    private static final int LEAF = 0xFF7CE04A;
    private static final int VERDANT = 0xFF2E9A3C;
    private static final int DARK_LEAF = 0xFF1E5C28;

    private static final int HUSK = 0xFF8A6A34;
    private static final int HUSK_DARK = 0xFF4A3618;

    /** Bright core flecks of each pop. */
    private static final int BURST_CORE = 0xFFF2FFD8;

    private static final int SOIL = 0xFF3A3024;

    private static final int SEEDS = 5, LOAD_SPACING = 2;
    /** Radius of a seed's husk. */
    private static final float SEED_RADIUS = 0.3f;

    /** Tick of the first launch and ticks between launches. */
    private static final int LAUNCH_FIRST = 10, LAUNCH_SPACING = 4;
    /** Flight ticks per seed in launch order; the last, big seed flies longest. */
    private static final int[] FLIGHT = {6, 6, 7, 8, 10};

    private static final int POP_TICKS = 7, BLADES_PER_POP = 10;

    private static final int MAX_CHIPS = 40;

    /** Tufts after each pop: delay, growth and hold before the wither. */
    private static final int SPROUT_DELAY = 6, SPROUT_GROW = 8, TUFT_BLADES = 6;
    private static final int TUFT_HOLD = 8;

    private static final int WITHER_TICKS = 14;

    private static float clamp01(float f) {
        return f < 0 ? 0 : f > 1 ? 1 : f;
    }

    private static final class Seed {
        int index;
        double nx, ny, nz; // inner aim point as fractions of the body box
        Vec3 from;          // release point, fixed at launch
        int shown, launch, impact;
        double spin, wobble;
        boolean popped;
    }

    private static final class Pop {
        Vec3 at, burst, floor;
        Vec3[] blades;
        double[] tuft;
        int born;
        boolean big;
    }

    private static final class Chip {
        Vec3 pos, prev, vel;
        int age, life;
        float size;
    }

    private final List<Seed> seeds = new ArrayList<>();
    private final List<Pop> pops = new ArrayList<>();
    private final List<Chip> chips = new ArrayList<>();
    private final int witherStart;

    SeedBombFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The last seed (index 4) launches at 10 + 4*4 = 26 and lands at 26 + 10 = 36; every tuft
        // then withers from 36 + 6 + 8 + 8 = 58, counted from the last impact, so earlier tufts
        // simply hold longer.
        int lastImpact = LAUNCH_FIRST + 4 * LAUNCH_SPACING + FLIGHT[4];
        witherStart = lastImpact + SPROUT_DELAY + SPROUT_GROW + TUFT_HOLD;
        for (int i = 0; i < SEEDS; i++) {
            Seed s = new Seed();
            s.index = i;
            // Aim fractions stay in the middle half of each box axis (0.25 to 0.75; height 0.3 to
            // 0.8) so seeds never strike an edge or the feet.
            s.nx = 0.25 + rnd.nextDouble() * 0.5;
            s.ny = 0.3 + rnd.nextDouble() * 0.5;
            s.nz = 0.25 + rnd.nextDouble() * 0.5;
            // Seeds appear at ticks 1, 3, 5, 7, 9, all before the first launch at tick 10.
            s.shown = 1 + i * LOAD_SPACING;
            s.launch = LAUNCH_FIRST + i * LAUNCH_SPACING;
            // Impact ticks come out as 16, 20, 25, 30, 36, one flight entry per seed, so FLIGHT
            // must hold at least SEEDS entries.
            s.impact = s.launch + FLIGHT[i];
            s.spin = 0.3 + rnd.nextDouble() * 0.25;
            s.wobble = rnd.nextDouble() * Math.PI * 2;
            seeds.add(s);
        }
    }

    private Vec3 anchor() {
        return orbAnchor(source.add(dir.scale(0.4)).subtract(0, 0.2, 0));
    }

    private double bodyW() {
        return Math.max(1.0, targetBox.getSize());
    }

    /** Surface point on the rim facing the seed (falls back to the inner point). */
    private Vec3 aimOf(Seed s) {
        Vec3 inner = innerOf(s);
        // Before launch there is no release point, so the current anchor stands in as the ray
        // start.
        Vec3 from = s.from != null ? s.from : anchor();
        // The box is inflated slightly so the clip lands just outside the body rather than inside
        // it; if the segment misses the box, the inner point itself is used.
        return targetBox.inflate(0.06).clip(from, inner).orElse(inner);
    }

    private Vec3 innerOf(Seed s) {
        return new Vec3(targetBox.minX + s.nx * targetBox.getXsize(),
                targetBox.minY + s.ny * targetBox.getYsize(),
                targetBox.minZ + s.nz * targetBox.getZsize());
    }

    /** Loaded: circling the anchor. Launched: lerped to the surface aim point. */
    private Vec3 seedAt(Seed s, float t) {
        // A seed whose launch tick has passed but whose release point is not yet fixed keeps
        // orbiting, so render calls between ticks never lerp from a null start.
        if (t < s.launch || s.from == null) {
            double a = t * 0.18 + s.index * Math.PI * 2 / SEEDS;
            double r = 0.42 + 0.06 * Math.sin(t * 0.3 + s.wobble);
            return anchor().add(Math.cos(a) * r, Math.sin(t * 0.25 + s.wobble) * 0.12,
                    Math.sin(a) * r);
        }
        // Progress runs 0 to 1 over the flight; clamping holds the seed on the surface point if it
        // is drawn after impact but before the pop tick removes it.
        float p = clamp01((t - s.launch) / (float) (s.impact - s.launch));
        // The end point is recomputed from the live box on every call, so a moving target drags
        // the seed's path with it.
        return s.from.lerp(aimOf(s), p);
    }

    @Override
    protected void onTick() {
        // intake: the seeds appear one by one around the anchor
        if (age == 1) {
            sound(source, SoundEvents.CROP_BREAK, 0.7f, 0.8f);
            sound(source, SoundEvents.BONE_MEAL_USE, 0.6f, 0.7f);
        }
        for (Seed s : seeds) {
            if (age != s.shown) {
                continue;
            }
            sound(anchor(), SoundEvents.GRASS_PLACE, 0.55f, 1.2f + rnd.nextFloat() * 0.3f);
            for (int k = 0; k < 3; k++) {
                mote(seedAt(s, age), jitter(0.05), 8, 0.04f, LEAF, VERDANT, 0.004f, 0.95f);
            }
        }
        if (age < LAUNCH_FIRST) {
            cupSelf(0.8f);
        }
        // throws: each launch fixes the release point and thrusts the hand
        for (Seed s : seeds) {
            if (age != s.launch) {
                continue;
            }
            // The release point is captured from the orbit position at this exact tick, which
            // freezes the flight's start while its end keeps tracking the target.
            s.from = seedAt(s, age);
            thrustSelf(0f);
            sound(s.from, SoundEvents.SHULKER_SHOOT, 0.6f, 1.3f + rnd.nextFloat() * 0.3f);
            sound(s.from, SoundEvents.VINE_BREAK, 0.45f, 1.5f);
            whipCrack(s.from);
        }
        // impacts: the surface is reached, now detonate
        for (Seed s : seeds) {
            // Using >= rather than == lets a seed still pop if its exact impact tick was skipped;
            // the flag makes each pop happen once.
            if (!s.popped && age >= s.impact) {
                s.popped = true;
                // Only the final seed in launch order is the big one.
                pop(s, s.index == SEEDS - 1);
            }
        }
        // in-flight streaks trail behind each launched seed
        for (Seed s : seeds) {
            if (!s.popped && age >= s.launch) {
                Vec3 at = seedAt(s, age);
                mote(at.add(jitter(0.1)), dir.scale(-0.04).add(jitter(0.02)),
                        10 + rnd.nextInt(6), 0.04f, LEAF, VERDANT, 0.003f, 0.97f);
            }
        }
        // sprouting: soft grass sounds at a random pop while the tufts hold
        if (age % 5 == 0 && !pops.isEmpty()) {
            Pop p = pops.get(rnd.nextInt(pops.size()));
            // Sounds play only after that pop's sprout delay and stop once the common wither
            // begins.
            if (age - p.born > SPROUT_DELAY && age < witherStart) {
                sound(p.floor, SoundEvents.GRASS_BREAK, 0.28f, 1.5f + rnd.nextFloat() * 0.4f);
            }
        }
        advanceChips();
    }

    /** Quick leaf ring on launch: whip crack. */
    private void whipCrack(Vec3 at) {
        for (int i = 0; i < 6; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.10 + rnd.nextDouble() * 0.08);
            mote(at, out.subtract(dir.scale(0.05)), 10 + rnd.nextInt(6), 0.05f,
                    LEAF, VERDANT, 0.006f, 0.95f);
        }
        chip(at, 4, 0.16, dir.scale(-0.05));
    }

    private void pop(Seed s, boolean big) {
        Vec3 at = aimOf(s);
        Vec3 from = s.from != null ? s.from : anchor();
        Vec3 in = innerOf(s).subtract(from);
        // If the release point coincides with the inner point the direction cannot be normalised,
        // so the caster's facing is used instead.
        Vec3 along = in.lengthSqr() > 1.0e-6 ? in.normalize() : dir;
        Pop p = new Pop();
        p.at = at;
        // The bloom centre sits a little back along the flight line from the surface point, toward
        // the caster.
        p.burst = at.subtract(along.scale(0.15));
        // Each seed gets its own compass angle, offset by 0.4 rad, so the five tufts spread around
        // the target instead of stacking.
        double outAngle = s.index * Math.PI * 2 / SEEDS + 0.4;
        Vec3 outward = new Vec3(Math.cos(outAngle), 0, Math.sin(outAngle));
        // Tufts sit three quarters of the body width out, at least 0.75 blocks since the width is
        // clamped to 1.
        p.floor = ground().add(outward.scale(bodyW() * 0.75));
        p.born = age;
        p.big = big;
        p.blades = new Vec3[BLADES_PER_POP];
        for (int i = 0; i < BLADES_PER_POP; i++) {
            p.blades[i] = aroundAim(i * Math.PI * 2 / BLADES_PER_POP + rnd.nextDouble() * 0.3)
                    .add(jitter(0.35)).subtract(dir.scale(0.25)).normalize();
        }
        p.tuft = new double[TUFT_BLADES];
        for (int i = 0; i < TUFT_BLADES; i++) {
            p.tuft[i] = rnd.nextDouble() * Math.PI * 2;
        }
        pops.add(p);
        // big seed: deep, heavy blast; plain seeds: crisp snap
        sound(at, SoundEvents.GRASS_BREAK, big ? 1.0f : 0.8f, big ? 0.55f : 0.8f + rnd.nextFloat() * 0.2f);
        sound(at, SoundEvents.ROOTED_DIRT_BREAK, 0.6f, big ? 0.5f : 0.9f);
        if (big) {
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 0.9f);
            sound(at, SoundEvents.MOSS_BREAK, 0.8f, 0.6f);
            traumaNear(0.5f, 26);
            strikeTarget(1.1f, React.CRUMPLE);
        } else {
            sound(at, SoundEvents.FIREWORK_ROCKET_BLAST, 0.4f, 1.4f);
            traumaNear(0.14f, 20);
            strikeTarget(0.6f, React.SNAP);
        }
        // burst: leaf and core flecks, chips, soil puffs
        int burst = big ? 22 : 12;
        for (int i = 0; i < burst; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            mote(at, out.scale(0.12 + rnd.nextDouble() * (big ? 0.30 : 0.18)).add(0, 0.06, 0),
                    14 + rnd.nextInt(10), big ? 0.08f : 0.06f,
                    rnd.nextBoolean() ? LEAF : BURST_CORE, VERDANT, 0.012f, 0.96f);
        }
        chip(at, big ? 10 : 6, big ? 0.26 : 0.18, Vec3.ZERO);
        for (int i = 0; i < (big ? 8 : 4); i++) {
            puff(at.add(jitter(0.3)), jitter(0.03).add(0, 0.02, 0), 24 + rnd.nextInt(12),
                    big ? 0.34f : 0.24f, 0.035f, SOIL, 0.26f);
        }
    }

    private void chip(Vec3 at, int count, double power, Vec3 bias) {
        // Spawning stops at MAX_CHIPS live chips, so a burst near the cap may produce fewer chips
        // than requested.
        for (int i = 0; i < count && chips.size() < MAX_CHIPS; i++) {
            Chip c = new Chip();
            c.pos = at;
            c.prev = at;
            // Speed is power times a factor from 0.5 to 1.5, plus an upward kick of 0.10 to 0.20
            // and the caller's bias.
            c.vel = jitter(1.0).normalize().scale(power * (0.5 + rnd.nextDouble()))
                    .add(0, 0.10 + rnd.nextDouble() * 0.10, 0).add(bias);
            c.life = 18 + rnd.nextInt(12);
            c.size = (float) (0.16 + rnd.nextDouble() * 0.14);
            chips.add(c);
        }
    }

    private void advanceChips() {
        // The floor is taken from the current box each tick, so chips rest just above wherever the
        // target's feet are now.
        double floor = targetBox.minY + 0.06;
        Iterator<Chip> it = chips.iterator();
        while (it.hasNext()) {
            Chip c = it.next();
            c.prev = c.pos;
            // Gravity is applied before drag: each tick adds -0.016 to y and then keeps 93% of the
            // velocity.
            c.vel = c.vel.add(0, -0.016, 0).scale(0.93);
            c.pos = c.pos.add(c.vel);
            if (c.pos.y < floor) {
                c.pos = new Vec3(c.pos.x, floor, c.pos.z);
                // On landing, vertical motion is dropped and horizontal motion cut to 40%, so
                // chips skid and settle rather than bounce.
                c.vel = new Vec3(c.vel.x * 0.4, 0, c.vel.z * 0.4);
            }
            // Each chip lives 18 to 29 ticks and is removed while iterating through the iterator,
            // not the list.
            if (++c.age >= c.life) {
                it.remove();
            }
        }
    }

    /** Tuft growth/wither alpha-height factor at tick {@code t}. */
    private float tuftLife(Pop p, float t) {
        // Growth starts SPROUT_DELAY ticks after the pop and reaches full over SPROUT_GROW ticks;
        // for example, a pop at 16 is fully grown at 30.
        float up = clamp01((t - p.born - SPROUT_DELAY) / (float) SPROUT_GROW);
        float down = clamp01((t - witherStart) / (float) WITHER_TICKS);
        // The result is the growth factor times what is left of the shared wither, so every tuft
        // reaches zero at witherStart + 14 = 72 whenever it was born.
        return up * (1 - down);
    }

    private Vec3 tuftBase(Pop p, int i) {
        double a = p.tuft[i];
        return p.floor.add(Math.cos(a) * 0.18, 0.02, Math.sin(a) * 0.18);
    }

    private Vec3 tuftTip(Pop p, int i, float t, float life) {
        double a = p.tuft[i];
        double lean = 0.45 + 0.25 * Math.sin(t * 0.09 + a);
        // Blade lengths cycle through 0.45, 0.6 and 0.75 by index, then shrink with life.
        double len = (0.45 + 0.3 * (i % 3 / 2.0)) * life;
        return tuftBase(p, i).add(Math.cos(a) * lean * len, len, Math.sin(a) * lean * len);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Seed s : seeds) {
            if (s.popped || t < s.shown) {
                continue;
            }
            Vec3 at = seedAt(s, t);
            double turn = t * s.spin + s.wobble;
            Vec3 up = new Vec3(Math.cos(turn) * 0.35, 1, Math.sin(turn) * 0.35).normalize();
            // glowing sprout tip above the seed and a flat disc around it
            FxGeometry.shard(buffer, cam, at.add(up.scale(0.24f)), at.add(up.scale(0.78f)),
                    SEED_RADIUS * 0.34f, VERDANT, LEAF, 0.85f * fade);
            FxGeometry.disc(buffer, cam, at, up, SEED_RADIUS * 1.3f, 10,
                    LEAF, VERDANT, 0f, 0.4f * fade);
        }
        for (Pop p : pops) {
            // The bloom runs for POP_TICKS after the pop; k is 0 to 1 over that span.
            float k = clamp01((t - p.born) / (float) POP_TICKS);
            // bloom: leaf ring + dome + burst needles, all fading together
            if (k < 1f) {
                float r = (p.big ? 0.95f : 0.75f) * (0.25f + 1.6f * k);
                // Alpha falls quadratically, so the bloom dims faster than it grows.
                float a = (1 - k) * (1 - k);
                FxGeometry.sphereBand(buffer, cam, p.burst, new Vec3(0, 1, 0), r, -1.5f, 1.5f,
                        3, 12, VERDANT, BURST_CORE, 0.35f * a * fade, 0.80f * a * fade);
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, p.burst, r * 1.8f, 0.10f,
                        LEAF, 0.6f * a * fade, 24);
                float reach = (p.big ? 1.9f : 1.3f) * (0.3f + k);
                for (Vec3 d : p.blades) {
                    FxGeometry.shard(buffer, cam, p.at.add(d.scale(reach * 0.2)),
                            p.at.add(d.scale(reach)), 0.07f, LEAF, BURST_CORE,
                            0.75f * (1 - k) * fade);
                }
            }
            // sprouting grass: glowing upper part of each tuft blade
            float life = tuftLife(p, t);
            // Nearly invisible tufts are skipped; the dark pass uses the same 0.02 threshold so
            // both layers appear and vanish together.
            if (life > 0.02f) {
                for (int i = 0; i < TUFT_BLADES; i++) {
                    Vec3 base = tuftBase(p, i);
                    Vec3 tip = tuftTip(p, i, t, life);
                    FxGeometry.shard(buffer, cam, base.add(tip.subtract(base).scale(0.55)),
                            tip, 0.035f, VERDANT, LEAF, 0.55f * life * fade);
                }
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Seed s : seeds) {
            if (s.popped || t < s.shown) {
                continue;
            }
            Vec3 at = seedAt(s, t);
            double turn = t * s.spin + s.wobble;
            Vec3 axis = new Vec3(Math.cos(turn) * 0.35, 1, Math.sin(turn) * 0.35).normalize();
            // husk shell with a slightly larger dark band around its middle
            FxGeometry.sphereBand(fog, cam, at, axis, SEED_RADIUS, -1.5f, 1.5f, 3, 6,
                    HUSK_DARK, HUSK, 0.95f * fade, 0.95f * fade);
            FxGeometry.sphereBand(fog, cam, at, axis, SEED_RADIUS * 1.06f, -0.22f, 0.22f, 1, 6,
                    HUSK_DARK, HUSK_DARK, 0.97f * fade, 0.97f * fade);
        }
        // Chips are not drawn once the effect is dying.
        if (!dying) {
            // The fraction of the current tick elapsed blends each chip between its last two
            // positions; it is clamped in case t falls outside [age, age + 1].
            float partial = clamp01(t - age);
            for (Chip c : chips) {
                Vec3 at = c.prev.lerp(c.pos, partial);
                // A resting chip has no direction, so it is drawn upright.
                Vec3 along = c.vel.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : c.vel.normalize();
                FxGeometry.shard(fog, cam, at.subtract(along.scale(c.size * 0.5)),
                        at.add(along.scale(c.size * 0.5)), c.size * 0.3f,
                        DARK_LEAF, VERDANT, 0.9f * fade);
            }
        }
        // the dark grass: tuft bodies and soft ground patches
        for (Pop p : pops) {
            float life = tuftLife(p, t);
            if (life <= 0.02f) {
                continue;
            }
            for (int i = 0; i < TUFT_BLADES; i++) {
                FxGeometry.shard(fog, cam, tuftBase(p, i), tuftTip(p, i, t, life),
                        0.07f * life, DARK_LEAF, VERDANT, 0.9f * fade);
            }
            FxGeometry.ring(fog, cam, p.floor.x, p.floor.y + 0.03, p.floor.z,
                    0.45f * life, 0.22f, SOIL, 0.45f * life * fade, 12);
        }
    }
}
