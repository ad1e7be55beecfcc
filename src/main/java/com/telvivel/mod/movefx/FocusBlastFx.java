/*
 * Runs a timed spell effect in phases keyed to the integer age. The phases are: charge an orb in
 * front of the caster, release it, fly it in a straight line from the launch point to the impact
 * point, then detonate it and leave a crater and a closing ring around the target. onTick moves
 * this state forward once per tick and decides each phase by age, flight fraction and the fired
 * and detonated latches. renderCore and renderDark redraw every frame at a fractional time t from
 * that shared state: the orb position, trail deque, pull, stamp and splinter lists, the muzzle and
 * crater points and the two latches. The crater's plate layout comes from a fixed seed, so every
 * cast heaves the same slabs.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Focus Blast: an orb charged in front of the caster inside a writhing cage of
 * strands, fired along the aim, and detonated at the impact point into a bloom,
 * flying shards and a crater of heaved plates, followed by a cold ring around the
 * target for the special-defense drop.
 */
final class FocusBlastFx extends AbstractMoveFx {

    /**
     * Packed colors, each with a top byte of 0xFF; how see-through each layer is comes from the
     * separate alpha arguments passed at every draw call.
     */
    private static final int WHITE_HOT = 0xFFFFF7E4;
    private static final int ORANGE = 0xFFFF8A1E;
    private static final int DEEP_ORANGE = 0xFFC93F05;
    private static final int UNSTABLE = 0xFF8C6BFF;
    private static final int COLD_BLUE = 0xFFC2DCFF;
    private static final int CRACK = 0xFF16120D;
    private static final int PLATE = 0xFF4A3C2E;
    private static final int PLATE_DARK = 0xFF231C14;
    private static final int SMOKE = 0xFF3A322A;

    /**
     * Tick timeline: the charge runs through age 16 and the release comes at 17. The wind-up runs
     * 17 to 19, and flight covers 20 to 27 over eight ticks. Detonation is at 28, and the bloom
     * then lasts ten ticks.
     */
    private static final int FOCUS_END = 16;
    private static final int RELEASE_TICK = 16;
    private static final int LAUNCH_TICK = 20;
    private static final int FLIGHT_TICKS = 8;
    private static final int DETONATE_TICK = 28;
    private static final int BLOOM_TICKS = 10;
    private static final int SPDEF_TICK = 44;
    /**
     * SpDef start for this instance: min(44, duration − 14), then at least 30. A duration of 60
     * gives 44, 50 gives 36 and 30 gives 30. The floor keeps it after detonation, because its
     * sound plays only in the post-detonation branch.
     */
    private final int spDefTick;
    private static final int SPDEF_TICKS = 14;
    private static final int CRATER_END = 64;
    /**
     * The crater end is the duration clamped to 40..64. The crater fades over its last 12 ticks,
     * so the floor of 40 never starts that fade before detonation at 28.
     */
    private final int craterEnd;

    /**
     * Thirteen points at 30° steps take each strand from 0 to 360°, so the loop closes. The cage
     * seed changes every two ticks.
     */
    private static final int CAGE_STRANDS = 7;
    private static final int CAGE_POINTS = 13;
    private static final int CAGE_RESEED = 2;
    private static final int VENT_BOLTS = 4;
    /**
     * A pull ring is added every third charge tick and lives nine ticks. A ground stamp is added
     * every second flight tick, lives fourteen ticks, and at most eight are kept.
     */
    private static final int PULL_SPACING = 3;
    private static final int PULL_LIFE = 9;
    private static final int GROUND_CRACKS = 6;
    private static final int STAMP_SPACING = 2;
    private static final int STAMP_LIFE = 14;
    private static final int MAX_STAMPS = 8;
    private static final int PLATES = 12;
    private static final int SHARDS = 16;
    private static final int SHARD_LIFE = 20;
    private static final int TRAIL_POINTS = 9;
    private static final int CONE_TICKS = 8;
    private static final int DIG_DELAY = 8;
    private static final int DIG_TICKS = 8;

    /**
     * These radii are multiplied by scale, and during the charge the core and shell are also
     * multiplied by a growth factor.
     */
    private static final float CORE_RADIUS = 0.30f;
    private static final float SHELL_RADIUS = 0.62f;
    private static final float BLOOM_RADIUS = 3.0f;

    /**
     * A flight ground mark: where it lies on the floor and the age it was made.
     */
    private static final class Stamp { Vec3 at; int born; }

    /**
     * One shard: its start point, unit launch direction, reach length, birth age, and spin rate in
     * radians per tick about the vertical.
     */
    private static final class Splinter {
        Vec3 from;
        Vec3 out;
        double len;
        int born;
        float spin;
    }

    /**
     * Orb positions during flight, newest first, trimmed to TRAIL_POINTS.
     */
    private final Deque<Vec3> trail = new ArrayDeque<>();
    private final List<Stamp> stamps = new ArrayList<>();
    private final List<Splinter> splinters = new ArrayList<>();
    /**
     * Birth ages of the pull rings, pruned after PULL_LIFE ticks.
     */
    private final List<Integer> pulls = new ArrayList<>();
    /**
     * Per-plate angle, reach and size, filled once in the constructor and read by renderDark.
     */
    private final double[] plateAngle = new double[PLATES];
    private final double[] plateReach = new double[PLATES];
    private final double[] plateSize = new double[PLATES];

    /**
     * Field initializers run after the super constructor, so targetBox is already set here. Its
     * bottom serves as the floor under both the caster and the impact, and it is fixed at
     * construction.
     */
    private final double groundY = targetBox.minY;
    /**
     * The orb's current position, moved by onTick through every phase.
     */
    private Vec3 orb;
    /**
     * The release point, taken at tick 17 and used for the wind-up, the launch and the muzzle
     * flash.
     */
    private Vec3 muzzle;
    private Vec3 launch;
    /**
     * The point on the floor directly below impact, set at detonation; null means no crater yet.
     */
    private Vec3 craterAt;
    /**
     * Seeds the cage strands and vent bolts; onTick replaces it every CAGE_RESEED ticks.
     */
    private long cageSeed;
    /**
     * The latches guard one-shot work: fired covers the launch setup and detonated covers the
     * blast burst. Once set, detonated also hides the orb.
     */
    private boolean fired;
    private boolean detonated;
    private float muzzleFlash;

    FocusBlastFx(final Vec3 source, final Entity target, final Vec3 targetFallback,
            final float scale, final int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The orb sits at the source until the first charge tick moves it to core().
        this.orb = source;
        this.cageSeed = this.rnd.nextLong();
        // The SpDef drop and the crater's end follow the command's duration, clamped
        // to a fixed window.
        this.spDefTick = Math.max(30, Math.min(SPDEF_TICK, duration - SPDEF_TICKS));
        this.craterEnd = Math.max(40, Math.min(CRATER_END, duration));
        // A fixed seed independent of rnd, so the plate layout is identical on every cast.
        final Random seeded = new Random(0x23C9L);
        for (int i = 0; i < PLATES; i++) {
            // Twelve evenly spaced 30° slots, each with up to ±0.175 rad of jitter. Reach is 1.4
            // to 4.0 and size 0.55 to 1.05, both before scale.
            this.plateAngle[i] = i * ((Math.PI * 2.0) / PLATES) + (seeded.nextDouble() - 0.5) * 0.35;
            this.plateReach[i] = 1.4 + seeded.nextDouble() * 2.6;
            this.plateSize[i] = 0.55 + seeded.nextDouble() * 0.5;
        }
    }

    private Vec3 core() {
        // The point 0.7·scale ahead along the aim and 0.30·scale lower than the source, passed
        // through orbAnchor.
        return orbAnchor(source.add(dir.scale(0.7 * scale)).subtract(0.0, 0.30 * scale, 0.0));
    }

    private float flight(final float t) {
        // Returns −1 as a "not launched" sentinel, otherwise the flight fraction capped at 1: t=24
        // gives 0.5 and t=28 gives 1.
        if (t < LAUNCH_TICK) {
            return -1f;
        }
        return Math.min(1f, (t - LAUNCH_TICK) / FLIGHT_TICKS);
    }

    private float bloom(final float t) {
        // Zero until tick 28, then linear to 1 at tick 38; t=33 gives 0.5.
        return Math.max(0f, Math.min(1f, (t - DETONATE_TICK) / BLOOM_TICKS));
    }

    private Vec3 orbAt(final float t) {
        final float p = flight(t);
        // Before launch, or before launch is recorded, the held orb is returned. In flight it is a
        // linear blend from launch to impact, so a fractional t places the orb smoothly between
        // ticks.
        if (p < 0) {
            return orb;
        }
        if (launch == null) {
            return orb;
        }
        return launch.add(impactPoint.subtract(launch).scale(Math.min(1f, p)));
    }

    private static Vec3[] basis(final Vec3 axis) {
        // A zero-length axis counts as up. The reference switches to the x axis when the axis is
        // near vertical (|y| ≥ 0.9), so the cross product cannot vanish; the two results are unit
        // vectors perpendicular to the axis and to each other.
        final Vec3 a = axis.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : axis.normalize();
        final Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        final Vec3 u = a.cross(ref).normalize();
        return new Vec3[] { u, a.cross(u).normalize() };
    }

    /** Rodrigues — a point swept about an arbitrary axis through the origin. */
    private static Vec3 spinAbout(final Vec3 v, final Vec3 axis, final double angle) {
        // A near-zero axis falls back to vertical. The terms are v·cosθ, (k×v)·sinθ, and v's
        // component along k scaled by 1−cosθ, so v's length is kept.
        final Vec3 k = axis.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : axis.normalize();
        final double c = Math.cos(angle);
        final double s = Math.sin(angle);
        return v.scale(c).add(k.cross(v).scale(s)).add(k.scale(k.dot(v) * (1.0 - c)));
    }

    /**
     * One strand of the cage: a jagged loop around a random axis, seeded per
     * reseed so it writhes instead of swinging rigidly.
     */
    private void cageStrand(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft,
            final Vector3f camUp, final Vec3 center, final float radius, final int index,
            final double spin, final int color, final float alpha) {
        // Each strand gets its own repeatable sequence from cageSeed + index·7919. Frames between
        // reseeds redraw the same axis and jags, and a new cageSeed makes the whole cage jump.
        final Random seeded = new Random(this.cageSeed + index * 7919L);
        final Vec3 axis = new Vec3(seeded.nextDouble() - 0.5, seeded.nextDouble() - 0.5,
                seeded.nextDouble() - 0.5);
        final Vec3[] f = basis(axis);
        final Vec3[] pts = new Vec3[CAGE_POINTS];
        for (int i = 0; i < CAGE_POINTS; i++) {
            final double a = i * (Math.PI / 6.0);
            // The radius per point varies from 0.78 to 1.33 times radius. The last point shares
            // the first point's direction but draws its own jag.
            final double jag = radius * (0.78 + seeded.nextDouble() * 0.55);
            Vec3 out = f[0].scale(Math.cos(a) * jag).add(f[1].scale(Math.sin(a) * jag));
            // Spin is non-zero only after launch, turning each point about the aim axis relative
            // to the orb center.
            if (spin != 0) {
                out = spinAbout(out, this.dir, spin);
            }
            pts[i] = center.add(out);
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, radius * 0.16f, radius * 0.10f,
                color, UNSTABLE, alpha, alpha * 0.55f);
    }

    @Override
    protected void onTick() {
        // The seed changes on each even age, which makes the cage writhe.
        if (this.age % CAGE_RESEED == 0) {
            this.cageSeed = this.rnd.nextLong();
        }
        // The flash decays by 0.8 per tick from 1 at release. After 15 ticks 0.8^15 ≈ 0.035 is
        // still drawn; after 16, 0.028 falls below the 0.03 cutoff in renderBlast.
        this.muzzleFlash *= 0.8f;
        // Pruning by age keeps both lists from growing across the effect.
        this.pulls.removeIf(born -> this.age - born > PULL_LIFE);
        this.stamps.removeIf(stamp -> this.age - stamp.born > STAMP_LIFE);

        // Charge phase: charge = age/16, so age 8 gives 0.5. The return keeps every later phase
        // from running during the charge.
        if (this.age <= FOCUS_END) {
            final float charge = this.age / (float) FOCUS_END;
            braceSelf(0.95f);
            this.orb = core();
            if (this.age == 1) {
                sound(this.source, SoundEvents.WARDEN_SONIC_CHARGE, 0.8f, 1.20f);
                sound(this.source, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.7f, 0.55f);
                sound(this.source, SoundEvents.GRINDSTONE_USE, 0.6f, 0.5f);
            }
            // Pulls start at ages 3, 6, 9, 12 and 15, and the chain pitch rises with the charge.
            if (this.age % PULL_SPACING == 0) {
                this.pulls.add(this.age);
                sound(this.orb, SoundEvents.CHAIN_HIT, 0.5f, 0.6f + charge * 0.8f);
            }
            if (this.age % 4 == 0) {
                sound(this.orb, SoundEvents.COPPER_HIT, 0.45f, 0.5f + charge * 0.9f);
                sound(this.source, SoundEvents.GRAVEL_BREAK, 0.4f, 0.4f);
            }
            // sparks drawn inward toward the orb from a shrinking radius
            for (int i = 0; i < 4; i++) {
                // Sparks start (2.2 − 1.4·charge)·scale out, shrinking from 2.2 to 0.8, and move
                // 0.22 per tick back toward the orb.
                final Vec3 out = jitter(1.0).normalize().scale((2.2 - charge * 1.4) * this.scale);
                mote(this.orb.add(out), out.normalize().scale(-0.22), 8, 0.05f * this.scale,
                        this.rnd.nextBoolean() ? ORANGE : WHITE_HOT, DEEP_ORANGE, 0f, 0.96f);
            }
            // sparks flying off the shell
            for (int i = 0; i < 2; i++) {
                final Vec3 n = jitter(1.0).normalize();
                mote(this.orb.add(n.scale(SHELL_RADIUS * this.scale)), n.scale(0.14), 5,
                        0.05f * this.scale, UNSTABLE, WHITE_HOT, 0f, 0.9f);
            }
            // dust rising around the planted stance, thickening with the charge
            if (this.age % 2 == 0) {
                // Dust alpha is 0.24·charge, so the stance dust grows from nothing as the charge
                // fills.
                final Vec3 feet = new Vec3(this.source.x, this.groundY, this.source.z)
                        .add(jitter(0.9 * this.scale));
                puff(feet, new Vec3(0, 0.03, 0).add(jitter(0.02)), 20 + this.rnd.nextInt(10),
                        0.28f, 0.03f, SMOKE, 0.24f * charge);
            }
            traumaNear(0.05f * charge, 20);
            return;
        }

        // Release runs only at tick 17. There is no return here, so control also enters the
        // wind-up branch below, which returns.
        if (this.age == FOCUS_END + 1) {
            this.muzzle = core();
            this.muzzleFlash = 1f;
            thrustSelf(0f); // a held stance: no forward thrust, the recoil sells the release
            recoilSelf(0.8f, 2.0f);
            sound(this.muzzle, SoundEvents.WITHER_SHOOT, 1.0f, 0.75f);
            sound(this.muzzle, SoundEvents.BREEZE_SHOOT, 0.9f, 0.55f);
            sound(this.muzzle, SoundEvents.IRON_GOLEM_ATTACK, 0.7f, 0.5f);
            traumaNear(0.25f, 24);
            // a ring of dust blown out along the floor from the caster's feet
            final Vec3 feet = new Vec3(this.source.x, this.groundY, this.source.z);
            for (int i = 0; i < 14; i++) {
                // Fourteen random floor directions; puffs start 0.4·scale out and move at 0.10 to
                // 0.19 with a slight lift.
                final double a = this.rnd.nextDouble() * Math.PI * 2.0;
                final Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                puff(feet.add(out.scale(0.4 * this.scale)).add(0, 0.06, 0),
                        out.scale(0.10 + this.rnd.nextDouble() * 0.09).add(0, 0.015, 0),
                        22 + this.rnd.nextInt(10), 0.32f, 0.05f, SMOKE, 0.30f);
            }
        }

        // Wind-up, ticks 17 to 19: the orb is pinned to the release point, with core() as the
        // fallback.
        if (this.age > FOCUS_END && this.age < LAUNCH_TICK) {
            this.orb = this.muzzle != null ? this.muzzle : core();
            // sparks streaming forward off the shell while the launch winds up
            for (int i = 0; i < 3; i++) {
                final Vec3 n = jitter(1.0).normalize();
                mote(this.orb.add(n.scale(SHELL_RADIUS * this.scale)), this.dir.scale(0.16)
                        .add(n.scale(0.05)), 8, 0.06f * this.scale, ORANGE, DEEP_ORANGE, 0f, 0.94f);
            }
            return;
        }

        // The flight branch runs at ages 20 to 27, with p from 0 to 0.875. At 28, p reaches 1 and
        // control falls through to detonation.
        final float p = flight(this.age);
        if (p >= 0 && p < 1 && !this.detonated) {
            // The fired latch makes the launch point and whoosh sounds happen once, on the first
            // flight tick.
            if (!this.fired) {
                this.fired = true;
                this.launch = this.muzzle != null ? this.muzzle : core();
                sound(this.launch, SoundEvents.PHANTOM_SWOOP, 0.9f, 0.70f);
                sound(this.launch, SoundEvents.ELYTRA_FLYING, 0.6f, 0.6f);
            }
            this.orb = orbAt(this.age);
            // The newest position is pushed at the front and the oldest trimmed from the back.
            this.trail.addFirst(this.orb);
            while (this.trail.size() > TRAIL_POINTS) {
                this.trail.removeLast();
            }
            if (this.age % 2 == 0) {
                sound(this.orb, SoundEvents.ELYTRA_FLYING, 0.55f, 0.55f + p * 0.5f);
                // a short-lived ground stamp under the orb, capped in number
                if (this.stamps.size() >= MAX_STAMPS) {
                    this.stamps.remove(0);
                }
                final Stamp s = new Stamp();
                s.at = new Vec3(this.orb.x, this.groundY + 0.04, this.orb.z);
                s.born = this.age;
                this.stamps.add(s);
            }
            for (int i = 0; i < 5; i++) {
                final Vec3 n = jitter(1.0).normalize();
                // The shell sheds sparks that drift 0.1 backward along the aim; one in four uses
                // the unstable color.
                mote(this.orb.add(n.scale(SHELL_RADIUS * 0.9 * this.scale)), this.dir.scale(-0.1)
                        .add(n.scale(0.05)), 9 + this.rnd.nextInt(6), 0.07f * this.scale,
                        this.rnd.nextInt(4) == 0 ? UNSTABLE : ORANGE, DEEP_ORANGE, 0f, 0.95f);
            }
            if (this.age % 3 == 0) {
                puff(this.orb.add(jitter(0.3)), this.dir.scale(-0.05), 16 + this.rnd.nextInt(8),
                        0.26f, 0.04f, SMOKE, 0.22f);
            }
            return;
        }

        // Detonation happens once, on the first age of 28 or more after flight. Clearing the trail
        // stops the ribbon.
        if (!this.detonated && this.age >= DETONATE_TICK) {
            this.detonated = true;
            this.orb = this.impactPoint;
            this.craterAt = new Vec3(this.impactPoint.x, this.groundY, this.impactPoint.z);
            this.trail.clear();
            sound(this.impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.45f);
            sound(this.impactPoint, SoundEvents.DRAGON_FIREBALL_EXPLODE, 1.0f, 0.7f);
            sound(this.impactPoint, SoundEvents.MACE_SMASH_GROUND, 1.0f, 0.6f);
            sound(this.impactPoint, SoundEvents.DEEPSLATE_BREAK, 0.9f, 0.4f);
            traumaNear(0.7f, 40);
            strikeTarget(1.5f, AbstractMoveFx.React.CRUMPLE);
            // shards thrown outward and upward from the impact
            for (int i = 0; i < SHARDS; i++) {
                final Splinter s = new Splinter();
                // Sixteen shards at 22.5° steps plus up to 0.25 rad. An upward component of 0.15
                // to 0.70 before normalizing gives elevations of about 8° to 35°. Reach is 1.1 to
                // 3.0 and spin ±0.25 rad per tick.
                final double a = i * ((Math.PI * 2.0) / SHARDS)
                        + this.rnd.nextDouble() * 0.25;
                s.from = this.impactPoint;
                s.out = new Vec3(Math.cos(a), 0.15 + this.rnd.nextDouble() * 0.55, Math.sin(a))
                        .normalize();
                s.len = 1.1 + this.rnd.nextDouble() * 1.9;
                s.born = this.age;
                s.spin = (float) ((this.rnd.nextDouble() - 0.5) * 0.5);
                this.splinters.add(s);
            }
            for (int i = 0; i < 34; i++) {
                final Vec3 out = aroundAim(this.rnd.nextDouble() * Math.PI * 2.0)
                        .add(jitter(0.6)).normalize();
                mote(this.impactPoint, out.scale(0.30 + this.rnd.nextDouble() * 0.45)
                        .add(0, 0.1, 0), 18 + this.rnd.nextInt(14), 0.09f * this.scale,
                        this.rnd.nextInt(3) == 0 ? WHITE_HOT : ORANGE, DEEP_ORANGE, 0.02f, 0.95f);
            }
            // Fourteen smoke puffs spread about 1.4 around a point just above the floor under the
            // impact.
            for (int i = 0; i < 14; i++) {
                puff(new Vec3(this.impactPoint.x, this.groundY + 0.1, this.impactPoint.z)
                        .add(jitter(1.4)), jitter(0.06).add(0, 0.07, 0), 34 + this.rnd.nextInt(16),
                        0.50f, 0.07f, SMOKE, 0.38f);
            }
            return;
        }

        // The post-detonation branch runs from age 29 onward; nothing in it returns early.
        if (this.detonated && this.craterAt != null) {
            // The equality check fires the debuff sounds exactly once, at the instance's SpDef
            // tick.
            if (this.age == this.spDefTick) {
                sound(this.targetCenter, SoundEvents.BEACON_DEACTIVATE, 0.8f, 1.45f);
                sound(this.targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6f, 0.7f);
            }
            // embers drifting up out of the crater
            if (this.age < this.craterEnd && this.age % 3 == 0) {
                final Vec3 at = this.craterAt.add(0, 0.15, 0).add(jitter(1.6));
                mote(at, new Vec3(0, 0.05 + this.rnd.nextDouble() * 0.05, 0).add(jitter(0.02)),
                        22 + this.rnd.nextInt(12), 0.05f * this.scale, ORANGE, DEEP_ORANGE,
                        -0.002f, 0.97f);
            }
            // smoke rolling out of the crater with a smouldering hiss
            if (this.age < this.craterEnd && this.age % 4 == 0) {
                puff(this.craterAt.add(0, 0.12, 0).add(jitter(1.3)),
                        new Vec3(0, 0.05, 0).add(jitter(0.015)), 30 + this.rnd.nextInt(14), 0.42f,
                        0.05f, SMOKE, 0.26f);
                sound(ground(), SoundEvents.FIRE_EXTINGUISH, 0.35f, 0.65f + this.rnd.nextFloat() * 0.3f);
            }
            // Shards are dropped twenty ticks after birth, matching the life > 1 skip in
            // renderDetonation.
            this.splinters.removeIf(s -> this.age - s.born > SHARD_LIFE);
        }
    }

    @Override
    protected void renderCore(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft,
            final Vector3f camUp, final float t) {
        // Each sub-render gates its own timing, so all of them can be called every frame; the orb
        // itself stops at detonation or while dying.
        if (!this.detonated && !this.dying) {
            renderBlast(buffer, cam, camLeft, camUp, t);
        }
        renderPulls(buffer, cam, camLeft, camUp, t);
        renderStamps(buffer, cam, t);
        renderDetonation(buffer, cam, camLeft, camUp, t);
        renderSpDef(buffer, cam, camLeft, camUp, t);
    }

    /**
     * The orb: a molten core under a translucent shell, wrapped in a writhing cage
     * with vent bolts, plus its flight trail and the muzzle flash at release.
     */
    private void renderBlast(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft,
            final Vector3f camUp, final float t) {
        final Vec3 at = orbAt(t);
        // During the charge the orb grows as 0.35 + 0.65·t/16, so t=8 gives 0.675; from release on
        // it is full size.
        final float grow = t < RELEASE_TICK ? 0.35f + 0.65f * (t / RELEASE_TICK) : 1f;
        final float shell = SHELL_RADIUS * this.scale * grow;
        final float coreR = CORE_RADIUS * this.scale * grow;
        // molten core: a white-hot sphere inside an orange corona
        FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), coreR,
                -(float) (Math.PI / 2), (float) (Math.PI / 2), 3, 10, WHITE_HOT, WHITE_HOT,
                0.95f * this.fade, 0.95f * this.fade);
        FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), coreR * 1.45f,
                -(float) (Math.PI / 2), (float) (Math.PI / 2), 3, 10, ORANGE, WHITE_HOT,
                0.45f * this.fade, 0.60f * this.fade);
        // the outer shell, oriented along the aim
        FxGeometry.sphereBand(buffer, cam, at, this.dir, shell, -1.1f, 1.1f, 4, 12, DEEP_ORANGE,
                ORANGE, 0.22f * this.fade, 0.38f * this.fade);
        // the cage strands; once in flight they spin about the aim axis
        final double spin = t >= LAUNCH_TICK ? (t - LAUNCH_TICK) * 0.42 : 0.0;
        for (int i = 0; i < CAGE_STRANDS; i++) {
            // The cage sits at 1.18 times the shell radius, and strands 0, 3 and 6 are white-hot.
            cageStrand(buffer, cam, camLeft, camUp, at, shell * 1.18f, i, spin,
                    (i % 3 == 0) ? WHITE_HOT : ORANGE, 0.72f * this.fade);
        }
        // vent bolts arcing outward from the shell
        for (int i = 0; i < VENT_BOLTS; i++) {
            // The angle is ((cageSeed + 37i) mod 628)/100. Java's remainder keeps the seed's sign,
            // so it lies within ±6.27 rad and jumps with each reseed. The bolts end at shell·1.9,
            // 2.3, 2.7 and 1.9 for i = 0 to 3.
            final Vec3 out = aroundAim((this.cageSeed + i * 37L) % 628L / 100.0)
                    .add(jitter(0.3)).normalize();
            FxGeometry.bolt(buffer, cam, camLeft, camUp, at.add(out.scale(shell * 0.7)),
                    at.add(out.scale(shell * (1.9 + (i % 3) * 0.4))), this.cageSeed + i * 613L,
                    0.07f * this.scale, (i % 2 == 0) ? ORANGE : WHITE_HOT, 0.6f * this.fade, 4);
        }
        // flight trail ribbon behind the orb
        final int n = this.trail.size();
        // At least three points are needed. The deque holds newest first, so filling from the end
        // gives pts[0] as the oldest and the last entry as the current orb.
        if (n >= 3) {
            final Vec3[] pts = new Vec3[n];
            int k = n - 1;
            for (final Vec3 p : this.trail) {
                pts[k--] = p;
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, shell * 0.25f, shell * 1.5f,
                    DEEP_ORANGE, WHITE_HOT, 0.05f * this.fade, 0.55f * this.fade);
        }
        // muzzle flash: expanding rings at the release point as the flash decays
        if (this.muzzleFlash > 0.03f && this.muzzle != null) {
            // The outer ring radius is (0.5 + 2.6·(1−flash))·scale: 0.5 at release and about 3.0
            // by the cutoff. The inner ring grows from 0.3 to about 2.0 while both fade with the
            // flash.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, this.muzzle,
                    (0.5f + (1f - this.muzzleFlash) * 2.6f) * this.scale, 0.22f * this.scale,
                    WHITE_HOT, 0.70f * this.muzzleFlash * this.fade, 26);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, this.muzzle,
                    (0.3f + (1f - this.muzzleFlash) * 1.7f) * this.scale, 0.14f * this.scale, ORANGE,
                    0.55f * this.muzzleFlash * this.fade, 22);
        }
    }

    /** Rings contracting onto the orb, one per chain pull during the charge. */
    private void renderPulls(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft,
            final Vector3f camUp, final float t) {
        // Pull rings are hidden once the orb is gone or the effect is dying.
        if (this.detonated || this.dying) {
            return;
        }
        for (final int born : this.pulls) {
            // Life runs 0→1 over nine ticks. The radius shrinks from 3.0 to 0.4·scale while the
            // alpha rises from 0 to 0.5, so rings brighten as they close; a ring born at 9 and
            // seen at t=13.5 has life 0.5 and radius 1.7.
            final float life = (t - born) / PULL_LIFE;
            if (life < 0 || life > 1) {
                continue;
            }
            final float r = (3.0f - 2.6f * life) * this.scale;
            // Centered on orbAt(t), so the rings follow the orb rather than a fixed point.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, orbAt(t), r,
                    0.10f * this.scale, UNSTABLE, 0.50f * life * this.fade, 24);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, orbAt(t), r * 0.92f,
                    0.07f * this.scale, ORANGE, 0.35f * life * this.fade, 20);
        }
    }

    /** Expanding, fading ground rings left under the orb's flight path. */
    private void renderStamps(final VertexConsumer buffer, final Vec3 cam, final float t) {
        for (final Stamp s : this.stamps) {
            final float life = (t - s.born) / STAMP_LIFE;
            if (life < 0 || life > 1) {
                continue;
            }
            // Radius grows from 0.6 to 2.5·scale as alpha falls from 0.5 to 0 over the stamp's
            // fourteen ticks.
            FxGeometry.ring(buffer, cam, s.at.x, s.at.y, s.at.z,
                    (0.6f + life * 1.9f) * this.scale, 0.22f * this.scale, ORANGE,
                    0.5f * (1f - life) * this.fade, 22);
        }
    }

    /** Latitude of the ground plane inside the bloom's sphere — where the dome touches the floor. */
    private float latFloor(final float radius) {
        // The clamp keeps asin in range. With the impact 1 above the floor and radius 2 this gives
        // asin(−0.5) = −π/6; when the floor is farther than the radius it gives −π/2, the full
        // lower half.
        return (float) Math.asin(Math.max(-1.0, Math.min(1.0,
                (this.groundY - this.impactPoint.y) / radius)));
    }

    /** The bloom, the expanding floor rings, and the flying shards. */
    private void renderDetonation(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft,
            final Vector3f camUp, final float t) {
        final float b = bloom(t);
        // Before a crater exists, the point 0.05 above the floor under the impact is used instead.
        final Vec3 floor = this.craterAt == null
                ? new Vec3(this.impactPoint.x, this.groundY + 0.05, this.impactPoint.z)
                : this.craterAt.add(0, 0.05, 0);
        if (this.detonated && b < 1f) {
            // Radius (0.7 + 3b)·scale and alpha 1 − b²: at t=33, b=0.5 gives radius 2.2·scale and
            // alpha 0.75.
            final float r = (0.7f + BLOOM_RADIUS * b) * this.scale;
            final float a = (1f - b * b) * this.fade;
            // domes clipped at the ground plane
            FxGeometry.sphereBand(buffer, cam, this.impactPoint, new Vec3(0, 1, 0), r,
                    latFloor(r), (float) (Math.PI / 2), 4, 16, ORANGE, WHITE_HOT, 0.5f * a, 0.75f * a);
            FxGeometry.sphereBand(buffer, cam, this.impactPoint, new Vec3(0, 1, 0), r * 0.55f,
                    latFloor(r * 0.55f), (float) (Math.PI / 2), 3, 12, WHITE_HOT, WHITE_HOT, 0.9f * a, 0.9f * a);
            // the fading flash on the floor under the impact
            FxGeometry.disc(buffer, cam, floor, new Vec3(0, 1, 0), (1.0f + b * 5.5f) * this.scale,
                    26, WHITE_HOT, ORANGE, 0.55f * a, 0.10f * a);
        }
        // three shock rings racing out along the floor at staggered speeds
        if (this.detonated) {
            // k runs from 0 to 1 over ticks 28 to 46. At t=37, k=0.5 gives radii of about 6.5,
            // 4.96 and 3.64·scale at alpha 0.25.
            final float k = Math.min(1f, (t - DETONATE_TICK) / 18f);
            if (k < 1f) {
                final float[] lag = {1f, 0.72f, 0.48f};
                final int[] tint = {WHITE_HOT, ORANGE, DEEP_ORANGE};
                for (int i = 0; i < lag.length; i++) {
                    // Each ring is lifted 0.02 above the previous one so the three flat rings
                    // don't share a plane.
                    FxGeometry.ring(buffer, cam, floor.x, floor.y + 0.02 * i, floor.z,
                            (1.0f + k * 11.0f * lag[i]) * this.scale, 0.5f * this.scale,
                            tint[i], 0.5f * (1f - k) * this.fade, 34);
                }
            }
        }
        // shards: spinning prisms in ballistic arcs, clamped above the ground
        for (final Splinter s : this.splinters) {
            final float life = (t - s.born) / SHARD_LIFE;
            if (life < 0 || life > 1) {
                continue;
            }
            // Travel reaches the full length at life ≈ 0.42 while the drop grows as 1.3·len·life².
            // With len 2 at life 0.5 that is 2 forward and 0.65 down.
            final double travel = s.len * Math.min(1f, life * 2.4f);
            final double drop = s.len * life * life * 1.3;
            Vec3 base = s.from.add(s.out.scale(travel)).subtract(0, drop, 0);
            // Shards that would sink below the floor slide along just above it.
            if (base.y < this.groundY + 0.05) {
                base = new Vec3(base.x, this.groundY + 0.05, base.z);
            }
            // The tip is the launch direction turned about vertical by spin·age, so each prism
            // tumbles at its own rate.
            final Vec3 tip = base.add(spinAbout(s.out, new Vec3(0, 1, 0),
                    s.spin * (t - s.born)).scale(0.7 * this.scale));
            FxGeometry.shard(buffer, cam, base, tip, 0.11f * this.scale,
                    ORANGE, WHITE_HOT, 0.8f * (1f - life) * this.fade);
        }
    }

    /**
     * The special-defense drop: cold rings closing in around the target and a
     * fading ring on the floor beneath it.
     */
    private void renderSpDef(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft,
            final Vector3f camUp, final float t) {
        // Life runs over fourteen ticks from the SpDef tick. The radius (3.6 − 3.1·life) is
        // multiplied by max(1, 0.6·box size) and not by scale, so a box size of 2 closes from 4.32
        // to 0.6.
        final float life = (t - this.spDefTick) / SPDEF_TICKS;
        if (life < 0 || life > 1) {
            return;
        }
        final float r = (float) ((3.6 - 3.1 * life) * Math.max(1.0, this.targetBox.getSize() * 0.6));
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, this.targetCenter, r,
                0.16f * this.scale, COLD_BLUE, 0.65f * (1f - life * 0.5f) * this.fade, 30);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, this.targetCenter, r * 1.18f,
                0.09f * this.scale, UNSTABLE, 0.40f * (1f - life * 0.6f) * this.fade, 26);
        // The floor ring beneath the target is 0.8 times the closing radius and fades fully by the
        // end.
        FxGeometry.ring(buffer, cam, ground().x, ground().y + 0.08, ground().z, r * 0.8f,
                0.2f * this.scale, COLD_BLUE, 0.30f * (1f - life) * this.fade, 26);
    }

    /**
     * Dark layer: ground cracks spreading from the caster's feet during the charge,
     * a dark cone at release, and the crater with heaved plates after detonation.
     */
    @Override
    protected void renderDark(final VertexConsumer fog, final Vec3 cam, final Vector3f camLeft,
            final Vector3f camUp, final float t) {
        // Nothing in the dark layer is drawn while dying.
        if (this.dying) {
            return;
        }
        // six cracks spreading out from the feet as the charge fills
        if (t <= RELEASE_TICK) {
            // Six cracks at 60° turn 0.01 rad per tick. Their fixed seeds keep each crack's shape
            // stable from frame to frame, and length grows from 1 to 3.2·scale as fill goes from 0
            // to 1.
            final float fill = Math.min(1f, t / RELEASE_TICK);
            final Vec3 feet = new Vec3(this.source.x, this.groundY + 0.03, this.source.z);
            for (int i = 0; i < GROUND_CRACKS; i++) {
                final double a = i * (Math.PI / 3.0) + t * 0.01;
                final Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                FxGeometry.bolt(fog, cam, camLeft, camUp, feet,
                        feet.add(out.scale((1.0 + fill * 2.2) * this.scale)), 4477L + i * 97L,
                        0.16f * this.scale, CRACK, 0.75f * fill * this.fade, 5);
            }
        }
        // a dark cone widening forward from the planted stance at release
        final float cone = (t - (FOCUS_END + 1)) / (float) CONE_TICKS;
        // The cone is drawn from t=17 to t=25. It widens from 0.18 to 2.0·scale, rises 0.7·scale
        // over 2.6·scale along the aim, and fades to zero.
        if (cone >= 0 && cone < 1) {
            final Vec3 feet = new Vec3(this.source.x, this.groundY, this.source.z);
            FxGeometry.cylinder(fog, cam, feet.add(0, 0.05, 0),
                    feet.add(this.dir.scale(2.6 * this.scale)).add(0, 0.7 * this.scale, 0),
                    0.18f * this.scale, 2.0f * this.scale, 14, PLATE, SMOKE,
                    0.55f * (1f - cone) * this.fade, 0f);
        }
        // the crater: dark discs dug in after the bloom and faded out near the end,
        // with plates heaved up around it that settle back down
        if (this.detonated && this.craterAt != null) {
            final float b = bloom(t);
            final Vec3 floor = this.craterAt;
            // Stays 1 until craterEnd − 12, then falls to 0 at craterEnd; a craterEnd of 50 fades
            // across ticks 38 to 50.
            final float out = Math.max(0f, Math.min(1f,
                    1f - (t - (this.craterEnd - 12)) / 12f));
            // The dig depth is 0 until tick 36 and full at tick 44.
            final float dug = Math.max(0f, Math.min(1f, (t - (DETONATE_TICK + DIG_DELAY)) / DIG_TICKS));
            // Both discs reach full size once b hits 0.5, at tick 33: 3.4·scale outer and
            // 1.7·scale inner.
            FxGeometry.disc(fog, cam, floor.add(0, 0.03, 0), new Vec3(0, 1, 0),
                    (float) (3.4 * this.scale * Math.min(1f, b * 2f)), 24,
                    PLATE_DARK, PLATE, 0.80f * dug * out * this.fade, 0.25f * dug * out * this.fade);
            FxGeometry.disc(fog, cam, floor.add(0, 0.05, 0), new Vec3(0, 1, 0),
                    (float) (1.7 * this.scale * Math.min(1f, b * 2f)), 18,
                    CRACK, PLATE_DARK, 0.85f * dug * out * this.fade, 0.40f * dug * out * this.fade);
            // heave ramps from 0 to 1 over ticks 28 to 36. settle stays 1 until tick 42, then
            // falls to 0 at tick 58.
            final float heave = Math.min(1f, (t - DETONATE_TICK) / 8f);
            final float settle = Math.max(0f, 1f - Math.max(0f, t - (DETONATE_TICK + 14)) / 16f);
            // Plates are the last thing drawn, so returning once they have settled skips only
            // them.
            if (settle <= 0.02f) {
                return;
            }
            for (int i = 0; i < PLATES; i++) {
                final double a = this.plateAngle[i];
                // Plates slide out from 40% to 100% of their reach as they heave, and lift up to
                // 1.5 times their size before settling.
                final double reach = this.plateReach[i] * (0.4 + 0.6 * heave) * this.scale;
                final double lift = this.plateSize[i] * 1.5 * heave * settle * this.scale;
                final Vec3 c = floor.add(Math.cos(a) * reach, 0.08 + lift, Math.sin(a) * reach);
                final double h = this.plateSize[i] * this.scale;
                final double cos = Math.cos(a);
                final double sin = Math.sin(a);
                // a square quad per plate with its outer edge tilted up, so it reads
                // as a slab being heaved out of the floor
                final double tilt = h * 0.9 * heave * settle;
                // The corners are ±h along the radial direction (cos, sin) and the tangent (−sin,
                // cos). The first two corners form the inner edge at c.y; the last two form the
                // outer edge, raised by tilt.
                FxGeometry.quadFace(fog, cam,
                        c.x - h * cos - h * sin, c.y, c.z - h * sin + h * cos,
                        c.x - h * cos + h * sin, c.y, c.z - h * sin - h * cos,
                        c.x + h * cos + h * sin, c.y + tilt, c.z + h * sin - h * cos,
                        c.x + h * cos - h * sin, c.y + tilt, c.z + h * sin + h * cos,
                        FxGeometry.lerpColor(PLATE_DARK, PLATE, (float) this.plateSize[i]),
                        0.90f * settle * this.fade);
            }
        }
    }
}
