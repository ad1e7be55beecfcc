/*
 * Plays a timed strike effect in three phases keyed to the effect's age. A swell wraps the caster
 * in a rising coil, a close phase tightens the coil and shows a forward drive, and a single strike
 * on the land tick marks the target and scatters particles. The constructor rescales nominal
 * 48-tick beats to the real duration and fixes the land tick. onTick then picks a phase each tick
 * and shares the swell, tighten, struck and mark fields with the two render passes. renderCore
 * draws the lit coil, drive and seam, while renderDark draws the matching fog coil, floor shadow
 * and fading stain.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class PowerTripFx extends AbstractMoveFx {
   private static final int VOID_BLACK = -16317172;
   private static final int MURK = -15134682;
   private static final int VIOLET = -8769582;
   private static final int VIOLET_LIT = -4290817;
   private static final int SEAM = -725761;
   private static final int GRIT = -11910084;
   /**
    * NOMINAL, SWELL_END and LAND are tick positions on a 48-tick reference timeline, and beat()
    * rescales the last two to the actual duration.
    */
   private static final int NOMINAL = 48;
   private static final int SWELL_END = 13;
   private static final int LAND = 25;
   /**
    * The land tick is clamped between these fractions of the duration.
    */
   private static final float CONTACT_MIN = 0.46F;
   private static final float CONTACT_MAX = 0.62F;
   private static final int THRUST_TO_IMPACT = 4;
   private static final float COIL_TURNS = 2.6F;
   private static final int COIL_SEGMENTS = 44;
   private static final double COIL_CLEAR = 0.16D;
   private static final float COIL_TIGHTEN = 0.35F;
   private static final long EDGE_WINDOW_MS = 230L;
   /**
    * The seam ring and flash last 12 ticks after the strike, and the fog stain lasts 30.
    */
   private static final float SEAM_TICKS = 12.0F;
   private static final float STAIN_TICKS = 30.0F;
   private static final int RING_SIDES = 22;
   private static final int PLATE_SIDES = 18;
   private static final float GRIT_FALL = 0.0022F;
   private static final float GRIT_DRAG = 0.94F;
   private static final double FLOOR_LIFT = 0.02D;
   private static final Vec3 UP = new Vec3(0.0D, 1.0D, 0.0D);
   private final Entity user;
   private final int swellEnd;
   private final int landTick;
   /**
    * Re-read from casterGround every tick and may be null, so both floor draws check it first.
    */
   private Vec3 casterFloor;
   /**
    * Ramps from 0 to 1 that feed coil alpha. It is zeroed on the strike, which hides the coil and
    * the drive.
    */
   private float swell;
   /**
    * Grows only during the close phase, shrinking the coil radius by up to COIL_TIGHTEN and
    * widening the drive.
    */
   private float tighten;
   /**
    * Kept relative to the target center so the mark follows a moving target. It is null until the
    * strike and cleared on a miss, which stops both the seam and the stain.
    */
   private Vec3 markOffset;
   private Vec3 markAxis;
   /**
    * The age at which spendAct ran, or -1 before it.
    */
   private int markAt = -1;
   /**
    * opened and closing make each phase's opening sounds play once, and struck keeps spendAct to a
    * single run and turns on bleeding.
    */
   private boolean opened;
   private boolean closing;
   private boolean struck;

   PowerTripFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
      super(source, target, targetFallback, scale, durationTicks);
      this.user = user;
      this.contactMove();
      // The hit lands inside the contact window; the swell ends a few ticks before it.
      int holdFrom = (int)Math.ceil((double)((float)this.duration * CONTACT_MIN));
      int holdTo = (int)Math.floor((double)((float)this.duration * CONTACT_MAX));
      // With duration 48, beat(25) is 25 and the window is 23 to 29, so landTick is 25. With
      // duration 24, beat(25) rounds 12.5 to 13, which is inside 12 to 14. If the window is empty,
      // the outer Math.max lets holdFrom win.
      this.landTick = Math.max(holdFrom, Math.min(holdTo, this.beat(LAND)));
      // For duration 48 this is min(22, 13) = 13. The floor of 2 can break the three-tick gap when
      // landTick is below 5.
      this.swellEnd = Math.max(2, Math.min(this.landTick - 3, this.beat(SWELL_END)));
   }

   /**
    * Scales a nominal tick by duration/48 and rounds it. For example, 13 * 24 / 48 = 6.5 rounds to
    * 7. The result never goes below 1.
    */
   private int beat(int nominal) {
      return Math.max(1, Math.round((float)nominal * (float)this.duration / NOMINAL));
   }

   private static float clamp01(float k) {
      return k < 0.0F ? 0.0F : (k > 1.0F ? 1.0F : k);
   }

   /**
    * Prefers the posed box, then the live user's drawn box. Otherwise it uses a 1.2-wide, 1.6-tall
    * box that places source 1.2 above its floor.
    */
   private AABB body() {
      AABB posed = this.posedUserBox();
      if(posed != null) {
         return posed;
      } else {
         return this.user != null && !this.user.isRemoved()
            ? drawnBox(this.user)
            : new AABB(this.source.subtract(0.6D, 1.2D, 0.6D), this.source.add(0.6D, 0.4D, 0.6D));
      }
   }

   /**
    * Uses the box's longest side as the size unit for widths and offsets, with 1.0 when the box is
    * degenerate.
    */
   private double reach() {
      AABB box = this.body();
      double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
      return longest > 0.001D ? longest : 1.0D;
   }

   /**
    * Half the wider horizontal side plus 16% of reach. A 0.6 by 1.8 by 0.6 box gives 0.3 + 0.288 =
    * 0.588.
    */
   private double coilRadius() {
      AABB box = this.body();
      return Math.max(box.getXsize(), box.getZsize()) * 0.5D + this.reach() * COIL_CLEAR;
   }

   /**
    * Half the larger of the target box's X and Y sizes, falling back to 0.5. It scales every mark
    * drawn on the target.
    */
   private double hideHalf() {
      AABB posed = this.posedTargetBox();
      AABB box;
      if(posed != null) {
         box = posed;
      } else {
         box = this.targetBox;
      }

      double span = Math.max(box.getXsize(), box.getYsize());
      return (span > 0.001D ? span : 1.0D) * 0.5D;
   }

   private Vec3 flatAim() {
      Vec3 flat = new Vec3(this.dir.x, 0.0D, this.dir.z);
      // A near-vertical dir has no horizontal heading, so +X is used instead.
      return flat.lengthSqr() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : flat.normalize();
   }

   private Vec3 front() {
      AABB box = this.body();
      // Pushes out by half the X size along the aim, not by the extent along the aim itself.
      return box.getCenter().add(this.flatAim().scale(box.getXsize() * 0.5D));
   }

   private int strikingSide() {
      // Addition binds before &, so the parity of duration + landTick picks the side. For example,
      // 48 + 25 = 73 is odd, which gives -1.
      return (this.duration + this.landTick & 1) == 0?1:-1;
   }

   private Vec3 markPoint() {
      return this.targetCenter.add(this.markOffset);
   }

   /**
    * When landTick is after swellEnd, closeAct still runs on the landing tick before spendAct.
    * Bleeding starts on that same tick.
    */
   protected void onTick() {
      this.casterFloor = this.casterGround();
      if(this.age <= this.swellEnd) {
         this.swellAct();
      } else if(!this.struck) {
         this.closeAct();
      }

      if(this.age == this.landTick && !this.struck) {
         this.spendAct();
      }

      if(this.struck) {
         this.bleed();
      }

   }

   protected void onMissed() {
      this.markOffset = null;
   }

   /**
    * Steps swell by 1/swellEnd per tick, so it is full after about swellEnd ticks. The first call
    * plays the opening sounds and schedules the self thrust.
    */
   private void swellAct() {
      this.swell = Math.min(1.0F, this.swell + 1.0F / (float)this.swellEnd);
      if(!this.opened) {
         this.opened = true;
         Vec3 c = this.body().getCenter();
         this.sound(c, SoundEvents.SOUL_ESCAPE.value(), 0.5F, 0.62F);
         this.sound(c, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.38F, 0.58F);
         // Passes landTick minus 5, floored at 0. A landTick of 25 gives 20.
         this.thrustSelf(Math.max(0, this.landTick - 1 - THRUST_TO_IMPACT));
      }

      for(int i = 0; i < 2; ++i) {
         this.mote(this.onCasterBody(), (new Vec3(0.0D, 0.03D + this.rnd.nextDouble() * 0.02D, 0.0D))
            .add(this.jitter(0.015D)), 14 + this.rnd.nextInt(8), 0.042F * this.scale, VIOLET, VIOLET_LIT,
            -0.002F, 0.95F);
      }

      if(this.age % 2 == 0) {
         this.puff(this.onCasterBody(), (new Vec3(0.0D, 0.018D, 0.0D)).add(this.jitter(0.012D)),
            22 + this.rnd.nextInt(10), 0.18F, 0.024F, MURK, 0.26F);
      }

      if(this.age % 4 == 0) {
         // Pitch climbs 0.07 per tick from 0.6 and caps at 1.9. At age 12 it is 1.44.
         this.sound(this.casterFloor, SoundEvents.NOTE_BLOCK_BASS.value(), 0.3F,
            Math.min(1.9F, 0.6F + 0.07F * (float)this.age));
      }

   }

   private void closeAct() {
      this.swell = Math.min(1.0F, this.swell + 0.05F);
      // Spreads tighten over the ticks between swellEnd and landTick, so it reaches 1 by the hit.
      // With 13 and 25 that is 1/12 per tick.
      this.tighten = Math.min(1.0F, this.tighten + 1.0F / (float)Math.max(1, this.landTick - this.swellEnd));
      if(!this.closing) {
         this.closing = true;
         Vec3 c = this.body().getCenter();
         this.sound(c, SoundEvents.PHANTOM_SWOOP, 0.55F, 0.8F);
         this.sound(c, SoundEvents.BREEZE_JUMP, 0.42F, 0.7F);
      }

      if(this.age % 2 == 0) {
         this.mote(this.onCasterBody(), this.flatAim().scale(0.05D).add(this.jitter(0.018D)), 10,
            0.038F * this.scale, VIOLET_LIT, VIOLET, 0.0F, 0.94F);
      }

   }

   /**
    * Captures the hit point and axis once, applies the hit, then bursts particles around the mark.
    */
   private void spendAct() {
      this.struck = true;
      this.swell = 0.0F;
      this.markAt = this.age;
      this.markOffset = this.impactPoint.subtract(this.targetCenter);
      // Tilts the hit direction slightly sideways so the seam and stain sit at an angle.
      this.markAxis = this.dir.add(this.aroundAim(1.1D).scale(0.28D)).normalize();
      this.strikeTarget(1.15F, AbstractMoveFx.React.CRUMPLE);
      this.traumaNear(0.38F, 26.0D);
      Vec3 at = this.markPoint();
      this.sound(at, SoundEvents.PLAYER_ATTACK_STRONG, 0.95F, 0.72F);
      this.sound(at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7F, 0.66F);
      this.sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.45F, 0.9F);
      this.sound(at, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.4F, 0.62F);
      int i;
      for(i = 0; i < 30; ++i) {
         // Adds a sideways offset of 0.5 to 1.0 to markAxis, making a cone of directions around
         // it.
         Vec3 out = this.markAxis.add(this.aroundAim(this.rnd.nextDouble() * Math.PI * 2.0D)
            .scale(0.5D + this.rnd.nextDouble() * 0.5D)).normalize();
         this.mote(at, out.scale(0.14D + this.rnd.nextDouble() * 0.32D).add(0.0D, 0.1D, 0.0D),
            16 + this.rnd.nextInt(12), 0.062F * this.scale, this.rnd.nextBoolean()?VIOLET_LIT:SEAM, VIOLET,
            0.026F, 0.95F);
      }

      for(i = 0; i < 12; ++i) {
         // Places puffs on a shell of 0.9 hideHalf around the mark and moves them inward.
         Vec3 out = this.jitter(1.0D).normalize().scale(this.hideHalf() * 0.9D);
         this.puff(at.add(out), out.scale(-0.05D), 18 + this.rnd.nextInt(10), 0.26F, -0.008F, MURK,
            0.36F);
      }

      for(i = 0; i < 9; ++i) {
         double a = this.rnd.nextDouble() * Math.PI * 2.0D;
         Vec3 flat = new Vec3(Math.cos(a), 0.0D, Math.sin(a));
         // Grit rises from the ground half a block out in random directions and drifts outward.
         Vec3 g = groundAt(at.x + flat.x * 0.5D, at.z + flat.z * 0.5D);
         this.puff(g.add(this.jitter(0.12D)).add(0.0D, 0.05D, 0.0D),
            flat.scale(0.055D + this.rnd.nextDouble() * 0.05D).add(0.0D, 0.03D, 0.0D),
            22 + this.rnd.nextInt(10), 0.26F, 0.042F, GRIT, 0.26F, GRIT_FALL, GRIT_DRAG);
      }

   }

   private void bleed() {
      // Drips from the target every third tick after the strike, except on a miss.
      if(this.age % 3 == 0 && !this.missed) {
         this.mote(this.onTargetBody(), (new Vec3(0.0D, -0.02D, 0.0D)).add(this.jitter(0.014D)), 18,
            0.034F * this.scale, VIOLET, MURK, 0.01F, 0.96F);
      }

   }

   protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
      // Below this fade nothing is drawn. The coil draws before the drive, and the drive before
      // the seam.
      if(!(this.fade <= 0.03F)) {
         this.drawCoil(buffer, cam, t);
         this.drawDrive(buffer, cam, camLeft, camUp);
         this.drawSeam(buffer, cam, camLeft, camUp, t);
      }
   }

   private void drawCoil(VertexConsumer buffer, Vec3 cam, float t) {
      if(!(this.swell <= 0.03F) && !this.dying) {
         AABB box = this.body();
         Vec3 c = box.getCenter();
         double baseY = box.minY;
         // At full tighten the 0.588 example radius shrinks to 0.588 * 0.65 ≈ 0.382.
         float r = (float)(this.coilRadius() * (double)(1.0F - COIL_TIGHTEN * this.tighten));
         float h = (float)(box.getYsize() * 0.92D);
         float a = this.swell * this.fade;
         FxGeometry.spiral(buffer, cam, c.x, baseY + box.getYsize() * 0.06D, c.z, r, h, COIL_TURNS,
            t * 0.14F, (float)(this.reach() * 0.055D), VIOLET, 0.45F * a, COIL_SEGMENTS, 1.0F);
         // The second, thinner and brighter strand runs slightly inside the first, offset in phase
         // by 0.35.
         FxGeometry.spiral(buffer, cam, c.x, baseY + box.getYsize() * 0.06D, c.z, r * 0.92F, h, COIL_TURNS,
            t * 0.14F + 0.35F, (float)(this.reach() * 0.022D), VIOLET_LIT, 0.35F * a, COIL_SEGMENTS, 1.0F);
         if(this.casterFloor != null) {
            FxGeometry.ring(buffer, cam, this.casterFloor.x, this.casterFloor.y + FLOOR_LIFT, this.casterFloor.z,
               (float)(this.coilRadius() * 1.25D), (float)(this.coilRadius() * 0.38D), VIOLET, 0.24F * a, RING_SIDES);
         }

      }
   }

   private void drawDrive(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
      // Both width and alpha scale with tighten, so the drive stays hidden during the swell, while
      // tighten is 0.
      if(!this.struck && !(this.swell <= 0.15F) && !this.dying) {
         double r = this.reach();
         float w = (float)(r * 0.05D * (double)this.tighten);
         float a = 0.62F * this.tighten * this.fade;
         if(a <= 0.02F) {
            return;
         } else {
            int side = this.strikingSide();
            // Tries the striking side first, then the opposite side. Only if neither edgeFlow call
            // draws does the plate ahead of the caster appear.
            if(!edgeFlow(buffer, cam, camLeft, camUp, side, EDGE_WINDOW_MS, w, VIOLET, VIOLET_LIT, a)) {
               if(edgeFlow(buffer, cam, camLeft, camUp, -side, EDGE_WINDOW_MS, w, VIOLET, VIOLET_LIT, a)) {
                  return;
               } else {
                  Vec3 plate = this.front().add(this.dir.scale(r * 0.12D));
                  float pr = (float)(r * 0.3D * (double)this.tighten);
                  FxGeometry.disc(buffer, cam, plate, this.dir, pr, PLATE_SIDES, VIOLET_LIT, VIOLET, 0.26F * a, 0.0F);
                  FxGeometry.ringDir(buffer, cam, plate.x, plate.y, plate.z, this.dir, pr,
                     (float)(r * 0.026D), VIOLET, 0.38F * a, PLATE_SIDES);
               }
            }
         }
      }
   }

   private void drawSeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
      if(this.markOffset != null && !this.missed) {
         // Measures time since the strike in ticks. A negative value is possible before the strike
         // and is skipped.
         float since = t - (float)this.markAt;
         if(since < 0.0F) {
            return;
         } else {
            float k = clamp01(since / SEAM_TICKS);
            if(k >= 1.0F) {
               return;
            } else {
               float a = (1.0F - k) * this.fade;
               double half = this.hideHalf();
               Vec3 c = this.markPoint().subtract(this.dir.scale(half * 0.08D));
               // The ring grows from 0.26 to 1.66 hideHalf over k, while its width and the alpha
               // shrink toward zero.
               FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, this.markAxis,
                  (float)(half * (0.26D + 1.4D * (double)k)),
                  (float)(half * 0.12D * (double)(1.0F - k) + 0.012D), VIOLET_LIT, 0.6F * a, RING_SIDES);
               FxGeometry.disc(buffer, cam, c, this.markAxis, (float)(half * (0.3D + 0.3D * (double)k)), PLATE_SIDES,
                  SEAM, VIOLET, 0.48F * a, 0.0F);
               FxGeometry.cylinder(buffer, cam, c.subtract(this.markAxis.scale(half * 0.08D)),
                  c.add(this.markAxis.scale(half * 0.26D)),
                  (float)(half * 0.16D * (double)(1.0F - k)),
                  (float)(half * 0.34D * (0.5D + (double)k)), PLATE_SIDES, SEAM, VIOLET, 0.4F * a, 0.0F);
               // The starburst flashes only during the first 5 ticks, dimming linearly.
               if(since < 5.0F) {
                  float flash = 1.0F - since / 5.0F;
                  FxGeometry.starBurst(buffer, cam, camLeft, camUp, c.x, c.y, c.z,
                     (float)(half * 0.7D), (float)(half * 0.14D), 4, SEAM, VIOLET_LIT,
                     0.45F * flash * this.fade, t * 0.18F);
               }

            }
         }
      }
   }

   protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
      if(!(this.fade <= 0.03F)) {
         if(this.swell > 0.03F && !this.dying) {
            AABB box = this.body();
            Vec3 c = box.getCenter();
            double baseY = box.minY;
            // The fog coil runs slightly inside the lit strand and is wider, giving the strand a
            // dark backing.
            float r = (float)(this.coilRadius() * (double)(1.0F - COIL_TIGHTEN * this.tighten) * 0.96D);
            FxGeometry.spiral(fog, cam, c.x, baseY + box.getYsize() * 0.06D, c.z, r,
               (float)(box.getYsize() * 0.92D), COIL_TURNS, t * 0.14F, (float)(this.reach() * 0.075D), MURK,
               0.4F * this.swell * this.fade, COIL_SEGMENTS, 1.0F);
            if(this.casterFloor != null) {
               FxGeometry.disc(fog, cam, this.casterFloor.add(0.0D, FLOOR_LIFT, 0.0D), UP,
                  (float)(this.coilRadius() * 1.15D), PLATE_SIDES, VOID_BLACK, MURK,
                  0.32F * this.swell * this.fade, 0.0F);
            }
         }

         if(this.markOffset != null && !this.missed) {
            float since = t - (float)this.markAt;
            // The stain fades linearly over 30 ticks from an alpha of 0.62 times fade.
            if(!(since < 0.0F) && !(since >= STAIN_TICKS)) {
               float a = (1.0F - since / STAIN_TICKS) * 0.62F * this.fade;
               double half = this.hideHalf();
               Vec3 c = this.markPoint().subtract(this.dir.scale(half * 0.05D));
               // Opens from 60% to full size over the first 4 ticks, since since * 0.25 clamps at
               // since = 4.
               float open = (float)(half * 0.32D * (0.6D + 0.4D * (double)clamp01(since * 0.25F)));
               FxGeometry.cylinder(fog, cam, c.add(this.markAxis.scale(half * 0.1D)),
                  c.subtract(this.markAxis.scale(half * 0.06D)), open * 0.35F, open, 12, VOID_BLACK, MURK,
                  a * 0.5F, a);
            }
         }
      }
   }
}
