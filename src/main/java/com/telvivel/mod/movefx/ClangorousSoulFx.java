package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Self FX for Clangorous Soul: rings of scales stand up around the caster, a
 * gold gauge ring around the waist is bitten away in three steps, the scales
 * chime faster and throw stat-coloured waves during resonance, and a bright
 * shell settles over the caster at the end.
 */
final class ClangorousSoulFx extends AbstractSelfFx {

    // Palette: steel scales, deep scale shadow, gold gauge.
    private static final int SCALE_BODY = 0xFF7B3FC4, SCALE_DEEP = 0xFF2A1046;
    private static final int STEEL = 0xFFCBD9EA, WHITE = 0xFFF6FAFF;
    private static final int GOLD = 0xFFFFD273, GOLD_PALE = 0xFFFFF0C0, GOLD_DULL = 0xFF7A6234;
    /** Stat colours cycled by the scales and the resonance waves. */
    private static final int[] SOUL_STAT = {0xFFFF7A3C, 0xFFFFD34A, 0xFF6ED2FF, 0xFFB98CFF, 0xFF7BF08A};

    // Authored timeline (ticks out of AUTHORED, rescaled to the actual duration):
    //   [  0.. 16] raise     (scales stand up)
    //   [ 18]      bite 0    [ 23] bite 1    [ 28] bite 2   (the cost eats the gauge)
    //   [ 30.. 42] resonance (chime quickens, waves spread out)
    //   [ 52]      move ends
    private static final int AUTHORED = 52;
    private static final int RAISE_END = 16;
    private static final int[] BITE = { 18, 23, 28 };

    // ── Derived beat boundaries (authored → duration) ────────────────────────
    private final int raiseEnd;        // raise ends, cost begins
    private final int costEnd;         // last bite has landed
    private final int resonance;       // scales switch to stat colours
    private final int resonanceEnd;    // resonance ends, armour phase begins
    private final int moveEnd;         // scales have settled back down
    private final int[] biteTick = new int[BITE.length];

    // ── Scales: RANKS rings of PER_RANK scales each ──────────────────────────
    private static final int RANKS = 4, PER_RANK = 7, SCALES = RANKS * PER_RANK;
    /** Number of stat colours cycled through. */
    private static final int STATS = 5;
    private static final double SCALE_TILT = 0.4;     // upward component of a scale's outward direction
    private final int[] struck = new int[SCALES];     // age each scale last chimed (-16 default)
    /** Shiver phase per scale. */
    private final double[] wobble = new double[SCALES];

    // ── Gauge ring ───────────────────────────────────────────────────────────
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final int GAUGE_SEGS = 18, GAUGE_SIDES = 5;
    private static final double GAUGE_FULL = Math.PI * 2;
    private static final double BITE_SPAN = 0.6981317007977318;   // each bite swallows 40° of arc

    // ── Splinters broken off the gauge ───────────────────────────────────────
    private static final int SPLINTERS = 8, SPLINTER_LIFE = 16, MAX_SPLINTERS = 26;
    private static final int FLASH_LIFE = 5; // spark glint lifetime in ticks

    // ── Chime cadence: interval shrinks from slow to fast ────────────────────
    private static final int CHIME_SLOW = 5;
    private static final int CHIME_FAST = 2;
    private static final int CHIME_FLASH = 4; // ticks a struck scale stays lit

    private record Spark(Vec3 at, int born) {}

    /** A resonance wave spreading from the body. {@code tone} indexes {@link #SOUL_STAT}. */
    private static final int MAX_WAVES = 8, WAVE_LIFE = 9;

    private record Wave(int born, int tone) {}

    private static final class Splinter {
        Vec3 pos, vel, axis;
        int born, life;
        float length;
    }

    private final List<Splinter> splinters = new ArrayList<>();
    private final List<Spark> sparks = new ArrayList<>();
    private final List<Wave> waves = new ArrayList<>();
    private int chimed, nextChime = CHIME_FAST, bites, wavesThrown;
    private float ringBeat, bright; // chime pulse, decaying each tick; armour brightness
    private boolean bedLaid;

    ClangorousSoulFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        raiseEnd = beat(RAISE_END);
        for (int i = 0; i < BITE.length; i++) {
            biteTick[i] = beat(BITE[i]);
        }
        // Short durations can round bites onto the same tick, so the cost phase always runs at
        // least one tick past the last bite. The phases are clamped to stay in order: costEnd <=
        // resonance <= resonanceEnd.
        costEnd = Math.max(biteTick[BITE.length - 1] + 1, beat(30));
        resonance = Math.max(costEnd, beat(30));
        // Resonance lasts at least 4 ticks even when rounding would squash it.
        resonanceEnd = Math.max(resonance + 4, beat(42));
        // Capped at duration so the scales finish settling before the effect ends; if resonanceEnd
        // + 4 is past duration, they are still partway down when it ends.
        moveEnd = Math.min(duration, Math.max(resonanceEnd + 4, beat(AUTHORED)));
        for (int i = 0; i < SCALES; i++) {
            // Every scale starts 16 ticks in the past so flash() is 0 for all of them until they
            // are first struck; flash reaches 0 once age - struck >= CHIME_FLASH.
            struck[i] = -16;
            wobble[i] = rnd.nextDouble() * Math.PI * 2;
        }
    }

    private int beat(int authored) {
        // Rescales an authored tick to this effect's duration, never below 1. For a duration of
        // 26, beat(18) = round(26*18/52) = 9.
        return Math.max(1, Math.round(duration * authored / (float) AUTHORED));
    }

    private static float clamp01(float value) {
        return value < 0 ? 0 : (value > 1 ? 1 : value);
    }

    private static float ease(float x) { // smoothstep
        float c = clamp01(x);
        return c * c * (3 - 2 * c);
    }

    private float waist() {
        // Uses the wider horizontal extent of the body, with a floor of 0.35 so thin bodies still
        // get a readable ring.
        return (float) Math.max(0.35, Math.max(body().getXsize(), body().getZsize()) * 0.55);
    }

    // ── Scales: ranks climb the body, each rank rotated off the last ─────────

    private static int rankOf(int s) {
        return s / PER_RANK;
    }

    private double scaleYaw(int s) {
        // 7 scales spaced 2π/7 apart. Each rank is turned a further 0.24 rad so the scales don't
        // stack vertically.
        double spiral = (s % PER_RANK) * (Math.PI * 2 / PER_RANK);
        return spiral + rankOf(s) * 0.24; // low-pitch spiral — each rank turns off the last
    }

    private double scaleHeight(int s) {
        // Rank 0 sits at 20% of the height and rank 3 at 80%.
        return feet().y + height() * (0.20 + 0.20 * rankOf(s)); // waist..shoulder, rank by rank
    }

    private Vec3 scaleSeat(int s) {
        double yaw = scaleYaw(s);
        double rx = Math.max(0.30, body().getXsize() * 0.5) * 1.06;
        double rz = Math.max(0.30, body().getZsize() * 0.5) * 1.06;
        return new Vec3(center().x + Math.cos(yaw) * rx, scaleHeight(s), center().z + Math.sin(yaw) * rz);
    }

    /** Outward direction the scale points: along its yaw, tilted upward. */
    private Vec3 scaleOut(int s) {
        double yaw = scaleYaw(s);
        return new Vec3(Math.cos(yaw), SCALE_TILT, Math.sin(yaw)).normalize();
    }

    /** How far the scales stand up: eases in over the raise, eases back down after resonance. */
    private float standing(float age) {
        // raiseEnd is at least 1, so this never divides by zero. The settle eases down from
        // resonanceEnd over the remaining ticks to moveEnd.
        float up = ease(age / raiseEnd);
        if (age < resonanceEnd) {
            return up;
        }
        return up * (1 - ease((age - resonanceEnd) / Math.max(1, moveEnd - resonanceEnd)));
    }

    private float flash(int s, float age) {
        return Math.max(0, 1 - (age - struck[s]) / (float) CHIME_FLASH);
    }

    private float scaleLength(int s) {
        // The (s*7)%5 term gives a fixed per-scale length factor between 0.85 and 1.09, so scales
        // vary without randomness.
        return (float) (height() * 0.13 * (0.85 + 0.30 * ((s * 7) % 5) / 5.0));
    }

    /** Base and tip of a scale, swinging from laid flat to pointing outward. */
    private Vec3[] scaleEnds(int s, float age) {
        Vec3 seat = scaleSeat(s);
        Vec3 out = scaleOut(s);
        float standing = standing(age);
        float len = scaleLength(s);
        double shiver = 0.05 * Math.sin(age * 0.9 + wobble[s]) * standing;
        // Start laid flat along the body, swing to point outward.
        double yaw = scaleYaw(s);
        // The tangent to the ring, tilted slightly up. This is the pose of a scale lying flat
        // along the body.
        Vec3 lay = new Vec3(-Math.sin(yaw), 0.10, Math.cos(yaw)).normalize();
        // Blend from lying flat to pointing out. The base sits 18% of the length inward of the
        // seat.
        Vec3 axis = lay.scale(1 - standing).add(out.scale(standing)).normalize();
        Vec3 base = seat.subtract(axis.scale(len * 0.18));
        // A struck scale grows by up to 25%, and the shiver adds up to 5% while standing.
        Vec3 tip = base.add(axis.scale(len * (1.0 + shiver + 0.25 * flash(s, age))));
        return new Vec3[]{ base, tip };
    }

    // ── Gauge: a gold ring that loses a piece with each bite ─────────────────

    /** Full ring — each bite removes {@link #BITE_SPAN} (= 2π/9) of arc, counting down from 2π. */
    private double gaugeSpan() {
        return GAUGE_FULL - BITE_SPAN * bites;
    }

    private double gaugeY() {
        return feet().y + height() * 0.55;
    }

    private float gaugeRadius() {
        return waist() * 1.20f;
    }

    private Vec3 gaugePoint(double a) {
        return new Vec3(center().x + Math.cos(a) * gaugeRadius(), gaugeY(), center().z + Math.sin(a) * gaugeRadius());
    }

    /** A bite: the end of the gauge breaks off into splinters. */
    private void bite(int index) {
        // The span is read before bites++, so splinters come off the arc that is about to vanish,
        // from the current end back by BITE_SPAN.
        double from = gaugeSpan();
        // Splinters are capped at MAX_SPLINTERS, so a bite may spawn fewer than SPLINTERS. The
        // sounds and motes below still play.
        for (int k = 0; k < SPLINTERS && splinters.size() < MAX_SPLINTERS; k++) {
            double f = k / (double) SPLINTERS;
            double a = from - BITE_SPAN * f; // along the arc being removed
            Vec3 at = gaugePoint(a);
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Splinter s = new Splinter();
            s.pos = at;
            s.vel = out.scale(0.10 + rnd.nextDouble() * 0.09).add(0, 0.06 + rnd.nextDouble() * 0.05, 0);
            s.axis = out.add(0, 0.5, 0).normalize();
            s.born = age;
            s.life = SPLINTER_LIFE + rnd.nextInt(7);
            s.length = (float) (waist() * (0.22 + rnd.nextDouble() * 0.16));
            splinters.add(s);
        }
        // After 3 bites the span is 2π - 3*(2π/9) = 4π/3, so two thirds of the ring remains.
        bites++;
        sound(center(), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.6f, 1.0f + index * 0.18f);
        // A bell rings as the piece breaks off.
        sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.50f, 1.3f + index * 0.20f);
        sound(center(), SoundEvents.CHAIN_BREAK, 0.45f, 0.85f - index * 0.08f);
        traumaNear(0.14f, 16.0);
        for (int k = 0; k < 10; k++) {
            mote(gaugePoint(from - BITE_SPAN * rnd.nextDouble()),
                    jitter(0.05).add(0, 0.05, 0), 12 + rnd.nextInt(6), 0.045f * scale,
                    GOLD_PALE, GOLD, 0.004f, 0.94f);
        }
    }

    private void advanceSpent() {
        for (Iterator<Splinter> it = splinters.iterator(); it.hasNext(); ) {
            Splinter s = it.next();
            s.pos = s.pos.add(s.vel);
            s.vel = s.vel.scale(0.9).add(0, -0.004, 0);
            // Age is counted from spawn against a per-splinter life of 16..22 ticks. A spent
            // splinter leaves a spark at its last position.
            if (age - s.born >= s.life) {
                sparks.add(new Spark(s.pos, age));
                // Each spent splinter dissolves with a tick.
                sound(s.pos, SoundEvents.NOTE_BLOCK_BIT.value(), 0.16f, 1.8f);
                it.remove();
            }
        }
        sparks.removeIf(p -> age - p.born() > FLASH_LIFE);
    }

    @Override
    protected void onTick() {
        // Decays the chime pulse every tick before a new chime can reset it to 1.
        ringBeat *= 0.78f;
        // Expired waves are dropped before the MAX_WAVES check below, so old waves free their
        // slots.
        waves.removeIf(w -> age - w.born() >= WAVE_LIFE); // drop expired waves
        // Runs once. The caster is held in a channel up to resonanceEnd.
        if (age == 1) {
            // Keep the caster channelling until resonance ends.
            channelSelf(resonanceEnd);
            sound(center(), SoundEvents.CHAIN_PLACE, 0.7f, 0.95f);
            sound(center(), SoundEvents.COPPER_PLACE, 0.5f, 0.8f);
            sound(feet(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.4f, 0.7f);
        }

        // Scales chime one after another, quickening over the move.
        if (age >= nextChime && age < moveEnd) {
            // Scales are struck in index order and wrap around after all SCALES. Rank 0 goes
            // first, then each rank up.
            int s = chimed % SCALES;
            struck[s] = age;
            chimed++;
            ringBeat = 1;
            // During resonance each chime throws a wave, cycling through the stat colours.
            if (age > costEnd && age <= resonanceEnd && waves.size() < MAX_WAVES) {
                waves.add(new Wave(age, wavesThrown % STATS));
                wavesThrown++;
            }
            // rise goes from 0 to 1 over the first resonanceEnd ticks and drives volume, pitch and
            // cadence.
            float rise = clamp01(age / (float) resonanceEnd);
            Vec3[] ends = scaleEnds(s, age);
            Vec3 at = ends[1];
            // Each chime: a bell, with a copper strike on every third scale.
            sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.16f + 0.10f * rise,
                    1.10f + (s % PER_RANK) * 0.08f + rankOf(s) * 0.05f);
            if (s % 3 == 0) {
                sound(at, SoundEvents.COPPER_HIT, 0.14f, 1.2f + rise * 0.5f);
            }
            mote(at, scaleOut(s).scale(0.03).add(0, 0.02, 0), 8 + rnd.nextInt(4),
                    0.035f * scale, STEEL, SCALE_BODY, 0, 0.93f);
            // Chime interval shrinks from CHIME_SLOW towards CHIME_FAST as resonance nears.
            nextChime = age + Math.max(2, CHIME_SLOW - (int) (rise * (CHIME_SLOW - CHIME_FAST)));
        }

        // The phases run in order, and each branch returns after advancing splinters, so only one
        // phase's work runs per tick.
        if (age <= raiseEnd) {
            // Raise: the scales stand up.
            gatherSelf(0.75f);
            if (age % 4 == 0) {
                sound(center(), SoundEvents.CHAIN_HIT, 0.22f, 1.0f + rnd.nextFloat() * 0.5f);
            }
            advanceSpent();
            return;
        }

        if (age <= costEnd) {
            // Cost: the gauge is bitten at each bite tick.
            braceSelf(0.80f);
            for (int i = 0; i < biteTick.length; i++) {
                // Only the next unbitten index can fire, and only one bite per tick. A bite whose
                // tick was skipped therefore lands on a later tick, and three bites never land on
                // the same tick.
                if (bites == i && age >= biteTick[i]) {
                    bite(i);
                    break;
                }
            }
            advanceSpent();
            return;
        }

        if (age <= resonanceEnd) {
            // Resonance: one burst on entry, then a steady chime.
            braceSelf(0.55f);
            // bedLaid makes the resonance burst fire only on the first resonance tick.
            if (!bedLaid) {
                bedLaid = true;
                swaySelf(2, 8f);
                sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.55f, 0.90f);
                sound(center(), SoundEvents.BEACON_ACTIVATE, 0.45f, 1.5f);
                sound(feet(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.50f, 0.6f);
                traumaNear(0.20f, 18.0);
                for (int i = 0; i < 20; i++) { // stat-coloured motes off the body
                    mote(onBody(), jitter(1.0).normalize().scale(0.05 + rnd.nextDouble() * 0.05),
                            16 + rnd.nextInt(8), 0.05f * scale, SOUL_STAT[i % STATS], WHITE, -0.002f, 0.96f);
                }
            }
            if (age % 6 == 0) {
                sound(center(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.24f, 1.20f + (age / 6 % STATS) * 0.14f);
            }
            bright = Math.min(1, bright + 0.05f);
            advanceSpent();
            return;
        }

        // Armour: the shell brightens and the scales settle.
        bright = Math.min(1, bright + 0.08f);
        // Fires once, on the first tick after resonance.
        if (age == resonanceEnd + 1) {
            sound(center(), SoundEvents.ARMOR_EQUIP_IRON.value(), 0.5f, 0.65f);
            sound(center(), SoundEvents.CHAIN_PLACE, 0.4f, 0.6f);
        }
        if (age % 5 == 0) {
            sound(center(), SoundEvents.COPPER_HIT, 0.18f, 0.7f);
        }
        if (age % 3 == 0) {
            mote(onBody(), new Vec3(0, 0.03, 0).add(jitter(0.015)), 14 + rnd.nextInt(6),
                    0.04f * scale, WHITE, STEEL, -0.001f, 0.97f);
        }
        advanceSpent();
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawEdges(buffer, cam, t);
        drawGauge(buffer, cam, t);
        drawSpent(buffer, cam, camLeft, camUp, t);
        drawWaves(buffer, cam, t);
        if (bright > 0.02f) {
            drawBrighter(buffer, cam, camLeft, camUp, t);
        }
    }

    /** Lit edges of the scales, flaring when struck. */
    private void drawEdges(VertexConsumer buffer, Vec3 cam, float t) {
        float standing = standing(t);
        // Skips drawing once the scales are nearly laid flat: before the raise and after settling.
        if (standing <= 0.03f) {
            return;
        }
        for (int s = 0; s < SCALES; s++) {
            Vec3[] ends = scaleEnds(s, t);
            float flash = flash(s, t);
            // From resonance on each scale takes a stat colour.
            int tone = t >= resonance ? SOUL_STAT[((rankOf(s) + s % PER_RANK)) % STATS] : STEEL;
            float alpha = (0.45f + 0.55f * flash) * standing * fade;
            if (alpha <= 0.02f) {
                continue;
            }
            // Edge drawn slightly proud of the scale, going white when struck.
            Vec3 out = scaleOut(s).scale(scaleLength(s) * 0.10);
            FxGeometry.cylinder(buffer, cam, ends[0].add(out), ends[1].add(out),
                    scaleLength(s) * 0.055f, scaleLength(s) * 0.020f, 4,
                    FxGeometry.lerpColor(tone, WHITE, flash), WHITE,
                    alpha, alpha * 0.5f);
            if (flash > 0.35f) {
                // A bright disc crowns a struck scale's tip.
                FxGeometry.disc(buffer, cam, ends[1].add(out), scaleOut(s),
                        scaleLength(s) * 0.22f * flash, 7, WHITE, tone, 0.8f * flash * fade, 0);
            }
        }
    }

    /** The remaining gauge arc, duller the more it has been bitten. */
    private void drawGauge(VertexConsumer buffer, Vec3 cam, float t) {
        double span = gaugeSpan();
        // Wear runs from 0 to 1 over the three bites. The colour only dulls up to 60% toward
        // GOLD_DULL.
        float worn = (float) bites / BITE.length;
        int body = FxGeometry.lerpColor(GOLD, GOLD_DULL, worn * 0.6f);
        float alpha = (0.85f - worn * 0.20f) * (0.85f + 0.15f * (float) Math.sin(t * 0.30)) * fade;
        if (alpha <= 0.02f) {
            return;
        }
        float tube = waist() * 0.055f;
        Vec3 prev = gaugePoint(0);
        // The arc always starts at angle 0 and shrinks from its far end, so bites eat the ring
        // backwards from 2π.
        for (int i = 1; i <= GAUGE_SEGS; i++) {
            Vec3 next = gaugePoint(span * i / (double) GAUGE_SEGS);
            FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, GAUGE_SIDES, body, GOLD_PALE,
                    alpha, alpha * 0.7f);
            prev = next;
        }
        // Shards capping both open ends of the arc.
        Vec3 endA = gaugePoint(0), endB = gaugePoint(span);
        // Each cap points along the arc tangent, past the open end, aimed away from the arc.
        Vec3 offA = endA.subtract(gaugePoint(0.16)).normalize().scale(tube * 2.2);
        Vec3 offB = endB.subtract(gaugePoint(span - 0.16)).normalize().scale(tube * 2.2);
        FxGeometry.shard(buffer, cam, endA, endA.add(offA), tube * 1.2f, GOLD_PALE, WHITE, alpha);
        FxGeometry.shard(buffer, cam, endB, endB.add(offB), tube * 1.2f, GOLD_PALE, WHITE, alpha);
    }

    private void drawSpent(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Splinter s : splinters) {
            // Drawn with interpolated t, so the fade and shrink stay smooth between ticks.
            float k = clamp01((t - s.born) / (float) s.life);
            float alpha = (1 - k * k) * 0.9f * fade;
            if (alpha <= 0.02f) {
                continue;
            }
            Vec3 tip = s.pos.add(s.axis.scale(s.length * (1 - k * 0.5f))); // shrinks with age
            // Gold dulling as the splinter ages.
            FxGeometry.shard(buffer, cam, s.pos, tip, s.length * 0.22f,
                    FxGeometry.lerpColor(GOLD, GOLD_DULL, k), GOLD_PALE, alpha);
        }
        for (Spark p : sparks) {
            float k = clamp01((t - p.born()) / FLASH_LIFE);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, p.at().x, p.at().y, p.at().z,
                    waist() * (0.18f + 0.30f * k), waist() * 0.04f, 5, GOLD_PALE, WHITE,
                    0.7f * (1 - k) * fade, t * 0.2f);
        }
    }

    /** Resonance waves: a band around the body that widens and fades. */
    private void drawWaves(VertexConsumer buffer, Vec3 cam, float t) {
        if (waves.isEmpty()) {
            return;
        }
        Vec3 c = center();
        for (Wave w : waves) {
            float k = clamp01((t - w.born()) / (float) WAVE_LIFE);
            // Skips a wave that has outlived WAVE_LIFE at render time but has not yet been removed
            // in onTick.
            if (k >= 1) {
                continue;
            }
            // The band widens while only its alpha fades; the tint stays.
            float r = waist() * (1.05f + 2.40f * k);
            float alpha = (1 - k) * fade;
            if (alpha <= 0.02f) {
                continue;
            }
            FxGeometry.sphereBand(buffer, cam, c, UP, r, -0.85f, 0.85f, 2, 18,
                    SOUL_STAT[w.tone()], WHITE, 0.55f * alpha, 0.16f * alpha);
        }
    }

    /** Armour glow: a thin white shell around the body plus rings. */
    private void drawBrighter(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float alpha = 0.42f * bright * (0.8f + 0.2f * (float) Math.sin(t * 0.25)) * fade;
        Vec3 c = center();
        FxGeometry.sphereBand(buffer, cam, c, UP, waist() * 1.32f, -1.1f, 1.1f, 2, 14,
                WHITE, STEEL, alpha * 0.30f, alpha * 0.12f);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, waist() * 1.55f, 0.06f * scale, WHITE, alpha, 26);
        FxGeometry.ring(buffer, cam, feet().x, feet().y + 0.04, feet().z,
                waist() * 1.35f, 0.10f * scale, STEEL, alpha * 0.6f, 24);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The dark pass draws every scale body whenever the effect is visible, including while
        // lying flat, unlike the lit edges.
        if (fade <= 0.02f) {
            return;
        }
        float standing = standing(t);
        float alpha = (0.7f + 0.25f * standing) * fade;
        for (int s = 0; s < SCALES; s++) {
            Vec3[] ends = scaleEnds(s, t);
            float flash = flash(s, t);
            int body = FxGeometry.lerpColor(SCALE_BODY, STEEL, flash * 0.4f);
            FxGeometry.shard(fog, cam, ends[0], ends[1], scaleLength(s) * 0.22f, SCALE_DEEP, body, alpha);
        }
    }
}
