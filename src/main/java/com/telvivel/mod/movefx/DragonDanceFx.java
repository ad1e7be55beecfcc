/*
 * Draws a self-centred effect: each tick moves a head point around the user on a rising helix,
 * keeps its recent positions as a trail, spawns particles and fires beat pulses at fixed ages.
 * onTick writes the angle, reveal, beat and tail state, and renderCore only reads it. The renderer
 * draws twin coils, the head with horns, a body through the trail, and rings that fade with the
 * beat value.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Dragon Dance — a serpentine dragon spirals up around the user; three beats
 *  flare it outward with rings and bursts of motes. */
final class DragonDanceFx extends AbstractSelfFx {
    private static final int CRIMSON = 0xFFFF3B5C, VIOLET = 0xFF9A4DFF, GOLD = 0xFFFFC857,
                             WHITE = 0xFFFFF0F0, DEEP = 0xFF3A0F3F;
    /**
     * Ages at which a beat pulse fires; the pitch rises with the index i, giving 0.8, 0.95 and
     * 1.1.
     */
    private static final int[] BEATS = {20, 32, 44};
    private final Deque<Vec3> tail = new ArrayDeque<>();
    /**
     * Trail capacity, also used at render to taper the body segments.
     */
    private static final int TAIL = 10;
    private float reveal, angle, beat;
    private boolean ended;

    DragonDanceFx(Entity user, Vec3 feet, float scale, int duration) { super(user, feet, scale, duration); }

    private Vec3 dragonHead() {
        Vec3 c = center();
        // The phase wraps every 1/0.045 ≈ 22 ticks, so the head climbs from feet + 0.3 to feet +
        // 0.3 + height and then snaps back; for example, age 10 gives p = 0.45.
        double p = (age * 0.045) % 1.0;
        double r = size() * 0.7;
        return new Vec3(c.x + Math.cos(angle) * r, feet().y + 0.3 + p * height(), c.z + Math.sin(angle) * r);
    }

    @Override
    protected void onTick() {
        if (age == 1) swaySelf(6, 12f);
        if (age == 1) sound(center(), SoundEvents.ENDER_DRAGON_GROWL, 0.45f, 1.25f);
        // Fades in linearly over the first 20 ticks: age 5 gives 0.25.
        reveal = Math.min(1f, age / 20f);
        // Angular speed grows with age: tick 1 adds 0.126 rad and tick 50 adds 0.42 rad.
        angle += 0.12f + age * 0.006f;

        Vec3 head = dragonHead();
        // Newest position goes at the front and the oldest drops off the back, so the trail holds
        // at most TAIL points.
        tail.addFirst(head);
        while (tail.size() > TAIL) tail.removeLast();

        // luminous head + scales
        for (int i = 0; i < 3; i++)
            mote(head.add(jitter(0.12 * scale)),
                    jitter(0.02).add(0, 0.02, 0), 10 + rnd.nextInt(6),
                    0.05f * scale, rnd.nextBoolean() ? CRIMSON : GOLD, VIOLET, -0.002f, 0.96f);

        // mist at the feet
        if (age % 2 == 0) {
            Vec3 f = feet();
            double a = rnd.nextDouble() * Math.PI * 2;
            // Picks a random point on a circle of radius 0.6 × size around the feet.
            puff(f.add(Math.cos(a) * size() * 0.6, 0.1, Math.sin(a) * size() * 0.6),
                    new Vec3(0, 0.03, 0), 18, 0.26f, 0.02f, DEEP, 0.18f);
        }

        for (int i = 0; i < BEATS.length; i++) {
            // Exact equality fires each beat on one tick only; an effect shorter than 20 ticks
            // gets no beats.
            if (age == BEATS[i]) {
                beat = 1f;
                sound(center(), SoundEvents.BLAZE_SHOOT, 0.8f, 0.8f + i * 0.15f);
                traumaNear(0.08f, 20);
                for (int k = 0; k < 16; k++) {
                    Vec3 out = jitter(1).normalize();
                    mote(center(), out.scale(0.14 + rnd.nextDouble() * 0.16), 14 + rnd.nextInt(8),
                            0.06f * scale, GOLD, CRIMSON, 0.004f, 0.95f);
                }
            }
        }
        // The flag keeps the finale to a single firing inside the last six ticks.
        if (age >= duration - 6 && !ended) {
            ended = true;
            sound(center(), SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.9f, 1.2f);
            for (int k = 0; k < 24; k++)
                mote(onBody(), new Vec3(0, 0.18 + rnd.nextDouble() * 0.12, 0).add(jitter(0.05)),
                        18 + rnd.nextInt(10), 0.06f * scale, GOLD, WHITE, 0.004f, 0.96f);
        }
        // Decays after the beat is set, so render first sees 0.85. It drops below the 0.03 draw
        // threshold after about 22 ticks, so beats 12 ticks apart overlap: the next one resets
        // from about 0.14.
        beat *= 0.85f;
    }

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f camUp, float pt) {
        Vec3 f = feet();
        Vec3 c = center();
        float h = (float) height(), r = (float) (size() * 0.75);

        // twin serpentine coils spiralling up — crimson and violet
        if (!dying || fade > 0.1f) {
            FxGeometry.spiral(buf, cam, f.x, f.y, f.z, r, h * 1.3f, 2.5f, angle,
                    0.18f * scale, CRIMSON, 0.45f * reveal * fade, 40, reveal);
            // The second coil is offset by π so the two wind on opposite sides.
            FxGeometry.spiral(buf, cam, f.x, f.y, f.z, r, h * 1.3f, 2.5f, angle + (float) Math.PI,
                    0.18f * scale, VIOLET, 0.4f * reveal * fade, 40, reveal);
        }

        // The tail is empty until the first tick has run.
        if (!tail.isEmpty() && !dying) {
            // glowing dragon head with horns
            Vec3 head = tail.peekFirst();
            FxGeometry.puff(buf, cam, left, camUp, head.x, head.y, head.z,
                    0.28f * scale, WHITE, CRIMSON, 0.8f * reveal * fade, 12);
            FxGeometry.sphereBand(buf, cam, head, new Vec3(0, 1, 0), 0.24f * scale,
                    -1.5708f, 1.5708f, 4, 10, CRIMSON, WHITE,
                    0.45f * reveal * fade, 0.7f * reveal * fade);
            Vec3 up = new Vec3(0, 1, 0);
            // Horizontal direction from the centre axis to the head; the tangent is that direction
            // turned 90° in the horizontal plane.
            Vec3 out = head.subtract(new Vec3(c.x, head.y, c.z)).normalize();
            Vec3 tangent = new Vec3(-out.z, 0, out.x);
            // s = -1 and s = 1 place two mirrored horns on either side of the head.
            for (int s = -1; s <= 1; s += 2) {
                Vec3 base = head.add(tangent.scale(s * 0.08 * scale)).add(up.scale(0.1 * scale));
                // The tip rises 0.3, leans back toward the axis by 0.15 and crosses slightly past
                // the centre line, so the horns converge.
                Vec3 tip = base.add(up.scale(0.3 * scale)).add(tangent.scale(-s * 0.1 * scale))
                        .subtract(out.scale(0.15 * scale));
                FxGeometry.shard(buf, cam, base, tip, 0.045f * scale, VIOLET, WHITE, 0.8f * reveal * fade);
                FxGeometry.spike(buf, cam, left, camUp, base, tip, 0.05f * scale, VIOLET, WHITE, 0.8f * reveal * fade);
            }
            // body
            Vec3[] path = tail.toArray(new Vec3[0]);
            FxGeometry.ribbon(buf, cam, left, camUp, path, 0.42f * scale, 0.05f * scale,
                    CRIMSON, VIOLET, 0.5f * reveal * fade, 0f);
            // scale ripples along the body
            Vec3 prev = null; int i = 0;
            for (Vec3 p : tail) {
                if (prev != null) {
                    // With a full trail, k runs from 0.9 at the first segment down to 0.1 at the
                    // last. Width and alpha shrink with it, and the colour shifts toward violet.
                    float k = 1f - i / (float) TAIL;
                    FxGeometry.segment(buf, cam, left, camUp, prev, p,
                            0.2f * scale * k, FxGeometry.lerpColor(CRIMSON, VIOLET, 1f - k), 0.55f * k * reveal * fade);
                }
                prev = p; i++;
            }
        }

        // spirit core glow
        FxGeometry.puff(buf, cam, left, camUp, c.x, c.y, c.z, (float) (size() * 0.7), CRIMSON, DEEP, 0.18f * reveal * fade, 12);

        // impact rings + flash
        if (beat > 0.03f) {
            // The ring widens as the beat decays: beat 1 gives radius 0.6 × scale, and beat 0.5
            // gives 1.7 × scale.
            FxGeometry.ring(buf, cam, f.x, f.y + 0.04, f.z, (0.6f + (1 - beat) * 2.2f) * scale,
                    0.3f * scale, GOLD, 0.5f * beat * fade, 24);
            // The flare grows from 1 toward 2.6 as the beat falls to 0.
            float flare = 1f + (1 - beat) * 1.6f;
            FxGeometry.spiral(buf, cam, f.x, f.y, f.z, r * flare, h * 1.35f, 2.5f, angle,
                    0.22f * scale, GOLD, 0.55f * beat * fade, 34, 1f);
            FxGeometry.spiral(buf, cam, f.x, f.y, f.z, r * flare, h * 1.35f, 2.5f, angle + (float) Math.PI,
                    0.22f * scale, CRIMSON, 0.5f * beat * fade, 34, 1f);
            FxGeometry.starBurst(buf, cam, left, camUp, c.x, c.y, c.z,
                    0.3f * scale * beat, 0.06f * scale, 6, GOLD, WHITE, 0.3f * beat * fade, pt * 0.3f);
        }
    }
}
