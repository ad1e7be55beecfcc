// Stand-in for Pixelmon's ribbon: the one a Pokémon shows beside its name.
package com.pixelmonmod.pixelmon.api.pokemon.ribbon;

public class Ribbon {
}
