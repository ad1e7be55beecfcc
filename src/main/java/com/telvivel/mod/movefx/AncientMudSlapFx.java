package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * ANCIENT MUD SLAP: a plate of earth is cut from the ground in front of the
 * caster, levered up on its near edge and hurled at the target as a knot of
 * clods; on a hit the target is plastered and hidden in a veil of mud and dust,
 * on a miss the aimed clods fall as rubble.
 *
 * beats, all ticks scaled from the 50-tick nominal by duration / 50:
 *   heave (until BREAK_N): cracks spread under the caster, dust rises;
 *   break (BREAK_N): the plate is cut, burst of dust and rubble;
 *   lever (BREAK_N..HURL_N): the plate lifts off its buried edge;
 *   hurl (HURL_N): aimed clods and strays fly off the plate face;
 *   plaster (LAND_N): hit or miss resolution, the veil goes up on a hit;
 *   settle (VEIL_END_N): the veil fades faster, dust is laid.
 */
final class AncientMudSlapFx extends AbstractMoveFx {

    private static final int MUD_WET   = 0xFF4A3524; // the slab's face
    private static final int MUD_DEEP  = 0xFF2B1E13; // its belly, the scar floor
    private static final int MUD_DRY   = 0xFF7D6C56; // top faces, resting clods
    private static final int GRIT      = 0xFF8C8578; // grit, the veil's coat
    private static final int DUST      = 0xFF6A5C48; // the ground's own dust
    private static final int SHEEN     = 0xFFB59B76; // rim highlight

    private static final int NOMINAL     = 50;
    private static final int BREAK_N     = 16; // the ground lets go
    private static final int HURL_N      = 20;
    private static final int LAND_N      = 25;
    private static final int VEIL_END_N  = 40;

    private static final int CRACKS      = 7;
    private static final int CRACK_STEPS = 3; // segments per crack
    private static final int AIMED       = 16;
    private static final int STRAYS      = 7;
    private static final int RUBBLE      = 6;

    private static final double FALL      = 0.03;  // gravity per tick
    private static final double STRAY_DRAG = 0.985;
    private static final double BED_LIFT  = 0.03;
    private static final float  PLATE_REST = 0.1F; // lift the plate settles back to

    /** One flying clod: a simple free-body integrator. Aimed clods fly
     *  undragged so gravity alone writes the arc; strays lose momentum. */
    private static final class Clod {
        Vec3 pos, prev, vel;
        float hx, hy, hz;     // half extents
        double yaw, spin;
        long seed;
        double floor = Double.NaN;  // resolved solid top under the path, once
        double drag;                // per-tick velocity multiplier
        int age, life;
        boolean aimed, resting;
    }

    private final List<Clod> clods = new ArrayList<>();

    private final int breakTick;
    private final int hurlTick;
    private final int landTick;
    private final int veilEnd;
    private final int smashTick;

    // --- plate geometry, cut once at the break ---
    private Vec3 hingeL, hingeR, edgeL, edgeR; // the cut: caster edge / far edge
    private Vec3 scarL, scarR, scarFL, scarFR; // the crater it leaves
    private Vec3[][] cracks;                   // [CRACKS][CRACK_STEPS + 1] floor points
    private double reachNow;                   // caster size, live
    private double bodyHalf, bodyTall;         // live victim measure
    private Vec3 veilAt, veilOut;

    private float lift;      // 0..1 the plate rising off its buried edge
    private float veil;      // >0 while the veil hangs over the target
    private int landings;    // caps the landing sounds
    private boolean broke, hurled, plastered, settled;

    AncientMudSlapFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Each beat is kept a few ticks after the one before it, so short durations still play the
        // beats in order. The break also waits until the smash gesture can reach its impact.
        breakTick = Math.max(RigGestures.SMASH_TO_IMPACT + 2, beat(BREAK_N));
        hurlTick = Math.max(breakTick + 3, beat(HURL_N));
        landTick = Math.max(hurlTick + 3, beat(LAND_N));
        veilEnd = Math.max(landTick + 6, beat(VEIL_END_N));
        // The caster's smash starts early by SMASH_TO_IMPACT, so its impact falls on the tick just
        // before the break. Math.max(1, ...) keeps it from landing at or before tick 0.
        smashTick = Math.max(1, breakTick - 1 - RigGestures.SMASH_TO_IMPACT);
    }

    private int beat(int nominal) {
        // Scales a nominal tick to the actual duration. For example, with a 100-tick duration,
        // BREAK_N 16 maps to tick 32. The result is never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // =================================================================
    //  measure and frame
    // =================================================================

    private double measureReach() {
        AABB own = posedUserBox();
        // With no posed user box this falls back to 60% of the target's height. That gives every
        // reach-scaled size a nonzero base.
        if (own == null) return targetBox.getYsize() * 0.6;
        return Math.max(own.getYsize(), Math.max(own.getXsize(), own.getZsize()));
    }

    private double reach() {
        // Inside a tick, reach uses the value measured at the start of onTick. Before the first
        // tick it measures again.
        return reachNow > 0 ? reachNow : measureReach();
    }

    private void measureVictim() {
        AABB body = posedTargetBox();
        if (body == null) body = targetBox;
        bodyHalf = Math.max(body.getXsize(), body.getZsize()) * 0.5;
        bodyTall = body.getYsize();
    }

    /** Drops a point onto the surface under it. */
    private Vec3 floorAt(double x, double z, double hint) {
        return new Vec3(x, surfaceUnder(x, z, hint), z);
    }

    private Vec3 forward() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // If the aim is vertical, a fixed +X is used so the plate and cracks still have a
        // direction.
        return flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
    }

    private Vec3 frontOf() {
        return new Vec3(impactPoint.x, targetBox.minY + bodyTall * 0.5, impactPoint.z);
    }

    // =================================================================
    //  timeline
    // =================================================================

    @Override
    protected void onTick() {
        reachNow = measureReach();
        measureVictim();
        if (veil > 0) {
            veilAt = frontOf();
            Vec3 away = source.subtract(veilAt);
            Vec3 flat = new Vec3(away.x, away.y * 0.3, away.z);
            // The veil faces back toward the caster, with height weighted down to 30% so it stays
            // mostly upright. If the caster is on top of the target, it uses the reverse of
            // forward instead.
            veilOut = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : forward().scale(-1);
        }

        // The break tick runs both heave and break. Break uses the cracks that heave has already
        // cut, and the flags keep the one-shot acts from repeating.
        if (age <= breakTick) heaveAct();
        if (age >= breakTick && !broke) breakAct();
        if (age > breakTick && age <= hurlTick) leverAct();
        if (age >= hurlTick && !hurled) hurlAct();
        // The plate starts falling back only after the hurl tick. On the hurl tick itself lift
        // stays at 1, so plateFace launches from full height.
        if (age > hurlTick) dropPlate();
        if (age >= landTick && !plastered) plasterAct();
        if (veil > 0) veilAct();
        if (age >= veilEnd) settleAct();

        advanceClods();
    }

    /** heave: the floor under the caster cracks and gives off dust while the
     *  plate is still whole. */
    private void heaveAct() {
        if (age == smashTick) {
            smashSelf(0f);
            sound(casterGround(), SoundEvents.ROOTED_DIRT_BREAK, 0.5f, 0.55f);
        }

        if (cracks == null) cutCracks();

        if (age % 2 == 0) {
            /* dust rises from the ground around the caster's feet */
            Vec3 seat = casterGround();
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1, rnd.nextDouble() * Math.PI * 2);
            Vec3 at = seat.add(out.scale(reach() * (0.2 + rnd.nextDouble() * 0.5)));
            puff(floorAt(at.x, at.z, seat.y).add(0, 0.06, 0).add(jitter(0.08)), out.scale(0.02).add(0, 0.035, 0),
                    18 + rnd.nextInt(10), 0.16f, 0.02f, DUST, 0.24f, 0.0016f, 0.94f);
        }
        if (age % 4 == 0) {
            sound(casterGround(), SoundEvents.GRAVEL_HIT, 0.3f, 0.6f + rnd.nextFloat() * 0.3f);
        }
        // Shake builds up linearly to 0.08 at the break. breakTick is at least SMASH_TO_IMPACT +
        // 2, so it is never zero here.
        traumaNear(0.08f * ((float) age / breakTick), 22);
    }

    /** the break: the plate is cut, the floor throws a burst of dust and the
     *  first rubble rolls off the hinge. */
    private void breakAct() {
        broke = true;
        cutPlate();

        sound(hingeL, SoundEvents.STONE_BREAK, 0.85f, 0.5f);
        sound(hingeL, SoundEvents.ROOTED_DIRT_BREAK, 0.9f, 0.5f);
        sound(hingeL, SoundEvents.GRAVEL_BREAK, 0.7f, 0.55f);
        sound(hingeL, SoundEvents.MUD_BREAK, 0.65f, 0.6f);
        traumaNear(0.34f, 26);

        Vec3 fwd = forward();
        /* the burst is placed on the floor under each point */
        for (int i = 0; i < 14; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1, rnd.nextDouble() * Math.PI * 2);
            Vec3 at = hingeL.lerp(hingeR, rnd.nextDouble()).add(out.scale(reach() * rnd.nextDouble() * 0.5));
            puff(floorAt(at.x, at.z, hingeL.y).add(0, 0.09, 0).add(jitter(0.12)),
                    out.scale(0.05).add(fwd.scale(0.03)).add(0, 0.07, 0),
                    26 + rnd.nextInt(14), 0.30f, 0.045f, DUST, 0.34f, 0.0018f, 0.94f);
        }
        for (int i = 0; i < RUBBLE; i++) {
            Clod stone = born(false, hingeL.lerp(hingeR, rnd.nextDouble()).add(0, reach() * 0.1, 0), 0.7);
            stone.vel = fwd.scale(0.03 + rnd.nextDouble() * 0.05).add(0, 0.05 + rnd.nextDouble() * 0.07, 0);
            stone.life = 50 + rnd.nextInt(24);
            clods.add(stone);
        }
    }

    /** lever: the plate lifts off its buried edge, dust sifting from the far side. */
    private void leverAct() {
        // Lift rises from 0 to 1 across the lever window. Math.max(1, ...) guards against a
        // zero-length window.
        lift = Math.min(1f, (age - breakTick) / (float) Math.max(1, hurlTick - breakTick));
        if (age % 2 == 0) {
            Vec3 at = edgeL.lerp(edgeR, rnd.nextDouble()).add(0, reach() * 0.1 * lift, 0);
            puff(at.add(jitter(0.10)), new Vec3(0, -0.02, 0).add(jitter(0.015)),
                    26 + rnd.nextInt(12), 0.18f, 0.02f, DUST, 0.30f, 0.0024f, 0.95f);
        }
        if (age % 3 == 0) {
            sound(hingeL, SoundEvents.GRAVEL_HIT, 0.35f, 0.55f + rnd.nextFloat() * 0.25f);
        }
    }

    /** hurl: a dense knot of clods is fired at the target, strays spray ahead
     *  and grit blows off the plate face. */
    private void hurlAct() {
        hurled = true;
        lift = 1f;
        sound(hingeL, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 0.7f);
        sound(hingeL, SoundEvents.MUD_BREAK, 0.9f, 0.6f);
        sound(hingeL, SoundEvents.SAND_BREAK, 0.7f, 0.55f);
        sound(hingeL, SoundEvents.SPLASH_POTION_THROW, 0.4f, 0.65f);

        // Flight time is the ticks left until the landing beat, but at least 3, so a late hurl
        // still has an arc. Life is flight + 2, so the clod outlives its arrival until plasterAct
        // removes it.
        int flight = Math.max(3, landTick - age);
        Vec3 aim = frontOf();
        Vec3 fwd = forward();
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        for (int i = 0; i < AIMED; i++) {
            /* a tight knot spread over the target's body */
            Vec3 to = aim.add(side.scale((rnd.nextDouble() - 0.5) * bodyHalf * 2.2))
                    .add(0, (rnd.nextDouble() - 0.45) * bodyTall * 0.7, 0);
            Clod stone = born(true, plateFace(), 1.0);
            stone.vel = solve(stone.pos, to, flight);
            stone.life = flight + 2;
            clods.add(stone);
        }
        for (int i = 0; i < STRAYS; i++) {
            Clod stone = born(false, plateFace(), 0.85);
            stone.vel = fwd.scale(0.26 + rnd.nextDouble() * 0.22)
                    .add(side.scale((rnd.nextDouble() - 0.5) * 0.24))
                    .add(0, 0.14 + rnd.nextDouble() * 0.16, 0);
            stone.life = 46 + rnd.nextInt(22);
            clods.add(stone);
        }
        for (int i = 0; i < 12; i++) {
            Vec3 at = plateFace();
            puff(at, fwd.scale(0.10 + rnd.nextDouble() * 0.1).add(side.scale((rnd.nextDouble() - 0.5) * 0.08))
                            .add(0, 0.03 + rnd.nextDouble() * 0.04, 0),
                    30 + rnd.nextInt(16), 0.22f, 0.03f, GRIT, 0.32f, 0.0012f, 0.96f);
        }
    }

    /** plaster: on a hit the target is struck and the veil goes up; on a miss
     *  the aimed clods turn into ordinary falling rubble. */
    private void plasterAct() {
        plastered = true;
        if (missed) {
            for (Clod stone : clods) {
                if (!stone.aimed) continue;
                stone.aimed = false;
                stone.drag = STRAY_DRAG;
                // A missed clod keeps flying but now loses speed like a stray. Its life is counted
                // from its current age, so the 44..63 extra ticks begin now and it has time to
                // land as rubble.
                stone.life = stone.age + 44 + rnd.nextInt(20);
            }
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_SWEEP, 0.45f, 1.15f);
            return;
        }
        veil = 1f;
        veilAt = frontOf();
        Vec3 away = source.subtract(veilAt);
        Vec3 flat = new Vec3(away.x, away.y * 0.3, away.z);
        veilOut = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : forward().scale(-1);

        strikeTarget(0.9f, React.WOOZY);
        traumaNear(0.32f, 24);

        sound(veilAt, SoundEvents.MUD_BREAK, 1.0f, 0.55f);
        sound(veilAt, SoundEvents.SLIME_ATTACK, 0.85f, 0.55f);
        sound(veilAt, SoundEvents.GRAVEL_BREAK, 0.6f, 0.65f);
        sound(veilAt, SoundEvents.HONEY_BLOCK_SLIDE, 0.45f, 0.6f);

        /* the aimed clods are absorbed into the splash */
        clods.removeIf(stone -> stone.aimed);

        /* mud spattered over the target's body */
        for (int i = 0; i < 20; i++) {
            Vec3 on = onTargetBody();
            puff(on, veilOut.scale(0.02).add(jitter(0.03)), 30 + rnd.nextInt(16),
                    (float) (bodyHalf * 0.34), 0.02f,
                    rnd.nextBoolean() ? MUD_WET : MUD_DEEP, 0.44f, 0.0018f, 0.94f);
        }
        /* small bright flecks rising off the body */
        for (int i = 0; i < 8; i++) {
            mote(onTargetBody(), new Vec3(0, 0.03, 0).add(jitter(0.03)),
                    14 + rnd.nextInt(8), 0.04f * scale, SHEEN, MUD_DRY, 0.016f, 0.95f);
        }
    }

    /** after the hurl the plate falls back to PLATE_REST, with a thud and dust
     *  when it arrives. */
    private void dropPlate() {
        if (lift <= PLATE_REST) return;
        // The plate drops 0.12 of lift per tick. From 1 it takes 8 ticks to reach PLATE_REST, and
        // the thud plays once, on the tick it gets there.
        lift = Math.max(PLATE_REST, lift - 0.12f);
        if (lift <= PLATE_REST) {
            sound(hingeL, SoundEvents.ROOTED_DIRT_PLACE, 0.55f, 0.55f);
            sound(hingeL, SoundEvents.GRAVEL_BREAK, 0.4f, 0.6f);
            for (int i = 0; i < 8; i++) {
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1, rnd.nextDouble() * Math.PI * 2);
                Vec3 at = hingeL.lerp(edgeR, rnd.nextDouble());
                puff(at.add(out.scale(reach() * 0.18)).add(0, 0.06, 0), out.scale(0.04).add(0, 0.035, 0),
                        24 + rnd.nextInt(12), 0.22f, 0.03f, DUST, 0.30f, 0.0016f, 0.94f);
            }
        }
    }

    /** the veil hangs in front of the target and fades, faster after veilEnd. */
    private void veilAct() {
        if (veilAt == null || veilOut == null) return;
        // The veil fades by 0.012 per tick until veilEnd, taking about 83 ticks from full. After
        // that it fades by 0.045 per tick.
        veil = Math.max(0, veil - (age >= veilEnd ? 0.045f : 0.012f));
        double spread = bodyHalf * 1.9;
        Vec3 across = new Vec3(-veilOut.z, 0, veilOut.x);
        for (int i = 0; i < 3; i++) {
            Vec3 at = veilAt.add(veilOut.scale(bodyHalf * (0.5 + rnd.nextDouble() * 0.5)))
                    .add(across.scale((rnd.nextDouble() - 0.5) * spread * 2))
                    .add(0, (rnd.nextDouble() - 0.35) * bodyTall * 0.8, 0);
            puff(at, across.scale((rnd.nextDouble() - 0.5) * 0.012).add(0, -0.006, 0),
                    44 + rnd.nextInt(22), (float) (bodyHalf * 0.42), 0.014f,
                    rnd.nextBoolean() ? GRIT : DUST, 0.34f * veil, 0.0009f, 0.985f);
        }
        if (age % 4 == 0) {
            mote(veilAt.add(veilOut.scale(bodyHalf * 0.7)).add(jitter(bodyHalf * 0.8)),
                    jitter(0.02).add(0, -0.01, 0), 18 + rnd.nextInt(10), 0.035f * scale, GRIT, MUD_DRY, 0.01f, 0.96f);
        }
        if (age % 7 == 0) {
            sound(veilAt, SoundEvents.SAND_FALL, 0.3f, 0.6f + rnd.nextFloat() * 0.3f);
        }
    }

    /** settle: one closing sound as the dust is laid. */
    private void settleAct() {
        if (settled) return;
        settled = true;
        sound(veilAt != null ? veilAt : targetCenter, SoundEvents.SAND_PLACE, 0.4f, 0.7f);
    }

    // =================================================================
    //  geometry
    // =================================================================

    /** cracks fan out from the caster, biased forward; every waypoint is
     *  dropped onto the ground under it. */
    private void cutCracks() {
        Vec3 seat = casterGround();
        Vec3 fwd = forward();
        cracks = new Vec3[CRACKS][CRACK_STEPS + 1];
        for (int c = 0; c < CRACKS; c++) {
            /* evenly fanned, with jitter so it does not read as a star */
            double a = (c / (double) CRACKS) * Math.PI * 2 + (rnd.nextDouble() - 0.5) * 0.4;
            // The forward bias of 0.35 tilts every crack toward the aim, so the fan is lopsided in
            // front of the caster.
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a)).add(fwd.scale(0.35)).normalize();
            double len = reach() * (0.55 + rnd.nextDouble() * 0.45);
            for (int s = 0; s <= CRACK_STEPS; s++) {
                double t = s / (double) CRACK_STEPS;
                Vec3 at = seat.add(out.scale(len * t))
                        .add(new Vec3(-out.z, 0, out.x).scale(Math.sin(t * 5) * reach() * 0.05));
                cracks[c][s] = floorAt(at.x, at.z, seat.y).add(0, BED_LIFT, 0);
            }
        }
    }

    /** the plate's trapezoid in front of the caster, on the ground; the scar
     *  keeps the same corners. */
    private void cutPlate() {
        Vec3 seat = casterGround();
        Vec3 fwd = forward();
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        double nearHalf = reach() * 0.46;
        double nearAt = reach() * 0.28;
        double farAt = reach() * 1.05;
        double farHalf = nearHalf * 0.82;
        Vec3 nL = seat.add(fwd.scale(nearAt)).add(side.scale(nearHalf));
        Vec3 nR = seat.add(fwd.scale(nearAt)).subtract(side.scale(nearHalf));
        Vec3 fL = seat.add(fwd.scale(farAt)).add(side.scale(farHalf));
        Vec3 fR = seat.add(fwd.scale(farAt)).subtract(side.scale(farHalf));
        hingeL = floorAt(nL.x, nL.z, seat.y).add(0, BED_LIFT, 0);
        hingeR = floorAt(nR.x, nR.z, seat.y).add(0, BED_LIFT, 0);
        edgeL = floorAt(fL.x, fL.z, seat.y).add(0, BED_LIFT, 0);
        edgeR = floorAt(fR.x, fR.z, seat.y).add(0, BED_LIFT, 0);
        // The scar reuses the cut corners, so drawScar and drawPlate share the same edges.
        scarL = hingeL; scarR = hingeR;
        scarFL = edgeL; scarFR = edgeR;
    }

    private Vec3 plateFace() {
        double from = rnd.nextDouble(); // along the cut line
        Vec3 hinge = hingeL.lerp(hingeR, from);
        Vec3 edge = edgeL.lerp(edgeR, from);
        /* a point on the lifted plate, biased toward the far edge */
        double down = 0.35 + rnd.nextDouble() * 0.65;
        // Height grows with distance from the hinge, so a point matches the tilted plate surface
        // at the current lift.
        return hinge.lerp(edge, down)
                .add(0, reach() * 0.55 * lift * down, 0)
                .add(jitter(reach() * 0.06));
    }

    // =================================================================
    //  flying matter
    // =================================================================

    /** a new clod at the given point; bulk scales its size relative to reach. */
    private Clod born(boolean aimed, Vec3 at, double bulk) {
        Clod c = new Clod();
        c.pos = at;
        c.prev = at;
        // Aimed clods fall in a narrower size band, 0.055..0.10 of reach × bulk. Other clods fall
        // in 0.045..0.10.
        float r = (float) (reach() * bulk * (aimed ? 0.055 + rnd.nextDouble() * 0.045 : 0.045 + rnd.nextDouble() * 0.055));
        c.hx = r;
        c.hy = r * 0.74f;
        c.hz = r * (0.8f + rnd.nextFloat() * 0.5f);
        c.yaw = rnd.nextDouble() * Math.PI * 2;
        c.spin = (rnd.nextDouble() - 0.5) * 0.7;
        c.seed = rnd.nextLong();
        c.drag = aimed ? 1.0 : STRAY_DRAG;
        c.aimed = aimed;
        return c;
    }

    /** velocity that lands exactly on the point after n ticks, gravity priced in */
    private Vec3 solve(Vec3 from, Vec3 to, int n) {
        Vec3 d = to.subtract(from);
        // Arc solved for the discrete integrator, where velocity gains -FALL before each move, so
        // the drop after n ticks is FALL*(1+2+...+n) = FALL*n(n+1)/2. With n=5 that is 0.03*15 =
        // 0.45, added to d.y so the clod arrives exactly on the point. A continuous 0.5*g*t² would
        // land short.
        double fall = FALL * n * (n + 1) * 0.5;
        return new Vec3(d.x / n, (d.y + fall) / n, d.z / n);
    }

    private void advanceClods() {
        Iterator<Clod> it = clods.iterator();
        while (it.hasNext()) {
            Clod stone = it.next();
            stone.prev = stone.pos;
            if (!stone.resting) {
                // Gravity then drag, then the move, in this order; solve() assumes exactly this
                // step for aimed clods, whose drag is 1.0. Changing the order or giving aimed
                // clods drag makes them miss their point.
                stone.vel = stone.vel.add(0, -FALL, 0).scale(stone.drag);
                Vec3 to = stone.pos.add(stone.vel);
                if (stone.vel.y < 0) {
                    if (Double.isNaN(stone.floor)) {
                        /* resolve the solid top under the path once; nothing
                           below means the clod falls without landing */
                        double g = surfaceUnder(to.x, to.z, to.y);
                        // The floor is looked up only on the first falling tick and cached. A
                        // surface at or above the next position means the clod is already past it,
                        // so it gets no floor and falls until its life runs out.
                        stone.floor = g < to.y ? g : Double.NEGATIVE_INFINITY;
                    }
                    double rest = stone.floor + stone.hy;
                    if (to.y <= rest) {
                        to = new Vec3(to.x, rest, to.z);
                        double dive = -stone.vel.y;
                        // Fall speed above 0.12 per tick bounces; slower clods come to rest. The
                        // bounce keeps 13% of the fall speed, so 0.3 down becomes about 0.04 up,
                        // and the horizontal speed drops to 30%.
                        if (dive > 0.12) {
                            /* a fast clod bounces, losing most of its speed */
                            stone.vel = new Vec3(stone.vel.x * 0.3, dive * 0.13, stone.vel.z * 0.3);
                            stone.spin *= 0.35;
                            // The floor is cleared after a bounce so it is found again on the next
                            // descent, which may come down somewhere else.
                            stone.floor = Double.NaN;
                        } else {
                            stone.resting = true;
                            stone.vel = Vec3.ZERO;
                            stone.spin = 0;
                            landed(to);
                        }
                    }
                }
                stone.pos = to;
                stone.yaw += stone.spin;
            }
            // Age still counts up while a clod rests, so resting clods also expire at their life.
            if (++stone.age >= stone.life) it.remove();
        }
    }

    private void landed(Vec3 at) {
        // Only the first five landings make a sound, so a shower of rubble does not stack noise.
        if (landings < 5) {
            landings++;
            sound(at, SoundEvents.MUD_BREAK, 0.28f, 0.8f + rnd.nextFloat() * 0.35f);
        }
        for (int i = 0; i < 3; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1, rnd.nextDouble() * Math.PI * 2);
            puff(at.add(out.scale(0.07)).add(0, 0.03, 0), out.scale(0.025).add(0, 0.02, 0),
                    16 + rnd.nextInt(8), 0.13f, 0.02f, DUST, 0.24f, 0.0014f, 0.93f);
        }
    }

    // =================================================================
    //  rendering
    // =================================================================

    @Override
    protected void renderCore(VertexConsumer fill, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;

        /* highlight along the lifted far edge while the plate is held */
        if (broke && lift > 0.05f && age <= hurlTick + 2) {
            Vec3 a = edgeL.add(0, reach() * 0.55 * lift, 0);
            Vec3 b = edgeR.add(0, reach() * 0.55 * lift, 0);
            float rim = (float) (reach() * 0.03);
            FxGeometry.segment(fill, cam, camLeft, camUp, a, b, rim, SHEEN, 0.26f * lift * fade);
        }

        /* a ring of dust in front of the plastered target */
        if (veil > 0.05f && veilAt != null && veilOut != null) {
            FxGeometry.ringDir(fill, cam, veilAt.x + veilOut.x * bodyHalf * 0.8, veilAt.y,
                    veilAt.z + veilOut.z * bodyHalf * 0.8, veilOut, (float) (bodyHalf * 1.5),
                    0.2f * scale, GRIT, 0.16f * veil * fade, 18);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawCracks(fog, cam, camLeft, camUp, t);
        drawScar(fog, cam);
        drawPlate(fog, cam);
        drawClods(fog, cam, t);
        drawVeil(fog, cam, camLeft, camUp);
    }

    private void drawCracks(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (cracks == null) return;
        // Cracks grow over the ticks before the break and reach full width from breakTick on. The
        // divisor is at least 2.
        float grown = Math.min(1f, t / Math.max(2, breakTick));
        float a = 0.62f * grown * fade;
        for (Vec3[] path : cracks) {
            for (int s = 0; s < CRACK_STEPS; s++) {
                // Each segment narrows toward the crack tip. Segment 0 is full width and the last
                // segment is one third.
                float w = (float) (reach() * 0.035 * (1f - s / (float) CRACK_STEPS) * grown);
                FxGeometry.segment(fog, cam, camLeft, camUp, path[s], path[s + 1], w, MUD_DEEP, a);
            }
        }
    }

    private void drawScar(VertexConsumer fog, Vec3 cam) {
        if (scarL == null) return;
        float a = 0.7f * fade;
        FxGeometry.quadShaded(fog, cam,
                scarL.x, scarL.y - 0.015, scarL.z, MUD_DEEP, a,
                scarR.x, scarR.y - 0.015, scarR.z, MUD_DEEP, a,
                scarFR.x, scarFR.y - 0.015, scarFR.z, MUD_WET, a * 0.8f,
                scarFL.x, scarFL.y - 0.015, scarFL.z, MUD_WET, a * 0.8f);
        /* raised lips along both long sides */
        double crumb = reach() * 0.07;
        Vec3 wall = new Vec3(0, crumb * 0.6, 0);
        Vec3 l = scarL.subtract(scarR);
        // If the scar has no width, the lip offset uses +X so normalize never divides by zero.
        l = l.lengthSqr() < 1.0e-6 ? new Vec3(crumb, 0, 0) : l.normalize().scale(crumb);
        FxGeometry.ridgeSpan(fog, cam, scarL, scarFL, l, l, wall, wall, MUD_WET, MUD_DEEP, 0.66f * fade, 0.52f * fade);
        FxGeometry.ridgeSpan(fog, cam, scarR, scarFR, l.scale(-1), l.scale(-1), wall, wall, MUD_WET, MUD_DEEP, 0.66f * fade, 0.52f * fade);
    }

    private void drawPlate(VertexConsumer fog, Vec3 cam) {
        if (!broke || hingeL == null) return;
        double reach = reach();
        double cant = reach * 0.55 * lift; // how high the far edge stands
        double deep = reach * 0.1;         // the slab's thickness
        float a = (hurled ? 0.7f : 0.92f) * fade;

        Vec3 fL = edgeL.add(0, cant, 0), fR = edgeR.add(0, cant, 0);
        /* top face, then bottom face, then the rim along the far edge */
        FxGeometry.quadShaded(fog, cam,
                hingeL.x, hingeL.y + deep, hingeL.z, MUD_DRY, a,
                hingeR.x, hingeR.y + deep, hingeR.z, MUD_DRY, a,
                fR.x, fR.y + deep, fR.z, MUD_DRY, a * 0.85f,
                fL.x, fL.y + deep, fL.z, MUD_DRY, a * 0.85f);
        FxGeometry.quadShaded(fog, cam,
                hingeL.x, hingeL.y, hingeL.z, MUD_DEEP, a,
                hingeR.x, hingeR.y, hingeR.z, MUD_DEEP, a,
                fR.x, fR.y, fR.z, MUD_WET, a * 0.9f,
                fL.x, fL.y, fL.z, MUD_WET, a * 0.9f);
        Vec3 rim = new Vec3(0, deep * 0.9, 0);
        Vec3 off = fL.subtract(fR);
        off = off.lengthSqr() < 1.0e-6 ? new Vec3(deep, 0, 0) : off.normalize().scale(deep * 0.8);
        FxGeometry.ridgeSpan(fog, cam, fL, fR, off, off.scale(-1), rim, rim, MUD_WET, MUD_DEEP, 0.8f * a, 0.62f * a);
    }

    private void drawClods(VertexConsumer fog, Vec3 cam, float t) {
        if (clods.isEmpty()) return;
        // This is the fraction of the current tick, used to interpolate between the previous and
        // current position. It is clamped to 0..1.
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (Clod stone : clods) {
            float alive = 1f - stone.age / (float) stone.life;
            Vec3 draw = stone.prev.lerp(stone.pos, partial);
            FxGeometry.boulder(fog, cam, draw,
                    stone.hx, stone.hy, stone.hz, 0.44f, stone.seed, stone.yaw,
                    stone.resting ? MUD_DRY : MUD_WET, MUD_DEEP, Math.min(1f, alive * 2.6f) * fade);
        }
    }

    /** three clusters of dust in front of the target, sagging as the veil fades. */
    private void drawVeil(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (veil <= 0.04f || veilAt == null || veilOut == null) return;
        Vec3 across = new Vec3(-veilOut.z, 0, veilOut.x);
        float fill = 0.34f * veil * fade;
        double drift = bodyTall * 0.2 * (1f - veil);
        for (int i = -1; i <= 1; i++) {
            Vec3 at = veilAt.add(veilOut.scale(bodyHalf * 0.85))
                    .add(across.scale(i * bodyHalf * 1.1))
                    .subtract(0, drift, 0);
            FxGeometry.puff(fog, cam, camLeft, camUp, at.x, at.y, at.z, (float) (bodyHalf * 1.15), GRIT, DUST, fill, 10);
            FxGeometry.puff(fog, cam, camLeft, camUp, at.x, at.y - bodyTall * 0.25, at.z, (float) (bodyHalf * 0.95), DUST, MUD_DRY, fill * 0.8f, 9);
        }
    }
}
