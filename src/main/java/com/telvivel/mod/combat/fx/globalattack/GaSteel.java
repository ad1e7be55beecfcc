/*
 * Draws the steel variant of the global attack: palette colours, blade and spark shapes, and tick
 * windows that GaType calls phase by phase. bloom and stream render each GaStream from the live
 * head, tail and bloom values it holds. The core, overcharge, erupt and carrier methods draw
 * around the central GaCore or GaRing. strike, impact, secondWave and residue draw per GaTarget,
 * each inside its own window of ctx.t. Spin angles shared by core and overcharge come from spin(),
 * so both rings turn in step.
 */
package com.telvivel.mod.combat.fx.globalattack;

import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.world.phys.Vec3;

/** STEEL — a steel sword. */
final class GaSteel extends GaType {
  /**
   * Shared spark colour; it is also the fifth palette entry, so spark strokes and palette reads
   * match.
   */
  private static final int SPARK = 0xFFFFE6B0;

  GaSteel() {
    super("steel",
      GaPalette.of(0xFFFFFFFF, 0xFFE4E8F6, 0xFF98A0BC, 0xFF383C48, SPARK),
      RigGestures.Reaction.SPIN, 1.02f, Route.FROM_CORE, 28, 124, 72, 40, 48, 21, 20, 15, 14);
  }

  @Override
  public void bloom(GaCtx ctx, GaStream s, double u) {
    if (u <= 0.003) return;
    // The cross's half-width grows from 0 to 3.5 blocks as bloomK smoothsteps up.
    double k = ss(0, 1, s.bloomK);
    // Tilting the side vector upward by 0.3 before normalizing keeps the cross off a flat
    // horizontal line.
    Vec3 side = GaShared.perp(s.dir).add(0, 0.3, 0).normalize();
    Vec3 a = s.src.subtract(side.scale(3.5 * k));
    Vec3 b = s.src.add(side.scale(3.5 * k));
    GaShared.segment(ctx.add, ctx, a, b, 0.9, p.glow(), 0.3 * u);
    GaShared.segment(ctx.add, ctx, a, b, 0.3, p.hot(), 0.9 * u);
  }

  @Override
  public void stream(GaCtx ctx, GaStream s, double u) {
    Vec3[] pts = s.points(11);
    for (int i = 0; i < pts.length - 1; i++) {
      // Eleven points give ten segments; dividing by 9 makes the last segment (i = 9) reach fr =
      // 1, so only the first 15% near the tail fades.
      double fr = i / 9.0;
      double a = u * GaStream.tailFade(fr);
      // bright steel line on a faint glow
      GaShared.segment(ctx.add, ctx, pts[i], pts[i + 1], 0.20 * ctx.lineScale, p.glow(), 0.25 * a);
      GaShared.segment(ctx.add, ctx, pts[i], pts[i + 1], 0.06 * ctx.lineScale, p.hot(), 0.95 * a);
    }
    for (int g = 0; g < 2; g++) {
      // Two glints start at 0.25 and 0.75 of the span and drift 0.04 per tick after leaveAt. The
      // modulo 1 wraps them back to the tail.
      double fr = (g * 0.5 + 0.25 + Math.max(0, ctx.t - s.leaveAt) * 0.04) % 1.0;
      GaShared.glint(ctx.add, ctx, s.at(fr), 0.35, GaShared.UP, p.hot(), SPARK,
        0.9 * u * GaStream.tailFade(fr) * (0.6 + 0.4 * Math.sin(ctx.t + g)));
    }
  }

  /**
   * Each blade runs from 0.4R to 1.3R, with its tip turned 0.45 rad ahead so the ring looks swept.
   * flash swaps the blade colour to white.
   */
  private void blades(GaCtx ctx, GaCore g, double R, double spin, int n, double a, int ring, boolean flash) {
    int blade = flash ? 0xFFFFFFFF : p.core();
    for (int i = 0; i < n; i++) {
      double an = spin + Math.PI * 2 * i / n;
      Vec3 base = g.c.add(g.inPlane(an).scale(0.4 * R));
      Vec3 tip = g.c.add(g.inPlane(an + 0.45).scale(1.3 * R));
      GaShared.shard(ctx.add, ctx, base, tip, 0.08 * R, blade, p.hot(), 0.85 * a);
    }
    GaShared.hoop(ctx.add, ctx, g.c, g.out, 0.42 * R, 0.12 * R, ring, 0.6 * a, 32);
    GaShared.hoop(ctx.add, ctx, g.c, g.out, 0.42 * R, 0.05 * R, p.hot(), 0.85 * a, 32);
  }

  private static double spin(double t) {
    // Spin gains an extra 0.4 rad per tick only while t is between 116 and 124. For example, t =
    // 120 gives 48 + 1.6 = 49.6, and t = 130 gives 52 + 3.2 = 55.2.
    return 0.4 * t + 0.4 * Math.max(0, Math.min(t, 124) - 116);
  }

  @Override
  public void core(GaCtx ctx, GaCore g) {
    double a = g.alpha;
    blades(ctx, g, g.r, spin(g.t), g.n(8), a, p.glow(), g.clench > 0.3);
    FxGeometry.disc(ctx.add, ctx.cam, g.c, g.out, (float) (0.3 * g.r), 12,
      p.hot(), p.core(), (float) (0.95 * a), (float) (0.6 * a));
    // sparks off the blades
    for (int i = 0; i < g.n(8); i++) {
      double an = spin(g.t) + Math.PI * 2 * i / 8.0 + 0.2;
      Vec3 pt = g.c.add(g.inPlane(an).scale(1.3 * g.r));
      // Each spark loops every 4 ticks; the 0.37 offset staggers the blades.
      double l = (g.t * 0.25 + i * 0.37) % 1.0;
      Vec3 t = g.inPlane(an + Math.PI / 2);
      // The spark slides along the tangent while dropping by l², tracing a parabola, and fades as
      // 1 − l.
      Vec3 pos = pt.add(t.scale(l * 1.4 * g.r)).add(0, -0.4 * l * l * g.r, 0);
      GaShared.segment(ctx.add, ctx, pos, pos.add(t.scale(0.35 * g.r)), 0.03 * g.full, SPARK, 0.9 * a * (1 - l));
    }
  }

  @Override
  public void overcharge(GaCtx ctx, GaCore g) {
    // bigger blade ring spinning the other way
    blades(ctx, g, 1.35 * g.r, -spin(g.t) * 0.9, 8, 0.8 * g.alpha, p.glow(), g.clench > 0.3);
  }

  @Override
  public void erupt(GaCtx ctx, GaCore g, double dens) {
    double t = ctx.t;
    if (t < 120 || t > 126) return;
    double f = (t - 120) / 6.0;
    int n = dn(16, dens);
    // sparks fly out from the core and fall
    for (int i = 0; i < n; i++) {
      Vec3 dir = new Vec3(srnd(g.seed, 1100 + i),
        srnd(g.seed, 1130 + i) * 0.6 + 0.15, srnd(g.seed, 1160 + i)).normalize();
      // Over the 6-tick window, distance grows from 0.8 to 7.8 times g.full while the drop grows
      // by 2f².
      Vec3 pt = g.c.add(dir.scale(g.full * (0.8 + 7.0 * f))).add(0, -2.0 * f * f, 0);
      GaShared.segment(ctx.add, ctx, pt, pt.add(dir.scale(0.9)), 0.06, SPARK, 0.95 * (1 - f));
    }
  }

  @Override
  public void carrier(GaCtx ctx, GaRing r, double flat) {
    double t = ctx.t;
    if (!r.alive(t)) return;
    // The ring front sits 0.03 above the floor and uses 24 segments when flat < 1, otherwise 48.
    ringFront(ctx.add, ctx, r, t, ctx.yFloor() + 0.03, 0.35, p.hot(), 0.6 * flat, flat < 1 ? 24 : 48);
  }

  @Override
  public void strike(GaCtx ctx, GaTarget g, double mix) {
    double t = ctx.t;
    if (t > 128.5) return;
    Vec3 h = GaShared.fromCore(ctx, g, t);
    if (h == null) return;
    // a flying, spinning blade
    double a = t * 0.8;
    // The blade turns horizontally at 0.8 rad per tick and spans 1.1 blocks.
    Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
    GaShared.shard(ctx.add, ctx, h.subtract(d.scale(0.55)), h.add(d.scale(0.55)), 0.14,
      p.core(), p.hot(), 0.95);
    GaShared.hoop(ctx.add, ctx, h, GaShared.UP, 0.6, 0.12, p.hot(), 0.85, 12);
    // trail of sparks behind it
    Vec3[] tr = GaShared.fromCoreBack(ctx, g, t, 2.4, 5);
    // Five trail points give four jittered segments, with alpha rising from 0.4 to 0.85 along the
    // index.
    if (tr != null) for (int i = 0; i < 4; i++) {
      Vec3 jit = new Vec3(srnd(g.seed, 1200 + i), srnd(g.seed, 1210 + i), srnd(g.seed, 1220 + i)).scale(0.25);
      GaShared.segment(ctx.add, ctx, tr[i].add(jit), tr[i + 1].add(jit), 0.05, SPARK, 0.4 + 0.15 * i);
    }
  }

  @Override
  public void impact(GaCtx ctx, GaTarget g, double dens, Vec3 pierce) {
    double t = ctx.t;
    if (t < 128 || t > 136) return;
    double f = (t - 128) / 8.0;
    Vec3 c = g.center().add(pierce);
    int n = dn(8, dens);
    // a burst of spark barbs
    for (int i = 0; i < n; i++) {
      // Barbs step about 45° apart, offset by g.index so neighbouring targets differ.
      Vec3 dir = new Vec3(Math.cos(i * 0.785 + g.index), 0.35 + 0.30 * Math.sin(i * 1.7), Math.sin(i * 0.785 + g.index)).normalize();
      Vec3 pt = c.add(dir.scale(0.4 * g.w + 2.5 * f)).add(0, -1.5 * f * f, 0);
      GaShared.segment(ctx.add, ctx, pt, pt.add(dir.scale(0.5)), 0.05, SPARK, 0.9 * (1 - f));
    }
    GaShared.hoop(ctx.add, ctx, c, GaShared.UP, (0.55 * g.w + 0.3) * (1 + 0.4 * f), 0.14, p.hot(), 0.75 * (1 - f), 12);
  }

  @Override
  public void secondWave(GaCtx ctx, GaTarget g) {
    double t = ctx.t;
    if (t < 125 || t > 136) return;
    // three blades rise from under the target
    double rise = ss(125, 128, t);
    double gone = 1.0 - ss(132, 136, t);
    Vec3 b = g.feet.add(0, 0.02, 0);
    GaShared.shard(ctx.add, ctx, b, b.add(0, 1.0 * g.h * rise, 0), 0.22 * g.w + 0.10, p.glow(), p.hot(), 0.85 * gone);
    Vec3 right = GaShared.rightOf(ctx, g).scale(0.4 * g.w + 0.25);
    // Side blades lean outward to 1.3 times their offset and reach 0.4 and 0.35 of the height.
    GaShared.shard(ctx.add, ctx, b.add(right), b.add(right.scale(1.3)).add(0, 0.4 * g.h * rise, 0), 0.10, p.glow(), p.hot(), 0.8 * gone);
    GaShared.shard(ctx.add, ctx, b.subtract(right), b.subtract(right.scale(1.3)).add(0, 0.35 * g.h * rise, 0), 0.10, p.glow(), p.hot(), 0.8 * gone);
  }

  @Override
  public void residue(GaCtx ctx, GaTarget g, double dens) {
    double t = ctx.t;
    if (t < 128 || t > 200) return;
    double f = resFade(t);
    // warm climbs from 0 to 1 over 40 ticks, shifting the shard colours from spark and white to
    // glow.
    double warm = clamp01((t - 128) / 40.0);
    // two steel shards stuck in the ground by their feet
    Vec3 out = ctx.radialDir(g.feet);
    int n = dn(2, dens);
    for (int i = 0; i < n; i++) {
      double ang = i == 0 ? 0.6 : -0.7;
      Vec3 d = GaShared.rotY(out, ang);
      Vec3 base = g.feet.add(d.scale(0.6 * g.w + 0.7)).add(0, -0.05, 0);
      // The tip leans 0.15 back toward the feet and rises 0.45.
      Vec3 tip = base.add(d.scale(-0.15)).add(0, 0.45, 0);
      GaShared.shard(ctx.add, ctx, base, tip, 0.12, mix(SPARK, p.glow(), warm), mix(0xFFFFFFFF, p.glow(), warm), 0.85 * f);
    }
    // a faint curl of sparks drifting up
    if (t < 150) for (int s = 0; s < 4; s++) {
      // Each spark cycles every 12 ticks, offset by 3 ticks, and only while t < 150.
      double l = ((t - 128) + s * 3.0) % 12.0;
      Vec3 d = new Vec3(srnd(g.seed, 1300 + s), 1, srnd(g.seed, 1310 + s)).normalize();
      Vec3 pt = g.feet.add(d.scale(0.3 + l * 0.15)).add(0, -0.02 * l * l, 0);
      GaShared.segment(ctx.add, ctx, pt, pt.add(d.scale(0.3)), 0.04, SPARK, 0.7 * (1 - l / 12.0));
    }
  }
}
