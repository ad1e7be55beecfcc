package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The per-frame inputs a sustain motif needs to paint.
 */
record SustainFrame(
        VertexConsumer b,
        Vec3 cam,
        Vector3f L,
        Vector3f U,
        ClientLevel level,
        Entity body,
        Vec3 at,
        float partialTick,
        float clock,
        float strength,
        float ending,
        float sincePulse,
        boolean bodyShown) {
}
