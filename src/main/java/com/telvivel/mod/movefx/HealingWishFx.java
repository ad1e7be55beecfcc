/*
 * Plays a self-centred Healing Wish effect over a duration that is set per instance, by stretching
 * a 54-tick beat sheet to fit it. The constructor turns the nominal beats into real ticks and
 * fixes random tether shapes once, so they stay put from frame to frame. onTick runs on whole
 * ticks: it fires poses, sounds and motes, and one-shot events fire when age equals a beat
 * exactly. renderCore redraws each frame from the fractional time t, using pure functions of t for
 * the star, the outline and the patch. The two paths share only sinkFlash, which onTick sets and
 * decays and renderCore reads.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Healing Wish - a star of light grows above the user's head while tethers reach into it, then the
 * star sinks through the feet and leaves a glowing patch on the ground.
 * <p>
 * Timeline (tick = age; all beats scale with the duration):
 * <ul>
 *   <li>0 .. allInTick: cup pose; motes drift from the body into the hands while tethers run from
 *       around the body up to the growing star. Rising bell notes.</li>
 *   <li>allInTick .. sinkStart: the star keeps swelling and the tethers fade out.</li>
 *   <li>sinkStart .. sinkEnd: the star sinks below the feet; a patch of rings and teeth spreads
 *       across the ground.</li>
 * </ul>
 */
final class HealingWishFx extends AbstractSelfFx {

    private static final int WHITE_GOLD = 0xFFFFE9A8;
    private static final int WHITE = 0xFFFFFDF2;
    private static final int WARM = 0xFFFFC66B;
    private static final int OUTLINE = 0xFFBFD6E8;
    private static final int UNDER = 0xFFFFD98E;

    /**
     * Beats on a 54-tick reference timeline, which beat() rescales to the real duration.
     */
    private static final int NOMINAL = 54;
    private static final int NOMINAL_BED = 8;
    private static final int NOMINAL_ALL_IN = 18;
    private static final int NOMINAL_SINK_START = 34;
    private static final int NOMINAL_SINK_END = 44;
    private static final int NOMINAL_END = 54;

    private static final int TITHES = 18;
    private static final int TITHE_POINTS = 6;
    private static final int STAR_RAYS = 16;
    private static final int STAR_RING_POINTS = 18;
    private static final int PATCH_TEETH = 14;
    private static final int PATCH_RINGS = 3;
    private static final double LIFT = 0.05;
    private static final float HALF_PI = (float) (Math.PI / 2);
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int bedTick;
    private final int allInTick;
    private final int sinkStart;
    private final int sinkEnd;
    private final int endTick;

    /**
     * Each tether's yaw around the body, start height as a fraction of body height, sideways bow
     * and first tick.
     */
    private final double[] titheYaw = new double[TITHES];
    private final double[] titheHeight = new double[TITHES];
    private final double[] titheBow = new double[TITHES];
    private final int[] titheStart = new int[TITHES];

    /**
     * Set to 1 at sinkStart and at sinkEnd, then multiplied by 0.88 each tick, so it drops below
     * the 0.03 drawing threshold after about 28 ticks.
     */
    private float sinkFlash;

    HealingWishFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        bedTick = beat(NOMINAL_BED);
        allInTick = beat(NOMINAL_ALL_IN);
        sinkStart = beat(NOMINAL_SINK_START);
        sinkEnd = beat(NOMINAL_SINK_END);
        endTick = beat(NOMINAL_END);
        for (int i = 0; i < TITHES; i++) {
            // Tethers are spread evenly around the body, each nudged by up to 0.25 rad.
            titheYaw[i] = i * (Math.PI * 2 / TITHES) + rnd.nextDouble() * 0.25;
            titheHeight[i] = 0.12 + rnd.nextDouble() * 0.8;
            titheBow[i] = 0.5 + rnd.nextDouble() * 0.9;
            // Integer division staggers the starts; with allInTick 18 they run from tick 1 (i=0)
            // to 1+17*16/18=16. If allInTick is 3 or less, every tether starts at tick 1.
            titheStart[i] = 1 + i * Math.max(1, allInTick - 2) / TITHES;
        }
    }

    /**
     * For example, a 27-tick duration maps beat 18 to 18*27/54=9. The floor of 1 keeps every beat
     * off tick 0, but short durations can merge beats, which is why later divisions guard with
     * Math.max(1, ...).
     */
    private int beat(int nominalTick) {
        return Math.max(1, Math.round(nominalTick * (float) duration / NOMINAL));
    }

    private Vec3 hands() {
        return orbAnchor(center().add(0, height() * 0.18, 0));
    }

    /**
     * The base is at least 1.5 or 1.05 x size, then capped at 0.9 x height, and the cap wins. The
     * radius grows linearly to 0.1+0.42 x base at allInTick, then eases quadratically to 0.1+base
     * at sinkStart and holds. With base 1.5 that gives 0.73, then 1.6.
     */
    private float starRadius(float t) {
        if (t <= 0) return 0.08f;
        float base = (float) Math.min(Math.max(1.5, size() * 1.05), height() * 0.9);
        if (t < allInTick) {
            return 0.1f + base * 0.42f * (t / allInTick);
        }
        float k = Math.min(1f, (t - allInTick) / Math.max(1, sinkStart - allInTick));
        return 0.1f + base * (0.42f + 0.58f * k * k);
    }

    private Vec3 starAt(float t) {
        Vec3 held = heldAt(t);
        if (t < sinkStart) return held;
        // The star falls quadratically from its held height to 1.15 radii below the feet, so at
        // sinkEnd its top is under the floor.
        float k = Math.min(1f, (t - sinkStart) / Math.max(1, sinkEnd - sinkStart));
        double bottom = feet().y - starRadius(t) * 1.15;
        return new Vec3(held.x, held.y + (bottom - held.y) * (k * k), held.z);
    }

    private Vec3 heldAt(float t) {
        Vec3 held = hands();
        double r = starRadius(t);
        // The star is held at least 0.55 radii above the head, and rises as it grows, with a 0.06
        // bob.
        double y = Math.max(held.y, head().y + r * 0.55) + Math.sin(t * 0.13) * 0.06;
        return new Vec3(held.x, y, held.z);
    }

    private float outline(float t) {
        // The outline fades from 1 to 0.45 during gathering, then to 0.25 by sinkStart, then to 0
        // at endTick-4, clamped there.
        if (t < allInTick) return 1f - 0.55f * (t / allInTick);
        if (t < sinkStart) return 0.45f - 0.2f * (t - allInTick) / Math.max(1, sinkStart - allInTick);
        return Math.max(0f, 0.25f * (1f - (t - sinkStart) / Math.max(1, endTick - 4 - sinkStart)));
    }

    private float patch(float t) {
        if (t < sinkStart) return 0f;
        return Math.min(1f, (t - sinkStart) / Math.max(1, sinkEnd - sinkStart));
    }

    private double patchRadius() {
        return Math.max(2.0, size() * 1.7);
    }

    /** Half-width of the cage around the body - just outside the body hull. */
    private double cageHalf() {
        // Half of the wider horizontal extent plus 0.14, with a 0.35 floor; a 0.6-wide body gives
        // 0.44.
        return Math.max(0.35, Math.max(body().getXsize(), body().getZsize()) * 0.5 + 0.14);
    }

    private double patchScale() {
        return Math.max(1.0, height() * 0.6);
    }

    @Override
    protected void onTick() {
        // If beats have merged on short durations, several of these branches can fire on the same
        // tick.
        if (age < allInTick) {
            cupSelf(Math.min(1f, (float) age / allInTick));
            if (age == 1) {
                channelSelf(sinkStart);
                sound(center(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.55f, 1.2f);
                sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.4f, 1.5f);
            }
            if (age == bedTick) {
                sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 0.9f);
            }
            if (age % 5 == 0) {
                // Every fifth tick the bell's pitch rises from 1 toward 1.9 as age nears
                // allInTick.
                sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.16f, 1f + 0.9f * ((float) age / Math.max(1, allInTick)));
            }
            if (age % 2 == 0) {
                Vec3 from = onBody();
                // Motes leave a point on the body and head for the hands at 0.06 per tick.
                mote(from, hands().subtract(from).normalize().scale(0.06), 10, 0.05f, WHITE_GOLD, WHITE, -0.002f, 0.94f);
            }
        }

        if (age == allInTick) {
            gatherSelf(1f);
            sound(center(), SoundEvents.BEACON_POWER_SELECT, 0.5f, 0.7f);
            sound(center(), SoundEvents.GLASS_PLACE, 0.35f, 0.6f);
        }

        // The strict bounds leave the allInTick and sinkStart ticks to their own one-shot blocks.
        if (age > allInTick && age < sinkStart) {
            gatherSelf(0.8f);
            if (age % 4 == 0) {
                Vec3 s = starAt(age);
                mote(s.add(jitter(starRadius(age) * 1.3)), jitter(0.03), 12 + rnd.nextInt(6), 0.06f, WHITE, WHITE_GOLD, -0.004f, 0.95f);
            }
        }

        if (age == sinkStart) {
            crushSelf();
            sinkFlash = 1f;
            sound(feet(), SoundEvents.BEACON_DEACTIVATE, 0.5f, 1.25f);
            sound(feet(), SoundEvents.WOOL_PLACE, 0.4f, 0.6f);
            traumaNear(0.18f, 20);
        }

        if (age > sinkStart && age <= sinkEnd) {
            if (age % 6 == 0) {
                sound(feet(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.2f, 0.8f + rnd.nextFloat() * 0.4f);
            }
            // Ground motes spawn at 80% of the patch's current radius, so they spread out as it
            // grows.
            double r = patchRadius() * patch(age);
            double a = rnd.nextDouble() * Math.PI * 2;
            mote(feet().add(Math.cos(a) * r * 0.8, 0.1, Math.sin(a) * r * 0.8), new Vec3(0, 0.03 + rnd.nextDouble() * 0.03, 0),
                    18 + rnd.nextInt(8), 0.05f, UNDER, WHITE_GOLD, -0.002f, 0.96f);
        }

        if (age == sinkEnd) {
            sinkFlash = 1f;
            sound(feet(), SoundEvents.SCULK_CATALYST_BLOOM, 0.5f, 1.1f);
            sound(feet(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.45f, 0.55f);
            traumaNear(0.1f, 18);
        }

        if (age == sinkEnd + 4) {
            sound(center(), SoundEvents.SOUL_ESCAPE.value(), 0.35f, 1.4f);
        }

        sinkFlash *= 0.88f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 f = feet();
        float ol = outline(t);
        // Stays at 1 until allInTick, then falls linearly to 0 at sinkStart. Past sinkStart it
        // goes negative, which the t < sinkStart test below excludes.
        float titheAlpha = (1f - Math.max(0f, (t - allInTick) / Math.max(1, sinkStart - allInTick))) * fade;

        if (t < sinkStart && titheAlpha > 0.02f) {
            Vec3 star = starAt(t);
            double hw = cageHalf();
            for (int i = 0; i < TITHES; i++) {
                // Each tether grows over 6 ticks from its start, and run limits how far toward the
                // star its points reach.
                float k = (t - titheStart[i]) / 6f;
                if (k <= 0) continue;
                float run = Math.min(1f, k);
                Vec3 from = f.add(Math.cos(titheYaw[i]) * hw, titheHeight[i] * height(), Math.sin(titheYaw[i]) * hw);
                Vec3[] pts = new Vec3[TITHE_POINTS];
                for (int p = 0; p < TITHE_POINTS; p++) {
                    double kk = (p / (double) (TITHE_POINTS - 1)) * run;
                    Vec3 straight = from.lerp(star, kk);
                    double bow = Math.sin(kk * Math.PI) * titheBow[i];
                    // The bow pushes each point sideways, along the horizontal tangent to the
                    // tether's yaw, peaking midway through sin(kk*pi).
                    pts[p] = straight.add(-Math.sin(titheYaw[i]) * bow, 0, Math.cos(titheYaw[i]) * bow);
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.055f, 0.02f, OUTLINE, WHITE, 0.55f * titheAlpha, 0.9f * titheAlpha);
            }
        }

        if (ol > 0.02f) {
            drawCage(buffer, cam, ol * fade, t);
        }

        float r = starRadius(t);
        Vec3 at = starAt(t);
        // The star's depth below the floor is measured in radii and clamped to -1. A star above
        // the floor is drawn whole, one centred on the floor only from the equator up, and one
        // whose top has passed the floor is skipped.
        float visible = (float) ((f.y + 0.05) - at.y);
        if (visible < r) {
            drawStar(buffer, cam, camLeft, camUp, at, r, t, fade, Math.max(-1f, visible / r), f.y + 0.05);
        }

        float p = patch(t);
        if (p > 0.01f) {
            double radius = patchRadius() * p;
            // The patch breathes by 10% either way.
            float breath = 1f + 0.1f * (float) Math.sin(t * 0.12);
            FxGeometry.disc(buffer, cam, f.add(0, 0.05, 0), new Vec3(0, 1, 0), (float) radius * breath,
                    26, WHITE, UNDER, 0.42f * fade, 0.05f * fade);
            for (int i = 0; i < PATCH_RINGS; i++) {
                // Rings sit at 45%, 73% and 101% of the patch radius, and the outermost is
                // white-gold.
                FxGeometry.ring(buffer, cam, f.x, f.y + 0.05 + 0.01, f.z, (float) (radius * (0.45 + 0.28 * i)) * breath,
                        0.16f, i == PATCH_RINGS - 1 ? WHITE_GOLD : WARM, 0.4f * fade, 26);
            }
            double teeth = patchScale();
            for (int i = 0; i < PATCH_TEETH; i++) {
                double a = i * (Math.PI * 2 / PATCH_TEETH) + t * 0.01;
                Vec3 foot = f.add(Math.cos(a) * radius * 0.92, 0.05, Math.sin(a) * radius * 0.92);
                // Teeth bob with a per-index phase, grow with patch progress and scale with body
                // height.
                double tall = (0.28 + 0.22 * Math.sin(t * 0.16 + i)) * (0.6 + p) * teeth;
                FxGeometry.shard(buffer, cam, foot, foot.add(0, tall, 0), (float) (0.085 * teeth), WARM, WHITE_GOLD, 0.5f * fade);
            }
            if (sinkFlash > 0.03f) {
                // The flash ring spreads up to 3 blocks past the patch as sinkFlash decays. It
                // shows only while the patch is visible, so the sinkStart flash appears only after
                // the patch has grown past 0.01.
                FxGeometry.ring(buffer, cam, f.x, f.y + 0.05 + 0.02, f.z, (float) (radius + (1f - sinkFlash) * 3.0),
                        0.35f, WHITE, 0.6f * sinkFlash * fade, 28);
            }
        }
    }

    private void drawStar(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 at, float r, float t, float alpha, float lowLat, double floorY) {
        // A lowLat of -1 gives -pi/2, the whole sphere; 0 gives the upper hemisphere only.
        float latFrom = (float) Math.asin(Math.max(-1f, Math.min(1f, lowLat)));
        FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r, latFrom, HALF_PI, 4, 14,
                WARM, WHITE, 0.55f * alpha, 0.95f * alpha);
        for (int i = 0; i < STAR_RAYS; i++) {
            double a = i * (Math.PI * 2 / STAR_RAYS) + t * 0.035;
            // Even rays are twice as long as odd ones and tilt further down, to -0.15 against
            // -0.45 in y before normalising.
            double len = (i % 2 == 0) ? r * 2.6 : r * 1.3;
            Vec3 out = new Vec3(Math.cos(a), -0.15 - 0.3 * (i % 2), Math.sin(a)).normalize();
            Vec3 tip = at.add(out.scale(len));
            // Rays whose tips would pass below the floor are dropped rather than clipped.
            if (tip.y < floorY) continue;
            FxGeometry.shard(buffer, cam, at.add(out.scale(r * 0.5)), tip, r * 0.28f, WHITE_GOLD, WHITE, 0.7f * alpha);
        }
        // The lower halo and the hoop are drawn only while the star's centre is above the floor.
        if (at.y > floorY) {
            FxGeometry.sphereBand(buffer, cam, at, UP, r * 1.6f, -HALF_PI, 0f, 2, 16,
                    WARM, WHITE_GOLD, 0.35f * alpha, 0.1f * alpha);
            Vec3[] hoop = new Vec3[STAR_RING_POINTS + 1];
            for (int i = 0; i <= STAR_RING_POINTS; i++) {
                double a = t * 0.05 + i * (Math.PI * 2 / STAR_RING_POINTS);
                // One extra point repeats the first angle and closes the loop. The hoop tilts by
                // 0.35 radii against a 1.5-radius spread.
                hoop[i] = at.add(Math.cos(a) * r * 1.5, Math.sin(a) * r * 0.35, Math.sin(a) * r * 1.5);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, hoop, r * 0.18f, r * 0.18f, WHITE_GOLD, WHITE, 0.55f * alpha, 0.3f * alpha);
        }
    }

    private void drawCage(VertexConsumer buffer, Vec3 cam, float alpha, float t) {
        Vec3 f = feet();
        double crown = head().y;
        double hw = cageHalf();
        double h = height();
        double flicker = 0.85 + 0.15 * Math.sin(t * 0.3);
        // Four posts stand at the diagonal corners and lean in to 60% of the half-width at the
        // crown.
        for (int i = 0; i < 4; i++) {
            double a = Math.PI / 2 * i + Math.PI / 4;
            Vec3 bottom = f.add(Math.cos(a) * hw, 0.05, Math.sin(a) * hw);
            Vec3 top = new Vec3(f.x + Math.cos(a) * hw * 0.6, crown - 0.05, f.z + Math.sin(a) * hw * 0.6);
            FxGeometry.cylinder(buffer, cam, bottom, top, 0.045f, 0.03f, 5, OUTLINE, WHITE, 0.55f * alpha, 0.3f * alpha);
        }
        // The rings sit just under the crown, at 35% of the height and at the floor, and all
        // flicker together.
        FxGeometry.ring(buffer, cam, f.x, crown - h * 0.08, f.z, (float) (hw * 0.9), 0.07f, WHITE, (float) (0.45f * alpha * flicker), 16);
        FxGeometry.ring(buffer, cam, f.x, f.y + h * 0.35, f.z, (float) (hw * 0.98), 0.08f, OUTLINE, (float) (0.38f * alpha * flicker), 16);
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.05 + 0.01, f.z, (float) hw, 0.09f, OUTLINE, (float) (0.4f * alpha * flicker), 16);
    }
}
