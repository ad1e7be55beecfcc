package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Scary Face: a skull mask forms at the caster's mouth, twists open its jaw,
 * flies at the target, locks onto it while bone braces close around the
 * target's feet, then breaks apart into falling pieces.
 *
 * <p>Phases, scaled from a nominal 44-tick run: distort until {@code twistEnd},
 * fly until {@code flyEnd}, lock until {@code lockEnd}, then break up. All
 * geometry is derived from the age clock and the target's live box.
 */
final class ScaryFaceFx extends AbstractMoveFx {
    // Sick flesh colors
    private static final int SICK = 0xFFA8C44E;
    private static final int SICK_DEEP = 0xFF4E6A18;
    private static final int SICK_PALE = 0xFFDCEBA0;
    private static final int PIT = 0xFF06080A;
    private static final int MOUTH_RED = 0xFFB01E18;
    private static final int MOUTH_DARK = 0xFF3A0A08;
    private static final int TOOTH = 0xFFF0EFD6;
    private static final int BRACE = 0xFF7E8C6A;

    private static final int NOMINAL_TICKS = 44;
    private static final int TWIST_END_N = 16;
    private static final int FLY_END_N = 28;
    private static final int LOCK_END_N = 36;

    // --- The face's geometry, as fractions of the target's body span ---
    private static final float MASK_START = 0.38f;    // starting mask size
    private static final float HEAD_OF_BODY = 0.42f;  // head size as fraction of target height
    private static final float MASK_ARRIVE_MULT = 1.5f;// arrival size relative to the head
    private static final float MASK_BUILT = 0.62f;    // mask size once the twist is done

    private static final int SKULL_RINGS = 3;
    private static final int SKULL_SIDES = 12;
    private static final float SKULL_LAT_LOW = -0.3f; // latitude range of the skull shell
    private static final float SKULL_LAT_HIGH = 1.36f;
    private static final double EYE_SPREAD = 0.34;
    private static final double[] EYE_LIFT = {0.26, 0.34};
    private static final double[] EYE_R = {0.19, 0.26}; // second eye reads bigger
    private static final double[] EYE_BORE = {0.30, 0.44}; // socket depth
    private static final int EYE_SIDES = 9;

    private static final double GAPE_MAX = 1.02;      // lower-jaw pitch at full reach
    private static final double JAW_OVERRUN = 0.42;   // lateral spread of the chin past the hinges
    private static final double JAW_LEN = 0.86;
    private static final double JAW_HINGE_LAT = -0.08; // hinge offset along the mask's up axis
    private static final int TEETH = 7;
    private static final double TOOTH_LEN = 0.20;
    private static final int JAW_SIDES = 5;

    private static final int WAKE_POINTS = 8;
    private static final float WAKE_STEP = 0.75f;

    private static final int BRACES = 4;
    private static final double BRACE_LEAN = 0.55;
    private static final double BRACE_LEN = 0.62;
    private static final float BAND_TIGHT = 0.62f;    // how far the band tightens at full lock

    private static final float BONE_ALPHA = 0.85f;
    private static final double ROLL_TURN = 1.35;     // ~77 deg roll while flying
    private static final float ROLL_LEVEL = 4.0f;     // ticks to roll flat after arrival
    private static final int PIECES = 8;
    private static final double PIECE_SPEED = 0.085;
    private static final float PIECE_LIFE = 9.0f;     // ticks until the pieces fade
    private static final float PIT_LINGER = 7.0f;     // ticks the sockets linger after the break
    // Clearance above the floor
    private static final double GROUND_CLEAR = 0.05;

    private final int twistEnd;
    private final int flyEnd;
    private final int lockEnd;

    // Measured in measure()
    private double bodySpan = 1.0;        // average target box size, at least 0.9
    private double floorY;                // floor under the target
    private boolean built;
    private boolean launched;
    private boolean locked;
    private boolean broken;

    ScaryFaceFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.twistEnd = beat(TWIST_END_N);
        // Keeps the fly phase at least 8 ticks past the twist even when a short duration squeezes
        // the nominal beats together.
        this.flyEnd = Math.max(twistEnd + 8, beat(FLY_END_N));
        // Clamped so the lock ends at least 6 ticks after the flight and at least 3 ticks before
        // the run ends, leaving time to break up. On a very short duration the duration - 3 cap
        // wins, so lockEnd can fall at or before flyEnd.
        this.lockEnd = Math.min(duration - 3, Math.max(flyEnd + 6, beat(LOCK_END_N)));
        this.floorY = targetFallback.y;
    }

    private int beat(int nominal) {
        // Scales a nominal beat to the real duration and never returns less than 1. With duration
        // 22, beat(16) = round(16 * 22 / 44) = 8.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private void measure() {
        // Floor of 0.9 keeps a tiny target from shrinking the whole face to nothing.
        bodySpan = Math.max(0.9, targetBox.getSize());
        // The lower of the sampled ground and the target's feet
        floorY = Math.min(ground().y, targetBox.minY);
    }

    // --- Beat-driven reads ---
    private Vec3 flatDir() {
        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        // When dir is straight up or down, its flat part is near zero and can't be normalized, so
        // a fixed +X heading is used instead.
        return flat.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : flat.normalize();
    }

    private Vec3 flatSide() {
        // Points sideways, at right angles to the flat heading, and stays horizontal.
        return flatDir().cross(new Vec3(0.0, 1.0, 0.0)).normalize();
    }

    private static float ease(float k) {
        // Smoothstep with the input clamped to 0..1, so callers can pass raw progress that runs
        // past either end.
        float c = k < 0.0f ? 0.0f : k > 1.0f ? 1.0f : k;
        return c * c * (3.0f - 2.0f * c);
    }

    // Mask size on arrival, scaled from the target's height.
    private float arriveR() {
        // With a 1.8-tall target: 0.42 * 1.8 * 1.5 = 1.134. Heights below 0.6 count as 0.6.
        return HEAD_OF_BODY * (float) Math.max(0.6, targetBox.getYsize()) * MASK_ARRIVE_MULT;
    }

    // Where the flight ends: near the top of the target, set back toward the
    // caster, and kept above the floor.
    private Vec3 arrivalPoint() {
        // The standoff is half the widest box side plus the skull's forward reach plus a quarter
        // span. This keeps the shell from sinking into the target.
        double standoff = 0.5 * Math.max(targetBox.getXsize(), targetBox.getZsize())
                + arriveR() * Math.sin(SKULL_LAT_HIGH)
                + bodySpan * 0.25;
        double y = targetBox.minY + Math.max(0.6, targetBox.getYsize()) * 0.84;
        Vec3 at = new Vec3(targetCenter.x, y, targetCenter.z).subtract(flatDir().scale(standoff));
        // Lifts the arrival point so the bottom half of the mask stays above the floor.
        return new Vec3(at.x, Math.max(at.y, floorY + GROUND_CLEAR + arriveR() * 0.5), at.z);
    }

    // Mask center: in front of the caster's mouth while distorting, then an
    // arc up and over onto the arrival point.
    private Vec3 maskAt(float t) {
        Vec3 start = mouth().add(flatDir().scale(bodySpan * 0.18));
        if (t <= twistEnd) {
            // Held at the mouth for the whole twist. The start follows the caster's mouth every
            // tick.
            return start;
        }
        // Math.max(1, ...) guards against a zero-length flight.
        float k = ease((t - twistEnd) / Math.max(1.0f, (float) (flyEnd - twistEnd)));
        Vec3 end = arrivalPoint();
        // The sine term gives the arc height, which is 0 at both ends and 0.30 spans at
        // mid-flight.
        return start.lerp(end, k).add(0.0, Math.sin(Math.PI * k) * bodySpan * 0.30, 0.0);
    }

    private float maskSize(float t) {
        // grows to the built size over the twist, then toward the arrival size in flight
        float built = (float) bodySpan * MASK_BUILT;
        if (t <= twistEnd) {
            return (float) bodySpan * (MASK_START + (MASK_BUILT - MASK_START)
                    * ease(t / Math.max(1.0f, (float) twistEnd)));
        }
        float k = ease((t - twistEnd) / Math.max(1.0f, (float) (flyEnd - twistEnd)));
        // Past flyEnd, k stays at 1, so the size holds at arriveR() through the lock and breakup.
        return built + (arriveR() - built) * k;
    }

    // Gape 0..GAPE_MAX: opens partway over the twist, holds while flying,
    // widens to full through the lock.
    private double gape(float t) {
        if (t <= twistEnd) {
            return GAPE_MAX * 0.62 * ease(t / Math.max(1.0f, (float) twistEnd));
        }
        if (t <= flyEnd) {
            return GAPE_MAX * 0.62;
        }
        if (t <= lockEnd) {
            return GAPE_MAX * (0.62 + 0.38 * ease(
                    (t - flyEnd) / Math.max(1.0f, (float) (lockEnd - flyEnd))));
        }
        // Stays fully open after the lock so the breakup pose keeps the jaw wide.
        return GAPE_MAX;
    }

    // Lateral jaw spread: grows over the twist, then holds.
    private double overrun(float t) {
        // Past twistEnd, ease clamps to 1, so the spread holds at JAW_OVERRUN.
        return JAW_OVERRUN * ease(t / Math.max(1.0f, (float) twistEnd));
    }

    // Mask roll about the flight axis: turns while flying, levels out after arrival.
    private double roll(float t) {
        if (t <= twistEnd) {
            return 0.0;
        }
        if (t <= flyEnd) {
            return ROLL_TURN * ease((t - twistEnd) / Math.max(1.0f, (float) (flyEnd - twistEnd)));
        }
        // ROLL_LEVEL has no max guard because it is a nonzero constant. After flyEnd + 4 ticks the
        // roll is 0.
        return ROLL_TURN * (1.0f - ease((t - flyEnd) / ROLL_LEVEL));
    }

    private Vec3 maskSide(float t) {
        double r = roll(t);
        // Tilts the flat side vector up by the roll angle. A roll of 0 leaves it horizontal.
        return flatSide().scale(Math.cos(r)).add(0.0, Math.sin(r), 0.0).normalize();
    }

    private Vec3 maskUp(float t) {
        // Up is computed from side and the flat heading, so the mask frame turns with the roll.
        return maskSide(t).cross(flatDir()).normalize();
    }

    // A corner of the mouth, in the mask's own frame.
    private Vec3 corner(float t, int s) {
        float r = maskSize(t);
        return maskAt(t).add(maskSide(t).scale(s * r * (0.58 + overrun(t))))
                .add(maskUp(t).scale(r * (-0.08)))
                .add(flatDir().scale(r * 0.30));
    }

    @Override
    protected void onTick() {
        // Measured before any phase runs, so every phase reads this tick's target box and floor.
        measure();
        // Phase boundaries are inclusive: a tick equal to twistEnd still distorts.
        if (age <= twistEnd) {
            distort();
        } else if (age <= flyEnd) {
            fly();
        } else if (age <= lockEnd) {
            lock();
        } else {
            breakUp();
        }
    }

    private void distort() {
        // Each latch flag fires its one-off sounds and effects only once, on the first tick of its
        // phase.
        if (!built) {
            built = true;
            channelSelf(twistEnd + 4.0f);
            sound(mouth(), SoundEvents.ELDER_GUARDIAN_CURSE, 0.45f, 1.15f);
            sound(mouth(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.30f, 0.55f);
        }
        gatherSelf(0.30f);
        // Creaking, dropping in pitch as the twist goes on
        if (age % 3 == 0) {
            // Twist progress 0..1. The pitch drops from 1.05 to 0.6, and the 0.5 floor stops it
            // from going lower.
            float k = age / (float) Math.max(1, twistEnd);
            sound(mouth(), SoundEvents.TUFF_BREAK, 0.16f, Math.max(0.5f, 1.05f - k * 0.45f));
        }
        if (age % 5 == 0) {
            sound(mouth(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.14f, 0.62f);
        }
        // Sick-colored motes drifting off the forming mask
        for (int i = 0; i < 2; i++) {
            Vec3 at = maskAt(age).add(jitter(maskSize(age) * 0.7));
            mote(at, new Vec3(0.0, -0.012, 0.0).add(jitter(0.012)),
                    12 + rnd.nextInt(6), 0.035f, SICK_PALE, SICK_DEEP, 0.0f, 0.95f);
        }
    }

    private void fly() {
        if (!launched) {
            launched = true;
            thrustSelf(0.0f);
            // Launch sounds at the caster's mouth
            sound(mouth(), SoundEvents.RAVAGER_ROAR, 0.95f, 1.3f);
            sound(mouth(), SoundEvents.GLASS_PLACE, 0.40f, 0.7f);
            sound(mouth(), SoundEvents.TUFF_BREAK, 0.34f, 0.55f);
            sound(mouth(), SoundEvents.WIND_CHARGE_THROW, 0.60f, 0.85f);
            traumaNear(0.14f, 18.0);
        }
        // Whooshes along the flight and motes trailing off the mouth corners
        if (age % 4 == 0) {
            sound(maskAt(age), SoundEvents.WIND_CHARGE_THROW, 0.16f, 1.25f);
        }
        for (int s = -1; s <= 1; s += 2) {
            mote(corner(age, s), flatDir().scale(-0.05).add(jitter(0.02)),
                    10 + rnd.nextInt(5), 0.045f, SICK, SICK_DEEP, 0.0f, 0.93f);
        }
    }

    private void lock() {
        if (!locked) {
            locked = true;
            Vec3 feet = new Vec3(targetCenter.x, floorY, targetCenter.z);
            sound(targetCenter, SoundEvents.PISTON_CONTRACT, 0.55f, 0.55f);
            sound(feet, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.50f, 0.5f);
            sound(targetCenter, SoundEvents.PLAYER_HURT_FREEZE, 0.35f, 0.7f);
            // The strike lands once, at the first lock tick.
            strikeTarget(0.40f, React.FREEZE);
            traumaNear(0.12f, 16.0);
            // Puffs spreading out from the feet
            for (int i = 0; i < 12; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                puff(feet.add(Math.cos(a) * bodySpan * 0.45, 0.05, Math.sin(a) * bodySpan * 0.45),
                        new Vec3(Math.cos(a) * 0.02, 0.014, Math.sin(a) * 0.02),
                        20 + rnd.nextInt(10), 0.20f, 0.028f, SICK_DEEP, 0.24f);
            }
        }
        if (age % 4 == 0) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.14f, 0.52f);
        }
        // Motes rising from a ring around the feet
        if (age % 2 == 0) {
            Vec3 feet = new Vec3(targetCenter.x, floorY + 0.05, targetCenter.z);
            Vec3 at = MoveFxDraw.onFlatRing(feet, (float) (bodySpan * 0.42), rnd.nextDouble() * Math.PI * 2.0);
            mote(at, new Vec3(0.0, 0.02, 0.0), 14, 0.032f, SICK, SICK_DEEP, -0.002f, 0.96f);
        }
    }

    private void breakUp() {
        if (!broken) {
            broken = true;
            // The face cracking apart
            sound(maskAt(age), SoundEvents.GLASS_BREAK, 0.42f, 0.7f);
            sound(maskAt(age), SoundEvents.TUFF_BREAK, 0.32f, 0.6f);
            for (int i = 0; i < 14; i++) {
                Vec3 out = maskSide(age).scale(Math.cos(i * 0.9)).add(maskUp(age).scale(Math.sin(i * 0.9)));
                mote(maskAt(age).add(out.scale(maskSize(age) * 0.6)),
                        out.scale(0.05 + rnd.nextDouble() * 0.04).subtract(0.0, 0.01, 0.0),
                        14 + rnd.nextInt(8), 0.04f, SICK_PALE, SICK_DEEP, 0.004f, 0.95f);
            }
        }
        if (age % 3 == 0) {
            sound(maskAt(age), SoundEvents.TUFF_BREAK, 0.12f, 0.85f + rnd.nextFloat() * 0.5f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // After the break, only sockets are drawn from the core pass. Their fade-out is handled
        // inside sockets().
        if (!broken) {
            sockets(buffer, cam, t, false);
            throat(buffer, cam, t);
            if (t > twistEnd && t <= flyEnd) {
                wakes(buffer, cam, camLeft, camUp, t);
            }
        }
        // Locked stays true after the break, so the braces keep drawing and fade out on their own.
        if (locked) {
            braces(buffer, cam, camLeft, camUp, t);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Called before the broken check, so the socket pits outlive the skull for PIT_LINGER
        // ticks.
        sockets(fog, cam, t, true); // sockets also linger briefly after the break
        if (broken) {
            pieces(fog, cam, t);
            return;
        }
        skull(fog, cam, t);
        jaw(fog, cam, t);
        // The mouth disc only appears once the flight starts.
        if (t <= twistEnd) {
            return;
        }
        // Dark disc behind the mouth once the mask is flying
        float r = maskSize(t);
        Vec3 back = maskAt(t).subtract(flatDir().scale(r * 0.25));
        FxGeometry.disc(fog, cam, back, flatDir(), r * 0.34f, 10,
                MOUTH_DARK, MOUTH_DARK, 0.72f * fade, 0.30f * fade);
    }

    // The skull: a partial sphere shell, a rim around it, and a brow ridge over each eye
    private void skull(VertexConsumer buffer, Vec3 cam, float t) {
        float r = maskSize(t);
        Vec3 at = maskAt(t);
        float alpha = BONE_ALPHA * fade;
        FxGeometry.sphereBand(buffer, cam, at, flatDir(), r,
                SKULL_LAT_LOW, SKULL_LAT_HIGH, SKULL_RINGS, SKULL_SIDES,
                SICK_DEEP, SICK, alpha * 0.8f, alpha);
        // Rim around the shell
        FxGeometry.cylinder(buffer, cam, at.subtract(flatDir().scale(r * 0.10)),
                at.add(flatDir().scale(r * 0.04)), r * 0.98f, r * 0.94f,
                SKULL_SIDES, SICK_DEEP, SICK_PALE, alpha * 0.6f, alpha);
        // Brow ridges, the second one raised higher at its outer end
        for (int e = 0; e < 2; e++) {
            Vec3 a = eyeAt(t, e).add(maskSide(t).scale(-r * EYE_R[e] * 1.5)).add(maskUp(t).scale(r * EYE_R[e] * 1.4));
            // The second eye's outer brow end rises 1.9 socket radii instead of 1.2, which skews
            // the face.
            Vec3 b = eyeAt(t, e).add(maskSide(t).scale(r * EYE_R[e] * 1.5)).add(maskUp(t).scale(r * EYE_R[e] * (e == 1 ? 1.9 : 1.2)));
            FxGeometry.cylinder(buffer, cam, a, b, r * 0.05f * (e + 1),
                    r * 0.04f * (e + 1), 4, SICK_DEEP, SICK, alpha, alpha * 0.7f);
        }
    }

    private Vec3 eyeAt(float t, int e) {
        float r = maskSize(t);
        int s = e == 0 ? -1 : 1;
        return maskAt(t).add(maskSide(t).scale(s * r * EYE_SPREAD))
                .add(maskUp(t).scale(r * EYE_LIFT[e]))
                .add(flatDir().scale(r * 0.52));
    }

    // The eye sockets: they open over the twist, freeze at the lock pose, and
    // fade out after the break.
    private void sockets(VertexConsumer buffer, Vec3 cam, float t, boolean dark) {
        // Fades from 1 at lockEnd to 0 after PIT_LINGER (7) ticks. Before the break it stays 1.
        float out = broken ? Math.max(0.0f, 1.0f - (t - lockEnd) / PIT_LINGER) : 1.0f;
        if (out <= 0.02f) {
            return;
        }
        // Time is clamped to lockEnd, so the sockets stay frozen at the lock pose while the rest
        // breaks up.
        float r = maskSize(Math.min(t, lockEnd));
        // Progress through the twist. Before that the sockets are too small, and those below 0.005
        // radius are skipped.
        float open = ease(t / Math.max(1.0f, (float) twistEnd));
        for (int e = 0; e < 2; e++) {
            Vec3 front = eyeAt(Math.min(t, lockEnd), e);
            Vec3 back = front.subtract(flatDir().scale(r * EYE_BORE[e]));
            float rad = (float) (r * EYE_R[e]) * open;
            if (rad <= 0.005f) {
                continue;
            }
            if (dark) {
                // Dark disc at the bottom of the socket
                FxGeometry.disc(buffer, cam, back, flatDir(), rad * 0.94f, EYE_SIDES,
                        PIT, PIT, 0.95f * out * fade, 0.85f * out * fade);
            } else {
                // Tapering cone from the socket rim down to the bottom
                FxGeometry.cylinder(buffer, cam, front, back, rad, rad * 0.72f,
                        EYE_SIDES, SICK_PALE, SICK_DEEP, 0.55f * out * fade, 0.18f * out * fade);
            }
        }
    }

    // The two jawbones at a given instant: hinges at the sides of the mask,
    // chins swung down and forward by the gape and spread out by the overrun.
    private void jawFrame(float t, Vec3[] hinge, Vec3[] chin) {
        float r = maskSize(t);
        double g = gape(t);
        Vec3 side = maskSide(t);
        Vec3 up = maskUp(t);
        Vec3 f = flatDir();
        Vec3 at = maskAt(t);
        for (int i = 0; i < 2; i++) {
            int s = i == 0 ? -1 : 1;
            hinge[i] = at.add(side.scale(s * r * 0.58))
                    .add(up.scale(r * (-0.08)))
                    .add(f.scale(r * 0.22));
            // At gape 0 the chin runs straight forward by 0.55 * JAW_LEN. At GAPE_MAX (about 58°),
            // sin is about 0.85, so the chin drops about 0.73 of the mask size.
            chin[i] = hinge[i].add(side.scale(s * r * overrun(t)))
                    .subtract(up.scale(r * JAW_LEN * Math.sin(g)))
                    .add(f.scale(r * JAW_LEN * Math.cos(g) * 0.55));
        }
    }

    // The throat: a tapering cone running back from the middle of the mouth
    private void throat(VertexConsumer buffer, Vec3 cam, float t) {
        float r = maskSize(t);
        Vec3[] hinge = new Vec3[2];
        Vec3[] chin = new Vec3[2];
        jawFrame(t, hinge, chin);
        // A point 45% of the way from the chin midpoint toward the hinge midpoint, roughly the
        // center of the open mouth.
        Vec3 mouthMid = chin[0].lerp(chin[1], 0.5).lerp(hinge[0].lerp(hinge[1], 0.5), 0.45);
        FxGeometry.cylinder(buffer, cam, mouthMid, mouthMid.subtract(flatDir().scale(r * 0.55)),
                r * 0.30f, r * 0.06f, 9, MOUTH_RED, MOUTH_DARK,
                0.55f * fade, 0.0f);
    }

    // The jaw: two jawbones, a chin bar, a membrane between them and two rows of teeth
    private void jaw(VertexConsumer buffer, Vec3 cam, float t) {
        float r = maskSize(t);
        float alpha = BONE_ALPHA * fade;
        Vec3 up = maskUp(t);
        Vec3 f = flatDir();
        Vec3[] hinge = new Vec3[2];
        Vec3[] chin = new Vec3[2];
        jawFrame(t, hinge, chin);
        for (int i = 0; i < 2; i++) {
            FxGeometry.cylinder(buffer, cam, hinge[i], chin[i], r * 0.09f, r * 0.06f,
                    JAW_SIDES, SICK_DEEP, SICK, alpha, alpha);
        }
        FxGeometry.cylinder(buffer, cam, chin[0], chin[1], r * 0.07f, r * 0.07f,
                JAW_SIDES, SICK, SICK_PALE, alpha, alpha);
        // Membrane spanning the mouth between the hinges and the chin, as one quad
        FxGeometry.quadShaded(buffer, cam,
                hinge[0].x, hinge[0].y, hinge[0].z, SICK_DEEP, alpha * 0.55f,
                hinge[1].x, hinge[1].y, hinge[1].z, SICK_DEEP, alpha * 0.55f,
                chin[1].x, chin[1].y, chin[1].z, SICK, alpha * 0.4f,
                chin[0].x, chin[0].y, chin[0].z, SICK, alpha * 0.4f);
        // Teeth: lower row pointing up from the chin, upper row pointing down from the hinges
        for (int i = 0; i < TEETH; i++) {
            double u = (i + 0.5) / TEETH;
            // A fixed per-tooth wobble between 0.2 and 1.0. The upper tooth uses 1.4 - wob, so
            // long lower teeth meet short upper ones.
            double wob = 0.6 + 0.4 * Math.sin(i * 2.7);
            Vec3 low = chin[0].lerp(chin[1], u);
            Vec3 high = hinge[0].lerp(hinge[1], u).add(f.scale(r * 0.18));
            FxGeometry.shard(buffer, cam, low, low.add(up.scale(r * TOOTH_LEN * wob)),
                    r * 0.045f, TOOTH, SICK_PALE, BONE_ALPHA * fade);
            FxGeometry.shard(buffer, cam, high, high.subtract(up.scale(r * TOOTH_LEN * (1.4 - wob))),
                    r * 0.042f, TOOTH, SICK_PALE, BONE_ALPHA * fade);
        }
    }

    // Trailing ribbons off the mouth corners, drawn only while the mask is flying
    private void wakes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (int s = -1; s <= 1; s += 2) {
            Vec3[] pts = new Vec3[WAKE_POINTS];
            for (int i = 0; i < WAKE_POINTS; i++) {
                // Samples past corner positions WAKE_STEP ticks apart. They are clamped to
                // twistEnd so the ribbon never reaches back into the twist pose.
                pts[i] = corner(Math.max(twistEnd, t - i * WAKE_STEP), s);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, maskSize(t) * 0.14f,
                    0.010f, SICK, SICK_DEEP, 0.5f * fade, 0.0f);
        }
    }

    // The braces: four poles leaning in around the feet and a band tightening
    // around them, fading out after the break
    private void braces(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Lock progress. Past lockEnd it clamps to 1, so the braces stay fully raised while
        // fading.
        float k = ease((t - flyEnd) / Math.max(1.0f, (float) (lockEnd - flyEnd)));
        // The braces fade over 8 ticks after the break, a little longer than the sockets.
        float out = broken ? Math.max(0.0f, 1.0f - (t - lockEnd) / 8.0f) : 1.0f;
        float alpha = 0.7f * out * fade;
        if (alpha <= 0.02f) {
            return;
        }
        Vec3 feet = new Vec3(targetCenter.x, floorY + 0.05, targetCenter.z);
        double r = bodySpan * 0.45;
        for (int i = 0; i < BRACES; i++) {
            // Four poles 90° apart, offset by 0.4 rad so none lines up with the world axes.
            double a = (Math.PI / 2.0) * i + 0.4;
            Vec3 base = MoveFxDraw.onFlatRing(feet, (float) r, a);
            Vec3 tip = base.add(feet.subtract(base).normalize().scale(r * BRACE_LEAN))
                    .add(0.0, bodySpan * BRACE_LEN * k, 0.0);
            FxGeometry.shard(buffer, cam, base, tip, (float) (bodySpan * 0.07), BRACE, SICK_PALE, alpha);
        }
        // The band, tightening as the lock goes on
        float band = (float) (r * (1.0 - BAND_TIGHT * k)) + (float) (bodySpan * 0.3);
        FxGeometry.ring(buffer, cam, feet.x, feet.y + bodySpan * 0.20, feet.z,
                band, (float) (bodySpan * 0.10), SICK, alpha * 0.9f, 22);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, feet.add(0.0, bodySpan * 0.20, 0.0),
                band, (float) (bodySpan * 0.05), SICK_PALE, alpha * 0.5f, 18);
    }

    // The breakup: pieces flying outward from the locked pose and falling while they fade
    private void pieces(VertexConsumer buffer, Vec3 cam, float t) {
        float since = t - lockEnd;
        // Fades linearly to 0 over PIECE_LIFE ticks after lockEnd.
        float k = 1.0f - Math.min(1.0f, since / PIECE_LIFE);
        if (k <= 0.02f) {
            return;
        }
        // Pieces start from the frozen lock pose and do not follow the live mask.
        float r = maskSize(lockEnd);
        Vec3 at = maskAt(lockEnd);
        Vec3 side = maskSide(lockEnd);
        Vec3 up = maskUp(lockEnd);
        for (int i = 0; i < PIECES; i++) {
            double a = (Math.PI / 4.0) * i;
            Vec3 out = side.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
            // Travel grows linearly: with span 1 it is about 0.51 per tick. The fall below grows
            // with the square of time.
            double travel = since * PIECE_SPEED * bodySpan * 6.0;
            Vec3 base = at.add(out.scale(r * 0.55 + travel))
                    .subtract(0.0, since * since * 0.004, 0.0); // slow fall
            Vec3 tip = base.add(out.scale(r * 0.55)).add(flatDir().scale(Math.sin(since * 0.4 + i) * r * 0.25));
            FxGeometry.shard(buffer, cam, base, tip, r * 0.16f, SICK, SICK_DEEP, 0.85f * k * fade);
        }
    }
}
