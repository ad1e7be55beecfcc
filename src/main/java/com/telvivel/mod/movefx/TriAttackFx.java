package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Tri Attack: a fire, an ice and a lightning charge form on rings in front of the attacker, orbit
 * a common hub that arcs over to the target, then strike the target's high, middle and low thirds
 * one after another. Each strike leaves a lingering mark on its third: a scorch, frost plates or
 * crawling current.
 */
final class TriAttackFx extends AbstractMoveFx {

  private static final double TWO_PI = Math.PI * 2;
  private static final int FIRE_RIM = 0xFFFF8A18;
  private static final int FIRE_CORE = 0xFFFFD880;
  private static final int FIRE_DEEP = 0xFFB33206;
  private static final int ICE_RIM = 0xFF9FE6FF;
  private static final int ICE_CORE = 0xFFEAFCFF;
  private static final int ICE_DEEP = 0xFF2E7FBE;
  private static final int BOLT_RIM = 0xFFFFF06A;
  private static final int BOLT_CORE = 0xFFFFFFE0;
  private static final int BOLT_DEEP = 0xFFBFA000;
  private static final int SCORCH = 0xFF1A120B;
  private static final int SMOKE = 0xFF3B332B;

  private static final int NOMINAL = 52;
  private static final int FORM_END = 16;
  private static final int FLIGHT_END = 30;
  /** Nominal ticks between the three strikes. */
  private static final int HIT_GAP = 4;
  /** Nominal end of the lingering-mark phase. */
  private static final int HIT_END = 42;

  private static final int RINGS = 3;               // 0 fire kindling, 1 ice glaze, 2 lightning sparks.
  private static final int FIRE = 0, ICE = 1, BOLT = 2;
  private static final int TORUS_SEGS = 14, TORUS_SIDES = 5;
  private static final int FIRE_TONGUES = 8, ICE_TEETH = 10, BOLT_ARCS = 3, BOLT_HOOP = 10,
      DISCHARGE_ARMS = 8;
  // Decay lengths of the per-charge impact marks.
  private static final int SCORCH_LIFE = 22, FROST_LIFE = 14, CURRENT_LIFE = 8;
  private static final int FROST_PLATES = 6, CURRENT_CRAWLS = 4, LAND_TICKS = 3;

  private final int formEnd;           // all three charges have formed into the muster.
  private final int flightEnd;         // last flight tick (first impact at flightEnd + 1).
  private final int hitGap, hitEnd;
  private final boolean[] landed = new boolean[RINGS];
  /** Committed strike points on the target, fixed at each impact. */
  private final Vec3[] markAt = new Vec3[RINGS];
  private final long boltSeed;
  private float landFlash;
  private int landFlashAt = -1;

  TriAttackFx(Vec3 source, Entity target, Vec3 targetFallback, float scale,
      int durationTicks) {
    super(source, target, targetFallback, scale, durationTicks);
    this.formEnd = beat(FORM_END);
    // Flight must last at least 6 ticks past the form phase, so a short duration can never
    // collapse flight to zero length and make the hub divide by zero.
    this.flightEnd = Math.max(formEnd + 6, beat(FLIGHT_END));
    // At least 2 ticks between strikes keeps the three impacts on separate ticks even when the
    // duration is heavily compressed.
    this.hitGap = Math.max(2, beat(HIT_GAP));
    // The mark phase must outlast all three strikes plus 2 ticks; e.g. flightEnd 30, hitGap 4
    // gives at least 30 + 12 + 2 = 44, above the nominal 42.
    this.hitEnd = Math.max(flightEnd + hitGap * RINGS + 2, beat(HIT_END));
    // Drawn once, so the bolt shapes reseeded from it stay stable per flicker window for the whole
    // effect.
    this.boltSeed = rnd.nextLong();
    for (int k = 0; k < RINGS; k++) {
      // Placeholder until each charge lands; land() replaces it with the charge's real strike
      // point.
      markAt[k] = targetCenter;
    }
  }

  private int beat(int nominal) {
    // Rescales a nominal tick from the 52-tick timeline to the actual duration, never below 1;
    // e.g. duration 26 maps FORM_END 16 to round(8.0) = 8.
    return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
  }

  private double bodyW() {
    return Math.max(1.0, targetBox.getSize());
  }

  private double bodyH() {
    return Math.max(1.0, targetBox.getYsize());
  }

  private static float clamp01(float f) {
    return f < 0 ? 0 : f > 1 ? 1 : f;
  }

  private int hitTick(int k) {
    // Charge k strikes hitGap ticks after the one before it; with flightEnd 30 and gap 4 that is
    // ticks 31, 35 and 39.
    return flightEnd + 1 + k * hitGap;
  }

  private float ringRadius() {
    return (float) Math.max(0.9, bodyW() * 0.8);
  }

  private static Vec3[] frame(Vec3 axis) {
    // A zero axis falls back to straight up so normalize never divides by zero.
    Vec3 a = axis.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : axis.normalize();
    // The reference vector must not be near-parallel to the axis, or the cross product
    // degenerates; x is used when the axis is close to vertical.
    Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
    Vec3 u = a.cross(ref).normalize();
    Vec3 v = a.cross(u).normalize();
    return new Vec3[] {u, v};
  }

  /** Centre of the three charges: held in front of the attacker, then arcing to the impact point. */
  private Vec3 hub(float t) {
    Vec3 muster = source.add(dir.scale(Math.max(1.2, bodyW() * 0.9)))
        .add(0, 0.25, 0);
    if (t <= formEnd) {
      return muster;
    }
    float f = clamp01((t - formEnd) / (float) (flightEnd - formEnd));
    // Smoothstep: zero slope at both ends, so the hub leaves the muster and arrives at the impact
    // without a jolt.
    float ease = f * f * (3 - 2 * f);
    // The sine term lifts the path into an arc that peaks at mid-flight (ease 0.5) and returns to
    // zero on arrival.
    return muster.lerp(impactPoint, ease).add(0, Math.sin(ease * Math.PI) * bodyH() * 0.22, 0);
  }

  /**
   * Where charge k's ring is: orbiting the hub, then easing onto its strike point once it has
   * struck.
   */
  private Vec3 ringCenter(int k, float t) {
    float land = landing(k, t);
    Vec3 out = orbit(k, t);
    // Before landing the charge stays on its orbit; after landing it blends onto its strike point
    // over LAND_TICKS ticks.
    return land <= 0 ? out : out.lerp(markPoint(k), land);
  }

  /** The charge riding the orbit (pre-landing). */
  private Vec3 orbit(int k, float t) {
    Vec3[] f = frame(dir);
    // The orbit spread opens from zero to full over the form phase; Math.max(1, ...) guards
    // against formEnd being 0.
    double spread = ringRadius() * 2.4 * clamp01(t / (float) Math.max(1, formEnd));
    // Charges sit 120 degrees apart and all turn together at 0.16 rad per tick.
    double a = TWO_PI / RINGS * k + t * 0.16;
    return hub(t).add(f[0].scale(Math.cos(a) * spread)).add(f[1].scale(Math.sin(a) * spread));
  }

  /** 0..1 landing progress after the charge's strike tick. */
  private float landing(int k, float t) {
    return clamp01((t - hitTick(k)) / (float) LAND_TICKS);
  }

  /** Formation intensity: charges scale in staggered, dissipate as they land. */
  private float ringLife(int k, float t) {
    // Each charge appears 3 ticks after the one before it, matching the kindle ticks 2, 5 and 8.
    float drawn = clamp01((t - (1 + k * 3)) / (float) Math.max(1, formEnd - 2));
    // After its strike tick a charge fades out over 4 ticks.
    float spent = clamp01((t - hitTick(k)) / 4.0F);
    return drawn * (1 - spent);
  }

  /** The committed strike point on charge k's third (high fire / mid ice / low lightning). */
  private Vec3 markPoint(int k) {
    // Height fractions of the target's body for fire, ice and bolt, top to bottom.
    final double[] high = {0.74, 0.50, 0.28};
    // The target box's half-depth measured along the attack direction, so the mark sits on the
    // surface facing the attacker.
    double halfAlong = Math.abs(dir.x) * targetBox.getXsize() * 0.5
        + Math.abs(dir.z) * targetBox.getZsize() * 0.5;
    // Pulls the point back toward the attacker by that half-depth plus 0.2, so it lands in front
    // of the body, not inside it.
    Vec3 near = dir.scale(-(halfAlong + 0.2));
    return new Vec3(targetCenter.x, targetBox.minY + bodyH() * high[k], targetCenter.z)
        .add(near);
  }

  /** Lingering mark intensity per charge (scorch / frost / live current), with its decay. */
  private float mark(int k, float t) {
    int life = k == FIRE ? SCORCH_LIFE : k == ICE ? FROST_LIFE : CURRENT_LIFE;
    // The mark fades in over 2 ticks after the strike and begins to decay 3 ticks later over the
    // charge's own life length.
    float on = clamp01((t - hitTick(k)) / 2.0F);
    float off = clamp01((t - (hitTick(k) + 3)) / (float) life);
    return on * (1 - off);
  }

  /** This charge's slowly spinning ring plane. */
  private Vec3 ringNormal(int k, float t) {
    Vec3[] f = frame(dir);
    double a = t * (0.09 + k * 0.035) + k * 2.1;
    // The 0.62 forward bias keeps every ring plane tilted toward the attack direction while it
    // wobbles.
    return dir.scale(0.62).add(f[0].scale(Math.cos(a) * 0.78)).add(f[1].scale(Math.sin(a) * 0.78))
        .normalize();
  }

  @Override
  protected void onTick() {
    // The flash holds full strength on its landing tick, then decays by 14% each tick after.
    if (landFlashAt >= 0 && age > landFlashAt) {
      landFlash *= 0.86F;
    }

    if (age <= formEnd) { // ---- form: channel, then orbit + kindling, glaze and sparks ----
      if (age == 1) {
        // Channelling is held until 2 ticks past the end of flight.
        channelSelf(flightEnd + 2.0F);
        sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.6F, 0.8F);
      }
      gatherSelf(0.6F);
      kindle(FIRE, 2);
      kindle(ICE, 5);
      kindle(BOLT, 8);
      for (int k = 0; k < RINGS; k++) { // the charges manifest on their moving rings
        float life = ringLife(k, age);
        if (life <= 0.05F) {
          continue;
        }
        Vec3 c = ringCenter(k, age);
        Vec3[] f = frame(ringNormal(k, age));
        // A random angle means each tick sheds its mote from a different spot on the ring.
        double a = rnd.nextDouble() * Math.PI * 2;
        Vec3 on = c.add(f[0].scale(Math.cos(a) * ringRadius()))
            .add(f[1].scale(Math.sin(a) * ringRadius()));
        // Motes shed from a random point on each ring; fire embers rise.
        mote(on, jitter(0.03), 8 + rnd.nextInt(5), 0.05F * scale, rim(k), core(k),
            k == FIRE ? -0.004F : 0, 0.94F);
      }
      if (age % 4 == 3) {
        sound(hub(age), SoundEvents.NOTE_BLOCK_BELL.value(), 0.35F, 1.2F + age * 0.02F);
      }
      return;
    }

    if (age <= flightEnd) { // ---- flight: the three charges hurl at their thirds ----
      if (age == formEnd + 1) {
        thrustSelf(0);
        sound(source, SoundEvents.WIND_CHARGE_THROW, 0.85F, 0.9F);
        sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.6F, 1.5F);
      }
      braceSelf(0.6F);
      if (age % 3 == 0) {
        sound(hub(age), SoundEvents.WIND_CHARGE_THROW, 0.45F, 1.2F + rnd.nextFloat() * 0.4F);
      }
      for (int k = 0; k < RINGS; k++) {
        Vec3 c = ringCenter(k, age);
        mote(c.add(jitter(ringRadius() * 0.9)), jitter(0.02), 7 + rnd.nextInt(4), 0.05F * scale,
            rim(k), core(k), 0, 0.93F);
      }
      // The last flight tick gets a stronger shake, just before the first impact.
      traumaNear(age == flightEnd ? 0.12F : 0.04F, 26);
      return;
    }

    for (int k = 0; k < RINGS; k++) { // ---- impacts, one charge per hit gap ----
      // Strike each charge once; the >= test still catches a strike tick even if that exact age is
      // never seen.
      if (!landed[k] && age >= hitTick(k)) {
        landed[k] = true;
        // Stores the strike point for land() to use.
        markAt[k] = markPoint(k);
        land(k);
      }
    }
    if (age <= hitEnd) { // burn / frost / current marks lingering on each third
      for (int k = 0; k < RINGS; k++) {
        float m = mark(k, age);
        if (m <= 0.05F) {
          continue;
        }
        if (k == FIRE && age % 3 == 0) { // scorch smoke
          puff(markPoint(k).add(jitter(0.25)).add(0, 0.3, 0),
              new Vec3(0, 0.06, 0).add(jitter(0.02)), 26 + rnd.nextInt(12), 0.3F, 0.045F, SMOKE,
              0.28F);
        }
        if (k == ICE && age % 4 == 1) {
          mote(markPoint(k).add(jitter(0.3)), new Vec3(0, -0.04, 0).add(jitter(0.02)),
              14 + rnd.nextInt(8), 0.045F * scale, ICE_RIM, ICE_CORE, 0.008F, 0.96F);
        }
        if (k == BOLT && age % 2 == 0) { // lingering live current over the target
          mote(onTargetBody(), jitter(0.05), 7, 0.05F * scale, BOLT_RIM, BOLT_CORE, 0, 0.92F);
        }
      }
      return;
    }

    if (age == hitEnd + 1) {
      sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.6F, 1.1F);
    }
    // After hitEnd only the scorch smoke is still added, and only while the fire mark outlasts the
    // phase.
    if (age % 4 == 0) { // slow fade on the fire scorch smoke
      if (mark(FIRE, age) > 0.05F) {
        puff(markPoint(FIRE).add(jitter(0.3)).add(0, 0.35, 0), new Vec3(0, 0.05, 0),
            26 + rnd.nextInt(12), 0.28F, 0.04F, SMOKE, 0.22F);
      }
    }
  }

  /** Sound and shake as charge k kindles at the given tick (fire first, bolt last). */
  private void kindle(int k, int at) {
    // Fires only on its own tick, so each call in the form phase plays just once.
    if (age != at) {
      return;
    }
    Vec3 c = ringCenter(k, age);
    traumaNear(0.10F, 24);
    if (k == FIRE) {
      sound(c, SoundEvents.FIRECHARGE_USE, 0.7F, 1.1F);
      sound(c, SoundEvents.LAVA_POP, 0.5F, 1.3F);
    } else if (k == ICE) {
      sound(c, SoundEvents.GLASS_PLACE, 0.8F, 0.9F);
      sound(c, SoundEvents.AMETHYST_BLOCK_PLACE, 0.6F, 1.5F);
    } else {
      sound(c, SoundEvents.NOTE_BLOCK_BIT.value(), 0.8F, 1.9F);
      sound(c, SoundEvents.COPPER_BULB_TURN_ON, 0.6F, 1.7F);
    }
  }

  /** Charge k strikes its mark: sounds, shake, target reaction and a burst. */
  private void land(int k) {
    Vec3 at = markAt[k];
    // Each strike restarts the shared flash; a later strike takes over the flash from an earlier
    // one.
    landFlash = 1.0F;
    landFlashAt = age;
    if (k == FIRE) { // blaze, scorch reaction, ember burst and smoke
      sound(at, SoundEvents.BLAZE_SHOOT, 0.9F, 0.7F);
      sound(at, SoundEvents.FIRECHARGE_USE, 0.8F, 0.9F);
      sound(at, SoundEvents.LAVA_POP, 0.7F, 1.2F);
      traumaNear(0.25F, 26);
      strikeTarget(0.5F, React.SCORCH);
      burst(at, 16, FIRE_CORE, FIRE_RIM, 0.02F);
      for (int i = 0; i < 6; i++) {
        puff(at.add(jitter(0.3)).add(0, 0.25, 0), new Vec3(0, 0.08, 0).add(jitter(0.03)),
            26 + rnd.nextInt(12), 0.34F, 0.05F, SMOKE, 0.32F);
      }
    } else if (k == ICE) { // glass break, freeze reaction, crystal burst
      sound(at, SoundEvents.GLASS_BREAK, 1.0F, 0.8F);
      sound(at, SoundEvents.POWDER_SNOW_BREAK, 0.9F, 0.7F);
      sound(at, SoundEvents.AMETHYST_BLOCK_PLACE, 0.7F, 1.3F);
      traumaNear(0.3F, 28);
      strikeTarget(0.5F, React.FREEZE);
      burst(at, 18, ICE_CORE, ICE_RIM, 0.012F);
    } else { // explosion and thunder, convulse reaction, spark burst
      sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.85F, 0.9F);
      sound(at, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.9F, 1.1F);
      sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.8F, 2.0F);
      traumaNear(0.80F, 36);
      strikeTarget(1.3F, React.CONVULSE);
      burst(at, 26, BOLT_CORE, BOLT_RIM, 0);
    }
  }

  /** Radial burst of motes flung out from the strike point. */
  private void burst(Vec3 at, int count, int color, int halo, float gravity) {
    for (int i = 0; i < count; i++) {
      // Random directions around the aim, jittered and renormalized, so the burst is not a perfect
      // ring.
      Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
      // Random speed between 0.16 and 0.42 plus an upward kick of 0.1.
      mote(at.add(jitter(0.2)), out.scale(0.16 + rnd.nextDouble() * 0.26).add(0, 0.1, 0),
          14 + rnd.nextInt(10), (0.07F + rnd.nextFloat() * 0.04F) * scale, color, halo, gravity,
          0.95F);
    }
  }

  private static int rim(int k) {
    return k == FIRE ? FIRE_RIM : k == ICE ? ICE_RIM : BOLT_RIM;
  }

  private static int core(int k) {
    return k == FIRE ? FIRE_CORE : k == ICE ? ICE_CORE : BOLT_CORE;
  }

  private static int deep(int k) {
    return k == FIRE ? FIRE_DEEP : k == ICE ? ICE_DEEP : BOLT_DEEP;
  }

  // ---------------------------------------------------------------- rendering ----

  @Override
  protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
      float t) {
    for (int k = 0; k < RINGS; k++) {
      drawRing(buffer, cam, camLeft, camUp, k, t);
    }
    drawMarks(buffer, cam, camLeft, camUp, t);
    if (landFlash > 0.03F) {
      // Picks the most recently struck charge from the elapsed time since the first strike,
      // clamped to 0..2.
      int k = Math.max(0, Math.min(RINGS - 1, (int) ((t - hitTick(FIRE)) / hitGap)));
      Vec3 at = markPoint(k);
      MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at,
          (float) (bodyW() * (0.5 + (1 - landFlash) * 2.6)), 0.18F * scale, rim(k),
          0.55F * landFlash * fade, 26);
      FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, 0.28F * landFlash,
          0.07F, 6, rim(k), core(k), 0.28F * landFlash * fade, t * 0.2F);
      if (k == FIRE) { // flame tongues blooming out of the strike point
        drawScorchBloom(buffer, cam, camLeft, camUp, at, t);
      } else if (k == ICE) { // ice shards flung outward
        drawShatter(buffer, cam, at, t);
      } else { // arcs from the strike point
        drawDischarge(buffer, cam, camLeft, camUp, at, t);
      }
    }
  }

  /**
   * Fire impact eruption: a ring of flame tongues blooming out from the strike point, opening
   * and shrinking as the flash fades.
   */
  private void drawScorchBloom(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
      Vec3 at, float t) {
    float open = 1 - landFlash;
    for (int i = 0; i < FIRE_TONGUES; i++) {
      Vec3 out = aroundAim(TWO_PI / FIRE_TONGUES * i + t * 0.05);
      Vec3 root = at.add(out.scale(bodyW() * (0.35 + open * 0.7)));
      FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, root.x, root.y, root.z,
          out.add(0, 0.55, 0).normalize(), (float) (bodyW() * 0.9) * landFlash,  // reach, by age
          (float) (bodyW() * 0.11), FIRE_DEEP, FIRE_CORE, 0.85F * landFlash * fade, t * 0.7F + i * 1.9F);
    }
  }

  /**
   * Ice shatter: shards pushed outward from the strike point. All geometry is clamped to just
   * above the ground.
   */
  private void drawShatter(VertexConsumer buffer, Vec3 cam, Vec3 at, float t) {
    float open = 1 - landFlash;
    // Shards are kept 0.06 above the ground so they never sink into it.
    double floor = ground().y + 0.06;
    for (int i = 0; i < ICE_TEETH; i++) {
      Vec3 out = aroundAim(TWO_PI / ICE_TEETH * i + 0.3 + t * 0.02);
      // Pushes shards out as the flash fades; i % 3 staggers them across three distances.
      double push = bodyW() * (0.3 + open * 1.3) * (0.72 + 0.14 * (i % 3));
      Vec3 base = at.add(out.scale(push));
      Vec3 point = base.add(out.scale(bodyW() * 0.42 * landFlash))
          .add(0, bodyW() * 0.12 * (i % 2 == 0 ? 1 : -1), 0);
      if (base.y < floor) {
        base = new Vec3(base.x, floor, base.z);
      }
      if (point.y < floor) {
        point = new Vec3(point.x, floor, point.z);
      }
      FxGeometry.shard(buffer, cam, base, point, (float) (bodyW() * 0.10), ICE_DEEP, ICE_CORE,
          0.9F * landFlash * fade);
    }
  }

  /**
   * Lightning discharge: crackling arcs radiating from the strike point, two arcs down to the
   * ground, and a swelling band around the target.
   */
  private void drawDischarge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
      Vec3 at, float t) {
    // The seed changes every half tick, so the arcs re-jitter twice per tick while each frame
    // stays steady.
    long seed = boltSeed + (long) (t * 2) * 271L;
    float a = landFlash * fade;
    for (int i = 0; i < DISCHARGE_ARMS; i++) {
      Vec3 out = aroundAim(TWO_PI / DISCHARGE_ARMS * i + t * 0.1);
      Vec3 tip = at.add(out.scale(bodyW() * 2.2));
      // Each arm is drawn twice with the same seed: a wide dim halo and a narrow bright core on
      // one path.
      FxGeometry.bolt(buffer, cam, camLeft, camUp, at, tip, seed + i * 53L, 0.13F * scale,
          BOLT_RIM, 0.55F * a, 5);
      FxGeometry.bolt(buffer, cam, camLeft, camUp, at, tip, seed + i * 53L, 0.055F * scale,
          BOLT_CORE, 0.95F * a, 5);
    }
    Vec3 floor = ground();
    for (int i = 0; i < 2; i++) {
      Vec3 down = new Vec3(floor.x, floor.y + 0.05, floor.z)
          .add(aroundAim(i * Math.PI).scale(bodyW() * 0.4));
      FxGeometry.bolt(buffer, cam, camLeft, camUp, at, down, seed + 900L + i * 17L,
          0.11F * scale, BOLT_CORE, 0.85F * a, 5);
    }
    FxGeometry.sphereBand(buffer, cam, targetCenter, new Vec3(0, 1, 0),
        (float) (bodyW() * (0.6 + (1 - landFlash) * 1.8)), -1.2F, 1.2F, 2, 14, BOLT_CORE,
        BOLT_RIM, 0.30F * a, 0.12F * a);
  }

  /** A charge's ring: a torus for fire and ice, plus flame tongues, frost teeth or a live hoop. */
  private void drawRing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, int k,
      float t) {
    float life = ringLife(k, t);
    if (life <= 0.02F) {
      return;
    }
    Vec3 c = ringCenter(k, t);
    Vec3 n = ringNormal(k, t);
    Vec3[] f = frame(n);
    // Rings start at 35% of full radius and reach full size once life hits about 0.71.
    float r = ringRadius() * (0.35F + 0.65F * Math.min(1, life * 1.4F));
    float tube = r * 0.22F;
    double drawn = TWO_PI * Math.min(1,
        clamp01((t - (1 + k * 3)) / (float) Math.max(1, formEnd - 4)));
    if (t > formEnd) {
      drawn = TWO_PI; // fully drawn once in flight
    }
    float a = 0.75F * life * fade;
    if (k != BOLT) { // the spark ring has no solid torus
      torus(buffer, cam, c, f, r, tube * 2.1F, TORUS_SEGS, 4, deep(k), rim(k), a * 0.28F, drawn);
      torus(buffer, cam, c, f, r, tube, TORUS_SEGS, TORUS_SIDES, rim(k), core(k), a, drawn);
    }
    if (k == FIRE) { // the kindling licking round the ring
      for (int i = 0; i < FIRE_TONGUES; i++) {
        double slot = TWO_PI / FIRE_TONGUES * i;
        // Tongues appear only on the part of the arc already drawn.
        if (slot > drawn) {
          continue;
        }
        double ang = slot + t * 0.12;
        Vec3 out = f[0].scale(Math.cos(ang)).add(f[1].scale(Math.sin(ang)));
        Vec3 on = c.add(out.scale(r));
        FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, on.x, on.y, on.z, out, r * 0.85F,
            tube * 0.9F, FIRE_DEEP, FIRE_CORE, 0.8F * life * fade, t * 0.45F + i * 1.7F);
      }
    } else if (k == ICE) { // the glaze: frost teeth spiking outward
      for (int i = 0; i < ICE_TEETH; i++) {
        double ang = TWO_PI / ICE_TEETH * i;
        if (ang > drawn) {
          continue;
        }
        Vec3 out = f[0].scale(Math.cos(ang)).add(f[1].scale(Math.sin(ang)));
        Vec3 on = c.add(out.scale(r));
        double tilt = (i % 2 == 0 ? 1 : -1) * 0.35;
        Vec3 tip = on.add(out.scale(r * 0.55)).add(n.scale(r * tilt));
        FxGeometry.shard(buffer, cam, on, tip, tube * 1.15F, ICE_DEEP, ICE_CORE, 0.85F * life * fade);
      }
    } else { // the spark ring: a live crackling hoop + hopping arcs
      // The hoop reseeds every 2 ticks and the hopping arcs every 3 ticks, so the flicker rates
      // differ.
      long hoopSeed = boltSeed + (long) (t / 2.0F) * 613L;
      // The hoop is drawn only over the lit part of the ring.
      double lit = Math.min(drawn, TWO_PI);
      Vec3[] p = new Vec3[BOLT_HOOP + 1];
      for (int i = 0; i <= BOLT_HOOP; i++) {
        double ang = lit * i / (double) BOLT_HOOP;
        p[i] = c.add(f[0].scale(Math.cos(ang) * r)).add(f[1].scale(Math.sin(ang) * r));
      }
      for (int i = 0; i < BOLT_HOOP; i++) { // torn segments (re-drawn per flicker window)
        FxGeometry.bolt(buffer, cam, camLeft, camUp, p[i], p[i + 1], hoopSeed + i * 37L,
            tube * 0.8F, BOLT_RIM, 0.55F * life * fade, 2);
        FxGeometry.bolt(buffer, cam, camLeft, camUp, p[i], p[i + 1], hoopSeed + i * 37L,
            tube * 0.35F, BOLT_CORE, 0.95F * life * fade, 2);
      }
      long seed = boltSeed + (long) (t / 3.0F) * 977L;
      for (int i = 0; i < BOLT_ARCS; i++) {
        double slot = TWO_PI / BOLT_ARCS * i;
        if (slot > drawn) {
          continue;
        }
        double a0 = slot + t * 0.35;
        double a1 = a0 + Math.PI * (0.6 + 0.25 * Math.sin(t * 0.2 + i));
        Vec3 p0 = c.add(f[0].scale(Math.cos(a0) * r)).add(f[1].scale(Math.sin(a0) * r));
        Vec3 p1 = c.add(f[0].scale(Math.cos(a1) * r)).add(f[1].scale(Math.sin(a1) * r));
        FxGeometry.bolt(buffer, cam, camLeft, camUp, p0, p1, seed + i * 31L, tube * 0.7F,
            BOLT_RIM, 0.55F * life * fade, 6);
        FxGeometry.bolt(buffer, cam, camLeft, camUp, p0, p1, seed + i * 31L, tube * 0.3F,
            BOLT_CORE, 0.95F * life * fade, 6);
      }
    }
  }

  /** Inline torus builder that stops at the drawable arc length (partial formation rings). */
  private static void torus(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3[] f, float radius,
      float tube, int segs, int sides, int inner, int outer, float alpha, double to) {
    // Skip near-empty arcs, which would give degenerate zero-length segments.
    if (to <= 0.05) {
      return;
    }
    // The same segment count is spread over the drawn arc, so a partial ring keeps its smoothness.
    double step = to / segs;
    Vec3 prev = center.add(f[0].scale(radius));
    for (int i = 1; i <= segs; i++) {
      double a = step * i;
      Vec3 next = center.add(f[0].scale(Math.cos(a) * radius)).add(f[1].scale(Math.sin(a) * radius));
      FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, sides, inner, outer, alpha, alpha);
      prev = next;
    }
  }

  /** The lingering marks: scorch with flame licks, frozen plates and crawling current. */
  private void drawMarks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
      float t) {
    // fire scorch: glowing patch + flickering flame licks
    float burn = mark(FIRE, t);
    if (burn > 0.03F) {
      Vec3 at = markPoint(FIRE);
      Vec3[] ff = frame(dir);
      for (int i = 0; i < 4; i++) {
        double ang = Math.PI / 2 * i + t * 0.08;
        Vec3 on = at.add(ff[0].scale(Math.cos(ang) * bodyW() * 0.26))
            .add(ff[1].scale(Math.sin(ang) * bodyW() * 0.26));
        FxGeometry.flameLick(buffer, cam, camLeft, camUp, on.x, on.y, on.z,
            (float) (bodyH() * 0.30 * burn), 0.14F * scale, (float) (Math.cos(ang) * 0.2),
            (float) (Math.sin(ang) * 0.2), FIRE_DEEP, FIRE_RIM, FIRE_CORE, 0.7F * burn * fade,
            t * 0.5F + i * 2.1F, 5);
      }
      FxGeometry.disc(buffer, cam, at, dir.scale(-1), (float) (bodyW() * 0.30 * burn), 12,
          FIRE_CORE, FIRE_DEEP, 0.32F * burn * fade, 0);
    }
    // ice plates: shards frozen onto the middle third, angled back toward the attacker
    float frost = mark(ICE, t);
    if (frost > 0.03F) {
      Vec3 at = markPoint(ICE);
      Vec3[] f = frame(dir);
      for (int i = 0; i < FROST_PLATES; i++) {
        double ang = TWO_PI / FROST_PLATES * i + 0.4;
        // Plates sit at three radii, 0.2, 0.27 and 0.34 of body width, cycling with i % 3.
        double rr = bodyW() * (0.2 + 0.14 * (i % 3 / 2.0));
        Vec3 on = at.add(f[0].scale(Math.cos(ang) * rr)).add(f[1].scale(Math.sin(ang) * rr));
        Vec3 out = f[0].scale(Math.cos(ang)).add(f[1].scale(Math.sin(ang))).add(dir.scale(-0.7)).normalize();
        FxGeometry.shard(buffer, cam, on, on.add(out.scale(bodyW() * 0.3 * frost)),
            (float) (bodyW() * 0.10 * frost), ICE_DEEP, ICE_CORE, 0.85F * frost * fade);
      }
    }
    // lightning current: re-jittering arcs between random points inside the target's box
    float live = mark(BOLT, t);
    if (live > 0.03F) {
      // Reseeding from the half-tick step keeps the random end points the same within a frame
      // window and jumps them between windows.
      long seed = boltSeed + (long) (t * 2) * 131L;
      Random r = new Random(seed);
      for (int i = 0; i < CURRENT_CRAWLS; i++) {
        Vec3 a = new Vec3(targetBox.minX + r.nextDouble() * targetBox.getXsize(),
            targetBox.minY + r.nextDouble() * targetBox.getYsize(),
            targetBox.minZ + r.nextDouble() * targetBox.getZsize());
        Vec3 b = new Vec3(targetBox.minX + r.nextDouble() * targetBox.getXsize(),
            targetBox.minY + r.nextDouble() * targetBox.getYsize(),
            targetBox.minZ + r.nextDouble() * targetBox.getZsize());
        FxGeometry.bolt(buffer, cam, camLeft, camUp, a, b, seed + i, 0.10F * scale, BOLT_RIM,
            0.45F * live * fade, 6);
        FxGeometry.bolt(buffer, cam, camLeft, camUp, a, b, seed + i, 0.045F * scale, BOLT_CORE,
            0.85F * live * fade, 6);
      }
    }
  }

  @Override
  protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
      float t) {
    // dark scorch patch just in front of the fire mark
    float burn = mark(FIRE, t);
    if (burn <= 0.03F) {
      return;
    }
    // Pushed 0.04 toward the attacker so the dark disc sits just in front of the glowing fire
    // mark.
    Vec3 at = markPoint(FIRE).add(dir.scale(-0.04));
    FxGeometry.disc(fog, cam, at, dir.scale(-1), (float) (bodyW() * 0.34), 14, SCORCH, SMOKE,
        0.7F * burn * fade, 0.08F * burn * fade);
  }
}
