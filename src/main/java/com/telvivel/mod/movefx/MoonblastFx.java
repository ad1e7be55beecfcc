package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Moonblast: a moon waxes in the sky above the caster, is drawn down to the
 * caster's hands, fired at the target and bursts there into expanding phase
 * rings and petals.
 *
 *   Wax (0-18)      — the moon waxes high above the caster under a column of
 *                     moonlight; bell and chime sounds, motes drifting down.
 *   Draw (18-26)    — the moon arcs down onto the caster's hands and shrinks
 *                     to a held globe, wound by two opposed spirals.
 *   Cast (26-32)    — the moon flies in a straight line at the target, trailing
 *                     a beam with sliding bands.
 *   Impact (32-)    — a flash, concentric phase rings with shadow twins, and a
 *                     star of petals opening around the impact point.
 *   Moonset (42-66) — a fading sigil on the ground beneath the target, clamped
 *                     to the effect's duration.
 */
final class MoonblastFx extends AbstractMoveFx {

    // Palette — silver, pale pink, rose, lavender, and a dark phase shadow.
    private static final int SILVER = 0xFFF2F6FF;
    private static final int PALE_PINK = 0xFFFFC9E6;
    private static final int ROSE = 0xFFFF86C4;
    private static final int LAVENDER = 0xFFC9B6FF;
    private static final int PHASE_DARK = 0xFF141726;

    // Timeline (ticks).
    private static final int MOONRISE_END = 18;
    private static final int DRAW_TICK = 18;
    private static final int DRAW_TICKS = 8;
    private static final int FIRE_TICK = 26;
    private static final int FLIGHT_TICKS = 6;
    private static final int IMPACT_TICK = 32;
    private static final int MOONSET_TICK = 42;
    private static final int MOONSET_END = 66;

    // Shared scaffolding.
    private static final double MOON_HEIGHT = 13.0; // sky anchor height above the caster
    private static final float MOON_RADIUS = 2.3f;
    private static final float HELD_RADIUS = 0.75f;
    private static final float BEAM_RADIUS = 0.75f;
    private static final int PHASE_RINGS = 3;
    private static final int PHASE_SPACING = 2;
    private static final int PHASE_LIFE = 12;
    private static final int PETALS = 14;
    private static final int PETAL_LIFE = 18;
    private static final int BEAM_BANDS = 4;
    private static final int SIGIL_SIDES = 9;
    private static final int PETAL_HOLD = 6;
    // Dark mare offsets (along camLeft, along camUp) as fractions of the moon
    // radius.
    private static final double[] MARE_X = {-0.34, 0.18, 0.40};
    private static final double[] MARE_Y = {0.28, -0.12, 0.34};

    // Where the held moon sits: a little ahead of and below the caster's origin.
    private Vec3 palms() {
        return orbAnchor(source.add(dir.scale(0.8 * scale)).subtract(0, 0.25 * scale, 0));
    }

    private Vec3 feet() {
        return new Vec3(source.x, groundY, source.z);
    }


    // Impact petal, alive from the strike until it has aged out.
    private static final class Petal {
        Vec3 out;
        Vec3 side;
        double len;
        int born;
    }

    private final List<Petal> petals = new ArrayList<>();

    private final Vec3 skyAnchor;
    private final double groundY;
    private final int moonsetTick;
    private final int moonsetEnd;

    private Vec3 moon;
    private Vec3 hands;
    private Vec3 launch;
    private boolean drawn;
    private boolean fired;
    private boolean struck;
    private float impactFlash;

    MoonblastFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The ground level is taken from the target's box.
        groundY = targetBox.minY;
        skyAnchor = new Vec3(source.x, source.y + MOON_HEIGHT * scale, source.z);
        moon = skyAnchor;
        hands = source;
        // Duration sets the sigil end, floored at 44 and capped at 66: a duration of 30 gives 44,
        // 50 gives 50, 100 gives 66.
        moonsetEnd = Math.max(44, Math.min(MOONSET_END, duration));
        // The sigil start is held between 36 and 42 and kept at least 8 ticks before its end where
        // that allows: an end of 44 gives 36, 48 gives 40, 66 gives 42. The end never falls below
        // 44, so the span is always at least 8 ticks and renderSigil never divides by zero.
        moonsetTick = Math.max(MOONSET_TICK - FLIGHT_TICKS,
                Math.min(MOONSET_TICK, moonsetEnd - 8));
    }

    // Wax progress 0 (new) — 1 (full), clamped through the rise.
    private float wax(float t) {
        return Math.max(0f, Math.min(1f, t / MOONRISE_END));
    }

    private Vec3 moonAt(float t) {
        if (t <= MOONRISE_END) return skyAnchor;
        // Falls back to computing the palms when no tick has stored hands yet.
        Vec3 palm = hands != null ? hands : palms();
        if (t < FIRE_TICK) {
            // k runs 0 to 1 over the draw: at t = 22 it is (22 - 18) / 8 = 0.5.
            float k = (t - MOONRISE_END) / DRAW_TICKS;
            // Quadratic arc that bows out ahead of and above the caster, then
            // comes down onto the palms.
            Vec3 ctrl = skyAnchor.lerp(palm, 0.55).add(dir.x * 3.0 * scale, 1.5 * scale, dir.z * 3.0 * scale);
            float inv = 1f - k;
            // Quadratic Bezier weights (1-k)², 2k(1-k) and k² always sum to 1, so the path starts
            // at the sky anchor and ends exactly on the palms; at k = 0.5 it is 0.25 sky, 0.5
            // control and 0.25 palms.
            return skyAnchor.scale(inv * inv).add(ctrl.scale(2f * inv * k)).add(palm.scale(k * k));
        }
        // Once impact is reached, or when no launch point has been recorded yet, the moon is
        // pinned to the impact point instead of being interpolated from a null launch.
        if (t >= IMPACT_TICK || launch == null) return impactPoint;
        float p = Math.min(1f, (t - FIRE_TICK) / (float) FLIGHT_TICKS);
        return launch.add(impactPoint.subtract(launch).scale(p));
    }

    // Full size in the sky, then the draw shrinks it down to a held globe at
    // the hands.
    private float moonRadius(float t) {
        if (t <= MOONRISE_END) return MOON_RADIUS * scale;
        if (t >= FIRE_TICK) return HELD_RADIUS * scale;
        float k = (t - MOONRISE_END) / DRAW_TICKS;
        // Linear shrink from 2.3 to 0.75 times scale; halfway through the draw the radius is about
        // 1.525 times scale.
        return (MOON_RADIUS + (HELD_RADIUS - MOON_RADIUS) * k) * scale;
    }

    // One satin moonbeam segment at `at` along `axis`: a cylinder cross-section
    // so the beam reads identically from any camera.
    private void beamBand(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 axis, float radius, int color, float alpha) {
        FxGeometry.cylinder(buffer, cam, at.subtract(axis.scale(0.07 * scale)), at.add(axis.scale(0.07 * scale)),
                radius, radius, 14, color, color, alpha, alpha * 0.5f);
    }

    @Override
    protected void onTick() {
        // The flash decays by 15% each tick, so after 10 ticks it is about 0.2 and falls below the
        // 0.03 draw cutoff after about 22 ticks.
        impactFlash *= 0.85f;
        // Hands are refreshed before any phase runs, so a caster that moves during the draw pulls
        // the moon's end point along; launch freezes it at the moment of firing.
        hands = palms();

        // Each phase returns early, so only one phase's logic runs per tick and later ones are
        // skipped until age passes their start.
        if (age <= MOONRISE_END) {
            // Wax: bells and chimes under a rising moon.
            float f = wax(age);
            moon = skyAnchor;
            if (age == 1) {
                channelSelf(30f);
                sound(skyAnchor, SoundEvents.BEACON_AMBIENT, 0.9f, 1.6f);
                sound(source, SoundEvents.CONDUIT_AMBIENT, 0.6f, 1.4f);
            }
            if (age % 3 == 0) {
                sound(skyAnchor, SoundEvents.AMETHYST_BLOCK_PLACE, 0.55f, 0.7f + f * 0.9f);
                sound(source, SoundEvents.BEACON_AMBIENT, 0.35f, 1.2f + f * 0.6f);
            }
            // Moonlight motes drifting down around the caster.
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double r = rnd.nextDouble() * 2.0 * scale;
                Vec3 at = feet().add(Math.cos(a) * r, 0.4 + rnd.nextDouble() * 3.0 * scale, Math.sin(a) * r);
                mote(at, new Vec3(0, -0.04 - rnd.nextDouble() * 0.03, 0), 16 + rnd.nextInt(8),
                        0.05f * scale, rnd.nextBoolean() ? SILVER : PALE_PINK, LAVENDER, 0f, 0.98f);
            }
            if (age == MOONRISE_END) {
                sound(skyAnchor, SoundEvents.BELL_RESONATE, 0.9f, 1.25f);
                sound(skyAnchor, SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f, 1.5f);
                traumaNear(0.10f, 26.0);
            }
            return;
        }

        if (age < FIRE_TICK) {
            // Draw: the moon comes down to the palms, pulling motes inward as
            // it shrinks.
            cupSelf(0.9f);
            moon = moonAt(age);
            // The flag makes the draw sounds play only once, on the first draw tick, even though
            // the draw branch runs for eight ticks.
            if (!drawn) {
                drawn = true;
                sound(skyAnchor, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.8f, 1.2f);
                sound(source, SoundEvents.VEX_CHARGE, 0.6f, 0.8f);
            }
            for (int i = 0; i < 4; i++) {
                Vec3 out = jitter(1.0).normalize().scale(moonRadius(age) * 1.3);
                mote(moon.add(out), out.normalize().scale(-0.12).add(0, -0.05, 0),
                        12, 0.05f * scale, SILVER, PALE_PINK, 0f, 0.97f);
            }
            if (age % 2 == 0) {
                // Pitch climbs with the draw: 1.1 at tick 18, rising by 0.05 each tick to 1.45 at
                // tick 25.
                sound(moon, SoundEvents.NOTE_BLOCK_BELL.value(), 0.4f, 1.1f + (age - MOONRISE_END) * 0.05f);
            }
            return;
        }

        if (age < IMPACT_TICK) {
            // Cast: the moon leaves the hands and flies at the target,
            // shedding motes behind it.
            if (!fired) {
                fired = true;
                launch = hands;
                thrustSelf(0f);
                sound(launch, SoundEvents.ILLUSIONER_CAST_SPELL, 0.9f, 1.1f);
                sound(launch, SoundEvents.BREEZE_SHOOT, 0.9f, 1.4f);
                sound(launch, SoundEvents.AMETHYST_CLUSTER_PLACE, 0.7f, 0.8f);
                traumaNear(0.18f, 24.0);
            }
            moon = moonAt(age);
            for (int i = 0; i < 5; i++) {
                Vec3 n = jitter(1.0).normalize();
                mote(moon.add(n.scale(HELD_RADIUS * scale)), dir.scale(-0.12).add(n.scale(0.04)),
                        10 + rnd.nextInt(6), 0.06f * scale, rnd.nextInt(3) == 0 ? ROSE : SILVER, PALE_PINK, 0f, 0.96f);
            }
            return;
        }

        // The strike fires once on the first tick at or after IMPACT_TICK; the petals spawned here
        // are the only ones, and later ticks only age and remove them.
        if (!struck) {
            struck = true;
            impactFlash = 1f;
            moon = impactPoint;
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.95f, 1.5f);
            sound(impactPoint, SoundEvents.BELL_RESONATE, 1.0f, 0.9f);
            sound(impactPoint, SoundEvents.GLASS_BREAK, 0.9f, 1.45f);
            sound(impactPoint, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.8f, 1.15f);
            traumaNear(0.70f, 34.0);
            strikeTarget(1.4f, React.KNOCKDOWN);
            // A star of petals unsheathing around the target.
            for (int i = 0; i < PETALS; i++) {
                Petal p = new Petal();
                // Petals are evenly spaced at 2π/14 radians with up to 0.15 radians of random
                // jitter, so neighbours never swap order.
                double a = Math.PI * 2 / PETALS * i + rnd.nextDouble() * 0.15;
                p.out = aroundAim(a);
                p.side = aroundAim(a + Math.PI / 2);
                // The length scales with target size but never below 1.0 times the base: a box
                // size of 4 gives 2.2, so petals reach between 3.52 and 7.04.
                p.len = (1.6 + rnd.nextDouble() * 1.6) * Math.max(1.0, targetBox.getSize() * 0.55);
                p.born = age;
                petals.add(p);
            }
            for (int i = 0; i < 30; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(impactPoint, out.scale(0.22 + rnd.nextDouble() * 0.3).add(0, 0.08, 0),
                        18 + rnd.nextInt(12), 0.07f * scale, rnd.nextInt(3) == 0 ? ROSE : SILVER, LAVENDER, 0.004f, 0.96f);
            }
            return;
        }

        // This is an exact match, so the moonset chime plays once; it needs moonsetTick to land on
        // an integer tick after the strike, which the clamp in the constructor guarantees at 36 or
        // later.
        if (age == moonsetTick) {
            sound(targetCenter, SoundEvents.BEACON_DEACTIVATE, 0.6f, 1.7f);
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 0.9f);
        }
        if (age % 2 == 0) {
            // Slowly falling sparkle around the target, kept above the ground.
            Vec3 at = targetCenter.add(jitter(Math.max(1.0, targetBox.getSize() * 0.8)));
            // Sparkle spawned below the ground is raised to 0.2 above groundY so it does not
            // appear under the floor.
            mote(new Vec3(at.x, Math.max(groundY + 0.2, at.y), at.z),
                    new Vec3(0, -0.03 - rnd.nextDouble() * 0.02, 0).add(jitter(0.01)),
                    20 + rnd.nextInt(10), 0.05f * scale, rnd.nextBoolean() ? SILVER : PALE_PINK, LAVENDER, 0f, 0.98f);
        }
        if (age % 9 == 0) {
            sound(ground(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.3f, 1.3f + rnd.nextFloat() * 0.4f);
        }
        // Impact petals wither on age.
        petals.removeIf(p -> age - p.born > PETAL_LIFE);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderMoon(buffer, cam, camLeft, camUp, t);
        renderMoonlight(buffer, cam, t);
        renderSpiral(buffer, cam, t);
        renderBeam(buffer, cam, t);
        renderImpact(buffer, cam, camLeft, camUp, t);
        renderSigil(buffer, cam, t);
    }

    private void renderMoon(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Moon body, a faint outer shell and a camera-facing halo ring, until
        // the strike.
        if (struck || dying) return;
        Vec3 at = moonAt(t);
        float r = moonRadius(t);
        float lit = 0.55f + 0.45f * wax(t);
        FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r,
                (float) (-Math.PI / 2), (float) (Math.PI / 2),
                5, 16, PALE_PINK, SILVER, 0.7f * lit * fade, 0.85f * lit * fade);
        FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r * 1.12f,
                (float) (-Math.PI / 2), (float) (Math.PI / 2),
                3, 14, LAVENDER, PALE_PINK, 0.18f * lit * fade, 0.28f * lit * fade);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, r * 1.25f, 0.1f * scale,
                SILVER, 0.35f * lit * fade, 30);
    }

    // Moonlight column from under the sky moon down to the caster's feet, with
    // two glyphs on the ground; it brightens as the moon waxes and fades out
    // over the draw.
    private void renderMoonlight(VertexConsumer buffer, Vec3 cam, float t) {
        if (t <= FIRE_TICK && !dying) {
            // The column is at full strength through the wax, then fades linearly to zero over the
            // eight draw ticks.
            float raise = t <= MOONRISE_END ? 1f : Math.max(0f, 1f - (t - MOONRISE_END) / DRAW_TICKS);
            float lit = (0.35f + 0.65f * wax(t)) * raise;
            // Below this brightness nothing is drawn, which skips the geometry in the last moments
            // of the draw.
            if (lit <= 0.02f) return;
            Vec3 top = skyAnchor.subtract(0, MOON_RADIUS * scale, 0);
            Vec3 floor = feet().add(0, 0.05, 0);
            FxGeometry.cylinder(buffer, cam, top, floor, 0.9f * scale, 2.4f * scale, 18,
                    SILVER, PALE_PINK, 0.16f * lit * fade, 0.05f * lit * fade);
            FxGeometry.cylinder(buffer, cam, top, floor, 0.35f * scale, 1.1f * scale, 14,
                    SILVER, SILVER, 0.22f * lit * fade, 0.08f * lit * fade);
            FxGeometry.glyph(buffer, cam, floor.x, floor.y + 0.03, floor.z, 2.3f * scale, 9,
                    0.22f * scale, t * 0.03, SILVER, 0.55f * lit * fade, true);
            FxGeometry.glyph(buffer, cam, floor.x, floor.y + 0.05, floor.z, 1.5f * scale, 6,
                    0.16f * scale, -t * 0.05, LAVENDER, 0.45f * lit * fade, false);
            return;
        }
    }

    // Two opposed spirals climbing from the hands to the falling moon during
    // the draw, narrowing as it comes down.
    private void renderSpiral(VertexConsumer buffer, Vec3 cam, float t) {
        if (t >= MOONRISE_END && t <= FIRE_TICK && !dying && hands != null) {
            Vec3 at = moonAt(t);
            float height = (float) Math.max(0.4, at.y - hands.y);
            float k = Math.max(0f, Math.min(1f, (t - MOONRISE_END) / DRAW_TICKS));
            FxGeometry.spiral(buffer, cam, hands.x, hands.y, hands.z, 1.5f * scale * (1f - k * 0.5f), height, 2.5f,
                    t * 0.28f, 0.16f * scale, SILVER, 0.55f * (1f - k * 0.4f) * fade, 36, 1f);
            FxGeometry.spiral(buffer, cam, hands.x, hands.y, hands.z, 1.1f * scale * (1f - k * 0.5f), height, -2f,
                    -t * 0.21f, 0.12f * scale, PALE_PINK, 0.4f * (1f - k * 0.4f) * fade, 30, 1f);
        }
    }

    private void renderBeam(VertexConsumer buffer, Vec3 cam, float t) {
        // The beam lingers two ticks past impact, fading linearly: out is 1 at tick 32, 0.5 at 33
        // and 0 at 34.
        if (t >= FIRE_TICK && t <= IMPACT_TICK + 2 && !dying && launch != null) {
            // The flight beam: a rose halo and a bright core from the launch
            // point to the moon, bands sliding along it, fading out after impact.
            Vec3 head = moonAt(t);
            float out = Math.max(0f, Math.min(1f, 1f - (t - IMPACT_TICK) / 2f));
            FxGeometry.cylinder(buffer, cam, launch, head, 0.45f * BEAM_RADIUS * scale, BEAM_RADIUS * scale, 16,
                    ROSE, SILVER, 0.35f * out * fade, 0.65f * out * fade);
            FxGeometry.cylinder(buffer, cam, launch, head, 0.18f * BEAM_RADIUS * scale, 0.45f * BEAM_RADIUS * scale, 12,
                    SILVER, SILVER, 0.7f * out * fade, 0.9f * out * fade);
            Vec3 axis = head.subtract(launch);
            double span = axis.length();
            // The launch point and head can coincide on the first flight tick, so the aim
            // direction stands in for the axis to avoid dividing by zero.
            Vec3 unit = span < 1e-6 ? dir : axis.scale(1.0 / span);
            for (int i = 0; i < BEAM_BANDS; i++) {
                // Bands are spaced a quarter of the span apart and slide forward by 0.09 of the
                // span per tick, wrapping back to the launch point.
                double u = ((t * 0.09 + i / (double) BEAM_BANDS) % 1.0) * span;
                beamBand(buffer, cam, launch.add(unit.scale(u)), unit, BEAM_RADIUS * 1.25f * scale, SILVER, 0.5f * out * fade);
            }
        }
    }

    private void renderImpact(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Phase rings: staggered camera-facing rings that expand outward from
        // the impact point, each nudged toward the camera.
        Vec3 toCam = towardCamera(cam, impactPoint);
        for (int i = 0; i < PHASE_RINGS; i++) {
            // Rings start 2 ticks apart at 32, 34 and 36, and each lives 12 ticks; life is 0 to 1
            // over that window.
            float life = (t - (IMPACT_TICK + i * PHASE_SPACING)) / (float) PHASE_LIFE;
            if (life < 0 || life > 1) continue;
            float r = phaseRadius(i, life);
            Vec3 at = impactPoint.add(toCam.scale(0.6 + 0.2 * i));
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, r, 0.2f * scale,
                    i == 1 ? ROSE : SILVER, 0.75f * (1f - life) * fade, 34);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, r * 0.9f, 0.1f * scale,
                    PALE_PINK, 0.45f * (1f - life) * fade, 28);
        }
        // Petals open outward from the impact point, kept above the ground,
        // and fade once they have been held for PETAL_HOLD ticks.
        for (Petal p : petals) {
            float age0 = t - p.born;
            if (age0 < 0 || age0 > PETAL_LIFE) continue;
            // A petal reaches full length 3 ticks after the strike.
            float open = Math.min(1f, age0 / 3f);
            // Petals hold full alpha for 6 ticks, then fade over the remaining 12: at age 12 held
            // is 0.5 and alpha drops to half.
            float held = Math.max(0f, (age0 - PETAL_HOLD) / (float) (PETAL_LIFE - PETAL_HOLD));
            float a = 0.8f * (1f - held) * fade;
            if (a <= 0.02f) continue;
            double reach = p.len * open;
            Vec3 waist = impactPoint.add(p.out.scale(reach * 0.45));
            Vec3 heel = impactPoint.add(p.out.scale(0.2 * scale));
            Vec3 tip = impactPoint.add(p.out.scale(reach));
            // The tip is clamped to sit 0.1 above the ground so downward petals do not sink into
            // it.
            if (tip.y < groundY + 0.1) tip = new Vec3(tip.x, groundY + 0.1, tip.z);
            Vec3 nip = p.side.scale(0.08 * scale);
            FxGeometry.shard(buffer, cam, waist.add(nip), heel, 0.13f * scale, PALE_PINK, ROSE, a * 0.8f);
            FxGeometry.shard(buffer, cam, waist.subtract(nip), tip, 0.13f * scale, ROSE, SILVER, a);
        }
        if (impactFlash > 0.03f) {
            FxGeometry.sphereBand(buffer, cam, impactPoint, new Vec3(0, 1, 0), 1.3f * scale * impactFlash,
                    (float) (-Math.PI / 2), (float) (Math.PI / 2), 3, 12,
                    SILVER, PALE_PINK, 0.8f * impactFlash * fade, 0.8f * impactFlash * fade);
            FxGeometry.ring(buffer, cam, ground().x, ground().y + 0.05, ground().z,
                    (1.2f + 4.0f * (1f - impactFlash)) * scale, 0.35f * scale, PALE_PINK, 0.5f * impactFlash * fade, 30);
        }
    }

    private static Vec3 towardCamera(Vec3 cam, Vec3 at) {
        Vec3 v = cam.subtract(at);
        // With the camera almost exactly on the point the direction cannot be normalized, so a
        // fixed +Z vector is used instead.
        return v.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : v.normalize();
    }

    // Ring schedule shared by the glow rings and their shadow twins.
    private float phaseRadius(int index, float life) {
        float base = (float) Math.max(1.0, targetBox.getSize() * 0.55);
        // Ring 0 starts at 0.36 and grows to 1.56 times the base; each higher index is 0.55 base
        // larger; the base is at least 1.0. The glow rings and the dark discs both call this so
        // that the shadows match the rings.
        return base * (0.8f + index * 0.55f) * (0.45f + life * 1.5f) * scale;
    }

    // The moonset sigil: two counter-rotating glyphs and a ring on the ground,
    // fading in quickly and then out.
    private void renderSigil(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < moonsetTick) return;
        float life = (t - moonsetTick) / (float) (moonsetEnd - moonsetTick);
        if (life > 1) return;
        // The sigil fades in over the first fifth of its span, then alpha follows (1 - life): at
        // life 0.2 it peaks at 0.8.
        float in = Math.min(1f, life * 5f);
        float a = in * (1f - life) * fade;
        Vec3 g = ground();
        FxGeometry.glyph(buffer, cam, g.x, g.y + 0.04, g.z,
                (float) Math.max(1.4, targetBox.getSize() * 0.9) * scale, SIGIL_SIDES, 0.2f * scale,
                t * 0.025, SILVER, 0.6f * a, true);
        FxGeometry.glyph(buffer, cam, g.x, g.y + 0.06, g.z,
                (float) Math.max(0.9, targetBox.getSize() * 0.55) * scale, 6, 0.14f * scale,
                -t * 0.04, LAVENDER, 0.45f * a, false);
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.08, g.z,
                (float) Math.max(1.8, targetBox.getSize() * 1.1) * scale, 0.14f * scale, PALE_PINK, 0.3f * a, 28);
    }

    // Dark pass: mare spots and a shadow bite on the moon until it is fired,
    // plus shadow discs sliding off the phase rings.
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dying) return;
        // Moon shading stops once the moon is fired; the phase rings below do not depend on this
        // branch.
        if (!struck && t <= FIRE_TICK) {
            Vec3 at = moonAt(t);
            float r = moonRadius(t);
            float w = wax(t);
            Vec3 toEye = towardCamera(cam, at);
            float lit = 0.55f + 0.45f * w;
            for (int i = 0; i < MARE_X.length; i++) {
                Vec3 mare = at
                        .add(toEye.scale(r * 0.12))
                        .add(new Vec3(camLeft.x, camLeft.y, camLeft.z).scale(MARE_X[i] * r))
                        .add(new Vec3(camUp.x, camUp.y, camUp.z).scale(MARE_Y[i] * r));
                FxGeometry.disc(fog, cam, mare, toEye, r * (0.18f + 0.1f * i), 12,
                        PHASE_DARK, PHASE_DARK, 0.35f * lit * fade, 0.18f * lit * fade);
            }
            // A shadow disc covering the moon slides off sideways as it waxes.
            if (w < 0.99f) {
                Vec3 slide = new Vec3(camLeft.x, camLeft.y, camLeft.z)
                        .scale(r * 2.05 * (0.35 + 0.65 * w));
                FxGeometry.disc(fog, cam, at.add(toEye.scale(r * 0.14)).add(slide), toEye, r * 1.02f, 22,
                        PHASE_DARK, PHASE_DARK, 0.88f * fade, 0.8f * fade);
            }
        }
        Vec3 toCam = towardCamera(cam, impactPoint);
        for (int i = 0; i < PHASE_RINGS; i++) {
            float life = (t - (IMPACT_TICK + i * PHASE_SPACING)) / (float) PHASE_LIFE;
            if (life < 0 || life > 1) continue;
            float r = phaseRadius(i, life);
            // Each shadow twin slides sideways by up to 2.1 ring radii over its life, so it
            // uncovers the ring as it fades.
            Vec3 slide = new Vec3(camLeft.x, camLeft.y, camLeft.z).scale(r * 2.1 * life);
            FxGeometry.disc(fog, cam, impactPoint.add(toCam.scale(0.7 + 0.2 * i)).add(slide), toCam,
                    r * 0.94f, 20, PHASE_DARK, PHASE_DARK, 0.7f * (1f - life) * fade, 0.5f * (1f - life) * fade);
        }
    }
}
