package com.telvivel.mod.casino;

import com.primeapi.mod.casino.game.AnomalyRift;
import com.primeapi.mod.casino.game.GuardiansHoard;
import com.primeapi.mod.casino.game.Machine;
import com.primeapi.mod.casino.game.VolcanicForge;
import com.primeapi.mod.casino.net.MachineState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * The machines' controls: a step of the bet, a spin, auto, and the pay card.
 */
final class MachineScreen extends PlayScreen {

   private final Machine machine = Machine.of(CasinoClient.kind().game());
   /** Index into the server's step ladder. */
   private int step;
   /** Whether the paytable is open. */
   private boolean cardUp;
   /** The balance shown, refreshed once a result has settled. */
   private long balance = -1;
   /** Whether the machine spins again by itself after each settled result. */
   private boolean auto;
   /**
    * The sequence number of the last result auto has spun from, so one settled result starts only
    * one spin.
    */
   private int autoSeq = Integer.MIN_VALUE;
   /**
    * The result that was standing when auto was switched on. A jackpot only
    * stops auto when it came from a later spin.
    */
   private int autoFrom = Integer.MIN_VALUE;
   /** When the present result settled, by this screen's clock. */
   private double settledAt = -1;

   private MachineView view() {
      return CasinoClient.seated() ? Views.machine(CasinoClient.core()) : null;
   }

   private long bet(MachineState s) {
      // The step index is clamped so a shorter ladder from the server never indexes past its end.
      return s.steps()[Math.min(step, s.steps().length - 1)];
   }

   @Override
   void lay() {
      MachineView view = view();
      if (view == null || view.state == null) {
         return;
      }
      MachineState s = view.state;
      boolean settled = view.settled(SlotView.clock());
      // While the reels still run, keep showing the balance from before the spin.
      if (settled || balance < 0) {
         balance = s.balance();
      }
      final MachineState state = s;
      int cx = this.width / 2;
      int y = this.height - 34;
      Button lower = button(cx - 150, y + 3, 16, 16, "-", () -> step = Math.max(0, step - 1));
      Button higher = button(cx - 72, y + 3, 16, 16, "+",
            () -> step = Math.min(state.steps().length - 1, step + 1));
      lower.enabled = settled && step > 0;
      higher.enabled = settled && step < state.steps().length - 1;
      Button spin = button(cx - 55, y, 110, 22, "SPIN " + money(bet(state)),
            () -> CasinoClient.act(1, bet(state), 0));
      spin.enabled = settled;
      spin.lit = settled;
      // Recording the standing result here keeps a jackpot already on screen from switching auto
      // straight off again.
      Button again = button(cx + 60, y + 3, 46, 16, "AUTO", () -> { this.auto = !this.auto; this.autoFrom = state.seq(); });
      again.lit = this.auto;
      double now = SlotView.clock();
      if (!settled) {
         // Leaving a result unsettled resets the auto pause, so each result gets its own full
         // wait.
         this.settledAt = -1;
      }
      if (this.auto && settled) {
         // Stop on a jackpot won since auto began, or when the next bet cannot be paid.
         boolean stop = state.jackpotWon() > 0 && state.seq() != this.autoFrom
               || this.balance < bet(state);
         if (stop) {
            this.auto = false;
         } else if (state.seq() != this.autoSeq) {
            // Wait a moment after each result before spinning again.
            if (this.settledAt < 0) {
               this.settledAt = now;
            }
            // Auto spins 0.8 s after it first sees the result settled.
            if (now - this.settledAt >= 0.8) {
               this.autoSeq = state.seq();
               this.settledAt = -1;
               CasinoClient.act(1, bet(state), 0);
            }
         }
      }
      Button card = button(12, this.height - 26, 40, 16, "Pays", () -> this.cardUp = !this.cardUp);
      card.lit = this.cardUp;
   }

   @Override
   void paint(GuiGraphics g, int mx, int my) {
      MachineView view = view();
      if (view == null || view.state == null) {
         return;
      }
      MachineState s = view.state;
      SlotView.clock();
      int cx = this.width / 2;
      int y = this.height - 34;
      centered(g, money(bet(s)), cx - 103, y + 7, 0xFFF0B0);
      centered(g, "BET", cx - 103, y - 8, 0xFFD23A);
      words(g, "BALANCE", 60, this.height - 34, 0xFFD23A);
      words(g, money(Math.max(0, this.balance)), 60, this.height - 22, 0xFFF0B0);
      if (this.cardUp) {
         card(g, bet(s));
      }
   }

   /** The machine's art, for the card that explains it. */
   private ResourceLocation art() {
      return switch (this.machine) {
         case ANOMALY_RIFT -> MachineArt.RIFT;
         case VOLCANIC_FORGE -> MachineArt.FORGE;
         case GUARDIANS_HOARD -> MachineArt.HOARD;
      };
   }

   /** How many symbols tall the machine's art column is. */
   private int pictures() {
      return switch (this.machine) {
         case ANOMALY_RIFT -> 10;
         case VOLCANIC_FORGE -> 9;
         case GUARDIANS_HOARD -> 5;
      };
   }

   /** One line of the pay card: a symbol from the art (or none, below 0) and its text. */
   private record Pays(int picture, String said) {
   }

   private List<Pays> card(long bet) {
      List<Pays> card = new ArrayList<>();
      switch (this.machine) {
         case ANOMALY_RIFT -> {
            for (int s = 2; s < 10; s++) {
               card.add(new Pays(s, "5: " + money(line(bet, s, 5))
                     + "   4: " + money(line(bet, s, 4))
                     + "   3: " + money(line(bet, s, 3))));
            }
            card.add(new Pays(0, "stands in for all but the rift, on reels 2 to 4"));
            card.add(new Pays(1, "3, 4, 5 anywhere: "
                  + money(bet * AnomalyRift.riftsPay(3)) + ", "
                  + money(bet * AnomalyRift.riftsPay(4)) + ", "
                  + money(bet * AnomalyRift.riftsPay(5))));
            card.add(new Pays(-1, "and 10 free spins: every win raises the multiplier by one"));
            card.add(new Pays(2, "5 across the middle line: THE JACKPOT"));
            card.add(new Pays(-1, "20 lines, paid from the left"));
         }
         case VOLCANIC_FORGE -> {
            for (int s = 0; s < 9; s++) {
               card.add(new Pays(s,
                     "12+: " + money(MachineArt.paid(bet, VolcanicForge.pays(s, 12)))
                           + "   10+: " + money(MachineArt.paid(bet, VolcanicForge.pays(s, 10)))
                           + "   8+: " + money(MachineArt.paid(bet, VolcanicForge.pays(s, 8)))));
            }
            StringBuilder steps = new StringBuilder();
            for (int m : VolcanicForge.MULTIPLIERS) {
               steps.append(steps.length() == 0 ? "x" : " x").append(m);
            }
            card.add(new Pays(-1, "8 or more of one anywhere pay, then shatter: " + steps));
            card.add(new Pays(0, "10 cascades in one spin: THE JACKPOT"));
         }
         case GUARDIANS_HOARD -> {
            card.add(new Pays(1, "6 coins start the hoard: 3 respins"));
            card.add(new Pays(-1, "every new coin locks and gives the respins back"));
            int[] values = GuardiansHoard.values();
            card.add(new Pays(1, "coins carry " + money(MachineArt.paid(bet, values[0]))
                  + " to " + money(MachineArt.paid(bet, ordinaryMost(values)))));
            card.add(new Pays(2, "MINI " + money(MachineArt.paid(bet, 2000L))));
            card.add(new Pays(3, "MINOR " + money(MachineArt.paid(bet, 5000L))));
            card.add(new Pays(4, "MAJOR " + money(MachineArt.paid(bet, 10000L))));
            card.add(new Pays(1, "all 15 places: THE GRAND, the JACKPOT"));
         }
      }
      card.add(new Pays(-1, "A bet under " + money(CasinoClient.jackpotFullBet())
            + " wins its share of the Jackpot"));
      return card;
   }

   /** One line's payment at {@code run} symbols, to the dollar. */
   private static long line(long bet, int symbol, int run) {
      // The rift's table is scaled by five before being read as hundredths of the bet.
      return MachineArt.paid(bet, AnomalyRift.pays(symbol, run) * 5L);
   }

   /** The most an ordinary coin carries, leaving out the MINI, MINOR and MAJOR values. */
   private static int ordinaryMost(int[] values) {
      int most = 0;
      for (int v : values) {
         // These are the MINI, MINOR and MAJOR values listed on the card, so they are left out of
         // the ordinary range.
         if (v != 2000 && v != 5000 && v != 10000) {
            most = Math.max(most, v);
         }
      }
      return most;
   }

   /** The paytable, on the screen, in words. */
   private void card(GuiGraphics g, long bet) {
      List<Pays> card = card(bet);
      int width = 0;
      for (Pays entry : card) {
         // 17 leaves room for the 12-pixel symbol and its gap before the text.
         width = Math.max(width, 17 + this.font.width(entry.said()));
      }
      width += 14;
      int height = card.size() * 14 + 10;
      int x = 12;
      // The card sits above the control row, but never above y 28 when it is too tall.
      int y = Math.max(28, this.height - 48 - height);
      g.fill(x, y, x + width, y + height, tint(0xFFD23A, 235));
      g.fill(x + 1, y + 1, x + width - 1, y + height - 1, tint(0x150A22, 235));
      for (int i = 0; i < card.size(); i++) {
         Pays entry = card.get(i);
         int ty = y + 6 + i * 14;
         // A symbol is drawn as itself, so the card teaches what the glass shows.
         if (entry.picture() >= 0) {
            // Each symbol is a 32-pixel cell of the column, so its V offset is index times 32 and
            // the texture is 32 by 32 times the symbol count, drawn at 12 pixels.
            g.blit(art(), x + 6, ty, 12, 12, 0, entry.picture() * 32, 32, 32, 32, 32 * pictures());
         }
         words(g, entry.said(), x + 6 + 17, ty + 2, 0xFFF0B0);
      }
   }

   @Override
   public boolean keyPressed(int key, int scan, int mods) {
      MachineView view = view();
      // Space spins once the last result has settled.
      if (key == 32 && view != null && view.state != null
            && view.settled(SlotView.clock())) {
         CasinoClient.act(1, bet(view.state), 0);
         return true;
      }
      return super.keyPressed(key, scan, mods);
   }
}
