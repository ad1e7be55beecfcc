/*
 * Three cloth-like props, a ghost sheet, a cape and a clan banner, each built mainly from
 * MeshKit.grid with a vertex function of grid position and a time value. The shared time() helper
 * supplies that value from the player's tick count plus the partial tick, and squircle() shapes
 * the sheet's cross-sections. The ghost sheet draws its hood and eyes in the incoming pose, then
 * undoes the head rotation and applies the body rotation before drawing its drape. The cape adds
 * gold shoulder boxes, and the banner adds a pole and crossbar, with its wool colour chosen from
 * the "clan_dye" session parameter.
 */
package com.telvivel.mod.emote.prop.impl;

import com.mojang.blaze3d.vertex.PoseStack;
import com.telvivel.mod.emote.api.EmoteProp;
import com.telvivel.mod.emote.api.EmotePropContext;
import com.telvivel.mod.emote.api.PropMesh;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * 천(cloth) 계열 프로프 3종: 유령 시트, 챔피언 망토, 클랜 배너.
 *
 * <p>펄럭임은 전부 플레이어의 tickCount + {@link EmotePropContext#partialTick()} 기반 시간으로 움직인다.</p>
 */
final class ClothProps {

    private ClothProps() {}

    private static final String WHITE_WOOL = MeshKit.block("white_wool");
    private static final String BLACK_WOOL = MeshKit.block("black_wool");
    private static final String RED_WOOL = MeshKit.block("red_wool");
    private static final String GOLD = MeshKit.block("gold_block");
    private static final String OAK_LOG = MeshKit.block("oak_log");

    /** 플레이어 tickCount + partialTick. 플레이어가 없으면 0틱에서 시작한다. */
    private static float time(EmotePropContext ctx) {
        AbstractClientPlayer p = ctx.player();
        return (p == null ? 0 : p.tickCount) + ctx.partialTick();
    }

    /** 초타원 단면 위의 점 — 반지름 (rx, rz), 지수 n이 클수록 각진 모양이 된다. */
    private static Vector3f squircle(float rx, float rz, float y, double angle, double n) {
        // With k = 2/n, n=2 gives k=1, which is a plain ellipse. n=4 gives k=0.5: at 45 degrees,
        // |cos| = 0.707 becomes 0.841, which pushes the point out toward a square corner.
        double c = Math.cos(angle), s = Math.sin(angle), k = 2.0 / n;
        return new Vector3f(
                (float) (rx * Math.signum(c) * Math.pow(Math.abs(c), k)), y,
                (float) (rz * Math.signum(s) * Math.pow(Math.abs(s), k)));
    }

    // ─────────────────────────── 유령 시트 ───────────────────────────

    /** 눈구멍이 뚫린 흰 시트. 아래 자락과 밑단이 시간에 따라 펄럭인다. */
    static final class GhostSheet implements EmoteProp {
        /**
         * This is the number of segments around each ring. The grid asks for column COLS, whose
         * angle is 2π, so the last seam lands back on column 0 and the tube closes.
         */
        private static final int COLS = 20;
        // 후드: (y, 반경) — 두께 없이 머리를 감싸는 껍질.
        private static final float[][] HOOD = {
                {-5.6F, 0.0F}, {-5.3F, 3.0F}, {-4.6F, 5.0F}, {-3.0F, 5.6F}, {1.5F, 5.6F}, {4.6F, 5.5F}
        };
        // 몸통 자락: (y, rx, rz).
        private static final float[][] DRAPE = {
                {-1.5F, 5.4F, 5.1F}, {1.5F, 9.8F, 5.0F}, {6.0F, 10.2F, 5.4F},
                {11.0F, 10.5F, 5.9F}, {16.0F, 10.8F, 6.4F}, {19.0F, 11.0F, 6.8F}
        };

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, EmotePropContext ctx) {
            PropMesh m = ctx.mesh();
            float time = time(ctx);

            // 후드 (각진 사발 모양)
            MeshKit.grid(m, pose, buffers, light, COLS, HOOD.length - 1, (c, r) -> {
                // Row r indexes HOOD directly. The grid has HOOD.length - 1 bands and reads rows
                // up to r+1, so every table entry becomes a ring; the first entry has radius 0,
                // which closes the top.
                double a = 2 * Math.PI * c / COLS;
                return squircle(HOOD[r][1], HOOD[r][1], HOOD[r][0], a, 4);
            }, (c, r) -> WHITE_WOOL, MeshKit.WHITE);

            // 뚫린 눈
            for (int s = -1; s <= 1; s += 2) {
                // s takes only the values -1 and 1, which places one eye at x=-2 and one at x=+2
                // px.
                eye(m, pose, buffers, light, s * 2.0F, -0.8F);
            }

            // 자락 — 머리 회전을 되돌리고 몸통 회전을 따르게 한다
            pose.pushPose();
            // The translate comes before the rotations, so the drape pivots about a point 4 px
            // (0.25 block) along Y from the head origin.
            pose.translate(0, 0.25F, 0);
            PlayerModel<AbstractClientPlayer> model = model(ctx.player());
            if (model != null) {
                // The conjugate of the head's ZYX rotation cancels it. The body's rotation is
                // applied next, so the drape follows the torso. When no PlayerRenderer model is
                // found, the drape simply keeps the head's pose.
                pose.mulPose(new Quaternionf().rotationZYX(
                        model.head.zRot, model.head.yRot, model.head.xRot).conjugate());
                pose.mulPose(new Quaternionf().rotationZYX(
                        model.body.zRot, model.body.yRot, model.body.xRot));
            }
            int last = DRAPE.length - 1;
            // 아래로 갈수록 크게 펄럭인다.
            MeshKit.grid(m, pose, buffers, light, COLS, last, (c, r) -> {
                double a = 2 * Math.PI * c / COLS;
                // fy runs from 0 at the top ring to 1 at the hem. Flutter grows with fy²: row 1 of
                // 5 gets 0.028 px of amplitude and the hem gets the full 0.7 px.
                float fy = (float) r / last;
                float flutter = 0.7F * fy * fy * (float) Math.sin(time * 0.18F + a * 3.0);
                // 마지막 행(밑단)만 위아래로 물결친다.
                float hem = r == last ? 1.1F * (float) Math.sin(a * 6.0 + time * 0.25F) : 0F;
                // Using n=2 keeps the drape elliptical, while the hood uses n=4 for a boxier
                // shape.
                return squircle(DRAPE[r][1] + flutter, DRAPE[r][2] + flutter, DRAPE[r][0] + hem, a, 2);
            }, (c, r) -> WHITE_WOOL, MeshKit.WHITE);
            pose.popPose();
        }

        /** 눈구멍 — 앞면(z≈-5.7)에 검은 타원. 퇴화 쿼드로 만든 삼각형 팬으로 그린다. */
        private static void eye(PropMesh m, PoseStack pose, MultiBufferSource buffers, int light,
                                float cx, float cy) {
            // Eight segments approximate an ellipse with radii 0.95 by 1.3 px. Passing p0 twice
            // collapses each quad into the triangle (c, p1, p0), and the vertex order sets which
            // side faces out.
            Vector3f c = new Vector3f(cx, cy, -5.68F);
            int n = 8;
            for (int i = 0; i < n; i++) {
                double a0 = 2 * Math.PI * i / n, a1 = 2 * Math.PI * (i + 1) / n;
                Vector3f p0 = new Vector3f(cx + (float) Math.cos(a0) * 0.95F, cy + (float) Math.sin(a0) * 1.3F, -5.68F);
                Vector3f p1 = new Vector3f(cx + (float) Math.cos(a1) * 0.95F, cy + (float) Math.sin(a1) * 1.3F, -5.68F);
                m.quad(pose, buffers, light, BLACK_WOOL, c, p1, p0, p0, MeshKit.WHITE);
            }
        }

        /**
         * This returns null when there is no player, or when the player's renderer is not a
         * PlayerRenderer.
         */
        private static PlayerModel<AbstractClientPlayer> model(AbstractClientPlayer player) {
            if (player == null) return null;
            EntityRenderer<? super AbstractClientPlayer> r = Minecraft.getInstance()
                    .getEntityRenderDispatcher().getRenderer(player);
            return r instanceof PlayerRenderer pr ? pr.getModel() : null;
        }
    }

    // ─────────────────────────── 챔피언 망토 ───────────────────────────

    /** 붉은 양모 망토. 양쪽 가장자리와 밑단은 금 블록. */
    static final class ChampionCape implements EmoteProp {
        /**
         * An 8×8 cell grid, which means 9×9 vertices.
         */
        private static final int COLS = 8, ROWS = 8;

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, EmotePropContext ctx) {
            PropMesh m = ctx.mesh();
            float time = time(ctx);
            // 어깨선에서 아래로 늘어지며, 아래쪽일수록 넓어지고 크게 펄럭인다.
            MeshKit.grid(m, pose, buffers, light, COLS, ROWS, (c, r) -> {
                float fx = (float) c / COLS, fy = (float) r / ROWS;
                // The cape widens from a half-width of 5 px at the shoulders to 7.5 px at the hem.
                float halfW = 5.0F + 2.5F * fy;
                // side runs from -1 to 1 across the cape. Because x = -side×halfW, column 0 sits
                // at +halfW.
                float side = 2 * fx - 1;
                // Because the wave is scaled by fy, the top row stays still and only the lower
                // cape ripples.
                float wave = fy * 1.1F * (float) Math.sin(time * 0.22F + fx * 4.2F - fy * 2.6F);
                // 윗부분의 양옆을 몸 쪽으로 감싼다.
                float wrap = (1F - fy) * (1F - fy) * (1F - fy) * side * side * 1.2F;
                // y runs from -4 at the shoulders to 16.5 at the hem. z bellows outward by up to
                // 3.2 px at the bottom, before the wave and wrap are added.
                return new Vector3f(
                        -side * halfW,
                        -4.0F + 20.5F * fy,
                        0.45F + 3.2F * (float) Math.pow(fy, 1.6) + wave - wrap);
            }, (c, r) -> (c == 0 || c == COLS - 1 || r == ROWS - 1) ? GOLD : RED_WOOL, MeshKit.WHITE);

            // 양 어깨의 금 견대
            for (int s = -1; s <= 1; s += 2) {
                // The min and max keep each box ordered: s=-1 gives -5.4..-4.4, and s=1 gives
                // 4.4..5.4.
                float x0 = Math.min(4.4F * s, 5.4F * s), x1 = Math.max(4.4F * s, 5.4F * s);
                m.box(pose, buffers, light, GOLD, x0, -4.4F, 0F, x1, -3.2F, 1F, MeshKit.WHITE);
            }
        }
    }

    // ─────────────────────────── 클랜 배너 ───────────────────────────

    /** 높은 깃대에 걸린 클랜 배너. */
    static final class ClanBanner implements EmoteProp {
        /**
         * Only names in this set reach the sprite name, so the banner always uses one of these
         * sixteen wool textures.
         */
        private static final Set<String> DYES = Set.of("white", "orange", "magenta", "light_blue",
                "yellow", "lime", "pink", "gray", "light_gray", "cyan", "purple", "blue",
                "brown", "green", "red", "black");
        private static final int COLS = 8, ROWS = 10;

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, EmotePropContext ctx) {
            PropMesh m = ctx.mesh();
            float time = time(ctx);

            // 깃대
            MeshKit.lathe(m, pose, buffers, light, OAK_LOG,
                    new float[]{-46F, 1.5F}, new float[]{0.8F, 0.8F}, 8, MeshKit.WHITE);
            // The cap closes the pole's end at y=-46, and up=true picks the winding that faces
            // away from the pole.
            MeshKit.cap(m, pose, buffers, light, OAK_LOG, -46F, 0.8F, 8, true, MeshKit.WHITE);
            // 가로대 + 양끝 매듭
            m.box(pose, buffers, light, OAK_LOG, -7F, -45.2F, -0.6F, 7F, -44.0F, 0.6F, MeshKit.WHITE);
            for (int s = -1; s <= 1; s += 2) {
                // Each knob is 1 px wide and centred at x=±7.3, so it overlaps the crossbar end at
                // ±7 by 0.2 px and juts past it.
                m.box(pose, buffers, light, OAK_LOG, 7.3F * s - 0.5F, -45.1F, -0.5F,
                        7.3F * s + 0.5F, -44.1F, 0.5F, MeshKit.WHITE);
            }

            // 배너 천 — clan_dye 세션 파라미터의 염료 색 양모. 알 수 없는 값이면 흰색.
            String dye = ctx.sessionParam("clan_dye");
            // Example: "red" becomes "minecraft:block/red_wool", while null or any name outside
            // DYES becomes "minecraft:block/white_wool".
            String wool = MeshKit.block((dye != null && DYES.contains(dye) ? dye : "white") + "_wool");
            MeshKit.grid(m, pose, buffers, light, COLS, ROWS, (c, r) -> {
                float fx = (float) c / COLS, fy = (float) r / ROWS;
                float top = -43.6F;
                // The hem is at -16 at the edges and -12.5 at the centre column. Since y grows
                // away from the top at -43.6, the centre reaches further and forms the point.
                float hem = -16.0F + 3.5F * (1F - Math.abs(2 * fx - 1));  // 뾰족한 아래 끝
                // The cloth steps back from z=-0.7 to -2.4 over the top quarter of its length,
                // then stays there.
                float zc = -0.7F - 1.7F * Math.min(1F, fy * 4F);          // 윗부분에서 뒤쪽으로 벌어진다
                float wave = 1.1F * fy * (float) Math.sin(time * 0.3F + fx * 5F - fy * 1.5F)
                        + 0.25F * (float) Math.sin(time * 0.17F + fy * 3F);
                float sway = 0.4F * fy * (float) Math.sin(time * 0.21F + fy * 2F);
                // x runs from +6.5 at column 0 to -6.5 at the last column. Sway moves the lower
                // rows sideways, and the top row stays pinned under the crossbar.
                return new Vector3f(
                        (1F - 2F * fx) * 6.5F + sway,
                        top + (hem - top) * fy,
                        zc + wave);
            }, (c, r) -> wool, MeshKit.WHITE);
        }
    }
}
