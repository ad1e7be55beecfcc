package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Memento: a cage of posts stands around the caster and strands drain from it into a keepsake
 * above their head. The keepsake is carried in an arc to the target, opens above it and pours
 * down, while two press waves crumple the target into the ground. The cage posts then go out
 * one by one.
 */
final class MementoFx extends AbstractMoveFx {

    // Palette.
    private static final int GOLD = 0xFFFFD98A;        // gold motes and rings
    private static final int PALE_GOLD = 0xFFFFF3CE;   // pale highlight
    private static final int WARM = 0xFFFFB44A;        // warm keepsake glow
    private static final int GREY = 0xFF97A0AA;        // cage grey
    private static final int SHELL = 0xFF3A3222;       // keepsake shell
    private static final int SHELL_DARK = 0xFF191409;  // darkest shell fold
    private static final int PRESS = 0xFF231E28;       // press wave shadow

    // Nominal beats out of 54 ticks; scaled to the actual duration.
    private static final int NOMINAL = 54;
    private static final int DRAIN_N = 16;   // cage drains into the keepsake
    private static final int CROSS_N = 32;   // keepsake crosses to the target
    private static final int FLOOD_N = 44;   // the pour floods and presses
    private static final int OUT_N = 54;     // cage released, effect ends

    private static final int STRANDS = 10;
    private static final int STRAND_POINTS = 6;
    private static final int TRAIL_POINTS = 7;
    private static final int CAGE_POSTS = 8;
    private static final int POUR_RIBBONS = 3;
    private static final int POUR_POINTS = 6;
    private static final int SEAM_STRUTS = 10;

    private static final float WAVE_LIFE = 12f;      // rendered ticks a press wave lives
    private static final double LIFT = 0.05;          // keeps floor geometry off the ground

    private final int drainEnd;    // last drain tick
    private final int crossEnd;    // keepsake arrives above the target
    private final int floodEnd;    // the pour ends
    private final int endAt;       // the tail ends; FX done
    private final int[] waveAt = new int[2];
    private final double[] strandYaw = new double[STRANDS];
    private final double[] strandTop = new double[STRANDS];
    private final int[] strandStart = new int[STRANDS];
    private final int[] postOut = new int[CAGE_POSTS];

    private Vec3 userStand;     // ground point under the caster; the cage stands here
    private double floorY;      // floor height under the target
    private double userHeight;
    private float open;         // 0 closed keepsake -> 1 fully opened
    private float landed;       // keepsake-arrival flash, decays per tick

    MementoFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        drainEnd = beat(DRAIN_N);
        // Beats are spaced by at least this gap, so short durations keep each phase visible. With
        // duration 54 the gap is max(4, 6) = 6 ticks. With duration 16, beat() gives drain 5,
        // cross 9 and flood 13, which the gap floors push to 5, 9 and 13 at minimum (gap 4).
        int gap = Math.max(4, this.duration / 8);
        // The max() keeps crossEnd strictly after drainEnd. The cross phase divides by (crossEnd -
        // drainEnd), so it must never be zero.
        crossEnd = Math.max(drainEnd + gap, beat(CROSS_N));
        // This likewise keeps floodEnd after crossEnd. outline() divides by (floodEnd - drainEnd),
        // which stays positive because of this and the line above.
        floodEnd = Math.max(crossEnd + gap, beat(FLOOD_N));
        // The tail lasts at least max(3, duration/10) ticks past the pour. At 54 ticks that is
        // floodEnd + 5 = 49 against beat(54) = 54, so the nominal end wins.
        endAt = Math.max(floodEnd + Math.max(3, this.duration / 10), beat(OUT_N));
        // Two press waves land across the pour.
        waveAt[0] = crossEnd + 2;
        // The second wave lands about halfway through the pour, but never sooner than 5 ticks
        // after arrival. At 54 ticks that is 32 + max(5, 12/2 + 1) = 39. With a short pour it can
        // fall after floodEnd, and then onTick never strikes it, because the wave loop only runs
        // while age <= floodEnd.
        waveAt[1] = crossEnd + Math.max(5, (floodEnd - crossEnd) / 2 + 1);
        floorY = targetBox.minY;
        standUser();
        for (int i = 0; i < STRANDS; i++) {
            strandYaw[i] = (Math.PI * 2 / STRANDS) * i + rnd.nextDouble() * 0.3;
            strandTop[i] = 0.45 + rnd.nextDouble() * 0.5;
            // Strand start ticks are staggered across the drain from tick 1. At 54 ticks drainEnd
            // is 16, so strand i starts at 1 + i*8/10, giving 1, 1, 2, 3, 4, 5, 5, 6, 7, 8.
            // Integer division happens after the multiply, so the spacing stays spread out.
            strandStart[i] = 1 + i * Math.max(1, drainEnd - 8) / STRANDS;
        }
        // The posts go out across at least 8 ticks, even if that runs past endAt.
        int releaseSpan = Math.max(8, endAt - floodEnd - 3);
        for (int p = 0; p < CAGE_POSTS; p++) {
            // Post p goes out at floodEnd + 1 + p*span/8. At 54 ticks the span is max(8, 54-44-3)
            // = 8, so one post goes out per tick from 45 to 52.
            postOut[p] = floodEnd + 1 + p * releaseSpan / CAGE_POSTS;
        }
    }

    /** The ground under the caster, kept within reach below the source. */
    private void standUser() {
        double reach = Math.max(1.0, bodyWidth() * 1.2);
        // The stand height is clamped between source.y - reach and source.y - 0.4. The target's
        // floor is used only when it falls inside that range, so the cage never drops far below
        // the caster or sits at their feet.
        double stand = Math.max(source.y - reach, Math.min(targetBox.minY, source.y - 0.4));
        userStand = new Vec3(source.x, stand, source.z);
        // The height is measured from the stand point to the source plus 0.4, then clamped to
        // 1.2..6 blocks. Cage, keepsake and strands all scale from it.
        userHeight = Math.min(6.0, Math.max(1.2, source.y - stand + 0.4));
    }

    /** Rescale an authored nominal tick to the caster's fixed duration. */
    private int beat(int nominal) {
        // The multiply happens as int before the float divide, so nominal*duration must fit an
        // int. The result is never below 1, so the phase maths never divides by a zero drainEnd.
        return Math.max(1, Math.round(nominal * this.duration / (float) OUT_N));
    }

    private double bodyWidth() {
        return Math.max(0.8, targetBox.getSize());
    }

    private double bodyHeight() {
        return Math.max(0.8, targetBox.getYsize());
    }

    /** Cage radius about the user's ground point, scaled to their height (min ~0.45 blocks). */
    private double cageHalf() {
        return Math.max(0.45, userHeight * 0.42);
    }

    /** The keepsake's birth point above the caster's stand point. */
    private Vec3 born() {
        return userStand.add(0, 0.05 + keepsakeSize() * 1.1, 0);
    }

    /** The keepsake's resting point above the target. */
    private Vec3 handedTo() {
        double weight = bodyHeight();
        return new Vec3(targetCenter.x, targetBox.maxY + weight * 0.42, targetCenter.z);
    }

    /** Keepsake radius, scaled to the user's height. */
    private float keepsakeSize() {
        return (float) Math.max(0.22, userHeight * 0.17);
    }

    /** Clamped 0..1 drain progress. */
    private float paid(float age) {
        // drainEnd is at least 1 (see beat), so the division is defined. Before tick 1 this reads
        // 0.
        return Math.min(1f, Math.max(0f, age / drainEnd));
    }

    /** Keepsake position: born above the user, carried in a heavy arc to the target. */
    private Vec3 keepsakeAt(float age) {
        if (age <= drainEnd) return born();
        // (crossEnd - drainEnd) is at least the gap of 4, so there is no division by zero. k
        // clamps to 1 after arrival, so the keepsake then rests at handedTo().
        float k = Math.min(1f, (age - drainEnd) / (crossEnd - drainEnd));
        // Smoothstep gives zero speed at both ends, so it leaves the caster and settles over the
        // target without a jolt.
        float ease = k * k * (3 - 2 * k);
        Vec3 flat = born().lerp(handedTo(), ease);
        // sin(ease*pi) is 0 at both ends, so the arc lifts by up to max(1, 0.9*height) mid-flight
        // and adds nothing at the endpoints.
        double rise = Math.sin(ease * Math.PI) * Math.max(1.0, userHeight * 0.9);
        return flat.add(0, rise, 0);
    }

    /** Cage opacity: full at start, fading through the drain and pour, then a dim hold. */
    private float outline(float age) {
        if (age <= drainEnd) return 1.0f - 0.5f * paid(age);
        // The opacity continues from 0.5 at the end of the drain down to 0.32 at the end of the
        // pour, which matches the tail hold with no jump.
        if (age <= floodEnd) return 0.5f - 0.18f * Math.min(1f, (age - drainEnd) / (floodEnd - drainEnd));
        return 0.32f;
    }

    /** Pour strength: 0 closed -> 1 flooding -> 0 spent. */
    private float pour(float age) {
        if (age <= crossEnd) return 0f;
        // The ramp reaches full strength two ticks before floodEnd. Max(1, ...) guards a zero or
        // negative span.
        float k = Math.min(1f, (age - crossEnd) / Math.max(1, floodEnd - crossEnd - 2));
        // After floodEnd the pour fades to 0 by endAt. Before floodEnd the term exceeds 1 and is
        // clamped, so only k matters then.
        float out = Math.min(1f, Math.max(0f, 1f - (age - floodEnd) / Math.max(2, endAt - floodEnd)));
        return k * out;
    }

    @Override
    protected void onMissed() {
        // On a miss, the floor only ever moves down, so the pour foot and the wave shadows never
        // rise off the ground.
        floorY = Math.min(floorY, targetBox.minY);
    }

    @Override
    protected void onTick() {
        // The flash decays every tick. It is set to 1 only on the first tick after arrival.
        landed *= 0.88f;
        if (age <= drainEnd) {
            floorY = Math.min(floorY, targetBox.minY);
            // The stand point is recomputed only during the drain. Afterwards the cage stays where
            // the caster stood.
            standUser();           // keep the cage under the caster
            gatherSelf(0.3f + paid(age) * 0.4f);
            if (age == 1) {
                channelSelf(crossEnd);
                sound(userStand, SoundEvents.SOUL_ESCAPE.value(), 0.35f, 0.9f);
                sound(userStand, SoundEvents.AMETHYST_BLOCK_PLACE, 0.4f, 0.8f);
            }
            if (age % 4 == 0) {
                sound(userStand, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.18f, 0.7f + paid(age) * 0.5f);
            }
            // Gold motes drift down the cage walls.
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = MoveFxDraw.onFlatRing(userStand, (float) cageHalf(), a)
                        .add(0, userHeight * (0.2 + rnd.nextDouble() * 0.75), 0);
                mote(at, new Vec3(0, -0.07 - rnd.nextDouble() * 0.05, 0), 12, 0.045f,
                        GOLD, PALE_GOLD, 0.004f, 0.95f);
            }
            return;
        }

        // Keepsake crossing to the target.
        if (age <= crossEnd) {
            // This one-shot departure cue fires on the first cross tick.
            if (age == drainEnd + 1) {
                thrustSelf(0f);
                sound(born(), SoundEvents.ALLAY_ITEM_GIVEN, 0.4f, 0.9f);
                sound(born(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.3f, 1.2f);
            }
            if (age % 6 == 0) {
                // The bell pitch drops from 1.3 toward 0.8 as the keepsake nears the target.
                float fall = (float) (age - drainEnd) / (crossEnd - drainEnd);
                sound(keepsakeAt(age), SoundEvents.NOTE_BLOCK_BELL.value(), 0.14f, 1.3f - 0.5f * fall);
            }
            mote(keepsakeAt(age).add(jitter(keepsakeSize() * 0.8)),
                    new Vec3(0, -0.02, 0).add(jitter(0.01)), 14, 0.04f, GOLD, WARM, 0.002f, 0.96f);
            return;
        }
        // Arrival: this runs once, on the first tick after the cross phase ends.
        if (age == crossEnd + 1) {
            landed = 1f;
            Vec3 handed = handedTo();
            sound(handed, SoundEvents.GLASS_PLACE, 0.4f, 0.7f);
            sound(handed, SoundEvents.BEACON_POWER_SELECT, 0.3f, 1.1f);
        }

        // Pour: the keepsake opens over the target and two waves press it down.
        if (age <= floodEnd) {
            // The keepsake opens fully over the first third of the pour. The divisor is kept at
            // least 1.
            open = Math.min(1f, (age - crossEnd) / (float) Math.max(1, (floodEnd - crossEnd) / 3));
            pressTarget(0.4f);
            if (age % 2 == 0) {
                mote(onTargetBody(), new Vec3(0, -0.06, 0).add(jitter(0.02)), 12, 0.045f,
                        PALE_GOLD, GOLD, 0.003f, 0.95f);  // motes sinking over the target
            }
            for (int w = 0; w < waveAt.length; w++) {
                // Waves fire on an exact tick match. A wave whose tick is later than floodEnd is
                // never struck here.
                if (age == waveAt[w]) {
                    strikeTarget(w == 0 ? 0.5f : 0.3f, AbstractMoveFx.React.CRUMPLE);
                    sound(ground(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.45f, 0.55f - w * 0.05f);
                    sound(ground(), w == 0 ? SoundEvents.ANVIL_LAND : SoundEvents.STONE_BREAK, 0.3f,
                            0.6f - w * 0.05f);
                    sound(ground(), SoundEvents.GRAVEL_BREAK, 0.28f, 0.7f);
                    traumaNear(w == 0 ? 0.1f : 0.07f, 22.0);
                    // Dust rolling out from under the target.
                    for (int i = 0; i < 10; i++) {
                        double a = rnd.nextDouble() * Math.PI * 2;
                        Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                        puff(ground().add(out.scale(bodyWidth() * 0.4)).add(0, 0.12, 0),
                                out.scale(0.1 + rnd.nextDouble() * 0.06),
                                24 + rnd.nextInt(10), 0.34f, 0.05f, PRESS, 0.3f);
                    }
                }
            }
            return;
        }

        // Tail: the cage posts go out one by one and the keepsake closes.
        for (int i = 0; i < CAGE_POSTS; i++) {
            // Each post's out-sound fires on the tick it starts fading in drawCage.
            if (age == postOut[i]) sound(userStand, SoundEvents.NOTE_BLOCK_BIT.value(), 0.14f, 1.7f + 0.1f * i);
        }
        if (age == floodEnd + 1) {
            sound(userStand, SoundEvents.NOTE_BLOCK_BASS.value(), 0.3f, 0.5f);
            sound(userStand, SoundEvents.GLASS_PLACE, 0.2f, 0.6f);
        }
        if (age % 3 == 0) {
            mote(userStand.add(jitter(cageHalf() * 0.8)).add(0, userHeight * rnd.nextDouble() * 0.7, 0),
                    new Vec3(0, 0.02, 0), 16, 0.035f, GREY, PALE_GOLD, -0.001f, 0.97f);
        }
        // The keepsake closes by 0.03 per tick, so it takes about 33 ticks to close from fully
        // open. It may still be partly open when the effect ends.
        open = Math.max(0f, open - 0.03f);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        drawCage(buffer, cam, camLeft, camUp, age);
        // Strands are drawn one tick past the drain so their fray fade, which reaches 0 at
        // drainEnd + 2, has a frame to show.
        if (age <= drainEnd + 1) drawStrands(buffer, cam, camLeft, camUp, age);
        drawKeepsakeLight(buffer, cam, camLeft, camUp, age);
        drawPour(buffer, cam, camLeft, camUp, age);
    }

    /** Strands drawn from the cage walls into the keepsake during the drain. */
    private void drawStrands(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        Vec3 into = born();
        double hw = cageHalf();
        Vec3[] pts = new Vec3[STRAND_POINTS];
        for (int i = 0; i < STRANDS; i++) {
            // Each strand grows from the wall to the keepsake over 5 ticks from its own start.
            float k = (age - strandStart[i]) / 5f;
            if (k <= 0f) continue;
            float run = Math.min(1f, k);
            // This fade is 1 through the drain, then reaches 0 two ticks after it.
            float fray = Math.min(1f, Math.max(0f, 1f - (age - drainEnd) / 2f));  // fades out right after the drain
            Vec3 from = userStand.add(Math.cos(strandYaw[i]) * hw, userHeight * strandTop[i],
                    Math.sin(strandYaw[i]) * hw);
            for (int p = 0; p < STRAND_POINTS; p++) {
                // Points spread along the grown part only, so a young strand is a short stub from
                // the wall.
                double u = (p / (double) (STRAND_POINTS - 1)) * run;
                Vec3 straight = from.lerp(into, u);
                double bow = Math.sin(u * Math.PI) * hw * 0.45;  // bow outward
                pts[p] = straight.add(Math.cos(strandYaw[i]) * bow, 0, Math.sin(strandYaw[i]) * bow);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    (float) (userHeight * 0.035), (float) (userHeight * 0.09),
                    GREY, PALE_GOLD, 0.22f * fray * fade, 0.85f * fray * fade);
        }
    }

    /** The cage of posts, cross bars and hoops around the caster. */
    private void drawCage(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        float base = outline(age) * fade;
        if (base <= 0.02f) return;
        double hw = cageHalf();
        // Slow flicker on the hoops.
        double flicker = 0.82 + 0.18 * Math.sin(age * 0.26);

        float rod = (float) (userHeight * 0.045);
        Vec3[] bottom = new Vec3[CAGE_POSTS];
        Vec3[] top = new Vec3[CAGE_POSTS];
        float[] alpha = new float[CAGE_POSTS];
        int live = 0;
        for (int i = 0; i < CAGE_POSTS; i++) {
            float a = base;
            // A post fades linearly to nothing over 3 ticks from its out tick.
            if (age >= postOut[i]) a *= Math.max(0f, 1f - (age - postOut[i]) / 3f);  // post goes out
            alpha[i] = a;
            double ang = (Math.PI * 2 / CAGE_POSTS) * i + Math.PI / 4;
            bottom[i] = userStand.add(Math.cos(ang) * hw, 0.05, Math.sin(ang) * hw);
            top[i] = userStand.add(Math.cos(ang) * hw * 0.62, userHeight * 0.95, Math.sin(ang) * hw * 0.62);
            // The end positions are still filled in for faded posts, because the cross bars below
            // index them.
            if (a <= 0.02f) continue;
            live++;
            FxGeometry.cylinder(buffer, cam, bottom[i], top[i], rod, rod * 0.6f, 5,
                    GREY, PALE_GOLD, 0.6f * a, 0.25f * a);
        }
        // With every post out, the bars and hoops are skipped too.
        if (live == 0) return;
        // Cross bars between neighbouring live posts.
        for (int i = 0; i < CAGE_POSTS; i++) {
            // Wraps so the last post links back to the first.
            int j = (i + 1) % CAGE_POSTS;
            float a = Math.min(alpha[i], alpha[j]);
            if (a <= 0.02f) continue;
            FxGeometry.cylinder(buffer, cam, top[i], bottom[j], rod * 0.5f, rod * 0.5f, 4,
                    GREY, GREY, 0.3f * a, 0.3f * a);
            FxGeometry.cylinder(buffer, cam, top[j], bottom[i], rod * 0.5f, rod * 0.5f, 4,
                    GREY, GREY, 0.3f * a, 0.3f * a);
        }
        // Floor ring, a mid-height band, and a summit hoop.
        float hoop = base * (live / (float) CAGE_POSTS) * (float) flicker;
        float band = (float) (hw * 0.16);
        FxGeometry.ring(buffer, cam, userStand.x, userStand.y + LIFT + 0.01, userStand.z,
                (float) hw, band, GREY, 0.4f * hoop, 18);
        FxGeometry.ring(buffer, cam, userStand.x, userStand.y + userHeight * 0.45, userStand.z,
                (float) (hw * 0.95), band * 0.86f, GREY, 0.34f * hoop, 18);
        FxGeometry.ring(buffer, cam, userStand.x, userStand.y + userHeight * 0.9, userStand.z,
                (float) (hw * 0.7), band * 0.72f, PALE_GOLD, 0.3f * hoop, 16);
    }

    /** The keepsake: a glowing capsule whose halves part as it opens. */
    private void drawKeepsakeLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                                   Vector3f camUp, float age) {
        // The keepsake is hidden before tick 1 and once the tail has ended.
        if (age < 1f || age > endAt) return;
        float grow = Math.min(1f, paid(age));
        // The keepsake is skipped while it is still too small to see, early in the drain.
        if (grow <= 0.05f) return;
        Vec3 at = keepsakeAt(age);
        float r = keepsakeSize() * grow;
        float spin = age * 0.09f;
        float gap = r * (0.12f + open * 1.5f);  // halves part as it opens
        FxGeometry.cylinder(buffer, cam, at.subtract(0, gap * 0.5, 0), at.add(0, gap * 0.5, 0),
                r * 1.02f, r * 1.02f, 12, WARM, PALE_GOLD, (0.55f + 0.4f * open) * fade, (0.55f + 0.4f * open) * fade);
        FxGeometry.ring(buffer, cam, at.x, at.y, at.z, r * 1.25f, r * 0.22f,
                GOLD, (0.5f + 0.3f * open) * fade, 18);
        float lit = (0.35f + 0.35f * open) * fade;
        FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0),
                r * (0.88f + open * 0.55f), -0.62f, 0.62f, 2, 14, WARM, PALE_GOLD, lit * 0.85f, lit * 1.3f);
        for (int i = 0; i < 10; i++) {  // spinning needles around the rim
            double ang = spin + i * (Math.PI * 2 / 10);
            double c = Math.cos(ang) * r * 1.05, s = Math.sin(ang) * r * 1.05;
            Vec3 lo = at.add(c, -gap * 0.5, s), hi = at.add(c * 1.14, gap * 0.5, s * 1.14);
            FxGeometry.cylinder(buffer, cam, lo, hi, r * 0.1f, r * 0.05f, 4, GOLD, PALE_GOLD,
                    lit * 1.3f, lit * 0.6f);
        }
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                0.2f, 0.06f, 5, PALE_GOLD, GOLD, 0.26f * fade, spin);
        // Light tail while crossing.
        if (age > drainEnd && age <= crossEnd + 2) {
            Vec3[] trail = new Vec3[TRAIL_POINTS];
            for (int t = 0; t < trail.length; t++)
                trail[t] = keepsakeAt(Math.max(drainEnd, age - t * 1.6f));
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, trail, r * 0.5f, 0.01f,
                    PALE_GOLD, GOLD, 0.5f * fade, 0.0f);
        }
        if (landed > 0.03f) {
            // The arrival ring grows from 1.5r to 4.5r as the flash decays.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at,
                    r * (1.5f + (1f - landed) * 3f), r * 0.18f, PALE_GOLD, 0.5f * landed * fade, 20);
        }
    }

    /** The pour from the opened keepsake down to the target's floor. */
    private void drawPour(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        float p = pour(age);
        if (p <= 0.02f) return;
        // The pour starts just below the keepsake, which by then rests over the target.
        Vec3 top = keepsakeAt(age).subtract(0, keepsakeSize() * 0.6, 0);
        Vec3 foot = new Vec3(targetCenter.x, floorY + 0.05, targetCenter.z);
        float wide = (float) (bodyWidth() * 0.75);
        // Outer column widening to the floor, plus a thinner inner one.
        FxGeometry.cylinder(buffer, cam, top, foot, keepsakeSize() * 0.9f, wide, 16,
                PALE_GOLD, GOLD, 0.45f * p * fade, 0.1f * p * fade);
        FxGeometry.cylinder(buffer, cam, top, foot, keepsakeSize() * 0.4f, wide * 0.55f, 12,
                PALE_GOLD, WARM, 0.3f * p * fade, 0.06f * p * fade);
        // Turning ribbons spiral down the column.
        Vec3[] pts = new Vec3[POUR_POINTS];
        for (int s = 0; s < POUR_RIBBONS; s++) {
            double ang = (Math.PI * 2 / POUR_RIBBONS) * s + age * 0.04;
            for (int i = 0; i < POUR_POINTS; i++) {
                double u = i / (double) (POUR_POINTS - 1);
                // The spiral radius widens linearly from the keepsake's width at the top to the
                // pour's width at the floor.
                double r = keepsakeSize() * 0.9 + (wide - keepsakeSize() * 0.9) * u;
                double slip = age * 0.05 + s * 0.3 + u;
                pts[i] = top.lerp(foot, u).add(Math.cos(ang + slip * 0.6) * r, 0,
                        Math.sin(ang + slip * 0.6) * r);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, wide * 0.1f, wide * 0.03f,
                    PALE_GOLD, GOLD, 0.6f * p * fade, 0.0f);
        }
        // Ring and disc where the pour meets the floor.
        FxGeometry.ring(buffer, cam, foot.x, foot.y, foot.z, wide * 1.05f, 0.18f,
                GOLD, 0.4f * p * fade, 26);
        FxGeometry.disc(buffer, cam, foot.add(0, 0.01, 0), new Vec3(0, 1, 0),
                wide * 0.9f, 20, WARM, GOLD, 0.16f * p * fade, 0.0f);
    }

    /** Dark pass: the keepsake's shell halves and the press waves' floor shadows. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        float grow = Math.min(1f, paid(age));
        // The shell follows the same visibility rules as the keepsake light, so the two passes
        // stay in step.
        if (grow > 0.05f && age <= endAt) {
            Vec3 at = keepsakeAt(age);
            float r = keepsakeSize() * grow;
            float gap = r * (0.15f + open * 1.6f);
            double tilt = open * 0.5;  // halves tilt apart as it opens
            Vec3 lean = new Vec3(Math.cos(age * 0.09) * tilt, 0, Math.sin(age * 0.09) * tilt);
            Vec3 upBase = at.add(0, gap, 0), dnBase = at.subtract(0, gap, 0);
            FxGeometry.shard(fog, cam, upBase, upBase.add(lean).add(0, r * 0.7, 0), r * 1.15f,
                    SHELL, SHELL_DARK, 0.92f * fade);
            FxGeometry.shard(fog, cam, dnBase, dnBase.subtract(lean).subtract(0, r * 0.7, 0), r * 1.15f,
                    SHELL, SHELL_DARK, 0.92f * fade);
        }
        for (int w = 0; w < waveAt.length; w++) {
            float since = age - waveAt[w];
            // A shadow exists only during its own 12 rendered ticks after its wave tick. This runs
            // independently of onTick, so a wave that never struck can still cast a shadow.
            if (since < 0 || since > WAVE_LIFE) continue;
            float k = since / WAVE_LIFE;
            // Opacity falls quadratically. The first wave is darker than the second.
            float a = (1f - k) * (1f - k) * fade * (w == 0 ? 0.55f : 0.42f);
            // The shadow grows from half the body width to 4.7 times it over its life.
            double r = bodyWidth() * (0.5 + k * 4.2);  // spreads wide as it fades
            Vec3 f = new Vec3(targetCenter.x, floorY + 0.05, targetCenter.z);
            float band = (float) (bodyHeight() * 0.28 * (1f - k));
            FxGeometry.cylinder(fog, cam, f, f.add(0, band, 0), (float) r, (float) (r * 1.06),
                    30, PRESS, PRESS, a, 0.0f);
            FxGeometry.ring(fog, cam, f.x, f.y, f.z, (float) r, (float) (bodyWidth() * 0.35),
                    PRESS, a * 0.9f, 30);
        }
    }
}
