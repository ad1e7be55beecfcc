/*
 * Forwards claim to EmoteCamera.claim and returns the CameraType it yields for the given client.
 */
package com.telvivel.mod.client;

import com.telvivel.mod.emote.EmoteCamera;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;

public final class CameraHandoff {

    private CameraHandoff() {}

    public static CameraType claim(Minecraft mc) {
        return EmoteCamera.claim(mc);
    }
}
