package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** MOVE/Decorate — a cream cloud gathers at the caster's hand, is piped as a
 *  rope of cream onto the target and winds up its body as a helix; then a
 *  rosette, two berries, a bow and a crowning star are seated one by one on the
 *  target's silhouette, followed by a reveal glimmer.
 *
 *  <p>{@code drawnUser()/drawnTarget()} are the posed silhouettes,
 *  {@code ropePoint(k,t)} the arced rope, {@code wound(t)/helixRadius()} the
 *  spiral up the body, {@code pieceAt(p)} a dress slot on the silhouette,
 *  {@code shown(t)} the reveal ease and {@code spill[]} the frosting marks on
 *  the ground.</p> */
final class DecorateFx extends AbstractMoveFx {
  // Cream palette: whipped cream, rose pink, caramel gold, frost, berry red/dark, leaf.
  private static final int CREAM = 0xFFFFF2E4;
  private static final int ROSE = 0xFFFF7BB8;
  private static final int DEEP_ROSE = 0xFFC93C86;
  private static final int PALE = 0xFFFFD9E8;
  private static final int GOLD = 0xFFFFD98A;
  private static final int WHITE = 0xFFFFF4FA;
  private static final int BERRY = 0xFFFF3B34;
  private static final int LEAF = 0xFF7FC65C;

  private static final int NOMINAL = 52;
  private static final int GATHER_END = 12;
  private static final int PIPE_TICK = 13;
  private static final int ARRIVE_END = 24;
  private static final int DRESS_START = 24;
  private static final int DRESS_STEP = 3;
  private static final int SHOW_TICK = 42;
  private static final int MOVE_END = 52;

  // The five dress pieces, in seating order — slot fixes the look too.
  private static final int PIECES = 5;
  private static final int ROSETTE = 0, BERRY_R = 1, BERRY_L = 2, BOW = 3, STAR = 4;

  private static final long EDGE_WINDOW = 240L;
  private static final double EDGE_WIDTH = 0.055;
  private static final int ROPE_SEGS = 12;
  private static final double ROPE_BOW = 0.55;     // sine arc height, × dress reach
  private static final float SEAT_TICKS = 4f;      // per-piece emerge + settle
  private static final float SHOW_TICKS = 6f;      // the revealed glimmer
  private static final int HELIX_SEGS = 26;
  private static final double HELIX_TURNS = 2.4;
  private static final double HELIX_CLEAR = 0.08;  // outward radial clearance off the silhouette
  private static final int SPILL_MARKS = 8;
  private static final double SPILL_OUT = 0.22;    // ring outward of the silhouette × dress reach

  private static final int PETALS = 7;
  private static final int STAR_POINTS = 5;
  private static final int BERRY_SIDES = 7;
  private static final int BERRY_RINGS = 3;
  private static final float BERRY_LAT = 1.45f;    // sin limit: sparse rings read from the front
  private static final int BOW_SEGS = 9;

  private static final float DROP_FALL = 0.020f;   // fall speed of cream drips
  private static final float DROP_DRAG = 0.985f;
  private static final Vec3 UP = new Vec3(0, 1, 0);

  private final Piece[] pieces = new Piece[PIECES];
  private final int gatherEnd, pipeTick, arriveEnd, dressStart, dressStep, showTick, moveEnd;
  private Vec3 nozzle;                // the hand the stream pours from
  private Vec3[] spill;               // grounded frosting marks under the defender
  private boolean piped;
  private boolean landed;

  DecorateFx(Vec3 source, Entity target, Vec3 targetFallback, float scale,
             int durationTicks) {
    super(source, target, targetFallback, scale, durationTicks);
    // Gather lasts about a quarter of the cast at most, never under 5 ticks; a 52-tick cast gives
    // min(12, 13) = 12.
    gatherEnd = Math.max(5, Math.min(beat(GATHER_END), duration / 4));
    // Each later beat is pushed past the one before, so rounding on short casts can never reorder
    // gather, pipe, arrival and dressing.
    pipeTick = Math.max(gatherEnd + 1, beat(PIPE_TICK));
    // The stream always gets at least 6 ticks to cross, so crossing() never jumps straight from 0
    // to 1.
    arriveEnd = Math.max(pipeTick + 6, beat(ARRIVE_END));
    dressStart = Math.max(arriveEnd, beat(DRESS_START));
    // Room left for seating after dressStart, keeping 8 ticks spare; on a short cast it is floored
    // at one tick per piece.
    int room = Math.max(PIECES, duration - dressStart - 8);
    // Step between seats is never 0, so every piece has its own seat tick; at 52 ticks nominal,
    // min(3, 20/5 = 4) = 3.
    dressStep = Math.max(1, Math.min(beat(DRESS_STEP), room / PIECES));
    // Show waits until all five pieces have seat ticks but stays at least 4 ticks before the end;
    // on very short casts the cap wins, and pieces whose seat tick falls at or after showTick are
    // never seated, because dressAct stops running at showTick.
    showTick = Math.min(duration - 4, Math.max(dressStart + dressStep * PIECES, beat(SHOW_TICK)));
    // moveEnd stays at least 3 ticks past showTick even when that overshoots the duration, so
    // showAct always gets a short sparkle tail.
    moveEnd = Math.max(showTick + 3, Math.min(duration, beat(MOVE_END)));

    for (int i = 0; i < PIECES; i++) {
      Piece p = new Piece();
      p.seatAt = dressStart + dressStep * i;
      // Uniform in ±0.03 rad per tick; only the rosette uses it to turn its petals.
      p.spin = (rnd.nextDouble() - 0.5) * 0.06;   // rad per tick while orbiting
      pieces[i] = p;
    }
  }

  /** Round an authored beat to this cast's length (52 ticks nominal). */
  private int beat(int nominal) {
    // Scales an authored tick linearly to this cast's length: on a 26-tick cast, beat(24) =
    // round(24 × 26 / 52) = 12. Floored at 1 so no beat falls on tick 0.
    return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
  }

  private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

  private static float ease(float k) {
    float e = clamp01(k);
    // Smoothstep: 0 at 0, 1 at 1, flat slope at both ends; input outside 0..1 is clamped first.
    return e * e * (3f - 2f * e);
  }

  // ---- Posed geometry (the actual silhouettes as drawn) -----------------------

  /** The confectioner's own silhouette as drawn — posed launch shell wins. */
  private AABB drawnUser() {
    AABB posed = posedUserBox();
    if (posed != null) return posed;
    Entity u = userEntity();
    // With no caster entity, a box 1.2 wide hangs mostly below the source point (1.2 down, 0.4
    // up), standing in for a body around the mouth.
    return u != null ? drawnBox(u)
        : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
  }

  /** The confection target's silhouette as drawn — posed shell wins. */
  private AABB drawnTarget() {
    AABB posed = posedTargetBox();
    return posed != null ? posed : targetBox;
  }

  private static double reachOf(AABB b) {
    // Largest side of the box, so a wide or flat build is measured by its widest side rather than
    // its height.
    return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
  }

  /** The confectioner's own scale — the edge flow width is measured against it. */
  private double userReach() { return Math.max(0.6, reachOf(drawnUser())); }

  /** The dressed one's own scale — pieces and bows are sized to buttons on THEM. */
  private double dressReach() { return Math.max(0.6, reachOf(drawnTarget())); }

  // ---- Anchors & helpers -------------------------------------------------------

  /** The caster's main hand — where the cream cloud pours from. */
  private Vec3 nozzleNow() { return mainHand(mouth()); }

  /** Where the rope springs from once the stream is piped. */
  private Vec3 pipeFrom() { return nozzle != null ? nozzle : nozzleNow(); }

  /** Stream travel 0..1 across [pipeTick, arriveEnd]. */
  private float crossing(float t) {
    // The divisor is at least 1, so equal ticks cannot divide by zero.
    return clamp01((t - pipeTick) / Math.max(1, arriveEnd - pipeTick));
  }

  /** Where the rope's tip rests on the target (80% of its height). */
  private Vec3 ropeEnd() {
    AABB b = drawnTarget();
    // The tip is on the vertical centre line, not on the box surface.
    return new Vec3(b.getCenter().x, b.minY + b.getYsize() * 0.80, b.getCenter().z);
  }

  /** A rope point at chord fraction {@code k}: the straight hand→target lerp,
   *  lifted along a sine arc (peak mid-air) plus a faint sideways wobble, so the
   *  cream string reads as PIPED rather than drawn. Shared by the draw and every
   *  trail emitter so the stream and its motes never disagree. */
  private Vec3 ropePoint(float k, float t) {
    Vec3 a = pipeFrom();
    Vec3 b = ropeEnd();
    Vec3 run = a.lerp(b, k);
    double arc = Math.sin(k * Math.PI) * dressReach() * ROPE_BOW;
    // The wobble fades to 0 at the target end (1 − k), so the tip always lands on ropeEnd.
    double wobble = Math.sin(t * 0.30 + k * 7.0) * dressReach() * 0.04 * (1 - k);
    Vec3 side = b.subtract(a);
    Vec3 lat = new Vec3(-side.z, 0, side.x);
    // When hand and target line up vertically, the side direction is undefined; +X is used
    // instead.
    lat = lat.lengthSqr() > 1.0e-6 ? lat.normalize() : new Vec3(1, 0, 0);
    return run.add(0, arc, 0).add(lat.scale(wobble));
  }

  /** Helix climb 0..1 from the rope's arrival until the second piece is seated. */
  private float wound(float t) {
    // The climb finishes as the third piece (index 2) is seated, not the second. With the nominal
    // beats it runs from tick 24 to 24 + 3 × 2 = 30.
    return clamp01((t - arriveEnd) / Math.max(1, dressStart + dressStep * 2 - arriveEnd));
  }

  /** A piece's settle ease on 0..1 after its seat tick. */
  private float seated(int i, float t) {
    // Negative before the seat tick, which clamps to 0, so an unseated piece draws nothing.
    return ease((t - pieces[i].seatAt) / SEAT_TICKS);
  }

  /** Anchor one piece the moment it lands: a slot on the silhouette stored
   *  relative to the box, so {@code pieceAt} hugs any build. */
  private void seat(int i) {
    Piece p = pieces[i];
    AABB b = drawnTarget();
    Vec3 c = b.getCenter();
    p.placed = true;
    if (i == STAR) {                          // crown: straight up, nothing to hug
      // The star takes height 1.0 and radius 0, so pieceAt puts it on the box top centre, raised
      // by 0.10 of dress reach.
      p.out = UP;
      p.flat = new Vec3(1, 0, 0);
      p.outK = 0.0;
      p.heightF = 1.0;
      p.lift = 0.10;
      return;
    }
    Vec3 at = onTargetBody();
    if (i == BOW) {                           // knot at a fixed height, not a random body pick
      // Only the height is overridden; the bow's horizontal spot still comes from the random body
      // point.
      at = new Vec3(at.x, b.minY + b.getYsize() * 0.72, at.z);
    }
    Vec3 flat = new Vec3(at.x - c.x, 0, at.z - c.z);
    double half = Math.max(b.getXsize(), b.getZsize()) * 0.5;
    // Radius share is capped at 1.15 so a point picked outside the box corners still stays close
    // to the body; a box with no width keeps the piece on the centre line.
    p.outK = half > 1.0e-6 ? Math.min(1.15, flat.length() / half) : 0.0;
    p.flat = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
    // A box with no height puts the piece at mid-height.
    p.heightF = b.getYsize() > 1.0e-6 ? (at.y - b.minY) / b.getYsize() : 0.5;
    Vec3 out = at.subtract(c);
    // A point at the exact centre faces up, so planeOf still has an axis.
    p.out = out.lengthSqr() > 1.0e-6 ? out.normalize() : UP;
  }

  /** The dress world position of a piece: its slot hugged onto the live silhouette
   *  (recomputed every frame, so it rides the body), stood off by its own lift. */
  private Vec3 pieceAt(Piece p) {
    AABB b = drawnTarget();
    Vec3 c = b.getCenter();
    // r is 0 when outK is 0, which sets the piece on the vertical centre line whatever flat holds.
    double r = Math.max(b.getXsize(), b.getZsize()) * 0.5 * p.outK;
    double y = b.minY + b.getYsize() * p.heightF + dressReach() * p.lift;
    return new Vec3(c.x + p.flat.x * r, y, c.z + p.flat.z * r);
  }

  /** A piece's drawn reach — its body piece sized as a fraction of dress reach. */
  private float pieceRadius(int i) {
    double k = switch (i) {
      case ROSETTE -> 0.16;
      case BERRY_R, BERRY_L -> 0.09;
      case BOW -> 0.14;
      default -> 0.22;                        // STAR
    };
    return (float) (dressReach() * k);
  }

  /** Reveal ease 0..1 after the show tick. */
  private float shown(float t) {
    // Holds at exactly 0 until showTick, then reaches 1 after SHOW_TICKS = 6 ticks.
    return t < showTick ? 0f : ease((t - showTick) / SHOW_TICKS);
  }

  /** Helix radius: half the silhouette's widest horizontal extent plus a
   *  fraction of dress reach, so the helix sits just off the body. */
  private double helixRadius() {
    AABB b = drawnTarget();
    return Math.max(b.getXsize(), b.getZsize()) * 0.5 + dressReach() * HELIX_CLEAR;
  }

  /** Mark a ring of frosting on the GROUND around the defender at arrival. */
  private void laySpill() {
    AABB b = drawnTarget();
    Vec3 c = b.getCenter();
    double r = Math.max(b.getXsize(), b.getZsize()) * 0.5 + dressReach() * SPILL_OUT;
    spill = new Vec3[SPILL_MARKS];
    for (int i = 0; i < SPILL_MARKS; i++) {
      // Fixed 45° steps: 8 marks fill the whole circle only while SPILL_MARKS stays 8.
      double a = Math.PI / 4.0 * i;
      // Set at 0.8 of the ring radius, lifted 0.03 above the ground.
      spill[i] = groundAt(c.x + Math.cos(a) * r * 0.8, c.z + Math.sin(a) * r * 0.8).add(0, 0.03, 0);
    }
  }

  @Override
  protected void onTick() {
    if (age == 1) {
      sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.35f, 1.55f);
      sound(source, SoundEvents.HONEY_BLOCK_PLACE, 0.30f, 1.3f);
    }
    // Runs once on the arrival tick, whichever act is active, so the spill exists before drawSpill
    // reads it.
    if (!landed && age >= arriveEnd) {
      landed = true;
      laySpill();
      sound(ropeEnd(), SoundEvents.HONEY_BLOCK_PLACE, 0.5f, 0.95f);
      sound(ropeEnd(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.35f, 1.25f);
    }
    // Acts split by tick: gather up to and including gatherEnd, then pipe, dress and show.
    if (age <= gatherEnd) gatherAct();
    else if (age < dressStart) pipeAct();
    else if (age < showTick) dressAct();
    else showAct();
  }

  private void gatherAct() {
    // Reaches 1 on the final gather tick; age is ≥ 1 here so the first value is above 0.
    float k = (float) age / gatherEnd;
    gatherSelf(0.4f + 0.5f * k);                          // wrapped in cream, building
    Vec3 hand = nozzleNow();
    for (int i = 0; i < 3; i++) {                         // motes stream user → hand
      Vec3 from = onCasterBody();
      Vec3 pull = hand.subtract(from);
      // A body point on top of the hand has no pull direction and is skipped, so normalize never
      // sees a zero vector.
      if (pull.lengthSqr() < 1e-6) continue;
      mote(from, pull.normalize().scale(0.05 + rnd.nextDouble() * 0.05),
          12 + rnd.nextInt(5), 0.035f * scale, CREAM, PALE, 0f, 0.96f);
    }
    if (age % 3 == 0) {
      sound(hand, SoundEvents.AMETHYST_BLOCK_CHIME, 0.14f, 1.6f + rnd.nextFloat() * 0.35f);
    }
  }

  private void pipeAct() {
    // The hand is fixed once here, so the rope no longer follows the caster's arm after the pour
    // starts.
    if (!piped && age >= pipeTick) {
      piped = true;
      thrustSelf(0f);                                     // lean into the pour
      nozzle = nozzleNow();
      sound(nozzle, SoundEvents.HONEY_BLOCK_PLACE, 0.55f, 1.05f);
      sound(nozzle, SoundEvents.SLIME_SQUISH, 0.35f, 1.45f);
      sound(nozzle, SoundEvents.NOTE_BLOCK_BELL.value(), 0.30f, 1.6f);
    }
    float k = crossing(age);
    Vec3 head = ropePoint(Math.min(1f, k), age);
    for (int i = 0; i < 2; i++) {                         // cream cloud at the leading tip
      mote(head.add(jitter(dressReach() * 0.05)), jitter(0.014),
          10 + rnd.nextInt(6), 0.035f * scale, CREAM, ROSE, 0f, 0.95f);
    }
    if (age % 3 == 0) {                                   // a sticky blob rides the rope
      Vec3 blob = ropePoint(0.25f + rnd.nextFloat() * 0.5f, age);
      puff(blob, jitter(0.012).add(0, -0.01, 0), 22 + rnd.nextInt(10),
          (float) (dressReach() * 0.06), 0.008f, CREAM, 0.26f, DROP_FALL, DROP_DRAG);
    }
    if (age % 4 == 0) {
      sound(head, SoundEvents.SLIME_SQUISH, 0.16f, 1.3f + rnd.nextFloat() * 0.35f);
    }
  }

  private void dressAct() {
    for (int i = 0; i < PIECES; i++) {
      // Each piece fires once, only on the exact tick age matches its seatAt.
      if (age != pieces[i].seatAt) continue;
      seat(i);
      Vec3 at = pieceAt(pieces[i]);
      sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 1.05f + i * 0.12f);
      sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.25f, 1.2f + i * 0.14f);
      if (i == BERRY_R || i == BERRY_L) {
        sound(at, SoundEvents.SWEET_BERRY_BUSH_BREAK, 0.3f, 1.4f);
      }
      for (int k = 0; k < 7; k++) {           // accent sparkle at the seat
        mote(at.add(jitter(pieceRadius(i) * 0.8)),
            pieces[i].out.scale(0.03 + rnd.nextDouble() * 0.04).add(jitter(0.02)),
            14 + rnd.nextInt(8), 0.04f * scale, WHITE, ROSE, -0.001f, 0.95f);
      }
    }
    if (age % 3 == 0) {
      // Creep the helix tip up the body and shed a trail mote behind it
      float k = wound(age);
      // k = 1 gives 2.4 turns, about 864°, matching the drawn helix's turn count.
      double a = k * HELIX_TURNS * Math.PI * 2.0;
      AABB b = drawnTarget();
      double r = helixRadius();
      Vec3 at = new Vec3(b.getCenter().x + Math.cos(a) * r,
          b.minY + b.getYsize() * (0.15 + 0.70 * k),
          b.getCenter().z + Math.sin(a) * r);
      mote(at, new Vec3(0, 0.02, 0).add(jitter(0.012)), 14 + rnd.nextInt(6),
          0.035f * scale, CREAM, PALE, -0.0008f, 0.96f);
      sound(at, SoundEvents.SLIME_SQUISH, 0.12f, 1.55f + rnd.nextFloat() * 0.3f);
    }
  }

  private void showAct() {
    if (age == showTick) {
      Vec3 c = drawnTarget().getCenter();
      sound(c, SoundEvents.BEACON_ACTIVATE, 0.35f, 1.7f);
      sound(c, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.55f, 1.35f);
      sound(c, SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 1.0f);
      for (int i = 0; i < PIECES; i++) {                  // the reveal glimmer, piece by piece
        Piece p = pieces[i];
        // A piece missed because its seat tick fell on or after showTick gets no glimmer.
        if (!p.placed) continue;
        for (int k = 0; k < 8; k++) {
          mote(pieceAt(p).add(jitter(pieceRadius(i))),
              p.out.scale(0.03).add(0, 0.06 + rnd.nextDouble() * 0.06, 0).add(jitter(0.025)),
              20 + rnd.nextInt(12), 0.045f * scale, rnd.nextBoolean() ? GOLD : ROSE,
              WHITE, -0.0012f, 0.96f);
        }
      }
    }
    if (age % 4 == 0 && age < moveEnd) {                 // keep the decorated body sparkling
      // A random slot may still be unseated; then only the chime sounds.
      Piece p = pieces[rnd.nextInt(PIECES)];
      if (p.placed) {
        mote(pieceAt(p).add(jitter(dressReach() * 0.08)),
            new Vec3(0, 0.03, 0).add(jitter(0.015)), 16 + rnd.nextInt(8),
            0.035f * scale, PALE, GOLD, -0.001f, 0.96f);
      }
      sound(drawnTarget().getCenter(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.12f, 1.75f + rnd.nextFloat() * 0.25f);
    }
  }

  // ==== Core geometry ==========================================================

  @Override
  protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    drawEdge(buffer, cam, camLeft, camUp, t);
    drawRope(buffer, cam, camLeft, camUp, t);
    drawHelix(buffer, cam, t);
    drawPieces(buffer, cam, camLeft, camUp, t);
    drawSpill(buffer, cam, t);
  }

  /** Ink flow over the caster's edge while the stream crosses, fading out by
   *  arrival. Direction +1 is tried first; -1 only if +1 drew nothing. */
  private void drawEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    // Runs only after the pour, and stops 4 ticks past arrival.
    if (!piped || t > arriveEnd + 4) return;
    // Fades from full at pipeTick to 0 at arrival.
    float a = clamp01(1f - (t - pipeTick) / Math.max(1, arriveEnd - pipeTick)) * fade;
    if (a <= 0.03f) return;
    float w = (float) (userReach() * EDGE_WIDTH) * scale;
    // If +1 draws nothing, the same call is tried again with -1.
    if (!edgeFlow(buffer, cam, camLeft, camUp, 1, EDGE_WINDOW, w, CREAM, WHITE, 0.85f * a)) {
      edgeFlow(buffer, cam, camLeft, camUp, -1, EDGE_WINDOW, w, CREAM, WHITE, 0.85f * a);
    }
  }

  /** The cream rope: a thick bead line laid along the live arc from the hand to
   *  the tip, plus a bright inner strand, ending in a tip spark. Reads the
   *  SAME {@link #ropePoint} the motes ride, so string and sparkle agree. */
  private void drawRope(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    if (!piped || t > arriveEnd + 6) return;
    float k = crossing(t);
    // Fade a touch as the seating begins — the wound helix takes over from here.
    float tail = clamp01((t - arriveEnd) / 6f);
    float alpha = (0.75f - 0.60f * tail) * fade;
    if (alpha <= 0.03f) return;
    // At least one segment is drawn from the first piped tick, so the tip spark always has a line.
    int shown = Math.max(1, Math.round(ROPE_SEGS * k));
    // After arrival the start slides to 0.6 of the chord over 6 ticks while the tip stays at the
    // target.
    Vec3 prev = ropePoint(tail * 0.6f, t);    // the back end retracts toward the target as it fades
    float w = (float) (dressReach() * 0.055) * scale;
    for (int i = 1; i <= shown; i++) {
      // Segments spread over [start, 1] with a step of 1/ROPE_SEGS, so only the first `shown`
      // steps of the arc are laid.
      float f = tail * 0.6f + (1f - tail * 0.6f) * (i / (float) ROPE_SEGS);
      Vec3 next = ropePoint(f, t);
      FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, w, CREAM, alpha);
      FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, w * 0.4f, WHITE, alpha * 0.8f);
      prev = next;
    }
    FxGeometry.spark(buffer, cam, camLeft, camUp, prev.x, prev.y, prev.z, w * 1.6f, WHITE, ROSE, alpha);
  }

  /** The wound climb: a thin cream helix winding up the body from near its
   *  base, fading back as the pieces are revealed. */
  private void drawHelix(VertexConsumer buffer, Vec3 cam, float t) {
    float k = wound(t);
    if (k <= 0.02f) return;
    // The reveal dims the helix by at most half; it never goes out through shown alone.
    float alpha = 0.45f * k * (1f - 0.50f * shown(t)) * fade;
    if (alpha <= 0.02f) return;
    AABB b = drawnTarget();
    Vec3 base = new Vec3(b.getCenter().x, b.minY + b.getYsize() * 0.12, b.getCenter().z);
    float r = (float) helixRadius();
    float h = (float) (b.getYsize() * 0.78);
    FxGeometry.spiralDir(buffer, cam, base.x, base.y, base.z, UP, r, h,
        (float) HELIX_TURNS, (float) (t * 0.03), (float) (dressReach() * 0.05),
        CREAM, alpha, HELIX_SEGS, k);
  }

  /** The five pieces at their silhouette slots — each type its own icing silhouette. */
  private void drawPieces(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
    for (int i = 0; i < PIECES; i++) {
      Piece p = pieces[i];
      if (!p.placed) continue;
      float on = seated(i, t);
      // Seated drawing also waits for the ease to pass a visible minimum.
      if (on <= 0.03f) continue;
      float alpha = (0.80f + 0.20f * shown(t)) * on * fade;
      switch (i) {
        case ROSETTE -> drawRosette(buffer, cam, p, on, alpha, t);
        case BERRY_R, BERRY_L -> drawBerry(buffer, cam, camLeft, camUp, p, i, on, alpha);
        case BOW -> drawBow(buffer, cam, camLeft, camUp, p, on, alpha, t);
        default -> drawStar(buffer, cam, p, on, alpha, t);
      }
    }
  }

  /** ROSETTE — an iced flower: a ring of slowly turning cream petals around a
   *  small cream dome. */
  private void drawRosette(VertexConsumer buffer, Vec3 cam, Piece p, float on, float alpha, float t) {
    float r = pieceRadius(ROSETTE) * on;
    Vec3[] f = planeOf(p.out);
    // Each piece is raised along its outward normal so it sits on the surface, not inside the
    // body.
    Vec3 c = pieceAt(p).add(p.out.scale(r * 0.35));
    for (int i = 0; i < PETALS; i++) {
      double a = p.spin * t + (Math.PI * 2.0 / PETALS) * i;
      Vec3 out = f[0].scale(Math.cos(a)).add(f[1].scale(Math.sin(a)));
      Vec3 tip = c.add(out.scale(r)).add(p.out.scale(r * 0.25));
      FxGeometry.shard(buffer, cam, c, tip, r * 0.42f, CREAM, WHITE, alpha * 0.9f);
    }
    FxGeometry.sphereBand(buffer, cam, c.add(p.out.scale(r * 0.2)), p.out, r * 0.42f,
        -1.2f, 1.2f, 2, PETALS, CREAM, WHITE, alpha, alpha);
  }

  /** BERRY — a red dome with a stalk, a leaf and a glisten point. {@code i} is
   *  the piece slot. */
  private void drawBerry(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                         Piece p, int i, float on, float alpha) {
    float r = pieceRadius(i) * on;
    Vec3 c = pieceAt(p).add(p.out.scale(r * 1.05));
    FxGeometry.sphereBand(buffer, cam, c, UP, r, -BERRY_LAT, BERRY_LAT, BERRY_RINGS, BERRY_SIDES,
        DEEP_ROSE, BERRY, alpha, alpha);
    // stalk + tiny leaf
    Vec3 stalkTop = c.add(0, r * 1.5, 0);
    FxGeometry.segment(buffer, cam, camLeft, camUp, c.add(0, r * 0.7, 0), stalkTop, r * 0.16f, LEAF, alpha * 0.9f);
    Vec3[] f = planeOf(p.out);
    FxGeometry.shard(buffer, cam, stalkTop, stalkTop.add(f[0].scale(r * 1.3)).add(0, r * 0.3, 0),
        r * 0.36f, LEAF, PALE, alpha * 0.85f);
    FxGeometry.spark(buffer, cam, camLeft, camUp, c.x, c.y + r * 0.5, c.z, r * 0.5f, WHITE, PALE, alpha * 0.5f);
  }

  /** BOW — twin ribbon loops with a knot and two trailing tails, turned to face
   *  out like a tiny bow tie. */
  private void drawBow(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                       Piece p, float on, float alpha, float t) {
    float r = pieceRadius(BOW) * on;
    Vec3[] f = planeOf(p.out);                // f[0] spans the body, f[1] is up-ish
    Vec3 c = pieceAt(p).add(p.out.scale(r * 0.6));
    for (int side = -1; side <= 1; side += 2) {
      // A ribbon loop swept out along f[0] by the side sign
      Vec3 prev = c;
      for (int i = 1; i <= BOW_SEGS; i++) {
        double k = i / (double) BOW_SEGS;
        double a = k * Math.PI * 2.0;
        // Lobe width: 0 at the knot, widest mid-loop, doubled by k, so each loop leaves the knot
        // and swings back near f[0] × side × 0.7r.
        Vec3 next = c.add(f[0].scale(side * r * (0.35 + 0.65 * Math.sin(k * Math.PI)) * 2.0 * k))
                     .add(f[1].scale(Math.sin(a) * r * 0.55));
        FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, r * 0.22f, ROSE, alpha);
        prev = next;
      }
      // Trailing tail from the knot
      Vec3 tail = c.add(f[0].scale(side * r * 0.5)).subtract(f[1].scale(r * (1.4 + 0.15 * Math.sin(t * 0.12 + side))));
      FxGeometry.segment(buffer, cam, camLeft, camUp, c, tail, r * 0.20f, DEEP_ROSE, alpha * 0.9f);
    }
    FxGeometry.sphereBand(buffer, cam, c, p.out, r * 0.30f, -1.3f, 1.3f, 2, 6, DEEP_ROSE, ROSE, alpha, alpha);
  }

  /** STAR — a gold five-point star hovering just above the crown. */
  private void drawStar(VertexConsumer buffer, Vec3 cam, Piece p, float on, float alpha, float t) {
    float r = pieceRadius(STAR) * on;
    Vec3 c = pieceAt(p).add(0, r * 0.6, 0);
    Vec3[] f = planeOf(UP);
    for (int i = 0; i < STAR_POINTS; i++) {
      double a = t * 0.02 + (Math.PI * 2.0 / STAR_POINTS) * i;   // a slow, even turn
      Vec3 out = f[0].scale(Math.cos(a)).add(f[1].scale(Math.sin(a)));
      FxGeometry.shard(buffer, cam, c, c.add(out.scale(r)).add(0, r * 0.12, 0),
          r * 0.30f, GOLD, WHITE, alpha);
    }
    FxGeometry.sphereBand(buffer, cam, c, UP, r * 0.28f, -1.3f, 1.3f, 2, 6, GOLD, WHITE, alpha, alpha);
  }

  /** The spilled frosting: faint discs fading in on the ground around the target. */
  private void drawSpill(VertexConsumer buffer, Vec3 cam, float t) {
    if (spill == null) return;
    // Discs grow and fade in over 10 ticks from arrival.
    float k = clamp01((t - arriveEnd) / 10f);
    float alpha = 0.28f * k * fade;
    if (alpha <= 0.02f) return;
    float r = (float) (dressReach() * 0.10 * k);
    for (Vec3 at : spill) {
      FxGeometry.disc(buffer, cam, at, UP, r, 9, CREAM, PALE, alpha, 0f);
    }
  }

  /** Two unit axes spanning the plane perpendicular to {@code axis}. */
  private static Vec3[] planeOf(Vec3 axis) {
    // A near-zero axis falls back to up, so normalize never divides by zero.
    Vec3 n = axis.lengthSqr() < 1.0e-9 ? UP : axis.normalize();
    // The reference swaps to +X near vertical axes so the cross product does not collapse.
    Vec3 ref = Math.abs(n.y) < 0.9 ? UP : new Vec3(1, 0, 0);
    Vec3 u = n.cross(ref);
    u = u.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : u.normalize();
    return new Vec3[] { u, n.cross(u).normalize() };
  }

  /** One dressing slot: its outward direction and height share of the
   *  silhouette, its radius fraction, a surface lift, a tiny spin, and its seat beat. */
  private static final class Piece {
    boolean placed;
    Vec3 out = new Vec3(1, 0, 0);   // unit outward at seat time
    Vec3 flat = new Vec3(1, 0, 0);  // horizontal component of out, unit (or arbitrary flat)
    double outK;                    // silhouette-circle fraction at seat time
    double heightF;                 // fraction of the body's vertical extent
    double lift;                    // ride height above the surface, × dress reach
    double spin;                    // rosette petal turn rate, rad/tick
    int seatAt;
  }
}
