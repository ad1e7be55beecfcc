package com.telvivel.mod.emote.prop.impl;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.telvivel.mod.emote.api.EmoteProp;
import com.telvivel.mod.emote.api.EmotePropContext;
import com.telvivel.mod.emote.api.PropMesh;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Procedural props built from block-textured boxes and lathed shapes.
 * The popcorn scatter is hashed by kernel index, so it stays the same every frame.
 */
final class MeshProps {

    /**
     * Sprite names for every block texture are resolved once, when the class loads, and are shared
     * by all props in this file.
     */
    private static final String RED_WOOL = MeshKit.block("red_wool");
    private static final String WHITE_WOOL = MeshKit.block("white_wool");
    private static final String BLACK_WOOL = MeshKit.block("black_wool");
    private static final String GRAY_WOOL = MeshKit.block("gray_wool");
    private static final String YELLOW_WOOL = MeshKit.block("yellow_wool");
    private static final String OAK_PLANKS = MeshKit.block("oak_planks");
    private static final String OAK_LOG = MeshKit.block("oak_log");
    private static final String BLACK_CONCRETE = MeshKit.block("black_concrete");
    private static final String RED_CONCRETE = MeshKit.block("red_concrete");
    private static final String WHITE_CONCRETE = MeshKit.block("white_concrete");
    private static final String GOLD = MeshKit.block("gold_block");
    private static final String QUARTZ = MeshKit.block("quartz_block_side");

    private MeshProps() {
    }

    /** Red cap: layered dome, white front band and a peak. */
    static final class TrainerCap implements EmoteProp {
        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, EmotePropContext ctx) {
            PropMesh m = ctx.mesh();
            m.box(pose, buffers, light, RED_WOOL, -4.75f, -3.7f, -4.75f, 4.75f, -1.9f, 4.75f, -1);   // brim
            m.box(pose, buffers, light, RED_WOOL, -4.6f, -4.7f, -4.6f, 4.6f, -3.7f, 4.6f, -1);       // lower dome
            m.box(pose, buffers, light, RED_WOOL, -3.9f, -5.3f, -3.9f, 3.9f, -4.7f, 3.9f, -1);       // mid dome
            m.box(pose, buffers, light, RED_WOOL, -0.7f, -5.6f, -0.7f, 0.7f, -5.3f, 0.7f, -1);       // top dome
            m.box(pose, buffers, light, WHITE_WOOL, -3.2f, -4.6f, -4.95f, 3.2f, -2.0f, -4.76f, -1);  // front band
            // The peak extends along negative Z, the same side as the white front band.
            m.box(pose, buffers, light, RED_WOOL, -3.9f, -2.25f, -8.6f, 3.9f, -1.65f, -4.75f, -1);   // peak
            m.box(pose, buffers, light, RED_WOOL, -2.6f, -2.2f, -9.4f, 2.6f, -1.7f, -8.6f, -1);      // peak tip
        }
    }

    /** Black top hat: flat ring brim, red band, slightly widening body and a closed crown. */
    static final class TopHat implements EmoteProp {
        private static final int SIDES = 14;

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, EmotePropContext ctx) {
            PropMesh m = ctx.mesh();
            pose.pushPose();
            // The offset is written in 1/320 units. The X rotation then turns the lathe axis, so
            // the lathe height values run along that axis rather than world Y.
            pose.translate(0f, 70f / 320f, 42f / 320f);
            pose.mulPose(Axis.XP.rotationDegrees(90f));
            // brim: bottom and top faces of a flat ring
            MeshKit.annulus(m, pose, buffers, light, BLACK_WOOL, 0f, 3.4f, 5.4f, SIDES, true, -1);
            // The top face of the ring is lifted to 0.6, the same height where the outer edge
            // lathe ends.
            MeshKit.annulus(m, pose, buffers, light, BLACK_WOOL, 0.6f, 3.4f, 5.4f, SIDES, false, -1);
            // brim outer edge
            MeshKit.lathe(m, pose, buffers, light, BLACK_WOOL,
                    new float[]{0f, 0.6f}, new float[]{5.4f, 5.4f}, SIDES, -1);
            // hat band at the base where the brim meets the body
            MeshKit.lathe(m, pose, buffers, light, RED_WOOL,
                    new float[]{0.6f, 1.8f}, new float[]{3.55f, 3.55f}, SIDES, -1);
            // body shell from the brim up to the crown
            MeshKit.lathe(m, pose, buffers, light, BLACK_WOOL,
                    new float[]{0f, 0.6f, 1.8f, 8.6f}, new float[]{3.4f, 3.4f, 3.42f, 3.65f}, SIDES, -1);
            // The crown cap must match the shell's last ring, at height 8.6 and radius 3.65, or
            // the top would leave a gap.
            MeshKit.cap(m, pose, buffers, light, BLACK_WOOL, 8.6f, 3.65f, SIDES, false, -1);
            pose.popPose();
        }
    }

    /** Oak table: plank top with a trim layer and four log legs. */
    static final class Table implements EmoteProp {
        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, EmotePropContext ctx) {
            PropMesh m = ctx.mesh();
            m.box(pose, buffers, light, OAK_PLANKS, -8, -12f, -6f, 8, -10.5f, 6f, -1);      // slab
            m.box(pose, buffers, light, OAK_PLANKS, -7f, -10.5f, -5f, 7f, -9.8f, 5f, -1);    // edge trim
            for (int sx = -1; sx <= 1; sx += 2) {
                for (int sz = -1; sz <= 1; sz += 2) {
                    // The legs sit 0.8 units inside the slab corners, at x = ±6.6 and z = ±4.6,
                    // and run from y = 0 up to the slab underside at -10.5.
                    float x = 6.6f * sx, z = 4.6f * sz;
                    m.box(pose, buffers, light, OAK_LOG, x - 0.8f, -10.5f, z - 0.8f, x + 0.8f, 0f, z + 0.8f, -1);
                }
            }
        }
    }

    /** Microphone: black tapered handle with a gray round head. */
    static final class Microphone implements EmoteProp {
        private static final int SIDES = 10;

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, EmotePropContext ctx) {
            PropMesh m = ctx.mesh();
            pose.pushPose();
            pose.translate(0f, -30f / 320f, 44f / 320f);
            // The rotation is -90 here, not the top hat's +90, so the handle extends the other way
            // along the rotated axis.
            pose.mulPose(Axis.XP.rotationDegrees(-90f));
            // handle end cap
            MeshKit.cap(m, pose, buffers, light, BLACK_CONCRETE, 0f, 0.7f, SIDES, true, -1);
            // handle: tapered tube flaring into the head collar
            MeshKit.lathe(m, pose, buffers, light, BLACK_CONCRETE,
                    new float[]{0f, 5.6f, 6.0f, 6.5f},
                    new float[]{0.7f, 0.95f, 1.15f, 1.15f}, SIDES, -1);
            // The head sphere is centred at 8 with radius 1.75. Its lower edge, at 6.25, sits
            // inside the collar, which ends at 6.5, so there is no visible gap.
            MeshKit.sphere(m, pose, buffers, light, GRAY_WOOL, 8f, 1.75f, 6, 10, -1);
            pose.popPose();
        }
    }

    /** Red/white popcorn bucket filled with a fixed scatter of kernels. */
    static final class PopcornBucket implements EmoteProp {
        private static final int SIDES = 8;
        /**
         * This is built once from the deterministic hashes, so render allocates nothing for the
         * kernels.
         */
        private static final float[][] KERNELS = kernels();

        private static float[][] kernels() {
            // The scatter holds a fixed 16 kernels. Each hash is keyed by a different seed plus
            // the kernel index, so angle, radius, height and size vary independently but are the
            // same on every call.
            float[][] out = new float[16][];
            for (int i = 0; i < out.length; i++) {
                double a = Math.PI * 2d * MeshKit.hash(31L, i);
                // Taking the square root of the hash spreads kernels evenly over the disc, not
                // bunched at the centre. The radius stays below 2.3, inside the 2.65 popcorn
                // surface.
                double r = 2.3d * Math.sqrt(MeshKit.hash(47L, i));
                // Height falls off with radius, so the pile is domed. For example, at r = 0 the
                // base is 6.3 + 1.6 = 7.9, and at r = 2.3 it is about 6.3 + 0.18, plus up to 0.4
                // of jitter.
                float y = 6.3f + (float) (1.6d * (1d - r / 2.6d)) + 0.4f * MeshKit.hash(53L, i);
                // The half-size ranges from 0.55 to 0.75, so each cube is 1.1 to 1.5 units wide.
                float s = 0.55f + 0.2f * MeshKit.hash(59L, i);
                out[i] = new float[]{(float) (Math.cos(a) * r), y, (float) (Math.sin(a) * r), s,
                        (i % 3 == 0) ? 1f : 0f};                  // [4] = yellow kernel flag
            }
            return out;
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, EmotePropContext ctx) {
            PropMesh m = ctx.mesh();
            pose.pushPose();
            // This prop offsets in 1/40 units, unlike the 1/320 used by the hat and microphone.
            pose.translate(0f, 7f / 40f, 4f / 40f);
            pose.mulPose(Axis.XP.rotationDegrees(-90f));
            // bucket: closed bottom, striped widening shell, popcorn surface
            MeshKit.cap(m, pose, buffers, light, RED_CONCRETE, 0f, 2.0f, SIDES, true, -1);
            MeshKit.lathe(m, pose, buffers, light,
                    new String[]{RED_CONCRETE, WHITE_CONCRETE},
                    new float[]{0f, 6.5f}, new float[]{2.0f, 2.8f}, SIDES, -1);
            // The popcorn surface sits at 6.2, below the 6.5 rim, so the shell edge shows above
            // the fill.
            MeshKit.cap(m, pose, buffers, light, WHITE_WOOL, 6.2f, 2.65f, SIDES, false, -1);
            // kernels as small cubes on top
            for (float[] k : KERNELS) {
                float s = k[3];
                String sprite = k[4] > 0f ? YELLOW_WOOL : WHITE_WOOL;
                // Each kernel is a cube centred on its point, extending by the half-size s on
                // every axis.
                m.box(pose, buffers, light, sprite, k[0] - s, k[1] - s, k[2] - s, k[0] + s, k[1] + s, k[2] + s, -1);
            }
            pose.popPose();
        }
    }

    /** Gold trophy on a quartz base: stem, collar, lathed cup and two handles. */
    static final class Trophy implements EmoteProp {
        private static final int SIDES = 12;

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, EmotePropContext ctx) {
            PropMesh m = ctx.mesh();
            m.box(pose, buffers, light, QUARTZ, -2.4f, -1.4f, -2.4f, 2.4f, 1.6f, 2.4f, -1);   // stone base
            m.box(pose, buffers, light, GOLD, -1.9f, 1.6f, -1.9f, 1.9f, 2.4f, 1.9f, -1);
            // stem: straight 12-sided section from base to cup
            MeshKit.lathe(m, pose, buffers, light, GOLD,
                    new float[]{2.4f, 4.6f}, new float[]{0.6f, 0.6f}, SIDES, -1);
            m.box(pose, buffers, light, GOLD, -1.0f, 3.2f, -1.0f, 1.0f, 3.9f, 1.0f, -1);      // collar
            // cup: closed bottom, then a flaring shell up to the rim
            MeshKit.cap(m, pose, buffers, light, GOLD, 4.6f, 0.9f, SIDES, true, -1);
            MeshKit.lathe(m, pose, buffers, light, GOLD,
                    new float[]{4.6f, 5.4f, 7.0f, 9.8f, 10.2f},
                    new float[]{0.9f, 2.2f, 3.0f, 3.4f, 3.65f}, SIDES, -1);
            // handles on both sides
            for (int s = -1; s <= 1; s += 2) {
                // HANDLE is declared after render, but static initialisation finishes before any
                // instance renders.
                for (float[] bar : HANDLE) {
                    // With s = -1 both x values flip sign, so min and max reorder them and each
                    // box keeps its lower corner first.
                    float x0 = bar[0] * s, x1 = bar[1] * s;
                    m.box(pose, buffers, light, GOLD, Math.min(x0, x1), bar[2], -0.35f,
                            Math.max(x0, x1), bar[3], 0.35f, -1);
                }
            }
        }

        // {x0, x1, yMin, yMax}, mirrored to each side
        private static final float[][] HANDLE = {
                {3.2f, 5.0f, 8.6f, 9.2f},
                {4.6f, 5.2f, 6.0f, 9.2f},
                {3.0f, 5.2f, 5.8f, 6.4f},
        };
    }
}
