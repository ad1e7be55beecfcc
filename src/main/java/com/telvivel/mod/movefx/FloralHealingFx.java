/*
 * Plays a timed healing effect: particles gather into a bloom in front of the caster, the bloom
 * flies along a bowed arc to the ground at the target, a fixed ring of ground points is planted
 * there, three staggered bands rise up the target, and a gold burst ends it above the head. The
 * constructor turns beat counts into tick deadlines. onTick advances the effect on whole ticks,
 * spawning motes and sounds and setting the landing and flash state. renderCore and renderDark
 * read that state at partial ticks to draw geometry. Each of the three first calls frameAt, which
 * caches the target measurements that the helpers rely on.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Floral Healing — a blossom is offered from the caster, arcs over to the
 * target, roots in a ground ring and knits upward through the body.
 *
 * The ASK draws motes from the caster's body to a held bloom in front of the
 * mouth. The SEND carries it along a soft bowed arc to the target's feet. The
 * TOUCH plants a ring of ground points around the target, lit by a running
 * glow, and three staggered knit-bands then rise up the body. The CLOSE flashes
 * a gold ring and star burst above the head. Every phase clock is a 52-tick
 * nominal beat scaled to the resolved duration.
 */
final class FloralHealingFx extends AbstractMoveFx {
    private static final int PINK = 0xFFFF9AD5;
    private static final int HOT = 0xFFFF4FB0;
    private static final int WHITE = 0xFFFFF4FA;
    private static final int CLOUD = 0xFFF2D0E6;
    private static final int GOLD = 0xFFFFE070;

    /**
     * Phase marks are tick counts on a 52-tick beat, and beat() rescales each one to the real
     * duration, so at duration 104 the ASK phase ends near tick 20 rather than 10.
     */
    private static final int NOMINAL = 52;
    private static final int ASK_N = 10;
    private static final int SPAN_N = 13;
    private static final int TRAVEL_N = 12;
    private static final int ROOT_N = 26;
    private static final int KNIT_N = 29;
    private static final int KNIT_GAP_N = 5;
    private static final int KNIT_RISE_N = 9;
    private static final int CLOSE_N = 46;

    /**
     * Each knit band grows to BAND_OVER, 14 percent past the top of the box, and spends the part
     * above 1.0 fading out; BAND_SPAN is the height gap, as a fraction of the box, to the trailing
     * second ring.
     */
    private static final int BANDS = 3;
    private static final int BAND_SEGS = 24;
    private static final double BAND_OVER = 1.14;
    private static final double BAND_SPAN = 0.12;

    /**
     * ARC_LIFT and ARC_BOW scale the arc's peak rise and its sideways bow by the horizontal span
     * of the flight.
     */
    private static final int ARC_JOINTS = 15;
    private static final double ARC_LIFT = 0.30;
    private static final double ARC_BOW = 0.16;

    /**
     * RING_CLEAR adds a fraction of the target's reach beyond its half-width to the ring radius;
     * GROUND_LIFT keeps ground geometry just above the sampled surface.
     */
    private static final int RING_POINTS = 18;
    private static final double RING_CLEAR = 0.32;
    private static final double GROUND_LIFT = 0.035;

    private static final double OFFER_OUT = 0.34;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * Filled once by plant() at landing and not moved afterwards; a non-null ring[0] is how the
     * renderers know the ring exists.
     */
    private final Vec3[] ring = new Vec3[RING_POINTS];
    /**
     * Landing point and landing tick; null and -1 mean the bloom is still in flight, and once set
     * they freeze the end of the arc.
     */
    private Vec3 landed;
    private int landedAt = -1;

    /**
     * Tick deadlines are derived once in the constructor, and each later one is clamped against
     * the earlier ones.
     */
    private final int askEnd;
    private final int spanTick;
    private final float travel;
    private final int rootTick;
    private final int knitTick;
    private final int knitGap;
    private final float knitRise;
    private final int closeTick;

    /**
     * Set to 1 at landing and at close, then decayed every tick in onTick; the renderers use them
     * to size and fade the root disc and the crown ring.
     */
    private float rootFlash;
    private float closeFlash;

    /**
     * Picked once per effect, so the arc bows to the same side on every frame.
     */
    private final double bowSide;

    /**
     * Per-frame target measurements, keyed by the time passed to frameAt; memoT starts as NaN,
     * which equals nothing, so the first call always fills the cache.
     */
    private float memoT = Float.NaN;
    private AABB memoBox;
    private double memoReach;
    private double memoRadius;
    private Vec3 memoGround;

    FloralHealingFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // With duration 52 every beat equals its nominal value: askEnd 10, spanTick 13, travel 12,
        // rootTick 26, knitTick 29, knitGap 5, knitRise 9, closeTick 46. Span, root and knit ticks
        // each come after the one before even for short durations, the subtractions leave room for
        // the later phases, and closeTick is capped at duration - 2.
        this.askEnd = Math.max(3, Math.min(beat(ASK_N), duration / 4));
        this.spanTick = Math.max(askEnd + 1, Math.min(beat(SPAN_N), duration / 3));
        this.travel = Math.max(4, Math.min(beat(TRAVEL_N), duration - spanTick - 18));
        this.rootTick = Math.max(spanTick + Math.round(travel), Math.min(beat(ROOT_N), duration - 14));
        this.knitTick = Math.max(rootTick + 1, Math.min(beat(KNIT_N), duration - 12));
        this.knitGap = Math.max(2, Math.min(beat(KNIT_GAP_N), (duration - knitTick - 6) / 3));
        this.knitRise = Math.max(4, Math.min(beat(KNIT_RISE_N), duration - knitTick - 2));
        this.closeTick = Math.min(duration - 2, Math.max(knitTick + knitGap * BANDS, beat(CLOSE_N)));
        this.bowSide = rnd.nextBoolean() ? 1.0 : -1.0;
    }

    /**
     * Rescales a nominal tick count to the actual duration, rounded and never below 1; duration 26
     * turns 13 into round(6.5) = 7.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    /**
     * Smoothstep on the clamped input: 0 and 1 map to themselves with zero slope, and 0.5 stays
     * 0.5.
     */
    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3f - 2f * e);
    }

    /**
     * Recomputes only when t changes, so the helper calls within one tick or frame share one
     * measurement; the posed box is used when present, otherwise the plain target box.
     */
    private void frameAt(float t) {
        if (t == memoT && memoBox != null) return;
        memoT = t;
        AABB posed = posedTargetBox();
        memoBox = posed != null ? posed : targetBox;
        // Reach is the box's largest dimension, floored at 0.1; the ring radius is half the wider
        // horizontal side plus 0.32 reach, so a 0.6 by 1.8 by 0.6 box gives reach 1.8 and radius
        // 0.3 + 0.576 = 0.876.
        memoReach = Math.max(0.1, Math.max(memoBox.getYsize(), Math.max(memoBox.getXsize(), memoBox.getZsize())));
        memoRadius = Math.max(memoBox.getXsize(), memoBox.getZsize()) * 0.5 + memoReach * RING_CLEAR;
        memoGround = groundAt(targetCenter.x, targetCenter.z);
    }

    /**
     * Uses the posed caster box when there is one and otherwise falls back to the target's cached
     * reach, so frameAt must already have run.
     */
    private double casterReach() {
        AABB b = posedUserBox();
        if (b == null) return memoReach;
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    /** Horizontal distance from the target's axis to a knit band at flank u, pushed a touch outward. */
    private double flank(double u) {
        // The factor runs from 0.60 at feet and crown to 1.00 at mid-height, times 1.05; with a
        // half-width of 0.3 that is 0.189 at the ends and 0.315 in the middle, never under 0.08.
        double wide = Math.max(memoBox.getXsize(), memoBox.getZsize()) * 0.5;
        return Math.max(0.08, wide * (0.60 + 0.40 * Math.sin(Math.PI * clamp01((float) u))) * 1.05);
    }

    /**
     * The held bloom sits 0.34 caster reaches out from the mouth along dir.
     */
    private Vec3 offer() {
        return mouth().add(dir.scale(casterReach() * OFFER_OUT));
    }

    private float offerRadius() {
        return (float) (casterReach() * 0.16) * scale;
    }

    /** Flight progress 0..1 during SEND, else -1. */
    private float flight(float t) {
        if (t < spanTick) return -1f;
        // With the default beats, tick 19 gives (19 - 13) / 12 = 0.5, and the value stays at 1
        // once travel ticks have passed.
        return Math.min(1f, (t - spanTick) / travel);
    }

    /**
     * Before landing the arc aims slightly above the cached ground point; after landing it ends at
     * the frozen landing point. Lift and bow both follow sin(pi k), so they vanish at the ends and
     * peak at k = 0.5, where a span of 2 rises 0.6 and shifts 0.32 sideways.
     */
    private Vec3 arcPoint(double k) {
        Vec3 from = offer();
        Vec3 to = landed != null ? landed : memoGround.add(0, memoReach * 0.06, 0);
        Vec3 line = to.subtract(from);
        Vec3 flat = new Vec3(line.x, 0, line.z);
        // span is floored at half a reach so that a nearly vertical flight still gets a visible
        // hump.
        double span = Math.max(memoReach * 0.5, flat.length());
        // side is the horizontal perpendicular of the flight line; a zero-length flat line falls
        // back to +Z.
        Vec3 side = flat.lengthSqr() > 1e-6 ? new Vec3(-flat.z, 0.0, flat.x).normalize() : new Vec3(0, 0, 1);
        double hump = Math.sin(Math.PI * k);
        return from.add(line.scale(k))
                .add(0.0, hump * span * ARC_LIFT, 0.0)
                .add(side.scale(hump * span * ARC_BOW * bowSide));
    }

    /**
     * Samples the ground height at 18 evenly spaced angles on the ring radius, so the ring follows
     * uneven terrain.
     */
    private void plant() {
        Vec3 g = memoGround;
        double r = memoRadius;
        for (int i = 0; i < RING_POINTS; i++) {
            double a = 2 * Math.PI * i / RING_POINTS;
            ring[i] = groundAt(g.x + Math.cos(a) * r, g.z + Math.sin(a) * r).add(0, GROUND_LIFT, 0);
        }
    }

    /**
     * The checks run in order, so an exact tick match wins over a range: launch 0.70, landing
     * 0.80, close 0.40, with 0.50 before launch, 0.55 in flight, 0.60 while knitting and 0.30
     * after close.
     */
    private float braceAt(int t) {
        if (t == spanTick) return 0.70f;
        if (t < spanTick) return 0.50f;
        if (t == landedAt) return 0.80f;
        if (landedAt < 0) return 0.55f;
        if (t == closeTick) return 0.40f;
        if (t > closeTick) return 0.30f;
        return 0.60f;
    }

    /** Knit-band progress u in [0, BAND_OVER] (positive = grown upward), or -1 before the band starts. */
    private double bandU(int i, float t) {
        int start = knitTick + knitGap * i;
        if (t < start) return -1.0;
        double k = (t - start) / knitRise;
        if (k > 1.0) return -1.0;
        return BAND_OVER * ease((float) k);
    }

    @Override
    protected void onTick() {
        // The whole-tick age keys the cache, so everything below measures the target once per
        // tick.
        frameAt(age);

        if (age == 1) {
            sound(mouth(), SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.34f, 1.35f);
            sound(mouth(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.40f, 1.50f);
        }

        // ASK — motes gather from the caster's body to the held bloom.
        if (age <= askEnd) {
            // Gather strength climbs from 0.35 toward 0.80 as age reaches askEnd.
            gatherSelf(0.35f + 0.45f * (age / (float) askEnd));
            Vec3 o = offer();
            for (int k = 0; k < 3; k++) {
                Vec3 at = onCasterBody();
                Vec3 pull = o.subtract(at);
                // A mote spawned exactly at the bloom has no direction to be pulled along, so it
                // is skipped.
                if (pull.lengthSqr() < 1e-6) continue;
                mote(at, pull.normalize().scale(0.045 + rnd.nextDouble() * 0.030).add(jitter(0.008)),
                        10 + rnd.nextInt(6), 0.042f * scale, PINK, CLOUD, -0.0008f, 0.95f);
            }
            if (age % 3 == 0) {
                // On every third tick the flute pitch rises by 0.045 per tick of age.
                sound(o, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.16f, 1.2f + age * 0.045f);
            }
        }

        // SEND — the offer leaves the hand along the soft arc.
        if (age == spanTick) {
            sound(offer(), SoundEvents.BEEHIVE_DRIP, 0.42f, 1.30f);
            sound(offer(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.34f, 1.55f);
        }
        // flight is -1 before launch and 1 from landing on, so the block below runs only during
        // the flight itself.
        float k = flight(age);
        if (k >= 0f && k < 1f) {
            Vec3 head = arcPoint(k);
            for (int i = 0; i < 3; i++) {
                mote(head.add(jitter(memoReach * 0.05)), jitter(0.016).add(0, -0.006, 0),
                        12 + rnd.nextInt(8), 0.044f * scale, WHITE, PINK, 0.0f, 0.955f);
            }
            if (age % 4 == 0) {
                sound(head, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.18f, 1.2f + k * 0.55f);
            }
        }

        // TOUCH — the blossom lands and the ground ring is planted around the target.
        if (landed == null && k >= 1f) {
            landed = memoGround.add(0, memoReach * 0.05, 0);
            landedAt = age;
            rootFlash = 1f;
            // plant uses this tick's memoRadius and memoGround, so the ring marks where the target
            // stood at landing.
            plant();
            sound(memoGround, SoundEvents.MOSS_PLACE, 0.44f, 1.05f);
            sound(memoGround, SoundEvents.SPORE_BLOSSOM_BREAK, 0.38f, 1.20f);
            sound(memoGround, SoundEvents.NOTE_BLOCK_BELL.value(), 0.40f, 1.30f);
            traumaNear(0.04f, 18.0);
            for (int i = 0; i < RING_POINTS; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                // Burst motes start between 0.5 and 1.1 ring radii out and drift outward and
                // upward.
                Vec3 at = memoGround.add(out.scale(memoRadius * (0.5 + rnd.nextDouble() * 0.6))).add(0, 0.05, 0);
                mote(at, out.scale(0.012).add(0, 0.055 + rnd.nextDouble() * 0.04, 0),
                        20 + rnd.nextInt(12), 0.046f * scale, PINK, WHITE, -0.0024f, 0.96f);
            }
        }

        // ROOTING — light climbs the body in three staggered flank bands.
        if (age > rootTick && age < closeTick) {
            for (int i = 0; i < BANDS; i++) {
                double u = bandU(i, age);
                if (u < 0) continue;
                // The xylophone note fires only on a band's first tick and is pitched up 0.20 per
                // band.
                if (age == knitTick + knitGap * i) {
                    sound(memoGround, SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.30f, 1.15f + i * 0.20f);
                }
                for (int n = 0; n < 2; n++) {
                    mote(onTargetBody(),
                            new Vec3(0, 0.05 + rnd.nextDouble() * 0.035, 0).add(jitter(0.012)),
                            18 + rnd.nextInt(10), 0.044f * scale, WHITE, PINK, -0.0028f, 0.965f);
                }
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                // u is capped at 1 so flank motes stay within the box height while the band
                // overshoots.
                double y = memoBox.minY + memoBox.getYsize() * Math.min(1.0, u);
                mote(new Vec3(memoBox.getCenter().x, y, memoBox.getCenter().z).add(out.scale(flank(Math.min(1.0, u)))),
                        out.scale(0.014).add(0, 0.045, 0),
                        16 + rnd.nextInt(8), 0.042f * scale, CLOUD, WHITE, -0.0020f, 0.962f);
            }
            if (age % 5 == 0) {
                sound(memoGround, SoundEvents.NOTE_BLOCK_BELL.value(), 0.20f, 1.45f);
            }
        }

        // CLOSE — gold-white motes burst from the crown of the target.
        if (age == closeTick) {
            closeFlash = 1f;
            sound(memoGround, SoundEvents.BEACON_POWER_SELECT, 0.46f, 1.45f);
            sound(memoGround, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.38f, 1.65f);
            Vec3 crown = new Vec3(memoBox.getCenter().x, memoBox.maxY, memoBox.getCenter().z);
            for (int i = 0; i < 14; i++) {
                mote(crown.add(jitter(memoReach * 0.12)), jitter(0.030).add(0, 0.035 + rnd.nextDouble() * 0.025, 0),
                        20 + rnd.nextInt(10), 0.048f * scale, GOLD, WHITE, -0.0018f, 0.96f);
            }
        }

        // Bracing takes over only after the ASK phase, whose ticks call gatherSelf instead.
        if (age > askEnd) braceSelf(braceAt(age));

        // rootFlash falls below the 0.04 disc cutoff after about 26 ticks, and closeFlash falls
        // below the 0.03 crown cutoff after about 24.
        rootFlash *= 0.88f;
        closeFlash *= 0.86f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // t carries the partial tick, so the cache refreshes per rendered frame.
        frameAt(t);

        drawOffer(buffer, cam, camLeft, camUp, t);
        drawArc(buffer, cam, camLeft, camUp, t);
        drawRing(buffer, cam, camLeft, camUp, t);
        drawBands(buffer, cam, t);
        drawClose(buffer, cam, camLeft, camUp, t);
    }

    private void drawOffer(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The bloom lasts until three ticks past launch: in eases it up over askEnd ticks, and out
        // drops it linearly from 1 to 0 over those three ticks.
        if (t > spanTick + 3) return;
        float in = ease(t / (float) Math.max(1, askEnd));
        float out = 1f - clamp01((t - spanTick) / 3f);
        float alpha = 0.55f * in * out * fade;
        if (alpha <= 0.02f) return;
        Vec3 o = offer();
        // The radius grows from half to full offerRadius as in rises.
        float r = offerRadius() * (0.5f + 0.5f * in);
        FxGeometry.disc(buffer, cam, o, dir, r, 16, WHITE, PINK, alpha, alpha * 0.2f);
        FxGeometry.ringDir(buffer, cam, o.x, o.y, o.z, dir, r * 1.25f, r * 0.20f, PINK, alpha * 0.75f, 18);
        FxGeometry.spark(buffer, cam, camLeft, camUp, o.x, o.y, o.z, r * 0.9f, WHITE, PINK, alpha);
    }

    private void drawArc(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float k = flight(t);
        if (k < 0) return;
        // After landing the whole arc fades out over six ticks.
        float out = landed == null ? 1f : 1f - clamp01((t - landedAt) / 6f);
        float alpha = 0.60f * out * fade;
        if (alpha <= 0.02f) return;
        // The joint count grows with progress and is at least two; k = 0.5 gives ceil(7.5) = 8
        // points from the bloom to the head, so the ribbon exists only behind the head.
        int n = Math.max(2, (int) Math.ceil(ARC_JOINTS * k));
        Vec3[] path = new Vec3[n];
        for (int i = 0; i < n; i++) {
            path[i] = arcPoint(k * i / (double) (n - 1));
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, path,
                (float) (memoReach * 0.030) * scale, (float) (memoReach * 0.085) * scale,
                CLOUD, WHITE, alpha * 0.35f, alpha);
        if (k < 1f) {
            Vec3 head = path[n - 1];
            FxGeometry.spark(buffer, cam, camLeft, camUp, head.x, head.y, head.z,
                    (float) (memoReach * 0.11) * scale, WHITE, PINK, alpha);
            // The last segment gives the head ring its facing, and the ring is skipped when the
            // two points coincide.
            Vec3 back = path[Math.max(0, n - 2)];
            Vec3 axis = head.subtract(back);
            if (axis.lengthSqr() > 1e-6) {
                FxGeometry.ringDir(buffer, cam, head.x, head.y, head.z, axis,
                        (float) (memoReach * 0.13) * scale, (float) (memoReach * 0.030) * scale,
                        HOT, alpha * 0.7f, 14);
            }
        }
    }

    private void drawRing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // ring[0] stays null until plant() runs at landing.
        if (ring[0] == null) return;
        float in = clamp01((t - landedAt) / 5f);
        float alpha = (0.34f + 0.32f * rootFlash) * in * fade;
        if (alpha <= 0.02f) return;
        float w = (float) (memoReach * 0.050) * scale;
        // The lit point runs the ring and its tail of four segments glows pink→white.
        double lead = (t - landedAt) * 0.26;
        for (int i = 0; i < RING_POINTS; i++) {
            Vec3 a = ring[i];
            Vec3 b = ring[(i + 1) % RING_POINTS];
            // lead advances 0.26 segment per tick, and the second % keeps d in 0..18 because
            // Java's remainder keeps the sign. At 10 ticks after landing lead is 2.6, so segment 3
            // has d 0.4 and lit 0.9, segment 6 has d 3.4 and lit 0.15, and segment 2 wraps to d
            // 17.4 and stays unlit.
            double d = (((i - lead) % RING_POINTS) + RING_POINTS) % RING_POINTS;
            float lit = d < 4 ? 1f - (float) d / 4f : 0f;
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, w * (1f + lit * 0.8f),
                    FxGeometry.lerpColor(PINK, WHITE, lit), alpha * (0.6f + 0.7f * lit));
        }
        // The root disc widens from 0.7 to 1.6 ring radii as rootFlash decays.
        if (rootFlash > 0.04f) {
            Vec3 g = memoGround;
            FxGeometry.disc(buffer, cam, new Vec3(g.x, g.y + GROUND_LIFT, g.z), UP,
                    (float) (memoRadius * (0.70 + (1f - rootFlash) * 0.9)), 22,
                    WHITE, PINK, 0.26f * rootFlash * fade, 0f);
        }
    }

    private void drawBands(VertexConsumer buffer, Vec3 cam, float t) {
        for (int i = 0; i < BANDS; i++) {
            double u = bandU(i, t);
            if (u < 0) continue;
            // out is 1 while u is at most 1 and falls to 0 as u reaches BAND_OVER; later bands
            // start dimmer, at 0.46, 0.37 and 0.28.
            float out = 1f - clamp01((float) ((u - 1.0) / (BAND_OVER - 1.0)));
            float alpha = (0.46f - i * 0.09f) * out * fade;
            if (alpha <= 0.02f) continue;
            for (int s = 0; s < 2; s++) {
                // Each band draws a lead ring at u and a wider, thinner pink trailer BAND_SPAN
                // lower, which is dropped while it would sit below the feet; height is not capped,
                // so the lead rises up to 14 percent of the box height above its top while fading.
                double uu = u - s * BAND_SPAN;
                if (uu < 0) break;
                double y = memoBox.minY + memoBox.getYsize() * uu;
                float r = (float) (flank(Math.min(1.0, uu)) * (1.0 + 0.08 * s));
                FxGeometry.ringDir(buffer, cam, memoBox.getCenter().x, y, memoBox.getCenter().z, UP,
                        r, (0.070f - s * 0.026f) * scale,
                        s == 0 ? WHITE : PINK, alpha * (1f - s * 0.4f), BAND_SEGS);
            }
        }
    }

    private void drawClose(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Draws only while closeFlash decays after closeTick; grow goes from 0 toward 1 over that
        // time, widening the ring from 0.25 to about 1.1 reaches.
        if (closeFlash <= 0.03f) return;
        Vec3 crown = new Vec3(memoBox.getCenter().x, memoBox.maxY + memoReach * 0.05, memoBox.getCenter().z);
        float grow = 1f - closeFlash;
        FxGeometry.ringDir(buffer, cam, crown.x, crown.y, crown.z, UP,
                (float) (memoReach * (0.25 + grow * 0.85)), (float) (memoReach * 0.055) * scale,
                GOLD, 0.45f * closeFlash * fade, 24);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, crown.x, crown.y, crown.z,
                (float) (memoReach * 0.30) * (1f + grow * 1.6f), (float) (memoReach * 0.07), 6,
                WHITE, GOLD, 0.30f * closeFlash * fade, 0.16f * t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        frameAt(t);

        // The blossom's soft light in flight.
        float k = flight(t);
        // The glow follows the head only until landing, while the ribbon lingers for six more
        // ticks.
        if (k >= 0f && landed == null) {
            Vec3 head = arcPoint(k);
            FxGeometry.puff(fog, cam, camLeft, camUp, head.x, head.y, head.z,
                    (float) (memoReach * 0.20) * scale, CLOUD, PINK, 0.26f * fade, 9);
        }

        // The warm floor-light that holds under the ring.
        if (ring[0] != null && landedAt >= 0) {
            // The floor light fades in over six ticks after landing and then holds at 0.22 times
            // fade.
            float in = clamp01((t - landedAt) / 6f);
            float alpha = 0.22f * in * fade;
            if (alpha <= 0.02f) return;
            Vec3 g = memoGround;
            FxGeometry.disc(fog, cam, new Vec3(g.x, g.y + GROUND_LIFT, g.z), UP,
                    (float) (memoRadius * 0.95), 20, CLOUD, PINK, alpha, alpha * 0.12f);
        }
    }
}
