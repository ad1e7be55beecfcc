package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Volley of Thrusts. Five ice spears form one after another in a row in front of the caster, then each fires on its
// own beat and drives into the target's body. The fifth spear is longer and heavier, and on impact the target FREEZES.
// After the volley the embedded spears SHATTER into splinters that fall to the ground.
//
//   forming  -> each spear grows out from its rank spot while frost gathers on it
//   flight   -> the spear travels from its rank spot to its entry point, trailing motes and mist
//   embedded -> the tip parks at a fixed fraction of the target box; a collar flashes around the wound, then throbs
//   shatter  -> the spears break into splinters, a web of cracks flashes at each wound, the splinters settle
final class IcicleSpearFx extends AbstractMoveFx {
  private static final int WHITE = 0xFFF8FEFF, PALE = 0xFFA8E4FF, CYAN = 0xFF6FCBF5, DEEP = 0xFF1F5E96, RIME = 0xFFDCF5FF, MIST = 0xFF87A0AE;

  private static final int NOMINAL_TICKS = 52, SPEARS = 5, FORM_SPACING = 2, FORM_TICKS = 5;
  private static final int[] FIRE_AT = {10, 16, 22, 28, 34};
  private static final int FLIGHT = 3, LAST = SPEARS - 1, FLIGHT_LAST = 5;
  private static final int SHATTER_AT = 44, SPLINTER_LIFE = 8;
  private static final int BARBS = 4, FROST_NEEDLES = 8, COLLAR_TICKS = 9;
  private static final int MAX_SPLINTERS = 44;
  private static final float SHAFT_W = 0.11f, LAST_SHAFT_W = 0.17f;

  /** One spear's whole life. */
  private static final class Spear {
    int index, born, firedAt = -1, stuckAt = -1;
    int flight;
    Vec3 axis, from;
    // Entry point as a fraction of the body box, so the wound follows the entity wherever it stands.
    double ex, ey, ez, roll, lane;
    float length, width;
    boolean gone; // shattered
  }

  /** A free fragment drifting away from the shatter. */
  private static final class Splinter {
    Vec3 pos, prev, vel, along;
    int born;
    float len, width;
    boolean resting;
  }

  private final List<Spear> spears = new ArrayList<>();
  private final List<Splinter> splinters = new ArrayList<>();
  private final double groundY, unit, casterH;
  private final int[] fireAt = new int[SPEARS];
  private final int shatterAt;
  private boolean shattered;

  IcicleSpearFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
    super(source, target, targetFallback, scale, durationTicks);
    groundY = targetBox.minY;
    unit = Math.max(1.0, targetBox.getYsize());
    casterH = Math.max(0.8, source.y - groundY);

    // Fire beats scale with the duration but stay at least FORM_SPACING apart; the shatter waits until the last spear
    // has landed.
    int prev = 0;
    for (int i = 0; i < SPEARS; i++) {
      // Each beat is the scaled nominal tick, pushed later if needed so it trails the previous
      // beat by at least FORM_SPACING. With duration 26, beat(10) is 5 and beat(16) is 8; if two
      // nominal beats round to the same tick, the later one is moved FORM_SPACING ticks on.
      prev = Math.max(prev + FORM_SPACING, beat(FIRE_AT[i]));
      fireAt[i] = prev;
    }
    // The shatter comes no sooner than FORM_TICKS + 2 ticks after the last fire beat. That is 7
    // ticks, which outlasts FLIGHT_LAST (5), so the fifth spear has embedded before any spear
    // breaks.
    shatterAt = Math.max(fireAt[SPEARS - 1] + FORM_TICKS + 2, beat(SHATTER_AT));

    for (int i = 0; i < SPEARS; i++) {
      Spear s = new Spear();
      s.index = i;
      // Birth follows the FORM_SPACING cadence, but is capped at one tick before the spear's own
      // fire beat and never earlier than tick 1. This keeps a squeezed duration from firing a
      // spear that was never born.
      s.born = Math.min(1 + i * FORM_SPACING, Math.max(1, fireAt[i] - 1));
      s.flight = i == LAST ? FLIGHT_LAST : FLIGHT;
      // Lanes alternate to either side of the centre, spreading further out with each pair.
      s.lane = ((i % 2 == 0 ? 1 : -1) * ((i + 1) / 2)) * (casterH * 0.45);
      s.roll = rnd.nextDouble() * Math.PI * 2;
      // Length follows the caster's height but is clamped to 0.9..3.0. With casterH 1.8 a normal
      // spear is 1.53 and the last one is 2.07.
      s.length = (float) Math.min(3.0, Math.max(0.9, casterH * (i == LAST ? 1.15 : 0.85)));
      s.width = i == LAST ? LAST_SHAFT_W : SHAFT_W;
      // Each wound sits on its own spot of the body.
      s.ex = 0.30 + rnd.nextDouble() * 0.40;
      // The last spear always aims at 45% of the body height instead of a random height.
      s.ey = i == LAST ? 0.45 : 0.30 + rnd.nextDouble() * 0.42;
      s.ez = 0.30 + rnd.nextDouble() * 0.40;
      spears.add(s);
    }
  }

  /**
   * Maps a tick from the nominal 52-tick timeline onto the real duration, never below tick 1. With
   * duration 104, beat(34) gives 68.
   */
  private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS)); }

  private static float clamp01(float f) { return f < 0 ? 0 : (f > 1 ? 1 : f); }

  /** Where the rank holds in the air; spears form here before firing. */
  private Vec3 rankSpot(Spear s) {
    Vec3 side = aroundAim(0);
    // The side offset uses aroundAim(0), so every lane lies along one line across the aim
    // direction, slightly below and ahead of the caster.
    Vec3 at = source.add(dir.scale(0.9)).add(side.scale(s.lane)).subtract(0, casterH * 0.12, 0);
    // Never born inside the ground sheet.
    return at.y < groundY + 0.35 ? new Vec3(at.x, groundY + 0.35, at.z) : at;
  }

  /** The aim point inside the entity: a fixed fraction of its box, so it moves with the body. */
  private Vec3 innerOf(Spear s) {
    return new Vec3(targetBox.minX + s.ex * targetBox.getXsize(), targetBox.minY + s.ey * targetBox.getYsize(), targetBox.minZ + s.ez * targetBox.getZsize());
  }

  /** Where the spear enters the body: the box hit along its line of flight, or the wound once it has struck. */
  private Vec3 entryOf(Spear s) {
    if (s.stuckAt >= 0) {
      // Box-relative, so the wound rides the body.
      return new Vec3(targetBox.minX + s.ex * targetBox.getXsize(), targetBox.minY + s.ey * targetBox.getYsize(), targetBox.minZ + s.ez * targetBox.getZsize());
    }
    Vec3 inner = innerOf(s);
    Vec3 from = s.from != null ? s.from : rankSpot(s);
    // The ray is cast from the spear's launch point, or its rank spot before firing, to the inner
    // aim point. It hits the box inflated by 0.04 so the tip stops just outside the surface. If
    // the start already lies inside the box, the inner point itself is used.
    return targetBox.inflate(0.04).clip(from, inner).orElse(inner);
  }

  /** Where a spear's tip is drawn at time t, for any of its lives. */
  private Vec3 pointAt(Spear s, float t) {
    // Until a spear fires, the tip is half its length out along the axis, scaled by growth. With
    // no stored axis, axisOf aims it at the body.
    if (s.firedAt < 0 || s.from == null) {
      // Forming: grows out from the rank point along its axis so it reads as built, not placed.
      float grow = clamp01((t - s.born) / (float) FORM_TICKS);
      return rankSpot(s).add(axisOf(s).scale(s.length * 0.5 * grow));
    }
    if (s.stuckAt >= 0) {
      return entryOf(s);
    }
    float k = clamp01((t - s.firedAt) / (float) s.flight);
    // Flight lerps to a live entry point, so the path bends to follow a moving target. After
    // flight seconds k stays at 1 until embed runs on the next tick.
    return s.from.lerp(entryOf(s), k);
  }

  private Vec3 axisOf(Spear s) {
    if (s.axis != null) {
      return s.axis;
    }
    Vec3 to = innerOf(s).subtract(rankSpot(s));
    // A rank spot on top of the aim point would give a zero vector, so the aim direction is used
    // instead of normalising it.
    return to.lengthSqr() < 1.0e-6 ? dir : to.normalize();
  }

  // ===================================================================================================================
  // EVENT DRIVER

  @Override
  protected void onTick() {
    if (age == 1) {
      channelSelf(38f);
      sound(source, SoundEvents.POWDER_SNOW_BREAK, 0.7f, 0.55f);
      sound(source, SoundEvents.GLASS_PLACE, 0.6f, 0.75f);
      sound(source, SoundEvents.PLAYER_HURT_FREEZE, 0.45f, 0.6f);
      traumaNear(0.06f, 24);
    }

    // --- forming: each spear crystallises in the air as motes stream in toward it ---
    for (Spear s : spears) {
      // Birth effects play on exactly one tick per spear. Birth ticks are distinct and strictly
      // before the fire beat, so each spear gets them once.
      if (age != s.born) continue;
      sound(rankSpot(s), SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.1f + s.index * 0.12f);
      sound(rankSpot(s), SoundEvents.GLASS_PLACE, 0.4f, 0.85f + s.index * 0.06f);
      for (int i = 0; i < 6; i++) {
        Vec3 out = jitter(1.0).normalize();
        Vec3 from = rankSpot(s).add(out.scale(1.2 + rnd.nextDouble()));
        // Incoming motes are kept above the ground sheet, at the same kind of floor margin
        // rankSpot uses.
        if (from.y < groundY + 0.4) from = new Vec3(from.x, groundY + 0.4, from.z);
        mote(from, out.scale(-(0.16 + rnd.nextDouble() * 0.08)), 8 + rnd.nextInt(5), 0.06f,
          rnd.nextBoolean() ? WHITE : PALE, CYAN, 0.0f, 0.95f);
      }
    }
    if (age <= fireAt[0]) gatherSelf(0.7f);
    // Frost gathers on the spears while the rank is being built.
    if (age % 2 == 0) {
      for (Spear s : spears) {
        if (s.firedAt < 0 && age >= s.born) {
          // Frost samples run from 0.2 length behind the rank spot to 0.8 ahead along the axis, to
          // cover the grown shaft.
          Vec3 on = rankSpot(s).add(axisOf(s).scale(s.length * (rnd.nextDouble() - 0.2)));
          puff(on.add(jitter(0.18)), new Vec3(0, -0.035, 0).add(jitter(0.015)), 20 + rnd.nextInt(10), 0.24f, 0.03f, MIST, 0.20f);
        }
      }
    }

    // --- fire: each spear leaves the rank on its own beat, a barrage of javelins ---
    for (Spear s : spears) {
      if (age != fireAt[s.index]) continue;
      s.firedAt = age;
      // The launch point is captured while firedAt is set but from is still null, so pointAt
      // returns the formed tip and the spear leaves from where it was drawn.
      s.from = pointAt(s, age);
      Vec3 line = entryOf(s).subtract(s.from);
      // The axis is fixed here at the fire tick. axisOf returns this stored value from then on, so
      // shaft orientation never changes in flight or after embedding.
      s.axis = line.lengthSqr() < 1.0e-6 ? dir : line.normalize();
      thrustSelf(0.0f);
      boolean last = s.index == LAST;
      sound(s.from, SoundEvents.BREEZE_SHOOT, last ? 0.8f : 0.55f, last ? 0.85f : 1.45f);
      sound(s.from, SoundEvents.GLASS_PLACE, 0.4f, last ? 0.9f : 1.7f);
      if (last) {
        sound(s.from, SoundEvents.WITHER_SHOOT, 0.5f, 0.7f);
      }
      for (int i = 0; i < 5; i++) {
        mote(s.from.add(jitter(0.12)), s.axis.scale(-0.08).add(jitter(0.05)), 9 + rnd.nextInt(5), 0.055f, WHITE, PALE, 0.004f, 0.95f);
      }
    }

    // --- buildup: the caster braces as the barrage leaves ---
    if (age > fireAt[0] && age <= fireAt[SPEARS - 1] + 2) {
      braceSelf(0.6f);
    }

    // --- in flight: a fast cyan streamer blurring out behind the point ---
    for (Spear s : spears) {
      if (s.firedAt < 0 || s.stuckAt >= 0) continue;
      Vec3 at = pointAt(s, age);
      for (int i = 0; i < 3; i++) {
        mote(at.subtract(s.axis.scale(rnd.nextDouble() * s.length)).add(jitter(0.12)), s.axis.scale(-0.06).add(jitter(0.03)),
          8 + rnd.nextInt(5), 0.05f, PALE, CYAN, 0.004f, 0.96f);
      }
      puff(at.subtract(s.axis.scale(0.8)).add(jitter(0.2)), s.axis.scale(-0.04), 16 + rnd.nextInt(8), 0.26f, 0.035f, MIST, 0.18f);
    }

    // --- impact: a spear embeds once its flight time is up ---
    for (Spear s : spears) {
      // Embedding happens on the tick flight expires. The stuckAt guard makes it run only once per
      // spear.
      if (s.stuckAt < 0 && s.firedAt >= 0 && age - s.firedAt >= s.flight) embed(s);
    }

    // --- impalement: cold breath off the wounds ---
    if (age > fireAt[0] && age < shatterAt && age % 3 == 0) {
      for (Spear s : spears) {
        if (s.stuckAt < 0) continue;
        Vec3 at = entryOf(s);
        puff(at.add(jitter(0.2)), new Vec3(0, -0.03, 0).add(jitter(0.02)), 18 + rnd.nextInt(8), 0.22f, 0.03f, MIST, 0.18f);
      }
    }

    // --- shatter ---
    if (age == shatterAt && !shattered) {
      shattered = true;
      shatter();
    }
    if (age > shatterAt && age % 4 == 0 && !splinters.isEmpty()) {
      Splinter sp = splinters.get(rnd.nextInt(splinters.size()));
      sound(sp.pos, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.4f, 1.25f + rnd.nextFloat() * 0.5f);
    }
    advanceSplinters();
  }

  private void embed(Spear s) {
    Vec3 at = entryOf(s);
    s.stuckAt = age;
    // Re-rooted onto the fractions so the wound rides the entity from here on.
    s.ex = clamp01((float) ((at.x - targetBox.minX) / Math.max(0.05, targetBox.getXsize())));
    s.ey = clamp01((float) ((at.y - targetBox.minY) / Math.max(0.05, targetBox.getYsize())));
    s.ez = clamp01((float) ((at.z - targetBox.minZ) / Math.max(0.05, targetBox.getZsize())));

    boolean last = s.index == LAST;
    if (last) {
      // Only the last spear strikes with FREEZE and heavy trauma; the others snap lightly.
      strikeTarget(1.1f, React.FREEZE);
      traumaNear(0.55f, 32);
      sound(at, SoundEvents.ANVIL_LAND, 0.85f, 0.5f);
      sound(at, SoundEvents.PLAYER_HURT_FREEZE, 1.0f, 0.5f);
      sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.4f);
      sound(at, SoundEvents.GLASS_BREAK, 0.6f, 0.55f);
    } else {
      strikeTarget(0.4f, React.SNAP);
      traumaNear(0.12f, 26);
      sound(at, SoundEvents.COPPER_HIT, 0.55f, 0.75f + rnd.nextFloat() * 0.25f);
      sound(at, SoundEvents.PLAYER_HURT_FREEZE, 0.45f, 1.25f + rnd.nextFloat() * 0.2f);
      sound(at, SoundEvents.GLASS_PLACE, 0.4f, 0.6f);
    }

    // Crystal spray blasting off the wound.
    for (int i = 0; i < (last ? 20 : 10); i++) {
      Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
      mote(at, out.scale(0.09 + rnd.nextDouble() * (last ? 0.24 : 0.14)).subtract(s.axis.scale(0.03)),
        12 + rnd.nextInt(8), last ? 0.07f : 0.05f, rnd.nextBoolean() ? WHITE : RIME, PALE, 0.014f, 0.95f);
    }
    // A swell of cold where the crystal seizes in.
    for (int i = 0; i < (last ? 7 : 3); i++) {
      puff(at.add(jitter(0.3)), s.axis.scale(-0.03).add(0, 0.02, 0).add(jitter(0.02)), 24 + rnd.nextInt(10),
        last ? 0.38f : 0.26f, 0.045f, MIST, last ? 0.30f : 0.22f);
    }
  }

  /**
   * Shatter: every embedded spear splits into shards along its length, fanning out as thin knives.
   */
  private void shatter() {
    Vec3 centre = targetCenter;
    sound(centre, SoundEvents.GLASS_BREAK, 1.0f, 0.85f);
    sound(centre, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.9f, 0.8f);
    sound(centre, SoundEvents.SNOW_BREAK, 0.7f, 0.6f);
    sound(centre, SoundEvents.PLAYER_HURT_FREEZE, 0.6f, 1.4f);
    traumaNear(0.28f, 28);
    for (Spear s : spears) {
      // Only embedded spears shatter. A spear still forming or in flight at the shatter tick just
      // keeps its normal life.
      if (s.stuckAt < 0 || s.gone) continue;
      s.gone = true;
      Vec3 at = entryOf(s);
      // Knives all along the shaft, not a pile at the hilt.
      for (int i = 0; i < 8 && splinters.size() < MAX_SPLINTERS; i++) {
        Splinter sp = new Splinter();
        // u runs 0.10..1.0 of the length back from the tip, so splinters spread along the visible
        // shaft and not only at the wound.
        double u = 0.10 + rnd.nextDouble() * 0.9;
        sp.pos = at.subtract(s.axis.scale(s.length * u));
        sp.prev = sp.pos;
        Vec3 lat = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.10 + rnd.nextDouble() * 0.14);
        sp.vel = s.axis.scale(-(0.05 + rnd.nextDouble() * 0.05)).add(lat).add(0, 0.09 + rnd.nextDouble() * 0.10, 0);
        sp.along = jitter(1.0).normalize();
        sp.born = age;
        sp.len = (float) (0.20 + rnd.nextDouble() * 0.30);
        sp.width = s.width * 0.45f;
        splinters.add(sp);
        mote(sp.pos, sp.vel.scale(0.7), 10 + rnd.nextInt(6), 0.05f, WHITE, PALE, 0.018f, 0.95f);
      }
      // The fracture flashes and settles into a little loose powder.
      for (int i = 0; i < 3; i++) {
        puff(at.add(jitter(0.3)), jitter(0.03).add(0, 0.03, 0), 22 + rnd.nextInt(10), 0.30f, 0.04f, MIST, 0.24f);
      }
    }
  }

  /** Splinters fall and bounce until they come to rest on the ground. */
  private void advanceSplinters() {
    double floor = groundY + 0.09;
    for (Splinter s : splinters) {
      // prev is updated even for resting splinters, so render interpolation between prev and pos
      // stays still once they settle.
      s.prev = s.pos;
      if (s.resting) {
        continue;
      }
      // Gravity is 0.036 per tick, then 3.5% drag.
      s.vel = s.vel.subtract(0, 0.036, 0).scale(0.965);
      s.pos = s.pos.add(s.vel);
      if (s.pos.y <= floor) {
        s.pos = new Vec3(s.pos.x, floor, s.pos.z);
        // A slow impact (downward speed under 0.07) settles. A faster one bounces with 28%
        // vertical restitution and 55% horizontal friction.
        if (s.vel.y > -0.07) {
          // Settled flat where it lands - a scatter, not a hail through the floor.
          s.resting = true;
          s.vel = Vec3.ZERO;
          Vec3 flat = new Vec3(s.along.x, 0, s.along.z);
          // A resting splinter lies nearly flat with a slight 0.07 tilt. A purely vertical
          // along-vector falls back to +x so normalise never sees zero.
          s.along = flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0.07, 0).normalize() : new Vec3(flat.x, 0.07, flat.z).normalize();
        } else {
          s.vel = new Vec3(s.vel.x * 0.55, -s.vel.y * 0.28, s.vel.z * 0.55);
        }
      }
    }
  }

  /**
   * 0..1 presence: grows in over FORM_TICKS after the spear is born, gone once it has shattered.
   */
  private float exists(Spear s, float t) {
    if (s.gone) return 0;
    return clamp01((t - s.born) / (float) FORM_TICKS);
  }

  // ===================================================================================================================
  // RENDER

  @Override
  protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    renderSpears(buffer, cam, camLeft, camUp, t);
    renderCollars(buffer, cam, camLeft, camUp, t);
    renderSplinters(buffer, cam, t);
  }

  private void renderSpears(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    for (Spear s : spears) {
      float live = exists(s, t);
      if (live <= 0.03f) continue;
      Vec3 point = pointAt(s, t);
      Vec3 axis = axisOf(s);
      // Embedded spears draw shorter; while forming the shaft grows with its presence.
      float len = s.length * (s.stuckAt >= 0 ? 0.72f : live);
      float w = s.width;
      // A forming spear spins faster than one that has fired.
      drawSpear(buffer, cam, camLeft, camUp, point, axis, len, w, (float) (s.roll + t * (s.firedAt < 0 ? 0.06 : 0.02)), 0.92f * fade);
    }
  }

  /**
   * A single spear with its tip at the given point: a faceted shaft with a bright core, a socket at the butt, four
   * barbs swept from a collar to the tip, and a spiral sheath ribbon. Points are passed explicitly so this works
   * before a spear has ever been fired.
   *
   * @param len shaft length, measured back from the tip
   */
  private void drawSpear(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 point, Vec3 axis, float len, float w, float roll, float alpha) {
    // Very short or almost invisible spears are skipped, which also avoids degenerate barb and
    // ribbon geometry early in forming.
    if (len < 0.15f || alpha <= 0.02f) return;
    Vec3 butt = point.subtract(axis.scale(len));
    // The reference vector switches to x when the axis is near vertical, so the cross product
    // never collapses.
    Vec3 ref = Math.abs(axis.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
    Vec3 base = axis.cross(ref);
    base = base.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : base.normalize();
    Vec3 up0 = axis.cross(base).normalize();
    Vec3 side = base.scale(Math.cos(roll)).add(up0.scale(Math.sin(roll))).normalize();
    Vec3 up = axis.cross(side).normalize();

    // 1. the shaft: an outer facet and a bright inner core
    FxGeometry.shard(buffer, cam, butt, point, w, DEEP, PALE, 0.82f * alpha);
    FxGeometry.shard(buffer, cam, butt.add(axis.scale(len * 0.10)), point, w * 0.4f, CYAN, WHITE, 0.95f * alpha);

    // 2. a socket around the butt
    FxGeometry.cylinder(buffer, cam, butt.subtract(axis.scale(w * 0.8)), butt.add(axis.scale(w * 2.2)), w * 0.5f, w * 1.1f, 7, DEEP, CYAN, 0.7f * alpha, 0.5f * alpha);

    // 3. the head: four crystal barbs swept from a collar three quarters up the shaft to the point
    Vec3 collar = butt.add(axis.scale(len * 0.74));
    for (int i = 0; i < BARBS; i++) {
      double a = roll + i * (Math.PI / 2d);
      Vec3 out = side.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
      Vec3 heel = collar.add(out.scale(w * 1.9));
      FxGeometry.shard(buffer, cam, heel, point, w * 0.4f, CYAN, WHITE, 0.85f * alpha);
      FxGeometry.shard(buffer, cam, collar, heel, w * 0.26f, DEEP, PALE, 0.65f * alpha);
    }

    // 4. a faint transparent sheath spiralling along the shaft as a ribbon, narrowing toward the point.
    Vec3[] pts = new Vec3[8];
    for (int i = 0; i < pts.length; i++) {
      // The ribbon makes 1.8 turns from butt to point, and its radius narrows from 1.9w to 0.9w.
      double u = i / (double) (pts.length - 1), a = roll + u * Math.PI * 3.6, r = w * (1.9 - 1.0 * u);
      pts[i] = butt.add(axis.scale(len * u)).add(side.scale(Math.cos(a) * r)).add(up.scale(Math.sin(a) * r));
    }
    FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.8f, w * 0.2f, PALE, RIME, 0.55f * alpha, 0.20f * alpha);
  }

  private void renderCollars(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    for (Spear s : spears) {
      if (s.stuckAt < 0) continue;
      Vec3 at = entryOf(s);
      Vec3 axis = axisOf(s);
      // The collar flash lasts COLLAR_TICKS after impact and grows from 0.3 to 1.6 times its base
      // radius as it fades.
      float k = clamp01((t - s.stuckAt) / (float) COLLAR_TICKS);
      boolean last = s.index == LAST;
      if (k < 1f) {
        float r = (float) (unit * (last ? 0.75 : 0.40) * (0.3 + 1.3 * k));
        FxGeometry.disc(buffer, cam, at.subtract(axis.scale(0.05)), axis, r, 14, RIME, CYAN, 0.5f * (1f - k) * fade, 0);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, r * 1.35f, last ? 0.12f : 0.06f, WHITE, 0.55f * (1f - k) * fade, 22);
      }
      // The throb lasts only while the spear is intact. After the shatter it is replaced by the
      // crack web below.
      if (!s.gone) {
        float hold = 0.35f + 0.12f * (float) Math.sin(t * 0.25 + s.index);
        FxGeometry.disc(buffer, cam, at.subtract(axis.scale(0.04)), axis, (float) (unit * (last ? 0.36 : 0.22) * hold * 2.2), 12, RIME, CYAN, 0.30f * fade, 0);
      }

      // The fracture: after the shatter a web of cracks flashes out from each wound and fades.
      if (s.gone) {
        // The crack web fades over 8 ticks from the shared shatter tick and reaches out further as
        // it fades.
        float g = 1f - clamp01((t - shatterAt) / 8f);
        if (g > 0.02f) {
          Vec3 ref = Math.abs(axis.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
          Vec3 u = axis.cross(ref);
          u = u.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : u.normalize();
          Vec3 v = axis.cross(u).normalize();
          Vec3 root = at.subtract(axis.scale(0.03));
          float reach = (float) (unit * (last ? 0.85 : 0.50) * (0.35 + 0.9 * (1f - g)));
          // Root shards radiate from the wound; the odd ones run shorter so the web reads unequal.
          for (int i = 0; i < 8; i++) {
            double a = (Math.PI / 4) * i + s.roll;
            Vec3 out = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
            double run = i % 2 == 0 ? 1.0 : 0.55;
            FxGeometry.shard(buffer, cam, root.add(out.scale(reach * 0.15)), root.add(out.scale(reach * run)),
              reach * 0.07f, WHITE, RIME, 0.70f * g * fade);
          }
          FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, 0.26f, 0.08f, 6, PALE, WHITE, 0.28f * g * fade, t * 0.20f);
        }
      }
    }
  }

  private void renderSplinters(VertexConsumer buffer, Vec3 cam, float t) {
    // Partial tick fraction used to interpolate splinter motion between updates.
    float partial = clamp01(t - age);
    for (Splinter s : splinters) {
      // Splinters fade out over 14 ticks from birth regardless of whether they are still falling.
      // Their SPLINTER_LIFE constant is not used here.
      float k = 1f - clamp01((t - s.born) / 14f);
      if (k <= 0.02f) continue;
      Vec3 at = s.prev.lerp(s.pos, partial);
      // A moving splinter points along its velocity, while a resting or stalled one uses its
      // stored flat orientation.
      Vec3 along = (s.resting || s.vel.lengthSqr() < 1.0e-6) ? s.along : s.vel.normalize();
      FxGeometry.shard(buffer, cam, at.subtract(along.scale(s.len * 0.5)), at.add(along.scale(s.len * 0.5)), s.width, DEEP, WHITE, 0.88f * k * fade);
    }
  }

  /**
   * A dark core along each present spear, drawn in the dark-fog batch.
   */
  @Override
  protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    for (Spear s : spears) {
      float live = exists(s, t);
      if (live <= 0.03f) continue;
      Vec3 point = pointAt(s, t);
      Vec3 axis = axisOf(s);
      float len = s.length * (s.stuckAt >= 0 ? 0.72f : live);
      // Uses the same cutoff as drawSpear, so the dark core never shows without its shaft.
      if (len < 0.15f) continue;
      FxGeometry.shard(fog, cam, point.subtract(axis.scale(len * 0.95)), point.subtract(axis.scale(len * 0.05)),
        s.width * 0.34f, DEEP, CYAN, 0.55f * fade);
    }
  }
}
