package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Bleakwind Storm. A wall of cold and sleet: a broad, scalloped dark storm bank rolling in,
 * an unbroken advancing rank many blocks wide. It enters from far across the ground, closes
 * on the target in a sheet of driven sleet, and then GUSTS on a single beat: the target is
 * blown flat and battered, and the squall breaks leaving a DRIFT.
 * One fixed wall cast across a closing approach, not a stream of bolts.
 */
final class BleakwindStormFx extends AbstractMoveFx {

  // dark storm greys + sleet white and steel
  private static final int CLOUD = 0xFF6E7681;
  private static final int CLOUD_DEEP = 0xFF343B45;
  private static final int SLEET_WHITE = 0xFFF7FBFF;
  private static final int PALE_WIND = 0xFFDCE2E6;
  private static final int STEEL = 0xFF9FB4C4;
  private static final int COLD_SHADOW = 0xFF223349;
  private static final int LYING_SLEET = 0xFFD9E6F1;

  private static final int NOMINAL_DURATION = 60;

  // The storm's own heartbeat (60-tick nominal): one approach, one gust, one relief.
  private static final int ARRIVE_N = 16;      // the bank has rolled in and fills its bounds
  private static final int SLEET_END_N = 38;   // the driven-sleet squall before the strike
  private static final int GUST_N = 38;        // the single whipping gust beat
  private static final int GUST_HIT_N = 41;    // the strike lands in the gust
  private static final int GUST_END_N = 46;    // the wind carries its load off
  private static final int BATTER_EVERY_N = 8; // the buffeting cadence through the squall

  // Geometry of the front: one fixed bank face plus the wind beneath it.
  private static final int FRONT_PANELS = 12;  // the rank's horizontal steps
  private static final int CREST_SEGS = 12;    // segments of the cloud roll
  private static final int CREST_SIDES = 12;   // sides of each roll segment
  private static final int WIND_RIBBONS = 9;   // the drift of cold beneath the front
  private static final int RIBBON_POINTS = 7;  // points along each gust ribbon
  private static final int MAX_SLEET = 80;
  private static final int SLEET_PER_TICK = 5; // the squall's sleet supply
  private static final int SLEET_LIFE = 30;
  private static final int GUST_SHEET = 34;    // sleet sheeting from the gust
  private static final int ICICLES = 14;       // cold lances stabbing from the roll on impact
  private static final double GUST_SNAP = 4.0; // the roll slams forward this far
  private static final float GUST_SNAP_TICKS = 3.0F;
  private static final int MAX_FLASHES = 10;   // glancing sleet flashes
  private static final int FLASH_LIFE = 6;
  private static final int FLASH_SPLINTERS = 3;
  private static final int DRIFT_RIBS = 9;     // the drift's ribs across the target
  private static final int DRIFT_SPURS = 7;

  // Travel: a slow closing creep, then the gust carries it PAST the target.
  private static final double CREEP = 0.10;      // blocks per tick through the squall
  private static final double PASS_SPEED = 0.85; // blocks per tick once the gust has ended

  // Minimum height above the ground for drawn geometry.
  private static final double FLOOR_CLEAR = 0.05;

  /** One stone of sleet: gravity-bent, spent once it strikes the target. */
  private static final class Sleet {
    Vec3 pos, prev, vel;
    int born;
    float len, width;
    boolean spent;
  }

  private static final class Flash {
    Vec3 at;
    Vec3[] splinter;
    int born;
  }

  private final Vec3 mark;                           // the ground spot the front aims at
  private final Vec3 axis;                           // cast -> target, flattened to the ground
  private final Vec3 side;                           // horizontal beam, wall to wall
  private final double groundY = targetBox.minY;
  private final double bodyW = Math.max(1.0, targetBox.getSize());   // the target's width / height
  private final double bodyH = Math.max(1.0, targetBox.getYsize());
  private final double halfWidth;                    // half the storm's front
  private final double bowDepth;                     // how far the wall's middle bows forward
  private final double wallHeight;                   // base-to-crest of the wall
  private final double runIn;                        // how far behind the mark the front starts
  private final double depth;                        // how deep the rank is, face to trailing dust
  private final int arrive, sleetEnd, gustTick, gustHit, gustEnd;
  private final int batterEvery, sleetLife, flashLife;

  // The drift of cold creeping along the ground beneath the front.
  private final double[] ribbonAcross = new double[WIND_RIBBONS];
  private final double[] ribbonHeight = new double[WIND_RIBBONS];
  private final double[] ribbonPhase = new double[WIND_RIBBONS];
  private final double[] ribbonSpeed = new double[WIND_RIBBONS];
  private final double[] ribbonWave = new double[WIND_RIBBONS];
  private final double[] ribbonLen = new double[WIND_RIBBONS];

  private final List<Sleet> sleet = new ArrayList<>();
  private final List<Flash> flashes = new ArrayList<>();
  private float whip;
  private boolean gusted;

  BleakwindStormFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
    super(source, target, targetFallback, scale, durationTicks);

    Vec3 feet = new Vec3(source.x, groundY, source.z);
    Vec3 spot = new Vec3(targetCenter.x, groundY, targetCenter.z);
    Vec3 run = spot.subtract(feet);
    Vec3 flat = new Vec3(run.x, 0, run.z);
    // When the source stands directly over the target, the flattened run has no direction, so the
    // front falls back to the +X axis instead of normalizing a zero vector.
    this.axis = flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    // side is axis turned 90 degrees in the ground plane, so u * halfWidth spans the front's width
    // at right angles to its travel.
    this.side = new Vec3(-axis.z, 0, axis.x);
    this.mark = spot;
    this.halfWidth = Math.max(8.0, bodyW * 3.0);
    this.bowDepth = halfWidth * 0.22;
    this.wallHeight = Math.max(3.6, bodyH * 2.0);
    // The run-in grows with the cast distance, so a far target still sees the front start behind
    // it. At a distance of 20 this gives max(11, 20) = 20 blocks.
    this.runIn = Math.max(11.0, flat.length() * 0.8 + 4.0);
    this.depth = Math.max(5.0, runIn * 0.55);

    arrive = beat(ARRIVE_N);
    // The floors chained through these lines keep the phases in order (arrive < sleetEnd <=
    // gustTick < gustHit < gustEnd) even when a short duration rounds several marks onto the same
    // tick. With a duration of 10, the raw beats are 3, 6, 6, 7 and 8, and the floors lift them to
    // 3, 7, 7, 9 and 11.
    sleetEnd = Math.max(arrive + 4, beat(SLEET_END_N));
    // gustTick may equal sleetEnd, so the last squall tick and the gust break can fall on the same
    // tick.
    gustTick = Math.max(sleetEnd, beat(GUST_N));
    gustHit = Math.max(gustTick + 2, beat(GUST_HIT_N));
    gustEnd = Math.max(gustHit + 2, beat(GUST_END_N));
    // The cadence floors keep batterEvery from reaching zero (which would make the modulo throw)
    // and keep lifetimes at least a few ticks long on very short durations.
    batterEvery = Math.max(3, beat(BATTER_EVERY_N));
    sleetLife = Math.max(3, beat(SLEET_LIFE));
    flashLife = Math.max(3, beat(FLASH_LIFE));

    for (int i = 0; i < WIND_RIBBONS; i++) {
      ribbonAcross[i] = (rnd.nextDouble() * 2.0 - 1.0) * halfWidth * 0.9;
      double h = rnd.nextDouble();
      // Squaring the random value packs most ribbons low, near the ground, and leaves only a few
      // high on the wall.
      ribbonHeight[i] = 0.35 + h * h * wallHeight * 1.15;
      ribbonPhase[i] = rnd.nextDouble();
      ribbonSpeed[i] = 0.9 + rnd.nextDouble() * 0.7;
      ribbonWave[i] = 0.4 + rnd.nextDouble() * 0.9;
      ribbonLen[i] = 3.0 + rnd.nextDouble() * 4.0;
    }
  }

  /** Scale a 60-tick heartbeat mark to the actual duration. */
  private int beat(int nominal) {
    // Scales a nominal tick mark proportionally and never returns below 1, so every phase tick
    // stays reachable. With a duration of 120, GUST_N 38 maps to 76 and ARRIVE_N 16 maps to 32;
    // with a duration of 30, ARRIVE_N maps to 8.
    return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_DURATION));
  }

  /**
   * Signed offset of the front along {@link #axis} at tick {@code t}: from far behind
   * (negative), closing to the target, then carried THROUGH and past it.
   */
  private double frontOffset(float t) {
    if (t <= arrive) {
      // t can be a partial-tick render time below zero, so it is clamped before easing. The
      // smoothstep lands at exactly 0 offset when t reaches arrive, so there is no jump into the
      // creep branch.
      double k = Math.max(0, t) / (double) arrive;
      double ease = k * k * (3.0 - 2.0 * k);           // smoothstep - the bank glides in
      return -runIn * (1.0 - ease);
    }
    if (t <= gustEnd) {
      // The creep starts from 0, which is where the ease ends, so the offset stays continuous at
      // arrive.
      return (t - arrive) * CREEP;                      // slow creep through the squall and gust
    }
    // This continues from the creep's end value, so the front has no jump at gustEnd, only a
    // change to the faster PASS_SPEED.
    return (gustEnd - arrive) * CREEP + (t - gustEnd) * PASS_SPEED;
  }

  /** A point on the front: u in -1..1 across the rank, bowing forward along {@link #axis}. */
  private Vec3 frontPoint(double u, double offset) {
    // u = 0 bows out by the full bowDepth and u = ±1 by none. With halfWidth 8, the middle sits
    // 1.76 blocks ahead of the ends.
    double bow = (1.0 - u * u) * bowDepth;              // bellying FORWARD at mid-rank
    return mark.add(axis.scale(offset + bow)).add(side.scale(u * halfWidth));
  }

  /** The gust's additional forward snap of the roll: it slams out on the gust beat, then holds. */
  private double rollSnap(float t) {
    if (t <= gustTick) {
      return 0.0;
    }
    // This reaches full snap GUST_SNAP_TICKS after the gust and then holds at GUST_SNAP. It is
    // given in raw ticks, so it is not scaled by beat().
    double k = Math.min(1.0, (t - gustTick) / GUST_SNAP_TICKS);
    return GUST_SNAP * k * k * (3.0 - 2.0 * k);
  }

  /** Clamps a point to just above the ground. */
  private Vec3 above(Vec3 p) {
    return p.y >= groundY + FLOOR_CLEAR ? p : new Vec3(p.x, groundY + FLOOR_CLEAR, p.z);
  }

  /** The wall's own strength: it rolls in fast, stands through the gust, gutters out after. */
  private float wallAlpha(float t) {
    float in = Math.min(1f, Math.max(0, t) / 4f);
    // The fade-out spans at least 4 ticks, which keeps the divisor positive even when gustEnd lies
    // at or past the duration.
    float out = t <= gustEnd ? 1f : Math.max(0, 1f - (t - gustEnd) / Math.max(4f, duration - gustEnd));
    return in * out * fade;
  }

  /** The drift of cold under the front: builds as the storm closes, dies with it. */
  private float windStrength(float t) {
    float in = Math.min(1f, Math.max(0, t) / 6f);
    float out = t <= gustEnd ? 1f : Math.max(0, 1f - (t - gustEnd) / Math.max(5f, duration - gustEnd));
    return in * out;
  }

  /** The drift's growth after the gust lands, 0..1. */
  private float driftGrown(float t) {
    if (t <= gustHit) {
      return 0.0F;
    }
    // The growth divisor has a floor of 6, so the drift still grows over at least 6 ticks even
    // when little time is left after the strike.
    return Math.min(1.0F, (t - gustHit) / Math.max(6f, duration - gustHit - 4f));
  }

  /** Cut sleet stones from the front's face. {@code speed} sets their punch. */
  private void driveSleet(int count, double speed) {
    for (int i = 0; i < count; i++) {
      // This drops the oldest stone first, so the list never holds more than MAX_SLEET stones,
      // even during the 34-stone gust sheet.
      if (sleet.size() >= MAX_SLEET) {
        sleet.remove(0);
      }
      double across = (rnd.nextDouble() * 2.0 - 1.0) * halfWidth * 0.85;
      double h = 0.3 + rnd.nextDouble() * wallHeight * 0.95;
      // Stones spawn between the face and 0.8 of the depth behind it, measured at the current
      // integer age.
      Vec3 at = mark.add(axis.scale(frontOffset(age) - rnd.nextDouble() * depth * 0.8)).add(side.scale(across)).add(0, h, 0);
      Sleet s = new Sleet();
      s.pos = at;
      // prev equals pos at spawn, so the first interpolated frame draws the stone in place rather
      // than streaking it from the origin.
      s.prev = at;
      s.vel = axis.scale(speed + rnd.nextDouble() * 0.4)
          .add(side.scale((rnd.nextDouble() - 0.5) * 0.09))
          .add(0, -0.045 - rnd.nextDouble() * 0.045, 0);
      s.born = age;
      s.len = 0.26F + rnd.nextFloat() * 0.3F;
      s.width = 0.045F + rnd.nextFloat() * 0.035F;
      sleet.add(s);
    }
  }

  /** Advance sleet: down and forward, bouncing back off the target with a flash, skidding on the ground. */
  private void advanceSleet() {
    Iterator<Sleet> it = sleet.iterator();
    while (it.hasNext()) {
      Sleet s = it.next();
      s.prev = s.pos;
      s.vel = s.vel.add(0, -0.010, 0).scale(0.99);
      Vec3 next = s.pos.add(s.vel);
      // spent stops a stone from rebounding or flashing more than once. The box check tests the
      // stone's next position, so a fast stone can skip past a thin target within one tick.
      if (!s.spent && targetBox.inflate(0.06).contains(next)) {
        s.spent = true;
        addFlash(next);
        s.vel = s.vel.scale(-0.22).add(jitter(0.06)).add(0, 0.055, 0);  // blunts here, falls
        // After the bounce, the next position is recomputed from the reversed velocity, so the
        // stone never ends up inside the box.
        next = s.pos.add(s.vel);
      }
      if (next.y < groundY + 0.06) {                    // skids along the ground
        next = new Vec3(next.x, groundY + 0.06, next.z);
        // Landing flips any downward speed into a small upward bounce (20%) and brakes the
        // horizontal speed by 14% on each contact.
        s.vel = new Vec3(s.vel.x * 0.86, Math.abs(s.vel.y) * 0.20, s.vel.z * 0.86);
      }
      s.pos = next;
      // Stones expire after sleetLife ticks from birth, whether or not they are spent.
      if (age - s.born >= sleetLife) {
        it.remove();
      }
    }
  }

  private void addFlash(Vec3 at) {
    Flash f = new Flash();
    f.at = at;
    f.born = age;
    f.splinter = new Vec3[FLASH_SPLINTERS];
    for (int i = 0; i < FLASH_SPLINTERS; i++) {
      Vec3 out = jitter(1.0).add(0, 0.35, 0).subtract(axis.scale(0.4));
      f.splinter[i] = out.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : out.normalize();
    }
    if (flashes.size() >= MAX_FLASHES) {
      flashes.remove(0);
    }
    flashes.add(f);
  }

  @Override
  protected void onTick() {
    // whip decays by 20% each tick after being set to 1 at the break and again at the hit.
    // drawIcicles hides the icicles once whip falls to 0.04, about 15 ticks later.
    whip *= 0.80f;

    // This runs once at age 1. The channel length is gustEnd, so the caster is held until the
    // squall packs up.
    if (age == 1) {                                                   // GATHER - the front's inhale
      channelSelf(gustEnd);                                           // the summoner hangs through the gust
      Vec3 at = new Vec3(source.x, groundY, source.z);
      sound(at, SoundEvents.BREEZE_INHALE, 0.9f, 0.60f);
      sound(at, SoundEvents.BREEZE_WHIRL, 0.8f, 0.55f);
      sound(at, SoundEvents.BREEZE_IDLE_AIR, 0.7f, 0.60f);            // the storm's low air-song
      traumaNear(0.08f, 32);
    }
    if (age <= arrive) {                                              // the rank rolls in across the field
      // arrive is at least 1 (set by beat), so this division never divides by zero.
      float k = (float) age / arrive;                                 // 0 -> 1 as it closes
      gatherSelf(0.35f + 0.35f * k);
      if (age % 4 == 0) {
        Vec3 face = frontPoint(0, frontOffset(age)).add(0, wallHeight * 0.6, 0);
        sound(face, SoundEvents.BREEZE_WHIRL, 0.45f + 0.35f * k, 0.55f + rnd.nextFloat() * 0.25f);
        sound(face, SoundEvents.POWDER_SNOW_BREAK, 0.35f * k, 0.60f + rnd.nextFloat() * 0.3f);
      }
      // cloud puffs trailing behind the advancing face
      for (int i = 0; i < 2; i++) {
        double u = rnd.nextDouble() * 2.0 - 1.0;
        puff(frontPoint(u, frontOffset(age) - rnd.nextDouble() * depth * 0.6)
                .add(0, wallHeight * (0.5 + rnd.nextDouble() * 0.5), 0),
            axis.scale(0.10).add(0, 0.02, 0), 26 + rnd.nextInt(12), 0.55f, 0.06f, CLOUD_DEEP, 0.24f * k);
      }
      traumaNear(0.05f * k, 30);
    }
    if (age == arrive) {                                              // the front arrives
      sound(mark, SoundEvents.BREEZE_SHOOT, 1.0f, 0.60f);
      sound(mark, SoundEvents.SNOW_BREAK, 0.85f, 0.55f);
      sound(mark, SoundEvents.PLAYER_HURT_FREEZE, 0.7f, 0.65f);
      traumaNear(0.20f, 34);                                          // the bank lands like thunder
    }
    if (age > arrive && age <= sleetEnd) {                            // THE SQUALL - driven sleet
      braceSelf(0.45f);
      pressTarget(0.75f);                                             // the target pressed by the squall
      driveSleet(SLEET_PER_TICK, 0.55);
      traumaNear(0.05f, 30);
      if (age % 3 == 0) {
        Vec3 at = frontPoint((rnd.nextDouble() * 2 - 1) * 0.8, frontOffset(age));
        sound(at, SoundEvents.POWDER_SNOW_BREAK, 0.5f, 0.9f + rnd.nextFloat() * 0.5f);
      }
      if (age % 5 == 0) {
        sound(targetCenter, SoundEvents.GLASS_BREAK, 0.28f, 1.6f + rnd.nextFloat() * 0.3f);
      }
      // The counting starts from arrive, so the first buffet lands batterEvery ticks into the
      // squall instead of on an arbitrary age.
      if ((age - arrive) % batterEvery == 0) {                        // buffeting FX through the squall
        strikeTarget(0.5f, React.SNAP);
        sound(targetCenter, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 0.95f + rnd.nextFloat() * 0.3f);
        sound(targetCenter, SoundEvents.SNOW_BREAK, 0.6f, 0.9f);
        traumaNear(0.12f, 26);
      }
    }
    if (age == gustTick) {                                            // THE GUST BREAKS
      whip = 1.0f;
      sound(mark, SoundEvents.WIND_CHARGE_BURST.value(), 1.0f, 0.60f);
      sound(mark, SoundEvents.BREEZE_SHOOT, 1.0f, 0.55f);
      sound(mark, SoundEvents.SNOW_BREAK, 0.9f, 0.55f);
    }
    if (age > gustTick && age <= gustHit) {                           // the whole front whips as one blade
      driveSleet(11, 0.95);                                           // and the gust tears the sleet loose
      braceSelf(0.7f);
    }
    // gusted keeps the knockdown to a single trigger even if this tick runs again with the same
    // age.
    if (age == gustHit && !gusted) {                                  // THE STRIKE - blown flat
      gusted = true;
      whip = 1.0f;
      strikeTarget(1.4f, React.KNOCKDOWN);                            // the gust THROWS them flat
      traumaNear(0.7f, 36);
      sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.60f);
      sound(targetCenter, SoundEvents.PLAYER_HURT_FREEZE, 1.0f, 0.55f);  // the wind cuts through them
      sound(targetCenter, SoundEvents.BREEZE_LAND, 0.9f, 0.55f);
      sound(targetCenter, SoundEvents.SNOW_BREAK, 1.0f, 0.60f);       // an ice shell shatters along them
      driveSleet(GUST_SHEET, 1.15);
      for (int i = 0; i < 22; i++) {                                  // the cold burst flaring along them
        mote(onTargetBody(), axis.scale(0.25 + rnd.nextDouble() * 0.3).add(jitter(0.09)),
            12 + rnd.nextInt(8), 0.06f, SLEET_WHITE, STEEL, 0.006f, 0.95f);
      }
      for (int i = 0; i < 8; i++) {                                   // the ground bursts white under the gust
        puff(ground().add(jitter(bodyW * 0.7)).add(0, 0.18, 0), axis.scale(0.14).add(0, 0.04, 0),
            26 + rnd.nextInt(12), 0.45f, 0.05f, LYING_SLEET, 0.28f);
      }
    }
    if (age == gustEnd) {                                             // the squall packs up
      sound(mark, SoundEvents.BREEZE_IDLE_GROUND, 0.55f, 0.60f);
      sound(ground(), SoundEvents.SNOW_PLACE, 0.75f, 0.60f);
    }
    if (age > gustEnd) {                                              // the drift settling
      if (age % 6 == 0) {
        sound(ground().add(jitter(1.6)), SoundEvents.SNOW_PLACE, 0.30f, 0.75f + rnd.nextFloat() * 0.4f);
      }
      if (age % 9 == 0) {
        sound(targetCenter, SoundEvents.POWDER_SNOW_STEP, 0.35f, 0.65f);
      }
    }

    // The drift of cold racing under the front, while it lives.
    float wind = windStrength(age);
    if (wind > 0.05f && age % 2 == 0) {
      Vec3 at = mark.add(axis.scale(frontOffset(age) - rnd.nextDouble() * depth))
          .add(side.scale((rnd.nextDouble() * 2 - 1) * halfWidth * 0.9))
          .add(0, 0.25 + rnd.nextDouble() * wallHeight, 0);
      mote(at, axis.scale(0.30 * wind).add(jitter(0.03)), 12 + rnd.nextInt(6),
          0.05f, SLEET_WHITE, PALE_WIND, 0.004f, 0.96f);
    }

    advanceSleet();
    // A flash is kept through age - born == flashLife. drawFlashes hides it at that point anyway,
    // because k reaches 0.
    flashes.removeIf(f -> age - f.born > flashLife);
  }

  // ---- the translucent core: the drift of cold, the sleet, its flashes, the gust's icicles,
  // the glint over the drift left behind.
  @Override
  protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    drawWind(buffer, cam, camLeft, camUp, t);
    drawSleet(buffer, cam, t);
    drawFlashes(buffer, cam, camLeft, camUp, t);
    drawIcicles(buffer, cam, t);
    drawDriftGlint(buffer, cam, t);
  }

  /** The drift of cold: gust ribbons slipstreaming beneath the advancing front. */
  private void drawWind(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    float s = windStrength(t) * fade;
    if (s <= 0.02f) {
      return;
    }
    double travel = runIn * 2.4;
    double base = frontOffset(t);                            // the drift runs beneath the front
    Vec3[] pts = new Vec3[RIBBON_POINTS];
    for (int i = 0; i < WIND_RIBBONS; i++) {
      // Each ribbon loops along a track of length travel, with its own phase and speed. along
      // shifts the loop so 60% of it runs behind the front.
      double cycle = (ribbonPhase[i] * travel + t * ribbonSpeed[i]) % travel;
      double along = cycle - travel * 0.6;                   // most of each ribbon's cycle is behind the front
      // Ribbons fade in and out over the first and last 15% of each cycle, so the wrap-around of
      // the modulo never shows a pop.
      float ends = (float) Math.min(1.0, Math.min(cycle, travel - cycle) / (travel * 0.15));
      for (int k = 0; k < RIBBON_POINTS; k++) {
        double u = k / (double) (RIBBON_POINTS - 1);
        double d = along - u * ribbonLen[i];
        pts[k] = above(mark.add(axis.scale(base + d))
            .add(side.scale(ribbonAcross[i] + Math.sin(d * 0.34 + ribbonPhase[i] * 6.2) * ribbonWave[i]))
            .add(0, ribbonHeight[i] + Math.sin(d * 0.22 + ribbonPhase[i] * 4.1) * 0.25, 0));
      }
      FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.22f, 0.03f, SLEET_WHITE, STEEL, 0.55f * s * ends, 0f);
    }
  }

  /** Stretched sleet stones, oriented along their flight. */
  private void drawSleet(VertexConsumer buffer, Vec3 cam, float t) {
    // t - age is the partial tick, clamped to 0..1 for the lerp between the last two sleet
    // positions.
    float partial = Math.max(0, Math.min(1, t - age));
    for (Sleet s : sleet) {
      float life = 1.0f - (t - s.born) / sleetLife;
      if (life <= 0) {
        continue;
      }
      Vec3 at = s.prev.lerp(s.pos, partial);
      Vec3 along = s.vel.lengthSqr() < 1.0e-6 ? axis : s.vel.normalize();
      FxGeometry.shard(buffer, cam, above(at.subtract(along.scale(s.len * 0.5))),
          above(at.add(along.scale(s.len * 0.5))), s.width, s.spent ? STEEL : SLEET_WHITE, SLEET_WHITE, 0.85f * life * fade);
    }
  }

  /** Glancing flashes where the squall strikes, with splinters flying off. */
  private void drawFlashes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    for (Flash f : flashes) {
      float k = 1.0f - (t - f.born) / flashLife;
      // k above 1 means t is before the flash's birth tick, so the flash is skipped instead of
      // being drawn oversized.
      if (k <= 0 || k > 1) {
        continue;
      }
      float r = (float) (bodyW * (0.08 + (1.0f - k) * 0.38));    // expanding glance
      MoveFxDraw.camRing(buffer, cam, camLeft, camUp, f.at, r, 0.045f, SLEET_WHITE, 0.8f * k * fade, 12);
      for (Vec3 out : f.splinter) {
        FxGeometry.shard(buffer, cam, above(f.at), above(f.at.add(out.scale(bodyW * 0.3 * (1.0f - k)))),
            0.03f, SLEET_WHITE, STEEL, 0.7f * k * fade);
      }
    }
  }

  /** The cold lances stabbing out of the roll at the gust - the bright figure of the break. */
  private void drawIcicles(VertexConsumer buffer, Vec3 cam, float t) {
    if (whip <= 0.04f || t < gustTick) {
      return;
    }
    double offset = frontOffset(t) + rollSnap(t);
    double y = wallHeight * 0.5;
    for (int i = 0; i < ICICLES; i++) {
      // This spreads the icicles evenly over u in -0.92..0.92. ICICLES must be greater than 1, or
      // this divides by zero.
      double u = -0.92 + 1.84 * i / (ICICLES - 1);
      // Outer lances start later than the middle one by up to 0.22 of the snap, which staggers the
      // stab outward from the centre.
      double drive = Math.max(0, Math.min(1.0, (t - gustTick) / GUST_SNAP_TICKS - Math.abs(u) * 0.22));
      Vec3 base = frontPoint(u, offset).add(0, y + Math.sin(u * 3.1 + t * 0.5) * 0.22, 0);
      Vec3 tip = base.add(axis.scale(2.5 * drive)).add(0, -0.45 * drive, 0);   // long lances, bent slightly down
      FxGeometry.shard(buffer, cam, above(base), above(tip), 0.10f, STEEL, SLEET_WHITE, 0.9f * whip * fade);
    }
  }

  /** A low glint of ice spurs over the drift at the target's feet. */
  private void drawDriftGlint(VertexConsumer buffer, Vec3 cam, float t) {
    float g = driftGrown(t);
    if (g <= 0.05f) {
      return;
    }
    Vec3 foot = driftFoot();
    double half = bodyW * (0.7 + 0.7 * g);
    double crest = bodyW * (0.25 + 0.45 * g);
    for (int i = 0; i < DRIFT_SPURS; i++) {
      double u = -0.85 + 1.7 * i / 6.0;
      double c = crest * (1.0 - u * u);
      Vec3 base = foot.add(side.scale(u * half)).add(0, c * 0.7, 0);
      Vec3 tip = base.add(side.scale(u * 0.15)).subtract(axis.scale(bodyW * 0.10)).add(0, bodyW * 0.18 * g, 0);
      FxGeometry.shard(buffer, cam, above(base), above(tip), (float) (bodyW * 0.035), LYING_SLEET, SLEET_WHITE, 0.55f * g * fade);
    }
  }

  // ---- the dark pass: the wall itself (a scalloped bank with a cloud roll on top) and its
  // cast shadow, then the snowdrift it lays.
  @Override
  protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    float a = wallAlpha(t);
    if (a > 0.02f) {
      double offset = frontOffset(t);
      drawBank(fog, cam, t, offset, a);
      drawRoll(fog, cam, t, offset, a);
      drawShadow(fog, cam, offset, a);
    }
    // The drift is drawn apart from the wall's alpha gate, so it stays visible after the wall has
    // faded.
    drawDrift(fog, cam, t);
  }

  /**
   * THE FRONT - one fixed scalloped wall: a rank of dark cloud bowed forward in the
   * middle, breathing slowly, built from panels across its width.
   */
  private void drawBank(VertexConsumer fog, Vec3 cam, float t, double offset, float a) {
    Vec3 prev = frontPoint(-1, offset);
    for (int i = 1; i <= FRONT_PANELS; i++) {
      // Panels step from u = -1 to u = 1 in FRONT_PANELS equal steps, and each panel shares its
      // edge with the one before it.
      double u = -1.0 + 2.0 * i / FRONT_PANELS;
      Vec3 next = frontPoint(u, offset);
      // the wall breathes: a slow whole-rank swell
      float swell = 1f + 0.12f * (float) Math.sin(u * 3.3 + t * 0.30);
      FxGeometry.wall(fog, cam, prev, next, (float) (wallHeight * 0.22 * swell), CLOUD_DEEP, CLOUD,
          0.45f * a, 0.12f * a);
      prev = next;
    }
  }

  /**
   * THE ROLL - a horizontal bulging tube along the bank, the signature silhouette of an
   * advancing front. The gust snaps it forward at the impact.
   */
  private void drawRoll(VertexConsumer fog, Vec3 cam, float t, double offset, float a) {
    double h = wallHeight * 0.55;
    float r = (float) (wallHeight * 0.55);
    offset += rollSnap(t);                                         // the gust slams the roll out front
    Vec3 prev = frontPoint(-1, offset).add(0, h, 0);
    for (int i = 1; i <= CREST_SEGS; i++) {
      double u = -1.0 + 2.0 * i / CREST_SEGS;
      Vec3 next = frontPoint(u, offset).add(0, h + Math.sin(u * 2.4 + t * 0.28) * 0.28, 0);
      // the roll churns as it advances: shade breathes slowly across the crest
      float roll = 0.55f + 0.45f * (float) Math.sin(t * 0.45 + u * 3.1);
      FxGeometry.cylinder(fog, cam, prev, next, r, r, CREST_SIDES, CLOUD_DEEP, CLOUD,
          0.72f * a * roll, 0.44f * a * roll);
      prev = next;
    }
  }

  /**
   * THE CAST SHADOW - the wall's gloom laid on the ground under it, strongest at the
   * face and fading out to transparency toward the back.
   */
  private void drawShadow(VertexConsumer fog, Vec3 cam, double offset, float a) {
    double y = groundY + 0.04;
    for (int i = 0; i < FRONT_PANELS; i++) {
      double u0 = -1.0 + 2.0 * i / FRONT_PANELS;
      double u1 = -1.0 + 2.0 * (i + 1) / FRONT_PANELS;
      Vec3 f0 = frontPoint(u0, offset), f1 = frontPoint(u1, offset);
      // The back edge is the same curve moved back by depth. Its alpha of 0 fades the shadow from
      // the face toward the rear.
      Vec3 b0 = frontPoint(u0, offset - depth), b1 = frontPoint(u1, offset - depth);
      FxGeometry.quadShaded(fog, cam,
          f0.x, y, f0.z, COLD_SHADOW, 0.34f * a,
          f1.x, y, f1.z, COLD_SHADOW, 0.34f * a,
          b1.x, y, b1.z, COLD_SHADOW, 0.0f,
          b0.x, y, b0.z, COLD_SHADOW, 0.0f);
    }
  }

  /** Where the drift's geometry stands: under the target, along the storm's line. */
  private Vec3 driftFoot() {
    // The drift is anchored a little behind the target centre along the storm's line, at the same
    // 0.04 lift as the shadow.
    return new Vec3(targetCenter.x, groundY + 0.04, targetCenter.z).subtract(axis.scale(bodyW * 0.45));
  }

  /** THE DRIFT - the wall's work left lying: a long ridged snowbank under the target. */
  private void drawDrift(VertexConsumer fog, Vec3 cam, float t) {
    float g = driftGrown(t);
    if (g <= 0.02f) {
      return;
    }
    Vec3 foot = driftFoot();
    double crest = bodyW * (0.25 + 0.45 * g);
    double reach = bodyW * (0.9 + 1.4 * g);                   // how far the lying snow rolls back
    double half = bodyW * (0.7 + 0.7 * g);
    float a = 0.85f * g * fade;
    for (int i = 0; i < DRIFT_RIBS; i++) {
      double u0 = -1.0 + 2.0 * i / DRIFT_RIBS;
      double u1 = -1.0 + 2.0 * (i + 1) / DRIFT_RIBS;
      // A parabolic crest makes the ridge highest at mid-rank and zero at the ends. The ridge is
      // lifted only on the front edge; the back edge lies on the ground.
      double c0 = crest * (1 - u0 * u0), c1 = crest * (1 - u1 * u1);
      Vec3 a0 = foot.add(side.scale(u0 * half)), a1 = foot.add(side.scale(u1 * half));
      Vec3 b0 = a0.subtract(axis.scale(reach)), b1 = a1.subtract(axis.scale(reach));
      FxGeometry.quadShaded(fog, cam,
          b0.x, b0.y, b0.z, LYING_SLEET, 0.0f,
          b1.x, b1.y, b1.z, LYING_SLEET, 0.0f,
          a1.x, a1.y + c1, a1.z, LYING_SLEET, a,
          a0.x, a0.y + c0, a0.z, LYING_SLEET, a);
    }
  }
}
