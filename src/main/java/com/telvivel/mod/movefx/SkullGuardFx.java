/*
 * Plays a self-centred ward effect built around lockAt. Six plates each start at their own riseAt
 * tick and travel inward and upward from the ground to a seat just below the head. At lockAt the
 * ward locks with sounds, a brace, a violet brow ring, orbiting splinters and a spark. plate(i, t)
 * is the only source of a plate's position, so onTick's sounds and puffs match renderCore's discs.
 * riseAt and plateYaw are fixed in the constructor.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Skull Guard: bone-white plates rise from the ground and lock around the user's head and
 * shoulders into a hard skull ward, its brow ridge flaring with a cold violet light, while
 * splinters of bone orbit and settle.
 */
final class SkullGuardFx extends AbstractSelfFx {

    private static final int BONE = 0xFFEDE6D2;
    private static final int BONE_DEEP = 0xFFA89E86;
    private static final int GHOST = 0xFFA46CFF;
    private static final int GHOST_PALE = 0xFFE2CCFF;

    private static final int PLATES = 6;
    private static final int SPLINTERS = 8;

    private final int lockAt;
    private final int[] riseAt = new int[PLATES];
    private final double[] plateYaw = new double[PLATES];

    SkullGuardFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.lockAt = Math.max(8, Math.round(duration * 0.35f));
        for (int i = 0; i < PLATES; i++) {
            // Rises are spread over the ticks before the lock, one step apart, with the step at
            // least 1. Duration 40 gives lockAt 14 and step max(1, 10/6) = 1, so plates rise on
            // ticks 1 to 6. Duration 80 gives lockAt 28 and step 4, so they rise on ticks 1, 5, 9,
            // 13, 17 and 21.
            riseAt[i] = 1 + i * Math.max(1, (lockAt - 4) / PLATES);
            // Plates are evenly spaced 60° apart, each nudged by up to ±0.15 rad.
            plateYaw[i] = i * (Math.PI * 2 / PLATES) + (rnd.nextDouble() - 0.5) * 0.3;
        }
    }

    private static float clamp01(float x) { return x < 0f ? 0f : (x > 1f ? 1f : x); }

    private double wardRadius() { return Math.max(0.55, size() * 0.6) * scale; }

    /** Where plate i sits: rising from the ground to its seat around the head. */
    private Vec3 plate(int i, float t) {
        // k runs 0 to 1 from riseAt to lockAt, with the span floored at 2 ticks. The radius
        // shrinks from 1.6 to 1.0 ward radii, and the height follows smoothstep k²(3-2k). At k =
        // 0.5 a plate is halfway up and 1.3 radii out.
        float k = clamp01((t - riseAt[i]) / Math.max(2f, lockAt - riseAt[i]));
        double r = wardRadius() * (1.6 - 0.6 * k);
        double y = feet().y + (head().y - height() * 0.15 - feet().y) * k * k * (3 - 2 * k);
        return new Vec3(feet().x + Math.cos(plateYaw[i]) * r, y, feet().z + Math.sin(plateYaw[i]) * r);
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            crushSelf();
            sound(feet(), SoundEvents.BONE_BLOCK_BREAK, 0.8f, 0.8f);
        }
        for (int i = 0; i < PLATES; i++) {
            if (age == riseAt[i]) {
                sound(plate(i, age), SoundEvents.BONE_BLOCK_HIT, 0.5f, 0.9f + i * 0.06f);
                puff(plate(i, age), new Vec3(0, 0.03, 0), 12, 0.2f, 0.02f, BONE_DEEP, 0.25f);
            }
        }
        if (age == lockAt) {
            braceSelf(0.8f);
            sound(head(), SoundEvents.BONE_BLOCK_BREAK, 1.0f, 0.7f);
            sound(head(), SoundEvents.SOUL_SAND_PLACE, 0.7f, 0.8f);
            traumaNear(0.12f, 14.0);
        }
        // After the lock, every third tick spawns one mote on a circle 1.3 ward radii around the
        // head and a little below it. Its velocity is tangent to that circle, so the motes circle
        // the head.
        if (age > lockAt && age % 3 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 p = head().add(Math.cos(a) * wardRadius() * 1.3, -height() * 0.2, Math.sin(a) * wardRadius() * 1.3);
            mote(p, new Vec3(-Math.sin(a) * 0.03, 0.01, Math.cos(a) * 0.03), 12, 0.04f, GHOST_PALE, GHOST, 0f, 0.96f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        for (int i = 0; i < PLATES; i++) {
            // Plates that have not started rising are hidden; plate() would otherwise place them
            // on the ground at k = 0.
            if (t < riseAt[i]) continue;
            Vec3 p = plate(i, t);
            // The disc faces outward at the plate's yaw, tilted upward by the 0.35 y component
            // before normalising.
            Vec3 out = new Vec3(Math.cos(plateYaw[i]), 0.35, Math.sin(plateYaw[i])).normalize();
            FxGeometry.disc(buffer, cam, p, out, (float) wardRadius() * 0.55f, 5, BONE, BONE_DEEP, 0.85f * fade, 0.7f * fade);
        }
        // lock ramps in over 4 ticks after lockAt. flare starts at 2 and decays to 1 over 8 ticks,
        // so the ring and spark alpha are doubled at the moment of locking.
        float lock = clamp01((t - lockAt) / 4f);
        if (lock > 0f) {
            float flare = 1f + (1f - clamp01((t - lockAt) / 8f));
            Vec3 brow = head().subtract(0, height() * 0.1, 0);
            FxGeometry.ring(buffer, cam, brow.x, brow.y, brow.z, (float) wardRadius() * 1.05f, 0.12f, GHOST, 0.5f * lock * flare * fade, 24);
            for (int s = 0; s < SPLINTERS; s++) {
                // The splinters are evenly spaced and turn together at 0.08 rad per tick. Each
                // bobs ±0.15 on its own sine phase, and its tip points along the circle's tangent.
                double a = s * (Math.PI * 2 / SPLINTERS) + t * 0.08;
                Vec3 at = brow.add(Math.cos(a) * wardRadius() * 1.4, Math.sin(t * 0.1 + s) * 0.15, Math.sin(a) * wardRadius() * 1.4);
                Vec3 tip = at.add(new Vec3(-Math.sin(a), 0, Math.cos(a)).scale(0.2 * scale));
                FxGeometry.shard(buffer, cam, at, tip, 0.05f * scale, BONE_DEEP, BONE, 0.8f * lock * fade);
            }
            FxGeometry.spark(buffer, cam, left, up, brow.x, brow.y, brow.z, 0.2f * scale, GHOST_PALE, GHOST, 0.4f * lock * flare * fade);
        }
    }
}
