// Stand-in for Minecraft's toast queue: it keeps the toasts added, in order.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastComponent {
    /** Every toast added, in order. */
    public final List<Toast> added = new ArrayList<>();

    public void addToast(Toast toast) {
        // Kept for good in this stub; never shown or removed, unlike Minecraft's queue.
        added.add(toast);
    }

    /** The toast of that class and token among those added, or null. */
    public <T extends Toast> T getToast(Class<? extends T> type, Object token) {
        for (Toast toast : added) if (type.isInstance(toast) && token.equals(toast.getToken())) return type.cast(toast);
        return null;
    }
}
