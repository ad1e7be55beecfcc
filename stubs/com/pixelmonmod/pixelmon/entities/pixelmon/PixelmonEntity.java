// Stand-in for Pixelmon's Pokémon entity.
package com.pixelmonmod.pixelmon.entities.pixelmon;

public class PixelmonEntity extends AbstractMovesEntity {
    public static final net.minecraft.world.entity.EntityType<PixelmonEntity> TYPE =
            new net.minecraft.world.entity.EntityType<PixelmonEntity>(PixelmonEntity::new, 0.6F, 1.0F)
                    .withId(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("pixelmon", "pixelmon"));

    public PixelmonEntity(net.minecraft.world.entity.EntityType<? extends PixelmonEntity> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** What the lens last showed of this Pokémon, or null. */
    public com.pixelmonmod.pixelmon.comm.packetHandlers.LensInfoPacket lensInfo;

    public com.pixelmonmod.pixelmon.comm.packetHandlers.LensInfoPacket getClientOnlyInfo() { return lensInfo; }

    public PixelmonEntity(net.minecraft.world.level.Level level, com.pixelmonmod.pixelmon.api.pokemon.Pokemon pokemon) {
        this(TYPE, level);
        this.pokemon = pokemon;
    }

    public boolean disableNametag;
    public boolean disableShadow;
    /** The animation playing, and how often it was started. */
    public String animation = "idle";
    public int animationStarts;
    public float[] renderColor = {1F, 1F, 1F, 1F};

    public void setDisableNametag(boolean disable) { disableNametag = disable; }

    public void setDisableShadow(boolean disable) { disableShadow = disable; }

    public void setAnimation(String name) { animation = name; }

    public void initAnimation() { animationStarts++; }

    public void setRenderColor(float[] color) { renderColor = color; }

    public boolean hasOwner() { return getOwnerUUID() != null; }

    public com.pixelmonmod.pixelmon.api.pokemon.species.Species getSpecies() { return pokemon == null ? null : pokemon.getSpecies(); }

    /** Takes the given box size. */
    public void setDimensions(net.minecraft.world.entity.EntityDimensions dimensions) {
        width = dimensions.width();
        height = dimensions.height();
    }
}
