/*
 * Animates a seven-headed beam attack. The constructor rescales a fixed timeline to the move's
 * duration and places randomly jittered heads around the aim. onTick fires sounds, particles and
 * hits on exact ticks, and the render methods redraw each frame from the same timeline using a
 * fractional time t. One head, the holder, fires the beam while the others open in turn and then
 * gutter out. In the doubled variant the guttered heads relight at resolveTick, feed a thicker
 * beam from a knot ahead of the source, and add braided lobes and petals.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * onTick, renderCore and renderDark are the overridden hooks. Most private methods compute values
 * from the current time, burst spawns particles, and beam, strike and the flags are written only
 * in onTick and read by the renderers.
 */
final class FickleBeamFx extends AbstractMoveFx {
    /**
     * Packed colors handed to FxGeometry and the particle helpers; DEAD is the tint that unlit
     * heads and lobes blend toward through lerpColor.
     */
    private static final int VIOLET = -5745161;
    private static final int VIOLET_DEEP = -11919732;
    private static final int CORE = -725761;
    private static final int DEAD = -11120036;
    private static final int THROAT = -14410194;
    private static final int HAZE = -14016710;
    /**
     * These timings are tick counts on a 50-tick reference; beat rescales each to the real
     * duration, so for a 100-tick move HOLD_TICK becomes 32.
     */
    private static final int NOMINAL = 50;
    private static final int HEADS = 7;
    private static final int OPEN_FIRST = 1;
    private static final int OPEN_GAP = 1;
    private static final int GUTTER_FIRST = 5;
    private static final int GUTTER_GAP = 2;
    private static final int HOLD_TICK = 16;
    private static final int RESOLVE_TICK = 26;
    private static final int LAND_TICK = 30;
    private static final int CLOSE_TICK = 36;
    private static final int MOVE_END = 50;
    /**
     * These spans are raw ticks and are never rescaled, so iris opening, relighting and the
     * holder's linger run at the same speed for any duration.
     */
    private static final float IRIS_TICKS = 3.0F;
    private static final float RELIGHT_TICKS = 1.5F;
    private static final float HOLDER_LINGER = 4.0F;
    private static final int PETALS = 3;
    private static final int THROAT_SIDES = 8;
    private static final int BEAM_SEGMENTS = 9;
    private static final int BEAM_SIDES = 10;
    private static final double OVERSHOOT = 2.2;
    private static final float LOBE_GIRTH = 0.34F;
    private static final float LOBE_OFFSET = 0.62F;
    private static final float CORE_GIRTH = 0.4F;
    private static final double BRAID_TURN = 3.141592653589793;
    private static final int PETALS_PER_HEAD = 3;
    private static final float PETAL_SPEED = 0.055F;
    private static final float POLE = 1.5708F;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private static final float GLINT_R = 0.28F;
    private static final float GLINT_A = 0.28F;

    /**
     * Layout of one head, fixed in the constructor: angle and radius place it around the aim, fore
     * is its distance ahead along dir as a fraction of reach, wobble is a phase for bobbing and
     * petal timing, and gutterAt is -1 for the holder.
     */
    private static final class Head {
        double angle;
        double radius;
        double fore;
        double wobble;
        int openAt;
        int gutterAt;
        boolean holder;
        float lit;
    }

    private final Head[] heads = new Head[HEADS];
    private final boolean doubled;
    /**
     * Taken once from the target's box; the floor clamps below all measure from this height.
     */
    private final double groundY;

    /**
     * Event ticks after rescaling; the constructor enforces minimum gaps so each event falls
     * strictly after the previous one.
     */
    private final int holdTick;
    private final int resolveTick;
    private final int landTick;
    private final int closeTick;
    private final int moveEnd;

    /**
     * beam ramps the beam in and out per tick; strike is the landing flash, set to 1 at landTick
     * and decayed every tick. The booleans latch one-time events.
     */
    private float beam;
    private float strike;
    private boolean fired;
    private boolean resolved;
    private boolean landed;

    FickleBeamFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.groundY = targetBox.minY;
        // The minimum gaps keep hold < resolve < land < close < moveEnd for short moves too: with
        // a 25-tick duration beat gives 8, 13, 15, 18, 25, which become 8, 14, 17, 21, 29.
        this.holdTick = Math.max(8, beat(HOLD_TICK));
        this.resolveTick = Math.max(holdTick + 6, beat(RESOLVE_TICK));
        this.landTick = Math.max(resolveTick + 3, beat(LAND_TICK));
        this.closeTick = Math.max(landTick + 4, beat(CLOSE_TICK));
        this.moveEnd = Math.max(closeTick + 8, beat(MOVE_END));

        // The doubled variant is picked deterministically from the target and duration.
        long seed = (target != null ? target.getId() : 0L) * 92821L + durationTicks * 31L;
        this.doubled = new Random(seed).nextBoolean();
        // keep picks the holder from rnd, while doubled comes from its own Random seeded above, so
        // the variant depends only on target id and duration.
        int keep = rnd.nextInt(HEADS);
        int gutters = 0;
        for (int i = 0; i < HEADS; i++) {
            Head h = new Head();
            // Heads sit at 2π/7 steps with at most ±0.425 rad of jitter; since 2π/7 is about
            // 0.898, adjacent heads stay at least about 0.05 rad apart and keep their order.
            h.angle = (Math.PI * 2 / HEADS) * i + (rnd.nextDouble() - 0.5) * 0.85;
            h.radius = 0.55 + rnd.nextDouble() * 0.7;
            h.fore = 0.15 + rnd.nextDouble() * 0.55;
            h.wobble = rnd.nextDouble() * Math.PI * 2;
            // Heads open one after another; with duration 50, openAt is 1 + i, so ticks 1 to 7.
            h.openAt = beat(OPEN_FIRST) + i * Math.max(1, beat(OPEN_GAP));
            h.holder = i == keep;
            // gutters counts only non-holders, so the six other heads gutter in sequence wherever
            // the holder sits; at duration 50 that is ticks 5, 7, 9, 11, 13 and 15.
            h.gutterAt = h.holder ? -1 : beat(GUTTER_FIRST) + gutters++ * Math.max(1, beat(GUTTER_GAP));
            heads[i] = h;
        }
    }

    /**
     * Scales a reference tick count by duration / 50 and rounds, never below 1, so very short
     * moves still get nonzero spacing.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float f) {
        return f < 0f ? 0f : (f > 1f ? 1f : f);
    }

    /**
     * Smoothstep on the clamped input, with zero slope at both ends: k = 0.25 gives 0.15625 and k
     * = 0.5 gives 0.5.
     */
    private static float smooth(float k) {
        float c = clamp01(k);
        return c * c * (3f - 2f * c);
    }

    /**
     * Scale for the whole effect: the source's height above the target's feet when that lies
     * strictly between 1 and 12, otherwise the target box height, never below 1. A source 20 above
     * the ground therefore falls back to the box height.
     */
    private double reach() {
        double byFloor = source.y - this.groundY;
        return byFloor > 1.0 && byFloor < 12.0 ? byFloor : Math.max(1.0, this.targetBox.getYsize());
    }

    /**
     * Heads are 11% of reach but never below 0.16; a reach of 3 gives 0.33.
     */
    private float headSize() {
        return (float) Math.max(0.16, reach() * 0.11);
    }

    /**
     * The head is pushed forward along dir by fore, swung around the aim by radius and bobbed
     * vertically with its own phase. The bob also nudges the angle, so heads drift sideways as
     * they rise and fall. The result is kept 1.4 head sizes above ground.
     */
    private Vec3 headAt(Head h, float t) {
        double bob = Math.sin(t * 0.17 + h.wobble) * headSize() * 0.35;
        Vec3 at = this.source.add(dir.scale(reach() * h.fore))
                .add(aroundAim(h.angle + bob * 0.25).scale(reach() * h.radius * 0.45))
                .add(0.0, bob, 0.0);
        double floor = this.groundY + headSize() * 1.4;
        return at.y < floor ? new Vec3(at.x, floor, at.z) : at;
    }

    /**
     * Brightness from 0 to 1. A head opens over 3 ticks from openAt; a guttered head instead dims
     * over 3 ticks from gutterAt, ignoring the opening ramp. In the doubled variant it relights
     * over 1.5 ticks from resolveTick, and the max stops it dipping while it is still partly lit.
     * Lit paths end through shutdown; in the single variant a guttered head just stays dark.
     */
    private float headLight(Head h, float t) {
        if (t < h.openAt) return 0f;
        float open = clamp01((t - h.openAt) / IRIS_TICKS);
        if (h.gutterAt >= 0 && t >= h.gutterAt) {
            float out = 1f - clamp01((t - h.gutterAt) / IRIS_TICKS);
            if (this.doubled && t >= resolveTick) {
                float back = smooth((t - resolveTick) / RELIGHT_TICKS);
                return Math.max(out, back * shutdown(h, t));
            }
            return out;
        }
        return open * shutdown(h, t);
    }

    /**
     * Falls linearly from 1 to 0 over 6 ticks from closeTick, or 4 ticks later for the holder so
     * it goes dark last. With closeTick 36 a non-holder is at 0.5 when t is 39.
     */
    private float shutdown(Head h, float t) {
        float at = closeTick + (h.holder ? HOLDER_LINGER : 0f);
        if (t < at) return 1f;
        return Math.max(0f, 1f - (t - at) / 6f);
    }

    /**
     * The throat petals never fully close: an unlit head still shows them 25% open.
     */
    private float petalOpen(Head h, float t) {
        return 0.25f + 0.75f * headLight(h, t);
    }

    /**
     * The constructor flags exactly one head, because keep lies in 0..6.
     */
    private Head holder() {
        for (Head h : this.heads) if (h.holder) return h;
        return this.heads[0];
    }

    /**
     * The beam starts at the holder's mouth; in the doubled variant it eases to the knot over 3
     * ticks from resolveTick, where the feeder tubes meet.
     */
    private Vec3 beamOrigin(float t) {
        Vec3 mouthOf = headAt(holder(), t);
        if (this.doubled && !(t < resolveTick)) {
            float k = smooth((t - resolveTick) / IRIS_TICKS);
            return mouthOf.lerp(knot(t), k);
        }
        return mouthOf;
    }

    /**
     * Fixed point three quarters of reach ahead of the source, kept 1.6 head sizes above ground;
     * feeder tubes and the doubled beam both anchor here.
     */
    private Vec3 knot(float t) {
        Vec3 at = this.source.add(dir.scale(reach() * 0.75));
        double floor = this.groundY + headSize() * 1.6;
        return at.y < floor ? new Vec3(at.x, floor, at.z) : at;
    }

    /**
     * The beam runs past the impact point by at least 2.2, or 1.6 times the target's size if that
     * is larger, and ends no lower than 0.3 above ground.
     */
    private Vec3 beamEnd() {
        Vec3 at = this.impactPoint.add(dir.scale(Math.max(OVERSHOOT, this.targetBox.getSize() * 1.6)));
        double floor = this.groundY + 0.3;
        return at.y < floor ? new Vec3(at.x, floor, at.z) : at;
    }

    /**
     * Fraction of the beam length that is drawn: full until closeTick, then shrinking to 0 over 7
     * ticks so the beam retracts toward its origin.
     */
    private float beamRun(float t) {
        if (t < closeTick) return 1f;
        return Math.max(0f, 1f - (t - closeTick) / 7f);
    }

    /**
     * Base thickness is 9% of reach, at least 0.12; the doubled variant eases to the wide value
     * over 4 ticks from resolveTick. With reach 4 the base is 0.36 and the wide value at least
     * 1.8.
     */
    private float girth(float t) {
        float modest = (float) Math.max(0.12, reach() * 0.09);
        if (this.doubled && !(t < resolveTick)) {
            float k = smooth((t - resolveTick) / 4f);
            float huge = (float) Math.max(0.75, Math.max(reach() * 0.45, this.targetBox.getSize() * 0.8));
            return modest + (huge - modest) * k;
        }
        return modest;
    }

    /**
     * Only the single variant after resolveTick flickers, with brightness swinging between 0.5 and
     * 1.0.
     */
    private float gutterEnv(float t) {
        if (this.doubled || t < resolveTick) return 1f;
        return 0.75f + 0.25f * (float) Math.sin(t * 0.9 + 1.3);
    }

    /**
     * Single variant after resolveTick: the beam length drops to 85% on every fourth whole tick,
     * so it stutters.
     */
    private float gutterRun(float t) {
        if (this.doubled || t < resolveTick) return 1f;
        return ((int) t) % 4 == 0 ? 0.85f : 1f;
    }

    /**
     * Short dip after landing: from 0.8 to 2.6 ticks past landTick brightness falls linearly to
     * 0.28 at 1.7 ticks and climbs back to 1. At 1.25 ticks it is 0.28 + 0.72 × 0.5 = 0.64.
     */
    private float landGutter(float t) {
        if (!this.landed) return 1f;
        float d = t - landTick;
        if (d < 0.8f || d > 2.6f) return 1f;
        return 0.28f + 0.72f * Math.abs(2f * ((d - 0.8f) / 1.8f) - 1f);
    }

    /**
     * Sway and lift are multiplied by k, so the beam stays pinned at its origin and waves more
     * toward the far end; they also scale with girth, so a thicker beam swings wider. The floor
     * clamp at 0.6 girth keeps it out of the ground.
     */
    private Vec3 along(float t, float k) {
        Vec3 from = beamOrigin(t);
        Vec3 straight = from.lerp(beamEnd(), k);
        double sway = Math.sin(t * 0.33 + k * 5.1) * girth(t) * 0.22 * k;
        double lift = Math.cos(t * 0.27 + k * 3.7) * girth(t) * 0.16 * k;
        Vec3 at = straight.add(aroundAim(0.0).scale(sway)).add(0, lift, 0);
        double floor = this.groundY + girth(t) * 0.6;
        return at.y < floor ? new Vec3(at.x, floor, at.z) : at;
    }

    @Override
    protected void onTick() {
        // strike decays on every tick, including before holdTick; at 0.86 per tick it falls below
        // the 0.03 where renderStrike stops after 24 ticks.
        strike *= 0.86f;

        for (Head h : this.heads) {
            // Each head's opening and, for non-holders, its gutter tick get a sound cue and a
            // small particle burst at the head; the equality tests fire once per event only if
            // each integer age is seen.
            if (age == h.openAt) {
                sound(headAt(h, age), SoundEvents.AMETHYST_BLOCK_PLACE, 0.35f, 1.3f + rnd.nextFloat() * 0.4f);
                sound(headAt(h, age), SoundEvents.NOTE_BLOCK_BIT.value(), 0.26f, 1.55f);
                for (int i = 0; i < 5; i++)
                    mote(headAt(h, age).add(jitter(headSize() * 0.6)), jitter(0.02),
                            8 + rnd.nextInt(5), 0.045f, VIOLET, CORE, -0.002f, 0.94f);
            }
            if (h.gutterAt >= 0 && age == h.gutterAt) {
                sound(headAt(h, age), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.3f, 0.62f);
                sound(headAt(h, age), SoundEvents.NOTE_BLOCK_BIT.value(), 0.2f, 0.58f);
                for (int i = 0; i < 4; i++)
                    puff(headAt(h, age).add(jitter(headSize() * 0.5)), new Vec3(0, 0.02, 0).add(jitter(0.015)),
                            16 + rnd.nextInt(8), 0.14f, 0.02f, HAZE, 0.22f);
            }
        }

        // Before holdTick only the wind-up runs; the constructor's gaps put every later event tick
        // past this return.
        if (age < holdTick) { gatherSelf(0.4f); return; }

        // fired latches, so the firing sounds and thrustSelf run once, on the first tick at or
        // after holdTick.
        if (!fired) {
            fired = true;
            sound(beamOrigin(age), SoundEvents.BLAZE_SHOOT, 0.75f, 1.35f);
            sound(beamOrigin(age), SoundEvents.NOTE_BLOCK_BIT.value(), 0.35f, 0.95f);
            thrustSelf(0f);
        }
        // The beam ramps up 0.24 per tick and is full after five ticks; the close phase below
        // ramps it down.
        beam = Math.min(1f, beam + 0.24f);
        braceSelf(this.doubled && age >= resolveTick ? 1f : 0.5f);
        if (age < landTick) pressTarget(this.doubled && age >= resolveTick ? 0.8f : 0.25f);

        // The hum drops in pitch once the doubled beam takes over.
        if (age % 3 == 0 && age < closeTick)
            sound(along(age, 0.5f), SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f,
                    (this.doubled && age >= resolveTick ? 0.6f : 1.25f) + rnd.nextFloat() * 0.25f);
        if (age % 2 == 0 && age < closeTick) {
            float k = rnd.nextFloat();
            mote(along(age, k).add(jitter(girth(age) * 0.8)),
                    dir.scale(0.18 + rnd.nextDouble() * 0.14).add(jitter(0.03)),
                    9 + rnd.nextInt(6), 0.055f,
                    rnd.nextInt(3) == 0 ? CORE : VIOLET, VIOLET_DEEP, -0.002f, 0.96f);
        }

        // The latch stops this block repeating if onTick ever sees the same age twice; landed
        // below works the same way.
        if (age == resolveTick && !resolved) {
            resolved = true;
            if (this.doubled) {
                sound(knot(age), SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.5f);
                sound(knot(age), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.95f, 0.5f);
                sound(knot(age), SoundEvents.ENDER_DRAGON_GROWL, 0.85f, 1.35f);
                traumaNear(0.3f, 32.0);
                // Each guttered head throws motes toward the knot, matching the feeder tubes drawn
                // from resolveTick on.
                for (Head h : this.heads) if (!h.holder)
                    for (int i = 0; i < 6; i++) {
                        Vec3 at = headAt(h, age);
                        mote(at.add(jitter(headSize() * 0.5)),
                                knot(age).subtract(at).normalize().scale(0.22 + rnd.nextDouble() * 0.18),
                                8 + rnd.nextInt(5), 0.06f, CORE, VIOLET, 0f, 0.95f);
                    }
            } else {
                sound(beamOrigin(age), SoundEvents.BLAZE_SHOOT, 0.55f, 1.05f);
            }
        }

        if (age == landTick && !landed) {
            landed = true;
            strike = 1f;
            strikeTarget(1.5f, React.KNOCKDOWN);
            traumaNear(this.doubled ? 0.7f : 0.45f, this.doubled ? 42.0 : 34.0);
            sound(this.impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1f, 0.65f);
            sound(this.impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.75f);
            sound(this.impactPoint, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.85f, 0.55f);
            if (this.doubled) sound(this.impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 0.42f);
            burst();
        }

        // The beam fades 0.12 per tick, about nine ticks from full. The last louder pop at moveEnd
        // - 3 is always inside this block because moveEnd is at least closeTick + 8.
        if (age >= closeTick) {
            beam = Math.max(0f, beam - 0.12f);
            if (age == closeTick) sound(beamOrigin(age), SoundEvents.FIRE_EXTINGUISH, 0.55f, 0.85f);
            if (age % 3 == 0) sound(this.source, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.22f, 0.7f - rnd.nextFloat() * 0.15f);
            if (age == moveEnd - 3) sound(this.source, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.45f, 0.55f);
        }
    }

    /**
     * Landing spray: the doubled variant uses 38 motes and 10 puffs, the single one 20 and 5. Each
     * mote flies outward in a random direction around the aim with an upward kick of 0.10 to 0.28.
     */
    private void burst() {
        int n = this.doubled ? 38 : 20;
        for (int i = 0; i < n; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            mote(this.impactPoint.add(jitter(0.3)),
                    out.scale(0.18 + rnd.nextDouble() * (this.doubled ? 0.46 : 0.26))
                            .add(0, 0.10 + rnd.nextDouble() * 0.18, 0),
                    15 + rnd.nextInt(12), this.doubled ? 0.085f : 0.06f,
                    rnd.nextInt(3) == 0 ? CORE : VIOLET, VIOLET_DEEP, 0.018f, 0.95f);
        }
        for (int i = 0; i < (this.doubled ? 10 : 5); i++)
            puff(this.impactPoint.add(jitter(0.6)), new Vec3(0, 0.06, 0).add(jitter(0.04)),
                    26 + rnd.nextInt(12), 0.36f, 0.05f, HAZE, 0.3f);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Later calls draw over earlier ones in the same buffer, and all four read the same frame
        // time t.
        renderIrises(buffer, cam, camLeft, camUp, t);
        renderFeeders(buffer, cam, t);
        renderBeam(buffer, cam, camLeft, camUp, t);
        renderStrike(buffer, cam, camLeft, camUp, t);
    }

    /**
     * Each head brighter than 0.03 gets a disc at its mouth facing dir, a sphere band and a
     * camera-facing puff, all shrinking and fading with its light.
     */
    private void renderIrises(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float hs = headSize();
        for (Head h : this.heads) {
            float lit = headLight(h, t);
            if (lit <= 0.03f) continue;
            Vec3 at = headAt(h, t);
            Vec3 mouthAt = at.add(dir.scale(hs * 0.30));
            FxGeometry.disc(buffer, cam, mouthAt, dir, hs * 0.62f * lit, 8, CORE, VIOLET, 0.9f * lit * fade, 0.25f * lit * fade);
            FxGeometry.sphereBand(buffer, cam, at, UP, hs * 0.4f * lit, -POLE, POLE, 2, 7,
                    VIOLET_DEEP, VIOLET, 0.35f * lit * fade, 0.55f * lit * fade);
            FxGeometry.puff(buffer, cam, camLeft, camUp, mouthAt.x, mouthAt.y, mouthAt.z, hs * 0.95f * lit, VIOLET,
                    VIOLET_DEEP, 0.22f * lit * fade, 10);
        }
    }

    /**
     * Tubes from each still-lit guttered head to the knot, only in the doubled variant after
     * resolveTick. They fade in over 4 ticks like girth does and fade out with beamRun.
     */
    private void renderFeeders(VertexConsumer buffer, Vec3 cam, float t) {
        if (!this.doubled || t < resolveTick || beam <= 0.04f) return;
        float k = smooth((t - resolveTick) / 4f);
        float out = beamRun(t);
        if (out <= 0.02f) return;
        Vec3 tie = knot(t);
        float hs = headSize();
        for (Head h : this.heads) {
            if (h.holder) continue;
            float lit = headLight(h, t);
            if (lit <= 0.05f) continue;
            Vec3 at = headAt(h, t);
            FxGeometry.cylinder(buffer, cam, at, tie, hs * 0.30f * lit, hs * 0.10f * lit, 6,
                    VIOLET, CORE, 0.45f * k * out * lit * fade, 0.7f * k * out * lit * fade);
        }
    }

    private void renderBeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // env combines the tick-driven beam ramp with the close, flicker and landing envelopes;
        // multiplying girth by env makes the beam thin as it dims, while run sets how much of its
        // length is drawn.
        float env = beam * beamRun(t) * gutterEnv(t) * landGutter(t);
        if (env <= 0.03f || this.dying) return;
        float g = girth(t) * env;
        float run = beamRun(t) * gutterRun(t);
        if (run <= 0.02f) return;

        Vec3 prev = along(t, 0f);
        for (int i = 1; i <= BEAM_SEGMENTS; i++) {
            // Segments always split the drawn fraction evenly, so a retracting beam keeps nine
            // segments, just shorter.
            float k = run * i / BEAM_SEGMENTS;
            Vec3 next = along(t, k);
            // The radius tapers linearly to 82% at the far end; taper1 of one segment equals
            // taper0 of the next, so the segments join without steps.
            float taper0 = 1f - 0.18f * (i - 1) / BEAM_SEGMENTS;
            float taper1 = 1f - 0.18f * i / BEAM_SEGMENTS;
            FxGeometry.cylinder(buffer, cam, prev, next, g * CORE_GIRTH * taper0, g * CORE_GIRTH * taper1, BEAM_SIDES,
                    CORE, VIOLET, 0.75f * env * fade, 0.6f * env * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, g * 0.14f, CORE, 0.9f * env * fade);
            prev = next;
        }

        // The holder's lobe is always drawn; the other lobes appear only as lobeLight rises in the
        // doubled variant, tinted from DEAD toward violet while they relight.
        for (Head h : this.heads) {
            float lit = lobeLight(h, t);
            if (lit <= 0.04f) continue;
            int low = h.holder ? VIOLET_DEEP : FxGeometry.lerpColor(DEAD, VIOLET_DEEP, lit);
            int high = h.holder ? VIOLET : FxGeometry.lerpColor(DEAD, VIOLET, lit);
            Vec3 lp = lobeAt(h, t, 0f, g);
            for (int i = 1; i <= BEAM_SEGMENTS; i++) {
                float k = run * i / BEAM_SEGMENTS;
                Vec3 ln = lobeAt(h, t, k, g);
                FxGeometry.cylinder(buffer, cam, lp, ln, g * LOBE_GIRTH * (1f - 0.2f * (i - 1) / BEAM_SEGMENTS),
                        g * LOBE_GIRTH * (1f - 0.2f * i / BEAM_SEGMENTS), 7, low, high,
                        0.45f * lit * env * fade, 0.55f * lit * env * fade);
                lp = ln;
            }
        }

        // A cap disc marks where the drawn part of the beam stops.
        Vec3 stop = along(t, run);
        FxGeometry.disc(buffer, cam, stop, dir, g * 1.15f, BEAM_SIDES, CORE, VIOLET_DEEP, 0.55f * env * fade, 0f);

        renderPetals(buffer, cam, t, g, run, env);
    }

    private float lobeLight(Head h, float t) {
        if (h.holder) return 1f;
        if (!this.doubled || t < resolveTick) return 0f;
        return smooth((t - resolveTick) / RELIGHT_TICKS);
    }

    /**
     * The lobe sits 0.62 girth off the beam axis, and its angle advances by π over the full
     * length, so each lobe turns half a revolution and lobes from different heads braid around the
     * core.
     */
    private Vec3 lobeAt(Head h, float t, float k, float g) {
        return along(t, k).add(aroundAim(h.angle + k * Math.PI).scale(g * LOBE_OFFSET));
    }

    /**
     * Shards riding each guttered head's lobe in the doubled variant. A petal's position advances
     * 0.055 per tick from a phase built from wobble and its index, wraps at 1 and is scaled by
     * run, so petals travel from origin to end and restart, a third apart. Ten ticks after
     * resolveTick with phase 0.2, k is 0.75 of run. Alpha falls linearly to zero at the end.
     */
    private void renderPetals(VertexConsumer buffer, Vec3 cam, float t, float g, float run, float env) {
        if (!this.doubled || t < resolveTick) return;
        float born = smooth((t - resolveTick) / RELIGHT_TICKS);
        if (born <= 0.05f) return;
        for (Head h : this.heads) {
            if (h.holder) continue;
            for (int p = 0; p < PETALS_PER_HEAD; p++) {
                float phase = (float) (h.wobble / (Math.PI * 2)) + p / (float) PETALS_PER_HEAD;
                float k = (((t - resolveTick) * PETAL_SPEED + phase) % 1f) * run;
                if (k <= 0.02f) continue;
                Vec3 on = lobeAt(h, t, k, g);
                Vec3 out = aroundAim(h.angle + k * Math.PI);
                Vec3 root = on.subtract(dir.scale(g * 0.55)).subtract(out.scale(g * 0.10));
                Vec3 tip = on.add(dir.scale(g * 0.70)).add(out.scale(g * 0.22));
                float a = born * env * fade * Math.max(0f, 1f - k / Math.max(0.05f, run)) * 0.85f;
                FxGeometry.shard(buffer, cam, root, tip, g * 0.20f, DEAD, VIOLET, a);
            }
        }
    }

    /**
     * As strike decays, open = 1 - strike grows, so the shell expands to 4.8 r in the doubled
     * variant or 2.8 r otherwise, each lit lobe's spike reaches further out, and the spinning star
     * glint shrinks away.
     */
    private void renderStrike(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (strike <= 0.03f) return;
        float open = 1f - strike;
        float r = (float) Math.max(0.9, this.targetBox.getSize() * (this.doubled ? 1.1 : 0.7));
        FxGeometry.sphereBand(buffer, cam, this.impactPoint, dir, r * (0.6f + open * (this.doubled ? 4.2f : 2.2f)),
                -1.0472f, 1.0472f, 3, 12, VIOLET_DEEP, VIOLET, 0.26f * strike * fade, 0.42f * strike * fade);
        float g = girth(t);
        Vec3 root = this.impactPoint.add(dir.scale(r * 0.15));
        for (Head h : this.heads) {
            float lit = lobeLight(h, t);
            if (lit <= 0.04f) continue;
            Vec3 out = aroundAim(h.angle);
            Vec3 tip = root.add(dir.scale(r * (0.45 + open * 1.1))).add(out.scale(r * (0.30 + open * 1.0)));
            int low = h.holder ? VIOLET_DEEP : FxGeometry.lerpColor(DEAD, VIOLET_DEEP, lit);
            int high = h.holder ? CORE : FxGeometry.lerpColor(DEAD, VIOLET, lit);
            FxGeometry.cylinder(buffer, cam, root, tip, g * LOBE_GIRTH * 1.1f,
                    g * LOBE_GIRTH * 0.25f, 7, low, high, 0.7f * strike * lit * fade, 0.35f * strike * lit * fade);
        }
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, this.impactPoint.x, this.impactPoint.y, this.impactPoint.z,
                GLINT_R * strike, GLINT_R * 0.3f * strike, 6, VIOLET, CORE, GLINT_A * strike * fade, t * 0.12f);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Dark throat for every opened head, in the fog buffer: a flared tube from behind the head
        // to its rim, a disc closing the back, and three petals around the rim that open with
        // petalOpen.
        float hs = headSize();
        for (Head h : this.heads) {
            if (t < h.openAt) continue;
            float lit = headLight(h, t);
            float shut = shutdown(h, t);
            // Alpha ramps in over 2 ticks after openAt. The max term follows shutdown down to
            // about 0.13 and then rises back to 0.15 once fully shut, so throats stay faintly
            // visible after closing.
            float a = 0.92f * fade * Math.min(1f, (t - h.openAt) / 2f)
                    * Math.max(shut, 0.15f * (1f - shut));
            if (a <= 0.03f) continue;
            Vec3 at = headAt(h, t);
            // The wall tint blends from DEAD to THROAT with the head's light, so a guttered head
            // keeps its throat but looks dead.
            int wall = FxGeometry.lerpColor(DEAD, THROAT, lit);
            Vec3 back = at.subtract(dir.scale(hs * 0.5));
            Vec3 rim = at.add(dir.scale(hs * 0.32));
            FxGeometry.cylinder(fog, cam, back, rim, hs * 0.42f, hs * 0.85f, THROAT_SIDES, THROAT, wall, a, a);
            FxGeometry.disc(fog, cam, back, dir, hs * 0.42f, THROAT_SIDES, THROAT, THROAT, a, a);
            float open = petalOpen(h, t);
            for (int p = 0; p < PETALS; p++) {
                double ang = p * (Math.PI * 2 / PETALS) + h.wobble;
                Vec3 out = aroundAim(ang);
                Vec3 root = rim.add(out.scale(hs * 0.82));
                Vec3 tip = rim.add(out.scale(hs * (0.3 + 1.05 * open))).add(dir.scale(hs * (0.85 - 0.45 * open)));
                FxGeometry.shard(fog, cam, root, tip, hs * 0.2f, wall, DEAD, a);
            }
        }
    }
}
