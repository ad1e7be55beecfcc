package com.telvivel.mod.combat.fx;

import net.minecraft.util.Mth;

/**
 * 天幕天象网格：战斗天象（{@link Fight}）、常态天象（{@link Normal}）与空气粒子参数（{@link Air}）。
 */
final class AnomalySkyMesh {

    private static double now;
    private static long gen;
    // dir() 的输出方向
    private static float qx;
    private static float qy;
    private static float qz;
    // basis() 的两条切向轴
    private static float ex;
    private static float ey;
    private static float ez;
    private static float nx;
    private static float ny;
    private static float nz;
    // streak() 的节点缓冲：位置、宽度、透明度
    private static final float[] LX;
    private static final float[] LY;
    private static final float[] LZ;
    private static final float[] LW;
    private static final float[] LA;

    // =====================================================================
    //  战斗天象
    // =====================================================================

    private static final class Fight {
        static final int BANKS = 16;
        static final float[] DUST_LOW = {0.26f, 0.08f, 0.04f};
        static final float[] DUST_HIGH = {0.62f, 0.28f, 0.14f};

        static void banks(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BANKS; k++) {
                long s = seed(0xF160, k, 0);
                float period = hf(s, 1, 30f, 50f);
                float age = cycle(s, period);
                long p = seed(0xF161, k, gen);
                float u = age / period;
                float env = smooth(u / 0.2f) * (1f - smooth((u - 0.78f) / 0.22f));
                bank(out,
                        hf(p, 1, 0f, 360f) - hf(p, 2, 1.2f, 2.6f) * age,
                        hf(p, 3, -6f, 26f), hf(p, 4, 22f, 44f),
                        hf(p, 5, 2.5f, 6.5f), DUST_LOW, DUST_HIGH,
                        hf(p, 6, 0.28f, 0.45f) * env, hf(p, 7, 0f, 50f),
                        age * 0.12f);
            }
        }

        // ---------------- 微光（波动长条） ----------------
        static final int SHIMMER = 14;
        static final float[] SHIMMER_COL = {1.0f, 0.62f, 0.36f};

        static void shimmer(SpiritSkyMesh.Sink out) {
            final int N = 12;
            for (int k = 0; k < SHIMMER; k++) {
                long s = seed(0xF170, k, 0);
                float period = hf(s, 1, 5f, 9f);
                float age = cycle(s, period);
                long p = seed(0xF171, k, gen);
                float u = age / period;
                float a = hf(p, 1, 0.08f, 0.16f) * smooth(u / 0.3f) * (1f - smooth((u - 0.6f) / 0.4f));
                if (a < 0.004f) continue;
                float az0 = hf(p, 2, 0f, 360f) - 1.6f * age;
                float el0 = hf(p, 3, -3f, 10f);
                float len = hf(p, 4, 16f, 30f);
                float amp = hf(p, 5, 0.25f, 0.5f);
                float ph = hf(p, 6, 0f, 6.2831855f);
                float w = hf(p, 7, 0.12f, 0.24f) * 0.017453292f;

                dir(az0 * 0.017453292f, el0 * 0.017453292f);
                if (!visible(qx, qy, qz, 0.6f * len * 0.017453292f)) continue;

                for (int i = 0; i < N; i++) {
                    float tt = (float) i / (N - 1) - 0.5f;
                    float el = el0 + amp * Mth.sin(15.707964f * tt + ph + 4f * age);
                    dir((az0 + tt * len) * 0.017453292f, el * 0.017453292f);
                    LX[i] = qx; LY[i] = qy; LZ[i] = qz;
                    LW[i] = w;
                    LA[i] = a * bump(2f * tt);
                }
                streak(out, N, SHIMMER_COL);
            }
        }

        // ---------------- 火星（星点 + 拖尾） ----------------
        static final int SPARKS = 70;
        static final float[] SPARK_COL = {1.0f, 0.66f, 0.38f};
        static final float[] SPARK_CORE = {1.0f, 0.92f, 0.78f};

        static void sparks(SpiritSkyMesh.Sink out) {
            final float lim = cosLimit(3f * 0.017453292f);
            final int N = 4;
            for (int k = 0; k < SPARKS; k++) {
                long s = seed(0xF180, k, 0);
                float period = hf(s, 1, 2.5f, 5f);
                float age = cycle(s, period);
                long p = seed(0xF181, k, gen);
                float life = hf(p, 1, 0.8f, 1.6f);
                if (age >= life) continue;
                float u = age / life;
                float az0 = hf(p, 2, 0f, 360f), el0 = hf(p, 3, -14f, 14f);
                float vaz = hf(p, 4, 6f, 12f), vel = hf(p, 5, 2f, 6f);
                dir((az0 - vaz * age) * 0.017453292f, (el0 + vel * age) * 0.017453292f);
                if (!seen(qx, qy, qz, lim)) continue;
                float a = smooth(u / 0.1f) * (1f - u) * hf(p, 6, 0.6f, 1f);
                if (a < 0.01f) continue;
                for (int i = 0; i < N; i++) {
                    float t = Math.max(0f, age - i * 0.05f);  // 身后留痕
                    dir((az0 - vaz * t) * 0.017453292f, (el0 + vel * t) * 0.017453292f);
                    LX[i] = qx; LY[i] = qy; LZ[i] = qz;
                    LW[i] = 0.0012217305f * (1f - 0.6f * i / (N - 1f));
                    LA[i] = a * (1f - i / (float) N);
                }
                streak(out, N, SPARK_COL);
                dot(out, LX[0], LY[0], LZ[0], 0.0008726646f, 8, SPARK_CORE, a);
            }
        }
    }

    // =====================================================================
    //  常态天象
    // =====================================================================

    private static final class Normal {
        static final int BANKS = 14;
        static final int PUFFS = 12;
        static final int FLUFF = 90;
        static final int LIGHTS = 5;
        static final float[] CLOUD_LOW = {0.72f, 0.69f, 0.62f};
        static final float[] CLOUD_HIGH = {0.96f, 0.94f, 0.88f};

        static void clouds(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BANKS; k++) {
                long s = seed(0xA10, k, 0);
                float period = hf(s, 1, 60f, 100f);
                float age = cycle(s, period);
                long p = seed(0xA11, k, gen);
                float u = age / period;
                float env = smooth(u / 0.2f) * (1f - smooth((u - 0.8f) / 0.2f));
                bank(out,
                        hf(p, 1, 0f, 360f) - hf(p, 2, 0.15f, 0.4f) * age,
                        hf(p, 3, -6f, 26f), hf(p, 4, 22f, 42f),
                        hf(p, 5, 4f, 9f), CLOUD_LOW, CLOUD_HIGH,
                        hf(p, 6, 0.30f, 0.48f) * env, hf(p, 7, 0f, 50f), age * 0.03f);
            }
        }

        // ---------------- 蓬蓬云团 ----------------
        static void puffs(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < PUFFS; k++) {
                long s = seed(0xA20, k, 0);
                float period = hf(s, 1, 50f, 80f);
                float age = cycle(s, period);
                long p = seed(0xA21, k, gen);
                float u = age / period;
                float env = smooth(u / 0.25f) * (1f - smooth((u - 0.7f) / 0.3f));
                // 短半径为长半径的 0.5–0.72 倍
                float ra = hf(p, 4, 9f, 16f) * 0.017453292f;
                dir((hf(p, 1, 0f, 360f) - 0.15f * age) * 0.017453292f, hf(p, 3, 18f, 66f) * 0.017453292f);
                if (!visible(qx, qy, qz, ra)) continue;
                float px = qx, py = qy, pz = qz;
                basis(px, py, pz);
                puff(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz, ra, ra * hf(p, 5, 0.5f, 0.72f), 16, CLOUD_LOW, CLOUD_HIGH, hf(p, 6, 0.25f, 0.4f) * env);
            }
        }

        // ---------------- 雪花（三叉六瓣 + 光晕 + 中心亮点） ----------------
        static final float[] FLUFF_COL = {1.0f, 0.99f, 0.95f};

        static void fluff(SpiritSkyMesh.Sink out) {
            final float lim = cosLimit(2f * 0.017453292f);
            for (int k = 0; k < FLUFF; k++) {
                long s = seed(0xA30, k, 0);
                float period = hf(s, 1, 40f, 80f);
                float age = cycle(s, period);
                long p = seed(0xA31, k, gen);
                float u = age / period;
                // 仰角：线性漂移 + 正弦摆动
                float el = hf(p, 1, -15f, 45f) + hf(p, 2, -0.05f, 0.15f) * age
                        + 0.8f * Mth.sin(6.2831855f * hf(p, 3, 0.05f, 0.12f) * age + hf(p, 4, 0f, 6.2831855f));
                float az = hf(p, 5, 0f, 360f) - hf(p, 6, 0.3f, 0.8f) * age;
                dir(az * 0.017453292f, el * 0.017453292f);
                if (!seen(qx, qy, qz, lim)) continue;
                float a = smooth(u / 0.12f) * (1f - smooth((u - 0.8f) / 0.2f)) * hf(p, 7, 0.6f, 0.95f);
                if (a < 0.01f) continue;
                // 约 85% 细絮 / 15% 稍大的絮块
                boolean big = h01(s, 2) < 0.15;
                float len = (big ? hf(p, 8, 0.40f, 0.60f) : hf(p, 8, 0.18f, 0.32f)) * 0.017453292f;
                float spin = hf(p, 9, 0f, 6.2831855f) + hf(p, 10, -0.3f, 0.3f) * age;
                float px = qx, py = qy, pz = qz;
                basis(px, py, pz);
                // 三叉：相隔 60° → 六角对称
                for (int j = 0; j < 3; j++) {
                    float ang = spin + j * 3.1415927f / 3f;
                    float cs = Mth.cos(ang), sn = Mth.sin(ang);
                    fan(out, 100f, px, py, pz,
                            ex * cs + nx * sn, ey * cs + ny * sn, ez * cs + nz * sn,
                            nx * cs - ex * sn, ny * cs - ey * sn, nz * cs - ez * sn,
                            len, len * 0.07f, 4, FLUFF_COL, a * 0.55f);
                }
                // 柔光晕
                fan(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz, len * 0.55f, len * 0.55f, 8, FLUFF_COL, a * 0.3f);
                // 中心亮点
                fan(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz, len * 0.14f, len * 0.14f, 8, FLUFF_COL, a);
            }
        }

        // ---------------- 天光（缓慢绕行的淡色光斑） ----------------
        static final float[] LIGHT_COL = {1.0f, 0.96f, 0.86f};

        static void light(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < LIGHTS; k++) {
                long s = seed(0xA40, k, 0);
                float az = (float) ((hf(s, 1, 0f, 360f) - 0.1 * now) % 360.0);
                float el = hf(s, 2, 10f, 50f);
                float ra = hf(s, 3, 22f, 36f) * 0.017453292f, rb = hf(s, 4, 8f, 14f) * 0.017453292f;
                dir(az * 0.017453292f, el * 0.017453292f);
                if (!visible(qx, qy, qz, ra)) continue;
                float px = qx, py = qy, pz = qz;
                basis(px, py, pz);
                float a = hf(s, 5, 0.030f, 0.060f) * (0.7f + 0.3f * wave(hf(s, 6, 0.03f, 0.07f), hf(s, 7, 0f, 6.2831855f)));
                fan(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz, ra, rb, 16, LIGHT_COL, a);
            }
        }

    }

    // =====================================================================
    //  空气粒子：数量、平铺尺寸、配色与预生成参数
    // =====================================================================

    private static final class Air {
        static final int EMBERS = 180;
        static final int ASH = 150;
        static final int SNOW = 2000;
        static final int MIST = 64;
        static final double EMBER_TILE = 28.0;
        static final double ASH_TILE = 28.0;
        static final double SNOW_TILE = 32.0;
        static final double MIST_TILE = 44.0;
        static final float[] EMBER_GLOW = {1.0f, 0.55f, 0.18f};
        static final float[] EMBER_CORE = {1.0f, 0.85f, 0.55f};
        static final float[] ASH_COL = {0.62f, 0.57f, 0.53f};
        static final float[] SNOW_COL = {0.98f, 0.99f, 1.0f};
        static final float[] MIST_LOW = {0.5f, 0.48f, 0.6f};
        static final float[] MIST_HIGH = {0.66f, 0.64f, 0.76f};

        static final int BUBBLES = 140;
        static final int PLANKTON = 260;
        static final int CRACKLES = 48;
        static final int LEAVES = 110;
        static final int POLLEN = 60;
        static final int GRIT = 320;
        static final int DUST = 22;
        static final int WIND = 70;

        static final double BUBBLE_TILE = 24.0;
        static final double PLANKTON_TILE = 26.0;
        static final double CRACKLE_TILE = 20.0;
        static final double LEAF_TILE = 26.0;
        static final double POLLEN_TILE = 22.0;
        static final double GRIT_TILE = 24.0;
        static final double DUST_TILE = 44.0;
        static final double WIND_TILE = 30.0;

        static final float[] BUBBLE_COL = {0.8f, 0.97f, 1.0f};
        static final float[] BUBBLE_SHINE = {0.96f, 1.0f, 1.0f};
        static final float[] PLANKTON_GLOW = {0.45f, 0.95f, 0.8f};
        static final float[] PLANKTON_CORE = {0.78f, 1.0f, 0.92f};
        static final float[] CRACKLE_GLOW = {1.0f, 0.86f, 0.3f};
        static final float[] CRACKLE_CORE = {1.0f, 0.97f, 0.7f};
        static final float[][] LEAF_COLS = {
                {0.30f, 0.52f, 0.16f}, {0.44f, 0.62f, 0.20f}, {0.62f, 0.66f, 0.22f}, {0.72f, 0.52f, 0.18f}};
        static final float[] POLLEN_GLOW = {1.0f, 0.88f, 0.4f};
        static final float[] POLLEN_CORE = {1.0f, 0.97f, 0.7f};
        static final float[] GRIT_COL = {0.6f, 0.45f, 0.27f};
        static final float[] DUST_LOW = {0.55f, 0.4f, 0.24f};
        static final float[] DUST_HIGH = {0.7f, 0.54f, 0.34f};
        static final float[] WIND_COL = {1.0f, 1.0f, 1.0f};

        // 阵风与流向的水平方向分量
        static final float GUST_X = 0.94f;
        static final float GUST_Z = 0.342f;
        static final float FLOW_X = -0.53f;
        static final float FLOW_Z = 0.848f;

        static final float[] EMBER_P = params(41440L, 180, 11);
        static final float[] ASH_P = params(41381L, 150, 9);
        static final float[] SNOW_P = params(41310L, 2000, 9);
        static final float[] MIST_P = params(41327L, 64, 9);
        static final float[] BUBBLE_P = params(41392L, 140, 9);
        static final float[] PLANKTON_P = params(41361L, 260, 11);
        static final float[] CRACKLE_P = params(41412L, 48, 3);
        static final float[] LEAF_P = params(41247L, 110, 12);
        static final float[] POLLEN_P = params(41360L, 60, 11);
        static final float[] GRIT_P = params(41322L, 320, 9);
        static final float[] DUST_P = params(41424L, 22, 9);
        static final float[] WIND_P = params(41457L, 70, 11);

        static final int GLYPHS = 70;
        static final int SHADOWS = 40;
    }
}
