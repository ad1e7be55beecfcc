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
 * A storm of dragon scales. The caster roars and throws scales towards the
 * target; they orbit the body, then settle onto it one after another in a
 * sweep around the hull, and finally sharpen into fangs with a bright flash.
 */
final class DragonCheerFx extends AbstractMoveFx {

    private static final int SCALE_VIOLET = 0xFF7A4BD8;
    private static final int SCALE_GOLD = 0xFFFFC44A;
    private static final int EDGE_WHITE = 0xFFFFFBEA;
    private static final int DEEP = 0xFF2B1750;

    // ── Beats as nominal ticks of a 48-tick run, scaled to the real duration ──
    private static final int NOMINAL = 48;
    private static final int ROAR_END = 16;     // scales thrown from the caster
    private static final int ORBIT_END = 30;    // scales orbit the target
    private static final int ARMOUR_END = 40;   // scales settle onto the body
    private static final int END = 48;
    private static final int SCALES = 44;
    private static final int PER_TICK = 3;
    private static final float FLY = 12;
    private static final float SETTLE = 5;
    private static final float SWEEP = 8;
    private static final float EDGE_TICKS = 4;
    private static final int RIM_SIDES = 3;
    private static final Vec3 LIGHT = new Vec3(0.42, 0.78, 0.46).normalize();
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int roarEnd = beat(ROAR_END);
    /**
     * The orbit lasts at least 8 ticks, even when a short duration would squeeze it.
     */
    private final int orbitEnd = Math.max(roarEnd + 8, beat(ORBIT_END));
    /**
     * Leaves room for SWEEP (8) plus SETTLE (5) ticks, so the last scale in the sweep (sweep near
     * 1) is fully seated before the edge beat starts.
     */
    private final int armourEnd = Math.max(orbitEnd + 8 + 5, beat(ARMOUR_END));
    /**
     * Leaves at least 5 ticks after the lock, which is more than EDGE_TICKS (4), so the sharpening
     * always finishes before the end.
     */
    private final int endTick = Math.max(armourEnd + 5, beat(END));

    private static final class Scale {
        Vec3 launch;     // fixed launch point at the cast instant
        Vec3 throwDir;   // outward fan around the aim direction
        Vec3 seatDir;    // fibonacci non-repeating seat direction on the shell
        double tilt;
        double turn;
        double phase;
        double rate;
        double tumbleRate; // scale tumbles in flight; settles flush towards the end of it
        float orbitR;
        float halfWidth;
        float halfLength;
        int born;
        float sweep; // 0..1 position in the settling sweep around the body
    }

    private final List<Scale> scales = new ArrayList<>();
    private boolean edged;
    private float edgeFlash;
    private boolean sweepOpened;

    DragonCheerFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    /** Scale a nominal (48-tick) beat to the live module duration. */
    private int beat(int nominalTick) {
        // Rounds to the nearest tick and never returns 0, so every beat lands after the first
        // tick. For a 24-tick run, ROAR_END 16 becomes 8.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    private static float ease(float t) {
        return t * t * (3f - 2f * t);
    }

    private Vec3 floor() {
        return new Vec3(targetCenter.x, targetBox.minY, targetCenter.z);
    }

    private Vec3 shell() {
        // Per-axis half extents, a little larger than the target's box.
        return new Vec3(Math.max(0.35, targetBox.getXsize() * 0.54),
                Math.max(0.45, targetBox.getYsize() * 0.52),
                Math.max(0.35, targetBox.getZsize() * 0.54));
    }

    private float bodySpan() {
        return (float) Math.max(0.6, targetBox.getSize() * 0.55);
    }

    @Override
    protected void onTick() {
        // Decays every tick. After the lock sets it to 1, it falls below the 0.04 draw threshold
        // after about 20 ticks.
        edgeFlash *= 0.85f;

        // The phases are exclusive and each returns early. The order of these checks fixes which
        // beat runs on a given tick.
        if (age <= roarEnd) {
            if (age == 1) {
                channelSelf(roarEnd);
                swaySelf(4, 6f);
                thrustSelf(1f);
                sound(source, SoundEvents.ENDER_DRAGON_GROWL, 0.55f, 1.05f);
                sound(source, SoundEvents.ENDER_DRAGON_FLAP, 0.45f, 0.9f);
                sound(source, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.4f, 0.6f);
            }
            braceSelf(0.3f + 0.35f * ((float) age / roarEnd));
            // Throws three scales per tick until SCALES is reached. With 44 scales that takes 15
            // roar ticks, so a shorter roar leaves fewer scales.
            for (int i = 0; i < PER_TICK && scales.size() < SCALES; i++) throwScale();
            if (age % 3 == 0) {
                sound(source, SoundEvents.COPPER_HIT, 0.13f, 1.3f + rnd.nextFloat() * 0.5f);
            }
            if (age % 2 == 0) {
                mote(source.add(jitter(0.2)), dir.scale(0.06).add(jitter(0.03)),
                        10 + rnd.nextInt(5), 0.045f, SCALE_GOLD, SCALE_VIOLET, 0f, 0.95f);
            }
            return;
        }

        if (age <= orbitEnd) {
            if (age % 4 == 0) sound(targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, 0.10f, 1.7f);
            if (age % 2 == 0 && !scales.isEmpty()) {
                Scale s = scales.get(rnd.nextInt(scales.size()));
                mote(scaleAt(s, age), jitter(0.02), 8 + rnd.nextInt(4),
                        0.04f, SCALE_GOLD, DEEP, 0f, 0.94f);
            }
            return;
        }

        if (age <= armourEnd) {
            if (!sweepOpened) {
                sweepOpened = true;
                sound(targetCenter, SoundEvents.ARMOR_EQUIP_TURTLE.value(), 0.42f, 0.95f);
            }
            if (age % 2 == 0 && age <= orbitEnd + SWEEP) {
                // Notes rise in pitch while the sweep closes.
                float ramp = clamp01((age - orbitEnd) / SWEEP);
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, 0.22f, 0.9f + ramp * 1.0f);
            }
            if (age % 3 == 0 && !scales.isEmpty()) {
                Scale s = scales.get(rnd.nextInt(scales.size()));
                mote(scaleAt(s, age), new Vec3(0, 0.02, 0).add(jitter(0.015)),
                        12 + rnd.nextInt(5), 0.04f, SCALE_GOLD, EDGE_WHITE, -0.001f, 0.96f);
            }
            return;
        }

        // Runs once, on the first tick past armourEnd. This is the tick where edge() starts
        // climbing from 0.
        if (!edged) {
            edged = true;
            edgeFlash = 1.0f;
            // The lock: one flash as the scales sharpen.
            sound(targetCenter, SoundEvents.PLAYER_ATTACK_CRIT, 0.6f, 1.35f);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.5f, 1.9f);
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, 0.45f, 1.75f);
            traumaNear(0.1f, 16.0);
            // A burst of motes from every scale at once.
            for (Scale s : scales) {
                Vec3 at = scaleAt(s, age);
                mote(at, s.seatDir.scale(0.035).add(jitter(0.01)),
                        14 + rnd.nextInt(6), 0.042f, EDGE_WHITE, SCALE_GOLD, -0.001f, 0.97f);
            }
            return;
        }

        // Sparse motes drifting off the seated scales until the end.
        if (age % 4 == 0 && age < endTick && !scales.isEmpty()) {
            Scale s = scales.get(rnd.nextInt(scales.size()));
            mote(scaleAt(s, age), s.seatDir.scale(0.02), 12, 0.035f, EDGE_WHITE, SCALE_GOLD, 0f, 0.97f);
        }
    }

    private void throwScale() {
        Scale s = new Scale();
        // The launch point is taken from source when the scale is thrown, and flight stays
        // anchored to it afterwards.
        s.launch = source; // fixed at the cast instant — flight is anchored at source
        // Fan angle of up to 0.85 rad around the aim direction.
        double fan = rnd.nextDouble() * 0.85; // fan cone around the aim direction
        s.throwDir = dir.scale(Math.cos(fan)).add(aroundAim(rnd.nextDouble() * Math.PI * 2)
                .scale(Math.sin(fan))).normalize();
        s.tilt = (rnd.nextDouble() - 0.5) * 2.2;
        s.turn = rnd.nextDouble() * Math.PI * 2;
        s.phase = rnd.nextDouble() * Math.PI * 2;
        s.rate = (rnd.nextBoolean() ? 1 : -1) * (0.09 + rnd.nextDouble() * 0.1);
        s.tumbleRate = 0.2 + rnd.nextDouble() * 0.22;
        // The orbit radius is 1.35 to 2.05 body spans, so orbiting scales stay clear of the body.
        s.orbitR = bodySpan() * (float) (1.35 + rnd.nextDouble() * 0.7);
        s.halfWidth = bodySpan() * (float) (0.11 + rnd.nextDouble() * 0.05);
        s.halfLength = s.halfWidth * (float) (1.5 + rnd.nextDouble() * 0.6);
        s.born = age;
        // Fibonacci sphere: non-repeating seat directions covering the whole shell.
        int idx = scales.size();
        // Maps idx 0..SCALES-1 onto -1..1 so the seats run from pole to pole. SCALES must stay
        // above 1 or this divides by zero.
        double lat = Math.asin(2.0 * idx / (SCALES - 1) - 1.0);
        // Golden angle in radians. Successive seats never line up in azimuth.
        double az = idx * 2.39996;
        double c = Math.cos(lat);
        s.seatDir = new Vec3(Math.cos(az) * c, Math.sin(lat), Math.sin(az) * c).normalize();
        double a = Math.atan2(s.seatDir.z, s.seatDir.x);
        // Turns atan2's -π..π into 0..1, so the settling sweep travels once around the body in
        // azimuth.
        s.sweep = (float) ((a + Math.PI) / (Math.PI * 2));
        scales.add(s);
    }

    /** Orbit position, with the vertical offset squeezed so the swirl stays above the floor. */
    private Vec3 orbitAt(Scale s, float at) {
        Vec3[] f = frame(tiltAxis(s.tilt, s.turn));
        double a = s.phase + (at - s.born) * s.rate;
        Vec3 off = f[0].scale(Math.cos(a) * s.orbitR).add(f[1].scale(Math.sin(a) * s.orbitR));
        double room = targetCenter.y - (floor().y + 0.25);
        // Squeezes only the vertical offset so the orbit never dips below 0.25 above the floor.
        // For example, with room 0.65 and off.y -1.3, k is 0.5. Max(0.05) avoids dividing by zero
        // when the offset is level.
        double k = Math.min(1.0, room / Math.max(0.05, Math.abs(off.y)));
        return targetCenter.add(off.x, off.y * k, off.z);
    }

    /** Seat position: on the shell surface, floor-clamped. */
    private Vec3 seatAt(Scale s) {
        Vec3 h = shell();
        Vec3 at = targetCenter.add(s.seatDir.x * h.x, s.seatDir.y * h.y, s.seatDir.z * h.z)
                // Pushed a little further out along the seat direction.
                .add(s.seatDir.scale(s.halfLength * 0.35));
        double floorY = floor().y + 0.1;
        if (at.y < floorY) at = new Vec3(at.x, floorY, at.z);
        return at;
    }

    /** 0 = still orbiting, 1 = fully seated. Staggered to ride the sweep. */
    private float settleK(Scale s, float at) {
        // Each scale starts settling at its own point in the sweep: orbitEnd plus 0 to 8 ticks. It
        // then takes SETTLE ticks to seat.
        float settleStart = orbitEnd + s.sweep * SWEEP;
        return clamp01((at - settleStart) / SETTLE);
    }

    private Vec3 scaleAt(Scale s, float at) {
        // Flight progress from 0 to 1 over FLY ticks after the scale's birth tick.
        float fly = clamp01((at - s.born) / FLY);
        Vec3 orb = orbitAt(s, at);
        Vec3 p;
        if (fly < 1f) {
            // The control point lies out along the fanned throw direction, which bows the path
            // outward before it bends into the orbit.
            Vec3 ctrl = s.launch.add(s.throwDir.scale(bodySpan() * 2.6));
            p = bezier(s.launch, ctrl, orb, ease(fly));
        } else {
            p = orb;
        }
        float set = settleK(s, at);
        if (set > 0f) {
            // Magnetic snap: ease into the mounted position, not a linear slide.
            p = p.lerp(seatAt(s), ease(set));
        }
        // The floor clamp applies only once the scale is orbiting or seating, so the launch arc is
        // left unclamped.
        if (fly >= 1f || set > 0f) {
            double floorY = floor().y + 0.08;
            if (p.y < floorY) p = new Vec3(p.x, floorY, p.z);
        }
        return p;
    }

    private Vec3 normalAt(Scale s, float at, Vec3 p) {
        Vec3 out = p.subtract(targetCenter);
        // Falls back to UP when the point sits on the centre, to avoid normalising a zero vector.
        Vec3 radial = out.lengthSqr() < 1e-6 ? UP : out.normalize();
        float fly = clamp01((at - s.born) / FLY);
        if (fly >= 1f) return radial;
        double t = (at - s.born) * s.tumbleRate;
        Vec3 spun = tiltAxis(s.tilt + t, s.turn + t * 0.7);
        // Scales settle flush: blend the tumble towards the outward radial.
        float blend = clamp01((fly - 0.62f) / 0.38f);
        Vec3 mixed = spun.scale(1f - blend).add(radial.scale(blend));
        return mixed.lengthSqr() < 1e-6 ? radial : mixed.normalize();
    }

    private static float catchLight(Vec3 n) {
        // Uses the absolute dot product so both faces catch the light. The result ranges from 0.52
        // to 1.
        return 0.52f + 0.48f * (float) Math.abs(n.dot(LIGHT));
    }

    private float edge(float at) {
        return clamp01((at - armourEnd) / EDGE_TICKS);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float sharp = edge(t);

        for (Scale s : scales) {
            if (t < s.born) continue;
            // The scale grows to full size over 2.5 ticks. Scales below 5% size are skipped.
            float grow = clamp01((t - s.born) / 2.5f);
            if (grow <= 0.05f) continue;
            Vec3 p = scaleAt(s, t);
            Vec3 n = normalAt(s, t, p);
            // Once a scale is more than half seated, its spine is combed towards world up, so
            // seated scales line up like armour.
            Vec3[] fr = plane(n, settleK(s, t) > 0.5f);
            float light = catchLight(n);
            // Facet by light; the rim turns white as the scales sharpen.
            int face = FxGeometry.lerpColor(SCALE_VIOLET, SCALE_GOLD, Math.min(1f, (light - 0.5f) * 1.9f));
            int rim = sharp > 0.5f ? EDGE_WHITE : FxGeometry.lerpColor(SCALE_GOLD, EDGE_WHITE, Math.max(sharp, edgeFlash));
            float alpha = (0.55f + 0.4f * light) * grow * fade;
            float rimA = (0.55f + 0.45f * Math.max(sharp, light - 0.4f)) * grow * fade;
            // Moves rimA towards full grow*fade in proportion to sharp, so the rim is fully opaque
            // once sharpened.
            rimA += (grow * fade - rimA) * sharp; // crisp rim once sharpened
            plate(buffer, cam, p, n, fr[0], fr[1], s.halfWidth * grow, s.halfLength * grow,
                    s.halfWidth * 0.9f, s.halfWidth * (0.17f + 0.28f * sharp) * grow, face, rim, alpha, rimA);
            // The spine becomes a forward fang as the edge comes on.
            if (sharp > 0.02f) {
                Vec3 a = p.add(fr[0].scale(s.halfLength * 1.05)).add(n.scale(s.halfWidth * 0.3));
                Vec3 b = a.add(fr[0].scale(s.halfLength * 1.6 * sharp)).add(n.scale(s.halfWidth * 0.2));
                FxGeometry.shard(buffer, cam, a, b, s.halfWidth * 0.55f * sharp, SCALE_GOLD, EDGE_WHITE,
                        0.95f * sharp * fade);
            }
        }

        // The lock flash: a brief band around the body.
        if (edgeFlash > 0.04f) {
            // The band's radius swells with the flash, and both alphas fade with it.
            FxGeometry.sphereBand(buffer, cam, targetCenter, UP, bodySpan() * (1.05f + edgeFlash * 0.25f),
                    -1.35f, 1.35f, 3, 12, EDGE_WHITE, SCALE_GOLD, 0.16f * edgeFlash * fade, 0.1f * edgeFlash * fade);
        }

    }

    // ── Geometry ───────────────────────────────────────────────────────────

    private static Vec3 bezier(Vec3 a, Vec3 b, Vec3 c, float t) {
        float u = 1 - t;
        return a.scale(u * u).add(b.scale(2 * u * t)).add(c.scale(t * t));
    }

    private static Vec3 tiltAxis(double tilt, double turn) {
        double s = Math.sin(tilt);
        double c = Math.cos(tilt);
        Vec3 v = new Vec3(Math.cos(turn) * s, c, Math.sin(turn) * s);
        return v.lengthSqr() < 1e-9 ? UP : v.normalize();
    }

    private static Vec3[] frame(Vec3 axis) {
        Vec3 a = axis.lengthSqr() < 1e-9 ? UP : axis.normalize();
        // Switches the reference axis when the axis is near vertical, so the cross product never
        // collapses to zero.
        Vec3 ref = Math.abs(a.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[] { u, v };
    }

    private static Vec3[] plane(Vec3 n, boolean combed) {
        Vec3 along;
        if (combed) {
            // Projects world up onto the plate plane. When the normal is vertical, the projection
            // vanishes and the generic frame is used instead.
            Vec3 up = UP.subtract(n.scale(UP.dot(n)));
            along = up.lengthSqr() < 1e-6 ? frame(n)[0] : up.normalize();
        } else {
            along = frame(n)[0];
        }
        Vec3 across = n.cross(along);
        // Guards against a degenerate cross product when along ends up parallel to n.
        across = across.lengthSqr() < 1e-6 ? frame(n)[1] : across.normalize();
        return new Vec3[] { along, across };
    }

    /**
     * One scale plate: hexagonal faces plus tube rails along its edges.
     * {@code along} is the spine, {@code across} the width, {@code n} the
     * outward face direction, {@code lift} raises the tip and {@code gauge}
     * is the rail thickness.
     */
    private static void plate(VertexConsumer b, Vec3 cam, Vec3 at, Vec3 n, Vec3 along, Vec3 across,
                              float hw, float hl, float lift, float gauge, int face, int rim,
                              float faceA, float rimA) {
        // Plates that are nearly transparent or nearly zero in width are skipped.
        if (faceA <= 0.02f || hw <= 0.004f) return;
        // Hexagon: pinched spine ends, swollen shoulders.
        Vec3 back = at.subtract(along.scale(hl));
        Vec3 flankL = at.subtract(along.scale(hl * 0.2)).subtract(across.scale(hw));
        Vec3 flankR = at.subtract(along.scale(hl * 0.2)).add(across.scale(hw));
        Vec3 shL = at.add(along.scale(hl * 0.35)).subtract(across.scale(hw * 0.78));
        Vec3 shR = at.add(along.scale(hl * 0.35)).add(across.scale(hw * 0.78));
        // Only the tip leaves the plate plane. Lift raises it along the face normal.
        Vec3 spear = at.add(along.scale(hl)).add(n.scale(lift));

        // Body and rear of the face.
        FxGeometry.quadFace(b, cam,
                flankL.x, flankL.y, flankL.z, shL.x, shL.y, shL.z, shR.x, shR.y, shR.z, flankR.x, flankR.y, flankR.z,
                face, faceA);
        // Repeating back as the fourth corner turns this quad into the rear triangle.
        FxGeometry.quadFace(b, cam,
                back.x, back.y, back.z, flankL.x, flankL.y, flankL.z, flankR.x, flankR.y, flankR.z, back.x, back.y, back.z,
                face, faceA * 0.85f);
        // Raised tip.
        FxGeometry.quadFace(b, cam,
                shL.x, shL.y, shL.z, spear.x, spear.y, spear.z, spear.x, spear.y, spear.z, shR.x, shR.y, shR.z,
                face, faceA);

        // Rails in the rim colour.
        edgeTube(b, cam, back, flankL, gauge, rim, rimA);
        edgeTube(b, cam, flankL, shL, gauge, rim, rimA);
        edgeTube(b, cam, shL, spear, gauge, rim, rimA);
        edgeTube(b, cam, spear, shR, gauge, rim, rimA);
        edgeTube(b, cam, shR, flankR, gauge, rim, rimA);
        edgeTube(b, cam, flankR, back, gauge, rim, rimA);
    }

    private static void edgeTube(VertexConsumer b, Vec3 cam, Vec3 p, Vec3 q, float w, int color, float a) {
        FxGeometry.cylinder(b, cam, p, q, w, w, RIM_SIDES, color, color, a, a);
    }
}
