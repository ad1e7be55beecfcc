package com.telvivel.mod.casino;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Sounds of the table games, played where the table stands.
 */
final class TableSounds {
	private TableSounds() {}

	/** Plays a sound just above the table's core block. */
	static void play(BlockPos core, SoundEvent event, float volume, float pitch) {
		Minecraft mc = Minecraft.getInstance();
		// Without a loaded level there is nowhere to play, so the sound is dropped.
		if (mc.level != null)
			mc.level.playLocalSound(core.getX() + 0.5, core.getY() + 1.0, core.getZ() + 0.5,
					event, SoundSource.BLOCKS, volume, pitch, false);
	}

	/** A card being dealt. */
	static void card(BlockPos core) {
		play(core, SoundEvents.BOOK_PAGE_TURN, 0.7f, 1.35f);
	}

	/** Folding the cards. */
	static void fold(BlockPos core) {
		play(core, SoundEvents.BOOK_PAGE_TURN, 0.45f, 0.8f);
	}

	/** Chips moving. */
	static void chips(BlockPos core) {
		play(core, SoundEvents.ARMOR_EQUIP_CHAIN.value(), 0.45f, 1.6f);
	}

	/** A knock on the table. */
	static void knock(BlockPos core) {
		play(core, SoundEvents.WOOD_HIT, 0.5f, 1.3f);
	}

	/** A win. */
	static void win(BlockPos core) {
		play(core, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.6f, 0.9f);
	}

	/** A UI chime telling the local player it is their turn. */
	static void yourMove() {
		// Played through the UI sound path, so it is not placed in the world and stays at the same
		// volume wherever the player stands.
		Minecraft.getInstance().getSoundManager()
				.play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.2f, 0.6f));
	}
}
