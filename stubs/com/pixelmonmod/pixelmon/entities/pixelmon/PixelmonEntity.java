// Stand-in for Pixelmon's Pokémon entity.
package com.pixelmonmod.pixelmon.entities.pixelmon;

public class PixelmonEntity {
}
