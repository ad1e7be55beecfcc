package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.BodyVolume;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Frozen — frost panes grow up the body from every side and lock together, a glint runs
 * round the shell, and the frost then fractures and sheds off as glass shards. The lit gradient
 * is baked into each extruded pane ({@link FxGeometry#quadShaded}), and the dark frost behind the
 * panes is drawn into the fog layer ({@link #renderDark}).
 */
final class FreezeStatusFx extends AbstractSelfFx {

  /** Pale ice-cyan — a fresh pane's rim. */
  private static final int PALE_CYAN = 0xFFAEEFFF;
  /** Rime white-blue — a pane's lifted apex / cold core. */
  private static final int RIME_WHITE = 0xFFF2FDFF;
  /** Deep blue — a pane's shadowed base and the frost fog. */
  private static final int BLUE_SHADOW = 0xFF2C6FA6;
  private static final int SHADOW_DEEP = 0xFF16344F;
  /** Fracture-crack white — the locked seams at the break. */
  private static final int CRACK_WHITE = 0xFFFFFFFF;

  private static final int PANES = 18;
  private static final int FORM_START = 1;
  private static final int FORM_END = 13;
  private static final float PANE_GROW = 2f;

  private static final int LOCK_TICK = 15;
  private static final float SEAM_SNAP = 3f;
  private static final int HOLD_END = 21;
  private static final float GLINT_SPAN = 6f;
  private static final int CRACK_TICK = 23;
  private static final float CRACK_SPAN = 2f;
  private static final int SHED_START = 25;
  private static final int SHED_SPREAD = 3;

  private static final float SUBLIME = 2f;
  private static final int TOTAL = 30;

  /** Pane roots sit slightly in toward the axis so the panes stay on the body. */
  private static final double PANE_SINK = 0.95;

  private static final class Pane {
    double angle;
    double height;
    double span;
    double roll;
    int formTick;
    int shedTick;
    double hideR;     // along-direction distance to geometry; <= 0 if the ray never crossed the body
    Vec3 hideN;       // the geometry's real outward surface normal at that point
  }

  private final List<Pane> panes = new ArrayList<>(PANES);
  private final Vec3 sweep;
  private boolean locked;
  // Buffer for BodyVolume.Shape.extent's normal-out argument, allocated once, not per pane per call.
  private final double[] castNormal = new double[3];
  private int measuredTick = Integer.MIN_VALUE;

  FreezeStatusFx(Entity user, Vec3 feet, float scale, int durationTicks) {
    super(user, feet, scale, durationTicks);
    // One random sweep direction decides the order in which the panes form.
    double sweepAngle = rnd.nextDouble() * Math.PI * 2.0;
    this.sweep = new Vec3(Math.cos(sweepAngle), 0.0, Math.sin(sweepAngle));
    buildShell();
  }

  private void buildShell() {
    // One evenly spaced ring at a single shared spin, with a cosine height distribution so the
    // shell rises around the whole body. The sweep direction sets each pane's form tick.
    double spin = rnd.nextDouble() * Math.PI * 2.0;
    for (int i = 0; i < PANES; i++) {
      Pane p = new Pane();
      p.angle = spin + i * (Math.PI * 2.0 / PANES);
      // Pane index 9 of 18 gives cos(pi) = -1, so climb is 1 and that pane sits at 0.92 to 0.96 of
      // the body height. Indices 0 and 17 sit near the feet.
      double climb = 0.5 - 0.5 * Math.cos(i * (Math.PI * 2.0 / PANES)); // 0 at the ring ends, 1 mid-ring
      p.height = 0.12 + climb * 0.80 + rnd.nextDouble() * 0.04;
      // Modest, near-uniform size: spans stay in a tight band.
      p.span = 0.26 + rnd.nextDouble() * 0.14;
      p.roll = rnd.nextDouble() * Math.PI * 2.0;
      // Projects the pane's direction onto the sweep and maps it from [-1, 1] to [0, 1]. A pane
      // facing the sweep gets key 1 and forms at tick 13, and the opposite pane forms at tick 1.
      double key = (Math.cos(p.angle) * sweep.x + Math.sin(p.angle) * sweep.z + 1.0) * 0.5;
      p.formTick = FORM_START + (int) Math.round(key * (FORM_END - FORM_START));
      // Maps form ticks 1..13 linearly onto shed ticks 25..28, so panes shed in the order they
      // formed. For example, formTick 7 gives 25 + round(6 * 3 / 12) = 25 + round(1.5) = 27.
      p.shedTick = SHED_START + Math.round((p.formTick - FORM_START) * (float) SHED_SPREAD
          / (FORM_END - FORM_START));
      panes.add(p);
    }
  }

  private double bodyR() {
    // Uses half the narrower horizontal box side, floored at 0.3, so tiny or flat boxes still get
    // a usable shell.
    return Math.max(0.3, Math.min(targetBox.getXsize(), targetBox.getZsize()) * 0.5);
  }

  /** Base pane reach; span and growth multiply it. */
  private double paneReach() {
    // Floored at a tenth of the body height so thin bodies still get visible panes.
    return Math.max(bodyR(), targetBox.getYsize() * 0.10);
  }

  /** World y of a pane's base — independent of its radial placement. */
  private double paneY(Pane p) {
    return targetBox.minY + targetBox.getYsize() * p.height;
  }

  /** Each pane's root sits on a tapered dome around the body axis, scaled by PANE_SINK. */
  private Vec3 paneRoot(Pane p) {
    measurePanes();
    // Nominal root on the dome; where the body geometry was measured, the root follows the
    // measured surface distance instead.
    double taper = bodyR() * (0.55 + 0.45 * Math.sin(Math.PI * p.height)) * PANE_SINK;
    double r;
    if (p.hideR > 0.0) {
      // Bounded relative to the nominal shell radius so a grazing ray can't throw a pane far
      // inward or outward.
      r = Math.max(taper * 0.45, Math.min(taper * 1.8, p.hideR * PANE_SINK));
    } else {
      r = taper;
    }
    double x = targetCenter.x + Math.cos(p.angle) * r;
    double z = targetCenter.z + Math.sin(p.angle) * r;
    return new Vec3(x, paneY(p), z);
  }

  /** One geometry cast per pane per tick: rooting and the outward normal both read the same
   *  probe. */
  private void measurePanes() {
    // Measures at most once per whole tick. Render calls at fractional t reuse that tick's
    // results, and the MIN_VALUE start forces the first call to measure.
    if (measuredTick == age) {
      return;
    }
    measuredTick = age;
    BodyVolume.Shape s = bodyShape();
    if (s == null) {
      return;
    }
    for (Pane p : panes) {
      double r = s.extent(targetCenter.x, paneY(p), targetCenter.z,
          Math.cos(p.angle), 0.0, Math.sin(p.angle), castNormal);
      // A failed cast leaves hideR and hideN at whatever the last successful cast stored. A pane
      // that never hit stays on the analytic dome.
      if (r <= 0.0) {
        continue;
      }
      p.hideR = r;
      p.hideN = new Vec3(castNormal[0], castNormal[1], castNormal[2]);
    }
  }

  /** A pane's face normal, measured off the geometry when available, otherwise an analytic
   *  dome normal. */
  private Vec3 paneNormal(Pane p) {
    measurePanes();
    if (p.hideN != null) {
      return p.hideN;
    }
    // Fallback dome normal. The y term tilts panes below 0.48 of the height downward and those
    // above it upward before normalizing.
    return new Vec3(Math.cos(p.angle) * 0.92, (p.height - 0.48) * 1.15, Math.sin(p.angle) * 0.92).normalize();
  }

  /**
   * World centre of a pane at intra-tick time {@code t}. Rooted at the body wall and pushed
   * outward along the surface normal as the pane grows.
   */
  private Vec3 paneAt(Pane p, float t) {
    Vec3 root = paneRoot(p);
    // Pushes the pane out along the normal by a fifth of its current radius, so a fresh pane of
    // radius 0 sits exactly on its root.
    return root.add(paneNormal(p).scale(paneRadius(p, t) * 0.20));
  }

  /** Pane radius — grows in after formTick, then swells by up to a quarter after shedTick. */
  private float paneRadius(Pane p, float t) {
    // Grow runs from 0 at formTick to 1 after PANE_GROW ticks. Before formTick the radius is 0.
    float grow = clamp01((t - p.formTick) / PANE_GROW);
    float boil = t <= p.shedTick ? 1f : 1f + 0.25f * clamp01((t - p.shedTick) / PANE_GROW);
    return (float) (paneReach() * p.span * grow * boil);
  }

  /** Pane opacity — fades in with the grow, holds, and fades out after shedTick. */
  private float paneAlpha(Pane p, float t) {
    float in = clamp01((t - p.formTick) / PANE_GROW);
    // Past shedTick, opacity reaches 0 two ticks later, so the last pane (shed at 28) is gone by
    // 30.
    float out = t <= p.shedTick ? 1f : clamp01(1f - (t - p.shedTick) / PANE_GROW);
    return in * out;
  }

  /** Seam-wire opacity across the freeze: faint fade-in before the lock, full through the hold,
   *  then fading out after the crack. */
  private float seamStrength(float t) {
    if (t < LOCK_TICK) {
      // Ramps from 0 at tick 12 to 0.35 just before the lock at 15, then jumps to full.
      return clamp01((t - (LOCK_TICK - SEAM_SNAP)) / SEAM_SNAP) * 0.35f;
    }
    if (t < CRACK_TICK) {
      return 1f; // locked and holding through the glint
    }
    // Fades over seven ticks after the crack and reaches 0 at tick 30, which matches TOTAL.
    return clamp01(1f - (t - CRACK_TICK) / 7f);
  }

  private static float clamp01(float v) {
    return v < 0f ? 0f : (v > 1f ? 1f : v);
  }

  // ===== server effects =====

  @Override
  protected void onTick() {
    if (age <= FORM_END) {
      // The placing sound plays at ticks 1 and 7 only.
      if (age == FORM_START || age == FORM_START + 6) {
        sound(center(), SoundEvents.GLASS_PLACE, 0.26f, 1.55f);
      }
      for (Pane p : panes) {
        if (p.formTick != age) {
          continue;
        }
        Vec3 at = paneRoot(p);
        Vec3 out = paneNormal(p);
        mote(at.add(jitter(bodyR() * 0.08)), out.scale(0.010).add(jitter(0.008)),
            7 + rnd.nextInt(4), (float) (bodyR() * 0.045),
            RIME_WHITE, PALE_CYAN, 0.0016f, 0.9f);
      }
    }
    // The flag makes the lock strike, trauma and sound happen once even if age stays at LOCK_TICK.
    if (age == LOCK_TICK && !locked) {
      locked = true;
      strikeTarget(0.5f, 0.0f, React.FREEZE);
      traumaNear(0.14f, 14);
      sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.55f, 0.68f);
    }
    if (age == CRACK_TICK) {
      sound(center(), SoundEvents.TUFF_BREAK, 0.55f, 0.80f);
      sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.30f, 1.9f);
    }
    // Panes shed on their own shedTick; at most six burst motes per tick.
    if (age >= SHED_START && age <= TOTAL) {
      if (age == SHED_START) {
        sound(center(), SoundEvents.GLASS_PLACE, 0.30f, 1.85f);
      }
      int made = 0;
      for (Pane p : panes) {
        // Only six panes burst per tick. A pane skipped by the cap never bursts, because its
        // shedTick matches only once.
        if (p.shedTick != age || made >= 6) {
          continue;
        }
        made++;
        Vec3 at = paneAt(p, age);
        Vec3 n = paneNormal(p);
        for (int k = 0; k < 2; k++) {
          mote(at.add(jitter(bodyR() * 0.06)),
              n.scale(0.020 + rnd.nextDouble() * 0.015).add(jitter(0.010)).add(0, 0.012, 0),
              9 + rnd.nextInt(5), (float) (bodyR() * 0.040),
              PALE_CYAN, RIME_WHITE, -0.0020f, 0.92f);
        }
      }
    }
  }

  // ===== client =====

  private static Vec3[] frame(Vec3 axis) {
    // A near-zero axis falls back to straight up, so normalize never divides by zero.
    Vec3 a = axis.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : axis.normalize();
    // Picks a reference that is not near-parallel to the axis, so the cross product stays well
    // defined.
    Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
    Vec3 u = a.cross(ref).normalize();
    Vec3 v = a.cross(u).normalize();
    return new Vec3[] {u, v};
  }

  /** Four rim vertices of a pane quad around {@code normal} — the hard angular pane's corners. */
  private static Vec3[] paneRim(Vec3 at, Vec3 normal, float radius, double roll) {
    Vec3[] f = frame(normal);
    Vec3 u = f[0].scale(Math.cos(roll)).add(f[1].scale(Math.sin(roll)));
    // 1.5708 is about pi/2, so v is u turned a quarter circle within the pane plane.
    Vec3 v = f[0].scale(Math.cos(roll + 1.5708)).add(f[1].scale(Math.sin(roll + 1.5708)));
    // The unequal reaches (1, 0.62, 0.78, 0.58) make the pane an irregular quad rather than a
    // square.
    return new Vec3[] {
        at.add(u.scale(radius)),
        at.add(v.scale(radius * 0.62)),
        at.subtract(u.scale(radius * 0.78)),
        at.subtract(v.scale(radius * 0.58)),
    };
  }

  /**
   * One faceted ice pane radiating from the body — a small extruded facet, not a flat card.
   * Each rim edge is joined to an apex lifted along the surface normal, shaded from the pale
   * apex to a per-corner blend of shadow and cyan via {@link FxGeometry#quadShaded}.
   */
  private void drawPane(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 normal, float radius,
      double roll, float alpha) {
    if (radius <= 0.01f || alpha <= 0.02f) {
      return;
    }
    Vec3 apex = at.add(normal.scale(radius * 0.30));
    Vec3[] rim = paneRim(at, normal, radius, roll);
    // Per-corner brightness of the rim.
    float[] shade = {1.0f, 0.60f, 0.86f, 0.42f};
    for (int i = 0; i < 4; i++) {
      Vec3 a = rim[i];
      // Wraps corner 3 back to corner 0 to close the rim.
      Vec3 b = rim[(i + 1) % 4];
      int c = FxGeometry.lerpColor(BLUE_SHADOW, PALE_CYAN, shade[i]);
      // Repeating the apex as the fourth vertex turns each quad into a triangle from the rim edge
      // to the apex.
      FxGeometry.quadShaded(buffer, cam,
          apex.x, apex.y, apex.z, RIME_WHITE, alpha,
          a.x, a.y, a.z, c, alpha * 0.92f,
          b.x, b.y, b.z, c, alpha * 0.92f,
          apex.x, apex.y, apex.z, RIME_WHITE, alpha);
    }
  }

  /** The pane's shadowed back facet, drawn into the frost fog: side walls slanting back to a
   *  point behind the pane, plus a dark disc just behind it. */
  private void drawPaneBack(VertexConsumer fog, Vec3 cam, Vec3 at, Vec3 normal, float radius,
      double roll, float k) {
    if (radius <= 0.01f || k <= 0.02f) {
      return;
    }
    Vec3 back = at.subtract(normal.scale(radius * 0.12));
    Vec3[] rim = paneRim(at, normal, radius, roll);
    float alpha = 0.60f * k;
    for (int i = 0; i < 4; i++) {
      Vec3 a = rim[i];
      Vec3 b = rim[(i + 1) % 4];
      // Rim vertices read deeper than the back point.
      FxGeometry.quadShaded(fog, cam,
          back.x, back.y, back.z, BLUE_SHADOW, alpha,
          b.x, b.y, b.z, SHADOW_DEEP, alpha * 0.85f,
          a.x, a.y, a.z, SHADOW_DEEP, alpha * 0.85f,
          back.x, back.y, back.z, BLUE_SHADOW, alpha);
    }
    // Close the pocket the side walls leave open.
    FxGeometry.disc(fog, cam, at.subtract(normal.scale(radius * 0.10)), normal, radius * 0.9f,
        8, BLUE_SHADOW, SHADOW_DEEP, 0.45f * k, 0f);
  }

  @Override
  protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    // Nothing is drawn once the overall fade is nearly gone.
    if (fade <= 0.03f) {
      return;
    }
    for (Pane p : panes) {
      float a = paneAlpha(p, t);
      if (a <= 0.02f) {
        continue;
      }
      drawPane(buffer, cam, paneAt(p, t), paneNormal(p), paneRadius(p, t), p.roll, 0.88f * a * fade);
    }

    float seam = seamStrength(t);
    if (seam <= 0.02f) {
      return;
    }
    // Glint position running round the ring during the hold; break position after the crack.
    float glintPos = (t >= LOCK_TICK && t <= HOLD_END)
        ? ((t - LOCK_TICK) / GLINT_SPAN) * PANES : -1f;
    // The crack front crosses all 18 seams within two ticks. At t = 24 it has reached seam 9.
    float breakPos = t >= CRACK_TICK
        ? ((t - CRACK_TICK) / CRACK_SPAN) * PANES : -1f;

    float w = (float) (bodyR() * 0.100);
    double split = bodyR() * 0.25;
    for (int i = 0; i < PANES; i++) {
      Pane a = panes.get(i);
      Pane b = panes.get((i + 1) % PANES);
      // A seam is visible only while both its panes are drawn.
      float base = Math.min(paneAlpha(a, t), paneAlpha(b, t));
      if (base <= 0.05f) {
        continue;
      }
      // Seams within 1.5 indices of the glint brighten and thicken, measured around the ring.
      float near = glintPos < 0 ? 0f : Math.max(0f, 1f - ringDist(i, glintPos) / 1.5f);
      float alpha = (0.45f + near * 0.55f) * seam * base * fade;

      // Seam ends follow each pane's live size and normal.
      Vec3 ea = paneAt(a, t).add(paneNormal(a).scale(paneRadius(a, t) * 0.18));
      Vec3 eb = paneAt(b, t).add(paneNormal(b).scale(paneRadius(b, t) * 0.18));
      FxGeometry.cylinder(buffer, cam, ea, eb, w * (1f + near * 0.6f), w * (1f + near * 0.6f), 4,
          PALE_CYAN, CRACK_WHITE, alpha, alpha * 0.8f);

      // A breaking seam gapes: a shard of ice opening at the crack.
      float open = breakPos < i ? 0f : clamp01(breakPos - i);
      if (open > 0.03f) {
        Vec3 mid = ea.add(eb).scale(0.5);
        FxGeometry.shard(buffer, cam, mid,
            mid.add(paneNormal(a).scale(split * open)), (float) (bodyR() * 0.05),
            CRACK_WHITE, PALE_CYAN, alpha * open);
      }
    }
  }

  private static float ringDist(int i, float pos) {
    float d = Math.abs(i - pos);
    // Measures ring distance the short way round, so seam 17 is 1.5 from position 0.5.
    return Math.min(d, PANES - d);
  }

  @Override
  protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    if (fade <= 0.03f) {
      return;
    }
    for (Pane p : panes) {
      float a = paneAlpha(p, t);
      if (a <= 0.02f) {
        continue;
      }
      // The dark backs use the same position, normal, radius and roll as the front panes, so each
      // back facet stays aligned behind its pane.
      drawPaneBack(fog, cam, paneAt(p, t), paneNormal(p), paneRadius(p, t), p.roll, a * fade);
    }
  }
}
