package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Rifts into the spirit world, placed by world-fx keys {@code spiritrift|<id>|<yawDeg>} (open or
 * refresh) and {@code spiritrift|<id>|close}. Each rift is a window ({@link RiftWindow}) through
 * which the distant realm ({@link RealmVista}) is seen, with a faint floor glow under it and an
 * ambient hum ({@link SpiritRiftHum}) while it stands. The window opens over a second and closes
 * over a second; a rift not refreshed for three seconds closes by itself.
 */
public final class SpiritRiftFx {

    public static final String PREFIX = "spiritrift|";
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final float OPEN_TICKS = 20.0F;
    private static final float STALE_TICKS = 60.0F;
    /** Rifts farther than this are not drawn. */
    private static final double VIEW_RANGE = 96.0;
    private static final int FLOOR_GLOW = 0xFF6EC8FF;
    private static final SoundEvent HUM = SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("telvivel", "spirit.rift.hum"));

    private static final class Rift {
        final int id;
        final long seed;
        double x, y, z;
        double rightX = 1.0, rightZ;
        float born;
        float seenAt;
        float closeAt = Float.NaN;
        SpiritRiftHum hum;

        Rift(int id, float now) {
            this.id = id;
            // Multiplying by a large odd constant gives neighbouring ids seeds far apart, so their
            // vistas and motes differ.
            this.seed = id * 0x9E3779B97F4A7C15L;
            this.born = now;
            this.seenAt = now;
        }

        /** How far open the window is, 0..1. */
        float open(float now) {
            float in = SpiritStrip.smooth((now - born) / OPEN_TICKS);
            // A NaN closeAt means the rift is not closing. Once closing, out falls from 1 to 0
            // over OPEN_TICKS.
            float out = Float.isNaN(closeAt) ? 1.0F : 1.0F - SpiritStrip.smooth((now - closeAt) / OPEN_TICKS);
            return Math.max(0.0F, in * out);
        }
    }

    private static final Map<Integer, Rift> RIFTS = new HashMap<>();
    private static final RiftWindow.Feed FEED = new RiftWindow.Feed();
    private static final RiftWindow.Through THROUGH = new RiftWindow.Through();
    private static final SpiritStrip STRIP = new SpiritStrip();
    private static boolean windowsDrawn;
    private static boolean failed;
    private static boolean deferred;

    private SpiritRiftFx() {
    }

    /** Whether the world-fx key belongs to the rifts. */
    public static boolean accepts(String key) {
        return key.startsWith(PREFIX);
    }

    /** Opens, moves or closes a rift. An unreadable key is logged and dropped. */
    public static void accept(String key, double x, double y, double z) {
        try {
            // t[1] is the id and t[2] is either the yaw or "close". A missing part or a bad number
            // throws, and the catch below drops the key.
            String[] t = key.split("\\|");
            int id = Integer.parseInt(t[1]);
            float now = FxClock.ticks();
            if ("close".equals(t[2])) {
                Rift r = RIFTS.get(id);
                // Only the first close sets closeAt, so repeated close keys do not restart the
                // fade.
                if (r != null && Float.isNaN(r.closeAt)) r.closeAt = now;
                return;
            }
            double yaw = Math.toRadians(Double.parseDouble(t[2]));
            // An existing rift keeps its born time, so a refresh does not replay the opening.
            Rift r = RIFTS.computeIfAbsent(id, i -> new Rift(i, now));
            r.x = x;
            r.y = y;
            r.z = z;
            // The window's right axis in the horizontal plane. A yaw of 90 degrees gives (0, 1).
            r.rightX = Math.cos(yaw);
            r.rightZ = Math.sin(yaw);
            r.seenAt = now;
            // A refresh cancels any pending close. open() then goes straight back to its opening
            // value.
            r.closeAt = Float.NaN;
        } catch (RuntimeException e) {
            LOGGER.warn("[TelviVel] Unreadable spirit rift key {}: {}", key, e.toString());
        }
    }

    /** Closes stale rifts, drops closed ones and keeps each hum's volume on its window. */
    public static void tick() {
        float now = FxClock.ticks();
        Minecraft mc = Minecraft.getInstance();
        for (Iterator<Rift> it = RIFTS.values().iterator(); it.hasNext(); ) {
            Rift r = it.next();
            // 60 ticks without a refresh is three seconds at 20 ticks a second.
            if (Float.isNaN(r.closeAt) && now - r.seenAt > STALE_TICKS) r.closeAt = now;
            float open = r.open(now);
            // The rift is removed only once its closing fade has run out. Its hum is ended first
            // so no sound outlives it.
            if (!Float.isNaN(r.closeAt) && now - r.closeAt >= OPEN_TICKS) {
                if (r.hum != null) r.hum.end();
                it.remove();
                continue;
            }
            // The hum starts silent once the window begins to open, and target() then follows 0.6
            // of the opening.
            if (r.hum == null && open > 0.0F) {
                r.hum = new SpiritRiftHum(HUM, r.x, r.y + RiftWindow.CROWN, r.z, 0.0F);
                mc.getSoundManager().play(r.hum);
            }
            if (r.hum != null) r.hum.target(0.6F * open);
        }
    }

    public static void clearAll() {
        for (Rift r : RIFTS.values()) {
            // Hums are ended before the map is emptied; otherwise nothing would be left holding
            // them.
            if (r.hum != null) r.hum.end();
        }
        RIFTS.clear();
    }

    /** A new frame: the windows may be drawn once again. */
    public static void beginFrame() {
        // windowsDrawn stops the early and late passes from both drawing the windows in one frame.
        windowsDrawn = false;
        deferred = false;
    }

    /** Under a shader pack the windows are left to the late pass; returns whether they are deferred. */
    public static boolean deferUnderShaders(Matrix4f pose, Vec3 cam, Vector3f left, Vector3f up, float partialTick) {
        deferred = !RIFTS.isEmpty() && SpiritSky.shadersOn();
        return deferred;
    }

    /** The early pass, before translucent geometry: the windows, when no shader pack is active. */
    public static void renderEarly(Matrix4f view, Vec3 cam, float partialTick) {
        // failed is never reset. After one error the early pass stays off, and renderWindows,
        // which ignores failed, draws instead.
        if (failed || windowsDrawn || RIFTS.isEmpty() || SpiritSky.shadersOn()) return;
        try {
            // This is set before drawing, so a throw still counts as drawn for this frame. The
            // late pass takes over from the next frame.
            windowsDrawn = true;
            drawWindows(Minecraft.getInstance().renderBuffers().bufferSource(), view, cam, partialTick);
        } catch (RuntimeException e) {
            failed = true;
            LOGGER.error("Spirit rifts moved to the late pass after a render error", e);
        }
    }

    /** The late fallback for the windows when the early pass did not draw them. */
    public static void renderWindows(MultiBufferSource.BufferSource source, Vec3 cam, float partialTick) {
        if (windowsDrawn || RIFTS.isEmpty()) return;
        windowsDrawn = true;
        drawWindows(source, FxGeometry.viewMatrix(), cam, partialTick);
    }

    private static void drawWindows(MultiBufferSource.BufferSource source, Matrix4f view, Vec3 cam, float partialTick) {
        // Adding partialTick keeps the opening and closing smooth between ticks.
        float now = FxClock.ticks() + partialTick;
        VertexConsumer window = source.getBuffer(FxRenderTypes.RIFT_WINDOW);
        RiftWindow.begin(window, view);
        for (Rift r : RIFTS.values()) {
            float open = r.open(now);
            double d = cam.distanceTo(new Vec3(r.x, r.y, r.z));
            if (open <= 0.003F || d > VIEW_RANGE) continue;
            // LOD 0 is under 24 blocks, 1 is under 48, and 2 is up to VIEW_RANGE.
            int lod = d < 24 ? 0 : d < 48 ? 1 : 2;
            RiftWindow.setFrame(r.x, r.y, r.z, r.rightX, r.rightZ, cam.x, cam.y, cam.z, open, 6.0F,
                    open, RiftWindow.SPOKE_COUNTS[lod], true);
            // RealmVista takes seconds, and 20 ticks make one.
            RealmVista.build(FEED, THROUGH, STRIP, cam, now / 20.0, r.seed, open, lod);
        }
        // Flushing this render type here draws the windows within this pass rather than with later
        // batches.
        source.endBatch(FxRenderTypes.RIFT_WINDOW);
    }

    /** A soft glow on the floor under each open window. */
    public static void renderFloor(VertexConsumer fog, Vec3 cam, float partialTick) {
        float now = FxClock.ticks() + partialTick;
        for (Rift r : RIFTS.values()) {
            float open = r.open(now);
            if (open <= 0.003F) continue;
            FxGeometry.disc(fog, cam, new Vec3(r.x, r.y + 0.03, r.z), SupportStreamFx.UP,
                    RiftWindow.HALF_W * 2.2F * open, 24, FLOOR_GLOW, FLOOR_GLOW, 0.35F * open, 0.0F);
        }
    }

    /** Motes drifting out of each window. */
    public static void render(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        float now = FxClock.ticks() + partialTick;
        for (Rift r : RIFTS.values()) {
            float open = r.open(now);
            if (open <= 0.003F) continue;
            // The right axis turned a quarter in the horizontal plane: the window's facing, along
            // which motes drift out.
            double fx = -r.rightZ, fz = r.rightX;
            for (int k = 0; k < 8; k++) {
                // Each of the 8 motes has its own phase on a 60-tick (three-second) cycle.
                double life = SpiritStrip.frac(now / 60.0 + SpiritStrip.hash01(r.seed, k));
                double a = (SpiritStrip.hash01(r.seed, k + 20) - 0.5) * 2.0 * RiftWindow.HALF_W;
                double b = RiftWindow.CROWN * SpiritStrip.hash01(r.seed, k + 40);
                double out = life * 2.5;
                // The sine fades each mote in and out over its life, with the peak at mid-life.
                float alpha = (float) Math.sin(Math.PI * life) * 0.7F * open;
                FxGeometry.spark(buffer, cam, camLeft, camUp, r.x + r.rightX * a + fx * out, r.y + b + life,
                        r.z + r.rightZ * a + fz * out, 0.08F, FLOOR_GLOW, FLOOR_GLOW, alpha);
            }
        }
    }

    /** The number of rifts standing, closing ones included. */
    static int live() {
        return RIFTS.size();
    }
}
