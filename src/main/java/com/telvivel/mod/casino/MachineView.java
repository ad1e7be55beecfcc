package com.telvivel.mod.casino;

import com.primeapi.mod.casino.game.Machine;
import com.primeapi.mod.casino.game.Round;
import com.primeapi.mod.casino.net.MachineState;

import java.util.HashSet;
import java.util.Set;

/**
 * Whatever a machine screen watches: the last result the server sent, and the clock
 * that plays it back.
 *
 * <p>The clock is started against the {@code age} the server reported, so a screen
 * that receives a result some ticks late starts that many ticks in.
 */
final class MachineView {

   /** A result older than this many ticks on arrival is shown as already over. */
   private static final int STALE_TICKS = 60;

   final Machine machine;
   MachineState state;

   private int seq = Integer.MIN_VALUE;
   private double began = Double.NEGATIVE_INFINITY;
   private int[] starts = {0};
   private int ticks;
   /**
    * Whether the result on screen is played back. Only a fresh result after the
    * first state received is; anything else counts as already settled.
    */
   private boolean shown;
   /** Moments that have had their sound, so each plays once. */
   private final Set<Integer> heard = new HashSet<>();

   MachineView(Machine machine) {
      this.machine = machine;
   }

   void accept(MachineState next) {
      double now = SlotView.clock();
      boolean first = this.state == null;
      // A repeated state with the same sequence number is not a new spin.
      if (first || next.seq() != this.seq) {
         Round round = next.round();
         // The first state, a result with no round, or one older than STALE_TICKS is not replayed,
         // so joining a machine never replays an old spin.
         this.shown = !first && round != null && next.age() < STALE_TICKS;
         this.starts = round == null ? new int[]{0} : this.machine.starts(round);
         this.ticks = round == null ? 0 : this.machine.ticks(round);
         // Backdating the start by age in ticks, at 20 per second, means a result that arrives 10
         // ticks late begins half a second in.
         this.began = this.shown ? now - next.age() / 20.0 : Double.NEGATIVE_INFINITY;
         this.seq = next.seq();
         this.heard.clear();
      }
      this.state = next;
   }

   Round round() {
      return this.state == null ? null : this.state.round();
   }

   /** Where in the result the reels are now, in ticks. */
   double tick(double now) {
      // An unshown result reports a tick far past any length, so it always counts as settled; the
      // quarter of MAX_VALUE leaves room for arithmetic without overflow to infinity.
      return this.shown ? (now - this.began) * 20.0 : Double.MAX_VALUE / 4;
   }

   boolean settled(double now) {
      return tick(now) >= this.ticks;
   }

   /** Seconds the current result has been over. */
   double rested(double now) {
      return this.shown ? (tick(now) - this.ticks) / 20.0 : Double.MAX_VALUE / 4;
   }

   int frame(double tick) {
      int reel = 0;
      // Starts are taken as ascending tick offsets; the frame is the last one already begun, and 0
      // when none has.
      while (reel + 1 < this.starts.length && this.starts[reel + 1] <= tick) {
         reel++;
      }
      return reel;
   }

   int start(int reel) {
      // The reel is clamped so any index reads a valid start.
      return this.starts[Math.max(0, Math.min(reel, this.starts.length - 1))];
   }

   int ticks() {
      return this.ticks;
   }

   /** True the first time a moment is asked about while the result is played back. */
   boolean once(int tick) {
      // Set.add is false for a tick already there, so each moment is reported once per result.
      return this.shown && this.heard.add(tick);
   }
}
