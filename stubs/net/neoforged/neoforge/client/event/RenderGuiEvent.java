// Stand-in for NeoForge's GUI render events.
package net.neoforged.neoforge.client.event;

public abstract class RenderGuiEvent extends net.neoforged.bus.api.Event {
    private final net.minecraft.client.gui.GuiGraphics guiGraphics;
    private final net.minecraft.client.DeltaTracker partialTick;

    protected RenderGuiEvent(net.minecraft.client.gui.GuiGraphics guiGraphics, net.minecraft.client.DeltaTracker partialTick) {
        this.guiGraphics = guiGraphics;
        this.partialTick = partialTick;
    }

    public net.minecraft.client.gui.GuiGraphics getGuiGraphics() { return guiGraphics; }

    public net.minecraft.client.DeltaTracker getPartialTick() { return partialTick; }

    /** Before the GUI layers are drawn. */
    public static class Pre extends RenderGuiEvent implements net.neoforged.bus.api.ICancellableEvent {
        public Pre(net.minecraft.client.gui.GuiGraphics guiGraphics, net.minecraft.client.DeltaTracker partialTick) { super(guiGraphics, partialTick); }
    }

    /** After the GUI layers are drawn. */
    public static class Post extends RenderGuiEvent {
        public Post(net.minecraft.client.gui.GuiGraphics guiGraphics, net.minecraft.client.DeltaTracker partialTick) { super(guiGraphics, partialTick); }
    }
}
