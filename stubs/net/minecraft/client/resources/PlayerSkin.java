// Stand-in for Minecraft's PlayerSkin: the default skin texture chosen by the player's id.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, Model model) {
    public static PlayerSkin of(UUID id) {
        // Only two defaults here; Minecraft chooses among more.
        boolean slim = (id.hashCode() & 1) == 1;
        return new PlayerSkin(ResourceLocation.withDefaultNamespace(slim ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png"),
                slim ? Model.SLIM : Model.WIDE);
    }

    /** A skin with its address, cape and elytra textures; only the texture and the arm model are kept here. */
    public PlayerSkin(ResourceLocation texture, String textureUrl, ResourceLocation capeTexture, ResourceLocation elytraTexture,
                      Model model, boolean secure) {
        this(texture, model);
    }

    /** The skin's download address; the default skins here have none. */
    public String textureUrl() { return null; }

    public enum Model { SLIM, WIDE }
}
