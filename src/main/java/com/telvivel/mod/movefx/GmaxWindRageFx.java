package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Gmax Wind Rage: steel-feathered wings unfold from the user and beat once, a
 * gale front rolls across the field carrying razor feathers that later fall to
 * rest, the target is cut several times with a final edge-on strike, and the
 * cleared field rings outward from the target.
 */
final class GmaxWindRageFx extends AbstractMoveFx {

    // Palette.
    private static final int WHITE = 0xFFF6FBFF;
    private static final int PALE = 0xFFCBE6FF;
    private static final int SKY = 0xFF8FC6F5;
    private static final int GUNMETAL = 0xFF7C8996;
    private static final int STEEL_DARK = 0xFF333B45;
    private static final int GRIT = 0xFF6A5C4C;

    // Timing, ticks.
    private static final int SPREAD_END = 12;
    private static final int BEAT_TICK = 12;
    private static final int BEAT_END = 18;
    private static final int WINGS_GONE = 28;
    private static final int FRONT_LAUNCH = 18;
    private static final int FRONT_EXIT = 36;
    private static final int FRONT_FADE = 8;
    private static final int EDGE_TICK = 32;
    // Ticks of the quick cuts that come before the edge-on strike.
    private static final int[] CUT_TICKS = {26, 28, 30};
    /** Strike power of each quick cut. */
    private static final float CUT_POWER = 0.7f;
    private static final float EDGE_POWER = 1.4f;
    private static final int CLEAR_TICK = 36;
    private static final int CLEAR_TICKS = 18; // life of each clear ring
    private static final int CLEAR_RINGS = 3;
    private static final int CLEAR_STAGGER = 5; // ticks between ring fire times
    private static final int FALL_START = 34;
    private static final int FALL_SPREAD = 6;
    private static final int FALL_TICKS = 22; // flutter-to-rest duration
    private static final int HELD_RAZORS = 8;
    private static final int HELD_FALL_START = 54;
    private static final int HELD_FALL_SPREAD = 6;
    private static final int MOVE_END = 82;

    // Wings.
    private static final int WINGS = 2;
    private static final int FEATHERS_PER_WING = 16;
    private static final int BONE_POINTS = 10;
    // Gale wall.
    private static final int VANES = 20;
    private static final double VANE_OVERLAP = 1.35;
    private static final double VANE_RAKE = 1.5;
    private static final int CREST_POINTS = 15;
    private static final double BOW_DEPTH = 0.28;
    private static final int STREAKS = 120;
    private static final int STREAK_POINTS = 8;
    private static final int RAZORS = 24;
    private static final int DEBRIS = 26;
    private static final int DEBRIS_POINTS = 6;
    private static final int DEBRIS_LIFE = 34;
    private static final int FAN_STRANDS = 16;
    private static final int FAN_POINTS = 5;
    private static final double PHI_STEP = 0.6180339887; // golden-ratio spread

    /** One razor feather carried by the gale front, later falling to rest. */
    private static final class Razor {
        double side; // lateral offset across the strike line
        double height; // how high above the ground it is held
        double lead; // how far behind the front it rides
        double spin; // spin phase
        double spinRate;
        double sway; // phase of its bob and its fall sway
        float length;
        float width;
        int fallAt;
        Vec3 fellFrom;
        Vec3 rest;
        double restYaw;
    }

    /** One clod blown off the field. */
    private static final class Debris {
        Vec3 from;
        Vec3 vel;
        int born;
        double tumble;
        float length;
        float width;
    }

    private final List<Razor> razors = new ArrayList<>();
    private final List<Debris> debris = new ArrayList<>();
    private final double fieldY; // the ground the field stands on
    private final Vec3 axis; // horizontal, toward the target
    private final Vec3 lateral; // horizontal, across the line
    private final double fieldLength;
    private final double fieldWidth;
    private float edgeFlash;
    private float cutFlash;
    private int clearBorn = -1;
    private boolean swept;

    GmaxWindRageFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The field lies at the target's feet, laid out along the line from
        // the user to the target.
        this.fieldY = targetBox.minY;
        // The source is dropped to the target's foot level so the run is measured on flat ground;
        // only its horizontal part sets the axis.
        Vec3 run = ground().subtract(new Vec3(source.x, targetBox.minY, source.z));
        Vec3 flat = new Vec3(run.x, 0.0, run.z);
        // With the user straight above or at the target the direction is undefined, so the axis
        // falls back to +x instead of normalizing a zero vector.
        this.axis = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        // A quarter turn of the axis in the horizontal plane, so lateral is also unit length and
        // at a right angle to the axis.
        this.lateral = new Vec3(-this.axis.z, 0.0, this.axis.x);
        // The field is at least 7 long even when the target is close; for a run of 10 the width is
        // 15 but is raised to the 20 minimum.
        this.fieldLength = Math.max(7.0, flat.length());
        this.fieldWidth = Math.max(20.0, this.fieldLength * 1.5);

        float wallH = galeHeight();
        for (int i = 0; i < RAZORS; i++) {
            Razor r = new Razor();
            r.side = (rnd.nextDouble() - 0.5) * fieldWidth * 0.85;
            // Heights run from 0.6 up to wallH - 0.6, keeping each feather inside the wall; with
            // the minimum wall height of 8 that is 0.6 to 7.4.
            r.height = 0.6 + rnd.nextDouble() * (wallH - 1.2);
            r.lead = rnd.nextDouble() * 3.0;
            r.spin = rnd.nextDouble() * Math.PI * 2.0;
            r.spinRate = 0.45 + rnd.nextDouble() * 0.35;
            r.sway = rnd.nextDouble() * Math.PI * 2.0;
            r.length = (float) (1.6 + rnd.nextDouble() * 1.3);
            r.width = (float) (0.16 + rnd.nextDouble() * 0.1);
            // Most feathers fall soon after the front passes; a few are held
            // back and fall later.
            r.fallAt = i < HELD_RAZORS
                    ? HELD_FALL_START + rnd.nextInt(HELD_FALL_SPREAD)
                    : FALL_START + rnd.nextInt(FALL_SPREAD);
            razors.add(r);
        }
    }

    /** The user's position at field level — the wing roots' standpoint. */
    private Vec3 userFeet() {
        return new Vec3(source.x, fieldY, source.z);
    }

    private double userHeight() {
        return Math.max(2.4, source.y - fieldY + 0.6);
    }

    /** The wings scale with the user's height, never below a large minimum. */
    private double wingSpan() {
        return Math.max(7.0, userHeight() * 1.25);
    }

    private float galeHeight() {
        return (float) Math.max(8.0, targetBox.getYsize() * 1.6);
    }

    /** How far the gale front has rolled downrange at tick t. */
    private double frontRun(float t) {
        if (t <= FRONT_LAUNCH) return 0.0;
        // The speed makes the front cover fieldLength in 14 ticks, so it reaches the target's
        // distance at tick 32, the EDGE_TICK strike.
        double speed = fieldLength / 14.0;
        return (t - FRONT_LAUNCH) * speed;
    }

    /** A point along the front curve: u in [-1, 1] across the line. The front
     *  is bowed, its tips running ahead of its middle. */
    private Vec3 frontPoint(float t, double u) {
        // The bow grows with u squared: the middle (u = 0) sits on the run and the tips (u = ±1)
        // lead by 0.28 of the field length.
        double bow = fieldLength * BOW_DEPTH * (u * u);
        return userFeet().add(axis.scale(frontRun(t) + bow))
                .add(lateral.scale(u * fieldWidth * 0.5));
    }

    private float wallAlpha(float t) {
        if (t < FRONT_LAUNCH || dying) return 0f;
        // The wall fades in over 2 ticks after launch and out over FRONT_FADE ticks after
        // FRONT_EXIT, so it is gone by tick 44.
        float in = Math.min(1f, (t - FRONT_LAUNCH) / 2f);
        float out = t > FRONT_EXIT ? Math.max(0f, 1f - (t - FRONT_EXIT) / FRONT_FADE) : 1f;
        return in * out * fade;
    }

    /** Progress of the wing beat, eased from BEAT_TICK to BEAT_END. */
    private float beat(float t) {
        if (t <= BEAT_TICK) return 0f;
        // k runs from 0 at BEAT_TICK to 1 at BEAT_END and is clamped, so the beat holds fully
        // swung afterwards.
        float k = Math.min(1f, (t - BEAT_TICK) / (float) (BEAT_END - BEAT_TICK));
        return k * k * (3f - 2f * k); // smoothstep
    }

    private float wingAlpha(float t) {
        if (dying) return 0f;
        float in = Math.min(1f, t / 3f);
        // Fade-out starts 10 ticks before WINGS_GONE and reaches zero exactly at tick 28.
        float out = t > WINGS_GONE - 10 ? Math.max(0f, 1f - (t - (WINGS_GONE - 10)) / 10f) : 1f;
        return in * out * fade;
    }

    private Vec3 bonePoint(int mirror, double s, float t) {
        double span = wingSpan();
        float swing = beat(t);
        // Shoulders by the user's flanks, the bone sweeping out, up and back,
        // then swinging down and further back as the wing beats.
        Vec3 shoulder = userFeet().add(0, userHeight() * 0.72, 0)
                .add(lateral.scale(mirror * userHeight() * 0.2))
                .subtract(axis.scale(userHeight() * 0.18));
        // At s = 1 the sine is sin(0.62π), about 0.93 of the span; once swing passes about 0.73
        // the rise goes negative and the wing sweeps below the shoulder.
        double rise = Math.sin(s * Math.PI * 0.62) * span
                * (0.55 - swing * 0.75); // arcs high
        double back = s * s * span * (0.3 + swing * 0.35);
        Vec3 p = shoulder.add(lateral.scale(mirror * s * span))
                .add(0, rise, 0)
                .subtract(axis.scale(back));
        // The clamp keeps the wing bone from dipping into the ground during the downbeat.
        return new Vec3(p.x, Math.max(fieldY + userHeight() * 0.18, p.y), p.z);
    }

    @Override
    protected void onTick() {
        edgeFlash *= 0.86f;
        cutFlash *= 0.8f;

        if (age == 1) {
            channelSelf(FRONT_LAUNCH);
            sound(source, SoundEvents.ARMOR_EQUIP_IRON.value(), 1.0f, 0.5f);
            sound(source, SoundEvents.CHAIN_PLACE, 0.9f, 0.55f);
            sound(source, SoundEvents.ELYTRA_FLYING, 0.8f, 0.6f);
            traumaNear(0.1f, 30.0);
        }
        if (age < SPREAD_END) {
            gatherSelf(0.7f);
            if (age % 3 == 0) {
                sound(source, SoundEvents.COPPER_HIT, 0.5f, 0.6f + age * 0.05f);
                sound(source, SoundEvents.CHAIN_HIT, 0.4f, 0.7f + rnd.nextFloat() * 0.3f);
            }
            // Motes drift up off the unfolding wing bones.
            for (int i = 0; i < WINGS; i++) {
                int mirror = rnd.nextBoolean() ? 1 : -1;
                Vec3 on = bonePoint(mirror, rnd.nextDouble(), age);
                mote(on.add(jitter(0.3)), new Vec3(0, 0.05, 0).add(jitter(0.03)), 10,
                        0.07f, WHITE, SKY, 0f, 0.95f);
            }
        }
        // SPREAD_END equals BEAT_TICK, so this burst fires on the same tick the beat easing
        // begins.
        if (age == SPREAD_END) {
            // The wings beat: a flap and a burst of wind thrown forward.
            thrustSelf(0f);
            sound(source, SoundEvents.ENDER_DRAGON_FLAP, 1.0f, 0.5f);
            sound(source, SoundEvents.BREEZE_SHOOT, 1.0f, 0.5f);
            sound(source, SoundEvents.MACE_SMASH_AIR, 0.9f, 0.6f);
            traumaNear(0.22f, 32.0);
            for (int i = 0; i < 20; i++) {
                Vec3 out = axis.scale(0.5 + rnd.nextDouble() * 0.4)
                        .add(lateral.scale((rnd.nextDouble() - 0.5) * 0.7))
                        .add(0, rnd.nextDouble() * 0.2, 0);
                mote(userFeet().add(0, 1.0 + rnd.nextDouble() * 3.0, 0), out,
                        12 + rnd.nextInt(8), 0.08f, WHITE, PALE, 0f, 0.95f);
            }
        }
        if (age == FRONT_LAUNCH) {
            // The gale front launches from the user's feet.
            sound(userFeet(), SoundEvents.WIND_CHARGE_BURST.value(), 1.0f, 0.55f);
            sound(userFeet(), SoundEvents.BREEZE_SHOOT, 1.0f, 0.75f);
            sound(userFeet(), SoundEvents.ELYTRA_FLYING, 1.0f, 0.5f);
            traumaNear(0.3f, 36.0);
        }
        if (age > FRONT_LAUNCH && age <= FRONT_EXIT) {
            // The front rolls: wind along the line, sweeps across it.
            if (age % 2 == 0) {
                sound(frontPoint(age, 0.0), SoundEvents.ELYTRA_FLYING,
                        0.6f, 0.5f + rnd.nextFloat() * 0.3f);
            }
            if (age % 3 == 0) {
                sound(frontPoint(age, (rnd.nextDouble() - 0.5) * 1.6), SoundEvents.PLAYER_ATTACK_SWEEP,
                        0.55f, 0.6f + rnd.nextFloat() * 0.5f);
            }
            scourGround();
        }
        // Quick cuts on the target, then the edge-on strike that also blows
        // the field away.
        for (int tick : CUT_TICKS) {
            if (age == tick) cut(CUT_POWER, false);
        }
        if (age == EDGE_TICK) {
            cut(EDGE_POWER, true);
        }
        // The swept flag makes the field blow away once, even though it shares the edge tick with
        // the strike above.
        if (age == EDGE_TICK && !swept) {
            swept = true;
            blowFieldAway();
        }
        if (age == CLEAR_TICK) {
            clearBorn = age;
            // The field clears and the clear rings start spreading.
            sound(ground(), SoundEvents.BEACON_DEACTIVATE, 0.9f, 1.4f);
            sound(ground(), SoundEvents.WIND_CHARGE_BURST.value(), 0.8f, 1.5f);
            sound(ground(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 1.8f);
            traumaNear(0.18f, 34.0);
        }
        // Higher chimes with the later clear rings.
        if (age == CLEAR_TICK + 5 || age == CLEAR_TICK + 10) {
            sound(ground(), SoundEvents.WIND_CHARGE_BURST.value(), 0.5f, 1.7f);
            sound(ground(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 2.0f);
        }
        // Spin advances every tick, including while falling, so razorAxis keeps extrapolating from
        // a current phase.
        for (Razor r : razors) {
            r.spin += r.spinRate;
            if (age == r.fallAt) startFalling(r);
        }
        if (age > CLEAR_TICK && age < MOVE_END) {
            // Wind gusts around the cleared field.
            if (age % 7 == 0) {
                sound(ground().add(lateral.scale((rnd.nextDouble() - 0.5) * fieldWidth * 0.4)),
                        SoundEvents.BREEZE_IDLE_AIR, 0.3f, 0.9f + rnd.nextFloat() * 0.4f);
            }
        }
        for (Debris d : debris) {
            // Gravity of 0.02 per tick is added before a 0.975 drag, so clods arc up and settle
            // into a slow fall.
            d.vel = d.vel.add(0, -0.02, 0).scale(0.975);
            d.from = d.from.add(d.vel);
            d.tumble += 0.22;
        }
        // Debris older than DEBRIS_LIFE is dropped, matching the k > 1 cutoff in renderDebris.
        debris.removeIf(d -> age - d.born > DEBRIS_LIFE);
    }

    private void cut(float power, boolean edge) {
        cutFlash = 1f;
        strikeTarget(power, edge ? AbstractMoveFx.React.KNOCKDOWN : AbstractMoveFx.React.SNAP);
        // impactPoint is read after strikeTarget, so the sparks and sounds use whatever point the
        // strike leaves there.
        Vec3 at = impactPoint;
        if (edge) {
            edgeFlash = 1f;
            sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.6f);
            sound(at, SoundEvents.METAL_BREAK, 1.0f, 0.5f);
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 1.4f);
            sound(at, SoundEvents.MACE_SMASH_AIR, 0.9f, 0.5f);
            traumaNear(0.75f, 40.0);
        } else {
            sound(at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 0.9f + rnd.nextFloat() * 0.3f);
            sound(at, SoundEvents.COPPER_HIT, 0.8f, 1.3f);
            traumaNear(0.22f, 28.0);
        }
        int sparks = edge ? 34 : 14;
        for (int i = 0; i < sparks; i++) {
            Vec3 out = axis.scale(0.4 + rnd.nextDouble() * 0.5)
                    .add(lateral.scale((rnd.nextDouble() - 0.5) * 0.8))
                    .add(0, (rnd.nextDouble() - 0.4) * 0.5, 0);
            mote(at.add(jitter(0.4)), out, 12 + rnd.nextInt(10),
                    edge ? 0.09f : 0.06f, WHITE, PALE, 0.01f, 0.94f);
        }
    }

    /** Grit kicked up off the ground at the foot of the front. */
    private void scourGround() {
        for (int i = 0; i < 2; i++) {
            double u = (rnd.nextDouble() - 0.5) * 1.7;
            Vec3 at = frontPoint(age, u);
            puff(new Vec3(at.x, fieldY + 0.15, at.z),
                    axis.scale(0.3 + rnd.nextDouble() * 0.25).add(0, 0.05, 0),
                    22 + rnd.nextInt(10), 0.45f, 0.06f, GRIT, 0.3f);
        }
    }

    /** Debris and grit are thrown up off the ground the front has passed over
     *  and driven downrange. */
    private void blowFieldAway() {
        for (int i = 0; i < DEBRIS; i++) {
            Debris d = new Debris();
            double u = (rnd.nextDouble() - 0.5) * 1.6;
            // Clods start somewhere in the 0.8 field lengths behind the front, the ground it has
            // already passed over, and never below 0.2 above the field.
            d.from = frontPoint(age, u).subtract(axis.scale(rnd.nextDouble() * fieldLength * 0.8))
                    .add(0, 0.2 + rnd.nextDouble() * 1.4, 0);
            d.from = new Vec3(d.from.x, Math.max(fieldY + 0.2, d.from.y), d.from.z);
            d.vel = axis.scale(0.55 + rnd.nextDouble() * 0.45)
                    .add(lateral.scale((rnd.nextDouble() - 0.5) * 0.18))
                    .add(0, 0.16 + rnd.nextDouble() * 0.18, 0);
            d.born = age;
            d.tumble = rnd.nextDouble() * Math.PI * 2.0;
            d.length = (float) (0.5 + rnd.nextDouble() * 0.9);
            d.width = (float) (0.12 + rnd.nextDouble() * 0.16);
            debris.add(d);
        }
        for (int i = 0; i < 16; i++) {
            Vec3 at = frontPoint(age, (rnd.nextDouble() - 0.5) * 1.7)
                    .subtract(axis.scale(rnd.nextDouble() * fieldLength * 0.8));
            puff(new Vec3(at.x, fieldY + 0.3 + rnd.nextDouble(), at.z),
                    axis.scale(0.4 + rnd.nextDouble() * 0.3).add(0, 0.05, 0),
                    30 + rnd.nextInt(14), 0.55f, 0.07f, GRIT, 0.34f);
        }
    }

    /** Starts a feather's fall from where it rides on the front toward a
     *  resting spot on the ground a little further downrange. */
    private void startFalling(Razor r) {
        // The fall starts from the feather's riding spot on this very tick, so there is no jump
        // when razorAt switches from riding to falling.
        Vec3 at = razorRiding(r, age);
        r.fellFrom = at;
        double drift = 2.0 + rnd.nextDouble() * 5.0;
        r.rest = new Vec3(at.x + axis.x * drift + lateral.x * (rnd.nextDouble() - 0.5) * 3.0,
                fieldY + 0.07,
                at.z + axis.z * drift + lateral.z * (rnd.nextDouble() - 0.5) * 3.0);
        r.restYaw = rnd.nextDouble() * Math.PI * 2.0;
        if (rnd.nextInt(4) == 0) {
            sound(r.rest, SoundEvents.COPPER_PLACE, 0.35f, 1.2f + rnd.nextFloat() * 0.5f);
        }
    }

    /** Where a held feather rides on the front, with its slow vertical bob. */
    private Vec3 razorRiding(Razor r, float t) {
        // Dividing by half the width turns the stored lateral offset back into the front's u
        // coordinate; sides within 0.85 of the width keep u inside about ±0.85.
        double u = r.side / (fieldWidth * 0.5);
        return frontPoint(t, u).subtract(axis.scale(r.lead))
                .add(0, r.height + Math.sin(t * 0.22 + r.sway) * 0.4, 0);
    }

    private Vec3 razorAt(Razor r, float t) {
        // fellFrom is set only by startFalling, so a feather that never reached its fallAt tick
        // keeps riding the front at any render time.
        if (r.fellFrom == null || t < r.fallAt) return razorRiding(r, t);
        float k = Math.min(1f, (t - r.fallAt) / (float) FALL_TICKS);
        // The sway dies out with (1 - k), so at k = 1 the feather sits exactly on its rest point
        // with no lateral offset.
        double sway = Math.sin(k * 9.0 + r.sway) * (1.0 - k) * 0.9;
        // Horizontal travel is smoothstep-eased while the drop follows k squared, so the feather
        // lingers high, then settles; the max against rest.y keeps it from sinking below its
        // resting height.
        Vec3 flat = r.fellFrom.lerp(r.rest, k * k * (3f - 2f * k));
        double drop = r.fellFrom.y + (r.rest.y - r.fellFrom.y) * (k * k);
        return new Vec3(flat.x + lateral.x * sway, Math.max(r.rest.y, drop),
                flat.z + lateral.z * sway);
    }

    private Vec3 razorAxis(Razor r, float t) {
        // The feather spins until its fall has run FALL_TICKS, then it lies nearly flat at a
        // random yaw, tilted up by 0.04 before normalizing.
        if (r.fellFrom == null || t < r.fallAt + FALL_TICKS) {
            // Spinning in the plane across the line while held or falling.
            double spin = r.spin + (t - age) * r.spinRate;
            return lateral.scale(Math.cos(spin))
                    .add(0, Math.sin(spin), 0)
                    .add(axis.scale(0.15)).normalize();
        }
        return new Vec3(Math.cos(r.restYaw), 0.04, Math.sin(r.restYaw)).normalize();
    }

    // ---- rendering ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderWings(buffer, cam, camLeft, camUp, t, false);
        renderGale(buffer, cam, camLeft, camUp, t);
        renderRazors(buffer, cam, t, false);
        renderCuts(buffer, cam, camLeft, camUp, t);
        renderClearRings(buffer, cam, camLeft, camUp, t);
        renderClearFan(buffer, cam, camLeft, camUp, t);
    }

    private void renderWings(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, boolean dark) {
        float alpha = wingAlpha(t);
        if (alpha <= 0.02f) return;
        float open = Math.min(1f, t / (float) BEAT_TICK); // wings open over the spread
        for (int w = 0; w < WINGS; w++) {
            int mirror = w == 0 ? 1 : -1;

            // The bone: a white-to-sky ribbon along the wing.
            Vec3[] bone = new Vec3[BONE_POINTS];
            for (int i = 0; i < BONE_POINTS; i++) bone[i] = bonePoint(mirror, i / (double) (BONE_POINTS - 1), t);
            if (!dark) {
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, bone,
                        (float) (wingSpan() * 0.07), (float) (wingSpan() * 0.02),
                        WHITE, SKY, 0.85f * alpha, 0.35f * alpha);
            }

            for (int f = 0; f < FEATHERS_PER_WING; f++) {
                float s = 0.18f + 0.82f * f / (float) (FEATHERS_PER_WING - 1);
                // Feathers appear root to tip as the wing opens.
                if (open < s * 0.9f) continue;
                Vec3 root = bonePoint(mirror, s, t);
                double len = wingSpan() * (0.30 + 0.34 * Math.sin(s * Math.PI));
                // Each feather trails back and down off the bone, raking
                // further as the wing beats.
                Vec3 rake = axis.scale(-1.0 - beat(t) * 1.2)
                        .add(0, -0.55 - beat(t) * 0.25, 0)
                        .add(lateral.scale(mirror * 0.25)).normalize();
                Vec3 tip = root.add(rake.scale(len));
                tip = new Vec3(tip.x, Math.max(fieldY + 0.4, tip.y), tip.z);
                float w0 = (float) (wingSpan() * 0.045);
                if (dark) {
                    FxGeometry.shard(buffer, cam, root, tip, w0, STEEL_DARK, GUNMETAL, 0.85f * alpha);
                } else {
                    // A thin bright highlight along the feather's outer edge.
                    Vec3 edgeRoot = root.add(lateral.scale(mirror * w0 * 0.8));
                    Vec3 edgeTip = tip.add(lateral.scale(mirror * w0 * 0.4));
                    FxGeometry.shard(buffer, cam, edgeRoot, edgeTip, w0 * 0.3f, PALE, WHITE, 0.9f * alpha);
                }
            }
        }
    }

    private void renderGale(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float alpha = wallAlpha(t);
        if (alpha <= 0.02f) return;
        float wallH = galeHeight();
        double y0 = fieldY + 0.05;

        // The wall: translucent vertical vanes lapped across the line, each
        // raking back from the front toward the top.
        for (int i = 0; i < VANES; i++) {
            double u0 = -1.0 + 2.0 * i / VANES;
            // Each vane reaches VANE_OVERLAP of a slot past its own start, so neighbours overlap
            // and leave no gaps; the last vane runs past u = 1 to about 1.035.
            double u1 = -1.0 + 2.0 * (i + VANE_OVERLAP) / VANES;
            Vec3 a = frontPoint(t, u0);
            Vec3 b = frontPoint(t, u1);
            // Height drops linearly to 70 percent at the tips; the crest below uses the same
            // formula so the ridge sits on top of the vanes.
            float h = wallH * (1f - (float) Math.abs(u0) * 0.3f); // center tallest
            double rx = -axis.x * VANE_RAKE, rz = -axis.z * VANE_RAKE;
            FxGeometry.quadShaded(buffer, cam,
                    a.x, y0, a.z, GUNMETAL, 0.35f * alpha,
                    b.x, y0, b.z, GUNMETAL, 0.35f * alpha,
                    b.x + rx, y0 + h, b.z + rz, PALE, 0.1f * alpha,
                    a.x + rx, y0 + h, a.z + rz, PALE, 0.1f * alpha);
        }
        // The crest: a bright ridge along the top of the wall.
        Vec3[] crest = new Vec3[CREST_POINTS];
        for (int i = 0; i < CREST_POINTS; i++) {
            double u = -1.0 + 2.0 * i / (CREST_POINTS - 1);
            Vec3 p = frontPoint(t, u);
            float h = wallH * (1f - (float) Math.abs(u) * 0.3f);
            crest[i] = new Vec3(p.x - axis.x * VANE_RAKE, y0 + h, p.z - axis.z * VANE_RAKE);
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, crest, 0.5f, 0.2f, WHITE, SKY, 0.9f * alpha, 0.9f * alpha);

        // The streaks: wind lines trailing back from the front.
        Vec3[] pts = new Vec3[STREAK_POINTS];
        for (int s = 0; s < STREAKS; s++) {
            // The half-slot offset centres each streak in its slot, so none lies exactly on a wall
            // tip.
            double u = -1.0 + 2.0 * (s + 0.5) / STREAKS;
            double h = 0.35
                    + ((s * PHI_STEP) % 1.0) * (wallH - 0.7);
            for (int k = 0; k < STREAK_POINTS; k++) {
                Vec3 on = frontPoint(t, u).subtract(axis.scale(k * 1.4));
                double wobble = Math.sin(t * 0.5 + s * 1.7 + k * 0.8) * 0.45;
                pts[k] = new Vec3(on.x + lateral.x * wobble,
                        fieldY + h + Math.sin(t * 0.3 + s) * 0.25,
                        on.z + lateral.z * wobble);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.34f, 0.02f, WHITE, SKY, 0.85f * alpha, 0f);
        }
    }

    private void renderRazors(VertexConsumer buffer, Vec3 cam, float t, boolean dark) {
        if (t < FRONT_LAUNCH) return;
        for (Razor r : razors) {
            // Alpha depends only on t, so the check before drawing either passes or skips every
            // feather alike.
            float alpha = Math.min(1f, (t - FRONT_LAUNCH) / 2f) * fade;
            if (alpha <= 0.03f) continue;
            Vec3 at = razorAt(r, t);
            Vec3 along = razorAxis(r, t);
            Vec3 base = at.subtract(along.scale(r.length * 0.5));
            Vec3 tip = at.add(along.scale(r.length * 0.5));
            if (dark) {
                FxGeometry.shard(buffer, cam, base, tip, r.width, STEEL_DARK, GUNMETAL, 0.9f * alpha);
            } else {
                // A thin bright edge along the outer part of the feather.
                FxGeometry.shard(buffer, cam, base.lerp(tip, 0.15), tip, r.width * 0.32f, PALE, WHITE, 0.85f * alpha);
            }
        }
    }

    private void renderCuts(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The slash half-length is never below 1, so small targets still get a visible cut.
        double half = Math.max(1.0, targetBox.getSize() * 0.75);
        // The cuts: three rotating slash lines across the impact point.
        if (cutFlash > 0.03f) {
            for (int i = 0; i < 3; i++) {
                double a = t * 0.4 + i * 2.1;
                Vec3 across = lateral.scale(Math.cos(a)).add(0, Math.sin(a), 0)
                        .normalize().scale(half * 1.5);
                FxGeometry.segment(buffer, cam, camLeft, camUp, impactPoint.subtract(across),
                        impactPoint.add(across), 0.3f * cutFlash, WHITE, 0.85f * cutFlash * fade);
            }
        }
        if (edgeFlash > 0.03f) {
            // k rises toward 1 as edgeFlash decays by 0.86 per tick, so the shockwave rings grow
            // while they fade.
            float k = 1f - edgeFlash;
            // Shockwave rings at the target and on the floor.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, (float) (half * (1.0 + k * 5.0)), 0.3f,
                    WHITE, 0.8f * edgeFlash * fade, 34);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, (float) (half * (0.6 + k * 3.0)), 0.18f,
                    SKY, 0.6f * edgeFlash * fade, 26);
            FxGeometry.ring(buffer, cam, ground().x, fieldY + 0.07, ground().z,
                    (float) (1.5 + k * 11.0), 0.7f, PALE, 0.55f * edgeFlash * fade, 36);
        }
    }

    private void renderClearRings(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (clearBorn < 0) return;
        Vec3 g = ground();
        // Three staggered rings spread over the field, each smaller than the
        // one before.
        for (int i = 0; i < CLEAR_RINGS; i++) {
            // Ring i starts CLEAR_STAGGER ticks after the one before it and lasts CLEAR_TICKS, so
            // the last ring ends 28 ticks after the clear.
            float k = (t - clearBorn - i * CLEAR_STAGGER) / (float) CLEAR_TICKS;
            if (k < 0f || k > 1f) continue;
            float alpha = (1f - k) * fade;
            float sweep = i == 0 ? 1f : i == 1 ? 0.7f : 0.45f;
            int color = i == 0 ? WHITE : i == 1 ? SKY : PALE;
            float r = (2f + k * (float) (fieldWidth * 1.2)) * sweep;
            FxGeometry.ring(buffer, cam, g.x, fieldY + 0.08 + i * 0.02, g.z, r, 1.0f * sweep,
                    color, 0.55f * alpha, 44);
            if (i == 0) {
                // An inner ring behind the leading one.
                FxGeometry.ring(buffer, cam, g.x, fieldY + 0.09, g.z, r * 0.78f, 0.45f,
                        SKY, 0.45f * alpha, 36);
                // A camera-facing ring above the target's ground point.
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, g.add(0, 1.2, 0), r * 0.5f, 0.22f,
                        PALE, 0.4f * alpha, 40);
            }
        }
    }

    private void renderClearFan(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (clearBorn < 0) return;
        // The fan lasts 33 ticks from the clear, ending five ticks after the last clear ring.
        float k = (t - clearBorn) / 33f;
        if (k < 0f || k > 1f) return;
        float alpha = (1f - k) * fade;
        Vec3 g = ground();
        double reach = 2.0 + k * fieldWidth * 0.95;
        for (int f = 0; f < FAN_STRANDS; f++) {
            double a = f * (Math.PI * 2.0 / FAN_STRANDS) + t * 0.012;
            double ox = Math.cos(a), oz = Math.sin(a);
            Vec3[] pts = new Vec3[FAN_POINTS];
            for (int p = 0; p < FAN_POINTS; p++) {
                double d = reach * (0.3 + 0.7 * p / (double) (FAN_POINTS - 1));
                double wob = Math.sin(t * 0.3 + f * 1.3 + p * 0.9) * 0.55;
                // The wobble is applied at a right angle to the strand's direction, so it bends
                // the strand sideways without changing its reach.
                pts[p] = new Vec3(g.x + ox * d - oz * wob, fieldY + 0.06,
                        g.z + oz * d + ox * wob);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.42f, 0.04f, WHITE, SKY, 0.5f * alpha, 0f);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderWings(fog, cam, camLeft, camUp, t, true);
        renderRazors(fog, cam, t, true);
        renderDebris(fog, cam, camLeft, camUp, t);
    }

    private void renderDebris(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // One point array is reused for every clod, as each ribbon is drawn before the array is
        // refilled.
        Vec3[] pts = new Vec3[DEBRIS_POINTS];
        for (Debris d : debris) {
            float k = (t - d.born) / (float) DEBRIS_LIFE;
            if (k < 0f || k > 1f) continue;
            float alpha = (1f - k * k) * fade;
            Vec3 along = lateral.scale(Math.cos(d.tumble)).add(0, Math.sin(d.tumble), 0).normalize();
            FxGeometry.shard(fog, cam, d.from.subtract(along.scale(d.length * 0.5)),
                    d.from.add(along.scale(d.length * 0.5)), d.width, STEEL_DARK, GRIT, 0.85f * alpha);
            // Each swept clod drags a short grit wake.
            for (int m = 0; m < DEBRIS_POINTS; m++) pts[m] = d.from.subtract(d.vel.scale(m * 1.6));
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, d.width * 2.2f, 0.02f, GRIT, STEEL_DARK, 0.45f * alpha, 0f);
        }
    }
}
