package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.primeapi.mod.casino.station.StationBlockEntity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/** Draws the station clock: its dial, brass bezel, hands and centre cap. */
final class ClockPainter {
    static final ResourceLocation DIAL = Draw.game("clock_dial");
    /** Hand proportions, relative to the dial radius: the minute hand long, the hour hand
     *  short, both with a tail past the pivot. */
    private static final float OUT = 0.5f, HOUR = 0.5f, MINUTE = 0.84f, TAIL = 0.14f,
            HOUR_WIDE = 0.05f, MINUTE_WIDE = 0.033f, TIP = 0.075f, CAP = 0.045f;
    /** Number of brass segments making up the bezel ring. */
    private static final int BEZEL_PIECES = 48;
    private static final float BEZEL_WIDE = 0.05f, BEZEL_UP = 1.4f;
    /** Minimum block light the clock keeps after dark. */
    private static final int LIT = 13;

    private ClockPainter() {}

    /**
     * Each draw also registers this clock with ClockChimes, so only rendered clocks ring.
     */
    static void draw(StationBlockEntity station, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light) {
        if (!(station.getLevel() instanceof ClientLevel level)) return;
        ClockChimes.seen(station.getBlockPos());
        // The face anchor gives x, y, z and then the dial radius at index 3.
        double[] face = station.kind().anchor("face");
        float radius = (float) face[3];
        double day = level.getDayTime() + partialTick;
        // Day time 0 reads as six o'clock; every 1000 ticks is one hour.
        double hours = (day / 1000.0 + 6.0) % 12.0;
        // Minutes are the fraction through the current hour, e.g. day 6500 gives 0.5, a half turn.
        double minutes = (day % 1000.0) / 1000.0;
        // Light the clock up at night.
        boolean dark = FerrisLights.night(level, partialTick) > 0.25f;
        // At night block light is raised to at least LIT, keeping sky light as it was.
        int lit = dark ? LightTexture.pack(Math.max(LightTexture.block(light), LIT),
                LightTexture.sky(light)) : light;

        pose.pushPose();
        // The dial is placed by its corner, so the offset by radius centres it on the anchor.
        Draw.wall(pose, face[0] + radius, face[1] + radius, face[2] - 0.5);
        Draw.picture(pose, buffers.getBuffer(Draw.lit(DIAL)), 0, 0, radius * 2, radius * 2,
                0, 0, 0, 1, 1, -1, -1, lit);

        // Bezel, hands and cap are drawn around the dial's centre.
        VertexConsumer sheet = buffers.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        TextureAtlasSprite steel = Draw.sprite("wheel_steel"), brass = Draw.sprite("brass");
        // Moves the origin to the dial centre, where the bezel, hands and cap pivot.
        pose.translate(radius, radius, 0);
        bezel(pose, sheet, radius, brass, lit);
        // Hour and minute hands sit at different depths, 0.30 and 0.80, so they do not clash.
        hand(pose, sheet, hours / 12.0, radius * HOUR, radius * HOUR_WIDE, radius, 0.30f, steel, brass, lit);
        hand(pose, sheet, minutes, radius * MINUTE, radius * MINUTE_WIDE, radius, 0.80f, steel, brass, lit);
        float cap = radius * CAP;
        Draw.box(pose, sheet, -cap, -cap, 0, cap, cap, 1.6f, brass, lit);
        pose.popPose();
    }

    /** Draws the brass ring around the dial out of box segments. */
    private static void bezel(PoseStack pose, VertexConsumer sheet, float radius,
            TextureAtlasSprite brass, int light) {
        float wide = radius * BEZEL_WIDE, middle = radius - wide / 2;
        // Segments overlap slightly so the ring shows no seams.
        float half = (float) (Math.PI * radius / BEZEL_PIECES) * 1.08f;
        for (int i = 0; i < BEZEL_PIECES; i++) {
            pose.pushPose();
            // Each segment turns by 2π/48, 7.5 degrees, around the centre.
            pose.mulPose(Axis.ZP.rotation((float) (i * Math.PI * 2 / BEZEL_PIECES)));
            Draw.box(pose, sheet, -half, -middle - wide / 2, 0, half, -middle + wide / 2, BEZEL_UP, brass, light);
            pose.popPose();
        }
    }

    /** Draws one hand: a steel blade with a tail past the pivot and a wider brass tip. */
    private static void hand(PoseStack pose, VertexConsumer sheet, double turn, float length,
            float wide, float radius, float out, TextureAtlasSprite steel, TextureAtlasSprite brass, int light) {
        pose.pushPose();
        pose.translate(0, 0, out);
        // A turn of 1.0 is a full revolution; zero points the hand straight up, along -y.
        pose.mulPose(Axis.ZP.rotation((float) (turn * Math.PI * 2)));
        float half = wide / 2, tip = radius * TIP;
        Draw.box(pose, sheet, -half, -length + tip, 0, half, radius * TAIL, 0.6f, steel, light);
        // The brass tip is 1.6 times the blade width and covers the last tip length of the hand.
        Draw.box(pose, sheet, -half * 1.6f, -length, 0, half * 1.6f, -length + tip, 0.6f, brass, light);
        pose.popPose();
    }
}
