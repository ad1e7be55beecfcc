/*
 * Plays a client-side water-and-salt move effect in timed phases: a water mass grows ahead of the
 * caster, flies to the impact point, breaks on the target, leaves burning wounds that sting, then
 * dries to grey salt. onTick advances the phase flags (lifted, thrown, broke, dried) from the tick
 * counter and moves the loose crystals. renderCore and renderDark then draw from that shared state
 * plus the partial-tick time t. Crystals and sheet angles come from a fixed seed, so their layout
 * repeats on every cast, while motes and sounds use the shared random source.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Brine move: a water mass gathers ahead of the caster, is thrown onto the
// target, bursts into burning wounds studded with salt crystals, then dries.
final class BrineFx extends AbstractMoveFx {
    private static final int SEA = 0xFF10403E;
    private static final int SEA_DEEP = 0xFF07211F;
    private static final int SHEEN = 0xFF69E8D2;
    private static final int FOAM = 0xFFE6FFFA;
    private static final int SALT = 0xFFF2FBF6;
    private static final int BURN = 0xFFFFFFFF;
    private static final int BURN_RIM = 0xFFBFF4FF;
    private static final int DRY = 0xFFB9C4BC;

    /**
     * Phase marks are expressed on a 46-tick timeline; beat rescales them to the actual duration.
     */
    private static final int NOMINAL = 46;
    private static final int GATHER_N = 16;
    private static final int BREAK_N = 28;
    private static final int DRY_N = 38;
    private static final int MOVE_END_N = 46;

    private static final int CRYSTALS = 34;
    private static final int WOUNDS = 5;
    private static final int CRUST_SPARS = 3;
    private static final int SHEETS = 9;
    private static final int SHEET_POINTS = 7;
    private static final int LIP_SEGMENTS = 16;
    private static final int LIP_SIDES = 4;
    private static final int WATER_RINGS = 4;
    private static final int WATER_SIDES = 12;
    /**
     * Used as ± latitude bounds for the mass's sphere band, so the band runs from bottom pole to
     * top pole.
     */
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    // Fixed seed for the crystal and sheet layout.
    private static final long LAYOUT_SEED = 41213L;

    /**
     * Derived in the constructor, each at least 6 ticks after the previous one, except moveEnd,
     * which is capped at duration. With duration 46 they are 16, 28, 38, 46. With duration 23 they
     * are 8, 14, 20 (raised from 19) and 23.
     */
    private final int gatherEnd;
    private final int breakAt;
    private final int dryAt;
    private final int moveEnd;
    /**
     * The target box's bottom at construction, used as the floor for crystals, rings and drips.
     */
    private final double floorY;

    /**
     * A salt crystal. local is set at construction; pos, prev and vel stay null until breakOn, so
     * every pass over live positions must skip nulls. Once landed, the crystal no longer moves.
     */
    private static final class Spar {
        Vec3 local;            // offset inside the mass before the break
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 axis;
        long seed;
        float size;
        boolean landed;
    }

    /**
     * A burn spot on the target's skin, given by yaw/lat on the box ellipsoid. out is the unit
     * direction from the target centre, and burn is the heat left once drying starts.
     */
    private static final class Wound {
        double yaw;
        double lat;
        Vec3 out;
        long seed;
        float burn;
    }

    private final List<Spar> spars = new ArrayList<>();
    private final List<Wound> wounds = new ArrayList<>();
    private final double[] sheetYaw = new double[SHEETS];

    private boolean lifted;
    private boolean thrown;
    private boolean broke;
    private boolean dried;
    private float breakGlow;

    BrineFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.gatherEnd = Math.max(4, beat(GATHER_N));
        this.breakAt = Math.max(gatherEnd + 6, beat(BREAK_N));
        this.dryAt = Math.max(breakAt + 6, beat(DRY_N));
        this.moveEnd = Math.min(duration, Math.max(dryAt + 6, beat(MOVE_END_N)));
        this.floorY = targetBox.minY;

        // Drawing from one fixed seed in a fixed order keeps the crystal and sheet layout the same
        // on every cast.
        Random seeded = new Random(LAYOUT_SEED);
        // Fixed crystal layout inside the mass.
        for (int i = 0; i < CRYSTALS; i++) {
            Spar s = new Spar();
            double yaw = seeded.nextDouble() * Math.PI * 2.0;
            // lat spans about ±0.9 rad and radius 0.30–0.85, so crystals sit inside the unit
            // sphere that renderSpars scales by massR.
            double lat = (seeded.nextDouble() - 0.5) * 1.8;
            double r = 0.30 + seeded.nextDouble() * 0.55;
            s.local = new Vec3(Math.cos(lat) * Math.cos(yaw) * r, Math.sin(lat) * r,
                    Math.cos(lat) * Math.sin(yaw) * r);
            s.axis = new Vec3(seeded.nextDouble() - 0.5, seeded.nextDouble() - 0.5,
                    seeded.nextDouble() - 0.5).normalize();
            s.seed = seeded.nextLong();
            s.size = 0.090f + seeded.nextFloat() * 0.070f;
            spars.add(s);
        }
        for (int i = 0; i < SHEETS; i++) {
            // The step is one ninth of a full turn, so the nine sheets ring the body, each
            // jittered by up to 0.2 rad.
            sheetYaw[i] = 0.6981317007977318 * i + seeded.nextDouble() * 0.2;
        }
    }

    private int beat(int nominal) {
        // The product is integer math before the float division: duration 30 and nominal 16 give
        // round(480/46 = 10.43) = 10. The result is never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private double bodySpan() {
        // The floor of 0.8 keeps spans from collapsing on tiny targets.
        return Math.max(0.8, targetBox.getSize());
    }

    private double casterReach() {
        // Uses the caster's height above the target floor or 60% of surfaceDist, whichever is
        // smaller, but at least 0.9.
        return Math.max(0.9, Math.min(source.y - floorY, surfaceDist * 0.6));
    }

    private float massR() {
        // Takes the smaller of 42% of body span and 38% of reach, floored at 0.45. For example,
        // span 0.8 and reach 1.62 give min(0.336, 0.616), which is raised to 0.45.
        return (float) Math.max(0.45, Math.min(bodySpan() * 0.42, casterReach() * 0.38));
    }

    // The mass gathers ahead of the caster, held above the floor.
    private Vec3 gatherAt() {
        Vec3 out = source.add(dir.scale(Math.max(massR() * 1.35, bodySpan() * 0.45)));
        // Raising the centre to at least floorY + massR + 0.15 keeps the sphere clear of the floor
        // even when the caster stands low.
        return new Vec3(out.x, Math.max(source.y + 0.1, floorY + massR() + 0.15), out.z);
    }

    // t is the effect tick including the partial tick.
    private Vec3 massAt(float t) {
        if (t <= gatherEnd) {
            return gatherAt();
        }
        // Smoothstep from the gather point onto the impact point.
        float k = Math.min(1f, (t - gatherEnd) / Math.max(1, breakAt - gatherEnd));
        // Smoothstep eases in and out. With gatherEnd 16 and breakAt 28, t = 19 gives k = 0.25 and
        // ease ≈ 0.156, and t = 22 gives k = 0.5 and ease = 0.5.
        double ease = k * k * (3f - 2f * k);
        return gatherAt().lerp(impactPoint, ease);
    }

    // A point on the target's skin along yaw/lat, scaled slightly outward.
    private static Vec3 skinPoint(AABB box, double yaw, double lat, double swell) {
        // Semi-axes are half the box extents times swell, so lat = ±π/2 hits the top or bottom
        // centre and lat = 0 the equator.
        double rx = box.getXsize() * 0.5 * swell;
        double ry = box.getYsize() * 0.5 * swell;
        double rz = box.getZsize() * 0.5 * swell;
        Vec3 c = box.getCenter();
        return new Vec3(c.x + Math.cos(lat) * Math.cos(yaw) * rx, c.y + Math.sin(lat) * ry,
                c.z + Math.cos(lat) * Math.sin(yaw) * rz);
    }

    private Vec3 woundAt(Wound w) {
        return skinPoint(targetBox, w.yaw, w.lat, 1.02);
    }

    @Override
    protected void onTick() {
        // Each flag-guarded branch runs once at its first eligible tick, and ticks can fall into
        // several branches. On the tick dryAt is reached, both dry and drip run.
        if (age <= gatherEnd) {
            gather();
        } else if (age < breakAt) {
            throwIt();
        }
        if (!broke && age >= breakAt) {
            breakOn();
        }
        if (broke && age < dryAt) {
            sting();
        }
        if (!dried && age >= dryAt) {
            dry();
        }
        if (dried) {
            drip();
        }
        advanceSpars();
        // Decays per tick after breakOn sets it to 1, so the break rings drop below the 0.03 draw
        // threshold about 28 ticks later.
        breakGlow *= 0.88f;
    }

    private void gather() {
        // gatherEnd is at least 4, so this division is safe. The ramp runs from 0.35 at age 0 to
        // 0.80 at gatherEnd.
        gatherSelf(0.35f + 0.45f * ((float) age / gatherEnd));
        if (!lifted) {
            lifted = true;
            channelSelf(breakAt);
            sound(source, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.45f, 0.7f);
            sound(source, SoundEvents.AMETHYST_BLOCK_PLACE, 0.35f, 1.6f);
        }
        if (age % 3 == 0) {
            sound(gatherAt(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.20f, 0.60f + rnd.nextFloat() * 0.45f);
        }
        if (age % 5 == 0) {
            sound(gatherAt(), SoundEvents.GLASS_PLACE, 0.30f, 1.65f + rnd.nextFloat() * 0.25f);
        }
        Vec3 at = gatherAt();
        for (int i = 0; i < 3; i++) {
            // Motes spawn on a ring at 1.5 × massR around the mass and drift inward at 0.06 per
            // tick, reading as water being drawn in.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(massR() * 1.5);
            mote(at.add(out), out.normalize().scale(-0.060), 8 + rnd.nextInt(4), 0.040f * scale,
                    SHEEN, FOAM, 0.0f, 0.94f);
        }
    }

    private void throwIt() {
        braceSelf(0.5f);
        if (!thrown) {
            thrown = true;
            thrustSelf(0.0f);
            sound(source, SoundEvents.GENERIC_SPLASH, 0.85f, 1.35f);
            sound(source, SoundEvents.BUCKET_EMPTY, 0.55f, 0.95f);
        }
        Vec3 at = massAt(age);
        for (int i = 0; i < 2; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(massR() * 0.9);
            // Spawned behind the mass and pushed backward along dir, so they trail the throw.
            mote(at.add(out).subtract(dir.scale(massR() * 0.6)), dir.scale(-0.05).add(jitter(0.020)),
                    9 + rnd.nextInt(5), 0.045f * scale, FOAM, SHEEN, 0.004f, 0.95f);
        }
        if (age % 3 == 0) {
            // Only the mass position is sampled at whole ticks here; rendering uses the partial
            // tick.
            puff(at.subtract(dir.scale(massR())), dir.scale(-0.03), 16 + rnd.nextInt(8), 0.26f, 0.030f, SEA_DEEP, 0.22f);
        }
    }

    private void breakOn() {
        broke = true;
        breakGlow = 1f;
        // Called once, because broke is set first and onTick checks it before calling again.
        strikeTarget(1.30f, React.SCORCH);
        traumaNear(0.7f, 28.0);
        sound(impactPoint, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.9f, 0.75f);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 1.9f);
        sound(impactPoint, SoundEvents.GLASS_PLACE, 0.7f, 1.55f);

        // Wounds spread evenly around the target's body.
        Random seeded = new Random(LAYOUT_SEED + 7L);
        for (int i = 0; i < WOUNDS; i++) {
            Wound w = new Wound();
            // Five base angles 72° apart, each pushed up to 0.6 rad further, so wounds never bunch
            // on one side.
            w.yaw = i * (Math.PI * 2.0 / WOUNDS) + seeded.nextDouble() * 0.6;
            // lat in −0.5..0.9 keeps wounds between the lower body and near the top, away from the
            // poles.
            w.lat = -0.50 + seeded.nextDouble() * 1.4;
            Vec3 on = skinPoint(targetBox, w.yaw, w.lat, 1.0);
            Vec3 out = on.subtract(targetCenter);
            // When the skin point coincides with the centre (a degenerate box), the outward
            // direction falls back to straight up instead of normalising a zero vector.
            w.out = out.lengthSqr() < 1.0e-6 ? UP : out.normalize();
            w.seed = seeded.nextLong();
            w.burn = 1f;
            wounds.add(w);
        }

        // The first spars stick to the wounds as crust; the rest scatter and fall.
        for (int i = 0; i < spars.size(); i++) {
            Spar s = spars.get(i);
            // The first 15 crystals (5 wounds × 3) become crust, three per wound, indexed by i /
            // 3. The other 19 start at the mass with an outward and upward kick.
            if (i < WOUNDS * CRUST_SPARS && i / CRUST_SPARS < wounds.size()) {
                Wound w = wounds.get(i / CRUST_SPARS);
                s.pos = woundAt(w);
                // Setting prev equal to pos avoids interpolating from null or stale positions on
                // the first frame after the break.
                s.prev = s.pos;
                s.vel = Vec3.ZERO;
                s.landed = true;
            } else {
                s.pos = massAt(age).add(jitter(massR() * 0.5));
                s.prev = s.pos;
                s.vel = aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(0.10 + rnd.nextDouble() * 0.10)
                        .add(0.0, 0.05, 0.0);
                s.landed = false;
            }
        }
        for (int i = 0; i < 30; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.5)).normalize();
            mote(onTargetBody(), out.scale(0.16 + rnd.nextDouble() * 0.26).add(0.0, 0.05, 0.0),
                    12 + rnd.nextInt(10), 0.050f * scale, FOAM, SHEEN, 0.030f, 0.95f);
        }
        for (int i = 0; i < 10; i++) {
            puff(onTargetBody(), jitter(0.030).add(0.0, 0.02, 0.0), 24 + rnd.nextInt(12),
                    0.30f, 0.035f, SEA_DEEP, 0.30f);
        }
    }

    private void sting() {
        pressTarget(0.3f);
        // Every second tick one random wound pops and sheds motes along its outward direction. The
        // emptiness check guards the bound passed to nextInt.
        if (age % 2 == 0 && !wounds.isEmpty()) {
            Wound w = wounds.get(rnd.nextInt(wounds.size()));
            Vec3 at = woundAt(w);
            sound(at, SoundEvents.LAVA_POP, 0.22f, 1.5f + rnd.nextFloat() * 0.4f);
            mote(at, w.out.scale(0.05).add(jitter(0.020)), 10, 0.05f * scale, BURN, BURN_RIM, -0.003f, 0.93f);
        }
        if (age % 3 == 0) {
            // Every third tick, foam rises from a ring at 0.4 × body span around the feet.
            Vec3 foot = new Vec3(targetCenter.x, floorY + 0.05, targetCenter.z)
                    .add(aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(bodySpan() * 0.4));
            mote(foot, new Vec3(0.0, 0.02, 0.0), 12, 0.035f * scale, SHEEN, FOAM, 0.01f, 0.95f);
        }
    }

    private void dry() {
        dried = true;
        sound(targetCenter, SoundEvents.SAND_BREAK, 0.45f, 1.3f);
        sound(targetCenter, SoundEvents.GLASS_PLACE, 0.35f, 1.1f);
        for (Wound w : wounds) {
            for (int i = 0; i < 3; i++) {
                mote(woundAt(w), w.out.scale(0.03).add(jitter(0.030)), 14 + rnd.nextInt(6),
                        0.035f * scale, SALT, DRY, 0.006f, 0.96f);
            }
        }
    }

    private void drip() {
        if (age % 4 == 0) {
            Vec3 foot = new Vec3(targetCenter.x, floorY + 0.04, targetCenter.z)
                    .add(aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(bodySpan() * 0.45));
            sound(foot, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.30f, 1.2f + rnd.nextFloat() * 0.3f);
            puff(foot, new Vec3(0.0, 0.01, 0.0), 20, 0.2f, 0.020f, SEA_DEEP, 0.20f);
        }
        // Heat falls linearly from 1 at dryAt to 0 at moveEnd and is clamped at 0 afterwards. With
        // dryAt 38 and moveEnd 46, age 42 leaves 0.5.
        float left = 1f - (float) (age - dryAt) / Math.max(1, moveEnd - dryAt);
        for (Wound w : wounds) {
            w.burn = Math.max(0f, left);
        }
    }

    private void advanceSpars() {
        for (Spar s : spars) {
            // Null positions mean the break has not happened yet. Landed crystals, including all
            // crust crystals, stay fixed.
            if (s.pos == null || s.landed) {
                continue;
            }
            s.prev = s.pos;
            // Drift toward a ring around the target while falling to the floor.
            Vec3 flat = new Vec3(s.pos.x - targetCenter.x, 0.0, s.pos.z - targetCenter.z);
            double here = flat.length();
            // A crystal exactly above the target centre has no radial direction, so its seed is
            // used as an angle for a stable fallback.
            Vec3 out = here < 1.0e-4 ? new Vec3(Math.cos(s.seed), 0.0, Math.sin(s.seed)) : flat.scale(1.0 / here);
            // Bits 3–5 of the seed pick one of eight ring radii from 0.5 to 0.9 body spans.
            double want = bodySpan() * (0.5 + ((s.seed >>> 3) & 7) / 7.0 * 0.4);
            // The radial pull is clamped to −0.020..0.030 per tick. With span 1, want 0.9 and here
            // 0.2, the raw pull of 0.042 is capped at 0.03.
            s.vel = s.vel.add(out.scale(Math.max(-0.020, Math.min(0.030, (want - here) * 0.06))));
            // Gravity of 0.035 per tick and 3% damping, so the fall speed approaches a limit
            // instead of growing forever.
            s.vel = s.vel.add(0.0, -0.035, 0.0).scale(0.97);
            s.pos = s.pos.add(s.vel);
            // Clamps to just above the floor and freezes the crystal there.
            if (s.pos.y <= floorY + 0.06) {
                s.pos = new Vec3(s.pos.x, floorY + 0.06, s.pos.z);
                s.landed = true;
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderLip(buffer, cam, t);
        renderFoam(buffer, cam, camLeft, camUp, t);
        renderBurns(buffer, cam, camLeft, camUp, t);

        if (breakGlow > 0.03f) {
            // spread grows as the glow decays, so the camera-facing ring and the floor ring widen
            // while they fade.
            float spread = 1f - breakGlow;
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
                    (float) (bodySpan() * (0.5 + spread * 1.8)), (float) (bodySpan() * 0.08), FOAM,
                    0.55f * breakGlow * fade, 22);
            FxGeometry.ring(buffer, cam, targetCenter.x, floorY + 0.05, targetCenter.z,
                    (float) (bodySpan() * (0.6 + spread * 1.6)), 0.22f, SHEEN, 0.4f * breakGlow * fade, 26);
        }
    }

    // A foam lip ringing the front of the mass, with a faint disc inside it.
    // Dropped once the mass breaks.
    private void renderLip(VertexConsumer buffer, Vec3 cam, float t) {
        if (broke || dying) {
            return;
        }
        // Fades in over the first 4 ticks; t is the tick plus partial tick.
        float on = Math.min(1f, t / 4f);
        Vec3 c = massAt(t);
        float r = massR() * (t <= gatherEnd ? Math.min(1f, t / gatherEnd) : 1f);
        Vec3[] f = planeOf(dir);
        float tube = r * 0.11f;

        // The lip sits 0.45 r in front of the mass centre, on a circle of 0.92 r in the plane
        // perpendicular to dir.
        Vec3 lipCentre = c.add(dir.scale(r * 0.45));
        {
            Vec3 prev = lipCentre.add(f[0].scale(r * 0.92));
            for (int i = 1; i <= LIP_SEGMENTS; i++) {
                // One sixteenth of a full turn, so the last segment (i = 16) returns to the
                // starting point and closes the loop.
                double a = 0.39269908169872414 * i;
                Vec3 next = lipCentre
                                .add(f[0].scale(Math.cos(a) * r * 0.92))
                                .add(f[1].scale(Math.sin(a) * r * 0.92));
                FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, LIP_SIDES,
                        SHEEN, FOAM, 0.55f * on * fade, 0.8f * on * fade);
                prev = next;
            }
            FxGeometry.disc(buffer, cam, lipCentre, dir, r * 0.75f, 12,
                    SHEEN, SEA, 0.16f * on * fade, 0.05f * on * fade);
        }
    }

    // Foam crests sweeping down the target's body after the break.
    private void renderFoam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!broke || dying) {
            return;
        }
        float run = sheetRun(t);
        if (run <= 0f || run >= 1f) {
            return;
        }
        // Crests fade out as they descend.
        float a = (1f - run) * fade;
        for (int i = 0; i < SHEETS; i++) {
            // The crest latitude runs from 1.05 near the top to −1.05 near the bottom as run goes
            // from 0 to 1.
            double lat = 1.05 - 2.1 * run;
            Vec3 p0 = skinPoint(targetBox, sheetYaw[i] - 0.22, lat, 1.05);
            Vec3 p1 = skinPoint(targetBox, sheetYaw[i] + 0.22, lat, 1.05);
            FxGeometry.segment(buffer, cam, camLeft, camUp, p0, p1, (float) (bodySpan() * 0.05), FOAM, 0.7f * a);
        }
    }

    // Burning wounds on the target's skin; they fade out as the salt dries.
    private void renderBurns(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (wounds.isEmpty()) {
            return;
        }
        for (Wound w : wounds) {
            // Before drying, heat ramps to full over 3 ticks after breakAt. After drying, it
            // follows w.burn from drip.
            float heat = dried ? w.burn : Math.min(1f, (t - breakAt) / 3f);
            if (heat <= 0.03f) {
                continue;
            }
            Vec3 at = woundAt(w);
            float r = (float) (bodySpan() * 0.16);
            // The ring radius pulses by ±35% with a per-wound phase from the seed, so the wounds
            // do not throb in unison.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at.add(w.out.scale(r * 0.2)),
                    r * (1f + 0.35f * (float) Math.sin(t * 0.5 + (w.seed % 5))),
                    r * 0.16f, BURN, 0.75f * heat * fade, 14);
            // A cone, full radius at the skin and zero at the tip, points 1.5 r outward.
            FxGeometry.cylinder(buffer, cam, at, at.add(w.out.scale(r * 1.5)),
                    r * 0.35f, 0f, 8, BURN, BURN_RIM, 0.65f * heat * fade, 0f);
            FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 0.8f,
                    BURN, BURN_RIM, 0.30f * heat * fade, 10);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderMass(fog, cam, t);
        renderSheets(fog, cam, camLeft, camUp, t);
        renderSpars(fog, cam, t);
    }

    // The water mass, with a tapering tail once it is thrown.
    private void renderMass(VertexConsumer fog, Vec3 cam, float t) {
        if (broke || dying) {
            return;
        }
        Vec3 c = massAt(t);
        // The mass grows linearly to full radius by gatherEnd and stays full while thrown.
        float grow = t <= gatherEnd ? Math.min(1f, t / gatherEnd) : 1f;
        float r = massR() * grow;
        FxGeometry.sphereBand(fog, cam, c, dir, r, -POLE, POLE, WATER_RINGS, WATER_SIDES,
                SEA_DEEP, SEA, 0.50f * fade, 0.62f * fade);
        if (t > gatherEnd) {
            // The tail stretches out behind the thrown mass.
            float stretch = Math.min(1f, (t - gatherEnd) / 4f);
            // The tail reaches full length 4 ticks after the throw, from 0.8 r to 2.3 r behind the
            // centre, and tapers to 0.15 r.
            Vec3 tail = c.subtract(dir.scale(r * (0.8 + 1.5 * stretch)));
            FxGeometry.cylinder(fog, cam, c, tail, r * 0.85f, r * 0.15f, WATER_SIDES,
                    SEA, SEA_DEEP, 0.45f * fade, 0f);
        }
    }

    // Water sheets run down the target's body after the break.
    private void renderSheets(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!broke || dying) {
            return;
        }
        float run = sheetRun(t);
        if (run <= 0f) {
            return;
        }
        // Returning when alpha is small skips building the ribbons once the sheets are nearly
        // gone.
        float a = Math.max(0f, 1f - run) * fade;
        if (a <= 0.02f) {
            return;
        }
        Vec3[] pts = new Vec3[SHEET_POINTS];
        float w = (float) (bodySpan() * 0.20);
        for (int i = 0; i < SHEETS; i++) {
            double top = 1.15;
            // The ribbon's top stays at lat 1.15 while its bottom runs down with run, so each
            // sheet lengthens down the body.
            double bottom = 1.15 - 2.3 * run;
            for (int j = 0; j < SHEET_POINTS; j++) {
                double lat = top + (bottom - top) * j / (SHEET_POINTS - 1);
                // A latitude-dependent yaw sway, offset per sheet by i, makes each sheet wander
                // instead of running straight down.
                pts[j] = skinPoint(targetBox, sheetYaw[i] + Math.sin(lat * 2.0 + i) * 0.1, lat, 1.04);
            }
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, w * 0.5f, w, SEA, SEA_DEEP, 0.45f * a, 0.6f * a);
        }
    }

    private float sheetRun(float t) {
        if (!broke) {
            return 0f;
        }
        // The divisor adds 4 ticks past dryAt, so run reaches 1 four ticks after drying starts.
        // With breakAt 28 and dryAt 38, t = 35 gives 7/14 = 0.5.
        return Math.max(0f, (t - breakAt) / Math.max(1, dryAt - breakAt + 4));
    }

    private void renderSpars(VertexConsumer fog, Vec3 cam, float t) {
        if (!broke) {
            // Before the break the crystals sit inside the mass.
            if (dying) {
                return;
            }
            float grow = t <= gatherEnd ? Math.min(1f, t / gatherEnd) : 1f;
            if (grow <= 0.05f) {
                return;
            }
            Vec3 c = massAt(t);
            // The crystals turn slowly around the vertical axis.
            double turn = t * 0.045;
            double cs = Math.cos(turn);
            double sn = Math.sin(turn);
            for (Spar s : spars) {
                Vec3 local = new Vec3(s.local.x * cs - s.local.z * sn, s.local.y,
                        s.local.x * sn + s.local.z * cs);
                Vec3 at = c.add(local.scale(massR() * grow));
                Vec3 tip = at.add(s.axis.scale(s.size * 2.2 * grow));
                FxGeometry.shard(fog, cam, at, tip, s.size * 0.7f * grow, SALT, FOAM, 0.7f * grow * fade);
            }
            return;
        }
        // Drying goes from 0 at dryAt to 1 at moveEnd and sets both crystal colours.
        float drying = dried ? Math.min(1f, (t - dryAt) / Math.max(1, moveEnd - dryAt)) : 0f;
        int shell = FxGeometry.lerpColor(SALT, DRY, drying);
        if (dried) {
            FxGeometry.ring(fog, cam, targetCenter.x, floorY + 0.02, targetCenter.z,
                    (float) (bodySpan() * 0.7), 0.1f, DRY, 0.25f * fade, 30);
        }
        // t minus age is the partial tick, clamped to 0..1, and used to interpolate moving
        // crystals between their last two tick positions.
        float pt = Math.max(0f, Math.min(1f, t - age));
        for (int i = 0; i < spars.size(); i++) {
            Spar s = spars.get(i);
            if (s.pos == null) {
                continue;
            }
            Vec3 at = s.landed ? s.pos : s.prev.lerp(s.pos, pt);
            Vec3 axis = s.axis;
            // Crust crystals are re-placed on their wound every frame, offset by their original
            // local layout and pointing outward, so they follow the target.
            if (i < WOUNDS * CRUST_SPARS && i / CRUST_SPARS < wounds.size()) {
                Wound w = wounds.get(i / CRUST_SPARS);
                at = woundAt(w).add(s.local.scale(bodySpan() * 0.1));
                axis = w.out;
            }
            Vec3 tip = at.add(axis.scale(s.size * 2.4));
            // Keeps a tip from dipping below the floor, for example on landed crystals whose axis
            // points down.
            if (tip.y < floorY + 0.03) {
                tip = new Vec3(tip.x, floorY + 0.03, tip.z);
            }
            // The crystals fade from white to dry grey as the salt dries.
            FxGeometry.shard(fog, cam, at, tip, s.size * 0.7f, shell,
                    FxGeometry.lerpColor(BURN, DRY, drying), 0.8f * fade);
        }
    }

    private static Vec3[] planeOf(Vec3 axis) {
        Vec3 up = axis.lengthSqr() < 1.0e-9 ? UP : axis.normalize();
        // When the axis is nearly vertical, the cross product with UP would be tiny, so the X axis
        // is used as the reference instead. The two returned vectors are unit length and
        // perpendicular to the axis and to each other.
        Vec3 ref = Math.abs(up.y) < 0.9 ? UP : new Vec3(1.0, 0.0, 0.0);
        Vec3 u = up.cross(ref).normalize();
        return new Vec3[] {u, up.cross(u).normalize()};
    }
}
