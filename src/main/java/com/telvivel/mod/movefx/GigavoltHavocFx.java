/*
 * Runs a timed lightning attack: an orb charges at a station ahead of the caster, compresses,
 * fires a lance whose head travels to the impact point, detonates on the target, then crackles
 * with arcs and fading discharges from ground scorches. onTick picks the phase by comparing age
 * with four boundaries fixed in the constructor, and updates shared state (charge, squeeze, surge,
 * shell, arcTicks and the arc and mark lists). renderCore and renderDark only read that state each
 * frame. fire must run before the lance moves, because it pins muzzle, which station and head then
 * use.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * 전격 일렉트릭 - 기가볼트카오스.
 *
 * <p>시전자 앞에 전광 구를 모아 압축한 뒤, 거대한 전광선으로 적 몸통을 관통해
 * 카오스 폭발을 일으킨다. 히트 뒤에는 적의 몸과 지면 사이로 아크가 튀고,
 * 땅에는 검게 탄 자국이 한동안 남아 약한 잔류 방전을 내뿜는다.
 */
final class GigavoltHavocFx extends AbstractMoveFx {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int CORE = 0xFFFFFDE0;
    private static final int YELLOW = 0xFFFFE13A;
    private static final int AMBER = 0xFFFFA81C;
    private static final int DEEP_VIOLET = 0xFF5F32B8;
    private static final int SCORCH = 0xFF2A2418;

    // 페이즈 기준(92틱 기준). durationTicks에 맞춰 비율 유지.
    private static final int NOMINAL = 92;
    /**
     * Nominal phase ends on the 92-tick scale; beat rescales each one to the real duration.
     */
    private static final int DRAW = 18;
    private static final int SQUEEZE = 34;
    private static final int HIT = 50;
    private static final int RESIDUE = 70;

    // 전광 포좌
    private static final double ORB_OF_USER = 0.52;
    /**
     * The orb's full radius is the larger of 0.52 times the caster's biggest box side and 0.30
     * times the victim's, so a small caster facing a large target still gets a visible orb.
     */
    private static final double ORB_OF_TARGET = 0.30;
    private static final float SQUEEZE_TO = 0.46f;

    // 지속 전광선
    private static final double LANCE_OF_ORB = 0.55;
    private static final int LANCE_HELICES = 6;
    private static final float LANCE_TURNS = 4.2f;

    // 전광선을 따라 놓이는 링 수
    private static final int HOOPS = 3;

    // 지면 아크 수명과 최대 수
    private static final int EARTH_LIFE = 3;
    /**
     * Caps how many ground arcs the charge, squeeze, storm and residue phases may add; havoc adds
     * its four without checking it.
     */
    private static final int MAX_EARTHS = 14;

    // 히트 후 대상 몸을 감는 아크
    private static final int BODY_ARCS = 11;
    /**
     * Body arcs are rebuilt on ticks where age is a multiple of this, so they flicker every second
     * tick.
     */
    private static final int ARC_RESEED = 2;

    /**
     * Marks past this count are dropped oldest first, since scorch always appends at the end.
     */
    private static final int MAX_MARKS = 40;
    private static final int GRID_JOINTS = 4;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * One short ground arc; born drives both list removal in onTick and the fade in drawEarths,
     * and power scales its width and ring.
     */
    private static final class Earth {
        Vec3 from, to;
        long seed;
        int born;
        float power;
    }

    /**
     * A ground scorch snapped to the surface; heat decays every tick and sets the glow ring's
     * colour, size and alpha.
     */
    private static final class Mark {
        Vec3 at;
        float radius;
        float heat;
    }

    /**
     * Endpoints are stored as offsets from targetCenter, so the arcs follow the target if it
     * moves.
     */
    private static final class BodyArc {
        Vec3 from, to;
        long seed;
    }

    private final List<Earth> earths = new ArrayList<>();
    private final List<Mark> marks = new ArrayList<>();

    private final List<BodyArc> bodyArcs = new ArrayList<>();

    /**
     * Horizontal unit direction from the source toward the target; the orb, lance and helices are
     * oriented along it.
     */
    private final Vec3 lane;
    /**
     * Horizontal unit vector at right angles to lane (lane turned a quarter turn about the
     * vertical axis); with UP it spans the plane across the lane.
     */
    private final Vec3 lateral;

    /**
     * Phase boundaries in ticks, computed once; onTick compares age against them.
     */
    private final int drawEnd;
    private final int squeezeEnd;
    private final int hitTick;
    private final int residueTick;

    /**
     * Caster reach cached at the start of each tick; zero until the first tick, when reach()
     * measures directly.
     */
    private double reachNow;
    private float charge;
    private float squeeze;
    private float surge;
    /**
     * Null until fire; afterwards it freezes the station so the lance starts where the orb was,
     * even if the caster moves.
     */
    private Vec3 muzzle;
    private boolean fired;
    private boolean struck;
    /**
     * Impact blast strength, set to 1 by havoc and multiplied by 0.91 per tick; drawShell stops
     * below 0.03, about 38 ticks later.
     */
    private float shell;

    /**
     * Ticks left for the body arcs and body motes; havoc sets it to the storm length, with a floor
     * of 6.
     */
    private int arcTicks;
    /**
     * Seed for the caged bolts inside the orb, rerolled every second tick so their shape holds
     * steady across frames, then jumps.
     */
    private long runSeed;

    GigavoltHavocFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        Vec3 run = new Vec3(targetCenter.x - source.x, 0.0, targetCenter.z - source.z);
        this.lane = run.lengthSqr() > 1.0E-6 ? run.normalize() : new Vec3(1.0, 0.0, 0.0);
        this.lateral = new Vec3(-lane.z, 0.0, lane.x);
        // With duration 92 this yields 18, 34, 50 and 70. With 20 it yields 4, 9, 14 and 22,
        // because each max floor overrides the duration-based min cap, so residueTick can land
        // past duration.
        this.drawEnd = Math.max(4, beat(DRAW));
        this.squeezeEnd = Math.max(drawEnd + 5, beat(SQUEEZE));
        this.hitTick = Math.max(squeezeEnd + 5, Math.min(duration - 16, beat(HIT)));
        this.residueTick = Math.max(hitTick + 8, Math.min(duration - 6, beat(RESIDUE)));
        this.runSeed = rnd.nextLong();
    }

    private int beat(int nominalTick) {
        // nominalTick * duration is an int product before the float division; with duration 46,
        // beat(18) = round(9.0) = 9.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL));
    }

    private AABB casterShell() {
        AABB posed = posedUserBox();
        // Without a posed box, a 1.2-wide, 1.6-tall box hung from source stands in for the caster.
        return posed != null ? posed : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private double measureReach() {
        AABB b = casterShell();
        // The caster's largest box side, floored at 0.2 so orb and lance sizes never collapse to
        // zero.
        return Math.max(0.2, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    private double reach() {
        return reachNow > 0.0 ? reachNow : measureReach();
    }

    private AABB victimShell() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private double victimSpan() {
        AABB b = victimShell();
        return Math.max(0.2, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    private float orbFull() {
        return (float) Math.max(reach() * ORB_OF_USER, victimSpan() * ORB_OF_TARGET);
    }

    private float orbRadius() {
        // Grows linearly with charge, then shrinks to 46% of full at squeeze 1; at squeeze 0.5 the
        // factor is 1 - 0.54 * 0.5 = 0.73.
        return orbFull() * charge * (1.0f - (1.0f - SQUEEZE_TO) * squeeze);
    }

    private float lanceRadius() {
        return (float) (orbFull() * LANCE_OF_ORB);
    }

    private Vec3 station() {
        if (muzzle != null) {
            return muzzle;
        }
        // Before firing, the orb hovers 0.62 reach above the caster's ground point and 0.85 reach
        // forward along the lane.
        return casterGround().add(0.0, reach() * 0.62, 0.0).add(lane.scale(reach() * 0.85));
    }

    private Vec3 aimAt() {
        return victimShell().getCenter();
    }

    private double laneLength() {
        // Floored at twice the reach so the take-off ring in drawLance never opens too fast over a
        // short gap.
        return Math.max(reach() * 2.0, station().distanceTo(aimAt()));
    }

    private Vec3 head(float time) {
        if (!fired) {
            return station();
        }
        // Head progress runs from squeezeEnd to hitTick, clamped to 0..1; with 34 and 50, time 42
        // gives k = 0.5. Taking a float time lets rendering move the head between ticks.
        float k = Math.max(0.0f, Math.min(1.0f, (time - squeezeEnd) / Math.max(1, hitTick - squeezeEnd)));
        return station().lerp(impactPoint, k);
    }

    private Vec3 across(double ang) {
        // Unit vector at angle ang across the lane: 0 gives lateral and PI/2 gives UP.
        return lateral.scale(Math.cos(ang)).add(UP.scale(Math.sin(ang)));
    }

    @Override
    protected void onTick() {
        // Measured first so every helper called later in this tick sees the same reach.
        reachNow = measureReach();
        if (age % 2 == 0) {
            runSeed = rnd.nextLong();
        }

        if (age == 1) {
            channelSelf(Math.max(4, squeezeEnd));
            sound(station(), SoundEvents.CONDUIT_ACTIVATE, 0.85f, 0.75f);
            sound(station(), SoundEvents.BEACON_ACTIVATE, 0.7f, 1.55f);
            traumaNear(0.14f, 36);
        }
        if (age <= drawEnd) {
            drawAct();
        } else if (age <= squeezeEnd) {
            squeezeAct();
        }
        // Runs after squeezeAct on the same tick, so the last squeeze frame still uses the
        // unpinned station, which fire then freezes as muzzle.
        if (age == squeezeEnd) {
            fire();
        }
        if (age > squeezeEnd && age < hitTick) {
            shotAct();
        }
        if (age == hitTick) {
            havoc();
        }
        if (age > hitTick && age <= residueTick) {
            stormAct();
        }
        // The phase checks are separate ifs because fire and havoc fall on boundary ticks that
        // other phases share.
        if (age > residueTick) {
            residueAct();
        }

        if (arcTicks > 0) {
            arcTicks--;
            if (age % ARC_RESEED == 0) {
                reseedBodyArcs();
            }
            // While arcTicks remains, two motes spawn on the target's body each tick.
            for (int i = 0; i < 2; i++) {
                mote(onTargetBody(), jitter(0.07), 6, orbFull() * 0.10f, CORE, YELLOW, 0.0f, 0.92f);
            }
        }

        // An arc born at age 10 stays through age 13 and is removed at 14.
        earths.removeIf(e -> age - e.born > EARTH_LIFE);
        for (Mark m : marks) {
            // At 0.955 per tick a heat of 1.0 falls below drawMarks' 0.04 cut-off after about 70
            // ticks.
            m.heat *= 0.955f;
        }
        while (marks.size() > MAX_MARKS) {
            marks.remove(0);
        }
        surge *= 0.88f;
        shell *= 0.91f;
    }

    private void drawAct() {
        // Charge ramps linearly from 1/drawEnd to 1 at drawEnd.
        charge = Math.min(1.0f, age / (float) drawEnd);
        Vec3 at = station();
        for (int i = 0; i < 6; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            double far = orbFull() * (4.0 + rnd.nextDouble() * 7.0);
            // Motes start 4 to 11 orb radii out, across and along the lane, and fly toward the
            // station at 0.13 to 0.23 per tick.
            Vec3 from = at.add(across(ang).scale(far))
                    .add(lane.scale((rnd.nextDouble() - 0.5) * far));
            Vec3 velocity = at.subtract(from).normalize().scale(0.13 + rnd.nextDouble() * 0.10);
            mote(from, velocity, 9 + rnd.nextInt(5), orbFull() * 0.14f,
                    rnd.nextBoolean() ? YELLOW : CORE, AMBER, 0.0f, 0.97f);
        }
        if (age % 2 == 0) {
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            double far = orbFull() * (5.0 + rnd.nextDouble() * 5.0);
            double gx = at.x + Math.cos(ang) * far;
            double gz = at.z + Math.sin(ang) * far;
            Earth e = new Earth();
            e.to = groundAt(gx, gz).add(0.0, 0.10, 0.0);
            e.from = at;
            e.seed = rnd.nextLong();
            e.born = age;
            e.power = 0.55f;
            // The arc is built every even tick but dropped when the list is full.
            if (earths.size() < MAX_EARTHS) {
                earths.add(e);
            }
        }
        if (age % 3 == 0) {
            sound(at, SoundEvents.COPPER_HIT, 0.34f, 1.5f + rnd.nextFloat() * 0.35f);
        }
        if (age % 4 == 0) {
            // Pitch climbs with charge and is capped at 2.0.
            sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.34f, Math.min(2.0f, 0.9f + charge * 0.6f));
        }
    }

    private void squeezeAct() {
        charge = 1.0f;
        // Squeeze climbs from 1/(squeezeEnd - drawEnd) to 1; with 18 and 34, age 26 gives 0.5.
        squeeze = (float) (age - drawEnd) / Math.max(1, squeezeEnd - drawEnd);
        // Surge only ratchets up here; the per-tick decay in onTick pulls it back between calls.
        surge = Math.max(surge, 0.35f + 0.5f * squeeze);
        Vec3 at = station();

        if (age == drawEnd + 1) {
            sound(at, SoundEvents.COPPER_BULB_TURN_ON, 0.75f, 0.7f);
            sound(at, SoundEvents.CONDUIT_AMBIENT, 0.55f, 1.4f);
        }

        if (earths.size() < MAX_EARTHS && age % 2 == 0) {
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            double far = orbFull() * (2.5 + rnd.nextDouble() * 4.0);
            double gx = at.x + Math.cos(ang) * far;
            double gz = at.z + Math.sin(ang) * far;
            Earth e = new Earth();
            // Squeeze arcs start on the orb's current surface and leave a 0.70-heat scorch where
            // they land.
            e.from = at.add(across(rnd.nextDouble() * Math.PI * 2.0).scale(orbRadius()));
            e.to = groundAt(gx, gz).add(0.0, 0.10, 0.0);
            e.seed = rnd.nextLong();
            e.born = age;
            e.power = 0.75f + squeeze * 0.5f;
            earths.add(e);
            scorch(e.to, orbFull() * 0.55f, 0.70f);
            sound(e.to, SoundEvents.COPPER_HIT, 0.42f, 1.55f + rnd.nextFloat() * 0.3f);
        }

        for (int i = 0; i < 3; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = across(ang);
            mote(at.add(out.scale(orbRadius())), out.scale(0.04 + rnd.nextDouble() * 0.04),
                    8 + rnd.nextInt(5), orbFull() * 0.11f, WHITE, YELLOW, 0.0f, 0.93f);
        }
        if (age % 2 == 0) {
            sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.4f, Math.min(2.0f, 1.35f + squeeze * 0.6f));
        }
    }

    private void fire() {
        fired = true;
        muzzle = station();
        surge = 1.0f;
        sound(muzzle, SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.95f, 0.7f);
        sound(muzzle, SoundEvents.CONDUIT_ATTACK_TARGET, 0.8f, 0.6f);
        sound(muzzle, SoundEvents.COPPER_BULB_TURN_ON, 0.7f, 0.55f);
        traumaNear(0.42f, 38);
        for (int i = 0; i < 20; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = across(ang);
            // The burst rings the muzzle at 0.6 orb radii and drifts slightly backward along the
            // lane.
            mote(muzzle.add(out.scale(orbFull() * 0.60)),
                    out.scale(0.10 + rnd.nextDouble() * 0.10).subtract(lane.scale(0.06)),
                    14 + rnd.nextInt(10), orbFull() * 0.12f,
                    i % 3 == 0 ? WHITE : YELLOW, AMBER, 0.014f, 0.94f);
        }
    }

    private void shotAct() {
        squeeze = 1.0f;
        surge = Math.max(surge, 0.85f);
        Vec3 at = head(age);
        // Scorching under the head each tick leaves a trail of marks along the lance's ground
        // path.
        scorch(at, lanceRadius() * 1.6f, 1.0f);
        for (int i = 0; i < 4; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = across(ang);
            mote(at.add(out.scale(lanceRadius() * 0.9)).subtract(lane.scale(lanceRadius() * rnd.nextDouble() * 2.0)),
                    out.scale(0.05).subtract(lane.scale(0.08 + rnd.nextDouble() * 0.06)),
                    10 + rnd.nextInt(6), lanceRadius() * 0.22f, CORE, YELLOW, 0.0f, 0.94f);
        }
        if (age % 2 == 0) {
            sound(at, SoundEvents.COPPER_HIT, 0.45f, 1.25f + rnd.nextFloat() * 0.35f);
        }
    }

    private void havoc() {
        struck = true;
        shell = 1.0f;
        surge = 1.0f;
        // struck stops drawLance from this tick on; arcTicks keeps the body arcs alive through the
        // storm.
        arcTicks = Math.max(6, residueTick - hitTick);
        reseedBodyArcs();

        strikeTarget(1.8f, AbstractMoveFx.React.CONVULSE);
        traumaNear(1.0f, 44);

        Vec3 at = impactPoint;
        sound(at, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0f, 0.6f);
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.95f, 0.6f);
        sound(at, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.85f, 0.55f);
        sound(at, SoundEvents.BEACON_POWER_SELECT, 0.7f, 0.6f);

        AABB b = victimShell();
        Vec3 under = groundAt(b.getCenter().x, b.getCenter().z);
        for (int i = 0; i < 4; i++) {
            // One arc per quadrant, each turned by up to 0.5 radians, so the four never bunch on
            // one side.
            double ang = (Math.PI / 2.0) * i + rnd.nextDouble() * 0.5;
            double far = Math.max(victimSpan(), orbFull()) * (2.2 + rnd.nextDouble() * 2.0);
            double gx = under.x + Math.cos(ang) * far;
            double gz = under.z + Math.sin(ang) * far;
            Earth e = new Earth();
            e.from = b.getCenter();
            e.to = groundAt(gx, gz).add(0.0, 0.10, 0.0);
            e.seed = rnd.nextLong();
            e.born = age;
            e.power = 1.3f;
            earths.add(e);
            scorch(e.to, orbFull() * 0.9f, 1.0f);
        }

        for (int i = 0; i < 30; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = across(ang);
            mote(at.add(jitter(lanceRadius() * 0.6)),
                    out.scale(0.10 + rnd.nextDouble() * 0.14).subtract(lane.scale(0.14 + rnd.nextDouble() * 0.18))
                            .add(0.0, 0.06 + rnd.nextDouble() * 0.10, 0.0),
                    18 + rnd.nextInt(14), orbFull() * 0.13f,
                    i % 3 == 0 ? WHITE : YELLOW, AMBER, 0.018f, 0.94f);
        }
        for (int i = 0; i < 8; i++) {
            puff(at.add(jitter(lanceRadius())), jitter(0.05).add(0.0, 0.04, 0.0),
                    26 + rnd.nextInt(14), lanceRadius() * 1.2f, 0.05f, SCORCH, 0.30f, 0.004f, 0.94f);
        }
        scorch(under, (float) (Math.max(victimSpan(), orbFull()) * 1.4), 1.0f);
    }

    private void stormAct() {
        // step starts at 1 on the tick after the hit.
        int step = age - hitTick;
        // Smaller convulsing strikes land every fourth storm tick.
        if (step % 4 == 0) {
            strikeTarget(0.45f, AbstractMoveFx.React.CONVULSE);
        }
        if (step % 5 == 0 && earths.size() < MAX_EARTHS) {
            AABB b = victimShell();
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            double far = Math.max(victimSpan(), orbFull()) * (1.6 + rnd.nextDouble() * 2.2);
            Earth e = new Earth();
            e.from = onTargetBody();
            e.to = groundAt(b.getCenter().x + Math.cos(ang) * far,
                    b.getCenter().z + Math.sin(ang) * far).add(0.0, 0.10, 0.0);
            e.seed = rnd.nextLong();
            e.born = age;
            e.power = 0.80f;
            earths.add(e);
            scorch(e.to, orbFull() * 0.5f, 0.80f);
            sound(e.to, SoundEvents.CHAIN_HIT, 0.45f, 1.3f + rnd.nextFloat() * 0.4f);
        }
        if (step % 3 == 0) {
            sound(aimAt(), SoundEvents.COPPER_HIT, 0.32f, 1.6f + rnd.nextFloat() * 0.3f);
        }
        if (step % 14 == 0) {
            sound(aimAt(), SoundEvents.FIREWORK_ROCKET_BLAST, 0.38f, 1.55f);
        }
        if (step % 7 == 0) {
            Vec3 under = groundAt(aimAt().x, aimAt().z);
            puff(under.add(jitter(orbFull() * 0.8)).add(0.0, 0.06, 0.0), new Vec3(0.0, 0.04, 0.0),
                    26 + rnd.nextInt(12), orbFull() * 0.6f, 0.04f, SCORCH, 0.24f, 0.004f, 0.94f);
        }
    }

    private void residueAct() {
        int since = age - residueTick;
        // drain falls from 1 to 0 across the remaining time, with a window of at least 6 ticks.
        int window = Math.max(6, duration - residueTick);
        float drain = Math.max(0.0f, 1.0f - since / (float) window);
        if (marks.isEmpty()) {
            return;
        }
        // 감쇠에 맞춰 간격이 벌어지고 약해진다.
        int gap = 2 + since / 4;
        if (since % gap == 0 && earths.size() < MAX_EARTHS) {
            Mark m = marks.get(rnd.nextInt(marks.size()));
            Earth e = new Earth();
            e.from = m.at.add(0.0, 0.05, 0.0);
            // Residual arcs rise from a random mark; their height, power and sound shrink as drain
            // falls.
            e.to = m.at.add(jitter(m.radius * 0.30)).add(0.0, orbFull() * (0.7 + 1.5 * drain), 0.0);
            e.seed = rnd.nextLong();
            e.born = age;
            e.power = 0.28f + 0.34f * drain;
            earths.add(e);
            mote(e.from, new Vec3(0.0, 0.05 + rnd.nextDouble() * 0.06, 0.0),
                    10 + rnd.nextInt(6), orbFull() * 0.07f, CORE, DEEP_VIOLET, 0.004f, 0.90f);
            sound(m.at, SoundEvents.COPPER_BULB_TURN_OFF, 0.07f + 0.15f * drain, 0.8f + 0.55f * drain);
        }
    }

    private void scorch(Vec3 at, float radius, float heat) {
        Mark m = new Mark();
        // Only x and z are kept; the mark is snapped to the ground below.
        m.at = groundAt(at.x, at.z);
        m.radius = radius;
        m.heat = heat;
        marks.add(m);
    }

    private void reseedBodyArcs() {
        bodyArcs.clear();
        for (int i = 0; i < BODY_ARCS; i++) {
            BodyArc a = new BodyArc();
            // Each arc joins two points on the target's body, stored relative to targetCenter.
            a.from = onTargetBody().subtract(targetCenter);
            a.to = onTargetBody().subtract(targetCenter);
            a.seed = rnd.nextLong();
            bodyArcs.add(a);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn once fade is at or below 0.03; fading opacity scales every other layer.
        if (fade <= 0.03f) {
            return;
        }
        drawMarks(buffer, cam);
        drawEarths(buffer, cam, camLeft, camUp, t);
        // The orb shows only before firing, the lance only between fire and havoc, so the two
        // never overlap.
        if (!fired && charge > 0.02f) {
            drawOrb(buffer, cam, camLeft, camUp, t);
        }
        if (fired && !struck) {
            drawLance(buffer, cam, camLeft, camUp, t);
        }
        if (shell > 0.03f) {
            drawShell(buffer, cam, camLeft, camUp);
        }
        if (arcTicks > 0) {
            drawBodyArcs(buffer, cam, camLeft, camUp);
        }
    }

    private void drawOrb(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 at = station();
        float r = orbRadius();
        if (r <= 0.02f) {
            return;
        }
        // Alpha grows from 0.55 to 1.0 of fade as charge fills.
        float a = fade * (0.55f + 0.45f * charge);
        FxGeometry.sphereBand(buffer, cam, at, lane, r * 1.15f, -Mth.HALF_PI, Mth.HALF_PI, 6, 14,
                DEEP_VIOLET, AMBER, 0.16f * a, 0.22f * a);
        FxGeometry.sphereBand(buffer, cam, at, lane, r * 0.78f, -Mth.HALF_PI, Mth.HALF_PI, 5, 12,
                AMBER, YELLOW, 0.26f * a, 0.34f * a);
        FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * (0.42f + 0.25f * squeeze),
                WHITE, CORE, (0.7f + 0.3f * squeeze) * a);
        // 3개의 동심 플라즈마 테 — squeeze로 거리가 좁혀진다.
        for (int i = 0; i < 3; i++) {
            // The three hoops sit at -1, 0 and +1 spacings along the lane; spacing shrinks from
            // 1.5r to 0.6r as squeeze reaches 1, and the middle hoop is the largest.
            double off = (i - 1) * r * (1.5 - 0.9 * squeeze);
            Vec3 on = at.add(lane.scale(off));
            float hoop = r * (1.35f - 0.35f * Math.abs(i - 1)) * (1.0f - 0.25f * squeeze);
            FxGeometry.ringDir(buffer, cam, on.x, on.y, on.z, lane, hoop, r * 0.16f,
                    i == 1 ? CORE : YELLOW, (0.45f + 0.35f * squeeze) * a, 24);
        }
        // 구 안의 5갈래 전광 방전.
        Random caged = new Random(runSeed);
        for (int i = 0; i < 5; i++) {
            double a0 = caged.nextDouble() * Math.PI * 2.0;
            double a1 = caged.nextDouble() * Math.PI * 2.0;
            Vec3 p0 = at.add(across(a0).scale(r * 0.95)).add(lane.scale((caged.nextDouble() - 0.5) * r));
            Vec3 p1 = at.add(across(a1).scale(r * 0.95)).add(lane.scale((caged.nextDouble() - 0.5) * r));
            FxGeometry.bolt(buffer, cam, camLeft, camUp, p0, p1, runSeed + i * 733L,
                    r * 0.10f, CORE, 0.75f * a, 4);
        }
        // The outer ring pulses between 0.4r and 3.2r as t advances.
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, lane,
                r * (1.8f + 1.4f * (float) Math.sin(t * 0.25)), r * 0.10f, AMBER, 0.22f * a, 26);
    }

    private void drawLance(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 at = head(t);
        Vec3 from = station();
        // The lance runs from the pinned muzzle to the moving head; nothing is drawn until they
        // are 0.05 apart.
        double run = at.distanceTo(from);
        if (run < 0.05) {
            return;
        }
        float r = lanceRadius();
        float a = fade * (0.7f + 0.3f * surge);
        // 두 겹 전광선 — 바깥 헤일로와 백열 심.
        FxGeometry.cylinder(buffer, cam, from, at, r * 0.75f, r * 1.05f, 14,
                AMBER, YELLOW, 0.30f * a, 0.45f * a);
        FxGeometry.cylinder(buffer, cam, from, at, r * 0.34f, r * 0.52f, 12,
                CORE, WHITE, 0.85f * a, 0.95f * a);
        // 6가닥 방전 나선.
        for (int s = 0; s < LANCE_HELICES; s++) {
            float start = t * 0.55f + s * (Mth.TWO_PI / LANCE_HELICES);
            FxGeometry.spiralDir(buffer, cam, from.x, from.y, from.z, lane, r * 1.15f,
                    (float) run, LANCE_TURNS, start, r * 0.16f, YELLOW, 0.5f * a, 44, 1.0f);
        }
        for (int i = 0; i < HOOPS; i++) {
            Vec3 on = from.lerp(at, 0.2 + 0.3 * i);
            FxGeometry.ringDir(buffer, cam, on.x, on.y, on.z, lane,
                    r * (1.3f + 0.2f * i), r * 0.14f, CORE, 0.35f * a, 22);
        }
        FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.5f, WHITE, CORE, 0.9f * a);
        FxGeometry.disc(buffer, cam, at.add(lane.scale(r * 0.2)), lane, r * 1.7f, 18,
                WHITE, YELLOW, 0.55f * a, 0.0f);
        // 이륙 링: 발사구에서 번지며 옅어진다.
        float open = (float) Math.min(1.0, run / Math.max(1.0, laneLength()));
        FxGeometry.ringDir(buffer, cam, from.x, from.y, from.z, lane,
                r * (1.2f + 4.0f * open), r * 0.30f * (1.0f - open), AMBER, 0.4f * (1.0f - open) * fade, 28);
    }

    private void drawShell(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        Vec3 c = victimShell().getCenter();
        float open = 1.0f - shell;
        // As shell decays the blast sphere grows from 0.7 to 4.9 times the larger of victim span
        // and orb size.
        float r = (float) (Math.max(victimSpan(), orbFull()) * (0.7 + 4.2 * open));
        FxGeometry.sphereBand(buffer, cam, c, UP, r, -Mth.HALF_PI, Mth.HALF_PI, 6, 16,
                YELLOW, CORE, 0.22f * shell * fade, 0.12f * shell * fade);
        FxGeometry.sphereBand(buffer, cam, c, UP, r * 0.72f, -Mth.HALF_PI, Mth.HALF_PI, 5, 14,
                WHITE, YELLOW, 0.30f * shell * fade, 0.14f * shell * fade);
        FxGeometry.spark(buffer, cam, camLeft, camUp, c.x, c.y, c.z,
                (float) (Math.max(victimSpan(), orbFull()) * (0.9 + 0.8 * shell)), WHITE, CORE, 0.7f * shell * fade);
        groundRing(buffer, cam, groundAt(c.x, c.z), r * 1.1f, r * 0.22f,
                YELLOW, 0.4f * shell * fade);
    }

    private void drawEarths(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (earths.isEmpty()) {
            return;
        }
        for (Earth e : earths) {
            // Fades over 4 ticks using frame time t, so an arc dims smoothly before onTick removes
            // it; its ground ring widens as it fades.
            float left = 1.0f - (t - e.born) / 4.0f;
            if (left <= 0.0f) {
                continue;
            }
            float w = orbFull() * 0.12f * e.power;
            FxGeometry.bolt(buffer, cam, camLeft, camUp, e.from, e.to, e.seed, w * 2.6f,
                    AMBER, 0.22f * left * fade, 8);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, e.from, e.to, e.seed, w,
                    CORE, 0.9f * left * fade, 8);
            FxGeometry.ring(buffer, cam, e.to.x, e.to.y - 0.04, e.to.z,
                    orbFull() * (0.5f + 1.2f * (1.0f - left)) * e.power, orbFull() * 0.16f,
                    YELLOW, 0.45f * left * fade, 18);
        }
    }

    private void drawMarks(VertexConsumer buffer, Vec3 cam) {
        if (marks.isEmpty()) {
            return;
        }
        for (Mark m : marks) {
            // Cooled marks lose the glow ring but keep the dark stain from renderDark.
            if (m.heat <= 0.04f) {
                continue;
            }
            // The ring widens as the mark cools, and switches colour once heat drops to 0.55 or
            // below.
            FxGeometry.ring(buffer, cam, m.at.x, m.at.y + 0.05, m.at.z,
                    m.radius * (0.7f + 0.5f * (1.0f - m.heat)), m.radius * 0.30f,
                    m.heat > 0.55f ? CORE : AMBER, 0.35f * m.heat * fade, 16);
        }
    }

    private void drawBodyArcs(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // Skipped once dying, even if arcTicks remains.
        if (bodyArcs.isEmpty() || dying) {
            return;
        }
        for (BodyArc a : bodyArcs) {
            Vec3 from = targetCenter.add(a.from);
            Vec3 to = targetCenter.add(a.to);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, a.seed,
                    (float) (victimSpan() * 0.045), CORE, 0.85f * fade, 5);
        }
    }

    private void groundRing(VertexConsumer buffer, Vec3 cam, Vec3 centre, float radius, float thickness,
            int color, float alpha) {
        if (alpha <= 0.01f || radius <= 0.05f) {
            return;
        }
        int wedges = 18;
        double step = Math.PI * 2.0 / wedges;
        for (int i = 0; i < wedges; i++) {
            double a0 = step * i;
            double mx = centre.x + Math.cos(a0 + step * 0.5) * radius;
            double mz = centre.z + Math.sin(a0 + step * 0.5) * radius;
            // Each of the 18 wedges is lifted to the surface under its own midpoint, so the ring
            // follows uneven ground.
            double y = surfaceUnder(mx, mz, centre.y) + 0.05;
            FxGeometry.ringArc(buffer, cam, centre.x, y, centre.z, radius, thickness,
                    a0, a0 + step, color, alpha, 3);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f || marks.isEmpty()) {
            return;
        }
        // 검게 탄 자국 — 어두운 재 얼룩으로 눌러 보이게 한다.
        for (Mark m : marks) {
            FxGeometry.disc(fog, cam, m.at.add(0.0, 0.02, 0.0), UP, m.radius * 0.85f, 12,
                    SCORCH, SCORCH, 0.30f * fade, 0.0f);
        }
    }
}
