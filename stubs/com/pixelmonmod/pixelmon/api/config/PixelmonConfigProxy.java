// Stand-in for Pixelmon's config access: the graphics settings.
package com.pixelmonmod.pixelmon.api.config;

public class PixelmonConfigProxy {
}
