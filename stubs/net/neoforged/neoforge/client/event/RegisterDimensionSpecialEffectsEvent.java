// Stand-in for NeoForge's dimension special effects registration (mod bus). What is registered is
// kept in EFFECTS by dimension effects id.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterDimensionSpecialEffectsEvent extends Event implements IModBusEvent {
    public static final Map<ResourceLocation, DimensionSpecialEffects> EFFECTS = new LinkedHashMap<>();

    public void register(ResourceLocation id, DimensionSpecialEffects effects) {
        // Only gets one comment budget elsewhere; skip
        if (EFFECTS.putIfAbsent(id, effects) != null) throw new IllegalStateException("Effects " + id + " registered twice");
    }
}
