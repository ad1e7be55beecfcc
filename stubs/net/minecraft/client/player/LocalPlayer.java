// Stand-in for Minecraft's LocalPlayer: the player this client controls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    /** The connection this player plays through: the client's connection when the player is made. */
    public net.minecraft.client.multiplayer.ClientPacketListener connection = net.minecraft.client.Minecraft.getInstance().getConnection();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    public float xBob;
    public float yBob;
    public float xBobO;
    public float yBobO;
    /** The permission level the server gave this player. */
    public int permissionLevel;

    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    /** The movement keys this player reads each step. */
    public Input input = new Input();

    /** One movement step: the movement keys are read, then the player moves. */
    @Override
    public void aiStep() {
        input.tick(isShiftKeyDown(), 0.3F);
        super.aiStep();
    }

    /** The local player hears its own sounds at once: the level plays them locally. */
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        level().playLocalSound(getX(), getY(), getZ(), sound, net.minecraft.sounds.SoundSource.PLAYERS, volume, pitch, false);
    }
}
