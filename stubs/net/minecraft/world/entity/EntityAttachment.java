// Stand-in for Minecraft's EntityAttachment: the points on an entity that things are drawn at.
package net.minecraft.world.entity;

public enum EntityAttachment {
    PASSENGER, VEHICLE, NAME_TAG, WARDEN_CHEST
}
