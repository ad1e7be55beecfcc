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

// All-Out Pummeling.
//
// A lens forms in front of the caster and fires at the target, a barrage of
// blows lands on the target body, lances close in on the victim, and a release
// blast leaves a terrain-clamped crater with upturned plates and flying chips.
final class AllOutPummelingFx extends AbstractMoveFx {

  // ---- palette ----
  private static final int WHITE_GOLD = 0xFFFFF1C2;
  private static final int GOLD       = 0xFFFFC53A;
  private static final int ORANGE     = 0xFFFF7A1C;
  private static final int DEEP_ORANGE = 0xFFD9430E;
  private static final int EMBER      = 0xFFFFA24A;
  private static final int EARTH      = 0xFF6B3F2A;
  private static final int DARK_EARTH = 0xFF2E1A10;
  private static final int DUST       = 0xFF5A4030;

  // ---- nominal timing, authored against a 92-tick window ----
  private static final int NOMINAL   = 92;
  private static final float CONTACT_MIN = 0.46F, CONTACT_MAX = 0.62F;
  private static final int LENS_END  = 16;   // the lens grows until here
  private static final int LAND_TICK = 24;   // first heavy impact
  private static final int HELD_BEATS = 5;   // hold between the barrage and the close
  private static final int CLOSE_BEATS = 2;  // lances closing in before the release
  private static final int ACCENTS   = 3;    // extra mid-barrage heavy hits

  private static final double LENS_SPAN = 0.42;   // lens radius, x span
  private static final int LENS_STRANDS = 10;     // strands drawn into the lens
  private static final int LENS_HOOPS = 3;        // rings around the lens
  private static final int MAX_HITS = 24;
  private static final int HIT_LIFE = 7;
  private static final int HIT_CRACKS = 3;
  private static final int LANCES = 12;
  private static final int RIM_SEGMENTS = 22;
  private static final int PLATES = 12;           // upturned earth plates around the crater
  private static final int MAX_CHIPS = 22;        // debris chips thrown by the release
  private static final int CHIP_FALL_UNUSED_GUARD = 0;
  private static final int CHIP_LIFE = 70;
  private static final double CHIP_FALL = 0.035;  // per-tick gravity on chips
  private static final double CHIP_DRAG = 0.975;
  // Height above the floor a landed chip rests at, and the share of its
  // horizontal speed it keeps on touchdown.
  private static final double REST_LIFT = 0.05;
  private static final double SKID = 0.35;

  // restFloor result when no surface is found below the probe
  private static final double NO_FLOOR = Double.NEGATIVE_INFINITY;
  private static final double PROBE_LIFT = 0.5;
  private static final double SKIN = 0.04;

  private static final Vec3 UP = new Vec3(0, 1, 0);

  private static final class Hit {
    Vec3 at; Vec3 into; Vec3 roll; float radius; int born; boolean heavy;
  }

  private static final class Plate {
    Vec3 at; Vec3 out; Vec3 lat; double rise; int shade;
  }

  private static final class Chip {
    Vec3 pos; Vec3 vel; Vec3 roll; Vec3 lie; float len; float w; int age; int life;
    // rest height this chip falls to, read once on its way down; NaN until then.
    double floor = Double.NaN;
    // set once it reaches its rest height and stays there.
    boolean landed;
  }

  // ---- authored beat ticks (scaled off NOMINAL) ----
  private final int lensEnd;        // the lens stops growing
  private final int shotTick;       // the lens fires toward the impact point
  private final int landTick;       // the first heavy impact
  private final int barrageEnd;
  private final int closeTick;      // the lances start closing in
  private final int finishTick;     // the release blast
  private final int[] accents = new int[ACCENTS];

  // the ground break: centre, radius fixed at release, and terrain-clamped rim
  private Vec3 craterAt = Vec3.ZERO;
  private double craterR;
  private final Vec3[] rim = new Vec3[RIM_SEGMENTS];

  // animation progress, updated per tick
  private float lens;        // lens growth 0..1
  private float jet;         // shot travel 0..1
  private float storm;       // barrage intensity
  private float held;        // hold 0..1
  private float close;       // lances closing 0..1
  private float blast;       // release blast 1 -> 0
  private float scorch;      // crater smoulder 0..1

  private Vec3 shotAxis = new Vec3(1, 0, 0);
  // true once the lens has fired.
  private boolean fired;
  private boolean cratered;

  AllOutPummelingFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
    super(source, target, targetFallback, scale, durationTicks);
    // The contact band spans 46%..62% of the duration; band1 never falls below band0. With 100
    // ticks: band0 = 46, band1 = 62, so the release lands on tick 62.
    int band0 = (int) Math.ceil(duration * CONTACT_MIN);
    int band1 = Math.max(band0, (int) Math.floor(duration * CONTACT_MAX));
    lensEnd = Math.max(4, beat(LENS_END));
    shotTick = lensEnd + 1;
    // The first heavy hit sits at least 3 ticks after the shot and at least 2 ticks before the
    // contact band starts, unless the shot itself is later; the shot floor wins over the band cap.
    landTick = Math.max(shotTick + 3, Math.min(band0 - 2, beat(LAND_TICK)));
    finishTick = band1;
    // The close starts at least 2 scaled beats before the release but never earlier than 3 ticks
    // after the first impact, so on short durations closeTick can pass finishTick and the close
    // phase is skipped.
    closeTick = Math.max(landTick + 3, finishTick - Math.max(2, beat(CLOSE_BEATS)));
    // The barrage ends at least 2 ticks after landing; with 100 ticks and the 62-tick release:
    // closeTick = 62 - 2 = 60, barrageEnd = 60 - 5 = 55.
    barrageEnd = Math.max(landTick + 2, closeTick - Math.max(2, beat(HELD_BEATS)));
    // accents spread from the contact band start towards the barrage end
    int spread = Math.max(1, (barrageEnd - band0) / Math.max(1, ACCENTS - 1));
    for (int i = 0; i < ACCENTS; i++) {
      // Each accent is clamped into band0..barrageEnd, so on short durations several can collapse
      // onto the same tick; onTick skips those repeats.
      accents[i] = Math.min(barrageEnd, Math.max(band0, band0 + spread * i));
    }
    // Anchors are built here so craterAt, lensAt and the rim hold real positions before the first
    // tick.
    measureFrame();
  }

  private int beat(int nominal) {
    // Rescales an authored 92-tick beat to the actual duration, never below one tick. With 46
    // ticks, LAND_TICK 24 becomes 12.
    return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
  }

  private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
  /**
   * Smoothstep on the clamped input: flat at both ends, 0.5 at the midpoint.
   */
  private static float ease(float t) { float u = clamp01(t); return u * u * (3 - 2 * u); }

  private static float phase(float age, int from, int to) {
    // An empty or reversed window counts as already complete, so phases never divide by zero.
    if (to <= from) return 1;
    return clamp01((age - from) / (float) (to - from));
  }

  private static double longest(AABB b) {
    return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
  }

  private AABB casterBox() {
    AABB posed = posedUserBox();
    if (posed != null) return posed;
    Entity user = userEntity();
    // Without a posed or live caster, a box is built around the source point that reaches further
    // below it than above.
    return user != null ? drawnBox(user) : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
  }

  private AABB victimBox() {
    AABB posed = posedTargetBox();
    return posed != null ? posed : targetBox;
  }

  // boxes and anchors, reacquired every tick
  private AABB victimNow;
  private double span = 1;
  private double victimHalf = 0.5;      // the victim's working radius
  private Vec3 victimAt = Vec3.ZERO;    // the victim's live centre
  private Vec3 lensAt = Vec3.ZERO;      // where the lens forms

  private double craterRadius() {
    // Before the release the radius follows the blast and span; after it the value fixed in
    // release is used, so the rim stops breathing.
    return cratered ? craterR : Math.max(victimHalf * 1.2, span * (0.9 + 1.6 * blast));
  }

  private void land(boolean heavy) {
    // Oldest hit is dropped first, holding the list at MAX_HITS.
    if (hits.size() >= MAX_HITS) hits.remove(0);
    Hit h = new Hit();
    h.at = onTargetBody();
    Vec3 core = victimNow.getCenter();
    Vec3 in = core.subtract(h.at);
    // A hit landing on the body centre has no inward direction, so the move direction is used
    // instead.
    h.into = in.lengthSqr() > 1.0E-6 ? in.normalize() : dir;
    Vec3 r = h.into.cross(UP);
    // A vertical inward direction has no cross product with UP; the x axis stands in so the roll
    // stays unit length.
    h.roll = r.lengthSqr() > 1.0E-6 ? r.normalize() : new Vec3(1, 0, 0);
    h.radius = (float) (victimHalf * (heavy ? 0.55 : 0.28) * (0.8 + rnd.nextDouble() * 0.4));
    h.born = age; h.heavy = heavy;
    hits.add(h);
    int sparks = heavy ? 10 : 5;
    for (int i = 0; i < sparks; i++) {
      Vec3 out = h.into.scale(-1).add(jitter(0.7)).normalize();
      mote(h.at, out.scale(0.10 + rnd.nextDouble() * 0.18), 12 + rnd.nextInt(10),
          (float) (span * (heavy ? 0.030 : 0.020)), rnd.nextBoolean() ? WHITE_GOLD : GOLD, ORANGE, 0.014F, 0.94F);
    }
    if (heavy) {
      puff(h.at.add(h.into.scale(-h.radius)), h.into.scale(-0.05).add(0, 0.03, 0),
          22 + rnd.nextInt(10), (float) (span * 0.160), 0.030F, DUST, 0.24F, 0.0012F, 0.95F);
    }
  }

  private void heave() {
    double r = craterRadius();
    for (int i = 0; i < PLATES; i++) {
      // Plates are spaced evenly round the circle with a small random twist, so they never bunch
      // on one side.
      double a = (Math.PI * 2 / PLATES) * i + rnd.nextDouble() * 0.25;
      double d = r * (0.55 + rnd.nextDouble() * 0.5);
      Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
      Plate p = new Plate();
      p.at = groundAt(craterAt.x + out.x * d, craterAt.z + out.z * d).add(0, 0.04, 0);
      p.out = out;
      p.lat = new Vec3(-out.z, 0, out.x);
      p.rise = span * (0.12 + rnd.nextDouble() * 0.22);
      p.shade = rnd.nextBoolean() ? EARTH : DARK_EARTH;
      plates.add(p);
    }
    for (int i = 0; i < MAX_CHIPS; i++) {
      double a = rnd.nextDouble() * Math.PI * 2;
      Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
      Chip c = new Chip();
      // Chips start inside the crater, 40% of the radius out and raised a tenth of the span, then
      // are thrown outward and upward.
      c.pos = craterAt.add(out.scale(r * 0.4)).add(0, span * 0.1, 0);
      c.vel = out.scale(0.09 + rnd.nextDouble() * 0.16).add(0, 0.16 + rnd.nextDouble() * 0.18, 0);
      c.len = (float) (span * (0.06 + rnd.nextDouble() * 0.09));
      c.w = c.len * 0.5F;
      Vec3 roll = out.cross(UP);
      c.roll = roll.lengthSqr() > 1.0E-6 ? roll.normalize() : new Vec3(1, 0, 0);
      c.life = CHIP_LIFE + rnd.nextInt(20);
      chips.add(c);
    }
  }

  /**
   * Height a chip rests on: the surface under it, probed from just above its
   * position; NO_FLOOR when nothing is found below the probe.
   */
  private static double restFloor(Vec3 at) {
    // Probing from slightly above keeps a chip that has just sunk into the ground from missing the
    // surface it sits on.
    double probe = at.y + PROBE_LIFT;
    double floor = surfaceUnder(at.x, at.z, probe);
    // a result at the probe height itself means no surface was found
    return floor >= probe - 1.0E-6 ? NO_FLOOR : floor;
  }

  /**
   * Lying direction of a landed chip: along its horizontal travel, otherwise
   * across its roll axis.
   */
  private static Vec3 settle(Chip c) {
    Vec3 flat = new Vec3(c.vel.x, 0, c.vel.z);
    // A chip with no horizontal speed lies across its roll axis instead, falling back to the x
    // axis if that too is vertical.
    if (flat.lengthSqr() > 1.0E-6) return flat.normalize();
    Vec3 across = c.roll.cross(UP);
    return across.lengthSqr() > 1.0E-6 ? across.normalize() : new Vec3(1, 0, 0);
  }

  private void advanceChips() {
    Iterator<Chip> it = chips.iterator();
    while (it.hasNext()) {
      Chip c = it.next();
      if (!c.landed) {
        // Gravity comes before drag, so the per-tick fall speed settles near CHIP_FALL * 0.975 /
        // 0.025, about 1.37 blocks per tick.
        c.vel = c.vel.subtract(0, CHIP_FALL, 0).scale(CHIP_DRAG);
        c.pos = c.pos.add(c.vel);
        if (c.vel.y < 0) {
          // The floor is read once, on the first falling tick, and kept even if the chip drifts
          // over different ground afterwards.
          if (Double.isNaN(c.floor)) c.floor = restFloor(c.pos);
          if (c.pos.y < c.floor + REST_LIFT) {
            // Touchdown: rest on the floor and keep part of the horizontal drift.
            c.pos = new Vec3(c.pos.x, c.floor + REST_LIFT, c.pos.z);
            c.lie = settle(c);
            c.vel = new Vec3(c.vel.x * SKID, 0, c.vel.z * SKID);
            c.landed = true;
            // Only one touchdown in four makes a sound, and none in the last 4 ticks so nothing
            // plays after the effect ends.
            if (age < duration - 4 && rnd.nextInt(4) == 0) {
              sound(c.pos, SoundEvents.STONE_FALL, 0.28F, 0.6F + rnd.nextFloat() * 0.5F);
            }
          }
        }
      } else if (c.vel.lengthSqr() > 1.0E-5) {
        // bleed off the remaining skid
        c.vel = c.vel.scale(0.66);
        c.pos = c.pos.add(c.vel);
      }
      // Age advances whether landed or not, so every chip is removed after its life.
      if (++c.age >= c.life) it.remove();
    }
  }

  // =============================================================== tick

  private final List<Hit> hits = new ArrayList<>();
  private final List<Plate> plates = new ArrayList<>();
  private final List<Chip> chips = new ArrayList<>();

  @Override
  protected void onTick() {
    measureFrame();
    // A hit is kept HIT_LIFE + 1 ticks after it is born; renderHits fades it over HIT_LIFE.
    hits.removeIf(h -> age - h.born > HIT_LIFE);

    if (age == 1) {
      sound(lensAt, SoundEvents.BEACON_ACTIVATE, 0.75F, 0.6F);
      sound(casterGround(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.85F, 0.55F);
    }
    // the caster braces through the lens and the barrage
    if (age <= barrageEnd) {
      // Bracing builds with the lens from 0.55 to 1.0, then holds at 0.9 through the barrage.
      braceSelf(age <= lensEnd ? 0.55F + 0.45F * lens : 0.9F);
    }

    // ---- the lens forms in front of the caster ----
    if (age <= lensEnd) {
      // lensEnd is at least 4, so this division is safe.
      lens = ease((float) age / lensEnd);
      // motes drawn from the caster's body into the lens
      for (int i = 0; i < 2; i++) {
        Vec3 on = onCasterBody();
        Vec3 in = lensAt.subtract(on);
        if (in.lengthSqr() < 1.0E-6) continue; // no direction to move in
        mote(on, in.normalize().scale(0.08 + rnd.nextDouble() * 0.07), 10 + rnd.nextInt(6),
            (float) (span * 0.022), GOLD, ORANGE, 0, 0.96F);
      }
      // dust around the caster drifts in toward the caster's feet
      Vec3 feet = casterGround();
      double a = rnd.nextDouble() * Math.PI * 2;
      double d = span * (0.5 + rnd.nextDouble() * 0.7);
      Vec3 at = groundAt(feet.x + Math.cos(a) * d, feet.z + Math.sin(a) * d);
      Vec3 toward = new Vec3(feet.x - at.x, 0, feet.z - at.z);
      puff(at.add(0, 0.06, 0), (toward.lengthSqr() > 1.0E-6 ? toward.normalize() : UP)
              .scale(0.05).add(0, 0.03, 0), 16 + rnd.nextInt(8), (float) (span * 0.10), 0.020F, DUST, 0.22F, 0.0014F, 0.94F);
      // The resonance plays at the lens midpoint, at least on tick 2 so it never clashes with the
      // tick-1 sounds.
      if (age == Math.max(2, lensEnd / 2)) {
        sound(lensAt, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.45F, 0.7F + lens * 0.8F);
      }
    }

    // ---- the lens fires toward the impact point ----
    if (age == shotTick) {
      fired = true;
      Vec3 line = impactPoint.subtract(lensAt);
      // When the lens sits on the impact point the move direction stands in as the shot axis.
      shotAxis = line.lengthSqr() > 1.0E-6 ? line.normalize() : dir;
      sound(lensAt, SoundEvents.WIND_CHARGE_BURST.value(), 0.9F, 0.6F);
      sound(lensAt, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.85F, 0.55F);
      traumaNear(0.18F, 30);
    }
    // The shot travels from shotTick to landTick; landTick is at least 3 ticks later, so jet
    // reaches 1 on the landing tick.
    if (fired && age <= landTick) {
      jet = ease(phase(age, shotTick, landTick));
      Vec3 head = lensAt.lerp(impactPoint, jet);
      for (int i = 0; i < 4; i++) {
        mote(head.add(jitter(span * 0.05)), shotAxis.scale(0.06).add(jitter(0.04)),
            8 + rnd.nextInt(5), (float) (span * 0.028), WHITE_GOLD, ORANGE, 0, 0.93F);
      }
    }

    // ---- the barrage ----
    if (age >= landTick && age <= barrageEnd) {
      // The storm ramps in over 4 ticks and drops to 30% over the last 4 barrage ticks.
      storm = ease(phase(age, landTick, landTick + 4)) * (1 - phase(age, barrageEnd - 4, barrageEnd) * 0.7F);
      if (age == landTick) {
        land(true); // the first heavy blow
        traumaNear(0.40F, 34);
        sound(impactPoint, SoundEvents.IRON_GOLEM_ATTACK, 0.95F, 0.6F);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.65F, 0.95F);
      }
      int blows = 1 + rnd.nextInt(3);
      for (int i = 0; i < blows; i++) land(false);
      pressTarget(0.75F * storm);
      // embers off the target body
      for (int i = 0; i < 2; i++) {
        mote(onTargetBody(), jitter(0.06).add(0, 0.03, 0), 14 + rnd.nextInt(8),
            (float) (span * 0.020), EMBER, ORANGE, 0.006F, 0.95F);
      }
      if (age % 2 == 0) {
        sound(impactPoint, rnd.nextBoolean() ? SoundEvents.PLAYER_ATTACK_STRONG : SoundEvents.PLAYER_ATTACK_CRIT,
            0.55F, 0.75F + rnd.nextFloat() * 0.85F);
      }
      if (age % 5 == 0) {
        sound(impactPoint, SoundEvents.COPPER_HIT, 0.4F, 0.6F + rnd.nextFloat() * 0.6F);
      }
    }
    // mid-barrage accents: heavy blows at the spread ticks, skipping duplicates
    for (int k = 0; k < ACCENTS; k++) {
      // Accents clamped onto the same tick would otherwise land twice at once.
      if ((k > 0 && accents[k] == accents[k - 1])) continue;
      // Accents are checked outside the barrage window, so one that lands past barrageEnd still
      // fires.
      if (age == accents[k]) {
        land(true);
        strikeTarget(0.75F + k * 0.15F, React.CRUMPLE);
        traumaNear(0.28F, 32);
        sound(impactPoint, SoundEvents.ANVIL_LAND, 0.7F, 1.15F + k * 0.15F);
        sound(impactPoint, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.6F, 0.55F + k * 0.1F);
      }
    }

    // ---- the hold before the close ----
    if (age > barrageEnd && age < closeTick) {
      held = ease(phase(age, barrageEnd, closeTick));
      if (age == barrageEnd + 1) {
        sound(craterAt, SoundEvents.BEACON_DEACTIVATE, 0.55F, 0.55F);
      }
    }

    // ---- the close: motes and lances converge on the victim ----
    if (age >= closeTick && age < finishTick) {
      // Resetting held here ends the tightening ring the moment the lances appear.
      held = 0;
      close = ease(phase(age, closeTick, finishTick));
      if (age == closeTick) {
        sound(victimAt, SoundEvents.RAVAGER_ROAR, 0.75F, 0.55F);
        sound(victimAt, SoundEvents.WIND_CHARGE_THROW, 0.7F, 0.55F);
      }
      for (int i = 0; i < 4; i++) {
        Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
        // Motes spawn from 2.2 victim radii in, closing to 0.8 as close reaches 1, and fly inward.
        Vec3 at = victimAt.add(out.scale(victimHalf * (2.2 - 1.4 * close)));
        mote(at, out.scale(-(0.16 + rnd.nextDouble() * 0.12)), 8 + rnd.nextInt(5),
            (float) (span * 0.030), GOLD, DEEP_ORANGE, 0, 0.97F);
      }
    }

    // ---- the release ----
    if (age == finishTick) {
      release();
    }

    // ---- the aftermath: smoke over the crater and embers on the target ----
    if (age > finishTick) {
      blast = Math.max(0, blast - 0.045F);
      // Scorch fades in over 4 ticks after the release and out over the last 12 ticks.
      scorch = ease(phase(age, finishTick, finishTick + 4)) * (1 - phase(age, duration - 12, duration));
      // Zeroing close hides the lances; renderLances also hides them while blast is above zero.
      close = 0;
      if (age % 3 == 0) {
        puff(craterAt.add(jitter(craterRadius() * 0.8)).add(0, span * 0.20, 0),
            new Vec3(0, 0.02, 0).add(jitter(0.02)), 34 + rnd.nextInt(16), (float) (span * 0.22),
            0.040F, DUST, 0.26F * scorch, 0.0016F, 0.94F);
      }
      if (rnd.nextInt(3) == 0) {
        mote(onTargetBody(), jitter(0.04).add(0, 0.05, 0), 20 + rnd.nextInt(12),
            (float) (span * 0.018), EMBER, ORANGE, -0.002F, 0.93F);
      }
    }

    // Chips advance every tick, including ticks after the release when no other phase runs.
    advanceChips();
  }

  private void release() {
    // blast must be 1 before craterR is set, so the fixed radius is span * 2.5, or 1.2 victim
    // radii if that is larger.
    blast = 1;
    // the crater radius is fixed from here on
    craterR = Math.max(victimHalf * 1.2, span * (0.9 + 1.6 * blast));
    cratered = true;
    strikeTarget(1.8F, React.KNOCKDOWN);
    traumaNear(0.95F, 42);
    sound(craterAt, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.55F);
    sound(craterAt, SoundEvents.IRON_GOLEM_ATTACK, 1.0F, 0.55F);
    sound(craterAt, SoundEvents.ANVIL_LAND, 0.90F, 0.55F);
    sound(craterAt, SoundEvents.GRAVEL_BREAK, 0.85F, 0.55F);
    // heave runs after cratered is set, so plates and chips use the fixed radius.
    heave();
    double r = craterRadius();
    for (int i = 0; i < 34; i++) {
      double a = rnd.nextDouble() * Math.PI * 2;
      Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a)).add(jitter(0.45)).normalize();
      mote(victimAt.add(out.scale(victimHalf * 0.6)), out.scale(0.22 + rnd.nextDouble() * 0.28),
          18 + rnd.nextInt(14), (float) (span * 0.034), rnd.nextBoolean() ? WHITE_GOLD : GOLD,
          DEEP_ORANGE, 0.018F, 0.94F);
    }
    for (int i = 0; i < 10; i++) {
      puff(craterAt.add(jitter(r * 0.7)).add(0, 0.12, 0), new Vec3(0, 0.07, 0).add(jitter(0.05)),
          36 + rnd.nextInt(18), (float) (span * 0.26), 0.05F, DUST, 0.34F, 0.0014F, 0.94F);
    }
  }

  // =============================================================== render

  @Override
  protected void renderCore(VertexConsumer mid, Vec3 cam, Vector3f left, Vector3f up, float t) {
    renderLens(mid, cam, left, up, t);
    renderShot(mid, cam, left, up);
    renderHits(mid, cam, left, up, t);
    renderLances(mid, cam);
    renderBlast(mid, cam, left, up, t);
  }

  private void renderLens(VertexConsumer mid, Vec3 cam, Vector3f left, Vector3f up, float t) {
    // Both the lens and the shot stop drawing once the first heavy hit lands.
    if (lens <= 0.03F || age > landTick) return;
    // The lens is gone once the shot has covered 62.5% of its path.
    float leaving = fired ? (1 - clamp01(jet * 1.6F)) : 1; // fades out as the shot leaves
    if (leaving <= 0.02F) return;
    float r = lensRadius();
    // the lens: outer disc, hot core, rings and inward strands
    FxGeometry.disc(mid, cam, lensAt, shotFacing(), r, 20, WHITE_GOLD, ORANGE, 0.85F * lens * leaving * fade, 0);
    FxGeometry.disc(mid, cam, lensAt, shotFacing(), r * 0.45F, 16, WHITE_GOLD, GOLD, 0.95F * lens * leaving * fade, 0.30F * fade);
    for (int i = 0; i < LENS_HOOPS; i++) {
      float k = (i + 1) / (float) LENS_HOOPS;
      FxGeometry.ringDir(mid, cam, lensAt.x, lensAt.y, lensAt.z, shotFacing(), r * (0.6F + 0.7F * k),
          r * 0.12F, i == 0 ? WHITE_GOLD : GOLD, 0.55F * lens * leaving * fade, 22);
    }
    for (int i = 0; i < LENS_STRANDS; i++) {
      double a = (Math.PI * 2 / LENS_STRANDS) * i + t * 0.08;
      // strands reach in from around the aim and shorten as the lens grows
      double reach = span * 0.9 * (1 - lens * 0.55);
      Vec3 from = lensAt.add(aroundAim(a).scale(reach));
      FxGeometry.segment(mid, cam, left, up, from, lensAt, r * 0.14F, GOLD, 0.4F * lens * leaving * fade);
    }
  }

  private Vec3 shotFacing() {
    if (fired) return shotAxis;
    Vec3 flat = new Vec3(dir.x, 0, dir.z);
    return flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(1, 0, 0);
  }

  private void renderShot(VertexConsumer mid, Vec3 cam, Vector3f left, Vector3f up) {
    if (!fired || jet <= 0 || age > landTick) return;
    Vec3 head = lensAt.lerp(impactPoint, jet);
    // The tail trails the head by 32% of the path, clamped at the lens; the 0.001 floor avoids
    // dividing by zero while jet is near 0.
    Vec3 tail = lensAt.lerp(head, Math.max(0, jet - 0.32) / Math.max(0.001, jet));
    float w = (float) (span * 0.10);
    // the shot: a tapered beam with a spark and a ring at its head
    FxGeometry.cylinder(mid, cam, tail, head, w * 0.35F, w, 10, DEEP_ORANGE, WHITE_GOLD, 0.45F * fade, 0.95F * fade);
    FxGeometry.spark(mid, cam, left, up, head.x, head.y, head.z, w * 1.6F, WHITE_GOLD, ORANGE, 0.9F * fade);
    FxGeometry.ringDir(mid, cam, head.x, head.y, head.z, shotAxis, w * 2.0F, w * 0.30F, GOLD, 0.55F * fade, 18);
  }

  private void renderHits(VertexConsumer mid, Vec3 cam, Vector3f left, Vector3f up, float t) {
    for (Hit h : hits) {
      // Partial tick time t lets hits grow and fade smoothly between ticks.
      float k = clamp01((t - h.born) / (float) HIT_LIFE);
      float a = (1 - k) * fade;
      if (a <= 0.02F) continue;
      float r = h.radius * (0.7F + 1.5F * k);
      // the impact bloom
      Vec3 outer = h.at.subtract(h.into.scale(h.radius * 1.6));
      FxGeometry.cylinder(mid, cam, outer, h.at, r * 0.9F, 0, 9, ORANGE, WHITE_GOLD, 0.25F * a, 0.8F * a);
      FxGeometry.ringDir(mid, cam, h.at.x, h.at.y, h.at.z, h.into, r * 1.3F, r * 0.30F, h.heavy ? WHITE_GOLD : GOLD, 0.7F * a, 16);
      FxGeometry.disc(mid, cam, h.at.subtract(h.into.scale(r * 0.15)), h.into, r * 0.8F, 12, WHITE_GOLD, DEEP_ORANGE, 0.55F * a, 0);
      // cracks fanning out from the hit
      Vec3 side = h.roll;
      Vec3 other = h.into.cross(side);
      for (int i = 0; i < HIT_CRACKS; i++) {
        // Seeding the angle with the birth tick turns each hit's cracks differently.
        double ang = (Math.PI * 2 / HIT_CRACKS) * i + h.born * 0.7;
        Vec3 out = side.scale(Math.cos(ang)).add(other.scale(Math.sin(ang)));
        Vec3 to = h.at.add(out.scale(r * (1.6 + 1.4 * k))).subtract(h.into.scale(r * 0.2));
        FxGeometry.segment(mid, cam, left, up, h.at, to, r * 0.10F, WHITE_GOLD, 0.55F * a);
      }
    }
  }

  private void renderLances(VertexConsumer mid, Vec3 cam) {
    // Lances show only during the close, before any blast.
    if (close <= 0.02F || blast > 0) return;
    float a = 0.70F * close * fade;
    for (int i = 0; i < LANCES; i++) {
      Vec3 out = aroundAim((Math.PI * 2 / LANCES) * i);
      double far = victimHalf * (3.0 - 2.0 * close);
      double near = victimHalf * (1.15 - 0.15 * close);
      Vec3 from = victimAt.add(out.scale(far));
      Vec3 to = victimAt.add(out.scale(near));
      float w = (float) (span * 0.050 * (0.5 + close));
      FxGeometry.cylinder(mid, cam, from, to, w * 0.2F, w, 7, DEEP_ORANGE, WHITE_GOLD, 0.15F * a, a);
    }
  }

  private void renderBlast(VertexConsumer mid, Vec3 cam, Vector3f left, Vector3f up, float t) {
    if (held > 0.02F && blast <= 0) {
      // a ring tightening around the victim during the hold
      float r = (float) (victimHalf * (3.4 - 1.0 * held));
      MoveFxDraw.camRing(mid, cam, left, up, victimAt, r, (float) (span * 0.035), DEEP_ORANGE, 0.26F * held * fade, 26);
    }
    if (blast > 0.03F) {
      float k = 1 - blast;
      // The blast shell grows from 0.8 to 5 victim radii as blast decays to zero.
      float r = (float) (victimHalf * (0.8 + 4.2 * k));
      FxGeometry.sphereBand(mid, cam, victimAt, UP, r, -1.2F, 1.2F, 4, 18, DEEP_ORANGE, WHITE_GOLD, 0.10F * blast * fade, 0.35F * blast * fade);
      MoveFxDraw.camRing(mid, cam, left, up, victimAt, r * 1.15F, (float) (span * 0.12), GOLD, 0.65F * blast * fade, 30);
    }
    if (scorch <= 0.03F) return;
    float a = 0.50F * scorch * fade;
    // ember ring pulsing along the crater rim
    double step = Math.PI * 2 / RIM_SEGMENTS;
    for (int i = 0; i < RIM_SEGMENTS; i++) {
      double from = step * i;
      float pulse = 0.7F + 0.3F * (float) Math.sin(t * 0.22 + i * 1.1);
      // Arcs sit at the terrain-clamped rim height per segment but use a shared radius around the
      // crater centre.
      FxGeometry.ringArc(mid, cam, craterAt.x, rim[i].y + 0.01, craterAt.z, (float) craterRadius(),
          (float) (span * 0.14), from, from + step, EMBER, a * pulse, 2);
    }
  }

  @Override
  protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
    renderPlates(fog, cam);
    renderChips(fog, cam);
    renderCrater(fog, cam);
  }

  private void renderPlates(VertexConsumer fog, Vec3 cam) {
    if (!cratered) return; // no crater yet
    float a = 0.85F * fade;
    for (Plate p : plates) {
      double w = span * 0.22;
      Vec3 a0 = p.at.subtract(p.lat.scale(w));
      Vec3 b0 = p.at.add(p.lat.scale(w));
      // each plate leans outward and rises
      Vec3 off = p.out.scale(w * 0.7);
      Vec3 rise = UP.scale(p.rise);
      FxGeometry.ridgeSpan(fog, cam, a0, b0, off, off, rise, rise, p.shade, DARK_EARTH, a, a);
    }
  }

  private void renderChips(VertexConsumer fog, Vec3 cam) {
    for (Chip c : chips) {
      // Chips fade out over their last 14 ticks.
      float k = 1 - clamp01((c.age - (c.life - 14)) / 14f);
      Vec3 axis = c.landed ? c.lie : (c.vel.lengthSqr() > 1.0E-6 ? c.vel.normalize() : UP);
      Vec3 tip = c.pos.add(axis.scale(c.len));
      FxGeometry.shard(fog, cam, c.pos, tip, c.w, c.roll, DARK_EARTH, EARTH, 0.9F * k * fade);
    }
  }

  private void renderCrater(VertexConsumer fog, Vec3 cam) {
    if (!cratered) return; // no crater yet
    if (scorch <= 0.03F) return;
    float a = 0.60F * scorch * fade;
    // the crater floor: quads dipping from the rim down to the centre
    for (int i = 0; i < RIM_SEGMENTS; i++) {
      // The modulo wraps the last segment back to the first so the floor closes.
      Vec3 p0 = rim[i], p1 = rim[(i + 1) % RIM_SEGMENTS];
      Vec3 q0 = craterAt.lerp(p0, 0.9), q1 = craterAt.lerp(p1, 0.9);
      FxGeometry.quadShaded(fog, cam,
          craterAt.x, craterAt.y - span * 0.05, craterAt.z, DARK_EARTH, a,
          q0.x, q0.y - 0.005, q0.z, EARTH, a * 0.7F,
          q1.x, q1.y - 0.005, q1.z, EARTH, a * 0.7F,
          craterAt.x, craterAt.y - span * 0.05, craterAt.z, DARK_EARTH, a);
    }
  }

  // =============================================================== frame build

  private void measureFrame() {
    // reacquire boxes and anchors every tick
    AABB caster = casterBox();
    victimNow = victimBox();
    // span is the larger longest side of the two boxes; most sizes in the effect scale off it.
    span = Math.max(longest(caster), longest(victimNow));
    // The victim radius floor of 0.1 keeps hits and rings visible on very thin targets.
    victimHalf = Math.max(0.1, Math.max(victimNow.getXsize(), victimNow.getZsize()) * 0.5);
    victimAt = victimNow.getCenter();
    Vec3 heart = new Vec3(caster.getCenter().x, caster.minY + caster.getYsize() * 0.62, caster.getCenter().z);
    // The lens sits far enough out to clear the caster's half-width plus its own current radius,
    // so it grows outward as lens rises.
    double clear = Math.max(caster.getXsize(), caster.getZsize()) * 0.5 + lensRadius();
    Vec3 flat = new Vec3(dir.x, 0, dir.z);
    Vec3 out = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(1, 0, 0);
    lensAt = heart.add(out.scale(clear));
    Vec3 mark = ground();
    // SKIN lifts the crater and rim just above the ground so they are drawn over it.
    craterAt = groundAt(mark.x, mark.z).add(0, SKIN, 0);
    double r = craterRadius();
    for (int i = 0; i < RIM_SEGMENTS; i++) {
      double a = (Math.PI * 2 / RIM_SEGMENTS) * i;
      rim[i] = groundAt(craterAt.x + Math.cos(a) * r, craterAt.z + Math.sin(a) * r).add(0, SKIN, 0);
    }
  }

  /**
   * The lens starts at a quarter of its full radius and grows to LENS_SPAN of the span.
   */
  private float lensRadius() { return (float) (span * LENS_SPAN * (0.25 + 0.75 * lens)); }
}
