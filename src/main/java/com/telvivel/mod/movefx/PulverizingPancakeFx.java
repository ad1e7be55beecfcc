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

// Pulverizing Pancake: the caster loads a dish of earth, it breaks loose, and the blow lands on the target.
final class PulverizingPancakeFx extends AbstractMoveFx {
    private static final int WHITE = 0xFFFFFFFF, PALE = 0xFFF2E9D8, TAN = 0xFFC9AE86,
        TAN_DEEP = 0xFF8C7351, DUST = 0xFF6E6154, PRESSED = 0xFF352C22;

    // 92-tick nominal timeline. Load → strain → rise → fall → land → settle.
    private static final int NOMINAL = 92;
    private static final int LOAD_END = 16; // dish of rock kneading under the feet
    private static final int RISE = 30;     // the dish breaks loose and rubble is thrown up
    private static final int HIT = 48;      // it lands — the thump, the strike, the crater bursts open
    private static final int SETTLE_END = 68; // rubble settles into the crater's wreckage
    private static final int THRUST_TO_IMPACT = 4;

    private static final double DISH_OF_CASTER = 0.95;   // raised dish radius vs the caster's own size
    private static final double CRATER_OF_CASTER = 1.65; // stamped crater vs the caster
    private static final double CRATER_OF_VICTIM = 1.55; // stamped crater vs the victim
    private static final double LIP_OF_CRATER = 0.22;    // raised rim shove past the crater outline
    private static final double SHADOW_START = 0.22, SHADOW_END = 1.25; // shadow ring vs crater
    private static final int SHADOW_BANDS = 3;            // concentric shadow bands
    private static final int FLOOR_ARCS = 22;             // hug-the-dirt stations / ring segments
    private static final double FLOOR_LIFT = 0.035;       // clear Z-fight lift, blocks
    private static final double CONE_OF_CASTER = 3.4;     // pressure column height vs the caster's reach
    private static final int PRESS_HOOPS = 3;             // hoops sliding down the pressure column
    private static final double AHEAD_REACH = 2.6;        // warning ring reach vs crater, at full shade
    private static final int RISE_SLABS = 16, LAND_SLABS = 34, MAX_SLABS = 64;
    private static final double SLAB_FALL = 0.048, SLAB_DRAG = 0.985;
    private static final double SLAB_BOUNCE = 0.32, SLAB_SKID = 0.48, SLAB_STICK = 0.11;
    private static final float DUST_FALL = 0.0026f, DUST_DRAG = 0.93f;
    private static final float GRIT_FALL = 0.0085f, GRIT_DRAG = 0.96f;
    private static final float PLATE_DECAY = 0.84f;
    private static final int STRAIN_EVERY = 4, GRIND_EVERY = 11;

    // Marks a slab with no ground found beneath it.
    private static final double NO_FLOOR = Double.NEGATIVE_INFINITY;

    // Rising rubble and landing debris, one simulator.
    private static final class Slab {
        Vec3 pos, prev, vel;
        float hx, hy, hz;
        double yaw, spin;
        long seed;
        double floorY = Double.NaN; // ground under this slab, sampled lazily
        boolean resting; // fully at rest: stops simulating
        }

    private static final Vec3 UPRIGHT = new Vec3(0, 1, 0);

    private final List<Slab> slabs = new ArrayList<>();
    private final int loadEnd, riseTick, hitTick, settleEnd, gestureTick;
    private Vec3 castFloor; // dirt under the caster's feet — the dish's centre
    private Vec3 print;     // the crater / landing point — the slam's centre (locked on contact)
    private boolean printHeld;
    // The dirt height at each floor station, recomputed once a tick (read by several draws)
    // rather than per-vertex.
    private final double[] dishY = new double[FLOOR_ARCS];
    private final double[] craterY = new double[FLOOR_ARCS];
    private final double[] shadowY = new double[FLOOR_ARCS];
    private final double[] aheadY = new double[FLOOR_ARCS];
    private float load, plate, crater;
    private boolean risen, struck, swung;
    private AABB casterNow, victimNow; // this tick's measured bodies

    PulverizingPancakeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        contactMove();
        castFloor = new Vec3(source.x, surfaceUnder(source.x, source.z, targetBox.minY), source.z);
        print = groundAt(targetCenter.x, targetCenter.z);
        // Each beat is floored against the one before it, so short durations still keep the phases
        // in order with gaps of at least 3, 6 and 8 ticks. For example, with a duration of 10,
        // riseTick is at least 7, hitTick at least 13 and settleEnd at least 21, which can run
        // past the duration itself.
        loadEnd = Math.max(4, beat(LOAD_END));
        riseTick = Math.max(loadEnd + 3, beat(RISE));
        hitTick = Math.max(riseTick + 6, beat(HIT));
        settleEnd = Math.max(hitTick + 8, beat(SETTLE_END));
        // The gesture fires THRUST_TO_IMPACT ticks before the hit so the swing reads as leading
        // into the land. It is still held after the rise when the rise and hit are close together.
        gestureTick = Math.max(riseTick + 1, hitTick - THRUST_TO_IMPACT);
    }

    /**
     * Scales a tick on the 92-tick nominal timeline to the real duration, never below 1. For
     * example, with a duration of 46, HIT 48 becomes round(48 * 46 / 92) = 24.
     */
    private int beat(int nominalTick) { return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL)); }
    private static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
    private static float ease(float t) { return 1f - (1f - t) * (1f - t) * (1f - t); }

    private AABB measureCaster() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        // When no posed box is available, a fixed box around the source stands in, reaching 1.4
        // below and 0.5 above it.
        return new AABB(source.subtract(0.7, 1.4, 0.7), source.add(0.7, 0.5, 0.7));
    }
    /**
     * Before the first tick, casterNow is null, so the constructor and early calls measure the
     * caster directly.
     */
    private AABB caster() { return casterNow != null ? casterNow : measureCaster(); }

    private AABB measureVictim() {
        // After a miss, the posed target box is ignored and the stored targetBox is used.
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }
    private AABB victim() { return victimNow != null ? victimNow : measureVictim(); }

    /**
     * The widths are floored at 0.3 for the caster and 0.2 for the victim, so tiny or degenerate
     * boxes still give visible rings.
     */
    private double casterWide() { AABB b = caster(); return Math.max(0.3, Math.max(b.getXsize(), b.getZsize())); }
    private double casterReach() { AABB b = caster(); return Math.max(0.3, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()))); }
    private double victimWide() { AABB v = victim(); return Math.max(0.2, Math.max(v.getXsize(), v.getZsize())); }
    private double victimTall() { return Math.max(0.2, victim().getYsize()); }
    // The dish gathers under the caster; the crater stamps at whichever is wider — caster or
    // the victim the strike drives it into, so the hole seats the body it finishes.
    private double dishRadius() { return casterWide() * DISH_OF_CASTER; }
    private double craterRadius() { return Math.max(casterWide() * CRATER_OF_CASTER, victimWide() * CRATER_OF_VICTIM); }

    // Shade 0→1 from rise to hit, then gone within four ticks.
    private float shade(float k) {
        if (k < riseTick) return 0f;
        // The divisor is floored at 1, so a zero-length fall window cannot divide by zero.
        if (k < hitTick) return clamp01((k - riseTick) / Math.max(1, hitTick - riseTick));
        return Math.max(0f, 1f - (k - hitTick) / 4f);
    }
    private double shadowRadius(float k) {
        float s = shade(k); 
        // The shadow grows with the square of the shade, from 0.22 to 1.25 crater radii. At half
        // shade it covers 0.22 + 1.03 * 0.25, about 0.48 crater radii.
        return craterRadius() * (SHADOW_START + (SHADOW_END - SHADOW_START) * s * s);
    }
    private double aheadRadius(float k) {
        float s = shade(k); 
        // The warning ring spans from 0.3 crater radii to 0.3 + 2.6 = 2.9 crater radii at full
        // shade.
        return craterRadius() * (0.3 + AHEAD_REACH * s);
    }

    // A floor station: ring point `radius` out at `angle` from `around`, pinned to dirt + a
    // hair so the annulus hugs the ground without Z-fighting the floor behind it.
    private Vec3 floorAt(Vec3 around, double angle, double radius) {
        double x = around.x + Math.cos(angle) * radius;
        double z = around.z + Math.sin(angle) * radius;
		// The ground is searched from around.y. FLOOR_LIFT raises the ring slightly to keep it off
		// the terrain face.
		return new Vec3(x, surfaceUnder(x, z, around.y) + FLOOR_LIFT, z);
    }

    @Override protected void onTick() {
        // Both bodies are measured once per tick and cached, so every size helper and draw in this
        // tick agrees on the same boxes.
        casterNow = measureCaster();
        victimNow = measureVictim();
        castFloor = casterGround();
        // The print follows the target until landAct sets printHeld. After that it stays fixed so
        // the crater does not move with the launched victim.
        if (!printHeld) print = groundAt(targetCenter.x, targetCenter.z);
        // Floors are sampled after the print and castFloor are updated, so the rings use this
        // tick's centres.
        sampleFloors();
        advanceSlabs();
        if (age == 1) wakeAct();
        if (age <= loadEnd) loadAct();
        if (age > loadEnd && age < riseTick) strainAct();
        // The risen, struck and swung flags make each one-shot act fire at most once, even if age
        // lands on the same tick again.
        if (age == riseTick && !risen) riseAct();
        if (age > riseTick && age < hitTick) fallAct();
        if (age == gestureTick && !swung) { swung = true; thrustSelf(0f); } // the mace's lift and slam
        if (age == hitTick && !struck) landAct();
        if (age > hitTick) settleAct();
        // The flash decays by 16% per tick after the hit. renderPlate stops drawing once it falls
        // to 0.03 or below, about 21 ticks later.
        plate *= PLATE_DECAY;
        // The crater grows by 0.12 per tick after the hit, reaching full size in 9 ticks.
        if (age > hitTick) crater = Math.min(1f, crater + 0.12f);
    }

    // Re-sample the floor heights once a tick; the rings reuse them every frame, so the
    // terrain lookups stay per-tick, not per-vertex.
    private void sampleFloors() {
        // The dish, shadow and warning stations sit at half-step angles, while the crater rim uses
        // whole steps to match renderCrater's p0 and p1 at i * step.
        double step = Math.PI * 2 / FLOOR_ARCS, dish = dishRadius(), crater = craterRadius();
        double shadow = shadowRadius(age), ahead = aheadRadius(age);
        for (int i = 0; i < FLOOR_ARCS; i++) {
            double a = (i + 0.5) * step;
            dishY[i] = floorAt(castFloor, a, dish).y;
            // The rim stations are placed at 1.22 crater radii with the full craterRadius.
            // renderCrater draws at r = craterRadius * growth, so the sampled heights match the
            // drawn rim only once the crater has fully grown.
            craterY[i] = floorAt(print, i * step, crater * 1.22).y;
            shadowY[i] = floorAt(print, a, shadow).y;
            aheadY[i] = floorAt(print, a, ahead).y;
        }
    }

    // Where the caster's nearer/farther feet ended this tick, for the foot plumes.
    private Vec3 footAt(int side) {
        Vec3 liveFoot = liveFoot(side);
        if (liveFoot != null) return liveFoot;
        // Without a live foot, the two sides are placed at fixed angles of plus and minus 1.2
        // radians, 0.28 caster widths out from castFloor.
        Vec3 out = new Vec3(Math.cos(side * 1.2), 0, Math.sin(side * 1.2)).scale(casterWide() * 0.28);
        return castFloor.add(out);
    }

    private void wakeAct() {
        sound(castFloor, SoundEvents.RAVAGER_STEP, 0.85f, 0.5f);
        sound(castFloor, SoundEvents.ROOTED_DIRT_BREAK, 0.7f, 0.5f);
        traumaNear(0.10f, 26.0);
    }

    // LOAD: dirt kneads upward under the feet and threads up the body; sand lifts around the dish.
    private void loadAct() {
        // Load eases out cubically from 0 to 1 over the load window. It stays at its last value
        // afterwards, and renderDish reads it.
        load = ease(clamp01(age / (float) loadEnd));
        double rise = dishRadius();
        // rock threading up the caster's legs as the dish wells
        for (int side = -1; side <= 1; side += 2) {
            if (rnd.nextInt(2) != 0) continue;
            Vec3 foot = footAt(side);
            Vec3 dir = MoveFxDraw.onFlatRing(Vec3.ZERO, 1, rnd.nextDouble() * Math.PI * 2);
            mote(foot.add(dir.scale(rise * 0.2)).add(0, 0.05, 0),
                    dir.scale(0.05 + rnd.nextDouble() * 0.07).add(0, 0.09 + rnd.nextDouble() * 0.08, 0),
                    18 + rnd.nextInt(10), (float) (rise * 0.045), TAN, TAN_DEEP, GRIT_FALL, GRIT_DRAG);
        }
        // sand lifting from the bed under and around the dish
        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 p = floorAt(castFloor, a, rise * (0.6 + rnd.nextDouble() * 0.6));
            puff(p.add(jitter(0.12)), new Vec3(Math.cos(a), 0, Math.sin(a)).scale(0.05).add(0, 0.03, 0),
                    24 + rnd.nextInt(12), (float) (rise * 0.22), 0.025f, DUST, 0.30f, DUST_FALL, DUST_DRAG);
        }
        gatherSelf(0.30f + 0.7f * load);
        if (age % STRAIN_EVERY == 0) sound(castFloor, SoundEvents.GRAVEL_BREAK, 0.35f + 0.3f * load, 0.5f + 0.25f * load);
        traumaNear(0.05f * load, 26.0);
    }

    // STRAIN: held at full gather — dust from around the dish drifts in toward the caster.
    private void strainAct() {
        double rise = dishRadius();
        gatherSelf(1f);
        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 p = floorAt(castFloor, a, rise * (1.2 + rnd.nextDouble() * 1.6));
            Vec3 inward = castFloor.subtract(p);
            // Points almost on the centre get no horizontal push instead of a normalize on a
            // near-zero vector.
            Vec3 dir = inward.lengthSqr() > 1e-6 ? new Vec3(inward.x, 0, inward.z).normalize() : Vec3.ZERO;
            puff(p.add(jitter(0.15)), dir.scale(0.06).add(0, 0.015, 0), 26 + rnd.nextInt(12),
                    (float) (rise * 0.16), 0.02f, DUST, 0.24f, DUST_FALL, DUST_DRAG);
        }
        if (age % GRIND_EVERY == 0) sound(castFloor, SoundEvents.STONE_BREAK, 0.4f, 0.5f);
        traumaNear(0.06f, 26.0);
    }

    // RISE: the dish breaks loose — rubble and dust burst outward from under the caster.
    private void riseAct() {
        risen = true;
        double rise = dishRadius();
        sound(castFloor, SoundEvents.MACE_SMASH_GROUND, 0.85f, 0.55f);
        sound(castFloor, SoundEvents.GRAVEL_BREAK, 0.9f, 0.5f);
        sound(castFloor, SoundEvents.BREEZE_JUMP, 0.7f, 0.55f);
        traumaNear(0.35f, 32.0);
        // rubble thrown outward in all directions, each piece starting from the dirt it leapt from
        for (int i = 0; i < RISE_SLABS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 from = floorAt(castFloor, a, rise * (0.5 + rnd.nextDouble() * 0.5));
            throwSlab(from, out.scale(0.10 + rnd.nextDouble() * 0.16).add(0, 0.20 + rnd.nextDouble() * 0.18, 0), rise * 0.14);
        }
        for (int i = 0; i < 14; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(castFloor.add(out.scale(rise * 0.4)).add(0, 0.08, 0), out.scale(0.10 + rnd.nextDouble() * 0.09)
                    .add(0, 0.07 + rnd.nextDouble() * 0.06, 0), 30 + rnd.nextInt(14),
                    (float) (rise * 0.30), 0.05f, DUST, 0.40f, DUST_FALL, DUST_DRAG);
        }
    }

    // FALL: the shadow grows over the landing spot while the target is pressed down.
    private void fallAct() {
        float s = shade(age);
        double crater = craterRadius();
        // The press grows from 0.25 to 0.8 as the shade goes from 0 to 1.
        if (!missed) pressTarget(0.25f + 0.55f * s); // pressed harder as the shade deepens
        // dust pushed outward from the warning ring around the landing spot
        for (int i = 0; i < 1 + (int) (3 * s); i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 p = floorAt(print, a, aheadRadius(age) * (0.7 + rnd.nextDouble() * 0.3));
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(p.add(jitter(0.12)), out.scale(0.10 + 0.10 * s).add(0, 0.02, 0),
                    22 + rnd.nextInt(12), (float) (crater * 0.14), 0.03f, DUST, 0.26f, DUST_FALL, DUST_DRAG);
        }
        // sand whipping outward from under the shadow
        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 p = floorAt(print, a, shadowRadius(age) * rnd.nextDouble());
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(p, out.scale(0.10 + 0.14 * s).add(0, 0.05 + rnd.nextDouble() * 0.07, 0),
                    18 + rnd.nextInt(10), (float) (crater * 0.03), TAN, PALE, GRIT_FALL, GRIT_DRAG);
        }
        if (age % 3 == 0) sound(print.add(0, victimTall() * 2.0, 0), SoundEvents.MACE_SMASH_AIR, 0.45f + 0.35f * s, 0.55f);
        // This fires only if the fall window is longer than two ticks, because fallAct runs only
        // before hitTick.
        if (age == riseTick + 2) sound(print, SoundEvents.GENERIC_BIG_FALL, 0.7f, 0.5f);
        traumaNear(0.08f + 0.20f * s, 34.0);
    }

    // IMPACT: the target is struck and slammed, the crater bursts open and rubble and dust
    // fly outward.
    private void landAct() {
        struck = true;
        // Setting printHeld before the strike freezes the crater where the landing happened.
        printHeld = true; // the crater holds its ground even if the victim is launched off it
        plate = 1f;
        Vec3 at = impactPoint;
        strikeTarget(2.2f, React.KNOCKDOWN);
        slamTarget();
        faceplantTarget(3.0f);
        sound(at, SoundEvents.MACE_SMASH_GROUND, 1.0f, 0.5f);
        sound(at, SoundEvents.ANVIL_LAND, 0.95f, 0.5f);
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.5f);
        sound(at, SoundEvents.SLIME_SQUISH, 0.85f, 0.5f);
        sound(at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.8f, 0.55f);
        traumaNear(1.0f, 46.0);
        // rubble thrown outward from across the crater
        double crater = craterRadius();
        for (int i = 0; i < LAND_SLABS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 from = floorAt(print, a, crater * (0.3 + rnd.nextDouble() * 0.7));
            throwSlab(from, out.scale(0.16 + rnd.nextDouble() * 0.28).add(0, 0.14 + rnd.nextDouble() * 0.22, 0),
                    crater * 0.13);
        }
        for (int i = 0; i < 20; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 p = floorAt(print, a, crater * (0.4 + rnd.nextDouble() * 0.5));
            puff(p.add(0, 0.06, 0), out.scale(0.24 + rnd.nextDouble() * 0.22).add(0, 0.025, 0),
                    34 + rnd.nextInt(18), (float) (crater * 0.34), 0.07f, DUST, 0.45f, DUST_FALL, DUST_DRAG);
        }
        // grit showering outward from the struck body
        for (int i = 0; i < 28; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 p = at.add(jitter(victimWide() * 0.4));
            mote(p, out.scale(0.18 + rnd.nextDouble() * 0.24).add(0, 0.10 + rnd.nextDouble() * 0.14, 0),
                    26 + rnd.nextInt(16), (float) (crater * 0.028), PALE, TAN, GRIT_FALL, GRIT_DRAG);
        }
    }

    // SETTLE: dust sinks back into the crater, grit creeps in from the rim and crumbles off
    // the target.
    private void settleAct() {
        double crater = craterRadius();
        // s runs from 1 at the hit down to 0 at settleEnd and stays at 0 afterwards. Dust, sound
        // and shake therefore keep a small floor past the settle window.
        float s = clamp01((settleEnd - age) / (float) Math.max(1, settleEnd - hitTick));
        // dust hanging over the crater, sinking back inward
        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            
            double r = crater * (0.2 + rnd.nextDouble() * 1.1);
            Vec3 p = floorAt(print, a, r).add(0, crater * (0.3 + rnd.nextDouble() * 0.5), 0);
            Vec3 inward = print.subtract(p);
            Vec3 dir = inward.lengthSqr() > 1e-6 ? new Vec3(inward.x, 0, inward.z).normalize() : Vec3.ZERO;
            puff(p, dir.scale(0.05).add(0, -0.02, 0), 30 + rnd.nextInt(16), (float) (crater * 0.22),
                    0.02f, DUST, 0.26f * s + 0.06f, DUST_FALL, DUST_DRAG);
        }
        // crater grit creeping in along the crater's own rim ground
        if (age % 3 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 p = floorAt(print, a, crater * 1.22);
            Vec3 inward = print.subtract(p);
            Vec3 dir = inward.lengthSqr() > 1e-6 ? new Vec3(inward.x, 0, inward.z).normalize() : Vec3.ZERO;
            mote(p.add(0, crater * 0.08, 0), dir.scale(0.05).add(0, 0.01, 0), 24 + rnd.nextInt(14),
                    (float) (crater * 0.026), TAN_DEEP, DUST, GRIT_FALL, GRIT_DRAG);
        }
        // grit crumbling off the target's body
        if (!missed && age % 2 == 1) {
            mote(onTargetBody(), new Vec3(0, -0.02, 0).add(jitter(0.012)), 28 + rnd.nextInt(14),
                    (float) (victimWide() * 0.035), TAN, DUST, GRIT_FALL, GRIT_DRAG);
        }
        if (age == hitTick + 4) sound(print, SoundEvents.SAND_FALL, 0.6f, 0.55f);
        if (age % GRIND_EVERY == 0) sound(print, SoundEvents.STONE_FALL, 0.35f * s + 0.1f, 0.55f);
        traumaNear(0.05f * s, 28.0);
    }

    // ── simulator ───────────────────────────────────────────────────────────────

    private void throwSlab(Vec3 at, Vec3 vel, double scale) {
        // The rubble is capped at MAX_SLABS. The rise adds 16 and the land adds 34, so a single
        // cast reaches 50 and extra throws are dropped silently.
        if (slabs.size() >= MAX_SLABS) return;
        Slab s = new Slab();
        s.pos = at; 
		s.prev = at; 
		s.vel = vel;
        s.hx = (float) (scale * (0.6 + rnd.nextDouble() * 0.7));
        s.hy = (float) (scale * (0.25 + rnd.nextDouble() * 0.3));
        s.hz = (float) (scale * (0.6 + rnd.nextDouble() * 0.7));
        s.yaw = rnd.nextDouble() * Math.PI; 
		s.spin = (rnd.nextDouble() - 0.5) * 0.4;
        s.seed = rnd.nextLong();
        slabs.add(s);
    }

    private void advanceSlabs() {
        for (Slab s : slabs) {
            // prev is copied even for resting slabs, so renderSlabs can interpolate between prev
            // and pos without a jump when a slab stops.
            s.prev = s.pos;
            if (s.resting) continue;
            s.vel = s.vel.add(0, -SLAB_FALL, 0).scale(SLAB_DRAG);
            Vec3 next = s.pos.add(s.vel);
            if (s.vel.y < 0) {
                // The floor is sampled once per descent, only while falling, and cached in floorY.
                // A bounce resets it to NaN so it is sampled again wherever the slab skids.
                if (Double.isNaN(s.floorY)) {
                    double f = surfaceUnder(next.x, next.z, next.y);
                    // surfaceUnder returning the query height itself is read as "no ground found".
                    // NO_FLOOR then makes rest equal to negative infinity, so the slab keeps
                    // falling and never comes to rest.
                    s.floorY = f == next.y ? NO_FLOOR : f;
                }
                double rest = s.floorY + s.hy;
                if (next.y <= rest) {
                    next = new Vec3(next.x, rest, next.z);
                    // Only an impact faster than SLAB_STICK bounces. Each bounce multiplies the
                    // vertical speed by 0.32, so a slab drops below the threshold within a few
                    // hits and then rests for good.
                    if (s.vel.y < -SLAB_STICK) { // bounce and skid — a slam, not a lie-down
                        s.vel = new Vec3(s.vel.x * SLAB_SKID, -s.vel.y * SLAB_BOUNCE, s.vel.z * SLAB_SKID);
                        s.spin *= 0.5;
                        s.floorY = Double.NaN; // may have skidded onto other ground
                    } else {
                        s.resting = true;
                        s.vel = Vec3.ZERO;
                        s.spin = 0;
                    }
                }
            }
            s.pos = next;
            s.yaw += s.spin;
        }
    }

    // The rubble fades out after the settle window so the ground reads in again.
    private float slabTail(float k) { return clamp01((duration - k) / Math.max(1, duration - settleEnd)); }

    // ── rendering ───────────────────────────────────────────────────────────────

    @Override protected void renderCore(VertexConsumer buf, Vec3 c, Vector3f rR, Vector3f rU, float k) {
        if (fade <= 0.03f) return;
        renderPressure(buf, c, k);
        renderAhead(buf, c, k);
        renderPlate(buf, c, rR, rU, k);
    }

    // The pressure column over the landing spot: a pale cone whose top sinks as the fall
    // nears, with hoops sliding down it.
    private void renderPressure(VertexConsumer buf, Vec3 c, float k) {
        float s = shade(k);
        // The pressure column shows only during the fall, because shade is positive only after
        // riseTick and the check ends it at hitTick.
        if (s <= 0.02f || k > hitTick) return;
        double crater = craterRadius();
        // The cone height shrinks to 45% of its start as the shade reaches 1.
        double h = casterReach() * CONE_OF_CASTER * (1.0 - 0.55 * s); // descends as it accelerates
        Vec3 axis0 = print.add(0, victimTall() * 0.9 + h, 0), axis1 = print.add(0, victimTall() * 0.9, 0);
        FxGeometry.cylinder(buf, c, axis0, axis1, 0f, (float) (crater * (0.35 + 0.85 * s)),
                18, WHITE, PALE, 0f, 0.22f * s * fade);
        for (int i = 0; i < PRESS_HOOPS; i++) {
            // Each hoop is offset by a third and wraps by mod 1. A hoop reaching the bottom
            // reappears at the top.
            double lane = (s * 1.4 + i / (double) PRESS_HOOPS) % 1.0; // slides down as shade rises
            double y = victimTall() * 0.9 + h * (1.0 - lane);
            double r = crater * (0.25 + 0.85 * lane) * (0.4 + 0.6 * s);
            FxGeometry.ringDir(buf, c, print.x, print.y + y, print.z, UPRIGHT,
                    (float) r, (float) (r * 0.12), PALE, 0.32f * s * (1f - (float) lane) * fade, 20);
        }
    }

    // The warning ring: a pale ground-hugging ring around the landing spot that widens and
    // brightens with the shade.
    private void renderAhead(VertexConsumer buf, Vec3 c, float k) {
        float s = shade(k);
        if (s <= 0.05f || k > hitTick) return;
        double r = aheadRadius(k);
        double step = Math.PI * 2 / (double) FLOOR_ARCS;
        for (int i = 0; i < FLOOR_ARCS; i++) {
            double a = i * step;
            // The ring is drawn in arcs, each at its station's sampled height, so it follows
            // uneven ground.
            FxGeometry.ringArc(buf, c, print.x, aheadY[i], print.z, (float) r, (float) (r * 0.10),
                    a, a + step, PALE, 0.28f * s * fade, 2);
        }
    }

    // The impact flash: a disc, a ground ring and a camera-facing ring that bloom wide as the
    // plate decays.
    private void renderPlate(VertexConsumer buf, Vec3 c, Vector3f rR, Vector3f rU, float k) {
        if (plate <= 0.03f) return;
        // The flash widens from 0.8 to 4.0 crater radii as the plate decays.
        double crater = craterRadius(), r = crater * (0.8 + 3.2 * (1f - plate));
		FxGeometry.disc(buf, c, print.add(0, 0.07, 0), UPRIGHT, (float) r, 26, WHITE, PALE, 0.55f * plate * fade, 0f);
        FxGeometry.ring(buf, c, print.x, print.y + (0.07 + FLOOR_LIFT), print.z, (float) (r * 0.92), (float) (crater * 0.10), WHITE, 0.7f * plate * fade, 28);
        MoveFxDraw.camRing(buf, c, rR, rU, print.add(0, victimTall() * 0.4, 0), (float) (crater * (0.9 + 4.2 * (1f - plate))),
                (float) (crater * 0.08), PALE, 0.45f * plate * fade, 30);
    }

    // Dark layer: the dish under the caster, the shadow, the crater and the rubble.
    @Override protected void renderDark(VertexConsumer dk, Vec3 c, Vector3f rR, Vector3f rU, float k) {
        if (fade <= 0.03f) return;
        renderDish(dk, c, k);
        renderShadow(dk, c, k);
        renderCrater(dk, c, k);
        renderSlabs(dk, c, k);
    }

    // The dish: a dark ring under the caster's feet with a raised ridge, deepening with load
    // and fading out after the rise.
    private void renderDish(VertexConsumer dk, Vec3 c, float k) {
        // The dish holds the load value until the rise, then loses 1/12 per tick. It disappears
        // within about 12 ticks at full load.
        float lift = k < riseTick ? load : Math.max(0f, load - (k - riseTick) / 12f);
        if (lift <= 0.03f) return;
        double rise = dishRadius();
        double step = Math.PI * 2 / (double) FLOOR_ARCS;
        float alpha = lift * fade;
        for (int i = 0; i < FLOOR_ARCS; i++) {
            double a = i * step;
			FxGeometry.ringArc(dk, c, castFloor.x, dishY[i], castFloor.z, (float) (rise * 0.6), (float) (rise * 1.2),
					a, a + step, PRESSED, 0.5f * alpha, 2);
            Vec3 p0 = new Vec3(castFloor.x + Math.cos(a) * rise * 1.05, dishY[i], castFloor.z + Math.sin(a) * rise * 1.05);
            // The end of each ridge span uses the next station's height, wrapping from the last
            // station back to the first, so the segments join up.
            Vec3 p1 = new Vec3(castFloor.x + Math.cos(a + step) * rise * 1.05, dishY[(i + 1) % FLOOR_ARCS], castFloor.z + Math.sin(a + step) * rise * 1.05);
            Vec3 out = new Vec3(Math.cos(a + step * 0.5), 0, Math.sin(a + step * 0.5)).scale(rise * 0.22);
            Vec3 up = new Vec3(0, rise * 0.12 * lift, 0);
            FxGeometry.ridgeSpan(dk, c, p0, p1, out, out, up, up, TAN_DEEP, DUST, 0.45f * alpha, 0.45f * alpha);
        }
    }

    // The shadow: dark concentric bands around the landing spot, widening as the fall nears.
    private void renderShadow(VertexConsumer dk, Vec3 c, float k) {
        float s = shade(k);
        if (s <= 0.02f) return;
        double r = shadowRadius(k);
        double step = Math.PI * 2 / (double) FLOOR_ARCS;
        float alpha = s * fade;
        for (int band = 0; band < SHADOW_BANDS; band++) {
            // The bands are centred at 1/6, 1/2 and 5/6 of the shadow radius and get dimmer toward
            // the outside.
            double rr = (band + 0.5) / (double) SHADOW_BANDS;
            float dim = (float) (1.0 - 0.55 * rr);
            for (int i = 0; i < FLOOR_ARCS; i++) {
                double a = i * step;
                FxGeometry.ringArc(dk, c, print.x, shadowY[i], print.z, (float) (r * rr),
                        (float) (r / SHADOW_BANDS * 1.15), a, a + step, PRESSED, 0.55f * dim * alpha, 2);
            }
        }
    }

    // The crater: a dark bowl stamped under the print, rim raised into a jagged wall of shoved
    // terrain, the hole punched downward — a real depression, not a flat decal.
    private void renderCrater(VertexConsumer dk, Vec3 c, float k) {
        if (crater <= 0.02f) return;
        double r = craterRadius() * crater;
        double depth = r * 0.42;
        // Past settleEnd, the crater fades only down to 30% strength, unlike the rubble, which
        // fades fully.
        float alpha = crater * fade * (k > settleEnd ? 0.3f + 0.7f * slabTail(k) : 1f);
		FxGeometry.disc(dk, c, print.add(0, 0.035, 0), UPRIGHT, (float) (r * 1.05), 24, PRESSED, TAN_DEEP, 0.85f * alpha, 0.35f * alpha);
        FxGeometry.cylinder(dk, c, print.subtract(0, depth, 0), print.add(0, 0.035, 0),
                (float) (r * 0.35), (float) (r * 1.05), 20, PRESSED, TAN_DEEP, 0.8f * alpha, 0.45f * alpha);
        double step = Math.PI * 2 / (double) FLOOR_ARCS;
        for (int i = 0; i < FLOOR_ARCS; i++) {
            double a = i * step;
            Vec3 p0 = new Vec3(print.x + Math.cos(a) * r * 1.22, craterY[i], print.z + Math.sin(a) * r * 1.22);
            Vec3 p1 = new Vec3(print.x + Math.cos(a + step) * r * 1.22, craterY[(i + 1) % FLOOR_ARCS], print.z + Math.sin(a + step) * r * 1.22);
            Vec3 out = new Vec3(Math.cos(a + step * 0.5), 0, Math.sin(a + step * 0.5)).scale(r * LIP_OF_CRATER);
            Vec3 up = new Vec3(0, r * 0.22 * 0.55, 0);
            FxGeometry.ridgeSpan(dk, c, p0, p1, out, out, up, up, TAN_DEEP, DUST, 0.7f * alpha, 0.7f * alpha);
        }
    }

    // The rubble: every slab, tumbling or at rest, fading with the tail.
    private void renderSlabs(VertexConsumer dk, Vec3 c, float k) {
        float tail = slabTail(k);
        if (tail <= 0.02f) return;
        // k carries the partial tick. The fraction past age interpolates moving slabs between
        // their last two simulated positions.
        float frac = clamp01(k - age);
        for (Slab s : slabs) {
            float alpha = (s.resting ? 0.85f * tail : 0.95f) * fade;
            // Resting slabs are drawn at pos, because their prev already equals pos.
            Vec3 p = s.resting ? s.pos : s.prev.lerp(s.pos, frac);
			FxGeometry.boulder(dk, c, p, s.hx, s.hy, s.hz, 0.34f, s.seed, s.yaw, TAN, TAN_DEEP, alpha);
        }
    }

}
