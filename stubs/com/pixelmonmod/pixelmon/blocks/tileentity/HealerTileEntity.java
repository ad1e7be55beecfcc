// Stand-in for Pixelmon's healer block entity: the six balls placed in it, whether a healing is
// running, and the balls' turn that its renderer draws.
package com.pixelmonmod.pixelmon.blocks.tileentity;

public class HealerTileEntity extends net.minecraft.world.level.block.entity.BlockEntity {

    public static final net.minecraft.world.level.block.entity.BlockEntityType<HealerTileEntity> TYPE =
            new net.minecraft.world.level.block.entity.BlockEntityType<>(HealerTileEntity::new);

    /** The ball in each of the six places, or null. */
    public com.pixelmonmod.pixelmon.api.pokemon.item.pokeball.PokeBall[] pokeballType =
            new com.pixelmonmod.pixelmon.api.pokemon.item.pokeball.PokeBall[6];
    public boolean beingUsed;
    public boolean allPlaced;
    /** The balls' turn in degrees, as the renderer draws it. */
    public float rotation;
    public float healingRate = 1.0F;

    public HealerTileEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super(TYPE, pos, state);
    }

    public float getHealingRate() { return healingRate; }

    /** One block-entity tick: while healing, the balls turn 10 degrees a tick. */
    public static void tick(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
                            net.minecraft.world.level.block.state.BlockState state, HealerTileEntity healer) {
        if (healer.beingUsed) healer.rotation = (healer.rotation + 10.0F * healer.healingRate) % 360.0F;
    }
}
