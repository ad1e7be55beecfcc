package com.telvivel.mod.combat.fx.globalattack;

import net.minecraft.world.phys.Vec3;

/**
 * One attack as a streak of light along a cubic Bezier from a point far
 * out along its direction to its core, stored as an arc-length table and
 * sampled by two advancing ends — headU runs ahead, tailU trails 0.4
 * behind — so there is a bright head and a fading tail.
 */
public final class GaStream {
  /**
   * Path samples. pathAt interpolates linearly between them, so fewer samples visibly cut corners
   * on the curve.
   */
  private static final int N = 41;

  public final GaType type;
  public final int k;
  public final int n;
  public final Vec3 dir;
  public final boolean fallback;
  public final double bloomAt, leaveAt, arriveAt;
  public final long seed;

  private final Vec3[] path = new Vec3[N];
  private final double[] arc = new double[N];
  private double total;

  // live state, set by build(); read by bloom() + stream()
  public double headU, tailU, alpha, bloomK, bloomA;
  /** Source position, for primitives that bloom their own star. */
  public Vec3 src = Vec3.ZERO;

  public GaStream(GaType type, int k, int n, Vec3 dir, boolean fallback, long seed) {
    this.type = type;
    this.k = k;
    this.n = n;
    this.dir = dir;
    this.fallback = fallback;
    this.seed = seed;
    // streams bloom one after another, spread over 16 ticks
    bloomAt = 22 + (n > 1 ? Math.round(16.0 * k / (n - 1)) : 0);
    leaveAt = bloomAt + 6;
    arriveAt = leaveAt + 34;
  }

  public void build(GaCtx c, Vec3 coreC, Vec3 outward) {
    Vec3 up = new Vec3(0, 1, 0);
    src = c.cam.add(dir.scale(90.0));
    // horizontal heading, falling back to the camera facing
    Vec3 fl = new Vec3(dir.x, 0, dir.z);
    fl = fl.lengthSqr() < 1.0e-8 ? c.facing : fl.normalize();
    Vec3 bc1 = coreC.add(outward.scale(6.0)).add(up.scale(3.0)).add(fl.scale(4.0));
    // The control point sits 35% of the way toward bc1 and 12 blocks lower, so the streak dips
    // before curving in.
    Vec3 bc2 = src.add(bc1.subtract(src).scale(0.35)).add(0, -12.0, 0);
    total = 0;
    for (int i = 0; i < N; i++) {
      double u = i / (double) (N - 1);
      double mm = 1 - u;
      Vec3 p = src.scale(mm * mm * mm)
        .add(bc2.scale(3 * mm * mm * u))
        .add(bc1.scale(3 * mm * u * u))
        .add(coreC.scale(u * u * u));
      // lift over obelisks, then keep out of blocked space
      p = c.keepOut(c.overObelisks(p));
      path[i] = p;
      // keepOut can move points unevenly, so arc holds the cumulative length that pathAt searches,
      // not uniform steps in u.
      if (i > 0) total += p.distanceTo(path[i - 1]);
      arc[i] = total;
    }
    double t = c.t;
    bloomK = Math.max(0, Math.min(1, (t - bloomAt) / 6.0));
    // the source star swells, then fades once the streak leaves
    bloomA = t < bloomAt ? 0 : (t < leaveAt ? bloomK : Math.max(0, 1 - (t - leaveAt) / 8.0));
    if (t < leaveAt) {
      headU = tailU = alpha = 0;
      return;
    }
    double f = Math.min(1, (t - leaveAt) / 34.0);
    // The power makes the head start slow and finish fast: at f = 0.5, headU is about 0.42 and
    // tailU is about 0.02.
    headU = Math.pow(f, 1.25);              // races ahead
    tailU = Math.max(0, headU - 0.40);      // drags behind
    // The fade over ticks 96..104 ignores this stream's own timing.
    alpha = 1 - GaShared.ss(96, 104, t);
  }

  public boolean visible() {
    return alpha > 0.003 && headU > tailU + 1.0e-4;
  }

  /** Point at arc-length fraction of the whole path. */
  public Vec3 pathAt(double u) {
    // A degenerate path whose samples coincide returns its start.
    if (total <= 1.0e-9) return path[0];
    double target = Math.max(0, Math.min(1, u)) * total;
    int lo = 0, hi = N - 1;
    // Binary search keeps arc[lo] < target <= arc[hi] until the two are adjacent.
    while (hi - lo > 1) {
      int mid = (lo + hi) >>> 1;
      if (arc[mid] < target) lo = mid;
      else hi = mid;
    }
    double span = arc[hi] - arc[lo];
    double fr = span <= 1.0e-9 ? 0 : (target - arc[lo]) / span;
    return path[lo].lerp(path[hi], fr);
  }

  /** {@code f} 0 = tail .. 1 = head. */
  public Vec3 at(double f) {
    return pathAt(tailU + (headU - tailU) * f);
  }

  /** Unit direction of motion at {@code f} of the tail..head span. */
  public Vec3 tangent(double f) {
    double u = tailU + (headU - tailU) * f;
    Vec3 a = pathAt(Math.max(0, u - 0.01));
    Vec3 b = pathAt(Math.min(1, u + 0.01));
    Vec3 d = b.subtract(a);
    // When the span has collapsed, it falls back to the direction opposite dir, which points
    // toward the core.
    return d.lengthSqr() < 1.0e-10 ? dir.scale(-1) : d.normalize();
  }

  /** The tail..head span resampled to {@code count} points, for primitives
   *  that draw their own line. */
  public Vec3[] points(int count) {
    // At least 2 points, so the divisor below is never zero.
    Vec3[] out = new Vec3[Math.max(2, count)];
    for (int i = 0; i < out.length; i++) out[i] = at(i / (double) (out.length - 1));
    return out;
  }

  /** Visible length of the span in blocks (tail..head). */
  public double length() {
    return (headU - tailU) * total;
  }

  /** Fade-in factor over the first 15% of the span from the tail. */
  public static double tailFade(double f) {
    return Math.max(0, Math.min(1, f / 0.15));
  }
}
