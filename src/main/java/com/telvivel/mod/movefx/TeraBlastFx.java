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
 * Tera Blast: the user draws light into a crown of crystal facets, condenses
 * it into a node above the crown, looses a beam, and afterwards the facets
 * break off as shards that fall to the ground.
 * <p>Phase lattice (bound to the duration): <b>crown</b> — six hexagonally
 * spread facets spring up around the caster and take on the tera hue;
 * <b>focus</b> — the facets lay over toward the node as it condenses;
 * <b>beam</b> — the fired beam (hex prism, bright core, turning sections)
 * reaches the target with a landing burst; <b>shed</b> — the crown separates
 * into shards that fall and fade out.
 */
final class TeraBlastFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF, CORE = 0xFFFFF6FF;
    private static final int GLASS = 0xFFD8E4F2, UNLIT = 0xFF8C96A8;
    /** Candidate tera hues; one is picked at random per blast. */
    private static final int[] TERA_HUES = {
            0xFFFF3B4E, 0xFFFF8A1F, 0xFFFFE24A, 0xFF5CE85C,
            0xFF3FC8FF, 0xFF4C6BFF, 0xFFB45CFF, 0xFFFF6FD0};
    /** Prism tints for hull edges and beam cords, cycled per face/strut. */
    private static final int[] EDGE_PRISM = {0xFFFF9BB8, 0xFFFFD08A, 0xFFB8FF9B, 0xFF9BE8FF, 0xFFB2A8FF, 0xFFFFB0EC};

    /* Nominal schedule on a 54-tick blast; {@link #beat(int)} stretches it. */
    private static final int NOMINAL = 54;
    private static final int CROWN_END_N = 18;   // facets risen
    private static final int FOCUS_END_N = 30;   // node condensed
    private static final int FIRE_N = 30;        // beam fires
    private static final int LAND_N = 34;        // beam reaches the target
    private static final int BEAM_END_N = 42;    // beam finished
    private static final int SHED_END_N = 54;    // shards fully faded

    /** Crystal hull: these six evenly spread facets ARE the crown. */
    private static final int FACETS = 6;
    /** Ticks each facet takes to rise into a standing shard. */
    private static final int FACET_RISE = 5;
    /** Ticks after a facet lights before the tera hue has fully flooded in. */
    private static final int FACET_FLOOD = 3;
    private static final float POLE = 1.5708f;

    /** Beam prism sides. */
    private static final int BEAM_SIDES = 6;
    private static final int BEAM_STATIONS = 3;
    private static final int EDGE_SIDES = 4, NODE_RINGS = 2, NODE_SIDES = 6;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final int MAX_SHARDS = 14;

    private static final class Drift {      // a crystal shard falling down
        Vec3 at, vel, axis;                 // axis = crystal length direction (unit)
        double spin, yaw;                   // yaw rate per tick, and the current yaw
        float len;
        int born, life, landedAt = -1;
    }

    private final List<Drift> drifts = new ArrayList<>();
    private final int hue;                  // the tera colour chosen this blast

    /* Phase boundaries, beat-scaled. */
    private final int crownEnd, focusEnd, fireAt, landAt, beamEnd, shedEnd;
    private final double groundY, casterH;

    /* Decaying phase intensities. */
    private float node;       // charge of the node
    private float muzzle;     // fire flash at the node
    private float land;       // landing flash
    private boolean fired, landed, shed;

    TeraBlastFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.groundY = targetBox.minY;
        // Height scale for the whole effect, clamped to 1.2..4.2. A source 2 blocks above the
        // ground gives 2 * 1.25 = 2.5.
        this.casterH = Math.max(1.2, Math.min(4.2, Math.abs(source.y - groundY) * 1.25));
        this.hue = TERA_HUES[rnd.nextInt(TERA_HUES.length)];
        // Each boundary is forced past the one before it, so the phases stay in order and never
        // collapse on short durations. On the nominal 54 ticks this gives 18, 30, 31, 34, 42, 54:
        // fire lands one tick after focus ends, not at 30. On 20 ticks it gives 8, 14, 15, 17, 21,
        // 27, so shedEnd can run past the duration.
        this.crownEnd = Math.max(8, beat(CROWN_END_N));
        this.focusEnd = Math.max(crownEnd + 6, beat(FOCUS_END_N));
        this.fireAt = Math.max(focusEnd + 1, beat(FIRE_N));
        this.landAt = Math.max(fireAt + 2, beat(LAND_N));
        this.beamEnd = Math.max(landAt + 4, beat(BEAM_END_N));
        this.shedEnd = Math.max(beamEnd + 6, beat(SHED_END_N));
    }

    private int beat(int n) {
        // Scales a nominal tick to this blast's duration, never below 1. For a 108-tick blast,
        // beat(18) = 36.
        return Math.max(1, Math.round(n * (float) duration / NOMINAL));
    }

    /* --------------------------------------------------------------- maths */

    private static float clamp01(float t) {
        return t < 0 ? 0 : (t > 1 ? 1 : t);
    }

    private static float smooth(float t) {
        return t * t * (3 - 2 * t);                 // smoothstep
    }

    /** Orthonormal frame for a hex ring: {@code u, v} perpendicular to {@code axis}. */
    private static Vec3[] frameOf(Vec3 axis) {
        // A zero-length axis falls back to UP, so normalize never divides by zero.
        Vec3 a = axis.lengthSqr() < 1.0E-9 ? UP : axis.normalize();
        // Uses the X axis as the reference when the axis is near vertical. Crossing with UP there
        // would give a near-zero vector that cannot be normalised.
        Vec3 ref = Math.abs(a.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[]{u, v};
    }

    /* ------------------------------------------------------------- geometry */

    /** Centre of the crystal crown, a little above the source. */
    private Vec3 crownCenter() {
        return source.add(0, casterH * 0.24, 0);
    }

    private double crownRadius() {
        return casterH * 0.26;
    }

    /** Where the node condenses — above the crown. */
    private Vec3 focusPoint() {
        return crownCenter().add(0, casterH * 0.42, 0);
    }

    /** When facet i springs up, and when it catches the tera hue. */
    private int facetBorn(int i) {
        // Staggers the facet births so the last one has fully risen by crownEnd. With crownEnd 18
        // the spacing is 12 / 6 = 2, so births fall on 1, 3, 5, 7, 9, 11, and the last rise ends
        // at 16.
        return 1 + Math.round(i * (crownEnd - FACET_RISE - 1) / (float) FACETS);
    }

    private int facetLitAt(int i) {
        // Lighting sweeps from about 40% to 95% of the crown phase, but never before the tick
        // after the facet is born. With crownEnd 18, facet 0 lights at 7 and facet 5 at 7 +
        // round(8.25) = 15, flooding fully by 18.
        return Math.max(facetBorn(i) + 1,
                Math.round(crownEnd * 0.4f) + Math.round(i * (crownEnd * 0.55f) / FACETS));
    }

    /** A facet's springing-up state 0..1 (0 = still sunk below the ring). */
    private float facetUp(int i, float t) {
        return smooth(clamp01((t - facetBorn(i)) / (float) FACET_RISE));
    }

    /** A facet's colour state 0..1 (0 = unlit, 1 = the chosen tera hue). */
    private float facetColour(int i, float t) {
        return smooth(clamp01((t - facetLitAt(i)) / (float) FACET_FLOOD));
    }

    /** How far the crown has laid the facets over toward the node, 0..1. */
    private float lean(float t) {
        if (t <= crownEnd) return 0f;
        // The span is at least 2 ticks, so the division stays finite even if focus is short.
        return smooth(clamp01((t - crownEnd) / Math.max(2, focusEnd - crownEnd)));
    }

    /** How much of the hull has separated into falling shards, 0..1. */
    private float shedOff(float t) {
        if (t <= beamEnd) return 0f;
        return clamp01((t - beamEnd) / (float) Math.max(3, shedEnd - beamEnd));
    }

    /**
     * One crown facet's base and tip at this tick. The tip swings from its
     * standing position toward the node by {@link #lean(float)}.
     */
    private Vec3[] facetEnds(int i, float t) {
        Vec3 c = crownCenter();
        // The angle adds a slow turn of 0.012 rad per tick, so the crown rotates as a whole.
        double a = Math.PI * 2 / FACETS * i + t * 0.012;      // even ring, slow turn
        Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
        float up = facetUp(i, t);
        double r = crownRadius();
        // Base sits lower until the shard has fully risen.
        Vec3 base = c.add(out.scale(r)).subtract(0, crownRadius() * 1.5 * (1 - up), 0);
        float len = (float) (crownRadius() * 1.55) * up;
        Vec3 standing = base.add(out.scale(len * 0.24)).add(0, len, 0);   // tilt outward
        // Laid over: the tip points at the node.
        Vec3 focus = focusPoint();
        Vec3 toward = focus.subtract(base);
        // Guards against a base that sits on the node. In that case the tip just points up.
        Vec3 laid = base.add(toward.lengthSqr() < 1.0E-6 ? UP.scale(len) : toward.normalize().scale(len));
        float k = lean(t);
        // At lean 0 the tip stands tilted outward; at lean 1 it points straight at the node,
        // keeping the same length.
        return new Vec3[]{base, standing.lerp(laid, k)};
    }

    /* ------------------------------------------------------------ timeline */

    @Override
    protected void onTick() {
        // One-time opening cues on the first tick only. The channel pose is held until four ticks
        // past the end of focus.
        if (age == 1) {
            channelSelf(focusEnd + 4f);
            sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 0.95f);
            sound(source, SoundEvents.GLASS_PLACE, 0.55f, 0.8f);
        }
        if (age <= crownEnd) {
            crownAct();
        } else if (age <= focusEnd) {
            focusAct();
        }

        // Fires only on the exact fireAt tick. The flag keeps the burst from repeating.
        if (age == fireAt && !fired) fire();

        // The beam act starts at landing, not at firing. Between fireAt and landAt the beam is
        // only drawn, as it crosses toward the target.
        if (fired && age >= landAt && age <= beamEnd) beamAct();

        // Shedding starts on the tick after the beam ends and runs every tick from then on.
        if (age > beamEnd) shedAct();

        // Shards move every tick, whatever the phase, until each one's life runs out.
        advanceDrifts();

        // Phase eases.
        node *= age > fireAt ? 0.80f : 1.0f;
        muzzle *= 0.84f;
        land *= 0.88f;
    }

    /** Crown: facets rise and flood with tera colour as you draw the light in. */
    private void crownAct() {
        float k = (float) age / crownEnd;
        gatherSelf(0.35f + 0.5f * k);
        for (int i = 0; i < FACETS; i++) {
            // Equality checks on the integer age make each facet's rise and light cues fire
            // exactly once.
            if (age == facetBorn(i)) {
                Vec3 at = facetEnds(i, age)[0];
                sound(at, SoundEvents.GLASS_PLACE, 0.5f, 1.15f + i * 0.10f);
                for (int s = 0; s < 4; s++) {
                    mote(at.add(jitter(0.16)), jitter(0.03).add(0, 0.03, 0),
                            9 + rnd.nextInt(5), 0.04f * scale, GLASS, UNLIT, -0.002f, 0.94f);
                }
            }
            if (age == facetLitAt(i)) {
                Vec3 at = facetEnds(i, age)[1];
                sound(at, SoundEvents.AMETHYST_BLOCK_PLACE, 0.55f, 1.05f + i * 0.13f);
                sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.35f, 1.3f + i * 0.12f);
                for (int s = 0; s < 6; s++) {
                    mote(at.add(jitter(0.12)), jitter(0.04),
                            10 + rnd.nextInt(6), 0.045f * scale, hue, WHITE, -0.003f, 0.94f);
                }
            }
        }
        // Light drinks in: a steady trickle streaming up into the crown.
        if (age % 3 == 0) {
            Vec3 c = crownCenter();
            mote(c.add(jitter(crownRadius() * 1.1)), new Vec3(0, 0.035, 0).add(jitter(0.02)),
                    12, 0.035f * scale, GLASS, hue, -0.002f, 0.95f);
        }
    }

    /** Focus: the facets lay over and feed light into the node. */
    private void focusAct() {
        gatherSelf(0.85f);
        // The charge climbs linearly, reaching 1 by focusEnd. With 12 focus ticks it gains 1/12
        // per tick. The minimum of 3 caps the step.
        node = Math.min(1f, node + 1f / Math.max(3, focusEnd - crownEnd));
        if (age == crownEnd + 1) {
            sound(crownCenter(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.75f, 0.85f);
        }
        // Chime-on-chime as the pitch climbs with the charge.
        if (age % 2 == 0) {
            sound(focusPoint(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.28f, 1.2f + node * 0.65f);
        }
        Vec3 f = focusPoint();
        for (int i = 0; i < 3; i++) {
            Vec3 from = facetEnds(rnd.nextInt(FACETS), age)[1];
            Vec3 toward = f.subtract(from);
            // Skips a stream whose facet tip already sits on the node, where there is no direction
            // to travel.
            if (toward.lengthSqr() < 1.0E-6) continue;
            mote(from, toward.scale(0.18),
                    7 + rnd.nextInt(4), 0.05f * scale, hue, WHITE, 0f, 0.97f);
        }
    }

    /** The loose: a burst at the node as the beam is born. */
    private void fire() {
        fired = true;
        muzzle = 1f;
        thrustSelf(0f);
        sound(focusPoint(), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.85f, 1.2f);
        sound(focusPoint(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.7f, 0.85f);
        sound(focusPoint(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.8f, 0.6f);
        traumaNear(0.2f, 26);
        Vec3 f = focusPoint();
        for (int i = 0; i < 18; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = aroundAim(a).add(jitter(0.35)).normalize();
            mote(f, out.scale(0.14 + rnd.nextDouble() * 0.22).add(dir.scale(0.1)),
                    12 + rnd.nextInt(8), 0.05f * scale, hue, WHITE, 0.004f, 0.94f);
        }
    }

    /** Beam: the shot lands, then holds on the target, shedding motes. */
    private void beamAct() {
        braceSelf(0.85f);
        // The first beam tick is the landing: a single burst, a hit and a knockdown. Every later
        // tick until beamEnd holds the beam on the target.
        if (!landed) {
            landed = true;
            land = 1f;
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.95f);
            sound(impactPoint, SoundEvents.GLASS_BREAK, 0.85f, 0.7f);
            sound(impactPoint, SoundEvents.NOTE_BLOCK_BELL.value(), 0.7f, 0.5f);
            traumaNear(0.72f, 34);
            strikeTarget(1.6f, React.KNOCKDOWN);
            for (int i = 0; i < 30; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = aroundAim(a).add(jitter(0.5)).normalize();
                mote(impactPoint, out.scale(0.24 + rnd.nextDouble() * 0.4).subtract(dir.scale(0.1))
                                .add(0, 0.1, 0),
                        16 + rnd.nextInt(14), 0.06f * scale,
                        rnd.nextInt(3) == 0 ? WHITE : hue, CORE, 0.02f, 0.95f);
            }
            for (int i = 0; i < 8; i++) {
                puff(impactPoint.add(jitter(0.45)), new Vec3(0, 0.05, 0).add(jitter(0.03)),
                        24 + rnd.nextInt(12), 0.34f, 0.045f, UNLIT, 0.22f);
            }
        } else {
            // The beam holds on the target.
            pressTarget(0.6f);
            // Keeps the landing flash at 55% or more while the beam holds. Only after beamEnd does
            // it decay freely, at 0.88 per tick.
            land = Math.max(land, 0.55f);
            if (age % 2 == 0) {
                sound(impactPoint, SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 0.6f + rnd.nextFloat() * 0.3f);
                mote(onTargetBody(), aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .scale(0.12).add(0, 0.06, 0), 11, 0.045f * scale, hue, WHITE, 0.004f, 0.95f);
            }
        }
        // Motes streaming along the outside of the beam.
        for (int i = 0; i < 2; i++) {
            // Motes spawn in the middle 25%–85% of the beam, away from the node and the target.
            double along = 0.25 + rnd.nextDouble() * 0.6;
            Vec3 on = focusPoint().lerp(impactPoint, along);
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = aroundAim(a);
            mote(on.add(out.scale(beamRadius() * 1.1)), out.scale(0.06).add(dir.scale(0.2)),
                    8 + rnd.nextInt(5), 0.04f * scale, hue, CORE, 0.002f, 0.96f);
        }
    }

    /** Shed: the hull lets go, and the shards fall and fade out. */
    private void shedAct() {
        // The hull breaks once. From then on drawCrown draws nothing, and the shards stand in for
        // the facets at the positions they held.
        if (!shed) {
            shed = true;
            sound(crownCenter(), SoundEvents.GLASS_BREAK, 0.6f, 1.35f);
            sound(crownCenter(), SoundEvents.STONE_BREAK, 0.5f, 0.85f);
            // With six facets under the cap of 14, every facet becomes one shard.
            for (int i = 0; i < FACETS && drifts.size() < MAX_SHARDS; i++) {
                Vec3[] ends = facetEnds(i, age);
                Drift d = new Drift();
                d.at = ends[0];
                // Tumble roughly forward, then fall.
                d.vel = dir.scale(0.09 + rnd.nextDouble() * 0.05).add(0, -0.015, 0);
                // A shard keeps its facet's length and direction. A zero-length facet falls back
                // to an upright axis.
                d.axis = ends[1].subtract(ends[0]);
                d.len = (float) d.axis.length();
                d.axis = d.axis.lengthSqr() < 1.0E-6 ? UP : d.axis.normalize();
                d.spin = (rnd.nextDouble() - 0.5) * 0.22;
                d.yaw = rnd.nextDouble() * Math.PI * 2;
                d.born = age;
                // Shards live until shedEnd, but for at least 8 ticks even when shedding starts
                // late.
                d.life = Math.max(8, shedEnd - age);
                drifts.add(d);
            }
        }
        if (age % 4 == 0) {
            sound(crownCenter(), SoundEvents.TUFF_BREAK, 0.34f, 1.15f + rnd.nextFloat() * 0.35f);
        }
        if (age % 2 == 0 && !drifts.isEmpty()) {
            Drift d = drifts.get(rnd.nextInt(drifts.size()));
            mote(d.at.add(jitter(0.12)), jitter(0.02).add(0, 0.015, 0),
                    11, 0.035f * scale, hue, GLASS, -0.001f, 0.95f);
        }
    }

    private void advanceDrifts() {
        Iterator<Drift> it = drifts.iterator();
        while (it.hasNext()) {
            Drift d = it.next();
            d.at = d.at.add(d.vel);
            // Velocity is updated after the move, so a new shard first travels at its launch
            // speed.
            d.vel = d.vel.add(0, -0.0022, 0).scale(0.985);      // gravity, a little drag
            d.yaw += d.spin;
            double floorY = groundY + 0.05;
            // A shard that reaches the floor is pinned just above it. Its fall stops, its
            // horizontal speed drops to a quarter and its spin to 40%, each tick it stays there.
            if (d.at.y <= floorY) {
                d.at = new Vec3(d.at.x, floorY, d.at.z);        // rest on the ground...
                d.vel = new Vec3(d.vel.x * 0.25, 0, d.vel.z * 0.25);
                d.spin *= 0.4;                                  // ...slowing to stillness
                // landedAt is set only once, so the landing sound and ground ring play a single
                // time per shard.
                if (d.landedAt < 0) {
                    d.landedAt = age;
                    sound(d.at, SoundEvents.TUFF_BREAK, 0.3f, 0.9f + rnd.nextFloat() * 0.3f);
                }
            }
            // Removal is based on age since birth, not on landing, so a shard still in the air is
            // dropped when its life ends.
            if (age - d.born >= d.life) it.remove();
        }
    }

    /* ---------------------------------------------------------- rendering */

    private float beamRadius() {
        // The beam is never thinner than 0.35 before scaling, even for a short caster with a small
        // crown.
        return (float) Math.max(0.35, crownRadius()) * scale;
    }

    private Vec3 beamAxis() {
        Vec3 a = impactPoint.subtract(focusPoint());
        // Falls back to the aim direction when the node and the impact coincide.
        return a.lengthSqr() < 1.0E-6 ? dir : a.normalize();
    }

    /**
     * A hexagonal prism between two points, with a prism-tinted cord along
     * each edge.
     */
    private void hexBeam(VertexConsumer buffer, Vec3 cam, Vec3 from, Vec3 to,
                         float r0, float r1, int face, int edgeTint, float alpha, float edgeAlpha) {
        // Each side is one quad plus a cord along its starting edge. The two radii let the prism
        // taper from r0 at the node to r1 at the tip.
        Vec3[] f = frameOf(to.subtract(from));
        for (int i = 0; i < BEAM_SIDES; i++) {
            double a0 = Math.PI * 2 / BEAM_SIDES * i;
            double a1 = Math.PI * 2 / BEAM_SIDES * (i + 1);
            Vec3 d0 = f[0].scale(Math.cos(a0)).add(f[1].scale(Math.sin(a0)));
            Vec3 d1 = f[0].scale(Math.cos(a1)).add(f[1].scale(Math.sin(a1)));
            Vec3 p0 = from.add(d0.scale(r0)), p1 = from.add(d1.scale(r0));
            Vec3 q0 = to.add(d0.scale(r1)), q1 = to.add(d1.scale(r1));
            FxGeometry.quadFace(buffer, cam,
                    p0.x, p0.y, p0.z, p1.x, p1.y, p1.z, q1.x, q1.y, q1.z, q0.x, q0.y, q0.z,
                    face, alpha);
            int cord = FxGeometry.lerpColor(EDGE_PRISM[i % EDGE_PRISM.length], edgeTint, 0.45f);
            FxGeometry.cylinder(buffer, cam, p0, q0, r0 * 0.14f, r1 * 0.14f, EDGE_SIDES,
                    cord, WHITE, edgeAlpha, edgeAlpha * 0.6f);
        }
    }

    /** A whorl section: a hex ring of prism struts plus a bright iris disc. */
    private void section(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 axis, float r, float alpha) {
        Vec3[] f = frameOf(axis);
        for (int i = 0; i < BEAM_SIDES; i++) {
            double a = Math.PI * 2 / BEAM_SIDES * i;
            Vec3 d = f[0].scale(Math.cos(a)).add(f[1].scale(Math.sin(a)));
            FxGeometry.cylinder(buffer, cam, at, at.add(d.scale(r)), r * 0.1f, r * 0.04f,
                    EDGE_SIDES, WHITE, EDGE_PRISM[i % EDGE_PRISM.length], alpha, alpha * 0.5f);
        }
        FxGeometry.disc(buffer, cam, at, axis, r, BEAM_SIDES, CORE, hue,
                alpha * 0.55f, alpha * 0.25f);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        drawCrown(buffer, cam, t);
        drawNode(buffer, cam, camLeft, camUp, t);
        drawBeam(buffer, cam, camLeft, camUp, t);
        drawLanding(buffer, cam, camLeft, camUp, t);
        drawDrifts(buffer, cam, t);
    }

    /** The hull: hexagonally spread crystal facets springing up around the caster. */
    private void drawCrown(VertexConsumer buffer, Vec3 cam, float t) {
        if (shed) return;
        Vec3 c = crownCenter();
        // The casting ring grows in over the first half of the crown phase. The divisor is at
        // least 2 ticks; crownEnd / 2 is integer division.
        float band = smooth(clamp01(t / Math.max(2, crownEnd / 2)));
        if (band <= 0.02f) return;

        // Casting ring at the crown.
        FxGeometry.glyph(buffer, cam, c.x, c.y, c.z, (float) crownRadius() * band, FACETS,
                (float) crownRadius() * 0.18f, t * 0.02, GLASS, 0.45f * band * fade, false);

        for (int i = 0; i < FACETS; i++) {
            float up = facetUp(i, t);
            // Facets not yet born are skipped rather than drawn at zero length.
            if (up <= 0.01f) continue;
            float lit = facetColour(i, t);
            Vec3[] ends = facetEnds(i, t);
            int body = FxGeometry.lerpColor(UNLIT, hue, lit);   // unlit → tera hue
            float w = (float) crownRadius() * 0.34f;
            FxGeometry.shard(buffer, cam, ends[0], ends[1], w, body, WHITE,
                    (0.45f + 0.35f * lit) * fade);
            // A prism cord along each facet.
            FxGeometry.cylinder(buffer, cam, ends[0], ends[1], w * 0.24f, w * 0.05f, EDGE_SIDES,
                    EDGE_PRISM[i % EDGE_PRISM.length], WHITE, (0.35f + 0.5f * lit) * fade, 0.8f * fade);
            // Lit facets feed their light toward the node as it forms.
            float k = lean(t);
            // Feed lines appear only once the facets are leaning and mostly lit. Their width
            // tapers to a point at the node.
            if (k > 0.05f && lit > 0.2f) {
                FxGeometry.cylinder(buffer, cam, ends[1], focusPoint(), w * 0.16f * k,
                        0.01f * scale, EDGE_SIDES, hue, CORE, 0.55f * k * lit * fade, 0f);
            }
        }
    }

    /** The node: a double-hull crystal condensing above the crown, prism edges flashing. */
    private void drawNode(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The node size scales with its charge, so it grows during focus and shrinks as the charge
        // decays after firing.
        if (node <= 0.03f) return;
        Vec3 f = focusPoint();
        float r = (float) crownRadius() * 0.55f * node;

        // Inner faceted hull plus a wider, tilting outer shell.
        FxGeometry.sphereBand(buffer, cam, f, UP, r, -POLE, POLE, NODE_RINGS, NODE_SIDES,
                hue, CORE, 0.6f * node * fade, 0.85f * node * fade);
        // The outer shell's axis sweeps around a tilted cone, turning the shell over time
        // independently of the inner hull.
        Vec3 spin = new Vec3(Math.cos(t * 0.09), 0.4, Math.sin(t * 0.09));
        FxGeometry.sphereBand(buffer, cam, f, spin, r * 1.45f, -POLE, POLE, NODE_RINGS, NODE_SIDES,
                hue, WHITE, 0.16f * node * fade, 0.1f * node * fade);

        // The cage struts locking the node together.
        Vec3[] nf = frameOf(UP);
        double turn = t * 0.06;
        Vec3 topPole = f.add(0, r * 1.25, 0);
        Vec3 lowPole = f.subtract(0, r * 1.25, 0);
        float w = r * 0.10f;
        // Starts from the last corner so the ring of struts closes back on corner 0.
        Vec3 prev = nodeCorner(f, nf, r, turn, NODE_SIDES - 1);
        for (int i = 0; i < NODE_SIDES; i++) {
            Vec3 corner = nodeCorner(f, nf, r, turn, i);
            FxGeometry.cylinder(buffer, cam, prev, corner, w, w, EDGE_SIDES,
                    hue, WHITE, 0.8f * node * fade, 0.8f * node * fade);
            FxGeometry.cylinder(buffer, cam, corner, topPole, w * 0.8f, w * 0.3f, EDGE_SIDES,
                    WHITE, CORE, 0.7f * node * fade, 0.95f * node * fade);
            FxGeometry.cylinder(buffer, cam, corner, lowPole, w * 0.8f, w * 0.3f, EDGE_SIDES,
                    hue, CORE, 0.6f * node * fade, 0.85f * node * fade);
            prev = corner;
        }
        // The charge glint.
        float glint = Math.min(0.28f, r * 0.45f);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, f.x, f.y, f.z,
                glint, glint * 0.3f, 6, hue, WHITE, 0.26f * node * fade, t * 0.12f);
    }

    private static Vec3 nodeCorner(Vec3 at, Vec3[] f, float r, double turn, int i) {
        double a = turn + Math.PI * 2 / NODE_SIDES * i;
        return at.add(f[0].scale(Math.cos(a) * r)).add(f[1].scale(Math.sin(a) * r));
    }

    /** The beam: a hex prism with a bright core, crossing then holding. */
    private void drawBeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!fired) return;
        // After beamEnd the beam fades linearly to nothing over 4 ticks.
        float live = t <= beamEnd ? 1f : Math.max(0, 1f - (t - beamEnd) / 4f);
        if (live <= 0.02f) return;
        Vec3 from = focusPoint();
        // The tip travels from the node to the impact between fireAt and landAt, eased by
        // smoothstep. The divisor is at least 1 tick.
        float reach = clamp01((t - fireAt) / (float) Math.max(1, landAt - fireAt));
        Vec3 to = from.lerp(impactPoint, smooth(reach));
        Vec3 ax = beamAxis();
        float r = beamRadius();
        float pulse = 1f + 0.10f * (float) Math.sin(t * 0.9);

        hexBeam(buffer, cam, from, to, r * 1.35f * pulse, r * 1.15f * pulse,
                hue, hue, 0.22f * live * fade, 0.55f * live * fade);
        hexBeam(buffer, cam, from, to, r * 0.55f, r * 0.45f,
                CORE, WHITE, 0.55f * live * fade, 0.85f * live * fade);
        FxGeometry.cylinder(buffer, cam, from, to, r * 0.18f, r * 0.14f, EDGE_SIDES,
                WHITE, CORE, 0.95f * live * fade, 0.95f * live * fade);

        // Whorl sections riding along the core.
        for (int i = 1; i <= BEAM_STATIONS; i++) {
            // Three sections are evenly spaced at 1/4, 2/4 and 3/4 and slide along the beam at
            // 0.02 of its length per tick, wrapping from the tip back to the node.
            float k = (i / (float) (BEAM_STATIONS + 1) + (float) (t * 0.02 % 1.0)) % 1f;
            Vec3 on = from.lerp(to, k);
            section(buffer, cam, on, ax, r * 1.3f, 0.45f * live * fade);
        }

        // Muzzle flash burst at the node.
        if (muzzle > 0.03f) {
            // The muzzle disc sits just behind the node and widens as the flash decays, from 1.8r
            // at full flash to 4r as it fades.
            FxGeometry.disc(buffer, cam, from.subtract(ax.scale(r * 0.4)), ax,
                    r * (1.8f + 2.2f * (1 - muzzle)), BEAM_SIDES, WHITE, hue,
                    0.55f * muzzle * fade, 0f);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, from,
                    r * (1.4f + 4f * (1 - muzzle)), r * 0.3f, hue, 0.45f * muzzle * fade, 18);
        }
    }

    /** Land: the shockwave at the target, with a glyph flaring on the ground. */
    private void drawLanding(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (land <= 0.03f) return;
        float r = beamRadius();
        Vec3 ax = beamAxis();
        // The wave size follows the target's bounding box, but is never below 0.9 before scaling.
        float hit = (float) Math.max(0.9, targetBox.getSize() * 0.55) * scale;
        Vec3 at = impactPoint.subtract(ax.scale(r * 0.25));     // stand just this side of the body

        // The tera wave, racing out from the strike.
        FxGeometry.sphereBand(buffer, cam, at, ax, hit * (1.2f + 1.1f * (1 - land)),
                -POLE, POLE, NODE_RINGS, NODE_SIDES, hue, WHITE, 0.35f * land * fade, 0.55f * land * fade);
        FxGeometry.disc(buffer, cam, at, ax, hit * 1.6f, BEAM_SIDES,
                WHITE, hue, 0.5f * land * fade, 0f);
        // A hex glyph flaring on the ground under the impact.
        Vec3 g = new Vec3(targetCenter.x, groundY + 0.06, targetCenter.z);
        FxGeometry.glyph(buffer, cam, g.x, g.y, g.z,
                (float) Math.max(1.0, targetBox.getSize() * 0.9) * (0.8f + 2f * (1 - land)),
                6, 0.34f * scale, t * 0.03, hue, 0.45f * land * fade, true);

        // Shock rings marching back along the beam.
        float back = 1 - land;                       // how far back the front has raced
        for (int i = 0; i < 3; i++) {
            // The three rings are 0.22 apart along the beam. Each one fades out as its k reaches
            // 1, moving farther back and widening.
            float k = clamp01(back + i * 0.22f);
            Vec3 on = at.subtract(ax.scale(hit * (0.25 + k * 2.2)));
            section(buffer, cam, on, ax, hit * (0.55f + k * 1.25f), 0.45f * land * (1 - k) * fade);
        }
        float glint = Math.min(0.28f, hit * 0.14f) * land;
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                glint, glint * 0.3f, 6, hue, WHITE, 0.26f * land * fade, t * 0.2f);
    }

    /** The shards: tumbling down and fading out on the ground. */
    private void drawDrifts(VertexConsumer buffer, Vec3 cam, float t) {
        for (Drift d : drifts) {
            // Opacity and width fall linearly over the shard's life, so a shard is nearly
            // invisible by the time it is removed.
            float k = 1f - clamp01((t - d.born) / (float) d.life);
            if (k <= 0.02f) continue;
            // Yaw the shard about the vertical as it falls.
            double c = Math.cos(d.yaw), s = Math.sin(d.yaw);
            // Rotates the stored axis about the vertical by the current yaw, leaving its vertical
            // part unchanged.
            Vec3 axis = new Vec3(d.axis.x * c - d.axis.z * s, d.axis.y,
                    d.axis.x * s + d.axis.z * c);
            Vec3 tip = d.at.add(axis.scale(d.len));
            FxGeometry.shard(buffer, cam, d.at, tip,
                    (float) crownRadius() * 0.30f * k, hue, WHITE, 0.55f * k * fade);
            FxGeometry.cylinder(buffer, cam, d.at, tip, 0.020f * scale * k,
                    0.006f * scale, EDGE_SIDES, WHITE, hue, 0.6f * k * fade, 0f);
            // Once landed, a fading ring on the ground.
            if (d.landedAt >= 0) {
                // The ground ring fades out over 6 ticks after landing, widening as it goes.
                float hot = 1f - clamp01((t - d.landedAt) / 6f);
                if (hot > 0.02f) {
                    FxGeometry.disc(buffer, cam, new Vec3(d.at.x, groundY + 0.04, d.at.z), UP,
                            (float) crownRadius() * (0.8f + 1.4f * (1 - hot)), FACETS,
                            WHITE, hue, 0.45f * hot * fade, 0f);
                }
            }
        }
    }
}
