/*
 * Plays a timed visual-and-sound move in four phases chosen by the tick count: an incantation that
 * darkens a dome over the field and pulls drain rings into the user, an aim phase that grows glyph
 * rings, a firing phase that gouges a scar, strikes the target twice and breaks the beam into
 * fragments, and a collapse in which the dome fades. onTick advances the shared state once per
 * tick: decaying 0-to-1 envelopes (sky, core, glyphs, swell, muzzle), one-shot flags, and the
 * drain, scar and fragment lists. renderCore and renderDark read that state with a fractional tick
 * t to draw the translucent and dark layers. Every phase boundary is a tick on a 78-tick design
 * timeline, rescaled to the real duration in the constructor and forced to stay in order.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Eternabeam: a dark dome with crawling veins gathers over the field while rings of life are drained
 * into the user, glyph rings form ahead of the user, then a layered beam fires, cuts a scar into the
 * ground, strikes and swells on the target, and finally shatters into drifting fragments.
 */
final class EternabeamFx extends AbstractMoveFx {

    private static final int VIOLET = 0xFF9B2BF0;
    private static final int DEEP_VIOLET = 0xFF3D0A6B;
    private static final int PALE_VIOLET = 0xFFE0A8FF;
    private static final int ACID = 0xFF9BFF2B;
    private static final int ACID_DEEP = 0xFF3E7A0C;
    private static final int WHITE = 0xFFF6ECFF;
    private static final int VOID_BLACK = 0xFF07040B;
    private static final int SICK_SKY = 0xFF2A0E4A;
    private static final int SMOKE = 0xFF241436;

    /**
     * Length of the design timeline that every tick constant here is written against; beat()
     * rescales each of them to the actual duration.
     */
    private static final int NOMINAL = 78;
    private static final int CORRUPT_TICKS = 22;
    /**
     * A drain ring spawns every DRAIN_EVERY ticks during the incantation and is removed after
     * DRAIN_LIFE ticks; the MAX_DRAINS cap counts only rings still alive.
     */
    private static final int DRAIN_EVERY = 3;
    private static final int DRAIN_LIFE = 9;
    private static final int MAX_DRAINS = 8;
    private static final int VEINS = 9;
    private static final double SKY_HEIGHT = 26.0;   // dome centre height above the target's floor
    private static final int SKY_RINGS = 4;
    private static final int SKY_SIDES = 16;
    private static final int FEET_CRACKS = 7;

    private static final int AIM_TICK = 22;
    private static final int GLYPH_RINGS = 3;
    /**
     * Side count for each glyph ring, indexed by ring number, so it needs at least GLYPH_RINGS
     * entries.
     */
    private static final int[] GLYPH_SIDES = {6, 8, 12};
    private static final int BEAM_TICK = 30;
    private static final int CONTACT_TICK = 32;
    private static final int SWELL_TICK = 46;
    private static final int BEAM_END = 54;
    private static final double OVERSHOOT = 30.0;
    private static final float BORE = 1.6F;
    private static final int BORE_SIDES = 16;
    private static final int TRAVEL_RINGS = 6;
    private static final int HELIX_STEPS = 30;
    private static final float HELIX_TURNS = 5.0F;

    private static final int SCAR_PLATES = 18;        // plates along the crater gouge
    private static final int COLLAPSE_END = 74;
    private static final int FRAGMENTS = 18;
    private static final int FRAGMENT_LIFE = 20;

    /**
     * Floor height for all ground geometry, taken once from the bottom of the target's box; later
     * target movement does not shift it.
     */
    private final double fieldY;
    /**
     * The start and end angle and latitude of each vein on the dome shell, fixed for the
     * instance's lifetime.
     */
    private final double[] veinA0 = new double[VEINS], veinA1 = new double[VEINS];
    private final double[] veinL0 = new double[VEINS], veinL1 = new double[VEINS];
    private final List<Drain> drains = new ArrayList<>();
    private final List<Slab> scar = new ArrayList<>();
    private final List<Fragment> fragments = new ArrayList<>();

    /**
     * Phase boundaries in real ticks, computed once in the constructor.
     */
    private final int corruptTicks, aimAt, beamAt, contactAt, swellAt, beamEndAt, collapseEndAt;

    /**
     * Reseeded every tick, so the bolt jitter of each vein changes tick to tick while keeping its
     * endpoints.
     */
    private long veinSeed;
    /**
     * Envelopes in the 0..1 range: sky, core and glyphs ramp up and down linearly per phase, while
     * swell and muzzle are set to 1 on events and decay.
     */
    private float sky, core, glyphs, swell, muzzle;
    /**
     * One-shot latches, so each event's sounds, strikes and geometry happen once even though its
     * branch runs on many ticks.
     */
    private boolean fired, touched, swelled, broken, shattered, spent;

    /** One drain ring: when it was spawned and how high above the user it starts. */
    private static final class Drain {
        int born; double height;
    }

    /** A plate of the crater's floor and walls, laid down the instant of the gouge. */
    private static final class Slab {
        Vec3 a, b, side;   // plate endpoints and the sideways direction across it
        double half, lift; // half width and how far each edge stands proud
    }

    /** One shard of the broken beam. */
    private static final class Fragment {
        Vec3 pos, prev, vel, axis;
        int age;
        float len, girth;
    }

    EternabeamFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Captured once at construction and used as the ground plane for scar, cracks, dome height
        // and the beam's floor cutoff.
        fieldY = targetBox.minY;
        veinSeed = this.rnd.nextLong();
        // Each boundary is at least a few ticks after the one before. With duration 78 this gives
        // 22, 22, 30, 32, 46, 54, 74. With duration 39: corrupt 11, aim 11, beam max(17,15)=17,
        // contact max(19,16)=19, swell max(25,23)=25, end max(29,27)=29, collapse max(37,37)=37.
        corruptTicks = beat(CORRUPT_TICKS);
        aimAt = Math.max(1, Math.min(corruptTicks, beat(AIM_TICK)));
        beamAt = Math.max(corruptTicks + 6, beat(BEAM_TICK));
        contactAt = Math.max(beamAt + 2, beat(CONTACT_TICK));
        swellAt = Math.max(contactAt + 6, beat(SWELL_TICK));
        beamEndAt = Math.max(swellAt + 4, beat(BEAM_END));
        collapseEndAt = Math.max(beamEndAt + 8, beat(COLLAPSE_END));
        // Each vein gets its own fixed-seed Random, so vein layout is identical across instances
        // and independent of the shared rnd.
        for (int i = 0; i < VEINS; i++) {
            Random vr = new Random(10169328L + i * 977L);
            veinA0[i] = vr.nextDouble() * Math.PI * 2.0;
            // The end angle lies 1.2 to 3.6 radians past the start, so each vein spans a sizeable
            // arc of the dome.
            veinA1[i] = veinA0[i] + 1.2 + vr.nextDouble() * 2.4;
            // Latitudes fall in -1.15..-0.15 radians, below the dome centre, inside the band that
            // renderDark draws from -1.57 to 0.20.
            veinL0[i] = -1.15 + vr.nextDouble();   // -> polar latitude, biased around the horizon
            veinL1[i] = -1.15 + vr.nextDouble();
        }
    }

    /**
     * Scales a design tick by duration/NOMINAL and rounds, never returning less than 1; for
     * example beat(22) with duration 39 is round(11.0) = 11.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0.0F ? 0.0F : (v > 1.0F ? 1.0F : v);
    }

    private double bodyW() {
        return Math.max(1.0, targetBox.getSize());
    }

    private Vec3 userFeet() {
        // The user's horizontal position dropped to the floor plane, used as the origin for
        // cracks, smoke and the scar.
        return new Vec3(source.x, fieldY, source.z);
    }

    /** Centre of the corruption dome, above the midpoint between user and target. */
    private Vec3 skyCentre() {
        Vec3 mid = source.add(targetCenter).scale(0.5);
        return new Vec3(mid.x, fieldY + SKY_HEIGHT, mid.z);
    }

    /** The dome's final radius: spans user and target with margin. */
    private float skyRadius() {
        // Grows with user-to-target distance: distance 10 gives max(16, 22) = 22 blocks.
        return (float) Math.max(16.0, source.distanceTo(targetCenter) * 1.2 + 10.0);
    }

    /** The cap's drawn radius right now; it grows with the sky envelope. */
    private float capRadius() {
        // Scales from 60% of skyRadius at sky 0 to the full radius at sky 1.
        return skyRadius() * (0.6F + 0.4F * sky);
    }

    /**
     * Spherical point at angle ang around the vertical axis and latitude lat above the centre's
     * plane, placed at 97% of r.
     */
    private static Vec3 onShell(Vec3 c, float r, double ang, double lat) {
        double w = Math.cos(lat) * r * 0.97;
        return c.add(Math.cos(ang) * w, Math.sin(lat) * r * 0.97, Math.sin(ang) * w);
    }

    /** The beam's far end: past the impact point, cut short where a downward beam reaches the floor. */
    private Vec3 far() {
        double run = OVERSHOOT;
        // Only a beam pointing down is shortened: run becomes the distance along dir to the plane
        // 0.6 above the floor. For example, impact 3.6 above the floor with dir.y -0.5 gives
        // (-3)/(-0.5) = 6.
        if (dir.y < -1.0E-4) {
            run = Math.min(OVERSHOOT, (fieldY + 0.6 - impactPoint.y) / dir.y);
        }
        // At least 2 blocks past the impact, which also covers a negative run when the impact is
        // already below the cutoff plane.
        return impactPoint.add(dir.scale(Math.max(2.0, run)));
    }

    private float bore() {
        // Swell widens the bore by up to 60%, then shrinks back as swell decays.
        return BORE * scale * (1.0F + swell * 0.6F);
    }

    /** The beam's opacity for a given tick: 0 outside the firing window or once shattered, ramping in over two ticks. */
    private float beamAlpha(float t) {
        if (dying || shattered || t < beamAt || t > beamEndAt) {
            return 0.0F;
        }
        // Half opacity one tick after beamAt, full from two ticks on; fractional t makes the ramp
        // smooth between ticks.
        return Math.min(1.0F, (t - beamAt) / 2.0F);
    }

    @Override
    protected void onTick() {
        // envelopes decay every tick
        muzzle *= 0.88F;
        swell *= 0.88F;
        // Fragments move before any shatter() below, so a fragment spawned this tick is first
        // drawn at age 0.
        advanceFragments();
        // Prunes drains older than their life; drawDrain also skips any with k outside 0..1.
        drains.removeIf(d -> age - d.born > DRAIN_LIFE);
        veinSeed = rnd.nextLong();
        // motes rise from the scar once the beam has fired
        if (fired && !scar.isEmpty() && age % 2 == 0) {
            Slab s = scar.get(rnd.nextInt(scar.size()));
            Vec3 mid = s.a.add(s.b.subtract(s.a).scale(rnd.nextDouble()));
            // Offset across the plate up to 0.7 of its half width on either side of the centre
            // line.
            mote(mid.add(s.side.scale((rnd.nextDouble() - 0.5) * s.half * 1.4)),
                    new Vec3(0.0, 0.06 + rnd.nextDouble() * 0.06, 0.0).add(jitter(0.02)),
                    14 + rnd.nextInt(8), 0.055F * scale, ACID, ACID_DEEP, -0.002F, 0.96F);
        }
        // INCANTATION — the sky darkens and life is drawn into the user
        if (age <= corruptTicks) {
            // f runs from 0 to 1 across the incantation, while sky climbs 0.06 per tick and
            // saturates after 17 ticks.
            float f = age / (float) corruptTicks;
            sky = Math.min(1.0F, sky + 0.06F);
            core = f;
            // Tick 1 opens the move once: self channel and the three opening sounds.
            if (age == 1) {
                channelSelf(30.0F);
                sound(source, SoundEvents.WITHER_SPAWN, 0.8F, 0.45F);
                sound(source, SoundEvents.WARDEN_HEARTBEAT, 0.9F, 0.4F);
                sound(skyCentre(), SoundEvents.BEACON_DEACTIVATE, 0.7F, 0.35F);
            }
            gatherSelf(0.5F + 0.5F * f);
            traumaNear(0.04F + 0.08F * f, 36.0);
            if (age % DRAIN_EVERY == 0 && drains.size() < MAX_DRAINS) {
                Drain d = new Drain();
                d.born = age;
                d.height = 1.5 + rnd.nextDouble() * 5.0;
                drains.add(d);
                sound(source, SoundEvents.SOUL_ESCAPE.value(), 0.6F, 0.35F + f * 0.5F);
            }
            if (age % 8 == 0) {
                sound(source, SoundEvents.WARDEN_HEARTBEAT, 0.7F, 0.35F + f * 0.2F);
            }
            if (age % 5 == 0) {
                sound(skyCentre(), SoundEvents.WITHER_AMBIENT, 0.5F, 0.35F);
            }
            // These are fixed ticks, not rescaled by beat(), so a short incantation may get one
            // crack burst or none; each burst adds FEET_CRACKS plates.
            if (age == 4 || age == 10) {
                crackFloor();
            }
            for (int i = 0; i < 4; i++) {  // life being drawn in, in veins
                // Motes start on a ring around the aim line, whose radius shrinks from 5 to 1.6
                // times scale as f rises, and move inward toward the user.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0)
                        .add(jitter(0.4)).normalize().scale((5.0 - f * 3.4) * scale);
                mote(source.add(out), out.normalize().scale(-0.22 - f * 0.12), 10,
                        (0.055F + 0.05F * f) * scale, rnd.nextBoolean() ? VIOLET : ACID,
                        DEEP_VIOLET, 0.0F, 0.97F);
            }
            if (age % 3 == 0) {  // smoke at the user's feet
                puff(userFeet().add(jitter(1.0)).add(0, 0.1, 0), jitter(0.02).add(0, 0.035, 0),
                        26 + rnd.nextInt(12), 0.34F, 0.045F, SMOKE, 0.24F);
            }
        // AIM — the glyph rings form ahead of the user
        } else if (age < beamAt) {
            glyphs = Math.min(1.0F, glyphs + 0.16F);
            braceSelf(0.8F);
            if (age == aimAt + 1) {
                sound(source, SoundEvents.BELL_RESONATE, 0.5F, 0.3F);
                sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.4F, 0.3F);
            }
        // FIRE — one release, one way out
        } else if (age <= beamEndAt) {
            // On the first firing tick the scar is cut while swell is still 0, so its plate widths
            // use the unswollen bore.
            if (!fired) {
                fired = true;
                muzzle = 1.0F;
                thrustSelf(0.0F);
                sound(source, SoundEvents.WARDEN_SONIC_BOOM, 1.0F, 0.4F);
                sound(source, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.35F);
                sound(source, SoundEvents.WITHER_SHOOT, 1.0F, 0.4F);
                sound(source, SoundEvents.ENDER_DRAGON_GROWL, 0.8F, 0.35F);
                traumaNear(0.55F, 44.0);
                cutScar();
            }
            braceSelf(1.0F);
            pressTarget(1.0F);
            // Glyphs fade 0.1 per tick once the beam is out and are fully gone after ten ticks.
            glyphs = Math.max(0.0F, glyphs - 0.1F);
            if (age % 6 == 0) {
                sound(source.add(dir.scale(surfaceDist * 0.5)), SoundEvents.WITHER_AMBIENT, 0.5F, 0.3F);
            }
            if (age % 9 == 0) {
                sound(impactPoint, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.45F, 0.5F);
            }
            // First hit, landing a couple of ticks after release; the latch stops it repeating.
            if (!touched && age >= contactAt) {
                touched = true;
                sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.8F, 0.85F);
                sound(impactPoint, SoundEvents.SCULK_CATALYST_BLOOM, 0.7F, 0.4F);
                traumaNear(0.32F, 32.0);
                strikeTarget(1.0F, AbstractMoveFx.React.SNAP);
            }
            // Second, heavier hit: swell and muzzle jump to 1, so the bore and the muzzle flash
            // widen and then decay.
            if (!swelled && age >= swellAt) {
                swelled = true;
                swell = 1.0F;
                muzzle = 1.0F;
                sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.3F);
                sound(impactPoint, SoundEvents.WARDEN_SONIC_BOOM, 1.0F, 0.35F);
                sound(impactPoint, SoundEvents.ANVIL_LAND, 0.8F, 0.35F);
                sound(impactPoint, SoundEvents.ENDER_DRAGON_GROWL, 0.9F, 0.3F);
                traumaNear(0.9F, 48.0);
                strikeTarget(1.7F, AbstractMoveFx.React.KNOCKDOWN);
                for (int i = 0; i < 40; i++) {  // the corrupted crown blowing out
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.5)).normalize();
                    mote(impactPoint.add(dir.scale(rnd.nextDouble() * 6.0)),
                            out.scale(0.3 + rnd.nextDouble() * 0.45).add(dir.scale(0.2)),
                            18 + rnd.nextInt(12), 0.1F * scale, rnd.nextInt(3) == 0 ? ACID : VIOLET,
                            PALE_VIOLET, 0.02F, 0.95F);
                }
                for (int i = 0; i < 12; i++) {
                    puff(impactPoint.add(dir.scale(rnd.nextDouble() * 5.0)).add(jitter(0.9)),
                            jitter(0.05).add(0, 0.05, 0), 30 + rnd.nextInt(14), 0.55F, 0.07F, SMOKE, 0.34F);
                }
            }
            // Residue is spread at random along the full source-to-far line at 90% of the current
            // bore radius and drifts down the beam.
            for (int i = 0; i < 3; i++) {  // residue drifting along the bore
                double along = rnd.nextDouble();
                Vec3 on = source.add(far().subtract(source).scale(along));
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(bore() * 0.9);
                mote(on.add(out), dir.scale(0.4).add(out.normalize().scale(0.07)),
                        10 + rnd.nextInt(6), 0.08F * scale, rnd.nextInt(3) == 0 ? ACID : PALE_VIOLET,
                        VIOLET, 0.005F, 0.97F);
            }
            // Breaks the beam one tick before the window ends; from then on beamAlpha returns 0
            // because shattered is set.
            if (!broken && age >= beamEndAt - 1) {
                shatter();
            }
        // COLLAPSE — the dome fades out
        } else {
            // Called here too when the beam has not broken yet; the broken latch keeps shatter to
            // one run either way.
            if (!broken) {
                shatter();
            }
            // The collapse's one-time recoil and sounds run on its first tick only.
            if (!spent) {
                spent = true;
                swaySelf(3, 18.0F);
                recoilSelf(0.9F, 0.0F);
                sound(source, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.9F, 0.5F);
                sound(source, SoundEvents.SOUL_ESCAPE.value(), 0.8F, 0.4F);
                sound(skyCentre(), SoundEvents.BEACON_DEACTIVATE, 0.8F, 0.4F);
                traumaNear(0.2F, 34.0);
            }
            // The dome fades 0.045 per tick, about 23 ticks from full to gone.
            sky = Math.max(0.0F, sky - 0.045F);
            if (age % 3 == 0) {
                puff(source.add(dir.scale(0.4)).add(jitter(0.3)),
                        dir.scale(0.02).add(0, 0.06, 0).add(jitter(0.02)),
                        30 + rnd.nextInt(14), 0.38F, 0.055F, SMOKE, 0.34F);
                mote(source.add(dir.scale(0.4)).add(jitter(0.25)), new Vec3(0, 0.04, 0).add(jitter(0.02)),
                        16, 0.05F * scale, VIOLET, DEEP_VIOLET, -0.002F, 0.96F);
            }
            if (age % 10 == 0) {
                sound(source, SoundEvents.ENDER_DRAGON_AMBIENT, 0.45F, 0.35F);
            }
            if (age % 7 == 0) {
                sound(skyCentre(), SoundEvents.GLASS_BREAK, 0.35F, 0.4F + rnd.nextFloat() * 0.3F);
            }
        }
    }

    /** Hairline cracks radiating from the user's feet. */
    private void crackFloor() {
        Vec3 feet = userFeet();
        for (int i = 0; i < FEET_CRACKS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            // Random horizontal direction; each crack plate runs from 0.4 to 1.4..3.6 blocks out,
            // lifted 0.03 above the floor.
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Slab s = new Slab();
            s.a = feet.add(out.scale(0.4)).add(0, 0.03, 0);
            s.b = feet.add(out.scale(1.4 + rnd.nextDouble() * 2.2)).add(0, 0.03, 0);
            // Horizontal perpendicular to the crack, used by the renderers to widen the plate.
            s.side = new Vec3(-out.z, 0, out.x);
            s.half = 0.12 + rnd.nextDouble() * 0.16;
            s.lift = 0.05 + rnd.nextDouble() * 0.1;
            scar.add(s);
        }
        sound(feet, SoundEvents.DEEPSLATE_BREAK, 0.7F, 0.35F);
    }

    /** The gouge itself: plates along the whole bore line, proud edges and all. */
    private void cutScar() {
        Vec3 a = userFeet();
        // Both ends lie on the floor plane, so the gouge follows the beam's ground track even when
        // the beam is aimed up or down.
        Vec3 b = new Vec3(far().x, fieldY, far().z);
        Vec3 run = b.subtract(a);
        Vec3 side = new Vec3(-run.z, 0, run.x);
        // When far() is straight above or below the user's feet the run has no horizontal part, so
        // the x axis stands in as the side direction.
        side = side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
        for (int i = 0; i < SCAR_PLATES; i++) {
            // Plate i covers the fraction i/18 to (i+1)/18 of the run, so the 18 plates tile it
            // end to end.
            double u0 = i / (double) SCAR_PLATES;
            double u1 = (i + 1) / (double) SCAR_PLATES;
            Slab s = new Slab();
            s.a = a.add(run.scale(u0)).add(0, 0.03, 0);
            s.b = a.add(run.scale(u1)).add(0, 0.03, 0);
            s.side = side;
            // the width wobbles plate to plate
            s.half = bore() * (0.9 + 0.35 * Math.sin(u0 * 9.0));
            s.lift = 0.5 + rnd.nextDouble() * 0.9;
            scar.add(s);
        }
    }

    /** Breaks the beam into drifting fragments along its length. */
    private void shatter() {
        // broken stops further calls; shattered makes beamAlpha hide the beam.
        broken = true;
        shattered = true;
        Vec3 from = source;
        Vec3 to = far();
        double span = Math.max(1.0, to.subtract(from).length());
        float r = bore();
        for (int i = 0; i < FRAGMENTS; i++) {
            // Fragments sit at the centres of 18 equal segments of the beam, pushed outward by 0.2
            // to 1.1 bore.
            double u = (i + 0.5) / FRAGMENTS;
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
            Fragment f = new Fragment();
            f.pos = from.add(to.subtract(from).scale(u)).add(out.scale(r * (0.2 + rnd.nextDouble() * 0.9)));
            f.prev = f.pos;
            // Each shard flies outward, a little down the beam and slightly upward.
            f.vel = out.scale(0.1 + rnd.nextDouble() * 0.12)
                    .add(dir.scale(0.06 + rnd.nextDouble() * 0.08))
                    .add(0, 0.02 + rnd.nextDouble() * 0.03, 0);
            f.axis = dir.add(jitter(0.5)).normalize();
            // Length is 0.6 to 1.3 of one segment; a 36-block span gives segments of 2, so shards
            // are 1.2 to 2.6 long.
            f.len = (float) (span / FRAGMENTS * (0.6 + rnd.nextDouble() * 0.7));
            f.girth = r * (float) (0.25 + rnd.nextDouble() * 0.35);
            fragments.add(f);
        }
        sound(source.add(dir.scale(surfaceDist * 0.5)), SoundEvents.GLASS_BREAK, 0.9F, 0.35F);
        sound(impactPoint, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.8F, 0.4F);
        sound(source, SoundEvents.WITHER_BREAK_BLOCK, 0.7F, 0.4F);
    }

    private void advanceFragments() {
        Iterator<Fragment> it = fragments.iterator();
        while (it.hasNext()) {
            Fragment f = it.next();
            // The previous position is kept so drawFragments can interpolate between ticks.
            f.prev = f.pos;
            // 2% drag per tick before moving.
            f.vel = f.vel.scale(0.98);
            f.pos = f.pos.add(f.vel);
            f.age++;
            // A shard is advanced 20 times and removed on the 20th, so its drawn scale k never
            // quite reaches 0.
            if (f.age >= FRAGMENT_LIFE) {
                it.remove();
            }
        }
    }

    /** Translucent layer: veins, drain, glyphs, beam, fragments and scar glow. */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Draw order within the translucent layer; each draw method returns early when its own
        // phase state is inactive.
        drawVeins(buffer, cam, camLeft, camUp, t);
        drawDrain(buffer, cam, camLeft, camUp, t);
        drawGlyphs(buffer, cam, t);
        drawBeam(buffer, cam, camLeft, camUp, t);
        drawFragments(buffer, cam, t);
        drawScarGlow(buffer, cam, camLeft, camUp, t);
    }

    /** The vein network: bolts crawling across the dome above the field. */
    private void drawVeins(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Skipped while the dome is nearly invisible.
        if (sky <= 0.03F) {
            return;
        }
        Vec3 c = skyCentre();
        float r = capRadius();
        // The net turns 0.015 radians per tick, about 419 ticks per full turn, so it shifts
        // visibly over one move.
        double crawl = t * 0.015; // the whole net slowly turns
        for (int i = 0; i < VEINS; i++) {
            Vec3 p0 = onShell(c, r, veinA0[i] + crawl, veinL0[i]);
            Vec3 p1 = onShell(c, r, veinA1[i] + crawl, veinL1[i]);
            // dark wide bolt under a brighter thin acid vein
            FxGeometry.bolt(buffer, cam, camLeft, camUp, p0, p1, veinSeed + i, 0.5F,
                    ACID_DEEP, 0.24F * sky * fade, 8);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, p0, p1, veinSeed + i, 0.18F,
                    ACID, 0.60F * sky * fade, 8);
        }
    }

    /** The charging orb at the user, the contracting drain rings, and the muzzle flash once fired. */
    private void drawDrain(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The orb shows only while charging; it disappears on the tick the beam fires.
        if (core > 0.02F && !fired && !dying) {
            // the orb forming at the user, growing with the charge
            float r = (0.30F + 1.30F * core) * scale;
            FxGeometry.sphereBand(buffer, cam, source, dir, r, -1.57F, 1.57F, 4, 14,
                    DEEP_VIOLET, VIOLET, 0.45F * core * fade, 0.80F * core * fade);
            FxGeometry.sphereBand(buffer, cam, source, dir, r * 0.5F, -1.57F, 1.57F, 3, 12,
                    ACID, WHITE, 0.85F * core * fade, 0.95F * core * fade);
        }
        for (Drain d : drains) {
            // k is the ring's fraction of its life at fractional tick t; rings outside 0..1 are
            // not drawn.
            float k = (t - d.born) / (float) DRAIN_LIFE;
            if (k < 0.0F || k > 1.0F) {
                continue;
            }
            // The ring sinks from its spawn height down to the user's height while its radius
            // shrinks from 10 to 0.8 times scale.
            double y = source.y + d.height * (1.0F - k);
            float rad = (float) ((10.0 - 9.2 * k) * scale);
            // a wide ring sinking and contracting onto the user, with a thinner ring just above it
            FxGeometry.ring(buffer, cam, source.x, y, source.z, rad, 0.45F * scale, VIOLET,
                    0.45F * (1.0F - k) * fade, 30);
            FxGeometry.ring(buffer, cam, source.x, y + 0.04, source.z, rad * 0.9F, 0.18F * scale,
                    ACID, 0.30F * (1.0F - k) * fade, 26);
        }
        // After firing the disc shrinks as muzzle decays, from 3.2 to 1.9 bore, while the camera
        // ring expands from 1.4 to 4.0 bore.
        if (muzzle > 0.04F && fired) {
            FxGeometry.disc(buffer, cam, source.add(dir.scale(bore() * 0.3)), dir,
                    bore() * (1.9F + muzzle * 1.3F), 20, WHITE, VIOLET, 0.65F * muzzle * fade, 0.0F);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, source, bore() * (1.4F + (1.0F - muzzle) * 2.6F),
                    bore() * 0.18F, ACID, 0.5F * muzzle * fade, 28);
        }
    }

    /** Three counter-rotating corruption rings ahead of the user. */
    private void drawGlyphs(VertexConsumer buffer, Vec3 cam, float t) {
        if (glyphs <= 0.03F || dying) {
            return;
        }
        // The glyphs are centred 2.2 blocks times scale ahead of the user along the aim.
        Vec3 at = source.add(dir.scale(2.2 * scale));
        for (int i = 0; i < GLYPH_RINGS; i++) {
            // At full glyphs the radii are 1.2, 2.1 and 3.0 times scale; they start at 60% of
            // that.
            float r = (1.2F + i * 0.9F) * scale * (0.6F + 0.4F * glyphs);
            // Even rings turn +0.09 radians per tick and odd rings -0.13, and adding i staggers
            // their start angles; the middle ring is acid-coloured.
            double spin = t * (i % 2 == 0 ? 0.09 : -0.13) + i;
            ringFace(buffer, cam, at, dir, r, 0.22F * scale, GLYPH_SIDES[i], spin,
                    i == 1 ? ACID : VIOLET, 0.75F * glyphs * fade);
            ringFace(buffer, cam, at, dir, r * 0.94F, 0.07F * scale,
                    GLYPH_SIDES[i], spin, WHITE, 0.55F * glyphs * fade);
        }
    }

    /** The beam: layered tube, two helix strands, and bands travelling down the core. */
    private void drawBeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float env = beamAlpha(t);
        if (env <= 0.02F) {
            return;
        }
        Vec3 from = source;
        Vec3 to = far();
        Vec3 run = to.subtract(from);
        // Skipped when far() lies within 0.2 of the source, where the direction would be unstable.
        if (run.lengthSqr() < 0.04) {
            return;
        }
        Vec3 unit = run.normalize();
        double span = run.length();
        float r = bore();
        // The pulse swings between 0.8 and 1.0 and scales only the first radius of each tube.
        float pulse = 0.9F + 0.1F * (float) Math.sin(t * 0.9);
        // tube: tainted outer sleeve -> lavender -> white-hot core
        FxGeometry.cylinder(buffer, cam, from, to, r * 1.6F * pulse, r * 1.3F, BORE_SIDES,
                DEEP_VIOLET, VIOLET, 0.20F * env * fade, 0.08F * env * fade);
        FxGeometry.cylinder(buffer, cam, from, to, r * 1.0F * pulse, r * 0.8F, BORE_SIDES,
                VIOLET, PALE_VIOLET, 0.45F * env * fade, 0.22F * env * fade);
        FxGeometry.cylinder(buffer, cam, from, to, r * 0.38F * pulse, r * 0.28F, 12,
                WHITE, WHITE, 0.90F * env * fade, 0.50F * env * fade);
        // two helix strands, half a turn apart
        helix(buffer, cam, camLeft, camUp, from, unit, span, r * 1.25F, t * 0.22F, env);
        helix(buffer, cam, camLeft, camUp, from, unit, span, r * 1.25F, t * 0.22F + (float) Math.PI, env);
        // drifting corruption bands travelling down the core
        for (int i = 0; i < TRAVEL_RINGS; i++) {
            // Six bands evenly staggered along the beam, each wrapping back to the source after
            // about 14.3 ticks (1/0.07).
            double u = (t * 0.07 + i / (double) TRAVEL_RINGS) % 1.0 * span;
            Vec3 on = from.add(unit.scale(u));
            // Bands widen from 1.35 r at the source to 1.65 r at the far end.
            float band = r * (1.35F + 0.3F * (float) (u / Math.max(1.0, span)));
            FxGeometry.cylinder(buffer, cam, on.subtract(unit.scale(r * 0.12)),
                    on.add(unit.scale(r * 0.12)), band, band, 14,
                    ACID, PALE_VIOLET, 0.5F * env * fade, 0.18F * env * fade);
        }
        // end-cap disc at the far end and the camera-facing ring at the impact point
        FxGeometry.disc(buffer, cam, to, unit, r * 2.0F, 18, WHITE, VIOLET, 0.5F * env * fade, 0.0F);
        // The impact ring grows with swell, from 1.7 r up to 3.5 r at the second hit.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, r * (1.7F + swell * 1.8F),
                r * 0.2F, ACID, 0.55F * env * fade, 30);
    }

    private void helix(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                       Vec3 from, Vec3 unit, double span, float radius, float phase, float env) {
        // 31 points covering five full turns along the span at radius 1.25 bore; phase selects the
        // strand.
        Vec3[] pts = new Vec3[HELIX_STEPS + 1];
        for (int i = 0; i <= HELIX_STEPS; i++) {
            double u = i / (double) HELIX_STEPS;
            double ang = phase + u * HELIX_TURNS * Math.PI * 2.0;
            pts[i] = from.add(unit.scale(span * u)).add(aroundAim(ang).scale(radius));
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, radius * 0.45F, radius * 0.18F,
                ACID, ACID_DEEP, 0.6F * env * fade, 0.12F * env * fade);
    }

    /** The shard layer: shrinking cylinders left behind when the beam breaks. */
    private void drawFragments(VertexConsumer buffer, Vec3 cam, float t) {
        if (dying) {
            return;
        }
        // partial is how far t has moved past the last completed tick, clamped to 0..1, and is
        // used to interpolate each shard's position.
        float partial = clamp01(t - age);
        for (Fragment f : fragments) {
            // k falls from 1 toward 0 with age, shrinking both length and girth.
            float k = 1.0F - f.age / (float) FRAGMENT_LIFE;
            Vec3 at = f.prev.lerp(f.pos, partial);
            Vec3 half = f.axis.scale(f.len * 0.5 * k);
            FxGeometry.cylinder(buffer, cam, at.subtract(half), at.add(half),
                    f.girth * k, f.girth * k * 0.6F, 8, VIOLET, PALE_VIOLET,
                    0.6F * k * fade, 0.25F * k * fade);
            FxGeometry.cylinder(buffer, cam, at.subtract(half), at.add(half),
                    f.girth * k * 0.3F, f.girth * k * 0.2F, 6, WHITE, ACID,
                    0.7F * k * fade, 0.3F * k * fade);
        }
    }

    /** Glow along the scar edges, cooling from the beam's release until the collapse ends. */
    private void drawScarGlow(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (scar.isEmpty() || !fired) {
            return;
        }
        // Heat falls linearly from 1 at beamAt to 0 at collapseEndAt; on the 78-tick timeline it
        // is 0.5 at t = 52.
        float heat = Math.max(0.0F, 1.0F - (t - beamAt) / (float) (collapseEndAt - beamAt)) * fade;
        if (heat <= 0.03F) {
            return;
        }
        for (Slab s : scar) {
            // At full heat the colour is halfway from deep violet to acid; it cools toward deep
            // violet.
            int hot = FxGeometry.lerpColor(DEEP_VIOLET, ACID, heat * 0.5F);
            Vec3 inner = s.side.scale(s.half);
            Vec3 outer = s.side.scale(s.half * 1.5);
            // Each side gets a strip from the plate edge out to 1.5 half widths, solid at the edge
            // and fading outward.
            for (int k = -1; k <= 1; k += 2) {  // both proud edges catch the light
                Vec3 a0 = s.a.add(inner.scale(k));
                Vec3 b0 = s.b.add(inner.scale(k));
                Vec3 a1 = s.a.add(outer.scale(k));
                Vec3 b1 = s.b.add(outer.scale(k));
                FxGeometry.quadShaded(buffer, cam,
                        a0.x, a0.y + 0.02, a0.z, hot, 0.55F * heat,
                        b0.x, b0.y + 0.02, b0.z, hot, 0.55F * heat,
                        b1.x, b1.y + 0.02, b1.z, VIOLET, 0.0F,
                        a1.x, a1.y + 0.02, a1.z, VIOLET, 0.0F);
                // The lip sits 0.7 half widths beyond the edge and is raised by lift, matching the
                // dark wall's top edge in renderDark.
                Vec3 lip0 = a0.add(s.side.scale(s.half * 0.7 * k)).add(0, s.lift, 0);
                Vec3 lip1 = b0.add(s.side.scale(s.half * 0.7 * k)).add(0, s.lift, 0);
                FxGeometry.segment(buffer, cam, camLeft, camUp, lip0, lip1,
                        0.18F, ACID, 0.6F * heat);
            }
        }
    }

    /** A planar ring of light with a caller-chosen face normal — the glyph circles wrapping the aim line. */
    private void ringFace(VertexConsumer buffer, Vec3 cam, Vec3 centre, Vec3 axis, float radius,
                          float thickness, int sides, double rotation, int color, float alpha) {
        // A zero axis falls back to straight up; ref is switched to x when the axis is near
        // vertical so the cross product stays well defined.
        Vec3 a = axis.lengthSqr() < 1.0E-9 ? new Vec3(0, 1, 0) : axis.normalize();
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        // u and v form a unit basis in the ring's plane.
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        // The inner radius never drops below 0.05, even for thick rings.
        float rIn = Math.max(0.05F, radius - thickness / 2.0F);
        float rOut = radius + thickness / 2.0F;
        for (int i = 0; i < sides; i++) {
            // Each side spans 2π/sides radians from the rotation offset; edges are full alpha on
            // the inside and a quarter on the outside.
            double t0 = rotation + (Math.PI * 2.0 / sides) * i;
            double t1 = rotation + (Math.PI * 2.0 / sides) * (i + 1);
            Vec3 d0 = u.scale(Math.cos(t0)).add(v.scale(Math.sin(t0)));
            Vec3 d1 = u.scale(Math.cos(t1)).add(v.scale(Math.sin(t1)));
            Vec3 p0i = centre.add(d0.scale(rIn));
            Vec3 p0o = centre.add(d0.scale(rOut));
            Vec3 p1i = centre.add(d1.scale(rIn));
            Vec3 p1o = centre.add(d1.scale(rOut));
            FxGeometry.quadShaded(buffer, cam,
                    p0i.x, p0i.y, p0i.z, color, alpha,
                    p0o.x, p0o.y, p0o.z, color, alpha * 0.25F,
                    p1o.x, p1o.y, p1o.z, color, alpha * 0.25F,
                    p1i.x, p1i.y, p1i.z, color, alpha);
        }
    }

    /** The dark layer: void-black corruption over the dome and inside the crater. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The dome is a band from about the bottom pole up to 0.20 radians above the centre's
        // plane, centred SKY_HEIGHT above the floor.
        if (sky > 0.02F) {
            Vec3 c = skyCentre();
            // a wide-belt dome: void-black crown melting into sick violet at the horizon
            FxGeometry.sphereBand(fog, cam, c, new Vec3(0, 1, 0), capRadius(),
                    -1.57F, 0.20F, SKY_RINGS, SKY_SIDES, VOID_BLACK, SICK_SKY,
                    0.42F * sky * fade, 0.20F * sky * fade);
        }
        // Every scar plate gets a dark fill, so foot cracks show here even before firing, while
        // their glow waits for the beam.
        if (scar.isEmpty()) {
            return;
        }
        for (Slab s : scar) {
            Vec3 run = s.b.subtract(s.a);
            // Zero-length plates are skipped.
            if (run.lengthSqr() < 1.0E-6) {
                continue;
            }
            // The crater floor is 88% of the half width, so the glow strips in renderCore start
            // just outside its dark edge.
            Vec3 w = s.side.scale(s.half * 0.88);
            FxGeometry.quadFace(fog, cam,
                    s.a.x + w.x, s.a.y, s.a.z + w.z,
                    s.b.x + w.x, s.b.y, s.b.z + w.z,
                    s.b.x - w.x, s.b.y, s.b.z - w.z,
                    s.a.x - w.x, s.a.y, s.a.z - w.z, VOID_BLACK, 0.95F * fade);
            // earth walls down to void-black, proud edges rising to sick violet
            for (int k = -1; k <= 1; k += 2) {
                // Each wall rises from the floor edge to the lip, the same lip line drawn in
                // drawScarGlow.
                Vec3 inner0 = s.a.add(w.scale(k));
                Vec3 inner1 = s.b.add(w.scale(k));
                Vec3 lip0 = inner0.add(s.side.scale(s.half * 0.7 * k)).add(0, s.lift, 0);
                Vec3 lip1 = inner1.add(s.side.scale(s.half * 0.7 * k)).add(0, s.lift, 0);
                FxGeometry.quadShaded(fog, cam,
                        inner0.x, inner0.y, inner0.z, VOID_BLACK, 0.95F * fade,
                        inner1.x, inner1.y, inner1.z, VOID_BLACK, 0.95F * fade,
                        lip1.x, lip1.y, lip1.z, SICK_SKY, 0.9F * fade,
                        lip0.x, lip0.y, lip0.z, SICK_SKY, 0.9F * fade);
            }
        }
    }
}
