package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Coded signal beam.
 *
 * Two eye lights charge beside the caster while motes gather along a short
 * stub.  The beam then fires as a train of cells whose lit/dark pattern comes
 * from a fixed code word, opens out to the target, and wraps the body in
 * climbing coded bands.  At the break the train is eaten from the back and
 * the wrap sheds spinning flecks.
 */
final class SignalBeamFx extends AbstractMoveFx {

  private static final int BAND     = 0xFFBCE44E;  // volt green
  private static final int BAND_HOT = 0xFFF4FFC4;  // pale hot core
  private static final int FRINGE   = 0xFFFF3A24;  // orange edge
  private static final int EYE      = 0xFFE8FF9C;  // eye light
  private static final int GAP      = 0xFF060A04;  // dropout black

  /** Reference duration the beat markers below are authored against. */
  private static final int   NOMINAL  = 48;
  private static final int   EYES_END = 14;
  private static final int   FIRE_N   = 14;
  /** Marker where the beam lands and wraps the target. */
  private static final int   WRAP_N   = 28;
  private static final int   BREAK_N  = 38;
  private static final int   MOVE_END_N = 48;
  /** Bit pattern deciding which cells and segments are lit. */
  private static final long  CODE_WORD = 0x15B4_E2D9L;
  private static final int   CODE_BITS = 29;
  private static final int   CELLS     = 22;
  private static final double CELL_GAP = 0.16;
  private static final double SCROLL_RATE = 0.62;

  private static final int   OPEN_TICKS = 3;
  private static final double STUB_REACH = 0.24;
  private static final int   BAR_SIDES = 8;
  private static final int   WRAP_BANDS = 6;
  private static final int   BAND_SEGMENTS = 18;
  private static final int   BAND_SIDES = 4;
  /** Normalized body climb per tick. */
  private static final double CLIMB_RATE = 0.022;
  private static final int   MAX_FLECKS = 24;
  private static final int   ARRIVAL_BARS = 8;

  private static final Vec3 UP = new Vec3(0, 1, 0);

  private static final class Fleck {
    Vec3 pos, prev, vel, axis;
    int age, life;
    float length, radius;
    double spin;
  }

  private final List<Fleck> flecks = new ArrayList<>();

  private final int eyesEnd, fireAt, wrapAt, breakAt, moveEnd;
  private final double floorY;

  private Vec3 lateral = new Vec3(1, 0, 0);
  private Vec3 vertical = UP;

  private float  wrapGlow;
  private boolean opened, landed, failed;

  SignalBeamFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
    super(source, target, targetFallback, scale, durationTicks);
    eyesEnd = beat(EYES_END);
    // Each marker is held at least 6 ticks after the previous one, so a short duration still
    // leaves every phase a few ticks; fire never comes before tick 2.
    fireAt  = Math.max(2, beat(FIRE_N));
    wrapAt  = Math.max(fireAt + 6, beat(WRAP_N));
    breakAt = Math.max(wrapAt + 6, beat(BREAK_N));
    // The move end is capped at the full duration even when the 6-tick spacing would push it
    // further.
    moveEnd = Math.min(duration, Math.max(breakAt + 6, beat(MOVE_END_N)));
    floorY  = targetBox.minY;
    aimFrame();
  }

  private int beat(int nominal) {
    // Scales a nominal beat to the real duration, rounded and never below 1; with durationTicks
    // 24, beat(28) = round(28*24/48) = 14.
    return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
  }

  // ─────────────────────────────────────── clocks & the bit pattern ────────────

  /** Builds a lateral/vertical basis around the aim, with fallbacks when the
   *  aim is close to vertical. */
  private void aimFrame() {
    // Rebuilt every tick because dir can change; the cross product vanishes when the aim is
    // straight up or down, so fixed axes take over.
    Vec3 side = dir.cross(UP);
    lateral = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
    Vec3 up = lateral.cross(dir);
    vertical = up.lengthSqr() < 1.0e-6 ? UP : up.normalize();
  }

  /** One bit from the 29-bit code word, wrapping around. */
  private static boolean lit(int i) {
    // Wraps any index, negative included, onto the 29 code bits, so i = -1 reads bit 28 and i = 29
    // reads bit 0.
    return ((CODE_WORD >>> Math.floorMod(i, CODE_BITS)) & 1L) != 0L;
  }

  /** Train phase in cells: a slow creep while charging, full rate after firing. */
  private double scroll(float t) {
    // Continuous at fireAt: both branches give fireAt * 0.18 there, so the train never jumps when
    // it speeds up to SCROLL_RATE.
    return t <= fireAt ? t * 0.18
        : fireAt * 0.18 + (t - fireAt) * SCROLL_RATE;
  }

  /** Fraction (0..1) of the beam length drawn: a stub while charging, then
   *  opening to full length over OPEN_TICKS. */
  private float reach(float t) {
    if (t <= fireAt) return (float) STUB_REACH;
    // Grows linearly from STUB_REACH to 1 over OPEN_TICKS; at fireAt + 1.5 with 3 open ticks this
    // is 0.24 + 0.76 * 0.5 = 0.62.
    return (float) (STUB_REACH
        + (1.0 - STUB_REACH) * Math.min(1f, (t - fireAt) / (float) OPEN_TICKS));
  }

  /** Fraction (0..1) of the beam eaten from the back after the break. */
  private float tail(float t) {
    if (t < breakAt) return 0f;
    // The back of the beam is fully eaten 6 ticks after the break.
    return Math.min(1f, (t - breakAt) / 6f);
  }

  // ─────────────────────────────────────────────────────────── tick ────────────

  /** Caster-scale length used to size the eyes and the bore. */
  private double casterReach() {
    // Clamped below by 0.9, so the eyes and bore keep a usable size when the caster is low to the
    // floor or the target is very close.
    return Math.max(0.9, Math.min(mouth().y - floorY, surfaceDist * 0.6));
  }

  /** Bar radius of the cell train. */
  private float bore() {
    return (float) Math.max(0.3, casterReach() * 0.24);
  }

  private double bodyR() {
    // Half the wider horizontal extent of the target box, never below 0.7.
    return Math.max(0.7, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5);
  }

  @Override protected void onTick() {
    aimFrame();
    // Decays the arrival flash about 12% per tick; it is reset to 1 only on landing.
    wrapGlow *= 0.88f;

    // ── 0. START — channel and opening clicks
    if (age == 1) {
      channelSelf(wrapAt);
      sound(source, SoundEvents.SCULK_CLICKING, 0.75f, 1.15f);
      sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.55f, 0.85f);
    }

    // ── 1. CHARGE — eyes glow and coded ticks play while motes gather.
    if (age <= eyesEnd) {
      // Gather strength ramps from 0.35 toward 0.8 as the charge reaches eyesEnd.
      gatherSelf(0.35f + 0.45f * (age / (float) eyesEnd));
      // Click pitch follows the code word, high on a lit bit and low on a dark one.
      if (age % 2 == 0) sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.26f,
          lit(age) ? 1.55f : 0.78f);
      // two motes a tick drift inward around the stub
      double stub = surfaceDist * STUB_REACH;
      for (int i = 0; i < 2; i++) {
        double along = rnd.nextDouble() * stub;
        Vec3 on  = source.add(dir.scale(along));
        Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
            .scale(bore() * 1.4);
        mote(on.add(out), out.normalize().scale(-0.05).add(dir.scale(0.06)),
            8 + rnd.nextInt(4), 0.045f * scale, BAND_HOT, BAND, 0f, 0.95f);
      }
      // Nothing past the charge runs while the eyes are still charging.
      return;
    }

    // ── 2. FIRE — no aperture, no cone buildup.  Instant.
    if (!opened) {
      // The latch makes the fire burst play once, on the first tick after eyesEnd.
      opened = true;
      thrustSelf(0f);
      sound(source, SoundEvents.CONDUIT_ATTACK_TARGET, 0.85f, 0.85f);
      sound(source, SoundEvents.BLAZE_SHOOT, 0.7f, 1.6f);
      traumaNear(0.12f, 22);
    }

    // Until the break the caster braces and motes stream along the beam.
    if (age < breakAt) {
      braceSelf(0.6f);
      // Pitch is taken 3 bits ahead of the charge clicks so the two sequences differ.
      if (age % 3 == 0) sound(source.add(dir.scale(surfaceDist * 0.45)),
          SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f,
          lit(age + 3) ? 1.75f : 0.72f);

      for (int i = 0; i < 2; i++) {
        double along = 0.10 + rnd.nextDouble() * 0.85;
        Vec3 on  = source.add(dir.scale(surfaceDist * along));
        Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
            .scale(bore() * 1.8);
        mote(on.add(out),
            out.scale(0.05).add(dir.scale(0.22)), 7 + rnd.nextInt(5),
            0.05f * scale, BAND, FRINGE, 0f, 0.96f);
      }
    }

    // ── 3. LOCK — the beam reaches the body.
    if (!landed && age >= wrapAt) {
      // The landed, failed and opened flags make each one-shot phase fire once, even if a tick is
      // skipped past its marker.
      landed = true;
      wrapGlow = 1.0f;
      strikeTarget(1.4f, React.WOOZY);
      traumaNear(0.75f, 32);
      sound(impactPoint, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.9f, 0.7f);
      sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 1.7f);
      sound(impactPoint, SoundEvents.NOTE_BLOCK_BIT.value(), 1.0f, 0.6f);
      // burst of motes off the body
      for (int i = 0; i < 26; i++) {
        Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
            .add(jitter(0.35)).normalize();
        mote(targetCenter.add(out.scale(bodyR() * 0.8)),
            out.scale(0.14 + rnd.nextDouble() * 0.18), 12 + rnd.nextInt(10),
            0.055f * scale, rnd.nextBoolean() ? BAND_HOT : BAND, FRINGE,
            0.004f, 0.95f);
      }
    }

    // ── 4. BRACE — target held down, ticks follow the code word.
    if (landed && age < breakAt) {
      pressTarget(0.45f);
      if (age % 4 == 0) sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(),
          0.26f, lit(age * 2) ? 1.35f : 0.9f);
      if (age % 3 == 0) mote(onTargetBody(), jitter(0.05), 10, 0.05f * scale,
          BAND, BAND_HOT, 0f, 0.94f);
    }

    // ── 5. BREAK — the pattern fails and sheds flecks.
    if (!failed && age >= breakAt) {
      failed = true;
      sound(targetCenter, SoundEvents.SCULK_CLICKING_STOP, 0.75f, 0.9f);
      sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.6f, 0.55f);
      shedFlecks();
    }
    // Ticks fade out and drop in pitch until the move ends.
    if (failed && age % 3 == 0) {
      // k runs 0 to 1 from the break to moveEnd; the divisor is held at 1 or more so equal markers
      // cannot divide by zero.
      float k = Math.min(1f, (age - breakAt) / (float) Math.max(1, moveEnd - breakAt));
      sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f * (1f - k),
          1.4f - k * 0.85f);
    }
    advanceFlecks();
  }

  /** Spawns flecks in a ring around the target's body, flying outward. */
  private void shedFlecks() {
    double r = bodyR();
    for (int i = 0; i < MAX_FLECKS; i++) {
      Fleck f = new Fleck();
      // Steps of pi/12 across 24 flecks cover one full circle, with a small random offset.
      double a = (Math.PI / 12) * i + rnd.nextDouble() * 0.3;
      double ny = 0.12 + rnd.nextDouble() * 0.78;
      Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
      f.pos = targetCenter.add(out.scale(r * 1.05))
          .add(0, (ny - 0.5) * targetBox.getYsize(), 0);
      f.prev = f.pos;
      f.vel = out.scale(0.055 + rnd.nextDouble() * 0.05)
          .add(0, 0.02 + rnd.nextDouble() * 0.03, 0);
      // Spin axis is horizontal and tangent to the ring, since out lies in the horizontal plane.
      f.axis = out.cross(UP).normalize();
      f.life = 14 + rnd.nextInt(10);
      f.length = (float) (r * (0.35 + rnd.nextDouble() * 0.35));
      f.radius = (float) (r * 0.07);
      f.spin   = (rnd.nextDouble() - 0.5) * 0.5;
      flecks.add(f);
    }
  }

  private void advanceFlecks() {
    Iterator<Fleck> it = flecks.iterator();
    while (it.hasNext()) {
      Fleck f = it.next();
      f.prev = f.pos;
      f.vel = f.vel.scale(0.94);
      f.pos = f.pos.add(f.vel);
      // Flecks are dropped once age reaches life, so the list empties on its own after the break.
      if (++f.age >= f.life) it.remove();
    }
  }

  // ─────────────────────────────────────────────────────────── paint ───────────

  @Override protected void renderCore(VertexConsumer buffer, Vec3 cam,
      Vector3f camLeft, Vector3f camUp, float t) {

    // ── the eyes ═══════════════════════════════════════════════════════════
    renderEyes(buffer, cam, camLeft, camUp, t);

    // ── the beam, the wrapping bands and the flecks ════════════════════════
    renderTrain(buffer, cam, t, false);
    renderBelts(buffer, cam, t);
    renderFlecks(buffer, cam, t);

    // ── the arrival flash: ring and radial bars kept above the floor ═══════
    if (wrapGlow > 0.03f) {
      float spread = 1f - wrapGlow;
      MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
          (float) (bodyR() * (1.1 + spread * 2.6)), (float) (bodyR() * 0.1),
          BAND, 0.55f * wrapGlow * fade, 24);
      float bar = bore();
      for (int i = 0; i < ARRIVAL_BARS; i++) {
        double a = (Math.PI / 4) * i + t * 0.04;
        Vec3 out = aroundAim(a);
        double near = bodyR() * (0.25 + spread * 1.2);
        // Bars on a dark code bit are drawn at half length.
        double far  = near + bodyR() * (0.55 + spread * 0.9) * (lit(i) ? 1.0 : 0.5);
        Vec3 p0 = impactPoint.add(out.scale(near));
        Vec3 p1 = impactPoint.add(out.scale(far));
        // Both bar ends are lifted to at least 0.1 above the target's floor so the flash never
        // sinks into the ground.
        if (p0.y < floorY + 0.1) p0 = new Vec3(p0.x, floorY + 0.1, p0.z);
        if (p1.y < floorY + 0.1) p1 = new Vec3(p1.x, floorY + 0.1, p1.z);
        FxGeometry.cylinder(buffer, cam, p0, p1, bar * 1.9f, bar * 1.9f, BAR_SIDES, FRINGE,
            FRINGE, 0.18f * wrapGlow * fade, 0.18f * wrapGlow * fade);
        FxGeometry.cylinder(buffer, cam, p0, p1, bar * 1.15f, bar * 1.15f, BAR_SIDES, BAND,
            BAND_HOT, 0.65f * wrapGlow * fade, 0.75f * wrapGlow * fade);
        FxGeometry.disc(buffer, cam, p1, out, bar * 1.5f, BAR_SIDES, BAND_HOT, FRINGE,
            0.7f * wrapGlow * fade, 0.1f * wrapGlow * fade);
      }
      FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y,
          impactPoint.z, 0.26f * wrapGlow, 0.07f, 6, BAND, BAND_HOT,
          0.28f * wrapGlow * fade, t * 0.3f);
    }
  }

  /** Two pulsing eye lights beside the caster, shining along the aim. */
  private void renderEyes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
      Vector3f camUp, float t) {
    if (dying) return;
    // Eyes fade in over the first 4 ticks, hold until the break, then fade out over 5.
    float on = t <= eyesEnd ? Math.min(1f, t / 4f)
        : t <= breakAt ? 1f : Math.max(0f, 1f - (t - breakAt) / 5f);
    if (on <= 0.03f) return;
    double reach = casterReach();
    float r   = (float) (reach * 0.075);
    float pulse = 0.72f + 0.28f * (float) Math.sin(t * 0.9);
    for (int s = -1; s <= 1; s += 2) {
      Vec3 eye = source.add(lateral.scale(s * reach * 0.16))
          .add(vertical.scale(reach * 0.07)).add(dir.scale(reach * 0.14));
      FxGeometry.sphereBand(buffer, cam, eye, dir, r, -1.5708f, 1.5708f, 2, 8, BAND,
          EYE, 0.5f * on * fade, 0.8f * on * pulse * fade);
      FxGeometry.cylinder(buffer, cam, eye, eye.add(dir.scale(reach * 0.34)),
          r * 0.9f, r * 2.1f, 8, EYE, BAND,
          0.42f * on * pulse * fade, 0f);
    }
  }

  /** The coded cell train along the beam: lit cells normally, dark gap cells
   *  when {@code gaps} is set (used by {@link #renderDark}). */
  private void renderTrain(VertexConsumer buffer, Vec3 cam, float t, boolean gaps) {
    float head = reach(t);
    float from = tail(t);
    // Skips drawing once the tail has caught up with the head.
    if (head - from <= 0.01f || dying) return;
    double walk = scroll(t);
    // The whole part of the scroll picks the code bits and the fraction slides the cells; together
    // they make the train move smoothly.
    int step = (int) Math.floor(walk);
    double frac = walk - step;
    float alpha = (t <= fireAt ? Math.min(1f, t / 5f) : 1f) * fade;
    float r = bore();
    // Starts at -1 so a cell partly scrolled in at the source end still gets drawn.
    for (int i = -1; i <= CELLS; i++) {
      boolean bar = lit(i - step);
      // Lit cells draw in the normal pass and dark cells only in the gaps pass, so each cell is
      // drawn exactly once across the two passes.
      if (bar == gaps) continue;
      double u0 = (i + frac + CELL_GAP / 2) / CELLS;
      double u1 = (i + 1 + frac - CELL_GAP / 2) / CELLS;
      // Cells are clipped to the visible window [from, head]; slivers thinner than 0.004 are
      // dropped.
      if (u1 <= from || u0 >= head) continue;
      u0 = Math.max(u0, from);
      u1 = Math.min(u1, head);
      if (u1 - u0 < 0.004) continue;
      Vec3 a = source.add(dir.scale(surfaceDist * u0));
      Vec3 b = source.add(dir.scale(surfaceDist * u1));
      if (gaps) {
        FxGeometry.cylinder(buffer, cam, a, b, r * 1.05f, r * 1.05f, BAR_SIDES, GAP, GAP,
            0.85f * alpha, 0.85f * alpha);
      } else {
        FxGeometry.cylinder(buffer, cam, a, b, r * 2.0f, r * 2.0f, BAR_SIDES, FRINGE,
            FRINGE, 0.16f * alpha, 0.16f * alpha);
        FxGeometry.cylinder(buffer, cam, a, b, r * 1.3f, r * 1.3f, BAR_SIDES, BAND,
            BAND, 0.3f * alpha, 0.3f * alpha);
        FxGeometry.cylinder(buffer, cam, a, b, r, r, BAR_SIDES, BAND, BAND_HOT,
            0.55f * alpha, 0.7f * alpha);
        FxGeometry.disc(buffer, cam, b, dir, r * 1.45f, BAR_SIDES, BAND_HOT, FRINGE,
            0.75f * alpha, 0.1f * alpha);
      }
    }
  }

  /** After landing: coded bands climb the target's body, alternate bands
      turning in opposite directions. */
  private void renderBelts(VertexConsumer buffer, Vec3 cam, float t) {
    if (!landed || dying) return;
    // Bands fade in over 3 ticks after landing and out over 3 after the break.
    float on = t < breakAt ? Math.min(1f, (t - wrapAt) / 3f)
        : Math.max(0f, 1f - (t - breakAt) / 3f);
    if (on <= 0.03f) return;
    double r = bodyR() * 1.06;
    float tube = (float) (bodyR() * 0.075);
    double turn = (t - wrapAt) * 0.11;
    // Bands walk the code word at twice the train's rate.
    int step = (int) Math.floor(scroll(t) * 2.0);
    for (int b = 0; b < WRAP_BANDS; b++) {
      // Each band starts 1/WRAP_BANDS further up and wraps back to the bottom once its climb
      // passes 1.
      double climb = ((t - wrapAt) * CLIMB_RATE + b / (double) WRAP_BANDS) % 1.0;
      double y = targetBox.minY + targetBox.getYsize() * (0.08 + 0.84 * climb);
      if (y <= floorY + 0.08) continue;
      // Brightest at mid-climb and dim near the bottom and top, which hides the wrap-around.
      float edge = (float) Math.sin(climb * Math.PI);
      float alpha = (0.35f + 0.45f * edge) * on * fade;
      double spin = turn * (b % 2 == 0 ? 1 : -1) + b * 0.7;
      for (int j = 0; j < BAND_SEGMENTS; j++) {
        // Offsetting by b * 3 gives each band a different lit pattern.
        if (!lit(j + step + b * 3)) continue;
        double a0 = spin + (2 * Math.PI / BAND_SEGMENTS) * j;
        // 0.82 of each segment's slot is drawn, leaving a gap between neighbouring segments.
        double a1 = a0 + (2 * Math.PI / BAND_SEGMENTS) * 0.82;
        Vec3 p0 = new Vec3(targetCenter.x + Math.cos(a0) * r, y,
            targetCenter.z + Math.sin(a0) * r);
        Vec3 p1 = new Vec3(targetCenter.x + Math.cos(a1) * r, y,
            targetCenter.z + Math.sin(a1) * r);
        FxGeometry.cylinder(buffer, cam, p0, p1, tube, tube, BAND_SIDES, BAND, BAND_HOT,
            alpha, alpha);
      }
    }
  }

  private void renderFlecks(VertexConsumer buffer, Vec3 cam, float t) {
    // Partial-tick fraction used to interpolate each fleck between its last two positions.
    float pt = Math.max(0f, Math.min(1f, t - age));
    for (Fleck f : flecks) {
      Vec3 at = f.prev.lerp(f.pos, pt);
      float left = 1f - f.age / (float) f.life;
      double turn = f.spin * f.age;
      // Falls back to the aim direction when the fleck has almost stopped, since a zero vector
      // cannot be normalized.
      Vec3 along = f.vel.lengthSqr() < 1.0e-6 ? dir : f.vel.normalize();
      Vec3 axis = along.scale(Math.cos(turn)).add(f.axis.scale(Math.sin(turn)));
      Vec3 a = at.subtract(axis.scale(f.length * 0.5));
      Vec3 b = at.add(axis.scale(f.length * 0.5));
      FxGeometry.cylinder(buffer, cam, a, b, f.radius, f.radius, 4, BAND, BAND_HOT,
          0.55f * left * fade * fade, 0.7f * left * fade * fade);
      FxGeometry.cylinder(buffer, cam, a, b, f.radius * 2f, f.radius * 2f, 4, FRINGE,
          FRINGE, 0.14f * left * fade * fade, 0.14f * left * fade * fade);
    }
  }

  @Override protected void renderDark(VertexConsumer buffer, Vec3 cam,
      Vector3f camLeft, Vector3f camUp, float t) {
    renderTrain(buffer, cam, t, true);
  }
}
