/*
 * Runs a four-phase effect on a timeline scaled from a nominal 50 ticks. onTick runs per tick and
 * spawns motes and sounds for the phase the age falls in, while renderCore draws the star,
 * strands, thread and rings at a partial tick t. The two paths share state: onTick fixes the
 * launch point and apex once on the first tick after gathering, and fires arrival once. It also
 * sets the release, arrive and taut pulses to 1, and those pulses decay each tick. Rendering reads
 * the pulses to grow and fade rings and tighten the thread.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Wish: a star gathered at the hands, sent up above the head and held there on a thread.
 *
 * <p>1. Gather: motes and strands spiral inward to the hands while the star grows.
 *
 * <p>2. Climb: the star is launched and eases up to a point above the head, shedding motes.
 *
 * <p>3. Hold: the star hangs at the apex while silver motes feed up a thread from the chest.
 *
 * <p>4. Release: the star brightens, the thread fades and tightens in pulses, and motes drift
 * from the apex.
 */
final class WishFx extends AbstractSelfFx {
  /**
   * Packed 32-bit colours, each with 0xFF in the top byte.
   */
  private static final int GOLD = 0xFFFFD980;
  private static final int PALE_GOLD = 0xFFFFEFC0;
  private static final int WHITE = 0xFFFFFFFF;
  private static final int SILVER = 0xFFCBD9E8;

  /**
   * Phase ends are given on this nominal 50-tick scale and converted by beat().
   */
  private static final int NOMINAL = 50;
  private static final int NOMINAL_GATHER_END = 16;
  private static final int NOMINAL_CLIMB_END = 32;
  private static final int NOMINAL_HOLD_END = 42;
  private static final int NOMINAL_END = 50;

  private static final int STAR_POINTS = 8;
  private static final int THREAD_POINTS = 12;
  private static final int STRANDS = 8;
  private static final int STRAND_POINTS = 6;
  private static final float STRAND_RUN = 10F;

  /**
   * Height added to head().y to place the apex; APEX_RADIUS is the smallest star radius reached
   * there.
   */
  private static final double APEX_RISE = 7.8D;
  private static final float APEX_RADIUS = 1.0F;
  private static final float HALF_PI = (float) (Math.PI / 2.0D);
  private static final Vec3 UP = new Vec3(0.0D, 1.0D, 0.0D);

  /**
   * Phase boundaries in ticks of age, fixed once in the constructor and strictly increasing.
   */
  private final int gatherEnd;
  private final int climbEnd;
  private final int holdEnd;
  private final int endTick;
  /**
   * Null until the launch tick; the position helpers fall back to live body points until then.
   */
  private Vec3 apex;
  private Vec3 launch;
  /**
   * Pulse levels that onTick sets to 1 on events and scales down every tick. Release at 0.86 per
   * tick stays above the 0.04 draw threshold for about 21 ticks, and arrive at 0.90 for about 30.
   */
  private float release;
  private float arrive;
  private float taut;
  /**
   * One-shot latches so the launch and arrival blocks in onTick run once each.
   */
  private boolean sent;
  private boolean parked;

  WishFx(Entity user, Vec3 feet, float scale, int durationTicks) {
    super(user, feet, scale, durationTicks);
    this.gatherEnd = beat(NOMINAL_GATHER_END);
    // Minimum gaps of 8, 6 and 6 ticks keep every phase visible on short durations. With duration
    // 20, beat gives 6, 13, 17 and 20, which become gatherEnd 6, climbEnd 14, holdEnd 20 and
    // endTick 26, so endTick can exceed the duration.
    this.climbEnd = Math.max(this.gatherEnd + 8, this.beat(NOMINAL_CLIMB_END));
    this.holdEnd = Math.max(this.climbEnd + 6, this.beat(NOMINAL_HOLD_END));
    this.endTick = Math.max(this.holdEnd + 6, this.beat(NOMINAL_END));
  }

  /** Scales a tick from the nominal 50-tick timeline to the actual duration. */
  private int beat(int nominalTick) {
    // Multiplies before dividing in float and rounds; e.g. duration 100 maps 16 to 32. The floor
    // of 1 keeps gatherEnd nonzero, since several methods divide by it.
    return Math.max(1, Math.round((nominalTick * this.duration) / (float) NOMINAL));
  }

  private Vec3 hands() {
    // Anchor point 22% of the height above center, passed through orbAnchor.
    return this.orbAnchor(this.center().add(0.0D, this.height() * 0.22D, 0.0D));
  }

  private Vec3 chest() {
    return this.center().add(0.0D, this.height() * 0.12D, 0.0D);
  }

  private Vec3 apexPoint() {
    if (this.apex != null) {
      return this.apex;
    }

    // Before launch the apex tracks the head each call.
    return new Vec3(this.center().x, this.head().y + APEX_RISE, this.center().z);
  }

  private float climb(float t) {
    if (t <= this.gatherEnd) {
      return 0.0F;
    }

    // Cubic ease-out over the climb span, which the constructor keeps at least 8 ticks: u = 0.5
    // gives 0.875, so most of the rise happens early.
    float u = Math.min(1.0F, (t - this.gatherEnd) / (this.climbEnd - this.gatherEnd));
    return 1.0F - (1.0F - u) * (1.0F - u) * (1.0F - u);
  }

  private Vec3 starAt(float t) {
    if (t <= this.gatherEnd) {
      return this.hands();
    }

    // Keeps the start of the path fixed where the star left the hands, rather than following the
    // user.
    Vec3 from = this.launch != null ? this.launch : this.hands();
    return from.lerp(this.apexPoint(), this.climb(t));
  }

  private float starRadius(float t) {
    // Base radius is at least 0.34. It grows from 55% to 100% of base while gathering, then eases
    // toward max(APEX_RADIUS, base) along the climb curve.
    float base = (float) Math.max(0.34D, this.size() * 0.30D);
    if (t <= this.gatherEnd) {
      float gather = Math.min(1.0F, t / this.gatherEnd);
      return base * (0.55F + 0.45F * gather);
    }

    float apexSize = Math.max(APEX_RADIUS, base);
    return base + (apexSize - base) * this.climb(t);
  }

  @Override
  protected void onTick() {
    // Decay runs before the phase blocks, so a pulse set to 1 this tick is rendered at full
    // strength.
    this.release *= 0.86F;
    this.arrive *= 0.90F;
    this.taut *= 0.82F;

    if (this.age == 1) {
      this.sound(this.center(), SoundEvents.ALLAY_ITEM_GIVEN, 0.6F, 1.4F);
      this.sound(this.center(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.3F, 1.6F);
    }

    // Each phase block ends with return, so later phases are reached only once age passes the
    // earlier boundaries.
    if (this.age <= this.gatherEnd) {
      this.cupSelf(0.80F);
      this.gatherIn();
      if (this.age % 3 == 0) {
        float progress = (float) this.age / this.gatherEnd;
        this.sound(this.center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.18F, 1.2F + progress * 0.7F);
      }

      return;
    }

    // First tick after gathering. Launch and apex are frozen here, and the channel covers both the
    // climb and the hold.
    if (!this.sent) {
      this.sent = true;
      this.release = 1.0F;
      this.launch = this.hands();
      this.apex = new Vec3(this.center().x, this.head().y + APEX_RISE, this.center().z);
      this.channelSelf(this.holdEnd - this.gatherEnd);
      this.sound(this.launch, SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.55F, 1.5F);
      this.sound(this.launch, SoundEvents.NOTE_BLOCK_BELL.value(), 0.5F, 1.8F);
      this.sound(this.launch, SoundEvents.AMETHYST_BLOCK_PLACE, 0.4F, 1.6F);
      this.traumaNear(0.06F, 14.0D);

      for (int i = 0; i < 20; i++) {
        // A normalised jitter gives a random direction; the 20 burst motes fly outward with a
        // small upward bias.
        Vec3 burst = this.jitter(1.0D).normalize();
        this.mote(
            this.launch.add(burst.scale(0.2D)),
            burst.scale(0.05D + this.rnd.nextDouble() * 0.07D).add(0.0D, 0.05D, 0.0D),
            14 + this.rnd.nextInt(8),
            0.05F,
            this.rnd.nextBoolean() ? GOLD : WHITE,
            PALE_GOLD,
            -0.002F,
            0.95F
        );
      }
    }

    // The climb trail uses the same eased position the renderer draws, so the motes shed from the
    // visible star, and the chime pitch rises with progress.
    if (this.age <= this.climbEnd) {
      float progress = this.climb(this.age);
      Vec3 star = this.starAt(this.age);
      for (int i = 0; i < 2; i++) {
        this.mote(
            star.add(this.jitter(0.12D)),
            new Vec3(0.0D, -0.02D, 0.0D).add(this.jitter(0.015D)),
            10 + this.rnd.nextInt(6),
            0.04F,
            PALE_GOLD,
            WHITE,
            0.002F,
            0.94F
        );
      }

      if (this.age % 2 == 0) {
        this.sound(star, SoundEvents.NOTE_BLOCK_BIT.value(), 0.13F, 1.0F + progress * 0.95F);
      }

      return;
    }

    // First tick after the climb: the arrive pulse drives the expanding white ring in renderCore.
    if (!this.parked) {
      this.parked = true;
      this.arrive = 1.0F;
      Vec3 apexPoint = this.apexPoint();
      this.sound(apexPoint, SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR, 0.6F, 1.2F);
      this.sound(apexPoint, SoundEvents.AMETHYST_BLOCK_CHIME, 0.35F, 1.0F);
      this.sound(this.center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.3F, 2.0F);
    }

    // Hold: silver motes are fed up the thread every tick, with a soft bell every 8 ticks.
    if (this.age <= this.holdEnd) {
      this.feedLine();
      if (this.age % 8 == 0) {
        this.sound(this.apexPoint(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.16F, 1.9F);
      }

      return;
    }

    // Release phase; this plays only on its first tick.
    if (this.age == this.holdEnd + 1) {
      this.sound(this.center(), SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.24F, 1.7F);
    }

    // Every 8 ticks a fast mote shoots toward the star and taut is reset to 1, which makes the
    // thread pulse tight and then relax as taut decays.
    if (this.age % 8 == 0) {
      Vec3 chest = this.chest();
      Vec3 toStar = this.apexPoint().subtract(chest).normalize();
      this.mote(chest.add(this.jitter(0.08D)), toStar.scale(0.45D), 20, 0.05F, SILVER, WHITE, -0.004F, 0.99F);
      this.taut = 1.0F;
      this.sound(chest, SoundEvents.NOTE_BLOCK_BIT.value(), 0.12F, 1.9F);
    }

    if (this.age % 4 == 0) {
      Vec3 apexPoint = this.apexPoint();
      this.mote(apexPoint.add(this.jitter(0.25D)), this.jitter(0.02D), 12, 0.045F, WHITE, GOLD, 0.0F, 0.96F);
    }
  }

  /**
   * Spawn radius shrinks from 1.9 to 0.7 times size as progress goes from 0 to 1, times a random
   * 0.6 to 1.2. The vertical offset ranges from -0.4 to 0.6 of the spread, biasing spawns upward.
   */
  private void gatherIn() {
    float progress = (float) this.age / this.gatherEnd;
    Vec3 hands = this.hands();
    double angle = this.rnd.nextDouble() * Math.PI * 2.0D;
    double radius = this.size() * (1.9D - 1.2D * progress) * (0.6D + this.rnd.nextDouble() * 0.6D);
    Vec3 spawn = hands.add(
        Math.cos(angle) * radius,
        (this.rnd.nextDouble() - 0.4D) * this.height() * 0.6D,
        Math.sin(angle) * radius
    );
    Vec3 velocity = hands.subtract(spawn).normalize().scale(0.08D + this.rnd.nextDouble() * 0.05D);
    this.mote(spawn, velocity, 12 + this.rnd.nextInt(6), 0.046F, this.rnd.nextBoolean() ? PALE_GOLD : WHITE, GOLD, -0.001F, 0.97F);
  }

  /**
   * Motes start in the first quarter of the chest-to-apex line and move along it at 0.34 to 0.46
   * per tick.
   */
  private void feedLine() {
    Vec3 chest = this.chest();
    Vec3 apexPoint = this.apexPoint();
    Vec3 along = apexPoint.subtract(chest).normalize();
    for (int i = 0; i < 2; i++) {
      double position = this.rnd.nextDouble() * 0.25D;
      this.mote(
          chest.lerp(apexPoint, position).add(this.jitter(0.06D)),
          along.scale(0.34D + this.rnd.nextDouble() * 0.12D),
          16 + this.rnd.nextInt(6),
          0.042F,
          SILVER,
          WHITE,
          -0.004F,
          0.99F
      );
    }
  }

  @Override
  protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float t) {
    // Ground ring, strands and thread are drawn before the star so the star layers on top.
    this.groundRing(buf, cam, t);
    this.strands(buf, cam, left, up, t);
    this.thread(buf, cam, left, up, t);

    Vec3 star = this.starAt(t);
    float radius = this.starRadius(t);
    // A slow sine swell of ±16% on the star radius.
    float pulse = 1.0F + 0.16F * (float) Math.sin(t * 0.32D);
    float brilliance = 0.85F + 0.15F * this.release;
    // During release brilliance rises by up to 0.35. Alpha clamps it at 1, so the swell mainly
    // offsets the fading release pulse.
    if (t > this.holdEnd) {
      brilliance += ((t - this.holdEnd) / (this.endTick - this.holdEnd)) * 0.35F;
    }

    float alpha = Math.min(1.0F, brilliance) * this.fade;
    this.star(buf, cam, left, up, star, radius * pulse, alpha, t * 0.06F);
    if (this.release > 0.04F) {
      // The launch ring expands as release decays, from 1.4 to 6.4 times the radius, while its
      // alpha drops with the same pulse.
      MoveFxDraw.camRing(buf, cam, left, up, this.launch != null ? this.launch : star, radius * (1.4F + (1.0F - this.release) * 5.0F), 0.09F, GOLD, 0.55F * this.release * this.fade, 24);
    }

    if (this.arrive > 0.04F) {
      // The arrival ring grows from 2 to 9 times the radius at the apex as arrive decays.
      MoveFxDraw.camRing(buf, cam, left, up, this.apexPoint(), radius * (2.0F + (1.0F - this.arrive) * 7.0F), 0.10F, WHITE, 0.50F * this.arrive * this.fade, 26);
    }
  }

  /**
   * Layers a small core sphere, eight tilted points, two vertical needles, a faint halo sphere,
   * two spinning hoops and a billboard burst, all scaled from radius.
   */
  private void star(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, Vec3 center, float radius, float alpha, float spin) {
    float needle = radius * 2.0F;
    FxGeometry.sphereBand(buf, cam, center, UP, radius * 0.42F, -HALF_PI, HALF_PI, 3, 10, WHITE, PALE_GOLD, alpha, alpha * 0.75F);
    for (int i = 0; i < STAR_POINTS; i++) {
      double angle = spin + (Math.PI / 4.0D) * i;
      boolean major = i % 2 == 0;
      // Points sit 45 degrees apart. Even points tilt up and reach twice the radius; odd points
      // tilt down and reach 1.15 times.
      Vec3 outward = new Vec3(Math.cos(angle), major ? 0.32D : -0.32D, Math.sin(angle)).normalize();
      float reach = major ? needle : radius * 1.15F;
      FxGeometry.shard(buf, cam, center.subtract(outward.scale(radius * 0.2D)), center.add(outward.scale(reach)), radius * 0.17F, PALE_GOLD, WHITE, alpha);
    }

    FxGeometry.shard(buf, cam, center.subtract(0.0D, radius * 0.2D, 0.0D), center.add(0.0D, needle * 1.1F, 0.0D), radius * 0.15F, PALE_GOLD, WHITE, alpha);
    FxGeometry.shard(buf, cam, center.add(0.0D, radius * 0.2D, 0.0D), center.subtract(0.0D, needle * 1.1F, 0.0D), radius * 0.15F, PALE_GOLD, WHITE, alpha * 0.9F);
    FxGeometry.sphereBand(buf, cam, center, UP, needle * 1.1F, -HALF_PI, HALF_PI, 4, 14, PALE_GOLD, GOLD, alpha * 0.22F, alpha * 0.16F);
    Vec3 axisA = new Vec3(Math.cos(spin * 0.9D), 0.35D, Math.sin(spin * 0.9D)).normalize();
    this.hoop(buf, cam, center, axisA, radius * 2.3F, radius * 0.10F, GOLD, alpha * 0.60F);
    Vec3 axisB = new Vec3(-Math.sin(spin * 0.7D), 0.85D, Math.cos(spin * 0.7D)).normalize();
    this.hoop(buf, cam, center, axisB, radius * 1.5F, radius * 0.08F, WHITE, alpha * 0.45F);
    FxGeometry.starBurst(buf, cam, left, up, center.x, center.y, center.z, radius * 1.6F, radius * 0.4F, 6, GOLD, WHITE, alpha * 0.2F, spin * 0.6F);
  }

  private void hoop(VertexConsumer buf, Vec3 cam, Vec3 center, Vec3 axis, float ringRadius, float tube, int color, float alpha) {
    if (alpha <= 0.02F) {
      return;
    }

    // A degenerate axis falls back to UP. The reference vector is switched when the normal is near
    // vertical so the cross product does not collapse.
    Vec3 normal = axis.lengthSqr() < 1.0E-9D ? UP : axis.normalize();
    Vec3 ref = Math.abs(normal.y) < 0.9D ? UP : new Vec3(1.0D, 0.0D, 0.0D);
    Vec3 u = normal.cross(ref).normalize();
    Vec3 v = normal.cross(u).normalize();
    // The ring is built from 16 short cylinders, starting at angle 0 and closing back on it.
    int segments = 16;
    Vec3 previous = center.add(u.scale(ringRadius));
    for (int i = 1; i <= segments; i++) {
      double angle = (Math.PI * 2.0D) / segments * i;
      Vec3 point = center.add(u.scale(Math.cos(angle) * ringRadius)).add(v.scale(Math.sin(angle) * ringRadius));
      FxGeometry.cylinder(buf, cam, previous, point, tube, tube, 4, color, PALE_GOLD, alpha, alpha);
      previous = point;
    }
  }

  private void strands(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float t) {
    if (t > this.gatherEnd) {
      return;
    }

    Vec3 hands = this.hands();
    float collapse = Math.min(1.0F, t / this.gatherEnd);
    for (int strand = 0; strand < STRANDS; strand++) {
      // Each strand runs a 10-tick cycle offset by 1.25 ticks. At t = 5, strand 2 has phase (7.5 %
      // 10) / 10 = 0.75, so it is three quarters of the way in.
      float phase = ((t + strand * 1.25F) % STRAND_RUN) / STRAND_RUN;
      double angle = (Math.PI / 4.0D) * strand + t * 0.02D;
      // The spawn distance falls with phase, and all strands shrink to 55% as gathering completes.
      double spawnRadius = this.size() * 1.9D * (1.0D - phase) * (1.0D - 0.45D * collapse);
      Vec3 spawn = hands.add(Math.cos(angle) * spawnRadius, Math.sin(t * 0.18D + strand) * 0.14D, Math.sin(angle) * spawnRadius);
      Vec3[] points = new Vec3[STRAND_POINTS];
      for (int p = 0; p < STRAND_POINTS; p++) {
        double parameter = p / (double) (STRAND_POINTS - 1);
        double bend = Math.sin(parameter * Math.PI) * this.size() * 0.32D * (1.0D - phase);
        // The bend is sideways to the strand's direction and zero at both ends through the sine,
        // giving a curved inward sweep.
        points[p] = spawn.lerp(hands, parameter).add(-Math.sin(angle) * bend, 0.0D, Math.cos(angle) * bend);
      }

      float alpha = (1.0F - phase * 0.55F) * this.fade;
      FxGeometry.ribbon(buf, cam, left, up, points, 0.14F, 0.03F, PALE_GOLD, WHITE, 0.55F * alpha, 0.85F * alpha);
    }
  }

  private void thread(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float t) {
    if (t <= this.gatherEnd) {
      return;
    }

    Vec3 chest = this.chest();
    Vec3 star = this.starAt(t);
    // The thread fades across the release phase but never below 0.35 of full alpha.
    float alpha = t > this.holdEnd ? Math.max(0.35F, 1.0F - (t - this.holdEnd) / (this.endTick - this.holdEnd)) : 1.0F;
    // At taut = 1 the sway drops to 15% and the ribbon widens and brightens.
    float slack = 1.0F - 0.85F * this.taut;
    Vec3[] points = new Vec3[THREAD_POINTS];
    for (int i = 0; i < THREAD_POINTS; i++) {
      double parameter = i / (double) (THREAD_POINTS - 1);
      double hang = Math.sin(parameter * Math.PI) * 0.16D * slack * Math.sin(t * 0.11D + parameter * 4.0D);
      points[i] = chest.lerp(star, parameter).add(hang, 0.0D, hang * 0.65D);
    }

    FxGeometry.ribbon(buf, cam, left, up, points, 0.075F + 0.09F * this.taut, 0.03F, WHITE, SILVER, (0.55F + 0.40F * this.taut) * alpha * this.fade, 0.30F * alpha * this.fade);
  }

  private void groundRing(VertexConsumer buf, Vec3 cam, float t) {
    // The ground rings fade out over 6 ticks after holdEnd, then stop drawing.
    float alpha = t <= this.holdEnd ? 1.0F : Math.max(0.0F, 1.0F - (t - this.holdEnd) / 6.0F);
    if (alpha <= 0.02F) {
      return;
    }

    Vec3 feet = this.feet();
    float gather = Math.min(1.0F, t / this.gatherEnd);
    FxGeometry.ring(buf, cam, feet.x, feet.y + 0.05D, feet.z, (float) (this.size() * (0.55D + 0.30D * gather)), 0.18F, GOLD, 0.34F * alpha * this.fade, 28);
    FxGeometry.ring(buf, cam, feet.x, feet.y + 0.06D, feet.z, (float) (this.size() * (0.34D + 0.18D * gather)), 0.10F, PALE_GOLD, 0.22F * alpha * this.fade, 22);
  }
}
