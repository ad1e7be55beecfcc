package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.primeapi.mod.casino.game.Darts;
import com.primeapi.mod.casino.net.CasinoNet;
import com.primeapi.mod.casino.net.DartsState;
import com.primeapi.mod.casino.station.Place;
import com.primeapi.mod.casino.station.StationBlock;
import com.primeapi.mod.casino.station.StationKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of the dart board: drawing and throwing the dart, the arm that holds it, and the
 * score panel.
 */
final class DartsClient {
  private DartsClient() {}

  /**
   * Station game id this client handles; it has to match the string the shared side uses for the
   * dart board.
   */
  static final String GAME = "dart_board";

  /** The charge that flies true; the gold band of the meter sits around it. */
  static final double STEADY_HAND = 0.55;

  /** Ticks before the next dart is in hand. */
  static final int DART_GAP = 16;

  /** Seconds the arm follows through after a throw. */
  static final double FOLLOW = 0.22;

  /** Seconds the arm takes to raise the dart. */
  static final double RAISE = 1.0 / 4.0;

  // Where the hand holds the dart, in blocks from the eye: side, height and depth.
  private static final double HAND_X = 0.17;
  private static final double HAND_Y = -0.15;
  private static final double HAND_Z = -0.5;

  // The hand's height before the dart is raised.
  private static final double HAND_LOW = -0.7;

  // How far the held dart is turned past facing back, in degrees.
  private static final float DART_TURN = 18.0F;

  private static final int PANEL_W = 300;
  private static final int CRICKET_X = 104;
  private static final int CRICKET_W = 18;

  private static final int GOLD = 0xFFF2D27A;
  private static final int PALE = 0xFFE8E0F0;
  private static final int DIM = 0xFF8C7FA0;
  private static final int PINK = 0xFFFF4FD8;
  private static final int GLASS = 0xD0120A1E;

  // ---- Throwing ---------------------------------------------------------------------------
  private static double drawnFrom = -1;
  /** The sway seed, taken when the draw begins. */
  private static long drawnSeed;

  /**
   * Right-click state from the previous frame, so a draw starts only on the frame the key goes
   * down and not while it is held.
   */
  private static boolean wasDown;

  /** The board I play, found by who it seats and not by where I stand. */
  static Map.Entry<BlockPos, Views.Board> mine() {
    var mc = Minecraft.getInstance();
    if (mc.player == null) {
      return null;
    }
    for (var e : Views.boards()) {
      if (e.getValue().state().plays(mc.player.getUUID())) {
        return e;
      }
    }
    return null;
  }

  /** The board I play, while I stand at it. */
  private static Map.Entry<BlockPos, Views.Board> held() {
    var at = mine();
    return at != null && StanceClient.at(at.getKey()) ? at : null;
  }

  // ---- Ownership, seen the same way on both machines --------------------------------------

  /** Ticks since the state began, counted on from the game time it was told at, plus the partial tick. */
  static float age(Views.Board view, float partial) {
    var mc = Minecraft.getInstance();
    // With no level loaded, no time is counted on from the moment the state was told.
    long now = mc.level == null ? view.told() : mc.level.getGameTime();
    // Example: state at 10 ticks when told at game time 1000, now 1006, partial 0.5 gives 16.5.
    return view.state().since() + (now - view.told()) + partial;
  }

  /**
   * Whether the seat has a dart ready to throw: its turn, not between turns, and the last dart a
   * moment gone.
   */
  static boolean inHand(Views.Board view, int seat) {
    DartsState state = view.state();
    if (seat >= 0
        && state.turn() == seat
        && !state.between()
        && !(age(view, 0) < DART_GAP)) {
      // The bull-up is one dart each; in play it is three a turn.
      if (state.phase() == 0) {
        // A negative bull-up value means this seat has not thrown its bull-up dart yet.
        return state.bullUp()[seat] < 0;
      }
      // Any phase other than 0 or 1 has no dart in hand.
      return state.phase() == 1 && state.darts().size() < 3;
    }
    return false;
  }

  /** A match nobody has thrown in yet, so a left click picks another game. */
  private static boolean untouched(DartsState state) {
    int darts = 0;
    for (int d : state.dartsThrown()) {
      darts += d;
    }
    // Phases 2 and 3 are leg won and match won, so no other game can be picked then even if every
    // count is zero.
    return darts == 0 && state.phase() != 2 && state.phase() != 3;
  }

  /**
   * Keeps clicks at the board from reaching the world. A left click starts again once the match
   * is won, or picks the next game before any dart is thrown.
   */
  static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
    Map.Entry<BlockPos, Views.Board> at = held();
    if (at == null) {
      return;
    }
    // Once at the board, both buttons are cancelled whatever happens next, so clicks never break
    // blocks or use items there.
    event.setCanceled(true);
    event.setSwingHand(false);
    if (!event.isAttack()) {
      return;
    }
    DartsState state = at.getValue().state();
    if (state.phase() == 3) {
      // Action 3 starts again after the match is won.
      PacketDistributor.sendToServer(new CasinoNet.Act(at.getKey(), 3, 0, 0L));
    } else if (untouched(state)) {
      PacketDistributor.sendToServer(
          new CasinoNet.Act(at.getKey(), 2, (state.game() + 1) % 4, 0L));
    }
  }

  /** Starts the draw when right click goes down and throws when it comes up. */
  static void frame() {
    var mc = Minecraft.getInstance();
    Map.Entry<BlockPos, Views.Board> at = held();
    if (at == null || mc.player == null) {
      drawnFrom = -1;
      wasDown = mc.options.keyUse.isDown();
      return;
    }
    Views.Board view = at.getValue();
    DartsState state = view.state();
    int seat = state.seat(mc.player.getUUID());
    boolean down = mc.options.keyUse.isDown() && mc.screen == null;
    double now = SlotView.clock();

    // A draw in progress is dropped as soon as the dart is no longer in hand, such as when the
    // turn passes or the state moves on. Letting go afterwards then sends nothing.
    if (drawnFrom >= 0 && !inHand(view, seat)) {
      drawnFrom = -1;
    } else if (down && !wasDown && drawnFrom < 0 && inHand(view, seat)) {
      drawnFrom = now;
      // The seed is kept here so the sway stays the same for the whole draw, even if the state
      // changes its seed partway through.
      drawnSeed = state.seed();
      // Tells the server a draw began, so other players can see this player charging.
      PacketDistributor.sendToServer(new CasinoNet.Act(at.getKey(), 4, 0, 0L));
    } else if (!down && drawnFrom >= 0) {
      // The draw length is measured on this machine's clock, from press to release.
      double held = now - drawnFrom;
      double[] aim = aim(mc, at.getKey());
      drawnFrom = -1;
      // If the player looks away from the board on release, no throw is sent and the draw is lost.
      // thrownAt is left alone in that case.
      if (aim != null) {
        // Sends where the crosshair met the board and how long the dart was drawn.
        PacketDistributor.sendToServer(
            new CasinoNet.Act(
                at.getKey(), 1, Darts.pack(aim[0], aim[1]), Darts.packThrow(Darts.charge(held), held)));
        // Starts the follow-through and the wait before the next dart on this machine's clock, so
        // there is no need to wait for the server's reply.
        thrownAt = now;
      }
    }
    wasDown = down;
  }

  /**
   * The next target on the way out in a counting-down game, or {@code null} when there is none
   * to call. {@code seat} is {@code -1} for someone not playing.
   */
  static Darts.Hit nextTarget(DartsState state, int seat) {
    if (seat < 0
        || state.phase() != 1
        || !Darts.countsDown(state.game())) {
      return null;
    }
    // In game 1 a seat that has not opened with a double has no target to call.
    if (state.game() == 1 && !state.opened()[seat]) {
      return null;
    }
    // The player whose turn it is has only the darts left this turn; anyone else is planned with a
    // full three.
    int left = state.turn() == seat ? 3 - state.darts().size() : 3;
    return left <= 0 ? null : Darts.nextOut(state.counts()[seat], left);
  }

  /** Where on the board a hit is, in words. */
  private static String where(Darts.Hit hit) {
    // 50 and 25 are checked before times, so the bull values never fall through to a ring
    // description.
    if (hit.number() == 50) {
      return "the red middle";
    }
    if (hit.number() == 25) {
      return "the green ring round the bull";
    }
    return switch (hit.times()) {
      case 2 -> "the thin outer ring of the " + hit.number();
      case 3 -> "the thin inner ring of the " + hit.number();
      default -> "the wide part of the " + hit.number();
    };
  }

  /** Seconds the dart has been drawn back, or {@code -1} when nothing is being drawn. */
  static double drawing() {
    return drawnFrom < 0 ? -1 : SlotView.clock() - drawnFrom;
  }

  /** The millimetres one pixel of the face stands for, read off the board anchor's size. */
  static double mmPerPx(StationKind kind) {
    // 225.5 mm is spread over the board anchor's size in pixels. Example: a 32 px face gives about
    // 7.05 mm per pixel.
    return 225.5 / kind.anchor("board")[3];
  }

  /**
   * Where the crosshair meets the board face, in mm from the middle, or {@code null} when not
   * looking toward it.
   */
  static double[] aim(Minecraft mc, BlockPos core) {
    BlockState block = mc.level.getBlockState(core);
    if (!(block.getBlock() instanceof StationBlock station)) {
      return null;
    }
    Place place = station.place(core, block);
    StationKind kind = station.kind();
    double[] face = kind.anchor("board");
    double mm = mmPerPx(kind);

    Vec3 eye = mc.player.getEyePosition();
    Vec3 look = mc.player.getViewVector(1f);
    // Both points are taken into the station's local frame, so the facing of the block does not
    // matter below.
    double[] e = place.local(eye.x, eye.y, eye.z);
    double[] f = place.local(eye.x + look.x, eye.y + look.y, eye.z + look.z);
    double dx = f[0] - e[0], dy = f[1] - e[1], dz = f[2] - e[2];
    double plane = face[2] / 16.0;
    // Looking along or away from the local z direction never meets the face, and this also avoids
    // dividing by nearly zero.
    if (dz <= 1.0e-4) {
      return null;
    }
    // Ray parameter where eye plus t times direction reaches the face plane; the plane depth is in
    // pixels, divided by 16 to get blocks.
    double t = (plane - e[2]) / dz;
    double hx = e[0] + dx * t, hy = e[1] + dy * t;

    // Blocks to px to mm.
    return new double[] {
      -(hx - face[0] / 16.0) * 16 * mm, (hy - face[1] / 16.0) * 16 * mm
    };
  }

  /** Where my dart would land right now, sway included; {@code null} when it is not mine to throw. */
  static double[] ring(BlockPos core) {
    var mc = Minecraft.getInstance();
    Map.Entry<BlockPos, Views.Board> at = held();
    if (at == null || !at.getKey().equals(core) || mc.player == null) {
      return null;
    }
    if (!inHand(
        at.getValue(), at.getValue().state().seat(mc.player.getUUID()))) {
      return null;
    }
    double[] aim = aim(mc, core);
    if (aim == null) {
      return null;
    }
    double held = drawing();
    if (held < 0) {
      // With no draw under way the ring sits right on the aim, without sway.
      return aim;
    }
    // The sway follows the seed taken when the draw began.
    double[] sway = Darts.sway(drawnSeed, held, at.getValue().state().tipsy());
    return new double[] {aim[0] + sway[0], aim[1] + sway[1]};
  }

  /** How far over or under the aim the dart would land, in mm, from how it is drawn. */
  static double drop() {
    double held = drawing();
    // Example: charge 0.65 lands (0.65 - 0.55) * 260 = 26 mm off the aim; at the steady charge it
    // is 0.
    return held < 0 ? 0 : (Darts.charge(held) - STEADY_HAND) * 260;
  }

  // ---- The throwing arm ----------------------------------------------------------------

  /** How a player holds a dart, worked out from the shared state. */
  record Hold(int seat, float drawn, float sinceThrow, boolean dart) {}

  /**
   * Whether this player is throwing at a board, and how; {@code null} when not, or when it is me
   * and I have stepped away from the board.
   */
  static Hold holding(Player player) {
    var mc = Minecraft.getInstance();
    for (var e : Views.boards()) {
      Views.Board view = e.getValue();
      DartsState state = view.state();
      int seat = state.seat(player.getUUID());
      // Only the seat whose turn it is holds a dart, and never after the leg or match is won.
      if (seat < 0 || state.turn() != seat || state.phase() == 2 || state.phase() == 3) {
        continue;
      }
      // Ticks to seconds, at 20 ticks a second.
      float since = age(view, 0) / 20f;
      boolean own = player == mc.player;
      // Stepping away from the board hides my arm, even though the turn is still mine.
      if (own && !StanceClient.at(e.getKey())) {
        return null;
      }
      // My own draw is measured here; others come from the shared state.
      double drawn = own
          ? drawing()
          : state.charging() < 0 ? -1 : state.charging() / 20.0;
      // My own throw time comes from my clock, so the follow-through starts right away instead of
      // waiting for the state to reset its age.
      if (own && thrownAt >= 0 && SlotView.clock() - thrownAt < since) {
        since = (float) (SlotView.clock() - thrownAt);
      }
      // The dart stays hidden through my follow-through, even if the state already says a dart is
      // in hand.
      return new Hold(seat, drawn < 0 ? 0 : (float) Darts.charge(drawn), since, inHand(view, seat) && !(own && thrownAt >= 0 && SlotView.clock() - thrownAt < FOLLOW));
    }
    return null;
  }

  /** When my last throw was sent, or {@code -1}. */
  private static double thrownAt = -1;

  static void tick() {
    // Stepping away forgets my throw time, so coming back does not replay a follow-through.
    if (held() == null) {
      thrownAt = -1;
    }
  }

  /** Forgets every timing anchor. */
  static void reset() {
    drawnFrom = -1;
    thrownAt = -1;
    wasDown = false;
  }

  /**
   * Draws the throwing arm, and the dart while one is in hand, in place of the vanilla hand.
   */
  static void hand(RenderHandEvent event) {
    var mc = Minecraft.getInstance();
    var player = mc.player;
    // The vanilla hand is cancelled for both hands every frame, even when no arm gets drawn below.
    event.setCanceled(true);
    if (event.getHand() != InteractionHand.MAIN_HAND || player == null) {
      return;
    }
    if (!(mc.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer)) {
      return;
    }

    Hold hold = holding(player);
    if (hold == null) {
      return;
    }
    double sinceThrow = hold.sinceThrow();
    // The dart rises for RAISE seconds, starting 0.8 s after the state began.
    float up =
        hold.dart() ? (float) Mth.clamp((sinceThrow - 0.8) / RAISE, 0, 1) : 0;
    float follow = !hold.dart() && sinceThrow < FOLLOW ? (float) (sinceThrow / FOLLOW) : 0;
    float drawn = hold.dart() ? hold.drawn() : 0;
    // Eased rise; the hand also pulls back as the dart is drawn.
    float rise = up * up * (3 - 2 * up);
    double hx = HAND_X + 0.02 * drawn, hy = HAND_LOW + (HAND_Y - HAND_LOW) * rise + 0.04 * drawn, hz = HAND_Z + 0.11 * drawn;
    if (follow > 0) {
      // Follow-through: the hand reaches forward after the dart has left.
      float f = 1 - (1 - follow) * (1 - follow);
      hx = Mth.lerp(f, HAND_X, 0.08);
      // In the last 40% of the follow-through the hand also drops away.
      hy = Mth.lerp(f, HAND_Y, -0.1) - 0.5 * Math.max(0, follow - 0.6f);
      hz = Mth.lerp(f, HAND_Z, -0.72);
    } else if (!hold.dart()) {
      // With no dart and no follow-through there is nothing to draw, although the vanilla hand was
      // still cancelled.
      return;
    }

    PoseStack pose = event.getPoseStack();
    float partial = event.getPartialTick();
    MultiBufferSource buffers = event.getMultiBufferSource();
    int light = event.getPackedLight();
    pose.pushPose();
    // Undo the hand's bob so the arm holds still.
    pose.mulPose(Axis.YP.rotationDegrees(-(player.getViewYRot(partial) - Mth.lerp(partial, player.yBobO, player.yBob)) * 0.1f));
    pose.mulPose(Axis.XP.rotationDegrees(-(player.getViewXRot(partial) - Mth.lerp(partial, player.xBobO, player.xBob)) * 0.1f));
    // From here on units are pixels, 1/16 block, matching the shoulder and hand points below.
    pose.scale(1f / 16, 1f / 16, 1f / 16);

    boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
    // The shoulder point is fixed in pixel units; the hand end was computed in blocks and is
    // turned into pixels on the next line.
    double[] shoulder = {9.28, -14.4, 1.92};
    double[] end = {hx * 16, hy * 16, hz * 16};
    BarPose.arm(pose, buffers, light, renderer, player, -1, slim, shoulder, end);
    if (hold.dart()) {
      pose.pushPose();
      // The dart sits in the hand at the end of the arm.
      pose.translate(end[0] - 0.3, end[1] + 0.6, end[2] - 0.2);
      pose.mulPose(Axis.YP.rotationDegrees(180 + DART_TURN));
      pose.scale(1.4f, 1.4f, 1.4f);
      pose.translate(0, 0, DartsPainter.GRIP);
      DartsPainter.dart(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS)),
                Draw.sprite("wheel_steel"), Draw.sprite("brass"), DartsPainter.flight(hold.seat()), light);
      pose.popPose();
    }
    pose.popPose();
  }

  // ---- The panel -------------------------------------------------------------------------

  static void draw(GuiGraphics g) {
    Map.Entry<BlockPos, Views.Board> at = held();
    var mc = Minecraft.getInstance();
    if (at == null || mc.player == null || mc.options.hideGui) {
      return;
    }
    DartsState state = at.getValue().state();
    Font font = mc.font;
    int w = g.guiWidth(), h = g.guiHeight();
    // The panel is centred horizontally, 6 px from the top.
    int x0 = (w - PANEL_W) / 2, y0 = 6;
    boolean cricket = state.game() == 2;
    boolean counting = Darts.countsDown(state.game());
    int players = state.playing();
    int rowH = 11;
    int top = y0 + 4;
    // Rows: one per player, plus the header, the darts line and the said line, and one more for
    // the cricket number header.
    int rows = players + 3 + (cricket ? 1 : 0);
    // A gold border drawn one pixel outside the glass fill.
    g.fill(x0 - 1, y0 - 1, x0 + PANEL_W + 1, y0 + 8 + rows * rowH + 1, 0xFFC9A227);
    g.fill(x0, y0, x0 + PANEL_W, y0 + 8 + rows * rowH, GLASS);

    g.drawString(font, Darts.name(state.game()), x0 + 6, top, PINK, false);
    String s = switch (state.phase()) {
      case 0 -> "Bull-up for the first throw";
      case 2 -> "Leg won";
      case 3 -> players > 1 ? "Match won" : "Finished";
      default ->
          (players > 1 ? "Leg " + leg(state) + "   " : "")
              + "Round "
              + state.round()
              + "   Dart "
              + Math.min(3, state.darts().size() + 1)
              + " of 3";
    };
    String where = s;
    g.drawString(font, where, x0 + PANEL_W - 6 - font.width(where), top, DIM, false);

    int y = top + rowH;
    if (cricket) {
      for (int k = 0; k < Darts.CRICKET_NUMBERS.length; k++) {
        String n = Darts.CRICKET_NUMBERS[k] == 25 ? "B" : String.valueOf(Darts.CRICKET_NUMBERS[k]);
        g.drawString(font, n, x0 + CRICKET_X + k * CRICKET_W + (CRICKET_W - font.width(n)) / 2, y, DIM, false);
      }
      y += rowH;
    }
    for (int i = 0; i < 4; i++) {
      if (state.players()[i] == null) {
        continue;
      }
      // The turn marker is only shown during the bull-up and in play.
      boolean turn = state.turn() == i && (state.phase() == 1 || state.phase() == 0);
      int color = state.winner() == i ? GOLD : turn ? GOLD : PALE;
      String name = (turn ? "> " : "  ") + state.names()[i];
      g.drawString(font, font.plainSubstrByWidth(name, cricket ? 96 : 120), x0 + 6, y, color, false);
      if (players > 1) {
        // Filled and hollow dots for legs won, out of two; the max keeps the repeat count from
        // going negative past two.
        String legs = "●".repeat(state.legs()[i]) + "○".repeat(Math.max(0, 2 - state.legs()[i]));
        g.drawString(
            font,
            legs,
            x0 + (cricket ? 82 : 128),
            y,
            PINK,
            false);
      }

      String right;
      if (state.phase() == 0) {
        // In the bull-up the value shown is the dart's distance from the middle, rounded to whole
        // mm.
        right = state.bullUp()[i] < 0 ? "to throw" : Math.round(state.bullUp()[i]) + " mm";
      } else if (cricket) {
        for (int k = 0; k < Darts.CRICKET_NUMBERS.length; k++) {
          String m = switch (state.marks()[i][k]) {
            case 1 -> "/";
            case 2 -> "X";
            // Three or more marks count as closed; more than three shows nothing but still turns
            // gold.
            case 3 -> "⊗";
            default -> "";
          };
          g.drawString(font, m, x0 + CRICKET_X + k * CRICKET_W + (CRICKET_W - font.width(m)) / 2, y, state.marks()[i][k] >= 3 ? GOLD : PALE, false);
        }
        right = String.valueOf(state.counts()[i]);
      } else if (counting) {
        right = (state.game() == 1 && !state.opened()[i] ? "not in  " : "") + state.counts()[i];
      } else {
        right =
            state.counts()[i] > 21
                ? "Done"
                : state.counts()[i] == 21 ? "Bull" : "On " + state.counts()[i];
      }
      g.drawString(font, right, x0 + PANEL_W - 6 - font.width(right), y, color, false);
      // The average is shown only in counting-down games and only once the seat has thrown, so
      // there is no empty average.
      if (!cricket && state.phase() != 0 && state.dartsThrown()[i] > 0 && counting) {
        String avg = String.format(Locale.ROOT, "%.1f", state.average(i));
        g.drawString(font, avg, x0 + PANEL_W - 52 - font.width(avg), y, DIM, false);
      }
      y += rowH;
    }
    if (state.phase() == 1 || state.phase() == 2) {
      StringBuilder darts = new StringBuilder();
      for (DartsState.Dart d : state.darts()) {
        darts.append(d.hit().shortSaid()).append("   ");
      }
      if (counting && !state.darts().isEmpty()) {
        darts.append("= ")
              .append(Math.max(0, state.turnStart() - state.counts()[state.turn()]));
      }
      g.drawString(font, darts.toString().trim(), x0 + 6, y, PALE, false);
      // Offer a way out only when one exists.
      if (counting && state.phase() == 1 && state.opened()[state.turn()]) {
        List<String> out = Darts.checkout(state.counts()[state.turn()], 3 - state.darts().size());
        if (!out.isEmpty()) {
          String way = "Out: " + String.join(" ", out);
          g.drawString(font, way, x0 + PANEL_W - 6 - font.width(way), y, GOLD, false);
        }
      }
    }
    y += rowH;
    String said = state.said();
    if (!said.isEmpty()) {
      g.drawString(font, font.plainSubstrByWidth(said, PANEL_W - 12), x0 + 6, y, DIM, false);
    }

    double held = drawing();
    if (held >= 0) {
      meter(g, Darts.charge(held));
    }
    int me = state.seat(mc.player.getUUID());
    boolean mine = inHand(at.getValue(), me);
    String keys;
    if (state.phase() == 3) {
      // Players here is the number seated; with one it reads as a solo game.
      keys = "Left click: " + (players > 1 ? "a new match" : "play again") + "     Sneak: step away";
    } else if (mine && held < 0) {
      keys =
          (state.phase() == 0 ? "Throw for the bull: " : "")
              + "hold right click to draw the dart back, let go to throw"
              + "     Sneak: step away";
    } else if (mine) {
      keys = "Let go in the gold to fly true";
    } else if (state.turn() != me && state.players()[state.turn()] != null) {
      keys = "Waiting for " + state.names()[state.turn()] + "     Sneak: step away";
    } else {
      keys = "Sneak: step away";
    }
    g.drawString(font, keys, (w - font.width(keys)) / 2, h - 30, PALE, true);
    if (untouched(state)) {
      String change = "Left click: play " + Darts.name((state.game() + 1) % 4) + " instead";
      g.drawString(font, change, (w - font.width(change)) / 2, h - 18, DIM, true);
    }

    help(g, state, me);
  }

  /**
   * How to play, and where the next dart needs to go.
   */
  private static void help(GuiGraphics g, DartsState state, int me) {
    List<String> lines = new ArrayList<>();
    // Before the first dart and during the bull-up, all the rules are shown.
    boolean full = untouched(state) || state.phase() == 0;
    String game = Darts.name(state.game());
    if (full) {
      lines.add("How to play " + game);
      switch (state.game()) {
        case 0, 1 -> {
          lines.add("Every dart is taken off your score. Get it to exactly 0.");
          if (state.game() == 1) {
            lines.add("Your score only starts once you hit a double.");
          }
          lines.add("Your last dart must be a double or the bull.");
          lines.add(
              "Going below 0, to 1, or to 0 without a double is a bust: your turn ends and your score goes back.");
        }
        case 2 -> {
          lines.add("Only 15 to 20 and the bull count.");
          lines.add("Hit a number 3 times to close it: a double counts twice, a treble three times.");
          lines.add(
              "Hits on a number you closed score its points while someone else still has it open.");
          lines.add("Close them all without being behind on points to win.");
        }
        default -> {
          lines.add("Hit 1, then 2, and on round to 20, then the bull.");
          lines.add("Doubles and trebles count as one hit.");
        }
      }
      lines.add(
          "The board: the thin outer ring is double, the thin inner ring treble; the middle is 50, the ring round it 25.");
      lines.add(
          "Throw: hold right click to draw the dart back. The pink ring is where it lands; the small mark under or over it is how high.");
      lines.add("Let go while the meter is in the gold.");
      if (state.playing() > 1) {
        lines.add("Bull-up: one dart each, nearest the middle throws first. Three darts a turn; first to 2 legs wins.");
      }
    } else if (state.phase() == 1 && me >= 0) {
      int count = state.counts()[me];
      switch (state.game()) {
        case 0, 1 -> {
          if (state.game() == 1 && !state.opened()[me]) {
            lines.add("Hit a double to start your score.");
          } else if (count <= 170 && !Darts.checkout(count, 3).isEmpty()) {
            lines.add("You need " + count + ": finish on a double or the bull.");
          } else {
            lines.add("You need " + count + ". Trebles score most: treble 20 is 60.");
          }
          Darts.Hit next = nextTarget(state, me);
          if (next != null) {
            lines.add("Next: " + next.said() + ", " + where(next)
                    + (state.turn() == me ? ". It's lit on the board." : "."));
          }
          lines.add("Below 0, to 1, or to 0 without a double is a bust.");
        }
        case 2 -> {
          StringBuilder open = new StringBuilder();
          for (int k = 0; k < Darts.CRICKET_NUMBERS.length; k++) {
            if (state.marks()[me][k] < 3) {
              open.append(open.isEmpty() ? "" : ", ")
                  .append(
                      Darts.CRICKET_NUMBERS[k] == 25
                          ? "bull"
                          : Darts.CRICKET_NUMBERS[k]);
            }
          }
          lines.add(
              open.isEmpty()
                  ? "All closed: stay ahead on points."
                  : "Still to close: " + open + ".");
          lines.add("Three hits close a number; then it scores while others have it open.");
        }
        default ->
            lines.add(
                count > 21
                    ? "Done!"
                    : "Next: " + (count == 21 ? "the bull" : String.valueOf(count)) + ".");
      }
    }
    if (lines.isEmpty()) {
      return;
    }
    // In the full rules the first line becomes the title; otherwise the game name is the title.
    if (full) {
      HowToPlay.draw(g, lines.get(0), lines.subList(1, lines.size()).toArray(new String[0]));
    } else {
      HowToPlay.draw(g, game, lines.toArray(new String[0]));
    }
  }

  private static int leg(DartsState state) {
    // Legs start at 1, so the number shown is the leg now being played: legs won so far plus one.
    int leg = 1;
    for (int l : state.legs()) {
      leg += l;
    }
    return leg;
  }

  /** The draw meter beside the crosshair, gold where the dart flies true. */
  private static void meter(GuiGraphics g, double strength) {
    int cx = g.guiWidth() / 2 + g.guiWidth() / 5, cy = g.guiHeight() / 2, tall = 90;
    int top = cy - tall / 2;
    g.fill(cx - 1, top - 1, cx + 9, top + tall + 1, 0xFF000000);
    g.fill(cx, top, cx + 8, top + tall, 0xFF2A1A40);
    // The gold band covers a charge 0.04 either side of STEADY_HAND, the same tolerance used to
    // colour the fill below. The meter fills from the bottom up.
    int band0 = top + tall - (int) Math.round((STEADY_HAND + 0.04) * tall);
    int band1 = top + tall - (int) Math.round((STEADY_HAND - 0.04) * tall);
    g.fill(cx, band0, cx + 8, band1, 0xFF6A5A20);
    int level = top + tall - (int) Mth.clamp(strength * tall, 0, tall);
    boolean flies = Math.abs(strength - STEADY_HAND) <= 0.04;
    g.fill(cx, level, cx + 8, top + tall, flies ? GOLD : PINK);
    g.fill(cx - 3, level - 1, cx + 11, level + 1, 0xFFFFFFFF);
  }
}
