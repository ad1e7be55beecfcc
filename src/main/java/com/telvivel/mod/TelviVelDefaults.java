package com.telvivel.mod;

import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.slf4j.Logger;

/**
 * Applies TelviVel's client defaults, but only on a FIRST run. They seed once into the game's
 * options, so they're a starting point rather than something Prime re-imposes. The per-install
 * marker lives in this game dir's {@code config/} and records the game dir it was written for.
 *
 * <p>Today that's GUI scale 2. After setting and saving it, {@code resizeDisplay()} is called so
 * the new scale takes effect right away.
 */
@EventBusSubscriber(modid = TelviVel.MODID, value = Dist.CLIENT)
public final class TelviVelDefaults
{
    /**
     * One value feeds both the option and the marker's guiScale line, so the two always agree.
     */
    private static final int GUI_SCALE = 2;
    private static final String MARKER = "telvivel-defaults.properties";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * This is static and never reset, so at most one attempt is made per launch, even if the
     * attempt fails.
     */
    private static boolean done = false;

    private TelviVelDefaults() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event)
    {
        if (done) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.options == null) return; // options not loaded yet
        done = true;                    // one shot per launch regardless of outcome

        // First-run only: skip if this install already has the marker recording its own game dir.
        Path marker = FMLPaths.CONFIGDIR.get().resolve(MARKER);
        // The trailing newline makes contains() match a whole line. "gameDir=/a/b\n" does not
        // match a marker holding "gameDir=/a/bc\n". A marker copied in from another game dir
        // therefore re-seeds the defaults.
        String gameDir = "gameDir=" + FMLPaths.GAMEDIR.get().toAbsolutePath().normalize() + "\n";
        try
        {
            if (Files.exists(marker) && Files.readString(marker).contains(gameDir)) return; // already seeded (by this install)
        }
        catch (Exception e)
        {
            // An unreadable marker falls through to seeding, which rewrites it.
            LOGGER.warn("TelviVel could not read its first-run marker; treating it as absent", e);
        }

        // Write the marker before applying; if it can't be written, the options are left alone.
        try
        {
            // This overwrites any existing marker, including one written for a different game dir.
            Files.writeString(marker,
                    "# Written by TelviVel the first time Prime's client defaults were applied.\n"
                    + "# Delete this file to have them applied again on the next launch.\n"
                    + gameDir
                    + "guiScale=" + GUI_SCALE + "\n");
        }
        catch (Exception e)
        {
            LOGGER.warn("TelviVel could not record its first-run marker; leaving client options alone", e);
            return;
        }

        // Set only the scale, then resizeDisplay() so it is applied right away.
        mc.options.guiScale().set(GUI_SCALE);
        // The option is saved before the resize, so the scale is on disk even if something after
        // this fails.
        mc.options.save();
        // Without this call the new scale would only show after the window is next resized.
        mc.resizeDisplay();
        LOGGER.info("TelviVel applied its first-run defaults (GUI scale {})", GUI_SCALE);
    }
}
