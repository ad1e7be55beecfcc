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
 * The {@code FORCE_PALM} move: the wielder gathers energy in the palm, steps
 * in and drives it through the target.
 *
 * <ol>
 *   <li><b>PLANT STRIDE</b> ({@code wellEnd}) — motes converge on the
 *       wielder's palm and the gathered glow builds;</li>
 *   <li><b>DRIVE STEP</b> — motes trail off the palm along the hand's sweep;</li>
 *   <li><b>INVERSION PRESS</b> ({@code landTick}) — a plate opens on the palm,
 *       a throat bursts out of the target's far side, the target CONVULSES and
 *       dust puffs up from a scuff ring on the ground beneath it;</li>
 *   <li><b>NUMBING</b> — bolt locks flicker across the target's body.</li>
 * </ol>
 */
final class ForcePalmFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    /** Pale glow — the palm while it gathers. */
    private static final int GLOW = 0xFFBFE9FF;
    /** Main energy colour. */
    private static final int AURA = 0xFF4FB8FF;
    /** Saturated accent for the exit burst and the palm cone. */
    private static final int BLUE = 0xFF1E6FFF;
    /** Dark shade for the occlusion layer. */
    private static final int DEEP = 0xFF0E3A99;
    /** Ground dust colour. */
    private static final int DUST = 0xFF4A4238;

    private static final int NOMINAL = 46; // nominal choreography length in ticks
    /** Nominal end of the gather phase. */
    private static final int WELL_END = 10;
    /** Nominal landing beat. */
    private static final int LAND = 23;
    /** Nominal beat from which new locks keep spawning. */
    private static final int NUMB = 29;
    /** Fraction of the duration at which the punch makes contact. */
    private static final float PUNCH_CONTACT = 0.46F;
    /** Hand index passed to the rig punch and the hand sweep. */
    private static final int LEAD = 1;

    private static final int PLATE_SIDES = 20;
    private static final int HOOP_SIDES = 22;
    private static final int CONE_SIDES = 16;
    private static final int EXIT_RINGS = 3;
    private static final int HOOPS = 3;

    /** Arcs in the ground scuff ring. */
    private static final int FLOOR_ARCS = 12;
    /** How far the relief sits above the surface it was read from. */
    private static final double FLOOR_LIFT = 0.06;

    /** Bolt locks held on the target at once. */
    private static final int MAX_LOCKS = 7;
    private static final int LOCK_LIFE = 14;
    /** Joints per lock bolt. */
    private static final int LOCK_JOINTS = 5;

    /** The wielder — for the drawn-pose reach and the posed palm. */
    private final Entity user;

    // --- CHOREOGRAPHY, in whole ticks ------------------------------------
    private final int wellEnd;
    private final int landTick;
    private final int numbTick;

    // --- BOLT LOCKS, gripping the target ---------------------------------
    private static final class Lock {
        Vec3 aOff;
        Vec3 bOff;
        long seed;
        int born;
    }
    private final List<Lock> locks = new ArrayList<>();

    // --- THE IMPACT the render paints ------------------------------------
    /** Where the plate sits — the impact point once the palm lands. */
    private Vec3 palmAt;
    /** Where it EXITS the target — across on the far side. */
    private Vec3 exitAt;
    /** Ground point under the target where the scuff ring is drawn. */
    private Vec3 scuffAt;
    /** Measured terrain under each scuff arc — the relief hugs the ground. */
    private final double[] scuffY = new double[FLOOR_ARCS];
    /** Measured reach of the drawn limb, cached each tick for the renderer. */
    private double reachNow;

    // --- LIVE PHASE INTENSITIES -------------------------------------------
    private float heat;    // energy gathering into the palm — the well and drive
    private float press;   // plate pressed flat on the attacking palm
    /** Lock intensity on the target; decays each tick. */
    private float numb;
    /** One-shot latch — the plate, exit and scuff are set ONCE. */
    private boolean landed;

    ForcePalmFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
            float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Phase HINTS scale with the loop; the impact keeps its own footing.
        this.wellEnd = Math.max(2, beat(WELL_END));
        // landTick is the latest of two ticks after wellEnd, the scaled LAND beat and the punch
        // contact tick, so the step phase is never empty and the hit never lands before the rig
        // punch connects. For a 46-tick loop: max(12, max(23, ceil(21.16) = 22)) = 23.
        this.landTick = Math.max(wellEnd + 2,
                Math.max(beat(LAND), (int) Math.ceil(duration * PUNCH_CONTACT)));
        // Kept at least two ticks past landTick so the first new locks follow the four spawned on
        // landing, even when the loop is short.
        this.numbTick = Math.max(landTick + 2, beat(NUMB));
        contactMove();
    }

    private int beat(int nominal) {
        // Scales a nominal beat by duration/46 and rounds, never below 1. With duration 92,
        // WELL_END 10 becomes 20; with duration 10 it becomes round(2.17) = 2.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private int targetId() {
        Entity target = targetEntity();
        return target == null ? -1 : target.getId();
    }

    /** The wielder's drawn box, or a fixed box around the source when absent. */
    private AABB body() {
        if (user != null && !user.isRemoved()) return drawnBox(user);
        return new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /** The posed wielder box, falling back to {@link #body()}. */
    private AABB drawn() {
        AABB posed = posedUserBox();
        return posed != null ? posed : body();
    }

    /** Measured limb reach for the current drawn pose: the box's largest extent. */
    private double measureReach() {
        AABB box = drawn();
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    private double reach() {
        // Before the first tick reachNow is still 0, so the reach is measured directly.
        return reachNow > 0.0 ? reachNow : measureReach();
    }

    /** The largest extent of the target's drawn box. */
    private double victimReach() {
        // After a miss the posed box is skipped and the stored target box is used instead.
        AABB posed = missed ? null : posedTargetBox();
        AABB frame = posed != null ? posed : targetBox;
        return Math.max(frame.getYsize(), Math.max(frame.getXsize(), frame.getZsize()));
    }

    /** Where the hand gathers the energy — the main-hand slot of the drawn body. */
    private Vec3 palm() {
        AABB box = body();
        Vec3 chest = box.getCenter()
                .add(dir.scale(box.getXsize() * 0.45))
                .add(0, box.getYsize() * 0.06, 0);
        return mainHand(chest);
    }

    /** Drive direction: the aim with its vertical part damped, or +X when degenerate. */
    private Vec3 driveAxis() {
        Vec3 flat = new Vec3(dir.x, dir.y * 0.25, dir.z);
        // Damping the vertical part to a quarter keeps the drive mostly level; a near-zero result
        // falls back to +X so normalize never divides by zero.
        return flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    @Override
    protected void onTick() {
        // Press and lock intensities decay every tick.
        press *= 0.84f;
        // numb reaches 0.1 after about 32 ticks (0.93^32), when new locks stop spawning.
        numb *= 0.93f;
        // Cached once per tick so reach() avoids re-measuring the pose during every mote and
        // render call.
        reachNow = measureReach();

        if (age == 1) open();
        if (age <= wellEnd) wellAct();
        if (age > wellEnd && age < landTick) stepAct();
        // The landed latch makes palmAct run once; after that numbAct alone carries the tail, on
        // the same tick and every later one.
        if (age >= landTick && !landed) palmAct();
        if (age >= landTick) numbAct();

        if (press > 0.05f) refreshScuff(); // tile through the measured terrain
    }

    @Override
    protected void onMissed() {
        // Before landing there is no plate, exit or scuff to re-anchor; the first palmAct will
        // place them.
        if (!landed) return;
        // Re-anchor the landed effects to the impact point.
        palmAt = impactPoint;
        // A miss has no target box to clip, so the exit is set half the target reach past the
        // impact point.
        exitAt = impactPoint.add(dir.scale(victimReach() * 0.5));
        scuffAt = groundAt(targetCenter.x, targetCenter.z);
        refreshScuff();
    }

    // ===== PHASE ACTIONS =================================================

    /** Opening: body shape, opening sounds and the rig punch. */
    private void open() {
        bodyShape();
        Vec3 a = body().getCenter();
        sound(a, SoundEvents.BEACON_POWER_SELECT, 0.55f, 1.35f);
        sound(a, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.35f, 0.9f);
        // Schedule the rig punch so its contact point falls on landTick.
        if (user != null) {
            // The rig punch lasts round((landTick-1)/PUNCH_CONTACT) ticks, so its contact fraction
            // 0.46 falls one tick before landTick; with landTick 23 that is round(47.8) = 48
            // ticks.
            RigGestures.punch(user.getId(), LEAD, Math.round((landTick - 1) / PUNCH_CONTACT),
                    targetId());
        }
    }

    /** PLANT STRIDE: motes born around the palm drift in toward it. */
    private void wellAct() {
        // The heat reaches 1 after wellEnd ticks; the step is 1/wellEnd, and the outer max guards
        // division by zero.
        heat = Math.min(1f, heat + 1f / Math.max(1, wellEnd));
        Vec3 gather = palm();
        for (int i = 0; i < 3; i++) {
            // Born on the gathering sphere, drifting back toward the palm.
            Vec3 perp = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5));
            // A zero-length offset cannot be normalized, so it falls back to the aim direction.
            perp = perp.lengthSqr() < 1e-6 ? dir : perp.normalize();
            Vec3 off = perp.scale(reach() * (0.28 + rnd.nextDouble() * 0.22));
            // A negative velocity along the outward offset makes each mote drift back in toward
            // the palm.
            mote(gather.add(off), perp.scale(-0.055 - rnd.nextDouble() * 0.035),
                    9 + rnd.nextInt(5), 0.050f * scale, AURA, GLOW, 0f, 0.95f);
        }
        if (age % 3 == 0) {
            sound(gather, SoundEvents.COPPER_HIT, 0.24f, 1.25f + heat * 0.45f);
        }
    }

    /** DRIVE STEP: the step sounds, then motes trail off the palm against the hand's sweep. */
    private void stepAct() {
        heat = 1f;
        // Step sounds play only on the first tick after the gather phase.
        if (age == wellEnd + 1) {
            Vec3 a = body().getCenter();
            sound(a, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 1.1f);
            sound(a, SoundEvents.BREEZE_SHOOT, 0.55f, 1.3f);
        }
        Vec3 gather = palm();
        // Follow the realized hand sweep; fall back to the drive axis without one.
        Vec3 realized = handSweep(LEAD, 200);
        Vec3 drive = realized != null ? realized : driveAxis();
        for (int i = 0; i < 3; i++) {
            Vec3 born = gather.add(jitter(reach() * 0.07));
            // Negative scale sends the motes against the hand's sweep, trailing behind it.
            Vec3 jet = drive.scale(-0.09).add(jitter(0.02));
            mote(born, jet, 7 + rnd.nextInt(4), 0.050f * scale, GLOW, WHITE, 0f,
                    0.94f);
        }
    }

    /**
     * INVERSION PRESS: the plate opens at the palm, the burst exits the far
     * side, the target convulses, dust puffs up around the scuff ring and four
     * bolt locks grab on.
     */
    private void palmAct() {
        landed = true;
        press = 1f;
        numb = 1f;
        palmAt = impactPoint;
        exitAt = farFace();
        scuffAt = groundAt(targetCenter.x, targetCenter.z);
        strikeTarget(1.15f, React.CONVULSE);
        traumaNear(0.5f, 30);

        Vec3 pl = palmAt;
        sound(pl, SoundEvents.PLAYER_ATTACK_STRONG, 1f, 0.85f);
        sound(pl, SoundEvents.WIND_CHARGE_BURST.value(), 0.9f, 0.75f);
        sound(pl, SoundEvents.BEACON_ACTIVATE, 0.55f, 1.55f);
        sound(exitAt, SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.45f);

        // Burst at the palm, pushing back along the stride.
        for (int i = 0; i < 20; i++) {
            Vec3 perp = aroundAim(rnd.nextDouble() * Math.PI * 2).add(dir.scale(-0.35))
                    .add(jitter(0.3));
            // Each palm-burst direction leans back against the aim by 0.35 before jitter, so the
            // motes push back along the stride.
            perp = perp.lengthSqr() < 1e-6 ? dir.scale(-1) : perp.normalize();
            mote(pl, perp.scale(0.14 + rnd.nextDouble() * 0.26),
                    13 + rnd.nextInt(9), 0.070f * scale, rnd.nextBoolean() ? WHITE : GLOW,
                    AURA, 0.020f, 0.95f);
        }
        // Energy exploding OUT of the far face — the exit burst.
        for (int i = 0; i < 30; i++) {
            // Exit-burst directions are the aim plus a 0.55 sideways spread, so they fan forward
            // out of the far face.
            Vec3 perp = dir.add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.55)).add(jitter(0.25));
            perp = perp.lengthSqr() < 1e-6 ? dir : perp.normalize();
            mote(exitAt, perp.scale(0.20 + rnd.nextDouble() * 0.34),
                    16 + rnd.nextInt(12), 0.080f * scale, rnd.nextBoolean() ? GLOW : AURA,
                    BLUE, 0.024f, 0.94f);
        }
        // Dust puffs rising from the ground around the victim.
        for (int i = 0; i < 11; i++) {
            Vec3 perp = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            Vec3 depth = scuffAt.add(perp.scale(victimReach() * (0.25 + rnd.nextDouble() * 0.45)));
            // Each puff re-reads the ground under its own point, so puffs sit on uneven terrain
            // rather than at the scuff centre height.
            Vec3 ground = groundAt(depth.x, depth.z);
            puff(ground.add(0, FLOOR_LIFT, 0).add(jitter(0.12)),
                    perp.scale(0.05 + rnd.nextDouble() * 0.05).add(0, 0.035, 0),
                    22 + rnd.nextInt(10), 0.28f, 0.045f, DUST, 0.30f, 0.0016f, 0.94f);
        }
        // FOUR bolt locks grip the target the instant the palm lands.
        for (int i = 0; i < 4; i++) addLock();
    }

    /** NUMBING: lock upkeep, new locks while numb lasts, and the palm's fading glow. */
    private void numbAct() {
        heat *= 0.88f;
        Iterator<Lock> it = locks.iterator();
        while (it.hasNext()) if (age - it.next().born >= LOCK_LIFE) it.remove();
        // New locks come every third tick from numbTick while numb stays above 0.1, and the sound
        // quiets as numb decays.
        if (age >= numbTick && numb > 0.1f && age % 3 == 0) {
            addLock();
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f * numb, 1.7f);
        }
        // A fading smear rises off the palm as the glow goes quiet.
        if (heat > 0.08f && age % 2 == 0) {
            Vec3 from = palm().add(jitter(reach() * 0.06));
            Vec3 rise = new Vec3(0, 0.03, 0).add(jitter(0.012));
            mote(from, rise, 10,
                    0.040f * scale, AURA, GLOW, -0.002f, 0.95f);
        }
    }

    private void addLock() {
        // Extra locks are dropped at the cap, so the four landing locks plus later spawns never
        // exceed seven at once.
        if (locks.size() >= MAX_LOCKS) return;
        Lock l = new Lock();
        // Offsets are stored relative to the target centre so locks follow the target as it moves.
        l.aOff = onTargetBody().subtract(targetCenter);
        l.bOff = onTargetBody().subtract(targetCenter);
        l.seed = rnd.nextLong();
        l.born = age;
        locks.add(l);
    }

    // ===== SHARED GEOMETRY ====================================================

    /**
     * Where the burst EXITS: the far face of the target's slightly inflated
     * box along the aim, found by clipping from a point well past it back
     * toward the impact point; half the target reach past impact otherwise.
     */
    private Vec3 farFace() {
        AABB posed = missed ? null : posedTargetBox();
        // Inflating by 0.06 places the exit just outside the body surface rather than on it.
        AABB frame = (posed != null ? posed : targetBox).inflate(0.06);
        double far = Math.max(frame.getYsize(), Math.max(frame.getXsize(), frame.getZsize())) * 1.75;
        // Clipping runs backward from a point 1.75 times the box's largest extent past the impact,
        // so the first hit is the far face; a miss falls back to half the reach.
        return frame.clip(impactPoint.add(dir.scale(far)), impactPoint)
                .orElse(impactPoint.add(dir.scale(victimReach() * 0.5)));
    }

    /** Scuff radius: widens as the press decays. */
    private float scuffRadius() {
        // The radius grows from 0.42 to 1.27 times the target reach as press falls from 1 to 0.
        return (float) (victimReach() * (0.42 + (1f - press) * 0.85));
    }

    /** Re-drape the scuff arc heights over the measured terrain under them. */
    private void refreshScuff() {
        // scuffAt is set only on landing, so nothing is refreshed before it.
        if (scuffAt == null) return;
        float r = scuffRadius();
        for (int i = 0; i < FLOOR_ARCS; i++) {
            // Heights are sampled at each arc's angular midpoint; with 12 arcs the first sits at
            // 15 degrees.
            double mid = 2 * Math.PI * (i + 0.5) / FLOOR_ARCS;
            scuffY[i] = surfaceUnder(scuffAt.x + Math.cos(mid) * r,
                    scuffAt.z + Math.sin(mid) * r, scuffAt.y);
        }
    }

    // ===== FRAME ASSEMBLY =====================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawWell(buffer, cam, camLeft, camUp, t);
        drawPlate(buffer, cam, camLeft, camUp);
        drawExit(buffer, cam, camLeft, camUp, t);
        drawLocks(buffer, cam, camLeft, camUp);
        drawScuff(buffer, cam);
    }

    /** The gathering well at the palm while heat lasts. */
    private void drawWell(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (heat <= 0.04f || dying) return;
        float h = heat * fade;
        // Edge flow along the arm; the other side when the first is unavailable.
        float htot = (float) (reach() * 0.055);
        // The other edge is tried only when the first reports it could not draw.
        if (!edgeFlow(b, cam, left, up, +1, 220, htot, AURA, WHITE, 0.9f * h)) {
            edgeFlow(b, cam, left, up, -1, 220, htot, AURA, WHITE, 0.9f * h);
        }
        Vec3 well = palm();
        Vec3 ax = driveAxis();
        float wr = (float) (reach() * 0.16) * heat;
        // Glowing band at the palm — it grows with the heat.
        FxGeometry.sphereBand(b, cam, well.add(ax.scale(wr * 0.35)), ax, wr, 0f, 1.2f,
                2, 16, BLUE, GLOW, 0.32f * h, 0.62f * h);
        FxGeometry.cylinder(b, cam, well.subtract(ax.scale(wr * 0.8)), well.add(ax.scale(wr * 1.9)),
                wr * 0.85f, 0f, CONE_SIDES, AURA, WHITE, 0.30f * h, 0f);
        FxGeometry.starBurst(b, cam, left, up, well.x, well.y, well.z, wr * 1.5f, wr * 0.34f,
                4, WHITE, GLOW, 0.30f * h, t * 0.32f);
    }

    /** HAND-PLATE: a disc opening flat on the palm, with a cone behind it and widening rings. */
    private void drawPlate(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up) {
        if (press <= 0.03f || palmAt == null) return;
        // press starts at 1 on landing, so open climbs from 0 toward 1 as the press decays.
        float open = 1f - press; // 0 slammed shut → 1 fully dilated
        float a = press * fade;
        float r = (float) (reach() * 0.30) * (1f + open * 0.9f);
        Vec3 nrm = dir;
        FxGeometry.disc(b, cam, palmAt.subtract(nrm.scale(r * 0.12)), nrm, r, PLATE_SIDES,
                WHITE, AURA, 0.62f * a, 0.10f * a);
        // The cone behind the palm, born with the press.
        FxGeometry.cylinder(b, cam, palmAt.subtract(nrm.scale(r * 0.85)),
                palmAt.subtract(nrm.scale(r * 0.05)), 0f, r * 0.82f, CONE_SIDES,
                BLUE, GLOW, 0f, 0.44f * a);
        // Rings widening as the plate opens.
        for (int i = 0; i < HOOPS; i++) {
            float k = open + i * 0.22f;
            // Later rings start 0.22 further open and are skipped once past 1.15, so they drop out
            // in turn as the plate opens.
            if (k > 1.15f) continue;
            FxGeometry.ringDir(b, cam, palmAt.x, palmAt.y, palmAt.z, nrm,
                    r * (0.95f + k * 1.5f), r * (0.22f - i * 0.04f),
                    i == 0 ? GLOW : AURA, 0.50f * a * (1f - i * 0.25f), HOOP_SIDES);
        }
        FxGeometry.starBurst(b, cam, left, up, palmAt.x, palmAt.y, palmAt.z,
                r * 0.55f, r * 0.12f, 4, WHITE, GLOW, 0.34f * a, press * 0.5f);
    }

    /**
     * THE EXIT: the burst out of the victim's FAR side, a widening throat
     * aimed along the drive.
     */
    private void drawExit(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (press <= 0.03f || exitAt == null) return;
        float open = 1f - press;
        float a = press * fade;
        // Length and mouth grow as the press decays.
        double len = victimReach() * (0.45 + open * 1.30);
        float r = (float) (victimReach() * (0.22 + open * 0.70));
        Vec3 axis = dir;
        Vec3 cone = exitAt.add(axis.scale(len));
        FxGeometry.cylinder(b, cam, exitAt, cone, r * 0.28f, r, CONE_SIDES, WHITE, AURA, 0.55f * a, 0.05f * a);
        FxGeometry.cylinder(b, cam, exitAt, cone.add(axis.scale(len * 0.35)), r * 0.10f, r * 0.34f,
                CONE_SIDES, GLOW, WHITE, 0.60f * a, 0f);
        // Widening impact RINGS ripple out along the stride.
        for (int i = 0; i < EXIT_RINGS; i++) {
            // Rings sit at 25%, 55% and 85% of the throat length, each dimmer the further out it
            // is.
            double f = 0.25 + i * 0.30;
            Vec3 p = exitAt.add(axis.scale(len * f));
            FxGeometry.ringDir(b, cam, p.x, p.y, p.z, axis, r * (0.45f + (float) f * 0.85f),
                    r * 0.16f, AURA, 0.42f * a * (1f - (float) f * 0.4f), HOOP_SIDES);
        }
        FxGeometry.starBurst(b, cam, left, up, exitAt.x, exitAt.y, exitAt.z, r * 0.9f, r * 0.20f,
                4, WHITE, GLOW, 0.30f * a, -t * 0.28f);
    }

    /** Bolt locks between points on the victim's body. Decorative and local to the target. */
    private void drawLocks(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up) {
        if (locks.isEmpty() || dying) return;
        for (Lock l : locks) {
            // Life fades linearly from 1 at birth to 0 at LOCK_LIFE; nearly spent locks are
            // skipped.
            float life = 1f - (age - l.born) / (float) LOCK_LIFE;
            if (life <= 0.02f) continue;
            Vec3 a = targetCenter.add(l.aOff);
            Vec3 c = targetCenter.add(l.bOff);
            float al = 0.75f * life * numb * fade;
            FxGeometry.bolt(b, cam, left, up, a, c, l.seed, (float) (victimReach() * 0.022),
                    AURA, al, LOCK_JOINTS);
            FxGeometry.bolt(b, cam, left, up, a, c, l.seed, (float) (victimReach() * 0.009),
                    WHITE, al * 1.15f, LOCK_JOINTS);
        }
    }

    /**
     * THE SCUFF: a ring of arcs on the ground under the victim, widening as
     * the press softens, draped over the measured surface heights.
     */
    private void drawScuff(VertexConsumer b, Vec3 cam) {
        if (press <= 0.03f || scuffAt == null) return;
        float r = scuffRadius();
        float thick = (float) (victimReach() * 0.16);
        float a = 0.34f * press * fade;
        for (int i = 0; i < FLOOR_ARCS; i++) {
            double a0 = 2 * Math.PI * i / FLOOR_ARCS;
            double a1 = 2 * Math.PI * (i + 1) / FLOOR_ARCS;
            // Each arc uses the height sampled for it in refreshScuff, lifted by FLOOR_LIFT to sit
            // just above the ground.
            FxGeometry.ringArc(b, cam, scuffAt.x, scuffY[i] + FLOOR_LIFT, scuffAt.z, r, thick,
                    a0, a1, GLOW, a, 2);
        }
    }

    // ===== OCCLUSION FILTER ======================================================

    @Override
    protected void renderDark(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // A dark band just past the exit point, behind the burst.
        if (press <= 0.05f || exitAt == null || fade <= 0.03f) return;
        float open = 1f - press;
        float r = (float) (victimReach() * (0.26 + open * 0.55));
        Vec3 axis = dir;
        // The dark band is pushed 0.4 of its radius past the exit so it sits behind the burst, not
        // over the target.
        Vec3 centre = exitAt.add(axis.scale(r * 0.4));
        FxGeometry.sphereBand(b, cam, centre, axis, r, -1.2f, 1.2f, 2, 16,
                DEEP, DEEP, 0.40f * press * fade, 0.22f * press * fade);
    }
}
