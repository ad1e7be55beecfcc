package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Whirlpool: water pours from the caster into a basin that opens on the ground under the target,
 * starts spinning, drags the target in with a hit, holds it while the water churns, then ebbs away.
 *
 * <p>Phases in nominal ticks (scaled to the effect's duration): FLOOD up to 12, TURN up to 24,
 * DRAG at 28, SPIN up to 44, then EBB.
 */
final class WhirlpoolFx extends AbstractMoveFx {
  // -- Palette (ARGB).
  private static final int FOAM = 0xFFEAFBFF; // -1377281
  private static final int PALE = 0xFFA8E4FF; // -5708545
  private static final int WATER = 0xFF3F9BE8; // -12608536
  private static final int SEA = 0xFF14619F; // -15441505
  private static final int SEA_DEEP = 0xFF07305F; // -16306081
  private static final int MIST = 0xFF6F8794; // -9468012
  private static final int WET_SLATE = 0xFF232A31; // -14472655

  private static final int NOMINAL = 56;
  private static final int FLOOD_END_N = 12;
  private static final int TURN_END_N = 24;
  private static final int DRAG_N = 28;
  private static final int SPIN_END_N = 44;

  /** Number of rim samples around the basin. */
  private static final int RIM = 16;
  /** Number of spiral foam arms. */
  private static final int ARMS = 5;
  private static final int ARM_SEGS = 9;
  private static final double ARM_TURN = 2.1;
  /** Lift above the floor so surfaces don't sink into it. */
  private static final double BED_LIFT = 0.03;
  private static final int BUBBLES = 3;

  private static final Vec3 UP = new Vec3(0, 1, 0);

  private final int floodEnd;
  private final int turnEnd;
  private final int dragTick;
  private final int spinEnd;

  // -- Rim samples around the basin.
  /** {@code rimAngle[i]}: angle (rad) of each rim sample. */
  private final double[] rimAngle = new double[RIM];
  /** Per-sample radial jitter. */
  private final double[] rimOut = new double[RIM];
  /** Ground point under each rim sample. */
  private final Vec3[] rimFoot = new Vec3[RIM];
  /** Ground point just outside each rim sample. */
  private final Vec3[] rimSkirt = new Vec3[RIM];

  /** Ground point under the target the basin centres on. */
  private Vec3 basinCenter;
  private double floorHigh;
  /** Target half-width and height. */
  private double bodyHalf, bodyTall;
  /** Fully opened basin radius. */
  private double rOpen;
  /** Current basin radius. */
  private double radiusNow;
  /** Full height of the water wall. */
  private double wallTall;
  /** Arm spin phase (rad). */
  private double phase;
  private double spinRate = 0.04;

  private float drag; // flash strength of the drag hit, decays each tick
  private boolean poured, turning, dragged, ebbed;

  WhirlpoolFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
    super(source, target, targetFallback, scale, durationTicks);
    // Each phase boundary is forced at least a few ticks past the previous one, so very short
    // durations still keep FLOOD < TURN < DRAG < SPIN in order and no phase collapses to zero
    // length.
    floodEnd = Math.max(3, beat(FLOOD_END_N));
    turnEnd = Math.max(floodEnd + 4, beat(TURN_END_N));
    dragTick = Math.max(turnEnd + 2, beat(DRAG_N));
    spinEnd = Math.max(dragTick + 5, beat(SPIN_END_N));
    for (int i = 0; i < RIM; i++) {
      rimAngle[i] = (Math.PI * 2d / RIM) * i;
      // per-sample radial jitter so the rim isn't a perfect circle.
      rimOut[i] = (rnd.nextDouble() - 0.5) * 0.12;
    }
    // the basin sits on the ground under the target.
    basinCenter = groundAt(targetCenter.x, targetCenter.z);
    measure();
    radiusNow = rOpen * 0.2;
    refreshRim();
  }

  // ---- beat + shape math ------------------------------------------------------------------

  // scales a nominal tick count to this effect's duration.
  private int beat(int n) {
    // Integer scaling with rounding, floored at 1. Example: duration 28 gives beat(12) =
    // round(12*28/56) = 6, and beat(28) = 14.
    return Math.max(1, Math.round(n * duration / (float) NOMINAL));
  }

  /**
   * Size the basin from the posed target box, falling back to the hitbox. The open radius is
   * 2.4 body half-widths; the water wall climbs to 44% of the body height.
   */
  private void measure() {
    var posed = posedTargetBox();
    var box = posed != null ? posed : targetBox;
    bodyHalf = Math.max(box.getXsize(), box.getZsize()) * 0.5;
    bodyTall = box.getYsize();
    rOpen = bodyHalf * 2.4;
    wallTall = bodyTall * 0.44;
  }

  /** Resample the rim ground points at the current radius. */
  private void refreshRim() {
    // This starts at negative infinity so the first rim sample always sets the running maximum.
    double high = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < RIM; i++) {
      double r = radiusNow * (1 + rimOut[i]);
      double cx = Math.cos(rimAngle[i]), cz = Math.sin(rimAngle[i]);
      double px = basinCenter.x + cx * r, pz = basinCenter.z + cz * r;
      rimFoot[i] = groundAt(px, pz);
      double sr = r + bodyHalf * 0.35; // skirt sits 0.35 body half-widths beyond the rim
      rimSkirt[i] = groundAt(basinCenter.x + cx * sr, basinCenter.z + cz * sr);
      if (rimFoot[i].y > high) high = rimFoot[i].y;
    }
    // The surface is set from the highest rim ground point, or from the centre if that is higher,
    // so the water wall never ends up below ground on sloped terrain.
    floorHigh = Math.max(high, basinCenter.y);
  }

  private static float up(float t) {
    return t < 0 ? 0 : t > 1 ? 1 : t;
  }

  private static double ease(float u) {
    return u * u * (3 - 2 * u); // smoothstep
  }

  /** Basin radius at time t: opens from 20% to full during the flood. */
  private double radiusAt(float t) {
    // The divisor is clamped to at least 1 so it can never divide by zero. Values of t past the
    // flood are clamped, which holds the radius at rOpen.
    float u = up(t / Math.max(1, floodEnd));
    double k = ease(u);
    return rOpen * (0.2 + 0.8 * k);
  }

  /** Water wall height: a quarter by the end of the flood, full by the drag, sinking in the ebb. */
  private float wallAt(float t) {
    // FLOOD end is the point where the wall reaches exactly 25%. From there the later branch
    // continues smoothly from the same 25%.
    if (t <= floodEnd)
      return (float) (wallTall * 0.25 * up(t / floodEnd));
    double k = ease(up((t - floodEnd) / Math.max(1, dragTick - floodEnd)));
    float raised = (float) (wallTall * (0.25 + 0.75 * k));
    // The wall only sinks to 15% of its height at the end of the ebb and never to zero. Rendering
    // relies on the fade and the `wanting` cutoff to hide it.
    return raised * (1f - 0.85f * ebbAt(t));
  }

  /** Funnel depth 0..1: 0 during the flood, opens by the drag tick, closes in the ebb. */
  private float dishAt(float t) {
    if (t <= floodEnd)
      return 0f;
    float u = up((t - floodEnd) / Math.max(1, dragTick - floodEnd));
    return (float) (ease(u) * (1f - ebbAt(t)));
  }

  /** Ebb fraction 0..1 after the spin ends. */
  private float ebbAt(float t) {
    // The ebb is stretched over at least 6 ticks, so a spin that ends at or near the duration
    // still fades out gradually instead of snapping off.
    return up((t - spinEnd) / Math.max(6f, duration - spinEnd));
  }

  /** Arm phase interpolated to time t. */
  private double phaseAt(float t) {
    // This extrapolates from the last tick's phase to a fractional render time t, so the arms
    // rotate smoothly between ticks.
    return phase + (t - age) * spinRate;
  }

  /** Water surface height at time t. */
  private double surfaceY(float t) {
    return floorHigh + BED_LIFT + wallAt(t);
  }

  /** Rim point at the water surface; the index wraps. */
  private Vec3 rimTop(int n, float t) {
    // A double modulo keeps negative and overflowing indices in the range 0..RIM-1. rimTop(i + 1)
    // and rimTop(i + 2) rely on this to close the ring.
    var foot = rimFoot[((n % RIM) + RIM) % RIM];
    return new Vec3(foot.x, surfaceY(t), foot.z);
  }

  /** Point at fraction u along a spiral arm, from the rim toward the centre. */
  private Vec3 armPoint(int arm, float u, float t) {
    // 1.2566370614359172 is 2π/5, which spaces the five arms evenly; it is tied to ARMS and has to
    // change if ARMS changes.
    double a = phaseAt(t) + 1.2566370614359172 * arm + ARM_TURN * u;
    // The radius shrinks to 6% of the basin radius at u = 1, so the arm tip stops just short of
    // the centre and never meets the other arms at one point.
    double r = radiusNow * (1.0 - 0.94 * u);
    float dish = dishAt(t);
    // the inner part of the arm sinks toward the basin floor as the funnel opens.
    double drop = (surfaceY(t) - (basinCenter.y + BED_LIFT)) * dish * u * u;
    return new Vec3(basinCenter.x + Math.cos(a) * r, surfaceY(t) - drop, basinCenter.z + Math.sin(a) * r);
  }

  private Vec3 forward() {
    Vec3 h = new Vec3(dir.x, 0, dir.z);
    // When the direction is vertical or zero, this falls back to +X so that normalize never gets a
    // zero vector.
    return h.lengthSqr() > 1e-6 ? h.normalize() : new Vec3(1, 0, 0);
  }

  // ---- tick phases ------------------------------------------------------------------------

  @Override
  protected void onTick() {
    phase += spinRate;
    // The basin keeps tracking the target and re-measures it through TURN. After that its centre
    // is frozen, so the target is pulled toward a fixed spot.
    if (age <= turnEnd) { // follow the target until the drag
      basinCenter = groundAt(targetCenter.x, targetCenter.z);
      measure();
    }
    radiusNow = radiusAt(age);
    // The rim ground points are resampled only while the radius can still change. After DRAG they
    // stay fixed, which saves ground lookups.
    if (age <= dragTick)
      refreshRim();

    if (age <= floodEnd)
      floodAct();
    else if (age <= turnEnd)
      turnAct();
    else if (age <= dragTick)
      dragAct();
    else if (age <= spinEnd)
      spinAct();
    else
      ebbAct();

    // The flash decays by 12% per tick. From 1 it drops below the 0.04 render cutoff after about
    // 25 ticks.
    drag *= 0.88f;
  }

  /** FLOOD: water pours from the caster's mouth to the basin, which opens out. */
  private void floodAct() {
    if (!poured) {
      poured = true;
      // The channel is held until spinEnd, the point where the ebb begins.
      channelSelf(spinEnd);
      sound(source, SoundEvents.GENERIC_SPLASH, 0.9f, 0.9f);
      sound(source, SoundEvents.BOAT_PADDLE_WATER, 0.7f, 0.7f);
    }
    spinRate = 0.028;
    Vec3 jaw = mouth();
    Vec3 land = basinCenter.add(0, BED_LIFT, 0);
    Vec3 run = land.subtract(jaw);
    // If the mouth and the landing point coincide, the stream direction falls back to the
    // horizontal forward vector.
    Vec3 along = run.lengthSqr() > 1e-6 ? run.normalize() : forward();
    // stream from the mouth to the basin.
    for (int i = 0; i < 4; i++) {
      Vec3 pos = jaw.add(run.scale(rnd.nextDouble())).add(jitter(0.10));
      mote(pos, along.scale(0.16 + rnd.nextDouble() * 0.10).add(jitter(0.02)), 8 + rnd.nextInt(5),
          0.055f * scale, PALE, FOAM, 0.008f, 0.96f);
    }
    // spray thrown outward from the opening basin.
    for (int i = 0; i < 5; i++) {
      double ang = rnd.nextDouble() * Math.PI * 2;
      Vec3 o = new Vec3(Math.cos(ang), 0, Math.sin(ang));
      Vec3 c = land.add(o.scale(radiusNow * (0.5 + rnd.nextDouble() * 0.5)));
      Vec3 f = groundAt(c.x, c.z).add(0, 0.06, 0);
      mote(f, o.scale(0.09 + rnd.nextDouble() * 0.07).add(0, 0.10 + rnd.nextDouble() * 0.08, 0), 20 +
          rnd.nextInt(12), 0.05f * scale, FOAM, PALE, 0.02f, 0.96f);
    }
    // mist around the rim.
    if (age % 2 == 0) {
      Vec3 gp = MoveFxDraw.onFlatRing(land, (float) radiusNow,
          rnd.nextDouble() * Math.PI * 2);
      Vec3 f = groundAt(gp.x, gp.z).add(0, 0.06, 0);
      puff(f, new Vec3(0, 0.04, 0).add(jitter(0.02)), 22 + rnd.nextInt(10), 0.22f,
          0.03f, MIST, 0.24f, 0.0014f, 0.95f);
    }
    if (age % 4 == 0) {
      sound(land, SoundEvents.BOAT_PADDLE_WATER, 0.45f, 0.52f + rnd.nextFloat() * 0.06f);
    }
    if (age % 6 == 0) {
      sound(land, SoundEvents.PLAYER_SPLASH, 0.55f, 0.65f);
    }
    // Screen shake ramps up linearly through the flood. floodEnd is at least 3, so the division is
    // safe.
    traumaNear(0.05f * ((float) age / floodEnd), 22);
  }

  /** TURN: the water starts spinning and throws foam off the rim. */
  private void turnAct() {
    if (!turning) {
      turning = true;
      sound(basinCenter, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_AMBIENT, 0.85f,
          0.75f);
      sound(basinCenter, SoundEvents.AMBIENT_UNDERWATER_ENTER, 0.6f, 0.8f);
    }
    float u = (float) (age - floodEnd) / Math.max(1, turnEnd - floodEnd);
    // The spin rate ramps from the FLOOD rate of 0.028 up to 0.083 at turnEnd. DRAG then jumps it
    // to 0.105.
    spinRate = 0.028 + 0.055 * u; // the spin speeds up
    for (int i = 0; i < 2; i++) {
      Vec3 top = rimTop(rnd.nextInt(RIM), age);
      Vec3 out = new Vec3(top.x - basinCenter.x, 0, top.z - basinCenter.z);
      out = out.lengthSqr() < 1e-6 ? forward() : out.normalize();
      // Rotating the outward vector 90° about Y gives the spin direction along the rim.
      Vec3 spin = new Vec3(-out.z, 0, out.x); // tangent to the rim
      mote(top.add(jitter(0.08)),
          spin.scale(0.10).add(out.scale(0.04)).add(0, 0.09, 0), 22 + rnd.nextInt(12),
          0.045f * scale, FOAM, PALE, 0.018f, 0.96f);
    }
    if (age % 3 == 0) {
      Vec3 top = rimTop(rnd.nextInt(RIM), age);
      puff(top, new Vec3(0, 0.03, 0).add(jitter(0.015)), 24 + rnd.nextInt(10),
          0.20f, 0.025f, MIST, 0.22f, 0.0012f, 0.95f);
    }
    if (age % 4 == 0) {
      sound(basinCenter, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.55f, 0.58f + rnd.nextFloat() *
          0.18f);
    }
    if (age % 10 == 0) {
      sound(basinCenter, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_AMBIENT, 0.6f, 0.65f);
    }
    traumaNear(0.06f * u, 24);
  }

  /** DRAG: the target is struck and pulled into the whirlpool. */
  private void dragAct() {
    spinRate = 0.105;
    // The hit fires once, on the first DRAG tick at or after dragTick. Because DRAG only runs
    // while age <= dragTick, this is effectively the single tick age == dragTick.
    if (!dragged && age >= dragTick) {
      dragged = true;
      drag = 1f;
      strikeTarget(1.05f, AbstractMoveFx.React.SPIN);
      traumaNear(0.40f, 28);
      sound(basinCenter, SoundEvents.GENERIC_SPLASH, 1f, 0.6f);
      sound(basinCenter, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.85f, 0.65f);
      sound(basinCenter, SoundEvents.AMBIENT_UNDERWATER_ENTER, 0.75f, 0.6f);
      sound(basinCenter, SoundEvents.DOLPHIN_SPLASH, 0.6f, 0.7f);
      for (int i = 0; i < 16; i++) {
        mote(onTargetBody(), new Vec3(0, -0.05, 0).add(jitter(0.05)), 18 + rnd.nextInt(10),
            0.05f * scale, PALE, FOAM, 0.024f, 0.97f);
      }
      throwSpray(14);
    }
    boil(BUBBLES);
    if (age % 3 == 0) {
      sound(basinCenter, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.6f, 0.55f + rnd.nextFloat() *
          0.20f);
    }
  }

  /** SPIN: the target is held down while the water churns. */
  private void spinAct() {
    spinRate = 0.115;
    pressTarget(0.5f);
    boil(BUBBLES);
    if (age % 5 == 0) {
      throwSpray(2);
    }
    if (age % 4 == 0) {
      mote(onTargetBody(), new Vec3(0, -0.04, 0).add(jitter(0.04)), 16, 0.045f *
          scale, PALE, WATER, 0.022f, 0.97f);
    }
    if (age % 4 == 0) {
      sound(basinCenter, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.45f, 0.7f + rnd.nextFloat() *
          0.50f);
    }
    if (age % 10 == 0) {
      sound(basinCenter, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_AMBIENT, 0.65f,
          0.60f);
    }
    traumaNear(0.05f, 20);
  }

  /** EBB: the whirlpool slows and subsides, leaving mist on the rim. */
  private void ebbAct() {
    spinRate = 0.050;
    if (!ebbed) {
      ebbed = true;
      sound(basinCenter, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.6f, 0.8f);
      sound(basinCenter, SoundEvents.WATER_AMBIENT, 0.5f, 0.85f);
    }
    if (age % 3 == 0) {
      Vec3 gp = rimFoot[rnd.nextInt(RIM)];
      puff(gp.add(0, 0.06, 0).add(jitter(0.12)), new Vec3(0, 0.015, 0).add(jitter(0.01)),
          28 + rnd.nextInt(14), 0.20f, 0.02f, MIST, 0.20f, 0.0012f, 0.94f);
    }
    if (age % 6 == 0) {
      sound(basinCenter, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.35f, 0.9f + rnd.nextFloat() * 0.50f);
    }
    if (age % 9 == 0) {
      sound(basinCenter, SoundEvents.WATER_AMBIENT, 0.35f, 0.95f);
    }
  }

  /** Bubbles rising from random points along the arms. */
  private void boil(int n) {
    for (int i = 0; i < n; i++) {
      // Bubbles are drawn only from the inner 35–95% of each arm, where the funnel is sinking.
      float u = 0.35f + rnd.nextFloat() * 0.60f;
      Vec3 p = armPoint(rnd.nextInt(ARMS), u, age);
      mote(p.add(jitter(0.08)), new Vec3(0, 0.10 + rnd.nextDouble() * 0.08,
          0).add(jitter(0.03)), 14 + rnd.nextInt(10), 0.04f * scale, FOAM, PALE,
          -0.005f, 0.96f);
    }
  }

  /** Spray flung outward and along the spin from random rim points. */
  private void throwSpray(int n) {
    for (int i = 0; i < n; i++) {
      int rim = rnd.nextInt(RIM);
      Vec3 top = rimTop(rim, age);
      Vec3 out = new Vec3(top.x - basinCenter.x, 0, top.z - basinCenter.z);
      out = out.lengthSqr() < 1e-6 ? forward() : out.normalize();
      Vec3 spin = new Vec3(-out.z, 0, out.x);
      mote(top, out.scale(0.08 + rnd.nextDouble() * 0.10).add(spin.scale(0.12 + rnd.nextDouble() * 0.10))
              .add(0, 0.12 + rnd.nextDouble() * 0.10, 0),
          26 + rnd.nextInt(16), 0.045f * scale, FOAM, PALE, 0.026f, 0.97f);
      if (rnd.nextInt(3) == 0) {
        puff(top, out.scale(0.05).add(spin.scale(0.06)).add(0, 0.07, 0), 22 + rnd.nextInt(10),
            0.18f, 0.02f, MIST, 0.22f, 0.0016f, 0.94f);
      }
    }
  }

  // ---- rendering --------------------------------------------------------------------------

  @Override
  protected void renderCore(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
    // rimFoot is filled by refreshRim in the constructor. This guard skips rendering if that has
    // not happened yet.
    if (fade <= 0.03f || rimFoot[0] == null) return;
    float wall = wallAt(t);
    float dish = dishAt(t);
    float wanting = 1f - ebbAt(t);
    if (wanting <= 0.02f)
      return;

    // foam ring along the rim.
    for (int i = 0; i < RIM; i++) {
      Vec3 a = rimTop(i, t);
      Vec3 b = rimTop(i + 1, t);
      FxGeometry.cylinder(fog, cam, a, b, 0.075f * scale, 0.075f * scale, 5, FOAM, PALE,
          0.55f * wanting * fade, 0.45f * wanting * fade);
    }
    // The arms and the funnel need a visible wall. The foam ring above is drawn even when the wall
    // is flat.
    if (wall < 0.02f)
      return;

    // spiral foam arms, thinning toward the centre.
    for (int arm = 0; arm < ARMS; arm++) {
      Vec3 prev = armPoint(arm, 0, t);
      for (int s = 1; s <= ARM_SEGS; s++) {
        float u = s / (float) ARM_SEGS;
        Vec3 pt = armPoint(arm, u, t);
        // Width and alpha both taper to 45% at the arm tip.
        float thin = 1f - u * 0.55f;
        FxGeometry.cylinder(fog, cam, prev, pt, 0.070f * scale * thin, 0.060f * scale * thin,
            5, FOAM, PALE, 0.48f * wanting * fade * thin,
            0.36f * wanting * fade * thin);
        prev = pt;
      }
    }

    // funnel down the centre with a foam lip.
    if (dish > 0.05f) {
      double mouthR = radiusNow * 0.28 * dish;
      // The lip sits 15% of the way down from the surface toward the floor, scaled by how open the
      // funnel is.
      double topY = surfaceY(t) - (surfaceY(t) - (basinCenter.y + BED_LIFT)) * dish * 0.15;
      Vec3 lip = new Vec3(basinCenter.x, topY, basinCenter.z);
      Vec3 floor = new Vec3(basinCenter.x, basinCenter.y + 0.06, basinCenter.z);
      FxGeometry.cylinder(fog, cam, lip, floor, (float) mouthR, (float) (mouthR * 0.22), 14, PALE,
          FOAM, 0.32f * dish * wanting * fade, 0.55f * dish * wanting * fade);
      FxGeometry.ringDir(fog, cam, lip.x, lip.y, lip.z, UP, (float) mouthR,
          0.14f * scale, FOAM, 0.50f * dish * wanting * fade, 20);
    }

    // flash after the drag hit.
    if (drag > 0.04f) {
      float u = drag * fade;
      // water band around the target, widening as the flash fades.
      FxGeometry.sphereBand(fog, cam, targetCenter, UP,
          (float) (bodyHalf * (1.05 + (1f - drag) * 0.60)), -1.2f, 0.9f, 3, 12, WATER, PALE,
          0.20f * u, 0.38f * u);
      // foam streaks along every other rim segment pair.
      for (int i = 0; i < RIM; i += 2) {
        // The stride of 2 with i + 2 relies on rimTop wrapping, so the last streak joins back to
        // sample 0.
        Vec3 a = rimTop(i, t);
        Vec3 b = rimTop(i + 2, t);
        FxGeometry.segment(fog, cam, left, up, a, b, 0.16f * scale * drag, FOAM, 0.60f *
            u);
      }
    }
  }

  @Override
  protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
    if (fade <= 0.03f || rimFoot[0] == null) return;
    float wanting = 1f - ebbAt(t);
    float wall = wallAt(t);
    double level = surfaceY(t);
    float dish = dishAt(t);
    double throatY = basinCenter.y + 0.06;

    // water wall around the rim and the surface sloping inward.
    if (wanting > 0.02f && wall > 0.01f) {
      // Slope depth is 55% of the surface-to-throat height at full dish, and zero while the funnel
      // is closed.
      double sag = (level - throatY) * dish * 0.55;
      double inner = 0.34; // fraction of the way from rim to centre where the slope ends
      for (int i = 0; i < RIM; i++) {
        Vec3 p = rimFoot[i];
        Vec3 q = rimFoot[(i + 1) % RIM];
        FxGeometry.quadShaded(fog, cam, p.x, p.y, p.z, SEA_DEEP, 0.78f * wanting * fade,
            q.x, q.y, q.z, SEA_DEEP, 0.78f * wanting * fade, q.x, level, q.z, SEA, 0.62f *
                wanting * fade, p.x, level, p.z, SEA, 0.62f * wanting * fade);
        // inner edge of the sloping surface.
        double pix = p.x + (basinCenter.x - p.x) * inner;
        double piz = p.z + (basinCenter.z - p.z) * inner;
        double qix = q.x + (basinCenter.x - q.x) * inner;
        double qiz = q.z + (basinCenter.z - q.z) * inner;
        // surface sloping down from the rim toward the throat.
        FxGeometry.quadShaded(fog, cam, p.x, level, p.z, SEA, 0.60f * wanting * fade,
            q.x, level, q.z, SEA, 0.60f * wanting * fade, qix, level - sag, qiz,
            SEA_DEEP, 0.70f * wanting * fade, pix, level - sag, piz, SEA_DEEP, 0.70f *
                wanting * fade);
      }
      // dark throat down the centre.
      if (dish > 0.05f) {
        // The throat radius matches the inner edge of the sloping surface, which sits at 66% of
        // the radius, so the two meet without a gap.
        double lipR = radiusNow * (1 - inner);
        FxGeometry.cylinder(fog, cam, new Vec3(basinCenter.x, level - sag, basinCenter.z),
            new Vec3(basinCenter.x, throatY, basinCenter.z), (float) lipR, (float) (lipR *
                0.16), 16, SEA_DEEP, WET_SLATE, 0.74f * wanting * fade, 0.86f * wanting * fade);
      }
    }

    // wet ground ring outside the rim, fading outward.
    float wet = Math.max(0f, Math.min(1f, (t - floodEnd) / Math.max(4, floodEnd)));
    if (wet > 0.02f && rimSkirt[0] != null) {
      float a = 0.34f * wet * fade;
      for (int i = 0; i < RIM; i++) {
        Vec3 p = rimFoot[i];
        Vec3 q = rimFoot[(i + 1) % RIM];
        Vec3 po = rimSkirt[i];
        Vec3 qo = rimSkirt[(i + 1) % RIM];
        // The lift of 0.015 is smaller than BED_LIFT, so the wet ground draws under the water
        // surfaces. The alpha falls to 0 at the skirt for a soft outer edge.
        FxGeometry.quadShaded(fog, cam, p.x, p.y + 0.015, p.z, WET_SLATE, a, q.x, q.y + 0.015,
            q.z, WET_SLATE, a, qo.x, qo.y + 0.015, qo.z, WET_SLATE, 0f, po.x, po.y + 0.015,
            po.z, WET_SLATE, 0f);
      }
    }
  }
}
