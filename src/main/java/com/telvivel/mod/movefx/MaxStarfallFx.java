package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * MAX — <em>Starfall</em>: a pink wish gathers high above the target, swelling with chimes, and bursts. Stars then
 * fall from it in waves, each on its own curved flight: most land on the ground around the target, an outer shower
 * comes to rest across the wider area, and the last three strike the target, the final one hard enough to knock it
 * down. As the shower ends, a pastel dome rises over the ground with rippling glyphs, then dissolves.
 */
final class MaxStarfallFx extends AbstractMoveFx {
  private static final int WHITE = 0xFFFFF7FB;
  private static final int PINK = 0xFFFFC6E4;
  private static final int ROSE = 0xFFFF8FC8;
  private static final int GOLD = 0xFFFFD478;
  private static final int PALE_GOLD = 0xFFFFF0C4;
  private static final int DEEP_ROSE = 0xFFC4407F;
  private static final int MIST = 0xFF8C6680;

  // — the wish (14 ticks)
  private static final int WISH_TICKS = 14;
  private static final int PULSE_SPACING = 4; // a chime ring every this many ticks
  private static final int PULSE_LIFE = 12;
  // — the rising shower
  private static final int SHOWER_START = 15;
  private static final int STARS = 14;
  private static final int STAR_SPACING = 2; // ticks between launches of the main shower
  private static final int OUTER_STARS = 8; // the extra shower that carpets the wider area around the target
  private static final int OUTER_SPACING = 3;
  private static final int FLIGHT_TICKS = 9; // ticks from the wish to the landing point
  private static final int BODY_STARS = 3; // the last stars strike the target (powers 0.6, 0.6, 1.3)
  private static final float[] BODY_POWER = {0.6F, 0.6F, 1.3F};
  // — landings
  private static final int BURST_LIFE = 14;
  private static final int BURST_COLUMN = 6;
  // — the dome
  private static final int MIST_START = 38;
  private static final int MIST_GROW = 10;
  private static final int MIST_FADE = 10; // ticks the dome takes to dissolve
  private static final int RIPPLE_SPACING = 6;
  private static final int RIPPLE_LIFE = 22;
  private static final double WISH_HEIGHT = 18.0;
  private static final float DOME_LAT = 0.28F; // latitude span of the great dome
  private static final int TRAIL_POINTS = 10; // positions kept for a falling star's ribbon trail

  private final Vec3 axis;
  private final Vec3 lateral;
  private final double fieldLength;
  private final int mistFade;
  private final List<Star> stars = new ArrayList<>();
  private final List<Burst> bursts = new ArrayList<>();
  private final List<Integer> pulses = new ArrayList<>(); // start ticks of wish chime rings
  private final List<Ripple> ripples = new ArrayList<>();
  private int rippleCount;
  private float wish; // 0..1 life of the wish orb
  private float split; // decays after the wish bursts (1 → 0)
  private float mist; // 0..1

  private static final class Star {
    Vec3 from;
    Vec3 ctrl;
    Vec3 to;
    Vec3 at;
    int born;
    int landedAt = -1; // -1 while falling, else the tick it landed
    boolean onBody; // this star is one of the three strikes on the target
    boolean outer; // part of the carpeting shower
    float power;
    float spin;
    final List<Vec3> trail = new ArrayList<>();
  }

  private static final class Burst {
    Vec3 at;
    int born;
    float power;
    boolean onBody;
    float rot;
  }

  private static final class Ripple {
    int born;
    boolean gold;
  }

  MaxStarfallFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
    super(source, target, targetFallback, scale, durationTicks);
    // The field is laid out along the run from the source to the target.
    Vec3 feet = new Vec3(source.x, targetBox.minY, source.z);
    Vec3 run = ground().subtract(feet);
    Vec3 flat = new Vec3(run.x, 0.0, run.z);
    // A near-zero horizontal run, when the source stands over the target, falls back to the +X
    // axis so that normalize never divides by zero.
    this.axis = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(1.0, 0.0, 0.0);
    // lateral is the horizontal axis rotated 90 degrees, so it is always at right angles to the
    // run.
    this.lateral = new Vec3(-axis.z, 0.0, axis.x);
    this.fieldLength = Math.max(6.0, flat.length());
    // The dome starts to fade at duration minus MIST_FADE, but never before tick 48, so it always
    // has ten ticks to grow first. With a short duration it may never fade before the effect ends.
    this.mistFade = Math.max(MIST_START + 10, duration - MIST_FADE);
  }

  private Vec3 wishPoint() {
    return targetCenter.add(0.0, WISH_HEIGHT, 0.0);
  }

  /** The great dome's radius at {@code t}: half the field (at least 9 blocks), swelling slightly over time. */
  private float domeRadius(float t) {
    return (float) (Math.max(9.0, fieldLength * 0.5) * (1.0 + 0.035 * Math.sin(t * 0.16)));
  }

  /** The inner dome's radius, swelling in opposite phase to the great dome. */
  private float innerRadius(float t) {
    return (float) (Math.max(9.0, fieldLength * 0.5) * 0.62 * (1.0 + 0.035 * Math.sin(t * 0.16 + Math.PI)));
  }

  private static float flightEase(float f) {
    // At f = 1 this gives 0.35 + 0.65 = 1, so the eased value ends exactly at the curve's end
    // point.
    return f * (0.35F + 0.65F * f); // slow off, then dropping
  }

  /**
   * This is a quadratic Bezier curve, so at e = 0 it gives from and at e = 1 it gives to.
   */
  private static Vec3 curve(Star s, float e) {
    float k = 1.0F - e;
    return s.from.scale(k * k).add(s.ctrl.scale(2.0F * k * e)).add(s.to.scale(e * e));
  }

  private Vec3 starAt(Star s, float t) {
    if (s.landedAt >= 0) {
      return s.to;
    }
    // Render time t can fall between ticks or lag behind born, so f is clamped to the range 0..1
    // before easing.
    float f = Math.max(0.0F, Math.min(1.0F, (t - s.born) / (float) FLIGHT_TICKS));
    return curve(s, flightEase(f));
  }

  @Override
  protected void onTick() {
    Vec3 w = wishPoint();

    // — the wish gathers above the target
    if (age == 1) {
      channelSelf(50.0F);
      sound(w, SoundEvents.AMETHYST_BLOCK_CHIME, 1.0F, 1.2F);
      sound(w, SoundEvents.BEACON_AMBIENT, 0.8F, 1.8F);
      sound(source, SoundEvents.ALLAY_ITEM_GIVEN, 0.7F, 1.1F);
    }
    if (age <= WISH_TICKS) {
      wish = age / (float) WISH_TICKS;
      // Chimes fall on ticks 4, 8 and 12. Each ring is pruned once it is more than PULSE_LIFE
      // ticks old.
      if (age % PULSE_SPACING == 0) {
        pulses.add(age);
        sound(w, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5F, 1.4F + wish * 0.6F);
      }
      for (int i = 0; i < 4; i++) { // glitter drawn down into the wish
        Vec3 out = jitter(1.0).normalize().scale(3.0 - wish * 2.0);
        mote(w.add(out), out.normalize().scale(-0.16), 8, 0.06F,
            rnd.nextBoolean() ? PINK : GOLD, WHITE, 0.0F, 0.95F);
      }
      if (age == WISH_TICKS) {
        split = 1.0F;
        sound(w, SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F, 0.8F);
        sound(w, SoundEvents.PLAYER_LEVELUP, 0.9F, 1.5F);
        sound(w, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.8F, 1.4F);
        thrustSelf(0.0F);
        traumaNear(0.35F, 36.0);
        glitter(w, 50, 0.45, 0.0);
      }
    } else {
      wish *= 0.8F;
    }

    // — the shower falls wave by wave, and the last three strike home
    for (int i = 0; i < STARS; i++) {
      // Main-shower launches land on ticks 15, 17, ..., 41 (index i on tick 15 + 2i); this test
      // only fires if onTick runs on every integer age, and a skipped tick would drop that star
      // for good.
      if (age == SHOWER_START + i * STAR_SPACING) {
        launchStar(i);
      }
    }
    // — the outer shower rains down across the wider area, carpeting the ground
    for (int i = 0; i < OUTER_STARS; i++) {
      // Outer launches land on ticks 16, 19, ..., 37, one tick off the main shower's even ticks,
      // so no tick launches a star from both showers.
      if (age == SHOWER_START + 1 + i * OUTER_SPACING) {
        launchOuterStar(i);
      }
    }
    for (Star s : stars) {
      advance(s);
    }

    // — the dome gathers, holds, then dissolves
    if (age >= MIST_START) {
      // This is a ramp-in multiplied by a ramp-out. At age 43 the ramp-in is 0.5; once age passes
      // mistFade, the ramp-out drops linearly to 0 over MIST_FADE ticks.
      mist = Math.min(1.0F, (age - MIST_START) / (float) MIST_GROW)
          * Math.max(0.0F, 1.0F - Math.max(0, age - mistFade) / (float) MIST_FADE);
      if (age == MIST_START) {
        sound(ground(), SoundEvents.BEACON_AMBIENT, 0.9F, 1.4F);
        sound(ground(), SoundEvents.CHORUS_FLOWER_GROW, 0.8F, 1.3F);
      }
      // Ripples spawn on ticks 38, 44, 50, and so on, alternating gold and pink, with the first
      // one gold.
      if ((age - MIST_START) % RIPPLE_SPACING == 0) {
        Ripple r = new Ripple();
        r.born = age;
        r.gold = rippleCount++ % 2 == 0;
        ripples.add(r);
        sound(ground(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.45F, 1.0F + rnd.nextFloat() * 0.5F);
      }
      float r = domeRadius(age);
      for (int i = 0; i < 3; i++) { // the dome drifting up from the ground
        double a = rnd.nextDouble() * Math.PI * 2.0;
        double d = Math.sqrt(rnd.nextDouble()) * r * 0.9;
        Vec3 at = ground().add(Math.cos(a) * d, 0.2 + rnd.nextDouble() * 1.2, Math.sin(a) * d);
        puff(at, new Vec3(Math.cos(a) * 0.010, 0.012, Math.sin(a) * 0.010).add(jitter(0.008)),
            30 + rnd.nextInt(14), 0.9F, 0.04F, MIST, 0.22F * mist);
      }
      for (int i = 0; i < 2; i++) { // motes rising out of it
        double a = rnd.nextDouble() * Math.PI * 2.0;
        double d = rnd.nextDouble() * r * 0.8;
        Vec3 at = ground().add(Math.cos(a) * d, 0.1, Math.sin(a) * d);
        mote(at, new Vec3(0.0, 0.05 + rnd.nextDouble() * 0.04, 0.0).add(jitter(0.01)),
            22, 0.05F, rnd.nextBoolean() ? PINK : PALE_GOLD, ROSE, -0.001F, 0.97F);
      }
    }

    // The split decays by 0.92 every tick, so it drops below the 0.03 draw cutoff after about 42
    // ticks.
    split *= 0.92F;
    pulses.removeIf(born -> age - born > PULSE_LIFE);
    bursts.removeIf(b -> age - b.born > BURST_LIFE);
    ripples.removeIf(r -> age - r.born > RIPPLE_LIFE);
  }

  private void launchStar(int i) {
    Star s = new Star();
    // With STARS 14 and BODY_STARS 3, indices 11, 12 and 13 give bodyIndex 0..2 and strike the
    // target; lower indices go negative and become ground stars with power 0. BODY_POWER must hold
    // BODY_STARS entries, or the last strike indexes past the array.
    int bodyIndex = i - (STARS - BODY_STARS);
    s.onBody = bodyIndex >= 0;
    s.power = s.onBody ? BODY_POWER[bodyIndex] : 0.0F;
    s.from = wishPoint().add(jitter(0.6)); // they leave from the wish...

    if (s.onBody) {
      // Only the last body star aims at targetCenter; the first two land at random points in the
      // middle 60% of the box's width and depth, and between half and nine tenths of its height.
      s.to = bodyIndex == BODY_STARS - 1 ? targetCenter // the last lands dead centre, and the burst throws them
          : new Vec3(targetCenter.x + (rnd.nextDouble() - 0.5) * targetBox.getXsize() * 0.6,
          targetBox.minY + targetBox.getYsize() * (0.5 + rnd.nextDouble() * 0.4),
          targetCenter.z + (rnd.nextDouble() - 0.5) * targetBox.getZsize() * 0.6);
    } else {
      double a = rnd.nextDouble() * Math.PI * 2.0;
      // The ring starts one block out and spreads by the square root of a uniform draw, so
      // landings cover the disc evenly instead of clustering near the centre; its width is at
      // least 3.5 blocks, or 1.7 times the box size if larger.
      double d = 1.0 + Math.sqrt(rnd.nextDouble()) * Math.max(3.5, targetBox.getSize() * 1.7);
      s.to = ground().add(Math.cos(a) * d, 0.05, Math.sin(a) * d);
    }

    // ...and sweep in: some swing wide to one side of the run (alternating sides, so the stream rolls left and
    // right), the rest bow over the scene in a random direction.
    if (i % 5 == 0) {
      double side = (i % 10 == 0 ? 1 : -1) * (fieldLength * 0.9 + 10.0);
      s.ctrl = s.from.lerp(s.to, 0.5).add(lateral.scale(side)).add(0.0, 3.6, 0.0);
    } else {
      double bowAngle = rnd.nextDouble() * Math.PI * 2.0;
      double bow = 3.0 + rnd.nextDouble() * 4.0;
      // The value 2.6999999999999997 is 2.7 in floating point; the bow lift is 2.7 to 4.7 blocks
      // above the midpoint of the flight.
      s.ctrl = s.from.lerp(s.to, 0.5).add(Math.cos(bowAngle) * bow, 2.6999999999999997 + rnd.nextDouble() * 2.0, Math.sin(bowAngle) * bow);
    }
    s.at = s.from;
    s.born = age;
    s.spin = (float) ((rnd.nextDouble() - 0.5) * 0.8);
    stars.add(s);
    sound(s.from, SoundEvents.AMETHYST_CLUSTER_PLACE, 0.5F, 1.2F + i * 0.05F);
    if (i % 3 == 0) {
      sound(s.from, SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR, 0.5F, 1.3F);
    }
  }

  /** One star of the carpeting shower: it falls wide of the target and comes to rest across the wider ground. */
  private void launchOuterStar(int i) {
    Star s = new Star();
    s.outer = true;
    s.from = wishPoint().add(jitter(0.8));
    // Even stars come to rest back along the run, scattered sideways; odd ones in a wide ring around the target.
    if (i % 2 == 0) {
      // Even outer stars land 6 to 16 blocks behind the target along the run, toward the source,
      // and up to 8 blocks to either side.
      s.to = ground().add(axis.scale(-(6.0 + rnd.nextDouble() * 10.0)))
          .add(lateral.scale((rnd.nextDouble() - 0.5) * 16.0))
          .add(0.0, 0.05, 0.0);
    } else {
      double a = rnd.nextDouble() * Math.PI * 2.0;
      double d = 12.0 + rnd.nextDouble() * 10.0;
      s.to = ground().add(Math.cos(a) * d, 0.05, Math.sin(a) * d);
    }
    double bowAngle = rnd.nextDouble() * Math.PI * 2.0;
    double bow = 5.0 + rnd.nextDouble() * 6.0;
    // 3.2399999999999998 is 3.24 in floating point; outer stars bow 5 to 11 blocks sideways and
    // 3.24 to 6.24 blocks up.
    s.ctrl = s.from.lerp(s.to, 0.5).add(Math.cos(bowAngle) * bow, 3.2399999999999998 + rnd.nextDouble() * 3.0, Math.sin(bowAngle) * bow);
    s.at = s.from;
    s.born = age;
    s.spin = (float) ((rnd.nextDouble() - 0.5) * 0.8);
    stars.add(s);
    sound(s.from, SoundEvents.AMETHYST_CLUSTER_PLACE, 0.4F, 1.4F + i * 0.04F);
  }

  private void advance(Star s) {
    if (s.landedAt >= 0) {
      return;
    }
    // With no lower clamp here, advance relies on age never being below born, which holds because
    // a star is launched and advanced on the same tick.
    float f = Math.min(1.0F, (age - s.born) / (float) FLIGHT_TICKS);
    s.at = curve(s, flightEase(f));
    // The trail is ordered newest first; anything past TRAIL_POINTS is cut from the old end, so at
    // most 10 positions are kept.
    s.trail.add(0, s.at);
    while (s.trail.size() > TRAIL_POINTS) {
      s.trail.remove(s.trail.size() - 1);
    }
    // a stream of glitter off the falling star
    mote(s.at.add(jitter(0.15)), jitter(0.03), 6 + rnd.nextInt(4), 0.045F,
        rnd.nextBoolean() ? GOLD : WHITE, PINK, 0.004F, 0.96F);
    // Landing happens FLIGHT_TICKS (9) ticks after launch. The last main star, launched on tick
    // 41, lands on tick 50.
    if (f >= 1.0F) {
      land(s);
    }
  }

  private void land(Star s) {
    s.landedAt = age;
    s.at = s.to;
    s.trail.clear();
    Burst b = new Burst();
    b.at = s.to;
    b.born = age;
    b.onBody = s.onBody;
    // Burst power scales every burst size. A 0.6 strike gives 1.2, the finisher 1.55, and any star
    // not on the body 0.7.
    b.power = s.onBody ? 0.9F + s.power * 0.5F : 0.7F;
    b.rot = (float) (rnd.nextDouble() * Math.PI * 2.0);
    bursts.add(b);

    // Only a star with power of at least 1.0 knocks the target down, which among the set
    // BODY_POWER values is only the 1.3 finisher. The 0.6 strikes take the onBody branch.
    if (s.power >= 1.0F) { // the finisher — a star that hits hard enough to throw
      sound(s.to, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 1.3F);
      sound(s.to, SoundEvents.BELL_RESONATE, 1.0F, 1.2F);
      sound(s.to, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 1.0F, 1.1F);
      sound(s.to, SoundEvents.AMETHYST_CLUSTER_BREAK, 1.0F, 0.7F);
      traumaNear(0.7F, 38.0);
      strikeTarget(s.power, React.KNOCKDOWN);
      glitter(s.to, 50, 0.45, 0.2);
    } else if (s.onBody) {
      sound(s.to, SoundEvents.FIREWORK_ROCKET_BLAST, 0.9F, 1.4F);
      sound(s.to, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.9F, 1.1F);
      sound(s.to, SoundEvents.BELL_BLOCK, 0.6F, 1.6F);
      traumaNear(0.3F, 32.0);
      strikeTarget(s.power);
      glitter(s.to, 24, 0.3, 0.15);
    } else if (s.outer) { // a quieter landing
      sound(s.to, SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR, 0.6F, 1.3F + rnd.nextFloat() * 0.5F);
      glitter(s.to, 10, 0.22, 0.12);
    } else {
      sound(s.to, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.7F, 1.2F + rnd.nextFloat() * 0.5F);
      sound(s.to, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.5F, 1.4F + rnd.nextFloat() * 0.4F);
      traumaNear(0.1F, 28.0);
      glitter(s.to, 12, 0.22, 0.12);
    }
  }

  private void glitter(Vec3 at, int count, double power, double lift) {
    for (int i = 0; i < count; i++) {
      Vec3 out = jitter(1.0).normalize();
      int color = rnd.nextInt(3) == 0 ? WHITE : (rnd.nextBoolean() ? PINK : GOLD);
      mote(at, out.scale(power * (0.4 + rnd.nextDouble() * 0.8)).add(0.0, lift, 0.0),
          16 + rnd.nextInt(12), 0.07F, color, ROSE, 0.012F, 0.95F);
    }
  }

  @Override
  protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    renderWish(buffer, cam, camLeft, camUp, t);
    renderStars(buffer, cam, camLeft, camUp, t);
    renderBursts(buffer, cam, camLeft, camUp, t);
    renderMist(buffer, cam, camLeft, camUp, t);
  }

  /** Solid camera-facing star: {@code points} shards radiating from the center. */
  private static void solidStar(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 center,
      float outer, float thick, int points, double rotation, int coreColor, int tipColor, float alpha) {
    for (int i = 0; i < points; i++) {
      double a = rotation + Math.PI * 2.0 / points * i;
      double cx = Math.cos(a) * outer;
      double cy = Math.sin(a) * outer;
      Vec3 tip = center.add(camLeft.x * cx + camUp.x * cy, camLeft.y * cx + camUp.y * cy, camLeft.z * cx + camUp.z * cy);
      FxGeometry.shard(buffer, cam, center, tip, thick, coreColor, tipColor, alpha);
    }
  }

  private void renderWish(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    Vec3 w = wishPoint();
    if (wish > 0.03F && !dying) {
      float outer = 0.6F + 3.4F * wish; // the orb swells as it gathers
      FxGeometry.puff(buffer, cam, camLeft, camUp, w.x, w.y, w.z, outer * 1.3F, PINK, ROSE, 0.35F * wish * fade, 14);
      solidStar(buffer, cam, camLeft, camUp, w, outer, outer * 0.22F, 5, Math.PI * 0.2 - t * 0.14, GOLD, PALE_GOLD, 0.9F * wish * fade);
      solidStar(buffer, cam, camLeft, camUp, w, outer * 0.62F, outer * 0.15F, 5, t * 0.11, ROSE, WHITE, 0.7F * wish * fade);
      FxGeometry.starBurst(buffer, cam, camLeft, camUp, w.x, w.y, w.z, 0.3F, 0.06F, 5, ROSE, WHITE, 0.30F * wish * fade, t * 0.1F);
      FxGeometry.starBurst(buffer, cam, camLeft, camUp, w.x, w.y, w.z, 0.3F, 0.06F, 5, GOLD, PALE_GOLD, 0.30F * wish * fade, (float) (Math.PI * 0.2) - t * 0.14F);
    }
    for (int born : pulses) { // chime rings racing out from the wish
      float f = (t - born) / (float) PULSE_LIFE;
      if (f < 0.0F || f > 1.0F) {
        continue;
      }
      MoveFxDraw.camRing(buffer, cam, camLeft, camUp, w, 0.5F + f * 5.5F, 0.14F, PINK, 0.6F * (1.0F - f) * fade, 30);
    }
    if (split > 0.03F) {
      solidStar(buffer, cam, camLeft, camUp, w, 3.0F + 9.0F * (1.0F - split), 0.55F * split, 5, t * 0.2, WHITE, PALE_GOLD, 0.85F * split * fade);
      FxGeometry.starBurst(buffer, cam, camLeft, camUp, w.x, w.y, w.z, 0.3F * split, 0.06F, 5, PALE_GOLD, WHITE, 0.30F * split * fade, t * 0.2F);
      MoveFxDraw.camRing(buffer, cam, camLeft, camUp, w, 1.0F + 9.0F * (1.0F - split), 0.30F, GOLD, 0.7F * split * fade, 36);
      MoveFxDraw.camRing(buffer, cam, camLeft, camUp, w, 0.6F + 6.0F * (1.0F - split), 0.20F, WHITE, 0.6F * split * fade, 30);
      for (int i = 0; i < 6; i++) {
        double from = Math.PI / 3.0 * i;
        MoveFxDraw.camArc(buffer, cam, camLeft, camUp, w, 2.0F + 10.0F * (1.0F - split), 0.30F, PALE_GOLD, 0.7F * split * fade, 6, from, from + Math.PI / 4.0);
      }
    }
  }

  private void renderStars(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    if (dying) {
      return;
    }
    for (Star s : stars) {
      if (s.landedAt >= 0 || t < s.born) {
        continue;
      }
      Vec3 at = starAt(s, t);
      float rot = (float) (t * 0.35 * s.spin);
      solidStar(buffer, cam, camLeft, camUp, at, 0.7F, 0.16F, 5, rot, PINK, FxGeometry.lerpColor(WHITE, PALE_GOLD, 0.55F), 0.9F * fade);
      FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, 0.28F, 0.06F, 5, PINK, WHITE, 0.30F * fade, rot);

      int n = s.trail.size();
      if (n < 3) {
        continue;
      }
      Vec3[] pts = new Vec3[n];
      // The newest-first trail is reversed so that it runs from tail to head. The last slot is
      // replaced with the interpolated render position, so the ribbon stays joined to the drawn
      // star.
      for (int k = 0; k < n; k++) {
        pts[k] = s.trail.get(n - 1 - k);
      }
      pts[n - 1] = at;
      // The two halves share the point at index mid so the ribbons meet without a gap. This needs
      // at least 3 points, which the check above ensures.
      int mid = n / 2;
      Vec3[] tail = new Vec3[mid + 1];
      Vec3[] head = new Vec3[n - mid];
      System.arraycopy(pts, 0, tail, 0, mid + 1);
      System.arraycopy(pts, mid, head, 0, n - mid);
      FxGeometry.ribbon(buffer, cam, camLeft, camUp, tail, 0.05F, 0.28F, PINK, GOLD, 0.0F, 0.6F * fade);
      FxGeometry.ribbon(buffer, cam, camLeft, camUp, head, 0.28F, 0.42F, GOLD, WHITE, 0.6F * fade, 0.95F * fade);
    }
  }

  private void renderBursts(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    for (Burst b : bursts) {
      float f = (t - b.born) / (float) BURST_LIFE;
      if (f < 0.0F || f > 1.0F) {
        continue;
      }
      float g = 1.0F - f;
      // the star blooming and cracking open
      solidStar(buffer, cam, camLeft, camUp, b.at.add(0.0, 0.3, 0.0), (1.2F + 0.8F * f) * b.power, 0.22F * b.power * g, 5, t * 0.3, GOLD, WHITE, 0.8F * g * fade);
      FxGeometry.starBurst(buffer, cam, camLeft, camUp, b.at.x, b.at.y + 0.3, b.at.z, 0.3F, 0.06F, 5, GOLD, WHITE, 0.30F * g * fade, t * 0.3F);
      // a rune spreading on the ground
      FxGeometry.glyph(buffer, cam, b.at.x, b.at.y + 0.06, b.at.z, (0.3F + 2.4F * f) * b.power, 5, 0.2F, b.rot, PALE_GOLD, 0.75F * g * fade, true);
      // four shards lancing out along the compass
      for (int i = 0; i < 4; i++) {
        double a = b.rot + Math.PI / 2.0 * i;
        Vec3 from = b.at.add(Math.cos(a) * 0.2, 0.07, Math.sin(a) * 0.2);
        Vec3 to = from.add(Math.cos(a) * 0.8, 0.0, Math.sin(a) * 0.8);
        FxGeometry.shard(buffer, cam, from, to, 0.10F * b.power, PALE_GOLD, WHITE, 0.7F * g * fade);
      }
      // a brief beam of light on the impact
      float column = (t - b.born) / (float) BURST_COLUMN;
      // The beam appears for only the first 6 ticks of the 14-tick burst.
      if (column <= 1.0F) {
        FxGeometry.cylinder(buffer, cam, b.at.add(0.0, 0.05, 0.0), b.at.add(0.0, 2.5, 0.0),
            0.30F * b.power, 0.0F, 12, WHITE, PALE_GOLD, 0.8F * (1.0F - column) * fade, 0.0F);
      }
      if (b.onBody) {
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, b.at, (0.4F + 2.6F * f) * b.power, 0.20F, PINK, 0.7F * g * fade, 26);
      }
    }
  }

  private void renderMist(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    float m = mist * fade;
    if (m <= 0.02F) {
      return;
    }
    Vec3 g = ground();
    float r = domeRadius(t);
    Vec3 up = new Vec3(0.0, 1.0, 0.0);
    // The great dome: a sphere band from DOME_LAT up to the pole, its center sunk so the band opens at ground level.
    double coneHeight = r * Math.sin(DOME_LAT);
    Vec3 domeBase = g.subtract(0.0, coneHeight, 0.0);
    FxGeometry.sphereBand(buffer, cam, domeBase, up, r, DOME_LAT, (float) (Math.PI / 2.0), 6, 28, ROSE, PINK, 0.14F * m, 0.05F * m);
    FxGeometry.sphereBand(buffer, cam, domeBase, up, r * 0.96F, DOME_LAT, (float) (Math.PI / 2.0), 4, 22, PINK, WHITE, 0.06F * m, 0.02F * m);
    // The smaller inner dome, also opening at ground level.
    float inner = innerRadius(t);
    // The inner band starts 0.10 rad higher, so it uses its own sink depth to open at ground level
    // as well.
    double innerConeHeight = inner * Math.sin(DOME_LAT + 0.10F);
    Vec3 innerBase = g.subtract(0.0, innerConeHeight, 0.0);
    // radius where the great dome meets the ground
    float rim = (float) (r * Math.cos(DOME_LAT));
    FxGeometry.sphereBand(buffer, cam, innerBase, up, inner, DOME_LAT + 0.10F, (float) (Math.PI / 2.0), 4, 20,
        DEEP_ROSE, ROSE, 0.10F * m, 0.03F * m);
    FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z, rim, 0.4F, PINK, 0.35F * m, 36);
    // ripples racing out across the floor
    for (Ripple rp : ripples) {
      float f = (t - rp.born) / (float) RIPPLE_LIFE;
      if (f < 0.0F || f > 1.0F) {
        continue;
      }
      FxGeometry.glyph(buffer, cam, g.x, g.y + 0.06, g.z, 0.6F + f * rim * 0.95F, 5, 0.14F, rp.born * 0.3 + t * 0.04, rp.gold ? GOLD : PINK, 0.6F * (1.0F - f) * m, rp.gold);
    }
  }
}
