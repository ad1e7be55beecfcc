/*
 * Plays a timed curse effect on a target: a sigil is scribed stroke by stroke above the head, a
 * dark hand descends, grips and crushes it, then the broken mark is carried to the side of the
 * head, pinned by a red spike and left swaying. The constructor converts nominal beat positions
 * into real tick thresholds once. onTick fires sounds, particles and the crush and pin events on
 * exact ticks and keeps the crushed and pinned flags and the two decaying flash values. renderCore
 * and renderDark read that state with a fractional time to draw the mark, pin, rings and the
 * two-pass hand.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class TormentFx extends AbstractMoveFx {

    /**
     * Gold and white colour the intact sigil; grey and red replace them once the mark is crushed
     * and pinned.
     */
    private static final int SIGIL_GOLD  = 0xFFC8E07A;
    private static final int SIGIL_WHITE = 0xFFFFF4D8;
    private static final int HAND_BLACK  = 0xFF07050C;
    private static final int HAND_EDGE   = 0xFF2A1420;
    private static final int PIN_RED     = 0xFFB0272A;
    private static final int DEAD_GREY   = 0xFF4A3F46;

    /**
     * The *_N values are tick positions on a 46-tick reference timeline, which beat() rescales to
     * the real duration.
     */
    private static final int NOMINAL_TICKS = 46;

    /**
     * One sigil stroke is added every SCRIBE_STEP ticks starting at SCRIBE_START_N, for
     * MARK_STROKES strokes in all.
     */
    private static final int SCRIBE_START_N = 2;
    private static final int SCRIBE_STEP    = 2;
    private static final int HAND_N         = 16;
    private static final int GRIP_N         = 22;
    private static final int CRUSH_N        = 26;
    private static final int HAND_GONE_N    = 36;
    private static final int CARRY_N        = 30;
    private static final int PIN_N          = 32;
    private static final int HANG_N         = 38;
    private static final int END_N          = 46;

    private static final int   CHEVRONS     = 3;
    private static final int   MARK_STROKES = 7;
    // strokes that vanish once the mark has been crushed
    private static final int[] LOST         = {2, 5};
    /**
     * A fixed seed so the broken stroke offsets come out identical on every frame.
     */
    private static final long  BREAK_SEED   = 0x7A9C31L;
    /**
     * Chevron coordinates in the mark plane, in units of mark size: the apex sits 0.5 below
     * centre, the arm ends reach ±0.676 sideways and 0.094 up, and successive ranks sit RANK_STEP
     * apart along the normal.
     */
    private static final double APEX_Y      = -0.500;
    private static final double ARM_X       =  0.676;
    private static final double ARM_Y       =  0.094;
    private static final double RANK_STEP   =  0.250;

    /**
     * The finger loop runs to FINGERS inclusive, so the last index is the thumb; each digit is
     * built from JOINTS segments.
     */
    private static final int FINGERS      = 4;
    private static final int JOINTS       = 3;
    private static final int SHARD_SIDES  = 4;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Absolute tick thresholds, fixed in the constructor and compared against age in onTick and
     * against fractional time when rendering.
     */
    private final int scribeStart, handTick, gripTick, crushTick,
                      carryTick, pinTick, handGone, hangTick, endTick;

    /**
     * The number of ticks the carry glide and the pin thrust take to finish.
     */
    private final float carryLen, pinLen;

    /**
     * Both are set to 1 on their event tick and decay every tick in onTick, driving ring and disc
     * flashes.
     */
    private float  crushFlash;
    private float  pinFlash;
    /**
     * One-shot guards so the crush and pin bursts run only once, even if their tick is seen again.
     */
    private boolean crushed;
    private boolean pinned;

    /**
     * Each threshold keeps a minimum gap after the previous one. With duration 46 the values are
     * 2, 16, 22, 26, 30, 32, 36, 38, 46 with carryLen 4 and pinLen 1.98. With duration 23 the gaps
     * win: 1, 15, 18, 20, 22, 24, 26, 28, 32. The +14 after scribeStart leaves room for all seven
     * strokes, the last starting at scribeStart+12 and growing for 2 ticks.
     */
    TormentFx(Vec3 source, Entity target, Vec3 fallback, float scale, int duration) {
        super(source, target, fallback, scale, duration);

        this.scribeStart    = Math.max(1, beat(SCRIBE_START_N));
        this.handTick       = Math.max(scribeStart + 14, beat(HAND_N));
        this.gripTick       = Math.max(handTick + 3, beat(GRIP_N));
        this.crushTick      = Math.max(gripTick + 2, beat(CRUSH_N));
        this.carryTick      = Math.max(crushTick + 2, beat(CARRY_N));
        this.pinTick        = Math.max(carryTick + 2, beat(PIN_N));
        this.handGone       = Math.max(crushTick + 6, beat(HAND_GONE_N));
        this.hangTick       = Math.max(pinTick + 4, beat(HANG_N));
        this.endTick        = Math.max(hangTick + 4, beat(END_N));
        this.carryLen       = Math.max(2.0F, (hangTick - carryTick) * 0.5F);
        this.pinLen         = Math.max(1.0F, (hangTick - pinTick) * 0.33F);
    }

    /**
     * Rescales a nominal tick proportionally and rounds it. For duration 23, beat(16) =
     * round(16*23/46) = 8. The result is never below 1.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /**
     * The wider horizontal extent of the target box, floored at 0.6 so small targets still get a
     * readable mark.
     */
    private double girth() {
        return Math.max(0.6, Math.max(targetBox.getXsize(), targetBox.getZsize()));
    }

    private float markSize() {
        return (float) (girth() * 0.40);
    }

    /**
     * A point centred over the target, 0.42 girth above the top of its box.
     */
    private Vec3 crown() {
        return new Vec3(targetCenter.x, targetBox.maxY + girth() * 0.42, targetCenter.z);
    }

    /**
     * The side vector is dir rotated a quarter turn about Y, falling back to +X when dir has no
     * horizontal part. The point sits 12% of the box height below the top, 0.75 girth out to the
     * side and 0.15 girth back along dir.
     */
    private Vec3 earSide() {
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        double y = targetBox.maxY - targetBox.getYsize() * 0.12;
        return new Vec3(targetCenter.x, y, targetCenter.z)
            .add(side.scale(girth() * 0.75))
            .subtract(dir.scale(girth() * 0.15));
    }

    /**
     * The mark stays at the crown until carryTick, then glides to earSide with smoothstep easing
     * over carryLen ticks and stays there.
     */
    private Vec3 markCenter(float time) {
        if (time < carryTick) return crown();
        float k = Math.min(1.0F, (time - carryTick) / carryLen);
        return crown().lerp(earSide(), smooth(k));
    }

    /**
     * After the crush the mark shrinks linearly over 3 ticks to 66% of its size, then stays there.
     */
    private float markScale(float time) {
        if (time < crushTick) return markSize();
        float k = Math.min(1.0F, (time - crushTick) / 3.0F);
        return markSize() * (1.0F - 0.34F * k);
    }

    /**
     * Rotates the horizontal part of dir about Y by 0.035 rad per tick, so the sigil slowly turns
     * until drawMark freezes it at crushTick.
     */
    private Vec3 markNormal(float time) {
        double spin = time * 0.035;
        double c = Math.cos(spin), s = Math.sin(spin);
        Vec3 n = new Vec3(dir.x * c - dir.z * s, 0, dir.x * s + dir.z * c);
        return n.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : n.normalize();
    }

    /**
     * Zero before hangTick, then a sway whose amplitude of 0.30 rad decays with a 20-tick
     * constant. It rides on an offset that settles toward 0.16 rad with an 8-tick constant; both
     * terms start at 0, so there is no jump.
     */
    private double roll(float time) {
        if (time < hangTick) return 0.0;
        double k = (time - hangTick);
        return 0.30 * Math.exp(-k / 20.0) * Math.sin(k * 0.75)
             + 0.16 * (1.0 - Math.exp(-k / 8.0));
    }

    /**
     * Smoothstep on 0..1: 0 maps to 0, 0.5 to 0.5, 1 to 1, with zero slope at both ends.
     */
    private static float smooth(float k) {
        return k * k * (3.0F - 2.0F * k);
    }

    @Override
    protected void onTick() {
        // The start cues run once, on the first tick; the self channel lasts until 4 ticks before
        // the hand disappears.
        if (age == 1) {
            channelSelf(handGone - 4.0F);
            sound(crown(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.5F, 0.9F);
            sound(source, SoundEvents.BEACON_POWER_SELECT, 0.4F, 1.2F);
        }

        // Integer division gives the stroke index. The age >= scribeStart check keeps negative
        // offsets out, and the modulo test fires only on stroke ticks, so with scribeStart 2 the
        // bell rings at ages 2, 4, …, 14 with pitch rising 0.09 per stroke.
        int stroke = (age - scribeStart) / SCRIBE_STEP;
        if (age >= scribeStart && stroke < MARK_STROKES && (age - scribeStart) % SCRIBE_STEP == 0) {
            sound(crown(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.22F, 0.9F + stroke * 0.09F);
            for (int k = 0; k < 3; k++) {
                mote(crown().add(jitter(markSize() * 0.6)), jitter(0.02),
                    10 + rnd.nextInt(5), 0.045F * scale, SIGIL_WHITE, SIGIL_GOLD,
                    -0.001F, 0.93F);
            }
        }

        if (age == handTick) {
            sound(crown(), SoundEvents.WITHER_SHOOT, 0.45F, 0.5F);
            sound(crown(), SoundEvents.SOUL_ESCAPE.value(), 0.5F, 1.2F);
        }
        // Dark puffs drift down around the hand on every even tick while it descends and grips.
        if (age >= handTick && age < crushTick && age % 2 == 0) {
            Vec3 at = crown().add(jitter(markSize() * 1.2)).add(0, markSize() * 0.8, 0);
            puff(at, new Vec3(0, -0.02, 0).add(jitter(0.01)), 16,
                0.2F, 0.012F, HAND_EDGE, 0.30F);
        }

        if (age == gripTick) {
            sound(crown(), SoundEvents.PISTON_CONTRACT, 0.5F, 0.55F);
            sound(crown(), SoundEvents.CHAIN_PLACE, 0.35F, 0.6F);
        }

        // The crush throws 20 motes outward around the aim direction and starts the ring flash
        // drawn by renderCore.
        if (age == crushTick && !crushed) {
            crushed   = true;
            crushFlash = 1.0F;
            Vec3 at = crown();
            sound(at, SoundEvents.GLASS_BREAK, 0.85F, 0.7F);
            sound(at, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.7F, 0.6F);
            sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.6F, 0.5F);
            traumaNear(0.14F, 20);
            for (int k = 0; k < 20; k++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .add(jitter(0.5)).normalize();
                mote(at, out.scale(0.09 + rnd.nextDouble() * 0.13),
                    14 + rnd.nextInt(8), 0.05F * scale,
                    rnd.nextBoolean() ? SIGIL_GOLD : SIGIL_WHITE, DEAD_GREY,
                    0.006F, 0.94F);
            }
        }

        if (age == carryTick) {
            sound(earSide(), SoundEvents.SOUL_ESCAPE.value(), 0.35F, 1.1F);
        }

        // The pin hits the target with a cower reaction, sounds at the ear-side point and sprays
        // red motes there.
        if (age == pinTick && !pinned) {
            pinned   = true;
            pinFlash = 1.0F;
            strikeTarget(0.4F, React.COWER);
            Vec3 at = earSide();
            sound(at, SoundEvents.COPPER_HIT, 0.6F, 0.55F);
            sound(at, SoundEvents.CHAIN_HIT, 0.7F, 0.7F);
            sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.35F, 0.5F);
            traumaNear(0.10F, 18);
            for (int k = 0; k < 12; k++) {
                mote(at.add(jitter(0.12)), jitter(0.06), 12 + rnd.nextInt(6),
                    0.05F * scale, PIN_RED, DEAD_GREY, 0.005F, 0.93F);
            }
        }

        // Every 4 ticks after hangTick, grey motes fall from wherever the mark currently is.
        if (age >= hangTick && age % 4 == 0) {
            mote(markCenter(age).add(jitter(markSize() * 0.5)),
                new Vec3(0, -0.02, 0).add(jitter(0.01)), 16,
                0.035F * scale, DEAD_GREY, PIN_RED, 0.002F, 0.95F);
        }

        if (age == hangTick) {
            sound(earSide(), SoundEvents.CHAIN_PLACE, 0.30F, 0.7F);
        }
        if (age == endTick) {
            sound(earSide(), SoundEvents.BEACON_DEACTIVATE, 0.35F, 1.4F);
        }

        // Decay runs after the events, so the first rendered flash is already 0.82 or 0.84. The
        // crush ring, drawn above 0.03, lasts about 17 ticks; the pin disc, drawn above 0.04,
        // about 18.
        crushFlash *= 0.82F;
        pinFlash   *= 0.84F;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float time) {
        drawMark(buffer, cam, time);

        // The ring widens from 1.2 toward 3.6 mark sizes as crushFlash falls, and fades with it.
        if (crushFlash > 0.03F) {
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, crown(),
                markSize() * (1.2F + (1.0F - crushFlash) * 2.4F), 0.1F * scale,
                SIGIL_WHITE, 0.55F * crushFlash * fade, 22);
        }

        // Only the translucent red glow of the hand is drawn here; its solid black body comes from
        // renderDark in the same time window.
        if (time >= pinTick) drawPin(buffer, cam, time);
        if (time >= handTick && time < handGone) drawHand(buffer, cam, time, false);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float time) {
        // The same window as in renderCore, so both hand passes appear and vanish together.
        if (time < handTick || time >= handGone) return;
        drawHand(fog, cam, time, true);
    }

    private void drawMark(VertexConsumer buffer, Vec3 cam, float time) {
        // The count of strokes begun so far, from fractional time. With scribeStart 2 and time
        // 5.0, floor(1.5)+1 = 2 strokes, capped at MARK_STROKES.
        int shown = (int) Math.floor((time - scribeStart) / (float) SCRIBE_STEP) + 1;
        if (shown <= 0) return;
        shown = Math.min(MARK_STROKES, shown);

        Vec3  center = markCenter(time);
        float size   = markScale(time);
        // After the crush the normal is frozen at its crushTick value, so the broken mark stops
        // spinning and the pin, which uses the same normal, lines up with it.
        Vec3  normal = crushed ? markNormal(crushTick) : markNormal(time);
        // Builds an orthonormal frame on the mark plane, with +X as fallback when the normal is
        // parallel to UP.
        Vec3  right  = UP.cross(normal);
        right = right.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : right.normalize();
        Vec3  up     = normal.cross(right).normalize();
        double rl    = roll(time);

        boolean broke = crushed;
        float alpha   = (broke ? 0.55F : 0.85F) * fade;
        int line = broke ? DEAD_GREY : SIGIL_GOLD;
        int hot  = broke ? PIN_RED   : SIGIL_WHITE;

        // Re-seeded each frame so every stroke gets the same break offset on every frame.
        Random rng = new Random(BREAK_SEED);

        for (int i = 0; i < shown; i++) {
            double ox = 0.0, oy = 0.0, twist = 0.0, depth = 0.0;
            // All four values are drawn before a lost stroke is skipped, so each stroke uses
            // exactly four numbers and the later offsets do not shift.
            if (broke) {
                ox    = (rng.nextDouble() - 0.5) * 0.22;
                oy    = (rng.nextDouble() - 0.5) * 0.22;
                twist = (rng.nextDouble() - 0.5) * 0.30;
                depth = (rng.nextDouble() - 0.5) * 0.30;
                if (isLost(i)) continue;
            }

            // Each stroke grows over 2 ticks from its own start. At time 5.0, stroke 1 gives
            // (5-2-2)/2 = 0.5.
            float grow = Math.min(1.0F, (time - scribeStart - i * SCRIBE_STEP) / 2.0F);
            if (grow <= 0.0F) continue;

            // Stroke 0 is a shard along the normal through the mark, from 0.55 sizes behind the
            // centre to 1.30 sizes long at full growth, capped by a half-sphere.
            if (i == 0) {
                Vec3 base = center.add(normal.scale(size * (-0.55 + depth)));
                Vec3 tip  = base.add(normal.scale(size * 1.30 * grow));
                FxGeometry.shard(buffer, cam, base, tip, size * 0.12F, line, hot, alpha);
                FxGeometry.sphereBand(buffer, cam, base, normal, size * 0.09F,
                    -1.5708F, 1.5708F, 1, 6,
                    hot, line, alpha * 0.9F, alpha * 0.9F);
            } else {
                // Strokes 1 to 6 pair up into three ranks 0,0,1,1,2,2; odd indices draw the left
                // arm (-1), even ones the right. Each rank shrinks by 18%, so ck is 1.0, 0.82 and
                // 0.64.
                int rank = (i - 1) / ARM_LINES;
                int arm  = (i - 1) % ARM_LINES == 0 ? -1 : 1;
                double ck = 1.0 - 0.18 * rank;
                // Ranks sit at -0.25, 0 and +0.25 sizes along the normal, plus the break depth
                // once crushed.
                Vec3 plane = center.add(normal.scale(size * (((rank - 1) * RANK_STEP) + depth)));
                Vec3 apex = markPoint(plane, right, up, size, rl + twist,
                    0.0 + ox, APEX_Y * ck + oy);
                Vec3 end  = markPoint(plane, right, up, size, rl + twist,
                    arm * ARM_X * ck + ox, ARM_Y * ck + oy);
                // The arm grows from the apex toward its end in proportion to grow.
                Vec3 to   = apex.add(end.subtract(apex).scale(grow));
                FxGeometry.cylinder(buffer, cam, apex, to, size * 0.055F, size * 0.042F, 4,
                    line, hot, alpha, alpha);
                FxGeometry.sphereBand(buffer, cam, apex, normal, size * 0.075F,
                    -1.5708F, 1.5708F, 1, 6,
                    hot, line, alpha * 0.9F, alpha * 0.9F);
            }
        }
    }

    /**
     * True for the indices listed in LOST, which drawMark skips once the mark is broken.
     */
    private static boolean isLost(int index) {
        for (int k : LOST) if (k == index) return true;
        return false;
    }

    // rotates (px, py) by rl inside the mark plane, scaled by s
    private static Vec3 markPoint(Vec3 c, Vec3 right, Vec3 up, float s,
                                  double rl, double px, double py) {
        // With rl = π/2, the point (1, 0) lands at c + up*s.
        double cs = Math.cos(rl), sn = Math.sin(rl);
        double x = px * cs - py * sn;
        double y = px * sn + py * cs;
        return c.add(right.scale(x * s)).add(up.scale(y * s));
    }

    /**
     * Two strokes per chevron rank: a left arm, then a right arm.
     */
    private static final int ARM_LINES   = 2;

    private void drawHand(VertexConsumer buffer, Vec3 cam, float time, boolean darkPass) {
        // drop goes 0→1 from handTick to gripTick and close 0→1 from gripTick to crushTick. leave
        // starts at crushTick and would reach 1 at handGone, but both callers stop before that.
        float drop  = Math.min(1.0F, (time - handTick) / (float) (gripTick - handTick));
        float close = Math.max(0.0F, Math.min(1.0F, (time - gripTick) / (float) (crushTick - gripTick)));
        float leave = Math.max(0.0F, (time - crushTick) / (float) (handGone - crushTick));
        // The fingers uncurl as the hand leaves: at leave 1, open is 0.35.
        float open  = 1.0F - 0.65F * leave;

        float size = markSize();
        Vec3  c    = crown();
        // The palm starts 3.35 sizes above the crown, eases down to 0.55, then rises 2.4 sizes
        // more as it leaves.
        double lift = size * (2.8 * (1.0F - smooth(drop)) + 0.55) + size * 2.4 * leave;
        Vec3 palm = c.add(0, lift, 0);

        // Horizontal forward and sideways axes from dir's yaw; if dir has no horizontal part,
        // atan2 gives 0 and forward is +X.
        double yaw = Math.atan2(dir.z, dir.x);
        Vec3 fwd   = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        Vec3 side  = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 down  = new Vec3(0, -1, 0);

        // The dark pass is nearly opaque and the glow pass faint; both fade out with leave, and
        // nearly invisible frames are skipped.
        float alpha = (darkPass ? 0.92F : 0.22F) * (1.0F - leave) * fade;
        if (alpha <= 0.02F) return;

        if (darkPass) {
            // Only the dark pass draws the palm body.
            FxGeometry.boulder(buffer, cam, palm, size * 0.80F, size * 0.16F, size * 0.62F,
                0.14F, 0x51B0A7L, yaw, HAND_BLACK, HAND_EDGE, alpha);
        }

        for (int f = 0; f <= FINGERS; f++) {
            boolean thumb = f == FINGERS;
            Vec3 at;
            Vec3 heading;
            if (thumb) {
                at = palm.add(side.scale(-size * 0.70)).add(fwd.scale(-size * 0.10));
                heading = side.scale(0.82).add(fwd.scale(0.57)).normalize();
            } else {
                // Finger roots are spread across the palm at -0.63, -0.21, 0.21 and 0.63 sizes.
                double off = (f - (FINGERS - 1) / 2.0) * size * 0.42;
                at = palm.add(fwd.scale(size * 0.62)).add(side.scale(off));
                heading = fwd;
            }

            for (int j = 0; j < JOINTS; j++) {
                // Each segment is 24% shorter than the last; a finger runs 0.36, 0.27, 0.19 sizes.
                double len = size * (thumb ? 0.30 : 0.36) * (1.0 - j * 0.24);
                // 0.16 rad of rest curl plus grip curl, which is full at close 1 and relaxes
                // through open.
                double bend = 0.16 + close * open * (thumb ? 0.48 : 0.55);
                Vec3 step = heading.scale(Math.cos(bend)).add(down.scale(Math.sin(bend))).normalize();
                Vec3 next = at.add(step.scale(len));

                float r0 = size * (0.115F - j * 0.022F);
                float r1 = size * (0.105F - j * 0.022F);
                // The dark pass draws solid black segments with knuckle caps; the core pass draws
                // a slightly wider red-to-edge sheath around them.
                if (darkPass) {
                    FxGeometry.cylinder(buffer, cam, at, next, r0, r1, 5,
                        HAND_BLACK, HAND_BLACK, alpha, alpha);
                    FxGeometry.sphereBand(buffer, cam, at, step, r0 * 1.15F,
                        -1.5708F, 1.5708F, 1, 6,
                        HAND_EDGE, HAND_BLACK, alpha, alpha);
                } else {
                    FxGeometry.cylinder(buffer, cam, at, next, r0 * 1.10F, r1 * 1.10F, 5,
                        PIN_RED, HAND_EDGE, alpha, alpha * 0.6F);
                }
                // Each segment starts where the last ended and tilts further down, so the curl
                // builds along the digit.
                heading = step;
                at = next;
            }
        }
    }

    private void drawPin(VertexConsumer buffer, Vec3 cam, float time) {
        // k goes 0→1 over pinLen ticks after pinTick.
        float k  = Math.min(1.0F, (time - pinTick) / pinLen);
        Vec3 center = markCenter(time);
        Vec3 normal = markNormal(crushTick);
        float size  = markScale(time);

        // The spike's back end slides from 2.2 to 0.6 sizes in front of the mark while its tip
        // moves from the centre to 0.55 sizes through it.
        Vec3 from = center.add(normal.scale(size * (2.2 - 1.6 * k)));
        Vec3 to   = center.subtract(normal.scale(size * 0.55 * k));

        float alpha = fade * (0.85F + 0.15F * pinFlash);
        FxGeometry.shard(buffer, cam, from, to, size * 0.10F, PIN_RED, SIGIL_WHITE, alpha);
        FxGeometry.sphereBand(buffer, cam, from, normal, size * 0.14F,
            -1.5708F, 1.5708F, 2, 6,
            PIN_RED, DEAD_GREY, alpha * 0.8F, alpha * 0.8F);
        // An expanding disc on the mark plane that fades as pinFlash decays.
        if (pinFlash > 0.04F) {
            FxGeometry.disc(buffer, cam, center, normal,
                size * (0.6F + 1.6F * (1.0F - pinFlash)), 14,
                PIN_RED, SIGIL_WHITE, 0.35F * pinFlash * fade, 0.0F);
        }
    }
}
