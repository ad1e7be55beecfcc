/*
 * Simulates and draws a timed four-phase spell effect, with every phase chosen by comparing the
 * tick age to milestones fixed in the constructor. onTick always advances the petals first. It
 * then runs the bloom, burst, report, strike, wash and settle logic, and the flags burst,
 * reported, washed and banked make each one-shot event fire a single time. The render methods only
 * read the state the tick leaves behind: bloom, shell, shellRadius, report, bank and the capped
 * petal list. renderCore draws the bright layers and renderDark draws the fog layers of the same
 * shell and floor bank.
 */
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
 * {@code MISTY_EXPLOSION}.
 *
 * <ol>
 *   <li><strong>Bloom.</strong> A pale sphere swells around the user while petals,
 *       motes and haze drift off the body.
 *   <li><strong>Burst.</strong> When the bloom ends, petals and motes burst outward
 *       and a shell starts growing from the bloom point.
 *   <li><strong>Wash.</strong> Once the shell has grown for a while the target is
 *       struck once and pressed until the wash ends.
 *   <li><strong>Settle.</strong> The shell fades, petals fall and lay down in drifts
 *       around the bloom point, and a haze bank forms on the floor.
 * </ol>
 */
final class MistyExplosionFx extends AbstractMoveFx {

    // ── Palette ──────────────────────────────────────────────────────────────
    private static final int WHITE       = 0xFFFFFFFF;
    /**
     * Colours are packed ints handed to the geometry helpers; the transparency actually drawn
     * comes from the separate float alpha arguments at each call.
     */
    private static final int PETAL_PALE  = 0xFFFFF2F7;
    private static final int PINK        = 0xFFFFC0DA;
    private static final int ROSE        = 0xFFF08CB6;
    private static final int MINT        = 0xFFC6F4DE;
    private static final int HAZE        = 0xFFF0CEDD;

    /** Reference duration in ticks — every absolute beat below is scaled by
     *  {@code duration / NOMINAL}. */
    private static final int NOMINAL = 58;
    /** Bloom ends (scaled). */
    private static final int BLOOM_N = 18;
    /**
     * Nominal gap from burst to report; the constructor keeps it at least 2 ticks.
     */
    private static final int REPORT_LAG_N = 4;
    /**
     * Nominal strike tick; the constructor keeps it at least 4 ticks after the report.
     */
    private static final int WASH_N = 32;
    /**
     * Nominal end of shell growth and target pressing; kept at least 6 ticks after the strike.
     */
    private static final int WASH_END_N = 44;
    /**
     * Nominal ticks before the end of duration at which falling settle petals stop spawning.
     */
    private static final int SETTLE_TAIL_N = 2;
    /**
     * Each petal ribbon is built from this many spine segments, with two quads per segment.
     */
    private static final int PETAL_SEGS = 5;
    /**
     * Every spawning path checks this cap, so the petal list never holds more than 60 entries.
     */
    private static final int MAX_PETALS = 60;
    /**
     * DRIFTS times DRIFT_PETALS gives at most 24 lying petals; SHELL_RINGS sets the latitude bands
     * of the inner dome and the fog shell.
     */
    private static final int BURST_PETALS = 18, DRIFTS = 6, DRIFT_PETALS = 4, SHELL_RINGS = 3;
    /**
     * Longitude slices for the shell sphere bands.
     */
    private static final int SHELL_SIDES = 20;
    /** Floor rings stacked under the growing shell. */
    private static final int FLOOR_RINGS = 3;
    /**
     * Lying petals get the full life; shed petals get 46 minus 0..11, so 35 to 46 ticks.
     */
    private static final int PETAL_LIFE = 46;
    /**
     * Top latitude passed to the sphere bands, so bands run up to the pole.
     */
    private static final float HALF_PI = 1.5707964F;
    /**
     * Sphere axis for all bands, and fallback direction when a random direction is too short to
     * normalize.
     */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    // ── State ────────────────────────────────────────────────────────────────
    /** A single drifting petal with its own orientation frame and spin. */
    private static final class Petal
    {
        /**
         * prev keeps last tick's position so rendering can interpolate; vel is the displacement
         * per tick.
         */
        Vec3 pos, prev, vel;
        /**
         * Orthonormal frame: along is the petal's length axis, and broad and curl span the plane
         * the petal twists in.
         */
        Vec3 along, curl, broad;
        double length;
        float width;
        /**
         * turn rotates broad toward curl about along; spin is added to turn every tick.
         */
        double turn, spin;
        /**
         * age counts ticks; the petal is removed on the tick age reaches life.
         */
        int age, life;
    }
    /**
     * Filled by shedPetal and layDrifts, trimmed by advancePetals, read by renderPetals.
     */
    private final List<Petal> petals = new ArrayList<>();
    /**
     * Tick milestones, computed once from duration and never changed.
     */
    private final int bloomEnd, burstAt, reportAt, washAt, washEnd, settleEnd;
    /**
     * Java runs the superclass constructor before this initializer, so targetBox is already
     * available here; onTick only ever lowers this value.
     */
    private double floorY = targetBox.minY;

    /**
     * Centre of bloom, shell, rings and settle; it follows source during the bloom and is fixed at
     * the burst.
     */
    private Vec3 bloomAt;
    private float bloom;             // 0 → 1 over the windup
    private float shell;             // 1 after the burst, decays after the wash
    private float shellRadius;
    private float report;            // ring flash, decays each tick
    private float bank;              // 0 → 1 floor haze bank during the settle
    private boolean burst, reported, washed, banked;

    /**
     * Example with duration 58: bloomEnd 18, reportAt 22, washAt 32, washEnd 44, settleEnd 56.
     * With duration 29: 9, 11, 16, 22, 28. The max calls keep the order strict for short
     * durations.
     */
    MistyExplosionFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks)
    {
        super(source, target, targetFallback, scale, durationTicks);
        bloomAt = source;
        bloomEnd  = beat(BLOOM_N);
        burstAt   = bloomEnd;
        reportAt  = burstAt + Math.max(2, beat(REPORT_LAG_N));
        washAt    = Math.max(reportAt + 4, beat(WASH_N));
        washEnd   = Math.max(washAt + 6, beat(WASH_END_N));
        settleEnd = Math.max(washEnd + 4, duration - beat(SETTLE_TAIL_N));
    }

    /** Milestone scaled to this instance's duration (nominal 58t). */
    private int beat(int nominalTicks)
    {
        // The int product is divided as a float, then rounded; for example 18 * 29 / 58 = 9. The
        // result is never below 1.
        return Math.max(1, Math.round(nominalTicks * duration / (float) NOMINAL));
    }

    /**
     * Clamps v into [0, 1]; used for the bloom and flood fractions.
     */
    private static float clamp01(float v) { return v < 0f ? 0f : v > 1f ? 1f : v; }

    private double userHeight()
    {
        // Source height above the floor plus 0.4, never below 1.2; a source 2 above the floor
        // gives 2.4. Most sizes in this class scale with it.
        return Math.max(1.2, source.y - floorY + 0.4);
    }

    /** Final shell radius — reaches past the target. */
    private float reach()
    {
        // Example: surfaceDist 3, box size 1, height 1.2 gives 3 + 1 + 1.92 + 5 = 10.92.
        return (float) (surfaceDist + targetBox.getSize() + userHeight() * 1.6 + 5.0);
    }

    /** Only the part of a shell sphere that is ABOVE the floor plane. */
    private float floorLat(Vec3 c, float r)
    {
        // A point at latitude phi sits at height h + r sin phi, so the floor cut is at -asin(h /
        // r). For h 1 and r 2 that gives about -0.52. A centre below the floor gives 0, the
        // equator.
        double h = c.y - floorY;
        // The sphere clears the floor entirely, so the band may start at the bottom pole.
        if (h >= r) return -HALF_PI;
        return (float) (-Math.asin(Math.max(0, Math.min(0.99, h / Math.max(0.1, r)))));
    }

    // ── Sim ──────────────────────────────────────────────────────────────────
    @Override
    protected void onTick()
    {
        // Tracks a target that drops lower, but never raises the floor.
        floorY = Math.min(floorY, targetBox.minY);
        // Decays before any new report sets it to 1, so the first flash frame is at full strength;
        // it falls below 0.03 after about 28 ticks.
        report *= 0.88f;
        // Runs before any spawning, so new petals start this tick exactly at their spawn point.
        advancePetals();

        // ── Bloom — grows around the user over the windup ───────────────────
        if (age <= bloomEnd)
        {
            // Keeps the bloom centred on a moving user until the burst freezes it.
            bloomAt = source;
            // Reaches 1 at age bloomEnd; with bloomEnd 18, age 9 gives 0.5.
            bloom = clamp01(age / (float) bloomEnd);
            // The argument rises from 0.35 to 0.8 as the bloom grows.
            gatherSelf(0.35f + bloom * 0.45f);
            if (age == 1)
            {
                sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.85f, 0.7f);
                sound(source, SoundEvents.BEACON_ACTIVATE, 0.6f, 1.2f);
            }
            // A bell every 4 ticks, its pitch climbing from 0.8 to 1.7 with the bloom.
            if (age % 4 == 0) sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.4f, 0.8f + bloom * 0.9f);
            if (age % 2 == 0 && petals.size() < MAX_PETALS)
            {
                // Near-zero jitter falls back to UP, which avoids normalizing a zero vector.
                Vec3 dir = jitter(1.0); dir = dir.lengthSqr() < 1e-4 ? UP : dir.normalize();
                // Spawns on a shell at 0.35 user heights with slow outward drift plus a slight
                // rise; haste 0.5 halves the motion but not the orientation.
                shedPetal(source.add(dir.scale(0.35 * userHeight())),
                        dir.scale(0.02 + rnd.nextDouble() * 0.02).add(0, 0.025, 0),
                        0.16 + rnd.nextDouble() * 0.10, 0.5f);
            }
            // motes spreading from the user as the bloom swells
            for (int i = 0; i < 2; i++)
            {
                Vec3 dir = jitter(1.0); dir = dir.lengthSqr() < 1e-4 ? UP : dir.normalize();
                // The spawn radius grows with bloom, so motes spread as the sphere swells.
                mote(source.add(dir.scale(0.45 * userHeight() * bloom)),
                        dir.scale(0.03 + rnd.nextDouble() * 0.03),
                        14 + rnd.nextInt(8), 0.055f * scale,
                        rnd.nextBoolean() ? PETAL_PALE : PINK, MINT, -0.002f, 0.97f);
            }
            // haze puffs around the user
            if (age % 2 == 0)
                puff(source.add(jitter(0.4 * userHeight())),
                        jitter(0.02).add(0, 0.02, 0), 26 + rnd.nextInt(12), 0.32f, 0.045f, HAZE, 0.22f * bloom);

            traumaNear(0.04f * bloom, 22);
            // The early return keeps every later phase from running until age passes bloomEnd.
            return;
        }

        // ── Burst — the shell starts at the bloom point ─────────────────────
        if (!burst)
        {
            // Runs on the first tick after the bloom, since burstAt equals bloomEnd.
            burst = true;
            bloomAt = source;
            bloom = 0;
            // Full shell strength; it only starts decaying after washEnd.
            shell = 1f;
            for (int i = 0; i < BURST_PETALS; i++)
            {
                Vec3 dir = jitter(1.0); dir = dir.lengthSqr() < 1e-4 ? UP : dir.normalize();
                // Up to 18 fast petals at full haste; the cap may cut this short.
                shedPetal(bloomAt.add(dir.scale(0.4 * userHeight())),
                        dir.scale(0.16 + rnd.nextDouble() * 0.16).add(0, 0.05, 0),
                        0.34 + rnd.nextDouble() * 0.26, 1f);
            }
            // The 26 burst motes all start at the bloom point.
            for (int i = 0; i < 26; i++)
            {
                Vec3 dir = jitter(1.0); dir = dir.lengthSqr() < 1e-4 ? UP : dir.normalize();
                mote(bloomAt, dir.scale(0.18 + rnd.nextDouble() * 0.26),
                        22 + rnd.nextInt(14), 0.075f * scale,
                        rnd.nextInt(4) == 0 ? MINT : PETAL_PALE, PINK, -0.001f, 0.97f);
            }
        }

        // ── Shell radius — eased growth until the wash ends ─────────────────
        float flood = clamp01((age - burstAt) / (float) Math.max(6, washEnd - burstAt));
        // The square root front-loads growth. With burstAt 18 and washEnd 44, age 24 gives flood
        // 6/26, about 0.23, and a radius of about 0.48 of reach. reach is recomputed every tick,
        // so the shell follows a moving target.
        shellRadius = reach() * (float) Math.sqrt(flood);
        // 10% decay per tick; the render guards drop the shell about 34 ticks after washEnd.
        if (age > washEnd) shell *= 0.90f;                      // the shell fades out

        // ── Report — sounds and a ring flash shortly after the burst ────────
        if (!reported && age >= reportAt)
        {
            // Set first so that later ticks past reportAt do not repeat the sounds.
            reported = true;
            report = 1f;
            sound(bloomAt, SoundEvents.BEACON_DEACTIVATE, 0.8f, 0.6f);
            sound(bloomAt, SoundEvents.NOTE_BLOCK_BELL.value(), 0.8f, 0.5f);
            sound(bloomAt, SoundEvents.GLASS_PLACE, 0.8f, 0.6f);
            traumaNear(0.30f, 34);
        }

        // ── THE STRIKE — one impact when the wash reaches the target ────────
        if (!washed && age >= washAt)
        {
            // The strike fires once, on the first tick age reaches washAt.
            washed = true;
            strikeTarget(1.7f, React.KNOCKDOWN);
            traumaNear(0.9f, 44);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 0.9f);
            sound(targetCenter, SoundEvents.SPLASH_POTION_BREAK, 0.9f, 0.6f);
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, 0.8f, 0.55f);

            for (int i = 0; i < 24; i++)
            {
                // Directions around the aim line, with jitter added before normalizing.
                Vec3 dir = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(onTargetBody(),
                        dir.scale(0.14 + rnd.nextDouble() * 0.20).add(0, 0.05, 0),
                        22 + rnd.nextInt(14), 0.07f * scale,
                        rnd.nextInt(3) == 0 ? MINT : PETAL_PALE, ROSE, -0.001f, 0.97f);
            }
            // At most six petals, and fewer if the cap is reached.
            for (int i = 0; i < 6 && petals.size() < MAX_PETALS; i++)
            {
                Vec3 dir = aroundAim(rnd.nextDouble() * Math.PI * 2);
                shedPetal(targetCenter.add(dir.scale(0.6 * targetBox.getSize())),
                        dir.scale(0.10 + rnd.nextDouble() * 0.10).add(0, 0.06, 0),
                        0.30 + rnd.nextDouble() * 0.20, 1f);
            }
        }

        // ── Victim wash — keep pressing the target until the wash ends ──────
        if (age >= washAt && age < washEnd)
        {
            // Also runs on the strike tick itself, because the range starts at washAt inclusive.
            pressTarget(0.5f);
            if (age % 4 == 0)
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 1.1f + rnd.nextFloat() * 0.4f);
        }

        // ── Settle — the haze banks and petals fall ─────────────────────────
        if (age >= washEnd)
        {
            // Rises 0.09 per tick and reaches 1 after 12 settle ticks.
            bank = Math.min(1f, bank + 0.09f);
            // Fires only on the exact tick washEnd, as the settle begins.
            if (age == washEnd)
            {
                sound(new Vec3(bloomAt.x, floorY, bloomAt.z), SoundEvents.NOTE_BLOCK_BELL.value(), 0.7f, 0.55f);
                sound(new Vec3(bloomAt.x, floorY, bloomAt.z), SoundEvents.AMETHYST_BLOCK_PLACE, 0.6f, 0.7f);
            }
            // loose petals falling near the bloom point
            if (age < settleEnd && petals.size() < MAX_PETALS)
            {
                double ang = rnd.nextDouble() * Math.PI * 2;
                // The square root of a uniform value spreads spawns evenly over a disc of radius
                // 0.2 reach.
                double rr = Math.sqrt(rnd.nextDouble()) * reach() * 0.2;
                // Petals appear 1.2 to 2.0 user heights above the floor and fall slowly.
                shedPetal(new Vec3(bloomAt.x + Math.cos(ang) * rr, floorY + userHeight() * (1.2 + rnd.nextDouble() * 0.8),
                                bloomAt.z + Math.sin(ang) * rr),
                        new Vec3(0, -0.035 - rnd.nextDouble() * 0.02, 0).add(jitter(0.012)),
                        0.22 + rnd.nextDouble() * 0.16, 0.8f);
            }
            // petal drifts lay down in a ring around the bloom point
            if (!banked && age >= washEnd + Math.max(2, (settleEnd - washEnd) / 2))
            {
                // Fires halfway through the settle and at least 2 ticks in; washEnd 44 and
                // settleEnd 56 give age 50.
                banked = true;
                layDrifts();
            }
            // drip ticks while the settle lasts
            if (age % 5 == 0)
                sound(new Vec3(bloomAt.x, floorY + 0.4, bloomAt.z), SoundEvents.GLASS_PLACE, 0.30f, 1.5f + rnd.nextFloat() * 0.4f);
            // haze puffs over the settle zone
            if (age % 3 == 0)
            {
                double ang = rnd.nextDouble() * Math.PI * 2;
                double rr = Math.sqrt(rnd.nextDouble()) * reach() * 0.2;
                puff(new Vec3(bloomAt.x + Math.cos(ang) * rr, floorY + 0.25, bloomAt.z + Math.sin(ang) * rr),
                        new Vec3(0, 0.012, 0).add(jitter(0.01)), 36 + rnd.nextInt(14), 0.46f, 0.05f, HAZE, 0.24f);
            }
        }
    }

    /** Scatter petal heaps lying flat on the floor in a ring around the bloom point. */
    private void layDrifts()
    {
        // Six heaps spaced 60 degrees apart, each nudged up to 0.5 rad and placed 0.7 to 2.0 user
        // heights out.
        for (int d = 0; d < DRIFTS; d++)
        {
            double ang = (Math.PI * 2 / DRIFTS) * d + rnd.nextDouble() * 0.5;
            double rad = userHeight() * (0.7 + rnd.nextDouble() * 1.3);
            Vec3 heap = new Vec3(bloomAt.x + Math.cos(ang) * rad, floorY + 0.06, bloomAt.z + Math.sin(ang) * rad);
            for (int i = 0; i < DRIFT_PETALS; i++)
            {
                // Returns from the whole method, so no later heap gets petals once the cap is
                // reached.
                if (petals.size() >= MAX_PETALS) return;
                double lie = rnd.nextDouble() * Math.PI * 2;
                Vec3 along = new Vec3(Math.cos(lie), 0, Math.sin(lie));
                Vec3 jit = jitter(0.35 * userHeight());
                Petal p = new Petal();
                // Each petal in a heap sits 0.012 higher than the one before, so overlapping
                // petals stack.
                p.pos = new Vec3(heap.x + jit.x, floorY + 0.06 + i * 0.012, heap.z + jit.z);
                p.prev = p.pos;
                p.vel = Vec3.ZERO;
                p.along = along;
                // broad is the horizontal perpendicular of along, and with curl UP the frame lies
                // flat.
                p.broad = new Vec3(-along.z, 0, along.x);
                p.curl = UP;                   // lying flat on the floor
                // Sized by the same height rule as shedPetal.
                p.length = (0.22 + rnd.nextDouble() * 0.14) * Math.max(1.0, userHeight() * 0.9);
                p.width = (float) (p.length * 0.42);
                p.turn = 0;
                p.spin = 0;                   // no spin while lying
                // Age starts at 0, so lying petals last the full 46 ticks.
                p.life = PETAL_LIFE;
                petals.add(p);
            }
        }
    }

    // ── Petals ───────────────────────────────────────────────────────────────
    private void shedPetal(Vec3 at, Vec3 vel, double length, float haste)
    {
        if (petals.size() >= MAX_PETALS) return;
        Petal p = new Petal();
        p.pos = at;
        p.prev = at;
        // haste scales only the motion; the orientation below uses the unscaled velocity.
        p.vel = vel.scale(haste);
        Vec3 along = vel.lengthSqr() < 1e-6 ? UP : vel.normalize();
        // Swaps the reference axis when along is nearly vertical, so the cross product stays well
        // defined.
        Vec3 ref = Math.abs(along.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        p.along = along;
        p.broad = along.cross(ref).normalize();
        // broad and curl are both perpendicular to along and to each other, which completes the
        // frame.
        p.curl = along.cross(p.broad).normalize();
        p.length = length * Math.max(1.0, userHeight() * 0.9);  // scaled with the user's height
        p.width = (float) (p.length * 0.42);
        p.turn = rnd.nextDouble() * Math.PI * 2;
        // Random spin of up to plus or minus 0.07 rad per tick.
        p.spin = (rnd.nextDouble() - 0.5) * 0.14;
        p.life = PETAL_LIFE - rnd.nextInt(12);
        petals.add(p);
    }

    private void advancePetals()
    {
        // The explicit iterator lets expired petals be removed during the loop.
        Iterator<Petal> it = petals.iterator();
        while (it.hasNext())
        {
            Petal p = it.next();
            p.prev = p.pos;
            // Gravity is applied first, then 4.5% drag per tick.
            p.vel = p.vel.add(0, -0.0045, 0).scale(0.955); // light gravity with drag
            p.pos = p.pos.add(p.vel);
            p.turn += p.spin;
            // Petals land on a plane 0.06 above the floor, which is the same height the drifts lie
            // at.
            if (p.pos.y <= floorY + 0.06)
            {
                p.pos = new Vec3(p.pos.x, floorY + 0.06, p.pos.z);
                // Landing stops vertical motion and keeps 40% of the horizontal slide.
                p.vel = p.vel.multiply(0.4, 0, 0.4);
            }
            // Increments first, so a petal with life 46 gets exactly 46 advances.
            if (++p.age >= p.life) it.remove();
        }
    }

    // ── Render ───────────────────────────────────────────────────────────────
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t)
    {
        // Nothing is drawn while dying.
        if (dying) return;
        renderBloom(buffer, cam, camLeft, camUp, t);
        renderShellEdge(buffer, cam, camLeft, camUp, t);
        renderFloorRings(buffer, cam, t);
        renderPetals(buffer, cam, t);
    }

    /** The user's own bloom — drawn at the body before the shell exists. */
    private void renderBloom(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t)
    {
        // The bloom is drawn only before the burst, and not at all while it is nearly zero.
        if (!burst && bloom > 0.02f)
        {
            // Grows from 0.55 to about 0.85 user heights at full bloom.
            float r = (float) (0.55 * userHeight() * (1 + bloom * 0.55));
            // Drawn from the floor cut up to the pole, with a brighter inner core drawn next.
            FxGeometry.sphereBand(buffer, cam, bloomAt, UP, r, floorLat(bloomAt, r),
                    HALF_PI, 3, 14, PINK, PETAL_PALE, 0.24f * bloom * fade, 0.40f * bloom * fade);
            FxGeometry.sphereBand(buffer, cam, bloomAt, UP, r * 0.48f, floorLat(bloomAt, r * 0.48f),
                    (float) (Math.PI / 2), 2, 12, PETAL_PALE, WHITE, 0.55f * bloom * fade, 0.75f * bloom * fade);
            // camera-facing ring around the bloom
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, bloomAt, r * 1.25f, 0.10f * scale, MINT, 0.35f * bloom * fade, 26);
        }
    }

    /** The growing shell surface and the report ring flash. */
    private void renderShellEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t)
    {
        // Skips a faded or not-yet-grown shell.
        if (!burst || shell <= 0.03f || shellRadius <= 0.3f) return;
        // The shell surface — only the part above the floor.
        float sl = floorLat(bloomAt, shellRadius);
        // A thin band only 0.18 rad tall, so it marks the shell's edge where the sphere meets the
        // floor.
        FxGeometry.sphereBand(buffer, cam, bloomAt, UP, shellRadius, sl, sl + 0.18f, 1, SHELL_SIDES,
                MINT, PETAL_PALE, 0.42f * shell * fade, 0.18f * shell * fade);
        // faint inner dome
        FxGeometry.sphereBand(buffer, cam, bloomAt, UP, shellRadius * 0.98f, sl, 1.4f, SHELL_RINGS, SHELL_SIDES,
                PINK, PETAL_PALE, 0.10f * shell * fade, 0.04f * shell * fade);
        // Report flash — a ring that widens as the report decays.
        if (report > 0.03f)
        {
            // Widens from half the shell radius at report 1 to three quarters at report 0.5.
            float rr = shellRadius * (0.5f + (1f - report) * 0.5f);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, bloomAt, rr, 0.22f * scale, WHITE, 0.55f * report * fade, 32);
            FxGeometry.sphereBand(buffer, cam, bloomAt, UP, rr * 0.5f, floorLat(bloomAt, rr * 0.5f),
                    (float) (Math.PI / 2), 2, 14, WHITE, PETAL_PALE, 0.30f * report * fade, 0.14f * report * fade);
        }
    }

    /** Stacked floor rings tracking the shell radius. */
    private void renderFloorRings(VertexConsumer buffer, Vec3 cam, float t)
    {
        // Shares the shell's visibility rule, apart from the radius check.
        if (!burst || shell <= 0.03f) return;
        for (int i = 0; i < FLOOR_RINGS; i++)
        {
            // Radii 1, 0.74 and 0.48 of the shell, widths 0.45 to 0.85, fainter going inward, with
            // alternating colours.
            float k = 1f - i * 0.26f;
            FxGeometry.ring(buffer, cam, bloomAt.x, floorY + 0.06 + i * 0.01,
                    bloomAt.z, shellRadius * k, 0.45f + i * 0.20f,
                    i % 2 == 0 ? ROSE : PETAL_PALE, (0.40f - i * 0.09f) * shell * fade, 36);
        }
        // a ring around the haze bank during the settle
        if (bank > 0.03f)
            FxGeometry.ring(buffer, cam, bloomAt.x, floorY + 0.07, bloomAt.z,
                    (float) (1.4 * userHeight()), 0.40f, PINK, 0.35f * bank * fade, 28);
    }

    private void renderPetals(VertexConsumer buffer, Vec3 cam, float t)
    {
        // Fraction of the current tick, clamped to [0, 1], used to interpolate motion.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Petal p : petals)
        {
            // Remaining life fraction; nearly expired petals are skipped, and opacity falls from
            // 0.9 to 0.35.
            float k = 1f - p.age / (float) p.life;
            if (k <= 0.02f) continue;
            Vec3 at = p.prev.lerp(p.pos, pt);
            double turn = p.turn + p.spin * pt;
            // broad and lift are broad and curl rotated by turn about along, so they stay
            // perpendicular.
            Vec3 broad = p.broad.scale(Math.cos(turn)).add(p.curl.scale(Math.sin(turn)));
            Vec3 lift = p.broad.scale(-Math.sin(turn)).add(p.curl.scale(Math.cos(turn)));
            petal(buffer, cam, at, p.along, broad, lift, p.length, p.width,
                    PINK, PETAL_PALE, (0.35f + 0.55f * k) * fade);
        }
    }

    /** Gently-cupped ribbon petal. */
    private static void petal(VertexConsumer buffer, Vec3 cam, Vec3 root, Vec3 along,
                              Vec3 broad, Vec3 lift, double length, float width,
                              int rootColor, int tipColor, float alpha)
    {
        // The spine runs from the root along along, widening sideways along broad and arching
        // along lift.
        final int segs = PETAL_SEGS;
        Vec3 spinePrev = root;
        double wPrev = 0, liftPrev = 0;
        for (int i = 1; i <= segs; i++)
        {
            double u = i / (double) segs;
            // Zero at both ends and widest where u^0.65 is 0.5, about a third of the way along.
            double taper = Math.sin(Math.pow(u, 0.65) * Math.PI);
            Vec3 spine = root.add(along.scale(length * u));
            double w = width * taper;
            // The arch peaks at 0.35 width mid-petal and gives the cupped shape.
            double rise = width * 0.35 * Math.sin(u * Math.PI);
            Vec3 a = spinePrev.add(lift.scale(liftPrev));
            Vec3 b = spine.add(lift.scale(rise));
            // With five segments, u - 0.2 is the previous segment's u, so colours meet seamlessly;
            // at the root it is 0.
            int c0 = FxGeometry.lerpColor(rootColor, tipColor, (float) (u - 0.2));
            int c1 = FxGeometry.lerpColor(rootColor, tipColor, (float) u);
            // Mirrors one quad to each side of the spine; the outer edges use 45% alpha, so the
            // centre reads brighter.
            for (int side = -1; side <= 1; side += 2)
            {
                Vec3 e0 = spinePrev.add(broad.scale(wPrev * side));
                Vec3 e1 = spine.add(broad.scale(w * side));
                FxGeometry.quadShaded(buffer, cam, a.x, a.y, a.z, c0, alpha,
                        b.x, b.y, b.z, c1, alpha, e1.x, e1.y, e1.z, c1, alpha * 0.45f,
                        e0.x, e0.y, e0.z, c0, alpha * 0.45f);
            }
            // Carries the spine point, width and arch forward, so each segment's start matches the
            // last one's end.
            spinePrev = spine;
            wPrev = w;
            liftPrev = rise;
        }
    }

    // ── Darkness window — haze shell ─────────────────────────────────────────
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t)
    {
        // Fog layers are skipped while dying, the same as the bright layers.
        if (dying) return;
        if (burst && shell > 0.03f && shellRadius > 0.3f)
        {
            // Same floor cut as the bright shell, so the fog sits just inside it above the floor.
            float sl = floorLat(bloomAt, shellRadius);
            FxGeometry.sphereBand(fog, cam, bloomAt, UP, shellRadius * 0.96f, sl,
                    1.35f, SHELL_RINGS, SHELL_SIDES, HAZE, PETAL_PALE, 0.26f * shell * fade, 0.10f * shell * fade);
            float rr = shellRadius * 0.55f;        // a second pale layer nested in the shell
            FxGeometry.sphereBand(fog, cam, bloomAt, UP, rr, floorLat(bloomAt, rr), 1.35f,
                    2, 14, HAZE, HAZE, 0.18f * shell * fade, 0.07f * shell * fade);
        }
        if (bank > 0.03f)
        {
            // Centred just above the floor, so floorLat gives a cut near the equator and the band
            // hugs the ground.
            Vec3 foot = new Vec3(bloomAt.x, floorY + 0.03, bloomAt.z);
            // Spreads out to 2.5 user heights as bank rises to 1.
            float r = (float) (2.5 * userHeight()) * bank;
            FxGeometry.sphereBand(fog, cam, foot, UP, r, floorLat(foot, r), floorLat(foot, r) + 0.20f,
                    1, 22, HAZE, HAZE, 0.26f * bank * fade, 0.08f * bank * fade);
        }
    }
}
