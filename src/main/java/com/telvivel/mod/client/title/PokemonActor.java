package com.telvivel.mod.client.title;

/**
 * One creature on the title screen: the model rigs resolved from its species plus the
 * palettes those rigs pose into.
 *
 * An empty rig list from {@code TitleModels.rigs()} means there is nothing to draw;
 * {@link #bind()} then reports false.
 */
final class PokemonActor {

	final TitleSpecies species;

	// Palettes are rebuilt only when TitleModels.rigs() returns a different array.
	private TitleRig[] rigs;
	private float[][][] palettes;

	PokemonActor(TitleSpecies species) {
		this.species = species;
	}

	/** Resolves/refreshes the rigs + palettes for this species. Returns false when the
	 * species has no drawable rigs. */
	boolean bind() {
		TitleRig[] r = TitleModels.rigs(species);
		// Clearing both fields keeps rigs() null whenever bind() returns false.
		if (r.length == 0) {
			rigs = null;
			palettes = null;
			return false;
		}
		// Identity comparison: an unchanged array keeps its palettes, so pose data is not
		// reallocated each frame.
		if (r != rigs) {
			rigs = r;
			palettes = new float[r.length][][];
			for (int i = 0; i < r.length; i++) {
				palettes[i] = r[i].newPalette();
			}
		}
		return true;
	}

	/** Rig i pairs with palette(i); null until bind() succeeds. */
	TitleRig[] rigs() {
		return rigs;
	}

	float[][] palette(int i) {
		return palettes[i];
	}

	/** Poses every rig into its palette; bind() must have returned true. */
	void pose(ValleyLife.State s) {
		for (int i = 0; i < rigs.length; i++) {
			// Each rig writes only into its own palette at the same index.
			rigs[i].pose(s.clip, s.animSeconds, s.headYaw, s.headPitch, palettes[i]);
		}
	}

	/** Largest rig radius, converted from model pixels (1/16 block) and scaled by size. */
	float radius(double size) {
		float r = 0f;
		for (TitleRig rig : rigs) {
			r = Math.max(r, rig.radius);
		}
		// Example: a radius of 16 model pixels at size 2 gives 16 × 0.0625 × 2 = 2 blocks.
		return (float) (r * 0.0625 * size);
	}
}
