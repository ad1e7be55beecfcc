package com.telvivel.mod.mixin;

import com.telvivel.mod.combat.ui.PveEventsScreen;

import net.minecraft.client.multiplayer.ClientPacketListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hook the outgoing command senders so the PvE events screen sees every command
 * sent. {@code sendCommand} covers typed commands; {@code sendUnsignedCommand}
 * covers commands sent without signing, such as from clicked text.
 */
@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerPveMixin {

    /**
     * Injected at HEAD, so the screen sees the command before it is sent, and even if sending then
     * fails.
     */
    @Inject(method = "sendCommand", at = @At("HEAD"))
    private void prime$pveTyped(String command, CallbackInfo ci) {
        PveEventsScreen.commandSent(command);
    }

    /**
     * Observes only; the returned boolean of sendUnsignedCommand is left untouched.
     */
    @Inject(method = "sendUnsignedCommand", at = @At("HEAD"))
    private void prime$pveClicked(String command, CallbackInfoReturnable<Boolean> cir) {
        PveEventsScreen.commandSent(command);
    }
}
