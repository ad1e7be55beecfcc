/*
 * Drives a timed move effect whose phase boundaries are set once in the constructor by scaling a
 * 48-tick nominal schedule to the real duration. Each tick, onTick runs the phases in order: beats
 * that shed scales onto five lanes, a carry while the comb front travels to the target, a one-time
 * strike at abradeAt, a scoring window up to abradeEnd, and at returnAt a hand-off that flies
 * scales back to rings stacked on the caster. The tick side writes the scales, scores, ringArmed
 * and flash fields. renderCore reads them and redraws six layers at render time t through the same
 * timing helpers (front, back, scaleAt). advanceScales runs last each tick, so spin and culling
 * see every state change made earlier in that tick.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Silver wind: five braided lanes comb from the caster to the target, shedding spinning
 * scales on each beat; after the abrade the scales fly back and settle into five rings
 * around the caster.
 */
final class SilverWindFx extends AbstractMoveFx {
    private static final int SILVER = 0xFFD2DAE4, SILVER_DEEP = 0xFF7F8B99, PEARL = 0xFFFFF7FF;
    private static final int SHEEN_BLUE = 0xFFA6C9FF, SHEEN_ROSE = 0xFFFFC2E0, SHEEN_GOLD = 0xFFFFE2A4;
    private static final int WIND_WHITE = 0xFFF4FBFF;

    /**
     * Phase times in nominal ticks of a 48-tick run; beat() rescales each one to the real duration
     * before use.
     */
    private static final int NOMINAL = 48, BEAT_END_N = 16, BEAT_EVERY_N = 4, CARRY_END_N = 32;
    private static final int ABRADE_N = 34, ABRADE_END_N = 40, RETURN_N = 36, LAST_BEAT_N = 46;
    private static final int LANES = 5, LANE_POINTS = 13;
    private static final double LANE_TWIST = 2.2;   // rad around the aim along the run
    private static final double BRAID_TURN = 0.055; // rad/tick the whole braid also turns

    private static final int MAX_SCALES = 54, SHED_PER_BEAT = 7, CARRY_SHED = 2;
    /**
     * MAX_LAG is the furthest a shed scale can trail the front: beat scales lag 0 to 0.32 and
     * carry scales 0.1 to 0.42, so back() ends the braid just behind the last scale.
     */
    private static final double SHED_LAG = 0.32, CARRY_LAG = 0.1, MAX_LAG = SHED_LAG + CARRY_LAG;
    private static final double OVERRUN = 0.5;
    private static final int MAX_SCORES = 9, SCORE_OPEN = 4;
    private static final int SKATE_LANES = 4, SKATE_POINTS = 6;
    private static final double[] SKATE_HEIGHT = {0.32, 0.52, 0.72, 0.52};
    /**
     * RETURN_FLIGHT is the shortest return in ticks, RING_ARM_GAP adds ticks per ring index so
     * rings fill one after another, and RING_SET is the fade-in in ticks once a ring is armed.
     */
    private static final int RINGS = 5, RING_SIDES = 22, RING_ARM_GAP = 2, RETURN_FLIGHT = 2, RING_SET = 2;
    private static final int RETURN_SCALES = 20;
    private static final int FAN_TICKS = 5, FAN_POINTS = 6;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Scale {
        /**
         * Lane scales sit at front minus lag on their lane; once returning they fly from 'from' at
         * leftAt to a seat at ringAngle on ring by arriveAt, and seated ones then orbit that ring.
         */
        int lane; double lag, spin, spinRate; float size; int tint, born; boolean returning, seated;
        int ring, arriveAt, leftAt; double ringAngle; Vec3 from = Vec3.ZERO;
    }

    /**
     * offset is measured from the target centre, along is a unit direction, and len is the full
     * length, reached SCORE_OPEN ticks after born.
     */
    private static final class Score { Vec3 offset, along; double len; int born; }

    private final List<Scale> scales = new ArrayList<>();
    private final List<Score> scores = new ArrayList<>();
    private final double[] lanePhase = new double[LANES];
    private final double[] laneRadius = new double[LANES];
    /**
     * Tick at which ring i first received a seated scale, or -1 while it is empty; indexed by ring
     * number, with LANES and RINGS both five.
     */
    private final int[] ringArmed = new int[LANES];

    private final int beatEnd, beatEvery, carryEnd, abradeAt, abradeEnd, returnAt, lastBeat;
    /**
     * Each flash is set to 1 on its event and decays every tick in onTick; renderers gate on it
     * and scale their alpha by it.
     */
    private float beatFlash, abradeFlash;
    private int beats;
    /**
     * One-shot guards so the strike and the return hand-off each run at most once.
     */
    private boolean abraded, turned;

    SilverWindFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Order matters: carryEnd is capped by abradeAt and beatEnd by carryEnd, so each bound is
        // computed after the one it depends on. With duration 48 this gives beatEnd 16, beatEvery
        // 4, carryEnd 32, abradeAt 34, abradeEnd 40, returnAt 36 and lastBeat 46; with duration 24
        // it gives 8, 2, 15, 16, 20, 18 and 23.
        abradeAt = Math.min(duration - 8, Math.max(8, beat(ABRADE_N)));
        carryEnd = Math.min(abradeAt - 1, Math.max(6, beat(CARRY_END_N)));
        beatEnd = Math.min(carryEnd - 4, Math.max(4, beat(BEAT_END_N)));
        beatEvery = Math.max(2, beat(BEAT_EVERY_N));
        abradeEnd = Math.min(duration - 2, Math.max(abradeAt + 3, beat(ABRADE_END_N)));
        returnAt = Math.max(abradeAt + 2, Math.min(duration - 12, beat(RETURN_N)));
        lastBeat = Math.min(duration - 1, Math.max(returnAt + 2, beat(LAST_BEAT_N)));
        for (int i = 0; i < LANES; i++) {
            // Lanes start evenly spaced about 1.26 rad apart, plus up to 0.3 rad of jitter, with
            // radius factors between 0.55 and 1.05.
            lanePhase[i] = i * (2.0 * Math.PI / LANES) + rnd.nextDouble() * 0.3;
            laneRadius[i] = 0.55 + rnd.nextDouble() * 0.50;
        }
        // -1 marks every ring as unarmed until a scale seats on it.
        for (int i = 0; i < LANES; i++) ringArmed[i] = -1;
    }

    /**
     * Proportional rescale, rounded to the nearest tick and never below 1; with duration 60,
     * beat(16) is 20.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }
    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
    private double floorY() { return targetBox.minY; }
    /**
     * Height of the source point above the target's floor, held between 0.9 and 4.0; ring, fan and
     * return-arc sizes scale with it.
     */
    private double casterSpan() { return Math.max(0.9, Math.min(4.0, source.y - floorY())); }
    /**
     * 0.42 of the larger of target size and caster span, and at least 0.55; lane spread, scale
     * size and ribbon widths follow it.
     */
    private double spanAcross() { return Math.max(0.55, Math.max(targetBox.getSize(), casterSpan()) * 0.42); }

    private Vec3 clampAbove(Vec3 p) {
        // Lifts any point that would sink below 0.12 over the target's floor, keeping lanes and
        // fans out of the ground.
        double floor = floorY() + 0.12;
        return p.y < floor ? new Vec3(p.x, floor, p.z) : p;
    }

    /** Point at fraction {@code u} along a lane: the source-to-impact line, pushed out around
     *  the aim by a twisting angle and a sine swell so the braid bulges mid-run. */
    private Vec3 lanePoint(int lane, double u, float t) {
        // The swell is 0.32 at both ends and 1.2 at the midpoint, so lanes pinch at caster and
        // target; the angle turns LANE_TWIST over the run and BRAID_TURN per tick.
        Vec3 c = source.lerp(impactPoint, u);
        double swell = 0.32 + 0.88 * Math.sin(u * Math.PI);
        double ang = lanePhase[lane] + u * LANE_TWIST + t * BRAID_TURN;
        return clampAbove(c.add(aroundAim(ang).scale(laneRadius[lane] * swell * spanAcross())));
    }

    /** The comb front along the run: eases from caster to target by the abrade, then
     *  overruns past the target until the abrade ends. */
    private float front(float t) {
        // Smoothstep of progress from beatEnd to abradeAt: with duration 48 at t=25, k=9/18=0.5
        // and the front is 0.5; before beatEnd it stays 0.
        float k = clamp01((t - beatEnd) / Math.max(1, abradeAt - beatEnd));
        float s = k * k * (3f - 2f * k);
        if (t <= abradeAt) return s;
        // Past the strike the front runs linearly from 1 to 1+OVERRUN; at t=37 with duration 48 it
        // is 1+3/6*0.5=1.25, and it holds at 1.5 after abradeEnd.
        return 1f + clamp01((t - abradeAt) / Math.max(1, abradeEnd - abradeAt)) * (float) OVERRUN;
    }

    /**
     * Braid tail: trails the front by MAX_LAG and is clamped at the caster.
     */
    private float back(float t) { return Math.max(0f, front(t) - (float) MAX_LAG); }

    private Vec3 ringCenter(int i) {
        // Ring 0 sits 0.82 caster spans below the source and each later ring sits 0.19 spans
        // higher, so ring 4 is 0.06 spans below it.
        return new Vec3(source.x, source.y - casterSpan() * (0.82 - 0.19 * i), source.z);
    }

    /**
     * The middle ring (index 2) is widest at 0.58 spans; each step away shrinks it by 0.045, so
     * rings 0 and 4 are 0.49 spans.
     */
    private float ringRadius(int i) { return (float) (casterSpan() * (0.58 - 0.045 * Math.abs(i - RINGS / 2))); }

    private Vec3 ringSeat(int i, double angle) {
        Vec3 c = ringCenter(i);
        return c.add(Math.cos(angle) * ringRadius(i), 0, Math.sin(angle) * ringRadius(i));
    }

    /** A shard's world position this tick, wherever in its hunt or flight it is. */
    private Vec3 scaleAt(Scale s, float t) {
        // Seated scales drift around their ring at 0.035 rad per tick.
        if (s.seated) return ringSeat(s.ring, s.ringAngle + t * 0.035);
        if (s.returning) {
            // Flight progress from leftAt to arriveAt is smoothstepped; the sine term lifts the
            // path up to 0.30 caster spans at mid-flight and returns to zero on landing.
            float k = clamp01((t - s.leftAt) / Math.max(1, s.arriveAt - s.leftAt));
            float ease = k * k * (3f - 2f * k);
            Vec3 seat = ringSeat(s.ring, s.ringAngle);
            return s.from.lerp(seat, ease).add(0, Math.sin(ease * Math.PI) * casterSpan() * 0.30, 0);
        }
        // Lane scales ride the front minus their lag, held at the caster until the front passes
        // the lag.
        return lanePoint(s.lane, Math.max(0.0, front(t) - s.lag), t);
    }

    private int tint(int roll) {
        return switch (roll % 4) {
            case 0 -> SHEEN_BLUE;
            case 1 -> SHEEN_ROSE;
            case 2 -> SHEEN_GOLD;
            default -> PEARL;
        };
    }

    /** Shed a handful of shards onto random lanes, trailing the comb front by {@code lagBase} and more. */
    private void shed(int count, double lagBase) {
        // Stops early once MAX_SCALES are alive, so late beats and carry ticks may shed fewer
        // scales or none; with duration 48 the four beats add 28 and the carry fills the remaining
        // 26 by about tick 29.
        for (int i = 0; i < count && scales.size() < MAX_SCALES; i++) {
            Scale s = new Scale();
            s.lane = rnd.nextInt(LANES);
            // The random part adds up to SHED_LAG on top of lagBase, so with the bases used here a
            // scale trails by at most MAX_LAG.
            s.lag = lagBase + rnd.nextDouble() * SHED_LAG;
            s.spin = rnd.nextDouble() * Math.PI * 2;
            s.spinRate = (rnd.nextDouble() - 0.5) * 0.55;
            s.size = (float) (spanAcross() * (0.14 + rnd.nextDouble() * 0.12));
            s.tint = tint(rnd.nextInt(4));
            s.born = age;
            scales.add(s);
        }
    }

    @Override protected void onTick() {
        // Flashes decay geometrically: beatFlash falls below the fans' 0.04 cutoff about 11 ticks
        // after a beat, and abradeFlash falls below the skate's 0.03 cutoff after about 24.
        beatFlash *= 0.74f;
        abradeFlash *= 0.86f;
        if (age == 1) {
            channelSelf(carryEnd);
            sound(source, SoundEvents.ELYTRA_FLYING, 0.55f, 0.95f);
            sound(source, SoundEvents.PHANTOM_FLAP, 0.75f, 1.35f);
            sound(source, SoundEvents.AMETHYST_BLOCK_PLACE, 0.5f, 1.85f);
        }
        // Charge phase: gather strength ramps from 0.35 toward 0.85 at beatEnd.
        if (age <= beatEnd) {
            gatherSelf(0.35f + 0.5f * ((float) age / beatEnd));
            // Beats fall on multiples of beatEvery; each sheds seven scales with no base lag and
            // plays a note whose pitch climbs 0.12 per beat.
            if (age % beatEvery == 0) {
                beats++;
                beatFlash = 1f;
                shed(SHED_PER_BEAT, 0);
                sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, 1.45f + beats * 0.12f);
                sound(source, SoundEvents.WOOL_BREAK, 0.28f, 1.7f);
                // Six motes are pushed outward around the aim from half of spanAcross off the
                // source, nudged forward along dir.
                for (int i = 0; i < 6; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                    mote(source.add(out.scale(spanAcross() * 0.5)),
                            out.scale(0.030).add(dir.scale(0.04)).add(jitter(0.02)),
                            10 + rnd.nextInt(6), 0.035f, PEARL, SILVER, 0.002f, 0.95f);
                }
            }
        }
        // Release on the first tick after the beats end.
        if (age == beatEnd + 1) {
            thrustSelf(0);
            sound(source, SoundEvents.BREEZE_WHIRL, 0.65f, 0.85f);
            sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.45f, 1.6f);
        }
        // Carry phase: two trailing scales per tick while the front travels, a glassy tick from
        // one lane's head every third tick, and a mote just behind the front every second tick.
        if (age > beatEnd && age < abradeAt) {
            braceSelf(0.45f);
            shed(CARRY_SHED, CARRY_LAG);
            if (age % 3 == 0) {
                sound(lanePoint(age % LANES, front(age), age), SoundEvents.GLASS_PLACE, 0.16f, 1.75f + rnd.nextFloat() * 0.2f);
            }
            if (age % 2 == 0) {
                int lane = rnd.nextInt(LANES);
                // The mote is kept at least 0.05 along the run so it does not spawn at the source.
                Vec3 at = lanePoint(lane, Math.max(0.05, front(age) - rnd.nextDouble() * 0.25), age);
                mote(at, dir.scale(0.05).add(jitter(0.02)), 9 + rnd.nextInt(5), 0.035f,
                        tint(lane), SILVER, 0, 0.96f);
            }
        }
        // The strike lands once, at abradeAt, the tick the front reaches 1.
        if (age == abradeAt && !abraded) {
            abraded = true;
            abradeFlash = 1f;
            strikeTarget(1.3f, React.SNAP);
            traumaNear(0.7f, 32);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_SWEEP, 0.95f, 1.25f);
            sound(impactPoint, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.9f, 1.5f);
            sound(impactPoint, SoundEvents.GRINDSTONE_USE, 0.8f, 1.35f);
            for (int i = 0; i < 30; i++) { // the shatter-through
                // Adding 0.7 of dir to a sideways direction before normalizing tilts the 30-mote
                // burst into a forward cone through the target.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(dir.scale(0.7)).normalize();
                mote(impactPoint.add(jitter(targetBox.getSize() * 0.25)),
                        out.scale(0.16 + rnd.nextDouble() * 0.28), 12 + rnd.nextInt(10), 0.045f,
                        rnd.nextBoolean() ? WIND_WHITE : tint(i), SILVER_DEEP, 0.004f, 0.95f);
            }
        }
        // Scoring window: one score per tick, up to MAX_SCORES; with duration 48, ticks 34 to 40
        // cut seven.
        if (age >= abradeAt && age <= abradeEnd) {
            pressTarget(0.35f);
            cutScore();
            if (age % 2 == 0) {
                sound(impactPoint, SoundEvents.NOTE_BLOCK_BIT.value(), 0.14f, 1.9f);
                Vec3 out = dir.add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.5)).normalize();
                mote(impactPoint.add(dir.scale(targetBox.getSize() * 0.55)),
                        out.scale(0.12 + rnd.nextDouble() * 0.16), 14 + rnd.nextInt(8), 0.04f,
                        PEARL, SILVER, 0.006f, 0.96f);
            }
        }
        // Hand-off: the channel covers the remaining ticks, at least six, and sendHome redirects
        // scales toward the rings.
        if (age == returnAt && !turned) {
            turned = true;
            channelSelf(Math.max(6, duration - returnAt));
            sound(source, SoundEvents.BREEZE_WHIRL, 0.55f, 1.45f);
            sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6f, 1.15f);
            sendHome();
        }
        for (Scale s : scales) { // the rings forming, a ring at a time
            // A scale seats on the first tick at or after arriveAt. The first scale to seat on a
            // ring arms it, which starts the ring's fade-in in statRings and plays a bell whose
            // pitch rises with the ring index. Arrivals are staggered by ring, so ring 0 arms
            // first.
            if (s.returning && !s.seated && age >= s.arriveAt) {
                s.seated = true;
                if (ringArmed[s.ring] < 0) {
                    ringArmed[s.ring] = age;
                    sound(ringCenter(s.ring), SoundEvents.NOTE_BLOCK_BELL.value(), 0.34f, 0.95f + s.ring * 0.16f);
                }
            }
        }
        // Every third tick after the hand-off, a random ring index gets a drifting mote at its
        // seat, but only if that ring is armed; the index is drawn from LANES, which equals RINGS.
        if (age > returnAt && age % 3 == 0) {
            int i = rnd.nextInt(LANES);
            if (ringArmed[i] >= 0) {
                mote(ringSeat(i, rnd.nextDouble() * Math.PI * 2), jitter(0.012),
                        12 + rnd.nextInt(6), 0.030f, PEARL, SILVER, -0.001f, 0.96f);
            }
        }
        if (age == lastBeat) sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 1.75f);
        // Runs after all phase logic, so scales seated or sent home this tick spin and are culled
        // with their new state.
        advanceScales();
    }

    private void cutScore() {
        // The cap holds the score count at nine however long the window runs.
        if (scores.size() >= MAX_SCORES) return;
        double a = rnd.nextDouble() * Math.PI * 2;
        Vec3 o = aroundAim(a);
        double hx = targetBox.getXsize() * 0.5, hy = targetBox.getYsize() * 0.5, hz = targetBox.getZsize() * 0.5;
        Score s = new Score();
        // Scaling a unit direction by per-axis half extents and then by 1.06 places the score's
        // base just outside the target's box.
        s.offset = new Vec3(o.x * hx, o.y * hy, o.z * hz).scale(1.06); // graze the hull
        // Points mostly along the attack, leaning a quarter toward the offset.
        s.along = dir.add(o.scale(0.25)).normalize();
        // 0.45 to 0.9 of the larger horizontal half-extent, treating that extent as at least 0.3
        // for small targets.
        s.len = Math.max(0.3, Math.max(hx, hz)) * (0.45 + rnd.nextDouble() * 0.45);
        s.born = age;
        scores.add(s);
    }

    private void sendHome() {
        int seated = 0;
        // Converts scales in list order, oldest first, up to twenty; the rest stay on their lanes
        // and are culled after the overrun.
        for (Scale s : scales) {
            if (seated >= RETURN_SCALES) break;
            // Position is read before the flags change, so the flight starts where the scale sits
            // on its lane.
            Vec3 was = scaleAt(s, age);
            s.returning = true;
            s.leftAt = age;
            // Round-robin over rings: scale n goes to ring n%5 and arrives 2+2*(n%5) ticks after
            // the hand-off, so ring 4's scales land 8 ticks after ring 0's.
            s.arriveAt = age + RETURN_FLIGHT + (seated % RINGS) * RING_ARM_GAP;
            s.ring = seated % RINGS;
            s.ringAngle = rnd.nextDouble() * Math.PI * 2;
            s.from = was;
            seated++;
        }
        // Top up to twenty returning scales with fresh ones launched from the impact point.
        for (int i = 0; i < RETURN_SCALES - seated && scales.size() < MAX_SCALES; i++) {
            Scale s = new Scale();
            s.lane = rnd.nextInt(LANES);
            s.returning = true;
            s.leftAt = age;
            // The counter restarts at 0, so new scales are dealt to rings starting from ring 0
            // again; they are returning from birth and never ride a lane.
            s.arriveAt = age + RETURN_FLIGHT + (i % RINGS) * RING_ARM_GAP;
            s.ring = i % RINGS;
            s.ringAngle = rnd.nextDouble() * Math.PI * 2;
            // New scales start scattered around the impact point, within 0.3 of the target's size.
            s.from = impactPoint.add(jitter(targetBox.getSize() * 0.3));
            s.spin = rnd.nextDouble() * Math.PI * 2;
            s.spinRate = (rnd.nextDouble() - 0.5) * 0.5;
            s.size = (float) (spanAcross() * 0.13);
            s.tint = tint(i);
            s.born = age;
            scales.add(s);
        }
    }

    private void advanceScales() {
        Iterator<Scale> it = scales.iterator();
        while (it.hasNext()) {
            Scale s = it.next();
            // Spin advances once per tick here; flakes extrapolates between ticks using spinRate.
            s.spin += s.spinRate;
            // Seated scales lose 8% of their spin rate per tick. After abradeEnd the front holds
            // 1.5, so any lane scale not sent home has front minus lag of at least 1.08 and is
            // dropped.
            if (s.seated) s.spinRate *= 0.92;
            else if (!s.returning && age > abradeEnd && (front(age) - s.lag) >= 1f) it.remove();
        }
    }

    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Layers are drawn in this order each frame from state set during ticks, all at the same
        // render time t.
        wingFans(buffer, cam, camLeft, camUp, t);
        braid(buffer, cam, camLeft, camUp, t);
        flakes(buffer, cam, t);
        abrasion(buffer, cam, t);
        skate(buffer, cam, camLeft, camUp, t);
        statRings(buffer, cam, camLeft, camUp, t);
    }

    /** Phasing silver wings fanned from the shoulders, flaring on each driving beat. */
    private void wingFans(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Fans show only while a beat flash is still visible and until FAN_TICKS past the last
        // beat.
        if (beatFlash <= 0.04f || t > beatEnd + FAN_TICKS) return;
        double span = casterSpan();
        Vec3[] pts = new Vec3[FAN_POINTS];
        // s is the side, -1 or +1, turning the fin a quarter turn either way around the aim.
        for (int s = -1; s <= 1; s += 2) {
            for (int blade = 0; blade < 2; blade++) { // an outer and an inner fin per side
                double lift = 0.30 + blade * 0.35;
                for (int k = 0; k < FAN_POINTS; k++) {
                    double u = k / (double) (FAN_POINTS - 1);
                    // Each point reaches 0.2 to 0.95 spans sideways, sweeps back by 0.55 spans
                    // times u squared, and arches up by lift times sin(πu) from a base 0.12 spans
                    // below the source.
                    pts[k] = source.add(aroundAim(Math.PI / 2 * s).scale(span * (0.20 + 0.75 * u)))
                            .subtract(dir.scale(span * 0.55 * u * u))
                            .add(0, span * lift * Math.sin(u * Math.PI) - span * 0.12, 0);
                    pts[k] = clampAbove(pts[k]); // keep the fans above the floor
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (span * 0.16), (float) (span * 0.02),
                        SILVER, PEARL, 0.45f * beatFlash * fade, 0f);
            }
        }
    }

    /** The five braided lanes, drawn head to tail as the comb cuts from self to foe. */
    private void braid(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The head is capped at the target, so the overrun never draws lanes past it. The tail
        // keeps moving, so the braid shrinks and disappears once the tail reaches 0.98, at front
        // 1.40, about tick 38.8 with duration 48.
        float head = Math.min(1f, front(t));
        float tail = back(t);
        if (head - tail <= 0.02f) return;
        Vec3[] pts = new Vec3[LANE_POINTS];
        for (int lane = 0; lane < LANES; lane++) {
            for (int k = 0; k < LANE_POINTS; k++) {
                // Thirteen samples, evenly spaced between tail and head, on each lane.
                double u = tail + (head - tail) * k / (double) (LANE_POINTS - 1);
                pts[k] = lanePoint(lane, u, t);
            }
            float w = (float) (spanAcross() * 0.26);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.35f, w,
                    SILVER_DEEP, tint(lane), 0.10f * fade, 0.42f * fade);
        }
        // The shared tether along the straight source-to-impact line.
        for (int k = 0; k < LANE_POINTS; k++) {
            double u = tail + (head - tail) * k / (double) (LANE_POINTS - 1);
            pts[k] = clampAbove(source.lerp(impactPoint, u));
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (spanAcross() * 0.05),
                (float) (spanAcross() * 0.13), WIND_WHITE, PEARL, 0.25f * fade, 0.60f * fade);
    }

    private void flakes(VertexConsumer buffer, Vec3 cam, float t) {
        for (Scale s : scales) {
            // Skips scales born after the render time.
            if (t < s.born) continue;
            Vec3 at = scaleAt(s, t);
            // Spin is extrapolated from the last tick by the elapsed render time.
            double spin = s.spin + s.spinRate * Math.max(0f, t - age);
            // The axis blends an around-aim direction with dir through the cosine and sine of 0.7
            // times spin, so the shard tumbles; UP is the fallback when the blend collapses to
            // near zero.
            Vec3 axis = aroundAim(spin).scale(Math.cos(spin * 0.7)).add(dir.scale(Math.sin(spin * 0.7)));
            if (axis.lengthSqr() < 1.0e-6) axis = UP;
            axis = axis.normalize().scale(s.size);
            float alpha = (s.seated ? 0.85f : 0.95f) * fade; // seated scales a little dimmer
            FxGeometry.shard(buffer, cam, at.subtract(axis), at.add(axis), s.size * 0.30f,
                    s.tint, PEARL, alpha);
            if (!s.seated) // a faint trailing whisp on the road, gone once seated
                FxGeometry.shard(buffer, cam, at.add(axis.scale(0.2)), at.subtract(axis.scale(1.1)), s.size * 0.12f,
                        SILVER, WIND_WHITE, 0.45f * fade);
        }
    }

    private void abrasion(VertexConsumer buffer, Vec3 cam, float t) {
        for (Score s : scores) {
            // Each score opens over SCORE_OPEN ticks from birth; nearly closed scores are skipped.
            float open = clamp01((t - s.born) / SCORE_OPEN);
            if (open <= 0.02f) continue;
            // Fades linearly from 1 at abradeAt to 0 at duration; with duration 48 at t=44 this is
            // 4/14, about 0.29.
            float left = clamp01((duration - t) / Math.max(1, duration - abradeAt));
            Vec3 at = targetCenter.add(s.offset);
            Vec3 tip = at.add(s.along.scale(s.len * open));
            // A thin bright core and a wider, fainter sheath are drawn along the same segment.
            FxGeometry.cylinder(buffer, cam, at, tip, (float) (s.len * 0.055), (float) (s.len * 0.012),
                    5, WIND_WHITE, PEARL, 0.85f * left * fade, 0f);
            FxGeometry.cylinder(buffer, cam, at, tip, (float) (s.len * 0.12), (float) (s.len * 0.03),
                    5, SILVER, SHEEN_BLUE, 0.30f * left * fade, 0f);
        }
    }

    /** The skate: four arcs sweeping around the target's hull after the abrade. */
    private void skate(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (abradeFlash <= 0.03f) return;
        // Radius is 0.55 of the larger horizontal extent, and at least 0.35.
        double r = Math.max(0.35, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.55);
        Vec3 in = impactPoint.subtract(targetCenter);
        // Arcs start at the impact point's bearing around the target centre, or at angle 0 if the
        // impact point sits straight above or below it.
        double a0 = in.horizontalDistanceSqr() > 1.0e-6 ? Math.atan2(in.z, in.x) : 0;
        float alpha = 0.50f * abradeFlash * fade;
        // run grows from 0.25 to 1 over the abrade window, so each arc sweeps from a quarter of a
        // half-turn up to a full half-turn.
        float run = 0.25f + 0.75f * clamp01((t - abradeAt) / Math.max(1, abradeEnd - abradeAt));
        Vec3[] pts = new Vec3[SKATE_POINTS];
        for (int lane = 0; lane < SKATE_LANES; lane++) {
            // Even lanes turn one way and odd lanes the other.
            int turn = lane % 2 == 0 ? 1 : -1;
            // Each arc starts at its SKATE_HEIGHT fraction of the box height and drops a tenth of
            // that height by its end.
            double y0 = targetBox.minY + targetBox.getYsize() * SKATE_HEIGHT[lane];
            double drop = targetBox.getYsize() * 0.10;
            for (int k = 0; k < SKATE_POINTS; k++) {
                double u = k / (double) (SKATE_POINTS - 1);
                double ang = a0 + turn * Math.PI * u * run;
                pts[k] = new Vec3(targetCenter.x + Math.cos(ang) * r, y0 - drop * u, targetCenter.z + Math.sin(ang) * r);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (spanAcross() * 0.18), 0.02f,
                    PEARL, SILVER_DEEP, alpha, alpha * 0.4f);
        }
    }

    private void statRings(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (int i = 0; i < RINGS; i++) {
            if (ringArmed[i] < 0) continue;
            // The ring fades in over RING_SET ticks from the tick it was armed.
            float set = clamp01((t - ringArmed[i]) / RING_SET);
            if (set <= 0.02f) continue;
            Vec3 c = ringCenter(i);
            float r = ringRadius(i);
            float alpha = 0.55f * set * fade;
            Vec3 prev = MoveFxDraw.onFlatRing(c, r, 0);
            // Twenty-two cylinder segments join equal angle steps around the ring, closing back at
            // 2π.
            for (int k = 1; k <= RING_SIDES; k++) {
                Vec3 next = MoveFxDraw.onFlatRing(c, r, 2 * Math.PI / RING_SIDES * k);
                FxGeometry.cylinder(buffer, cam, prev, next, r * 0.035f, r * 0.035f, 4,
                        SILVER, tint(i), alpha, alpha * 0.7f);
                prev = next;
            }
            // A camera-facing halo just outside the ring, at 1.04 times its radius.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, r * 1.04f, r * 0.02f,
                    PEARL, 0.30f * set * fade, RING_SIDES);
        }
    }
}
