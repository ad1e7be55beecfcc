package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.client.ClientProxy;
import com.pixelmonmod.pixelmon.client.keybindings.SendPokemonKey;
import com.telvivel.mod.city.C2S_CitySendOutPacket;
import com.telvivel.mod.city.CityPartyState;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Make the Pokéball key send out the selected Guardian. Instead of Pixelmon's
 * {@link SendPokemonKey} send-out, the selected slot of the {@link CityPartyState}
 * roster is sent to the server as a {@link C2S_CitySendOutPacket}.
 *
 * <p>Only intercepts when a city team exists, the player is not in battle and the
 * server advertises the packet; otherwise Pixelmon's original send-out runs.
 */
@Mixin(SendPokemonKey.class)
public class PixelmonSendOutKeyMixin {

    /**
     * Static target, so the handler must be static too; require = 0 keeps the key working with
     * Pixelmon's behaviour if sendPokemon is renamed.
     */
    @Inject(method = "sendPokemon", at = @At("HEAD"), cancellable = true, require = 0)
    private static void prime$throwGuardian(CallbackInfo ci) {
        // Each early return leaves ci uncancelled, so Pixelmon's normal send-out proceeds.
        if (CityPartyState.partyOrNull() == null) return; // not in the city / no team
        // During a battle the key keeps its Pixelmon meaning.
        if (ClientProxy.battleManager != null && ClientProxy.battleManager.isBattling()) return;
        Minecraft mc = Minecraft.getInstance();
        // Without the channel check a server that never registered this packet would receive an
        // unknown payload; a null connection means there is no server to send to.
        if (mc.getConnection() == null || !mc.getConnection().hasChannel(C2S_CitySendOutPacket.TYPE)) return;
        PacketDistributor.sendToServer(new C2S_CitySendOutPacket(CityPartyState.selected()));
        // Cancel only after sending, so a failed precondition never swallows the key press.
        ci.cancel();
    }
}
