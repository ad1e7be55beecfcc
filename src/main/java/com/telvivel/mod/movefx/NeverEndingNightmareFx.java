/*
 * Plays a timed effect of light, fog and sound on a target. Each tick, onTick re-measures the
 * victim's box and re-samples floor heights under a dark disc. It then runs whichever act methods
 * match the schedule that the constructor scaled from a nominal 98-tick layout, so darkness,
 * binding, the lens tear, the haul and the seal keep that order for any duration. The tick acts
 * change cinch, seam, the echo list, the held floor and the sheet height arrays, and two render
 * passes read them. renderCore draws the lit lines and rings, and renderDark draws black shapes
 * into the fog consumer.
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
 * Never Ending Nightmare. Darkness floods the ground around the victim, chains wrap the
 * body and tighten, then a vertical lens tears open downrange of the victim and seals,
 * leaving fading echoes behind.
 */
final class NeverEndingNightmareFx extends AbstractMoveFx {

    /**
     * Packed ARGB colours with a full-alpha top byte; BLACK is drawn only into the fog consumer,
     * while MURK tints the puffs and the disc behind the lens.
     */
    private static final int VIOLET = 0xFF8C3BFF;
    private static final int GLOW = 0xFFB98BFF;
    private static final int SPECTRAL = 0xFFC9F6FF;
    private static final int PALE = 0xFFEADFFF;
    private static final int BLACK = 0xFF07040C;
    private static final int MURK = 0xFF1A1026;

    /**
     * Beat ticks are given for a 98-tick run; beat() rescales each one to the real duration.
     */
    private static final int NOMINAL = 98;
    private static final int DARK_END = 18;
    private static final int BIND_END = 40;
    private static final int HAUL = 50;
    private static final int SEAL = 58;

    /**
     * These also size sheetY and rimY, so sampling and rendering always agree on the ring and arc
     * counts.
     */
    private static final int FLOOR_ARCS = 18;
    private static final int DARK_BANDS = 3;
    // Dark radius: the larger of the body width and the field span, each scaled.
    private static final double DARK_OF_BODY = 3.2;
    private static final double DARK_OF_FIELD = 0.42;
    // Lift above the sampled floor surface.
    private static final double FLOOR_LIFT = 0.04;
    /**
     * BANDS chains, each drawn as BAND_POINTS segments from u = 0 to u = 1.
     */
    private static final int BANDS = 8;
    private static final int BAND_POINTS = 22;
    // Turns each chain makes around the body; phase + sign spread them around the barrel.
    private static final double BAND_TURNS = 1.35;
    // Chain distance off the body, as a multiple of its half-width, before and after the cinch.
    private static final double WRAP_LOOSE = 1.55;
    private static final double WRAP_TIGHT = 0.92;
    /**
     * Ticks a chain takes to ramp from arrival to full presence in bandOn.
     */
    private static final int BAND_ARRIVE = 6;
    // Band vertical range as fractions of body height.
    private static final double WRAP_LOW = 0.12;
    private static final double WRAP_HIGH = 0.90;
    /**
     * Lens half-width and half-height as multiples of the victim's width and height.
     */
    private static final double LENS_WIDE = 0.55;
    private static final double LENS_TALL = 1.6;
    private static final int LENS_ROWS = 12;
    private static final int LENS_RIM = 26;
    // Downrange of the victim, in the caster's facing.
    private static final double LENS_BACK = 1.15;
    /**
     * At most ECHOES after-images are born; each lives ECHO_STAND times the gap between births.
     */
    private static final int ECHOES = 4;
    private static final float ECHO_STAND = 1.5F;
    private static final int ECHO_POINTS = 28;
    private static final float LINK_FALL = 0.005F;
    private static final float LINK_DRAG = 0.95F;
    private static final float WISP_DRAG = 0.97F;
    /**
     * seam is multiplied by this every tick, so after the seal it drops below the 0.03 draw
     * threshold within 18 ticks (0.82^18 ≈ 0.028).
     */
    private static final float SEAM_DECAY = 0.82F;
    /**
     * Modulo intervals, in ticks, for the low ambient sounds and the click sounds.
     */
    private static final int BED_EVERY = 17;
    private static final int CLICK_EVERY = 5;

    /** One chain wound around the body. */
    private static final class Band {
        /**
         * index fixes the arrival tick, low and high are fractions of body height, phase is the
         * start angle in radians, and sign gives the winding direction.
         */
        int index;
        double low, high;
        double phase;
        int sign;
    }

    /** An after-image left beside the victim after the seal. */
    private static final class Echo {
        /**
         * pts are fixed world points chosen at birth; born is the birth tick; weight scales both
         * brightness and volume.
         */
        Vec3[] pts;
        int born;
        float weight;
    }

    private final List<Band> bands = new ArrayList<>();
    private final List<Echo> echoes = new ArrayList<>();
    /**
     * Horizontal size of the scene: the larger of four times the box's widest side and the flat
     * distance from launch point to target.
     */
    private final double fieldSpan;

    /**
     * Schedule ticks, computed once in the constructor and strictly ordered by the Math.max
     * guards.
     */
    private final int darkEnd, bindEnd, haulTick, sealTick, echoStart, echoGap, echoLife;
    /**
     * floor follows the ground under the target each tick until floorHeld is set at the seal,
     * after which the dark floor stays put.
     */
    private Vec3 floor;
    private boolean floorHeld;

    // Field ring samples [ring][arc], refreshed each tick
    private final double[][] sheetY = new double[DARK_BANDS][FLOOR_ARCS];
    /**
     * Ground heights under the outer rim arcs, which renderSheetRim draws; sheetY holds the same
     * for the middle of each of the three dark rings.
     */
    private final double[] rimY = new double[FLOOR_ARCS];

    /**
     * cinch runs 0..1 over the binding and sets how tight the chains sit; seam starts at 1 when
     * the seal fires and decays every tick.
     */
    private float cinch;
    private float seam;
    private int echoesBorn;
    /**
     * These guard the one-shot haul and seal acts; sealed also switches echoAct on from that tick
     * onward.
     */
    private boolean sealed, hauled;
    /**
     * Box measured at the start of each tick, so every helper in that tick sees the same victim
     * size.
     */
    private AABB victimNow;

    /**
     * The floor is sampled once here, so the first render has a position before any tick has run.
     */
    NeverEndingNightmareFx(Vec3 launchPoint, Entity victim, Vec3 fallbackCenter, float scale, int durationTicks) {
        super(launchPoint, victim, fallbackCenter, scale, durationTicks);
        double flatX = targetCenter.x - launchPoint.x;
        double flatZ = targetCenter.z - launchPoint.z;
        // Example: a 0.6-wide box launched from 5 blocks away gives max(2.4, 5) = 5.
        fieldSpan = Math.max(Math.max(targetBox.getXsize(), targetBox.getZsize()) * 4, Math.sqrt(flatX * flatX + flatZ * flatZ));
        floor = groundAt(targetCenter.x, targetCenter.z);

        // For duration 49: darkEnd = 9, bindEnd = max(17, 20) = 20, haulTick = max(22, 25) = 25,
        // sealTick = max(29, 29) = 29, echoStart = 31.
        darkEnd = Math.max(4, beat(DARK_END));
        bindEnd = Math.max(darkEnd + 8, beat(BIND_END));
        haulTick = Math.max(bindEnd + 2, beat(HAUL));
        sealTick = Math.max(haulTick + 4, beat(SEAL));
        echoStart = sealTick + 2;
        // With 49 ticks, tail = max(8, 18) = 18, echoGap = 18 / 5 = 3 by integer division, and
        // echoLife = max(6, round(4.5)) = 6.
        int tail = Math.max(8, duration - echoStart);
        echoGap = Math.max(2, tail / 5);
        echoLife = Math.max(6, Math.round(echoGap * ECHO_STAND));
        buildBands();
    }

    /**
     * beat * duration is multiplied as ints before the float division; for duration 98 each beat
     * maps to itself, and the result is never below 1.
     */
    private int beat(int beat) {
        return Math.max(1, Math.round(beat * duration / (float) NOMINAL));
    }

    private static float clamp01(float amount) {
        return amount < 0 ? 0 : (amount > 1 ? 1 : amount);
    }

    /**
     * Cubic ease-out: fast at first and flat near 1, for example ease(0.5) = 0.875.
     */
    private static float ease(float t) {
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }

    /**
     * Bands are spread from 0.12 up to 0.90 of body height, and each covers 1.6 times its step, so
     * neighbours overlap. Example: step = 0.78 / 8 = 0.0975, band 0 covers 0.12–0.276 and band 7
     * covers 0.8025–0.9585. Odd bands wind the other way, and phases 1.7 rad apart stagger their
     * start angles.
     */
    private void buildBands() {
        for (int i = 0; i < BANDS; i++) {
            Band band = new Band();
            band.index = i;
            double u = i / (double) (BANDS - 1);
            double span = (WRAP_HIGH - WRAP_LOW) / BANDS;
            band.low = WRAP_LOW + u * (WRAP_HIGH - WRAP_LOW - span);
            band.high = band.low + span * 1.6;
            band.phase = i * 1.7;
            band.sign = i % 2 == 0 ? 1 : -1;
            bands.add(band);
        }
    }

    /**
     * Uses the posed box unless the move missed or none is available, and falls back to the fixed
     * targetBox.
     */
    private AABB measureVictim() {
        AABB box = missed ? null : posedTargetBox();
        return box != null ? box : targetBox;
    }

    /**
     * Falls back to a fresh measurement when no tick has stored victimNow yet, as can happen when
     * rendering comes first.
     */
    private AABB victim() {
        return victimNow != null ? victimNow : measureVictim();
    }

    /**
     * Floored at 0.2, so every size derived from it stays visible for a tiny or empty box.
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

    /** Radius of the dark floor: grows in, holds, then shrinks near the end. */
    private double darkRadius(float age) {
        // Example: a 0.6-wide body with fieldSpan 5 gives max(1.92, 2.1) = 2.1.
        double radius = Math.max(victimWide() * DARK_OF_BODY, fieldSpan * DARK_OF_FIELD);
        if (age < darkEnd) {
            return radius * ease(clamp01(age / darkEnd));
        }
        // Over the last max(6, 0.14·duration) ticks the radius shrinks linearly to zero; for 98
        // ticks that window is about 13.7 ticks.
        float left = duration - age;
        float thin = Math.max(6, duration * 0.14F);
        return left < thin ? radius * clamp01(left / thin) : radius;
    }

    /**
     * The horizontal part of dir, normalised; when dir is almost vertical it falls back to +X, so
     * the lens and the echo angles still have a direction.
     */
    private Vec3 flat() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        return f.lengthSqr() > 1.0E-6 ? f.normalize() : new Vec3(1, 0, 0);
    }

    /** The lens hangs downrange of the victim. */
    private Vec3 lensCentre() {
        AABB v = victim();
        // The centre sits at 0.55 of body height and is pushed 1.15 body widths along the flat
        // facing, beyond the victim as seen from the launch point.
        return new Vec3(v.getCenter().x, v.minY + v.getYsize() * 0.55, v.getCenter().z).add(flat().scale(victimWide() * LENS_BACK));
    }

    /** The lens' open factor (0..1): opens between bindEnd and sealTick, then closes over four ticks. */
    private float lensOpen(float age) {
        if (age < bindEnd) {
            return 0;
        }
        if (age < sealTick) {
            return ease(clamp01((age - bindEnd) / Math.max(1, sealTick - bindEnd)));
        }
        // Closes linearly after the seal: two ticks later it is 0.5, and from four ticks on it is
        // 0, so nothing more is drawn.
        return Math.max(0, 1 - (age - sealTick) / 4.0f);
    }

    /**
     * Example: a band that arrives at tick 19 is at 0.5 on tick 22 and reaches full strength on
     * tick 25.
     */
    private float bandOn(Band band, float age) {
        return clamp01((age - bandArrival(band.index)) / BAND_ARRIVE);
    }

    private int bandArrival(int bandIndex) {
        // For 98 ticks the step is max(1, 22 / 8) = 2, so the chains arrive at ticks 19, 21 … 33,
        // all before bindEnd = 40.
        return darkEnd + 1 + bandIndex * Math.max(1, (bindEnd - darkEnd) / BANDS);
    }

    /**
     * The height comes from the surface under each point, searched from the floor height, plus a
     * small lift so the dark sheet does not sit inside the ground.
     */
    private Vec3 floorAt(double angle, double dist) {
        double x = floor.x + Math.cos(angle) * dist;
        double z = floor.z + Math.sin(angle) * dist;
        return new Vec3(x, surfaceUnder(x, z, floor.y) + FLOOR_LIFT, z);
    }

    /**
     * Samples the middle of each of the three rings and the outer rim at arc centres. Since the
     * radius changes every tick, the heights must be sampled again after the floor moves.
     */
    private void sampleSheet() {
        double step = Math.PI * 2 / FLOOR_ARCS;
        double outer = darkRadius(age);
        for (int band = 0; band < DARK_BANDS; band++) {
            double dist = outer * (band + 0.5) / DARK_BANDS;
            for (int i = 0; i < FLOOR_ARCS; i++) {
                sheetY[band][i] = floorAt((i + 0.5) * step, dist).y;
            }
        }
        for (int i = 0; i < FLOOR_ARCS; i++) {
            rimY[i] = floorAt((i + 0.5) * step, outer).y;
        }
    }

    @Override
    protected void onTick() {
        // The order matters: the box and the floor are refreshed before sampling and before any
        // act, so all of them see the same positions for this tick.
        victimNow = measureVictim();
        if (!floorHeld) {
            floor = groundAt(targetCenter.x, targetCenter.z);
        }
        sampleSheet();
        if (age == 1) openAct();
        if (age <= darkEnd) darkAct();
        if (age > darkEnd && age < sealTick) bindAct();
        // Runs during the last binding tick span too, so the chains and the opening lens overlap
        // from bindEnd until the seal.
        if (age >= bindEnd && age < sealTick) tearAct();
        if (age == haulTick && !hauled) haulAct();
        if (age == sealTick && !sealed) sealAct();
        // sealAct sets sealed just above, so echoAct starts on the seal tick itself; the first
        // echo still waits until echoStart.
        if (sealed) echoAct();
        // Decays on the seal tick too, so seam is already 0.82 when it is first drawn.
        seam *= SEAM_DECAY;
    }

    private void openAct() {
        // Channel length covers the whole act up to two ticks after the seal.
        channelSelf(sealTick + 2f);
        sound(floor, SoundEvents.SOUL_ESCAPE.value(), 0.9f, 0.5f);
        sound(floor, SoundEvents.WARDEN_HEARTBEAT, 0.8f, 0.55f);
        sound(floor, SoundEvents.SCULK_CATALYST_BLOOM, 0.7f, 0.55f);
        traumaNear(0.1f, 30);
    }

    /** Darkness spreads across the floor around the victim. */
    private void darkAct() {
        // Taking sqrt of the random number spreads the motes evenly over the disc's area instead
        // of bunching them at the centre.
        float age01 = clamp01(age / (float) darkEnd);
        double outer = darkRadius(age);
        for (int i = 0; i < 3; i++) {
            double angle = rnd.nextDouble() * Math.PI * 2;
            Vec3 heel = floorAt(angle, Math.sqrt(rnd.nextDouble()) * outer);
            mote(heel, new Vec3(0, 0.05 + rnd.nextDouble() * 0.05, 0).add(jitter(0.015)), 26 + rnd.nextInt(16), (float) (victimWide() * 0.06), rnd.nextBoolean() ? SPECTRAL : PALE, VIOLET, 0, 0.97f);
        }
        if (age % 2 == 0) {
            double angle = rnd.nextDouble() * Math.PI * 2;
            Vec3 bed = floorAt(angle, Math.sqrt(rnd.nextDouble()) * outer).add(0, 0.1, 0);
            puff(bed, new Vec3(0, 0.02, 0).add(jitter(0.012)), 30 + rnd.nextInt(14), (float) (outer * 0.1), 0.02f, MURK, 0.3f);
        }
        if (age % CLICK_EVERY == 0) {
            sound(floorAt(rnd.nextDouble() * Math.PI * 2, outer * 0.7), SoundEvents.WARDEN_TENDRIL_CLICKS, 0.35f, 0.55f + rnd.nextFloat() * 0.25f);
        }
        traumaNear(0.03f * age01, 26);
    }

    /** The chains arrive one by one and tighten around the body. */
    private void bindAct() {
        // cinch goes from 0 to 1 with easing between darkEnd and bindEnd, and holds at 1 from
        // bindEnd until the seal.
        cinch = ease(clamp01((age - darkEnd) / (float) Math.max(1, bindEnd - darkEnd)));
        pressTarget(0.3f + 0.55f * cinch);
        for (int i = 0; i < BANDS; i++) {
            // Each chain's landing burst fires only on the exact tick it arrives; a chain whose
            // arrival tick falls outside this act's window never gets one.
            if (age == bandArrival(i)) {
                Band band = bands.get(i);
                Vec3 at = bandPoint(band, 0.5, age);
                sound(at, SoundEvents.CHAIN_HIT, 0.75f, 0.55f + i * 0.05f);
                sound(at, SoundEvents.SOUL_ESCAPE.value(), 0.4f, 0.6f + i * 0.04f);
                traumaNear(0.08f, 26);
                // a burst of motes where the chain lands
                for (int n = 0; n < 10; n++) {
                    mote(at.add(jitter(victimHalf() * 0.4)), jitter(0.07).add(0, 0.03, 0), 16 + rnd.nextInt(10), (float) (victimWide() * 0.05), GLOW, VIOLET, 0, 0.97f);
                }
            }
        }
        // Body motes need a real target, so they are skipped on a miss.
        if (!missed && age % 2 == 0) {
            mote(onTargetBody(), jitter(0.05).add(0, 0.02, 0), 14 + rnd.nextInt(8), (float) (victimWide() * 0.045), VIOLET, GLOW, 0, 0.97f);
        }
        if (age % BED_EVERY == 0) {
            sound(victim().getCenter(), SoundEvents.ELDER_GUARDIAN_CURSE, 0.5f, 0.55f);
        }
        if (age % CLICK_EVERY == 0) {
            sound(victim().getCenter(), SoundEvents.CHAIN_HIT, 0.3f + 0.25f * cinch, 0.7f + 0.5f * cinch);
        }
    }

    /** The lens tears open and draws the darkness in. */
    private void tearAct() {
        // open is used only to scale the sound and the screen shake here; the lens shape itself is
        // drawn by the render passes.
        float open = lensOpen(age);
        Vec3 mouth = lensCentre();
        if (age == bindEnd) {
            sound(mouth, SoundEvents.ENDERMAN_STARE, 0.8f, 0.55f);
            sound(mouth, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.7f, 0.5f);
            traumaNear(0.22f, 32);
        }
        // darkness drifts from the field into the lens
        for (int i = 0; i < 3; i++) {
            double angle = rnd.nextDouble() * Math.PI * 2;
            Vec3 heel = floorAt(angle, darkRadius(age) * (0.3 + rnd.nextDouble() * 0.7)).add(0, rnd.nextDouble() * victimTall(), 0);
            // The velocity is one fourteenth of the gap to the mouth, and the motes live 16 ticks
            // with drag 1.
            Vec3 height = mouth.subtract(heel).scale(1.0 / 14.0);
            mote(heel, height, 16, (float) (victimWide() * 0.04), VIOLET, GLOW, 0, 1);
        }
        // and motes drift from the body toward it
        if (!missed && age % 2 == 1) {
            Vec3 heel = onTargetBody();
            mote(heel, mouth.subtract(heel).scale(0.06).add(0, 0.02, 0), 14 + rnd.nextInt(8), (float) (victimWide() * 0.05), SPECTRAL, VIOLET, 0, 0.97f);
        }
        if (age % 3 == 0) {
            sound(mouth, SoundEvents.VEX_CHARGE, 0.35f + 0.3f * open, 0.55f + 0.35f * open);
        }
        traumaNear(0.05f + 0.1f * open, 30);
    }

    private void haulAct() {
        // The flag is set first so the haul fires once even if the tick matches again.
        hauled = true;
        strikeTarget(1.4f, React.COWER);
        Vec3 mouth = lensCentre();
        sound(mouth, SoundEvents.CHAIN_HIT, 0.9f, 0.5f);
        sound(mouth, SoundEvents.ENDERMAN_SCREAM, 0.75f, 0.5f);
        sound(victim().getCenter(), SoundEvents.SOUL_ESCAPE.value(), 0.8f, 0.55f);
        traumaNear(0.45f, 34);
        // motes fly from the victim into the lens
        for (int i = 0; i < 24; i++) {
            // On a miss the motes start around impactPoint instead of on the body.
            Vec3 from = missed ? impactPoint.add(jitter(victimHalf())) : onTargetBody();
            mote(from, mouth.subtract(from).scale(0.1).add(jitter(0.03)), 18 + rnd.nextInt(10), (float) (victimWide() * 0.055), SPECTRAL, VIOLET, 0, 0.97f);
        }
    }

    /** The seal: the final strike, a burst around the victim, and the floor stops following. */
    private void sealAct() {
        // floorHeld freezes the dark floor where it is, and seam = 1 starts the fading seam.
        sealed = true;
        floorHeld = true;
        seam = 1.0f;
        Vec3 mouth = lensCentre();
        strikeTarget(1.7f, React.CRUMPLE);
        sound(mouth, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.5f);
        sound(mouth, SoundEvents.GLASS_PLACE, 1.0f, 0.55f);
        sound(mouth, SoundEvents.AMETHYST_BLOCK_PLACE, 0.85f, 0.5f);
        sound(victim().getCenter(), SoundEvents.CHAIN_HIT, 1.0f, 0.5f);
        traumaNear(0.9f, 40);
        // shards burst outward around the victim
        for (int i = 0; i < 34; i++) {
            double yaw = rnd.nextDouble() * Math.PI * 2;
            Vec3 outward = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
            AABB v = victim();
            // Shards start on a ring at 0.92 of the body's half-width, at random heights within
            // the box, and fly outward and upward.
            Vec3 shard = new Vec3(v.getCenter().x, v.minY + rnd.nextDouble() * v.getYsize(), v.getCenter().z).add(outward.scale(victimHalf() * 0.92));
            mote(shard, outward.scale(0.1 + rnd.nextDouble() * 0.16).add(0, 0.1 + rnd.nextDouble() * 0.12, 0), 32 + rnd.nextInt(20), (float) (victimWide() * 0.05), GLOW, VIOLET, LINK_FALL, LINK_DRAG);
        }
        for (int i = 0; i < 12; i++) {
            puff(mouth.add(jitter(victimWide() * 0.4)), jitter(0.05).add(0, 0.03, 0), 28 + rnd.nextInt(14), (float) (victimWide() * 0.28), 0.03f, MURK, 0.34f);
        }
    }

    /** Afterwards: echoes appear beside the victim and wisps rise from the dark floor. */
    private void echoAct() {
        // At most one echo per tick: echo n is due once age reaches echoStart + n·echoGap, so a
        // late call catches up one echo at a time.
        if (echoesBorn < ECHOES && age >= echoStart + echoesBorn * echoGap) {
            bornEcho();
        }
        // An echo is dropped once it has lived echoLife ticks, which matches the point where
        // renderEchoes stops drawing it.
        echoes.removeIf(echo -> age - echo.born >= echoLife);
        if (age % 3 == 0) {
            double angle = rnd.nextDouble() * Math.PI * 2;
            Vec3 wisp = floorAt(angle, Math.sqrt(rnd.nextDouble()) * darkRadius(age));
            mote(wisp, new Vec3(0, 0.04, 0).add(jitter(0.012)), 28 + rnd.nextInt(16), (float) (victimWide() * 0.05), PALE, VIOLET, 0, WISP_DRAG);
        }
        if (age % BED_EVERY == 0) {
            sound(floor, SoundEvents.PHANTOM_AMBIENT, 0.35f, 0.55f);
        }
    }

    private void bornEcho() {
        Echo echo = new Echo();
        echo.born = age;
        // Weights are 1, 0.8625, 0.725 and 0.5875 for echoes 0–3.
        echo.weight = 1 - (echoesBorn / (float) ECHOES) * 0.55f;
        double dist = victimWide() * (0.5 + 0.45 * echoesBorn);
        // Echoes alternate sides of the facing and move further out: the first is 0.7 rad to one
        // side at half a body width, the second 0.95 rad to the other side at 0.95 widths.
        double base = flatAngle() + (echoesBorn % 2 == 0 ? 1 : -1) * (0.7 + 0.25 * echoesBorn);
        Vec3 offset = new Vec3(Math.cos(base) * dist, 0, Math.sin(base) * dist);
        echo.pts = new Vec3[ECHO_POINTS];
        for (int i = 0; i < ECHO_POINTS; i++) {
            echo.pts[i] = (missed ? impactPoint.add(jitter(victimHalf())) : onTargetBody()).add(offset);
        }
        echoes.add(echo);
        echoesBorn++;
        Vec3 at = echo.pts[0];
        // echoesBorn has already been incremented, so the first echo's pitch is 0.88 and each
        // later one is lower; every pitch is floored at 0.5.
        float pitch = 0.95f - echoesBorn * 0.07f;
        sound(at, SoundEvents.SOUL_ESCAPE.value(), 0.45f * echo.weight, Math.max(0.5f, pitch));
        sound(at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.35f * echo.weight, Math.max(0.5f, pitch - 0.09f));
        sound(at, SoundEvents.ELDER_GUARDIAN_CURSE, 0.3f * echo.weight, Math.max(0.5f, pitch - 0.16f));
    }

    /**
     * Angle of the flat facing in the XZ plane, measured from +X.
     */
    private double flatAngle() {
        Vec3 f = flat();
        return Math.atan2(f.z, f.x);
    }

    /**
     * u runs along the chain from 0 to 1, setting both its angle around the body and its height
     * within [low, high].
     */
    private Vec3 bandPoint(Band band, double u, float age) {
        AABB v = victim();
        float on = bandOn(band, age);
        double tight = WRAP_LOOSE + (WRAP_TIGHT - WRAP_LOOSE) * cinch;
        // Example: a half-width of 0.3 at arrival (on = 0, cinch ≈ 0) gives 0.3 × 1.55 × 2.8 ≈
        // 1.30; fully on and cinched, it is 0.3 × 0.92 = 0.276.
        double radius = victimHalf() * tight * (1 + (1 - on) * 1.8);
        double angle = band.phase + band.sign * u * BAND_TURNS * Math.PI * 2;
        double y = v.minY + v.getYsize() * (band.low + (band.high - band.low) * u);
        return new Vec3(v.getCenter().x + Math.cos(angle) * radius, y, v.getCenter().z + Math.sin(angle) * radius);
    }

    @Override
    protected void renderCore(VertexConsumer consumer, Vec3 cam, Vector3f left, Vector3f up, float partialTick) {
        // Nothing is drawn once fade is nearly zero; every alpha below is multiplied by fade.
        if (fade <= 0.03f) return;
        renderSheetRim(consumer, cam, partialTick);
        renderChainLight(consumer, cam, left, up, partialTick);
        renderLensRim(consumer, cam, left, up, partialTick);
        renderSeam(consumer, cam, left, up);
        renderEchoes(consumer, cam, left, up, partialTick);
    }

    /**
     * The rim heights come from rimY, which only onTick fills, while the radius is computed from
     * the age argument.
     */
    private void renderSheetRim(VertexConsumer consumer, Vec3 cam, float age) {
        double outer = darkRadius(age);
        if (outer < 0.2) return;
        double step = Math.PI * 2 / FLOOR_ARCS;
        for (int i = 0; i < FLOOR_ARCS; i++) {
            double a0 = i * step;
            FxGeometry.ringArc(consumer, cam, floor.x, rimY[i] + 0.01, floor.z, (float) outer, (float) (outer * 0.06), a0, a0 + step, VIOLET, 0.55f * fade, 2);
        }
    }

    private void renderChainLight(VertexConsumer consumer, Vec3 cam, Vector3f left, Vector3f up, float age) {
        // Chains vanish at the seal tick, so the lit lines and the dark cores stop together.
        if (age >= sealTick) return;
        float width = (float) (victimWide() * 0.05);
        for (Band band : bands) {
            float on = bandOn(band, age);
            if (on <= 0.01f) continue;
            Vec3 prev = bandPoint(band, 0, age);
            for (int i = 1; i <= BAND_POINTS; i++) {
                double u = i / (double) BAND_POINTS;
                Vec3 next = bandPoint(band, u, age);
                FxGeometry.segment(consumer, cam, left, up, prev, next, width * 1.5f, VIOLET, 0.5f * on * fade);
                // a bright spot sweeping back and forth along the chain
                double travel = (age * 0.05 + band.phase) % 2.0;
                // Ping-pong: for example, travel 1.3 maps to 0.7, so the highlight moves back down
                // the chain. Segments within 0.12 of it get brighter toward the exact spot.
                double wrapped = travel > 1 ? 2 - travel : travel;
                double d = Math.abs(u - wrapped);
                if (d < 0.12) {
                    FxGeometry.segment(consumer, cam, left, up, prev, next, width * 0.8f, SPECTRAL, (float) (1 - d / 0.12) * 0.9f * on * fade);
                }
                prev = next;
            }
        }
        // a ring spreads out around the body as each chain lands
        AABB v = victim();
        for (int i = 0; i < BANDS; i++) {
            // Each chain's ring lasts seven ticks after it arrives, growing from 1.1 to 2.7
            // half-widths while fading out.
            float since = age - bandArrival(i);
            if (since < 0 || since > 7) {
                continue;
            }
            float k = 1 - since / 7.0f;
            Band band = bands.get(i);
            double y = v.minY + v.getYsize() * (band.low + band.high) * 0.5;
            FxGeometry.ring(consumer, cam, v.getCenter().x, y, v.getCenter().z, (float) (victimHalf() * (1.1 + 1.6 * (1 - k))), (float) (victimHalf() * 0.1), GLOW, 0.6f * k * fade, 24);
        }
    }

    /** The lens' rim. */
    private void renderLensRim(VertexConsumer consumer, Vec3 cam, Vector3f left, Vector3f up, float age) {
        // Uses the same open factor, centre and half-sizes as renderLens, so the rim outlines the
        // fog fill.
        float open = lensOpen(age);
        if (open <= 0.02f) return;
        Vec3 mouth = lensCentre();
        Vec3 flat = flat();
        // the lens stands vertical and across the caster's facing
        Vec3 flatDir = new Vec3(-flat.z, 0, flat.x);
        // Half-height starts at 35% while the lens is barely open, so it reads as a slit before it
        // widens.
        double halfWide = victimWide() * LENS_WIDE * open;
        double halfTall = victimTall() * LENS_TALL * (0.35 + 0.65 * open);
        Vec3 prev = null;
        // i runs to LENS_RIM inclusive, so the last point lands back on the first and closes the
        // loop.
        for (int i = 0; i <= LENS_RIM; i++) {
            double angle = i * (Math.PI * 2 / LENS_RIM);
            // pinched toward the top and bottom
            double height = Math.sin(angle);
            double width = Math.cos(angle) * (1 - Math.abs(height) * 0.55);
            Vec3 point = mouth.add(flatDir.scale(width * halfWide)).add(0, height * halfTall, 0);
            if (prev != null) {
                FxGeometry.segment(consumer, cam, left, up, prev, point, (float) (victimWide() * 0.05), VIOLET, 0.75f * open * fade);
                FxGeometry.segment(consumer, cam, left, up, prev, point, (float) (victimWide() * 0.02), GLOW, 0.6f * open * fade);
            }
            prev = point;
        }
    }

    /**
     * The seam stays anchored at the current lens centre, so it follows the victim while it fades.
     */
    private void renderSeam(VertexConsumer consumer, Vec3 cam, Vector3f left, Vector3f up) {
        if (seam <= 0.03f) return;
        Vec3 mouth = lensCentre();
        double tall = victimTall() * LENS_TALL * seam;
        // the vertical seam where the lens closed, fading out
        FxGeometry.segment(consumer, cam, left, up, mouth.subtract(0, tall, 0), mouth.add(0, tall, 0), (float) (victimWide() * 0.06 * seam), PALE, 0.95f * seam * fade);
        // a ring widening around it as the seam fades
        MoveFxDraw.camRing(consumer, cam, left, up, mouth, (float) (victimWide() * (0.5 + 3.0 * (1 - seam))), (float) (victimWide() * 0.05), SPECTRAL, 0.55f * seam * fade, 28);
    }

    /**
     * Uses the same life fraction as the removal in echoAct, so an echo never draws past echoLife.
     */
    private void renderEchoes(VertexConsumer consumer, Vec3 cam, Vector3f left, Vector3f up, float age) {
        for (Echo echo : echoes) {
            float life = clamp01((age - echo.born) / (float) echoLife);
            if (life >= 1) continue;
            // A sine envelope fades each echo in and out, peaking halfway through its life.
            float fadeAt = (float) Math.sin(life * Math.PI) * echo.weight * fade;
            // each point draws a short column that climbs and stretches over the echo's life
            double rise = victimTall() * 0.45 * life;
            float w = (float) (victimWide() * 0.045 * (1 - life * 0.5f));
            for (Vec3 p : echo.pts) {
                Vec3 foot = p.add(0, rise, 0);
                Vec3 top = foot.add(0, victimTall() * (0.05 + 0.2 * life), 0);
                FxGeometry.segment(consumer, cam, left, up, foot, top, w, VIOLET, 0.55f * fadeAt);
                FxGeometry.segment(consumer, cam, left, up, foot, top, w * 0.45f, SPECTRAL, 0.85f * fadeAt);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float partialTick) {
        // Drawing the fog pass at the same fade threshold stops dark shapes from outliving their
        // lit outlines.
        if (fade <= 0.03f) return;
        renderSheet(fog, cam, partialTick);
        renderChainCore(fog, cam, left, up, partialTick);
        renderLens(fog, cam, partialTick);
    }

    /** The dark floor: concentric ring bands following the sampled ground height. */
    private void renderSheet(VertexConsumer fog, Vec3 cam, float age) {
        // Each ring is drawn at sheetY heights, so the sheet follows uneven ground in steps of
        // arcs.
        double outer = darkRadius(age);
        if (outer < 0.2) return;
        double step = Math.PI * 2 / FLOOR_ARCS;
        double bandWidth = outer / DARK_BANDS;
        for (int band = 0; band < DARK_BANDS; band++) {
            double midDist = outer * (band + 0.5) / DARK_BANDS;
            // The inner ring is darkest: alpha 0.8, 0.64 and 0.48 from the centre outward.
            float alpha = (0.8f - band * 0.16f) * fade;
            for (int i = 0; i < FLOOR_ARCS; i++) {
                double a0 = i * step;
                // Width is 1.1 times the band spacing, so neighbouring rings overlap without gaps.
                FxGeometry.ringArc(fog, cam, floor.x, sheetY[band][i], floor.z, (float) midDist, (float) (bandWidth * 1.1), a0, a0 + step, BLACK, alpha, 2);
            }
        }
    }

    /** The dark cores of the chains. */
    private void renderChainCore(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float age) {
        // Same path as the lit chains, with a thinner black core drawn at the same points.
        if (age >= sealTick) return;
        float width = (float) (victimWide() * 0.05);
        for (Band band : bands) {
            float on = bandOn(band, age);
            if (on <= 0.01f) continue;
            Vec3 prev = bandPoint(band, 0, age);
            for (int i = 1; i <= BAND_POINTS; i++) {
                Vec3 next = bandPoint(band, i / (double) BAND_POINTS, age);
                FxGeometry.segment(fog, cam, left, up, prev, next, width, BLACK, 0.85f * on * fade);
                prev = next;
            }
        }
    }

    /**
     * The lens fill is built as stacked quads in the vertical plane across the facing.
     */
    private void renderLens(VertexConsumer fog, Vec3 cam, float age) {
        float open = lensOpen(age);
        if (open <= 0.02f) return;
        Vec3 mouth = lensCentre();
        Vec3 flat = flat();
        Vec3 flatDir = new Vec3(-flat.z, 0, flat.x);
        double halfWide = victimWide() * LENS_WIDE * open;
        double halfTall = victimTall() * LENS_TALL * (0.35 + 0.65 * open);
        // fill the lens with horizontal strips, narrowing toward top and bottom
        for (int row = 0; row < LENS_ROWS; row++) {
            double h0 = -1 + 2 * row / (double) LENS_ROWS;
            double h1 = -1 + 2 * (row + 1) / (double) LENS_ROWS;
            // Width profile (1 − h²)(1 − 0.35|h|) is zero at the top and bottom (h = ±1) and full
            // at the middle; at h = 0.5 it is 0.75 × 0.825 ≈ 0.62.
            double w0 = halfWide * (1 - h0 * h0) * (1 - Math.abs(h0) * 0.35);
            double w1 = halfWide * (1 - h1 * h1) * (1 - Math.abs(h1) * 0.35);
            Vec3 left0 = mouth.add(0, h0 * halfTall, 0);
            Vec3 right0 = left0;
            Vec3 left1 = mouth.add(0, h1 * halfTall, 0);
            Vec3 right1 = left1;
            Vec3 ll = left0.subtract(flatDir.scale(w0));
            Vec3 lr = right0.add(flatDir.scale(w0));
            Vec3 rl = left1.subtract(flatDir.scale(w1));
            Vec3 rr = right1.add(flatDir.scale(w1));
            FxGeometry.quadFace(fog, cam, ll.x, ll.y, ll.z, lr.x, lr.y, lr.z, rr.x, rr.y, rr.z, rl.x, rl.y, rl.z, BLACK, 0.95f * open * fade);
        }
        // A faint disc facing along the flat direction sits just before the lens, on the victim's
        // side, and spans 1.9 half-widths.
        FxGeometry.disc(fog, cam, mouth.subtract(flat.scale(victimWide() * 0.05)), flat, (float) (halfWide * 1.9), 20, MURK, MURK, 0.35f * open * fade, 0);
    }
}
