/*
 * Runs a twisting auger effect through fixed tick phases. Each tick, onTick refreshes the caster
 * reach, calls one act per phase by comparing age with four boundary ticks, then advances the
 * thread phase, the chip physics and the groove heat. The scalars grown, buried, strain, burst,
 * phase and sheared are written during ticks and only read by the two render passes. Those passes
 * rebuild all geometry each frame from boreTip, boreBack and the current radius. Chips and groove
 * points are the only per-object state: chip spawns stop at a cap, groove points are trimmed
 * oldest first, and both are aged each tick.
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

/**
 * A helical auger forms in front of the caster, drives forward into the victim, screws in while
 * shedding a flight of chips, then shears apart in a burst. The bore radius scales with each
 * combatant's hitbox, the bore length scales with the distance to the victim, and the phase
 * timings stretch with the effect's duration. {@link #renderDark} draws the solid auger body
 * and the chips.
 */
final class CorkscrewCrashFx extends AbstractMoveFx {

    private static final int CHROME = 0xFFE8ECF0;
    private static final int SILVER = 0xFFB8BEC6;
    private static final int GUNMETAL = 0xFF5A6068;
    private static final int DARK_STEEL = 0xFF2E3237;
    private static final int GLINT = 0xFFFFFFFF;
    private static final int SPARK = 0xFFFFE9A8;
    private static final int SOOT = 0xFF3A3A3A;

    /**
     * NOMINAL is the duration the four beat constants below are written against; beat rescales
     * each of them to the real duration.
     */
    private static final int NOMINAL = 96;
    private static final int LATHE = 16;
    private static final int WIND_UP = 34;
    private static final int IMPACT = 56;
    private static final int SHEAR = 72;

    /**
     * The bore radius is the larger of 44% of the caster's largest box side and 52% of the
     * victim's, and the bore length is held between 1.2 and 3.3 radii.
     */
    private static final double BORE_OF_USER = 0.44;
    private static final double BORE_OF_TARGET = 0.52;
    private static final double BORE_ASPECT = 3.3;
    private static final double MIN_ASPECT = 1.2;

    /**
     * LANE_SHARE caps the bore length at 45% of the horizontal run, and STATION_CAP keeps the
     * forming point within 72% of the lane.
     */
    private static final double LANE_SHARE = 0.45;
    private static final double STATION_CAP = 0.72;

    private static final int FLUTES = 4;
    private static final int THREAD_STARTS = 2;
    private static final float THREAD_TURNS = 3.4F;
    /**
     * PITCH is the forward travel per thread turn, in bore radii. FREE_SPIN is both the
     * lathe-phase cap on grown and the base spin rate during wind-up.
     */
    private static final double PITCH = 0.85;
    private static final float FREE_SPIN = 0.34F;

    /**
     * FORM_AT is the least fraction of the lane at which the auger forms. THREAD_DEPTH is how far,
     * at full burial, the tip sinks from the impact point toward the victim's centre.
     */
    private static final double FORM_AT = 0.30;
    private static final double THREAD_DEPTH = 0.62;

    /**
     * Chips lose CHIP_FALL of vertical speed each tick, and their whole velocity is then scaled by
     * CHIP_DRAG.
     */
    private static final double CHIP_FALL = 0.034;
    private static final double CHIP_DRAG = 0.978;
    private static final int MAX_CHIPS = 54;
    private static final int MAX_GROOVE = 64;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Chip {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 roll;
        float len;
        float wide;
        /**
         * NaN means the ground under the chip has not been sampled yet; negative infinity means no
         * surface was found below it, so it falls until it expires.
         */
        double floor = Double.NaN;
        int age;
        int life;
        /**
         * Resting chips stop moving but still age out; heavy chips, from the shear burst, can
         * bounce.
         */
        boolean resting;
        boolean heavy;
    }

    /**
     * One trail point cut into the ground during the drive, with a heat that decays each tick and
     * picks its colour and alpha.
     */
    private static final class Groove {
        Vec3 at;
        float heat;
    }

    private final List<Chip> chips = new ArrayList<>();
    private final List<Groove> groove = new ArrayList<>();

    /**
     * axis is the horizontal caster-to-victim direction, and lateral is that direction turned a
     * quarter turn in the ground plane, so both are perpendicular to UP.
     */
    private final Vec3 axis;
    private final Vec3 lateral;

    /**
     * Tick boundaries of the lathe, wind-up, drive, impact and shear phases, fixed at
     * construction.
     */
    private final int latheEnd;
    private final int windEnd;
    private final int impactTick;
    private final int shearTick;

    /**
     * reachNow caches the caster reach measured at the start of each tick, so every helper in that
     * tick sees the same box.
     */
    private double reachNow;
    private Vec3 lastTip;

    /**
     * phase is the thread rotation in radians, and phaseRate is its last per-tick increment, which
     * the renderer uses to extrapolate between ticks.
     */
    private float phase;
    private float phaseRate;
    private float grown;
    private float buried;
    private float strain;
    private float burst;
    private boolean sheared;
    private Vec3 shearAt;
    private int sparksHeard;

    CorkscrewCrashFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        // The vertical offset is dropped so the auger always lies level. If caster and victim
        // share a column, the axis falls back to +x.
        Vec3 run = new Vec3(targetCenter.x - source.x, 0, targetCenter.z - source.z);
        axis = run.lengthSqr() > 1.0e-6 ? run.normalize() : new Vec3(1, 0, 0);
        lateral = new Vec3(-axis.z, 0, axis.x);

        // Each boundary is kept a minimum gap after the previous one, and that gap wins over the
        // duration cap. For duration 48 this gives latheEnd 8, windEnd 17, impactTick max(23,
        // min(34, 28)) = 28 and shearTick max(34, min(42, 36)) = 36.
        latheEnd = Math.max(3, beat(LATHE));
        windEnd = Math.max(latheEnd + 4, beat(WIND_UP));
        impactTick = Math.max(windEnd + 6, Math.min(duration - 14, beat(IMPACT)));
        shearTick = Math.max(impactTick + 6, Math.min(duration - 6, beat(SHEAR)));
    }

    /**
     * Scales a nominal tick by duration/96 and rounds, never below 1; at duration 48, beat(72) =
     * round(36.0) = 36.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private AABB casterShell() {
        AABB posed = posedUserBox();
        // Without a posed box, a 1.2-wide box is used that reaches 1.2 below and 0.4 above the
        // source.
        return posed != null ? posed : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private double measureReach() {
        AABB b = casterShell();
        return Math.max(0.2, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    private double reach() {
        // Before the first tick has filled reachNow, the box is measured directly.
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

    private float boreRadius() {
        // With a caster reach of 1.8 and a victim span of 1.95, the radius is max(0.792, 1.014) =
        // 1.014.
        return (float) Math.max(reach() * BORE_OF_USER, victimSpan() * BORE_OF_TARGET);
    }

    private float boreLength() {
        double run = Math.max(1.0, Math.hypot(targetCenter.x - source.x, targetCenter.z - source.z));
        float bore = boreRadius();
        // With radius 1.0 and a horizontal run of 6, the length is max(1.2, min(3.3, 2.7)) = 2.7.
        // A run of 2 would give 0.9, which is raised to 1.2.
        return (float) Math.max(bore * MIN_ASPECT, Math.min(bore * BORE_ASPECT, run * LANE_SHARE));
    }

    private Vec3 laneFrom() {
        // The lane starts 62% of the caster reach above the caster's ground point.
        return casterGround().add(0, reach() * 0.62, 0);
    }

    private Vec3 laneTo() {
        return victimShell().getCenter();
    }

    private Vec3 formPoint() {
        Vec3 from = laneFrom();
        Vec3 to = laneTo();
        double run = Math.max(0.5, from.distanceTo(to));
        AABB b = casterShell();
        double clear = boreLength() + Math.max(b.getXsize(), b.getZsize()) * 0.5;
        // The auger forms far enough out to clear its own length plus half the caster's width, but
        // within 72% of the lane. With run 6, length 2.7 and width 0.6, clear is 3.0, so along is
        // min(4.32, max(1.8, 3.0)) = 3.0, which puts the form point halfway.
        double along = Math.min(run * STATION_CAP, Math.max(run * FORM_AT, clear));
        return from.lerp(to, along / run);
    }

    private Vec3 boreTip(float t) {
        Vec3 form = formPoint();

        // The tip stays at the form point through the lathe and wind-up phases.
        if (t <= windEnd) {
            return form;
        }

        Vec3 face = impactPoint;

        if (t < impactTick) {
            // The k² ease makes the drive accelerate; halfway through the drive, the tip has
            // covered a quarter of the way to the impact point.
            float k = Math.max(0, Math.min(1, (t - windEnd) / (float) (impactTick - windEnd)));
            return form.lerp(face, k * k);
        }

        // From impact on, the tip sinks toward the victim centre by buried × 0.62 of that gap.
        return face.lerp(laneTo(), buried * THREAD_DEPTH);
    }

    private Vec3 boreBack(float t) {
        // The back end trails along the horizontal axis, so the body's length grows with grown
        // even when the tip path has a vertical part.
        return boreTip(t).subtract(axis.scale(boreLength() * grown));
    }

    private float threadPhase(float t) {
        // Adds a fraction of one tick's spin for the partial tick being rendered, so the thread
        // turns smoothly between ticks.
        return phase + phaseRate * Math.max(0, t - age);
    }

    private Vec3 across(double ang) {
        // Gives a unit direction on the bore's cross-section: angle 0 points along lateral and π/2
        // points straight up.
        return lateral.scale(Math.cos(ang)).add(UP.scale(Math.sin(ang)));
    }

    @Override
    protected void onTick() {
        // The reach is refreshed before anything else so that the bore radius and the form point
        // follow the caster's current pose.
        reachNow = measureReach();

        // The opening tick channels the caster for at least 4 ticks, or until wind-up ends.
        if (age == 1) {
            channelSelf(Math.max(4, windEnd));
            sound(formPoint(), SoundEvents.SMITHING_TABLE_USE, 0.85F, 0.9F);
            sound(formPoint(), SoundEvents.BEACON_ACTIVATE, 0.7F, 1.45F);
            traumaNear(0.12F, 34);
        }

        // The tip is sampled before the acts update buried, so the acts see last tick's burial
        // depth.
        Vec3 tip = boreTip(age);

        if (age <= latheEnd) {
            latheAct(tip);
        } else if (age <= windEnd) {
            windAct(tip);
        }

        if (age > windEnd && age <= impactTick) {
            driveAct(tip);
        }

        // On the impact tick, driveAct has already run for this tick before arrive resets buried.
        if (age == impactTick) {
            arrive(tip);
        }

        // threadAct stops one tick before shearTick, so within threadAct buried stays below 1.
        if (age > impactTick && age < shearTick) {
            threadAct(tip);
        }

        if (age == shearTick) {
            shear(tip);
        }

        if (age > shearTick) {
            aftermathAct();
        }

        advanceScrew();
        advanceChips();

        // Each point's heat falls to 0.94 per tick, so a groove segment drops below the 0.4 chrome
        // threshold after about 15 ticks.
        for (Groove g : groove) {
            g.heat *= 0.94F;
        }

        while (groove.size() > MAX_GROOVE) {
            groove.remove(0);
        }

        // burst falls by 0.93 per tick, to about 0.48 after 10 ticks, and drawShear stops after
        // about 48 ticks, once burst falls below 0.03.
        strain *= 0.9F;
        burst *= 0.93F;
    }

    // Once moving, the thread turns in step with the distance the tip travelled, so it reads as screwing forward.
    private void advanceScrew() {
        Vec3 now = boreTip(age);

        if (lastTip != null && age > windEnd && !sheared) {
            double step = now.distanceTo(lastTip);
            // The phase advances by the distance moved divided by the pitch length, as whole turns
            // × 2π. With radius 1 and a step of 0.5, that is 0.5 / 0.85 ≈ 0.59 turns, or about 3.7
            // rad. The 0.05 floor bounds the rate for tiny radii.
            phaseRate = (float) ((step / Math.max(0.05, PITCH * boreRadius())) * Math.PI * 2.0);
            phase += phaseRate;
        }

        lastTip = now;
    }

    private void latheAct(Vec3 at) {
        // Grows by 0.05 per tick and stops at 0.34, which it reaches on the seventh lathe tick.
        grown = Math.min(FREE_SPIN, grown + 0.05F);

        for (int i = 0; i < 5; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            // Motes start 3 to 7 bore radii out and head toward the tip at 0.10 to 0.17 per tick,
            // so they gather into it.
            double out = boreRadius() * (3.0 + rnd.nextDouble() * 4.0);
            Vec3 from = at.add(across(ang).scale(out)).add(axis.scale((rnd.nextDouble() - 0.5) * out));
            Vec3 in = at.subtract(from).normalize().scale(0.10 + rnd.nextDouble() * 0.07);
            mote(from, in, 9 + rnd.nextInt(5), boreRadius() * 0.16F,
                    rnd.nextBoolean() ? SILVER : CHROME, GUNMETAL, 0, 0.97F);
        }

        if (age % 3 == 0) {
            sound(at, SoundEvents.CHAIN_PLACE, 0.4F, 1.55F + rnd.nextFloat() * 0.25F);
        }

        if (age % 4 == 0) {
            // The bit-note pitch rises from 0.9 toward 1.35 as age approaches latheEnd.
            sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.3F, 0.9F + 0.45F * (age / (float) Math.max(1, latheEnd)));
        }
    }

    private void windAct(Vec3 at) {
        // k runs from just above 0 on the first wind-up tick to 1 on windEnd. That carries grown
        // to 1.0 and strain's floor from 0.25 to 0.6.
        float k = (age - latheEnd) / (float) Math.max(1, windEnd - latheEnd);
        grown = Math.max(grown, FREE_SPIN + 0.66F * k);
        // The spin rate ramps from 0.136 to 0.612 rad per tick. Once the drive starts,
        // advanceScrew takes over the phase.
        phaseRate = FREE_SPIN * (0.40F + 1.4F * k);
        phase += phaseRate;
        strain = Math.max(strain, 0.25F + 0.35F * k);

        for (int i = 0; i < 3; i++) {
            double ang = phase + rnd.nextDouble() * Math.PI * 2.0;
            Vec3 rim = across(ang);
            // Sparks sit just inside the current rim, at a random depth along the grown body, and
            // drift outward and slightly up.
            Vec3 on = at.subtract(axis.scale(boreLength() * grown * rnd.nextDouble()))
                    .add(rim.scale(boreRadius() * grown * 0.9));
            mote(on, rim.scale(0.05 + rnd.nextDouble() * 0.05).add(0, 0.03, 0),
                    10 + rnd.nextInt(6), boreRadius() * 0.13F, SPARK, CHROME, 0.016F, 0.95F);
        }

        if (age % 2 == 0) {
            sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.36F, Math.min(2.0F, 1.2F + k * 0.75F));
        }

        if (age == latheEnd + 1) {
            sound(at, SoundEvents.ANVIL_USE, 0.75F, 0.95F);
            sound(at, SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 0.6F, 0.85F);
        }

        if (age == windEnd) {
            sound(at, SoundEvents.COPPER_BULB_TURN_ON, 0.8F, 0.7F);
        }
    }

    private void driveAct(Vec3 at) {
        grown = 1.0F;
        strain = Math.max(strain, 0.55F);

        if (age == windEnd + 1) {
            sound(at, SoundEvents.IRON_GOLEM_ATTACK, 0.9F, 0.8F);
            sound(at, SoundEvents.GRINDSTONE_USE, 0.85F, 0.75F);
            traumaNear(0.20F, 32);
        }

        cutFloor(at);
        shedSwarf(at, 3);

        if (age % 2 == 0) {
            sound(at, SoundEvents.COPPER_HIT, 0.45F, 0.95F + rnd.nextFloat() * 0.35F);
        }

        // The grinding loop repeats every 28 drive ticks, first at windEnd + 28.
        if ((age - windEnd) % 28 == 0) {
            sound(at, SoundEvents.GRINDSTONE_USE, 0.55F, 0.85F);
        }
    }

    private void cutFloor(Vec3 at) {
        // The cut point swings sideways with sin(phase) by up to 0.55 radii, so the trail weaves
        // as the thread turns.
        Vec3 off = lateral.scale(Math.sin(phase) * boreRadius() * 0.55);
        Groove g = new Groove();
        g.at = groundAt(at.x + off.x, at.z + off.z);
        g.heat = 1.0F;
        groove.add(g);

        for (int i = 0; i < 2; i++) {
            puff(g.at.add(jitter(boreRadius() * 0.4)).add(0, 0.05, 0),
                    new Vec3(0, 0.035, 0).add(jitter(0.02)),
                    20 + rnd.nextInt(10), boreRadius() * 0.55F, 0.035F, SOOT, 0.24F, 0.004F, 0.94F);
        }
    }

    private void shedSwarf(Vec3 at, int count) {
        // The cap is checked per chip, so a call can add fewer than count chips, or none.
        for (int i = 0; i < count && chips.size() < MAX_CHIPS; i++) {
            double ang = phase * 1.7 + rnd.nextDouble() * Math.PI * 2.0;
            Vec3 rim = across(ang);

            Chip c = new Chip();
            // Chips leave the rim at 95% of the radius, 10% to 65% of the bore length behind the
            // tip, thrown outward, forward and up. They live 44 to 69 ticks.
            c.pos = at.subtract(axis.scale(boreLength() * (0.10 + rnd.nextDouble() * 0.55)))
                    .add(rim.scale(boreRadius() * 0.95));
            c.prev = c.pos;
            c.vel = rim.scale(0.10 + rnd.nextDouble() * 0.10)
                    .add(axis.scale(0.035 + rnd.nextDouble() * 0.05))
                    .add(0, 0.055 + rnd.nextDouble() * 0.05, 0);
            c.roll = unitRoll();
            c.len = boreRadius() * (0.26F + rnd.nextFloat() * 0.22F);
            c.wide = boreRadius() * (0.07F + rnd.nextFloat() * 0.05F);
            c.life = 44 + rnd.nextInt(26);
            chips.add(c);
        }
    }

    private void arrive(Vec3 at) {
        // buried is reset here so that threadAct starts the sinking from zero.
        buried = 0;
        strain = 1.0F;
        strikeTarget(1.2F, React.SPIN);
        sound(at, SoundEvents.ANVIL_LAND, 1.0F, 0.7F);
        sound(at, SoundEvents.IRON_GOLEM_DAMAGE, 0.85F, 0.75F);
        sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.8F, 0.9F);
        traumaNear(0.55F, 36);
        fountain(at, 26, 0.18);

        for (int i = 0; i < 6; i++) {
            puff(at.add(jitter(boreRadius() * 0.7)),
                    axis.scale(-0.05).add(jitter(0.03)),
                    22 + rnd.nextInt(12), boreRadius() * 0.8F, 0.04F, SOOT, 0.28F);
        }
    }

    private void threadAct(Vec3 at) {
        float span = Math.max(1, shearTick - impactTick);
        // buried is the fraction of the span from impact to shear. With impact 56 and shear 72,
        // tick 60 gives 4/16 = 0.25, and the tip sits 15.5% of the way from the impact point to
        // the victim centre.
        buried = Math.min(1.0F, (age - impactTick) / span);
        strain = Math.max(strain, 0.7F + 0.3F * buried);
        pressTarget(0.8F + 0.5F * buried);
        shedSwarf(at, 4);
        fountain(at, 5, 0.12);

        // The convulse hits land every fourth tick after impact; the press strengthens with burial
        // each tick.
        if ((age - impactTick) % 4 == 0) {
            strikeTarget(0.45F, React.CONVULSE);
        }

        if (age % 2 == 0) {
            sound(at, SoundEvents.CHAIN_HIT, 0.5F, 0.85F + buried * 0.55F);
        }

        if ((age - impactTick) % 6 == 0) {
            sound(at, SoundEvents.NETHERITE_BLOCK_PLACE, 0.45F, 0.75F + buried * 0.4F);
        }
    }

    private void shear(Vec3 at) {
        burst = 1.0F;
        strain = 1.0F;
        // Setting sheared freezes the phase in advanceScrew and hides the body and thread. shearAt
        // pins the burst to the tip's last position.
        sheared = true;
        shearAt = at;
        strikeTarget(1.7F, React.CRUMPLE);
        traumaNear(0.9F, 40);
        sound(at, SoundEvents.METAL_BREAK, 1.0F, 0.6F);
        sound(at, SoundEvents.NETHERITE_BLOCK_BREAK, 0.95F, 0.55F);
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.9F, 0.7F);
        sound(at, SoundEvents.ANVIL_LAND, 0.85F, 0.55F);

        for (int i = 0; i < 18 && chips.size() < MAX_CHIPS; i++) {
            // The 18 heavy chips are spread 20° apart around the axis, each nudged by up to 0.3
            // rad. They fly outward, backward along the axis and up, and live 70 to 99 ticks.
            double ang = (Math.PI * 2.0 / 18.0) * i + rnd.nextDouble() * 0.3;
            Vec3 out = across(ang);

            Chip c = new Chip();
            c.pos = at.subtract(axis.scale(boreLength() * rnd.nextDouble() * 0.8))
                    .add(out.scale(boreRadius() * 0.5));
            c.prev = c.pos;
            c.vel = out.scale(0.20 + rnd.nextDouble() * 0.18)
                    .add(axis.scale(-(0.04 + rnd.nextDouble() * 0.08)))
                    .add(0, 0.10 + rnd.nextDouble() * 0.08, 0);
            c.roll = unitRoll();
            c.len = boreRadius() * (0.50F + rnd.nextFloat() * 0.45F);
            c.wide = boreRadius() * (0.14F + rnd.nextFloat() * 0.10F);
            c.life = 70 + rnd.nextInt(30);
            c.heavy = true;
            chips.add(c);
        }

        fountain(at, 34, 0.26);

        for (int i = 0; i < 10; i++) {
            puff(at.add(jitter(boreRadius() * 1.1)),
                    jitter(0.05).add(0, 0.04, 0),
                    26 + rnd.nextInt(14), boreRadius() * 1.1F, 0.05F, SOOT, 0.32F);
        }
    }

    private void aftermathAct() {
        // Every fifth tick after the shear, smoke rises from a random groove point. The emptiness
        // check keeps nextInt from getting a zero bound.
        if (age % 5 == 0 && !groove.isEmpty()) {
            Groove g = groove.get(rnd.nextInt(groove.size()));
            puff(g.at.add(0, 0.06, 0), new Vec3(0, 0.03, 0).add(jitter(0.015)),
                    24 + rnd.nextInt(12), boreRadius() * 0.45F, 0.03F, SOOT, 0.18F);
        }

        if (age % 9 == 0) {
            Vec3 under = groundAt(targetCenter.x, targetCenter.z);
            sound(under, SoundEvents.COPPER_PLACE, 0.22F, 0.7F + rnd.nextFloat() * 0.3F);
        }
    }

    private void fountain(Vec3 at, int count, double power) {
        for (int i = 0; i < count; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            // Motes spray around the rim and back toward the caster along the negative axis, at
            // power to 2 × power times that direction.
            Vec3 out = across(ang).scale(0.6 + rnd.nextDouble() * 0.6)
                    .add(axis.scale(-(0.4 + rnd.nextDouble() * 0.9)));
            mote(at.add(jitter(boreRadius() * 0.35)),
                    out.scale(power + rnd.nextDouble() * power).add(0, 0.05 + rnd.nextDouble() * 0.08, 0),
                    14 + rnd.nextInt(12), boreRadius() * 0.12F,
                    rnd.nextInt(3) == 0 ? GLINT : SPARK, CHROME, 0.022F, 0.94F);
        }

        // Only bursts of more than 10 motes make a sound, so the arrive and shear fountains
        // qualify and the per-tick fountain of 5 does not. sparksHeard is shared with chip
        // bounces, and this path stops once it reaches 8.
        if (sparksHeard < 8 && count > 10) {
            sparksHeard++;
            sound(at, SoundEvents.LAVA_POP, 0.3F, 1.55F + rnd.nextFloat() * 0.35F);
        }
    }

    private Vec3 unitRoll() {
        Vec3 v = jitter(1.0);
        // A near-zero random vector would not normalize, so UP is used instead.
        return v.lengthSqr() > 1.0e-6 ? v.normalize() : UP;
    }

    private void advanceChips() {
        Iterator<Chip> it = chips.iterator();

        while (it.hasNext()) {
            Chip c = it.next();
            // prev is saved every tick, even for resting chips, so the renderer's interpolation
            // stays still once a chip stops.
            c.prev = c.pos;

            if (!c.resting) {
                c.vel = c.vel.add(0, -CHIP_FALL, 0).scale(CHIP_DRAG);
                Vec3 next = c.pos.add(c.vel);

                if (c.vel.y < 0) {
                    // The ground is sampled once per fall, at the first falling tick. A surface
                    // that is not below the chip counts as no floor at all.
                    if (Double.isNaN(c.floor)) {
                        double found = surfaceUnder(next.x, next.z, next.y);
                        c.floor = found < next.y ? found : Double.NEGATIVE_INFINITY;
                    }

                    // The chip rests at floor + wide, so its shard sits on the ground instead of
                    // sinking into it.
                    double rest = c.floor + c.wide;

                    if (next.y <= rest) {
                        next = new Vec3(next.x, rest, next.z);

                        // Only heavy chips falling faster than 0.13 per tick bounce, keeping 45%
                        // of horizontal and 28% of vertical speed; a fall of −0.2 rebounds at
                        // 0.056. The floor is cleared so the next landing spot is sampled again.
                        if (c.vel.y < -0.130 && c.heavy) {
                            c.vel = new Vec3(c.vel.x * 0.45, -c.vel.y * 0.28, c.vel.z * 0.45);
                            c.floor = Double.NaN;

                            if (sparksHeard < 10) {
                                sparksHeard++;
                                sound(next, SoundEvents.METAL_BREAK, 0.28F, 1.35F + rnd.nextFloat() * 0.35F);
                            }
                        } else {
                            // All other landings settle the chip for good.
                            c.resting = true;
                            c.vel = Vec3.ZERO;
                        }
                    }
                }

                c.pos = next;
            }

            // Age counts for resting chips too, so every chip is removed after its life.
            if (++c.age >= c.life) {
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn once the effect has almost faded.
        if (fade <= 0.03F) {
            return;
        }

        drawGroove(buffer, cam);

        // The thread and the body are hidden from the shear onward; only the burst, the groove and
        // the chips remain.
        if (grown > 0.03F && !sheared) {
            drawThread(buffer, cam, camLeft, camUp, t);
        }

        if (buried > 0.02F && !sheared) {
            drawTorque(buffer, cam, t);
        }

        if (burst > 0.03F) {
            drawShear(buffer, cam, camLeft, camUp);
        }
    }

    private void drawThread(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 tip = boreTip(t);
        Vec3 back = boreBack(t);
        float r = boreRadius() * grown;
        float len = boreLength() * grown;
        float ph = threadPhase(t);
        float a = fade * (0.55F + 0.45F * strain);

        // The two thread starts are half a turn apart. Each is drawn twice: a wide chrome band and
        // a thin glint on top of it.
        for (int s = 0; s < THREAD_STARTS; s++) {
            float start = ph + (float) Math.PI * s;

            FxGeometry.spiralDir(buffer, cam, back.x, back.y, back.z, axis,
                    r * 1.02F, len, THREAD_TURNS, start, r * 0.14F, CHROME, 0.75F * a, 44, 1.0F);

            FxGeometry.spiralDir(buffer, cam, back.x, back.y, back.z, axis,
                    r * 1.02F, len, THREAD_TURNS, start, r * 0.06F, GLINT, 0.9F * a, 44, 1.0F);
        }

        // Three bands sit at 18%, 48% and 78% of the length, narrowing toward the tip from 1.05r
        // to 0.61r.
        for (int i = 0; i < 3; i++) {
            Vec3 on = back.add(axis.scale(len * (0.18 + 0.30 * i)));
            float band = r * (1.05F - 0.22F * i);

            FxGeometry.ringDir(buffer, cam, on.x, on.y, on.z, axis,
                    band, r * 0.16F, SILVER, 0.55F * a, 20);
        }

        // The tip flare grows and brightens as buried rises.
        FxGeometry.spark(buffer, cam, camLeft, camUp, tip.x, tip.y, tip.z,
                r * (0.30F + 0.25F * buried), GLINT, CHROME, (0.55F + 0.45F * buried) * fade);

        // The cap disc sits just behind the back end.
        FxGeometry.disc(buffer, cam, back.subtract(axis.scale(r * 0.05)), axis,
                r * 1.1F, 16, SILVER, DARK_STEEL, 0.4F * a, 0.05F);
    }

    private void drawTorque(VertexConsumer buffer, Vec3 cam, float t) {
        AABB b = victimShell();
        Vec3 c = b.getCenter();
        // The ring radius is 1.12 times half the victim's wider horizontal side.
        float r = (float) (Math.max(b.getXsize(), b.getZsize()) * 0.5 * 1.12);

        for (int i = 0; i < 3; i++) {
            // Each ring cycles with a period of about 9.1 ticks, and the three are offset by a
            // third of a cycle. As k goes from 0 to 1, a ring shrinks from 1.5r to 0.6r and fades
            // out.
            float k = (float) ((t * 0.11 + i * 0.33) % 1.0);
            float ring = r * (1.5F - 0.9F * k);

            FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, axis,
                    ring, r * 0.12F, i == 1 ? GLINT : CHROME,
                    0.45F * (1.0F - k) * buried * fade, 22);
        }
    }

    private void drawShear(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        Vec3 at = shearAt != null ? shearAt : impactPoint;
        float open = 1.0F - burst;
        // open rises from 0 as burst decays, so the disc grows from one to 6.5 bore radii.
        float r = boreRadius() * (1.0F + 5.5F * open);

        FxGeometry.disc(buffer, cam, at, axis, r, 28, GLINT, CHROME, 0.5F * burst * fade, 0);

        for (int i = 0; i < 3; i++) {
            // Each later ring lags the first by 0.16 of open and stays at zero expansion until
            // open passes that lag.
            float k = Math.max(0, open - i * 0.16F);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis,
                    boreRadius() * (1.0F + 7.0F * k), boreRadius() * (0.30F - 0.07F * i),
                    i == 0 ? GLINT : SILVER, 0.45F * burst * fade, 30);
        }

        FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                boreRadius() * (0.9F + 1.6F * burst), GLINT, CHROME, 0.6F * burst * fade);

        // The ground shockwave spreads from 1.5 to 7.5 bore radii.
        groundRing(buffer, cam, groundAt(at.x, at.z), boreRadius() * (1.5F + 6.0F * open),
                boreRadius() * 0.5F, CHROME, 0.4F * burst * fade);
    }

    private void groundRing(VertexConsumer buffer, Vec3 cam, Vec3 centre, float radius, float thickness, int color, float alpha) {
        // Very faint or tiny rings are skipped.
        if (alpha <= 0.01F || radius <= 0.05F) {
            return;
        }

        int wedges = 18;
        double step = Math.PI * 2.0 / wedges;

        // Each wedge sits on the terrain height sampled at its midpoint.
        for (int i = 0; i < wedges; i++) {
            double a0 = step * i;
            double mx = centre.x + Math.cos(a0 + step * 0.5) * radius;
            double mz = centre.z + Math.sin(a0 + step * 0.5) * radius;
            // The arc is lifted 0.05 above the sampled surface.
            double y = surfaceUnder(mx, mz, centre.y) + 0.05;

            FxGeometry.ringArc(buffer, cam, centre.x, y, centre.z, radius, thickness,
                    a0, a0 + step, color, alpha, 3);
        }
    }

    private void drawGroove(VertexConsumer buffer, Vec3 cam) {
        // A segment needs two points, so a single point draws nothing.
        if (groove.size() < 2) {
            return;
        }

        float w = boreRadius() * 0.30F;

        for (int i = 1; i < groove.size(); i++) {
            Groove a = groove.get(i - 1);
            Groove b = groove.get(i);
            // A segment is chrome while either end is hotter than 0.4, and each end fades with its
            // own heat.
            float heat = Math.max(a.heat, b.heat);
            Vec3 pa = a.at.add(0, 0.05, 0);
            Vec3 pb = b.at.add(0, 0.05, 0);

            FxGeometry.ridgeSpan(buffer, cam, pa, pb,
                    lateral.scale(w), lateral.scale(w), UP.scale(w * 0.45), UP.scale(w * 0.45),
                    heat > 0.4F ? CHROME : SILVER, SOOT,
                    (0.20F + 0.45F * a.heat) * fade, (0.20F + 0.45F * b.heat) * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03F) {
            return;
        }

        // The solid body follows the same visibility rule as the thread in renderCore.
        if (grown > 0.03F && !sheared) {
            drawBody(fog, cam, t);
        }

        drawChips(fog, cam, t);
    }

    private void drawBody(VertexConsumer fog, Vec3 cam, float t) {
        Vec3 tip = boreTip(t);
        Vec3 back = boreBack(t);
        float r = boreRadius() * grown;
        float ph = threadPhase(t);
        float a = (0.80F + 0.20F * grown) * fade;

        // The shaft tapers from the full radius at the back to 0.34r, stopping 0.3r short of the
        // tip. The nose cone then closes from 0.34r to a point at the tip.
        FxGeometry.cylinder(fog, cam, back, tip.subtract(axis.scale(r * 0.30)),
                r, r * 0.34F, 14, GUNMETAL, SILVER, a, a);

        FxGeometry.cylinder(fog, cam, tip.subtract(axis.scale(r * 0.30)), tip,
                r * 0.34F, 0.02F, 12, SILVER, CHROME, a, a);

        for (int i = 0; i < FLUTES; i++) {
            double ang = ph + (Math.PI / 2.0) * i;
            Vec3 out = across(ang);

            Vec3 base = back.add(out.scale(r * 0.92));
            // Each of the four flutes, a quarter turn apart, runs from the back rim to a point
            // near the tip turned by 3.06 rad, which gives the body its twist.
            Vec3 point = tip.subtract(axis.scale(r * 0.50)).add(across(ang + 3.06F).scale(r * 0.42));

            FxGeometry.shard(fog, cam, base, point, r * 0.20F, out, DARK_STEEL, SILVER, a);
        }
    }

    private void drawChips(VertexConsumer fog, Vec3 cam, float t) {
        if (chips.isEmpty()) {
            return;
        }

        // partial is the fraction of the current tick being rendered, clamped to 0–1, for
        // interpolating each chip between prev and pos.
        float partial = Math.max(0, Math.min(1, t - age));

        for (Chip c : chips) {
            float left = 1.0F - (float) c.age / c.life;
            Vec3 at = c.prev.lerp(c.pos, partial);
            // Flying chips point along their velocity, while resting or stalled chips point up.
            // Resting chips are drawn as a short stub 0.9 widths tall.
            Vec3 heading = c.resting ? UP : (c.vel.lengthSqr() > 1.0e-6 ? c.vel.normalize() : UP);
            Vec3 point = at.add(heading.scale(c.resting ? c.wide * 0.9 : c.len));

            // Alpha holds full until about 38% of a chip's life remains (1/2.6), then falls
            // linearly to zero.
            FxGeometry.shard(fog, cam, at, point, c.wide, c.roll,
                    c.resting ? DARK_STEEL : GUNMETAL, c.resting ? SILVER : CHROME,
                    Math.min(1.0F, left * 2.6F) * 0.85F * fade);
        }
    }
}
