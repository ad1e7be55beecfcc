package com.telvivel.mod.city.atlas;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Shown while at a map panel. On the wall map, dragging pans the view and
 * scrolling zooms it; the view is sent to the server as it changes.
 */
final class AtlasScreen extends Screen {
    /** Least time between view updates sent to the server. */
    private static final long SEND_EVERY_MILLIS = 50;

    /** Factor the span is multiplied by per scroll notch. */
    private static final double A_NOTCH = 0.85;

    /**
     * The panel this screen moves or shows; fixed for the screen's life.
     */
    private final AtlasClient.Panel panel;
    /**
     * Set when the view changes and cleared when it is sent.
     */
    private boolean moved;
    private long sent;
    /**
     * Set once the screen is closed or revoked, so leaving runs only once.
     */
    private boolean over;

    AtlasScreen(AtlasClient.Panel panel) {
        super(Component.empty());
        this.panel = panel;
    }

    /** Only the wall map can be moved. */
    private boolean moves() {
        return panel.kind == AtlasClient.REACHES;
    }

    /** Panel units on the wall covered by one screen pixel at the camera's
     *  distance from it. */
    private double wallPerPixel() {
        double fov = Math.toRadians(Minecraft.getInstance().options.fov().get());
        // Height of the visible frustum at the wall's distance, over the screen height in pixels;
        // the max keeps a zero height from dividing by zero.
        return 2.0 * AtlasCamera.distance(panel) * Math.tan(fov / 2.0) / Math.max(1, height);
    }

    /**
     * Sets both the shown and target view at once, so there is no easing toward the new view.
     */
    private void put(AtlasClient.Sight sight, double x, double z, double span) {
        AtlasView view = AtlasView.within(x, z, span, panel.aspect(), AtlasClient.size());
        sight.x = sight.toX = view.x();
        sight.z = sight.toZ = view.z();
        sight.span = sight.toSpan = view.span();
        moved = true;
    }

    @Override
    public boolean mouseDragged(double vx, double vy, int button, double dx, double dy) {
        // Other buttons and unmovable panels still consume the event.
        if (button != 0 || !moves()) return true;
        AtlasClient.Sight sight = AtlasClient.sight(panel);

        // screen pixels to blocks at the current zoom
        double landPerPixel = wallPerPixel() * sight.span / panel.wide;
        // Dragging right moves the centre left, so the map follows the pointer.
        put(sight, sight.x - dx * landPerPixel, sight.z - dy * landPerPixel, sight.span);
        return true;
    }

    @Override
    public boolean mouseScrolled(double vx, double vy, double dx, double dy) {
        if (!moves() || dy == 0) return true;
        AtlasClient.Sight sight = AtlasClient.sight(panel);

        // Zoom toward the pointer: its offset from the screen centre, in panel
        // units on the wall.
        double mx = (vx - width / 2.0) * wallPerPixel();
        double my = (vy - height / 2.0) * wallPerPixel();

        // The point of the map under the pointer stays under it after zooming.
        double px = sight.x + mx * sight.span / panel.wide;
        double pz = sight.z + my * sight.span / panel.wide;
        // Positive dy shrinks the span by 0.85 per notch; two notches give 0.7225 times.
        double span = sight.span * Math.pow(A_NOTCH, dy);

        // put() keeps the view within the map.
        AtlasView clamped = AtlasView.within(sight.x, sight.z, span, panel.aspect(), AtlasClient.size());
        put(sight, px - mx * clamped.span() / panel.wide, pz - my * clamped.span() / panel.wide, clamped.span());
        return true;
    }

    @Override
    public void tick() {
        // Sends at most once per 50 ms while moving; changes in between go with the next send.
        if (moved && Util.getMillis() - sent >= SEND_EVERY_MILLIS) tell(false);
    }

    private void tell(boolean leave) {
        // Cleared before the connection check so a missing connection does not retry every tick.
        moved = false;
        if (Minecraft.getInstance().getConnection() == null) return;
        AtlasClient.Sight sight = AtlasClient.sight(panel);
        PacketDistributor.sendToServer(new C2S_AtlasMovePacket(panel.id, sight.x, sight.z, sight.span, leave));
        sent = Util.getMillis();
    }

    /** The panel was taken away while this screen was open. */
    void revoked() {
        over = true;
        // Marked over first, so removed() then skips sending leave and releasing the camera.
        if (minecraft != null && minecraft.screen == this) minecraft.setScreen(null);
    }

    @Override
    public void removed() {
        if (over) return;
        over = true;
        // Any unsent move goes first, then the leave packet with the same view.
        if (moved) tell(false);
        tell(true);
        AtlasCamera.release();
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        // no background: the world shows through
    }

    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        String help = moves()
                ? "Drag to move the map.  Scroll to zoom.  Esc to step away."
                : "Esc to step away.";
        gui.drawCenteredString(font, help, width / 2, height - 18, 0xFFE8DCC0);
    }
}
