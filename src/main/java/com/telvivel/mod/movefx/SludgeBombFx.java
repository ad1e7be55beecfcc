/*
 * Drives one timed attack effect: a sludge mass swells at the source, flies along a parabola to
 * the impact point, bursts into a ground splat with drops, a crown and tongues, then coats the
 * target with globs and bubbles until it fades. onTick advances the simulation once per age and
 * moves through heave, flight, burst and coat stages, each gated by the constants below. It fills
 * the drop, bubble and pop lists and sets the mass, launch, splat and flash state. The two render
 * passes only read that state at a float time t: renderCore draws bright rims and rings,
 * renderDark draws the dark bodies, and each part checks its own time window.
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
 * Sludge Bomb: a dark sludge mass heaves up at the maw, is lobbed on a parabolic arc, and bursts on the
 * target into a ground splat with a crown of spikes and a fountain of drops. The target is then coated in
 * dripping shoulder globs that grow and pop bubbles, with ground pools underneath, until the move dissolves.
 * Highlights and rings are drawn in the core pass; the sludge bodies are drawn dark in the fog pass.
 */
final class SludgeBombFx extends AbstractMoveFx {

    // Palette — toxic highlights over near-black sludge.
    private static final int SLUDGE = 0xFF2A0B4A;        // sludge bodies
    private static final int SLUDGE_DEEP = 0xFF17042E;   // darkest sludge tone
    private static final int VIOLET = 0xFF9B3FE0;        // rim tone and spark fade
    private static final int HIGHLIGHT = 0xFFE060FF;     // trail beads, drip rims, shard tips
    private static final int TOXIC = 0xFF86F03A;         // bubble rims, pop rings and sparks
    private static final int FUMES = 0xFF2A0C3A;         // smoke puffs

    /**
     * The heave branch in onTick runs while age is at most 12, and massRadius reaches full size
     * exactly here.
     */
    private static final int HEAVE_END = 12;        // the wind-up at the maw
    /**
     * The throw fires on the first tick with age above this, which is 13, the same as LAUNCH_TICK,
     * so the frozen launch point and the start of the arc fall on the same tick.
     */
    private static final int LOB_TICK = 12;
    private static final int LAUNCH_TICK = 13;      // the parabola
    /**
     * LAUNCH_TICK + FLIGHT_TICKS = 13 + 15 = 28 = BURST_TICK, so massAt reaches the impact point
     * on the tick the burst takes over.
     */
    private static final int FLIGHT_TICKS = 15;
    private static final int BURST_TICK = 28;       // impact
    /**
     * Equals BURST_TICK + BURST_MATTER (28 + 8) and COAT_TICK, so the burst lobes and tongues
     * vanish as the coat starts; impact squishes play on even ages 28 to 34.
     */
    private static final int BURST_END = 36;
    private static final int COAT_TICK = 36;        // shoulder globs stamp in
    /**
     * Upper bound only; the constructor clamps the real drip end between 40 and 58 by duration.
     */
    private static final int DRIP_END = 58;         // drips come off the coat
    private static final int MOVE_END = 62;         // dissolve
    private static final int LOBES = 3;             // core lobes
    /**
     * 4·APEX·u·(1−u) peaks at u = 0.5, so the arc rises APEX·scale (8 blocks at scale 1) above the
     * straight line at mid-flight.
     */
    private static final double APEX = 8.0;         // parabola height
    /**
     * Enforced in addDrop by evicting a drop before each add once the list holds this many.
     */
    private static final int MAX_DROPS = 40;
    /**
     * Ticks a landed drop stays as a spreading, fading slick before advanceDrops removes it.
     */
    private static final int SLICK_TICKS = 26;      // landed-drop lifecycle
    private static final int SPLAT_SPOKES = 6;      // the wet impact splat
    private static final int SPLAT_GROW = 6;
    /**
     * The pool loop runs i = 0..SPLAT_STEPS inclusive, so it draws 8 discs.
     */
    private static final int SPLAT_STEPS = 7;       // pool rungs
    private static final int CROWN_SPIKES = 10;
    /**
     * The crown shrinks over 16 ticks after impact and is skipped once its factor drops to 0.02,
     * about age 43.7.
     */
    private static final int CROWN_TICKS = 16;
    /**
     * Length of the burst window that drives burstRadius and the tongue reach from 0 to 1.
     */
    private static final int BURST_MATTER = 8;      // the expanding burst
    private static final int BURST_TONGUES = 6;
    private static final int FOUNTAIN_GLOBS = 18;
    private static final int MAX_BUBBLES = 10;      // shoulder bubbles
    /**
     * A bubble grows over this many ticks and pops on the tick its age reaches it; pops are then
     * kept while age − born ≤ POP_LIFE, seven ticks.
     */
    private static final int BUBBLE_LIFE = 15;
    private static final int POP_LIFE = 6;
    private static final int SHOULDER_GLOBS = 7;    // globs coating the target
    private static final int FOOT_DRIPS = 8;

    /**
     * Full carried-mass radius before scale; also the starting radius of burstRadius, so the burst
     * lobes grow from the carried size.
     */
    private static final float MASS_RADIUS = 0.46F;

    /**
     * A thrown or dripped sludge drop; pos and vel are in world units per tick, and once landed
     * only landedAt matters for its slick fade.
     */
    private static final class Drop {
        Vec3 pos;
        Vec3 vel;
        float radius;
        boolean landed;
        int landedAt;
    }

    /**
     * A bubble on one shoulder glob; glob indexes shoulderAngle and shoulderSize, and born is the
     * age it appeared.
     */
    private static final class Bubble {
        int glob;
        float radius;
        int born;
    }

    /**
     * A popped bubble anchored where it burst, drawn as a ring plus sparks for POP_LIFE ticks.
     */
    private static final class Pop {
        Vec3 at;
        int born;
    }

    /**
     * Mutated only in onTick and advanceDrops; the render passes iterate it read-only.
     */
    private final List<Drop> drops = new ArrayList<>();
    private final List<Bubble> bubbles = new ArrayList<>();
    private final List<Pop> pops = new ArrayList<>();
    /**
     * Lobe directions and the per-spoke, per-glob, per-spike and per-tongue angles and sizes are
     * filled once in the constructor and never change.
     */
    private final Vec3[] lobeAxis = new Vec3[LOBES];
    private final double[] splatAngle = new double[SPLAT_SPOKES];
    private final double[] splatOut = new double[SPLAT_SPOKES];
    private final double[] splatSize = new double[SPLAT_SPOKES];
    private final double[] shoulderAngle = new double[SHOULDER_GLOBS];
    private final double[] shoulderSize = new double[SHOULDER_GLOBS];
    private final double[] crownLean = new double[CROWN_SPIKES];
    private final double[] crownHeight = new double[CROWN_SPIKES];
    private final double[] tongueAngle = new double[BURST_TONGUES];
    /**
     * Bottom of the target box at construction; landing, slicks, splat and pools all sit on this
     * height even if the target later moves.
     */
    private final double groundY;
    /**
     * Clamped drip end and dissolve end derived from the duration in the constructor.
     */
    private final int dripEnd;
    private final int moveEnd;

    /**
     * Current mass centre: the maw during the heave, the arc during flight, the impact point after
     * the burst.
     */
    private Vec3 mass;
    /**
     * Null until the throw; massAt returns mass unchanged while it is null.
     */
    private Vec3 launch;
    private Vec3 splatAt;           // impact-anchored — never tracks the target
    /**
     * Horizontal unit throw direction set at the burst; the pool, spokes and crown stretch along
     * it.
     */
    private Vec3 splatDir;
    /**
     * One-shot flags: thrown gates the launch block, burst gates the impact block and switches
     * both render passes to the post-burst branch.
     */
    private boolean thrown;
    private boolean burst;
    /**
     * Set to 1 at impact and multiplied by 0.86 each tick, so after n ticks it is 0.86^n; at n =
     * 23 it is about 0.031, still above renderBurst's 0.03 cutoff, and at n = 24 about 0.027, so
     * the rings stop.
     */
    private float burstFlash;

    /**
     * Reads the target box and duration from the base class, then lays out all fixed geometry from
     * one seeded generator.
     */
    SludgeBombFx(final Vec3 source,
                 final Entity target,
                 final Vec3 targetFallback,
                 final float scale,
                 final int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.groundY = targetBox.minY;
        this.mass = source;
        // A fixed seed gives every instance the same lobe, splat, glob, crown and tongue layout;
        // per-tick randomness uses rnd instead.
        final Random r = new Random(5531L);
        for (int i = 0; i < LOBES; i++) {
            // Lobes sit 120° apart plus up to 0.4 rad jitter, with a random vertical tilt in
            // −0.5..0.5 before normalising.
            final double a = (2 * Math.PI / LOBES) * i + r.nextDouble() * 0.4;
            final double up = r.nextDouble() - 0.5;
            this.lobeAxis[i] = new Vec3(Math.cos(a), up, Math.sin(a)).normalize();
        }
        for (int i = 0; i < SPLAT_SPOKES; i++) {
            // Each array uses the same pattern: even spacing around the circle plus a small
            // symmetric jitter, so items never bunch up.
            this.splatAngle[i] = (2 * Math.PI / SPLAT_SPOKES) * i + (r.nextDouble() - 0.5) * 0.5;
            this.splatOut[i] = 0.7 + r.nextDouble() * 0.9;
            this.splatSize[i] = 0.5 + r.nextDouble() * 0.55;
        }
        for (int i = 0; i < SHOULDER_GLOBS; i++) {
            this.shoulderAngle[i] = (2 * Math.PI / SHOULDER_GLOBS) * i + (r.nextDouble() - 0.5) * 0.3;
            this.shoulderSize[i] = 0.55 + r.nextDouble() * 0.5;
        }
        for (int i = 0; i < CROWN_SPIKES; i++) {
            this.crownLean[i] = (2 * Math.PI / CROWN_SPIKES) * i + (r.nextDouble() - 0.5) * 0.4;
            this.crownHeight[i] = 0.6 + r.nextDouble() * 0.3;
        }
        for (int i = 0; i < BURST_TONGUES; i++) {
            this.tongueAngle[i] = (2 * Math.PI / BURST_TONGUES) * i + (r.nextDouble() - 0.5) * 0.5;
        }
        // Keeps 4 ticks of slack before the duration, within 40..58: duration 50 gives max(40,
        // min(58, 46)) = 46, and duration 30 gives 40.
        this.dripEnd = Math.max(DRIP_END - 18, Math.min(DRIP_END, this.duration - 4));
        // At least 4 ticks after dripEnd and at most 62 or the duration: duration 50 gives max(50,
        // min(62, 50)) = 50, and duration 30 gives max(44, 30) = 44, past the duration.
        this.moveEnd = Math.max(this.dripEnd + 4, Math.min(MOVE_END, this.duration));
    }

    /** The heaving mass just clear of the maw. */
    private Vec3 maw() {
        // Pushes 0.6·scale forward along dir and 0.15·scale down from the source, then passes the
        // point through orbAnchor.
        return orbAnchor(this.source.add(this.dir.scale(0.6 * this.scale))
                .subtract(0, 0.15 * this.scale, 0));
    }

    /**
     * Body width used to size the splat, coat, rings and burst; it never drops below 0.9, and a
     * box size of 2.0 gives 1.1.
     */
    private double bodyW() {
        return Math.max(0.9, this.targetBox.getSize() * 0.55);
    }

    /** The mass radius grows in during the heave, then holds. */
    private float massRadius(final float t) {
        // Grows linearly from 35% during the heave: at t = 0 it is 0.161·scale, at t = 6 it is
        // 0.311·scale, and from t = 12 it is 0.46·scale.
        float grow = t < HEAVE_END ? 0.35F + 0.65F * (t / HEAVE_END) : 1.0F;
        return MASS_RADIUS * this.scale * grow;
    }

    /** True parabola from the maw to the impact — the lobbed cannonball read. */
    private Vec3 massAt(final float t) {
        // Before launch, or if the throw has not happened yet, the mass stays where onTick last
        // put it.
        if (t < LAUNCH_TICK || this.launch == null) return this.mass;
        // u is clamped at 1, so past the flight window the mass rests on impactPoint; at t = 20.5
        // u = 0.5 and the arc is at its peak.
        final float u = Math.min(1.0F, (t - LAUNCH_TICK) / FLIGHT_TICKS);
        final Vec3 straight = this.launch.add(this.impactPoint.subtract(this.launch).scale(u));
        return straight.add(0, 4.0 * APEX * this.scale * u * (1 - u), 0);
    }

    /** One of the lobes around the centre, each wobbling slightly. */
    private Vec3 lobeAt(final int i, final Vec3 c, final float r, final float t) {
        // The wobble factor swings 0.14..0.46 of the radius, and each lobe gets a different phase
        // from i·2.1.
        final double wobble = 0.30 + 0.16 * Math.sin(t * 0.55 + i * 2.1);
        return c.add(this.lobeAxis[i].scale(r * wobble));
    }

    /**
     * At the cap, drops one entry before adding: the earliest-added drop that has already landed,
     * otherwise the oldest drop at index 0, so in-flight drops are kept while slicks can go.
     */
    private void addDrop(final Vec3 p, final Vec3 v, final float radius) {
        if (this.drops.size() >= MAX_DROPS) {
            int oldestLanded = -1;
            for (int i = 0; i < this.drops.size(); i++) {
                if (this.drops.get(i).landed) {
                    oldestLanded = i;
                    break;
                }
            }
            this.drops.remove(oldestLanded < 0 ? 0 : oldestLanded);
        }
        final Drop d = new Drop();
        d.pos = p;
        d.vel = v;
        d.radius = radius;
        this.drops.add(d);
    }

    @Override
    protected void onTick() {
        // The decay runs every tick, including the one that resets the flash to 1 below, because
        // the reset comes later in the same call.
        this.burstFlash *= 0.86F;

        // === Heave ===
        if (this.age <= HEAVE_END) {
            // Repeated each heave tick so the mass follows a moving source until the throw freezes
            // the start point.
            gatherSelf(0.9F);
            this.mass = maw();
            if (this.age == 1) {
                sound(this.source, SoundEvents.SLIME_SQUISH, 0.8F, 0.45F);
                sound(this.source, SoundEvents.HONEY_BLOCK_SLIDE, 0.7F, 0.55F);
                sound(this.source, SoundEvents.BREWING_STAND_BREW, 0.6F, 0.7F);
            }
            // Drips and leak squishes on ages 3, 6, 9 and 12; each drop starts 0.8 of the current
            // radius below the centre and falls at −0.02 per tick.
            if (this.age % 3 == 0) {
                // The loaded bomb drips — even on the wind-up, it leaks.
                sound(this.mass, SoundEvents.SLIME_SQUISH, 0.6F, 0.4F + this.rnd.nextFloat() * 0.2F);
                addDrop(this.mass.subtract(0, massRadius(this.age) * 0.8, 0)
                        .add(jitter(0.12)), new Vec3(0, -0.02, 0), 0.10F * this.scale);
            }
            for (int i = 0; i < 2; i++) {
                final Vec3 n = jitter(1.0).normalize();
                mote(this.mass.add(n.scale(massRadius(this.age))), n.scale(0.04), 10,
                        0.045F * this.scale, HIGHLIGHT, VIOLET, 0.004F, 0.95F);
            }
            // Fumes on ages 4, 8 and 12, each living 20 to 29 ticks.
            if (this.age % 4 == 0) {
                puff(this.mass.add(jitter(0.3)), new Vec3(0, 0.02, 0)
                                .add(jitter(0.015)), 20 + this.rnd.nextInt(10),
                        0.26F, 0.03F, FUMES, 0.22F);
            }
            // Drops must still fall during the heave, and the early return skips bubble and pop
            // bookkeeping, which has nothing to do before the burst.
            advanceDrops();
            return;
        }

        // === Launch & flight ===
        if (this.age < BURST_TICK) {
            // Runs once, on age 13; launch is frozen here so the arc no longer follows the source.
            if (!this.thrown && this.age > LOB_TICK) {
                this.thrown = true;
                this.launch = maw();
                thrustSelf(0.0F);
                sound(this.source, SoundEvents.SLIME_ATTACK, 0.9F, 0.6F);
                sound(this.source, SoundEvents.SPLASH_POTION_THROW, 0.8F, 0.7F);
                sound(this.source, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7F, 0.6F);
            }
            // Drops shed every even age start at this arc point, so the trail follows the
            // parabola.
            this.mass = massAt(this.age);
            // A globby trail of drops shed along the parabola.
            if (this.age % 2 == 0) {
                addDrop(this.mass.add(jitter(0.25)),
                        jitter(0.04).add(0, -0.02, 0), 0.09F * this.scale);
            }
            if (this.age % 3 == 0) {
                sound(this.mass, SoundEvents.HONEY_BLOCK_SLIDE, 0.5F, 0.5F + this.rnd.nextFloat() * 0.2F);
                puff(this.mass.add(jitter(0.3)), jitter(0.02),
                        18 + this.rnd.nextInt(8), 0.24F, 0.03F, FUMES, 0.20F);
            }
            for (int i = 0; i < 2; i++) {
                final Vec3 n = jitter(1.0).normalize();
                mote(this.mass.add(n.scale(massRadius(this.age))), n.scale(0.03), 9,
                        0.05F * this.scale, HIGHLIGHT, VIOLET, 0.006F, 0.95F);
            }
            advanceDrops();
            return;
        }

        // === Burst — splat impact ===
        if (!this.burst) {
            // The block runs once, on the first tick at or after BURST_TICK; later ticks fall
            // through to the coat and bubble stages.
            this.burst = true;
            this.burstFlash = 1.0F;
            this.mass = this.impactPoint;
            // Anchored at the target's ground position as of impact, 0.04 above groundY, and not
            // updated afterwards.
            this.splatAt = new Vec3(ground().x, this.groundY + 0.04, ground().z);
            final Vec3 flat = new Vec3(this.dir.x, 0, this.dir.z);
            // A near-vertical throw has no usable horizontal direction, so it falls back to +X
            // instead of normalising a zero vector.
            this.splatDir = flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize();
            sound(this.impactPoint, SoundEvents.SPLASH_POTION_BREAK, 1.0F, 0.5F);
            sound(this.impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.85F, 0.5F);
            sound(this.impactPoint, SoundEvents.SLIME_BLOCK_BREAK, 1.0F, 0.6F);
            sound(this.impactPoint, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.9F, 0.45F);
            traumaNear(0.55F, 28.0);
            strikeTarget(1.2F, React.WOOZY);
            // The fountain: fat heavy globs of sludge flung up and out from the impact.
            for (int i = 0; i < FOUNTAIN_GLOBS; i++) {
                // Fountain globs start on a ring 0.35·bodyW out and 0.30·bodyW up from impact,
                // move outward at 0.14..0.34 and upward at 0.26..0.46 per tick, with radii
                // 0.22..0.45·scale, and then use the same gravity as every other drop.
                final double ang = this.rnd.nextDouble() * Math.PI * 2;
                final Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                addDrop(this.impactPoint.add(out.scale(this.bodyW() * 0.35)).add(0, this.bodyW() * 0.30, 0),
                        out.scale(0.14 + this.rnd.nextDouble() * 0.20).add(0, 0.26 + this.rnd.nextDouble() * 0.20, 0),
                        (float) (0.22 + this.rnd.nextDouble() * 0.23) * this.scale);
            }
            // The body takes the hit — bright toxic beads bursting off it.
            for (int i = 0; i < 26; i++) {
                // Directions spread around the aim with 0.5 jitter; about one bead in four is
                // TOXIC and the rest are HIGHLIGHT.
                final Vec3 out = aroundAim(this.rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.5)).normalize();
                mote(onTargetBody(), out.scale(0.20 + this.rnd.nextDouble() * 0.28).add(0, 0.10, 0),
                        16 + this.rnd.nextInt(10), 0.07F * this.scale, this.rnd.nextInt(4) == 0 ? TOXIC : HIGHLIGHT,
                        VIOLET, 0.018F, 0.95F);
            }
            // A cloud of fumes rolling off the splat.
            for (int i = 0; i < 10; i++) {
                // Ten fume puffs within one body width of the splat, 0.2 above the ground,
                // drifting upward.
                puff(new Vec3(this.splatAt.x, this.groundY + 0.2, this.splatAt.z)
                                .add(jitter(this.bodyW())),
                        jitter(0.04).add(0, 0.03, 0), 30 + this.rnd.nextInt(14),
                        0.45F, 0.05F, FUMES, 0.30F);
            }
        }
        // Squishes on even ages from 28 to 34, anchored on the fixed splat point.
        if (this.age < BURST_END && this.age % 2 == 0)
            sound(this.splatAt, SoundEvents.SLIME_SQUISH, 0.6F, 0.5F + this.rnd.nextFloat() * 0.3F);

        // === Shoulder globs stamping in and dripping ===
        if (this.age >= COAT_TICK && this.age < this.dripEnd) {
            if (this.age == COAT_TICK) {
                sound(this.targetCenter, SoundEvents.HONEY_BLOCK_SLIDE, 0.7F, 0.45F);
                sound(this.targetCenter, SoundEvents.SLIME_SQUISH, 0.6F, 0.4F);
            }
            // Every 5 ticks a random glob sheds a small drop from below its centre, with a drip
            // sound at the target's feet.
            if (this.age % 5 == 0) {
                final int g = this.rnd.nextInt(SHOULDER_GLOBS);
                addDrop(shoulderAt(g, this.age).subtract(0, this.shoulderSize[g] * this.bodyW() * 0.25, 0),
                        new Vec3(0, -0.03, 0), (float) (0.07 * this.scale + 0.04 * this.scale * this.rnd.nextDouble()));
                sound(ground(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.45F,
                        0.5F + this.rnd.nextFloat() * 0.3F);
            }
            if (this.age % 4 == 0) {
                puff(new Vec3(ground().x, this.groundY + 0.2, ground().z)
                                .add(jitter(this.bodyW() * 1.2)),
                        new Vec3(0, 0.02, 0).add(jitter(0.015)), 28 + this.rnd.nextInt(12),
                        0.38F, 0.04F, FUMES, 0.22F);
            }
        }

        // === Bubbles form on the shoulder globs and pop ===
        if (this.burst && this.age < this.dripEnd && this.age % 3 == 0 && this.bubbles.size() < MAX_BUBBLES) {
            // New bubbles start every 3 ticks from age 30 until dripEnd; with a 15-tick life, at
            // most 6 exist at once, counting the tick a new one joins before the oldest pops.
            final Bubble b = new Bubble();
            b.glob = this.rnd.nextInt(SHOULDER_GLOBS);
            b.radius = (float) (0.16 + this.rnd.nextDouble() * 0.22) * this.scale;
            b.born = this.age;
            this.bubbles.add(b);
        }
        final Iterator<Bubble> it = this.bubbles.iterator();
        while (it.hasNext()) {
            final Bubble b = it.next();
            // Bubbles keep popping after dripEnd, since this loop has no age gate, so the last
            // ones still finish.
            if (this.age - b.born < BUBBLE_LIFE) continue;
            final Vec3 at = bubbleAt(b, this.age);
            final Pop p = new Pop();
            // The pop sits at the bubble's top, one radius above its centre at full growth.
            p.at = at.add(0, b.radius, 0);
            p.born = this.age;
            this.pops.add(p);
            sound(at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.6F, 1.1F + this.rnd.nextFloat() * 0.5F);
            sound(at, SoundEvents.FIRE_EXTINGUISH, 0.3F, 1.7F);
            for (int i = 0; i < 3; i++)
                mote(p.at, jitter(0.07).add(0, 0.05, 0), 9, 0.045F * this.scale,
                        TOXIC, HIGHLIGHT, 0.004F, 0.94F);
            it.remove();
        }
        // Pops older than POP_LIFE ticks are dropped here, after this tick's new pops were added.
        this.pops.removeIf(p -> this.age - p.born > POP_LIFE);

        // Runs last so drops added this tick already take one integration step.
        advanceDrops();
    }

    /** Falling drops integrate and land as slicks; landed ones linger then fade. */
    private void advanceDrops() {
        // Removing through the iterator is required while walking the list; a list remove would
        // break the loop.
        final Iterator<Drop> it = this.drops.iterator();
        while (it.hasNext()) {
            final Drop d = it.next();
            if (!d.landed) {
                // Explicit Euler step: gravity −0.032, then 1.5% drag. A drop at −0.02 becomes
                // (−0.052)·0.985 ≈ −0.0512 after one tick.
                d.vel = d.vel.add(0, -0.032, 0).scale(0.985);
                d.pos = d.pos.add(d.vel);
                // A drop lands once within 0.06 of the ground and is snapped to 0.05 above it, so
                // a fast drop never ends up below the floor.
                if (d.pos.y <= this.groundY + 0.06) {
                    d.landed = true;
                    d.landedAt = this.age;
                    d.pos = new Vec3(d.pos.x, this.groundY + 0.05, d.pos.z);
                    if (this.rnd.nextInt(3) == 0)
                        sound(d.pos, SoundEvents.SLIME_SQUISH, 0.4F, 0.9F + this.rnd.nextFloat() * 0.4F);
                    mote(d.pos, jitter(0.08).add(0, 0.04, 0), 8, 0.04F * this.scale,
                            HIGHLIGHT, VIOLET, 0.005F, 0.94F);
                }
                continue;
            }
            // In-flight drops skip this via the continue above, so only landed slicks expire, 26
            // ticks after landing.
            if (this.age - d.landedAt >= SLICK_TICKS) it.remove();
        }
    }

    // === Entity geometry helpers ===

    private Vec3 shoulderOut(final int i) {
        // Horizontal unit vector pointing from the target's centre out through glob i.
        return new Vec3(Math.cos(this.shoulderAngle[i]), 0, Math.sin(this.shoulderAngle[i]));
    }

    /** The bubble's current size, 0..1 as it forms. */
    private float bubbleGrow(final Bubble b, final float t) {
        // Clamped to 0..1 so render times before birth or past BUBBLE_LIFE still give valid sizes.
        return Math.max(0.0F, Math.min(1.0F, (t - b.born) / (float) BUBBLE_LIFE));
    }

    /** The bubble's live position — it sits on its glob, pushed outward and up as it grows. */
    private Vec3 bubbleAt(final Bubble b, final float t) {
        final float grow = bubbleGrow(b, t);
        // Radius grows from 45% to 100% of the bubble's size, and the bubble moves out by 0.8r and
        // up by 0.5r as it grows.
        final float r = b.radius * (0.45F + 0.55F * grow);
        return shoulderAt(b.glob, t).add(shoulderOut(b.glob).scale(r * 0.8)).add(0, r * 0.5, 0);
    }

    /** A glob's live position in a ring around the target's upper body, sagging up and down over time. */
    private Vec3 shoulderAt(final int g, final float t) {
        // Globs ring the target at 0.75·bodyW, just below the box top, and bob by ±0.06·bodyW;
        // unlike the splat, they follow targetCenter live.
        final double r = this.bodyW() * 0.75;
        final double sway = 0.06 * this.bodyW() * Math.sin(t * 0.20 + g * 1.3);
        return new Vec3(this.targetCenter.x + Math.cos(this.shoulderAngle[g]) * r,
                this.targetBox.maxY - this.bodyW() * 0.18 + sway,
                this.targetCenter.z + Math.sin(this.shoulderAngle[g]) * r);
    }

    /**
     * Order matters only in draw order: slick rims, flash rings, bubble rims, then pop rings and
     * sparks.
     */
    @Override
    protected void renderCore(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft,
                              final Vector3f camUp, final float t) {
        renderSlick(buffer, cam, t);
        renderBurst(buffer, cam, camLeft, camUp, t);
        renderBubbleRims(buffer, cam, t);
        renderPops(buffer, cam, camLeft, camUp, t);
    }

    /**
     * The bright rims: the carried mass and its lobes, the burst lobes, and the shoulder glob highlights.
     */
    private void renderSlick(final VertexConsumer buffer, final Vec3 cam, final float t) {
        // Nothing here draws while the effect is dying.
        if (this.dying) return;

        // Before the burst, massAt gives the arc position at render time, matching the dark pass
        // below.
        if (!this.burst) {
            // The carried mass — core plus lobes.
            final Vec3 at = massAt(t);
            final float r = massRadius(t);
            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r * 1.45F, 0.2F, 0.72F,
                    1, 10, HIGHLIGHT, VIOLET, 0.55F * this.fade, 0.20F * this.fade);
            for (int i = 0; i < LOBES; i++) {
                final Vec3 sub = lobeAt(i, at, r, t);
                FxGeometry.sphereBand(buffer, cam, sub, new Vec3(0, 1, 0), r * 1.05F, 0.3F, 0.62F,
                        1, 8, VIOLET, HIGHLIGHT, 0.35F * this.fade, 0.15F * this.fade);
            }
        } else {
            // === Burst — the lobes blowing out from the impact ===
            final float u = (t - BURST_TICK) / (float) BURST_MATTER;
            // Only in the 8-tick window from 28 to 36; the rim alpha falls with 1 − u.
            if (u >= 0.0F && u < 1.0F) {
                final float r = burstRadius(u);
                for (int i = 0; i < LOBES; i++) {
                    final Vec3 sub = lobeAt(i, this.impactPoint, r, t);
                    FxGeometry.sphereBand(buffer, cam, sub, new Vec3(0, 1, 0), r * 1.08F, 0.22F, 0.66F,
                            1, 10, HIGHLIGHT, VIOLET, 0.50F * (1 - u) * this.fade, 0.18F * (1 - u) * this.fade);
                }
            }
            // Highlights on the shoulder globs, fading out with the coat.
            if (t >= COAT_TICK && t < this.moveEnd) {
                // Fades from full at dripEnd − 8 to zero at dripEnd + 2: with dripEnd 58 it is 1
                // at 50, 0.5 at 55 and 0 from 60.
                final float out = Math.max(0.0F, Math.min(1.0F, 1.0F - (t - (this.dripEnd - 8)) / 10.0F));
                for (int g = 0; g < SHOULDER_GLOBS; g++) {
                    final Vec3 at = shoulderAt(g, t);
                    final float rr = (float) (this.bodyW() * this.shoulderSize[g] * 0.30);
                    FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), rr * 1.35F, 0.25F, 0.7F,
                            1, 8, HIGHLIGHT, VIOLET, 0.40F * out * this.fade, 0.12F * out * this.fade);
                }
            }
        }
    }

    /** Flash rings spreading on the ground and around the impact while the burst flash decays. */
    private void renderBurst(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft,
                             final Vector3f camUp, final float t) {
        // splatAt is null before impact, and a flash at or below 0.03 is too faint to draw.
        if (this.burstFlash <= 0.03F || this.splatAt == null) return;
        // The rings widen as the flash decays; the ground ring goes from bodyW to about 4.5·bodyW,
        // so with bodyW 1.1 it spreads from 1.1 to about 4.9.
        FxGeometry.ring(buffer, cam, this.splatAt.x, this.splatAt.y + 0.06, this.splatAt.z,
                (float) (this.bodyW() * (1.0 + (1.0F - this.burstFlash) * 3.6)), 0.5F * this.scale, VIOLET,
                0.55F * this.burstFlash * this.fade, 30);
        FxGeometry.ring(buffer, cam, this.splatAt.x, this.splatAt.y + 0.08, this.splatAt.z,
                (float) (this.bodyW() * (0.6 + (1.0F - this.burstFlash) * 2.2)), 0.26F * this.scale, HIGHLIGHT,
                0.4F * this.burstFlash * this.fade, 26);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, this.impactPoint,
                (float) (this.bodyW() * (0.8 + (1.0F - this.burstFlash) * 2.0)), 0.22F * this.scale, HIGHLIGHT,
                0.45F * this.burstFlash * this.fade, 26);
    }

    /**
     * Thin TOXIC rims around each bubble body, lifted 0.7r like renderBubbleBodies so the two
     * passes line up; alpha drops to 60% at full growth.
     */
    private void renderBubbleRims(final VertexConsumer buffer, final Vec3 cam, final float t) {
        for (final Bubble b : this.bubbles) {
            final float grow = bubbleGrow(b, t);
            final float r = b.radius * (0.45F + 0.55F * grow);
            FxGeometry.sphereBand(buffer, cam, bubbleAt(b, t).add(0, r * 0.7, 0), new Vec3(0, 1, 0), r * 1.06F,
                    -0.22F, 0.22F, 1, 9, TOXIC, TOXIC, 0.5F * (1.0F - grow * 0.4F) * this.fade, 0.18F * this.fade);
        }
    }

    /** A popped bubble: a widening ring and three sparks flying out. */
    private void renderPops(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft,
                            final Vector3f camUp, final float t) {
        for (final Pop p : this.pops) {
            // life runs 0..1 over POP_LIFE; times outside that are skipped instead of drawn with
            // negative alpha.
            final float life = (t - p.born) / (float) POP_LIFE;
            if (life < 0.0F || life > 1.0F) continue;
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, p.at, (0.16F + 0.5F * life) * this.scale,
                    0.07F * this.scale, TOXIC, 0.7F * (1.0F - life) * this.fade, 16);
            for (int i = 0; i < 3; i++) {
                // Three sparks 120° apart, rotated by the birth age in radians so each pop has its
                // own fixed orientation.
                final double ang = (2 * Math.PI / 3) * i + p.born;
                final Vec3 out = new Vec3(Math.cos(ang), 0.4, Math.sin(ang)).normalize();
                FxGeometry.shard(buffer, cam, p.at.add(out.scale(0.08 * this.scale)),
                        p.at.add(out.scale((0.25 + 0.4 * life) * this.scale)), 0.035F * this.scale, TOXIC, HIGHLIGHT,
                        0.6F * (1.0F - life) * this.fade);
            }
        }
    }

    /** The burst radius grows from the carried mass size to well past the target's body. */
    private float burstRadius(final float u) {
        // Linear in u: with scale 1 and bodyW 1.1 the radius goes 0.46, 1.11 at u = 0.5, and 1.76
        // at u = 1.
        final float r0 = MASS_RADIUS * this.scale;
        final float r1 = (float) (this.bodyW() * 1.6);
        return r0 + (r1 - r0) * u;
    }

    /**
     * Dark bodies: the carried mass or the burst matter, then drops, bubbles, the splat and the
     * coat, each part checking its own time window.
     */
    @Override
    protected void renderDark(final VertexConsumer fog, final Vec3 cam, final Vector3f camLeft,
                              final Vector3f camUp, final float t) {
        // Matches renderSlick, so both passes stop together when dying.
        if (this.dying) return;

        if (!this.burst) {
            // The carried mass — fat black lobes seething as one.
            final Vec3 m = massAt(t);
            final float r = massRadius(t);
            for (int i = 0; i < LOBES; i++) {
                final Vec3 sub = lobeAt(i, m, r, t);
                // Each lobe pulses 0.88..1.12 in size with its own phase; the core is drawn at 0.8
                // of the radius.
                final float squash = 1.0F + 0.12F * (float) Math.sin(t * 0.5 + i * 1.7);
                FxGeometry.sphereBand(fog, cam, sub, new Vec3(0, 1, 0), r * 0.88F * squash,
                        -1.5707964F, 1.5707964F, 3, 9, SLUDGE_DEEP, SLUDGE, 0.94F * this.fade, 0.88F * this.fade);
            }
            FxGeometry.sphereBand(fog, cam, m, new Vec3(0, 1, 0), r * 0.80F,
                    -1.5707964F, 1.5707964F, 3, 9, SLUDGE_DEEP, SLUDGE, 0.95F * this.fade, 0.90F * this.fade);
        } else {
            // After the burst: the matter blowing out and streaming tongues.
            renderBurstMatter(fog, cam, t);
        }
        // These run whether or not the burst happened, because each returns or skips by its own
        // state and time.
        renderDrops(fog, cam, t);
        renderBubbleBodies(fog, cam, t);
        renderSplat(fog, cam, t);
        renderCoating(fog, cam, camLeft, camUp, t);
    }

    private void renderBurstMatter(final VertexConsumer fog, final Vec3 cam, final float t) {
        // Same 28..36 window as the rim pass, so the rims and dark lobes appear and vanish
        // together.
        final float u = (t - BURST_TICK) / (float) BURST_MATTER;
        if (u < 0.0F || u >= 1.0F) return;
        // The lobes reappear at the impact, growing bigger than their carry size as they blast out.
        final float yawn = burstRadius(u);
        for (int i = 0; i < LOBES; i++) {
            final Vec3 sub = lobeAt(i, this.impactPoint, yawn, t);
            FxGeometry.sphereBand(fog, cam, sub, new Vec3(0, 1, 0), yawn,
                    -1.5707964F, 1.5707964F, 3, 9, SLUDGE_DEEP, SLUDGE, 0.95F * (1 - u) * this.fade, 0.80F * (1 - u) * this.fade);
        }
        // Wide dark tongues streaming out from the impact, rising then sagging.
        final double reach = this.bodyW() * 2.2 * u;
        // Tongue tips reach 2.2·bodyW·u; their height 0.9u − 1.4u² peaks near u = 0.32 at about
        // 0.14, crosses zero at u ≈ 0.64, and ends 0.5 below impact.
        for (int i = 0; i < BURST_TONGUES; i++) {
            final Vec3 out = new Vec3(Math.cos(this.tongueAngle[i]), 0, Math.sin(this.tongueAngle[i]));
            final Vec3 tip = this.impactPoint.add(out.scale(reach)).add(0, 0.9 * u - 1.4 * u * u, 0);
            FxGeometry.cylinder(fog, cam, this.impactPoint, tip, (float) (this.bodyW() * 0.28), 0.02F,
                    8, SLUDGE_DEEP, SLUDGE, 0.9F * this.fade, 0.40F * this.fade);
        }
    }

    /**
     * Dark bodies under the TOXIC rims, using the same growth and 0.7r lift as renderBubbleRims.
     */
    private void renderBubbleBodies(final VertexConsumer fog, final Vec3 cam, final float t) {
        for (final Bubble b : this.bubbles) {
            final float grow = bubbleGrow(b, t);
            final float r = b.radius * (0.45F + 0.55F * grow);
            FxGeometry.sphereBand(fog, cam, bubbleAt(b, t).add(0, r * 0.7, 0), new Vec3(0, 1, 0), r,
                    -1.5707964F, 1.5707964F, 2, 9, SLUDGE_DEEP, SLUDGE, 0.85F * this.fade, 0.55F * this.fade);
        }
    }

    /**
     * Flying drops draw as small spheres; landed ones draw as flat slicks that widen from 1.5× to
     * 2.4× the radius while fading over SLICK_TICKS.
     */
    private void renderDrops(final VertexConsumer fog, final Vec3 cam, final float t) {
        for (final Drop d : this.drops) {
            if (!d.landed) {
                FxGeometry.sphereBand(fog, cam, d.pos, new Vec3(0, 1, 0), d.radius, -1.5707964F, 1.5707964F,
                        2, 8, SLUDGE_DEEP, SLUDGE, 0.9F * this.fade, 0.8F * this.fade);
                continue;
            }
            final float k = (t - d.landedAt) / (float) SLICK_TICKS;
            if (k < 0.0F || k > 1.0F) continue;
            FxGeometry.sphereBand(fog, cam, d.pos, new Vec3(0, 1, 0), d.radius * (1.5F + 0.9F * k), -0.12F, 0.5F,
                    1, 9, SLUDGE, SLUDGE_DEEP, 0.85F * (1 - k) * this.fade, 0.30F * (1 - k) * this.fade);
        }
    }

    /**
     * The impact splat on the ground: a tapered pool stretched along the throw direction, splatter spokes
     * around it, and — shortly after the burst — a crown of spikes that shrinks as it settles.
     */
    private void renderSplat(final VertexConsumer fog, final Vec3 cam, final float t) {
        // splatAt and splatDir are set together at the burst, so both null checks guard only the
        // frames before impact.
        if (this.splatAt == null || this.splatDir == null || t < BURST_TICK) return;
        final float grow = Math.min(1.0F, (t - BURST_TICK) / (float) SPLAT_GROW);
        final float fade = Math.max(0.0F, Math.min(1.0F, 1.0F - (t - (this.moveEnd - 10)) / 10.0F));
        final float k = grow * fade * this.fade;
        if (k <= 0.02F) return;
        // The pool — splat discs from a heavy heel to the head, largest at the heel.
        final Vec3 heel = this.splatAt.subtract(this.splatDir.scale(this.bodyW() * 0.8 * grow));
        // The pool runs 0.8·bodyW behind the splat point to 1.4·bodyW ahead along the throw, both
        // scaled by grow.
        final Vec3 head = this.splatAt.add(this.splatDir.scale(this.bodyW() * 1.4 * grow));
        // Disc radius tapers from 0.95·bodyW at the heel to 0.40·bodyW at the head.
        for (int i = 0; i <= SPLAT_STEPS; i++) {
            final double u = i / (double) SPLAT_STEPS;
            // Each rung sits 0.004 above the one before so overlapping discs are never coplanar.
            final Vec3 at = heel.lerp(head, u).add(0, 0.004 * i, 0);
            final float r = (float) (this.bodyW() * (0.95 - 0.55 * u) * grow);
            FxGeometry.disc(fog, cam, at, new Vec3(0, 1, 0), r, 16, SLUDGE, SLUDGE_DEEP,
                    0.85F * k, 0.30F * k);
        }
        // Splatter spokes radiating out, pushed forward along the throw.
        for (int i = 0; i < SPLAT_SPOKES; i++) {
            // Each spoke is placed at its angle times splatOut, then pushed forward by half that
            // distance along the throw, so the splatter leans downrange.
            final Vec3 at = this.splatAt.add(
                    Math.cos(this.splatAngle[i]) * this.bodyW() * this.splatOut[i] * grow,
                    0.04 + i * 0.003,
                    Math.sin(this.splatAngle[i]) * this.bodyW() * this.splatOut[i] * grow)
                    .add(this.splatDir.scale(this.bodyW() * 0.5 * this.splatOut[i] * grow));
            FxGeometry.disc(fog, cam, at, new Vec3(0, 1, 0),
                    (float) (this.bodyW() * this.splatSize[i] * 0.8 * grow), 12, SLUDGE_DEEP, SLUDGE, 0.80F * k, 0.30F * k);
        }
        // The sludge crown — dark spikes sticking out of the splat, shortening as it settles.
        final float gone = Math.max(0.0F, 1.0F - (t - BURST_TICK) / (float) CROWN_TICKS);
        // This return ends the method, so anything added below the crown would also stop drawing
        // once the crown is gone.
        if (gone <= 0.02F) return;
        for (int i = 0; i < CROWN_SPIKES; i++) {
            final Vec3 lean = new Vec3(Math.cos(this.crownLean[i]), 0, Math.sin(this.crownLean[i]));
            final Vec3 base = this.splatAt.add(lean.scale(this.bodyW() * 0.9 * grow))
                    .add(this.splatDir.scale(this.bodyW() * 0.3 * grow));
            // Spike tips lean out by 0.35·scale and rise by crownHeight·gone·scale, so spikes
            // flatten toward their bases as gone falls to 0.
            final Vec3 tip = base.add(lean.scale(0.35 * this.scale))
                    .add(0, this.crownHeight[i] * gone * this.scale, 0);
            FxGeometry.shard(fog, cam, base, tip, 0.12F * this.scale, SLUDGE_DEEP, SLUDGE, 0.9F * gone * k);
        }
    }

    /** The shoulder globs, the drape ribbon hanging under them, and the ground pools, from the coat tick until the dissolve. */
    private void renderCoating(final VertexConsumer fog, final Vec3 cam, final Vector3f camLeft,
                               final Vector3f camUp, final float t) {
        // Active from COAT_TICK through moveEnd inclusive.
        if (t < COAT_TICK || t > this.moveEnd) return;
        final float in = Math.min(1.0F, (t - COAT_TICK) / 5.0F);
        // Same fade-out as the shoulder highlights in renderSlick, with a 5-tick fade-in, so rims
        // and bodies fade together.
        final float out = Math.max(0.0F, Math.min(1.0F, 1.0F - (t - (this.dripEnd - 8)) / 10.0F));
        final float a = in * out * this.fade;
        if (a <= 0.02F) return;
        // Fat globs around the shoulders; the drape closes back onto the first glob.
        final Vec3[] beads = new Vec3[SHOULDER_GLOBS + 1];
        // The ribbon points hang 1.2 glob radii below each glob centre, so the drape sags under
        // the ring.
        for (int g = 0; g < SHOULDER_GLOBS; g++) {
            final Vec3 at = shoulderAt(g, t);
            final float r = (float) (this.bodyW() * this.shoulderSize[g] * 0.28);
            FxGeometry.sphereBand(fog, cam, at, new Vec3(0, 1, 0), r, -1.5707964F, 1.5707964F,
                    2, 8, SLUDGE_DEEP, SLUDGE, 0.90F * a, 0.80F * a);
            beads[g] = at.subtract(0, r * 1.2, 0);
        }
        // Repeating the first point closes the ribbon into a loop around the target.
        beads[SHOULDER_GLOBS] = beads[0];
        FxGeometry.ribbon(fog, cam, camLeft, camUp, beads, (float) (this.bodyW() * 0.22),
                (float) (this.bodyW() * 0.22), SLUDGE, SLUDGE_DEEP, 0.85F * a, 0.60F * a);
        final Vec3 g = ground();
        for (int i = 0; i < FOOT_DRIPS; i++) {
            // Eight ground pools 45° apart on a 0.8·bodyW circle, slowly turning by 0.01 rad per
            // tick.
            final double ang = (2 * Math.PI / FOOT_DRIPS) * i + t * 0.01;
            final Vec3 at = new Vec3(g.x + Math.cos(ang) * this.bodyW() * 0.8, this.groundY + 0.05,
                    g.z + Math.sin(ang) * this.bodyW() * 0.8);
            FxGeometry.disc(fog, cam, at, new Vec3(0, 1, 0), (float) (this.bodyW() * 0.30),
                    10, SLUDGE, SLUDGE_DEEP, 0.75F * a, 0.25F * a);
        }
    }

}
