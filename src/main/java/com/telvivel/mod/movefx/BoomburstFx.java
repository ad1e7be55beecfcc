package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Boomburst: a charge that draws air in toward the source, a burst, and a ring-shaped wave that rolls out
 * across the floor, strikes the target, and is followed by smaller waves.
 */
final class BoomburstFx extends AbstractMoveFx {
    private static final int WHITE = 0xFFFFFFFF, PALE = 0xFFF0F3F8, GREY = 0xFFB4BBC4;
    private static final int DUST = 0xFF6E655A, SHADOW = 0xFF3A3D43;

    // --- beats
    private static final int NOMINAL = 56;      // total beats the timings below are written against
    private static final int BREATH_N = 14;     // gathering the breath
    private static final int PASS_N = 26;       // the wave reaching the target
    private static final int[] FOLLOW_N = {36, 42, 48};
    private static final int MOVE_END_N = 56;

    // --- the wave
    private static final double OVERRUN = 2.6;       // radius at which a wave is spent, x run
    private static final int FRONT_SIDES = 36;
    private static final int HEM_POINTS = 37;
    private static final int GROUND_SEGMENTS = 40;
    private static final int ARCH_SIDES = 22;

    // --- the breath
    private static final int INHALE_RIBBONS = 9;
    private static final int INHALE_POINTS = 6;
    private static final double INHALE_REACH = 1.35; // x run
    private static final float HALF_PI = 1.5707964F;

    /** One wave in the air (the hit and each follower). */
    private static final class Wave {
        int born;
        float height;
        float weight;
        boolean lead;
    }

    private final List<Wave> waves = new ArrayList<>();

    // --- resolved beats
    private final int breathEnd;
    private final int burstAt;
    private final int passAt;
    private final int travel;
    private final int[] followAt = new int[FOLLOW_N.length];
    private final int moveEnd;
    private int burstEchoAt = -1;     // the second boom, one tick after the burst

    private double floorY;
    private Vec3 burstAtPoint;        // the source's foot point, frozen at the moment of the burst
    private double run;               // horizontal distance to the target, at least 6
    private double frontRun;          // distance the front covers over the travel beats
    private float breath;                // 0 to 1 across the charge
    private float flash;                 // the burst whiting out, decays fast
    private boolean burst;
    private boolean passed;

    BoomburstFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.floorY = targetBox.minY;
        this.burstAtPoint = new Vec3(source.x, floorY, source.z);

        this.breathEnd = beat(BREATH_N);
        this.burstAt = breathEnd + 1;
        // The wave is given at least four ticks to cross, even when a short duration would squeeze
        // the pass onto the burst.
        this.passAt = Math.max(burstAt + 4, beat(PASS_N));
        // Travel also floors at 4, so radius() never divides by zero or a tiny number.
        this.travel = Math.max(4, passAt - burstAt);
        for (int i = 0; i < FOLLOW_N.length; i++) {
            // each follower launches at least two ticks after the one before it
            followAt[i] = Math.max(passAt + 2 + i * 2, beat(FOLLOW_N[i]));
        }
        // The debris sounds run until moveEnd, which always falls at least eight ticks after the
        // hit.
        this.moveEnd = Math.max(passAt + 8, beat(MOVE_END_N));
        // run only sets scale (how far the wave lasts, how wide the breath reaches). Its floor of
        // 6 keeps a close target from getting a cramped effect.
        this.run = Math.max(6.0, horizontalRun());
        // the front reaches the target's horizontal distance after the travel beats, then keeps going
        this.frontRun = Math.max(0.5, horizontalRun());
    }

    private int beat(int base) {
        // Scales a beat written against the 56-beat plan to the actual duration, never below 1.
        // With a duration of 28, beat(14) is 7 and beat(26) is 13.
        return Math.max(1, Math.round(base * duration / (float) NOMINAL));
    }

    private double horizontalRun() {
        Vec3 s = new Vec3(source.x, floorY, source.z);
        Vec3 t = new Vec3(targetCenter.x, floorY, targetCenter.z);
        return t.subtract(s).horizontalDistance();
    }

    /** Height of the source above the floor, with a little headroom; at least 1.2. */
    private double userHeight() {
        return Math.max(1.2, source.y - floorY + 0.4);
    }

    /** Where the waves spread from: the burst point. */
    private Vec3 centre() {
        return burstAtPoint;
    }

    /** How far out the wave's front is, in metres, at a moment. */
    private float radius(Wave w, float aged) {
        // The radius grows linearly in ticks since launch, at frontRun per travel ticks. It stays
        // 0 before the wave is born, so a wave reaches frontRun exactly travel ticks after launch.
        float t = (aged - w.born) / travel;
        return (float) (frontRun * Math.max(0f, t));
    }

    /** Fades in over two ticks, then out as the front spreads toward its spent radius. */
    private float waveAlpha(Wave w, float aged) {
        float r = radius(w, aged);
        // A wave is spent when its radius reaches OVERRUN times run. With run 6 that is 15.6, so
        // it fades linearly to nothing by then.
        float dissolve = (float) (r / (run * OVERRUN));
        // A wave that has not yet launched in a render frame is not drawn.
        if (dissolve >= 1f || aged < w.born) {
            return 0f;
        }
        // This fades the wave in: it reaches full strength two ticks after launch.
        float rough = Math.min(1f, (aged - w.born) / 2f);
        return w.weight * rough * (1f - dissolve) * fade;
    }

    /** The wave's height, shrinking as it spreads. */
    private float waveHeight(Wave w, float aged) {
        float r = radius(w, aged);
        // The height falls off as the front spreads. At r equal to run (at least 2) it is half the
        // launch height.
        float thin = (float) (1.0 / (1.0 + r / Math.max(2.0, run)));
        return w.height * thin;
    }

    /** Lowest latitude of a sphere band around c that stays above the floor. */
    private float floorLat(Vec3 c, float r) {
        double above = c.y - floorY;
        if (above >= r) {
            return -HALF_PI;
        }
        // If the centre sits less than r above the floor, the band's lower edge is cut where the
        // sphere meets the floor. The ratio is capped at 0.99 and r floored at 0.1, so asin stays
        // in range.
        return (float) -Math.asin(Math.max(0, Math.min(0.99, above / Math.max(0.1, r))));
    }

    private void launch(boolean lead, float height, float weight) {
        Wave w = new Wave();
        w.born = age;
        w.lead = lead;
        w.height = height;
        w.weight = weight;
        waves.add(w);
    }

    @Override
    protected void onTick() {
        // This decays the flash every tick, from the breath through the end. At 0.74 per tick it
        // drops below the 0.03 draw cutoff in about 12 ticks.
        flash *= 0.74f;

        // During the charge the floor only moves down, and the burst point follows the source.
        // That way, if the source or target moves, the burst still lands under the source.
        if (age <= breathEnd) {
            floorY = Math.min(floorY, targetBox.minY);
            run = Math.max(6.0, horizontalRun());
            frontRun = Math.max(0.5, horizontalRun());
            burstAtPoint = new Vec3(source.x, floorY, source.z);
            // breath rises linearly to exactly 1 on the last charge tick.
            breath = (float) age / breathEnd;

            gatherSelf(0.4f + breath * 0.6f);

            if (age == 1) {
                // the charge whine
                sound(source, SoundEvents.WARDEN_SONIC_CHARGE, 1.0f, 0.75f);
                // the wind being drawn in
                sound(source, SoundEvents.BREEZE_WHIRL, 0.85f, 0.55f);
                // a low hum under it
                sound(source, SoundEvents.BEACON_ACTIVATE, 0.6f, 0.5f);
            }
            if (age % 2 == 0) {
                sound(source, SoundEvents.NOTE_BLOCK_PLING.value(), 0.35f, 0.7f + breath * 1.25f);
            }
            if (age % 4 == 0) {
                sound(source, SoundEvents.BREEZE_WHIRL, 0.35f + breath * 0.3f, 0.7f + breath * 0.5f);
            }
            drawnAir();
            traumaNear(0.05f * breath, 28);
            return;
        }

        // This runs on exactly one tick, the first after the charge (burstAt). The return skips
        // the echo, hit and follower checks on that tick.
        if (!burst) {
            burst = true;
            breath = 0f;
            flash = 1f;
            // the burst point freezes where the source stood, this beat, and the wave walks out of it
            burstAtPoint = new Vec3(source.x, floorY, source.z);
            run = Math.max(6.0, horizontalRun());
            frontRun = Math.max(0.5, horizontalRun());
            thrustSelf(0f);

            launch(true, (float) (userHeight() * 2.4), 1f);

            // the boom
            sound(burstAtPoint, SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 0.5f);
            sound(burstAtPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.5f);
            sound(burstAtPoint, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.95f, 0.5f);
            // the wind behind it
            sound(burstAtPoint, SoundEvents.BREEZE_SHOOT, 0.9f, 0.5f);
            // an echo on the next tick
            burstEchoAt = age + 1;
            traumaNear(0.45f, 48);
            shove(30, 0.55);
            return;
        }

        // burstEchoAt stays -1 until the burst sets it, so the echo plays once, on the tick after
        // the burst.
        if (burstEchoAt >= 0 && age == burstEchoAt) {
            sound(burstAtPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 0.5f);
            sound(burstAtPoint, SoundEvents.WARDEN_SONIC_BOOM, 0.6f, 0.5f);
        }

        // passed keeps the hit to a single tick even though age stays at or past passAt.
        if (!passed && age >= passAt) {
            passed = true;
            flash = 1f;
            // the hit
            strikeTarget(1.6f, React.KNOCKDOWN);
            traumaNear(0.75f, 44);
            // the wave going through the target
            sound(targetCenter, SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 0.95f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 1.25f);
            // the impact, low
            sound(targetCenter, SoundEvents.ANVIL_LAND, 0.55f, 0.55f);

            // the ring of shards thrown off the strike
            for (int i = 0; i < 26; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
                mote(onTargetBody(),
                        out.scale(0.24 + rnd.nextDouble() * 0.34).add(dir.scale(0.22)),
                        16 + rnd.nextInt(12), 0.07f, WHITE, PALE, 0.012f, 0.95f);
            }
            // dust kicked up on the ground at the target, pushed along the aim
            for (int i = 0; i < 10; i++) {
                puff(ground().add(jitter(1.2)).add(0, 0.15, 0),
                        dir.scale(0.1 + rnd.nextDouble() * 0.08).add(0, 0.04, 0),
                        28 + rnd.nextInt(14), 0.42f, 0.06f, DUST, 0.3f);
            }
        }

        for (int i = 0; i < followAt.length; i++) {
            if (age == followAt[i]) {
                // Each follower is lower and weaker than the one before. For i = 0, 1, 2 the
                // weight is 0.52, 0.40 and 0.28, and the height factor is 1.5, 1.22 and 0.94 of
                // userHeight.
                launch(false, (float) (userHeight() * (1.5 - i * 0.28)), 0.52f - i * 0.12f);
                sound(centre(), SoundEvents.BREEZE_SHOOT, 0.55f - i * 0.12f, 0.6f + i * 0.2f);
                sound(centre(), SoundEvents.FIREWORK_ROCKET_BLAST, 0.4f - i * 0.08f, 0.7f + i * 0.25f);
                traumaNear(0.14f - i * 0.03f, 34);
                shove(12 - i * 3, 0.3);
            }
        }

        // debris sounds while the waves roll on
        if (age > passAt && age < moveEnd && age % 3 == 0) {
            sound(ground().add(jitter(4.0)), SoundEvents.GRAVEL_BREAK, 0.35f, 1.1f + rnd.nextFloat() * 0.5f);
        }
        if (age > passAt && age < moveEnd && age % 5 == 0) {
            sound(centre().add(jitter(6.0)), SoundEvents.STONE_FALL, 0.3f, 0.8f);
        }

        // spray thrown outward off the first wave's front
        Wave any = waves.isEmpty() ? null : waves.get(0);
        if (any != null) {
            float r = radius(any, age);
            // Spray starts only once the front is clear of the source and stops as the wave fades
            // out.
            if (r > 0.5f && waveAlpha(any, age) > 0.05f) {
                for (int i = 0; i < 6; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 o = new Vec3(Math.cos(a), 0, Math.sin(a));
                    mote(centre().add(o.scale(r)).add(0, 0.2 + rnd.nextDouble() * userHeight(), 0),
                            o.scale(0.45 + rnd.nextDouble() * 0.25).add(0, 0.03, 0),
                            12 + rnd.nextInt(8), 0.06f, rnd.nextBoolean() ? PALE : WHITE, GREY, 0.004f, 0.96f);
                }
                for (int i = 0; i < 3; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 o = new Vec3(Math.cos(a), 0, Math.sin(a));
                    puff(centre().add(o.scale(r)).add(0, 0.2 + rnd.nextDouble() * userHeight() * 0.5, 0),
                            o.scale(0.45 + rnd.nextDouble() * 0.25).add(0, 0.03, 0),
                            26 + rnd.nextInt(14), 0.36f, 0.06f, DUST, 0.26f);
                }
            }
        }
        // A wave is dropped once it has faded. The age test keeps a newborn wave, whose alpha is
        // still near zero, from being removed before it can grow.
        waves.removeIf(w -> waveAlpha(w, age) <= 0.01f && age - w.born > 4);
    }

    /** The breath: air drawn from all around toward the source while the charge holds. */
    private void drawnAir() {
        double reach = run * INHALE_REACH;
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double d = reach * (0.35 + rnd.nextDouble() * 0.65);
            Vec3 o = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 from = centre().add(o.scale(d)).add(0, 0.12 + rnd.nextDouble() * 0.6, 0);
            Vec3 flow = source.subtract(from);
            // This guards normalize() against a zero vector when the sample point coincides with
            // the source, by falling back to straight up.
            if (flow.lengthSqr() < 1.0e-6) {
                flow = new Vec3(0, 1, 0);
            } else {
                flow = flow.normalize();
            }
            mote(from, flow.scale(0.16 + rnd.nextDouble() * 0.12 + breath * 0.14),
                    12 + rnd.nextInt(6), 0.05f, PALE, GREY, -0.002f, 0.97f);
        }

        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 o = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 at = centre().add(o.scale(run * (0.4 + rnd.nextDouble() * 0.5))).add(0, 0.14, 0);
            // A negative scale makes the dust puffs drift inward toward the centre, matching the
            // drawn-in air.
            puff(at, o.scale(-(0.07 + breath * 0.06)), 20 + rnd.nextInt(10), 0.3f, 0.03f, DUST, 0.22f);
        }
    }

    /** Motes blown outward from the burst point. */
    private void shove(int count, double speed) {
        for (int i = 0; i < count; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 o = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(centre().add(o.scale(0.6 + rnd.nextDouble() * 1.2))
                            .add(0, 0.4 + rnd.nextDouble() * userHeight(), 0),
                    o.scale(speed + rnd.nextDouble() * speed).add(0, 0.03, 0),
                    14 + rnd.nextInt(12), 0.06f, rnd.nextBoolean() ? WHITE : PALE, GREY, 0.004f, 0.96f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer lines, Vec3 c, Vector3f left, Vector3f up, float v) {
        drawBreath(lines, c, left, up, v);
        for (Wave w : waves) {
            drawWave(lines, c, left, up, w, v);
        }
        drawFlash(lines, c, left, up, v);
    }

    private void drawBreath(VertexConsumer lines, Vec3 c, Vector3f left, Vector3f up, float v) {
        // The breath is drawn only during the charge. It is gone once the burst has happened or
        // the effect is dying.
        if (breath <= 0.03f || burst || dying) {
            return;
        }
        double reach = run * INHALE_REACH;

        Vec3[] pts = new Vec3[INHALE_POINTS];
        for (int i = 0; i < INHALE_RIBBONS; i++) {
            // Ribbons are spaced evenly around the circle and the whole set turns slowly with
            // render time. i % 3 staggers their heights and i % 2 alternates the direction of
            // their bend.
            double a = i * (Math.PI * 2 / INHALE_RIBBONS) + v * 0.035;
            Vec3 o = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 side = new Vec3(-o.z, 0, o.x);
            Vec3 far = centre().add(o.scale(reach)).add(0, 0.5 + (i % 3) * 0.7, 0);
            for (int k = 0; k < INHALE_POINTS; k++) {
                double u = k / (double) (INHALE_POINTS - 1);
                double bend = Math.sin(u * Math.PI) * reach * 0.16 * (i % 2 == 0 ? 1 : -1);
                // The u * u easing bunches points toward the far end. As breath grows, the
                // ribbon's inner end is pulled further toward the source, reaching it when breath
                // is 1.
                pts[k] = far.lerp(source, u * u * (0.35 + 0.65 * breath)).add(side.scale(bend));
            }
            FxGeometry.ribbon(lines, c, left, up, pts, (float) (0.10 + 0.22 * breath),
                    0.01f, GREY, WHITE, 0.30f * breath * fade, 0f);
        }
        float r = (float) (userHeight() * 0.42 * (0.6 + 0.6 * breath));
        FxGeometry.sphereBand(lines, c, source, new Vec3(0, 1, 0), r, floorLat(source, r),
                HALF_PI, 2, 12, GREY, WHITE, 0.14f * breath * fade, 0.30f * breath * fade);
        // The ring closes in on the source as the charge builds, going from 2.6r at no breath to r
        // at full breath.
        MoveFxDraw.camRing(lines, c, left, up, source, r * (2.6f - 1.6f * breath), 0.06f, PALE, 0.35f * breath * fade, 24);
    }

    private void drawWave(VertexConsumer lines, Vec3 c, Vector3f left, Vector3f up, Wave w, float v) {
        float alpha = waveAlpha(w, v);
        if (alpha <= 0.02f) {
            return;
        }
        float r = radius(w, v);
        if (r < 0.35f) {
            return;
        }
        float h = waveHeight(w, v);
        Vec3 hub = centre();
        Vec3 f0 = new Vec3(hub.x, floorY + 0.04, hub.z);
        Vec3 f1 = new Vec3(hub.x, floorY + 0.04 + h, hub.z);

        // the front: a bright base band, the tall fading wall, and a dimmer inner wall
        FxGeometry.cylinder(lines, c, f0, f0.add(0, h * 0.3, 0), r, r * 1.03f, FRONT_SIDES,
                WHITE, WHITE, 0.85f * alpha, 0.70f * alpha);
        FxGeometry.cylinder(lines, c, f0, f1, r, r * 1.14f, FRONT_SIDES,
                WHITE, PALE, 0.55f * alpha, 0f);
        FxGeometry.cylinder(lines, c, f0, f1.subtract(0, h * 0.45, 0), r * 0.9f, r * 0.98f, FRONT_SIDES,
                PALE, GREY, 0.16f * alpha, 0f);

        // the bright hem along the ground, a closed loop
        Vec3[] hem = new Vec3[HEM_POINTS];
        for (int i = 0; i < HEM_POINTS; i++) {
            // HEM_POINTS is one more than the number of steps, so the last point lands back on the
            // first at 2π and closes the loop.
            hem[i] = MoveFxDraw.onFlatRing(f0, r, i * (Math.PI * 2 / (HEM_POINTS - 1))).add(0, 0.06, 0);
        }
        FxGeometry.ribbon(lines, c, left, up, hem, Math.max(0.1f, h * 0.10f), Math.max(0.1f, h * 0.10f),
                WHITE, WHITE, 0.80f * alpha, 0.80f * alpha);

        // the ground ring under it
        FxGeometry.ring(lines, c, f0.x, floorY + 0.05, f0.z, r, Math.max(0.35f, r * 0.05f),
                PALE, 0.45f * alpha, GROUND_SEGMENTS);

        // the lead wave gets a second, inner ground ring
        if (w.lead) {
            FxGeometry.ring(lines, c, f0.x, floorY + 0.06, f0.z, r * 0.86f, Math.max(0.2f, r * 0.03f),
                    WHITE, 0.30f * alpha, GROUND_SEGMENTS);
        }

        // a camera-facing arch over the front
        MoveFxDraw.camArc(lines, c, left, up, f0, r, Math.max(0.1f, h * 0.06f), WHITE, 0.40f * alpha,
                ARCH_SIDES, 0.06, Math.PI - 0.06);
    }

    private void drawFlash(VertexConsumer lines, Vec3 c, Vector3f left, Vector3f up, float v) {
        if (flash <= 0.03f) {
            return;
        }
        // Before the hit, any flash still showing comes from the burst. After the hit, flash has
        // been reset to 1 and shows the strike instead.
        if (!passed) {
            // the burst itself: the mouth whites out and the lead wave is already spreading
            Vec3 mouth = mouth();
            float r = (float) userHeight();
            FxGeometry.disc(lines, c, mouth.add(dir.scale(r * 0.3)), dir, r * 0.7f, 20,
                    WHITE, PALE, 0.75f * flash * fade, 0f);
            FxGeometry.disc(lines, c, mouth.add(dir.scale(r * 0.9)), dir, r * 1.3f, 20,
                    WHITE, PALE, 0.75f * flash * flash * fade, 0f);
            FxGeometry.disc(lines, c, mouth.add(dir.scale(r * 1.7)), dir, r * 2.1f, 20,
                    WHITE, PALE, 0.75f * flash * flash * flash * fade, 0f);
            Wave lead = waves.isEmpty() ? null : waves.get(0);
            if (lead != null) {
                float wr = radius(lead, v);
                if (wr > 0.35f) {
                    Vec3 f0 = new Vec3(centre().x, floorY + 0.04, centre().z);
                    FxGeometry.cylinder(lines, c, f0, f0.add(0, 0.5, 0), wr * 0.9f, wr, FRONT_SIDES,
                            WHITE, WHITE, 0.90f * flash * fade, 0.90f * flash * fade);
                }
            }
            return;
        }
        // the hit: widening arcs around the target, a disc behind it, and a ring on the ground
        float span = (float) Math.max(1.0, targetBox.getSize());
        // open goes from 0 to 1 as the flash decays, so the arcs and ground ring widen while they
        // fade.
        float open = 1f - flash;
        MoveFxDraw.camArc(lines, c, left, up, targetCenter, span * (0.8f + open * 4.2f), 0.24f, WHITE,
                0.55f * flash * fade, 30, 0.06, Math.PI - 0.06);
        MoveFxDraw.camArc(lines, c, left, up, targetCenter, span * (0.5f + open * 2.4f), 0.14f, PALE,
                0.45f * flash * fade, 24, 0.06, Math.PI - 0.06);
        FxGeometry.disc(lines, c, targetCenter.add(0, span * 0.35, 0).subtract(dir.scale(span * 0.5)), dir,
                span * 0.9f * flash, 18, WHITE, PALE, 0.40f * flash * fade, 0f);
        FxGeometry.ring(lines, c, ground().x, floorY + 0.07, ground().z, span * (1.1f + open * 6.0f),
                0.55f, WHITE, 0.40f * flash * fade, 34);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 c, Vector3f left, Vector3f up, float v) {
        for (Wave w : waves) {
            float alpha = waveAlpha(w, v);
            if (alpha <= 0.03f) {
                continue;
            }
            float r = radius(w, v);
            if (r < 0.5f) {
                continue;
            }
            // The shadow under a wave is a low band, at most about a fifth of the wave's height
            // and never under 0.35.
            float h = Math.max(0.35f, waveHeight(w, v) * 0.22f);
            Vec3 f0 = new Vec3(centre().x, floorY + 0.03, centre().z);
            FxGeometry.cylinder(fog, c, f0, f0.add(0, h, 0), r * 0.94f, r * 1.02f, FRONT_SIDES,
                    DUST, SHADOW, 0.26f * alpha, 0f);
        }
    }
}
