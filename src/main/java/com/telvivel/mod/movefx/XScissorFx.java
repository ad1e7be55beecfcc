package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * XScissor: the user's forearms grow emerald blades that open to a wide spread,
 * hold there while a wake and dust trail behind them, then scissor shut across
 * the target. Where they cross, an X-shaped cut flares, holds and snaps apart,
 * throwing off chips that tumble and settle on the ground.
 */
final class XScissorFx extends AbstractMoveFx {

    // Palette: emerald steel, lime edge, white cross flare, dark chitin underlay.
    private static final int EMERALD      = 0xFF16B85C;
    private static final int EMERALD_DEEP = 0xFF0A6B37;
    private static final int LIME         = 0xFFA6FF4E;
    private static final int CROSS_WHITE  = 0xFFF2FFE6;
    private static final int CHITIN       = 0xFF2C6033;
    private static final int CHITIN_DARK  = 0xFF13301A;
    private static final int CHAFF        = 0xFF3B4032;

    // Beats re-fitted proportionally if a profile ever overrides duration.
    private static final int NOMINAL_TICKS = 48;
    private static final int SPREAD_END    = 10;  // pinchers reach full spread
    private static final int SCISSOR_START = 24;  // the cross begins
    private static final int CROSS_TICK    = 28;  // blades meet at the point
    private static final int HOLD_END      = 33;  // the X holds, then snaps

    private static final double OPEN_START = 0.24;
    private static final double OPEN_WIDE  = 1.9;
    private static final double X_ROLL     = 0.6;   // angle of each arm of the X off the aim
    private static final double X_DEPTH    = 0.1;   // depth-plane stagger at the cross
    private static final int    SPINE_STEPS = 8;
    private static final int    WALL_SEGS   = 8;
    private static final double SCYTHE_CURVE = 0.62; // gentle bow of the spine
    private static final int    SHEAR_BURRS = 7;
    private static final int    CHIPS_ON_CROSS = 12;
    private static final int    CHIPS_ON_SNAP  = 10;
    private static final int    MAX_CHIPS      = 26;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    private final double groundFloor; // target's foot plane

    // How the soft beats re-fit when a profile tightens/stretches the timeline.
    private int beat(int t) {
        // Scales a nominal tick to the real duration and never returns less than 1. For example,
        // with duration 24, tick 10 maps to 5 and tick 28 maps to 14. The float divide keeps
        // rounding in place of truncation.
        return Math.max(1, Math.round(t * duration / (float) NOMINAL_TICKS));
    }
    private final int spreadEnd;
    private final int scissorStart;
    private final int crossTick;
    private final int sweep;
    private final int holdEnd;

    // Dynamic state.
    private float edge;        // forearm edges waking to full live
    private float flash;       // crosscut white flare, fading
    private float burn;        // lingering etched X
    private boolean driving;   // rake-drive sound fires once on entry
    private boolean crossed;   // crosscut struck
    private boolean snapped;   // the X snapped apart
    private Vec3 markOffset;   // struck point relative to the target centre, so the mark follows the target
    private Vec3 markAt;       // the struck point

    private final List<Chip> chips = new ArrayList<>();

    /** A chip thrown off the cut — tumbles and settles on the ground. */
    private static final class Chip {
        Vec3 pos, prev, vel, axis; double spin; float len, width; int age, life;
    }

    XScissorFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
               float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.groundFloor = targetBox.minY;
        this.spreadEnd    = Math.max(3, beat(SPREAD_END));
        // Each beat is pushed at least a few ticks past the one before it, so a very short
        // duration still keeps spread, rake, sweep and hold in order. With a duration of 48 every
        // beat stays as given: spread 10, scissor 24, cross 28, hold 33.
        this.scissorStart = Math.max(spreadEnd + 4, beat(SCISSOR_START));
        this.crossTick    = Math.max(scissorStart + 2, beat(CROSS_TICK));
        // The sweep is twice the time to the cross, so the blades are only halfway closed when the
        // cross strikes. With the nominal beats that is (28 - 24) * 2 = 8 ticks, and the blades
        // reach full reversal at tick 32.
        this.sweep        = Math.max(2, (crossTick - scissorStart) * 2);
        this.holdEnd      = Math.max(crossTick + 3, beat(HOLD_END));
    }

    // ── body & rig ──

    private AABB body() {
        return (user != null && !user.isRemoved()) ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    private static float smooth(float t) { return t * t * (3f - 2f * t); }

    /** Horizontal aim plane — pinchers always sweep where the user points. */
    private Vec3 flatAim() {
        Vec3 a = new Vec3(dir.x, 0, dir.z);
        // A purely vertical aim has no horizontal part. In that case a fixed x-axis direction is
        // used, so normalize never sees a zero vector.
        return a.lengthSqr() > 1.0e-6 ? a.normalize() : new Vec3(1, 0, 0);
    }

    private Vec3 flatSide() {
        Vec3 f = flatAim();
        // Rotates the aim 90° about the vertical axis. side = +1 and side = -1 therefore sit on
        // opposite sides of the body.
        return new Vec3(-f.z, 0, f.x);
    }

    private Vec3 heading(double off) {
        Vec3 f = flatAim(), s = flatSide();
        return f.scale(Math.cos(off)).add(s.scale(Math.sin(off)));
    }

    /** The forearm root — where the blade rises out, ahead and slightly up. */
    private Vec3 forearm(AABB box, int side) {
        return box.getCenter().add(flatAim().scale(box.getXsize() * 0.32))
                .add(flatSide().scale(side * box.getXsize() * 0.36))
                .add(0, box.getYsize() * 0.06, 0);
    }

    private float bladeLength(AABB box) {
        return (float) Math.max(1.1, Math.max(box.getXsize() * 1.15, targetBox.getXsize() * 0.95));
    }

    /**
     * When hands are drawn, the edge flow stands in for the blades, so every blade, wing and
     * underlay pass is switched off.
     */
    private float bladeLive() { return hasHands() ? 0f : edge; }

    /** Blade angle off the aim axis for a phase (sign flips per side). */
    private double bladeAngle(int side, float ticksIn) {
        if (ticksIn <= spreadEnd) {
            // Forcing the result into 0..1 keeps the blend from running past the opening angle.
            // The shown constructor never sets spreadEnd below 3, so this division never hits
            // zero.
            float t = clamp01(ticksIn / spreadEnd);
            return side * (OPEN_START + (OPEN_WIDE - OPEN_START) * smooth(t));
        }
        if (ticksIn < scissorStart) return side * OPEN_WIDE;
        float u = clamp01((ticksIn - scissorStart) / (float) sweep);
        // As u runs from 0 to 1, the angle moves from +OPEN_WIDE to -OPEN_WIDE, so each blade ends
        // mirrored past the aim line. That mirroring is what crosses the two blades into an X.
        return side * (OPEN_WIDE - 2 * OPEN_WIDE * smooth(u));
    }

    /** Taper-point spine — the whole blade is a line of force with a clean point. */
    private Vec3[] spine(AABB box, int side, float ticksIn) {
        Vec3 root = forearm(box, side);
        double base = bladeAngle(side, ticksIn);
        float L = bladeLength(box);
        // The floor is set slightly above the body's feet, so the clamp below keeps a bowed blade
        // out of the ground.
        double floor = box.minY + 0.14;
        Vec3[] pts = new Vec3[SPINE_STEPS + 1];
        for (int i = 0; i <= SPINE_STEPS; i++) {
            double f = i / (double) SPINE_STEPS;
            // The spine bows further out toward the tip and rises along its length.
            Vec3 out = root.add(heading(base + SCYTHE_CURVE * f * f * side).scale(L * f))
                    .add(0, L * 0.12 * f * f, 0);
            // Keep the blade above the ground.
            if (out.y < floor) out = new Vec3(out.x, floor, out.z);
            pts[i] = out;
        }
        return pts;
    }

    private static float spineWidth(float L, int i) {
        float f = i / (float) SPINE_STEPS;
        // Tapers from about 0.11·L at the root down to a fixed 0.012 at the tip. The tip never
        // reaches zero width.
        return L * 0.11f * (1f - f) * (1f - f * 0.35f) + 0.012f;
    }

    /** Tapered three-sided cylinders along a spine, colour running from base to tip. */
    private static void prismChain(VertexConsumer vc, Vec3 cam, Vec3[] pts, float L,
                                   float sep, int baseColor, int tipColor, float a) {
        for (int i = 0; i < SPINE_STEPS; i++) {
            float t0 = i / (float) SPINE_STEPS, t1 = (i + 1) / (float) SPINE_STEPS;
            float w0 = spineWidth(L, i) * sep, w1 = spineWidth(L, i + 1) * sep;
            FxGeometry.cylinder(vc, cam, pts[i], pts[i + 1], w0, w1, 3,
                    FxGeometry.lerpColor(baseColor, tipColor, t0), FxGeometry.lerpColor(baseColor, tipColor, t1),
                    a, a * 0.85f);
        }
    }

    private Vec3 mark() {
        // Until an offset exists, this falls back to the fixed point. Both fields are set together
        // on the cross tick, so after that the mark always follows the target.
        return markOffset == null ? markAt : targetCenter.add(markOffset);
    }

    // The etched X — two thin shear panels laid ACROSS the aim through the struck
    // point, sized off the target.
    private float wallHalfLen() { return (float) Math.max(1.2, targetBox.getXsize() * 1.15 + 0.6); }
    private float wallHalfDepth() { return (float) Math.max(0.55, targetBox.getSize() * 0.55 + 0.35); }

    /** A thin standing ribbon along `along` — strongest down the middle, edges
     *  dissolving. Gradient-banded so it reads as a CUT, not a sprite card. */
    private static void cutWall(VertexConsumer vc, Vec3 cam, Vec3 center, Vec3 along,
                                Vec3 thick, float hl, float hd, int core, int edge, float a) {
        for (int s = 0; s < WALL_SEGS; s++) {
            float u0 = -1f + 2f * s / WALL_SEGS, u1 = -1f + 2f * (s + 1) / WALL_SEGS;
            int c0 = FxGeometry.lerpColor(core, edge, Math.abs(u0));
            int c1 = FxGeometry.lerpColor(core, edge, Math.abs(u1));
            // Opacity falls to 35% at the wall's ends. The outer edge vertices are drawn fully
            // transparent, so the cut fades across its thickness.
            float a0 = a * (1f - 0.65f * Math.abs(u0));
            float a1 = a * (1f - 0.65f * Math.abs(u1));
            Vec3 p0 = center.add(along.scale(hl * u0));
            Vec3 p1 = center.add(along.scale(hl * u1));
            for (int side = -1; side <= 1; side += 2) {
                Vec3 o0 = p0.add(thick.scale(hd * side));
                Vec3 o1 = p1.add(thick.scale(hd * side));
                FxGeometry.quadShaded(vc, cam,
                        p0.x, p0.y, p0.z, c0, a0, o0.x, o0.y, o0.z, edge, 0f,
                        o1.x, o1.y, o1.z, edge, 0f, p1.x, p1.y, p1.z, c1, a1);
            }
        }
    }

    /** A flat wing swept from the spine back by `back`, fading toward its trailing edge. */
    private void rakedWing(VertexConsumer vc, Vec3 cam, Vec3[] pts, Vec3 back, float amp) {
        for (int i = 0; i < SPINE_STEPS; i++) {
            float t0 = i / (float) SPINE_STEPS, t1 = (i + 1) / (float) SPINE_STEPS;
            float w0 = 1f - 0.45f * t0, w1 = 1f - 0.45f * t1;
            Vec3 a0 = pts[i], b0 = pts[i + 1];
            Vec3 a1 = a0.add(back), b1 = b0.add(back);
            FxGeometry.quadShaded(vc, cam,
                    a0.x, a0.y, a0.z, EMERALD, amp * w0, b0.x, b0.y, b0.z, EMERALD, amp * w1,
                    b1.x, b1.y, b1.z, EMERALD_DEEP, 0f, a1.x, a1.y, a1.z, EMERALD_DEEP, 0f);
        }
    }

    private void throwChips(Vec3 from, int n, double speed) {
        // The MAX_CHIPS cap holds across both bursts. With 12 chips from the cross and 10 from the
        // snap, the 22 total stays under 26, unless earlier chips have not yet expired.
        for (int i = 0; i < n && chips.size() < MAX_CHIPS; i++) {
            Chip c = new Chip();
            Vec3 fling = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
            c.pos = from.add(jitter(0.25));
            c.prev = c.pos;
            c.vel = fling.scale(speed * (0.6 + rnd.nextDouble() * 0.7))
                    .add(0, 0.10 + rnd.nextDouble() * 0.14, 0);
            c.axis = fling;
            c.spin = (rnd.nextDouble() - 0.5) * 0.55;
            c.len = 0.18f + rnd.nextFloat() * 0.22f;
            c.width = 0.035f + rnd.nextFloat() * 0.035f;
            c.life = 20 + rnd.nextInt(16);
            chips.add(c);
        }
    }

    // ────────────────────────────────────────────────────────────
    //  Tick — one continuous arc.
    // ────────────────────────────────────────────────────────────

    @Override
    protected void onTick() {
        AABB box = body();
        Vec3 ctr = box.getCenter();

        // ── spread : the edges wake along the forearms ──
        if (age <= spreadEnd) {
            // Ramps the edge up by 1/spreadEnd per tick, so it reaches full strength right on the
            // spread's last tick. The cap keeps it from passing 1.
            edge = Math.min(1f, edge + 1f / spreadEnd);
            gatherSelf(0.35f + 0.5f * edge);
            if (age == 1) {
                sound(ctr, SoundEvents.GRINDSTONE_USE, 0.55f, 1.85f);
                sound(ctr, SoundEvents.AZALEA_LEAVES_BREAK, 0.50f, 0.7f);
            }
            for (int side = -1; side <= 1; side += 2) {
                Vec3 live = handAt(side);      // hand position when the arm is in view
                // With hands drawn but out of view, no spread motes are made. Without hands, they
                // come from a random spine point other than the root.
                if (live != null || !hasHands()) {
                    Vec3 at = live != null ? live : spine(box, side, age)[1 + rnd.nextInt(SPINE_STEPS)];
                    mote(at.add(jitter(0.07)), jitter(0.03).add(0, 0.02, 0), 8, 0.05f * scale,
                            LIME, EMERALD, 0f, 0.94f);
                }
            }
        }

        // ── rake : blades held wide, wake and dust trail behind ──
        if (age > spreadEnd && age < scissorStart) {
            edge = 1f;
            if (!driving) {                    // one entry sound, not per-tick noise
                driving = true;
                sound(ctr, SoundEvents.BREEZE_JUMP, 0.65f, 1.1f);
            }
            // wake motes streaming back from each tip
            for (int side = -1; side <= 1; side += 2) {
                Vec3 live = handAt(side);
                // Skips wake motes for a hand that exists but is not in view. This matches the
                // spread rule above.
                if (live == null && hasHands()) continue;
                Vec3 tail = (live != null ? live : spine(box, side, age)[SPINE_STEPS])
                        .subtract(flatAim().scale(0.1 + rnd.nextDouble() * 0.35));
                mote(tail.add(jitter(0.08)), flatAim().scale(-0.16).add(jitter(0.02)),
                        7, 0.045f * scale, LIME, EMERALD, 0f, 0.95f);
            }
            if (age % 2 == 0) {
                Vec3 scar = new Vec3(ctr.x, box.minY, ctr.z);
                puff(scar.add(jitter(0.35)), flatAim().scale(-0.05).add(0, 0.03, 0),
                        14, 0.22f, 0.03f, CHAFF, 0.2f);
            }
        }

        // ── scissor start ──
        if (age == scissorStart) {
            sound(ctr, SoundEvents.PLAYER_ATTACK_SWEEP, 0.85f, 0.7f);
            sound(ctr, SoundEvents.BREEZE_WHIRL, 0.5f, 1.5f);
        }
        if (age == crossTick) {
            crossed = true;
            flash = 1f;
            burn = 1f;
            // The struck point is pulled slightly back along the aim, toward the viewer side of
            // the impact. The offset from the target centre is stored so that mark() keeps
            // following the target if it moves.
            markAt = impactPoint.subtract(dir.scale(0.06));
            markOffset = markAt.subtract(targetCenter);

            sound(markAt, SoundEvents.PLAYER_ATTACK_CRIT, 1f, 1.15f);
            sound(markAt, SoundEvents.NETHERITE_BLOCK_BREAK, 0.7f, 1.5f);
            sound(markAt, SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.8f);
            traumaNear(0.65f, 30);
            strikeTarget(1.3f, React.SPIN);
            thrustSelf(0f);

            throwChips(markAt, CHIPS_ON_CROSS, 0.26);
            // lime and white sparks bursting off the target
            for (int i = 0; i < 30; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(onTargetBody(), out.scale(0.16 + rnd.nextDouble() * 0.32)
                                .add(0, 0.08, 0),
                        13 + rnd.nextInt(11), 0.065f * scale,
                        rnd.nextBoolean() ? LIME : CROSS_WHITE, EMERALD, 0.026f, 0.94f);
            }
            // dust kicked up at the target's feet
            for (int i = 0; i < 8; i++) {
                Vec3 gp = ground().add(jitter(0.5));
                puff(gp, jitter(0.04).add(0, 0.045, 0), 22 + rnd.nextInt(10), 0.36f, 0.045f,
                        CHAFF, 0.28f);
            }
        }

        // ── hold : motes rising off the arms of the X ──
        if (crossed && age > crossTick && age <= holdEnd) {
            if (age % 2 == 0) {
                Vec3 s = aroundAim(rnd.nextBoolean() ? X_ROLL : -X_ROLL);
                // This local edge hides the edge field for this block only. The field itself is
                // untouched here.
                Vec3 edge = mark().add(s.scale((rnd.nextDouble() - 0.5) * 2.0 * wallHalfLen()))
                        .add(jitter(0.10));
                mote(edge, new Vec3(0, 0.04, 0).add(jitter(0.015)), 12, 0.045f * scale,
                        LIME, EMERALD_DEEP, -0.002f, 0.96f);
            }
        }
        // The snapped flag guards the snap so its sounds and chips fire only once, even if this
        // tick were handled twice.
        if (crossed && age == holdEnd && !snapped) {   // the X snaps apart
            snapped = true;
            sound(mark(), SoundEvents.GLASS_BREAK, 0.7f, 1.3f);
            sound(mark(), SoundEvents.AZALEA_LEAVES_BREAK, 0.6f, 0.6f);
            traumaNear(0.14f, 22.0);
            throwChips(mark(), CHIPS_ON_SNAP, 0.34);
        }

        // ── chips fling & settle ──
        Iterator<Chip> it = chips.iterator();
        while (it.hasNext()) {
            Chip c = it.next();
            c.prev = c.pos;
            // Gravity is added before the drag is applied, so falling speed levels off instead of
            // growing without limit.
            c.vel = c.vel.add(0, -0.03, 0).scale(0.945);
            c.pos = c.pos.add(c.vel);
            // A chip that dips below the foot plane is lifted just above it. Its horizontal speed
            // and spin are damped and its vertical speed is zeroed, so it slides to a stop instead
            // of bouncing.
            if (c.pos.y < groundFloor + 0.05) {
                c.pos = new Vec3(c.pos.x, groundFloor + 0.05, c.pos.z);
                c.vel = new Vec3(c.vel.x * 0.4, 0, c.vel.z * 0.4);
                c.spin *= 0.3;
            }
            // Removing through the iterator avoids a concurrent-modification error while walking
            // the list.
            if (++c.age >= c.life) it.remove();
        }

        // ── fades ──
        if (age > crossTick) flash *= 0.82f;
        if (age > holdEnd) {
            edge *= 0.76f;
            burn *= 0.80f;
        }
    }

    // ────────────────────────────────────────────────────────────
    //  Rendering
    // ────────────────────────────────────────────────────────────

    private Vec3 chipTip(Chip c, double ang, double half) {
        Vec3 rim = UP.cross(c.axis);
        // A chip axis that points straight up has no horizontal cross product with UP, so the
        // fixed x-axis is used as its rim.
        rim = rim.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : rim.normalize();
        return c.axis.scale(Math.cos(ang) * half).add(rim.scale(Math.sin(ang) * half));
    }

    @Override
    protected void renderCore(VertexConsumer vc, Vec3 cam, Vector3f L, Vector3f U, float t) {
        AABB box = body();
        float live = bladeLive();

        // 1. Edge flow along the hands when they are in view.
        if (hasHands() && edge > 0.03f) {
            float w = (float) Math.max(0.05, box.getSize() * 0.055);
            edgeFlow(vc, cam, L, U, 1, 260, w, EMERALD, LIME, 0.95f * edge * fade);
            edgeFlow(vc, cam, L, U, -1, 260, w, EMERALD, LIME, 0.95f * edge * fade);
        }

        // Wings are drawn only during the rake window. That matches the tick phase where the
        // blades are held fully open.
        if (live > 0.03f && t > spreadEnd && t < scissorStart) {
            float L2 = bladeLength(box);
            // 2. Flat wings swept back behind each blade while it rakes.
            double sweep = L2 * 0.9;
            Vec3 back = flatAim().scale(-sweep), back2 = flatAim().scale(-(sweep + 0.5));
            for (int side = -1; side <= 1; side += 2) {
                Vec3[] spine = spine(box, side, t);
                rakedWing(vc, cam, spine, back, 0.40f * live * fade);
                rakedWing(vc, cam, spine, back2, 0.15f * live * fade);
            }
        }

        // 3. The blades — an outer prism chain with a thinner bright core inside.
        if (live > 0.03f) {
            float L2 = bladeLength(box);
            for (int side = -1; side <= 1; side += 2) {
                Vec3[] spine = spine(box, side, t);
                prismChain(vc, cam, spine, L2, live, EMERALD, LIME, 0.55f * live * fade);
                prismChain(vc, cam, spine, L2, live * 0.3f, LIME, CROSS_WHITE, 0.92f * live * fade);
                // edge ribbon along the blade and a ring at its root
                FxGeometry.ribbon(vc, cam, L, U, spine, L2 * 0.16f * live, L2 * 0.020f,
                        EMERALD, LIME, 0.4f * live * fade, 0.75f * live * fade);
                MoveFxDraw.camRing(vc, cam, L, U, spine[0], 0.18f * scale * live, 0.05f * scale,
                        LIME, 0.4f * live * fade, 12);
                // white point extending past the tip
                Vec3 tip = spine[SPINE_STEPS];
                Vec3 tipAxis = tip.subtract(spine[SPINE_STEPS - 1]);
                // The tip extension is skipped when the last two spine points coincide, for
                // example when both are pushed onto the floor. This keeps normalize from getting a
                // zero vector.
                if (tipAxis.lengthSqr() > 1.0e-6) {
                    Vec3 te = tip.add(tipAxis.normalize().scale(L2 * 0.26 * live));
                    FxGeometry.segment(vc, cam, L, U, tip, te, 0.045f * scale,
                            CROSS_WHITE, 0.6f * live * fade);
                }
            }
        }

        // 4. The X and the flash: two crossed cut walls at the struck point, a
        //    white flare while the flash lasts and a lime etch while it burns.
        if (crossed && markAt != null) {
            Vec3 mk = mark();
            float hl = wallHalfLen(), hd = wallHalfDepth();
            // Goes from 0 at the cross to 1 at the snap. The Math.max guards the division even if
            // the two ticks coincide.
            float open = clamp01((t - crossTick) / Math.max(1f, (float) (holdEnd - crossTick)));
            for (int arm = -1; arm <= 1; arm += 2) {
                Vec3 s = aroundAim(arm * X_ROLL), thick = dir;
                Vec3 shift = dir.scale(X_DEPTH * arm);
                Vec3 c = mk.add(shift);
                if (flash > 0.03f) {
                    cutWall(vc, cam, c, s, thick, hl * (1f + 0.3f * (1f - flash)), hd,
                            CROSS_WHITE, LIME, 0.85f * flash * fade);
                }
                if (burn > 0.02f) {
                    cutWall(vc, cam, c, s, thick, hl * 0.92f, hd * 0.7f, LIME, EMERALD_DEEP,
                            0.45f * burn * fade);
                    // the cut line, shrinking from both ends after the hold
                    float cord = hl * (t > holdEnd ? Math.max(0f, 1f - (t - holdEnd) * 0.14f) : 0.95f);
                    FxGeometry.cylinder(vc, cam, c.subtract(s.scale(cord)), c.add(s.scale(cord)),
                            0.045f * scale * (0.5f + 0.5f * open), 0.045f * scale * (0.5f + 0.5f * open),
                            6, CROSS_WHITE, LIME, 0.9f * burn * fade, 0.55f * burn * fade);
                }
            }
            if (flash > 0.03f) {
                // expanding ring around the crossing
                MoveFxDraw.camRing(vc, cam, L, U, mk, (0.35f + (1f - flash) * 2.4f) * scale,
                        0.2f * scale, LIME, 0.5f * flash * fade, 26);
                // spurs extending from each end of both arms
                float spur = hl * (0.45f + 0.75f * (1f - flash));
                for (int arm = -1; arm <= 1; arm += 2) {
                    Vec3 s = aroundAim(arm * X_ROLL);
                    for (int end = -1; end <= 1; end += 2) {
                        Vec3 p0 = mk.add(s.scale((hl * 0.55) * end));
                        Vec3 p1 = mk.add(s.scale((hl * 0.55 + spur) * end));
                        FxGeometry.cylinder(vc, cam, p0, p1, 0.16f * scale * flash,
                                0.012f, 5, CROSS_WHITE, LIME, 0.85f * flash * fade, 0f);
                    }
                }
                for (int i = 0; i < 7; i++) {           // splinter spokes around the crossing
                    Vec3 sp = aroundAim(i * (Math.PI * 2 / 7) + t * 0.08);
                    FxGeometry.shard(vc, cam, mk.add(sp.scale(0.10)),
                            mk.add(sp.scale(0.35 + 0.9 * (1f - flash))),
                            0.05f * scale * flash, LIME, CROSS_WHITE, 0.7f * flash * fade);
                }
                FxGeometry.starBurst(vc, cam, L, U, mk.x, mk.y, mk.z, 0.30f * scale * flash,
                        0.10f * scale, 4, CROSS_WHITE, LIME, 0.28f * flash * fade, t * 0.25f);
                Vec3 g = ground();
                FxGeometry.ring(vc, cam, g.x, g.y + 0.04, g.z, (0.6f + (1f - flash) * 2.1f) * scale,
                        0.26f * scale, EMERALD, 0.35f * flash * fade, 24);
            }
        }

        // 5. Chips, interpolated between ticks.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Chip c : chips) {
            Vec3 pos = c.prev.lerp(c.pos, pt);
            // Fades linearly from 1 at birth to just above 0 on the chip's last tick. life is at
            // least 20, so the divide is never by zero.
            float grow = 1f - (float) c.age / (float) c.life;
            double ang = c.spin * (c.age + pt);
            FxGeometry.segment(vc, cam, L, U, pos.add(chipTip(c, ang, -c.len * 0.5)),
                    pos.add(chipTip(c, ang, c.len * 0.5)), c.width * 0.9f,
                    LIME, 0.55f * grow * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer vc, Vec3 cam, Vector3f L, Vector3f U, float t) {
        AABB box = body();
        float live = bladeLive();
        double pt = Math.max(0, Math.min(1, t - age));

        // Dark underlay beneath the live blades.
        if (live > 0.03f) {
            float L2 = bladeLength(box);
            for (int side = -1; side <= 1; side += 2) {
                prismChain(vc, cam, spine(box, side, t), L2, live * 1.05f,
                        CHITIN, CHITIN_DARK, 0.7f * live * fade);
            }
        }
        // Chips as dark shards.
        for (Chip c : chips) {
            Vec3 pos = c.prev.lerp(c.pos, pt);
            float grow = 1f - (float) c.age / (float) c.life;
            double ang = c.spin * (c.age + pt);
            FxGeometry.shard(vc, cam, pos.add(chipTip(c, ang, -c.len * 0.5)),
                    pos.add(chipTip(c, ang, c.len * 0.5)), c.width, CHITIN, CHITIN_DARK,
                    0.8f * grow * fade);
        }
    }
}
