/*
 * Plays a three-phase grass effect driven by the tick count: formation for ages 1 to 12, flight
 * for ages 13 to 25, then the impact burst and a fade. onTick advances the shared state (orb,
 * trail, spurs, spin, glow) and spawns particles and sounds. renderCore reads that state each
 * frame to draw the geometry. thrown and burst are one-shot latches that mark each phase change.
 * After impact, glow decays by 0.87 per tick, and the burst stops drawing once glow falls to 0.03,
 * about 25 ticks later.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Energy Ball. Leaves breathe in around the cupped hands, the
 * green globe thrums, then the round is thrown: a fast, leaf-stippled shot
 * arcing to the impact. On contact the globe blooms into a small grass husk
 * that sprouts a ring of grass blades and a burst of grass leaves.
 */
final class EnergyBallFx extends AbstractMoveFx {

    private static final int LEAF = 0xFF8CE85A;
    private static final int VERDANT = 0xFF2FA34A;
    private static final int LIME = 0xFFD8FF7A;
    private static final int SEED = 0xFFFFF3B0;
    private static final int MOSS = 0xFF2A3A22;

    /**
     * Formation runs while age is at most FORM_TICKS, and flight takes FLIGHT_TICKS more, so
     * impact lands at age 26.
     */
    private static final int FORM_TICKS = 12;
    private static final int FLIGHT_TICKS = 14;
    private static final int BLADES = 5;
    private static final int SHOOTS = 6;

    /**
     * Holds orb positions with the newest first, capped at 10 during flight, for the ribbon and
     * tapered tube.
     */
    private final Deque<Vec3> trail = new ArrayDeque<>();
    /**
     * Filled once at impact with 8 unit directions that renderCore stretches into flung leaves.
     */
    private final List<Vec3> spurs = new ArrayList<>();
    /**
     * Starts at source so it holds a position before the first formation tick sets it.
     */
    private Vec3 orb;
    /**
     * Frozen on the first flight tick so the arc starts exactly where formation left the orb.
     */
    private Vec3 launch;
    private float spin;
    private boolean thrown, burst;
    private float glow;

    EnergyBallFx(Vec3 source, Entity target, Vec3 targetFallback, float strength, int ticks) {
        super(source, target, targetFallback, strength, ticks);
        orb = source;
    }

    private Vec3 formPoint() {
        // Sits 0.4 scale ahead along dir and 0.25 scale below source, then goes through orbAnchor.
        return orbAnchor(source.add(dir.scale(0.4 * scale)).subtract(0, 0.25 * scale, 0));
    }

    /**
     * Returns -1 during formation, otherwise the clamped flight fraction; for example, age 19
     * gives 7/14 = 0.5.
     */
    private float flight() {
        if (age <= FORM_TICKS) return -1f;
        return Math.min(1f, (age - FORM_TICKS) / (float) FLIGHT_TICKS);
    }

    @Override
    protected void onTick() {
        if (age <= FORM_TICKS) cupSelf(0.7f);
        // Fires once, on the last formation tick, just before the throw.
        if (age == FORM_TICKS) thrustSelf(0f);

        if (age == 1) {
            sound(source, SoundEvents.CHORUS_FLOWER_GROW, 0.7f, 1.3f);
            sound(source, SoundEvents.AZALEA_LEAVES_BREAK, 0.5f, 0.8f);
        }

        if (age <= FORM_TICKS) { // cradle a growing green orb
            float p = age / (float) FORM_TICKS;
            orb = formPoint();
            spin += 0.2f;
            for (int i = 0; i < 3; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2.0;
                // The spawn radius shrinks as the orb grows, from about 1.41 scale at age 1 to 0.4
                // scale at age 12. Motes move inward at 0.11 plus a 0.04 sideways swirl, so leaves
                // spiral into the hands.
                Vec3 out = aroundAim(ang).add(jitter(0.3)).normalize()
                        .scale((1.5 - p * 1.1) * scale);
                mote(orb.add(out), out.normalize().scale(-0.11).add(aroundAim(ang + 1.4).scale(0.04)), 9,
                        0.05f * scale, rnd.nextBoolean() ? LEAF : LIME, VERDANT, 0f, 0.96f);
            }
            // Returning here keeps the throw and impact logic from running during formation.
            return;
        }

        // Runs once, at age 13, capturing launch before the orb is first moved along the arc.
        if (!thrown) {
            thrown = true;
            launch = orb;
            sound(source, SoundEvents.BREEZE_SHOOT, 0.7f, 0.85f);
            sound(source, SoundEvents.BAMBOO_BREAK, 0.4f, 1.3f);
        }

        float p = flight();
        if (p < 1f) { // thrown globe arcing to the impact
            spin += 0.35f;
            Vec3 from = (launch != null) ? launch : formPoint();
            // sin(p·π) is zero at both ends and peaks at p = 0.5, so the midpoint is raised 0.55
            // scale while launch and impact stay on the straight line.
            double arc = Math.sin(p * Math.PI) * 0.55 * scale;
            orb = from.add(impactPoint.subtract(from).scale(p)).add(0, arc, 0);
            trail.addFirst(orb);
            while (trail.size() > 10) trail.removeLast();
            for (int i = 0; i < 2; i++) {
                mote(orb.add(jitter(0.15 * scale)), dir.scale(-0.03).add(jitter(0.02)),
                        18 + rnd.nextInt(10), 0.04f * scale, LIME, LEAF, 0.002f, 0.98f);
            }
            return;
        }

        // Reached first at age 26, when flight() returns 1. The latch stops sounds, spurs and
        // particle bursts from repeating on later ticks.
        if (!burst) { // impact: spurs, scattered leaves and moss dust
            burst = true;
            glow = 1f;
            // Snaps the orb to the impact so nothing is left at the last arc point.
            orb = impactPoint;
            sound(impactPoint, SoundEvents.MOSS_BREAK, 1f, 0.7f);
            sound(impactPoint, SoundEvents.FIREWORK_ROCKET_BLAST, 0.7f, 0.9f);
            sound(impactPoint, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.6f, 0.6f);
            traumaNear(0.2f, 22.0);
            strikeTarget(0.9f, React.CRUMPLE);

            for (int i = 0; i < 8; i++) {
                // Adding dir·0.3 before normalizing biases the flung leaves forward along the
                // shot.
                spurs.add(aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.5))
                        .add(dir.scale(0.3)).normalize());
            }
            for (int i = 0; i < 24; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = aroundAim(ang).add(jitter(0.6)).normalize();
                // Outward speeds range from 0.12 to 0.36, plus 0.08 upward, so the leaves pop up
                // and out.
                mote(impactPoint, out.scale(0.12 + rnd.nextDouble() * 0.24).add(0, 0.08, 0),
                        18 + rnd.nextInt(14), 0.07f * scale,
                        rnd.nextBoolean() ? LEAF : SEED, VERDANT, 0.010f, 0.96f);
            }
            for (int i = 0; i < 10; i++) {
                puff(impactPoint.add(jitter(0.4)), jitter(0.03).add(0, 0.01, 0), 28 + rnd.nextInt(12), 0.34f,
                        0.035f, MOSS, 0.3f);
            }
        }
        // Runs on every even age from the impact tick onward.
        if (age % 2 == 0) mote(onTargetBody().add(0, 0.4, 0), jitter(0.02), 24,
                0.04f * scale, LIME, LEAF, 0.003f, 0.985f);
        // The burst tick already applies this decay, so the first rendered glow is 0.87.
        glow *= 0.87f;
    }

    @Override
    protected void renderCore(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float frame) {
        // The globe shows through formation and flight and is hidden from impact on or while
        // dying.
        if (!burst && !dying) {
            // the cradled green globe with a spinning ring of grass blades
            float grow = age <= FORM_TICKS ? age / (float) FORM_TICKS : 1f;
            // The radius grows from 0.15 to 0.4 scale; for example, age 6 gives grow 0.5 and r =
            // 0.275 scale.
            float r = (0.15f + 0.25f * grow) * scale;
            FxGeometry.sphereBand(c, cam, orb, new Vec3(0, 1, 0), r * 1.35f,
                    (float) -Math.PI / 2, (float) Math.PI / 2, 4, 10, VERDANT, LEAF, 0.2f * grow * fade,
                    0.3f * grow * fade);
            FxGeometry.sphereBand(c, cam, orb, new Vec3(0, 1, 0), r * 0.72f,
                    (float) -Math.PI / 2, (float) Math.PI / 2, 3, 10, SEED, LIME, 0.75f * grow * fade,
                    0.85f * grow * fade);
            FxGeometry.puff(c, cam, left, up, orb.x, orb.y, orb.z, r * 2f, VERDANT, LEAF, 0.4f * grow * fade, 12);
            FxGeometry.puff(c, cam, left, up, orb.x, orb.y, orb.z, r * 0.9f, SEED, LIME, 0.8f * grow * fade, 12);
            for (int i = 0; i < BLADES; i++) {
                // Blades are spaced 2π/5 apart and offset by spin, which grows 0.2 per formation
                // tick and 0.35 per flight tick, so the ring turns.
                double ang = spin + i * (Math.PI * 2.0 / BLADES);
                Vec3 ring = aroundAim(ang);
                Vec3 spread = aroundAim(ang + 1.1);
                Vec3 base = orb.add(ring.scale(r * 1.1));
                Vec3 tip = base.add(ring.scale(0.35 * scale * grow))
                        .add(spread.scale(0.12 * scale));
                // Two shards offset ±0.06 scale around the tip form a forked blade, and the spike
                // runs down its centre.
                FxGeometry.shard(c, cam, base, tip.add(spread.scale(0.06 * scale)),
                        0.13f * scale * grow, VERDANT, LEAF, 0.55f * grow * fade);
                FxGeometry.shard(c, cam, base, tip.subtract(spread.scale(0.06 * scale)),
                        0.13f * scale * grow, VERDANT, LEAF, 0.55f * grow * fade);
                FxGeometry.spike(c, cam, left, up, base, tip, 0.05f * scale * grow,
                        LEAF, LIME, 0.75f * grow * fade);
            }
        }

        // the thrown green globe and its grass-dust ribbon
        if (!trail.isEmpty() && !burst) {
            FxGeometry.ribbon(c, cam, left, up, trail.toArray(new Vec3[0]),
                    0.28f * scale, 0.02f * scale, LEAF, VERDANT, 0.2f * fade, 0f);
            Vec3 prev = null;
            int i = 0;
            for (Vec3 p : trail) {
                if (prev != null) {
                    // i counts from the newest point, so thickness tapers toward older points;
                    // with 10 points, the first segment goes from 1 to 0.9 and the last from 0.2
                    // to 0.1.
                    float f0 = 1f - (i - 1) / (float) trail.size();
                    float f = 1f - i / (float) trail.size();
                    FxGeometry.cylinder(c, cam, prev, p, 0.14f * scale * f0,
                            0.14f * scale * f, 6, LEAF, VERDANT, 0.2f * f0 * fade, 0.1f * f * fade);
                    FxGeometry.segment(c, cam, left, up, prev, p, 0.18f * scale * f,
                            LEAF, 0.3f * f * fade);
                }
                prev = p;
                i++;
            }
        }

        // the grass burst: a sprouting husk, blade ring, flash and bloom
        if (glow > 0.03f) {
            // As glow falls, the husk widens from 0.45 toward 1.55 scale, and part pushes its
            // halves up to 0.5 apart along dir.
            float husk = (0.45f + (1f - glow) * 1.1f) * scale;
            double part = (1f - glow) * 0.5;
            // The front half-sphere moves forward and the back half moves back, so the husk splits
            // open.
            FxGeometry.sphereBand(c, cam, impactPoint.add(dir.scale(part)), dir,
                    husk, 0, (float) Math.PI / 2, 4, 12, VERDANT, LIME, 0.26f * glow * fade, 0.38f * glow * fade);
            FxGeometry.sphereBand(c, cam, impactPoint.subtract(dir.scale(part)), dir,
                    husk, (float) -Math.PI / 2, 0, 4, 12, VERDANT, LIME, 0.38f * glow * fade, 0.26f * glow * fade);
            Vec3 soil = ground();
            float sprout = (0.6f + (1f - glow) * 1.4f) * scale;
            for (int i = 0; i < SHOOTS; i++) {
                // Shoots are evenly spaced and offset by spin·0.1, which stays fixed after impact
                // because spin only changes before it.
                double a = i * (Math.PI * 2.0 / SHOOTS) + spin * 0.1;
                Vec3 root = soil.add(Math.cos(a) * sprout, 0.02, Math.sin(a) * sprout);
                Vec3 crown = root.add(Math.cos(a) * 0.18 * scale,
                        (0.55 + 0.35 * Math.sin(a * 3)) * scale * glow, Math.sin(a) * 0.18 * scale);
                FxGeometry.cylinder(c, cam, root, crown, 0.07f * scale * glow, 0.03f * scale,
                        5, VERDANT, LEAF, 0.6f * glow * fade, 0.45f * glow * fade);
                // a + 1.57 is roughly a quarter turn, so the two leaves point across the ring
                // direction, tilted upward.
                Vec3 out = new Vec3(Math.cos(a + 1.57), 0.35, Math.sin(a + 1.57)).normalize();
                FxGeometry.shard(c, cam, crown, crown.add(out.scale(0.34 * scale)),
                        0.09f * scale * glow, LEAF, LIME, 0.65f * glow * fade);
                FxGeometry.shard(c, cam, crown, crown.subtract(out.scale(0.34 * scale)),
                        0.09f * scale * glow, LEAF, LIME, 0.65f * glow * fade);
            }
            FxGeometry.starBurst(c, cam, left, up, impactPoint.x, impactPoint.y, impactPoint.z,
                    0.30f * scale * glow, 0.06f * scale, 6, LIME, SEED, 0.3f * glow * fade, frame * 0.2f);
            for (Vec3 d : spurs) { // leaves flung from the impact
                // Spur length grows from 0.5 to 1.7 scale as glow decays.
                Vec3 tip = impactPoint.add(d.scale((0.5 + (1f - glow) * 1.2) * scale));
                FxGeometry.shard(c, cam, impactPoint, tip, 0.15f * scale * glow, VERDANT, LEAF, 0.5f * glow * fade);
                FxGeometry.spike(c, cam, left, up, impactPoint, tip, 0.06f * scale * glow,
                        VERDANT, LEAF, 0.7f * glow * fade);
            }
            Vec3 g = ground();
            // The ground ring expands from 0.8 to 3.0 scale while its alpha fades with glow.
            FxGeometry.ring(c, cam, g.x, g.y + 0.04, g.z, (0.8f + (1f - glow) * 2.2f) * scale,
                    0.30f * scale, VERDANT, 0.45f * glow * fade, 24);
        }
    }
}
