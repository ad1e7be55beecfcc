// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        setUUID(profile.getId());
    }

    public GameProfile getGameProfile() { return profile; }

    public net.minecraft.network.chat.Component getName() {
        return net.minecraft.network.chat.Component.literal(profile.getName());
    }

    public void displayClientMessage(net.minecraft.network.chat.Component message, boolean actionBar) {
        sentMessages.add(message);
    }

    /** What displayClientMessage showed, in order. */
    public final java.util.List<net.minecraft.network.chat.Component> sentMessages = new java.util.ArrayList<>();
}
