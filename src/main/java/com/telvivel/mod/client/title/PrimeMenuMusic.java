package com.telvivel.mod.client.title;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.SelectMusicEvent;

/**
 * Swaps the main-menu music for the bundled Prime theme track. Only the menu (no world
 * loaded) is affected; once a world is loaded, a still-playing theme is stopped.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class PrimeMenuMusic {

	/**
	 * Delays 0,0 and replaceCurrentMusic true make the theme start at once and cut off whatever
	 * was playing.
	 */
	private static final Music THEME = new Music(
		Holder.direct(SoundEvent.createVariableRangeEvent(
			ResourceLocation.fromNamespaceAndPath("telvivel", "menu_theme"))),
		0, 0, true);

	private PrimeMenuMusic() {
	}

	@SubscribeEvent
	public static void onSelectMusic(SelectMusicEvent event) {
		try {
			Minecraft mc = Minecraft.getInstance();
			// No level means the menu is showing, the only place the theme is used.
			if (mc.level == null) {
				event.overrideMusic(THEME);
			} else if (mc.getMusicManager().isPlayingMusic(THEME)) {
				mc.getMusicManager().stopPlaying();
			}
		} catch (Throwable ignored) {
			// music is cosmetic; never break the client
		}
	}
}
