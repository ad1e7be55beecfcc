/*
 * Stages a timed psychic strike around a target, with sound and particles spawned per tick and
 * geometry drawn each frame. onTick walks a fixed tick schedule on age. It sets the shared fade
 * values brow, glyphOpen and pairFlash, and it shatters each crystal when its dive ends. The
 * render methods only read that state. They recompute crystal and splinter positions as pure
 * functions of the frame time t, so motion between ticks stays smooth. A crystal's flashAt is null
 * until onTick shatters it, which is why the flash drawing checks for it.
 */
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
 * PSYSHOCK. A brow of thought gathers at the caster while a glyph wakes on the
 * ground under the target. Eight crystals then surface one by one and circle
 * the target's head. Six dive in one after another, each shattering on the
 * body into splinters, motes and a prism flash; the last two launch together
 * from opposite sides and hit hardest, the final one with a ground ring and a
 * hollow shell around the target.
 */
final class PsyshockFx extends AbstractMoveFx {
    /**
     * Packed colours handed straight to the mote, puff and FxGeometry draw helpers.
     */
    private static final int CORE = 0xFFFFF2FF;
    private static final int MAGENTA = 0xFFE24BFF;
    private static final int VIOLET = 0xFF8A3BFF;
    private static final int PALE = 0xFFD8B4FF;
    private static final int MATTER = 0xFF1B0B33;
    private static final int HAZE = 0xFF241536;

    /**
     * Tick schedule: singles launch at 24 + 3i (24, 27 … 39) and land three ticks later (27 … 42).
     * The pair launches at 42 and lands at 42 + 3 = 45, which is LAST_IMPACT.
     */
    private static final int THOUGHT_END = 9;
    private static final int MATERIALISE_START = 10;
    private static final int MATERIALISE_END = 24;
    private static final int FADE_IN_TICKS = 5;
    private static final int FIRST_SLAM = 24;
    private static final int SLAM_GAP = 3;
    private static final int SINGLE_SLAMS = 6;
    private static final int DIVE_TICKS = 3;
    private static final int PAIR_LAUNCH = 42;
    private static final int PAIR_DIVE_TICKS = 3;
    private static final int LAST_IMPACT = 45;
    private static final int GLYPH_FADE_START = 44;
    private static final int MOVE_END = 60;
    private static final int CRYSTALS = 8;
    /**
     * Upper bound on stored splinters. The schedule adds 6 × 5 + 2 × 8 = 46, so the cap is not
     * reached.
     */
    private static final int MAX_SPLINTERS = 56;
    private static final int SPLINTERS_PER_SINGLE = 5;
    private static final int SPLINTERS_PER_PAIR = 8;
    /**
     * Applied as g·dt², not ½g·dt². At dt = 10 a splinter has dropped 0.011 × 100 = 1.1 blocks.
     */
    private static final float SPLINTER_GRAVITY = 0.011f;
    private static final double ORBIT_SPEED = 0.055;
    private static final int PRISM_BEAMS = 4;
    private static final double PRISM_BEND = 0.35;

    /** Per-crystal state. */
    private static final class Crystal {
        /**
         * Angle in radians at t = 0; the orbit adds ORBIT_SPEED per tick.
         */
        double orbit;
        /**
         * Random phase for the vertical bob, so the crystals don't rise and fall in step.
         */
        double bob;
        /**
         * Tilt and spin drive the slow tumble in crystalAxis; spin alternates sign by index.
         */
        double tilt;
        double spin;
        /**
         * Impact height as a fraction of the target box height, in [-0.225, 0.225).
         */
        double offY;
        int launchAt;
        int diveTicks;
        boolean pair;
        boolean shattered;
        /**
         * Set to 1 on shatter and multiplied by 0.8 each tick. It falls below the 0.03 draw
         * threshold after 16 ticks.
         */
        float flash;
        /**
         * Null until shatter; flashRingAt is the same point lifted so the ring clears the floor.
         */
        Vec3 flashAt;
        Vec3 flashRingAt;
    }

    private static final class Splinter {
        Vec3 from;
        Vec3 vel;
        int born;
        int color;
        float len;
        float width;
        double yaw;
    }

    private final List<Crystal> crystals = new ArrayList<>();
    private final List<Splinter> splinters = new ArrayList<>();
    /**
     * Floor height taken once from the target box at construction; everything ground-level is
     * measured from it.
     */
    private final double fieldY;
    /**
     * Clamped to the duration, so a shorter effect ends the glyph fade and chimes earlier.
     */
    private final int end;
    private float brow;
    private float glyphOpen;
    private float pairFlash;

    PsyshockFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.fieldY = targetBox.minY;
        this.end = Math.min(MOVE_END, durationTicks);
        buildCrystals();
    }

    private void buildCrystals() {
        for (int i = 0; i < CRYSTALS; i++) {
            Crystal c = new Crystal();
            // Spreads the eight crystals 45° apart, offset by 0.3 rad.
            c.orbit = i * (Math.PI / 4.0) + 0.3;
            c.bob = rnd.nextDouble() * Math.PI * 2.0;
            c.tilt = rnd.nextDouble() * Math.PI * 2.0;
            c.spin = (0.05 + rnd.nextDouble() * 0.05) * (i % 2 == 0 ? 1 : -1);
            c.offY = (rnd.nextDouble() - 0.5) * 0.45;
            // Indices 6 and 7 form the pair; 0–5 dive singly.
            c.pair = i >= SINGLE_SLAMS;
            c.launchAt = c.pair ? PAIR_LAUNCH : FIRST_SLAM + i * SLAM_GAP;
            c.diveTicks = c.pair ? PAIR_DIVE_TICKS : DIVE_TICKS;
            crystals.add(c);
        }
        // The pair starts opposite each other.
        crystals.get(6).orbit = 0.0;
        // Puts the pair half a turn apart, so both keep opposite bearings and launch from opposite
        // sides.
        crystals.get(7).orbit = Math.PI;
    }

    private double bodyR() {
        // AABB.getSize is the mean of the three edges. A 0.6 × 1.8 × 0.6 box gives 1.0 × 0.5 =
        // 0.5, which is raised to the 0.7 floor.
        return Math.max(0.7, targetBox.getSize() * 0.5);
    }

    private double headY() {
        // For a box 1.8 tall standing on y = 0 this is max(0.9, 1.8 − 0.216) = 1.584. The floor
        // keeps very short targets from pulling the orbit into the ground.
        return Math.max(fieldY + 0.9, targetBox.maxY - targetBox.getYsize() * 0.12);
    }

    private Vec3 aboveGround(Vec3 c, float radius) {
        // Raises a centre just enough that a flat disk of the given radius sits 0.15 above the
        // floor.
        return new Vec3(c.x, Math.max(c.y, fieldY + radius + 0.15), c.z);
    }

    private float half() {
        // Crystal half-length: bodyR × 0.85 clamped to [0.45, 1.5]. bodyR 0.7 gives 0.595.
        return (float) Math.min(1.5, Math.max(0.45, bodyR() * 0.85));
    }

    /** Where a crystal rides while it circles the target's head. */
    private Vec3 orbitAt(Crystal c, float t) {
        // With bodyR 0.7 the orbit radius is 1.87. The angle advances 0.055 rad per tick, about
        // one turn every 114 ticks.
        double r = bodyR() * 2.1 + 0.4;
        double a = c.orbit + t * ORBIT_SPEED;
        double y = headY() + Math.sin(t * 0.17 + c.bob) * 0.22;
        return new Vec3(targetCenter.x + Math.cos(a) * r, y,
                targetCenter.z + Math.sin(a) * r);
    }

    /** Impact point — where the ray from the crystal's launch bearing toward
     *  the core crosses the target box, so the shatter flash never sinks into
     *  the body. */
    private Vec3 hitPoint(Crystal c) {
        // The same bearing orbitAt has at launchAt, so the dive leaves straight inward from where
        // the crystal sits.
        double a = c.orbit + c.launchAt * ORBIT_SPEED;
        Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
        double y = targetCenter.y + c.offY * targetBox.getYsize();
        // Core height is floored 0.4 above the ground so low offY values still aim at the body.
        Vec3 core = new Vec3(targetCenter.x, Math.max(fieldY + 0.4, y), targetCenter.z);
        Vec3 from = core.add(out.scale(bodyR() * 3.0));
        // AABB.clip gives the first crossing of the segment with the slightly inflated box. If the
        // segment misses, the point sits 0.55 bodyR out from the core instead.
        return targetBox.inflate(0.05).clip(from, core)
                .orElse(core.add(out.scale(bodyR() * 0.55)));
    }

    private Vec3 crystalAt(Crystal c, float t) {
        if (t <= c.launchAt) return orbitAt(c, t);
        // k² eases the dive in. At t = 25.5 on a launch at 24 over 3 ticks, k = 0.5 and the
        // crystal is a quarter of the way. After the dive, k stays at 1, holding it on the hit
        // point.
        float k = Math.min(1f, (t - c.launchAt) / c.diveTicks);
        Vec3 from = orbitAt(c, c.launchAt);
        return from.add(hitPoint(c).subtract(from).scale(k * k));
    }

    /** Flight axis while launched, slow tumble before that. */
    private Vec3 crystalAxis(Crystal c, float t) {
        if (t > c.launchAt) {
            Vec3 run = hitPoint(c).subtract(orbitAt(c, c.launchAt));
            // Falls back to the tumble if launch and hit points coincide, where normalize would
            // have no direction.
            if (run.lengthSqr() > 1.0e-6) return run.normalize();
        }
        double a = c.tilt + t * c.spin;
        // 0.6² + 0.8² = 1, so the tumble axis leans 37° off vertical and circles it.
        return new Vec3(Math.cos(a) * 0.6, 0.8, Math.sin(a) * 0.6).normalize();
    }

    private float reveal(int index, float t) {
        // Crystal i starts at 10 + 1.2i and is fully in five ticks later. The last one, at 18.4,
        // is whole by 23.4, before the first launch at 24.
        return Math.min(1f, Math.max(0f,
                (t - (MATERIALISE_START + index * 1.2f)) / FADE_IN_TICKS));
    }

    private Vec3 splinterAt(Splinter s, float t) {
        float dt = Math.max(0f, t - s.born);
        Vec3 p = s.from.add(s.vel.scale(dt)).subtract(0, SPLINTER_GRAVITY * dt * dt, 0);
        // The clamp parks landed splinters 0.06 above the floor rather than below it.
        return new Vec3(p.x, Math.max(fieldY + 0.06, p.y), p.z);
    }

    private Vec3 splinterAxis(Splinter s, float t) {
        float dt = Math.max(0f, t - s.born);
        // Uses the unclamped height so landing is detected even though splinterAt clamps.
        Vec3 flying = s.from.add(s.vel.scale(dt)).subtract(0, SPLINTER_GRAVITY * dt * dt, 0);
        if (flying.y <= fieldY + 0.06) {
            // Landed: lies almost flat at its fixed yaw. Flying: spins 0.3 rad per tick and leans
            // upward.
            return new Vec3(Math.cos(s.yaw), 0.07, Math.sin(s.yaw)).normalize();
        }
        return new Vec3(Math.cos(s.yaw + dt * 0.3), 0.42, Math.sin(s.yaw + dt * 0.3)).normalize();
    }

    // ------------------------------ THE MOVE ------------------------------

    @Override
    protected void onTick() {
        if (age == 1) {
            // Passes LAST_IMPACT, the tick of the final impact.
            channelSelf(LAST_IMPACT);
            sound(source, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.8f, 1.5f);
            sound(source, SoundEvents.BEACON_POWER_SELECT, 0.7f, 1.7f);
            sound(ground(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 0.7f);
        }
        if (age <= THOUGHT_END) {
            // brow rises linearly to 1 at tick 9; glyphOpen follows it during this phase.
            brow = age / (float) THOUGHT_END;
            glyphOpen = brow;
            gatherSelf(0.5f);
            if (age % 3 == 0) {
                sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 1.5f + brow * 0.6f);
            }
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                // Motes start (1.5 − brow) × 0.9 out and drift inward, so the ring tightens. At
                // tick 9 they spawn 0.45 away.
                Vec3 out = aroundAim(a).add(jitter(0.25)).normalize().scale((1.5 - brow) * 0.9);
                mote(source.add(out), out.normalize().scale(-0.11), 8, 0.05f, MAGENTA, PALE, 0f, 0.96f);
            }
            // The glyph already wakes under the target while the thoughts gather.
            Vec3 g = ground();
            mote(MoveFxDraw.onFlatRing(g, (float) (bodyR() * 2.2), rnd.nextDouble() * Math.PI * 2)
                    .add(0, 0.08, 0),
                    Vec3.ZERO.add(0, 0.05, 0), 12, 0.05f, VIOLET, MAGENTA, -0.004f, 0.96f);
            // The early return keeps crystal scheduling and decay out of the thought phase.
            return;
        }
        // Holds at 1 until tick 44, then falls linearly to 0 at end. With end 60 it is 0.5 at tick
        // 52. The max(1, …) avoids dividing by zero when end ≤ 44; glyphOpen then hits 0 one tick
        // after 44.
        glyphOpen = age < GLYPH_FADE_START ? 1f
                : Math.max(0f, 1f - (age - GLYPH_FADE_START) / (float) Math.max(1, end - GLYPH_FADE_START));
        // Starting from 1, brow is 0.9ⁿ n ticks after the thought phase. It drops under drawBrow's
        // 0.03 cut at tick 43.
        brow *= 0.9f;

        if (age <= FIRST_SLAM) {
            // The summon: each crystal pushes out of the mind and finds its orbit.
            gatherSelf(0.8f);
            // Ticks 10, 12 … 24 give indices 0–7, so each crystal gets one summon burst; odd ticks
            // are skipped.
            int index = (age - MATERIALISE_START) / 2;
            if (index < CRYSTALS && (age - MATERIALISE_START) % 2 == 0) {
                Crystal c = crystals.get(index);
                Vec3 at = orbitAt(c, age);
                sound(at, SoundEvents.AMETHYST_CLUSTER_PLACE, 0.55f, 0.9f + index * 0.09f);
                sound(at, SoundEvents.GLASS_PLACE, 0.4f, 1.6f);
                for (int i = 0; i < 4; i++) {
                    Vec3 out = jitter(1.0).normalize().scale(0.8 + rnd.nextDouble() * 0.5);
                    mote(at.add(out), out.normalize().scale(-0.16), 7, 0.06f, PALE, MAGENTA, 0f, 0.93f);
                }
            }
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.3f, 1.35f);
            }
        }

        for (int i = 0; i < CRYSTALS; i++) {
            Crystal c = crystals.get(i);
            // Fires only on the exact landing tick. The shattered flag stops a repeat, and
            // crystals 6 and 7 both land at 45, in index order.
            if (!c.shattered && age == c.launchAt + c.diveTicks) shatter(c, i);
        }

        if (age == FIRST_SLAM) thrustSelf(0f);
        if (age == PAIR_LAUNCH) {
            thrustSelf(0f);
            // The pair launches together for the finale.
            sound(targetCenter, SoundEvents.WARDEN_SONIC_CHARGE, 0.7f, 1.8f);
        }
        // With end 60 the chimes fall on ticks 49 and 56.
        if (age > LAST_IMPACT && age < end && age % 7 == 0) {
            sound(ground().add(jitter(bodyR() * 2.0)), SoundEvents.AMETHYST_BLOCK_CHIME,
                    0.3f, 1.7f + rnd.nextFloat() * 0.4f);
        }
        // Decays run every tick after the thought phase. pairFlash at 0.84 per tick stays drawable
        // for 20 ticks.
        for (Crystal c : crystals) c.flash *= 0.8f;
        pairFlash *= 0.84f;
    }

    /** One crystal lands: the shatter, the flash, the splinters. */
    private void shatter(Crystal c, int index) {
        c.shattered = true;
        c.flash = 1f;
        c.flashAt = hitPoint(c);
        c.flashRingAt = aboveGround(c.flashAt, (float) (bodyR() * 1.85));
        Vec3 at = c.flashAt;
        // Only crystal 7 sets pairFlash and triggers the finale; crystal 6 hits with the heavier
        // pair sounds alone.
        boolean last = index == CRYSTALS - 1;

        if (c.pair) {
            // The pair hits heavier, and the last one adds the big blast.
            sound(at, SoundEvents.AMETHYST_CLUSTER_BREAK, 1f, 0.75f);
            sound(at, SoundEvents.ANVIL_LAND, 0.7f, 1.3f);
            if (last) {
                pairFlash = 1f;
                sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 1.5f);
                traumaNear(0.65f, 30);
                strikeTarget(1.3f, 0f, React.CRUMPLE);
                for (int i = 0; i < 12; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2.0;
                    puff(ground().add(Math.cos(a) * bodyR(), 0.1, Math.sin(a) * bodyR()),
                            new Vec3(Math.cos(a) * 0.05, 0.04, Math.sin(a) * 0.05),
                            26 + rnd.nextInt(12), 0.36f, 0.05f, HAZE, 0.3f);
                }
            }
        } else {
            sound(at, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.8f, 1.1f + index * 0.06f);
            sound(at, SoundEvents.GLASS_BREAK, 0.6f, 1.4f);
            sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.5f, 1.5f);
            traumaNear(0.18f, 22);
            strikeTarget(0.7f, 0f, React.RATTLE);
        }

        // Splinters flying back out from the break.
        int pieces = c.pair ? SPLINTERS_PER_PAIR : SPLINTERS_PER_SINGLE;
        // Splinters and motes fly outward from the body centre through the impact point, or
        // straight up if the two coincide.
        Vec3 back = at.subtract(targetCenter);
        back = back.lengthSqr() > 1.0e-6 ? back.normalize() : new Vec3(0, 1, 0);
        // Both the per-crystal count and the MAX_SPLINTERS cap bound the loop. Splinters are never
        // removed, so they keep drawing to the end.
        for (int i = 0; i < pieces && splinters.size() < MAX_SPLINTERS; i++) {
            Splinter s = new Splinter();
            s.from = at;
            // Outward 0.1–0.2 per tick plus jitter and a 0.05–0.15 lift, so pieces arc up before
            // gravity wins.
            s.vel = back.scale(0.1 + rnd.nextDouble() * 0.1).add(jitter(0.13))
                    .add(0, 0.05 + rnd.nextDouble() * 0.1, 0);
            s.born = age;
            // Sized from half(), so splinters scale with the target like the crystals do.
            s.len = half() * (0.22f + rnd.nextFloat() * 0.22f);
            s.width = s.len * 0.32f;
            s.yaw = rnd.nextDouble() * Math.PI * 2.0;
            s.color = rnd.nextBoolean() ? MAGENTA : VIOLET;
            splinters.add(s);
        }
        int motes = c.pair ? 22 : 12;
        for (int i = 0; i < motes; i++) {
            Vec3 out = back.add(jitter(0.9)).normalize();
            mote(at, out.scale(0.14 + rnd.nextDouble() * (c.pair ? 0.34 : 0.2)),
                    12 + rnd.nextInt(10), 0.06f, rnd.nextBoolean() ? CORE : MAGENTA,
                    VIOLET, 0.008f, 0.95f);
        }
    }

    // --------------------------- THE RENDERING ----------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // The drawing order runs from caster to ground to crystals to debris, with the flashes
        // last on top.
        drawBrow(buffer, cam, camLeft, camUp, t);
        drawGroundGlyph(buffer, cam, t);
        drawCrystals(buffer, cam, camLeft, camUp, t);
        drawSplinters(buffer, cam, t);
        drawFlashes(buffer, cam, camLeft, camUp, t);
    }

    /** Thoughts collecting at the caster: a ring and glyph halo, and small
     *  shards on either side of the aim. */
    private void drawBrow(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                          Vector3f camUp, float t) {
        // The 0.03 cut matches the tick brow decay falls under.
        if (brow <= 0.03f || dying) return;
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, source, 0.42f * brow, 0.05f,
                MAGENTA, 0.65f * brow * fade, 22);
        FxGeometry.glyph(buffer, cam, source.x, source.y + 0.06, source.z,
                0.26f * brow, 3, 0.05f, t * 0.22, PALE, 0.6f * brow * fade, true);
        // One vertical shard pair on each side of the aim.
        float w = 0.035f * brow;
        float h = 0.13f * brow;
        float a = 0.8f * brow * fade;
        for (int e = -1; e <= 1; e += 2) {
            // Each side's pair sits 0.16 along aroundAim(0.0) in either direction and 0.22 forward
            // along dir.
            Vec3 at = source.add(aroundAim(0.0).scale(0.16 * e)).add(dir.scale(0.22));
            FxGeometry.shard(buffer, cam, at, at.add(0, h, 0), w, VIOLET, MAGENTA, a);
            FxGeometry.shard(buffer, cam, at, at.subtract(0, h, 0), w, VIOLET, MAGENTA, a);
            // The inner core-coloured shards are 80% as tall and 40% as wide as the violet ones.
            FxGeometry.shard(buffer, cam, at, at.add(0, h * 0.8f, 0), w * 0.4f, CORE, CORE, a);
            FxGeometry.shard(buffer, cam, at, at.subtract(0, h * 0.8f, 0), w * 0.4f, CORE, CORE, a);
        }
    }

    private void drawGroundGlyph(VertexConsumer buffer, Vec3 cam, float t) {
        if (glyphOpen <= 0.02f) return;
        Vec3 g = ground();
        // The radius opens from 55% to 100% of bodyR × 2.2. For bodyR 0.7 that is 0.85 to 1.54.
        float r = (float) (bodyR() * 2.2) * (0.55f + 0.45f * glyphOpen);
        float a = glyphOpen * fade;
        // The three layers sit at 0.05, 0.06 and 0.07 above the floor so no two share a plane, and
        // the two glyphs turn in opposite directions.
        FxGeometry.glyph(buffer, cam, g.x, fieldY + 0.06, g.z, r, 8, 0.16f,
                t * 0.03, VIOLET, 0.55f * a, true);
        FxGeometry.glyph(buffer, cam, g.x, fieldY + 0.07, g.z, r * 0.68f, 4, 0.1f,
                -t * 0.05, MAGENTA, 0.45f * a, false);
        FxGeometry.ring(buffer, cam, g.x, fieldY + 0.05, g.z, r * 1.18f, 0.16f,
                PALE, 0.3f * a, 32);
    }

    private void drawCrystals(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        float half = half();
        float w = half * 0.32f;
        for (int i = 0; i < CRYSTALS; i++) {
            Crystal c = crystals.get(i);
            if (c.shattered) continue;
            float in = reveal(i, t);
            if (in <= 0.02f) continue;
            Vec3 at = crystalAt(c, t);
            Vec3 axis = crystalAxis(c, t);
            float alpha = 0.85f * in * fade;
            // Length grows from 45% to full as the crystal materialises; width also scales by in
            // below.
            float h = half * (0.45f + 0.55f * in);
            if (t > c.launchAt) {
                // The flight: a violet wake trailing the crystal into the dive.
                Vec3[] pts = new Vec3[4];
                for (int p = 0; p < pts.length; p++) {
                    // Samples t − 1.2, t − 0.8, t − 0.4 and t. Just after launch the earlier
                    // samples still come from the orbit, so the wake bends from the circle into
                    // the dive.
                    pts[p] = crystalAt(c, t - 1.2f + 1.2f * p / (pts.length - 1));
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 2.2f, w * 0.2f,
                        MAGENTA, VIOLET, 0.55f * fade, 0f);
                // A collar ring around the diving crystal.
                float collar = half * 0.9f;
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp,
                        aboveGround(at, collar), collar, 0.05f, CORE, 0.35f * fade, 20);
            }
            // The body: two tapered shards base to base, with a bright inner core.
            FxGeometry.shard(buffer, cam, at, at.add(axis.scale(h)), w * in, VIOLET, MAGENTA, alpha);
            FxGeometry.shard(buffer, cam, at, at.subtract(axis.scale(h)), w * in, VIOLET, MAGENTA, alpha);
            FxGeometry.shard(buffer, cam, at, at.add(axis.scale(h * 0.78)), w * 0.38f * in, CORE, CORE, alpha * 0.95f);
            FxGeometry.shard(buffer, cam, at, at.subtract(axis.scale(h * 0.78)), w * 0.38f * in, CORE, CORE, alpha * 0.95f);
        }
    }

    private void drawSplinters(VertexConsumer buffer, Vec3 cam, float t) {
        for (Splinter s : splinters) {
            if (t < s.born) continue;
            Vec3 at = splinterAt(s, t);
            Vec3 axis = splinterAxis(s, t);
            float alpha = 0.8f * fade * Math.max(0.25f, 1f - (t - s.born) / 40f);
            // Spans 40% behind the point and 60% ahead along the axis. Alpha falls over 40 ticks
            // to a floor of 0.25.
            FxGeometry.shard(buffer, cam, at.subtract(axis.scale(s.len * 0.4)),
                    at.add(axis.scale(s.len * 0.6)), s.width, s.color, CORE, alpha);
        }
    }

    private void drawFlashes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                             Vector3f camUp, float t) {
        for (Crystal c : crystals) {
            if (c.flash <= 0.03f || c.flashAt == null) continue;
            float spread = 1f - c.flash;
            // As flash decays from 1, the ring grows from 0.35 to 1.85 bodyR while it dims.
            float ringR = (float) (bodyR() * (0.35 + spread * 1.5));
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp,
                    c.flashRingAt == null ? c.flashAt : c.flashRingAt, ringR, 0.13f,
                    MAGENTA, 0.7f * c.flash * fade, 26);
            prismBeams(buffer, cam, c, t);
            // A small starburst at the impact point.
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, c.flashAt.x,
                    c.flashAt.y, c.flashAt.z, 0.2f * c.flash, 0.06f * c.flash, 6,
                    PALE, CORE, 0.28f * c.flash * fade, t * 0.25f);
        }
        if (pairFlash > 0.03f) {
            float spread = 1f - pairFlash;
            // The finale rings widen from 0.9 to 5.4 bodyR in the air and from 1.2 to 6.2 bodyR on
            // the ground. The shell grows from 0.7 to 2.3 bodyR as pairFlash decays.
            float ringR = (float) (bodyR() * (0.9 + spread * 4.5));
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp,
                    aboveGround(targetCenter, ringR), ringR, 0.26f, CORE, 0.6f * pairFlash * fade, 32);
            FxGeometry.ring(buffer, cam, ground().x, fieldY + 0.08, ground().z,
                    (float) (bodyR() * (1.2 + spread * 5.0)), 0.4f, VIOLET,
                    0.45f * pairFlash * fade, 36);
            // A violet hollow shell that blossoms around the body and dissolves.
            FxGeometry.sphereBand(buffer, cam, targetCenter, new Vec3(0, 1, 0),
                    (float) (bodyR() * (0.7 + spread * 1.6)), -0.15f, (float) (Math.PI / 2),
                    4, 18, VIOLET, CORE, 0.45f * pairFlash * fade, 0.15f * pairFlash * fade);
        }
    }

    /** Prism beams from a shattered crystal: a short stem runs from the impact
     *  point out to a refracting node, and from that node four rotating
     *  directions each throw two lances, bent to either side of a common
     *  incident angle. */
    private void prismBeams(VertexConsumer buffer, Vec3 cam, Crystal c, float t) {
        Vec3 out = c.flashAt.subtract(targetCenter);
        out = out.lengthSqr() > 1.0e-6 ? out.normalize() : new Vec3(0, 1, 0);
        // u and v complete an orthonormal frame with out. If out is vertical the cross product
        // vanishes and u falls back to the x axis.
        Vec3 u = out.cross(new Vec3(0, 1, 0));
        u = u.lengthSqr() > 1.0e-6 ? u.normalize() : new Vec3(1, 0, 0);
        Vec3 v = out.cross(u).normalize();
        float spread = 1f - c.flash;
        // Lances lengthen from 0.5 to 2.6 bodyR as the flash decays.
        double len = bodyR() * (0.5 + 2.1 * spread);
        float a = c.flash * fade;
        float stem = (float) (bodyR() * 0.085);
        // The refraction node hovers just out from the impact point.
        Vec3 node = c.flashAt.add(out.scale(bodyR() * 0.25));
        FxGeometry.cylinder(buffer, cam, c.flashAt, node, stem * 0.55f, stem,
                5, MAGENTA, CORE, 0.55f * a, 0.9f * a);
        for (int i = 0; i < PRISM_BEAMS; i++) {
            // The four directions sit 90° apart, rotate 0.05 rad per tick, and are offset by the
            // crystal's orbit so neighbours don't line up.
            double ang = i * (Math.PI / 2.0) + c.orbit + t * 0.05;
            Vec3 radial = u.scale(Math.cos(ang)).add(v.scale(Math.sin(ang)));
            // About 0.771 rad off the outward axis. Bending ±0.35 gives lances at about 0.42 and
            // 1.12 rad.
            double incident = Math.atan2(0.7, 0.72);
            for (int s = -1; s <= 1; s += 2) {
                double bent = incident + PRISM_BEND * s;
                // out and radial are perpendicular unit vectors, so cos/sin already give unit
                // length; normalize only trims rounding.
                Vec3 lance = out.scale(Math.cos(bent))
                        .add(radial.scale(Math.sin(bent))).normalize();
                FxGeometry.cylinder(buffer, cam, node, node.add(lance.scale(len)),
                        stem * 0.7f, 0.006f, 5, CORE, MAGENTA, 0.8f * a, 0f);
            }
        }
    }

    /** Dark underlay for the crystals that are still whole. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        float half = half();
        float w = half * 0.32f;
        for (int i = 0; i < CRYSTALS; i++) {
            Crystal c = crystals.get(i);
            if (c.shattered) continue;
            float in = reveal(i, t);
            if (in <= 0.05f) continue;
            Vec3 at = crystalAt(c, t);
            Vec3 axis = crystalAxis(c, t);
            // The dark copy is 90% as long and 80% as wide as the bright body. It only appears
            // once reveal passes 0.05, not 0.02.
            float h = half * (0.45f + 0.55f * in) * 0.9f;
            float alpha = 0.85f * in * fade;
            FxGeometry.shard(fog, cam, at, at.add(axis.scale(h)), w * 0.8f * in, MATTER, MATTER, alpha);
            FxGeometry.shard(fog, cam, at, at.subtract(axis.scale(h)), w * 0.8f * in, MATTER, MATTER, alpha);
        }
    }
}
