package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.PokemonRig;
import com.telvivel.mod.rig.RigGestures;
import com.telvivel.mod.rig.RigPose;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Ancient Ceaseless Edge — the foe is cut open, the honed edge is shed, and the
 * wound keeps bleeding from the fragments lodged in it.
 *
 * <p>Sequence:</p>
 * <ol>
 *   <li><b>Whetting</b> — a bone-light edge grows at the caster's ready hand;
 *       sparks tick off it and dark grit drifts down as it sharpens.</li>
 *   <li><b>The pass</b> — the edge swings in the moving hand, leaving a
 *       {@link #strokePath dark swathe} behind it.</li>
 *   <li><b>The open</b> — at the cut {@link #recordWound the wound line opens}
 *       on the target: a dark ribbon under a bright bone-white flash and seam,
 *       with spark spray and dark puffs.</li>
 *   <li><b>The shedding</b> — the edge shears off into {@link Sliver slivers}.
 *       Most lodge in the foe; the rest fly free, fall and lie on the ground
 *       (landing sounds capped). Afterwards the wound bleeds on from the
 *       lodged slivers.</li>
 * </ol>
 *
 * Fog: the swathe behind the hand, the dark wound ribbon and the sliver bodies
 * are drawn in dark violet shades; resting slivers get a grit-brown patch
 * under them.
 */
final class AncientCeaselessEdgeFx extends AbstractMoveFx {

    /** dark violet shell shades used in the fog. */
    private static final int SHELL = -14015952;
    private static final int SHELL_DEEP = -15659754;
    /** white-gold bone-steel and its deep shade. */
    private static final int BONE = -857642;
    private static final int BONE_DIM = -6581118;
    private static final int GLINT = -2693906;
    /** the opened flesh. */
    private static final int WOUND = 0xFF1B1018;
    /** ground grit under resting slivers and landing puffs. */
    private static final int GRIT = 0xFF544A3E;
    private static final int WHITE = -1;

    /** nominal (50-tick) timings, stretched to the move's duration. */
    private static final int NOMINAL = 50;
    private static final int WHET_END = 14;
    private static final int CUT_NOMINAL = 26;
    private static final int SHED_TICKS = 6;
    private static final float CONTACT_MIN = 0.46f, CONTACT_MAX = 0.62f;

    /** the hand carrying the edge and the motion windows read from it. */
    private static final int LEAD_SIDE = 1;
    private static final long EDGE_WINDOW_MS = 260;
    private static final long SWEEP_WINDOW_MS = 300;

    /** wound geometry: spine points across the body and flash durations. */
    private static final int CUT_POINTS = 7;
    private static final float CUT_TICKS = 26f;
    private static final float SEAM_TICKS = 6f;

    /** the shedding: fragment count and how many of them fly free. */
    private static final int SLIVERS = 13;
    private static final int OVERSHOOT = 3; // fragments that fly free instead of lodging
    private static final int SLIVER_SEGS = 2;
    private static final float SLIVER_CURVE = 0.26f;
    /** fragment size: fraction of reach, plus per-fragment jitter. */
    private static final float SLIVER_LEN = 0.11f, SLIVER_SPREAD = 0.04f;
    private static final float SLIVER_WIDE = 0.24f, SLIVER_THICK = 0.3f;
    /** ballistics (per tick). */
    private static final double SHED_GRAVITY = 0.038;
    private static final double SHED_DRAG = 0.955;
    private static final double REST_SKID = 0.35;
    private static final double REST_LIFT = 0.05;
    private static final double NO_FLOOR = Double.NEGATIVE_INFINITY;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;

    /** one shed fragment of the edge. */
    private static final class Sliver {
        Vec3 offset;          // lodged: body-relative anchor
        Vec3 lean;            // direction the fragment points
        Vec3 prev, pos, vel;  // flight: interpolated positions / velocity
        double yaw, spin;     // tumble angle and its rate
        float len, wide;      // length and breadth
        long seed;            // glow shimmer phase
        boolean lodged;       // true = stuck in the foe
        boolean resting;      // true = lying on the ground
        double floor = Double.NaN; // y of the resting surface (lazy probe)
    }

    private final List<Sliver> slivers = new ArrayList<>();

    /** absolute ages (ticks): whetting ends / the cut lands / the edge is gone and bleeding begins. */
    private final int whetEnd;
    private final int cutTick;
    private final int shedEnd;

    // accumulated phase state
    private float honed;
    private boolean cut;
    private boolean shed;
    /** age the wound opened (for the opening flash driven off real ticks). */
    private int cutAt = -1;
    private int landed;
    /** the wound's centre as an offset from {@code targetCenter} — null before
     *  the cut and after a miss; plus the wound's across/bow frame and span. */
    private Vec3 woundOffset;
    private Vec3 woundAcross = new Vec3(1, 0, 0);
    private Vec3 woundBow = UP;
    private double woundSpan;

    AncientCeaselessEdgeFx(final Vec3 source, final Entity user, final Entity target,
                           final Vec3 targetFallback, final float scale, final int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        // The cut tick is the nominal beat clamped into the 46%..62% window of the real duration;
        // at 50 ticks that window is 23..31 and the nominal 26 is kept.
        this.cutTick = Math.max(Math.round(duration * CONTACT_MIN),
                Math.min(Math.round(duration * CONTACT_MAX), beat(CUT_NOMINAL)));
        // Whetting ends at least two ticks before the cut and never before tick 2, so whet()
        // divides by a positive whetEnd and the pass always gets a tick or more.
        this.whetEnd = Math.max(2, Math.min(cutTick - 2, beat(WHET_END)));
        // the shedding ends at least two ticks after the cut and, where there is
        // room, two ticks before the move ends.
        this.shedEnd = Math.max(cutTick + 2, Math.min(duration - 2, cutTick + Math.max(3, beat(SHED_TICKS))));
    }

    private int beat(final int nominalTicks) {
        // Scales a nominal 50-tick timing to this move's duration, never below 1; at 100 ticks
        // beat(14) gives 28, at 20 ticks beat(6) gives 2.
        return Math.max(1, Math.round(nominalTicks * duration / (float) NOMINAL));
    }

    private static float clamp01(final float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /**
     * Prefers the posed rig box, then the drawn entity box, and only then a fixed 1x1.5x1 box
     * around the source, so body() is never null.
     */
    private AABB body() {
        final AABB posed = posedUserBox();
        if (posed != null) return posed;
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5),
                        source.add(0.5, 0.5, 0.5));
    }

    private double reach() {
        final AABB b = body();
        final double a = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        // Guards against a degenerate box: every size fraction below is multiplied by reach, so a
        // zero reach would collapse all geometry.
        return a > 0.001 ? a : 1.0;
    }

    private int targetId() {
        final Entity t = targetEntity();
        return t == null ? -1 : t.getId();
    }

    /** the ready grip — the hand the edge is raised from. */
    private Vec3 leadHand() {
        final AABB b = body();
        return mainHand(b.getCenter().add(dir.scale(b.getXsize() * 0.38))
                .add(0.0, b.getYsize() * 0.1, 0.0));
    }

    /** velocity of the hand that carries the edge through the pass (right,
     *  else left). */
    private Vec3 strokeDir() {
        Vec3 v = handSweep(LEAD_SIDE, SWEEP_WINDOW_MS);
        if (v == null) v = handSweep(-LEAD_SIDE, SWEEP_WINDOW_MS);
        if (v != null) return v;
        return aroundAim(-0.95); // no swing recorded — a cut across the body line
    }

    /** the recent path of the edge-carrying hand (right, else left), so the
     *  swathe does not vanish for a left-handed sweep. */
    private List<Vec3> strokePath() {
        final Entity u = userEntity();
        if (u == null) return List.of();
        List<Vec3> path = RigPose.trail(u.getId(), PokemonRig.Role.HAND_R, SWEEP_WINDOW_MS);
        // Fewer than two points is no usable path, so the left hand's trail is tried instead.
        if (path.size() < 2) {
            path = RigPose.trail(u.getId(), PokemonRig.Role.HAND_L, SWEEP_WINDOW_MS);
        }
        return path;
    }

    /** target-relative wound point to world: tracks the foe while it lives. */
    private Vec3 woundAt() {
        // Before the cut and after a miss there is no offset, so the raw impact point is used
        // instead of tracking the target.
        return woundOffset == null ? impactPoint : targetCenter.add(woundOffset);
    }

    @Override
    protected void onTick() {
        // One-shot gesture and sounds on the first tick only; the user null check keeps the
        // fallback path silent.
        if (age == 1 && user != null) {
            RigGestures.punch(user.getId(), LEAD_SIDE, duration, targetId());
            sound(body().getCenter(), SoundEvents.AXE_SCRAPE, 0.85f, 0.6f);
            sound(body().getCenter(), net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_TURTLE.value(), 0.75f, 0.7f);
            sound(body().getCenter(), SoundEvents.GRINDSTONE_USE, 0.45f, 1.4f);
        }

        // ---- phase: whetting (the edge grows at the ready grip) --------------
        if (age <= whetEnd) whet();
        // ---- phase: the pass (edge carried by the moving hand) ---------------
        else if (age < cutTick) pass();
        // ---- phase: the open (the wound opens on the foe) --------------------
        if (age >= cutTick && !cut) open();
        // ---- phase: the shedding (the edge shears off into slivers) ----------
        if (cut && !shed && age >= cutTick + 1) shedEdge();
        // ---- bleeding (drips from the lodged slivers) ------------------------
        if (cut && age > shedEnd && age % 3 == 0) bleed();

        // Every sliver steps each tick, lodged ones included, so prev and pos stay valid for
        // interpolation.
        for (final Sliver s : slivers) step(s);
    }

    /** phase 1: whetting — the edge hones up; sparks tick off the hand and
     *  dark grit drifts down off the caster. */
    private void whet() {
        // Adds 1/whetEnd per tick so honed reaches 1 on the last whetting tick; the min keeps it
        // at 1 if this runs longer.
        honed = Math.min(1f, honed + 1f / whetEnd);
        Vec3 gh = handAt(LEAD_SIDE);
        if (gh == null) gh = handAt(-LEAD_SIDE);
        if (gh != null) {
            // the honing spark: bone-white core, glint at the tip.
            mote(gh.add(jitter(reach() * 0.06)), jitter(0.02), 10, 0.045f * scale,
                    BONE, GLINT, 0f, 0.93f);
        } else if (age % 2 == 0) {
            mote(onCasterBody(), new Vec3(0, 0.02, 0).add(jitter(0.015)), 12,
                    0.04f * scale, BONE_DIM, SHELL, -0.001f, 0.95f);
        }
        if (age % 4 == 0) {
            sound(body().getCenter(), SoundEvents.AXE_SCRAPE, 0.26f, 1.05f + rnd.nextFloat() * 0.35f);
        }
        // dark grit drifting down off the caster.
        if (age % 3 == 0) {
            puff(onCasterBody(), new Vec3(0, -0.02, 0).add(jitter(0.01)),
                    18 + rnd.nextInt(8), 0.13f, 0.016f, SHELL_DEEP,
                    0.22f, 0.0012f, 0.95f);
        }
    }

    /** phase 2: the pass — the full edge in the carrying hand, with sparks
     *  trailing behind its motion. */
    private void pass() {
        // Forces full hone in case whetting ended before honed reached 1.
        honed = 1f;
        if (age == whetEnd + 1) {
            sound(body().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 0.7f);
        }
        Vec3 gh = handAt(LEAD_SIDE);
        if (gh == null) gh = handAt(-LEAD_SIDE);
        if (gh != null && age % 2 == 0) {
            // the stroke wake: sparks trail the moving edge.
            final Vec3 tangent = strokeDir().scale(-1);
            mote(gh.add(jitter(reach() * 0.05)), tangent.scale(0.08).add(jitter(0.03)),
                    8, 0.05f * scale, BONE, GLINT, 0.004f, 0.92f);
        }
    }

    /** phase 3: the open — the wound is recorded and the hit lands. */
    private void open() {
        cut = true;
        cutAt = age;
        // Must run before the sounds and sprays below, which read woundAt() and woundAcross.
        recordWound();

        strikeTarget(1.3f, React.SPIN);
        traumaNear(0.6f, 28);
        sound(woundAt(), SoundEvents.PLAYER_ATTACK_CRIT, 1f, 0.9f);
        sound(woundAt(), SoundEvents.SHIELD_BLOCK, 0.85f, 0.6f);
        sound(woundAt(), SoundEvents.BAMBOO_WOOD_BREAK, 0.7f, 0.65f);
        sound(woundAt(), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.55f, 1.6f);

        // white-gold spark spray thrown out mostly along the wound line.
        for (int i = 0; i < 22; i++) {
            // Mostly along the wound line (up to +-0.9 of woundAcross) with a half-weight random
            // ring around the aim, normalized so the speed comes only from the scale below.
            Vec3 out = woundAcross.scale((rnd.nextDouble() - 0.5) * 1.8)
                    .add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.5)).normalize();
            mote(onTargetBody(), out.scale(0.14 + rnd.nextDouble() * 0.22)
                            .add(0, 0.09, 0), 14 + rnd.nextInt(10),
                    0.065f * scale, BONE, GLINT, 0.022f, 0.94f);
        }
        // the opened flesh: dark puffs rising from the wound.
        for (int i = 0; i < 7; i++) {
            puff(woundAt().add(jitter(reach() * 0.3)), new Vec3(0, 0.04, 0).add(jitter(0.025)),
                    22 + rnd.nextInt(10), 0.28f, 0.04f, WOUND, 0.32f, 0.0012f, 0.95f);
        }
    }

    /** Records the wound: its centre relative to the target, the across/bow
     *  frame of the stroke and the span the edge parted. */
    private void recordWound() {
        AABB box = posedTargetBox();
        if (box == null) box = targetBox;

        woundOffset = impactPoint.subtract(targetCenter);
        // across = the stroke's side-to-side (the edge parts flesh sideways).
        Vec3 stroke = strokeDir();
        // Removes the component along the aim so the wound lies across the target face; a stroke
        // straight down the aim leaves no across and UP is used.
        Vec3 across = stroke.subtract(dir.scale(stroke.dot(dir)));
        woundAcross = across.lengthSqr() < 1e-6 ? UP : across.normalize();
        // The bow is perpendicular to both the wound line and the aim; if they are parallel it
        // falls back to UP.
        Vec3 bow = woundAcross.cross(dir);
        woundBow = bow.lengthSqr() < 1e-6 ? UP : bow.normalize();

        final double h = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        // Span is 80% of the target box's largest side; a flat box falls back to 30% of the
        // caster's reach.
        woundSpan = h > 0.001 ? h * 0.8 : reach() * 0.3;
    }

    /** the wound's spine points in world space: a line along {@code woundAcross},
     *  bowed out along {@code woundBow} at the middle. */
    private Vec3[] woundLine() {
        final Vec3 mid = woundAt();
        final Vec3[] pts = new Vec3[CUT_POINTS];
        for (int i = 0; i < CUT_POINTS; i++) {
            // Maps the points evenly onto -1..1; with 7 points u steps by 1/3.
            final double u = (i / (double) (CUT_POINTS - 1) - 0.5) * 2; // -1..1
            final double across = u * woundSpan * 0.5;
            // Parabolic bow: 13% of the span at u=0 and zero at both ends.
            final double bow = woundSpan * 0.13 * (1 - u * u) / 1.0; // peak at the centre
            pts[i] = mid.add(woundAcross.scale(across)).add(woundBow.scale(bow));
        }
        return pts;
    }

    /** phase 4: the shedding — the edge shears off into slivers. Unless the
     *  move missed, most lodge in the foe; the rest fly free and fall. */
    private void shedEdge() {
        shed = true;
        sound(woundAt(), SoundEvents.SHIELD_BREAK, 0.85f, 0.75f);
        sound(woundAt(), SoundEvents.GLASS_BREAK, 0.5f, 0.55f);

        final double reach = reach();
        final Vec3 gh = leadHand();
        for (int i = 0; i < SLIVERS; i++) {
            final Sliver s = new Sliver();
            s.len = (float) (reach * (SLIVER_LEN + SLIVER_SPREAD * rnd.nextFloat()));
            s.wide = s.len * SLIVER_WIDE;
            s.seed = rnd.nextLong();
            s.yaw = rnd.nextDouble() * Math.PI * 2;
            s.spin = (rnd.nextDouble() - 0.5) * 0.7;
            // Free slivers start at the ready hand; lodged ones are moved onto the target below.
            s.prev = gh;
            s.pos = gh;

            // The last OVERSHOOT slivers always fly free, and on a miss all of them do.
            if (i < SLIVERS - OVERSHOOT && !missed) {
                // lodged in the foe, riding its body from now on.
                final Vec3 seat = onTargetBody();
                final Vec3 out = seat.subtract(targetCenter);
                s.offset = out;
                s.lean = out.lengthSqr() < 1e-6 ? UP
                        : out.normalize().scale(0.62).add(dir.scale(-0.38)).normalize();
                s.lodged = true;
                s.pos = seat;
                s.prev = seat;
            } else {
                // the rest fly free — out along the aim with some spread and lift.
                final Vec3 out = dir.add(woundAcross.scale((rnd.nextDouble() - 0.5) * 0.9))
                        .add(0, 0.18 + rnd.nextDouble() * 0.18, 0).normalize();
                // Speed 0.26..0.48 blocks per tick before gravity and drag.
                s.vel = out.scale(0.26 + rnd.nextDouble() * 0.22);
                s.lean = out;
            }
            slivers.add(s);
        }
        // lodging thunks, capped at four.
        int rang = 0;
        // Only lodged slivers make a sound, at most four, however many lodge.
        for (final Sliver s : slivers) {
            if (s.lodged && rang < 4) {
                rang++;
                sound(s.pos, SoundEvents.BAMBOO_WOOD_HIT, 0.5f, 0.7f + rnd.nextFloat() * 0.35f);
            }
        }
    }

    /** The wound bleeds on — dark drips sinking from the lodged slivers. */
    private void bleed() {
        for (final Sliver s : slivers) {
            if (!s.lodged || rnd.nextInt(3) != 0) continue;
            // Recomputed from the current target centre so drips follow the moving foe.
            final Vec3 at = targetCenter.add(s.offset); // the flesh rides the target
            puff(at.add(jitter(0.05)), new Vec3(0, -0.02, 0).add(jitter(0.008)),
                    22 + rnd.nextInt(10), 0.1f, 0.018f, WOUND, 0.26f, 0.0016f, 0.95f);
        }
    }

    private Vec3 seatOf(final Sliver s, final double pt) {
        // Lodged slivers use the live target centre; free ones interpolate between last and
        // current tick positions by the partial tick.
        return s.lodged ? targetCenter.add(s.offset) : s.prev.lerp(s.pos, pt);
    }

    /** one tick of a sliver: lodged = follows the foe; flying = tumbles under
     *  gravity and drag; resting = lies on the ground where it landed. */
    private void step(final Sliver s) {
        if (s.lodged) { // follow the body while it moves.
            s.prev = s.pos;
            s.pos = targetCenter.add(s.offset);
            return;
        }
        s.prev = s.pos;
        // prev is set to pos first so a resting sliver interpolates to a standstill instead of
        // jumping.
        if (s.resting) return; // lies on the ground — immovable.

        // Gravity is added before drag, so the drag also damps that tick's gravity; the position
        // uses the new velocity.
        s.vel = s.vel.add(0, -SHED_GRAVITY, 0).scale(SHED_DRAG);
        s.pos = s.pos.add(s.vel);
        s.yaw += s.spin;
        // point the fragment along its direction of travel.
        s.lean = s.vel.lengthSqr() > 1e-6 ? s.vel.normalize() : s.lean;

        if (s.vel.y < 0) { // falling: check against the floor.
            // The surface is probed once, at the first falling tick, and cached; with no surface
            // found the floor is negative infinity and the sliver never lands.
            if (Double.isNaN(s.floor)) {
                final double y = surfaceUnder(s.pos.x, s.pos.z, Double.NaN);
                s.floor = Double.isNaN(y) ? NO_FLOOR : y;
            }
            if (s.pos.y < s.floor + REST_LIFT) {
                // Snaps to 0.05 above the floor so it does not sink into the ground.
                s.pos = new Vec3(s.pos.x, s.floor + REST_LIFT, s.pos.z);
                // skid it flat on the ground where it stops.
                s.vel = new Vec3(s.vel.x * REST_SKID, 0, s.vel.z * REST_SKID);
                s.spin *= 0.25;
                s.resting = true;
                final Vec3 flat = new Vec3(s.vel.x, 0, s.vel.z);
                // A sliver landing with no horizontal speed stands upright; otherwise it lies
                // mostly flat along its skid with a slight lift.
                s.lean = flat.lengthSqr() < 1e-6 ? UP
                        : UP.scale(0.45).add(flat.normalize().scale(0.9)).normalize();
                // The landing counter is shared by all slivers, so at most four landing sounds and
                // puffs play per move.
                if (landed < 4) { // a handful of landing thunks, then quiet.
                    landed++;
                    sound(s.pos, SoundEvents.WOOD_PLACE, 0.35f, 0.65f + rnd.nextFloat() * 0.25f);
                    puff(s.pos.add(0, 0.04, 0), new Vec3(0, 0.02, 0).add(jitter(0.015)),
                            16 + rnd.nextInt(8), 0.12f, 0.02f, GRIT,
                            0.24f, 0.0012f, 0.94f);
                }
            }
        }
    }

    @Override
    protected void onMissed() {
        // no body to hold a wound: lodged slivers come loose and fall free.
        woundOffset = null;
        for (final Sliver s : slivers) {
            if (!s.lodged) continue;
            s.lodged = false;
            s.offset = null;
            s.resting = false;
            s.floor = Double.NaN;
            // Loosened slivers fly forward along the aim with a small lift; the cleared floor
            // makes them probe again.
            s.vel = dir.add(0, 0.2, 0).normalize().scale(0.22);
        }
    }

    @Override
    protected void renderCore(final VertexConsumer buffer, final Vec3 cam,
                              final Vector3f camLeft, final Vector3f camUp, final float t) {
        if (fade <= 0.03f) return;
        // Partial tick fraction clamped to 0..1 for interpolating sliver positions.
        final double pt = Math.max(0, Math.min(1, t - age));
        drawEdge(buffer, cam, camLeft, camUp);
        drawWoundLight(buffer, cam, camLeft, camUp, t);
        drawSeam(buffer, cam, camLeft, camUp, t);
        drawSliverEdges(buffer, cam, camLeft, camUp, t, pt);
    }

    /** the honed edge, drawn along the carrying hand's recent motion (right,
     *  else left) while honed and until the shedding ends. */
    private void drawEdge(final VertexConsumer buffer, final Vec3 cam,
                          final Vector3f camLeft, final Vector3f camUp) {
        if (honed <= 0.02f) return;
        if (age > shedEnd) return;

        final float len = (float) (reach() * 0.075);
        // brightens as the edge hones.
        final float ib = (0.35f + 0.55f * honed) * fade;
        // Draws along the lead hand; the other hand is used only when the lead hand's flow draws
        // nothing.
        if (!edgeFlow(buffer, cam, camLeft, camUp, LEAD_SIDE, EDGE_WINDOW_MS, len,
                SHELL, BONE, ib)) {
            edgeFlow(buffer, cam, camLeft, camUp, -LEAD_SIDE, EDGE_WINDOW_MS, len,
                    SHELL, BONE, ib);
        }
    }

    /** the fresh open: a bone-white flash laid down the wound line, fading over
     *  the first beats of the cut. */
    private void drawWoundLight(final VertexConsumer buffer, final Vec3 cam,
                                final Vector3f camLeft, final Vector3f camUp, final float t) {
        if (!cut || woundOffset == null || missed) return;
        final float since = t - cutAt;
        // The flash is timed from the real cut tick and ends after CUT_TICKS, whatever the move
        // duration.
        if (since < 0 || since >= CUT_TICKS) return;
        final float a = (1f - clamp01(since / CUT_TICKS)) * fade;
        final Vec3[] line = woundLine();
        final float top = (float) (woundSpan * 0.055);
        // a bone ribbon with a narrower glint core.
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, line, top, top * 0.3f,
                BONE, GLINT, 0.75f * a, 0.20f * a);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, line, top * 0.3f, top * 0.1f,
                GLINT, BONE, 0.9f * a, 0.25f * a);
    }

    /** A straight streak lifted clear of the flesh along the wound line,
     *  lengthening and thinning over the first ticks after the open. */
    private void drawSeam(final VertexConsumer buffer, final Vec3 cam,
                           final Vector3f camLeft, final Vector3f camUp, final float t) {
        if (!cut || woundOffset == null || missed) return;
        final float since = t - cutAt;
        if (since < 0 || since >= SEAM_TICKS) return;
        // k runs 0..1 over the seam's life: the streak lengthens from 0.55 to 1.3 of the span on
        // each side while it thins and fades.
        final float k = since / SEAM_TICKS;
        final float a = (1f - k) * fade;
        final Vec3 mid = woundAt();
        final Vec3 out = dir.scale(-woundSpan * 0.06); // lifted clear of the flesh
        final double run = woundSpan * (0.55 + 0.75 * k);
        final Vec3 p1 = mid.add(woundAcross.scale(-run)).add(out);
        final Vec3 p2 = mid.add(woundAcross.scale(run)).add(out);
        // a thick bone streak that thins over time, a white core above it.
        FxGeometry.segment(buffer, cam, camLeft, camUp, p1, p2,
                (float) (woundSpan * 0.018 * (1 - k) + 0.006), BONE, 0.55f * a);
        FxGeometry.segment(buffer, cam, camLeft, camUp, p1, p2,
                (float) (woundSpan * 0.006), WHITE, 0.85f * a);
    }

    /** the bright edge line of every sliver; lodged ones shimmer. */
    private void drawSliverEdges(final VertexConsumer buffer, final Vec3 cam,
                                 final Vector3f camLeft, final Vector3f camUp,
                                 final float t, final double pt) {
        for (final Sliver s : slivers) {
            final Vec3 at = seatOf(s, pt);
            final Vec3[] f = pieceFrame(s.lodged || s.resting ? s.lean
                    : tumbleAxis(s.yaw + s.spin * pt));
            final Vec3 e0 = sliverEdge(at, f, s.len, s.wide, 0.1f);
            final Vec3 e1 = sliverEdge(at, f, s.len, s.wide, 1.0f);
            final float glow = s.lodged ? (0.32f + 0.2f * (float) Math.sin(t * 0.13 + (s.seed % 17))) : 0.28f;
            FxGeometry.segment(buffer, cam, camLeft, camUp, e0, e1, s.wide * 0.35f, BONE, glow * fade);
        }
    }

    @Override
    protected void renderDark(final VertexConsumer fog, final Vec3 cam,
                              final Vector3f camLeft, final Vector3f camUp, final float t) {
        if (fade <= 0.03f) return;
        final double pt = Math.max(0, Math.min(1, t - age));

        drawSwathe(fog, cam, camLeft, camUp);
        drawWound(fog, cam, camLeft, camUp, t);
        drawSlivers(fog, cam, pt);
    }

    /** The dark swathe behind the carrying hand, split into separate runs
     *  wherever the hand's path jumps a gap. */
    private void drawSwathe(final VertexConsumer fog, final Vec3 cam,
                            final Vector3f camLeft, final Vector3f camUp) {
        // The swathe shows only once the edge is over 30% honed and stops when the shedding ends.
        if (honed <= 0.3f || age > shedEnd) return;
        final List<Vec3> path = strokePath();
        if (path.size() < 3) return;
        // A step longer than this (at least 0.8 blocks) is taken as a gap in the hand's trail and
        // splits the ribbon instead of bridging it.
        final double maxSeg = Math.max(0.8, reach() * 0.4);
        final double maxSqr = maxSeg * maxSeg;
        final float w = (float) (reach() * 0.2);
        List<Vec3> run = new ArrayList<>();
        for (final Vec3 p : path) {
            if (!run.isEmpty()) {
                final double d = p.distanceToSqr(run.get(run.size() - 1));
                // Near-duplicate points are skipped so the ribbon gets no zero-length segments.
                if (d < 1.0e-5) continue;
                if (d > maxSqr) {
                    swathe(fog, cam, camLeft, camUp, run, w);
                    run = new ArrayList<>();
                }
            }
            run.add(p);
        }
        swathe(fog, cam, camLeft, camUp, run, w);
    }

    private void swathe(final VertexConsumer fog, final Vec3 cam,
                        final Vector3f camLeft, final Vector3f camUp,
                        final List<Vec3> run, final float w) {
        // Runs shorter than three points are dropped, which also covers the empty run after a
        // split at the end.
        if (run.size() < 3) return;
        FxGeometry.ribbon(fog, cam, camLeft, camUp, run.toArray(new Vec3[0]),
                w, w, SHELL, SHELL_DEEP, 0.42f * honed * fade, 0f);
    }

    /** The dark wound ribbon along the wound line, fading over the first beats
     *  after the cut. */
    private void drawWound(final VertexConsumer fog, final Vec3 cam,
                           final Vector3f camLeft, final Vector3f camUp, final float t) {
        if (!cut || woundOffset == null || missed) return;
        final float since = t - cutAt;
        if (since < 0 || since >= CUT_TICKS) return;
        final float a = (1f - clamp01(since / CUT_TICKS)) * fade;
        FxGeometry.ribbon(fog, cam, camLeft, camUp, woundLine(),
                (float) (woundSpan * 0.12), (float) (woundSpan * 0.03),
                WOUND, SHELL_DEEP, 0.72f * a, 0f);
    }

    /** The dark sliver bodies; resting slivers also get a grit patch on the
     *  ground beneath them. */
    private void drawSlivers(final VertexConsumer fog, final Vec3 cam,
                             final double pt) {
        for (final Sliver s : slivers) {
            final Vec3 at = seatOf(s, pt);
            final Vec3 axis = s.lodged || s.resting ? s.lean : tumbleAxis(s.yaw + s.spin * pt);
            final int fill = s.lodged ? SHELL : SHELL_DEEP;
            sliver(fog, cam, at, pieceFrame(axis), s.len, s.wide,
                    s.wide * 0.3f, fill, SHELL_DEEP, 0.92f * fade);
            // a patch on the ground under a resting sliver.
            if (s.resting) {
                FxGeometry.disc(fog, cam, new Vec3(at.x, s.floor + 0.02, at.z),
                        UP, s.len * 1.3f, 8, SHELL_DEEP, GRIT, 0.4f * fade, 0f);
            }
        }
    }

    // -------------------------------------------------------------------
    // sliver geometry: a curved, tapering wafer with some thickness.
    // -------------------------------------------------------------------

    /** {along, across, thickness} for the sliver's cross-section, along first. */
    private static Vec3[] pieceFrame(final Vec3 along) {
        final Vec3 a = along.lengthSqr() < 1e-6 ? UP : along.normalize();
        // Picks a reference axis not nearly parallel to the sliver's axis so the side vector stays
        // well defined.
        Vec3 ref = Math.abs(a.y) > 0.9 ? new Vec3(1, 0, 0) : UP;
        Vec3 sd = ref.subtract(a.scale(ref.dot(a)));
        sd = sd.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : sd.normalize();
        Vec3 thick = a.cross(sd);
        thick = thick.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : thick.normalize();
        return new Vec3[]{a, sd, thick};
    }

    /** a point along the sliver's curved spine: straight run + a quadratic bow. */
    private static Vec3 sliverSpine(final Vec3 base, final Vec3[] f,
                                    final float len, final float k) {
        return base.add(f[0].scale(len * k))
                .add(f[1].scale(len * SLIVER_CURVE * k * k));
    }

    /** the sliver's lateral edge at fraction {@code k} along the spine; the
     *  width swells and narrows again along the length. */
    private static Vec3 sliverEdge(final Vec3 base, final Vec3[] f, final float len,
                                   final float wide, final float k) {
        // Width is 0.45 of wide at the base, peaks near k=0.64 and ends at 0.7 at the tip.
        final float width = wide * (0.45f + 1.15f * k - 0.9f * k * k);
        return sliverSpine(base, f, len, k).subtract(f[1].scale(width));
    }

    /** the fragment itself: per segment, two gradient faces offset by the
     *  thickness plus a flat roof along the spine. */
    private static void sliver(final VertexConsumer buf, final Vec3 cam, final Vec3 base,
                               final Vec3[] f, final float len, final float wide,
                               final float thick, final int color, final int deep,
                               final float alpha) {
        final Vec3 off = f[2].scale(thick * 0.5);
        for (int i = 0; i < SLIVER_SEGS; i++) {
            final float k0 = i / (float) SLIVER_SEGS;
            final float k1 = (i + 1) / (float) SLIVER_SEGS;
            final Vec3 s0 = sliverSpine(base, f, len, k0);
            final Vec3 s1 = sliverSpine(base, f, len, k1);
            final Vec3 e0 = sliverEdge(base, f, len, wide, k0);
            final Vec3 e1 = sliverEdge(base, f, len, wide, k1);
            final int c0 = FxGeometry.lerpColor(color, deep, k0);
            final int c1 = FxGeometry.lerpColor(color, deep, k1);

            face(buf, cam, s0.add(off), s1.add(off), e1.add(off), e0.add(off), c0, c1, alpha);
            face(buf, cam, s0.subtract(off), s1.subtract(off),
                    e1.subtract(off), e0.subtract(off), c0, c1, alpha);
            // The third face closes the gap between the two offset faces along the spine.
            face(buf, cam, s0.add(off), s1.add(off), s1.subtract(off), s0.subtract(off),
                    deep, deep, alpha); // the roof along the spine
        }
    }

    /** a two-tone quad: {@code c0} on the a/d corners, {@code c1} on b/c. */
    private static void face(final VertexConsumer buf, final Vec3 cam,
                             final Vec3 a, final Vec3 b, final Vec3 c, final Vec3 d,
                             final int c0, final int c1, final float alpha) {
        FxGeometry.quadShaded(buf, cam,
                a.x, a.y, a.z, c0, alpha, b.x, b.y, b.z, c1, alpha,
                c.x, c.y, c.z, c1, alpha, d.x, d.y, d.z, c0, alpha);
    }

    /** a deterministic wobbling tumble axis derived from a single spin angle. */
    private static Vec3 tumbleAxis(final double yaw) {
        // Normalized because the y term is not on the unit circle; the 1.6 factor makes it wobble
        // out of step with the yaw.
        return new Vec3(Math.cos(yaw), Math.sin(yaw * 1.6) * 0.8, Math.sin(yaw)).normalize();
    }
}
