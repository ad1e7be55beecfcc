package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

/**
 * A seeded, deformable icosphere lump, shaded against a fixed light direction.
 */
final class SiegeLump {

  /**
   * Paint and surface settings for a lump: lit and dark face colours, the ambient fill, the vein
   * colour and width, and how rough and how much it wobbles.
   */
  record Skin(int lit, int dark, float fill, int seam, float veins, float rough, float wobble) {}

  // Icospheres at one and two subdivisions: 80 and 320 faces.
  static final SiegeLump COARSE = build(1);
  static final SiegeLump FINE = build(2);

  // A fixed light direction for face shading.
  private static final double SUN_X = 0.42, SUN_Y = 0.82, SUN_Z = 0.39;

  /**
   * Unit-sphere vertex positions packed as x, y, z triples; shared by every draw of this shape and
   * never changed after build.
   */
  private final double[] unit;
  private final int[] faces;
  /**
   * Scratch buffer for the deformed positions, rewritten on each draw, so one instance must not be
   * drawn from two threads at once.
   */
  private final double[] world;

  private SiegeLump(double[] unit, int[] faces) {
    this.unit = unit;
    this.faces = faces;
    this.world = new double[unit.length];
  }

  /**
   * Draws the lump around {@code (x, y, z)}, stretched along {@code up}.
   *
   * @param stretch how tall the body is along that axis: 1 is a sphere, above 1 a column, below 1 a
   *     platter
   * @param turn    how far the body is rolled about its seeded axis, in radians
   */
  @SuppressWarnings("java:S107")
  void draw(VertexConsumer buffer, Vec3 vantage, double x, double y, double z, float radius,
      Vec3 up, float stretch, float turn, long seed, Skin skin, float clock, float alpha) {
    // A seeded unit axis for the body's roll.
    double tuX = hash01(seed, 0) * 2 - 1, tuY = hash01(seed, 1) * 2 - 1,
        tuZ = hash01(seed, 2) * 2 - 0.9;
    // The z component is offset by 0.9 rather than 1, so the three components cannot all come out
    // zero together and this length is never zero.
    double tuLen = Math.sqrt(tuX * tuX + tuY * tuY + tuZ * tuZ);
    tuX /= tuLen;
    tuY /= tuLen;
    tuZ /= tuLen;

    // Rodrigues: rotation by turn about the seeded axis.
    double cosTurn = Math.cos(turn), sinTurn = Math.sin(turn), omc = 1.0 - cosTurn;
    double m00 = cosTurn + tuX * tuX * omc, m01 = tuX * tuY * omc - tuZ * sinTurn,
        m02 = tuX * tuZ * omc + tuY * sinTurn;
    double m10 = tuY * tuX * omc + tuZ * sinTurn, m11 = cosTurn + tuY * tuY * omc,
        m12 = tuY * tuZ * omc - tuX * sinTurn;
    double m20 = tuZ * tuX * omc - tuY * sinTurn, m21 = tuZ * tuY * omc + tuX * sinTurn,
        m22 = cosTurn + tuZ * tuZ * omc;

    double ax = up.x, ay = up.y, az = up.z;
    // One over the square root of stretch, so stretch times thin squared is 1; at stretch 4 the
    // body is 4 tall and 0.5 wide. A stretch of zero divides by zero here.
    double thin = 1.0 / Math.sqrt(stretch);
    // Seeded phases for the surface noise and the veins.
    double p1 = hash01(seed, 3) * 6.28, p2 = hash01(seed, 4) * 6.28, p3 = hash01(seed, 5) * 6.28;
    // Each vertex is deformed independently: radial roughness and wobble first, then the seeded
    // roll, then the stretch along up.
    for (int i = 0; i < unit.length; i += 3) {
      double ux = unit[i], uy = unit[i + 1], uz = unit[i + 2];
      double r = 1.0;
      if (skin.rough() > 0) {
        double facet = (Math.sin(ux * 3.1 + p1) + Math.sin(uy * 2.7 + p2)
            + Math.sin(uz * 3.5 + p3)) / 3.0;
        // The salt is offset by 6 so per-vertex noise never reuses the salts 0 to 5 taken by the
        // axis and phases.
        r += skin.rough() * (facet * 1.5 + (hash01(seed, i + 6) * 2 - 1) * 0.35);
      }
      if (skin.wobble() > 0) {
        r += skin.wobble() * Math.sin(ux * 3.1 + clock * 0.55)
            * Math.cos(uz * 2.7 + uy * 2.2 - clock * 0.4);
      }
      double px = (m00 * ux + m01 * uy + m02 * uz) * r;
      double py = (m10 * ux + m11 * uy + m12 * uz) * r;
      double pz = (m20 * ux + m21 * uy + m22 * uz) * r;

      // Split each point into its part along up and the rest; the rest is scaled by thin and the
      // part along up ends up scaled by stretch. This assumes up is unit length.
      double along = px * ax + py * ay + pz * az;
      double vx = along * stretch - along * thin, vy = along * stretch - along * thin,
          vz = along * stretch - along * thin;
      // Stretch along the axis and thin across it, keeping the volume roughly constant.
      world[i] = x + (px * thin + ax * vx) * radius;
      world[i + 1] = y + (py * thin + ay * vy) * radius;
      world[i + 2] = z + (pz * thin + az * vz) * radius;
    }

    for (int f = 0; f < faces.length; f += 3) {
      int p = faces[f] * 3, q = faces[f + 1] * 3, w = faces[f + 2] * 3;
      double e1x = world[q] - world[p], e1y = world[q + 1] - world[p + 1],
          e1z = world[q + 2] - world[p + 2];
      double e2x = world[w] - world[p], e2y = world[w + 1] - world[p + 1],
          e2z = world[w + 2] - world[p + 2];
      double nx = e1y * e2z - e1z * e2y, ny = e1z * e2x - e1x * e2z, nz = e1x * e2y - e1y * e2x;
      double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
      // Faces collapsed to near zero area have no usable normal and are skipped.
      if (nl < 1e-9) continue;
      // Deformation can flip a face's winding, so the normal is turned to point away from the
      // centre before shading.
      double outward = nx * (world[p] - x) + ny * (world[p + 1] - y) + nz * (world[p + 2] - z);
      double lit = (nx * SUN_X + ny * SUN_Y + nz * SUN_Z) / nl * (outward < 0 ? -1 : 1);
      // Lambert term remapped from -1..1 to 0..1 so faces turned away still get fill; a fill of
      // 0.3 gives a range of 0.3 to 1.
      double light = skin.fill() + (1 - skin.fill()) * (0.5 + 0.5 * lit);
      int color = veined(unit, p, q, w, p1, p2, p3, skin.veins())
          ? skin.seam()
          : FxGeometry.lerpColor(skin.dark(), skin.lit(), (float) light);
      // The quad repeats the third vertex, so each quad draws one triangle.
      FxGeometry.quadShaded(buffer, vantage,
          world[p], world[p + 1], world[p + 2], color, alpha,
          world[q], world[q + 1], world[q + 2], color, alpha,
          world[w], world[w + 1], world[w + 2], color, alpha,
          world[w], world[w + 1], world[w + 2], color, alpha);
    }
  }

  /**
   * Veins are tested at the face centroid on the undeformed sphere, so the vein pattern stays
   * fixed while the body wobbles or stretches.
   */
  private static boolean veined(double[] unit, int p, int q, int w,
      double p1, double p2, double p3, float veins) {
    if (veins <= 0) return false;
    double x = (unit[p] + unit[q] + unit[w]) / 3.0;
    double y = (unit[p + 1] + unit[q + 1] + unit[w + 1]) / 3.0;
    double z = (unit[p + 2] + unit[q + 2] + unit[w + 2]) / 3.0;
    // A band of width veins around the zero set of three seeded sine waves; larger values give
    // thicker veins.
    return Math.abs(Math.sin(x * 4.3 + p3) + Math.sin(y * 3.7 + p1) + Math.sin(z * 5.1 + p2)) < veins;
  }

  // A stateless 0..1 from the seed and a salt, so each vertex can be drawn independently of the
  // order the loop reaches it in.
  static double hash01(long seed, int n) {
    long v = seed + n * -7046029254386353131L;
    v = (v ^ (v >>> 30)) * -4658895280553007687L;
    v = (v ^ (v >>> 27)) * -7723592293110705685L;
    v ^= v >>> 31;
    // The top 53 bits scaled by 2^-53 give a value in [0, 1).
    return (v >>> 11) * (1.0 / (1L << 53));
  }

  private static SiegeLump build(int subdivisions) {
    double t = (1 + Math.sqrt(5)) / 2;
    double[][] verts = {
        {-1, t, 0}, {1, t, 0}, {-1, -t, 0}, {1, -t, 0},
        {0, -1, t}, {0, 1, t}, {0, -1, -t}, {0, 1, -t},
        {t, 0, -1}, {t, 0, 1}, {-t, 0, -1}, {-t, 0, 1}
    };
    int[][] tris = {
        {0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11},
        {1, 5, 9}, {5, 11, 4}, {11, 10, 2}, {10, 7, 6}, {7, 1, 8},
        {3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9},
        {4, 9, 5}, {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1}
    };
    java.util.List<double[]> v = new java.util.ArrayList<>();
    for (double[] p : verts) v.add(onSphere(p[0], p[1], p[2]));
    // The list is copied so the subdivision loop can replace it without touching tris.
    java.util.List<int[]> current = new java.util.ArrayList<>(java.util.List.of(tris));
    for (int s = 0; s < subdivisions; s++) {
      // Midpoints are cached per edge for each level, so the two faces sharing an edge reuse one
      // vertex and the mesh stays closed.
      java.util.Map<Long, Integer> mid = new java.util.HashMap<>();
      // Each level splits every triangle into four: three corner triangles and the centre one, all
      // wound the same way as the parent.
      java.util.List<int[]> next = new java.util.ArrayList<>(current.size() * 4);
      for (int[] f : current) {
        int a = middle(v, mid, f[0], f[1]), b = middle(v, mid, f[1], f[2]),
            c = middle(v, mid, f[2], f[0]);
        next.add(new int[] {f[0], a, c});
        next.add(new int[] {f[1], b, a});
        next.add(new int[] {f[2], c, b});
        next.add(new int[] {a, b, c});
      }
      current = next;
    }
    double[] unit = new double[v.size() * 3];
    for (int i = 0; i < v.size(); i++) System.arraycopy(v.get(i), 0, unit, i * 3, 3);
    int[] faces = new int[current.size() * 3];
    for (int i = 0; i < current.size(); i++) System.arraycopy(current.get(i), 0, faces, i * 3, 3);
    return new SiegeLump(unit, faces);
  }

  private static int middle(java.util.List<double[]> v, java.util.Map<Long, Integer> mid,
      int a, int b) {
    // Smaller index in the high half, so the key is the same whichever direction the edge is
    // walked.
    long key = (long) Math.min(a, b) << 32 | Math.max(a, b);
    return mid.computeIfAbsent(key, k -> {
      double[] p = v.get(a), q = v.get(b);
      v.add(onSphere(p[0] + q[0], p[1] + q[1], p[2] + q[2]));
      return v.size() - 1;
    });
  }

  /**
   * Pushes a point out onto the unit sphere; a zero vector would give NaN, which the icosahedron's
   * vertices and midpoints never produce.
   */
  private static double[] onSphere(double x, double y, double z) {
    double l = Math.sqrt(x * x + y * y + z * z);
    return new double[] {x / l, y / l, z / l};
  }
}
