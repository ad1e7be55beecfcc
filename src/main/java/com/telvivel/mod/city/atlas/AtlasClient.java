package com.telvivel.mod.city.atlas;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.InflaterInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Everything about the atlas that lives on the player's own machine: what the walls were last told,
 * where each view is looking, every tile we have fetched or are waiting for, and whether the camera
 * is currently being flown by it.
 */
public final class AtlasClient {

    /** Panel kinds, as the server sends them. */
    public static final int REACHES = 0;
    public static final int OLD_WORLDS = 1;
    public static final int TABLE = 2;

    /** Width and height of a tile in pixels. */
    static final int TILE = 512;

    private static final String CITY = "primecity";

    /** Most tiles kept before the least recently used are let go. */
    private static final int KEPT = 48;

    /** Most tiles asked for while answers are still pending. */
    private static final int ASKED_AT_ONCE = 4;

    /** Ticks without an answer before pending asks are forgotten. */
    private static final int ANSWER_DUE = 100;

    /** Ticks between asking again for tiles that never arrived. */
    private static final int ASK_AGAIN_EVERY = 100;

    /** A wall placed in the world, with everything about it worked out once. */
    static final class Panel {

        final String id;
        final int kind;
        final Direction facing;
        final int wide;
        final int tall;

        /** The wall's origin corner, from which right and up span it. */
        final Vec3 corner;
        final Vec3 right;
        final Vec3 up;

        /** Straight out of the wall, towards whoever is looking at it. */
        final Vec3 out;

        final Vec3 middle;

        Panel(final String id, final int kind, final BlockPos pos, final Direction facing, final int wide,
              final int tall) {
            this.id = id;
            this.kind = kind;
            this.facing = facing;
            this.wide = wide;
            this.tall = tall;

            final double x = pos.getX();
            final double y = pos.getY();
            final double z = pos.getZ();
            switch (facing) {
                case UP -> {
                    // The upward-facing wall lies flat, and its up runs towards negative z, so the
                    // corner starts tall blocks along z.
                    corner = new Vec3(x, y + 1, z + tall);
                    right = new Vec3(1, 0, 0);
                    up = new Vec3(0, 0, -1);
                }
                case SOUTH -> {
                    corner = new Vec3(x, y, z + 1);
                    right = new Vec3(1, 0, 0);
                    up = new Vec3(0, 1, 0);
                }
                case NORTH -> {
                    // North and east walls run right along negative x or z, so their corner sits
                    // at the far end, wide blocks along.
                    corner = new Vec3(x + wide, y, z);
                    right = new Vec3(-1, 0, 0);
                    up = new Vec3(0, 1, 0);
                }
                case EAST -> {
                    corner = new Vec3(x + 1, y, z + wide);
                    right = new Vec3(0, 0, -1);
                    up = new Vec3(0, 1, 0);
                }
                // West, along with anything not listed; setup never passes DOWN.
                default -> {
                    corner = new Vec3(x, y, z);
                    right = new Vec3(0, 0, 1);
                    up = new Vec3(0, 1, 0);
                }
            }
            // A unit step along the facing, used to place the camera in front of the wall.
            this.out = new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ());
            this.middle = corner.add(right.scale(wide / 2.0)).add(up.scale(tall / 2.0));
        }

        /** The wall's own shape, tall over wide. */
        double aspect() {
            return (double) tall / (double) wide;
        }
    }

    /** Where one wall's view is, where it is heading, and who steers it. */
    static final class Sight {
        double x;
        double z;
        double span;
        double toX;
        double toZ;
        double toSpan;
        UUID holder;
        boolean seen;
    }

    /** A tile that may not have come back yet. */
    static final class Tile {
        ResourceLocation at;
        long version;
        long asked = -1;
        long used;
    }

    private static final Map<String, Sight> SIGHTS = new HashMap<>();
    private static final Map<Long, Tile> TILES = new HashMap<>();

    private static List<Panel> panels = List.of();
    private static List<S2C_AtlasSetupPacket.Mark> marks = List.of();
    private static int size;
    private static int cols = 1;
    private static int rows = 1;
    private static long version;
    private static int asked;
    private static int sinceAsked;
    private static int ticks;

    /** The current frame, as the yardstick for what to let go of first. */
    static long frame;

    private AtlasClient() {}

    static List<Panel> panels() {
        return panels;
    }

    static List<S2C_AtlasSetupPacket.Mark> marks() {
        return marks;
    }

    static int size() {
        return size;
    }

    static int cols() {
        return cols;
    }

    static int rows() {
        return rows;
    }

    static Panel panel(final String id) {
        for (final Panel panel : panels) {
            if (panel.id.equals(id)) return panel;
        }
        return null;
    }

    /** The first wall of the given kind, or null. */
    static Panel panelOfKind(final int kind) {
        for (final Panel panel : panels) {
            if (panel.kind == kind) return panel;
        }
        return null;
    }

    static Sight sight(final Panel panel) {
        // A view not yet told by the server starts framing the whole map at the wall's own shape.
        final Sight sight = SIGHTS.computeIfAbsent(panel.id, id -> new Sight());
        if (!sight.seen) {
            final AtlasView whole =
                    AtlasView.within(0, 0, size, panel.aspect(), size);
            sight.x = sight.toX = whole.x();
            sight.z = sight.toZ = whole.z();
            sight.span = sight.toSpan = whole.span();
        }
        return sight;
    }

    static void setup(final S2C_AtlasSetupPacket msg) {
        final List<Panel> made = new ArrayList<>();
        for (final S2C_AtlasSetupPacket.Panel panel : msg.panels()) {
            final Direction facing = Direction.from3DDataValue(panel.facing());
            if (facing == Direction.DOWN) continue; // walls facing down are not laid out
            made.add(new Panel(panel.id(), panel.kind(), panel.pos(), facing, panel.wide(), panel.tall()));
        }
        panels = List.copyOf(made);
        marks = msg.marks();
        size = msg.size();
        cols = Math.max(1, msg.cols());
        rows = Math.max(1, msg.rows());
        version = msg.version();
    }

    static void view(final S2C_AtlasViewPacket msg) {
        final Minecraft mc = Minecraft.getInstance();
        final Panel panel = panel(msg.id());
        if (panel == null || mc.player == null) return;

        final Sight sight = sight(panel);
        final UUID me = mc.player.getUUID();

        // A view is ours only when a holder is present and it is this player.
        final boolean mine = msg.holder().map(me::equals).orElse(false);
        final boolean wasMine = me.equals(sight.holder);
        sight.holder = msg.holder().orElse(null);

        // While we keep holding the view our own steering leads, so the server's echoes are ignored.
        if (!mine || !wasMine) {
            sight.toX = msg.x();
            sight.toZ = msg.z();
            sight.toSpan = msg.span();
            // A first sighting, or one we have just taken, snaps into place at once instead of
            // easing there.
            if (!sight.seen || mine) {
                sight.x = sight.toX;
                sight.z = sight.toZ;
                sight.span = sight.toSpan;
            }
            sight.seen = true;
        }

        // Gaining the view flies the camera in and opens the screen, and losing it flies the
        // camera back out.
        if (mine && !wasMine) {
            AtlasCamera.take(panel);
            mc.setScreen(new AtlasScreen(panel));
        } else if (!mine && wasMine) {
            AtlasCamera.release();
            if (mc.screen instanceof AtlasScreen screen) screen.revoked();
        }
    }

    private static long key(final int level, final int i, final int j) {
        // Level takes the top 16 bits and i and j take 24 bits each. Only the low 24 bits of i and
        // j count, so indices that differ only above those bits share a key.
        return ((long) level << 48) | ((long) (i & 0xFFFFFF) << 24) | (j & 0xFFFFFF);
    }

    static Tile tile(final int level, final int i, final int j) {
        final Tile tile = TILES.computeIfAbsent(key(level, i, j), id -> new Tile());
        tile.used = frame;

        // A tile is asked for once per map version, with no more than four answers outstanding at
        // a time. Asks beyond that wait for a later frame.
        if (tile.asked != version && asked < ASKED_AT_ONCE) {
            tile.asked = version;
            asked++;
            sinceAsked = 0;
            PacketDistributor.sendToServer(new C2S_AtlasAskPacket(level, i, j, tile.version));
        }
        return tile;
    }

    static void tile(final S2C_AtlasTilePacket msg) {
        // Any answer, even an empty one, frees a slot for another ask.
        asked = Math.max(0, asked - 1);

        // An empty answer carries nothing to show.
        if (msg.version() == 0 || msg.pixels().length == 0) return;

        final byte[] pixels;
        try (final InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(msg.pixels()))) {
            // Reads at most one tile's worth of RGB bytes, three per pixel. Anything shorter is
            // dropped below.
            pixels = in.readNBytes(TILE * TILE * 3);
        } catch (final IOException e) {
            return;
        }
        if (pixels.length != TILE * TILE * 3) return;

        final NativeImage image = new NativeImage(TILE, TILE, false);
        for (int pixel = 0; pixel < TILE * TILE; pixel++) {
            final int red = pixels[pixel * 3] & 0xFF;
            final int green = pixels[pixel * 3 + 1] & 0xFF;
            final int blue = pixels[pixel * 3 + 2] & 0xFF;
            // Pure black stays transparent.
            final int colour = red | green | blue;
            image.setPixelRGBA(pixel % TILE, pixel / TILE,
                    colour == 0 ? 0 : 0xFF000000 | (blue << 16) | (green << 8) | red);
        }

        final Tile tile = TILES.computeIfAbsent(key(msg.level(), msg.i(), msg.j()), id -> new Tile());
        if (tile.at == null) {
            tile.at = ResourceLocation.fromNamespaceAndPath("telvivel",
                    "atlas/" + msg.level() + "/" + msg.i() + "_" + msg.j());
        }

        // Registering under an id already in use replaces the texture held there.
        Minecraft.getInstance().getTextureManager().register(tile.at, new DynamicTexture(image));
        tile.version = msg.version();
        tile.used = frame;

        forgetTheOldest();
    }

    /** Lets go of the least recently used tiles beyond the kept count, sparing those used this frame. */
    private static void forgetTheOldest() {
        // Entries touched this frame are never removed, so the map may stay above the kept count
        // until a later frame.
        while (TILES.size() > KEPT) {
            Map.Entry<Long, Tile> oldest = null;
            for (final Map.Entry<Long, Tile> entry : TILES.entrySet()) {
                if (oldest == null || entry.getValue().used < oldest.getValue().used) oldest = entry;
            }
            if (oldest == null || oldest.getValue().used >= frame) return;
            if (oldest.getValue().at != null) {
                Minecraft.getInstance().getTextureManager().release(oldest.getValue().at);
            }
            TILES.remove(oldest.getKey());
        }
    }

    public static void onClientTick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        // Everything is dropped whenever the player is outside the city dimension, as well as in
        // menus without a level.
        if (mc.level == null
                || mc.player == null
                || !CITY.equals(mc.level.dimension().location().getPath())) {
            clear();
            return;
        }

        // When answers stop coming, the outstanding count is reset after about five seconds so
        // asking can go on.
        if (asked > 0 && ++sinceAsked > ANSWER_DUE) asked = 0;

        // Tiles still without a texture get asked for again.
        if (++ticks % ASK_AGAIN_EVERY == 0) {
            for (final Tile tile : TILES.values()) {
                // Clearing asked lets tile() send again for this same version.
                if (tile.at == null) tile.asked = -1;
            }
        }

        // Views steered by someone else ease towards their target; our own is left as we steer it.
        final UUID me = mc.player.getUUID();
        for (final Sight sight : SIGHTS.values()) {
            if (me.equals(sight.holder)) continue;
            // Each tick closes 35% of the remaining gap. After 5 ticks about 88% of the way is
            // covered.
            final double amount = 0.35;
            sight.x += (sight.toX - sight.x) * amount;
            sight.z += (sight.toZ - sight.z) * amount;
            sight.span += (sight.toSpan - sight.span) * amount;
        }

        AtlasCamera.tick();
    }

    public static void onLoggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /** Hides the HUD while the camera is on a wall. */
    public static void onGuiLayer(final RenderGuiLayerEvent.Pre event) {
        if (AtlasCamera.controlsCamera()) event.setCanceled(true);
    }

    /** The held item would otherwise stand out in front of the wall. */
    public static void onHand(final RenderHandEvent event) {
        if (AtlasCamera.controlsCamera()) event.setCanceled(true);
    }

    private static void clear() {
        // Returns early so the tick handler costs nothing while there is nothing to clear.
        if (panels.isEmpty() && TILES.isEmpty() && SIGHTS.isEmpty()) return;

        final Minecraft mc = Minecraft.getInstance();
        for (final Tile tile : TILES.values()) {
            if (tile.at != null) mc.getTextureManager().release(tile.at);
        }
        TILES.clear();
        SIGHTS.clear();
        panels = List.of();
        marks = List.of();
        asked = 0;
        AtlasCamera.drop();
        if (mc.screen instanceof AtlasScreen screen) screen.revoked();
    }
}
