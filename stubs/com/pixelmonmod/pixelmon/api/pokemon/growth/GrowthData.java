// Stand-in for Pixelmon's growth data: the spread of a form's sizes.
package com.pixelmonmod.pixelmon.api.pokemon.growth;

public record GrowthData(double mean, double standardDeviation) {
}
