// Stand-in for Minecraft's default player skins: the skin a player without one gets.
package net.minecraft.client.resources;

import java.util.UUID;

public final class DefaultPlayerSkin {
    private DefaultPlayerSkin() {}

    public static PlayerSkin get(UUID id) { return PlayerSkin.of(id); }
}
