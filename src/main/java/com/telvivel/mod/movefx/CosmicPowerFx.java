package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Cosmic Power — the sky darkens into night and a field of stars appears around the
 *  user; two stars break loose and fall into the body, one at the front and one at the
 *  back, each with a trail, a tear where it left the sky and an entry flash. Then a gold
 *  inner shell and a violet outer shell swell over the body, and the sky fades out.
 *
 *  <p>Timeline (ticks): 0–18 dusk + gather; 18 and 22 the two stars launch and fall for
 *  10 ticks each (hoop flash at the entry); 34–42 the shells swell; 42 the shells lock
 *  in; from 44 the sky fades over 6 ticks. */
final class CosmicPowerFx extends AbstractSelfFx {
    private static final int DEEP_NIGHT = 0xFF0B0824;
    private static final int VOID_INDIGO = 0xFF241456;
    private static final int STAR_WHITE = 0xFFF6F8FF;
    private static final int STAR_BLUE = 0xFFB4C8FF;
    private static final int STAR_AMBER = 0xFFFFE3A6;
    private static final int GOLD_SHELL = 0xFFFFC65A;
    private static final int GOLD_RIM = 0xFFFFF0C8;
    private static final int VIOLET_SHELL = 0xFFA96CFF;
    private static final int VIOLET_RIM = 0xFFE4CCFF;
    private static final int FLASH = 0xFFFFFFFF;

    private static final int DEEPEN_END = 18;
    private static final int[] FALL_TICK = { 18, 22 };
    private static final int FALL_TRAVEL = 10;
    private static final int FLASH_SPAN = 7;
    private static final int SHELL_START = 34, SHELL_IN = 8;
    private static final int CLOSE_START = 44, CLOSE_SPAN = 6; // sky fades out
    private static final int STARS = 44;
    private static final double SKY_NEAR = 16, SKY_FAR = 29;
    private static final double SOLID_WITHIN = 21; // nearer than this, stars render as solid points
    private static final int FAR_CORE_SIDES = 5;
    private static final int RIBS = 6, RIB_STEPS = 9;
    private static final float POLE_LAT = 1.5f;
    private static final float GLINT_R = 0.28f, GLINT_A = 0.28f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Vec3 anchor; // chest height — dome pivot, stars measured from here

    private final Vec3[] starDir = new Vec3[STARS];
    private final Vec3[] starAxis = new Vec3[STARS];
    private final double[] starDist = new double[STARS];
    private final float[] starSize = new float[STARS];
    private final float[] starPhase = new float[STARS];
    private final int[] starColor = new int[STARS];
    private final boolean[] starGone = new boolean[STARS];

    private final Vec3[] fallFrom = new Vec3[FALL_TICK.length];
    private final Vec3[] entryAt = new Vec3[FALL_TICK.length];
    private final boolean[] launched = new boolean[FALL_TICK.length];
    private final boolean[] entered = new boolean[FALL_TICK.length];

    private Vec3 face = new Vec3(0, 0, 1);
    private float lock; // set to 1 as the shell completes, then decays; brightens the shell

    CosmicPowerFx(Entity target, Vec3 at, float size, int duration) {
        super(target, at, size, duration);
        this.anchor = at.add(0, 1.2, 0);
        for (int i = 0; i < STARS; i++) {
            double az = rnd.nextDouble() * Math.PI * 2;
            // Latitude spans 0.16 to 1.34 rad (about 9° to 77°). Every star sits above the horizon
            // and short of the pole, so no starDir is purely vertical.
            double u = 0.16 + rnd.nextDouble() * 1.18; // lat 0.16→1.34
            starDir[i] = new Vec3(Math.cos(az) * Math.cos(u), Math.sin(u), Math.sin(az) * Math.cos(u));
            // Distance is 16 to 29. SOLID_WITHIN of 21 sends roughly the nearest 38% of stars down
            // the solid-point branch when rendered.
            starDist[i] = SKY_NEAR + rnd.nextDouble() * (SKY_FAR - SKY_NEAR);
            var ax = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5);
            // A random axis can come out almost zero, and normalizing it would be unstable, so UP
            // stands in.
            starAxis[i] = ax.lengthSqr() < 1.0e-6 ? UP : ax.normalize();
            starSize[i] = 0.03f + rnd.nextFloat() * 0.026f;
            starPhase[i] = rnd.nextFloat() * 6.2832f;
            int pick = rnd.nextInt(6);
            starColor[i] = pick == 0 ? STAR_AMBER : pick < 3 ? STAR_BLUE : STAR_WHITE;
        }
    }

    private Vec3 starAt(int i) {
        return anchor.add(starDir[i].scale(starDist[i]));
    }

    private double reach() {
        // Reach is 0.58 of the wider horizontal side, never below 0.5. For example, a 0.6-wide
        // body gives 0.348, which is raised to 0.5.
        return Math.max(0.5, Math.max(body().getXsize(), body().getZsize()) * 0.58);
    }

    private void updateFace() {
        var target = targetEntity();
        if (target == null) return;
        double yaw = Math.toRadians(target.getYRot());
        var f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // Keeps the previous heading if the computed vector is degenerate, so face is always unit
        // length.
        if (f.lengthSqr() > 1.0e-6) face = f.normalize();
    }

    /** k=0 is the face side, k=1 the back — the two impact points. */
    private Vec3 entryPoint(int k) {
        var c = center();
        Vec3 out = k == 0 ? face : face.scale(-1);
        // The front impact sits slightly above centre and the back one slightly below, so the two
        // entries do not mirror exactly.
        return c.add(out.scale(reach() * 0.72)).add(0, k == 0 ? height() * 0.07 : -height() * 0.03, 0);
    }

    private int pickStar(Vec3 want) {
        int best = -1;
        double bestDot = -2;
        for (int i = 0; i < STARS; i++) {
            if (starGone[i]) continue;
            var flat = new Vec3(starDir[i].x, 0, starDir[i].z);
            // Skips stars whose horizontal part is near zero, because normalize() on a zero vector
            // gives no usable heading.
            if (flat.lengthSqr() < 1.0e-5) continue;
            // Score is the heading match plus a bonus for height. For example, a star dead ahead
            // at y 0.3 scores 1.105, beating a star 10° off-heading at y 0 (0.985). Higher stars
            // therefore win near-ties and make longer falls.
            double d = flat.normalize().dot(want) + starDir[i].y * 0.35;
            if (d > bestDot) {
                bestDot = d;
                best = i;
            }
        }
        // If no star qualifies, index 0 is returned even when it already fell, so callers always
        // get a valid slot. With 44 stars and only two picks, a live candidate normally exists.
        return best < 0 ? 0 : best;
    }

    /** Eased path: lerp to the entry point with a shallow arc upward. */
    private Vec3 fallPoint(int k, float t) {
        float p = (t - FALL_TICK[k]) / (float)FALL_TRAVEL;
        if (p < 0) p = 0;
        if (p > 1) p = 1;
        // Smoothstep easing, so the star starts and lands with zero speed. The sin arc adds its
        // full reach*0.5 lift at p = 0.5 and none at either end, so the path still ends on the
        // entry point.
        float e = p * p * (3 - 2 * p);
        // entryPoint is re-evaluated each call, so the path follows the body if it moves or turns
        // during the fall.
        return fallFrom[k].lerp(entryPoint(k), e).add(0, Math.sin(p * Math.PI) * reach() * 0.5, 0);
    }

    private float flashAt(int k, float t) {
        float p = (t - (FALL_TICK[k] + FALL_TRAVEL)) / (float)FLASH_SPAN;
        // The flash runs from landing to FLASH_SPAN ticks later, decaying linearly from 1 to 0.
        // That is ticks 28–35 for the front star and 32–39 for the back star.
        return p < 0 || p > 1 ? 0 : 1 - p;
    }

    private float shellFill(float t) {
        float p = (t - SHELL_START) / (float)SHELL_IN;
        if (p <= 0) return 0;
        if (p >= 1) return 1;
        // Same smoothstep as the fall. The fill goes 0 to 1 over ticks 34–42.
        return p * p * (3 - 2 * p);
    }

    // ── per-tick ──

    /** Where the shell meets the floor, as a latitude the dome starts from. */
    private float latFloor(float radius) {
        // s is the floor's offset below the centre as a fraction of the radius. For example,
        // centre 0.9 above the feet with radius 1.8 gives s = −0.5, so the latitude is about −0.52
        // rad. The clamp keeps asin inside [−1, 1] when the radius is smaller than that drop.
        double s = -(center().y - feet().y) / Math.max(0.05, radius);
        return (float) Math.asin(Math.max(-1, Math.min(1, s)));
    }

    @Override protected void onTick() {
        updateFace();
        // Decays about 14% per tick, so the lock brightening halves in roughly 5 ticks after tick
        // 42.
        lock *= 0.86f;
        if (age == 1) {
            // The channel ends 6 ticks before the effect, which lines up with the 6-tick sky fade.
            channelSelf(duration - 6f);
            sound(center(), SoundEvents.BEACON_ACTIVATE, 0.55f, 0.95f);
            sound(feet(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.5f, 0.5f);
        }

        // dusk: star motes streaming in from the night, a gathering murmur
        if (age <= DEEPEN_END) {
            gatherSelf(0.45f);
            if (age % 3 == 0) sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.16f,
                    1.5f + rnd.nextFloat() * 0.45f);
            if (age % 2 == 0) {
                Vec3 at = center().add(jitter(size() * 1.1));
                mote(at, new Vec3(0, 0.012, 0).add(jitter(0.005)), 26, 0.03f * scale,
                        STAR_BLUE, VIOLET_SHELL, -0.0004f, 0.99f);
            }
        }

        // the two stars break loose
        for (int k = 0; k < FALL_TICK.length; k++) {
            // The launched flag guarantees each star is picked and removed only once, even if this
            // tick runs again.
            if (age == FALL_TICK[k] && !launched[k]) {
                launched[k] = true;
                int idx = pickStar(k == 0 ? face : face.scale(-1));
                // Marked gone before fallFrom is read, so the settled-star pass stops drawing it
                // in the same frame the falling copy appears.
                starGone[idx] = true;
                fallFrom[k] = starAt(idx);
                entryAt[k] = entryPoint(k);
                sound(center(), SoundEvents.WIND_CHARGE_THROW, 0.45f, 0.68f + k * 0.12f);
                sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.4f, 1.55f - k * 0.2f);
            }
            // Uses >= so the impact still fires if the exact landing tick is skipped.
            if (launched[k] && !entered[k] && age >= FALL_TICK[k] + FALL_TRAVEL) {
                entered[k] = true;
                // The entry point is taken again at impact because the body may have turned since
                // launch.
                entryAt[k] = entryPoint(k);
                Vec3 in = entryAt[k];
                gatherSelf(1.0f); // impact impulse
                sound(in, SoundEvents.AMETHYST_BLOCK_PLACE, 0.8f, 0.9f + k * 0.2f);
                sound(in, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.7f, 0.55f + k * 0.1f);
                sound(in, SoundEvents.GLASS_PLACE, 0.5f, 1.6f);
                traumaNear(0.11f, 16.0);
                for (int j = 0; j < 18; j++)
                    mote(in.add(jitter(0.12 * scale)), jitter(1.0).normalize().scale(0.05 + rnd.nextDouble() * 0.09),
                            14 + rnd.nextInt(8), 0.05f * scale, rnd.nextBoolean() ? FLASH : STAR_BLUE,
                            VIOLET_SHELL, 0.002f, 0.93f);
            }
        }

        // brace while the stars fall, before the shell swells
        if (age > DEEPEN_END && age < SHELL_START) braceSelf(1.0f);
        if (age == SHELL_START) {
            sound(center(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7f, 0.85f);
            sound(center(), SoundEvents.NOTE_BLOCK_HARP.value(), 0.5f, 1.25f);
        }
        if (age == SHELL_START + SHELL_IN) {
            lock = 1;
            sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.55f, 1.05f);
            sound(center(), SoundEvents.GLASS_PLACE, 0.45f, 0.9f);
            for (int j = 0; j < 14; j++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                var out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(center().add(out.scale(reach() * 1.1)).add(0, (rnd.nextDouble() - 0.4) * height() * 0.5, 0),
                        out.scale(0.02).add(0, 0.015, 0), 20 + rnd.nextInt(10), 0.045f * scale,
                        rnd.nextBoolean() ? GOLD_RIM : VIOLET_RIM, FLASH, -0.001f, 0.97f);
            }
        }
        if (age == CLOSE_START) {
            sound(center(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.45f, 0.6f);
            sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 0.75f);
        }
    }

    // ── deep passes ──

    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam, org.joml.Vector3f camLeft,
                                        org.joml.Vector3f camUp, float t) {
        float sky = skyAlpha(t);

        // settled stars; nearer ones draw as solid points
        if (sky > 0.02f) for (int i = 0; i < STARS; i++) {
            if (starGone[i]) continue;
            var at = starAt(i);
            // tw stays within 0.1 to 1.0. The per-star phase keeps the stars from twinkling in
            // unison.
            float tw = 0.55f + 0.45f * (float) Math.sin(t * 0.17 + starPhase[i]);
            // Size is multiplied by distance so every star covers about the same angle from the
            // anchor. For example, size 0.04 at distance 25 gives 1.0 before the twinkle factor of
            // 0.85 to 1.25.
            float outer = (float) (starSize[i] * starDist[i]) * (0.85f + tw * 0.4f); // constant apparent size, twinkling
            float a = (0.35f + 0.5f * tw) * sky * fade;
            if (starDist[i] < SOLID_WITHIN) {
                // near: shards along the star's axis, plus a core and a corona band
                float half = (float) (starSize[i] * starDist[i] * 0.5);
                var arm = starAxis[i].scale(outer * 1.15);
                FxGeometry.shard(buffer, cam, at, at.add(arm), half, starColor[i], FLASH, a);
                FxGeometry.shard(buffer, cam, at, at.subtract(arm), half, starColor[i], FLASH, a);
                FxGeometry.sphereBand(buffer, cam, at, starAxis[i], half * 0.34f, -1.6f, 1.6f, 2, 6,
                        FLASH, starColor[i], a, a * 0.75f);
                FxGeometry.sphereBand(buffer, cam, at, starAxis[i], half * (1.35f + 0.5f * tw), -0.1f, 0.1f, 1, 8,
                        starColor[i], FLASH, a * 0.55f, a * 0.35f);
                FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                        GLINT_R * (0.7f + 0.3f * tw), GLINT_R * 0.3f, 4, FLASH, FLASH,
                        GLINT_A * a, starPhase[i] + t * 0.02f);
            } else {
                // far: thinner shards plus a cross arm
                var arm = starAxis[i].scale(outer * 0.62);
                Vec3 cross = starAxis[i].cross(UP);
                cross = cross.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : cross.normalize().scale(outer * 0.44);
                float half = outer * 0.17f;
                FxGeometry.shard(buffer, cam, at, at.add(arm), half, starColor[i], FLASH, a);
                FxGeometry.shard(buffer, cam, at, at.subtract(arm), half, starColor[i], FLASH, a);
                FxGeometry.shard(buffer, cam, at, at.add(cross), half * 0.8f, starColor[i], FLASH, a * 0.85f);
                FxGeometry.sphereBand(buffer, cam, at, starAxis[i], half * 0.9f, -1.6f, 1.6f, 1, FAR_CORE_SIDES,
                        FLASH, starColor[i], a, a * 0.7f);
                FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                        GLINT_R * (0.7f + 0.3f * tw), GLINT_R * 0.3f, 4,
                        starColor[i], FLASH, GLINT_A * a, starPhase[i] + t * 0.02f);
            }
        }

        // falling stars — flares with ribbon trails, tears and shed fragments
        for (int k = 0; k < FALL_TICK.length; k++) {
            // Render time is fractional and can run ahead of the tick-side launch flag. Both
            // checks are needed before fallFrom is used.
            if (!launched[k] || t < FALL_TICK[k]) continue;
            if (t <= FALL_TICK[k] + FALL_TRAVEL) {
                Vec3 head = fallPoint(k, t);
                // The head is compared with 1.4 ticks earlier to get its direction. At the start
                // both points clamp to p = 0 and coincide, hence the straight-down fallback.
                Vec3 back = fallPoint(k, t - 1.4f);
                var run = head.subtract(back);
                run = run.lengthSqr() < 1.0e-6 ? new Vec3(0, -1, 0) : run.normalize();
                // ribbon trail — the shrinking tail of where the star was
                var pts = new Vec3[8];
                // Trail samples reach 6 ticks back. Early on they clamp to the launch point and
                // bunch up, so the ribbon grows out of the tear.
                for (int j = 0; j < pts.length; j++) pts[j] = fallPoint(k, t - j * 0.85f);
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.30f * scale, 0.02f * scale,
                        FLASH, k == 0 ? GOLD_SHELL : VIOLET_SHELL, 0.7f * fade, 0.0f);
                // the falling star itself: a tall flare core + an X flare
                FxGeometry.shard(buffer, cam, head.subtract(run.scale(0.55)), head.add(run.scale(0.22)),
                        0.15f * scale, STAR_BLUE, FLASH, 0.9f * fade);
                var side = run.cross(UP);
                side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
                var over = run.cross(side).normalize();
                float arm = 0.52f * scale, half = 0.13f * scale;
                FxGeometry.shard(buffer, cam, head, head.add(side.scale(arm)), half, STAR_BLUE, FLASH, 0.85f * fade);
                FxGeometry.shard(buffer, cam, head, head.subtract(side.scale(arm)), half, STAR_BLUE, FLASH, 0.85f * fade);
                FxGeometry.shard(buffer, cam, head, head.add(over.scale(arm * 0.7)), half, STAR_WHITE, FLASH, 0.75f * fade);
                FxGeometry.shard(buffer, cam, head, head.subtract(over.scale(arm * 0.7)), half, STAR_WHITE, FLASH, 0.75f * fade);
                FxGeometry.sphereBand(buffer, cam, head, run, 0.16f * scale, -1.6f, 1.6f, 2, 6,
                        FLASH, STAR_WHITE, 0.95f * fade, 0.8f * fade);
                FxGeometry.starBurst(buffer, cam, camLeft, camUp, head.x, head.y, head.z,
                        GLINT_R * scale, GLINT_R * 0.3f * scale, 5, STAR_WHITE, FLASH,
                        GLINT_A * fade, t * 0.25f); // spins on its own
                // the tear it left: a widening tear at the star's settled place
                // (it leaves from where it sat in the sky, not the anchor)
                float p = (t - FALL_TICK[k]) / (float)FALL_TRAVEL;
                if (p < 0) p = 0;
                if (p > 1) p = 1;
                // The tear scales with the star's distance. For a star at distance 20 it grows
                // from 0.245 to 1.05 as p goes 0→1.
                float tear = (float)(fallFrom[k].distanceTo(anchor) * 0.035) * (0.35f + 1.15f * p);
                float tearA = (1f - 0.6f * p) * 0.6f * fade;
                for (int j = 0; j < 3; j++) {
                    // 2.0944 is 2π/3, which spreads the three arcs evenly. The k offset turns the
                    // back star's tear relative to the front's.
                    double a0 = k * 0.7 + j * 2.0944;
                    MoveFxDraw.camArc(buffer, cam, camLeft, camUp, fallFrom[k], tear * (1f + 0.14f * j),
                            tear * (0.18f - 0.04f * j), j == 1 ? STAR_BLUE : STAR_WHITE,
                            tearA * (1f - 0.18f * j), 10, a0, a0 + 1.25 + 0.3 * j);
                }
                // shed fragments drift behind the run
                for (int j = 0; j < 3; j++) {
                    double sp = 0.9 + j * 0.55 + k;
                    Vec3 off = side.scale(Math.cos(sp) * 0.2 * scale).add(over.scale(Math.sin(sp) * 0.2 * scale));
                    var shed0 = head.subtract(run.scale((0.28 + 0.24 * j) * scale)).add(off);
                    var shed1 = shed0.subtract(run.scale((0.26 + 0.18 * j) * scale)).add(off.scale(0.85));
                    FxGeometry.shard(buffer, cam, shed0, shed1, 0.065f * scale, STAR_BLUE, FLASH,
                            (0.7f - 0.14f * j) * p * fade);
                }
            }
            // entry hoop — a ring of light blooming open at the entry point
            float fl = flashAt(k, t);
            if (fl > 0.02f) {
                Vec3 in = entryPoint(k);
                // The hoop widens as the flash decays, but it is capped at 1.6× the centre height
                // so it does not spread far past the body.
                float hoop = Math.min((0.3f + (1f - fl) * 1.9f) * (float) reach(),
                        (float)(center().y - feet().y) * 1.6f);
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, in, hoop, 0.13f * scale, FLASH,
                        0.6f * fl * fade, 26);
                FxGeometry.sphereBand(buffer, cam, in, UP, 0.55f * (float) reach() * fl, -1.3f, 1.3f, 2, 12,
                        FLASH, k == 0 ? GOLD_RIM : VIOLET_RIM, 0.5f * fl * fade, 0.3f * fl * fade);
            }
        }

        // the shell — gold inner layer, violet outer layer
        float fill = shellFill(t);
        if (fill > 0.02f) {
            Vec3 c = center();
            double half = height() * 0.5;
            // two layered shells around the body
            float inner = (float) Math.max(half * 1.16, Math.max(size() * 0.92, reach() * 1.12)) * (0.4f + 0.6f * fill);
            float outer = (float) Math.max(half * 1.52, Math.max(size() * 1.36, reach() * 1.72)) * (0.4f + 0.6f * fill);
            float glow = (0.55f + 0.45f * lock) * fade;
            shell(buffer, cam, camLeft, camUp, c, inner, t * 0.048, GOLD_SHELL, GOLD_RIM, 0.55f * fill * glow, 0.085f * scale);
            // Opposite spin directions at different rates keep the two layers' ribs from lining
            // up.
            shell(buffer, cam, camLeft, camUp, c, outer, -t * 0.033, VIOLET_SHELL, VIOLET_RIM, 0.45f * fill * glow, 0.07f * scale);
        }
    }

    /** Star alpha through the sky arc: deepen in, hold, withdraw to nothing by CLOSE_START+CLOSE_SPAN. */
    private float skyAlpha(float t) {
        // At tick 0 the stars are invisible, and they reach full strength at tick 18. For example,
        // t = 9 gives 0.5.
        float in = Math.min(1f, t / (float)DEEPEN_END);
        // Full strength until tick 44, then zero by tick 50. For example, t = 47 gives 0.5.
        float out = t < CLOSE_START ? 1f : Math.max(0f, 1f - (t - CLOSE_START) / (float)CLOSE_SPAN);
        return in * out;
    }

    /** One shell: ribbons arching over the pole from floor to floor, plus a rim band at the equator. */
    private void shell(VertexConsumer buffer, Vec3 cam, org.joml.Vector3f camLeft, org.joml.Vector3f camUp,
                       Vec3 c, float radius, double spin, int color, int rim, float alpha, float width) {
        // The start latitude is capped at 1.25 so it stays below POLE_LAT (1.5), and each rib
        // still climbs before turning over.
        float low = latFloor(radius) + 0.07f; // start just above the floor line
        if (low > 1.25f) low = 1.25f;
        int steps = RIB_STEPS;
        // 19 points per rib. Index 9 (u = 0.5) lands exactly on POLE_LAT, where the azimuth flips
        // by π. The rib climbs on one side and descends on the opposite side.
        Vec3[] pts = new Vec3[2 * steps + 1];
        for (int m = 0; m < RIBS; m++) {
            // Ribs are spaced by π/RIBS, not 2π/RIBS, because each rib already covers both
            // opposite sides. Six ribs give twelve evenly spaced half-arcs.
            double az = spin + m * Math.PI / RIBS;
            for (int j = 0; j < pts.length; j++) {
                double u = j / (double)(pts.length - 1);
                double a = u < 0.5 ? az : az + Math.PI;
                double lat = u < 0.5 ? low + (POLE_LAT - low) * (u * 2)
                        : POLE_LAT - (POLE_LAT - low) * ((u - 0.5) * 2);
                double w = Math.cos(lat) * radius;
                pts[j] = c.add(Math.cos(a) * w, Math.sin(lat) * radius, Math.sin(a) * w);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, width, width, color, rim,
                    alpha, alpha * 0.6f);
        }
        FxGeometry.sphereBand(buffer, cam, c, UP, radius, -0.07f, 0.07f, 1, 20,
                rim, color, alpha * 0.55f, alpha * 0.55f);
    }

    @Override protected void renderDark(VertexConsumer fog, Vec3 cam, org.joml.Vector3f camLeft,
                                        org.joml.Vector3f camUp, float t) {
        float sky = skyAlpha(t);
        // Skips the dome when the stars are almost invisible, which matches the threshold in
        // renderCore.
        if (sky <= 0.02f) return;
        // night dome — the world darkens while the stars are out
        FxGeometry.sphereBand(fog, cam, anchor, UP, (float) SKY_FAR + 1.5f, 0.04f, 1.45f, 3, 22,
                VOID_INDIGO, DEEP_NIGHT, 0.14f * sky * fade, 0.24f * sky * fade);
    }
}
