package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Seedflare.
 *
 * A green seed drifts up from just behind the caster and hangs over the field, fed by tendrils
 * spiralling in from points around it. It then whitens and squeezes to a bright core (the hush),
 * bursts into an expanding wave dome that throws blades outward and strikes the target when the
 * front reaches it, and leaves a bed of stalks that bloom as the wave passes and wither before
 * the effect ends.
 */
final class SeedFlareFx extends AbstractMoveFx {

    // Palette — seed greens, soil, and a whitened heart.
    private static final int DEEP_GREEN = 0xFF175C25; // tendril and dome shadow
    private static final int VERDANT    = 0xFF2E9A3C; // seed shell / blade roots
    private static final int LEAF       = 0xFF7CE04A; // tendrils / motes
    private static final int GOLD       = 0xFFFFD54A; // bloom eyes / stalk motes
    private static final int WHITE      = 0xFFFFFFFF; // whitened core
    private static final int WHITE_GREEN = 0xFFE8FFD2; // pale highlights / petals
    private static final int SOIL       = 0xFF32291E; // dust and stalk shadows

    private static final int NOMINAL_TICKS = 58;
    private static final int SEED_END = 14;     // growth + slow rotation ends
    private static final int HUSH_END = 20;     // seed squeezed to its core
    private static final int FLARE_END = 34;    // wave crosses the field

    private static final int INTAKE = 10;       // feed tendrils into the seed
    private static final int INTAKE_POINTS = 7; // points along each tendril
    private static final int LEAVES = 120;      // blades thrown by the wave
    private static final int CROWN_LEAVES = 12;
    private static final int STALKS = 24;       // bed stalks
    private static final int PETALS = 6;        // per opened bloom
    private static final int HUSK_RIBS = 6;     // ribs around the whitened core
    private static final int SHELL_RINGS = 4;
    private static final int SHELL_SIDES = 16;
    private static final int SKIRT_SEGMENTS = 28;

    // Stalk grow / hold / wither durations in ticks, plus shape.
    private static final int STALK_GROW = 6;
    private static final int STALK_HOLD = 10;
    private static final int STALK_WITHER = 12;
    private static final double STALK_HEIGHT = 0.8;   // fraction of body height
    private static final double STALK_BOW = 0.3;      // outward lean at full life
    private static final float PETAL_LEN = 0.45f;
    private static final float PETAL_WIDTH = 0.10f;
    private static final double PETAL_FAN = Math.toRadians(60); // opening angle

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Blade {
        Vec3 heading;  // unit, direction from the heart
        Vec3 axis;     // unit tumble axis
        double lag;    // fraction of the wave radius this blade travels
        double spin;   // twirl rate as the wave runs
        float len;
        float width;
    }

    private static final class Stalk {
        Vec3 at;       // rooted point on the floor
        Vec3 out;      // horizontal outward lean
        double wake;   // distance from field center → arrival lag
        double phase;  // petal rotation offset
    }

    private final Blade[] blades = new Blade[LEAVES];
    private final Stalk[] stalks = new Stalk[STALKS];
    private final Vec3[] intake = new Vec3[INTAKE];  // feed points around the field
    private final Vec3 fieldCenter;

    private final double groundY;   // floor y taken from the target's box
    private final double bodyW;     // target width
    private final double bodyH;     // target height
    private final double hangHeight;
    private final double fieldReach; // spawn → target field span

    // Phase beats (absolute ticks).
    private final int seedEnd;   // growth + slow spin ends
    private final int hushEnd;   // seed squeezed to its core
    private final int flareEnd;  // wave finishes crossing the field
    private final float waveArrival;

    private float burst;         // 1 at the flare, decaying each tick
    private boolean hushed;
    private boolean flared;

    SeedFlareFx(Vec3 source, Entity target, Vec3 targetFallback, float scale,
                int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        groundY = targetBox.minY;
        // Width and height are floored at 1 block so small targets still get blades, stalks and
        // rings of readable size.
        bodyW = Math.max(1.0, targetBox.getSize());
        bodyH = Math.max(1.0, targetBox.getYsize());
        // The seed hangs well above the floor so the wave dome has room below it.
        hangHeight = Math.max(5.0, bodyH * 2.2);

        Vec3 feet = new Vec3(source.x, groundY, source.z);
        // Horizontal caster-to-target offset only. The field is centered halfway along it, on the
        // target's floor height.
        Vec3 flat = new Vec3(ground().x - feet.x, 0, ground().z - feet.z);
        fieldCenter = feet.add(flat.scale(0.5));
        // The reach is never under 10 blocks. For example, a 20-block gap gives 20 × 0.9 + 7 = 25.
        fieldReach = Math.max(10.0, flat.length() * 0.9 + 7.0);

        seedEnd = beat(SEED_END);
        // These floors keep the hush at least 3 ticks and the wave run at least 5 ticks (flareEnd
        // − flareTick), even when short durations round beats together.
        hushEnd = Math.max(seedEnd + 3, beat(HUSH_END));
        flareEnd = Math.max(hushEnd + 6, beat(FLARE_END));

        // Ticks after the flare until the wave front reaches the target, capped to the wave's run.
        float cross = (float) (heart().distanceTo(targetCenter) / fieldReach) * (flareEnd - flareTick());
        waveArrival = Math.max(0.0f, Math.min(flareEnd - flareTick(), cross));

        // The fixed seed lays out the same feed points, blades and stalks on every cast.
        Random rnd = new Random(9041L);

        // Feed points scattered around the field, below the seed's travel line.
        for (int i = 0; i < INTAKE; i++) {
            // Evenly spaced angles with up to 0.5 rad of jitter, so the points circle the field
            // without clumping.
            double a = (Math.PI * 2.0 * i / INTAKE) + rnd.nextDouble() * 0.5;
            // The radius falls between 55% and 100% of the reach, so tendrils start out near the
            // field's edge.
            double r = fieldReach * (0.55 + rnd.nextDouble() * 0.45);
            intake[i] = new Vec3(fieldCenter.x + Math.cos(a) * r, groundY + 0.3 + rnd.nextDouble() * 1.8,
                    fieldCenter.z + Math.sin(a) * r);
        }

        // Blade headings spread over a sphere, biased upward.
        for (int i = 0; i < LEAVES; i++) {
            Blade b = new Blade();
            double a = rnd.nextDouble() * Math.PI * 2.0;
            // Latitude runs from about −0.39 to +0.72 rad, so more blades head up than down.
            double lat = (rnd.nextDouble() - 0.35) * 1.1;
            b.heading = new Vec3(Math.cos(a) * Math.cos(lat), Math.sin(lat), Math.sin(a) * Math.cos(lat)).normalize();
            b.axis = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5).normalize();
            b.lag = 0.82 + rnd.nextDouble() * 0.18; // rim runs later than the core
            b.spin = (rnd.nextBoolean() ? 1 : -1) * (0.18 + rnd.nextDouble() * 0.20);
            // Blade length is 0.25 to 0.55 of the body width.
            b.len = (float) ((0.50 + rnd.nextDouble() * 0.60) * bodyW * 0.5);
            b.width = (float) (bodyW * 0.045);
            blades[i] = b;
        }

        for (int i = 0; i < STALKS; i++) {
            Stalk s = new Stalk();
            double a = rnd.nextDouble() * Math.PI * 2.0;
            // The square root spreads stalks evenly by area. A plain random radius would crowd
            // them toward the center.
            double r = Math.sqrt(rnd.nextDouble()) * fieldReach * 0.85;
            s.at = new Vec3(fieldCenter.x + Math.cos(a) * r, groundY + 0.03, fieldCenter.z + Math.sin(a) * r);
            s.out = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Wake is the horizontal distance from the field center in blocks. The wave reaches
            // the stalk when its radius passes this value.
            s.wake = r;
            s.phase = rnd.nextDouble() * Math.PI * 2.0;
            stalks[i] = s;
        }
    }

    /** Scale an authored beat to this cast's duration. */
    private int beat(int nominal) {
        // This scales a beat proportionally and never returns less than 1 tick. For example, beat
        // 14 in a 29-tick cast gives round(7.0) = 7.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float f) {
        return f < 0.0f ? 0.0f : f > 1.0f ? 1.0f : f;
    }

    /** The seed's center at tick t — eased from just behind the caster to its hang point over the
     *  field, with a slight upward arc on the way. */
    private Vec3 seedAt(float t) {
        float u = clamp01(t / seedEnd);
        // Smoothstep easing, with zero speed at both ends of the flight.
        double ee = u * u * (3 - 2 * u);
        Vec3 birth = source.subtract(dir.scale(0.9)).add(0, 0.3, 0); // just off the caster's hand
        Vec3 hang = new Vec3(fieldCenter.x, groundY + hangHeight, fieldCenter.z);
        Vec3 boosted = birth.lerp(hang, ee);
        // The sine is 0 at both ends, so the arc adds up to 16% of the hang height mid-flight but
        // lands exactly on the hang point.
        double lift = Math.sin(ee * Math.PI) * hangHeight * 0.16;
        return boosted.add(0, lift, 0);
    }

    /** Shell radius: swells over growth, then squeezes toward a core through the hush. */
    private float seedRadius(float t) {
        // After the hush the radius is 0, which makes renderSeed draw nothing.
        if (t >= hushEnd) return 0f;
        float grow = clamp01(t / seedEnd);
        // The shell grows from 35% to 100% of 0.3 body widths.
        float base = (float) (bodyW * 0.30) * (0.35f + 0.65f * grow);
        if (t <= seedEnd) return base;
        float squeeze = clamp01((t - seedEnd) / Math.max(1, hushEnd - seedEnd));
        // By the end of the hush the shell is 12% of its grown size.
        return base * (1.0f - 0.88f * squeeze);
    }

    /** Intake tendril reveal: grows in during growth, retracts through the hush. */
    private float intakeReveal(float t) {
        if (t < 1f) return 0f;
        // Tendrils begin revealing at tick 1 and are fully out at seedEnd. The max(1) guards a
        // seedEnd of 1.
        if (t <= seedEnd) return Math.min(1f, (t - 1f) / Math.max(1f, seedEnd - 1f));
        // Retraction mirrors the growth and reaches 0 at hushEnd.
        return Math.max(0f, 1f - (t - seedEnd) / Math.max(1, hushEnd - seedEnd));
    }

    /** A point on a feed tendril's spiralling path (0 at its field point → 1 at the seed). */
    private Vec3 intakePoint(int i, double u, float t) {
        Vec3 a = intake[i];
        Vec3 s = seedAt(t);
        // swirl the path around the seed so tendrils arc rather than chord
        double dx = a.x - s.x, dz = a.z - s.z;
        // The radius around the seed shrinks to 0 at u = 1, so every tendril ends exactly at the
        // seed center.
        double r = Math.sqrt(dx * dx + dz * dz) * (1.0 - u);
        // At the field point the path is turned −1.9 rad, unwinding to 0 at the seed. The t term
        // slowly rotates the whole spiral.
        double ang = Math.atan2(dz, dx) + (1.0 - u) * -1.9 + t * 0.05;
        // Height eases with smoothstep, so tendrils leave and arrive level.
        double y = a.y + (s.y - a.y) * (u * u * (3 - 2 * u));
        return new Vec3(s.x + Math.cos(ang) * r, y, s.z + Math.sin(ang) * r);
    }

    // ── phases ────────────────────────────────────────────────────────────────
    private int flareTick() {
        // The flare fires one tick after the hush ends, leaving a one-tick gap with no seed drawn.
        return hushEnd + 1;
    }

    /** Wave run progress: -1 before the flare, then [0..1] as it expands. */
    private float run(float t) {
        if (t < flareTick()) return -1f;
        // The max(1) prevents division by zero. The run holds at 1 once the wave has finished.
        return Math.min(1f, (t - flareTick()) / Math.max(1, flareEnd - flareTick()));
    }

    private double waveRadius(float t) {
        float r = run(t);
        // The wave starts at 0.4 body widths rather than 0, so it is visible on the flare tick.
        return r < 0 ? 0 : bodyW * 0.40 + r * fieldReach;
    }

    /** Lowest latitude of a sphere of this radius around the heart that stays above the floor. */
    private float floorLatitude(double radius) {
        // A sphere no larger than the hang height never reaches the floor, so it is drawn down to
        // the south pole.
        if (radius <= hangHeight) return -(float) (Math.PI / 2);
        // The floor sits hangHeight below the heart, so the cutoff is asin(−h/r). For example, h =
        // 5 and r = 10 gives −30°.
        return (float) Math.asin(Math.max(-1.0, -hangHeight / radius));
    }

    private Vec3 heart() {
        return new Vec3(fieldCenter.x, groundY + hangHeight, fieldCenter.z);
    }

    private Vec3 floorHeart() {
        return new Vec3(fieldCenter.x, groundY + 0.04, fieldCenter.z);
    }

    /** Stalk life in [0..1] at tick t — honours each stalk's wave-arrival lag + grow/hold/wither.
     *  Tapers to 0 over the last few ticks so the bed fades with the whole effect. */
    private float stalk(Stalk s, float t) {
        // Wave speed is in blocks per tick. For example, a 25-block reach over 5 run ticks gives
        // 5.
        double speed = fieldReach / Math.max(1, flareEnd - flareTick());
        // A stalk wakes once the wave has covered its wake distance. The 0.5 floor on speed caps
        // how late any stalk can wake.
        float wakeAt = (float) (flareTick() + s.wake / Math.max(0.5, speed));
        float gIn = clamp01((t - wakeAt) / STALK_GROW);
        // Withering starts STALK_GROW + STALK_HOLD (16) ticks after the wake and lasts 12 ticks.
        float gOut = clamp01((t - (wakeAt + STALK_GROW + STALK_HOLD)) / STALK_WITHER);
        // The tail drops to 0 at the final tick, so even stalks still holding fade out with the
        // effect.
        float tail = clamp01((duration - t) / 6f); // smooth-out at the end of this cast
        return gIn * (1.0f - gOut) * tail;
    }

    /** World tip of a stalk — leaning outward and rising, both scaled by its life. */
    private Vec3 stalkTop(Stalk s, float life) {
        Vec3 tip = s.at.add(s.out.scale(STALK_BOW * life));
        return tip.add(0, bodyH * STALK_HEIGHT * life, 0);
    }

    /** Build an orthonormal frame around an axis. */
    private static Vec3[] perp(Vec3 axis) {
        // A zero-length axis falls back to straight up instead of normalizing to NaN.
        Vec3 a = axis.lengthSqr() < 1e-9 ? UP : axis.normalize();
        // A different reference is used when the axis is nearly vertical, so the cross product
        // stays well away from zero.
        Vec3 ref = Math.abs(a.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        return new Vec3[]{u, a.cross(u).normalize()};
    }

    @Override
    protected void onTick() {
        // The burst decays by 12% each tick. After 10 ticks it is about 0.28, and it drops below
        // the 0.03 draw cutoff after roughly 28 ticks.
        burst *= 0.88f;

        // ── 1. SPAWN — opening sounds.
        if (age == 1) {
            sound(source, SoundEvents.CHORUS_FLOWER_GROW, 0.8f, 1.15f);
            sound(source, SoundEvents.BONE_MEAL_USE, 0.7f, 0.8f);
            sound(source, SoundEvents.AZALEA_LEAVES_BREAK, 0.5f, 1.1f);
        }

        // ── 2. GROWTH — motes stream along the tendrils into the seed.
        if (age <= seedEnd) {
            // The gathering strength ramps from 0.5 to 1 across growth.
            gatherSelf(0.5f + 0.5f * (age / (float) seedEnd));
            if (age % 3 == 0) {
                // Pitch rises with age, so the growth sounds climb as the seed fills.
                sound(seedAt(age), SoundEvents.GRASS_PLACE, 0.5f, 0.9f + age * 0.04f);
                sound(seedAt(age), SoundEvents.BONE_MEAL_USE, 0.35f, 1.2f + age * 0.03f);
            }
            // feed motes — field points riding the tendrils into the seed
            for (int k = 0; k < 3; k++) {
                // Samples stay on the inner 70% of a tendril (u ≥ 0.3), nearer the seed.
                Vec3 p = intakePoint(rnd.nextInt(INTAKE), 0.3 + rnd.nextDouble() * 0.7, age);
                Vec3 to = seedAt(age).subtract(p);
                mote(p, to.normalize().scale(0.14 + rnd.nextDouble() * 0.08),
                        12 + rnd.nextInt(6), 0.055f, LEAF, VERDANT, 0f, 0.96f);
            }
        }

        // ── 3. THE HUSH — the seed whitens and squeezes, a held breath.
        if (age == seedEnd + 1 && !hushed) {
            hushed = true;
            // The channel lasts exactly as long as the hush.
            channelSelf(hushEnd - seedEnd); // channel for the length of the hush
            sound(seedAt(age), SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f, 1.85f);
            sound(seedAt(age), SoundEvents.GLASS_PLACE, 0.5f, 1.7f);
        }
        if (age > seedEnd && age <= hushEnd && age % 2 == 0) {
            mote(seedAt(age).add(jitter(0.3)), jitter(0.03), 10, 0.05f,
                    WHITE, WHITE_GREEN, 0f, 0.94f); // motes blown off the whitened heart
        }

        // ── 4. THE FLARE — the wave bursts out from the heart.
        if (age == flareTick() && !flared) {
            // This is the one-shot flare, guarded by the flag.
            flared = true;
            burst = 1f;
            thrustSelf(0f);
            // The hit is delayed by waveArrival ticks, so it matches the visual front reaching the
            // target.
            strikeTarget(1.6f, waveArrival, React.RATTLE); // lands when the wave reaches the target
            traumaNear(0.35f, 44);
            Vec3 h = heart();
            sound(h, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.55f);
            sound(h, SoundEvents.MOSS_BREAK, 1.0f, 0.5f);
            sound(h, SoundEvents.GRASS_BREAK, 0.9f, 0.6f);
            sound(h, SoundEvents.BREEZE_SHOOT, 0.9f, 0.7f);
            sound(h, SoundEvents.FIREWORK_ROCKET_BLAST, 0.6f, 0.85f);
            for (int i = 0; i < 44; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double lat = (rnd.nextDouble() - 0.3) * 1.2;
                Vec3 dp = new Vec3(Math.cos(a) * Math.cos(lat), Math.sin(lat), Math.sin(a) * Math.cos(lat));
                mote(h, dp.scale(0.35 + rnd.nextDouble() * 0.5), 20 + rnd.nextInt(14), 0.09f,
                        rnd.nextBoolean() ? WHITE_GREEN : LEAF, VERDANT, 0.012f, 0.965f);
            }
            for (int i = 0; i < 12; i++) { // a thin dust kicked off the floor
                puff(floorHeart().add(jitter(bodyW)).add(0, 0.3, 0),
                        jitter(0.05).add(0, 0.03, 0), 26 + rnd.nextInt(12), 0.45f, 0.05f, SOIL, 0.3f);
            }
        }
        // the wave front reaches the target
        if (age == flareTick() + Math.round(waveArrival)) {
            traumaNear(0.85f, 44);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.7f);
        }

        // ── 5. THE SEED WAVE — swaying seed-heads sweep outward in a ring.
        float r = run(age);
        // This runs only while the wave is expanding, excluding the tick the run reaches 1.
        if (r >= 0f && r < 1f) {
            braceSelf(0.8f);
            if (age % 2 == 0) {
                sound(MoveFxDraw.onFlatRing(floorHeart(), (float) waveRadius(age),
                        rnd.nextDouble() * Math.PI * 2), SoundEvents.GRASS_BREAK, 0.55f, 0.8f + rnd.nextFloat() * 0.4f);
            }
            if (age % 4 == 0) {
                // The shake weakens as the wave runs out.
                traumaNear(0.1f * (1f - r), 36);
            }
            for (int i = 0; i < 3; i++) { // seed-head puffs drift up off the rising ring
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 p = MoveFxDraw.onFlatRing(floorHeart(), (float) waveRadius(age), a)
                        .add(0, 0.2, 0);
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(p, out.scale(0.2).add(0, 0.09, 0), 14 + rnd.nextInt(10), 0.07f,
                        LEAF, VERDANT, 0.008f, 0.96f);
                if (i == 0) {
                    puff(p, out.scale(0.08).add(0, 0.03, 0), 22 + rnd.nextInt(10), 0.35f, 0.04f, SOIL, 0.24f);
                }
            }
        }

        // ── 6. ROOTING + WITHER — the bed takes the floor, then goes quiet.
        if (age == flareEnd) {
            swaySelf(2, 10f);
        }
        // The bed's sounds and motes stop four ticks before the end, where the closing sounds
        // play.
        if (age > flareTick() && age < duration - 4) {
            if (age % 4 == 0) {
                Stalk s = stalks[rnd.nextInt(STALKS)];
                // Sounds only come from stalks that have grown past 10%.
                if (stalk(s, age) > 0.1f) {
                    sound(s.at, SoundEvents.GRASS_PLACE, 0.4f, 1.2f + rnd.nextFloat() * 0.6f);
                }
            }
            if (age % 9 == 0) {
                sound(floorHeart(), SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES,
                        0.5f, 0.8f + rnd.nextFloat() * 0.3f);
            }
            if (age % 3 == 0) {
                Stalk s = stalks[rnd.nextInt(STALKS)];
                float life = stalk(s, age);
                // Motes only rise from stalks that have grown past 20%, so they appear at visible
                // tips.
                if (life > 0.2f) {
                    mote(stalkTop(s, life), new Vec3(0, 0.03, 0).add(jitter(0.02)),
                            20 + rnd.nextInt(10), 0.045f, GOLD, VERDANT, -0.002f, 0.975f);
                }
            }
        }
        if (age == duration - 4) {
            sound(floorHeart(), SoundEvents.AZALEA_LEAVES_BREAK, 0.6f, 0.75f);
            sound(floorHeart(), SoundEvents.VINE_BREAK, 0.5f, 0.9f); // the bed goes quiet
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        if (dying) {
            return;
        }

        renderIntake(buffer, cam, camLeft, camUp, t);
        renderSeed(buffer, cam, camLeft, camUp, t);
        renderWave(buffer, cam, camLeft, camUp, t);
        renderBlades(buffer, cam, t);
        renderBloom(buffer, cam, camLeft, camUp, t);
    }

    /** The feed tendrils — ribbons reaching from field points to the seed. Revealed during growth,
     *  retracted through the hush. */
    private void renderIntake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        float reveal = intakeReveal(t);
        if (reveal <= 0.02f) {
            return;
        }
        Vec3[] pts = new Vec3[INTAKE_POINTS];
        for (int i = 0; i < INTAKE; i++) { // dark outer ribbon, pale inner ribbon
            for (int k = 0; k < INTAKE_POINTS; k++) {
                // U spans from 1 − reveal up to 1, so the visible part always touches the seed and
                // grows back toward the field point.
                double u = (1.0 - reveal) + reveal * (k / (double) (INTAKE_POINTS - 1));
                pts[k] = intakePoint(i, u, t);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.22f, 0.04f,
                    DEEP_GREEN, LEAF, 0.35f * reveal * fade, 0.7f * reveal * fade);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.07f, 0.015f,
                    LEAF, WHITE_GREEN, 0.55f * reveal * fade, 0.9f * reveal * fade);
        }
    }

    /** The seed: two lit shell bands, a spinning quill and a camera ring. Whitens over the hush,
     *  when ribs converge on a bright core. */
    private void renderSeed(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                            Vector3f camUp, float t) {
        float r = seedRadius(t);
        if (r <= 0.02f) {
            return;
        }
        Vec3 p = seedAt(t);
        // Whitening runs from 0 at seedEnd to 1 at hushEnd.
        float whiten = (t <= seedEnd) ? 0f : clamp01((t - seedEnd) / Math.max(1, hushEnd - seedEnd));
        // Spin speeds up over growth, from 0.18 to 0.68 rad per tick.
        double spin = t * (0.18 + 0.5 * clamp01(t / seedEnd));
        Vec3 axis = new Vec3(Math.cos(spin) * 0.42, 1, Math.sin(spin) * 0.42).normalize();

        // Outer shell band, then the inner core band.
        FxGeometry.sphereBand(buffer, cam, p, axis, r * 1.45f, -(float) (Math.PI / 2), (float) (Math.PI / 2),
                3, 10, VERDANT, FxGeometry.lerpColor(WHITE_GREEN, WHITE, whiten), 0.25f * fade, 0.4f * fade);
        FxGeometry.sphereBand(buffer, cam, p, axis, r * 0.8f, -(float) (Math.PI / 2), (float) (Math.PI / 2),
                3, 10, FxGeometry.lerpColor(LEAF, WHITE, whiten), WHITE, 0.85f * fade, 0.95f * fade);

        // A quill along the spin axis, fading as the seed whitens.
        FxGeometry.shard(buffer, cam, p.add(axis.scale(r * 1.1)), p.add(axis.scale(r * 3.4)),
                r * 0.5f, VERDANT, LEAF, 0.8f * (1f - whiten) * fade);

        // Faint camera-facing ring around the seed.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, p, r * 2.4f, 0.09f,
                LEAF, 0.45f * (1f - whiten * 0.6f) * fade, 24);

        // While whitening: ribs converge on a bright core.
        if (whiten > 0.2f) {
            Vec3[] f = perp(axis);
            float open = (float) (bodyW * 0.30);
            // The ribs pull in to 38% of their opening as whitening completes.
            double splay = (1.0 - 0.62 * whiten); // ribs draw in as it whitens
            for (int i = 0; i < HUSK_RIBS; i++) {
                double a = (Math.PI * 2 / HUSK_RIBS) * i + spin * 0.6;
                Vec3 lobe = f[0].scale(Math.cos(a)).add(f[1].scale(Math.sin(a)));
                Vec3 tip = p.add(lobe.scale(open * 1.7 * splay)).add(axis.scale(open * 0.9 * splay));
                FxGeometry.shard(buffer, cam, tip, p, open * 0.22f, VERDANT, WHITE, 0.8f * whiten * fade);
            }
            FxGeometry.sphereBand(buffer, cam, p, axis, open * 0.42f, -(float) (Math.PI / 2),
                    (float) (Math.PI / 2), 2, 8, WHITE_GREEN, WHITE, 0.9f * whiten * fade, 1.0f * whiten * fade);
            // small star glint at the core
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, p.x, p.y, p.z, 0.28f, 0.07f, 4,
                    WHITE_GREEN, WHITE, 0.28f * whiten * fade, t * 0.06f);
        }
    }

    /** The wave: a dome around the heart clipped at the floor, a floor ring with a low curtain along
     *  the front, and a kick at the flare. */
    private void renderWave(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                            Vector3f camUp, float t) {
        float r = run(t);
        if (r < 0) {
            return;
        }
        float out = Math.max(0f, 1f - r);
        // After the run ends, drawing continues only while the flare kick is still visible.
        if (out <= 0.02f && burst <= 0.03f) {
            return;
        }
        double rad = waveRadius(t);
        Vec3 h = heart();
        float alpha = (0.15f + 0.55f * out) * fade; // fades with the ability

        // Each shell gets its own floor cutoff because their radii differ.
        float latLow = floorLatitude(rad);
        float latLowIn = floorLatitude(rad * 0.88);
        // Outer and inner dome shells, cut off where they would dip below the floor.
        FxGeometry.sphereBand(buffer, cam, h, UP, (float) rad, latLow, (float) (Math.PI / 2), SHELL_RINGS, SHELL_SIDES,
                DEEP_GREEN, LEAF, alpha * 0.55f, alpha * 0.8f);
        FxGeometry.sphereBand(buffer, cam, h, UP, (float) (rad * 0.88), latLowIn, (float) (Math.PI / 2), SHELL_RINGS, SHELL_SIDES,
                LEAF, WHITE_GREEN, alpha * 0.3f, alpha * 0.45f);

        // Floor ring plus a low curtain of wall segments along the travelling front.
        Vec3 fh = floorHeart();
        // The ring and curtain stop at 105% of the reach, even though the dome's radius starts 0.4
        // body widths further out.
        double flatRad = Math.min(rad, fieldReach * 1.05); // never paint past the field
        FxGeometry.ring(buffer, cam, fh.x, fh.y + 0.03, fh.z, (float) flatRad,
                1.1f, LEAF, 0.65f * out * fade, 44);
        Vec3 prevFoot = MoveFxDraw.onFlatRing(fh, (float) flatRad, 0.0);
        // Segment i joins angle i − 1 to angle i. The last one ends at 2π, closing the loop onto
        // the first foot.
        for (int i = 1; i <= SKIRT_SEGMENTS; i++) {
            double a = (Math.PI * 2 / SKIRT_SEGMENTS) * i;
            Vec3 foot = MoveFxDraw.onFlatRing(fh, (float) flatRad, a);
            FxGeometry.wall(buffer, cam, prevFoot, foot, (float) (bodyH * 0.55 * out),
                    WHITE_GREEN, VERDANT, 0.5f * out * fade, 0f);
            prevFoot = foot;
        }

        // Kick at the flare — a camera ring, leaf shards and a star burst.
        if (burst > 0.03f) {
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, h, (float) (rad * 0.6),
                    0.5f, WHITE, 0.7f * burst * fade, 40);
            // a few leaf sheen shards launched with the wave, smeared along their motion
            for (int i = 0; i < 12; i++) {
                // This picks every tenth blade (indices 0 to 110), spreading the kick shards over
                // the sphere.
                Blade b = blades[i * (LEAVES / 12)];
                FxGeometry.shard(buffer, cam, h.add(b.heading.scale(bodyW * 0.35)),
                        h.add(b.heading.scale(bodyW * 0.35 + bodyW * 1.2 * burst)),
                        (float) (bodyW * 0.07), LEAF, WHITE_GREEN, 0.75f * burst * fade);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, h.x, h.y, h.z, 0.3f,
                    0.08f, 6, WHITE_GREEN, WHITE,
                    0.3f * burst * fade, t * 0.07f);
        }
    }

    /** Blades carried outward by the wave — each rides a fraction of the wave radius (`lag` makes
     *  the rim trail the core), stays above the floor, tumbles about its axis, and fades as the
     *  wave finishes. */
    private void renderBlades(VertexConsumer buffer, Vec3 cam, float t) {
        float r = run(t);
        // This also skips the flare tick itself, where the run is exactly 0.
        if (r <= 0f) {
            return;
        }
        float out = Math.max(0f, 1f - r);
        if (out <= 0.02f) {
            return;
        }
        double rad = waveRadius(t);
        Vec3 h = heart();
        for (Blade b : blades) {
            // Lag is between 0.82 and 1, so every blade stays inside the dome.
            double reveal = rad * b.lag; // distance this blade has travelled from the heart
            Vec3 p = h.add(b.heading.scale(reveal));
            // Downward headings are clamped just above the floor, so those blades slide along it
            // instead of sinking.
            if (p.y < groundY + 0.1) {
                p = new Vec3(p.x, groundY + 0.1, p.z);
            }
            double spin = t * b.spin;
            // The tumble axis swings between the blade's own axis and its heading, so the blade
            // twirls as it flies.
            Vec3 ax = b.axis.scale(Math.cos(spin)).add(b.heading.scale(Math.sin(spin))).normalize();
            FxGeometry.shard(buffer, cam, p.subtract(ax.scale(b.len * 0.4)),
                    p.add(ax.scale(b.len * 0.6)), b.width, VERDANT, WHITE_GREEN, 0.8f * out * fade);
        }
    }

    /** The flower bed — stalks rise as the wave passes them, bloom, and wither later. */
    private void renderBloom(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Stalk s : stalks) {
            float life = stalk(s, t);
            if (life <= 0.02f) {
                continue;
            }
            Vec3 tip = stalkTop(s, life);
            Vec3 axis = tip.subtract(s.at);
            // At near-zero life the tip sits on the root, so an up axis replaces the degenerate
            // one.
            axis = axis.lengthSqr() < 1e-6 ? UP : axis.normalize();

            // Green stalk: VERDANT root → LEAF tip
            FxGeometry.shard(buffer, cam, s.at, tip, 0.06f, VERDANT, LEAF, 0.75f * life * fade);

            // Collar at the tip, scaled by `life` so withering stalks shrink
            Vec3 cream = tip.add(axis.scale(0.1 * life));
            FxGeometry.cylinder(buffer, cam, tip, cream, 0.09f * life, 0.11f * life,
                    6, WHITE_GREEN, WHITE, 0.85f * life * fade, 0.85f * life * fade);

            // Petals fanned outward about the stalk axis
            Vec3[] f = perp(axis);
            for (int k = 0; k < PETALS; k++) {
                double a = (Math.PI * 2 / PETALS) * k + s.phase;
                Vec3 off = f[0].scale(Math.cos(a)).add(f[1].scale(Math.sin(a)));
                // Each petal leans 60° (PETAL_FAN) off the stalk axis, toward its spoke.
                Vec3 petDir = axis.scale(Math.cos(PETAL_FAN)).add(off.scale(Math.sin(PETAL_FAN))).normalize();
                FxGeometry.shard(buffer, cam, cream, cream.add(petDir.scale(PETAL_LEN * life)),
                        PETAL_WIDTH * life, WHITE_GREEN, WHITE, 0.8f * life * fade);
            }

            // A small gold eye at the bloom's center
            FxGeometry.disc(buffer, cam, cream.add(axis.scale(0.02)), axis,
                    0.09f * life, PETALS, GOLD, WHITE, 0.9f * life * fade, 0.4f * life * fade);
        }
    }

    /** Dark pass — a soil-colored shadow along the lower part of each living stalk. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dying) {
            return;
        }
        for (Stalk s : stalks) {
            float life = stalk(s, t);
            if (life <= 0.02f) {
                continue;
            }
            Vec3 tip = stalkTop(s, life);
            // The shadow covers the lower 60% of the stalk. Its alpha ignores life, but its width
            // still shrinks with it.
            FxGeometry.shard(fog, cam, s.at, s.at.lerp(tip, 0.6), 0.03f * life,
                    SOIL, DEEP_GREEN, 0.9f * fade);
        }
    }
}
