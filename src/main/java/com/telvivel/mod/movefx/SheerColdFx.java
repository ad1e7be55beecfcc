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
 * Sheer Cold: a chill gathers around the caster, a hollow ice hoop flies from the mouth to the
 * target, locks it inside an ice prism ringed by floor spikes, and the prism then shatters into
 * facets that fall and rest on the ground. On a miss the lock only throws up frost at the floor.
 */
final class SheerColdFx extends AbstractMoveFx {
    private static final int CORE = 0xFFF4FEFF;
    private static final int ICE = 0xFF9FE8FF;
    private static final int DEEP = 0xFF3FA8DE;
    private static final int RIME = 0xFFD8F6FF;
    private static final int MIST = 0xFF3E4A52;

    /**
     * Reference length the phase marks below are written against. At duration 56, beat() returns
     * them unchanged: 10, 28 and 44.
     */
    private static final int NOMINAL = 56;
    private static final int STILL_END = 10;
    private static final int LOCK = 28;
    private static final int SHATTER = 44;

    private static final int HOOP_SIDES = 20;
    private static final int SHEATH_SIDES = 12;
    private static final int HOAR_ARCS = 14;
    private static final double PRISM_CLEAR = 1.08;
    private static final int PRISM_SIDES = 8;
    private static final int DOME_RINGS = 3;
    private static final int SPIKES = 9;
    private static final int FACETS = 12;

    private static final double BED_LIFT = 0.04;
    /**
     * Roughly a quarter turn in radians, used as the dome band's end angle.
     */
    private static final float POLE = 1.5708F;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A spike seated around the quarry base, sprung at the lock, spent at the shatter. */
    private static final class Spike {
        Vec3 seat;   // surface plant the frame it locks
        Vec3 out;    // outward lean direction
        Vec3 roll;   // roll axis of the shard's flat side
        double tall;
    }

    /** A shard facet of the shattered prism: tumbles, bites once on the floor, fades. */
    private static final class Facet {
        Vec3 pos;
        Vec3 vel;
        Vec3 axis;   // shard long axis
        Vec3 roll;   // tumble axis, also the shard's roll axis
        double len;
        double floor = Double.NaN;   // rest height, resolved once when the facet first falls
        int born;
        boolean resting;
    }

    private final List<Spike> spikes = new ArrayList<>();
    private final List<Facet> facets = new ArrayList<>();

    /**
     * These initializers run after the super constructor, so duration is already set. Each phase
     * is held at least a few ticks after the previous one, even when scaling would squeeze it
     * shorter.
     */
    private final int stillEnd = Math.max(2, beat(STILL_END));
    private final int lockTick = Math.max(stillEnd + 4, beat(LOCK));
    /**
     * Shatter is capped at duration - 4 but then forced to at least lockTick + 6, so the floor
     * wins on very short moves. With duration 10: stillEnd 2, lockTick 6, shatterTick 12, which
     * lands after the end.
     */
    private final int shatterTick = Math.max(lockTick + 6, Math.min(duration - 4, beat(SHATTER)));

    private Vec3 casterFloor;
    private Vec3 breathFoot;   // floor under the mouth, where the breath plume lands
    private Vec3 victimFloorNow;
    private Vec3[] hoarRing;      // floor-seated hoar points, fixed at the first breath
    private double hoarR;
    private double reachNow;      // cached once per tick

    private Vec3 launch;      // mouth at launch, fixed for the whole hoop arc
    private Vec3 hoopNow;     // the hoop's position this tick
    private Vec3 hoopPrev;    // last tick's position, for interpolation

    private float chill;
    private float shell;
    private float flash;
    private boolean opened;
    private boolean flying;
    private boolean locked;
    private boolean shattered;

    SheerColdFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    /**
     * Scales a nominal tick from the 56-tick layout to this move's duration, never below 1. For a
     * duration of 28, beat(10) is 5 and beat(44) is 22.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    /** Largest extent of the caster's posed box, or of the stand box when no pose is known. */
    private double measureReach() {
        AABB posed = posedUserBox();
        AABB box = posed != null ? posed : casterStand();
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    /** A fixed box around the caster's source point, used when no posed box is available. */
    private AABB casterStand() {
        // Spans 1.2 below and 0.4 above the source point and 0.6 to each side, so the fallback
        // reach is 1.6.
        return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private double reach() {
        // reachNow is 0 until the first tick caches it, so early callers measure directly.
        return reachNow > 0 ? reachNow : measureReach();
    }

    /** The quarry's box this frame, posed when available. */
    private AABB victim() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private double victimHalf() {
        AABB v = victim();
        return Math.max(v.getXsize(), v.getZsize()) * 0.5;
    }

    /** Floor under the target's centre, cached per tick. */
    private Vec3 victimFloor() {
        return victimFloorNow != null ? victimFloorNow : groundAt(targetCenter.x, targetCenter.z);
    }

    /**
     * Surface under (x,z), searched from the caster's floor height, or from the bottom of the
     * target box before the caster's floor is known.
     */
    private Vec3 casterFloorAt(double x, double z) {
        return new Vec3(x, surfaceUnder(x, z, casterFloor != null ? casterFloor.y : targetBox.minY), z);
    }

    private double prismHalf() {
        // Slightly wider than the target so the walls clear it. A victimHalf of 0.3 gives a prism
        // half-width of 0.324.
        return victimHalf() * PRISM_CLEAR;
    }

    /** Prism footprint: the target's centre at the bottom of its box. */
    private Vec3 prismBase() {
        AABB v = victim();
        return new Vec3(targetCenter.x, v.minY, targetCenter.z);
    }

    private double prismTall() {
        return victim().getYsize();
    }

    /** Moves the hoop from the launch point toward the impact point over the flight window. */
    private void placeHoop() {
        if (launch == null) return;
        // Flight progress from 0 at stillEnd to 1 at lockTick. The max(1, ...) guards a zero
        // window, and squaring k makes the hoop cover only a quarter of the path by mid-flight.
        float k = clamp01((float) (age - stillEnd) / Math.max(1, lockTick - stillEnd));
        k *= k;   // ease in: the hoop speeds up as it flies
        // The first placement has no previous position, so hoopPrev starts at launch and
        // interpolation never jumps in from null.
        hoopPrev = hoopNow != null ? hoopNow : launch;
        hoopNow = launch.lerp(impactPoint, k);
    }

    /** The hoop's position interpolated between the last two ticks. */
    private Vec3 hoopAt(float t) {
        if (hoopNow == null) return null;
        if (hoopPrev == null) return hoopNow;
        // Only the fraction of t beyond the current age is used, clamped to 0..1, so values of t
        // outside this tick pin the hoop to one of the two stored positions.
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        return hoopPrev.lerp(hoopNow, pt);
    }

    /** Hoop radius through the flight: small at launch, full size at the lock, then held. */
    private float hoopRadius(float t) {
        // For reach 2 and victimHalf 0.4, the radius grows from 0.24 to max(1.0, 0.56) = 1.0
        // across the flight, then holds at 1.0 after the lock.
        float k = clamp01((t - stillEnd) / Math.max(1, lockTick - stillEnd));
        double from = reach() * 0.12;
        double to = Math.max(reach() * 0.5, victimHalf() * 1.4);
        return (float) (from + (to - from) * k);
    }

    /**
     * Per-tick caches are refreshed before any act runs, so the acts and this frame's drawing read
     * the same reach, floors and mouth foot.
     */
    @Override
    protected void onTick() {
        reachNow = measureReach();
        casterFloor = casterGround();
        Vec3 jaw = mouth();
        breathFoot = casterFloorAt(jaw.x, jaw.z);
        victimFloorNow = groundAt(targetCenter.x, targetCenter.z);
        flash *= 0.84f;

        // one act per phase
        if (age <= stillEnd) stillAct();
        if (age > stillEnd && age < lockTick) hoopAct();
        if (age == lockTick) lockAct();
        if (age > lockTick && age < shatterTick) holdAct();
        if (age == shatterTick) shatterAct();
        if (age > shatterTick) fallAct();

        // Runs after the acts so that on the first flight tick hoopAct has already fixed launch.
        // placeHoop returns early while launch is null.
        placeHoop();
        // Called every tick but only moves facets that exist and are not resting, so it does
        // nothing before the shatter.
        advanceFacets();

        // the caster braces harder as the lock approaches
        if (age <= lockTick) braceSelf(0.30f + 0.50f * clamp01(age / (float) lockTick));
    }

    /**
     * A miss drops the lock and the shell and removes any spikes, so holdAct, the facet drop and
     * the prism drawing all stay idle.
     */
    @Override
    protected void onMissed() {
        locked = false;
        shell = 0;
        spikes.clear();
    }

    // ------------------------------------------------------------- gathering

    private void stillAct() {
        // Adds an equal step each still tick, so chill reaches 1 at stillEnd. The stored value is
        // capped at 1.
        chill = Math.min(1f, chill + 1f / Math.max(1, stillEnd));
        if (!opened) {
            opened = true;
            placeHoarRing();
            sound(mouth(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.55f, 0.5f);
            sound(mouth(), SoundEvents.POWDER_SNOW_STEP, 0.5f, 0.55f);
            sound(casterFloor, SoundEvents.SNOW_PLACE, 0.4f, 0.65f);
        }
        Vec3 jaw = mouth();
        for (int i = 0; i < 3; i++) {   // breath: a slow pale exhale at the jaw
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            Vec3 at = jaw.add(out.scale(reach() * 0.16 * rnd.nextDouble()));
            mote(at, new Vec3(0, -0.03 - rnd.nextDouble() * 0.03, 0).add(out.scale(0.01)),
                    12 + rnd.nextInt(6), 0.05f * scale, ICE, CORE, 0.004f, 0.95f);
        }
        for (int i = 0; i < 2; i++) {   // frost creeping from the feet
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = hoarR * (0.3 + rnd.nextDouble() * 0.7);
            // Relies on casterFloor, which onTick sets before any act runs.
            Vec3 seat = casterFloorAt(casterFloor.x + Math.cos(a) * r, casterFloor.z + Math.sin(a) * r);
            puff(seat.add(0, 0.08, 0), new Vec3(Math.cos(a) * 0.02, -0.004, Math.sin(a) * 0.02),
                    18 + rnd.nextInt(8), 0.28f, 0.03f, MIST, 0.24f, 0.0012f, 0.93f);
        }
        if (age % 3 == 0) sound(casterFloor, SoundEvents.POWDER_SNOW_BREAK, 0.26f, 0.55f + rnd.nextFloat() * 0.2f);
    }

    private void hoopAct() {
        if (!flying) {
            flying = true;
            launch = mouth();
            hoopNow = launch;
            sound(launch, SoundEvents.GLASS_PLACE, 0.75f, 0.55f);
            sound(launch, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 0.5f);
            sound(launch, SoundEvents.BREEZE_WHIRL, 0.4f, 0.6f);
        }
        // The hoop drains chill by 0.05 per tick, so after 20 flight ticks the hoar and breath are
        // gone.
        chill = Math.max(0f, chill - 0.05f); // the slurry drinks the warmth
        float p = clamp01((float) (age - stillEnd) / Math.max(1, lockTick - stillEnd));
        float r = hoopRadius(age);
        for (int i = 0; i < 4; i++) {   // the slurry sheds off the rim
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            Vec3 at = hoopNow.add(out.scale(r * (0.2 + rnd.nextDouble() * 0.9)));
            mote(at, jitter(0.006), 26 + rnd.nextInt(12), 0.045f * scale,
                    rnd.nextBoolean() ? RIME : CORE, ICE, 0.0035f, 0.97f);
        }
        if (age % 4 == 0) sound(hoopNow, SoundEvents.GLASS_PLACE, 0.4f, 0.55f + p * 0.3f);
        if (age % 3 == 0) sound(hoopNow, SoundEvents.POWDER_SNOW_STEP, 0.3f, 0.6f + p * 0.25f);
    }

    private void lockAct() {
        flash = 1f;
        Vec3 at = victimFloor();
        if (!missed) {
            locked = true;
            shell = 1f;
            seatSpikes();
            strikeTarget(1.6f, React.FREEZE);
            sound(targetCenter, SoundEvents.GLASS_PLACE, 1.0f, 0.5f);
            sound(targetCenter, SoundEvents.PLAYER_HURT_FREEZE, 0.9f, 0.6f);
            sound(targetCenter, SoundEvents.AMETHYST_CLUSTER_PLACE, 0.65f, 0.5f);
            sound(at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.5f);
            traumaNear(0.45f, 28);
            for (int i = 0; i < 30; i++) {   // frost motes spawned on the target's body
                mote(onTargetBody(), jitter(0.015).add(0, 0.008, 0),
                        24 + rnd.nextInt(14), 0.055f * scale, rnd.nextBoolean() ? CORE : RIME, ICE,
                        0.004f, 0.96f);
            }
        } else {
            sound(at, SoundEvents.GLASS_BREAK, 0.7f, 0.6f);
            sound(at, SoundEvents.POWDER_SNOW_BREAK, 0.5f, 0.55f);
            traumaNear(0.18f, 20);
        }
        // The wreath radius never drops below 0.3 of the caster's reach, so a small target still
        // gets a visible ring.
        double half = Math.max(reach() * 0.3, victimHalf());
        for (int i = 0; i < 14; i++) {   // the impact-face floor wreath, same read hit or miss
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 seat = groundAt(at.x + out.x * half * 1.1, at.z + out.z * half * 1.1);
            puff(seat.add(0, 0.08, 0), out.scale(0.05).add(0, 0.02, 0),
                    26 + rnd.nextInt(12), 0.34f, 0.05f, MIST, 0.32f, 0.0015f, 0.92f);
        }
        for (int i = 0; i < 20; i++) {   // rime thrown up from the floor ring, hit or miss
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(at.add(out.scale(half * 0.6)).add(0, 0.12, 0),
                    out.scale(0.08 + rnd.nextDouble() * 0.08).add(0, 0.10 + rnd.nextDouble() * 0.08, 0),
                    30 + rnd.nextInt(16), 0.05f * scale, RIME, CORE, 0.016f, 0.95f);
        }
    }

    private void holdAct() {
        if (!locked) return;
        pressTarget(0.3f);
        if (age % 2 == 0) {   // cold light bleeding through the ice
            mote(onTargetBody(), jitter(0.01).add(0, 0.006, 0),
                    18 + rnd.nextInt(10), 0.045f * scale, ICE, CORE, 0.003f, 0.96f);
        }
        if (age % 3 == 0) {   // frost drifting off the prism's walls
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 rim = prismBase().add(out.scale(prismHalf())).add(0, prismTall() * rnd.nextDouble(), 0);
            mote(rim, out.scale(0.02).add(0, -0.01, 0), 26 + rnd.nextInt(12), 0.05f * scale,
                    RIME, CORE, 0.014f, 0.96f);
        }
        if (age % 5 == 0) sound(targetCenter, SoundEvents.GLASS_HIT, 0.32f, 0.5f + rnd.nextFloat() * 0.3f);
        if (age % 9 == 0) sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.3f, 0.5f);
    }

    private void shatterAct() {
        // Set before the lock check, so the spike fade-out timing starts on the shatter tick on
        // both hit and miss.
        shattered = true;
        if (!locked) return;
        flash = 1f;
        Vec3 at = victimFloor();
        strikeTarget(1.2f, React.KNOCKDOWN);
        sound(targetCenter, SoundEvents.GLASS_BREAK, 1.0f, 0.6f);
        sound(targetCenter, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.75f, 0.55f);
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.4f, 0.7f);
        traumaNear(0.35f, 26);
        dropFacets();
        for (int i = 0; i < 24; i++) {   // the shock bursting OUT of the prism
            Vec3 on = onTargetBody();
            Vec3 out = new Vec3(on.x - targetCenter.x, 0, on.z - targetCenter.z);
            // A body point directly above the centre has no horizontal offset, so a random
            // direction around the aim replaces a zero-length normalize.
            out = out.lengthSqr() > 1.0E-6 ? out.normalize() : aroundAim(rnd.nextDouble() * Math.PI * 2);
            mote(on, out.scale(0.06 + rnd.nextDouble() * 0.08).add(0, 0.05, 0),
                    28 + rnd.nextInt(14), 0.05f * scale, RIME, CORE, 0.018f, 0.95f);
        }
        double half = Math.max(reach() * 0.3, prismHalf());
        for (int i = 0; i < 12; i++) {   // chill scattering against the floor
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 seat = groundAt(at.x + out.x * half, at.z + out.z * half);
            puff(seat.add(0, 0.1 + rnd.nextDouble() * prismTall() * 0.4, 0), out.scale(0.04).add(0, -0.01, 0),
                    24 + rnd.nextInt(10), 0.3f, 0.04f, MIST, 0.28f, 0.0016f, 0.93f);
        }
    }

    private void fallAct() {
        // The shell empties in four ticks after the shatter, which hides the prism and its dark
        // volume.
        shell = Math.max(0f, shell - 0.25f);
        chill = 0f;
        if (age % 3 == 0 && locked) {   // chill wisps settling where the mist hung
            Vec3 at = victimFloor();
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(groundAt(at.x + out.x * prismHalf() * 0.8, at.z + out.z * prismHalf() * 0.8).add(0, 0.06, 0),
                    out.scale(0.015).add(0, 0.008, 0), 20 + rnd.nextInt(8), 0.24f, 0.03f, MIST, 0.20f, 0.001f, 0.94f);
        }
    }

    // ----------------------------------------------------------------- seats

    private void placeHoarRing() {
        // The hoar ring sits at 0.6 of reach and is fixed once at the first breath; later ticks
        // reuse these points.
        hoarR = reach() * 0.6;
        hoarRing = new Vec3[HOAR_ARCS];
        for (int i = 0; i < HOAR_ARCS; i++) {
            // Points sit at arc midpoints (i + 0.5). drawHoar spans each arc from i to i + 1, so
            // each arc takes its height from its own middle.
            double a = (i + 0.5) * (Math.PI * 2 / HOAR_ARCS);
            hoarRing[i] = casterFloorAt(casterFloor.x + Math.cos(a) * hoarR, casterFloor.z + Math.sin(a) * hoarR);
        }
    }

    private void seatSpikes() {
        spikes.clear();
        Vec3 at = victimFloor();   // floor under the target
        double half = prismHalf();
        for (int i = 0; i < SPIKES; i++) {
            // The random jitter of at most 0.4 rad is smaller than the 2π/9 ≈ 0.70 rad spacing, so
            // spikes keep their order and never swap sectors.
            double a = i * (Math.PI * 2 / SPIKES) + rnd.nextDouble() * 0.4;
            Spike s = new Spike();
            s.out = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Spikes land 1.15 to 1.65 prism half-widths out, always outside the prism wall.
            double r = half * (1.15 + rnd.nextDouble() * 0.5);
            s.seat = groundAt(at.x + s.out.x * r, at.z + s.out.z * r);
            s.tall = prismTall() * (0.25 + rnd.nextDouble() * 0.35);
            // out is horizontal, so out × UP is a horizontal unit vector at right angles to it,
            // which keeps each shard's flat side facing outward.
            s.roll = s.out.cross(UP);
            spikes.add(s);
        }
    }

    private void dropFacets() {
        Vec3 base = prismBase();  // facets break off the prism's walls
        double half = prismHalf();
        double tall = prismTall();
        for (int i = 0; i < FACETS; i++) {
            // As with the spikes, the 0.3 rad jitter stays below the 2π/12 ≈ 0.52 rad spacing.
            double a = i * (Math.PI * 2 / FACETS) + rnd.nextDouble() * 0.3;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Facet f = new Facet();
            f.pos = base.add(out.scale(half)).add(0, tall * (0.2 + rnd.nextDouble() * 0.7), 0);
            f.vel = out.scale(0.05 + rnd.nextDouble() * 0.06).add(0, 0.02 + rnd.nextDouble() * 0.04, 0);
            f.axis = UP.add(out.scale(0.4 * rnd.nextDouble())).normalize();
            f.roll = out.cross(UP);
            f.len = tall * (0.16 + rnd.nextDouble() * 0.18);
            f.born = age;
            facets.add(f);
        }
    }

    private void advanceFacets() {
        for (Facet f : facets) {
            if (f.resting) continue;
            // The downward pull of 0.016 is applied before the 0.96 damping each tick, so the fall
            // speed settles near a terminal value instead of growing without limit.
            f.vel = f.vel.add(0, -0.016, 0).scale(0.96);
            f.pos = f.pos.add(f.vel);
            f.axis = f.axis.add(f.roll.cross(f.axis).scale(0.12)).normalize();   // tumbling
            if (f.vel.y < 0) {
                // The floor is looked up only once, on the first descending tick, from the
                // position at that moment. Later drift does not re-query it.
                if (Double.isNaN(f.floor)) f.floor = restUnder(f.pos);
                // The rest height lifts the shard centre by 0.15 of its length so a tilted shard
                // does not sink into the floor.
                double rest = f.floor + BED_LIFT + f.len * 0.15;
                if (f.pos.y < rest) {
                    f.pos = new Vec3(f.pos.x, rest, f.pos.z);
                    // Laying the axis nearly flat, with y fixed at 0.15, makes a resting facet lie
                    // on the ground. Resting facets are skipped afterwards, so this runs once.
                    f.axis = new Vec3(f.axis.x, 0.15, f.axis.z).normalize();
                    f.resting = true;
                }
            }
        }
    }

    /**
     * The rest height under a point: the surface found below it, or {@code groundAt} when the
     * surface search returns the starting height.
     */
    private double restUnder(Vec3 at) {
        double y = surfaceUnder(at.x, at.z, at.y);
        // Equality with the starting height is taken as "no surface found below", and groundAt
        // answers instead.
        return y == at.y ? groundAt(at.x, at.z).y : y;
    }

    // --------------------------------------------------------------- drawing

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // Skips all drawing once the overall fade is nearly gone.
        if (fade <= 0.03f) return;
        drawHoar(buffer, cam);
        drawHoop(buffer, cam, camLeft, camUp, t);
        drawFlash(buffer, cam);
        drawPrism(buffer, cam, camLeft, camUp, t);
        drawSpikes(buffer, cam, t);
        drawFacets(buffer, cam, t);
    }

    /** A white ring snapping outward from the target's floor at the lock and the shatter. */
    private void drawFlash(VertexConsumer buffer, Vec3 cam) {
        // flash decays by 0.84 per tick from 1, so the ring disappears about 20 ticks after each
        // flash (0.84^20 ≈ 0.03) while its radius grows from 1.5 to 3.7 half-widths.
        if (flash <= 0.03f) return;
        Vec3 f = victimFloor();
        float half = (float) prismHalf();
        FxGeometry.ring(buffer, cam, f.x, f.y + BED_LIFT + 0.01, f.z,
                half * (1.5f + (1f - flash) * 2.2f), half * 0.24f, CORE, 0.45f * flash * fade, 26);
    }

    /** The hoar ring on the caster's floor and a breath plume from the mouth down to it. */
    private void drawHoar(VertexConsumer buffer, Vec3 cam) {
        if (chill <= 0.04f || hoarRing == null || casterFloor == null) return;
        for (int i = 0; i < HOAR_ARCS; i++) {
            double a0 = i * (Math.PI * 2 / HOAR_ARCS);
            double a1 = a0 + Math.PI * 2 / HOAR_ARCS;
            FxGeometry.ringArc(buffer, cam, casterFloor.x, hoarRing[i].y + BED_LIFT,
                    casterFloor.z, (float) hoarR, (float) (hoarR * 0.3), a0, a1, ICE, 0.34f * chill * fade, 2);
        }
        Vec3 jaw = mouth();
        Vec3 foot = breathFoot;
        // The breath plume is drawn only when the mouth sits clearly above its floor foot, more
        // than 0.1 of reach; both plume radii scale with chill.
        if (foot != null && jaw.y - foot.y > reach() * 0.1) {
            FxGeometry.cylinder(buffer, cam, jaw, foot.add(0, BED_LIFT, 0),
                    (float) (reach() * 0.08) * chill, (float) (reach() * 0.3) * chill,
                    SHEATH_SIDES, CORE, ICE, 0.20f * chill * fade, 0f);
        }
    }

    /**
     * The hollow launch hoop riding the flight line, drawn at the interpolated position
     * ({@link #hoopAt}) so the rings, disc and trail glide smoothly between ticks. Everything
     * fades out over the four ticks after {@code lockTick}.
     */
    private void drawHoop(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 at = hoopAt(t);
        if (at == null || launch == null) return;
        float r = hoopRadius(t);
        // Full strength until lockTick, then linear to 0 over four ticks, so the hoop has vanished
        // by lockTick + 4.
        float live = t < lockTick ? 1f : Math.max(0f, 1f - (t - lockTick) / 4f);
        if (live <= 0.02f) return;
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r, r * 0.16f, CORE, 0.75f * live * fade, HOOP_SIDES);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r * 1.12f, r * 0.30f, ICE, 0.30f * live * fade, HOOP_SIDES);
        FxGeometry.disc(buffer, cam, at, dir, r * 0.95f, HOOP_SIDES, ICE, CORE, 0.05f * live * fade, 0.22f * live * fade);
        // frost trail back to the launch point
        double run = at.distanceTo(launch);
        // A trail shorter than 0.1 of reach is skipped, so nothing is drawn while the hoop still
        // sits at the launch point.
        if (run > reach() * 0.1) {
            FxGeometry.cylinder(buffer, cam, launch, at, (float) (reach() * 0.10), r * 0.85f, SHEATH_SIDES,
                    DEEP, ICE, 0.06f * live * fade, 0.16f * live * fade);
        }
        for (int i = 0; i < 4; i++) {
            double a = t * 0.18 + i * (Math.PI / 2);
            Vec3 rim = at.add(aroundAim(a).scale(r));
            FxGeometry.segment(buffer, cam, camLeft, camUp, rim,
                    rim.subtract(dir.scale(r * 0.9)), r * 0.08f, RIME, 0.45f * live * fade);
        }
    }

    /** The ice prism: a walled column with a domed top, rings at base and top, edged corners,
     * and a glint on the far face. */
    private void drawPrism(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (shell <= 0.03f) return;
        // Negative before the lock, so the prism stays hidden until age passes lockTick. It rises
        // to full height by lockTick + 3.
        float set = Math.min(1f, (t - lockTick) / 3f);   // rises over three ticks after the lock
        if (set <= 0f) return;
        Vec3 base = prismBase().add(0, 0.02, 0);
        float half = (float) prismHalf();
        float tall = (float) (prismTall() * set);   // only the risen part
        Vec3 top = base.add(0, tall, 0);
        float a = shell * fade;
        FxGeometry.cylinder(buffer, cam, base, top, half, half * 0.92f, PRISM_SIDES,
                DEEP, ICE, 0.24f * a, 0.30f * a);
        FxGeometry.sphereBand(buffer, cam, top, UP, half * 0.92f, 0f, POLE, DOME_RINGS, PRISM_SIDES,
                ICE, CORE, 0.30f * a, 0.18f * a);
        FxGeometry.ringDir(buffer, cam, base.x, base.y + BED_LIFT, base.z, UP, half * 1.04f, half * 0.16f, CORE, 0.55f * a, PRISM_SIDES * 2);
        FxGeometry.ringDir(buffer, cam, top.x, top.y, top.z, UP, half * 0.92f, half * 0.10f, CORE, 0.5f * a, PRISM_SIDES * 2);
        for (int i = 0; i < PRISM_SIDES; i++) {   // corners read as ice edges
            double ang = i * (Math.PI * 2 / PRISM_SIDES);
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            FxGeometry.segment(buffer, cam, camLeft, camUp, base.add(out.scale(half)),
                    top.add(out.scale(half * 0.92)), half * 0.05f, RIME, 0.45f * a);
        }
        // glint on the far face, fading with the shell
        float glint = half * 0.7f * shell;
        // Offsetting against dir places the glint on the face away from the caster's aim. It
        // shrinks to nothing as the shell empties.
        Vec3 face = base.add(0, tall * 0.55, 0).subtract(dir.scale(half + glint));
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, face.x, face.y, face.z,
                glint, half * 0.14f, 4, CORE, RIME, 0.26f * a, t * 0.05f);
    }

    /** Floor spikes spring up around the base, sprung at the lock, spent at the shatter. */
    private void drawSpikes(VertexConsumer buffer, Vec3 cam, float t) {
        if (spikes.isEmpty()) return;
        // Spikes grow over six ticks after the lock. After the shatter, keep fades them over eight
        // ticks.
        float grow = Math.min(1f, (t - lockTick) / 6f);
        float keep = shattered ? Math.max(0f, 1f - (t - shatterTick) / 8f) : 1f;
        float a = grow * keep * fade;
        if (a <= 0.02f) return;
        for (Spike s : spikes) {
            Vec3 base = s.seat.add(0, BED_LIFT, 0);
            Vec3 tip = base.add(s.out.scale(s.tall * 0.35)).add(0, s.tall * grow, 0);
            FxGeometry.shard(buffer, cam, base, tip, (float) (s.tall * 0.22) * grow, s.roll,
                    DEEP, CORE, 0.65f * a);
        }
    }

    /** Falling shard facets, each a long thin plane tumbling under gravity. */
    private void drawFacets(VertexConsumer buffer, Vec3 cam, float t) {
        for (Facet f : facets) {
            // Each facet fades linearly over 40 ticks from the tick it was born, resting or not.
            float life = Math.max(0f, 1f - (t - f.born) / 40f);   // fades over 40 ticks
            if (life <= 0.02f) continue;
            Vec3 half = f.axis.scale(f.len * 0.5);
            FxGeometry.shard(buffer, cam, f.pos.subtract(half), f.pos.add(half), (float) (f.len * 0.28),
                    f.roll, DEEP, RIME, 0.7f * life * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (shell <= 0.05f || fade <= 0.03f) return;
        float set = Math.min(1f, (t - lockTick) / 3f);
        if (set <= 0f) return;
        // dark inner volume of the prism
        Vec3 base = prismBase().add(0, 0.02, 0);
        // Pulled 0.02 inside the shell so the dark volume sits behind the visible walls.
        float half = (float) (prismHalf() - 0.02);   // slightly inside the visible shell
        Vec3 top = base.add(0, prismTall() * set, 0);
        FxGeometry.cylinder(fog, cam, base, top, half, half * 0.92f, PRISM_SIDES,
                MIST, DEEP, 0.26f * shell * fade, 0.14f * shell * fade);
        FxGeometry.sphereBand(fog, cam, top, UP, half * 0.92f, 0f, POLE, 2, PRISM_SIDES,
                DEEP, MIST, 0.12f * shell * fade, 0.08f * shell * fade);
    }
}
