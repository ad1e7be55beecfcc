// Stand-in for Blaze3D's Lighting: the light directions for drawing items; nothing is lit here.
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void setupFor3DItems() {}
}
