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
 * Belch — the sac at the caster's lips swells with gathered gas; at the swell's
 * peak it is loosed as a burst of sour mist and a spray of chunks, and a short,
 * heavy tongue of breath licks forward. Where it reaches the foe it corrodes:
 * etch-pits bloom over the body and it reels. What is left spreads on the floor
 * as a lobed toxic pool that bubbles until it clears.
 *
 * <p>Nominal 52-tick reference, beat-scaled.
 */
final class BelchFx extends AbstractMoveFx {

  private static final int GAS = 0xFF8ACB1E;
  private static final int GAS_PALE = 0xFFD8F28C;
  private static final int BILE = 0xFF8C6A18;
  private static final int FRINGE = 0xFF9E45D6;
  private static final int CHUNK = 0xFF54401A;
  private static final int MURK = 0xFF2C2D0E;
  private static final int RIND = 0xFF6E7A18;

  private static final int NOMINAL = 52;
  private static final int SWELL_N = 18;
  private static final int HIT_N = 30;
  private static final int HIT_END_N = 40;
  private static final int POOL_TAIL_N = 2;

  private static final int VEINS = 5;
  private static final int VEIN_POINTS = 6;
  private static final int BILLOWS = 5;
  private static final int CONE_SIDES = 12;
  private static final int PITS = 9;
  private static final int POOL_LOBES = 11;
  private static final int POOL_COLUMNS = 3;
  private static final int MAX_CHUNKS = 14;
  private static final int CHUNK_LIFE = 34;
  private static final int CHUNK_SINK = 10;

  private static final float HALF_PI = (float) (Math.PI * 0.5);
  private static final Vec3 UP = new Vec3(0, 1, 0);

  private static final class Chunk {
    Vec3 pos;
    Vec3 prev;
    Vec3 vel;
    float size;
    long seed;
    double yaw, spin;
    int age;
    int restedAt;
    boolean resting;
  }

  private static final class Pit {
    double ang, heightFrac;
    float span;
    int born;
  }

  private final List<Chunk> chunks = new ArrayList<>();
  private final List<Pit> pits = new ArrayList<>();
  private final double[] veinAng = new double[VEINS];
  private final double[] veinSag = new double[VEINS];
  private final double[] lobe = new double[POOL_LOBES];

  private final int swellEnd, belchAt, hitAt, hitEnd, poolEnd, gloatAt, gloatEnd;
  private double floorY;
  private Vec3 muzzle;
  private float gust, pool;
  private boolean burped, corroded;

  BelchFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
    super(source, target, targetFallback, scale, durationTicks);
    this.floorY = targetBox.minY;
    this.muzzle = source;
    // With durationTicks equal to NOMINAL every beat() returns its nominal value. With 104 ticks
    // the swell ends at tick 36 instead of 18.
    this.swellEnd = beat(SWELL_N);
    this.belchAt = swellEnd; // the belch fires as soon as the swell peaks
    // Keeping hitAt at least 6 ticks past belchAt means front() never divides by zero, and the
    // tongue always has a few ticks to travel even at very short durations.
    this.hitAt = Math.max(belchAt + 6, beat(HIT_N));
    this.hitEnd = Math.max(hitAt + 6, beat(HIT_END_N));
    // poolEnd stays at least 4 ticks past hitEnd. That leaves room for both gloat notes and keeps
    // poolEnd - hitAt at 10 or more, which renderPits divides by.
    this.poolEnd = Math.max(hitEnd + 4, duration - beat(POOL_TAIL_N));
    // the gloat notes follow the hit and always land inside the pool's life
    this.gloatAt = Math.min(poolEnd - 2, hitEnd + Math.max(2, beat(2)));
    // Clamping to poolEnd - 1 keeps the second note after the first, because gloatAt is at most
    // poolEnd - 2.
    this.gloatEnd = Math.min(poolEnd - 1, gloatAt + Math.max(2, beat(3)));

    for (int i = 0; i < VEINS; i++) {
      // The veins are spread evenly around a circle, and each angle gets up to 0.4 rad of jitter
      // so the five ribbons don't look machine-placed.
      veinAng[i] = (2 * Math.PI / VEINS * i) + this.rnd.nextDouble() * 0.4;
      veinSag[i] = 0.25 + this.rnd.nextDouble() * 0.30;
    }
    for (int i = 0; i < POOL_LOBES; i++) {
      // Each pool lobe reaches 0.72 to 1.22 of poolRadius(), so the rim is uneven but never
      // collapses toward the centre.
      lobe[i] = 0.72 + this.rnd.nextDouble() * 0.50;
    }
  }

  private int beat(int nominal) {
    // nominal * duration is multiplied as ints before the float divide. The floor of 1 keeps
    // swellEnd nonzero, which swellAt divides by.
    return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
  }

  private static float c01(float t) {
    return t < 0 ? 0 : (t > 1 ? 1 : t);
  }

  /** Head height over the floor — the sac and wedge track the caster. */
  private double userHeight() {
    // The floor of 1.2 keeps a caster standing below or level with floorY from shrinking every
    // body-scale length to nothing.
    return Math.max(1.2, (source.y - floorY) + 0.4);
  }

  /**
   * The caster's stature for scale: half the head height, floored at 0.9. Every
   * body-scale length below uses this, not a flat constant.
   */
  private double userSpan() {
    return Math.max(0.9, userHeight() * 0.5);
  }

  /** The carried sac's centre: in FRONT of the face and lower on the torso. */
  private Vec3 belly() {
    // the drop scales with the stature, kept at least 0.5 above the floor where
    // possible and never less than 0.1 below the source, so the sac never centres
    // on the eye plane.
    double forward = userSpan() * 0.45;
    // The min takes the smaller of a stature-based drop and the room left above floorY + 0.5. The
    // max on the next line still forces at least 0.10 of drop, even when that pushes the sac lower
    // than the 0.5 margin.
    double drop = Math.min(userHeight() * 0.30, source.y - (floorY + 0.5));
    return source.add(dir.scale(forward)).subtract(0, Math.max(0.10, drop), 0);
  }

  /** Horizontal across-body axis (cheek line). */
  private Vec3 across() {
    Vec3 a = new Vec3(-dir.z, 0, dir.x);
    // If dir is vertical the cross product is zero-length, so fall back to the world X axis
    // instead of normalizing a zero vector.
    return a.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : a.normalize();
  }

  /** A pouch-face centre: side ∈ {±1}, at time t. */
  private Vec3 cheek(int side, float t) {
    float s = swellAt(t);
    // the pouch sits slightly ahead of the source and pushes outward as it distends
    return source.add(dir.scale(userSpan() * 0.05))
        .add(across().scale(side * userSpan() * (0.30 + 0.16 * s)))
        .subtract(0, userSpan() * 0.06, 0);
  }

  // ---------------- drivers ----------------

  /** Sac swell, easing in to 1 during the gather and crashing below 0 after the belch. */
  private float swellAt(float t) {
    // swellEnd is at least 1, so this divide is defined.
    if (t <= swellEnd) return c01(t / swellEnd);
    float deflate = c01((t - belchAt) / 8f);
    // The swell bottoms out at 1 - 1.28 = -0.28 eight ticks after the belch. Renderers use
    // abs(swell) for fade, so the sac shrinks past its rest size instead of vanishing.
    return 1f - deflate * 1.28f;
  }

  /** The tongue's reach, easing out from the belch to the hit. */
  private double front(float t) {
    if (t < belchAt) return 0;
    float k = c01((t - belchAt) / (hitAt - belchAt));
    // k * (2 - k) is an ease-out: at half the time the tongue is already 75% of the way there.
    k = k * (2f - k);
    // At the hit the reach is 0.40 past the muzzle plus the gap to the foe's surface plus 0.9 of
    // its box size, so the tongue runs into the body.
    return 0.40 + (surfaceDist + targetBox.getSize() * 0.9) * k;
  }

  /** Muzzle/tongue cone radius — wide enough that the fill still reads at the foe. */
  private float coneRadius(float t) {
    return (float) (userSpan() * 0.42 + front(t) * 0.28);
  }

  /**
   * The tongue's tip, held high enough above the floor that the cone never
   * digs into it.
   */
  private Vec3 wedgeTip(float t) {
    Vec3 natural = muzzle.add(dir.scale(front(t)));
    double cone = coneRadius(t);
    // Only y is lifted: the tip keeps its horizontal reach but rides high enough that three
    // quarters of the cone radius plus 0.10 clears the floor.
    return new Vec3(natural.x, Math.max(natural.y, floorY + cone * 0.75 + 0.10), natural.z);
  }

  /**
   * Far-cap radius — no wider than the tip's height over the floor, but never
   * thinner than a fifth of the caster's span.
   */
  private float wedgeEndRadius(float t) {
    float wide = (float) (userSpan() * 0.20);
    // Capping the radius by the tip's height over the floor keeps the far cap out of the ground.
    // The outer max lets the span floor win when the tip is very low.
    return (float) Math.max(wide, Math.min(coneRadius(t), wedgeTip(t).y - floorY - 0.05));
  }

  private float poolRadius() {
    // The size scales with pool, which ramps from 0 to 1 after hitEnd, so the pool spreads rather
    // than popping in.
    return (float) (targetBox.getSize() * 1.15 + userSpan() * 0.60) * pool;
  }

  // ---------------- ticking ----------------

  @Override
  protected void onTick() {
    // floorY only ever moves down, so a foe that hops doesn't lift the pool and chunk landing
    // height.
    floorY = Math.min(floorY, targetBox.minY);
    // Each tick the gust keeps 90% of its strength, so after 10 ticks about 35% of a belch or
    // contact kick is left.
    gust *= 0.90f;
    advanceChunks();

    // The gather phase returns early, so everything below starts on the first tick past swellEnd.
    if (age <= swellEnd) {
      // --- gather: bilious gasses toward the mouth; the belly swells and STRAINS ---
      float g = c01((float) age / swellEnd);
      gatherSelf(0.4f + g * 0.6f);
      if (age == 1) {
        sound(source, SoundEvents.SLIME_SQUISH, 0.85f, 0.40f);
        sound(source, SoundEvents.BREWING_STAND_BREW, 0.80f, 0.50f);
        // a low wet slide from the belly as the wind-up begins
        sound(belly(), SoundEvents.HONEY_BLOCK_SLIDE, 0.70f, 0.40f);
      }
      // a drone from the belly, re-emitted so it follows the swell and climbs as the pressure mounts
      if (age % 3 == 0) {
        sound(belly(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.50f, 0.55f + g * 1.1f);
      }
      // gas bubbling up inside the belly, rising in pitch with the swell
      if (age % 4 == 0) {
        sound(belly(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.40f, 0.60f + g * 0.5f);
      }
      // gas motes strung between the belly and either cheek, drifting upward
      for (int m = 0; m < 2; m++) {
        double frac = rnd.nextDouble();
        // The mote lies at a random point on the line from the belly to a randomly chosen cheek,
        // so the gas reads as a strand between the two.
        Vec3 carry = belly().lerp(cheek(rnd.nextBoolean() ? 1 : -1, age), frac).add(jitter(0.12));
        mote(carry,
            dir.scale(0.01).add(0, 0.05 + rnd.nextDouble() * 0.04, 0),
            9, 0.05f * scale, GAS, GAS_PALE, -0.003f, 0.95f);
      }
      // a haze mists off the straining sac, thickening toward the belch
      if (age % 3 == 0) {
        puff(source.add(dir.scale(userSpan() * 0.35)).add(jitter(0.18)),
            dir.scale(0.02).add(0, -0.01, 0),
            18 + rnd.nextInt(8), 0.20f, 0.025f, MURK, 0.20f * g);
      }
      // the caster's strain rocks the frame — a faint trauma that climbs to the belch
      traumaNear(0.05f * g, 20);
      return;
    }

    // This block runs exactly once, on the first tick after the gather. It moves the muzzle
    // forward and fires the one-time burst.
    if (!burped) {
      // --- BELCH: the burp, the burst of mist, and the chunk spray ---
      burped = true;
      gust = 1f;
      // The muzzle is fixed here, so the tongue and chunks set off from where the mouth was at the
      // belch even if the source moves later.
      muzzle = source.add(dir.scale(userSpan() * 0.18));
      thrustSelf(0f);
      // the burp, a low drone beneath it and a wet slap
      sound(muzzle, SoundEvents.PLAYER_BURP, 1.0f, 0.50f);
      sound(muzzle, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.70f, 0.50f);
      sound(muzzle, SoundEvents.SLIME_BLOCK_BREAK, 0.90f, 0.45f);
      traumaNear(0.34f, 26);
      // throwChunks must come after the muzzle is set, since it spawns chunks around the muzzle.
      throwChunks();
      // the burst of sour gas rolling out ahead of the tongue
      for (int g = 0; g < 16; g++) {
        Vec3 openR = aroundAim(rnd.nextDouble() * Math.PI * 2);
        mote(muzzle.add(openR.scale(userSpan() * 0.25)),
            dir.scale(0.34 + rnd.nextDouble() * 0.22).add(openR.scale(0.09)),
            12 + rnd.nextInt(8), 0.07f * scale, rnd.nextInt(4) == 0 ? FRINGE : GAS_PALE, GAS,
            0.004f, 0.96f);
      }
    }

    if (age < hitAt) {
      // the TONGUE: a thick sour breath that BILLOWS forward
      braceSelf(0.9f);
      if (age % 2 == 0) {
        double along = front(age) * 0.5;
        Vec3 under = muzzle.add(dir.scale(along));
        sound(under, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.35f, 0.45f + rnd.nextFloat() * 0.20f);
      }
      // the billow RIDES the tongue out, so the gout reads as a chasing surge, not a parked blob.
      if (age % 3 == 0) {
        sound(muzzle.add(dir.scale(front(age) * 0.7)), SoundEvents.SLIME_SQUISH, 0.5f, 0.45f);
      }
      for (int q = 0; q < 3; q++) {
        double u = rnd.nextDouble();
        Vec3 ax = dir.scale(front(age) * u);
        Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
            .scale(coneRadius((float) (belchAt + u * (hitAt - belchAt)))
                * (0.6 + rnd.nextDouble() * 0.5));
        mote(muzzle.add(ax).add(out), dir.scale(0.16).add(out.normalize().scale(0.05)),
            10 + rnd.nextInt(6), 0.06f * scale, GAS_PALE, GAS, 0.004f, 0.96f);
      }
      if (age % 2 == 0) {
        double u = rnd.nextDouble();
        Vec3 bulge = muzzle.add(dir.scale(front(age) * u)).add(jitter(0.5));
        puff(bulge, dir.scale(0.10).add(0, -0.02, 0), 24 + rnd.nextInt(10), 0.40f, 0.06f, MURK, 0.32f);
      }
      return;
    }

    // The first tick at or after hitAt triggers contact once. The continuous corrosion below also
    // runs on that same tick.
    if (!corroded) {
      // --- CONTACT: the breath strikes and spreads across the foe ---
      corroded = true;
      gust = 1f;
      strikeTarget(1.6f, AbstractMoveFx.React.WOOZY);
      traumaNear(0.85f, 34);
      sound(impactPoint, SoundEvents.SPLASH_POTION_BREAK, 1.0f, 0.55f);
      sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 0.80f);
      sound(impactPoint, SoundEvents.SLIME_ATTACK, 0.90f, 0.45f);
      sound(impactPoint, SoundEvents.FIRE_EXTINGUISH, 0.80f, 1.5f);
      // the wound itself, dealt at the MOMENT of contact, spray splashed across the whole body
      for (int k = 0; k < 30; k++) {
        Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
        mote(onTargetBody(), out.scale(0.20 + rnd.nextDouble() * 0.30)
                .add(0, 0.06, 0),
            16 + rnd.nextInt(10), 0.07f * scale, rnd.nextInt(5) == 0 ? FRINGE : GAS_PALE, BILE,
            0.012f, 0.95f);
      }
      // CORROSION: the foe is wrapped in steaming acid
      for (int low = 0; low < 10; low++) {
        puff(targetCenter.add(jitter(targetBox.getSize() * 0.6)),
            jitter(0.04).add(0, -0.015, 0), 28 + rnd.nextInt(12), 0.44f, 0.055f, MURK, 0.34f);
      }
    }

    if (age < hitEnd) {
      // --- CONTINUOUS CORROSION: steaming seethes, etch-pits bloom over the body ---
      pressTarget(0.8f);
      // At most one pit is added per tick, so all nine appear over nine ticks unless hitEnd comes
      // sooner.
      if (pits.size() < PITS) {
        Pit p = new Pit();
        p.ang = rnd.nextDouble() * Math.PI * 2;
        p.heightFrac = 0.20 + rnd.nextDouble() * 0.60;
        // Pit size follows the wider horizontal side of the foe's box, giving 10% to 24% of it.
        double room = Math.max(targetBox.getXsize(), targetBox.getZsize());
        p.span = (float) ((0.10 + rnd.nextDouble() * 0.14) * room);
        p.born = age;
        pits.add(p);
        sound(impactPoint, SoundEvents.LAVA_POP, 0.5f, 0.7f + rnd.nextFloat() * 0.5f);
      }
      if (age % 3 == 0) {
        mote(onTargetBody(), new Vec3(0, -0.03, 0).add(jitter(0.03)),
            14, 0.055f * scale, GAS, BILE, 0.008f, 0.96f);
      }
      // a steady seething while the foe corrodes
      if (age % 4 == 0) {
        sound(targetCenter, SoundEvents.SLIME_SQUISH, 0.45f, 0.6f + rnd.nextFloat() * 0.3f);
      }
    }

    if (age >= hitEnd) {
      // The pool gains 0.10 per tick and reaches full size 10 ticks after hitEnd.
      pool = Math.min(1f, pool + 0.10f);
      if (age == hitEnd) {
        swaySelf(2, 11f);
        // the pool hits the floor with a wet slap
        sound(ground(), SoundEvents.HONEY_BLOCK_SLIDE, 0.80f, 0.40f);
        sound(ground(), SoundEvents.SLIME_BLOCK_FALL, 0.70f, 0.50f);
      }
      // gloat is placed after the payoff beats, so the tie lands when the reel/pool are already alive
      if (age == gloatAt) {
        sound(source, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASS.value(), 0.55f, 1.25f);
      }
      if (age == gloatEnd) {
        sound(source, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BIT.value(), 0.50f, 1.70f);
      }
      // the pool SEETHES only while it still has to hold (through poolEnd), so it CLEARS on the beat
      if (age < poolEnd && age % 4 == 0) {
        double a = rnd.nextDouble() * Math.PI * 2;
        // The square root of a uniform draw spreads the bubbles evenly over the disc's area rather
        // than bunching them at the centre.
        double r = Math.sqrt(rnd.nextDouble()) * poolRadius();
        Vec3 bubbleAt = new Vec3(ground().x + Math.cos(a) * r, floorY + 0.10,
            ground().z + Math.sin(a) * r);
        // a vapour wisp rolling up off the pool, with a gas mote rising above it
        puff(bubbleAt, new Vec3(0, 0.022, 0).add(jitter(0.012)),
            30 + rnd.nextInt(12), 0.34f, 0.04f, MURK, 0.24f);
        mote(bubbleAt.add(0, 0.12, 0),
            new Vec3(0, 0.035, 0).add(jitter(0.015)),
            18, 0.045f * scale, GAS, GAS_PALE, -0.002f, 0.97f);
      }
      // periodic sour bubbling underfoot
      if (age % 7 == 0) {
        sound(ground(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.35f, 0.5f + rnd.nextFloat() * 0.3f);
      }
    }
  }

  private void throwChunks() {
    for (int i = 0; i < MAX_CHUNKS; i++) {
      Chunk ch = new Chunk();
      Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.10 + rnd.nextDouble() * 0.16);
      ch.pos = muzzle.add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(userSpan() * 0.20));
      ch.prev = ch.pos;
      // they LOB forward with a small outward scatter and an upward heave; gravity does the rest
      ch.vel = dir.scale(0.34 + rnd.nextDouble() * 0.30).add(out)
          .add(0, 0.06 + rnd.nextDouble() * 0.10, 0);
      ch.size = (float) (0.09 + rnd.nextDouble() * 0.09) * scale;
      ch.seed = rnd.nextLong();
      ch.yaw = rnd.nextDouble() * Math.PI * 2;
      ch.spin = (rnd.nextDouble() - 0.5) * 0.55;
      chunks.add(ch);
    }
  }

  private void advanceChunks() {
    Iterator<Chunk> it = chunks.iterator();
    while (it.hasNext()) {
      Chunk ch = it.next();
      ch.prev = ch.pos;
      if (!ch.resting) {
        // Gravity is 0.045 per tick, then 1.5% drag. The order matters: drag also scales this
        // tick's gravity.
        ch.vel = ch.vel.add(0, -0.045, 0).scale(0.985);
        ch.pos = ch.pos.add(ch.vel);
        ch.yaw += ch.spin;
        // The chunk rests once its centre is within its own size of the floor. It is snapped there
        // so it sits on the floor instead of sinking.
        if (ch.pos.y <= floorY + ch.size) {
          ch.pos = new Vec3(ch.pos.x, floorY + ch.size, ch.pos.z);
          ch.resting = true;
          // restedAt records the age at landing, which the sink fade in renderDark counts from.
          ch.restedAt = ch.age;
          ch.vel = Vec3.ZERO;
          ch.spin *= 0.30;
          sound(ch.pos, SoundEvents.SLIME_SQUISH, 0.3f, 0.8f + rnd.nextFloat() * 0.5f);
        }
      }
      // Age advances whether or not the chunk is resting, so every chunk is removed CHUNK_LIFE
      // ticks after the belch.
      if (++ch.age >= CHUNK_LIFE) it.remove();
    }
  }

  // ---------------- lit rendering ----------------

  @Override
  protected void renderCore(
      VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    if (dying) return;
    renderSac(buffer, cam, camLeft, camUp, t);
    renderWedgeLight(buffer, cam, camLeft, camUp, t);
    renderPits(buffer, cam, camLeft, camUp, t);
    renderPoolRim(buffer, cam, camLeft, camUp, t);
  }

  /**
   * The sac: two nested up-lit sphere bands, acid veins drawn as camera-facing
   * ribbons from the belly to the cheeks, and a swelling pouch at each cheek.
   */
  private void renderSac(
      VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    float swell = swellAt(t);
    // The sac stays fully visible until the belch, then fades out over 10 ticks so
    // the hit/pool tail renders clean.
    float awayFade = (t <= belchAt) ? 1f : Math.max(0f, 1f - (t - belchAt) / 10f);
    if (awayFade <= 0.001f) return;
    float fade = Math.abs(swell) * awayFade;
    Vec3 sac = belly();
    float r = (float) (userSpan() * (0.55 + 0.45 * swell));
    // These skip thresholds keep degenerate near-zero spheres from being drawn.
    if (r > 0.05f) {
      FxGeometry.sphereBand(buffer, cam, sac, UP, r, -HALF_PI, HALF_PI, 3, 12,
          BILE, GAS, 0.16f * fade * this.fade, 0.30f * fade * this.fade);
      FxGeometry.sphereBand(buffer, cam, sac, UP, r * 0.45f, -HALF_PI, HALF_PI, 2, 10,
          GAS, GAS_PALE, 0.42f * fade * this.fade, 0.55f * fade * this.fade);
    }
    // acid VEINS: ribbons strung from the belly out to the cheeks, sagging as they go.
    Vec3 ax = across();
    for (int v = 0; v < VEINS; v++) {
      // The veins alternate between the two cheeks: three go to one side and two to the other.
      Vec3 to = cheek(v % 2 == 0 ? 1 : -1, t);
      Vec3 bow = ax.scale(Math.cos(veinAng[v]) * userSpan() * 0.35)
          .add(dir.scale(Math.sin(veinAng[v]) * userSpan() * 0.22));
      Vec3[] pts = new Vec3[VEIN_POINTS];
      for (int k = 0; k < VEIN_POINTS; k++) {
        double u = (double) k / (VEIN_POINTS - 1);
        // sin(u * PI) is 0 at both ends, so the bow and droop leave each vein pinned at the belly
        // and the cheek.
        double arc = Math.sin(u * Math.PI);
        pts[k] = sac.lerp(to, u).add(bow.scale(arc * veinSag[v]))
            .subtract(0, arc * userSpan() * 0.10, 0);
      }
      FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
          (float) (userSpan() * 0.09 * fade), 0.015f * scale,
          BILE, GAS_PALE, 0.55f * fade * this.fade, 0.85f * fade * this.fade);
    }
    // a swelling pouch at each cheek
    for (int s = -1; s <= 1; s += 2) {
      Vec3 nub = cheek(s, t);
      float nr = (float) (userSpan() * (0.10 + 0.16 * swell));
      // Even at the lowest swell of -0.28 the pouch radius is about 0.055 of the span. With the
      // minimum span of 0.9 that is about 0.05, so this skip is reached only if swell falls
      // further.
      if (nr <= 0.03f) continue;
      FxGeometry.sphereBand(buffer, cam, nub, ax, nr, -HALF_PI, HALF_PI, 2, 10,
          GAS, GAS_PALE, 0.55f * fade * this.fade, 0.80f * fade * this.fade);
    }
  }

  /**
   * The tongue of breath: a wide, heavy double light cone with a bright core
   * and rim, shimmer bands rolling along it, and a gust ring at the near end.
   */
  private void renderWedgeLight(
      VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    if (!burped) return;
    double reach = front(t);
    if (reach < 0.2) return;
    float fade = t < hitEnd ? 1f : Math.max(0f, 1f - (t - hitEnd) / 10f);
    if (fade <= 0.02f) return;
    Vec3 nearEnd = muzzle;
    Vec3 farEnd = wedgeTip(t);
    float farR = wedgeEndRadius(t);
    FxGeometry.cylinder(buffer, cam, nearEnd, farEnd,
        (float) (userSpan() * 0.40), farR, CONE_SIDES, BILE, GAS,
        0.18f * fade * this.fade, 0.10f * fade * this.fade);
    FxGeometry.cylinder(buffer, cam, nearEnd, farEnd,
        (float) (userSpan() * 0.20), farR * 0.55f, CONE_SIDES, GAS, GAS_PALE,
        0.38f * fade * this.fade, 0.16f * fade * this.fade);
    // the frontier disc where the breath ends
    FxGeometry.disc(buffer, cam, farEnd, dir, farR * 1.05f, 18,
        GAS_PALE, GAS, 0.32f * fade * this.fade, 0.0f);
    // a camera-facing ring at the mouth that widens and fades with the gust
    MoveFxDraw.camRing(buffer, cam, camLeft, camUp,
        muzzle.add(dir.scale(userSpan() * 0.20)),
        (float) (userSpan() * (0.5 + gust * 0.9)), 0.16f * scale, FRINGE,
        0.55f * gust * this.fade, 24);
    // rolling shimmer bands along the cone
    for (int b = 0; b < 5; b++) {
      // Each band travels the full cone in 20 ticks, and the five bands are offset by a fifth of
      // that.
      double u = (t * 0.05 + b / 5.0) % 1.0;
      Vec3 bandCentre = nearEnd.lerp(farEnd, u);
      // The band radius is interpolated between the near radius and the far radius at the same
      // fraction as its position.
      float local = (float) (userSpan() * 0.40) + (farR - (float) (userSpan() * 0.40)) * (float) u;
      FxGeometry.cylinder(buffer, cam,
          bandCentre.subtract(dir.scale(local * 0.14)), bandCentre.add(dir.scale(local * 0.14)),
          local * 1.12f, local * 1.12f, CONE_SIDES, GAS_PALE, GAS,
          0.28f * fade * this.fade, 0.10f * fade * this.fade);
    }
  }

  /** Etch-pits: growing corroded discs on the foe's body, each with a rim ring. */
  private void renderPits(
      VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    if (pits.isEmpty()) return;
    double wrap = 0.5 * Math.max(targetBox.getXsize(), targetBox.getZsize()) + 0.06;
    for (Pit pit : pits) {
      float rise = c01((t - pit.born) / 8f);
      if (rise <= 0) continue;
      // Each pit fades over poolEnd - hitAt ticks from its own birth, so later pits outlast
      // earlier ones.
      float fade = Math.max(0f, 1f - (t - pit.born) / (poolEnd - hitAt));
      if (fade <= 0.02f) continue;
      Vec3 radial = new Vec3(Math.cos(pit.ang), 0, Math.sin(pit.ang));
      Vec3 at = new Vec3(
          targetCenter.x + radial.x * wrap,
          targetBox.minY + pit.heightFrac * targetBox.getYsize(),
          targetCenter.z + radial.z * wrap);
      float span = pit.span * (0.45f + 0.55f * rise);
      FxGeometry.disc(buffer, cam, at.add(radial.scale(0.04)), radial, span, 12,
          BILE, GAS, 0.55f * fade * this.fade, 0.10f * fade * this.fade);
      MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at.add(radial.scale(0.06)),
          span * 1.15f, 0.05f * scale, GAS_PALE, 0.7f * fade * this.fade, 14);
    }
  }

  /** The pool's lit surface: a lobed rim ring and a few swaying tendrils. */
  private void renderPoolRim(
      VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    if (pool <= 0.03f) return;
    float reach = poolRadius();
    if (reach <= 0.1f) return;
    Vec3 centre = new Vec3(ground().x, floorY + 0.06, ground().z);
    for (int k = 0; k < POOL_LOBES; k++) {
      double a0 = 2 * Math.PI / POOL_LOBES * k;
      double a1 = 2 * Math.PI / POOL_LOBES * (k + 1);
      FxGeometry.ringArc(buffer, cam, centre.x, centre.y, centre.z,
          (float) (reach * lobe[k]), 0.22f * scale, a0, a1,
          GAS_PALE, 0.5f * pool * fade, 3);
    }
    // a few tendrils sway out over the pool
    for (int k = 0; k < POOL_COLUMNS; k++) {
      // The tendril roots circle slowly, turning at 0.012 rad per tick.
      double a = 2 * Math.PI / POOL_COLUMNS * k + t * 0.012;
      Vec3 root = MoveFxDraw.onFlatRing(centre, reach * 0.55f, a);
      FxGeometry.tendril(buffer, cam, camLeft, camUp, root.x, root.y, root.z,
          (float) (userSpan() * 1.20), 0.14f * scale, (float) (t * 0.13 + k * 2.1), 0.05f * scale,
          GAS, GAS_PALE, 0.28f * pool * fade, 5);
    }
  }

  // ---------------- dark pass ----------------

  @Override
  protected void renderDark(
      VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    if (dying) return;

    // the tongue IS dense fog opaque acid-vapour
    if (burped) {
      double reach = front(t);
      float fade = t < hitEnd ? 1f : Math.max(0f, 1f - (t - hitEnd) / 9f);
      if (reach > 0.2 && fade > 0.02f) {
        Vec3 fogTip = wedgeTip(t);
        float farR = wedgeEndRadius(t) * 0.9f;
        FxGeometry.cylinder(fog, cam, muzzle, fogTip,
            (float) (userSpan() * 0.34), farR, 12, MURK, RIND,
            0.78f * fade * this.fade, 0.30f * fade * this.fade);
        for (int s = 0; s < 5; s++) {
          double u = (t * 0.05 + s / 5.0) % 1.0;
          Vec3 swell = muzzle.lerp(fogTip, u);
          float local = (float) (userSpan() * 0.34 + (farR - userSpan() * 0.34) * u);
          FxGeometry.sphereBand(fog, cam, swell, dir, local * 0.95f, -HALF_PI, HALF_PI, 2, 9,
              MURK, RIND, 0.55f * fade * this.fade, 0.28f * fade * this.fade);
        }
      }
    }

    // the chunks and the pool are dense → opaque
    double pt = Math.max(0, Math.min(1, t - age));
    for (Chunk ch : chunks) {
        // a live chunk holds, then FADES quickly in its last 8 ticks so it can't lodge on screen.
        float cfade = 1f - Math.max(0f, (ch.age - (CHUNK_LIFE - 8)) / 8f);
        // a landed chunk SINKS into the floor over ~10 ticks, so disposal isn't a pop.
        float subsid = ch.resting ? Math.max(0f, 1f - (ch.age - ch.restedAt) / (float) CHUNK_SINK) : 1f;
        if (cfade <= 0.02f || subsid <= 0.02f) continue;
      // settled chunks sink into the floor and flatten as they dissolve
      Vec3 at = ch.prev.lerp(ch.pos, pt).subtract(0, ch.size * (1f - subsid), 0);
      FxGeometry.boulder(fog, cam, at, ch.size, ch.size * 0.72f * subsid, ch.size * 0.88f, 0.40f,
          ch.seed, ch.yaw + ch.spin * pt, CHUNK, MURK, 0.90f * cfade * subsid * fade);
    }
    if (pool > 0.03f) {
      lobedPool(fog, cam, new Vec3(ground().x, floorY + 0.04, ground().z),
          poolRadius(), 0.82f * pool * fade);
    }
  }

  /**
   * The pool's dense silhouette as a lobed fan from the centre, darker at the
   * middle and lighter at the lobed edge.
   */
  private void lobedPool(
      VertexConsumer fog, Vec3 cam, Vec3 centre, float radius, float alpha) {
    if (radius <= 0.05f) return;
    for (int k = 0; k < POOL_LOBES; k++) {
      double a0 = 2 * Math.PI / POOL_LOBES * k;
      double a1 = 2 * Math.PI / POOL_LOBES * (k + 1);
      double r0 = radius * lobe[k];
      // The modulo wraps the last lobe back to the first so the fan closes.
      double r1 = radius * lobe[(k + 1) % POOL_LOBES];
      Vec3 p0 = centre.add(Math.cos(a0) * r0, 0, Math.sin(a0) * r0);
      Vec3 p1 = centre.add(Math.cos(a1) * r1, 0, Math.sin(a1) * r1);
      // The centre is passed twice, so each quad is really a triangle from the centre out to the
      // two lobe points.
      FxGeometry.quadShaded(fog, cam,
          centre.x, centre.y, centre.z, MURK, alpha,
          p0.x, p0.y, p0.z, RIND, alpha * 0.55f,
          p1.x, p1.y, p1.z, RIND, alpha * 0.55f,
          centre.x, centre.y, centre.z, MURK, alpha);
    }
  }
}
