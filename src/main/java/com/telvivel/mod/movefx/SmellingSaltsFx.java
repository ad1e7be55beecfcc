package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Smelling Salts: the salts fizz at a pinch point just out from the user's
 * hand while a sheet peels off the target toward it, edge threads crackling
 * while the sheet still holds. A drive then strikes the target with a camera
 * rattle and a clean flash, and the charged knot at the pinch burns off.
 */
final class SmellingSaltsFx extends AbstractMoveFx {

    //─── colours ──────────────────────────────────────────────────────────
    private static final int FIZZ = -2340;
    private static final int GRAIN = -6488;
    private static final int STATIC = -10170;      // charge on the sheet
    private static final int STATIC_DEEP = -8495094;
    private static final int CLEAN = -2296577;     // strike flash

    //─── beats (46 nominal, every mark beat()-scaled) ─────────────────────
    private static final int NOMINAL = 46;
    private static final int F_FIZZ = 14;   // fizz at the pinch
    private static final int F_PEEL = 24;   // sheet peels toward the pinch
    private static final int F_BLOW = 28;   // brace, then the strike lands at this beat
    private static final int F_OUT = 34;    // burn off: the knot sputters out
    private static final int F_END = 46;

    private static final int GRAINS = 4, PLUME = 7, FIZZN = 3;

    //─── geometry ─────────────────────────────────────────────────────────
    private static final int NU = 12, NV = 5;       // sheet: 12 yaw steps × 5 pitch steps
    private static final float TORN = 0.5f;         // grid points lifted past this count as torn free
    private static final double ARC = 5.0;          // total sheet arc span (yaw)
    private static final double CAP_LO = -0.85;     // lower pitch boundary
    private static final double CAP_HI = 0.95;      // upper pitch boundary
    private static final int RIBS = 4, RIB_SWAY = 2;
    private static final int KN_LAT = 2, KN_LON = 9; // knot sphere bands
    private static final int KNOT_ARCS = 3;         // forks around the knot
    private static final int CONE_SIDES = 12;
    private static final double SHELL_SWELL = 1.06;
    private static final float Φ = 1.5708f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Scales a nominal mark from the 46-tick layout to the real duration, never below 1. With
     * duration 23, F_PEEL 24 becomes round(24 * 23 / 46) = 12.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private final Entity user;
    private final double groundY;
    private final int fizzEnd, peelEnd, blowTick, outStart, moveEnd;

    //─── lifetime state ───────────────────────────────────────────────────
    private double sheetYaw;
    private final long[] ribSeed = new long[RIBS];
    private boolean opened, peeling, landed, burning;
    private float drive, clean;

    SmellingSaltsFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                    float scale, int duration) {
        super(source, target, targetFallback, scale, duration);
        this.user = user;
        this.groundY = targetBox.minY;
        // The marks are chained so each phase keeps a minimum length even when beat() squeezes
        // them together. With duration 23: fizzEnd 7, peelEnd max(12, 12) = 12, blowTick 14,
        // outStart max(18, 17) = 18, moveEnd max(26, 23) = 26. So moveEnd can run past duration.
        this.fizzEnd = Math.max(5, beat(F_FIZZ));
        // the peel lasts at least 5 ticks
        this.peelEnd = Math.max(fizzEnd + 5, beat(F_PEEL));
        // Keeping blowTick at least two past peelEnd leaves at least one brace tick (peelEnd + 1)
        // before the strike lands.
        this.blowTick = Math.max(peelEnd + 2, beat(F_BLOW));
        this.outStart = Math.max(blowTick + 4, beat(F_OUT));
        this.moveEnd = Math.max(outStart + 8, beat(F_END));

        // centre the sheet's arc on the side facing back along the aim
        this.sheetYaw = Math.atan2(-dir.z, -dir.x) - ARC * 0.5;
        // Seeds for the edge-thread bolts. peelAct reseeds them every other tick, and drawKnot
        // reuses them.
        for (int i = 0; i < RIBS; i++) ribSeed[i] = rnd.nextLong();
    }

    //─── pure curves ──────────────────────────────────────────────────────

    private static float clamp01(float f) {
        return f < 0f ? 0f : f > 1f ? 1f : f;
    }

    private static float smooth(float k) {
        float c = clamp01(k);
        return c * c * (3f - 2f * c);
    }

    /* ── frames ─────────────────────────────────────────────────────────── */

    /** The user's drawn box, or a box around the source when the user is gone. */
    private AABB body() {
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.3, 0.6), source.add(0.6, 0.5, 0.6));
    }

    /** half the target box's average size, at least 0.5 */
    private double bodyRadius() {
        return Math.max(0.5, targetBox.getSize() * 0.5);
    }

    private Vec3 halfExtents() {
        return new Vec3(Math.max(0.35, targetBox.getXsize() * 0.5),
                Math.max(0.35, targetBox.getYsize() * 0.5),
                Math.max(0.35, targetBox.getZsize() * 0.5));
    }

    /** point on the target's ellipsoid at the given yaw and pitch */
    private Vec3 shell(double yaw, double pitch, Vec3 h) {
        return targetCenter.add(Math.cos(pitch) * Math.cos(yaw) * h.x,
                Math.sin(pitch) * h.y, Math.cos(pitch) * Math.sin(yaw) * h.z);
    }

    private double sheetYawOf(int iu) {
        return sheetYaw + ARC * (iu / (double) NU);
    }

    private double sheetPitchOf(int iv) {
        return CAP_LO + (CAP_HI - CAP_LO) * (iv / (double) NV);
    }

    /* ── pinch and sheet ────────────────────────────────────────────────── */

    /** a point a little above the impact point */
    private Vec3 facePoint() {
        return impactPoint.add(0, targetBox.getYsize() * 0.22, 0);
    }

    /** The pinch point: part of the way from the user's hand toward the
     *  target's face, at most half the gap. */
    private Vec3 pinchAt() {
        Vec3 hand = orbAnchor(source.add(dir.scale(0.3)).subtract(0, 0.1, 0));
        Vec3 face = facePoint();
        Vec3 out = face.subtract(hand);
        double gap = out.length();
        double reach = Math.min(gap * 0.5, Math.max(0.35, body().getXsize() * 0.6));
        // Below a tiny gap the pinch stays at the hand, so out is never divided by a near-zero
        // length. reach is at most half the gap, so the pinch never passes the midpoint toward the
        // target.
        Vec3 at = gap < 1.0e-4 ? hand : hand.add(out.scale(reach / gap));
        // keep the pinch at least 0.25 above the lower of the ground and the user's feet
        double floor = Math.min(groundY, body().minY) + 0.25;
        return at.y < floor ? new Vec3(at.x, floor, at.z) : at;
    }

    /** 0 while the seam holds → 1 when the film has peeled fully back */
    private float peel(float t) {
        // Zero up to and including fizzEnd. The max(1, …) keeps the division defined if the two
        // marks ever meet.
        if (t <= fizzEnd) return 0f;
        return clamp01((t - fizzEnd) / Math.max(1, peelEnd - fizzEnd));
    }

    /** how far a sheet point has lifted toward the pinch; points nearer the pinch lift first */
    private float sheetLift(Vec3 on, float k, Vec3 pinch) {
        // lag runs 0..1 with distance from the pinch, so near points start lifting earlier. At k =
        // 1 even lag 1 gives 1.9 - 1 = 0.9 before smoothing, so every point is well lifted by
        // peelEnd. Example: k 0.5, lag 0.5 gives 0.45, which smooths to about 0.43.
        double lag = Math.min(1.0, on.distanceTo(pinch) / Math.max(0.6, bodyRadius() * 3.0));
        return smooth(k * 1.9f - (float) lag);
    }

    private Vec3 sheetPoint(int iu, int iv, float k) {
        Vec3 pinch = pinchAt();
        Vec3 h = halfExtents().scale(SHELL_SWELL);
        Vec3 on = shell(sheetYawOf(iu), sheetPitchOf(iv), h);
        // Lifting stops at 96% of the way, so a fully lifted sheet bunches near the pinch but
        // never collapses onto a single point.
        return on.lerp(pinch, sheetLift(on, k, pinch) * 0.96);
    }

    private float stuck(float t) {
        return 1f - peel(t);
    }

    /** knot size: grows over the peel, shrinks away after outStart */
    private float knot(float t) {
        if (t < fizzEnd) return 0f;
        float in = smooth((t - fizzEnd) / Math.max(1, peelEnd - fizzEnd));
        if (t <= outStart) return in;
        // After outStart the grown size is scaled linearly to zero at moveEnd. Ages past moveEnd
        // stay at zero because of the max(0, …).
        return in * Math.max(0f, 1f - (t - outStart) / Math.max(1, moveEnd - outStart));
    }

    //─── tick ─────────────────────────────────────────────────────────────

    @Override
    protected void onTick() {
        // Decay runs before the phase act. On the strike tick blowAct sets drive and clean to 1
        // after this, so the first drawn frame is at full strength. At 0.84 per tick, drive falls
        // below the 0.03 draw cutoff after about 20 ticks. clean falls slower: after 10 ticks
        // drive is about 0.17 and clean about 0.35.
        drive *= 0.84f;     // strike flashes fade each tick
        clean *= 0.90f;
        // Phases are chosen by age against the chained marks. Each act runs on every tick of its
        // window, and the boolean flags make the opening sounds fire once.
        if (age <= fizzEnd) fizzAct();
        else if (age <= peelEnd) peelAct();
        else if (age < outStart) blowAct();
        else burnOffAct();
    }

    private void fizzAct() {
        cupSelf(0.6f);
        Vec3 pinch = pinchAt();
        if (!opened) {
            opened = true;
            sound(pinch, SoundEvents.FIRE_EXTINGUISH, 0.6f, 1.85f);
            sound(pinch, SoundEvents.BREWING_STAND_BREW, 0.5f, 1.6f);
        }
        if (age % 2 == 0) {
            sound(pinch, SoundEvents.LAVA_POP, 0.22f, 1.55f + rnd.nextFloat() * 0.45f);
        }
        for (int i = 0; i < GRAINS; i++) {                 // fizz grains rising from the pinch
            mote(pinch.add(jitter(0.06)),
                    new Vec3(0, 0.07 + rnd.nextDouble() * 0.05, 0).add(jitter(0.035)),
                    8 + rnd.nextInt(5), 0.035f * scale, FIZZ, GRAIN, -0.004f, 0.93f);
        }
        if (age == fizzEnd - 1) {
            sound(pinch, SoundEvents.COPPER_BULB_TURN_ON, 0.55f, 1.45f);
        }
    }

    private void peelAct() {
        cupSelf(0.85f);
        if (!peeling) {
            peeling = true;
            sound(targetCenter, SoundEvents.WOOL_BREAK, 0.65f, 0.8f);
            sound(targetCenter, SoundEvents.COPPER_BULB_TURN_ON, 0.6f, 1.15f);
            sound(pinchAt(), SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.45f, 1.6f);
        }
        float k = peel(age);
        // motes drift from the peeling sheet toward the pinch
        for (int i = 0; i < 2; i++) {
            // Both indices include the far edge (0..NU, 0..NV), matching the grid built in
            // renderCore.
            Vec3 at = sheetPoint(rnd.nextInt(NU + 1), rnd.nextInt(NV + 1), k);
            Vec3 toward = pinchAt().subtract(at);
            // A sheet point can sit on the pinch, and normalizing a zero vector would fail. In
            // that case the mote drifts randomly instead.
            mote(at, toward.lengthSqr() < 1.0e-6 ? jitter(0.03)
                            : toward.normalize().scale(0.1),
                    8 + rnd.nextInt(4), 0.04f * scale, STATIC, STATIC_DEEP, 0f, 0.93f);
        }
        if (age % 2 == 0) {
            for (int i = 0; i < RIBS; i++) ribSeed[i] = rnd.nextLong();
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.26f,
                    1.3f + rnd.nextFloat() * 0.55f);
        }
        if (age == peelEnd) {
            sound(pinchAt(), SoundEvents.COPPER_HIT, 0.55f, 1.4f);
            sound(targetCenter, SoundEvents.BEACON_DEACTIVATE, 0.4f, 1.75f);
        }
    }

    private void blowAct() {
        if (age < blowTick) {
            // wind-up before the strike
            braceSelf(0.85f);
            return;
        }
        if (!landed) {
            // the strike: drive and clean flashes, target rattle, burst of motes
            landed = true;
            drive = 1f;
            clean = 1f;
            thrustSelf(0f);
            strikeTarget(1.4f, React.RATTLE);
            traumaNear(0.75f, 32);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1f, 0.85f);
            sound(impactPoint, SoundEvents.ANVIL_LAND, 0.7f, 0.9f);
            sound(impactPoint, SoundEvents.IRON_GOLEM_ATTACK, 0.65f, 1.1f);
            for (int i = 0; i < 24; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.45)).normalize();
                mote(impactPoint.add(jitter(0.2)),
                        out.scale(0.2 + rnd.nextDouble() * 0.3).add(0, 0.08, 0),
                        12 + rnd.nextInt(10), 0.055f * scale,
                        CLEAN, FIZZ, 0.022f, 0.94f);
            }
            return;
        }
        // sparse motes on the target after the strike
        if (age % 3 == 0) {
            mote(onTargetBody(), jitter(0.03).add(0, 0.04, 0),
                    10, 0.035f * scale, CLEAN, FIZZ, -0.002f, 0.95f);
        }
    }

    private void burnOffAct() {
        if (!burning) {
            burning = true;
            // the knot fades at the pinch
            sound(pinchAt(), SoundEvents.COPPER_BULB_TURN_OFF, 0.55f, 0.95f);
            sound(pinchAt(), SoundEvents.CANDLE_EXTINGUISH, 0.5f, 1.2f);
        }
        if (age % 3 == 0) {
            Vec3 at = pinchAt();
            mote(at.add(jitter(0.08)), jitter(0.03).add(0, 0.04, 0),
                    9, 0.035f * scale, STATIC, STATIC_DEEP, -0.003f, 0.93f);
            sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, 1.1f + rnd.nextFloat() * 0.4f);
        }
        // moveEnd can exceed duration (see the constructor), so the closing hiss is timed against
        // whichever comes first. That way it still plays before the effect ends.
        if (age == Math.min(moveEnd, duration) - 3) {
            sound(pinchAt(), SoundEvents.FIRE_EXTINGUISH, 0.45f, 1.4f);
        }
    }

    //─── render ──────────────────────────────────────────────────────────

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        Vec3 pinch = pinchAt();
        drawPinch(buffer, cam, camLeft, camUp, t, pinch);

        float k = peel(t);
        // open over the two ticks before fizzEnd, fade out in the last quarter of the peel
        float open = t < fizzEnd ? clamp01((t - (fizzEnd - 2)) / 2f) : 1f;
        // The alpha fade starts only when k passes 0.75, so the sheet is fully gone at the end of
        // the peel.
        float sheetA = open * (1f - smooth(Math.max(0f, (k - 0.75f) / 0.25f))) * fade;
        if (t >= fizzEnd - 2 && sheetA > 0.02f) {
            // This must use the same swell and lerp factor as sheetPoint. Otherwise the motes
            // spawned in peelAct would not sit on the drawn sheet.
            Vec3 h = halfExtents().scale(1.06);
            Vec3[][] grid = new Vec3[NU + 1][NV + 1];
            float[][] lift = new float[NU + 1][NV + 1];
            for (int iu = 0; iu <= NU; iu++) {
                for (int iv = 0; iv <= NV; iv++) {
                    Vec3 on = shell(sheetYawOf(iu), sheetPitchOf(iv), h);
                    lift[iu][iv] = sheetLift(on, k, pinch);
                    grid[iu][iv] = on.lerp(pinch, lift[iu][iv] * 0.96);
                }
            }
            drawSheet(buffer, cam, t, grid, lift, sheetA);
            drawEdgeThreads(buffer, cam, camLeft, camUp, t, grid);
        }

        drawKnot(buffer, cam, camLeft, camUp, t, pinch);
        drawDrive(buffer, cam, camLeft, camUp, t);
    }

    /**
     * The pinch: four whirling shards around it until the knot is gone, and
     * up to peelEnd a rising fizz plume, popping sparks and a halo ring.
     */
    private void drawPinch(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                           Vector3f camUp, float t, Vec3 at) {
        // The shards keep circling until the knot has faded out after outStart.
        if (t > outStart && knot(t) <= 0.02f) return;

        float r = (float) (bodyRadius() * 0.11);
        // four shards circling the pinch
        for (int i = 0; i < 4; i++) {
            double a = Math.PI / 2 * i + t * 0.05;
            Vec3 off = new Vec3(Math.cos(a) * r * 1.6, Math.sin(a * 1.7) * r * 0.8, Math.sin(a) * r * 1.6);
            FxGeometry.shard(buffer, cam, at.add(off), at.add(off).add(0, r * 1.3, 0),
                    r * 0.55f, GRAIN, FIZZ, 0.85f * fade);
        }
        if (t > peelEnd) return;

        // This pulses between 0.2 and 1.0.
        float fizzK = 0.6f + 0.4f * (float) Math.sin(t * 0.9);   // pulsing plume height
        double rise = bodyRadius() * 1.3 * fizzK;

        // plume nodes sweep around the aim so the column never reads as a line
        Vec3 p1 = at.add(0, rise * 0.38, 0).add(aroundAim(t * 0.22).scale(r * 0.9));
        Vec3 p2 = at.add(0, rise * 0.72, 0).add(aroundAim(t * 0.22 + 2.1).scale(r * 1.5));
        Vec3 p3 = at.add(0, rise, 0).add(aroundAim(t * 0.22 + 4.0).scale(r * 2.0));

        // tapering plume in three segments
        FxGeometry.cylinder(buffer, cam, at, p1, r * 2.0f, r * 1.1f, 7, FIZZ, GRAIN, 0.7f * fade, 0.50f * fade);
        FxGeometry.cylinder(buffer, cam, p1, p2, r * 1.1f, r * 0.6f, 7, GRAIN, FIZZ, 0.50f * fade, 0.32f * fade);
        FxGeometry.cylinder(buffer, cam, p2, p3, r * 0.6f, r * 0.35f, 7, FIZZ, GRAIN, 0.32f * fade, 0f);

        // sparks popping outward, reseeded each whole tick and fading over it
        long beat = (long) t;
        float frac = t - beat;
        // Seeding from the whole tick gives every frame within a tick the same three sparks. frac
        // then pushes them outward and fades them, and the next tick draws a new set.
        Random pr = new Random(beat * 9176L + 17L);
        for (int i = 0; i < 3; i++) {
            double yaw = pr.nextDouble() * Math.PI * 2;
            // Pitch runs -0.2 to 1.1 radians, so most sparks pop upward.
            double pitch = pr.nextDouble() * 1.3 - 0.2;
            Vec3 out = new Vec3(Math.cos(pitch) * Math.cos(yaw), Math.sin(pitch), Math.cos(pitch) * Math.sin(yaw));
            Vec3 base = at.add(out.scale(r * (0.9 + 1.4 * frac)));
            FxGeometry.shard(buffer, cam, base, base.add(out.scale(r * 1.2)),
                    r * 0.22f, FIZZ, GRAIN, 0.8f * (1f - frac) * fade);
        }

        // pulsing halo ring around the pinch
        float halo = 0.45f + 0.15f * (float) Math.sin(t * (Math.PI / 2));
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at,
                (float) (bodyRadius() * 0.35), 0.1f * scale, FIZZ, halo * fade, 22);

    }


    /**
     * The peeling sheet as shaded quads over the grid, plus thin rims along
     * the edges between grid points that are still stuck to the body.
     */
    private void drawSheet(VertexConsumer buffer, Vec3 cam, float t, Vec3[][] grid,
                           float[][] lift, float a) {
        float rib = (float) (bodyRadius() * 0.012);   // hair-thin rims
        // two-tone film, alpha breathing with a travelling wave
        for (int iu = 0; iu < NU; iu++) {
            for (int iv = 0; iv < NV; iv++) {
                Vec3 p00 = grid[iu][iv], p10 = grid[iu + 1][iv],
                        p11 = grid[iu + 1][iv + 1], p01 = grid[iu][iv + 1];
                // The abs() keeps hot within 0.45..1.0.
                float hot = 0.45f + 0.55f * (float) Math.abs(Math.sin(iu * 0.9 + iv * 1.3 + t * 0.35));
                // Opposite corners share a tone and alpha, which gives each quad a diagonal
                // shading.
                float a0 = a * 0.75f * hot, a1 = a * 0.4f * hot;
                FxGeometry.quadShaded(buffer, cam,
                        p00.x, p00.y, p00.z, STATIC, a0,
                        p10.x, p10.y, p10.z, STATIC_DEEP, a1,
                        p11.x, p11.y, p11.z, STATIC, a0,
                        p01.x, p01.y, p01.z, STATIC_DEEP, a1);
            }
        }

        // rims only between neighbouring points that both still hold
        for (int iu = 0; iu <= NU; iu++) {
            for (int iv = 0; iv <= NV; iv++) {
                // A rim is drawn only when both endpoints are at or below TORN. Once a point lifts
                // past 0.5, every rim touching it disappears.
                if (lift[iu][iv] > TORN) continue;
                if (iu < NU && lift[iu + 1][iv] <= TORN) {
                    FxGeometry.cylinder(buffer, cam, grid[iu][iv], grid[iu + 1][iv],
                            rib, rib, 3, FIZZ, FIZZ, 0.5f * a, 0.5f * a);
                }
                if (iv < NV && lift[iu][iv + 1] <= TORN) {
                    FxGeometry.cylinder(buffer, cam, grid[iu][iv], grid[iu][iv + 1],
                            rib, rib, 3, FIZZ, FIZZ, 0.5f * a, 0.5f * a);
                }
            }
        }
    }

    /**
     * Bolts running across the sheet from its lower to its upper edge, fading
     * as the sheet peels; their routes change every RIB_SWAY ticks.
     */
    private void drawEdgeThreads(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                                 Vector3f camUp, float t, Vec3[][] grid) {
        float s = stuck(t);
        // The threads end once less than 5% of the sheet is still stuck.
        if (t < fizzEnd || s <= 0.05f) return;
        float a = s * fade;
        float w = (float) (bodyRadius() * 0.05);
        for (int i = 0; i < RIBS; i++) {
            // This spreads the ribs evenly along the sheet. With NU 12 and RIBS 4 the columns are
            // 1, 4, 7 and 10. The min only guards the top edge.
            int iu = Math.min(NU, (int) ((i + 0.5f) / RIBS * NU));
            Vec3 from = grid[iu][0], to = grid[iu][NV];
            // The integer step of t/RIB_SWAY keeps a bolt's route fixed for RIB_SWAY ticks.
            // Reseeding in peelAct reroutes the bolts as well.
            long seed = ribSeed[i] + (long) (t / RIB_SWAY);
            // double bolt: a wide faint glow under a bright thin core
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, seed,
                    w * 2f, STATIC, 0.25f * a, 4);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, seed,
                    w * 0.7f, FIZZ, 0.75f * a, 4);
        }
    }

    /**
     * The charged knot at the pinch: a sphere sized by knot(t) with bolts
     * forking around it.
     */
    private void drawKnot(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                          Vector3f camUp, float t, Vec3 at) {
        float k = knot(t);
        // Skips drawing when the knot is too small to show.
        if (k <= 0.03f) return;
        float r = (float) (bodyRadius() * 0.22 * k);
        // Φ is about π/2, so the band spans from pole to pole.
        FxGeometry.sphereBand(buffer, cam, at, UP, r, -Φ, Φ, KN_LAT, KN_LON,
                STATIC_DEEP, STATIC, 0.45f * k * fade, 0.8f * k * fade);
        // forks circling the knot
        for (int i = 0; i < KNOT_ARCS; i++) {
            double a = t * 0.5 + i * (Math.PI * 2 / KNOT_ARCS);
            Vec3 from = at.add(Math.cos(a) * r * 1.2, Math.sin(a * 1.3) * r, Math.sin(a) * r * 1.2);
            Vec3 to = at.add(Math.cos(a + 2.1) * r * 1.2, Math.sin(a * 0.7) * r, Math.sin(a + 2.1) * r * 1.2);
            // i % RIBS keeps the index inside ribSeed.
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to,
                    ribSeed[i % RIBS] + (long) t, r * 0.22f, FIZZ, 0.7f * k * fade, 3);
        }
    }

    /**
     * The strike: a cone driving through the impact point with an expanding
     * ring, and a clean flash shell around the target.
     */
    private void drawDrive(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (drive > 0.03f) {
            float reach = (float) (bodyRadius() * 1.4);
            Vec3 from = impactPoint.subtract(dir.scale(reach));
            FxGeometry.cylinder(buffer, cam, from, impactPoint.add(dir.scale(bodyRadius() * 0.5)),
                    0.06f * scale, (float) (bodyRadius() * 0.55 * drive),
                    CONE_SIDES, FIZZ, CLEAN, 0.7f * drive * fade, 0f);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
                    (float) (bodyRadius() * (0.6 + (1f - drive) * 1.7)),
                    0.14f * scale, CLEAN, 0.55f * drive * fade, 26);
        }
        if (clean > 0.03f) {
            // flash shell just outside the target, fading slower than the drive
            FxGeometry.sphereBand(buffer, cam, targetCenter, UP, (float) (bodyRadius() * 1.04),
                    -Φ, Φ, 2, 12, CLEAN, FIZZ, 0.16f * clean * fade, 0.1f * clean * fade);
        }
    }
}
