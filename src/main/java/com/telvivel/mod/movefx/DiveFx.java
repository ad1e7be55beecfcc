package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** DIVE / SUBMERGE -- the user plunges toward the target and a pool of water opens.
 *
 * <ul>
 *   <li><b>wake</b> -- the diver's head travels from the start to the impact point, the
 *       pool spreads from the start toward the midpoint, bow-wave arms trail behind and
 *       foam motes are thrown up to both sides.
 *   <li><b>breach</b> -- impact: splash sounds, the target is knocked down, spray is
 *       thrown and a curtain of water rises around the impact.
 *   <li><b>fall</b> -- the curtain panels topple one after another in bearing order while
 *       splashes walk around the impact.
 *   <li><b>settle</b> -- the curtain is gone and {@link #sheet} drains the pool to nothing.
 *       {@link #poolSpan} never shrinks.
 * </ul>
 */
final class DiveFx extends AbstractMoveFx {

  // Palette: deep blue into shallow teal, pale surf, crisp foam.
  private static final int DEEP = 0xFF0A3A68; // deep water blue (ARGB)
  private static final int SEA = 0xFF1E6FB4; // mid water blue
  private static final int PALE = 0xFF8FD8FF; // shallow pale blue
  private static final int FOAM = 0xFFF2FEFF; // white water
  private static final int HULL = 0xFF091B2A; // wake: dark grey-blue
  private static final int WET = 0xFF13212C;  // wake trailing edge and pool shadow

  /** Reference timeline for a {@value #NOMINAL}t movement step. Every phase boundary is
   * derived from {@link #duration}, so the stage ratios hold at any dive length. */
  private static final int NOMINAL = 46;
  private static final int WAKE_END = 12;
  private static final int BREACH_END = 22;
  private static final int FALL_END = 32;

  /** Body-radius multiplier added to the pool's target radius. */
  private static final double POOL_MARGIN = 1.8;
  /** Largest target pool radius. */
  private static final double POOL_CAP = 7.0;
  /** Water level as a fraction of body height before the pool spreads. */
  private static final double SUBMERGED = 1.15;
  /** Water level as a fraction of body height once the pool has spread; also the
   * diver's height within the water. */
  private static final double CHEST = 0.55;

  /** Segments in the outer rim loop. */
  private static final int RIM_SEGMENTS = 24;
  /** Segments in each surface disc. */
  private static final int SURFACE_SIDES = 20;
  /** Vertices per bow-wave arm. */
  private static final int ARM_POINTS = 6;
  /** Outward slant of each bow-wave arm off the plunge axis. */
  private static final double ARM_SPREAD = 0.42;
  /** Concurrent foam rings. */
  private static final int MAX_RUNGS = 6;
  /** Ticks a foam ring lives. */
  private static final int RUNG_LIFE = 26;
  /** Panels in the splash curtain. */
  private static final int CURTAIN_PANELS = 16;
  /** Ticks the curtain takes to rise. */
  private static final int CURTAIN_RISE = 4;
  /** Outward lean of a standing curtain panel. */
  private static final double CURTAIN_LEAN = 0.30;
  /** How far each panel topples once it starts. */
  private static final double TOPPLE_LEAN = 1.25;
  /** Spray drops thrown at the breach. */
  private static final int SPRAY_SHARDS = 14;
  /** Cap on live spray drops. */
  private static final int MAX_SPRAY = 20;

  private static final Vec3 UP = new Vec3(0, 1, 0);

  /** One spreading foam ring on the water. */
  private static final class Rung {
    Vec3 at;
    int born;
    float span;
  }

  /** One drop thrown off on a ballistic path. */
  private static final class Spray {
    Vec3 pos;
    Vec3 prev;
    Vec3 vel;
    Vec3 axis; // unit direction of the drop as it travels
    float len;
    double roll;
    double rollRate;
    int age;
    int life;
  }

  private final Entity user;
  private final List<Rung> rungs = new ArrayList<>();
  private final List<Spray> spray = new ArrayList<>();

  /** Ground level under the target; the pool's base. */
  private final double fieldY;
  /** Foot level of the user at cast. */
  private final double startY;
  /** Where the dive starts, at the user's feet. */
  private final Vec3 start;

  private final int wakeEnd;
  private final int breachEnd;
  private final int fallEnd;

  /** Impact point on the target's ground level. */
  private Vec3 hit;
  /** Where the pool sits and where its rings roll out from. */
  private Vec3 poolAt;
  /** Current pool radius -- only ever grows toward {@link #poolTarget}. */
  private double poolSpan;
  /** Midpoint between start and impact, where the pool settles. */
  private Vec3 poolMid;
  private double poolTarget;
  private double poolBase;
  /** Target body radius. */
  private double bodyR;
  /** Eased wake progress, 0..1. */
  private float spread;
  /** {@code 1} = full pool; drains to {@code 0} at the end. */
  private float sheet = 1f;
  /** Height fraction of the splash curtain. */
  private float curtain;
  /** {@code 0} = standing, {@code 1} = folded flat. */
  private float topple;
  private boolean breached;

  DiveFx(
    Vec3 source,
    Entity user,
    Entity target,
    Vec3 targetFallback,
    float scale,
    int durationTicks
  ) {
    super(source, target, targetFallback, scale, durationTicks);
    this.user = user;

    this.fieldY = targetBox.minY;
    AABB ub = (user != null && !user.isRemoved()) ? drawnBox(user) : null;
    // Without a live user, the dive starts at the target's ground level and below the source
    // point, so the plunge line stays level.
    this.startY = ub != null ? ub.minY : fieldY;
    this.start = ub != null
      ? new Vec3(ub.getCenter().x, this.startY, ub.getCenter().z)
      : new Vec3(source.x, this.startY, source.z);
    this.hit = new Vec3(targetCenter.x, fieldY, targetCenter.z);

    // getSize() averages the box's three extents, and the floor of 0.5 keeps tiny targets from
    // collapsing every radius that is derived from bodyR.
    this.bodyR = Math.max(0.5, targetBox.getSize() * 0.4);
    // The pool starts at three hull radii under the diver, and poolTarget is never allowed below
    // this starting size.
    this.poolBase = 3.0 * hullR();
    this.poolSpan = this.poolBase;
    this.poolAt = start; // the pool begins under the diver
    this.poolMid = start.lerp(hit, 0.5);
    // Example: a 6-block dive with bodyR 0.5 gives 6 * 0.6 + 0.5 * 1.8 = 4.5 as the target radius.
    // POOL_CAP limits long dives to 7.0.
    this.poolTarget = Math.max(
      this.poolBase,
      Math.min(POOL_CAP, start.distanceTo(hit) * 0.6 + bodyR * POOL_MARGIN)
    );

    this.wakeEnd = beat(WAKE_END);
    // Each later phase is forced at least 4 ticks past the one before, so a short dive still gets
    // a curtain rise and a fall. For example, at a duration of 10 ticks, wakeEnd = 3, beat(22) = 5
    // and beat(32) = 7, giving breachEnd = 7 and fallEnd = 11.
    this.breachEnd = Math.max(wakeEnd + 4, beat(BREACH_END));
    this.fallEnd = Math.max(breachEnd + 4, beat(FALL_END));
  }

  /** Scales a nominal tick count to this effect's duration. */
  private int beat(int nominal) {
    // Integer maths would truncate, so the product is divided as a float and rounded. Example:
    // with a duration of 23 ticks, beat(12) = round(12 * 23 / 46) = 6. The floor of 1 keeps a very
    // short dive from producing a zero-length phase.
    return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
  }

  // ---------------------------------------------------------------------------
  // State evolution
  // ---------------------------------------------------------------------------

  private static float clamp01(float f) {
    return f < 0 ? 0 : (f > 1 ? 1 : f);
  }

  /** Smoothstep. */
  private static float ease(float f) {
    return f * f * (3 - 2 * f);
  }

  @Override
  protected void onMissed() {
    // Re-aim the impact and the pool at the target's current centre; the pool never shrinks.
    this.hit = new Vec3(targetCenter.x, fieldY, targetCenter.z);
    this.poolMid = start.lerp(hit, 0.5);
    // The floor here is poolSpan rather than poolBase, so re-aiming after the pool has already
    // spread never pulls the target below its current radius.
    this.poolTarget = Math.max(
      poolSpan,
      Math.min(POOL_CAP, start.distanceTo(hit) * 0.6 + bodyR * POOL_MARGIN)
    );
  }

  /** Horizontal radius of the user's drawn box, or a fallback from the target size. */
  private double hullR() {
    AABB b = (user != null && !user.isRemoved()) ? drawnBox(user) : null;
    return b != null ? Math.max(0.45, Math.max(b.getXsize(), b.getZsize()) * 0.55) : bodyR * 0.8;
  }

  /** Water surface height above the pool base: falls from {@link #SUBMERGED} to
   * {@link #CHEST} of the body height as the pool spreads, and drains with {@link #sheet}. */
  private double level() {
    AABB b = (user != null && !user.isRemoved()) ? drawnBox(user) : null;
    double body = Math.max(0.8, b != null ? b.getYsize() : targetBox.getYsize());
    // Example: a body height of 1.8 gives 2.07 at spread 0 and 0.99 at spread 1. The 0.22 floor
    // applies before sheet is multiplied in, so the draining step can still bring the level to 0.
    return Math.max(0.22, body * (SUBMERGED - (SUBMERGED - CHEST) * spread)) * sheet;
  }

  /** Visible pool radius, shrinking as the sheet drains. */
  private double poolRadius() {
    return poolSpan * Math.max(0f, sheet);
  }

  private float run(float t) {
    // The max(1, ...) guards the division when wakeEnd is 0.
    return clamp01(t / Math.max(1, wakeEnd));
  }

  private void spreadPool() {
    float k = ease(run(age));
    spread = k;
    poolAt = start.lerp(poolMid, k);
    // Never recede: the sheet may thin, but the pool radius does not shrink
    poolSpan = Math.max(poolSpan, poolBase + (poolTarget - poolBase) * k);
  }

  /** Where the diver's head is at wake time {@code t}. */
  private Vec3 head(float t) {
    Vec3 flat = start.lerp(hit, ease(run(t)));
    // Because level() is recomputed on each call, the head sinks as spread grows and again as the
    // sheet drains.
    return new Vec3(flat.x, flat.y + level() * CHEST, flat.z);
  }

  private Vec3 lateral() {
    Vec3 l = new Vec3(-dir.z, 0, dir.x);
    // When dir has no horizontal part, such as a straight-down dive, the cross product is near
    // zero, so the code falls back to +X instead of normalising a zero vector.
    return l.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : l.normalize();
  }

  @Override
  protected void onTick() {
    if (age <= wakeEnd) {
      spreadPool();

      if (age == 1) {
        sound(start, SoundEvents.GENERIC_SPLASH, 0.85f, 1.0f);
        sound(start, SoundEvents.BOAT_PADDLE_WATER, 0.7f, 0.75f);
      }
      if (age % 3 == 0) {
        Vec3 h = head(age);
        // Bubbles along the plunge line
        sound(h, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.4f, 0.8f + rnd.nextFloat() * 0.5f);
        pushRung(h);
      }

      // Foam thrown up to both sides behind the diver's head
      Vec3 lat = lateral();
      for (int i = 0; i < 3; i++) {
        double side = rnd.nextBoolean() ? 1 : -1;
        Vec3 at = head(age)
          .add(lat.scale(side * bodyR * (0.4 + rnd.nextDouble() * 0.5)))
          .subtract(dir.scale(rnd.nextDouble() * bodyR));
        mote(
          at,
          lat.scale(side * 0.05).add(0, 0.05 + rnd.nextDouble() * 0.04, 0),
          12 + rnd.nextInt(8),
          0.05f,
          FOAM,
          PALE,
          0.01f,
          0.95f
        );
      }

      traumaNear(0.08f, 22.0);
      advance();
      return;
    }

    // This branch runs on exactly one tick, the first after wakeEnd. That is why curtain starts at
    // one rise step here, rather than at 0 as the breach formula below would give on that tick.
    if (!breached) {
      breached = true;
      curtain = 1f / CURTAIN_RISE;
      // One impact, layered from several sounds
      sound(hit, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0f, 1.15f);
      sound(hit, SoundEvents.GENERIC_EXPLODE.value(), 0.95f, 0.85f);
      sound(hit, SoundEvents.SPLASH_POTION_BREAK, 0.85f, 0.6f);
      sound(hit, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.8f, 0.55f);

      traumaNear(0.85f, 34.0);
      strikeTarget(1.6f, React.KNOCKDOWN);

      thrustSelf(0f);

      pushRung(hit);
      for (int i = 0; i < SPRAY_SHARDS; i++) {
        throwSpray();
      }

      // Water forced up and outward around the impact
      for (int i = 0; i < 24; i++) {
        Vec3 out = new Vec3(rnd.nextDouble() - 0.5, 0, rnd.nextDouble() - 0.5).normalize();
        mote(
          hit.add(out.scale(bodyR * 1.2)).add(0, level() + 0.1, 0),
          out.scale(0.1 + rnd.nextDouble() * 0.1).add(0, 0.26 + rnd.nextDouble() * 0.16, 0),
          16 + rnd.nextInt(10),
          0.06f,
          FOAM,
          PALE,
          0.022f,
          0.96f
        );
      }
      advance();
      return;
    }

    if (age <= breachEnd) {
      // The curtain reaches full height CURTAIN_RISE ticks after wakeEnd. Example: at age wakeEnd
      // + 2 it stands at 0.5.
      curtain = clamp01((age - wakeEnd) / (float) CURTAIN_RISE);

      if (age % 2 == 0) {
        sound(hit, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.45f, 0.6f + rnd.nextFloat() * 0.5f);
        throwSpray();
      }
      // Rising foam around the impact
      if (age % 3 == 0) {
        mote(
          hit.add(jitter(bodyR * 1.4)).add(0, level() + rnd.nextDouble() * bodyR * 2.4, 0),
          new Vec3(0, 0.07, 0).add(jitter(0.03)),
          12 + rnd.nextInt(6),
          0.05f,
          PALE,
          SEA,
          0.006f,
          0.96f
        );
      }
      advance();
      return;
    }

    if (age <= fallEnd) {
      // The max(1, ...) guards the division, although the constructor already keeps fallEnd at
      // least 4 ticks past breachEnd.
      topple = clamp01((age - breachEnd) / (float) Math.max(1, fallEnd - breachEnd));
      // The curtain sinks only to a quarter of its height while the panels fold, then is cleared
      // at settle.
      curtain = 1f - topple * 0.75f;
      if (age % 2 == 0) {
        // Splashes walk around the impact as the panels fold
        double ang = topple * Math.PI * 2;
        Vec3 down = MoveFxDraw.onFlatRing(hit, (float) (bodyR * 2.2), ang).add(0, level(), 0);
        sound(down, SoundEvents.SPLASH_POTION_BREAK, 0.45f, 0.9f + rnd.nextFloat() * 0.5f);
        pushRung(down);
      }
      if (age % 4 == 0) {
        sound(hit, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.35f, 1.1f + rnd.nextFloat() * 0.4f);
      }
      advance();
      return;
    }

    // Settle: the curtain is gone and the pool drains over the remaining ticks
    if (age == fallEnd + 1) {
      sound(poolAt, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.55f, 0.85f);
      sound(poolAt, SoundEvents.BOAT_PADDLE_WATER, 0.45f, 0.65f);
    }

    curtain = 0f;
    // The sheet drains linearly to 0 over the ticks after fallEnd. Example: with duration 46 and
    // fallEnd 32, it loses 1/14 per tick.
    sheet = Math.max(0f, sheet - 1f / Math.max(1, duration - fallEnd));

    if (age % 5 == 0) {
      sound(poolAt, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.3f, 1.2f + rnd.nextFloat() * 0.4f);
      pushRung(poolAt.add(jitter(poolRadius() * 0.5)));
    }
    advance();
  }

  private void pushRung(Vec3 at) {
    // The oldest ring is evicted first, so at most MAX_RUNGS rings are ever alive.
    if (rungs.size() >= MAX_RUNGS) {
      rungs.remove(0);
    }
    Rung r = new Rung();
    // Every ring is flattened onto the pool's current base height, whatever the height of the
    // point that spawned it.
    r.at = new Vec3(at.x, poolAt.y, at.z);
    r.born = age;
    r.span = (float) (bodyR * 0.6);
    rungs.add(r);
  }

  private void throwSpray() {
    // Once the cap is reached, new drops are dropped rather than replacing old ones.
    if (spray.size() >= MAX_SPRAY) {
      return;
    }
    Spray s = new Spray();
    Vec3 out = new Vec3(rnd.nextDouble() - 0.5, 0, rnd.nextDouble() - 0.5).normalize();
    s.pos = hit.add(out.scale(bodyR * 2.0)).add(0, level() + bodyR * (1.6 + rnd.nextDouble()), 0);
    s.prev = s.pos;
    s.vel = out
      .scale(0.09 + rnd.nextDouble() * 0.09)
      .add(0, 0.12 + rnd.nextDouble() * 0.10, 0);
    s.axis = out.add(0, 0.6 + rnd.nextDouble() * 0.5, 0).normalize();
    s.roll = rnd.nextDouble() * Math.PI * 2;
    s.rollRate = 0.16 + rnd.nextDouble() * 0.12;
    s.len = (float) (bodyR * (0.5 + rnd.nextDouble() * 0.6));
    s.life = 26 + rnd.nextInt(10);
    spray.add(s);
  }

  private void advance() {
    // Rings expire by age here as well as by eviction in pushRung.
    rungs.removeIf(r -> age - r.born >= RUNG_LIFE);

    for (Iterator<Spray> it = spray.iterator(); it.hasNext(); ) {
      Spray s = it.next();
      s.prev = s.pos;
      s.roll += s.rollRate;
      // Gravity is applied before the 0.975 drag, and both are applied before the move, so a fresh
      // drop climbs for a few ticks and then falls.
      s.vel = s.vel.add(0, -0.028, 0).scale(0.975);
      s.pos = s.pos.add(s.vel);
      // A drop that falls back into the water leaves a ring and is removed
      if (s.pos.y <= hit.y + level() + 0.05) {
        pushRung(s.pos);
        it.remove();
      } else if (++s.age >= s.life) {
        it.remove();
      }
    }
  }

  // ---------------------------------------------------------------------------
  // Rendering
  // ---------------------------------------------------------------------------

  @Override
  protected void renderCore(
    VertexConsumer buffer,
    Vec3 cam,
    Vector3f camLeft,
    Vector3f camUp,
    float t
  ) {
    // Nothing is drawn once both the pool and the curtain are gone, and that covers spray too,
    // even while drops are still alive.
    if (sheet <= 0.01f && curtain <= 0.01f) {
      return;
    }

    float a = fade;

    // The rim, surface and wake belong to the pool and leave with it
    if (sheet > 0.01f) {
      drawRim(buffer, cam, camLeft, camUp, t, a);
      drawSurface(buffer, cam, t, a);
      // The wake is drawn for two ticks past the plunge so it does not vanish on the breach tick.
      if (t <= wakeEnd + 2) {
        drawWake(buffer, cam, camLeft, camUp, t, a);
      }
    }
    if (curtain > 0.02f) {
      drawCurtain(buffer, cam, camLeft, camUp, a);
    }
    drawSpray(buffer, cam, t, a);
  }

  /** The pool's outer wall with a swelling foam lip. */
  private void drawRim(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, float a) {
    double r = poolRadius();
    double lv = level();
    if (r < 0.2 || lv < 0.05) {
      return;
    }
    Vec3[] lip = new Vec3[RIM_SEGMENTS + 1];
    for (int i = 0; i <= RIM_SEGMENTS; i++) {
      double ang = Math.PI * 2 / RIM_SEGMENTS * i;
      double swellF = 1.0 + Math.sin(ang * 3.0 + t * 0.1) * 0.03;
      lip[i] = MoveFxDraw.onFlatRing(poolAt, (float) (r * swellF), ang).add(0, lv, 0);
    }
    for (int i = 0; i < RIM_SEGMENTS; i++) {
      Vec3 b0 = new Vec3(lip[i].x, poolAt.y + 0.03, lip[i].z);
      Vec3 b1 = new Vec3(lip[i + 1].x, poolAt.y + 0.03, lip[i + 1].z);
      FxGeometry.wall(buffer, cam, b0, b1, (float) lv, DEEP, SEA, 0.3f * a, 0.42f * a);
    }
    FxGeometry.ribbon(buffer, cam, camLeft, camUp, lip, (float) (bodyR * 0.08), (float) (bodyR * 0.08), FOAM, FOAM, 0.5f * a, 0.5f * a);
  }

  /** The water surface disc and the foam rings spreading across it. */
  private void drawSurface(VertexConsumer buffer, Vec3 cam, float t, float a) {
    double r = poolRadius();
    if (r < 0.2) {
      return;
    }
    Vec3 s = new Vec3(poolAt.x, poolAt.y + level(), poolAt.z);
    FxGeometry.disc(buffer, cam, s, UP, (float) r, SURFACE_SIDES, DEEP, SEA, 0.2f * a, 0.28f * a);
    for (Rung rung : rungs) {
      // k is 0 for a ring born this tick, so a ring first shows one partial tick later. Its alpha
      // reaches 0 as k reaches 1.
      float k = clamp01((t - rung.born) / (float) RUNG_LIFE);
      if (k <= 0f) {
        continue;
      }
      FxGeometry.ring(buffer, cam, rung.at.x, s.y + 0.02, rung.at.z, (float) (rung.span * (0.4 + k * 3.0)),
        (float) (bodyR * 0.1), PALE, 0.32f * (1f - k) * a, 20);
      FxGeometry.ring(buffer, cam, rung.at.x, s.y + 0.03, rung.at.z, (float) (rung.span * (0.2 + k * 1.7)),
        (float) (bodyR * 0.07), FOAM, 0.22f * (1f - k) * a, 16);
    }
  }

  /** Bow-wave arms fanning back from the diver's head, and a bar of water across it. */
  private void drawWake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, float a) {
    Vec3 h = head(t);
    Vec3 lat = lateral();
    double reach = bodyR * 3.4;
    Vec3[] arm = new Vec3[ARM_POINTS];
    for (int side = -1; side <= 1; side += 2) {
      for (int i = 0; i < ARM_POINTS; i++) {
        double k = i / (double) (ARM_POINTS - 1);
        Vec3 at = h.subtract(dir.scale(reach * k)).add(lat.scale(side * reach * ARM_SPREAD * k));
        double wob = Math.sin(t * 0.4 + k * 4.0) * bodyR * 0.05;
        arm[i] = new Vec3(at.x, at.y + level() * 0.45 + 0.04 + wob * 0.2, at.z);
      }
      FxGeometry.ribbon(buffer, cam, camLeft, camUp, arm, (float) (bodyR * 0.22), (float) (bodyR * 0.06), FOAM, SEA, 0.55f * a, 0.05f * a);
    }
    FxGeometry.cylinder(buffer, cam, h.add(lat.scale(bodyR * 0.55)), h.subtract(lat.scale(bodyR * 0.55)),
      (float) (bodyR * 0.16), (float) (bodyR * 0.16), 8, PALE, SEA, 0.4f * a, 0.4f * a);
  }

  /** The splash curtain: a ring of panels rising around the impact, leaning outward,
   * that topple one after another during the fall phase. */
  private void drawCurtain(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float a) {
    double base = bodyR * 1.15;
    double full = bodyR * (4.5 + 1.0 * 1.0);

    Vec3[] lip = new Vec3[CURTAIN_PANELS + 1];
    float[] alpha = new float[CURTAIN_PANELS + 1];
    for (int i = 0; i <= CURTAIN_PANELS; i++) {
      // The extra point at index CURTAIN_PANELS wraps back to panel 0, which closes the lip loop.
      int p = i % CURTAIN_PANELS;
      double ang = Math.PI * 2 * p / CURTAIN_PANELS;
      // A falling panel leans further out, drops lower and fades
      double gone = panelFall(p);
      double lean = CURTAIN_LEAN + TOPPLE_LEAN * gone;
      // A fully fallen panel keeps 15% of its height, leans out by TOPPLE_LEAN more and keeps 30%
      // alpha.
      double h = full * curtain * (1.0 - gone * 0.85);
      Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
      lip[i] = hit
        .add(out.scale(base + h * lean))
        .add(0, level() + h, 0);
      alpha[i] = (float) (1.0 - gone * 0.7);
    }

    // Each panel is dark at its foot on the water and lighter toward the lip
    for (int p = 0; p < CURTAIN_PANELS; p++) {
      double a0 = Math.PI * 2 * p / CURTAIN_PANELS;
      double a1 = Math.PI * 2 * (p + 1) / CURTAIN_PANELS;
      Vec3 o0 = new Vec3(Math.cos(a0), 0, Math.sin(a0));
      Vec3 o1 = new Vec3(Math.cos(a1), 0, Math.sin(a1));
      Vec3 f0 = hit.add(o0.scale(base)).add(0, level(), 0);
      Vec3 f1 = hit.add(o1.scale(base)).add(0, level(), 0);
      float al = alpha[p] * a;

      FxGeometry.quadShaded(
        buffer,
        cam,
        f0.x,
        f0.y,
        f0.z,
        DEEP,
        0.55f * al,
        f1.x,
        f1.y,
        f1.z,
        DEEP,
        0.55f * al,
        lip[p + 1].x,
        lip[p + 1].y,
        lip[p + 1].z,
        PALE,
        0.4f * al,
        lip[p].x,
        lip[p].y,
        lip[p].z,
        PALE,
        0.4f * al
      );
      // A streak running up each panel edge
      FxGeometry.shard(buffer, cam, f0, lip[p], (float) (bodyR * 0.1), SEA, FOAM, 0.45f * al);
    }
    // Foam along the top of the curtain
    FxGeometry.ribbon(buffer, cam, camLeft, camUp, lip, (float) (bodyR * 0.16), (float) (bodyR * 0.16), FOAM, FOAM, 0.75f * a, 0.75f * a);
  }

  /** Fall progress of one panel, 0..1; panels start falling in index order. */
  private double panelFall(int panel) {
    if (topple <= 0f) {
      return 0;
    }
    double phase = panel / (double) CURTAIN_PANELS;
    // Each panel falls over a 0.45 slice of the topple, staggered by its index
    return Math.max(0, Math.min(1, (topple - phase * 0.55) / 0.45));
  }

  /** Airborne drops -- short tumbling streaks along their ballistic paths. */
  private void drawSpray(VertexConsumer buffer, Vec3 cam, float t, float a) {
    // Only the fraction of t past the current tick is kept, 0..1, and it is used to interpolate
    // each drop between its last two positions.
    double pt = Math.max(0, Math.min(1, t - age));
    for (Spray s : spray) {
      float life = 1f - s.age / (float) s.life;
      if (life <= 0f) {
        continue;
      }
      Vec3 at = s.prev.lerp(s.pos, pt);
      // The axis precesses so the drops tumble
      Vec3 axis = s
        .axis
        .add(new Vec3(Math.sin(s.roll) * 0.5, 0, Math.cos(s.roll) * 0.5))
        .normalize();
      Vec3 tip = at.add(axis.scale(s.len));
      FxGeometry.shard(
        buffer,
        cam,
        at.subtract(axis.scale(s.len * 0.3)),
        tip,
        s.len * 0.22f,
        SEA,
        FOAM,
        0.55f * life * a
      );
      FxGeometry.shard(buffer, cam, at, tip.subtract(axis.scale(s.len * 0.25)), s.len * 0.09f, FOAM, PALE, 0.75f * life * a);
    }
  }

  /** The dark parts: the diver's wake during the plunge, and the pool's shadow while it
   * drains. */
  @Override
  protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    float a = fade;

    // The diver's dark hull cutting through the water
    if (t <= wakeEnd + 1 && sheet > 0.05f) {
      Vec3 h = head(t);
      Vec3 lat = lateral();
      double r = hullR();
      Vec3 at = new Vec3(h.x, h.y - level() * 0.2, h.z);
      FxGeometry.boulder(
        fog,
        cam,
        at,
        (float) (r * 1.0),
        (float) (r * 0.18),
        (float) (r * 0.45),
        0.14f,
        8800L,
        Math.atan2(dir.z, dir.x),
        HULL,
        WET,
        0.8f * a
      );
      FxGeometry.shard(fog, cam, at, at.add(dir.scale(r * 1.5)), (float) (r * 0.26), HULL, WET, 0.8f * a);
      FxGeometry.shard(fog, cam, at, at.subtract(dir.scale(r * 1.2)).add(lat.scale(r * 0.4)), (float) (r * 0.16), HULL, WET, 0.7f * a);
      FxGeometry.shard(fog, cam, at, at.subtract(dir.scale(r * 1.2)).subtract(lat.scale(r * 0.4)), (float) (r * 0.16), HULL, WET, 0.7f * a);
    }

    // Dark depth under the pool once the curtain has fallen, fading as the sheet drains
    if (age > fallEnd) {
      FxGeometry.disc(
        fog,
        cam,
        new Vec3(poolAt.x, poolAt.y + 0.03, poolAt.z),
        UP,
        (float) poolSpan,
        20,
        WET,
        WET,
        (0.2f + 0.25f * sheet) * a,
        0.04f * a
      );
    }
  }
}
