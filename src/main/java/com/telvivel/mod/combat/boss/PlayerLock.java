/*
 * Classifies how an entity is locked by checking its movement-speed attribute for one modifier id
 * per lock kind, and answers the two questions the local player's controls need.
 */
package com.telvivel.mod.combat.boss;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

import java.util.Locale;

/**
 * Reads the ways a player can be locked in place, each marked by a movement-speed modifier.
 * {@link #isLocalHeldStill} covers every kind except {@link Kind#INVERTED}.
 */
public final class PlayerLock {
    private static final String NS = "primecombat";

    public enum Kind { FROZEN, ROOTED, STUNNED, INVERTED }

    private static final ResourceLocation[] IDS = new ResourceLocation[Kind.values().length];

    static {
        for (Kind k : Kind.values()) {
            // Each id is "primecombat:locked_" plus the lowercased kind, e.g. ROOTED gives
            // "locked_rooted"; Locale.ROOT keeps the lowercasing the same on every system locale.
            IDS[k.ordinal()] = ResourceLocation.fromNamespaceAndPath(NS, "locked_" + k.name().toLowerCase(Locale.ROOT));
        }
    }

    private PlayerLock() {}

    public static Kind kindOf(LivingEntity entity) {
        // A null entity yields null, which covers the local player not existing yet in the two
        // helpers below.
        if (entity == null) return null;
        AttributeInstance inst = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (inst == null) return null;
        // Kinds are tested in declaration order, so when several modifiers are present the
        // earliest wins: FROZEN beats INVERTED.
        for (Kind k : Kind.values()) {
            if (inst.hasModifier(IDS[k.ordinal()])) return k;
        }
        return null;
    }

    public static boolean isLocalHeldStill() {
        LocalPlayer player = Minecraft.getInstance().player;
        Kind k = kindOf(player);
        // With both STUNNED and INVERTED modifiers, kindOf returns STUNNED, so this is true while
        // isLocalInverted is false.
        return k != null && k != Kind.INVERTED;
    }

    public static boolean isLocalInverted() {
        LocalPlayer player = Minecraft.getInstance().player;
        return kindOf(player) == Kind.INVERTED;
    }
}
