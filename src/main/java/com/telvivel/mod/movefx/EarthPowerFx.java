/*
 * builds a seeded crack web once in the constructor, then drives it through a fixed timeline: the
 * web grows from the caster's feet toward the target over ticks 0 to 16, swells until 26, erupts
 * under the target at 26 and cools from 36 until coolEnd. onTick handles the sounds, particles,
 * the strike and the chunk physics for each tick age. renderCore and renderDark draw the glowing
 * and dark layers from the float t, and both go through the same growth, bulge, seamColor and
 * seamGlow curves. The seam and plate lists never change after construction; chunks, vent and
 * erupted are the only state that onTick writes and the renderers read.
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

// earth power: a glowing crack web spreads from the caster toward the target,
// the ground swells along it, the vent erupts under the target and throws up
// rock chunks, and then the cracks cool from gold through ember-red to black.
final class EarthPowerFx extends AbstractMoveFx {
  private static final int GOLD = 0xFFFFD34E;
  private static final int MOLTEN = 0xFFFF9422;
  private static final int WHITE_GOLD = 0xFFFFF4CE;
  private static final int EMBER_RED = 0xFFB8380F;
  private static final int BLACK_ROCK = 0xFF19140F;
  private static final int CRUST = 0xFF3B2F23;
  private static final int DUST = 0xFF6E5C46;

  /**
   * timeline in ticks: growth 0 to 16, swell 16 to 26, eruption at 26 lasting 10, cooling from 36
   * to at least 54.
   */
  private static final int SEAM_TICKS = 16;
  private static final int SWELL_START = 16;
  private static final int SWELL_TICKS = 10;
  private static final int ERUPT_TICK = SWELL_START + SWELL_TICKS;
  private static final int ERUPT_TICKS = 10;
  private static final int COOL_START = ERUPT_TICK + ERUPT_TICKS;
  private static final int COOL_END = 54;
  private static final float SEAM_LIFT = 0.06f;
  private static final int TRUNK_STEPS = 4;
  private static final int BRANCHES_PER_JOINT = 2;
  private static final float SEAM_COLUMN = 1.8f;
  private static final int MAX_DEPTH = 2;
  private static final int PLATES_PER_SEAM = 1;
  private static final int SEAM_JOINTS = 5;
  private static final float PLATE_LIFT = 0.65f;
  private static final int CHUNKS = 20;
  private static final int CHUNK_LIFE = 30;
  private static final int LIP_WEDGES = 12;
  private static final int HEAT_END = 36;
  private static final int HEAT_SEAMS = 8;
  private static final int HEAT_POINTS = 6;
  /**
   * trunk segments fill growth 0 to 0.72; branches use the rest, e.g. the last joint's branches
   * run 0.72 to 0.88, then 0.88 to 1.0.
   */
  private static final float TRUNK_SHARE = 0.72f;

  // one crack segment of the web; from/to is the growth window over which it extends.
  private static final class Seam {
    Vec3 a;
    Vec3 b;
    long seed;
    /**
     * from and to are fractions of growth(t), not ticks.
     */
    float from;
    float to;
    float width;
    int depth;
  }

  // a slab tilting up beside a seam. hinge is the seam's side axis and perp is
  // its along-axis.
  private static final class Plate {
    Vec3 at;
    Vec3 hinge;
    Vec3 perp;
    double half;
    float phase;
    int shade;
  }

  // a rock thrown up out of the vent.
  private static final class Chunk {
    /**
     * prev is last tick's position, kept so rendering can interpolate between ticks.
     */
    Vec3 pos;
    Vec3 prev;
    Vec3 vel;
    /**
     * stays null until the chunk has moved once.
     */
    Vec3 face;
    /**
     * half sizes; hy also sets how high a landed chunk rests above the ground.
     */
    float hx;
    float hy;
    float hz;
    long seed;
    double yaw;
    double spin;
    int born;
  }

  private final List<Seam> seams = new ArrayList<>();
  private final List<Seam> heatSeams = new ArrayList<>();
  private final List<Plate> plates = new ArrayList<>();
  private final List<Chunk> chunks = new ArrayList<>();

  private final Vec3 axis;
  private final Vec3 lateral;
  private final Vec3 root;
  private final double span;
  private final double groundY;
  private final double bodyWidth;
  /**
   * stretched to the effect's duration when that is longer, so cooling never ends early; coolEnd
   * minus COOL_START is at least 18, so the cooling divisions never divide by zero.
   */
  private final int coolEnd;

  private Vec3 vent;
  /**
   * -1 means no eruption yet; renderEruption checks this before it touches vent.
   */
  private int erupted = -1;

  EarthPowerFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
    super(source, target, targetFallback, scale, durationTicks);
    groundY = targetBox.minY;

    // with no horizontal offset to the target the web still runs along +x,
    // and it always spans at least 5 blocks.
    Vec3 feet = new Vec3(source.x, groundY, source.z);
    Vec3 run = ground().subtract(feet);
    Vec3 flat = new Vec3(run.x, 0.0, run.z);
    // below 1.0E-6 the caster stands over the target and the offset has no usable direction.
    axis = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(1.0, 0.0, 0.0);
    lateral = new Vec3(-axis.z, 0.0, axis.x);
    // a target closer than 5 blocks still gets a 5-block trunk, which then runs past it.
    span = Math.max(5.0, flat.length());

    root = new Vec3(feet.x, groundY + SEAM_LIFT, feet.z);
    // at least 1, so the vent, the rim and the chunks never shrink below a one-block target.
    bodyWidth = Math.max(1.0, targetBox.getSize());
    coolEnd = Math.max(COOL_END, duration);

    // a fixed seed gives the same web, seam seeds and plates for the same geometry; the per-tick
    // randomness comes from rnd instead.
    buildWeb(new Random(5507L));

    // the heat shimmer uses up to HEAT_SEAMS seams, shallowest first.
    for (int d = 0; d <= MAX_DEPTH && heatSeams.size() < HEAT_SEAMS; d++) {
      for (Seam s : seams) {
        if (s.depth == d && heatSeams.size() < HEAT_SEAMS) {
          heatSeams.add(s);
        }
      }
    }
  }

  private void buildWeb(Random seeded) {
    Vec3 head = new Vec3(root.x, groundY + SEAM_LIFT, root.z).add(axis.scale(span));
    Vec3 at = root;
    for (int i = 0; i < TRUNK_STEPS; i++) {
      // each joint sits at the next quarter of the straight run, pushed sideways by up to ±7% of
      // span, e.g. ±0.7 for a span of 10; the last joint is pushed too, so the head is not exactly
      // reached.
      Vec3 next = root.lerp(head, (i + 1) / (double) TRUNK_STEPS)
          .add(lateral.scale((seeded.nextDouble() - 0.5) * span * 0.14));
      // the lerp and offset keep y, but this pins the joint to seam height anyway.
      next = new Vec3(next.x, groundY + SEAM_LIFT, next.z);
      float from = TRUNK_SHARE * i / TRUNK_STEPS;
      float to = TRUNK_SHARE * (i + 1) / TRUNK_STEPS;
      addSeam(at, next, 0, from, to, seeded);
      at = next;
      // every trunk joint, the far end included, starts two forks that begin growing when this
      // trunk segment finishes.
      for (int k = 0; k < BRANCHES_PER_JOINT; k++) {
        fork(at, axis, 1, to, seeded);
      }
    }
  }

  private void fork(Vec3 at, Vec3 fwd, int depth, float start, Random seeded) {
    // the turn is 0.55 to 1.30 radians to either side.
    double angle = (seeded.nextBoolean() ? 1 : -1) * (0.55 + seeded.nextDouble() * 0.75);
    // the turn is built from the effect's lateral rather than a perpendicular to fwd, so depth-2
    // forks also bend relative to the main run.
    Vec3 out = fwd.scale(Math.cos(angle)).add(lateral.scale(Math.sin(angle)));
    out = new Vec3(out.x, 0.0, out.z).normalize();
    // depth 1 gets 0.18·span and depth 2 gets 0.10·span, each times 0.7 to 1.4, e.g. 1.26 to 2.52
    // blocks at depth 1 for a span of 10.
    double len = span * (0.26 - depth * 0.08) * (0.7 + seeded.nextDouble() * 0.7);
    Vec3 end = new Vec3(at.x + out.x * len, groundY + SEAM_LIFT, at.z + out.z * len);
    // each branch grows over 0.16 of growth, capped at the end of growth.
    float to = Math.min(1.0f, start + 0.16f);
    addSeam(at, end, depth, start, to, seeded);
    // each fork spawns one child, so every chain is one depth-1 seam and one depth-2 seam.
    if (depth < MAX_DEPTH) fork(end, out, depth + 1, to, seeded);
  }

  private void addSeam(Vec3 a, Vec3 b, int depth, float from, float to, Random seeded) {
    Seam s = new Seam();
    s.a = a;
    s.b = b;
    s.depth = depth;
    s.from = from;
    // a window of at least 0.02 keeps the (grown - from) / (to - from) divisions well away from
    // zero.
    s.to = Math.max(from + 0.02f, to);
    // this seed fixes the crack's jag so it is drawn the same on every frame.
    s.seed = seeded.nextLong();
    s.width = depth == 0 ? 0.34f : depth == 1 ? 0.20f : 0.12f;
    seams.add(s);

    for (int i = 0; i < PLATES_PER_SEAM; i++) {
      Plate p = new Plate();
      // the plate centre falls 20% to 80% along the seam.
      double u = 0.20 + seeded.nextDouble() * 0.6;
      Vec3 along = b.subtract(a);
      // a zero-length seam falls back to the web axis.
      Vec3 dir = along.lengthSqr() < 1.0E-6 ? axis : along.normalize();
      Vec3 side = new Vec3(-dir.z, 0.0, dir.x);
      // 0.5 to 1.2 blocks off the seam, on a random side.
      double off = (seeded.nextBoolean() ? 1 : -1) * (0.5 + seeded.nextDouble() * 0.7);
      p.at = a.lerp(b, u).add(side.scale(off));
      // plates sit just above the ground, below the seams' SEAM_LIFT.
      p.at = new Vec3(p.at.x, groundY + 0.03, p.at.z);
      // hinge points away from the seam, so the +hinge edge is the outer one that lifts in
      // renderPlates.
      p.hinge = side.scale(Math.signum(off));
      p.perp = dir;
      p.half = 0.25 + seeded.nextDouble() * 0.25;
      p.phase = seeded.nextFloat() * 6.28f;
      // each plate gets its own shade, 30% to 90% of the way from black rock to crust.
      p.shade = FxGeometry.lerpColor(BLACK_ROCK, CRUST, 0.30f + seeded.nextFloat() * 0.6f);
      plates.add(p);
    }
  }

  // a jagged crack along the ground; the wobble stays horizontal and is
  // largest in the middle of the run.
  private static void groundBolt(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                                 Vec3 from, Vec3 to, long seed, float width, int color, float fade, int joints) {
    Random r = new Random(seed);
    Vec3 run = to.subtract(from);
    // the horizontal perpendicular to the run; a vertical or zero run falls back to +x.
    Vec3 side = new Vec3(-run.z, 0.0, run.x);
    side = side.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
    // 16% of the run's length, capped at 0.6, e.g. 0.32 for a 2-block crack.
    double wander = Math.min(0.6, run.horizontalDistance() * 0.16);
    Vec3 prev = from;
    for (int i = 1; i <= joints; i++) {
      float k = i / (float) joints;
      Vec3 straight = from.lerp(to, k);
      // a tent shape, 0 at both ends and the full wander at the middle; with 5 joints, k=0.2 gives
      // 0.4·wander.
      double swing = (1.0 - Math.abs(k * 2.0f - 1.0f)) * wander;
      // the last joint is pinned to the target point so the crack ends exactly at the grown tip.
      Vec3 next = i == joints
          ? to
          : straight.add(side.scale((r.nextDouble() - 0.5) * 2.0 * swing));
      FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, width, color, fade);
      prev = next;
    }
  }

  // the web's extent, 0 to 1 over the first SEAM_TICKS ticks.
  private float growth(float t) {
    // e.g. t=8 gives 0.5; a negative t counts as 0.
    return Math.min(1.0f, Math.max(0.0f, t) / SEAM_TICKS);
  }

  // 0 while the web grows, rising across the swell, held through the
  // eruption, and falling off while it cools.
  private float bulge(float t) {
    if (t < SWELL_START) return 0.0f;
    // e.g. t=21 gives 0.5.
    if (t < ERUPT_TICK) return (t - SWELL_START) / SWELL_TICKS;
    if (t < COOL_START) return 1.0f;
    // with coolEnd 54, t=45 gives 0.5.
    return Math.max(0.0f, 1.0f - (t - COOL_START) / (float) (coolEnd - COOL_START));
  }

  // gold until cooling starts, then through ember-red down to black rock.
  private int seamColor(float t) {
    if (t < COOL_START) return GOLD;
    // e.g. with coolEnd 54, t=40.5 gives k=0.25, halfway from gold to ember-red.
    float k = Math.min(1.0f, (t - COOL_START) / (float) (coolEnd - COOL_START));
    if (k < 0.5f) return FxGeometry.lerpColor(GOLD, EMBER_RED, k * 2.0f);
    return FxGeometry.lerpColor(EMBER_RED, BLACK_ROCK, (k - 0.5f) * 2.0f);
  }

  // dimmer while the web grows, full through swell and eruption, then fading out.
  private float seamGlow(float t) {
    // rises from 0.55 to 0.8 as the web grows, then steps up to full at the swell.
    if (t < SWELL_START) return 0.55f + 0.25f * growth(t);
    if (t < COOL_START) return 1.0f;
    return Math.max(0.0f, 1.0f - (t - COOL_START) / (float) (coolEnd - COOL_START));
  }

  /**
   * returns a random point on the grown part of a random seam that has started; after 6 misses it
   * falls back to root. rnd is unseeded, so each call picks a new spot.
   */
  private Vec3 onWeb(float t) {
    float grown = growth(t);
    for (int tries = 0; tries < 6; tries++) {
      Seam s = seams.get(rnd.nextInt(seams.size()));
      // a seam with from equal to grown still qualifies, with f=0, and returns its start.
      if (grown < s.from) continue;
      float f = Math.min(1.0f, (grown - s.from) / (s.to - s.from));
      return s.a.lerp(s.b, rnd.nextDouble() * f);
    }
    return root;
  }

  @Override
  protected void onTick() {
    // runs once, on the first tick.
    if (age == 1) {
      channelSelf(32.0f);
      sound(root, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.85f, 0.55f);
      sound(root, SoundEvents.DEEPSLATE_BREAK, 0.8f, 0.4f);
      sound(root, SoundEvents.LAVA_AMBIENT, 0.7f, 0.7f);
      traumaNear(0.08f, 30.0);
    }

    if (age <= SEAM_TICKS) {
      gatherSelf(0.45f);
      // shake ramps from 0.01 to 0.02 as the web grows.
      traumaNear(0.01f + 0.01f * growth(age), 30.0);
      // crackle sounds only on even ticks.
      if (age % 2 == 0) {
        sound(onWeb(age), SoundEvents.STONE_BREAK, 0.45f, 0.30f + rnd.nextFloat() * 0.18f);
      }
      for (int i = 0; i < 3; i++) {
        Vec3 at = onWeb(age);
        mote(at, new Vec3(0.0, 0.09 + rnd.nextDouble() * 0.09, 0.0).add(jitter(0.03)),
            16 + rnd.nextInt(10), 0.06f, rnd.nextInt(3) == 0 ? WHITE_GOLD : GOLD, MOLTEN,
            -0.002f, 0.97f);
      }
    }

    // swell: sparks, dust and lava pops along the web before the eruption.
    if (age >= SWELL_START && age < ERUPT_TICK) {
      braceSelf(0.6f);
      if (age == SWELL_START) {
        sound(ground(), SoundEvents.BEACON_AMBIENT, 0.8f, 0.45f);
        sound(ground(), SoundEvents.RAVAGER_STEP, 0.7f, 0.32f);
        sound(ground(), SoundEvents.DEEPSLATE_BREAK, 0.7f, 0.50f);
      }
      traumaNear(0.016f, 32.0);
      for (int i = 0; i < 2; i++) {
        Vec3 at = onWeb(age);
        mote(at, new Vec3(0.0, 0.14 + rnd.nextDouble() * 0.12, 0.0).add(jitter(0.04)),
            18 + rnd.nextInt(10), 0.07f, GOLD, MOLTEN, -0.004f, 0.97f);
      }
      if (age % 3 == 0) {
        puff(onWeb(age).add(0.0, 0.10, 0.0), new Vec3(0.0, 0.05, 0.0).add(jitter(0.02)),
            24 + rnd.nextInt(10), 0.36f, 0.05f, DUST, 0.24f);
        sound(onWeb(age), SoundEvents.LAVA_POP, 0.5f, 0.55f + rnd.nextFloat() * 0.3f);
      }
    }

    // eruption under the target.
    if (age == ERUPT_TICK) {
      // erupted and vent are set before throwChunk, which reads vent.
      erupted = age;
      // the vent takes the target's position at this tick, at ground level.
      vent = new Vec3(targetCenter.x, groundY, targetCenter.z);
      thrustSelf(0.0f);
      strikeTarget(1.5f, React.KNOCKDOWN);
      traumaNear(0.7f, 40.0);
      sound(vent, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.45f);
      sound(vent, SoundEvents.DEEPSLATE_BREAK, 1.0f, 0.32f);
      sound(vent, SoundEvents.BEACON_ACTIVATE, 0.9f, 0.60f);
      sound(vent, SoundEvents.ANVIL_LAND, 0.6f, 0.45f);

      for (int i = 0; i < CHUNKS; i++) throwChunk();

      for (int i = 0; i < 30; i++) {
        Vec3 out = jitter(1.0).normalize();
        mote(vent.add(0.0, 0.25, 0.0),
            out.scale(0.12 + rnd.nextDouble() * 0.22).add(0.0, 0.34 + rnd.nextDouble() * 0.30, 0.0),
            20 + rnd.nextInt(14), 0.10f, rnd.nextInt(3) == 0 ? WHITE_GOLD : GOLD, MOLTEN, 0.03f, 0.97f);
      }
      for (int i = 0; i < 12; i++) {
        puff(vent.add(jitter(0.8)).add(0.0, 0.25, 0.0),
            new Vec3(0.0, 0.10, 0.0).add(jitter(0.05)),
            30 + rnd.nextInt(14), 0.52f, 0.07f, DUST, 0.38f);
      }
    }

    // this runs every tick; the list stays empty until the eruption.
    advanceChunks();

    // cooling: gravel, dust and embers along the web while the glow fades.
    if (age >= COOL_START) {
      // plays once, two ticks into cooling.
      if (age == COOL_START + 2) {
        sound(ground(), SoundEvents.LAVA_EXTINGUISH, 0.75f, 0.65f);
      }
      if (age % 4 == 0) {
        sound(onWeb(age), SoundEvents.GRAVEL_BREAK, 0.4f, 0.35f + rnd.nextFloat() * 0.15f);
        // the dust fades with the glow but keeps a 0.08 alpha floor.
        puff(onWeb(age).add(0.0, 0.08, 0.0), new Vec3(0.0, 0.035, 0.0), 26 + rnd.nextInt(12),
            0.34f, 0.05f, DUST, 0.20f * seamGlow(age) + 0.08f);
      }
      // embers stop once the glow drops to 0.15.
      if (age % 3 == 0 && seamGlow(age) > 0.15f) {
        mote(onWeb(age), new Vec3(0.0, 0.05 + rnd.nextDouble() * 0.04, 0.0).add(jitter(0.02)),
            14 + rnd.nextInt(8), 0.05f, MOLTEN, EMBER_RED, -0.002f, 0.96f);
      }
    }
  }

  private void throwChunk() {
    Chunk c = new Chunk();
    double a = rnd.nextDouble() * Math.PI * 2.0;
    // the chunk starts within half a body width of the vent, in a random direction.
    double r = rnd.nextDouble() * bodyWidth * 0.5;
    c.pos = vent.add(Math.cos(a) * r, 0.15, Math.sin(a) * r);
    c.prev = c.pos;
    // it moves outward along the same direction at 0.10 to 0.30 per tick and upward at 0.28 to
    // 0.48.
    c.vel = new Vec3(Math.cos(a), 0.0, Math.sin(a)).scale(0.10 + rnd.nextDouble() * 0.20)
        .add(0.0, 0.28 + rnd.nextDouble() * 0.20, 0.0);
    // base size is 10% to 22% of bodyWidth; each half axis then scales by up to 1.3.
    float size = (float) (bodyWidth * (0.10 + rnd.nextDouble() * 0.12));
    c.hx = size * (0.8f + rnd.nextFloat() * 0.5f);
    c.hy = size * (0.7f + rnd.nextFloat() * 0.5f);
    c.hz = size * (0.8f + rnd.nextFloat() * 0.5f);
    c.seed = rnd.nextLong();
    c.yaw = rnd.nextDouble() * Math.PI * 2.0;
    c.spin = (rnd.nextDouble() - 0.5) * 0.45;
    c.born = age;
    chunks.add(c);
  }

  private void advanceChunks() {
    Iterator<Chunk> it = chunks.iterator();
    while (it.hasNext()) {
      Chunk c = it.next();
      c.prev = c.pos;
      // gravity of 0.036 per tick is applied before moving; starting at vy 0.36, the chunk peaks
      // after 10 ticks, 1.62 blocks up.
      c.vel = c.vel.subtract(0.0, 0.036, 0.0);
      c.pos = c.pos.add(c.vel);
      c.yaw += c.spin;
      // face keeps its last value once the chunk lands and stops.
      if (c.vel.lengthSqr() > 1.0E-6) c.face = c.vel.normalize();
      // it only lands while falling, so a chunk launched at 0.15 above the ground, below its own
      // hy, is not snapped down on the way up.
      if (c.pos.y <= groundY + c.hy && c.vel.y < 0.0) {
        c.pos = new Vec3(c.pos.x, groundY + c.hy, c.pos.z);
        c.vel = Vec3.ZERO;
        c.spin = 0.0;
      }
      // a chunk is removed 30 ticks after birth whether it has landed or not, so every chunk is
      // gone by tick 56.
      if (age - c.born >= CHUNK_LIFE) it.remove();
    }
  }

  @Override
  protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f wLeft, Vector3f wUp, float t) {
    renderSeams(buffer, cam, wLeft, wUp, t);
    renderSeamLight(buffer, cam, t);
    renderHeat(buffer, cam, wLeft, wUp, t);
    renderEruption(buffer, cam, wLeft, wUp, t);
    renderChunkFaces(buffer, cam, t);
  }

  private void renderSeams(VertexConsumer buffer, Vec3 cam, Vector3f wLeft, Vector3f wUp, float t) {
    float grown = growth(t);
    // the same glow and color apply to every seam; each seam varies only in how far it has grown.
    float glow = seamGlow(t) * fade;
    if (glow <= 0.02f) return;
    int color = seamColor(t);
    // the narrow core is 45% of the way toward white-gold.
    int hot = FxGeometry.lerpColor(color, WHITE_GOLD, 0.45f);
    for (Seam s : seams) {
      if (grown < s.from) continue;
      float f = Math.min(1.0f, (grown - s.from) / (s.to - s.from));
      if (f <= 0.02f) continue;
      Vec3 end = s.a.lerp(s.b, f);
      // a wide dim halo first, then a narrow bright core with the same seed, so both follow the
      // same jag.
      groundBolt(buffer, cam, wLeft, wUp, s.a, end, s.seed, s.width * 2.2f, color, 0.26f * glow, SEAM_JOINTS);
      groundBolt(buffer, cam, wLeft, wUp, s.a, end, s.seed, s.width * 0.7f, hot, 0.85f * glow, SEAM_JOINTS);
    }
  }

  // pulsing light columns over fully grown seams while the ground swells.
  private void renderSeamLight(VertexConsumer buffer, Vec3 cam, float t) {
    float lift = bulge(t);
    if (lift <= 0.03f) return;
    float grown = growth(t);
    float glow = seamGlow(t) * fade;
    if (glow <= 0.02f) return;
    int color = seamColor(t);
    for (int i = 0; i < seams.size(); i++) {
      Seam s = seams.get(i);
      // only seams whose whole growth window has passed get a column.
      if (grown < s.to) continue;
      Vec3 mid = s.a.lerp(s.b, 0.5);
      // the pulse runs from 0.3 to 1.0, phased by index so neighbours do not pulse together; at
      // full lift the column peaks at 1.8 blocks.
      float pulse = 0.65f + 0.35f * (float) Math.sin(t * 0.34 + i * 1.3);
      float h = SEAM_COLUMN * lift * pulse;
      FxGeometry.cylinder(buffer, cam, mid, mid.add(0.0, h, 0.0), s.width * 1.4f, s.width * 0.25f,
          7, color, WHITE_GOLD, 0.34f * glow * lift, 0.0f);
    }
  }

  // heat shimmer rising off the shallowest seams from the swell until HEAT_END.
  private void renderHeat(VertexConsumer buffer, Vec3 cam, Vector3f wLeft, Vector3f wUp, float t) {
    if (t < SWELL_START || t > HEAT_END) return;
    // fades in over 3 ticks after the swell starts and out over the last 4 before HEAT_END, e.g.
    // t=34 gives out=0.5.
    float in = Math.min(1.0f, (t - SWELL_START) / 3.0f);
    float out = Math.max(0.0f, Math.min(1.0f, (HEAT_END - t) / 4.0f));
    float alpha = 0.45f * in * out * fade;
    if (alpha <= 0.02f) return;

    // one points array is refilled for each seam before its ribbon is drawn.
    Vec3[] pts = new Vec3[HEAT_POINTS];
    for (int i = 0; i < heatSeams.size(); i++) {
      Seam s = heatSeams.get(i);
      Vec3 mid = s.a.lerp(s.b, 0.5);
      // the ribbon height cycles through 2.5 to about 3.5 blocks every 4 seams.
      double climb = 2.5 + (i % 4) * 0.33;
      double seed = i * 1.7;
      for (int k = 0; k < HEAT_POINTS; k++) {
        double u = k / (double) (HEAT_POINTS - 1);
        // the sway and drift scale with u, so each ribbon's foot stays on its seam's midpoint.
        double waver = Math.sin(t * 0.30 + seed + u * 2.4) * 0.40 * u;
        double drift = Math.cos(t * 0.21 + seed) * 0.25 * u;
        pts[k] = mid.add(lateral.scale(waver)).add(axis.scale(drift)).add(0.0, climb * u, 0.0);
      }
      FxGeometry.ribbon(buffer, cam, wLeft, wUp, pts, 0.35f, 0.05f, MOLTEN, GOLD, alpha, 0.0f);
    }
  }

  // the vent opening over ERUPT_TICKS ticks: columns, mouth, spreading rings
  // and rim shards, all dying out together.
  private void renderEruption(VertexConsumer buffer, Vec3 cam, Vector3f wLeft, Vector3f wUp, float t) {
    if (erupted < 0 || vent == null) return;
    float since = t - erupted;
    // the eruption draws only during the ERUPT_TICKS ticks after erupted.
    if (since < 0.0f || since > ERUPT_TICKS) return;
    float k = since / (float) ERUPT_TICKS;
    // the vent is fully open 2.5 ticks in; e.g. with bodyWidth 1 at since=1.25, the height is 0.95
    // and the mouth 1.225.
    float open = Math.min(1.0f, since / 2.5f);
    float die = 1.0f - k;
    Vec3 base = vent.add(0.0, 0.05, 0.0);
    float height = (float) (bodyWidth * 1.9 * open);
    float mouth = (float) (bodyWidth * (0.55 + 1.35 * open));

    // outer column widening toward the mouth, then the hot core inside it.
    FxGeometry.cylinder(buffer, cam, base, base.add(0.0, height, 0.0),
        (float) (bodyWidth * 0.45), mouth, 16, MOLTEN, GOLD, 0.55f * die * fade, 0.0f);
    FxGeometry.cylinder(buffer, cam, base, base.add(0.0, height * 0.80, 0.0),
        (float) (bodyWidth * 0.22), mouth * 0.42f, 12, WHITE_GOLD, GOLD, 0.85f * die * fade, 0.0f);
    // glowing floor of the mouth.
    FxGeometry.disc(buffer, cam, base, new Vec3(0.0, 1.0, 0.0), mouth * 0.9f, 18,
        WHITE_GOLD, MOLTEN, 0.6f * die * fade, 0.0f);

    // shock rings spreading out over the ground.
    FxGeometry.ring(buffer, cam, vent.x, vent.y + 0.07, vent.z,
        (float) (bodyWidth * 0.8 + k * (span * 0.9 + 4.0)), 0.55f, GOLD, 0.65f * die * fade, 36);
    FxGeometry.ring(buffer, cam, vent.x, vent.y + 0.08, vent.z,
        (float) (bodyWidth * 0.6 + k * (span * 0.6 + 2.5)), 0.28f, WHITE_GOLD, 0.55f * die * fade, 28);

    // shards around the rim, leaning further outward as the eruption ends.
    craterLip(buffer, cam, k, die, mouth);

    FxGeometry.starBurst(buffer, cam, wLeft, wUp, vent.x, vent.y + height * 0.55, vent.z,
        0.28f * die, 0.08f, 8, GOLD, WHITE_GOLD, 0.26f * die * fade, t * 0.18f);
  }

  private void craterLip(VertexConsumer buffer, Vec3 cam, float k, float die, float mouth) {
    // the rim widens as the mouth opens.
    double r = bodyWidth * 0.62 + mouth * 0.35;
    double lean = 0.35 + 0.85 * k;
    for (int i = 0; i < LIP_WEDGES; i++) {
      // the 0.21-radian offset sets where the 12 wedges sit around the rim.
      double a = (Math.PI * 2.0 / LIP_WEDGES) * i + 0.21;
      Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
      Vec3 base = vent.add(out.scale(r)).add(0.0, 0.04, 0.0);
      // as k goes 0 to 1, the shards lean out from 0.35 to 1.2 while their height drops from 0.85
      // to 0.5 body widths.
      Vec3 tip = base.add(out.scale(bodyWidth * 0.55 * lean)).add(0.0, bodyWidth * (0.85 - 0.35 * k), 0.0);
      FxGeometry.shard(buffer, cam, base, tip, (float) (bodyWidth * 0.17), MOLTEN, WHITE_GOLD,
          0.75f * die * fade);
    }
  }

  private void renderChunkFaces(VertexConsumer buffer, Vec3 cam, float t) {
    // t minus age, clamped to 0 to 1, sets how far to move between prev and pos.
    float partial = Math.max(0.0f, Math.min(1.0f, t - age));
    for (Chunk c : chunks) {
      // the glow fades linearly over the chunk's life and is skipped after about 28.5 ticks.
      float heat = Math.max(0.0f, 1.0f - (t - c.born) / (float) CHUNK_LIFE);
      if (heat <= 0.05f) continue;
      Vec3 at = c.prev.lerp(c.pos, partial);
      // the glowing shard points along the chunk's last direction of travel.
      Vec3 along = c.face != null ? c.face : new Vec3(0.0, 1.0, 0.0);
      FxGeometry.shard(buffer, cam, at, at.add(along.scale(c.hy * 1.5)), c.hx * 0.6f,
          MOLTEN, WHITE_GOLD, 0.55f * heat * fade);
    }
  }

  @Override
  protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f wLeft, Vector3f wUp, float t) {
    renderPlates(fog, cam, t);
    renderSeamShadow(fog, cam, wLeft, wUp, t);
    renderChunks(fog, cam, t);
  }

  private void renderPlates(VertexConsumer fog, Vec3 cam, float t) {
    float lift = bulge(t);
    // plates show only once the swell starts and while bulge is above 0.02.
    if (lift <= 0.02f) return;
    float grown = growth(t);
    if (grown <= 0.05f) return;
    float alpha = 0.72f * fade;
    for (Plate p : plates) {
      // the inner edge stays on the ground while the outer edge lifts and bobs.
      double h = p.half;
      // the outer edge rises by 0.5 to 1.0 times PLATE_LIFT·lift, bobbing with each plate's own
      // phase.
      double rise = PLATE_LIFT * lift
          * (0.75 + 0.25 * Math.sin(t * 0.38 + p.phase));
      // the in corners lie on the seam side (−hinge) and keep ground height; the out corners get
      // the rise.
      Vec3 inA = p.at.subtract(p.hinge.scale(h)).subtract(p.perp.scale(h));
      Vec3 inB = p.at.subtract(p.hinge.scale(h)).add(p.perp.scale(h));
      Vec3 outB = p.at.add(p.hinge.scale(h)).add(p.perp.scale(h));
      Vec3 outA = p.at.add(p.hinge.scale(h)).subtract(p.perp.scale(h));
      FxGeometry.quadShaded(fog, cam,
          inA.x, inA.y, inA.z, p.shade, alpha,
          inB.x, inB.y, inB.z, p.shade, alpha,
          outB.x, outB.y + rise, outB.z, CRUST, alpha,
          outA.x, outA.y + rise, outA.z, CRUST, alpha);
    }
  }

  private void renderSeamShadow(VertexConsumer fog, Vec3 cam, Vector3f wLeft, Vector3f wUp, float t) {
    float grown = growth(t);
    if (grown <= 0.02f) return;
    for (Seam s : seams) {
      if (grown < s.from) continue;
      float f = Math.min(1.0f, (grown - s.from) / (s.to - s.from));
      if (f <= 0.02f) continue;
      Vec3 end = s.a.lerp(s.b, f);
      // a wider dark band just under each glowing crack.
      groundBolt(fog, cam, wLeft, wUp, s.a.subtract(0.0, 0.02, 0.0),
          end.subtract(0.0, 0.02, 0.0), s.seed, s.width * 3.0f, BLACK_ROCK, 0.72f * fade, SEAM_JOINTS);
    }
  }

  private void renderChunks(VertexConsumer fog, Vec3 cam, float t) {
    float partial = Math.max(0.0f, Math.min(1.0f, t - age));
    for (Chunk c : chunks) {
      // chunks fade over their last 6 ticks, e.g. 27 ticks after birth gives 0.5.
      float go = Math.min(1.0f, (CHUNK_LIFE - (t - c.born)) / 6.0f);
      if (go <= 0.0f) continue;
      Vec3 at = c.prev.lerp(c.pos, partial);
      // the yaw is interpolated with spin, which is 0 once the chunk has landed.
      FxGeometry.boulder(fog, cam, at, c.hx, c.hy, c.hz, 0.36f, c.seed, c.yaw + c.spin * partial,
          CRUST, BLACK_ROCK, 0.96f * go * fade);
    }
  }
}
