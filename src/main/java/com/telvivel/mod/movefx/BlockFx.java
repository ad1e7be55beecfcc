/*
 * Builds a guard effect in which three amber slabs rise out of the ground along the flattened dir
 * and to both sides of the target, slide inward with a flare at their seams, then fade to
 * translucent. Phase ticks are written against a 46-tick run and rescaled by beat() into plantEnd,
 * lockTick and softenTick. onTick fires one-shot sounds and particles as age crosses those ticks
 * and sets locked and softened. renderCore draws glow lines and renderDark the solid slabs, both
 * recomputing slab geometry from the time functions rise, seat and solidity.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class BlockFx extends AbstractMoveFx {

   private static final int AMBER = -2056144, AMBER_DEEP = -8499696, EDGE_DARK = -14477560;
   private static final int EMBER = -9846, DUST = -10793929;

   /**
    * PLANT_END_N, LOCK_N and SOFTEN_N are ticks within a run of this length; beat() scales them to
    * the real duration.
    */
   private static final int NOMINAL_TICKS = 46;

   private static final int PLANT_END_N = 14;
   private static final int LOCK_N = 30;
   private static final int SOFTEN_N = 38;

   /**
    * SLAB_STAGGER is the gap in ticks between one slab starting to rise and the next; SLAB_RISE is
    * how long each rise takes.
    */
   private static final int SLABS = 3;
   private static final int SLAB_STAGGER = 4;
   private static final int SLAB_RISE = 10;

   private static final int EDGE_SIDES = 4;
   private static final int ARC_SEGMENTS = 14;

   private static final float EDGE_BAR = 0.075f;

   private static final float SEAM_BAR = 0.10f;
   private static final float SEAM_FLARE_TICKS = 9f;

   private static final float SOLID_ALPHA = 0.92f;
   private static final float SOFT_ALPHA = 0.34f;
   private static final float SOFTEN_TICKS = 6f;

   /**
    * Gap added beyond half the target's widest horizontal extent when placing each slab.
    */
   private static final double STANDOFF = 0.75;
   private static final double SLAB_TALL = 0.72;
   private static final double SLAB_THICK = 0.20;
   private static final double LOCK_SLIDE = 0.28;
   private static final double MIN_HALF_HEIGHT = 0.95;

   private final int plantEnd = beat(PLANT_END_N);
   // The lock never comes before the last slab has finished rising.
   private final int lockTick = Math.min(duration - 4, Math.max(plantEnd + (SLABS - 1) * SLAB_STAGGER + SLAB_RISE, beat(LOCK_N)));
   /**
    * Softening comes at least two ticks after the lock and at most two before the end; at duration
    * 46 lockTick is min(42, max(14 + 8 + 10, 30)) = 32 and softenTick is min(44, max(34, 38)) =
    * 38.
    */
   private final int softenTick = Math.min(duration - 2, Math.max(lockTick + 2, beat(SOFTEN_N)));

   private final double groundY = targetBox.minY;
   /**
    * Target centre dropped to the bottom of its box; slabs, seams and most sounds are placed
    * relative to this point.
    */
   private final Vec3 pen = new Vec3(targetCenter.x, groundY, targetCenter.z);

   private final Vec3 forward;
   private final Vec3 right;
   private final double halfW;
   private final double halfH;
   private final double halfD;
   private final double standoff;

   /**
    * These two flags make lock() and soften() run only once each.
    */
   private boolean locked;
   private boolean softened;
   private float seamFlare;
   /**
    * Set to 1 by plant() and decayed every tick; it brightens the stance ring.
    */
   private float stanceKick;

   BlockFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
      super(source, target, targetFallback, scale, durationTicks);

      Vec3 flat = new Vec3(dir.x, 0, dir.z);
      // A near-zero horizontal direction falls back to +X so the slabs still get a horizontal
      // facing.
      this.forward = flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
      // Quarter turn in the horizontal plane: forward (1,0,0) gives right (0,0,1).
      this.right = new Vec3(-forward.z, 0, forward.x);

      // A 0.6-wide, 1.8-tall box gives halfH = max(0.95, 1.296) = 1.296, halfD = max(0.16, 0.12) =
      // 0.16, standoff = 0.3 + 0.75 = 1.05 and halfW = 1.21, so each slab reaches the outer face
      // of its neighbours at rest.
      double wide = Math.max(targetBox.getXsize(), targetBox.getZsize());
      this.halfH = Math.max(MIN_HALF_HEIGHT, targetBox.getYsize() * SLAB_TALL);
      this.halfD = Math.max(0.16, wide * SLAB_THICK);
      this.standoff = wide * 0.5 + STANDOFF;
      this.halfW = standoff + halfD;
   }

   private int beat(int nominal) {
      // At duration 23, beat(14) = round(14 * 23 / 46) = 7; the floor of 1 keeps every phase from
      // landing on tick 0.
      return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
   }

   /**
    * Slab 0 faces forward, slab 1 right and slab 2 left, leaving the back open.
    */
   private Vec3 normalOf(int i) {
      if (i == 0) {
         return forward;
      }
      return i == 1 ? right : right.scale(-1);
   }

   private Vec3 rightOf(int i) {
      Vec3 n = normalOf(i);
      return new Vec3(-n.z, 0, n.x);
   }

   private int riseStart(int i) {
      return plantEnd + i * SLAB_STAGGER;
   }

   /**
    * Smoothstep with its input clamped to [0, 1], so callers may pass times before or after a
    * phase.
    */
   private static float ease(float k) {
      float c = k < 0 ? 0 : (k > 1 ? 1 : k);
      return c * c * (3 - 2 * c);
   }

   /**
    * Stays 0 until the slab's staggered start, then eases to 1 over SLAB_RISE ticks.
    */
   private float rise(int i, float t) {
      return ease((t - riseStart(i)) / SLAB_RISE);
   }

   /**
    * Eases from 0 to 1 over the four ticks after lockTick; callers pull the slabs inward by
    * LOCK_SLIDE times this.
    */
   private float seat(float t) {
      if (t <= lockTick) {
         return 0;
      }
      return ease((t - lockTick) / 4f);
   }

   /**
    * Three ticks into softening k = 0.5, giving 0.92 - 0.58 * 0.5 = 0.63.
    */
   private float solidity(float t) {
      if (t <= softenTick) {
         return SOLID_ALPHA;
      }
      float k = Math.min(1f, (t - softenTick) / SOFTEN_TICKS);
      return SOLID_ALPHA + (SOFT_ALPHA - SOLID_ALPHA) * k;
   }

   private Vec3 slabCentre(int i, float t) {
      float k = rise(i, t);
      double out = standoff - LOCK_SLIDE * seat(t);
      // The vertical offset runs from -halfH to +halfH, so at k = 0 the slab's top sits at ground
      // level and at k = 1 its bottom does.
      return pen.add(normalOf(i).scale(out)).add(0, halfH * (2f * k - 1f), 0);
   }

   /**
    * Corner index bits: bit 0 picks the slab's left or right end, bit 1 bottom or top, bit 2 inner
    * or outer face along the normal; faces, edges and topLine all index by this layout.
    */
   private Vec3[] corners(int i, float t) {
      Vec3 c = slabCentre(i, t);
      Vec3 r = rightOf(i).scale(halfW);
      Vec3 d = normalOf(i).scale(halfD);
      Vec3[] p = new Vec3[8];
      for (int k = 0; k < 8; k++) {
         Vec3 at = c;
         at = (k & 1) == 0 ? at.subtract(r) : at.add(r);
         at = (k & 2) == 0 ? at.subtract(0, halfH, 0) : at.add(0, halfH, 0);
         at = (k & 4) == 0 ? at.subtract(d) : at.add(d);
         p[k] = at;
      }
      return p;
   }

   /**
    * Outer corner where the front slab meets the side slab on side s (+1 right, -1 left), 0.02
    * above ground; it follows the inward slide through seat.
    */
   private Vec3 seamFoot(int s, float t) {
      double out = standoff - LOCK_SLIDE * seat(t);
      return pen.add(forward.scale(out + halfD)).add(right.scale(s * (out + halfD))).add(0, 0.02, 0);
   }

   @Override
   protected void onTick() {
      seamFlare *= 0.86f;
      stanceKick *= 0.88f;

      if (age == 1) {
         plant();
      }
      if (age <= plantEnd) {
         brace();
      }
      for (int i = 0; i < SLABS; i++) {
         if (age == riseStart(i)) {
            breakGround(i);
         }
         // Grinding runs on even ticks strictly inside each slab's rise window.
         if (age > riseStart(i) && age < riseStart(i) + SLAB_RISE && age % 2 == 0) {
            grind(i);
         }
      }
      // Fires on the first tick at or past lockTick; the flag stops it repeating.
      if (age >= lockTick && !locked) {
         lock();
      }
      // Bass pulse every seven ticks between the lock and softening.
      if (locked && age < softenTick && age % 7 == 0) {
         sound(pen, SoundEvents.NOTE_BLOCK_BASS.value(), 0.12f, 0.5f);
      }
      if (age >= softenTick && !softened) {
         soften();
      }
   }

   private void plant() {
      stompSelf(0);
      channelSelf(lockTick);
      stanceKick = 1f;

      Vec3 at = mouth();
      sound(at, SoundEvents.NETHERITE_BLOCK_PLACE, 0.55f, 0.6f);
      sound(at, SoundEvents.RAVAGER_STEP, 0.4f, 0.5f);
      sound(at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.35f, 0.7f);
   }

   private void brace() {
      braceSelf(0.85f);
      // One ember every third tick while bracing, on a half-block circle around mouth().
      if (age % 3 == 0) {
         mote(mouth().add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.5)), jitter(0.02),
               10 + rnd.nextInt(5), 0.035f, EMBER, AMBER, 0.002f, 0.95f);
      }
   }

   private void breakGround(int i) {
      if (i == 0) {
         thrustSelf(0);
      }

      Vec3 foot = pen.add(normalOf(i).scale(standoff));
      // Raises pitch per slab: step 0, 0.5 and 1 give piston pitches 0.5, 0.56 and 0.62.
      float step = i / 2f;

      sound(foot, SoundEvents.PISTON_EXTEND, 0.5f, 0.5f + step * 0.12f);
      sound(foot, SoundEvents.NETHERITE_BLOCK_PLACE, 0.42f, 0.55f + step * 0.1f);
      sound(foot, SoundEvents.GRAVEL_BREAK, 0.30f, 0.5f);
      traumaNear(0.06f, 20);

      Vec3 across = rightOf(i);
      for (int k = 0; k < 7; k++) {
         // Dust is spread over the slab's full width, plus or minus halfW from the foot.
         Vec3 at = foot.add(across.scale((rnd.nextDouble() - 0.5) * 2 * halfW)).add(0, 0.05, 0);
         puff(at, normalOf(i).scale(0.02 + rnd.nextDouble() * 0.02).add(0, 0.035, 0),
               22 + rnd.nextInt(10), 0.26f, 0.035f, DUST, 0.3f);
      }
      for (int k = 0; k < 5; k++) {
         Vec3 at = foot.add(across.scale((rnd.nextDouble() - 0.5) * 2 * halfW));
         mote(at.add(0, 0.08, 0), new Vec3(0, 0.07 + rnd.nextDouble() * 0.05, 0).add(jitter(0.02)),
               12 + rnd.nextInt(6), 0.04f, EMBER, AMBER_DEEP, 0.006f, 0.94f);
      }
   }

   private void grind(int i) {
      Vec3 foot = pen.add(normalOf(i).scale(standoff));
      sound(foot, SoundEvents.STONE_HIT, 0.16f, 0.5f + rnd.nextFloat() * 0.15f);
      puff(foot.add(rightOf(i).scale((rnd.nextDouble() - 0.5) * 2 * halfW)).add(0, 0.06, 0),
            new Vec3(0, 0.02, 0).add(jitter(0.012)), 20 + rnd.nextInt(8), 0.20f, 0.03f, DUST, 0.22f);
   }

   private void lock() {
      locked = true;
      seamFlare = 1f;

      sound(pen, SoundEvents.ANVIL_LAND, 0.55f, 0.5f);
      sound(pen, SoundEvents.IRON_DOOR_CLOSE, 0.5f, 0.6f);
      sound(pen, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.45f, 0.5f);
      traumaNear(0.14f, 20);
      strikeTarget(0.4f, React.COWER);

      // s takes -1 then +1, one burst per seam.
      for (int s = -1; s <= 1; s += 2) {
         Vec3 foot = seamFoot(s, age);
         for (int k = 0; k < 6; k++) {
            mote(foot.add(0, halfH * 2 * rnd.nextDouble(), 0), jitter(0.03), 14 + rnd.nextInt(8),
                  0.045f, EMBER, AMBER, 0.004f, 0.94f);
         }
         puff(foot, new Vec3(0, 0.03, 0), 24, 0.24f, 0.03f, DUST, 0.26f);
      }
   }

   private void soften() {
      softened = true;
      sound(pen, SoundEvents.BEACON_DEACTIVATE, 0.35f, 0.7f);
      sound(pen, SoundEvents.COPPER_BULB_TURN_OFF, 0.32f, 0.8f);
   }

   @Override
   protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
      stance(buffer, cam, t);
      for (int i = 0; i < SLABS; i++) {
         // Slabs that have barely started rising are not drawn.
         if (rise(i, t) <= 0.02f) {
            continue;
         }
         topLine(buffer, cam, i, t);
      }
      seams(buffer, cam, t);
   }

   private void stance(VertexConsumer buffer, Vec3 cam, float t) {
      // The stance shows during the plant and a six-tick fade after it.
      if (t > plantEnd + 6) {
         return;
      }
      float k = ease(t / plantEnd);
      // Alpha holds at 1 until plantEnd, then falls linearly to 0 over six ticks, scaled by fade.
      float a = Math.max(0, 1f - Math.max(0, t - plantEnd) / 6f) * fade;

      Vec3 at = mouth();
      float yaw = (float) Math.atan2(-forward.x, forward.z);
      // The two arcs mirror each other about yaw, each widening from 0.35 to 1.5 as k eases in.
      float span = 0.35f + 1.15f * k;

      FxGeometry.arc(buffer, cam, at.x, at.y - 0.25, at.z, yaw,
            0.2f, 0.2f + span, 1.1f, 0.30f, AMBER, 0.55f * a, ARC_SEGMENTS);
      FxGeometry.arc(buffer, cam, at.x, at.y - 0.25, at.z, yaw,
            -0.2f - span, -0.2f, 1.1f, 0.30f, AMBER, 0.55f * a, ARC_SEGMENTS);

      FxGeometry.ring(buffer, cam, at.x, stanceFloor(), at.z,
            0.7f + 1.5f * k, 0.26f, AMBER, (0.4f + 0.35f * stanceKick) * a, 28);
   }

   private double stanceFloor() {
      double byHead = mouth().y - 0.5;
      // Uses half a block below mouth() only when that lies within two blocks below groundY,
      // otherwise groundY.
      double floor = byHead < groundY - 2 || byHead > groundY ? groundY : byHead;
      return floor + 0.06;
   }

   private void topLine(VertexConsumer buffer, Vec3 cam, int i, float t) {
      Vec3[] p = corners(i, t);
      // p[2]-p[3] is the top inner edge and p[6]-p[7] the top outer edge; both dim after
      // softening.
      float a = (t <= softenTick ? 0.55f : 0.30f) * fade;
      FxGeometry.cylinder(buffer, cam, p[2], p[3], EDGE_BAR * 0.7f, EDGE_BAR * 0.7f,
            EDGE_SIDES, EMBER, AMBER, a, a);
      FxGeometry.cylinder(buffer, cam, p[6], p[7], EDGE_BAR * 0.7f, EDGE_BAR * 0.7f,
            EDGE_SIDES, EMBER, AMBER, a, a);
   }

   private void seams(VertexConsumer buffer, Vec3 cam, float t) {
      // k falls from 1 at lockTick to 0 after SEAM_FLARE_TICKS; the 0.03 cutoff ends the flare
      // about 8.7 ticks in, and the locked check covers earlier t where k would exceed 1.
      float k = Math.max(0, 1f - (t - lockTick) / SEAM_FLARE_TICKS);
      if (!locked || k <= 0.03f) {
         return;
      }

      for (int s = -1; s <= 1; s += 2) {
         Vec3 foot = seamFoot(s, t);
         Vec3 top = foot.add(0, halfH * 2, 0);
         FxGeometry.cylinder(buffer, cam, foot, top, SEAM_BAR * k, SEAM_BAR * 0.5f * k,
               6, EMBER, AMBER, 0.85f * k * fade, 0.45f * k * fade);
         // The ring grows as k falls: radius 0.3 * halfW at k = 1 and halfW at k = 0.5.
         FxGeometry.ring(buffer, cam, foot.x, groundY + 0.06, foot.z,
               (float) (halfW * (0.3 + 1.4 * (1f - k))), 0.22f, AMBER, 0.45f * k * fade, 22);
      }
   }

   @Override
   protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
      float solid = solidity(t) * fade;
      if (solid <= 0.02f) {
         return;
      }
      for (int i = 0; i < SLABS; i++) {
         if (rise(i, t) <= 0.02f) {
            continue;
         }
         Vec3[] p = corners(i, t);
         faces(fog, cam, p, solid);
         edges(fog, cam, p, solid);
      }
   }

   private void faces(VertexConsumer fog, Vec3 cam, Vec3[] p, float alpha) {
      // Per the corner bits: inner face, outer face, the two ends, top, bottom; each shade value
      // is passed to lerpColor to pick that face's colour between AMBER_DEEP and AMBER.
      int[][] quads = {
            {0, 1, 3, 2}, {4, 6, 7, 5},
            {0, 2, 6, 4}, {1, 5, 7, 3},
            {2, 3, 7, 6}, {0, 4, 5, 1}
      };
      float[] shade = {1.0f, 0.62f, 0.44f, 0.44f, 0.80f, 0.22f};
      for (int q = 0; q < quads.length; q++) {
         int[] v = quads[q];
         int color = FxGeometry.lerpColor(AMBER_DEEP, AMBER, shade[q]);
         FxGeometry.quadFace(fog, cam,
               p[v[0]].x, p[v[0]].y, p[v[0]].z, p[v[1]].x, p[v[1]].y, p[v[1]].z,
               p[v[2]].x, p[v[2]].y, p[v[2]].z, p[v[3]].x, p[v[3]].y, p[v[3]].z,
               color, alpha);
      }
   }

   private void edges(VertexConsumer fog, Vec3 cam, Vec3[] p, float alpha) {
      // All twelve box edges, four per axis: those varying bit 0, bit 1, then bit 2.
      int[][] lines = {
            {0, 1}, {2, 3}, {4, 5}, {6, 7},
            {0, 2}, {1, 3}, {4, 6}, {5, 7},
            {0, 4}, {1, 5}, {2, 6}, {3, 7}
      };
      for (int[] l : lines) {
         FxGeometry.cylinder(fog, cam, p[l[0]], p[l[1]], EDGE_BAR, EDGE_BAR,
               EDGE_SIDES, EDGE_DARK, EDGE_DARK, alpha, alpha);
      }
   }
}
