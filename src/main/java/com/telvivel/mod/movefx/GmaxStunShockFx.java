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
 * GMax Stun Shock — two amp stacks rise behind the user. Each strum sends a chord of rings marching
 * along the run that strikes the target when it lands. The amps then send an energy wall sweeping the
 * field; when it hits, the target convulses, and stasis bubbles rise through its body until the amps
 * sink away.
 */
final class GmaxStunShockFx extends AbstractMoveFx {

  // palette
  private static final int WHITE = -528;
  private static final int YELLOW = -7622;
  private static final int PURPLE = -5753104;
  private static final int DEEP_PURPLE = -11858292;
  private static final int VENOM = -3773441;
  private static final int TOXIN = -8658854;
  private static final int CABINET = -15462122;
  private static final int CABINET_TOP = -14015440;
  private static final int GRIME = -14015952;

  // ---- shape knobs ----
  private static final int AMP_RISE_TICKS = 10;
  private static final int[] STRUMS = {10, 18, 25, 31, 36, 40};
  private static final int CHORD_TRAVEL = 8;
  private static final int WALL_START = 48;
  private static final int WALL_HIT = 54;
  private static final int WALL_END = 58;
  private static final int AFTER_START = 58;

  private static final int CONES_PER_AMP = 2;
  private static final int CONE_SIDES = 12;
  private static final int CHORD_RINGS = 3;
  private static final int CHORD_SIDES = 20;
  private static final int GROUND_BOLTS = 5;
  private static final int WALL_BOLTS = 12;
  private static final int WALL_GAUGE = 3;
  private static final double WALL_RAKE = 0.25;
  private static final int WALL_JOINTS = 6;

  private static final int BUBBLE_MAX = 12;
  private static final int BUBBLE_EVERY = 3;
  private static final int BUBBLE_RINGS = 2;
  private static final int BUBBLE_SIDES = 8;
  private static final float LAT_BOTTOM = -1.5708F;
  private static final float LAT_TOP = 1.5708F;
  private static final int BODY_ARCS = 8;
  private static final int ARC_RESEED = 3;
  private static final int EARTH_ROOTS = 8;

  private static final class Chord {
    int born;
    int index;
    long seed;
    boolean landed;
  }

  private static final class Bubble {
    Vec3 pos;
    Vec3 vel;
    float radius;
    int born;
    int life;
  }

  private static final class Pop {
    Vec3 at;
    float radius;
    int born;
  }

  private final List<Chord> chords = new ArrayList<>();
  private final List<Bubble> bubbles = new ArrayList<>();
  private final List<Pop> pops = new ArrayList<>();

  private final Vec3 userFeet;
  private final Vec3 axis;
  private final Vec3 lateral;
  private final double fieldLength;
  private final double fieldWidth;
  private final double ampHeight;
  private final double ampHalfWidth;
  private final double ampHalfDepth;
  private final int sinkStart;
  private final int sinkTicks;

  private long wallSeed;
  private long arcSeed;
  private float coneThump; // live pulse-THUMP intensity on a strum
  private float wallFlash; // shatter-impact flash when the wall slams home
  private boolean powerLanded;

  GmaxStunShockFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
    super(source, target, targetFallback, scale, durationTicks);
    // The user's feet are taken at the target box's floor height, so every ground-level element
    // (chord floor rings, wall feet, amp bases) shares the target's ground plane rather than the
    // source's Y.
    this.userFeet = new Vec3(source.x, targetBox.minY, source.z);
    Vec3 run = new Vec3(targetCenter.x - source.x, 0.0, targetCenter.z - source.z);
    // A near-zero horizontal run (target directly above or on top of the user) would normalize to
    // NaN, so it falls back to +X; every direction-dependent placement below relies on axis being
    // a unit horizontal vector.
    this.axis = run.lengthSqr() > 1.0e-6 ? run.normalize() : new Vec3(1.0, 0.0, 0.0);
    // Lateral is axis rotated 90 degrees about Y, so it is also unit length and horizontal; amp
    // sides and wall span use it as the sideways direction.
    this.lateral = new Vec3(-axis.z, 0.0, axis.x);
    // Floors the field at 7 so chords and the wall still travel a visible distance when the target
    // stands close; a target 3 blocks away still gets a 7-block run, which overshoots it.
    this.fieldLength = Math.max(7.0, run.length());
    // Width tracks length but never drops below 14; for a 20-block run it is 19, so the wall bolts
    // sit 19 / 11 ≈ 1.73 apart.
    this.fieldWidth = Math.max(14.0, fieldLength * 0.95);

    double body = Math.max(1.5, targetBox.getYsize());
    // Amps are at least 3.4 tall even for small targets; cabinet half width and half depth are
    // fixed fractions of that height, so the cabinet keeps its proportions at any size.
    this.ampHeight = Math.max(3.4, body * 0.95);
    this.ampHalfWidth = ampHeight * 0.26;
    this.ampHalfDepth = ampHeight * 0.2;
    // Sinking starts no earlier than tick 64, which keeps it after the wall ends at 58 even when
    // the duration is short; with duration 100 it starts at 80.
    this.sinkStart = Math.max(64, duration - 20);
    // Floored at 8 so the slump never divides by zero or snaps; with duration 100 this gives 100 -
    // 4 - 80 = 16 ticks, ending 4 ticks before the effect does.
    this.sinkTicks = Math.max(8, duration - 4 - sinkStart);

    this.wallSeed = rnd.nextLong();
    this.arcSeed = rnd.nextLong();
  }

  /** Foot of amp {@code side} (+1 or -1) — set back behind the user and offset sideways. */
  private Vec3 ampFoot(int side) {
    // Pushed back 2.6 half-depths behind the user and 2.4 half-widths to the side, so the two
    // cabinets clear the user and each other (2.4 > 2 half-widths between centers).
    return userFeet.subtract(axis.scale(ampHalfDepth * 2.6)).add(lateral.scale(side * ampHalfWidth * 2.4));
  }

  /** 0..1 rise envelope: eased up, held, then slumped. */
  private float ampRise(float t) {
    if (t < AMP_RISE_TICKS) {
      float f = Math.max(0.0F, t) / AMP_RISE_TICKS;
      // Smoothstep 3f² - 2f³: zero slope at both ends, so the amps ease out of and into the
      // ground; t = 5 gives 0.5.
      return f * f * (3.0F - 2.0F * f);
    }
    if (t < sinkStart) return 1.0F;
    // Linear slump clamped at 0; the renderers skip drawing below 0.02, so a fully sunk amp costs
    // nothing.
    return Math.max(0.0F, 1.0F - (t - sinkStart) / (float) sinkTicks);
  }

  /** 0..1 advance of a chord along the run. */
  private float chordRun(Chord c, float t) {
    // Clamped to 1.25 rather than 1 so the chord can overshoot the target briefly while it fades;
    // renderChords stops drawing past 1.2.
    return Math.max(0.0F, Math.min(1.25F, (t - c.born) / (float) CHORD_TRAVEL));
  }

  /** Radius the chord strikes with (grows a touch as the note builds). */
  private float chordRadius(Chord c, float t) {
    float k = chordRun(c, t);
    // Grows from 2.4 to 5.0 over the run, plus 0.3 of the target's box size, so larger targets get
    // wider rings.
    return (float) (2.4 + k * 2.6 + targetBox.getSize() * 0.3);
  }

  private Vec3 chordAt(Chord c, float t) {
    float k = chordRun(c, t);
    return userFeet.add(axis.scale(fieldLength * k))
        .add(0.0, Math.max(targetBox.getYsize() * 0.5, chordRadius(c, t) + 0.25), 0.0);
  }

  private double wallFront(float t) {
    // Reaches the full field length at WALL_HIT (six ticks after start) and may run on to 1.35
    // afterwards while the wall fades.
    float k = Math.max(0.0F, Math.min(1.35F, (t - WALL_START) / (float) (WALL_HIT - WALL_START)));
    return fieldLength * k;
  }

  private Vec3 wallCenter(float t) {
    return userFeet.add(axis.scale(wallFront(t)));
  }

  private double wallHeight() {
    return Math.max(9.0, targetBox.getYsize() * 2.2);
  }

  // ---- spawning ----

  private void strum(int index) {
    Chord c = new Chord();
    c.born = age;
    c.index = index;
    c.seed = rnd.nextLong();
    chords.add(c);

    coneThump = 1.0F; // pulse-THUMP: each speaker re-flashes and expands on the strum
    // The sway lasts until the next strum; the last strum has no successor, so it uses a fixed 4
    // ticks.
    swaySelf(1, index + 1 < STRUMS.length ? (STRUMS[index + 1] - STRUMS[index]) : 4.0F);

    // musical line climbing with each strum
    float pitch = 0.75F + index * 0.14F;
    sound(userFeet, SoundEvents.NOTE_BLOCK_GUITAR.value(), 1.0F, pitch);
    sound(ampFoot(index % 2 == 0 ? 1 : -1), SoundEvents.NOTE_BLOCK_BASS.value(), 0.9F, pitch * 0.6F);
    sound(userFeet, SoundEvents.FIREWORK_ROCKET_BLAST, 0.5F, 1.4F + index * 0.08F);
    traumaNear(0.08F + index * 0.02F, 32.0); // fine jolt riding the music
    // notes burst out from the user toward the target
    for (int i = 0; i < 6; i++) {
      Vec3 out = axis.add(jitter(0.5)).normalize();
      mote(userFeet.add(0.0, targetBox.getYsize() * 0.45, 0.0), out.scale(0.22 + rnd.nextDouble() * 0.2),
          10 + rnd.nextInt(6), 0.06F, i % 2 == 0 ? YELLOW : VENOM, PURPLE, 0.01F, 0.95F);
    }
  }

  /** Spawn one stasis bubble on the target's body, rising and drifting with the stun root. */
  private void spawnBubble() {
    // Caps live bubbles; with one spawned every 3 ticks and lives up to 27 ticks, the cap can be
    // reached and further spawns are simply dropped.
    if (bubbles.size() >= BUBBLE_MAX) return;
    Bubble b = new Bubble();
    b.pos = onTargetBody();
    b.vel = new Vec3(0.0, 0.035 + rnd.nextDouble() * 0.03, 0.0).add(jitter(0.012));
    b.radius = (float) (targetBox.getSize() * (0.05 + rnd.nextDouble() * 0.06));
    b.born = age;
    b.life = 16 + rnd.nextInt(12);
    bubbles.add(b);
  }

  private void popBubble(Bubble b) {
    Pop p = new Pop();
    p.at = b.pos;
    p.radius = b.radius;
    p.born = age;
    pops.add(p);
    sound(b.pos, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.5F, 0.7F + rnd.nextFloat() * 0.6F);
    for (int i = 0; i < 3; i++) {
      mote(b.pos, jitter(0.07), 8, 0.045F, TOXIN, VENOM, 0.01F, 0.92F);
    }
  }

  @Override
  protected void onTick() {
    // The thump and flash decay geometrically every tick; each trigger resets them high, and the
    // renderers cut them off at small thresholds.
    coneThump *= 0.8F;
    wallFlash *= 0.84F;
    if (age % ARC_RESEED == 0) arcSeed = rnd.nextLong(); // re-roll the twitch arcs

    // ---- amps power up ----
    if (age == 1) {
      sound(ampFoot(1), SoundEvents.PISTON_EXTEND, 1.0F, 0.5F);
      sound(ampFoot(-1), SoundEvents.NETHERITE_BLOCK_PLACE, 0.9F, 0.5F);
      sound(userFeet, SoundEvents.COPPER_BULB_TURN_ON, 0.8F, 0.6F);
      traumaNear(0.12F, 30.0); // the rig coming to life
    }
    if (age <= AMP_RISE_TICKS) {
      for (int s = -1; s <= 1; s += 2) {
        Vec3 foot = ampFoot(s);
        puff(foot.add(jitter(0.5)).add(0.0, 0.1, 0.0), new Vec3(0.0, 0.05, 0.0).add(jitter(0.02)),
            18 + rnd.nextInt(8), 0.38F, 0.04F, GRIME, 0.28F);
      }
      if (age == AMP_RISE_TICKS) {
        sound(userFeet, SoundEvents.BEACON_ACTIVATE, 0.9F, 0.9F);
        sound(ampFoot(1), SoundEvents.CONDUIT_ACTIVATE, 0.7F, 1.2F);
        coneThump = 1.0F;
      }
    }

    // ---- the strum cues & chords ----
    for (int i = 0; i < STRUMS.length; i++) {
      if (age == STRUMS[i]) strum(i);
    }
    for (Chord c : chords) {
      // A chord lands once, exactly CHORD_TRAVEL ticks after its strum; the landed flag stops
      // repeat strikes on later ticks before the chord is pruned.
      if (!c.landed && age - c.born >= CHORD_TRAVEL) {
        c.landed = true;
        // the chord lands on the target
        strikeTarget(0.6F);
        coneThump = Math.max(coneThump, 0.6F);
        sound(targetCenter, SoundEvents.CONDUIT_ATTACK_TARGET, 0.8F, 1.1F + c.index * 0.1F);
        sound(targetCenter, SoundEvents.NOTE_BLOCK_PLING.value(), 0.7F, 1.2F + c.index * 0.12F);
        traumaNear(0.14F, 30.0); // the chord reverberating through the target
        for (int i = 0; i < 8; i++) {
          mote(onTargetBody(), jitter(0.16).add(0.0, 0.05, 0.0), 10 + rnd.nextInt(6), 0.06F,
              rnd.nextBoolean() ? YELLOW : VENOM, PURPLE, 0.015F, 0.94F);
        }
      }
    }
    // the user braces while strumming, until the wall starts
    if (age > STRUMS[0] && age < WALL_START) braceSelf(0.5F);

    // ---- the WALL is built — re-seed it and start screaming ----
    if (age == WALL_START) {
      wallSeed = rnd.nextLong();
      wallFlash = 1.0F;
      thrustSelf(0.0F);
      sound(userFeet, SoundEvents.NOTE_BLOCK_BASS.value(), 1.0F, 0.4F);
      sound(userFeet, SoundEvents.NOTE_BLOCK_GUITAR.value(), 1.0F, 0.45F);
      sound(userFeet, SoundEvents.BEACON_DEACTIVATE, 0.8F, 0.5F);
      traumaNear(0.25F, 36.0); // the wall charging
    }
    // the wall sweeping the field
    if (age > WALL_START && age <= WALL_HIT) {
      wallFlash = Math.max(wallFlash, 0.7F);
      // Sound on even ticks only, so the sweep gives three rising cracks rather than six stacked
      // ones.
      if (age % 2 == 0) {
        Vec3 c = wallCenter(age);
        sound(c, SoundEvents.FIREWORK_ROCKET_BLAST, 0.55F, 0.7F + (age - WALL_START) * 0.06F);
      }
      for (int i = 0; i < 4; i++) {
        Vec3 c = wallCenter(age);
        Vec3 at = c.add(lateral.scale((rnd.nextDouble() - 0.5) * fieldWidth)).add(0.0, 0.15, 0.0);
        mote(at, new Vec3(0.0, 0.18 + rnd.nextDouble() * 0.15, 0.0).add(jitter(0.05)),
            10, 0.07F, rnd.nextBoolean() ? YELLOW : VENOM, PURPLE, -0.004F, 0.95F);
      }
    }
    // ---- the WALL HITS — stun ----
    if (age == WALL_HIT && !powerLanded) {
      powerLanded = true;
      wallFlash = 1.0F;
      strikeTarget(1.5F, AbstractMoveFx.React.CONVULSE);
      sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.5F);
      sound(targetCenter, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0F, 0.7F);
      sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 1.0F, 0.35F);
      sound(targetCenter, SoundEvents.CONDUIT_ATTACK_TARGET, 0.9F, 0.8F);
      // strongest impact of the cast — the whole field shudders with it landing
      traumaNear(0.8F, 42.0);
      for (int i = 0; i < 40; i++) {
        double a = rnd.nextDouble() * Math.PI * 2.0;
        Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a)).add(jitter(0.5)).normalize();
        mote(targetCenter, out.scale(0.24 + rnd.nextDouble() * 0.36).add(0.0, 0.14 + rnd.nextDouble() * 0.22, 0.0),
            16 + rnd.nextInt(12), 0.08F, rnd.nextBoolean() ? WHITE : VENOM, PURPLE, 0.02F, 0.95F);
      }
      // dust kicked up at the impact
      for (int i = 0; i < 8; i++) {
        puff(ground().add(jitter(1.4)).add(0.0, 0.15, 0.0), new Vec3(0.0, 0.07, 0.0).add(jitter(0.03)),
            26 + rnd.nextInt(12), 0.48F, 0.05F, GRIME, 0.3F);
      }
    }

    // ---- the stasis root: bubbles rising through the rooted body ----
    if (age >= AFTER_START) {
      if (age % BUBBLE_EVERY == 0) spawnBubble();
      if (age % 6 == 0) {
        pressTarget(0.3F); // hold them in the field, rooted
        sound(targetCenter, SoundEvents.BREWING_STAND_BREW, 0.4F, 0.8F + rnd.nextFloat() * 0.4F);
      }
      // the field's static crackling on the snared target
      if (age % 4 == 0) {
        mote(onTargetBody(), jitter(0.05), 8, 0.055F, VENOM, PURPLE, 0.0F, 0.92F);
      }
      // Sits inside the AFTER_START branch; this is reached because sinkStart is at least 64.
      if (age == sinkStart) {
        sound(ampFoot(1), SoundEvents.PISTON_CONTRACT, 0.9F, 0.5F);
        sound(ampFoot(-1), SoundEvents.COPPER_BULB_TURN_OFF, 0.8F, 0.6F);
      }
    }

    // bubble physics
    Iterator<Bubble> it = bubbles.iterator();
    while (it.hasNext()) {
      Bubble b = it.next();
      b.pos = b.pos.add(b.vel);
      b.radius *= 1.025F;
      if (age - b.born >= b.life) {
        popBubble(b);
        it.remove();
      }
    }
    // Chords are kept 4 ticks past landing so their faded overshoot can still render.
    chords.removeIf(c -> age - c.born > CHORD_TRAVEL + 4);
    // Pops are removed after 6 ticks, just before their 7-tick ring animation would finish.
    pops.removeIf(p -> age - p.born > 6);
  }

  // ---- rendering ----

  @Override
  protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
      float t) {
    float rise = ampRise(t);
    if (rise > 0.02F) renderCones(buffer, cam, camLeft, camUp, t, rise);
    renderChords(buffer, cam, camLeft, camUp, t);
    renderWall(buffer, cam, camLeft, camUp, t);
    renderPowerBurst(buffer, cam, camLeft, camUp, t);
    renderBubbles(buffer, cam, camLeft, camUp, t);
    renderTwitch(buffer, cam, camLeft, camUp, t);
  }

  /**
   * Each amp: two speaker cones stacked up the front, each a glowing disc with a short cylinder rim,
   * plus a glowing edge streak. On a strum the cones THUMP — swelling wider and re-flashing — and blast
   * pressure rings.
   */
  private void renderCones(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t,
      float rise) {
    float thump = 1.0F + coneThump * 0.35F; // pulse-THUMP swells the cones on each strum
    for (int s = -1; s <= 1; s += 2) {
      Vec3 foot = ampFoot(s);
      Vec3 front = foot.add(axis.scale(ampHalfDepth * 1.02)); // cones face toward the target
      for (int c = 0; c < CONES_PER_AMP; c++) {
        double h = ampHeight * rise * (0.30 + c * 0.38);
        Vec3 at = front.add(0.0, h, 0.0);
        float r = (float) (ampHalfWidth * 0.62 * thump);
        // the cone face
        FxGeometry.disc(buffer, cam, at, axis, r, CONE_SIDES, VENOM, YELLOW,
            (0.35F + 0.5F * coneThump) * fade, 0.15F * fade);
        // the cone rim: a short tapered cylinder
        FxGeometry.cylinder(buffer, cam, at, at.add(axis.scale(0.18)), r * 1.12F, r * 0.95F, CONE_SIDES,
            YELLOW, PURPLE, (0.55F + 0.4F * coneThump) * fade, 0.2F * fade);
        // pulse-THUMP ring blasting off each speaker on a strum
        if (coneThump > 0.25F) {
          MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at.add(axis.scale(0.3)),
              r * (1.3F + (1.0F - coneThump) * 1.6F), 0.12F, VENOM, 0.5F * coneThump * fade, 20);
        }
      }
      // a glowing edge streak up the outer side of each cabinet
      Vec3 edge = front.add(lateral.scale(s * ampHalfWidth * 0.94));
      FxGeometry.segment(buffer, cam, camLeft, camUp, edge.add(0.0, 0.1, 0.0),
          edge.add(0.0, ampHeight * rise, 0.0), 0.08F, PURPLE,
          (0.35F + 0.35F * (float) Math.abs(Math.sin(t * 0.35 + s))) * fade);
    }
  }

  /**
   * Each marching chord: a stack of rings racing along the run, a ground ring beneath it, and a fan of
   * bolts spraying from the user's feet to the floor under the chord.
   */
  private void renderChords(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    for (Chord c : chords) {
      float k = chordRun(c, t);
      // Skips chords not yet started and those past 1.2, where the fade below has already reached
      // zero.
      if (k <= 0.0F || k > 1.2F) continue;
      // Full alpha until landing, then a fade to zero over the 0.2 of overshoot: k = 1.1 gives
      // 0.5.
      float alpha = (k < 1.0F ? 1.0F : Math.max(0.0F, 1.0F - (k - 1.0F) * 5.0F)) * fade;
      Vec3 at = chordAt(c, t);
      float base = chordRadius(c, t);

      Vec3 floorAt = new Vec3(at.x, userFeet.y + 0.12, at.z);

      // the chord rings, facing along the run toward the target
      for (int i = 0; i < CHORD_RINGS; i++) {
        float r = base * (1.0F - i * 0.28F);
        int color = i == 1 ? YELLOW : PURPLE;
        FxGeometry.cylinder(buffer, cam, at.subtract(axis.scale(0.14)), at.add(axis.scale(0.14)),
            r, r, CHORD_SIDES, color, i == 1 ? WHITE : VENOM, (0.55F - i * 0.08F) * alpha,
            (0.35F - i * 0.06F) * alpha);
      }
      // ground pulse under this chord
      FxGeometry.ring(buffer, cam, at.x, userFeet.y + 0.08, at.z, base, 0.5F, VENOM, 0.4F * alpha, 36);
      // spray bolts flanking the line
      for (int i = 0; i < GROUND_BOLTS; i++) {
        // Bolt offsets are centered on the line: with 5 bolts they run -2, -1, 0, 1, 2 times 0.42
        // of the radius.
        double spread = (i - (GROUND_BOLTS - 1) / 2.0) * (base * 0.42);
        Vec3 from = userFeet.add(lateral.scale(spread * 0.35)).add(0.0, 0.12, 0.0);
        Vec3 to = floorAt.add(lateral.scale(spread));
        FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, c.seed + i * 131L, 0.1F,
            i % 2 == 0 ? VENOM : YELLOW, 0.5F * alpha, 5);
      }
    }
  }

  /**
   * The energy wall: a line of flickering bolt columns with glowing panels between them sweeping the
   * field, cables from each amp head to the wall's ends, and rings on the floor beneath it.
   */
  private void renderWall(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    if (t < WALL_START || t > WALL_END + 4) return;
    // The wall holds full strength through the sweep and fades over 8 ticks after the hit, though
    // the early return cuts it off at 4 ticks past WALL_END.
    float life = t <= WALL_HIT ? 1.0F : Math.max(0.0F, 1.0F - (t - WALL_HIT) / 8.0F);
    if (life <= 0.02F) return;
    Vec3 center = wallCenter(t);
    double h = wallHeight();
    double step = fieldWidth / (WALL_BOLTS - 1);

    Vec3 prevFoot = null;
    for (int i = 0; i < WALL_BOLTS; i++) {
      double off = -fieldWidth / 2.0 + step * i;
      Vec3 foot = center.add(lateral.scale(off)).add(0.0, 0.05, 0.0);
      // The ends are up to 22% shorter than the middle, giving the wall a sagging top line.
      double sag = 1.0 - 0.22 * (Math.abs(off) / (fieldWidth / 2.0));
      Vec3 top = foot.add(0.0, h * sag, 0.0).add(axis.scale(h * sag * WALL_RAKE));
      boolean wound = (i % 3 == 0);
      int color = i % 2 == 0 ? PURPLE : YELLOW;
      // Adding half the render time to the seed changes the bolt shape every two ticks, producing
      // the flicker.
      long seed = wallSeed + i * 733L + (long) (t * 0.5F);
      FxGeometry.bolt(buffer, cam, camLeft, camUp, foot, top, seed, wound ? 0.55F : 0.32F, color,
          0.22F * life * fade, WALL_JOINTS);
      FxGeometry.bolt(buffer, cam, camLeft, camUp, foot, top, seed, wound ? 0.20F : 0.13F,
          i % 2 == 0 ? VENOM : WHITE, 0.85F * life * fade, WALL_JOINTS);

      // Panels join adjacent bolt feet, so there is one fewer panel than bolts.
      if (prevFoot != null) {
        FxGeometry.wall(buffer, cam, prevFoot, foot, (float) (h * sag * 0.9), DEEP_PURPLE, PURPLE,
            0.22F * life * fade, 0.03F * fade);
      }
      prevFoot = foot;
    }

    // cables from each amp head to the wall's ends
    float rise = ampRise(t);
    float cable = (0.3F + 0.5F * coneThump) * life * fade;
    for (int s = -1; s <= 1; s += 2) {
      Vec3 head = ampFoot(s).add(0.0, ampHeight * rise, 0.0);
      Vec3 outer = center.add(lateral.scale(s * fieldWidth * 0.5)).add(0.0, 0.05, 0.0);
      FxGeometry.segment(buffer, cam, camLeft, camUp, head, outer, 0.12F, VENOM, cable);
    }
    FxGeometry.ring(buffer, cam, center.x, center.y + 0.07, center.z, (float) (fieldWidth * 0.5),
        0.8F, VENOM, 0.55F * life * fade, 44);
    FxGeometry.ring(buffer, cam, center.x, center.y + 0.09, center.z, (float) (fieldWidth * 0.34),
        0.45F, YELLOW, 0.45F * life * fade, 36);
  }

  /** SHATTER IMPACT on the strike — an expanding ring, radial arc bolts to the floor and a starburst. */
  private void renderPowerBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    if (!powerLanded || wallFlash <= 0.05F) return;
    float burst = wallFlash;
    // expanding impact ring
    MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
        (float) (targetBox.getSize() * 0.6 + (1.0F - burst) * 9.0), 0.3F, VENOM,
        0.6F * burst * fade, 34);
    // radial lightning bolts splaying off the stunned target
    float spread = (1.0F - burst);
    double reach = targetBox.getSize() * 0.8 + spread * 6.0;
    Vec3 floorAt = new Vec3(targetCenter.x, targetBox.minY + 0.08, targetCenter.z);
    for (int i = 0; i < 8; i++) {
      // Eight evenly spaced spokes, twisting slightly as the flash decays.
      double a = i * (Math.PI / 4.0) + burst * 0.6;
      Vec3 to = floorAt.add(new Vec3(Math.cos(a), 0.0, Math.sin(a)).scale(reach));
      FxGeometry.bolt(buffer, cam, camLeft, camUp, targetCenter, to, wallSeed + i * 97L, 0.34F,
          i % 2 == 0 ? YELLOW : VENOM, 0.3F * burst * fade, 6);
      FxGeometry.bolt(buffer, cam, camLeft, camUp, targetCenter, to, wallSeed + i * 97L, 0.13F,
          WHITE, 0.85F * burst * fade, 6);
    }
    FxGeometry.starBurst(buffer, cam, camLeft, camUp, targetCenter.x, targetCenter.y, targetCenter.z,
        0.28F * burst, 0.09F, 8, YELLOW, WHITE, 0.28F * burst * fade, t * 0.3F);
  }

  /**
   * Rising stasis bubbles around the rooted target: each bubble is a wobbling
   * {@code FxGeometry.sphereBand} sphere that fades in; popped bubbles leave an expanding ring.
   */
  private void renderBubbles(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    for (Bubble b : bubbles) {
      float k = (t - b.born) / (float) b.life;
      float wobble = 1.0F + 0.12F * (float) Math.sin(t * 0.9 + b.born);
      float a = (0.25F + 0.45F * Math.min(1.0F, k * 3.0F)) * fade;
      FxGeometry.sphereBand(buffer, cam, b.pos, new Vec3(0.0, 1.0, 0.0), b.radius * wobble,
          LAT_BOTTOM, LAT_TOP, BUBBLE_RINGS, BUBBLE_SIDES, PURPLE, TOXIN, a * 0.7F, a);
    }
    // pops: expanding rings
    for (Pop p : pops) {
      float k = (t - p.born) / 7.0F;
      if (k < 0.0F || k > 1.0F) continue;
      MoveFxDraw.camRing(buffer, cam, camLeft, camUp, p.at, p.radius * (1.0F + k * 4.0F), 0.07F, TOXIN,
          0.7F * (1.0F - k) * fade, 16);
    }
  }

  /**
   * Jagged arcs crackling between seeded points on the target from the wall hit on, while the effect
   * is not dying.
   */
  private void renderTwitch(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    if (t < WALL_HIT || dying) return;
    for (int i = 0; i < 8; i++) {
      // Both ends come from arcSeed, which is re-rolled every 3 ticks in onTick, so the arcs hold
      // a shape for 3 ticks and then jump.
      Vec3 from = onBox(arcSeed + i * 17L);
      Vec3 to = onBox(arcSeed + i * 17L + 9L);
      FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, arcSeed + i, 0.08F, VENOM, 0.7F * fade, 5);
    }
  }

  /** A seeded point inside the target's box. */
  private Vec3 onBox(long seed) {
    Random r = new Random(seed);
    return new Vec3(targetBox.minX + r.nextDouble() * targetBox.getXsize(),
        targetBox.minY + r.nextDouble() * targetBox.getYsize(),
        targetBox.minZ + r.nextDouble() * targetBox.getZsize());
  }

  @Override
  protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    float rise = ampRise(t);
    if (rise <= 0.02F) return;
    double h = ampHeight * rise;
    for (int s = -1; s <= 1; s += 2) {
      Vec3 foot = ampFoot(s);
      // The four corners run around the cabinet footprint in order, so the four walls close the
      // box and the top quad is not self-crossing.
      Vec3 c0 = foot.subtract(lateral.scale(ampHalfWidth)).subtract(axis.scale(ampHalfDepth));
      Vec3 c1 = foot.add(lateral.scale(ampHalfWidth)).subtract(axis.scale(ampHalfDepth));
      Vec3 c2 = foot.add(lateral.scale(ampHalfWidth)).add(axis.scale(ampHalfDepth));
      Vec3 c3 = foot.subtract(lateral.scale(ampHalfWidth)).add(axis.scale(ampHalfDepth));
      FxGeometry.wall(fog, cam, c0, c1, (float) h, CABINET, CABINET_TOP, 0.95F * fade, 0.92F * fade);
      FxGeometry.wall(fog, cam, c1, c2, (float) h, CABINET, CABINET_TOP, 0.95F * fade, 0.92F * fade);
      FxGeometry.wall(fog, cam, c2, c3, (float) h, CABINET, CABINET_TOP, 0.95F * fade, 0.92F * fade);
      FxGeometry.wall(fog, cam, c3, c0, (float) h, CABINET, CABINET_TOP, 0.95F * fade, 0.92F * fade);
      FxGeometry.quadFace(fog, cam, c0.x, c0.y + h, c0.z, c1.x, c1.y + h, c1.z, c2.x, c2.y + h, c2.z, c3.x,
          c3.y + h, c3.z, CABINET_TOP, 0.95F * fade);
    }
  }
}
