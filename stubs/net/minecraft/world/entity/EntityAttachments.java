// Stand-in for Minecraft's EntityAttachments: where each attachment point sits on an entity of a
// size: the name tag half a block over the head, passengers on top, the rest at the feet.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class EntityAttachments {
    private final float height;

    public EntityAttachments(float width, float height) {
        this.height = height;
    }

    /** The point's offset from the feet, turned with the entity's yaw (points here are on its axis). */
    public Vec3 getNullable(EntityAttachment attachment, int index, float yRot) {
        // Ignores yRot, which Minecraft turns the point by.
        if (index != 0) return null;
        return switch (attachment) {
            case NAME_TAG -> new Vec3(0.0, height + 0.5, 0.0);
            case PASSENGER -> new Vec3(0.0, height, 0.0);
            default -> Vec3.ZERO;
        };
    }
}
