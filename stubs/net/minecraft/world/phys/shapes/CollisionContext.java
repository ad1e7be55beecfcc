// Stand-in for Minecraft's CollisionContext.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {

    /** The context of no entity. */
    static CollisionContext empty() {
        // A new object each call; Minecraft returns one shared instance.
        return new CollisionContext() {};
    }
}
