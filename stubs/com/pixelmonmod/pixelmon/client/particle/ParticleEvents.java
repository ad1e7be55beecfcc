// Stand-in for Pixelmon's particle events: how many arcanery particles were drawn this frame.
package com.pixelmonmod.pixelmon.client.particle;

public class ParticleEvents {
    public static int arcaneryParticleCount;
}
