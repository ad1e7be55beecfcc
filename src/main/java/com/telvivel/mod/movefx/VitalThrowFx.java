package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Vital Throw, in three beats: a TAKE-UP of stomping steps that leave dirt rings and shards, an
 * OVERHEAD ARC that carries the target from in front of the user over the hip, and a SLAM that
 * drives it into the ground behind the user with a crater, dust and an impact flash. Afterwards
 * the user takes two steps back.
 */
final class VitalThrowFx extends AbstractMoveFx {
  private static final int DIRT = 0xFF4E3B27;
  private static final int DIRT_DARK = 0xFF1E170F;
  private static final int DUST = 0xFF8B7A5D;
  private static final int DUST_PALE = 0xFFD6C29B;
  private static final int IMPACT_WHITE = 0xFFFFF6E4;

  // ===== timing: beat positions as fractions of the duration =====
  private static final float TAKE_P = 0.46f;      // end of the take-up, the target is lifted
  private static final float LIFT_END_P = 0.54f;  // lift complete, the target is overhead
  private static final float SLAM_P = 0.60f;      // the slam
  private static final float RELEASE_P = 0.76f;   // the steps back begin
  private static final float MOVE_END_P = 0.96f;  // end of the lingering dust
  // ===== take-up steps =====
  private static final int COUNT_EVERY = 4;       // ticks between steps
  private static final int COUNT_PANELS = 14;     // wall panels per step ring
  private static final int COUNT_SET = 3;         // ticks for a step ring to rise
  private static final int MAX_STEPS = 8;         // step rings kept
  private static final int GRIT_TEETH = 6;        // shards around the newest step ring
  // ===== the arc =====
  private static final double OVER_THE_TOP = 0.55; // swing value at lift end; the arc radius also shrinks by this share
  private static final int ARC_POINTS = 14;         // arc samples over a full swing
  private static final double ARC_DRAW_IN = 0.55;
  // ===== slam ring and prints =====
  private static final int COLLAR_PANELS = 22;
  private static final int COLLAR_TICKS = 12;
  private static final int PRESS_TICKS = 5;
  private static final Vec3 UP = new Vec3(0, 1, 0);

  private static final class Print {
    Vec3 at;
    double half; // half-extent along the lateral axis
    double wide; // half-extent along the aim axis
    int born;
    int press;   // ticks to press in fully
    float weight;
  }

  private static final class Step {
    Vec3 at;
    double r; // ring radius
    int born;
  }

  private final Entity user;
  private final List<Print> prints = new ArrayList<>();
  private final List<Step> steps = new ArrayList<>();
  private final double groundY;
  private final double bodyW;
  private final double bodyH;
  private final int takeAt;
  private final int liftEnd;
  private final int slamAt;
  private final int releaseAt;
  private final int endTick;
  private Vec3 aimFlat;
  private Vec3 lateral;
  private Vec3 hip;     // pivot of the arc, at hip height slightly ahead of the user
  private Vec3 landing; // where the target is slammed down, behind the user
  private double reach;
  private boolean taken;
  private boolean slammed;
  private int stepsBack;
  private float swath;
  private float flash;

  VitalThrowFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
    super(source, target, targetFallback, scale, durationTicks);
    this.user = user;
    this.groundY = targetBox.minY;
    this.bodyW = Math.max(0.8, targetBox.getSize());
    this.bodyH = Math.max(1.0, targetBox.getYsize());
    // beat ticks from the duration fractions, each kept after the one before and inside the duration
    this.takeAt = Math.min(duration - 8, Math.max(4, at(TAKE_P)));
    this.liftEnd = Math.min(duration - 6, Math.max(takeAt + 2, at(LIFT_END_P)));
    this.slamAt = Math.min(duration - 4, Math.max(liftEnd + 2, at(SLAM_P)));
    this.releaseAt = Math.min(duration - 2, Math.max(slamAt + 3, at(RELEASE_P)));
    this.endTick = Math.min(duration, Math.max(releaseAt + 4, at(MOVE_END_P)));
    reaim();
    takeHold();
  }

  /**
   * Turns a duration fraction into a tick, never below 1. For example, 0.46 of 40 rounds 18.4 to
   * 18.
   */
  private int at(float p) {
    return Math.max(1, Math.round(p * duration));
  }

  @Override
  protected void onMissed() {
    // until the take-up the hold follows the target; once lifted, the throw is committed
    if (!taken) {
      reaim();
      takeHold();
    }
  }

  /**
   * If the target sits straight above or below the source, the horizontal run has no direction, so
   * +X is used instead. The lateral axis is the aim axis turned a quarter turn in the horizontal
   * plane.
   */
  private void reaim() {
    Vec3 run = new Vec3(targetCenter.x - source.x, 0, targetCenter.z - source.z);
    this.aimFlat = run.lengthSqr() > 1.0e-6 ? run.normalize() : new Vec3(1, 0, 0);
    this.lateral = new Vec3(-aimFlat.z, 0, aimFlat.x);
  }

  /**
   * The landing sits behind the hip at reach times (1 - OVER_THE_TOP). For example, a reach of 2.0
   * puts it 0.9 behind the hip, at the target's ground height.
   */
  private void takeHold() {
    // the arc pivots at the user's hip, a little ahead along the aim
    AABB b = body();
    double hipY = b.minY + Math.max(0.6, b.getYsize() * 0.55);
    this.hip = new Vec3(b.getCenter().x, hipY, b.getCenter().z).add(aimFlat.scale(userHalf() * 0.65));
    double flat = Math.hypot(targetCenter.x - hip.x, targetCenter.z - hip.z);
    // keep a minimum reach so a target standing close still gets a visible arc
    this.reach = Math.max(bodyW * 0.80, flat);
    // the end of the arc: behind the hip, at the shrunken radius
    this.landing = new Vec3(hip.x - aimFlat.x * reach * (1 - OVER_THE_TOP), groundY,
        hip.z - aimFlat.z * reach * (1 - OVER_THE_TOP));
  }

  /**
   * While the user is gone or removed, this uses a fixed 1.2-wide box around the source. That box
   * reaches 1.2 below the source and 0.6 above it.
   */
  private AABB body() {
    return user != null && !user.isRemoved()
        ? drawnBox(user)
        : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
  }

  private double userHalf() {
    AABB b = body();
    return Math.max(0.35, Math.max(b.getXsize(), b.getZsize()) * 0.5);
  }

  private double userGroundY() {
    return body().minY;
  }

  private Vec3 feet() {
    AABB b = body();
    return new Vec3(b.getCenter().x, userGroundY(), b.getCenter().z);
  }

  private Vec3 spread(double m) {
    return new Vec3((rnd.nextDouble() - 0.5) * 2 * m, 0, (rnd.nextDouble() - 0.5) * 2 * m);
  }

  /** swing parameter: 0 until the take-up, rising to OVER_THE_TOP by lift end, reaching 1 at the slam */
  private double swing(float t) {
    if (t <= takeAt) return 0;
    if (t <= liftEnd) {
      float k = (t - takeAt) / Math.max(1, liftEnd - takeAt);
      return OVER_THE_TOP * (k * k * (3 - 2 * k)); // smoothstep rise
    }
    float k = Math.min(1f, (t - liftEnd) / Math.max(1, slamAt - liftEnd));
    return OVER_THE_TOP + (1 - OVER_THE_TOP) * k * k; // accelerating fall
  }

  /** point on the arc for swing {@code u}: in front of the hip at 0, over it mid-swing, at the landing at 1 */
  private Vec3 station(double u) {
    double phi = u * Math.PI;
    double r = reach * (1 - OVER_THE_TOP * u);
    double rise = hip.y - groundY;
    double y = hip.y + r * Math.sin(phi) - rise * u * u;
    return new Vec3(hip.x + aimFlat.x * r * Math.cos(phi), Math.max(groundY + 0.06, y),
        hip.z + aimFlat.z * r * Math.cos(phi));
  }

  /** sampled arc points from the start of the swing up to {@code upTo} */
  private Vec3[] arc(double upTo) {
    int n = Math.max(3, (int) Math.ceil(ARC_POINTS * Math.max(0.12, upTo)));
    Vec3[] pts = new Vec3[n + 1];
    for (int i = 0; i <= n; i++) pts[i] = station(upTo * i / n);
    return pts;
  }

  private void mark(Vec3 at, double half, double wide, float weight) {
    mark(at, half, wide, weight, PRESS_TICKS);
  }

  private void mark(Vec3 at, double half, double wide, float weight, int press) {
    Print p = new Print();
    p.at = at;
    p.half = half;
    p.wide = wide;
    p.born = age;
    // The press time is floored at 1 so that depth() never divides by zero.
    p.press = Math.max(1, press);
    p.weight = weight;
    prints.add(p);
  }

  /**
   * Press-in runs from 0 at birth to 1 after press ticks. It uses partial ticks, so the print
   * sinks smoothly between frames.
   */
  private float depth(Print p, float t) {
    return Math.min(1f, Math.max(0f, (t - p.born) / p.press));
  }

  @Override
  protected void onTick() {
    // The flash drops below the 0.03 draw cutoff about 11 ticks after the slam, since 0.72 to the
    // 11th is about 0.027.
    flash *= 0.72f;
    // Until the lift, the aim and the hold are recomputed every tick so they follow a moving
    // target.
    if (!taken) {
      reaim();
      takeHold();
    }

    // ===== TAKE-UP =====
    if (age <= takeAt) {
      gatherSelf(0.35f + 0.50f * ((float) age / takeAt));
      // The stance prints press in over takeAt ticks, so they reach full depth just as the lift
      // starts.
      if (age == 1) {
        sound(feet(), SoundEvents.WARDEN_HEARTBEAT, 0.7f, 0.8f);
        // braced stance: a print under each foot, pressing in over the whole take-up
        for (int i = -1; i <= 1; i += 2)
          mark(feet().add(lateral.scale(i * userHalf() * 0.55)).subtract(aimFlat.scale(userHalf() * 0.5)),
              userHalf() * 0.55, userHalf() * 0.30, 0.7f, takeAt);
      }
      if (age % COUNT_EVERY == 0) {
        sound(feet(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.32f, 0.5f);
        Step s = new Step();
        s.at = feet().add(0, 0.02, 0);
        // Rings shrink from 2.6 to 1.1 user half-widths across the take-up.
        s.r = userHalf() * (2.6 - 1.5 * ((float) age / takeAt)); // rings contract as the take-up goes on
        s.born = age;
        steps.add(s);
        // Only the newest MAX_STEPS rings are kept; the oldest is dropped first.
        if (steps.size() > MAX_STEPS) steps.remove(0);
        // dust drawn inward from the ring
        for (int i = 0; i < 9; i++) {
          double a = (Math.PI * 2 / 9) * i + rnd.nextDouble() * 0.3;
          Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
          Vec3 at = feet().add(out.scale(s.r)).add(0, 0.05, 0);
          puff(at, out.scale(-0.035), 16 + rnd.nextInt(8), 0.16f, 0.012f, DUST, 0.2f);
          mote(at, out.scale(-0.05).add(0, 0.015, 0), 12 + rnd.nextInt(6), 0.035f, DUST_PALE, DUST, 0.004f, 0.94f);
        }
      }
      if (age % 5 == 2) sound(feet(), SoundEvents.SAND_STEP, 0.4f, 0.5f);
      return;
    }

    // ===== the lift, once =====
    if (!taken) {
      taken = true;
      swath = 1;
      takeHold();
      // The lift lasts until slightly past the slam, and never less than 6 ticks.
      liftTarget(Math.max(6f, (slamAt - takeAt + 2)));
      sound(hip, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.85f, 0.6f);
      sound(hip, SoundEvents.GRINDSTONE_USE, 0.7f, 0.5f);
      sound(feet(), SoundEvents.SAND_STEP, 0.6f, 0.5f);
      // the spot the target is torn from: a print and a dust burst
      Vec3 tore = new Vec3(targetCenter.x, groundY, targetCenter.z);
      mark(tore, bodyW * 0.45, bodyW * 0.45, 0.5f);
      for (int i = 0; i < 18; i++) {
        double a = rnd.nextDouble() * Math.PI * 2;
        Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
        puff(tore.add(out.scale(bodyW * 0.4)).add(0, 0.08, 0),
            out.scale(0.05).add(0, 0.07 + rnd.nextDouble() * 0.05, 0), 22 + rnd.nextInt(12), 0.28f, 0.045f, DUST, 0.28f);
      }
    }

    // ===== THE ARC =====
    if (age > takeAt && age < slamAt) {
      braceSelf(0.85f);
      double u = swing(age);
      Vec3 load = station(u);
      // grit falling off the carried target
      for (int i = 0; i < 3; i++)
        mote(load.add(spread(bodyW * 0.30)).add(0, rnd.nextDouble() * bodyW * 0.30, 0),
            new Vec3(0, -0.04 - rnd.nextDouble() * 0.05, 0).add(spread(0.03)),
            14 + rnd.nextInt(10), 0.05f, DUST_PALE, DUST, 0.012f, 0.95f);
      puff(load.add(spread(bodyW * 0.35)).add(0, rnd.nextDouble() * bodyW * 0.25, 0),
          new Vec3(0, -0.02, 0).add(spread(0.02)), 20 + rnd.nextInt(10), 0.30f, 0.04f, DUST, 0.26f);
      if (age % 3 == 0) {
        sound(load, SoundEvents.TUFF_BREAK, 0.45f, 0.55f + (float) u * 0.5f);
        traumaNear(0.07f, 22);
      }
    }

    // ===== THE SLAM =====
    if (age >= slamAt && !slammed) {
      slammed = true;
      flash = 1f;
      slamTarget();
      strikeTarget(1.6f, AbstractMoveFx.React.KNOCKDOWN);
      faceplantTarget(3.0f);
      crushSelf();
      traumaNear(0.85f, 44);
      sound(landing, SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.0f, 0.8f);
      sound(landing, SoundEvents.PLAYER_BIG_FALL, 1.0f, 0.5f);
      sound(landing, SoundEvents.ROOTED_DIRT_BREAK, 0.9f, 0.45f);
      sound(landing, SoundEvents.PLAYER_ATTACK_STRONG, 0.85f, 0.5f);
      // the crater print, a ring of dust and flying grit
      mark(landing, bodyW * 0.95, bodyW * 0.42, 1.0f);
      for (int i = 0; i < 34; i++) {
        double a = rnd.nextDouble() * Math.PI * 2;
        Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
        double d = bodyW * (0.5 + rnd.nextDouble() * 0.6);
        puff(landing.add(out.scale(d)).add(0, 0.09, 0), out.scale(0.10 + rnd.nextDouble() * 0.10)
            .add(0, 0.035, 0), 30 + rnd.nextInt(16), 0.44f, 0.07f, DUST, 0.38f);
      }
      for (int i = 0; i < 26; i++) {
        double a = rnd.nextDouble() * Math.PI * 2;
        Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
        mote(landing.add(out.scale(bodyW * 0.45)).add(0, 0.10, 0),
            out.scale(0.14 + rnd.nextDouble() * 0.18).add(0, 0.12 + rnd.nextDouble() * 0.14, 0),
            16 + rnd.nextInt(12), 0.055f, DUST_PALE, DUST, 0.032f, 0.96f);
      }
    }

    // The trail fades by 0.86 per tick after the slam, falling under the 0.03 render cutoff after
    // roughly 24 ticks.
    if (slammed) swath *= 0.86f;

    // ===== two steps back after the release =====
    if (age >= releaseAt && stepsBack < 2 && age < endTick - 2 && (age - releaseAt) % 4 == 0) {
      stepsBack++;
      Vec3 back = feet().subtract(aimFlat.scale(userHalf() * (0.9 + stepsBack * 0.9)));
      for (int i = -1; i <= 1; i += 2)
        mark(back.add(lateral.scale(i * userHalf() * 0.5)), userHalf() * 0.45, userHalf() * 0.26, 0.45f);
      sound(back, SoundEvents.SAND_STEP, 0.5f, 0.55f);
      puff(back.add(spread(0.2)).add(0, 0.05, 0), new Vec3(0, 0.035, 0), 20 + rnd.nextInt(10), 0.22f, 0.035f, DUST, 0.22f);
    }
    // ===== dust settling over the crater =====
    if (slammed && age % 3 == 0 && age < endTick) {
      Vec3 at = landing.add(spread(bodyW * 0.9)).add(0, bodyH * (0.6 + rnd.nextDouble() * 0.4), 0);
      puff(at, new Vec3(0, -0.05, 0), 18 + rnd.nextInt(10), 0.26f, 0.02f, DUST, 0.22f);
    }
    // This plays exactly once, because age passes each value only once.
    if (slammed && age == releaseAt + 4) sound(landing, SoundEvents.GRAVEL_BREAK, 0.55f, 0.45f);
  }

  @Override
  protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    // When the flash has decayed, the whole core pass is skipped.
    if (flash <= 0.03f) return;
    // the impact flash: a ground ring and a camera-facing ring growing as the flash decays
    float grown = 1f - flash;
    FxGeometry.ring(buffer, cam, landing.x, landing.y + 0.05, landing.z,
        (float) (bodyW * (0.7 + grown * 2.2)), (float) (bodyW * 0.16), IMPACT_WHITE, 0.55f * flash * fade, 30);
    MoveFxDraw.camRing(buffer, cam, camLeft, camUp, landing.add(0, bodyH * 0.18, 0),
        (float) (bodyW * (0.5 + grown * 1.5)), (float) (bodyW * 0.08), IMPACT_WHITE, 0.4f * flash * fade, 26);
  }

  @Override
  protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    // ===== step rings: low walls of uneven height rising around each step =====
    for (Step s : steps) {
      // A ring rises over COUNT_SET ticks after it is born and is hidden until it has started.
      float set = Math.min(1f, Math.max(0f, (t - s.born) / COUNT_SET));
      if (set <= 0.01f) continue;
      float alpha = 0.55f * set * fade;
      final int seg = COUNT_PANELS;
      for (int i = 0; i < seg; i++) {
        double a0 = (Math.PI * 2 / seg) * i, a1 = (Math.PI * 2 / seg) * (i + 1);
        Vec3 p0 = MoveFxDraw.onFlatRing(s.at, (float) s.r, a0), p1 = MoveFxDraw.onFlatRing(s.at, (float) s.r, a1);
        // Wall heights vary with the segment index and the birth tick only, so each ring keeps the
        // same uneven profile from frame to frame.
        float h = (float) (userHalf() * 0.28 * set * (0.65 + 0.35 * Math.abs(Math.sin(i * 2.1 + s.born))));
        FxGeometry.wall(fog, cam, p0, p1, h, DIRT_DARK, DUST, alpha, alpha * 0.35f);
      }
    }
    // shards leaning inward around the newest step
    if (!steps.isEmpty()) {
      Step in = steps.get(steps.size() - 1);
      float set = Math.min(1f, Math.max(0f, (t - in.born) / COUNT_SET));
      for (int i = 0; i < GRIT_TEETH && set > 0.01f; i++) {
        double a = (Math.PI * 2 / GRIT_TEETH) * i + in.born * 0.4;
        Vec3 base = MoveFxDraw.onFlatRing(in.at, (float) (in.r * 0.6), a);
        Vec3 tip = base.add(-Math.cos(a) * userHalf() * 0.12, userHalf() * 0.30 * set,
            -Math.sin(a) * userHalf() * 0.12);
        FxGeometry.shard(fog, cam, base, tip, (float) (userHalf() * 0.08), DIRT_DARK, DUST, 0.6f * set * fade);
      }
    }
    // prints: a dark plate with raised edges at the front and back, pressing in over time
    for (Print p : prints) {
      // Prints are laid out along the current lateral and aim axes. Those axes are frozen at the
      // lift, so all later prints share one orientation.
      float d = depth(p, t); // 0 -> 1 press-in
      if (d <= 0.01f) continue;
      float alpha = (0.35f + 0.5f * p.weight) * d * fade;
      Vec3 a = p.at.add(lateral.scale(-p.half)).add(aimFlat.scale(-p.wide)).add(0, 0.02, 0);
      Vec3 b = p.at.add(lateral.scale(p.half)).add(aimFlat.scale(-p.wide)).add(0, 0.02, 0);
      Vec3 c = p.at.add(lateral.scale(p.half)).add(aimFlat.scale(p.wide)).add(0, 0.02, 0);
      Vec3 e = p.at.add(lateral.scale(-p.half)).add(aimFlat.scale(p.wide)).add(0, 0.02, 0);
      FxGeometry.quadFace(fog, cam, a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z, e.x, e.y, e.z, DIRT_DARK, alpha);
      FxGeometry.wall(fog, cam, a, b, (float) (p.wide * 0.40 * d * p.weight), DIRT_DARK, DIRT, alpha, alpha * 0.30f);
      FxGeometry.wall(fog, cam, e, c, (float) (p.wide * 0.40 * d * p.weight), DIRT_DARK, DIRT, alpha, alpha * 0.30f);
    }

    // ===== the throw: braced leg and arms while carrying, the arc trail, the carried mass and the slam ring =====
    if (!taken || swath <= 0.03f) return;
    // The swing is evaluated at the partial tick t, so the load moves smoothly between ticks.
    double u = swing(t);
    if (!slammed) {
      Vec3 load = station(u);
      // a braced shard from the ground ahead of the hip, leaning toward the load
      Vec3 base = hip.add(aimFlat.scale(userHalf() * 1.15));
      base = new Vec3(base.x, groundY + 0.04, base.z);
      Vec3 tip = hip.add(aimFlat.scale(userHalf() * 1.5));
      Vec3 toward = load.subtract(tip);
      // This guards against normalizing a zero vector when the load sits right at the tip.
      if (toward.lengthSqr() > 1.0e-6) {
        tip = tip.add(toward.normalize().scale(userHalf() * 0.35));
      }
      FxGeometry.shard(fog, cam, base, tip, (float) (userHalf() * 0.45), DIRT_DARK, DIRT,
          0.55f * swath * fade);
      // both arms from the shoulders to the load
      AABB b = body();
      for (int i = -1; i <= 1; i += 2) {
        Vec3 shoulder = new Vec3(b.getCenter().x, userGroundY() + b.getYsize() * 0.72, b.getCenter().z)
            .add(lateral.scale(i * userHalf() * 0.7));
        FxGeometry.segment(fog, cam, camLeft, camUp, shoulder, load, (float) (userHalf() * 0.14), DIRT_DARK,
            0.5f * swath * fade);
      }
    }
    // The trail always spans at least 8% of the swing, so it is visible from the first tick of the
    // lift.
    Vec3[] pts = arc(Math.max(0.08, u));
    float w = (float) (bodyW * 0.85);
    // two ribbons along the swept arc: a wide dusty one and a narrower dark core
    FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, w * 0.35f, w, DUST, DIRT, 0.14f * swath * fade, 0.34f * swath * fade);
    FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, w * 0.12f, w * 0.45f, DIRT, DIRT_DARK,
        0.20f * swath * fade, 0.40f * swath * fade);
    if (!slammed) {
      Vec3 load = station(u);
      FxGeometry.sphereBand(fog, cam, load, UP, (float) (bodyW * 0.5), -0.9f, 0.9f, 3, 10,
          DIRT_DARK, DIRT, 0.42f * swath * fade, 0.26f * swath * fade);
    }
    if (slammed) {
      // a ring wall spreading from the landing and sinking as it grows
      float k = Math.min(1f, (t - slamAt) / COLLAR_TICKS);
      if (k < 1f) {
        final int sides = COLLAR_PANELS;
        double r = bodyW * (0.6 + k * 2.8);
        float h = (float) (bodyW * 0.55 * (1 - k) + 0.05);
        float alpha = 0.42f * (1 - k) * fade;
        for (int i = 0; i < sides; i++) {
          double a0 = (Math.PI * 2 / sides) * i;
          double a1 = (Math.PI * 2 / sides) * (i + 1);
          Vec3 p0 = MoveFxDraw.onFlatRing(landing.add(0, 0.03, 0), (float) r, a0);
          Vec3 p1 = MoveFxDraw.onFlatRing(landing.add(0, 0.03, 0), (float) r, a1);
          FxGeometry.wall(fog, cam, p0, p1, h, DIRT, DUST, alpha, 0f);
        }
      }
    }
  }
}
