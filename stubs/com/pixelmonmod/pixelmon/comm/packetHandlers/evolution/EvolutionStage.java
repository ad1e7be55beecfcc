// Stand-in for Pixelmon's evolution stages.
package com.pixelmonmod.pixelmon.comm.packetHandlers.evolution;

public enum EvolutionStage {
}
