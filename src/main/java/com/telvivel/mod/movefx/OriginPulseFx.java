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
 * Origin Pulse: the user gathers a fan of water, fires a volley of nine arcing
 * water arrows into the target, merges them into one lance through the body,
 * then floods the ground around it with rain.
 */
final class OriginPulseFx extends AbstractMoveFx {

    private static final int WHITE  = 0xFFF4FEFF;
    private static final int FOAM   = 0xFFBFEEFF;
    private static final int CYAN   = 0xFF4FC9FF;
    private static final int SEA    = 0xFF1668C8;
    private static final int ABYSS  = 0xFF0A2F72;
    private static final int MIST   = 0xFF62808F;

    private static final int NOMINAL = 62;

    // ---- beats ----
    private static final int CHARGE_TICKS   = 16;
    // Contraction rings spawn every other tick while charging.
    private static final int CONTRACT_EVERY = 2;
    private static final int CONTRACT_LIFE  = 8;
    private static final int MAX_CONTRACTS  = 7;
    private static final int FIRST_SHOT     = 17;
    private static final int SHOT_SPACING   = 2;
    private static final int BEAMS          = 9;
    // Ticks a beam takes to reach the target.
    private static final int FLIGHT_TICKS   = 3;
    // Segments per beam.
    private static final int BEAM_SPANS     = 5;
    private static final int SHEATH_SIDES   = 8;
    private static final int CORE_SIDES     = 6;
    // Half-width of the fan spread, in radians.
    private static final double MAX_SPREAD  = 1.15;

    private static final int CONVERGE = 36;   // arms unwind to the aim; the lance forms
    private static final int MERGE    = 40;   // the arms become one through-body spear
    private static final int LANCE_END = 46;  // the spear lets go
    // Water needles thrown from the impact when the lance forms.
    private static final int SHARD_COUNT = 20;
    private static final int SHARD_LIFE  = 26;

    private static final float BORE_R     = 1.35f; // lance radius before scaling
    // Helix resolution and turns of the lance braid.
    private static final int   BRAID_STEPS  = 26;
    private static final float BRAID_TURNS  = 2.6f;
    private static final int   SHEETS      = 6;   // in-plane wall slats built across the frame

    private static final int   FLOOD_TICK = 46;
    private static final int   FLOOD_RISE = 10;
    private static final int   FLOOD_END  = 60;
    private static final int   RAIN_RIBBONS = 16;
    private static final int   RAIN_POINTS  = 4;
    private static final double RAIN_HEIGHT = 7.0;

    // ---- scheduled beat list (nominal beats stretched to the actual duration) ----
    private final int chargeTicks;
    private final int firstShot;
    private final int shotSpacing;
    private final int convergeAt;
    private final int mergeAt;
    private final int lanceEndAt;
    private final int floodAt;
    private final int floodEndAt;

    // ---- state ----
    private static final class Beam {
        double angle;
        double lift;
        int born;
        boolean landed;
    }

    private static final class Contract {
        int born;
    }

    private static final class Splinter {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 spin;
        int age;
        float len;
        float girth;
    }

    private final List<Beam> beams = new ArrayList<>();
    private final List<Contract> contracts = new ArrayList<>();
    private final List<Splinter> splinters = new ArrayList<>();
    // Rain positions and phases are rolled once so the shower stays put.
    private final double[] rainAngle = new double[RAIN_RIBBONS];
    private final double[] rainReach = new double[RAIN_RIBBONS];
    private final double[] rainPhase = new double[RAIN_RIBBONS];
    private final double fieldY;   // body-floor height
    private float charge, fanOut = 1f, merge, muzzle;
    private int fired;
    private boolean merged, flooded;

    OriginPulseFx(Vec3 source, Entity targetEntity, Vec3 targetCenter,
                  float scale, int durationTicks) {
        super(source, targetEntity, targetCenter, scale, durationTicks);
        this.fieldY = targetBox.minY;
        this.chargeTicks = beat(CHARGE_TICKS);
        // Each beat is clamped to follow the one before it, so a short duration cannot reorder the
        // timeline. Charge must end before the first shot, and converge must come after all nine
        // shots can be fired.
        this.firstShot   = Math.max(chargeTicks + 1, beat(FIRST_SHOT));
        this.shotSpacing = Math.max(1, beat(SHOT_SPACING));
        // Nine shots at shotSpacing apart start at firstShot, so the last one fires at firstShot +
        // 8 * shotSpacing. Converge waits one spacing plus one tick past that, which means every
        // beam exists before the arms unwind.
        this.convergeAt  = Math.max(firstShot + shotSpacing * BEAMS + 1, beat(CONVERGE));
        this.mergeAt     = Math.max(convergeAt + 4, beat(MERGE));
        this.lanceEndAt  = Math.max(mergeAt + 6, beat(LANCE_END));
        this.floodAt     = Math.max(lanceEndAt, beat(FLOOD_TICK));
        this.floodEndAt  = Math.max(floodAt + 10, beat(FLOOD_END));
        for (int i = 0; i < RAIN_RIBBONS; i++) {
            rainAngle[i] = rnd.nextDouble() * Math.PI * 2;
            // The square root of a uniform value spreads the rain points evenly over the disc's
            // area. Without it they would bunch near the centre.
            rainReach[i] = Math.sqrt(rnd.nextDouble());
            rainPhase[i] = rnd.nextDouble() * Math.PI * 2;
        }
    }

    private int beat(int nominal) {
        // Scales a nominal tick count to the real duration and never returns less than 1. For
        // example, with duration 31 the nominal 16 becomes round(16 * 31 / 62) = 8.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    private double bodyW() {
        return Math.max(1.0, targetBox.getSize());
    }

    private Vec3 userFeet() {
        return new Vec3(source.x, fieldY, source.z);
    }

    private Vec3 fanDir(double ang) {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // An aim that is straight up or down has no horizontal part. In that case +X is used, so
        // normalize never divides by near zero.
        flat = flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
        double ca = Math.cos(ang), sa = Math.sin(ang);
        // Rotates the flat aim direction about the vertical axis by ang radians.
        return new Vec3(flat.x * ca - flat.z * sa, 0, flat.x * sa + flat.z * ca);
    }

    // Control point of a beam's quadratic arc: spread out on the fan at first,
    // blending toward a point near the aim line between converge and merge.
    private Vec3 controlOf(Beam b, float t) {
        Vec3 arm = source.add(fanDir(b.angle).scale(surfaceDist * 0.8))
                         .add(0, b.lift, 0);
        // Keeps each arc's control point at least 1.2 above the floor, so low shots still arc over
        // the ground.
        arm = new Vec3(arm.x, Math.max(fieldY + 1.2, arm.y), arm.z);
        // This gives 0 before convergeAt and 1 from mergeAt on. The divisor cannot be zero,
        // because mergeAt is at least convergeAt + 4.
        float m = clamp01((t - convergeAt) / (float) (mergeAt - convergeAt));
        Vec3 late = source.add(impactPoint.subtract(source).scale(0.5))
                          .add(aroundAim(b.angle * 3.0 + t * 0.25).scale(0.45f * 1.05f * scale));
        return arm.add(late.subtract(arm).scale(m));
    }

    private Vec3 beamPoint(Beam b, double u, float t) {
        Vec3 c = controlOf(b, t);
        double w = 1.0 - u;
        // Quadratic Bezier from source through the control point to impactPoint. At u = 0 it
        // returns the source and at u = 1 the impact.
        return source.scale(w * w).add(c.scale(2.0 * w * u)).add(impactPoint.scale(u * u));
    }

    private float reveal(Beam b, float t) {
        // Goes from 0 to 1 over FLIGHT_TICKS after the beam is born. The same span decides when
        // onTick marks the beam landed.
        return clamp01((t - b.born) / (float) FLIGHT_TICKS);
    }

    // The lance's far end: through the body and out the back.
    private Vec3 lanceEnd() {
        Vec3 e = impactPoint.add(dir.scale(bodyW() * 1.8 + 2.0));
        // The lance end is kept at least 0.4 above the floor so the spear never points into the
        // ground.
        return new Vec3(e.x, Math.max(fieldY + 0.4, e.y), e.z);
    }

    // Rings rise then recede as the water finds its level across the floor.
    private float floodStrength(float t) {
        if (t < floodAt) return 0;
        float in = clamp01((t - floodAt) / (float) FLOOD_RISE);
        // Fades in over FLOOD_RISE ticks after floodAt and out over FLOOD_RISE ticks before
        // floodEndAt. floodEndAt is at least floodAt + 10, so with FLOOD_RISE 10 the two ramps
        // never overlap.
        float out = clamp01((floodEndAt - t) / (float) FLOOD_RISE);
        return Math.min(in, out);
    }

    private float floodRadius(float t) {
        // Grows linearly from bodyW * 1.4 to bodyW * 3.4 + 9 across the flood. With bodyW = 1 that
        // is 1.4 to 12.4.
        float k = clamp01((t - floodAt) / (float) (floodEndAt - floodAt));
        return (float) (bodyW() * 1.4 + (bodyW() * 2.0 + 9.0) * k);
    }

    private float fanRadius() {
        return (0.7f + 3.0f * charge) * scale;
    }

    private Vec3 fanCentre() {
        float r = fanRadius();
        return source.add(dir.scale(1.2))
                .add(0, Math.max(0, fieldY + r * 0.95 - source.y), 0);
    }

    @Override
    protected void onTick() {
        // These envelopes decay every tick, so setting either one to 1 gives a burst that fades on
        // its own.
        merge *= 0.90f;
        muzzle *= 0.86f;
        // Rings expire here after CONTRACT_LIFE ticks, which is what lets the MAX_CONTRACTS cap
        // admit new ones.
        contracts.removeIf(c -> age - c.born > CONTRACT_LIFE);
        // Splinters advance on every tick, including the charge phase, so the early return below
        // never freezes them.
        advanceSplinters();
        // The fan collapses over 8 ticks once the first beam has fired.
        if (fired > 0) fanOut = Math.max(0, fanOut - 0.125f);

        if (age <= chargeTicks) {
            // Runs from 1/chargeTicks up to 1. chargeTicks is at least 1, so this never divides by
            // zero.
            charge = age / (float) chargeTicks;
            if (age == 1) {
                channelSelf(22);
                sound(source, SoundEvents.CONDUIT_ACTIVATE, 0.9f, 0.5f);
                sound(source, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.9f, 0.45f);
                sound(source, SoundEvents.WATER_AMBIENT, 0.7f, 0.6f);
            }
            gatherSelf(0.5f + charge * 0.5f);
            // The sea pulls up: flat contraction rings spiral in and lift the fan.
            if (age % CONTRACT_EVERY == 0 && contracts.size() < MAX_CONTRACTS) {
                Contract c = new Contract();
                c.born = age;
                contracts.add(c);
                sound(source, SoundEvents.CONDUIT_AMBIENT, 0.5f, 0.55f + charge * 0.8f);
            }
            // Bright pearls spin up and get drawn into the fan.
            for (int i = 0; i < 4; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.25)).normalize().scale((3.6 - charge * 2.2) * scale);
                mote(source.add(dir.scale(0.6)).add(out), out.normalize().scale(-0.2), 9,
                        (0.055f + charge * 0.05f) * scale, rnd.nextBoolean() ? FOAM : CYAN, SEA, 0f, 0.97f);
            }
            // The dry stone darkens under the rising sea.
            if (age % 3 == 0) {
                puff(userFeet().add(jitter(1.1)).add(0, 0.12, 0), jitter(0.02).add(0, 0.03, 0),
                        24 + rnd.nextInt(10), 0.32f, 0.04f, MIST, 0.22f * charge);
            }
            // Nothing from the volley or later runs while charging, and firstShot is later than
            // chargeTicks anyway.
            return;
        }

        // ---- the volley: one arrow every shotSpacing ticks ----
        if (fired < BEAMS && age >= firstShot && (age - firstShot) % shotSpacing == 0) {
            fire(fired);
            fired++;
        }
        boolean any = false;
        for (Beam b : beams) {
            // The landed flag makes each beam's hit effects run exactly once.
            if (!b.landed && age - b.born >= FLIGHT_TICKS) {
                b.landed = true;
                sound(impactPoint, SoundEvents.GENERIC_SPLASH, 0.8f, 0.75f + rnd.nextFloat() * 0.3f);
                sound(impactPoint, SoundEvents.PLAYER_SPLASH, 0.6f, 0.6f);
                strikeTarget(0.6f, React.RATTLE);
                traumaNear(0.14f, 28);
                splash(12, 0.28);
            }
            any |= b.landed;
        }
        // While landed beams hold, pin the target and spray foam at the impact.
        if (any && age < lanceEndAt) {
            pressTarget(0.8f);
            braceSelf(0.9f);
            if (age % 2 == 0) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(impactPoint, out.scale(0.22 + rnd.nextDouble() * 0.2).add(0, 0.1, 0),
                        12 + rnd.nextInt(8), 0.07f * scale, FOAM, CYAN, 0.03f, 0.96f);
            }
            if (age % 4 == 0) {
                puff(impactPoint.add(jitter(0.5)), new Vec3(0, 0.05, 0),
                        22 + rnd.nextInt(10), 0.38f, 0.045f, MIST, 0.24f);
            }
        }
        // The arms unwind to the aim.
        if (age == convergeAt) {
            sound(impactPoint, SoundEvents.CONDUIT_ATTACK_TARGET, 1.0f, 0.45f);
            sound(source, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.9f, 0.4f);
        }
        // The arms close into the lance on the body.
        if (age == mergeAt && !merged) {
            merged = true;
            merge = 1f;
            muzzle = 1f;
            thrustSelf(0);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.45f);
            sound(impactPoint, SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 0.55f);
            sound(impactPoint, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0f, 0.5f);
            sound(source, SoundEvents.ELDER_GUARDIAN_CURSE, 0.8f, 0.5f);
            traumaNear(0.9f, 46);
            strikeTarget(1.7f, React.CRUMPLE);
            splash(40, 0.5);
            // Water needles leave the impact.
            throwSplinters();
            for (int i = 0; i < 12; i++) {
                puff(impactPoint.add(jitter(1.0)), jitter(0.05).add(0, 0.06, 0),
                        30 + rnd.nextInt(14), 0.55f, 0.06f, MIST, 0.34f);
            }
        }
        // The flood commits: the standing sea rushes out over the body and across
        // the whole field, and the ground starts to rain.
        if (age == floodAt && !flooded) {
            flooded = true;
            sound(ground(), SoundEvents.BOAT_PADDLE_WATER, 1.0f, 0.38f);
            sound(ground(), SoundEvents.WATER_AMBIENT, 1.0f, 0.5f);
            sound(ground(), SoundEvents.GENERIC_SPLASH, 0.9f, 0.45f);
            traumaNear(0.25f, 36);
        }
        // The room stays wet: patter and drips for the life of the standing sea.
        if (age > floodAt && age < floodEndAt) {
            float str = floodStrength(age);
            float rad = floodRadius(age);
            if (age % 7 == 0) {
                sound(rainAt(rnd.nextInt(RAIN_RIBBONS), rad), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER,
                        0.5f * str, 1.0f + rnd.nextFloat() * 0.5f);
            }
            if (age % 13 == 0) {
                sound(ground(), SoundEvents.WATER_AMBIENT, 0.6f * str, 0.55f);
            }
            for (int i = 0; i < 2; i++) {
                Vec3 w = rainAt(rnd.nextInt(RAIN_RIBBONS), rad);
                mote(w.add(0, 0.12, 0), new Vec3(0, 0.05, 0).add(jitter(0.03)),
                        12, 0.05f * scale, FOAM, CYAN, 0.012f, 0.95f);
                if (i == 0) {
                    puff(w.add(0, 0.2, 0), new Vec3(0, 0.03, 0).add(jitter(0.02)),
                            26 + rnd.nextInt(12), 0.42f, 0.04f, MIST, 0.22f);
                }
            }
        }
    }

    private void fire(int i) {
        Beam b = new Beam();
        // Spreads the beams evenly from -1 to 1. With nine beams the steps are 0.25, so i = 4 is
        // the centre arc at 0.
        double arc = -1.0 + 2.0 * (i / (double) (BEAMS - 1));
        b.angle = arc * MAX_SPREAD;
        // A pitched lob: peak height scales with the body.
        b.lift = Math.max(1.0, targetBox.getYsize()) * (0.40 + 0.90 * Math.abs(Math.sin(arc * Math.PI)));
        b.born = age;
        beams.add(b);
        muzzle = 1f;
        if (i == 0) thrustSelf(0);
        sound(source, SoundEvents.CONDUIT_ATTACK_TARGET, 0.85f, 0.7f + i * 0.06f);
        sound(source, SoundEvents.BREEZE_SHOOT, 0.5f, 0.5f + i * 0.05f);
        traumaNear(0.08f, 24);
        // Muzzle burst along the streamlet's own direction.
        Vec3 d = fanDir(b.angle);
        for (int j = 0; j < 6; j++) {
            mote(source.add(dir.scale(0.5)).add(jitter(0.2)),
                    d.scale(0.35 + rnd.nextDouble() * 0.2).add(0, 0.06, 0),
                    10 + rnd.nextInt(6), 0.07f * scale, WHITE, CYAN, 0.01f, 0.96f);
        }
    }

    private void splash(int n, double force) {
        for (int i = 0; i < n; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .add(jitter(0.4)).normalize();
            mote(impactPoint.add(out.scale(0.3)), out.scale(force * (0.5 + rnd.nextDouble()))
                            .add(0, 0.16 + rnd.nextDouble() * 0.2, 0),
                    16 + rnd.nextInt(12), 0.08f * scale, rnd.nextBoolean() ? FOAM : CYAN, SEA, 0.028f, 0.95f);
        }
    }

    private void throwSplinters() {
        for (int i = 0; i < SHARD_COUNT; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .add(jitter(0.5)).normalize();
            Splinter s = new Splinter();
            s.pos = impactPoint.add(out.scale(0.4));
            s.prev = s.pos;
            s.vel = out.scale(0.24 + rnd.nextDouble() * 0.3)
                    .add(0, 0.16 + rnd.nextDouble() * 0.2, 0);
            s.spin = out.add(jitter(0.6)).normalize();
            s.len = (float) (0.7 + rnd.nextDouble() * 0.9);
            s.girth = (float) (0.09 + rnd.nextDouble() * 0.07);
            splinters.add(s);
        }
    }

    private void advanceSplinters() {
        Iterator<Splinter> it = splinters.iterator();
        while (it.hasNext()) {
            Splinter s = it.next();
            s.prev = s.pos;
            // Gravity followed by 3% drag, once per tick.
            s.vel = s.vel.add(0, -0.032, 0).scale(0.97);
            s.pos = s.pos.add(s.vel);
            // Splinters land on the floor and slide, keeping 40% of their horizontal speed with no
            // vertical speed.
            if (s.pos.y < fieldY + 0.1) {
                s.pos = new Vec3(s.pos.x, fieldY + 0.1, s.pos.z);
                s.vel = new Vec3(s.vel.x * 0.4, 0, s.vel.z * 0.4);
            }
            // Every splinter is removed after SHARD_LIFE ticks, so the list cannot grow without
            // bound.
            if (++s.age >= SHARD_LIFE) it.remove();
        }
    }

    // ==================================================================
    // Rendering
    // ==================================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        drawFan(buffer, cam, camLeft, camUp, t);
        drawVolley(buffer, cam, camLeft, camUp, t);
        drawLance(buffer, cam, camLeft, camUp, t);
        drawSplinters(buffer, cam, t);
        drawFlood(buffer, cam, camLeft, camUp, t);
    }

    // The water fan: a disc and a cone from the user, the contraction rings
    // shrinking into it (drawn as thin flat cylinders), the sea plate at the
    // user's feet.
    private void drawFan(VertexConsumer b, Vec3 c, Vector3f cl, Vector3f cu, float t) {
        if (charge <= 0.02f || fanOut <= 0.02f || dying) return;
        float r = fanRadius();
        float half = charge * fanOut * fade;
        Vec3 fc = fanCentre();
        FxGeometry.disc(b, c, fc, dir, r, 22, WHITE, SEA, 0.55f * half, 0.05f * half);
        FxGeometry.cylinder(b, c, source, fc, 0.25f * scale, r * 0.85f, 14,
                ABYSS, CYAN, 0.3f * half, 0.18f * half);
        // Contraction rings shrink into the fan.
        for (Contract k : contracts) {
            float u = (t - k.born) / (float) CONTRACT_LIFE;
            if (u < 0 || u > 1) continue;
            float rr = r * (1.7f - 1.3f * u);
            FxGeometry.cylinder(b, c, fc.subtract(dir.scale(0.06)),
                    fc.add(dir.scale(0.06)), rr, rr, 16, CYAN, WHITE,
                    0.55f * (1f - u) * half, 0.22f * (1f - u) * half);
        }
        // The sea plate lifting at the user's feet — flat, held low.
        Vec3 uf = userFeet();
        FxGeometry.ring(b, c, uf.x, uf.y + 0.05, uf.z,
                (1.4f + 1.4f * charge) * scale, 0.45f, SEA, 0.4f * half, 26);
        FxGeometry.disc(b, c, uf.add(0, 0.04, 0), new Vec3(0, 1, 0),
                (1.2f + 1.2f * charge) * scale, 18, CYAN, ABYSS, 0.22f * half, 0);
    }

    // Each beam is a glowing tube along its arc, revealed over its flight, with a
    // bead of water sliding down it; it brightens while converging and thins once merged.
    private void drawVolley(VertexConsumer b, Vec3 c, Vector3f cl, Vector3f cu, float t) {
        if (beams.isEmpty() || t > lanceEndAt || dying) return;
        float bright = 1f + 0.9f * clamp01((t - convergeAt) / (float) (mergeAt - convergeAt));
        // After the merge, the beams fade over 8 ticks but never drop below 30% before lanceEndAt.
        float out = t > mergeAt ? Math.max(0.3f, 1f - (t - mergeAt) / 8f) : 1f;
        for (Beam bm : beams) {
            float rv = reveal(bm, t);
            if (rv <= 0.01f) continue;
            float bore = 0.3f * scale * (t > mergeAt ? 0.6f : 1f);
            // Outer glow and white core, segment by segment.
            Vec3 prev = beamPoint(bm, 0, t);
            for (int i = 1; i <= BEAM_SPANS; i++) {
                // Only the revealed part of the arc is tessellated, so during flight a beam grows
                // from the source toward the target.
                double u = rv * (i / (double) BEAM_SPANS);
                Vec3 next = beamPoint(bm, u, t);
                FxGeometry.cylinder(b, c, prev, next, bore * 1.5f, bore * 1.5f,
                        SHEATH_SIDES, SEA, CYAN, 0.22f * bright * out * fade, 0.3f * bright * out * fade);
                FxGeometry.cylinder(b, c, prev, next, bore * 0.42f, bore * 0.42f,
                        CORE_SIDES, WHITE, WHITE, 0.9f * out * fade, 0.9f * out * fade);
                prev = next;
            }
            // The water sliding down its own lance.
            double slide = rv * (((t * 0.09 + bm.angle) % 1.0 + 1.0) % 1.0);
            Vec3 s0 = beamPoint(bm, slide, t);
            // Capped at rv, so the bead never slides past the revealed tip.
            Vec3 s1 = beamPoint(bm, Math.min(rv, slide + 0.04), t);
            Vec3 seg = s1.subtract(s0);
            if (seg.lengthSqr() > 1.0e-6) {
                Vec3 n = seg.normalize();
                FxGeometry.cylinder(b, c, s0.subtract(n.scale(0.08)), s0.add(n.scale(0.08)),
                        bore * 2.1f, bore * 2.1f, 12, WHITE, FOAM, 0.5f * out * fade, 0.18f * out * fade);
            }
        }
        // Muzzle bursts as each barrel fires.
        if (muzzle > 0.04f) {
            FxGeometry.disc(b, c, source.add(dir.scale(0.5)), dir,
                    (1.0f + 1.6f * muzzle) * scale, 18, WHITE, CYAN, 0.6f * muzzle * fade, 0);
            MoveFxDraw.camRing(b, c, cl, cu, source.add(dir.scale(0.5)),
                    (0.9f + (1f - muzzle) * 2.4f) * scale, 0.16f * scale,
                    FOAM, 0.5f * muzzle * fade, 26);
        }
    }

    // The merged spear: a dark core wrapped in a braid of ribbons and in-plane
    // sheets, rings expanding from the impact, and a ring on the floor.
    private void drawLance(VertexConsumer b, Vec3 c, Vector3f cl, Vector3f cu, float t) {
        if (merge <= 0.03f || dying) return;
        // The lance fades over 3 ticks after lanceEndAt.
        float out = t > lanceEndAt ? Math.max(0, 1f - (t - lanceEndAt) / 3f) : 1f;
        if (out <= 0.02f) return;
        float m = merge * out;
        Vec3 le = lanceEnd();
        Vec3 seg = le.subtract(source);
        // Skips a lance shorter than 0.2, where normalizing would be unstable.
        if (seg.lengthSqr() < 0.04) return;
        Vec3 n = seg.normalize();
        double len = seg.length();
        float r = BORE_R * scale * (0.55f + 0.45f * merge) * (0.4f + 0.6f * out);

        // The core stays dark water; the braid and sheets carry the light around it.
        FxGeometry.cylinder(b, c, source, le, r * 0.55f, r * 0.42f, 14, ABYSS, ABYSS, 0.55f * m * fade, 0.32f * m * fade);
        drawBraid(b, c, cl, cu, n, len, r, m, t);
        drawSheets(b, c, n, len, r, m, t);
        // Hit-rings expand from the impact.
        for (int i = 0; i < 3; i++) {
            // Later rings expand more slowly: over 6, 10 and 14 ticks.
            float u = clamp01((t - mergeAt) / (6f + i * 4f));
            MoveFxDraw.camRing(b, c, cl, cu, impactPoint,
                    (float) (bodyW() * (0.8 + 5.0 * u)), 0.26f * scale,
                    i == 1 ? WHITE : CYAN, 0.55f * m * (1f - u) * fade, 30);
        }
        // The pour hits the floor.
        FxGeometry.ring(b, c, ground().x, fieldY + 0.06, ground().z,
                (float) (bodyW() * 1.0 + (1f - merge) * 8.0), 0.55f, FOAM, 0.45f * m * fade, 34);
    }

    // Vortex ribbons: each strand is a helix around the running line, drawn as
    // camera-facing ribbons so its twist stays readable from every angle.
    private void drawBraid(VertexConsumer b, Vec3 c, Vector3f cl, Vector3f cu,
                           Vec3 n, double len, float r, float m, float t) {
        Vec3[] pts = new Vec3[BRAID_STEPS + 1];
        for (int s = 0; s < BEAMS; s++) {
            double phase = t * 0.25 + s * (Math.PI * 2 / BEAMS);
            for (int i = 0; i <= BRAID_STEPS; i++) {
                double u = i / (double) BRAID_STEPS;
                double ang = phase + u * BRAID_TURNS * Math.PI * 2;
                Vec3 ax = source.add(n.scale(len * u))
                        .add(aroundAim(ang).scale(r * (1.25 - 0.35 * u)));
                pts[i] = ax;
            }
            FxGeometry.ribbon(b, c, cl, cu, pts, 0.35f * scale, 0.18f * scale,
                    SEA, FOAM, 0.85f * m * fade, 0.45f * m * fade);
        }
    }

    // Water fills the frame between the braids: flat in-plane slabs at varied
    // roll angles.
    private void drawSheets(VertexConsumer b, Vec3 c, Vec3 n, double len,
                            float r, float m, float t) {
        for (int i = 0; i < SHEETS; i++) {
            double u0 = i / (double) SHEETS;
            double u1 = (i + 1) / (double) SHEETS;
            double ang = t * 0.18 + i * 1.7;
            Vec3 l = source.add(n.scale(len * u0)).add(aroundAim(ang).scale(r * (1.05 + 0.25 * Math.sin(t * 0.3 + i))));
            Vec3 rr = source.add(n.scale(len * u1)).add(aroundAim(ang + 0.9).scale(r * (1.05 + 0.25 * Math.cos(t * 0.3 + i))));
            FxGeometry.wall(b, c, l, rr, 1.2f * scale, SEA, FOAM, 0.30f * m * fade, 0.05f * m * fade);
        }
    }

    private void drawSplinters(VertexConsumer b, Vec3 camera, float t) {
        if (dying) return;
        // t carries the partial tick, and splinters interpolate between their last two positions
        // using it.
        float partial = clamp01(t - age);
        for (Splinter s : splinters) {
            float k = 1.0f - s.age / (float) SHARD_LIFE;
            Vec3 p = s.prev.lerp(s.pos, partial);
            // Each droplet points where it is travelling.
            Vec3 up = s.vel.lengthSqr() < 1.0e-6 ? s.spin : s.vel.normalize();
            FxGeometry.shard(b, camera, p.subtract(up.scale(s.len * 0.5f)),
                    p.add(up.scale(s.len * 0.5f)), s.girth, SEA, FOAM, 0.75f * k * fade);
        }
    }

    // The flood: rings spreading across the floor from the body, a sloshing
    // wall at the edge, and rain ribbons falling inside it.
    private void drawFlood(VertexConsumer b, Vec3 c, Vector3f cl, Vector3f cu, float t) {
        float str = floodStrength(t);
        if (str <= 0.02f) return;
        Vec3 g = ground();
        float rad = floodRadius(t);
        // Two rings flat on the floor at the flood's edge.
        FxGeometry.ring(b, c, g.x, fieldY + 0.06, g.z, rad, 1.1f, SEA, 0.42f * str * fade, 40);
        FxGeometry.ring(b, c, g.x, fieldY + 0.08, g.z, rad * 0.94f, 0.4f, FOAM, 0.50f * str * fade, 40);
        // The shorelines churn and slosh: dash-wall sectors at the leading edge.
        int n = 24;
        for (int i = 0; i < n; i++) {
            double a0 = (Math.PI * 2 / n) * i;
            double a1 = (Math.PI * 2 / n) * (i + 1);
            double lip = 0.5 + 0.25 * Math.sin(t * 0.3 + i);
            Vec3 l0 = MoveFxDraw.onFlatRing(g.add(0, 0.05, 0), rad, a0);
            Vec3 l1 = MoveFxDraw.onFlatRing(g.add(0, 0.05, 0), rad, a1);
            FxGeometry.wall(b, c, l0, l1, (float) lip, SEA, FOAM, 0.3f * str * fade, 0.05f * str * fade);
        }
        // The rain: short ribbons falling at the fixed rain points.
        if (dying) return;
        Vec3[] pts = new Vec3[RAIN_POINTS];
        for (int i = 0; i < RAIN_RIBBONS; i++) {
            // Each rain ribbon loops from RAIN_HEIGHT down to the floor about every 11 ticks,
            // offset by its own phase. Heights are clamped at the floor.
            double fall = ((t * 0.09 + rainPhase[i]) % 1.0 + 1.0) % 1.0;
            Vec3 root = rainAt(i, rad);
            for (int j = 0; j < RAIN_POINTS; j++) {
                // RAIN_POINTS must be at least 2, or this divides by zero.
                double frac = j / (double) (RAIN_POINTS - 1);
                double hgt = fieldY + RAIN_HEIGHT * (1.0 - fall) + frac * 1.6;
                pts[j] = new Vec3(root.x, Math.max(fieldY + 0.1, hgt), root.z);
            }
            FxGeometry.ribbon(b, c, cl, cu, pts, 0.16f, 0.03f, FOAM, CYAN, 0.55f * str * fade, 0);
        }
    }

    private Vec3 rainAt(int i, float rad) {
        double rr = rainReach[i] * rad;
        return ground().add(Math.cos(rainAngle[i]) * rr, 0.06,
                Math.sin(rainAngle[i]) * rr);
    }
}
