package com.telvivel.mod.combat.fx.globalattack;

import net.minecraft.world.phys.Vec3;

/** One struck player and everything derived from their position. */
public final class GaTarget {
  /**
   * Tiers are ordered from most to least detail; code compares the tier field against these
   * values.
   */
  public static final int FULL = 0;
  public static final int LITE = 1;
  public static final int MINIMAL = 2;
  public static final int TRACE = 3;
  public static final int NONE = 4;

  public final int eid;
  public int owner;
  /** Feet position. */
  public Vec3 feet = Vec3.ZERO;
  public double w = 1;  // width
  public double h = 1;  // height
  public int mA = 4;
  public int mB = 4;
  public boolean late;
  public boolean own;
  public boolean loaded;
  public int index;
  /** 0 full, 1 lite, 2 minimal, 3 trace, 4 none. */
  public int tier = FULL;
  public long seed;
  public Vec3 src;
  public Vec3 p1;
  public boolean p1Solved;
  /** NaN = unknown. */
  public double faintedAt = Double.NaN;
  /** NaN = unknown. */
  public double enduredAt = Double.NaN;
  public int m = 4;

  public GaTarget(int eid) {
    this.eid = eid;
  }

  public Vec3 center() {
    return feet.add(0, h * 0.5, 0);
  }

  public Vec3 top() {
    return feet.add(0, h, 0);
  }

  /** Flash radius in blocks from the target's size, clamped to 0.8..4. */
  public double flashR() {
    double e = 0.55 * Math.max(w, 0.6 * h) + 0.4;
    // Example: w = 0.6, h = 1.8 gives 0.55 × 1.08 + 0.4, about 0.99. Very large targets stop at 4.
    return e < 0.8 ? 0.8 : Math.min(e, 4.0);
  }

  /** Ward / shield-bubble radius in blocks. */
  public double wardR() {
    // Has no upper clamp. Example: w = 0.6, h = 1.8 gives 1.38.
    return 0.6 * Math.max(w, h) + 0.3;
  }

  /** True for {@code m} of 2 or more. */
  public static boolean lands(int m) {
    return m >= 2;
  }
}
