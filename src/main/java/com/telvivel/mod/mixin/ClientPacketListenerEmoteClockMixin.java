/*
 * After the client handles the server's time packet, the EmoteClock is synced to the game time
 * that packet carries.
 */
package com.telvivel.mod.mixin;

import com.telvivel.mod.emote.EmoteClock;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerEmoteClockMixin {

    /**
     * Re-syncs the {@link EmoteClock} from the game time in the server's time packet.
     */
    @Inject(method = "handleSetTime", at = @At("TAIL"))
    private void prime$emoteClock(ClientboundSetTimePacket packet, CallbackInfo ci) {
        // Runs at the tail, so vanilla has already applied the packet, and every time packet
        // re-syncs the clock.
        EmoteClock.sync(packet.getGameTime(), false);
    }
}
