// Stand-in for Pixelmon's elemental type.
package com.pixelmonmod.pixelmon.api.pokemon.type;

public class Type {
}
