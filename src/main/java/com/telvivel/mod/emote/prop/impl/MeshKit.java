/*
 * Static geometry helpers that turn shapes in pixel coordinates into PropMesh.quad calls. Revolved
 * shapes (lathe, cap, annulus, sphere) place their vertices with ring() around the Y axis. sphere
 * builds its latitude tables and hands them to lathe. grid stitches quads from any vertex
 * function, and triangles are drawn as quads whose last vertex repeats. block() forms vanilla
 * block sprite names, and hash() gives repeatable pseudo-random values.
 */
package com.telvivel.mod.emote.prop.impl;

import com.mojang.blaze3d.vertex.PoseStack;
import com.telvivel.mod.emote.api.PropMesh;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Vector3f;

/**
 * 프로시저럴 프로프의 지오메트리 툴킷.
 *
 * <p>좌표 단위는 px이며, 스프라이트는 바닐라 블록 텍스처({@code block/...})만 참조한다.</p>
 */
final class MeshKit {

    private MeshKit() {}

    /** 바닐라 블록 텍스처의 스프라이트 이름. */
    static String block(String name) {
        // Example: block("oak_log") returns "minecraft:block/oak_log".
        return "minecraft:block/" + name;
    }

    /**
     * Fully opaque white in ARGB, which every prop here passes as its colour.
     */
    static final int WHITE = 0xFFFFFFFF;

    /**
     * Y축 회전체 — 각 (y, 반경) 단면의 링들을 Y축으로 이어 붙이고,
     * 면마다 스프라이트를 번갈아 고른다.
     */
    static void lathe(PropMesh m, PoseStack pose, MultiBufferSource buf, int light,
                      String[] sprites, float[] ys, float[] rs, int sides, int argb) {
        // ys and rs are read in step, so they need equal lengths. With fewer than two entries, no
        // band is drawn.
        for (int k = 0; k < ys.length - 1; k++) {
            for (int i = 0; i < sides; i++) {
                double a0 = Math.PI * 2 * i / sides, a1 = Math.PI * 2 * (i + 1) / sides;
                Vector3f p00 = ring(rs[k], ys[k], a0), p01 = ring(rs[k], ys[k], a1);
                Vector3f p10 = ring(rs[k + 1], ys[k + 1], a0), p11 = ring(rs[k + 1], ys[k + 1], a1);
                // Sprites cycle by segment index around the circle: with two sprites, even
                // segments get the first and odd segments the second, and this is the same on
                // every band.
                m.quad(pose, buf, light, sprites[i % sprites.length], p00, p10, p11, p01, argb);
            }
        }
    }

    /** 단일 스프라이트 회전체. */
    static void lathe(PropMesh m, PoseStack pose, MultiBufferSource buf, int light,
                      String sprite, float[] ys, float[] rs, int sides, int argb) {
        lathe(m, pose, buf, light, new String[]{sprite}, ys, rs, sides, argb);
    }

    /** 회전체의 원판 뚜껑. up에 따라 와인딩 방향이 바뀐다. */
    static void cap(PropMesh m, PoseStack pose, MultiBufferSource buf, int light,
                    String sprite, float y, float r, int sides, boolean up, int argb) {
        Vector3f c = new Vector3f(0, y, 0);
        for (int i = 0; i < sides; i++) {
            double a0 = Math.PI * 2 * i / sides, a1 = Math.PI * 2 * (i + 1) / sides;
            Vector3f p0 = ring(r, y, a0), p1 = ring(r, y, a1);
            // Reversing the rim vertices flips the winding. The repeated last vertex turns each
            // quad into a triangle fanned from the centre.
            if (up) m.quad(pose, buf, light, sprite, c, p0, p1, p1, argb);
            else m.quad(pose, buf, light, sprite, c, p1, p0, p0, argb);
        }
    }

    /** 가운데가 뚫린 링 모양 원판. */
    static void annulus(PropMesh m, PoseStack pose, MultiBufferSource buf, int light,
                        String sprite, float y, float innerR, float outerR, int sides,
                        boolean up, int argb) {
        for (int i = 0; i < sides; i++) {
            double a0 = Math.PI * 2 * i / sides, a1 = Math.PI * 2 * (i + 1) / sides;
            Vector3f i0 = ring(innerR, y, a0), i1 = ring(innerR, y, a1);
            Vector3f o0 = ring(outerR, y, a0), o1 = ring(outerR, y, a1);
            // This walks inner to outer for up, and the reverse for down, so the two choices face
            // opposite ways.
            if (up) m.quad(pose, buf, light, sprite, i0, o0, o1, i1, argb);
            else m.quad(pose, buf, light, sprite, i0, i1, o1, o0, argb);
        }
    }

    /** 위도 띠(bands)를 회전체로 쌓은 구. */
    static void sphere(PropMesh m, PoseStack pose, MultiBufferSource buf, int light,
                       String sprite, float cy, float r, int bands, int sides, int argb) {
        // There are bands+1 latitudes from -π/2 to π/2. k=0 gives y=cy-r with radius 0, which is a
        // pole. With bands=2, the middle ring sits at y=cy with radius r.
        float[] ys = new float[bands + 1], rs = new float[bands + 1];
        for (int k = 0; k <= bands; k++) {
            double lat = -Math.PI / 2 + Math.PI * k / bands;
            ys[k] = cy + (float) (Math.sin(lat) * r);
            rs[k] = (float) (Math.cos(lat) * r);
        }
        lathe(m, pose, buf, light, sprite, ys, rs, sides, argb);
    }

    /**
     * Angle 0 gives (r, y, 0), and angle π/2 gives (0, y, r).
     */
    static Vector3f ring(float r, float y, double a) {
        return new Vector3f((float) (Math.cos(a) * r), y, (float) (Math.sin(a) * r));
    }

    /** (c, r) 격자 꼭짓점의 좌표. */
    interface Grid { Vector3f point(int c, int r); }
    /** (c, r) 셀의 스프라이트. */
    interface SpriteAt { String at(int c, int r); }

    /** cols × rows 셀의 격자 쿼드. 꼭짓점은 (cols + 1) × (rows + 1)개를 at에서 얻는다. */
    static void grid(PropMesh m, PoseStack pose, MultiBufferSource buf, int light,
                     int cols, int rows, Grid at, SpriteAt sprite, int argb) {
        // Each cell uses the corners (c,r), (c,r+1), (c+1,r+1), (c+1,r). Shared vertices are
        // requested up to four times, so at must return the same point for the same (c, r) within
        // one call, or seams open.
        for (int r = 0; r < rows; r++) for (int c = 0; c < cols; c++) {
            m.quad(pose, buf, light, sprite.at(c, r),
                    at.point(c, r), at.point(c, r + 1), at.point(c + 1, r + 1), at.point(c + 1, r), argb);
        }
    }

    /**
     * (seed, n)에 대해 재현 가능한 [0, 1) 범위의 해시 값.
     */
    static float hash(long seed, long n) {
        long h = seed * 0x9E3779B97F4A7C15L + n * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        // h >>> 40 keeps the top 24 bits, at most 2^24 - 1. Scaling by 1/2^24 keeps the result
        // below 1, and a float holds all 24 bits exactly.
        return (float) (h >>> 40) * (1F / (1 << 24));  // [0, 1)
    }
}
