package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * What a siege draws onto the ground: a shadow disc, a lit disc that floods outward with progress,
 * spiral arms turning over it, and a column at the centre.
 */
final class SiegeMark {

  private static final int ARMS = 3;
  private static final int ARM_NODES = 20;
  private static final float ARM_TWIST = 2.6f;
  // How far inside the crater rim the arms start.
  private static final float ARM_INSET = 0.30f;
  private static final float COLUMN_HEIGHT = 11f;
  // Fraction of the disc radius past which the discs fade out to the rim.
  private static final float EDGE = 0.9f;
  /**
   * Shared scratch for the seven ring alphas, refilled before each disc call, so shadow and light
   * must not run at the same time.
   */
  private static final float[] ALPHA = new float[7];

  private SiegeMark() {}

  /** A dark disc under the siege that deepens with progress. */
  static void shadow(VertexConsumer buffer, Vec3 cam, SiegeGround ground, float progress) {
    float depth = 0.30f + 0.28f * progress;
    // Seven samples from the centre (0) to the rim (1) in steps of one sixth.
    for (int i = 0; i <= 6; i++) ALPHA[i] = depth * edge(i / 6.0f);
    ground.disc(buffer, cam, 0xff000000, ALPHA, false);
  }

  /**
   * The lit centre: a disc in the matter's colour whose front floods outward with progress, the
   * spiral arms over it, and the centre column.
   */
  static void light(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
      SiegeGround ground, SiegeMatter matter, float progress, float clock) {
    // Square root so the front moves fast early on: a quarter of the progress already floods half
    // the radius.
    float front = (float) Math.sqrt(progress);
    // A pulse that quickens as progress grows.
    float throb = 0.88f + 0.12f * (float) Math.sin(clock * (0.5f + 1.3f * progress));
    for (int i = 0; i <= 6; i++) {
      float r = i / 6.0f;
      // A soft edge on the moving front.
      float flooded = smooth((front + 0.14f - r) / 0.28f);
      ALPHA[i] = (0.20f + 0.50f * flooded) * throb * edge(r);
    }
    ground.disc(buffer, cam, matter.color(), ALPHA, false);

    arms(buffer, cam, ground, matter, progress, clock);
    column(buffer, cam, left, up, ground, matter, progress);
  }

  private static void arms(VertexConsumer buffer, Vec3 cam, SiegeGround ground,
      SiegeMatter matter, float progress, float clock) {
    // The whole spiral turns, and turns faster as progress grows.
    float spin = -clock * (0.05f + 0.20f * progress);
    Vec3[] pts = new Vec3[ARM_NODES + 1];
    Vec3[] sides = new Vec3[ARM_NODES + 1];
    float[] widths = new float[ARM_NODES + 1];
    int[] colors = new int[ARM_NODES + 1];
    float[] alphas = new float[ARM_NODES + 1];
    for (int arm = 0; arm < ARMS; arm++) {
      double start = spin + arm * Math.PI * 2.0 / ARMS;
      for (int j = 0; j <= ARM_NODES; j++) {
        float u = j / (float) ARM_NODES;
        // Each arm spirals inward from just inside the rim toward the centre.
        double r = (ground.reach * 0.9f - ARM_INSET) * (1.0 - u * 0.94);
        double a = start + ARM_TWIST * u;
        // Lifted slightly above the ground surface.
        pts[j] = new Vec3(ground.x + Math.cos(a) * r, ground.heightAt(r, a) + 0.02,
            ground.z + Math.sin(a) * r);
        widths[j] = 0.42f * (1f - 0.55f * u);
        // From the matter's colour at the rim to its hot colour at the tip.
        colors[j] = FxGeometry.lerpColor(matter.color(), matter.hot(), u);
        // The sine makes both ends of each arm fade to zero; the 0.6 power widens the bright
        // middle.
        alphas[j] = (0.40f + 0.60f * progress) * (float) Math.pow(Math.sin(Math.PI * u), 0.6);
      }
      for (int j = 0; j <= ARM_NODES; j++) {
        // Each side is normal to the central difference of its neighbours on the ground plane; the
        // ends use a one-sided difference.
        Vec3 a = pts[Math.max(0, j - 1)];
        Vec3 c = pts[Math.min(ARM_NODES, j + 1)];
        double dx = c.x - a.x, dz = c.z - a.z;
        double l = Math.sqrt(dx * dx + dz * dz);
        // Coincident neighbours have no direction, so a fixed x axis keeps the sheet from getting
        // a NaN side.
        sides[j] = l < 1e-6 ? new Vec3(1, 0, 0) : new Vec3(-dz / l, 0, dx / l);
      }
      FxGeometry.sheet(buffer, cam, pts, sides, widths, colors, alphas);
    }
  }

  /** A translucent column with a bright core, and a bead that descends it as progress grows. */
  private static void column(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
      SiegeGround ground, SiegeMatter matter, float progress) {
    Vec3 foot = new Vec3(ground.x, ground.y, ground.z);
    Vec3 top = foot.add(0, COLUMN_HEIGHT, 0);
    int color = matter.color();
    // The wide faint sheath first, then the narrow hot core inside it.
    FxGeometry.cylinder(buffer, cam, foot, top, 0.55f, 0.28f, 10, color, color, 0.16f, 0.0f);
    FxGeometry.cylinder(buffer, cam, foot, top, 0.13f, 0.04f, 8, matter.hot(), color, 0.80f, 0.0f);
    // The bead starts at the top and reaches the foot at full progress.
    double bead = ground.y + COLUMN_HEIGHT * (1.0 - progress);
    FxGeometry.puff(buffer, cam, left, up, ground.x, bead, ground.z, 0.85f,
        matter.hot(), color, 0.85f, 14);
  }

  /** Full up to {@code EDGE}, then a linear fade to nothing at the rim. */
  private static float edge(float r) {
    if (r <= EDGE) return 1f;
    // At EDGE 0.9, a ring at 0.95 gets half alpha and the rim gets zero.
    return Math.max(0f, 1f - (r - EDGE) / (1f - EDGE));
  }

  private static float smooth(float t) {
    t = Math.max(0f, Math.min(1f, t));
    // Smoothstep: clamped to 0..1 with zero slope at both ends, so the flooded front has no hard
    // edge.
    return t * t * (3f - 2f * t);
  }
}
