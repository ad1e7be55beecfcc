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
 * <b>Power Gem</b>. Seven faceted gems form on a ring around the caster, light up one
 * after another in a chain, then fire converging lines that meet at a focus in front of
 * the target and lance into it. Afterwards the gems shatter in sequence into chips that
 * fall and settle on the ground.
 *
 * <p>Each gem is a faceted brilliant: a hexagonal table, six crown facets down to a
 * six-sided girdle, and six pavilion facets meeting at a single culet point, turning
 * slowly about a tilted axis.
 *
 * <p>How charged a gem is comes from {@code litAt} alone, through {@link #charge}, so
 * every part of the gem reads the same brightness.
 */
final class PowerGemFx extends AbstractMoveFx {

  private static final int WHITE     = 0xFFFFFFFF;
  private static final int FACET     = 0xFFFFFFF4; // warm white, facet lines
  private static final int CORE      = 0xFFB8D8FF;
  private static final int CORE_DEEP = 0xFF2C5F8C;
  private static final int GOLD      = 0xFFF0D794;
  private static final int HEART     = 0xFF16263A; // dark pass

  private static final int NOMINAL_DURATION = 50;

  // Beat table (nominal ticks @ 50).
  private static final int GROUP_ONE_N    = 2;   // first group-one gem
  private static final int GROUP_ONE_GEMS = 4;
  private static final int GROUP_TWO_N    = 8;   // first group-two gem
  private static final int GROUP_TWO_STEP_N = 2;
  private static final int SEED_N         = 4;   // gem form-in time
  private static final int CHAIN_START_N  = 16;  // gem 0 lights
  private static final int CHAIN_STEP_N   = 2;   // spacing between lights
  private static final int FIRE_N         = 28;  // the gems fire
  private static final int IMPACT_N       = 32;  // the line lands
  private static final int CRACK_START_N  = 38;  // gem 0 cracks first...
  private static final int CRACK_STEP_N   = 1;   // ...then a tight cascade

  private static final int GEMS = 7;

  // Faceting.
  private static final int CUT_SIDES = 6;
  private static final int MAX_CHIPS = 64;
  private static final int CHIP_LIFE = 26;
  private static final int LANCE_TICKS = 7;

  private static final float CHIP_GRAVITY = 0.024F;
  private static final double RING_TURN = 0.020; // rad/tick, the ring turning slowly

  /**
   * One faceted gem. {@code litAt} is the single source of truth for whether it is
   * charged; see {@link #charge}.
   */
  private static final class Gem {
    int index;
    int born;                 // beat this gem forms
    int litAt = -1;           // beat this gem ignites; -1 = dormant
    int crackAt;              // beat its girdle snaps, sending the chips out
    double ringAngle;         // base position around the caster-centred ring
    double tilt;              // lean of the axis, 0 = upright table
    double tiltYaw;           // where around it the axis leans
    double spinRate;          // rad/tick about the axis
    double spinPhase;
    double lift;              // height offset from the ring, world units
    float size;               // girdle radius, world units
    boolean cracked;
  }

  /** A faceted shard thrown off a gem or the impact. */
  private static final class Chip {
    Vec3 pos;
    Vec3 prev;
    Vec3 vel;
    Vec3 along;   // the shard's long axis while resting or still
    float len;
    float width;
    int born;
    boolean resting;
  }

  private final List<Gem> gems = new ArrayList<>();
  private final List<Chip> chips = new ArrayList<>();

  /** Tick each gem lights on. */
  private final int[] chainAt = new int[GEMS];

  private final int fireAt;
  private final int impactAt;
  private final double groundY;
  private final double unit;

  /** Caster height above the target's ground; scales the ring and the gems. */
  private final double span;
  /** Ticks a gem takes to form. */
  private final int seedTicks;
  /** Radius of the ring the gems gather on. */
  private final double ringRadius;
  /** How far short of the impact point the gem lines converge. */
  private final double focusStandoff;
  private final Vec3 aimFlat;
  private final Vec3 sideFlat;

  /** cast burst at the impact, 1 → 0 */
  private float burst;
  /** the lance flare, 1 → 0 */
  private float lance;
  /** focus collapse, 0 → 1, once the first gem cracks */
  private float drain;
  private boolean fired;
  private boolean landed;
  private boolean spent;

  PowerGemFx(final Vec3 source, final Entity target, final Vec3 targetFallback, final float scale, final int duration) {
    super(source, target, targetFallback, scale, duration);
    this.groundY = this.targetBox.minY;
    // At least one block, so effects around short targets don't shrink away.
    this.unit = Math.max(1.0, this.targetBox.getYsize());

    // Keeps the ring, gems and lifts a usable size when the caster stands at or below the target's
    // ground.
    this.span = Math.max(0.9, this.source.y - this.groundY);
    this.seedTicks = beat(SEED_N);
    this.ringRadius = Math.max(1.4, this.span * 1.25);
    this.focusStandoff = Math.max(0.9, this.unit * 0.75);

    Vec3 flat = new Vec3(this.dir.x, 0.0, this.dir.z);
    // A straight-up or straight-down cast has no horizontal direction; +x is used so the ring
    // still has a frame.
    this.aimFlat = flat.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : flat.normalize();
    this.sideFlat = new Vec3(-this.aimFlat.z, 0.0, this.aimFlat.x);

    this.fireAt = beat(FIRE_N);
    this.impactAt = beat(IMPACT_N);

    // A fixed seed makes tilt, spin, lift and size identical on every cast; only the motes and
    // chips use the instance's rnd.
    Random seeded = new Random(9103L);
    for (int i = 0; i < GEMS; i++) {
      Gem g = new Gem();
      g.index = i;
      g.born = i < GROUP_ONE_GEMS
          ? beat(GROUP_ONE_N + i)
          : beat(GROUP_TWO_N + (i - GROUP_ONE_GEMS) * GROUP_TWO_STEP_N);
      g.crackAt = beat(CRACK_START_N + i * CRACK_STEP_N);
      // Spread evenly around the ring; the last gem sits straight ahead.
      g.ringAngle = Math.PI / 2 + (i - (GEMS - 1)) * (Math.PI * 2.0 / GEMS);
      g.tilt = 0.18 + seeded.nextDouble() * 0.45;
      g.tiltYaw = seeded.nextDouble() * Math.PI * 2.0;
      g.spinRate = 0.05 + seeded.nextDouble() * 0.05;
      g.spinPhase = seeded.nextDouble() * Math.PI * 2.0;
      // Each gem sits at its own height, so they never line up on one plane.
      g.lift = ((i * 3 % GEMS) / (GEMS - 1.0) - 0.5) * this.span * 0.62
          + (seeded.nextDouble() - 0.5) * this.span * 0.06;
      g.size = (float) (this.span * (0.16 + seeded.nextDouble() * 0.05));
      this.gems.add(g);

      this.chainAt[i] = beat(CHAIN_START_N + i * CHAIN_STEP_N);
    }
  }

  private int beat(final int nominal) {
    // Rescales a tick written against a 50-tick timeline to the actual duration, never below tick
    // 1. Example: duration 100 turns beat(16) into 32; duration 20 turns beat(2) into 1 (0.8
    // rounds to 1).
    return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL_DURATION));
  }

  private static float clamp01(final float f) {
    return f < 0.0F ? 0.0F : f > 1.0F ? 1.0F : f;
  }

  private Vec3 casterFeet() {
    return new Vec3(this.source.x, this.groundY, this.source.z);
  }

  private double ringHeight() {
    return this.groundY + this.span * 1.05;
  }

  /** Where the gem lines converge, just short of the impact point. */
  private Vec3 focus() {
    // Backs off along the cast direction from the impact point, so the lance has a stretch to
    // travel from focus to target.
    return this.impactPoint.subtract(this.dir.scale(this.focusStandoff));
  }

  /** Where a gem sits on the ring at an absolute tick, bobbing gently. */
  private Vec3 gemAt(final Gem g, final float t) {
    Vec3 feet = casterFeet();
    double a = g.ringAngle + t * RING_TURN;
    Vec3 base = feet
        .add(this.sideFlat.scale(Math.cos(a) * this.ringRadius))
        .add(this.aimFlat.scale(Math.sin(a) * this.ringRadius));
    double y = ringHeight() + g.lift + Math.sin(t * 0.12 + g.ringAngle) * this.span * 0.04;
    return new Vec3(base.x, y, base.z);
  }

  /** 0 = not there yet, 1 = fully formed. Read from the timeline, never stored. */
  private float formOf(final Gem g, final float t) {
    return clamp01((t - g.born) / this.seedTicks);
  }

  /** The gem's axis: an upright table leaning by {@code tilt} towards {@code tiltYaw}. */
  private Vec3 gemAxis(final Gem g) {
    return new Vec3(
        Math.sin(g.tilt) * Math.cos(g.tiltYaw),
        Math.cos(g.tilt),
        Math.sin(g.tilt) * Math.sin(g.tiltYaw)).normalize();
  }

  /** 0 unlit, 1 fully charged. */
  private float charge(final Gem g, final float t) {
    // Reads only litAt, so gem-body, girdle, glow and dark pass all agree; ramps from 0.45 at the
    // lighting tick to full in two ticks (0.45, 0.80, 1.0).
    if (g.litAt < 0 || t < g.litAt) {
      return 0.0F;
    }
    // An eased ignition rather than a switch.
    return Math.min(1.0F, 0.45F + (t - g.litAt) * 0.35F);
  }

  @Override
  protected void onTick() {
    // Opening channel and chimes.
    if (this.age == 1) {
      channelSelf(this.fireAt + 4.0F);
      sound(this.source, SoundEvents.BEACON_ACTIVATE, 0.65F, 1.45F);
      sound(this.source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7F, 0.85F);
      sound(this.source, SoundEvents.NOTE_BLOCK_PLING.value(), 0.5F, 1.2F);
    }

    // Each gem forms on its ring spot as motes converge on it.
    for (Gem g : this.gems) {
      if (this.age != g.born) {
        continue;
      }
      gatherSelf(0.9F);
      Vec3 at = gemAt(g, this.age);
      sound(at, SoundEvents.AMETHYST_CLUSTER_PLACE, 0.7F, 0.85F + g.index * 0.08F);
      sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45F, 1.0F + g.index * 0.07F);
      for (int i = 0; i < 6; i++) {
        Vec3 out = jitter(1.0).normalize();
        mote(at.add(out.scale(g.size * 3.2)), out.scale(-(0.05 + this.rnd.nextDouble() * 0.05)),
            6 + this.rnd.nextInt(4), g.size * 0.26F, WHITE, CORE, 0.0F, 0.94F);
      }
    }

    // The gems light one at a time around the ring.
    if (this.age <= this.chainAt[0]) {
      gatherSelf(0.7F);
    }
    for (Gem g : this.gems) {
      // The litAt check makes lighting happen at most once per gem. If two chainAt beats round to
      // the same tick on a short duration, both gems light on that tick.
      if (this.age != this.chainAt[g.index] || g.litAt >= 0) {
        continue;
      }
      g.litAt = this.age;
      Vec3 at = gemAt(g, this.age);
      float pitch = 0.8F + g.index * 0.13F;
      sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.8F, pitch);
      if (g.index % 2 == 0) {
        sound(at, SoundEvents.BEACON_POWER_SELECT, 0.45F, 1.1F + g.index * 0.08F);
      }
      if (g.index == GEMS - 1) {
        sound(at, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.9F, 1.5F);
      }
      for (int i = 0; i < 6; i++) {
        mote(at.add(jitter(g.size)), jitter(0.05).add(0.0, 0.02, 0.0),
            10 + this.rnd.nextInt(6), g.size * 0.26F, FACET, WHITE, -0.001F, 0.93F);
      }
    }

    // Hold the charge while the others light.
    if (this.age > this.chainAt[0] && this.age < this.fireAt) {
      gatherSelf(1.0F);
    }

    // The fired flag guards the one-shot release; later code keys the streaming motes and the
    // release render off it rather than off the tick.
    if (this.age == this.fireAt && !this.fired) {
      this.fired = true;
      thrustSelf(0.0F);
      sound(this.source, SoundEvents.CONDUIT_ATTACK_TARGET, 0.95F, 1.35F);
      sound(this.source, SoundEvents.BEACON_POWER_SELECT, 0.85F, 0.6F);
      sound(focus(), SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0F, 1.55F);
    }

    // Motes stream from each gem to the focus until impact.
    if (this.fired && this.age <= this.impactAt) {
      braceSelf(0.9F);
      Vec3 f = focus();
      for (Gem g : this.gems) {
        if (this.rnd.nextFloat() > 0.45F) {
          continue;
        }
        Vec3 at = gemAt(g, this.age);
        Vec3 run = f.subtract(at);
        mote(at.add(run.scale(this.rnd.nextDouble())), run.normalize().scale(0.22).add(jitter(0.02)),
            6 + this.rnd.nextInt(4), 0.06F, WHITE, CORE, 0.0F, 0.96F);
      }
    }

    if (this.age == this.impactAt && !this.landed) {
      this.landed = true;
      this.burst = 1.0F;
      this.lance = 1.0F;
      strikeTarget(1.3F, React.RATTLE);
      traumaNear(0.6F, 34.0);
      sound(this.impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.85F, 1.25F);
      sound(this.impactPoint, SoundEvents.CONDUIT_ATTACK_TARGET, 1.0F, 0.9F);
      sound(this.impactPoint, SoundEvents.GLASS_BREAK, 0.9F, 0.7F);
      sound(this.impactPoint, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.85F, 1.4F);

      for (int i = 0; i < 26; i++) {
        double ang = this.rnd.nextDouble() * Math.PI * 2.0;
        Vec3 out = aroundAim(ang).add(jitter(0.5)).normalize();
        mote(this.impactPoint, out.scale(0.12 + this.rnd.nextDouble() * 0.32).subtract(this.dir.scale(0.05)),
            14 + this.rnd.nextInt(12), 0.07F,
            this.rnd.nextInt(3) == 0 ? CORE : WHITE, FACET, 0.014F, 0.94F);
      }
      // A handful of chips thrown back off the impact.
      for (int i = 0; i < 10; i++) {
        double ang = this.rnd.nextDouble() * Math.PI * 2.0;
        Vec3 vel = aroundAim(ang).scale(0.16 + this.rnd.nextDouble() * 0.14)
            .subtract(this.dir.scale(0.05))
            .add(0.0, 0.10 + this.rnd.nextDouble() * 0.12, 0.0);
        throwChip(this.impactPoint.subtract(this.dir.scale(0.12)), vel, (float) (this.unit * 0.11));
      }
    }

    // Gems shatter in sequence.
    for (Gem g : this.gems) {
      if (!g.cracked && this.age == g.crackAt) {
        g.cracked = true;
        shatter(g);
      }
    }

    // Keys the closing sound off the last gem cracking, which the beat table schedules last
    // (CRACK_START_N + 6).
    if (!this.spent && this.gems.get(GEMS - 1).cracked) {
      this.spent = true;
      sound(this.source, SoundEvents.BEACON_DEACTIVATE, 0.6F, 1.3F);
      sound(this.source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.45F, 0.55F);
    }

    if (this.gems.get(0).cracked) {
      // Climbs 0.08 per tick, so the focus collapse reaches 1 in about 13 ticks after gem 0
      // cracks; the render stops drawing it from 0.97.
      this.drain = Math.min(1.0F, this.drain + 0.08F);
    }

    advanceChips();

    // Decays every tick, so a flash of 1 drops below the 0.03 render cutoff after 16 ticks (0.8^16
    // ≈ 0.028); lance at 0.82 takes 18.
    this.burst *= 0.8F;
    this.lance *= 0.82F;
  }

  /** Break a gem: its girdle shatters outward and its body throws a bright burst. */
  private void shatter(final Gem g) {
    Vec3 at = gemAt(g, this.age);
    sound(at, SoundEvents.GLASS_BREAK, 0.75F, 1.35F - g.index * 0.07F);
    sound(at, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.55F, 1.2F - g.index * 0.06F);
    // Girdle shards, one per segment, flung outward around the gem.
    for (int i = 0; i < CUT_SIDES; i++) {
      double a = Math.PI * 2.0 / CUT_SIDES * i + g.spinPhase;
      Vec3 out = this.sideFlat.scale(Math.cos(a)).add(this.aimFlat.scale(Math.sin(a)));
      Vec3 vel = out.scale(0.05 + this.rnd.nextDouble() * 0.06).add(0.0, 0.04 + this.rnd.nextDouble() * 0.05, 0.0);
      throwChip(at, vel, g.size * 0.55F);
    }
    for (int i = 0; i < 7; i++) {
      mote(at.add(jitter(g.size * 0.6)), jitter(0.07).add(0.0, 0.02, 0.0),
          12 + this.rnd.nextInt(8), 0.055F, WHITE, CORE, 0.01F, 0.94F);
    }
  }

  private void throwChip(final Vec3 at, final Vec3 vel, final float len) {
    // Hard cap on live chips; past 64 new chips are dropped rather than replacing old ones.
    if (this.chips.size() >= MAX_CHIPS) {
      return;
    }
    Chip c = new Chip();
    c.pos = at;
    c.prev = at;
    c.vel = vel;
    c.along = jitter(1.0).normalize();
    c.len = len * (0.6F + this.rnd.nextFloat() * 0.7F);
    c.width = c.len * 0.3F;
    c.born = this.age;
    this.chips.add(c);
  }

  /** Chip flight: gravity, drag, bounce, ground rest and age-out. */
  private void advanceChips() {
    final double floor = this.groundY + 0.06;
    Iterator<Chip> it = this.chips.iterator();
    while (it.hasNext()) {
      Chip c = it.next();
      // Ages out before moving, so a chip lives exactly CHIP_LIFE ticks whether it flies or rests.
      if (this.age - c.born >= CHIP_LIFE) {
        it.remove();
        continue;
      }
      // prev is copied even for resting chips, so the render's prev-to-pos interpolation does not
      // jitter once they stop.
      c.prev = c.pos;
      if (c.resting) {
        continue;
      }
      c.vel = c.vel.subtract(0.0, CHIP_GRAVITY, 0.0).scale(0.965);
      c.pos = c.pos.add(c.vel);
      if (c.pos.y <= floor) {
        c.pos = new Vec3(c.pos.x, floor, c.pos.z);
        // Only a slow downward hit settles the chip; faster hits bounce with 30% of vertical speed
        // and 55% of horizontal, so each bounce brings it closer to rest.
        if (c.vel.y > -0.06) {
          c.resting = true;
          c.vel = Vec3.ZERO;
          // A settled shard lies along the ground rather than standing on end.
          Vec3 flat = new Vec3(c.along.x, 0.0, c.along.z);
          // Keeps a slight upward tilt so the settled shard is not exactly flat; a vertical long
          // axis falls back to the x direction.
          c.along = flat.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.05, 0.0).normalize()
              : new Vec3(flat.x, 0.05, flat.z).normalize();
        } else {
          c.vel = new Vec3(c.vel.x * 0.55, -c.vel.y * 0.3, c.vel.z * 0.55);
        }
      }
    }
  }

  @Override
  protected void renderCore(final VertexConsumer b, final Vec3 cam,
      final Vector3f left, final Vector3f up, final float t) {
    renderGems(b, cam, left, up, t);
    renderChain(b, cam, left, up, t);
    renderRelease(b, cam, left, up, t);
    renderChips(b, cam, t);
  }

  private void renderGems(final VertexConsumer b, final Vec3 cam,
      final Vector3f left, final Vector3f up, final float t) {
    for (Gem g : this.gems) {
      if (g.cracked || t < g.born) {
        continue;
      }
      float form = formOf(g, t);
      if (form <= 0.03F) {
        continue;
      }
      Vec3 at = gemAt(g, t);
      Vec3 axis = gemAxis(g);
      double spin = g.spinPhase + t * g.spinRate;
      float lit = charge(g, t);

      // --- the faceted solid, growing with its form ---------------------------
      float size = g.size * form;
      if (form < 1.0F) {
        // Still coalescing: two shards along the axis drawing in to the centre.
        float slat = g.size * (0.40F + 1.10F * form);
        float slatWidth = g.size * 0.20F * (0.35F + 0.65F * form);
        // Drawn only while forming; the two shards start 0.4 size out along the axis and reach 1.5
        // size when formed, fading to half alpha.
        float sa = 0.95F * (1.0F - form * 0.5F) * fade;
        FxGeometry.shard(b, cam, at.subtract(axis.scale(slat)), at, slatWidth,
            CORE, FACET, sa);
        FxGeometry.shard(b, cam, at.add(axis.scale(slat)), at, slatWidth,
            CORE, FACET, sa);
      }

      float solidAlpha = (0.42F + 0.55F * lit) * form * fade;
      drawCut(b, cam, at, axis, spin, size, solidAlpha, lit);

      // --- the girdle: six segments, every one a real edge of the solid ------
      Vec3[] frame = basis(axis);
      // Starts from the last girdle point so the loop closes the hexagon back to point 0.
      Vec3 prev = girdlePoint(at, axis, frame, spin, size, CUT_SIDES - 1);
      for (int i = 0; i < CUT_SIDES; i++) {
        Vec3 next = girdlePoint(at, axis, frame, spin, size, i);
        float ring = g.size * (0.14F + 0.16F * lit);
        FxGeometry.segment(b, cam, left, up, prev, next, ring, FACET,
            (0.45F + 0.5F * lit) * form * fade);
        prev = next;
      }

      if (lit > 0.02F) {
        FxGeometry.puff(b, cam, left, up, at.x, at.y, at.z, g.size * 0.9F,
            CORE, WHITE, 0.3F * lit * fade, 12);
      }
    }
  }

  private void renderChain(final VertexConsumer b, final Vec3 cam,
      final Vector3f left, final Vector3f up, final float t) {
    if (t < this.chainAt[0] || this.dying) {
      return;
    }
    for (int k = 0; k + 1 < GEMS; k++) {
      Gem from = this.gems.get(k);
      Gem to = this.gems.get(k + 1);
      if (from.cracked || to.cracked || t < this.chainAt[k]) {
        continue;
      }
      Vec3 a = gemAt(from, t);
      Vec3 b2 = gemAt(to, t);
      // The link grows from one gem to the next until the next gem lights, then dims
      // to a held strand.
      float auditionSpan = Math.max(1, this.chainAt[k + 1] - this.chainAt[k]);
      float grow = clamp01((t - this.chainAt[k]) / auditionSpan);
      Vec3 head = a.lerp(b2, grow);
      // Once the next gem has lit, the link is drawn at 0.35 strength as a held strand.
      float holding = t >= this.chainAt[k + 1] ? 0.35F : 0.9F;

      FxGeometry.cylinder(b, cam, a, head, (float) (this.unit * 0.045),
          (float) (this.unit * 0.028), 6, WHITE, CORE,
          0.35F * holding * fade, 0.35F * holding * fade);
      // A bright wire core along the link.
      FxGeometry.cylinder(b, cam, a, head, (float) (this.unit * 0.018),
          (float) (this.unit * 0.012), 6, FACET, WHITE,
          0.95F * holding * fade, 0.95F * holding * fade);
      if (grow < 1.0F) {
        Vec3 chainRun = b2.subtract(a);
        // Falls back to the cast direction if two gems coincide, so normalize never gets a zero
        // vector.
        Vec3 wireDir = chainRun.lengthSqr() < 1.0E-6 ? this.dir : chainRun.normalize();
        Vec3 tracerFore = head.add(wireDir.scale(this.unit * 0.16));
        Vec3 tracerAft = head.subtract(wireDir.scale(this.unit * 0.16));
        FxGeometry.shard(b, cam, head, tracerFore,
            (float) (this.unit * 0.05), FACET, WHITE, 0.95F * fade);
        FxGeometry.shard(b, cam, head, tracerAft,
            (float) (this.unit * 0.05), FACET, WHITE, 0.95F * fade);
        FxGeometry.puff(b, cam, left, up, head.x, head.y, head.z,
            (float) (this.unit * 0.07), WHITE, CORE, 0.25F * fade, 10);
      }
    }
  }

  private void renderRelease(final VertexConsumer b, final Vec3 cam,
      final Vector3f left, final Vector3f up, final float t) {
    if (!this.fired) {
      return;
    }
    Vec3 f = focus();
    // 0 at the fire beat to 1 at impact; the denominator is kept at least 1 in case both beats
    // round together.
    float flight = clamp01((t - this.fireAt) / Math.max(1, this.impactAt - this.fireAt));

    // Each gem's line reaches out toward the focus.
    float hold = this.landed ? Math.max(0.0F, 1.0F - (t - this.impactAt) / (float) LANCE_TICKS) : 1.0F;
    if (hold > 0.02F) {
      float launch = 0.55F + 0.45F * flight * flight;
      for (Gem g : this.gems) {
        if (g.cracked) {
          continue;
        }
        Vec3 a = gemAt(g, t);
        Vec3 tip = a.lerp(f, flight);
        FxGeometry.cylinder(b, cam, a, tip, (float) (this.unit * 0.11),
            (float) (this.unit * 0.045), CUT_SIDES, CORE, WHITE,
            0.30F * hold * fade, 0.60F * launch * hold * fade);
        FxGeometry.cylinder(b, cam, a, tip, (float) (this.unit * 0.045),
            (float) (this.unit * 0.018), CUT_SIDES, WHITE, FACET,
            0.65F * hold * fade, 0.98F * launch * hold * fade);
      }

      // The focus stone appears only once every gem line has reached the focus.
      if (flight >= 1.0F) {
        // Once the lines arrive, a small faceted stone holds at the focus.
        FxGeometry.sphereBand(b, cam, f, this.dir, (float) (this.unit * 0.20 * hold),
            -1.57F, 1.57F, 2, 10, FACET, WHITE, 0.9F * hold * fade, 0.6F * hold * fade);
        float shaft = (float) (this.unit * 0.22 * hold);
        FxGeometry.shard(b, cam, f, f.add(this.dir.scale(shaft * 1.9)), shaft,
            CORE, WHITE, 0.95F * hold * fade);
        FxGeometry.shard(b, cam, f, f.subtract(this.dir.scale(shaft * 1.9)), shaft,
            CORE, WHITE, 0.95F * hold * fade);
        Vec3[] ff = basis(this.dir);
        Vec3 fp = girdlePoint(f, this.dir, ff, t * 0.06, shaft, CUT_SIDES - 1);
        for (int i = 0; i < CUT_SIDES; i++) {
          Vec3 fn = girdlePoint(f, this.dir, ff, t * 0.06, shaft, i);
          FxGeometry.cylinder(b, cam, fp, fn, shaft * 0.16F, shaft * 0.16F, 4,
              FACET, WHITE, 0.85F * hold * fade, 0.85F * hold * fade);
          fp = fn;
        }
        float focusGlint = (float) Math.min(0.30, this.unit * 0.12) * hold;
        FxGeometry.starBurst(b, cam, left, up, f.x, f.y, f.z,
            focusGlint, focusGlint * 0.30F, 7, WHITE, FACET, 0.26F * hold * fade, t * 0.18F);
      }
    }

    // The lance drives from the focus through the impact point and out the far side.
    if (this.lance > 0.03F) {
      Vec3 through = this.impactPoint.add(this.dir.scale(this.unit * 0.20));
      FxGeometry.cylinder(b, cam, f, through, (float) (this.unit * 0.16 * this.lance),
          (float) (this.unit * 0.09 * this.lance), 10, WHITE, CORE,
          0.45F * this.lance * fade, 0.25F * this.lance * fade);
      FxGeometry.cylinder(b, cam, f, through, (float) (this.unit * 0.07 * this.lance),
          (float) (this.unit * 0.035 * this.lance), 8, FACET, WHITE,
          0.95F * this.lance * fade, 0.55F * this.lance * fade);
    }

    if (this.burst > 0.03F) {
      // Impact: a flash disc on the beam axis, two expanding rings, and six blades
      // fanning out around the axis.
      float k = this.burst;
      float grow = 1.0F - k;
      FxGeometry.disc(b, cam, this.impactPoint.subtract(this.dir.scale(0.05)), this.dir,
          (float) (this.unit * (0.35 + grow * 1.5)), 16, FACET, CORE, 0.55F * k * fade, 0.0F);
      MoveFxDraw.camRing(b, cam, left, up, this.impactPoint, (float) (this.unit * (0.5 + grow * 2.6)),
          (float) (this.unit * 0.1), WHITE, 0.65F * k * fade, 26);
      MoveFxDraw.camRing(b, cam, left, up, this.impactPoint, (float) (this.unit * (0.3 + grow * 1.7)),
          (float) (this.unit * 0.06), FACET, 0.55F * k * fade, 22);
      Vec3[] bf = basis(this.dir);
      Vec3 root = this.impactPoint.subtract(this.dir.scale(this.unit * 0.05));
      for (int i = 0; i < CUT_SIDES; i++) {
        double a = Math.PI * 2.0 / CUT_SIDES * i + t * 0.05;
        Vec3 out = bf[0].scale(Math.cos(a)).add(bf[1].scale(Math.sin(a)));
        Vec3 edge = root.add(out.scale(this.unit * (0.45 + grow * 1.9)));
        // Side direction perpendicular to both the blade's outward direction and the beam, so each
        // blade lies flat in the disc plane and narrows as the burst decays.
        Vec3 side = out.cross(this.dir).normalize().scale(this.unit * 0.16 * k);
        FxGeometry.quadShaded(b, cam,
            root.x - side.x * 0.3, root.y - side.y * 0.3, root.z - side.z * 0.3, WHITE, 0.55F * k * fade,
            root.x + side.x * 0.3, root.y + side.y * 0.3, root.z + side.z * 0.3, WHITE, 0.55F * k * fade,
            edge.x + side.x, edge.y + side.y, edge.z + side.z, CORE, 0.1F * k * fade,
            edge.x - side.x, edge.y - side.y, edge.z - side.z, CORE, 0.1F * k * fade);
        FxGeometry.cylinder(b, cam, edge.subtract(side), edge.add(side),
            (float) (this.unit * 0.03), (float) (this.unit * 0.03), 4,
            FACET, WHITE, 0.85F * k * fade, 0.85F * k * fade);
      }

      float focusWave = (float) Math.min(0.30, this.unit * 0.13 * k);
      FxGeometry.starBurst(b, cam, left, up, this.impactPoint.x, this.impactPoint.y, this.impactPoint.z,
          focusWave, focusWave * 0.30F, 9, CORE, FACET, 0.28F * k * fade, t * 0.25F);
    }

    // After the first gem cracks, the focus collapses.
    if (this.drain > 0.001F && this.drain < 0.97F) {
      float shrink = 1.0F - this.drain;
      FxGeometry.sphereBand(b, cam, f, this.dir, (float) (this.unit * 0.22 * shrink),
          -1.57F, 1.57F, 2, 10, FACET, WHITE, 0.80F * shrink * fade, 0.40F * shrink * fade);
      MoveFxDraw.camRing(b, cam, left, up, f, (float) (this.unit * (0.30 + this.drain * 1.2)),
          (float) (this.unit * 0.07), CORE, 0.5F * shrink * fade, 24);
    }
  }

  private void renderChips(final VertexConsumer b, final Vec3 cam, final float t) {
    // Fraction of the way through the current tick, used to interpolate chips between their last
    // two positions.
    float partial = clamp01(t - this.age);
    for (Chip c : this.chips) {
      float k = 1.0F - clamp01((t - c.born) / (float) CHIP_LIFE);
      if (k <= 0.02F) {
        continue;
      }
      Vec3 at = c.prev.lerp(c.pos, partial);
      // Moving chips point along their velocity; resting or stopped ones use their stored long
      // axis.
      Vec3 along = c.resting || c.vel.lengthSqr() < 1.0E-6 ? c.along : c.vel.normalize();
      FxGeometry.shard(b, cam, at.subtract(along.scale(c.len * 0.5)), at.add(along.scale(c.len * 0.5)),
          c.width, CORE, FACET, 0.75F * k * fade);
    }
  }

  // ---------------------------------------------------------------- dark pass

  @Override
  protected void renderDark(final VertexConsumer fog, final Vec3 cam,
      final Vector3f left, final Vector3f up, final float t) {
    for (Gem g : this.gems) {
      if (g.cracked || t < g.born) {
        continue;
      }
      float form = formOf(g, t);
      if (form <= 0.03F) {
        continue;
      }
      Vec3 at = gemAt(g, t);
      float lit = charge(g, t);
      // A dark body behind each gem, lighter as it charges.
      FxGeometry.sphereBand(fog, cam, at, gemAxis(g), g.size * 0.48F * form,
          -1.57F, 1.57F, 2, 8, HEART, CORE_DEEP,
          (0.62F - 0.25F * lit) * fade, (0.40F - 0.15F * lit) * fade);
    }
    float partial = clamp01(t - this.age);
    // Each chip casts a dark shard behind it.
    for (Chip c : this.chips) {
      float k = 1.0F - clamp01((t - c.born) / (float) CHIP_LIFE);
      if (k <= 0.02F) {
        continue;
      }
      Vec3 at = c.prev.lerp(c.pos, partial);
      Vec3 along = c.resting || c.vel.lengthSqr() < 1.0E-6 ? c.along : c.vel.normalize();
      FxGeometry.shard(fog, cam, at.subtract(along.scale(c.len * 0.4)), at.add(along.scale(c.len * 0.4)),
          c.width * 0.7F, HEART, CORE_DEEP, 0.55F * k * fade);
    }
  }

  // ----------------------------------------------------------------- shapes

  /**
   * Two unit vectors spanning the plane perpendicular to {@code axis}; the girdle
   * spins within this plane.
   */
  private static Vec3[] basis(final Vec3 axisIn) {
    // Guards against a zero axis; the reference vector switches to x when the axis is near
    // vertical so the cross product does not vanish.
    Vec3 axis = axisIn.lengthSqr() < 1.0E-9 ? new Vec3(0.0, 1.0, 0.0) : axisIn.normalize();
    Vec3 ref = Math.abs(axis.y) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
    Vec3 u = axis.cross(ref).normalize();
    Vec3 v = axis.cross(u).normalize();
    return new Vec3[]{u, v};
  }

  /** A single point on a gem's girdle, {@code i} of {@value #CUT_SIDES}. */
  private static Vec3 girdlePoint(final Vec3 at, final Vec3 axis, final Vec3[] frame,
      final double spin, final float size, final int i) {
    double a = spin + Math.PI * 2.0 / CUT_SIDES * i;
    Vec3 out = frame[0].scale(Math.cos(a)).add(frame[1].scale(Math.sin(a)));
    return at.add(out.scale(size));
  }

  /**
   * The faceted solid: a hexagonal table on top, six crown facets from the table down
   * to the girdle, and six pavilion facets from the girdle to a single culet point.
   * {@code lit} warms the crown and brightens the pavilion.
   */
  private void drawCut(final VertexConsumer b, final Vec3 cam, final Vec3 at,
      final Vec3 axis, final double spin, final float size, final float alpha,
      final float lit) {
    Vec3[] f = basis(axis);
    float tableRadius = size * 0.55F;
    Vec3 tableAt = at.add(axis.scale(size * 0.52));
    Vec3 culet = at.subtract(axis.scale(size * 1.25));
    // Crown colour moves from gold toward warm white as the gem charges.
    int crown = FxGeometry.lerpColor(GOLD, FACET, 0.35F + 0.5F * lit);
    int deepHot = FxGeometry.lerpColor(CORE_DEEP, CORE, 0.30F + 0.60F * lit);
    FxGeometry.disc(b, cam, tableAt, axis, tableRadius, CUT_SIDES, WHITE, FACET,
        alpha * 0.85F, alpha * 0.45F);
    Vec3[] girdle = new Vec3[CUT_SIDES];
    Vec3[] tableRim = new Vec3[CUT_SIDES];
    for (int i = 0; i < CUT_SIDES; i++) {
      double ga = spin + Math.PI * 2.0 / CUT_SIDES * i;
      Vec3 gout = f[0].scale(Math.cos(ga)).add(f[1].scale(Math.sin(ga)));
      girdle[i] = at.add(gout.scale(size));
      tableRim[i] = tableAt.add(gout.scale(tableRadius));
    }
    for (int i = 0; i < CUT_SIDES; i++) {
      int j = (i + 1) % CUT_SIDES;
      // Per-facet shade turns the ring from a six-prism into cut planes, and the
      // brilliance walks across the facets as the gem turns.
      float shade = facetShade(spin, i);
      int crownHot = FxGeometry.lerpColor(crown, FACET, shade);
      FxGeometry.quadFace(b, cam,
          tableRim[i].x, tableRim[i].y, tableRim[i].z,
          tableRim[j].x, tableRim[j].y, tableRim[j].z,
          girdle[j].x, girdle[j].y, girdle[j].z,
          girdle[i].x, girdle[i].y, girdle[i].z,
          crownHot, alpha * (0.55F + 0.40F * shade));
      int pavilion = FxGeometry.lerpColor(deepHot, WHITE, shade);
      // The last two corners repeat the culet, collapsing the quad into a triangle from the girdle
      // edge down to the point.
      FxGeometry.quadFace(b, cam,
          girdle[i].x, girdle[i].y, girdle[i].z,
          girdle[j].x, girdle[j].y, girdle[j].z,
          culet.x, culet.y, culet.z,
          culet.x, culet.y, culet.z,
          pavilion, alpha * (0.50F + 0.45F * shade));
    }
  }

  /**
   * Facet brilliance: sin² of the facet's angle for this turn of the gem, over a floor
   * that keeps every facet from going fully dark.
   */
  private static float facetShade(final double spin, final int i) {
    double a = spin + Math.PI * 2.0 / CUT_SIDES * i;
    float s = (float) Math.sin(a);          // the winking facet sweeps the ring
    // Range 0.15 to 1.0; facets at sin 0 sit at the floor, facets at sin ±1 are brightest, so two
    // opposite facets wink at once.
    return 0.15F + 0.85F * s * s;
  }
}
