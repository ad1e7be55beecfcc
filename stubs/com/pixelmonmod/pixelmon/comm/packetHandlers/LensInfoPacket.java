// Stand-in for Pixelmon's lens info: what the lens shows of a wild Pokémon (ability, nature, IVs).
package com.pixelmonmod.pixelmon.comm.packetHandlers;

import com.pixelmonmod.pixelmon.api.pokemon.Nature;
import com.pixelmonmod.pixelmon.api.pokemon.stats.IVStore;

public class LensInfoPacket {
    public final String abilityLangKey;
    public final Nature nature;
    public final IVStore ivs;

    public LensInfoPacket(String abilityLangKey, Nature nature, IVStore ivs) {
        this.abilityLangKey = abilityLangKey;
        this.nature = nature;
        this.ivs = ivs;
    }
}
