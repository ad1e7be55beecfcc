package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <h3>Poison Tail</h3>
 *
 * <p>Over a nominal 46 ticks the caster gathers a venom load (drips off its
 * body, bile puffs on the ground), three tail sweeps leave wakes along an arc
 * around its hip, and the finale lashes into the target, leaving a poison
 * pool that spreads and then recedes.
 */
final class PoisonTailFx extends AbstractMoveFx {

    private static final int VENOM      = 0xFFB44BFF;
    private static final int DEEP_VIOLET= 0xFF4A1070;
    private static final int TOXIC      = 0xFF7CE84A;
    private static final int PALE_LILAC = 0xFFE8D0FF;
    private static final int BILE       = 0xFF2A1038;
    private static final int DUST       = 0xFF6B6050;

    private static final int   NOMINAL       = 46;
    private static final int   LOAD_END      = 10;   // wind-up ends
    private static final int   SWEEP_FIRST   = 12;   // three passes begin
    private static final int   SWEEP_STEP    = 4;
    private static final int   SWEEPS        = 3;
    private static final int   LASH          = 24;   // the lash lands
    private static final int   SEEP_END      = 40;   // poison pool recedes
    private static final int   THRUST_TO_IMPACT = 4;
    private static final double SWEEP_ARC    = 2.05;
    private static final float WAKE_OPEN     = 3f;
    private static final float WAKE_LIFE     = 18f;
    private static final int   WAKE_SIDES    = 18;
    private static final int   CONE_SIDES    = 12;
    private static final int   WAKE_BEADS    = 6;
    private static final int   PLATE_SIDES   = 20;   // crack plate
    private static final int   POOL_SIDES    = 18;
    private static final float PASS_REACH    = 1.7f;
    private static final double FLOOR_LIFT   = 0.06;
    private static final float BEAD_FALL     = 0.022f;
    private static final float BEAD_DRAG     = 0.95f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** One wake per sweep: disc + cone streak + rim + stars. */
    private final List<Wake> wakes = new ArrayList<>();

    private final Entity user;

    private final int loadEnd;
    private final int[] sweepTick = new int[SWEEPS];
    private final int lashTick;
    private final int seepEnd;
    private final int lashSide;          // side the sweeps swing from (+1 / -1)

    private double reachNow, wideNow;
    private Vec3 casterFloor, lashAt, lashAxis = new Vec3(1, 0, 0), poolAt;
    private float load, crack, pool;
    private int swept;
    private boolean opened, landed;

    private static final class Wake {
        Vec3 at;
        Vec3 axis;
        float radius;
        int born;
    }

    PoisonTailFx(Vec3 source, Entity caster, Entity t, Vec3 summary,
                 float scale, int duration) {
        super(source, t, summary, scale, duration);
        this.user = caster;
        // Beats scale, but stay ordered: load < sweeps < lash < seep.
        loadEnd = Math.max(2, beat(LOAD_END));
        for (int i = 0; i < SWEEPS; i++) {
            // Each sweep lands at least one tick after the wind-up and after the previous sweep,
            // so a short duration cannot make sweeps collapse onto the same tick; sweepAct fires
            // only one per tick.
            sweepTick[i] = Math.max(loadEnd + 1 + i, beat(SWEEP_FIRST + SWEEP_STEP * i));
            if (i > 0) sweepTick[i] = Math.max(sweepTick[i - 1] + 1, sweepTick[i]);
        }
        // The lash waits at least two ticks after the last sweep, and the seep runs at least four
        // ticks after it. With duration 46 the beats stay nominal: 10, 12/16/20, 24, 40.
        lashTick = Math.max(sweepTick[SWEEPS - 1] + 2, beat(LASH));
        seepEnd  = Math.max(lashTick + 4, beat(SEEP_END));
        Entity pin = t != null ? t : caster;
        // Parity of (id + duration) picks the sweep side, so the same target and duration always
        // swing the same way. Addition binds tighter than &, so the sum is masked, not just
        // duration.
        lashSide = ((pin != null ? pin.getId() : 0) + duration & 1) == 0 ? 1 : -1;
        contactMove();
    }

    private int beat(int nominal) {
        // Scales a nominal tick to the actual duration, never below 1. For example, at duration
        // 23, LASH 24 becomes round(24*23/46) = 12.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private AABB body() {
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1, 0.5), source.add(0.5, 0.5, 0.5));
    }

    private AABB drawn() {
        AABB g = posedUserBox();
        return g != null ? g : body();
    }

    private double measureReach() {
        AABB b = drawn();
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    private double measureWide() {
        AABB b = drawn();
        return Math.max(b.getXsize(), b.getZsize()) * 0.5;
    }

    private double reach() {
        // The cached per-tick measure is used once onTick has run; before that (or if the box is
        // degenerate) it measures live.
        return reachNow > 0 ? reachNow : measureReach();
    }

    private double wide() {
        return wideNow > 0 ? wideNow : measureWide();
    }

    /** The swing hip: the lower-middle of the drawn body (on the trunk). */
    private Vec3 hip() {
        AABB b = drawn();
        return new Vec3(b.getCenter().x, b.minY + b.getYsize() * 0.42, b.getCenter().z);
    }

    private Vec3 flat() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // A straight-up or zero aim has no horizontal heading; +X is used so the arc and wakes
        // still get a direction.
        return f.lengthSqr() > 1.0e-6 ? f.normalize() : new Vec3(1, 0, 0);
    }

    private Vec3 yawed(double angle) {
        Vec3 f = flat();
        double c = Math.cos(angle), s = Math.sin(angle);
        // Rotates the flat heading about the vertical axis by angle radians (standard 2D rotation
        // in the XZ plane).
        return new Vec3(f.x * c - f.z * s, 0, f.x * s + f.z * c);
    }

    /** Arc point k in [0,1] around the hip: starts swung off to one side and
     *  ends on the line to the impact point. Radius grows to the impact
     *  distance; height climbs to the impact height. */
    private Vec3 arcPoint(double k) {
        Vec3 hip = hip();
        double near = reach() * 0.55;
        // far is clamped to near so a target closer than the starting radius does not make the arc
        // shrink inward.
        double far = Math.max(near, Math.hypot(impactPoint.x - hip.x, impactPoint.z - hip.z));
        double r = near + (far - near) * k;
        double rise = (impactPoint.y - hip.y) * k;
        // At k = 0 the point sits SWEEP_ARC radians (about 117 degrees) off to lashSide; at k = 1
        // the yaw is 0, on the aim line.
        return hip.add(yawed(lashSide * SWEEP_ARC * (1 - k)).scale(r))
                  .add(0, rise, 0);
    }

    private Vec3 arcHeading(double k) {
        // Central difference over ±0.08 of k, clamped to [0,1], so the ends of the arc still give
        // a one-sided heading.
        Vec3 a = arcPoint(Math.min(1, k + 0.08)).subtract(arcPoint(Math.max(0, k - 0.08)));
        return a.lengthSqr() > 1.0e-6 ? a.normalize() : flat();
    }

    // ========================================================================
    // Per-tick state
    // ========================================================================

    @Override
    protected void onTick() {
        // The crack decays every tick from its start at 1 (0.86 per tick, about 0.05 after 20
        // ticks), independent of the other phases.
        crack *= 0.86f;
        // Measured once per tick so every draw call in the frame uses the same size instead of
        // re-reading the posed box.
        reachNow = measureReach();
        wideNow = measureWide();
        casterFloor = casterGround();

        if (age == 1) open();
        if (age <= loadEnd) loadAct();
        if (age > loadEnd) load *= 0.92f;

        // At most one sweep per tick; a later sweep waits for the next tick even if its beat has
        // already passed.
        if (swept < SWEEPS && age >= sweepTick[swept]) sweepAct();

        // landed guards this so the strike, sounds and sprays happen exactly once.
        if (age >= lashTick && !landed) crackAct();
        if (landed && age <= seepEnd) seepAct();
        // After the seep the pool fades faster (0.94 per tick) and drawPool stops once it drops to
        // 0.04.
        if (age > seepEnd) pool *= 0.94f;
    }

    /** On a miss after the lash, re-anchor the crack at the impact point and
     *  the pool on the ground below the target centre. */
    @Override
    protected void onMissed() {
        // Only after the lash: before it, crackAct still sets these anchors itself when it fires.
        if (landed) {
            lashAt = impactPoint;
            poolAt = groundAt(targetCenter.x, targetCenter.z);
        }
    }

    private void open() {
        opened = true;
        sound(hip(), SoundEvents.SLIME_SQUISH, 0.65f, 0.6f);
        sound(hip(), SoundEvents.HONEY_BLOCK_SLIDE, 0.5f, 0.75f);
        // Times the caster's thrust to end THRUST_TO_IMPACT ticks before the lash, clamped to 0
        // when the lash is very early.
        thrustSelf(Math.max(0, lashTick - 1 - THRUST_TO_IMPACT));
    }

    /** Wind-up: venom drips fall off the caster's body and bile puffs rise
     *  from the ground around it. */
    private void loadAct() {
        // Load reaches 1 at loadEnd; after that onTick decays it at 0.92 per tick.
        load = Math.min(1f, load + 1f / Math.max(1, loadEnd));
        int drips = 2;
        for (int i = 0; i < drips; i++) {
            Vec3 v = new Vec3(0, -0.012, 0).add(jitter(0.012));
            mote(onCasterBody(), v, 16 + rnd.nextInt(8), 0.050f * scale, VENOM, DEEP_VIOLET,
                    BEAD_FALL, BEAD_DRAG);
        }
        if (age % 3 == 0) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            Vec3 at = casterFloor.add(out.scale(wide() * (0.45 + rnd.nextDouble() * 0.85)));
            puff(groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0).add(jitter(FLOOR_LIFT)),
                    out.scale(0.010).add(0, 0.006, 0), 26 + rnd.nextInt(10),
                    0.13f, 0.012f, BILE, 0.26f, 0.001f, 0.93f);
        }
    }

    /** A tail pass: sweep sounds, a wake opening further along the arc each
     *  time, and a ring of venom beads thrown out from it. Bigger each pass. */
    private void sweepAct() {
        swept++;
        // k = 1/4, 2/4, 3/4 for the three sweeps, so wakes advance along the arc but never reach
        // the impact end (k = 1).
        double k = swept / (SWEEPS + 1.0);
        Wake w = new Wake();
        w.at = arcPoint(k);
        w.axis = arcHeading(k);
        // Radius grows by 0.10 reach per pass: 0.44, 0.54, 0.64 times reach.
        w.radius = (float) (reach() * (0.34 + 0.10 * swept));
        w.born = age;
        wakes.add(w);
        sound(w.at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.62f, 1.45f + swept * 0.14f);
        sound(w.at, SoundEvents.BREEZE_DEFLECT, 0.38f, 1.3f + swept * 0.12f);
        for (int i = 0; i < WAKE_BEADS; i++) {
            double a = (Math.PI * 2 / WAKE_BEADS) * i + rnd.nextDouble() * 0.5;
            Vec3 out = onWake(w, 1f, a).subtract(w.at);
            // Falls back to the wake axis if a ring point coincides with the centre (for example
            // at zero radius).
            out = out.lengthSqr() > 1.0e-6 ? out.normalize() : w.axis;
            mote(w.at.add(out.scale(w.radius * 0.85)),
                    out.scale(0.07 + rnd.nextDouble() * 0.06).add(w.axis.scale(0.05)),
                    20 + rnd.nextInt(10), 0.058f * scale,
                    rnd.nextBoolean() ? VENOM : TOXIC, DEEP_VIOLET, BEAD_FALL, BEAD_DRAG);
        }
    }

    /** Point on the wake ring: angle 0 points sideways of the axis, π/2 upward. */
    private Vec3 onWake(Wake w, float k, double angle) {
        Vec3 side = w.axis.cross(UP);
        // An axis that is vertical has no horizontal side; +X stands in so the ring is still
        // defined.
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 out2 = side.cross(w.axis).normalize();
        double r = w.radius * k;
        return w.at.add(side.scale(Math.cos(angle) * r))
                   .add(out2.scale(Math.sin(angle) * r));
    }

    /** The lash lands: strikes the target, adds trauma nearby, sprays venom
     *  motes and kicks up dust where the pool forms. */
    private void crackAct() {
        landed = true;
        crack = 1f;
        pool = 1f;
        // The lash direction is the arc's tangent at its end, pointing into the impact point.
        lashAxis = arcHeading(1);
        lashAt = impactPoint;
        poolAt = groundAt(targetCenter.x, targetCenter.z);

        strikeTarget(1.05f, AbstractMoveFx.React.WOOZY);
        traumaNear(0.36f, 26);

        sound(lashAt, SoundEvents.PLAYER_ATTACK_STRONG, 0.95f, 0.95f);
        sound(lashAt, SoundEvents.PLAYER_ATTACK_SWEEP, 0.85f, 1.8f);
        sound(lashAt, SoundEvents.SPLASH_POTION_BREAK, 0.8f, 0.7f);
        sound(lashAt, SoundEvents.SLIME_SQUISH, 0.6f, 0.55f);

        for (int i = 0; i < 20; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5))
                    .add(lashAxis.scale(0.4));
            // The jitter can cancel the sum; the lash axis is the fallback direction.
            out = out.lengthSqr() < 1.0e-6 ? lashAxis : out.normalize();
            mote(onTargetBody(), out.scale(0.14 + rnd.nextDouble() * 0.26).add(0, 0.12, 0),
                    20 + rnd.nextInt(14), 0.070f * scale,
                    rnd.nextBoolean() ? VENOM : PALE_LILAC, DEEP_VIOLET, 0.022f, 0.95f);
        }
        for (int i = 0; i < 14; i++) {
            Vec3 out = lashAxis.scale(0.8).add(aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .scale(0.5)).normalize();
            mote(lashAt, out.scale(0.2 + rnd.nextDouble() * 0.3).add(0, 0.16, 0),
                    26 + rnd.nextInt(12), 0.075f * scale, TOXIC, DEEP_VIOLET, 0.022f, 0.95f);
        }
        double r = wide() * 1.05;
        for (int i = 0; i < 9; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            Vec3 at = poolAt.add(out.scale(r * (0.4 + rnd.nextDouble() * 0.8)));
            puff(groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0).add(jitter(0.10)),
                    out.scale(0.04 + rnd.nextDouble() * 0.035).add(0, 0.02, 0),
                    22 + rnd.nextInt(10), 0.20f, 0.03f, DUST, 0.22f, 0.0015f, 0.94f);
        }
    }

    /** After the lash: venom drips off the target, bile puffs rise from the
     *  pool, and the pool slowly shrinks toward a floor. */
    private void seepAct() {
        // The pool shrinks by 1.5% per tick but never below 0.15 while seeping, so it stays
        // visible until seepEnd.
        pool = Math.max(0.15f, pool * 0.985f);
        if (age % 2 == 0) {
            Vec3 v = new Vec3(0, -0.035, 0).add(jitter(0.01));
            mote(onTargetBody(), v, 20 + rnd.nextInt(10), 0.048f * scale,
                    VENOM, BILE, BEAD_FALL, BEAD_DRAG);
        }
        // poolAt is set in crackAct before landed is true, but it is checked here so a null is
        // never used.
        if (age % 5 == 0 && poolAt != null) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            Vec3 at = poolAt.add(out.scale(wide() * (0.35 + rnd.nextDouble() * 0.65)));
            puff(groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0).add(jitter(0.05)),
                    out.scale(0.008), 28 + rnd.nextInt(10), 0.14f, 0.01f,
                    BILE, 0.24f, 0.0008f, 0.93f);
        }
    }

    // ========================================================================
    // Rendering
    // ========================================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        // Before the first tick nothing has been anchored (casterFloor, wakes), so nothing is
        // drawn.
        if (!opened) return;             // nothing exists before the wind-up
        drawLoad(buffer, cam, camLeft, camUp, t);
        drawWakes(buffer, cam, camLeft, camUp, t);
        drawCrack(buffer, cam, camLeft, camUp);
        drawPool(buffer, cam);
    }

    /** Wind-up: ground ring + star burst at the caster's feet. */
    private void drawLoad(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                          Vector3f camUp, float t) {
        if (load <= 0.04f || casterFloor == null) return;
        float r = (float) (wide() * (0.55 + load * 0.45));
        FxGeometry.ring(buffer, cam, casterFloor.x, casterFloor.y + FLOOR_LIFT, casterFloor.z,
                r, (float) (wide() * 0.22), VENOM, 0.24f * load * fade, POOL_SIDES);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, casterFloor.x,
                casterFloor.y + FLOOR_LIFT * 2, casterFloor.z, r * 0.55f, r * 0.14f,
                4, PALE_LILAC, VENOM, 0.16f * load * fade, t * 0.08f);
    }

    /** The sweep wakes: disc + cone streak + rim + stars, growing as they fade. */
    private void drawWakes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                           Vector3f camUp, float t) {
        for (Wake w : wakes) {
            float since = t - w.born;
            // t may be a partial tick earlier than a wake's birth tick during interpolation; those
            // are skipped.
            if (since < 0) continue;
            float open = Math.min(1f, since / WAKE_OPEN);
            float left = Math.max(0f, 1f - since / WAKE_LIFE);
            if (left <= 0.02f) continue;
            // Size opens to 1 over WAKE_OPEN ticks, then keeps growing up to 1.9 as the life runs
            // out.
            float k = open * (1f + (1f - left) * 0.9f);
            // Alpha falls quadratically with remaining life, so wakes fade quickly at the end.
            float a = left * left * fade;

            // Disc across the sweep direction.
            FxGeometry.disc(buffer, cam, w.at, w.axis, w.radius * k, WAKE_SIDES,
                    VENOM, DEEP_VIOLET, 0.24f * a, 0f);
            // The streak: cone trailing behind the wake.
            FxGeometry.cylinder(buffer, cam,
                    w.at.subtract(w.axis.scale(w.radius * 1.2 * k)), w.at,
                    0f, w.radius * k, CONE_SIDES, DEEP_VIOLET, VENOM, 0f, 0.30f * a);
            // Pale rim.
            FxGeometry.ringDir(buffer, cam, w.at.x, w.at.y, w.at.z, w.axis,
                    w.radius * k, w.radius * 0.17f, PALE_LILAC, 0.52f * a, WAKE_SIDES);
            // Stars at the wake centre.
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, w.at.x, w.at.y, w.at.z,
                    w.radius * 0.42f * open, w.radius * 0.10f, 4, PALE_LILAC, VENOM,
                    0.20f * a, t * 0.22f);
        }
    }

    /** Finale: the crack plate, its rim, the spine through the foe and stars. */
    private void drawCrack(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                           Vector3f camUp) {
        if (crack <= 0.03f || lashAt == null) return;
        // open runs 0 to 1 as the crack decays, so the plate widens as it fades, up to 1.95 times
        // its base radius.
        float open = 1f - crack;                 // grows as the crack fades
        float a = crack * fade;
        float r = (float) (reach() * 0.42) * (1f + open * 0.95f);
        // The hit plane across the lash direction.
        FxGeometry.disc(buffer, cam, lashAt, lashAxis, r, PLATE_SIDES,
                PALE_LILAC, VENOM, 0.55f * a, 0.1f * a);
        FxGeometry.ringDir(buffer, cam, lashAt.x, lashAt.y, lashAt.z, lashAxis,
                r * (1.05f + open * 1.3f), r * 0.20f, VENOM, 0.50f * a, PLATE_SIDES);
        // Spine: a tapering cone from the hit point along the lash direction.
        Vec3 through = lashAt.add(lashAxis.scale(r * PASS_REACH * (0.4f + open)));
        FxGeometry.cylinder(buffer, cam, lashAt, through, r * 0.66f, r * 0.14f,
                CONE_SIDES, VENOM, TOXIC, 0.32f * a, 0f);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, lashAt.x, lashAt.y, lashAt.z,
                r * 0.58f, r * 0.13f, 4, PALE_LILAC, VENOM, 0.34f * a, crack * 0.6f);
    }

    /** The poison pool: two ground rings, widening as the pool fades. */
    private void drawPool(VertexConsumer buffer, Vec3 cam) {
        if (pool <= 0.04f || poolAt == null) return;
        // The pool ring widens from 0.80 to 1.85 times wide as pool falls from 1 to 0.
        float r = (float) (wide() * (0.80 + (1f - pool) * 1.05));
        FxGeometry.ring(buffer, cam, poolAt.x, poolAt.y + FLOOR_LIFT, poolAt.z,
                r, (float) (wide() * 0.28), VENOM, 0.30f * pool * fade, POOL_SIDES);
        FxGeometry.ring(buffer, cam, poolAt.x, poolAt.y + FLOOR_LIFT * 0.5, poolAt.z,
                r * 0.55f, (float) (wide() * 0.20), TOXIC, 0.18f * pool * fade, POOL_SIDES);
    }

    /** Dark under-plates for the wakes and the pool; skipped while dying. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // The fog layer is dropped entirely while dying; the core layer fades with the fade value
        // instead.
        if (dying || fade <= 0.03f) return;
        for (Wake w : wakes) {
            float since = t - w.born;
            if (since < 0) continue;
            float left = Math.max(0f, 1f - since / WAKE_LIFE);
            if (left <= 0.03f) continue;
            // This matches drawWakes' size curve so the under-plate tracks its wake, at 72% of its
            // radius.
            float k = Math.min(1f, since / WAKE_OPEN) * (1f + (1f - left) * 0.9f);
            FxGeometry.disc(fog, cam, w.at, w.axis, w.radius * k * 0.72f, WAKE_SIDES,
                    BILE, DEEP_VIOLET, 0.34f * left * left * fade, 0f);
        }
        if (pool > 0.04f && poolAt != null) {
            float r = (float) (wide() * (0.70 + (1f - pool) * 0.95));
            FxGeometry.disc(fog, cam, poolAt.add(0, FLOOR_LIFT * 0.5, 0), UP, r,
                    POOL_SIDES, BILE, DEEP_VIOLET, 0.40f * pool * fade, 0.05f * pool * fade);
        }
    }
}
