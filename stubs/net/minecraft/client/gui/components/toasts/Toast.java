// Stand-in for Minecraft's toast: a small panel drawn in the corner until it says HIDE.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
    Visibility render(GuiGraphics graphics, ToastComponent toastComponent, long timeSinceLastVisible);

    default int width() { return 160; }

    default int height() { return 32; }

    enum Visibility { SHOW, HIDE }

    Object NO_TOKEN = new Object();

    default Object getToken() { return NO_TOKEN; }
}
