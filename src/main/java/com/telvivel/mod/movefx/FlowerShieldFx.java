/*
 * Plays a self-targeted shield effect: eight flowers sprout in a ring at the user's feet one after
 * another, petals drift from them toward the body, and a shell band appears around the body and
 * then settles. The constructor derives bloomEnd, shellAt and each flower's sprout tick from the
 * duration. onTick fires sounds and particles on those ticks, and renderCore draws each flower's
 * growth from open() and the shell from shellAt.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Flower Shield: a ring of flowers pushes up from the ground around the user and opens one after
 * another, their petals lift and weave into a soft green-and-pink shell over the body, which
 * glows once and settles.
 */
final class FlowerShieldFx extends AbstractSelfFx {

    private static final int STEM = 0xFF3E9A3A;
    private static final int LEAF = 0xFF7ED46A;
    private static final int PETAL = 0xFFFF9ACB;
    private static final int PETAL_PALE = 0xFFFFE0EF;
    private static final int POLLEN = 0xFFFFE066;

    private static final int FLOWERS = 8;
    private static final int PETALS = 5;

    private final int bloomEnd;
    private final int shellAt;
    private final int[] sproutAt = new int[FLOWERS];

    FlowerShieldFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // With duration 40 the flowers bloom until tick 16 and the shell forms at 22; the floors
        // keep at least 8 bloom ticks and 2 ticks between bloom and shell.
        this.bloomEnd = Math.max(8, Math.round(duration * 0.4f));
        this.shellAt = Math.max(bloomEnd + 2, Math.round(duration * 0.55f));
        // Sprouts are spaced bloomEnd / 10 ticks apart, at least 1; with bloomEnd 16 that gives
        // ticks 1 to 8, and with bloomEnd 40 it gives ticks 1, 5, … 29.
        for (int i = 0; i < FLOWERS; i++) sproutAt[i] = 1 + i * Math.max(1, bloomEnd / (FLOWERS + 2));
    }

    private static float clamp01(float x) { return x < 0f ? 0f : (x > 1f ? 1f : x); }

    /**
     * At least 0.9 blocks before scaling, so small users still get a visible ring.
     */
    private double ringRadius() { return Math.max(0.9, size() * 0.9) * scale; }

    private Vec3 flower(int i) {
        // The flowers sit evenly spaced, 45 degrees apart.
        double a = i * (Math.PI * 2 / FLOWERS);
        return feet().add(Math.cos(a) * ringRadius(), 0.02, Math.sin(a) * ringRadius());
    }

    /**
     * Each flower opens over six ticks from its own sprout tick; before that it returns 0 and
     * renderCore skips the flower.
     */
    private float open(int i, float t) { return clamp01((t - sproutAt[i]) / 6f); }

    @Override
    protected void onTick() {
        if (age == 1) {
            channelSelf(bloomEnd);
            sound(feet(), SoundEvents.MOSS_PLACE, 0.8f, 1.1f);
        }
        for (int i = 0; i < FLOWERS; i++) {
            if (age == sproutAt[i]) {
                sound(flower(i), SoundEvents.GRASS_PLACE, 0.5f, 1.2f + i * 0.05f);
                mote(flower(i), new Vec3(0, 0.06, 0), 10, 0.04f, POLLEN, LEAF, 0.002f, 0.95f);
            }
        }
        if (age > bloomEnd && age < shellAt) {
            // Petals lift from the flowers toward the shell over the body.
            Vec3 from = flower(rnd.nextInt(FLOWERS)).add(0, 0.4, 0);
            Vec3 to = onBody().add(0, height() * 0.2, 0);
            mote(from, to.subtract(from).scale(0.1), 12, 0.05f, PETAL_PALE, PETAL, 0f, 0.95f);
        }
        if (age == shellAt) {
            gatherSelf(0.6f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 1.3f);
            sound(center(), SoundEvents.AZALEA_LEAVES_BREAK, 0.6f, 1.0f);
        }
        if (age > shellAt && age % 4 == 0) {
            mote(onBody(), new Vec3(0, 0.02, 0), 14, 0.04f, POLLEN, PETAL_PALE, -0.001f, 0.97f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        for (int i = 0; i < FLOWERS; i++) {
            float k = open(i, t);
            if (k <= 0f) continue;
            Vec3 base = flower(i);
            Vec3 head = base.add(0, 0.45 * scale * k, 0);
            FxGeometry.segment(buffer, cam, left, up, base, head, 0.04f * scale, STEM, 0.9f * fade);
            for (int p = 0; p < PETALS; p++) {
                // Adding the flower index in radians turns each flower's five petals to a
                // different angle, so the flowers don't look identical.
                double a = p * (Math.PI * 2 / PETALS) + i;
                Vec3 out = new Vec3(Math.cos(a), 0.5, Math.sin(a)).normalize();
                FxGeometry.spike(buffer, cam, left, up, head, head.add(out.scale(0.22 * scale * k)), 0.08f * scale * k, PETAL, PETAL_PALE, 0.85f * fade);
            }
            FxGeometry.spark(buffer, cam, left, up, head.x, head.y, head.z, 0.05f * scale, POLLEN, PETAL, 0.9f * k * fade);
        }
        float shell = clamp01((t - shellAt) / 5f);
        if (shell > 0f) {
            // The shell glows 1.6 times brighter right at shellAt, falls back to normal over 8
            // ticks, and grows from 60% to its full radius over 5 ticks.
            float glow = 1f + 0.6f * (1f - clamp01((t - shellAt) / 8f));
            float r = (float) (Math.max(0.7, size() * 0.75) * scale);
            FxGeometry.sphereBand(buffer, cam, center(), new Vec3(0, 1, 0), r * (0.6f + 0.4f * shell), -0.4f, 1.45f, 4, 16,
                    LEAF, PETAL_PALE, 0.18f * shell * glow * fade, 0.28f * shell * glow * fade);
        }
    }
}
