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
 * Stormshards. A glowing fault seam runs from the caster toward the target,
 * throwing up short lances along the way; a cage of stone spires then rises
 * around the target, holds it, and shatters outward into splinters, a ring of
 * rim plates and a radial dust wave.
 */
final class SplinteredStormshardsFx extends AbstractMoveFx {
    /**
     * Colours are packed ARGB with full alpha and are passed straight to the puff, mote and
     * FxGeometry calls.
     */
    private static final int SLATE = 0xFF5D646B;
    private static final int SLATE_DARK = 0xFF33383D;
    private static final int BASALT = 0xFF20242A;
    private static final int DUST = 0xFFB3A088;
    private static final int PALE_DUST = 0xFFD6C7AC;
    private static final int GRIT = 0xFFE6D8BA;
    private static final int SEAM = 0xFFD9C08A;
    private static final int GOLD_MOTE = 0xFFFFE3A6;

    // ---- beats (nominal 96 ticks) ------------------------------------------------
    private static final int NOMINAL = 96;
    /**
     * This is subtracted from the scaled fault start, not scaled itself. At a 96-tick duration the
     * stomp lands at tick 5.
     */
    private static final int STOMP_TO_IMPACT = 5;    // self-stomp leads the fault start
    private static final int FAULT_START = 10;
    private static final int FAULT_TICKS = 22;
    private static final int CAGE_START = 32;
    private static final int SPIRE_STAGGER = 2;
    private static final int SPIRE_RISE = 8;
    /**
     * SHATTER must stay after CAGE_START plus the full stagger (32 + 8*2 + 8 = 56), so that every
     * cage spire has finished rising before it breaks.
     */
    private static final int SHATTER = 58;
    private static final int SCOUR_TICKS = 26;
    private static final int RIM_RISE = 5;
    private static final int STUMP_SINK = 12;
    private static final int SPUR_RISE = 3;
    private static final int SPUR_COOL = 14;
    // ---- structure counts --------------------------------------------------------
    private static final int FAULT_SEGS = 15;
    private static final int SPIRES = 9;
    private static final int RIM_PLATES = 16;
    /**
     * Splinters are only added and never removed, so this also bounds the per-frame shard count
     * after the break.
     */
    private static final int SPLINTERS = 64;
    private static final int SCOUR_RAYS = 24;
    /**
     * Each wave ray keeps SCOUR_STEPS + 1 ground samples, from the centre out to scourReach.
     */
    private static final int SCOUR_STEPS = 9;
    // ---- geometry -----------------------------------------------------------------
    private static final double SPIRE_OF_STAGE = 1.45;
    private static final double SPUR_OF_STAGE = 0.34;
    private static final double CAGE_OF_TARGET = 1.15;
    private static final double SCOUR_OF_STAGE = 7.0;
    private static final double CAGE_TILT = 0.52;
    /**
     * Gravity and drag are applied once per tick in advanceSplinters. Velocities are in blocks per
     * tick.
     */
    private static final float SPLINTER_GRAVITY = 0.055F;
    private static final float SPLINTER_DRAG = 0.985F;
    private static final double SPLINTER_SKID = 0.32;
    /**
     * This keeps ground-laid geometry slightly above the surface so it does not sink into the
     * block face.
     */
    private static final double FLOOR_LIFT = 0.05;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final List<Spire> spires = new ArrayList<>();
    private final List<Splinter> splinters = new ArrayList<>();
    private final List<Plate> rim = new ArrayList<>();
    /**
     * The seam has one point more than it has segments. Index 0 sits under the caster.
     */
    private final Vec3[] fault = new Vec3[FAULT_SEGS + 1];
    /**
     * This stays all null until shatterCage bakes it. frontPoint falls back to the shatter centre
     * while it is unset.
     */
    private final Vec3[][] scour = new Vec3[SCOUR_RAYS][SCOUR_STEPS + 1];

    private Vec3 lane = new Vec3(1, 0, 0);     // caster toward target, horizontal
    /**
     * This is lane rotated a quarter turn in the horizontal plane, so it always stays
     * perpendicular to lane.
     */
    private Vec3 lateral = new Vec3(0, 0, 1);
    private double stage;                      // larger of the user and target reach
    private double scourReach;
    private double breakFloor;
    private int stompAt;
    private int spurCursor;
    private float flash;
    private boolean built;
    private boolean broken;

    SplinteredStormshardsFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    /** Scale a nominal beat to this instance's duration (floored at one tick). */
    private int beat(int nominal) {
        // Worked example: with a 48-tick duration, beat(10) = 5 and beat(58) = 29. The result is
        // never below 1, so that divisions by a beat stay safe.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static Vec3 unit(Vec3 v, Vec3 fallback) {
        // A near-zero vector returns the fallback instead of normalising, which would give NaN
        // components.
        return v.lengthSqr() > 1.0e-9 ? v.normalize() : fallback;
    }

    private static float ease(float t) {
        // This is smoothstep. It maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
        // It expects t in [0, 1].
        return t * t * (3 - 2 * t);
    }

    private static double reachOf(AABB b) {
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    private double targetReach() {
        AABB b = posedTargetBox();
        // When no posed box is available, the entity's plain targetBox is used instead.
        return reachOf(b == null ? targetBox : b);
    }

    private double userReach() {
        AABB b = posedUserBox();
        // Without a posed user box, the user is assumed to be 0.8 of the target's reach.
        return b == null ? targetReach() * 0.8 : reachOf(b);
    }

    /** Measure the stage, the lane toward the target and lay out the fault seam once. */
    private void survey() {
        // This is set first so that onTick and the renderers only use fault, stage and lane after
        // they have been filled.
        built = true;
        stage = Math.max(userReach(), targetReach());
        scourReach = stage * SCOUR_OF_STAGE;

        Vec3 from = casterGround();
        Vec3 to = groundAt(targetCenter.x, targetCenter.z);
        Vec3 run = to.subtract(from);
        // If the caster stands over the target, the lane falls back to +X.
        lane = unit(new Vec3(run.x, 0, run.z), new Vec3(1, 0, 0));
        lateral = new Vec3(-lane.z, 0, lane.x);

        // The seam follows the lane with a slight wander around it, anchored
        // under the caster.
        double length = Math.max(stage * 2.0, new Vec3(run.x, 0, run.z).length());
        for (int i = 0; i <= FAULT_SEGS; i++) {
            double f = i / (double) FAULT_SEGS;
            double wander = Math.sin(f * 7.3) * stage * 0.35
                    + (rnd.nextDouble() - 0.5) * stage * 0.30;
            double sx = from.x + lane.x * length * f + lateral.x * wander;
            double sz = from.z + lane.z * length * f + lateral.z * wander;
            fault[i] = groundAt(sx, sz).add(0, FLOOR_LIFT, 0);
        }
        // The stomp is clamped to tick 1. For example, at a 48-tick duration, beat(10) - 5 = 0
        // becomes 1.
        stompAt = Math.max(1, beat(FAULT_START) - STOMP_TO_IMPACT);
    }

    /** Progress along the seam at this age (eases in, then runs). */
    private float faultRun(float age) {
        float t = (age - beat(FAULT_START)) / beat(FAULT_TICKS);
        // The result is clamped to [0, 1]. It is 0 before the fault starts, and the curve reaches
        // 1 exactly at t = 1 (0.35 + 0.65). At t = 0.5 it gives about 0.41.
        return Math.max(0, Math.min(1, t * t * 0.35F + t * 0.65F));
    }

    /** The cage closes: ring spires around the target, rising staggered. */
    private void raiseCage() {
        Vec3 base = groundAt(targetCenter.x, targetCenter.z);
        // The ring radius is never less than 0.9 stage, so the spires clear a small target.
        // shatterCage repeats this same formula for the splinters and the rim.
        double ring = Math.max(targetReach() * CAGE_OF_TARGET, stage * 0.9);
        for (int i = 0; i < SPIRES; i++) {
            // Stepping by about 2.4 rad spreads the 9 spires around the circle without even
            // spacing. The jitter is at most 0.18 rad.
            double a = i * 2.39996 + rnd.nextDouble() * 0.18; // golden-angle ring
            double sx = base.x + Math.cos(a) * ring;
            double sz = base.z + Math.sin(a) * ring;
            Spire sp = new Spire();
            sp.root = groundAt(sx, sz).add(0, FLOOR_LIFT, 0);
            // Raked inward over the cage.
            Vec3 inward = unit(new Vec3(base.x - sx, 0, base.z - sz), lane);
            sp.lean = unit(UP.add(inward.scale(CAGE_TILT)), UP);
            sp.len = stage * SPIRE_OF_STAGE * (0.85 + rnd.nextDouble() * 0.3);
            sp.width = (float) (sp.len * 0.17);
            // Spire i appears i stagger beats after the cage starts. At 96 ticks these are ticks
            // 32, 34, ... 48.
            sp.born = beat(CAGE_START) + i * beat(SPIRE_STAGGER);
            sp.rise = beat(SPIRE_RISE);
            sp.cage = true;
            spires.add(sp);
        }
    }

    /** A short lance forces its way up out of the seam. */
    private void spur(Vec3 at) {
        Spire sp = new Spire();
        sp.root = at;
        // The lance leans up to ±0.45 sideways and 0.25 forward along the lane before normalising.
        Vec3 lean = lateral.scale((rnd.nextDouble() - 0.5) * 0.9).add(lane.scale(0.25));
        sp.lean = unit(UP.add(lean), UP);
        sp.len = stage * SPUR_OF_STAGE * (0.6 + rnd.nextDouble() * 0.8);
        sp.width = (float) (sp.len * 0.24);
        // The lance takes the current age, so it starts rising on the tick it is spawned.
        sp.born = age;
        sp.rise = beat(SPUR_RISE);
        spires.add(sp);
        sound(at, SoundEvents.STONE_BREAK, 0.55F, 0.55F + rnd.nextFloat() * 0.25F);
        for (int i = 0; i < 4; i++) {
            Vec3 out = unit(jitter(1.0), UP);
            puff(at.add(jitter(0.25)), out.scale(0.05 + rnd.nextDouble() * 0.05).add(0, 0.07, 0),
                    16 + rnd.nextInt(10), 0.34F, 0.05F, DUST, 0.32F, 0.0018F, 0.94F);
        }
        for (int i = 0; i < 3; i++) {
            mote(at.add(0, 0.1, 0),
                    unit(jitter(1.0), UP).scale(0.09 + rnd.nextDouble() * 0.09).add(0, 0.11, 0),
                    14 + rnd.nextInt(8), 0.05F, GOLD_MOTE, SEAM, 0.006F, 0.96F);
        }
    }

    @Override
    protected void onTick() {
        // The survey runs only on tick 1. If age skipped 1, built would stay false and nothing
        // would tick or render.
        if (age == 1) {
            survey();
            sound(casterGround(), SoundEvents.DEEPSLATE_BREAK, 0.8F, 0.5F);
            sound(casterGround(), SoundEvents.ELDER_GUARDIAN_CURSE, 0.55F, 0.55F);
            traumaNear(0.14F, 38);
        }
        if (!built) {
            return;
        }
        // Dust gathers under the caster until the fault starts.
        if (age < beat(FAULT_START)) {
            Vec3 ground = casterGround();
            if (age % 2 == 0) {
                Vec3 lanes = unit(jitter(1.0), UP);
                puff(ground.add(lanes.scale(stage * 0.4)).add(0, 0.08, 0),
                        lanes.scale(0.02).add(0, 0.05, 0), 20 + rnd.nextInt(10), 0.3F, 0.04F,
                        DUST, 0.22F, 0.0014F, 0.95F);
            }
            // The body workup leads the slam: gold motes climbing the build.
            mote(onCasterBody(), jitter(0.03).add(0, 0.05, 0),
                    12, 0.045F, GOLD_MOTE, SEAM, -0.003F, 0.94F);
        }
        if (age == stompAt) {
            stompSelf(0);
        }
        if (age == beat(FAULT_START)) {
            sound(casterGround(), SoundEvents.STONE_BREAK, 1.0F, 0.5F);
            sound(casterGround(), SoundEvents.GRAVEL_BREAK, 0.8F, 0.5F);
            traumaNear(0.28F, 40);
        }
        // This is the number of whole seam segments reached so far, 0 to FAULT_SEGS.
        int head = (int) (faultRun(age) * FAULT_SEGS);
        // The loop catches up one spur per newly reached segment, so a fast run can spawn several
        // in one tick. fault[0] never gets a spur, and the cursor stops at the last valid index.
        while (spurCursor < head && spurCursor < FAULT_SEGS) {
            spurCursor++;
            spur(fault[spurCursor]);
        }

        // -- THE CAGE: spires rise around the target.
        if (age == beat(CAGE_START)) {
            raiseCage();
            sound(groundAt(targetCenter.x, targetCenter.z), SoundEvents.DEEPSLATE_BREAK, 1.0F, 0.5F);
            traumaNear(0.22F, 38);
        }
        int shatterAt = beat(SHATTER);
        // Each cage spire sounds as it is born and sheds dust while it stands.
        for (Spire sp : spires) {
            if (!sp.cage) {
                continue;
            }
            if (age == sp.born) {
                sound(sp.root, SoundEvents.STONE_BREAK, 0.9F, 0.5F + rnd.nextFloat() * 0.2F);
                sound(sp.root, SoundEvents.ANVIL_LAND, 0.45F, 0.55F);
                traumaNear(0.12F, 34);
            }
            // The dust falls from a random point along the part of the spire grown so far.
            if (age > sp.born && age < shatterAt && age % 2 == 0) {
                double grown = Math.min(1, (age - sp.born) / (double) sp.rise);
                Vec3 bite = sp.root.add(sp.lean.scale(sp.len * grown * rnd.nextDouble()));
                puff(bite.add(jitter(0.2)), new Vec3(0, -0.05 - rnd.nextDouble() * 0.04, 0),
                        18 + rnd.nextInt(8), 0.26F, 0.04F, DUST, 0.26F, 0.0022F, 0.95F);
            }
        }
        // The cage holds the target until the shatter.
        if (age > beat(CAGE_START) && age < shatterAt) {
            pressTarget(0.55F);
        }

        // -- SHATTER: the walls burst and the wave goes out.
        if (age == shatterAt && !broken) {
            shatterCage();
        }
        if (age > shatterAt) {
            // Sweep runs from 0 at the shatter to 1 after the scour beat. It is also checked
            // against 1 to switch to the settling motes.
            float sweep = (age - shatterAt) / (float) beat(SCOUR_TICKS);
            if (sweep <= 1) {
                double wave = scourReach * ease(Math.min(1, sweep));
                if (age % 2 == 0) {
                    int ray = rnd.nextInt(SCOUR_RAYS);
                    Vec3 point = frontPoint(ray, wave);
                    // lane is the fallback direction for a front point at the centre itself.
                    Vec3 out = unit(point.subtract(shatterCentre()), lane);
                    puff(point.add(0, 0.25, 0), out.scale(0.16).add(0, 0.05, 0),
                            20 + rnd.nextInt(10), 0.62F, 0.07F, DUST, 0.38F, 0.0016F, 0.95F);
                    sound(point, SoundEvents.GRAVEL_BREAK, 0.35F, 0.6F + rnd.nextFloat() * 0.3F);
                }
                if (age % 3 == 0) {
                    int ray = rnd.nextInt(SCOUR_RAYS);
                    Vec3 point = frontPoint(ray, wave * 0.9);
                    mote(point.add(0, 0.3, 0), unit(jitter(1.0), UP).scale(0.1).add(0, 0.08, 0),
                            16, 0.05F, GOLD_MOTE, SEAM, 0.004F, 0.97F);
                }
            } else if (age % 4 == 0) {
                // The settling grit: a little gold adrift over the flattened ground.
                Vec3 drift = shatterCentre().add(lateral.scale((rnd.nextDouble() - 0.5) * stage * 5))
                        .add(lane.scale((rnd.nextDouble() - 0.5) * stage * 5));
                mote(groundAt(drift.x, drift.z).add(0, 0.4 + rnd.nextDouble() * stage, 0),
                        new Vec3(0, -0.01, 0).add(jitter(0.01)),
                        22, 0.04F, GOLD_MOTE, PALE_DUST, 0.001F, 0.98F);
            }
        }

        // Splinter physics run every tick, but do nothing until shatterCage has filled the list.
        advanceSplinters();
        // The flash decays geometrically. From 1 it falls below the 0.03 render cutoff after about
        // 18 ticks.
        flash *= 0.82F;
    }

    /** The ground point under the target centre. */
    private Vec3 shatterCentre() {
        return groundAt(targetCenter.x, targetCenter.z);
    }

    /** The break: splinters fly out, rim plates are laid out, the wave rays are
     *  baked onto the ground and the target is struck. */
    private void shatterCage() {
        broken = true;
        flash = 1;
        Vec3 centre = shatterCentre();
        // This ground height under the target is the fallback rest level for splinters that find
        // no surface below them.
        breakFloor = centre.y;
        sound(centre, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.55F);
        sound(centre, SoundEvents.WITHER_BREAK_BLOCK, 1.0F, 0.5F);
        sound(centre, SoundEvents.DEEPSLATE_BREAK, 1.0F, 0.5F);
        sound(centre, SoundEvents.ANVIL_LAND, 0.8F, 0.5F);
        traumaNear(0.9F, 44);
        strikeTarget(1.8F, React.RATTLE);

        for (int i = 0; i < SPLINTERS; i++) {
            Splinter p = new Splinter();
            double a = rnd.nextDouble() * Math.PI * 2;
            double ring = Math.max(targetReach() * CAGE_OF_TARGET, stage * 0.9) * (0.5 + rnd.nextDouble() * 0.6);
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Splinters start on a ring of 0.5 to 1.1 times the cage radius, lifted 0.3 to 1.2
            // stages up.
            p.pos = centre.add(out.scale(ring)).add(0, stage * (0.3 + rnd.nextDouble() * 0.9), 0);
            // Setting prev equal to pos avoids lerping the splinter in from the origin on its
            // first frame.
            p.prev = p.pos;
            p.vel = out.scale(0.24 + rnd.nextDouble() * 0.4)
                    .add(0, 0.14 + rnd.nextDouble() * 0.26, 0).add(jitter(0.05));
            p.len = stage * (0.16 + rnd.nextDouble() * 0.26);
            p.width = p.len * (0.26 + rnd.nextDouble() * 0.14);
            p.roll = unit(jitter(1.0), lateral);
            splinters.add(p);
        }
        // The rim ring: plates slam up just outside where the walls were.
        double ring = Math.max(targetReach() * CAGE_OF_TARGET, stage * 0.9) * 1.25;
        for (int i = 0; i < RIM_PLATES; i++) {
            double a = i * (Math.PI * 2 / RIM_PLATES) + rnd.nextDouble() * 0.12;
            double sx = centre.x + Math.cos(a) * ring;
            double sz = centre.z + Math.sin(a) * ring;
            Plate pl = new Plate();
            pl.base = groundAt(sx, sz).add(0, FLOOR_LIFT, 0);
            Vec3 outward = new Vec3(Math.cos(a), 0, Math.sin(a));
            // The plates lean outward, away from the centre, whereas the cage spires lean inward.
            pl.lean = unit(UP.add(outward.scale(0.55)), UP);
            pl.len = stage * (0.32 + rnd.nextDouble() * 0.26);
            pl.width = (float) (pl.len * 0.55);
            rim.add(pl);
        }
        // Bake the wave rays onto the ground (once).
        double step = scourReach / SCOUR_STEPS;
        for (int r = 0; r < SCOUR_RAYS; r++) {
            double a = r * (Math.PI * 2 / SCOUR_RAYS);
            double cx = Math.cos(a);
            double cz = Math.sin(a);
            for (int j = 0; j <= SCOUR_STEPS; j++) {
                double d = step * j;
                scour[r][j] = groundAt(centre.x + cx * d, centre.z + cz * d).add(0, FLOOR_LIFT, 0);
            }
        }
        // The dust curtain at the break.
        for (int i = 0; i < 20; i++) {
            Vec3 out = unit(jitter(1.0).multiply(1, 0.35, 1), lane);
            puff(centre.add(out.scale(stage * 0.8)).add(0, 0.3, 0),
                    out.scale(0.14 + rnd.nextDouble() * 0.1).add(0, 0.05, 0),
                    30 + rnd.nextInt(16), 0.7F, 0.08F, DUST, 0.44F, 0.0012F, 0.96F);
        }
        for (int i = 0; i < 24; i++) {
            mote(centre.add(jitter(stage * 0.6)).add(0, 0.4, 0),
                    unit(jitter(1.0), UP).scale(0.18 + rnd.nextDouble() * 0.18).add(0, 0.12, 0),
                    16 + rnd.nextInt(12), 0.06F, GOLD_MOTE, SEAM, 0.01F, 0.96F);
        }
    }

    /** The point on a baked wave ray at the given distance, interpolated between steps. */
    private Vec3 frontPoint(int ray, double dist) {
        double step = scourReach / SCOUR_STEPS;
        // f is clamped just under SCOUR_STEPS, so j + 1 never runs past the last sample. A
        // distance beyond the reach pins to the outer end.
        double f = Math.max(0, Math.min(SCOUR_STEPS - 1e-4, dist / step));
        int j = (int) f;
        Vec3 a = scour[ray][j];
        Vec3 b = scour[ray][j + 1];
        // Before the bake the rays are null, so the centre is returned instead.
        return a == null || b == null ? shatterCentre() : a.lerp(b, f - j);
    }

    /** The splinter's rest level: the surface under its own point if below it,
     *  otherwise the break floor (never above the splinter). */
    private double restUnder(Vec3 at) {
        double under = surfaceUnder(at.x, at.z, at.y);
        // A surface above the splinter is ignored. The result never exceeds the splinter's own
        // height, so it never snaps upward.
        return under < at.y ? under : Math.min(at.y, breakFloor);
    }

    /** Splinter physics per tick: gravity, drag, and a skid to rest on landing. */
    private void advanceSplinters() {
        for (Splinter p : splinters) {
            // prev is updated even for rested splinters, so their frame lerp stays still.
            p.prev = p.pos;
            if (p.rested) {
                continue;
            }
            p.vel = p.vel.add(0, -SPLINTER_GRAVITY, 0).scale(SPLINTER_DRAG);
            p.pos = p.pos.add(p.vel);
            // A rising splinter cannot land. The rest level is only looked up once it starts to
            // fall.
            if (p.vel.y >= 0) {
                continue;
            }
            if (Double.isNaN(p.restY)) {
                p.restY = restUnder(p.pos);
            }
            if (p.pos.y <= p.restY + FLOOR_LIFT) {
                // On landing, the splinter skids forward by 0.32 of its last horizontal velocity
                // and is pinned just above the rest level.
                p.pos = new Vec3(p.pos.x + p.vel.x * SPLINTER_SKID, p.restY + FLOOR_LIFT,
                        p.pos.z + p.vel.z * SPLINTER_SKID);
                p.rested = true;
                // The rest direction tilts up 0.34 along the travel direction, so the shard lies
                // propped rather than flat.
                p.lie = unit(new Vec3(p.vel.x, 0.34, p.vel.z), lane);
                if (rnd.nextInt(6) == 0) {
                    sound(p.pos, SoundEvents.STONE_FALL, 0.4F, 0.6F + rnd.nextFloat() * 0.3F);
                }
                puff(p.pos.add(0, 0.08, 0), new Vec3(p.vel.x * 0.2, 0.03, p.vel.z * 0.2),
                        16 + rnd.nextInt(8), 0.22F, 0.04F, DUST, 0.22F, 0.0016F, 0.94F);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float alpha) {
        if (!built) {
            return;
        }
        renderFaultSeam(buffer, cam, left, up, alpha);
        renderSpireSeams(buffer, cam, left, up, alpha);
        // The flash at the break: a wide ring blooming over the shatter.
        if (flash > 0.03F) {
            Vec3 centre = shatterCentre();
            // The bloom grows from 1 stage to 3.6 stages as the flash decays from 1 to 0.
            float bloom = (float) (stage * (1.0 + 2.6 * (1 - flash)));
            FxGeometry.ring(buffer, cam, centre.x, centre.y + 0.07, centre.z,
                    bloom, (float) (stage * 0.25), SEAM, 0.7F * flash * fade, 28);
            FxGeometry.disc(buffer, cam, centre.add(0, 0.06, 0), UP,
                    bloom * 0.6F, 20, GRIT, SEAM, 0.35F * flash * fade, 0);
        }
    }

    /** The seam line: wide seam glow with a hot core. */
    private void renderFaultSeam(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float age) {
        float run = faultRun(age);
        if (run <= 0) {
            return;
        }
        // The seam cools away over the wave after the shatter.
        float cooled = Math.max(0, 1 - Math.max(0, age - beat(SHATTER)) / (float) beat(SCOUR_TICKS));
        if (cooled <= 0.02F) {
            return;
        }
        double reached = run * FAULT_SEGS;
        for (int i = 0; i < FAULT_SEGS; i++) {
            // Only the segments the run has reached are drawn. The last one is cut short by part.
            if (i >= reached) {
                break;
            }
            double part = Math.min(1, reached - i);
            Vec3 a = fault[i];
            Vec3 b = a.lerp(fault[i + 1], part);
            // Brightest where it is newest (the head glows, the trail cools).
            float fresh = (float) Math.max(0.16, 1 - (reached - i) / 3.5);
            FxGeometry.segment(buffer, cam, left, up, a, b, (float) (stage * 0.10), SEAM, 0.55F * fresh * cooled * fade);
            FxGeometry.segment(buffer, cam, left, up, a, b, (float) (stage * 0.035), GRIT, 0.85F * fresh * cooled * fade);
        }
    }

    /** The glowing seam along each spire: cage spires glow until the shatter,
     *  lances cool shortly after rising. */
    private void renderSpireSeams(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float age) {
        int shatterAt = beat(SHATTER);
        for (Spire sp : spires) {
            float k = grown(sp, age);
            if (k <= 0) {
                continue;
            }
            // The cage burns while it holds (dimming as it settles), dark after the break.
            float heat = sp.cage
                    ? (age < shatterAt ? 1.0F - 0.5F * Math.min(1, (age - sp.born) / (float) (sp.rise * 2)) : 0)
                    : Math.max(0, 1 - (age - sp.born) / (float) beat(SPUR_COOL));
            if (heat <= 0.02F) {
                continue;
            }
            Vec3 tip = sp.root.add(sp.lean.scale(sp.len * k));
            // Outer glow and hot core up the spire.
            FxGeometry.segment(buffer, cam, left, up, sp.root, tip, sp.width * 0.55F, SEAM, 0.45F * heat * fade);
            FxGeometry.segment(buffer, cam, left, up, sp.root, tip, sp.width * 0.18F, GRIT, 0.8F * heat * fade);
        }
    }

    /** Grown fraction of a spire (shared by the spire mesh and its seam). */
    private float grown(Spire sp, float age) {
        if (age < sp.born) {
            return 0;
        }
        // k is 0 at birth and 1 once the rise beat has passed.
        float k = Math.min(1, (age - sp.born) / sp.rise);
        if (!sp.cage) {
            return ease(k);
        }
        // Cage spires hold until the shatter, then leave a sinking stump.
        float breaking = age - beat(SHATTER);
        if (breaking <= 0) {
            return ease(k);
        }
        // After the break, a cage spire drops to a 0.22 stump that sinks to nothing over the
        // STUMP_SINK beat.
        return Math.max(0, 0.22F * (1 - breaking / (float) beat(STUMP_SINK)));
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float age) {
        if (!built) {
            return;
        }
        renderSpires(fog, cam, age);
        renderSplinters(fog, cam, age);
        renderRim(fog, cam, age);
        renderScour(fog, cam, age);
    }

    /** The spire field: slate shards growing along their lean. */
    private void renderSpires(VertexConsumer fog, Vec3 cam, float age) {
        for (Spire sp : spires) {
            float k = grown(sp, age);
            if (k <= 0.01F) {
                continue;
            }
            Vec3 tip = sp.root.add(sp.lean.scale(sp.len * k));
            // The shard base is sunk 12% of the spire length below the root, so it reads as
            // growing out of the ground.
            FxGeometry.shard(fog, cam, sp.root.subtract(sp.lean.scale(sp.len * 0.12)), tip,
                    (float) (sp.width * (0.7 + 0.3 * k)), SLATE_DARK, SLATE, 0.96F * fade);
        }
    }

    /** Tumbling splinters, frame-lerped, lying where they fell. */
    private void renderSplinters(VertexConsumer fog, Vec3 cam, float t) {
        // This is the fraction of a tick past the last update, clamped to [0, 1] for
        // interpolation.
        float partial = Math.max(0, Math.min(1, t - age));
        for (Splinter p : splinters) {
            Vec3 pos = p.prev.lerp(p.pos, partial);
            Vec3 along = p.rested ? p.lie : unit(p.vel, UP);
            // In flight the shard is centred on its position; at rest it sticks up from it.
            Vec3 base = pos.subtract(along.scale(p.len * (p.rested ? 0.2 : 0.5)));
            Vec3 tip = pos.add(along.scale(p.len * (p.rested ? 0.8 : 0.5)));
            FxGeometry.shard(fog, cam, base, tip, (float) p.width, p.roll, BASALT, SLATE, 0.95F * fade);
        }
    }

    /** The rim plates, slamming up after the break. */
    private void renderRim(VertexConsumer fog, Vec3 cam, float age) {
        if (!broken) {
            return;
        }
        // The plates ease up over the RIM_RISE beat after the shatter, then stay at full height.
        float rise = Math.min(1, (age - beat(SHATTER)) / (float) beat(RIM_RISE));
        if (rise <= 0) {
            return;
        }
        for (Plate pl : rim) {
            Vec3 tip = pl.base.add(pl.lean.scale(pl.len * ease(rise)));
            FxGeometry.shard(fog, cam, pl.base.subtract(pl.lean.scale(pl.len * 0.2)), tip,
                    pl.width, SLATE_DARK, SLATE, 0.92F * fade);
        }
    }

    /** The quake wave: a low ring advancing along the baked rays, with an
     *  envelope that builds, holds and fades. */
    private void renderScour(VertexConsumer fog, Vec3 cam, float age) {
        if (!broken) {
            return;
        }
        float sweep = (age - beat(SHATTER)) / (float) beat(SCOUR_TICKS);
        // The wave stops moving at sweep 1 but keeps drawing until 1.25, while its alpha fades.
        if (sweep <= 0 || sweep > 1.25F) {
            return;
        }
        // The envelope builds over the first 0.2 of the sweep, holds until 0.7, and then reaches 0
        // at 1.25.
        float alpha = Math.min(1, sweep * 5) * Math.max(0, 1 - Math.max(0, sweep - 0.7F) / 0.55F) * fade;
        if (alpha <= 0.02F) {
            return;
        }
        double wave = scourReach * ease(Math.min(1, sweep));
        double thick = stage * 1.6;
        // The inner edge trails the front by 1.6 stages and never falls behind the centre.
        double inner = Math.max(0, wave - thick);
        // The front wall shrinks from 0.85 to 0.5 stages tall as the wave spreads.
        float height = (float) (stage * (0.85 - 0.35 * Math.min(1, sweep)));
        for (int r = 0; r < SCOUR_RAYS; r++) {
            // The index wraps so that the last ray joins back to ray 0 and closes the ring.
            int next = (r + 1) % SCOUR_RAYS;
            Vec3 outA = frontPoint(r, wave);
            Vec3 outB = frontPoint(next, wave);
            // Front wall: a dust band (dust bottom, pale crown).
            FxGeometry.wall(fog, cam, outA, outB, height, DUST, PALE_DUST, 0.5F * alpha, 0);
            // Top surface slopes back to the inner edge.
            Vec3 inA = frontPoint(r, inner);
            Vec3 inB = frontPoint(next, inner);
            Vec3 riseA = outA.subtract(inA);
            Vec3 riseB = outB.subtract(inB);
            FxGeometry.ridgeSpan(fog, cam, inA, inB, riseA.scale(0.5), riseB.scale(0.5),
                    new Vec3(0, riseA.length() * 0.25, 0), new Vec3(0, riseB.length() * 0.25, 0),
                    DUST, PALE_DUST, 0.55F * alpha, 0.55F * alpha);
        }
    }

    // ---- state -------------------------------------------------------------------

    private static final class Spire {
        Vec3 root;
        /**
         * Cage spires lean in toward the target. Lances lean sideways and slightly forward.
         */
        Vec3 lean;      // unit, up-leaning
        double len;
        float width;
        /**
         * born and rise are in ticks. rise is at least 1, because it comes from beat().
         */
        int born;
        int rise;
        boolean cage;
    }

    private static final class Splinter {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 roll;
        Vec3 lie;
        double len;
        double width;
        /** The rest level, resolved once when the splinter first falls. */
        double restY = Double.NaN;
        boolean rested;
    }

    private static final class Plate {
        Vec3 base;
        Vec3 lean;
        double len;
        float width;
    }
}
