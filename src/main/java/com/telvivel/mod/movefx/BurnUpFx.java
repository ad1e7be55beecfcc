/*
 * Plays a timed fire move in five stages driven by age. First the user's own ring of flames drains
 * into a growing mass ahead of them. The mass is then released as a flaming log that rolls along
 * the ground to the target and bursts there for a single tick. A hold stage keeps pressing the
 * target, and finally the user cools in steam and ash while a last ember gutters out. onTick
 * advances the one-shot latches (released, burned, chilled, emberGone) and spawns particles,
 * sounds and entity effects. renderCore and renderDark draw geometry from that same state and the
 * phase ticks fixed at construction, gating each piece on the latches. Body height, radius and
 * feet level are re-derived from the source height every tick, so every position helper follows a
 * moving source.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class BurnUpFx extends AbstractMoveFx {
   private static final int WHITE_HOT = -2334;
   private static final int GOLD = -15286;
   private static final int ORANGE = -38392;
   private static final int DEEP_RED = -5757945;
   private static final int EMBER = -10612477;
   private static final int ASH = -11910082;
   private static final int SOOT = -14409957;
   private static final int STEAM = -9541534;
   /**
    * NOMINAL is the length of the reference timeline. The *_END and EMBER_OUT marks are positions
    * on it and reach the phase fields only through beat, so the whole schedule stretches or
    * shrinks with the real duration.
    */
   private static final int NOMINAL = 58;
   private static final int DRAW_END = 18;
   private static final int ROLL_END = 34;
   private static final int BURN_END = 44;
   private static final int COLD_END = 58;
   /**
    * ownFlame hard-codes a 40-degree step between indices, so the ring closes evenly only while
    * this stays 9.
    */
   private static final int OWN_FLAMES = 9;
   /**
    * drawThreads starts thread s at flame index s*9/5 truncated, which gives flames 0, 1, 3, 5 and
    * 7, and samples each thread at THREAD_POINTS points.
    */
   private static final int THREADS = 5;
   private static final int THREAD_POINTS = 8;
   private static final int MASS_RINGS = 4;
   private static final int MASS_SIDES = 14;
   private static final int LOG_SIDES = 16;
   private static final int LOG_CRESTS = 9;
   private static final int FACE_PANELS = 6;
   /**
    * Radians of log spin per unit of t in drawLog; at 0.42 a crest comes back to the same angle
    * about every 15 ticks.
    */
   private static final double ROLL_RATE = 0.42;
   private static final int WALL_PANELS = 12;
   /**
    * Half-angle of the flame wall arc in drawBurn: panels sweep from -110 to +110 degrees around
    * the target's feet, measured from the side that faces the user.
    */
   private static final double WALL_SPAN = Math.toRadians(110.0);
   private static final int FRAGMENTS = 5;
   private static final int EMBER_OUT = 54;
   private static final float HALF_PI = (float) (Math.PI / 2);
   private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
   /**
    * The source sits at this fraction of body height above the user's feet. Example: a source 3.4
    * above groundY gives bodyH 4 and puts userGroundY exactly on groundY. A source only 0.5 above
    * gets bodyH clamped to 1.2, so userGroundY drops to 0.52 below groundY.
    */
   private static final double MOUTH_FRACTION = 0.85;
   /**
    * Bottom of the target's box, read once. The log path, the burst ring and the scorch tracks all
    * stay on this level.
    */
   private final double groundY;
   /**
    * Filled only on the burst tick; drawBurn skips null entries.
    */
   private final Vec3[] fragDir = new Vec3[FRAGMENTS];
   /**
    * bodyH, bodyR and userGroundY are recomputed at the top of every onTick, not only in the
    * constructor.
    */
   private double bodyH;
   private double bodyR;
   private double userGroundY;
   /**
    * Phase boundaries in real ticks. The constructor guarantees rollEnd is at least drawEnd+8,
    * burnEnd at least rollEnd+6, coldEnd at least burnEnd+8 and emberOut at least burnEnd+4.
    */
   private final int drawEnd;
   private final int rollEnd;
   private final int burnEnd;
   private final int coldEnd;
   private final int emberOut;
   /**
    * Smoothed ground column under the user; onTick eases it 15% per tick toward liveAnchor, so
    * user-side effects trail a moving source instead of snapping to it.
    */
   private Vec3 bodyAnchor;
   /**
    * Start of the log's path. The constructor value is replaced by the gather point at the moment
    * of release, and renderDark also starts the scorch tracks here.
    */
   private Vec3 launchAt;
   /**
    * own weights the user's flame ring (1 at start, 0 from release); mass is its complement during
    * the draw stage.
    */
   private float own = 1.0F;
   private float mass = 0.0F;
   /**
    * Set to 1 on the burst tick and multiplied by 0.88 each tick, so it drops below drawBurn's
    * 0.03 threshold after 28 ticks.
    */
   private float bloom = 0.0F;
   /**
    * One-shot latches set in this order by onTick. Each guards a block that must run once, and the
    * render methods read them to know which pieces exist.
    */
   private boolean released;
   private boolean burned;
   private boolean chilled;
   private boolean emberGone;

   /**
    * Reads source, dir, targetBox and duration from the superclass, so super(...) must set them
    * first. Example with duration 29: drawEnd 9 and rollEnd 17. burnEnd becomes 23, because the
    * rollEnd+6 floor beats beat(44)=22. coldEnd is 31 and emberOut is 27.
    */
   BurnUpFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
      super(source, target, targetFallback, scale, durationTicks);
      this.groundY = this.targetBox.minY;
      this.bodyH = Math.max(1.2, Math.min(10.0, (source.y - this.groundY) / MOUTH_FRACTION));
      this.bodyR = Math.max(0.55, this.bodyH * 0.38);
      this.userGroundY = source.y - this.bodyH * MOUTH_FRACTION;
      this.bodyAnchor = this.liveAnchor();
      this.drawEnd = this.beat(DRAW_END);
      this.rollEnd = Math.max(this.drawEnd + 8, this.beat(ROLL_END));
      this.burnEnd = Math.max(this.rollEnd + 6, this.beat(BURN_END));
      this.coldEnd = Math.max(this.burnEnd + 8, this.beat(COLD_END));
      this.emberOut = Math.max(this.burnEnd + 4, this.beat(EMBER_OUT));
      // Provisional only; overwritten on the first roll tick.
      this.launchAt = this.gatherPoint();
   }

   // Scales a tick from the nominal 58-tick timeline to the actual duration.
   private int beat(int ticks) {
      // Example: duration 29 gives beat(18) = round(9.0) = 9. The floor of 1 keeps drawEnd, which
      // onTick divides by, from being zero.
      return Math.max(1, Math.round(ticks * this.duration / (float) NOMINAL));
   }

   private Vec3 liveAnchor() {
      Vec3 flat = new Vec3(this.dir.x, 0.0, this.dir.z);
      Vec3 feet = new Vec3(this.source.x, this.userGroundY, this.source.z);
      // Steps back from the horizontal aim by 0.9 bodyR, so user-side effects sit behind the
      // source. With a near-vertical aim there is no horizontal direction to step along, so the
      // anchor stays under the source.
      return flat.lengthSqr() < 1.0E-6 ? feet : feet.subtract(flat.normalize().scale(this.bodyR * 0.9));
   }

   private Vec3 userFeet() {
      return new Vec3(this.bodyAnchor.x, this.userGroundY, this.bodyAnchor.z);
   }

   private Vec3 userCenter() {
      return new Vec3(this.bodyAnchor.x, this.userGroundY + this.bodyH * 0.55, this.bodyAnchor.z);
   }

   private Vec3 flatAim() {
      Vec3 f = new Vec3(this.dir.x, 0.0, this.dir.z);
      // Falls back to +X when the aim is near vertical, so across, gatherPoint and the log still
      // get a unit direction.
      return f.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : f.normalize();
   }

   private Vec3 across() {
      Vec3 f = this.flatAim();
      // Quarter turn of the flat aim about the vertical; for aim (1,0,0) this gives (0,0,1). It
      // serves as the log's axis and the sideways direction for threads, wall, caps and tracks.
      return new Vec3(-f.z, 0.0, f.x);
   }

   private Vec3 gatherPoint() {
      // Example: bodyH 4 and bodyR 1.52 put the gather point 2.74 ahead of the feet and 2.48 above
      // them.
      return this.userFeet().add(this.flatAim().scale(this.bodyR * 1.8)).add(0.0, this.bodyH * 0.62, 0.0);
   }

   private Vec3 ownFlame(int i, float t) {
      // The angle stays fixed per index (40-degree steps offset by 0.35 rad). Radius varies
      // between 0.95 and 1.1 bodyR, and height between 0.6 and 0.88 bodyH, the height swaying
      // slowly with t.
      double a = 0.6981317007977318 * i + 0.35;
      double r = this.bodyR * (0.95 + 0.15 * Math.abs(Math.cos(a * 1.7)));
      double lift = this.bodyH * (0.6 + 0.28 * Math.abs(Math.sin(a * 2.3 + t * 0.03)));
      return this.userFeet().add(new Vec3(Math.cos(a) * r, lift, Math.sin(a) * r));
   }

   /**
    * Returns -1 before the draw stage ends to mean the log has not started; drawLog and renderDark
    * clamp that to 0. Example with drawEnd 18 and rollEnd 34: t 26 gives 0.5, and t 40 gives
    * 1.375, capped to 1.25. logCenter caps the lerp at 1, so the log rests at the target.
    */
   private float rollRun(float t) {
      if (t < this.drawEnd) {
         return -1.0F;
      } else {
         float run = (t - this.drawEnd) / (this.rollEnd - this.drawEnd);
         return Math.min(1.25F, run);
      }
   }

   private double logRadius() {
      return Math.max(0.9, this.bodyH * 0.55);
   }

   private double logHalfLength() {
      return Math.max(1.4, this.bodyR * 2.6);
   }

   private Vec3 logCenter(float run) {
      Vec3 from = this.launchAt;
      // The path ends with the log's underside on groundY, directly below the target centre.
      Vec3 to = new Vec3(this.targetCenter.x, this.groundY + this.logRadius(), this.targetCenter.z);
      Vec3 at = from.lerp(to, Math.min(1.0F, run));
      // Keeps the centre at least 0.95 log radius above groundY whatever the launch height, so the
      // log never sinks into the ground.
      return new Vec3(at.x, Math.max(this.groundY + this.logRadius() * 0.95, at.y), at.z);
   }

   @Override
   protected void onTick() {
      // Decays every tick in every stage, including the tick the burst sets it back to 1, because
      // this line runs first.
      this.bloom *= 0.88F;
      this.bodyH = Math.max(1.2, Math.min(10.0, (this.source.y - this.groundY) / MOUTH_FRACTION));
      this.bodyR = Math.max(0.55, this.bodyH * 0.38);
      this.userGroundY = this.source.y - this.bodyH * MOUTH_FRACTION;
      // Eased rather than assigned, so a sudden move of the source drifts the user-side effects
      // over several ticks.
      this.bodyAnchor = this.bodyAnchor.lerp(this.liveAnchor(), 0.15);
      // Uses <=, so the last draw tick has k = 1 (own 0, mass 1), and the release happens at
      // drawEnd+1.
      if (this.age <= this.drawEnd) {
         // Example with drawEnd 18 and age 9: k is 0.5, own and mass are both 0.5, and gatherSelf
         // receives 0.75.
         float k = (float)this.age / (float)this.drawEnd;
         this.own = 1.0F - k;
         this.mass = k;
         this.gatherSelf(0.5F + 0.5F * k);
         if (this.age == 1) {
            this.sound(this.userCenter(), SoundEvents.FIRECHARGE_USE, 0.9F, 0.45F);
            this.sound(this.userCenter(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.8F, 0.7F);
         }

         if (this.age % 3 == 0) {
            this.sound(this.userCenter(), SoundEvents.LAVA_POP, 0.7F, 0.5F + k * 0.6F);
         }

         if (this.age % 5 == 0) {
            this.sound(this.gatherPoint(), SoundEvents.BLAZE_SHOOT, 0.55F, 0.6F + k * 0.5F);
         }

         Vec3 gather = this.gatherPoint();

         for (int i = 0; i < 3; i++) {
            // Each mote starts at a random ring flame and moves 9% of its offset to the gather
            // point per tick.
            Vec3 from = this.ownFlame(this.rnd.nextInt(OWN_FLAMES), (float)this.age).add(this.jitter(0.15));
            Vec3 toward = gather.subtract(from);
            this.mote(from, toward.scale(0.09).add(this.jitter(0.02)), 12 + this.rnd.nextInt(6), 0.075F,
               this.rnd.nextBoolean() ? GOLD : ORANGE, DEEP_RED, -0.004F, 0.94F);
         }

         for (int i = 0; i < 2; i++) {
            // Two motes per tick start on a shell 0.7 bodyR around the gather point and move
            // inward.
            Vec3 out = this.jitter(1.0).normalize();
            this.mote(gather.add(out.scale(this.bodyR * 0.7)), out.scale(-0.05), 9, 0.07F, WHITE_HOT, GOLD, 0.0F, 0.95F);
         }

         // Soot puff every fourth tick, with opacity rising with k from nothing to 0.18.
         if (this.age % 4 == 0) {
            this.puff(
               this.userFeet().add(this.jitter(this.bodyR * 0.8)).add(0.0, this.bodyH * 0.4, 0.0),
               new Vec3(0.0, 0.05, 0.0).add(this.jitter(0.02)),
               24 + this.rnd.nextInt(10),
               0.26F,
               0.035F,
               SOOT,
               0.18F * k
            );
         }

         this.traumaNear(0.05F * k, 24.0);
      } else if (this.age < this.rollEnd) {
         this.own = 0.0F;
         this.mass = 0.0F;
         // First roll tick. launchAt is recaptured here because bodyAnchor and the body size moved
         // during the draw stage.
         if (!this.released) {
            this.released = true;
            this.launchAt = this.gatherPoint();
            this.thrustSelf(0.0F);
            this.sound(this.launchAt, SoundEvents.GENERIC_EXPLODE.value(), 0.9F, 0.5F);
            this.sound(this.launchAt, SoundEvents.BLAZE_SHOOT, 1.0F, 0.4F);
            this.sound(this.launchAt, SoundEvents.RAVAGER_ROAR, 0.8F, 0.45F);

            // Burst of 26 motes thrown outward from the launch point, each pushed forward along
            // the aim as well.
            for (int i = 0; i < 26; i++) {
               Vec3 out = this.jitter(1.0).normalize();
               this.mote(
                  this.launchAt.add(out.scale(this.bodyR * 0.6)),
                  out.scale(0.16 + this.rnd.nextDouble() * 0.2).add(this.flatAim().scale(0.14)),
                  16 + this.rnd.nextInt(10),
                  0.1F,
                  this.rnd.nextInt(3) == 0 ? WHITE_HOT : ORANGE,
                  DEEP_RED,
                  0.01F,
                  0.95F
               );
            }
         }

         // age is past drawEnd here, so run is never the -1 marker.
         float run = this.rollRun((float)this.age);
         Vec3 at = this.logCenter(run);
         Vec3 axis = this.across();
         if (this.age % 2 == 0) {
            this.sound(at, SoundEvents.LAVA_POP, 0.85F, 0.4F + this.rnd.nextFloat() * 0.25F);
         }

         if (this.age % 3 == 0) {
            this.sound(at, SoundEvents.BREEZE_SHOOT, 0.6F, 0.4F + this.rnd.nextFloat() * 0.2F);
            this.traumaNear(0.12F, 30.0);
         }

         for (int i = 0; i < 4; i++) {
            // Picks a uniform point along the log's length, within ±logHalfLength of its centre.
            Vec3 on = at.add(axis.scale((this.rnd.nextDouble() - 0.5) * 2.0 * this.logHalfLength()));
            this.mote(
               on.add(this.jitter(this.logRadius() * 0.6)),
               new Vec3(0.0, 0.1 + this.rnd.nextDouble() * 0.1, 0.0).add(this.flatAim().scale(-0.05)),
               14 + this.rnd.nextInt(10),
               0.09F,
               GOLD,
               ORANGE,
               -0.003F,
               0.96F
            );
         }

         if (this.age % 2 == 0) {
            // Every other tick, a soot puff rises from ground level under a random point of the
            // log.
            Vec3 on = at.add(axis.scale((this.rnd.nextDouble() - 0.5) * 2.0 * this.logHalfLength()));
            this.puff(
               new Vec3(on.x, this.groundY + 0.3, on.z),
               new Vec3(0.0, 0.07, 0.0).add(this.jitter(0.03)),
               30 + this.rnd.nextInt(14),
               0.42F,
               0.06F,
               SOOT,
               0.3F
            );
         }
      } else if (!this.burned) {
         // Runs on the first tick at or after rollEnd and does nothing else that tick; pressing
         // the target starts on the next tick.
         this.burned = true;
         this.bloom = 1.0F;

         // Directions lean forward (0.9–1.4), spread sideways (±0.55) and tilt up (0.25–0.8)
         // before normalising. They stay fixed, so drawBurn's shards fly along stable lines.
         for (int i = 0; i < FRAGMENTS; i++) {
            this.fragDir[i] = this.flatAim()
               .scale(0.9 + this.rnd.nextDouble() * 0.5)
               .add(this.across().scale((this.rnd.nextDouble() - 0.5) * 1.1))
               .add(0.0, 0.25 + this.rnd.nextDouble() * 0.55, 0.0)
               .normalize();
         }

         this.strikeTarget(1.7F, AbstractMoveFx.React.SCORCH);
         this.traumaNear(0.9F, 40.0);
         this.sound(this.impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.45F);
         this.sound(this.impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.85F, 0.9F);
         this.sound(this.impactPoint, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.9F, 0.55F);
         this.sound(this.impactPoint, SoundEvents.BLAZE_SHOOT, 1.0F, 0.35F);

         for (int i = 0; i < 40; i++) {
            Vec3 out = this.aroundAim(this.rnd.nextDouble() * Math.PI * 2.0).add(this.jitter(0.5)).normalize();
            this.mote(
               this.onTargetBody(),
               out.scale(0.22 + this.rnd.nextDouble() * 0.36).add(0.0, 0.24 + this.rnd.nextDouble() * 0.24, 0.0),
               20 + this.rnd.nextInt(16),
               0.1F,
               this.rnd.nextBoolean() ? WHITE_HOT : ORANGE,
               EMBER,
               0.028F,
               0.96F
            );
         }

         // Fourteen soot puffs spread over 0.7 of the target box width around its feet.
         for (int i = 0; i < 14; i++) {
            this.puff(
               this.ground().add(this.jitter(this.targetBox.getXsize() * 0.7)).add(0.0, 0.4, 0.0),
               this.jitter(0.05).add(0.0, 0.08, 0.0),
               32 + this.rnd.nextInt(16),
               0.5F,
               0.07F,
               SOOT,
               0.34F
            );
         }
      } else if (this.age < this.burnEnd) {
         // Runs every tick from the tick after the burst until burnEnd, with a pop and a rising
         // mote every third tick.
         this.pressTarget(0.6F);
         if (this.age % 3 == 0) {
            this.sound(this.targetCenter, SoundEvents.LAVA_POP, 0.8F, 0.45F + this.rnd.nextFloat() * 0.3F);
            this.mote(
               this.onTargetBody(), new Vec3(0.0, 0.12, 0.0).add(this.jitter(0.04)), 16 + this.rnd.nextInt(10), 0.075F, ORANGE, EMBER, -0.003F, 0.96F
            );
         }
      } else {
         // Set on the first tick at or after burnEnd; from then on renderDark draws the charred
         // user.
         if (!this.chilled) {
            this.chilled = true;
            this.swaySelf(3, 16.0F);
            this.sound(this.userCenter(), SoundEvents.FIRE_EXTINGUISH, 1.0F, 0.5F);
            this.sound(this.userCenter(), SoundEvents.LAVA_EXTINGUISH, 0.9F, 0.6F);
         }

         if (this.age < this.coldEnd) {
            // Example with burnEnd 44, coldEnd 58 and age 51: k is 0.5, steam opacity 0.225 and
            // ash opacity 0.13.
            float k = (float)(this.age - this.burnEnd) / (this.coldEnd - this.burnEnd);
            if (this.age % 2 == 0) {
               this.puff(
                  this.userFeet().add(this.jitter(this.bodyR * 0.9)).add(0.0, this.bodyH * (0.4 + this.rnd.nextDouble() * 0.6), 0.0),
                  new Vec3(0.0, 0.09 + this.rnd.nextDouble() * 0.05, 0.0).add(this.jitter(0.025)),
                  34 + this.rnd.nextInt(16),
                  0.34F,
                  0.05F,
                  STEAM,
                  0.3F * (1.0F - k * 0.5F)
               );
            }

            if (this.age % 3 == 0) {
               this.puff(
                  this.userFeet().add(this.jitter(this.bodyR * 0.7)).add(0.0, this.bodyH * 0.3, 0.0),
                  new Vec3(0.0, 0.04, 0.0).add(this.jitter(0.02)),
                  28 + this.rnd.nextInt(12),
                  0.26F,
                  0.04F,
                  ASH,
                  0.26F * (1.0F - k)
               );
            }

            // Fizz every ninth tick, with volume fading to silence as k reaches 1.
            if (this.age % 9 == 0) {
               this.sound(this.userCenter(), SoundEvents.FIRE_EXTINGUISH, 0.45F * (1.0F - k), 0.9F + this.rnd.nextFloat() * 0.3F);
            }
         }

         // The constructor keeps emberOut after burnEnd, so this branch always reaches it. The
         // latch makes the puff of ash fire once.
         if (!this.emberGone && this.age >= this.emberOut) {
            this.emberGone = true;
            this.sound(this.userCenter(), SoundEvents.FIRE_EXTINGUISH, 0.8F, 1.3F);
            this.sound(this.userCenter(), SoundEvents.LAVA_POP, 0.5F, 1.5F);

            for (int i = 0; i < 6; i++) {
               this.puff(
                  this.emberSeat(),
                  new Vec3(0.0, 0.06, 0.0).add(this.jitter(0.02)),
                  26 + this.rnd.nextInt(10),
                  0.18F,
                  0.03F,
                  ASH,
                  0.34F
               );
            }
         }
      }
   }

   private Vec3 emberSeat() {
      // Sits 0.35 bodyR behind the feet and 0.78 bodyH up. drawEmber, the final ash puffs and the
      // smoke columns all start here.
      return this.userFeet().subtract(this.flatAim().scale(this.bodyR * 0.35)).add(0.0, this.bodyH * 0.78, 0.0);
   }

   @Override
   protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
      // Each helper returns early outside its own stage, so all six are called on every render.
      this.drawOwnFire(buf, cam, camLeft, camUp, t);
      this.drawThreads(buf, cam, camLeft, camUp, t);
      this.drawMass(buf, cam, camLeft, camUp, t);
      this.drawLog(buf, cam, camLeft, camUp, t);
      this.drawBurn(buf, cam, camLeft, camUp, t);
      this.drawEmber(buf, cam, camLeft, camUp, t);
   }

   private void drawOwnFire(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
      if (!(this.own <= 0.02F)) {
         // Nothing is drawn once own is at or below 0.02. Example: own 0.5 gives round(4.5) = 5
         // flames, taken from the lowest indices.
         int alive = Math.max(0, Math.round(OWN_FLAMES * this.own));

         for (int i = 0; i < alive; i++) {
            Vec3 at = this.ownFlame(i, t);
            // Flames shrink from 0.55 bodyH to half that as own falls.
            float h = (float)(this.bodyH * 0.55 * (0.5F + 0.5F * this.own));
            FxGeometry.flameLick(
               buf,
               cam,
               camLeft,
               camUp,
               at.x,
               at.y,
               at.z,
               h,
               0.26F,
               0.0F,
               0.0F,
               DEEP_RED,
               ORANGE,
               GOLD,
               0.85F * this.own * this.fade,
               (float)(t * 0.5 + i * 1.9),
               6
            );
         }
      }
   }

   private void drawThreads(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
      // Threads show only through the draw stage and stop at once when the effect is dying.
      if (!(t > this.drawEnd) && !this.dying) {
         float k = Math.min(1.0F, t / Math.max(1.0F, (float)this.drawEnd));
         Vec3 gather = this.gatherPoint();
         Vec3[] pts = new Vec3[THREAD_POINTS];

         for (int s = 0; s < THREADS; s++) {
            Vec3 from = this.ownFlame((int)(s * OWN_FLAMES / (float) THREADS), t);

            for (int i = 0; i < THREAD_POINTS; i++) {
               // Divides by 7 so u runs from 0 to 1 across the eight points, which ties it to
               // THREAD_POINTS - 1.
               double u = i / 7.0;
               Vec3 straight = from.lerp(gather, u);
               // The bow is zero at both ends, so each thread stays pinned to its flame and the
               // gather point and bulges most midway.
               double bow = Math.sin(u * Math.PI) * this.bodyR * 0.8;
               double swing = Math.sin(t * 0.22 + s * 1.7 + u * 3.1);
               pts[i] = straight.add(this.across().scale(bow * swing * 0.6)).add(0.0, bow * 0.35, 0.0);
            }

            // The flame end dims from 0.35 to 0.21 while the gather end brightens from 0 to 0.65
            // as k grows.
            FxGeometry.ribbon(buf, cam, camLeft, camUp, pts, 0.24F, 0.05F, ORANGE, WHITE_HOT, 0.35F * (1.0F - k * 0.4F) * this.fade, 0.65F * k * this.fade);
         }
      }
   }

   private void drawMass(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
      // Skipped from release on; the log takes over the mass's role.
      if (!(this.mass <= 0.03F) && !this.released) {
         Vec3 at = this.gatherPoint();
         // Radius grows from 0.45 to 1.2 bodyR as mass goes from 0 to 1; the inner core is 0.55 of
         // that.
         float r = (float)(this.bodyR * (0.45 + 0.75 * this.mass));
         FxGeometry.sphereBand(buf, cam, at, UP, r, -HALF_PI, HALF_PI, MASS_RINGS, MASS_SIDES, DEEP_RED, ORANGE, 0.4F * this.mass * this.fade, 0.55F * this.mass * this.fade);
         FxGeometry.sphereBand(
            buf, cam, at, UP, r * 0.55F, -HALF_PI, HALF_PI, 3, 10, ORANGE, WHITE_HOT, 0.65F * this.mass * this.fade, 0.85F * this.mass * this.fade
         );

         for (int i = 0; i < 5; i++) {
            // Five tongues 72 degrees apart, turning 0.16 rad per unit of t with a small vertical
            // wobble.
            double a = t * 0.16 + i * (Math.PI * 2 / 5);
            Vec3 out = new Vec3(Math.cos(a), 0.25 * Math.sin(a * 1.4), Math.sin(a)).normalize();
            FxGeometry.flameTongueDir(
               buf,
               cam,
               camLeft,
               camUp,
               at.x + out.x * r,
               at.y + out.y * r,
               at.z + out.z * r,
               out,
               r * 1.3F,
               0.18F,
               ORANGE,
               WHITE_HOT,
               0.75F * this.mass * this.fade,
               (float)(t * 0.7 + i * 2.1)
            );
         }
      }
   }

   private void drawLog(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
      // The log exists only between release and burst.
      if (!this.released || this.burned) {
         return;
      }

      if (!this.dying) {
         float run = Math.max(0.0F, this.rollRun(t));
         Vec3 at = this.logCenter(run);
         Vec3 axis = this.across();
         Vec3 fwd = this.flatAim();
         double half = this.logHalfLength();
         double r = this.logRadius();
         float a = this.fade;
         Vec3 endA = at.subtract(axis.scale(half));
         Vec3 endB = at.add(axis.scale(half));
         FxGeometry.cylinder(buf, cam, endA, endB, (float)(r * 0.72), (float)(r * 0.72), LOG_SIDES, DEEP_RED, ORANGE, 0.55F * a, 0.55F * a);
         FxGeometry.cylinder(buf, cam, endA, endB, (float)(r * 0.4), (float)(r * 0.4), LOG_SIDES, ORANGE, WHITE_HOT, 0.75F * a, 0.85F * a);
         FxGeometry.disc(buf, cam, endA, axis, (float)(r * 0.72), 14, WHITE_HOT, DEEP_RED, 0.5F * a, 0.0F);
         FxGeometry.disc(buf, cam, endB, axis, (float)(r * 0.72), 14, WHITE_HOT, DEEP_RED, 0.5F * a, 0.0F);
         // foot and lip span the log's forward face from just above ground to above its middle.
         Vec3 foot = new Vec3(at.x, this.groundY + 0.05, at.z).add(fwd.scale(r * 0.55));
         Vec3 lip = at.add(fwd.scale(r * 0.72)).add(0.0, r * 0.35, 0.0);

         for (int i = 0; i < FACE_PANELS; i++) {
            // Splits -1..1 into six equal panels along the axis; the lip edge is narrowed to 0.92
            // of the length.
            double u0 = -1.0 + 2.0 * i / FACE_PANELS;
            double u1 = -1.0 + 2.0 * (i + 1) / FACE_PANELS;
            Vec3 f0 = foot.add(axis.scale(half * u0));
            Vec3 f1 = foot.add(axis.scale(half * u1));
            Vec3 l0 = lip.add(axis.scale(half * u0 * 0.92));
            Vec3 l1 = lip.add(axis.scale(half * u1 * 0.92));
            FxGeometry.quadShaded(
               buf,
               cam,
               f0.x,
               f0.y,
               f0.z,
               EMBER,
               0.2F * a,
               f1.x,
               f1.y,
               f1.z,
               EMBER,
               0.2F * a,
               l1.x,
               l1.y,
               l1.z,
               ORANGE,
               0.55F * a,
               l0.x,
               l0.y,
               l0.z,
               ORANGE,
               0.55F * a
            );
         }

         double roll = t * ROLL_RATE;

         for (int i = 0; i < LOG_CRESTS; i++) {
            // Spreads the nine crests evenly from -1 to 1; the 8 is LOG_CRESTS - 1.
            double u = -1.0 + 2.0 * i / 8.0;
            double ang = roll + i * (Math.PI * 2 / LOG_CRESTS);
            double cs = Math.cos(ang);
            double sn = Math.sin(ang);
            // show is 1 at the top, 0.25 at the front and back, and -0.5 at the bottom. Crests
            // with show at or below 0.03 (cosine below about -0.29) are skipped, which blanks
            // about 40% of each turn.
            float show = (float)(0.25 + 0.75 * cs);
            if (!(show <= 0.03F)) {
               // The crest circles in the plane of up and forward around the log axis, which makes
               // the log appear to roll toward the target.
               Vec3 crest = at.add(axis.scale(half * u * 0.95)).add(0.0, cs * r * 0.8, 0.0).add(fwd.scale(sn * r * 0.8));
               Vec3 curl = fwd.scale(r * (0.6 + 0.5 * show));
               FxGeometry.flameLick(
                  buf,
                  cam,
                  camLeft,
                  camUp,
                  crest.x,
                  crest.y,
                  crest.z,
                  (float)(r * (0.45 + 0.6 * show)),
                  0.3F,
                  (float)curl.x,
                  (float)curl.z,
                  DEEP_RED,
                  ORANGE,
                  WHITE_HOT,
                  0.85F * a * show,
                  (float)(t * 0.6 + i * 1.6),
                  6
               );
            }
         }

         FxGeometry.ring(buf, cam, at.x, this.groundY + 0.05, at.z, (float)(r * 1.3), 0.5F, ORANGE, 0.3F * a, 26);
      }
   }

   private void drawBurn(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
      if (!this.burned) {
         return;
      }

      // Example with rollEnd 34, coldEnd 58 and t 46: k is 0.5 and lit is half of fade. Drawing
      // stops once lit reaches 0.02.
      float k = Math.min(1.0F, Math.max(0.0F, (t - this.rollEnd) / Math.max(1, this.coldEnd - this.rollEnd)));
      float lit = (1.0F - k) * this.fade;
      if (lit <= 0.02F) {
         return;
      }

      double tr = Math.max(0.6, this.targetBox.getSize() * 0.5);
      double th = Math.max(1.2, this.targetBox.getYsize());
      Vec3 feet = this.ground();
      // Points back toward the user, so the middle of the wall arc faces where the log came from.
      Vec3 near = this.flatAim().scale(-1.0);
      Vec3 side = this.across();
      double wr = Math.max(0.5, this.targetBox.getSize() * 0.6);
      Vec3 prev = null;
      double prevF = -1.0;

      // Thirteen sample points make twelve panels; the first pass only records prev.
      for (int i = 0; i <= WALL_PANELS; i++) {
         double f = -1.0 + 2.0 * i / WALL_PANELS;
         double ang = f * WALL_SPAN;
         Vec3 at = feet.add(near.scale(Math.cos(ang) * wr)).add(side.scale(Math.sin(ang) * wr)).add(0.0, 0.04, 0.0);
         if (prev != null) {
            // Panels are tallest in the middle. The centre panel (average f near 0) gets taper
            // 1.8, while the end panel (f 0.833 to 1) gets 0.975.
            double taper = 0.9 + 0.9 * (1.0 - Math.abs((f + prevF) * 0.5));
            double lick = 0.88 + 0.12 * Math.sin(t * 0.45 + i * 1.7);
            float h = (float)(th * taper * lick * (0.55 + 0.45 * (1.0F - k)));
            FxGeometry.wall(buf, cam, prev, at, h, ORANGE, WHITE_HOT, 0.7F * lit, 0.2F * lit);
         }

         prev = at;
         prevF = f;
      }

      double cap = this.logRadius() * 0.72;
      // The two end caps fly out from 1 to 3.5 half-lengths of the log.
      double out = (1.0 + k * 2.5) * this.logHalfLength();

      for (int s = -1; s <= 1; s += 2) {
         double tumble = t * 0.22 + s;
         Vec3 axis = side.scale(Math.cos(tumble)).add(0.0, Math.sin(tumble), 0.0).normalize();
         // Caps start 0.1 th above the target centre and end 0.2 th below it, falling faster as k
         // grows.
         Vec3 at = this.targetCenter.add(side.scale(out * s)).add(0.0, th * 0.1 * (1.0F - k) - th * 0.3 * k * k, 0.0);
         FxGeometry.disc(buf, cam, at, axis, (float)cap, 14, WHITE_HOT, DEEP_RED, 0.8F * lit, 0.2F * lit);
      }

      for (int i = 0; i < FRAGMENTS; i++) {
         Vec3 d = this.fragDir[i];
         if (d != null) {
            // Shards move out along their fixed directions by up to 1.8 log half-lengths and drop
            // 0.45 th by k = 1.
            Vec3 base = this.targetCenter.add(d.scale(tr * 0.6 + this.logHalfLength() * 1.8 * k)).subtract(0.0, th * 0.45 * k * k, 0.0);
            FxGeometry.shard(buf, cam, base, base.add(d.scale(this.logRadius() * 1.2)), (float)(this.logRadius() * 0.18), ORANGE, WHITE_HOT, 0.8F * lit);
         }
      }

      // The shell's radius and opacity both scale with bloom, so it shrinks and fades as onTick
      // decays bloom.
      if (this.bloom > 0.03F) {
         FxGeometry.sphereBand(
            buf,
            cam,
            this.impactPoint,
            this.dir,
            (float)(tr * 1.1 * this.bloom),
            0.0F,
            HALF_PI,
            3,
            12,
            ORANGE,
            WHITE_HOT,
            0.5F * this.bloom * this.fade,
            0.85F * this.bloom * this.fade
         );
      }
   }

   private void drawEmber(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
      // The ember shows from drawEnd until the emberGone latch, dimming to 20% of fade by
      // emberOut.
      if (!(t < this.drawEnd) && !this.emberGone) {
         float k = Math.max(0.0F, Math.min(1.0F, (t - this.drawEnd) / Math.max(1, this.emberOut - this.drawEnd)));
         float lit = (1.0F - k * 0.8F) * this.fade;
         Vec3 at = this.emberSeat();
         // Flicker runs between 0.1 and 1.0 and scales both the flame height and the spark size.
         float flick = 0.55F + 0.45F * (float)Math.sin(t * 0.45);
         FxGeometry.flameLick(
            buf,
            cam,
            camLeft,
            camUp,
            at.x,
            at.y,
            at.z,
            (float)(this.bodyH * 0.16 * (1.0F - k * 0.7F) * flick),
            0.12F,
            0.0F,
            0.0F,
            EMBER,
            DEEP_RED,
            ORANGE,
            0.8F * lit,
            t * 0.6F,
            5
         );
         FxGeometry.spark(buf, cam, camLeft, camUp, at.x, at.y, at.z, 0.06F * this.scale * flick, ORANGE, EMBER, 0.6F * lit);
      }
   }

   @Override
   protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
      if (!(this.fade <= 0.03F)) {
         // The scorch tracks run from the launch point to the log head's ground position; head
         // clamps run to 1, so the tracks end under the target.
         if (this.released) {
            float run = Math.max(0.0F, this.rollRun(t));
            Vec3 axis = this.across();
            double half = this.logHalfLength();
            Vec3 head = this.logCenter(Math.min(1.0F, run));
            Vec3 from = new Vec3(this.launchAt.x, this.groundY + 0.02, this.launchAt.z);
            Vec3 to = new Vec3(head.x, this.groundY + 0.02, head.z);
            double w = half * 0.22;

            for (int side = -1; side <= 1; side += 2) {
               // Two tracks sit ±0.62 half-lengths out along the log axis, each 0.44 half-length
               // wide.
               Vec3 off = axis.scale(half * 0.62 * side);

               for (int i = 0; i < 6; i++) {
                  double f0 = i / 6.0;
                  double f1 = (i + 1) / 6.0;
                  Vec3 a0 = from.lerp(to, f0).add(off);
                  Vec3 b0 = from.lerp(to, f1).add(off);
                  // Opacity falls from 0.45 at the launch end to about 0.2 at the head.
                  float aa = (float)(0.45 * (1.0 - f0 * 0.55)) * this.fade;
                  float ab = (float)(0.45 * (1.0 - f1 * 0.55)) * this.fade;
                  FxGeometry.quadShaded(
                     fog,
                     cam,
                     a0.x - axis.x * w,
                     a0.y,
                     a0.z - axis.z * w,
                     SOOT,
                     aa,
                     a0.x + axis.x * w,
                     a0.y,
                     a0.z + axis.z * w,
                     SOOT,
                     aa,
                     b0.x + axis.x * w,
                     b0.y,
                     b0.z + axis.z * w,
                     ASH,
                     ab,
                     b0.x - axis.x * w,
                     b0.y,
                     b0.z - axis.z * w,
                     ASH,
                     ab
                  );
               }
            }

            // The shadow under the log is drawn only while the log exists.
            if (!this.burned) {
               FxGeometry.cylinder(
                  fog,
                  cam,
                  head.subtract(axis.scale(half)).subtract(0.0, this.logRadius() * 0.55, 0.0),
                  head.add(axis.scale(half)).subtract(0.0, this.logRadius() * 0.55, 0.0),
                  (float)(this.logRadius() * 0.45),
                  (float)(this.logRadius() * 0.45),
                  12,
                  SOOT,
                  ASH,
                  0.55F * this.fade,
                  0.3F * this.fade
               );
            }
         }

         if (this.chilled) {
            float k = Math.min(1.0F, (t - this.burnEnd) / Math.max(1, this.coldEnd - this.burnEnd));
            float dark = (1.0F - k * 0.45F) * this.fade;
            FxGeometry.disc(
               fog,
               cam,
               new Vec3(this.bodyAnchor.x, this.userGroundY + 0.02, this.bodyAnchor.z),
               UP,
               (float)(this.bodyR * 1.5),
               22,
               SOOT,
               ASH,
               0.35F * (1.0F - k * 0.6F) * this.fade,
               0.05F * this.fade
            );
            FxGeometry.sphereBand(
               fog,
               cam,
               this.userCenter(),
               UP,
               (float)(this.bodyR * 1.05),
               -0.6F,
               1.2F,
               3,
               12,
               SOOT,
               ASH,
               0.5F * dark,
               0.28F * dark
            );

            // Seats are taken at t = 0, so the charred stubs stay put while the live flames
            // swayed.
            for (int i = 0; i < OWN_FLAMES; i++) {
               Vec3 seat = this.ownFlame(i, 0.0F);
               FxGeometry.shard(fog, cam, seat, seat.add(UP.scale(this.bodyH * 0.2)), (float)(this.bodyR * 0.16), SOOT, ASH, 0.85F * dark);
            }

            Vec3 side = this.across();

            // Three smoke columns sit at -0.4, 0 and +0.4 bodyR across the ember seat. Each rises
            // 1.3 bodyH and widens from 0.22 to 0.55 bodyR, with its top drifting slowly.
            for (int i = 0; i < 3; i++) {
               double drift = Math.sin(t * 0.09 + i * 2.1) * this.bodyR * 0.35;
               Vec3 foot = this.emberSeat().add(side.scale(this.bodyR * 0.4 * (i - 1)));
               Vec3 top = foot.add(UP.scale(this.bodyH * 1.3)).add(side.scale(drift)).add(this.flatAim().scale(drift * 0.6));
               FxGeometry.cylinder(fog, cam, foot, top, (float)(this.bodyR * 0.22), (float)(this.bodyR * 0.55), 10, STEAM, ASH, 0.35F * dark, 0.05F * dark);
            }
         }
      }
   }
}
