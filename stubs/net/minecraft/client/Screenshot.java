// Stand-in for Minecraft's Screenshot: the picture the render target holds (nothing is rendered
// here, so it is as the target's image stands).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public class Screenshot {
    public static NativeImage takeScreenshot(RenderTarget target) {
        // A new blank image, at least 1 by 1 for an empty target; Minecraft's reads the target's
        // pixels.
        return new NativeImage(Math.max(1, target.width), Math.max(1, target.height), true);
    }
}
