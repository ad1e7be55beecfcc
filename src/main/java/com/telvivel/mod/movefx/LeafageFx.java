package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Leafage — a leaf technique. A gust circles the wielder's feet and lifts a ring of leaves,
 * which are then thrown at the target one after another. Each leaf slaps the victim's body,
 * bursts into green motes and tumbles down to rest on the ground; the last slap tears a fan
 * of blades across the impact.
 */
final class LeafageFx extends AbstractMoveFx {

    private static final int LEAF_GREEN = 0xFF4E9B34;
    private static final int LEAF_DARK = 0xFF1F4A18;
    private static final int LEAF_LIT = 0xFF7ED957;
    private static final int LEAF_DULL = 0xFF5E6B45;
    private static final int VEIN = 0xFFCFF3A0;
    private static final int PALE = 0xFFF0FFD2;
    private static final int LOAM = 0xFF6B5A3A;

    // ---------- nominal (40-tick) timing ----------

    /** All beats are given for a 40-tick move and rescaled to the real duration. */
    private static final int NOMINAL = 40;
    /** When the wind-up gust ends. */
    private static final int GUST_NOMINAL = 10;
    /** When the leaves are thrown. */
    private static final int THROW_NOMINAL = 14;
    /** When the first leaf lands. */
    private static final int FIRST_HIT_NOMINAL = 19;
    /** When the last leaf lands. */
    private static final int LAST_HIT_NOMINAL = 24;
    /** Swing progress at which the first slap can land (right where a swing connects)... */
    private static final float CONTACT_MIN = 0.46F;
    /** ...and by which the last slap must have landed. */
    private static final float CONTACT_MAX = 0.62F;
    /** Ticks the wielder's thrust starts before the throw. */
    private static final int THRUST_LAG = 4;

    // ---------- the gale and its leaves ----------

    private static final int LEAVES = 12;
    /** Leaf length as a share of the swing reach. */
    private static final double LEAF_LENGTH = 0.17;
    /** Width-to-length of a leaf quad. */
    private static final double LEAF_WIDTH = 0.34;
    /** Radius of the spawn ring around the wielder, as a share of reach. */
    private static final double GUST_RADIUS = 0.85;
    /** Height the wind-up gust lifts the leaves, as a share of reach. */
    private static final double GUST_HEIGHT = 0.55;
    /** Lateral wander amplitude of a flying leaf, as a share of reach. */
    private static final double WANDER = 0.16;
    /** Gravity pull on a falling leaf per tick. */
    private static final double FALL_GRAVITY = 0.0075;
    /** Per-tick air drag. */
    private static final double FALL_DRAG = 0.905;
    /** Sideways flutter while falling — the "leaf on the wind" float. */
    private static final double FLUTTER = 0.035;
    private static final double FLUTTER_RATE = 0.55;
    /** A fallen leaf settles this far above the floor so it lies over the grass. */
    private static final double REST_LIFT = 0.04;
    /** Height above the ground at which leaves lie and the gust rings are drawn. */
    private static final double FLOOR_LIFT = 0.04;
    /** Ticks the burst left by each slap lasts. */
    private static final float SLAP_TICKS = 7.0F;
    /** Ticks the fan torn by the last slap lasts. */
    private static final float FAN_TICKS = 12.0F;
    /** Blades in that fan — a crossed handful, not a plume. */
    private static final int FAN_BLADES = 7;

    /** Up, for constructing leaf fronts. */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    // ---------- lifecycle ----------

    private enum Stage {
        /** Circling in the wind-up gust, waiting for the throw. */
        LIFT,
        /** Thrown — arcing from the wielder to its spot on the victim. */
        FLY,
        /** Slapped the victim; tumbling down under gravity. */
        FALL,
        /** A fallen leaf resting on the ground. */
        REST
    }

    /** One leaf blade. Mutable state — ticked and drawn, lives only on the client. */
    private static final class Leaf {
        /** Current stage; begins circling in the gust. */
        Stage stage = Stage.LIFT;
        /** Position this tick; {@code prev} is last tick's (for partial-tick lerp). */
        Vec3 pos;
        Vec3 prev;
        /** Velocity while falling. */
        Vec3 vel;
        /** Facing axis handed to the leaf shard; points up once the leaf rests. */
        Vec3 roll;
        /** The leaf's long axis, following its motion; laid flat once it rests. */
        Vec3 along = new Vec3(1, 0, 0);
        /** Position the leaf left the wielder for this throw. */
        Vec3 from;
        /** The leaf's share of the victim's body (0..1 per axis) — the point it flies at. */
        double nx, ny, nz;
        /** Where it bit the victim (the centre of its slap burst). */
        Vec3 slapAt;
        /** Spawn-ring angle; advances as the leaf orbits in the gust. */
        double phase;
        /** Height it lifts in the gust. */
        double lift;
        /** Quad length (world units). */
        double len;
        /** Quad width (world units). */
        double wide;
        /** Absolute effect tick it lands. */
        int hitAt = -1;
        /** The ground under the leaf, measured once per descent; NaN while not descending. */
        double floor = Double.NaN;
        /** Saturation cue for the colour — a stray leaf reads a touch dead at the end. */
        float freshness = 1.0F;
    }

    private final List<Leaf> leaves = new ArrayList<>();

    /**
     * The gust lasts at least two ticks, so the gust progress age / gustEnd actually ramps. At 20
     * ticks this is max(2, 5) = 5.
     */
    private final int gustEnd = Math.max(2, beat(GUST_NOMINAL));
    /**
     * The throw always comes strictly after the gust ends. At 20 ticks throwAt = max(6, 7) = 7.
     */
    private final int throwAt = Math.max(gustEnd + 1, beat(THROW_NOMINAL));
    /**
     * The thrust starts THRUST_LAG ticks before the throw but never before tick 1. At 20 ticks
     * this is 7 - 4 = 3.
     */
    private final int thrustAt = Math.max(1, throwAt - THRUST_LAG);
    private final int firstHit;
    private final int lastHit;

    /** Whether the leaves have been laid out yet. */
    private boolean seeded;
    /** Whether the throw has fired. */
    private boolean thrown;
    /** Per-tick guard so at most one crunch or rustle plays each tick. */
    private int landsThisTick;
    /** How many leaves have met the victim. */
    private int connected;
    /** Strike reach measured this tick. */
    private double reachNow;

    LeafageFx(Vec3 source, Entity target, Vec3 targetFallback,
              float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Keep the slaps inside the swing's own contact window at any duration.
        int win0 = Math.round(duration * CONTACT_MIN);
        // The window must span at least one tick so that firstHit can sit below win1 and lastHit
        // above it. At 40 ticks win0 = round(18.4) = 18 and win1 = round(24.8) = 25.
        int win1 = Math.max(win0 + 1, Math.round(duration * CONTACT_MAX));
        // The first slap aims for at least three ticks after the throw, clamped into that window.
        this.firstHit = Math.max(win0, Math.min(win1 - 1, Math.max(throwAt + 3,
                beat(FIRST_HIT_NOMINAL))));
        // The last hit is always after the first hit and never past win1. At 40 ticks it is
        // min(25, max(20, 24)) = 24, which leaves a spread of 5 ticks for the leaves.
        this.lastHit = Math.min(win1, Math.max(firstHit + 1, beat(LAST_HIT_NOMINAL)));
    }

    /** A 40-tick beat rescaled to this instance's duration. */
    private int beat(int nominal) {
        // Float division keeps fractional beats before rounding. With duration 30, nominal 14
        // gives 10.5, which rounds to 11. Integer division would give 10. The result is never
        // below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** Clamps to [0,1]. */
    private static float clamp01(float v) { return v < 0.0F ? 0.0F : (v > 1.0F ? 1.0F : v); }

    /** A box's longest span. */
    private static double span(AABB b) {
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    // ---------- element geometry ----------

    /**
     * The wielder's drawn box while the caster is known in-world, else a standard person
     * box built around the source point.
     */
    private AABB hitbox() {
        Entity user = userEntity();
        return user != null ? drawnBox(user) : new AABB(source.subtract(0.6, 1.2, 0.6),
                source.add(0.6, 0.4, 0.6));
    }

    /**
     * The swing's strike reach — the longest span of the wielder's posed box, or of the
     * hitbox when no pose is known; a degenerate box falls back to one block.
     */
    private double measureReach() {
        AABB posed = posedUserBox();
        double longest = span(posed != null ? posed : hitbox());
        // A box with a longest span of 1e-3 or less gives one block of reach, which keeps every
        // reach-scaled size non-zero.
        return longest > 1.0e-3 ? longest : 1.0;
    }

    /**
     * This tick's strike reach — the last measurement the ticker took, or a fresh one
     * before the first tick.
     */
    private double reach() {
        // reachNow stays 0 until the first tick, so a render before then measures the reach fresh.
        return reachNow > 0.0 ? reachNow : measureReach();
    }


    /** Horizontal aim (y zeroed) — the throw runs flat across. */
    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        // A straight up or down aim has no horizontal part, so +X stands in.
        return flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    /** Horizontal perpendicular of the aim — the side leaves wander and flutter along. */
    private Vec3 flatSide() {
        Vec3 s = flatAim().cross(UP);
        return s.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    /** The surface point under (x,z), searched from the caster's ground height. */
    private Vec3 casterFloor(double x, double z) {
        return new Vec3(x, surfaceUnder(x, z, casterGround().y), z);
    }

    /** The victim's posed box unless the move missed, else the stored target box. */
    private AABB victimBox() {
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /**
     * Rolls a leaf's share of the victim's body — a point on the body, kept as
     * coordinates {@code 0..1} of its box so it follows the box as it moves.
     */
    private void takeShare(Leaf l) {
        AABB v = victimBox();
        Vec3 on = onTargetBody();
        // Storing shares rather than world points lets aimFor re-derive the target each tick from
        // the box as it is then.
        l.nx = share(on.x, v.minX, v.getXsize());
        l.ny = share(on.y, v.minY, v.getYsize());
        l.nz = share(on.z, v.minZ, v.getZsize());
    }

    private static double share(double at, double min, double size) {
        // A flat axis (size under 1e-6) takes the middle, 0.5. Otherwise the share is clamped to
        // 0..1, so an off-box body point still maps onto the box.
        return size < 1.0e-6 ? 0.5 : Math.min(1.0, Math.max(0.0, (at - min) / size));
    }

    /** Where a leaf is aimed — where its line from the release point enters the slightly
     * inflated victim box, or its body point itself when the line misses the box. */
    private Vec3 aimFor(Leaf l) {
        AABB v = victimBox();
        Vec3 side = new Vec3(v.minX + l.nx * v.getXsize(), v.minY + l.ny * v.getYsize(),
                v.minZ + l.nz * v.getZsize());
        // clip gives the point where the segment from the release point enters the box inflated by
        // 0.06. When the segment never enters, including when the release point is already inside,
        // the body point itself is used.
        return v.inflate(0.06).clip(l.from, side).orElse(side);
    }

    // ---------- ticking ----------

    @Override
    protected void onTick() {
        // Measure the strike reach once per tick — the leaves' path geometry reads it.
        reachNow = measureReach();
        // The sound guard is cleared at the start of each tick, before any slap or landing can use
        // it.
        landsThisTick = 0;
        // Seeding happens lazily on the first tick, so casterGround and reach are read in-world.
        // Before this, leaves is empty.
        if (!seeded) {
            sow();
        }
        if (age == 1) {
            bodyShape();
            gustSound();
        }
        if (age <= gustEnd) {
            gustAct();
        }
        if (age == thrustAt) {
            thrustSelf(0.0F);
        }
        // The thrown flag stops scatter from firing twice and re-aiming leaves already in flight.
        if (age == throwAt && !thrown) {
            scatter();
        }
        advanceLeaves();
    }

    /** Lays the spawn ring — each leaf gets its heading, distance, lift and size. */
    private void sow() {
        seeded = true;
        double r = reach();
        Vec3 feet = casterGround();
        for (int i = 0; i < LEAVES; i++) {
            // The angular jitter of up to 0.4 rad is smaller than the slot spacing 2π/12 ≈ 0.52.
            // Each leaf stays within its own slot of the ring.
            double a = (Math.PI * 2.0 / LEAVES) * i + rnd.nextDouble() * 0.4;
            // Each spawn distance is between 45% and 100% of the gust radius.
            double d = r * GUST_RADIUS * (0.45 + rnd.nextDouble() * 0.55);
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            Leaf l = new Leaf();
            l.pos = casterFloor(feet.x + out.x * d, feet.z + out.z * d)
                    .add(0.0, FLOOR_LIFT, 0.0);
            l.prev = l.pos;
            l.vel = Vec3.ZERO;
            l.from = l.pos;
            l.phase = a;
            l.lift = GUST_HEIGHT * r * (0.5 + rnd.nextDouble() * 0.7);
            l.len = LEAF_LENGTH * r * (0.75 + rnd.nextDouble() * 0.5);
            l.wide = l.len * LEAF_WIDTH;
            Vec3 seed = jitter(1.0);
            // A near-zero random vector would normalise badly, so UP is used instead.
            l.roll = seed.lengthSqr() > 1.0e-6 ? seed.normalize() : UP;
            l.along = out;
            leaves.add(l);
        }
    }

    /** The wind waking — grass rustling under leaf churn, a breeze moving in. */
    private void gustSound() {
        Vec3 at = casterGround();
        sound(at, SoundEvents.GRASS_BREAK, 0.6F, 0.85F);
        sound(at, SoundEvents.AZALEA_LEAVES_BREAK, 0.55F, 0.95F);
        sound(at, SoundEvents.BREEZE_IDLE_AIR, 0.4F, 1.3F);
    }

    /**
     * The wind-up — each waiting leaf circles the wielder's feet, widening and rising as
     * the gust builds, while loam puffs up from the ground every other tick.
     */
    private void gustAct() {
        // Gathering stops once the thrust tick arrives, so the two poses never overlap.
        if (age < thrustAt) {
            gatherSelf(0.6F);
        }
        double r = reach();
        Vec3 feet = casterGround();
        for (Leaf l : leaves) {
            if (l.stage != Stage.LIFT) {
                continue;
            }
            l.phase += 0.26;
            float k = clamp01(age / (float) gustEnd);
            // The orbit radius grows from 35% to 70% of the gust radius as the gust progress k
            // goes 0 to 1.
            double d = r * GUST_RADIUS * (0.35 + 0.35 * k);
            Vec3 out = new Vec3(Math.cos(l.phase), 0.0, Math.sin(l.phase));
            double x = feet.x + out.x * d;
            double z = feet.z + out.z * d;
            l.prev = l.pos;
            // The height follows the ground under each new orbit point plus a lift scaled by k, so
            // leaves rise together with the gust.
            l.pos = new Vec3(x, casterFloor(x, z).y + FLOOR_LIFT + l.lift * k, z);
            Vec3 style = l.pos.subtract(l.prev);
            if (style.lengthSqr() > 1.0e-8) {
                l.along = style.normalize();
            }
        }
        // Loam kicked up under the churn.
        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            Vec3 on = casterFloor(feet.x + out.x * r * 0.5, feet.z + out.z * r * 0.5);
            puff(on.add(0.0, FLOOR_LIFT, 0.0).add(jitter(0.08)),
                    out.scale(0.03).add(0.0, 0.026, 0.0), 20 + rnd.nextInt(8),
                    0.17F, 0.026F, LOAM, 0.2F, 0.0014F, 0.94F);
        }
    }

    /**
     * The throw — all the leaves break free at once, each aimed at its own spot on the
     * victim, with their landing ticks spread evenly from the first hit to the last.
     */
    private void scatter() {
        thrown = true;
        // The spread is at least 1, so landing ticks stay ordered even if lastHit equals firstHit.
        int spread = Math.max(1, lastHit - firstHit);
        for (int i = 0; i < leaves.size(); i++) {
            Leaf l = leaves.get(i);
            l.stage = Stage.FLY;
            l.from = l.pos;
            takeShare(l);
            // Landing ticks are spread evenly, with index 0 at firstHit and the last index exactly
            // at lastHit. With 12 leaves and a spread of 5, leaf i lands at firstHit +
            // round(5i/11): 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5. Several leaves can share a tick.
            l.hitAt = firstHit + Math.round((float) (spread * i) / Math.max(1, leaves.size() - 1));
        }
        Vec3 at = hitbox().getCenter();
        sound(at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7F, 1.45F);
        sound(at, SoundEvents.AZALEA_LEAVES_BREAK, 0.65F, 1.1F);
        sound(at, SoundEvents.BREEZE_WHIRL, 0.45F, 1.55F);
    }

    /** Advances flight and gravity-fall for every active leaf. */
    private void advanceLeaves() {
        for (Leaf l : leaves) {
            switch (l.stage) {
                case FLY -> flyLeaf(l);
                case FALL -> fallLeaf(l);
                default -> {
                }
            }
        }
    }

    /**
     * A leaf riding its arc — from its release point to its spot on the victim, with a
     * sideways wander and vertical bob that die out as it arrives. Slaps when it lands.
     */
    private void flyLeaf(Leaf l) {
        // The divisor is at least 1, so a leaf due on the throw tick jumps straight to k = 1
        // instead of dividing by zero.
        float k = clamp01((age - throwAt) / (float) Math.max(1, l.hitAt - throwAt));
        Vec3 line = l.from.lerp(aimFor(l), k);
        double wobble = Math.sin(l.phase + age * 0.45) * reach() * WANDER * (1.0F - k);
        double bob = Math.cos(l.phase * 1.7 + age * 0.38) * reach() * WANDER * 0.45 * (1.0F - k);
        l.prev = l.pos;
        l.pos = line.add(flatSide().scale(wobble)).add(0.0, bob, 0.0);
        Vec3 style = l.pos.subtract(l.prev);
        if (style.lengthSqr() > 1.0e-8) {
            l.along = style.normalize();
        }
        if (age >= l.hitAt) {
            slap(l);
        }
    }

    /**
     * A leaf meets the victim — a burst of motes right there, and a release into a light
     * tumble that gravity takes over. The first slap strikes lightly; the last strikes
     * hardest and adds a crit sound.
     */
    private void slap(Leaf l) {
        l.stage = Stage.FALL;
        // hitAt is rewritten to the tick the slap actually fired. The burst and fan timers in the
        // draw pass count from this tick.
        l.hitAt = age;
        l.slapAt = l.pos;
        // Slapping drops freshness below 0.5, so the dark pass switches the leaf to the dull face
        // from then on.
        l.freshness = 0.35F;
        connected++;
        Vec3 at = l.pos;
        // connected counts slaps in order. The first slap and the one that brings the count to the
        // leaf total get the distinct strikes. With one leaf only the first-slap branch runs.
        if (connected == 1) {
            // First leaf in: a light strike and a small camera shake.
            strikeTarget(0.35F, React.SNAP);
            traumaNear(0.14F, 22);
        } else if (connected == leaves.size()) {
            // Last leaf in: a hard strike, a crunch and a stronger camera jolt.
            strikeTarget(0.8F, React.SNAP);
            traumaNear(0.3F, 26);
            sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.75F, 1.25F);
        }
        // And a dry leaf-break crunch that VARIES slap to slap — at most one per tick, and
        // only on alternating leaves, so the swarm reads as a flurry of distinct hits rather
        // than one flat stamp.
        if (landsThisTick < 1 && (connected & 1) == 1) {
            ++landsThisTick;
            sound(at, SoundEvents.MOSS_BREAK, 0.5F, 1.1F + rnd.nextFloat() * 0.55F);
            sound(at, SoundEvents.CROP_BREAK, 0.35F, 1.3F + rnd.nextFloat() * 0.45F);
        }
        for (int i = 0; i < 4; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.4));
            out = out.lengthSqr() > 1.0e-6 ? out.normalize() : UP;
            mote(at, out.scale(0.06 + rnd.nextDouble() * 0.1).add(0.0, 0.05, 0.0),
                    12 + rnd.nextInt(8), 0.038F * scale, LEAF_LIT, VEIN, 0.014F, 0.94F);
        }
        // Its own little tumble off the impact: back along its path, sideways and slightly up.
        Vec3 off = l.along.scale(-0.05).add(aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(0.055))
                .add(0.0, 0.035, 0.0);
        l.vel = off;
    }

    /** A leaf falling to rest on the ground — gravity with a gentle flutter. */
    private void fallLeaf(Leaf l) {
        l.prev = l.pos;
        l.vel = l.vel.add(0.0, -FALL_GRAVITY, 0.0).scale(FALL_DRAG);
        // The flutter swings mostly sideways across the aim, with a smaller sway along it.
        Vec3 flutter = flatSide().scale(Math.sin(l.phase + age * FLUTTER_RATE) * FLUTTER)
                .add(flatAim().scale(Math.cos(l.phase * 1.3 + age * FLUTTER_RATE) * FLUTTER * 0.6));
        Vec3 next = l.pos.add(l.vel).add(flutter);
        // The floor is sampled only while descending. Sampling from the next position keeps the
        // search starting above the leaf's path.
        if (l.vel.y < 0.0) {
            // The ground under the leaf is measured once when it starts descending and held.
            if (Double.isNaN(l.floor)) {
                l.floor = surfaceUnder(next.x, next.z, next.y);
            }
            // A leaf that sinks below the floor plus FLOOR_LIFT is snapped onto it and stops for
            // good. REST is never ticked again.
            if (next.y < l.floor + FLOOR_LIFT) {
                next = new Vec3(next.x, l.floor + FLOOR_LIFT, next.z);
                l.stage = Stage.REST;
                l.vel = Vec3.ZERO;
                // Lying flat: kill the tilt so the leaf rests horizontal over the grass.
                Vec3 lay = new Vec3(l.along.x, 0.0, l.along.z);
                // A purely vertical leaf has no flat heading, so it falls back to the aim
                // direction.
                l.along = lay.lengthSqr() < 1.0e-6 ? flatAim() : lay.normalize();
                l.roll = UP;
                // A leaf settling is a soft rustle of its own — at most one per tick, and rare
                // per leaf, so a scatter pattering to the ground never reads as a machine gun.
                if (landsThisTick < 1 && rnd.nextInt(3) == 0) {
                    ++landsThisTick;
                    sound(next, SoundEvents.GRASS_PLACE, 0.28F, 1.2F + rnd.nextFloat() * 0.5F);
                }
            }
        } else {
            // The floor is reset while rising, so a leaf that bounces up re-measures the ground on
            // its next descent.
            l.floor = Double.NaN;
        }
        l.pos = next;
        Vec3 style = l.pos.subtract(l.prev);
        // Resting leaves keep the flattened axis and are not re-aligned to their last step.
        if (l.stage == Stage.FALL && style.lengthSqr() > 1.0e-8) {
            l.along = style.normalize();
        }
        // Freshness decays by 0.012 per falling tick with a floor of 0.12. Starting from 0.35, it
        // reaches the floor after about 19 ticks.
        l.freshness = Math.max(0.12F, l.freshness - 0.012F);
    }

    // ---------- rendering ----------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        if (fade <= 0.03F) {
            return;
        }
        drawGust(buffer, cam, t);
        drawMidribs(buffer, cam, camLeft, camUp, t);
        drawSlaps(buffer, cam, camLeft, camUp, t);
        drawFan(buffer, cam, t);
    }

    /**
     * The gust rings at the wielder's feet — swelling through the wind-up and fading out
     * in the ticks after the throw.
     */
    private void drawGust(VertexConsumer buffer, Vec3 cam, float t) {
        // The gust rings are skipped once the effect is dying or more than three ticks have passed
        // after the throw.
        if (t > throwAt + 3 || dying) {
            return;
        }
        float k = clamp01(t / Math.max(1.0F, gustEnd));
        // Before the throw the alpha follows the gust build. After it, the alpha fades linearly to
        // zero over three ticks.
        float a = (thrown ? clamp01(1.0F - (t - throwAt) / 3.0F) : k) * 0.45F * fade;
        if (a <= 0.02F) {
            return;
        }
        Vec3 feet = casterGround();
        double r = reach() * GUST_RADIUS;
        FxGeometry.ring(buffer, cam, feet.x, feet.y + FLOOR_LIFT + 0.01, feet.z,
                (float) (r * (0.4 + 0.5 * k)), (float) (r * 0.16), LEAF_LIT, a, 24);
        FxGeometry.ring(buffer, cam, feet.x, feet.y + FLOOR_LIFT + 0.02, feet.z,
                (float) (r * (0.25 + 0.35 * k)), (float) (r * 0.08), PALE, a * 0.6F, 20);
    }

    /** The glowing midrib along each leaf that is not yet resting. */
    private void drawMidribs(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The partial tick is t - age clamped to 0..1 for lerping prev to pos.
        float partial = clamp01(t - age);
        for (Leaf l : leaves) {
            // pos stays null until sow runs, so a render before the first tick draws nothing.
            if (l.stage == Stage.REST || l.pos == null) {
                continue;
            }
            Vec3 at = l.prev.lerp(l.pos, partial);
            Vec3 half = l.along.scale(l.len * 0.5);
            FxGeometry.segment(buffer, cam, camLeft, camUp, at.subtract(half), at.add(half),
                    (float) l.wide * 0.3F, VEIN, 0.55F * l.freshness * fade);
        }
    }

    /** The star burst left behind each slap, sized by the leaf and growing as it fades. */
    private void drawSlaps(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (missed) {
            return;
        }
        for (Leaf l : leaves) {
            // Only leaves that have slapped have a slap point. The hitAt check also covers leaves
            // still in LIFT.
            if (l.stage == Stage.LIFT || l.stage == Stage.FLY || l.hitAt < 0) {
                continue;
            }
            float since = t - l.hitAt;
            if (since < 0.0F || since >= SLAP_TICKS) {
                continue;
            }
            float k = since / SLAP_TICKS;
            float a = (1.0F - k) * fade;
            Vec3 at = l.slapAt;
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    (float) (l.len * (1.2 + 1.6 * k)), (float) (l.len * 0.25), 4, PALE, LEAF_LIT,
                    0.4F * a, t * 0.25F);
        }
    }

    /**
     * Once every leaf has landed, the last slap tears a fan across the impact: a ring and
     * a disc facing along the aim, and a handful of blades spreading from the slap point.
     */
    private void drawFan(VertexConsumer buffer, Vec3 cam, float t) {
        // The fan only draws after every leaf has connected. The isEmpty check keeps the index
        // access below valid.
        if (missed || connected < leaves.size() || leaves.isEmpty()) {
            return;
        }
        // The last index holds the leaf scheduled for lastHit. All leaves have slapped by now, so
        // its slapAt is set.
        Leaf last = leaves.get(leaves.size() - 1);
        if (last.hitAt < 0 || last.slapAt == null) {
            return;
        }
        float since = t - last.hitAt;
        if (since < 0.0F || since >= FAN_TICKS) {
            return;
        }
        float k = since / FAN_TICKS;
        float a = (1.0F - k) * fade;
        Vec3 axis = flatAim();
        Vec3 at = last.slapAt;
        double r = reach() * 0.3;
        // A ring and disc widening across the aim as the fan fades.
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis, (float) (r * (0.5 + 1.8 * k)),
                (float) (r * 0.14 * (1.0F - k) + 0.01), LEAF_LIT, 0.5F * a, 22);
        FxGeometry.disc(buffer, cam, at, axis, (float) (r * (0.3 + 0.5 * k)), 14, PALE, LEAF_LIT,
                0.34F * a, 0.0F);
        // Blades spread evenly around the aim axis, their angle offset by the slap tick.
        Vec3 u = flatSide();
        // v completes an orthogonal pair with u around the aim axis, so the blades spread in the
        // plane across the aim.
        Vec3 v = axis.cross(u).normalize();
        for (int i = 0; i < FAN_BLADES; i++) {
            // Offsetting by the slap tick changes the blade orientation from cast to cast.
            double ang = (Math.PI * 2.0 / FAN_BLADES) * i + last.hitAt * 0.29;
            Vec3 rad = u.scale(Math.cos(ang)).add(v.scale(Math.sin(ang)));
            Vec3 root = at.add(rad.scale(r * 0.35));
            Vec3 tip = at.add(rad.scale(r * (1.0 + 1.2 * k))).subtract(axis.scale(r * 0.3));
            FxGeometry.shard(buffer, cam, root, tip, (float) (r * 0.1), LEAF_LIT, VEIN, 0.55F * a);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Unlike the midribs, the dark pass draws resting leaves too, so fallen leaves stay
        // visible on the ground.
        if (fade <= 0.03F || leaves.isEmpty()) {
            return;
        }
        float partial = clamp01(t - age);
        for (Leaf l : leaves) {
            if (l.pos == null) {
                continue;
            }
            // A resting leaf no longer moves, so it is drawn at its position without
            // interpolation.
            Vec3 at = l.stage == Stage.REST ? l.pos : l.prev.lerp(l.pos, partial);
            Vec3 half = l.along.scale(l.len * 0.5);
            // A worn leaf switches to the dull green.
            int face = l.freshness > 0.5F ? LEAF_GREEN : LEAF_DULL;
            FxGeometry.shard(fog, cam, at.subtract(half), at.add(half), (float) l.wide, l.roll,
                    LEAF_DARK, face, 0.92F * fade);
        }
    }
}
