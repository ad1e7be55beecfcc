package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Scratch: a bare-hand claw rake in two tempi.
 *
 * <p><b>Tempo 1, the drag.</b> The user punches with a bare hand, then drags that hand forward:
 * a hot streak of amber motes trails the fingertips until the rake tick.</p>
 *
 * <p><b>Tempo 2, the rake.</b> Four parallel furrows are torn across the victim around the impact
 * point, each appearing a little after the previous one and cooling from a hot core to a dark
 * trench. The target is struck with a spin reaction, a spray of sparks and dust flies off the
 * claws, and a grounded victim gets a gravel scuff on the floor beneath them.</p>
 *
 * <p>All sizes scale off the measured attacker and victim boxes.</p>
 */
final class ScratchFx extends AbstractMoveFx {

  // ── Palette (this move's own) ─────────────────────────────────────────────────────────────
  private static final int CUT = 0xFFFFFFFF;           // the bright slash + nail line
  private static final int AMBER = 0xFFFFC578;         // hand sparks + hot gouge core
  private static final int AMBER_DEEP = 0xFFCE7822;    // embers dripping from the furrows
  private static final int HIDE = 0xFF5C5145;          // the cooled trench edge
  private static final int HIDE_DARK = 0xFF2A2420;     // the scar's charred bed + dust
  private static final int SCUFF = 0xFF4C443C;         // gravel kicked where the rake meets the floor

  /** Tick count the beat grid below is authored against; beats are rescaled to the real duration. */
  private static final int NOMINAL = 36;
  /** Nominal end of the bare-hand opening. */
  private static final int BARE_END = 9;
  /** Nominal tick the rake lands. */
  private static final int RAKE_NOMINAL = 18;
  /** Nominal end of the ember drip after the rake. */
  private static final int COOL_NOMINAL = 28;

  /** Bounds for the rake tick, as fractions of the duration. */
  private static final float CONTACT_MIN = 0.46f;
  private static final float CONTACT_MAX = 0.62f;
  /** Normalised time at which the punch gesture lands; used to size the gesture so it lands on the rake. */
  private static final float PUNCH_CONTACT = 0.46f;
  /** Ticks the punch contact is placed ahead of the rake. */
  private static final int LEAD = 1;
  /** How many parallel furrows the rake tears, side by side. */
  private static final int FURROWS = 4;
  /** Angle off the aim that the stroke direction is turned by. */
  private static final double RAKE_SLANT = 0.55;

  // ── Per-furrow shaping ────────────────────────────────────────────────────────────────────
  /** Relative half-length of each furrow. */
  private static final float[] FURROW_LENGTH = { 0.72f, 1.0f, 0.94f, 0.66f };
  /** Ticks over which a fresh furrow's hot glow fades. */
  private static final float HOT_TICKS = 5f;
  /** Delay in ticks between one furrow appearing and the next. */
  private static final float COOL_STAGGER = 2.2f;
  /** Points each dark trench ribbon is built from. */
  private static final int FURROW_POINTS = 5;

  // ── Crack (at the rake) ───────────────────────────────────────────────────────────────────
  /** Lifetime of the ring burst at the rake. */
  private static final float CRACK_TICKS = 9f;
  private static final double CRACK_SPAN = 0.85;
  private static final int CRACK_SIDES = 12;

  private static final double FLOOR_LIFT = 0.05;
  private static final Vec3 UP = new Vec3(0, 1, 0);

  private record Furrow(Vec3 aOff, Vec3 bOff, float width, int order) {}

  /** The attacker; the drag streak and punch gesture follow its body. */
  private final Entity user;

  private final List<Furrow> furrows = new ArrayList<>();

  // Scheduled beats, fixed at construction.
  private final int bareEnd;        // end of the bare-hand opening
  private final int rakeTick;       // the rake lands: furrows + spray
  private final int coolEnd;        // end of the furrow ember drip
  private final float furrowLife;   // how long each furrow stays visible
  private final float scuffLife;    // how long the floor scuff stays visible

  // Rendered state.
  private float heat;                   // drag streak intensity
  private boolean bared;                // the bare-hand opening has played
  private boolean dragging;             // the drag has started (its sound has played)
  private boolean raked;                // the rake has landed
  private int rakeAt = -1;              // tick the rake landed (-1 until then)
  private Vec3 rakeAxis = new Vec3(1, 0, 0); // the aim direction at the rake
  private Vec3 rakeAlong = new Vec3(0, 1, 0);// the stroke direction of the furrows
  private Vec3 scuffAt;                 // floor point under a grounded victim, or null

  // Measured geometry, recomputed each tick so the effect tracks the bodies while moving.
  private double markHalf;
  private double reachNow;
  private AABB bodyNow;

  ScratchFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
    super(source, target, targetFallback, scale, durationTicks);
    this.user = user;
    contactMove();
    // The clamp bounds win over the nominal beat. With duration 36 the nominal beat is 18, and the
    // bounds are round(16.56)=17 and round(22.32)=22, so the rake lands on tick 18. With duration
    // 20, beat(18) is 10 and the lower bound round(9.2)=9 sits under it, so the rake lands on tick
    // 10.
    this.rakeTick = Math.max(Math.round(duration * CONTACT_MIN),
            Math.min(Math.round(duration * CONTACT_MAX), beat(RAKE_NOMINAL)));
    // bareEnd is kept at least 2 ticks before the rake so the drag window (bareEnd, rakeTick) is
    // never empty. On very short durations, where rakeTick - 2 falls under 2, the floor of 2 wins
    // instead.
    this.bareEnd = Math.max(2, Math.min(rakeTick - 2, beat(BARE_END)));
    // The ember drip runs at least 6 ticks past the rake, but the duration - 2 cap wins whenever
    // the two conflict, so on short moves coolEnd can land before rakeTick + 6.
    this.coolEnd = Math.min(duration - 2, Math.max(rakeTick + 6, beat(COOL_NOMINAL)));
    // Furrows last for what is left after the rake and the stagger of the last furrow, at least 8 ticks.
    this.furrowLife = Math.max(8f, duration - rakeTick - (FURROWS - 1) * COOL_STAGGER);
    this.scuffLife = Math.max(8f, duration - rakeTick);
  }

  // ── Beat math ─────────────────────────────────────────────────────────────────────────────
  private int beat(int t) {
    // This rescales a nominal tick to the real duration. For example, t=9 with duration 20 gives
    // round(5.0)=5. The result is at least 1, so no beat ever falls on tick 0.
    return Math.max(1, Math.round(t * duration / (float) NOMINAL));
  }

  private static float clamp01(float v) {
    return v < 0f ? 0f : (v > 1f ? 1f : v);
  }

  private int targetId() {
    Entity t = targetEntity();
    return t == null ? -1 : t.getId();
  }

  // ── Geometry probes ───────────────────────────────────────────────────────────────────────
  private AABB hitbox() {
    // Without a live user, fall back to a small box around the source.
    return (user != null && !user.isRemoved()) ? drawnBox(user)
            : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
  }

  private AABB measureBody() {
    AABB posed = posedUserBox();
    return posed != null ? posed : hitbox();
  }

  private AABB body() {
    return bodyNow != null ? bodyNow : measureBody();
  }

  /** The attacker's longest box side — the move's size reference (1.0 for a degenerate box). */
  private double measureReach() {
    AABB b = body();
    double len = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    return len > 0.001 ? len : 1.0;
  }

  private double reach() {
    return reachNow > 0 ? reachNow : measureReach();
  }

  private double victimSpan() {
    // On a miss the posed box is skipped and the plain targetBox is measured instead.
    AABB v = missed ? null : posedTargetBox();
    if (v == null) {
      v = targetBox;
    }
    return Math.max(v.getYsize(), Math.max(v.getXsize(), v.getZsize()));
  }

  /** Half-length of a furrow: the smaller of a fraction of the attacker's reach and of the victim's span. */
  private double furrowHalf() {
    double span = reach();
    // The furrow length is capped by whichever body is smaller, so the marks stay inside a small
    // victim and don't shrink away to nothing on a small attacker.
    return 0.5 * Math.min(span * 0.42, victimSpan() * 0.55);
  }

  /** The fingertips the drag streak trails from: the main hand, guided from a point ahead of the chest. */
  private Vec3 lead() {
    AABB b = body();
    Vec3 chest = b.getCenter()
            .add(dir.scale(b.getXsize() * 0.44))
            .add(0, b.getYsize() * 0.06, 0);
    return mainHand(chest);
  }

  /** Whether the victim is close enough to the surface below to count as standing on it. */
  private boolean targetGrounded() {
    double ground = surfaceUnder(targetCenter.x, targetCenter.z, targetBox.minY);
    // Tolerance is the larger of half a block and 35% of the victim's height. Taller victims may
    // therefore float higher and still count as standing.
    return (targetBox.minY - ground) <= Math.max(0.5, targetBox.getYsize() * 0.35);
  }

  // ── Simulation ────────────────────────────────────────────────────────────────────────────
  @Override
  protected void onTick() {
    // These are measured once per tick before any act runs, so body() and reach() return the
    // cached values instead of re-measuring on every call.
    bodyNow = measureBody();
    reachNow = measureReach();

    // The opening is keyed to age 1 exactly. If the tick counter ever skips 1, the opening and the
    // punch gesture never happen, and renderCore draws nothing because bared stays false.
    if (age == 1) {
      bareAct();
    }

    // ── Tempo 1: the opening, then the drag ─────────────────────────────────────────────────
    if (age > 1 && age <= bareEnd) {
      // The step is 0.6/bareEnd, so heat reaches its 0.6 cap by the end of the opening. The drag
      // then climbs it further toward 1.0.
      heat = Math.min(0.6f, heat + (0.6f / Math.max(2, bareEnd)));
      if (age % 2 == 0) {
        mote(onCasterBody(), dir.scale(0.045).add(jitter(0.015)),
                10, 0.03f * scale, AMBER, CUT, 0.01f, 0.94f);
      }
    }
    if (age > bareEnd && age < rakeTick) {
      dragAct();
    }

    // ── Tempo 2: the rake, then the embers ──────────────────────────────────────────────────
    if (age >= rakeTick && !raked) {
      rakeAct();
    }
    // This starts the tick after the rake, so the embers never share a tick with the spray.
    if (raked && age > rakeTick) {
      coolAct();
    }
  }

  private void bareAct() {
    bared = true;
    heat = 0.1f;
    sound(hitbox().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, 1.5f);
    // Size the punch gesture so its contact lands just before the rake tick.
    if (user != null) {
      // The gesture length is chosen so its contact fraction lands LEAD ticks before the rake.
      // With rakeTick 18 this gives round(17/0.46)=37 ticks, and 0.46*37 ≈ 17.
      RigGestures.punch(user.getId(), 1, Math.round((rakeTick - LEAD) / PUNCH_CONTACT), targetId());
    }
  }

  private void dragAct() {
    // Over the drag window, heat gains 0.5 in total, so it ends near 1.0 after the opening's 0.6,
    // and the 1.0 cap holds it there.
    heat = Math.min(1.0f, heat + (0.5f / Math.max(2, rakeTick - bareEnd)));
    // The dragging flag makes the drag sound play only on the first drag tick.
    if (!dragging) {
      dragging = true;
      sound(hitbox().getCenter(), SoundEvents.MACE_SMASH_AIR, 0.55f, 1.55f);
    }
    Vec3 edge = lead();
    // Sparks trailing behind the fingertips.
    for (int i = 0; i < 2; i++) {
      Vec3 trail = edge.subtract(dir.scale(reach() * (0.04 + rnd.nextDouble() * 0.1)))
              .add(jitter(reach() * 0.04));
      mote(trail, dir.scale(-0.06).add(jitter(0.018)),
              7, 0.035f * scale, AMBER, CUT, 0.006f, 0.94f);
    }
  }

  private void rakeAct() {
    raked = true;
    rakeAt = age;
    // Zeroing heat hides the drag streak, which drawDrag also skips once raked is set.
    heat = 0f;

    // Stroke direction of the furrows, and the direction they are spaced along.
    rakeAxis = dir;
    rakeAlong = aroundAim(RAKE_SLANT);
    Vec3 across = aroundAim(Math.PI / 2 + RAKE_SLANT);
    // Only a grounded, hit victim gets a scuff. A miss or an airborne victim leaves it null, which
    // drawScuff treats as nothing to draw.
    if (missed) {
      scuffAt = null;
    } else if (targetGrounded()) {
      scuffAt = groundAt(targetCenter.x, targetCenter.z);
    } else {
      scuffAt = null;
    }

    double half = furrowHalf();
    markHalf = half;
    // Adjacent furrows sit 0.3 half-lengths apart, so the outer pair at ±1.5 spans 0.9
    // half-lengths across the stroke.
    double gapSpan = half * 0.3;
    // Furrows are stored as offsets from the target centre so they follow the victim.
    furrows.clear();
    if (!missed) {
      for (int i = 0; i < FURROWS; i++) {
        double lateral = i - (FURROWS - 1) / 2.0;          // −1.5, −0.5, +0.5, +1.5
        Vec3 mid = impactPoint.add(across.scale(gapSpan * lateral));
        double run = half * FURROW_LENGTH[i];
        // The ends are stored relative to targetCenter, so when the victim moves, re-adding
        // targetCenter at render time carries the marks with it.
        Furrow fr = new Furrow(
                mid.subtract(rakeAlong.scale(run)).subtract(targetCenter),
                mid.add(rakeAlong.scale(run)).subtract(targetCenter),
                (float) (half * (0.10 + 0.04 * (i % 2))),
                i);
        furrows.add(fr);
      }
    }

    // The strike, trauma and sounds still run on a miss. Only the furrows and scuff depend on a
    // hit.
    strikeTarget(0.85f, React.SPIN);
    traumaNear(0.34f, 26);
    Vec3 at = impactPoint;
    sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.9f, 1.25f);
    sound(at, SoundEvents.WOOL_BREAK, 0.55f, 0.85f);
    sound(at, SoundEvents.GRINDSTONE_USE, 0.45f, 1.7f);

    // Sparks sprayed along the stroke, either way.
    for (int i = 0; i < 20; i++) {
      // Each spark goes either way along the stroke, tilted back toward the attacker by 0.35 of
      // the aim, then is normalised before its speed is applied.
      Vec3 spray = rakeAlong.scale(rnd.nextBoolean() ? 1.0 : -1.0).add(rakeAxis.scale(-0.35))
              .add(jitter(0.28)).normalize();
      mote(at.add(rakeAlong.scale((rnd.nextDouble() - 0.5) * 2.0 * half)).add(jitter(half * 0.2)),
              spray.scale(0.12 + rnd.nextDouble() * 0.22).add(0, 0.08, 0),
              16 + rnd.nextInt(10), 0.05f * scale, rnd.nextBoolean() ? CUT : AMBER, AMBER_DEEP, 0.026f, 0.94f);
    }

    // Dust off the claws, plus the ground kick on a grounded rake.
    for (int i = 0; i < 7; i++) {
      puff(at.add(jitter(half * 0.6)),
              rakeAxis.scale(-0.04).add(jitter(0.02)).add(0, 0.02, 0),
              20 + rnd.nextInt(10), 0.2f, 0.032f,
              HIDE_DARK, 0.28f, 0.0016f, 0.94f);
    }
    if (scuffAt != null) {
      sound(scuffAt, SoundEvents.GRAVEL_HIT, 0.3f, 1.1f);
      for (int i = 0; i < 7; i++) {
        double ang = rnd.nextDouble() * Math.PI * 2.0;
        Vec3 lat = new Vec3(Math.cos(ang), 0, Math.sin(ang));
        Vec3 sb = scuffAt.add(lat.scale(reach() * (0.14 + rnd.nextDouble() * 0.3)));
        // Each dust puff is snapped to the surface at its own spot, so uneven floor doesn't leave
        // puffs floating or buried.
        Vec3 gp = groundAt(sb.x, sb.z);
        puff(gp.add(0, 0.05, 0).add(jitter(0.1)),
                lat.scale(0.045 + rnd.nextDouble() * 0.035).add(0, 0.026, 0),
                20 + rnd.nextInt(10), 0.2f, 0.032f,
                SCUFF, 0.24f, 0.0018f, 0.94f);
      }
    }
  }

  private void coolAct() {
    if (age <= coolEnd) {
      // Embers dripping from a random point on a random furrow.
      if (age % 3 == 0 && !furrows.isEmpty()) {
        Furrow fr = furrows.get(rnd.nextInt(furrows.size()));
        Vec3 onBody = targetCenter.add(fr.aOff()).lerp(targetCenter.add(fr.bOff()), rnd.nextDouble());
        mote(onBody.add(jitter(reach() * 0.025)), new Vec3(0, -0.022, 0).add(jitter(0.012)),
                16, 0.03f * scale, AMBER_DEEP, HIDE, 0.018f, 0.95f);
      }
    } else if (age % 4 == 0) {
      // A sparser drip from the body afterwards.
      mote(onTargetBody(), new Vec3(0, -0.018, 0).add(jitter(0.012)),
              18, 0.026f * scale, AMBER_DEEP, HIDE, 0.016f, 0.96f);
    }
  }

  @Override
  protected void onMissed() {
    // A miss clears the marks, which also stops drawCrack, drawFurrows, drawTrenches and drawScuff
    // from drawing.
    furrows.clear();
    scuffAt = null;
  }

  // ── Furrow fade ───────────────────────────────────────────────────────────────────────────
  /** Age of a furrow since it appeared; negative before its staggered start. */
  private float furrowAge(Furrow f, float t) {
    // Each furrow starts order*2.2 ticks after the rake: furrow 3 starts 6.6 ticks late. t is the
    // partial-tick render time, so the stagger fades in smoothly.
    return (t - rakeAt) - f.order() * COOL_STAGGER;
  }

  @Override
  protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    if (fade <= 0.03f) {
      return;
    }
    if (!bared) {
      return; // before the opening there is nothing to draw yet
    }

    // Tempo 1 — the drag streak.
    drawDrag(buffer, cam, camLeft, camUp);

    // The crack at the rake.
    drawCrack(buffer, cam, t);

    // Tempo 2 — the furrows, fading as they cool.
    drawFurrows(buffer, cam, camLeft, camUp, t);
  }

  /** The hot streak during the drag, gone once the rake lands. */
  private void drawDrag(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
    if (heat <= 0.05f || raked || dying) {
      return;
    }
    double len = reach();
    float a = heat * fade;
    float w = (float) (len * 0.042);
    // Try one side first, the other if that one draws nothing.
    if (!edgeFlow(buffer, cam, camLeft, camUp, +1, 220, w, AMBER, CUT, 0.85f * a)) edgeFlow(buffer, cam, camLeft, camUp, -1, 220, w, AMBER, CUT, 0.85f * a);
  }

  /** The ring burst at the rake: a wide amber arc and a thin bright one, widening and fading. */
  private void drawCrack(VertexConsumer buffer, Vec3 cam, float t) {
    if (!raked || rakeAt < 0 || missed || furrows.isEmpty()) {
      return;
    }
    float age = t - rakeAt;
    if (age < 0f || age >= CRACK_TICKS) {
      return;
    }
    float k = age / CRACK_TICKS;
    float a = (1f - k) * fade;
    double r = markHalf;
    // The ring is pulled back along the aim by a tenth of the half-length, matching the furrow
    // lift, so the burst sits on the marks and not inside the victim.
    Vec3 ringAt = impactPoint.subtract(rakeAxis.scale(r * 0.1));
    FxGeometry.ringArcDir(buffer, cam, ringAt.x, ringAt.y, ringAt.z, rakeAxis,
            (float) (r * (0.9 + 1.3 * k)), (float) (r * 0.16 * (1f - k) + 0.01),
            -0.29999999999999993, 1.4, AMBER, 0.45f * a, CRACK_SIDES);
    FxGeometry.ringArcDir(buffer, cam, ringAt.x, ringAt.y, ringAt.z, rakeAxis,
            (float) (r * (0.9 + 1.3 * k)), (float) (r * 0.05 * (1f - k) + 0.006),
            0.040000000000000036, 1.06, CUT, 0.55f * a, CRACK_SIDES);
  }

  /** The hot furrows: two shards from the middle to each end plus a bright line, fading as they cool. */
  private void drawFurrows(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    if (furrows.isEmpty() || rakeAt < 0) {
      return;
    }
    double r = markHalf;
    // Pull the furrows slightly back toward the attacker.
    Vec3 lift = rakeAxis.scale(-r * 0.1);
    for (Furrow f : furrows) {
      float age = furrowAge(f, t);
      if (age < 0f || age >= furrowLife) {
        continue;
      }
      float k = clamp01(age / furrowLife);
      // Heat drops from 1 to 0 over the first 5 ticks of each furrow. This shrinks the width to
      // 70% and dims the bright line down to its 0.35 floor.
      float heat = clamp01(1f - age / HOT_TICKS);
      // Quadratic: stays strong, then softens toward the end.
      float a = (1f - k * k) * fade;
      Vec3 fromG = targetCenter.add(f.aOff()).add(lift);
      Vec3 toG = targetCenter.add(f.bOff()).add(lift);
      Vec3 mid = fromG.lerp(toG, 0.5);
      float w = f.width() * (0.7f + 0.3f * heat);
      FxGeometry.shard(buffer, cam, mid, fromG, w, AMBER_DEEP, AMBER, 0.55f * a);
      FxGeometry.shard(buffer, cam, mid, toG, w, AMBER_DEEP, AMBER, 0.55f * a);
      FxGeometry.segment(buffer, cam, camLeft, camUp, fromG, toG, w * 0.45f, CUT, (0.35f + 0.55f * heat) * a);
    }
  }

  // ── Dark pass: trenches and floor scuff ─────────────────────────────────────────────────
  @Override
  protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    if (fade <= 0.03f) {
      return;
    }
    drawTrenches(fog, cam, camLeft, camUp, t);
    drawScuff(fog, cam, t);
  }

  /** The dark trench under each furrow: a slightly wobbling ribbon along the furrow, fading as it cools. */
  private void drawTrenches(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    if (furrows.isEmpty() || rakeAt < 0) {
      return;
    }
    double r = markHalf;
    for (Furrow f : furrows) {
      float age = furrowAge(f, t);
      if (age < 0f || age >= furrowLife) {
        continue;
      }
      float k = clamp01(age / furrowLife);
      float a = (1f - k * k) * 0.7f * fade;
      Vec3 aw = targetCenter.add(f.aOff());
      Vec3 bw = targetCenter.add(f.bOff());
      // Sideways direction for the wobble, perpendicular to the furrow and the aim.
      Vec3 fanner = bw.subtract(aw);
      Vec3 pivot = fanner.cross(rakeAxis);
      // If the furrow runs parallel to the aim, the cross product collapses. UP is then used so
      // normalize never divides by zero.
      pivot = pivot.lengthSqr() > 1.0e-6 ? pivot.normalize() : UP;
      Vec3[] pts = new Vec3[FURROW_POINTS];
      for (int i = 0; i < FURROW_POINTS; i++) {
        double p = i / (double) (FURROW_POINTS - 1);
        // Wobble is zero at both ends and varies per furrow.
        double wobble = Math.sin(p * 6.1 + f.order() * 1.9) * r * 0.05 * Math.sin(p * Math.PI);
        pts[i] = aw.lerp(bw, p).add(pivot.scale(wobble));
      }
      FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, f.width() * 0.3f, f.width() * 0.3f,
              HIDE_DARK, HIDE, a, 0f);
    }
  }

  /** The floor scuff under a grounded victim, widening and fading. */
  private void drawScuff(VertexConsumer fog, Vec3 cam, float t) {
    if (!raked || rakeAt < 0 || scuffAt == null) {
      return;
    }
    float age = t - rakeAt;
    float life = scuffLife;
    if (age < 0f || age >= life) {
      return;
    }
    float k = age / life;
    float a = (1f - k) * 0.4f * fade;
    double reach = reach();
    FxGeometry.disc(fog, cam, scuffAt.add(0, FLOOR_LIFT, 0), UP,
            (float) (reach * (0.18 + 0.32 * k)), 12, HIDE_DARK, SCUFF, a, 0f);
  }
}
