package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Psyshield Bash: the user forms a translucent, cell-tessellated psychic sheet
 * in front of themselves, slams it into the target, then wraps it around
 * themselves as a shell.
 *
 * <p>Phases: form (cells seal one by one), charge, bash (contact, dent and
 * shock ring), settle, and peel into the worn shell.
 */
final class PsyshieldBashFx extends AbstractMoveFx {

   /** Base pane colour. */
   private static final int PANE = 0xff9fb4ff;
   /** Pale centre of a pane. */
   private static final int PANE_PALE = 0xffe4eeff;
   /** The glowing rim colour. */
   private static final int RIM_PINK = 0xffff57a8;
   /** Flash white. */
   private static final int FLASH_WHITE = 0xffffffff;
   /** Dark sheet body (dark-fog pass). */
   private static final int GLASS_SHADOW = 0xff1a1030;
   /** Dust puff colour. */
   private static final int DUST = 0xff3a3040;

   /** Form finishes by this fraction of the duration. */
   private static final float FORM_END_F = 0.33f;
   /** The bash contact by this fraction of the duration. */
   private static final float BASH_F = 0.55f;
   /** The peel begins by this fraction of the duration. */
   private static final float PEEL_F = 0.75f;
   /** Half-angle of the sheet's arc before the wrap, in radians. */
   private static final double ARC = 1.05;
   /** Half-angle of the arc once the wrap has fully closed, in radians. */
   private static final double CARAPACE = 2.2;
   /** Cell grid: rows along the height, columns along the arc. */
   private static final int HEX_ROWS = 3;
   private static final int HEX_COLS = 5;
   /** Solid face grid: columns along the arc, rows along the height. */
   private static final int FACE_COLS = 8;
   private static final int FACE_ROWS = 4;
   /** Steps along each glowing edge cord. */
   private static final int RIM_STEPS = 10;
   /** Centre of the dent + ring in the sheet's OWN UV (x: -1..1, y: 0..1). */
   private static final double DENT_U = 0.0, DENT_V = 0.56;
   /** The dent rises in this many ticks and relaxes over this many. */
   private static final float DENT_TICKS = 3f, DENT_RECOVER = 9f;
   /** The shock ring's spread speed across the surface, in UV per tick. */
   private static final float WAVE_SPEED = 0.16f;

   private final Entity user;

   private final int formEnd, bashAt, peelAt;

   /** Live bash jolt: 1 right at contact, bleeding off. */
   private float bash;
   private boolean landed;

   /* ===== per-frame cache ===== */
   private Vec3 frmCenter;
   private Vec3 frmSide;
   private double frmFwdR, frmSideR, frmHeight, frmMinY;
   private double frmArc, frmDent;
   private float frmWrap;

   PsyshieldBashFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
         float scale, int durationTicks) {
      super(source, target, targetFallback, scale, durationTicks);
      this.user = user;
      // Form ends near a third of the duration but never before tick 5 and never later than 15
      // ticks before the end. With duration 40: round(13.2)=13, capped at 25, so formEnd=13. If
      // the duration is very short, the max wins and formEnd can run past the end.
      int form = Math.max(5, Math.min(Math.round(duration * FORM_END_F), duration - 15));
      // The bash is at least 4 ticks after the form ends and normally 11 ticks before the end.
      // With duration 40: round(22)=22, so bashAt=22. The form + 4 floor wins over the end cap,
      // which keeps bashAt after formEnd even when the duration is short.
      int bash = Math.max(form + 4, Math.min(Math.round(duration * BASH_F), duration - 11));
      this.formEnd = form;
      this.bashAt = bash;
      // The peel is at least 5 ticks after the bash and normally 6 before the end. With duration
      // 40: round(30)=30, so peelAt=30. Together these keep formEnd < bashAt < peelAt, and the
      // tick phases in onTick depend on that order.
      this.peelAt = Math.max(bash + 5, Math.min(Math.round(duration * PEEL_F), duration - 6));
   }

   /* ==========================================================================
   * Geometry
   * ========================================================================== */

   private AABB body() {
      if (user == null || user.isRemoved()) {
         return new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
      }
      return drawnBox(user);
   }

   /** The user's horizontal size: the unit the other sizes scale with. */
   private double span() {
      AABB b = body();
      return Math.max(0.8, Math.max(b.getXsize(), b.getZsize()));
   }

   private double halfWidth() {
      return Math.max(0.75, span() * 0.95);
   }

   private double sheetHeight() {
      return Math.max(1.3, body().getYsize() * 1.05);
   }

   /** How far the sheet stands off the user before the wrap. */
   private double standoff() {
      return span() * 0.55 + 0.3;
   }

   /** The shell radius the wrap closes down onto. */
   private double shellRadius() {
      return span() * 0.8;
   }

   /** The sheet's sideways axis. */
   private Vec3 right() {
      return aroundAim(0.0);
   }

   /** Clamps a point so it never dips below the user's feet. */
   private Vec3 floorSafe(Vec3 p) {
      return p.y >= frmMinY ? p : new Vec3(p.x, frmMinY, p.z);
   }

   /** Caches the per-frame surface parameters for time {@code t}. */
   private void prepare(float t) {
      AABB box = body();
      double sp = span();
      double shell = shellRadius(), stand = standoff();
      double half = halfWidth();
      float wrap = wrap(t);
      frmWrap = wrap;
      frmCenter = box.getCenter();
      frmMinY = box.minY + 0.06;
      frmSide = right();
      frmArc = ARC + wrap * (CARAPACE - ARC);
      frmFwdR = stand + (shell - stand) * wrap;
      frmSideR = half + (shell - half) * wrap;
      frmHeight = sheetHeight() * (1.0 - 0.12 * wrap);
      frmDent = dent(t) * sp * 0.34;
   }

   /** 0 until the peel, then rising to 1 as the sheet wraps around the user. */
   private float wrap(float t) {
      if (t <= peelAt) {
         return 0f;
      }
      // The wrap closes 4 ticks before the end, so the shell holds still at the last few ticks.
      // The divisor is at least 1, so a late peelAt cannot divide by zero or a negative. With
      // duration 40 and peelAt 30, the wrap is full by tick 36.
      return Math.min(1f, (t - peelAt) / Math.max(1, duration - peelAt - 4));
   }

   /** The body dent's depth: 0 before contact, a fast rise, a slow relax; 0..1. */
   private float dent(float t) {
      // The dent appears only once bashAct has set landed. Render calls at fractional t between
      // ticks therefore show no dent before the contact tick has been handled.
      if (!landed || t < bashAt) {
         return 0f;
      }
      float in = Math.min(1f, (t - bashAt) / DENT_TICKS);
      float out = Math.max(0f, 1f - (t - bashAt - DENT_TICKS) / DENT_RECOVER);
      // The dent is a triangle-like envelope. It rises over 3 ticks, holds at 1 only where both
      // terms reach 1, and then relaxes over 9. At bashAt+6 it is min(1, 1-3/9) ≈ 0.67, and it
      // reaches 0 at bashAt+12.
      return Math.min(in, Math.max(0f, out));
   }

   /** The shock ring's front across the sheet, or -1 before the bash lands. */
   private float wave(float t) {
      if (!landed || t < bashAt) {
         return -1f;
      }
      // The ring front grows without bound. cellLit turns it into a brightness that goes to zero
      // once the front passes about 1.8.
      return (t - bashAt) * WAVE_SPEED;
   }

   /** Samples the sheet surface (u: -1..1 across the arc, v: 0..1 ground-to-top)
   * using the per-frame cache from {@link #prepare}. */
   private Vec3 surface(double u, double v) {
      double a = u * frmArc;
      // the sheet bulges forward at mid-height and pulls back at top and bottom
      double taper = 1.0 - 0.22 * (2 * v - 1) * (2 * v - 1);
      // the body dent: a Gaussian pressed into the face after the bash
      double d = frmDent
            * Math.exp(-(((u - DENT_U) * (u - DENT_U)) / 0.45 + ((v - DENT_V) * (v - DENT_V)) / 0.22));
      // Every sample is taken from the cached frm* fields. prepare must run first in each tick or
      // render pass, or the surface uses the previous frame's shape.
      Vec3 p = frmCenter
            .add(frmSide.scale(Math.sin(a) * frmSideR))
            .add(dir.scale(Math.cos(a) * frmFwdR * taper - d))
            .add(0, (v - 0.5) * frmHeight, 0);
      return floorSafe(p);
   }

   /** Cell (col along the arc, row along the height) centre in surface UV. */
   private double cellU(int row, int col) {
      double step = 2.0 / HEX_COLS;
      // Odd rows shift half a column to the right, giving the hex offset. With 5 columns the step
      // is 0.4, so on an odd row the last cell centre is at u=1.2, past the sheet edge. Callers
      // clamp samples into -1..1.
      return -1 + (col + 0.5) * step + ((row & 1) == 0 ? 0 : step * 0.5);
   }

   private double cellV(int row) {
      return (row + 0.5) / HEX_ROWS;
   }

   /** How far this cell has sealed into the sheet, 0..1: the centre column
   * first, spreading outward, bottom to top within each column. */
   private float cellIn(int row, int col, float t) {
      // The seal order counts outward from the centre column (HEX_COLS/2 = 2) and goes up each
      // column. The centre column takes orders 0..2 and the outermost columns 6..8. Mirrored
      // columns share an order, so they seal together.
      int order = Math.abs(col - HEX_COLS / 2) * HEX_ROWS + row;
      // The gap between cells stretches with longer forms and never drops below 1.6 ticks. Each
      // cell then fades in over 4 ticks, starting from tick 1.
      float step = Math.max(1f, formEnd / 15f) * 1.6f;
      return Math.max(0f, Math.min(1f, (t - 1f - order * step) / 4f));
   }

   /** How brightly this cell reads right now: 0 until the bash's shock ring
   * reaches it, then a flash that weakens as the ring spreads. */
   private float cellLit(int row, int col, float t) {
      float front = wave(t);
      if (front < 0f) {
         return 0f;
      }
      double du = cellU(row, col) - DENT_U;
      // This scaling stretches v distances so the ring's circle is matched to the dent's
      // elliptical spread.
      double dv = (cellV(row) - DENT_V) * 1.6; // match the dent's elliptical stretch
      double d = Math.sqrt(du * du + dv * dv);
      // A cell lights when its distance is within 0.45 of the ring front. The second factor dims
      // the whole ring to zero by front ≈ 1.82.
      float k = 1f - (float) Math.abs(d - front) / 0.45f;
      return Math.max(0f, Math.min(1f, k)) * Math.max(0f, 1f - front * 0.55f);
   }

   /* ==========================================================================
   * TICK
   * ========================================================================== */

   @Override
   protected void onTick() {
      prepare(age);
      // The form and charge branches are exclusive, but the later checks are independent. The bash
      // tick runs bashAct on its own, because chargeAct stops before bashAt.
      if (age <= formEnd) {
         formAct();
      } else if (age < bashAt) {
         chargeAct();
      }
      if (age == bashAt) {
         bashAct();
      }
      if (age > bashAt && age <= peelAt) {
         settleAct();
      }
      // The peel sound plays one tick after peelAt. At that tick wrap has just started rising,
      // because wrap is 0 up to and including peelAt.
      if (age == peelAt + 1) {
         peelAct();
      }
      if (age > peelAt + 1) {
         wornAct();
      }
      // The jolt decays by 16% each tick. It falls below drawBash's 0.03 cutoff about 20 ticks
      // after contact.
      bash *= 0.84f;
   }

   private void formAct() {
      if (age == 1) {
         channelSelf(bashAt);
         sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6f, 1.3f);
         sound(source, SoundEvents.GLASS_PLACE, 0.5f, 1.5f);
      }
      gatherSelf(0.7f);
      if (age % 3 == 0) {
         sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, 1.3f + age * 0.035f);
      }
      if (age % 4 == 0) {
         sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.26f, 1.55f);
      }
      // motes drift in onto the forming sheet
      for (int i = 0; i < 2; i++) {
         double u = (rnd.nextDouble() - 0.5) * 2.0;
         double v = rnd.nextDouble();
         Vec3 at = surface(u, v);
         mote(at.add(dir.scale(0.25 + rnd.nextDouble() * 0.5)),
               dir.scale(-0.08), 8, 0.045f, RIM_PINK, PANE_PALE, 0f, 0.94f);
      }
   }

   private void chargeAct() {
      braceSelf(0.8f);
      if (age == formEnd + 1) {
         sound(body().getCenter(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.55f, 1.05f);
      }
      if (age % 5 == 0) {
         sound(body().getCenter(), SoundEvents.WIND_CHARGE_THROW, 0.45f, 0.65f);
      }
      // sparks stream off both side edges of the finished sheet
      for (int e = -1; e <= 1; e += 2) {
         Vec3 at = surface(e, 0.35 + rnd.nextDouble() * 0.4);
         mote(at, dir.scale(-0.14).add(right().scale(e * 0.05)),
               9, 0.05f, PANE_PALE, RIM_PINK, 0f, 0.95f);
      }
      // a little dust kicked up off the ground below the sheet
      if (age % 2 == 0) {
         Vec3 at = surface((rnd.nextDouble() - 0.5) * 1.6, 0.0);
         puff(new Vec3(at.x, body().minY + 0.08, at.z), dir.scale(0.06).add(0, 0.03, 0),
               18 + rnd.nextInt(8), 0.26f, 0.035f, DUST, 0.24f);
      }
   }

   private void bashAct() {
      // landed gates dent() and wave(). Until this tick the sheet shows no dent and no ring,
      // whatever t is.
      landed = true;
      bash = 1f;
      thrustSelf(0f);
      sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 1.3f);
      sound(impactPoint, SoundEvents.ANVIL_LAND, 0.75f, 1.45f);
      sound(impactPoint, SoundEvents.WARDEN_SONIC_BOOM, 0.6f, 1.6f);
      traumaNear(0.8f, 34.0);
      // the hit reacts on the target here
      strikeTarget(1.5f, React.RATTLE);
      // radial shards from the impact point
      for (int i = 0; i < 28; i++) {
         Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0)
               .add(jitter(0.4)).normalize();
         mote(impactPoint, out.scale(0.22 + rnd.nextDouble() * 0.32)
               .add(dir.scale(-0.06)), 14 + rnd.nextInt(10), 0.065f,
               rnd.nextInt(3) == 0 ? FLASH_WHITE : RIM_PINK, PANE, 0.008f, 0.95f);
      }
      // dust bursts out along the ground
      for (int i = 0; i < 8; i++) {
         Vec3 g = ground().add(jitter(span() * 0.7));
         puff(new Vec3(g.x, body().minY + 0.1, g.z), dir.scale(0.08).add(0, 0.04, 0),
               24 + rnd.nextInt(10), 0.34f, 0.045f, DUST, 0.28f);
      }
   }

   /** After contact: soft chimes and motes drifting off the sheet. */
   private void settleAct() {
      if (age % 3 == 0) {
         sound(impactPoint, SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 1.7f + rnd.nextFloat() * 0.25f);
      }
      if (age % 2 == 0) {
         double u = (rnd.nextDouble() - 0.5) * 2.0;
         mote(surface(u, 0.3 + rnd.nextDouble() * 0.5),
               dir.scale(0.05).add(0, 0.04, 0), 10, 0.05f, PANE_PALE, RIM_PINK, 0f, 0.95f);
      }
   }

   private void peelAct() {
      Vec3 c = body().getCenter();
      sound(c, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 0.9f);
      sound(c, SoundEvents.GLASS_PLACE, 0.45f, 1.15f);
      sound(c, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 1.7f);
   }

   /** Once wrapped: a late chime and motes rising around the shell. */
   private void wornAct() {
      if (age == peelAt + 9) {
         sound(body().getCenter(), SoundEvents.NOTE_BLOCK_PLING.value(), 0.3f, 1.9f);
      }
      if (age % 4 == 0) {
         double a = rnd.nextDouble() * Math.PI * 2.0;
         Vec3 c = body().getCenter();
         mote(c.add(Math.cos(a) * shellRadius(), (rnd.nextDouble() - 0.5) * sheetHeight() * 0.7,
               Math.sin(a) * shellRadius()), new Vec3(0, 0.03, 0),
               12, 0.04f, PANE, RIM_PINK, -0.002f, 0.96f);
      }
   }

   /* ==========================================================================
   * RENDER
   * ========================================================================== */

   @Override
   protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
         Vector3f camUp, float t) {
      prepare(t);
      drawPanes(buffer, cam, t);
      drawCells(buffer, cam, camLeft, camUp, t);
      drawCords(buffer, cam, camLeft, camUp, t);
      drawWake(buffer, cam, camLeft, camUp, t);
      drawBash(buffer, cam, camLeft, camUp, t);
   }

   /** The sheet's see-through alpha: rises with the form, fades a touch as it
   * wraps around the user. */
   private float sheetAlpha(float t) {
      // The sheet's opacity ramps over the form phase. The max(1, ·) guards the division if
      // formEnd were 0.
      float in = Math.min(1f, Math.max(0f, t / Math.max(1, formEnd)));
      float rest = 1f - wrap(t) * 0.45f;
      return fade * in * rest;
   }

   /** The solid face as translucent quads: each fills in once its cell has
   * sealed and flares toward white while the shock ring is on it. */
   private void drawPanes(VertexConsumer buffer, Vec3 cam, float t) {
      float a = sheetAlpha(t);
      if (a <= 0.02f) {
         return;
      }
      for (int c = 0; c < FACE_COLS; c++) {
         double u0 = -1 + 2.0 * c / FACE_COLS;
         double u1 = -1 + 2.0 * (c + 1) / FACE_COLS;
         for (int r = 0; r < FACE_ROWS; r++) {
            double v0 = r / (double) FACE_ROWS;
            double v1 = (r + 1) / (double) FACE_ROWS;
            // The 8×4 face grid is mapped onto the 5×3 cell grid. Row 3 is clamped to cell row 2,
            // and column c maps to c*5/8, so face columns 0..7 pick cells 0,0,1,1,2,3,3,4. This
            // lets each quad seal and flash with its cell.
            int cr = Math.min(HEX_ROWS - 1, r), cc = Math.min(HEX_COLS - 1, c * HEX_COLS / FACE_COLS);
            float ready = Math.min(cellIn(cr, cc, t), 1f);
            if (ready <= 0.02f) {
               continue; // not sealed yet
            }
            Vec3 p00 = surface(u0, v0), p01 = surface(u0, v1),
                  p11 = surface(u1, v1), p10 = surface(u1, v0);
            float lit = cellLit(cr, cc, t);
            int color = FxGeometry.lerpColor(PANE, FLASH_WHITE, lit);
            float alpha = (0.10f + 0.28f * lit) * ready * a;
            FxGeometry.quadShaded(buffer, cam, p00.x, p00.y, p00.z, color, alpha,
                  p01.x, p01.y, p01.z, color, alpha * 0.75f,
                  p11.x, p11.y, p11.z, color, alpha * 0.75f,
                  p10.x, p10.y, p10.z, color, alpha);
         }
      }
   }

   /** Each cell as a hexagonal outline traced on the surface: it grows in as
   * the cell seals (see {@link #cellIn}) and brightens under the shock ring. */
   private void drawCells(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
         Vector3f camUp, float t) {
      float a = sheetAlpha(t);
      if (a <= 0.02f) {
         return;
      }
      // nominal cell radii in surface UV
      double du = 2.0 / HEX_COLS * 0.5, dv = 1.0 / HEX_ROWS * 0.58;
      for (int row = 0; row < HEX_ROWS; row++) {
         for (int col = 0; col < HEX_COLS; col++) {
            float in = cellIn(row, col, t);
            if (in <= 0.02f) {
               continue; // not yet sealed
            }
            float lit = cellLit(row, col, t);
            double cu = cellU(row, col);
            // during the wrap, cells near the centre line tint toward pink
            float lead = frmWrap * (float) Math.max(0.0, 1.0 - Math.abs(cu));
            int base = FxGeometry.lerpColor(PANE_PALE, RIM_PINK, 0.55f * lead);
            int color = FxGeometry.lerpColor(base, FLASH_WHITE, lit);
            float alpha = (0.30f + 0.60f * lit + 0.18f * lead) * in * a;
            // hexagonal rim around the cell centre
            double cv = cellV(row);
            Vec3 prev = null;
            // k runs to 6 so the last vertex returns to the first and closes the hexagon. The
            // first pass only sets prev.
            for (int k = 0; k <= 6; k++) {
               double ang = Math.PI / 6 + Math.PI / 3 * k;
               double u = cu + Math.cos(ang) * du * in;
               double v = cv + Math.sin(ang) * dv * in;
               // The rim is clamped just inside the sheet. Offset or edge cells are flattened at
               // the border instead of being sampled off the surface.
               Vec3 p = surface(Math.max(-1, Math.min(1, u)),
                     Math.max(0.02, Math.min(0.98, v)));
               if (prev != null) {
                  FxGeometry.segment(buffer, cam, camLeft, camUp, prev, p,
                        0.025f + 0.03f * lit, color, alpha);
               }
               prev = p;
            }
         }
      }
   }

   /** Glowing cords along the sheet's top, bottom and side edges. */
   private void drawCords(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
         Vector3f camUp, float t) {
      float a = sheetAlpha(t);
      if (a <= 0.02f) {
         return;
      }
      float hot = 0.55f + 0.45f * bash;
      for (int e = 0; e <= 1; e++) {
         double v = e == 0 ? 0.02 : 0.98;
         Vec3 prev = null;
         for (int i = 0; i <= RIM_STEPS; i++) {
            double u = -1 + 2.0 * i / RIM_STEPS;
            Vec3 p = surface(u, v);
            if (prev != null) {
               FxGeometry.segment(buffer, cam, camLeft, camUp, prev, p, 0.055f, RIM_PINK, hot * a);
            }
            prev = p;
         }
      }
      for (int e = -1; e <= 1; e += 2) {
         Vec3 prev = null;
         for (int i = 0; i <= RIM_STEPS; i++) {
            double v = 0.02 + 0.96 * i / RIM_STEPS;
            Vec3 p = surface(e, v);
            if (prev != null) {
               FxGeometry.segment(buffer, cam, camLeft, camUp, prev, p, 0.055f, RIM_PINK, hot * a);
            }
            prev = p;
         }
      }
   }

   /** Trailing ribbons streaming back off both side edges while charging. */
   private void drawWake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
         Vector3f camUp, float t) {
      if (t <= formEnd || t >= bashAt || dying) {
         return;
      }
      float a = fade * Math.min(1f, (t - formEnd) / 3f);
      for (int e = -1; e <= 1; e += 2) {
         Vec3 root = surface(e, 0.62);
         Vec3[] pts = new Vec3[4];
         for (int i = 0; i < pts.length; i++) {
            double k = i / (double) (pts.length - 1);
            pts[i] = floorSafe(root
                  .subtract(dir.scale(span() * 1.6 * k))
                  .add(right().scale(e * span() * 0.25 * k))
                  .add(0, Math.sin(k * Math.PI) * 0.12, 0));
         }
         FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
               (float) (span() * 0.22), 0.02f, PANE_PALE, PANE, 0.35f * a, 0f);
      }
   }

   /** The impact: an expanding camera-facing ring, a hexagon around the struck
   * spot, and the bottom edge flashing down to the ground. */
   private void drawBash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
         Vector3f camUp, float t) {
      if (bash <= 0.03f) {
         return;
      }
      float spread = 1f - bash;
      // shock ring off the struck spot, growing as it fades
      Vec3 at = surface(DENT_U, 0.56);
      float r = (float) (span() * (0.6 + spread * 1.9));
      // lift the ring so it never dips below the floor
      MoveFxDraw.camRing(buffer, cam, camLeft, camUp,
            new Vec3(at.x, Math.max(at.y, frmMinY + r + 0.1), at.z),
            r, 0.14f, FLASH_WHITE, 0.65f * bash * fade, 28);
      // a hexagon laid on the surface around the struck spot
      Vec3 tu = surface(DENT_U + 0.06, 0.56).subtract(surface(DENT_U - 0.06, 0.56));
      Vec3 tv = surface(DENT_U, Math.min(0.98, DENT_V + 0.06))
            .subtract(surface(DENT_U, Math.max(0.02, DENT_V - 0.06)));
      // If the surface has collapsed to a point, the tangents fall back to the sideways axis and
      // world up. This keeps normalize() from dividing by a near-zero length.
      tu = tu.lengthSqr() > 1e-6 ? tu.normalize() : frmSide;
      tv = tv.lengthSqr() > 1e-6 ? tv.normalize() : new Vec3(0, 1, 0);
      Vec3 prev = null;
      for (int i = 0; i <= 6; i++) {
         double ang = Math.PI / 6 + Math.PI / 3 * i;
         Vec3 p = at.add(tu.scale(Math.cos(ang) * r)).add(tv.scale(Math.sin(ang) * r));
         if (prev != null) {
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, p, 0.1f, FLASH_WHITE, 0.7f * bash * fade);
         }
         prev = p;
      }
      // the bottom edge flashes down to the ground
      Vec3 last = null;
      for (int i = 0; i <= RIM_STEPS; i++) {
         double u = -1 + 2.0 * i / RIM_STEPS;
         Vec3 e = surface(u, 0.02);
         Vec3 g = new Vec3(e.x, frmMinY, e.z);
         if (last != null) {
            FxGeometry.wall(buffer, cam, last, g, 0.12f * (0.5f + spread),
                  PANE, PANE, 0.3f * bash * fade, 0f);
         }
         last = g;
      }
   }

   /* ==========================================================================
   * DARK FOG
   * ========================================================================== */

   @Override
   protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
      // The fog pass calls prepare itself, so it does not depend on renderCore having run first in
      // the same frame.
      prepare(t);
      // The dark pass draws every face quad whether its cell has sealed or not. It only scales
      // with sheetAlpha, which is kept at 0.22 of the coloured sheet.
      float a = sheetAlpha(t) * 0.22f;
      if (a <= 0.02f) {
         return;
      }
      // darken the full face grid behind the coloured sheet
      for (int c = 0; c < FACE_COLS; c++) {
         double u0 = -1 + 2.0 * c / FACE_COLS, u1 = -1 + 2.0 * (c + 1) / FACE_COLS;
         for (int r = 0; r < FACE_ROWS; r++) {
            double v0 = r / (double) FACE_ROWS, v1 = (r + 1) / (double) FACE_ROWS;
            Vec3 p00 = surface(u0, v0), p01 = surface(u0, v1),
                  p11 = surface(u1, v1), p10 = surface(u1, v0);
            FxGeometry.quadFace(fog, cam,
                  p00.x, p00.y, p00.z, p01.x, p01.y, p01.z,
                  p11.x, p11.y, p11.z, p10.x, p10.y, p10.z, GLASS_SHADOW, a);
         }
      }
   }
}
