/*
 * Runs a timed water-cannon effect as a phase machine over the effect's age. onTick steps through
 * charge, fire, flight, breach, hold and runoff branches, each returning before later ones, while
 * the one-shot flags fired, broke and spent mark each crossing. Phase boundaries come from beat,
 * which rescales fixed tick marks to the real duration, and the constructor then forces minimum
 * gaps between them. The render methods read the same flags, the decaying muzzle and breachFlash
 * levels and the captured points shotFrom, shotFeet and breachAt, so what is drawn follows the
 * tick state. renderCore layers seven draw passes, and renderDark adds a scuffed ground ring under
 * the user.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Hydro Cannon. Water spirals in from the ground around the user into a held
 * charge, which is fired as a round down the aim line; the round breaches at
 * the target, throws it down, leaves a spreading pool there and lets runoff
 * drip from the user afterwards.
 */
final class HydroCannonFx extends AbstractMoveFx {
    /**
     * Colour palette packed as ints for the geometry, ring and particle helpers.
     */
    private static final int FOAM = 0xFFF4FEFF, PALE = 0xFFB8ECFF, SEA = 0xFF2C7FD6, DEEP = 0xFF11407E, BRINE = 0xFF7FE8C8, MIST = 0xFF56707E, DRY_EARTH = 0xFF6E6252;

    /**
     * Phase marks in ticks for a 66-tick reference run, which the constructor rescales with beat.
     * POOL_GROW is used unscaled, so the pool always takes 12 ticks to reach full size.
     */
    private static final int NOMINAL = 66;
    private static final int LOAD_END = 18;
    private static final int ARRIVE = 28;
    private static final int BREACH_END = 40;
    private static final int POOL_GROW = 12;
    private static final int RUNOFF_END = 62;

    /**
     * Tessellation and particle path counts used by the draw passes.
     */
    private static final int INTAKE_RIBBONS = 10;
    private static final int INTAKE_POINTS = 7;
    private static final int CORE_RINGS = 5;
    private static final int CORE_SIDES = 14;
    private static final int CAPSULE_SIDES = 12;
    private static final int CONE_SLICES = 4;
    private static final int CROWN_BLADES = 12;
    private static final int POOL_SEGMENTS = 52;
    private static final int POOL_RIPPLES = 4;
    private static final int RUNOFF_STRANDS = 3;
    private static final int RUNOFF_POINTS = 6;
    private static final int SCUFF_PLATES = 16;

    private static final float HALF_PI = (float) (Math.PI / 2.0);

    /**
     * Floor height taken from the bottom of the target's box. userFeet, the intake spiral and the
     * runoff also use it as the floor under the user.
     */
    private final double groundY;
    /**
     * Width and height are floored at 1, which sets a minimum scale for every size-based radius
     * below.
     */
    private final double bodyW;
    private final double bodyH;
    private final double intakeReach;
    /**
     * Starting angle of each intake ribbon.
     */
    private final double[] intakePhase = new double[INTAKE_RIBBONS];

    /**
     * Phase ticks from beat, pushed apart by the minimum gaps set in the constructor.
     */
    private final int loadEnd;
    private final int arrive;
    private final int breachEnd;
    private final int runoffEnd;

    /**
     * shotFrom is where the round leaves and shotFeet is the floor point under the user at firing.
     * breachAt starts as impactPoint and is frozen when the round strikes.
     */
    private Vec3 shotFrom, shotFeet, breachAt;
    /**
     * Flash levels set to 1 on their event and multiplied down every tick.
     */
    private float muzzle, breachFlash;
    /**
     * One-shot flags that onTick sets in this order; the draw passes use them to pick which layers
     * are live.
     */
    private boolean fired, broke, spent;

    HydroCannonFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        groundY = targetBox.minY;
        bodyW = Math.max(1.0, targetBox.getSize());
        bodyH = Math.max(1.0, targetBox.getYsize());
        // With bodyW at its floor of 1 this gives 8 blocks, and it grows by 3 blocks per unit of
        // width.
        intakeReach = Math.max(7.0, bodyW * 3.0 + 5.0);

        // For duration 33 this gives loadEnd 9, arrive max(14, 14) = 14, breachEnd max(20, 20) =
        // 20 and runoffEnd max(28, 31) = 31. For duration 10 the floors take over and give 3, 8,
        // 14 and 22.
        loadEnd = beat(LOAD_END);
        arrive = Math.max(loadEnd + 5, beat(ARRIVE));
        breachEnd = Math.max(arrive + 6, beat(BREACH_END));
        runoffEnd = Math.max(breachEnd + 8, beat(RUNOFF_END));

        for (int i = 0; i < INTAKE_RIBBONS; i++) {
            // Ten ribbons spaced 2π/10 apart, each nudged by up to 0.5 rad so the spiral is not
            // perfectly regular.
            intakePhase[i] = (Math.PI * 2.0 / INTAKE_RIBBONS) * i + rnd.nextDouble() * 0.5;
        }
        // Initial values, so roundAt, aimNow and poolCenter have points before firing and the
        // breach replace them.
        shotFrom = source;
        breachAt = impactPoint;
    }

    private int beat(int nominal) {
        // Rounds nominal·duration/66 and floors it at 1, so nominal 18 with duration 66 stays 18.
        // The floor keeps load and renderDark from dividing by zero.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private Vec3 userFeet() {
        return new Vec3(source.x, groundY, source.z);
    }

    private Vec3 aboveFloor(Vec3 at, double clearance) {
        // Lifts a point to at least clearance above groundY and returns it unchanged when it is
        // already high enough.
        return at.y >= groundY + clearance ? at : new Vec3(at.x, groundY + clearance, at.z);
    }

    /**
     * Charge fill fraction: 0 at or before tick 0, then t/loadEnd capped at 1. With loadEnd 18, t
     * 9 gives 0.5.
     */
    private float load(float t) {
        if (t <= 0F) {
            return 0F;
        }
        return Math.min(1F, t / loadEnd);
    }

    /**
     * Flight fraction: 0 through loadEnd, then linear to 1 at arrive. arrive is at least
     * loadEnd+5, so the divisor is never zero. With 18 and 28, t 23 gives 0.5.
     */
    private float travel(float t) {
        if (t <= loadEnd) {
            return 0F;
        }
        return Math.min(1F, (t - loadEnd) / (float) (arrive - loadEnd));
    }

    /**
     * Until the breach the round heads for impactPoint as it stands on each call, lifted 0.35
     * above the floor. After the breach it heads for the frozen breachAt.
     */
    private Vec3 aimNow() {
        return broke ? breachAt : aboveFloor(impactPoint, 0.35);
    }

    private Vec3 roundAt(float t) {
        return shotFrom.lerp(aimNow(), travel(t));
    }

    /**
     * The radius shrinks from 1.3 to 0.75 times 0.48·bodyW as the load fills, with a ±5% pulse.
     * bodyW 1 gives about 0.62 at the start and 0.36 when full.
     */
    private float coreRadius(float t) {
        float k = load(t);
        float pulse = 1F + 0.05F * (float) Math.sin(t * 0.9);
        return (float) (bodyW * 0.48) * (1.3F - 0.55F * k) * pulse;
    }

    /** Spiral path of one intake ribbon; s runs from 1 (far) to 0 (at the user). */
    private Vec3 intakePoint(int i, double s, float t) {
        // The angle twists 1.35 rad from the inner end to the outer end and drifts 0.04 rad per
        // tick.
        double a = intakePhase[i] + s * 1.35 + t * 0.04;
        double r = intakeReach * s;
        // Height eases from groundY+0.3 at s=1 up to source height at s=0. The exponent 1.6 keeps
        // most of the ribbon low: at s=0.5 it has risen only about a third of the way.
        double climb = Math.pow(1.0 - s, 1.6);
        double y = groundY + 0.3 + (source.y - (groundY + 0.3)) * climb;
        return new Vec3(source.x + Math.cos(a) * r, y, source.z + Math.sin(a) * r);
    }

    @Override
    protected void onTick() {
        // Decay runs before the branches, so a level set to 1 on this tick stays 1 until the next.
        // muzzle falls under the 0.03 draw cutoff after about 21 ticks, and breachFlash after
        // about 26.
        muzzle *= 0.84F;
        breachFlash *= 0.87F;

        // Charge branch. It returns, so nothing later runs until age passes loadEnd.
        if (age <= loadEnd) {
            float k = load(age);
            gatherSelf(0.5F + 0.5F * k);
            if (age == 1) {
                sound(source, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 1f, 0.55f);
                sound(source, SoundEvents.CONDUIT_ACTIVATE, 0.9f, 0.5f);
                sound(userFeet(), SoundEvents.SAND_BREAK, 0.8f, 0.6f);
                traumaNear(0.12F, 26);
            }
            if (age % 3 == 0) {
                // Bell pitch climbs from 0.6 to 1.8 as the charge fills.
                sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.7f, 0.6f + k * 1.2f);
            }
            if (age % 5 == 2) {
                sound(userFeet(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.7f, 0.5f + k * 0.4f);
            }
            // fast intake spiral — motes coil up the ribbons toward the user
            for (int i = 0; i < 4; i++) {
                int strand = rnd.nextInt(INTAKE_RIBBONS);
                // Motes spawn between 25% and 95% of a ribbon's length, never at either end.
                double s = 0.25 + rnd.nextDouble() * 0.7;
                Vec3 at = intakePoint(strand, s, age);
                Vec3 pull = source.subtract(at);
                // Falls back to dir when the spawn point sits on the source, where normalize would
                // have no direction to give.
                pull = pull.lengthSqr() > 1e-6 ? pull.normalize() : dir;
                mote(at, pull.scale(0.18 + rnd.nextDouble() * 0.16), 8 + rnd.nextInt(5),
                        0.07f, rnd.nextBoolean() ? PALE : FOAM, SEA, 0f, 0.95f);
            }
            // dust kicked up around the intake
            if (age % 2 == 0) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                // Dust lands in a band from 35% to 85% of the intake reach.
                double r = intakeReach * (0.35 + rnd.nextDouble() * 0.5);
                puff(userFeet().add(Math.cos(a) * r, 0.25, Math.sin(a) * r),
                        new Vec3(0, 0.035, 0).add(jitter(0.02)), 24 + rnd.nextInt(10), 0.34f, 0.045f, DRY_EARTH, 0.26f);
            }
            return;
        }

        // Runs once, on the first tick after loadEnd. arrive is at least loadEnd+5, so that same
        // tick also enters the flight branch below.
        if (!fired) {
            fired = true;
            muzzle = 1f;
            // Captures the launch points at the moment of firing, for the round and for the muzzle
            // ring.
            shotFrom = source;
            shotFeet = userFeet();
            thrustSelf(0f);
            recoilSelf(1f, 1f);
            sound(shotFrom, SoundEvents.WARDEN_SONIC_BOOM, 1f, 0.5f);
            sound(shotFrom, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.45f);
            sound(shotFrom, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1f, 0.55f);
            sound(shotFrom, SoundEvents.BREEZE_SHOOT, 0.9f, 0.4f);
            traumaNear(0.45f, 38);
            // ring of spray thrown off the muzzle
            for (int i = 0; i < 30; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
                mote(shotFrom.add(out.scale(bodyW * 0.3)),
                        out.scale(0.28 + rnd.nextDouble() * 0.3).subtract(dir.scale(0.16)),
                        14 + rnd.nextInt(10), 0.09f, rnd.nextBoolean() ? FOAM : PALE, SEA, 0.02f, 0.96f);
            }
            // mist rolling back off the user's feet
            for (int i = 0; i < 8; i++) {
                puff(userFeet().add(jitter(0.6)).add(0, 0.2, 0),
                        dir.scale(-0.06).add(0, 0.05, 0).add(jitter(0.03)),
                        26 + rnd.nextInt(12), 0.4f, 0.05f, MIST, 0.28f);
            }
        }

        // Flight branch; the round's position is recomputed from travel on each tick.
        if (age < arrive) {
            Vec3 at = roundAt(age);
            braceSelf(0.8F);
            if (age % 2 == 0) {
                sound(at, SoundEvents.BREEZE_SHOOT, 0.45f, 0.6f);
            }
            // foam sheath peeling off the round along its path
            for (int i = 0; i < 4; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
                mote(at.add(out.scale(bodyW * 0.28)), out.scale(0.1).subtract(dir.scale(0.22 + rnd.nextDouble() * 0.2)),
                        10 + rnd.nextInt(6), 0.08f, FOAM, SEA, 0.01f, 0.96f);
            }
            puff(at.add(jitter(0.3)), dir.scale(-0.12).add(0, 0.03, 0), 18 + rnd.nextInt(8), 0.34f, 0.05f, MIST, 0.22f);
            return;
        }

        // Runs once, on the first tick at or past arrive. Freezing breachAt here stops the round,
        // the pool and the rings from following impactPoint afterwards.
        if (!broke) {
            broke = true;
            breachAt = aboveFloor(impactPoint, 0.35);
            breachFlash = 1f;
            strikeTarget(1.7f, React.KNOCKDOWN);
            traumaNear(0.9F, 46);
            sound(breachAt, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.5f);
            sound(breachAt, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1f, 0.45f);
            sound(breachAt, SoundEvents.DOLPHIN_SPLASH, 1f, 0.5f);
            sound(breachAt, SoundEvents.CONDUIT_ATTACK_TARGET, 0.9f, 0.45f);
            // spray burst at the breach
            for (int i = 0; i < 44; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.45)).normalize();
                mote(breachAt.add(dir.scale(rnd.nextDouble() * bodyW)),
                        out.scale(0.26 + rnd.nextDouble() * 0.4).add(dir.scale(0.18)).add(0, 0.1, 0),
                        18 + rnd.nextInt(14), 0.1f, rnd.nextInt(3) == 0 ? BRINE : FOAM, PALE, 0.03f, 0.96f);
            }
            for (int i = 0; i < 14; i++) {
                puff(breachAt.add(dir.scale(rnd.nextDouble() * 3)).add(jitter(0.7)),
                        new Vec3(0, 0.07, 0).add(jitter(0.05)), 30 + rnd.nextInt(16), 0.5f, 0.065f, MIST, 0.32f);
            }
        }

        // Hold branch. breachEnd is at least arrive+6, so the breach tick always enters it.
        if (age <= breachEnd) {
            pressTarget(0.8F);
            braceSelf(0.6F);
            if (age % 3 == 0) {
                sound(breachAt, SoundEvents.SPLASH_POTION_BREAK, 0.45f, 0.5f + rnd.nextFloat() * 0.25f);
            }
            for (int i = 0; i < 3; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
                mote(breachAt.add(dir.scale(0.4 + rnd.nextDouble() * 2.5)).add(out.scale(bodyW * 0.4)),
                        out.scale(0.2).add(dir.scale(0.16)).add(0, 0.06, 0),
                        14 + rnd.nextInt(8), 0.08f, FOAM, PALE, 0.025f, 0.96f);
            }
            if (age % 2 == 0) {
                puff(poolCenter().add(jitter(bodyW)).add(0, 0.35, 0), new Vec3(0, 0.05, 0).add(jitter(0.03)),
                        30 + rnd.nextInt(14), 0.45f, 0.055f, MIST, 0.26f);
            }
            return;
        }

        // Runs once, on the first tick after breachEnd.
        if (!spent) {
            spent = true;
            swaySelf(3, 18f);
            sound(source, SoundEvents.WATER_AMBIENT, 0.9f, 0.55f);
            sound(poolCenter(), SoundEvents.GENERIC_SPLASH, 0.8f, 0.45f);
            sound(source, SoundEvents.BOTTLE_FILL, 0.6f, 0.5f);
        }

        // After runoffEnd onTick adds nothing more, while drawRunoff fades its strands out over
        // the following ticks.
        if (age < runoffEnd) {
            // water dripping off the user
            if (age % 3 == 0) {
                mote(source.add(dir.scale(0.25)).add(jitter(0.25)), new Vec3(0, -0.09, 0).add(jitter(0.02)),
                        14 + rnd.nextInt(8), 0.06f, PALE, SEA, 0.012f, 0.97f);
            }
            if (age % 4 == 0) {
                puff(source.add(jitter(0.35)), new Vec3(0, 0.035, 0).add(jitter(0.02)),
                        28 + rnd.nextInt(14), 0.3f, 0.04f, MIST, 0.24f);
            }
            if (age % 6 == 0) {
                sound(source, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.7f, 0.6f + rnd.nextFloat() * 0.5f);
            }
            if (age % 7 == 3) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                // Taking the square root of the uniform draw spreads splash points evenly over the
                // pool's area instead of bunching them at the centre.
                double r = poolRadius(age) * Math.sqrt(rnd.nextDouble());
                sound(poolCenter().add(Math.cos(a) * r, 0, Math.sin(a) * r),
                        SoundEvents.GENERIC_SPLASH, 0.6f, 0.9f + rnd.nextFloat() * 0.4f);
            }
        }
    }

    private Vec3 poolCenter() {
        return new Vec3(breachAt.x, groundY + 0.03, breachAt.z);
    }

    /**
     * Zero until the breach, then grows over POOL_GROW ticks from 0.8 to 3.2 times bodyW. With
     * bodyW 1, six ticks after arrive gives 2.0.
     */
    private float poolRadius(float t) {
        if (!broke) {
            return 0F;
        }
        float k = Math.min(1F, (t - arrive) / (float) POOL_GROW);
        return (float) (bodyW * (0.8 + 2.4 * k));
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The passes are drawn in this order every frame, and each one returns early when its own
        // phase is not live.
        drawIntake(buffer, cam, camLeft, camUp, t);
        drawCharge(buffer, cam, camLeft, camUp, t);
        drawRound(buffer, cam, camLeft, camUp, t);
        drawMuzzle(buffer, cam, camLeft, camUp, t);
        drawBreach(buffer, cam, camLeft, camUp, t);
        drawPool(buffer, cam, camLeft, camUp, t);
        drawRunoff(buffer, cam, camLeft, camUp, t);
    }

    /* ---------- water drawn in toward the user ---------- */

    private void drawIntake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Hidden once the round is fired or while dying.
        if (fired || dying) {
            return;
        }
        float k = load(t);
        if (k <= 0.02F) {
            return;
        }
        // The ribbons' outer end pulls in from full reach to 65% of it as the charge fills.
        double outer = 1.0 - 0.35 * k;
        Vec3[] pts = new Vec3[INTAKE_POINTS];
        for (int i = 0; i < INTAKE_RIBBONS; i++) {
            for (int p = 0; p < INTAKE_POINTS; p++) {
                // Point 0 sits at the outer end and the last point at s=0, on the source.
                double s = outer * (1.0 - p / (double) (INTAKE_POINTS - 1));
                pts[p] = intakePoint(i, s, t);
            }
            // wide cold glow stripe, bright whitewater core
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.42f, 0.12f, DEEP, FOAM, 0.16f * fade, 0.6f * k * fade);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.16f, 0.05f, SEA, PALE, 0.3f * fade, 0.85f * k * fade);
        }
    }

    /* ---------- the held charge ---------- */

    private void drawCharge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fired || dying) {
            return;
        }
        float k = load(t);
        if (k <= 0.02F) {
            return;
        }
        float r = coreRadius(t);

        // layered water sphere brightening as the charge fills
        int shell = FxGeometry.lerpColor(SEA, FOAM, k);
        int heart = FxGeometry.lerpColor(PALE, BRINE, k);
        // Three nested full spheres: a faint halo at 1.3r, the main shell at r and a bright heart
        // at 0.48r.
        FxGeometry.sphereBand(buffer, cam, source, dir, r * 1.3f, -HALF_PI, HALF_PI, 3, CORE_SIDES, DEEP, SEA,
                0.16f * fade, 0.22f * fade);
        FxGeometry.sphereBand(buffer, cam, source, dir, r, -HALF_PI, HALF_PI, CORE_RINGS, CORE_SIDES, shell, FOAM,
                (0.35f + 0.35f * k) * fade, (0.45f + 0.45f * k) * fade);
        FxGeometry.sphereBand(buffer, cam, source, dir, r * 0.48f, -HALF_PI, HALF_PI, 3, 10, heart, BRINE,
                (0.55f + 0.4f * k) * fade, (0.7f + 0.3f * k) * fade);

        // spinning belt around the charge
        Vec3 belt = aroundAim(t * 0.16);
        FxGeometry.cylinder(buffer, cam, source.subtract(belt.scale(r * 0.08)), source.add(belt.scale(r * 0.08)),
                r * 1.1f, r * 1.1f, 14, FOAM, PALE, 0.45f * k * fade, 0.2f * k * fade);

        // rings contracting into the charge
        for (int i = 0; i < 2; i++) {
            // Each ring cycles every 10 ticks, the two half a cycle apart. Radius shrinks from
            // 4.2r to 0.8r while alpha drops to 0, so at phase 0.5 a ring sits at 2.5r with half
            // its starting alpha.
            float phase = (t * 0.1f + i * 0.5f) % 1f;
            float rad = r * (4.2F - 3.4F * phase);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, source, rad, 0.1f, PALE, 0.42f * (1f - phase) * k * fade, 26);
        }
    }

    /* ---------- the round in flight ---------- */

    private void drawRound(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Drawn only between firing and the breach.
        if (!fired || broke || dying) {
            return;
        }
        float k = travel(t);
        if (k >= 1F) {
            return;
        }
        Vec3 at = roundAt(t);
        float r = (float) (bodyW * 0.42);
        // The body spans 2·halfLen, which is 1.1·bodyW along dir.
        float halfLen = (float) (bodyW * 0.55);
        Vec3 nose = at.add(dir.scale(halfLen));
        Vec3 tail = at.subtract(dir.scale(halfLen));

        // long whitewater wake trailing off the base
        FxGeometry.cylinder(buffer, cam, nose, tail.subtract(dir.scale(halfLen * 3.2)), r * 0.5f, r * 3.0f, CAPSULE_SIDES,
                FOAM, DEEP, 0.3f * fade, 0f);
        // the cylindrical body with capped ends
        FxGeometry.cylinder(buffer, cam, tail, nose, r, r, CAPSULE_SIDES, SEA, FOAM, 0.55f * fade, 0.75f * fade);
        // Hemisphere caps: the nose band spans 0 to π/2 and the tail band −π/2 to 0 about dir,
        // closing both ends of the body.
        FxGeometry.sphereBand(buffer, cam, nose, dir, r, 0f, HALF_PI, 3, CAPSULE_SIDES, FOAM, FOAM, 0.85f * fade, 0.95f * fade);
        FxGeometry.sphereBand(buffer, cam, tail, dir, r, -HALF_PI, 0f, 3, CAPSULE_SIDES, DEEP, SEA, 0.5f * fade, 0.6f * fade);
        // spine of pale froth running the length of the round
        FxGeometry.cylinder(buffer, cam, tail, nose, r * 0.38f, r * 0.38f, 10, BRINE, FOAM, 0.9f * fade, 0.95f * fade);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, tail, r * 2.2f, 0.14f, PALE, 0.35f * fade, 24);
    }

    /* ---------- muzzle bloom ---------- */

    private void drawMuzzle(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (muzzle <= 0.03F || dying) {
            return;
        }
        float a = muzzle * fade;
        float r = (float) (bodyW * 0.5);
        // As muzzle decays from 1 toward 0, the disc widens from 1.6r to 4.2r and the camera ring
        // from 1.2r to 4.8r.
        FxGeometry.disc(buffer, cam, shotFrom.add(dir.scale(r * 0.25)), dir, r * (1.6f + (1f - muzzle) * 2.6f),
                20, FOAM, SEA, 0.65f * a, 0f);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, shotFrom, r * (1.2f + (1f - muzzle) * 3.6f), 0.18f, PALE, 0.55f * a, 28);
        // ring spreading out from the user's feet
        Vec3 feet = shotFeet != null ? shotFeet : userFeet();
        FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.05, feet.z, (float) (bodyW * (0.7 + (1f - muzzle) * 3.2)),
                0.55f, PALE, 0.5f * a, 34);
    }

    /* ---------- the breach at the target ---------- */

    private void drawBreach(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!broke) {
            return;
        }
        // open ramps to 1 over the first 6 ticks after arrive. out holds at 1 through breachEnd,
        // then drops to 0 over 6 ticks. With arrive 28 and breachEnd 40, t 31 gives open 0.5, t 43
        // gives out 0.5, and nothing is drawn from t 46.
        float since = t - arrive;
        float open = Math.min(1f, since / 6f);
        float out = Math.max(0f, 1f - Math.max(0f, since - (breachEnd - arrive)) / 6f);
        float a = open * out * fade;
        if (a <= 0.02F) {
            return;
        }

        Vec3 mouth = breachAt.add(dir.scale(bodyW * 0.45));
        // The cone grows from 2.4·bodyW to that plus 5 blocks as open reaches 1, and its far end
        // is kept 0.4 above the floor.
        float reach = (float) (bodyW * 2.4 + 5.0 * open);
        Vec3 far = aboveFloor(mouth.add(dir.scale(reach)), 0.4);

        // cone widening along the aim past the target
        for (int s = 0; s < CONE_SLICES; s++) {
            float k0 = s / (float) CONE_SLICES, k1 = (s + 1) / (float) CONE_SLICES;
            Vec3 p0 = mouth.lerp(far, k0), p1 = mouth.lerp(far, k1);
            // Radius widens from 0.3 to 1.8 times bodyW across four slices, and the outer pass at
            // 1.35 times that gives a dim sheath.
            float r0 = (float) (bodyW * (0.3 + 1.5 * k0)), r1 = (float) (bodyW * (0.3 + 1.5 * k1));
            FxGeometry.cylinder(buffer, cam, p0, p1, r0 * 1.35f, r1 * 1.35f, 12, SEA, DEEP, 0.18f * a, 0.04f * a);
            FxGeometry.cylinder(buffer, cam, p0, p1, r0, r1, 12, exitColor(k0), exitColor(k1), 0.42f * a, 0.1f * a);
        }
        FxGeometry.disc(buffer, cam, far, dir, (float) (bodyW * 1.9), 18, FOAM, SEA, 0.35f * a, 0f);

        // crown geyser thrown up by the strike
        float crown = Math.min(1f, since / 4f) * Math.max(0f, 1f - since / 14f);
        if (crown > 0.02F) {
            for (int i = 0; i < CROWN_BLADES; i++) {
                double ang = i * (Math.PI * 2 / CROWN_BLADES) + t * 0.05;
                Vec3 outv = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                // Blades stand in a ring 0.55·bodyW out from the target centre at 35% of its
                // height. Tip height varies between 0.9 and 1.4 bodyH with a threefold wave around
                // the ring.
                Vec3 base = new Vec3(targetCenter.x, groundY + bodyH * 0.35, targetCenter.z).add(outv.scale(bodyW * 0.55));
                Vec3 tip = base.add(outv.scale(bodyW * 0.9 * crown)).add(0, bodyH * (0.9 + 0.5 * Math.abs(Math.sin(ang * 3 + t * 0.3))) * crown, 0);
                FxGeometry.shard(buffer, cam, base, tip, (float) (bodyW * 0.14), SEA, FOAM, 0.75f * crown * fade);
            }
        }

        // shock rings spreading off the breach point across the ground
        Vec3 g = new Vec3(breachAt.x, groundY + 0.06, breachAt.z);
        for (int i = 0; i < 3; i++) {
            // Three rings start 3 ticks apart and each spreads for 14 ticks, from 0.8·bodyW out by
            // a further 3·bodyW+7. The 0.01 lift per ring keeps the coplanar rings from sharing
            // one depth.
            float run = (since - i * 3f) / 14f;
            if (run <= 0f || run >= 1f) {
                continue;
            }
            FxGeometry.ring(buffer, cam, g.x, g.y + i * 0.01, g.z,
                    (float) (bodyW * 0.8 + run * (bodyW * 3.0 + 7.0)), 0.7f - i * 0.15f,
                    i == 0 ? FOAM : PALE, 0.55f * (1f - run) * fade, 40);
        }
        // flash dome over the breach
        if (breachFlash > 0.03F) {
            // An upward hemisphere whose radius shrinks with the decaying flash while the camera
            // ring widens.
            FxGeometry.sphereBand(buffer, cam, new Vec3(breachAt.x, groundY + 0.05, breachAt.z), new Vec3(0, 1, 0),
                    (float) (bodyW * 2.0 * breachFlash), 0f, HALF_PI, 4, 16, PALE, FOAM,
                    0.45f * breachFlash * fade, 0.7f * breachFlash * fade);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, breachAt, (float) (bodyW * (1 + (1f - breachFlash) * 5.0)),
                    0.3f, FOAM, 0.6f * breachFlash * fade, 32);
        }
    }

    private static int exitColor(float k) {
        // foam at the mouth, sea blue toward the far end
        return FxGeometry.lerpColor(FOAM, SEA, k);
    }

    /* ---------- the pool left at the breach ---------- */

    private void drawPool(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float r = poolRadius(t);
        if (r <= 0.05F) {
            return;
        }
        // Pool alpha ramps in over 5 ticks after arrive.
        float a = fade * Math.min(1f, (t - arrive) / 5f);
        Vec3 c = poolCenter();

        // the pool's rim wall
        Vec3 prev = MoveFxDraw.onFlatRing(c, r, 0.0);
        // Segment i runs from step i−1 to step i, and i=52 lands back at 2π, closing the rim.
        for (int i = 1; i <= POOL_SEGMENTS; i++) {
            double ang = Math.PI * 2 * i / POOL_SEGMENTS;
            Vec3 next = MoveFxDraw.onFlatRing(c, r, ang);
            // Lip height varies 0.6 ± 0.15, with four crests travelling around the rim.
            float lip = 0.6f + 0.15f * (float) Math.sin(ang * 4 + t * 0.35);
            FxGeometry.wall(buffer, cam, prev, next, lip, SEA, FOAM, 0.38f * a, 0.1f * a);
            prev = next;
        }
        // surface ripple rings
        for (int i = 0; i < POOL_RIPPLES; i++) {
            // Four evenly staggered ripples, each growing from the centre to the rim every 25
            // ticks and fading as it goes.
            float phase = (t * 0.04f + i / (float) POOL_RIPPLES) % 1f;
            FxGeometry.ring(buffer, cam, c.x, c.y + 0.04, c.z, r * phase, 0.35f, PALE, 0.3f * (1f - phase) * a, 30);
        }
    }

    /* ---------- water running off the user ---------- */

    private void drawRunoff(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!spent || dying) {
            return;
        }
        // Full strength until runoffEnd, then fades out over 6 ticks.
        float a = Math.max(0f, 1f - Math.max(0f, t - runoffEnd) / 6f) * fade;
        if (a <= 0.02F) {
            return;
        }
        // The strand drop scales with the source's height above the floor, at least 0.6.
        double drop = Math.max(0.6, source.y - groundY - 0.4);
        Vec3[] pts = new Vec3[RUNOFF_POINTS];
        for (int i = 0; i < RUNOFF_STRANDS; i++) {
            double ang = i * (Math.PI * 2 / RUNOFF_STRANDS) + t * 0.03;
            Vec3 off = new Vec3(Math.cos(ang), 0, Math.sin(ang)).scale(bodyW * 0.16);
            double wobble = Math.sin(t * 0.25 + i * 1.7);
            Vec3 head = source.add(off);
            // The tail trails 1.1·bodyW back against dir and half the drop down.
            Vec3 tail = head.subtract(dir.scale(bodyW * 1.1)).subtract(0, drop * 0.5, 0);
            for (int p = 0; p < RUNOFF_POINTS; p++) {
                double s = p / (double) (RUNOFF_POINTS - 1);
                // Midpoints sag by up to 0.35 through sin(sπ), and the sideways wobble grows from
                // zero at the head to full at the tail.
                pts[p] = head.lerp(tail, s).add(off.scale(wobble * 0.14 * s)).subtract(0, 0.35 * Math.sin(s * Math.PI), 0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.22f, 0.07f, PALE, SEA, 0.55f * a, 0f);
        }
        // drip cone at the source
        FxGeometry.cylinder(buffer, cam, source, source.add(dir.scale(0.35)), (float) (bodyW * 0.18),
                (float) (bodyW * 0.06), 10, FOAM, PALE, 0.6f * a, 0f);
    }

    /* ---------- dry ground scuffed around the user ---------- */

    // Deterministic hash of the plate index in [0, 1), so the scuff plates
    // keep the same shapes from frame to frame.
    private static double scuffHash(int i) {
        long h = i * -7046029254386353131L + 7146057691288625177L;
        h ^= h >>> 29;
        h *= -4658895280553007687L;
        h ^= h >>> 32;
        // h >>> 11 keeps the 53 high bits, and dividing by 2^53 lands the result in [0, 1).
        return (h >>> 11) / (double) (1L << 53);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The scuff spreads in with the charge over loadEnd ticks.
        float dry = Math.min(1f, t / loadEnd);
        if (dry <= 0.02F) {
            return;
        }
        float wet = broke ? Math.max(0f, 1f - (t - arrive) / 14f) : 1f; // fading out after the breach
        // Outside the charge-and-flight window this falls under the cutoff and nothing is drawn.
        float a = 0.55f * dry * wet * fade;
        if (a <= 0.02F) {
            return;
        }
        Vec3 feet = new Vec3(source.x, groundY + 0.03, source.z);
        // Capped at 4.5 blocks. bodyW 1 gives 8·0.35 = 2.8, while bodyW 3 would give 4.9 and is
        // capped.
        float r = (float) (Math.min(intakeReach * 0.35, 4.5) * dry);
        FxGeometry.ring(fog, cam, feet.x, feet.y + 0.02, feet.z, r, 0.9f, DRY_EARTH, a, 34);
        for (int i = 0; i < SCUFF_PLATES; i++) {
            // Each plate's angle jitters by up to ±0.18 rad. Index i+SCUFF_PLATES draws a separate
            // hash for the radius, so angle and radius do not move together.
            double ang = i * (Math.PI * 2 / SCUFF_PLATES) + (scuffHash(i) - 0.5) * 0.36;
            // The inner edge sits at 45% to 80% of r, the outer edge 1.2 blocks further out, and
            // each plate is 1.1 blocks wide.
            double rIn = r * (0.45 + 0.35 * scuffHash(i + SCUFF_PLATES));
            double rOut = rIn + 1.2;
            Vec3 wide = new Vec3(-Math.sin(ang), 0, Math.cos(ang)).scale(0.55);
            Vec3 in = feet.add(Math.cos(ang) * rIn, 0, Math.sin(ang) * rIn);
            Vec3 out = feet.add(Math.cos(ang) * rOut, 0, Math.sin(ang) * rOut);
            // scuff plate fading out toward its outer edge
            FxGeometry.quadShaded(fog, cam,
                    in.x - wide.x, in.y, in.z - wide.z, DRY_EARTH, 0.9f * a,
                    in.x + wide.x, in.y, in.z + wide.z, DRY_EARTH, 0.9f * a,
                    out.x + wide.x, out.y, out.z + wide.z, DRY_EARTH, 0f,
                    out.x - wide.x, out.y, out.z - wide.z, DRY_EARTH, 0f);
        }
    }
}
