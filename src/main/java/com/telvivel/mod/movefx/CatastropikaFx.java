/*
 * Plays a charge-and-burst effect: the caster gathers energy into a shell sphere, compacts it,
 * carries it toward the target while throwing ground arcs, bursts at the impact point, then leaves
 * burning arcs and scorch marks. onTick picks the phase by comparing age with four tick thresholds
 * fixed in the constructor. It updates shared state (charge, compact, surge, burst, flash, broken)
 * and the lists of arcs, marks and shards. renderCore and renderDark only read that state to draw.
 * Each phase's numbers feed the next: seal continues coil's charge ramp, and the burst's marks and
 * shards outlive it.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class CatastropikaFx extends AbstractMoveFx {

private static final int WHITE = 0xFFFFFFFF;
private static final int CORE = 0xFFFFFDE0;
private static final int VOLT = 0xFFFFD21E;
private static final int AMBER = 0xFFFFA81C;
private static final int DEEP_VIOLET = 0xFF4E1FA8;
private static final int SCORCH = 0xFF1C1710;

/**
 * Tick positions of the phase boundaries on an 88-tick timeline; beat() rescales them to the real
 * duration.
 */
private static final int NOMINAL = 88;
private static final int COIL = 16;
private static final int SEAL = 32;
private static final int LAND = 48;
private static final int RESIDUE = 70;

/**
 * Full shell radius is 0.82 of reach, compaction shrinks it to 86%, and the wreck sphere grows to
 * at most 1 + 4.2 = 5.2 full shell radii.
 */
private static final double SHELL_OF_REACH = 0.82;
private static final float COMPACT_TO = 0.86f;
private static final double BURST_OF_SHELL = 4.2;

private static final int HOOPS = 3;
private static final int SHELL_BANDS = 5;
private static final int SHELL_SIDES = 18;
private static final int SKIN_ARCS = 9;
private static final int ARC_RESEED = 2;
private static final int BODY_ARCS = 11;
private static final int EARTH_LIFE = 3;
private static final int MAX_EARTHS = 14;
private static final int MAX_MARKS = 40;
private static final int MAX_SHARDS = 22;

private static final float HALF_PI = (float) (Math.PI / 2);

private static final Vec3 UP = new Vec3(0, 1, 0);

/**
 * Earth arcs are pruned once more than EARTH_LIFE ticks pass after born; power scales their drawn
 * width.
 */
private static final class Earth { Vec3 from, to; long seed; int born; float power; }
private static final class Mark { Vec3 at; float radius; float heat; }
private static final class SkinArc { double a0, e0, a1, e1; long seed; }
private static final class BodyArc { Vec3 fromOff, toOff; long seed; }
/**
 * floor stays NaN until the shard first moves downward; NEGATIVE_INFINITY then means no surface
 * was found, so it never lands. lie is the axis used once rest is set.
 */
private static final class Shard {
    Vec3 pos, vel, roll;
    Vec3 lie;
    double floor = Double.NaN;
    float len, wide;
    int life, age;
    boolean rest;
}

private final List<Earth> earths = new ArrayList<>();
private final List<Mark> marks = new ArrayList<>();
private final List<SkinArc> skinArcs = new ArrayList<>();
private final List<BodyArc> bodyArcs = new ArrayList<>();
private final List<Shard> shards = new ArrayList<>();

/**
 * lane is the horizontal unit direction from source to target, and lateral is lane turned 90
 * degrees in the horizontal plane. Together with UP they form the frame onShell uses.
 */
private final Vec3 lane;
private final Vec3 lateral;
private final int coilEnd;
private final int sealEnd;
private final int landTick;
private final int residueTick;

/**
 * Zero until the first tick, so reach() measures the box directly before then.
 */
private double reachNow;
private float charge, compact, surge;
private float burst, flash;
private boolean broken;
private int arcTicks;
private long runSeed;
private Vec3 burstAt;

/**
 * Each threshold is floored against the previous one, so every phase keeps a minimum length even
 * for short durations. With duration 88 the thresholds are 16, 32, 48 and 70. With duration 44
 * they are 8, 16, 24 and 35.
 */
CatastropikaFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
    super(source, target, targetFallback, scale, durationTicks);
    Vec3 run = new Vec3(targetCenter.x - source.x, 0, targetCenter.z - source.z);
    // When source and target share x and z, the run has no length and cannot be normalized, so +x
    // is used.
    this.lane = run.lengthSqr() > 1.0E-6 ? run.normalize() : new Vec3(1, 0, 0);
    this.lateral = new Vec3(-lane.z, 0, lane.x);
    this.coilEnd = Math.max(4, beat(COIL));
    this.sealEnd = Math.max(coilEnd + 5, beat(SEAL));
    this.landTick = Math.max(sealEnd + 4, Math.min(duration - 14, beat(LAND)));
    this.residueTick = Math.max(landTick + 8, Math.min(duration - 6, beat(RESIDUE)));
    this.runSeed = rnd.nextLong();
    contactMove();
    // Seeds the skin arcs here so the sphere has arcs before the first even tick reseeds them.
    reseedSkinArcs();
}

/**
 * Multiplies before dividing so the rounding happens once, and never returns less than 1. Example:
 * nominal 16 with duration 44 gives round(704 / 88) = 8.
 */
private int beat(int nominal) {
    return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
}

/**
 * If there is no posed box, falls back to a box around source: 0.6 out horizontally, 1.2 below and
 * 0.4 above.
 */
private AABB casterShell() {
    AABB posed = posedUserBox();
    return posed != null ? posed : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
}

/**
 * Reach is the largest box dimension, never below 0.2. For the fallback box (1.2 x 1.6 x 1.2) it
 * is 1.6.
 */
private double measureReach() {
    AABB b = casterShell();
    return Math.max(0.2, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
}

private double reach() {
    return reachNow > 0 ? reachNow : measureReach();
}

private AABB victimShell() {
    AABB posed = posedTargetBox();
    return posed != null ? posed : targetBox;
}

private double victimSpan() {
    AABB b = victimShell();
    return Math.max(0.2, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
}

private Vec3 core() {
    return casterShell().getCenter();
}

private float shellFull() {
    return (float) (reach() * SHELL_OF_REACH);
}

/**
 * Charge grows the radius and compaction trims up to 14% off it. Reach 1.6 gives a full radius of
 * 1.312, and with charge 1 and compact 1 the radius is about 1.128.
 */
private float shellRadius() {
    return shellFull() * charge * (1f - (1f - COMPACT_TO) * compact);
}

/**
 * Before the burst, burstAt is null, so this follows impactPoint.
 */
private Vec3 wreckAt() {
    return burstAt != null ? burstAt : impactPoint;
}

/**
 * Spherical coordinates in the lane/lateral/UP frame: azimuth 0 points along lane and elevation
 * +pi/2 points straight up. With centre ZERO and radius 1 the result is a unit direction.
 */
private Vec3 onShell(Vec3 centre, float radius, double azimuth, double elevation) {
    double c = Math.cos(elevation);
    double s = Math.sin(elevation);
    return centre.add(lane.scale(Math.cos(azimuth) * c * radius))
            .add(lateral.scale(Math.sin(azimuth) * c * radius))
            .add(UP.scale(s * radius));
}

/**
 * Index 0 gives UP, 1 gives lane and anything else gives lateral, so the HOOPS = 3 hoops use one
 * axis each.
 */
private Vec3 hoopAxis(int i) {
    Vec3 vec;
    switch (i) {
        case 0 -> vec = UP;
        case 1 -> vec = lane;
        default -> vec = lateral;
    }
    return vec;
}

/**
 * Reach is refreshed first so every phase sizes itself from the current pose. At age == landTick
 * only burstAct runs, because runAct needs age < landTick and burnAct needs age > landTick.
 */
@Override
protected void onTick() {
    reachNow = measureReach();
    // Skin arcs are re-randomized every second tick until the burst, then they are frozen.
    if (age % 2 == 0) {
        runSeed = rnd.nextLong();
        if (!broken) reseedSkinArcs();
    }

    if (age == 1) {
        sound(core(), SoundEvents.CONDUIT_ACTIVATE, 0.8f, 1.05f);
        sound(casterGround(), SoundEvents.BEACON_ACTIVATE, 0.6f, 1.7f);
        traumaNear(0.12f, 34.0);
    }

    if (age <= coilEnd) coilAct();
    else if (age <= sealEnd) sealAct();
    else if (age < landTick) runAct();

    if (age == landTick) burstAct();

    if (age > landTick && age <= residueTick) burnAct();
    if (age > residueTick) residueAct();

    // Body arcs crackle on the target while the countdown that burstAct set runs down, with new
    // paths every ARC_RESEED ticks.
    if (arcTicks > 0) {
        arcTicks--;
        if (age % ARC_RESEED == 0) reseedBodyArcs();
        for (int i = 0; i < 2; i++) {
            mote(onTargetBody(), jitter(0.07), 6, (float) (victimSpan() * 0.05),
                CORE, AMBER, 0f, 0.92f);
        }
    }

    advanceShards();
    // An arc born at tick n survives through tick n + 3.
    earths.removeIf(e -> age - e.born > EARTH_LIFE);
    // Marks cool by 4.2% per tick, and only the newest MAX_MARKS are kept because the oldest are
    // dropped from the front.
    for (Mark m : marks) m.heat *= 0.958f;
    while (marks.size() > MAX_MARKS) marks.remove(0);
    surge *= 0.88f;
    flash *= 0.82f;
    // Burst rises by 0.085 per tick, so it reaches 1 twelve ticks after the burst.
    if (broken) burst = Math.min(1f, burst + 0.085f);
}

/**
 * Charge climbs linearly to 0.45 at coilEnd, where sealAct takes over. Particles start 0.8 to 2.2
 * reach out from points on the body and move inward at 16% of that gap per tick.
 */
private void coilAct() {
    charge = Math.min(1f, age / (float) coilEnd * 0.45f);
    gatherSelf(Math.min(1f, age / (float) coilEnd));

    Vec3 centre = core();
    for (int i = 0; i < 5; i++) {
        Vec3 skin = onCasterBody();
        Vec3 out = skin.subtract(centre);
        // A body point at the centre has no outward direction, so lane is used instead.
        if (out.lengthSqr() < 1.0E-6) out = lane;
        Vec3 from = skin.add(out.normalize().scale(reach() * (0.8 + rnd.nextDouble() * 1.4)));
        mote(from, skin.subtract(from).scale(0.16).add(jitter(0.02)),
            8 + rnd.nextInt(5), (float) (reach() * 0.07),
            rnd.nextBoolean() ? VOLT : CORE, AMBER, 0f, 0.97f);
    }

    if (age % 3 == 0) {
        // Pitch rises 0.05 per tick and is capped at 2.0.
        sound(centre, SoundEvents.COPPER_HIT, 0.36f, Math.min(2.0f, 0.95f + age * 0.05f));
    }
    if (age % 4 == 0) {
        Vec3 floor = casterGround();
        puff(floor.add(jitter(reach() * 0.7)).add(0, 0.05, 0),
            floor.subtract(core()).normalize().scale(0.02),
            18 + rnd.nextInt(8), (float) (reach() * 0.22), 0.02f, SCORCH, 0.18f, 0.0016f, 0.94f);
    }
}

/**
 * k reaches 1 at sealEnd. Charge continues from 0.45 to 1 while compaction goes from 0 to 1. With
 * coilEnd 16 and sealEnd 32, age 24 gives k 0.5, charge 0.725 and a radius factor of 0.725 x 0.93,
 * about 0.674.
 */
private void sealAct() {
    float k = (float) (age - coilEnd) / Math.max(1, sealEnd - coilEnd);
    charge = 0.45f + 0.55f * k;
    compact = k;
    surge = Math.max(surge, 0.45f + 0.4f * k);
    gatherSelf(1f);

    Vec3 centre = core();
    float r = shellRadius();
    for (int i = 0; i < 4; i++) {
        double az = rnd.nextDouble() * Math.PI * 2;
        // Elevation spans -pi/2 to pi/2, so sample points cover the whole shell.
        double el = (rnd.nextDouble() - 0.5) * Math.PI;
        Vec3 at = onShell(centre, r, az, el);
        mote(at, at.subtract(centre).normalize().scale(0.02),
            8 + rnd.nextInt(5), (float) (reach() * 0.06), CORE, AMBER, 0f, 0.94f);
    }

    if (age % 4 == 0) {
        sound(centre, SoundEvents.FIREWORK_ROCKET_BLAST, 0.34f, Math.min(2.0f, 1.45f + k * 0.5f));
    }
    if (age % 5 == 0) {
        sound(centre, SoundEvents.BEACON_POWER_SELECT, 0.45f, Math.min(2.0f, 1.2f + k * 0.6f));
    }
    // The seal completes on its last tick with a louder cue and a stronger trauma pulse.
    if (age == sealEnd) {
        sound(centre, SoundEvents.CONDUIT_ATTACK_TARGET, 0.9f, 1.15f);
        sound(centre, SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.7f, 1.2f);
        traumaNear(0.2f, 34.0);
    }
}

/**
 * Charge and compaction are held at 1 for the whole run, and surge is kept at 0.55 or above.
 */
private void runAct() {
    charge = 1f;
    compact = 1f;
    surge = Math.max(surge, 0.55f);
    Vec3 centre = core();
    Vec3 floor = casterGround();

    scorch(floor, shellFull() * 0.7f, 0.85f);

    for (int i = 0; i < 4; i++) {
        double az = rnd.nextDouble() * Math.PI * 2;
        double el = (rnd.nextDouble() - 0.5) * Math.PI;
        Vec3 at = onShell(centre, shellRadius(), az, el);
        // Particles start with velocity against lane, so they trail behind the moving sphere.
        mote(at, lane.scale(-0.1 - rnd.nextDouble() * 0.1).add(jitter(0.05)),
            12 + rnd.nextInt(8), (float) (reach() * 0.07),
            (i % 2 == 0) ? WHITE : VOLT, AMBER, 0.014f, 0.94f);
    }

    // Every second tick, while under MAX_EARTHS, an arc leaves the lower shell (elevation -0.4 to
    // -1.0 rad) for ground 1.0 to 2.4 reach away. A scorch mark is left where it lands.
    if (age % 2 == 0 && earths.size() < MAX_EARTHS) {
        double ang = rnd.nextDouble() * Math.PI * 2;
        double far = reach() * (1.0 + rnd.nextDouble() * 1.4);
        Earth e = new Earth();
        e.from = onShell(centre, shellRadius(), rnd.nextDouble() * Math.PI * 2, -0.4 - rnd.nextDouble() * 0.6);
        e.to = groundAt(floor.x + Math.cos(ang) * far, floor.z + Math.sin(ang) * far).add(0, 0.1, 0);
        e.seed = rnd.nextLong();
        e.born = age;
        e.power = 0.7f;
        earths.add(e);
        scorch(e.to, shellFull() * 0.35f, 0.6f);
    }

    if (age % 2 == 0) {
        sound(centre, SoundEvents.COPPER_HIT, 0.4f, 1.85f + rnd.nextFloat() * 0.15f);
    }
    if (age % 3 == 0) {
        sound(floor, SoundEvents.CHAIN_HIT, 0.34f, 1.5f + rnd.nextFloat() * 0.35f);
        puff(floor.add(jitter(reach() * 0.5)).add(0, 0.05, 0),
            new Vec3(0, 0.05, 0).add(jitter(0.02)),
            22 + rnd.nextInt(10), shellFull() * 0.45f, 0.04f, SCORCH, 0.26f, 0.0035f, 0.94f);
    }

    traumaNear(0.05f, 26.0);
}

/**
 * Setting broken switches drawing from the sphere to the wreck and stops skin-arc reseeding.
 * burstAt pins the wreck to the impact point as it is at this tick.
 */
private void burstAct() {
    broken = true;
    burstAt = impactPoint;
    burst = 0f;
    flash = 1f;
    surge = 1f;
    // With landTick 48 and residueTick 70 the body arcs run for 22 ticks. They never run for fewer
    // than 8 ticks.
    arcTicks = Math.max(ARC_RESEED * 4, residueTick - landTick);
    reseedBodyArcs();

    strikeTarget(1.9f, React.CRUMPLE);
    strikeTarget(0.8f, 4.0f, React.CONVULSE);
    traumaNear(1.0f, 44.0);

    Vec3 at = wreckAt();
    sound(at, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.55f);
    sound(at, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0f, 0.62f);
    sound(at, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.9f, 0.6f);
    sound(at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.85f, 0.7f);

    Vec3 under = groundAt(at.x, at.z);
    scorch(under, (float) (Math.max(victimSpan(), shellFull()) * 1.5), 1.0f);
    // Eight radial arcs are spaced pi/4 apart with up to 0.4 rad of jitter. An arc is dropped once
    // the list is at MAX_EARTHS, but its scorch mark is still made.
    for (int i = 0; i < 8; i++) {
        double ang = (Math.PI / 4) * i + rnd.nextDouble() * 0.4;
        double far = Math.max(victimSpan(), shellFull()) * (1.8 + rnd.nextDouble() * 2.2);
        Earth e = new Earth();
        e.from = at;
        e.to = groundAt(under.x + Math.cos(ang) * far, under.z + Math.sin(ang) * far).add(0, 0.1, 0);
        e.seed = rnd.nextLong();
        e.born = age;
        e.power = 1.2f;
        if (earths.size() < MAX_EARTHS) earths.add(e);
        scorch(e.to, shellFull() * 0.5f, 0.9f);
    }
    for (int i = 0; i < MAX_SHARDS; i++) throwShard(at);
    for (int i = 0; i < 34; i++) {
        double az = rnd.nextDouble() * Math.PI * 2;
        // Elevation spans -0.35pi to 0.65pi, so the spray leans upward.
        double el = (rnd.nextDouble() - 0.35) * Math.PI;
        Vec3 out = onShell(Vec3.ZERO, 1f, az, el);
        mote(at.add(out.scale(shellFull() * 0.5)),
            out.scale(0.16 + rnd.nextDouble() * 0.22).add(0, 0.06, 0),
            18 + rnd.nextInt(14), (float) (victimSpan() * 0.08),
            (i % 3 == 0) ? WHITE : VOLT, AMBER, 0.02f, 0.94f);
    }
    for (int i = 0; i < 9; i++) {
        puff(under.add(jitter(shellFull())).add(0, 0.06, 0),
            jitter(0.05).add(0, 0.05, 0),
            28 + rnd.nextInt(14), shellFull() * 0.8f, 0.05f, SCORCH, 0.32f, 0.004f, 0.94f);
    }
}

/**
 * step is 1 on the first tick after landing. Convulsions repeat every 4 steps, ground arcs every 5
 * (while under the cap), clanks every 3 and smoke every 7.
 */
private void burnAct() {
    int step = age - landTick;
    if (step % 4 == 0) {
        strikeTarget(0.45f, React.CONVULSE);
    }
    if (step % 5 == 0 && earths.size() < MAX_EARTHS) {
        AABB b = victimShell();
        double ang = rnd.nextDouble() * Math.PI * 2;
        double far = Math.max(victimSpan(), shellFull()) * (1.4 + rnd.nextDouble() * 2.0);
        Earth e = new Earth();
        e.from = onTargetBody();
        e.to = groundAt(b.getCenter().x + Math.cos(ang) * far, b.getCenter().z + Math.sin(ang) * far).add(0, 0.1, 0);
        e.seed = rnd.nextLong();
        e.born = age;
        e.power = 0.8f;
        earths.add(e);
        scorch(e.to, shellFull() * 0.4f, 0.75f);
        sound(e.to, SoundEvents.CHAIN_HIT, 0.42f, 1.35f + rnd.nextFloat() * 0.4f);
    }
    if (step % 3 == 0) {
        sound(victimShell().getCenter(), SoundEvents.COPPER_HIT, 0.32f, 1.55f + rnd.nextFloat() * 0.3f);
    }
    if (step % 7 == 0) {
        Vec3 under = groundAt(wreckAt().x, wreckAt().z);
        puff(under.add(jitter(shellFull() * 0.8)).add(0, 0.06, 0),
            new Vec3(0, 0.04, 0), 26 + rnd.nextInt(12), shellFull() * 0.6f, 0.04f,
            SCORCH, 0.24f, 0.0035f, 0.94f);
    }
}

/**
 * Needs at least three marks. Joins a random mark to one 1 to 3 places earlier in the list,
 * clamped to index 0. When a is 0 both indices match and no arc is made. Both ends are reheated to
 * at least 0.6.
 */
private void residueAct() {
    if (marks.size() > 2 && age % 3 == 0 && earths.size() < MAX_EARTHS) {
        int a = rnd.nextInt(marks.size());
        int b = Math.max(0, a - 1 - rnd.nextInt(3));
        if (a != b) {
            Earth e = new Earth();
            e.from = marks.get(a).at.add(0, 0.12, 0);
            e.to = marks.get(b).at.add(0, 0.12, 0);
            e.seed = rnd.nextLong();
            e.born = age;
            e.power = 0.45f;
            earths.add(e);
            marks.get(a).heat = Math.max(marks.get(a).heat, 0.6f);
            marks.get(b).heat = Math.max(marks.get(b).heat, 0.6f);
        }
    }
    if (age % 7 == 0 && !marks.isEmpty()) {
        Mark m = marks.get(rnd.nextInt(marks.size()));
        sound(m.at, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.24f, 1.7f + rnd.nextFloat() * 0.25f);
    }
    if (age % 11 == 0) {
        sound(groundAt(wreckAt().x, wreckAt().z), SoundEvents.BEACON_DEACTIVATE, 0.22f, 1.45f);
    }
}

/**
 * A shard starts 0.6 shell radii out from the burst and is launched outward with an extra upward
 * kick. Its length is 0.22 to 0.44 shell radii, its width 0.3 to 0.5 of its length, and it lives
 * 34 to 55 ticks.
 */
private void throwShard(Vec3 at) {
    double az = rnd.nextDouble() * Math.PI * 2;
    double el = (rnd.nextDouble() - 0.3) * Math.PI;
    Vec3 out = onShell(Vec3.ZERO, 1f, az, el);
    Shard s = new Shard();
    s.pos = at.add(out.scale(shellFull() * 0.6));
    s.vel = out.scale(0.14 + rnd.nextDouble() * 0.2).add(0, 0.05 + rnd.nextDouble() * 0.1, 0);
    s.roll = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5);
    // A near-zero random vector cannot be normalized, so lateral stands in.
    if (s.roll.lengthSqr() < 1.0E-6) s.roll = lateral;
    s.roll = s.roll.normalize();
    s.len = shellFull() * (0.22f + rnd.nextFloat() * 0.22f);
    s.wide = s.len * (0.3f + rnd.nextFloat() * 0.2f);
    s.life = 34 + rnd.nextInt(22);
    shards.add(s);
}

/**
 * Falling shards take 0.022 of gravity and 5% drag each tick. The surface under a shard is read
 * once, on its first downward tick. Landed shards only skid, and their speed decays by 0.72 per
 * tick. Age advances in every state, so landed shards still expire at life.
 */
private void advanceShards() {
    Iterator<Shard> it = shards.iterator();
    while (it.hasNext()) {
        Shard s = it.next();
        if (!s.rest) {
            s.vel = s.vel.add(0, -0.022, 0).scale(0.95);
            s.pos = s.pos.add(s.vel);
            if (s.vel.y < 0) {
                if (Double.isNaN(s.floor)) {
                    double read = surfaceUnder(s.pos.x, s.pos.z, s.pos.y);
                    // A surface reading is kept only if it lies at least 0.01 below the shard.
                    // Otherwise floor becomes NEGATIVE_INFINITY and the landing test can never
                    // pass.
                    s.floor = read < s.pos.y - 0.01 ? read : Double.NEGATIVE_INFINITY;
                }
                // A shard rests 0.9 of its width above the floor, its horizontal speed is cut to
                // 35%, and it lies along its skid direction.
                if (s.pos.y <= s.floor + s.wide * 0.9) {
                    s.pos = new Vec3(s.pos.x, s.floor + s.wide * 0.9, s.pos.z);
                    s.vel = new Vec3(s.vel.x * 0.35, 0, s.vel.z * 0.35);
                    Vec3 skid = new Vec3(s.vel.x, 0, s.vel.z);
                    s.lie = skid.lengthSqr() > 1.0E-6 ? skid.normalize() : lateral;
                    s.rest = true;
                    scorch(s.pos, s.wide * 1.6f, 0.5f);
                    if (rnd.nextInt(3) == 0) {
                        sound(s.pos, SoundEvents.COPPER_HIT, 0.22f, 1.6f + rnd.nextFloat() * 0.3f);
                    }
                }
            }
        } else if (s.vel.lengthSqr() > 1.0E-6) {
            s.pos = s.pos.add(s.vel);
            s.vel = s.vel.scale(0.72);
        }
        s.age++;
        if (s.age >= s.life) it.remove();
    }
}

/**
 * Only x and z of the given point are used; the mark is snapped to the ground there.
 */
private void scorch(Vec3 at, float radius, float heat) {
    Mark m = new Mark();
    m.at = groundAt(at.x, at.z);
    m.radius = radius;
    m.heat = heat;
    marks.add(m);
}

/**
 * Each arc's end azimuth stays within 1.2 rad of its start, so arcs run along one side of the
 * shell.
 */
private void reseedSkinArcs() {
    skinArcs.clear();
    for (int i = 0; i < SKIN_ARCS; i++) {
        SkinArc a = new SkinArc();
        a.a0 = rnd.nextDouble() * Math.PI * 2;
        a.e0 = (rnd.nextDouble() - 0.5) * Math.PI;
        a.a1 = a.a0 + (rnd.nextDouble() - 0.5) * 2.4;
        a.e1 = (rnd.nextDouble() - 0.5) * Math.PI;
        a.seed = rnd.nextLong();
        skinArcs.add(a);
    }
}

/**
 * Ends are stored as offsets from targetCenter and added back at draw time.
 */
private void reseedBodyArcs() {
    bodyArcs.clear();
    for (int i = 0; i < BODY_ARCS; i++) {
        BodyArc a = new BodyArc();
        a.fromOff = onTargetBody().subtract(targetCenter);
        a.toOff = onTargetBody().subtract(targetCenter);
        a.seed = rnd.nextLong();
        bodyArcs.add(a);
    }
}

/**
 * Scorch marks are drawn first, then either the sphere or the wreck depending on broken, then
 * shards, arcs and body arcs. Nothing is drawn once fade is 0.03 or lower.
 */
@Override
protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    if (fade <= 0.03f) return;
    drawMarks(buffer, cam);
    if (!broken) drawSphere(buffer, cam, camLeft, camUp, t);
    else drawWreck(buffer, cam, camLeft, camUp, t);
    drawShards(buffer, cam);
    drawEarths(buffer, cam, camLeft, camUp, t);
    drawBodyArcs(buffer, cam, camLeft, camUp);
}

private void drawSphere(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    if (charge <= 0.02f) return;
    Vec3 centre = core();
    float r = shellRadius();
    // With charge 1 and surge 0.55 the base alpha is 0.30 + 0.35 + 0.1375 = 0.7875, times fade.
    float a = (0.30f + 0.35f * charge + 0.25f * surge) * fade;

    FxGeometry.sphereBand(buffer, cam, centre, UP, r * 0.96f, -HALF_PI, HALF_PI,
        SHELL_BANDS, SHELL_SIDES, DEEP_VIOLET, VOLT, 0.16f * a, 0.22f * a);
    FxGeometry.sphereBand(buffer, cam, centre, UP, r * 0.76f, -HALF_PI, HALF_PI,
        HOOPS, 14, VOLT, CORE, 0.30f * a, 0.42f * a);

    for (int i = 0; i < HOOPS; i++) {
        Vec3 axis = hoopAxis(i);
        // Hoop size pulses between 0.6 and 1.0 of its base, with each hoop's phase offset by 2.1
        // rad.
        float spin = 0.8f + 0.2f * (float) Math.sin(t * 0.42 + i * 2.1);
        FxGeometry.ringDir(buffer, cam, centre.x, centre.y, centre.z, axis,
            r * 1.06f * spin, r * 0.16f, AMBER, 0.48f * a, 22);
        FxGeometry.ringDir(buffer, cam, centre.x, centre.y, centre.z, axis,
            r * 0.98f * spin, r * 0.07f, CORE, 0.72f * a, 20);
    }

    for (SkinArc s : skinArcs) {
        // Arcs drift around the shell at 0.05 rad per unit of t.
        Vec3 from = onShell(centre, r, s.a0 + t * 0.05, s.e0);
        Vec3 to = onShell(centre, r, s.a1 + t * 0.05, s.e1);
        FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, s.seed, r * 0.11f, WHITE, 0.8f * fade, 5);
    }
}

private void drawWreck(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    Vec3 at = wreckAt();
    // Ease-out growth: burst 0.5 gives grow 0.75, so r = full x (1 + 4.2 x 0.75) = 4.15 full
    // radii. Alpha falls linearly to 0 as burst reaches 1.
    float grow = 1f - (1f - burst) * (1f - burst);
    float r = (float) (shellFull() * (1.0 + BURST_OF_SHELL * grow));
    float a = (1f - burst) * fade;

    if (a > 0.02f) {
        FxGeometry.sphereBand(buffer, cam, at, UP, r, -HALF_PI, HALF_PI,
            4, 20, AMBER, VOLT, 0.10f * a, 0.16f * a);
        for (int i = 0; i < HOOPS; i++) {
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, hoopAxis(i),
                r, r * 0.22f * (1f - burst * 0.6f), CORE, 0.45f * a, 26);
        }
    }

    // Flash decays by 0.82 per tick from 1 and falls under 0.03 after 18 ticks. The star, camera
    // ring and ground ring widen as flash fades.
    if (flash > 0.03f) {
        float span = (float) Math.max(victimSpan(), shellFull());
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
            span * (2.0f + 2.8f * (1f - flash)), span * 0.5f, 7, VOLT, WHITE,
            0.85f * flash * fade, t * 0.14f);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at,
            span * (0.7f + 3.2f * (1f - flash)), span * 0.1f, WHITE, 0.65f * flash * fade, 28);
        Vec3 under = groundAt(at.x, at.z);
        FxGeometry.ring(buffer, cam, under.x, under.y + 0.06, under.z,
            span * (1f + 4.0f * (1f - flash)), span * 0.3f, AMBER, 0.55f * flash * fade, 26);
    }
}

private void drawShards(VertexConsumer buffer, Vec3 cam) {
    for (Shard s : shards) {
        // Alpha falls linearly with age. The axis is lie at rest, otherwise the velocity
        // direction, otherwise roll.
        float l = 1f - s.age / (float) s.life;
        Vec3 axis = s.rest ? s.lie
            : (s.vel.lengthSqr() > 1.0E-6 ? s.vel.normalize() : s.roll);
        Vec3 tip = s.pos.add(axis.scale(s.len));
        FxGeometry.shard(buffer, cam, s.pos, tip, s.wide, s.roll,
            AMBER, CORE, 0.70f * l * fade);
    }
}

private void drawEarths(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    for (Earth e : earths) {
        // Each arc fades linearly to nothing over 4 units of t after born.
        float l = 1f - (t - e.born) / 4.0f;
        if (l <= 0f) continue;
        float w = (float) (reach() * 0.16 * e.power);
        // Three bolts share one seed so their paths match: a wide amber glow, a volt body and a
        // thin white core.
        FxGeometry.bolt(buffer, cam, camLeft, camUp, e.from, e.to, e.seed, w * 2.0f, AMBER, 0.20f * l * fade, 8);
        FxGeometry.bolt(buffer, cam, camLeft, camUp, e.from, e.to, e.seed, w * 0.8f, VOLT, 0.55f * l * fade, 8);
        FxGeometry.bolt(buffer, cam, camLeft, camUp, e.from, e.to, e.seed, w * 0.32f, WHITE, 0.95f * l * fade, 8);
    }
}

private void drawMarks(VertexConsumer buffer, Vec3 cam) {
    for (Mark m : marks) {
        // A mark with heat 1 drops to 0.02 after about 92 ticks of cooling.
        if (m.heat <= 0.02f) continue;
        FxGeometry.ring(buffer, cam, m.at.x, m.at.y + 0.04, m.at.z,
            m.radius, m.radius * 0.55f, VOLT, 0.28f * m.heat * fade, 16);
        FxGeometry.disc(buffer, cam, m.at.add(0, 0.03, 0), UP, m.radius * 0.7f, 14,
            AMBER, SCORCH, 0.26f * m.heat * fade, 0f);
    }
}

private void drawBodyArcs(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
    // Skipped once dying is set, even if the countdown has not run out.
    if (arcTicks <= 0 || dying) return;
    float w = (float) (victimSpan() * 0.045);
    for (BodyArc a : bodyArcs) {
        Vec3 from = targetCenter.add(a.fromOff);
        Vec3 to = targetCenter.add(a.toOff);
        FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, a.seed, w, CORE, 0.85f * fade, 5);
    }
}

@Override
protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    for (Mark m : marks) {
        // The dark disc is wider than the glow and its alpha uses heat + 0.35, capped at 1, so the
        // scorch outlasts the glow as a mark cools.
        if (m.heat <= 0.05f) continue;
        FxGeometry.disc(fog, cam, m.at.add(0, 0.02, 0), UP, m.radius * 1.15f, 14,
            SCORCH, SCORCH, 0.40f * Math.min(1f, m.heat + 0.35f) * fade, 0f);
    }
}
}
