package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Dynamax Cannon: a chest-mounted cannon that opens, locks onto the target and fires one
 * wide lane along the aim line, burning a scar into the floor before it folds shut.
 *
 * <ul>
 *   <li>OPEN: two shutter plates swing open over a dark bore at the chest, a spiked collar
 *       rises around it, motes are drawn inward and soot seeps out while trauma climbs.</li>
 *   <li>AIM: the collar spin eases to a lock with three detent clicks, and a tether with
 *       reticle rings forms between the breach and the impact point.</li>
 *   <li>FIRE: the lane ignites with a spiralling ladder around it, the floor scar is burned,
 *       and two ticks later the target is struck down with a debris and smoke burst.</li>
 *   <li>COLLAPSE: the shutters close, the collar folds down to its seat, the lane thins out
 *       and the scar cools while venting steam.</li>
 * </ul>
 *
 * <p>Every derived value is recomputed from {@code floorY}/{@code source}/{@code impactPoint}/
 * {@code scale}/{@code duration} alone.
 */
final class DynamaxCannonFx extends AbstractMoveFx {

    // ── colours (ARGB) ──
    private static final int VIOLET       = 0xFF9A3BF5;   // lane shell / lip edges
    private static final int VIOLET_DEEP  = 0xFF460C8C;   // lane outer shell base
    private static final int VIOLET_PALE  = 0xFFDCB0FF;   // lane core / tether
    private static final int BONE         = 0xFFF3E7CC;   // collar spokes / ladder / plates
    private static final int BONE_DARK    = 0xFF9D8D6C;   // collar base / plate backs
    private static final int CORE_BLACK   = 0xFF06040A;   // bore interior
    private static final int SCAR_BLACK   = 0xFF120A1C;   // floor scar / soot

    // ── relative phase timings of the nominal 58-tick shell (floored) ──
    private static final int NOMINAL = 58;
    private static final int OPEN_N = 18, AIM_N = 26, FIRE_N = 42, CLOSE_TAIL_N = 2;

    private static final int    RIBS = 10;          // collar spokes
    private static final int    COLLAPSE_TICKS = 6;
    private static final int    SHUT_TICKS = 5;
    private static final int    SHUTTER_SEGS = 5;   // segments per shutter edge
    private static final int    BORE_SIDES = 16;
    private static final int    LADDER_STEPS = 34;
    private static final int    LADDER_RUNGS = 14;
    private static final float  LADDER_TURNS = 3.2f;
    private static final int    SCAR_STEPS = 22;
    private static final double OVERSHOOT = 26.0;
    private static final float  HALF_PI = (float) (Math.PI / 2);

    /** One floor-scar plate along the lane. */
    private static final class Scar {
        Vec3 a, b;
        Vec3 side;     // horizontal across-lane unit
        double half, lip;
    }
    private final List<Scar> scar = new ArrayList<>();

    /** Collar lock detent ticks within the lock range. */
    private final int[] detents;

    // ── scaled phase boundaries ──
    private final int openEnd;       // shutters open, chest fuses at breach
    private final int aimAt;         // locked & tethered
    private final int aimEnd;
    private final int fireAt;        // the discharge
    private final int fireEnd;       // beam lapses → collapse
    private final int closeEnd;      // end of the close phase

    private double floorY = targetBox.minY;   // lowest floor sample seen so far

    private Vec3  breach;            // gun-end = lane origin (figure-stable chest)
    private float shutters;          // 0..1 shutter opening (1 = fully open)
    private float collar;            // 0..1 collar rise-in / fold-down
    private float collarSpin;        // eased LOCK spin (1 = full, detents settle it to 0)
    private double collarAngle;      // accumulated collar phase
    private float seat;              // 0 deploy → 1 folded seat
    private float plate;             // 0..1 shutter plate visibility
    private float thread;            // 0..1 tether opacity / reticle
    private float muzzle;            // 1→0 muzzle/core flare after the blast
    private float collapse;          // 0..1 whole-machine collapse
    private float heat;              // 0..1 scar glow (cools during close)

    private boolean fired, landed, shut;

    DynamaxCannonFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        breach = source;

        openEnd  = beat(OPEN_N);
        aimAt    = openEnd;
        // Each later boundary is held a minimum span past the previous one, so very short casts
        // still get at least 4 AIM ticks, 8 FIRE ticks and 6 COLLAPSE ticks. The phases can
        // therefore run past the scaled beats.
        aimEnd   = Math.max(aimAt + 4, beat(AIM_N));
        fireAt   = aimEnd;
        fireEnd  = Math.max(fireAt + 8, beat(FIRE_N));
        // closeEnd may exceed duration when duration is short, because the fireEnd + 6 floor wins.
        closeEnd = Math.max(fireEnd + 6, duration - beat(CLOSE_TAIL_N));

        // Three collar clicks spread across the lock range.
        int lock = Math.max(3, aimEnd - aimAt);
        // Detents are offsets from aimAt, compared with age - aimAt. lock is floored at 3 so the
        // three clicks land on distinct ticks. For example, lock 8 gives 3, 5 and 7.
        detents = new int[]{ Math.round(lock * 0.35f), Math.round(lock * 0.62f), Math.round(lock * 0.88f) };
    }

    /** One nominal beat at this cast's duration. */
    private int beat(int nominal) {
        // Rescales a beat of the nominal 58-tick shell to this cast's duration and never returns
        // less than 1. For example, with duration 29, beat(18) = round(9.0) = 9 and beat(26) = 13.
        // The float division keeps the product from truncating before the rounding.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    // ── derived geometry (recomputed on every call, never cached) ──

    /** Estimated user height above the floor. */
    private double userHeight() { return Math.max(1.2, source.y - floorY + 0.4); }

    private Vec3 chest() {
        // The drop is capped so the chest never sinks below floorY + 0.6. The 0.15 minimum below
        // always lowers it a little, even for a user standing at the floor.
        double drop = Math.min(userHeight() * 0.34, source.y - (floorY + 0.6));
        return source.add(dir.scale(userHeight() * 0.06)).subtract(0, Math.max(0.15, drop), 0);
    }

    /** Lane/bore radius — the one size number (grows with the wielder). */
    private float bore() { return (float) Math.max(1.4, userHeight() * 0.72) * scale; }

    private float coreRadius() { return bore() * 0.34f; }

    private Vec3 across() {
        Vec3 a = new Vec3(-dir.z, 0, dir.x);
        // This falls back to +X when aiming straight up or down, where the horizontal
        // perpendicular is degenerate.
        return a.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : a.normalize();
    }

    /** Far end of the lane: overshoot past the mark, clipped to the floor (never through it). */
    private Vec3 far() {
        double fwd = OVERSHOOT;
        // This only applies when aiming downward. It solves impactPoint.y + dir.y * fwd = floorY +
        // 0.5 for fwd, which shortens the lane so it ends half a block above the floor.
        if (dir.y < -1.0e-4) fwd = Math.min(fwd, (floorY + 0.5 - impactPoint.y) / dir.y);
        // The 2.0 floor keeps the lane extending past the mark even when the impact point already
        // sits at or below the clip height.
        return impactPoint.add(dir.scale(Math.max(2.0, fwd)));
    }

    /** Lowest lane height: just over one bore above the floor. */
    private double laneY() { return floorY + bore() * 1.15; }
    /**
     * Both lane ends are lifted to laneY so the cylinder never dips into the floor.
     */
    private Vec3 laneFrom() { return new Vec3(breach.x, Math.max(breach.y, laneY()), breach.z); }
    private Vec3 laneTo()   { Vec3 f = far(); return new Vec3(f.x, Math.max(f.y, laneY()), f.z); }

    /** Lane brightness envelope during FIRE (ignites over two ticks, then holds). */
    private float beamAlpha(float t) {
        if (dying || !fired || collapse >= 0.999f) return 0f;
        // The value reaches 1 two ticks after fireAt. It is 0 before firing and once the collapse
        // has finished.
        return Math.min(1f, (t - fireAt) / 2f);
    }

    // ── host tick ──

    @Override
    protected void onTick() {
        // floorY only ever moves down, so the scar and lane keep the lowest floor the target has
        // touched.
        floorY = Math.min(floorY, targetBox.minY);
        muzzle *= 0.86f;
        breach = chest();
        // The collar idles at 0.05 rad per tick plus up to 0.28 extra while spinning. renderCollar
        // repeats this rate for the partial tick.
        collarAngle += 0.05 + collarSpin * 0.28;

        if (age <= openEnd) {
            // OPEN: the machine fuses at your stand — glow telegraph, motes drawn inward, soot.
            float t = clamp01(age / (float) openEnd);
            // Smoothstep easing gives zero slope at both ends of the opening.
            shutters = t * t * (3 - 2 * t);
            collar = t;
            plate = t;
            braceSelf(0.5f + t * 0.4f);

            // This runs once, on the first tick of the cast.
            if (age == 1) {
                channelSelf(26f);
                sound(breach, SoundEvents.BONE_BLOCK_BREAK, 0.9f, 0.4f);          // seam latches
                sound(breach, SoundEvents.WARDEN_HEARTBEAT, 0.8f, 0.4f);          // spool
                sound(breach, SoundEvents.BEACON_DEACTIVATE, 0.6f, 0.45f);// the lens waking cold
            }
            if (age % 3 == 0) sound(breach, SoundEvents.BONE_BLOCK_HIT, 0.5f, 0.5f + t * 0.6f); // servo cycle
            if (age % 5 == 0) sound(breach, SoundEvents.NOTE_BLOCK_BASS.value(), 0.5f, 0.5f + t * 0.4f); // rising spool whine

            // motes DRAWN INWARD to the bore
            for (int i = 0; i < 3; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = aroundAim(ang);
                Vec3 pos = breach.add(out.scale(coreRadius() * (1.0 + rnd.nextDouble() * 0.5)));
                mote(pos, out.scale(-0.05).add(dir.scale(0.02)), 10 + rnd.nextInt(6),
                        0.06f * scale, VIOLET, VIOLET_DEEP, 0f, 0.96f);
            }
            // soot seeping from the seam cracks before the first shot
            if (age % 4 == 0) {
                puff(breach.add(jitter(0.3)), dir.scale(0.02).add(0, 0.02, 0), 22 + rnd.nextInt(10),
                        0.26f, 0.03f, SCAR_BLACK, 0.22f * t);
            }
            traumaNear(0.05f + 0.07f * t, 30);

        } else if (age < fireAt) {
            // AIM: fused, locked, traversing — the tether forms, detent gear clicks.
            shutters = 1f;
            collar = 1f;
            plate = 1f;
            braceSelf(0.9f);
            int since = age - aimAt;
            float lockF = clamp01(since / (float) Math.max(1, aimEnd - aimAt));
            // Quadratic easing makes the spin fall slowly at first and reach 0 when since equals
            // the lock range.
            collarSpin = 1f - lockF * lockF;            // lock the rotation with eased decel
            // The tether reaches full opacity in 5 ticks.
            thread = Math.min(1f, thread + 0.24f);

            for (int i = 0; i < detents.length; i++) {
                if (since == detents[i]) {
                    sound(breach, SoundEvents.NETHERITE_BLOCK_PLACE, 0.75f, 0.55f + i * 0.16f); // gear detent
                    sound(breach, SoundEvents.CHAIN_HIT, 0.6f, 0.6f);
                }
            }
            if (since == 1) {
                sound(breach, SoundEvents.PISTON_EXTEND, 0.7f, 0.4f);   // muzzle seal pops
                sound(impactPoint, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 0.45f); // target claimed
            }
            // charge motes racing down the aimed line — the lane arms
            for (int i = 0; i < 2; i++) {
                double u = rnd.nextDouble();
                Vec3 m = breach.lerp(impactPoint, u).add(jitter(0.06));
                mote(m, dir.scale(0.25), 6, 0.035f * scale, VIOLET_PALE, VIOLET, 0f, 0.97f);
            }

        } else if (age <= fireEnd) {
            // FIRE: discharge, floor scar, lethal blow on arrival, sustained lane detail.
            if (!fired) {
                fired = true;
                muzzle = 1f;
                heat = 1f;                  // floor scar starts burning hot
                collarSpin = 0f;
                thrustSelf(0f);            // the cannon hard-stops
                sound(breach, SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 0.4f);
                sound(breach, SoundEvents.ENDER_DRAGON_SHOOT, 1.0f, 0.4f);
                sound(breach, SoundEvents.CONDUIT_ATTACK_TARGET, 0.8f, 0.5f);
                traumaNear(0.55f, 46);
                // The scar is built from the breach position on this tick, and that position is
                // never updated later.
                burnScar();
            }
            braceSelf(1f);
            pressTarget(1f);

            // The lethal blow lands two ticks after the discharge.
            if (!landed && age >= fireAt + 2) {
                landed = true;
                strikeTarget(1.7f, React.KNOCKDOWN);
                traumaNear(0.95f, 50);
                sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.95f, 0.72f);
                sound(impactPoint, SoundEvents.ANVIL_LAND, 0.85f, 0.35f);       // the weight hits
                sound(impactPoint, SoundEvents.NETHERITE_BLOCK_BREAK, 0.8f, 0.4f);
                for (int i = 0; i < 40; i++) {      // radial debris burst around the impact
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                    mote(impactPoint.add(dir.scale(rnd.nextDouble() * 4)), out.scale(0.26 + rnd.nextDouble() * 0.4)
                            .add(dir.scale(0.16)), 18 + rnd.nextInt(12), 0.09f * scale,
                            rnd.nextInt(4) == 0 ? BONE : VIOLET_PALE, VIOLET, 0.015f, 0.95f);
                }
                for (int i = 0; i < 10; i++) {      // smoke crown rising over the impact
                    puff(impactPoint.add(dir.scale(rnd.nextDouble() * 4)).add(jitter(0.8)),
                            jitter(0.04).add(0, 0.045, 0), 28 + rnd.nextInt(12), 0.5f, 0.06f, SCAR_BLACK, 0.32f);
                }
            }
            // periodic ticks at the target and along the lane
            if (age % 3 == 0) sound(impactPoint, SoundEvents.LAVA_POP, 0.45f,
                    0.5f + rnd.nextFloat() * 0.3f);                // corrosion eats at the target
            if (age % 4 == 0) sound(breach.add(dir.scale(surfaceDist * 0.5)),
                    SoundEvents.NOTE_BLOCK_BIT.value(), 0.35f, 0.5f);

            // saturated lane detail: forward motes along the lane
            for (int i = 0; i < 3; i++) {
                double u = rnd.nextDouble();
                Vec3 base = laneFrom().lerp(laneTo(), u);
                Vec3 side = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(bore() * 0.9);
                Vec3 pos = base.add(side);
                mote(pos, dir.scale(0.45).add(side.normalize().scale(0.06)), 9 + rnd.nextInt(5),
                        0.08f * scale, rnd.nextInt(4) == 0 ? BONE : VIOLET_PALE, VIOLET, 0.004f, 0.97f);
            }
            // scar stays hot: violet embers rising off it
            if (age % 2 == 0 && !scar.isEmpty()) {
                Scar s = scar.get(rnd.nextInt(scar.size()));
                Vec3 base = s.a.lerp(s.b, rnd.nextDouble());
                mote(base.add(s.side.scale((rnd.nextDouble() - 0.5) * s.half * 1.6)).add(0, 0.05, 0),
                        new Vec3(0, 0.07 + rnd.nextDouble() * 0.05, 0).add(jitter(0.02)),
                        16 + rnd.nextInt(8), 0.05f * scale, VIOLET, VIOLET_DEEP, -0.002f, 0.96f);
            }

        } else {
            // COLLAPSE: the breach closing, the machine folding down to its seat.
            if (!shut) {
                shut = true;
                muzzle = 1f;
                collarSpin = 0f;
                sound(breach, SoundEvents.IRON_DOOR_CLOSE, 1.0f, 0.4f);
                sound(breach, SoundEvents.NETHERITE_BLOCK_PLACE, 0.9f, 0.4f);
                sound(breach, SoundEvents.PISTON_CONTRACT, 0.8f, 0.45f); // hot servos folding
                sound(breach, SoundEvents.BONE_BLOCK_BREAK, 0.7f, 0.45f); // seam vents
                traumaNear(0.22f, 30);
                recoilSelf(0.7f, 1.0f);
            }
            // The whole machine collapses in 6 ticks and the shutters close in 5. The plates fade
            // only after the shutters reach 0, taking about 8 ticks at 0.14 per tick.
            collapse = Math.min(1f, collapse + 1f / COLLAPSE_TICKS);
            shutters = Math.max(0f, shutters - (1f / SHUT_TICKS));
            seat = Math.min(1f, seat + 0.2f);
            if (shutters <= 0f) plate = Math.max(0f, plate - 0.14f);   // plates fade once the shutters are shut
            collar = plate;
            thread = 0f;
            // Heat cools over the close span, never faster than 6 ticks. For example, a close span
            // of 12 ticks cools by 1/12 per tick.
            heat = Math.max(0f, heat - (1f / Math.max(6, closeEnd - fireEnd)));

            if (age == fireEnd + 5) {
                sound(breach, SoundEvents.NETHERITE_BLOCK_PLACE, 0.8f, 0.6f);
                sound(breach, SoundEvents.CHAIN_HIT, 0.7f, 0.45f);   // chest folds to seat
                traumaNear(0.12f, 24);
            }
            // scar venting steam while it cools
            if (age % 4 == 0 && !scar.isEmpty()) {
                Scar s = scar.get(rnd.nextInt(scar.size()));
                Vec3 p = s.a.lerp(s.b, rnd.nextDouble());
                puff(p.add(0, 0.12, 0), new Vec3(0, 0.035, 0).add(jitter(0.015)),
                        30 + rnd.nextInt(12), 0.34f, 0.045f, SCAR_BLACK, 0.26f);
            }
            if (age % 6 == 0) sound(impactPoint, SoundEvents.STONE_BREAK, 0.4f, 0.5f); // ground settling
        }
    }

    /** Burn the floor scar when the lane fires. */
    private void burnScar() {
        Vec3 a = new Vec3(breach.x, floorY + 0.03, breach.z);
        Vec3 f = far();
        Vec3 b = new Vec3(f.x, floorY + 0.03, f.z);
        Vec3 run = b.subtract(a);
        // Plates are skipped when the breach and far end nearly coincide horizontally, because
        // normalize would produce NaN.
        if (run.lengthSqr() < 1.0e-4) return;
        Vec3 side = new Vec3(-run.z, 0, run.x).normalize();
        for (int i = 0; i < SCAR_STEPS; i++) {
            double u0 = i / (double) SCAR_STEPS;
            double u1 = (i + 1) / (double) SCAR_STEPS;
            Scar s = new Scar();
            s.a = a.add(run.scale(u0));
            s.b = a.add(run.scale(u1));
            s.side = side;
            // The half-width wobbles between 0.09 and 0.23 of the bore along the run.
            double wob = 0.16 + 0.07 * Math.sin(u0 * 11);   // ragged char edges
            s.half = bore() * wob;
            s.lip = 0.1 + rnd.nextDouble() * 0.1;
            scar.add(s);
        }
        sound(a, SoundEvents.TUFF_BREAK, 0.8f, 0.6f);
    }

    // ── core rendering ──

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dying) return;
        renderShutterEdges(buffer, cam, camLeft, camUp, t);
        renderCollar(buffer, cam, t);
        renderCoreLip(buffer, cam, camLeft, camUp, t);
        renderThread(buffer, cam, camLeft, camUp, t);
        renderBeam(buffer, cam, camLeft, camUp, t);
        renderScarGlow(buffer, cam, camLeft, camUp, t);
    }

    /** The lit edges of the two shutter plates. */
    private void renderShutterEdges(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (plate <= 0.02f) return;
        for (int side = -1; side <= 1; side += 2) {
            Vec3[] edge = shutterEdge(side, shutters);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, edge,
                    0.1f * scale, 0.04f * scale, VIOLET, VIOLET_PALE, 0.85f * plate * fade,
                    0.45f * plate * fade);
        }
    }

    /** Collar + spokes: intact crown tracking the chest, folded seat under collapse. */
    private void renderCollar(VertexConsumer buffer, Vec3 cam, float t) {
        if (collar <= 0.02f) return;
        float r = coreRadius() * 1.35f;
        // The angle is extrapolated by the partial tick (t - age) at the same per-tick rate used
        // in onTick, so the spin stays smooth between ticks.
        double spin = collarAngle + (t - age) * (0.05 + collarSpin * 0.28);   // lock-spin between frames
        for (int i = 0; i < RIBS; i++) {
            double ang = spin + (Math.PI * 2 / RIBS) * i;
            Vec3 out = aroundAim(ang);
            Vec3 rootC = breach.add(out.scale(r)).add(dir.scale(coreRadius() * 0.25));
            Vec3 tip = breach.add(out.scale(r * (1.42 - 0.34 * seat)))
                    .add(dir.scale(coreRadius() * (0.7 - 0.64 * seat)));
            FxGeometry.shard(buffer, cam, rootC, tip, coreRadius() * 0.13f,
                    BONE_DARK, BONE, 0.85f * collar * fade);
        }
        // the collar band riding between the spokes
        FxGeometry.cylinder(buffer, cam, breach.add(dir.scale(coreRadius() * 0.10)),
                breach.add(dir.scale(coreRadius() * (0.34))), r * 1.04f, r * 1.04f, 18,
                BONE_DARK, BONE, 0.55f * collar * fade, 0.3f * collar * fade);
    }

    /** Core lip + ring + muzzle bloom when the shutters open. */
    private void renderCoreLip(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (shutters <= 0.02f && muzzle <= 0.03f) return;
        // The lip stays lit after the shutters close while the muzzle flare is still fading.
        float open = Math.max(shutters, muzzle);
        // the lip of light ringing the bore
        FxGeometry.sphereBand(buffer, cam, breach, dir, coreRadius() * 1.08f,
                -HALF_PI, HALF_PI, 2, 14, VIOLET_DEEP, VIOLET, 0.5f * open * fade, 0.22f * open * fade);
        // camera-facing ring around the bore
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, breach, coreRadius() * 1.16f,
                0.09f * scale, VIOLET_PALE, 0.7f * open * fade, 22);
        if (muzzle > 0.04f) {
            FxGeometry.disc(buffer, cam, breach.add(dir.scale(bore() * 0.25)), dir,
                    bore() * (1.4f + muzzle * 1.2f), 20, BONE, VIOLET, 0.7f * muzzle * fade, 0f);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, breach, bore() * (1.1f + (1f - muzzle) * 2.4f),
                    bore() * 0.14f, VIOLET_PALE, 0.55f * muzzle * fade, 28);
        }
    }

    /** AIM tether + reticle at the lock point. */
    private void renderThread(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The tether disappears at the discharge, once the lane takes over.
        if (thread <= 0.03f || fired) return;
        FxGeometry.segment(buffer, cam, camLeft, camUp, breach, impactPoint,
                0.05f * scale, VIOLET_PALE, 0.75f * thread * fade);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
                (float) (targetBox.getSize() * 0.32), 0.05f * scale, VIOLET, 0.7f * thread * fade, 16);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
                (float) (targetBox.getSize() * 0.16), 0.04f * scale, VIOLET_PALE, 0.6f * thread * fade, 12);
    }

    /** The saturated lane: shell + core cylinders, ladder, flash at the far end. */
    private void renderBeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float env = beamAlpha(t);
        if (env <= 0.02f) return;
        Vec3 a = laneFrom();
        Vec3 b = laneTo();
        Vec3 run = b.subtract(a);
        // This skips lanes shorter than 0.2 blocks, where normalize is unstable.
        if (run.lengthSqr() < 0.04) return;
        Vec3 unit = run.normalize();
        double len = run.length();
        float r = bore();
        float pulse = 0.92f + 0.08f * (float) Math.sin(t * 0.8);   // flutter
        float k = 1f - collapse;                                    // close thins it to nothing

        // shell (soft heat envelope) — violet whitens to bone as collapse approaches
        float wire = 0.06f * scale;
        int shellHot = FxGeometry.lerpColor(VIOLET, BONE, collapse);
        int coreHot = FxGeometry.lerpColor(VIOLET_PALE, BONE, collapse);
        float shW = r * 1.5f * pulse * k;
        float shM = r * 1.3f * k;
        FxGeometry.cylinder(buffer, cam, a, b, shW, shM, BORE_SIDES, VIOLET_DEEP, shellHot,
                0.22f * env * fade, 0.09f * env * fade);
        // saturated core (floored so the core never collapses to a sliver)
        float coW = Math.max(r * 0.95f * pulse * k, wire);
        float coM = Math.max(r * 0.82f * k, wire);
        FxGeometry.cylinder(buffer, cam, a, b, coW, coM, BORE_SIDES, shellHot, coreHot,
                0.48f * env * fade, 0.22f * env * fade);

        // The ladder and far-end flash stop once the collapse is nearly complete, because their
        // radius tends to 0.
        if (k > 0.05f) {
            // LADDER: twin rails spiralling down the shell
            ladder(buffer, cam, camLeft, camUp, a, unit, len, r * 0.62f * k, t * 0.16f, env * k);
            // flash at the far end
            FxGeometry.disc(buffer, cam, b, unit, r * 1.7f * k, 18, BONE, VIOLET, 0.45f * env * fade, 0f);
        }
        // ring at the impact point
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, r * 1.5f * k, r * 0.16f * k,
                VIOLET_PALE, 0.45f * env * fade, 30);
    }

    /** Ladder rails + rungs winding around the lane. */
    private void ladder(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 a, Vec3 unit,
                        double len, float rad, float twist, float env) {
        Vec3[] s1 = new Vec3[LADDER_STEPS + 1];
        Vec3[] s2 = new Vec3[LADDER_STEPS + 1];
        for (int i = 0; i <= LADDER_STEPS; i++) {
            double u = i / (double) LADDER_STEPS;
            double ang = twist + u * LADDER_TURNS * Math.PI * 2;
            Vec3 base = a.add(unit.scale(len * u));
            s1[i] = base.add(aroundAim(ang).scale(rad));
            s2[i] = base.add(aroundAim(ang + Math.PI).scale(rad));
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, s1, rad * 0.34f, rad * 0.2f,
                BONE, VIOLET_PALE, 0.75f * env * fade, 0.28f * env * fade);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, s2, rad * 0.34f, rad * 0.2f,
                BONE, VIOLET_PALE, 0.75f * env * fade, 0.28f * env * fade);
        for (int i = 0; i < LADDER_RUNGS; i++) {
            // Rungs sit at the midpoints of 14 equal slices. For example, i = 0 maps to step
            // round(1.21) = 1. The range check is a guard, because the result always lies between
            // 1 and 33.
            int step = (int) Math.round(((i + 0.5) / LADDER_RUNGS) * LADDER_STEPS);
            if (step < 0 || step > LADDER_STEPS) continue;
            FxGeometry.cylinder(buffer, cam, s1[step], s2[step], rad * 0.16f, rad * 0.16f, 6,
                    BONE, BONE, 0.6f * env * fade, 0.6f * env * fade);
        }
    }

    /** Floor scar: seared edges underlit with violet heat, burning bright on fire, cooling after. */
    private void renderScarGlow(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (scar.isEmpty() || heat <= 0.03f) return;
        int hot = FxGeometry.lerpColor(VIOLET_DEEP, VIOLET_PALE, heat);
        for (Scar s : scar) {
            for (int side = -1; side <= 1; side += 2) {
                Vec3 inA = s.a.add(s.side.scale(s.half * side));
                Vec3 inB = s.b.add(s.side.scale(s.half * side));
                // The outer edge lies 0.9 half-width further out and is raised by the lip. It is
                // drawn at zero alpha, so the glow fades toward the rim.
                Vec3 outA = inA.add(s.side.scale(s.half * 0.9 * side)).add(0, s.lip, 0);
                Vec3 outB = inB.add(s.side.scale(s.half * 0.9 * side)).add(0, s.lip, 0);
                // heated inner edge fading out toward the raised lip
                FxGeometry.quadShaded(buffer, cam,
                        inA.x, inA.y + 0.02, inA.z, hot, 0.6f * heat * fade,
                        inB.x, inB.y + 0.02, inB.z, hot, 0.6f * heat * fade,
                        outB.x, outB.y, outB.z, VIOLET, 0f,
                        outA.x, outA.y, outA.z, VIOLET, 0f);
            }
        }
    }

    /** Edge polyline of the shutter plate on one side ({@code -1} or {@code 1}) at opening amount {@code open}. */
    private Vec3[] shutterEdge(int side, float open) {
        Vec3 rad = across().scale(side);
        Vec3 along = dir;
        Vec3 hinge = breach.subtract(along.scale(coreRadius() * 0.35));
        final int SEG = SHUTTER_SEGS;
        // At full opening the swing is 1.15 rad. Each segment angle grows linearly toward the
        // plate tip.
        double swing = open * 1.15;
        Vec3[] pts = new Vec3[SEG + 1];
        for (int s = 0; s <= SEG; s++) {
            double w = s / (double) SEG;
            double ang = swing * w;
            // The lift arches the edge upward near the hinge and drops it by 0.35 core radius at
            // the tip.
            double lift = Math.cos(w * Math.PI * 0.5 + 0.2) * coreRadius() * 0.5;
            pts[s] = hinge
                    .add(rad.scale(Math.sin(ang) * coreRadius() * 2.0 * w + coreRadius() * 0.7 * w))
                    .add(along.scale(Math.cos(ang) * coreRadius() * 0.9 * w))
                    .add(0, lift * (1 - w) - coreRadius() * 0.35 * w, 0);
        }
        return pts;
    }

    // ── dark pass ──

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dying) return;
        // OPEN bore: a dark hollow
        float open = shutters;
        if (open > 0.02f) {
            FxGeometry.sphereBand(fog, cam, breach, dir, coreRadius(), -HALF_PI, HALF_PI, 2, 14,
                    CORE_BLACK, CORE_BLACK, 0.95f * open * fade, 0.88f * open * fade);
            FxGeometry.disc(fog, cam, breach.add(dir.scale(coreRadius() * 0.55)), dir,
                    coreRadius() * 0.92f, 16, CORE_BLACK, CORE_BLACK, 0.96f * open * fade, 0.9f * open * fade);
        }
        // shutter plate faces (retract with the shutters)
        if (plate > 0.02f) {
            for (int side = -1; side <= 1; side += 2) {
                Vec3[] edge = shutterEdge(side, shutters);
                Vec3 back = dir.scale(-coreRadius() * 0.55);
                for (int s = 0; s < SHUTTER_SEGS; s++) {
                    Vec3 a0 = edge[s], a1 = edge[s + 1];
                    FxGeometry.quadShaded(fog, cam,
                            a0.x, a0.y, a0.z, BONE, 0.92f * plate * fade,
                            a1.x, a1.y, a1.z, BONE, 0.92f * plate * fade,
                            a1.x + back.x, a1.y + back.y, a1.z + back.z, BONE_DARK, 0.88f * plate * fade,
                            a0.x + back.x, a0.y + back.y, a0.z + back.z, BONE_DARK, 0.88f * plate * fade);
                }
            }
        }
        // floor scar: charred slab
        if (scar.isEmpty() || heat <= 0.02f) return;
        for (Scar s : scar) {
            Vec3 outA = s.a.add(s.side.scale(s.half * 0.85));
            Vec3 outB = s.b.add(s.side.scale(s.half * 0.85));
            Vec3 inA = s.a.subtract(s.side.scale(s.half * 0.85));
            Vec3 inB = s.b.subtract(s.side.scale(s.half * 0.85));
            FxGeometry.quadFace(fog, cam,
                    outA.x, outA.y, outA.z, outB.x, outB.y, outB.z,
                    inB.x, inB.y, inB.z, inA.x, inA.y, inA.z,
                    SCAR_BLACK, 0.92f * Math.min(1f, heat * 2f) * fade);
        }
    }
}
