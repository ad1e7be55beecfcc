/*
 * Plays a timed fire attack: the constructor turns nominal beat ticks into real ticks scaled to
 * the effect's duration. onTick then fires one-off events (sounds, particle bursts, target
 * strikes) and per-tick emissions for whichever phase window the age falls in. The two render
 * passes redraw shells, dome, flames and cinders from the partial time t, using the same phase
 * helpers. onTick owns the state the renderers read: the smoothed body anchor, the pinned blast
 * origin, the decaying flash and glow levels, the burst and scorch flags, and the cinder list,
 * which spitCinders fills and advanceCinders steps and prunes.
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
 * OVERHEAT — the user heats up, bursts, and the heat rolls out to the target.
 *
 * Phase 1 — COOKING (ticks 1–burst). A molten shell of latitude bands grows
 *   around the user, shifting from dull red through orange and gold to
 *   near-white. Heat ribbons rise off it, bolts crawl over its surface, motes
 *   and soot rise from the body, and the fire, lava and heartbeat sounds
 *   build with it.
 *
 * Phase 2 — BURST + DOME. The shell releases: a flash at the user's center,
 *   embers and soot flung outward, explosion sounds, and a fiery dome that
 *   rolls out from the user's feet across the gap.
 *
 * Phase 3 — IMPACT. The target is struck (knockdown plus scorch), a ring of
 *   flame licks rises around them, and cinders spin off their body.
 *
 * Phase 4 — LINGERING HEAT. A low fire burns around the target's feet while
 *   steam rises off the user and the heat cools to ember.
 */
final class OverheatFx extends AbstractMoveFx {

    // --- palette -----------------------------------------------------------
    private static final int WHITE_HOT = 0xFFFFF6E2;
    private static final int GOLD = 0xFFFFC94A;
    private static final int ORANGE = 0xFFFF6A08;
    private static final int DULL_RED = 0xFFA82407;
    private static final int EMBER = 0xFF5E1103;
    private static final int HAZE = 0xFFFFD8A6;
    private static final int CHAR_LIT = 0xFF4A3A2E;
    private static final int CHAR_DARK = 0xFF1E1815;
    private static final int SOOT = 0xFF2A241F;
    private static final int STEAM = 0xFF6E6862;

    // --- beat (nominal tick -> duration fraction) --------------------------
    private static final int NOMINAL = 68;
    /**
     * Beat ticks are written against a NOMINAL-tick effect and rescaled by beat(); the constructor
     * clamps the results so the phases stay in order for short durations.
     */
    private static final int HEAT_START = 1;
    private static final int HEAT_END = 20; // the shell reaches full heat
    private static final int BURST_TICK = 20; // release: bloom + embers
    private static final int BURST_TICKS = 6; // dome expansion budget
    private static final int SCORCH_TICK = 26; // dome lands, target struck
    private static final int SCORCH_END = 36; // column burns out
    private static final int COOL_TICK = 36; // relief + cool to cinder
    private static final int COOL_END = 68;

    // --- shell -------------------------------------------------------------
    private static final int SHELL_RINGS = 6;
    /**
     * Ring and side counts set the tessellation of the shell's sphere bands; SHELL_LAT_LOW is
     * passed to sphereBand as the band's lower bound, with PI/2 as the upper one.
     */
    private static final int SHELL_SIDES = 18;
    private static final float SHELL_LAT_LOW = -0.35f;
    private static final int SHIMMER_RIBBONS = 10;
    private static final int SHIMMER_POINTS = 6;
    private static final int CRAWL_BOLTS = 4;

    // --- dome --------------------------------------------------------------
    private static final int DOME_RINGS = 4;
    /**
     * DOME_OVERSHOOT lets domeRun climb past 1, so the rendered dome keeps rolling beyond the
     * target while it fades out.
     */
    private static final int DOME_SIDES = 18;
    private static final int FRONT_LICKS = 30;
    private static final float DOME_OVERSHOOT = 1.35f;

    // --- flame column around the target -----------------------------------
    private static final int COLUMN_LICKS = 18;
    /**
     * Flame lick counts for the column at the strike and for the low lingering fire.
     */
    private static final int TAIL_LICKS = 7;

    // --- body --------------------------------------------------------------
    // source height above the ground as a fraction of the body height
    private static final double MOUTH_FRACTION = 0.85;

    // --- cinders (spat off the target, spin and fall) ---------------------
    private static final int CINDER_MAX = 26;
    /**
     * At most CINDER_MAX cinders are alive at once; each is removed CINDER_LIFE ticks after its
     * birth tick.
     */
    private static final int CINDER_PER_TICK = 5;
    private static final int CINDER_LIFE = 34;
    /**
     * prev and pos hold the last two tick positions for interpolation; spinU and spinV span the
     * plane the cinder's long axis tumbles in.
     */
    private static final class Cinder {
        Vec3 pos, prev, vel, spinU, spinV;
        double spinSpeed, spinPhase;
        float len, width;
        int born;
    }
    /**
     * Filled by spitCinders, stepped and pruned once per tick by advanceCinders, and read by
     * renderDark; its size never exceeds CINDER_MAX.
     */
    private final List<Cinder> cinders = new ArrayList<>();

    /**
     * Ground height comes from the bottom of the target's box and is used on the user's side as
     * well; these four sizes are fixed at construction.
     */
    private final double groundY;
    private final double bodyH;
    private final double bodyR;
    private final double gapDist;

    /**
     * Real-tick phase boundaries, derived once in the constructor; each is at least the one before
     * it, so the phase windows stay in order.
     */
    private final int heatEnd;
    private final int burstTick;
    private final int burstTicks;
    private final int scorchTick;
    private final int scorchEnd;
    private final int coolTick;
    private final int coolEnd;

    /**
     * bodyAnchor eases toward liveAnchor() every tick; blastOrigin is pinned at the burst and
     * stays put while the dome rolls out.
     */
    private Vec3 bodyAnchor;
    private Vec3 blastOrigin;

    private float burstFlash;      // body-centered flash at release
    private float columnGlow;      // target glow after the strike
    /**
     * One-shot guards so the burst and the strike each fire at most once.
     */
    private boolean burst;
    private boolean scorched;

    OverheatFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        groundY = targetBox.minY;
        // Body height is inferred by treating the source as sitting at MOUTH_FRACTION of the body.
        // A source 1.53 above the ground gives 1.53 / 0.85 = 1.8, clamped to 1.2..10; bodyR is
        // then max(0.55, 0.38 x 1.8 = 0.684).
        bodyH = Math.max(1.2, Math.min(10.0, (source.y - groundY) / MOUTH_FRACTION));
        bodyR = Math.max(0.55, bodyH * 0.38);
        // gapDist is the horizontal distance from the source to ground(), floored at 2.5; the dome
        // is sized from it so it reaches that distance at the end of its expansion.
        Vec3 flat = ground().subtract(new Vec3(source.x, groundY, source.z));
        gapDist = Math.max(2.5, new Vec3(flat.x, 0, flat.z).length());

        // liveAnchor reads bodyR and groundY, so it must run after both are set.
        bodyAnchor = liveAnchor();
        // For a 34-tick effect: heatEnd = max(7, 10) = 10, burstTick = 10, scorchTick = max(14,
        // 13) = 14, so burstTicks = 4, then scorchEnd = max(20, 18) = 20, coolTick = 20 and
        // coolEnd = max(30, 34) = 34. At the nominal 68 ticks the values are 20, 20, 26, 6, 36, 36
        // and 68.
        heatEnd = Math.max(7, beat(HEAT_END));
        burstTick = Math.max(heatEnd, beat(BURST_TICK));
        // The strike lands at least four ticks after the burst (BURST_TICKS / 2 is 3, raised to
        // 4), so burstTicks is never below 4 and the division in domeRun never meets zero.
        scorchTick = Math.max(burstTick + Math.max(4, BURST_TICKS / 2), beat(SCORCH_TICK));
        burstTicks = scorchTick - burstTick;
        scorchEnd = Math.max(scorchTick + 6, beat(SCORCH_END));
        coolTick = Math.max(scorchEnd, beat(COOL_TICK));
        // coolEnd sits at least 10 ticks past coolTick, keeping the cool-phase divisors positive.
        coolEnd = Math.max(coolTick + 10, beat(COOL_END));
        // This initial value keeps the field non-null; onTick replaces it at the burst with the
        // smoothed anchor of that moment.
        blastOrigin = new Vec3(bodyAnchor.x, groundY + 0.05, bodyAnchor.z);
    }

    private int beat(int n) {
        // Scales n by duration / NOMINAL and rounds, never below 1: with duration 34, beat(26) =
        // round(13.0) = 13.
        return Math.max(1, Math.round(n * duration / (float) NOMINAL));
    }

    /**
     * The anchor sits on the ground just behind the user's feet, opposite
     * the aim direction.
     */
    private Vec3 liveAnchor() {
        // Only the horizontal aim is used; when the aim is nearly straight up or down there is no
        // backward direction, so the anchor falls back to the feet.
        Vec3 back = new Vec3(dir.x, 0, dir.z);
        Vec3 feet = new Vec3(source.x, groundY, source.z);
        if (back.lengthSqr() < 1.0e-6) return feet;
        // Steps back 0.9 bodyR against the aim, about 0.62 for bodyR 0.684.
        return feet.subtract(back.normalize().scale(bodyR * 0.9));
    }

    private Vec3 userFeet() {
        return new Vec3(bodyAnchor.x, groundY, bodyAnchor.z);
    }

    private Vec3 userCenter() {
        return new Vec3(bodyAnchor.x, groundY + bodyH * 0.5, bodyAnchor.z);
    }

    /** 0 (cold) → 1 (boiling over) across the cook phase. */
    private float shellStrength(float age) {
        // Ramps linearly from HEAT_START to heatEnd and holds at 1 until the burst. It falls to 0
        // over three ticks and stays 0 until coolTick, then returns at 0.55 and fades to 0 by
        // coolEnd. With heatEnd 20, age 10.5 gives (10.5 - 1) / 19 = 0.5.
        if (age < HEAT_START) return 0f;
        if (age < heatEnd) {
            float k = (age - HEAT_START) / (heatEnd - HEAT_START);
            return k; // linear onset
        }
        if (age < burstTick) return 1f;
        if (age < burstTick + 3) return 1f - (age - burstTick) / 3f; // blow-off
        if (age < coolTick) return 0f;
        return Math.max(0f, 0.55f * (1f - (age - coolTick) / (coolEnd - coolTick)));
    }

    /** Shell hue: dull red at first → gold → near-white at the burst, then back down to ember. */
    private int shellColor(float age) {
        if (age < coolTick) {
            // k is the heat fraction clamped to 0..1 and split into three spans: dull red to
            // orange up to 0.4, orange to gold up to 0.7, then gold to white-hot. So k = 0.55
            // gives the orange-gold midpoint.
            float k = Math.min(1f, Math.max(0f, (age - HEAT_START) / (heatEnd - HEAT_START)));
            if (k < 0.4f) return FxGeometry.lerpColor(DULL_RED, ORANGE, k / 0.4f);
            if (k < 0.7f) return FxGeometry.lerpColor(ORANGE, GOLD, (k - 0.4f) / 0.3f);
            return FxGeometry.lerpColor(GOLD, WHITE_HOT, (k - 0.7f) / 0.3f);
        }
        // After coolTick the same ramp runs backward, from white-hot down to ember across the cool
        // window.
        float k = Math.min(1f, (age - coolTick) / (coolEnd - coolTick));
        if (k < 0.35f) return FxGeometry.lerpColor(WHITE_HOT, GOLD, k / 0.35f);
        if (k < 0.7f) return FxGeometry.lerpColor(GOLD, ORANGE, (k - 0.35f) / 0.35f);
        return FxGeometry.lerpColor(ORANGE, EMBER, (k - 0.7f) / 0.3f);
    }

    /** Shell radius around the body center — swells as the cook builds. */
    private float shellRadius(float age) {
        // Sway adds a pulse of up to 7%; swell grows to 1.22 at full strength before the burst and
        // drops to 0.92 after. At full heat with sway 1 and bodyR 0.684, the radius is 0.684 x 1.8
        // x 1.22, about 1.50.
        float sway = 1f + 0.07f * (float) Math.sin(age * 0.55);
        float swell = age < burstTick ? 1f + 0.22f * shellStrength(age) : 0.92f;
        return (float) (bodyR * 1.8 * sway * swell);
    }

    /** Dome progress: -1 before the burst, then 0 → DOME_OVERSHOOT over the expansion. */
    private float domeRun(float age) {
        // -1 means no dome yet, and callers test run >= 0; after the strike the value keeps
        // climbing to DOME_OVERSHOOT and then holds.
        if (age < burstTick) return -1f;
        return Math.min(DOME_OVERSHOOT, (age - burstTick) / (float) burstTicks);
    }

    private double domeRadius(float run) {
        // Starts at 1.1 bodyR and grows by at least 2 per unit of run, so at run 1 it equals
        // max(gapDist, 1.1 bodyR + 2). With bodyR 0.684 and gapDist 5 it goes from about 0.75 to
        // 5.0, reaching the gap on the strike tick.
        return bodyR * 1.1 + run * Math.max(2.0, gapDist - bodyR * 1.1);
    }

    @Override
    protected void onTick() {
        // Both decays are per tick: from 1, burstFlash falls below its 0.03 draw threshold after
        // about 20 ticks and columnGlow after about 48.
        burstFlash *= 0.84f;
        columnGlow *= 0.93f;

        // Closes 15% of the remaining distance each tick, so the anchor follows a moving user
        // without jumping.
        bodyAnchor = bodyAnchor.lerp(liveAnchor(), 0.15);
        // Cinders step before any are spawned this tick, so new ones first move on the next tick.
        advanceCinders();

        /* ---- Phase 1: COOKING --------------------------------------- */
        if (age >= HEAT_START && age < burstTick) {
            // s is 0 on the first cook tick and 1 from heatEnd on; it scales the grip, sound
            // volume and pitch, soot opacity and shake below.
            float s = shellStrength(age);

            // Hold the user tighter as the shell builds.
            gatherSelf(0.55f + 0.45f * s);

            // The opening sounds play only on the first cook tick.
            if (age == HEAT_START) {
                sound(userCenter(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.9f, 0.45f);
                sound(userCenter(), SoundEvents.LAVA_AMBIENT, 0.8f, 0.5f);
            }
            if (age % 4 == 0) {
                sound(userCenter(), SoundEvents.FIRE_AMBIENT, 0.55f + 0.4f * s,
                        0.4f + 0.5f * s);
            }
            if (age % 7 == 0) {
                // Heartbeat volume is 0.7 s, so early beats are quiet and grow as the shell heats.
                sound(userCenter(), SoundEvents.WARDEN_HEARTBEAT, 0.7f * s, 0.55f + 0.4f * s);
            }

            // Hot motes rising around the body, near white once the heat is high.
            for (int i = 0; i < 3; i++) {
                // Motes spawn on a ring 0.9 bodyR out, at a random height up the body, and drift
                // outward and up; above s 0.6 they start white-hot.
                double ang = rnd.nextDouble() * Math.PI * 2;
                Vec3 od = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                mote(userFeet().add(od.scale(bodyR * 0.9))
                                .add(0, rnd.nextDouble() * bodyH, 0),
                        od.scale(0.03).add(0, 0.12 + rnd.nextDouble() * 0.1, 0),
                        14 + rnd.nextInt(10), 0.07f,
                        s > 0.6f ? WHITE_HOT : GOLD, ORANGE, -0.004f, 0.96f);
            }

            // Soot rising from the user's feet.
            if (age % 3 == 0) {
                puff(userFeet().add(jitter(bodyR * 0.8)).add(0, 0.15, 0),
                        new Vec3(0, 0.06, 0).add(jitter(0.02)), 26 + rnd.nextInt(12),
                        0.3f, 0.04f, SOOT, 0.22f * s);
            }

            traumaNear(0.05f * s, 26);
        }

        /* ---- Phase 2: THE BURST ------------------------------------- */
        if (age == burstTick && !burst) {
            // The flag limits the burst to a single firing even if the burst tick comes up more
            // than once.
            burst = true;
            burstFlash = 1f;
            // Pinning the origin here fixes the dome's center for its whole run, even if the user
            // keeps moving.
            blastOrigin = new Vec3(bodyAnchor.x, groundY + 0.05, bodyAnchor.z);
            recoilSelf(0.7f, 0);
            sound(blastOrigin, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.45f);
            sound(blastOrigin, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 0.85f);
            sound(blastOrigin, SoundEvents.FIRECHARGE_USE, 1.0f, 0.35f);
            sound(blastOrigin, SoundEvents.RAVAGER_ROAR, 0.75f, 0.4f);
            traumaNear(0.45f, 34);

            // Outward embers flung from the blast origin.
            for (int i = 0; i < 40; i++) {
                // Forty embers leave a ring of radius bodyR at 0.35 body height, with outward
                // speed 0.34 to 0.70 plus an upward kick.
                double ang = rnd.nextDouble() * Math.PI * 2;
                Vec3 od = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                mote(blastOrigin.add(od.scale(bodyR))
                                .add(0, bodyH * 0.35, 0),
                        od.scale(0.34 + rnd.nextDouble() * 0.36)
                                .add(0, 0.1 + rnd.nextDouble() * 0.18, 0),
                        20 + rnd.nextInt(14), 0.11f,
                        rnd.nextInt(3) == 0 ? WHITE_HOT : GOLD, ORANGE, 0.018f, 0.96f);
            }
            for (int i = 0; i < 10; i++) {
                puff(blastOrigin.add(jitter(bodyR)).add(0, 0.4, 0),
                        new Vec3(0, 0.09, 0).add(jitter(0.05)), 32 + rnd.nextInt(16),
                        0.5f, 0.07f, SOOT, 0.32f);
            }
        }

        /* ---- Phase 3: THE IMPACT PULSE (dome rolling out) ----------- */
        float run = domeRun(age);
        // Tick-side dome effects stop at run 1, when the strike lands; the rendered dome goes on
        // up to DOME_OVERSHOOT.
        if (run >= 0 && run < 1f) {
            double r = domeRadius(run);
            if (age % 2 == 0) {
                sound(blastOrigin.add(dir.scale(r * 0.8)), SoundEvents.FIRE_AMBIENT,
                        0.9f, 0.35f + rnd.nextFloat() * 0.2f);
            }
            if (age % 3 == 0) {
                sound(blastOrigin, SoundEvents.BLAZE_SHOOT, 0.45f, 0.35f + rnd.nextFloat() * 0.2f);
                // Shake weakens as the wave travels, from 0.10 at run 0 toward 0 at run 1.
                traumaNear(0.10f * (1f - run), 32);
            }

            // Sparks rising off the wave front.
            for (int i = 0; i < 4; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                Vec3 od = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                // Sparks spawn on the current dome radius, so they ride the wave front.
                Vec3 at = blastOrigin.add(od.scale(r));
                mote(at.add(0, 0.35 + rnd.nextDouble() * 0.6, 0),
                        od.scale(0.16).add(0, 0.14 + rnd.nextDouble() * 0.12, 0),
                        14 + rnd.nextInt(10), 0.09f, GOLD, ORANGE, -0.003f, 0.96f);
            }
        }

        /* ---- target struck ------------------------------------------ */
        if (age == scorchTick && !scorched) {
            // Runs once at scorchTick, the tick on which run reaches 1, so the strike coincides
            // with the dome reaching the gap.
            scorched = true;
            columnGlow = 1f;
            strikeTarget(1.5f, React.KNOCKDOWN);
            strikeTarget(0.5f, 6f, React.SCORCH);
            traumaNear(0.8f, 36);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.55f);
            sound(impactPoint, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.9f, 0.6f);
            sound(impactPoint, SoundEvents.BLAZE_SHOOT, 1.0f, 0.4f);

            for (int i = 0; i < 34; i++) {
                // Directions come from aroundAim plus jitter, normalized before scaling to speeds
                // of 0.24 to 0.58 with an upward kick.
                Vec3 od = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.5)).normalize();
                mote(onTargetBody(), od.scale(0.24 + rnd.nextDouble() * 0.34)
                                .add(0, 0.26 + rnd.nextDouble() * 0.26, 0),
                        22 + rnd.nextInt(16), 0.10f,
                        rnd.nextBoolean() ? WHITE_HOT : ORANGE, EMBER, 0.03f, 0.96f);
            }
            // Ten cinders at impact; the burning window below adds two every third tick until
            // CINDER_MAX is reached.
            spitCinders(10);
        }

        // Burning lasts from the strike up to scorchEnd; scorched stays true afterwards and also
        // gates the column and char rendering.
        if (scorched && age < scorchEnd) {
            pressTarget(0.5f);
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.CAMPFIRE_CRACKLE, 0.9f, 0.55f + rnd.nextFloat() * 0.3f);
                spitCinders(2);
            }
            if (age % 2 == 0) {
                puff(ground().add(jitter(targetBox.getXsize() * 0.6)).add(0, 0.5, 0),
                        new Vec3(0, 0.1, 0).add(jitter(0.04)), 30 + rnd.nextInt(14),
                        0.5f, 0.06f, SOOT, 0.30f);
            }
        }

        /* ---- relief: the pressure bleeds off ------------------------ */
        if (age == coolTick) {
            // The relief sway and the extinguish sounds fire once, at coolTick.
            swaySelf(3, 14f);
            sound(userCenter(), SoundEvents.FIRE_EXTINGUISH, 1.0f, 0.5f);
            sound(userCenter(), SoundEvents.LAVA_EXTINGUISH, 0.9f, 0.6f);
        }

        if (age > coolTick && age < coolEnd) {
            // k runs from 0 to 1 across the cool window and drives the steam opacity down to half,
            // the ember mote color toward EMBER and the hiss volume to nothing.
            float k = (age - coolTick) / (float) (coolEnd - coolTick);
            if (age % 2 == 0) {
                puff(userFeet().add(jitter(bodyR * 0.9))
                                .add(0, bodyH * (0.4 + rnd.nextDouble() * 0.6), 0),
                        new Vec3(0, 0.10 + rnd.nextDouble() * 0.05, 0).add(jitter(0.025)),
                        34 + rnd.nextInt(18), 0.36f, 0.055f, STEAM, 0.30f * (1f - k * 0.5f));
            }
            if (age % 5 == 0) {
                mote(userFeet().add(jitter(bodyR * 0.7)).add(0, bodyH * 0.5, 0),
                        new Vec3(0, 0.05, 0).add(jitter(0.02)), 18 + rnd.nextInt(10),
                        0.055f, FxGeometry.lerpColor(ORANGE, EMBER, k), EMBER, -0.002f, 0.96f);
            }
            if (age % 9 == 0) {
                sound(userCenter(), SoundEvents.FIRE_EXTINGUISH, 0.5f * (1f - k),
                        0.8f + rnd.nextFloat() * 0.3f);
            }
            if (age % 6 == 0) {
                mote(ground().add(jitter(targetBox.getXsize() * 0.5)).add(0, 0.1, 0),
                        new Vec3(0, 0.05, 0).add(jitter(0.02)), 20 + rnd.nextInt(12),
                        0.06f, ORANGE, EMBER, -0.002f, 0.96f);
            }
        }
    }

    /** Cinders burst off the target's body at impact and while it burns. */
    private void spitCinders(int n) {
        // The loop stops when the list is full, so fewer than n cinders may be added, and none
        // once CINDER_MAX are alive.
        for (int i = 0; i < n && cinders.size() < CINDER_MAX; i++) {
            Cinder c = new Cinder();
            c.pos = onTargetBody();
            c.prev = c.pos;
            Vec3 od = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
            c.vel = od.scale(0.16 + rnd.nextDouble() * 0.20).add(0, 0.20 + rnd.nextDouble() * 0.16, 0);
            // spinU is a random axis, with a fixed fallback when the jitter is near zero so the
            // normalize has a nonzero length.
            Vec3 u = jitter(1.0);
            c.spinU = u.lengthSqr() < 1.0e-4 ? new Vec3(0, 1, 0) : u.normalize();
            // spinV is perpendicular to both spinU and the launch direction, giving the tumble
            // plane; when they are near parallel it falls back to the x axis.
            Vec3 v = c.spinU.cross(od);
            c.spinV = v.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : v.normalize();
            c.spinSpeed = 0.28 + rnd.nextDouble() * 0.30;
            c.spinPhase = rnd.nextDouble() * Math.PI * 2;
            c.len = (float) (0.22 + rnd.nextDouble() * 0.26);
            c.width = 0.05f + rnd.nextFloat() * 0.05f;
            c.born = age;
            cinders.add(c);
        }
    }

    private void advanceCinders() {
        Iterator<Cinder> it = cinders.iterator();
        while (it.hasNext()) {
            Cinder c = it.next();
            c.prev = c.pos;
            // Applies gravity of 0.032 and then 3% drag per tick: a vertical speed of 0.30 becomes
            // (0.30 - 0.032) x 0.97, about 0.26.
            c.vel = c.vel.add(0, -0.032, 0).scale(0.97);
            c.pos = c.pos.add(c.vel);
            // On ground contact the center is clamped half a length above the ground so the shard
            // does not sink. Vertical speed is zeroed and horizontal speed halved, so landed
            // cinders slide to a stop.
            if (c.pos.y < groundY + c.len * 0.5) {
                c.pos = new Vec3(c.pos.x, groundY + c.len * 0.5, c.pos.z);
                c.vel = new Vec3(c.vel.x * 0.5, 0, c.vel.z * 0.5);
            }
            // Age is counted from the birth tick; removal goes through the iterator so the list
            // can change during the loop.
            if (age - c.born >= CINDER_LIFE) it.remove();
        }
    }

    /* ======================================================================
     * Additive glow layer
     * ==================================================================== */

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // Each layer decides from t whether it shows; the flash is skipped once it has decayed
        // below 0.03.
        renderShell(buffer, cam, camLeft, camUp, t);
        renderDome(buffer, cam, camLeft, camUp, t);
        if (burstFlash > 0.03f) renderBurstFlash(buffer, cam, camLeft, camUp);
        renderColumn(buffer, cam, camLeft, camUp, t);
        renderTailFire(buffer, cam, camLeft, camUp, t);
    }

    private void renderShell(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                             Vector3f camUp, float t) {
        float s = shellStrength(t);
        // Nothing is drawn while the strength is near zero, which covers the gap between the
        // blow-off and coolTick.
        if (s <= 0.02f) return;

        // The shell is centered at 0.55 body height, slightly above userCenter.
        Vec3 c = new Vec3(bodyAnchor.x, groundY + bodyH * 0.55, bodyAnchor.z);
        float r = shellRadius(t);
        int hot = shellColor(t);
        int rim = FxGeometry.lerpColor(hot, EMBER, 0.55f);

        // Latitude bands: additive heat skinned over the body.
        FxGeometry.sphereBand(buffer, cam, c, new Vec3(0, 1, 0), r * 1.22f, SHELL_LAT_LOW,
                (float) (Math.PI / 2), SHELL_RINGS, SHELL_SIDES,
                rim, hot, 0.16f * s * fade, 0.22f * s * fade);
        // Inner, brighter band at the full radius; the previous call draws a fainter halo at 1.22
        // times it.
        FxGeometry.sphereBand(buffer, cam, c, new Vec3(0, 1, 0), r, SHELL_LAT_LOW,
                (float) (Math.PI / 2), SHELL_RINGS, SHELL_SIDES,
                FxGeometry.lerpColor(hot, ORANGE, 0.4f), hot, 0.45f * s * fade, 0.62f * s * fade);

        // Heat shimmer rising in hot ribbons off the shell, anchored to the
        // body and swaying upward.
        Vec3[] pts = new Vec3[SHIMMER_POINTS];
        for (int i = 0; i < SHIMMER_RIBBONS; i++) {
            // Ten evenly spaced ribbons, with the whole set turning 0.04 rad per tick.
            double ang = i * (Math.PI * 2 / SHIMMER_RIBBONS) + t * 0.04;
            Vec3 od = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 foot = c.add(od.scale(r * 0.95)).add(0, r * 0.25, 0);
            for (int k = 0; k < SHIMMER_POINTS; k++) {
                double u = k / (double) (SHIMMER_POINTS - 1);
                // Sway is scaled by u, so each ribbon stays fixed at its foot and swings most at
                // its top, 1.5 body heights up.
                double sway = Math.sin(t * 0.32 + i * 1.9 + u * 4.4) * r * 0.55 * u;
                pts[k] = foot.add(od.scale(sway)).add(0, u * bodyH * 1.5, 0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (r * 0.30),
                    0.04f, HAZE, WHITE_HOT, 0.30f * s * fade, 0);
        }

        // Crawling bolts over the shell's surface, reseeded every two ticks.
        if (t < burstTick) {
            // The seed comes from t / 2 truncated, so every frame in a two-tick window draws the
            // same bolts; they jump every two ticks instead of changing each frame.
            long seed = 4406L + (long) (t / 2f);
            for (int i = 0; i < CRAWL_BOLTS; i++) {
                // Seed and index are hashed by modulo into a start angle of 0 to 6.27 rad, a
                // height offset of -0.5 to 0.49 and a second angle. For seed 4406 and i = 0 the
                // start angle is (136586 % 628) / 100 = 3.10 rad.
                double a0 = ((seed * 31L + i * 97L) % 628) / 100.0;
                double lift = (((seed * 17L + i * 53L) % 100) / 100.0) - 0.5;
                double a1 = ((seed * 41L + i * 131L) % 628) / 100.0;
                Vec3 p0 = c.add(new Vec3(Math.cos(a0), 0, Math.sin(a0)).scale(r * 0.98))
                        .add(0, lift * bodyH * 0.6, 0);
                // The end lies 0.85 r from the start, in a direction tilted by a1, so each bolt
                // cuts across the shell's surface.
                Vec3 p1 = p0.add(new Vec3(Math.cos(a1), Math.sin(a1) * 0.7, Math.sin(a1))
                        .scale(r * 0.85));
                FxGeometry.bolt(buffer, cam, camLeft, camUp, p0, p1, seed + i * 71L,
                        0.07f, i % 2 == 0 ? ORANGE : GOLD, 0.55f * s * fade, 5);
            }
        }
    }

    private void renderDome(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                            Vector3f camUp, float t) {
        float run = domeRun(t);
        // Drawn only from the burst until run reaches DOME_OVERSHOOT.
        if (run < 0 || run >= DOME_OVERSHOOT) return;
        double r = domeRadius(run);
        // Opacity falls linearly from 1 at run 0 to 0 at DOME_OVERSHOOT; at the strike (run 1) it
        // is 0.35 / 1.35, about 0.26 of fade.
        float lather = Math.max(0f, (DOME_OVERSHOOT - run) / DOME_OVERSHOOT) * fade;
        Vec3 base = new Vec3(blastOrigin.x, groundY + 0.06, blastOrigin.z);
        int front = FxGeometry.lerpColor(WHITE_HOT, ORANGE, run);

        // The rolling shell: additive heat wearing thin as it travels.
        FxGeometry.sphereBand(buffer, cam, base, new Vec3(0, 1, 0),
                (float) (r * 1.08), 0, (float) (Math.PI / 2), DOME_RINGS, DOME_SIDES,
                ORANGE, front, 0.16f * lather, 0.05f * lather);
        FxGeometry.sphereBand(buffer, cam, base, new Vec3(0, 1, 0),
                (float) r, 0, (float) (Math.PI / 2), DOME_RINGS, DOME_SIDES,
                front, GOLD, 0.72f * lather, 0.14f * lather);
        FxGeometry.ring(buffer, cam, base.x, base.y + 0.02, base.z, (float) (r * 1.14),
                0.5f, GOLD, 0.35f * lather, 40);

        // Flames skinning the front of the wave, rolling with it.
        int licks = (int) Math.min(FRONT_LICKS, 12 + r * 1.1);
        // The flame count grows with the radius as 12 + 1.1 r, truncated and capped at
        // FRONT_LICKS: r = 5 gives 17.
        for (int i = 0; i < licks; i++) {
            double ang = i * (Math.PI * 2 / licks) + t * 0.09;
            Vec3 od = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 at = base.add(od.scale(r * 0.98));
            // Each flame leans outward along its radial direction with a slight upward rake.
            Vec3 rake = od.scale(1.0).add(0, 0.22, 0).normalize();
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z, rake,
                    (float) (bodyH * 0.30), 0.22f, ORANGE, WHITE_HOT, 0.8f * lather,
                    (float) (t * 0.6 + i * 1.7));
        }
    }

    private void renderBurstFlash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                                  Vector3f camUp) {
        Vec3 hot = userCenter();
        // The flash sphere shrinks with burstFlash while the camera-facing ring widens from 2 to 6
        // bodyR as it decays.
        FxGeometry.sphereBand(buffer, cam, hot, new Vec3(0, 1, 0),
                (float) (bodyR * 2.4 * burstFlash), (float) -(Math.PI / 2), (float) (Math.PI / 2),
                4, 14, GOLD, WHITE_HOT, 0.5f * burstFlash * fade, 0.78f * burstFlash * fade);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, hot, (float) (bodyR * (2.0 + 4.0 * (1f - burstFlash))),
                0.35f, WHITE_HOT, 0.55f * burstFlash * fade, 36);
    }

    private void renderColumn(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        if (!scorched) return;
        // k is the burn progress from scorchTick to scorchEnd; the licks fade linearly and stop
        // drawing once lit reaches 0.02.
        float k = Math.min(1f, Math.max(0f, (t - scorchTick) / (float) (scorchEnd - scorchTick)));
        float lit = (1f - k) * fade;
        if (lit <= 0.02f) return;

        // Radius and height come from the target's box, with floors of 0.6 and 1.2 so small
        // targets still get a visible column.
        double r = Math.max(0.6, targetBox.getSize() * 0.5);
        double h = Math.max(1.2, targetBox.getYsize());
        Vec3 feet = ground();

        // A ring of tall flame licks around the target, splaying outward.
        for (int i = 0; i < COLUMN_LICKS; i++) {
            double ang = i * (Math.PI * 2 / COLUMN_LICKS) + t * 0.16;
            Vec3 od = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 at = feet.add(od.scale(r * 0.95)).add(0, h * 0.08, 0);
            Vec3 splay = od.scale(r * 1.5);
            // Lick height swings between 1.25 and 1.6 times h with angle and time.
            FxGeometry.flameLick(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    (float) (h * (1.25 + 0.35 * Math.abs(Math.sin(ang * 2 + t * 0.45)))),
                    0.30f, (float) splay.x, (float) splay.z, EMBER, ORANGE, WHITE_HOT,
                    0.85f * lit, (float) (t * 0.55 + i * 1.3), 6);
        }

        // Glow around the target and a ring spreading at its feet.
        if (columnGlow > 0.03f) {
            FxGeometry.sphereBand(buffer, cam, targetCenter, new Vec3(0, 1, 0),
                    (float) (r * 2.2 * columnGlow), (float) -(Math.PI / 2), (float) (Math.PI / 2),
                    4, 14, ORANGE, WHITE_HOT, 0.45f * columnGlow * fade, 0.70f * columnGlow * fade);
            // As columnGlow decays, the glow sphere shrinks and the foot ring spreads from 1.3 to
            // 4.7 times r.
            FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.05, feet.z,
                    (float) (r * (1.3 + 3.4 * (1f - columnGlow))), 0.7f, GOLD,
                    0.55f * columnGlow * fade, 32);
        }
    }

    private void renderTailFire(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                                Vector3f camUp, float t) {
        // The target stands in a low fire until the effect cools.
        if (t < scorchEnd) return;
        // Starts where the column stops and fades out at coolEnd; coolEnd is at least 10 ticks
        // past scorchEnd, so the divisor is positive.
        float k = Math.min(1f, (t - scorchEnd) / (float) (coolEnd - scorchEnd));
        float lit = (1f - k) * fade;
        if (lit <= 0.02f) return;

        double r = Math.max(0.7, targetBox.getSize() * 0.6);
        Vec3 feet = ground();
        for (int i = 0; i < TAIL_LICKS; i++) {
            // Placement depends only on i, so the low flames stay in fixed spots and only their
            // flicker phase moves with t.
            double ang = i * (Math.PI * 2 / TAIL_LICKS) + 0.6;
            Vec3 at = MoveFxDraw.onFlatRing(new Vec3(feet.x, groundY + 0.05, feet.z),
                    (float) (r * (0.8 + 0.5 * Math.abs(Math.sin(i * 2.7)))), ang);
            FxGeometry.flameLick(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    (float) (r * 0.55), 0.24f, 0f, 0f, EMBER, DULL_RED, ORANGE,
                    0.75f * lit, (float) (t * 0.5 + i * 2.1), 5);
        }
        FxGeometry.ring(buffer, cam, feet.x, groundY + 0.04, feet.z, (float) (r * 1.5),
                0.6f, EMBER, 0.30f * lit, 28);
    }

    /* ======================================================================
     * Unlit pass — cinders and the cooling ground
     * ==================================================================== */

    @Override
    protected void renderDark(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // Cooking ground: a dark sear spreading under the user.
        float heat = Math.min(1f, Math.max(0f, (t - HEAT_START) / (float) (heatEnd - HEAT_START)));
        // Heat follows the cook ramp and stays at 1 after heatEnd, so the sear under the user
        // lasts through the rest of the effect.
        if (heat > 0.02f) {
            // wear is 1 until 12 ticks before coolEnd and reaches 0 at coolEnd; with coolEnd 68, t
            // = 62 gives 0.5.
            float wear = Math.min(1f, Math.max(0f, 1f - (t - coolEnd + 12) / 12f));
            FxGeometry.disc(buffer, cam, new Vec3(bodyAnchor.x, groundY + 0.02, bodyAnchor.z),
                    new Vec3(0, 1, 0), (float) (bodyR * (1.0 + 1.1 * heat)), 24,
                    SOOT, CHAR_DARK, 0.42f * heat * wear * fade, 0.06f * heat * wear * fade);
        }
        // Char beneath the target's feet, fading out by the end.
        if (scorched) {
            // The char disc grows from 0.6x to 1.6x its base radius over the 10 ticks after the
            // strike, and fades linearly to zero at coolEnd.
            float since = Math.min(1f, (t - scorchTick) / 10f);
            float wear = Math.max(0f, 1f - (t - scorchTick) / (float) (coolEnd - scorchTick));
            FxGeometry.disc(buffer, cam, new Vec3(targetCenter.x, groundY + 0.02, targetCenter.z),
                    new Vec3(0, 1, 0),
                    (float) (Math.max(0.8, targetBox.getSize() * 0.55) * (0.6 + since)), 22,
                    SOOT, CHAR_DARK, 0.40f * wear * fade, 0.05f * wear * fade);
        }

        for (Cinder c : cinders) {
            float k = (t - c.born) / (float) CINDER_LIFE;
            // Skips cinders outside their life span, including any whose birth tick is later than
            // t.
            if (k < 0 || k > 1) continue;
            // The long axis turns in the spinU-spinV plane at spinSpeed rad per tick; the
            // normalize below covers the fallback axes, which need not be perpendicular.
            Vec3 axis = c.spinU.scale(Math.cos(c.spinPhase + t * c.spinSpeed))
                    .add(c.spinV.scale(Math.sin(c.spinPhase + t * c.spinSpeed)));
            if (axis.lengthSqr() < 1.0e-6) axis = new Vec3(0, 1, 0);
            axis = axis.normalize();
            // The fractional part of t blends from the previous tick position to the current one,
            // so cinders move smoothly between ticks.
            double frac = t - Math.floor(t);
            Vec3 mid = c.prev.lerp(c.pos, frac);
            Vec3 a = mid.subtract(axis.scale(c.len * 0.5));
            Vec3 b = mid.add(axis.scale(c.len * 0.5));
            // Opacity 0.9 (1 - k²) stays high for most of the life and drops late: k = 0.5 gives
            // 0.675.
            FxGeometry.shard(buffer, cam, a, b, c.width, CHAR_LIT, CHAR_DARK,
                    (1f - k * k) * 0.9f * fade);
        }
    }
}
