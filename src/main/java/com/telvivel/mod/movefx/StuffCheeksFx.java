package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Stuff Cheeks effect on the user.
 *
 * <p>Timeline (nominal ticks, stretched to the true duration):</p>
 * <ol>
 *   <li>0–6    motes are drawn into the mouth</li>
 *   <li>6      bite: flash and spray at the mouth, the user sways</li>
 *   <li>6–22   chew beats, each with sound and a small spray, puffs at the mouth</li>
 *   <li>28     swallow: ground dust ring and set flash</li>
 *   <li>28–38  belts tighten around the body while scales are laid on it</li>
 *   <li>38–46  glints off the laid scales</li>
 * </ol>
 */
final class StuffCheeksFx extends AbstractSelfFx {

    private static final int AMBER = 0xFFFFB13A;
    private static final int AMBER_DEEP = 0xFFB86A12;
    private static final int CREAM = 0xFFFFF2DE;
    private static final int HIDE = 0xFFE3C08A;
    private static final int WHITE = 0xFFFFF7E6;
    private static final int DUST = 0xFF54452E;

    /** Nominal stage ticks, stretched against {@link #NOMINAL} to the true
     *  {@code duration}. */
    private static final int NOMINAL = 46;
    private static final int N_BITE = 6;
    private static final int N_CHEW_END = 22;
    private static final int N_SET = 28;
    private static final int N_PLATE_END = 38;
    private static final int N_END = 46;

    private static final int CHEW_GAP = 4;
    /** Number of sway beats after the bite. */
    private static final int SWAY_BEATS = 4;
    private static final float SWAY_TAIL = 0.25f;
    /** Maximum number of scales. */
    private static final int PLATES = 28;
    private static final int PLATE_SIDES = 6;
    private static final int PLATES_PER_TICK = 3;
    /** Frame-relative scale size (× gauge). */
    private static final double PLATE_CLEAR = 0.03;
    private static final double PLATE_SHARE = 0.115;
    private static final float PLATE_FADE_IN = 4f;

    /** The two belt heights as fractions of the body height. */
    private static final double[] BELT_SEAT = {0.34, 0.66};
    private static final double BELT_OPEN = 1.36;
    private static final double BELT_SHUT = 1.04;
    private static final int BELT_SEGS = 22;

    private static final int BITE_DROPS = 16;
    private static final int CHEW_DROPS = 5;

    private static final double SPRAY_HARD = 0.20;
    private static final double SPRAY_SOFT = 0.12;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int biteTick;
    private final int chewEnd;
    private final int setTick;
    private final int plateEnd;
    private final int endTick;
    /** Sway period in ticks, so the sway beats plus a short tail span the
     *  chewing window. */
    private final float swayPeriod;

    /** A scale's seat relative to the body box: x and z from the centre in
     *  [-1, 1], y as a height fraction; plus its size and birth tick. */
    private record Scale(double ux, double uy, double uz, float size, int born) {}

    private final List<Scale> scales = new ArrayList<>();
    private float memoT = Float.NaN;
    private AABB memoShell;
    private float biteFlash;
    private float setFlash;
    private boolean bit;
    private boolean set;
    private int nextChew;
    private int chews;

    StuffCheeksFx(Entity userEntity, Vec3 center, float scale, int durationTicks) {
        super(userEntity, center, scale, durationTicks);
        // Each stage is floored against the one before it, so on short durations the stages stay
        // ordered and at least a few ticks apart even when the stretched beats collapse together.
        this.biteTick = Math.max(2, beat(N_BITE));
        this.chewEnd = Math.max(biteTick + CHEW_GAP, beat(N_CHEW_END));
        this.setTick = Math.max(chewEnd + 2, beat(N_SET));
        this.plateEnd = Math.max(setTick + 4, beat(N_PLATE_END));
        // The end tick is capped at duration - 1 so the closing sound can still play, but the max
        // with plateEnd + 2 wins over that cap on very short durations.
        this.endTick = Math.max(plateEnd + 2, Math.min(duration - 1, beat(N_END)));
        // The chewing window is split into SWAY_BEATS + 0.25 periods, the quarter matching
        // SWAY_TAIL; e.g. biteTick 6 and chewEnd 22 give 16 / 4.25 ≈ 3.76 ticks, floored at 2.
        this.swayPeriod = Math.max(2f, (float) (chewEnd - biteTick) / (SWAY_BEATS + SWAY_TAIL));
    }

    private int beat(int nominal) {
        // Scales a nominal tick to the real duration, never below tick 1; e.g. with duration 92,
        // N_SET 28 maps to round(28 × 92 / 46) = 56.
        return Math.max(1, Math.round(nominal * (float) duration / NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        // Smoothstep: clamps to [0, 1] and eases in and out, so 0.5 maps to 0.5 and 0.25 to 0.156.
        return e * e * (3f - 2f * e);
    }

    /** Caches the posed body box for one frame time, falling back to the
     *  plain body box. */
    private void frameAt(float t) {
        // The box is rebuilt only when the frame time changes; ticks pass the integer age and
        // renders the partial time, so each call site gets its own pose.
        if (t == memoT && memoShell != null) {
            return;
        }
        memoT = t;
        AABB posed = posedUserBox();
        memoShell = posed != null ? posed : body();
    }

    private AABB shell() {
        // Before any frameAt call the cache is empty, so the first reader fills it at the current
        // age rather than returning null.
        if (memoShell == null) {
            frameAt(age);
        }
        return memoShell;
    }

    /** Largest box dimension, used as the size unit. */
    private double gauge() {
        AABB b = shell();
        // The 0.1 floor keeps sizes derived from the gauge above zero for a degenerate or empty
        // box.
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    /** Horizontal body radius used by the belts and the ground rings. */
    private double barrel() {
        AABB b = shell();
        // Half the widest horizontal side, floored at 0.08 so belts and rings never shrink to a
        // point.
        return Math.max(0.08, Math.max(b.getXsize(), b.getZsize()) * 0.5);
    }

    private Vec3 facing() {
        Entity e = userEntity();
        if (e == null) {
            // Without an entity, +X is used so spray and flash still have a direction.
            return new Vec3(1, 0, 0);
        }
        double yaw = Math.toRadians(e.getYRot());
        // Converts the yaw in degrees to a horizontal unit vector; yaw 0 points along +Z.
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /** Seat to world position within the current body box. */
    private Vec3 scaleAt(Scale s) {
        AABB b = shell();
        Vec3 c = b.getCenter();
        return new Vec3(
                c.x + s.ux() * b.getXsize() * 0.5,
                b.minY + s.uy() * b.getYsize(),
                c.z + s.uz() * b.getZsize() * 0.5);
    }

    /** Outward direction from the box centre to a seat, with the vertical
     *  part flattened. */
    private Vec3 scaleOut(Vec3 at) {
        AABB b = shell();
        Vec3 c = b.getCenter();
        // The vertical offset is scaled by 0.6 so scales near the top or bottom tilt outward
        // rather than facing straight up or down.
        Vec3 out = new Vec3(at.x - c.x, (at.y - c.y) * 0.6, at.z - c.z);
        // A seat at the box centre has no outward direction, so UP is used instead of normalising
        // a zero vector.
        return out.lengthSqr() < 1e-6 ? UP : out.normalize();
    }

    /** Sprays motes out of the mouth along the facing, at roughly
     *  <code>speed</code> blocks/tick. */
    private void spray(int count, double speed) {
        Vec3 jaw = mouth();
        Vec3 out = facing();
        for (int i = 0; i < count; i++) {
            Vec3 kick = out.scale(0.5 + rnd.nextDouble() * 0.6).add(jitter(0.85));
            // A near-zero kick cannot be normalised, so it falls back to the plain facing.
            if (kick.lengthSqr() < 1e-6) {
                kick = out;
            }
            // The final speed lies between 0.55 and 1.4 times the requested speed.
            kick = kick.normalize().scale(speed * (0.55 + rnd.nextDouble() * 0.85));
            mote(jaw.add(jitter(gauge() * 0.1)), kick.add(0, 0.045, 0), 20 + rnd.nextInt(14),
                    0.045f * scale, rnd.nextBoolean() ? AMBER : CREAM, AMBER_DEEP, 0.02f, 0.93f);
        }
    }

    /** Adds up to <code>count</code> scales at random body points, capped at
     *  {@link #PLATES}. */
    private void layScales(int count) {
        AABB b = shell();
        Vec3 c = b.getCenter();
        double hx = Math.max(0.05, b.getXsize() * 0.5);
        double hz = Math.max(0.05, b.getZsize() * 0.5);
        double h = Math.max(0.05, b.getYsize());
        // The size check stops laying once PLATES scales exist, so later calls add nothing.
        for (int i = 0; i < count && scales.size() < PLATES; i++) {
            Vec3 p = onBody();
            // Seats are stored relative to the box and clamped, so they follow the box as the pose
            // changes and never sit outside it.
            scales.add(new Scale(Mth.clamp((p.x - c.x) / hx, -1, 1),
                    Mth.clamp((p.y - b.minY) / h, 0, 1),
                    Mth.clamp((p.z - c.z) / hz, -1, 1),
                    (float) (gauge() * PLATE_SHARE * (0.75 + rnd.nextDouble() * 0.5)), age));
        }
    }

    @Override
    protected void onTick() {
        frameAt(age);
        // gather: motes drawn into the mouth
        if (age <= biteTick) {
            if (age == 1) {
                sound(mouth(), SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.55f, 1.15f);
                sound(center(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.26f, 0.85f);
            }
            Vec3 jaw = mouth();
            for (int i = 0; i < 4; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double r = gauge() * (0.45 + rnd.nextDouble() * 0.35);
                Vec3 from = jaw.add(Math.cos(a) * r, (rnd.nextDouble() - 0.35) * gauge() * 0.35, Math.sin(a) * r);
                mote(from, jaw.subtract(from).scale(0.16).add(jitter(0.01)), 7 + rnd.nextInt(4),
                        0.04f * scale, CREAM, AMBER, 0f, 0.94f);
            }
        }
        // bite
        if (age >= biteTick && !bit) {
            bit = true;
            biteFlash = 1f;
            swaySelf(SWAY_BEATS, swayPeriod);
            // The first chew comes one CHEW_GAP after the bite, not on the tick right after.
            nextChew = age + CHEW_GAP;
            sound(mouth(), SoundEvents.FOX_BITE, 0.8f, 1.0f);
            sound(mouth(), SoundEvents.SLIME_SQUISH, 0.45f, 1.35f);
            sound(mouth(), SoundEvents.HONEY_DRINK, 0.4f, 0.95f);
            sound(center(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.34f, 0.7f);
            traumaNear(0.05f, 12);
            spray(BITE_DROPS, SPRAY_HARD);
        }
        // chew: crunch beats with falling pitch
        if (age > biteTick && age <= chewEnd) {
            if (age >= nextChew) {
                nextChew = age + CHEW_GAP;
                chews++;
                // Each chew drops the pitch by 0.11 from 1.35, floored at 0.7; the fifth chew
                // gives 0.80.
                float pitch = Math.max(0.7f, 1.35f - chews * 0.11f);
                sound(mouth(), SoundEvents.FOX_BITE, 0.34f, pitch);
                sound(mouth(), SoundEvents.WOOL_HIT, 0.22f, pitch + 0.3f);
                spray(CHEW_DROPS, SPRAY_SOFT);
            }
            if (age % 2 == 0) {
                puff(mouth().add(jitter(gauge() * 0.12)), facing().scale(0.018).add(0, 0.01, 0),
                        16 + rnd.nextInt(8), 0.16f * scale, 0.03f, HIDE, 0.22f);
            }
        }
        // swallow and set: ground dust ring
        if (age >= setTick && !set) {
            set = true;
            setFlash = 1f;
            sound(center(), SoundEvents.PLAYER_BURP, 0.55f, 0.95f);
            sound(center(), SoundEvents.ARMOR_EQUIP_TURTLE.value(), 0.7f, 0.9f);
            sound(center(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.4f, 0.6f);
            traumaNear(0.10f, 16);
            Vec3 floor = casterGround();
            for (int k = 0; k < 16; k++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double r = gauge() * (0.6 + rnd.nextDouble() * 0.5);
                Vec3 at = groundAt(floor.x + Math.cos(a) * r, floor.z + Math.sin(a) * r);
                puff(at.add(0, 0.05, 0), new Vec3(Math.cos(a) * 0.035, 0.028, Math.sin(a) * 0.035),
                        18 + rnd.nextInt(10), 0.2f * scale, 0.03f, DUST, 0.26f, 0.0014f, 0.93f);
            }
        }
        // scales are laid on the body
        if (age >= setTick && age <= plateEnd) {
            // At PLATES_PER_TICK scales per tick the PLATES cap is reached after about ten ticks;
            // later calls in the window add none.
            layScales(PLATES_PER_TICK);
            // The leather sound plays only on every third tick, and only once a scale has been
            // laid.
            if (age % PLATES_PER_TICK == 0 && !scales.isEmpty()) {
                sound(center(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.26f, 0.85f + rnd.nextFloat() * 0.25f);
            }
        }
        // glints off the laid scales
        if (age > plateEnd && age % 4 == 0 && !scales.isEmpty()) {
            Vec3 at = scaleAt(scales.get(rnd.nextInt(scales.size())));
            mote(at.add(scaleOut(at).scale(gauge() * PLATE_CLEAR)), jitter(0.008),
                    10 + rnd.nextInt(6), 0.035f * scale, WHITE, AMBER, 0f, 0.94f);
        }
        if (age == endTick) {
            sound(center(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.3f, 0.65f);
        }
        // Flashes decay every tick; the draw methods skip them below 0.03, about 16 ticks after
        // the bite at a factor of 0.8.
        biteFlash *= 0.8f;
        setFlash *= 0.86f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Refreshes the box for this render's partial time before any part reads the shell.
        frameAt(t);
        drawBite(buffer, cam, camLeft, camUp, t);
        drawScales(buffer, cam, t);
        drawBelts(buffer, cam, t);
        drawSet(buffer, cam, t);
    }

    /** Bite flash in front of the mouth: a disc, a ring and a star burst
     *  that open as the flash fades. */
    private void drawBite(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (biteFlash <= 0.03f) {
            return;
        }
        Vec3 jaw = mouth();
        Vec3 out = facing();
        // The flash opens outward as it fades, so the radius grows from 0.18 to 0.56 gauge.
        float open = 1f - biteFlash;
        float r = (float) (gauge() * (0.18 + open * 0.38)) * scale;
        Vec3 at = jaw.add(out.scale(gauge() * 0.12));
        FxGeometry.disc(buffer, cam, at, out, r, 12, WHITE, AMBER,
                0.55f * biteFlash * fade, 0f);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, out, r * 1.15f,
                0.07f * scale, AMBER, 0.50f * biteFlash * fade, 18);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 0.9f,
                0.05f * scale, 5, CREAM, WHITE, 0.30f * biteFlash * fade, t * 0.25f);
    }

    /** Draws each scale fading in, held slightly off the body along its
     *  outward direction. */
    private void drawScales(VertexConsumer buffer, Vec3 cam, float t) {
        if (scales.isEmpty()) {
            return;
        }
        double clear = gauge() * PLATE_CLEAR;
        for (Scale s : scales) {
            // Each scale fades in over PLATE_FADE_IN ticks from its birth tick; before birth the
            // value clamps to zero and the scale is skipped.
            float in = ease((t - s.born()) / PLATE_FADE_IN);
            if (in <= 0.02f) {
                continue;
            }
            float alpha = in * fade;
            Vec3 seat = scaleAt(s);
            Vec3 out = scaleOut(seat);
            Vec3 at = seat.add(out.scale(clear));
            float r = s.size() * scale;
            FxGeometry.disc(buffer, cam, at, out, r, PLATE_SIDES, CREAM, AMBER,
                    0.45f * alpha, 0.22f * alpha);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, out, r, r * 0.26f,
                    AMBER_DEEP, 0.6f * alpha, PLATE_SIDES);
        }
    }

    /** Two belt rings at the seat heights that tighten around the body. */
    private void drawBelts(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < setTick) {
            return;
        }
        // Progress runs from setTick to plateEnd; the max with 1 avoids dividing by zero if the
        // two coincide.
        float k = ease((t - setTick) / Math.max(1, plateEnd - setTick));
        // Alpha rises 1.4 times faster than the tightening, reaching full strength at k ≈ 0.71.
        float alpha = Math.min(1f, k * 1.4f) * fade;
        if (alpha <= 0.02f) {
            return;
        }
        AABB b = shell();
        Vec3 c = b.getCenter();
        // The radius tightens from 1.36 to 1.04 of the barrel radius as k goes from 0 to 1.
        double r = barrel() * (BELT_OPEN + (BELT_SHUT - BELT_OPEN) * k);
        for (int i = 0; i < BELT_SEAT.length; i++) {
            double y = b.minY + b.getYsize() * BELT_SEAT[i];
            // the upper belt sits slightly narrower
            float rr = (float) (r * (i == 0 ? 1.0 : 0.92));
            FxGeometry.ringDir(buffer, cam, c.x, y, c.z, UP, rr, 0.10f * scale,
                    AMBER, 0.42f * alpha, BELT_SEGS);
            FxGeometry.ringDir(buffer, cam, c.x, y, c.z, UP, rr, 0.04f * scale,
                    CREAM, 0.55f * alpha, BELT_SEGS);
        }
    }

    /** The set beat: two expanding ground rings at the feet. */
    private void drawSet(VertexConsumer buffer, Vec3 cam, float t) {
        if (setFlash <= 0.03f) {
            return;
        }
        Vec3 f = casterGround();
        // Both rings grow as the set flash fades, the outer from 1.1 to 3.7 barrel radii.
        float open = 1f - setFlash;
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z,
                (float) (barrel() * (1.1 + open * 2.6)), 0.22f * scale,
                AMBER, 0.50f * setFlash * fade, 26);
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z,
                (float) (barrel() * (0.8 + open * 1.5)), 0.10f * scale,
                CREAM, 0.35f * setFlash * fade, 22);
    }
}
