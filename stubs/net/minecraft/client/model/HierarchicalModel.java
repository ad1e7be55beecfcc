// Stand-in for Minecraft's HierarchicalModel: a model of named parts under one root.
package net.minecraft.client.model;

import java.util.Optional;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public abstract class HierarchicalModel<E extends Entity> extends EntityModel<E> {
    public abstract ModelPart root();

    /** The part of that name at any depth under the root. */
    public Optional<ModelPart> getAnyDescendantWithName(String name) {
        return root().getAllParts().filter(part -> part.hasChild(name)).findFirst().map(part -> part.getChild(name));
    }
}
