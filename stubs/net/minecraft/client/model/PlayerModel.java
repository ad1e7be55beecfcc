// Stand-in for Minecraft's PlayerModel: the humanoid parts plus the skin's outer layer.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart jacket = part(0, 0, 0);
    public final ModelPart leftSleeve = part(5, 2, 0);
    public final ModelPart rightSleeve = part(-5, 2, 0);
    public final ModelPart leftPants = part(1.9F, 12, 0);
    public final ModelPart rightPants = part(-1.9F, 12, 0);
    public final boolean slim;

    public PlayerModel(boolean slim) {
        this.slim = slim;
    }

    @Override
    protected Iterable<ModelPart> parts() {
        return java.util.List.of(head, hat, body, jacket, rightArm, rightSleeve, leftArm, leftSleeve,
                rightLeg, rightPants, leftLeg, leftPants);
    }

    /** A player model baked from its layer's root part. */
    public PlayerModel(ModelPart root, boolean slim) {
        this(slim);
    }
}
