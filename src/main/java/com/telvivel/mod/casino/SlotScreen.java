/*
 * Runs the seated player's slot-machine screen: the bet stepper, the main spin, nudge, collect and
 * jackpot-spin button, an auto-play toggle, hold and nudge buttons placed under each reel, and a
 * pay card. Each frame lay() reads the SlotState from the seat's SlotView, resets the advised play
 * when the round sequence changes, and builds buttons whose actions send numbered actions through
 * CasinoClient. paint() then draws the bet, the balance, the jackpot banners and win splashes from
 * the same state. Both methods and the space key share play() to decide which action the main
 * button sends.
 */
package com.telvivel.mod.casino;

import com.primeapi.mod.casino.game.PrimeWheel;
import com.primeapi.mod.casino.game.TripleCrown;
import com.primeapi.mod.casino.net.SlotState;
import com.primeapi.mod.casino.station.Place;
import com.primeapi.mod.casino.station.StationKind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;

final class SlotScreen extends PlayScreen {
  private final ReelSet set = ReelSet.of(CasinoClient.kind().game());
  /**
   * The pay card is built once from the reel set, in one of two layouts depending on whether the
   * machine has a wheel.
   */
  private final List<Pays> card = card(set);
  /**
   * Bit mask of held reels, one bit per reel, so 7 means all three are held.
   */
  private int held;
  private int step;
  /**
   * The advised play, where a value below 7 is a hold mask, 7 means keep or collect, and 8 or more
   * is a nudge code.
   */
  private int advised = 7;
  private boolean chosen;
  private boolean cardUp;
  /**
   * Round sequence last seen, so the advice is worked out again only when a new round arrives.
   */
  private int seq = Integer.MIN_VALUE;
  /**
   * The shown balance, where -1 marks it as not yet read.
   */
  private long balance = -1;

  private boolean auto;
  private int autoSeq = Integer.MIN_VALUE;
  private int autoFrom = Integer.MIN_VALUE;
  /**
   * Time the reels were first seen settled while auto-play is waiting, or -1 when not waiting.
   */
  private double settledAt = -1;

  private static List<Pays> card(ReelSet set) {
    List<Pays> out = new ArrayList<>();
    if (set.wheel()) {
      for (int symbol : new int[] {6, 5}) {
        out.add(three(symbol, PrimeWheel.pays(symbol, symbol, symbol)));
      }
      out.add(new Pays(new int[] {6, 5, 6},
          "any three sevens: " + PrimeWheel.pays(6, 5, 5) + " times"));
      for (int symbol : new int[] {4, 3, 2, 1}) {
        out.add(three(symbol, PrimeWheel.pays(symbol, symbol, symbol)));
      }
      out.add(new Pays(new int[] {2, 3, 4},
          "any three bars: " + PrimeWheel.pays(2, 3, 4) + " times"));
      out.add(new Pays(new int[] {1, 1},
          "pay " + PrimeWheel.pays(1, 1, 0) + " times"));
      out.add(new Pays(new int[] {1}, PrimeWheel.pays(1, 0, 0) == 1
          ? "gives your bet back" : "pays"));
      // Finds the lowest and highest multipliers across all wedges for the summary line.
      int least = Integer.MAX_VALUE;
      int most = 0;
      for (int wedge = 0; wedge < PrimeWheel.wedges(); wedge++) {
        least = Math.min(least, PrimeWheel.wedge(wedge));
        most = Math.max(most, PrimeWheel.wedge(wedge));
      }
      out.add(new Pays(new int[] {7}, "on the third reel spins the wheel:"));
      out.add(new Pays(new int[0], least + " to " + most + " times, or 25 on its gold slice"));
      out.add(new Pays(new int[0], "A 7 on the first reel makes the gold slice the JACKPOT"));
      return out;
    }
    for (int symbol : new int[] {6, 5, 4, 3, 2, 1}) {
      out.add(three(symbol, TripleCrown.pays(symbol, symbol, symbol)));
      if (symbol == 6) {
        out.add(new Pays(new int[0], "and earn a JACKPOT SPIN:"));
        out.add(new Pays(new int[] {6}, "anywhere on its line wins the JACKPOT"));
      }
    }
    out.add(new Pays(new int[] {2, 3, 4}, "any three bars: " + TripleCrown.pays(2, 3, 4) + " times"));
    return out;
  }

  private static Pays three(int symbol, int times) {
    return new Pays(new int[] {symbol, symbol, symbol}, "pay " + times + " times");
  }

  private record Pays(int[] symbols, String worth) {}

  private SlotView view() {
    return CasinoClient.seated() ? Views.slot(CasinoClient.core()) : null;
  }

  private long bet(SlotState state) {
    // Clamps the step to the last entry in case the state offers fewer bet steps than the stored
    // index.
    return state.steps()[Math.min(step, state.steps().length - 1)];
  }

  private float[] under(int reel) {
    StationKind kind = CasinoClient.kind();
    Place place = CasinoClient.place();
    double[] window = kind.anchor("window");
    double[] reels = kind.anchor("reels");
    // Repeats the reel layout from the world renderer but counts reels from the window's right
    // edge, because the viewer faces the machine.
    double margin = (window[2] - window[0] - (3 * reels[0] + 2 * reels[1])) / 2;
    double x = window[2] - margin - reel * (reels[0] + reels[1]) - reels[0] / 2;
    // Anchor values are divided by 16 to turn them into block units before the seat place maps
    // them to a world point.
    double[] at = place.point(x / 16, window[1] / 16, window[4] / 16);
    return SeatCamera.onScreen(at[0], at[1], at[2], width, height);
  }

  /**
   * Maps the screen state to an action: 0 starts a new spin while the reels are locked, 1 spins
   * again with the holds, 2 takes the advised nudge, and 3 keeps or collects, including when the
   * player left all three reels held.
   */
  private int play(boolean open) {
    if (!open) {
      return 0;
    }
    if (!chosen && advised >= 8) {
      return 2;
    }
    if (!chosen && advised == 7) {
      return 3;
    }
    return held == 7 ? 3 : 1;
  }

  private void press(SlotState state, boolean open) {
    switch (play(open)) {
      case 1 -> CasinoClient.act(2, held, 0L);
      case 2 -> CasinoClient.act(3, TripleCrown.nudgedReel(advised),
          TripleCrown.nudgedStep(advised));
      case 3 -> CasinoClient.act(4, 0L, 0L);
      // A new spin sends the bet chosen by the stepper.
      default -> CasinoClient.act(1, bet(state), 0L);
    }
  }

  @Override
  void lay() {
    SlotView view = view();
    if (view == null || view.state == null) {
      return;
    }
    SlotState state = view.state;
    double now = SlotView.clock();
    boolean settled = view.settled(now);

    // A new round resets the advice, and on a reel-only machine in phase 1 it asks TripleCrown for
    // the best play on the shown stops.
    if (state.seq() != seq) {
      seq = state.seq();
      advised = !set.wheel() && state.phase() == 1
          ? TripleCrown.best(state.stops()) : 7;
      held = advised < 7 ? advised : 0;
      chosen = false;
    }
    // The balance refreshes only once the reels have settled, so it does not change before the
    // result is shown.
    if (settled || balance < 0) {
      balance = state.balance();
    }

    boolean open = state.phase() == 1 && settled;
    boolean awaiting = view.awaitingJackpotSpin(set.wheel());
    // While a jackpot spin is awaited the pot is captured every frame, so paint can show the value
    // from before the spin pays it out.
    if (awaiting) {
      view.potBefore = CasinoClient.jackpot();
    }

    if (set.wheel()) {
      // The camera is pointed at the wheel, taking position, yaw and two extra values from the
      // "wheel_view" anchor.
      double[] to = CasinoClient.kind().anchor("wheel_view");
      double[] at = CasinoClient.place().point(to[0] / 16, to[1] / 16, to[2] / 16);
      SeatCamera.glance(new Vec3(at[0], at[1], at[2]), CasinoClient.place().yaw(to[3]),
          (float) to[4], (float) to[5], view.wheelWatched(now));
    }

    int mid = width / 2;
    int base = height - 34;
    Button less = button(mid - 150, base + 3, 16, 16, "-",
        () -> step = Math.max(0, step - 1));
    Button more = button(mid - 72, base + 3, 16, 16, "+",
        () -> step = Math.min(state.steps().length - 1, step + 1));
    less.enabled = settled && step > 0;
    more.enabled = settled && step < state.steps().length - 1;

    String label = switch (play(open)) {
      case 1 -> "SPIN AGAIN";
      case 2 -> "NUDGE";
      case 3 -> state.win() > 0 ? "COLLECT " + money(state.win()) : "KEEP";
      default -> "SPIN " + money(bet(state));
    };
    Button main = button(mid - 55, base, 110, 22, awaiting ? "JACKPOT SPIN" : label,
        () -> press(state, open));
    // The main button is disabled while the jackpot spin is awaited, and its label says so.
    main.enabled = settled && !awaiting;
    main.lit = settled && !awaiting;

    button(mid + 60, base + 3, 46, 16, "AUTO", () -> {
      auto = !auto;
      // Toggling auto-play records the current round, so a jackpot already on screen does not stop
      // it at once.
      autoFrom = state.seq();
    }).lit = auto;

    if (!settled) {
      settledAt = -1;
    }
    if (auto && settled && !awaiting) {
      // Auto-play stops on a jackpot in a later round, or when a fresh spin is due and the balance
      // is below the bet.
      if (state.jackpot() && state.seq() != autoFrom || play(open) == 0 && balance < bet(state)) {
        auto = false;
      } else if (state.seq() != autoSeq) {
        // Each settled round is pressed once, after a 0.8 s pause, and autoSeq blocks a second
        // press in the same round.
        if (settledAt < 0) {
          settledAt = now;
        }
        if (now - settledAt >= 0.8) {
          autoSeq = state.seq();
          settledAt = -1;
          press(state, open);
        }
      }
    }

    button(12, height - 26, 40, 16, "Pays", () -> cardUp = !cardUp).lit = cardUp;

    if (!open) {
      return;
    }

    for (int reel = 0; reel < 3; reel++) {
      float[] at = under(reel);
      if (at == null) {
        continue;
      }
      int x = Math.round(at[0]);
      int y = Math.round(at[1]) + 5;
      // A copy of the loop index for the lambdas to capture.
      int n = reel;
      button(x - 20, y, 40, 14, "HOLD",
          () -> {
            // Toggles this reel's hold bit and marks the play as the player's own choice, which
            // turns off the advice lights.
            held ^= 1 << n;
            chosen = true;
          }).lit = (held >> reel & 1) != 0 && (chosen || advised < 7);
      button(x - 20, y + 16, 19, 12, "\u25B2",
          () -> CasinoClient.act(3, n, -1L)).lit = !chosen
              && advised == TripleCrown.nudge(reel, -1);
      button(x + 1, y + 16, 19, 12, "\u25BC",
          () -> CasinoClient.act(3, n, 1L)).lit = !chosen
              && advised == TripleCrown.nudge(reel, 1);
    }
  }

  private void plate(GuiGraphics g, int x, int y, String[] lines, int[] colors) {
    int wide = 0;
    for (String line : lines) {
      wide = Math.max(wide, font.width(line));
    }
    // A gold border is filled first and a dark inner panel is inset by one pixel, each line taking
    // 11 pixels.
    g.fill(x, y, x + wide + 12, y + lines.length * 11 + 10, tint(0xFFD23A, 220));
    g.fill(x + 1, y + 1, x + wide + 11, y + lines.length * 11 + 9, tint(0x150A22, 220));
    for (int i = 0; i < lines.length; i++) {
      // Lines beyond the colour array reuse the last colour.
      words(g, lines[i], x + 6, y + 6 + i * 11, colors[Math.min(i, colors.length - 1)]);
    }
  }

  @Override
  void paint(GuiGraphics g, int mx, int my) {
    SlotView view = view();
    if (view == null || view.state == null) {
      return;
    }
    SlotState state = view.state;
    double now = SlotView.clock();
    int mid = width / 2;
    int base = height - 34;

    centered(g, money(bet(state)), mid - 103, base + 7, 0xFFF0B0);
    centered(g, "BET", mid - 103, base - 8, 0xFFD23A);
    words(g, "BALANCE", 60, height - 34, 0xFFD23A);
    // The balance is clamped at zero so the -1 sentinel is never shown.
    words(g, money(Math.max(0, balance)), 60, height - 22, 0xFFF0B0);

    boolean settled = view.settled(now);
    if (state.phase() == 1 && settled) {
      plate(g, 8, 8, new String[] {
          "ONE MORE GO, FREE", "Hold reels and spin the rest,", "or nudge one reel a step.",
          "The lights show the best play." },
          new int[] {0xFFD23A, 0xFFFFFF, 0xFFFFFF, 0xFFF0B0});
    }

    if (set.wheel()) {
      // The wheel banner reads as live only while the wheel result exists, the camera is watching
      // it and the stops qualify.
      boolean live = state.wheel() >= 0 && view.wheelWatched(now) && PrimeWheel.live(state.stops());
      potPlate(g, (live ? "THE JACKPOT IS LIVE  " : "JACKPOT ") + money(CasinoClient.jackpot()), live);
    } else {
      boolean spinning = state.phase() == 3 && !settled;
      if (view.awaitingJackpotSpin(false) && settled || spinning) {
        // Prefers the pot captured before the jackpot spin, and falls back to the current pot if
        // none was captured.
        long pot = view.potBefore > 0 ? view.potBefore : CasinoClient.jackpot();
        potPlate(g, (spinning ? "JACKPOT SPIN  " : "THREE CROWNS!  JACKPOT SPIN FOR ")
            + money(pot), spinning);
        centered(g, "A CROWN ON THE LINE WINS IT", mid, 26, 0xFFF0B0);
      } else if (state.phase() == 3 && !state.jackpot()
          && view.rested(now) < 3.5) {
        potPlate(g, "NO CROWN THIS TIME", false);
      }
    }

    // The win splash lasts 3.5 seconds after rest and sits higher on wheel machines.
    if ((state.phase() == 2 || state.phase() == 3)
        && settled && state.win() > 0 && view.rested(now) < 3.5) {
      g.pose().pushPose();
      g.pose().translate(mid, height * (set.wheel() ? 0.3f : 0.2f), 0);
      g.pose().scale(2.5f, 2.5f, 1);
      if (state.jackpot()) {
        centered(g, "JACKPOT!", 0, -12, 0xFFFFFF);
      }
      centered(g, "+" + money(state.win()), 0, 0, 0xFFD23A);
      g.pose().popPose();
    }

    if (cardUp) {
      card(g);
    }
  }

  private void potPlate(GuiGraphics g, String text, boolean live) {
    int mid = width / 2;
    int half = font.width(text) / 2 + 6;
    g.fill(mid - half, 6, mid + half, 22, tint(live ? 0xFFFFFF : 0xFFD23A, 220));
    g.fill(mid - half + 1, 7, mid + half - 1, 21, tint(0x150A22, 220));
    centered(g, text, mid, 10, live ? 0xFFFFFF : 0xFFD23A);
  }

  private void card(GuiGraphics g) {
    int wide = 0;
    for (Pays line : card) {
      // Each row is as wide as its icons at 13 pixels each, plus 6, plus its text, and the card
      // takes the widest row.
      wide = Math.max(wide, line.symbols().length * 13 + 6 + font.width(line.worth()));
    }
    int w = wide + 14;
    int h = card.size() * 14 + 10;
    int x = 12;
    int y = height - 32 - h;
    g.fill(x, y, x + w, y + h, tint(0xFFD23A, 235));
    g.fill(x + 1, y + 1, x + w - 1, y + h - 1, tint(0x150A22, 235));
    for (int row = 0; row < card.size(); row++) {
      Pays line = card.get(row);
      int top = y + 6 + row * 14;
      for (int n = 0; n < line.symbols().length; n++) {
        // Each picture is a 32 by 32 cell in a strip that is 32 times the picture count tall, so v
        // = symbol * 32 selects it.
        g.blit(set.art(), x + 6 + n * 13, top, 12, 12, 0f, line.symbols()[n] * 32, 32, 32,
            32, 32 * set.pictures());
      }
      // Text follows the icons with a 4 pixel gap, or starts at the margin on rows without icons.
      words(g, line.worth(), x + 6 + line.symbols().length * 13
          + (line.symbols().length > 0 ? 4 : 0), top + 2, 0xFFF0B0);
    }
  }

  @Override
  public boolean keyPressed(int key, int scan, int modifiers) {
    SlotView view = view();
    // Space does what the main button does, with the same settled and not-awaiting conditions.
    // Since settling is already checked, phase 1 alone stands for the open flag.
    if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE && view != null && view.state != null
        && view.settled(SlotView.clock()) && !view.awaitingJackpotSpin(set.wheel())) {
      press(view.state, view.state.phase() == 1);
      return true;
    }
    return super.keyPressed(key, scan, modifiers);
  }
}
