// Stand-in for Blaze3D's Window: the sizes that the client's window reports (see net.minecraft.client.Window).
package com.mojang.blaze3d.platform;

public abstract class Window {
    public abstract int getScreenWidth();

    public abstract int getScreenHeight();
}
