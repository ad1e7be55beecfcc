package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Zing Zap: the caster gathers charge at its shoulder while lightning crawlers climb
 * its body, braces and throws, then the hit ruptures on the target so it convulses,
 * current forks arc out past it onto the floor, and staggered electric micro-clicks
 * fade out at the shoulder.
 */
final class ZingZapFx extends AbstractMoveFx {

    // zing reactive zap palette
    private static final int WHITE = 0xFFFFFFFF;
    private static final int CORE = 0xFFFFFDE0;
    private static final int VOLT = 0xFFFFE23A;
    private static final int AMBER = 0xFFFFB020;
    private static final int FORK = 0xFFB483FF;
    private static final int DEEP_VIOLET = 0xFF5E2FD0;
    private static final int SCORCH = 0xFF17130E;

    // electric micro-clicks: short, pitched-down, staggered arcs
    private static final int CLICK_PERIOD = 3;
    private static final int CLICK_LIFE = 7;

    private static final int GATHER_END = 12;
    private static final int CHARGE_END = 20;
    private static final int FLASH_END = 30;
    private static final int COOL_END = 44;

    private static final float POLE = 1.5708f;
    private static final float SHOULDER_HEIGHT = 0.72f;

    // lightning crawlers climb the caster's body, hip -> shoulder
    private static final int CRAWLERS = 10;
    private static final float CRAWL_STAGGER = 0.6f;
    private static final float CRAWL_SPAN = 0.12f;
    private static final double CRAWL_MIN = 0.25;
    private static final double CRAWL_MAX = 0.45;

    // plasma core swells on the shoulder, then compresses to pop when The Flow arrives
    private static final float[] CRUST_SHELLS = {0.30f, 0.50f, 0.72f};

    // current forks spread from over the struck surface
    private static final int EXIT_FORKS = 7;

    private static final int MAX_CLICKS = 4;

    private final Entity user; // the player's body: the lightning's origin point

    private static final class Fork { Vec3 foot; long seed; float reach; }

    private static final class Click {
        int born;
        long seed;
        float power;
    }

    private final double[] hipYaw = new double[CRAWLERS]; // crawler launch yaws (body frame)
    private final double[] hipHeight = new double[CRAWLERS]; // crawler launch heights (as a body fraction)

    // per-target resolved effect (built at the Flow moment)
    private final List<Fork> forks = new ArrayList<>();
    private final List<Click> clicks = new ArrayList<>();
    private final double floorY; // lowest point of the target at cast time

    private float knot, flash, sealed;
    private boolean sparked, ran, discharged, exited;
    private int clickIndex;
    private double exitDepth;

    ZingZapFx(Vec3 source, Entity user, Entity target,
              Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Captured once at cast time; later movement of the target does not move the fork roots.
        this.floorY = targetBox.minY; // forks root on the lowest point of the struck surface

        // Fixed seed: every cast gets the same crawler launch yaws and heights, so the climb
        // pattern is identical each time and does not vary between casts.
        Random seeded = new Random(7710L);
        for (int i = 0; i < CRAWLERS; i++) {
            hipYaw[i] = seeded.nextDouble() * Math.PI * 2;
            // Launch heights fall in 0.10..0.45 of body height, always below the 0.72 shoulder, so
            // every crawler climbs.
            hipHeight[i] = 0.10 + seeded.nextDouble() * 0.35;
        }
    }

    private AABB body() {
        // the player's drawn box, or a box around the source once the player is gone
        return (user == null || user.isRemoved())
                ? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5))
                : drawnBox(user);
    }

    /** yaw of the shoulder node: forward along the strike direction, offset to one side */
    private double shoulderYaw() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A strike aimed straight up or down has no horizontal part; fall back to +X so normalize
        // never divides by zero.
        flat = flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        Vec3 side = new Vec3(-flat.z, 0, flat.x);
        // Adds 0.55 of the sideways axis to the forward direction, so the node sits about 29
        // degrees off the strike line (atan 0.55) rather than dead ahead.
        Vec3 off = flat.add(side.scale(0.55));
        return Math.atan2(off.z, off.x);
    }

    /** the charge node on the body's shoulder, turned toward the strike */
    private Vec3 node(AABB box) {
        // Pushes the node out past the body's side, at least 0.55 blocks even for a thin box.
        double reach = Math.max(0.55, Math.max(box.getXsize(), box.getZsize()) * 0.55);
        double yaw = shoulderYaw();
        return new Vec3(box.getCenter().x, box.minY + box.getYsize() * SHOULDER_HEIGHT, box.getCenter().z)
                .add(Math.cos(yaw) * reach, 0, Math.sin(yaw) * reach);
    }

    private float knotRadius(AABB box) {
        return (float) Math.max(0.22, Math.max(box.getXsize(), box.getZsize()) * 0.22);
    }

    private Vec3 hullAt(AABB box, double yaw, double heightFrac) {
        // 0.52 of the widest side keeps crawler points just outside the box surface.
        double reach = Math.max(box.getXsize(), box.getZsize()) * 0.52;
        return new Vec3(box.getCenter().x, box.minY + box.getYsize() * heightFrac, box.getCenter().z)
                .add(Math.cos(yaw) * reach, 0, Math.sin(yaw) * reach);
    }

    private static double lerpYaw(double from, double to, double k) {
        // Wraps the yaw difference into -PI..PI so a crawler takes the short way round the body
        // instead of spinning almost a full turn.
        double d = to - from;
        while (d > Math.PI) d -= Math.PI * 2;
        while (d < -Math.PI) d += Math.PI * 2;
        return from + d * k;
    }

    /** each crawler's personal march progress, staggered so they rise one after another */
    private float march(int i, float t) {
        // Crawler i starts i * 0.6 ticks late and takes GATHER_END ticks to reach 1; with 10
        // crawlers the last one starts at 5.4 and is only about 0.55 of the way up at tick 12,
        // when gathering ends.
        return Math.max(0f, Math.min(1f, (t - i * CRAWL_STAGGER) / GATHER_END));
    }

    /** a crawler's position: traverses the body hull and ends at the shoulder node */
    private Vec3 crawlAt(AABB box, int i, double m) {
        double yaw = lerpYaw(hipYaw[i], shoulderYaw(), m);
        double h = hipHeight[i] + (SHOULDER_HEIGHT - hipHeight[i]) * m;
        return hullAt(box, yaw, h);
    }

    @Override
    protected void onTick() {
        AABB box = body();
        Vec3 n = node(box);

        // Phases by age: gather through GATHER_END, brace until CHARGE_END, a single discharge
        // tick, ten ticks of lingering sparks, then clicks until COOL_END.
        if (age <= GATHER_END) {
            knot = Math.min(1, knot + 1f / GATHER_END);
            gatherSelf(0.6f);
            // The flags make each one-shot sound or motion fire once, even though its branch runs
            // on several ticks.
            if (!sparked) {
                sparked = true;
                sound(n, SoundEvents.BEACON_ACTIVATE, 0.55f, 1.6f);
                sound(n, SoundEvents.COPPER_BULB_TURN_ON, 0.8f, 0.7f);
            }
            if (age == 8) sound(n, SoundEvents.AMETHYST_BLOCK_PLACE, 0.5f, 1.8f);
            if (age % 2 == 0) {
                sound(n, SoundEvents.NOTE_BLOCK_BIT.value(), 0.30f, 1.0f + knot * 0.95f);
            }
            // flickers racing from the crawling hull points up into the shoulder node
            for (int i = 0; i < 4; i++) {
                int c = rnd.nextInt(CRAWLERS);
                Vec3 from = crawlAt(box, c, march(c, age));
                Vec3 pull = n.subtract(from);
                // A crawler already sitting on the node has no direction to pull along; skipping
                // it avoids normalizing a zero vector.
                if (pull.lengthSqr() < 1e-6) continue;
                mote(from, pull.normalize().scale(0.09 + rnd.nextDouble() * 0.06),
                        8 + rnd.nextInt(4), 0.06f * scale, VOLT, AMBER, -0.002f, 0.94f);
            }
        } else if (age < CHARGE_END) {
            knot = 1;
            sealed = Math.min(1, sealed + 0.25f);
            braceSelf(0.8f);
            if (!ran) {
                ran = true;
                thrustSelf(0);
                sound(n, SoundEvents.WIND_CHARGE_THROW, 0.8f, 1.3f);
                sound(n, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 1.5f);
            }
        } else if (!discharged) {
            // The Flow reaches it: rupture on the target, throw and convulse, arc forks out.
            discharged = true;
            flash = 1;
            sealed = 0;
            knot = 0.55f;
            strikeTarget(1.5f, React.CONVULSE);
            traumaNear(0.8f, 32);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 1.75f);
            sound(impactPoint, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0f, 0.95f);
            sound(impactPoint, SoundEvents.ANVIL_LAND, 0.6f, 2.0f);

            // Must run before the scorch puffs below, which iterate the forks it creates, and it
            // sets exited, which the barrel and fork drawing check.
            buildExit();
            // shock sheath + spray rupturing out of the struck surface
            for (int i = 0; i < 36; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.35)).normalize();
                mote(impactPoint, out.scale(0.30 + rnd.nextDouble() * 0.45).add(0, 0.1, 0),
                        12 + rnd.nextInt(10), 0.08f * scale,
                        rnd.nextBoolean() ? WHITE : VOLT, AMBER, 0.02f, 0.95f);
            }
            // charge pooling where each fork lands, then baking in
            for (Fork f : forks) {
                puff(f.foot.add(jitter(0.2)), new Vec3(0, 0.035, 0),
                        26, 0.3f, 0.045f, SCORCH, 0.3f);
            }
        } else if (age <= CHARGE_END + 10) {
            // lingering electric discharge over the struck body
            knot *= 0.86f;
            for (int i = 0; i < 2; i++) {
                mote(onTargetBody(), jitter(0.05).add(0, 0.04, 0), 10, 0.055f * scale,
                        VOLT, FORK, -0.002f, 0.93f);
            }
        } else if (age <= COOL_END) {
            // staggered rapid fire of quick electric micro-clicks, soft and pitched down
            if (age == FLASH_END + 1) sound(n, SoundEvents.FIRE_EXTINGUISH, 0.4f, 1.9f);
            // Fires on ticks 33, 36, 39 and 42 after FLASH_END, as counted from FLASH_END.
            if ((age - FLASH_END) % CLICK_PERIOD == 0) {
                // Power falls linearly over the 14 cool ticks, for example 1 - 3/14 ≈ 0.79 on the
                // first click; the floor of 0.12 keeps late clicks faintly visible.
                float power = 1f - (age - FLASH_END) / (float) (COOL_END - FLASH_END);
                Click c = new Click();
                c.born = age;
                // Multiplying the running index spreads the seeds apart, so consecutive clicks
                // pick different arc angles and bolt shapes.
                c.seed = (long) (++clickIndex) * 4409L;
                c.power = Math.max(0.12f, power);
                clicks.add(c);
                while (clicks.size() > MAX_CLICKS) clicks.remove(0);
                // each click-off sounds a hair flatter, dissolving into the sizzle
                sound(n, SoundEvents.NOTE_BLOCK_BIT.value(), 0.25f * c.power, 1.9f - 0.7f * (1f - c.power));
                mote(n.add(jitter(0.12)), jitter(0.05).add(0, 0.05, 0), 9,
                        0.05f * scale, VOLT, AMBER, -0.003f, 0.92f);
            }
        }

        // Runs every tick regardless of phase, so clicks expire CLICK_LIFE ticks after birth.
        clicks.removeIf(c -> age - c.born > CLICK_LIFE);
        // Decays 20% per tick; from 1 it drops below the 0.03 draw threshold after about 16 ticks.
        flash *= 0.8f;
    }

    private void buildExit() {
        // The exit lies at least 0.8 blocks past the impact along the strike direction, or 0.85 of
        // the target's average box size.
        exitDepth = Math.max(0.8, targetBox.getSize() * 0.85);
        exited = true;
        Vec3 exit = exitNow();
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        flat = flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        Vec3 side = new Vec3(-flat.z, 0, flat.x);
        double body = Math.max(0.9, targetBox.getSize());
        for (int i = 0; i < EXIT_FORKS; i++) {
            // a forward fan out past the struck body
            double spread = ((double) i / (EXIT_FORKS - 1) - 0.5) * 2.0; // -1..1
            // Outer forks run farther: run = body * 1.9 at the edges versus body * 1.2 in the
            // centre, plus up to 0.8 random.
            double run = body * (1.2 + Math.abs(spread) * 0.7) + rnd.nextDouble() * 0.8;
            Fork f = new Fork();
            f.foot = exit.add(flat.scale(run)).add(side.scale(spread * run * 0.75));
            // Pins every fork foot to the cast-time floor, just above it to avoid z-fighting with
            // the ground.
            f.foot = new Vec3(f.foot.x, floorY + 0.04, f.foot.z);
            f.seed = rnd.nextLong();
            f.reach = (float) (body * (0.35 + rnd.nextDouble() * 0.3));
            forks.add(f);
        }
    }

    private Vec3 exitNow() {
        Vec3 out = impactPoint.add(dir.scale(exitDepth));
        // Keeps the exit at least 0.45 above the floor, so a downward strike does not end the
        // barrel inside the ground.
        return new Vec3(out.x, Math.max(floorY + 0.45, out.y), out.z);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        AABB box = body();
        Vec3 n = node(box);
        float r = knotRadius(box);

        // 1) the plasma crust: nested shells swelling out of the shoulder, then popped by the Flow
        if (knot > 0.03f) {
            float glow = knot * fade;
            float base = (float) (Math.max(box.getXsize(), box.getZsize()) * 0.5);
            FxGeometry.sphereBand(buffer, cam, n, dir, base * CRUST_SHELLS[0],
                    -POLE, POLE, 3, 12, CORE, WHITE, 0.55f * glow, 0.85f * glow);
            FxGeometry.sphereBand(buffer, cam, n, dir, base * CRUST_SHELLS[1],
                    -POLE, POLE, 3, 12, VOLT, CORE, 0.35f * glow, 0.6f * glow);
            // The outer shell shrinks as charge builds, by up to 28% at knot = 1, so the crust
            // reads as compressing before the pop.
            FxGeometry.sphereBand(buffer, cam, n, dir, base * CRUST_SHELLS[2] * (1f - 0.28f * knot),
                    -POLE, POLE, 2, 12, VOLT, CORE, 0.22f * glow, 0.4f * glow);
        }

        // 2) lightning crawlers racing from the body to the shoulder, then converging
        if (!discharged && age <= GATHER_END && knot > 0.05f) {
            for (int i = 0; i < CRAWLERS; i++) {
                float m = march(i, t);
                if (m <= 0) continue;
                Vec3 a = crawlAt(box, i, m);
                Vec3 b = crawlAt(box, i, Math.min(1, m + CRAWL_SPAN));
                Vec3 run = b.subtract(a);
                double len = run.length();
                if (len < 1e-4) continue;
                // Clamps each visible bolt segment to 0.25..0.45 blocks so short bodies still show
                // a spark and tall ones do not stretch it.
                if (len > CRAWL_MAX) b = a.add(run.scale(CRAWL_MAX / len));
                else if (len < CRAWL_MIN) b = a.add(run.scale(CRAWL_MIN / len));
                // The seed changes every tick, so the bolt zigzag re-rolls each frame.
                FxGeometry.bolt(buffer, cam, camLeft, camUp, a, b, age * 977L + i * 31L,
                        0.035f * scale, i % 3 == 0 ? FORK : VOLT, 0.8f * knot * fade, 4);
            }
        }

        // 3) armoring charge bar braced forward, then discharged at the Flow
        if (sealed > 0.03f && !discharged) {
            float reach = (float) Math.max(0.9, box.getSize() * 0.75);
            Vec3 nose = n.add(dir.scale(reach));
            FxGeometry.cylinder(buffer, cam, n, nose, r * 0.35f, r * 1.3f, 10,
                    CORE, AMBER, 0.3f * sealed * fade, 0f);
            for (int i = 1; i <= 2; i++) {
                Vec3 ahead = n.add(dir.scale(r * 1.6 * i));
                FxGeometry.sphereBand(buffer, cam, ahead, dir, r * (1f + 0.35f * i),
                        -POLE, POLE, 2, 10, CORE, VOLT, 0.2f * sealed * fade / i, 0.1f * sealed * fade / i);
            }
        }

        // 4) THE FLOW: flash on the target, the rupture wall racing outward, and the
        // lightning barrel entering and exiting the far side
        if (flash > 0.03f) {
            float span = (float) Math.max(0.9, targetBox.getSize());
            // Pulled slightly back toward the caster so the flash disc does not overlap the
            // target's faces.
            FxGeometry.disc(buffer, cam, impactPoint.subtract(dir.scale(0.06)), dir,
                    span * (0.55f + 0.55f * (1f - flash)), 14, WHITE, VOLT, 0.85f * flash * fade, 0.2f * flash * fade);
            FxGeometry.sphereBand(buffer, cam, impactPoint, dir, span * (0.45f + 0.45f * (1f - flash)),
                    -0.5f, 0.5f, 2, 14, WHITE, VOLT, 0.75f * flash * fade, 0.4f * flash * fade);
            if (exited) {
                FxGeometry.cylinder(buffer, cam, impactPoint, exitNow(), span * 0.16f, span * 0.34f,
                        12, WHITE, FORK, 0.7f * flash * fade, 0.3f * flash * fade);
            }
            // charge ring racing outward from the impact
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
                    span * (0.7f + 2.6f * (1f - flash)), 0.16f * scale, CORE, 0.55f * flash * fade, 26);
            // the impact landing ring spreading on the floor, where the convulsing target stood
            FxGeometry.ring(buffer, cam, targetCenter.x, floorY + 0.04, targetCenter.z,
                    span * (0.8f + 2.0f * (1f - flash)), 0.28f, VOLT, 0.45f * flash * fade, 26);
        }

        // 5) every current fork crawls out from the exit point to its landing spot, then fades
        if (exited && !forks.isEmpty()) {
            // Forks fade linearly over the 10 ticks after CHARGE_END and stop drawing once live
            // drops to 0.02.
            float live = Math.max(0f, 1f - (age - CHARGE_END) / 10f);
            if (live > 0.02f) {
                Vec3 exit = exitNow();
                for (Fork f : forks) {
                    FxGeometry.bolt(buffer, cam, camLeft, camUp, exit, f.foot,
                            f.seed + age * 13L, 0.06f * scale, FORK, 0.8f * live * fade, 8);
                    // charged landing: a spreading violet ring + a small spark column
                    FxGeometry.ring(buffer, cam, f.foot.x, f.foot.y + 0.01, f.foot.z,
                            f.reach * (1f + 1.4f * (1f - live)), 0.14f, DEEP_VIOLET, 0.5f * live * fade, 16);
                    FxGeometry.shard(buffer, cam, f.foot, f.foot.add(0, f.reach * 1.2f * live, 0),
                            0.07f * scale, FORK, WHITE, 0.55f * live * fade);
                }
            }
        }

        // 6) staggered rapid-fire quick electric micro-clicks flicking off at the shoulder
        for (Click c : clicks) {
            // Uses the partial tick t for smooth fading.
            float k = Math.max(0f, 1f - (t - c.born) / CLICK_LIFE);
            if (k <= 0.02f) continue;
            // a spark arc across the shoulder plus a tiny camera-facing crackle ring
            Vec3 a = n.add(aroundAim(c.seed % 7).scale(r * 1.3));
            Vec3 b = n.subtract(aroundAim(c.seed % 7).scale(r * 1.3));
            FxGeometry.bolt(buffer, cam, camLeft, camUp, a, b, c.seed + age,
                    0.03f * scale, VOLT, 0.8f * k * c.power * fade, 4);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, n, r * (1.2f + 2.2f * (1f - k)) * c.power,
                    0.06f * scale, CORE, 0.45f * k * c.power * fade, 16);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is scorched until the discharge builds the forks.
        if (forks.isEmpty()) return;
        // the standing scorched zones where each fork baked in
        for (Fork f : forks) {
            FxGeometry.ring(fog, cam, f.foot.x, f.foot.y, f.foot.z, f.reach * 0.9f,
                    0.22f, SCORCH, 0.55f * fade, 14);
        }
    }
}
