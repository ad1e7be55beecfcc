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

/** Twin blades that kindle, cut a wound across the target, then draw beads out of it back into the user.
 *
 *  PHASES (fractions of the duration, see {@link #phase}).
 *  1 KINDLE (0 → 26%)   both blades light up beside the user.
 *  2 CUT    (26 → 52%)  the blades sweep; at 37% the wound opens on the target and the target is struck.
 *  3 DRINK  (52 → 82%)  beads rise from the wound, run past the blades and land in the user's chest.
 *  4 GUTTER (82 → 100%) the blades burn out.
 *
 *  With live hands the blades are drawn as edge flows on the arms; otherwise as shards with
 *  flame tongues along them. */
final class BitterBladeFx extends AbstractMoveFx {

    private static final int GRUDGE = 0xFF8CFFC6;
    private static final int GRUDGE_DEEP = 0xFF23996B;
    private static final int CORE_WHITE = 0xFFF2FFF4;
    private static final int PALE_BONE = 0xFFE6EFD9;
    private static final int COLD_SHADOW = 0xFF1B2E3C;
    private static final int COLD_DEEP = 0xFF0C1720;

    private static final float KINDLE_END = 0.26F;
    private static final float CUT_AT = 0.37F;
    private static final float CUT_END = 0.52F;
    private static final float DRINK_END = 0.82F;
    private static final float LAST_LIFT = 0.70F;
    private static final double STROKE_FROM = 2.3;
    private static final double STROKE_TO = -0.55;
    /**
     * Measured in the normalised stroke, not in raw phase, so it is a share of the CUT window.
     */
    private static final float BLADE_LAG = 0.11F;        // the +1 blade trails the -1 blade by this phase

    private static final int TONGUES = 4;
    private static final int WOUND_TONGUES = 5;

    private static final int MAX_BEADS = 22;
    private static final int BEADS_PER_TICK = 3;
    private static final int BEAD_TAIL = 6;
    /**
     * About π/2, so the bands span pole to pole.
     */
    private static final float POLE = 1.5708F;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** one bead drawn out of the wound, past a blade, into the chest. */
    private static final class Bead {
        int side;            // -1 / +1 — which blade it passes (and which wound face it rises from)
        float p;
        float speed;
        float wobble;
        double along;        // where on the wound it rose, ±1 along the line
        double lift;         // …and how far up it lifted
    }

    private final Entity user;
    private final List<Bead> beads = new ArrayList<>();

    private float kindle;        // 0..1 how lit the blades are
    private float wound;         // 0..1 the open wound's presence
    private float nourish;       // 0..1 the glow on the user from the beads it drank
    private float gutter = 1F;   // 1 → 0 the blades going out
    private boolean lit;
    private boolean stroking;
    private boolean opened;
    private boolean drinking;
    private boolean guttering;
    private int drunk;           // beads that have reached the chest so far

    // the wound, kept as offsets from the target's centre; the world positions are remembered
    // so the wound stays in place once the target is missed
    private Vec3 woundOffEntry = Vec3.ZERO;
    private Vec3 woundOffExit = Vec3.ZERO;
    private Vec3 woundAxis = new Vec3(1, 0, 0);
    private double woundHalf = 1;
    private Vec3 woundWorldEntry = Vec3.ZERO;
    private Vec3 woundWorldExit = Vec3.ZERO;

    /**
     * Faces are resolved against the current targetCenter on every call, so the wound moves with
     * the target. Face 0 is the entry and face 1 is the exit.
     */
    private Vec3 woundFace(int face) { return targetCenter.add(face == 0 ? woundOffEntry : woundOffExit); }

    BitterBladeFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
    }

    /**
     * Clamped so ticks past the duration still read as the last instant, never as a phase beyond
     * 1.
     */
    private float phase() { return Math.min(1F, age / (float) duration); }

    // ── body frame ──
    private AABB body() {
        // Falls back to a fixed box around the source once the user is gone.
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /**
     * Floor of 0.8 means the blade is at least 1.48 long.
     */
    private double bulk() { return Math.max(0.8, body().getSize()); }

    private float bladeLength() { return (float) (bulk() * 1.85); }

    private Vec3 chest() {
        AABB b = body();
        return b.getCenter().add(0, b.getYsize() * 0.14, 0);
    }

    /** one shoulder ({@code side} -1 / +1), offset sideways from the body — or the LIVE hand when the rig drives. */
    private Vec3 shoulder(int side) {
        Vec3 live = handAt(side);
        if (live != null) return live;
        AABB b = body();
        Vec3 lateral = aroundAim(0);
        return b.getCenter().add(lateral.scale(b.getXsize() * 0.52 * side)).add(0, b.getYsize() * 0.16, 0);
    }

    /**
     * Smoothstep: 0 and 1 stay fixed, and the midpoint 0.5 stays 0.5, with zero slope at both
     * ends.
     */
    private static float ease(float k) { return k * k * (3 - 2 * k); }

    /** 0→1 stroke position of the given blade, clamped. */
    private float stroke(float t, int side) {
        // Only the +1 blade lags, so the two blades sweep one after the other rather than
        // together.
        float lag = side < 0 ? 0 : BLADE_LAG;
        // Maps the CUT window (26% to 52%) onto 0..1, shifted back by the lag for the +1 blade. At
        // t = 0.37 the -1 blade reads (0.11 / 0.26) ≈ 0.42 and the +1 blade ≈ 0.31. The clamp
        // holds both at 0 before the cut and at 1 after it.
        float k = (t - KINDLE_END) / (CUT_END - KINDLE_END) - lag;
        return Math.max(0, Math.min(1, k));
    }

    /** the blade's direction this tick — the LIVE hand sweep (sword aligned to where the player swung)
     *  when the rig has one, else the procedural X stroke yawed about the aim. */
    private Vec3 bladeDir(float t, int side) {
        Vec3 live = handAt(side);
        // the blade points out from the chest through the hand, nudged along the hand's sweep
        if (live != null) {
            Vec3 out = live.subtract(chest());
            // Skips the live direction when the hand is within about a centimetre of the chest,
            // where normalising would be unstable.
            if (out.lengthSqr() > 1.0E-4) {
                Vec3 sweep = handSweep(side, 220L);
                // Mixes 82% outward direction with 18% sweep, so the blade leans into the swing
                // without leaving the arm line.
                Vec3 lead = sweep != null ? out.normalize().scale(0.82).add(sweep.scale(0.18)) : out;
                return lead.normalize();
            }
        }
        double yaw;
        if (t < KINDLE_END) {
            // Before the cut, the blades hold the raised pose, spread ±0.25 rad apart.
            yaw = STROKE_FROM + 0.25 * side; // raised ready, slightly spread apart
        } else {
            float k = ease(stroke(t, side));
            // The spread fades as the stroke eases in, so both blades finish on the same yaw.
            yaw = STROKE_FROM + (STROKE_TO - STROKE_FROM) * k + 0.25 * side * (1 - k);
        }
        // Blends the yawed lateral with the aim so blades always point partly forward.
        return aroundAim(yaw).scale(0.8).add(dir.scale(0.6)).normalize();
    }

    private float bladeLive() {
        // hands own the blade visual; the blade draw is only for the no-arms fallback
        if (hasHands()) return 0;
        return bladeLength() * kindle * gutter;
    }

    private Vec3 alongBlade(float t, int side, double k) {
        Vec3 dir = bladeDir(t, side);
        Vec3 sh = shoulder(side);
        Vec3 p = sh.add(dir.scale(bladeLive() * k));
        // the living edge never sinks through the floor
        return new Vec3(p.x, Math.max(p.y, body().minY + 0.08), p.z);
    }

    /** the blade's tip. */
    private Vec3 bladeTip(float t, int side) { return alongBlade(t, side, 1.0); }

    private Vec3 bladeMid(float t, int side) { return alongBlade(t, side, 0.55); }

    private Vec3 woundPoint(Bead b) {
        return woundFace(b.side < 0 ? 0 : 1)
                .add(woundAxis.scale(b.along * woundHalf))
                .add(0, b.lift, 0);
    }

    @Override
    protected void onTick() {
        float t = phase();

        // Sent once on the first tick. -1 stands for no target entity.
        if (age == 1 && user != null) RigGestures.slash(user.getId(),
                targetEntity() != null ? targetEntity().getId() : -1, duration);

        // ── KINDLE: the blades light up ──
        if (t < KINDLE_END) {
            // Rises 0.10 per tick, so the blades are fully lit after 10 ticks. Line 204 forces
            // full light if KINDLE was shorter than that.
            kindle = Math.min(1F, kindle + 0.10F);
            if (!lit) {
                lit = true;
                sound(chest(), SoundEvents.FIRECHARGE_USE, 0.75F, 1.55F);
                sound(chest(), SoundEvents.SOUL_ESCAPE.value(), 0.55F, 1.35F);
                sound(chest(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.6F, 0.62F);
            }
            if (age % 3 == 0) sound(chest(), SoundEvents.LAVA_POP, 0.3F, 1.75F);
            for (int side = -1; side <= 1; side += 2) {
                Vec3 at = bladeMid(t, side).add(jitter(0.16));
                mote(at, bladeDir(t, side).scale(0.05).add(0, 0.03, 0), 12 + rnd.nextInt(6), 0.055F,
                        GRUDGE, CORE_WHITE, -0.003F, 0.94F);
            }
            // Returning here skips the cut, drink, bead and decay steps for the whole KINDLE
            // phase.
            return;
        }
        kindle = 1F;

        // ── CUT: the blades sweep, then the wound opens on the target ──
        if (!stroking) {   // phase 2 entry
            stroking = true;
            sound(chest(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.95F, 0.85F);
            sound(chest(), SoundEvents.BREEZE_SHOOT, 0.7F, 1.45F);
        }
        if (t < CUT_END && !opened) {
            // sparks off each blade tip during the sweep
            for (int side = -1; side <= 1; side += 2) {
                Vec3 tip = bladeTip(t, side);
                mote(tip.add(jitter(0.10)), jitter(0.06), 8 + rnd.nextInt(6), 0.06F,
                        CORE_WHITE, GRUDGE, 0.006F, 0.93F);
            }
        }
        if (t >= CUT_AT && !opened) {
            opened = true;
            wound = 1F;
            // the wound lies across the line of the stroke
            float k = ease(stroke(t, -1));
            double yaw = STROKE_FROM + (STROKE_TO - STROKE_FROM) * k;
            woundAxis = aroundAim(yaw + Math.PI / 2).normalize();
            // Floor of 0.6 keeps the seam visible on very small targets.
            woundHalf = Math.max(0.6, targetBox.getSize() * 0.52);
            woundOffEntry = impactPoint.subtract(targetCenter);
            // The exit is the entry mirrored through the target's centre, so the two seams sit on
            // opposite sides of the body.
            woundOffExit = targetCenter.subtract(impactPoint);
            Vec3 c = impactPoint;

            sound(c, SoundEvents.PLAYER_ATTACK_CRIT, 1.0F, 0.90F);
            sound(c, SoundEvents.FIRE_EXTINGUISH, 0.95F, 0.7F);
            sound(c, SoundEvents.GENERIC_EXPLODE.value(), 0.5F, 1.6F);
            traumaNear(0.7F, 30.0);
            strikeTarget(1.4F, React.SPIN);

            // sparks bursting out along the wound
            for (int i = 0; i < 28; i++) {
                double sp = (rnd.nextDouble() - 0.5) * 2.0;
                Vec3 at = woundFace(rnd.nextInt(2)).add(woundAxis.scale(sp * woundHalf));
                mote(at, woundAxis.scale((rnd.nextDouble() - 0.5) * 0.3)
                                .add(0, 0.10 + rnd.nextDouble() * 0.14, 0)
                                .add(jitter(0.06)),
                        16 + rnd.nextInt(12), 0.075F + rnd.nextFloat() * 0.04F,
                        rnd.nextInt(3) == 0 ? CORE_WHITE : GRUDGE, GRUDGE_DEEP, 0.012F, 0.95F);
            }
        }

        // ── DRINK: beads flow from the wound past the blades into the chest ──
        if (opened && t >= CUT_END && t < DRINK_END) {
            if (!drinking) {
                drinking = true;
                sound(chest(), SoundEvents.ALLAY_ITEM_GIVEN, 0.7F, 0.75F);
                sound(impactPoint, SoundEvents.FIRE_EXTINGUISH, 0.6F, 1.35F);
                // Channels for 30% of the duration, but never fewer than 6 ticks.
                channelSelf(Math.max(6, 0.30F * duration));
            }
            // spawn beads on a random blade until the cap is reached or the lift window ends
            for (int i = 0; i < BEADS_PER_TICK && beads.size() < MAX_BEADS && t < LAST_LIFT; i++) {
                Bead b = new Bead();
                b.side = rnd.nextBoolean() ? -1 : 1;
                // Along spans ±0.9 of the seam's half-length, so beads never rise from the very
                // ends.
                b.along = (rnd.nextDouble() - 0.5) * 1.8;
                // Lift spans -0.05 to +0.20, mostly above the seam.
                b.lift = (rnd.nextDouble() - 0.2) * 0.25;
                b.p = 0;
                // Speed of 0.09 to 0.135 per tick means each bead lands in about 8 to 12 ticks.
                b.speed = 0.090F + rnd.nextFloat() * 0.045F;
                b.wobble = rnd.nextFloat() * 6.283F;
                beads.add(b);
            }
            if (age % 5 == 0) sound(impactPoint, SoundEvents.LAVA_POP, 0.28F, 1.8F);
        }

        // advance the flock; land what arrives in the chest
        Iterator<Bead> it = beads.iterator();
        while (it.hasNext()) {
            Bead b = it.next();
            b.p += b.speed;
            if (b.p >= 1F) {
                it.remove();
                drunk++;
                nourish = Math.min(1F, nourish + 0.09F);
                sound(chest(), SoundEvents.EXPERIENCE_ORB_PICKUP, 0.34F,
                        Math.min(2.0F, 0.85F + drunk * 0.045F));
                for (int i = 0; i < 3; i++)
                    mote(chest().add(jitter(0.25)), jitter(0.05).add(0, 0.05, 0), 10, 0.05F,
                            CORE_WHITE, GRUDGE, -0.004F, 0.92F);
            }
        }

        // ── GUTTER: the blades burn out ──
        if (t >= DRINK_END) {
            if (!guttering) {
                guttering = true;
                sound(chest(), SoundEvents.FIRE_EXTINGUISH, 0.65F, 1.1F);
                sound(chest(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.45F, 0.55F);
            }
            // Drops 0.075 per tick, so the blades are out after about 14 ticks.
            gutter = Math.max(0F, gutter - 0.075F);
            if (age % 2 == 0)
                for (int side = -1; side <= 1; side += 2) {
                    mote(bladeTip(t, side), new Vec3(0, -0.02, 0).add(jitter(0.03)), 12 + rnd.nextInt(8), 0.045F,
                            GRUDGE_DEEP, GRUDGE, 0.014F, 0.95F);
                }
        }

        // ── decay, and remember where the wound is ──
        wound *= opened && t < DRINK_END ? 0.995F : 0.90F;
        nourish *= 0.985F;
        // Once the target is missed, the last world positions are kept frozen so onMissed can
        // re-anchor the wound to them.
        if (opened && !missed) {
            woundWorldEntry = woundFace(0);
            woundWorldExit = woundFace(1);
        }
    }

    @Override
    protected void onMissed() {
        // Before the wound opens there are no remembered world positions to rebase onto.
        if (!opened) return;
        // Rebases the offsets so woundFace, which adds targetCenter again, lands on the remembered
        // world points whatever targetCenter now holds.
        woundOffEntry = woundWorldEntry.subtract(targetCenter);
        woundOffExit = woundWorldExit.subtract(targetCenter);
    }

    // ─────────────────────────────────────────────────────────────── drawing ──

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float ph = Math.min(1F, t / duration);
        float len = bladeLive();

        // ── the blades ──
        if (hasHands()) {
            // with live hands the blades are drawn as edge flows along both arms
            float ew = (float) bulk() * 0.12F;
            edgeFlow(buffer, cam, camLeft, camUp, 1, 260L, ew, GRUDGE_DEEP, CORE_WHITE, 0.95F * fade);
            edgeFlow(buffer, cam, camLeft, camUp, -1, 260L, ew, GRUDGE_DEEP, CORE_WHITE, 0.95F * fade);
        }
        if (len > 0.05F) for (int side = -1; side <= 1; side += 2) {
            Vec3 root = shoulder(side);
            Vec3 reach = bladeDir(ph, side);
            Vec3 tip = bladeTip(ph, side);
            float w = (float) bulk() * 0.13F;
            // the blade body with a bright core line
            FxGeometry.shard(buffer, cam, root, tip, w, PALE_BONE, CORE_WHITE, 0.62F * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, root, tip, w * 0.55F, CORE_WHITE, 0.85F * fade);
            // flame-tongues licking off the blade along its reach
            for (int i = 0; i < TONGUES; i++) {
                // Tongues sit at 18%, 36%, 54% and 72% of the blade's reach.
                float k = 0.18F + i * 0.18F;
                Vec3 at = alongBlade(ph, side, k);
                Vec3 rake = reach.scale(0.8).add(aroundAim(t * 0.2 + i * 1.6).scale(0.35)).normalize();
                FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z, rake,
                        len * (0.34F + 0.12F * (float) Math.sin(t * 0.35 + i)), w * 0.9F,
                        GRUDGE_DEEP, CORE_WHITE, 0.72F * fade, t * 0.6F + i * 2F);
            }
        }

        // ── the wound: a seam across each face, with tongues rising out of it ──
        if (wound > 0.04F && opened) {
            for (int face = 0; face < 2; face++) {
                Vec3 mid = woundFace(face);
                Vec3 a = mid.subtract(woundAxis.scale(woundHalf));
                Vec3 b = mid.add(woundAxis.scale(woundHalf));
                float thick = (float) woundHalf * 0.16F * wound;
                // the seam, bright at its core
                FxGeometry.shard(buffer, cam, mid, a, thick, CORE_WHITE, GRUDGE, 0.8F * wound * fade);
                FxGeometry.shard(buffer, cam, mid, b, thick, CORE_WHITE, GRUDGE, 0.8F * wound * fade);
                FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, thick * 0.45F, CORE_WHITE, 0.9F * wound * fade);
                // tongues rising out of the seam, leaning away from the target's centre
                Vec3 out = mid.subtract(targetCenter);
                // Falls back to straight up when the face sits on the centre, avoiding normalising
                // a zero vector.
                out = out.lengthSqr() < 1.0E-6 ? UP : out.normalize();
                for (int i = 0; i < WOUND_TONGUES; i++) {
                    // Five tongues evenly spaced from -0.75 to +0.75 of the half-length.
                    double sp = -0.75 + i * 0.375;
                    Vec3 at = mid.add(woundAxis.scale(sp * woundHalf));
                    Vec3 rake = out.scale(0.75).add(0, 0.55, 0).normalize();
                    FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z, rake,
                            (float) woundHalf * 0.55F * wound, (float) woundHalf * 0.10F,
                            GRUDGE_DEEP, CORE_WHITE, 0.7F * wound * fade, t * 0.8F + i * 1.7F);
                }
            }
        }

        // ── the beads: a globule + a trailing ribbon + a streamer behind it ──
        for (Bead b : beads) {
            float p = Math.min(1F, b.p);
            Vec3 at = beadAt(b, p, ph);
            float r = (float) bulk() * 0.24F * (1F - p * 0.25F);
            FxGeometry.sphereBand(buffer, cam, at, UP, r, -POLE, POLE, 3, 10,
                    GRUDGE_DEEP, CORE_WHITE, 0.55F * fade, 0.9F * fade);
            Vec3[] tail = new Vec3[BEAD_TAIL];
            for (int i = 0; i < BEAD_TAIL; i++)
                tail[i] = beadAt(b, Math.max(0, p - 0.30F + i * 0.06F), ph);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, tail, r * 0.35F, r * 2.0F,
                    GRUDGE_DEEP, GRUDGE, 0F, 0.55F * fade);
            Vec3 drawn = at.subtract(beadAt(b, Math.max(0, p - 0.06F), ph));
            // If the bead has not moved yet, UP stands in for its travel direction.
            Vec3 back = drawn.lengthSqr() < 1.0E-6 ? UP : drawn.normalize().scale(-1);
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z, back,
                    r * 2.5F, r * 0.8F, GRUDGE_DEEP, CORE_WHITE, 0.7F * fade, t * 0.7F + b.wobble);
        }

        // ── nourish: the user's body glowing with what it drank ──
        if (nourish > 0.03F) {
            AABB b = body();
            Vec3 ctr = b.getCenter();
            float r = (float) Math.max(b.getXsize(), b.getZsize()) * 0.66F;
            FxGeometry.sphereBand(buffer, cam, ctr, UP, r, -POLE, POLE, 3, 12,
                    GRUDGE_DEEP, GRUDGE, 0.10F * nourish * fade, 0.26F * nourish * fade);
            float pulse = 0.6F + 0.4F * (float) Math.sin(t * 0.50);
            FxGeometry.ring(buffer, cam, ctr.x, b.minY + 0.05, ctr.z, r * (1.3F + 0.5F * pulse),
                    r * 0.22F, GRUDGE, 0.45F * nourish * fade, 24);
        }
    }

    /** where in the world a bead stands at progress {@code p} — a quadratic curve out of the wound,
     *  past the middle of its blade, into the chest. */
    private Vec3 beadAt(Bead b, float p, float ph) {
        Vec3 from = woundPoint(b);
        Vec3 via = bladeMid(ph, b.side);
        Vec3 to = chest();
        double i1 = 1 - p;
        // Quadratic Bézier: at p = 0 the bead is at the wound, at p = 1 it is at the chest, and
        // the blade middle bends its path.
        Vec3 at = from.scale(i1 * i1).add(via.scale(2 * i1 * p)).add(to.scale(p * p));
        // a slight side-wobble that fades out as the bead nears the chest
        double sway = Math.sin(b.wobble + p * 5.4) * 0.18 * i1;
        return at.add(aroundAim(b.wobble).scale(sway));
    }

    /** the dark pass: shadowed copies of the twin blades. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float ph = Math.min(1F, t / duration);
        float len = bladeLive();
        if (len <= 0.05F) return;
        for (int side = -1; side <= 1; side += 2) {
            Vec3 root = shoulder(side);
            Vec3 reach = bladeDir(ph, side);
            // Slightly shorter than the bright blade, so the shadow tip stays hidden behind it.
            Vec3 tip = alongBlade(ph, side, 0.96);
            float w = (float) bulk() * 0.105F;
            FxGeometry.shard(fog, cam, root, tip, w, COLD_SHADOW, COLD_DEEP, 0.72F * fade);
            FxGeometry.cylinder(fog, cam, root, root.add(reach.scale(len * 0.22)), w * 1.25F, w * 0.85F,
                    6, COLD_DEEP, COLD_SHADOW, 0.78F * fade, 0.62F * fade);
        }
    }
}
