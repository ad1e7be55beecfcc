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
 * Earth move body. Three cracking fronts run out along the ground from the
 * caster's feet; when the last one reaches the target, a column rises under it
 * and slabs heave up around it.
 */
final class TerrainPulseFx extends AbstractMoveFx {
  private static final int WHITE = 0xFFFFFFFF, PALE = 0xFFF0F3F8, GRIT = 0xFF8C8578, GRIT_DARK = 0xFF4E4A42, DUST = 0xFF6A5C48;

  private static final int NOMINAL = 54;
  private static final int STOMP_LAG = 5;   // the stamp lands this many ticks before the first front
  private static final int READ_END = 8;    // grit gathering ends
  private static final int PULSE_TICK = 12; // first cracking front rips out
  private static final int FRONT_GAP = 4;   // between the three fronts
  private static final int TRAVEL = 10;     // a front's path to the column's ring
  private static final int RUN_OUT = 7;     // a front's life past its travel
  private static final float RUN_PAST = 1.28F; // fronts run this far past the ring, then fade
  private static final int RISE_SPAN = 5;   // column grows up on the read
  private static final int FALL_SPAN = 11;  // ...and shrinks back out
  private static final int FRONTS = 3;
  private static final int RIM_SEGS = 20;

  // The cracking ring — a low dust bank with a pale crest, laid on the ground.
  private static final double CREST_HALF = 0.16; // of reach
  private static final double CREST_RISE = 0.1;

  // The press: side slabs grow up around the column on the read.
  private static final int PANELS = 9;
  private static final double PANEL_OUT = 1.2;  // ring radius, of the victim's half-width
  private static final double PANEL_HIGH = 0.55; // tallest point, of the box height

  private static final double FLOOR_LIFT = 0.04; // keep draws off the deck
  private static final double GROUND_CLEAR = 0.55;

  private static final float GRIT_FALL = 0.0028F;
  private static final float GRIT_DRAG = 0.93F;

  private static final int HISS_EVERY = 9; // ticks between sand hisses

  private static final class Front {
    int born;
    int index;
    boolean broke; // the crack has met the column's ring and been answered
  }

  private final List<Front> fronts = new ArrayList<>();
  private final int readEnd;
  private final int pulseTick;
  private final int stampTick;
  private final int frontGap;
  private final int travel;
  private final int runOut;
  private final int riseSpan;
  private final int fallSpan;
  private AABB casterNow;  // measured once per tick
  private double reachNow; // the reach at this tick, measured once and shared
  private AABB victimNow;
  private int launched;
  private boolean struck;
  private int strikeTick = -1;
  private float column;
  private float hit;

  TerrainPulseFx(Vec3 source, Entity target, Vec3 targetFallback, float soundScale, int durationTicks) {
    super(source, target, targetFallback, soundScale, durationTicks);
    this.readEnd = Math.max(3, beat(READ_END));
    // The pulse always comes at least two ticks after the grit gathering ends, even when scaling
    // would squeeze them together.
    this.pulseTick = Math.max(readEnd + 2, beat(PULSE_TICK));
    // With STOMP_LAG 5 and pulseTick 12, the stamp lands on tick 7; the floor of 1 stops it from
    // landing at or before the first tick.
    this.stampTick = Math.max(1, pulseTick - STOMP_LAG);
    this.frontGap = Math.max(2, beat(FRONT_GAP));
    // Every tick span is stretched by duration / NOMINAL and then given a floor, so very short
    // durations still leave each phase at least a few ticks long.
    this.travel = Math.max(5, beat(TRAVEL));
    this.runOut = Math.max(3, beat(RUN_OUT));
    this.riseSpan = Math.max(2, beat(RISE_SPAN));
    // The fall span is kept at least two ticks above the rise span, so (fallSpan - riseSpan) in
    // the column fall never drops to zero or below.
    this.fallSpan = Math.max(riseSpan + 2, beat(FALL_SPAN));
  }

  private int beat(int nominal) {
    // A worked value: with duration 27, beat(12) = round(12 * 27 / 54) = 6. The floor of 1 keeps
    // any phase from going to zero ticks.
    return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
  }

  private static float clamp01(float v) {
    return v < 0 ? 0 : (v > 1 ? 1 : v);
  }

  private static float ease(float p) {
    float q = clamp01(p);
    // A cubic ease-out, so it is quick at first and settles at 1. For p = 0.5 it gives 1 - 0.125 =
    // 0.875.
    return 1.0F - (1.0F - q) * (1.0F - q) * (1.0F - q);
  }

  // The caster's box: the posed one, else the drawn entity box, else a box around the source.
  private AABB measureCaster() {
    AABB posed = posedUserBox();
    if (posed != null) {
      return posed;
    }
    Entity caster = userEntity();
    // When neither a posed box nor an entity exists, the box is taken around the source, mostly
    // below it: 1.2 down, 0.4 up and 0.6 to each side.
    return caster != null ? drawnBox(caster)
        : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
  }

  private AABB casterBox() {
    // During a tick the cached box is used. Outside one, before the first tick has run, the box is
    // measured fresh.
    return casterNow != null ? casterNow : measureCaster();
  }

  private double measureReach() {
    AABB box = casterBox();
    double span = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    // A degenerate box with every side at or under 1e-3 falls back to a reach of 1, so sizes
    // scaled from reach never collapse.
    return span > 1.0E-3 ? span : 1.0;
  }

  private double reach() {
    // reachNow is 0 until the first tick runs, and then this measures it directly.
    return reachNow > 0 ? reachNow : measureReach();
  }

  // The target's posed box; the stored target box while missing.
  private AABB measureVictim() {
    // When the move has missed, the posed box is ignored and the stored target box is used
    // instead.
    AABB posed = missed ? null : posedTargetBox();
    return posed != null ? posed : targetBox;
  }

  private AABB victim() {
    return victimNow != null ? victimNow : measureVictim();
  }

  private double victimHalf() {
    AABB box = victim();
    // Half the wider horizontal side, never under 0.1, so rings and slabs keep a visible size on
    // thin targets.
    return Math.max(0.1, Math.max(box.getXsize(), box.getZsize()) * 0.5);
  }

  // The shake's center and the column's feet, snapped to whatever is under them.
  private Vec3 origin() {
    return casterGround();
  }

  private Vec3 footing() {
    Vec3 c = victim().getCenter();
    return new Vec3(c.x, surfaceUnder(c.x, c.z, victim().minY), c.z);
  }

  // How far the front has to run: source to column's ring (floored to reach).
  private double span() {
    Vec3 src = origin();
    Vec3 feet = footing();
    double dx = feet.x - src.x;
    double dz = feet.z - src.z;
    // The distance is horizontal only. It is floored at 0.8 of reach, so a target standing at the
    // caster's feet still gets a front that travels.
    return Math.max(reach() * 0.8, Math.sqrt(dx * dx + dz * dz));
  }

  private boolean casterGrounded() {
    AABB box = casterBox();
    Vec3 c = box.getCenter();
    // The caster counts as grounded when its feet sit within 0.55 of the surface, or within 35% of
    // its height if that is larger.
    return box.minY - surfaceUnder(c.x, c.z, box.minY) <= Math.max(GROUND_CLEAR, box.getYsize() * 0.35);
  }

  private boolean victimGrounded() {
    AABB box = victim();
    Vec3 c = box.getCenter();
    return box.minY - surfaceUnder(c.x, c.z, box.minY) <= Math.max(GROUND_CLEAR, box.getYsize() * 0.35);
  }

  private float radius(Front f, float t) {
    float p = (t - f.born) / (float) travel;
    // A front's progress is capped at RUN_PAST. That lets it overshoot the ring by 28% instead of
    // stopping on it, and before birth it stays at 0.
    return (float) (span() * Math.max(0, Math.min(RUN_PAST, p)));
  }

  private float life(Front f, float t) {
    // Life stays at 1 for the whole of the travel and then falls off linearly over runOut ticks.
    return 1.0F - clamp01((t - (f.born + travel)) / (float) runOut);
  }

  // A ground point at the given radius and angle, lifted just above the surface.
  private Vec3 onFront(Vec3 from, float radius, double angle) {
    double x = from.x + Math.cos(angle) * radius;
    double z = from.z + Math.sin(angle) * radius;
    return new Vec3(x, surfaceUnder(x, z, from.y) + FLOOR_LIFT, z);
  }

  private Vec3[] frontRing(Vec3 from, float radius) {
    Vec3[] ring = new Vec3[RIM_SEGS];
    for (int i = 0; i < RIM_SEGS; i++) {
      ring[i] = onFront(from, radius, (Math.PI * 2 * i) / RIM_SEGS);
    }
    return ring;
  }

  @Override
  protected void onTick() {
    // All three are measured once, here at the start of the tick, so every later call in this tick
    // sees the same boxes and reach.
    casterNow = measureCaster();
    reachNow = measureReach();
    victimNow = measureVictim();
    // The punch flash decays geometrically, losing 14% each tick, from 1 after the strike.
    hit *= 0.86F;

    if (age == 1) {
      sound(casterBox().getCenter(), SoundEvents.DEEPSLATE_BREAK, 0.4F, 0.55F);
    }

    // The stamp prep: loose grit drifts in toward the caster.
    if (age <= readEnd && casterGrounded()) {
      Vec3 src = origin();
      double r = reach() * 1.5;
      for (int i = 0; i < 3; i++) {
        double ang = rnd.nextDouble() * Math.PI * 2;
        Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
        Vec3 c = src.add(dir.scale(r * (0.5 + rnd.nextDouble() * 0.8)));
        Vec3 ground = new Vec3(c.x, surfaceUnder(c.x, c.z, src.y) + FLOOR_LIFT, c.z);
        mote(ground, dir.scale(-(0.055 + rnd.nextDouble() * 0.035)).add(0, 0.03, 0),
            14 + rnd.nextInt(8), (float) (reach() * 0.035), GRIT, PALE, GRIT_FALL, GRIT_DRAG);
      }
      if (age % 3 == 0) {
        sound(src, SoundEvents.GRAVEL_STEP, 0.3F, 0.6F);
      }
    }

    if (age == stampTick) {
      stompSelf(0.0F); // the caster stamps
    }

    // A front rips out at the caster's feet every few ticks.
    if (launched < FRONTS && age >= pulseTick && (age - pulseTick) % frontGap == 0) {
      Front f = new Front();
      f.born = age;
      f.index = launched;
      fronts.add(f);
      launched++;
      Vec3 src = origin();
      // launched has already been incremented, so this is true for the third and last front.
      boolean heavy = launched == FRONTS;
      sound(src, SoundEvents.GRAVEL_BREAK, heavy ? 0.95F : 0.65F, 0.55F + launched * 0.06F);
      sound(src, SoundEvents.ROOTED_DIRT_BREAK, heavy ? 0.7F : 0.45F, 0.6F);
      if (heavy) {
        traumaNear(0.22F, 24);
      }
      // The fissure pops: dust and kicked turf at the feet.
      if (casterGrounded()) {
        for (int i = 0; i < 10; i++) {
          double ang = rnd.nextDouble() * Math.PI * 2;
          Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
          Vec3 c = src.add(dir.scale(reach() * (0.2 + rnd.nextDouble() * 0.5)));
          puff(new Vec3(c.x, surfaceUnder(c.x, c.z, src.y) + FLOOR_LIFT, c.z),
              dir.scale(0.045 + rnd.nextDouble() * 0.035).add(0, 0.055, 0), 20 + rnd.nextInt(12),
              (float) (reach() * 0.22), 0.034F, DUST, 0.32F, 0.002F, 0.93F);
        }
      }
    }

    // ===== The cracking fronts.
    Vec3 src = origin();
    for (Front f : fronts) {
      float r = radius(f, age);
      // Fronts too small or too faded get no particles, though they stay in the list until their
      // life reaches 0.
      if (r <= 0.05F || life(f, age) <= 0.15F) {
        continue;
      }
      // Kicked turf arcing off the lip.
      for (int i = 0; i < 2; i++) {
        double ang = rnd.nextDouble() * Math.PI * 2;
        Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
        Vec3 c = onFront(src, r, ang);
        mote(c.add(jitter(reach() * 0.06)),
            dir.scale(0.03 + rnd.nextDouble() * 0.025).add(0, 0.075 + rnd.nextDouble() * 0.045, 0),
            22 + rnd.nextInt(12), (float) (reach() * 0.033),
            GRIT, PALE, GRIT_FALL, GRIT_DRAG);
      }
      // Dust along the line.
      if (age % 2 == 0) {
        double ang = rnd.nextDouble() * Math.PI * 2;
        Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
        puff(onFront(src, r, ang), dir.scale(0.03).add(0, 0.035, 0), 18 + rnd.nextInt(10),
            (float) (reach() * 0.18), 0.03F, DUST, 0.26F, 0.0016F, 0.94F);
      }
    }

    // ===== The read: a crack meets the column's ring and the ground punches again.
    double need = span();
    for (Front f : fronts) {
      // Each front answers only once, when its radius first reaches the span. The 0.001 slack
      // guards against float rounding at the meeting point.
      if (f.broke || radius(f, age) < need - 0.001) {
        continue;
      }
      f.broke = true;
      // Only the last front, index FRONTS - 1, strikes the target and starts the column. The
      // earlier ones only give a small shake.
      boolean heavy = f.index == FRONTS - 1;
      Vec3 feet = footing();
      if (heavy) {
        struck = true;
        strikeTick = age;
        hit = 1.0F;
        strikeTarget(1.2F, React.CRUMPLE); // the punch reaches the body this tick
        traumaNear(0.55F, 32);
        sound(feet, SoundEvents.STONE_BREAK, 1.0F, 0.55F);
        sound(feet, SoundEvents.GRAVEL_BREAK, 0.9F, 0.5F);
        sound(feet, SoundEvents.GENERIC_EXPLODE.value(), 0.55F, 1.15F);
        breakGround(feet, 26, 0.075, 0.11);
      } else {
        traumaNear(0.08F, 20);
        sound(feet, SoundEvents.ROOTED_DIRT_BREAK, 0.5F, 0.6F);
        breakGround(feet, 8, 0.045, 0.06);
      }
    }

    // Fronts are removed only after the read loop, so a front can still break on the same tick it
    // runs out.
    fronts.removeIf(f -> life(f, age) <= 0.0F);

    // ===== The column rises under the target, then sinks back.
    if (struck) {
      // k counts from the strike: the column eases up over riseSpan ticks and then sinks linearly
      // back to 0 at fallSpan.
      int k = age - strikeTick;
      column = k <= riseSpan ? ease(k / (float) riseSpan)
          : 1.0F - clamp01((k - riseSpan) / (float) (fallSpan - riseSpan));
      // The shove applies only while the column is rising, and never on a missed target.
      if (k <= riseSpan && !missed) {
        // A light shove while the column rises.
        pressTarget(0.24F);
      }
      if (age % HISS_EVERY == 0 && column > 0.05F) {
        sound(footing(), SoundEvents.SAND_FALL, 0.32F, 0.6F);
      }
    }
  }

  private void breakGround(Vec3 feet, int count, double riseLow, double riseHigh) {
    for (int i = 0; i < count; i++) {
      double ang = rnd.nextDouble() * Math.PI * 2;
      Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
      // Debris lands between 0.3 and 1.7 of the victim's half-width out from the feet, so it rings
      // the column instead of filling it.
      double d = victimHalf() * (0.3 + rnd.nextDouble() * 1.4);
      double x = feet.x + dir.x * d;
      double z = feet.z + dir.z * d;
      Vec3 c = new Vec3(x, surfaceUnder(x, z, feet.y) + FLOOR_LIFT, z);
      mote(c, dir.scale(0.03 + rnd.nextDouble() * 0.045).add(0, riseLow + rnd.nextDouble() * (riseHigh - riseLow), 0),
          26 + rnd.nextInt(16), (float) (reach() * 0.04), GRIT, WHITE, GRIT_FALL, GRIT_DRAG);
      // Dust puffs go with every third grit piece only, which keeps the puff count down.
      if (i % 3 == 0) {
        puff(c, dir.scale(0.035).add(0, 0.055, 0), 24 + rnd.nextInt(12),
            (float) (reach() * 0.24), 0.038F, DUST, 0.34F, 0.0022F, 0.93F);
      }
    }
  }

  @Override
  protected void renderCore(VertexConsumer buffer, Vec3 camera, Vector3f left, Vector3f up, float t) {
    if (fade <= 0.03F) {
      return;
    }
    Vec3 src = origin();

    // ===== The fronts: pale rings laid on the ground.
    for (Front f : fronts) {
      float life = life(f, t);
      float r = radius(f, t);
      if (r <= 0.05F || life <= 0.02F) {
        continue;
      }
      // The ring fades as the front travels.
      float p = clamp01((t - f.born) / (float) travel);
      float a = (1.0F - 0.45F * p) * life * fade;
      double widen = reach() * 0.11;
      for (int i = 0; i < RIM_SEGS; i++) {
        double a0 = (Math.PI * 2 * i) / RIM_SEGS;
        double a1 = a0 + (Math.PI * 2) / RIM_SEGS;
        // Bank height from the midpoint of the arc, so the pieces follow the ground.
        double mid = (a0 + a1) * 0.5;
        double mx = src.x + Math.cos(mid) * r;
        double mz = src.z + Math.sin(mid) * r;
        double floor = surfaceUnder(mx, mz, src.y) + FLOOR_LIFT;
        FxGeometry.ringArc(buffer, camera, src.x, floor, src.z, r, (float) widen, a0, a1,
            i % 2 == 0 ? PALE : WHITE, 0.42F * a, 2);
      }
    }

    // ===== The column: shoves its target straight up out of the ground.
    if (column > 0.03F) {
      drawColumn(buffer, camera, left, up, t);
    }
  }

  private void drawColumn(VertexConsumer buffer, Vec3 camera, Vector3f left, Vector3f up, float t) {
    AABB box = victim();
    Vec3 feet = footing();
    // The shove: the column grows out of the floor and back in.
    double tall = (Math.min(box.maxY, feet.y + box.getYsize() * 2.0) - feet.y);
    if (tall <= 0.05) {
      return;
    }
    // The top starts at 40% of the height, so the column never shrinks to a point while it is
    // still drawn.
    Vec3 top = feet.add(0, tall * (0.4 + 0.6 * column), 0);
    float half = (float) (victimHalf() * 1.05);
    FxGeometry.cylinder(buffer, camera, feet, top, half, half * 0.72F, 16,
        PALE, WHITE, 0.3F * column * fade, 0.05F * column * fade);
    // A ring at the top and a widening one at the feet.
    FxGeometry.ringDir(buffer, camera, top.x, top.y, top.z, new Vec3(0, 1, 0),
        half * 0.85F, (float) (reach() * 0.09), WHITE, 0.45F * column * fade, 20);
    FxGeometry.ringDir(buffer, camera, feet.x, feet.y + 0.05, feet.z, new Vec3(0, 1, 0),
        (float) (victimHalf() * (1.1 + (1.0F - column) * 1.6)), (float) (reach() * 0.12),
        PALE, 0.45F * column * fade, 24);
    // The punch lands: a star burst at the belt.
    if (hit > 0.03F) {
      FxGeometry.starBurst(buffer, camera, left, up, feet.x, feet.y + tall * 0.4, feet.z,
          (float) (reach() * 0.34 * hit), (float) (reach() * 0.07), 6,
          WHITE, PALE, 0.32F * hit * fade, t * 0.18F);
    }
  }

  @Override
  protected void renderDark(VertexConsumer fog, Vec3 camera, Vector3f left, Vector3f up, float t) {
    if (fade <= 0.03F) {
      return;
    }
    Vec3 src = origin();
    // Dark ridges along each front.
    for (Front f : fronts) {
      float life = life(f, t);
      float r = radius(f, t);
      if (r <= 0.05F || life <= 0.02F) {
        continue;
      }
      float p = clamp01((t - f.born) / (float) travel);
      float a = (1.0F - 0.4F * p) * life * fade;
      float half = (float) (reach() * CREST_HALF);
      float rise = (float) (reach() * CREST_RISE * (1.0F - 0.35F * p) * life);
      Vec3[] rim = frontRing(src, r);
      for (int i = 0; i < RIM_SEGS; i++) {
        double a0 = (Math.PI * 2 * i) / RIM_SEGS;
        double a1 = a0 + (Math.PI * 2) / RIM_SEGS;
        Vec3 p0 = rim[i];
        // The modulo wraps the last segment back to the first point, closing the ring.
        Vec3 p1 = rim[(i + 1) % RIM_SEGS];
        // Outward but ALONG the ground: a dark crest hugging the slope.
        Vec3 d0 = new Vec3(Math.cos(a0), 0, Math.sin(a0)).scale(half);
        Vec3 d1 = new Vec3(Math.cos(a1), 0, Math.sin(a1)).scale(half);
        Vec3 lift = new Vec3(0, rise, 0);
        FxGeometry.ridgeSpan(fog, camera, p0, p1, d0, d1, lift, lift,
            GRIT, GRIT_DARK, 0.6F * a, 0.6F * a);
      }
    }

    // ===== The press: slabs sprung around the column.
    if (column > 0.03F && victimGrounded()) {
      drawPanels(fog, camera);
    }
  }

  private void drawPanels(VertexConsumer fog, Vec3 camera) {
    AABB box = victim();
    Vec3 c = box.getCenter();
    double out = victimHalf() * PANEL_OUT;
    float high = (float) (box.getYsize() * PANEL_HIGH * column);
    if (high <= 0.03F) {
      return;
    }
    for (int i = 0; i < PANELS; i++) {
      double a0 = (Math.PI * 2 * i) / PANELS;
      // Each slab covers 72% of its 1/9 sector.
      double a1 = a0 + (Math.PI * 2) / PANELS * 0.72; // gaps between slabs: a ring, not a wall
      double x0 = c.x + Math.cos(a0) * out, z0 = c.z + Math.sin(a0) * out;
      double x1 = c.x + Math.cos(a1) * out, z1 = c.z + Math.sin(a1) * out;
      Vec3 g0 = new Vec3(x0, surfaceUnder(x0, z0, box.minY) + FLOOR_LIFT, z0);
      Vec3 g1 = new Vec3(x1, surfaceUnder(x1, z1, box.minY) + FLOOR_LIFT, z1);
      // The sin(3a) factor varies slab heights between 0.40 and 1.10 of high.
      float h = high * (0.75F + 0.35F * (float) Math.sin(a0 * 3.0));
      FxGeometry.wall(fog, camera, g0, g1, h, GRIT_DARK, GRIT, 0.85F * fade, 0.35F * fade);
      // A crown shard at the top of each panel, leaning outward.
      Vec3 out2 = new Vec3(Math.cos((a0 + a1) * 0.5), 0, Math.sin((a0 + a1) * 0.5));
      Vec3 crown = g0.lerp(g1, 0.5).add(0, h, 0);
      FxGeometry.shard(fog, camera, crown, crown.add(out2.scale(victimHalf() * 0.3)).add(0, h * 0.3, 0),
          (float) (victimHalf() * 0.18), GRIT, GRIT_DARK, 0.7F * fade);
    }
  }
}
