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
 * {@code trailblaze} — a charge-brush. The caster builds a leafy charge at their front, lunges
 * toward the target while laying a trail of leaf knots behind them, and brushes the target at the
 * contact beat.
 *
 * <p>Knots that land near the floor root into rings of blades; knots laid in the air tumble and
 * sink along a slow drift. On a landed brush a shear burst opens along the hit axis and, if the
 * target stands near the floor, a rooted knot grows under it. After the brush a flare runs along
 * the trail and two chevrons stream back from the caster.
 *
 * <p><b>Adaptive timeline</b> (proportional to the cast): load {@code (1, setEnd]}, run
 * {@code (setEnd, brushTick)}, brush {@code =brushTick}, after-image {@code (brushTick, duration]}.
 * Beats are scaled from {@link #NOMINAL} ticks; the brush is clamped to {@code 46%..62%} of the
 * duration.
 *
 * <p>All read state below is mutated only in {@link #onTick()}.
 */
final class TrailblazeFx extends AbstractMoveFx {

    // ===== palette + rhythm =====
    private static final int LEAF = 0xFF3FA13A;       // leaf knots, trail
    private static final int LEAF_DARK = 0xFF16511D;  // blade bases, burst dust
    private static final int VEIN = 0xFFB6FF57;       // blade tips, sparks
    private static final int PALE = 0xFFF3FFE4;       // leaf-strike petals, lit trail tips
    private static final int TURF = 0xFF2A3318;       // soil shadow under rooted knots
    private static final int SOIL = 0xFF3A2C1E;       // disturbed earth dust
    private static final int NOMINAL = 46;            // nominal cast length the beats scale from
    private static final int SET_END = 10;            // end of the wind-up load beat
    private static final int BRUSH_NOMINAL = 24;      // wind-up beat → brush
    private static final int QUICKEN_NOMINAL = 40;    // end of the after-image emissions
    private static final float CONTACT_MIN = 0.46F;   // brush clamp, fractions of duration
    private static final float CONTACT_MAX = 0.62F;
    private static final int THRUST_LAG = 4;          // ticks the self-thrust ends before the brush

    // ===== foliage trail =====
    private static final int KNOT_SPACING = 3;        // minimum ticks between knots
    private static final int MAX_KNOTS = 12;          // oldest knots are dropped beyond this
    /** Horizontal travel between knots as a fraction of the caster's reach — the same physical
     *  spacing whatever the cast length. */
    private static final double KNOT_STRIDE = 0.55;
    /** Ticks a knot takes to open from its seed size to full size. */
    private static final float KNOT_OPEN = 5F;
    /** Blades per rooted knot, spread evenly around its ring. */
    private static final int BLADES = 7;
    /** Outward tip-bend per blade (fraction of its height). */
    private static final double BLADE_LEAN = 0.42;
    /** Flare run after the brush: nominal length, floor, and its width in knots (squared falloff). */
    private static final float FLARE_NOMINAL = 14F;
    private static final float FLARE_FLOOR = 8F;
    private static final float FLARE_WIDTH = 1.6F;

    // ===== brush shear =====
    private static final float SHEAR_TICKS = 10F;
    private static final int SHEAR_SIDES = 18;

    private static final double AIRBORNE_CLEAR = 0.6; // height above the floor that counts as airborne
    private static final double FLOOR_LIFT = 0.05;    // knot floor offset
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final float HALF_PI = (float) (Math.PI * 0.5);

    /** A leafy trail knot that opens from seed size to full size over {@link #KNOT_OPEN} ticks.
     *  <ul>
     *    <li><b>rooted</b> — laid near the floor: a ring of blades leaning outward, a ring and a disc
     *        on the floor.</li>
     *    <li><b>tumbling</b> — laid in the air: a leaf shell that sinks along a slow drift.</li>
     *  </ul> */
    private static final class Knot {
        Vec3 at;         // footprint center (rooted) or the point where the knot was laid (tumbling)
        Vec3 heading;    // flat aim at birth
        int born;        // age the knot was laid
        float radius;    // footprint radius at full size, blocks
        boolean rooted;
        Vec3 drift = Vec3.ZERO; // per-tick motion — ZERO for rooted knots
        long seed;       // per-knot salt for the blade ring twist
        Vec3[] roots;    // blade base points on the floor
        Vec3[] leans;    // per-blade outward direction
        float[] heights; // per-blade height
    }

    private final Entity user;
    private final int setEnd;
    private final int brushTick;
    private final int quickenEnd;
    private final float roadLife;
    private final float flareRun;

    private final List<Knot> knots = new ArrayList<>();
    // ===== server state (mutated in onTick, read by renderers) =====
    private float charge;
    private boolean set, running, brushed, quickened;
    /** Tick the brush landed — anchors the shear, the flare and the chevrons; -1 before it. */
    private int brushAt = -1;
    /** Tick the last knot was laid — paces the trail. */
    private int lastKnotAt = -100;
    /** Lunge axis captured at the brush, so the shear keeps the hit direction. */
    private Vec3 brushAxis = new Vec3(1, 0, 0);
    /** Body box + reach (max extent) measured each tick, reused by the renderers. */
    private double reachNow;
    private AABB bodyNow;

    TrailblazeFx(Vec3 origin, Entity user, Entity target, Vec3 targetFallback, float inScale, int inDuration) {
        super(origin, target, targetFallback, inScale, inDuration);
        this.user = user;
        contactMove(); // the charge-brush is a contact move
        // The brush beat is beat(24) clamped into [round(0.46·duration), round(0.62·duration)];
        // for a 46-tick cast beat(24) is 24, inside [21, 29], so the brush lands on tick 24. If
        // the two bounds cross on a very short cast, the lower bound wins because max is applied
        // last.
        this.brushTick = Math.max(Math.round(duration * CONTACT_MIN), Math.min(Math.round(duration * CONTACT_MAX), beat(BRUSH_NOMINAL)));
        // The load beat ends at least 3 ticks before the brush, so the run phase always has room
        // to lay knots, and never before tick 2, because tick 1 belongs to setAct. For a 46-tick
        // cast this gives min(21, 10) = 10.
        this.setEnd = Math.max(2, Math.min(brushTick - 3, beat(SET_END)));
        // After-image emissions stop at least 8 ticks after the brush, but never later than 2
        // ticks before the end. For a 46-tick cast this gives min(44, max(32, 40)) = 40.
        this.quickenEnd = Math.min(duration - 2, Math.max(brushTick + 8, beat(QUICKEN_NOMINAL)));
        // The soil shadow fades over 1.6 × roadLife after the brush. The floor of 12 keeps that
        // fade from snapping out when the brush lands close to the end.
        this.roadLife = Math.max(12, duration - brushTick);
        // The flare length is the time left after the brush, capped at FLARE_NOMINAL and floored
        // at 8. The floor can exceed the remaining ticks on a very short cast, in which case the
        // flare front is still partway down the trail when the effect ends.
        this.flareRun = Math.max(FLARE_FLOOR, Math.min(FLARE_NOMINAL, duration - brushTick - 1));
    }

    /** A nominal-tick beat scaled to this cast's actual duration. */
    private int beat(int nominalTicks) {
        // The float division keeps the scaling proportional: an 80-tick cast turns the 24-tick
        // brush beat into round(24·80/46) = 42. The result is never below 1, so a beat can never
        // fall on tick 0.
        return Math.max(1, Math.round(nominalTicks * duration / (float) NOMINAL));
    }

    // ===== live body =====

    private static float clamp01(float v) {
        return v < 0F ? 0F : Math.min(v, 1F);
    }

    /** The caster's drawn box while the entity is loaded, else a fixed box around the source point. */
    private AABB hitbox() {
        return user != null && !user.isRemoved() ? drawnBox(user) : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private AABB measureBody() {
        AABB posed = posedUserBox();
        return posed != null ? posed : hitbox();
    }

    /** This tick's measured body, or a fresh measurement before the first tick. */
    private AABB body() {
        return bodyNow != null ? bodyNow : measureBody();
    }

    /** The caster's reach — the body's max extent, falling back to 1 for a degenerate box. */
    private double measureReach() {
        AABB box = body();
        double r = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        return r > 0.001 ? r : 1;
    }

    private double reach() {
        return reachNow > 0 ? reachNow : measureReach();
    }

    /** Horizontal heading (flat aim) — ground effects lie flat along this, not the chest slope. */
    private Vec3 flatAim() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /** Horizontal side axis across the heading — chevron spread. */
    private Vec3 flatSide() {
        Vec3 s = flatAim().cross(UP);
        return s.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    /** Floor point under the given column, searched from the caster's ground height. */
    private Vec3 floorUnder(double x, double z) {
        double y = surfaceUnder(x, z, casterGround().y);
        return new Vec3(x, y, z);
    }

    /** Lays a knot with the given full-size {@code radius}; the oldest knots are dropped over the cap. */
    private Knot addKnot(Vec3 surface, float radius, boolean rooted) {
        Knot k = new Knot();
        k.at = surface;
        k.heading = flatAim();
        k.born = age;
        k.radius = radius;
        k.rooted = rooted;
        // The seed mixes the laying tick with the bit pattern of the x position. Two knots laid on
        // the same tick at different spots therefore get different blade twists.
        k.seed = age * 0x9E3779B9L ^ Double.doubleToLongBits(surface.x);
        if (rooted) {
            Vec3 lat = new Vec3(-k.heading.z, 0, k.heading.x); // perpendicular to the heading
            k.roots = new Vec3[BLADES];
            k.leans = new Vec3[BLADES];
            k.heights = new float[BLADES];
            double surf = surface.y - FLOOR_LIFT;
            for (int b = 0; b < BLADES; b++) {
                // The step constant is 2π/7, which spreads the seven blades evenly around the
                // ring. The low three seed bits add a twist of up to 7·0.19 rad, so neighbouring
                // rooted knots don't line their blades up.
                double ang = b * 0.8975979010256552 + (k.seed & 7) * 0.19; // evenly around the ring, seed-twisted
                Vec3 out = k.heading.scale(Math.cos(ang)).add(lat.scale(Math.sin(ang)));
                double rx = surface.x + out.x * radius * 0.55;
                double rz = surface.z + out.z * radius * 0.55;
                // Each blade finds its own floor, searched from just under the knot's surface. On
                // a slope or step the blades follow the terrain instead of floating at the
                // center's height.
                k.roots[b] = new Vec3(rx, surfaceUnder(rx, rz, surf) + FLOOR_LIFT, rz);
                k.leans[b] = out;
                k.heights[b] = (float) (radius * (0.85 + 0.35 * rnd.nextDouble()));
            }
        } else {
            // Only tumbling knots move. Per tick they slip 0.01 backward along the heading and
            // sink 0.014, so after 20 ticks a knot sits 0.2 back and 0.28 lower.
            k.drift = k.heading.scale(-0.01).add(0, -0.014, 0); // drift back off the route and sink
        }
        knots.add(k);
        // Removing from the front drops the oldest knot, so list
        // order stays oldest to newest, which the flare front and the trail ribbon depend on.
        while (knots.size() > MAX_KNOTS) {
            knots.remove(0);
        }
        // lastKnotAt is updated for every knot, including the one rooted under the target, so
        // KNOT_SPACING also counts from that knot.
        lastKnotAt = age;
        return k;
    }

    /** Where a knot draws at tick age {@code t}: rooted knots hold their point, tumbling knots
     *  move along their drift since birth. */
    private Vec3 knotAt(Knot k, float t) {
        if (k.rooted) {
            return k.at;
        }
        // A negative elapsed time is clamped to 0, so a knot drawn at a partial tick before its
        // birth tick sits at its laid point instead of drifting backward.
        float since = Math.max(0F, t - k.born);
        return k.at.add(k.drift.scale(since));
    }

    /** Flare strength (0..1) of the knot at {@code index}: a front runs along the trail after the
     *  brush, {@link #FLARE_WIDTH} knots wide. */
    private float flareOn(int index, float t) {
        if (!quickened || brushAt < 0 || knots.isEmpty()) {
            return 0F;
        }
        // The flare front sweeps across the whole trail, from index 0 to knots.size(), over
        // flareRun ticks. With 10 knots and a flareRun of 14, the front is at index 5 seven ticks
        // after the brush.
        float front = (t - brushAt) / flareRun * knots.size();
        float d = Math.abs(front - index) / FLARE_WIDTH;
        // The falloff is squared over FLARE_WIDTH: a knot 0.8 knots from the front gets (1 − 0.5)²
        // = 0.25, and a knot 1.6 or more away gets 0.
        return d >= 1F ? 0F : (1F - d) * (1F - d);
    }

    // ===== SERVER: tick state update + emissions =====

    @Override
    protected void onTick() {
        // The body and reach are re-measured at the start of every tick, before any act runs, so
        // each act and that tick's renderers share one measurement.
        bodyNow = measureBody();  // this tick's measured body
        reachNow = measureReach();
        if (age == 1) {
            setAct();             // opening sounds and self-thrust
        }
        if (age > 1 && age <= setEnd) {
            loadAct();            // charge builds
        }
        if (age > setEnd && age < brushTick) {
            runAct();             // the trail is laid behind the caster
        }
        // The check is age >= brushTick together with !brushed, not equality, so the brush fires
        // exactly once even if the brush tick itself is passed over.
        if (age >= brushTick && !brushed) {
            brushAct();           // the brush — one hit on impact
        }
        // The strict > delays the after-image by one tick, so the brush tick only emits the brush.
        if (brushed && age > brushTick) {
            quickenAct();         // after-image
        }
    }

    /** Opening: a grass snap and a moss rustle, then the self-thrust that carries the caster up to
     *  a few ticks before the brush. */
    private void setAct() {
        set = true;
        charge = 0.12F;
        Vec3 c = hitbox().getCenter();
        sound(c, SoundEvents.GRASS_BREAK, 0.55F, 0.8F);
        sound(c, SoundEvents.MOSS_PLACE, 0.45F, 0.7F);
        // THRUST_LAG ends the self-thrust a few ticks before contact. The
        // thrust length is clamped to at least 0 for very early brushes.
        thrustSelf(Math.max(0F, brushTick - 1 - THRUST_LAG));
    }

    /** Loading: the charge grows and motes drift forward off the caster's body. */
    private void loadAct() {
        // The charge rises in equal steps to reach 0.7 by setEnd. runAct then adds the remaining
        // 0.3, capped at 1 (its step would total 0.4), before the brush resets it to 0.
        charge = Math.min(0.7F, charge + 0.7F / Math.max(2, setEnd));
        if (age % 2 == 0) {
            mote(onCasterBody(), dir.scale(0.035).add(0, 0.02, 0).add(jitter(0.015)),
                    12, 0.034F * scale, LEAF, VEIN, 0.008F, 0.94F);
        }
    }

    /** Running: knots are laid behind the caster as they travel, rooted near the floor or tumbling
     *  in the air. */
    private void runAct() {
        charge = Math.min(1F, charge + 0.4F / Math.max(2, brushTick - setEnd));
        if (!running) {
            running = true;
            sound(hitbox().getCenter(), SoundEvents.BREEZE_WHIRL, 0.6F, 1.35F);
        }
        AABB box = body();
        Vec3 c = box.getCenter();
        // Pace the trail by horizontal travel, not only by age; XZ-only so a jump does not lay knots.
        Vec3 here = new Vec3(c.x, 0, c.z);
        // The first knot is always allowed. After that a new knot needs horizontal distance of at
        // least 0.55 × reach from the last knot's center; this stays measured in blocks whatever
        // the cast length.
        boolean moved = knots.isEmpty()
                || here.distanceTo(new Vec3(knots.get(knots.size() - 1).at.x, 0, knots.get(knots.size() - 1).at.z))
                        >= reach() * KNOT_STRIDE;
        if (age - lastKnotAt >= KNOT_SPACING && moved) {
            Vec3 floor = floorUnder(c.x, c.z);
            // A knot counts as rooted when the body's feet are within max(0.6, 0.3 × reach) of the
            // floor. A tall caster therefore still roots knots during a small hop.
            boolean rooted = box.minY - floor.y <= Math.max(AIRBORNE_CLEAR, reach() * 0.3);
            // An airborne knot is laid just above the caster's feet, not on the floor below them.
            Vec3 at = rooted ? floor.add(0, FLOOR_LIFT, 0) : new Vec3(c.x, box.minY + reach() * 0.1, c.z);
            Knot fresh = addKnot(at, (float) (reach() * 0.34), rooted);
            if (fresh.rooted) {
                sound(fresh.at, SoundEvents.GRASS_PLACE, 0.38F, 1.05F + rnd.nextFloat() * 0.3F);
                for (int i = 0; i < 5; i++) {
                    // Five low dust puffs over the knot's footprint, drifting outward.
                    double pa = rnd.nextDouble() * Math.PI * 2;
                    Vec3 ph = new Vec3(Math.cos(pa), 0, Math.sin(pa));
                    Vec3 ppos = fresh.at.add(ph.scale(fresh.radius * (0.3 + rnd.nextDouble() * 0.6)));
                    Vec3 gp = floorUnder(ppos.x, ppos.z);
                    puff(gp.add(0, FLOOR_LIFT, 0).add(jitter(0.08)), ph.scale(0.035 + rnd.nextDouble() * 0.03).add(0, 0.026, 0),
                            20 + rnd.nextInt(10), 0.16F, 0.026F, SOIL, 0.22F, 0.0018F, 0.93F);
                }
            } else {
                sound(fresh.at, SoundEvents.AZALEA_LEAVES_BREAK, 0.34F, 1.25F + rnd.nextFloat() * 0.3F);
            }
        }
        // Motes shed behind the caster along the route.
        for (int i = 0; i < 2; i++) {
            mote(onCasterBody(), flatAim().scale(-0.07).add(jitter(0.025)),
                    10, 0.038F * scale, VEIN, LEAF, 0.01F, 0.93F);
        }
    }

    /** The brush — strikes the target, plays the impact sounds, throws a leaf-strike volley and dust
     *  off the target, and roots a knot under the target when it stands near the floor. */
    private void brushAct() {
        brushed = true;
        brushAt = age;
        charge = 0F; // the charge is spent on the hit
        brushAxis = dir; // keep the hit axis for the shear
        strikeTarget(0.95F, AbstractMoveFx.React.SNAP);
        traumaNear(0.4F, 26);
        Vec3 contact = impactPoint;
        sound(contact, SoundEvents.PLAYER_ATTACK_STRONG, 0.85F, 1.05F);
        sound(contact, SoundEvents.AZALEA_LEAVES_BREAK, 0.85F, 0.8F);
        sound(contact, SoundEvents.MOSS_BREAK, 0.65F, 0.7F);
        sound(contact, SoundEvents.PLAYER_ATTACK_SWEEP, 0.55F, 1.45F);

        // Leaf-strike volley around the aim, biased forward along the hit.
        double reach = reach();
        // The volley is biased along dir before normalising, so on average it sprays forward along
        // the hit.
        for (int i = 0; i < 26; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 d = aroundAim(ang).add(jitter(0.35)).add(dir.scale(0.25)).normalize();
            mote(onTargetBody(), d.scale(0.14 + rnd.nextDouble() * 0.28).add(0, 0.1, 0),
                    16 + rnd.nextInt(12), 0.055F * scale, rnd.nextBoolean() ? VEIN : PALE, LEAF, 0.024F, 0.94F);
        }

        // Dust puffs at the contact point.
        for (int i = 0; i < 8; i++) {
            puff(contact.add(jitter(reach * 0.2)), aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.05).add(0, 0.03, 0),
                    22 + rnd.nextInt(10), 0.24F, 0.038F, LEAF_DARK, 0.26F, 0.0016F, 0.94F);
        }

        // A target hit near the floor gets a rooted knot under it.
        if (!missed) {
            Vec3 floor = groundAt(targetCenter.x, targetCenter.z);
            // The target gets a knot only if it was hit and its feet are within max(0.6, 35% of
            // its height) of the floor. The knot is bigger than a trail knot: 0.4 × reach instead
            // of 0.34.
            if (targetBox.minY - floor.y <= Math.max(AIRBORNE_CLEAR, targetBox.getYsize() * 0.35)) {
                addKnot(floor.add(0, FLOOR_LIFT, 0), (float) (reach * 0.4), true);
            }
        }
    }

    /** After-image: a chime once, then sparks rising off random knots and motes behind the caster
     *  until {@code quickenEnd}, then sparse motes sifting down off the target. */
    private void quickenAct() {
        if (!quickened) {
            quickened = true;
            Vec3 g = hitbox().getCenter();
            sound(g, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7F, 1.25F);
            sound(g, SoundEvents.BREEZE_WHIRL, 0.55F, 1.7F);
        }
        if (age <= quickenEnd) {
            if (age % 3 == 0 && !knots.isEmpty()) {
                // Sparks rise off a random knot at its current position.
                Knot k = knots.get(rnd.nextInt(knots.size()));
                // Sparks start at the knot's current drawn position, so for tumbling knots they
                // rise from where the knot has drifted to, not from where it was laid.
                Vec3 at = knotAt(k, age).add(jitter(k.radius * 0.7));
                mote(at, new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0).add(jitter(0.015)),
                        18, 0.036F * scale, VEIN, PALE, -0.004F, 0.95F);
            }
            if (age % 2 == 0) {
                mote(onCasterBody(), flatAim().scale(-0.05).add(0, 0.03, 0).add(jitter(0.02)),
                        12, 0.032F * scale, PALE, VEIN, 0.004F, 0.94F);
            }
        } else if (age % 4 == 0) {
            // One mote sifting down off the target every few ticks.
            mote(onTargetBody(), new Vec3(0, -0.018, 0).add(jitter(0.012)),
                    18, 0.026F * scale, LEAF, LEAF_DARK, 0.016F, 0.96F);
        }
    }

    // ===== CLIENT: render =====

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn before setAct has run, or once fade has all but vanished.
        if (fade <= 0.03F || !set) {
            return;
        }
        drawRoad(buffer, cam, camLeft, camUp, t);
        drawCharge(buffer, cam, camLeft, camUp, t);
        drawShear(buffer, cam, camLeft, camUp, t);
        drawChevrons(buffer, cam, t);
    }

    /** The trail. Rooted knots draw a ring of blades, a floor ring and a disc; tumbling knots draw a
     *  leaf shell and a four-point star. A ribbon strings consecutive knots, and before the brush a
     *  tail ribbon runs from the last knot back to the caster. */
    private void drawRoad(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (knots.isEmpty()) {
            return;
        }
        double reach = reach();
        Vec3 prev = null;
        for (int i = 0; i < knots.size(); i++) {
            Knot k = knots.get(i);
            // This local age is opening progress from 0 to 1. It shadows the field age, which
            // counts ticks.
            float age = clamp01((t - k.born) / KNOT_OPEN); // opening progress by elapsed age
            if (age <= 0F) {
                continue;
            }
            float flare = flareOn(i, t);
            float a = (0.55F + 0.45F * flare) * fade;
            Vec3 ctr = knotAt(k, t);
            // A knot opens from 40% to 100% of its radius over KNOT_OPEN ticks. The blade heights
            // scale with the same progress.
            float rad = k.radius * (0.4F + 0.6F * age);

            if (k.rooted) {
                for (int b = 0; b < BLADES; b++) {
                    Vec3 from = k.roots[b];
                    Vec3 out = k.leans[b];
                    double h = k.heights[b] * (0.7 + 0.5 * flare) * age;
                    Vec3 to = from.add(out.scale(h * BLADE_LEAN)).add(0, h, 0);
                    FxGeometry.shard(buffer, cam, from, to, (float) (rad * 0.085), LEAF_DARK, VEIN, 0.62F * a);
                }
                FxGeometry.ring(buffer, cam, ctr.x, ctr.y, ctr.z, rad * (0.9F + 0.5F * flare), (float) (rad * 0.22), LEAF, (0.28F + 0.35F * flare) * fade, 18);
                FxGeometry.disc(buffer, cam, ctr, UP, rad * 0.55F, 12, VEIN, LEAF, 0.18F * a, 0F);
            } else {
                FxGeometry.sphereBand(buffer, cam, ctr, k.heading, rad * 0.55F, -HALF_PI,
                        HALF_PI, 2, 8, LEAF, VEIN, 0.22F * a, 0.4F * a);
                FxGeometry.starBurst(buffer, cam, camLeft, camUp, ctr.x, ctr.y, ctr.z,
                        (float) (rad * 0.5 * (0.7F + 0.5F * flare)), (float) (rad * 0.12), 4, PALE, VEIN, 0.3F * a, t * 0.1F + i);
            }

            // Ribbon from the previous knot, arched slightly at its middle.
            if (prev != null) {
                Vec3 mid = prev.lerp(ctr, 0.5).add(0, reach * 0.05, 0);
                Vec3[] rib = {prev, mid, ctr};
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, rib, (float) (reach * 0.045),
                        (float) (reach * 0.045), LEAF, VEIN, (0.28F + 0.4F * flare) * fade, (0.28F + 0.4F * flare) * fade);
            }
            prev = ctr;
        }
        // Tail from the last knot back to the caster's rear, tapering toward the caster.
        if (prev != null && !brushed && !dying) {
            AABB box = body();
            Vec3 tail = box.getCenter().subtract(flatAim().scale(box.getXsize() * 0.45))
                    .subtract(0, box.getYsize() * 0.3, 0);
            Vec3[] rib = {prev, prev.lerp(tail, 0.5).add(0, reach * 0.04, 0), tail};
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, rib, (float) (reach * 0.05),
                    (float) (reach * 0.02), LEAF, VEIN, 0.34F * fade, 0.1F * fade);
        }
    }

    private void drawCharge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The charge shell is hidden at or after the brush, where brushAct zeroes the charge; the
        // brushed check also covers partial ticks rendered before the next onTick.
        if (charge <= 0.05F || brushed || dying) {
            return;
        }
        AABB box = body();
        double reach = reach();
        // The charge at the caster's front face, scaled by charge so it grows through the wind-up.
        float s = (float) (reach * 0.26 * charge);
        // The shell sits one radius beyond the caster's front face, so it grows outward without
        // sinking into the body.
        Vec3 ctr = box.getCenter().add(flatAim().scale(box.getXsize() * 0.5 + s)).add(0, box.getYsize() * 0.06, 0);
        float a = charge * fade;
        // Shell + forward disc + four-point star.
        FxGeometry.sphereBand(buffer, cam, ctr, dir, s, -HALF_PI, HALF_PI, 3, 9, LEAF, VEIN, 0.24F * a, 0.44F * a);
        FxGeometry.disc(buffer, cam, ctr.add(dir.scale(s * 0.4)), dir, s * 0.8F, 12, PALE, LEAF, 0.3F * a, 0F);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, ctr.x, ctr.y, ctr.z, s * 1.1F, s * 0.22F, 4, PALE, VEIN, 0.28F * a, t * 0.22F);
    }

    /** Shear burst at the impact point for {@link #SHEAR_TICKS} after a landed brush. */
    private void drawShear(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!brushed || brushAt < 0 || missed) {
            return; // only a landed brush shears
        }
        float since = t - brushAt;
        if (since < 0 || since >= SHEAR_TICKS) {
            return;
        }
        float k = since / SHEAR_TICKS;
        float a = (1F - k) * fade;
        double reach = reach();
        // A widening disc and ring at the impact, plus a cone trailing back along the hit axis.
        Vec3 at = impactPoint.subtract(brushAxis.scale(reach * 0.06));
        FxGeometry.disc(buffer, cam, at, brushAxis, (float) (reach * (0.22 + 0.44 * k)), SHEAR_SIDES, PALE, LEAF, 0.5F * a, 0F);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, brushAxis, (float) (reach * (0.26 + 0.8 * k)),
                (float) (reach * 0.05 * (1F - k) + 0.01), VEIN, 0.48F * a, SHEAR_SIDES + 4);
        FxGeometry.cylinder(buffer, cam, at, at.subtract(brushAxis.scale(reach * 0.55)),
                (float) (reach * 0.05), (float) (reach * (0.24 + 0.34 * k)), SHEAR_SIDES, PALE, LEAF, 0.4F * a, 0F);
    }

    /** Two chevron shards streaming back from the caster's sides during the flare run. */
    private void drawChevrons(VertexConsumer buffer, Vec3 cam, float t) {
        if (!quickened || brushAt < 0 || dying) {
            return;
        }
        float since = t - brushAt;
        if (since < 0 || since >= flareRun) {
            return;
        }
        float a = (1F - since / flareRun) * fade;
        AABB box = body();
        double reach = reach();
        Vec3 ctr = box.getCenter();
        for (int side = -1; side <= 1; side += 2) {
            Vec3 root = ctr.add(flatSide().scale(box.getXsize() * 0.5 * side)).add(0, box.getYsize() * 0.08, 0);
            Vec3 tip = root.subtract(flatAim().scale(reach * (0.45 + 0.35 * since / flareRun)))
                    .add(flatSide().scale(reach * 0.1 * side));
            FxGeometry.shard(buffer, cam, root, tip, (float) (reach * 0.055), VEIN, PALE, 0.55F * a);
        }
    }

    /** Dark half: rooted knots lay a soil shadow on the floor, fading out after the brush;
     *  tumbling knots draw nothing here. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03F || knots.isEmpty()) {
            return;
        }
        for (Knot k : knots) {
            if (!k.rooted) {
                continue; // tumbling knots carry nothing below them
            }
            float age = clamp01((t - k.born) / KNOT_OPEN);
            if (age <= 0F) {
                continue;
            }

            // full strength before the brush, then fading over the road's life
            float life = brushAt < 0 ? 1F : clamp01(1F - (t - brushAt) / (roadLife * 1.6F));
            // The shadow is drawn at the knot's laid point, 0.025 under the surface, so it sits
            // beneath the floor ring and the disc in the core pass.
            FxGeometry.disc(fog, cam, k.at.subtract(0, 0.025, 0), UP, k.radius * (0.55F + 0.55F * age), 12, TURF, SOIL, 0.34F * life * fade, 0F);
        }
    }
}
