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
 * Springtide Storm — a wall of petals that rolls in, turns into four eddies, and
 * snaps shut as one bloom on the target.
 *
 * Beats are given for a nominal 60-tick move and scaled to the actual duration.
 *
 *  1. Gather      — petals thicken as the wave forms near the caster.
 *  2. Wave rolls  — two tiers of cloud slats stand under a braid of three
 *                   ribbons; petals sweep forward inside the wall.
 *  3. Eddies open — four whirlwinds stand along the wave; petals swirl inside them.
 *  4. Bloom       — eddies collapse to the target while their petals stream onto it.
 *  5. Shut        — the detonation: flash and heart, held briefly as a crown of
 *                   petals, then shed.
 *  6. Settle      — shed petals tumble down and lie on the ground for a while.
 */
final class SpringtideStormFx extends AbstractMoveFx {

  private static final int ROSE = 0xFFFF9EC4;
  private static final int DEEP_ROSE = 0xFFD2568C;
  private static final int CREAM = 0xFFFFF2E2;
  private static final int PALE_GOLD = 0xFFF3D27E;
  private static final int PETAL_SHADE = 0xFFB86E95;
  private static final int VEIL = 0xFFF6D8E6;

  private static final int NOMINAL_DURATION = 60;

  // beats (ticks) at the nominal duration, scaled by beat()
  private static final int ARRIVE_N = 14;        // wave reaches the mark
  private static final int SWIRL_END_N = 36;     // eddies stop swirling
  private static final int BLOOM_N = 36;         // bloom tick
  private static final int BLOOM_HIT_N = 42;     // the bloom strikes the target
  private static final int BLOOM_END_N = 50;     // the wave starts to move on
  private static final int FLOWER_HOLD_N = 2;    // how long the crown holds before shedding

  // storm geometry
  private static final int SLATS = 13;
  private static final int SLAT_TIERS = 2;
  private static final int BRAID_STRANDS = 3;
  private static final int BRAID_POINTS = 16;
  private static final double BRAID_TURNS = 3.4;
  private static final int EDDIES = 4;
  private static final int EDDY_TRAIL_POINTS = 5;
  private static final int MAX_PETALS = 80;
  private static final int DRIFT_PER_TICK = 3;   // stormwall raining petals, per gathering tick
  private static final int SWIRL_PER_TICK = 4;   // petals added per swirl tick
  private static final int FLOWER_RINGS = 3;
  private static final int WHORL_BLADES = 7;
  private static final float GLINT_R = 0.26f;
  private static final float GLINT_A = 0.26f;

  // petal behaviours
  private static final int MODE_DRIFT = 0;
  private static final int MODE_EDDY = 1;
  private static final int MODE_FLOWER = 2;      // held in the crown
  private static final int MODE_FREE = 3;        // shed, tumbling down
  private static final int MODE_DOWN = 4;        // landed on the ground
  private static final int MODE_CONVERGE = 5;    // streaming onto the target at the bloom

  // the wave creeps on between its arrival and the end of the bloom
  private static final double CREEP = 0.06;
  // the wave rolls on past the target once the bloom is over
  private static final double PASS_SPEED = 0.8;
  private static final double FLOOR_CLEAR = 0.05;

  private static final Vec3 UP = new Vec3(0, 1, 0);

  private static final class Petal {
    int mode;
    Vec3 pos;
    Vec3 prev;
    Vec3 vel;
    Vec3 along;   // shard direction
    Vec3 curl;    // rolling-side direction
    Vec3 from;
    double theta;
    double spin;
    double radius;
    double rise;
    double bob;
    int eddy;
    int ring;
    float len;
    float wide;
    boolean gold;
    int landed;
  }

  private static final class Eddy {
    int born;
    double across;
    double height;
    double speed;
    double radius;
    double spin;
    double start;
    boolean brushed;
  }

  private final List<Petal> petals = new ArrayList<>();
  private final List<Eddy> eddies = new ArrayList<>();
  private final double[] slatPhase = new double[SLATS];
  private final double[] slatHeight = new double[SLATS];

  // the target's spot on the ground at cast time; fixed so the wave doesn't track the target
  private final Vec3 mark;
  private final Vec3 axis;
  private final Vec3 side;
  private final double groundY;
  private final double bodyW;
  private final double bodyH;
  private final double halfWidth;
  private final double bowDepth;
  private final double wallHeight;
  private final double runIn;
  private final double depth;
  private final int arrive;
  private final int swirlEnd;
  private final int bloomTick;
  private final int bloomHit;
  private final int bloomEnd;
  private final int flowerHold;
  private final int convergeSpan;

  private float flowerOpen;
  private float flash;
  private boolean bloomed;
  private boolean released;

  SpringtideStormFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
    super(source, target, targetFallback, scale, durationTicks);
    // ground level is taken from the target's feet
    groundY = targetBox.minY;
    Vec3 feet = new Vec3(source.x, groundY, source.z);
    Vec3 spot = new Vec3(targetCenter.x, groundY, targetCenter.z);
    // axis runs from the caster to the mark
    Vec3 run = spot.subtract(feet);
    Vec3 flat = new Vec3(run.x, 0, run.z);
    // A caster standing on the mark leaves no horizontal run; the x axis is used instead so
    // normalize() is never applied to a zero vector.
    axis = flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize();
    // Horizontal perpendicular to axis, a quarter turn about the vertical; u along the wall is
    // measured on it.
    side = new Vec3(-axis.z, 0, axis.x);
    mark = spot;
    bodyW = Math.max(1.0, targetBox.getSize());
    bodyH = Math.max(1.0, targetBox.getYsize());
    halfWidth = Math.max(8.0, bodyW * 3.0);
    bowDepth = halfWidth * 0.18;
    wallHeight = Math.max(4.0, bodyH * 2.2);
    // The run-in is never shorter than 11 blocks. Example: a 10-block cast gives max(11, 8 + 4) =
    // 12.
    runIn = Math.max(11.0, flat.length() * 0.8 + 4.0);
    depth = Math.max(4.5, runIn * 0.5);

    arrive = beat(ARRIVE_N);
    // Each later beat is clamped after the one before it, so short durations keep the order arrive
    // < swirlEnd <= bloomTick < bloomHit < bloomEnd. Example: at 10 ticks arrive is 2, so swirlEnd
    // is max(6, 6) = 6, bloomHit is max(8, 7) = 8 and bloomEnd is max(10, 8) = 10.
    swirlEnd = Math.max(arrive + 4, beat(SWIRL_END_N));
    bloomTick = Math.max(swirlEnd, beat(BLOOM_N));
    bloomHit = Math.max(bloomTick + 2, beat(BLOOM_HIT_N));
    bloomEnd = Math.max(bloomHit + 2, beat(BLOOM_END_N));
    flowerHold = Math.max(2, beat(FLOWER_HOLD_N));
    // At least 1, so converge() never divides by zero when the beats collapse together.
    convergeSpan = Math.max(1, bloomHit - bloomTick);

    for (int i = 0; i < SLATS; i++) {
      slatPhase[i] = rnd.nextDouble() * Math.PI * 2.0;
      slatHeight[i] = 0.78 + rnd.nextDouble() * 0.40;
    }
  }

  private int beat(int nominal) {
    // Rounds the nominal beat to the actual duration, never below 1. Example: ARRIVE_N 14 at a
    // 30-tick move gives round(14*30/60) = 7; at a 3-tick move it gives round(0.7) = 1.
    return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_DURATION));
  }

  /**
   * Distance of the wall from the mark, in blocks along the axis.
   *
   * Eases in from -runIn to zero by the arrival beat, creeps forward until the
   * bloom is over, then rolls on at PASS_SPEED.
   */
  private double frontOffset(float t) {
    if (t <= arrive) {
      // Ticks before zero are treated as zero; arrive is at least 1 because beat() never returns
      // 0.
      double k = Math.max(0, t) / (double) arrive;
      // Smoothstep 3k^2 - 2k^3: zero slope at both ends, so the wall starts and reaches the mark
      // without a jolt. Example: k = 0.5 gives 0.5, so at half of arrive the wall is runIn/2 short
      // of the mark.
      double ease = k * k * (3.0 - 2.0 * k);
      return -runIn * (1.0 - ease);
    }
    if (t <= bloomEnd)
      return (t - arrive) * CREEP;
    // Continues from the creep value at bloomEnd so the offset has no jump. Example: arrive 14,
    // bloomEnd 50 gives 36 * 0.06 = 2.16 blocks, then 0.8 per tick after that.
    return (bloomEnd - arrive) * CREEP + (t - bloomEnd) * PASS_SPEED;
  }

  /** Point on the wall, bowed so its middle runs ahead of its ends. */
  private Vec3 frontPoint(double u, double offset) {
    // Parabola over u in [-1, 1]: full bowDepth at the middle (u = 0) and zero at both ends (u =
    // ±1).
    double bow = (1.0 - u * u) * bowDepth;
    return mark.add(axis.scale(offset + bow)).add(side.scale(u * halfWidth));
  }

  private Vec3 above(Vec3 p) {
    // Only y is lifted; points already above the floor plus FLOOR_CLEAR come back unchanged.
    return p.y >= groundY + FLOOR_CLEAR ? p : new Vec3(p.x, groundY + FLOOR_CLEAR, p.z);
  }

  /**
   * Brightness of the wall layers: fades in over the first four ticks and out
   * after the bloom is over.
   */
  private float frontAlpha(float t) {
    float in = Math.min(1.0f, Math.max(0, t) / 4.0f);
    float out;
    if (t <= bloomEnd)
      out = 1.0f;
    else
      out = Math.max(0.0f, 1.0f - (t - bloomEnd) / Math.max(4.0f, duration - bloomEnd));
    return in * out * fade;
  }

  private Petal newPetal() {
    Petal p = new Petal();
    p.len = (float) (bodyW * (0.34 + rnd.nextDouble() * 0.22));
    p.wide = p.len * 0.5f;
    p.gold = rnd.nextInt(5) == 0;
    p.theta = rnd.nextDouble() * Math.PI * 2.0;
    p.spin = 0.10 + rnd.nextDouble() * 0.12;
    p.radius = 0.45 + rnd.nextDouble() * 0.60;
    p.rise = 0.25 + rnd.nextDouble() * 0.45;
    p.bob = rnd.nextDouble() * Math.PI * 2.0;
    p.along = side;
    p.curl = UP;
    p.vel = Vec3.ZERO;
    return p;
  }

  private void driftPetal(int count) {
    // Stops at MAX_PETALS; the rest of the count is dropped, not queued.
    for (int i = 0; i < count && petals.size() < MAX_PETALS; i++) {
      Petal p = newPetal();
      p.mode = MODE_DRIFT;
      double u = rnd.nextDouble() * 2.0 - 1.0;
      p.pos = above(frontPoint(u, frontOffset(age) - rnd.nextDouble() * depth * 0.5)
          .add(0, 0.3 + rnd.nextDouble() * wallHeight * 0.85, 0));
      p.prev = p.pos;
      // mostly along the axis toward the target, with slight sideways and vertical drift
      p.vel = axis.scale(0.16 + rnd.nextDouble() * 0.12)
          .add(side.scale((rnd.nextDouble() - 0.5) * 0.06))
          .add(0, -0.01 + rnd.nextDouble() * 0.02, 0);
      petals.add(p);
    }
  }

  private void swirlPetal(int count) {
    // With no eddies open nothing is spawned; rnd.nextInt(0) would throw.
    if (eddies.isEmpty())
      return;
    for (int i = 0; i < count && petals.size() < MAX_PETALS; i++) {
      Petal p = newPetal();
      p.mode = MODE_EDDY;
      p.eddy = rnd.nextInt(eddies.size());
      p.pos = eddyPoint(eddies.get(p.eddy), p, age);
      p.prev = p.pos;
      petals.add(p);
    }
  }

  private Vec3 eddyWalk(Eddy e, float t) {
    double along = e.start + (t - e.born) * e.speed;
    return mark.add(axis.scale(frontOffset(t) + along)).add(side.scale(e.across)).add(0, e.height, 0);
  }

  /** 0 while the eddy walks with the wall, rising to 1 as it is pulled onto the target. */
  private float converge(float t) {
    if (t <= bloomTick)
      return 0;
    float k = Math.min(1f, (t - bloomTick) / (float) convergeSpan);
    return k * k * (3f - 2f * k);
  }

  /** Eddy centre, drawn from its walk toward the target as it converges. */
  private Vec3 eddyCenter(Eddy e, float t) {
    float k = converge(t);
    if (k <= 0f)
      return eddyWalk(e, t);
    return eddyWalk(e, t).lerp(targetCenter, k);
  }

  private Vec3 eddyPoint(Eddy e, Petal p, float t) {
    Vec3 c = eddyCenter(e, t);
    // The radius collapses to zero as converge reaches 1, so petals close onto the eddy centre as
    // it reaches the target.
    double r = e.radius * p.radius * (1.0f - converge(t));
    return above(c.add(side.scale(Math.cos(p.theta) * r))
        .add(axis.scale(Math.sin(p.theta) * r))
        .add(0, Math.sin(p.theta * 0.8 + p.bob) * p.rise, 0));
  }

  private Vec3 flowerPoint(Petal p, float open) {
    // Rings step 0.40 body widths apart; open adds 1.35 body widths. Example: ring 2 fully open
    // has radius bodyW * (0.35 + 0.80 + 1.35) = 2.5 bodyW.
    double r = bodyW * (0.35 + p.ring * 0.40 + 1.35 * open);
    return above(impactPoint.add(aroundAim(p.theta).scale(r)).add(dir.scale(-bodyW * 0.10 * open)));
  }

  private void advancePetals() {
    float open = flowerOpen;
    var it = petals.iterator();
    while (it.hasNext()) {
      Petal p = it.next();
      // prev is saved before any move so drawPetals can interpolate between ticks.
      p.prev = p.pos;
      switch (p.mode) {
        case MODE_DRIFT -> {
          p.theta += p.spin;
          Vec3 next = above(p.pos.add(p.vel).add(side.scale(Math.sin(p.theta) * 0.02)));
          p.along = face(p, next);
          p.curl = curlOf(p.along, p.theta);
          p.pos = next;
        }
        case MODE_EDDY -> {
          // Eddies can be dropped by removeIf while petals still point at them; with none left the
          // petal is shed as a free fall.
          if (eddies.isEmpty()) {
            p.mode = MODE_FREE;
            p.vel = axis.scale(0.06).add(0, -0.02, 0);
            break;
          }
          // Clamped because the list shrinks after removals and p.eddy may then point past its
          // end.
          Eddy e = eddies.get(Math.min(p.eddy, eddies.size() - 1));
          p.theta += e.spin + p.spin * 0.3;
          Vec3 next = eddyPoint(e, p, age);
          p.along = face(p, next);
          p.curl = curlOf(p.along, p.theta);
          p.pos = next;
        }
        case MODE_CONVERGE -> {
          if (age >= bloomHit) {
            p.mode = MODE_FLOWER;
            p.pos = flowerPoint(p, open);
            p.along = aroundAim(p.theta);
            p.curl = curlOf(p.along, p.theta);
            break;
          }
          // straight from where it was caught to its place in the closed flower
          Vec3 next = p.from.lerp(flowerPoint(p, 0f), converge(age));
          p.along = face(p, next);
          p.curl = curlOf(p.along, p.theta);
          p.pos = next;
        }
        case MODE_FLOWER -> {
          Vec3 next = flowerPoint(p, open);
          p.along = aroundAim(p.theta);
          p.curl = curlOf(p.along, p.theta);
          p.pos = next;
        }
        case MODE_FREE -> {
          p.theta += p.spin * 1.4;
          p.vel = p.vel.add(0, -0.03, 0).add(side.scale(Math.sin(p.theta) * 0.014)).scale(0.972);
          Vec3 next = p.pos.add(p.vel);
          p.along = face(p, next);
          p.curl = curlOf(p.along, p.theta);
          // The rest height grows with petal width so wider shards do not sink into the floor.
          double rest = groundY + p.wide * 0.45 + 0.03;
          if (next.y <= rest) {
            p.mode = MODE_DOWN;
            p.landed = age;
            p.pos = new Vec3(next.x, rest, next.z);
            // landed: lay the shard flat along the ground
            Vec3 flatAlong = new Vec3(p.along.x, 0, p.along.z);
            p.along = flatAlong.lengthSqr() < 1.0E-6 ? side : flatAlong.normalize();
            p.curl = new Vec3(-p.along.z, 0, p.along.x).scale(0.35);
          } else
            p.pos = next;
        }
        case MODE_DOWN -> {
          // Landed petals linger at least 24 ticks (10 + 14), longer when a long tail follows the
          // bloom.
          if (age - p.landed > Math.max(10, duration - bloomEnd) + 14)
            it.remove();
        }
        default -> {
        }
      }
    }
  }

  private Vec3 face(Petal p, Vec3 next) {
    Vec3 move = next.subtract(p.pos);
    if (move.lengthSqr() < 1.0E-6)
      return p.along;
    // Blends 60% old heading with 40% of the motion so shards turn smoothly instead of snapping to
    // each step.
    return p.along.scale(0.6).add(move.normalize().scale(0.4)).normalize();
  }

  /** Curl vector, rolling the shard around its own length as it goes. */
  private Vec3 curlOf(Vec3 along, double theta) {
    Vec3 c = along.cross(UP);
    // along parallel to UP gives a zero cross product; side stands in so normalize() has a
    // direction.
    if (c.lengthSqr() < 1.0E-6)
      c = side;
    c = c.normalize();
    return c.scale(Math.cos(theta)).add(UP.scale(Math.sin(theta) * 0.6));
  }

  @Override
  protected void onTick() {
    // Decays 20% per tick; drawFlash stops drawing below 0.04, about 15 ticks after a flash of 1.
    flash *= 0.80f;

    if (age == 1) {
      channelSelf(bloomEnd);
      Vec3 at = new Vec3(source.x, groundY, source.z);
      sound(at, SoundEvents.BREEZE_INHALE, 0.8f, 0.7f);
      sound(at, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7f, 1.5f);
      sound(at, SoundEvents.SPORE_BLOSSOM_BREAK, 0.8f, 1.1f);
      traumaNear(0.07f, 30);
    }

    // ---- the wave gathers near the caster ----
    if (age <= arrive) {
      float k = (float) age / arrive;
      gatherSelf(0.35f + 0.35f * k);
      driftPetal(DRIFT_PER_TICK);
      if (age % 3 == 0) {
        Vec3 face = frontPoint((rnd.nextDouble() * 2 - 1) * 0.7, frontOffset(age))
            .add(0, wallHeight * 0.55, 0);
        sound(face, SoundEvents.NOTE_BLOCK_BELL.value(), 0.4f, 1.4f + rnd.nextFloat() * 0.5f);
        sound(face, SoundEvents.BREEZE_WHIRL, 0.4f * k, 0.9f + rnd.nextFloat() * 0.3f);
      }
      traumaNear(0.04f * k, 28);
    }

    // ---- four eddies rise along the wave; everything loose gets caught ----
    if (age == arrive) {
      for (int i = 0; i < EDDIES; i++)
        openEddy(i);
      // Petals still drifting at arrival switch to the eddies now; EDDIES is used rather than
      // eddies.size(), which here is exactly EDDIES.
      for (Petal p : petals) {
        if (p.mode == MODE_DRIFT) {
          p.mode = MODE_EDDY;
          p.eddy = rnd.nextInt(EDDIES);
        }
      }
      sound(mark, SoundEvents.BREEZE_WHIRL, 1.0f, 0.9f);
      sound(mark, SoundEvents.CHORUS_FLOWER_GROW, 0.8f, 1.3f);
      sound(mark, SoundEvents.ALLAY_ITEM_GIVEN, 0.7f, 1.2f);
      traumaNear(0.16f, 32);
    }

    if (age > arrive && age <= swirlEnd) {
      braceSelf(0.4f);
      pressTarget(0.6f);

      swirlPetal(SWIRL_PER_TICK);
      traumaNear(0.05f, 28);
      if (age % 4 == 0 && !eddies.isEmpty()) {
        Vec3 at = eddyCenter(eddies.get(rnd.nextInt(eddies.size())), age);
        sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 1.2f + rnd.nextFloat() * 0.6f);
        sound(at, SoundEvents.BEE_POLLINATE, 0.35f, 1.3f);
      }
      if (age % 7 == 0)
        sound(mark, SoundEvents.BREEZE_IDLE_AIR, 0.4f, 0.9f);

      // an eddy passing over the target strikes it once
      for (Eddy e : eddies) {
        if (e.brushed)
          continue;
        Vec3 c = eddyCenter(e, age);
        // Hit window: within about half a body along the axis and within the eddy radius sideways;
        // brushed makes each eddy strike once.
        if (Math.abs(c.subtract(mark).dot(axis)) < bodyW * 0.55
            && Math.abs(c.subtract(mark).dot(side)) < e.radius + bodyW * 0.6) {
          e.brushed = true;
          strikeTarget(0.4f, React.SNAP);
          sound(targetCenter, SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, 1.5f);
          sound(targetCenter, SoundEvents.AZALEA_LEAVES_BREAK, 0.5f, 1.5f);
          traumaNear(0.10f, 24);
        }
      }
    }

    // ---- the bloom: every drifting or swirling petal heads for the target ----
    if (age == bloomTick) {
      sound(mark, SoundEvents.BREEZE_SHOOT, 0.9f, 1.1f);
      sound(targetCenter, SoundEvents.CHORUS_FLOWER_GROW, 0.9f, 0.9f);
      for (Petal p : petals) {
        if (p.mode == MODE_EDDY || p.mode == MODE_DRIFT) {
          p.mode = MODE_CONVERGE;
          p.from = p.pos;
          p.ring = rnd.nextInt(FLOWER_RINGS);
          p.theta = rnd.nextDouble() * Math.PI * 2.0;
        }
      }
    }

    if (age > bloomTick && age < bloomHit) {
      braceSelf(0.6f);
      pressTarget(0.5f);
    }

    // ---- the bloom lands: a crown of petals opens around the target ----
    if (age == bloomHit && !bloomed) {
      bloomed = true;
      flash = 1.0f;
      flowerOpen = 1.0f;
      strikeTarget(1.4f, React.SPIN);
      traumaNear(0.65f, 34);

      sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 1.4f);
      sound(targetCenter, SoundEvents.AMETHYST_CLUSTER_BREAK, 1.0f, 1.2f);
      sound(targetCenter, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.9f, 0.9f);
      sound(targetCenter, SoundEvents.PLAYER_ATTACK_CRIT, 0.9f, 1.3f);

      for (int i = 0; i < 26; i++) {
        Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
            .add(jitter(0.3)).normalize();
        mote(above(impactPoint), out.scale(0.20 + rnd.nextDouble() * 0.30)
                .add(0, 0.05, 0),
            14 + rnd.nextInt(10), 0.07f,
            rnd.nextBoolean() ? CREAM : PALE_GOLD, ROSE, 0.006f, 0.95f);
      }
    }

    // ---- the crown holds for a few ticks, then sheds ----
    if (!released && age >= bloomHit + flowerHold) {
      released = true;
      for (Petal p : petals) {
        if (p.mode != MODE_FLOWER)
          continue;
        Vec3 out = p.pos.subtract(targetCenter);
        // A petal sitting on the centre has no outward direction; its ring angle stands in.
        out = out.lengthSqr() < 1.0E-4 ? aroundAim(p.theta) : out.normalize();
        p.mode = MODE_FREE;
        p.vel = out.scale(0.18 + rnd.nextDouble() * 0.22)
            .add(side.scale((rnd.nextDouble() * 2 - 1) * halfWidth * 0.05))
            .add(0, -0.02 + rnd.nextDouble() * 0.04, 0);
      }
      sound(targetCenter, SoundEvents.AZALEA_LEAVES_BREAK, 0.8f, 1.35f);
      sound(targetCenter, SoundEvents.BEACON_DEACTIVATE, 0.5f, 1.6f);
    }

    // ---- after the bloom: petals settle on the ground ----
    if (age > bloomEnd) {
      if (age % 5 == 0)
        sound(ground().add(jitter(2.0)), SoundEvents.GRASS_PLACE, 0.28f,
            1.2f + rnd.nextFloat() * 0.5f);
      if (age % 8 == 0)
        sound(ground(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.25f, 1.8f);
    }

    // ---- the storm-wall rains motes on its way in ----
    if (age % 3 == 0 && age <= bloomEnd) {
      Vec3 at = mark.add(axis.scale(frontOffset(age) - rnd.nextDouble() * depth))
          .add(side.scale((rnd.nextDouble() * 2 - 1) * halfWidth * 0.90))
          .add(0, 0.3 + rnd.nextDouble() * wallHeight * 0.90, 0);
      mote(at, axis.scale(0.12).add(jitter(0.02)),
          16 + rnd.nextInt(8), 0.05f, CREAM, ROSE, 0.002f, 0.96f);
    }

    // eddies that have walked too far past the mark are dropped
    eddies.removeIf(e -> eddyWalk(e, age).subtract(mark).dot(axis) > bodyW * 3.0 + depth);
    if (age > arrive && age <= swirlEnd && eddies.size() < EDDIES)
      openEddy(eddies.size());

    advancePetals();
  }

  private void openEddy(int i) {
    Eddy e = new Eddy();
    e.born = age;
    // spread along the line rather than on top of each other
    e.across = ((i % EDDIES) - (EDDIES - 1) / 2.0) * (halfWidth * 0.32) + (rnd.nextDouble() - 0.5) * bodyW;
    e.height = Math.max(0.8, bodyH * (0.45 + rnd.nextDouble() * 0.35));
    e.speed = 0.22 + rnd.nextDouble() * 0.14;
    e.radius = Math.max(1.1, bodyW * (0.65 + rnd.nextDouble() * 0.35));
    e.spin = 0.10 + rnd.nextDouble() * 0.08;
    // eddies start a little behind the front
    e.start = -depth * 0.40 - rnd.nextDouble() * 2.5;
    eddies.add(e);
  }

  @Override
  protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    drawBraid(buffer, cam, camLeft, camUp, t);
    drawEddyRings(buffer, cam, camLeft, camUp, t);
    drawEddyTrails(buffer, cam, camLeft, camUp, t);
    drawPetals(buffer, cam, camLeft, camUp, t, true);
    drawFlash(buffer, cam, camLeft, camUp, t);
  }

  /** Three ribbons braided along the top of the wall. */
  private void drawBraid(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    float alpha = frontAlpha(t);
    if (alpha <= 0.02f)
      return;
    double offset = frontOffset(t);
    double h = wallHeight * 0.80;
    float r = (float) (wallHeight * 0.16);
    Vec3[] pts = new Vec3[BRAID_POINTS];

    for (int k = 0; k < BRAID_STRANDS; k++) {
      for (int i = 0; i < BRAID_POINTS; i++) {
        // u runs evenly from -1 to 1 over the points, end to end along the wall.
        double u = -1.0 + 2.0 * i / (double) (BRAID_POINTS - 1);
        // Strands are 120 degrees apart in phase, so the three ribbons wind around each other.
        double phase = t * 0.16 + u * BRAID_TURNS * Math.PI + k * (Math.PI * 2.0 / BRAID_STRANDS);
        pts[i] = above(frontPoint(u, offset + Math.cos(phase) * r)
            .add(0, h + Math.sin(phase) * r, 0));
      }
      FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
          (float) (wallHeight * 0.13), (float) (wallHeight * 0.09),
          k == 1 ? CREAM : ROSE, k == 2 ? PALE_GOLD : VEIL, 0.75f * alpha, 0.45f * alpha);
    }
  }

  /** A halo under each eddy, tightening as the eddy is drawn up onto the target. */
  private void drawEddyRings(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    // Rings show only between arrival and the bloom strike.
    if (t < arrive || t > bloomHit)
      return;
    float alpha = frontAlpha(t);
    if (alpha <= 0.02f)
      return;
    float shrink = 1.0f - converge(t);
    if (shrink <= 0.02f)
      return;
    for (Eddy e : eddies) {
      Vec3 c = above(eddyCenter(e, t));
      float r = (float) (e.radius * shrink);
      float lat = 0.10f;
      FxGeometry.sphereBand(buffer, cam, c, UP, r, -lat, lat, 1, 18, ROSE, CREAM, 0.30f * alpha, 0.30f * alpha);
      FxGeometry.sphereBand(buffer, cam, c.add(0, e.radius * 0.35 * shrink, 0), UP,
          r * 0.7f, -lat, lat, 1, 14, VEIL, PALE_GOLD, 0.20f * alpha, 0.20f * alpha);
    }
  }

  private void drawEddyTrails(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    float k = converge(t);
    if (k <= 0.02f || t > bloomHit + 2)
      return;
    Vec3[] pts = new Vec3[EDDY_TRAIL_POINTS];
    for (Eddy e : eddies) {
      Vec3 walk = eddyWalk(e, t);
      for (int i = 0; i < EDDY_TRAIL_POINTS; i++)
        pts[i] = above(walk.lerp(targetCenter, k * i / (float) (EDDY_TRAIL_POINTS - 1)));
      FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (e.radius * 0.55), (float) (e.radius * 0.12),
          VEIL, ROSE, 0.10f * fade, 0.65f * fade);
    }
  }

  private void drawPetals(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, boolean lit) {
    // Fraction between ticks, clamped to [0, 1] for the prev-to-pos interpolation.
    double partial = Math.max(0, Math.min(1, t - age));
    for (Petal p : petals) {
      boolean down = p.mode == MODE_DOWN;
      // The lit pass draws airborne petals and the dark pass only landed ones, so each petal is
      // drawn once.
      if (lit == down || fade <= 0.02f)
        continue;
      Vec3 at = above(p.prev.lerp(p.pos, partial));
      int edge = p.gold ? PALE_GOLD : ROSE;
      int core = lit ? CREAM : PETAL_SHADE;
      // Crown petals are drawn 2.2 times longer while the crown is open.
      float len = p.mode == MODE_FLOWER && flowerOpen > 0 ? p.len * 2.2f : p.len;
      petal(buffer, cam, camLeft, camUp, at, p.along, p.curl, len, p.wide, edge, core,
          (lit ? 0.80f : 0.85f) * fade);
    }
  }

  /**
   * A petal is a shard whose middle bows outwards with the curl — a crescent, not
   * a triangle. Two shards meet at the bow, with a ribbon along the belly.
   */
  private void petal(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
      Vec3 at, Vec3 along, Vec3 curl, float len, float wide, int edge, int core, float alpha) {
    Vec3 base = at.subtract(along.scale(len * 0.45));
    Vec3 tip = at.add(along.scale(len * 0.55)).add(curl.scale(len * 0.26));
    Vec3 ctrl = at.add(curl.scale(len * 0.44));
    Vec3 mid = bow(base, ctrl, tip, 0.55);
    FxGeometry.shard(buffer, cam, base, mid, wide, core, edge, alpha);
    FxGeometry.shard(buffer, cam, mid, tip, wide * 0.45f, edge, core, alpha);
    // a ribbon along the crescent
    Vec3[] belly = { base, bow(base, ctrl, tip, 0.5), tip };
    FxGeometry.ribbon(buffer, cam, camLeft, camUp, belly, wide * 0.30f, wide * 0.08f,
        core, edge, alpha * 0.85f, alpha * 0.35f);
  }

  private static Vec3 bow(Vec3 from, Vec3 control, Vec3 to, double weight) {
    double inv = 1.0 - weight;
    // Quadratic Bezier at parameter weight; with weight 0.5 the control point pulls the middle
    // halfway.
    return new Vec3(
        inv * inv * from.x + 2 * inv * weight * control.x + weight * weight * to.x,
        inv * inv * from.y + 2 * inv * weight * control.y + weight * weight * to.y,
        inv * inv * from.z + 2 * inv * weight * control.z + weight * weight * to.z);
  }

  /** The detonation itself: rings, heart, star burst and a ground ring. */
  private void drawFlash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    if (flash <= 0.04f)
      return;
    // k grows from 0 to 1 as the flash fades, so the rings widen while they dim.
    float k = 1.0f - flash;
    Vec3 at = above(impactPoint);

    // camera-facing rings
    MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, (float) (bodyW * (0.5 + 2.6 * k)),
        0.22f, CREAM, 0.75f * flash * fade, 30);
    MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, (float) (bodyW * (0.3 + 1.5 * k)),
        0.12f, PALE_GOLD, 0.60f * flash * fade, 24);

    drawHeart(buffer, cam, camLeft, camUp, at, k);

    FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, GLINT_R * flash,
        0.078f, 6, ROSE, CREAM, GLINT_A * flash * fade, t * 0.22f);

    Vec3 g = ground();
    FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z, (float) (bodyW * (0.8 + 3.4 * k)),
        0.38f, ROSE, 0.45f * flash * fade, 30);
  }

  /**
   * The heart of the bloom: a seven-bladed whorl made of the same shards as the
   * petals, opening out of a sphere band.
   */
  private void drawHeart(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 at, float open) {
    Vec3 face = dir.scale(-1.0);
    float r = (float) (bodyW * (0.22 + 0.55 * open));
    // Sphere band from -90 degrees up to about -20 degrees latitude around the face direction.
    FxGeometry.sphereBand(buffer, cam, at, face, r, (float) -Math.PI * 0.5f, -0.34906584f,
        2, 16, DEEP_ROSE, PALE_GOLD, 0.55f * flash * fade, 0.20f * flash * fade);

    float blade = r * 0.35f;
    for (int i = 0; i < WHORL_BLADES; i++) {
      double angle = i * (Math.PI * 2.0 / WHORL_BLADES) + open * 0.9;
      Vec3 out = aroundAim(angle);
      Vec3 along = out.scale(0.55 + 0.35 * open).add(face.scale(0.85)).normalize();
      Vec3 curl = out.scale(-1.0);
      Vec3 root = at.add(out.scale(r * 0.22)).add(face.scale(r * 0.10));
      petal(buffer, cam, camLeft, camUp, root, along, curl, blade, (float) (bodyW * 0.045),
          PALE_GOLD, CREAM, 0.85f * flash * fade);
    }
  }

  /** Dark pass: the slat clouds and the petals lying on the ground. */
  @Override
  protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    drawSlats(fog, cam, t);
    drawPetals(fog, cam, camLeft, camUp, t, false);
  }

  /** Layered cloud slats standing along the wall, swaying independently. */
  private void drawSlats(VertexConsumer fog, Vec3 cam, float t) {
    float alpha = frontAlpha(t);
    if (alpha <= 0.02f)
      return;
    double offset = frontOffset(t);
    for (int tier = 0; tier < SLAT_TIERS; tier++) {
      // The second tier stands 0.55 * depth behind the first, fainter, and offset half a slot
      // sideways by skew.
      double back = offset - tier * depth * 0.55;
      double skew = tier * (1.0 / SLATS);
      float tierA = alpha * (tier == 0 ? 1.0f : 0.55f);
      for (int i = 0; i < SLATS; i++) {
        double u0 = -1.0 + 2.0 * (i + skew) / SLATS;
        // Each slat covers 45% of its slot, leaving gaps between them.
        double u1 = u0 + (2.0 / SLATS) * 0.45;
        double sway = Math.sin(t * 0.18 + slatPhase[i]) * 0.14;
        Vec3 a = frontPoint(u0 + sway * 0.02, back);
        Vec3 b = frontPoint(u1 + sway * 0.02, back);
        FxGeometry.wall(fog, cam, a, b, (float) (wallHeight * slatHeight[i] * (1.0 + sway * 0.10)),
            DEEP_ROSE, VEIL, 0.32f * tierA, 0.05f * tierA);
      }
    }
  }
}
