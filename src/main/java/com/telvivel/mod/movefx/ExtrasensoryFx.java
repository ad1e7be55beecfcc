/*
 * Runs a timed effect on a target, keyed off the inherited age counter. onTick fires sounds,
 * strikes and particles in fixed tick windows and keeps a small amount of state: the bloom and
 * ripple lists, the eye glow, and two slap flash levels. renderCore reads that state at time t, on
 * the same tick scale, to draw camera-facing warped rings, falling discs and flash ribbons. The
 * timeline runs in order: sensing to tick 12, contraction with the first slap at 18, a flank phase
 * from 22 with the second slap at 30, then ground ripples from 34. All state changes happen in
 * onTick; the draw methods only read.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Extrasensory: glowing eyes and warping blooms while sensing, then contracting rings
// and two slams on the target (the second from the flank), followed by ground ripples.
final class ExtrasensoryFx extends AbstractMoveFx {

    /**
     * Packed colors. The opacity actually drawn comes from each call's separate alpha argument,
     * scaled by fade.
     */
    private static final int GOLD = 0xFFFFF3D2;
    private static final int AMBER = 0xFFFFD98A;
    private static final int PALE = 0xFFFFFBEF;
    private static final int FAINT_VIOLET = 0xFFC9A8FF;
    private static final int DUST = 0xFF2E2A22;

    /**
     * Sensing window: eyes ramp up and a bloom spawns every second tick up to age 12. That gives
     * blooms at ages 2, 4, …, 12, which is six blooms.
     */
    private static final int SENSE_END = 12;
    private static final int BLOOM_EVERY = 2;
    /**
     * A bloom is drawn over 16 ticks and dropped from the list once it is more than 16 ticks old.
     */
    private static final int BLOOM_LIFE = 16;
    private static final int MAX_BLOOMS = 12;

    private static final int CONTRACT_START = 12;
    /**
     * The first drop animation begins together with the contraction, so the disc lands at the
     * first slap.
     */
    private static final int DROP_START = CONTRACT_START;
    private static final int FIRST_SLAP = 18;
    private static final int STRIKE_END = 22;
    /**
     * The flank phase starts exactly when the first strike window closes, so squeeze and
     * flankSqueeze never overlap.
     */
    private static final int SECOND_START = STRIKE_END;
    private static final int SECOND_DROP_START = 27;
    private static final int SECOND_SLAP = 30;
    private static final int SECOND_END = 34;
    /**
     * Ripples spawn on multiples of 3 between ages 34 and 44, which means ages 36, 39 and 42.
     */
    private static final int RIPPLE_START = SECOND_END;
    private static final int RIPPLE_LAST = 44;
    private static final int RIPPLE_EVERY = 3;
    private static final int RIPPLE_LIFE = 14;
    /**
     * Upper bound on the trailing mote phase. The constructor clamps it to the given duration.
     */
    private static final int MOVE_END = 58;

    private static final int CONTRACT_RINGS = 5;

    private static final float CONTRACT_REACH = 4f;
    private static final float FLANK_REACH = 4.5f;
    private static final double DROP_HEIGHT = 3.4;
    private static final float RIPPLE_REACH = 11f;

    private static final int RING_SIDES = 26;
    private static final int MAX_RIPPLES = 8;

    /**
     * Short-lived warped double ring. Its position and radius are fixed at spawn, and only its age
     * against born drives growth and fade.
     */
    private static final class Bloom {
        Vec3 at;
        float radius;
        double phase;
        int born;
    }

    /**
     * Ground shockwave ring. Its radius and alpha come purely from its age against born; phase
     * only offsets the warp pattern.
     */
    private static final class Ripple {
        int born;
        double phase;
        int color;
    }

    private final List<Bloom> blooms = new ArrayList<>();
    private final List<Ripple> ripples = new ArrayList<>();
    /**
     * Instance field initializers run after the super constructor returns, so targetBox and rnd
     * are already set here. fieldY freezes the target's floor height at creation and does not
     * follow later movement.
     */
    private final double fieldY = targetBox.minY;
    /**
     * Chosen once, so the flank blooms, the flank contraction and the second drop all use the same
     * side.
     */
    private final int flankSide = rnd.nextBoolean() ? 1 : -1;
    private final int end;
    private float eyes;
    private float firstSlap;
    private float secondSlap;

    ExtrasensoryFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Trailing motes stop at whichever comes first, tick 58 or the requested duration.
        this.end = Math.min(MOVE_END, durationTicks);
    }

    /**
     * Effect radius around the target: half the box size, but never below 0.7. A box whose size is
     * 0.6 gives 0.3, which is raised to 0.7.
     */
    private double bodyR() {
        return Math.max(0.7, targetBox.getSize() * 0.5);
    }

    /**
     * Height of the head, kept at least 0.9 above the floor so drops stay visible on very short
     * boxes.
     */
    private double headY() {
        return Math.max(fieldY + 0.9, targetBox.maxY);
    }

    /**
     * Raises a center so a ring of that radius clears the floor by 0.15. With fieldY 64 and radius
     * 2, y becomes at least 66.15.
     */
    private Vec3 aboveGround(Vec3 c, float radius) {
        return new Vec3(c.x, Math.max(c.y, fieldY + radius + 0.15), c.z);
    }

    private Vec3 flank() {
        return aroundAim(0).scale(flankSide);
    }

    /**
     * Contraction progress, reaching 1 at the first slap and held there until tick 22. At t=15 it
     * gives (15-12)/6 = 0.5. Outside 12..22 it returns 0, including exactly t=12.
     */
    private float squeeze(float t) {
        if (t < CONTRACT_START || t > STRIKE_END) return 0f;
        return Math.min(1f, (t - CONTRACT_START) / (float) (FIRST_SLAP - CONTRACT_START));
    }

    /**
     * Same ramp for the flank phase over ticks 22 to 30. At t=26 it gives 4/8 = 0.5; from 30 to 34
     * it stays at 1.
     */
    private float flankSqueeze(float t) {
        if (t < SECOND_START || t > SECOND_END) return 0f;
        return Math.min(1f, (t - SECOND_START) / (float) (SECOND_SLAP - SECOND_START));
    }

    // Progress 0..1 from `from` to `at`, held at 1 for three ticks after; -1 outside that window.
    private float drop(float t, int from, int at) {
        if (t < from || t > at + 3) return -1f;
        return Math.min(1f, (t - from) / (float) (at - from));
    }

    @Override
    protected void onTick() {
        // One-time opening cue. channelSelf gets SECOND_END, the last tick of the strike phases.
        if (age == 1) {
            channelSelf(SECOND_END);
            sound(source, SoundEvents.WARDEN_HEARTBEAT, 0.8f, 0.6f);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.5f);
            sound(targetCenter, SoundEvents.BEACON_AMBIENT, 0.5f, 0.6f);
        }

        if (age <= SENSE_END) {
            // Eye glow rises linearly to 1 by tick 12. It then holds until ripples begin and
            // decays after that.
            eyes = Math.min(1f, age / (float) SENSE_END);
            gatherSelf(0.45f);
            if (age % BLOOM_EVERY == 0 && blooms.size() < MAX_BLOOMS) {
                blooms.add(newBloom());
            }
            if (age % 4 == 0) {
                sound(targetCenter.add(dir.scale(3)), SoundEvents.ENDERMAN_STARE, 0.28f, 1.7f);
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, 0.3f, 0.6f);
            }
        }

        if (age == CONTRACT_START) {
            sound(targetCenter, SoundEvents.WARDEN_SONIC_CHARGE, 0.7f, 1.5f);
            sound(targetCenter, SoundEvents.ELDER_GUARDIAN_CURSE, 0.35f, 1.8f);
        }

        // Strict bounds: the contraction sound already played at 12, and the slap owns tick 18.
        if (age > CONTRACT_START && age < FIRST_SLAP) {
            pressTarget(0.3f);
            traumaNear(0.04f, 20);
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // Spawn radius shrinks with squeeze, so the inward-flying motes follow the
                // contracting rings. At age 15 with bodyR 0.7 it is 4*0.5+0.7 = 2.7.
                float r = (float) (CONTRACT_REACH * (1f - squeeze(age)) + bodyR());
                Vec3 at = aboveGround(targetCenter, r).add(Math.cos(a) * r, 0, Math.sin(a) * r);
                mote(at, targetCenter.subtract(at).normalize().scale(0.24),
                        7, 0.05f, AMBER, PALE, 0f, 0.94f);
            }
        }

        if (age == FIRST_SLAP) {
            // Set to 1 and then multiplied by 0.82 at the end of this same tick. The flash falls
            // below the 0.03 draw threshold after about 18 ticks.
            firstSlap = 1f;
            sound(targetCenter, SoundEvents.WARDEN_SONIC_BOOM, 0.8f, 1.5f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.9f, 0.8f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.9f);
            traumaNear(0.55f, 28);
            strikeTarget(1.2f, 0, React.CRUMPLE);
            burst(20, 0.26);
        }

        if (age == SECOND_START) {
            sound(targetCenter.add(flank().scale(FLANK_REACH)), SoundEvents.WARDEN_SONIC_CHARGE, 0.6f, 1.8f);
            // Checked against the cap like the sensing blooms, so the list never grows past 12.
            if (blooms.size() < MAX_BLOOMS) blooms.add(newFlankBloom());
        }
        if (age > SECOND_START && age < SECOND_SLAP) {
            pressTarget(0.25f);
            // Adds flank blooms at ages 24 and 27, on top of the one from age 22.
            if (age % 3 == 0 && blooms.size() < MAX_BLOOMS) blooms.add(newFlankBloom());
        }

        if (age == SECOND_SLAP) {
            secondSlap = 1f;
            sound(impactPoint, SoundEvents.MACE_SMASH_AIR, 0.9f, 1.2f);
            sound(impactPoint, SoundEvents.WARDEN_SONIC_BOOM, 0.6f, 1.8f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_STRONG, 0.8f, 1.0f);
            traumaNear(0.38f, 24);
            strikeTarget(1.0f, 0, React.COWER);
            burst(14, 0.22);
        }

        if (age == SECOND_END) {
            sound(targetCenter, SoundEvents.ELDER_GUARDIAN_CURSE, 0.4f, 1.6f);
            sound(targetCenter, SoundEvents.BEACON_DEACTIVATE, 0.5f, 1.7f);
        }

        if (age >= RIPPLE_START && age <= RIPPLE_LAST && age % RIPPLE_EVERY == 0) {
            Ripple r = new Ripple();
            r.born = age;
            r.phase = rnd.nextDouble() * Math.PI * 2;
            // Colors alternate with the current list size, so the first ripple is gold, the second
            // violet, and so on.
            r.color = ripples.size() % 2 == 0 ? GOLD : FAINT_VIOLET;
            ripples.add(r);
            while (ripples.size() > MAX_RIPPLES) ripples.remove(0);
            sound(ground(), SoundEvents.BEACON_AMBIENT, 0.25f,
                    1.4f + rnd.nextFloat() * 0.3f);
        }

        // Multiplies by 0.9 each tick after 34; the drawn eyes vanish below 0.03 after roughly 33
        // ticks.
        if (age > RIPPLE_START) eyes *= 0.9f;

        // Slow rising motes on the target every second tick, from 36 up to but not including end.
        if (age > SECOND_END && age < end && age % 2 == 0) {
            mote(onTargetBody(), new Vec3(0, 0.04, 0).add(jitter(0.02)),
                    12, 0.045f, AMBER, PALE, -0.003f, 0.96f);
        }

        // Expiry runs every tick, after any spawning this tick, so a bloom lives for BLOOM_LIFE+1
        // ticks in the list.
        blooms.removeIf(b -> age - b.born > BLOOM_LIFE);
        firstSlap *= 0.82f;
        secondSlap *= 0.82f;
    }

    private Bloom newBloom() {
        Bloom b = new Bloom();
        // Blooms are placed 1.2 to 5.2 along dir from the target, up to ±2.5 sideways, and up to
        // the larger of 2 or 1.4 times the box height.
        double behind = 1.2 + rnd.nextDouble() * 4.0;
        double side = (rnd.nextDouble() - 0.5) * 5.0;
        double up = rnd.nextDouble() * Math.max(2.0, targetBox.getYsize() * 1.4);
        b.radius = 0.9f + rnd.nextFloat() * 1.3f;
        Vec3 at = targetCenter.add(dir.scale(behind))
                .add(aroundAim(0).scale(side)).add(0, up - 0.5, 0);
        // Keeps the bloom center at least 0.9 radius above the floor.
        b.at = new Vec3(at.x, Math.max(fieldY + b.radius * 0.9, at.y), at.z);
        b.phase = rnd.nextDouble() * Math.PI * 2;
        b.born = age;
        return b;
    }

    private Bloom newFlankBloom() {
        Bloom b = new Bloom();
        b.radius = 0.8f + rnd.nextFloat() * 1.1f;
        // Flank blooms sit 2 to 5.5 out on the chosen side, ±1.25 along dir. Their height spans
        // from -0.35 to +0.65 times the box height around the center.
        Vec3 at = targetCenter.add(flank().scale(2.0 + rnd.nextDouble() * 3.5))
                .add(dir.scale((rnd.nextDouble() - 0.5) * 2.5))
                .add(0, (rnd.nextDouble() - 0.35) * targetBox.getYsize(), 0);
        b.at = new Vec3(at.x, Math.max(fieldY + b.radius * 0.9, at.y), at.z);
        b.phase = rnd.nextDouble() * Math.PI * 2;
        b.born = age;
        return b;
    }

    private void burst(int count, double power) {
        for (int i = 0; i < count; i++) {
            // Outward directions come from aroundAim at random angles. Each mote's speed falls
            // between power and twice power, with a slight upward lift.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            mote(impactPoint, out.scale(power + rnd.nextDouble() * power).add(0, 0.04, 0),
                    12 + rnd.nextInt(10), 0.055f, rnd.nextBoolean() ? GOLD : PALE, AMBER,
                    0.006f, 0.95f);
        }
        // Four dust puffs scattered within bodyR of the ground point.
        for (int i = 0; i < 4; i++) {
            puff(ground().add(jitter(bodyR())).add(0, 0.08, 0),
                    jitter(0.03).add(0, 0.02, 0),
                    18 + rnd.nextInt(8), 0.26f, 0.03f, DUST, 0.16f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Layers are drawn in this order; each one returns early or skips when its state is
        // inactive.
        drawEyes(buffer, cam, camLeft, camUp, t);
        drawBlooms(buffer, cam, camLeft, camUp, t);
        drawContraction(buffer, cam, camLeft, camUp, t);
        drawSlaps(buffer, cam, camLeft, camUp, t);
        drawRipples(buffer, cam, camLeft, camUp, t);
    }

    /**
     * Draws a camera-facing ring of sides segments, with the radius wobbled by two sine harmonics.
     * For warp 0.16 the radius varies within ±24%. The loop runs to i == sides so the last segment
     * closes back onto the first point.
     */
    private static void warpRing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                                 Vec3 center, float radius, float warp, double phase, float width,
                                 int color, float alpha, int sides) {
        // Tiny or nearly invisible rings are skipped entirely.
        if (radius <= 0.02f || alpha <= 0.01f) return;
        Vec3 left = new Vec3(camLeft.x, camLeft.y, camLeft.z);
        Vec3 up = new Vec3(camUp.x, camUp.y, camUp.z);
        Vec3 prev = null;
        for (int i = 0; i <= sides; i++) {
            double a = 2 * Math.PI / sides * i;
            double r = radius * (1 + warp * Math.sin(a * 3 + phase)
                    + warp * 0.5 * Math.sin(a * 5 - phase * 1.3));
            Vec3 p = center.add(left.scale(Math.cos(a) * r)).add(up.scale(Math.sin(a) * r));
            if (prev != null) FxGeometry.segment(buffer, cam, camLeft, camUp, prev, p, width, color, alpha);
            prev = p;
        }
    }

    private void drawEyes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (eyes <= 0.03f) return;
        // The two eyes are offset either side of the source, at least 0.12 apart from the center.
        // They spin in opposite directions through the sign of e.
        Vec3 side = aroundAim(0).scale(Math.max(0.12, bodyR() * 0.22));
        for (int e = -1; e <= 1; e += 2) {
            Vec3 at = source.add(side.scale(e));
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, 0.2f * eyes, 0.045f,
                    4, AMBER, PALE, 0.75f * eyes * fade, t * 0.12f * e);
        }
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, source, 0.34f * eyes, 0.03f, GOLD, 0.22f * eyes * fade, 20);
    }

    private void drawBlooms(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Bloom b : blooms) {
            // Normalized bloom age. sin(k·π) fades in and out, peaking halfway (8 ticks).
            // Meanwhile the radius grows from 0.5 to 1.4 times its base value, with a small pulse.
            float k = Math.max(0f, Math.min(1f, (t - b.born) / (float) BLOOM_LIFE));
            float life = (float) Math.sin(k * Math.PI);
            if (life <= 0.02f) continue;
            float r = b.radius * (0.5f + 0.9f * k) * (1 + 0.12f * (float) Math.sin(t * 0.4 + b.phase));
            warpRing(buffer, cam, camLeft, camUp, aboveGround(b.at, r), r, 0.16f,
                    b.phase + t * 0.16, 0.05f, GOLD, 0.26f * life * fade, RING_SIDES);
            // Inner counter-rotating ring at 0.6 of the radius, with stronger warp.
            warpRing(buffer, cam, camLeft, camUp, aboveGround(b.at, r * 0.6f), r * 0.6f, 0.22f,
                    -b.phase - t * 0.22, 0.035f, FAINT_VIOLET, 0.18f * life * fade, RING_SIDES);
        }
    }

    private void drawContraction(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float k = squeeze(t);
        if (k > 0f) {
            for (int i = 0; i < CONTRACT_RINGS; i++) {
                // Each outer ring trails the previous one by 0.1 of progress. At k=0.3, ring 0
                // uses 0.3, ring 2 uses 0.1, and ring 3 is still at 0.
                float lag = Math.max(0f, Math.min(1f, k - i * 0.1f));
                float r = (float) (CONTRACT_REACH * (1f - lag) + bodyR() * (1 + i * 0.12));
                warpRing(buffer, cam, camLeft, camUp, aboveGround(targetCenter, r), r,
                        0.10f + 0.06f * i, t * 0.3 + i, 0.11f,
                        i % 2 == 0 ? GOLD : AMBER, (0.28f + 0.3f * lag) * fade, RING_SIDES);
                // A twin ring at 0.94 radius with its phase shifted by π, so the two wobbles
                // interleave.
                warpRing(buffer, cam, camLeft, camUp, aboveGround(targetCenter, r * 0.94f), r * 0.94f,
                        0.10f + 0.06f * i, t * 0.3 + i + Math.PI, 0.11f,
                        i % 2 == 0 ? AMBER : GOLD, (0.28f + 0.3f * lag) * fade, RING_SIDES);
            }
        }
        float f = flankSqueeze(t);
        if (f > 0f) {
            for (int i = 0; i < CONTRACT_RINGS; i++) {
                float lag = Math.max(0f, Math.min(1f, f - i * 0.1f));
                float r = (float) (2.7f * (1f - lag) + bodyR() * (1 + i * 0.1));
                // The flank rings' center slides in from 4.5 out on the flank side to the target
                // as lag reaches 1.
                Vec3 c = targetCenter.add(flank().scale(FLANK_REACH * (1f - lag)));
                warpRing(buffer, cam, camLeft, camUp, aboveGround(c, r), r, 0.12f + 0.05f * i,
                        -t * 0.3 - i, 0.06f, i % 2 == 0 ? AMBER : FAINT_VIOLET,
                        (0.14f + 0.18f * lag) * fade, RING_SIDES);
            }
        }
    }

    private void drawSlaps(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float d1 = drop(t, DROP_START, FIRST_SLAP);
        if (d1 >= 0f) {
            float r = (float) (bodyR() * (1.5 + 0.6 * d1));
            // The height falls as 1-d², which is slow at first and then fast. At d1=0.5 the disc
            // sits 3.4*0.75 = 2.55 above the head plus 0.2.
            Vec3 at = new Vec3(targetCenter.x, headY() + DROP_HEIGHT * (1f - d1 * d1) + 0.2, targetCenter.z);
            FxGeometry.disc(buffer, cam, at, new Vec3(0, 1, 0), r, 26, PALE, GOLD,
                    0.22f * (0.4f + 0.6f * d1) * fade, 0.25f * fade);
            FxGeometry.cylinder(buffer, cam, at.add(0, 0.3, 0), at, r * 0.92f, r,
                    28, PALE, GOLD, 0.45f * fade, 0.3f * fade);
            warpRing(buffer, cam, camLeft, camUp, aboveGround(at, r), r, 0.08f, t * 0.5, 0.07f,
                    GOLD, 0.35f * fade, RING_SIDES);
            // A tapered column linking the falling disc down to head height.
            FxGeometry.cylinder(buffer, cam, at, new Vec3(targetCenter.x, headY(), targetCenter.z),
                    r * 0.35f, r * 0.9f, 16, GOLD, PALE, 0.3f * fade, 0.12f * fade);
        }
        float d2 = drop(t, SECOND_DROP_START, SECOND_SLAP);
        if (d2 >= 0f) {
            float r = (float) (bodyR() * (1.4 + 0.6 * d2));
            Vec3 axis = flank();
            // The second disc moves inward along the flank axis from 3.15+0.8·bodyR out to
            // 0.8·bodyR, and faces along that axis.
            Vec3 at = targetCenter.add(axis.scale(3.15 * (1f - d2) + bodyR() * 0.8));
            FxGeometry.disc(buffer, cam, aboveGround(at, r * 0.35f), axis, r, 26, PALE, AMBER,
                    0.22f * (0.4f + 0.6f * d2) * fade, 0f);
            warpRing(buffer, cam, camLeft, camUp, aboveGround(at, r * 0.35f), r, 0.10f, -t * 0.5, 0.07f,
                    AMBER, 0.32f * fade, RING_SIDES);
        }
        if (firstSlap > 0.03f)
            flashLine(buffer, cam, camLeft, camUp, aroundAim(0), firstSlap, GOLD);
        if (secondSlap > 0.03f)
            flashLine(buffer, cam, camLeft, camUp, dir, secondSlap, PALE);
    }

    /**
     * Draws a five-point bowed ribbon of length 2·reach through the target along the given
     * direction. A ground ring expands as glow fades.
     */
    private void flashLine(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           Vec3 along, float glow, int color) {
        double reach = bodyR() * 3.2;
        Vec3 mid = new Vec3(targetCenter.x, Math.max(fieldY + 0.4, targetCenter.y), targetCenter.z);
        Vec3[] pts = new Vec3[5];
        for (int i = 0; i < pts.length; i++) {
            float k = (float) i / (pts.length - 1);
            // The bow is zero at both ends and bodyR·0.18 at the middle point.
            double bow = Math.sin(k * Math.PI) * bodyR() * 0.18;
            pts[i] = mid.add(along.scale((k - 0.5) * 2 * reach)).add(0, bow, 0);
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.4f * glow, 0.08f,
                color, PALE, 0.22f * glow * fade, 0.04f * glow * fade);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.16f * glow, 0.03f,
                PALE, color, 0.85f * glow * fade, 0.1f * glow * fade);
        // The ring grows from 0.8·bodyR at full glow. It is capped by 3·bodyR and by the box
        // height times 1.1 plus bodyR.
        float ringR = (float) Math.min(bodyR() * (0.8 + (1f - glow) * 2.2),
                Math.min(bodyR() * 3.0, targetBox.getYsize() * 1.1 + bodyR()));
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, aboveGround(mid, ringR), ringR, 0.1f,
                color, 0.5f * glow * fade, 28);
    }

    private void drawRipples(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 g = ground();
        for (Ripple r : ripples) {
            float k = Math.max(0f, Math.min(1f, (t - r.born) / (float) RIPPLE_LIFE));
            // Skips a ripple on its birth tick and after 14 ticks. Its reach grows from 1.2 toward
            // 12.2 while alpha falls linearly.
            if (k <= 0f || k >= 1f) continue;
            float out = 1f - k;
            float reach = 1.2f + RIPPLE_REACH * k;
            warpRing(buffer, cam, camLeft, camUp, aboveGround(targetCenter, reach), reach,
                    0.14f + 0.06f * k, r.phase + t * 0.12, 0.1f, r.color,
                    0.34f * out * fade, RING_SIDES);
            warpRing(buffer, cam, camLeft, camUp, aboveGround(targetCenter, reach * 0.7f), reach * 0.7f,
                    0.14f + 0.06f * k, r.phase + t * 0.12 + Math.PI, 0.1f, PALE,
                    0.22f * out * fade, RING_SIDES);
            // A flat floor ring at fieldY+0.06 under the ground point, matching the expanding
            // reach.
            FxGeometry.ring(buffer, cam, g.x, fieldY + 0.06, g.z, reach, 0.12f,
                    r.color, 0.12f * out * fade, 44);
        }
    }
}
