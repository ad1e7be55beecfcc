package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Acid Armor self-move FX: the user's body turns into a liquid skin that
 * melts down into a puddle, gathers back up, and finishes with a bright
 * slick running up the closed coat.
 *
 * Stage markers are authored on a 50-tick window and rescaled to
 * {@link #duration} via {@link #beat}:
 * <ul>
 * <li>melt (beat 16): strands peel away and drip, the mass sinks toward the feet;</li>
 * <li>puddle (beat 32): the mass spreads into a wide, rippling pool;</li>
 * <li>rise (beat 42): the coat climbs back up in staggered meridians;</li>
 * <li>sheen (beat 42, at most {@code duration - 4}): one glint runs the length of the coat.</li>
 * </ul>
 */
final class AcidArmorFx extends AbstractSelfFx {

    // ── palette ──────────────────────────────────────────────────────────
    private static final int ACID        = 0xFF7A3FD0;
    private static final int ACID_DEEP   = 0xFF3A1568;
    private static final int WET         = 0xFFD9A8FF;
    private static final int SHEEN_WHITE = 0xFFF6E8FF;

    // ── timing — the beats authored on a 50-tick window ──────────────────
    private static final int AUTHORED     = 50;
    private static final int MELT_AUTHORED = 16;  // slough finishes → the puddle spreads
    private static final int PUDDLE_AUTHORED = 32;  // puddle held → the gather-back begins
    private static final int RISE_AUTHORED   = 42;  // coat rebuilt → the shine races past
    private static final int SHEEN_AUTHORED  = 42;
    /** The slick's run, in ticks. */
    private static final float SHEEN_TRAVEL = 8f;

    // ── anatomy ──────────────────────────────────────────────────────────
    private static final int   RINGS  = 6;     // body→puddle skin resolution
    private static final int   SIDES  = 16;    // quad resolution abreast
    private static final int   STRANDS = 10;   // the sloughing tendrils
    private static final int   STRAND_POINTS = 5;

    private static final float FLOOR_HEIGHT = 0.14f;
    /** Upper bound on the horizontal spread factor. */
    private static final float SPREAD_CAP = 2.3f;
    /** Surface ripple depth at wave strength 1, fraction of body radius. */
    private static final float RIPPLE_AMP = 0.085f;

    /** Body-wide waist (× max footprint). */
    private static final float WAIST_OUT = 0.68f;

    /** Lower bound of the profile, × waist. */
    private static final double MIN_PROFILE = 1.02;
    private static final double STANDING_LIFT = 1.45;
    /** Draining: near the hem the coat thickens into a floor-hugging bulge
     *  (the classic liquid pile) — at the waist it stays a drape. */
    private static final double FLOOR_BULGE = 1.25;
    private static final double NECK_WIDTH = 0.30, NECK_MIN = 0.30;
    /** Strands: how far past the waist they hang, and how much they lean. */
    private static final double STRAND_OUT = 1.25, STRAND_LEAN = 0.12;
    /** The wet band floats just proud of the skin so it never Z-fights. */
    private static final double BAND_PROUD = 1.06;
    private static final int MAX_DROPS = 6, MAX_AIRBORNE = 4;
    private static final int RETURN_TICKS = 6;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    // ── live droplets ────────────────────────────────────────────────────
    private static final class Drop {
        Vec3 pos, prev, vel;
        float radius;
        boolean landed;
        int landedAt;
        /** nearest skin point at landing — the splat streaks back to it */
        Vec3 home;
    }

    private final List<Drop> drops = new ArrayList<>();
    /** Per-meridian lag: during the gather-back each side of the body
     *  rises a little later than the others. */
    private final float[] lag = new float[SIDES];
    /** Strand longitudes (rad) + per-strand length (0.45..1 of hang factor). */
    private final double[] strandLon = new double[STRANDS];
    private final double[] strandLength = new double[STRANDS];
    private float collapseFlash, sheenFlash;

    // per-frame memo
    private float memoT = Float.NaN, memoMelt, memoSpread, memoWaist, memoHeight;
    private Vec3 memoCenter, memoFeet;

    // stage markers on the casting window
    private final int meltEnd;      // slough finishes → puddle
    private final int puddleEnd;    // puddle held → gather-back
    private final int riseEnd;      // coat rebuilt
    private final int sheenTick;    // slick runs the suit

    AcidArmorFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // The per-meridian lag lies in [0, 0.3). meridianHeight multiplies it by 1.6, so at the
        // start of the gather-back a side can sit as low as 0.52 of full height.
        for (int s = 0; s < SIDES; s++) lag[s] = (float) (rnd.nextDouble() * 0.3);
        for (int q = 0; q < STRANDS; q++) {
            // Strands are spaced evenly around the body, then jittered by up to ±0.2 rad so they
            // do not look regular.
            strandLon[q] = q * (Math.PI * 2 / STRANDS) + (rnd.nextDouble() - 0.5) * 0.4;
            strandLength[q] = 0.45 + rnd.nextDouble() * 0.55;
        }
        // Each stage marker is at least 4 ticks after the previous one, so the stage divisions in
        // melt() and meridianHeight() never divide by zero, even when a short duration rounds
        // several beats to the same tick.
        meltEnd   = Math.max(4, beat(MELT_AUTHORED));
        puddleEnd = Math.max(meltEnd + 4, beat(PUDDLE_AUTHORED));
        riseEnd   = Math.max(puddleEnd + 4, beat(RISE_AUTHORED));
        // Clamped so the sheen tick always lands at or after riseEnd and, where the window allows,
        // at most duration - 4, which leaves room for the slick's run. With a 50-tick duration
        // that gives beat(42) = 42. With a 12-tick duration, riseEnd is pushed up to at least 12,
        // so sheenTick equals riseEnd and can fall at or past the last tick.
        sheenTick = Math.max(riseEnd, Math.min(Math.max(riseEnd, beat(SHEEN_AUTHORED)), duration - 4));
    }

    private int beat(int authored) {
        // Rescales an authored beat to the real duration, with a floor of 1. For example, a
        // 25-tick duration puts beat 16 at round(25 * 16 / 50) = 8. The float cast keeps the
        // division from being integer division.
        return Math.max(1, Math.round(duration * authored / (float) AUTHORED));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1, v);
    }

    private static float ease(float k) {
        float t = clamp01(k);
        return t * t * (3f - 2f * t);
    }

    /** Real torso extent × the wide waist, with a small floor under it. */
    private float waist() {
        return (float) Math.max(0.42, Math.max(body().getXsize(), body().getZsize()) * WAIST_OUT);
    }

    /** Caches the per-frame state for {@code t}; recomputed only when
     *  {@code t} changes, since every skin point needs it. */
    private void frameAt(float t) {
        // This check works because frameAt is only called with an exact repeated t. The starting
        // NaN never equals anything, so the first call always computes.
        if (t == memoT) return;
        memoT = t;
        memoMelt   = melt(t);
        memoSpread = spread(t);
        memoWaist  = waist();
        memoHeight = massHeight(t);
        memoCenter = center();
        memoFeet   = feet();
    }

    /** Melt progress: slump to 52%, pool to full, then gather back
     *  down to 15%, smoothstepped within each stage. */
    private float melt(float t) {
        if (t <= meltEnd)
            return 0.52f * ease(t / meltEnd);
        if (t <= puddleEnd)
            return 0.52f + 0.48f * ease((t - meltEnd) / (puddleEnd - meltEnd));
        if (t <= riseEnd) {
            float k = (t - puddleEnd) / (riseEnd - puddleEnd);
            // a short wriggling wobble on the way back up, settling calm
            float wob = 0.10f * (float) Math.sin(k * Math.PI * 3) * (1 - k);
            // The wobble is subtracted before the clamp, so the eased progress never overshoots
            // past the puddled or rebuilt state. At k = 1, melt returns 1 - 0.85 = 0.15, which
            // matches the hold value after riseEnd.
            return 1f - 0.85f * clamp01(ease(k) - wob);
        }
        return 0.15f;
    }

    /** Visible mass height as a fraction of the body — the slough sinks it
     *  toward 14%, so the whole skin scales down through this. */
    private float massHeight(float t) {
        // At full melt (m = 1) the mass is 14% of body height. Together with the 0.05 floor in
        // spread(), this keeps the height ratio finite.
        return (float) (height() * (1f - 0.86f * melt(t)));
    }

    /** Horizontal spread: grows as the mass sinks (square root of the
     *  height ratio), never more than {@link #SPREAD_CAP}. */
    private float spread(float t) {
        // For example, at m = 1 the height ratio is about 7.1 and its square root is about 2.67,
        // which SPREAD_CAP cuts to 2.3. At m = 0.52 the ratio is about 1.8, giving a spread of
        // about 1.34.
        float drift = (float) (height() / Math.max(0.05f, massHeight(t)));
        return Math.min(SPREAD_CAP, (float) Math.sqrt(drift));
    }

    /** Shape along the mass height {@code u} ∈ [0(feet)..1(crown)]. */
    private double shape(double u, float m) {
        // standing: a soft bulge around the middle, narrowing toward the top
        double standing = (0.58 + 0.42 * Math.sin(Math.PI * u)) * (1 - 0.3 * u) * STANDING_LIFT;
        // draining: everything bleeds DOWN toward the floor; the near-floor
        // coat thickens into a pooling bulge above a thin neck at the waist
        double x = u / NECK_WIDTH;
        double draining = NECK_MIN + FLOOR_BULGE * Math.exp(-x * x);
        // The MIN_PROFILE floor of 1.02 sits above NECK_MIN. The thin neck of the draining shape
        // therefore never narrows the skin below about the waist radius.
        return Math.max(MIN_PROFILE, standing + (draining - standing) * m);
    }

    /** Liquid ripple: a wave travelling along the height plus a quieter
     *  one running around the body. */
    private double ripple(double u, double a, float t, float m) {
        double amp = RIPPLE_AMP * m;
        return amp * Math.sin(u * 6.5 - t * 0.55)
                + amp * 0.45 * Math.sin(a * 3 + t * 0.31);
    }

    /** Height factor for meridian {@code s}: during the gather-back each
     *  side of the body comes back in a staggered wave. */
    private float meridianHeight(int s, float t) {
        if (t >= riseEnd) return 1f;
        // Before and after the gather-back every meridian stands at full height. Only inside that
        // window do the staggered lags apply.
        if (t <= puddleEnd) return 1f;
        float k = (t - puddleEnd) / (riseEnd - puddleEnd);
        return clamp01(1f - lag[s] * (1f - k) * 1.6f);
    }

    /** A SKIN POINT: longitude {@code side}, at mass height {@code u}. */
    private Vec3 skin(int side, double u, float t) {
        frameAt(t);
        double a = side * (Math.PI * 2 / SIDES);
        // The radius scales with the cached waist and spread. The ripple is added to the profile
        // before that scaling, so its depth grows with the spread.
        double r = memoWaist * memoSpread * (shape(u, memoMelt) + ripple(u, a, t, memoMelt));
        double h = memoHeight * u * meridianHeight(side, t);
        return new Vec3(memoCenter.x + Math.cos(a) * r, memoFeet.y + h,
                memoCenter.z + Math.sin(a) * r);
    }

    /** The skin point nudged radially out to ride just proud of the hull. */
    private Vec3 proud(Vec3 p, double k) {
        // center() is used here instead of the memo because this method is also called outside
        // frameAt paths. Only the horizontal offset is scaled, so the point's height is unchanged.
        Vec3 c = center(); // the spine axis is h-independent
        return new Vec3(c.x + (p.x - c.x) * k, p.y, c.z + (p.z - c.z) * k);
    }

    /** Mass height of the wet belt; it sinks as the melt progresses. */
    private double widestU(float t) {
        // The belt sits at u = 0.42 when standing and sinks to u = 0.02 at full melt.
        return 0.42 - 0.4 * melt(t);
    }

    /** Spawn one drop peeling off at {@code at} (capped). Caps keep the
     *  whole array's cost bounded. */
    private void addDrop(Vec3 at, float radius) {
        // There are two caps: at most 6 drops in total, and at most 4 still falling. A drop that
        // is refused is simply dropped, with no queuing.
        if (drops.size() >= MAX_DROPS) return;
        int air = 0;
        for (Drop d : drops) if (!d.landed) air++;
        if (air >= MAX_AIRBORNE) return;
        Drop d = new Drop();
        d.pos = at;
        d.prev = at;
        d.vel = new Vec3(0, -0.02, 0);
        d.radius = radius;
        drops.add(d);
    }

    /** The closest skin point to {@code p} at {@code t} — the home a
     *  landed droplet streaks back to. */
    private Vec3 nearestSkin(Vec3 p, float t) {
        // Homes are taken at u = 0.25 only. Meridian 0 seeds the search, so a result always
        // exists.
        Vec3 best = skin(0, 0.25, t);
        double bd = best.distanceToSqr(p);
        for (int s = 1; s < SIDES; s++) {
            Vec3 q = skin(s, 0.25, t);
            double d = q.distanceToSqr(p);
            if (d < bd) {
                bd = d;
                best = q;
            }
        }
        return best;
    }

    // ── the script ───────────────────────────────────────────────────────

    @Override
    protected void onTick() {
        // phase 0 — 1..meltEnd: the slough. The armor peels off the player
        if (age == 1) {
            sound(center(), SoundEvents.HONEY_BLOCK_SLIDE, 0.65f, 0.6f);
            sound(center(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.25f, 0.9f);
        }
        if (age <= meltEnd) {
            gatherSelf(0.7f);
            // The float cast avoids integer division, so k runs from about 0 to 1 across the melt.
            float k = age / (float) meltEnd;
            if (age % 4 == 0)
                sound(center(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.22f, 0.9f + k * 0.4f);
            if (age % 6 == 0)
                addDrop(strandTip(rnd.nextInt(STRANDS), age),
                        (float) (0.08 + rnd.nextDouble() * 0.06) * scale);
            // strips sliding smoothly off — heavy, viscous
            for (int i = 0; i < 2; i++) {
                Vec3 at = skin(rnd.nextInt(SIDES), 0.3 + rnd.nextDouble() * 0.6, age);
                mote(at, new Vec3(0, -0.03 - rnd.nextDouble() * 0.02, 0),
                        10, 0.045f * scale, WET, ACID, 0.004f, 0.95f);
            }
        }

        // phase 1 — the puddle: the cap SPLATS on the floor
        if (age == meltEnd) {
            collapseFlash = 1f;
            swaySelf(4, 9f);
            sound(feet(), SoundEvents.SLIME_SQUISH, 0.55f, 0.5f);
            sound(feet(), SoundEvents.SLIME_BLOCK_FALL, 0.8f, 0.55f);
            sound(feet(), SoundEvents.PLAYER_SPLASH, 0.5f, 0.6f);
            traumaNear(0.1f, 16);
            for (int i = 0; i < 18; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(feet().add(out.scale(waist() * 0.7)).add(0, 0.1, 0),
                        out.scale(0.05 + rnd.nextDouble() * 0.05).add(0, 0.04, 0),
                        14 + rnd.nextInt(8), 0.05f * scale, WET, ACID, 0.008f, 0.94f);
            }
        }
        // Both ends are exclusive. Each boundary tick is handled only by its own one-shot block.
        if (age > meltEnd && age < puddleEnd) {
            gatherSelf(1f);
            if (age % 4 == 0)
                sound(feet(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.2f, 0.8f + rnd.nextFloat() * 0.4f);
            // the puddle breathes: wet surface bubbles up from under the pool
            for (int i = 0; i < 2; i++) {
                Vec3 at = skin(rnd.nextInt(SIDES), 0.15 + rnd.nextDouble() * 0.5, age);
                mote(at, new Vec3(0, 0.02, 0).add(jitter(0.015)),
                        9, 0.04f * scale, WET, ACID, -0.001f, 0.96f);
            }
        }

        // phase 2 — the gather-back: the coat climbs back up
        if (age == puddleEnd) {
            braceSelf(0.8f);
            sound(center(), SoundEvents.SLIME_SQUISH, 0.5f, 0.85f);
            sound(feet(), SoundEvents.BOTTLE_FILL, 0.55f, 0.7f);
        }
        if (age > puddleEnd && age < riseEnd) {
            braceSelf(0.5f);
            float k = (age - puddleEnd) / (float) (riseEnd - puddleEnd);
            if (age % 3 == 0)
                sound(center(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.2f, 0.9f + k * 0.4f);
            // tops of the coat riding back up into place
            for (int i = 0; i < 2; i++) {
                int s = rnd.nextInt(SIDES);
                Vec3 at = skin(s, 0.2 + rnd.nextDouble() * 0.7, age);
                mote(at, new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0),
                        10, 0.045f * scale, WET, SHEEN_WHITE, -0.003f, 0.95f);
            }
        }

        // phase 3 — the slick: one bright run the length of the closed suit
        if (age == sheenTick) {
            sheenFlash = 1f;
            swaySelf(1, 8f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.4f, 1.55f);
            sound(center(), SoundEvents.GLASS_PLACE, 0.3f, 1.7f);
            sound(feet(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.4f, 1.2f);
            for (int i = 0; i < 12; i++) {
                Vec3 at = skin(rnd.nextInt(SIDES), rnd.nextDouble(), age);
                mote(at, new Vec3(0, 0.03, 0).add(jitter(0.01)),
                        16 + rnd.nextInt(8), 0.045f * scale, SHEEN_WHITE, WET, -0.002f, 0.97f);
            }
        }

        // after the slick: occasional droplets off the coat
        if (age > sheenTick && age % 5 == 0) {
            addDrop(skin(rnd.nextInt(SIDES), 0.2 + rnd.nextDouble() * 0.2, age),
                    (float) (0.06 + rnd.nextDouble() * 0.05) * scale);
            sound(feet(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.2f, 1.35f);
        }

        // Drops advance after any spawns on this tick, so a new drop moves before its first
        // render.
        advanceDrops();
        // Both flashes decay each tick. collapseFlash falls below the 0.04 disc threshold after
        // about 22 ticks.
        collapseFlash *= 0.86f;
        sheenFlash *= 0.88f;
    }

    /** Falling droplets accelerate down until they reach the ground; landed
     *  ones are removed after {@link #RETURN_TICKS}. */
    private void advanceDrops() {
        double groundY = feet().y + 0.04;
        Iterator<Drop> it = drops.iterator();
        while (it.hasNext()) {
            Drop d = it.next();
            if (!d.landed) {
                d.prev = d.pos;
                d.vel = d.vel.add(0, -0.028, 0).scale(0.99);
                d.pos = d.pos.add(d.vel);
                // On landing the drop snaps to ground level and sets prev equal to pos, so it
                // stops interpolating. The home is captured at this moment and is not updated as
                // the skin later moves.
                if (d.pos.y <= groundY) {
                    d.landed = true;
                    d.landedAt = age;
                    d.pos = new Vec3(d.pos.x, groundY, d.pos.z);
                    d.prev = d.pos;
                    d.home = nearestSkin(d.pos, age);
                    if (rnd.nextInt(3) == 0)
                        sound(d.pos, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.18f, 1.1f + rnd.nextFloat() * 0.4f);
                }
            } else if (age - d.landedAt >= RETURN_TICKS) {
                it.remove();
            }
        }
    }

    /** Strand hang radius: just past the waist at full mass. */
    private double strandRadius(float t) {
        frameAt(t);
        return memoWaist * memoSpread * shape(0.62, memoMelt) * STRAND_OUT;
    }

    private Vec3 strandTop(int q, float t) {
        frameAt(t);
        double a = strandLon[q];
        double r = strandRadius(t) + memoWaist * STRAND_LEAN;
        return new Vec3(memoCenter.x + Math.cos(a) * r,
                memoFeet.y + memoHeight * 0.62, memoCenter.z + Math.sin(a) * r);
    }

    /** A strand's sagging tip: it hangs lower as the melt stage runs,
     *  never below just above the feet. */
    private Vec3 strandTip(int q, float t) {
        frameAt(t);
        // Sag is 0 at t = 0 and reaches 1 at meltEnd, then holds there.
        float sag = clamp01(t / meltEnd);
        double a = strandLon[q];
        double r = strandRadius(t);
        double top = memoFeet.y + memoHeight * 0.62;
        double drop = memoHeight * 0.5 * strandLength[q] * sag;
        // The floor of feet + 0.05 keeps long strands from dipping below the ground.
        return new Vec3(memoCenter.x + Math.cos(a) * r, Math.max(memoFeet.y + 0.05, top - drop),
                memoCenter.z + Math.sin(a) * r);
    }

    // ── cloud geometry ───────────────────────────────────────────────────

    /** Bright pass: the wet belt, the slick, and the splash disc. */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawWetBand(buffer, cam, camLeft, camUp, t);
        drawSheenBand(buffer, cam, camLeft, camUp, t);
        // fluorescent splash at the puddling instant (ground-plane disc)
        if (collapseFlash > 0.04f) {
            Vec3 f = feet();
            // The disc starts at the current spread and widens by up to 1.9× as collapseFlash
            // decays. It sits 0.03 above the feet so it stays clear of the ground.
            FxGeometry.disc(buffer, cam, new Vec3(f.x, f.y + 0.03, f.z), UP,
                    waist() * spread(t) * (1f + (1f - collapseFlash) * 0.9f),
                    20, WET, ACID, 0.3f * collapseFlash * fade, 0f);
        }
    }

    /** The wet highlight belt at the widest line, plus a fainter
     *  sub-belt above it. */
    private void drawWetBand(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double u = widestU(t);
        float base = (0.55f + 0.3f * sheenFlash) * fade;
        if (base <= 0.02f) return;
        // main belt — per-side running shine
        for (int i = 0; i < SIDES; i++) {
            Vec3 a = proud(skin(i, u, t), BAND_PROUD);
            Vec3 b = proud(skin((i + 1) % SIDES, u, t), BAND_PROUD);
            double ang = i * (Math.PI * 2 / SIDES);
            float spec = 0.35f + 0.65f * (float) Math.max(0, Math.sin(ang - t * 0.18));
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, 0.085f * scale,
                    FxGeometry.lerpColor(WET, SHEEN_WHITE, spec), base * spec);
        }
        // upper sub-belt — thinner, fainter, trailing behind the shine
        double u2 = Math.min(0.92, u + 0.30);
        for (int i = 0; i < SIDES; i++) {
            Vec3 a = proud(skin(i, u2, t), BAND_PROUD);
            Vec3 b = proud(skin((i + 1) % SIDES, u2, t), BAND_PROUD);
            double ang = i * (Math.PI * 2 / SIDES);
            float spec = 0.25f + 0.55f * (float) Math.max(0, Math.sin(ang + 1.6 - t * 0.18));
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, 0.05f * scale,
                    WET, base * spec * 0.7f);
        }
    }

    /** The bright stroke running up the suit. */
    private void drawSheenBand(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < sheenTick) return;
        // k runs from 0 to 1 over 8 ticks. It is negative before sheenTick, which the check above
        // rules out.
        float k = (t - sheenTick) / SHEEN_TRAVEL; // its run, in ticks
        if (k > 1f) return;                        // gone
        // The stroke climbs from u = 0.05 to u = 0.93. Its alpha is a sine hump, so it fades in
        // and out.
        double u = 0.05 + 0.88 * k;
        float alpha = (float) Math.sin(clamp01(k) * Math.PI) * 0.85f * fade;
        if (alpha <= 0.02f) return;
        for (int i = 0; i < SIDES; i++) {
            Vec3 a = proud(skin(i, u, t), BAND_PROUD);
            Vec3 b = proud(skin((i + 1) % SIDES, u, t), BAND_PROUD);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, 0.11f * scale, SHEEN_WHITE, alpha);
        }
    }

    /** Dark pass: the liquid skin, the sloughing strands, and the droplets. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawSkin(fog, cam, t);
        drawStrands(fog, cam, camLeft, camUp, t);
        drawDrops(fog, cam, camLeft, camUp, t);
    }

    /** The liquid body: the skin lattice (deep at the hem, brighter at the
     *  crown) plus a rounded cap so the top reads closed. */
    private void drawSkin(VertexConsumer fog, Vec3 cam, float t) {
        // The skin fades in over the first 4 ticks.
        float alpha = 0.58f * fade * clamp01(t / 4f);
        if (alpha <= 0.02f) return;
        // ring lattice: verts stored as [ring][side] for seam-free cols
        Vec3[][] p = new Vec3[RINGS + 1][SIDES];
        for (int r = 0; r <= RINGS; r++) {
            double u = r / (double) RINGS;
            for (int s = 0; s < SIDES; s++) p[r][s] = skin(s, u, t);
        }
        for (int r = 0; r < RINGS; r++) {
            int c0 = FxGeometry.lerpColor(ACID_DEEP, ACID, r / (float) RINGS);
            int c1 = FxGeometry.lerpColor(ACID_DEEP, ACID, (r + 1) / (float) RINGS);
            float a0 = alpha * (0.85f + 0.15f * r / RINGS);
            float a1 = alpha * (0.85f + 0.15f * (r + 1) / RINGS);
            for (int s = 0; s < SIDES; s++) {
                int s2 = (s + 1) % SIDES;
                Vec3 p00 = p[r][s], p01 = p[r][s2], p11 = p[r + 1][s2], p10 = p[r + 1][s];
                FxGeometry.quadShaded(fog, cam,
                        p00.x, p00.y, p00.z, c0, a0,
                        p01.x, p01.y, p01.z, c0, a0,
                        p11.x, p11.y, p11.z, c1, a1,
                        p10.x, p10.y, p10.z, c1, a1);
            }
        }
        // rounded cap: fan to the crown centroid
        Vec3 apex = Vec3.ZERO;
        for (int s = 0; s < SIDES; s++) apex = apex.add(p[RINGS][s]);
        apex = apex.scale(1.0 / SIDES);
        for (int s = 0; s < SIDES; s++) {
            Vec3 a = p[RINGS][s], b = p[RINGS][(s + 1) % SIDES];
            FxGeometry.quadShaded(fog, cam,
                    apex.x, apex.y, apex.z, ACID, alpha,
                    a.x, a.y, a.z, ACID_DEEP, alpha * 0.7f,
                    b.x, b.y, b.z, ACID_DEEP, alpha * 0.7f,
                    apex.x, apex.y, apex.z, ACID, alpha);
        }
    }

    /** Tendrils hanging off the coat: full during the melt, fading out
     *  after it, and coming back at half strength after the slick. */
    private void drawStrands(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float out = t <= meltEnd ? 1f : clamp01(1f - (t - meltEnd) / 6f);
        // From sheenTick onward this overrides the melt fade. Strands ramp back in over 6 ticks,
        // to half strength.
        if (t >= sheenTick) out = clamp01((t - sheenTick) / 6f) * 0.5f;
        if (out <= 0.03f) return;
        float alpha = 0.72f * out * fade;
        for (int q = 0; q < STRANDS; q++) {
            Vec3 tip = strandTip(q, t);
            Vec3 top = strandTop(q, t);
            double a = strandLon[q];
            Vec3[] path = new Vec3[STRAND_POINTS];
            for (int i = 0; i < STRAND_POINTS; i++) {
                // f runs from 0 to 1 inclusive, so the path ends exactly on the top and the tip.
                double f = i / (double) (STRAND_POINTS - 1);
                // a sine bulge outward midway along the strand
                double pull = Math.sin(f * Math.PI) * 0.06 * waist();
                path[i] = top.lerp(tip, f).add(Math.cos(a) * pull, 0, Math.sin(a) * pull);
            }
            FxGeometry.ribbon(fog, cam, camLeft, camUp, path,
                    0.16f * scale, 0.05f * scale, ACID, ACID_DEEP, alpha, alpha * 0.8f);
        }
    }

    /** Droplets: falling blobs, then shrinking splats on the floor that
     *  streak back to their home skin point while they fade. */
    private void drawDrops(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Drop d : drops) {
            if (d.landed) {
                float k = (t - d.landedAt) / (float) RETURN_TICKS;
                // A negative k can occur when the render t is behind landedAt. In that case the
                // drop is skipped.
                if (k < 0 || k > 1) continue;
                // settled splat shrinking to nothing
                float r = d.radius * 1.5f * (1f - k);
                if (r > 0.005f)
                    FxGeometry.sphereBand(fog, cam, d.pos, UP, r,
                            -0.1f, 0.45f, 1, 9, ACID, ACID_DEEP, 0.7f * (1f - k) * fade, 0.25f * (1f - k) * fade);
                // the return streak: splat floor → home skin point
                Vec3 home = d.home != null ? d.home : d.pos.add(0, 0.5, 0);
                FxGeometry.ribbon(fog, cam, camLeft, camUp, new Vec3[] {
                                d.pos, d.pos.lerp(home, 0.5), home },
                        0.1f * scale * (1f - k), 0.01f * scale,
                        ACID, WET, 0.7f * (1f - k) * fade, 0.2f * (1f - k) * fade);
            } else {
                // falling blob, interpolated between the last two ticks
                Vec3 at = d.prev == null ? d.pos
                        : d.prev.lerp(d.pos, Math.max(0, Math.min(1, t - age)));
                FxGeometry.sphereBand(fog, cam, at, UP, d.radius,
                        (float) (-Math.PI / 2), (float) (Math.PI / 2), 2, 8, ACID_DEEP, ACID, 0.85f * fade, 0.75f * fade);
            }
        }
    }
}
