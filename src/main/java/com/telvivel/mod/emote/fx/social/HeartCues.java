package com.telvivel.mod.emote.fx.social;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Heart-themed emote cues: floating hearts, a traced big heart that pops, glows, pillars
 * and petal effects.
 */
final class HeartCues {
  private HeartCues() {
  }

  /** Horizontal direction perpendicular to the anchor->camera ground vector, swayed about UP. */
  private static Vec3 facingSide(Vec3 pos, Vec3 cam, double sway) {
    // The ground vector is flattened first so the heart stays upright when the camera looks from
    // above or below.
    Vec3 toCam = CueKit.flat(cam.subtract(pos));
    // If the camera is straight above the anchor the flattened vector is zero and the normalized
    // side is not usable.
    return CueKit.rotate(CueKit.UP.cross(toCam).normalize(), CueKit.UP, sway);
  }

  /**
   * Three to six small hearts rising from the anchor one after another, each with a soft
   * glow behind it and a glint on its upper side.
   */
  static final class HeartFloat extends CueBase {
    private static final int FACE = 0xFFFF5C8A;
    private static final int CORE = 0xFFFF9DBA;
    private static final int BAND = 0xFFC8355E;
    private static final int GLOW = 0xFFFFB3C7;

    private final Vec3 origin;
    private final Vec3[] offset;
    private final float[] birth;
    private final float[] size;
    private final float[] phase;

    HeartFloat(EmoteCueContext ctx) {
      super(ctx, 30, false);
      this.origin = ctx.anchor(1.0f);
      RandomSource r = ctx.random();
      int n = 3 + r.nextInt(4);
      this.offset = new Vec3[n];
      this.birth = new float[n];
      this.size = new float[n];
      this.phase = new float[n];

      for (int i = 0; i < n; i++) {
        offset[i] = new Vec3(CueKit.range(r, -0.28f, 0.28f), CueKit.range(r, 0.0f, 0.15f),
                             CueKit.range(r, -0.28f, 0.28f));
        // Hearts start one after another, at most 3 ticks apart; with life 30 the gap is min(3, 3)
        // = 3, so six hearts start at ticks 0 to 15.
        birth[i] = i * Math.min(3.0f, life * 0.1f);
        size[i] = CueKit.range(r, 0.12f, 0.17f);
        phase[i] = CueKit.range(r, 0.0f, 6.28f);
      }
    }

    private Vec3 pos(int i, float lt, float span) {
      float k = lt / span;
      return origin
          .add(offset[i])
          .add(0.0, 1.2 * CueKit.outQuad(k), 0.0)
          .add(Math.sin(lt * 0.22 + phase[i]) * 0.08, 0.0, Math.cos(lt * 0.19 + phase[i]) * 0.05);
    }

    private float alpha(float lt, float span) {
      float k = lt / span;
      // Fades in over the first 3 ticks and fades out over the last 40% of the heart's own span.
      return CueKit.clamp01(lt / 3.0f) * (1.0f - CueKit.smooth((k - 0.6f) / 0.4f));
    }

    @Override
    public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt,
                       EmoteCueContext ctx) {
      float t = time(ctx, pt);
      float w = wind(ctx, pt);
      for (int i = 0; i < offset.length; i++) {
        // Late hearts still get at least 8 ticks to rise and fade, even if that runs past the
        // cue's life.
        float span = Math.max(8.0f, life - birth[i]);
        float lt = t - birth[i];
        if (lt < 0.0f || lt > span) {
          continue;
        }
        Vec3 p = pos(i, lt, span);
        // backOut overshoots slightly, so the heart pops a little past its size before settling;
        // it reaches full size near tick 4.
        float s = size[i] * CueKit.backOut(lt / 4.0f);
        float a = alpha(lt, span) * w;
        FxGeometry.puff(b, cam, l, up, p.x, p.y, p.z, s * 1.7f, GLOW, GLOW, 0.32f * a, 14);
        // The glint sits on the upper side of the heart's face.
        Vec3 side = facingSide(p, cam, 0.35 * Math.sin(lt * 0.18 + phase[i]));
        Vec3 shine = p.add(side.scale(-s * 0.45)).add(0.0, s * 0.38, 0.0);
        CueKit.glint(b, cam, l, up, shine, s * 0.35f, 0.4f, 0xFFFFFFFF, GLOW, 0.8f * a, 4, 1.0f);
      }
    }

    // The heart shapes themselves are drawn in the fog pass.
    @Override
    public void renderFog(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt,
                          EmoteCueContext ctx) {
      float t = time(ctx, pt);
      float w = wind(ctx, pt);
      for (int i = 0; i < offset.length; i++) {
        float span = Math.max(8.0f, life - birth[i]);
        float lt = t - birth[i];
        if (lt < 0.0f || lt > span) {
          continue;
        }
        Vec3 p = pos(i, lt, span);
        float s = size[i] * CueKit.backOut(lt / 4.0f);
        Vec3 side = facingSide(p, cam, 0.35 * Math.sin(lt * 0.18 + phase[i]));
        CueKit.heart(b, cam, p, side, CueKit.UP, s, s * 0.45f, FACE, CORE, BAND,
                     0.95f * alpha(lt, span) * w);
      }
    }

  }

  /**
   * A big heart drawn in stages on a 40-tick timeline scaled to the cue's life:
   *
   * <ol>
   *   <li><b>Trace</b> (ticks 0-14): a glowing line draws the heart outline, led by a glint.
   *   <li><b>Fill</b> (from tick 8): small petals appear one after another inside the heart.
   *   <li><b>Pop</b> (ticks 28-40): the outline grows and fades, petals fly outward, a flash
   *       goes off and a ring of small hearts scatters out.
   * </ol>
   *
   * Only one instance per session draws.
   */
  static final class HeartBig extends CueBase {
    private static final int CORE = 0xFFFF4F7E;
    private static final int GLOW = 0xFFFFC2D4;
    private static final int ACCENT = 0xFFFFFFFF;
    private static final int BAND = 0xFFC8355E;
    private static final float SIZE = 0.42f;

    private final int session;

    private final double[] petalA = new double[24];
    private final double[] petalR = new double[24];
    private final float[] petalTurn = new float[24];
    private final float[] popAngle = new float[8];
    private boolean draws = true;

    HeartBig(EmoteCueContext ctx) {
      super(ctx, 40, false);
      this.session = ctx.sessionId();
      RandomSource r = ctx.random();
      // Random positions inside the heart and spin offsets for the petals.
      for (int i = 0; i < 24; i++) {
        petalA[i] = r.nextDouble();
        petalR[i] = r.nextDouble();
        petalTurn[i] = CueKit.range(r, 0.0f, 6.28f);
      }
      for (int i = 0; i < 8; i++) {
        popAngle[i] = (float) (Math.PI * 2.0 * i / 8.0 + CueKit.range(r, -0.2f, 0.2f));
      }
    }

    @Override
    void update(EmoteCueContext ctx, int age) {
      // Re-checked every tick, so when the holding instance finishes and releases the key another
      // instance of the same session can take over drawing.
      draws = CueKit.SessionOnce.hold("heart_big", session, this);
    }

    @Override
    void finish(EmoteCueContext ctx) {
      // Releases the per-session claim taken in update so a later heart can draw; only this
      // holder's claim is released.
      CueKit.SessionOnce.release("heart_big", session, this);
    }

    /** Maps a tick on the 40-tick timeline to the cue's actual lifetime. */
    private float stage(float t) {
      // With life 40 this is the identity; with life 20, tick 28 maps to 14.
      return life * t / 40.0f;
    }

    @Override
    public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt,
                       EmoteCueContext ctx) {
      if (!draws) {
        return;
      }
      float t = time(ctx, pt);
      float w = wind(ctx, pt);
      Vec3 c = ctx.anchor(pt).add(0.0, 0.25, 0.0);
      Vec3 side = facingSide(c, cam, 0.0);

      // Trace the outline over the first 14 ticks...
      float traceP = CueKit.outCubic(t / stage(14.0f));
      // ...then pop over ticks 28-40.
      float popT = CueKit.clamp01((t - stage(28.0f)) / stage(12.0f));
      float scale = 1.0f + 0.35f * CueKit.outCubic(popT);
      // The outline fades as it grows, reaching zero at the end of the pop.
      float outlineA = (1.0f - popT) * w;

      Vec3[] outline = CueKit.heartOutline(c, side, CueKit.UP, SIZE * scale);
      // At least two points are always kept so the ribbon has a segment even at t = 0; the +1
      // counts the start point, e.g. traceP 0.5 over 41 points shows ceil(20)+1 = 21.
      int shown = Math.max(2, (int) Math.ceil(traceP * (outline.length - 1)) + 1);
      // Clamped because traceP can exceed 1 only if outCubic overshoots; the copy never reads past
      // the outline.
      Vec3[] part = new Vec3[Math.min(outline.length, shown)];
      System.arraycopy(outline, 0, part, 0, part.length);
      // A wide soft glow under a thinner core line.
      FxGeometry.ribbon(b, cam, l, up, part, 0.12f, 0.12f, GLOW, GLOW,
                        0.35f * outlineA, 0.35f * outlineA);
      FxGeometry.ribbon(b, cam, l, up, part, 0.045f, 0.045f, CORE, ACCENT,
                        outlineA, outlineA);

      if (traceP < 1.0f) {
        // A glint at the tip of the line while it is still being drawn.
        Vec3 pen = part[part.length - 1];
        CueKit.glint(b, cam, l, up, pen, 0.14f, t * 0.3f, 0xFFFFFFFF, GLOW, w, 4, 1.0f);
      }

      if (popT > 0.0f) {
        CueKit.flash(b, cam, l, up, c, 0.6f, GLOW, 0.5f * (1.0f - popT) * w, ctx);
      }
    }

    @Override
    public void renderFog(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt,
                          EmoteCueContext ctx) {
      if (!draws) {
        return;
      }
      float t = time(ctx, pt);
      float w = wind(ctx, pt);
      Vec3 c = ctx.anchor(pt).add(0.0, 0.25, 0.0);
      Vec3 side = facingSide(c, cam, 0.0);
      Vec3 normal = side.cross(CueKit.UP).normalize();
      float popT = CueKit.clamp01((t - stage(28.0f)) / stage(12.0f));

      // Petals fill the heart one by one, then fly outward and fade during the pop.
      for (int i = 0; i < 24; i++) {
        // Petals start at tick 8 and appear 0.8 timeline ticks apart, so the 24th appears at about
        // tick 26.4, just before the pop.
        float lt = t - stage(8.0f) - i * stage(0.8f);
        if (lt < 0.0f) {
          continue;
        }
        Vec3 home = CueKit.heartInside(c, side, CueKit.UP, SIZE, petalA[i], petalR[i]);
        // Each petal moves away from the centre along its own offset, to 2.4 times its distance at
        // the end of the pop, while drifting up.
        Vec3 p = home.add(home.subtract(c).scale(1.4 * CueKit.outCubic(popT)))
                     .add(0.0, 0.4 * popT * popT, 0.0);
        double turn = petalTurn[i] + lt * 0.05;
        Vec3 along = side.scale(Math.cos(turn)).add(CueKit.UP.scale(Math.sin(turn)));
        Vec3 across = normal.cross(along).normalize();
        float a = CueKit.clamp01(lt / 3.0f) * (1.0f - popT) * w;
        CueKit.kite(b, cam, p.subtract(along.scale(0.04)), along, across, 0.09f, 0.055f,
                    0xFFFFD6E2, CORE, 0.95f * a);
      }

      // At the pop, a ring of small hearts scatters out and fades.
      if (popT > 0.0f) {
        for (int i = 0; i < 8; i++) {
          double a = popAngle[i];
          Vec3 d = side.scale(Math.cos(a)).add(CueKit.UP.scale(Math.sin(a)));
          Vec3 p = c.add(d.scale(SIZE * (0.5 + 1.3 * CueKit.outCubic(popT))))
                       .add(0.0, 0.3 * popT, 0.0);
          // Hearts in the ring reach full size about a third of the way into the pop.
          float s = 0.07f * CueKit.backOut(popT * 3.0f);
          CueKit.heart(b, cam, p, side, CueKit.UP, s, s * 0.45f, CORE, 0xFFFF9DBA, BAND,
                       0.95f * (1.0f - CueKit.smooth((popT - 0.5f) / 0.5f)) * w);
        }
      }
    }
  }

  /**
   * A small pulsing glow at the anchor with a ring of petals orbiting it on a slightly
   * tilted axis.
   */
  static final class PinkyGlow extends CueBase {
    private static final int CORE = 0xFFFFF3FA;
    private static final int GLOW = 0xFFFFB3E1;

    private final float tilt;

    PinkyGlow(EmoteCueContext ctx) {
      super(ctx, 40, true);
      this.tilt = CueKit.range(ctx.random(), -0.4f, 0.4f);
    }

    @Override
    public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt,
                       EmoteCueContext ctx) {
      float t = time(ctx, pt);
      float w = wind(ctx, pt);
      // A life of zero or less is treated as endless, so only the fade-in applies.
      float env = (life > 0 ? CueKit.window(t, 6.0f, life, 10.0f) : CueKit.clamp01(t / 6.0f)) * w;
      if (env <= 0.003f) {
        return;
      }

      Vec3 c = ctx.anchor(pt);
      float pulse = 1.0f + 0.15f * (float) Math.sin(t * 0.4f);

      // The glow: a soft halo, a tighter bright puff and a small solid sphere.
      FxGeometry.puff(b, cam, l, up, c.x, c.y, c.z, 0.45f * pulse, GLOW, GLOW, 0.16f * env, 16);
      FxGeometry.puff(b, cam, l, up, c.x, c.y, c.z, 0.2f * pulse, CORE, GLOW, 0.5f * env, 14);
      FxGeometry.sphereBand(b, cam, c, CueKit.UP, 0.055f * pulse, -1.5707964f, 1.5707964f, 4, 8,
                            GLOW, CORE, 0.9f * env, 0.9f * env);

      // Orbiting ring of petals around the tilted axis, spiralling inward.
      Vec3 f = ctx.forward(pt);
      Vec3 r = ctx.right(pt);
      // The orbit axis is UP tilted about the forward direction by a fixed random angle, between
      // -0.4 and 0.4 radians.
      Vec3 axis = CueKit.rotate(CueKit.UP, f, tilt).normalize();
      Vec3 a1 = r;
      Vec3 a2 = axis.cross(r).normalize();
      for (int i = 0; i < 8; i++) {
        // Each petal's phase runs 0..1 over about 67 ticks, shrinking its radius from 0.3 to 0.12,
        // and alpha is sin(pi*s) so it fades in and out as it wraps.
        double s = (t * 0.015 + i / 8.0) % 1.0;
        double ang = i * (Math.PI * 2.0) / 8.0 + t * 0.12;
        double rad = 0.3 - 0.18 * s;
        Vec3 radial = a1.scale(Math.cos(ang)).add(a2.scale(Math.sin(ang)));
        Vec3 p = c.add(radial.scale(rad)).add(axis.scale(0.08 * Math.sin(ang * 2.0)));
        Vec3 tangent = axis.cross(radial).normalize();
        float a = (float) Math.sin(Math.PI * s) * env;
        Vec3 across = CueKit.petalSide(i, tangent, radial, axis);
        CueKit.kite(b, cam, p.subtract(tangent.scale(0.05)), tangent, across, 0.11f, 0.055f,
                    CORE, GLOW, 0.85f * a);
      }
    }

  }

  /**
   * Light pillars in the clan color: a main shaft ringed by smaller flickering shafts, a
   * low glow and rising petals. Only one instance per session draws.
   */
  static final class HuddleGlow extends CueBase {
    private static final int FALLBACK = 0xFFE9A8;
    private static final int SHAFTS = 8;

    private final int session;
    private final float[] phase = new float[24];
    private final float[] turn = new float[24];
    private boolean draws = true;

    HuddleGlow(EmoteCueContext ctx) {
      super(ctx, 60, true);
      this.session = ctx.sessionId();
      RandomSource r = ctx.random();
      for (int i = 0; i < 24; i++) {
        phase[i] = r.nextFloat();
        turn[i] = CueKit.range(r, 0.0f, 6.28f);
      }
    }

    @Override
    void update(EmoteCueContext ctx, int age) {
      draws = CueKit.SessionOnce.hold("huddle_glow", session, this);
    }

    @Override
    void finish(EmoteCueContext ctx) {
      CueKit.SessionOnce.release("huddle_glow", session, this);
    }

    @Override
    public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt,
                       EmoteCueContext ctx) {
      if (!draws) {
        return;
      }
      float t = time(ctx, pt);
      float w = wind(ctx, pt);
      // A life of zero or less is treated as endless, so only the 8-tick fade-in applies.
      float env = (life > 0 ? CueKit.window(t, 8.0f, life, 12.0f) : CueKit.clamp01(t / 8.0f)) * w;
      if (env <= 0.003f) {
        return;
      }

      // A "color" cue parameter overrides the session's clan color.
      int clan = CueKit.argb(ctx.color("color", clanColor(ctx)));
      int pale = CueKit.mix(clan, 0xFFFFFFFF, 0.45f);
      Vec3 c = ctx.anchor(pt);
      // The pillars reach their full 3.2-block height around tick 14.
      float h = 3.2f * CueKit.outCubic(t / 14.0f);

      // The main pillar.
      shaft(b, cam, l, up, c, h, 1.6f, pale, clan, 0.24f * env);

      // Smaller shafts ringing it, pulsing out of phase with each other.
      for (int k = 0; k < SHAFTS; k++) {
        // Uses 8.0 directly, so changing SHAFTS alone would not respace the ring.
        double ang = Math.PI * 2.0 * k / 8.0 + t * 0.02;
        Vec3 base = c.add(Math.cos(ang) * 0.62, 0.0, Math.sin(ang) * 0.62);
        float pulse = 0.75f + 0.25f * (float) Math.sin(t * 0.15 + k * 1.3);
        shaft(b, cam, l, up, base, h * (0.75f + 0.25f * pulse), 0.36f, pale, clan,
              0.2f * pulse * env);
      }

      // A low soft glow around the base.
      FxGeometry.puff(b, cam, l, up, c.x, c.y + 0.6, c.z, 1.1f, pale, clan, 0.18f * env, 18);

      // Rising petals in the clan colors, spiralling inward and fading as they rise.
      for (int i = 0; i < 24; i++) {
        // Each petal runs one rise every 46 ticks from a random start phase, so they stay spread
        // out.
        double s = (t / 46.0 + phase[i]) % 1.0;
        double ang = turn[i] + t * 0.05 + s * 2.0;
        double rad = 0.95 - 0.45 * s;
        Vec3 p = c.add(Math.cos(ang) * rad, 0.1 + s * 2.8, Math.sin(ang) * rad);
        // Each petal's axis wobbles off vertical so it keeps turning in the air.
        Vec3 radial = new Vec3(Math.cos(ang), 0.0, Math.sin(ang));
        Vec3 along = CueKit.rotate(CueKit.UP, radial, Math.sin(t * 0.1 + i) * 0.8);
        Vec3 across = CueKit.petalSide(i, along, radial,
                                       new Vec3(-Math.sin(ang), 0.0, Math.cos(ang)));
        float a = (float) Math.sin(Math.PI * s) * env;
        CueKit.kite(b, cam, p, along, across, 0.1f, 0.05f, pale, clan, 0.8f * a);
      }
    }

    /** A vertical soft strand that narrows upward and fades out at both ends. */
    private static void shaft(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, Vec3 base,
                              float height, float width, int core, int edge, float alpha) {
      Vec3[] pts = {base, base.add(0.0, height * 0.33, 0.0),
                    base.add(0.0, height * 0.7, 0.0), base.add(0.0, height, 0.0)};
      FxGeometry.softStrand(b, cam, l, up, pts,
                            new float[] {width, width * 0.9f, width * 0.7f, width * 0.5f},
                            new int[] {edge, core, edge, edge},
                            new float[] {0.0f, alpha, alpha * 0.55f, 0.0f});
    }

    /** Parses the session's "#RRGGBB" clan color, or returns the fallback. */
    private static int clanColor(EmoteCueContext ctx) {
      String hex = ctx.sessionParam("clan_color");
      // Only "#" followed by six characters is parsed; any other form, or non-hex digits, gives
      // the fallback.
      if (hex != null && hex.length() == 7 && hex.charAt(0) == '#') {
        try {
          // The parsed value has no alpha byte; it goes through CueKit.argb with the rest of the
          // color.
          return Integer.parseInt(hex.substring(1), 16);
        } catch (NumberFormatException ignored) {
          // Fall through to the fallback color.
        }
      }
      return FALLBACK;
    }
  }

  /**
   * A glow at the anchor that swells and fades on a 40-tick breathing cycle, with a ring of
   * petals rising on each breath.
   */
  static final class BreathGlow extends CueBase {
    private static final int CORE = 0xFFD9FFF6;
    private static final int GLOW = 0xFF5FE0C6;
    private static final float BREATH = 40.0f;

    private final float[] angle = new float[8];

    BreathGlow(EmoteCueContext ctx) {
      super(ctx, 60, true);
      RandomSource r = ctx.random();
      for (int i = 0; i < 8; i++) {
        angle[i] = (float) (Math.PI * 2.0 * i / 8.0 + CueKit.range(r, -0.3f, 0.3f));
      }
    }

    @Override
    public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt,
                       EmoteCueContext ctx) {
      float t = time(ctx, pt);
      float w = wind(ctx, pt);
      float env = (life > 0 ? CueKit.window(t, 10.0f, life, 12.0f) : CueKit.clamp01(t / 10.0f)) * w;
      if (env <= 0.003f) {
        return;
      }

      Vec3 c = ctx.anchor(pt);
      // Breath runs 0 to 1 and back over 40 ticks: 0 at t = 0, 1 at t = 20.
      float breath = 0.5f - 0.5f * (float) Math.cos(Math.PI * 2.0 * t / BREATH);

      // Two glow layers whose size and brightness follow the breath.
      FxGeometry.puff(b, cam, l, up, c.x, c.y, c.z, 0.5f + 0.2f * breath, CORE, GLOW,
                      (0.1f + 0.16f * breath) * env, 18);
      FxGeometry.puff(b, cam, l, up, c.x, c.y, c.z, 0.95f + 0.25f * breath, GLOW, GLOW,
                      (0.05f + 0.07f * breath) * env, 18);

      // A ring of petals rises on each breath; the previous cycle's ring may still be fading.
      int cycle = (int) Math.floor(t / BREATH);
      // Both the current and the previous ring are checked, since a ring lasts 36 ticks and the
      // cycle is 40.
      for (int k = cycle - 1; k <= cycle; k++) {
        if (k < 0) {
          continue;
        }
        float lt = t - k * BREATH;
        // A ring is gone after 36 ticks, leaving 4 quiet ticks before the next one.
        if (lt > 36.0f) {
          continue;
        }
        float rise = CueKit.outQuad(lt / 36.0f);
        float a = (float) Math.sin(Math.PI * lt / 36.0) * env;
        for (int i = 0; i < 8; i++) {
          // Each cycle turns the ring by 0.7 radians, so successive rings do not line up.
          double ang = angle[i] + k * 0.7 + lt * 0.02;
          double rad = 0.62 + 0.08 * Math.sin(lt * 0.1 + i);
          Vec3 radial = new Vec3(Math.cos(ang), 0.0, Math.sin(ang));
          Vec3 p = c.add(radial.scale(rad)).add(0.0, -0.25 + 0.85 * rise, 0.0);
          // Petals lean in and out as they lift.
          Vec3 along = CueKit.UP.scale(0.8)
              .add(radial.scale(-0.4 + 0.3 * Math.sin(lt * 0.15 + i))).normalize();
          Vec3 across = CueKit.petalSide(i, along, radial,
                                         new Vec3(-Math.sin(ang), 0.0, Math.cos(ang)));
          CueKit.kite(b, cam, p, along, across, 0.13f, 0.06f, CORE, GLOW, 0.75f * a);
        }
      }
    }

  }

  /**
   * A spiral of petals in two alternating colors rising around the feet, with sparkles on
   * every fourth petal; strong at first, then settling to a dimmer level.
   */
  static final class DittoShimmer extends CueBase {
    private static final int CORE = 0xFFF7C6FF;
    private static final int GLOW = 0xFFC77DFF;
    private static final int PETALS = 16;

    DittoShimmer(EmoteCueContext ctx) {
      super(ctx, 20, true);
    }

    @Override
    public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt,
                       EmoteCueContext ctx) {
      float t = time(ctx, pt);
      float w = wind(ctx, pt);
      // Strong for the first 10 ticks, then eases over 6 ticks to 28% of full level.
      float strong = 1.0f - CueKit.smooth((t - 10.0f) / 6.0f);
      float level = (0.28f + 0.72f * strong) * CueKit.clamp01(t / 3.0f) * w;
      if (life > 0) {
        // Fades out over the last 6 ticks of life; with life 0 or less this is skipped.
        level *= 1.0f - CueKit.smooth((t - (life - 6.0f)) / 6.0f);
      }
      if (level <= 0.003f) {
        return;
      }

      Vec3 feet = ctx.anchor("feet", pt);
      for (int i = 0; i < PETALS; i++) {
        double s = i / (double) PETALS;
        // Petals climb 1.9 blocks and wrap, staggered evenly by index.
        double h = (s * 1.9 + t * 0.035) % 1.9;
        // The factor 2 winds the 16 petals twice around the feet.
        double ang = s * (Math.PI * 2.0) * 2.0 + t * 0.25;
        double rad = 0.48 + 0.06 * Math.sin(t * 0.2 + i);
        Vec3 radial = new Vec3(Math.cos(ang), 0.0, Math.sin(ang));
        Vec3 tangent = new Vec3(-Math.sin(ang), 0.0, Math.cos(ang));
        Vec3 p = feet.add(radial.scale(rad)).add(0.0, 0.1 + h, 0.0);
        Vec3 along = tangent.scale(0.85).add(0.0, 0.5, 0.0).normalize();
        float a = (float) Math.sin(Math.PI * h / 1.9) * level;
        int col = (i % 2 == 0) ? CORE : GLOW;
        Vec3 across = CueKit.petalSide(i, along, radial, CueKit.UP);
        CueKit.kite(b, cam, p, along, across, 0.16f, 0.075f, col, CueKit.mix(col, 0xFFFFFFFF, 0.4f),
                    0.9f * a);
        if (i % 4 == 0) {
          CueKit.sparkle(b, cam, l, up, p.add(along.scale(0.16)), 0.06f, (float) ang, 0xFFFFFFFF,
                         GLOW, 0.8f * a);
        }
      }
    }
  }

  /** Petals burst up from the anchor, then flutter down while spinning and fade out. */
  static final class PetalFall extends CueBase {
    private static final int[] COLORS = {0xFFFF3B5C, 0xFFC2183B};
    private static final int N = 18;

    private final Vec3 origin;
    private final Vec3[] start = new Vec3[N];
    private final Vec3[] burst = new Vec3[N];
    private final Vec3[] axis = new Vec3[N];
    private final float[] phase = new float[N];

    PetalFall(EmoteCueContext ctx) {
      super(ctx, 40, false);
      this.origin = ctx.anchor(1.0f);
      RandomSource r = ctx.random();
      for (int i = 0; i < N; i++) {
        start[i] = new Vec3(CueKit.range(r, -0.25f, 0.25f), CueKit.range(r, 0.0f, 0.3f),
                            CueKit.range(r, -0.25f, 0.25f));
        burst[i] = CueKit.cone(r, CueKit.UP, Math.toRadians(80.0)).scale(CueKit.range(r, 0.2f, 0.45f));
        axis[i] = CueKit.randomUnit(r);
        phase[i] = CueKit.range(r, 0.0f, 6.28f);
      }
    }

    @Override
    public void renderFog(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt,
                          EmoteCueContext ctx) {
      float t = time(ctx, pt);
      float u = progress(ctx, pt);
      float w = wind(ctx, pt);
      // Fades in over 2 ticks and out over the last 28% of progress.
      float fade = CueKit.clamp01(t / 2.0f) * (1.0f - CueKit.smooth((u - 0.72f) / 0.28f)) * w;
      if (fade <= 0.003f) {
        return;
      }

      for (int i = 0; i < N; i++) {
        Vec3 p = origin.add(start[i])
            .add(burst[i].scale(CueKit.outCubic(t / 8.0f)))
            .add(0.12 * Math.sin(t * 0.2 + phase[i]), -0.024 * t, 0.1 * Math.cos(t * 0.17 + phase[i]));
        Vec3 along = CueKit.rotate(CueKit.UP, axis[i], t * 0.15 + phase[i]).normalize();
        Vec3 across = along.cross(axis[i]);
        // If along is nearly parallel to the axis the cross product vanishes, so a side from UP is
        // used instead.
        across = (across.lengthSqr() < 1.0e-6) ? CueKit.UP.cross(along) : across.normalize();
        Vec3 cupA = CueKit.rotate(across, along, 0.35);
        Vec3 cupB = CueKit.rotate(across, along, -0.35);
        int col = COLORS[i % 2];
        // Two halves tilted apart give each petal a cupped look: one lightened, one darkened.
        CueKit.kite(b, cam, p, along, cupA, 0.1f, 0.06f, col, CueKit.mix(col, 0xFFFFFFFF, 0.2f),
                    0.95f * fade);
        CueKit.kite(b, cam, p, along, cupB, 0.1f, 0.06f, col, CueKit.mix(col, 0xFF000000, 0.15f),
                    0.95f * fade);
      }
    }

    /**
     * This cue draws nothing in the main pass; all of it is in the fog pass.
     */
    @Override
    public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt,
                       EmoteCueContext ctx) {
    }

  }
}
