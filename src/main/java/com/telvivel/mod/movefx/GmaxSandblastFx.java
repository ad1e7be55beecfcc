/*
 * Drives a timed sand attack effect: onTick runs a scripted timeline of sounds, target reactions
 * and spawned particles, and two render passes draw geometry from the same timeline at fractional
 * time t. The constructor rescales phase ticks written for an 84-tick run to the real duration.
 * Every band helper (radius, base height, angle, strength) is a pure function of band level and
 * time, so ticking and rendering agree without per-band state. The mutable state is the grain
 * list, the decaying clamp flash, the clamped latch and the count of bands already announced;
 * onTick changes these and the renderers only read them.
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
 * Sandblast: a sand jet from the mouth, then sand bands that wrap the target one
 * after another, each spinning on its own clock in alternating directions.
 *
 * Jet    A sand column from the mouth with swirling streamers, grains and dust.
 * Wrap   Eight sand bands stack up the target, fed by ribbons from the jet,
 *        with shear collars between neighbours and a dust skirt on the ground.
 * Clamp  The bands tighten, then snap: a flash with ground rings, thrown slabs
 *        and a burst of grains and dust.
 * Held   The bands keep turning around the target while sand drifts off them.
 *        Then the bands sag to the ground and fade as the sand pours away.
 */
final class GmaxSandblastFx extends AbstractMoveFx {

    /**
     * Shared palette for both render passes; every tint and particle color below picks from these
     * five.
     */
    private static final int SAND = 0xFFD8B36A;
    private static final int SAND_DARK = 0xFF8A6A34;
    private static final int OCHRE = 0xFFF0C878;
    private static final int DEEP_BROWN = 0xFF4A3618;
    private static final int PALE = 0xFFFFE9C0;

    /**
     * Phase ticks on the NOMINAL 84-tick timeline; all except JET_START pass through beat() or the
     * ring spacing formula before use, so they stretch or shrink with the real duration.
     */
    private static final int JET_START = 1;
    private static final int JET_END = 14;
    private static final int RING_EVERY = 2;
    /**
     * Number of stacked bands; also the divisor that splits the body height into equal band slots.
     */
    private static final int RINGS = 8;
    private static final int WRAP_END = 34;
    private static final int CLAMP_TICK = 40;
    private static final int CLAMP_END = 44;
    /**
     * Length of the final sag-and-fade, in real ticks; it is not rescaled.
     */
    private static final int POUR_TICKS = 10;

    /**
     * Tessellation and ribbon point counts; the point counts also set the array sizes reused
     * across ribbons in each render call.
     */
    private static final int SLEEVE_SIDES = 14;
    private static final int EDGE_SEGMENTS = 20;
    private static final int GRAIN_RIBBONS = 2;
    private static final int GRAIN_POINTS = 10;
    private static final int STREAM_RIBBONS = 3;
    private static final int STREAM_POINTS = 9;
    /**
     * Pool cap; when it is reached, grain() evicts the oldest entry before adding.
     */
    private static final int MAX_GRAINS = 30;
    /**
     * Downward velocity added to each grain per tick, before drag.
     */
    private static final float GRAIN_GRAVITY = 0.03F;

    private static final int FEED_TICKS = 4;
    private static final int FEED_POINTS = 12;
    private static final int COLLAR_SIDES = 14;

    /**
     * Reference duration the tick constants were laid out against; beat() maps a nominal tick t to
     * t * duration / NOMINAL.
     */
    private static final int NOMINAL = 84;

    /** A wind-swept grain: blocky fragment with a tumble axis. */
    private static final class Grain {
        /**
         * pos and prev are the positions after and before the last advance; renderGrains
         * interpolates between them with the partial tick.
         */
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        /**
         * Orthonormal pair spanning the plane the shard's long axis tumbles in.
         */
        Vec3 spinU;
        Vec3 spinV;
        double spinSpeed;
        double spinPhase;
        float len;
        float width;
        /**
         * Age at spawn; with life it gives both the removal tick and the render fade.
         */
        int born;
        int life;
        int shade;
    }

    private final List<Grain> grains = new ArrayList<>();

    /**
     * Phase boundaries fixed once at construction. Each is forced at least a few ticks past the
     * previous one, so the order jet, wrap, tighten, clamp, held always holds even for very short
     * durations.
     */
    private final double groundY;
    private final int jetEnd;
    private final int wrapStart;
    private final int ringEvery;
    private final int lastBand;
    private final int wrapEnd;
    private final int tightenStart;
    private final int clampTick;
    private final int clampEnd;
    private final int prisonStart;

    /**
     * Decays by 0.87 per tick from 1.0 at the clamp; renderClamp stops drawing below 0.03, about
     * 26 ticks later.
     */
    private float clampFlash;
    private boolean clamped;
    /**
     * Bands already announced with sound and motes; it only grows, so each band's birth burst
     * fires once.
     */
    private int ringsUp;

    GmaxSandblastFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        groundY = targetBox.minY;
        // Example at duration 42: beat(14) = round(14 * 42 / 84) = 7, so jetEnd = max(5, 7) = 7.
        // At duration 84 each beat(tick) equals tick.
        jetEnd = Math.max(5, beat(JET_END));
        wrapStart = jetEnd;
        // Band spacing scales like beat() but may be 1; at duration 42 it is round(2 * 0.5) = 1,
        // and at 84 it is 2.
        ringEvery = Math.max(1, Math.round(RING_EVERY * duration / (float) NOMINAL));
        // Tick when the eighth band is born; at duration 84 this is 14 + 7 * 2 = 28.
        lastBand = wrapStart + (RINGS - 1) * ringEvery;
        // Keeping wrapEnd at least two ticks past lastBand guarantees the wrap loop in onTick
        // reaches the tick where the last band is announced.
        wrapEnd = Math.max(lastBand + 2, beat(WRAP_END));
        tightenStart = wrapEnd;
        // The three-tick minimum gap also keeps the divisor in bandRadius's tighten ramp from
        // reaching zero. At duration 84 the clamp lands on tick 40 and clampEnd is 44.
        clampTick = Math.max(tightenStart + 3, beat(CLAMP_TICK));
        clampEnd = Math.max(clampTick + 2, beat(CLAMP_END));
        prisonStart = clampEnd;
    }

    /**
     * Maps a nominal tick to the real timeline, never below 1; e.g. duration 60 gives beat(40) =
     * round(40 * 60 / 84) = round(28.57) = 29.
     */
    private int beat(int tick) {
        return Math.max(1, Math.round(tick * duration / (float) NOMINAL));
    }

    private double bodyR() {
        // Half the wider horizontal extent of the target box, floored at 0.6 so tiny targets still
        // get visible bands.
        return Math.max(0.6D, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5D);
    }

    private double bodyH() {
        // Target height floored at 1.5; with RINGS = 8 that gives band slots of at least 0.1875.
        return Math.max(1.5D, targetBox.getYsize());
    }

    private double ringHeight() {
        return bodyH() / RINGS;
    }

    private int pourStart() {
        // Pour starts POUR_TICKS before the end, but never sooner than 14 ticks into the held
        // phase; for short durations this can put the pour past the end of the run.
        return Math.max(prisonStart + 14, duration - POUR_TICKS);
    }

    // ---- geometry --------------------------------------------------------

    /** Jet length grows from the moment the mouth fires, no marching in. */
    private double jetReach(float t) {
        // Before tick 1 there is no jet; from then it extends linearly over five ticks, e.g. t =
        // 3.5 gives k = 0.5 and half of surfaceDist.
        if (t < 1F) return 0.0D;
        double k = Math.min(1.0D, (t - 1F) / 5.0D);
        return surfaceDist * k;
    }

    private Vec3 throatEnd(float t) {
        // Tip of the straight jet along dir, independent of the bands; the feeders start here.
        return mouth().add(dir.scale(jetReach(t)));
    }

    /** The jet's reach tracks the band being wrapped right now. */
    private Vec3 jetHead(float t) {
        // Once wrapping starts, the jet is redirected from its straight tip to the near side of
        // the band currently forming.
        if (t < wrapStart) return throatEnd(t);
        return bandFoot(bandBeingBuilt(t), t);
    }

    private int bandBeingBuilt(float t) {
        // Clamped to 0..7; before wrapStart the cast truncates toward zero and the max keeps the
        // index at 0.
        return Math.max(0, Math.min(RINGS - 1, (int) ((t - wrapStart) / ringEvery)));
    }

    /**
     * Point at the band's mid-height, offset from the target axis by the band radius back along
     * dir, i.e. on the side facing the mouth.
     */
    private Vec3 bandFoot(int level, float t) {
        double r = bandRadius(level, t);
        double y = bandBase(level, t) + ringHeight() * 0.5D;
        return new Vec3(targetCenter.x, y, targetCenter.z).subtract(dir.scale(r));
    }

    private float jetRadius(float t) {
        // Full width until the last band is born, then shrinks linearly to zero over five ticks;
        // both jet renderers skip once it drops to 0.02 or less.
        float out = Math.max(0.0F, Math.min(1.0F, 1.0F - Math.max(0.0F, t - lastBand) / 5.0F));
        return (float) (bodyR() * 0.55D * out);
    }

    /**
     * Sleeve radius: loose at first, then compressing tick by tick toward the
     * pre-clamp radius. Middle bands bulge out like a barrel, and a soft
     * "breathe" modulates each band.
     */
    private double bandRadius(int level, float t) {
        // The squeeze runs from 1.55 to 1.18 body radii; bite is 0 before tightenStart and 1 from
        // clampTick on, and its divisor is at least 3 by construction.
        double loose = bodyR() * 1.55D;
        double tight = bodyR() * 1.18D;
        float bite = Math.max(0.0F, Math.min(1.0F, (t - tightenStart) / (float) (clampTick - tightenStart)));
        double r = loose + (tight - loose) * bite;
        // Barrel profile: bands in the middle of the stack sit wider.
        double barrel = 1.0D + 0.14D * Math.sin(Math.PI * (level + 0.5D) / RINGS);
        // Subtle breathing, offset per band, so the wrap looks alive.
        double breathe = 1.0D + 0.03D * Math.sin(t * 0.25D + level);
        // Floor at 1.12 body radii so breathing cannot push a fully tightened band into the
        // target.
        return Math.max(bodyR() * 1.12D, r * barrel * breathe);
    }

    /** Bands stack up the target; once the pour begins they sag to the ground. */
    private double bandBase(int level, float t) {
        // Bands sit in equal slots from just above the ground.
        double y = groundY + 0.05D + level * ringHeight();
        if (t > pourStart()) {
            double fall = Math.min(1.0D, (t - pourStart()) / (double) POUR_TICKS);
            // Quadratic ease of the drop; at the end of the pour every level's base lands at
            // groundY - 0.05, so the whole stack collapses to one height.
            y -= fall * fall * (level * ringHeight() + 0.1D);
        }
        return y;
    }

    private double bandAngle(int level, float t) {
        // Even levels turn one way and odd levels the other, so neighbours always shear against
        // each other.
        double way = (level % 2 == 0) ? 1.0D : -1.0D;
        // Speed cycles 0.10, 0.15, 0.20 by level mod 3, and each level starts 0.8 rad further
        // round; e.g. level 4 at t = 10 sits at 1.5 + 3.2 = 4.7 rad.
        double speed = 0.10D + 0.05D * (level % 3);
        return way * t * speed + level * 0.8D;
    }

    /** A sleeve fades in when born and dissolves as the pour takes it. */
    private float bandStrength(int level, float t) {
        // Same birth tick as the onTick announcement: level times ringEvery after wrapStart.
        float born = wrapStart + level * (float) ringEvery;
        // Ramps from 0 to 1 over three ticks after birth; negative before birth, clamped to 0.
        float in = Math.max(0.0F, Math.min(1.0F, (t - born) / 3.0F));
        // Full until the pour, then falls linearly to 0 over POUR_TICKS, matching the skirt's
        // fade.
        float out = (t <= pourStart()) ? 1.0F
                : Math.max(0.0F, 1.0F - (t - pourStart()) / (float) POUR_TICKS);
        return in * out;
    }

    // ---- grains ----------------------------------------------------------

    private void grain(Vec3 pos, Vec3 vel, int life, double size) {
        // Index 0 is the oldest entry because grains are only appended, so the cap drops the
        // oldest grain.
        if (grains.size() >= MAX_GRAINS) grains.remove(0);
        Grain g = new Grain();
        g.pos = pos;
        // prev equals pos at spawn so the first interpolated frame does not streak from elsewhere.
        g.prev = pos;
        g.vel = vel;
        g.life = life;
        g.born = age;
        g.len = (float) size;
        g.width = (float) (size * 0.28D);
        // Random tumble axis; a near-zero jitter falls back to +X so normalize never divides by
        // zero.
        Vec3 u = jitter(1.0D);
        u = u.lengthSqr() < 1.0e-6D ? new Vec3(1.0D, 0.0D, 0.0D) : u.normalize();
        // Reference chosen away from u so the cross product below is non-degenerate and spinV is a
        // unit vector perpendicular to u.
        Vec3 ref = Math.abs(u.y) < 0.9D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
        g.spinU = u;
        g.spinV = u.cross(ref).normalize();
        g.spinSpeed = 0.20D + rnd.nextDouble() * 0.40D;
        g.spinPhase = rnd.nextDouble() * Math.PI * 2.0D;
        g.shade = FxGeometry.lerpColor(SAND_DARK, SAND, rnd.nextFloat());
        grains.add(g);
    }

    private void advanceGrains() {
        Iterator<Grain> it = grains.iterator();
        while (it.hasNext()) {
            Grain g = it.next();
            g.prev = g.pos;
            // Gravity first, then 2% drag on the combined velocity.
            g.vel = g.vel.add(0.0D, -GRAIN_GRAVITY, 0.0D).scale(0.98D);
            g.pos = g.pos.add(g.vel);
            // Grains landing on the target's floor level are pinned there and stopped, so they lie
            // still until their life runs out.
            if (g.pos.y <= groundY + 0.05D) {
                g.pos = new Vec3(g.pos.x, groundY + 0.05D, g.pos.z);
                g.vel = Vec3.ZERO;
            }
            // Removed after life ticks whether airborne or resting.
            if (age - g.born >= g.life) it.remove();
        }
    }

    // ---- simulation ------------------------------------------------------

    @Override
    protected void onTick() {
        // Decay runs before the clamp check, so the clamp tick itself still renders at full 1.0.
        clampFlash *= 0.87F;

        if (age == 1) {
            // Channelling is requested once at the first tick, lasting until the clamp phase ends.
            channelSelf(clampEnd);
            sound(mouth(), SoundEvents.SAND_BREAK, 1.0F, 0.50F);
            sound(mouth(), SoundEvents.BREEZE_SHOOT, 1.0F, 0.60F);
            sound(mouth(), SoundEvents.GRAVEL_BREAK, 0.9F, 0.45F);
            traumaNear(0.12F, 28.0D);
        }

        // Geyser: from the moment the mouth fires, until the bands reach the target.
        if (age >= JET_START && age <= jetEnd) {
            braceSelf(0.7F);
            pressTarget(0.5F);
            if (age % 2 == 0) {
                // Every other tick, at the moving jet head; its pitch is randomised between 0.6
                // and 0.9.
                sound(jetHead(age), SoundEvents.SAND_FALL, 0.7F, 0.6F + rnd.nextFloat() * 0.3F);
            }
            if (age % 5 == 0) {
                sound(mouth(), SoundEvents.ELYTRA_FLYING, 0.5F, 0.7F);
            }
            for (int i = 0; i < 2; i++) {
                double u = rnd.nextDouble();
                // Spawn points fall inside the jet volume: a random fraction of the current reach
                // along dir plus a random radial offset up to the jet radius.
                Vec3 pos = mouth().add(dir.scale(jetReach(age) * u))
                        .add(aroundAim(rnd.nextDouble() * Math.PI * 2.0D).scale(jetRadius(age) * rnd.nextDouble()));
                // Grains fly along the jet at 0.40 to 0.70 per tick and live 14 to 21 ticks.
                grain(pos, dir.scale(0.40D + rnd.nextDouble() * 0.30D).add(jitter(0.05D)),
                        14 + rnd.nextInt(8), bodyR() * (0.10D + rnd.nextDouble() * 0.08D));
            }
            for (int i = 0; i < 2; i++) {
                Vec3 pos = mouth().add(dir.scale(jetReach(age) * rnd.nextDouble())).add(jitter(0.4D));
                puff(pos, dir.scale(0.12D).add(jitter(0.03D)), 20 + rnd.nextInt(10),
                        0.4F, 0.05F, SAND_DARK, 0.30F);
                mote(pos, dir.scale(0.2D).add(jitter(0.05D)), 10 + rnd.nextInt(6),
                        0.06F, OCHRE, PALE, 0.006F, 0.95F);
            }
        }

        // Plaster begins.
        if (age == wrapStart) {
            sound(targetCenter, SoundEvents.SAND_BREAK, 1.0F, 0.7F);
            sound(targetCenter, SoundEvents.BREEZE_WHIRL, 0.9F, 0.60F);
        }

        // Sand bands wrap, one every ringEvery ticks.
        if (age >= wrapStart && age < wrapEnd) {
            // Bands due so far, capped at eight; with ringEvery = 2, ticks wrapStart, +2, ..., +14
            // yield 1 through 8.
            int want = Math.min(RINGS, 1 + (age - wrapStart) / ringEvery);
            if (want > ringsUp) {
                ringsUp = want;
                // The newly due band is the topmost one; pitch rises with level so the stack
                // audibly climbs.
                int level = ringsUp - 1;
                Vec3 at = new Vec3(targetCenter.x, bandBase(level, age) + ringHeight() * 0.5D, targetCenter.z);
                sound(at, SoundEvents.SAND_BREAK, 0.7F, 0.9F + level * 0.06F);
                sound(at, SoundEvents.SAND_FALL, 0.6F, 0.8F + level * 0.05F);
                for (int m = 0; m < 6; m++) {
                    double a = rnd.nextDouble() * Math.PI * 2.0D;
                    // Horizontal unit direction; motes spawn on the band's circle and drift
                    // outward and slightly up.
                    Vec3 out = new Vec3(Math.cos(a), 0.0D, Math.sin(a));
                    mote(at.add(out.scale(bandRadius(level, age))), out.scale(0.08D).add(0.0D, 0.04D, 0.0D),
                            14 + rnd.nextInt(8), 0.06F, OCHRE, SAND, 0.006F, 0.95F);
                }
            }
            pressTarget(0.7F);
            traumaNear(0.03F, 26.0D);
            // Every third tick, a dust puff at a random height on a circle 1.5 body radii out.
            if (age % 3 == 0) {
                double a = rnd.nextDouble() * Math.PI * 2.0D;
                double h = rnd.nextDouble() * bodyH();
                puff(ground().add(Math.cos(a) * bodyR() * 1.5D, h, Math.sin(a) * bodyR() * 1.5D),
                        jitter(0.03D), 22 + rnd.nextInt(10), 0.38F, 0.04F, SAND_DARK, 0.26F);
            }
        }

        // Tightening: a steady squeeze as the sand packs on.
        if (age >= tightenStart && age < clampTick) {
            pressTarget(1.0F);
            if (age % 2 == 0) {
                sound(targetCenter, SoundEvents.SAND_BREAK, 0.8F, 0.45F + (age - tightenStart) * 0.03F);
            }
            traumaNear(0.05F, 28.0D);
        }

        // CLAMP CRASH.
        if (age == clampTick && !clamped) {
            clamped = true;
            clampFlash = 1.0F;
            // The strongest hit of the move, applied with the FREEZE reaction.
            strikeTarget(1.5F, React.FREEZE);
            traumaNear(0.75F, 38.0D);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.6F);
            sound(targetCenter, SoundEvents.SAND_BREAK, 1.0F, 0.4F);
            sound(targetCenter, SoundEvents.STONE_BREAK, 1.0F, 0.5F);
            sound(targetCenter, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.9F, 0.7F);
            for (int i = 0; i < 24; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0D;
                Vec3 out = new Vec3(Math.cos(a), 0.0D, Math.sin(a));
                // Grains start on a circle 1.2 body radii out at random heights and are thrown
                // outward and upward.
                Vec3 pos = ground().add(out.scale(bodyR() * 1.2D)).add(0.0D, rnd.nextDouble() * bodyH(), 0.0D);
                grain(pos, out.scale(0.30D + rnd.nextDouble() * 0.35D).add(0.0D, 0.14D + rnd.nextDouble() * 0.16D, 0.0D),
                        20 + rnd.nextInt(12), bodyR() * (0.10D + rnd.nextDouble() * 0.10D));
            }
            for (int i = 0; i < 30; i++) {
                // Outward directions roughly around the aim axis, randomised and renormalised to
                // unit length.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0D).add(jitter(0.4D)).normalize();
                mote(onTargetBody(), out.scale(0.22D + rnd.nextDouble() * 0.30D).add(0.0D, 0.10D, 0.0D),
                        18 + rnd.nextInt(10), 0.08F, rnd.nextBoolean() ? OCHRE : PALE, SAND, 0.02F, 0.95F);
            }
            for (int i = 0; i < 14; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0D;
                Vec3 out = new Vec3(Math.cos(a), 0.0D, Math.sin(a));
                puff(ground().add(out.scale(bodyR() * 1.4D)).add(0.0D, 0.15D, 0.0D),
                        out.scale(0.20D + rnd.nextDouble() * 0.20D).add(0.0D, 0.04D, 0.0D),
                        28 + rnd.nextInt(12), 0.50F, 0.07F, SAND_DARK, 0.4F);
            }
        }

        // HELD: the prison turns; faint sand scraping inside.
        if (age >= prisonStart && age < pourStart()) {
            pressTarget(0.35F);
            if (age % 6 == 0) sound(targetCenter, SoundEvents.SAND_FALL, 0.45F, 0.5F + rnd.nextFloat() * 0.25F);
            if (age % 9 == 0) sound(targetCenter, SoundEvents.BREEZE_IDLE_GROUND, 0.4F, 0.6F + rnd.nextFloat() * 0.3F);
            if (age % 2 == 0) {
                int level = rnd.nextInt(RINGS);
                // A random point on a random band's circle, offset from that band's current angle.
                double a = bandAngle(level, age) + rnd.nextDouble() * Math.PI * 2.0D;
                Vec3 pos = new Vec3(targetCenter.x + Math.cos(a) * bandRadius(level, age),
                        bandBase(level, age) + ringHeight() * rnd.nextDouble(),
                        targetCenter.z + Math.sin(a) * bandRadius(level, age));
                // (-sin a, cos a) is the horizontal tangent of the band circle at angle a, so
                // drifting sand streams along the band.
                mote(pos, new Vec3(-Math.sin(a), -0.02D, Math.cos(a)).scale(0.12D).add(jitter(0.02D)),
                        14 + rnd.nextInt(8), 0.05F, OCHRE, SAND, 0.006F, 0.96F);
                // age % 6 == 0 implies the enclosing even-tick check, so a grain joins the mote
                // every sixth tick.
                if (age % 6 == 0) {
                    grain(pos, new Vec3(-Math.sin(a), 0.02D, Math.cos(a)).scale(0.14D).add(jitter(0.03D)),
                            22 + rnd.nextInt(10), bodyR() * 0.09D);
                }
            }
        }

        // THE POUR BEGINS.
        if (age == pourStart()) {
            sound(ground(), SoundEvents.SAND_FALL, 1.0F, 0.45F);
            sound(ground(), SoundEvents.GRAVEL_BREAK, 0.8F, 0.5F);
        }
        // Dust keeps rising around the collapsing stack every other tick after the pour starts.
        if (age > pourStart() && age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2.0D;
            puff(ground().add(Math.cos(a) * bodyR() * 1.2D, 0.12D, Math.sin(a) * bodyR() * 1.2D),
                    jitter(0.02D), 24 + rnd.nextInt(10), 0.42F, 0.05F, SAND_DARK, 0.3F);
        }

        // Runs after this tick's spawns, so new grains move once before their first render.
        advanceGrains();
    }

    // ---- rendering -------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer quads, Vec3 cam, Vector3f aLeft, Vector3f aUp, float t) {
        // Core pass: the thin bright elements, plus the clamp burst while the flash lasts.
        renderJetStreamers(quads, cam, aLeft, aUp, t);
        renderFeeders(quads, cam, aLeft, aUp, t, true);
        renderBandEdges(quads, cam, t);
        renderShearCollars(quads, cam, t, true);
        renderBandGrain(quads, cam, aLeft, aUp, t);
        renderClamp(quads, cam, aLeft, aUp, t);
    }

    @Override
    protected void renderDark(VertexConsumer translucent, Vec3 cam, Vector3f aLeft, Vector3f aUp, float t) {
        renderJet(translucent, cam, t);
        renderFeeders(translucent, cam, aLeft, aUp, t, false);
        renderBands(translucent, cam, t);
        renderShearCollars(translucent, cam, t, false);
        renderSkirt(translucent, cam, t);
        renderGrains(translucent, cam, t);
    }

    /** The geyser column from the mouth to the swallowing band, rendered in sand tones. */
    private void renderJet(VertexConsumer tr, Vec3 cam, float t) {
        float r = jetRadius(t);
        // Returns once the jet has collapsed after the last band, about five ticks after lastBand.
        if (r <= 0.02F) return;
        Vec3 a = mouth();
        Vec3 b = jetHead(t);
        // Two tapered tubes, narrow at the mouth and widening toward the head, the inner one
        // smaller and lighter.
        FxGeometry.cylinder(tr, cam, a, b, r * 0.35F, r, 12,
                DEEP_BROWN, SAND_DARK, 0.85F * fade, 0.7F * fade);
        FxGeometry.cylinder(tr, cam, a, b, r * 0.18F, r * 0.55F, 9,
                SAND_DARK, SAND, 0.8F * fade, 0.6F * fade);
    }

    /** Gas-stream swirl ribbons tight against the throat jet. */
    private void renderJetStreamers(VertexConsumer quads, Vec3 cam, Vector3f aLeft, Vector3f aUp, float t) {
        float r = jetRadius(t);
        if (r <= 0.02F) return;
        Vec3 a = mouth();
        Vec3 b = jetHead(t);
        // Full mouth-to-head vector, so streamers follow the jet when it bends to a band.
        Vec3 axis = b.subtract(a);
        Vec3[] pts = new Vec3[STREAM_POINTS];
        for (int s = 0; s < STREAM_RIBBONS; s++) {
            for (int i = 0; i < STREAM_POINTS; i++) {
                double u = i / (double) (STREAM_POINTS - 1);
                // Three ribbons spaced a third of a turn apart, spinning with time and twisting
                // four radians along their length.
                double phase = t * 0.5D + s * (2.0D * Math.PI / STREAM_RIBBONS) + u * 4.0D;
                // Radius grows from 0.35 to 1.10 of the jet radius, so the streamers flare toward
                // the head.
                pts[i] = a.add(axis.scale(u)).add(aroundAim(phase).scale(r * (0.35D + 0.75D * u)));
            }
            FxGeometry.ribbon(quads, cam, aLeft, aUp, pts, r * 0.22F, r * 0.45F, PALE, OCHRE,
                    0.75F * fade, 0.35F * fade);
        }
    }

    /** Sand feeder ribbons climbing down from the jet head onto each band. */
    private void renderFeeders(VertexConsumer buffer, Vec3 cam, Vector3f aLeft, Vector3f aUp,
                               float t, boolean add) {
        Vec3[] pts = new Vec3[FEED_POINTS];
        Vec3 head = throatEnd(t);
        for (int level = 0; level < RINGS; level++) {
            float since = t - (wrapStart + level * (float) ringEvery);
            // A band's feeder shows only for FEED_TICKS ticks after its birth, fading s from 1 to
            // 0.
            if (since < 0 || since > FEED_TICKS) continue;
            float s = 1.0F - since / (float) FEED_TICKS;
            double r = bandRadius(level, t);
            double bandY = bandBase(level, t) + ringHeight() * 0.5D;
            Vec3 bandFront = bandFoot(level, t);
            double ang = bandAngle(level, t);
            for (int i = 0; i < FEED_POINTS; i++) {
                double u = i / (double) (FEED_POINTS - 1);
                // The first third of the ribbon runs straight from the jet tip to the band's
                // front; u * 3 reaches 1 at u = 1/3.
                Vec3 vertical = head.lerp(bandFront, Math.min(1.0D, u * 3.0D));
                // Past that, the target path follows the band circle from its current angle
                // through about 1.47 pi radians.
                Vec3 orbit = new Vec3(targetCenter.x + Math.cos(ang + (u - 0.33D) * Math.PI * 2.2D) * r,
                        bandY, targetCenter.z + Math.sin(ang + (u - 0.33D) * Math.PI * 2.2D) * r);
                // Blend is 0 at u = 0.33 and 1 at u = 1, squared for an ease-in; e.g. u = 0.5
                // gives 0.254, squared 0.064, so the ribbon is still mostly on the straight path.
                double blend = Math.max(0.0D, Math.min(1.0D, (u - 0.33D) / 0.67D));
                pts[i] = vertical.lerp(orbit, blend * blend);
            }
            // The add flag picks the core look (narrow, pale, fainter) or the translucent look
            // (about twice as wide, darker, more opaque).
            FxGeometry.ribbon(buffer, cam, aLeft, aUp, pts,
                    (float) (bodyR() * (add ? 0.16D : 0.30D)), (float) (bodyR() * (add ? 0.06D : 0.12D)),
                    add ? PALE : SAND_DARK, OCHRE, (add ? 0.6F : 0.9F) * s * fade, (add ? 0.2F : 0.5F) * s * fade);
        }
    }

    /** The eight standing sand sleeves: armored ribs on a sand riser. */
    private void renderBands(VertexConsumer tr, Vec3 cam, float t) {
        for (int level = 0; level < RINGS; level++) {
            float s = bandStrength(level, t);
            // Skips unborn and fully poured bands.
            if (s <= 0.02F) continue;
            double yLo = bandBase(level, t);
            // Each band fills 86% of its slot, leaving the gap where the shear collar sits.
            double yHi = yLo + ringHeight() * 0.86D;
            float r = (float) bandRadius(level, t);
            Vec3 a = new Vec3(targetCenter.x, yLo, targetCenter.z);
            Vec3 b = new Vec3(targetCenter.x, yHi, targetCenter.z);
            float alpha = 0.92F * s * fade;
            // Outer riser in sand tones.
            FxGeometry.cylinder(tr, cam, a, b, r * 1.10F, r * 1.10F, SLEEVE_SIDES,
                    SAND_DARK, SAND, alpha, alpha);
            // One slightly smaller inner riser in dark brown so the rib looks thick, not conical.
            FxGeometry.cylinder(tr, cam, a, b, r * 0.97F, r * 0.97F, SLEEVE_SIDES,
                    DEEP_BROWN, SAND_DARK, alpha * 0.80F, alpha * 0.80F);
        }
    }

    /** Shear collars where neighbouring bands, spinning against each other, meet. */
    private void renderShearCollars(VertexConsumer buffer, Vec3 cam, float t, boolean add) {
        // One collar per adjacent pair, seven in all.
        for (int level = 0; level < RINGS - 1; level++) {
            // Uses the weaker neighbour, so a collar appears only once both bands exist and fades
            // with the first to go.
            float s = Math.min(bandStrength(level, t), bandStrength(level + 1, t));
            if (s <= 0.02F) continue;
            // Just below the upper band's base, in the gap above the lower band's riser.
            double y = bandBase(level + 1, t) - 0.02D;
            float r = (float) (bandRadius(level, t) * 1.04D);
            // Relative angle of the two counter-turning bands, passed as the collar's rotation.
            double spin = bandAngle(level, t) - bandAngle(level + 1, t);
            FxGeometry.glyph(buffer, cam, targetCenter.x, y, targetCenter.z, r, COLLAR_SIDES,
                    (float) (bodyR() * (add ? 0.10D : 0.22D)), spin, add ? OCHRE : SAND_DARK,
                    (add ? 0.3F : 0.35F) * s * fade, false);
        }
    }

    /** Dust skirt on the ground around the wrapped target, fading with the pour. */
    private void renderSkirt(VertexConsumer tr, Vec3 cam, float t) {
        if (t < wrapStart) return;
        // Fades in over six ticks from wrapStart and out with the pour.
        float in = Math.min(1.0F, (t - wrapStart) / 6.0F);
        float out = (t <= pourStart()) ? 1.0F
                : Math.max(0.0F, 1.0F - (t - pourStart()) / (float) POUR_TICKS);
        float a = 0.55F * in * out * fade;
        if (a <= 0.02F) return;
        // Radius pulses by up to 5%.
        float breathe = 1.0F + 0.05F * (float) Math.sin(t * 0.12D);
        FxGeometry.ring(tr, cam, targetCenter.x, groundY + 0.05D, targetCenter.z,
                (float) (bodyR() * 1.6D * breathe), 0.5F, SAND_DARK, a, 32);
    }

    /** Glowing rims on the bottom and top edge of each band; brighter during the clamp flash. */
    private void renderBandEdges(VertexConsumer quads, Vec3 cam, float t) {
        for (int level = 0; level < RINGS; level++) {
            float s = bandStrength(level, t);
            if (s <= 0.02F) continue;
            double yLo = bandBase(level, t);
            double yHi = yLo + ringHeight() * 0.86D;
            // 1.1 times the band radius, matching the outer riser.
            float r = (float) bandRadius(level, t) * 1.1F;
            // Glow rises from 0.45 to 0.80 at the clamp peak and follows the flash decay.
            float glow = (0.45F + 0.35F * clampFlash) * s * fade;
            FxGeometry.ring(quads, cam, targetCenter.x, yLo + 0.02D, targetCenter.z, r,
                    (float) (bodyR() * 0.16D), OCHRE, glow, EDGE_SEGMENTS);
            FxGeometry.ring(quads, cam, targetCenter.x, yHi - 0.02D, targetCenter.z, r,
                    (float) (bodyR() * 0.12D), PALE, glow * 0.8F, EDGE_SEGMENTS);
        }
    }

    /** Spiraling sand grain ribbons on each sleeve, turning with the band. */
    private void renderBandGrain(VertexConsumer quads, Vec3 cam, Vector3f aLeft, Vector3f aUp, float t) {
        Vec3[] pts = new Vec3[GRAIN_POINTS];
        for (int level = 0; level < RINGS; level++) {
            float s = bandStrength(level, t);
            if (s <= 0.02F) continue;
            double yBot = bandBase(level, t);
            float r = (float) bandRadius(level, t) * 1.14F;
            double ang = bandAngle(level, t);
            for (int g = 0; g < GRAIN_RIBBONS; g++) {
                for (int i = 0; i < GRAIN_POINTS; i++) {
                    double u = i / (double) (GRAIN_POINTS - 1);
                    // The two ribbons sit half a turn apart; each wraps 1.2 turns while climbing
                    // from 12% to 80% of the slot, turning with the band angle.
                    double aa = ang + g * Math.PI + u * Math.PI * 2.4D;
                    pts[i] = new Vec3(targetCenter.x + Math.cos(aa) * r,
                            yBot + ringHeight() * (0.12D + u * 0.68D),
                            targetCenter.z + Math.sin(aa) * r);
                }
                FxGeometry.ribbon(quads, cam, aLeft, aUp, pts, (float) (bodyR() * 0.08D),
                        (float) (bodyR() * 0.03D), PALE, OCHRE, 0.55F * s * fade, 0.15F * s * fade);
            }
        }
    }

    /** The falling/wind-blown grains: tumbling shards that fade out with age. */
    private void renderGrains(VertexConsumer tr, Vec3 cam, float t) {
        // Fraction of the current tick; t is expected to lie between age and age + 1.
        float partial = Math.max(0.0F, Math.min(1.0F, t - age));
        for (Grain g : grains) {
            Vec3 pos = g.prev.lerp(g.pos, partial);
            // Long axis rotates in the spinU/spinV plane at the grain's own speed and starting
            // phase.
            Vec3 along = g.spinU.scale(Math.cos(g.spinPhase + t * g.spinSpeed))
                    .add(g.spinV.scale(Math.sin(g.spinPhase + t * g.spinSpeed)));
            // Remaining life fraction; grains past their life are skipped without drawing.
            float life = 1.0F - (t - g.born) / g.life;
            if (life <= 0.0F) continue;
            FxGeometry.shard(tr, cam, pos, pos.add(along.scale(g.len)), g.width,
                    g.shade, SAND, 0.9F * life * fade);
        }
    }

    /** The clamp crash: ground rings, camera-facing burst ring, squeeze-flash slabs. */
    private void renderClamp(VertexConsumer quads, Vec3 cam, Vector3f aLeft, Vector3f aUp, float t) {
        if (clampFlash <= 0.03F) return;
        float f = clampFlash;
        // Example: at f = 0.5 the outer floor ring is bodyR * 1.4 + 5.5 wide and the burst ring
        // bodyR * 1.3 + 2.
        float spread = 1.0F - f;            // grows as the flash fades, pushing the rings outward
        // Floor ring of contact sand.
        FxGeometry.ring(quads, cam, ground().x, groundY + 0.07D, ground().z,
                (float) (bodyR() * 1.4D + spread * 11.0D), 0.9F,
                OCHRE, f * 0.6F * fade, 40);
        // Inner ground ring, spreading slower.
        FxGeometry.ring(quads, cam, ground().x, groundY + 0.08D, ground().z,
                (float) (bodyR() * 0.9D + spread * 7.0D), 0.45F,
                PALE, f * 0.5F * fade, 32);
        // Camera-facing burst ring over the prison.
        MoveFxDraw.camRing(quads, cam, aLeft, aUp, targetCenter,
                (float) (bodyR() * 1.3D + spread * 4.0D), 0.3F,
                PALE, f * 0.55F * fade, 30);
        // Slabs of the prison walls thrown outward.
        for (int level = 0; level < RINGS - 1; level++) {
            // One slab per band joint, starting where the shear collar sits.
            Vec3 lo = new Vec3(targetCenter.x, bandBase(level + 1, t) - 0.02D, targetCenter.z);
            Vec3 hi = lo.add(0.0D, bodyR() * 0.16D * spread, 0.0D);
            float rIn = (float) (bandRadius(level, t) * 1.05D);
            // Slabs flare from 1.25 to 3.65 band radii and grow taller as the flash fades, with
            // alpha falling from f * 0.6 at the inner edge to 0 at the rim.
            float rOut = (float) (bandRadius(level, t) * (1.25D + spread * 2.4D));
            FxGeometry.cylinder(quads, cam, lo, hi, rIn, rOut, SLEEVE_SIDES,
                    OCHRE, PALE, f * 0.6F * fade, 0.0F);
        }
        // Bright starburst at the prison center.
        FxGeometry.starBurst(quads, cam, aLeft, aUp, targetCenter.x, targetCenter.y, targetCenter.z,
                0.28F * f, 0.09F, 8, OCHRE, PALE, 0.28F * f * fade, t * 0.2F);
    }
}
