/*
 * Spawns a short-lived ring of dust puffs at an entity's feet when it dodges, together with a
 * sweep sound. Each tick moves every puff along its fixed velocity, grows it and drops it once its
 * own life runs out. Puffs are drawn only in the fog pass, interpolated between their last two
 * positions, and a fade-out request shrinks their shared alpha until the effect ends.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The dust puffs kicked up by a dodge. Short-lived, they drift outward and
 * up and fade as they grow.
 */
final class DodgeDustFx implements MoveFx {

    private static final int DUST = 0xFF5A5148;
    private static final int LIFE = 22;

    /**
     * prev holds the position from before the latest tick so rendering can interpolate smoothly
     * between ticks.
     */
    private static final class Puff {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        int age;
        int life;
        float size;
    }

    private final List<Puff> puffs = new ArrayList<>();
    private final Random rnd = new Random();
    private int age;
    private boolean dying;
    private float fade = 1f;

    /**
     * Places ten puffs at width * 0.3 from the feet, each drifting outward 0.04 to 0.07 per tick
     * and rising 0.02, with a life of 14 to 21 ticks.
     */
    private DodgeDustFx(Vec3 feet, double width) {
        double r = width * 0.5;
        for (int i = 0; i < 10; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Puff p = new Puff();
            p.pos = feet.add(out.scale(r * 0.6)).add(0, 0.05, 0);
            p.prev = p.pos;
            p.vel = out.scale(0.04 + rnd.nextDouble() * 0.03).add(0, 0.02, 0);
            p.life = 14 + rnd.nextInt(8);
            p.size = 0.22f;
            puffs.add(p);
        }
    }

    static void spawn(int entityId) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        Entity e = level.getEntity(entityId);
        if (e == null) {
            return;
        }
        // Feet are the bottom centre of the box the renderer draws for the entity.
        AABB box = AbstractMoveFx.drawnBox(e);
        Vec3 feet = new Vec3(box.getCenter().x, box.minY, box.getCenter().z);
        MoveFxRenderer.add(new DodgeDustFx(feet, box.getXsize()));
        level.playLocalSound(feet.x, feet.y + 0.5, feet.z, SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.NEUTRAL, 0.7f, 1.35f, false);
    }

    @Override
    public boolean tick() {
        // Once dying, fade drops by a fifth each tick; starting from 1 it passes 0.04 after 15
        // ticks (0.8^15 ≈ 0.035).
        if (dying) {
            fade *= 0.8f;
        }
        age++;
        Iterator<Puff> it = puffs.iterator();
        while (it.hasNext()) {
            Puff p = it.next();
            p.prev = p.pos;
            p.pos = p.pos.add(p.vel);
            p.size += 0.03f;
            if (++p.age >= p.life) {
                it.remove();
            }
        }
        if (dying && fade <= 0.04f) {
            return false;
        }
        // The effect stays alive for at least LIFE ticks, or longer while any puff remains.
        return age < LIFE || !puffs.isEmpty();
    }

    @Override
    public void render(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        // Dust is drawn only in the fog pass; see renderFog.
    }

    @Override
    public void renderFog(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        for (Puff p : puffs) {
            Vec3 at = p.prev.lerp(p.pos, partialTick);
            float lifeF = p.age / (float) p.life;
            // Alpha rises until lifeF reaches about 0.29, then falls quadratically; at lifeF 0.5
            // it is 0.22 * 0.75 = 0.165 before fade.
            float alpha = 0.22f * Math.min(1f, lifeF * 3.5f) * (1f - lifeF * lifeF) * fade;
            FxGeometry.puff(fog, cam, camLeft, camUp, at.x, at.y, at.z,
                    p.size, DUST, DUST, alpha, 7);
        }
    }

    @Override
    public void fadeOut() {
        dying = true;
    }
}
