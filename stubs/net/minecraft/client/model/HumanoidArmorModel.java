// Stand-in for Minecraft's armour model: a humanoid model baked from an armour layer.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidArmorModel<T extends LivingEntity> extends HumanoidModel<T> {
    /**
     * The root is ignored in this stub; the parts are HumanoidModel's defaults.
     */
    public HumanoidArmorModel(ModelPart root) {
    }
}
