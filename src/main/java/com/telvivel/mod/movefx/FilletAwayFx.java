/*
 * Plays a self effect on a timeline that the constructor fits once to the given duration from a
 * nominal 54-tick schedule. onTick, keyed to age, spawns motes, puffs, ground spills and sounds,
 * calls gather and brace helpers, and decays two flash levels. renderCore recomputes each phase's
 * progress from the partial tick t and draws the seam, spills, bands and rising edge. The two
 * paths share only the tick fields, the spill list and the flashes. Every size and height comes
 * from a shell box cached per time value by frameAt, taken from the posed user box when there is
 * one and the body box otherwise.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Self effect: a seam is written around the body, parts and spills onto the ground,
 * then three bands close around the body and a bright edge runs up and off it.
 */
final class FilletAwayFx extends AbstractSelfFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int CREAM = 0xFFFFF8E4;
    private static final int PALE_GOLD = 0xFFFFEFB4;
    private static final int GOLD = 0xFFFFD866;
    private static final int SPENT = 0xFF8B93A6;

    /**
     * Nominal ticks on the 54-tick schedule; beat rescales each to the real duration.
     */
    private static final int NOMINAL = 54;
    private static final int MARK_N = 11;
    private static final int PART_N = 15;
    private static final int PART_END_N = 26;
    private static final int HONE_N = 31;
    private static final int HONE_GAP_N = 4;
    private static final int EDGE_N = 45;
    private static final int EDGE_RUN_N = 7;

    private static final int BANDS = 3;
    /**
     * Heights of the three bands as fractions of shell height, bottom to top.
     */
    private static final double[] BAND_AT = {0.30D, 0.56D, 0.80D};
    private static final int BAND_SEGS = 24;
    /**
     * Band radius multiplier while fully open; closing eases it down to 1.02.
     */
    private static final double BAND_OPEN = 1.85D;
    private static final int BAND_CLOSE_TICKS = 5;

    /**
     * Seam height as a fraction of shell height; PROUD pushes rings just outside the body and
     * TAPER narrows them toward the feet and head.
     */
    private static final double SEAM_AT = 0.52D;
    private static final double PROUD = 1.045D;
    private static final double TAPER = 0.42D;
    private static final int SEAM_SEGS = 28;
    private static final double SEAM_OPEN = 0.075D;

    /**
     * Cap on spills laid during the parting phase.
     */
    private static final int SPILLS = 7;
    private static final double SPILL_WIDE = 0.22D;
    private static final double SPILL_OUT = 0.85D;
    private static final int SPILL_SEGS = 12;

    /**
     * The edge runs past the top to 1.2 of shell height, fading out over the last 0.2.
     */
    private static final double EDGE_OVER = 1.20D;
    private static final double EDGE_SPAN = 0.13D;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * A ground mark laid during parting; litAt is the age it appeared, which drives its fade-in
     * and slow dimming.
     */
    private static final class Spill {
        Vec3 at;
        float radius;
        int litAt;
    }

    private final List<Spill> spills = new ArrayList<>();
    private final int markEnd;
    private final int partTick;
    private final int partEnd;
    private final int honeTick;
    private final int honeGap;
    private final int edgeTick;
    private final float edgeRun;
    /**
     * Tick at which each band starts closing, spaced honeGap apart from honeTick.
     */
    private final int[] bandAt = new int[BANDS];
    /**
     * Flash levels set to 1 on the part and band ticks and decayed each tick; they only brighten
     * rendering.
     */
    private float partFlash;
    private float honeFlash;

    /**
     * NaN never equals any t, so the first frameAt call always computes the shell.
     */
    private float memoT = Float.NaN;
    private AABB memoShell;

    FilletAwayFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);

        // For a duration of 54 this gives markEnd 11, partTick 15, partEnd 26, honeTick 31,
        // honeGap 4, edgeTick 45 and edgeRun 7, so bands start at 31, 35 and 39. Each max keeps a
        // phase at least one tick after the one before it, and each min keeps it inside short
        // durations.
        this.markEnd = Math.max(3, Math.min(beat(MARK_N), duration / 4));
        this.partTick = Math.max(markEnd + 1, Math.min(beat(PART_N), duration / 3));
        this.partEnd = Math.max(partTick + 4, Math.min(beat(PART_END_N), duration - 12));
        this.honeTick = Math.max(partEnd + 1, Math.min(beat(HONE_N), duration - 10));
        this.honeGap = Math.max(2, Math.min(beat(HONE_GAP_N), (duration - honeTick - 6) / BANDS));
        this.edgeTick = Math.min(duration - 3, Math.max(honeTick + honeGap * BANDS, beat(EDGE_N)));
        this.edgeRun = Math.max(3.0F, Math.min(beat(EDGE_RUN_N), (float) (duration - 1 - edgeTick)));

        for (int i = 0; i < BANDS; i++) {
            bandAt[i] = honeTick + honeGap * i;
        }
    }

    /**
     * Rounds nominal*duration/54 and never returns below 1, so duration 36 turns nominal 15 into
     * 10.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /**
     * Smoothstep on the clamped input: 0 at 0, 0.5 at 0.5, 1 at 1, with flat ends.
     */
    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3 - 2 * e);
    }

    /**
     * Recomputes the shell only when t differs from the cached value, so the draw passes of one
     * frame share a single box lookup.
     */
    private void frameAt(float t) {
        if (t == memoT && memoShell != null) {
            return;
        }
        memoT = t;
        AABB posed = posedUserBox();
        memoShell = posed != null ? posed : body();
    }

    /**
     * Falls back to the current age if nothing has been cached yet.
     */
    private AABB shell() {
        if (memoShell == null) {
            frameAt(age);
        }
        return memoShell;
    }

    /**
     * Largest box dimension, floored at 0.1 so spill sizes and offsets never collapse to zero.
     */
    private double reach() {
        AABB b = shell();
        return Math.max(0.1D, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    /**
     * Ring radius at height fraction u: half the wider horizontal size, scaled by 0.58 at the ends
     * and 1.0 at mid-height, then by 1.045. A 0.6-wide box gives about 0.31 at u=0.5 and 0.18 at
     * u=0, never below 0.08.
     */
    private double flank(double u) {
        AABB b = shell();
        double wide = Math.max(b.getXsize(), b.getZsize()) * 0.5D;
        return Math.max(0.08D,
                wide * ((1.0D - TAPER) + TAPER * Math.sin(Math.PI * clamp01((float) u))) * PROUD);
    }

    /**
     * Linear in u and not clamped, so u above 1 places rings above the box.
     */
    private double heightAt(double u) {
        AABB b = shell();
        return b.minY + b.getYsize() * u;
    }

    private float written(float t) {
        return ease(t / Math.max(1, markEnd));
    }

    /**
     * 0 before partTick, then eases to 1 over the partTick..partEnd window.
     */
    private float parted(float t) {
        if (t < partTick) {
            return 0.0F;
        }
        return ease((t - partTick) / Math.max(1, partEnd - partTick));
    }

    /**
     * Stays 1 until honeTick, then falls linearly to 0 across the band-closing span, at least 3
     * ticks, so the seam fades as the bands take over.
     */
    private float seamLeft(float t) {
        if (t < honeTick) {
            return 1.0F;
        }
        return clamp01(1.0F - (t - honeTick) / (float) Math.max(3, honeGap * BANDS));
    }

    /**
     * Tries up to four body samples and keeps the first at or below seam height.
     */
    private Vec3 underSeam() {
        double cut = heightAt(SEAM_AT);
        for (int k = 0; k < 4; k++) {
            Vec3 at = onBody();
            if (at.y <= cut) {
                return at;
            }
        }
        // Fallback point on the ring at a height fraction between about 0.08 and 0.49, which is
        // always under the seam.
        double u = SEAM_AT * (0.15D + rnd.nextDouble() * 0.80D);
        double a = rnd.nextDouble() * Math.PI * 2.0D;
        AABB b = shell();
        return new Vec3(b.getCenter().x + Math.cos(a) * flank(u), heightAt(u),
                b.getCenter().z + Math.sin(a) * flank(u));
    }

    private void laySpill() {
        Vec3 g = casterGround();
        double a = rnd.nextDouble() * Math.PI * 2.0D;
        // Distance from the caster's ground point is 35% to 100% of 0.85 times reach.
        double r = reach() * SPILL_OUT * (0.35D + rnd.nextDouble() * 0.65D);
        Spill s = new Spill();
        s.at = groundAt(g.x + Math.cos(a) * r, g.z + Math.sin(a) * r).add(0, 0.03D, 0);
        s.radius = (float) (reach() * SPILL_WIDE * (0.6D + rnd.nextDouble() * 0.6D)) * scale;
        s.litAt = age;
        spills.add(s);
    }

    /**
     * Eases band i from 0 to 1 over the five ticks after its start tick.
     */
    private float closed(int i, float t) {
        if (t < bandAt[i]) {
            return 0.0F;
        }
        return ease((t - bandAt[i]) / (float) BAND_CLOSE_TICKS);
    }

    /**
     * Brace strength per tick. The order of checks matters: the part tick wins over the window
     * test, and the edge tests come before the band-tick test. It is only called after markEnd, so
     * the pre-part case covers ticks between markEnd and partTick.
     */
    private float braceAt(int t) {
        if (t == partTick) {
            return 0.85F;
        }
        if (t < partTick) {
            return 0.45F;
        }
        if (t <= partEnd) {
            return 0.70F;
        }
        if (t == edgeTick) {
            return 0.55F;
        }
        if (t > edgeTick) {
            return 0.35F;
        }
        for (int i = 0; i < BANDS; i++) {
            if (t == bandAt[i]) {
                return 0.60F;
            }
        }
        return 0.40F;
    }

    /**
     * -1 before edgeTick marks the edge as absent; after that it eases from 0 to 1.2 over edgeRun
     * ticks and then holds at 1.2.
     */
    private double edgeU(float t) {
        if (t < edgeTick) {
            return -1.0D;
        }
        return EDGE_OVER * ease((t - edgeTick) / edgeRun);
    }

    @Override
    protected void onTick() {
        // Refreshes the shell for this whole tick's spawns.
        frameAt(age);

        if (age == 1) {
            sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.36F, 1.55F);
            sound(center(), SoundEvents.WOOL_PLACE, 0.28F, 1.30F);
        }

        // While writing, gather ramps from 0.30 to 0.75, and one mote sits at the seam head as it
        // circles. markEnd is at least 3, so the division is safe.
        if (age <= markEnd) {
            gatherSelf(0.30F + 0.45F * ((float) age / markEnd));

            double u = SEAM_AT;
            double a = written(age) * Math.PI * 2.0D;
            AABB b = shell();
            Vec3 at = new Vec3(b.getCenter().x + Math.cos(a) * flank(u), heightAt(u),
                    b.getCenter().z + Math.sin(a) * flank(u));
            mote(at, new Vec3(0, 0.01D, 0).add(jitter(0.010D)), 12 + rnd.nextInt(6), 0.038F * scale,
                    WHITE, CREAM, 0.0006F, 0.95F);
            if (age % 3 == 0) {
                sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.13F, 1.20F + age * 0.045F);
            }
        }

        if (age == partTick) {
            partFlash = 1.0F;
            sound(center(), SoundEvents.SLIME_SQUISH, 0.44F, 1.25F);
            sound(center(), SoundEvents.WOOL_HIT, 0.50F, 0.88F);
            sound(center(), SoundEvents.CROP_BREAK, 0.34F, 0.95F);
            traumaNear(0.08F, 20.0D);
        }
        if (age > partTick && age <= partEnd) {
            for (int k = 0; k < 4; k++) {
                Vec3 at = underSeam();
                // A sample on the shell's vertical axis has no horizontal direction, so it gets no
                // outward push instead of normalising a zero vector.
                Vec3 outward = new Vec3(at.x - shell().getCenter().x, 0, at.z - shell().getCenter().z);
                Vec3 shove = outward.lengthSqr() > 1.0E-6D
                        ? outward.normalize().scale(0.020D + rnd.nextDouble() * 0.022D) : Vec3.ZERO;
                mote(at, shove.add(0, -0.010D - rnd.nextDouble() * 0.020D, 0).add(jitter(0.010D)),
                        22 + rnd.nextInt(12), 0.046F * scale, SPENT, CREAM, 0.0075F, 0.93F);
            }
            puff(underSeam(), jitter(0.018D).add(0, -0.020D, 0), 20 + rnd.nextInt(10),
                    (float) (reach() * 0.14D), 0.014F, SPENT, 0.30F, 0.0055F, 0.935F);

            // A spill is laid every second tick of the window until seven exist; at duration 54
            // the window 16..26 yields six.
            if (spills.size() < SPILLS && age % 2 == 0) {
                laySpill();
                Spill s = spills.get(spills.size() - 1);
                sound(s.at, SoundEvents.SLIME_SQUISH, 0.18F, 0.92F + rnd.nextFloat() * 0.22F);
            }
            if (age % 4 == 0) {
                sound(center(), SoundEvents.WOOL_HIT, 0.22F, 0.80F + rnd.nextFloat() * 0.18F);
            }
        }

        // On each band's start tick: a flash, sounds pitched higher for higher bands, and ten
        // motes thrown up from the band ring.
        for (int i = 0; i < BANDS; i++) {
            if (age == bandAt[i]) {
                honeFlash = 1.0F;
                AABB b = shell();
                double y = heightAt(BAND_AT[i]);
                sound(new Vec3(b.getCenter().x, y, b.getCenter().z), SoundEvents.NOTE_BLOCK_XYLOPHONE.value(),
                        0.34F, 1.10F + i * 0.22F);
                sound(new Vec3(b.getCenter().x, y, b.getCenter().z), SoundEvents.AMETHYST_CLUSTER_PLACE,
                        0.26F, 1.30F + i * 0.20F);
                for (int k = 0; k < 10; k++) {
                    double a = rnd.nextDouble() * Math.PI * 2.0D;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    mote(new Vec3(b.getCenter().x, y, b.getCenter().z).add(out.scale(flank(BAND_AT[i]))),
                            out.scale(0.015D).add(0, 0.045D + rnd.nextDouble() * 0.030D, 0),
                            16 + rnd.nextInt(8), 0.044F * scale, PALE_GOLD, WHITE, -0.0014F, 0.96F);
                }
            }
        }

        if (age == edgeTick) {
            sound(casterGround(), SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.48F, 1.60F);
            sound(center(), SoundEvents.EXPERIENCE_ORB_PICKUP, 0.42F, 1.05F);
        }
        // Motes ride the rising edge but clamp to the shell top once u passes 1.
        if (age > edgeTick) {
            double u = edgeU(age);
            AABB b = shell();
            for (int k = 0; k < 3; k++) {
                double a = rnd.nextDouble() * Math.PI * 2.0D;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(new Vec3(b.getCenter().x, heightAt(Math.min(1.0D, u)), b.getCenter().z).add(
                        out.scale(flank(Math.min(1.0D, u)))), out.scale(0.016D).add(0, 0.055D + rnd.nextDouble() * 0.030D, 0),
                        14 + rnd.nextInt(8), 0.044F * scale, WHITE, GOLD, -0.0010F, 0.962F);
            }
        }

        // Bracing replaces the gather from the writing phase once it ends.
        if (age > markEnd) {
            braceSelf(braceAt(age));
        }

        // Per-tick decay; after five ticks the part flash is about 0.47.
        partFlash *= 0.86F;
        honeFlash *= 0.84F;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // t is the partial tick, so phase values here move smoothly between the integer ages used
        // in onTick.
        frameAt(t);
        drawSeam(buffer, cam, t);
        drawSpills(buffer, cam, t);
        drawBands(buffer, cam, camLeft, camUp, t);
        drawEdge(buffer, cam, t);
    }

    /**
     * Three rings around the seam: an upper lip, a lower lip that dims to the spent colour once
     * the seam opens past 0.05, and a wider thin guide. While writing, they span only the eased
     * fraction of a circle.
     */
    private void drawSeam(VertexConsumer buffer, Vec3 cam, float t) {
        float on = written(t);
        if (on <= 0.02F) {
            return;
        }
        float left = seamLeft(t);
        float alpha = (0.50F + 0.35F * partFlash) * on * left * fade;
        if (alpha <= 0.02F) {
            return;
        }

        AABB b = shell();
        float open = parted(t);
        // The lips separate by 7.5% of shell height at full opening, each moved half that from the
        // seam line.
        double lip = b.getYsize() * SEAM_OPEN * open;
        double r = flank(SEAM_AT);
        // Snaps to a full circle near completion so easing never leaves a sliver gap.
        double span = on >= 0.999F ? Math.PI * 2.0D : on * Math.PI * 2.0D;

        double cx = b.getCenter().x, cz = b.getCenter().z;
        double y = heightAt(SEAM_AT);
        FxGeometry.ringArcDir(buffer, cam, cx, y + lip, cz, UP, (float) (r * (1.0D + 0.05D * open)),
                0.042F * scale, 0.0D, span, WHITE, alpha, SEAM_SEGS);
        FxGeometry.ringArcDir(buffer, cam, cx, y - lip, cz, UP, (float) (r * (1.0D + 0.05D * open)),
                0.042F * scale, 0.0D, span, open > 0.05F ? SPENT : WHITE, alpha * (open > 0.05F ? 0.55F : 1.0F), SEAM_SEGS);
        FxGeometry.ringArcDir(buffer, cam, cx, y, cz, UP, (float) (r * 1.10D), 0.016F * scale, 0.0D, span,
                CREAM, alpha * 0.45F, SEAM_SEGS);

        // The writing head is a small ring facing along the circle's tangent at the arc's end.
        if (on < 0.999F) {
            double a = span;
            Vec3 head = new Vec3(cx + Math.cos(a) * r, y, cz + Math.sin(a) * r);
            FxGeometry.ringDir(buffer, cam, head.x, head.y, head.z,
                    new Vec3(-Math.sin(a), 0, Math.cos(a)), (float) (reach() * 0.05D) * scale,
                    0.022F * scale, PALE_GOLD, alpha * 0.9F, 10);
        }
    }

    /**
     * Each spill fades in over five ticks while its radius grows from 55% to full size.
     */
    private void drawSpills(VertexConsumer buffer, Vec3 cam, float t) {
        for (Spill s : spills) {
            float in = ease((t - s.litAt) / 5.0F);
            // Peak alpha 0.34 dims toward 0.20 as the spill's age nears the whole duration.
            float alpha = in * (0.34F - 0.14F * clamp01((t - s.litAt) / (float) duration)) * fade;
            if (alpha <= 0.02F) {
                continue;
            }
            float r = s.radius * (0.55F + 0.45F * in);
            FxGeometry.ring(buffer, cam, s.at.x, s.at.y + 0.02D, s.at.z, r, s.radius * 0.5F,
                    SPENT, alpha, SPILL_SEGS);
            FxGeometry.disc(buffer, cam, s.at, UP, r * 0.8F, SPILL_SEGS, SPENT, CREAM, alpha * 0.35F, 0.0F);
        }
    }

    /**
     * Each band shrinks from 1.85 to 1.02 times the flank radius as it closes, so a 0.31 flank
     * goes from about 0.57 to 0.32.
     */
    private void drawBands(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        AABB b = shell();
        for (int i = 0; i < BANDS; i++) {
            float shut = closed(i, t);
            if (shut <= 0.02F) {
                continue;
            }
            double u = BAND_AT[i];
            double y = heightAt(u);
            // The middle band is drawn in gold; the two outer bands are pale gold.
            double r = flank(u) * (BAND_OPEN - (BAND_OPEN - 1.02D) * shut);
            float alpha = (0.30F + 0.45F * shut + 0.25F * honeFlash) * fade;

            FxGeometry.ringDir(buffer, cam, b.getCenter().x, y, b.getCenter().z, UP,
                    (float) r, 0.070F * scale, i == 1 ? GOLD : PALE_GOLD, alpha, BAND_SEGS);
            FxGeometry.ringDir(buffer, cam, b.getCenter().x, y, b.getCenter().z, UP,
                    (float) (r * 1.08D), 0.022F * scale, WHITE, alpha * 0.55F, BAND_SEGS);

            // Until a band is 65% closed, a spark sits at 1.25r, its angle stepping 2.1 radians
            // per band; size and alpha shrink with (1 - shut).
            if (shut < 0.65F) {
                double a = Math.PI * 0.25D + i * 2.1D;
                Vec3 at = new Vec3(b.getCenter().x + Math.cos(a) * r * 1.25D, y,
                        b.getCenter().z + Math.sin(a) * r * 1.25D);
                FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                        (float) (reach() * 0.07D) * scale * (1.0F - shut), GOLD, WHITE, (1.0F - shut) * 0.8F * fade);
            }
        }
    }

    /**
     * Draws up to three rings climbing the shell, at full strength until the edge passes the top,
     * then fading linearly to zero at 1.2.
     */
    private void drawEdge(VertexConsumer buffer, Vec3 cam, float t) {
        double u = edgeU(t);
        if (u < 0.0D) {
            return;
        }
        AABB b = shell();
        float out = 1.0F - clamp01((float) ((u - 1.0D) / (EDGE_OVER - 1.0D)));
        float alpha = 0.60F * out * fade;
        if (alpha <= 0.02F) {
            return;
        }

        // Trailing rings lag 0.078 in u each; once one has not yet started, later ones have not
        // either, so the loop stops.
        for (int i = 0; i < 3; i++) {
            double uu = u - i * EDGE_SPAN * 0.6D;
            if (uu < 0.0D) {
                break;
            }
            double y = heightAt(uu);
            float r = (float) (flank(Math.min(1.0D, uu)) * (1.0D + 0.09D * i));
            FxGeometry.ringDir(buffer, cam, b.getCenter().x, y, b.getCenter().z, UP, r,
                    (0.080F - i * 0.022F) * scale, i == 0 ? WHITE : PALE_GOLD, alpha * (1.0F - i * 0.33F),
                    BAND_SEGS);
        }
    }
}
