// Stand-in for Pixelmon's model attachment (a part joined onto a model's bone).
package com.pixelmonmod.pixelmon.api.pokemon.species.palette;

public record ModelAttachment(String bone, String model) {}
