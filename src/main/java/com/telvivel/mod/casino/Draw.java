package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** Small drawing helpers for the casino's in-world renderers. */
final class Draw {

    private Draw() {}

    /** Full light, so nothing turns dark for standing in shadow. */
    static final int BRIGHT = 0xF000F0;

    /** Places the pose on a surface: right along it, down it, and its facing direction. */
    static void surface(PoseStack pose, double x, double y, double z, float[] east, float[] down, float[] toward) {
        pose.translate(x, y, z);
        // The three vectors become the matrix columns, so local x, y and z map onto right, down
        // and facing.
        pose.mulPose(new org.joml.Matrix4f(
            east[0], east[1], east[2], 0,
            down[0], down[1], down[2], 0,
            toward[0], toward[1], toward[2], 0,
            0, 0, 0, 1));
    }

    /** A wall: right runs toward -x, down toward -y, facing -z. */
    static void wall(PoseStack pose, double east, double top, double z) {
        surface(pose, east, top, z, new float[]{-1, 0, 0}, new float[]{0, -1, 0}, new float[]{0, 0, -1});
    }

    /** A flat top: right runs toward -x, down toward -z, facing up. */
    static void top(PoseStack pose, double east, double y, double south) {
        surface(pose, east, y, south, new float[]{-1, 0, 0}, new float[]{0, 0, -1}, new float[]{0, 1, 0});
    }

    static RenderType lit(ResourceLocation picture) {
        // The text render type draws the picture with the given light and no shading.
        return RenderType.text(picture);
    }

    /** A textured quad, coloured from the top colour to the bottom colour. */
    static void picture(PoseStack pose, VertexConsumer to, float x0, float y0, float x1, float y1, float z,
        float u0, float v0, float u1, float v1, int a, int b, int light) {
        Matrix4f m = pose.last().pose();
        // Vertices go top-left, bottom-left, bottom-right, top-right; the top pair takes colour a
        // and the bottom pair colour b.
        to.addVertex(m, x0, y0, z).setColor(a).setUv(u0, v0).setLight(light);
        to.addVertex(m, x0, y1, z).setColor(b).setUv(u0, v1).setLight(light);
        to.addVertex(m, x1, y1, z).setColor(b).setUv(u1, v1).setLight(light);
        to.addVertex(m, x1, y0, z).setColor(a).setUv(u1, v0).setLight(light);
    }

    /** A flat fill: the white texture tinted with the given colours. */
    static void fill(PoseStack pose, VertexConsumer white, float x0, float y0, float x1, float y1, float z,
        int a, int b, int light) {
        // The whole white texture, so only the colours show.
        picture(pose, white, x0, y0, x1, y1, z, 0, 0, 1, 1, a, b, light);
    }

    static final ResourceLocation WHITE = game("white");

    static ResourceLocation game(String name) {
        return ResourceLocation.fromNamespaceAndPath("telvivel", "textures/casino/game/" + name + ".png");
    }

    static TextureAtlasSprite sprite(String block) {
        return Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
            .apply(ResourceLocation.fromNamespaceAndPath("primeapi", "block/casino/" + block));
    }

    /** A box between two corners, each face showing the sprite. */
    static void box(PoseStack pose, VertexConsumer to, float x0, float y0, float z0,
        float x1, float y1, float z1, TextureAtlasSprite sprite, int light) {
        box(pose, to, x0, y0, z0, x1, y1, z1, sprite, light, 0xFFFFFFFF);
    }

    /** A box between two corners, each face showing the sprite tinted with the given colour. */
    static void box(PoseStack pose, VertexConsumer to, float x0, float y0, float z0,
        float x1, float y1, float z1, TextureAtlasSprite sprite, int light, int color) {
        float u0 = sprite.getU0();
        float v0 = sprite.getV0();
        // One sixteenth of the sprite per unit, matching a 16-texel block texture.
        float du = (sprite.getU1() - u0) / 16;
        float dv = (sprite.getV1() - v0) / 16;
        // One unit per texel, capped at the full sprite.
        float w = Math.min(16, x1 - x0);
        float h = Math.min(16, y1 - y0);
        float d = Math.min(16, z1 - z0);
        // Each face is wound so it faces out along the normal given; the two z faces are the north
        // and south sides.
        face(pose, to, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, u0, v0, u0 + w * du, v0 + h * dv, 0, 0, -1, light, color);
        face(pose, to, x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, u0, v0, u0 + w * du, v0 + h * dv, 0, 0, 1, light, color);
        face(pose, to, x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, u0, v0, u0 + d * du, v0 + h * dv, -1, 0, 0, light, color);
        face(pose, to, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, u0, v0, u0 + d * du, v0 + h * dv, 1, 0, 0, light, color);
        face(pose, to, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, u0, v0, u0 + w * du, v0 + d * dv, 0, 1, 0, light, color);
        face(pose, to, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, u0, v0, u0 + w * du, v0 + d * dv, 0, -1, 0, light, color);
    }

    private static void face(PoseStack pose, VertexConsumer to, float ax, float ay, float az,
        float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz,
        float u0, float v0, float u1, float v1, float nx, float ny, float nz, int light, int color) {
        PoseStack.Pose last = pose.last();
        // UV v1 at the first corner puts the sprite's top at the face's upper edge.
        to.addVertex(last, ax, ay, az).setColor(color).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(last, nx, ny, nz);
        to.addVertex(last, bx, by, bz).setColor(color).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(last, nx, ny, nz);
        to.addVertex(last, cx, cy, cz).setColor(color).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(last, nx, ny, nz);
        to.addVertex(last, dx, dy, dz).setColor(color).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(last, nx, ny, nz);
    }
}
