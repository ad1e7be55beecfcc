package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Blood moon: a red moon rises behind the caster, a dark body slides across it
 * into an eclipse, and once the eclipse is sealed a blade of crimson light fires
 * from the moon's lit side down onto the target. On contact the target is knocked
 * down and the ground under it is scalded, then the moon sets while the scald cools.
 */
final class BloodMoonFx extends AbstractMoveFx {

    private static final int BLOOD = 0xFFC8121F;
    private static final int DEEP_RED = 0xFF5E0410;
    private static final int MARE = 0xFF120205;
    private static final int WHITE_HOT = 0xFFFFF4DC;
    private static final int EMBER = 0xFFFF7A2E;
    private static final int SCORCH = 0xFF14100E;

    // Beats.
    private static final int RISE_END = 20;
    private static final int AIM = 20;               // eclipse starts closing
    private static final int AIM_END = 30;
    private static final int FIRE = 30;              // blade fires
    private static final int REACH_TICKS = 3;        // fan out…
    private static final int ARRIVE = 33;            // …contact at its full width
    private static final int HOLD_END = 40;          // blade starts fading
    private static final int BEAM_OUT = 42;          // blade gone, eclipse lifts
    private static final int SET = 42;               // moon starts setting
    private static final int END = 62;

    // The moon, sized off the caster-target distance.
    private static final double MOON_LOW = -0.20;    // below the horizon before rising
    private static final double MOON_HIGH = 1.25;    // top of the rise
    private static final float RISE_SEED = 0.15f;
    private static final double MOON_BACK = 2.6;     // distance behind the caster, in radii
    private static final int MOON_RINGS = 5;
    private static final int MOON_SIDES = 20;

    // The eclipse.
    private static final int OCCULT_SIDES = 20;
    private static final double SHADOW_CLEAR = 1.10;
    private static final double SHADOW_SHUT = 0.14;

    // The blade.
    private static final int BLADE_SIDES = 14;
    private static final int BLADE_BANDS = 5;
    private static final float BLADE_FLAT = 0.42f;   // thin-to-wide ratio of the blade's cross-section
    private static final float POLE = 1.5708f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Vec3 flat;
    private final Vec3 lateral;
    private final double groundY;
    private final double bodyW;
    private final float radius;
    private final int crescentSide;
    private final float end;

    private Vec3 skyBase;
    private float scald;
    private float cooled;
    private boolean fired;
    private boolean struck;

    BloodMoonFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.groundY = targetBox.minY;
        this.bodyW = Math.max(1.0, targetBox.getSize());
        // Clamps the effect length to between SET + 10 (52) and END (62), so the moon always gets
        // at least ten ticks to set, however short the requested duration.
        this.end = Math.max(SET + 10, Math.min(END, duration));
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // Horizontal direction toward the target. When the target is straight above or below, the
        // flattened vector is near zero and the fallback +X axis stands in, so normalize never
        // divides by zero.
        this.flat = f.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : f.normalize();
        // Horizontal perpendicular to flat, turned 90 degrees. For flat (1,0,0) it gives (0,0,1).
        // The eclipse offset, crescent and blade rails all lie along this axis.
        this.lateral = new Vec3(-flat.z, 0, flat.x);
        double span = Math.max(4.0, source.subtract(targetCenter).horizontalDistance());
        // The moon scales with the caster-target gap but never drops below 16 blocks before scale.
        // For example, a 20-block span gives 32, and any span up to 10 gives 16.
        this.radius = (float) Math.max(16.0, span * 1.6) * scale;
        // Picks once which side the dark body covers from. The lit crescent and the muzzle sit on
        // the opposite side, so both must keep using this same sign.
        this.crescentSide = rnd.nextBoolean() ? 1 : -1;
    }

    private Vec3 casterFeet() {
        return new Vec3(source.x, groundY, source.z);
    }

    private Vec3 seat() {
        // Computed lazily and then fixed, so the moon stays anchored where the caster stood on
        // first use even if later calls would give other values.
        if (skyBase == null) {
            skyBase = casterFeet().subtract(flat.scale(radius * MOON_BACK));
        }
        return skyBase;
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    private static float ease(float v) {
        return v * v * (3f - 2f * v);
    }

    /** RISE_SEED at the start -> 1 full height -> 0 set. */
    private float risen(float age) {
        // Starts at RISE_SEED rather than 0 so the moon is partly up on the first tick. At age 10
        // the eased value is 0.5, giving 0.15 + 0.85 * 0.5 = 0.575.
        if (age < RISE_END) return RISE_SEED + (1f - RISE_SEED) * ease(clamp01(age / RISE_END));
        if (age < SET) return 1f;
        // The setting span is at least 8 ticks. With end = 62 and SET = 42 it runs over 20 ticks.
        return Math.max(0f, 1f - ease(clamp01((age - SET) / Math.max(8f, end - SET))));
    }

    private Vec3 moonAt(float age) {
        double up = MOON_LOW + (MOON_HIGH - MOON_LOW) * risen(age);
        // Only the height changes. The seat's own y is cancelled out, so the centre goes from
        // groundY - 0.2r (under the ground) up to groundY + 1.25r.
        return seat().add(0, groundY + radius * up - seat().y, 0);
    }

    /** Latitude at which a sphere of radius r around center meets the ground plane. */
    private float horizonCut(Vec3 center, float r) {
        double k = (groundY - center.y) / r;
        // Clamped to [-1, 1] so asin never returns NaN when the whole sphere is above or below the
        // ground. The result runs from -pi/2 (sphere fully above) to pi/2 (fully below).
        return (float) Math.asin(Math.max(-1.0, Math.min(1.0, k)));
    }

    // === The eclipse ===

    /** 0 clear -> 1 sealed, reached AS the beam fires. */
    private float shadow(float age) {
        if (age < RISE_END) return 0f;
        // AIM equals RISE_END, so the ramp runs across ticks 20 to 30 and reaches 1 exactly at
        // FIRE.
        if (age < AIM_END) return ease((age - AIM) / (AIM_END - AIM));
        if (age < BEAM_OUT) return 1f;
        // Once the blade is gone, the eclipse lifts over 10 ticks.
        return Math.max(0f, 1f - ease(clamp01((age - BEAM_OUT) / 10f)));
    }

    private Vec3 occulterAt(float age) {
        double off = SHADOW_CLEAR + (SHADOW_SHUT - SHADOW_CLEAR) * shadow(age);
        // The offset goes from 1.10r (clear of the disc) to 0.14r (almost centred). The small push
        // along flat keeps the dark body toward the target side of the moon, which helps stop it
        // z-fighting with the moon's surface.
        return moonAt(age).add(lateral.scale(off * radius * crescentSide)).add(flat.scale(radius * 0.04));
    }

    // === The blade ===

    /** Muzzle on the moon's lit side, kept at least 7 blocks above the ground. */
    private Vec3 arcPoint(float age) {
        // The muzzle sits at -crescentSide, the side the dark body does not cover, so the blade
        // comes from the lit crescent.
        Vec3 p = moonAt(age).add(lateral.scale(-crescentSide * radius * 0.86))
                .subtract(0, radius * 0.22, 0).add(flat.scale(radius * 0.12));
        double lift = groundY + 7.0;
        // Only the height is lifted, so a low moon near the end of its rise still fires from at
        // least 7 blocks above the target's feet.
        return p.y < lift ? new Vec3(p.x, lift, p.z) : p;
    }

    private Vec3 scaldPoint() {
        return new Vec3(targetCenter.x, groundY + 0.05, targetCenter.z);
    }

    /** Far end, just above the ground at the target. */
    private Vec3 beamEnd() {
        // The end is raised by the blade's half-thickness (width * BLADE_FLAT) plus a small
        // margin, so the flattened lens does not sink into the ground.
        return new Vec3(targetCenter.x, groundY + bladeWidth() * BLADE_FLAT + 0.15, targetCenter.z);
    }

    /** 0 at the muzzle, 1 at the target after REACH_TICKS, then holds. */
    private float bladeReach(float age) {
        if (age < FIRE) return 0f;
        // Reaches full length at age 33. That matches ARRIVE, so contact in onTick lines up with
        // the drawn tip.
        return Math.min(1f, (age - FIRE) / REACH_TICKS);
    }

    /** Full from the instant it fires until HOLD_END, then gone within 2 ticks. */
    private float bladePower(float age) {
        if (age < FIRE) return 0f;
        if (age <= HOLD_END) return 1f;
        // Power falls linearly: 0.5 at age 41 and 0 at 42, which is the same tick as BEAM_OUT.
        return Math.max(0f, 1f - (age - HOLD_END) / 2f);
    }

    /** Blade width from the target's box size. */
    private float bladeWidth() {
        return (float) Math.max(2.0, bodyW * 1.5);
    }

    // === Tick ===

    @Override
    protected void onTick() {
        // The flash decays 10% per tick, whether or not anything has been struck.
        scald *= 0.90f;
        // Cooling rises by 0.035 per tick after contact and reaches 1 after about 29 ticks.
        if (struck) cooled = Math.min(1f, cooled + 0.035f);

        // 1) Rise: the moon climbs behind the caster.
        if (age <= RISE_END) {
            if (age == 1) {
                // Keeps the caster channelling through the whole rise and gather, up to the blade
                // firing.
                channelSelf(AIM_END);
                sound(source, SoundEvents.ENDER_DRAGON_GROWL, 0.9f, 0.45f);
                sound(source, SoundEvents.WARDEN_HEARTBEAT, 0.8f, 0.6f);
                sound(source, SoundEvents.BEACON_AMBIENT, 0.7f, 0.5f);
                traumaNear(0.1f, 40f);
            }
            if (age == 7) {
                sound(source, SoundEvents.RAVAGER_ROAR, 0.95f, 0.5f);
                sound(source, SoundEvents.WOLF_GROWL, 0.8f, 0.5f);
            }
            // A run of notes climbing to the bell.
            if (age % 5 == 0) {
                float n = age / (float) RISE_END;
                sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.55f, 0.6f + n * 0.9f);
                sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.4f, 0.5f + n * 0.5f);
            }
            // Red motes drift up around the caster.
            redAir(3);
            traumaNear(0.04f, 36f);
            if (age == RISE_END) {
                sound(source, SoundEvents.BELL_RESONATE, 0.8f, 0.55f);
                sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7f, 0.6f);
                traumaNear(0.14f, 36f);
            }
            // During the rise nothing after this point runs. Age RISE_END is handled here, not by
            // the gather branch.
            return;
        }

        // 2) Gather: the eclipse closes.
        if (age < AIM_END) {
            gatherSelf(0.7f);
            if (age == RISE_END + 1) {
                sound(source, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.85f, 0.5f);
                sound(source, SoundEvents.GRINDSTONE_USE, 0.6f, 0.5f);
            }
            if (age % 4 == 0) {
                sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 0.55f + (age - RISE_END) * 0.03f);
            }
            if (age == AIM_END - 4) {
                sound(source, SoundEvents.WARDEN_SONIC_CHARGE, 0.85f, 0.55f);
            }
            redAir(2);
            // Returning here keeps the fire and contact code from running before AIM_END, the tick
            // the eclipse is sealed.
            return;
        }

        // 3) Fire: the blade leaps from the muzzle and holds until HOLD_END.
        if (!fired) {
            // The flag makes the fire burst play only once, on the first tick at or after AIM_END,
            // even if ticks are skipped.
            fired = true;
            thrustSelf(0f);
            Vec3 muzzle = arcPoint(age);
            sound(muzzle, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.45f);
            sound(muzzle, SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 0.5f);
            sound(muzzle, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.9f, 0.55f);
            sound(source, SoundEvents.ENDER_DRAGON_GROWL, 0.8f, 0.4f);
            traumaNear(0.35f, 44f);
        }
        if (age >= FIRE && age <= HOLD_END) {
            braceSelf(0.8f);
            // Pin the target once the blade has arrived.
            if (age > FIRE + 3) pressTarget(0.9f);
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.5f, 0.5f + rnd.nextFloat() * 0.2f);
                sound(scaldPoint(), SoundEvents.LAVA_POP, 0.45f, 0.5f);
            }
            // Motes around the blade head.
            Vec3 sweep = arcPoint(age).lerp(beamEnd(), bladeReach(age));
            for (int i = 0; i < 3; i++) {
                mote(sweep.add(jitter(bladeWidth() * 0.5)), jitter(0.08).add(0, 0.05, 0), 10 + rnd.nextInt(6),
                        0.08f * scale, rnd.nextInt(3) == 0 ? WHITE_HOT : BLOOD, DEEP_RED, -0.004f, 0.95f);
            }
        }

        // 4) Contact: knock the target down and scald the ground.
        if (!struck && age >= ARRIVE) {
            struck = true;
            scald = 1f;
            strikeTarget(1.7f, React.KNOCKDOWN);
            Vec3 p = scaldPoint();
            sound(p, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.55f);
            sound(p, SoundEvents.FIRECHARGE_USE, 0.9f, 0.45f);
            sound(p, SoundEvents.ANVIL_LAND, 0.8f, 0.5f);
            sound(targetCenter, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.8f, 0.6f);
            traumaNear(0.9f, 46f);
            for (int i = 0; i < 34; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(p.add(0, 0.2, 0), out.scale(0.22 + rnd.nextDouble() * 0.34).add(0, 0.16, 0),
                        20 + rnd.nextInt(14), (0.08f + rnd.nextFloat() * 0.05f) * scale,
                        rnd.nextInt(3) == 0 ? WHITE_HOT : EMBER, BLOOD, 0.02f, 0.96f);
            }
            for (int i = 0; i < 10; i++) {
                puff(p.add(jitter(bodyW * 0.7)), new Vec3(0, 0.08, 0).add(jitter(0.04)), 30 + rnd.nextInt(14),
                        0.46f, 0.06f, SCORCH, 0.34f);
            }
        }

        // 5) The blade is gone and the eclipse lifts; the scald smoulders.
        if (age == BEAM_OUT) {
            sound(source, SoundEvents.BEACON_DEACTIVATE, 0.75f, 0.45f);
            sound(source, SoundEvents.RAVAGER_ROAR, 0.55f, 0.45f);
            sound(scaldPoint(), SoundEvents.FIRE_EXTINGUISH, 0.6f, 0.5f);
        }
        if (age > BEAM_OUT) {
            if (age % 4 == 0) {
                Vec3 p = scaldPoint().add(jitter(bodyW * 0.8));
                puff(new Vec3(p.x, groundY + 0.12, p.z), new Vec3(0, 0.05, 0).add(jitter(0.02)),
                        26 + rnd.nextInt(12), 0.38f, 0.045f, SCORCH, 0.26f);
            }
            if (age % 6 == 0) {
                sound(scaldPoint(), SoundEvents.FIRE_EXTINGUISH, 0.3f, 0.8f + rnd.nextFloat() * 0.3f);
            }
            if (age % 3 == 0) {
                mote(scaldPoint().add(jitter(bodyW * 0.9)).add(0, 0.15, 0), new Vec3(0, 0.05 + rnd.nextDouble() * 0.03, 0).add(jitter(0.02)),
                        20 + rnd.nextInt(10), 0.05f * scale, EMBER, DEEP_RED, -0.002f, 0.97f);
            }
        }
    }

    private void redAir(int count) {
        for (int i = 0; i < count; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // The ring radius grows with the caster's distance. The outer edge spans at least 3 to
            // 9 blocks from the feet.
            double r = 3.0 + rnd.nextDouble() * Math.max(6.0, surfaceDist * 1.2);
            Vec3 p = casterFeet().add(Math.cos(a) * r, 0.2 + rnd.nextDouble() * 0.6, Math.sin(a) * r);
            mote(p, new Vec3(0, 0.035 + rnd.nextDouble() * 0.03, 0).add(jitter(0.01)), 24 + rnd.nextInt(12),
                    0.055f * scale, rnd.nextInt(4) == 0 ? EMBER : BLOOD, DEEP_RED, -0.0015f, 0.98f);
        }
    }

    // === Render ===

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        renderMoon(buffer, cam, camLeft, camUp, age);
        renderArc(buffer, cam, camLeft, camUp, age);
        renderBlade(buffer, cam, camLeft, camUp, age);
        renderScald(buffer, cam, camLeft, camUp, age);
    }

    private void renderMoon(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        if (fade <= 0.02f) return;
        Vec3 c = moonAt(age);
        // Skips the moon when the camera is inside or close to it, where the shell would cover the
        // whole view.
        if (cam.distanceTo(c) < radius * 1.15f) return;
        float bright = 0.55f + 0.45f * risen(age);

        float cut = horizonCut(c, radius);
        // Moon body above the ground plane, then a faint halo shell.
        FxGeometry.sphereBand(buffer, cam, c, UP, radius, cut, POLE, MOON_RINGS, MOON_SIDES, DEEP_RED, BLOOD,
                0.62f * bright * fade, 0.80f * bright * fade);
        FxGeometry.sphereBand(buffer, cam, c, UP, radius * 1.10f, horizonCut(c, radius * 1.10f), POLE, 3, 16, BLOOD, DEEP_RED,
                0.12f * bright * fade, 0.16f * bright * fade);
        // Rim ring facing the camera.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, radius * 1.02f, radius * 0.035f, BLOOD, 0.35f * bright * fade, 44);
    }

    /** Lit crescent and muzzle glow, growing as the eclipse closes. */
    private void renderArc(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        float s = shadow(age);
        // The crescent starts showing only after a quarter of the eclipse. t rescales the rest,
        // 0.25 to 1, onto 0 to 1.
        if (s <= 0.25f || fade <= 0.02f) return;
        Vec3 c = moonAt(age);
        float t = (s - 0.25f) / 0.75f;
        // Glow on the uncovered side.
        Vec3 day = c.add(lateral.scale(-crescentSide * radius * 0.30));
        // The lower cut is clamped to -1.2 so the glow cap never reaches down to the pole. The
        // upper bound of 1.2 likewise stops short of the top.
        FxGeometry.sphereBand(buffer, cam, day, UP, radius * 0.70f, Math.max(horizonCut(day, radius * 0.70f), -1.2f), 1.2f,
                2, 20, BLOOD, WHITE_HOT, 0.35f * t * fade, 0.55f * t * fade);
        // Muzzle glow.
        Vec3 muzzle = arcPoint(age);
        FxGeometry.sphereBand(buffer, cam, muzzle, flat, radius * 0.16f * t, -POLE, POLE, 2, 12, BLOOD, WHITE_HOT, 0.55f * t * fade, 0.85f * t * fade);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, muzzle, radius * 0.22f * t, radius * 0.02f, WHITE_HOT, 0.60f * t * fade, 26);
    }

    /**
     * The blade: nested lens layers from the muzzle to its head, edge rails and
     * dark bands travelling along it.
     */
    private void renderBlade(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        float power = bladePower(age);
        if (power <= 0.02f || fade <= 0.02f) return;
        Vec3 a = arcPoint(age);
        Vec3 b = beamEnd();
        Vec3 tip = a.lerp(b, bladeReach(age));
        // The width shrinks with power, so the blade narrows as it fades out after HOLD_END.
        float w = bladeWidth() * power;
        float h = w * BLADE_FLAT;

        // Outer glow, inner core and the white centre line.
        lens(buffer, cam, a, tip, lateral, w * 1.25f, h * 1.25f, w, h, 14, DEEP_RED, BLOOD, 0.35f * fade, 0.50f * fade);
        lens(buffer, cam, a, tip, lateral, w * 0.60f, h * 0.60f, w * 0.48f, h * 0.48f, 14, BLOOD, WHITE_HOT, 0.7f * fade, 0.85f * fade);
        FxGeometry.segment(buffer, cam, camLeft, camUp, a, tip, w * 0.16f, WHITE_HOT, 0.95f * fade);

        // Rails along both edges, perpendicular to the blade.
        Vec3 axis = tip.subtract(a);
        double len = axis.length();
        // Before the blade has length, flat stands in as the direction, so the rails and bands
        // avoid a zero-length normalize.
        Vec3 dir = len < 1e-6 ? flat : axis.scale(1.0 / len);
        // Removes the part of lateral that lies along the blade. This keeps the rails
        // perpendicular to a blade that slopes down from the moon.
        Vec3 across = lateral.subtract(dir.scale(lateral.dot(dir)));
        across = across.lengthSqr() < 1e-6 ? lateral : across.normalize();
        for (int side = -1; side <= 1; side += 2) {
            Vec3 top0 = a.add(across.scale(w * 1.15 * side));
            Vec3 top1 = tip.add(across.scale(w * side));
            FxGeometry.cylinder(buffer, cam, top0, top1, h * 0.20f, h * 0.14f, 6,
                    WHITE_HOT, BLOOD, 0.75f * fade, 0.55f * fade);
        }
        // Dark bands travelling along the blade, evenly phase-offset.
        for (int i = 0; i < BLADE_BANDS; i++) {
            // Each band wraps along the blade every 10 ticks. The i / 5 term spreads the five
            // bands evenly, 0.2 of the length apart.
            double u = (((age * 0.10 + i / (double) BLADE_BANDS) % 1.0)) * len;
            Vec3 p = a.add(dir.scale(u));
            lens(buffer, cam, p.subtract(dir.scale(0.25)), p.add(dir.scale(0.25)), lateral,
                    w * 1.06f, h * 1.06f, w * 1.06f, h * 1.06f, BLADE_SIDES, DEEP_RED, DEEP_RED, 0.4f * fade, 0.4f * fade);
        }
    }

    /** Scald at the target: flash, shockwave rings, a heat column and a cooling glow. */
    private void renderScald(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        if (!struck || fade <= 0.02f) return;
        Vec3 p = scaldPoint();
        float life = Math.max(0f, 1f - cooled);

        if (scald > 0.03f) {
            // As scald decays, the flash disc widens from 0.9 to 2.5 times the body width.
            float inner = (float) (bodyW * (0.9 + (1f - scald) * 1.6));
            FxGeometry.disc(buffer, cam, p.add(0, 0.03, 0), UP, inner, 20, WHITE_HOT, BLOOD, 0.75f * scald * fade, 0f);
            // Shockwave rings.
            FxGeometry.ring(buffer, cam, p.x, p.y + 0.05, p.z, (float) (bodyW * (0.8 + (1f - scald) * 5.5)), 0.5f * scale, BLOOD, 0.6f * scald * fade, 34);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter, (float) (bodyW * 0.7 + (1f - scald) * 6.0), 0.3f, EMBER, 0.55f * scald * fade, 32);
            // Rising column of heat.
            FxGeometry.cylinder(buffer, cam, p.add(0, 0.05, 0), p.add(0, bodyW * 2.4 * scald, 0),
                    (float) (bodyW * 0.55 * scald), 0.05f, 12, WHITE_HOT, BLOOD, 0.45f * scald * fade, 0f);
        }
        if (life > 0.03f) {
            FxGeometry.disc(buffer, cam, p.add(0, 0.02, 0), UP, (float) (bodyW * 0.85), 18, FxGeometry.lerpColor(EMBER, DEEP_RED, cooled), DEEP_RED, 0.45f * life * fade, 0f);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        if (fade <= 0.02f) return;
        Vec3 c = moonAt(age);
        float bright = 0.55f + 0.45f * risen(age);

        // Dark maria over the moon.
        float cut = horizonCut(c, radius * 1.004f);
        // The lower cut is clamped so the maria band never extends below -0.4 rad. drawMare skips
        // the band when the horizon is above its upper latitude.
        drawMare(fog, cam, c, UP, Math.max(cut, -0.4f), -0.08f, bright);
        drawMare(fog, cam, c, UP, Math.max(cut, 0.26f), 0.48f, bright);
        Vec3 seaLat = flat.add(lateral.scale(0.45 * crescentSide)).add(0, 0.35, 0).normalize();
        FxGeometry.sphereBand(fog, cam, c, seaLat, radius * 1.006f, 1.06f, POLE, 1, 14, MARE, MARE, 0.55f * bright * fade, 0.30f * bright * fade);

        // The eclipsing body.
        float s = shadow(age);
        if (s > 0.01f) {
            Vec3 shade = occulterAt(age);
            // The dark body goes fully opaque by a quarter of the eclipse, so it reads as solid
            // while still sliding in.
            float sealed = Math.min(1f, s * 4f);
            FxGeometry.sphereBand(fog, cam, shade, UP, radius * 0.98f, horizonCut(shade, radius * 0.98f), POLE, 4, OCCULT_SIDES, MARE, MARE,
                    0.96f * sealed * fade, 0.92f * sealed * fade);
        }

        if (struck && cooled > 0.05f) {
            Vec3 g = scaldPoint();
            FxGeometry.disc(fog, cam, g.subtract(0, 0.01, 0), UP, (float) (bodyW * 1.15), 20, SCORCH, SCORCH, 0.80f * cooled * fade, 0.20f * cooled * fade);
        }
    }

    private void drawMare(VertexConsumer fog, Vec3 cam, Vec3 c, Vec3 axis, float latFrom, float latTo, float bright) {
        // An empty or inverted latitude range draws nothing. This happens when the horizon cut
        // rises past the band.
        if (latTo <= latFrom) return;
        FxGeometry.sphereBand(fog, cam, c, axis, radius * 1.004f, latFrom, latTo, 1, 20, MARE, MARE,
                0.62f * bright * fade, 0.45f * bright * fade);
    }

    /**
     * A filled lens: an elliptical cross-section at a lofted into another at b,
     * with the wide axis kept as close to wideAxis as the travel direction allows.
     */
    private static void lens(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, Vec3 wideAxis, float wideA, float thinA,
                             float wideB, float thinB, int sides, int cutA, int cutB, float alphaA, float alphaB) {
        Vec3 axis = b.subtract(a);
        // A zero-length segment has no direction, so nothing is drawn, for example at age FIRE
        // when the reach is 0.
        if (axis.lengthSqr() < 1e-9) return;
        Vec3 along = axis.normalize();
        Vec3 wide = wideAxis.subtract(along.scale(wideAxis.dot(along)));
        // If wideAxis runs along the segment, the cross product of world up and the direction is
        // used as the wide axis instead.
        wide = wide.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0).cross(along).normalize() : wide.normalize();
        Vec3 thick = along.cross(wide).normalize();
        for (int i = 0; i < sides; i++) {
            // The cos term runs along the wide axis and the sin term along the thin axis, which
            // traces an ellipse. Sides sets how many quads go around the loft.
            double t0 = 2 * Math.PI * i / sides, t1 = 2 * Math.PI * (i + 1) / sides;
            Vec3 a0 = a.add(wide.scale(Math.cos(t0) * wideA)).add(thick.scale(Math.sin(t0) * thinA));
            Vec3 a1 = a.add(wide.scale(Math.cos(t1) * wideA)).add(thick.scale(Math.sin(t1) * thinA));
            Vec3 b0 = b.add(wide.scale(Math.cos(t0) * wideB)).add(thick.scale(Math.sin(t0) * thinB));
            Vec3 b1 = b.add(wide.scale(Math.cos(t1) * wideB)).add(thick.scale(Math.sin(t1) * thinB));
            FxGeometry.quadShaded(buffer, cam,
                    a0.x, a0.y, a0.z, cutA, alphaA, a1.x, a1.y, a1.z, cutA, alphaA,
                    b1.x, b1.y, b1.z, cutB, alphaB, b0.x, b0.y, b0.z, cutB, alphaB);
        }
    }
}
