// Stand-in for Minecraft's client-side player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    public PlayerSkin getSkin() { return PlayerSkin.of(getUUID()); }

    /** The skin parts this player shows: all, unless a test hides some. */
    public final java.util.Set<net.minecraft.world.entity.player.PlayerModelPart> shownParts = java.util.EnumSet.allOf(net.minecraft.world.entity.player.PlayerModelPart.class);

    public boolean isModelPartShown(net.minecraft.world.entity.player.PlayerModelPart part) { return shownParts.contains(part); }
}
