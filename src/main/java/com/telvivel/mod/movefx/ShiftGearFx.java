package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * SHIFTING GEARS: a brass gear train assembles beside the user, sheds one satellite wheel for a smaller one and
 * spins up, then sinks into the body and leaves a vibrating cage behind.
 */
final class ShiftGearFx extends AbstractSelfFx {
    // — palette: cool steel gearwork with a warm power-shift charge —
    private static final int STEEL = 0xFFB9C6D4;
    private static final int DARK_STEEL = 0xFF48515C;
    private static final int BRASS = 0xFFE0A74A;
    private static final int BRASS_HOT = 0xFFFFD77A;
    private static final int COLD_BLUE = 0xFF6FC7FF;
    private static final int SPARK_WHITE = 0xFFF2FAFF;
    // — authored frames: timings are written against a 48-frame cut and rescaled to the real duration —
    private static final int AUTHORED = 48, ASSEMBLE_AUTHORED = 16, RING_TEETH = 18;
    private static final int SAT_TEETH = 8;            // the first satellite keeps this count
    private static final int SMALL_TEETH_BEFORE = 6;   // the second satellite before the swap
    private static final int SMALL_TEETH_AFTER = 3;    // and after it: the RATIO changes at the swap
    private static final double[] SAT_BEARING = {0.45, 2.75}; // bearing of each satellite around the ring hub, in radians
    // — event timings, in authored frames —
    private static final int SWAP_AUTHORED = 16, SPEED_END_AUTHORED = 30, SINK_AUTHORED = 30, SINK_SPAN_AUTHORED = 8,
            VIBE_AUTHORED = 40;
    private static final double BASE_RATE = 0.075;
    private static final double TOP_MULTIPLIER = 3.2;
    private static final int CAGE_BARS = 6;
    private static final int SWAP_SLIVERS = 9;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private Vec3 face = new Vec3(0, 0, 1);
    // — event flashes (decay per tick, read in rendering) —
    private float swapFlash, sinkFlash;

    ShiftGearFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
    }

    /**
     * Rescales an authored frame count to real ticks, never below 1. With duration 24, beat(16) =
     * round(24*16/48) = 8.
     */
    private int beat(int authored) { return Math.max(1, Math.round(duration * authored / (float) AUTHORED)); }

    // event ticks, rescaled from the authored frames to the real duration
    private final int assembleEnd = beat(ASSEMBLE_AUTHORED);
    private final int swapTick = beat(SWAP_AUTHORED);
    /**
     * The spin-up needs at least 2 ticks after the swap, so trainRate and ringAngle never divide
     * by a zero span.
     */
    private final int speedEnd = Math.max(swapTick + 2, beat(SPEED_END_AUTHORED));
    /**
     * The sink never starts before spin-up ends, so the steady-rate branch of ringAngle is always
     * reached first.
     */
    private final int sinkStart = Math.max(speedEnd, beat(SINK_AUTHORED));
    /**
     * This is a float and at least 3 ticks, so sinkK never divides by zero. With duration 48 it is
     * 8; with duration 24 it is 4.
     */
    private final float sinkSpan = Math.max(3, duration * SINK_SPAN_AUTHORED / (float) AUTHORED);
    /**
     * The cage starts at least 2 ticks after the sink and no later than 4 ticks before the end.
     * With very short durations the upper cap wins, so vibeTick can land before sinkStart + 2.
     */
    private final int vibeTick = Math.min(Math.max(sinkStart + 2, beat(VIBE_AUTHORED)), duration - 4);

    // — facing and body-relative geometry shared across phases —
    private void updateFace() {
        Entity u = targetEntity();
        if (u == null) return;
        double yaw = Math.toRadians(u.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // Yaw gives a horizontal unit vector. The length guard keeps the last facing rather than
        // normalizing a zero vector.
        if (f.lengthSqr() > 1e-6) face = f.normalize();
    }

    /**
     * Horizontal vector at 90 degrees to face. It is also the gear plane normal, so the gears
     * stand upright beside the user.
     */
    private Vec3 side() { return new Vec3(-face.z, 0, face.x); }

    /**
     * Half-width of the hitbox with a floor, so thin bodies still get a visible ring. A 0.6-wide
     * body gives 0.35, not 0.33.
     */
    private float waist() { return (float) Math.max(0.35, Math.max(body().getXsize(), body().getZsize()) * 0.55); }

    /** 0..1 dissolve progress after the sink point (the ring sinks INTO the chest). */
    private float sinkK(float t) {
        // Rises from 0 to 1 over sinkSpan ticks after sinkStart. It stays 1 afterwards, which
        // hides both gear layers.
        return t <= sinkStart ? 0 : Math.min(1, (t - sinkStart) / sinkSpan);
    }

    /** Ring pitch radius. Shrinks while it sinks into the body. */
    private float ringPitch(float t) { return waist() * 1.55f * (1 - 0.82f * sinkK(t)); }

    /** Teeth count of a satellite at time t — the second one SHIFTS RATIO at the swap (6 to 3). */
    private int satTeeth(int i, float t) {
        if (i == 0) return SAT_TEETH;
        return t >= swapTick ? SMALL_TEETH_AFTER : SMALL_TEETH_BEFORE;
    }

    /** Pitch radius of a satellite: teeth keep the ring's tooth size, so the radius follows the tooth count. */
    private float satPitch(int i, float t) { return ringPitch(t) * satTeeth(i, t) / (float) RING_TEETH; }

    /** The gears' plane normal. */
    private Vec3 gearNormal() { return side(); }

    /** Ring center in world space: it hangs above the body and settles toward the chest. */
    private Vec3 ringHub(float t) {
        // The hub sits at least 1.25 pitch radii above the feet, so the lower rim of a large ring
        // stays above the ground.
        double y = feet().y + Math.max(height() * 0.55, ringPitch(t) * 1.25);
        Vec3 hub = new Vec3(center().x, y, center().z);
        return hub.add(side().scale(waist() * 0.15)); // slight sideways offset
    }

    /** World-space center of satellite i, meshed against the ring along its bearing. */
    private Vec3 satHub(int i, float t) {
        // The bearing is measured in the face-up plane, which is the plane the gears lie in
        // because side() is their normal.
        Vec3 out = face.scale(Math.cos(SAT_BEARING[i])).add(UP.scale(Math.sin(SAT_BEARING[i])));
        // The distance between centres is the sum of the two pitch radii, so the pitch circles
        // just touch.
        Vec3 hub = ringHub(t).add(out.scale(ringPitch(t) + satPitch(i, t)));
        if (i == 1 && t >= swapTick) {
            // the replacement wheel drops in from above over the first ticks after the swap
            float drop = Math.min(1, (t - swapTick) / DROP_IN);
            // The quadratic ease-out drops the wheel from 0.9 body heights above its seat to the
            // seat over 4 ticks, the same span as DROP_IN.
            hub = hub.add(0, (1 - drop) * (1 - drop) * height() * 0.9, 0);
        }
        return hub;
    }

    /** Spin-rate multiplier: 1 until the swap, rising linearly to 3.2 at speedEnd. */
    private double trainRate(float t) {
        if (t <= swapTick) return 1.0;
        // 3.2 matches TOP_MULTIPLIER. renderCore divides by the same value, so speed reaches 1 at
        // the top rate.
        if (t >= speedEnd) return TOP_MULTIPLIER;
        float k = (t - swapTick) / (float) (speedEnd - swapTick);
        return 1.0 + k * 2.2;                     // 1.0 -> 3.2 across the power rise
    }

    /** Ring rotation angle: constant rate before the swap, the integral of the rising rate during spin-up,
     * then a steady top rate. */
    private double ringAngle(float t) {
        // 0.075 is BASE_RATE in radians per tick. This branch and the ones below must stay in step
        // with trainRate, or the angle jumps.
        if (t <= swapTick) return BASE_RATE * t;
        double a = BASE_RATE * swapTick;
        float span = speedEnd - swapTick;
        if (t <= speedEnd) {                      // coil tightening: integral of the 1 to 3.2 rise
            double k = t - swapTick;
            // This is BASE_RATE times the integral of 1 + 2.2*k/span. At k = span it equals the
            // total added on the next line, so the two branches join smoothly.
            return a + BASE_RATE * (k + 2.2 * k * k / (2.0f * span));
        }
        // Over the whole rise the angle gains 0.075 * 2.1 * span. With span 14 that is about 2.2
        // radians.
        a += BASE_RATE * (span + 2.2 * span / 2.0);   // angle gained over the whole rise
        // 0.24 is 0.075 * 3.2, the top rate.
        return a + 0.24 * (t - speedEnd);         // hubs spinning in steady state
    }

    /** Satellites counter-rotate at the tooth ratio so their teeth stay meshed with the ring. */
    private double satAngle(int i, float t) {
        // Angles scale with the ring-to-satellite tooth ratio, so meshing holds. At the swap the
        // ratio jumps from 3 to 6, which makes the second satellite's angle jump, but that wheel
        // is being dropped in at that moment.
        return -ringAngle(t) * RING_TEETH / satTeeth(i, t);
    }

    private float seated(float t, float from, float span) {
        if (t <= from) return 0;
        // Callers pass a span greater than zero. The result is clamped to 0..1.
        return Math.min(1, (t - from) / span);
    }

    /** Teeth seat slowly so the ring BLOOMS outward rather than snapping fully grown. */
    private float ringSeated(float t) { return seated(t, 2f, 11f); }

    /** Seating progress of satellite i; the swapped wheel re-seats over 4 ticks after the swap. */
    private float satSeated(int i, float t) {
        if (i == 0) return seated(t, 6f, 8f);
        // After the swap the new wheel seats over the same 4 ticks as its drop, growing back from
        // zero teeth.
        return t >= swapTick ? Math.min(1, (t - swapTick) / DROP_IN) : seated(t, 9f, 6f);
    }

    // lateral cage shake: two sines so it reads uneven, scaled with the body width
    private double vibe(float t) {
        // A peak amplitude of about 0.098 times the waist on either side.
        return waist() * 0.07 * (Math.sin(t * 1.9) + 0.4 * Math.sin(t * 5.3));
    }

    private static Vec3 rotate(Vec3 v, Vec3 axis, double ang) {
        Vec3 k = axis.normalize();
        double c = Math.cos(ang);
        double s = Math.sin(ang);
        // Rodrigues rotation of v about the normalized axis by ang radians. A zero axis would
        // normalize to garbage, so callers guard it.
        return v.scale(c).add(k.cross(v).scale(s)).add(k.scale(k.dot(v) * (1 - c)));
    }

    @Override
    protected void onTick() {
        updateFace();

        // — Phase 1 ASSEMBLY (0..assembleEnd): the ring seats tooth by tooth —
        if (age == 1) {
            channelSelf(28f);
            sound(center(), SoundEvents.PISTON_EXTEND, 0.6f, 0.8f);
            sound(center(), SoundEvents.COPPER_BULB_TURN_ON, 0.5f, 0.7f);
        }
        if (age <= assembleEnd) {
            gatherSelf(0.5f);
            if (age % 2 == 0) {
                sound(ringHub(age), SoundEvents.CHAIN_PLACE, 0.28f, 1.05f + age * 0.035f);
            }
            if (age % 6 == 0) sound(center(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.22f, 0.6f);
            // a spark at the next tooth slot as the ring seats
            int teeth = (int) (RING_TEETH * ringSeated(age));
            if (teeth > 0) {
                double a = ringAngle(age) + teeth * (Math.PI * 2 / RING_TEETH);
                // Same circle as the drawn teeth: face and UP span the gear plane.
                Vec3 at = ringHub(age).add(face.scale(Math.cos(a) * ringPitch(age))).add(0, Math.sin(a) * ringPitch(age), 0);
                mote(at.add(jitter(0.06 * scale)), jitter(0.02), 8, 0.045f * scale, SPARK_WHITE, BRASS_HOT, 0.004f, 0.93f);
            }
        }

        // — Phase 2 SWAP: the second satellite is pulled and replaced by a smaller one —
        if (age == swapTick) {
            swapFlash = 1;
            braceSelf(1f);
            sound(satHub(1, age), SoundEvents.CHAIN_BREAK, 0.55f, 0.9f);
            sound(center(), SoundEvents.ANVIL_USE, 0.45f, 1.1f);
            sound(center(), SoundEvents.COPPER_BULB_TURN_ON, 0.35f, 1.5f);
            traumaNear(0.08f, 18);
            Vec3 at = satHub(1, age);
            for (int k = 0; k < 14; k++) {
                mote(at.add(jitter(0.16 * scale)), jitter(1.0).normalize().scale(0.08 + rnd.nextDouble() * 0.08),
                        12 + rnd.nextInt(8), 0.05f * scale, BRASS_HOT, SPARK_WHITE, 0.01f, 0.94f);
            }
        }
        if (age > swapTick && age < sinkStart) {
            // spin-up: ticking that quickens and rises in pitch with the rate
            braceSelf(0.8f);
            // The divisor is at least 2 because of speedEnd's floor. k goes above 1 after
            // speedEnd, so the pitch below is capped.
            float k = (float) (age - swapTick) / (speedEnd - swapTick);
            int gate = age < swapTick + 7 ? 4 : 2; // tick then accelerate
            if (age % gate == 0) {
                sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.24f, 0.9f + Math.min(1.05f, k * 1.1f));
            }
            if (age % 5 == 0) sound(center(), SoundEvents.COPPER_HIT, 0.22f, 1.2f + k * 0.7f);
        }
        // — Phase 3 SINK: the ring shrinks and sinks INTO the chest —
        if (age == sinkStart) {
            sinkFlash = 1;
            sound(center(), SoundEvents.NETHERITE_BLOCK_PLACE, 0.6f, 0.7f);
            sound(center(), SoundEvents.COPPER_BULB_TURN_OFF, 0.5f, 1.2f);
            traumaNear(0.10f, 18);
        }
        // The comparison uses float sinkSpan, so the stream lasts about sinkSpan ticks.
        if (age > sinkStart && age < sinkStart + sinkSpan) {
            gatherSelf(0.9f);
            // motes stream from the ring toward the body center
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = ringHub(age).add(face.scale(Math.cos(a) * ringPitch(age))).add(0, Math.sin(a) * ringPitch(age), 0);
                // Motes head straight toward the body centre at 0.09 per tick.
                mote(at, center().subtract(at).normalize().scale(0.09), 8, 0.05f * scale, BRASS_HOT, STEEL, 0, 0.95f);
            }
            if (age % 3 == 0) sound(center(), SoundEvents.ARMOR_EQUIP_IRON.value(), 0.35f, 1.3f);
        }

        // — Phase 4 CAGE: a vibrating cage around the body —
        if (age == vibeTick) {
            swaySelf(2, 4f);
            sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.35f, 2.0f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.38f, 1.9f);
        }
        if (age > vibeTick) {
            // sparse ticks and motes drifting off the body while caged
            if (age % 4 == 0) sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.16f, 2.0f);
            if (age % 2 == 0) {
                mote(onBody(), jitter(0.03), 10 + rnd.nextInt(6), 0.04f * scale, COLD_BLUE, SPARK_WHITE, -0.002f, 0.96f);
            }
        }

        // Both flashes decay geometrically: after 20 ticks about 0.04 is left, which is the
        // threshold render uses to stop drawing.
        swapFlash *= 0.85f;
        sinkFlash *= 0.85f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, org.joml.Vector3f camLeft, org.joml.Vector3f camUp, float t) {
        float sink = sinkK(t);
        if (sink < 1f) {
            float a = (1f - sink) * fade;
            // Normalized to 0..1 against the top rate. gearLight shows speed arcs only above 0.35.
            float speed = (float) (trainRate(t) / TOP_MULTIPLIER);
            // ring, then the two satellites
            gearLight(buffer, cam, camLeft, camUp, ringHub(t), gearNormal(), face, UP,
                    ringPitch(t), RING_TEETH, ringAngle(t), ringSeated(t), a, speed, false);
            for (int i = 0; i < 2; i++) {
                gearLight(buffer, cam, camLeft, camUp, satHub(i, t), gearNormal(), face, UP,
                        satPitch(i, t), satTeeth(i, t), satAngle(i, t), satSeated(i, t), a, speed, true);
            }
        }
        // the pulled wheel flies off and fades over EJECT_LIFE ticks
        float eject = ejectFraction(t);
        // ejectFraction returns 0 both before the swap and once EJECT_LIFE has passed, so one
        // check covers both ends.
        if (eject > 0) {
            EjectedGear g = ejectedGear(t);
            gearLight(buffer, cam, camLeft, camUp, g.hub(), g.n(), g.u(), g.v(),
                    g.pitch(), 6, g.angle(), 1f, (1f - eject) * fade, 0.2f, true);
        }

        // swap flash: slivers bursting outward, an expanding ghost rim and a star burst
        if (swapFlash > 0.04f) {
            Vec3 at = satHub(1, t);
            Vec3 n = gearNormal();
            float open = 1f - swapFlash;
            // slivers fanning out in the gear plane
            for (int i = 0; i < SWAP_SLIVERS; i++) {
                // 9 matches SWAP_SLIVERS.
                double a = ringAngle(t) * 0.5 + (Math.PI * 2 / SWAP_SLIVERS) * i;
                Vec3 out = face.scale(Math.cos(a)).add(UP.scale(Math.sin(a)));
                Vec3 from = at.add(out.scale(waist() * (0.25 + 0.55 * open)));
                Vec3 to = from.add(out.scale(waist() * (0.3 + 0.45 * open)));
                FxGeometry.shard(buffer, cam, from, to, 0.055f * scale * swapFlash, BRASS_HOT, SPARK_WHITE, 0.8f * swapFlash * fade);
            }
            // expanding ghost rim of the swapped wheel
            float ghost = satPitch(1, t) * (1f + 0.8f * open);
            FxGeometry.cylinder(buffer, cam, at.subtract(n.scale(0.03 * scale)), at.add(n.scale(0.03 * scale)),
                    ghost, ghost, 14, BRASS, SPARK_WHITE, 0.55f * swapFlash * fade, 0.25f * swapFlash * fade);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, 0.28f * scale * swapFlash,
                    0.09f * scale, 6, BRASS_HOT, SPARK_WHITE, 0.28f * swapFlash * fade, t * 0.4f);
        }

        // sink flash: a camera-facing ring expanding from the body center
        if (sinkFlash > 0.04f) {
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, center(), waist() * (1.1f + (1f - sinkFlash) * 1.8f),
                    0.14f * scale, BRASS_HOT, 0.5f * sinkFlash * fade, 26);
        }

        // the cage: horizontal vibration with a mirrored afterimage
        if (t >= vibeTick) drawVibratingCage(buffer, cam, camLeft, camUp, t);
    }

    /** Bright layer of a gear: glowing teeth, a faint rim, spokes on satellites and speed arcs once the train spins fast. */
    private void gearLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 hub, Vec3 n,
                           Vec3 u, Vec3 v, float pitch, int teeth, double angle, float seated, float alpha,
                           float speed, boolean web) {
        // Skips near-invisible, unseated or degenerate gears. This also keeps the teeth count from
        // dividing a near-zero pitch.
        if (alpha <= 0.02f || seated <= 0 || pitch <= 0.02f) return;
        // At least one tooth shows as soon as seating starts. ceil makes the newest tooth appear
        // while it is still partly seated.
        int shown = Math.max(1, (int) Math.ceil(teeth * seated));
        // Each tooth's half-length is 0.55 of half the spacing along the pitch circle, which
        // leaves gaps between teeth.
        float tangential = (float) (pitch * Math.PI / teeth) * 0.55f;
        for (int i = 0; i < shown; i++) {
            double a = angle + i * (Math.PI * 2 / teeth);
            Vec3 radial = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
            // n is normal to the plane spanned by u and v, so the cross product lies in the gear
            // plane along the rim.
            Vec3 tangent = n.cross(radial).normalize();
            Vec3 tip = hub.add(radial.scale(pitch * 1.22));
            boolean newest = i == shown - 1 && seated < 1f; // the tooth still seating shows white
            int color = newest ? SPARK_WHITE : BRASS;
            FxGeometry.segment(buffer, cam, camLeft, camUp, tip.subtract(tangent.scale(tangential)),
                    tip.add(tangent.scale(tangential)), 0.055f * scale, color, (newest ? 1f : 0.75f) * alpha);
        }
        FxGeometry.cylinder(buffer, cam, hub.subtract(n.scale(0.035 * scale)), hub.add(n.scale(0.035 * scale)),
                pitch * 0.99f, pitch * 0.99f, 16, STEEL, SPARK_WHITE, 0.3f * alpha, 0.18f * alpha);
        if (web) {
            // four spokes turning at half the gear's angle
            for (int s = 0; s < 4; s++) {
                // Spokes turn at half the gear's rate, so they read as a separate layer.
                double a = angle * 0.5 + s * (Math.PI / 2);
                Vec3 radial = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
                FxGeometry.segment(buffer, cam, camLeft, camUp, hub.add(radial.scale(pitch * 0.18)),
                        hub.add(radial.scale(pitch * 0.86)), 0.05f * scale, STEEL, 0.55f * alpha);
            }
        }
        if (speed > 0.35f) {
            // three speed arcs just outside the rim, longer as the rate rises
            for (int s = 0; s < 3; s++) {
                double from = angle * 1.4 + s * (Math.PI * 2 / 3);
                double to = from + 0.55 + speed * 0.5;
                Vec3 prev = hub.add(u.scale(Math.cos(from)).add(v.scale(Math.sin(from))).scale(pitch * 1.06));
                for (int k = 1; k <= 4; k++) {
                    double a = from + (to - from) * k / 4.0;
                    Vec3 next = hub.add(u.scale(Math.cos(a)).add(v.scale(Math.sin(a))).scale(pitch * 1.06));
                    FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, 0.1f * scale, COLD_BLUE,
                            0.45f * speed * alpha);
                    prev = next;
                }
            }
        }
    }

    /** Six vertical bars around the body, drawn twice with opposite lateral shake, plus a crown ring. */
    private void drawVibratingCage(VertexConsumer buffer, Vec3 cam, org.joml.Vector3f camLeft,
                                          org.joml.Vector3f camUp, float t) {
        // The cage fades in over 4 ticks from vibeTick.
        float in = Math.min(1, (t - vibeTick) / 4f);
        double shake = vibe(t);
        Vec3 c = center();
        Vec3 s = side();
        double low = feet().y + 0.08, high = feet().y + height() * 0.95;
        for (int image = 0; image < 2; image++) {             // two images shaken in opposite directions
            Vec3 off = s.scale(image == 0 ? shake : -shake);
            // The mirrored image is dimmer, so the shake reads as an afterimage.
            float alpha = (image == 0 ? 0.55f : 0.35f) * in * fade;
            for (int i = 0; i < CAGE_BARS; i++) {             // vertical bars around the body
                double a = i * (Math.PI * 2 / CAGE_BARS) + 0.15;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(waist() * 1.10);
                FxGeometry.segment(buffer, cam, camLeft, camUp,
                        new Vec3(c.x, low, c.z).add(out).add(off), new Vec3(c.x, high, c.z).add(out).add(off),
                        0.06f * scale, COLD_BLUE, alpha);
            }
        }
        // Only the crown follows the primary image's shake.
        Vec3 crown = new Vec3(c.x, feet().y + height() * 0.99, c.z).add(s.scale(shake));
        FxGeometry.ring(buffer, cam, crown.x, crown.y, crown.z, waist() * 1.14f, 0.08f * scale,
                SPARK_WHITE, 0.55f * in * fade, 24);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, org.joml.Vector3f camLeft, org.joml.Vector3f camUp, float t) {
        // solid gear bodies in the dark layer, sharing the bright layer's angles and seating
        float sink = sinkK(t);
        if (sink < 1f) {
            // The dark layer uses the same sinkK and seating as renderCore, so bodies and
            // highlights appear and vanish together.
            float a = (1f - sink) * 0.9f * fade;
            gearBody(fog, cam, ringHub(t), gearNormal(), face, UP,
                    ringPitch(t), RING_TEETH, ringAngle(t), ringSeated(t), a, false);
            for (int i = 0; i < 2; i++) {
                gearBody(fog, cam, satHub(i, t), gearNormal(), face, UP,
                        satPitch(i, t), satTeeth(i, t), satAngle(i, t), satSeated(i, t), a, true);
            }
        }
        // the ejected wheel's body
        float eject = ejectFraction(t);
        if (eject > 0) {
            EjectedGear g = ejectedGear(t);
            gearBody(fog, cam, g.hub(), g.n(), g.u(), g.v(), g.pitch(), 6, g.angle(), 1f,
                    (1f - eject) * 0.85f * fade, true);
        }
    }
    /** Solid body of a gear: satellites get a disc, rim and hub, the ring an annulus; teeth are boxes. */
    private void gearBody(VertexConsumer fog, Vec3 cam, Vec3 hub, Vec3 n, Vec3 u, Vec3 v,
                                 float pitch, int teeth, double angle, float seated, float alpha, boolean web) {
        // Same cut-off as gearLight, so the dark and bright layers never get out of step.
        if (alpha <= 0.02f || seated <= 0 || pitch <= 0.02f) return;
        if (web) {
            FxGeometry.disc(fog, cam, hub, n, pitch * 0.86f, 14, DARK_STEEL, STEEL, alpha * 0.8f, alpha * 0.9f);
            // rim and hub with some depth
            FxGeometry.cylinder(fog, cam, hub.subtract(n.scale(0.05 * scale)), hub.add(n.scale(0.05 * scale)),
                    pitch * 0.88f, pitch * 0.88f, 14, STEEL, DARK_STEEL, alpha, alpha);
            FxGeometry.cylinder(fog, cam, hub.subtract(n.scale(0.09 * scale)), hub.add(n.scale(0.09 * scale)),
                    pitch * 0.20f, pitch * 0.20f, 8, STEEL, DARK_STEEL, alpha, alpha);
        } else {
            annulus(fog, cam, hub, n, u, v, pitch * 0.78f, pitch * 0.96f, alpha);
        }
        int shown = Math.max(1, (int) Math.ceil(teeth * seated));
        float radialHalf = pitch * 0.15f, tangentHalf = (float) (Math.PI * pitch / teeth) * 0.45f,
                faceHalf = (float) (0.055 * scale + pitch * 0.02);
        for (int i = 0; i < shown; i++) {
            double a = angle + i * (Math.PI * 2 / teeth);
            Vec3 radial = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
            Vec3 tangent = n.cross(radial).normalize();
            // Tooth boxes sit at 1.02 of the pitch radius, inside the bright tips at 1.22.
            Vec3 at = hub.add(radial.scale(pitch * 1.02));
            box(fog, cam, at, radial.scale(radialHalf), tangent.scale(tangentHalf), n.scale(faceHalf),
                    STEEL, DARK_STEEL, alpha);
        }
    }

    /** Flat ring with thickness: inner and outer walls plus front and back faces. */
    private void annulus(VertexConsumer fog, Vec3 cam, Vec3 hub, Vec3 n, Vec3 u, Vec3 v,
                                float rIn, float rOut, float alpha) {
        int sides = 16;
        Vec3 half = n.scale(0.05 * scale);
        FxGeometry.cylinder(fog, cam, hub.subtract(half), hub.add(half), rIn, rIn, sides, DARK_STEEL, STEEL, alpha, alpha);
        FxGeometry.cylinder(fog, cam, hub.subtract(half), hub.add(half), rOut, rOut, sides, STEEL, DARK_STEEL, alpha, alpha);
        // front and back faces as quads between the two radii
        for (int i = 0; i < sides; i++) {
            double a0 = Math.PI * 2 / sides * i, a1 = Math.PI * 2 / sides * (i + 1);
            Vec3 d0 = u.scale(Math.cos(a0)).add(v.scale(Math.sin(a0)));
            Vec3 d1 = u.scale(Math.cos(a1)).add(v.scale(Math.sin(a1)));
            // Both faces are drawn with the same winding; only the colour marks which side is
            // front.
            for (int s = -1; s <= 1; s += 2) { // -1 = dark back face, +1 = lit front face
                Vec3 at = hub.add(half.scale(s));
                Vec3 p0 = at.add(d0.scale(rIn)), p1 = at.add(d0.scale(rOut));
                Vec3 p2 = at.add(d1.scale(rOut)), p3 = at.add(d1.scale(rIn));
                FxGeometry.quadFace(fog, cam, p0.x, p0.y, p0.z, p1.x, p1.y, p1.z,
                        p2.x, p2.y, p2.z, p3.x, p3.y, p3.z, s > 0 ? STEEL : DARK_STEEL, alpha);
            }
        }
    }

    /** Filled box with half-axes ha, hb, hc; each face is shaded between dark and color. */
    private static void box(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 ha, Vec3 hb, Vec3 hc,
                                   int color, int dark, float alpha) {
        Vec3[] axes = {ha, hb, hc};
        float[] shade = {1.0f, 0.55f, 0.78f};
        for (int i = 0; i < 3; i++) {
            Vec3 normal = axes[i], p = axes[(i + 1) % 3], q = axes[(i + 2) % 3];
            for (int s = -1; s <= 1; s += 2) {
                Vec3 f = at.add(normal.scale(s));
                // Opposite faces of the same axis are shaded at 70% of each other, so the box
                // keeps depth without lighting.
                int col = FxGeometry.lerpColor(dark, color, shade[i] * (s > 0 ? 1f : 0.7f));
                Vec3 c0 = f.subtract(p).subtract(q), c1 = f.add(p).subtract(q),
                        c2 = f.add(p).add(q), c3 = f.subtract(p).add(q);
                FxGeometry.quadFace(buffer, cam, c0.x, c0.y, c0.z, c1.x, c1.y, c1.z,
                        c2.x, c2.y, c2.z, c3.x, c3.y, c3.z, col, alpha);
            }
        }
    }

    /** Lifetime of the ejected wheel, and the drop-in time of its replacement. */
    private static final float EJECT_LIFE = 12f, DROP_IN = 4f;

    /** Pose of the ejected wheel at one moment. */
    private record EjectedGear(Vec3 hub, Vec3 n, Vec3 u, Vec3 v, float pitch, double angle) {}

    private float ejectFraction(float t) {
        if (t < swapTick) return 0f;
        float k = (t - swapTick) / EJECT_LIFE;
        // The return drops back to 0 at the end of the life instead of staying at 1, so callers
        // stop drawing.
        return k >= 1f ? 0f : k;
    }

    private EjectedGear ejectedGear(float t) {
        float age0 = t - swapTick;
        Vec3 out = face.scale(Math.cos(SAT_BEARING[1])).add(UP.scale(Math.sin(SAT_BEARING[1])));
        // Pitch and pose are frozen at the swap tick, so the flying wheel leaves from where the
        // old one sat.
        float pitch = ringPitch(swapTick) * 6 / (float) RING_TEETH;
        // the ARC: outward along the bearing, up and then back down under gravity
        Vec3 hub = ringHub(swapTick)
                .add(out.scale(ringPitch(swapTick) + pitch))
                .add(out.scale(age0 * 0.16))
                .add(0, age0 * 0.055 - age0 * age0 * 0.008, 0);
        // TUMBLE: the gear plane rotates as it flies
        Vec3 spinAxis = out.cross(side());
        // The spin axis falls back to UP if out and side are ever parallel.
        spinAxis = spinAxis.lengthSqr() < 1e-6 ? UP : spinAxis.normalize();
        Vec3 n = rotate(side(), spinAxis, 0.5 + age0 * 0.16);
        Vec3 u = rotate(face, spinAxis, 0.5 + age0 * 0.16);
        // v is rebuilt from n and u, so the tumbling basis stays orthogonal.
        Vec3 v = n.cross(u).normalize();
        // clamp just above the feet so the piece never falls below the ground
        double ground = feet().y + 0.10;
        if (hub.y < ground) hub = new Vec3(hub.x, ground, hub.z);
        // 6.0 is the pulled wheel's tooth count, so it keeps the counter-rotation it had while
        // meshed.
        return new EjectedGear(hub, n, u, v, pitch, -ringAngle(t) * RING_TEETH / 6.0); // keeps turning with the ring
    }
}
