/*
 * Draws a slot station in the world each frame: the reel window, the symbols scrolling past the
 * payline, win glows, the lever and, on stations with a "wheel" anchor, a spinning bonus wheel.
 * Layout comes from the station kind's named anchors, and reel positions and timing come from the
 * SlotView for the core block, or from fixed idle stops when there is none. Painting also fires
 * one-shot sounds by setting flags on that shared view (pulled, cheered, ticked), so each sound
 * plays once while its flag stays set.
 */
package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.primeapi.mod.casino.station.StationKind;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

final class SlotPainter {
  private static final ResourceLocation WHEEL = Draw.game("wheel_prime");
  private static final ResourceLocation POINTER = Draw.game("wheel_pointer");
  private static final float ROWS = 3;
  /**
   * Reel positions shown when no view exists, one per reel.
   */
  private static final int[] IDLE = {0, 12, 24};

  private SlotPainter() {}

  static void draw(BlockPos core, StationKind kind, PoseStack pose, MultiBufferSource buffers, int light) {
    ReelSet set = ReelSet.of(kind.game());
    SlotView view = Views.slot(core);
    double now = SlotView.clock();
    double[] window = kind.anchor("window");
    double[] reels = kind.anchor("reels");
    double[] lever = kind.anchor("lever");
    float wide = (float) (window[2] - window[0]);
    float tall = (float) (window[3] - window[1]);
    float reelWide = (float) reels[0];
    float gap = (float) reels[1];
    float row = tall / ROWS;
    // Centres the three reels with their gaps inside the window, e.g. wide 16, reelWide 4, gap 1
    // gives (16 - 14) / 2 = 1, so the reels start at x 1, 6 and 11.
    float margin = (wide - (3 * reelWide + 2 * gap)) / 2;
    // The win glow needs the reels to have stopped and a win larger than the wheel's share, so a
    // win made only by the wheel does not light the reel line.
    boolean won = view != null && (view.state.phase() == 2 || view.state.phase() == 3)
        && view.state.win() > view.state.wheelWin() && view.reelsSettled(now);
    boolean jackpotSpinning = view != null && view.state.phase() == 3
        && !view.reelsSettled(now);

    pose.pushPose();
    Draw.wall(pose, window[2], window[3], window[4]);
    VertexConsumer white = buffers.getBuffer(Draw.lit(Draw.WHITE));

    for (int reel = 0; reel < 3; reel++) {
      float x0 = margin + reel * (reelWide + gap);
      float x1 = x0 + reelWide;

      // Each reel is three bands that fade from grey at the edges to cream in the middle.
      Draw.fill(pose, white, x0, 0, x1, tall * 0.3f, 0, 0xFF8F8878, 0xFFF4EEDC, LightTexture.FULL_BRIGHT);
      Draw.fill(pose, white, x0, tall * 0.3f, x1, tall * 0.7f, 0, 0xFFF4EEDC, 0xFFF4EEDC, LightTexture.FULL_BRIGHT);
      Draw.fill(pose, white, x0, tall * 0.7f, x1, tall, 0, 0xFFF4EEDC, 0xFF8F8878, LightTexture.FULL_BRIGHT);
    }

    if (won || jackpotSpinning) {
      // The alpha pulses between 20 and 200 while the jackpot reels spin and between 10 and 130
      // for an ordinary win, and is shifted into the top byte of the colour.
      int glow = jackpotSpinning
          ? (int) (110 + 90 * Math.sin(now * 16))
          : (int) (70 + 60 * Math.sin(now * 9));
      Draw.fill(pose, white, margin, row, wide - margin, row * 2, 0.02f, glow << 24 | 0xFFD23A,
          glow << 24 | 0xFFD23A, LightTexture.FULL_BRIGHT);
    }

    VertexConsumer symbols = buffers.getBuffer(Draw.lit(set.art()));
    for (int reel = 0; reel < 3; reel++) {
      // Reel position is a fractional stop index, so a value like 3.5 means the reel is halfway
      // between two stops.
      double at = view == null ? IDLE[reel] : view.at(reel, now);
      float x0 = margin + reel * (reelWide + gap) + (reelWide - row) / 2;
      long nearest = Math.round(at);
      // Drawing the two stops on each side of the nearest one covers the whole window while the
      // reel is between stops.
      for (long stop = nearest - 2; stop <= nearest + 2; stop++) {
        // A stop equal to the current position sits centred on the payline, e.g. tall 6, row 2, at
        // 3.5 and stop 4 give y0 = 3 - 1 - 1 = 1 and y1 = 3.
        float y0 = tall / 2 - (float) (stop - at) * row - row / 2;
        float y1 = y0 + row;
        float top = Math.max(0, y0);
        float bottom = Math.min(tall, y1);
        // Skips stops that are entirely clipped off the window.
        if (bottom - top < 0.01f) {
          continue;
        }
        int symbol = set.symbol(reel, stop);
        // The art stacks its pictures in one vertical strip, so v picks the part of the symbol's
        // cell that survives clipping, e.g. 8 pictures, symbol 2 and half a row cut from the top
        // give v0 = 2.5 / 8.
        float v0 = (symbol + (top - y0) / row) / set.pictures();
        float v1 = (symbol + (bottom - y0) / row) / set.pictures();
        Draw.picture(pose, symbols, x0, top, x0 + row, bottom, 0.04f, 0,
            v0, 1, v1, -1, -1, LightTexture.FULL_BRIGHT);
      }
      if (view != null && view.lands(reel, now)) {
        TableSounds.play(core, SoundEvents.NOTE_BLOCK_HAT.value(), 0.5f, 0.8f + 0.1f * reel);
      }
    }

    // A thin translucent line across the middle row marks the payline, drawn in front of the
    // symbols.
    Draw.fill(pose, buffers.getBuffer(Draw.lit(Draw.WHITE)), 0, tall / 2 - 0.06f, wide,
        tall / 2 + 0.06f, 0.06f, 0x90FFD23A, 0x90FFD23A, LightTexture.FULL_BRIGHT);
    pose.popPose();

    if (view != null) {
      if (!view.pulled) {
        view.pulled = true;
        TableSounds.play(core, SoundEvents.WOODEN_BUTTON_CLICK_ON, 0.6f, 0.7f);
      }
      // The win sound waits until the view reports everything settled, and the cheered flag stops
      // it repeating on later frames.
      if (!view.cheered && view.settled(now)) {
        view.cheered = true;
        if ((view.state.phase() == 2 || view.state.phase() == 3)
            && view.state.win() > 0) {
          // Counts as big when it is a jackpot or at least 20 times the bet, e.g. bet 10 and win
          // 200.
          boolean big = view.state.jackpot() || view.state.win() >= view.state.bet() * 20;
          TableSounds.play(core, big ? SoundEvents.PLAYER_LEVELUP : SoundEvents.EXPERIENCE_ORB_PICKUP,
              big ? 0.8f : 0.6f, big ? 1f : 0.9f);
          if (view.state.jackpot()) {
            TableSounds.play(core, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1, 1);
          }
        }
      }
    }

    if (kind.anchors().containsKey("wheel")) {
      wheel(core, kind.anchor("wheel"), view, now, pose, buffers);
    }

    double pull = 0;
    // The lever swings only for a round where spun is 7 and nothing was nudged.
    if (view != null && view.state.spun() == 7 && view.state.nudged() == 0) {
      double t = view.since(now);
      // The swing rises from 0 to 1 over 0.12 s and falls back to 0 by 0.6 s, e.g. t = 0.36 gives
      // 1 - 0.24 / 0.48 = 0.5 and a tilt of -43 degrees.
      pull = t < 0.12 ? t / 0.12 : t < 0.6 ? 1 - (t - 0.12) / 0.48 : 0;
    }
    pose.pushPose();
    pose.translate(lever[0], lever[1], lever[2]);
    pose.mulPose(Axis.XP.rotationDegrees((float) (-12 - 62 * pull)));
    VertexConsumer brass = buffers.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
    float length = (float) lever[3];
    Draw.box(pose, brass, -0.4f, 0, -0.4f, 0.4f, length, 0.4f, Draw.sprite("brass"), light);
    Draw.box(pose, brass, -1, length, -1, 1, length + 2, 1,
        Draw.sprite("neon_block_red"), LightTexture.FULL_BRIGHT);
    pose.popPose();
  }

  private static void wheel(BlockPos core, double[] at, SlotView view, double now, PoseStack pose,
      MultiBufferSource buffers) {
    // The anchor gives the wheel's corner and radius, and the wall is placed at its centre.
    float r = (float) at[3];
    double round = view == null ? 0 : view.wheel(now);
    pose.pushPose();
    Draw.wall(pose, at[0] + r, at[1] + r, at[2]);
    pose.pushPose();
    pose.translate(r, r, 0);
    // The wheel value is used as degrees, and only this inner pose rotates, so the pointer drawn
    // after the pop stays still.
    pose.mulPose(Axis.ZP.rotationDegrees((float) -(round % 360)));
    Draw.picture(pose, buffers.getBuffer(Draw.lit(WHEEL)), -r, -r, r, r, 0, 0, 0, 1, 1,
        -1, -1, LightTexture.FULL_BRIGHT);
    pose.popPose();
    float p = r * 0.2f;
    Draw.picture(pose, buffers.getBuffer(Draw.lit(POINTER)), r - p, -p * 0.7f, r + p, p * 1.3f,
        0.05f, 0, 0, 1, 1, -1, -1, LightTexture.FULL_BRIGHT);
    pose.popPose();

    if (view == null) {
      return;
    }
    // Counts wedge boundaries passed so a tick sounds on each one
    int passed = (int) Math.floor((round * 100 - 300) / 1700.0);
    // The MIN_VALUE sentinel makes the first frame only record the count, so opening the view does
    // not click.
    if (view.ticked != Integer.MIN_VALUE && passed != view.ticked) {
      TableSounds.play(core, SoundEvents.NOTE_BLOCK_HAT.value(), 0.45f, 1.5f);
    }
    view.ticked = passed;
  }
}
