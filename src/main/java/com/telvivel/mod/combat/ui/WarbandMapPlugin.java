package com.telvivel.mod.combat.ui;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.common.JourneyMapPlugin;

/**
 * JourneyMap plugin that puts warband mates on the minimap and fullscreen map.
 *
 * This plugin only wires the API; the marker logic lives in {@link WarbandMapMarkers},
 * started from {@code initialize}.
 */
@JourneyMapPlugin(apiVersion = "2.0.0")
public final class WarbandMapPlugin implements IClientPlugin {
    @Override
    public String getModId() {
        // Must match the namespace of the marker overlays and textures.
        return "telvivel";
    }

    @Override
    public void initialize(IClientAPI api) {
        // start ignores repeat calls, so a second initialize keeps the first API.
        WarbandMapMarkers.start(api);
    }
}
