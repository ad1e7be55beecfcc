/*
 * Plays a timed full-screen portal animation, then connects to a fixed server address. init
 * records the start time and plays two UI sounds. Each render frame derives progress from elapsed
 * time and draws the art, or a flat fill if drawing throws. Past 82% it plays one accent sound,
 * and at 100% it calls connect. The punched and connecting flags make those one-shot steps fire
 * only once across frames.
 */
package com.telvivel.mod.client.title;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * The charged travel card. Shows the full-bleed portal animation, plays
 * portal-travel sounds, and launches the connection to the server once the
 * animation finishes.
 */
public class PrimePortalScreen extends Screen {

    private static final String PRIME_IP = "portal-host.example";
    /**
     * Progress reaches 0.82 at about 2624 ms and 1.0 at 3200 ms.
     */
    private static final long DURATION_MS = 3200L;

    private final Screen parent;
    private long startMs;
    private boolean punched;
    private boolean connecting;

    public PrimePortalScreen(Screen parent) {
        super(Component.literal("Entering the Grid"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Elapsed time in render is measured from this timestamp, so any later call to init
        // restarts the animation and replays both sounds.
        this.startMs = Util.getMillis();
        try {
            if (this.minecraft != null) {
                SoundManager sm = this.minecraft.getSoundManager();
                sm.play(SimpleSoundInstance.forUI(SoundEvents.PORTAL_TRAVEL, 0.55F, 0.7F));
                sm.play(SimpleSoundInstance.forUI(SoundEvents.BEACON_ACTIVATE, 0.8F, 0.6F));
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = Util.getMillis();
        // Progress is not clamped, so it keeps growing past 1.0 until the screen changes; for
        // example, 1600 ms elapsed gives 0.5.
        float progress = (now - this.startMs) / (float) DURATION_MS;

        try {
            PrimeTitleArt.portal(g, this.width, this.height, progress);
        } catch (Throwable t) {
            g.fill(0, 0, this.width, this.height, 0xFF14061F);
        }

        if (!this.punched && progress >= 0.82F) {
            this.punched = true;
            // Punch-through accent near the end of the charge.
            try {
                if (this.minecraft != null) {
                    this.minecraft.getSoundManager().play(
                            SimpleSoundInstance.forUI(SoundEvents.PORTAL_TRAVEL, 1.2F, 0.8F));
                }
            } catch (Throwable ignored) {
            }
        }

        if (!this.connecting && progress >= 1.0F) {
            // Progress stays at or above 1 on every later frame, so without this flag connect
            // would start a new connection each frame.
            this.connecting = true;
            connect();
        }
    }

    private void connect() {
        try {
            Minecraft mc = this.minecraft;
            if (mc == null) return;
            ServerData data = new ServerData("Pixelmon Prime", PRIME_IP, ServerData.Type.OTHER);
            data.setResourcePackStatus(ServerData.ServerPackStatus.ENABLED);
            ServerAddress address = ServerAddress.parseString(PRIME_IP);
            // The connect screen gets the parent as the screen to return to, or this screen if no
            // parent was given.
            ConnectScreen.startConnecting(this.parent != null ? this.parent : this,
                    mc, address, data, false, null);
        } catch (Throwable t) {
            if (this.minecraft != null) this.minecraft.setScreen(this.parent);
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // With Escape disabled, the screen only leaves through connect or its failure path.
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
