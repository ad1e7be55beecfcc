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
 * Meteor Gather.
 *
 * <p>Nine shards rise one by one around the user's feet and orbit while lifting. Stardust then
 * falls from the sky through violet columns and spiralling streamers, after which the shards
 * lock into a crown above the head that pulses a few times, with a glyph and ring at the feet.
 */
final class MeteorGatherFx extends AbstractSelfFx {

    //  palette
    private static final int STARLIGHT = 0xFFF4EEFF;   // near-white bright edge
    private static final int VIOLET = 0xFFA476FF;      // soft violet bright edge
    private static final int DEEP_VIOLET = 0xFF4B2C90; // dim edge / fade-to colour
    private static final int ROCK = 0xFF7C7168;        // steel / rock body
    private static final int ROCK_DARK = 0xFF332E29;   // dark back core
    private static final int EMBER_EDGE = 0xFFFF9B3D;  // ember-orange edge while shards are fresh

    //  constellation: 9 shards
    private static final int SHARDS = 9;
    private static final int RISE_START = 2;
    private static final int RISE_TICKS = 6;
    private static final int LIFT_TICKS = 4;
    //  stardust window
    private static final int STARDUST_START = 10;
    private static final int STARDUST_IN = 5;
    private static final int STARDUST_OUT = 5;
    private static final int COLUMNS = 7;
    //  streamers spiralling from the head up into the sky
    private static final int STREAMERS = 5;
    private static final int HELIX_POINTS = 10;
    private static final double SKY_HEIGHT = 26.0;

    //  crown above the head - assemble, pulse
    private static final int CROWN_TICKS = 5;
    private static final int CROWN_TAIL = 16;
    private static final double CROWN_LIFT = 1.15;
    private static final double CROWN_RADIUS = 0.5;

    /** One constellation member - drifts up while spinning like a tumbling meteor. */
    private static final class Orbiter {
        double phase;
        double bobPhase;
        double spinPhase;
        float length;
        float width;
        int born;
    }

    private final List<Orbiter> orbiters = new ArrayList<>();
    private final Vec3[] helix = new Vec3[HELIX_POINTS];
    private final int crownStart;
    private final int stardustEnd;
    private final int[] crownPulses;
    private float pulse;

    MeteorGatherFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Crown locks no earlier than tick 18 (STARDUST_START + 8), so a short duration still
        // leaves room for the rise and stardust. For example, duration 40 gives crownStart 24;
        // duration 20 gives 18, not 4.
        this.crownStart = Math.max(STARDUST_START + 8, duration - CROWN_TAIL);
        // Stardust keeps falling two ticks past the crown lock, then fades out over STARDUST_OUT
        // ticks.
        this.stardustEnd = crownStart + 2;
        // Three pulses at 5, 9 and 13 ticks after crownStart; the first comes just as the crown
        // has fully formed (CROWN_TICKS = 5).
        this.crownPulses = new int[]{crownStart + CROWN_TICKS, crownStart + CROWN_TICKS + 4, crownStart + CROWN_TICKS + 8};
    }

    private static float clamp01(float f) {
        return f < 0f ? 0f : (f > 1f ? 1f : f);
    }

    private static float ease(float f) {
        // Smoothstep; holds 0 and 1 at the ends with zero slope. The input must already be in [0,
        // 1].
        return f * f * (3f - 2f * f);
    }

    /** Accelerating orbit angle by animation time. */
    private static double turn(float t) {
        // The quadratic term makes the orbit speed up over time. At t = 20 the angle is 1.0 + 0.64
        // = 1.64 rad.
        return 0.05 * t + 0.0016 * t * t;
    }

    /** Growth progress of a shard: 0 unborn -> 1 full length. */
    private float emerge(Orbiter s, float t) {
        // Uses float division because t is a float, so growth is smooth between ticks. A shard
        // reaches full length RISE_TICKS after it is born.
        return ease(clamp01((t - s.born) / RISE_TICKS));
    }

    /** Lift progress: 0 at the feet -> 1 raised to half the user's height. */
    private float lift(Orbiter s, float t) {
        // Lift runs longer than growth (10 ticks against 6), so a shard finishes growing before it
        // finishes rising.
        return ease(clamp01((t - s.born) / (RISE_TICKS + LIFT_TICKS)));
    }

    /** Crown progress: 0 orbiting -> 1 locked above the head. */
    private float crown(float t) {
        return ease(clamp01((t - crownStart) / CROWN_TICKS));
    }

    /** Stardust visibility: fades in from STARDUST_START, fades out after stardustEnd. */
    private float stardust(float t) {
        if (t < STARDUST_START) return 0f;
        float in = clamp01((t - STARDUST_START) / STARDUST_IN);
        // The fade-out only starts after stardustEnd; until then the in-ramp alone decides
        // visibility.
        float out = t > stardustEnd ? clamp01(1f - (t - stardustEnd) / STARDUST_OUT) : 1f;
        return in * out;
    }

    /** Live angle of a shard, blending the free spin into a frozen crown slot. */
    private double angleOf(Orbiter s, float t) {
        double live = turn(t) + s.phase;
        float c = crown(t);
        if (c <= 0f) return live;
        // The slot angle is the orbit angle at crownStart, so shards keep their even 2π/9 spacing
        // and the spin eases to a stop instead of snapping.
        double frozen = turn(crownStart) + s.phase;
        // At c = 1 the angle is fixed, so the crown stops turning.
        return live + (frozen - live) * c;
    }

    /** Where a shard sits this tick: orbit around the feet, then tuck into the crown ring. */
    private Vec3 shardBase(Orbiter s, float t) {
        double a = angleOf(s, t);
        Vec3 f = feet();
        double r = size() * 1.15;
        float l = lift(s, t);
        // Bob amplitude scales with lift, so shards do not bob while still at the feet.
        double bob = Math.sin(t * 0.13 + s.bobPhase) * 0.14 * l;
        Vec3 orbit = new Vec3(
                f.x + Math.cos(a) * r,
                f.y + l * height() * 0.5 + bob,
                f.z + Math.sin(a) * r);
        float c = crown(t);
        if (c <= 0f) return orbit;
        Vec3 h = head();
        // The crown radius never falls below CROWN_RADIUS, so small users still get a readable
        // ring.
        double cr = Math.max(CROWN_RADIUS, size() * 0.42);
        Vec3 clamped = new Vec3(h.x + Math.cos(a) * cr, h.y + CROWN_LIFT, h.z + Math.sin(a) * cr);
        // Position blends from the orbit to the crown slot, following crown progress.
        return orbit.lerp(clamped, c);
    }

    /** Unit axis a shard hangs along: tumbling free, radial-up while clamped. */
    private Vec3 shardAxis(Orbiter s, float t) {
        Vec3 tumble = new Vec3(
                Math.cos(t * 0.08 + s.spinPhase) * 0.5,
                1.0,
                Math.sin(t * 0.08 + s.spinPhase) * 0.5).normalize();
        float c = crown(t);
        if (c <= 0f) return tumble;
        double a = angleOf(s, t);
        Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
        // Axis tilts 45 degrees outward from vertical, so crown shards splay like crown points.
        Vec3 clamped = new Vec3(0, 1, 0).add(out.scale(1.0)).normalize();
        // Normalized again because a lerp between two unit vectors is shorter than unit length in
        // the middle.
        return tumble.lerp(clamped, c).normalize();
    }

    /** Bright edge colour: ember-orange shifting to starlight as the stardust phase goes on. */
    private int edgeColor(float t) {
        // The colour shift starts at tick 10, the stardust start, and completes 14 ticks later at
        // tick 24.
        return FxGeometry.lerpColor(EMBER_EDGE, STARLIGHT, clamp01((t - 10f) / 14f));
    }

    /**
     * Fills the reusable helix buffer with one streamer: a widening spiral rising from the
     * head up into the sky.
     */
    private Vec3[] streamer(int i, float t) {
        Vec3 h = head();
        double spin = i * (Math.PI * 2.0 / STREAMERS) + t * 0.09;
        for (int k = 0; k < HELIX_POINTS; k++) {
            // u runs from 0 to 1 inclusive across the points; HELIX_POINTS must be at least 2 or
            // this divides by zero.
            double u = k / (double) (HELIX_POINTS - 1);
            double r = size() * (0.35 + 2.6 * u);
            // Twist is greatest at the head (4.4 rad at u = 0) and unwinds to zero at the sky end.
            double a = spin + (1.0 - u) * 4.4;
            // The u² term makes the spiral rise slowly near the head and steeply higher up,
            // reaching SKY_HEIGHT + 0.3 at the top.
            double y = h.y + 0.3 + SKY_HEIGHT * u * u;
            helix[k] = new Vec3(h.x + Math.cos(a) * r, y, h.z + Math.sin(a) * r);
        }
        return helix;
    }

    //  shard spawning

    private void raise(int index) {
        Orbiter s = new Orbiter();
        // Even spacing of 2π/9 by index. The crown slot keeps this spacing.
        s.phase = index * (Math.PI * 2.0 / SHARDS);
        s.bobPhase = rnd.nextDouble() * 2.0 * Math.PI;
        s.spinPhase = rnd.nextDouble() * 2.0 * Math.PI;
        s.length = (float) (height() * (0.3 + rnd.nextDouble() * 0.16));
        s.width = (float) (size() * 0.085);
        // The birth tick drives emerge and lift, so each shard animates from its own spawn.
        s.born = age;
        orbiters.add(s);

        Vec3 at = shardBase(s, age);
        // Only the first shard plays the deepslate break, so the sound is not stacked nine times.
        if (index == 0) {
            sound(at, SoundEvents.DEEPSLATE_BREAK, 0.8f, 0.35f); //  torn free from the earth
        }
        // Pitch climbs 0.07 per shard, from 0.55 to 1.11 across the nine.
        sound(at, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 0.55f + index * 0.07f);
        for (int k = 0; k < 4; k++) {
            mote(at.add(0, 0.15, 0), jitter(0.09).add(0, 0.10, 0), 10 + rnd.nextInt(6),
                    0.05f, EMBER_EDGE, ROCK, 0.020f, 0.94f);
        }
    }

    @Override
    protected void onTick() {
        // Pulse decays by 18% each tick; a kick of 1.0 is below 0.2 after about 8 ticks.
        pulse *= 0.82f;

        if (age == 1) {
            // The channel ends four ticks before the effect does.
            channelSelf(duration - 4f);
            sound(feet(), SoundEvents.DEEPSLATE_BREAK, 0.9f, 0.35f);
            sound(feet(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7f, 0.45f);
            sound(feet(), SoundEvents.BEACON_ACTIVATE, 0.5f, 0.60f);
            traumaNear(0.10f, 20.0);
        }

        // 1. Each shard is torn free of the earth and spun up beside the user, staggered.
        int index = age - RISE_START;
        if (index >= 0 && index < SHARDS) {
            raise(index);
        }

        // 2. Stardust falls from the sky around the head.
        float dust = stardust(age);
        // The opening cue plays on the start tick itself, where the in-ramp is still 0, so it
        // sits outside the visibility check below.
        if (age == STARDUST_START) {
            sound(head(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.9f, 0.7f);
            sound(head(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8f, 0.6f);
        }
        // Below 2% visibility the stardust work is skipped entirely.
        if (dust > 0.02f) {
            gatherSelf(0.5f + 0.3f * dust);
            if (age % 5 == 0) {
                //  bell pitch rises as the stardust window progresses, with a drone at the feet
                float k = clamp01((float) (age - STARDUST_START) / (stardustEnd - STARDUST_START));
                sound(head(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f + 0.3f * dust, 0.70f + k * 0.9f);
                sound(feet(), SoundEvents.VAULT_AMBIENT, 0.30f * dust, 0.60f + k * 0.5f);
            }
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * 2.0 * Math.PI;
                double r = size() * (0.5 + rnd.nextDouble() * 2.0);
                Vec3 at = head().add(Math.cos(a) * r, 4.0 + rnd.nextDouble() * SKY_HEIGHT * 0.7, Math.sin(a) * r);
                // Falling motes get negative gravity. This holds their speed so they keep
                // streaming down.
                mote(at, new Vec3(0, -0.34 - rnd.nextDouble() * 0.20, 0).add(jitter(0.020)), 16 + rnd.nextInt(8),
                        0.055f, rnd.nextInt(3) == 0 ? VIOLET : STARLIGHT, DEEP_VIOLET, -0.004f, 0.99f);
            }
            traumaNear(0.02f * dust, 18.0); //  faint shake while the stardust falls
        }

        // 3. Faint rock motes bleed off from the constellation while it readies.
        if (age % 3 == 0 && !orbiters.isEmpty()) {
            // Only orbiters already spawned are sampled. The isEmpty guard keeps nextInt from
            // receiving 0.
            Orbiter s = orbiters.get(rnd.nextInt(orbiters.size()));
            // Motes start 60% up the shard, near its middle, not at its base.
            Vec3 at = shardBase(s, age).add(shardAxis(s, age).scale(s.length * 0.6));
            mote(at, jitter(0.05).add(0, -0.02, 0), 12 + rnd.nextInt(6),
                    0.045f, edgeColor(age), ROCK, 0.012f, 0.96f);
        }

        // 4. Crown locks above the head, followed by a few pulses.
        if (age == crownStart) {
            pulse = 1f;
            sound(head(), SoundEvents.AMETHYST_CLUSTER_PLACE, 1.0f, 0.75f);
            sound(head(), SoundEvents.ANVIL_PLACE, 0.6f, 1.45f);
            sound(head(), SoundEvents.STONE_BREAK, 0.7f, 1.30f);
            traumaNear(0.14f, 22.0);
            for (int i = 0; i < 26; i++) {
                Vec3 out = jitter(1.0).normalize();
                mote(head().add(0, CROWN_LIFT, 0).add(out.scale(size() * 0.4)), out.scale(0.06 + rnd.nextDouble() * 0.10),
                        18 + rnd.nextInt(10), 0.055f, rnd.nextBoolean() ? STARLIGHT : VIOLET, DEEP_VIOLET, 0.004f, 0.97f);
            }
        }
        for (int i = 0; i < crownPulses.length; i++) {
            if (age == crownPulses[i]) {
                // Max keeps a stronger pulse from being cut short if one is still decaying.
                pulse = Math.max(pulse, 0.85f);
                sound(head(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 1.0f + i * 0.25f);
                sound(head(), SoundEvents.NOTE_BLOCK_PLING.value(), 0.5f, 1.1f + i * 0.3f);
                traumaNear(0.06f, 18.0);
                // The level-up sound marks the final pulse.
                if (i == crownPulses.length - 1) sound(head(), SoundEvents.PLAYER_LEVELUP, 0.8f, 1.3f);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam,
                              Vector3f camLeft, Vector3f camUp, float t) {
        float dust = stardust(t);
        float crownF = crown(t);
        Vec3 h = head();

        // Stardust: violet columns around the user reaching into the sky, plus spiralling streamers.
        if (dust > 0.02f) {
            for (int i = 0; i < COLUMNS; i++) {
                double a = i * (Math.PI * 2.0 / COLUMNS) + t * 0.012;
                double r = size() * 1.6;
                Vec3 foot = new Vec3(h.x + Math.cos(a) * r, feet().y + 0.05, h.z + Math.sin(a) * r);
                Vec3 top = new Vec3(foot.x, h.y + SKY_HEIGHT, foot.z);
                float flicker = 0.7f + 0.3f * (float) Math.sin(t * 0.22 + i * 1.7);
                FxGeometry.cylinder(buffer, cam, top, foot, 0.55f, 0.16f, 6,
                        VIOLET, STARLIGHT, 0f, 0.20f * dust * flicker * fade);
            }
            //  streamers spiralling from the head up into the sky
            for (int i = 0; i < STREAMERS; i++) {
                Vec3[] pts = streamer(i, t);
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.30f, 0.06f,
                        STARLIGHT, VIOLET, 0.55f * dust * fade, 0f);
            }
        }

        // The constellation: bright shard edges over the dark bodies drawn in renderDark.
        int edge = edgeColor(t);
        for (Orbiter s : orbiters) {
            float grown = emerge(s, t);
            // Shards that have barely emerged are skipped, here and in renderDark, so both passes
            // agree.
            if (grown <= 0.02f) continue;
            Vec3 base = shardBase(s, t);
            Vec3 axis = shardAxis(s, t);
            float len = s.length * grown;
            Vec3 tip = base.add(axis.scale(len));
            // The bright edge starts 18% up the shard and is thinner than the dark body, so the
            // rock shows beneath it.
            FxGeometry.shard(buffer, cam, base.add(axis.scale(len * 0.18)), tip,
                    s.width * 0.26f, edge, STARLIGHT, (0.75f + 0.25f * crownF) * fade);
        }

        // The crown: a halo band above the head, a pulsing ring, and a glyph and ring at the feet.
        if (crownF > 0.02f) {
            Vec3 c = h.add(0, CROWN_LIFT, 0);
            // The radius swells by up to 30% with the pulse. For example, size 1 at full pulse
            // gives 0.46 × 1.22 ≈ 0.56.
            float r = (float) (size() * 0.46) * (0.92f + 0.3f * pulse * 1f);
            FxGeometry.sphereBand(buffer, cam, c, new Vec3(0, 1, 0), r, -0.55f, 1.25f, 3, 12,
                    DEEP_VIOLET, STARLIGHT, 0.10f * crownF * fade,
                    (0.28f + 0.35f * pulse) * crownF * fade);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, r * (1.5f + pulse * 1.6f), 0.09f,
                    STARLIGHT, 0.55f * pulse * fade, 28);
            //  ground glyph
            Vec3 f = feet();
            FxGeometry.glyph(buffer, cam, f.x, f.y + 0.05, f.z, (float) size(), 6, 0.18f, turn(t) * 0.5,
                    VIOLET, (0.30f + 0.25f * pulse) * crownF * fade, true);
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.06, f.z, (float) (size() * 1.45), 0.14f,
                    STARLIGHT, 0.26f * crownF * fade, 26);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam,
                              Vector3f camLeft, Vector3f camUp, float t) {
        // Dark rock bodies of the shards.
        for (Orbiter s : orbiters) {
            float grown = emerge(s, t);
            if (grown <= 0.02f) continue;
            Vec3 base = shardBase(s, t);
            Vec3 axis = shardAxis(s, t);
            Vec3 tip = base.add(axis.scale(s.length * grown));
            // The dark body width grows with emergence, while the bright edge width stays fixed.
            FxGeometry.shard(fog, cam, base, tip, s.width * grown,
                    ROCK_DARK, ROCK, 0.95f * fade);
        }
    }
}
