/*
 * Draws a digging attack: a ridge of heaving earth runs along the ground from under the user to
 * under the target, the ground there bursts open and throws clods, and dust then trickles from the
 * hole's lip. onTick moves through a timeline cut at ridgeEnd, burstEnd and rainEnd. It fills the
 * heaves and clods lists and sets the doors and flash values, which renderCore and renderDark read
 * each frame using the partial tick t. The burst branch runs once, on the first tick after
 * ridgeEnd, guarded by the burst flag. Every tick branch ends with advanceClods, which keeps both
 * lists trimmed.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class DigFx extends AbstractMoveFx {
   private static final int EARTH = -8760792;
   private static final int SOIL = -11060708;
   private static final int EARTH_DEEP = -13755122;
   private static final int STONE = -9738660;
   private static final int FLECK = -3159884;
   private static final int HOLE = -16382710;
   private static final int DUST = -5728904;
   private static final int SCOUR = -4216968;
   /**
    * Length of the reference timeline, in ticks. RIDGE_END, BURST_END and RAIN_END are positions
    * on it, and beat scales them to the real duration.
    */
   private static final int NOMINAL = 46;
   private static final int RIDGE_END = 12;
   private static final int BURST_END = 22;
   private static final int RAIN_END = 32;
   /**
    * Each heave draws four plates, lives HEAVE_LIFE ticks, and spends its first HEAVE_RISE ticks
    * rising. At most MAX_HEAVES are kept, and the oldest is dropped first.
    */
   private static final int HEAVE_PLATES = 4;
   private static final int HEAVE_LIFE = 10;
   private static final int HEAVE_RISE = 3;
   private static final int MAX_HEAVES = 14;
   private static final int TRAPDOORS = 4;
   /**
    * Trapdoor tilt from the ground once they settle. drawTrapdoors then lays them out further, to
    * a full half turn.
    */
   private static final double TRAPDOOR_ANGLE = Math.toRadians(105.0);
   private static final int TRAPDOOR_LUMPS = 3;
   /**
    * Clods thrown at the burst. MAX_CLODS caps the live list, so later throws are skipped once it
    * is full.
    */
   private static final int CHIMNEY_CLODS = 34;
   private static final int MAX_CLODS = 40;
   private static final int THROAT_SIDES = 12;
   private static final double THROAT_DEPTH = 1.0;
   private static final int MOUTH_PANELS = 12;
   private static final int HEAP_LUMPS = 12;
   private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
   private final Entity user;
   private final List<DigFx.Heave> heaves = new ArrayList<>();
   private final List<DigFx.Clod> clods = new ArrayList<>();
   private final double fieldY;
   private final double entryY;
   private final Vec3 entry;
   private final Vec3 userFace;
   private final Vec3 heapAt;
   private final int ridgeEnd;
   private final int burstEnd;
   private final int rainEnd;
   private Vec3 exit;
   private double bore;
   private float doors;
   private float flash;
   private boolean burst;

   /**
    * Entry sits at the user's feet, or at the source when there is no live user. Exit sits under
    * the target at ground height. Stage ends are forced at least 4 ticks apart. For duration 10:
    * beat(12)=3, beat(22)=5 is raised to 7, and beat(32)=7 is raised to 11, so rainEnd can pass
    * the duration.
    */
   DigFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
      super(source, target, targetFallback, scale, durationTicks);
      this.user = user;
      this.fieldY = this.targetBox.minY;
      // A removed or missing user gives no box, so the entry height falls back to the target's
      // ground level.
      AABB ub = user != null && !user.isRemoved() ? drawnBox(user) : null;
      this.entryY = ub != null ? ub.minY : this.fieldY;
      this.entry = ub != null
         ? new Vec3(ub.getCenter().x, this.entryY, ub.getCenter().z)
         : new Vec3(source.x, this.entryY, source.z);
      this.exit = new Vec3(this.targetCenter.x, this.fieldY, this.targetCenter.z);
      this.bore = this.girth();
      // With a user, f is the Minecraft facing vector for the yaw, which puts the heap 2.3 bores
      // behind the user. Without a user the angle comes from dir, and f then points opposite dir's
      // horizontal part.
      double yaw = user != null ? Math.toRadians(user.getYRot()) : Math.atan2(this.dir.x, -this.dir.z);
      Vec3 f = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
      // Guards the normalize against a zero-length vector.
      this.userFace = f.lengthSqr() > 1.0E-6 ? f.normalize() : new Vec3(0.0, 0.0, 1.0);
      this.heapAt = this.entry.subtract(this.userFace.scale(this.bore * 2.3));
      this.ridgeEnd = this.beat(RIDGE_END);
      this.burstEnd = Math.max(this.ridgeEnd + 4, this.beat(BURST_END));
      this.rainEnd = Math.max(this.burstEnd + 4, this.beat(RAIN_END));
   }

   // Scales a tick timing from the nominal 46-tick timeline to the actual duration.
   private int beat(int nominal) {
      // The floor of 1 keeps very short durations from giving a zero-tick stage. For duration 46
      // the values are unchanged.
      return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL));
   }

   private static float clamp01(float f) {
      return f < 0.0F ? 0.0F : (f > 1.0F ? 1.0F : f);
   }

   /**
    * Bore radius is 0.6 of the user's widest horizontal side, with a minimum of 0.5. A 0.6-wide
    * user gives 0.36, which is raised to 0.5. Without a user it is 0.42 of the target box size.
    */
   private double girth() {
      AABB b = this.user != null && !this.user.isRemoved() ? drawnBox(this.user) : null;
      return b != null
         ? Math.max(0.5, Math.max(b.getXsize(), b.getZsize()) * 0.6)
         : Math.max(0.5, this.targetBox.getSize() * 0.42);
   }

   /**
    * Burst radius is never smaller than the bore. A target 1.4 wide gives 0.84, unless the bore is
    * larger.
    */
   private double blast() {
      return Math.max(this.bore, Math.max(this.targetBox.getXsize(), this.targetBox.getZsize()) * 0.6);
   }

   @Override
   protected void onMissed() {
      // Re-anchors the exit to the current targetCenter, kept at ground level, so the burst
      // happens where the target now stands.
      this.exit = new Vec3(this.targetCenter.x, this.fieldY, this.targetCenter.z);
   }

   /**
    * Ridge completion from 0 to 1 over the ridge stage. The max(1) prevents division by zero.
    */
   private float progress(float t) {
      return clamp01(t / Math.max(1, this.ridgeEnd));
   }

   /**
    * Ridge front position. It reaches the exit at ridgeEnd and stays there after.
    */
   private Vec3 head(float t) {
      return this.entry.lerp(this.exit, this.progress(t));
   }

   /**
    * Horizontal vector perpendicular to dir. If dir is vertical, the perpendicular is zero and the
    * X axis is used instead.
    */
   private Vec3 lateral() {
      Vec3 l = new Vec3(-this.dir.z, 0.0, this.dir.x);
      return l.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : l.normalize();
   }

   @Override
   protected void onTick() {
      // Ridge stage: one heave per tick at the moving front, digging sounds every 2 and 5 ticks,
      // and camera trauma that grows from 0.1 to 0.18 as the ridge advances.
      if (this.age <= this.ridgeEnd) {
         // The opening sounds play on the first tick only.
         if (this.age == 1) {
            this.sound(this.entry, SoundEvents.RAVAGER_STEP, 0.8F, 0.55F);
            this.sound(this.entry, SoundEvents.ROOTED_DIRT_BREAK, 0.9F, 0.6F);
            this.sound(this.entry, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.8F, 0.55F);
         }

         this.pushHeave(this.head(this.age));
         if (this.age % 2 == 0) {
            this.sound(this.head(this.age), SoundEvents.GRAVEL_HIT, 0.55F, 0.55F + this.rnd.nextFloat() * 0.3F);
         }

         if (this.age % 5 == 0) {
            this.sound(this.head(this.age), SoundEvents.STONE_BREAK, 0.45F, 0.72F + this.rnd.nextFloat() * 0.2F);
         }

         this.traumaNear(0.1F + 0.08F * this.progress(this.age), 26.0);
         this.advanceClods();
      } else if (!this.burst) {
         this.burst = true;
         // Flash then decays by 0.78, 0.82 or 0.86 per tick depending on the stage. After 5 burst
         // ticks it is about 0.29. renderCore stops drawing the flash below 0.03.
         this.doors = 1.0F;
         this.flash = 1.0F;
         this.sound(this.exit, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.42F);
         this.sound(this.exit, SoundEvents.STONE_BREAK, 1.0F, 0.32F);
         this.sound(this.exit, SoundEvents.MACE_SMASH_GROUND, 1.0F, 0.75F);
         this.sound(this.exit, SoundEvents.ROOTED_DIRT_BREAK, 0.9F, 0.5F);
         this.traumaNear(0.85F, 34.0);
         this.strikeTarget(1.6F, AbstractMoveFx.React.KNOCKDOWN);
         this.thrustSelf(0.0F);

         for (int i = 0; i < CHIMNEY_CLODS; i++) {
            this.throwClod();
         }

         for (int i = 0; i < 12; i++) {
            this.puff(
               this.exit.add(this.jitter(this.blast() * 0.8)).add(0.0, 0.12, 0.0),
               this.jitter(0.05).add(0.0, 0.07 + this.rnd.nextDouble() * 0.05, 0.0),
               30 + this.rnd.nextInt(14),
               0.46F,
               0.07F,
               DUST,
               0.4F
            );
         }

         // Twenty flecks leave a ring at half the blast radius, moving outward and upward.
         for (int i = 0; i < 20; i++) {
            Vec3 out = new Vec3(this.rnd.nextDouble() - 0.5, 0.0, this.rnd.nextDouble() - 0.5).normalize();
            this.mote(
               this.exit.add(out.scale(this.blast() * 0.5)).add(0.0, 0.15, 0.0),
               out.scale(0.1 + this.rnd.nextDouble() * 0.12).add(0.0, 0.22 + this.rnd.nextDouble() * 0.16, 0.0),
               16 + this.rnd.nextInt(10),
               0.055F,
               FLECK,
               STONE,
               0.026F,
               0.96F
            );
         }

         this.advanceClods();
      } else if (this.age <= this.burstEnd) {
         // Burst stage: on even ticks, sand sounds and a dust puff anywhere within the blast
         // radius.
         if (this.age % 2 == 0) {
            this.sound(this.exit, SoundEvents.SAND_FALL, 0.45F, 0.55F + this.rnd.nextFloat() * 0.3F);
            this.puff(
               this.exit.add(this.jitter(this.blast())).add(0.0, 0.1, 0.0),
               this.jitter(0.04).add(0.0, 0.05, 0.0),
               26 + this.rnd.nextInt(12),
               0.38F,
               0.055F,
               DUST,
               0.3F
            );
         }

         this.flash *= 0.78F;
         this.advanceClods();
      } else if (this.age <= this.rainEnd) {
         this.flash *= 0.82F;
         if (this.age % 4 == 0) {
            this.sound(this.exit, SoundEvents.GRAVEL_BREAK, 0.35F, 0.7F + this.rnd.nextFloat() * 0.4F);
         }

         this.advanceClods();
      } else {
         // Settling tail: one sound on the tick after rainEnd. Then, every 5 ticks, dust and
         // flecks drift downward from a random point on the hole's lip, 0.9 bore from the exit.
         if (this.age == this.rainEnd + 1) {
            this.sound(this.exit, SoundEvents.SAND_FALL, 0.55F, 0.65F);
            this.sound(this.exit, SoundEvents.ROOTED_DIRT_PLACE, 0.45F, 0.7F);
         }

         if (this.age % 5 == 0) {
            Vec3 lip = this.exit
               .add(
                  new Vec3(this.rnd.nextDouble() - 0.5, 0.0, this.rnd.nextDouble() - 0.5).normalize().scale(this.bore * 0.9)
               )
               .add(0.0, 0.06, 0.0);
            this.puff(lip, new Vec3(0.0, -0.015, 0.0), 20 + this.rnd.nextInt(8), 0.2F, 0.025F, DUST, 0.18F);
            this.mote(
               lip.add(this.jitter(0.1)), new Vec3(0.0, -0.03, 0.0), 14 + this.rnd.nextInt(6), 0.04F, FLECK, STONE, 0.004F, 0.96F
            );
            this.sound(this.exit, SoundEvents.GRAVEL_HIT, 0.2F, 1.0F + this.rnd.nextFloat() * 0.3F);
         }

         this.flash *= 0.86F;
         this.advanceClods();
      }
   }

   private void pushHeave(Vec3 at) {
      // Heaves are appended, so index 0 is the oldest and is dropped first at the cap.
      if (this.heaves.size() >= MAX_HEAVES) {
         this.heaves.remove(0);
      }

      DigFx.Heave h = new DigFx.Heave();
      h.at = at;
      h.born = this.age;
      // Yaw follows dir with up to 0.25 rad of jitter either way. Span is 0.75 to 1.1 bores.
      h.yaw = Math.atan2(this.dir.z, this.dir.x) + (this.rnd.nextDouble() - 0.5) * 0.5;
      h.span = (float)(this.bore * (0.75 + this.rnd.nextDouble() * 0.35));
      this.heaves.add(h);
      Vec3 lat = this.lateral();

      // Three dust and fleck pairs, scattered up to 0.9 span to either side of the ridge line.
      for (int i = 0; i < 3; i++) {
         Vec3 side = lat.scale((this.rnd.nextDouble() - 0.5) * h.span * 1.8);
         this.puff(
            h.at.add(side).add(0.0, 0.06, 0.0),
            side.scale(0.04).add(0.0, 0.035, 0.0),
            22 + this.rnd.nextInt(10),
            0.28F,
            0.045F,
            DUST,
            0.26F
         );
         this.mote(
            h.at.add(side).add(0.0, 0.1, 0.0),
            side.scale(0.06).add(0.0, 0.14 + this.rnd.nextDouble() * 0.08, 0.0),
            12 + this.rnd.nextInt(8),
            0.05F,
            FLECK,
            STONE,
            0.022F,
            0.95F
         );
      }
   }

   private void throwClod() {
      // When the list is full, the throw is silently skipped.
      if (this.clods.size() < MAX_CLODS) {
         DigFx.Clod c = new DigFx.Clod();
         double a = this.rnd.nextDouble() * Math.PI * 2.0;
         // Start point lies within 0.45 of the blast radius around the exit. Launch speed is
         // mostly upward, 0.4 to 0.54 per tick, with a small outward drift.
         double r = this.blast() * this.rnd.nextDouble() * 0.45;
         c.pos = this.exit.add(Math.cos(a) * r, 0.15 + this.rnd.nextDouble() * 0.3, Math.sin(a) * r);
         c.prev = c.pos;
         c.vel = new Vec3(Math.cos(a) * 0.035, 0.4 + this.rnd.nextDouble() * 0.14, Math.sin(a) * 0.035).add(this.jitter(0.02));
         c.hx = (float)(this.blast() * (0.2 + this.rnd.nextDouble() * 0.22));
         c.hy = (float)(this.blast() * (0.14 + this.rnd.nextDouble() * 0.18));
         c.hz = (float)(this.blast() * (0.2 + this.rnd.nextDouble() * 0.22));
         c.yaw = this.rnd.nextDouble() * Math.PI * 2.0;
         c.spin = (this.rnd.nextDouble() - 0.5) * 0.6;
         c.seed = this.rnd.nextInt(100000);
         // Lifetime covers the burst and rain stages plus 6 ticks, with a minimum of 8. For
         // duration 46 this is 32-12+6=26 ticks.
         c.life = Math.max(8, this.rainEnd - this.ridgeEnd + 6);
         this.clods.add(c);
      }
   }

   private void advanceClods() {
      // Heaves expire here too, HEAVE_LIFE ticks after they were born, so every tick branch trims
      // both lists.
      this.heaves.removeIf(h -> this.age - h.born >= HEAVE_LIFE);
      Iterator<DigFx.Clod> it = this.clods.iterator();

      while (it.hasNext()) {
         DigFx.Clod c = it.next();
         // prev keeps last tick's position so drawClods can interpolate between ticks.
         c.prev = c.pos;
         // Gravity of 0.055 is added, then 1.5% drag, before the move. A clod launched at 0.47
         // peaks after roughly 8 ticks.
         c.vel = c.vel.add(0.0, -0.055, 0.0).scale(0.985);
         c.pos = c.pos.add(c.vel);
         c.yaw += c.spin;
         // A clod that reaches the ground lands with a sound and a dust puff.
         if (c.pos.y <= this.fieldY + c.hy) {
            Vec3 down = new Vec3(c.pos.x, this.fieldY + 0.04, c.pos.z);
            this.sound(down, SoundEvents.GRAVEL_HIT, 0.28F, 0.65F + this.rnd.nextFloat() * 0.45F);
            this.puff(down, this.jitter(0.03).add(0.0, 0.025, 0.0), 22 + this.rnd.nextInt(10), 0.24F, 0.035F, DUST, 0.26F);
            // Removing through the iterator keeps the loop valid while the list shrinks.
            it.remove();
         } else if (++c.age >= c.life) {
            it.remove();
         }
      }
   }

   @Override
   protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
      // Nothing glows while the effect is dying.
      if (!this.dying) {
         float a = this.fade;
         // The scour streak trails 2.4 bores behind the ridge front. It lasts 2 ticks past
         // ridgeEnd so the streak lingers briefly at the exit.
         if (t <= this.ridgeEnd + 2) {
            Vec3 h = this.head(t);
            Vec3 tail = h.subtract(this.dir.scale(this.bore * 2.4));
            FxGeometry.segment(buffer, cam, camLeft, camUp, tail.add(0.0, 0.05, 0.0), h.add(0.0, 0.05, 0.0), (float)(this.bore * 0.2), SCOUR, 0.26F * a);
            FxGeometry.ring(buffer, cam, h.x, h.y + 0.05, h.z, (float)(this.bore * 0.8), (float)(this.bore * 0.12), SCOUR, 0.22F * a, 18);
         }

         if (this.flash > 0.03F) {
            // Spread grows as flash fades, so the ring widens while dimming. At flash 1 the ring
            // radius is 1.1 blast. At flash 0.25 it is 1.1+0.75*3.2=3.5 blast. The dust column
            // shrinks with flash, from 3.4 blast tall.
            float spread = 1.0F - this.flash;
            double bl = this.blast();
            FxGeometry.ring(buffer, cam, this.exit.x, this.fieldY + 0.06, this.exit.z, (float)(bl * (1.1 + spread * 3.2)), (float)(bl * 0.3), DUST, 0.45F * this.flash * a, 30);
            FxGeometry.disc(buffer, cam, this.exit.add(0.0, 0.05, 0.0), UP, (float)(bl * (0.8 + spread * 1.6)), 16, SCOUR, DUST, 0.3F * this.flash * a, 0.05F * this.flash * a);
            FxGeometry.cylinder(buffer, cam, this.exit.add(0.0, 0.06, 0.0), this.exit.add(0.0, bl * 3.4 * this.flash, 0.0), (float)(bl * 0.72), (float)(bl * 0.22), 12, DUST, SCOUR, 0.2F * this.flash * a, 0.0F);
         }
      }
   }

   @Override
   protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
      float a = this.fade;
      this.drawRidge(fog, cam, t, a);
      // The entry hole is always drawn, slightly narrower than the bore and with a smooth rim.
      this.drawThroat(fog, cam, this.entry, (float)(this.bore * 0.85), a, false);
      this.drawHeap(fog, cam, a);
      // doors is set only by the burst branch, so the exit hole and trapdoors appear from the
      // burst onward.
      if (this.doors > 0.01F) {
         this.drawThroat(fog, cam, this.exit, (float)this.bore, a, true);
         this.drawTrapdoors(fog, cam, t, a);
      }

      this.drawClods(fog, cam, t);
   }

   /**
    * Dirt heap behind the entry: a squat cone 1.5 bores wide and 1.1 tall, topped with lumps.
    */
   private void drawHeap(VertexConsumer fog, Vec3 cam, float a) {
      double r = this.bore * 1.5;
      double h = this.bore * 1.1;
      float alpha = 0.95F * a;
      FxGeometry.cylinder(fog, cam, this.heapAt.add(0.0, 0.02, 0.0), this.heapAt.add(0.0, h, 0.0), (float)r, (float)(r * 0.12), 12, SOIL, EARTH, alpha, alpha);

      for (int i = 0; i < HEAP_LUMPS; i++) {
         // A step of about 2.399 rad spreads the lumps around the cone. k runs from 1/13 to 12/13,
         // so each later lump sits higher and nearer the centre. Fixed seeds keep the heap
         // identical every frame.
         double ang = i * 2.399;
         double k = (i + 1) / 13.0;
         Vec3 at = this.heapAt
            .add(Math.cos(ang) * r * (1.0 - k) * 0.85, h * k * 0.9 + 0.05, Math.sin(ang) * r * (1.0 - k) * 0.85);
         FxGeometry.boulder(fog, cam, at, (float)(r * 0.19), (float)(r * 0.14), (float)(r * 0.19), 0.4F, 7700L + i * 37L, ang * 1.3, EARTH, EARTH_DEEP, alpha);
      }
   }

   private void drawRidge(VertexConsumer fog, Vec3 cam, float t, float a) {
      Vec3 lat = this.lateral();
      AABB live = this.user != null && !this.user.isRemoved() ? drawnBox(this.user) : null;

      for (DigFx.Heave h : this.heaves) {
         float age0 = t - h.born;
         if (!(age0 < 0.0F) && !(age0 >= HEAVE_LIFE)) {
            // Lift rises linearly over 3 ticks, then falls to 0 over 7, ending at HEAVE_LIFE. At
            // age 5, lift is 1-2/7, about 0.71.
            float lift = age0 < HEAVE_RISE ? age0 / HEAVE_RISE : Math.max(0.0F, 1.0F - (age0 - HEAVE_RISE) / 7.0F);
            if (!(lift <= 0.02F)) {
               // A heave within two spans of the user's horizontal centre rises to 1.6 spans
               // instead of 0.85. Its plate tops also lean inward by up to half a span, closing
               // over the user.
               boolean shutter = live != null && Math.hypot(h.at.x - live.getCenter().x, h.at.z - live.getCenter().z) <= h.span * 2.0;
               double riseScale = shutter ? 1.6 : 0.85;
               double hood = shutter ? h.span * 0.5 : 0.0;

               for (int p = 0; p < HEAVE_PLATES; p++) {
                  // Four plates at right angles, each sloping from a grounded outer edge 1.5 spans
                  // out up to a raised inner edge 0.25 spans out.
                  double ang = Math.PI / 2 * p + h.yaw;
                  Vec3 out = new Vec3(Math.cos(ang), 0.0, Math.sin(ang));
                  Vec3 side = new Vec3(-out.z, 0.0, out.x).scale(h.span * 0.85);
                  Vec3 o0 = h.at.add(out.scale(h.span * 1.5)).add(side).add(0.0, 0.02, 0.0);
                  Vec3 o1 = h.at.add(out.scale(h.span * 1.5)).subtract(side).add(0.0, 0.02, 0.0);
                  double rise = h.span * riseScale * lift;
                  Vec3 inner = out.scale(h.span * 0.25 - hood * lift);
                  Vec3 i0 = h.at.add(inner).add(side).add(0.0, 0.02 + rise, 0.0);
                  Vec3 i1 = h.at.add(inner).subtract(side).add(0.0, 0.02 + rise, 0.0);
                  FxGeometry.quadFace(
                     fog, cam, o0.x, o0.y, o0.z, o1.x, o1.y, o1.z, i1.x, i1.y, i1.z, i0.x, i0.y, i0.z, FxGeometry.lerpColor(SOIL, EARTH, lift), 0.95F * a
                  );
                  FxGeometry.wall(fog, cam, i0, i1, (float)(h.span * 0.16 * lift), EARTH_DEEP, SOIL, 0.9F * a, 0.9F * a);
               }

               // The sideways offset uses sin(born) rather than rnd, so each heave's boulder stays
               // put between frames.
               FxGeometry.boulder(fog, cam, h.at.add(lat.scale(Math.sin(h.born) * h.span * 0.4)).add(0.0, h.span * 0.55 * lift, 0.0), h.span * 0.26F, h.span * 0.2F, h.span * 0.26F, 0.4F, 2200L + h.born * 53L, h.yaw, EARTH, EARTH_DEEP, 0.92F * a);
            }
         }
      }
   }

   private void drawThroat(VertexConsumer fog, Vec3 cam, Vec3 at, float radius, float alpha, boolean punched) {
      double floor = at.y;
      float r = punched ? radius * 1.15F : radius;
      long seed = punched ? 6200L : 3300L;
      // A fresh Random with a fixed seed on every call gives the same jagged rim each frame. The
      // punched exit draws 24 rim values and then 8 spill values in this order, and the entry
      // draws none.
      Random shape = new Random(seed);
      Vec3 black = new Vec3(at.x, floor + 0.06, at.z);
      FxGeometry.disc(fog, cam, black, UP, r * 0.88F, 12, HOLE, EARTH_DEEP, alpha, 0.9F * alpha);
      double lipRise = r * (punched ? 0.34 : 0.26);

      // Twelve 30-degree rim panels, each a wall of height lipRise with a dark slope inward to
      // 0.55 of the radius. For the exit, the radius and height are jittered by up to 22.5%.
      for (int i = 0; i < MOUTH_PANELS; i++) {
         double a0 = Math.PI / 6 * i;
         double a1 = Math.PI / 6 * (i + 1);
         double j0 = punched ? 1.0 + (shape.nextDouble() - 0.5) * 0.45 : 1.0;
         double j1 = punched ? 1.0 + (shape.nextDouble() - 0.5) * 0.45 : 1.0;
         Vec3 o0 = new Vec3(Math.cos(a0), 0.0, Math.sin(a0));
         Vec3 o1 = new Vec3(Math.cos(a1), 0.0, Math.sin(a1));
         Vec3 b0 = new Vec3(at.x, floor + 0.04, at.z).add(o0.scale(r * j0));
         Vec3 b1 = new Vec3(at.x, floor + 0.04, at.z).add(o1.scale(r * j1));
         float h = (float)(lipRise * (punched ? j0 : 1.0));
         FxGeometry.wall(fog, cam, b0, b1, h, EARTH_DEEP, SOIL, 0.95F * alpha, 0.95F * alpha);
         Vec3 i0 = new Vec3(at.x, floor + 0.05, at.z).add(o0.scale(r * 0.55));
         Vec3 i1 = new Vec3(at.x, floor + 0.05, at.z).add(o1.scale(r * 0.55));
         FxGeometry.quadFace(fog, cam, b0.x, b0.y + h, b0.z, b1.x, b1.y + h, b1.z, i1.x, i1.y, i1.z, i0.x, i0.y, i0.z, HOLE, 0.95F * alpha);
      }

      Vec3 top = new Vec3(at.x, floor + 0.02, at.z);
      // The shaft is as deep as the hole is wide in radius, since THROAT_DEPTH is 1.0.
      double depth = THROAT_DEPTH * r;
      FxGeometry.cylinder(fog, cam, top, top.subtract(0.0, depth, 0.0), r * 0.92F, r * 0.55F, THROAT_SIDES, EARTH_DEEP, HOLE, 0.92F * alpha, alpha);
      FxGeometry.disc(fog, cam, top.subtract(0.0, depth, 0.0), UP, r * 0.58F, THROAT_SIDES, HOLE, HOLE, alpha, alpha);

      for (int i = 0; i < 8; i++) {
         double ang = Math.PI / 4 * i + 0.3;
         Vec3 out = new Vec3(Math.cos(ang), 0.0, Math.sin(ang));
         double spill = punched ? 1.05 + shape.nextDouble() * 0.35 : 1.05;
         FxGeometry.boulder(
            fog, cam, top.add(out.scale(r * spill)).add(0.0, r * 0.1, 0.0), r * 0.22F, r * 0.13F, r * 0.22F, 0.4F, seed + i * 41L, ang, EARTH, EARTH_DEEP, 0.92F * alpha
         );
      }
   }

   private void drawTrapdoors(VertexConsumer fog, Vec3 cam, float t, float a) {
      // settle ramps from 0 to 1 over the 4 ticks after ridgeEnd. lay ramps from 0 to 1 between
      // burstEnd and rainEnd.
      float settle = clamp01((t - this.ridgeEnd) / 4.0F);
      float lay = t > this.burstEnd ? clamp01((t - this.burstEnd) / Math.max(1, this.rainEnd - this.burstEnd)) : 0.0F;
      double lean = TRAPDOOR_ANGLE + (Math.PI - TRAPDOOR_ANGLE) * lay;
      // A lean of 0 puts the door flat over the hole. 105 degrees stands it just past upright. π
      // lays it flat outward. Multiplying by settle makes the doors swing open from closed.
      lean *= settle;
      double cos = Math.cos(lean);
      double sin = Math.sin(lean);
      double bl = this.blast();

      for (int d = 0; d < TRAPDOORS; d++) {
         // Doors sit at roughly 45 degrees plus quarter turns. Each is hinged 2.1 blast radii out
         // from the exit and is 2.3 radii wide.
         double ang = Math.PI / 2 * d + 0.78;
         Vec3 out = new Vec3(Math.cos(ang), 0.0, Math.sin(ang));
         Vec3 side = new Vec3(-out.z, 0.0, out.x).scale(bl * 1.15);
         Vec3 hinge0 = this.exit.add(out.scale(bl * 2.1)).add(side).add(0.0, 0.02, 0.0);
         Vec3 hinge1 = this.exit.add(out.scale(bl * 2.1)).subtract(side).add(0.0, 0.02, 0.0);
         double reach = bl * 1.9;
         // lip = hinge - out·reach·cos + up·reach·sin. With cos below 0, past 90 degrees, the lip
         // swings outward beyond the hinge.
         Vec3 lip0 = hinge0.subtract(out.scale(reach * cos)).add(0.0, reach * sin, 0.0);
         Vec3 lip1 = hinge1.subtract(out.scale(reach * cos)).add(0.0, reach * sin, 0.0);
         FxGeometry.quadFace(fog, cam, hinge0.x, hinge0.y, hinge0.z, hinge1.x, hinge1.y, hinge1.z, lip1.x, lip1.y, lip1.z, lip0.x, lip0.y, lip0.z, SOIL, 0.95F * a);
         FxGeometry.wall(fog, cam, lip0, lip1, (float)(bl * 0.22), EARTH_DEEP, EARTH, 0.95F * a, 0.9F * a);

         for (int k = 0; k < TRAPDOOR_LUMPS; k++) {
            double u = (k + 0.5) / TRAPDOOR_LUMPS;
            Vec3 on = lip0.lerp(lip1, u).add(0.0, bl * 0.2, 0.0);
            FxGeometry.boulder(fog, cam, on, (float)(bl * 0.2), (float)(bl * 0.15), (float)(bl * 0.2), 0.42F, 5500L + d * 71L + k * 13L, ang + k, EARTH, EARTH_DEEP, 0.92F * a);
         }
      }
   }

   private void drawClods(VertexConsumer fog, Vec3 cam, float t) {
      // Partial-tick fraction used to interpolate clod positions between ticks.
      double pt = Math.max(0.0, Math.min(1.0, (t - this.age)));

      for (DigFx.Clod c : this.clods) {
         Vec3 at = c.prev.lerp(c.pos, pt);
         // The stored seed and yaw keep each clod's shape stable from frame to frame.
         FxGeometry.boulder(fog, cam, at, c.hx, c.hy, c.hz, 0.42F, c.seed, c.yaw, EARTH, EARTH_DEEP, 0.95F * this.fade);
      }
   }

   /**
    * A thrown lump. hx, hy and hz are its size along each axis, passed to boulder, and hy also
    * sets the height at which it lands. age counts ticks toward life.
    */
   private static final class Clod {
      Vec3 pos;
      Vec3 prev;
      Vec3 vel;
      float hx;
      float hy;
      float hz;
      double yaw;
      double spin;
      long seed;
      int age;
      int life;
   }

   /**
    * One ground swell on the ridge. born is the tick it was pushed, and it sets both the animation
    * time and the boulder's seed and offset.
    */
   private static final class Heave {
      Vec3 at;
      int born;
      double yaw;
      float span;
   }
}
