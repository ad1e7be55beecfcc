package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.primeapi.mod.casino.game.Darts;
import com.primeapi.mod.casino.net.DartsState;
import com.primeapi.mod.casino.net.StanceNet;
import com.primeapi.mod.casino.station.Place;
import com.primeapi.mod.casino.station.StationBlock;
import com.primeapi.mod.casino.station.StationBlockEntity;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.FxRenderTypes;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** everything darts paints: the board with thrown darts and chalked scores, the flying dart, the dart model,
the aim marks */
final class DartsPainter {

    /**
     * The dartboard texture, drawn over the whole board face through the lit render type.
     */
    static final ResourceLocation BOARD = Draw.game("dartboard");

    private static final int LAMP = 12;      // least block light the board is drawn with

    /**
     * The last dart in the list counts as flying while its age is under this, so a value of 5 has
     * it land five ticks after the throw.
     */
    private static final float FLIGHT = 5f;     // ticks a thrown dart spends in the air
    /**
     * The arc height is ARC * 64 * f * (1 - f) pixels, which peaks at f = 0.5 as 0.18 * 64 * 0.25
     * = 2.88 pixels above the straight line.
     */
    private static final float ARC = 0.18f;     // how high the throw arcs on its way in
    private static final float HAND = 1.45f;

    /**
     * Flight colours in ARGB. Seats wrap around this list, so a fifth seat reuses the first
     * colour.
     */
    private static final int[] FLIGHTS = {0xFFFF2EC4, 0xFF29E3FF, 0xFFFFC93C, 0xFF8A4BFF};

    // how far back along its axis the held dart sits in the hand
    static final float GRIP = 1.7f;
    private static final float HAND_ASIDE = 0.30f;

    private static final int TARGET = 0xF2D27A;
    private static final double RING = 17;     // mm, middle radius of the aim ring
    private static final double RING_WIDE = 5;  // mm, width of the aim ring
    private static final double MARK = 6;       // mm, radius of the drop mark
    private static final double OFF_FACE = 0.4; // aim marks stand off the face so they read over the painted wires

    private DartsPainter() {}

    /**
     * Paints in pixel units in the block's frame. The board anchor gives centre x, centre y, face
     * z and radius, in that order. Without a level nothing is drawn, since the dart age is
     * measured from game time.
     */
    static void draw(StationBlockEntity station, float partialTick, PoseStack pose, MultiBufferSource buffers,
                     int light) {
        if (station.getLevel() == null) return;
        double[] face = station.kind().anchor("board");
        float cx = (float) face[0];
        float cy = (float) face[1];
        float z = (float) face[2];
        float radius = (float) face[3];
        // floor the block light so the board stays readable
        int lit = LightTexture.pack(Math.max(LightTexture.block(light), LAMP),
                LightTexture.sky(light));

        // the board itself, flat against the wall
        pose.pushPose();
        // The corner is offset by the radius so the picture, drawn from 0 to 2 * radius, is
        // centred on the anchor. The 0.05 nudge keeps it in front of the wall face.
        Draw.wall(pose, cx + radius, cy + radius, z - 0.05f);
        Draw.picture(pose, buffers.getBuffer(Draw.lit(BOARD)), 0, 0,
                radius * 2, radius * 2, 0f, 0f, 0f, 1f, 1f, -1, -1, lit);
        pose.popPose();

        //    the darts and the throw arc
        Views.Board view = Views.darts(station.getBlockPos());
        // With no darts view for this block, only the bare board is drawn.
        if (view == null) return;
        DartsState state = view.state();
        double mm = DartsClient.mmPerPx(station.kind());
        // Age is ticks since the last throw. It is the server's count plus the ticks elapsed since
        // that count arrived, plus partialTick for smooth motion between ticks.
        float age = state.since() + (station.getLevel().getGameTime() - view.told()) + partialTick;

        VertexConsumer sheet = buffers.getBuffer(RenderType.entityCutoutNoCull(
                TextureAtlas.LOCATION_BLOCKS));
        TextureAtlasSprite steel = Draw.sprite("wheel_steel");
        TextureAtlasSprite brass = Draw.sprite("brass");
        for (int i = 0; i < state.darts().size(); i++) {
            DartsState.Dart dart = state.darts().get(i);
            float px = cx - (float) (dart.x() / mm);       // x is mirrored on the face
            float py = cy + (float) (dart.y() / mm);
            // Only the newest dart can be in flight. Every earlier dart is drawn where it sits on
            // the board.
            boolean flying = i == state.darts().size() - 1 && age < FLIGHT;
            pose.pushPose();
            if (flying) {
                // fly in from the thrower's hand at the line
                double[] line = station.kind().anchor("line");
                // The throw starts from a fixed hand point, 4.8 pixels to the side and 23.2 pixels
                // up. Its depth is the throw line distance in blocks times 16, measured back from
                // the face.
                float hx = cx - 4.8f;
                float hz = (float) (z - line[0] * 16);
                float hy = 23.2f;
                // f runs from 0 to just under 1 while flying, so x, y and z meet the landing spot
                // as the dart lands.
                float f = age / FLIGHT;
                float x = Mth.lerp(f, hx, px);
                float fz = Mth.lerp(f, hz, z);
                float y = Mth.lerp(f, hy, py) + ARC * 64 * f * (1 - f); // the only curve a dart has
                pose.translate(x, y, fz);
            } else {
                pose.translate(px, py, z);
            }
            dart(pose, sheet, steel, brass, flight(dart.seat()), light);
            pose.popPose();
        }

        //    the chalked scores
        chalk(station, pose, buffers, state, lit);
    }

    /**
     * floorMod keeps a negative seat inside the array, where the % operator would give a negative
     * index.
     */
    static int flight(int seat) {
        return FLIGHTS[Math.floorMod(seat, FLIGHTS.length)];
    }

    //  aim marks, held and over the world

    static void renderAim(MultiBufferSource.BufferSource source, Matrix4f pose, Camera camera) {
        // Aim marks are drawn only while the local player holds a dart_board stance, the block at
        // its core is a station, and an aim ring is known.
        StanceNet.Stance held = StanceClient.held();
        Minecraft mc = Minecraft.getInstance();
        if (held == null || !held.game().equals("dart_board") || mc.level == null) return;
        BlockPos core = held.core();
        double[] ring = DartsClient.ring(core);
        BlockState block = mc.level.getBlockState(core);
        if (ring == null || !(block.getBlock() instanceof StationBlock station)) return;
        Place place = station.place(core, block);
        double[] face = station.kind().anchor("board");
        double mm = DartsClient.mmPerPx(station.kind());
        // Marks sit in front of the face, since a smaller z lies nearer the viewer here. This
        // matches the board picture being pushed out with z - 0.05.
        double z = face[2] - OFF_FACE;                                  // stand off the board so the marks read over the painted wires
        double rx = face[0] - ring[0] / mm;                // x is mirrored on the face
        double ry = face[1] + ring[1] / mm;
        VertexConsumer glow = source.getBuffer(FxRenderTypes.FX_ADDITIVE);
        Vec3 cam = camera.getPosition();

        // the aim ring, drawn twice over, and the centre dot
        disc(glow, pose, place, cam, rx, ry, z, (RING - RING_WIDE / 2) / mm, (RING + RING_WIDE / 2) / mm, 0xFF4FD8, 1f);
        disc(glow, pose, place, cam, rx, ry, z, (RING - RING_WIDE / 2) / mm, (RING + RING_WIDE / 2) / mm, 0xFF4FD8, 1f);
        disc(glow, pose, place, cam, rx, ry, z, 0, 2.6 / mm, 0xFFFFFF, 1f);

        // on your turn, the next target pulses on the board
        Views.Board view = Views.darts(core);
        // The next target is shown only when the turn seat is this player's seat.
        if (view != null && view.state().turn() == view.state().seat(mc.player.getUUID())) {
            Darts.Hit next = DartsClient.nextTarget(view.state(), view.state().turn());
            // The pulse swings alpha between 0.2 and 0.7.
            float pulse = 0.45f + 0.25f * (float) Math.sin(SlotView.clock() * 4.0);
            if (next != null) segment(glow, pose, place, cam, face, mm, z, next, pulse);
        }

        // while drawing, a mark shows where the drop puts the dart, coloured by whether it still flies
        if (DartsClient.drawing() >= 0) {
            double drop = DartsClient.drop();
            // A drop within 10.4 mm still counts as flying and is marked in the target colour. A
            // larger drop in either direction is marked in the second colour.
            boolean flies = Math.abs(drop) <= 10.4;
            disc(glow, pose, place, cam, rx, ry + drop / mm, z, 0, MARK / mm,
                    flies ? TARGET : 0x29E3FF, 0.85f);
        }
        // The additive batch is flushed here, so the marks are drawn this frame with this call's
        // matrix.
        source.endBatch(FxRenderTypes.FX_ADDITIVE);
    }

    // lights the segment of a hit on the painted face
    private static void segment(VertexConsumer out, Matrix4f pose, Place place, Vec3 cam,
                                  double[] face, double mm, double z, Darts.Hit hit, float alpha) {
        // A 50 lights the inner bull, out to 6.35 mm. A 25 lights the outer bull ring, from 6.35
        // to 15.9 mm.
        if (hit.number() == 50) {
            disc(out, pose, place, cam, face[0], face[1], z, 0, 6.35 / mm, TARGET, alpha);
            return;
        }
        if (hit.number() == 25) {
            disc(out, pose, place, cam, face[0], face[1], z, 6.35 / mm, 15.9 / mm, TARGET, alpha);
            return;
        }
        // The sector is the number's index in Darts.SECTORS, with each sector 18 degrees wide and
        // centred on index * 18. For example, index 1 spans 9 to 27 degrees. A number not in the
        // list leaves the index past the end.
        int sector = 0;
        while (sector < Darts.SECTORS.length && Darts.SECTORS[sector] != hit.number()) sector++;
        // radial bands in mm: the treble ring, the double ring, or the two single spans
        double[][] bands = hit.times() == 3 ? new double[][] {{ 99, 107 }}
                : hit.times() == 2 ? new double[][] {{ 162, 170 }}
                : new double[][] {{ 15.9, 99 }, { 107, 162 }};
        float r = FxGeometry.red(TARGET);
        float g = FxGeometry.green(TARGET);
        float b = FxGeometry.blue(TARGET);
        int pieces = 6;
        for (double[] band : bands) {
            for (int i = 0; i < pieces; i++) {
                // Each 18 degree sector is split into 6 arcs of 3 degrees, so the band edges
                // follow the circle.
                double a0 = Math.toRadians(sector * 18 - 9 + 18.0 * i / pieces);
                double a1 = Math.toRadians(sector * 18 - 9 + 18.0 * (i + 1) / pieces);
                double i0 = band[0] / mm;
                double o0 = band[1] / mm;
                // x is mirrored on the face
                vertex(out, pose, place, cam, face[0] - Math.sin(a0) * i0, face[1] + Math.cos(a0) * i0, z, r, g, b, alpha);
                vertex(out, pose, place, cam, face[0] - Math.sin(a0) * o0, face[1] + Math.cos(a0) * o0, z, r, g, b, alpha);
                vertex(out, pose, place, cam, face[0] - Math.sin(a1) * o0, face[1] + Math.cos(a1) * o0, z, r, g, b, alpha);
                vertex(out, pose, place, cam, face[0] - Math.sin(a1) * i0, face[1] + Math.cos(a1) * i0, z, r, g, b, alpha);
            }
        }
    }

    /**
     * Fills an annulus from inner to outer radius, in pixels, as 28 quads. An inner radius of 0
     * gives a solid dot.
     */
    private static void disc(VertexConsumer out, Matrix4f pose, Place place, Vec3 cam,
                             double x, double y, double z, double inner, double outer, int rgb, float alpha) {
        int pieces = 28;
        float r = FxGeometry.red(rgb), g = FxGeometry.green(rgb), b = FxGeometry.blue(rgb);
        for (int i = 0; i < pieces; i++) {
            double a0 = Math.PI * 2 * i / pieces;
            double a1 = Math.PI * 2 * (i + 1) / pieces;
            double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
            vertex(out, pose, place, cam, x + c0 * inner, y + s0 * inner, z, r, g, b, alpha);
            vertex(out, pose, place, cam, x + c0 * outer, y + s0 * outer, z, r, g, b, alpha);
            vertex(out, pose, place, cam, x + c1 * outer, y + s1 * outer, z, r, g, b, alpha);
            vertex(out, pose, place, cam, x + c1 * inner, y + s1 * inner, z, r, g, b, alpha);
        }
    }

    private static void vertex(VertexConsumer out, Matrix4f pose, Place place, Vec3 cam,
                               double x, double y, double z, float r, float g, float b, float alpha) {
        // The position is scaled from pixels to block units, placed in the world, then made
        // relative to the camera, matching the camera-relative pose matrix.
        double[] w = place.point(x / 16.0, y / 16.0, z / 16.0); // pixels out to world
        out.addVertex(pose, (float) (w[0] - cam.x), (float) (w[1] - cam.y), (float) (w[2] - cam.z))
                .setColor(r, g, b, alpha);
    }

    /** A dart, tip at the origin and the flights back along -z.
    Shared with the dart the player holds. */
    static void dart(PoseStack pose, VertexConsumer sheet, TextureAtlasSprite steel,
                     TextureAtlasSprite brass, int color, int light) {
        // The tilt applies to the pose the caller passes in and is not popped here, so callers
        // wrap this call in their own push and pop.
        pose.mulPose(Axis.XP.rotationDegrees(-12));                 // the tip drops a little
        Draw.box(pose, sheet, -0.08f, -0.08f, -1.0f, 0.08f, 0.08f, 0f, steel, light);          // barrel
        Draw.box(pose, sheet, -0.22f, -0.22f, -2.4f, 0.22f, 0.22f, -1.0f, brass, light);       // grip weight
        // Only the stem and the flights take the seat colour. The barrel and grip keep the plain
        // sprite tint.
        Draw.box(pose, sheet, -0.10f, -0.10f, -3.6f, 0.10f, 0.10f, -2.4f, steel, light, color);// stem
        Draw.box(pose, sheet, -0.75f, -0.03f, -4.2f, 0.75f, 0.03f, -3.0f, steel, light, color);// horizontal flight
        Draw.box(pose, sheet, -0.03f, -0.75f, -4.2f, 0.03f, 0.75f, -3.0f, steel, light, color);// vertical flight
    }

    /** Scores chalked up in the chalk area: each player's name, legs as tally marks, and the count. */
    private static void chalk(StationBlockEntity station, PoseStack pose, MultiBufferSource buffers,
                              DartsState state, int light) {
        double[] area = station.kind().anchor("chalk");
        Font font = Minecraft.getInstance().font;
        pose.pushPose();
        Draw.wall(pose, area[2], area[3], area[4] - 0.08);
        // Treated as at least 1 player so the scale divisor is never zero.
        int players = Math.max(1, state.playing());
        // fit the whole column into the region, more players need more lines
        float scale = (float) Math.min(0.12, (area[3] - area[1]) / (players * 11.0 + 3));
        float wide = (float) (area[2] - area[0]) / scale;
        pose.scale(scale, scale, scale);
        int lines = 0;
        boolean live = state.phase() == 1 || state.phase() == 0;
        for (int i = 0; i < 4; i++) {
            if (state.players()[i] == null) continue;
            int c = state.counts()[i];
            // In game 3, a count over 21 shows as "-" and exactly 21 shows as "B".
            String count = state.game() != 3 ? String.valueOf(c)
                    : c > 21 ? "-" : c == 21 ? "B" : String.valueOf(c);
            if (players > 1) count = "|".repeat(state.legs()[i]) + "  " + count;
            // 48 text units are kept clear on the right for the count.
            String name = font.plainSubstrByWidth(state.names()[i], (int) wide - 48);
            int y = lines * 11 + 3;
            int argb = state.winner() == i || (state.turn() == i && live) ? 0xFFF2D27A : 0xFFE6E2D6;
            font.drawInBatch(name, 3, y, argb, false, pose.last().pose(), buffers,
                    Font.DisplayMode.POLYGON_OFFSET, 0, light);
            font.drawInBatch(count, wide - 3 - font.width(count), y, argb, false,
                    pose.last().pose(), buffers, Font.DisplayMode.POLYGON_OFFSET, 0, light);
            lines++;
        }
        pose.popPose();
    }
}
