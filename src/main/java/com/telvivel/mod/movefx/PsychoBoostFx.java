/*
 * Runs a timed move effect in five beats: the rings wind up, the stack collapses and fires, the
 * lance strikes, the rings burn out, and the move ends. onTick advances the once-only flags fired,
 * struck and burnt, sets the decaying envelopes muzzle and burst, and spawns particles and sounds.
 * The render overrides redraw everything from the time t they are given, so ticks and frames stay
 * in step. Both sides use the same pure helpers for ring layout, lance fade and shard motion. The
 * only objects kept between ticks are the impact shards, which onTick adds and later removes.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Psycho Boost: a stack of seven spinning rings winds up around the user,
 *  collapses and fires a lance at the target. On impact the lance bursts and
 *  shatters into spinning slivers, and afterwards the spent rings break apart
 *  and burn out. */
final class PsychoBoostFx extends AbstractMoveFx
{
    // Palette
    private static final int MAGENTA = 0xFFF23CDA, ROSE = 0xFFFF8CEC, PALE = 0xFFFFD9FA, WHITE = 0xFFFFF4FF;
    private static final int DARK = 0xFF10041A, HAZE = 0xFF2A0F33;

    /** Nominal tick budget; the beats are rescaled to the actual duration. */
    private static final int NOMINAL = 58;

    /**
     * Beat positions on the nominal 58-tick scale. The constructor rescales them with beat() and
     * then enforces minimum gaps between them.
     */
    private static final int OVERLOAD_N = 18, RELEASE_N = 18, COLLAPSE_TICKS = 2;
    private static final int IMPACT_N = 32, BURN_N = 42, MOVE_END_N = 58;

    /**
     * Counts of rings, polygon sides, copies and pieces used by the draw loops. Changing one
     * changes only how many shapes are emitted, not the timing.
     */
    private static final int RINGS = 7;
    private static final int RING_SIDES = 8;
    private static final int BLUR_COPIES = 3;
    private static final int BOW_ARCS = 3;
    private static final int TRAVEL_GLYPHS = 6;
    private static final int GLYPH_SIDES = 8;
    private static final int LANCE_SIDES = 14;
    private static final int CORE_SIDES = 10;
    private static final int BROKEN_RINGS = 4;
    private static final int CRACK_PIECES = 3;
    private static final int ARC_SEGMENTS = 3;
    private static final int ARC_TUBE_SIDES = 4;
    private static final int SHARDS = 16;
    /**
     * Shard lifetime in ticks. onTick prunes shards older than this, and drawShards hides them
     * once their life fraction passes 1.
     */
    private static final int SHARD_LIFE = 26;
    private static final int BURST_HOOPS = 4;
    private static final int EVERT_RIBS = 10;

    /** Self-bloom rotation: base rad/tick plus quadratic windup acceleration. */
    private static final double SPIN_BASE = 0.12, SPIN_WIND = 0.010;

    /**
     * One lance fragment. It is launched once, stays immutable, and is evaluated each frame by
     * shardAt (position) and drawShards (spin and fade). born holds the tick it was created and is
     * the origin for all of its motion.
     */
    private static final class Shard
    {
        Vec3 pos, vel, axis;
        double from, span, spin;
        float radius, tube;
        int born, color;
    }

    // Lifecycle beats, in ticks.
    private final int overloadEnd, releaseAt, impactAt, burnAt, moveEnd;

    /**
     * Live fragments only. The list is filled by shatterLance and emptied by the removeIf at the
     * end of onTick.
     */
    private final List<Shard> shards = new ArrayList<>();
    /**
     * Per-ring tilt and phase for the burnout rings. They are filled once from a fixed-seed
     * Random, so the crack layout is the same on every play of the move.
     */
    private final double[] crackTilt = new double[BROKEN_RINGS];
    private final double[] crackPhase = new double[BROKEN_RINGS];
    /**
     * Floor height, taken as the bottom of the target's box. Rings, shards and guide arcs are
     * clamped or culled against it.
     */
    private final double fieldY;

    /**
     * Lance origin, frozen on the fire tick. Before firing it is null, and lanceFrom falls back to
     * mouth().
     */
    private Vec3 muzzleAt;
    /**
     * muzzle and burst jump to 1 on their one-shot tick and decay geometrically each tick.
     * overload tracks windup progress only up to overloadEnd.
     */
    private float overload, muzzle, burst;
    private boolean fired, struck, burnt;

    PsychoBoostFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks)
    {
        super(source, target, targetFallback, scale, durationTicks);
        // The floor has to be read before any beat-dependent geometry is used.
        this.fieldY = targetBox.minY;

        // Worked example with duration 29: overloadEnd 9, releaseAt max(2,9)=9, impactAt
        // max(15,16)=16, burnAt max(22,21)=22, moveEnd max(32,29)=32. The max floors keep
        // overloadEnd ≤ releaseAt < impactAt < burnAt < moveEnd even for very short durations.
        overloadEnd = beat(OVERLOAD_N);
        releaseAt = Math.max(COLLAPSE_TICKS, beat(RELEASE_N));
        impactAt = Math.max(releaseAt + 6, beat(IMPACT_N));
        burnAt = Math.max(impactAt + 6, beat(BURN_N));
        moveEnd = Math.max(burnAt + 10, beat(MOVE_END_N));

        // The fixed seed is separate from the shared rnd, so the burnout geometry does not vary
        // between runs.
        Random seeded = new Random(6421L);
        for (int i = 0; i < BROKEN_RINGS; i++)
        {
            crackTilt[i] = (seeded.nextDouble() - 0.5) * 0.9;
            crackPhase[i] = seeded.nextDouble() * Math.PI * 2.0;
        }
    }

    /* ======================= shared geometry ======================= */

    private int beat(int nominal)
    {
        // Scales a nominal tick to the real duration and rounds it, never below 1. Because of that
        // floor, wind() never divides by zero. Example: nominal 18, duration 29 gives
        // round(9.0)=9.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** Height of the user above the target's floor. */
    private double userHeight()
    {
        // Floored at 1.2 so the rings stay visible when the user stands at or below the target's
        // floor. Example: source 1.5 above the floor gives 1.9.
        return Math.max(1.2, source.y - fieldY + 0.4);
    }

    /** Character-sized ring radius; everything self-scaling keys off this. */
    private float ringBase()
    {
        // With userHeight 1.9: max(0.45, 0.57) = 0.57.
        return (float) Math.max(0.45, userHeight() * 0.30);
    }

    /** Centre-to-centre spacing of the ring stack. */
    private double ringGap()
    {
        // With userHeight 1.9: max(0.14, 0.19) = 0.19 between adjacent ring centres.
        return Math.max(0.14, userHeight() * 0.10);
    }

    /** Windup progress 0..1. */
    private float wind(float t)
    {
        // Negative t is clamped to 0. Past overloadEnd the result stays at 1.
        return Math.min(1F, Math.max(0F, t) / overloadEnd);
    }

    /** Accumulated spin angle of the self-blooms, frozen at release. */
    private double stackSpin(float t)
    {
        // Time is capped at releaseAt, so the angle stops growing once the stack releases.
        // Example: k=10 gives 0.12*10 + 0.01*100 = 2.2 rad.
        double k = Math.min(t, releaseAt);
        return SPIN_BASE * k + SPIN_WIND * k * k;
    }

    /** Current motion-blur smear between the blur copies, in radians. */
    private double blurSpread(float t)
    {
        // Reduces to 0.096 + 0.016*k radians, which reaches the 0.55 cap at about k=28.4. Example:
        // k=10 gives 0.256.
        return Math.min(0.55, 0.02 * (SPIN_BASE + 0.02 * Math.min(t, releaseAt)) * 40.0);
    }

    /** 0 while the overload hovers, rising to 1 as the stack tumbles into the
     *  user's back at release. */
    private float collapse(float t)
    {
        // COLLAPSE_TICKS is 2, so one tick after release the value is 0.5, and it reaches 1 two
        // ticks after release.
        if (t < releaseAt)
        {
            return 0F;
        }
        return Math.min(1F, (t - releaseAt) / COLLAPSE_TICKS);
    }

    /** Centre of self-bloom {@code i} of 0..RINGS-1 (3 = the user's centre);
     *  the stack collapses toward it at release. */
    private Vec3 ringCentre(int i, float t)
    {
        // Ring 3 sits at offset 0. With a gap of 0.19, ring 0 sits 0.57 below the user and ring 6
        // sits 0.57 above. Multiplying by (1 - collapse) pulls every ring onto the user's height.
        double offset = (i - 3.0) * ringGap();
        double y = source.y + offset * (1.0 - collapse(t));
        // Keeps the lowest rings at least 0.3 above the floor.
        return new Vec3(source.x, Math.max(fieldY + 0.3, y), source.z);
    }

    /** Self-bloom radius; larger toward the middle of the stack, growing with
     *  the windup and shrinking as the stack collapses. */
    private float ringRadius(int i, float t)
    {
        // mid is 3, so profile runs from 0.65 at either end to 1 at ring 3.
        double mid = (RINGS - 1) / 2.0;
        double profile = 1.0 - 0.35 * Math.abs(i - mid) / mid;
        // The windup factor grows from 0.45 to 1, and a full collapse leaves 8 percent. Example:
        // base 0.57, ring 3, fully wound, no collapse gives 0.57.
        return (float) (ringBase() * profile * (0.45 + 0.55 * wind(t)) * (1.0F - collapse(t) * 0.92F));
    }

    /**
     * Returns the frozen muzzle point after firing, so the lance does not follow the user's later
     * motion.
     */
    private Vec3 lanceFrom()
    {
        return muzzleAt != null ? muzzleAt : mouth();
    }

    /**
     * Floored at 0.35. The lance, muzzle flash, claws and shard sizes all scale from this value.
     */
    private float lanceRadius()
    {
        return (float) Math.max(0.35, userHeight() * 0.26);
    }

    /** Lance envelope; nothing until the stack has collapsed. */
    private float lanceAlpha(float t)
    {
        // The lance stays dark for the two collapse ticks after release. It then fades in over 2
        // ticks, and fades out over 4 ticks after impactAt.
        if (dying || t < releaseAt + 2)
        {
            return 0F;
        }
        float in = Math.min(1F, (t - releaseAt - 2F) / 2F);
        float out = t <= impactAt ? 1F : Math.max(0F, 1F - (t - impactAt) / 4F);
        return in * out * fade;
    }

    /** Lifts a centre so a ring of the given radius stays above the floor. */
    private Vec3 aboveFloor(Vec3 c, float radius)
    {
        // Example: fieldY 64 and radius 0.8 raise any centre below 64.95 up to 64.95.
        return new Vec3(c.x, Math.max(c.y, fieldY + radius + 0.15), c.z);
    }

    private Vec3 shardAt(Shard s, float t)
    {
        // Clamping dt to 0 stops a frame time before born from running the motion backwards.
        float dt = Math.max(0F, t - s.born);
        // Straight-line motion plus a downward drop of 0.004*dt². After 10 ticks the drop is 0.4.
        return s.pos.add(s.vel.scale(dt)).subtract(0, 0.004 * dt * dt, 0);
    }

    /* ======================= simulation ======================= */

    @Override
    protected void onTick()
    {
        // Per-tick decay: burst falls below drawBurst's 0.03 cutoff after about 26 ticks, and
        // muzzle falls below its cutoff after about 28.
        muzzle *= 0.88F;
        burst *= 0.87F;

        // The windup branch returns early, so nothing below runs before the overload ends. The
        // shard pruning is skipped too, but no shards exist yet.
        if (age <= overloadEnd)
        {
            overload = wind(age);
            // Reels in, vibrating harder as the overstrain climbs.
            gatherSelf(0.4F + overload * 0.6F);

            // Opening sounds play on exactly one tick.
            if (age == 1)
            {
                sound(source, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 1F, 0.8F);
                sound(source, SoundEvents.BEACON_ACTIVATE, 0.7F, 1.55F);
                sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7F, 0.9F);
            }
            if (age % 2 == 0)
            {
                // Pitch climbs with overload. The bell goes from 0.9 to 1.95 over the windup.
                sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35F, 0.9F + overload * 1.05F);
            }
            if (age % 3 == 0)
            {
                sound(source, SoundEvents.NOTE_BLOCK_PLING.value(), 0.3F, 0.8F + overload * 1.15F);
            }

            // Overload strain spinning off random rings.
            for (int i = 0; i < 3; i++)
            {
                int k = rnd.nextInt(RINGS);
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 c = ringCentre(k, age);
                float r = ringRadius(k, age);
                // A random point on the rim of a random ring. Its velocity (-sin a, 0, cos a) runs
                // tangent to the rim, so the mote appears to be flung off by the spin.
                Vec3 at = new Vec3(c.x + Math.cos(a) * r, c.y, c.z + Math.sin(a) * r);
                mote(at, new Vec3(-Math.sin(a), 0, Math.cos(a)).scale(0.10 + overload * 0.18),
                        8, 0.05F, rnd.nextBoolean() ? MAGENTA : ROSE, PALE, 0F, 0.94F);
            }
            if (age % 4 == 0)
            {
                puff(source.add(jitter(ringBase() * 1.4)), jitter(0.02).add(0, 0.02, 0),
                        18 + rnd.nextInt(8), 0.26F, 0.03F, HAZE, 0.18F * overload);
            }
            traumaNear(0.04F * overload, 26);
            return;
        }

        // Runs on the first tick after overloadEnd. The fired flag makes the muzzle capture and
        // the burst of sounds happen once.
        if (!fired)
        {
            fired = true;
            // The stack snaps shut and the lance fires from the user.
            muzzleAt = mouth();
            muzzle = 1F;
            thrustSelf(0F);

            sound(muzzleAt, SoundEvents.WARDEN_SONIC_BOOM, 1F, 1.35F);
            sound(muzzleAt, SoundEvents.GENERIC_EXPLODE.value(), 0.9F, 1.6F);
            sound(muzzleAt, SoundEvents.EVOKER_CAST_SPELL, 0.9F, 0.75F);
            sound(muzzleAt, SoundEvents.BEACON_POWER_SELECT, 0.8F, 1.45F);
            traumaNear(0.35F, 36);

            // Collapse detonation around the muzzle.
            for (int i = 0; i < 24; i++)
            {
                // Random directions around the aim, blurred by jitter and normalized. The motes
                // start just outside ringBase*0.8 and are nudged backward against dir.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.3)).normalize();
                mote(muzzleAt.add(out.scale(ringBase() * 0.8)),
                        out.scale(0.16 + rnd.nextDouble() * 0.16).subtract(dir.scale(0.1)),
                        12 + rnd.nextInt(8), 0.06F,
                        WHITE, MAGENTA, 0F, 0.95F);
            }
        }

        // Lance-travel phase. It still runs on the fire tick, since impactAt is at least
        // releaseAt+6.
        if (age < impactAt)
        {
            braceSelf(0.9F);
            pressTarget(0.9F);

            if (age % 2 == 0)
            {
                sound(impactPoint, SoundEvents.NOTE_BLOCK_BELL.value(), 0.3F, 1.75F);
            }
            if (age % 3 == 0)
            {
                sound(lanceFrom().lerp(impactPoint, 0.5), SoundEvents.ENDER_EYE_DEATH, 0.4F, 1.5F);
            }
            for (int i = 0; i < 3; i++)
            {
                double along = rnd.nextDouble();
                // Motes are spawned at a uniformly random fraction along the lance, on a shell
                // just inside its radius, and pushed forward along dir.
                Vec3 on = lanceFrom().lerp(impactPoint, along);
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(lanceRadius() * 0.9);
                mote(on.add(out), dir.scale(0.4).add(out.normalize().scale(0.05)),
                        9 + rnd.nextInt(5), 0.06F, rnd.nextInt(3) == 0 ? WHITE : ROSE, MAGENTA,
                        0F, 0.97F);
            }
        }

        // One-shot impact. Because the check is >= rather than ==, it still fires if a tick lands
        // past impactAt.
        if (!struck && age >= impactAt)
        {
            struck = true;
            burst = 1F;

            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1F, 1.1F);
            sound(impactPoint, SoundEvents.GLASS_BREAK, 1F, 0.7F);
            sound(impactPoint, SoundEvents.ELDER_GUARDIAN_CURSE, 0.8F, 1.5F);
            sound(impactPoint, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.9F, 1.7F);
            traumaNear(0.72F, 38);

            strikeTarget(1.7F, AbstractMoveFx.React.WOOZY);
            // Shards are born on this tick, and their motion and fade are measured from this age.
            shatterLance();

            for (int i = 0; i < 40; i++)
            {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(impactPoint, out.scale(0.22 + rnd.nextDouble() * 0.36).add(dir.scale(0.08)),
                        16 + rnd.nextInt(12), 0.07F, rnd.nextBoolean() ? WHITE : MAGENTA, ROSE,
                        0.008F, 0.95F);
            }
            for (int i = 0; i < 12; i++)
            {
                puff(onTargetBody(), jitter(0.06).add(0, 0.04, 0), 26 + rnd.nextInt(12),
                        0.4F, 0.05F, HAZE, 0.32F);
            }
        }

        // Lingering motes on the target, every third tick from impact until moveEnd.
        if (struck && age % 3 == 0 && age < moveEnd)
        {
            mote(onTargetBody(), jitter(0.03).add(0, 0.03, 0), 14, 0.05F, ROSE, MAGENTA,
                    -0.003F, 0.96F);
        }

        // One-shot start of the burnout. drawBurnout keys its progress off burnAt from this tick
        // on.
        if (!burnt && age >= burnAt)
        {
            burnt = true;
            swaySelf(2, 16F);
            sound(source, SoundEvents.BEACON_DEACTIVATE, 0.9F, 0.6F);
            sound(source, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.85F, 0.65F);
            sound(source, SoundEvents.GLASS_BREAK, 0.5F, 1.3F);
            for (int i = 0; i < 16; i++)
            {
                mote(source.add(jitter(ringBase() * 1.2)),
                        new Vec3(0, -0.05 - rnd.nextDouble() * 0.05, 0).add(jitter(0.04)),
                        18 + rnd.nextInt(10), 0.055F, MAGENTA, HAZE, 0.004F, 0.96F);
            }
        }
        // Ongoing burnout debris until moveEnd. It is gated on burnt, so it starts no earlier than
        // the one-shot above.
        if (burnt && age < moveEnd)
        {
            if (age % 5 == 0)
            {
                sound(source, SoundEvents.GLASS_BREAK, 0.35F, 0.55F + rnd.nextFloat() * 0.2F);
            }
            if (age % 2 == 0)
            {
                puff(source.add(jitter(ringBase())), new Vec3(0, 0.03, 0).add(jitter(0.02)),
                        28 + rnd.nextInt(12), 0.32F, 0.045F, HAZE, 0.26F);
            }
        }

        // Runs every tick after the windup. It drops fragments older than 26 ticks, which matches
        // the point where drawShards would hide them.
        shards.removeIf(s -> age - s.born > SHARD_LIFE);
    }

    /** Breaks the lance into spinning ring slivers flung out from the impact
     *  point. */
    private void shatterLance()
    {
        // Each shard starts max(0.4, 30 percent of the target size) out from the impact point. Its
        // velocity carries it outward, slightly forward along dir and slightly up.
        for (int i = 0; i < SHARDS; i++)
        {
            Shard s = new Shard();
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.45)).normalize();
            s.pos = impactPoint.add(out.scale(Math.max(0.4, targetBox.getSize() * 0.3)));
            s.vel = out.scale(0.16 + rnd.nextDouble() * 0.22).add(dir.scale(0.05)).add(0, 0.04, 0);

            s.axis = jitter(1.0).normalize();
            // A near-zero jitter would leave no usable spin axis, so the axis falls back to up.
            if (s.axis.lengthSqr() < 1.0E-4)
            {
                s.axis = new Vec3(0, 1, 0);
            }
            s.from = rnd.nextDouble() * Math.PI * 2;
            // The arc covers 0.6 to 1.7 rad of its circle, and spin changes its start by up to
            // ±0.15 rad per tick.
            s.span = 0.6 + rnd.nextDouble() * 1.1;
            s.radius = lanceRadius() * (0.7F + rnd.nextFloat() * 0.9F);
            s.tube = lanceRadius() * (0.07F + rnd.nextFloat() * 0.06F);
            s.spin = (rnd.nextDouble() - 0.5) * 0.3;
            s.born = age;
            s.color = rnd.nextBoolean() ? MAGENTA : ROSE;
            shards.add(s);
        }
    }

    /* ======================= rendering ======================= */

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t)
    {
        // Every draw method guards its own phase, so this sequence can run unchanged at any t.
        drawStack(buffer, cam, camLeft, camUp, t);
        drawLance(buffer, cam, camLeft, camUp, t);
        drawBurst(buffer, cam, camLeft, camUp, t);
        drawShards(buffer, cam, t);
        drawBurnout(buffer, cam, camLeft, camUp, t);
    }

    /** The overloaded ring stack: each ring drawn as motion-blurred copies
     *  smeared along its spin, wrapped in drifting guide arcs, until the
     *  stack has fully collapsed. */
    private void drawStack(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           float t)
    {
        // Stops drawing once a full collapse has happened after firing. By then ringRadius has
        // shrunk to 8 percent anyway.
        if (fired && collapse(t) >= 1F)
        {
            return;
        }
        if (dying)
        {
            return;
        }
        float w = wind(t);
        double spin = stackSpin(t);
        double spread = blurSpread(t);
        // Brightness is halved across the collapse as the rings shrink.
        float base = 0.75F * fade * (1F - collapse(t) * 0.5F);

        for (int i = 0; i < RINGS; i++)
        {
            Vec3 c = ringCentre(i, t);
            float r = ringRadius(i, t);
            // Skips rings too small to show. At full collapse, the end rings drop below this
            // threshold first.
            if (r <= 0.04F)
            {
                continue;
            }
            // Even rings spin one way and odd rings the other, at speed factors from 0.8 to 1.16,
            // so neighbouring rings appear to counter-rotate.
            double own = spin * (i % 2 == 0 ? 1 : -1) * (0.8 + 0.06 * i);

            for (int b = 0; b < BLUR_COPIES; b++)
            {
                // The three copies sit at -spread, 0 and +spread. The centre copy is opaque
                // magenta, and the two side copies are faint rose offset in angle, height and
                // size.
                double off = (b - 1) * spread;
                float alpha = (b == 1 ? 1F : 0.32F) * base;
                FxGeometry.glyph(buffer, cam, c.x, c.y + (float) off * 0.10F, c.z,
                        r * (1F + (float) off * 0.30F), GLYPH_SIDES, r * 0.16F, own + off,
                        b == 1 ? MAGENTA : ROSE, alpha, b == 1 && i == 3);
            }

            // Counter-spinning inner reticle.
            FxGeometry.glyph(buffer, cam, c.x, c.y + 0.02, c.z, r * 0.68F, GLYPH_SIDES, r * 0.07F,
                    -own * 1.4, WHITE, 0.45F * base, false);
        }

        // Drifting guide arcs just outside the stack.
        for (int k = 0; k < BOW_ARCS; k++)
        {
            // Each guide arc spans 1.1π rad, with starts 2.1 rad apart, and turns at 12 percent of
            // the stack spin. Radii are 1.5, 1.85 and 2.2 times ringBase.
            double a = spin * 0.12 + k * 2.1;
            MoveFxDraw.camArc(buffer, cam, camLeft, camUp, aboveFloor(source, ringBase() * (1.5F + 0.35F * k)),
                    ringBase() * (1.5F + 0.35F * k), 0.05F + 0.02F * k,
                    k % 2 == 0 ? ROSE : PALE, 0.30F * (0.3F + 0.7F * w) * fade, 14, a,
                    a + 1.1 * Math.PI);
        }
    }

    /** The lance: sheath, bright core, travelling glyphs, a muzzle flash at
     *  fire, and a contact disc at the impact point. */
    private void drawLance(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           float t)
    {
        float env = lanceAlpha(t);
        // A very faint envelope skips all lance geometry. renderDark applies the same cutoff.
        if (env <= 0.02F)
        {
            return;
        }
        Vec3 from = lanceFrom();
        Vec3 to = impactPoint;
        Vec3 run = to.subtract(from);
        // Skips lances shorter than 0.2, which would leave no usable direction to normalize.
        if (run.lengthSqr() < 0.04)
        {
            return;
        }
        Vec3 unit = run.normalize();
        double span = run.length();
        float r = lanceRadius();
        // Pulse runs between 0.8 and 1.0 and widens only the start radius of each cylinder.
        float pulse = 0.9F + 0.1F * (float) Math.sin(t * 1.3);

        // Three nested shells: an outer sheath, a middle sheath and a white core at 0.36r.
        // renderDark fits its 0.2r shell inside that core.
        FxGeometry.cylinder(buffer, cam, from, to, r * 1.35F * pulse, r * 1.15F, LANCE_SIDES,
                MAGENTA, ROSE, 0.18F * env, 0.08F * env);
        FxGeometry.cylinder(buffer, cam, from, to, r * 0.88F * pulse, r * 0.72F, LANCE_SIDES,
                ROSE, PALE, 0.42F * env, 0.22F * env);
        FxGeometry.cylinder(buffer, cam, from, to, r * 0.36F * pulse, r * 0.28F, CORE_SIDES,
                WHITE, WHITE, 0.9F * env, 0.5F * env);

        // Glyphs travelling from the muzzle to the impact point.
        for (int i = 0; i < TRAVEL_GLYPHS; i++)
        {
            // Six glyphs spaced evenly along the lance. Each crosses the full span in about 11.8
            // ticks (1/0.085) and then wraps to the muzzle.
            double u = ((t * 0.085 + i / (double) TRAVEL_GLYPHS)) % 1.0;
            Vec3 at = from.add(unit.scale(u * span));
            // Glyphs grow from 1.25r at the muzzle to 1.6r at the impact point.
            float gr = r * (1.25F + 0.35F * (float) u);
            axisGlyph(buffer, cam, at, unit, gr, gr * 0.20F, GLYPH_SIDES, t * 0.16 + i,
                    i % 2 == 0 ? MAGENTA : WHITE, 0.6F * env);
        }

        // Muzzle flash, widening as it fades.
        if (muzzle > 0.03F)
        {
            // As muzzle decays the flash disc shrinks, while the arc radius grows from 1.5r toward
            // 3.9r.
            FxGeometry.disc(buffer, cam, from.add(dir.scale(r * 0.2)), dir,
                    r * (1.8F + muzzle * 1.3F), 20, WHITE, MAGENTA, 0.65F * muzzle * fade, 0F);
            MoveFxDraw.camArc(buffer, cam, camLeft, camUp, from,
                    r * (1.5F + (1F - muzzle) * 2.4F), r * 0.16F, ROSE, 0.5F * muzzle * fade,
                    26, 0.08, Math.PI - 0.08);
        }

        // Contact disc at the impact point.
        FxGeometry.disc(buffer, cam, to.subtract(unit.scale(r * 0.15)), unit, r * 1.4F, 18,
                WHITE, MAGENTA, 0.5F * env, 0F);
    }

    /** The contact burst: expanding arcs around the target, rings stacked
     *  back along the aim, claws curling out of the impact point, and a star
     *  flash. */
    private void drawBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           float t)
    {
        if (burst <= 0.03F)
        {
            return;
        }
        // Expanding arcs around the target.
        float spread = 1F - burst;
        // Floored at 1, so small targets still get a readable burst.
        float body = (float) Math.max(1.0, targetBox.getSize());
        for (int i = 0; i < 3; i++)
        {
            // spread goes from 0 at impact toward 1. The three arcs are staggered by 0.12 in it,
            // so the outer ones lead.
            float k = spread + i * 0.12F;
            MoveFxDraw.camArc(buffer, cam, camLeft, camUp, targetCenter, body * (0.6F + k * 3.8F),
                    0.24F - i * 0.05F, i % 2 == 0 ? MAGENTA : PALE,
                    (0.6F - i * 0.14F) * burst * fade, 30, 0.08, Math.PI - 0.08);
        }

        // Rings around the aim, staggering back as the burst spreads.
        for (int i = 0; i < BURST_HOOPS; i++)
        {
            // Hoop radii are 0.8, 1.6, 2.4 and 3.2 times body. Larger hoops slide farther back
            // along the aim as spread grows.
            float r = body * (0.8F + 0.8F * i);
            Vec3 at = impactPoint.subtract(dir.scale(body * (0.15 + 0.35 * i) * spread));
            axisGlyph(buffer, cam, at, dir, r, r * 0.18F, GLYPH_SIDES,
                    (i % 2 == 0 ? 1 : -1) * (t * 0.18 + i), i % 2 == 0 ? MAGENTA : WHITE,
                    0.65F * burst * fade);
        }

        // Claws spreading out of the impact point.
        float r = lanceRadius();
        for (int i = 0; i < EVERT_RIBS; i++)
        {
            // Ten claws evenly spaced around the aim, turning together at 0.04 rad per tick.
            Vec3 out = aroundAim(i * (Math.PI * 2 / EVERT_RIBS) + t * 0.04);
            Vec3 root = impactPoint.add(out.scale(r * 0.35));
            Vec3 knee = root.add(out.scale(r * (0.9 + 1.7 * spread)))
                    .subtract(dir.scale(body * 0.2 * spread));
            // The second segment bends backward along the aim, which makes each claw curl.
            Vec3 curl = knee.add(out.scale(r * 0.55)).subtract(dir.scale(body * (0.35 + 0.9 * spread)));

            // Spread out, then curl back — a claw, not a line.
            FxGeometry.cylinder(buffer, cam, root, knee, r * 0.22F * burst, r * 0.13F * burst,
                    5, WHITE, MAGENTA, 0.8F * burst * fade, 0.45F * burst * fade);
            FxGeometry.cylinder(buffer, cam, knee, curl, r * 0.13F * burst, 0.015F, 5,
                    MAGENTA, ROSE, 0.45F * burst * fade, 0F);
        }

        FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y,
                impactPoint.z, 0.30F * burst, 0.09F, 7, PALE, WHITE, 0.28F * burst * fade,
                t * 0.25F);
    }

    /** Lance fragments flying off the impact point. */
    private void drawShards(VertexConsumer buffer, Vec3 cam, float t)
    {
        for (Shard s : shards)
        {
            // t is a render-time value between ticks, so the life fraction is checked again even
            // though onTick prunes old shards.
            float k = (t - s.born) / (float) SHARD_LIFE;
            if (k < 0F || k > 1F)
            {
                continue;
            }
            Vec3 at = shardAt(s, t);
            // Hides a shard once it has fallen to within 0.1 of the floor.
            if (at.y < fieldY + 0.1)
            {
                continue;
            }
            // Quadratic fade: at half life the alpha is 0.25 of its start.
            float alpha = (1F - k) * (1F - k) * 0.85F * fade;
            arcPiece(buffer, cam, at, s.axis, s.radius, s.from + s.spin * (t - s.born), s.span,
                    s.tube, s.color, WHITE, alpha);
        }
    }

    /** The burnout: the spent rings sink, break into sagging arcs and fade. */
    private void drawBurnout(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                             float t)
    {
        if (!burnt || dying)
        {
            return;
        }
        // k runs from 0 at burnAt to 1 at moveEnd. Colours shift toward HAZE and alpha drops to 0
        // as it does.
        float k = Math.min(1F, (t - burnAt) / Math.max(6, moveEnd - burnAt));
        float alpha = (1F - k) * 0.8F * fade;
        if (alpha <= 0.02F)
        {
            return;
        }
        float base = ringBase();

        // Tilted broken rings sinking toward the floor, their gaps widening.
        for (int i = 0; i < BROKEN_RINGS; i++)
        {
            Vec3 axis = new Vec3(Math.sin(crackTilt[i]), Math.cos(crackTilt[i]),
                    Math.sin(crackPhase[i]) * 0.3).normalize();
            // Centre offsets of -1.5, -0.5, 0.5 and 1.5 times 1.2 gaps. Over the burnout the rings
            // sink by up to 0.9 ringBase, but never below fieldY+0.3.
            double offset = (i - BROKEN_RINGS / 2.0 + 0.5) * ringGap() * 1.2;
            Vec3 c = new Vec3(source.x, Math.max(fieldY + 0.3, source.y + offset - k * base * 0.9), source.z);
            float r = base * (1F + 0.35F * i / BROKEN_RINGS) * (1F + k * 0.25F);
            // The gap between pieces widens from 0.22 to 1.07 rad. With three pieces each spanning
            // 2π/3 minus the gap, a piece shrinks from about 1.87 to 1.02 rad. The 0.12 floor is a
            // minimum span.
            double gap = 0.22 + k * 0.85;
            for (int p = 0; p < CRACK_PIECES; p++)
            {
                double from = crackPhase[i] + p * (Math.PI * 2 / CRACK_PIECES) + k * 0.4;
                double span = Math.max(0.12, (Math.PI * 2 / CRACK_PIECES) - gap);
                // Later pieces sag further, so the broken ring droops unevenly.
                Vec3 sagged = c.subtract(0, p * k * base * 0.2, 0);
                arcPiece(buffer, cam, sagged, axis, r, from, span, base * 0.09F,
                        FxGeometry.lerpColor(MAGENTA, HAZE, k), PALE, alpha);
            }
        }

        // Fading ring around the user.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, aboveFloor(source, base * 1.4F), base * 1.4F,
                base * 0.07F, FxGeometry.lerpColor(ROSE, HAZE, k), 0.30F * alpha, 22);
    }

    /* ======================= primitives ======================= */

    /** A ring lying in the plane perpendicular to {@code axis}. */
    private static void axisGlyph(VertexConsumer buffer, Vec3 cam, Vec3 centre, Vec3 axis,
                                  float radius, float thickness, int sides, double rotation,
                                  int color, float alpha)
    {
        // A zero axis falls back to up. The reference vector is chosen away from n, so the cross
        // products that build the in-plane basis u and v do not vanish.
        Vec3 n = axis.lengthSqr() < 1.0E-9 ? new Vec3(0, 1, 0) : axis.normalize();
        Vec3 ref = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = n.cross(ref).normalize();
        Vec3 v = n.cross(u).normalize();
        // The inner radius is floored at 0.02, so a ring whose thickness exceeds twice its radius
        // still has a hole.
        float rIn = Math.max(0.02F, radius - thickness * 0.5F);
        float rOut = radius + thickness * 0.5F;

        for (int i = 0; i < sides; i++)
        {
            double a0 = rotation + Math.PI * 2 / sides * i;
            double a1 = rotation + Math.PI * 2 / sides * (i + 1);
            // Each side is one quad between the inner and outer circles, from angle a0 to a1.
            Vec3 d0 = u.scale(Math.cos(a0)).add(v.scale(Math.sin(a0)));
            Vec3 d1 = u.scale(Math.cos(a1)).add(v.scale(Math.sin(a1)));
            Vec3 i0 = centre.add(d0.scale(rIn));
            Vec3 o0 = centre.add(d0.scale(rOut));
            Vec3 o1 = centre.add(d1.scale(rOut));
            Vec3 i1 = centre.add(d1.scale(rIn));
            FxGeometry.quadFace(buffer, cam, i0.x, i0.y, i0.z, o0.x, o0.y, o0.z, o1.x, o1.y,
                    o1.z, i1.x, i1.y, i1.z, color, alpha);
        }
    }

    /** One arc of a ring around {@code axis}, built from short tube segments. */
    private static void arcPiece(VertexConsumer buffer, Vec3 cam, Vec3 centre, Vec3 axis,
                                 float radius, double from, double span, float tube, int c0,
                                 int c1, float alpha)
    {
        // Builds the same perpendicular basis as axisGlyph, so a shard's arc lies in the plane
        // normal to its axis.
        Vec3 n = axis.lengthSqr() < 1.0E-9 ? new Vec3(0, 1, 0) : axis.normalize();
        Vec3 ref = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = n.cross(ref).normalize();
        Vec3 v = n.cross(u).normalize();
        Vec3 prev = centre.add(u.scale(Math.cos(from) * radius)).add(v.scale(Math.sin(from) * radius));
        for (int i = 1; i <= ARC_SEGMENTS; i++)
        {
            // Three straight tube segments approximate the arc. The colour runs from c0 to c1
            // across them, and alpha tapers to 70 percent at the far end.
            double a = from + span * i / ARC_SEGMENTS;
            Vec3 next = centre.add(u.scale(Math.cos(a) * radius)).add(v.scale(Math.sin(a) * radius));
            float k = i / (float) ARC_SEGMENTS;
            FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, ARC_TUBE_SIDES,
                    FxGeometry.lerpColor(c0, c1, k - 1F / ARC_SEGMENTS), FxGeometry.lerpColor(c0, c1, k),
                    alpha, alpha * (1F - k * 0.3F));
            prev = next;
        }
    }

    /** Dark inner shell of the lance. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t)
    {
        // Uses the same envelope and short-lance cutoffs as drawLance, so the dark shell appears
        // only while the bright lance does.
        float env = lanceAlpha(t);
        if (env <= 0.02F)
        {
            return;
        }
        Vec3 from = lanceFrom();
        Vec3 to = impactPoint;
        if (to.subtract(from).lengthSqr() < 0.04)
        {
            return;
        }
        float r = lanceRadius();
        FxGeometry.cylinder(fog, cam, from, to, r * 0.20F, r * 0.15F, CORE_SIDES, DARK, DARK,
                0.85F * env, 0.85F * env);
    }
}
