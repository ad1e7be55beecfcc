// Stand-in for NeoForge's GUI layer registration event (mod bus). The layers are kept in draw
// order in GUI_LAYERS, which the HUD (Gui.render) draws.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    public static final Map<ResourceLocation, LayeredDraw.Layer> GUI_LAYERS = new LinkedHashMap<>();

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        if (GUI_LAYERS.putIfAbsent(id, layer) != null) throw new IllegalStateException("Layer " + id + " registered twice");
    }
}
