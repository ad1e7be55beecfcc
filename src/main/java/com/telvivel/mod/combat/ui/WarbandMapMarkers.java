package com.telvivel.mod.combat.ui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.telvivel.mod.combat.WarbandPositions;
import com.telvivel.mod.network.S2C_WarbandPositionsPacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.display.Context;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.model.MapImage;
import journeymap.api.v2.client.util.UIState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Grouped mates and their pets as map markers on both the JourneyMap minimap and fullscreen map.
 *
 * Mates and pets are JourneyMap {@link MarkerOverlay}s. In addition, each mate/pet whose
 * position lies outside the minimap frame is drawn as a slim arrow pinned to the minimap edge.
 */
final class WarbandMapMarkers {
    private static final String MOD_ID = "telvivel";
    private static final ResourceLocation DOT = ResourceLocation.fromNamespaceAndPath(MOD_ID, "textures/gui/warband_dot.png");
    private static final ResourceLocation ARROW = ResourceLocation.fromNamespaceAndPath(MOD_ID, "textures/gui/warband_arrow.png");
    /** Square size of both textures. */
    private static final int TEX = 32;

    /** On-screen icon sizes, in GUI pixels, scaled by the client GUI scale. */
    private static final double MATE_DOT = 6;
    private static final double PET_DOT = 3.5;
    /** The minimap edge arrows, same roles. */
    private static final int MATE_ARROW = 8;
    private static final int PET_ARROW = 6;
    /**
     * Pet and mate arrows within 20 degrees of each other count as the same bearing, so the pet
     * arrow is inset instead of overlapping.
     */
    private static final double SAME_BEARING = Math.toRadians(20);

    /** Pets below their owners in display order, so a mate wins the tie. */
    private static final int MATE_ORDER = 2000;
    private static final int PET_ORDER = 1000;

    /**
     * Set once by start; a second call is ignored, so listeners are never registered twice.
     */
    private static IClientAPI api;
    /** Keyed {@code mate:<id>} / {@code pet:<id>} so a pet never collides with its owner. */
    private static final Map<String, Marker> LIVE = new HashMap<>();

    private WarbandMapMarkers() {}

    /** A live overlay and the colour and size its icon was last built with. */
    private record Marker(MarkerOverlay overlay, int color, double size) {}

    /**
     * Hooks the tick + render events. Call from JourneyMap's {@code initialize(api)}.
     */
    static void start(IClientAPI clientApi) {
        if (api != null) return;
        api = clientApi;
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ClientTickEvent.Post.class, WarbandMapMarkers::onClientTick);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, RenderGuiEvent.Post.class, WarbandMapMarkers::onRenderGui);
        // Drop all markers on logout.
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ClientPlayerNetworkEvent.LoggingOut.class, WarbandMapMarkers::onLoggingOut);
    }

    private static void onClientTick(ClientTickEvent.Post ignored) {
        Minecraft mc = Minecraft.getInstance();
        List<S2C_WarbandPositionsPacket.Mate> mates = WarbandPositions.mates();
        // With no player, no level, stale data or no mates, every marker is removed at once
        // instead of being left at its last point.
        if (mc.player == null || mc.level == null || WarbandPositions.stale() || mates.isEmpty()) {
            clear();
            return;
        }

        // Only mates in the player's current dimension get markers.
        ResourceKey<Level> here = mc.level.dimension();
        String hereId = here.location().toString();
        // Marker sizes follow the GUI scale.
        double scale = mc.getWindow().getGuiScale();
        Set<String> placed = new HashSet<>();
        // The index i is kept instead of a for-each because colours and display order both come
        // from the mate's list position.
        for (int i = 0; i < mates.size(); i++) {
            S2C_WarbandPositionsPacket.Mate mate = mates.get(i);
            if (!hereId.equals(mate.dimension())) continue;
            String key = "mate:" + mate.id();
            place(key, here, BlockPos.containing(mate.x(), mate.y(), mate.z()),
                    WarbandPositions.color(i), MATE_DOT * scale, MATE_ORDER - i);
            placed.add(key);
            if (mate.hasPet()) {
                String petKey = "pet:" + mate.id();
                place(petKey, here, BlockPos.containing(mate.petX(), mate.petY(), mate.petZ()),
                        WarbandPositions.petColor(i), PET_DOT * scale, PET_ORDER - i);
                placed.add(petKey);
            }
        }
        // Any live marker not placed this tick (a mate who left, changed dimension or lost a pet)
        // is removed from the map and from LIVE together.
        Iterator<Map.Entry<String, Marker>> it = LIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Marker> e = it.next();
            if (placed.contains(e.getKey())) continue;
            api.remove(e.getValue().overlay);
            it.remove();
        }
    }

    private static void place(String key, ResourceKey<Level> dimension, BlockPos pos, int color, double size, int order) {
        Marker existing = LIVE.get(key);
        // A marker whose dimension changed is removed and recreated.
        if (existing != null && !dimension.equals(existing.overlay.getDimension())) {
            api.remove(existing.overlay);
            LIVE.remove(key);
            existing = null;
        }
        // Skip the api entirely when nothing changed.
        boolean dirty;
        if (existing == null) {
            MarkerOverlay overlay = new MarkerOverlay(MOD_ID, pos, icon(color, size));
            overlay.setDimension(dimension);
            overlay.setDisplayOrder(order);
            // Minimap AND fullscreen.
            overlay.setActiveUIs(Context.UI.Minimap, Context.UI.Fullscreen);
            existing = new Marker(overlay, color, size);
            LIVE.put(key, existing);
            dirty = true;
        } else {
            dirty = false;
            // Only a changed block position counts; movement within the same block causes no
            // rerender.
            if (!pos.equals(existing.overlay.getPoint())) {
                existing.overlay.setPoint(pos);
                dirty = true;
            }
            // Size is a double from the GUI scale, so a scale change rebuilds the icon; order is
            // refreshed only here, so a reorder alone with an unchanged colour keeps the old
            // order.
            if (existing.color != color || existing.size != size) {
                existing.overlay.setIcon(icon(color, size));
                existing.overlay.setDisplayOrder(order);
                // The record is immutable, so the new colour and size go into a new Marker under
                // the same key.
                existing = new Marker(existing.overlay, color, size);
                LIVE.put(key, existing);
                dirty = true;
            }
        }
        // Unchanged markers return here without calling show, so a steady group costs no API calls
        // per tick.
        if (!dirty) return;
        existing.overlay.flagForRerender();
        // A failing show must cost the marker, never the tick.
        try {
            api.show(existing.overlay);
        } catch (Exception ignored) {
        }
    }

    private static MapImage icon(int color, double size) {
        return new MapImage(DOT, TEX, TEX)
                .setColor(color & 0xFFFFFF)
                .setOpacity(1.0f)
                .setDisplayWidth(size)
                .setDisplayHeight(size)
                .centerAnchors();
    }

    private static void clear() {
        if (LIVE.isEmpty()) return;
        for (Marker m : LIVE.values()) api.remove(m.overlay);
        LIVE.clear();
    }

    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut ignored) {
        clear();
    }

    // ---- minimap edge arrows ------------------------------------------------

    private static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.options.hideGui) return;
        // Any open screen other than chat hides the arrows.
        if (mc.screen != null && !(mc.screen instanceof ChatScreen)) return;
        if (WarbandPositions.stale()) return;
        List<S2C_WarbandPositionsPacket.Mate> mates = WarbandPositions.mates();
        // The minimap check precedes getUIState so a disabled minimap draws nothing.
        if (mates.isEmpty() || !api.minimapEnabled()) return;
        UIState state = api.getUIState(Context.UI.Minimap);
        if (state == null || !state.active || !mc.level.dimension().equals(state.dimension)) return;

        MinimapClearance.Frame frame = MinimapClearance.frame();
        if (frame == null) return;
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        // World blocks to minimap pixels.
        double perBlock = state.blockSize / frame.scale();
        // OldNorth turns the map a quarter turn; a circular PlayerHeading map turns with the
        // camera yaw, and a square one does not.
        double rot = Math.toRadians(switch (frame.orientation()) {
            case "OldNorth" -> 90.0;
            case "PlayerHeading" -> frame.circle() ? 180.0 - mc.gameRenderer.getMainCamera().getYRot() : 0.0;
            default -> 0.0;
        });

        String hereId = mc.level.dimension().location().toString();
        GuiGraphics g = event.getGuiGraphics();
        // Flush queued GUI draws so the arrows come out on top of them.
        g.flush();
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Iterate in reverse so earlier mates are drawn last, on top.
        for (int i = mates.size() - 1; i >= 0; i--) {
            S2C_WarbandPositionsPacket.Mate mate = mates.get(i);
            if (!hereId.equals(mate.dimension())) continue;
            // When mate and pet are both off the map in about the same direction,
            // the pet's arrow sits inside the mate's.
            double[] mateP = project(mate.x() - cam.x, mate.z() - cam.z, perBlock, rot);
            // A mate counts as off the map once its arrow, not just its centre, would cross the
            // rim.
            boolean mateOff = !inView(frame, mateP, MATE_ARROW / 2.0);
            if (mate.hasPet()) {
                double[] pet = project(mate.petX() - cam.x, mate.petZ() - cam.z, perBlock, rot);
                if (!inView(frame, pet, PET_ARROW / 2.0)) {
                    // The inset of one mate arrow size moves the pet arrow inward along the rim,
                    // inside the mate's.
                    double inset = mateOff && bearingGap(mateP, pet) < SAME_BEARING ? MATE_ARROW : 0;
                    arrow(g, frame, pet, PET_ARROW, inset, WarbandPositions.petColor(i));
                }
            }
            if (mateOff) arrow(g, frame, mateP, MATE_ARROW, 0, WarbandPositions.color(i));
        }
        // Shader colour is reset because arrow leaves it tinted with the last colour drawn.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
    }

    /** Whether the point, less the margin, lies inside the frame; a circle uses the smaller side as its diameter. */
    private static boolean inView(MinimapClearance.Frame frame, double[] p, double half) {
        if (frame.circle()) {
            // On a circle, margin and position are measured as radius from the centre.
            return Math.hypot(p[0], p[1]) <= Math.min(frame.w(), frame.h()) / 2.0 - half;
        }
        return Math.abs(p[0]) <= frame.w() / 2.0 - half && Math.abs(p[1]) <= frame.h() / 2.0 - half;
    }

    private static double bearingGap(double[] a, double[] b) {
        double g = Math.abs(Math.atan2(a[1], a[0]) - Math.atan2(b[1], b[0]));
        // Wraps the gap into 0..π, so bearings of 170 and -170 degrees are 20 degrees apart, not
        // 340.
        return g > Math.PI ? Math.PI * 2 - g : g;
    }

    /** Block offset to GUI px relative to the map centre, rotated by rot. Not clamped. */
    private static double[] project(double dx, double dz, double perBlock, double rot) {
        // Both axes use the same scale; world +z maps to screen +y before rotation.
        double sx = dx * perBlock;
        double sy = dz * perBlock;
        return new double[] { sx * Math.cos(rot) - sy * Math.sin(rot), sx * Math.sin(rot) + sy * Math.cos(rot) };
    }

    /** Draws an arrow on the frame's rim, pointing toward p. */
    private static void arrow(GuiGraphics g, MinimapClearance.Frame frame, double[] p,
                              int size, double inset, int color) {
        double half = size / 2.0;
        double theta = Math.atan2(p[1], p[0]);
        double dx, dy;
        if (frame.circle()) {
            // The circle's radius is reduced by half the arrow and the inset so the arrow stays
            // fully inside.
            double rim = Math.min(frame.w(), frame.h()) / 2.0 - half - inset;
            dx = Math.cos(theta) * rim;
            dy = Math.sin(theta) * rim;
        } else {
            // Scale the direction to touch whichever rim falls first.
            double lx = frame.w() / 2.0 - half - inset;
            double ly = frame.h() / 2.0 - half - inset;
            // A zero component cannot limit the scale, so it is given MAX_VALUE; e.g. p = (40, 10)
            // with lx = 20, ly = 20 gives t = 0.5, placing the arrow at (20, 5).
            double t = Math.min(p[0] == 0 ? Double.MAX_VALUE : lx / Math.abs(p[0]),
                    p[1] == 0 ? Double.MAX_VALUE : ly / Math.abs(p[1]));
            dx = p[0] * t;
            dy = p[1] * t;
        }
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate((float) (frame.cx() + dx), (float) (frame.cy() + dy), 0);
        // The texture points up, so turn it a quarter turn past theta.
        pose.mulPose(Axis.ZP.rotation((float) (theta + Math.PI / 2)));
        RenderSystem.setShaderColor(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f, 1f);
        // The arrow is drawn centred on the translated point so the rotation turns it about its
        // middle.
        g.blit(ARROW, -size / 2, -size / 2, size, size, 0, 0, TEX, TEX, TEX, TEX);
        pose.popPose();
    }
}
