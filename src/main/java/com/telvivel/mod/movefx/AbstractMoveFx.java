package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pixelmonmod.pixelmon.api.config.PixelmonConfigProxy;
import com.pixelmonmod.pixelmon.api.pokemon.species.Stats;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractBaseEntity;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.telvivel.mod.combat.fx.FxEngine;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.ModelSpan;
import com.telvivel.mod.combat.fx.WorldBossGiant;
import com.telvivel.mod.rig.BodyVolume;
import com.telvivel.mod.rig.PokemonRig;
import com.telvivel.mod.rig.RigGestures;
import com.telvivel.mod.rig.RigPose;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * Shared machinery for handwritten move effects: a small particle system (sparks that
 * fly and optionally fall, soot puffs that swell and fade), target-relative anchors, and
 * miss handling that keeps the effect visibly outside the model.
 */
abstract class AbstractMoveFx implements MoveFx {
    protected static final class Mote {
        Vec3 pos, prev, vel; int age, life; float size, gravity, drag; int color, halo;
        // Resting surface this mote lands on, sampled once when it starts to fall.
        // NaN means it has not fallen yet.
        double floor = Double.NaN;
    }
    protected static final class Puff {
        Vec3 pos, prev, vel; int age, life; float size, grow, peak; int color;
        // A puff can be falling dust, so it carries the same landing trajectory a mote does.
        // gravity == 0 leaves it flying free and it never consults the floor.
        float gravity, drag;
        double floor = Double.NaN;
    }

    private static final int MAX_MOTES = 140;
    private static final int MAX_PUFFS = 120;
    /** Fraction of the trauma a fx on a missed target still kicks the camera. */
    private static final float MISS_TRAUMA = 0.4f;
    /** Ticks the whiff holds at the vacated spot before it may swing wide. */
    private static final int DODGE_GRACE = 8;
    /** Colour of the dust kicked up where a dodging body stood. */
    private static final int DODGE_DUST = 0xFF5A5148;
    /** How far off the body surface sampled points sit. */
    private static final double SKIN_LIFT = 0.06;
    /** Clearance over a resting surface. */
    private static final double REST_LIFT = 0.05;
    /** How far above the probe point a surface may sit and still count as under it. */
    private static final double FLOOR_SLACK = 0.0625;
    /** Deepest distance, in blocks, searched below a point for a surface. */
    private static final int SURFACE_REACH = 12;
    /** No floor found — the mote keeps falling. */
    private static final double NO_FLOOR = Double.NEGATIVE_INFINITY;
    /** How much of its landing velocity survives as it skids to a stop. */
    private static final double REST_SKID = 0.4;
    /** Gravity and drag of the dodge dust. */
    private static final float DODGE_FALL = 0.0016f;
    private static final float DODGE_DRAG = 0.94f;
    /** How far clear of the model the whiff stands (blocks). */
    private static final double WHIFF_CLEAR = 0.90;
    /** How far past the body, along the lunge, the whiff sits (blocks). */
    private static final double WHIFF_OVERSHOOT = 0.60;

    protected Vec3 source;
    /** Where the move visibly left from. live points coming from the body override it per tick. */
    private final Vec3 spawnSource;
    protected final float scale;
    protected final int duration;
    protected final Random rnd;

    private final Entity target;

    protected AbstractMoveFx(Vec3 source, Entity target, Vec3 fallbackCenter, float scale, int duration) {
        this.source = source;
        this.spawnSource = source;
        this.target = target;
        this.scale = scale;
        // Never shorter than 20 ticks.
        this.duration = Math.max(20, duration);
        // Mixing in the class name gives different effect types on the same cast different random
        // streams.
        this.rnd = new Random(sharedSeed(target, duration) ^ getClass().getName().hashCode());
        // Set before retarget() because retarget() calls liveSource() first, which reads
        // targetCenter; attackerId is still -1 here, so that first call returns the spawn point.
        this.targetCenter = fallbackCenter;
        // Placeholder 1.2 × 1.5 × 1.2 box around the fallback centre, used whenever there is no
        // target to measure.
        this.bodyBox = new AABB(fallbackCenter.subtract(0.6, 0.75, 0.6), fallbackCenter.add(0.6, 0.75, 0.6));
        this.targetBox = bodyBox;
        this.impactPoint = fallbackCenter;
        retarget();
    }

    /** Seed derived from the target id and duration, so the same cast draws the same randoms. */
    private static long sharedSeed(Entity target, int duration) {
        long targetId = target != null ? target.getId() : 0;
        // Multiplication wraps in 64-bit arithmetic; a null target counts as id 0.
        return targetId * 0x9E3779B97F4A7C15L + duration * 7146057691288625177L;
    }

    /** The target if it still exists, otherwise null. */
    protected Entity targetEntity() {
        // A removed target reads as null, so every target gesture and posed box treats it as gone.
        return target == null || target.isRemoved() ? null : target;
    }

    // ---- pixelmon rig gestures -------------------------------------------------------
    //
    // Hit reactions and the small bespoke gestures are rig code, not move vocabulary,
    // so every effect collapses to one line of intent. The caster is attacker(); every
    // call is a no-op while the effect has no body to animate, so none of them ever needs
    // a guard at the call site. A miss blocks the ones that touch the target.

    private int attackerId = -1;

    /** The body animating while this move runs. -1 leaves its gestures inert. */
    public final void attacker(int entityId) { this.attackerId = entityId; }

    /** Strike the target at once. */
    protected final void strikeTarget(float power) {
        strikeTarget(power, 0);
    }

    /** Strike the target after a delay in ticks. */
    protected final void strikeTarget(float power, float delayTicks) {
        // Target gestures are skipped entirely after a miss.
        if (missed) return;
        Entity victim = targetEntity();
        if (victim == null) return;
        RigGestures.hit(victim.getId(), attackerId, power, delayTicks);
    }

    /** Strike with a chosen reaction; null plays the plain snap. */
    protected final void strikeTarget(float power, React how) {
        strikeTarget(power, 0, how);
    }

    protected final void strikeTarget(float power, float delayTicks, React how) {
        if (missed) return;
        Entity victim = targetEntity();
        if (victim == null) return;
        RigGestures.react(victim.getId(), attackerId,
                how == null ? RigGestures.Reaction.SNAP : how.kind, power, delayTicks);
    }

    /** The physical reactions a struck body can show. */
    protected enum React {
        SNAP(RigGestures.Reaction.SNAP),
        CONVULSE(RigGestures.Reaction.CONVULSE),
        SCORCH(RigGestures.Reaction.SCORCH),
        FREEZE(RigGestures.Reaction.FREEZE),
        CRUMPLE(RigGestures.Reaction.CRUMPLE),
        WOOZY(RigGestures.Reaction.WOOZY),
        KNOCKDOWN(RigGestures.Reaction.KNOCKDOWN),
        SPIN(RigGestures.Reaction.SPIN),
        COWER(RigGestures.Reaction.COWER),
        RATTLE(RigGestures.Reaction.RATTLE);

        final RigGestures.Reaction kind;
        React(RigGestures.Reaction kind) { this.kind = kind; }
    }

    /** Press the target down. */
    protected final void pressTarget(float strength) {
        if (missed) return;
        Entity victim = targetEntity();
        if (victim != null) RigGestures.press(victim.getId(), attackerId, strength);
    }

    /**
     * Lift the target into the air.
     *
     * @param riseTicks ticks the lift takes.
     */
    protected final void liftTarget(float riseTicks) {
        if (missed) return;
        Entity victim = targetEntity();
        if (victim != null) RigGestures.lift(victim.getId(), attackerId, riseTicks);
    }

    /** Slam the target back to the ground from above — pairs with liftTarget(). */
    protected final void slamTarget() {
        if (missed) return;
        Entity victim = targetEntity();
        if (victim != null) RigGestures.slam(victim.getId(), attackerId);
    }

    /** Pile the target flat on its face. */
    protected final void faceplantTarget(float delayTicks) {
        if (missed) return;
        Entity victim = targetEntity();
        if (victim != null) RigGestures.faceplant(victim.getId(), attackerId, delayTicks);
    }

    /**
     * The caster anchors itself for an impact it is bracing against, turned toward
     * the target.
     */
    protected final void braceSelf(float strength) {
        // The caster gestures do nothing until attacker() supplies an id.
        if (attackerId < 0) return;
        Entity t = targetEntity();
        RigGestures.brace(attackerId, t != null ? t.getId() : -1, strength);
    }

    /** The caster holds a channelling pose for the given ticks. */
    protected final void channelSelf(float delayTicks) {
        if (attackerId < 0) return;
        RigGestures.channel(attackerId, delayTicks);
    }

    /** Drive the head forward and back at the target, once. */
    protected final void headbuttSelf(float delayTicks) {
        // Headbutt and recoil are skipped after a miss; the other self gestures still play.
        if (missed || attackerId < 0) return;
        Entity t = targetEntity();
        RigGestures.headbutt(attackerId, t != null ? t.getId() : -1, delayTicks);
    }

    /** One heavy ground-stamp, then back to rest. No target needed. */
    protected final void stompSelf(float delayTicks) {
        if (attackerId < 0) return;
        RigGestures.stomp(attackerId, delayTicks);
    }

    /** The caster recoils as if struck, away from the target. */
    protected final void recoilSelf(float power, float delayTicks) {
        if (missed || attackerId < 0) return;
        Entity t = targetEntity();
        RigGestures.hit(attackerId, t != null ? t.getId() : -1, power, delayTicks);
    }

    /** The caster sways side to side for a number of beats. */
    protected final void swaySelf(int beats, float period) {
        if (attackerId < 0) return;
        RigGestures.sway(attackerId, beats, period);
    }

    /** The caster leans toward the target and gathers power. */
    protected final void gatherSelf(float strength) {
        if (attackerId < 0) return;
        Entity t = targetEntity();
        RigGestures.gather(attackerId, t != null ? t.getId() : -1, strength);
    }

    /** Snap the caster's arms up to the target, once. */
    protected final void thrustSelf(float delayTicks) {
        if (attackerId < 0) return;
        Entity t = targetEntity();
        RigGestures.thrust(attackerId, t != null ? t.getId() : -1, delayTicks);
    }

    /** Cup the hands as the caster gathers a two-handed cast. */
    protected final void cupSelf(float strength) {
        if (attackerId < 0) return;
        Entity t = targetEntity();
        RigGestures.cup(attackerId, t != null ? t.getId() : -1, strength);
    }

    /** Coil in on yourself and hold. */
    protected final void crushSelf() {
        if (attackerId < 0) return;
        Entity t = targetEntity();
        RigGestures.crush(attackerId, t != null ? t.getId() : -1);
    }

    /** Bring both arms over and smash once. */
    protected final void smashSelf(float delayTicks) {
        if (attackerId < 0) return;
        Entity t = targetEntity();
        RigGestures.smash(attackerId, t != null ? t.getId() : -1, delayTicks);
    }

    // ---- live caster anchors ----

    /** Where the move leaves from: the caster's live mouth when the rig has one. */
    protected final Vec3 mouth() { return liveSource(); }

    /**
     * The caster's mouth, else a point ahead of and just below its head, else the spawn
     * point. A live point too far from the spawn point is ignored.
     */
    private Vec3 liveSource() {
        if (attackerId < 0) return spawnSource;
        Vec3 at = RigPose.part(attackerId, PokemonRig.Role.MOUTH);
        if (at == null) {
            Vec3 head = RigPose.part(attackerId, PokemonRig.Role.HEAD);
            if (head != null) {
                Entity user = Minecraft.getInstance().level == null ? null
                        : Minecraft.getInstance().level.getEntity(attackerId);
                // 35% of the caster's drawn width, or 0.3 blocks when the caster is not in the
                // level.
                double reach = user != null ? user.getBbWidth() * bodyGrowth(user) * 0.35 : 0.3;
                Vec3 fwd = targetCenter == null ? null : targetCenter.subtract(head);
                // Needs horizontal distance; with the target straight above or below, the
                // flattened vector would be zero and normalize() would have no direction.
                if (fwd != null && fwd.horizontalDistanceSqr() > 1e-4) {
                    Vec3 flat = new Vec3(fwd.x, 0, fwd.z).normalize();
                    // Example: reach 0.7 puts the point 0.7 ahead of the head toward the target
                    // and 0.245 below it.
                    at = head.add(flat.scale(reach)).subtract(0, reach * 0.35, 0);
                } else {
                    at = head;
                }
            }
        }
        if (at == null) return spawnSource;
        double window = liveWindow();
        // Live points outside the window are treated as bad poses and ignored for the spawn point.
        return at.distanceToSqr(spawnSource) < window * window ? at : spawnSource;
    }

    /** How far a live point may stray from the spawn point, scaled by the caster's size. */
    private double liveWindow() {
        Entity user = userEntity();
        // At least 3 blocks; a caster drawn 4 blocks tall gets 6.
        return user == null ? 3.0 : Math.max(3.0, user.getBbHeight() * bodyGrowth(user) * 1.5);
    }

    /** True when the caster's rig has real arms with at least one hand. */
    protected final boolean hasHands() {
        if (attackerId < 0 || !PokemonRig.armsAreArms(attackerId)) return false;
        return RigPose.part(attackerId, PokemonRig.Role.HAND_R) != null
                || RigPose.part(attackerId, PokemonRig.Role.HAND_L) != null;
    }

    /** The right (side > 0) or left hand, or null when the caster has no hands. */
    protected final Vec3 handAt(int side) {
        if (attackerId < 0 || !hasHands()) return null;
        return RigPose.part(attackerId, side > 0 ? PokemonRig.Role.HAND_R : PokemonRig.Role.HAND_L);
    }

    /** Direction a hand has swept over the last windowMs, or null when it has not moved. */
    protected final Vec3 handSweep(int side, long windowMs) {
        if (attackerId < 0 || !hasHands()) return null;
        List<Vec3> path = RigPose.trail(attackerId, side > 0 ? PokemonRig.Role.HAND_R : PokemonRig.Role.HAND_L,
                windowMs);
        if (path.size() < 2) return null;
        // Points from the last trail entry to the first; under 0.01 blocks in total counts as no
        // movement.
        Vec3 d = path.get(0).subtract(path.get(path.size() - 1));
        return d.lengthSqr() > 1e-4 ? d.normalize() : null;
    }

    /**
     * Draws a tapering ribbon along a hand's recent path. Segments that jump too far
     * (teleports, pose resets) are skipped. Returns whether anything was drawn.
     */
    protected final boolean edgeFlow(VertexConsumer buf, Vec3 camPos, Vector3f right, Vector3f up, int side,
                                     long windowMs, float width, int glow, int core, float alpha) {
        if (attackerId < 0) return false;
        List<Vec3> path = RigPose.trail(attackerId, side > 0 ? PokemonRig.Role.HAND_R : PokemonRig.Role.HAND_L,
                windowMs);
        if (path.size() < 2) return false;
        ClientLevel lvl = Minecraft.getInstance().level;
        Entity self = lvl != null ? lvl.getEntity(attackerId) : null;
        double span = self != null ? drawnBox(self).getSize() : 1.0;
        // Segments longer than 0.8 blocks, or 40% of the caster's box size when that is larger,
        // are skipped; a box of size 3 allows 1.2.
        double maxSeg = Math.max(0.8, span * 0.4);
        double maxSqr = maxSeg * maxSeg;
        int n = path.size();
        boolean drew = false;
        for (int i = 0; i + 1 < n; i++) {
            Vec3 a = path.get(i);
            Vec3 b = path.get(i + 1);
            double d = a.distanceToSqr(b);
            // Also skips near-duplicate points, under about 0.003 blocks apart.
            if (d < 1e-5 || d > maxSqr) continue;
            // Taper from 1 at the first trail point down to 1/n; with 5 points k is 1, 0.8, 0.6,
            // 0.4. The glow keeps at least 10% of its width.
            float k = 1f - (float) i / n;
            FxGeometry.segment(buf, camPos, right, up, a, b, width * (0.9f * k + 0.1f), glow, alpha * k);
            FxGeometry.segment(buf, camPos, right, up, a, b, width * 0.35f * k, core, alpha * 0.85f * k);
            drew = true;
        }
        return drew;
    }

    /** The right hand, else the left, else the fallback. */
    protected final Vec3 mainHand(Vec3 fallback) {
        Vec3 r = handAt(1);
        if (r != null) return r;
        Vec3 l = handAt(-1);
        return l != null ? l : fallback;
    }

    /** The right (side > 0) or left foot, or null when unknown. */
    protected final Vec3 liveFoot(int side) {
        if (attackerId < 0) return null;
        return RigPose.part(attackerId, side > 0 ? PokemonRig.Role.FOOT_R : PokemonRig.Role.FOOT_L);
    }

    /** The right foot, else the left, else the fallback. */
    protected final Vec3 leadFoot(Vec3 fallback) {
        Vec3 r = liveFoot(1);
        if (r != null) return r;
        Vec3 l = liveFoot(-1);
        return l != null ? l : fallback;
    }

    /**
     * Between the hands, for an orb held out in front. Used when the rig has real arms,
     * or the hand points sit above the lower third of the body; otherwise the fallback.
     */
    protected final Vec3 orbAnchor(Vec3 fallback) {
        if (attackerId < 0) return fallback;
        Vec3 r = RigPose.part(attackerId, PokemonRig.Role.HAND_R);
        Vec3 l = RigPose.part(attackerId, PokemonRig.Role.HAND_L);
        // Midway between the hands when both exist, else whichever one does.
        Vec3 mid = r != null && l != null ? r.add(l).scale(0.5) : r != null ? r : l;
        if (mid == null) return fallback;
        if (PokemonRig.armsAreArms(attackerId)) return mid;
        ClientLevel level = Minecraft.getInstance().level;
        Entity user = level != null ? level.getEntity(attackerId) : null;
        // Without real arms, hand points count only above 30% of the hitbox height, measured from
        // the entity's feet.
        if (user != null && mid.y > user.getY() + user.getBbHeight() * 0.3) return mid;
        return fallback;
    }

    private boolean dodged;

    /** Set by melee moves; a miss then whiffs beside the body instead of past it. */
    private boolean contact;

    /** Marks this as a contact (melee) move. */
    protected final void contactMove() { this.contact = true; }

    /** The body's box, captured when it left, so dust lands under where it stood. */
    private AABB vacatedBody;
    /** Where the whiff was aimed, computed at miss time. */
    private AABB vacatedAim;
    /** Ticks since the miss. */
    private int missAge;
    /** Which side the whiff falls on, decided once: +1 or -1. */
    private int missSide = 1;
    /** True once the dodge window ends without the body leaving; the aim then swings wide. */
    private boolean wide;

    @Override
    public final void miss(boolean dodged) {
        // A second call does nothing, so the side, the vacated box and the dust kick are fixed by
        // the first call.
        if (missed) return;
        missed = true;
        this.dodged = dodged;
        missAge = 0;
        missSide = missSideFor();
        // Captured before retarget() replaces the aim, so kickOff() and cleared() measure from
        // where the body stood.
        vacatedBody = bodyBox;
        // Side 0 builds the centred whiff used during the dodge hold.
        vacatedAim = whiff(bodyBox, source, 0);
        if (dodged) kickOff();
        // Recompute now the aim is replaced so impact/targetBox reflect the whiff.
        retarget();
        onMissed();
    }

    /** Deterministic per target, attacker and effect type. */
    private int missSideFor() {
        long id = target != null ? target.getId() : 0;
        // + binds tighter than ^, so this is (id·a + attackerId·b) ^ classHash. The class hash
        // lets different effects on the same target and attacker fall on different sides.
        long k = id * 0x9E3779B97F4A7C15L + attackerId * 7146057691288625177L
                ^ getClass().getName().hashCode();
        // Bit 33 picks the side: 0 gives +1, 1 gives -1.
        return (k >>> 33 & 1) == 0 ? 1 : -1;
    }

    /** Hook called once when the move misses. */
    protected void onMissed() {}

    /** A dust kick at the spot the pixelmon stepped clear from. */
    private void kickOff() {
        Vec3 feet = new Vec3(vacatedBody.getCenter().x, vacatedBody.minY, vacatedBody.getCenter().z);
        double r = vacatedBody.getXsize() * 0.5;
        for (int i = 0; i < 8; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(feet.add(out.scale(r * 0.6)).add(0, 0.05, 0),
                    out.scale(0.04 + rnd.nextDouble() * 0.03).add(0, 0.02, 0),
                    14 + rnd.nextInt(8), 0.22f, 0.03f, DODGE_DUST, 0.22f,
                    DODGE_FALL, DODGE_DRAG);
        }
        sound(vacatedBody.getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 1.35f);
    }

    /** World position the effect actually connects at (target-relative). */
    protected Vec3 impactPoint;
    /** The body's box as last measured, before any whiff shifted the aim off it. */
    private AABB bodyBox;
    /** What the effect should attack: the body, or the whiff standing just clear of it. */
    protected AABB targetBox;
    protected Vec3 targetCenter;
    protected Vec3 dir = new Vec3(1, 0, 0);
    protected double surfaceDist;
    protected int age;
    protected boolean dying; // true while fading out after the duration ends or fadeOut()
    protected float fade = 1f; // global alpha multiplier; fades out at end
    protected boolean missed;

    private final List<Mote> motes = new ArrayList<>();
    private final List<Puff> puffs = new ArrayList<>();

    /** The target's body shape, resolved each tick once an effect asks for it. */
    private BodyVolume.Shape bodyShape;
    private boolean samplesBody;

    /** Same, but for the attacker — only resolved by moves that sample the caster's body. */
    private BodyVolume.Shape casterShape;
    private boolean samplesCaster;

    /** Scratch buffer for surface samples. */
    private final double[] sample = new double[6];

    // ---- per-tick orchestration ----

    /** True once the body has moved clear of where it stood when the move missed. */
    private boolean cleared() {
        // Horizontal distance only; a purely vertical move never clears.
        Vec3 a = bodyBox.getCenter();
        Vec3 b = vacatedBody.getCenter();
        double dx = a.x - b.x, dz = a.z - b.z;
        // Example: a 1.2-wide body must move 0.97 blocks from where it stood.
        double need = vacatedBody.getXsize() * 0.6 + 0.25;
        return dx * dx + dz * dz >= need * need;
    }

    @Override
    public final boolean tick() {
        // Dying is set before the fade step, so fading starts on the same tick age reaches
        // duration. At 0.80 per tick fade drops to 0.04 or below on the 15th dying tick (0.8^15 ≈
        // 0.035), and that ends the effect even with particles still alive.
        if (!dying && age >= duration) dying = true;
        if (dying) fade *= 0.80f;
        age++;
        if (missed) missAge++;
        retarget();
        if (!dying) onTick();
        advance(motes);
        advancePuffs();
        if (dying && fade <= 0.04f) return false;
        // keep ticking so in-flight particles can settle after the spawner stops
        return age < duration + 12 || !motes.isEmpty() || !puffs.isEmpty();
    }

    /** Re-measure the target's body and re-anchor the aim and impact every tick. */
    private void retarget() {
        // Re-centre the source every tick: live start points may move while flying.
        source = liveSource();

        // A removed target keeps its last measured box, so the aim and cleared() keep working from
        // where it was.
        if (target != null && !target.isRemoved()) {
            bodyBox = drawnBox(target);
        }
        targetBox = aim();
        targetCenter = targetBox.getCenter();

        Vec3 ray = targetCenter.subtract(source);
        // Falls back to +X when the source sits on the centre, so dir is never a zero vector.
        dir = ray.lengthSqr() > 1.0e-6 ? ray.normalize() : new Vec3(1, 0, 0);
        // Casts from the source through the centre to 4 blocks past it, against the box grown by
        // 0.05. When the source is already inside the box the clip finds nothing, and the point
        // falls back to half the box's X width short of the centre along dir.
        impactPoint = targetBox.inflate(0.05).clip(source, targetCenter.add(dir.scale(4)))
                .orElse(targetCenter.subtract(dir.scale(targetBox.getXsize() / 2)));
        // Never below 0.5 blocks, even when the source is at or inside the impact point.
        surfaceDist = Math.max(0.5, impactPoint.subtract(source).length());

        resolveBody();
    }

    private void resolveBody() {
        // Both shapes are cleared every tick and refetched only once a sampler has set its flag,
        // so an effect's first onTargetBody() or onCasterBody() call gets a box point; the shape
        // is available from the next tick.
        bodyShape = null;
        casterShape = null;
        // After a miss the target's shape is never fetched, so onTargetBody() falls back to the
        // aim box, which is then the whiff rather than the body.
        if (samplesBody && !missed && target != null && !target.isRemoved()) {
            int id = target.getId();
            BodyVolume.want(id);
            bodyShape = BodyVolume.body(id);
        }
        if (samplesCaster && attackerId >= 0) {
            BodyVolume.want(attackerId);
            casterShape = BodyVolume.body(attackerId);
        }
    }

    /**
     * The aim tracks the body until a miss. After a dodge, the whiff holds where the
     * body stood for a grace period and for as long as the body has moved clear of it;
     * otherwise it swings wide to one side.
     */
    private AABB aim() {
        if (!missed) return bodyBox;
        if (dodged && !wide) {
            // The whiff stays at the vacated spot for the first DODGE_GRACE ticks, then only while
            // the body stays clear; once wide is set it never returns to the vacated spot.
            if (missAge < DODGE_GRACE || cleared()) return vacatedAim;
            wide = true;
        }
        return whiff(bodyBox, source, missSide);
    }

    /** Melee moves whiff beside the body; others use the phantom aim. */
    private AABB whiff(AABB body, Vec3 from, int side) {
        return contact ? meleeWhiff(body, from, side) : MissAim.phantom(body, from, side);
    }

    /**
     * Where a melee move goes instead: clear of the body to one side, a little past it
     * along the lunge. Side 0 keeps it centred.
     */
    private static AABB meleeWhiff(AABB body, Vec3 from, int side) {
        Vec3 c = body.getCenter();

        Vec3 lunge = new Vec3(c.x - from.x, 0, c.z - from.z);
        Vec3 d = lunge.lengthSqr() > 1e-6 ? lunge.normalize() : new Vec3(1, 0, 0);
        // Perpendicular to the lunge, scaled by side, so side 0 leaves no sideways offset.
        Vec3 right = new Vec3(-d.z, 0, d.x).scale(side);

        // Example: a 1.0-wide body puts the whiff 1.4 blocks to the side and 0.6 past it, 0.9
        // wide, spanning the body's full height.
        double clear = body.getXsize() * 0.5 + WHIFF_CLEAR;
        Vec3 at = c.add(right.scale(clear)).add(d.scale(WHIFF_OVERSHOOT));
        double half = Math.max(0.45, body.getXsize() * 0.35);
        return new AABB(at.x - half, body.minY, at.z - half, at.x + half, body.maxY, at.z + half);
    }

    /**
     * Base tick behavior. Emitters call mote()/puff() here; respect {@code dying}
     * implicitly by simply not being called (tick() stops calling onTick once dying).
     */
    protected abstract void onTick();

    protected abstract void renderCore(VertexConsumer buf, Vec3 camPos, Vector3f right, Vector3f up, float partialTick);

    /** Contributes to the fog pass. Override for smoke/dust layers. */
    protected void renderDark(VertexConsumer dark, Vec3 camPos, Vector3f right, Vector3f up, float t) {}

    @Override
    public final void render(VertexConsumer buf, Vec3 camPos, Vector3f right, Vector3f up, float partialTick) {
        for (Mote m : motes) {
            Vec3 cur = m.prev.lerp(m.pos, partialTick);
            // Motes shrink to 65% of their size and fade linearly to zero over their life.
            float lifeF = (float) m.age / (float) m.life;
            float s = m.size * (1f - lifeF * 0.35f);
            float a = (1f - lifeF) * fade;
            FxGeometry.spark(buf, camPos, right, up, cur.x, cur.y, cur.z, s, m.color, m.halo, a);
        }
        renderCore(buf, camPos, right, up, age + partialTick);
    }

    @Override
    public final void renderFog(VertexConsumer dark, Vec3 camPos, Vector3f right, Vector3f up, float partialTick) {
        for (Puff p : puffs) {
            Vec3 cur = p.prev.lerp(p.pos, partialTick);
            float lifeF = (float) p.age / (float) p.life;
            // Fades in over roughly the first 29% of life (lifeF × 3.5 reaches 1), then falls off
            // as 1 − lifeF²; halfway through, alpha is 0.75 × peak.
            float a = p.peak * Math.min(1f, lifeF * 3.5f) * (1f - lifeF * lifeF) * fade;
            FxGeometry.puff(dark, camPos, right, up, cur.x, cur.y, cur.z, p.size, p.color, p.color, a, 7);
        }
        renderDark(dark, camPos, right, up, age + partialTick);
    }

    @Override
    public void fadeOut() { this.dying = true; }

    // ---- particle helpers ----

    protected void mote(Vec3 pos, Vec3 vel, int life, float size, int color, int halo, float gravity, float drag) {
        // Past the cap, new motes are silently dropped.
        if (motes.size() >= MAX_MOTES) return;
        Mote m = new Mote();
        // Life is at least 2 ticks, which also keeps lifeF's divisor non-zero in render.
        m.pos = pos; m.prev = pos; m.vel = vel; m.life = Math.max(2, life);
        m.size = size; m.color = color; m.halo = halo; m.gravity = gravity; m.drag = drag;
        motes.add(m);
    }

    protected void puff(Vec3 pos, Vec3 vel, int life, float size, float grow, int color, float peak) {
        // Gravity 0 and drag 1 make a free-flying puff whose velocity is never changed.
        puff(pos, vel, life, size, grow, color, peak, 0, 1);
    }

    /** A puff that falls and settles like a mote does — for dust. */
    protected void puff(Vec3 pos, Vec3 vel, int life, float size, float grow, int color, float peak,
                        float gravity, float drag) {
        // Past the cap, new puffs are silently dropped.
        if (puffs.size() >= MAX_PUFFS) return;
        Puff p = new Puff();
        p.pos = pos; p.prev = pos; p.vel = vel; p.life = Math.max(2, life);
        p.size = size; p.grow = grow; p.color = color; p.peak = peak;
        p.gravity = gravity; p.drag = drag;
        puffs.add(p);
    }

    private void advance(List<Mote> list) {
        Iterator<Mote> it = list.iterator();
        while (it.hasNext()) {
            Mote m = it.next();
            m.prev = m.pos;
            // Free-flying motes with no gravity and no drag keep their velocity untouched.
            if (m.gravity != 0 || m.drag != 1f) {
                m.vel = m.vel.add(0, -m.gravity, 0).scale(m.drag);
            }
            m.pos = m.pos.add(m.vel);
            // Only particles with positive gravity that are moving down ever look for a floor.
            if (m.gravity > 0 && m.vel.y < 0) {
                // The floor is sampled once, at the x and z where the particle first moves
                // downward; sideways drift afterwards does not resample it. NO_FLOOR is negative
                // infinity, so the landing test below never passes and the particle falls until
                // its life ends.
                if (Double.isNaN(m.floor)) m.floor = restFloor(m.pos.x, m.pos.z, m.pos.y);
                if (m.pos.y < m.floor + REST_LIFT) {
                    m.pos = new Vec3(m.pos.x, m.floor + REST_LIFT, m.pos.z);
                    m.vel = new Vec3(m.vel.x * REST_SKID, 0, m.vel.z * REST_SKID);
                    // Zeroing gravity means this block never runs again for this particle, and
                    // drag alone slows the remaining 40% skid.
                    m.gravity = 0;
                }
            }
            m.age++;
            if (m.age >= m.life) it.remove();
        }
    }

    private void advancePuffs() {
        Iterator<Puff> it = puffs.iterator();
        while (it.hasNext()) {
            Puff p = it.next();
            p.prev = p.pos;
            if (p.gravity != 0 || p.drag != 1f) {
                p.vel = p.vel.add(0, -p.gravity, 0).scale(p.drag);
            }
            p.pos = p.pos.add(p.vel);
            p.size += p.grow;
            if (p.gravity > 0 && p.vel.y < 0) {
                // Same landing rule as motes: one floor sample on the first downward tick, then a
                // snap to REST_LIFT above it with a 40% skid.
                if (Double.isNaN(p.floor)) p.floor = restFloor(p.pos.x, p.pos.z, p.pos.y);
                if (p.pos.y < p.floor + REST_LIFT) {
                    p.pos = new Vec3(p.pos.x, p.floor + REST_LIFT, p.pos.z);
                    p.vel = new Vec3(p.vel.x * REST_SKID, 0, p.vel.z * REST_SKID);
                    p.gravity = 0;
                }
            }
            p.age++;
            if (p.age >= p.life) it.remove();
        }
    }

    // ---- random geometry helpers ----

    protected Vec3 jitter(double m) {
        return new Vec3((rnd.nextDouble() - 0.5) * 2 * m, (rnd.nextDouble() - 0.5) * 2 * m, (rnd.nextDouble() - 0.5) * 2 * m);
    }

    /** Unit vector perpendicular to dir, rotated by angle around dir. */
    protected Vec3 aroundAim(double angle) {
        // When dir is vertical, the cross product is zero and +X stands in for the first
        // perpendicular.
        Vec3 perp = dir.cross(new Vec3(0, 1, 0));
        if (perp.lengthSqr() < 1e-6) perp = new Vec3(1, 0, 0);
        perp = perp.normalize();
        Vec3 perp2 = perp.cross(dir).normalize();
        return perp.scale(Math.cos(angle)).add(perp2.scale(Math.sin(angle)));
    }

    /**
     * A point just off the target's body surface, or inside the aim box when no
     * shape is available.
     */
    protected Vec3 onTargetBody() {
        samplesBody = true;
        if (bodyShape != null && bodyShape.surface(rnd, sample)) {
            // Entries 0–2 are the surface point and 3–5 the direction it is lifted along by
            // SKIN_LIFT.
            return new Vec3(sample[0] + sample[3] * SKIN_LIFT,
                    sample[1] + sample[4] * SKIN_LIFT,
                    sample[2] + sample[5] * SKIN_LIFT);
        }
        return inAimBox();
    }

    /** A point on the attacker's body. For moves that start on them: charges, aura, afterimages. */
    protected Vec3 onCasterBody() {
        samplesCaster = true;
        if (casterShape != null && casterShape.surface(rnd, sample)) {
            return new Vec3(sample[0] + sample[3] * SKIN_LIFT,
                    sample[1] + sample[4] * SKIN_LIFT,
                    sample[2] + sample[5] * SKIN_LIFT);
        }
        return inCasterBox();
    }

    protected final BodyVolume.Shape casterShape() { samplesCaster = true; return casterShape; }

    private Vec3 inCasterBox() {
        Entity user = userEntity();
        // Without a caster entity, the fallback box hangs mostly below the source: 1.2 below and
        // 0.4 above.
        return inBox(user != null ? drawnBox(user) : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6)));
    }

    /** The raw target shape, for effects that want their own anchor. */
    protected final BodyVolume.Shape bodyShape() { samplesBody = true; return bodyShape; }

    private Vec3 inAimBox() {
        return new Vec3(targetBox.minX + rnd.nextDouble() * targetBox.getXsize(),
                targetBox.minY + rnd.nextDouble() * targetBox.getYsize(),
                targetBox.minZ + rnd.nextDouble() * targetBox.getZsize());
    }

    /** A random point inside the box. */
    protected Vec3 inBox(AABB b) {
        return new Vec3(b.minX + rnd.nextDouble() * b.getXsize(),
                b.minY + rnd.nextDouble() * b.getYsize(),
                b.minZ + rnd.nextDouble() * b.getZsize());
    }

    /** Ground point under/near the target's feet. */
    protected Vec3 ground() {
        // Follows targetBox, so after a miss this is under the whiff.
        return new Vec3(targetCenter.x, targetBox.minY, targetCenter.z);
    }

    /** The attacker's entity while it still exists, otherwise null. */
    protected final Entity userEntity() {
        if (attackerId < 0) return null;
        net.minecraft.client.multiplayer.ClientLevel lvl = net.minecraft.client.Minecraft.getInstance().level;
        Entity e = lvl != null ? lvl.getEntity(attackerId) : null;
        return e == null || e.isRemoved() ? null : e;
    }

    protected final Vec3 casterGround() {
        Entity user = userEntity();
        if (user == null) return ground();
        double x = user.getX(), z = user.getZ();
        // Searches down from the caster's feet; when no surface is in reach it returns the feet
        // height.
        return new Vec3(x, surfaceUnder(x, z, user.getBoundingBox().minY), z);
    }

    protected final Vec3 groundAt(double x, double z) {
        return new Vec3(x, surfaceUnder(x, z, targetBox.minY), z);
    }

    /**
     * The surface under a point, searched at most SURFACE_REACH blocks below it.
     *
     * @return the surface, or {@code above} when none is found.
     */
    protected static double surfaceUnder(double x, double z, double above) {
        double y = floorColumn(x, z, above, SURFACE_REACH);
        return Double.isNaN(y) ? above : y;
    }

    /** Where a falling particle comes to rest below {@code above}, at any depth, or NO_FLOOR. */
    private static double restFloor(double x, double z, double above) {
        double y = floorColumn(x, z, above, Double.POSITIVE_INFINITY);
        return Double.isNaN(y) ? NO_FLOOR : y;
    }

    /**
     * The surface of a column: the top of its highest motion-blocking block, or, when
     * that is above the point, the first floor below it.
     *
     * @return the surface, or NaN when the column is not loaded, is empty, or its top is
     * more than {@code maxDrop} below the point.
     */
    private static double floorColumn(double x, double z, double above, double maxDrop) {
        Minecraft mc = Minecraft.getInstance();
        // Non-finite heights (such as NO_FLOOR) cannot index a block, so they give no surface.
        if (mc.level == null || !Double.isFinite(above)) return Double.NaN;

        BlockPos at = BlockPos.containing(x, above, z);
        if (!mc.level.hasChunkAt(at)) return Double.NaN;

        int top = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.getX(), at.getZ());
        // A heightmap top within 2 blocks of the build floor is treated as an empty column.
        if (top <= mc.level.getMinBuildHeight() + 2) return Double.NaN;
        // A column top more than maxDrop below the point counts as out of reach.
        if (above - top > maxDrop) return Double.NaN;

        // The collision shape gives the real surface of slabs and other partial blocks.
        BlockPos topBlock = new BlockPos(at.getX(), top - 1, at.getZ());
        VoxelShape shape = mc.level.getBlockState(topBlock).getCollisionShape(mc.level, topBlock);
        // The collision top is capped at 1, so taller shapes such as fences still report the top
        // of their own block; an empty collision shape falls back to the heightmap top.
        double surface = shape.isEmpty() ? top : top - 1 + Math.min(1, shape.max(Direction.Axis.Y));
        // A column top above the point is an overhang; look for a floor beneath instead.
        return surface <= above + FLOOR_SLACK ? surface : floorBelow(mc, at.getX(), at.getZ(), above);
    }

    /**
     * The first collision surface at or below {@code above}, scanning at most
     * SURFACE_REACH blocks down.
     *
     * @return the floor, or NaN when there is nothing solid in reach.
     */
    private static double floorBelow(Minecraft mc, int bx, int bz, double above) {
        int from = Mth.floor(above);
        // Scans at most SURFACE_REACH blocks and never below the build floor.
        int limit = Math.max(mc.level.getMinBuildHeight(), from - SURFACE_REACH);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = from; y >= limit; y--) {
            at.set(bx, y, bz);
            VoxelShape shape = mc.level.getBlockState(at).getCollisionShape(mc.level, at);
            if (shape.isEmpty()) continue;

            double surface = y + Math.min(1, shape.max(Direction.Axis.Y));
            // A surface above the point, like the block the point is buried in, is passed over and
            // the scan continues downward.
            if (surface <= above + FLOOR_SLACK) return surface;
        }
        return Double.NaN;
    }

    protected static float drawnHeight(Entity t) { return t.getBbHeight() * bodyGrowth(t); }

    protected static float drawnWidth(Entity t) { return t.getBbWidth() * bodyGrowth(t); }

    /** The hitbox grown to the drawn model size, keeping its base. */
    protected static AABB drawnBox(Entity t) {
        AABB box = t.getBoundingBox();
        float g = bodyGrowth(t);
        // Growth within 2% of 1 returns the hitbox unchanged.
        if (Math.abs(g - 1f) < 0.02f) return box;

        double hx = box.getXsize() * 0.5 * g;
        double hz = box.getZsize() * 0.5 * g;
        double cx = (box.minX + box.maxX) * 0.5;
        double cz = (box.minZ + box.maxZ) * 0.5;
        // Scales width and height around the horizontal centre, keeping the base: a 1 × 2 box at
        // growth 1.5 becomes 1.5 × 3.
        return new AABB(cx - hx, box.minY, cz - hz, cx + hx, box.minY + box.getYsize() * g, cz + hz);
    }

    /**
     * The box of the body <b>as it is standing right now</b>: the hitbox grown to the
     * drawn size and model span, widened to the measured reach and raised to the
     * measured top. Null when the entity is gone.
     */
    protected static AABB posedBox(Entity t) {
        if (t == null || t.isRemoved()) return null;

        AABB box = t.getBoundingBox();
        float g = bodyGrowth(t);
        float span = modelSpan(t);

        double hx = box.getXsize() * 0.5 * g * span;
        double hz = box.getZsize() * 0.5 * g * span;

        // The measured reach only ever widens the box, never narrows it.
        double reach = com.telvivel.mod.rig.BodyVolume.reach(t.getId());
        if (reach > hx) hx = reach;
        if (reach > hz) hz = reach;

        double lo = box.minY;
        double hi = lo + box.getYsize() * g;
        double top = com.telvivel.mod.rig.BodyVolume.top(t.getId());
        // The measured top only raises the box, never lowers it.
        if (top > hi) hi = top;

        // Centred on the entity's position, not the hitbox centre.
        double cx = t.getX();
        double cz = t.getZ();
        return new AABB(cx - hx, lo, cz - hz, cx + hx, hi, cz + hz);
    }

    /** The model's span correction for pixelmon; 1 for everything else. */
    private static float modelSpan(Entity target) {
        return target instanceof AbstractBaseEntity mon
                ? ModelSpan.correction(mon.getPokemon())
                : 1f;
    }

    protected final AABB posedUserBox() { return posedBox(userEntity()); }

    protected final AABB posedTargetBox() { return posedBox(targetEntity()); }

    /** Apparent size multiplier to apply to world-space anchor offsets/radii. */
    protected static float bodyGrowth(Entity t) {
        if (!(t instanceof AbstractClientEntity mon)) return 1f;
        // Giants are sized by their own rendering; trust the hitbox there.
        if (WorldBossGiant.isGiant(t)) return 1f;

        double hitbox = t.getBoundingBox().getYsize();
        double model = modelHeight(mon);
        // Guards the division against a flat hitbox or a form without dimensions.
        if (hitbox < 1.0e-3 || model <= 0) return 1f;

        // Ratio of model height to hitbox height, clamped to 0.35–6; a 3-block model on a
        // 1.5-block hitbox gives 2.
        return Mth.clamp((float) (model / hitbox), 0.35f, 6.0f);
    }

    /** Full rendered model height in blocks, or -1 when the form has no dimensions. */
    private static double modelHeight(AbstractClientEntity mon) {
        Stats stats = mon.getForm();
        if (stats == null || stats.getDimensions() == null) return -1.0;
        // Models are drawn 1.3x larger when the graphics setting scales them up.
        float modelScale = PixelmonConfigProxy.getGraphics().isScaleModelsUp() ? 1.3f : 1.0f;
        return stats.getDimensions().getHeight() * modelScale
                * mon.getScaleFactor() * mon.getPixelmonScale();
    }

    protected void sound(Vec3 at, SoundEvent event, float volume, float pitch) {
        MoveSounds.play(this, at, event, volume, pitch);
    }

    /** Shakes the camera when the local player is within range of the impact; softer on a miss. */
    protected void traumaNear(float amount, double range) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && player.distanceToSqr(impactPoint.x, impactPoint.y, impactPoint.z) < range * range) {
            // On a miss only 40% of the trauma reaches the camera.
            FxEngine.addTrauma(missed ? amount * MISS_TRAUMA : amount);
        }
    }
}
