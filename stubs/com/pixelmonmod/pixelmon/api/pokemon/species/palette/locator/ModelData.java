// Stand-in for Pixelmon's model locator data.
package com.pixelmonmod.pixelmon.api.pokemon.species.palette.locator;

public class ModelData {
}
