/*
 * Draws and times a heavy shield-bash effect. A domed, fluted disc with a rim, ribs and a golden
 * boss grows in front of the user, charges, slams the target once, then fades while ringing.
 * onTick advances the phases by tick count, playing sounds, spawning particles and calling the
 * superclass hooks. renderCore and renderDark rebuild the same shape each frame from center(),
 * radius() and onFace(), so ticking and drawing share aimFlat, lateral, flash and jolt. Until the
 * bash the aim follows the target every tick; afterwards the aim and bashAt3d stay fixed.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class BehemothBashFx extends AbstractMoveFx {
  private static final int CRIMSON = 0xFFD0223C, CRIMSON_DEEP = 0xFF5F0E1D;
  private static final int STEEL = 0xFFC2CEDA, STEEL_DARK = 0xFF414B55;
  private static final int GOLD = 0xFFFFD264, GOLD_DEEP = 0xFFB87A16;
  private static final int WHITE = 0xFFFFFFFF, DUST = 0xFF554C44;
  /**
   * Beat constants are written against a 54-tick move, and beat() rescales them to the real
   * duration.
   */
  private static final int NOMINAL_TICKS = 54;
  private static final int RAISE_END = 16;
  private static final int BASH_AT = 28;
  private static final int BASH_END = 38;
  private static final int TOLL_AT = 50;
  private static final int PANELS = 16;
  private static final int FACE_RINGS = 2;
  private static final int RIM_SIDES = 5;
  private static final int BOSS_RINGS = 3;
  private static final int BOSS_SIDES = 10;
  private static final int RIBS = 6;
  private static final int WIND_RIBBONS = 6;
  private static final int WIND_POINTS = 5;
  private static final int TOLL_BANDS = 3;
  private static final int TOLL_PERIOD = 8;
  private static final int RIM_SPARKS = 36;
  private static final int SHOCK_SEGS = 14;

  /**
   * Gap kept between the bottom of the rim and the floor of the user's box in center().
   */
  private static final double RIM_CLEARANCE = 0.15;
  /**
   * Used as the upper angle bound of the boss sphere band.
   */
  private static final float POLE = 1.5708f;
  private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

  private final Entity user;
  private final int raiseEnd, bashAt, bashEnd, tollAt;

  /**
   * aimFlat is a horizontal unit vector toward the target, lateral is aimFlat turned a quarter
   * turn about Y, and bashAt3d anchors the impact visuals.
   */
  private Vec3 aimFlat, lateral, bashAt3d;
  private boolean bashed;
  /**
   * Both are set to 1 at the bash and decay every tick; flash drives whitening and the shockwave,
   * jolt drives recoil.
   */
  private float flash, jolt;

  BehemothBashFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
      float scale, int duration) {
    super(source, target, targetFallback, scale, duration);
    this.user = user;
    // Each boundary sits at least a few ticks after the previous one, so the phases stay ordered.
    // With duration 54 they are 16, 28, 38 and 50; with duration 10 they become 4, 8, 14 and 18.
    raiseEnd = Math.max(4, beat(RAISE_END));
    bashAt = Math.max(raiseEnd + 4, beat(BASH_AT));
    bashEnd = Math.max(bashAt + 6, beat(BASH_END));
    tollAt = Math.max(bashEnd + 4, beat(TOLL_AT));
    reaim();
    // Gives renderBash an anchor point before the bash tick overwrites it.
    this.bashAt3d = impactPoint;
  }

  private int beat(int nominal) {
    // Float division before rounding, never below 1; with duration 27, nominal 16 gives round(8.0)
    // = 8.
    return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
  }

  private static float clamp01(float f) {
    return f < 0f ? 0f : (f > 1f ? 1f : f);
  }

  private static float ease(float k) {
    // Smoothstep: maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends so growth eases
    // in and out.
    return k * k * (3f - 2f * k);
  }

  private void reaim() {
    // Horizontal run from the user's body center to the target. It falls back to the flattened
    // dir, then to +X, whenever a candidate's squared length is at most 1e-6.
    Vec3 run = new Vec3(targetCenter.x - body().getCenter().x, 0,
        targetCenter.z - body().getCenter().z);
    Vec3 flat = new Vec3(dir.x, 0, dir.z);
    aimFlat = run.lengthSqr() > 1.0E-6 ? run.normalize()
        : (flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(1, 0, 0));
    lateral = new Vec3(-aimFlat.z, 0, aimFlat.x);
  }

  private AABB body() {
    return user != null && !user.isRemoved() ? drawnBox(user)
        : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
  }

  private double userHeight() {
    return Math.max(1.0, body().getYsize());
  }

  private float grown(float t) {
    return ease(clamp01(t / raiseEnd));
  }

  private float alive(float t) {
    if (t <= bashEnd)
      return 1f;
    // Linear fade from 1 at bashEnd to 0 at duration, with the divisor kept at least 1. With
    // duration 54 and bashEnd 38, t = 46 gives 1 - 8/16 = 0.5.
    return Math.max(0f, 1f - (t - bashEnd) / Math.max(1, duration - bashEnd));
  }

  private float radius(float t) {
    // Base radius is at least 1.8. A 2-block-tall user gives 1.9, which is then multiplied by
    // scale and the growth curve.
    return (float) (Math.max(1.8, userHeight() * 0.95) * scale * grown(t));
  }

  private Vec3 center(float t) {
    AABB box = body();
    float r = radius(t);
    // Pushes the disc forward of the body by half the box's x-size plus 22% of the radius.
    double stand = box.getXsize() * 0.5 + r * 0.22;
    // Recoil after the bash: at t = bashAt, cos(0) = 1 pulls the disc back by 0.18 r, and the
    // effect then oscillates and dies out with jolt.
    double kick = jolt > 0.01f ? -jolt * r * 0.18 * Math.cos((t - bashAt) * 1.1) : 0;
    Vec3 c = box.getCenter();
    // Raises the center so that its height minus 0.98 r stays at least RIM_CLEARANCE above the box
    // floor.
    double y = Math.max(c.y + box.getYsize() * 0.08, box.minY + r * 0.98 + RIM_CLEARANCE);
    return new Vec3(c.x, y, c.z).add(aimFlat.scale(stand + kick));
  }

  private Vec3 onFace(Vec3 center, float r, double angle, float radius) {
    // Dome along aimFlat: 0.22 of the full radius at the middle, falling to zero at the rim. At
    // half radius it is 0.22 × 0.75 = 0.165 of the radius.
    double bulge = radius * 0.22 * (1.0f - (r / Math.max(0.01f, radius)) * (r / Math.max(0.01f, radius)));
    // The angle is measured in the plane of lateral and UP, so 0 points along lateral and a
    // quarter turn points straight up.
    return center.add(lateral.scale(Math.cos(angle) * r))
        .add(UP.scale(Math.sin(angle) * r))
        .add(aimFlat.scale(bulge));
  }

  @Override
  protected void onTick() {
    // Starting from 1, flash is about 0.175 after 10 ticks.
    flash *= 0.84f;
    jolt *= 0.82f;
    // Freezing the aim after the bash keeps the face and shockwave pointed at the struck spot.
    if (!bashed)
      reaim();
    Vec3 c = center(age);
    float r = radius(age);

    // One-time opening cues; the hold passed to channelSelf lasts until two ticks past the bash.
    if (age == 1) {
      channelSelf(bashAt + 2f);
      sound(c, SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 1f, 0.55f);
      sound(c, SoundEvents.NETHERITE_BLOCK_PLACE, 0.9f, 0.5f);
      sound(c, SoundEvents.BEACON_ACTIVATE, 0.6f, 0.65f);
      traumaNear(0.12f, 26);
    }

    // Raise phase: the sound pitch climbs with growth, and motes appear across 40–100% of the face
    // radius.
    if (age <= raiseEnd) {
      braceSelf(0.5f + 0.5f * grown(age));
      if (age % 3 == 0) {
        sound(c, SoundEvents.COPPER_HIT, 0.5f, 0.5f + grown(age) * 0.6f);
        sound(c, SoundEvents.CHAIN_PLACE, 0.4f, 0.5f + grown(age) * 0.5f);
      }
      for (int i = 0; i < 3; i++) {
        double a = rnd.nextDouble() * Math.PI * 2.0;
        Vec3 at = onFace(c, r * (float) (0.4 + rnd.nextDouble() * 0.6), a, r);
        mote(at, aimFlat.scale(0.02).add(jitter(0.02)), 10 + rnd.nextInt(6), r * 0.05f,
            rnd.nextBoolean() ? GOLD : STEEL, WHITE, 0f, 0.95f);
      }
    }

    if (age == raiseEnd) {
      sound(c, SoundEvents.SHIELD_BLOCK, 1f, 0.55f);
      sound(c, SoundEvents.ANVIL_PLACE, 0.7f, 0.5f);
      traumaNear(0.16f, 26);
    }

    // Charge phase: dust kicks up ahead of the feet, and steel motes stream backward off the rim.
    if (age > raiseEnd && age < bashAt) {
      braceSelf(1f);
      if (age == raiseEnd + 1) {
        sound(c, SoundEvents.BREEZE_JUMP, 0.9f, 0.55f);
        sound(c, SoundEvents.RAVAGER_STEP, 0.7f, 0.5f);
      }
      if (age % 2 == 0)
        sound(c, SoundEvents.WIND_CHARGE_THROW, 0.4f, 0.55f + rnd.nextFloat() * 0.2f);
      Vec3 foot = new Vec3(c.x, body().minY + 0.05, c.z).add(aimFlat.scale(r * 0.4));
      for (int i = 0; i < 2; i++)
        puff(foot.add(jitter(r * 0.4)), aimFlat.scale(0.06 + rnd.nextDouble() * 0.05)
            .add(0, 0.03, 0), 24 + rnd.nextInt(12), r * 0.30f, 0.05f, DUST, 0.32f);
      for (int i = 0; i < 2; i++) {
        double a = rnd.nextDouble() * Math.PI * 2.0;
        mote(onFace(c, r, a, r), aimFlat.scale(-0.12).add(jitter(0.04)), 9 + rnd.nextInt(5),
            r * 0.045f, STEEL, WHITE, 0f, 0.96f);
      }
    }

    // The bashed flag makes this block run exactly once, even though age >= bashAt stays true
    // afterwards. impactPoint is captured at this moment.
    if (age >= bashAt && !bashed) {
      bashed = true;
      bashAt3d = impactPoint;
      flash = 1f;
      jolt = 1f;
      thrustSelf(0f);
      strikeTarget(1.6f, React.RATTLE);
      traumaNear(0.85f, 42);
      sound(bashAt3d, SoundEvents.ANVIL_LAND, 1f, 0.5f);
      sound(bashAt3d, SoundEvents.SHIELD_BLOCK, 1f, 0.6f);
      sound(bashAt3d, SoundEvents.IRON_GOLEM_ATTACK, 0.9f, 0.7f);
      sound(bashAt3d, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.55f);
      sound(bashAt3d, SoundEvents.MACE_SMASH_GROUND, 0.8f, 0.8f);
      double floorY = body().minY + 0.05;
      for (int i = 0; i < RIM_SPARKS; i++) {
        double a = 2.0 * Math.PI * i / RIM_SPARKS + rnd.nextDouble() * 0.08;
        Vec3 at = onFace(c, r, a, r);
        // Sparks on the lower rim that would start at or below the floor are skipped.
        if (at.y <= floorY)
          continue;
        Vec3 out = lateral.scale(Math.cos(a)).add(UP.scale(Math.sin(a)));
        mote(at, out.scale(0.16 + rnd.nextDouble() * 0.22).add(aimFlat.scale(0.06)),
            14 + rnd.nextInt(10), r * 0.055f, rnd.nextInt(3) == 0 ? GOLD : WHITE,
            STEEL, 0.02f, 0.94f);
      }
      for (int i = 0; i < 12; i++)
        puff(bashAt3d.add(jitter(r * 0.5)), aimFlat.scale(0.05)
            .add(jitter(0.04)).add(0, 0.03, 0), 26 + rnd.nextInt(12), r * 0.35f,
            0.06f, DUST, 0.34f);
    }

    if (age == bashEnd) {
      sound(center(age), SoundEvents.BELL_BLOCK, 1f, 0.55f);
      sound(center(age), SoundEvents.BELL_RESONATE, 0.8f, 0.5f);
    }

    if (age > bashEnd) {
      if (age % 5 == 0) {
        // k runs from 0 to 1 over the tail, so each bell chime gets quieter and lower.
        float k = (float) (age - bashEnd) / Math.max(1, duration - bashEnd);
        sound(center(age), SoundEvents.NOTE_BLOCK_BELL.value(), 0.55f * (1f - k),
            0.9f - k * 0.35f);
      }
      if (age % 4 == 0) {
        double a = rnd.nextDouble() * Math.PI * 2.0;
        mote(onFace(center(age), radius(age), a, radius(age)), UP.scale(0.02)
            .add(jitter(0.02)), 14 + rnd.nextInt(8), radius(age) * 0.04f, STEEL, WHITE,
            0.002f, 0.96f);
      }
    }

    if (age == tollAt)
      sound(center(age), SoundEvents.COPPER_BULB_TURN_OFF, 0.6f, 0.6f);
  }

  @Override
  protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
      Vector3f camUp, float t) {
    // The shield parts draw only while both growth and life exceed 0.02. The bash flash draws
    // regardless, because it is gated by flash itself.
    float grown = grown(t);
    float alive = alive(t);
    if (grown > 0.02f && alive > 0.02f) {
      Vec3 c = center(t);
      float r = radius(t);
      renderFace(buffer, cam, c, r, t, alive);
      renderRim(buffer, cam, c, r, alive);
      renderBoss(buffer, cam, c, r, alive);
      if (t > raiseEnd && t < bashAt)
        renderWind(buffer, cam, camLeft, camUp, c, r, t);
      if (t >= bashEnd)
        renderToll(buffer, cam, c, r, t, alive);
    }
    renderBash(buffer, cam, t);
  }

  private void renderFace(VertexConsumer buffer, Vec3 cam, Vec3 c, float r, float t,
      float alive) {
    float base = 0.75f * alive * fade;
    // Brightens the outer edge of each ring while the flash lasts, capped at 1.
    float hot = Math.min(1f, base + flash * 0.8f);
    for (int ring = 0; ring < FACE_RINGS; ring++) {
      // Rings span 26% to 100% of the radius; with two rings the bands are 0.26–0.63 and 0.63–1.0
      // of r.
      float r0 = r * (0.26f + (float) ring / FACE_RINGS * 0.74f);
      float r1 = r * (0.26f + (float) (ring + 1) / FACE_RINGS * 0.74f);
      for (int i = 0; i < PANELS; i++) {
        double a0 = 2.0 * Math.PI * i / PANELS;
        double a1 = 2.0 * Math.PI * (i + 1) / PANELS;
        Vec3 p00 = onFace(c, r0, a0, r);
        Vec3 p01 = onFace(c, r0, a1, r);
        Vec3 p11 = onFace(c, r1, a1, r);
        Vec3 p10 = onFace(c, r1, a0, r);
        // Alternate panels are dimmed to 0.78 to give a fluted look.
        float flute = i % 2 == 0 ? 1f : 0.78f;
        // Color blend is 0.35 for the inner ring and 0.65 for the outer ring.
        int inner = FxGeometry.lerpColor(CRIMSON_DEEP, CRIMSON, 0.35f + ring * 0.30f);
        int outer = FxGeometry.lerpColor(CRIMSON, WHITE, flash * 0.6f);
        FxGeometry.quadShaded(buffer, cam,
            p00.x, p00.y, p00.z, inner, base * flute,
            p01.x, p01.y, p01.z, inner, base * flute * 0.85f,
            p11.x, p11.y, p11.z, outer, hot * flute * 0.85f,
            p10.x, p10.y, p10.z, outer, hot * flute);
      }
    }
    for (int i = 0; i < RIBS; i++) {
      // Ribs are offset 0.2 radians from the panel seam at angle 0 and run from the inner ring
      // edge to 94% of the radius.
      double a = 2.0 * Math.PI * i / RIBS + 0.2;
      Vec3 in = onFace(c, r * 0.26f, a, r);
      Vec3 out = onFace(c, r * 0.94f, a, r);
      FxGeometry.cylinder(buffer, cam, in, out, r * 0.055f, r * 0.035f, 4,
          STEEL, WHITE, 0.85f * alive * fade, 0.55f * alive * fade);
    }
  }

  private void renderRim(VertexConsumer buffer, Vec3 cam, Vec3 c, float r, float alive) {
    // The rim is built from one cylinder per panel along the chord at full radius, and it whitens
    // with flash.
    float thick = r * 0.09f;
    for (int i = 0; i < PANELS; i++) {
      double a0 = 2.0 * Math.PI * i / PANELS;
      double a1 = 2.0 * Math.PI * (i + 1) / PANELS;
      Vec3 p0 = onFace(c, r, a0, r);
      Vec3 p1 = onFace(c, r, a1, r);
      int hot = FxGeometry.lerpColor(STEEL, WHITE, Math.min(1f, flash));
      FxGeometry.cylinder(buffer, cam, p0, p1, thick, thick, RIM_SIDES,
          hot, hot, 0.95f * alive * fade, 0.95f * alive * fade);
    }
  }

  private void renderBoss(VertexConsumer buffer, Vec3 cam, Vec3 c, float r, float alive) {
    // The boss sits 0.24 r forward of the center, on the domed side.
    Vec3 at = c.add(aimFlat.scale(r * 0.24));
    FxGeometry.sphereBand(buffer, cam, at, aimFlat, r * 0.26f, 0f, POLE,
        BOSS_RINGS, BOSS_SIDES, GOLD_DEEP, GOLD, 0.9f * alive * fade, 0.95f * alive * fade);
    FxGeometry.disc(buffer, cam, at, aimFlat, r * 0.27f, BOSS_SIDES, GOLD, GOLD_DEEP,
        0.7f * alive * fade, 0.4f * alive * fade);
  }

  private void renderWind(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
      Vector3f camUp, Vec3 c, float r, float t) {
    for (int i = 0; i < WIND_RIBBONS; i++) {
      // Ribbons rotate slowly with t. Each trails 1.5 r backward and flares 0.25 r outward at its
      // tip; the wobble scales with f, so the root stays on the rim.
      double a = 2.0 * Math.PI * i / WIND_RIBBONS + t * 0.06;
      Vec3 root = onFace(c, r, a, r);
      Vec3 out = lateral.scale(Math.cos(a)).add(UP.scale(Math.sin(a)));
      Vec3[] pts = new Vec3[WIND_POINTS];
      for (int k = 0; k < WIND_POINTS; k++) {
        float f = (float) k / (WIND_POINTS - 1);
        double wob = Math.sin(t * 0.4 + i + f * 3.1) * r * 0.12 * f;
        pts[k] = root.subtract(aimFlat.scale(r * 1.5 * f))
            .add(out.scale(r * 0.25 * f + wob));
      }
      FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, r * 0.14f, 0.02f, STEEL,
          WHITE, 0.40f * fade, 0f);
    }
  }

  private void renderToll(VertexConsumer buffer, Vec3 cam, Vec3 c, float r, float t,
      float alive) {
    for (int b = 0; b < TOLL_BANDS; b++) {
      // Each band repeats every TOLL_PERIOD ticks, staggered by 0.34 of a period. Java's % keeps
      // the sign, so a band that has not started stays negative and is skipped. At 4 ticks past
      // bashEnd, the bands get k = 0.5, 0.16 and -0.18.
      float k = ((t - bashEnd) / TOLL_PERIOD - b * 0.34f) % 1f;
      if (k < 0f)
        continue;
      // The ring widens from 0.26 r to 0.98 r while its strength falls to zero.
      float bandR = r * (0.26f + 0.72f * k);
      float strength = (1f - k) * alive;
      if (strength <= 0.03f)
        continue;
      Vec3 a = c.add(aimFlat.scale(r * 0.02));
      // A cylinder only 0.04 r long along the aim with radius bandR reads as a flat ring starting
      // at the center.
      FxGeometry.cylinder(buffer, cam, a.subtract(aimFlat.scale(r * 0.02)),
          a.add(aimFlat.scale(r * 0.02)), bandR, bandR, PANELS, WHITE, STEEL,
          0.55f * strength * fade, 0.55f * strength * fade);
    }
  }

  private void renderBash(VertexConsumer buffer, Vec3 cam, float t) {
    // Starting from 1 at the bash with 0.84 decay per tick, flash stays above 0.03 for 20 ticks
    // and drops below it on the 21st.
    if (flash <= 0.03f)
      return;
    float k = flash;
    // spread grows as the flash fades, so the disc and the shock wall expand outward.
    float spread = 1f - k;
    float r = radius(t);

    FxGeometry.disc(buffer, cam, bashAt3d.add(aimFlat.scale(0.05)), aimFlat,
        r * (0.9f + spread * 1.4f), PANELS, WHITE, CRIMSON, 0.55f * k * fade, 0f);

    double seg = r * 0.25;
    double widen = 1.0 + spread * 2.0;
    Vec3 push = aimFlat.scale(r * 0.2 + spread * r * 1.6);
    double floorY = body().minY + 0.04;
    int top = FxGeometry.lerpColor(CRIMSON, WHITE, k);
    for (int i = 0; i < SHOCK_SEGS; i++) {
      // Segment height peaks at the middle: i = 7 gives 0.9 r, and i = 0 gives 0.55 r.
      float h = r * (0.9f - 0.05f * Math.abs(i - SHOCK_SEGS / 2));
      // Segments are centered on bashAt3d across lateral. Their spacing triples as spread nears 1,
      // and the wall is pushed from 0.2 r to 1.8 r ahead.
      Vec3 a = bashAt3d.add(lateral.scale((i - SHOCK_SEGS / 2.0) * seg * widen))
          .add(push).subtract(0, h * 0.5, 0);
      Vec3 b = bashAt3d.add(lateral.scale((i + 1 - SHOCK_SEGS / 2.0) * seg * widen))
          .add(push).subtract(0, h * 0.5, 0);
      // Clamping the wall bottoms to just above the floor keeps the wall from sinking below the
      // user's feet.
      a = new Vec3(a.x, Math.max(a.y, floorY), a.z);
      b = new Vec3(b.x, Math.max(b.y, floorY), b.z);
      FxGeometry.wall(buffer, cam, a, b, h, WHITE, top, 0.50f * k * fade, 0.12f * k * fade);
    }
  }

  @Override
  protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
      Vector3f camUp, float t) {
    float grown = grown(t);
    float alive = alive(t);
    // The dark pass is also skipped once dying is set.
    if (grown <= 0.02f || alive <= 0.02f || dying)
      return;
    Vec3 c = center(t);
    float r = radius(t);
    // An opaque backing disc sits 0.10 r behind the center at 97% of the radius.
    FxGeometry.disc(fog, cam, c.subtract(aimFlat.scale(r * 0.10)), aimFlat, r * 0.97f,
        PANELS, STEEL_DARK, STEEL_DARK, 0.92f * alive * fade, 0.88f * alive * fade);
    for (int i = 0; i < PANELS; i++) {
      double a0 = 2.0 * Math.PI * i / PANELS;
      double a1 = 2.0 * Math.PI * (i + 1) / PANELS;
      // Quads stepping back 0.16 r from the rim give the shield a visible thickness.
      Vec3 p0 = onFace(c, r, a0, r).subtract(aimFlat.scale(r * 0.02));
      Vec3 p1 = onFace(c, r, a1, r).subtract(aimFlat.scale(r * 0.02));
      Vec3 q0 = p0.subtract(aimFlat.scale(r * 0.16));
      Vec3 q1 = p1.subtract(aimFlat.scale(r * 0.16));
      FxGeometry.quadFace(fog, cam, p0.x, p0.y, p0.z, p1.x, p1.y, p1.z,
          q1.x, q1.y, q1.z, q0.x, q0.y, q0.z, STEEL_DARK, 0.90f * alive * fade);
    }
  }
}
