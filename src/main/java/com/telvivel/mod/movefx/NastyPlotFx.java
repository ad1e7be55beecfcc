/*
 * Draws a self-targeted buff effect around the user's head. Each tick, onTick advances shared
 * state (the scheme ramp, a rotation angle, a decaying idea flash and the hatched flag) and spawns
 * particles. Each frame, renderCore draws stacked rings, six orbiting spheres and a gold burst
 * from that same state. At IDEA_TICK a one-time burst sets idea to 1 and turns on rising motes for
 * the rest of the effect.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class NastyPlotFx extends AbstractSelfFx {

    private static final int VIOLET = 0xFF8E3BFF;
    private static final int MAGENTA = 0xFFE04CFF;
    private static final int PALE = 0xFFEFD6FF;
    private static final int INK = 0xFF150B22;
    private static final int GOLD = 0xFFFFD36B;
    /**
     * Exact age at which the burst fires; after it, hatched stays true.
     */
    private static final int IDEA_TICK = 30;
    private static final int THOUGHTS = 6;
    private static final int IDEA_SPOKES = 8;

    /**
     * Ramp from 0 to 1 that scales the size and alpha of the rings and orbiting spheres.
     */
    private float scheme;
    private float angle;
    /**
     * Flash strength, set to 1 at the burst and then decayed every tick.
     */
    private float idea;
    private boolean hatched;

    NastyPlotFx(Entity user, Vec3 leg, float scale, int duration) {
        super(user, leg, scale, duration);
    }

    /**
     * Places the i-th orbit point around the head, spaced 2π/THOUGHTS apart at radius 0.6 × size.
     * The term (time − age) × 0.09 extends angle into the partial tick, so rendered positions move
     * smoothly between the 0.09 steps made in onTick.
     */
    private Vec3 thought(int i, float time) {
        Vec3 head = head();
        double a = angle + (time - age) * 0.09D + i * (Math.PI * 2D / THOUGHTS);
        double r = size() * 0.6D;
        return new Vec3(head.x + Math.cos(a) * r, head.y + 0.25D * scale + Math.sin(angle * 2F + i) * 0.12D, head.z + Math.sin(a) * r);
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            swaySelf(3, 18F);
        }
        if (age == 1) {
            sound(head(), SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.7F, 0.9F);
        }
        // Reaches full strength at age 12; for example, age 6 gives 0.5.
        scheme = Math.min(1F, age / 12F);
        angle += 0.09F;

        Vec3 head = head();
        for (int i = 0; i < 2; i++) {
            double a = angle * 2F + i * Math.PI + rnd.nextDouble() * 0.6D;
            puff(head.add(Math.cos(a) * size() * 0.45D, rnd.nextDouble() * 0.3D, Math.sin(a) * size() * 0.45D),
                new Vec3(0, 0.01D, 0).add(jitter(0.01D)), 16, 0.22F, 0.015F, INK, 0.3F * scheme);
        }
        // Every third tick, one mote is spawned at each orbit point.
        if (age % 3 == 0) {
            for (int i = 0; i < THOUGHTS; i++) {
                mote(thought(i, age), jitter(0.01D), 8, 0.04F * scale, VIOLET, MAGENTA, 0F, 0.94F);
            }
        }

        if (age == IDEA_TICK) {
            hatched = true;
            idea = 1F;
            sound(head, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.9F, 0.6F);
            sound(head, SoundEvents.ILLUSIONER_CAST_SPELL, 0.6F, 1.3F);
            traumaNear(0.04F, 14D);
            // Twenty motes fly outward in random unit directions from just above the head, with
            // speeds between 0.10 and 0.24.
            for (int k = 0; k < 20; k++) {
                mote(head.add(0D, 0.9D * scale, 0D), jitter(1D).normalize().scale(0.10D + rnd.nextDouble() * 0.14D),
                    14 + rnd.nextInt(8), 0.06F * scale, rnd.nextBoolean() ? GOLD : MAGENTA, PALE, 0.003F, 0.95F);
            }
        }
        if (hatched) {
            for (int i = 0; i < 3; i++) {
                mote(head.add(jitter(size() * 0.5D)).add(0D, 0.5D * scale, 0D), jitter(0.02D),
                    22 + rnd.nextInt(10), 0.05F * scale, MAGENTA, VIOLET, 0.012F, 0.97F);
            }
        }
        // The decay also runs on the burst tick, so idea ends tick 30 at 0.9. At age 30+k it
        // equals 0.9^(k+1), which falls below the 0.03 draw cutoff at about age 63.
        idea *= 0.9F;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float time) {
        Vec3 head = head();
        float s = (float) size();

        // Skips the rings while scheme is near zero, which avoids invisible geometry on the first
        // tick.
        if (scheme > 0.03F && !dying) {
            FxGeometry.disc(buffer, cam, new Vec3(head.x, head.y + 0.55D * scale, head.z), new Vec3(0, 1, 0),
                0.52F * s * scheme, 10, INK, VIOLET, 0.35F * scheme * fade, 0.12F * scheme * fade);
            FxGeometry.glyph(buffer, cam, head.x, head.y + 0.55D * scale, head.z,
                0.55F * s * scheme, 5, 0.06F * scale, angle + (time - age) * 0.09D, VIOLET, 0.5F * scheme * fade, true);
            FxGeometry.disc(buffer, cam, new Vec3(head.x, head.y + 0.85D * scale, head.z), new Vec3(0, 1, 0),
                0.36F * s * scheme, 12, INK, MAGENTA, 0.3F * scheme * fade, 0.10F * scheme * fade);
            // Spins opposite to the lower glyph at 1.3 times its rate.
            FxGeometry.glyph(buffer, cam, head.x, head.y + 0.85D * scale, head.z,
                0.38F * s * scheme, 6, 0.05F * scale, -(angle + (time - age) * 0.09D) * 1.3D, MAGENTA, 0.45F * scheme * fade, false);
        }

        if (!dying) {
            for (int i = 0; i < THOUGHTS; i++) {
                Vec3 at = thought(i, time);
                FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), 0.085F * scale,
                    -1.5708F, 1.5708F, 3, 8, VIOLET, PALE, 0.5F * scheme * fade, 0.75F * scheme * fade);
                FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, 0.09F * scale, VIOLET, MAGENTA, 0.7F * scheme * fade, 8);
                FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z, 0.05F * scale, PALE, VIOLET, 0.8F * scheme * fade);
            }
        }

        if (idea > 0.03F) {
            double y = head.y + 0.9D * scale;
            // The ring widens as the flash fades: 0.35 × scale at idea 1, 0.775 × scale at idea
            // 0.5, and about 1.2 × scale as idea nears 0.
            float ir = (0.35F + (1F - idea) * 0.85F) * scale;
            FxGeometry.glyph(buffer, cam, head.x, y, head.z, ir, 8, 0.07F * scale, time * 0.35D, GOLD, 0.7F * idea * fade, true);
            // Each spoke starts on the widening ring and slants outward and upward, thinning as
            // idea decays.
            for (int i = 0; i < IDEA_SPOKES; i++) {
                double a = time * 0.35D + i * (Math.PI * 2D / IDEA_SPOKES);
                Vec3 root = new Vec3(head.x + Math.cos(a) * ir, y, head.z + Math.sin(a) * ir);
                FxGeometry.shard(buffer, cam, root, root.add(Math.cos(a) * 0.55D * scale, 0.32D * scale, Math.sin(a) * 0.55D * scale),
                    0.07F * scale * idea, GOLD, PALE, 0.7F * idea * fade);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, head.x, y, head.z, 0.3F * scale * idea, 0.06F * scale, 8,
                GOLD, PALE, 0.3F * idea * fade, time * 0.2F);
            FxGeometry.puff(buffer, cam, camLeft, camUp, head.x, y, head.z, 0.5F * scale * idea, GOLD, MAGENTA, 0.5F * idea * fade, 12);
        }
    }
}
