// Stand-in for Pixelmon's model animation entry: a clip type and its file.
package com.pixelmonmod.pixelmon.api.pokemon.species.palette.locator;

import com.pixelmonmod.pixelmon.api.util.ResourceWithFallback;

public record Animation(String type, ResourceWithFallback file) {}
