package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * WringOut: the caster reaches in and closes on the victim, seizes it with two
 * braces around its body, ratchets the braces tighter while twisting them in
 * opposite directions, then lets go. A miss draws only the braces snapping shut
 * on nothing.
 */
final class WringOutFx extends AbstractMoveFx {

   // -- palette --

   private static final int FLASH = 0xFFFFFFFF;
   private static final int PALE = 0xFFF0E9DA;
   private static final int BONE = 0xFFCDC2A8;
   private static final int TAN = 0xFFB9A688;
   private static final int HIDE = 0xFF5C5145; // under-band / slick shade behind the fog
   private static final int HIDE_DARK = 0xFF2A2420; // fog-piercing under-dark
   private static final int DUST = 0xFF6E6154; // ground puffs
   // -- timing (nominal ticks @ duration 54) --

   private static final int NOMINAL = 54;
   private static final int CLOSE_END = 12; // the reach -> meet closing leg
   private static final float TAKE_F = 0.46f; // the capture
   private static final float[] RATCHET_F = { 0.505f, 0.55f, 0.595f }; // fractions: the beat need not quantize
   private static final float RELEASE_F = 0.615f; // the braces let go
   private static final float HOLD_END_F = 0.62f; // no ratchet or release lands after the hold ends
   private static final int THRUST_LAG = 4; // intent leads impact by a few ticks
   private static final double LOW_AT = 0.32; // the two braces sit a torso apart
   private static final double HIGH_AT = 0.72;
   private static final float OPEN_RADIUS = 1.65f;
   private static final float TAKE_RADIUS = 1.18f;
   private static final float RATCHET_STEP = 0.030f;
   private static final float LET_GO_RADIUS = 1.60f;
   private static final float WAIST_PINCH = 0.090f;
   private static final float HIDE_CLEAR = 1.02f; // the rings never close inside the body
   private static final float SEAT_TICKS = 3f; // ease length of each radius / twist change
   private static final double TWIST_STEP = 0.95;
   private static final double TWIST_CREEP = 0.030; // rad/tick: the held spin keeps turning
   private static final int SLEEVE_RINGS = 7;
   private static final int RING_SIDES = 22;
   private static final int HOOP_SIDES = 26;
   private static final float SEAM_STAND = 0.26f;
   private static final int SLICK_POINTS = 7;
   private static final int SLICK_SIDES = 14;
   private static final float SLICK_MAX = 0.55f;
   private static final float SLICK_FADE = 26f; // the slick fades to half after the release
   private static final int STRAIN_EVERY = 5;
   private static final int DRIP_EVERY = 10;
   private static final float EMPTY_TICKS = 7f; // the miss's settle
   private static final double FLOOR_LIFT = 0.05; // puddle/disc: above support
   private static final double GROUND_CLEAR = 0.50;
   private static final float DRIP_FALL = 0.006f;
   private static final float DRIP_DRAG = 0.960f;
   private static final Vec3 UP = new Vec3(0, 1, 0);

   private final Entity user;
   private final int closeEnd, takeTick, releaseTick;
   private final int[] ratchetTick = new int[RATCHET_F.length];

   private float radFrom = OPEN_RADIUS, radTo = OPEN_RADIUS;
   private int radAt = -100;
   private double twistFrom, twistTo;
   private int twistAt;
   private boolean taken, released;
   private int releasedAt = -100;
   private int ratchets;
   private boolean empty;
   private int emptyAt = -100;

   private final Vec3[] slickAt = new Vec3[SLICK_POINTS];
   private float slick;

   private AABB victimNow;

   WringOutFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
      super(source, target, targetFallback, scale, durationTicks);
      this.user = user;
      this.contactMove();

      // The ratchet and release ticks are all clamped under this hold end, so every beat lands
      // before it however the duration rounds.
      int hold = (int) Math.floor(duration * HOLD_END_F);
      // The take lands at least 5 ticks before the hold ends, leaving room for three ratchets and
      // the release, and never before tick 2, so the reach on tick 1 always plays first. At
      // duration 54: hold = 33, take = ceil(24.84) = 25.
      this.takeTick = Math.max(2, Math.min(hold - 5, (int) Math.ceil(duration * TAKE_F)));

      int prev = this.takeTick;
      for (int i = 0; i < RATCHET_F.length; i++) {
         // Each ratchet is at least one tick after the one before and leaves one free tick per
         // remaining ratchet before the hold ends, so all three stay distinct and ordered even at
         // short durations. At 54: ticks 27, 30, 32.
         int t = Math.max(prev + 1, Math.min(hold - (RATCHET_F.length - i), Math.round(duration * RATCHET_F[i])));
         this.ratchetTick[i] = t;
         prev = t;
      }
      // The release comes after the last ratchet and no later than the hold end; at 54 it is
      // round(33.21) = 33.
      this.releaseTick = Math.max(prev + 1, Math.min(hold, Math.round(duration * RELEASE_F)));
      // The closing leg ends at least two ticks before the take and is never below tick 1; at 54
      // it is beat(12) = 12.
      this.closeEnd = Math.max(1, Math.min(this.takeTick - 2, beat(CLOSE_END)));
      // The twist's creep counts from the take, so the twist stays at zero until then.
      this.twistAt = this.takeTick;
   }

   private int beat(int base) {
      // Scales a tick count given at duration 54 to the real duration, never below 1; at duration
      // 27, beat(12) = 6.
      return Math.max(1, Math.round(base * duration / (float) NOMINAL));
   }

   private static float clamp01(float t) {
      return t < 0 ? 0 : t > 1 ? 1 : t;
   }

   private static float ease(float t) {
      // Cubic ease-out: fast at first, settling at 1; ease(0.5) = 0.875.
      return 1 - (1 - t) * (1 - t) * (1 - t);
   }

   // -- the cast --

   private AABB casterBox() {
      AABB posed = this.posedUserBox();
      if (posed != null)
         return posed;
      // With no posed box and no live caster, a box around the source stands in: 1.2 wide,
      // reaching 1.2 below it and 0.4 above.
      if (this.user == null || this.user.isRemoved())
         return new AABB(this.source.subtract(0.6, 1.2, 0.6), this.source.add(0.6, 0.4, 0.6));
      return drawnBox(this.user);
   }

   /** The casting body's largest extent. */
   private double reach() {
      AABB box = this.casterBox();
      double span = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
      // A degenerate box would make the reach zero, and lap() divides by it, so it falls back to
      // 1.
      return span > 1.0e-3 ? span : 1.0;
   }

   /** The victim re-read this tick: the posed box unless missed, else the target box. */
   private AABB measureVictim() {
      // After a miss the posed target box is skipped, so the fx reads the stored target box
      // instead.
      AABB box = this.missed ? null : this.posedTargetBox();
      return box != null ? box : this.targetBox;
   }

   /** The victim box measured this tick, or a fresh measure before the first tick. */
   private AABB victim() {
      // victimNow is only set in onTick, so calls made before the first tick measure afresh each
      // time.
      return this.victimNow != null ? this.victimNow : this.measureVictim();
   }

   /** Half the victim's wider horizontal extent, floored. */
   private double victimRadius() {
      AABB box = this.victim();
      return Math.max(0.05, Math.max(box.getXsize(), box.getZsize()) * 0.5);
   }

   /** Caster reach against victim height, clamped: scales the brace thickness. */
   private double lap() {
      // The victim height is floored at 0.60 so a flat box cannot blow up the ratio; the result
      // stays in 0.45..1.5.
      return Math.min(1.5, Math.max(0.45, this.reach() / Math.max(0.60, this.victim().getYsize())));
   }

   /** A point on the victim's vertical axis at a fraction of its height. */
   private Vec3 axisAt(double frac) {
      AABB box = this.victim();
      Vec3 c = box.getCenter();
      return new Vec3(c.x, box.minY + box.getYsize() * frac, c.z);
   }

   // -- the wind cylinder: radius + twist, eased in ticks --

   private float hoopRadius(float local) {
      // Eases from radFrom to radTo over SEAT_TICKS ticks from radAt; before radAt the clamp holds
      // the value at radFrom.
      float k = ease(clamp01((local - this.radAt) / SEAT_TICKS));
      return this.radFrom + (this.radTo - this.radFrom) * k;
   }

   private void driveTo(float target, int tick) {
      // A new drive starts from the radius shown at this tick, so a change mid-ease picks up where
      // the last one stood instead of jumping.
      this.radFrom = this.hoopRadius(tick);
      this.radTo = target;
      this.radAt = tick;
   }

   private double twist(float local) {
      // After the eased step, the twist keeps creeping at TWIST_CREEP rad per tick from twistAt
      // with no cap; 10 ticks on, that adds 0.30 rad.
      double held = TWIST_CREEP * Math.max(0, local - this.twistAt);
      double k = ease(clamp01((local - this.twistAt) / SEAT_TICKS));
      return this.twistFrom + (this.twistTo - this.twistFrom) * k + held;
   }

   private void windTo(double target, int tick) {
      // As with driveTo, the new wind starts from the twist shown now, creep included, so changing
      // it never snaps.
      this.twistFrom = this.twist(tick);
      this.twistTo = target;
      this.twistAt = tick;
   }

   private boolean victimGrounded() {
      AABB box = this.victim();
      double below = box.getCenter().x, belowZ = box.getCenter().z;
      double floor = surfaceUnder(below, belowZ, box.minY);
      // Counts as grounded when the gap to the surface below is at most 0.50 or 35% of the victim
      // height, whichever is larger.
      return box.minY - floor <= Math.max(GROUND_CLEAR, box.getYsize() * 0.35);
   }

   // -- the script --

   @Override
   protected void onTick() {
      // Measured once per tick so every act in this tick reads the same box.
      this.victimNow = this.measureVictim();

      if (this.age == 1)
         this.reachAct();
      // A miss stops the script after the reach, leaving only the sounds from onMissed and
      // drawEmpty.
      if (this.missed)
         return; // missed: only the reach plays

      if (this.age > 1 && this.age < this.takeTick)
         this.closeAct();
      // The taken flag makes the take fire exactly once, even if the tick jumps past takeTick.
      if (this.age >= this.takeTick && !this.taken)
         this.takeAct();
      if (this.taken && !this.released)
         this.twistAct();
      // The release runs before settleAct in the same tick, so settling starts on the release tick
      // itself.
      if (this.age >= this.releaseTick && !this.released)
         this.releaseAct();
      if (this.released)
         this.settleAct();
   }

   private void reachAct() {
      Vec3 hand = this.casterBox().getCenter();
      sound(hand, SoundEvents.BREEZE_JUMP, 0.55f, 0.9f);
      // The caster's thrust leads the take by THRUST_LAG ticks and is never negative.
      this.thrustSelf(Math.max(0f, this.takeTick - 1 - THRUST_LAG));
   }

   /** The running close: ground puffs drawn in toward the grounded victim. */
   private void closeAct() {
      // Runs on even ticks up to closeEnd, and only while the victim is on the ground.
      if (this.age > this.closeEnd || this.age % 2 != 0 || !this.victimGrounded())
         return;
      AABB box = this.victim();
      Vec3 c = box.getCenter();
      double r = this.victimRadius();
      for (int s = 0; s < 2; s++) {
         double a = this.rnd.nextDouble() * Math.PI * 2;
         Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
         // Puffs start between 1.4 and 2.4 victim radii out and drift inward toward the victim.
         Vec3 foot = c.add(out.scale(r * (1.4 + this.rnd.nextDouble())));
         Vec3 at = groundAt(foot.x, foot.z).add(0, FLOOR_LIFT, 0).add(this.jitter(0.09));
         this.puff(at, out.scale(-(0.045 + this.rnd.nextDouble() * 0.040)).add(0, 0.024, 0),
               18 + this.rnd.nextInt(10), 0.17f, 0.024f, DUST, 0.24f, 0.0018f, 0.93f);
      }
   }

   /** Contact: the braces seize the victim, motes scatter off the body. */
   private void takeAct() {
      this.taken = true;
      this.driveTo(TAKE_RADIUS, this.age);
      // Zero here is where the spin starts; each later ratchet winds to a whole multiple of
      // TWIST_STEP from it.
      this.windTo(0, this.age); // the spin's zero on its first beat
      this.readSlick();
      this.strikeTarget(0.5f, AbstractMoveFx.React.CRUMPLE);
      this.traumaNear(0.22f, 22);

      Vec3 at = this.axisAt(0.52);
      sound(at, SoundEvents.WOOL_HIT, 0.7f, 0.6f);
      sound(at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.55f, 0.95f);
      sound(at, SoundEvents.HONEY_BLOCK_SLIDE, 0.5f, 0.7f);
      double r = this.victimRadius();
      for (int i = 0; i < 14; i++) // the contact read
      {
         double a = this.rnd.nextDouble() * Math.PI * 2;
         Vec3 out = aroundAim(a).add(this.jitter(0.5)).normalize();
         mote(this.onTargetBody(), out.scale(0.050 + this.rnd.nextDouble() * 0.090).add(0, 0.040, 0),
               20 + this.rnd.nextInt(12), (float) (r * 0.070), BONE, TAN, DRIP_FALL, DRIP_DRAG);
      }
   }

   /** The held spin: ratchets, a rising strain sound, a steady bleed of motes. */
   private void twistAct() {
      this.pressTarget(0.65f);
      // At most one ratchet per tick, in order; a ratchet whose tick was skipped fires on the next
      // tick instead.
      if (this.ratchets < this.ratchetTick.length && this.age >= this.ratchetTick[this.ratchets])
         this.ratchet();

      // -- strain: a wool hit whose pitch climbs toward the release --
      int elapsed = this.age - this.takeTick;
      // Fires every STRAIN_EVERY ticks after the take; the pitch climbs from 0.70 toward 1.15 as
      // the release nears. The span is floored at 1 so it is never divided by zero.
      if (elapsed > 0 && elapsed % STRAIN_EVERY == 0) {
         sound(this.axisAt(0.5), SoundEvents.WOOL_HIT, 0.42f, 0.70f
               + 0.45f * clamp01(elapsed / (float) Math.max(1, this.releaseTick - this.takeTick)));
      }

      // -- one mote off the body every other tick --
      if (this.age % 2 == 0)
         this.bleed(1);
   }

   private void ratchet() {
      int k = this.ratchets++;
      // The radius steps in from TAKE_RADIUS by RATCHET_STEP each time: 1.15, 1.12, 1.09.
      this.driveTo(TAKE_RADIUS - RATCHET_STEP * (k + 1), this.age);
      this.windTo(TWIST_STEP * (k + 1), this.age);
      this.readSlick();
      // Each ratchet wets the slick by 0.34 up to a cap of 1, so three ratchets bring it to 1.
      this.slick = Math.min(1f, this.slick + 0.34f);
      Vec3 at = this.axisAt(0.5);
      sound(at, SoundEvents.PISTON_CONTRACT, 0.65f, 0.60f + k * 0.12f);
      sound(at, SoundEvents.SLIME_SQUISH, 0.55f, 0.55f + k * 0.1f);

      // -- the brace lands: each ratchet hits harder --
      this.strikeTarget(0.35f + 0.1f * k, AbstractMoveFx.React.CRUMPLE);
      this.traumaNear(0.16f, 18);

      this.bleed(7 + k * 3);
   }

   /** Motes pushed outward off the victim's body, sinking as they go. */
   private void bleed(int count) {
      double r = this.victimRadius();
      for (int i = 0; i < count; i++) {
         Vec3 from = this.onTargetBody();
         // A point on the axis gives a zero horizontal offset, so a random direction is used
         // instead of normalizing zero.
         Vec3 out = new Vec3(from.x - this.victim().getCenter().x, 0, from.z - this.victim().getCenter().z);
         out = out.lengthSqr() < 1.0e-6 ? this.jitter(1.0).normalize() : out.normalize();
         mote(from, out.scale(0.020 + this.rnd.nextDouble() * 0.035).subtract(0, 0.020, 0),
               26 + this.rnd.nextInt(14), (float) (r * 0.075), PALE, BONE, DRIP_FALL, DRIP_DRAG);
      }
   }

   /** The release: the braces open back out and unwind, motes fling off the body. */
   private void releaseAct() {
      this.released = true;
      this.releasedAt = this.age;

      this.driveTo(LET_GO_RADIUS, this.age);
      // The unwind is measured from the live twist, creep included, so it never snaps back to a
      // fixed angle.
      this.windTo(this.twist(this.age) - 0.76, this.age); // unwind from wherever the twist stands

      Vec3 at = this.axisAt(0.5);

      this.strikeTarget(0.85f, AbstractMoveFx.React.SPIN);
      this.traumaNear(0.30f, 24);

      sound(at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.7f, 0.7f);
      sound(at, SoundEvents.SLIME_ATTACK, 0.6f, 0.75f);
      sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.65f, 0.8f);

      double r = this.victimRadius();
      for (int i = 0; i < 20; i++) // a ring of motes flung outward
      {
         double a = this.rnd.nextDouble() * Math.PI * 2;
         Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
         mote(this.axisAt(0.30 + this.rnd.nextDouble() * 0.48).add(out.scale(r * 1.05)),
               out.scale(0.10 + this.rnd.nextDouble() * 0.10).add(0, 0.05, 0), 22 + this.rnd.nextInt(12), (float) (r * 0.080),
               PALE, BONE, DRIP_FALL, DRIP_DRAG);
      }
      this.bleed(10);
   }

   /** After the release: the slick follows the victim, drips and low puffs. */
   private void settleAct() {
      this.readSlick();

      if (this.age % DRIP_EVERY == 0)
         sound(this.victim().getCenter(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.3f, 0.8f);

      if (this.age % 3 == 0 && this.victimGrounded()) {
         AABB box = this.victim();
         double r = this.victimRadius();
         double a = this.rnd.nextDouble() * Math.PI * 2;
         Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
         Vec3 foot = box.getCenter().add(out.scale(r * (0.5 + this.rnd.nextDouble() * 0.5)));
         Vec3 at = groundAt(foot.x, foot.z).add(0, 0.19, 0).add(this.jitter(0.06));
         this.puff(at, out.scale(0.010).add(0, -0.010, 0), 24 + this.rnd.nextInt(10), 0.15f, 0.018f,
               DUST, 0.22f, 0.0022f, 0.92f);
      }
   }

   /** Lay the slick where the victim stands: one point at the center, six around it. */
   private void readSlick() {
      AABB box = this.victim();
      Vec3 c = box.getCenter();
      double r = this.victimRadius();
      for (int i = 0; i < SLICK_POINTS; i++) {
         if (i == 0)
            this.slickAt[i] = groundAt(c.x, c.z).add(0, FLOOR_LIFT, 0);
         else {
            double a = Math.PI / 3 * (i - 1);
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 foot = c.add(out.scale(r * 0.85));
            this.slickAt[i] = groundAt(foot.x, foot.z).add(0, FLOOR_LIFT, 0);
         }
      }
   }

   /** Dodged mid-reach: hands empty on a victim who never was. */
   @Override
   protected void onMissed() {
      // Guarded so that several miss calls only set the fade start and play the sounds once.
      if (this.empty)
         return;
      this.empty = true;
      this.emptyAt = this.age;
      sound(this.targetCenter, SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, 0.9f);
      sound(this.targetCenter, SoundEvents.WOOL_HIT, 0.35f, 1.2f);
   }

   // -- fx --

   @Override
   protected void renderCore(VertexConsumer lines, Vec3 p, Vector3f l, Vector3f u, float local) {
      // A near-invisible fade draws nothing at all.
      if (this.fade <= 0.03f)
         return;

      if (this.empty) {
         this.drawEmpty(lines, p, local);
         return;
      }
      if (!this.taken)
         return;

      this.drawHoops(lines, p, l, u, local);
      this.drawHelix(lines, p, local);
      this.drawWring(lines, p, l, u);
      this.drawSlick(lines, p, local);
   }

   /** The two brace rings riding the live radius, their rivets twisting in opposite directions. */
   private void drawHoops(VertexConsumer lines, Vec3 p, Vector3f l, Vector3f u, float local) {
      float r0 = this.hoopRadius(local);
      // The braces fade out over SEAT_TICKS ticks after the release.
      float alpha = this.released ? 1f - clamp01((local - this.releasedAt) / SEAT_TICKS) : 1f;
      if (alpha <= 0.02f)
         return;

      double r = this.victimRadius();
      double tw = this.twist(local);
      // Both the ring radius and the thickness scale with the victim radius, so the rings fit any
      // body size.
      float outer = (float) (r * r0);
      float thick = (float) (r * 0.14 * lap());

      // two brace stations on the victim's axis, each ring flat around it
      for (int s = 0; s < 2; s++) {
         Vec3 brace = this.axisAt(s == 0 ? LOW_AT : HIGH_AT);
         // Opposite signs on the two braces give the wringing look; matching signs would just spin
         // the body.
         double twLocal = s == 0 ? -tw : tw; // contra-rotating braces: the body is wrung, not turned
         FxGeometry.ringDir(lines, p, brace.x, brace.y, brace.z, UP, outer, thick, TAN, 0.55f * alpha * this.fade, HOOP_SIDES);
         FxGeometry.ringDir(lines, p, brace.x, brace.y, brace.z, UP, outer, thick * 0.34f, PALE, 0.72f * alpha * this.fade, HOOP_SIDES);
         for (int q = 0; q < 4; q++) // brace rivets, counter-twisting
         {
            double a = twLocal + Math.PI / 2 * q, ca = Math.cos(a), sa = Math.sin(a);
            Vec3 out = new Vec3(ca, 0, sa);
            Vec3 bolt = brace.add(out.scale(outer));
            FxGeometry.shard(lines, p, bolt, bolt.add(out.scale(r * 0.22)), thick * 0.9f, BONE, FLASH, 0.70f * alpha * this.fade);
         }
      }

      // -- the seat glint: a flash on the upper brace while the radius settles --
      float seated = 1f - clamp01((local - this.radAt) / SEAT_TICKS);
      if (seated > 0.02f) {
         Vec3 head = this.axisAt(HIGH_AT);
         Vec3 out = new Vec3(Math.cos(tw), 0, Math.sin(tw));
         Vec3 brace = head.add(out.scale(outer));
         FxGeometry.starBurst(lines, p, l, u, brace.x, brace.y, brace.z, (float) (r * 0.30 * seated), (float) (r * 0.07), 4,
               FLASH, PALE, 0.42f * seated * alpha * this.fade, local * 0.2f);
      }
   }

   /** The sleeve between the braces: stacked rings pinched at the middle, and a seam
    *  spiralling from the low brace to the high one as the twist builds. */
   private void drawHelix(VertexConsumer lines, Vec3 p, float local) {
      float r0 = this.hoopRadius(local);
      float alpha = this.released ? 1f - clamp01((local - this.releasedAt) / SEAT_TICKS) : 1f;
      if (alpha <= 0.02f)
         return;

      double r = this.victimRadius();
      double tw = this.twist(local);

      // -- the pinch grows with the twist, full at the last ratchet --
      float pinch = WAIST_PINCH * clamp01((float) (tw / (TWIST_STEP * RATCHET_F.length)));

      Vec3 prevW = null;
      float prevWRad = 0f;
      for (int sIdx = 0; sIdx < SLEEVE_RINGS; sIdx++) {
         double frac = sIdx / (double) (SLEEVE_RINGS - 1);
         Vec3 c = this.axisAt(LOW_AT + (HIGH_AT - LOW_AT) * frac);
         // The pinch is deepest at the middle ring, but the radius never drops below HIDE_CLEAR
         // radii, so it stays outside the body.
         float rad = (float) (r * Math.max(HIDE_CLEAR, r0 - pinch * Math.sin(Math.PI * frac)));
         float rimA = (0.16f + 0.22f * (float) Math.sin(Math.PI * frac)) * alpha * this.fade; // bright through the belly
         FxGeometry.ringDir(lines, p, c.x, c.y, c.z, UP, rad, (float) (r * 0.055), BONE, rimA, RING_SIDES);

         // -- the seam: twist phase runs from -tw at the low brace to +tw at the high one --
         double wa = tw * (frac - 0.5) * 2;
         Vec3 wo = new Vec3(Math.cos(wa), 0, Math.sin(wa));
         Vec3 seam = c.add(wo.scale(rad * 1.09099999666214)); // just outside the ring
         float wRad = (float) (r * 0.075);
         // The first ring has no earlier seam point, so segments start from the second ring: six
         // segments for seven rings.
         if (prevW != null) {
            FxGeometry.cylinder(lines, p, prevW, seam, prevWRad, wRad, 6, PALE, FLASH, 0.55f * alpha * this.fade, 0.70f * alpha * this.fade);
         }
         prevW = seam;
         prevWRad = wRad;
      }
   }

   /** Edge flows along both sides of the victim while it is held. */
   private void drawWring(VertexConsumer lines, Vec3 p, Vector3f l, Vector3f u) {
      if (this.released)
         return;

      if (!this.hasHands())
         return;
      float er = (float) (this.victimRadius() * 0.22);
      float ea = 0.75f * this.fade;
      this.edgeFlow(lines, p, l, u, 1, 260L, er, TAN, PALE, ea);
      this.edgeFlow(lines, p, l, u, -1, 260L, er, TAN, PALE, ea);

   }

   /** The slick under the victim: a disc and a rim per point, growing with each ratchet
    *  and fading to half after the release. */
   private void drawSlick(VertexConsumer lines, Vec3 p, float local) {
      if (this.slick <= 0.02f)
         return;
      // After the release the slick fades to half over SLICK_FADE ticks and then holds there.
      float alpha = this.released ? 1f - clamp01((local - this.releasedAt) / SLICK_FADE) * 0.5f : 1f;
      alpha *= this.slick * this.fade;
      if (alpha <= 0.02f)
         return;

      double r = this.victimRadius();
      for (int i = 0; i < SLICK_POINTS; i++) {
         Vec3 at = this.slickAt[i];
         // The points stay null until the first readSlick at the take, so they are skipped before
         // then.
         if (at == null)
            continue;
         float rad = (float) (r * SLICK_MAX * (i == 0 ? 1.35 : 0.85) * this.slick);
         FxGeometry.disc(lines, p, at.add(0, 0.01, 0), UP, rad, SLICK_SIDES, PALE, BONE, 0.26f * alpha, 0.06f * alpha);
         FxGeometry.ringDir(lines, p, at.x, at.y + 0.012, at.z, UP, rad, rad * 0.16f, BONE, 0.30f * alpha, SLICK_SIDES); // wet rim
      }
   }

   /** The miss: ghosts of the two braces snapping shut on nothing and fading. */
   private void drawEmpty(VertexConsumer lines, Vec3 p, float local) {
      float k = clamp01((local - this.emptyAt) / EMPTY_TICKS);
      if (k >= 1f)
         return;
      float a = (1f - k) * this.fade;
      double r = this.victimRadius();
      // The ghost ring shrinks from OPEN_RADIUS to 0.12 radii over EMPTY_TICKS ticks.
      float rad = (float) (r * (OPEN_RADIUS - (OPEN_RADIUS - 0.12) * k));
      for (int s = 0; s < 2; s++) {
         Vec3 c = this.axisAt(s == 0 ? LOW_AT : HIGH_AT);
         FxGeometry.ringDir(lines, p, c.x, c.y, c.z, UP, rad, (float) (r * 0.09), TAN, 0.34f * a, HOOP_SIDES);
      }
   }

   // -- behind the fog: a dark band around the pinched middle, dark slick discs --

   @Override
   protected void renderDark(VertexConsumer lines, Vec3 p, Vector3f l, Vector3f u, float local) {
      if (this.fade <= 0.03f || this.empty)
         return;

      // -- the dark under-band around the pinch --
      if (this.taken) {
         float alpha = this.released ? 1f - clamp01((local - this.releasedAt) / SEAT_TICKS) : 1f;
         double tw = this.twist(local);
         float pinch = WAIST_PINCH * clamp01((float) (tw / (TWIST_STEP * RATCHET_F.length)));
         // The band is only drawn once the pinch is visible, so it stays off until the twist has
         // built up.
         if (alpha > 0.02f && pinch > 0.02f) {
            double r = this.victimRadius();
            Vec3 at = this.axisAt(0.52);
            // Sits inside the hoop at the pinched radius, floored at HIDE_CLEAR like the sleeve
            // rings.
            float rad = (float) (r * Math.max(HIDE_CLEAR, this.hoopRadius(local) - pinch));
            FxGeometry.sphereBand(lines, p, at, UP, rad, -0.45f, 0.45f, 2, 22, HIDE_DARK, HIDE, 0.34f * pinch * alpha * this.fade, 0.12f * pinch * alpha * this.fade);
         }
      }

      // -- the slick's dark discs under the fog --
      if (this.slick <= 0.02f)
         return;
      float alpha = this.released ? 1f - clamp01((local - this.releasedAt) / SLICK_FADE) * 0.5f : 1f;
      alpha *= this.slick * this.fade;
      double r = this.victimRadius();
      for (int i = 0; i < SLICK_POINTS; i++) {
         Vec3 at = this.slickAt[i];
         if (at == null)
            continue;
         // The dark discs are a bit smaller than the bright ones drawn over them, so the bright
         // rim shows around them.
         float rad = (float) (r * SLICK_MAX * (i == 0 ? 1.2 : 0.72) * this.slick);
         FxGeometry.disc(lines, p, at, UP, rad, SLICK_SIDES, HIDE_DARK, HIDE, 0.50f * alpha, 0.10f * alpha);
      }
   }
}
