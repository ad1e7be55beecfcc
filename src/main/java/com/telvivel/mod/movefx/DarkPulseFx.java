/*
 * Drives a charged dark pulse effect that gathers at the source, fires a train of expanding rings
 * towards the impact point, and ends in a heavy strike when the last ring lands. onTick runs the
 * timeline: eight charge ticks, then one wave every three ticks until six exist, each flying ten
 * ticks along a straight line. Waves and the decaying strike value are the state shared with the
 * two render passes, which draw a lit pass in renderCore and a dark fog pass in renderDark from
 * the same progress and position helpers.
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

final class DarkPulseFx extends AbstractMoveFx {
    private static final int BLACK = 0xFF0B0710;
    private static final int MURK = 0xFF1C1226;
    private static final int VIOLET = 0xFF6E2BD9;
    private static final int MAGENTA = 0xFFB44BFF;
    private static final int PALE = 0xFFE3C8FF;
    private static final int DEEP = 0xFF2A1450;

    private static final int CHARGE_TICKS = 8;
    private static final int RING_EVERY = 3;
    private static final int RING_COUNT = 6;
    private static final int FLIGHT_TICKS = 10;
    private static final int CURLS = 9;

    /**
     * Per-ring record: the tick it was launched, and whether its arrival burst has already fired,
     * so the burst happens once even though the wave stays in the list.
     */
    private static final class Wave {
        int born;
        boolean arrived;
    }

    private final List<Wave> waves = new ArrayList<>();
    private int launched;
    private boolean struck;
    /**
     * Strike intensity, set to 1 when the last wave lands and multiplied by 0.86 every tick;
     * renders scale by it and stop once it drops to 0.03 or below.
     */
    private float strike;

    DarkPulseFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    /**
     * Fraction of the flight done, clamped at 1; a wave born at tick 12 gives 0.5 at tick 17 and 1
     * from tick 22 on.
     */
    private float progress(Wave w) {
        return Math.min(1f, (float) (age - w.born) / FLIGHT_TICKS);
    }

    /**
     * Straight-line interpolation from source to impactPoint, so p of 0 is the source and p of 1
     * is the impact point.
     */
    private Vec3 at(float p) {
        return source.add(impactPoint.subtract(source).scale(p));
    }

    @Override
    protected void onTick() {
        if (age <= CHARGE_TICKS) gatherSelf(0.7f);
        if (age == CHARGE_TICKS) thrustSelf(0f);
        if (age == 1) {
            sound(source, SoundEvents.SOUL_ESCAPE.value(), 0.7f, 0.5f);
            sound(source, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.35f, 0.6f);
        }

        // Charge phase: f climbs from 0.125 at tick 1 to 1 at tick 8, so smoke grows denser and
        // the inward motes start closer, at radius 1.1 times scale on tick 1 down to 0.4 on tick
        // 8.
        if (age <= CHARGE_TICKS) {
            float f = age / (float) CHARGE_TICKS;
            for (int i = 0; i < 2; i++)
                puff(source.add(jitter(0.3)), jitter(0.02), 14, 0.22f, 0.02f, MURK, 0.35f * f);
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = aroundAim(a).scale((1.2 - f * 0.8) * scale);
                // The negative velocity along the outward offset pulls each mote back towards the
                // source.
                mote(source.add(out), out.normalize().scale(-0.1), 8, 0.05f * scale, VIOLET, MAGENTA, 0f, 0.96f);
            }
            // Returning here keeps waves from launching or updating during the charge.
            return;
        }

        // Launch one wave every RING_EVERY ticks after the charge, up to RING_COUNT
        if (launched < RING_COUNT && (age - CHARGE_TICKS - 1) % RING_EVERY == 0) {
            Wave w = new Wave();
            w.born = age;
            waves.add(w);
            launched++;
            // Pitch rises with each launch, from 0.58 for the first wave to 0.98 for the sixth.
            sound(source, SoundEvents.WITHER_SHOOT, 0.5f, 0.5f + launched * 0.08f);
            for (int i = 0; i < 4; i++)
                puff(source.add(jitter(0.25)), dir.scale(0.06).add(jitter(0.02)), 12, 0.2f, 0.03f, MURK, 0.3f);
        }

        for (Wave w : waves) {
            float p = progress(w);
            if (p < 1f) {
                Vec3 pos = at(p);
                // Ring radius grows linearly from 0.25 times scale at launch to 1.0 times scale on
                // arrival, for example 0.625 at half flight.
                float r = (0.25f + 0.75f * p) * scale;
                for (int i = 0; i < 2; i++) {
                    Vec3 rim = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(r);
                    mote(pos.add(rim), dir.scale(0.08).add(rim.normalize().scale(0.02)),
                            8, 0.05f * scale, VIOLET, MAGENTA, 0f, 0.95f);
                }
                if (age % 2 == 0)
                    puff(pos.subtract(dir.scale(0.2)).add(jitter(0.15)), jitter(0.01), 12, 0.22f, 0.02f, MURK, 0.3f);
            } else if (!w.arrived) {
                w.arrived = true;
                // Waves arrive in launch order, so the sixth list entry, present only after all
                // launches, is the one that triggers the strike.
                boolean last = waves.size() == RING_COUNT && w == waves.get(RING_COUNT - 1);
                // The final wave sprays 26 faster motes; earlier waves spray 7 with a smaller
                // speed spread.
                int count = last ? 26 : 7;
                for (int i = 0; i < count; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                    mote(impactPoint, out.scale(0.1 + rnd.nextDouble() * (last ? 0.3 : 0.12)),
                            12 + rnd.nextInt(10), 0.06f * scale, rnd.nextBoolean() ? MAGENTA : PALE, VIOLET, 0.002f, 0.95f);
                }
                // Strike setup: strike feeds both render passes and struck starts the rising
                // target motes below.
                if (last) {
                    struck = true;
                    strike = 1f;
                    sound(impactPoint, SoundEvents.WARDEN_SONIC_BOOM, 0.5f, 1.3f);
                    sound(impactPoint, SoundEvents.SOUL_ESCAPE.value(), 1f, 0.4f);
                    traumaNear(0.26f, 24);
                    strikeTarget(1f, React.CRUMPLE);
                    for (int i = 0; i < 10; i++)
                        puff(impactPoint.add(jitter(0.5)), jitter(0.05).add(0, 0.02, 0),
                                26 + rnd.nextInt(12), 0.4f, 0.05f, MURK, 0.34f);
                } else {
                    sound(impactPoint, SoundEvents.SOUL_SAND_STEP, 0.6f, 0.4f);
                    traumaNear(0.05f, 18);
                }
            }
        }

        // After the strike, a mote rises from the target body every even tick for the rest of the
        // effect.
        if (struck && age % 2 == 0) {
            mote(onTargetBody(), new Vec3(0, 0.05, 0).add(jitter(0.02)),
                    14, 0.05f * scale, VIOLET, MAGENTA, -0.004f, 0.96f);
        }
        // Decay runs every tick, including the strike tick itself, so about two dozen ticks after
        // landing strike falls under the 0.03 render threshold.
        strike *= 0.86f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The source core keeps drawing for four ticks past the charge; f clamps at 1 there, so
        // only the fade factor changes it.
        if (age <= CHARGE_TICKS + 4 && !dying) {
            float f = Math.min(1f, age / (float) CHARGE_TICKS);
            FxGeometry.puff(buffer, cam, camLeft, camUp, source.x, source.y, source.z,
                    0.32f * scale * f, VIOLET, MAGENTA, 0.35f * f * fade, 12);
            for (int i = 0; i < 3; i++) {
                // A wider, dimmer sheath drawn under each tendril with the same height, wobble and
                // phase, so the two follow the same path.
                tendrilSheath(buffer, cam, camLeft, source.x, source.y - 0.1, source.z,
                        0.5f * scale * f, 0.1f * scale, t * 0.3f + i * 2.1f, 0.06f * scale, 0.02f * scale,
                        DEEP, VIOLET, 0.2f * f * fade, 0.12f * f * fade, 4);
                FxGeometry.tendril(buffer, cam, camLeft, camUp, source.x, source.y - 0.1, source.z,
                        0.5f * scale * f, 0.1f * scale, t * 0.3f + i * 2.1f, 0.05f * scale, VIOLET, MAGENTA,
                        0.4f * f * fade, 4);
            }
        }

        // Waves that have arrived are skipped; only rings still in flight are drawn.
        for (Wave w : waves) {
            float p = progress(w);
            if (p >= 1f) continue;
            Vec3 pos = at(p);
            float r = (0.25f + 0.75f * p) * scale;
            // Each ring is a short tube straddling its position along dir, behind by 0.22 and
            // ahead by 0.16 times scale, with two camera-facing rings at full and 72 percent
            // radius.
            FxGeometry.cylinder(buffer, cam, pos.subtract(dir.scale(0.22 * scale)),
                    pos.add(dir.scale(0.16 * scale)), r * 0.92f, r, 14, DEEP, MAGENTA,
                    0.16f * fade, 0.38f * (1 - 0.3f * p) * fade);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, pos, r, 0.14f * scale, VIOLET, 0.55f * (1 - 0.3f * p) * fade, 20);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, pos, r * 0.72f, 0.07f * scale, MAGENTA, 0.35f * fade, 16);
        }

        if (strike > 0.03f) {
            // The strike ring widens as it fades: 0.6 times scale at strike 1, up to 2.8 times
            // scale as strike nears 0.
            float rr = (0.6f + (1f - strike) * 2.2f) * scale;
            Vec3 mouth = impactPoint.subtract(dir.scale(0.62 * scale));
            FxGeometry.cylinder(buffer, cam, mouth, impactPoint.subtract(dir.scale(0.07 * scale)),
                    rr * 1.15f, rr * 0.7f, 16, DEEP, MAGENTA, 0.18f * strike * fade, 0.42f * strike * fade);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, rr, 0.22f * scale, VIOLET, 0.5f * strike * fade, 28);
            // Nine curls, 40 degrees apart and turning slowly with t, each a pair of tubes that
            // bend back from the mouth rim and then flare outward to a thin tip.
            for (int i = 0; i < CURLS; i++) {
                Vec3 out = aroundAim(i * (Math.PI * 2 / CURLS) + t * 0.04);
                Vec3 lip = mouth.add(out.scale(rr * 1.15f));
                Vec3 over = lip.subtract(dir.scale(0.45 * scale)).add(out.scale(0.3 * scale));
                FxGeometry.cylinder(buffer, cam, lip, over, 0.13f * scale * strike, 0.1f * scale * strike, 5,
                        VIOLET, MAGENTA, 0.6f * strike * fade, 0.45f * strike * fade);
                FxGeometry.cylinder(buffer, cam, over, over.add(dir.scale(0.3 * scale)).add(out.scale(0.62 * scale)),
                        0.1f * scale * strike, 0.02f * scale, 5, MAGENTA, PALE, 0.45f * strike * fade, 0f);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    0.3f * scale * strike, 0.06f * scale, 5, MAGENTA, PALE, 0.3f * strike * fade, t * 0.2f);
            Vec3 g = ground();
            // Ground ring radius grows from 0.8 to 2.8 times scale as strike decays.
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.04, g.z, (0.8f + (1f - strike) * 2f) * scale,
                    0.3f * scale, DEEP, 0.4f * strike * fade, 24);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (age <= CHARGE_TICKS + 4 && !dying) {
            float f = Math.min(1f, age / (float) CHARGE_TICKS);
            // Fog at the source holds full strength through the charge, then drops linearly: 0.5
            // at tick 10 and 0 at tick 12.
            float out = age <= CHARGE_TICKS ? 1f : 1f - (age - CHARGE_TICKS) / 4f;
            if (out > 0f)
                FxGeometry.sphereBand(fog, cam, source, dir, 0.17f * scale * f, -1.2f, 1.2f, 2, 10,
                        BLACK, MURK, 0.45f * f * out * fade, 0.3f * f * out * fade);
        }
        for (Wave w : waves) {
            float p = progress(w);
            if (p >= 1f) continue;
            Vec3 pos = at(p);
            // Each flying wave leaves a dark band and puff around its position that widen with
            // progress while their opacity drops by up to a fifth.
            float dark = 0.38f * (1 - 0.2f * p) * fade;
            FxGeometry.sphereBand(fog, cam, pos, dir, (0.16f + 0.46f * p) * scale, -1.15f, 1.15f, 2, 12,
                    BLACK, BLACK, dark, dark);
            FxGeometry.puff(fog, cam, camLeft, camUp, pos.x, pos.y, pos.z,
                    (0.18f + 0.5f * p) * scale, BLACK, BLACK, 0.75f * (1 - 0.2f * p) * fade, 12);
        }
        // Strike fog shrinks with strike rather than growing, so the dark cloud closes in as the
        // lit ring spreads out.
        if (strike > 0.03f) {
            FxGeometry.sphereBand(fog, cam, impactPoint, dir, 0.95f * scale * strike, -1.3f, 1.3f, 3, 12,
                    BLACK, BLACK, 0.28f * strike * fade, 0.28f * strike * fade);
            FxGeometry.puff(fog, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    1f * scale * strike, BLACK, BLACK, 0.6f * strike * fade, 12);
        }
    }

    private static void tendrilSheath(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, double x, double y,
                                      double z, float height, float wobble, float phase, float rBase, float rTip,
                                      int colorBase, int colorTip, float alphaBase, float alphaTip, int segs) {
        // Builds the sheath as segs tube pieces, each from the previous end point to the next,
        // with radius, color and alpha interpolated at both ends so adjacent pieces join.
        Vec3 prev = new Vec3(x, y, z);
        for (int i = 1; i <= segs; i++) {
            float k = i / (float) segs;
            // Sway follows camLeft in x and z so the wobble reads sideways on screen; sway2 is
            // added to x only, at 0.6 of the wobble with a faster frequency.
            double sway = wobble * Math.sin(phase + k * 6.28318);
            double sway2 = wobble * 0.6 * Math.cos(phase * 1.4 + k * 9.4);
            Vec3 next = new Vec3(x + camLeft.x * sway + sway2, y + k * height,
                    z + camLeft.z * sway);
            float k0 = (i - 1) / (float) segs;
            FxGeometry.cylinder(buffer, cam, prev, next,
                    rBase + (rTip - rBase) * k0, rBase + (rTip - rBase) * k, 5,
                    FxGeometry.lerpColor(colorBase, colorTip, k0), FxGeometry.lerpColor(colorBase, colorTip, k),
                    alphaBase + (alphaTip - alphaBase) * k0, alphaBase + (alphaTip - alphaBase) * k);
            prev = next;
        }
    }
}
