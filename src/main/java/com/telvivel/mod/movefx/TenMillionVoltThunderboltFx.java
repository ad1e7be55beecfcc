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
 * A ladder of ten glowing rungs stacked above the caster's head is tuned rung by
 * rung, then wound up; a rail climbs the ladder and bows down onto the target.
 * On impact the target is struck, ground forks and scorch marks spread, and the
 * rungs are spent one stroke at a time into the target's body. Afterwards a
 * single ring settles down the ladder toward the ground.
 */
final class TenMillionVoltThunderboltFx extends AbstractMoveFx {

    /* ────────────────── palette ────────────────── */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int CORE = 0xFFFFFDE0;
    private static final int YELLOW = 0xFFFFE13A;
    private static final int ARC_BLUE = 0xFF8FD4FF;
    private static final int DEEP = 0xFF3A7BE0;
    private static final int SCORCH = 0xFF2A2418;

    /* ────────────────── choreography (in NOMINAL ticks) ────────────────── */
    private static final int NOMINAL = 104;
    private static final int TUNE = 24;        // rungs light one by one
    private static final int WIND = 48;        // wind-up cycles over the rungs
    private static final int RAIL = 58;        // rail has reached the top
    private static final int HIT = 62;         // impact
    private static final int COUNT_END = 88;   // ten-stroke cadence ends

    /* ────────────────── ladder ────────────────── */
    private static final int RUNGS = 10;
    /* Ladder sizes are fractions of the caster's own reach (longest box axis). */
    private static final double GAP_OF_REACH = 0.72; // hop between successive rungs
    private static final double RUNG_OF_REACH = 0.95;// rung radius at the foot
    private static final double RUNG_TAPER = 0.62;  // share of radius lost by the top rung
    private static final double RAIL_OF_REACH = 0.22;// rail thickness
    private static final double BOW_OF_RUN = 0.2;   // arc bow vs horizontal run
    /* The settle shrinks settleRung toward this fraction of its start by the end. */
    private static final double SETTLE_REMAINDER = 0.05;
    private static final double SETTLE_FLARE = 1.9; // settle ring size at the foot, relative to the top rung

    /* Tessellation / particle scale. */
    private static final int LEG_POINTS = 7;   // straight climb polyline points
    private static final int FALL_POINTS = 16; // bezier fall polyline points
    private static final int RAIL_STRANDS = 3;
    private static final int EARTH_LIFE = 3;
    private static final int MAX_EARTHS = 16;
    private static final int MAX_MARKS = 34;
    private static final int BODY_ARCS = 12;   // bolts across the body after the hit
    private static final int ARC_RESEED = 2;
    private static final int LADDER_JOINTS = 4;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A short-lived forked bolt between two points. */
    private static final class Earth {
        Vec3 from, to;
        long seed;
        int born;
        float power;
    }

    /** A ground scorch mark. */
    private static final class Mark {
        Vec3 at;
        float radius;
        float heat;       // live tint strength, decaying
    }

    private static final class BodyArc {
        Vec3 fromOff, toOff; // body surface endpoints, relative to the target centre
        long seed;
    }

    private final List<Earth> earths = new ArrayList<>();
    private final List<Mark> marks = new ArrayList<>();
    private final List<BodyArc> bodyArcs = new ArrayList<>();
    private final Vec3 lane;                   // caster→target horizontal
    private final int tuneEnd;
    private final int windEnd;
    private final int railEnd;
    private final int hitTick;
    private final int countEnd;
    private final float settleDrag;
    private final float[] rungLit = new float[RUNGS]; // 0 dark .. 1 fully lit
    private final float[] rungFall = new float[RUNGS];// 0 held .. 1 spent/gone
    private double reachNow;
    private float chord;               // 0..1 share of rungs tuned
    private float surge;               // 0..1 momentary surge (rung locks, climb)
    private float flash;               // 0..1 impact afterglow
    private boolean struck;
    private int arcTicks;
    private long runSeed;
    private int counted;
    private float settleRung = RUNGS - 1; // descends RUNGS-1 → 0 in the settle
    private int lastKnock = RUNGS - 1;    // last settle rung that pulsed
    private float settleGlow;
    private boolean settling;

    TenMillionVoltThunderboltFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        Vec3 run = new Vec3(targetCenter.x - source.x, 0, targetCenter.z - source.z);
        // A target straight above or below the caster leaves no horizontal run, so +X stands in to
        // keep the rail bow and head disc from using a zero vector.
        lane = run.lengthSqr() > 1.0e-6 ? run.normalize() : new Vec3(1, 0, 0);
        // Each phase boundary is scaled from NOMINAL, then pushed after the previous one by a
        // minimum gap, so on short casts the phases still follow in order. Tuning needs at least
        // RUNGS ticks so that every rung gets its own lock.
        tuneEnd = Math.max(RUNGS, beat(TUNE));
        windEnd = Math.max(tuneEnd + 6, beat(WIND));
        railEnd = Math.max(windEnd + 4, beat(RAIL));
        // The hit is capped at 16 ticks before the end to leave room for the count and settle, but
        // it is still never earlier than two ticks after the rail reaches the top. On very short
        // durations the lower bound wins.
        hitTick = Math.max(railEnd + 2, Math.min(duration - 16, beat(HIT)));
        // The count runs at least 10 ticks after the hit and ends 6 ticks before the duration
        // where possible. countAct spreads the ten strokes over this span.
        countEnd = Math.max(hitTick + 10, Math.min(duration - 6, beat(COUNT_END)));
        // Settle ends at about SETTLE_REMAINDER of its start: settleRung is multiplied by
        // settleDrag once per tick over the duration - countEnd ticks, so drag^(ticks) = 0.05.
        // With 16 settle ticks, drag ≈ 0.829, taking rung 9 down to about 0.45. The floor of 2
        // keeps the exponent finite when the count runs right up to the end.
        settleDrag = (float) Math.pow(SETTLE_REMAINDER, 1.0 / Math.max(2, duration - countEnd));
        runSeed = rnd.nextLong();
    }

    /** Scales a tick count given in {@link #NOMINAL} ticks to this cast's actual duration. */
    private int beat(int nominal) {
        // Example: with duration 52, beat(62) = round(62 * 52 / 104) = 31. The result is never
        // below 1 tick.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** The caster's box — the posed hitbox, or a box around the source as a
     * fallback. */
    private AABB casterShell() {
        AABB posed = posedUserBox();
        return posed != null ? posed : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /** The caster's reach (longest axis of its box), used to size the ladder. */
    private double measureReach() {
        AABB b = casterShell();
        // The 0.2 floor keeps a flat or degenerate box from collapsing the ladder to zero size.
        return Math.max(0.2, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    private double reach() {
        // reachNow is refreshed at the start of every tick. Before the first tick it is still 0,
        // so the reach is measured directly instead.
        return reachNow > 0 ? reachNow : measureReach();
    }

    /** The target's box — posed hitbox, or the stored target box. */
    private AABB victimShell() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /** The target's longest box axis — sizes the impact effects. */
    private double victimSpan() {
        AABB b = victimShell();
        // This has the same 0.2 floor as the caster's reach, so impact sizes never reach zero.
        return Math.max(0.2, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    /** The vertical hop between consecutive rungs. */
    private double rungGap() {
        return reach() * GAP_OF_REACH;
    }

    /** The ladder foot : half a gap above the top of the caster's box, re-derived
     * each tick. */
    private Vec3 stackFoot() {
        AABB b = casterShell();
        return new Vec3(b.getCenter().x, b.maxY + rungGap() * 0.5, b.getCenter().z);
    }

    /** Position of rung {@code i} — the foot plus {@code i} hops up. */
    private Vec3 rungAt(int i) {
        return stackFoot().add(0, rungGap() * i, 0);
    }

    /** Rung {@code i}'s radius — largest at the foot, shrinking toward the top. */
    private float rungRadius(int i) {
        // The taper runs linearly from the full radius at rung 0 to 1 - 0.62 = 0.38 of it at rung
        // 9.
        return (float) (reach() * RUNG_OF_REACH * (1.0 - RUNG_TAPER * i / (RUNGS - 1.0)));
    }

    /** The top rung. */
    private Vec3 apex() {
        return rungAt(RUNGS - 1);
    }

    /** The rail's thickness on this caster's scale. */
    private float railRadius() {
        return (float) (reach() * RAIL_OF_REACH);
    }

    /** Where the settle ring currently sits — at the descending settle height. */
    private Vec3 settleCentre() {
        return stackFoot().add(0, rungGap() * settleRung, 0);
    }

    /** The settle ring's radius — it grows as it descends. */
    private float settleRadius() {
        // k is 0 while the ring sits at the top rung and 1 at the foot, so the radius grows from
        // the top rung's radius to SETTLE_FLARE times it.
        float k = 1f - Math.min(1f, settleRung / (RUNGS - 1f));
        return (float) (rungRadius(RUNGS - 1) * (1.0 + (SETTLE_FLARE - 1.0) * k));
    }

    /**
     * The rail path: a straight leg from below the foot up to the top rung, then a
     * quadratic bow down to the impact point.
     */
    private Vec3[] railPath() {
        Vec3 base = stackFoot();
        double gap = rungGap();
        // The climb starts a little below the lowest rung, so the rail visibly enters the ladder
        // from underneath.
        Vec3 foot = base.subtract(0, gap * 0.45, 0);
        Vec3 top = base.add(0, gap * (RUNGS - 1), 0);
        Vec3 land = impactPoint;
        // The run is at least twice the reach, so a target close to the caster still gets a
        // visible bow instead of a near-vertical drop.
        double run = Math.max(reach() * 2, new Vec3(land.x - top.x, 0, land.z - top.z).length());
        Vec3 bow = top.add(lane.scale(run * 0.45)).add(0, run * BOW_OF_RUN, 0);
        Vec3[] pts = new Vec3[LEG_POINTS + FALL_POINTS];
        for (int i = 0; i < LEG_POINTS; i++) {
            pts[i] = foot.lerp(top, i / (double) (LEG_POINTS - 1));
        }
        // This starts at i = 1 because the curve's first point equals top, which is already the
        // last leg point. That is why the array holds LEG_POINTS + FALL_POINTS points with no
        // duplicate.
        for (int i = 1; i <= FALL_POINTS; i++) {
            double k = i / (double) FALL_POINTS;
            double inv = 1 - k;
            pts[LEG_POINTS + i - 1] = new Vec3(
                inv * inv * top.x + 2 * inv * k * bow.x + k * k * land.x,
                inv * inv * top.y + 2 * inv * k * bow.y + k * k * land.y,
                inv * inv * top.z + 2 * inv * k * bow.z + k * k * land.z);
        }
        return pts;
    }

    /** 0..1 how far the rail has advanced at this time. */
    private float railReveal(float t) {
        if (t < windEnd) {
            return 0;
        }
        if (t >= hitTick) {
            return 1;
        }
        // The rail is revealed linearly from windEnd to hitTick. The divisor is at least 1 so it
        // never divides by zero.
        return Math.max(0, Math.min(1, (t - windEnd) / Math.max(1f, hitTick - windEnd)));
    }

    /** Horizontal unit on the circle at angle {@code a}. */
    private Vec3 around(double a) {
        return new Vec3(Math.cos(a), 0, Math.sin(a));
    }

    @Override
    protected void onTick() {
        reachNow = measureReach(); // keep the ladder sized to the caster, every tick
        // Forks and strands are re-jittered every other tick rather than every frame, so they
        // flicker without strobing.
        if (age % 2 == 0) {
            runSeed = rnd.nextLong();
        }

        if (age == 1) { // activation
            // The caster stays channelled until the hit, and for at least 4 ticks.
            channelSelf(Math.max(4, hitTick));
            sound(stackFoot(), SoundEvents.CONDUIT_ACTIVATE, 0.85f, 0.9f);
            sound(stackFoot(), SoundEvents.BEACON_ACTIVATE, 0.7f, 1.55f);
            traumaNear(0.12f, 36.0);
        }

        // Tuning and the wind-up are exclusive, and each runs inside its own boundary. The rail,
        // strike, count and settle checks below use strict and inclusive bounds so that exactly
        // one of them acts on any tick after windEnd.
        if (age <= tuneEnd) {
            tuneAct();
        } else if (age <= windEnd) {
            windAct();
        }

        if (age > windEnd && age < hitTick) {
            railAct();
        }

        if (age == hitTick) {
            strike();
        }

        if (age > hitTick && age <= countEnd) {
            countAct();
        }

        if (age > countEnd) {
            residueAct();
        }

        if (arcTicks > 0) {
            arcTicks--;
            if (age % ARC_RESEED == 0) {
                reseedBodyArcs();
            }
            // a few motes on the target's body
            for (int i = 0; i < 2; i++) {
                mote(onTargetBody(), jitter(0.07), 6,
                    (float) (victimSpan() * 0.05), CORE, ARC_BLUE, 0f, 0.92f);
            }
        }

        // A fork is dropped once it is older than EARTH_LIFE ticks. drawEarths fades it over the
        // same EARTH_LIFE + 1 span.
        earths.removeIf(e -> age - e.born > EARTH_LIFE);
        for (Mark m : marks) {
            m.heat *= 0.955f;
        }
        // The oldest marks are evicted first, because scorch appends to the end of the list.
        while (marks.size() > MAX_MARKS) {
            marks.remove(0);
        }

        for (int i = 0; i < RUNGS; i++) {
            // This dimming runs after the phase acts, so a rung re-lit this tick still shows at
            // 0.9.
            rungLit[i] *= 0.9f; // rungs dim each tick unless re-lit
        }
        surge *= 0.88f;
        flash *= 0.80f;
        settleGlow *= 0.86f;
    }

    private void tuneAct() {
        // This is the number of rungs that should be lit by now, rising from 1 to RUNGS across the
        // tuning phase. A rung is re-locked only after it has dimmed below 0.05 and only if it was
        // never spent, so each pluck can repeat as the rung fades.
        int want = Math.min(RUNGS, (int) Math.ceil(age * RUNGS / (float) tuneEnd));
        for (int i = 0; i < want; i++) {
            if (rungLit[i] < 0.05f && rungFall[i] == 0f) {
                lockRung(i);
            }
        }
        chord = want / (float) RUNGS;
        // sparks drifting from the caster's body toward the ladder foot
        Vec3 foot = stackFoot();
        for (int i = 0; i < 3; i++) {
            Vec3 from = onCasterBody();
            mote(from, foot.subtract(from).normalize().scale(0.10 + rnd.nextDouble() * 0.08)
                    .add(0, 0.04, 0), 10 + rnd.nextInt(5), (float) (reach() * 0.07),
                rnd.nextBoolean() ? YELLOW : CORE, ARC_BLUE, 0f, 0.96f);
        }
    }

    /** Lights rung {@code i} with a rising pluck and a ring of sparks. */
    private void lockRung(int i) {
        rungLit[i] = 1f;
        surge = Math.max(surge, 0.8f);
        Vec3 at = rungAt(i);
        float pitch = 0.62f + i * 0.14f;
        sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.55f, pitch);
        sound(at, SoundEvents.COPPER_HIT, 0.34f, Math.min(2.0f, 1.1f + i * 0.09f));
        float r = rungRadius(i);
        for (int k = 0; k < 7; k++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            mote(at.add(around(a).scale(r)), around(a).scale(0.03).add(0, 0.02, 0),
                10 + rnd.nextInt(6), (float) (reach() * 0.06), CORE, ARC_BLUE, 0f, 0.93f);
        }
    }

    /** The wind-up: a glow cycles up the rungs, with ground forks and chimes. */
    private void windAct() {
        chord = 1f;
        int step = age - tuneEnd;
        // The glow cycles through rungs 0..9 in order, one rung per tick, and wraps back to the
        // foot.
        int rung = step % RUNGS;
        rungLit[rung] = Math.max(rungLit[rung], 0.85f);
        surge = Math.max(surge, 0.55f);
        Vec3 at = rungAt(rung);
        float r = rungRadius(rung);
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            mote(at.add(around(a).scale(r)), new Vec3(0, 0.10 + rnd.nextDouble() * 0.07, 0)
                .add(jitter(0.03)), 9 + rnd.nextInt(5), (float) (reach() * 0.06),
                YELLOW, ARC_BLUE, 0f, 0.95f);
        }
        // periodic blast, ground forks and rising chime
        if (step % 4 == 0) {
            sound(at, SoundEvents.FIREWORK_ROCKET_BLAST, 0.34f, 1.75f + rnd.nextFloat() * 0.25f);
        }
        // The MAX_EARTHS cap skips new ground forks once the list is full, but the rest of the
        // wind-up carries on.
        if (step % 2 == 0 && earths.size() < MAX_EARTHS) {
            Vec3 floor = casterGround();
            double a = rnd.nextDouble() * Math.PI * 2;
            double far = reach() * (1.2 + rnd.nextDouble() * 1.6);
            Earth e = new Earth();
            e.from = stackFoot().add(jitter(reach() * 0.3));
            e.to = groundAt(floor.x + Math.cos(a) * far, floor.z + Math.sin(a) * far).add(0, 0.1, 0);
            e.seed = rnd.nextLong();
            e.born = age;
            e.power = 0.55f;
            earths.add(e);
            scorch(e.to, (float) (reach() * 0.35), 0.55f);
            sound(e.to, SoundEvents.CHAIN_HIT, 0.38f, 1.4f + rnd.nextFloat() * 0.4f);
        }
        if (step % 7 == 0) {
            sound(stackFoot(), SoundEvents.BEACON_POWER_SELECT, 0.42f, Math.min(2.0f, 1.2f + step * 0.03f));
        }
    }

    /** The rail advances up the ladder and toward the target, lighting rungs as it passes. */
    private void railAct() {
        if (age == windEnd + 1) { // rail launch
            surge = 1f;
            sound(stackFoot(), SoundEvents.CONDUIT_ATTACK_TARGET, 0.95f, 1.3f);
            sound(apex(), SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.7f, 0.95f);
            traumaNear(0.22f, 38.0);
        }
        float reveal = railReveal(age);
        // share of the rail taken by the straight climb leg
        float legShare = (LEG_POINTS - 1) / (float) (LEG_POINTS - 1 + FALL_POINTS);
        int lit = Math.min(RUNGS - 1, (int) (reveal / legShare * RUNGS));
        for (int i = 0; i <= lit; i++) {
            rungLit[i] = 1f;
        }
        // head spark streaming the path
        Vec3[] path = railPath();
        int front = Math.min(path.length - 1, (int) (reveal * (path.length - 1)));
        Vec3 head = path[front];
        for (int i = 0; i < 5; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            mote(head.add(jitter(railRadius())), around(a).scale(0.05 + rnd.nextDouble() * 0.06)
                .add(0, (rnd.nextDouble() - 0.6) * 0.08, 0), 10 + rnd.nextInt(8),
                railRadius() * 0.5f, (i % 2 == 0) ? WHITE : YELLOW, ARC_BLUE, 0.012f, 0.94f);
        }
        if (age % 3 == 0) {
            sound(head, SoundEvents.FIREWORK_ROCKET_BLAST, 0.45f, 1.85f);
        }
    }

    /** The bolt lands: impact, sounds, ground forks, scorch marks and body arcs. */
    private void strike() {
        struck = true;
        flash = 1f;
        surge = 1f;
        // Body arcs last through the whole count, and for at least 8 ticks.
        arcTicks = Math.max(8, countEnd - hitTick);
        reseedBodyArcs();
        strikeTarget(1.9f, AbstractMoveFx.React.CONVULSE);
        traumaNear(1.0f, 46.0);

        Vec3 at = impactPoint;
        sound(at, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.0f, 0.5f);
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.55f);
        sound(at, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0f, 0.62f);
        sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.8f);

        // ground forks radiating from the target, each leaving a scorch mark
        AABB b = victimShell();
        Vec3 under = groundAt(b.getCenter().x, b.getCenter().z);
        for (int i = 0; i < 10; i++) {
            double a = (Math.PI * 2 / 10) * i + rnd.nextDouble() * 0.35;
            double far = Math.max(victimSpan(), reach()) * (1.8 + rnd.nextDouble() * 2.4);
            Earth e = new Earth();
            e.from = b.getCenter();
            e.to = groundAt(under.x + Math.cos(a) * far, under.z + Math.sin(a) * far).add(0, 0.1, 0);
            e.seed = rnd.nextLong();
            e.born = age;
            e.power = 1.25f;
            // Forks beyond the cap are not drawn, but their scorch marks are still laid.
            if (earths.size() < MAX_EARTHS) {
                earths.add(e);
            }
            scorch(e.to, (float) (victimSpan() * 0.55), 1.0f);
        }
        scorch(under, (float) (Math.max(victimSpan(), reach()) * 1.5), 1.0f);

        // spark burst sized to the target
        for (int i = 0; i < 34; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = around(a);
            mote(at.add(jitter(victimSpan() * 0.35)), out.scale(0.14 + rnd.nextDouble() * 0.20)
                .add(0, 0.10 + rnd.nextDouble() * 0.18, 0), 18 + rnd.nextInt(14),
                (float) (victimSpan() * 0.09), (i % 3 == 0) ? WHITE : YELLOW, ARC_BLUE, 0.020f, 0.94f);
        }
        for (int i = 0; i < 9; i++) { // scorch smoke on the ground under the target
            puff(under.add(jitter(victimSpan() * 0.7)).add(0, 0.06, 0),
                jitter(0.04).add(0, 0.05, 0), 28 + rnd.nextInt(14), (float) (victimSpan() * 0.5),
                0.05f, SCORCH, 0.32f, 0.004f, 0.94f);
        }
    }

    /** After the hit, spends the rungs top-down, one stroke each, into the target. */
    private void countAct() {
        int span = Math.max(RUNGS, countEnd - hitTick);
        // This is the number of strokes due so far, starting at 1 on the first count tick. The
        // span is at least RUNGS, so at most one new stroke lands per tick. The while loop catches
        // up if several strokes are due at once.
        int due = Math.min(RUNGS, 1 + (int) ((age - hitTick) * 1.0f * RUNGS / span));
        while (counted < due) {
            // Strokes spend rungs from the top down: stroke 0 takes rung 9 and stroke 9 takes rung
            // 0.
            spendRung(RUNGS - 1 - counted, counted);
            counted++;
        }
        // spent rungs collapse away
        for (int i = 0; i < RUNGS; i++) {
            if (rungFall[i] > 0f && rungFall[i] < 1f) {
                rungFall[i] = Math.min(1f, rungFall[i] + 0.14f);
            }
        }
        // a low convulsion on the body through the count
        if ((age - hitTick) % 4 == 0) {
            strikeTarget(0.45f, AbstractMoveFx.React.CONVULSE);
        }
        if ((age - hitTick) % 5 == 0) {
            sound(victimShell().getCenter(), SoundEvents.COPPER_HIT, 0.30f, 1.55f + rnd.nextFloat() * 0.3f);
        }
    }

    /** Stroke number {@code index}: spends rung {@code rung} into a fork onto the target. */
    private void spendRung(int rung, int index) {
        if (rung < 0 || rung >= RUNGS) {
            return;
        }
        // A small non-zero value marks the rung as spent. The collapse loops only advance rungs
        // that are strictly between 0 and 1.
        rungFall[rung] = 0.01f;
        rungLit[rung] = 1f;
        surge = Math.max(surge, 0.7f - index * 0.05f);
        flash = Math.max(flash, 0.55f - index * 0.04f);

        AABB b = victimShell();
        Earth e = new Earth();
        e.from = rungAt(rung);
        e.to = onTargetBody();
        e.seed = rnd.nextLong();
        e.born = age;
        e.power = 1.10f - index * 0.07f;
        if (earths.size() < MAX_EARTHS) {
            earths.add(e);
        }

        // Each later stroke is pitched 0.14 lower, from 1.95 down to 0.69 at stroke 9. The clamp
        // only matters beyond that.
        float pitch = Math.max(0.55f, 1.95f - index * 0.14f); // descending strike arpeggio
        sound(e.to, SoundEvents.COPPER_HIT, Math.max(0.3f, 0.95f - index * 0.06f), pitch);
        sound(e.to, SoundEvents.PLAYER_ATTACK_CRIT, Math.max(0.24f, 0.8f - index * 0.06f), pitch);
        sound(rungAt(rung), SoundEvents.NOTE_BLOCK_BIT.value(), 0.40f, pitch);
        traumaNear(Math.max(0.06f, 0.30f - index * 0.024f), 34.0);

        Vec3 under = groundAt(b.getCenter().x, b.getCenter().z);
        scorch(under.add(jitter(victimSpan() * 0.8)), (float) (victimSpan() * 0.3), 0.7f);
        for (int i = 0; i < 6; i++) {
            mote(e.to.add(jitter(victimSpan() * 0.2)), jitter(0.09).add(0, 0.05, 0),
                14 + rnd.nextInt(10), (float) (victimSpan() * 0.07), CORE, ARC_BLUE, 0.014f, 0.93f);
        }
    }

    /** The settle: a ring drifts down the ladder, pulsing once at each rung it passes. */
    private void residueAct() {
        // finish collapsing the spent rungs
        for (int i = 0; i < RUNGS; i++) {
            if (rungFall[i] > 0f && rungFall[i] < 1f) {
                rungFall[i] = Math.min(1f, rungFall[i] + 0.14f);
            }
        }
        settling = true;
        settleRung *= settleDrag; // drag RUNGS-1 → near 0 across the settle
        // The ring pulses once per whole rung it crosses. Because settleRung only ever shrinks,
        // each level from 8 down fires at most once.
        int level = Math.max(0, (int) Math.floor(settleRung));
        if (level < lastKnock) { // each newly reached rung pulses once
            knock(level);
            lastKnock = level;
        }
    }

    /** A settle step: glow, a pluck, two ground forks and a few falling sparks. */
    private void knock(int level) {
        settleGlow = Math.max(settleGlow, 0.30f + level * 0.06f);
        Vec3 at = settleCentre();
        float r = settleRadius();
        float pitch = 0.62f + level * 0.14f;

        sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), Math.max(0.14f, 0.20f + level * 0.035f), pitch);

        // two forks to the ground on opposite sides, weaker at lower rungs
        Vec3 floor = casterGround();
        double a = rnd.nextDouble() * Math.PI * 2;
        // The cap is checked before each of the two forks, so only one may be added when the list
        // is nearly full.
        for (int s = 0; s < 2 && earths.size() < MAX_EARTHS; s++) {
            double aa = a + Math.PI * s;
            double far = reach() * (0.95 + rnd.nextDouble() * 0.45);
            Earth e = new Earth();
            e.from = at.add(around(aa).scale(r));
            e.to = groundAt(floor.x + Math.cos(aa) * far, floor.z + Math.sin(aa) * far).add(0, 0.1, 0);
            e.seed = rnd.nextLong();
            e.born = age;
            e.power = Math.max(0.2f, 0.30f + level * 0.045f);
            earths.add(e);
        }
        for (int i = 0; i < 3; i++) {
            double aa = rnd.nextDouble() * Math.PI * 2;
            mote(at.add(around(aa).scale(r)), around(aa).scale(0.02).add(0, -0.05 - rnd.nextDouble() * 0.04, 0),
                12 + rnd.nextInt(7), (float) (reach() * 0.05), CORE, ARC_BLUE, 0.002f, 0.95f);
        }

        if (level == 0) {
            sound(floor, SoundEvents.CONDUIT_DEACTIVATE, 0.55f, 0.85f);
            traumaNear(0.05f, 24.0);
        }
    }

    private void scorch(Vec3 at, float radius, float heat) {
        Mark m = new Mark();
        m.at = groundAt(at.x, at.z);
        m.radius = radius;
        m.heat = heat;
        marks.add(m);
    }

    private void reseedBodyArcs() {
        bodyArcs.clear();
        // fresh endpoint pairs on the target's body surface
        for (int i = 0; i < BODY_ARCS; i++) {
            BodyArc a = new BodyArc();
            // Offsets are stored relative to the target centre, so the arcs follow the target if
            // it moves between reseeds.
            a.fromOff = onTargetBody().subtract(targetCenter);
            a.toOff = onTargetBody().subtract(targetCenter);
            a.seed = rnd.nextLong();
            bodyArcs.add(a);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Once nearly faded nothing is drawn, which skips all geometry work.
        if (fade <= 0.03f) {
            return;
        }
        // Scorch marks are drawn first so that the ladder, rail and forks are layered over them.
        drawMarks(buffer, cam);
        drawStack(buffer, cam, camLeft, camUp, t);
        drawSettle(buffer, cam, t);
        drawRail(buffer, cam, camLeft, camUp, t);
        drawEarths(buffer, cam, camLeft, camUp, t);
        drawBodyArcs(buffer, cam, camLeft, camUp);
        drawImpact(buffer, cam, camLeft, camUp, t);
    }

    /** The rung rings, one per lit rung, with forks between consecutive lit rungs. */
    private void drawStack(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (chord <= 0.01f) {
            return;
        }
        Vec3 foot = stackFoot();
        double gap = rungGap();
        for (int i = 0; i < RUNGS; i++) {
            float lit = rungLit[i];
            if (lit <= 0.02f) {
                continue;
            }
            float fall = rungFall[i];
            if (fall >= 1f) {
                continue;
            }
            Vec3 at = foot.add(0, gap * i, 0);
            float r = rungRadius(i) * (1f - fall);
            float pulse = 0.72f + 0.28f * (float) Math.sin(t * 0.5 + i * 1.1);
            pulse *= 1f + 0.35f * surge;
            // outer deep ring + yellow ring + pale inner rim, nested
            FxGeometry.ringDir(b, cam, at.x, at.y, at.z, UP, r * 1.18f, r * 0.2f,
                DEEP, 0.22f * lit * pulse * fade, 22);
            FxGeometry.ringDir(b, cam, at.x, at.y, at.z, UP, r, r * 0.12f,
                YELLOW, Math.min(0.85f, 0.6f * lit * pulse) * fade, 24);
            FxGeometry.ringDir(b, cam, at.x, at.y, at.z, UP, r * 0.82f, r * 0.06f,
                CORE, 0.85f * lit * fade, 20);

            // fork to the next rung up while that one is lit
            if (i + 1 < RUNGS && rungFall[i + 1] < 1f && rungLit[i + 1] > 0.02f) {
                ladder(b, cam, camLeft, camUp, foot, gap, i, t);
            }
        }
    }

    /** The forks joining rung {@code i} to rung {@code i+1}, re-jittered whenever
     * the run seed changes. */
    private void ladder(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 foot, double gap, int i, float t) {
        Vec3 lower = foot.add(0, gap * i, 0);
        Vec3 upper = foot.add(0, gap * (i + 1), 0);
        float rl = rungRadius(i) * (1f - rungFall[i]);
        float ru = rungRadius(i + 1) * (1f - rungFall[i + 1]);
        float alpha = 0.55f * Math.min(rungLit[i], rungLit[i + 1]) * fade;
        for (int k = 0; k < LADDER_JOINTS; k++) {
            double a = (Math.PI / 2) * k + t * 0.07;
            Vec3 from = lower.add(around(a).scale(rl));
            Vec3 to = upper.add(around(a + 0.5).scale(ru));
            FxGeometry.bolt(b, cam, camLeft, camUp, from, to,
                runSeed + i * 733L + k * 41L, railRadius() * 0.3f, YELLOW, alpha, 4);
        }
    }

    /** The settle: one pulsing ring at the current settle height, plus a floor ring
     * widening as it nears the ground. */
    private void drawSettle(VertexConsumer b, Vec3 cam, float t) {
        if (!settling) {
            return; // only once the count is over
        }
        // gone is 0 while the ring is at the top rung and 1 when it reaches the foot. It fades the
        // ring and widens the floor ring.
        float gone = 1f - Math.min(1f, settleRung / (RUNGS - 1f)); // 0 at the top → 1 at the foot
        float alpha = (0.3f + 0.7f * settleGlow) * (1f - gone * 0.55f) * fade;

        if (alpha > 0.02f) {
            Vec3 at = settleCentre();
            float r = settleRadius();
            float pulse = 0.8f + 0.2f * (float) Math.sin(t * 0.34);
            FxGeometry.ringDir(b, cam, at.x, at.y, at.z, UP, r * 1.14f, r * 0.18f,
                DEEP, 0.26f * alpha * pulse, 22);
            FxGeometry.ringDir(b, cam, at.x, at.y, at.z, UP, r, r * 0.10f,
                YELLOW, Math.min(0.8f, 0.62f * alpha * pulse), 26);
            FxGeometry.ringDir(b, cam, at.x, at.y, at.z, UP, r * 0.86f, r * 0.05f,
                CORE, 0.72f * alpha, 20);
        }

        // the floor ring, widening as the settle nears the ground
        Vec3 floor = casterGround();
        FxGeometry.ring(b, cam, floor.x, floor.y + 0.05, floor.z,
            (float) (reach() * (0.6 + 1.05 * gone)), (float) (reach() * 0.1),
            ARC_BLUE, 0.30f * gone * (1f - gone * 0.35f) * fade, 26);
    }

    /** The rail: glow and core cylinders along the revealed path, with arc strands. */
    private void drawRail(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float reveal = railReveal(t);
        if (reveal <= 0.001f) {
            return;
        }
        // After the strike the rail fades linearly across the count, down to a 15% floor. It stays
        // fully bright until the strike.
        float hold = struck ? Math.max(0.15f, 1f - (t - hitTick) / Math.max(1f, countEnd - hitTick)) : 1f;
        float alpha = hold * fade;
        if (alpha <= 0.02f) {
            return;
        }
        Vec3[] pts = railPath();
        // This is at least one segment, so the loop always draws and pts[last] is valid for the
        // head.
        int last = Math.max(1, (int) (reveal * (pts.length - 1)));
        float r = railRadius();

        for (int i = 0; i < last; i++) {
            Vec3 a = pts[i];
            Vec3 z = pts[i + 1];
            float k = 1f - (i / (float) pts.length) * 0.35f;
            FxGeometry.cylinder(b, cam, a, z, r * 1.5f * k, r * 1.5f * k, 10,
                DEEP, ARC_BLUE, 0.20f * alpha, 0.20f * alpha);
            FxGeometry.cylinder(b, cam, a, z, r * 0.72f * k, r * 0.72f * k, 9,
                YELLOW, CORE, 0.55f * alpha, 0.55f * alpha);
            FxGeometry.segment(b, cam, camLeft, camUp, a, z, r * 0.42f * k, WHITE, 0.95f * alpha);
        }
        // arc strands threading the rail
        for (int s = 0; s < RAIL_STRANDS; s++) {
            long seed = runSeed + s * 9173L;
            for (int i = 0; i < last; i += 2) {
                Vec3 a = pts[i];
                // Each strand spans two points and is clamped at the path end, so the final odd
                // segment still gets covered.
                Vec3 z = pts[Math.min(pts.length - 1, i + 2)];
                FxGeometry.bolt(b, cam, camLeft, camUp, a, z, seed + i * 17L,
                    r * 0.34f, CORE, 0.4f * alpha, 3);
            }
        }
        if (!struck) { // the bright leading head before the strike
            Vec3 head = pts[last];
            FxGeometry.disc(b, cam, head, lane, r * 2.2f, 16, WHITE, ARC_BLUE, 0.85f * alpha, 0f);
            FxGeometry.starBurst(b, cam, camLeft, camUp, head.x, head.y, head.z,
                r * 3.4f, r * 1.1f, 6, ARC_BLUE, WHITE, 0.55f * alpha, t * 0.22f);
        }
    }

    /** Live forks, fading over their short life. */
    private void drawEarths(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Earth e : earths) {
            // Render time is fractional, so a fork fades smoothly between ticks and reaches zero
            // one tick after it is removed.
            float l = 1f - (t - e.born) / (EARTH_LIFE + 1f);
            if (l <= 0f) {
                continue;
            }
            float w = railRadius() * e.power;
            FxGeometry.bolt(b, cam, camLeft, camUp, e.from, e.to, e.seed, w * 1.9f, ARC_BLUE, 0.2f * l * fade, 8);
            FxGeometry.bolt(b, cam, camLeft, camUp, e.from, e.to, e.seed, w * 0.8f, YELLOW, 0.55f * l * fade, 8);
            FxGeometry.bolt(b, cam, camLeft, camUp, e.from, e.to, e.seed, w * 0.32f, WHITE, 0.95f * l * fade, 8);
        }
    }

    /** Ground scorch marks, cooling slowly. */
    private void drawMarks(VertexConsumer b, Vec3 cam) {
        for (Mark m : marks) {
            if (m.heat <= 0.02f) {
                continue;
            }
            FxGeometry.ring(b, cam, m.at.x, m.at.y + 0.04, m.at.z,
                m.radius, m.radius * 0.55f, YELLOW, 0.30f * m.heat * fade, 16);
            FxGeometry.disc(b, cam, m.at.add(0, 0.03, 0), UP, m.radius * 0.7f, 14,
                CORE, SCORCH, 0.28f * m.heat * fade, 0f);
        }
    }

    /** Bolts jumping around the target's body while charged. */
    private void drawBodyArcs(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // While the effect is dying the body arcs are not drawn, even if arcTicks remains.
        if (arcTicks <= 0 || dying) {
            return;
        }
        float w = (float) (victimSpan() * 0.045);
        for (BodyArc a : bodyArcs) {
            Vec3 from = targetCenter.add(a.fromOff);
            Vec3 to = targetCenter.add(a.toOff);
            FxGeometry.bolt(b, cam, camLeft, camUp, from, to, a.seed, w, CORE, 0.85f * fade, 5);
        }
    }

    /** Impact flash: star burst, camera-facing ring and an expanding ground ring. */
    private void drawImpact(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (flash <= 0.03f) {
            return;
        }
        float span = (float) victimSpan();
        Vec3 at = impactPoint;
        // flash decays from 1, so 1 - flash grows from 0 toward 1 and the burst and rings expand
        // as they fade.
        FxGeometry.starBurst(b, cam, camLeft, camUp, at.x, at.y, at.z,
            span * (2.2f + 3.4f * (1f - flash)), span * 0.55f, 8,
            YELLOW, WHITE, 0.9f * flash * fade, t * 0.12f);
        MoveFxDraw.camRing(b, cam, camLeft, camUp, at, span * (0.8f + 3.6f * (1f - flash)),
            span * 0.1f, WHITE, 0.7f * flash * fade, 30);
        // ground ring expanding under the impact point
        Vec3 under = groundAt(at.x, at.z);
        FxGeometry.ring(b, cam, under.x, under.y + 0.06, under.z,
            span * (1.0f + 4.4f * (1f - flash)), span * 0.3f, ARC_BLUE, 0.55f * flash * fade, 28);
    }

    /** Dark tier: dark pools under the scorch marks. */
    @Override
    protected void renderDark(VertexConsumer fogBuffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Mark m : marks) {
            // The threshold here is higher than in drawMarks, so the dark pools vanish before the
            // tinted rings. Adding 0.35 keeps them dark while they are still warm.
            if (m.heat <= 0.05f) {
                continue;
            }
            FxGeometry.disc(fogBuffer, cam, m.at.add(0, 0.02, 0), UP,
                m.radius * 1.15f, 14, SCORCH, SCORCH, 0.42f * Math.min(1f, m.heat + 0.35f) * fade, 0f);
        }
    }
}
