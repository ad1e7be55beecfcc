// Stand-in for Pixelmon's evolution stages, in the order an evolution runs through them.
package com.pixelmonmod.pixelmon.comm.packetHandlers.evolution;

public enum EvolutionStage {
    None, PreChoice, Choice, PreAnimation, PostAnimation, End
}
