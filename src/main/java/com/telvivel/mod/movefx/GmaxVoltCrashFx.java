/*
 * Plays a timed storm-cloud lightning strike from a caster onto a target, in phases keyed to the
 * tick counter: charge before tick 14, the belly opening from 14 to 22, a one-shot crash at 22,
 * then lightning rain and target twitches from 28 until the effect ends. The constructor rolls the
 * random layout once: cloud lobes, crater plates and caster arcs. onTick changes the shared state:
 * the lists of flashes, rain drops and strikes, and the decaying crash, shock and craterGlow
 * values. renderCore and renderDark only read that state each frame and draw it against a float
 * time t. cloudMass scales the cloud's opacity and size over the whole run.
 */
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
 * Gigantamax Volt Crash. A storm cloud gathers high above the ground while arcs crawl around the
 * caster; at the crash a column of light drops from the cloud's belly onto the target, leaving a
 * crater of heaved plates, shockwave rings and earthward rain of lightning while the target twitches
 * inside a cage of arcs.
 */
final class GmaxVoltCrashFx extends AbstractMoveFx {

    /**
     * Packed colours with a top byte of FF; every draw call passes its own alpha factor, so these
     * fix only the hue.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int CORE = 0xFFFFFDE0;
    private static final int YELLOW = 0xFFFFE13A;
    private static final int AMBER = 0xFFFFA81C;
    private static final int STORM = 0xFF2B3542;
    private static final int STORM_DEEP = 0xFF11161E;
    private static final int SCORCH = 0xFF241F18;

    private static final int HEAD_TICKS = 14;
    private static final int CHARGE_START = 14;    // the cloud begins to draw
    /**
     * The charge window runs from CHARGE_START to this tick, 8 ticks long, and that span is the
     * divisor for the charge progress in onTick and renderBelly.
     */
    private static final int CRASH_TICK = 22;
    private static final int CRASH_FLASH = 6;
    /**
     * Between the crash and this tick, onTick holds the column up on a linear ramp; from this tick
     * on, rain and twitches run.
     */
    private static final int PARALYSIS_START = 28;
    /**
     * Height of the cloud centre above ground(); the same value is passed to channelSelf on the
     * first tick.
     */
    private static final double CLOUD_HEIGHT = 26.0;
    private static final float CAP_LAT = 0.55f;    // rendered dome cap angle
    private static final int CAP_RINGS = 3;
    private static final int CAP_SIDES = 24;
    private static final int BILLOWS = 7;
    private static final int BILLOW_RINGS = 2;
    private static final int BILLOW_SIDES = 8;
    /**
     * Flashes are pruned once age - born exceeds 2, so each exists for ticks 0 to 2 of its life;
     * renderInnerLight fades them over the same 3 ticks.
     */
    private static final int INNER_FLASH_LIFE = 2;
    /**
     * Cap on live inner flashes; flashInside returns early, with no sound, once it is reached.
     */
    private static final int INNER_FLASH_MAX = 6;
    /**
     * Base column radius, scaled by crash so the column narrows as it fades.
     */
    private static final float COLUMN_RADIUS = 1.5f;
    private static final int COLUMN_SIDES = 16;
    private static final int HELICES = 6;
    private static final int CLOUD_ROOTS = 6;
    private static final float GLINT_R = 0.28f;
    private static final float GLINT_A = 0.28f;
    /**
     * The helix strands have 14 segments each and wind 2.4 full turns from the cloud mouth to the
     * ground.
     */
    private static final int HELIX_STEPS = 14;
    private static final float HELIX_TURNS = 2.4f;
    private static final int CRATER_PLATES = 18;
    /**
     * Number of ticks after the crash over which the crater plates settle from full heave to their
     * resting height.
     */
    private static final int CRATER_TICKS = 26;
    private static final int SHOCK_RINGS = 3;
    /**
     * Up to 3 drops are tried per tick and none while 40 are alive; each lives 7 ticks, since
     * pruning needs age - born > 6.
     */
    private static final int RAIN_PER_TICK = 3;
    private static final int RAIN_MAX = 40;
    private static final int RAIN_LIFE = 6;
    private static final int STRIKE_TICKS = 5;
    /**
     * Twitches fire at ticks 28, 37, 46 and so on, and each keeps the cage and body sparks up for
     * 4 ticks.
     */
    private static final int TWITCH_EVERY = 9;
    private static final int TWITCH_TICKS = 4;
    private static final int CASTER_ARCS = 7;
    /**
     * While charging, the caster arcs get fresh random endpoints every 3 ticks, so they appear to
     * jump.
     */
    private static final int CASTER_RESEED = 3;
    private static final int CAGE_BANDS = 3;
    private static final int CAGE_RUNGS = 4;
    private static final float CAGE_HEIGHTS_LOW = 0.12f;  // band fractions of the target's height
    private static final float CAGE_HEIGHTS_MID = 0.50f;
    private static final float CAGE_HEIGHTS_HIGH = 0.88f;
    private static final float CLOUD_FLOOR = 0.22f;

    /**
     * One cloud lobe: an offset from the cloud centre and a radius, fixed at construction and only
     * rotated when drawn.
     */
    private static final class Billow {
        double ox, oy, oz;
        float radius;
    }

    /**
     * A short bolt between two fixed points inside the cloud; the seed keeps its jagged shape the
     * same across frames.
     */
    private static final class InnerFlash {
        Vec3 a, b;
        long seed;
        int born;
    }

    /**
     * A falling bolt; both ends slide down by fall per tick, and earthed marks that its ground
     * strike has been spawned so it happens once.
     */
    private static final class Rain {
        Vec3 from, to;
        long seed;
        int born;
        double fall; // world units per tick
        boolean earthed;
    }

    /**
     * An expanding ground ring at the point where a rain drop earthed.
     */
    private static final class Strike {
        Vec3 at;
        int born;
    }

    /**
     * One slab of the crater ring, rolled once in buildCrater and drawn as a tilted quad in
     * renderDark plus a glowing seam in renderCrater.
     */
    private static final class Plate {
        double angle;   // base angle on the crater ring
        double radius;
        double span;    // angular width
        double lift;    // how far this slab stands when the crater forms
        double tilt;    // extra outward heave
        long seed;
    }

    /**
     * Endpoints are fractions from 0 to 1 along each axis of casterBox, so the arcs are mapped
     * into the box each frame by pointIn.
     */
    private static final class CasterArc {
        double nx0, ny0, nz0, nx1, ny1, nz1; // normalised caster-box endpoints
        long seed;
    }

    private final List<Billow> billows = new ArrayList<>();
    private final List<InnerFlash> innerFlashes = new ArrayList<>();
    private final List<Rain> rain = new ArrayList<>();
    private final List<Strike> strikes = new ArrayList<>();
    private final List<Plate> plates = new ArrayList<>();
    private final List<CasterArc> casterArcs = new ArrayList<>();
    /**
     * Set once from the caster-to-target distance; it sizes the cloud, its lobes, the rain spread
     * and the belly discs.
     */
    private final float cloudRadius;
    /**
     * Random starting angle for the belly glyphs.
     */
    private final double glyphSpin;
    /**
     * Tick after which cloudMass starts draining; at least 34, otherwise 44 ticks before the end.
     */
    private final int thinStart;   // tick the cloud begins to spend itself
    /**
     * Shared base seed for the column bolts, the radial mouth bolts and the cage bolts, so their
     * shapes hold still between frames; it is re-rolled at the crash.
     */
    private long columnSeed;
    /**
     * Column strength from 0 to 1: set to 1 at the crash, multiplied by 0.72 each tick, but held
     * up by a linear floor until PARALYSIS_START.
     */
    private float crash;    // column drop
    /**
     * Shockwave strength: 1 at the crash and multiplied by 0.88 per tick; renderCrater uses 1 -
     * shock as the ring spread.
     */
    private float shock;    // shockwave ring sweep
    /**
     * Crater glow: 1 at the crash and multiplied by 0.95 per tick; it gates the rim, the seams and
     * the crater smoke.
     */
    private float craterGlow;
    /**
     * Tick before which the cage is drawn; it is set to age + 4 on each twitch.
     */
    private int twitchUntil;
    /**
     * Set only on the crash tick, so the crash block runs once and the column and crater passes
     * stay off before it.
     */
    private boolean crashed;
    /**
     * Angle and body-height fraction of the current earthing spur, re-rolled on each twitch.
     */
    private double earthAngle;
    private double earthHeight;

    GmaxVoltCrashFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // cloud size follows the caster-to-target ground span
        final Vec3 ground = new Vec3(source.x, targetBox.minY, source.z);
        // Only the horizontal distance counts, since the y component is zeroed; the floor of 8
        // keeps close casts from giving a tiny cloud.
        final double span = Math.max(8, new Vec3(ground.x - targetCenter.x, 0, ground.z - targetCenter.z).length());
        // Example: a span of 20 gives max(12, 17) = 17; a span of 10 gives 8.5, which is raised to
        // 12.
        cloudRadius = (float) Math.max(12, span * 0.85);
        glyphSpin = rnd.nextDouble() * Math.PI * 2;
        // Example: a duration of 100 gives 56; a duration of 60 gives 16, which is raised to 34.
        thinStart = Math.max(34, duration - 44);
        columnSeed = rnd.nextLong();
        // cloudRadius must be assigned before this call, because buildBillows scales every lobe by
        // it.
        buildBillows();
        buildCrater();
        reseedCasterArcs();
    }

    private void buildBillows() {
        for (int i = 0; i < BILLOWS; i++) {
            Billow b = new Billow();
            // Lobe 0 is the central core: half the cloud radius and sitting slightly below the
            // centre.
            if (i == 0) {
                b.ox = 0;
                b.oz = 0;
                b.oy = -cloudRadius * 0.10;
                b.radius = cloudRadius * 0.5f;
            } else {
                // a ring of heavier lobes around a core - the hull's own outline
                double a = (Math.PI / 3) * (i - 1) + rnd.nextDouble() * 0.4;
                // Outer lobes sit between 0.45 and 0.70 cloud radii out, and up to 0.14 radii
                // below the centre.
                double r = cloudRadius * (0.45 + rnd.nextDouble() * 0.25);
                b.ox = Math.cos(a) * r;
                b.oz = Math.sin(a) * r;
                b.oy = -cloudRadius * (0.04 + rnd.nextDouble() * 0.10);
                b.radius = cloudRadius * (0.26f + rnd.nextFloat() * 0.14f);
            }
            billows.add(b);
        }
    }

    private void buildCrater() {
        for (int i = 0; i < CRATER_PLATES; i++) {
            Plate p = new Plate();
            // Plates are spaced 20 degrees apart, each shifted by up to 0.07 rad either way.
            p.angle = (Math.PI * 2 / CRATER_PLATES) * i + (rnd.nextDouble() - 0.5) * 0.14;
            // a rim belt just beyond the target's body
            p.radius = bodyWidth() * (0.85 + rnd.nextDouble() * 0.9);
            // Each plate covers 72 to 92 percent of its 20-degree slot, which leaves gaps between
            // neighbours.
            p.span = (Math.PI * 2 / CRATER_PLATES) * (0.72 + rnd.nextDouble() * 0.20);
            // The slab's outer edge rises by lift + tilt, from 0.6 to 1.65 blocks at full heave.
            p.lift = 0.35 + rnd.nextDouble() * 0.7;
            p.tilt = 0.25 + rnd.nextDouble() * 0.35;
            p.seed = rnd.nextLong();
            plates.add(p);
        }
    }

    private double bodyWidth() {
        // The floor of 1.2 keeps the crater, sparks and shockwave readable around small targets.
        return Math.max(1.2, targetBox.getSize());
    }

    private Vec3 cloudCenter() {
        return ground().add(0, CLOUD_HEIGHT, 0);
    }

    /** Storm mass over time: builds through the charge, holds, then bleeds off. */
    private float cloudMass(final float t) {
        // Ramps linearly from 0 to 1 over the first 14 ticks; negative t is clamped to 0.
        final float build = Math.min(1, Math.max(0, t / CHARGE_START));
        if (t <= thinStart) return build;
        // The max(8, ...) divisor keeps the drain from dividing by zero or snapping when little
        // time is left after thinStart.
        final float drain = Math.min(1, (t - thinStart) / Math.max(8f, duration - thinStart));
        // Mass bottoms out at 22 percent. Example: duration 100 and thinStart 56 give drain 0.5 at
        // t = 78, so the mass is 1 - 0.39 = 0.61.
        return build * (1 - 0.78f * drain);
    }

    /** Random point inside the cloud volume. */
    private Vec3 inCloud() {
        final double a = rnd.nextDouble() * Math.PI * 2;
        // Radius runs from 0.15 to 0.95 cloud radii, picked linearly, so points cluster toward the
        // middle rather than spreading evenly.
        final double r = cloudRadius * (0.15 + rnd.nextDouble() * 0.8);
        // Height runs from the centre up to 0.35 cloud radii above it.
        return cloudCenter().add(Math.cos(a) * r, rnd.nextDouble() * cloudRadius * 0.35, Math.sin(a) * r);
    }

    private AABB casterBox() {
        // The half-width comes from the target's X size times 0.6, with a minimum of 1.5; the box
        // reaches 1.2w below the source and 0.6w above it.
        final double w = Math.max(1.5, targetBox.getXsize() * 0.6);
        return new AABB(source.subtract(w, w * 1.2, w), source.add(w, w * 0.6, w));
    }

    private static Vec3 pointIn(final AABB box, final double nx, final double ny, final double nz) {
        // Maps each fraction linearly across the box, so 0 gives the min corner and 1 gives the
        // max corner.
        return new Vec3(
                box.minX + nx * box.getXsize(), box.minY + ny * box.getYsize(), box.minZ + nz * box.getZsize());
    }

    private void reseedCasterArcs() {
        // Replaces the whole set, so there are always exactly CASTER_ARCS arcs after each reseed.
        casterArcs.clear();
        for (int i = 0; i < CASTER_ARCS; i++) {
            CasterArc a = new CasterArc();
            a.nx0 = rnd.nextDouble();
            a.ny0 = rnd.nextDouble();
            a.nz0 = rnd.nextDouble();
            a.nx1 = rnd.nextDouble();
            a.ny1 = rnd.nextDouble();
            a.nz1 = rnd.nextDouble();
            a.seed = rnd.nextLong();
            casterArcs.add(a);
        }
    }

    /** Adds one short-lived bolt between two points inside the cloud, with a muffled blast. */
    private void flashInside(final float power) {
        if (innerFlashes.size() >= INNER_FLASH_MAX) return;
        InnerFlash f = new InnerFlash();
        f.a = inCloud();
        f.b = inCloud();
        f.seed = rnd.nextLong();
        f.born = age;
        innerFlashes.add(f);
        // Volume scales with the power argument, and the pitch is low, from 0.42 to 0.62.
        sound(cloudCenter(), SoundEvents.FIREWORK_ROCKET_BLAST, 0.34f * power, 0.42f + rnd.nextFloat() * 0.20f);
    }

    @Override
    protected void onTick() {
        // Decay runs first each tick, so values set to 1 later in this same tick start decaying
        // only on the next tick.
        crash *= 0.72f;
        shock *= 0.88f;
        craterGlow *= 0.95f;
        // One-shot opening cues on the first tick.
        if (age == 1) {
            channelSelf((float) CLOUD_HEIGHT);
            sound(cloudCenter(), SoundEvents.BEACON_ACTIVATE, 1f, 0.55f);
            sound(ground(), SoundEvents.CONDUIT_ACTIVATE, 0.9f, 0.6f);
            sound(source, SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.7f, 0.50f);
            traumaNear(0.12f, 40);
        }
        // the arcs around the caster jump to new positions during the charge
        if (age < CRASH_TICK && age % CASTER_RESEED == 0) reseedCasterArcs();
        if (age < CHARGE_START) {
            // Charge progress, from 0 at tick 0 to 13/14 on the last charge tick.
            final float f = age / (float) CHARGE_START;
            // inner flash inside the cloud
            if (rnd.nextFloat() < 0.18f + f * 0.45f) flashInside(0.5f + f * 0.5f);
            // accumulating cloud - a storm front assembling
            if (age % 3 == 0) {
                sound(cloudCenter(), SoundEvents.BEACON_AMBIENT, 0.4f, 0.5f + f * 0.5f);
            }
            // Two dark puffs per tick just under the cloud, with alpha growing with the charge
            // progress.
            for (int i = 0; i < 2; i++) {
                final Vec3 up = inCloud().subtract(0, cloudRadius * 0.12, 0);
                puff(up, jitter(0.02), 30 + rnd.nextInt(16), 1.9f + rnd.nextFloat() * 1.3f,
                        0.07f, STORM_DEEP, 0.24f * f);
            }
            // sparks around the caster
            if (age % 2 == 0) {
                mote(source.add(jitter(0.9)), jitter(0.05), 8, 0.06f, CORE, YELLOW, -0.002f, 0.93f);
            }
            traumaNear(0.02f * f, 38);
        }
        // the cloud's belly opens while the charge peaks
        if (age >= CHARGE_START && age < CRASH_TICK) {
            // Belly-opening progress, from 0 at tick 14 to 7/8 at tick 21.
            final float f = (age - CHARGE_START) / (float) (CRASH_TICK - CHARGE_START);
            braceSelf(0.6f + f * 0.5f);
            if (rnd.nextFloat() < 0.6f) flashInside(1f);
            sound(cloudCenter(), SoundEvents.BEACON_POWER_SELECT, 0.45f, 0.9f + f * 1.1f);
            if (age % 2 == 0) {
                sound(ground(), SoundEvents.CONDUIT_AMBIENT, 0.4f, 1.2f + f * 0.8f);
            }
            // sparks rising from the ground around the target
            for (int i = 0; i < 3; i++) {
                Vec3 p = ground().add(jitter(bodyWidth() * 1.6)).add(0, 0.1, 0);
                mote(p, new Vec3(0, 0.16 + rnd.nextDouble() * 0.12, 0).add(jitter(0.04)),
                        12, 0.06f, CORE, AMBER, -0.005f, 0.96f);
            }
            traumaNear(0.05f + 0.1f * f, 36);
        }
        // ---- the crash ----
        if (age == CRASH_TICK && !crashed) {
            crashed = true;
            crash = 1f;
            shock = 1f;
            craterGlow = 1f;
            // The column, mouth and cage bolts take this new seed from here on.
            columnSeed = rnd.nextLong();
            // Drops all inner flashes so they do not draw through the column.
            innerFlashes.clear();
            strikeTarget(1.6f, React.KNOCKDOWN);
            sound(targetCenter, SoundEvents.LIGHTNING_BOLT_THUNDER, 1f, 0.45f);
            sound(targetCenter, SoundEvents.LIGHTNING_BOLT_IMPACT, 1f, 0.55f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.45f);
            sound(ground(), SoundEvents.DEEPSLATE_BREAK, 1f, 0.50f);
            traumaNear(0.9f, 42);
            // electric shards thrown from ground zero
            for (int i = 0; i < 46; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a)).add(jitter(0.45)).normalize();
                mote(ground().add(0, 0.25, 0),
                        out.scale(0.26 + rnd.nextDouble() * 0.42).add(0, 0.18 + rnd.nextDouble() * 0.28, 0),
                        16 + rnd.nextInt(14), 0.09f, rnd.nextBoolean() ? WHITE : YELLOW, AMBER,
                        0.026f, 0.95f);
            }
            // scorch smoke rising from the impact
            for (int i = 0; i < 12; i++) {
                puff(ground().add(jitter(bodyWidth())).add(0, 0.2, 0),
                        new Vec3(0, 0.08, 0).add(jitter(0.04)),
                        32 + rnd.nextInt(16), 0.55f, 0.06f, SCORCH, 0.34f);
            }
        }
        if (crashed && age > CRASH_TICK && age <= PARALYSIS_START) {
            // Holds the column on a linear fall from 1 to 1/7. Trace: tick 23 gives max(0.72,
            // 0.857) = 0.857, and tick 24 gives max(0.617, 0.714) = 0.714. After tick 28 only the
            // 0.72 decay applies, and the column drops below 0.03 about five ticks later.
            crash = Math.max(crash, 1f - (age - CRASH_TICK) / 7f);
            // a few sparse pops over the impact
            if (age % 2 == 0) {
                sound(ground(), SoundEvents.FIREWORK_ROCKET_BLAST, 0.5f, 0.6f + rnd.nextFloat() * 0.3f);
            }
        }
        // ---- paralysis: lightning rains from the thinning cloud and the target twitches ----
        if (age >= PARALYSIS_START) {
            final float mass = cloudMass(age);
            // bolts dropping from the cloud's underside
            for (int i = 0; i < RAIN_PER_TICK && rain.size() < RAIN_MAX; i++) {
                // Spawn chance per try is 0.35 + 0.65 × mass, so a thinning cloud rains less
                // often.
                if (rnd.nextFloat() > 0.35f + mass * 0.65f) continue;
                final double a = rnd.nextDouble() * Math.PI * 2;
                // The square root of a uniform value spreads drops evenly over the disc area
                // instead of bunching them at the centre.
                final double r = cloudRadius * Math.sqrt(rnd.nextDouble()) * 0.95;
                Rain d = new Rain();
                d.from = cloudCenter().add(Math.cos(a) * r, -cloudRadius * 0.08, Math.sin(a) * r);
                // Each bolt is 3 to 7.5 blocks long, with up to 1.1 blocks of jitter on its lower
                // end.
                d.to = d.from.subtract(0,
                        3.0 + rnd.nextDouble() * 4.5, 0).add(jitter(1.1));
                d.seed = rnd.nextLong();
                d.born = age;
                // Chosen so the lower end reaches 0.2 above ground after RAIN_LIFE ticks. Example:
                // with to.y 20 blocks above ground, fall is 19.8 / 6 = 3.3 per tick. The floor of
                // 1 makes low drops earth sooner.
                d.fall = Math.max(1, (d.to.y - ground().y - 0.2) / RAIN_LIFE);
                rain.add(d);
            }
            // earthed drops become little strikes on the ground
            for (Rain d : rain) {
                if (d.earthed) continue;
                final double bottom = d.to.y - (age - d.born) * d.fall;
                // Uses the same drop formula as renderRain, so the strike appears when the drawn
                // bolt reaches the ground, by the sixth tick, before pruning removes it.
                if (bottom > ground().y + 0.3) continue;
                // Marked at once so each drop yields a single strike and sound.
                d.earthed = true;
                Strike s = new Strike();
                // The strike lands under the drop's lower end, just above ground height.
                s.at = new Vec3(d.to.x, ground().y + 0.06, d.to.z);
                s.born = age;
                strikes.add(s);
                sound(s.at, SoundEvents.CONDUIT_ATTACK_TARGET, 0.25f, 1.5f + rnd.nextFloat() * 0.5f);
                mote(s.at.add(0, 0.2, 0), jitter(0.12).add(0, 0.14, 0),
                        10 + rnd.nextInt(6), 0.06f, CORE, YELLOW, 0.02f, 0.93f);
            }
            if (age % 5 == 0) {
                // Twinkle volume follows the cloud mass, so it quietens as the storm spends
                // itself.
                sound(cloudCenter(), SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.32f * mass, 1.6f + rnd.nextFloat() * 0.4f);
            }
            // periodic twitch: a light hit and a new earthing spur on the target
            if ((age - PARALYSIS_START) % TWITCH_EVERY == 0) {
                // The new spur angle and height hold until the next twitch; renderCage reads them.
                twitchUntil = age + TWITCH_TICKS;
                earthAngle = rnd.nextDouble() * Math.PI * 2;
                earthHeight = 0.25 + rnd.nextDouble() * 0.6;
                strikeTarget(0.3f);
                sound(targetCenter, SoundEvents.CONDUIT_ATTACK_TARGET, 0.6f, 1.5f + rnd.nextFloat() * 0.4f);
                sound(targetCenter, SoundEvents.FIREWORK_ROCKET_BLAST, 0.35f, 1.9f);
            }
            // Body sparks for the 4 ticks of each twitch.
            if (age < twitchUntil) {
                for (int i = 0; i < 2; i++) {
                    mote(onTargetBody(), jitter(0.07), 7, 0.06f, CORE, YELLOW, 0f, 0.9f);
                }
            }
            // crater smoke while the glow lasts
            if (age % 4 == 0 && craterGlow > 0.1f) {
                puff(ground().add(jitter(1.5)), new Vec3(0, 0.06, 0), 28 + rnd.nextInt(12),
                        0.45f, 0.05f, SCORCH, 0.24f);
            }
        }
        // Pruning runs after all spawning, so an entry is always seen at least on the tick it is
        // born.
        innerFlashes.removeIf(f -> age - f.born > INNER_FLASH_LIFE);
        rain.removeIf(d -> age - d.born > RAIN_LIFE);
        strikes.removeIf(s -> age - s.born > STRIKE_TICKS);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The mass already includes fade, so the cloud-interior passes fade with the whole effect.
        final float mass = cloudMass(t) * fade;
        renderCasterCharge(buffer, cam, camLeft, camUp, t);
        renderInnerLight(buffer, cam, camLeft, camUp, t, mass);
        renderBelly(buffer, cam, camLeft, camUp, t, mass);
        renderColumn(buffer, cam, camLeft, camUp, t);
        renderCrater(buffer, cam, camLeft, camUp, t);
        renderRain(buffer, cam, camLeft, camUp, t);
        renderStrikes(buffer, cam, t);
        renderCage(buffer, cam, camLeft, camUp, t);
    }

    /** Arcs crawling around the caster while the cloud charges, plus a ring where it stands. */
    private void renderCasterCharge(final VertexConsumer b, final Vec3 cam, final Vector3f camLeft,
                                    final Vector3f camUp, final float t) {
        // Drawn only before the crash; the crashed flag also covers ticks where t is fractional.
        if (crashed || t > CRASH_TICK) return;
        final AABB box = casterBox();
        for (CasterArc a : casterArcs) {
            Vec3 p0 = pointIn(box, a.nx0, a.ny0, a.nz0);
            Vec3 p1 = pointIn(box, a.nx1, a.ny1, a.nz1);
            // Two passes with the same seed trace the same jagged path: a wide, dim amber glow
            // under a narrow, bright core.
            FxGeometry.bolt(b, cam, camLeft, camUp, p0, p1, a.seed,
                    0.26f, AMBER, 0.25f * fade, 5);
            FxGeometry.bolt(b, cam, camLeft, camUp, p0, p1, a.seed,
                    0.10f, CORE, 0.85f * fade, 5);
        }
        // Ring alpha grows from 0.3 to 0.7 across the charge.
        final float pulse = 0.3f + 0.4f * Math.min(1, Math.max(0, t) / CRASH_TICK);
        MoveFxDraw.camRing(b, cam, camLeft, camUp, source, (float) (box.getXsize() * 0.4),
                0.14f, YELLOW, pulse * fade, 26);
    }

    /** Flashes of lightning inside the cloud. */
    private void renderInnerLight(final VertexConsumer b, final Vec3 cam, final Vector3f camLeft,
                                  final Vector3f camUp, final float t, final float mass) {
        // Skips the pass when the cloud is nearly invisible.
        if (mass <= 0.03f) return;
        for (InnerFlash f : innerFlashes) {
            // Fades linearly to zero 3 ticks after birth, matching the flash's lifetime.
            final float k = 1f - (t - f.born) / 3f;
            if (k <= 0) continue;
            FxGeometry.bolt(b, cam, camLeft, camUp, f.a, f.b, f.seed,
                    0.55f, AMBER, 0.14f * k * mass, 7);
            FxGeometry.bolt(b, cam, camLeft, camUp, f.a, f.b, f.seed,
                    0.20f, YELLOW, 0.4f * k * mass, 7);
        }
    }

    /** The cloud's opening belly: glowing discs, glyphs and a ring that open before the crash. */
    private void renderBelly(final VertexConsumer b, final Vec3 cam, final Vector3f camLeft,
                             final Vector3f camUp, final float t, final float mass) {
        if (t < CHARGE_START || mass <= 0.03f) return;
        // Opening is 0 at tick 14 and 1 at the crash.
        final float open = Math.min(1f, (t - CHARGE_START) / (CRASH_TICK - CHARGE_START));
        // After the crash the belly closes over 10 ticks; for example, t = 27 gives held = 0.5.
        final float held = t < CRASH_TICK ? open : Math.max(0f, 1f - (t - CRASH_TICK) / 10f);
        if (held <= 0.02f) return;
        final Vec3 belly = cloudCenter().subtract(0, cloudRadius * 0.14, 0);
        FxGeometry.disc(b, cam, belly, new Vec3(0, -1, 0),
                cloudRadius * 0.62f * held, 22, CORE, AMBER, 0.55f * held * fade, 0f);
        FxGeometry.disc(b, cam, belly.subtract(0, 0.3, 0), new Vec3(0, -1, 0),
                cloudRadius * 0.26f * held, 18, WHITE, CORE, 0.85f * held * fade, 0.1f * fade);
        // counter-rotating glyphs under the belly - fading in with it
        final Vec3 glyphAt = belly.subtract(0, cloudRadius * 0.30, 0);
        // The two glyphs spin in opposite directions at different rates, and their sizes have
        // floors so they never collapse to zero.
        FxGeometry.glyph(b, cam, glyphAt.x, glyphAt.y, glyphAt.z,
                Math.max(0.25f, cloudRadius * 0.50f * held), 6, 0.45f,
                glyphSpin + t * 0.09, YELLOW, 0.62f * held * fade, true);
        FxGeometry.glyph(b, cam, glyphAt.x, glyphAt.y - 0.6, glyphAt.z,
                Math.max(0.16f, cloudRadius * 0.30f * held), 3, 0.30f,
                -glyphSpin - t * 0.14, CORE, 0.55f * held * fade, false);
        MoveFxDraw.camRing(b, cam, camLeft, camUp, belly, cloudRadius * 0.7f * held,
                0.28f, YELLOW, 0.35f * held * fade, 30);
    }

    /** The column of light dropping from the cloud onto the ground at the crash. */
    private void renderColumn(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft,
                              final Vector3f camUp, final float t) {
        // crashed is checked because crash starts at 0 and is raised only by the crash block.
        if (crash <= 0.03f || !crashed) return;
        final float p = crash;
        // The column starts at the belly height that renderBelly also uses.
        final Vec3 top = cloudCenter().subtract(0, cloudRadius * 0.14, 0);
        final Vec3 hit = ground();
        // nested cylinders: a wide amber glow, a yellow body and a white-hot core
        final float r = COLUMN_RADIUS * p;
        FxGeometry.cylinder(buffer, cam, top, hit, r * 1.9f, r * 1.3f, COLUMN_SIDES,
                AMBER, YELLOW, 0.16f * fade, 0.22f * fade);
        FxGeometry.cylinder(buffer, cam, top, hit, r * 1.05f, r * 0.72f, COLUMN_SIDES,
                YELLOW, CORE, 0.45f * fade, 0.55f * fade);
        FxGeometry.cylinder(buffer, cam, top, hit, r * 0.42f, r * 0.28f, 12,
                WHITE, WHITE, 0.95f * fade, 1.0f * fade);
        final Vec3 axis = hit.subtract(top);
        for (int h = 0; h < HELICES; h++) {
            // The six strands are evenly offset and spin together with t.
            final double phase = (Math.PI * 2 / HELICES) * h + t * 0.35;
            Vec3 prev = null;
            for (int s = 0; s <= HELIX_STEPS; s++) {
                final double k = s / (double) HELIX_STEPS;
                final double a = phase + k * HELIX_TURNS * Math.PI * 2;
                // Each strand's radius tapers from 1.7 to 1.0 column radii from top to ground, and
                // the strand tightens as crash falls.
                final double wind = COLUMN_RADIUS * (1.7 - k * 0.7) * p;
                // The point moves down the axis by k and sits offset horizontally on the strand's
                // circle.
                final Vec3 at = top.add(axis.scale(k))
                        .add(Math.cos(a) * wind, 0, Math.sin(a) * wind);
                // The first step only records a point; each later step draws one segment from the
                // previous point.
                if (prev != null) {
                    FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at,
                            0.32f * p, YELLOW, 0.3f * fade);
                    FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at,
                            0.13f * p, CORE, 0.85f * fade);
                }
                prev = at;
            }
        }
        for (int i = 0; i < 2; i++) {
            // The seed offsets give two different white bolt paths along the same axis.
            FxGeometry.bolt(buffer, cam, camLeft, camUp, top, hit,
                    columnSeed + i * 907L, 0.30f * p, WHITE, 0.55f * fade, 12);
        }
        // the mouth in the cloud, a funnel above it and bolts branching out through the cloud
        FxGeometry.disc(buffer, cam, top, new Vec3(0, -1, 0),
                cloudRadius * 0.45f * p, 20, WHITE, CORE, 1.0f * fade, 0f);
        final Vec3 throat = top.add(0, cloudRadius * 0.18, 0);
        // A funnel that narrows from 0.4 cloud radii at the throat to 2.85 × crash at the mouth.
        FxGeometry.cylinder(buffer, cam, throat, top, cloudRadius * 0.40f * p, 2.85f * p,
                16, CORE, WHITE, 0.22f * fade, 0.8f * fade);
        for (int i = 0; i < 6; i++) {
            // Six radial bolts, 60 degrees apart, turning slowly with t and reaching out and up
            // into the cloud.
            final double a = (Math.PI * 2 / 6) * i + t * 0.05;
            final Vec3 end = top.add(Math.cos(a) * cloudRadius * 0.55 * p, cloudRadius * 0.10,
                    Math.sin(a) * cloudRadius * 0.55 * p);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, top, end,
                    columnSeed + i * 131L, 0.34f * p, AMBER, 0.28f * fade, 5);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, top, end,
                    columnSeed + i * 131L, 0.13f * p, CORE, 0.75f * fade, 5);
        }
        // a spinning star glint just under the mouth
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, top.x, top.y - 0.4, top.z,
                GLINT_R, GLINT_R * 0.3f, 8, CORE, WHITE, GLINT_A * fade, t * 0.18f);
    }

    /**
     * Draws the ground effects after the crash: a shockwave driven by shock and a rim with plate
     * seams driven by craterGlow.
     */
    private void renderCrater(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft,
                              final Vector3f camUp, final float t) {
        if (!crashed) return;
        final Vec3 pit = ground();
        // the shockwave sweep: a heavy ring racing out from the impact
        if (shock > 0.03f) {
            // Spread rises from 0 to 1 as shock decays, so the disc grows from 0.9 to 4.1 body
            // widths.
            final float spread = 1f - shock;
            FxGeometry.disc(buffer, cam, pit.add(0, 0.07, 0), new Vec3(0, 1, 0),
                    (float) (bodyWidth() * (0.9 + spread * 3.2)), 24, WHITE, YELLOW,
                    0.75f * shock * fade, 0f);
            for (int i = 0; i < SHOCK_RINGS; i++) {
                // Each ring trails the one before it by 0.16 of the spread, and a ring holds at
                // its base radius until its lag turns positive.
                final float lag = Math.max(0, spread - i * 0.16f);
                FxGeometry.ring(buffer, cam, pit.x, pit.y + 0.06 + i * 0.02, pit.z,
                        (float) (bodyWidth() * 0.8 + lag * 16),
                        0.7f - i * 0.15f, i == 1 ? CORE : YELLOW,
                        0.55f * shock * fade, 42);
            }
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                    (float) (bodyWidth() * 0.6 + spread * 7),
                    0.26f, AMBER, 0.5f * shock * fade, 32);
        }
        // glowing crater rim and seams along the heaved plates
        if (craterGlow > 0.04f) {
            // Settle progress is 0 at the crash and 1 after CRATER_TICKS ticks.
            final float k = Math.min(1f, (t - CRASH_TICK) / (float) CRATER_TICKS); // settle progress
            FxGeometry.ring(buffer, cam, pit.x, pit.y + 0.05, pit.z,
                    (float) (bodyWidth() * 1.55), 0.35f, AMBER,
                    0.45f * craterGlow * (0.6f + 0.4f * (float) Math.sin(t * 0.4)) * fade, 30);
            for (Plate p : plates) {
                final Vec3 seam = MoveFxDraw.onFlatRing(pit, (float) p.radius, p.angle);
                // Seams shrink to 60 percent of their lift and stop there.
                final double liftNow = p.lift * (1 - k * 0.4f); // settling, not vanishing
                FxGeometry.segment(buffer, cam, camLeft, camUp,
                        seam.add(0, 0.08, 0), seam.add(0, 0.08 + liftNow, 0),
                        0.10f, AMBER, 0.45f * craterGlow * fade);
            }
        }
    }

    /** Falling bolts of lightning rain. */
    private void renderRain(final VertexConsumer b, final Vec3 cam, final Vector3f camLeft,
                            final Vector3f camUp, final float t) {
        for (Rain d : rain) {
            // Fades over 7 ticks, one more than RAIN_LIFE, so a drop is still faintly visible on
            // its last live tick.
            final float k = 1f - (t - d.born) / (float) (RAIN_LIFE + 1);
            if (k <= 0) continue;
            // Slides both ends down together, the same drop that onTick uses to decide earthing.
            final double drop = Math.max(0, t - d.born) * d.fall;
            final Vec3 from = d.from.subtract(0, drop, 0);
            final Vec3 to = d.to.subtract(0, drop, 0);
            FxGeometry.bolt(b, cam, camLeft, camUp, from, to, d.seed,
                    0.35f, AMBER, 0.22f * k * fade, 4);
            FxGeometry.bolt(b, cam, camLeft, camUp, from, to, d.seed,
                    0.14f, CORE, 0.78f * k * fade, 4);
        }
    }

    private void renderStrikes(final VertexConsumer b, final Vec3 cam, final float t) {
        for (Strike s : strikes) {
            // Each ring grows from 0.8 to 3.0 blocks while fading to nothing over STRIKE_TICKS.
            final float k = Math.max(0, Math.min(1, (t - s.born) / (float) STRIKE_TICKS));
            FxGeometry.ring(b, cam, s.at.x, s.at.y, s.at.z,
                    0.8f + k * 2.2f, 0.5f, YELLOW, 0.5f * (1 - k) * fade, 14);
        }
    }

    /** The twitch made visible: banded rings around the target joined by arcs, and one earthing
     * spur from the body to the ground. */
    private void renderCage(final VertexConsumer b, final Vec3 cam, final Vector3f camLeft,
                            final Vector3f camUp, final float t) {
        // The cage shows only during a twitch window and not while the effect is dying.
        if (age >= twitchUntil || dying) return;
        final double ys = targetBox.getYsize();
        final float r = (float) (targetBox.getXsize() * 0.65);
        // Alpha flickers between 0.35 and 0.85 of fade.
        final float stutter = (0.35f + 0.5f * (float) Math.abs(Math.sin(t * 1.7))) * fade;
        final double[] bands = {CAGE_HEIGHTS_LOW, CAGE_HEIGHTS_MID, CAGE_HEIGHTS_HIGH};
        for (int i = 0; i < CAGE_BANDS; i++) {
            final double y = targetBox.minY + ys * bands[i];
            FxGeometry.ring(b, cam, targetCenter.x, y, targetCenter.z,
                    r, 0.22f, YELLOW, stutter, 28);
            // The lowest band gets only its ring; each higher band is joined to the one below by 4
            // rungs, giving 8 rungs in all.
            if (i == 0) continue;
            final double below = targetBox.minY + ys * bands[i - 1];
            final Vec3 loRing = new Vec3(targetCenter.x, below, targetCenter.z);
            final Vec3 hiRing = new Vec3(targetCenter.x, y, targetCenter.z);
            for (int k = 0; k < CAGE_RUNGS; k++) {
                // Rungs are 90 degrees apart and creep around slowly, and each band and rung pair
                // gets its own seed offset.
                final double a = (Math.PI / 2) * k + t * 0.06;
                FxGeometry.bolt(b, cam, camLeft, camUp,
                        MoveFxDraw.onFlatRing(loRing, r, a), MoveFxDraw.onFlatRing(hiRing, r, a),
                        columnSeed + i * 617L + k * 37L, 0.12f, CORE, 0.8f * fade, 3);
            }
        }
        // the spur: one arc leaves the body and stabs the floor under their feet
        final Vec3 leaves = MoveFxDraw.onFlatRing(new Vec3(
                targetCenter.x, targetBox.minY + ys * earthHeight, targetCenter.z), r * 0.8f, earthAngle);
        // The spur leaves the body at 0.8 of the cage radius and earths at 0.9 of it, at the same
        // angle, so it leans slightly outward.
        final Vec3 earths = MoveFxDraw.onFlatRing(ground(), r * 0.9f, earthAngle).add(0, 0.05, 0);
        FxGeometry.bolt(b, cam, camLeft, camUp, leaves, earths,
                columnSeed + 331L, 0.30f, AMBER, 0.35f * fade, 6);
        FxGeometry.bolt(b, cam, camLeft, camUp, leaves, earths,
                columnSeed + 331L, 0.12f, CORE, 0.9f * fade, 6);
        FxGeometry.ring(b, cam, earths.x, earths.y + 0.02, earths.z,
                1.5f, 0.3f, YELLOW, 0.6f * fade, 24);
    }

    /** Dark pass: the storm cloud's cap and billows, and the heaved crater plates after the crash. */
    @Override
    protected void renderDark(final VertexConsumer fog, final Vec3 cam, final Vector3f camLeft,
                              final Vector3f camUp, final float t) {
        final float mass = cloudMass(t) * fade;
        if (mass > 0.03f) {
            final Vec3 c = cloudCenter();
            // The dome shrinks from 1.0 to 0.55 cloud radii as the mass falls.
            final float r = cloudRadius * (0.55f + 0.45f * mass); // shrinks as the cloud thins
            FxGeometry.sphereBand(fog, cam, c, new Vec3(0, 1, 0),
                    r, 0f, CAP_LAT, CAP_RINGS, CAP_SIDES, STORM, STORM_DEEP, 0.82f * mass, 0.62f * mass);
            // billow lobes slowly drifting around the cloud's centre
            final float drift = t * 0.012f;
            for (Billow b : billows) {
                // A standard rotation of the lobe's horizontal offset by the drift angle; its
                // vertical offset stays fixed.
                final Vec3 at = c.add(b.ox * Math.cos(drift) - b.oz * Math.sin(drift), b.oy,
                        b.ox * Math.sin(drift) + b.oz * Math.cos(drift));
                FxGeometry.sphereBand(fog, cam, at, new Vec3(0, 1, 0),
                        b.radius * (0.5f + 0.5f * mass), -0.9f, 0.9f, BILLOW_RINGS, BILLOW_SIDES,
                        STORM_DEEP, STORM, 0.80f * mass, 0.7f * mass);
            }
        }
        if (!crashed) return;
        // crater plates, risen most right after the crash and settling afterwards
        final float k = Math.min(1f, (t - CRASH_TICK) / (float) CRATER_TICKS);
        // The heave eases from 1 to 0.45 over CRATER_TICKS and then holds, scaled by fade.
        final float up = (1f - k * 0.55f) * fade;
        if (up <= 0.03f) return;
        final Vec3 pit = ground();
        for (Plate p : plates) {
            final double a0 = p.angle - p.span / 2;
            final double a1 = p.angle + p.span / 2;
            // The inner edge sits flat at 45 percent of the plate radius, just above ground, while
            // the outer edge rises by lift + tilt, so each slab tips up outward.
            final double rIn = p.radius * 0.45;
            final double rOut = p.radius;
            final Vec3 i0 = MoveFxDraw.onFlatRing(pit, (float) rIn, a0).add(0, 0.03, 0);
            final Vec3 i1 = MoveFxDraw.onFlatRing(pit, (float) rIn, a1).add(0, 0.03, 0);
            final Vec3 o0 = MoveFxDraw.onFlatRing(pit, (float) rOut, a0)
                    .add(0, (p.lift + p.tilt) * up, 0);
            final Vec3 o1 = MoveFxDraw.onFlatRing(pit, (float) rOut, a1)
                    .add(0, (p.lift + p.tilt) * up, 0);
            // the plate's heaved top face
            FxGeometry.quadFace(fog, cam, i0.x, i0.y, i0.z, i1.x, i1.y, i1.z,
                    o1.x, o1.y, o1.z, o0.x, o0.y, o0.z, SCORCH, 0.85f * up);
        }
    }
}
