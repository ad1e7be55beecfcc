package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Gathers a giant burning fist high above the user, drives it down into the ground,
// then leaves a crater of heaved slabs, flying rocks and fist fragments, and a beat
// later raises three glowing pillars around the impact.
final class MaxKnuckleFx extends AbstractMoveFx {

  // --- palette: gold/flame fist + brown earth ---
  private static final int WHITE_GOLD = 0xFFFFF1C2;  // hot white-gold core
  private static final int GOLD       = 0xFFFFC53A;  // gold highlights / edges
  private static final int ORANGE     = 0xFFFF7A1C;  // flame / streaks
  private static final int DEEP_ORANGE = 0xFFD9430E; // deep flame
  private static final int EMBER      = 0xFFFFA24A;  // sparks / embers
  private static final int EARTH      = 0xFF6B3F2A;  // brown earth
  private static final int DARK_EARTH = 0xFF2E1A10;  // shadow / underside of rock
  private static final int DUST       = 0xFF5A4030;  // dust puffs

  // --- timing ---
  private static final float FORM_END = 0.22f;       // fist fully formed by here
  private static final float DRIVE_END = 0.46f;      // drive ends; impact happens
  private static final int PILLAR_DELAY = 20;        // ticks from impact to pillars
  private static final int PILLAR_RISE = 4;          // pillar grows up in this many ticks
  private static final int PILLAR_LIFE = 16;         // total pillar lifetime in ticks
  private static final int PILLARS = 3;              // columns around the landing
  private static final int PLATES = 14;              // ground slabs around the crater
  private static final int PLATE_LIFE = 40;
  private static final int ROCK_SHARDS = 18;         // rock shards thrown out of the crater
  private static final int ROCK_LIFE = 40;
  private static final int AURA_FRAGMENTS = 26;
  private static final int FRAGMENT_LIFE = 18;       // fist fragments scattered by the blast
  private static final int TRAIL_POINTS = 9;
  private static final int KNUCKLES = 4;             // knuckles across the fist
  private static final int AURA_RIBBONS = 3;         // energy ribbons wrapping the fist
  private static final int GATHER_STRANDS = 8;
  private static final float HALF_PI = (float) (Math.PI / 2.0);

  private final Entity user;

  // --- crater plates: ground slabs heaved up around the impact ---
  private static final class Plate {
    Vec3 at;            // centre position on the ground
    Vec3 out;           // horizontal outward direction from the crater
    Vec3 lat;           // horizontal tangent (slab width)
    double r;           // slab half-extent
    int shade;
  }

  // --- rock shards flying out of the crater ---
  private static final class Rock {
    Vec3 pos;
    Vec3 vel;
    float len;
    float w;
    int age;
  }

  // --- glowing fragments of the shattered fist ---
  private static final class Fragment {
    Vec3 pos;
    Vec3 vel;
    float len;
    float w;
    int age;
    int color;
  }

  private final Deque<Vec3> trail = new ArrayDeque<>();   // fist positions during the drive
  private final List<Plate> plates = new ArrayList<>();
  private final List<Rock> rocks = new ArrayList<>();
  private final List<Fragment> fragments = new ArrayList<>();

  private final long seed;
  // random endpoints on a unit sphere for the crackle bolts around the fist
  private final Vec3[] crackleEnds = new Vec3[6];

  // --- lifecycle / phase timing ---
  private Vec3 driveFrom;     // fist position when the drive began
  private float form;         // 0..1 fist formed
  private boolean driving, struck, pillared;
  private int impactTick = -1, pillarTick = -1;
  private float impact, crater;
  private double craterY;

  MaxKnuckleFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
    super(source, target, targetFallback, scale, durationTicks);
    this.user = user;
    seed = rnd.nextLong();
    for (int i = 0; i < crackleEnds.length; i++) crackleEnds[i] = unit(rnd);
  }

  // ------------------------------------------------------------------ geometry

  private float phase() { return Math.min(1f, (float) age / duration); }

  private AABB body() {
    return user != null && !user.isRemoved() ? drawnBox(user) : new AABB(source.subtract(0.5, 1, 0.5), source.add(0.5, 0.5, 0.5));
  }

  /** Size of the fist, keyed to the attacker's frame width. */
  private float fistRadius() {
    AABB b = body();
    double w = Math.max(b.getXsize(), b.getZsize());
    return (float) Math.min(8.0, Math.max(1.6, w * 1.5));
  }

  /** Where the fist hovers while forming: high above the user, slightly behind. */
  private Vec3 apex() {
    AABB b = body();
    Vec3 c = b.getCenter();
    float r = fistRadius();
    return new Vec3(c.x, b.maxY + b.getYsize() * 1.4 + r, c.z).subtract(dir.scale(r * 0.6));
  }

  /** Where the drive ends: just above the ground point. */
  private Vec3 landing() {
    return ground().add(0, fistRadius() * 0.8, 0);
  }

  /** Fist position at time t: hovering at the apex while forming, then eased down to the landing. */
  private Vec3 fistAt(float t) {
    // The phase is clamped at 1, so when t runs past the duration the fist stays at the landing
    // point instead of overshooting it.
    float p = Math.min(1f, t / duration);
    // Until the drive has captured driveFrom, the fist keeps hovering even after FORM_END. This
    // covers frames rendered between the phase change and the tick that starts the drive.
    if (p < FORM_END || driveFrom == null) {
      Vec3 a = apex();
      // gentle hover while gathering
      return a.add(0, Math.sin(t * 0.45) * fistRadius() * 0.08, 0);
    }
    // f runs 0..1 over the drive window, and the cube makes it start slow and end fast. For
    // example, halfway through the window e = 0.125, so the fist has covered only an eighth of the
    // way down.
    float f = Math.min(1f, (p - FORM_END) / (DRIVE_END - FORM_END));
    float e = f * f * f;                               // ease-in to a hard slam
    return driveFrom.add(landing().subtract(driveFrom).scale(e));
  }

  /** Unit direction from the fist toward the landing point. */
  private Vec3 fistDown(Vec3 at) {
    Vec3 d = landing().subtract(at);
    // If the fist is already at the landing point, normalizing a near-zero vector is meaningless,
    // so straight down is used instead.
    if (d.lengthSqr() < 1e-4) return new Vec3(0, -1, 0);
    return d.normalize();
  }

  private static Vec3 unit(Random r) {
    Vec3 v = new Vec3(r.nextDouble() - 0.5, r.nextDouble() - 0.5, r.nextDouble() - 0.5);
    // A near-zero random vector cannot be normalized, so straight up is used instead. This keeps
    // the result a unit vector.
    if (v.lengthSqr() < 1e-6) return new Vec3(0, 1, 0);
    return v.normalize();
  }

  @Override
  protected void onTick() {
    float p = phase();
    AABB box = body();
    Vec3 center = box.getCenter();

    // ---- crackle jitter (re-seeded every tick until the strike) ----
    if (!struck) for (int i = 0; i < crackleEnds.length; i++) crackleEnds[i] = unit(rnd);

    // ============================== phase 1: form up ==============================
    if (p < FORM_END) {
      if (age == 1) {
        sound(center, SoundEvents.RESPAWN_ANCHOR_CHARGE, 1f, 0.55f);
        sound(center, SoundEvents.BEACON_POWER_SELECT, 0.9f, 0.5f);
        sound(center, SoundEvents.IRON_GOLEM_REPAIR, 0.7f, 0.6f);
      }
      // Form rises by 0.1 a tick and is capped at 1, so it is full after 10 ticks whatever the
      // duration. The drive branch below then forces it to 1 in any case.
      form = Math.min(1f, form + 0.1f);
      gatherSelf(1f);
      Vec3 fist = fistAt(age);
      float r = fistRadius();
      // motes drawn inward toward the fist from all around
      for (int i = 0; i < 4; i++) {
        Vec3 out = jitter(1).normalize().scale(r * (1.6 + rnd.nextDouble()));
        mote(fist.add(out), out.normalize().scale(-0.25), 8, 0.1f, rnd.nextBoolean() ? GOLD : ORANGE, DEEP_ORANGE, 0f, 0.95f);
      }
      if (age % 4 == 0) sound(fist, SoundEvents.BEACON_AMBIENT, 0.6f, 0.7f + form * 0.5f);
      traumaNear(0.04f * form, 30);
      return;
    }
    form = 1f;

    // ============================ phase 2: drive ==========================
    if (p < DRIVE_END) {
      // The drive is set up only once: driveFrom is taken from wherever the hover left the fist,
      // so the eased path starts with no jump.
      if (!driving) {
        driving = true;
        driveFrom = fistAt(age);
        // The trail is cleared so the drive ribbon starts at the fist.
        trail.clear();
        thrustSelf(0f);
        sound(driveFrom, SoundEvents.BREEZE_JUMP, 1f, 0.45f);
        sound(driveFrom, SoundEvents.BREEZE_SHOOT, 1f, 0.4f);
        sound(driveFrom, SoundEvents.RAVAGER_ROAR, 0.6f, 0.7f);
      }
      Vec3 fist = fistAt(age);
      trail.addFirst(fist);
      while (trail.size() > TRAIL_POINTS) trail.removeLast();
      float r = fistRadius();
      Vec3 back = fistDown(fist).scale(-0.2);          // sparks spew back against the drive
      for (int i = 0; i < 5; i++) {
        mote(fist.add(jitter(r * 0.8)), back.add(jitter(0.05)), 8, 0.12f, EMBER, ORANGE, 0f, 0.94f);
      }
      if (age % 2 == 0) sound(fist, SoundEvents.PHANTOM_SWOOP, 0.5f, 0.5f);
      return;
    }

    // ===================== phase 3: impact (crater + rocks + pillars) ===================
    if (!struck) {
      struck = true;
      impactTick = age;
      impact = 1f; crater = 1f;
      Vec3 g = ground();
      // The crater height is stored so rocks can be culled one block below it even if ground()
      // changes later.
      craterY = g.y;

      sound(g, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.45f);
      sound(g, SoundEvents.ANVIL_LAND, 1f, 0.45f);
      sound(g, SoundEvents.IRON_GOLEM_ATTACK, 1f, 0.55f);
      sound(g, SoundEvents.STONE_BREAK, 1f, 0.35f);
      sound(g, SoundEvents.PLAYER_ATTACK_STRONG, 1f, 0.55f);

      traumaNear(0.9f, 42);
      strikeTarget(1.6f, React.KNOCKDOWN);
      faceplantTarget(5f);
      buildCrater(g);
      throwRocks(g);
      // Fragments start from the landing point, which sits above the ground at the fist centre, so
      // they burst from where the fist was.
      shatterFist(landing());
      // initial dust + flash
      float r = fistRadius();
      for (int i = 0; i < 24; i++) {
        double a = rnd.nextDouble() * Math.PI * 2;
        Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
        puff(g.add(out.scale(r * rnd.nextDouble() * 0.8)).add(0, 0.2, 0),
          out.scale(0.12 + rnd.nextDouble() * 0.08).add(0, 0.08, 0),
          34 + rnd.nextInt(16), 0.7f, 0.09f, DUST, 0.42f);
      }
      for (int i = 0; i < 40; i++) {
        double a = rnd.nextDouble() * Math.PI * 2;
        Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
        mote(g.add(0, 0.3, 0), out.scale(0.3 + rnd.nextDouble() * 0.4).add(0, 0.15 + rnd.nextDouble() * 0.25, 0),
          18 + rnd.nextInt(14), 0.12f, rnd.nextBoolean() ? WHITE_GOLD : ORANGE, DEEP_ORANGE, 0.03f, 0.95f);
      }
    }

    // pillars rise around the crater a beat after the impact
    if (!pillared && age >= impactTick + PILLAR_DELAY) {
      pillared = true;
      pillarTick = age;
      Vec3 g = ground();
      float r = fistRadius();
      // The pillars are spread 120 degrees apart, starting 60 degrees off the facing direction, so
      // none stands straight ahead.
      double base = Math.atan2(dir.z, dir.x) + Math.PI / 3.0;   // offset from the facing direction
      for (int i = 0; i < PILLARS; i++) {
        // onFlatRing places each foot on a flat ring at 1.6 fist radii, which is outside the slabs
        // at 1.15-1.65 radii.
        pillarBase[i] = MoveFxDraw.onFlatRing(g, r * 1.6f, base + i * (Math.PI * 2 / 3.0));
      }
      sound(g, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 0.9f);
      sound(g, SoundEvents.STONE_BREAK, 1f, 0.5f);
      sound(g, SoundEvents.RAVAGER_STEP, 1f, 0.4f);
      traumaNear(0.4f, 34);
      strikeTarget(0.6f);
      stompSelf(0f);
      // jets of dust + sparks at each pillar foot
      for (Vec3 b : pillarBase) {
        for (int i = 0; i < 8; i++) {
          puff(b.add(jitter(r * 0.3)).add(0, 0.1, 0), jitter(0.04).add(0, 0.07, 0),
            24 + rnd.nextInt(10), 0.5f, 0.06f, DUST, 0.36f);
          mote(b.add(jitter(r * 0.2)), new Vec3(0, 0.35 + rnd.nextDouble() * 0.3, 0).add(jitter(0.05)),
            14 + rnd.nextInt(8), 0.1f, GOLD, ORANGE, 0.01f, 0.96f);
        }
      }
    }

    // lingering dust and embers over the crater
    if (age % 3 == 0) {
      Vec3 g = ground();
      puff(g.add(jitter(fistRadius() * 0.7)).add(0, 0.1, 0), new Vec3(0, 0.05, 0),
        26 + rnd.nextInt(12), 0.4f, 0.05f, DUST, 0.24f);
      mote(g.add(jitter(fistRadius() * 0.6)).add(0, 0.2, 0), new Vec3(0, 0.08, 0).add(jitter(0.02)),
        12, 0.07f, ORANGE, DEEP_ORANGE, -0.003f, 0.96f);
    }

    // advance + cull the debris
    advanceDebris();

    // Both values decay every tick. The flash (×0.86) falls below the 0.03 render cutoff after
    // about 23 ticks, and the rim glow (×0.965) after about 99.
    impact *= 0.86f;
    crater *= 0.965f;
  }

  // foot positions of the pillars around the crater
  private final Vec3[] pillarBase = new Vec3[PILLARS];

  // --- burst construction (called once from the strike) ---

  private void buildCrater(Vec3 g) {
    float r = fistRadius();
    for (int i = 0; i < PLATES; i++) {
      // Each slab gets an even 1/14 slice of the circle plus up to 0.25 rad of jitter, so slabs
      // never swap order. The 14 is hardcoded and matches PLATES.
      double a = i * (Math.PI * 2 / 14.0) + rnd.nextDouble() * 0.25;
      double dist = r * (1.15 + rnd.nextDouble() * 0.5);
      Plate p = new Plate();
      p.out = new Vec3(Math.cos(a), 0, Math.sin(a));
      // lat is out rotated 90 degrees in the horizontal plane, so the two form an orthonormal pair
      // for the slab corners.
      p.lat = new Vec3(-p.out.z, 0, p.out.x);
      p.at = g.add(p.out.scale(dist));
      p.r = r * (0.28 + rnd.nextDouble() * 0.14);
      p.shade = FxGeometry.lerpColor(DARK_EARTH, EARTH, rnd.nextFloat());
      plates.add(p);
    }
  }

  // rock shards hurled up and out of the crater
  private void throwRocks(Vec3 g) {
    float r = fistRadius();
    for (int i = 0; i < ROCK_SHARDS; i++) {
      double a = rnd.nextDouble() * Math.PI * 2;
      Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
      Rock k = new Rock();
      k.pos = g.add(out.scale(r * (0.3 + rnd.nextDouble() * 0.6))).add(0, 0.3, 0);
      k.vel = out.scale(0.18 + rnd.nextDouble() * 0.3).add(0, 0.42 + rnd.nextDouble() * 0.35, 0);
      k.len = (float) (r * (0.25 + rnd.nextDouble() * 0.3));
      k.w = (float) (r * (0.08 + rnd.nextDouble() * 0.08));
      rocks.add(k);
    }
  }

  // glowing fragments burst from the fist on impact
  private void shatterFist(Vec3 at) {
    float r = fistRadius();
    for (int i = 0; i < AURA_FRAGMENTS; i++) {
      Vec3 d = jitter(1).normalize();
      // Downward directions are mirrored up and squashed to 40%, so no fragment heads into the
      // ground.
      if (d.y < 0) d = d.multiply(1, -0.4, 1);          // flip downward ones to spew up
      Fragment f = new Fragment();
      f.pos = at.add(d.scale(r * 0.6));
      f.vel = d.scale(0.35 + rnd.nextDouble() * 0.4).add(0, 0.15, 0);
      f.len = (float) (r * (0.3 + rnd.nextDouble() * 0.4));
      f.w = (float) (r * (0.08 + rnd.nextDouble() * 0.08));
      f.color = rnd.nextBoolean() ? ORANGE : GOLD;
      fragments.add(f);
    }
  }

  private void advanceDebris() {
    Iterator<Rock> rockIt = rocks.iterator();
    while (rockIt.hasNext()) {
      Rock k = rockIt.next();
      k.vel = k.vel.add(0, -0.045, 0);
      k.pos = k.pos.add(k.vel);
      // A rock is dropped after ROCK_LIFE ticks or once it falls 1 block below the crater,
      // whichever comes first.
      if (++k.age > ROCK_LIFE || k.pos.y < craterY - 1.0) rockIt.remove();
    }
    Iterator<Fragment> fragmentIt = fragments.iterator();
    while (fragmentIt.hasNext()) {
      Fragment f = fragmentIt.next();
      // Gravity is applied first and then 7% drag, so fragments slow and float rather than arc
      // like the rocks.
      f.vel = f.vel.add(0, -0.02, 0).scale(0.93);
      f.pos = f.pos.add(f.vel);
      // The fragment is removed once age reaches FRAGMENT_LIFE. This keeps the render fade 1 -
      // age/FRAGMENT_LIFE above zero.
      if (++f.age >= FRAGMENT_LIFE) fragmentIt.remove();
    }
  }

  // ================================ bright render ================================

  @Override
  protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    float r = fistRadius();

    // ---- the fist, forming / driving ----
    if (!struck && form > 0.03f && !dying) {
      Vec3 c = fistAt(t);
      // grow = 1-(1-form)^2 is an ease-out. For example, at form 0.5 the fist is already at 75%
      // size.
      float grow = 1f - (1f - form) * (1f - form);    // ease-out gather
      float alpha = (0.4f + 0.6f * form) * fade;
      drawFist(buffer, cam, camLeft, camUp, c, fistDown(c), r * grow, alpha, t);

      // gathering strands closing in on the fist - while forming only
      if (!driving) {
        for (int i = 0; i < GATHER_STRANDS; i++) {
          double a = i * Math.PI * 2 / GATHER_STRANDS + t * 0.05;
          double lift = Math.sin(a * 3 + t * 0.1) * 0.5;
          Vec3 d = new Vec3(Math.cos(a), lift, Math.sin(a)).normalize();
          // The strand length falls from 4 radii at form 0 to 1.4 radii at full form. The near end
          // stays at 1.1 radii.
          Vec3 far = c.add(d.scale(r * (1.4 + 2.6 * (1f - form))));  // strands shorten as the form completes
          Vec3 near = c.add(d.scale(r * 1.1));
          FxGeometry.segment(buffer, cam, camLeft, camUp, far, near, r * 0.1f, ORANGE, 0.45f * fade);
          FxGeometry.segment(buffer, cam, camLeft, camUp, far, near, r * 0.04f, WHITE_GOLD, 0.7f * fade);
        }
      }

      // trail behind the fist during the drive
      if (driving && trail.size() >= 2) {
        // The current interpolated position goes first, ahead of the tick-sampled trail, so the
        // ribbon stays attached to the fist between ticks.
        Vec3[] pts = new Vec3[trail.size() + 1];
        pts[0] = c;
        int i = 1; for (Vec3 pt : trail) pts[i++] = pt;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, r * 1.4f, r * 0.2f, ORANGE, DEEP_ORANGE, 0.55f * fade, 0f);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, r * 0.6f, r * 0.05f, WHITE_GOLD, GOLD, 0.7f * fade, 0f);
      }
    }

    // ---- impact flash wave ----
    if (impact > 0.03f) {
      Vec3 g = ground();
      Vec3 up = new Vec3(0, 1, 0);
      FxGeometry.disc(buffer, cam, g.add(0, 0.08, 0), up, r * (0.8f + (1f - impact) * 3.2f), 28, WHITE_GOLD, ORANGE, 0.7f * impact * fade, 0f);
      FxGeometry.ring(buffer, cam, g.x, g.y + 0.06, g.z, r * (1f + (1f - impact) * 4f), r * 0.35f, ORANGE, 0.6f * impact * fade, 32);
      FxGeometry.ring(buffer, cam, g.x, g.y + 0.06, g.z, r * (0.5f + (1f - impact) * 2.2f), r * 0.25f, WHITE_GOLD, 0.6f * impact * fade, 28);
      // camera-facing shockwave at the landing point
      MoveFxDraw.camRing(buffer, cam, camLeft, camUp, landing(), r * (0.5f + (1f - impact) * 3f), r * 0.2f, GOLD, 0.5f * impact * fade, 30);
    }

    // ---- glowing crater rim and heat haze ----
    if (crater > 0.03f) {
      Vec3 g = ground();
      FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z, r * 1.25f, r * 0.5f, DEEP_ORANGE, 0.45f * crater * fade, 32);
      FxGeometry.puff(buffer, cam, camLeft, camUp, g.x, g.y + 0.3, g.z, r * 0.9f * crater, ORANGE, DEEP_ORANGE, 0.30f * crater * fade, 12);
    }

    // ---- fist fragments scattered by the blast ----
    for (Fragment f : fragments) {
      float life = 1f - (float) f.age / FRAGMENT_LIFE;
      Vec3 along = f.vel.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : f.vel.normalize();
      FxGeometry.shard(buffer, cam, f.pos, f.pos.add(along.scale(f.len)), f.w, f.color, WHITE_GOLD, 0.85f * life * fade);
    }

    // ---- the pillars around the crater ----
    if (pillared) {
      // Both values use the partial tick t, so the pillar rise is smooth between ticks. Life can
      // be negative on the frame before pillarTick, which is why it is checked for >= 0 below.
      float since = t - pillarTick;
      float rise = Math.min(1f, since / PILLAR_RISE);
      float life = since / PILLAR_LIFE;
      if (life >= 0f && life < 1f) {
        float alpha = (1f - life * life) * fade;
        // The height eases out, 1-(1-rise)^2, up to 1.3 times the user's box height.
        float h = (float) body().getYsize() * 1.3f * (1f - (1f - rise) * (1f - rise));  // rise fast, then slow
        Vec3 up = new Vec3(0, 1, 0);
        for (Vec3 b : pillarBase) {
          // A null foot is skipped, because pillarBase is filled only when the pillars trigger.
          if (b == null) continue;
          Vec3 top = b.add(0, h, 0);
          // the pillar body with a bright inner core
          FxGeometry.cylinder(buffer, cam, b, top, r * 0.35f, r * 0.22f, 12, ORANGE, WHITE_GOLD, 0.85f * alpha, 0.25f * alpha);
          FxGeometry.cylinder(buffer, cam, b, top, r * 0.18f, r * 0.1f, 8, WHITE_GOLD, WHITE_GOLD, 0.95f * alpha, 0.4f * alpha);
          // a spike at the summit
          FxGeometry.shard(buffer, cam, top.subtract(0, h * 0.1, 0), top.add(0, h * 0.35, 0), r * 0.2f, GOLD, WHITE_GOLD, 0.8f * alpha);
          // a bright cap ring at the top
          MoveFxDraw.camRing(buffer, cam, camLeft, camUp, top, r * 0.45f, r * 0.12f, WHITE_GOLD, 0.8f * alpha, 20);
          // glowing dome at the very tip
          FxGeometry.sphereBand(buffer, cam, top, up, r * 0.28f, -HALF_PI, HALF_PI, 4, 10, WHITE_GOLD, GOLD, 0.85f * alpha, 0.5f * alpha);
          // widening ring at the pillar foot
          FxGeometry.ring(buffer, cam, b.x, b.y + 0.05, b.z, r * (0.4f + life * 0.8f), r * 0.16f, ORANGE, 0.6f * alpha, 20);
        }
      }
    }
  }

  /** Draws the fist: forearm shaft, palm core, knuckles + thumb, wrapping ribbons and crackle bolts. */
  private void drawFist(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                        Vec3 c, Vec3 down, float r, float alpha, float t) {
    // The basis is u across the knuckles (perpendicular to the descent and the facing), and v
    // toward the thumb. If the descent is parallel to dir, a fixed axis is used instead.
    Vec3 u = down.cross(dir);
    u = u.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : u.normalize();
    Vec3 v = down.cross(u).normalize();

    // forearm shaft trailing behind the fist
    Vec3 wristA = c.subtract(down.scale(r * 0.45)), wristB = c.subtract(down.scale(r * 2.2));
    FxGeometry.cylinder(buffer, cam, wristA, wristB, r * 0.72f, r * 0.55f, 14, ORANGE, DEEP_ORANGE, 0.55f * alpha, 0.05f * alpha);
    FxGeometry.sphereBand(buffer, cam, c, down, r * 0.88f, -HALF_PI, HALF_PI, 7, 16, DEEP_ORANGE, ORANGE, 0.42f * alpha, 0.55f * alpha);

    // hot white-gold core
    FxGeometry.sphereBand(buffer, cam, c, down, r * 0.5f, -HALF_PI, HALF_PI, 5, 12, GOLD, WHITE_GOLD, 0.8f * alpha, 0.95f * alpha);
    FxGeometry.puff(buffer, cam, camLeft, camUp, c.x, c.y, c.z, r * 0.7f, WHITE_GOLD, GOLD, 0.35f * alpha, 12);

    // knuckles in a row across the leading face
    for (int k = 0; k < KNUCKLES; k++) {
      double off = (k - (KNUCKLES - 1) / 2.0) * r * 0.46;
      // The lead is largest for the middle knuckles. With 4 knuckles, offsets are ±0.5 and ±1.5
      // steps, giving leads of 0.74r and 0.66r.
      double lead = r * (0.78 - Math.abs(k - (KNUCKLES - 1) / 2.0) * 0.08);   // outer knuckles sit further back
      Vec3 kc = c.add(u.scale(off)).add(down.scale(lead));
      FxGeometry.sphereBand(buffer, cam, kc, down, r * 0.36f, -HALF_PI, HALF_PI, 5, 10, ORANGE, WHITE_GOLD, 0.7f * alpha, 0.95f * alpha);
    }

    // thumb set to the side
    Vec3 thumb = c.add(v.scale(r * 0.62)).add(down.scale(r * 0.3));
    FxGeometry.sphereBand(buffer, cam, thumb, down, r * 0.3f, -HALF_PI, HALF_PI, 5, 10, ORANGE, WHITE_GOLD, 0.7f * alpha, 0.95f * alpha);
    FxGeometry.cylinder(buffer, cam, thumb, c.add(v.scale(r * 0.3)), r * 0.26f, r * 0.2f, 10, ORANGE, DEEP_ORANGE, 0.65f * alpha, 0.35f * alpha);

    // wrap ribbons: energy bands circling the fist, alternating spin direction
    for (int i = 0; i < AURA_RIBBONS; i++) {
      Vec3[] pts = new Vec3[15];
      double spin = t * 0.28 * (i % 2 == 0 ? 1 : -1) + i * 2.1;
      double tilt = 0.35 + i * 0.25;
      for (int j = 0; j < pts.length; j++) {
        // There are 15 points over 14 steps of 2π/14, so the last point repeats the first and the
        // band closes.
        double a = spin + j * (Math.PI * 2 / (pts.length - 1));
        double rr = r * 1.3;
        pts[j] = c.add(u.scale(Math.cos(a) * rr)).add(v.scale(Math.sin(a) * rr))
          .add(down.scale(Math.sin(a * 2 + i) * r * tilt));
      }
      FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, r * 0.22f, r * 0.05f, i == 1 ? WHITE_GOLD : ORANGE, GOLD, 0.7f * alpha, 0.1f * alpha);
    }

    // crackle bolts flashing across the fist
    for (int i = 0; i < 3; i++) {
      Vec3 a = c.add(crackleEnds[i * 2].scale(r * 0.9));
      Vec3 b = c.add(crackleEnds[i * 2 + 1].scale(r * 0.9));
      // The bolt seed changes with age and bolt index, so each bolt flickers per tick but stays
      // the same across frames within a tick.
      FxGeometry.bolt(buffer, cam, camLeft, camUp, a, b, seed + age * 7L + i, r * 0.08f, GOLD, 0.6f * alpha, 5);
    }
  }

  // ================================ dark / underside ================================

  @Override
  protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    // ground slabs heaved up around the crater, inner edge lifted
    if (struck && !plates.isEmpty()) {
      float life = (t - impactTick) / (float) PLATE_LIFE;
      if (life >= 0f && life < 1f) {
        // The heave rises linearly over the first 12% of the plate life, then falls back to zero.
        // The sqrt makes the slabs stay lifted longer before settling.
        float heave = life < 0.12f ? life / 0.12f : Math.max(0f, 1f - (life - 0.12f) / 0.88f);
        heave = (float) Math.sqrt(heave);
        float alpha = 0.96f * fade;
        double lift = fistRadius() * 0.6 * heave;
        for (Plate p : plates) {
          // Only the inner edge (toward the crater) is lifted, which tilts each slab outward. The
          // 0.04 offset keeps the faces above the ground so they do not z-fight.
          Vec3 in0 = p.at.subtract(p.out.scale(p.r)).subtract(p.lat.scale(p.r)).add(0, 0.04 + lift, 0);
          Vec3 in1 = p.at.subtract(p.out.scale(p.r)).add(p.lat.scale(p.r)).add(0, 0.04 + lift, 0);
          Vec3 out1 = p.at.add(p.out.scale(p.r)).add(p.lat.scale(p.r)).add(0, 0.04, 0);
          Vec3 out0 = p.at.add(p.out.scale(p.r)).subtract(p.lat.scale(p.r)).add(0, 0.04, 0);
          // top face + dark inner edge strip down to the ground
          FxGeometry.quadFace(fog, cam, in0.x, in0.y, in0.z, in1.x, in1.y, in1.z, out1.x, out1.y, out1.z, out0.x, out0.y, out0.z, p.shade, alpha);
          // This fills the wall from the lifted inner edge down to the slab's ground height, so
          // the raised slab does not show a gap underneath.
          FxGeometry.quadFace(fog, cam, in0.x, in0.y, in0.z, in1.x, in1.y, in1.z, in1.x, p.at.y, in1.z, in0.x, p.at.y, in0.z, DARK_EARTH, alpha);
        }
      }
    }
    // rock shards in free flight
    for (Rock k : rocks) {
      Vec3 along = k.vel.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : k.vel.normalize();
      FxGeometry.shard(fog, cam, k.pos, k.pos.add(along.scale(k.len)), k.w, EARTH, DARK_EARTH, 0.95f * fade);
    }
  }
}
