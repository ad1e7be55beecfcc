/*
 * Stages a timed arrow attack on one victim. Each tick, onTick measures the victim box, resamples
 * the ground heights and runs the act that the age falls in. The render methods read that state to
 * draw each frame at a partial tick t. The 24 Shaft records get fixed bearings and loose and land
 * ticks up front; loosing fills in the launch point, direction and distance, and seating stores an
 * offset from the core so landed arrows follow the victim. All phase boundaries come from the
 * duration, with floors that keep the acts in order, and the gloam and front radii are functions
 * of time shared by the tick code and the render code.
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
 * Sinister arrow raid. A dark gloam spreads over the ground and aim points kindle on a shell around the
 * target (hush), arrows are loosed one after another and pin the target (raid), the pinned arrows charge
 * (hold), then burst outward with a flash and a ground front (burst) before the field fades (quiet).
 */
final class SinisterArrowRaidFx extends AbstractMoveFx {
    private static final int VIOLET = 0xFF8C3BFF;
    private static final int GLOW = 0xFFB98BFF;
    private static final int SPECTRAL = 0xFFC9F6FF;
    private static final int PALE = 0xFFEADFFF;
    private static final int BLACK = 0xFF07040C;
    private static final int MURK = 0xFF1A1026;

    /** blueprint ticks. Scaled by duration/NOMINAL across the act. */
    private static final int NOMINAL = 96;
    /**
     * Phase ends on the NOMINAL-tick blueprint; beat rescales them and the constructor may push
     * them later.
     */
    private static final int HUSH_END = 16;
    private static final int RAID_END = 56;
    /** when the arrows rip outward */
    private static final int BURST = 68;

    /**
     * Nominal flight time per arrow and the arrow count; ARROWS also sets the shortest raid, one
     * loose tick per arrow.
     */
    private static final int FLIGHT = 6;
    private static final int ARROWS = 24;
    /** Shell radius the arrows are loosed from, as a multiple of the victim size or a fraction of the field. */
    private static final double SHELL_WIDE = 2.3;
    /**
     * Vertical shell radius as a multiple of victim height; shellTall also keeps it at least 0.6
     * of the horizontal radius.
     */
    private static final double SHELL_TALL = 1.35;
    private static final double SHELL_OF_FIELD = 0.16;
    /**
     * Least clearance of a nock above the ground under it.
     */
    private static final double SHELL_CLEAR = 0.2;
    /**
     * Arrow length as a fraction of the larger victim dimension, and the fraction of that length
     * still shown once seated.
     */
    private static final double ARROW_OF_BODY = 0.42;
    private static final double ARROW_STAND = 0.78;
    /** Shaft width as a fraction of its length. */
    private static final float ARROW_TAPER = 0.055f;

    /**
     * Ground rings are drawn as this many arcs, each with its own cached height, in this many
     * gloam bands.
     */
    private static final int FLOOR_ARCS = 18;
    private static final int GLOAM_BANDS = 2;
    private static final double GLOAM_OF_BODY = 2.6;
    private static final double GLOAM_OF_FIELD = 0.30;
    /**
     * Lift of floor points above the sampled surface.
     */
    private static final double FLOOR_LIFT = 0.04;

    /**
     * Splinters thrown per seated arrow at the burst, with their fall and drag, plus the drag for
     * the slow wisps.
     */
    private static final int SPLINTERS_PER_SHAFT = 2;
    private static final float SPLINTER_FALL = 0.0055f;
    private static final float SPLINTER_DRAG = 0.94f;
    private static final float WISP_DRAG = 0.97f;

    /**
     * Tick intervals for the low drone and the tendril clicks, the life of the hoop drawn where
     * each arrow lands, and how far it opens in arrow lengths.
     */
    private static final int BED_EVERY = 19;
    private static final int CLICK_EVERY = 5;
    private static final int HOOP_TICKS = 7;
    private static final double HOOP_OPEN = 2.4;

    /**
     * Per-arrow state: index, bearing, loose, land and glint are set when the shafts are built;
     * from, aim, run and length when the arrow is loosed; hold and seated when it lands.
     */
    private static final class Shaft {
        int index;
        /**
         * Unit direction from the core to this arrow's nock on the shell.
         */
        Vec3 bearing;
        int loose;
        int land;
        Vec3 from;
        Vec3 aim;
        /**
         * Distance from the nock to the entry point; the flight covers exactly this along aim.
         */
        double run;
        /**
         * Offset of the landing point from the core at landing time.
         */
        Vec3 hold;
        double length;
        /**
         * Random phase in [0,1) for the sliding glint.
         */
        double glint;
        boolean seated;
    }

    private final List<Shaft> shafts = new ArrayList<>();

    private final double fieldSpan;
    private final int hushEnd;
    private final int raidEnd;
    private final int burstTick;
    private final int flightTicks;

    /**
     * Ground point the gloam is centered on; it follows the target each tick until floorHeld
     * freezes it at the burst.
     */
    private Vec3 floor;
    private boolean floorHeld;
    /**
     * Surface heights cached by sampleFloor per band and arc, and for the rim and the front, so
     * the ground rings do not sample the ground per frame.
     */
    private final double[][] gloamY = new double[GLOAM_BANDS][FLOOR_ARCS];
    private final double[] rimY = new double[FLOOR_ARCS];
    private final double[] frontY = new double[FLOOR_ARCS];

    /**
     * Charge rises from 0 to 1 over the hold and tints and shortens seated arrows; flash starts at
     * 1 at the burst and decays each tick.
     */
    private float charge;
    private float flash;
    /**
     * Count of seated arrows, which drives the pin pressure; pinned turns true at the first
     * landing.
     */
    private int seated;
    private boolean burst;
    private boolean pinned;

    /** Victim box measured once per tick and read many times per frame. */
    private AABB victimNow;

    SinisterArrowRaidFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Field span is the larger of four times the target's widest horizontal side and the
        // horizontal source-to-target distance, so a 0.6-wide target 8 blocks away gives max(2.4,
        // 8) = 8.
        double runX = targetCenter.x - source.x;
        double runZ = targetCenter.z - source.z;
        this.fieldSpan = Math.max(Math.max(targetBox.getXsize(), targetBox.getZsize()) * 4.0,
                Math.sqrt(runX * runX + runZ * runZ));
        this.floor = groundAt(targetCenter.x, targetCenter.z);
        // Floors keep the phases ordered: raidEnd leaves room for all 24 arrows one tick apart
        // plus a flight, and burstTick leaves at least two hold ticks. For a 48-tick act: hushEnd
        // 8, flight 3, raidEnd max(8+1+24+3, 28) = 36, burstTick max(39, 34) = 39.
        this.hushEnd = Math.max(3, beat(HUSH_END));
        this.flightTicks = Math.max(3, beat(FLIGHT));
        this.raidEnd = Math.max(hushEnd + 1 + ARROWS + flightTicks, beat(RAID_END));
        this.burstTick = Math.max(raidEnd + 3, beat(BURST));
        buildShafts();
        // Fills the height caches so the first frame has floor heights before any tick runs.
        sampleFloor();
    }

    /**
     * Rescales a blueprint tick count to this act's duration, never below 1; with duration 48,
     * beat(16) = round(16*48/96) = 8.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0.0f ? 0.0f : (k > 1.0f ? 1.0f : k);
    }

    /**
     * Cubic ease-out, fast at the start and slow at the end; ease(0.5) = 0.875.
     */
    private static float ease(float k) {
        return 1.0f - (1.0f - k) * (1.0f - k) * (1.0f - k);
    }

    /**
     * Quadratic ease-in, so arrows speed up as they near the victim.
     */
    private static float easeIn(float k) {
        return k * k;
    }

    /**
     * Spreads loose ticks evenly from the tick after the hush to raidEnd minus one flight, so the
     * last arrow lands exactly on raidEnd. Since raidEnd is floored at first + ARROWS + flight,
     * span is at least 24 and gap at least 24/23, so the rounded loose ticks strictly increase.
     * With duration 96: first 17, span 33, gap about 1.435, last loose 50, last land 56.
     */
    private void buildShafts() {
        int first = hushEnd + 1;
        int span = Math.max(ARROWS, raidEnd - flightTicks - first);
        float gap = span / (float) Math.max(1, ARROWS - 1);
        // Golden angle, about 2.4 radians, so successive bearings do not line up.
        double golden = Math.PI * (3.0 - Math.sqrt(5.0));
        for (int i = 0; i < ARROWS; i++) {
            Shaft s = new Shaft();
            s.index = i;
            // Fibonacci spread over a band of the sphere, mostly above the victim's core.
            double y = 0.95 - 1.20 * (i + 0.5) / ARROWS;
            // Height runs from 0.925 for the first arrow down to -0.225 for the last; r is the
            // matching horizontal radius on the unit sphere.
            double r = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            double a = golden * i;
            s.bearing = new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
            s.loose = first + Math.round(i * gap);
            s.land = s.loose + flightTicks;
            s.glint = rnd.nextDouble();
            shafts.add(s);
        }
    }

    /** Victim box right now; falls back to targetBox when missed or when no posed box is available. */
    private AABB measureVictim() {
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /**
     * Reads the box cached by onTick, so every call within a tick and its frames agrees; before
     * the first tick it measures live.
     */
    private AABB victim() {
        return victimNow != null ? victimNow : measureVictim();
    }

    /**
     * Widest horizontal side, floored at 0.2 so sizes built from it never collapse to zero.
     */
    private double victimWide() {
        AABB v = victim();
        return Math.max(0.2, Math.max(v.getXsize(), v.getZsize()));
    }

    private double victimTall() {
        return Math.max(0.2, victim().getYsize());
    }

    private double victimHalf() {
        return victimWide() * 0.5;
    }

    /** Aim point in the current pose; seated arrows ride along with it. */
    private Vec3 core() {
        AABB v = victim();
        // The core sits at 55% of the box height, centered horizontally.
        return new Vec3(v.getCenter().x, v.minY + v.getYsize() * 0.55, v.getCenter().z);
    }

    /**
     * Horizontal part of dir at unit length, or +X when dir is vertical or zero.
     */
    private Vec3 flat() {
        Vec3 d = new Vec3(dir.x, 0.0, dir.z);
        return d.lengthSqr() > 1e-6 ? d.normalize() : new Vec3(1.0, 0.0, 0.0);
    }

    /**
     * Point 0.6 victim widths from the core against the flat direction; the burst flash puts its
     * spark here.
     */
    private Vec3 front() {
        return core().subtract(flat().scale(victimWide() * 0.6));
    }

    /** Horizontal radius of the shell the arrows are loosed from. */
    private double shellWide() {
        // Larger of 2.3 victim widths and 16% of the field span; a 0.6-wide victim in a 10-block
        // field gets max(1.38, 1.6) = 1.6.
        return Math.max(victimWide() * SHELL_WIDE, fieldSpan * SHELL_OF_FIELD);
    }

    private double shellTall() {
        // At least 60% of the horizontal radius, so the shell does not flatten on short victims.
        return Math.max(victimTall() * SHELL_TALL, shellWide() * 0.6);
    }

    private double arrowLength() {
        return Math.max(victimWide(), victimTall()) * ARROW_OF_BODY;
    }

    /**
     * Scales the bearing by separate horizontal and vertical radii, giving an ellipsoid around the
     * current core. It then lifts the point to at least SHELL_CLEAR above the surface under it,
     * which keeps the lower bearings with negative height off the floor. It is recomputed from the
     * live core on each call, so nocks not yet loosed follow the victim.
     */
    private Vec3 nockOf(Shaft s) {
        Vec3 c = core();
        double rH = shellWide();
        double rV = shellTall();
        double x = c.x + s.bearing.x * rH;
        double z = c.z + s.bearing.z * rH;
        double y = c.y + s.bearing.y * rV;
        double ground = surfaceUnder(x, z, floor.y) + SHELL_CLEAR;
        return new Vec3(x, Math.max(y, ground), z);
    }

    /**
     * Where the line from the nock toward a jittered core point enters the victim box; the core point
     * itself if the line does not clip the box.
     */
    private Vec3 entryFrom(Vec3 nock) {
        AABB v = victim();
        // Aim point jittered within 30% of half the victim width, so arrows do not all meet in one
        // spot.
        Vec3 into = core().add(jitter(victimHalf() * 0.30));
        // The box is inflated by 0.02, so the hit point sits just outside the victim box.
        return v.inflate(0.02).clip(nock, into).orElse(into);
    }

    /** Point on the ground at the given angle and radius around the floor center. */
    private Vec3 floorAt(double angle, double radius) {
        double x = floor.x + Math.cos(angle) * radius;
        double z = floor.z + Math.sin(angle) * radius;
        return new Vec3(x, surfaceUnder(x, z, floor.y) + FLOOR_LIFT, z);
    }

    /**
     * Full radius is the larger of 2.6 victim widths and 30% of the field span. It eases open over
     * the hush, holds, then shrinks linearly to zero over the last max(6, 15% of duration) ticks;
     * for duration 96 the closing starts after tick 81.6.
     */
    private double gloamRadius(float t) {
        double full = Math.max(victimWide() * GLOAM_OF_BODY, fieldSpan * GLOAM_OF_FIELD);
        if (t < hushEnd) {
            float k = clamp01(t / hushEnd);
            return full * ease(k);
        }
        float left = duration - t;
        float shut = Math.max(6.0f, duration * 0.15f);
        if (left < shut) {
            return full * clamp01(left / shut);
        }
        return full;
    }

    /**
     * Zero before the burst and again once it has run max(6, 16% of duration) ticks; in between it
     * eases from 0.15 to 1.4 times the gloam radius.
     */
    private double frontRadius(float t) {
        if (t < burstTick) {
            return 0.0;
        }
        float since = t - burstTick;
        float run = Math.max(6.0f, duration * 0.16f);
        if (since > run) {
            return 0.0;
        }
        return gloamRadius(t) * (0.15 + 1.25 * ease(clamp01(since / run)));
    }

    /**
     * Caches heights at arc midpoints for this tick's radii; the front falls back to the rim
     * heights while it is not running. Renderers pair these with radii taken at the partial tick,
     * so the heights can lag by up to one tick.
     */
    private void sampleFloor() {
        double step = Math.PI * 2.0 / FLOOR_ARCS;
        double outer = gloamRadius(age);
        for (int band = 0; band < GLOAM_BANDS; band++) {
            double r = outer * (band + 0.5) / GLOAM_BANDS;
            for (int i = 0; i < FLOOR_ARCS; i++) {
                gloamY[band][i] = floorAt((i + 0.5) * step, r).y;
            }
        }
        double front = frontRadius(age);
        for (int i = 0; i < FLOOR_ARCS; i++) {
            rimY[i] = floorAt((i + 0.5) * step, outer).y;
            frontY[i] = front > 0.0 ? floorAt((i + 0.5) * step, front).y : rimY[i];
        }
    }

    @Override
    protected void onTick() {
        // Measured once before any act, so the whole tick uses one box.
        victimNow = measureVictim();
        if (!floorHeld) {
            floor = groundAt(targetCenter.x, targetCenter.z);
        }
        sampleFloor();

        // openAct and hushAct both run on tick 1. The range checks are disjoint, so only one of
        // hush, raid, hold or quiet runs on any tick. The burst runs once on burstTick, guarded by
        // the burst flag.
        if (age == 1) {
            openAct();
        }
        if (age <= hushEnd) {
            hushAct();
        }
        if (age > hushEnd && age <= raidEnd) {
            raidAct();
        }
        if (age > raidEnd && age < burstTick) {
            holdAct();
        }
        if (age == burstTick && !burst) {
            burstAct();
        }
        if (age > burstTick) {
            quietAct();
        }
        // Decays by 0.72 per tick, the burst tick included, so frames after the burst start at
        // 0.72 and the tenth decay drops the flash under renderFlash's 0.04 cutoff.
        flash *= 0.72f;
    }

    private void openAct() {
        channelSelf(burstTick + 2.0f);
        sound(floor, SoundEvents.SOUL_ESCAPE.value(), 0.88f, 0.52f);
        sound(floor, SoundEvents.PHANTOM_AMBIENT, 0.55f, 0.58f);
        sound(floor, SoundEvents.SCULK_CATALYST_BLOOM, 0.65f, 0.55f);
        traumaNear(0.09f, 30.0);
    }

    private void hushAct() {
        // Fraction of the hush elapsed; it scales the trauma.
        float grown = clamp01(age / (float) hushEnd);
        double r = gloamRadius(age);

        for (int i = 0; i < 3; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            // The square root of a uniform number spreads points evenly over the disk area instead
            // of bunching them at the center.
            Vec3 at = floorAt(a, Math.sqrt(rnd.nextDouble()) * r);
            mote(at, new Vec3(0, 0.045 + rnd.nextDouble() * 0.05, 0).add(jitter(0.014)),
                    26 + rnd.nextInt(16), (float) (victimWide() * 0.055),
                    rnd.nextBoolean() ? SPECTRAL : PALE, VIOLET, 0f, WISP_DRAG);
        }
        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            puff(floorAt(a, Math.sqrt(rnd.nextDouble()) * r).add(0, 0.10, 0),
                    new Vec3(0, 0.018, 0).add(jitter(0.01)), 30 + rnd.nextInt(14),
                    (float) (r * 0.10), 0.02f, MURK, 0.30f);
        }
        // Each shaft's aim point kindles once, on its openTickOf tick, with motes and a sound
        // whose pitch climbs with the index.
        for (Shaft s : shafts) {
            if (age != openTickOf(s)) {
                continue;
            }
            Vec3 nock = nockOf(s);
            for (int k = 0; k < 5; k++) {
                mote(nock.add(jitter(victimWide() * 0.07)), jitter(0.02),
                        12 + rnd.nextInt(8), (float) (victimWide() * 0.04), GLOW, SPECTRAL, 0f, WISP_DRAG);
            }
            sound(nock, SoundEvents.VEX_CHARGE, 0.26f, Math.min(2.0f, 0.70f + s.index * 0.035f));
        }
        if (age % CLICK_EVERY == 0) {
            sound(floorAt(rnd.nextDouble() * Math.PI * 2.0, r * 0.7),
                    SoundEvents.WARDEN_TENDRIL_CLICKS, 0.32f, 0.55f + rnd.nextFloat() * 0.25f);
        }
        traumaNear(0.03f * grown, 26.0);
    }

    /**
     * Spreads kindle ticks across the hush: index 0 opens on tick 1 and, with hushEnd 16, index 23
     * on 1 + round(23*15/24) = 15, so each falls inside hushAct's range.
     */
    private int openTickOf(Shaft s) {
        return 1 + Math.round(s.index * (float) (hushEnd - 1) / Math.max(1, ARROWS));
    }

    /**
     * Every land tick is at most raidEnd, so each shaft is seated inside this act.
     */
    private void raidAct() {
        for (Shaft s : shafts) {
            if (age == s.loose) {
                looseShaft(s);
            }
            if (age == s.land && !s.seated) {
                seatShaft(s);
            }
        }
        if (pinned) {
            // Pressure grows with the seated count, from 0.28 toward 0.78 once all 24 are in.
            pressTarget(0.28f + 0.5f * clamp01(seated / (float) ARROWS));
        }
        if (!missed && pinned && age % 2 == 0) {
            mote(onTargetBody(), jitter(0.045).add(0, 0.02, 0),
                    14 + rnd.nextInt(8), (float) (victimWide() * 0.045), VIOLET, GLOW, 0f, WISP_DRAG);
        }
        if (age % BED_EVERY == 0) {
            sound(victim().getCenter(), SoundEvents.ELDER_GUARDIAN_CURSE, 0.45f, 0.55f);
        }
    }

    /**
     * Fixes the launch point, unit direction and distance at loose time, so later victim movement
     * does not redirect an arrow in flight. If the nock and the entry point coincide, it aims
     * inward along the bearing; run is floored at 0.05.
     */
    private void looseShaft(Shaft s) {
        s.from = nockOf(s);
        Vec3 into = entryFrom(s.from);
        Vec3 line = into.subtract(s.from);
        s.aim = line.lengthSqr() > 1e-6 ? line.normalize() : s.bearing.scale(-1.0);
        s.run = Math.max(0.05, line.length());
        s.length = arrowLength();
        sound(s.from, SoundEvents.ARROW_SHOOT, 0.42f, Math.min(2.0f, 0.82f + s.index * 0.03f));
        for (int k = 0; k < 4; k++) {
            mote(s.from.add(jitter(victimWide() * 0.05)), s.aim.scale(-0.05).add(jitter(0.02)),
                    10 + rnd.nextInt(6), (float) (victimWide() * 0.035), SPECTRAL, VIOLET, 0f, WISP_DRAG);
        }
    }

    /**
     * The landing point is the end of the flight, turned into an offset from the current core so
     * seatedHead keeps the arrow on a moving victim.
     */
    private void seatShaft(Shaft s) {
        s.seated = true;
        seated++;
        Vec3 at = s.from.add(s.aim.scale(s.run));
        s.hold = at.subtract(core());

        Vec3 world = seatedHead(s);
        sound(world, SoundEvents.ARROW_HIT, 0.52f, Math.min(2.0f, 0.88f + s.index * 0.035f));
        // Indices 0, 6, 12 and 18 add a crystal crack.
        if (s.index % 6 == 0) {
            sound(world, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.45f,
                    Math.min(2.0f, 0.90f + s.index * 0.03f));
        }
        // Every fourth arrow jolts the target: indices 0, 8 and 16 snap, and 4, 12 and 20 cower.
        if (s.index % 4 == 0) {
            strikeTarget(0.45f, s.index % 8 == 0 ? React.SNAP : React.COWER);
            traumaNear(0.07f, 26.0);
        }
        // The first landing pins the target and adds one stronger shake.
        if (!pinned) {
            pinned = true;
            traumaNear(0.14f, 30.0);
        }
        for (int k = 0; k < 7; k++) {
            mote(world.add(jitter(victimWide() * 0.06)), s.aim.scale(-0.05).add(jitter(0.05)).add(0, 0.02, 0),
                    14 + rnd.nextInt(10), (float) (victimWide() * 0.045), GLOW, VIOLET, 0f, WISP_DRAG);
        }
        puff(world, s.aim.scale(-0.02), 16 + rnd.nextInt(8),
                (float) (victimWide() * 0.12), 0.015f, MURK, 0.26f);
    }

    private void holdAct() {
        // Charge eases from 0 just after raidEnd toward 1 at burstTick; with raidEnd 56 and
        // burstTick 68, age 62 gives ease(0.5) = 0.875.
        charge = ease(clamp01((age - raidEnd) / (float) Math.max(1, burstTick - raidEnd)));
        pressTarget(0.70f + 0.25f * charge);
        if (age == raidEnd + 1) {
            sound(core(), SoundEvents.WARDEN_SONIC_CHARGE, 0.75f, 0.52f);
            sound(core(), SoundEvents.SOUL_ESCAPE.value(), 0.55f, 0.58f);
        }
        if (!missed && age % 2 == 1) {
            Vec3 on = onTargetBody();
            mote(on, on.subtract(core()).normalize().scale(0.03).add(0, 0.03, 0),
                    16 + rnd.nextInt(8), (float) (victimWide() * 0.05), SPECTRAL, PALE, 0f, WISP_DRAG);
        }
        traumaNear(0.05f + 0.12f * charge, 30.0);
    }

    /**
     * Freezes the floor center, starts the flash and maxes the charge, then replaces the seated
     * shafts with splinters; shaft rendering stops after this tick.
     */
    private void burstAct() {
        burst = true;
        floorHeld = true;
        flash = 1.0f;
        charge = 1.0f;

        Vec3 c = core();
        strikeTarget(1.8f, React.CRUMPLE);
        faceplantTarget(3.0f);

        sound(c, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.5f);
        sound(c, SoundEvents.WARDEN_SONIC_BOOM, 0.9f, 0.62f);
        sound(c, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.8f, 0.5f);
        sound(c, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.85f, 0.58f);
        traumaNear(0.95f, 42.0);

        for (Shaft s : shafts) {
            if (!s.seated) {
                continue;
            }
            Vec3 head = seatedHead(s);
            for (int k = 0; k < SPLINTERS_PER_SHAFT; k++) {
                // Splinters fly back out along the reverse of each arrow's aim, scattered by
                // jitter.
                Vec3 out = s.aim.scale(-1.0).add(jitter(0.7)).normalize();
                mote(head.add(jitter(victimWide() * 0.05)),
                        out.scale(0.14 + rnd.nextDouble() * 0.18).add(0, 0.09 + rnd.nextDouble() * 0.12, 0),
                        34 + rnd.nextInt(22), (float) (victimWide() * 0.05),
                        GLOW, VIOLET, SPLINTER_FALL, SPLINTER_DRAG);
            }
        }
        for (int i = 0; i < 16; i++) {
            puff(c.add(jitter(victimWide() * 0.55)), jitter(0.06).add(0, 0.025, 0),
                    28 + rnd.nextInt(14), (float) (victimWide() * 0.30), 0.03f, MURK, 0.34f);
        }
        // A radial spray of motes from just off the core.
        for (int i = 0; i < 18; i++) {
            Vec3 out = jitter(1.0).normalize();
            mote(c.add(out.scale(victimHalf() * 0.5)), out.scale(0.16 + rnd.nextDouble() * 0.12),
                    18 + rnd.nextInt(10), (float) (victimWide() * 0.06),
                    PALE, SPECTRAL, 0f, WISP_DRAG);
        }
    }

    /**
     * Wisps rise from the shrinking gloam and, every second tick, from the nock of a random shaft,
     * recomputed from its bearing.
     */
    private void quietAct() {
        if (age % 3 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 at = floorAt(a, Math.sqrt(rnd.nextDouble()) * gloamRadius(age));
            mote(at, new Vec3(0, 0.038, 0).add(jitter(0.012)), 28 + rnd.nextInt(16),
                    (float) (victimWide() * 0.05), PALE, VIOLET, 0f, WISP_DRAG);
        }
        if (age % 2 == 0) {
            Shaft s = shafts.get(rnd.nextInt(ARROWS));
            Vec3 nock = nockOf(s);
            mote(nock, new Vec3(0, 0.03, 0).add(jitter(0.015)), 22 + rnd.nextInt(12),
                    (float) (victimWide() * 0.04), SPECTRAL, VIOLET, 0f, WISP_DRAG);
        }
        if (age % BED_EVERY == 0) {
            sound(floor, SoundEvents.PHANTOM_AMBIENT, 0.32f, 0.55f);
        }
    }

    /** Seated arrow head, kept at its landing offset from the moving core. */
    private Vec3 seatedHead(Shaft s) {
        return core().add(s.hold);
    }

    /**
     * Seated arrows show 78% of their length, shrinking by up to a further 14% as charge rises, so
     * at full charge about 0.67 of the length shows.
     */
    private double standOf(Shaft s) {
        return s.length * ARROW_STAND * (1.0 - 0.14 * charge);
    }

    /**
     * Fraction of the flight done at time t, clamped to [0,1].
     */
    private float flightOf(Shaft s, float t) {
        return clamp01((t - s.loose) / Math.max(1, s.land - s.loose));
    }

    /**
     * Before the loose, the head sits on the nock. From the land tick a seated head rides the
     * core. In between it moves along aim by run times the eased fraction.
     */
    private Vec3 headOf(Shaft s, float t) {
        if (s.from == null) {
            return nockOf(s);
        }
        if (s.seated && t >= s.land) {
            return seatedHead(s);
        }
        return s.from.add(s.aim.scale(s.run * easeIn(flightOf(s, t))));
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, float t) {
        // Nearly faded effects draw nothing.
        if (fade <= 0.03f) {
            return;
        }
        renderGloamRim(buffer, cam, t);
        renderPoints(buffer, cam, camLeft, camUp, t);
        renderShaftLight(buffer, cam, camLeft, camUp, t);
        renderHoops(buffer, cam, t);
        renderFront(buffer, cam, t);
        renderFlash(buffer, cam, camLeft, camUp);
    }

    private void renderGloamRim(VertexConsumer buffer, Vec3 cam, float t) {
        double r = gloamRadius(t);
        if (r < 0.2) {
            return;
        }
        // Each arc uses its own cached rim height, lifted 0.01 above the gloam bands; the ring
        // width is 6% of the radius.
        double step = Math.PI * 2.0 / FLOOR_ARCS;
        for (int i = 0; i < FLOOR_ARCS; i++) {
            double a0 = i * step;
            FxGeometry.ringArc(buffer, cam, floor.x, rimY[i] + 0.01, floor.z,
                    (float) r, (float) (r * 0.06), a0, a0 + step, VIOLET, 0.55f * fade, 2);
        }
    }

    private void renderPoints(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, float t) {
        if (t > burstTick + 6.0f) {
            return;
        }
        float w = (float) (victimWide() * 0.05);
        for (Shaft s : shafts) {
            // Points show only between a shaft's kindle tick and its loose tick.
            if (t < openTickOf(s) || t >= s.loose) {
                continue;
            }
            // Open ramps to full over four ticks; pulse swings between 0.3 and 1.0 with a phase
            // per shaft.
            float open = clamp01((t - openTickOf(s)) / 4.0f);
            Vec3 nock = nockOf(s);
            float pulse = 0.65f + 0.35f * (float) Math.sin((t + s.index * 1.7) * 0.32);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, nock,
                    w * 1.8f * open, w * 0.55f, VIOLET, 0.7f * open * pulse * fade, 12);
            FxGeometry.spark(buffer, cam, camLeft, camUp, nock.x, nock.y, nock.z,
                    w * 0.85f * open, SPECTRAL, PALE, 0.9f * open * fade);

            // The guide line grows to 55% of the way toward the core; it is skipped when the nock
            // sits on the core.
            Vec3 run = core().subtract(nock);
            if (run.lengthSqr() < 1e-6) {
                continue;
            }
            Vec3 to = nock.add(run.scale(0.55 * open));
            FxGeometry.segment(buffer, cam, camLeft, camUp, nock, to, w * 0.16f, VIOLET, 0.30f * open * fade);
        }
    }

    private void renderShaftLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, float t) {
        // Shafts are gone once the burst has replaced them with splinters.
        if (t > burstTick) {
            return;
        }
        // Colors whiten toward PALE as the charge builds.
        int rim = FxGeometry.lerpColor(VIOLET, PALE, charge);
        int hot = FxGeometry.lerpColor(SPECTRAL, PALE, charge);
        for (Shaft s : shafts) {
            if (s.from == null || t < s.loose) {
                continue;
            }
            Vec3 head = headOf(s, t);
            boolean home = s.seated && t >= s.land;
            // Landed arrows are drawn shorter with the head held fixed, so they look sunk into the
            // victim.
            double len = home ? standOf(s) : s.length;
            Vec3 aim = s.aim;
            Vec3 tail = head.subtract(aim.scale(len));
            // Width scales with length; the cylinder narrows from w at the tail to zero at the
            // head.
            float w = (float) (s.length * ARROW_TAPER);

            float alpha = (home ? 0.85f : 0.95f) * fade;
            // Shaft tapering from full width at the tail to a point at the head.
            FxGeometry.cylinder(buffer, cam, tail, head, w, 0.0f, 5, rim, hot,
                    alpha * 0.85f, alpha);
            // Soft halo along the shaft.
            FxGeometry.segment(buffer, cam, camLeft, camUp, tail, head, w * 2.6f, rim, 0.30f * alpha);

            // Glint sliding back and forth along the shaft; the per-shaft phase keeps them out of step.
            double phase = ((t * 0.06) + s.glint) % 2.0;
            // Folds phase into a triangle wave: phase 1.3 gives 0.7, so the glint runs from tail
            // to head and back about every 33 ticks.
            double at = phase > 1.0 ? 2.0 - phase : phase;
            // The glint covers 12% of the length on either side, clamped to the shaft.
            Vec3 g0 = tail.add(aim.scale(len * Math.max(0.0, at - 0.12)));
            Vec3 g1 = tail.add(aim.scale(len * Math.min(1.0, at + 0.12)));
            FxGeometry.segment(buffer, cam, camLeft, camUp, g0, g1, w * 1.5f, hot, 0.80f * alpha);

            // Bright bead at the tail end.
            FxGeometry.spark(buffer, cam, camLeft, camUp, tail.x, tail.y, tail.z, w * 1.7f, hot, rim, 0.75f * alpha);

            if (!home) {
                // Trail behind an arrow still in flight.
                Vec3 back = tail.subtract(aim.scale(len * 1.4));
                // The trail runs 1.4 arrow lengths behind the tail.
                FxGeometry.segment(buffer, cam, camLeft, camUp, back, tail, w * 1.2f, VIOLET, 0.35f * alpha);
            }
        }
    }

    /**
     * For HOOP_TICKS after landing, a ring faces along the arrow's aim at its head. It opens from
     * 0.25 to 2.65 arrow lengths while its alpha falls to zero.
     */
    private void renderHoops(VertexConsumer buffer, Vec3 cam, float t) {
        for (Shaft s : shafts) {
            if (!s.seated) {
                continue;
            }
            float since = t - s.land;
            if (since < 0.0f || since > HOOP_TICKS) {
                continue;
            }
            float k = 1.0f - since / HOOP_TICKS;
            Vec3 at = seatedHead(s);
            float r = (float) (s.length * (0.25 + HOOP_OPEN * (1.0f - k)));
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, s.aim,
                    r, (float) (s.length * 0.10), GLOW, 0.65f * k * fade, 20);
        }
    }

    private void renderFront(VertexConsumer buffer, Vec3 cam, float t) {
        double r = frontRadius(t);
        if (r < 0.2) {
            return;
        }
        // Alpha fades as the front widens: at 0.15 gloam radii k is about 0.89, and at its full
        // 1.4 gloam radii it is zero.
        float k = clamp01((float) (1.0 - r / Math.max(0.5, gloamRadius(t) * 1.4)));
        double step = Math.PI * 2.0 / FLOOR_ARCS;
        for (int i = 0; i < FLOOR_ARCS; i++) {
            double a0 = i * step;
            // A pale edge and a wider violet band just inside it, lifted above the rim's 0.01 so
            // they draw over it.
            FxGeometry.ringArc(buffer, cam, floor.x, frontY[i] + 0.02, floor.z,
                    (float) r, (float) (r * 0.10), a0, a0 + step, PALE, 0.80f * k * fade, 2);
            FxGeometry.ringArc(buffer, cam, floor.x, frontY[i] + 0.015, floor.z,
                    (float) (r * 0.92), (float) (r * 0.16), a0, a0 + step, VIOLET, 0.45f * k * fade, 2);
        }
    }

    private void renderFlash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (flash <= 0.04f) {
            return;
        }
        Vec3 c = core();
        // The ring grows from 0.6 to 3.8 victim widths as the flash decays.
        float r = (float) (victimWide() * (0.6 + 3.2 * (1.0f - flash)));
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, r,
                (float) (victimWide() * 0.20), PALE, 0.9f * flash * fade, 32);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, r * 0.7f,
                (float) (victimWide() * 0.14), SPECTRAL, 0.7f * flash * fade, 28);
        Vec3 clear = front();
        FxGeometry.spark(buffer, cam, camLeft, camUp, clear.x, clear.y, clear.z,
                (float) (victimWide() * 0.9 * flash), PALE, SPECTRAL, 0.95f * flash * fade);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, float t) {
        if (fade <= 0.03f) {
            return;
        }
        renderGloam(fog, cam, t);
        renderShaftCore(fog, cam, t);
    }

    private void renderGloam(VertexConsumer fog, Vec3 cam, float t) {
        // Two overlapping bands centered at a quarter and three quarters of the radius. Each is
        // half the radius wide plus 10% overlap, and the inner band is darker, 0.78 against 0.60.
        double outer = gloamRadius(t);
        if (outer < 0.2) {
            return;
        }
        double step = Math.PI * 2.0 / FLOOR_ARCS;
        double width = outer / GLOAM_BANDS;
        for (int band = 0; band < GLOAM_BANDS; band++) {
            double r = outer * (band + 0.5) / GLOAM_BANDS;
            float alpha = (0.78f - 0.18f * band) * fade;
            for (int i = 0; i < FLOOR_ARCS; i++) {
                double a0 = i * step;
                FxGeometry.ringArc(fog, cam, floor.x, gloamY[band][i], floor.z,
                        (float) r, (float) (width * 1.1), a0, a0 + step, BLACK, alpha, 2);
            }
        }
    }

    /**
     * Dark core drawn inside each glowing shaft at 60% of its width, with the same head, tail and
     * cutoff as renderShaftLight.
     */
    private void renderShaftCore(VertexConsumer fog, Vec3 cam, float t) {
        if (t > burstTick) {
            return;
        }
        for (Shaft s : shafts) {
            if (s.from == null || t < s.loose) {
                continue;
            }
            Vec3 head = headOf(s, t);
            boolean home = s.seated && t >= s.land;
            double len = home ? standOf(s) : s.length;
            Vec3 tail = head.subtract(s.aim.scale(len));
            float w = (float) (s.length * ARROW_TAPER * 0.6);
            FxGeometry.cylinder(fog, cam, tail, head, w, 0.0f, 5, BLACK, MURK, 0.85f * fade, 0.6f * fade);
        }
    }
}
