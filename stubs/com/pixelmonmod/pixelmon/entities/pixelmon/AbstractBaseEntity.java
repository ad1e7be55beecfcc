// Stand-in for Pixelmon's base Pokémon entity.
package com.pixelmonmod.pixelmon.entities.pixelmon;

public class AbstractBaseEntity {
}
