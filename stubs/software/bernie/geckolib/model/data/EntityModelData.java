// Stand-in for GeckoLib's EntityModelData: the head turn an entity render hands its model.
package software.bernie.geckolib.model.data;

public record EntityModelData(boolean isSitting, boolean isChild, float netHeadYaw, float headPitch) {
}
