/*
 * Sends trainer requests (prestige, a second type choice, an aura link) to the server as an action
 * name plus a string argument. Requests are dropped silently when there is no connection or the
 * server has not registered the channel.
 */
package com.telvivel.mod.combat.ui;

import com.telvivel.mod.network.C2S_TrainerActionPacket;
import com.telvivel.mod.network.TelviVelNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

/**
 * Client helper for the server-side combat-trainer actions. Sends nothing
 * unless the server has registered the trainer action channel.
 */
public final class TrainerActions {

    private TrainerActions() {}

    public static boolean available() {
        // Checked again on every send, so a call made after disconnecting does nothing.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null && connection.hasChannel(C2S_TrainerActionPacket.TYPE);
    }

    public static void prestige() {
        send("PRESTIGE", "");
    }

    public static void chooseSecond(String typeId) {
        send("SECOND", typeId);
    }

    public static void linkAura(String auraId) {
        // A null aura id is sent as an empty string.
        send("LINK_AURA", auraId == null ? "" : auraId);
    }

    private static void send(String action, String argument) {
        if (available()) {
            TelviVelNetwork.sendToServer(new C2S_TrainerActionPacket(action, argument));
        }
    }
}
