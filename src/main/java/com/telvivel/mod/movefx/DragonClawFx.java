package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Dragon Claw: claws grow out, one rake through the target that catches
 * twice on the way, and then the body is torn open along three gouges.
 *
 * <p>The claws gather at the user's hand, then rake from the upper start
 * point down through the target. At each hitch the stroke nearly stops and a
 * bright rip flashes along the stroke line. At {@code tearAt} three parallel
 * gouges open on the target, widen, and then close again.</p>
 *
 * <p>Violet energy with gold in the claws; the wounds are near-black, lined in
 * violet, with strands of hide bridging them that snap as they widen.</p>
 */
final class DragonClawFx extends AbstractMoveFx {

  // Palette: violet energy, gold in the claws, a near-black wound.
  private static final int VIOLET = 0xFF9B4BFF;
  private static final int VIOLET_DEEP = 0xFF4A1C96;
  private static final int CLAW_GOLD = 0xFFD9E06A;
  private static final int CLAW_ROOT = 0xFF5F6B2C;
  private static final int TEAR_WHITE = 0xFFFFF6E4;
  private static final int WOUND = 0xFF25092F;
  private static final int HIDE = 0xFF3B2438;

  // Phase boundaries, as ticks per the 46-tick design. Proportional, so other
  // durations keep the same rhythm.
  private static final int NOMINAL_TICKS = 46;
  private static final int SHEATHE_NOMINAL = 12; // claws growing
  private static final int RAKE_NOMINAL = 12; // the stroke begins
  private static final int RAKE_TICKS_NOMINAL = 10;
  private static final int TEAR_NOMINAL = 22; // the rip
  private static final int WIDEN_NOMINAL = 32; // opening to full
  private static final int CLOSE_NOMINAL = 32; // begins shutting
  private static final int CLOSE_TICKS_NOMINAL = 12;

  // Strike power of the tear.
  private static final float TEAR_POWER = 1.5F;

  /** How hard the view shudders when the tear lands. */
  private static final float TEAR_TRAUMA = 0.75F;

  private static final double TRAUMA_RANGE = 34.0;

  // The wound: three parallel gouges, the middle one longest.
  private static final int CLAWS = 3;
  private static final int CLAW_SEGS = 4;
  private static final float[] CUT_LENGTH = {0.84F, 1.00F, 0.88F};

  private static final int TEAR_SEGS = 9;
  private static final int STRANDS = 4;
  private static final float[] STRAND_SNAP = {0.52F, 0.63F, 0.74F, 0.86F};

  // ---- The catch ---------------------------------------------------------
  /** Two moments of resistance along the stroke, as fractions of it (0..1). */
  private static final float[] HITCH_AT = {0.34F, 0.66F};

  /**
   * How much of the stroke each hitch stops everything for. Short, and
   * separated: a freeze the eye can read, not a hang.
   */
  private static final float HITCH_HOLD = 0.18F;

  /** Residual creep through a hold, so the stroke never reads as stuttering. */
  private static final float HOLD_CREEP = 0.18F;

  // ---- The dragging tongue of light --------------------------------------
  private static final int TRAIL_LEN = 8;

  // ---- The lead-in --------------------------------------------------------
  /** Ticks the claw spends moving from its rest to the start of the stroke. */
  private static final float LEAD_IN_TICKS = 2.0F;

  // ---- The stroke itself ---------------------------------------------------
  /** Rungs of the bright rip that snaps taut across the stroke line. */
  private static final int RIP_PANELS = 10;

  private static final Vec3 UP = new Vec3(0, 1, 0);

  /** One gouge: its run, its outward direction, its length. */
  private static final class Tear {
    Vec3 fromOff; // endpoints, relative to the target centre
    Vec3 toOff;
    Vec3 out; // outward direction
    Vec3 across; // along the wound's gape
    float length;
  }

  private final Entity user;
  private final double floorY;

  private final Tear[] tears = new Tear[CLAWS];

  private final Vec3[] trail = new Vec3[TRAIL_LEN];
  private int trailCount;

  private final int sheatheEnd;
  private final int rakeStart;
  private final int rakeTicks;
  private final int tearAt;
  private final int widenEnd;
  private final int closeStart;
  private final int closeTicks;

  private float rip;
  private boolean torn;
  private int hitchesBroken;

  private float widest;

  DragonClawFx(
      Vec3 source,
      Entity user,
      Entity target,
      Vec3 targetFallback,
      float scale,
      int durationTicks) {
    super(source, target, targetFallback, scale, durationTicks);
    this.user = user;
    this.floorY = targetBox.minY;

    // Scale the whole beat plan to the actual duration, so short or long
    // runs keep the phases in order.
    this.sheatheEnd = beat(SHEATHE_NOMINAL);
    // Each later boundary is clamped against the earlier one. Rounding on very short runs then
    // cannot reorder the phases; the tear must come after the stroke starts, and the widening must
    // finish after the tear.
    this.rakeStart = Math.max(sheatheEnd, beat(RAKE_NOMINAL));
    this.rakeTicks = Math.max(4, beat(RAKE_TICKS_NOMINAL));
    // The tear comes at least two ticks after the stroke starts, even when beat() would put it
    // earlier.
    this.tearAt = Math.max(rakeStart + 2, beat(TEAR_NOMINAL));
    this.widenEnd = Math.max(tearAt + 4, beat(WIDEN_NOMINAL));
    this.closeTicks = Math.max(5, beat(CLOSE_TICKS_NOMINAL));
    // Long runs hold the gape open for longer; short ones still get a few
    // ticks fully open before they shut again.
    this.closeStart = Math.max(widenEnd, Math.min(beat(CLOSE_NOMINAL), duration - closeTicks - 1));
  }

  /** A nominal (46-tick) beat, scaled to the real duration. */
  private int beat(int nominal) {
    // Multiply before dividing by the float so integer truncation cannot zero a beat. For a
    // 23-tick run, beat(12) = round(12 * 23 / 46.0) = 6. The floor of 1 keeps sheatheEnd nonzero,
    // which matters because sheathed() divides by it.
    return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
  }

  // ---- Where everything is ------------------------------------------------

  /** The user's own body as drawn, or a box around the source if the user is gone. */
  private AABB body() {
    if (user == null || user.isRemoved()) {
      return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
    }
    return drawnBox(user);
  }

  /** The user's size, so the claws scale with the user. */
  private double userSpan() {
    return Math.max(0.9, body().getSize());
  }

  /** The target's size, with a floor. */
  private double bodySpan() {
    return Math.max(0.9, targetBox.getSize());
  }

  /** A direction across the stroke line. */
  private Vec3 lateral() {
    Vec3 l = dir.cross(UP);
    // The view direction is vertical, so the cross with UP degenerates. Use world X so there is
    // always a usable sideways axis.
    if (l.lengthSqr() < 1.0E-6) {
      return new Vec3(1, 0, 0);
    }
    return l.normalize();
  }

  /**
   * Keeps a point from reading as underground: anything below the target's
   * feet ({@code floorY}) plus a small margin is lifted to that height.
   */
  private Vec3 above(Vec3 p) {
    // Points exactly at the margin are kept as they are. Only points below floorY + 0.12 are
    // raised, and x and z never change.
    return p.y >= floorY + 0.12 ? p : new Vec3(p.x, floorY + 0.12, p.z);
  }

  private static float clamp01(float v) {
    return v < 0.0F ? 0.0F : v > 1.0F ? 1.0F : v;
  }

  private static float smoothstep(float t) {
    float c = clamp01(t);
    return c * c * (3.0F - 2.0F * c);
  }

  /** A localised band of heat at {@code x} (gaussian). */
  private static float gauss(float x, float width) {
    return (float) Math.exp(-(x * x) / (2.0 * width * width));
  }

  /** Where the claws rest before the stroke: low and forward at the user's side. */
  private Vec3 handRest() {
    AABB box = body();
    Vec3 rest =
        box.getCenter()
            .add(dir.scale(box.getXsize() * 0.42))
            .add(lateral().scale(box.getXsize() * 0.30))
            .add(0, box.getYsize() * 0.18, 0);
    // orbAnchor may replace this fallback rest point with a live anchor.
    return above(orbAnchor(rest));
  }

  /** The upper start of the stroke, off to one side of the target. */
  private Vec3 rakeFrom() {
    double w = Math.max(0.5, targetBox.getXsize() * 0.55);
    double h = Math.max(0.6, targetBox.getYsize());
    return targetCenter.add(lateral().scale(w * 1.30)).add(0, h * 0.52, 0).subtract(dir.scale(w * 0.8));
  }

  /** The low finish on the other side, drawn through the body. */
  private Vec3 rakeTo() {
    double w = Math.max(0.5, targetBox.getXsize() * 0.55);
    double h = Math.max(0.6, targetBox.getYsize());
    return above(
        targetCenter.subtract(lateral().scale(w * 1.22)).subtract(0, h * 0.38, 0).subtract(dir.scale(w * 0.8)));
  }

  /**
   * The caught position: a raw stroke fraction mapped through the dead-stops
   * at {@link #HITCH_AT}, each lasting {@link #HITCH_HOLD} of the stroke, with
   * only {@link #HOLD_CREEP} of normal progress through every hold. The result
   * is rescaled to reach {@code 1} at the end and only ever advances.
   */
  private static float caught(float k) {
    float p = clamp01(k);
    float held = 0.0F;
    for (float hitch : HITCH_AT) {
      if (p > hitch) {
        // Each hitch passed removes 82% of the progress made inside its hold, capped at
        // HITCH_HOLD. At p = 0.40, past the first hitch only, held is 0.06 * 0.82 = 0.0492 and the
        // curve gives (0.40 - 0.0492) / 0.7048 ≈ 0.498. Progress never goes backwards, because
        // creep stays above zero.
        held += Math.min(HITCH_HOLD, p - hitch) * (1.0F - HOLD_CREEP);
      }
    }
    // Shrink the span by the total hold loss so the curve still reaches 1 at p = 1. With two
    // holds, 1 - 2 * 0.18 * 0.82 = 0.7048, so the curve lands on exactly 1.
    float span = 1.0F - HITCH_AT.length * HITCH_HOLD * (1.0F - HOLD_CREEP);
    return clamp01((p - held) / span);
  }

  /** The raw stroke fraction, ignoring the catch dynamics. */
  private float raw(float t) {
    return clamp01((t - rakeStart) / (float) rakeTicks);
  }

  /** -1, or the hold a raw fraction is inside right now. */
  private static int holdIndex(float p) {
    for (int i = 0; i < HITCH_AT.length; i++) {
      // The hold is half-open, [hitch, hitch + HITCH_HOLD). This matches hitchBreak, which fires
      // once raw reaches the hold's end, so the catch stops drawing on the same tick its break
      // flashes.
      if (p >= HITCH_AT[i] && p < HITCH_AT[i] + HITCH_HOLD) {
        return i;
      }
    }
    return -1;
  }

  /**
   * The stroke's caught position: {@code 0} at the start, {@code 1} at the
   * finish, held plateaus in between (see {@link #caught}).
   */
  private float stroke(float t) {
    return caught((t - rakeStart) / (float) rakeTicks);
  }

  /** Where the stroke is now: the live main hand when there is one, otherwise the claw position. */
  private Vec3 strokeAt(float t) {
    if (hasHands()) {
      Vec3 live = mainHand(null);
      if (live != null) {
        return above(live);
      }
    }
    return clawAt(t);
  }

  /**
   * Where the dragging tongue comes from: the tip of the middle claw, so the
   * trail drags from the talon's end. For hands, the live main hand.
   */
  private Vec3 dragTip(float t) {
    if (hasHands()) {
      Vec3 live = mainHand(null);
      if (live != null) {
        return above(live);
      }
    }
    return midClawTip(t);
  }

  private Vec3 clawAt(float t) {
    // Before the lead-in the claws sit at the rest point. Over the last LEAD_IN_TICKS before
    // rakeStart they ease to the stroke start, then follow the caught stroke.
    if (t <= rakeStart - LEAD_IN_TICKS) {
      return handRest();
    }
    if (t <= rakeStart) {
      float p = smoothstep((t - (rakeStart - LEAD_IN_TICKS)) / LEAD_IN_TICKS);
      return above(handRest().lerp(rakeFrom(), p));
    }
    return above(rakeFrom().lerp(rakeTo(), stroke(t)));
  }

  /** The tip of the middle claw, following the same curve that {@link #renderClaw} draws. */
  private Vec3 midClawTip(float t) {
    Vec3 aim = clawAim(t);
    Vec3 spread = spreadAxis(t);
    Vec3 bend = spread.cross(aim);
    // The negated cross of spread and aim curls the talon. If the two are parallel, bend straight
    // down instead. This must match renderClaw so the trail leaves from the drawn tip.
    bend = bend.lengthSqr() < 1.0E-6 ? new Vec3(0, -1, 0) : bend.normalize().scale(-1.0);
    double reach = clawLength(t);
    return above(
        clawAt(t).add(aim.scale(reach)).add(bend.scale(reach * 0.14)));
  }

  /**
   * Where the catch is anchored during a hold: behind the stroke position
   * along the rake, further back the deeper into the hold it is.
   */
  private Vec3 catchAnchor(int hold, float t) {
    // 0 at the start of the hold and 1 at its end, so the anchor drags further behind the stroke
    // as the hold goes on.
    float into = clamp01((raw(t) - HITCH_AT[hold]) / HITCH_HOLD);
    Vec3 run = rakeTo().subtract(rakeFrom());
    // Falls back to dir when the stroke's start and end coincide, to avoid normalising a zero
    // vector.
    Vec3 d = run.lengthSqr() < 1.0E-6 ? dir : run.normalize();
    return above(strokeAt(t).subtract(d.scale(Math.max(0.18, bodySpan() * 0.42) * into)));
  }

  /** Push a point onto the bounded trail, dropping the oldest when full. */
  private void pushTrail(Vec3 p) {
    // The array is filled in order first. After that it shifts left one slot, so index 0 is always
    // the oldest point and the last index the newest. renderDrag relies on that order.
    if (trailCount < TRAIL_LEN) {
      trail[trailCount++] = p;
    } else {
      System.arraycopy(trail, 1, trail, 0, TRAIL_LEN - 1);
      trail[TRAIL_LEN - 1] = p;
    }
  }

  /**
   * The direction the claw line aims. Before the lead-in it points forward
   * and slightly down; during the rake it follows the stroke's run; in
   * between it blends. Always unit.
   */
  private Vec3 clawAim(float t) {
    Vec3 approach = dir.scale(0.9).subtract(0, 0.26, 0).normalize();
    Vec3 run = rakeTo().subtract(rakeFrom());
    Vec3 down = run.lengthSqr() < 1.0E-6 ? dir : run.normalize();
    if (t <= rakeStart - LEAD_IN_TICKS) {
      return approach;
    }
    if (t >= rakeStart) {
      return down;
    }
    Vec3 mix = approach.lerp(down, smoothstep((t - (rakeStart - LEAD_IN_TICKS)) / LEAD_IN_TICKS));
    // Approach and down can point opposite ways, so the blend can pass through zero length. Fall
    // back to down then, so the result stays a unit vector.
    return mix.lengthSqr() < 1.0E-6 ? down : mix.normalize();
  }

  /**
   * Where the claws fan apart, perpendicular to the aim. Before the stroke it
   * spreads horizontally; during the stroke it spreads across
   * {@code dir.cross(aim)} so the fan stays perpendicular to the slash.
   */
  private Vec3 spreadAxis(float t) {
    Vec3 aim = clawAim(t);
    // Before the stroke, the fan spreads across aim × UP, which is horizontal. From rakeStart on
    // it uses dir × aim, so the fan stays across the slash.
    Vec3 s = t <= rakeStart ? aim.cross(UP) : dir.cross(aim);
    return s.lengthSqr() < 1.0E-6 ? lateral() : s.normalize();
  }

  /** How far out the claws stand this tick, 0 hidden to 1 full-grown. */
  private float sheathed(float t) {
    float in = clamp01(t / (float) sheatheEnd);
    // The claws retract linearly over five ticks once the stroke ends, and are gone five ticks
    // after rakeStart + rakeTicks.
    float out = 1.0F - Math.max(0.0F, t - (rakeStart + rakeTicks)) / 5.0F;
    return clamp01(in) * clamp01(out) * fade;
  }

  private double clawLength(float t) {
    // Claws start at base length and double when fully grown. The base is 30% of the user's span,
    // never less than 0.35.
    return Math.max(0.35, userSpan() * 0.30) * (1.0 + sheathed(t));
  }

  // ---- Behaviour ----------------------------------------------------------

  @Override
  protected void onTick() {
    // Decay runs before any new break or tear can reset rip to 1, so a fresh flash renders at full
    // strength on its first frame.
    rip *= 0.55F;

    if (age == 1) {
      sound(body().getCenter(), SoundEvents.ENDER_DRAGON_GROWL, 0.55F, 0.72F);
    }

    // ---- The gathering: claws growing at the hand, violet motes ----------
    if (age < sheatheEnd) {
      gatherSelf(0.7F);
      Vec3 hand = handRest();
      Vec3 aim = clawAim(age);
      Vec3 spread = spreadAxis(age);
      double len = clawLength(age);
      boolean live = hasHands();
      for (int c = 0; c < CLAWS; c++) {
        Vec3 at;
        if (live) {
          // Around the live main hand.
          at = strokeAt(age).add(jitter(userSpan() * 0.10));
        } else {
          at = hand.add(spread.scale((c - 1) * Math.max(0.1, userSpan() * 0.13))).add(aim.scale(len * rnd.nextDouble()));
        }
        mote(
            above(at.add(jitter(0.07))),
            aim.scale(0.05).add(jitter(0.02)),
            9 + rnd.nextInt(5),
            0.055F * scale,
            VIOLET,
            VIOLET_DEEP,
            -0.002F,
            0.94F);
      }
      if (age % 4 == 0) {
        // Pitch climbs by 0.05 every fourth tick while the claws gather.
        sound(hand, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.42F, 0.7F + age * 0.05F);
      }
      if (age == sheatheEnd - 4) {
        sound(hand, SoundEvents.ENDER_DRAGON_FLAP, 0.7F, 1.35F);
      }
    }

    // ---- The stroke --------------------------------------------------------
    if (age == rakeStart) {
      thrustSelf(0.0F);
      sound(rakeFrom(), SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.58F);
      sound(rakeFrom(), SoundEvents.ENDER_DRAGON_FLAP, 0.85F, 0.85F);
    }

    // Record the dragging tongue only while the stroke runs, so the trail
    // stays where the stroke ended.
    if (age >= rakeStart && age <= rakeStart + rakeTicks) {
      pushTrail(dragTip(age));
    }

    // The bounds are exclusive: the sweep sound fires on rakeStart itself, and hitch breaks only
    // happen strictly inside the stroke.
    if (age > rakeStart && age < rakeStart + rakeTicks) {
      braceSelf(0.6F);
      Vec3 at = strokeAt(age);
      // A trailing spark at the tip — short, warm.
      for (int i = 0; i < 2; i++) {
        mote(
            above(at.add(jitter(0.22))),
            jitter(0.05).subtract(0, 0.02, 0),
            10 + rnd.nextInt(6),
            0.060F * scale,
            VIOLET,
            CLAW_GOLD,
            0.005F,
            0.94F);
      }
      // Splintered flesh kicking free where the claws tear it.
      puff(at.add(jitter(0.25)), jitter(0.03), 16, 0.26F, 0.035F, HIDE, 0.30F);
      hitchBreak(age);
    }

    // ---- The tear ----------------------------------------------------------
    if (age >= tearAt && !torn) {
      tear();
    }
    if (torn && !dying) {
      float open = gape(age);
      widest = Math.max(widest, open);
      if (age < closeStart && age % 2 == 0) {
        for (int i = 0; i < 2; i++) {
          // A random gouge sheds sparks from one end or the other, and they fly outward along the
          // gouge's run.
          Tear tr = tears[rnd.nextInt(CLAWS)];
          if (tr == null) {
            continue;
          }
          // Sparks start near the tips, 6% in from either end, where tearProfile makes the gape
          // widest.
          double s = rnd.nextBoolean() ? 0.06 : 0.94;
          Vec3 at = tearFrom(tr).lerp(tearTo(tr), s);
          Vec3 run = tearTo(tr).subtract(tearFrom(tr)).normalize().scale(s > 0.5 ? 1.0 : -1.0);
          mote(
              above(at),
              run.scale(0.05).add(jitter(0.03)),
              12 + rnd.nextInt(6),
              0.050F * scale,
              TEAR_WHITE,
              VIOLET,
              0.006F,
              0.95F);
        }
        if (age % 3 == 0) {
          sound(targetCenter, SoundEvents.WOOL_BREAK, 0.28F, 0.80F + open * 0.55F);
        }
      }
      if (age >= closeStart && age % 5 == 0) {
        sound(
            targetCenter,
            SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(),
            0.30F,
            0.92F - (age - closeStart) * 0.02F);
      }
    }
  }

  /** Breaks through every hitch the stroke has passed: rip flash, sounds and sparks. */
  private void hitchBreak(int t) {
    float k = raw(t);
    for (int i = hitchesBroken; i < HITCH_AT.length; i++) {
      // Stop at the first hitch whose hold has not ended yet. hitchesBroken makes each hitch fire
      // exactly once, even if one tick jumps past both holds.
      if (k < HITCH_AT[i] + HITCH_HOLD) {
        return;
      }
      hitchesBroken = i + 1;
      // Re-arm the flash. onTick decays rip by 0.55 per tick, so the flash fades below renderRip's
      // 0.04 cutoff within about five ticks.
      rip = 1.0F;
      Vec3 at = strokeAt(t);
      sound(at, SoundEvents.WOOL_BREAK, 0.55F, 0.62F + i * 0.18F);
      sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.35F, 0.55F);
      for (int m = 0; m < 8; m++) {
        mote(above(at.add(jitter(0.16))), jitter(0.10).add(0, 0.03, 0), 12 + rnd.nextInt(6), 0.055F * scale, TEAR_WHITE, VIOLET, 0.008F, 0.93F);
      }
    }
  }

  /** The killing blow: three gouges rip the body apart. Fires once. */
  private void tear() {
    torn = true;
    rip = 1.0F;
    Vec3 along = clawAim(age);
    // Gouges face back toward the viewer's side, and their across axis is square to the claw's
    // aim.
    Vec3 out = dir.scale(-1.0);
    Vec3 across = out.cross(along);
    across = across.lengthSqr() < 1.0E-6 ? lateral() : across.normalize();
    // Three parallel gouges, spaced and sized from the target's size with a
    // floor so small targets still show them apart.
    double gap = Math.max(0.40, bodySpan() * 0.75);
    double reach = Math.max(0.90, bodySpan() * 0.95); // length of a full gouge
    for (int c = 0; c < CLAWS; c++) {
      Tear tr = new Tear();
      // Each gouge is offset sideways by gap and staggered along the aim by 18% of reach, so the
      // three sit in a slanted row. Offsets are stored relative to targetCenter, so the wounds
      // follow the target as it moves.
      Vec3 mid = impactPoint.add(across.scale((c - 1) * gap)).add(along.scale((c - 1) * reach * 0.18));
      Vec3 arm = along.scale(reach * CUT_LENGTH[c] * 0.5);
      tr.fromOff = mid.subtract(arm).subtract(targetCenter);
      tr.toOff = mid.add(arm).subtract(targetCenter);
      tr.out = out;
      tr.across = across;
      tr.length = CUT_LENGTH[c];
      tears[c] = tr;
    }
    strikeTarget(TEAR_POWER, React.SNAP);
    traumaNear(TEAR_TRAUMA, TRAUMA_RANGE);
    sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1.0F, 0.60F);
    sound(impactPoint, SoundEvents.WOOL_BREAK, 1.0F, 0.52F);
    sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.50F, 1.75F);

    // The spray: flesh and violet blood flung out along the cut.
    for (int i = 0; i < 26; i++) {
      Vec3 throwAt = across.scale(rnd.nextBoolean() ? 1.0 : -1.0).add(jitter(0.55)).add(0, 0.20, 0).normalize();
      mote(
          above(onTargetBody()),
          throwAt.scale(0.15 + rnd.nextDouble() * 0.28),
          14 + rnd.nextInt(10),
          0.060F * scale,
          rnd.nextInt(3) == 0 ? TEAR_WHITE : VIOLET,
          VIOLET_DEEP,
          0.010F,
          0.95F);
    }
    for (int i = 0; i < 9; i++) {
      puff(targetCenter.add(jitter(0.55)), jitter(0.04), 20 + rnd.nextInt(10), 0.32F, 0.040F, HIDE, 0.36F);
    }
  }

  @Override
  protected void onMissed() {
    // If the tear already ran, rebuild the gouges around the current impact
    // point so they stay on the body.
    if (!torn) {
      // Before the tear there are no gouges to move. This repeats tear()'s layout but keeps each
      // gouge's length.
      return;
    }
    Vec3 along = clawAim(age);
    Vec3 out = dir.scale(-1.0);
    Vec3 across = out.cross(along);
    across = across.lengthSqr() < 1.0E-6 ? lateral() : across.normalize();
    double gap = Math.max(0.40, bodySpan() * 0.75);
    double reach = Math.max(0.90, bodySpan() * 0.95);
    for (int c = 0; c < CLAWS; c++) {
      Tear tr = tears[c];
      if (tr == null) {
        continue;
      }
      Vec3 mid = impactPoint.add(across.scale((c - 1) * gap)).add(along.scale((c - 1) * reach * 0.18));
      Vec3 arm = along.scale(reach * CUT_LENGTH[c] * 0.5);
      tr.fromOff = mid.subtract(arm).subtract(targetCenter);
      tr.toOff = mid.add(arm).subtract(targetCenter);
      tr.out = out;
      tr.across = across;
    }
  }

  private Vec3 tearFrom(Tear tr) {
    return above(targetCenter.add(tr.fromOff));
  }

  private Vec3 tearTo(Tear tr) {
    return above(targetCenter.add(tr.toOff));
  }

  /**
   * The wound's opening fraction right now: ripped fast, widened slowly,
   * held, closed. {@code 0} shut, {@code 1} gaping.
   */
  private float gape(float t) {
    if (!torn) {
      return 0.0F;
    }
    // max(1, …) guards against a zero divisor. tearAt + 4 already keeps widenEnd later, but the
    // guard does not depend on that.
    float open = clamp01((t - tearAt) / (float) Math.max(1, widenEnd - tearAt));
    // Ease-out: fast at first, then widening slowly.
    open = 0.45F + 0.55F * (1.0F - (1.0F - open) * (1.0F - open));
    // Shut again at the end.
    float shut = 1.0F - clamp01((t - closeStart) / (float) closeTicks);
    // Squaring the shut factor makes the close accelerate toward the end rather than run linearly.
    return clamp01(open) * shut * shut;
  }

  /** How open the wound is at {@code s} along a tear: narrowest mid-run, widest at the tips. */
  private static float tearProfile(double s) {
    double e = Math.abs(s * 2.0 - 1.0); // 1 at the tips, 0 mid-run
    // The tips gape fully, while the middle of the run stays at 42%.
    return (float) (0.42 + 0.58 * e * e);
  }

  /** Half-gap width at {@code s}, in the tear's {@code across} direction. */
  private double gapeWidth(Tear tr, double s, float open) {
    // A half-width of at least 0.09 at full gape, scaled by each gouge's length factor, so the
    // middle gouge gapes widest.
    return Math.max(0.09, bodySpan() * 0.30) * open * tearProfile(s) * tr.length;
  }

  // ---- Rendering ----------------------------------------------------------

  @Override
  protected void renderCore(
      VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    renderClaw(buffer, cam, camLeft, camUp, t, true);
    renderDrag(buffer, cam, camLeft, camUp, t, true);
    renderCatch(buffer, cam, t, true);
    renderRip(buffer, cam, camLeft, camUp, t);
    renderTears(buffer, cam, camLeft, camUp, t, true);
  }

  @Override
  protected void renderDark(
      VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    renderClaw(fog, cam, camLeft, camUp, t, false);
    renderDrag(fog, cam, camLeft, camUp, t, false);
    renderCatch(fog, cam, t, false);
    renderTears(fog, cam, camLeft, camUp, t, false);
  }

  // ---- The claws themselves ------------------------------------------------

  /**
   * The held claws — three curved talons. Each claw sweeps in a shallow arc
   * ({@code bend} perpendicular to the aim) that tapers to a point, and the
   * three fan across the aim. The dark pass draws the body of each talon, the
   * lit pass only a gold rim toward the tip.
   */
  private void renderClaw(
      VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, boolean lit) {
    float grown = sheathed(t);
    // Claws that are nearly retracted are skipped in both passes.
    if (grown <= 0.02F) {
      return;
    }
    // With live hands, draw a glowing edge along the held item instead of talons.
    if (hasHands()) {
      if (!lit) {
        return;
      }
      float w = (float) Math.max(0.05, userSpan() * 0.075);
      // Only the lit pass draws the held-item edge. If the edge draws nothing in direction 1, it
      // is tried in direction -1.
      if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 260L, w * 1.4F, CLAW_GOLD, TEAR_WHITE, 0.9F * grown)) {
        // Fall back to the other direction when the first draws nothing.
        edgeFlow(buffer, cam, camLeft, camUp, -1, 260L, w * 1.4F, CLAW_GOLD, TEAR_WHITE, 0.9F * grown);
      }
      return;
    }
    Vec3 hand = clawAt(t);
    Vec3 aim = clawAim(t);
    Vec3 spread = spreadAxis(t);
    // The fan's curve direction: perpendicular to both the spread and the aim.
    Vec3 bend = spread.cross(aim);
    bend = bend.lengthSqr() < 1.0E-6 ? new Vec3(0, -1, 0) : bend.normalize().scale(-1.0);
    double len = clawLength(t);
    double gap = Math.max(0.10, userSpan() * 0.13);
    float w = (float) Math.max(0.05, userSpan() * 0.075);

    for (int c = 0; c < CLAWS; c++) {
      Vec3 root = hand.add(spread.scale((c - 1) * gap));
      double reach = len * (c == 1 ? 1.0 : 0.88); // outer claws a touch shorter
      Vec3 prev = root;
      // CLAW_SEGS segments, each tapering in width and arcing off the chord so
      // the talon curves to a point.
      for (int k = 1; k <= CLAW_SEGS; k++) {
        double s0 = (k - 1) / (double) CLAW_SEGS;
        double s1 = k / (double) CLAW_SEGS;
        // The arc offset grows with s², so the talon leaves the hand straight and curls at the
        // tip.
        Vec3 next = above(root.add(aim.scale(reach * s1)).add(bend.scale(reach * 0.14 * s1 * s1)));
        float w0 = w * (float) (1.0 - s0 * 0.78); // taper toward the tip
        if (lit) {
          // Only the outer segments get the gold rim; the talon body is drawn
          // in the dark pass.
          if (s1 > 0.40) {
            FxGeometry.shard(buffer, cam, prev, next, w0 * 0.36F, CLAW_GOLD, s1 > 0.95 ? TEAR_WHITE : CLAW_GOLD, 0.85F * grown);
          }
        } else {
          FxGeometry.shard(buffer, cam, prev, next, w0, CLAW_ROOT, CLAW_GOLD, 0.95F * grown);
        }
        prev = next;
      }
    }
  }

  // ---- The dragging tongue of light -----------------------------------

  /**
   * A ribbon dragging behind the stroke along the recorded trail, as if the
   * claws were trailing light through the air.
   */
  private void renderDrag(
      VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, boolean lit) {
    // A ribbon needs at least two points.
    if (trailCount < 2) {
      return;
    }
    // The ribbon fades over the same five ticks after the stroke that the claws take to retract.
    float held = clamp01(1.0F - (t - (rakeStart + rakeTicks)) / 5.0F) * fade;
    if (held <= 0.03F) {
      return;
    }
    // The ribbon gets a copy of only the filled part of the trail.
    Vec3[] pts = new Vec3[trailCount];
    System.arraycopy(trail, 0, pts, 0, trailCount);
    float w0 = (float) (bodySpan() * 0.050);
    float w1 = (float) (bodySpan() * 0.220);
    if (lit) {
      // A thin bright core, fading in toward the head.
      FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w0 * 0.4F, w1 * 0.4F, VIOLET, TEAR_WHITE, 0.0F, 0.55F * held);
    } else {
      // The wider dark drag underneath.
      FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w0, w1, WOUND, HIDE, 0.15F * held, 0.90F * held);
    }
  }

  // ---- The catch ---------------------------------------------------------

  /**
   * The clamp at a hitch — a translucent violet bar from the catch anchor to
   * the stroke (lit), and in the dark pass a dark grip with two claw lines
   * reaching along it.
   */
  private void renderCatch(VertexConsumer buffer, Vec3 cam, float t, boolean lit) {
    // Catches only show strictly inside the stroke, the same window where hitchBreak runs.
    if (t <= rakeStart || t >= rakeStart + rakeTicks) {
      return;
    }
    int hold = holdIndex(raw(t));
    if (hold < 0) {
      return;
    }
    Vec3 anchor = catchAnchor(hold, t);
    Vec3 tip = strokeAt(t);
    float h = (float) (bodySpan() * 0.22);
    if (lit) {
      FxGeometry.wall(buffer, cam, anchor, tip, h, VIOLET_DEEP, VIOLET, 0.15F * fade, 0.70F * fade);
      return;
    }
    // The dark grip, and the claw lines still reaching along it.
    FxGeometry.wall(buffer, cam, anchor, tip, h, HIDE, WOUND, 0.85F * fade, 0.20F * fade);
    Vec3 spread = spreadAxis(t);
    double gap = Math.max(0.10, userSpan() * 0.13);
    for (int i = -1; i <= 1; i += 2) {
      Vec3 off = spread.scale(i * gap * 0.5);
      FxGeometry.shard(buffer, cam, anchor.add(off), tip.add(off), (float) (bodySpan() * 0.030), HIDE, TEAR_WHITE, 0.9F * fade);
    }
  }

  // ---- The stroke itself ---------------------------------------------------

  /**
   * The bright rip that flashes along the stroke line when a hitch breaks: a
   * luminous band along the cut that swells at each hitch and decays away.
   */
  private void renderRip(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    if (rip <= 0.04F) {
      return;
    }
    Vec3 from = rakeFrom();
    Vec3 to = rakeTo();
    float a = 0.75F * rip * fade;
    // Each panel is a violet wall rung on the stroke line; the panels at the
    // hitches swell taller.
    float h = (float) Math.max(0.35, bodySpan() * 0.30) * rip;
    Vec3 prev = from;
    for (int i = 1; i <= RIP_PANELS; i++) {
      float k = i / (float) RIP_PANELS;
      Vec3 next = above(from.lerp(to, k));
      // Panels near a hitch fraction swell up to 2.4 times as tall, tracing a gaussian bump around
      // each hitch.
      float swell = 1.0F + 1.4F * Math.max(gauss(k - HITCH_AT[0], 0.06F), gauss(k - HITCH_AT[1], 0.06F));
      FxGeometry.wall(buffer, cam, prev, next, h * swell, VIOLET, TEAR_WHITE, a, 0.0F);
      prev = next;
    }
    // A hot white seam along the cut.
    FxGeometry.segment(buffer, cam, camLeft, camUp, above(from), above(to), 0.10F * rip, TEAR_WHITE, 0.9F * rip * fade);
  }

  // ---- The tear ------------------------------------------------------------

  /**
   * Three wounds through the body, each a lipped gouge: a rim, walls sloping
   * to an interior line, lit in violet and white or drawn near-black — and,
   * in the dark pass, strands of hide hanging between the lips as the gap
   * opens and snapping in turn.
   */
  private void renderTears(
      VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, boolean lit) {
    if (!torn) {
      return;
    }
    float open = gape(t) * fade;
    if (open <= 0.02F) {
      return;
    }
    // The gouge is a shallow notch: the lit walls reach half the depth of the
    // dark interior.
    float depth = (float) Math.max(0.10, bodySpan() * 0.16);
    // The rims scale with the gape, so they flatten away as the wound closes.
    float rimH = (float) Math.max(0.04, bodySpan() * 0.08) * open;

    for (Tear tr : tears) {
      if (tr == null) {
        continue;
      }
      Vec3 from = tearFrom(tr);
      Vec3 to = tearTo(tr);
      // Seated a touch proud of the body's surface, so the gouge does not
      // sink flush with it.
      Vec3 lift = tr.out.scale(0.04);
      // Lip rows along the +across and -across edges, and the interior line.
      Vec3[] lipA = new Vec3[TEAR_SEGS + 1];
      Vec3[] lipB = new Vec3[TEAR_SEGS + 1];
      Vec3[] inner = new Vec3[TEAR_SEGS + 1];
      for (int i = 0; i <= TEAR_SEGS; i++) {
        double s = i / (double) TEAR_SEGS;
        double w = gapeWidth(tr, s, open);
        Vec3 p = from.lerp(to, s).add(lift);
        lipA[i] = p.add(tr.across.scale(w));
        lipB[i] = p.subtract(tr.across.scale(w));
        // The lit walls stop at half depth, so the dark interior shows below them.
        inner[i] = p.subtract(tr.out.scale(lit ? depth * 0.5 : depth));
      }
      for (int i = 0; i < TEAR_SEGS; i++) {
        Vec3 a0 = lipA[i];
        Vec3 a1 = lipA[i + 1];
        Vec3 b0 = lipB[i];
        Vec3 b1 = lipB[i + 1];
        Vec3 i0 = inner[i];
        Vec3 i1 = inner[i + 1];
        if (lit) {
          // The interior walls, bright at the lips and violet in the depth.
          FxGeometry.quadShaded(buffer, cam, a0.x, a0.y, a0.z, TEAR_WHITE, 0.80F * open,
              i0.x, i0.y, i0.z, VIOLET, 0.30F * open, i1.x, i1.y, i1.z, VIOLET, 0.30F * open,
              a1.x, a1.y, a1.z, TEAR_WHITE, 0.80F * open);
          FxGeometry.quadShaded(buffer, cam, b0.x, b0.y, b0.z, TEAR_WHITE, 0.80F * open,
              i0.x, i0.y, i0.z, VIOLET, 0.30F * open, i1.x, i1.y, i1.z, VIOLET, 0.30F * open,
              b1.x, b1.y, b1.z, TEAR_WHITE, 0.80F * open);
          // The thin bright rim sections.
          FxGeometry.wall(buffer, cam, a0, a1, rimH, WOUND, TEAR_WHITE, 0.10F * open, 0.85F * open);
          FxGeometry.wall(buffer, cam, b0, b1, rimH, WOUND, TEAR_WHITE, 0.10F * open, 0.85F * open);
        } else {
          // The near-black interior, slightly fainter toward the depth.
          FxGeometry.quadShaded(buffer, cam, a0.x, a0.y, a0.z, WOUND, 0.90F * open,
              i0.x, i0.y, i0.z, WOUND, 0.72F * open, i1.x, i1.y, i1.z, WOUND, 0.72F * open,
              a1.x, a1.y, a1.z, WOUND, 0.90F * open);
          FxGeometry.quadShaded(buffer, cam, b0.x, b0.y, b0.z, WOUND, 0.90F * open,
              i0.x, i0.y, i0.z, WOUND, 0.72F * open, i1.x, i1.y, i1.z, WOUND, 0.72F * open,
              b1.x, b1.y, b1.z, WOUND, 0.90F * open);
          // The lip itself: a dark flesh lift between wound and light.
          FxGeometry.wall(buffer, cam, a0, a1, rimH, WOUND, HIDE, 0.92F * open, 0.60F * open);
          FxGeometry.wall(buffer, cam, b0, b1, rimH, WOUND, HIDE, 0.92F * open, 0.60F * open);
        }
      }

      if (!lit) {
        renderStrands(buffer, cam, camLeft, camUp, tr, from, to, lift, open);
      }
    }
  }

  /**
   * Strands of hide bridging one wound — they sag across the gap until the
   * widest opening so far passes each strand's snap threshold, then show as
   * short recoiled stubs on both lips.
   */
  private void renderStrands(
      VertexConsumer buffer,
      Vec3 cam,
      Vector3f camLeft,
      Vector3f camUp,
      Tear tr,
      Vec3 from,
      Vec3 to,
      Vec3 lift,
      float open) {
    for (int i = 0; i < STRANDS; i++) {
      // Strands sit at the centres of equal slices of the run: 0.125, 0.375, 0.625 and 0.875.
      double s = (i + 0.5) / (double) STRANDS;
      double w = gapeWidth(tr, s, open);
      Vec3 mid = from.lerp(to, s).add(lift);
      Vec3 a = mid.add(tr.across.scale(w));
      Vec3 b = mid.subtract(tr.across.scale(w));
      // widest only ever grows, so a snapped strand never rejoins, even as the wound closes.
      // Strands snap from first to last as the gape passes 0.52, 0.63, 0.74 and 0.86.
      if (widest <= STRAND_SNAP[i]) {
        // Still bridging the gap: a limp sag down inside the wound.
        Vec3 sag = mid.subtract(tr.out.scale(w * 0.35));
        FxGeometry.segment(buffer, cam, camLeft, camUp, a, sag, 0.035F, HIDE, 0.85F * fade);
        FxGeometry.segment(buffer, cam, camLeft, camUp, sag, b, 0.035F, HIDE, 0.85F * fade);
      } else {
        // Snapped: a short recoiling stub on each side.
        Vec3 stubA = a.lerp(b, 0.22).subtract(tr.out.scale(w * 0.30));
        Vec3 stubB = b.lerp(a, 0.22).subtract(tr.out.scale(w * 0.30));
        FxGeometry.segment(buffer, cam, camLeft, camUp, a, stubA, 0.030F, HIDE, 0.60F * fade);
        FxGeometry.segment(buffer, cam, camLeft, camUp, b, stubB, 0.030F, HIDE, 0.60F * fade);
      }
    }
  }
}
