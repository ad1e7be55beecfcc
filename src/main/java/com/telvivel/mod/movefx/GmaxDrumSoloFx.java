/*
 * Stages a timed drum-solo effect and drives it one tick at a time. The constructor fixes a
 * horizontal axis from the source toward the target and places the drum on it. onTick advances
 * leaves and waves, then fires beats at fixed ticks: each beat pushes a Wave and resets headGlow.
 * advanceWaves measures each wave's radius against the drum-to-target distance and strikes the
 * target once per wave. At tick 57 burstRoots builds the root ring and knocks the target down. The
 * render methods read the same lists, flags and timing helpers with a fractional tick t, so they
 * draw between updates.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Drum-solo move: a bark drum rises out of the ground between the user and the
 * target. Every strike on it sends a shockwave across the field that jolts the
 * target and shakes leaves off it. The finale throws up a ring of roots around
 * the target and <b>knocks it down</b>.
 */
final class GmaxDrumSoloFx extends AbstractMoveFx {

  // ── palette ──
  private static final int BARK       = 0xFF6B4A2A;
  /**
   * Colours are packed ARGB ints with full alpha; every draw call scales opacity through its own
   * alpha arguments and fade.
   */
  private static final int BARK_DARK  = 0xFF3A2614;
  private static final int DRUM_HEAD  = 0xFFC9A468;
  private static final int ROOT       = 0xFF5A3F22;
  private static final int ROOT_TIP   = 0xFF8A6A3A;
  private static final int WAVE       = 0xFF7FE05A;
  private static final int LIME       = 0xFFC6F86A;    // strike glints
  private static final int LEAF       = 0xFF4FBF3A;
  private static final int LEAF_DARK  = 0xFF23621C;
  private static final int GOLD_LEAF  = 0xFFE9C95E;
  private static final int SOIL       = 0xFF3A2C1E;

  // ── timing (ticks) ──
  /** Beat ticks: the gaps shrink as the rhythm speeds up. */
  private static final int[] BEATS = {10, 20, 28, 34, 39, 43, 46, 49};
  /**
   * The third finale strike lands on DOME_TICK, so the last hit and the dome shockwave start on
   * the same tick.
   */
  private static final int[] FINALE_BEATS = {50, 53, 56};
  /** Ticks for the drum to rise out of the ground. */
  private static final int RISE_TICKS = 10;
  /** Tick of the dome shockwave; the roots burst one tick later. */
  private static final int DOME_TICK = 56;
  private static final int ROOT_TICK = 57;
  /**
   * Ticks the roots take to grow to full length; renderRoots divides elapsed time by this.
   */
  private static final int ROOT_GROW = 5;
  /**
   * Tick the roots start sinking; with ROOT_SINK of 18 they are gone by tick 84.
   */
  private static final int ROOT_SETTLE = 66;
  /** Ticks the roots take to sink back after settling. */
  private static final int ROOT_SINK = 18;
  /**
   * risen() lowers the drum from tick 74 and has it fully underground at tick 86 (SINK_START +
   * SINK_TICKS).
   */
  private static final int SINK_START = 74;
  private static final int SINK_TICKS = 12;
  /** Lifetime of the dome shockwave. */
  private static final int DOME_TICKS = 14;
  // ── shockwaves travelling over the ground ──
  private static final float DOME_SPEED = 1.9F;    // blocks per tick
  /**
   * Speed of the ground rings; at 1.15 blocks per tick a wave needs five whole ticks to cover 5
   * blocks to the target.
   */
  private static final float WAVE_SPEED = 1.15F;
  /**
   * ARC_SPEED widens the rising arcs each tick, and ARC_CLIMB lifts their centre above the drum
   * head.
   */
  private static final float ARC_SPEED = 0.9F;
  private static final float ARC_CLIMB = 0.35F;
  /**
   * beat() trims the oldest waves past this cap, but the closing ring is added without trimming.
   */
  private static final int MAX_WAVES = 8;
  /**
   * shakeLeaves stops adding leaves once the list holds this many.
   */
  private static final int MAX_LEAVES = 40;

  // ── roots ──
  private static final int ROOTS = 12;
  /**
   * Sample points per root ribbon; rootPoints divides by ROOT_POINTS - 1, so it must stay at least
   * 2.
   */
  private static final int ROOT_POINTS = 10;
  /**
   * Polygon sides used for the drum cylinder, head disc and rim rings.
   */
  private static final int RIM_SIDES = 18;

  /**
   * Radius and alpha of the star burst drawn on the crown of the strike cone.
   */
  private static final float GLINT_R = 0.28F;
  private static final float GLINT_A = 0.28F;

  /**
   * born is the tick of the strike and power scales ring width and alpha. struck latches so a wave
   * hits the target at most once.
   */
  private static final class Wave {
    int born;
    float power;
    boolean struck;
  }

  /**
   * angle is radians around the target centre and reach is the horizontal distance of the root's
   * foot. lean is how far the root curls inward, and phase offsets its sideways twist.
   */
  private static final class Root {
    double angle;
    double reach;
    double lean;
    double phase;
    float height;
    float width;
  }

  /**
   * prev holds the position before the latest tick, so renderLeaves can interpolate to the partial
   * tick.
   */
  private static final class ShakenLeaf {
    Vec3 pos, prev;
    Vec3 vel;
    double sway, swayPhase;
    int age, life;
    float size;
  }

  /**
   * These lists are filled and pruned in onTick and only read by the render methods.
   */
  private final List<Wave> waves = new ArrayList<>();
  private final List<Root> roots = new ArrayList<>();
  private final List<ShakenLeaf> leaves = new ArrayList<>();

  /** Ground axis from the source toward the target; lateral is perpendicular. */
  private final Vec3 axis;
  /**
   * lateral is axis turned 90 degrees in the horizontal plane; leaves drift and roots twist along
   * it.
   */
  private final Vec3 lateral;
  /**
   * drumBase is the ground-level centre of the drum; the wave rings and the dome are centred here.
   */
  private final Vec3 drumBase;
  /**
   * fieldLength is the horizontal source-to-target distance, floored at 6 blocks.
   */
  private final double fieldLength;
  private final double groundY;
  private final float drumRadius;   // horizontal radius of the drum
  private final float drumHeight;
  private final int lastRing;       // tick of the closing ring
  private float headGlow;           // flash on the drum head after a strike, decays each tick
  /**
   * Stays -1 until the dome fires at DOME_TICK; renderDome draws nothing while it is negative.
   */
  private int domeBorn = -1;
  /**
   * Stays -1 until burstRoots runs; renderRoots checks it before drawing.
   */
  private int rootsBorn = -1;
  /**
   * Set by burstRoots, so the root burst and knockdown happen only once.
   */
  private boolean thrown;

  GmaxDrumSoloFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
    super(source, target, targetFallback, scale, durationTicks);
    // The source's x and z at the target's floor height, so the axis stays level even if source
    // and target differ in height.
    Vec3 feet = new Vec3(source.x, targetBox.minY, source.z);
    Vec3 run = ground().subtract(feet);
    Vec3 flat = new Vec3(run.x, 0, run.z);
    // When the target point is horizontally on top of the source (squared length under 1e-6), the
    // axis falls back to +x instead of normalising a zero vector.
    this.axis = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
    this.lateral = new Vec3(-axis.z, 0, axis.x);
    this.fieldLength = Math.max(6.0, flat.length());
    this.groundY = targetBox.minY;
    // At least three blocks, wider for large targets.
    this.drumRadius = (float) Math.max(3.0, targetBox.getXsize() * 0.6);
    this.drumHeight = drumRadius * 0.9F;
    // Place the drum out along the axis, clear of the source and short of the target.
    double near = drumRadius + Math.max(2.0, targetBox.getXsize() * 0.6) + 0.6;
    // With fieldLength 20, far = max(5.6, 20 * 0.45 - 3) = 6; on a short field far collapses to
    // near.
    double far = Math.max(near, fieldLength * 0.45 - drumRadius);
    // Continuing the example, the distance is min(max(5.6, 3 * 1.5 + 1.6), 6) = min(6.1, 6) = 6
    // blocks along the axis.
    this.drumBase = feet.add(axis.scale(Math.min(Math.max(near, drumRadius * 1.5 + 1.6), far)));
    // The closing ring is timed from the end of the move, e.g. duration 100 gives tick 90.
    this.lastRing = duration - 10;
  }

  /**
   * Returns 0..1: up ramps over the first 10 ticks and down ramps from tick 74 to 86. For example,
   * t = 5 gives 0.5 and t = 80 gives 1 * (1 - 0.5) = 0.5.
   */
  private float risen(float t) {
    float up = Math.max(0, Math.min(1, t / (float) RISE_TICKS));
    float down = Math.max(0, Math.min(1, (t - SINK_START) / (float) SINK_TICKS));
    return up * (1 - down);
  }

  /** Bottom of the drum; it rises out of the ground and later sinks back. */
  private Vec3 drumFoot(float t) {
    // At risen 0 the foot sits drumHeight below the ground, so the whole drum is buried and its
    // top is flush with drumBase.
    return drumBase.subtract(0, drumHeight * (1 - risen(t)), 0);
  }

  /** Top of the visible stump — head-glow plane. */
  private Vec3 drumTop(float t) {
    return drumFoot(t).add(0, drumHeight + 0.02, 0);
  }

  /**
   * Horizontal distance from the drum to the target centre, less half the target's width, floored
   * at 1. Waves must travel this far before they strike.
   */
  private double drumToTarget() {
    return Math.max(1.0, new Vec3(targetCenter.x - drumBase.x, 0,
            targetCenter.z - drumBase.z).length() - targetBox.getXsize() * 0.5);
  }

  private double fieldReach() {
    // Rings run 12 blocks past the field so they fade out beyond the target instead of stopping at
    // it.
    return fieldLength + 12.0;
  }

  private float domeRadius(float t) {
    // Example: 5 ticks after domeBorn the radius is 9.5, capped at fieldReach.
    return (float) Math.min(fieldReach(), (t - domeBorn) * DOME_SPEED);
  }

  /**
   * Fills out with points from the root's foot on the ring toward its tip. grown below 1 shortens
   * the sampled span, so a root grows along its own curve. Height follows sin(s * 0.62π), which
   * peaks before s = 1 so the tip droops. lean * s² pulls the tip inward toward the target centre,
   * and a sine twist sways it along lateral.
   */
  private void rootPoints(Root r, float grown, Vec3[] out) {
    Vec3 foot = new Vec3(targetCenter.x, groundY, targetCenter.z)
            .add(Math.cos(r.angle) * r.reach, 0, Math.sin(r.angle) * r.reach);
    Vec3 inward = new Vec3(-Math.cos(r.angle), 0, -Math.sin(r.angle));
    for (int k = 0; k < out.length; k++) {
      double s = grown * k / (double) (out.length - 1);
      double y = r.height * Math.sin(s * Math.PI * 0.62);
      double along = r.lean * s * s * r.height;
      double twist = Math.sin(s * Math.PI * 1.4 + r.phase) * r.height * 0.14;
      out[k] = foot.add(inward.scale(along)).add(lateral.scale(twist)).add(0, y, 0);
    }
  }

  @Override
  protected void onTick() {
    // headGlow loses 20% per tick, so after a strike it drops below the 0.03 draw cutoff in about
    // 16 ticks.
    headGlow *= 0.8F;
    // Both run before the new beats, so a wave created this tick is first measured on the next
    // tick.
    advanceLeaves();
    advanceWaves();

    if (age == 1) {
      // Opening: channel and rumble as the drum starts to rise.
      channelSelf(60);
      sound(drumBase, SoundEvents.ROOTED_DIRT_BREAK, 1.0F, 0.5F);
      sound(drumBase, SoundEvents.WOOD_PLACE, 1.0F, 0.45F);
      sound(drumBase, SoundEvents.HANGING_ROOTS_BREAK, 0.9F, 0.55F);
      traumaNear(0.16F, 30);
    }

    // ── the drum rises, kicking up soil ──
    if (age <= RISE_TICKS) {
      gatherSelf(0.6F);
      // A creak on every other tick while rising, with a randomised pitch.
      if (age % 2 == 0) {
        sound(drumBase, SoundEvents.WOOD_BREAK, 0.6F, 0.4F + rnd.nextFloat() * 0.15F);
      }
      // Four soil puffs a tick at random points on the drum's rim.
      for (int i = 0; i < 4; i++) {
        double a = rnd.nextDouble() * Math.PI * 2;
        Vec3 at = drumBase.add(Math.cos(a) * drumRadius, 0.05, Math.sin(a) * drumRadius);
        puff(at, new Vec3(0, 0.07 + rnd.nextDouble() * 0.05, 0).add(jitter(0.03)),
                22 + rnd.nextInt(10), 0.38F, 0.05F, SOIL, 0.38F);
      }
    }

    // ── the beat ──
    for (int i = 0; i < BEATS.length; i++) {
      if (age == BEATS[i]) {
        // Power climbs 0.055 per beat, from 0.55 on the first to 0.935 on the eighth.
        beat(i, 0.55F + i * 0.055F, false);
      }
    }
    // Tension builds between hits — the rhythm winding up.
    if (age > RISE_TICKS && age < FINALE_BEATS[0] && !isBeat(age)) {
      // Runs on ticks 11 to 49 that are not beat ticks.
      braceSelf(0.55F);
    }
    for (int i = 0; i < FINALE_BEATS.length; i++) {
      if (age == FINALE_BEATS[i]) {
        // Finale beats use indices 8 to 10, continuing the pitch and pose alternation, at full
        // power.
        beat(BEATS.length + i, 1.0F, true);
        // The extra stomp follows the thrust that beat() chooses for the even indices 8 and 10.
        stompSelf(0);
      }
    }

    // ── the dome shockwave ──
    if (age == DOME_TICK) {
      // Also a finale beat tick, so the dome sounds layer on top of that strike.
      domeBorn = age;
      sound(drumTop(age), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 1.2F, 0.5F);
      sound(drumTop(age), SoundEvents.WARDEN_SONIC_BOOM, 0.9F, 0.7F);
      sound(drumTop(age), SoundEvents.GENERIC_EXPLODE.value(), 0.9F, 0.6F);
    }
    // thrown keeps burstRoots from running twice.
    if (age == ROOT_TICK && !thrown) {
      burstRoots();
    }

    if (age == ROOT_SETTLE) {
      sound(ground(), SoundEvents.ROOTED_DIRT_PLACE, 0.9F, 0.5F);
      sound(ground(), SoundEvents.WOOD_BREAK, 0.7F, 0.4F);
    }
    // Runs on ticks 68, 72, 76 and 80, the ones strictly between 66 and 84 that are divisible by
    // 4.
    if (age > ROOT_SETTLE && age < ROOT_SETTLE + ROOT_SINK && age % 4 == 0) {
      Vec3 at = ground().add(Math.cos(rnd.nextDouble() * Math.PI * 2) * drumRadius, 0.05,
              Math.sin(rnd.nextDouble() * Math.PI * 2) * drumRadius);
      puff(at, new Vec3(0, 0.03, 0).add(jitter(0.02)), 20 + rnd.nextInt(8), 0.32F, 0.04F,
              SOIL, 0.3F);
    }

    // ── the drum sinks back down ──
    if (age == SINK_START) {
      sound(drumBase, SoundEvents.WOOD_BREAK, 0.9F, 0.35F);
      sound(drumBase, SoundEvents.ROOTED_DIRT_BREAK, 0.8F, 0.4F);
    }

    // A last, quieter ring near the end of the move.
    if (age == lastRing) {
      // Pre-struck, so advanceWaves never lets it hit the target; it only travels and fades.
      Wave w = new Wave();
      w.born = age;
      w.power = 0.5F;
      w.struck = true;       // never hits the target
      waves.add(w);
      sound(drumBase, SoundEvents.NOTE_BLOCK_BASS.value(), 0.9F, 0.5F);
      sound(drumBase, SoundEvents.RAVAGER_STEP, 0.7F, 0.4F);
    }
  }

  /**
   * Linear scan of both beat tables; used to skip bracing on beat ticks.
   */
  private boolean isBeat(int tick) {
    for (int b : BEATS) {
      if (b == tick) {
        return true;
      }
    }
    for (int b : FINALE_BEATS) {
      if (b == tick) {
        return true;
      }
    }
    return false;
  }

  private void beat(int index, float power, boolean finale) {
    headGlow = 1.0F;
    Wave w = new Wave();
    w.born = age;
    w.power = power;
    waves.add(w);
    // Drops the oldest waves first, so at most eight beat waves are in flight.
    while (waves.size() > MAX_WAVES) {
      waves.remove(0);
    }

    // Alternate the user's pose on each hit.
    if (index % 2 == 0) {
      thrustSelf(0);
    } else {
      stompSelf(0);
    }

    Vec3 head = drumTop(age);
    // Pitch rises 0.045 per index, e.g. index 7 gives 0.815. Finale basedrums use a fixed 0.5, but
    // the bass still follows the index.
    float pitch = 0.5F + index * 0.045F;
    sound(head, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), finale ? 1.2F : 1.0F,
            finale ? 0.5F : pitch);
    sound(head, SoundEvents.NOTE_BLOCK_BASS.value(), 0.8F, pitch + 0.15F);
    sound(head, SoundEvents.RAVAGER_STEP, finale ? 0.9F : 0.6F, 0.4F);
    // Regular beats shake in proportion to power, e.g. 0.12 * 0.55 = 0.066 on the first beat.
    traumaNear(finale ? 0.32F : 0.12F * power, 34);
    for (int i = 0; i < 8; i++) {
      double a = rnd.nextDouble() * Math.PI * 2;
      Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
      // Motes start at 60% of the drum radius and fly outward and up, in lime or gold at random.
      mote(head.add(out.scale(drumRadius * 0.6)),
              out.scale(0.12).add(0, 0.12 + rnd.nextDouble() * 0.1, 0),
              12 + rnd.nextInt(6), 0.06F, rnd.nextBoolean() ? LIME : GOLD_LEAF, WAVE, 0.01F, 0.95F);
    }
  }

  /**
   * Radius comes from whole ticks, so with arrive = 5 a wave born on tick 20 reaches 5.75 and
   * strikes on tick 25. A wave is removed once its radius passes fieldReach.
   */
  private void advanceWaves() {
    double arrive = drumToTarget();
    double reach = fieldReach();
    Iterator<Wave> it = waves.iterator();
    while (it.hasNext()) {
      Wave w = it.next();
      double r = (age - w.born) * WAVE_SPEED;
      if (!w.struck && r >= arrive) {
        w.struck = true;
        // The wave reaches the target: a light hit that shakes off leaves.
        strikeTarget(0.6F);
        traumaNear(0.14F, 26);
        sound(targetCenter, SoundEvents.AZALEA_LEAVES_BREAK, 0.7F, 0.9F + rnd.nextFloat() * 0.3F);
        sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.5F, 0.6F);
        shakeLeaves(6);
      }
      if (r > reach) {
        it.remove();
      }
    }
  }

  private void shakeLeaves(int count) {
    // The cap is tested each pass, so fewer than count leaves may be added.
    for (int i = 0; i < count && leaves.size() < MAX_LEAVES; i++) {
      ShakenLeaf l = new ShakenLeaf();
      // Leaves start a quarter of the target's height above the point onTargetBody() returns.
      l.pos = onTargetBody().add(0, targetBox.getYsize() * 0.25, 0);
      l.prev = l.pos;
      l.vel = jitter(0.06).add(0, 0.04, 0);
      l.sway = 0.05 + rnd.nextDouble() * 0.05;
      l.swayPhase = rnd.nextDouble() * Math.PI * 2;
      l.life = 30 + rnd.nextInt(20);
      l.size = (float) (0.24 + rnd.nextDouble() * 0.2);
      leaves.add(l);
    }
  }

  private void advanceLeaves() {
    Iterator<ShakenLeaf> it = leaves.iterator();
    while (it.hasNext()) {
      ShakenLeaf l = it.next();
      // The old position is saved before moving, for render interpolation.
      l.prev = l.pos;
      double drift = Math.sin(l.swayPhase + l.age * 0.35) * l.sway;
      // Gravity of 0.008 per tick, a fall speed floored at -0.09, then 3% damping on all axes.
      l.vel = new Vec3(l.vel.x, Math.max(-0.09, l.vel.y - 0.008), l.vel.z).scale(0.97);
      l.pos = l.pos.add(l.vel).add(lateral.scale(drift));
      // Leaves come to rest 0.05 above the ground, losing vertical speed and 60% of horizontal
      // speed.
      if (l.pos.y < groundY + 0.05) {
        l.pos = new Vec3(l.pos.x, groundY + 0.05, l.pos.z);
        l.vel = new Vec3(l.vel.x * 0.4, 0, l.vel.z * 0.4);
      }
      // Age advances after the move, so each leaf lives life ticks, which is 30 to 49.
      if (++l.age >= l.life) {
        it.remove();
      }
    }
  }

  // ────────────────────────────── climax ──────────────────────────────

  private void burstRoots() {
    thrown = true;
    rootsBorn = age;
    // A fixed seed gives the same root layout on every burst, independent of rnd.
    Random seeded = new Random(6142L);
    // The ring radius is at least 2.2 blocks and grows with target width.
    double ring = Math.max(2.2, targetBox.getXsize() * 0.85);
    for (int i = 0; i < ROOTS; i++) {
      Root r = new Root();
      // Twelve roots spaced 30 degrees apart, each nudged up to 0.2 radians.
      r.angle = (Math.PI * 2 / ROOTS) * i + (seeded.nextDouble() * 0.2);
      // Each foot sits between 0.85 and 1.3 times the ring radius.
      r.reach = ring * (0.85 + seeded.nextDouble() * 0.45);
      r.height = (float) (targetBox.getYsize() * (0.75 + seeded.nextDouble() * 0.6));
      r.lean = 0.2 + seeded.nextDouble() * 0.15;
      r.phase = seeded.nextDouble() * Math.PI * 2;
      r.width = (float) (0.30 + seeded.nextDouble() * 0.22);
      roots.add(r);
    }

    // The roots knock the target down.
    strikeTarget(1.6F, React.KNOCKDOWN);
    traumaNear(0.9F, 44);
    thrustSelf(0);
    sound(ground(), SoundEvents.ROOTED_DIRT_BREAK, 1.0F, 0.4F);
    sound(ground(), SoundEvents.WOOD_BREAK, 1.0F, 0.35F);
    sound(ground(), SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.55F);
    sound(ground(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 1.2F, 0.45F);
    shakeLeaves(14);
    for (int i = 0; i < 20; i++) {
      double a = rnd.nextDouble() * Math.PI * 2;
      Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
      puff(ground().add(out.scale(ring * 0.9)).add(0, 0.15, 0),
              out.scale(0.07 + rnd.nextDouble() * 0.06).add(0, 0.08, 0),
              28 + rnd.nextInt(14), 0.48F, 0.07F, SOIL, 0.42F);
      mote(ground().add(out.scale(ring * 0.8)).add(0, 0.3, 0),
              out.scale(0.1).add(0, 0.22 + rnd.nextDouble() * 0.15, 0),
              18 + rnd.nextInt(10), 0.08F, LIME, WAVE, 0.02F, 0.96F);
    }
  }

  // ────────────────────────────── render ──────────────────────────────

  @Override
  protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
      Vector3f camUp, float t) {
    // Core passes draw the glowing head, wave rings and dome into buffer; renderDark draws the
    // solid stump, roots and leaves into fog.
    renderHead(buffer, cam, camLeft, camUp, t);
    renderWaves(buffer, cam, camLeft, camUp, t);
    renderDome(buffer, cam, t);
  }

  @Override
  protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
      Vector3f camUp, float t) {
    renderStump(fog, cam, camLeft, camUp, t);
    renderRoots(fog, cam, camLeft, camUp, t);
    renderLeaves(fog, cam, t);
  }

  /** The drum: a bark stump with a pale head and roots flaring from its base. */
  private void renderStump(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
      Vector3f camUp, float t) {
    // The drum is not drawn while it is almost fully buried.
    float up = risen(t);
    if (up <= 0.02F) {
      return;
    }
    Vec3 base = drumFoot(t).add(0, 0.02, 0);
    Vec3 top = drumTop(t);
    // bark body and pale head
    FxGeometry.cylinder(fog, cam, base, top, drumRadius, drumRadius * 0.96F, RIM_SIDES,
            BARK_DARK, BARK, 0.97F * fade, 0.97F * fade);
    FxGeometry.disc(fog, cam, top, new Vec3(0, 1, 0), drumRadius * 0.96F, RIM_SIDES,
            DRUM_HEAD, BARK, 0.97F * fade, 0.97F * fade);
    // roots spreading from the base into the ground
    Vec3[] pts = new Vec3[6];
    for (int i = 0; i < 6; i++) {
      double a = (Math.PI * 2 / 6) * i + 0.4;
      Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
      for (int k = 0; k < pts.length; k++) {
        double s = k / (double) (pts.length - 1);
        // Flares from 0.75 to 1.7 drum radii, starting at half the drum's risen height and falling
        // off quadratically to the ground.
        pts[k] = base.add(out.scale(drumRadius * (0.75 + s * 0.95)))
                .add(0, drumHeight * up * 0.5 * (1 - s) * (1 - s), 0);
      }
      FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, 0.34F, 0.12F, BARK_DARK, ROOT,
              0.95F * fade, 0.85F * fade);
    }
  }

  /** The drum head: a gold rim, plus a flash after each strike. */
  private void renderHead(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
      Vector3f camUp, float t) {
    float up = risen(t);
    if (up <= 0.02F) {
      return;
    }
    Vec3 top = drumTop(t).add(0, 0.03, 0);
    FxGeometry.ring(buffer, cam, top.x, top.y, top.z, drumRadius * 0.95F, 0.22F,
            GOLD_LEAF, 0.35F * up * fade, RIM_SIDES);
    if (headGlow > 0.03F) {
      // The flash ring expands as the glow fades: radius 0.25R at glow 1, nearing 1.05R as glow
      // reaches 0.
      float r = drumRadius * (0.25F + 0.8F * (1 - headGlow));
      FxGeometry.ring(buffer, cam, top.x, top.y + 0.02, top.z, r, 0.4F, LIME,
              0.8F * headGlow * fade, RIM_SIDES);
      FxGeometry.disc(buffer, cam, top.add(0, 0.01, 0), new Vec3(0, 1, 0), drumRadius * 0.9F,
              RIM_SIDES, LIME, WAVE, 0.45F * headGlow * fade, 0);
      // the strike lifts a cone of light off the head
      float lift = drumRadius * 0.42F * headGlow;
      Vec3 mid = top.add(0, lift * 0.45, 0);
      Vec3 crown = top.add(0, lift, 0);
      FxGeometry.cylinder(buffer, cam, top, mid, drumRadius * 0.92F, drumRadius * 0.58F,
              RIM_SIDES, DRUM_HEAD, LIME, 0.45F * headGlow * fade, 0.55F * headGlow * fade);
      FxGeometry.cylinder(buffer, cam, mid, crown, drumRadius * 0.58F, drumRadius * 0.12F,
              RIM_SIDES, LIME, GOLD_LEAF, 0.55F * headGlow * fade, 0.7F * headGlow * fade);
      FxGeometry.starBurst(buffer, cam, camLeft, camUp, crown.x, crown.y, crown.z,
              GLINT_R, GLINT_R * 0.3F, 6, LIME, GOLD_LEAF, GLINT_A * headGlow * fade, t * 0.2F);
    }
  }

  private void renderWaves(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
      Vector3f camUp, float t) {
    double reach = fieldReach();
    for (Wave w : waves) {
      float since = t - w.born;
      // Skips waves stamped later than the rendered time t.
      if (since < 0) {
        continue;
      }
      float r = since * WAVE_SPEED;
      if (r > reach) {
        continue;
      }
      // Fades linearly from 1 at the drum to 0 at fieldReach.
      float k = 1 - r / (float) reach;
      // ground rings spreading from the drum
      FxGeometry.ring(buffer, cam, drumBase.x, groundY + 0.05, drumBase.z, r,
              0.55F * w.power, WAVE, 0.55F * k * w.power * fade, 32);
      // A thinner lime ring trails 1.1 blocks behind, never below 0.1 radius.
      FxGeometry.ring(buffer, cam, drumBase.x, groundY + 0.04, drumBase.z,
              Math.max(0.1F, r - 1.1F), 0.30F, LIME, 0.30F * k * w.power * fade, 26);
      // two arcs rising above the drum
      Vec3 centre = drumTop(t).add(0, since * ARC_CLIMB, 0);
      float ar = since * ARC_SPEED + drumRadius * 0.5F;
      MoveFxDraw.camArc(buffer, cam, camLeft, camUp, centre, ar, 0.16F * w.power,
              WAVE, 0.45F * k * w.power * fade, 12, 0.37699111843077515, 2.764601535159018);
      MoveFxDraw.camArc(buffer, cam, camLeft, camUp, centre, ar * 0.72F, 0.12F * w.power,
              GOLD_LEAF, 0.32F * k * w.power * fade, 12, 0.5026548245743669, 2.638937829015426);
    }
  }

  /** The dome shockwave: an expanding half-sphere with a ring on the ground. */
  private void renderDome(VertexConsumer buffer, Vec3 cam, float t) {
    if (domeBorn < 0) {
      return;
    }
    float since = t - domeBorn;
    if (since < 0 || since > DOME_TICKS) {
      return;
    }
    // Fades linearly over 14 ticks, during which the radius reaches at most 14 * 1.9 = 26.6 blocks
    // unless fieldReach caps it.
    float alpha = Math.max(0, 1 - since / (float) DOME_TICKS) * fade;
    if (alpha <= 0.02F) {
      return;
    }
    float r = domeRadius(t);
    Vec3 centre = new Vec3(drumBase.x, groundY + 0.05, drumBase.z);
    FxGeometry.sphereBand(buffer, cam, centre, new Vec3(0, 1, 0), r, 0, (float) (Math.PI / 2),
            3, 20, WAVE, LIME, 0.35F * alpha, 0.06F * alpha);
    FxGeometry.ring(buffer, cam, centre.x, centre.y + 0.02, centre.z, r, 0.7F,
            LIME, 0.5F * alpha, 36);
  }

  /** The roots bursting up in a ring around the target. */
  private void renderRoots(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
      Vector3f camUp, float t) {
    if (rootsBorn < 0) {
      return;
    }
    // t is fractional, so roots grow smoothly; up reaches 1 five ticks after rootsBorn.
    float up = Math.min(1, (t - rootsBorn) / ROOT_GROW);
    if (up <= 0) {
      return;
    }
    float down = Math.max(0, Math.min(1, (t - ROOT_SETTLE) / (float) ROOT_SINK));
    // Example: at t = 62 grown is 1; at t = 75 down is 0.5, so the roots are drawn at half length.
    float grown = up * (1 - down);
    if (grown <= 0.02F) {
      return;
    }
    // One point array is reused for every root, since each ribbon is drawn before the next fill.
    Vec3[] pts = new Vec3[ROOT_POINTS];
    for (Root r : roots) {
      rootPoints(r, grown, pts);
      FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, r.width, r.width * 0.35F,
              BARK_DARK, ROOT, 0.95F * fade, 0.88F * fade);
      Vec3 tip = pts[ROOT_POINTS - 1];
      // The thorn at each tip points away from the target centre and steeply upward.
      Vec3 rake = new Vec3(Math.cos(r.angle), 1.1, Math.sin(r.angle)).normalize();
      FxGeometry.shard(fog, cam, tip, tip.add(rake.scale(r.height * 0.28)), r.width * 0.5F,
              ROOT, ROOT_TIP, 0.92F * fade);
    }
  }

  /** The leaves shaken off the target. */
  private void renderLeaves(VertexConsumer fog, Vec3 cam, float t) {
    // Fraction of the way from each leaf's prev to its pos, clamped to 0..1.
    float partial = Math.max(0, Math.min(1, t - age));
    for (ShakenLeaf l : leaves) {
      Vec3 at = l.prev.lerp(l.pos, partial);
      // Each leaf's facing spins with render time, offset by its own sway phase.
      double turn = l.swayPhase + t * 0.25;
      Vec3 along = new Vec3(Math.cos(turn), 0.25, Math.sin(turn)).normalize();
      FxGeometry.shard(fog, cam, at.subtract(along.scale(l.size * 0.5)),
              at.add(along.scale(l.size * 0.5)), l.size * 0.38F,
              LEAF_DARK, LEAF, 0.9F * fade);
    }
  }

}
