// Stand-in for Minecraft's time packet: the server's game time and day time.
package net.minecraft.network.protocol.game;

public class ClientboundSetTimePacket {
    private final long gameTime;
    private final long dayTime;

    public ClientboundSetTimePacket(long gameTime, long dayTime) {
        this.gameTime = gameTime;
        this.dayTime = dayTime;
    }

    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }
}
