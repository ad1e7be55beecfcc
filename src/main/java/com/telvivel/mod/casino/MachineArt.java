package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.primeapi.mod.casino.station.StationKind;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Everything a machine screen draws, in the screen's own units.
 *
 * <p>The reels are generated art (a spritesheet each, cell {@code i} of the
 * column being the {@code i}-th symbol), drawn on {@link Draw}'s wall plane.
 */
final class MachineArt {

   private MachineArt() {
   }

   static final ResourceLocation RIFT = Draw.game("reel_anomaly_rift");
   static final ResourceLocation FORGE = Draw.game("reel_volcanic_forge");
   static final ResourceLocation HOARD = Draw.game("coins_guardians_hoard");

   static final int GOLD = 0xFFFFD23A;
   static final int GOLD_PALE = 0xFFFFF0B0;
   static final int WHITE = 0xFFFFFFFF;
   static final int DIM = 0xFF5E5870;

   /**
    * Places the pose on the machine's wall and returns the window's size in
    * its own units, as {@code {width, height}}.
    */
   static float[] screen(PoseStack pose, StationKind kind) {
      double[] w = kind.anchor("window");
      Draw.wall(pose, w[2], w[3], w[4]);
      // The window anchor is read as two corners, {x0, y0, x1, y1}, then a depth; the far corner
      // is also where the wall is placed, so the size is far corner minus near one.
      return new float[]{
         (float) (w[2] - w[0]), (float) (w[3] - w[1])};
   }

   /** A flat rectangle on the wall, shaded from its top colour to its bottom one. */
   static void fill(PoseStack pose, MultiBufferSource buffers,
                    float x0, float y0, float x1, float y1, float z, int top, int bottom) {
      VertexConsumer fill = buffers.getBuffer(Draw.lit(Draw.WHITE));
      Draw.fill(pose, fill, x0, y0, x1, y1, z, top, bottom, LightTexture.FULL_BRIGHT);
   }

   /**
    * One symbol out of a column {@code count} symbols tall, clipped to the band
    * between {@code clipTop} and {@code clipBottom}; whatever lies outside it is
    * not drawn.
    */
   static void picture(PoseStack pose, MultiBufferSource buffers, ResourceLocation column,
                       int index, int count, float x, float y, float size, float z,
                       int color, float clipTop, float clipBottom) {
      float top = Math.max(y, clipTop);
      float bottom = Math.min(y + size, clipBottom);
      // A symbol wholly outside the band leaves bottom at or above top; such slivers are skipped.
      if (bottom - top < 0.01f) {
         return;
      }
      // The column's V runs 0..1 over all count cells, so cell index spans index/count to
      // (index+1)/count; clipping moves each edge by the clipped share of size. With count 10,
      // index 3 and the top half cut off, v0 is 0.35 and v1 is 0.4.
      float v0 = (index + (top - y) / size) / count;
      float v1 = (index + (bottom - y) / size) / count;
      Draw.picture(pose, buffers.getBuffer(Draw.lit(column)), x, top, x + size, bottom,
         z, 0, v0, 1, v1, color, color, LightTexture.FULL_BRIGHT);
   }

   /** {@link #picture} for a whole symbol, centred on {@code cx}, {@code cy}. */
   static void picture(PoseStack pose, MultiBufferSource buffers, ResourceLocation column,
                       int index, int count, float cx, float cy, float size, float z, int color) {
      if (size < 0.01f) {
         return;
      }
      float half = size / 2f;
      Draw.picture(pose, buffers.getBuffer(Draw.lit(column)),
         cx - half, cy - half, cx + half, cy + half, z, 0, (float) index / count, 1,
         (float) (index + 1) / count, color, color, LightTexture.FULL_BRIGHT);
   }

   /** A line on the wall, drawn as a quad {@code width} wide. */
   static void stroke(PoseStack pose, MultiBufferSource buffers,
                      float x0, float y0, float x1, float y1, float width, float z, int color) {
      float dx = x1 - x0;
      float dy = y1 - y0;
      float length = (float) Math.sqrt(dx * dx + dy * dy);
      // A zero-length line has no direction; dividing by its length would give NaN vertices.
      if (length < 1e-4f) {
         return;
      }
      // The unit normal to the line, scaled to half the width, so the quad is offset equally on
      // both sides of the line.
      float nx = (dy / length) * width / 2f;
      float ny = (-dx / length) * width / 2f;
      VertexConsumer to = buffers.getBuffer(Draw.lit(Draw.WHITE));
      Matrix4f m = pose.last().pose();
      to.addVertex(m, x0 + nx, y0 + ny, z).setColor(color).setUv(0, 0)
         .setLight(LightTexture.FULL_BRIGHT);
      to.addVertex(m, x0 - nx, y0 - ny, z).setColor(color).setUv(0, 1)
         .setLight(LightTexture.FULL_BRIGHT);
      to.addVertex(m, x1 - nx, y1 - ny, z).setColor(color).setUv(1, 1)
         .setLight(LightTexture.FULL_BRIGHT);
      to.addVertex(m, x1 + nx, y1 + ny, z).setColor(color).setUv(1, 0)
         .setLight(LightTexture.FULL_BRIGHT);
   }

   /**
    * Words on the wall, shrunk below {@code scale} when needed so they are never
    * wider than {@code most}, in wall units.
    *
    * @param align -1 left of {@code x}, 0 centred on it, 1 right of it
    */
   static void words(PoseStack pose, MultiBufferSource buffers, String text,
                     float x, float y, float scale, int argb, int align, float most) {
      Font font = Minecraft.getInstance().font;
      // Max(1, ...) keeps an empty string from dividing by zero; a string that already fits keeps
      // scale.
      float fits = Math.min(scale, most / Math.max(1, font.width(text)));
      float wide = font.width(text) * fits;
      pose.pushPose();
      pose.translate(align < 0 ? x : align == 0 ? x - wide / 2f : x - wide,
         y + (scale - fits) * 4f, 0.09f);
      pose.scale(fits, fits, 1f);
      font.drawInBatch(text, 0, 0, argb, false, pose.last().pose(), buffers,
         Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
      pose.popPose();
   }

   /**
    * A band across the window with a headline and an optional second line,
    * fading in over its first fifth of a second.
    *
    * @param wide the wall's width, in units
    */
   static void banner(PoseStack pose, MultiBufferSource buffers, float wide, float y,
                      String big, String small, int edge, double seconds) {
      // Five times the seconds reaches full opacity at 0.2 s.
      double a = Math.min(1, seconds * 5);
      fill(pose, buffers, 0.3f, y, wide - 0.3f, y + 3.4f, 0.07f,
         alpha(0x0A0414, 0.92 * a), alpha(0x0A0414, 0.92 * a));
      fill(pose, buffers, 0.3f, y, wide - 0.3f, y + 0.15f, 0.075f,
         alpha(edge, a), alpha(edge, a));
      fill(pose, buffers, 0.3f, y + 3.25f, wide - 0.3f, y + 3.4f, 0.075f,
         alpha(edge, a), alpha(edge, a));
      words(pose, buffers, big, wide / 2f, y + 0.55f, 0.15f,
         alpha(edge, a), 0, wide - 1f);
      if (small != null) {
         words(pose, buffers, small, wide / 2f, y + 2.2f, 0.08f,
            alpha(0xFFFFFF, a), 0, wide - 1f);
      }
   }

   /** A colour with its alpha replaced, clamped into the range a colour can hold. */
   static int alpha(int rgb, double a) {
      // The fraction is clamped before scaling, so a value above 1 or below 0 never spills into
      // the colour bits.
      return ((int) Math.round(Math.max(0, Math.min(1, a)) * 255) << 24) | (rgb & 0xFFFFFF);
   }

   /** Smoothstep: 0..1 in, 0..1 out, flat at both ends. */
   static double ease(double k) {
      k = Math.max(0, Math.min(1, k));
      return k * k * (3 - 2 * k);
   }

   /**
    * The short string for a cash figure: "$5", "$1.2K", "$250K", "$5M".
    */
   static String shortMoney(long dollars) {
      if (dollars < 1_000) {
         return "$" + dollars;
      }
      if (dollars < 10_000) { // one decimal place below ten thousand
         // Rounds to one decimal, so 9,960 shows as "$10.0K", which trimmed turns into "$10K";
         // 1,250 gives "$1.3K" under half-even-free HALF_UP formatting.
         return trimmed(String.format(Locale.US, "$%.1fK", dollars / 1_000.0));
      }
      if (dollars < 1_000_000) {
         // Whole thousands here, rounded down: 250,999 is "$250K".
         return "$" + (dollars / 1_000) + "K";
      }
      if (dollars < 10_000_000) {
         return trimmed(String.format(Locale.US, "$%.1fM", dollars / 1_000_000.0));
      }
      return "$" + (dollars / 1_000_000) + "M";
   }

   /** {@code 2.0K} is {@code 2K}. */
   private static String trimmed(String s) {
      return s.replace(".0K", "K").replace(".0M", "M");
   }

   /** What a payment of {@code hundredths} of the bet comes to, rounded down to the dollar. */
   static long paid(long bet, long hundredths) {
      // Multiplying before dividing keeps the cents until the end: bet 25 at 150 hundredths is 37,
      // not 25.
      return bet * hundredths / 100;
   }
}
