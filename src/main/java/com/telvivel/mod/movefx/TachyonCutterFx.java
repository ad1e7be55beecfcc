/*
 * Plays a timed visual and sound effect in which the caster locks on, two crossing seams are
 * marked on the target, each seam strikes in turn, opens, then fades. The constructor scales five
 * phase ticks from a 48-tick reference timeline and clamps them to stay in order. onTick fires
 * each phase's action once as age reaches its tick, adding Cut records that hold per-seam geometry
 * and timing. renderCore and renderDark read those records and the shared lock, whine and edge
 * state to draw each frame, with openOf turning partial ticks into a seam's opening amount.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Tachyon Cutter: a lock phase at the caster, then two crossing seam cuts ruled across the target
 * that land one after the other, open as pale seams and fade out.
 */
final class TachyonCutterFx extends AbstractMoveFx {

   private static final int WHITE = 0xFFFFFFFF;
   private static final int SILVER = 0xFFDCE6F0;
   private static final int STEEL = 0xFF9AB0C4;
   private static final int CHROME = 0xFF6C8296;
   private static final int DARK = 0xFF2B3138;

   /**
    * Reference duration in ticks; the *_N beats below are positions on this timeline, rescaled to
    * the real duration by beat.
    */
   private static final int NOMINAL = 48;
   private static final int LOCK_N = 14;
   private static final int SEAM_N = 17;
   private static final int CUT_ONE_N = 23;
   private static final int CUT_TWO_N = 29;
   private static final int CLOSE_N = 40;
   /**
    * Ticks between the caster's thrust and the first landing; also the minimum gap between the
    * second landing and closeAt.
    */
   private static final int THRUST_LAG = 4;
   private static final long EDGE_WINDOW = 220L;
   /**
    * How many ticks drawEdge keeps drawing after each landing.
    */
   private static final int EDGE_TICKS = 5;

   /**
    * Seam angles in radians in the plane across the strike direction; opposite signs make the two
    * seams cross as an X.
    */
   private static final double[] CUT_TILT = new double[]{0.72D, -0.72D};
   private static final double SEAM_SPAN = 1.3D;
   private static final double SHEET_DEPTH = 0.55D;
   private static final double SEAM_STANDOFF = 0.08D;
   private static final int SEAM_SEGS = 8;
   private static final float OPEN_TICKS = 4.0F;
   private static final float SEAM_LIFE = 14.0F;
   private static final int FILINGS = 11;
   private static final double BED_LIFT = 0.04D;

   /**
    * One seam: offset is relative to targetCenter so the seam follows a moving target, edge runs
    * along the seam, through is the strike direction and normal is perpendicular to both. ruled
    * and lands are the ticks that drive openOf.
    */
   private static final class Cut {
      Vec3 offset;
      Vec3 edge;
      Vec3 through;
      Vec3 normal;
      int ruled;
      int lands;
      int index;
      boolean landed;
      float span;
   }

   private static final Vec3 UP = new Vec3(0.0D, 1.0D, 0.0D);

   private final List<Cut> cuts = new ArrayList<>();
   private final int lockEnd;
   private final int seamAt;
   private final int cutOneAt;
   private final int cutTwoAt;
   private final int closeAt;

   /**
    * Reach measured this tick; zero until the first tick, and reach then measures on demand
    * instead.
    */
   private double reachNow;
   private int leadSide = 1;
   private int edgeUntil = -1;
   private float lock;
   /**
    * Swells the unlanded guide thread; set to 1 when the seams are marked and multiplied by 0.93
    * each tick, so about 0.48 after ten ticks.
    */
   private float whine;
   private boolean sighted;
   private boolean ruled;
   private boolean thrown;

   TachyonCutterFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
      super(source, target, targetFallback, scale, durationTicks);
      // Clamps keep each phase after the one before it. Example with duration 24: beats come out
      // 7, 9, 12, 15, 20, and the clamps give lockEnd 7, seamAt 9, cutOneAt max(15, 12) = 15,
      // cutTwoAt max(18, 15) = 18, closeAt max(22, 20) = 22.
      this.lockEnd = Math.max(2, this.beat(LOCK_N));
      this.seamAt = Math.max(this.lockEnd + 1, this.beat(SEAM_N));
      // The lag plus two keeps throwAct, which runs THRUST_LAG ticks before cutOneAt, at least two
      // ticks after the seams are marked.
      this.cutOneAt = Math.max(this.seamAt + THRUST_LAG + 2, this.beat(CUT_ONE_N));
      this.cutTwoAt = Math.max(this.cutOneAt + 3, this.beat(CUT_TWO_N));
      this.closeAt = Math.max(this.cutTwoAt + THRUST_LAG, this.beat(CLOSE_N));
   }

   private int beat(int nominal) {
      // Example: nominal 17 at duration 24 gives 17 * 24 / 48 = 8.5, which rounds to 9; the floor
      // of 1 keeps very short durations off tick zero.
      return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL));
   }

   private double measureReach() {
      AABB posed = this.posedUserBox();
      if (posed == null) {
         // Without a posed caster box, half the target's height is used.
         return this.targetBox.getYsize() * 0.5D;
      }
      // Largest side of the posed caster box.
      return Math.max(posed.getYsize(), Math.max(posed.getXsize(), posed.getZsize()));
   }

   private double reach() {
      return this.reachNow > 0.0D ? this.reachNow : this.measureReach();
   }

   private double victimGirth() {
      AABB victim = this.posedTargetBox();
      AABB box = victim != null ? victim : this.targetBox;
      // Half the largest side of the victim box, preferring the posed one; used as the size scale
      // for every seam.
      return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize())) * 0.5D;
   }

   private Vec3 lateral() {
      Vec3 l = this.dir.cross(UP);
      // When dir is straight up or down the cross product vanishes, so the world X axis is used.
      return l.lengthSqr() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : l.normalize();
   }

   private Vec3 vertical() {
      Vec3 v = this.lateral().cross(this.dir);
      return v.lengthSqr() < 1.0E-6D ? UP : v.normalize();
   }

   private Vec3 nearFace() {
      // Pulled back along dir by 8% of girth, so the seams sit just in front of the impact point.
      return this.impactPoint.subtract(this.dir.scale(this.victimGirth() * SEAM_STANDOFF));
   }

   private Vec3 seat(Cut c) {
      return this.targetCenter.add(c.offset);
   }

   /**
    * Opening over partial tick t: 0 before marking, a faint 0.12 until landing, a linear ramp to 1
    * over OPEN_TICKS, then a linear fade to 0 over SEAM_LIFE. Example with lands 15: t 17 gives
    * 0.12 + 0.88 * 0.5 = 0.56, and t 26 gives 1 - (26 - 15 - 4) / 14 = 0.5.
    */
   private float openOf(Cut c, float t) {
      if (t < (float)c.ruled) {
         return 0.0F;
      } else if (t < (float)c.lands) {
         return 0.12F;
      } else {
         float k = (t - (float)c.lands) / OPEN_TICKS;
         if (k < 1.0F) {
            return 0.12F + 0.88F * k;
         } else {
            float spent = (t - (float)c.lands - OPEN_TICKS) / SEAM_LIFE;
            return Math.max(0.0F, 1.0F - spent);
         }
      }
   }

   @Override
   protected void onTick() {
      // Refreshed every tick so drawing follows the caster's current pose.
      this.reachNow = this.measureReach();
      this.whine *= 0.93F;
      if (this.age <= this.lockEnd) {
         this.sightAct();
      }

      if (this.age == this.seamAt) {
         this.ruleAct();
      }

      // The thrust starts ahead of the first landing so the swing visibly arrives on it.
      if (this.age == this.cutOneAt - THRUST_LAG) {
         this.throwAct();
      }

      // Uses >= with the landed flag so each cut lands exactly once; before ruleAct the list is
      // empty and landed reports true, so nothing lands early.
      if (this.age >= this.cutOneAt && !this.landed(0)) {
         this.landCut(0);
      }

      if (this.age >= this.cutTwoAt && !this.landed(1)) {
         this.landCut(1);
      }

      // Runs on every tick from closeAt onward; closeAct plays its sounds only on the exact tick.
      if (this.age >= this.closeAt) {
         this.closeAct();
      }

   }

   private boolean landed(int index) {
      for (Cut c : this.cuts) {
         if (c.index == index) {
            return c.landed;
         }
      }

      // Reports true when no cut has this index, which keeps onTick from landing a cut before the
      // seams exist.
      return true;
   }

   private void sightAct() {
      // Lock rises linearly from 0 to 1 across the lock phase and scales the caster gather and the
      // lens drawn by drawLock.
      this.lock = Math.min(1.0F, (float)this.age / this.lockEnd);
      this.gatherSelf(0.4F + 0.6F * this.lock);
      if (!this.sighted) {
         this.sighted = true;
         sound(this.source, SoundEvents.BEACON_POWER_SELECT, 0.55F, 1.35F);
         sound(this.source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.4F, 0.9F);
      }

      // Every third tick a bit note plays, its pitch rising with lock and capped at 2.
      if (this.age % 3 == 0) {
         sound(this.source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.3F, Math.min(2.0F, 0.9F + this.lock * 0.95F));
      }

      for (int i = 0; i < 2; i++) {
         Vec3 on = this.onCasterBody();
         mote(on, this.jitter(0.015D).add(0.0D, 0.02D, 0.0D), 9 + this.rnd.nextInt(5), 0.045F * this.scale, SILVER, WHITE, 0.0F, 0.94F);
      }

   }

   private void ruleAct() {
      this.ruled = true;
      this.whine = 1.0F;
      Vec3 lat = this.lateral();
      Vec3 vert = this.vertical();
      double girth = this.victimGirth();

      for (int i = 0; i < CUT_TILT.length; i++) {
         Cut c = new Cut();
         c.offset = this.nearFace().subtract(this.targetCenter);
         // Rotates the lateral axis toward the vertical by the tilt angle, so 0.72 and -0.72 give
         // mirrored diagonals.
         c.edge = lat.scale(Math.cos(CUT_TILT[i])).add(vert.scale(Math.sin(CUT_TILT[i]))).normalize();
         c.through = this.dir;
         Vec3 n = c.edge.cross(c.through);
         // Falls back to the vertical axis if edge and through are nearly parallel.
         c.normal = n.lengthSqr() > 1.0E-6D ? n.normalize() : vert;
         c.ruled = this.age;
         // The first cut lands at cutOneAt and the second at cutTwoAt, matching the checks in
         // onTick.
         c.lands = i == 0 ? this.cutOneAt : this.cutTwoAt;
         c.index = i;
         c.span = (float)(girth * SEAM_SPAN);
         this.cuts.add(c);
      }

      sound(this.targetCenter, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45F, 1.55F);
      sound(this.targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.35F, 1.9F);
   }

   private void throwAct() {
      this.thrown = true;
      // Zeroing lock and setting thrown both hide the lens in drawLock from here on.
      this.lock = 0.0F;
      this.thrustSelf(0.0F);
      sound(this.source, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7F, 1.45F);
      sound(this.source, SoundEvents.CHAIN_HIT, 0.5F, 1.6F);
   }

   private void landCut(int index) {
      Cut c = null;

      for (Cut k : this.cuts) {
         if (k.index == index) {
            c = k;
         }
      }

      if (c != null) {
         c.landed = true;
         // Reseats the seam on the victim's current near face, since the target may have moved
         // since marking.
         c.offset = this.nearFace().subtract(this.targetCenter);
         Vec3 at = this.seat(c);
         // The first cut leads from side 1 and the second from -1; drawEdge reads this for
         // EDGE_TICKS ticks.
         this.leadSide = index == 0 ? 1 : -1;
         this.edgeUntil = this.age + EDGE_TICKS;
         if (index == 0) {
            // The first cut hits harder, with more screen trauma, than the second.
            this.strikeTarget(1.1F, AbstractMoveFx.React.SPIN);
            this.traumaNear(0.48F, 30.0D);
            sound(at, SoundEvents.METAL_BREAK, 1.0F, 1.25F);
            sound(at, SoundEvents.ANVIL_LAND, 0.7F, 1.4F);
            sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.8F, 1.3F);
            sound(at, SoundEvents.GLASS_BREAK, 0.55F, 1.55F);
         } else {
            this.strikeTarget(0.75F, AbstractMoveFx.React.SPIN);
            this.traumaNear(0.26F, 26.0D);
            sound(at, SoundEvents.COPPER_HIT, 0.85F, 1.35F);
            sound(at, SoundEvents.NETHERITE_BLOCK_BREAK, 0.6F, 1.3F);
            sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.55F, 1.7F);
         }

         for (int i = 0; i < FILINGS; i++) {
            // Filings start anywhere along the full seam length (plus or minus span), scatter up
            // to 0.1 along the strike direction, and fly out to either side of the seam plane at
            // speeds from 0.14 to 0.30 with a small upward lift.
            double along = (this.rnd.nextDouble() - 0.5D) * 2.0D * c.span;
            Vec3 from = at.add(c.edge.scale(along)).add(c.through.scale((this.rnd.nextDouble() - 0.5D) * 0.2D));
            Vec3 out = c.normal.scale(this.rnd.nextBoolean() ? 1.0D : -1.0D)
               .scale(0.14D + this.rnd.nextDouble() * 0.16D)
               .add(this.jitter(0.05D))
               .add(0.0D, 0.09D, 0.0D);
            mote(from, out, 24 + this.rnd.nextInt(16), 0.055F * this.scale, this.rnd.nextBoolean() ? WHITE : SILVER, STEEL, 0.016F, 0.95F);
         }

         for (int i = 0; i < 12; i++) {
            Vec3 on = this.onTargetBody();
            Vec3 away = on.subtract(at);
            // Falls back to the seam normal when the body point coincides with the seam point.
            away = away.lengthSqr() > 1.0E-6D ? away.normalize() : c.normal;
            mote(on, away.scale(0.1D + this.rnd.nextDouble() * 0.12D).add(0.0D, 0.03D, 0.0D), 14 + this.rnd.nextInt(10), 0.05F * this.scale, SILVER, WHITE, 0.01F, 0.94F);
         }

         Vec3 stand = this.groundAt(at.x, at.z);

         for (int i = 0; i < 6; i++) {
            // Six dark dust puffs sit at random angles on a ground ring of radius 0.6 times girth
            // under the seam, lifted just above the ground.
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0F, this.rnd.nextDouble() * Math.PI * 2.0D);
            puff(
               stand.add(out.scale(this.victimGirth() * 0.6D)).add(0.0D, 0.11000000000000001D, 0.0D),
               out.scale(0.04D).add(0.0D, 0.03D, 0.0D),
               22 + this.rnd.nextInt(12),
               (float)(this.victimGirth() * 0.35D),
               0.04F,
               DARK,
               0.24F,
               0.0026F,
               0.93F
            );
         }

      }
   }

   private void closeAct() {
      if (this.age == this.closeAt) {
         sound(this.targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, 0.4F, 1.4F);
         sound(this.source, SoundEvents.CHAIN_PLACE, 0.35F, 1.2F);
      }

      if (this.age % 4 == 0) {
         mote(this.onTargetBody(), this.jitter(0.012D).add(0.0D, 0.018D, 0.0D), 14 + this.rnd.nextInt(8), 0.04F * this.scale, STEEL, SILVER, 0.006F, 0.96F);
      }

   }

   @Override
   protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
      // Near-zero fade skips all drawing.
      if (!(this.fade <= 0.03F)) {
         this.drawLock(buffer, cam, camLeft, camUp, t);
         this.drawEdge(buffer, cam, camLeft, camUp);
         for (Cut c : this.cuts) {
            this.drawCut(buffer, cam, camLeft, camUp, c, t);
         }

      }
   }

   private void drawLock(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
      if (!(this.lock <= 0.03F)) {
         if (!this.thrown) {
            Vec3 from = this.mouth();
            // The lens radius grows with reach and lock; it sits 1.3 radii ahead of the mouth,
            // with a faint line to the target.
            float r = (float)(this.reach() * 0.1D) * this.lock;
            Vec3 lens = from.add(this.dir.scale(r * 1.3D));
            FxGeometry.segment(buffer, cam, camLeft, camUp, lens, this.targetCenter, Math.max(0.012F, r * 0.1F), WHITE, 0.3F * this.lock * this.fade);
            FxGeometry.disc(buffer, cam, lens, this.dir, r, 14, WHITE, SILVER, 0.4F * this.lock * this.fade, 0.0F);
            FxGeometry.ringDir(buffer, cam, lens.x, lens.y, lens.z, this.dir, r * 2.2F, r * 0.2F, SILVER, 0.32F * this.lock * this.fade, 18);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, lens.x, lens.y, lens.z, r * 1.5F, r * 0.3F, 4, WHITE, SILVER, 0.26F * this.lock * this.fade, t * 0.25F);
         }

      }
   }

   private void drawEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
      // Drawn only inside the window after a landing; if the lead side draws nothing (edgeFlow
      // returns false), the opposite side is tried.
      if (!(this.age > this.edgeUntil) && !this.dying) {
         float w = (float)(this.reach() * 0.09D);
         if (!this.edgeFlow(buffer, cam, camLeft, camUp, this.leadSide, EDGE_WINDOW, w, SILVER, WHITE, 0.9F * this.fade)) {
            this.edgeFlow(buffer, cam, camLeft, camUp, -this.leadSide, EDGE_WINDOW, w, SILVER, WHITE, 0.9F * this.fade);
         }

      }
   }

   private void drawCut(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Cut c, float t) {
      float open = this.openOf(c, t);
      if (!(open <= 0.02F)) {
         float a = open * this.fade;
         float span = c.span;
         float depth = (float)(span * SHEET_DEPTH) * open;
         Vec3 at = this.seat(c);
         // Before landing, a thin thread marks the seam, thickened and brightened by whine.
         if (!c.landed) {
            Vec3 p0 = at.subtract(c.edge.scale(span * 0.85D));
            Vec3 p1 = at.add(c.edge.scale(span * 0.85D));
            float thread = Math.max(0.01F, span * 0.012F) * (1.0F + this.whine);
            FxGeometry.segment(buffer, cam, camLeft, camUp, p0, p1, thread, WHITE, (0.22F + 0.3F * this.whine) * this.fade);
         } else {
            for (int i = 0; i < SEAM_SEGS; i++) {
               // k runs from -1 to 1 across the seam. Thickness follows sqrt(1 - k^2), so the
               // sheet is a lens shape that pinches to zero at both ends. Example for segment 0:
               // k0 = -1 gives d0 = 0, and k1 = -0.75 gives d1 of about 0.66 times depth.
               double k0 = -1.0D + 2.0D * i / (double)SEAM_SEGS;
               double k1 = -1.0D + 2.0D * (i + 1) / (double)SEAM_SEGS;
               float d0 = depth * (float)Math.sqrt(Math.max(0.0D, 1.0D - k0 * k0));
               float d1 = depth * (float)Math.sqrt(Math.max(0.0D, 1.0D - k1 * k1));
               Vec3 e0 = at.add(c.edge.scale(k0 * span));
               Vec3 e1 = at.add(c.edge.scale(k1 * span));
               Vec3 n0 = c.through.scale(d0);
               Vec3 n1 = c.through.scale(d1);
               Vec3 q00 = e0.subtract(n0);
               Vec3 q01 = e0.add(n0);
               Vec3 q11 = e1.add(n1);
               Vec3 q10 = e1.subtract(n1);
               int rim = FxGeometry.lerpColor(CHROME, SILVER, open);
               FxGeometry.quadShaded(buffer, cam, q00.x, q00.y, q00.z, rim, a * 0.2F, q01.x, q01.y, q01.z, rim, a * 0.2F, q11.x, q11.y, q11.z, rim, a * 0.2F, q10.x, q10.y, q10.z, rim, a * 0.2F);
               FxGeometry.segment(buffer, cam, camLeft, camUp, e0, e1, Math.max(0.02F, span * 0.035F) * open, WHITE, 0.95F * a);
               FxGeometry.segment(buffer, cam, camLeft, camUp, e0, e1, Math.max(0.045F, span * 0.085F) * open, SILVER, 0.4F * a);
            }

            // This ring tightens as the seam opens: its radius is 0.55 times span when fully open
            // and about 1.21 times span at the faint 0.12 stage.
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, c.edge, span * (0.55F + (1.0F - open) * 0.75F), span * 0.1F, SILVER, 0.5F * a, 22);
            // End caps sit at 92% of span on each side, growing with the opening.
            FxGeometry.disc(buffer, cam, at.add(c.edge.scale(span * 0.92D)), c.edge, span * 0.16F * open, 12, WHITE, STEEL, 0.55F * a, 0.0F);
            FxGeometry.disc(buffer, cam, at.subtract(c.edge.scale(span * 0.92D)), c.edge, span * 0.16F * open, 12, WHITE, STEEL, 0.55F * a, 0.0F);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, span * 0.4F * open, span * 0.08F, 4, WHITE, SILVER, 0.3F * a, t * 0.18F);
         }

      }
   }

   @Override
   protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
      // The dark pass covers landed seams only, as a faint cylinder along each one. Its radius is
      // a quarter of a depth already reduced to 55%, so it shrinks with the opening and then the
      // fade.
      if (this.ruled && !(this.fade <= 0.03F)) {
         for (Cut c : this.cuts) {
            if (c.landed) {
               float open = this.openOf(c, t);
               if (!(open <= 0.04F)) {
                  float span = c.span;
                  float depth = (float)(span * SHEET_DEPTH) * open * 0.55F;
                  Vec3 at = this.seat(c);
                  Vec3 e0 = at.subtract(c.edge.scale(span * 0.9D));
                  Vec3 e1 = at.add(c.edge.scale(span * 0.9D));
                  FxGeometry.cylinder(fog, cam, e0, e1, depth * 0.25F, depth * 0.25F, 6, DARK, DARK, 0.3F * open * this.fade, 0.3F * open * this.fade);
               }
            }
         }

      }
   }
}
