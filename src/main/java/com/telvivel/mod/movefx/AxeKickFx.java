package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Axe kick: the heel rises in front of the user to overhead, drops onto the
 * impact point and splits the ground along the aim line. Rock slabs heave up
 * along the seam, chips fly and settle, and the seam glows and cools. On a
 * miss the ground still splits and the user falls with the kick.
 */
final class AxeKickFx extends AbstractMoveFx {

    // ---- palette --------------------------------------------------------
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFFFF3E0;
    private static final int ORANGE = 0xFFFF9A2E;
    private static final int DEEP_ORANGE = 0xFFD2530A;
    private static final int SEAM_HOT = 0xFFFF6A14;
    private static final int SEAM_DARK = 0xFF15110E;
    private static final int ROCK = 0xFF7A6A55;
    private static final int ROCK_DARK = 0xFF2E2822;
    private static final int DUST = 0xFF6E5E4A;

    // ---- timeline (52-tick nominal) -------------------------------------
    private static final int NOMINAL = 52;
    private static final int RAISE_END = 14;
    private static final int FALL_END = 26;
    private static final int SPLIT_END = 36;

    // ---- arc geometry ---------------------------------------------------
    private static final double SWING_FROM = -0.30;
    private static final double SWING_TO = 2.30;
    private static final float ROLL_SHARE = 0.42f;

    // ---- heel trail -----------------------------------------------------
    private static final int HEEL_POINTS = 8;

    /**
     * Half-thickness of the crescent (blocks): its two faces sit this far
     * either side of the swing plane.
     */
    private static final double BLADE_HALF_THICK = 0.11;

    private static final int BLADE_SEGS = 14;


    // ---- the fissure ----------------------------------------------------
    private static final int SEAM_PANELS = 6;
    private static final float SEAM_OPEN_TICKS = 7f;

    /** Lip slabs: pushed up and broken in the first instant of the split. */
    private static final int LIP_SLABS = 8;

    private static final int CURTAIN_PANELS = 6;
    private static final float CURTAIN_LIFE = 26f;

    /** Cap on live stone chips. */
    private static final int CHIP_MAX = 22;

    private static final class Slab {

        Vec3 at;
        double yaw;
        double lean;
        float hx;
        float hy;
        float hz;
        long seed;
    }

    private static final class Chip {

        Vec3 pos;
        Vec3 vel;
        double yaw;
        double spin;
        float size;
        long seed;
        boolean settled;
    }

    private final Entity user;
    /** The heel's recent positions — newest at the head. */
    private final Deque<Vec3> heelTrail = new ArrayDeque<>();
    private final List<Slab> lips = new ArrayList<>();
    private final List<Chip> chips = new ArrayList<>();
    private final double groundY;

    /** Beat marks rescaled to the instance duration. */
    private final int raiseEnd;

    private final int fallEnd;
    private final int splitEnd;
    private final long seamSeed = rnd.nextLong();
    /** Fissure detail randomness, seeded once so every frame draws the same cracks. */
    private final double[] fissure = new double[8];
    private float edge;
    /** Crescent opacity — the hot crescent swept behind the heel. */
    private float blade;
    /** Split shockwave strength, decaying each tick. */
    private float shock;
    private boolean fell;
    private boolean split;
    private boolean crashed;
    private int splitTick = -1;
    /** Gate for once-per-tick chip physics driven from rendering. */
    private int lastAdvanced = -1;
    /** Where the axe lands — the impact point, or the embed point on a whiff. */
    private Vec3 splitAt;

    /** The split's flat lane direction (the heel's approach, Y-free), normalized. */
    private Vec3 lane = new Vec3(1, 0, 0);

    /** The heel's overhead position, latched when the drop begins. */
    private Vec3 overhead;

    AxeKickFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale,
            int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.groundY = targetBox.minY;
        this.raiseEnd = beat(RAISE_END);
        // Each later beat is held at least 6 ticks past the one before, so a short duration never
        // collapses the drop or the split to zero length. With duration 10: raiseEnd = 3, fallEnd
        // = max(9, 5) = 9, splitEnd = max(15, 7) = 15.
        this.fallEnd = Math.max(raiseEnd + 6, beat(FALL_END));
        this.splitEnd = Math.max(fallEnd + 6, beat(SPLIT_END));
        // Seeded from seamSeed so the fork positions are fixed for the instance and the cracks
        // drawn by bolt with seamSeed + i stay the same from frame to frame.
        Random fr = new Random(seamSeed);
        for (int i = 0; i < fissure.length; i++) {
            fissure[i] = fr.nextDouble();
        }
    }

    /** A nominal beat mark rescaled to the per-instance duration. */
    private int beat(int nominal) {
        // Rounds the nominal mark in proportion to duration and never returns below 1, so later
        // divisions by raiseEnd stay safe. With duration 104, beat(14) = 28; with duration 26,
        // beat(14) = 7.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private AABB body() {
        return user == null || user.isRemoved() ? new AABB(source.subtract(0.6, 1.2, 0.6),
                source.add(0.6, 0.4, 0.6)) : drawnBox(user);
    }

    /** The aim line flattened to the ground plane (lane and arc plane both). */
    private Vec3 flatAim() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        return f.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /** Leg length from hip to heel — the radius of the swing. */
    private double legLength() {
        return Math.max(1.0, body().getYsize() * 0.62);
    }

    /** The kicking hip: at the torso, above ground. */
    private Vec3 hip() {
        AABB box = body();
        Vec3 c = box.getCenter();
        return new Vec3(c.x, Math.max(groundY + 0.35, box.minY + box.getYsize() * 0.52), c.z);
    }

    /**
     * The heel's world position at fractional time {@code t}. During the
     * raise it follows a smoothstep-eased arc in the aim plane from
     * {@code SWING_FROM} to {@code SWING_TO}; during the drop it rolls from
     * overhead to an apex above the landing point, then falls onto it.
     */
    private Vec3 heelAt(float t) {
        Vec3 hip = hip();
        Vec3 fwd = flatAim();
        double leg = legLength();
        if (t <= raiseEnd) {
            // The clamp keeps k at or above 0 for negative fractional times, which happen when
            // drawCrescent samples back before the start.
            float k = Math.max(0, t / raiseEnd);
            // Smoothstep 3k² − 2k³: the leg starts and ends the raise at rest. At k = 0.5 the
            // swing is exactly halfway between SWING_FROM and SWING_TO.
            k = k * k * (3 - 2 * k);
            double a = SWING_FROM + (SWING_TO - SWING_FROM) * k;
            return onSwing(hip, fwd, a, leg);
        } else {
            // The drop: from overhead over to an apex above the landing point,
            // then an accelerating fall straight down onto it.
            Vec3 top = overhead != null ? overhead : onSwing(hip, fwd, SWING_TO, leg);
            // Before the split the heel tracks the live impact point; after it, the latched
            // splitAt, so the heel lands where the seam opens.
            Vec3 landing = splitAt != null ? splitAt : impactPoint;
            Vec3 apex = new Vec3(landing.x, hip.y + leg * 1.15, landing.z);
            if (t >= fallEnd) {
                return landing;
            }
            float k = (t - raiseEnd) / (float) (fallEnd - raiseEnd);
            // The first ROLL_SHARE (42%) of the drop eases over to the apex, and the rest falls on
            // d², accelerating into the ground.
            if (k < ROLL_SHARE) {
                float r = k / ROLL_SHARE;
                r = r * r * (3 - 2 * r);
                return top.lerp(apex, r);
            }
            float d = (k - ROLL_SHARE) / (1f - ROLL_SHARE);
            // With k = 0.71, d is about 0.5 and the heel has covered only a quarter of the
            // apex-to-landing height.
            return apex.lerp(landing, d * d);
        }
    }

    /** A point on the aim-plane swing at angle {@code a} (lift above hip). */
    private Vec3 onSwing(Vec3 hip, Vec3 fwd, double a, double leg) {
        Vec3 at = hip.add(fwd.scale(Math.cos(a) * leg)).add(0, Math.sin(a) * leg, 0);
        // Keep the heel just above the ground.
        return at.y < groundY + 0.12 ? new Vec3(at.x, groundY + 0.12, at.z) : at;
    }

    /** Current motion direction of the heel (unit). */
    private Vec3 cutDir(float t) {
        // Central difference over ±1 tick; the lower sample is clamped at 0 so the heel is never
        // asked for a negative time. A motionless heel falls back to straight down.
        Vec3 a = heelAt(Math.max(0, t - 1));
        Vec3 b = heelAt(t + 1);
        Vec3 d = b.subtract(a);
        return d.lengthSqr() < 1.0E-6 ? new Vec3(0, -1, 0) : d.normalize();
    }

    // ---- tick -----------------------------------------------------------

    @Override
    protected void onTick() {
        // The shock decays every tick from the start; it is 0 until the split sets it to 1. After
        // 20 ticks it is about 0.04, just above the 0.03 draw cutoff.
        shock *= 0.85f;
        // The crescent and spike stay at full strength for the two-tick impact flash that
        // drawCrescent reads through its stamped flag, then fade.
        if (split && age >= splitTick + 2) {
            blade *= 0.70f;
            edge *= 0.80f;
        }

        AABB box = body();
        Vec3 heel = heelAt(age);
        // Newest first; the trail is capped at HEEL_POINTS, so the ribbon always covers the last 8
        // ticks at most.
        heelTrail.addFirst(heel);
        while (heelTrail.size() > HEEL_POINTS) {
            heelTrail.removeLast();
        }

        if (age <= raiseEnd) {
            // ── The raise: the leg lifts, the body gathers. ──
            edge = age / (float) raiseEnd;
            gatherSelf(0.5f + 0.5f * edge);
            if (age == 1) {
                sound(box.getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 0.55f);
                sound(box.getCenter(), SoundEvents.BREEZE_SHOOT, 0.7f, 0.6f);
                sound(box.getCenter(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.55f, 1.35f);
            }
            if (age % 3 == 0) {
                sound(heel, SoundEvents.BREEZE_SHOOT, 0.35f, 1.2f + edge * 0.6f);
            }
            if (age % 4 == 0) {
                traumaNear(0.06f, 22);
            }

            // Motes trailing back along the rising heel's path.
            Vec3 cut = cutDir(age);
            for (int i = 0; i < 3; i++) {
                mote(heel.add(jitter(0.2 * legLength())),
                        cut.scale(-0.06).add(jitter(0.03)), 8, 0.055f * scale,
                        rnd.nextBoolean() ? WHITE : ORANGE, DEEP_ORANGE, 0.0f, 0.94f);
            }

            // Ground tension: a dust plume around the planted foot.
            Vec3 plant = new Vec3(box.getCenter().x, groundY + 0.05, box.getCenter().z);
            if (age % 2 == 0) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(plant.add(out.scale(box.getXsize() * 0.45)),
                        out.scale(0.035).add(0, 0.02, 0), 16 + rnd.nextInt(8), 0.22f, 0.03f,
                        DUST, 0.26f);
            }
        } else if (age < fallEnd) {
            // ── The drop: the heel comes down. ──
            edge = 1f;
            blade = 1f;
            if (!fell) {
                fell = true;
                // Latched on the first drop tick. heelAt then reads this instead of recomputing
                // the arc top from a hip that may move with the body.
                overhead = heelAt(raiseEnd);
                thrustSelf(0f);
                sound(box.getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 0.8f);
                sound(heel, SoundEvents.PHANTOM_SWOOP, 0.9f, 0.7f);
                sound(heel, SoundEvents.WIND_CHARGE_BURST.value(), 0.7f, 0.9f);
                traumaNear(0.15f, 28);
            }
            if (age % 2 == 0) {
                sound(heel, SoundEvents.BREEZE_SHOOT, 0.55f, 0.7f + rnd.nextFloat() * 0.3f);
            }
            // Sparks streaming back up the heel's path as it drops.
            Vec3 cut = cutDir(age);
            for (int i = 0; i < 4; i++) {
                mote(heel.add(jitter(0.25 * legLength())),
                        cut.scale(-0.12).add(jitter(0.05)), 7, 0.06f * scale,
                        WHITE, PALE, 0.0f, 0.95f);
            }
        } else {
            // ── The axe: the heel lands, the ground opens. ─────────────────
            if (!split) {
                split = true;
                splitTick = age;
                // Latched once: the seam, slabs and heel landing stay put even if impactPoint
                // moves later, until onMissed lays the lane down again.
                this.splitAt = impactPoint;
                this.lane = flatAim();
                shock = 1f;
                stompSelf(0f);
                // The target is struck exactly once, guarded by the split flag.
                strikeTarget(1.6f, React.KNOCKDOWN);
                traumaNear(0.85f, 38);

                Vec3 at = new Vec3(splitAt.x, groundY + 0.05, splitAt.z);
                sound(splitAt, SoundEvents.MACE_SMASH_GROUND, 1f, 0.55f);
                sound(splitAt, SoundEvents.PLAYER_ATTACK_STRONG, 1f, 0.6f);
                sound(at, SoundEvents.STONE_BREAK, 1.0f, 0.4f);
                sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 1.2f);

                tearLane(at);

                // The detonation: mote bursts flying along the lane and up.
                for (int i = 0; i < 34; i++) {
                    Vec3 out = lane.scale(rnd.nextBoolean() ? 1 : -1)
                            .scale(0.6 + rnd.nextDouble() * 0.5)
                            .add(0, 0.5 + rnd.nextDouble() * 0.5, 0)
                            .add(jitter(0.25)).normalize();
                    mote(splitAt.add(jitter(0.3)), out.scale(0.26 + rnd.nextDouble() * 0.4),
                            16 + rnd.nextInt(12), 0.085f * scale,
                            rnd.nextInt(3) == 0 ? WHITE : ORANGE, DEEP_ORANGE, 0.03f, 0.95f);
                }
                // The rubble: chips flung out of the fissure.
                for (int i = 0; i < 16; i++) {
                    chip(at);
                }

                // A whiff known at landing crashes here. A miss found later is handled in
                // onMissed, and the crashed flag keeps the fall from playing twice.
                if (missed) {
                    crash(box);
                }
                // Returning keeps the landing tick free of the follow-up dust and embers.
                return;
            }
            // Kept as a guard: the code after it dereferences splitAt.
            if (splitAt == null) {
                return;
            }
            // Dust along the crack while it opens, then embers rising from the seam.
            if (age <= splitEnd && age % 2 == 0) {
                Vec3 along = lane.scale((rnd.nextDouble() - 0.5) * seamReach() * 2);
                puff(new Vec3(splitAt.x, groundY + 0.12, splitAt.z).add(along)
                                .add(jitter(0.25)),
                        new Vec3(0, 0.06, 0).add(jitter(0.03)), 26 + rnd.nextInt(12),
                        0.38f, 0.055f, DUST, 0.34f);
            }
            if (age > splitEnd && age % 3 == 0) {
                Vec3 along = lane.scale((rnd.nextDouble() - 0.5) * seamReach() * 1.6);
                mote(new Vec3(splitAt.x, groundY + 0.10, splitAt.z).add(along),
                        new Vec3(0, 0.05, 0).add(jitter(0.02)), 16 + rnd.nextInt(8),
                        0.05f * scale, DEEP_ORANGE, SEAM_HOT, -0.002f, 0.96f);
            }
            if (age % 7 == 0) {
                sound(splitAt, SoundEvents.GRAVEL_BREAK, 0.45f, 0.5f + rnd.nextFloat() * 0.25f);
            }
        }
    }

    /** Scaled length of the fissure (blocks), both sides of the impact. */
    private float seamReach() {
        // At least 1.6 blocks each side, or else 1.5 times the larger of the target and user box
        // sizes.
        return (float) Math.max(1.6, Math.max(targetBox.getSize(), body().getSize()) * 1.5);
    }

    /** Break the ground: slabs up along the lane, staggered both ways. */
    private void tearLane(Vec3 at) {
        Vec3 across = new Vec3(-lane.z, 0, lane.x);
        float reach = seamReach();
        for (int i = 0; i < 8; i++) {
            // i / 2 picks the pair and i % 2 the direction along the lane, so slabs come in
            // mirrored pairs that alternate sides of the seam. The pairs sit at 0.18, 0.39, 0.60
            // and 0.81 of the reach.
            int side = (i / 2) % 2 == 0 ? 1 : -1;
            int mirror = i % 2 == 0 ? 1 : -1;
            double along = reach * (0.18 + (i / 2) * 0.21);
            Slab s = new Slab();
            s.at = at.add(lane.scale(along * mirror)).add(across.scale(0.22 * side));
            // Slightly randomised yaw so the slabs never line up.
            s.yaw = Math.atan2(lane.z, lane.x) + (rnd.nextDouble() - 0.5) * 0.4;
            // The lean tips each slab away from the seam on its own side.
            s.lean = side * (0.25 + rnd.nextDouble() * 0.35);
            s.hx = (float) (0.26 + rnd.nextDouble() * 0.20);
            s.hy = (float) (0.10 + rnd.nextDouble() * 0.12);
            s.hz = (float) (0.18 + rnd.nextDouble() * 0.14);
            s.seed = rnd.nextLong();
            lips.add(s);
        }
    }

    /** Spawn one stone chip from the fissure, flung sideways and up. */
    private void chip(Vec3 at) {
        // Spawns beyond CHIP_MAX are dropped silently. Clearing the list is the only way to make
        // room, because settled chips stay in it.
        if (chips.size() >= CHIP_MAX) {
            return;
        }
        Vec3 across = new Vec3(-lane.z, 0, lane.x);
        Chip c = new Chip();
        c.pos = at.add(lane.scale((rnd.nextDouble() - 0.5) * seamReach()));
        c.vel = across.scale((rnd.nextBoolean() ? 1 : -1) * (0.09 + rnd.nextDouble() * 0.13))
                .add(0, 0.16 + rnd.nextDouble() * 0.14, 0);
        c.size = (float) (0.09 + rnd.nextDouble() * 0.09);
        c.yaw = rnd.nextDouble() * Math.PI * 2;
        c.spin = (rnd.nextDouble() - 0.5) * 0.30;
        c.seed = rnd.nextLong();
        chips.add(c);
    }

    /** A whiff only: the user falls with the kick. */
    private void crash(AABB box) {
        crashed = true;
        stompSelf(2f);
        swaySelf(2, 6f);
        sound(box.getCenter(), SoundEvents.GENERIC_BIG_FALL, 0.8f, 0.6f);
        sound(box.getCenter(), SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, 0.7f, 0.55f);
        // Dust settling around the fall.
        Vec3 feet = new Vec3(box.getCenter().x, groundY + 0.06, box.getCenter().z);
        for (int i = 0; i < 12; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(feet.add(out.scale(box.getXsize() * 0.55)),
                    out.scale(0.09 + rnd.nextDouble() * 0.06).add(0, 0.05, 0),
                    26 + rnd.nextInt(12), 0.4f, 0.06f, DUST, 0.36f);
        }
    }

    @Override
    protected void onMissed() {
        // Before the split, the landing branch in onTick reads missed itself.
        if (!split) {
            return; // before the split, the miss is handled when the heel lands
        }
        // Re-open the lane at the current impact point, then the user falls
        // unless that already happened.
        this.splitAt = impactPoint;
        this.lane = flatAim();
        // The old slabs and chips are thrown away so the fissure is not drawn twice at two places.
        lips.clear();
        chips.clear();
        Vec3 at = new Vec3(splitAt.x, groundY + 0.05, splitAt.z);
        tearLane(at);
        for (int i = 0; i < 16; i++) {
            chip(at);
        }
        if (!crashed) {
            crash(body());
        }
    }

    // ---- client render --------------------------------------------------

    /** Advance chip physics by one tick: gravity and drag until they settle on the ground. */
    private void advanceChips() {
        for (Chip c : chips) {
            if (c.settled) {
                continue;
            }
            Vec3 p = c.pos;
            Vec3 v = c.vel;
            // The chip rests on its own size above the ground, with a small gap to keep it off the
            // trench surface.
            double groundAt = groundY + c.size + 0.02;
            // A chip only settles while it is falling. A chip spawned at or under that height with
            // upward speed first flies up.
            if (p.y <= groundAt && v.y <= 0) {
                c.pos = new Vec3(p.x, groundAt, p.z);
                c.vel = Vec3.ZERO;
                c.settled = true;
            } else {
                // Gravity is applied before drag, each tick: vy' = (vy − 0.03) × 0.986.
                c.vel = v.add(0, -0.03, 0).scale(0.986);
                c.pos = p.add(c.vel);
                c.yaw += c.spin;
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, float t) {
        // renderCore runs every frame, but physics must step once per tick, so the age gate
        // advances the chips only when age changes.
        if (age != lastAdvanced) {
            lastAdvanced = age;
            advanceChips();
        }
        drawLaneMark(buffer, cam, camLeft, camUp, t);
        drawEdge(buffer, cam, camLeft, camUp, t);
        drawCrescent(buffer, cam, camLeft, camUp, t);
        drawSeamLight(buffer, cam, camLeft, camUp, t);
    }

    /** The lane on the ground telegraphing where the axe will land. */
    private void drawLaneMark(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, float t) {
        // The telegraph stays visible until the heel lands and is drawn at the live impact point,
        // not the latched one.
        if (t > fallEnd || dying) {
            return;
        }
        float k = Math.min(1f, t / (float) Math.max(1, raiseEnd));
        // Grows from half to full seam length over the raise.
        Vec3 g = new Vec3(impactPoint.x, groundY + 0.04, impactPoint.z);
        Vec3 f = flatAim();
        float reach = seamReach() * (0.5f + 0.5f * k);
        FxGeometry.segment(buffer, cam, camLeft, camUp, g.subtract(f.scale(reach)),
                g.add(f.scale(reach)), 0.11f * scale, ORANGE, 0.35f * k * fade);
        FxGeometry.segment(buffer, cam, camLeft, camUp, g.subtract(f.scale(reach * 0.55)),
                g.add(f.scale(reach * 0.55)), 0.05f * scale, WHITE, 0.45f * k * fade);
    }

    /** The glowing spike at the heel, a spark on it, and its trail ribbons. */
    private void drawEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            float t) {
        if (edge <= 0.03f || dying) {
            return;
        }
        float lit = edge * fade;
        Vec3 heel = heelAt(t);
        Vec3 cut = cutDir(t);
        double leg = legLength();
        // The spike along the motion: longer once the crescent is lit.
        FxGeometry.shard(buffer, cam, heel.subtract(cut.scale(leg * 0.16)),
                heel.add(cut.scale(leg * 0.55 * (0.6f + 0.4f * blade))), (float) (leg * 0.11),
                ORANGE, WHITE, 0.85f * lit);
        // The bright core.
        FxGeometry.shard(buffer, cam, heel.subtract(cut.scale(leg * 0.10)),
                heel.add(cut.scale(leg * 0.30)), (float) (leg * 0.05),
                WHITE, WHITE, 0.95f * lit);
        FxGeometry.spark(buffer, cam, camLeft, camUp, heel.x, heel.y, heel.z,
                0.13f * scale, WHITE, ORANGE, 0.8f * lit);

        // Trail ribbons through the heel's recent positions.
        if (heelTrail.size() >= 3) {
            Vec3[] pts = heelTrail.toArray(new Vec3[0]);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (leg * 0.22), 0.02f,
                    WHITE, ORANGE, 0.55f * lit, 0f);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (leg * 0.08), 0.01f,
                    WHITE, PALE, 0.85f * lit, 0f);
        }
    }

    /**
     * The crescent swept behind the heel: two faces either side of the swing
     * plane spanning from an inner hub to an outer rib, sampled back along
     * the heel's path and fading toward the tail, edged by a bright rim.
     */
    private void drawCrescent(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            float t) {
        if (blade <= 0.03f || dying) {
            return;
        }
        Vec3 fwd = flatAim();
        Vec3 across = new Vec3(-fwd.z, 0, fwd.x);
        double leg = legLength();
        // The crescent trails back about 80% of the drop length and at least 2 ticks. With
        // raiseEnd 14 and fallEnd 26 this is 9.6 ticks.
        float lag = Math.max(2f, (fallEnd - raiseEnd) * 0.8f);
        // On the impact flash the crescent opens wider and brighter.
        boolean stamped = split && t >= splitTick && t < splitTick + 2;
        float lit = blade * fade * (stamped ? 1.5f : 1f);
        double outer = leg * (stamped ? 0.75 : 0.55);
        double inner = leg * 0.10;

        Vec3[] rib = new Vec3[BLADE_SEGS + 1];
        Vec3[] hub = new Vec3[BLADE_SEGS + 1];
        for (int i = 0; i <= BLADE_SEGS; i++) {
            // Sample i lies i/14 of the lag behind now. Index 0 is the heel itself, so f runs from
            // 1 at the head to 0 at the tail.
            float ts = t - lag * i / (float) BLADE_SEGS;
            Vec3 h = heelAt(ts);
            Vec3 n = inPlane90(cutDir(ts), fwd);
            hub[i] = h.add(n.scale(inner));
            rib[i] = h.add(n.scale(outer));
        }
        // Both faces are drawn, one at each side of the plane, so the crescent shows from either
        // side.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 off = across.scale(BLADE_HALF_THICK * s);
            for (int i = 0; i < BLADE_SEGS; i++) {
                float f1 = 1f - i / (float) BLADE_SEGS;
                float f0 = 1f - (i + 1) / (float) BLADE_SEGS;
                Vec3 i0 = hub[i + 1].add(off);
                Vec3 o0 = rib[i + 1].add(off);
                Vec3 i1 = hub[i].add(off);
                Vec3 o1 = rib[i].add(off);
                int c0 = FxGeometry.lerpColor(DEEP_ORANGE, WHITE, f0);
                int c1 = FxGeometry.lerpColor(DEEP_ORANGE, WHITE, f1);
                FxGeometry.quadShaded(buffer, cam,
                        i0.x, i0.y, i0.z, c0, 0.1f * f0 * lit,
                        o0.x, o0.y, o0.z, c0, 0.55f * f0 * lit,
                        o1.x, o1.y, o1.z, c1, 0.55f * f1 * lit,
                        i1.x, i1.y, i1.z, c1, 0.1f * f1 * lit);
            }
        }

        // The rim along the outer rib, fading toward the tail.
        float rim = stamped ? 0.1f * scale : 0.06f * scale;
        float rimLit = (stamped ? 1f : 0.55f) * blade * fade;
        for (int i = 0; i < BLADE_SEGS; i++) {
            float f = 1f - i / (float) BLADE_SEGS;
            FxGeometry.segment(buffer, cam, camLeft, camUp, rib[i + 1], rib[i], rim, WHITE,
                    rimLit * f);
        }
    }

    /**
     * The cut direction rotated 90° within the vertical aim plane; straight
     * up when that is degenerate.
     */
    private static Vec3 inPlane90(Vec3 d, Vec3 fwd) {
        // The normal is (−d.y·fwd, along): the cut direction turned 90° in the vertical plane that
        // holds fwd. Any sideways component of d is ignored.
        double along = d.x * fwd.x + d.z * fwd.z;
        Vec3 n = fwd.scale(-d.y).add(0, along, 0);
        return n.lengthSqr() < 1.0E-9 ? new Vec3(0, 1, 0) : n.normalize();
    }

    /** The glowing seam, its forked cracks and the impact shockwave. */
    private void drawSeamLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, float t) {
        if (splitAt == null || splitTick < 0) {
            return;
        }
        // The seam opens linearly over SEAM_OPEN_TICKS. On the split tick itself open is 0, so
        // nothing is drawn yet.
        float open = Math.min(1f, (t - splitTick) / SEAM_OPEN_TICKS);
        if (open <= 0f) {
            return;
        }
        // The heat cools across the rest of the effect, over at least 12 ticks. With duration 52
        // and splitTick 26 it is half gone 13 ticks after the split.
        float heat = Math.max(0f,
                1f - (t - splitTick) / (float) Math.max(12, duration - splitTick));
        Vec3 g = new Vec3(splitAt.x, groundY + 0.05, splitAt.z);
        Vec3 across = new Vec3(-lane.z, 0, lane.x);
        float reach = seamReach() * open;
        int hot = FxGeometry.lerpColor(DEEP_ORANGE, SEAM_HOT, heat);
        // The seam: widest and hottest at the centre, narrowing and fading
        // toward both ends.
        for (int i = 0; i < 6; i++) {
            double d0 = reach * (i / 6.0);
            double d1 = reach * ((i + 1) / 6.0);
            float f0 = 1f - i / 6.0f;
            float f1 = 1f - (i + 1) / 6.0f;
            for (int side = -1; side <= 1; side += 2) {
                Vec3 a = g.add(lane.scale(d0 * side));
                Vec3 b = g.add(lane.scale(d1 * side));
                // The seam width comes from the fall-off plus a 0.04 floor, so the tips keep a
                // sliver instead of closing to a point.
                Vec3 wa = across.scale(0.16 * f0 + 0.04);
                Vec3 wb = across.scale(0.16 * f1 + 0.04);
                FxGeometry.quadShaded(buffer, cam,
                        a.x - wa.x, a.y, a.z - wa.z, hot, 0.65f * f0 * heat * fade,
                        a.x + wa.x, a.y, a.z + wa.z, hot, 0.65f * f0 * heat * fade,
                        b.x + wb.x, b.y, b.z + wb.z, DEEP_ORANGE, 0.45f * f1 * heat * fade,
                        b.x - wb.x, b.y, b.z - wb.z, DEEP_ORANGE, 0.45f * f1 * heat * fade);
            }
        }
        // Forked cracks branching sideways off the seam.
        for (int i = 0; i < 4; i++) {
            int side = i < 2 ? 1 : -1;
            int along = i % 2 == 0 ? 1 : -1;
            // Even fissure slots set where a crack leaves the seam (25–85% of the reach) and odd
            // slots set its sideways length (25–60%).
            Vec3 root = g.add(lane.scale(reach * (0.25 + fissure[i * 2] * 0.6) * along));
            Vec3 tip = root.add(across.scale(reach * (0.25 + fissure[i * 2 + 1] * 0.35) * side));
            FxGeometry.bolt(buffer, cam, camLeft, camUp, root, tip, seamSeed + i,
                    0.07f * scale, hot, 0.55f * heat * fade, 4);
        }
        // The live shockwave at the crack.
        if (shock > 0.03f) {
            float spread = 1f - shock;
            FxGeometry.disc(buffer, cam, splitAt, new Vec3(0, 1, 0),
                    (float) (Math.max(0.8, targetBox.getSize() * 0.5) * (0.8 + spread * 2.4)),
                    22, WHITE, ORANGE, 0.7f * shock * fade, 0f);
            for (int side = -1; side <= 1; side += 2) {
                Vec3 a = g.add(lane.scale(reach * 0.15 * side));
                Vec3 b = g.add(lane.scale(reach * (0.5 + spread * 1.4) * side));
                FxGeometry.shard(buffer, cam, a.add(0, 0.05, 0), b.add(0, 0.7 * shock, 0),
                        0.22f * scale, ORANGE, WHITE, 0.6f * shock * fade);
            }
        }
    }

    /**
     * The dark side of the split: the trench along the seam, the broken lip
     * slabs, a sinking curtain of rock on both sides, and the chips.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (splitAt == null || splitTick < 0 || fade <= 0.03f) {
            return;
        }
        // Same opening ramp as the lit seam, so the dark trench and the glow grow together.
        float open = Math.min(1f, (t - splitTick) / SEAM_OPEN_TICKS);
        if (open <= 0f) {
            return;
        }
        Vec3 g = new Vec3(splitAt.x, groundY + 0.03, splitAt.z);
        Vec3 across = new Vec3(-lane.z, 0, lane.x);
        float reach = seamReach() * open;
        // The trench: widest at the crack, narrowing toward its ends.
        for (int i = 0; i < 6; i++) {
            double d0 = reach * (i / 6.0);
            double d1 = reach * ((i + 1) / 6.0);
            float f0 = 1f - i / 6.0f;
            float f1 = 1f - (i + 1) / 6.0f;
            for (int side = -1; side <= 1; side += 2) {
                Vec3 a = g.add(lane.scale(d0 * side));
                Vec3 b = g.add(lane.scale(d1 * side));
                Vec3 wa = across.scale(0.30 * f0 + 0.05);
                Vec3 wb = across.scale(0.30 * f1 + 0.05);
                FxGeometry.quadShaded(fog, cam,
                        a.x - wa.x, a.y, a.z - wa.z, SEAM_DARK, 0.92f * fade,
                        a.x + wa.x, a.y, a.z + wa.z, SEAM_DARK, 0.92f * fade,
                        b.x + wb.x, b.y, b.z + wb.z, ROCK_DARK, 0.75f * fade,
                        b.x - wb.x, b.y, b.z - wb.z, ROCK_DARK, 0.75f * fade);
            }
        }
        // The broken lip slabs, tilted along the seam.
        for (Slab s : lips) {
            FxGeometry.boulder(fog, cam, s.at.add(0, s.hy * 0.6, 0), s.hx, s.hy, s.hz,
                    0.3f, s.seed, s.yaw + s.lean,
                    ROCK, ROCK_DARK, 0.9f * open * fade);
        }

        // A curtain of rock on both sides of the seam, pushed outward while
        // it sinks and fades.
        float k = (t - splitTick) / CURTAIN_LIFE;
        if (k >= 0f && k < 1f) {
            float h = (float) (Math.max(0.8, targetBox.getYsize() * 0.8)
                    * (1f - k) * (1f - k) + 0.2f);
            float a = 0.5f * (1f - k) * fade;
            double push = 0.35 + k * 2.1;
            for (int side = -1; side <= 1; side += 2) {
                for (int s = 0; s < CURTAIN_PANELS; s++) {
                    // Six panels span the full seam, from −reach to +reach.
                    double d0 = -reach + 2f * reach * s / 6.0;
                    double d1 = -reach + 2f * reach * (s + 1) / 6.0;
                    Vec3 a0 = g.add(lane.scale(d0)).add(across.scale(push * side));
                    Vec3 b0 = g.add(lane.scale(d1)).add(across.scale(push * side));
                    FxGeometry.wall(fog, cam, a0, b0, h, DUST, ROCK, a, 0f);
                }
            }
        }

        // The chips.
        for (Chip c : chips) {
            FxGeometry.boulder(fog, cam, c.pos, c.size, c.size * 0.7f,
                    c.size * 0.85f, 0.34f, c.seed, c.yaw, ROCK, ROCK_DARK, 0.88f * fade);
        }
    }
}
