package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Self-centred growth effect: motes drawn down a column onto the caster, three rings
 * climbing the caster's posed body, a shell of stacked rings that swells with each
 * finished climb, a blossom burst and a ground ring spreading out at the end.
 */
final class GrowthFx extends AbstractSelfFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int CREAM = 0xFFFFF8E4;
    private static final int PALE_GOLD = 0xFFFFEFB4;
    private static final int GOLD = 0xFFFFD866;

    // ---- nominal 48-tick timeline, rescaled by duration -----------------------------
    private static final int NOMINAL = 48;
    private static final int OPEN_END = 10;    // column opens
    private static final int DRINK_END = 30;   // motes drawn in, shell grows, rings climb
    private static final int SWELL_END = 40;   // flash, blossom, shell swell
    private static final int END_AT = 48;      // ground ring spreads, column falls

    // ---- the shell ---------------------------------------------------------------------
    private static final int CLIMBS = 3;               // climbing rings; each adds one shell step
    private static final int CLIMB_TICKS = 6;          // per-climb ease
    private static final double CLIMB_OVER = 1.14;     // climbs overshoot the top of the shell
    private static final int SHELL_RINGS = 6;
    private static final double SHELL_LOW = 0.08;      // lowest shell ring height
    private static final double SHELL_HIGH = 0.94;     // highest shell ring height
    private static final double TAPER = 0.42;          // share of the width that bulges with height
    private static final double PROUD = 1.06;          // shell sits slightly outside the body
    private static final float SWELL_PEAK = 0.26F;     // extra swell at the blossom
    private static final float SWELL_KEEP = 0.09F;     // swell kept after all climbs
    private static final int SWELL_RISE = 4;           // ticks for the blossom swell to rise

    // ---- column / ground ring ----------------------------------------------------------
    private static final double COLUMN_LIFT = 3.2;     // * reach: column height
    private static final double COLUMN_FLARE = 1.9;    // * reach: top diameter (x0.5 => radius)
    private static final int COLUMN_SIDES = 12;
    private static final int GROUND_SEGS = 24;
    private static final double GROUND_LIFT = 0.04;
    private static final int RING_SEGS = 22;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int openEnd, drinkEnd, swellEnd, endAt;
    private final int[] climbAt = new int[CLIMBS];
    private final int climbTicks;

    private int measured;
    private float swellFlash;
    private Vec3[] ringPts;       // ground ring, built from swellEnd on
    private boolean closed;

    private float memoT = Float.NaN;
    private AABB memoShell;

    GrowthFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Each phase end is at least a few ticks past the one before, so short durations still
        // give every phase room; with a 24-tick duration beat(10) is 5, so openEnd is 5.
        openEnd = Math.max(4, beat(OPEN_END));
        // The drink phase is kept at least 8 ticks long so the three climbs fit between openEnd
        // and drinkEnd.
        drinkEnd = Math.max(openEnd + 8, beat(DRINK_END));
        // The swell phase must cover the SWELL_RISE ticks of rise plus 2 ticks to settle.
        swellEnd = Math.max(drinkEnd + SWELL_RISE + 2, beat(SWELL_END));
        // endAt stays below duration so the ground ring finishes before the effect ends, but at
        // least 2 ticks after swellEnd; when duration is under swellEnd + 3 the lower bound wins.
        endAt = Math.max(swellEnd + 2, Math.min(duration - 1, beat(END_AT)));
        climbTicks = Math.max(3, beat(CLIMB_TICKS));
        // climbs are spread evenly across the drink phase
        int span = Math.max(CLIMBS, drinkEnd - openEnd - climbTicks);
        for (int i = 0; i < CLIMBS; i++) {
            // With openEnd 10 and span 14 the climbs start at ticks 10, 15 and 19.
            climbAt[i] = openEnd + (int) Math.round(span * i / (double) CLIMBS);
        }
    }

    private int beat(int nominal) {
        // Scales a nominal tick onto the real duration and rounds it, never below 1; at 96 ticks,
        // beat(10) is 20.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // ---- feel / posed space ------------------------------------------------------------

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        // Smoothstep: 0 at k<=0, 1 at k>=1, and flat at both ends.
        return e * e * (3 - 2 * e);
    }

    private void frameAt(float t) {
        // This caches by time, so several calls within one frame reuse one box; a null cached box
        // forces a rebuild.
        if (t == memoT && memoShell != null) return;
        memoT = t;
        AABB posed = posedUserBox();
        memoShell = posed != null ? posed : body();
    }

    /** the posed user box, or the body box when no pose is available */
    private AABB shell() {
        // Until the first frame is built, the box is built for the current age.
        if (memoShell == null) frameAt(age);
        return memoShell;
    }

    /** largest extent of the shell box */
    private double reach() {
        AABB b = shell();
        // This is floored at 0.1 so a degenerate box never collapses sizes derived from it.
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    /** ring radius at normalized height u — narrower at the ends, widest at mid-height */
    private double flank(double u) {
        AABB b = shell();
        double wide = Math.max(b.getXsize(), b.getZsize()) * 0.5;
        // The width goes from 0.58 of the half width at the ends to 1.0 at mid-height, then is
        // pushed out by 6 percent; with a half width of 0.3 the ring radius is 0.184 at the ends
        // and 0.318 at the waist.
        return Math.max(0.1, wide * ((1 - TAPER) + TAPER * Math.sin(Math.PI * clamp01((float) u))) * PROUD);
    }

    /** a point on the shell axis at normalized height u, in the posed frame */
    private Vec3 axisAt(double u) {
        AABB b = shell();
        // u is clamped, so heights outside 0..1 pin to the box ends.
        return new Vec3(b.getCenter().x, b.minY + b.getYsize() * clamp01((float) u), b.getCenter().z);
    }

    /** column 0->1->0 over opening, standing, falling */
    private float column(float t) {
        // openEnd is always at least 4, so the division is safe.
        if (t <= openEnd) return ease(t / openEnd);
        if (t <= swellEnd) return 1;
        return 1 - ease((t - swellEnd) / Math.max(1, endAt - swellEnd));
    }

    /** climb ring height: normalized height u while climbing, -1 when inactive */
    private double climbU(int i, float t) {
        if (t < climbAt[i]) return -1;
        // At k exactly 1 the ring is still shown at full overshoot; from the next tick on it is
        // inactive.
        float k = (t - climbAt[i]) / climbTicks;
        if (k > 1) return -1;
        // Heights past 1 put the ring above the box top; drawClimbs fades it over that stretch.
        return CLIMB_OVER * ease(k);                    // overshoots the top
    }

    /** shell growth: one step per finished climb, plus the blossom swell that partly settles */
    private float swell(float t) {
        // Each finished climb adds a third of SWELL_KEEP, so after all three the shell keeps 9
        // percent extra width.
        float stepped = (measured / (float) CLIMBS) * SWELL_KEEP;
        if (t < drinkEnd) return stepped;
        float up = ease((t - drinkEnd) / SWELL_RISE);
        float down = ease((t - drinkEnd - SWELL_RISE) / Math.max(1, swellEnd - drinkEnd - SWELL_RISE));
        // The swell rises by 0.26 over SWELL_RISE ticks, then falls by 65 percent of that; with
        // all climbs done it rests at 0.09 + 0.091.
        return stepped + SWELL_PEAK * up - SWELL_PEAK * 0.65F * down;   // settles back
    }

    // ---- simulation --------------------------------------------------------------------

    @Override
    protected void onTick() {
        // Ticking refreshes the cached box for this age before any geometry is measured.
        frameAt(age);
        double span = reach();

        // start: channel and opening sounds
        if (age == 1) {
            // The channel lasts until just before swellEnd, but at least 6 ticks.
            channelSelf(Math.max(6, swellEnd - 2));
            sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.40F, 1.20F);
            sound(casterGround(), SoundEvents.BONE_MEAL_USE, 0.55F, 0.85F);
        }

        // column opens with rising notes; motes drawn down onto the caster
        if (age <= openEnd && age % 2 == 0) {
            sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.13F, 1.05F + age * 0.035F);
        }
        if (age <= drinkEnd) {
            float open = column(age);                                  // mote count follows the column
            // One to four motes a tick, scaled by how open the column is.
            int n = 1 + (int) (open * 3);
            for (int k = 0; k < n; k++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // The square root spreads points evenly over the disc rather than bunching them at
                // its centre.
                double r = span * COLUMN_FLARE * 0.5 * Math.sqrt(rnd.nextDouble()) * open;
                Vec3 from = axisAt(1.0).add(Math.cos(a) * r, span * COLUMN_LIFT * (0.30 + rnd.nextDouble() * 0.70), Math.sin(a) * r);
                // pale motes falling down the column toward the crown
                mote(from, new Vec3(0, -(0.10 + rnd.nextDouble() * 0.07), 0).add(jitter(0.008)),
                        12 + rnd.nextInt(6), 0.045F * scale, CREAM, PALE_GOLD, 0.0F, 0.97F);
            }
            // motes rising off the caster's body
            if (age % 2 == 0) {
                for (int k = 0; k < 2; k++) {
                    mote(onCasterBody(), jitter(0.020).add(0, 0.012, 0), 10 + rnd.nextInt(6),
                            0.036F * scale, WHITE, CREAM, 0.0008F, 0.94F);
                }
            }
        }

        // climbs: sound on start, shell step and burst on finish
        for (int i = 0; i < CLIMBS; i++) {
            // Starts and finishes are found by comparing this tick with the last one, so each
            // fires once; measured can only reach CLIMBS.
            boolean was = climbU(i, age - 1) >= 0, now = climbU(i, age) >= 0;
            if (now && !was) {
                sound(casterGround(), SoundEvents.GRASS_PLACE, 0.34F, 0.80F + i * 0.14F);
            }
            if (was && !now) {                          // climb finished
                measured++;
                // pitch rises with each climb
                sound(axisAt(1.0), SoundEvents.NOTE_BLOCK_BIT.value(), 0.30F, 1.10F + i * 0.22F);
                // motes burst outward at the crown
                for (int k = 0; k < 8; k++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    mote(axisAt(1.0).add(out.scale(flank(1.0))),
                            out.scale(0.03).add(0, 0.06 + rnd.nextDouble() * 0.035, 0),
                            14 + rnd.nextInt(8), 0.042F * scale, PALE_GOLD, WHITE, -0.0008F, 0.96F);
                }
            }
        }

        // blossom: flash, sounds, screen shake, outward burst off the shell
        if (age == drinkEnd) {
            // The flash is set to full here and then decays by 0.84 each tick at the end of
            // onTick.
            swellFlash = 1F;
            sound(center(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.48F, 0.80F);
            sound(center(), SoundEvents.PLAYER_LEVELUP, 0.50F, 1.25F);
            sound(casterGround(), SoundEvents.MOSS_BREAK, 0.42F, 0.70F);
            traumaNear(0.07F, 20.0);
            for (int k = 0; k < 26; k++) {
                double u = 0.08 + rnd.nextDouble() * 0.86;
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(axisAt(u).add(out.scale(flank(u))),
                        out.scale(0.055 + rnd.nextDouble() * 0.045).add(0, 0.028, 0),
                        18 + rnd.nextInt(10), 0.050F * scale, GOLD, WHITE, 0.0012F, 0.95F);
            }
        }

        // ground ring spreads out from the caster
        if (age >= swellEnd && age <= endAt) {
            Vec3 g = casterGround();
            // The radius grows from 0.6 to 1.9 times the reach over the spread.
            double r = span * 0.60 + span * 1.30 * ease((age - swellEnd) / (float) Math.max(1, endAt - swellEnd));
            Vec3[] pts = new Vec3[GROUND_SEGS + 1];
            for (int i = 0; i <= GROUND_SEGS; i++) {
                double a = Math.PI * 2 / GROUND_SEGS * i;
                pts[i] = groundAt(g.x + Math.cos(a) * r, g.z + Math.sin(a) * r).add(0, GROUND_LIFT, 0);
            }
            // The points are rebuilt every tick until endAt; after that the last ring is kept and
            // drawing fades it out.
            ringPts = pts;
        }

        // closing sounds, once
        if (age >= swellEnd && !closed) {
            // Since swellEnd always comes after drinkEnd, these sounds play after the blossom.
            closed = true;
            sound(casterGround(), SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.46F, 1.50F);
            sound(center(), SoundEvents.EXPERIENCE_ORB_PICKUP, 0.38F, 0.95F);
        }
        swellFlash *= 0.84F;
    }

    // ---- painting ----------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Rendering uses the partial-tick time, so the box is rebuilt for the interpolated moment.
        frameAt(t);

        drawColumn(buffer, cam, t);
        drawShell(buffer, cam, t);
        drawClimbs(buffer, cam, t);
        drawGroundRing(buffer, cam, camLeft, camUp, t);

        // star burst at the crown while the blossom flash lasts
        if (swellFlash > 0.03F) {
            Vec3 crown = axisAt(1.0);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, crown.x, crown.y, crown.z,
                    (float) (reach() * 0.55F) * swellFlash, (float) (reach() * 0.12F),
                    6, GOLD, WHITE, 0.26F * swellFlash * fade, t * 0.12F);
        }
    }

    /** the column: a tapered cylinder rising from the ground plus a disc at its foot */
    private void drawColumn(VertexConsumer buffer, Vec3 cam, float t) {
        float open = column(t);
        if (open <= 0.02F) return;
        double span = reach();
        Vec3 foot = casterGround().add(0, GROUND_LIFT, 0);
        Vec3 topCentre = new Vec3(foot.x, foot.y + span * COLUMN_LIFT * open, foot.z);
        float rBase = (float) (flank(0.35) * 1.35);
        float rTop = (float) (span * COLUMN_FLARE * 0.5 * open);
        float a = 0.20F * open * fade;
        FxGeometry.cylinder(buffer, cam, foot, topCentre, rBase, rTop, COLUMN_SIDES, PALE_GOLD, CREAM, a, 0.0F);
        // a brighter inner cylinder above the crown
        Vec3 crown = axisAt(1.0);
        // The inner cylinder is drawn only once the column has risen above the body's top.
        if (topCentre.y > crown.y) {
            FxGeometry.cylinder(buffer, cam, new Vec3(foot.x, crown.y, foot.z), topCentre,
                    rBase * 0.45F, rTop * 0.45F, COLUMN_SIDES, WHITE, PALE_GOLD, a * 1.5F, 0.0F);
        }
        // disc at the foot, brighter during the flash
        FxGeometry.disc(buffer, cam, foot, UP, rBase * 1.25F, GROUND_SEGS, WHITE, PALE_GOLD,
                (0.22F + swellFlash * 0.30F) * open * fade, 0.0F);
    }

    /** the shell: stacked rings tracing the posed body, swelling with growth */
    private void drawShell(VertexConsumer buffer, Vec3 cam, float t) {
        float grown = swell(t);
        // While the shell has hardly grown it stays faint, reaching full strength once the swell
        // passes about 0.22.
        float alpha = (0.26F + 0.34F * swellFlash) * fade * Math.min(1F, 0.35F + grown * 3);
        if (alpha <= 0.02F) return;
        for (int i = 0; i < SHELL_RINGS; i++) {
            // Six rings spaced evenly from 0.08 to 0.94 of the height.
            double u = SHELL_LOW + (SHELL_HIGH - SHELL_LOW) * i / (SHELL_RINGS - 1);
            Vec3 at = axisAt(u);
            float r = (float) (flank(u) * (1 + grown));
            float k = (float) Math.sin(Math.PI * u);                 // bright at the waist, dim at the tips
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP, r, (0.040F + 0.030F * k) * scale,
                    swellFlash > 0.25F ? GOLD : PALE_GOLD, alpha * (0.55F + 0.45F * k), RING_SEGS);
        }
    }

    /** the climbs: a bright ring and a fainter trailing one rising past the top of the shell */
    private void drawClimbs(VertexConsumer buffer, Vec3 cam, float t) {
        AABB b = shell();
        double cx = b.getCenter().x, cz = b.getCenter().z;
        for (int i = 0; i < CLIMBS; i++) {
            double u = climbU(i, t);
            if (u < 0) continue;
            // Fully bright up to the top of the box, fading to zero at the overshoot height of
            // 1.14.
            float out = 1 - clamp01((float) ((u - 1) / (CLIMB_OVER - 1)));      // fades once past the top
            float alpha = 0.60F * out * fade;
            if (alpha <= 0.02F) continue;
            double y = b.minY + b.getYsize() * u;
            // The radius is capped at the top so rings past the box keep the crown width.
            float r = (float) (flank(Math.min(1, u)));
            FxGeometry.ringDir(buffer, cam, cx, y, cz, UP, r, 0.070F * scale, WHITE, alpha, RING_SEGS);
            FxGeometry.ringDir(buffer, cam, cx, y - 0.06 * reach(), cz, UP, r * 1.04F,
                    0.038F * scale, PALE_GOLD, alpha * 0.55F, RING_SEGS);
        }
    }

    /** the ground ring, narrowing and fading as it spreads */
    private void drawGroundRing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // ringPts is null until the first tick at or after swellEnd.
        if (ringPts == null || t < swellEnd) return;
        float k = clamp01((t - swellEnd) / Math.max(1, endAt - swellEnd));
        // The alpha falls off quadratically, so the ring stays bright early and drops away near
        // the end.
        float alpha = (1 - k * k) * 0.48F * fade;
        if (alpha <= 0.02F) return;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, ringPts,
                (0.18F + 0.12F * (1 - k)) * scale, (0.18F + 0.12F * (1 - k)) * scale,
                GOLD, PALE_GOLD, alpha, alpha * 0.55F);
    }
}
