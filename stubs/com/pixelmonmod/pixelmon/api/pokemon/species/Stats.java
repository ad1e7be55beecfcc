// Stand-in for Pixelmon's species form stats.
package com.pixelmonmod.pixelmon.api.pokemon.species;

public class Stats {
}
