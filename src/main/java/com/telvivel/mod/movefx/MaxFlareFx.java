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
 * MAX FLARE: a pillar of white-gold fire rises at the hearth; after its peak a
 * small sun blooms over the field centre and hangs, then shrinks away, while a
 * flame plain rolls outward from the hearth. Ember tongues then flicker across
 * the field and the ground scorches.
 *
 * <p>The sun is held by the weather reading at the field centre: the first
 * reading is its baseline, and as the reading rises above that baseline the
 * sun cedes. The pillar and plain burn regardless.
 */
final class MaxFlareFx extends AbstractMoveFx {
    private static final int WHITE_GOLD  = 0xFFFFF4CE;
    private static final int GOLD        = 0xFFFFC53C;
    private static final int ORANGE      = 0xFFFF7A16;
    private static final int DEEP_RED    = 0xFFC8210A;
    private static final int EMBER      = 0xFF7E1404;
    private static final int HAZE       = 0xFFFFD7A2;
    private static final int SMOKE      = 0xFF241E1A;
    private static final int SMOKE_PALE = 0xFF564A40;

    // ——— lifecycle ———
    private static final int IGNITE_TICK = 1;
    private static final int PILLAR_RISE = 8;
    private static final int PILLAR_PEAK = 14;
    private static final int PILLAR_END  = 34;
    private static final int PILLAR_GUTTER = 10;
    private static final int SUN_TICK    = 18;
    private static final int SUN_SWELL   = 12;
    private static final int PLAIN_TICK  = 36;
    private static final int WALL_TICKS  = 24;
    private static final int PLAIN_FADE  = 14;
    private static final int SUN_DIM     = 62;
    private static final int SUN_FADE    = 22;
    private static final int EMBER_END   = 82; // remaining licks die out

    // ——— density & reach ———
    private static final int PILLAR_SLICES = 5;
    private static final int PILLAR_SIDES  = 14;
    private static final int PILLAR_LICKS  = 24;
    private static final int PILLAR_STRANDS = 4;
    private static final int SUN_RINGS = 5;
    private static final int SUN_SIDES = 12;
    private static final int SUN_FLARES = 16;
    private static final int WALL_SEGMENTS = 30;
    private static final int WALL_LICKS_MAX = 56;
    private static final int HAZE_RIBBONS = 10;
    private static final int HAZE_POINTS  = 5;
    private static final int GUTTER_TONGUES = 36;
    private static final int GUTTER_LIFE  = 25;

    /** one tongue of the ember gutter — a short life dying out in the plain */
    private static final class Tongue {
        Vec3 at;
        float height;
        float flick;
        int born;
    }

    // ——— field ———
    private final List<Tongue> gutter = new ArrayList<>();
    private final Vec3 fieldCenter;
    private final double fieldRadius;
    /** Ground height the field stands on: the bottom of the target box. */
    private final double groundY;
    private final double bodyW;
    private final double bodyH;
    private final double pillarHeight;
    private final double sunHeight;     // above the ground at the field centre
    private final double sunRadius;
    private final double wallReach;     // how far the plain rolls out past the body
    private Vec3 hearth;
    private float peakFlash;
    private float eruptFlash;
    private boolean erupted;

    private static final float UNCEDE = 0.08f;  // per-tick give-back of the ceded hold

    MaxFlareFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // the field spans from the caster's feet (at the target's ground height)
        // to the ground point, centred halfway between them
        Vec3 ground = new Vec3(source.x, targetBox.minY, source.z);
        // The offset runs from the caster's column, dropped to the target's ground, out to the
        // ground point. Height is discarded so the field lies flat.
        Vec3 away = ground().subtract(ground);
        Vec3 flat = new Vec3(away.x, 0, away.z);
        // The gap is floored at 6, so even a point-blank cast gets a field radius of at least 9 (6
        // * 0.5 + 6).
        double gap = Math.max(6, flat.length());
        groundY = targetBox.minY;
        fieldCenter = ground.add(flat.scale(0.5));
        fieldRadius = gap * 0.5 + 6;
        // Both body dimensions are floored at 1, so tiny targets still get a pillar of at least
        // 10, a sun at least 15 up and a sun radius of at least 3.5.
        bodyW = Math.max(1, targetBox.getSize());
        bodyH = Math.max(1, targetBox.getYsize());
        pillarHeight = Math.max(10, bodyH * 3.0);
        sunHeight = Math.max(15, bodyH * 4.5);
        sunRadius = Math.max(3.5, bodyW * 1.5);
        // Example: a gap of 10 gives fieldRadius 11 and a wall reach of 11 * 1.9 + 8 = 28.9 past
        // the body.
        wallReach = fieldRadius * 1.9 + 8;
        // This is a first guess at the hearth. It is re-read at ignition and on every pillar tick,
        // so it follows the ground point while the pillar burns and then stays where the pillar
        // ended.
        hearth = ground();
    }

    // ——— phase curves ———

    /** 0→1 over the rise, held to the collapse, 0 at the end. */
    private float pillar(float t) {
        if (t < IGNITE_TICK) return 0;
        // Example: at t = 5 the pillar stands at (5 - 1) / 8 = 0.5 of its height.
        if (t < IGNITE_TICK + PILLAR_RISE) return (t - IGNITE_TICK) / PILLAR_RISE;
        if (t < PILLAR_END)  return 1;
        // The pillar collapses linearly over the 10 ticks after PILLAR_END. renderPillar still
        // draws it through age 43, but onTick stops the pillar embers and smoke once age passes
        // PILLAR_END.
        if (t < PILLAR_END + PILLAR_GUTTER) return 1 - (t - PILLAR_END) / PILLAR_GUTTER;
        return 0;
    }

    /** The sun's brightness: its time envelope scaled by the weather hold. */
    private float sun(float t) {
        return sunEnvelope(t) * hold();
    }

    /** The sun's time envelope (swell in, hang, shrink away), weather aside. */
    private float sunEnvelope(float t) {
        if (t < SUN_TICK) return 0;
        // The sun swells from tick 18 to tick 30, hangs until SUN_DIM (62), then fades to nothing
        // by tick 84.
        if (t < SUN_TICK + SUN_SWELL) return (t - SUN_TICK) / SUN_SWELL;
        if (t < SUN_DIM) return 1;
        // This is clamped at 0, so late ticks never produce a negative brightness.
        return Math.max(0, 1 - (t - SUN_DIM) / (float) SUN_FADE);
    }

    /** 0→1 as the wall rolls out; negative before the plain starts. */
    private float wallRun(float t) {
        // A return of -1 is the "not yet" sentinel. Callers test run < 0 or run >= 0 rather than
        // comparing against 0 as a value.
        if (t < PLAIN_TICK) return -1;
        return Math.min(1, (t - PLAIN_TICK) / (float) WALL_TICKS);
    }

    private double wallRadius(float run) {
        // At run 0 the wall sits just outside the body (1.1 body widths) rather than at the
        // hearth's centre.
        return bodyW * 1.1 + run * wallReach;
    }

    private Vec3 sunCenter() {
        return new Vec3(fieldCenter.x, groundY + sunHeight, fieldCenter.z);
    }

    // ——— the weather's answer, live ———

    /** The first weather reading this field saw; negative until the first tick. */
    private float skyFloor = -1f;
    private float ceded;

    private void followSky() {
        // The caller fills this array, and only slot 4 is read here. The array must hold at least
        // five entries.
        double[] field = new double[5];
        // the weather reading at the field centre, 0 when none is available
        float now = TerrainFieldFx.standingWeather(fieldCenter, "SUNNY", field)
                ? (float) field[4] : 0f;
        // The first tick's reading becomes the baseline for the whole life of the field. A field
        // that starts in strong weather keeps its sun until the reading climbs further.
        if (skyFloor < 0f) skyFloor = now;
        // how far the reading has risen above its baseline, as a 0..1 share;
        // rises at once, gives back gradually
        float want = skyFloor >= 1f ? 0f : Math.max(0f, (now - skyFloor) / (1f - skyFloor));
        // A rise is taken at once, while a fall gives back at most UNCEDE per tick. Going from
        // fully ceded to 0 therefore takes about 13 ticks (1 / 0.08).
        ceded = want > ceded ? want : Math.max(want, ceded - UNCEDE);
    }

    /**
     * The live hold: 1 while the reading sits at its baseline, falling toward 0
     * as it rises away from it. Only the sun is held — the plain always runs.
     */
    private float hold() {
        return 1f - ceded;
    }

    // ——— simulation ———

    @Override
    protected void onTick() {
        // The hold is updated before anything else, so sun(t) and the render pass on this tick see
        // the current weather.
        followSky();
        peakFlash *= 0.86f;
        eruptFlash *= 0.88f;
        float grown = pillar(age);

        if (age == IGNITE_TICK) {
            hearth = ground();
            channelSelf(38f);
            sound(hearth, SoundEvents.FIRECHARGE_USE, 1f, 0.45f);
            sound(hearth, SoundEvents.BLAZE_SHOOT, 1f, 0.5f);
            sound(hearth, SoundEvents.LAVA_AMBIENT, 0.9f, 0.5f);
            traumaNear(0.22f, 30);
        }

        /* ---- the pillar — embers, white-gold licks, the spire ---- */
        if (grown > 0 && age <= PILLAR_END) {
            hearth = ground();
            pressTarget(0.8f);
            if (age % 3 == 0) sound(hearth, SoundEvents.FIRE_AMBIENT, 0.9f, 0.5f + rnd.nextFloat() * 0.2f);
            if (age % 5 == 0) sound(hearth.add(0, pillarHeight * 0.5, 0), SoundEvents.CAMPFIRE_CRACKLE,
                    1f, 0.6f + rnd.nextFloat() * 0.3f);
            for (int i = 0; i < 4; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                Vec3 outward = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                mote(hearth.add(outward.scale(bodyW * 0.85)).add(0, rnd.nextDouble() * pillarHeight * grown, 0),
                        outward.scale(0.05).add(0, 0.16 + rnd.nextDouble() * 0.12, 0),
                        14 + rnd.nextInt(10), 0.09f,
                        rnd.nextBoolean() ? WHITE_GOLD : GOLD, ORANGE, -0.004f, 0.96f);
            }
            if (age % 2 == 0) {
                puff(hearth.add(jitter(bodyW * 0.8)).add(0, pillarHeight * grown * 0.8, 0),
                        new Vec3(0, 0.12, 0).add(jitter(0.04)), 26 + rnd.nextInt(12), 0.5f, 0.06f, SMOKE, 0.30f);
            }
        }

        /* ---- peak: the flash ---- */
        if (age == PILLAR_PEAK) {
            peakFlash = 1f;
            strikeTarget(1.0f, React.SCORCH);
            traumaNear(0.4f, 32);
            sound(hearth, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.7f);
            sound(hearth, SoundEvents.FIRECHARGE_USE, 1f, 0.55f);
            sound(hearth, SoundEvents.BLAZE_SHOOT, 0.8f, 0.45f);
            for (int i = 0; i < 34; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                mote(hearth.add(out.scale(bodyW * 0.7)).add(0, bodyH * 0.4, 0),
                        out.scale(0.12 + rnd.nextDouble() * 0.16).add(0, 0.34 + rnd.nextDouble() * 0.26, 0),
                        20 + rnd.nextInt(16), 0.12f, WHITE_GOLD, GOLD, 0.010f, 0.96f);
            }
        }

        /* ---- the sun is born: the point blooms overhead ---- */
        if (age == SUN_TICK) {
            Vec3 s = sunCenter();
            sound(s, SoundEvents.BEACON_ACTIVATE, 1f, 0.6f);
            sound(s, SoundEvents.RESPAWN_ANCHOR_CHARGE, 1f, 0.75f);
            sound(s, SoundEvents.FIRECHARGE_USE, 0.8f, 0.35f);
        }
        // sun hum while it burns
        if (age > SUN_TICK && age < SUN_DIM && age % 12 == 0) {
            sound(sunCenter(), SoundEvents.BEACON_AMBIENT, 0.8f, 0.5f + rnd.nextFloat() * 0.2f);
        }
        // overhead sparks curling off the sun
        if (age > SUN_TICK && age % 3 == 0) {
            Vec3 s = sunCenter();
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(ang), rnd.nextDouble() * 0.6 - 0.3, Math.sin(ang)).normalize();
            mote(s.add(out.scale(sunRadius * 1.05)), out.scale(0.12), 16, 0.10f, WHITE_GOLD, GOLD, 0f, 0.95f);
        }

        /* ---- the eruption: the plain rolls out from the hearth ---- */
        if (age == PLAIN_TICK && !erupted) {
            erupted = true;
            eruptFlash = 1f;
            strikeTarget(1.5f, React.KNOCKDOWN);
            traumaNear(0.85f, 42);
            sound(hearth, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.5f);
            sound(hearth, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.9f);
            sound(hearth, SoundEvents.FIRECHARGE_USE, 1f, 0.35f);
            sound(hearth, SoundEvents.RAVAGER_ROAR, 0.7f, 0.4f);   // massive
            // outward burst of sparks
            for (int i = 0; i < 46; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                mote(hearth.add(out.scale(bodyW)).add(0, 0.3, 0),
                        out.scale(0.34 + rnd.nextDouble() * 0.34).add(0, 0.2 + rnd.nextDouble() * 0.24, 0),
                        22 + rnd.nextInt(16), 0.12f, rnd.nextInt(3) == 0 ? WHITE_GOLD : ORANGE, DEEP_RED, 0.02f, 0.96f);
            }
            // smoke bloom at the hearth
            for (int i = 0; i < 12; i++) {
                puff(hearth.add(jitter(bodyW)).add(0, 0.5, 0),
                        new Vec3(0, 0.1, 0).add(jitter(0.06)), 34 + rnd.nextInt(16), 0.6f, 0.08f, SMOKE, 0.36f);
            }
        }
        float run = wallRun(age);
        // Wall sparks, smoke and sound stop once run reaches 1, at tick 60. The plain keeps
        // rendering while it fades.
        if (run >= 0 && run < 1) {
            double r = wallRadius(run);
            // The crackle is placed along +x at 70% of the wall radius, giving the sound a
            // position off the hearth.
            if (age % 2 == 0) sound(hearth.add(r * 0.7, 0.5, 0),
                    SoundEvents.FIRE_AMBIENT, 0.9f, 0.4f + rnd.nextFloat() * 0.2f);
            if (age % 4 == 0) sound(hearth, SoundEvents.BLAZE_SHOOT, 0.6f, 0.4f + rnd.nextFloat() * 0.2f);
            // The shake weakens as the wall travels outward and drops to 0 at full reach.
            if (age % 4 == 0) traumaNear(0.12f * (1 - run), 34);
            for (int i = 0; i < 4; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                Vec3 az = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                Vec3 at = hearth.add(az.scale(r));
                mote(at.add(0, 0.4, 0), az.scale(0.08).add(0, 0.2 + rnd.nextDouble() * 0.14, 0),
                        16 + rnd.nextInt(10), 0.10f, GOLD, ORANGE, -0.003f, 0.96f);
                if (i < 2) puff(at.add(0, 1.2, 0), new Vec3(0, 0.1, 0).add(jitter(0.04)),
                        30 + rnd.nextInt(14), 0.55f, 0.07f, FxGeometry.lerpColor(SMOKE, SMOKE_PALE, rnd.nextFloat()), 0.32f);
            }
        }
        // sun gone
        if (age == SUN_DIM) sound(sunCenter(), SoundEvents.BEACON_DEACTIVATE, 0.9f, 0.6f);

        /* ---- the ember gutter: tongues take root, then the plain dies slow ---- */
        if (age >= PLAIN_TICK + WALL_TICKS && age < EMBER_END) {
            for (int i = 0; i < 3; i++) plantTongue();
        }
        // Tongues die after GUTTER_LIFE ticks. The last ones planted at tick 81 are gone by tick
        // 106.
        for (Iterator<Tongue> it = gutter.iterator(); it.hasNext(); ) {
            if (age - it.next().born >= GUTTER_LIFE) it.remove();
        }
        if (age > PLAIN_TICK && age < EMBER_END) {
            if (age % 3 == 0) {
                Vec3 at = emberSpot();
                mote(at, new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0).add(jitter(0.02)),
                        20 + rnd.nextInt(14), 0.07f, ORANGE, DEEP_RED, -0.002f, 0.96f);
            }
            if (age % 4 == 0) puff(emberSpot().add(0, 0.6, 0), new Vec3(0, 0.07, 0).add(jitter(0.05)),
                    40 + rnd.nextInt(20), 0.7f, 0.07f, SMOKE, 0.30f);
            if (age % 9 == 0) sound(emberSpot(), SoundEvents.CAMPFIRE_CRACKLE,
                    0.8f, 0.7f + rnd.nextFloat() * 0.4f);
        }
        if (age == EMBER_END) sound(fieldCenter, SoundEvents.FIRE_EXTINGUISH, 0.9f, 0.7f);
    }

    private Vec3 emberSpot() {
        double ang = rnd.nextDouble() * Math.PI * 2;
        // Taking the square root of the radius spreads spots evenly over the disc's area instead
        // of crowding them at the centre.
        double r = Math.sqrt(rnd.nextDouble()) * fieldRadius;
        return new Vec3(fieldCenter.x + Math.cos(ang) * r, groundY + 0.06, fieldCenter.z + Math.sin(ang) * r);
    }

    private void plantTongue() {
        // The list is kept in birth order, so index 0 is always the oldest tongue.
        if (gutter.size() >= GUTTER_TONGUES) gutter.remove(0);
        Tongue g = new Tongue();
        g.at = emberSpot();
        g.height = (float) (bodyH * (0.25 + rnd.nextDouble() * 0.20));
        // The flick is a random phase of about one full turn (6.2 ≈ 2π), so neighbouring tongues
        // flicker out of step.
        g.flick = rnd.nextFloat() * 6.2f;
        g.born = age;
        gutter.add(g);
    }

    // ——— geometry ———

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float lt) {
        // Nothing is drawn once the effect is dying. Every layer below is also scaled by fade.
        if (dying) return;
        renderPillar(buffer, cam, camLeft, camUp, lt);
        renderSun(buffer, cam, camLeft, camUp, lt);
        renderPlain(buffer, cam, camLeft, camUp, lt);
        renderGutter(buffer, cam, camLeft, camUp, lt);
        renderScorch(buffer, cam, lt);
    }

    /** The ember gutter — short licks of red and umber dying down across the plain. */
    private void renderGutter(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float lt) {
        for (Tongue g : gutter) {
            // lt is the fractional render tick, so k can step past 0..1 between ticks. Those
            // values are skipped rather than drawn.
            float k = (lt - g.born) / (float) GUTTER_LIFE;
            if (k < 0 || k > 1) continue;
            // The alpha ramps in over the first fifth of a tongue's life and falls off
            // quadratically toward its death. Example: at k = 0.5, a = 1 * 0.75.
            float a = Math.min(1, k * 5) * (1 - k * k) * fade;
            FxGeometry.flameLick(buffer, cam, camLeft, camUp, g.at.x, g.at.y, g.at.z,
                    g.height * (0.6f + 0.4f * (1 - k)), 0.28f, 0, 0,
                    EMBER, DEEP_RED, ORANGE, 0.9f * a, g.flick + lt * 0.5f, 6);
        }
    }

    /** The spire — stacked tapering cylinder rings licking white-hot, with spiralling licks. */
    private void renderPillar(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float lt) {
        float grown = pillar(lt);
        // The pillar is skipped when barely grown, which avoids drawing degenerate,
        // near-zero-height geometry.
        if (grown <= 0.02f) return;
        double h = pillarHeight * grown;
        float baseR = (float) (bodyW * 0.85);
        float topR = (float) (bodyW * 0.55);
        Vec3 foot = hearth.subtract(0, 0.3, 0);

        // tapering stacked rings — deep-red base to gold top, inside an ember shell
        for (int s = 0; s < PILLAR_SLICES; s++) {
            float k0 = s / (float) PILLAR_SLICES;
            float k1 = (s + 1) / (float) PILLAR_SLICES;
            Vec3 a = foot.add(0, h * k0, 0);
            Vec3 b = foot.add(0, h * k1, 0);
            float churn0 = 1 + 0.10f * (float) Math.sin(lt * 0.7 + k0 * 8);
            float churn1 = 1 + 0.10f * (float) Math.sin(lt * 0.7 + k1 * 8);
            float r0 = (baseR + (topR - baseR) * k0) * churn0;
            float r1 = (baseR + (topR - baseR) * k1) * churn1;
            int c0 = FxGeometry.lerpColor(DEEP_RED, GOLD, k0);
            int c1 = FxGeometry.lerpColor(DEEP_RED, GOLD, k1);
            // The outer shell is 1.4 times wider and fainter, drawn behind the coloured core of
            // the same slice.
            FxGeometry.cylinder(buffer, cam, a, b, r0 * 1.4f, r1 * 1.4f, PILLAR_SIDES,
                    EMBER, DEEP_RED, 0.22f * grown * fade, 0.16f * grown * fade);
            FxGeometry.cylinder(buffer, cam, a, b, r0, r1, PILLAR_SIDES,
                    c0, c1, 0.42f * grown * fade, 0.34f * grown * fade);
        }

        // spiralling white-gold strands wrapping the shaft
        for (int i = 0; i < PILLAR_STRANDS; i++) {
            // The four strands are spaced a quarter turn apart.
            float phase = lt * 0.34f + i * (float) (Math.PI * 0.5);
            FxGeometry.spiral(buffer, cam, foot.x, foot.y, foot.z, baseR * 1.05f, (float) h,
                    2.6f, phase, 0.30f, WHITE_GOLD, 0.55f * grown * fade, 22, 1f);
        }
        // licks leaping up the spire
        for (int i = 0; i < PILLAR_LICKS; i++) {
            double ang = i * (Math.PI * 2 / PILLAR_LICKS) + lt * 0.11;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            // The lick's climb is wrapped by the current pillar height and scaled by 0.6, so licks
            // stay within the lower 60% of the shaft as it grows.
            double climb = ((lt * 0.55 + i * 2.3) % h) * 0.6;
            Vec3 at = foot.add(out.scale(baseR * 0.95)).add(0, climb, 0);
            // tangential curl direction sells the twist
            Vec3 spinCurl = new Vec3(-out.z, 0, out.x).scale(bodyW * 0.55);
            FxGeometry.flameLick(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    (float) (h * (0.34 + 0.22 * Math.abs(Math.sin(ang * 2 + lt * 0.3)))), 0.34f,
                    (float) spinCurl.x, (float) spinCurl.z, DEEP_RED, ORANGE, GOLD, 0.8f * grown * fade, (float) (lt * 0.5 + i), 6);
        }

        // the peak flash — an expanding pressure sphere
        if (peakFlash > 0.03f) {
            Vec3 heart = hearth.add(0, bodyH * 0.6, 0);
            FxGeometry.sphereBand(buffer, cam, heart, new Vec3(0, 1, 0),
                    (float) (bodyW * 1.3 * peakFlash), -(float) Math.PI / 2, (float) Math.PI / 2, 4, 12,
                    GOLD, WHITE_GOLD, 0.5f * peakFlash * fade, 0.7f * peakFlash * fade);
            FxGeometry.ring(buffer, cam, hearth.x, hearth.y + 0.08, hearth.z,
                    (float) (bodyW * (1.2 + (1 - peakFlash) * 3.0)), 0.6f, GOLD, 0.6f * peakFlash * fade, 30);
        }
    }

    /** The miniature sun — concentric spheres with a churning corona of tongued flares. */
    private void renderSun(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float lt) {
        float lit = sun(lt);
        if (lit <= 0.02f) return;
        Vec3 s = sunCenter();
        // The sun never shrinks below 35% of its radius while visible. Its fade shows mostly
        // through alpha.
        float r = (float) (sunRadius * (0.35f + 0.65f * lit));
        float breathe = 1 + 0.04f * (float) Math.sin(lt * 0.25);

        // concentric bands — orange → gold → white-hot core, wide-alpha
        FxGeometry.sphereBand(buffer, cam, s, new Vec3(0, 1, 0), r * 1.35f * breathe,
                -(float) Math.PI / 2, (float) Math.PI / 2, SUN_RINGS, SUN_SIDES,
                ORANGE, GOLD, 0.2f * lit * fade, 0.26f * lit * fade);
        FxGeometry.sphereBand(buffer, cam, s, new Vec3(0, 1, 0), r * breathe,
                -(float) Math.PI / 2, (float) Math.PI / 2, SUN_RINGS, SUN_SIDES,
                GOLD, WHITE_GOLD, 0.55f * lit * fade, 0.75f * lit * fade);
        FxGeometry.sphereBand(buffer, cam, s, new Vec3(0, 1, 0), r * 0.55f,
                -(float) Math.PI / 2, (float) Math.PI / 2, 4, SUN_SIDES,
                WHITE_GOLD, WHITE_GOLD, 0.9f * lit * fade, 0.9f * lit * fade);

        // corona — long thin flames radiating off the surface, tumbling slowly
        for (int i = 0; i < SUN_FLARES; i++) {
            double ang = i * (Math.PI * 2 / SUN_FLARES) + lt * 0.05;
            double tilt = Math.sin(i * 1.7 + lt * 0.08) * 0.8;
            Vec3 out = new Vec3(Math.cos(ang), tilt, Math.sin(ang)).normalize();
            Vec3 at = s.add(out.scale(r * 0.95));
            // The corona length also scales with brightness, so the flares retract as the sun
            // cedes or dims.
            float len = (float) (sunRadius * (1.1 + 0.7 * Math.abs(Math.sin(lt * 0.22 + i))) * lit);
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    out, len, 0.32f, ORANGE, WHITE_GOLD, 0.75f * lit * fade, (float) (lt * 0.6 + i * 1.3));
        }

        // heat rings bracketing the sun — camera-facing
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, s, r * 1.7f, 0.42f,
                GOLD, 0.45f * lit * fade, 40);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, s, r * 2.3f, 0.22f,
                ORANGE, 0.25f * lit * fade, 44);
        // twinkle — the photosphere crawling with points of white fire
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, s.x, s.y, s.z,
                r * 3.4f, r * 0.5f, 8, GOLD, WHITE_GOLD, 0.3f * lit * fade, lt * 0.05f);
    }

    /** A wall of standing fire rolling outward from the hearth. */
    private void renderPlain(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float lt) {
        float run = wallRun(lt);
        if (run < 0) return;
        // the plain fades once the wall has fully rolled out
        float out = Math.min(1f, Math.max(0f, 1f - (lt - (PLAIN_TICK + WALL_TICKS)) / (float) PLAIN_FADE));
        if (out <= 0.02f) return;
        double r = wallRadius(run);
        // The wall lowers by up to 45% as it runs out, and shrinks further toward a quarter of its
        // height as it fades.
        float height = (float) (Math.max(2.2, bodyH * 1.4) * (1 - run * 0.45f)) * (0.25f + 0.75f * out);
        float alpha = (0.85f - run * 0.20f) * out * fade;
        Vec3 base = new Vec3(hearth.x, hearth.y + 0.05, hearth.z);
        // The ring is walked from azimuth 0 to 2π, so the last segment closes back onto the first
        // point.
        Vec3 prevIn = MoveFxDraw.onFlatRing(base, (float) r, 0);

        // the wall — layered segments, dark ember root rising to bright gold crown
        for (int i = 1; i <= WALL_SEGMENTS; i++) {
            double az = Math.PI * 2 * i / WALL_SEGMENTS;
            Vec3 next = MoveFxDraw.onFlatRing(base, (float) r, az);
            float wobble = 1 + 0.18f * (float) Math.sin(az * 5 + lt * 0.6);
            FxGeometry.wall(buffer, cam, prevIn, next, height * wobble * 1.5f,
                    EMBER, DEEP_RED, 0.28f * alpha, 0.06f * alpha);
            FxGeometry.wall(buffer, cam, prevIn, next, height * wobble,
                    DEEP_RED, GOLD, 0.7f * alpha, 0.18f * alpha);
            prevIn = next;
        }

        // the licking crest — tongues leaping over the wall
        int licks = (int) Math.min(WALL_LICKS_MAX, 16 + r * 1.4);
        boolean innerRow = run > 0.3f;   // a second row once the wall is partway out
        for (int i = 0; i < licks; i++) {
            double az = i * (Math.PI * 2 / licks) + lt * 0.06;
            Vec3 at = MoveFxDraw.onFlatRing(base, (float) r, az).add(0, height * 0.8, 0);
            Vec3 outward = new Vec3(Math.cos(az), 0, Math.sin(az)).scale(bodyW * 0.5);
            FxGeometry.flameLick(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    height * (0.7f + 0.4f * (float) Math.abs(Math.sin(az * 3 + lt * 0.4))), 0.36f,
                    (float) outward.x, (float) outward.z,
                    DEEP_RED, ORANGE, WHITE_GOLD, 0.8f * alpha, (float) (lt * 0.55 + i * 1.7), 6);
            if (innerRow) {
                Vec3 in = MoveFxDraw.onFlatRing(base, (float) (r * 0.88), az + 0.4).add(0, height * 0.4, 0);
                FxGeometry.flameLick(buffer, cam, camLeft, camUp, in.x, in.y, in.z,
                        height * (0.35f + 0.20f * (float) Math.abs(Math.sin(az * 2 - lt * 0.3))), 0.3f,
                        (float) (outward.x * 0.4), (float) (outward.z * 0.4),
                        EMBER, DEEP_RED, ORANGE, 0.6f * alpha, (float) (lt * 0.45 + i * 2.1), 6);
            }
        }
        // the edge ring — where fire meets darkness
        FxGeometry.ring(buffer, cam, base.x, base.y + 0.04, base.z,
                (float) r, 1.2f, ORANGE, 0.55f * alpha, 40);

        // heat haze above the wall — faint twisting ribbons of light
        renderHaze(buffer, cam, camLeft, camUp, base, r, height, lt, alpha);

        // eruption flash at the hearth
        if (eruptFlash > 0.03f) {
            FxGeometry.sphereBand(buffer, cam, hearth.add(0, bodyH * 0.5, 0), new Vec3(0, 1, 0),
                    (float) (bodyW * 2.0 * eruptFlash), -(float) Math.PI / 2, (float) Math.PI / 2,
                    4, 14, ORANGE, WHITE_GOLD, 0.5f * eruptFlash * fade, 0.72f * eruptFlash * fade);
        }
    }

    /** The heat mirage — twisting ribbons hanging over the wall, dissolving upward. */
    private void renderHaze(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            Vec3 base, double r, float height, float lt, float alpha) {
        Vec3[] pts = new Vec3[HAZE_POINTS];
        for (int i = 0; i < HAZE_RIBBONS; i++) {
            double az = i * (Math.PI * 2 / HAZE_RIBBONS) + lt * 0.03;
            Vec3 t = MoveFxDraw.onFlatRing(base, (float) r, az).add(0, height * 0.9, 0);
            Vec3 out = new Vec3(Math.cos(az), 0, Math.sin(az));
            for (int k = 0; k < HAZE_POINTS; k++) {
                // The denominator is HAZE_POINTS - 1, so u runs exactly from 0 to 1. This requires
                // HAZE_POINTS to be at least 2.
                double u = k / (HAZE_POINTS - 1.0);
                // The sway is scaled by u, so each ribbon stays pinned above the wall at its base
                // and only twists higher up.
                double sway = Math.sin(lt * 0.3 + i * 1.9 + u * 4.0) * 0.6 * u;
                pts[k] = t.add(out.scale(sway)).add(0, u * height * 1.6, 0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    0.24f, 0.05f, HAZE, WHITE_GOLD, 0.26f * alpha, 0f);
        }
    }

    /** The scorch — a glowing plain where the wall passed. */
    private void renderScorch(VertexConsumer buffer, Vec3 cam, float lt) {
        if (!erupted) return;
        float since = Math.min(1, (lt - PLAIN_TICK) / (float) WALL_TICKS);
        // The scorch glow fades over 46 ticks from the eruption, outlasting the wall, which
        // finishes at tick 60.
        float glow = Math.max(0, 1 - (lt - PLAIN_TICK) / 46f);
        // The scorch reaches 90% of the wall's full reach, so it stays inside the edge ring.
        float r = (float) (bodyW * 1.1 + since * wallReach * 0.9);
        FxGeometry.disc(buffer, cam, new Vec3(hearth.x, hearth.y + 0.03, hearth.z),
                new Vec3(0, 1, 0), r, 28, EMBER, DEEP_RED, 0.26f * glow * fade, 0.04f * glow * fade);
        FxGeometry.ring(buffer, cam, hearth.x, hearth.y + 0.05, hearth.z,
                r * 0.55f, 0.8f, DEEP_RED, 0.30f * glow * fade, 30);
    }
}
