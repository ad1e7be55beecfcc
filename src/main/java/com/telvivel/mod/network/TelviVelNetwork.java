/*
 * Client-side helpers that send a payload to the server over the current connection, converting it
 * with toVanillaServerbound and dropping it silently when there is no connection, such as before
 * joining a world. One general overload takes any CustomPacketPayload; the others take specific
 * message types and do exactly the same.
 */
package com.telvivel.mod.network;

import com.primeapi.mod.network.msg.C2S_AquaJetPacket;
import com.primeapi.mod.network.msg.C2S_BodyYawPacket;
import com.primeapi.mod.network.msg.C2S_DoubleJumpPacket;
import com.primeapi.mod.network.msg.C2S_FireIgnitionPacket;
import com.primeapi.mod.network.msg.C2S_FlyingDashPacket;
import com.primeapi.mod.network.msg.C2S_FlyingGlidePacket;
import com.primeapi.mod.network.msg.C2S_FlyingHoverPacket;
import com.primeapi.mod.network.msg.C2S_FlyingSlowFallPacket;
import com.primeapi.mod.network.msg.C2S_GroundSlamPacket;
import com.primeapi.mod.network.msg.C2S_KickDashPacket;
import com.primeapi.mod.network.msg.C2S_SuperJumpPacket;
import com.primeapi.mod.network.msg.C2S_WallKickPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class TelviVelNetwork {

    /**
     * Looked up on every call rather than cached, so each send sees the client's current
     * connection.
     */
    private static Minecraft mc() { return Minecraft.getInstance(); }

    public static void sendToServer(CustomPacketPayload msg) {
        // getConnection() is null while not connected, in which case the message is discarded
        // without error.
        if (mc().getConnection() != null) mc().getConnection().send(msg.toVanillaServerbound());
    }

    /**
     * Java picks the most specific overload at compile time, so a C2S_AquaJetPacket argument lands
     * here, though the body matches the general version.
     */
    public static void sendToServer(C2S_AquaJetPacket msg) {
        if (mc().getConnection() != null) mc().getConnection().send(msg.toVanillaServerbound());
    }

    public static void sendToServer(C2S_SuperJumpPacket msg) {
        if (mc().getConnection() != null) mc().getConnection().send(msg.toVanillaServerbound());
    }

    public static void sendToServer(C2S_KickDashPacket msg) {
        if (mc().getConnection() != null) mc().getConnection().send(msg.toVanillaServerbound());
    }

    public static void sendToServer(C2S_DoubleJumpPacket msg) {
        if (mc().getConnection() != null) mc().getConnection().send(msg.toVanillaServerbound());
    }

    public static void sendToServer(C2S_WallKickPacket msg) {
        if (mc().getConnection() != null) mc().getConnection().send(msg.toVanillaServerbound());
    }

    public static void sendToServer(C2S_GroundSlamPacket msg) {
        if (mc().getConnection() != null) mc().getConnection().send(msg.toVanillaServerbound());
    }

    public static void sendToServer(C2S_BodyYawPacket msg) {
        if (mc().getConnection() != null) mc().getConnection().send(msg.toVanillaServerbound());
    }

    public static void sendToServer(C2S_FlyingSlowFallPacket msg) {
        if (mc().getConnection() != null) mc().getConnection().send(msg.toVanillaServerbound());
    }

    public static void sendToServer(C2S_FlyingGlidePacket msg) {
        if (mc().getConnection() != null) mc().getConnection().send(msg.toVanillaServerbound());
    }

    public static void sendToServer(C2S_FlyingHoverPacket msg) {
        if (mc().getConnection() != null) mc().getConnection().send(msg.toVanillaServerbound());
    }

    public static void sendToServer(C2S_FlyingDashPacket msg) {
        if (mc().getConnection() != null) mc().getConnection().send(msg.toVanillaServerbound());
    }

    /**
     * As with every overload here, nothing is queued or retried; a call made without a connection
     * is simply lost.
     */
    public static void sendToServer(C2S_FireIgnitionPacket msg) {
        if (mc().getConnection() != null) mc().getConnection().send(msg.toVanillaServerbound());
    }
}
