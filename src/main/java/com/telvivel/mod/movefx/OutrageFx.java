/*
 * Plays a timed move effect between a user entity and a target, built on a nominal 56-tick score
 * that is stretched or squeezed to the real duration. There are three phases: a rage build-up, six
 * scheduled strikes, and a single finishing smash, followed by a reeling tail that lasts until the
 * effect ends. onTick advances the shared state once per tick: it sets aura and smash intensities,
 * spawns Lash and Split records, fires strikes, and prunes expired records. renderCore and
 * renderDark only read that state each frame, using the fractional time t so that shapes move
 * smoothly between ticks. The strike ticks are fixed once in the constructor, so onTick only
 * compares age against them.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class OutrageFx extends AbstractMoveFx {

   /**
    * Packed colours with an opaque top byte. Transparency comes from the separate alpha argument
    * passed with each draw call.
    */
   private static final int WHITE = 0xFFFFF0FA;
   private static final int VIOLET = 0xFF9B3BFF;
   private static final int CRIMSON = 0xFFE0244A;
   private static final int DEEP = 0xFF3A1170;
   private static final int BLOOD = 0xFF6E0C18;
   private static final int EYE = 0xFFFF3020;
   private static final int DUST = 0xFF4A3B33;
   private static final int SPLIT = 0xFF17101A;

   /**
    * Score positions are in units of the 56-tick nominal timeline, and beat converts them to real
    * ticks. RAGE_END ends the build-up, FINISH is the smash, and FINISH_END starts the reeling
    * tail.
    */
   private static final int NOMINAL = 56;
   private static final int RAGE_END = 12;
   private static final int FINISH = 40;
   private static final int FINISH_END = 48;

   /**
    * Score ticks of the six strikes, ascending and all after RAGE_END. Entries 2 and 5 (see
    * TAIL_INDEX) become tail sweeps and the rest become rakes.
    */
   private static final int[] STRIKE_SCORE = {13, 17, 23, 27, 34, 38};
   private static final int[] TAIL_INDEX = {2, 5};
   private static final int LASH_LIFE = 8;
   private static final int RAKE_POINTS = 7;
   private static final int RAKE_SPLINTERS = 3;
   private static final int SMASH_GASHES = 7;
   private static final int TAIL_JOINTS = 8;
   private static final int TAIL_SPINES = 5;
   private static final int AURA_ARCS = 9;
   private static final int RAGE_RIBBONS = 6;
   private static final int RIBBON_POINTS = 6;
   private static final int SHELL_RINGS = 4;
   private static final int SHELL_SIDES = 12;
   private static final int MAX_SPLITS = 10;
   private static final int SPLIT_LIFE = 40;
   private static final int DUST_PANELS = 18;
   private static final int DUST_LIFE = 14;
   /**
    * About π/2, so a sphere band from -POLE to POLE covers the whole sphere from pole to pole.
    */
   private static final float POLE = 1.5708F;
   private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

   /**
    * One strike. born is the tick it was spawned and life is its length in ticks. at is the
    * anchor, angle is its direction around the aim, yaw is the heading used by tail sweeps, tilt
    * leans a rake toward dir, and radius sets the size of everything drawn for it.
    */
   private static final class Lash {
      Vec3 at;
      int born;
      int life;
      int claws;
      boolean tail;
      double angle;
      double yaw;
      double tilt;
      float radius;
      long seed;
   }

   /**
    * One ground crack. It starts at at and runs along the horizontal unit vector out for up to
    * len. side is out turned 90° in the XZ plane and gives the crack its width.
    */
   private static final class Split {
      Vec3 at;
      Vec3 out;
      Vec3 side;
      double len;
      int born;
   }

   private final Entity user;
   private final List<Lash> lashes = new ArrayList<>();
   private final List<Split> splits = new ArrayList<>();
   /**
    * Absolute tick at which each strike fires, ascending, filled in the constructor.
    */
   private final int[] strikeAt = new int[STRIKE_SCORE.length];
   private final int rageEnd;
   private final int finishAt;
   private final int finishEnd;
   /**
    * Floor height taken from the target box at construction. Drawn points and the user's feet are
    * kept at or above it.
    */
   private final double fieldY;

   /**
    * Holds AURA_ARCS pairs of offsets from the body centre, used as bolt endpoints. It is null
    * when there is no caster shape, and drawAura then picks random points in the body box instead.
    */
   private Vec3[] auraArcs;
   /**
    * Renewed every tick, so bolt shapes change once per tick but stay identical across the frames
    * within one tick.
    */
   private long auraSeed;
   /**
    * aura and smash are intensities from 0 to 1 that scale the alpha of the aura and smash
    * drawings. onTick sets both and decays both.
    */
   private float aura;
   private float smash;
   /**
    * Number of strikes already spawned, which is also the index of the next entry in strikeAt.
    */
   private int thrown;
   /**
    * finished and reeling are one-shot flags, so the finish burst and the reel start each run only
    * once.
    */
   private boolean finished;
   private boolean reeling;

   OutrageFx(
           Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
      super(source, target, targetFallback, scale, durationTicks);
      this.user = user;
      this.fieldY = this.targetBox.minY;
      this.auraSeed = this.rnd.nextLong();
      this.rageEnd = this.beat(RAGE_END);
      this.finishAt = this.beat(FINISH);
      // Keeps at least four ticks between the smash and the reel, even when a short duration
      // rounds both beats onto nearby ticks.
      this.finishEnd = Math.max(this.finishAt + 4, this.beat(FINISH_END));
      // Strike ticks build on from rageEnd by converting each gap in the score, not each absolute
      // score tick. With duration 56 the gaps 1,4,6,4,7,4 become 2,4,6,4,7,4, giving strikes at
      // 14,18,24,28,35,39.
      int last = this.rageEnd;
      int prevScore = RAGE_END;

      // Strikes keep at least two ticks apart, however short the effect is.
      for (int i = 0; i < STRIKE_SCORE.length; i++) {
         last += Math.max(2, this.beat(STRIKE_SCORE[i] - prevScore));
         this.strikeAt[i] = last;
         prevScore = STRIKE_SCORE[i];
      }
   }

   // Maps a tick from the 56-tick score onto the actual duration.
   private int beat(int nominal) {
      // The result is never below 1, so even tick zero of the score maps to tick 1 and no phase
      // can start before the first onTick. For example, with duration 112, nominal 12 maps to 24.
      return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL));
   }

   /**
    * Linear scan over TAIL_INDEX, so strike indices 2 and 5 return true.
    */
   private static boolean isTail(int index) {
      for (int i : TAIL_INDEX) {
         if (i == index) {
            return true;
         }
      }

      return false;
   }

   /**
    * Uses the user's drawn box while the user exists and is not removed. Otherwise it falls back
    * to a 1-wide, 1.5-tall box whose bottom sits one block below source.
    */
   private AABB body() {
      return this.user != null && !this.user.isRemoved()
              ? drawnBox(this.user)
              : new AABB(this.source.subtract(0.5, 1.0, 0.5), this.source.add(0.5, 0.5, 0.5));
   }

   /**
    * Horizontal centre of the body, with height raised to fieldY if the body box dips below the
    * floor.
    */
   private Vec3 userFeet() {
      AABB b = this.body();
      return new Vec3(b.getCenter().x, Math.max(this.fieldY, b.minY), b.getCenter().z);
   }

   /**
    * Size scale for strikes, smash and dust, floored at 1 so a very small target still gets
    * effects of usable size.
    */
   private double reach() {
      return Math.max(1.0, this.targetBox.getSize());
   }

   @Override
   protected void onTick() {
      // Decays from the 1.0 set at the finish: 0.86 after one tick, and below drawSmash's 0.03
      // cut-off after 24 ticks.
      this.smash *= 0.86F;
      this.auraSeed = this.rnd.nextLong();
      AABB box = this.body();
      Vec3 center = box.getCenter();
      this.seedAuraArcs(center);
      // Rage phase, up to and including rageEnd. aura rises by 1/rageEnd per tick, so with rageEnd
      // 12 it reaches 1 exactly on tick 12.
      if (this.age <= this.rageEnd) {
         this.aura = Math.min(1.0F, this.aura + 1.0F / Math.max(1, this.rageEnd));
         this.gatherSelf(0.9F);
         // The opening roar and shake fire once, on tick 1.
         if (this.age == 1) {
            this.sound(center, SoundEvents.RAVAGER_ROAR, 1.0F, 0.6F);
            this.sound(center, SoundEvents.ENDER_DRAGON_GROWL, 0.8F, 0.5F);
            this.sound(center, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.7F, 0.6F);
            this.traumaNear(0.14F, 28.0);
         }

         // A growl every third tick, with pitch randomised between 0.5 and 0.7.
         if (this.age % 3 == 0) {
            this.sound(
                    center, SoundEvents.WOLF_GROWL, 0.55F, 0.5F + this.rnd.nextFloat() * 0.2F);
         }

         // Cracks spawn every other tick, and old ones are pruned at the end of onTick, so up to
         // ten can be visible at once.
         if (this.age % 2 == 0 && this.splits.size() < MAX_SPLITS) {
            Split s = new Split();
            double a = this.rnd.nextDouble() * Math.PI * 2.0;
            s.out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            s.side = new Vec3(-s.out.z, 0.0, s.out.x);
            // The crack starts 35% of the body width out from the feet along its direction, and
            // 0.03 up so it sits just above the floor.
            s.at = this.userFeet().add(s.out.scale(box.getXsize() * 0.35)).add(0.0, 0.03, 0.0);
            // Length is 0.8 to 1.9 times the body box size.
            s.len = box.getSize() * (0.8 + this.rnd.nextDouble() * 1.1);
            s.born = this.age;
            this.splits.add(s);
            this.sound(s.at, SoundEvents.TUFF_BREAK, 0.5F, 0.5F + this.rnd.nextFloat() * 0.2F);
         }

         // Four rising motes per tick from random points inside the body, alternating violet and
         // crimson at random.
         for (int i = 0; i < 4; i++) {
            mote(
                    this.inBox(box),
                    new Vec3(0.0, 0.07 + this.rnd.nextDouble() * 0.05, 0.0).add(jitter(0.05)),
                    10 + this.rnd.nextInt(6),
                    0.07F * this.scale,
                    this.rnd.nextBoolean() ? VIOLET : CRIMSON,
                    WHITE,
                    -0.004F,
                    0.95F);
         }

         if (this.age % 3 == 0) {
            puff(
                    this.userFeet().add(jitter(box.getXsize() * 0.6)).add(0.0, 0.1, 0.0),
                    jitter(0.03).add(0.0, 0.03, 0.0),
                    22 + this.rnd.nextInt(10),
                    0.34F,
                    0.045F,
                    DUST,
                    0.26F);
         }
      } else if (this.age < this.finishAt) {
         // Between the rage and the smash the aura is held at full. It is not touched again until
         // the reel starts decaying it.
         this.aura = 1.0F;
      }

      // A loop rather than a single check, so that if age passes more than one scheduled tick at
      // once, every missed strike still fires, in order.
      while (this.thrown < this.strikeAt.length && this.age >= this.strikeAt[this.thrown]) {
         this.lash(this.thrown);
         this.thrown++;
      }

      // The finish runs once. smash is set to 1 here, so it is drawn at full strength before the
      // next tick's decay.
      if (this.age >= this.finishAt && !this.finished) {
         this.finished = true;
         this.smash = 1.0F;
         this.crushSelf();
         this.sound(this.impactPoint, SoundEvents.MACE_SMASH_GROUND, 1.0F, 0.6F);
         this.sound(this.impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.5F);
         this.sound(this.impactPoint, SoundEvents.RAVAGER_ROAR, 1.0F, 0.5F);
         this.sound(this.impactPoint, SoundEvents.ANVIL_LAND, 0.6F, 0.5F);
         this.traumaNear(0.85F, 38.0);
         this.strikeTarget(1.6F, AbstractMoveFx.React.CRUMPLE);
         this.faceplantTarget(4.0F);

         // 34 motes burst from the target outward around the aim, with a jittered direction and an
         // upward push.
         for (int i = 0; i < 34; i++) {
            Vec3 out = this
                    .aroundAim(this.rnd.nextDouble() * Math.PI * 2.0)
                    .add(jitter(0.6))
                    .normalize();
            mote(
                    this.onTargetBody(),
                    out.scale(0.25 + this.rnd.nextDouble() * 0.4).add(0.0, 0.12, 0.0),
                    16 + this.rnd.nextInt(12),
                    0.09F * this.scale,
                    this.rnd.nextBoolean() ? WHITE : VIOLET,
                    CRIMSON,
                    0.024F,
                    0.95F);
         }

         // 16 dust puffs start on a horizontal ring at half the reach around the ground point and
         // drift outward.
         for (int i = 0; i < 16; i++) {
            double a = this.rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            puff(
                    this.ground().add(out.scale(this.reach() * 0.5)).add(0.0, 0.15, 0.0),
                    out.scale(0.16 + this.rnd.nextDouble() * 0.12).add(0.0, 0.05, 0.0),
                    28 + this.rnd.nextInt(14),
                    0.55F,
                    0.075F,
                    DUST,
                    0.38F);
         }
      }

      // From finishEnd onward this block runs every tick. The reel sounds fire once, and aura
      // decays by 0.86 per tick, falling from 1 below drawAura's 0.04 cut-off after 22 ticks.
      if (this.age >= this.finishEnd) {
         if (!this.reeling) {
            this.reeling = true;
            this.swaySelf(3, 11.0F);
            this.sound(center, SoundEvents.ENDER_DRAGON_GROWL, 0.55F, 0.75F);
            this.sound(center, SoundEvents.WOLF_GROWL, 0.45F, 0.45F);
         }

         this.aura *= 0.86F;
         if (this.age % 3 == 0) {
            mote(
                    this.inBox(box),
                    new Vec3(0.0, 0.04, 0.0).add(jitter(0.03)),
                    14,
                    0.05F * this.scale,
                    VIOLET,
                    DEEP,
                    -0.003F,
                    0.96F);
         }

         if (this.age % 7 == 0) {
            this.sound(center, SoundEvents.WOLF_GROWL, 0.3F, 0.4F + this.rnd.nextFloat() * 0.15F);
         }
      }

      // A lash is kept while age - born ≤ life, which is life + 1 ticks. A crack lasts SPLIT_LIFE
      // ticks, matching the life fraction that renderDark clamps to 0..1.
      this.lashes.removeIf(x -> this.age - x.born > x.life);
      this.splits.removeIf(x -> this.age - x.born > SPLIT_LIFE);
   }

   // Picks arc endpoints on the caster's model, relative to the box centre.
   private void seedAuraArcs(Vec3 center) {
      if (this.casterShape() == null) {
         this.auraArcs = null;
      } else {
         // The array is allocated once and then refilled every tick with fresh points, so the arcs
         // jump to new positions each tick.
         if (this.auraArcs == null) {
            this.auraArcs = new Vec3[AURA_ARCS * 2];
         }

         for (int i = 0; i < this.auraArcs.length; i++) {
            this.auraArcs[i] = this.onCasterBody().subtract(center);
         }
      }
   }

   /**
    * Builds one strike record, then plays its hit, sounds and spark burst at once. The rest of its
    * look is drawn over the following ticks by drawRake or drawTail.
    */
   private void lash(int index) {
      Lash l = new Lash();
      l.born = this.age;
      l.tail = isTail(index);
      l.angle = this.rnd.nextDouble() * Math.PI * 2.0;
      // atan2(-x, z) is the heading of dir in the same convention drawTail uses (-sin, cos). For
      // example, dir (0,0,1) gives 0, which points along +z. Up to ±0.8 rad of randomness is
      // added.
      l.yaw = Math.atan2(-this.dir.x, this.dir.z) + (this.rnd.nextDouble() - 0.5) * 1.6;
      l.tilt = (this.rnd.nextDouble() - 0.5) * 1.1;
      // A rake gets 2 or 3 claws and lasts 5 to 8 ticks.
      l.claws = 2 + this.rnd.nextInt(2);
      l.life = 5 + this.rnd.nextInt(4);
      // A tail always spans 1.25 reach. A rake spans 0.6 to 1.15 reach.
      l.radius = (float) (this.reach() * (l.tail ? 1.25 : 0.6 + this.rnd.nextDouble() * 0.55));
      l.seed = this.rnd.nextLong();
      // The anchor is offset from the target centre around the aim by 25–60% of the target size,
      // then pulled back against dir by 35%.
      Vec3 spot =
              this.targetCenter
                      .add(this.aroundAim(l.angle).scale(this.targetBox.getSize() * (0.25 + this.rnd.nextDouble() * 0.35)))
                      .subtract(this.dir.scale(this.targetBox.getSize() * 0.35));
      l.at =
              l.tail
                      ? new Vec3(
                      spot.x,
                      Math.max(this.fieldY + this.reach() * 0.3, this.targetBox.minY + this.targetBox.getYsize() * 0.45),
                      spot.z)
                      : spot;
      this.lashes.add(l);
      // Tails shake harder than rakes (0.16 against 0.12) and make the target react differently.
      this.traumaNear(l.tail ? 0.16F : 0.12F, 24.0);
      if (l.tail) {
         this.strikeTarget(0.7F, AbstractMoveFx.React.RATTLE);
         this.sound(l.at, SoundEvents.PLAYER_ATTACK_STRONG, 0.9F, 0.6F + this.rnd.nextFloat() * 0.2F);
         this.sound(l.at, SoundEvents.RAVAGER_ATTACK, 0.8F, 0.7F + this.rnd.nextFloat() * 0.3F);
         this.sound(l.at, SoundEvents.MACE_SMASH_AIR, 0.7F, 0.8F);
      } else {
         this.strikeTarget(0.7F, AbstractMoveFx.React.SPIN);
         this.sound(l.at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9F, 0.8F + this.rnd.nextFloat() * 0.4F);
         this.sound(
                 l.at,
                 SoundEvents.DRAGON_FIREBALL_EXPLODE,
                 0.6F,
                 1.4F + this.rnd.nextFloat() * 0.3F);
         this.sound(l.at, SoundEvents.RAVAGER_ATTACK, 0.6F, 1.1F + this.rnd.nextFloat() * 0.3F);
      }

      // 16 sparks start on a sphere of half the lash radius around the anchor and fly outward
      // around the aim.
      for (int i = 0; i < 16; i++) {
         Vec3 out =
                 this.aroundAim(this.rnd.nextDouble() * Math.PI * 2.0)
                         .add(jitter(0.5))
                         .normalize();
         mote(
                 l.at.add(out.scale(l.radius * 0.5)),
                 out.scale(0.16 + this.rnd.nextDouble() * 0.26).add(0.0, 0.08, 0.0),
                 12 + this.rnd.nextInt(8),
                 0.07F * this.scale,
                 this.rnd.nextBoolean() ? WHITE : CRIMSON,
                 VIOLET,
                 0.014F,
                 0.95F);
      }
   }

   @Override
   protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
      // Drawing order is aura first, then each live lash, then the smash.
      this.drawAura(buffer, cam, camLeft, camUp, t);

      for (Lash l : this.lashes) {
         if (l.tail) {
            this.drawTail(buffer, cam, camLeft, camUp, l, t);
         } else {
            this.drawRake(buffer, cam, camLeft, camUp, l, t);
         }
      }

      this.drawSmash(buffer, cam, camLeft, camUp, t);
   }

   private void drawAura(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
      // Skips the whole aura once aura ≤ 0.04. Every alpha below is scaled by aura times fade.
      if (!(this.aura <= 0.04F)) {
         AABB box = this.body();
         Vec3 c = box.getCenter();
         float a = this.aura * this.fade;
         float r = (float) Math.max(0.6, box.getSize() * 0.55);
         float shell = (float) Math.max(0.5, box.getXsize() * 0.72);

         // Three shells stacked at -30%, 0 and +30% of the body height. The middle one is 1.15
         // times larger and pulses between about 1.13 and 1.27 of shell, while the outer two are
         // 0.85 of shell.
         for (int k = 0; k < 3; k++) {
            float rad = shell * (k == 1 ? 1.15F * (1.04F + 0.06F * (float) Math.sin(t * 0.8)) : 0.85F);
            Vec3 at = c.add(0.0, (k - 1) * box.getYsize() * 0.3, 0.0);
            FxGeometry.sphereBand(
                    buffer, cam, at, UP, rad, -POLE, POLE, SHELL_RINGS, SHELL_SIDES, DEEP, VIOLET, 0.22F * a, 0.34F * a);
         }

         // Seeded from auraSeed so the fallback endpoints stay put across the frames of one tick.
         // Each bolt's own seed is offset by 131 per arc so that arcs differ from one another.
         Random fr = new Random(this.auraSeed);

         for (int i = 0; i < AURA_ARCS; i++) {
            Vec3 from = this.auraArcs != null ? c.add(this.auraArcs[i * 2]) : boxPoint(box, fr);
            Vec3 to = this.auraArcs != null ? c.add(this.auraArcs[i * 2 + 1]) : boxPoint(box, fr);
            FxGeometry.bolt(
                    buffer,
                    cam,
                    camLeft,
                    camUp,
                    from,
                    to,
                    this.auraSeed + i * 131L,
                    r * 0.1F,
                    i % 3 == 0 ? CRIMSON : VIOLET,
                    0.75F * a,
                    5);
         }

         // Six ribbons spaced π/3 apart turn slowly with t. Each ribbon's six points rise from
         // -45% to +60% of the body height while their radius widens from 0.6r to 2.1r.
         double span = box.getYsize();
         Vec3[] pts = new Vec3[RAGE_RIBBONS];

         for (int i = 0; i < RAGE_RIBBONS; i++) {
            double base = i * 1.0471975511965976 + t * 0.11;

            for (int k = 0; k < RAGE_RIBBONS; k++) {
               double u = k / 5.0;
               double ang = base + Math.sin(t * 0.32 + i * 1.7 + u * 3.1) * 0.9;
               double rad = r * (0.6 + u * 1.5);
               pts[k] =
                       c.add(
                               Math.cos(ang) * rad,
                               -span * 0.45 + u * span * 1.05 + Math.sin(t * 0.4 + i) * 0.15,
                               Math.sin(ang) * rad);
            }

            FxGeometry.ribbon(
                    buffer, cam, camLeft, camUp, pts, r * 0.24F, r * 0.02F, CRIMSON, VIOLET, 0.65F * a, 0.0F);
         }

         // Horizontal vector perpendicular to dir, falling back to +x when dir is vertical. Two
         // eyes sit 0.26r either side of a head point pushed forward and up from the body centre.
         Vec3 lat = new Vec3(-this.dir.z, 0.0, this.dir.x);
         lat = lat.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : lat.normalize();
         Vec3 head = c.add(this.dir.scale(box.getSize() * 0.35)).add(0.0, box.getYsize() * 0.28, 0.0);

         for (int s = -1; s <= 1; s += 2) {
            Vec3 eye = head.add(lat.scale(r * 0.26 * s));
            FxGeometry.starBurst(
                    buffer,
                    cam,
                    camLeft,
                    camUp,
                    eye.x,
                    eye.y,
                    eye.z,
                    r * 0.26F,
                    r * 0.06F,
                    4,
                    EYE,
                    WHITE,
                    0.95F * a,
                    t * 0.25F + s);
         }
      }
   }

   /**
    * Uniform random point inside the box, drawn from the given Random so a fixed seed gives
    * repeatable points.
    */
   private static Vec3 boxPoint(AABB box, Random fr) {
      return new Vec3(
              box.minX + fr.nextDouble() * box.getXsize(),
              box.minY + fr.nextDouble() * box.getYsize(),
              box.minZ + fr.nextDouble() * box.getZsize());
   }

   private void drawRake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Lash l, float t) {
      // Fraction of the lash's life at frame time t, with nothing drawn outside 0..1. draw reaches
      // full length at about 0.42 of life, and alpha falls as 1 − life².
      float life = (t - l.born) / l.life;
      if (!(life < 0.0F) && !(life > 1.0F)) {
         float draw = Math.min(1.0F, life * 2.4F);
         float a = (1.0F - life * life) * this.fade;
         // u is the aim direction leaned toward dir by tilt, and v is perpendicular to both. Each
         // has a fallback when it becomes degenerate, so normalize is never called on a zero
         // vector.
         Vec3 u = this.aroundAim(l.angle).scale(Math.cos(l.tilt)).add(this.dir.scale(Math.sin(l.tilt)));
         u = u.lengthSqr() < 1.0E-6 ? this.aroundAim(l.angle) : u.normalize();
         Vec3 v = u.cross(this.dir);
         v = v.lengthSqr() < 1.0E-6 ? this.aroundAim(l.angle + Math.PI / 2) : v.normalize();
         Vec3[] pts = new Vec3[RAKE_POINTS];

         for (int c = 0; c < l.claws; c++) {
            // Claws are spread sideways in lanes 0.42 radius apart and centred on zero. Three
            // claws give lanes -0.42r, 0 and +0.42r, and two give ±0.21r.
            double lane = (c - (l.claws - 1) * 0.5) * l.radius * 0.42;

            for (int i = 0; i < RAKE_POINTS; i++) {
               // s runs from -1 to -1 + 2·draw, and bow is a parabola peaking at 0.28r where s =
               // 0. Points are then raised to at least 0.15 above the floor.
               double s = -1.0 + 2.0 * i / 6.0 * draw;
               double bow = (1.0 - s * s) * l.radius * 0.28;
               Vec3 p =
                       l.at.add(u.scale(s * l.radius))
                               .add(v.scale(lane + bow))
                               .subtract(this.dir.scale(l.radius * 0.12));
               pts[i] = p.y < this.fieldY + 0.15 ? new Vec3(p.x, this.fieldY + 0.15, p.z) : p;
            }

            FxGeometry.ribbon(
                    buffer,
                    cam,
                    camLeft,
                    camUp,
                    pts,
                    l.radius * 0.03F,
                    l.radius * 0.16F,
                    CRIMSON,
                    BLOOD,
                    0.0F,
                    0.85F * a);
            FxGeometry.ribbon(
                    buffer,
                    cam,
                    camLeft,
                    camUp,
                    pts,
                    l.radius * 0.01F,
                    l.radius * 0.05F,
                    WHITE,
                    CRIMSON,
                    0.0F,
                    0.95F * a);
            // The tip shard extends the last segment by 0.35r. It is skipped at draw = 0, when all
            // seven points coincide and the last segment has zero length.
            Vec3 tip = pts[RAKE_POINTS - 1];
            Vec3 along = tip.subtract(pts[5]);
            if (along.lengthSqr() > 1.0E-6) {
               FxGeometry.shard(
                       buffer, cam, tip, tip.add(along.normalize().scale(l.radius * 0.35)), l.radius * 0.07F, CRIMSON, WHITE, 0.9F * a);
            }

            // Splinters appear only once the claw is fully drawn. spray grows from 0 at life 0.42
            // to 1 at about 0.73, and the splinters branch from points 2, 4 and 6.
            if (draw >= 1.0F) {
               float spray = Math.max(0.0F, Math.min(1.0F, (life - 0.42F) * 3.2F));

               for (int s = 0; s < RAKE_SPLINTERS; s++) {
                  Vec3 from = pts[2 + s * 2];
                  Vec3 out =
                          from.add(v.scale(l.radius * (0.22 + 0.16 * s) * spray))
                                  .subtract(this.dir.scale(l.radius * 0.1));
                  FxGeometry.shard(buffer, cam, from, out, l.radius * 0.05F, CRIMSON, WHITE, 0.8F * a);
               }
            }
         }

         // The ring widens from 0.5r to 2.7r over the lash's life.
         MoveFxDraw.camRing(buffer, cam, camLeft, camUp, l.at, l.radius * (0.5F + life * 2.2F), l.radius * 0.08F, CRIMSON, 0.55F * a, 24);
      }
   }

   private void drawTail(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Lash l, float t) {
      // Uses the same life fraction and alpha curve as drawRake. swing sweeps from -1.35 to +0.95
      // rad off yaw, so the tail turns as it fades.
      float life = (t - l.born) / l.life;
      if (!(life < 0.0F) && !(life > 1.0F)) {
         float a = (1.0F - life * life) * this.fade;
         double swing = -1.35 + life * 2.3;
         // The hub sits 0.9r behind the anchor. Nine joints curve away from it, with radius
         // growing from 0.25r to 1.4r and angle up to 1.15 rad past the swing, plus a small
         // vertical wave phased by born.
         Vec3 hub = l.at.subtract(this.dir.scale(l.radius * 0.9));
         Vec3 prev = null;

         for (int i = 0; i <= TAIL_JOINTS; i++) {
            double k = i / 8.0;
            double ang = l.yaw + swing + k * 1.15;
            double rad = l.radius * (0.25 + k * 1.15);
            Vec3 at =
                    hub.add(
                            -Math.sin(ang) * rad,
                            Math.sin(k * 2.2 + l.born) * l.radius * 0.12,
                            Math.cos(ang)
                                    * rad);
            if (prev != null) {
               // Segment radius tapers along the tail, and the far end is floored at 0.02 so the
               // last segment never has zero or negative width.
               float r0 = l.radius * 0.26F * (1.0F - (float) k * 0.8F);
               float r1 = l.radius * 0.26F * (1.0F - (float) (k + 0.1) * 0.8F);
               FxGeometry.cylinder(buffer, cam, prev, at, r0, Math.max(0.02F, r1), 8, DEEP, VIOLET, 0.65F * a, 0.8F * a);
               // Spine shards stand on joints 2, 4 and 6 and shorten toward the tip.
               if (i % 2 == 0 && i < TAIL_JOINTS) {
                  Vec3 spine = at.add(0.0, l.radius * 0.5 * (1.0 - k), 0.0).subtract(this.dir.scale(l.radius * 0.1));
                  FxGeometry.shard(buffer, cam, at, spine, l.radius * 0.07F, VIOLET, WHITE, 0.8F * a);
               }
            }

            prev = at;
         }

         // Five spikes fan out from the hub, starting 0.2 rad past the swing and 0.22 rad apart,
         // each 1.3r long.
         for (int s = 0; s < TAIL_SPINES; s++) {
            double ang = l.yaw + swing + 0.2 + s * 0.22;
            Vec3 tipA = hub.add(-Math.sin(ang) * l.radius * 1.3, 0.0, Math.cos(ang) * l.radius * 1.3);
            FxGeometry.spike(buffer, cam, camLeft, camUp, hub, tipA, l.radius * 0.03F, VIOLET, WHITE, 0.35F * a);
         }

         FxGeometry.arc(
                 buffer,
                 cam,
                 hub.x,
                 hub.y,
                 hub.z,
                 (float) (l.yaw + swing),
                 0.0F,
                 1.25F,
                 l.radius * 1.35F,
                 l.radius * 0.55F,
                 CRIMSON,
                 0.55F * a,
                 12);
         MoveFxDraw.camRing(buffer, cam, camLeft, camUp, l.at, l.radius * (0.4F + life * 1.9F), l.radius * 0.1F, WHITE, 0.5F * a, 22);
      }
   }

   private void drawSmash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
      // Skipped once smash ≤ 0.03. spread = 1 − smash grows as smash decays, so every shape
      // expands while it fades. One tick after the finish, smash is 0.86, spread is 0.14, and the
      // camera ring radius is r·(0.8 + 0.77) = 1.57r.
      if (!(this.smash <= 0.03F)) {
         float spread = 1.0F - this.smash;
         float r = (float) this.reach();
         FxGeometry.sphereBand(
                 buffer,
                 cam,
                 this.impactPoint,
                 UP,
                 r * (0.5F + spread * 1.6F),
                 -POLE,
                 POLE,
                 3,
                 SHELL_SIDES,
                 CRIMSON,
                 WHITE,
                 0.35F * this.smash * this.fade,
                 0.55F * this.smash * this.fade);
         MoveFxDraw.camRing(
                 buffer,
                 cam,
                 camLeft,
                 camUp,
                 this.impactPoint,
                 r * (0.8F + spread * 5.5F),
                 r * 0.24F,
                 VIOLET,
                 0.6F * this.smash * this.fade,
                 32);
         // Fixed seed so the gashes keep their layout from frame to frame.
         Random fr = new Random(1471L);
         Vec3[] pts = new Vec3[SMASH_GASHES];

         // Seven gashes are laid out like a fully drawn rake around the impact point. Their length
         // scales from 0.6 to 1.5 times the base length as spread grows.
         for (int n = 0; n < SMASH_GASHES; n++) {
            double ang = fr.nextDouble() * Math.PI * 2.0;
            double tilt = (fr.nextDouble() - 0.5) * 1.1;
            Vec3 u = this.aroundAim(ang).scale(Math.cos(tilt)).add(this.dir.scale(Math.sin(tilt)));
            u = u.lengthSqr() < 1.0E-6 ? this.aroundAim(ang) : u.normalize();
            Vec3 v = u.cross(this.dir);
            v = v.lengthSqr() < 1.0E-6 ? this.aroundAim(ang + Math.PI / 2) : v.normalize();
            float len = r * (0.55F + 0.5F * (float) fr.nextDouble()) * (0.6F + spread * 0.9F);

            for (int i = 0; i < RAKE_POINTS; i++) {
               double s = -1.0 + 2.0 * i / 6.0;
               double bow = (1.0 - s * s) * len * 0.3;
               Vec3 p = this.impactPoint.add(u.scale(s * len)).add(v.scale(bow));
               pts[i] = p.y < this.fieldY + 0.15 ? new Vec3(p.x, this.fieldY + 0.15, p.z) : p;
            }

            FxGeometry.ribbon(
                    buffer,
                    cam,
                    camLeft,
                    camUp,
                    pts,
                    len * 0.03F,
                    len * 0.17F,
                    CRIMSON,
                    BLOOD,
                    0.0F,
                    0.85F * this.smash * this.fade);
            FxGeometry.ribbon(
                    buffer,
                    cam,
                    camLeft,
                    camUp,
                    pts,
                    len * 0.01F,
                    len * 0.05F,
                    WHITE,
                    CRIMSON,
                    0.0F,
                    0.95F * this.smash * this.fade);
         }

         // Fixed-size star at the impact point, faded by smash.
         FxGeometry.starBurst(
                 buffer,
                 cam,
                 camLeft,
                 camUp,
                 this.impactPoint.x,
                 this.impactPoint.y,
                 this.impactPoint.z,
                 0.28F,
                 0.09F,
                 6,
                 WHITE,
                 CRIMSON,
                 0.28F * this.smash * this.fade,
                 t * 0.22F);
         // Two flat ground rings. The outer crimson ring widens to 6r and the inner white ring to
         // 3.8r as spread reaches 1.
         Vec3 g = this.ground();
         FxGeometry.ring(
                 buffer, cam, g.x, g.y + 0.05, g.z, r * (1.0F + spread * 5.0F), r * 0.35F, CRIMSON, 0.5F * this.smash * this.fade, 34);
         FxGeometry.ring(
                 buffer, cam, g.x, g.y + 0.07, g.z, r * (0.6F + spread * 3.2F), r * 0.16F, WHITE, 0.45F * this.smash * this.fade, 28);
      }
   }

   @Override
   protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
      for (Split s : this.splits) {
         // A crack reaches full length in the first sixth of its 40-tick life (about 7 ticks),
         // then fades as 1 − life².
         float life = (t - s.born) / SPLIT_LIFE;
         if (!(life < 0.0F) && !(life > 1.0F)) {
            float open = Math.min(1.0F, life * 6.0F);
            float alpha = 0.85F * (1.0F - life * life) * this.fade;
            double len = s.len * open;
            Vec3 tip = s.at.add(s.out.scale(len));
            // Width comes from the full length, not the opened length, so the base stays 0.24·len
            // wide while the tip narrows to 0.04·len. The colour shades from the crack colour at
            // the base to dust at 40% alpha at the tip.
            Vec3 w0 = s.side.scale(s.len * 0.12);
            Vec3 w1 = s.side.scale(s.len * 0.02);
            FxGeometry.quadShaded(
                    fog,
                    cam,
                    s.at.add(w0).x,
                    s.at.y,
                    s.at.add(w0).z,
                    SPLIT,
                    alpha,
                    s.at.subtract(w0).x,
                    s.at.y,
                    s.at.subtract(w0).z,
                    SPLIT,
                    alpha,
                    tip.subtract(w1).x,
                    tip.y,
                    tip.subtract(w1).z,
                    DUST,
                    alpha * 0.4F,
                    tip.add(w1).x,
                    tip.y,
                    tip.add(w1).z,
                    DUST,
                    alpha * 0.4F);
         }
      }

      // Dust wall for DUST_LIFE ticks after finishAt. 18 panels form a ring whose radius grows
      // from 0.8 to 4.8 reach while its height drops from 1.2 to 0.5 reach and its alpha fades
      // linearly.
      if (this.finished) {
         float life = (t - this.finishAt) / DUST_LIFE;
         if (!(life < 0.0F) && !(life > 1.0F)) {
            float alpha = 0.55F * (1.0F - life) * this.fade;
            double rad = this.reach() * (0.8 + life * 4.0);
            double h = this.reach() * (1.2 - life * 0.7);
            Vec3 g = this.ground();

            for (int i = 0; i < DUST_PANELS; i++) {
               Vec3 a = MoveFxDraw.onFlatRing(g, (float) rad, i * (Math.PI * 2 / DUST_PANELS)).add(0.0, 0.03, 0.0);
               Vec3 b = MoveFxDraw.onFlatRing(g, (float) rad, (i + 1) * (Math.PI * 2 / DUST_PANELS)).add(0.0, 0.03, 0.0);
               FxGeometry.wall(fog, cam, a, b, (float) h, DUST, SPLIT, alpha, 0.0F);
            }
         }
      }
   }
}
