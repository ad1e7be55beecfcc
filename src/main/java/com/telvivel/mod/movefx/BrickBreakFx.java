/*
 * Plays a timed brick-wall attack. The wall grows out of the ground between user and target, a
 * glowing edge or stone fist charges, and on one tick the wall splits at its seam into
 * physics-driven chunks. onTick moves the state forward once per tick: rise, edge, burst, the
 * broken flag, the impact mark and the chunk positions. renderCore then draws the glowing parts
 * and renderDark the solid ones (wall panels, mortar, fist, chunks) from that state. Both
 * renderers take a fractional tick t, and its excess over age is used to interpolate chunk motion
 * between ticks.
 */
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

// Brick Break. A brick wall rises between the user and the target, the user
// chops it, and the wall splits down its middle seam into tumbling chunks.
final class BrickBreakFx extends AbstractMoveFx {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GLARE = 0xFFFFF0D8;
    private static final int BRICK = 0xFFB4623A;
    private static final int BRICK_PALE = 0xFFD98A50;
    private static final int MORTAR = 0xFF3A2418;
    private static final int EMBER = 0xFFFF9438;
    private static final int DUST = 0xFF6B5442;

    /**
     * Fraction of the duration over which the wall rises; the chop lands at CHOP_AT of the
     * duration, but never sooner than 6 ticks after the wall is complete.
     */
    private static final float WALL_END = 0.21F;
    private static final float CHOP_AT = 0.46F;
    /**
     * The fist stroke starts CHOP_LEAD ticks before chopTick and runs CHOP_TICKS ticks, so it is
     * fully down 2 ticks after the cut.
     */
    private static final int CHOP_LEAD = 3;
    private static final int CHOP_TICKS = 5;
    private static final int CUT_TICKS = 18;
    private static final int WALL_COLUMNS = 6;
    private static final int WALL_COURSES = 6;
    private static final int CHUNKS = 30;
    /**
     * Chunks stay fully opaque until chopTick + 16, then fade over CHUNK_TAIL ticks to nothing at
     * chopTick + CHUNK_LIFE.
     */
    private static final int CHUNK_LIFE = 26;
    private static final int CHUNK_TAIL = 10;
    private static final int WEDGE_SEGMENTS = 8;
    private static final int SPLIT_TICKS = 3;
    /**
     * With three split ticks, a fully split half moves 0.18 * 3 = 0.54 blocks sideways at its foot
     * and 1.08 at its top.
     */
    private static final double SPLIT_STEP = 0.18;

    /**
     * One flying brick. prev keeps the last tick's position for render interpolation, hx/hy/hz are
     * half extents, seed fixes its boulder shape, and resting freezes it once it settles.
     */
    private static final class Chunk {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        float hx, hy, hz;
        double yaw;
        double spin;
        long seed;
        boolean resting;
    }

    private final Entity user;
    private final List<Chunk> chunks = new ArrayList<>();
    /**
     * Tick numbers fixed at construction: wall complete, moment of the cut, and the end of the
     * live cut line.
     */
    private final int wallEnd;
    private final int chopTick;
    private final int cutEnd;
    /**
     * rise is the wall's 0..1 height factor, edge the 0..1 charge of the hand or fist glow, and
     * burst the impact flash that starts at 1 and decays.
     */
    private float rise;
    private float edge;
    private boolean raised;
    private boolean broken;
    private float burst;
    /**
     * hitAt is set only at the cut. markOffset stores it relative to the target centre so the seam
     * effects follow a moving target.
     */
    private Vec3 hitAt;
    private Vec3 markOffset;
    private double groundY;
    private final long fistSeed;

    BrickBreakFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Example: duration 40 gives built 8, chop max(14, 18) = 18 and cutEnd 36. Duration 10
        // gives built 2 and chop max(8, 5) = 8.
        int built = Math.max(2, Math.round(duration * WALL_END));
        int chop = Math.max(built + 6, Math.round(duration * CHOP_AT));
        this.wallEnd = built;
        this.chopTick = chop;
        this.cutEnd = chop + CUT_TICKS;
        // Only a starting value; onTick replaces it with the target's feet every tick.
        this.groundY = targetFallback.y;
        this.fistSeed = rnd.nextLong();
    }

    private AABB body() {
        // Without a live user, a 1-block-wide box reaching from 1 below to 0.5 above the source
        // stands in for the body.
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5))
                : drawnBox(user);
    }

    // The wall stands on the ground in front of the target, set back toward
    // the user along the aim direction.
    private Vec3 wallFoot() {
        // A target 0.6 wide gives the 1.0 minimum; a target 2.0 wide sets the wall 1.7 back from
        // the ground point.
        double standoff = Math.max(1.0, targetBox.getXsize() * 0.85);
        Vec3 g = ground();
        return g.subtract(dir.scale(standoff));
    }

    private float wallWidth() {
        // Never under 3 blocks; a target 2 wide gives 4.4.
        return (float) Math.max(3.0, targetBox.getXsize() * 2.2);
    }

    private float wallHeight() {
        return (float) Math.max(3.0, targetBox.getYsize() * 1.5);
    }

    private Vec3 alongWall(Vec3 foot, double k) {
        // k runs from -1 to 1 across the full width, with 0 at the foot point; aroundAim(0.0)
        // serves as the wall's lateral axis here and below.
        return foot.add(aroundAim(0.0).scale(k * wallWidth() * 0.5));
    }

    private float rising() {
        // Smoothstep of age / wallEnd, clamped to 1: halfway through the rise k = 0.5 gives 0.5,
        // and both ends ease in and out.
        float k = Math.min(1.0F, (float) age / wallEnd);
        return k * k * (3.0F - 2.0F * k);
    }

    // 0..1 progress of the two wall halves parting after the cut.
    private float split(float t) {
        if (!broken) {
            return 0.0F;
        }
        // Measured from chopTick in fractional ticks: t = chopTick + 1.5 gives 0.5.
        float k = (t - chopTick) / SPLIT_TICKS;
        return k <= 0.0F ? 0.0F : Math.min(1.0F, k);
    }

    // Splitting halves peel apart sideways: left slides toward -lateral,
    // right toward +lateral, parting farther higher up the wall.
    private Vec3 splitShift(Vec3 lateral, double side, float split, double y, double h) {
        // The height factor runs from 1 at the foot (y = 0) to 2 at the top (y = h), so the halves
        // lean outward as they part.
        return lateral.scale(side * SPLIT_STEP * SPLIT_TICKS * split * (1.0 + y / Math.max(0.1, h)));
    }

    // One quad of the wall plane with a vertical gradient (brick below,
    // pale brick above).
    private static void wallPanel(VertexConsumer fog, Vec3 cam, Vec3 a, Vec3 b, Vec3 footShift, Vec3 headShift,
            float h, float alpha) {
        // Bottom corners take footShift and top corners headShift, which shears a panel when the
        // shifts differ.
        Vec3 fa = a.add(footShift);
        Vec3 fb = b.add(footShift);
        Vec3 ta = a.add(headShift).add(0.0, h, 0.0);
        Vec3 tb = b.add(headShift).add(0.0, h, 0.0);
        FxGeometry.quadShaded(fog, cam,
                fa.x, fa.y, fa.z, BRICK, alpha,
                fb.x, fb.y, fb.z, BRICK, alpha,
                tb.x, tb.y, tb.z, BRICK_PALE, alpha,
                ta.x, ta.y, ta.z, BRICK_PALE, alpha);
    }

    // Eased fist stroke: raised overhead early, down through the wall late.
    private float stroke(float t) {
        float k = (t - (chopTick - CHOP_LEAD)) / CHOP_TICKS;
        // Quadratic ease-in clamped to 0..1, so the fist speeds up toward the wall.
        return k <= 0.0F ? 0.0F : (k >= 1.0F ? 1.0F : k * k);
    }

    // The stone fist is only drawn when the user has no hands.
    private float fistLive() {
        // Returns the current edge charge, so the fist fades in and out with it.
        return hasHands() ? 0.0F : edge;
    }

    // The wrist travels from raised overhead down and forward through the wall.
    private Vec3 wrist(AABB box, float t) {
        // high sits near the top of the body and slightly forward; low sits low and farther
        // forward. The stroke lerps between them.
        Vec3 high = box.getCenter().add(dir.scale(box.getXsize() * 0.30)).add(0.0, box.getYsize() * 0.85, 0.0);
        Vec3 low = box.getCenter().add(dir.scale(box.getXsize() * 0.62)).add(0.0, box.getYsize() * 0.10, 0.0);
        return high.lerp(low, stroke(t));
    }

    private Vec3 edgeTip(AABB box, float t) {
        float k = stroke(t);
        double reach = Math.max(box.getYsize() * 0.22, box.getXsize() * 0.45);
        // At k = 0 the heading points straight up. At k = 0.5 the up term cancels, leaving forward
        // plus 0.3 down. At k = 1 it is 1.1 forward and 1.6 down.
        Vec3 heading = new Vec3(0.0, 1.0, 0.0).scale(1.0F - k * 2.0F).add(dir.scale(k * 1.1)).add(0.0, -k * 0.60, 0.0);
        Vec3 p = wrist(box, t).add(heading.normalize().scale(reach));
        // Clamping keeps the tip at least 0.12 above the bottom of the body.
        return new Vec3(p.x, Math.max(p.y, box.minY + 0.12), p.z);
    }

    private Vec3 mark() {
        // Falls back to hitAt when no offset is stored; both are assigned together at the cut.
        return markOffset == null ? hitAt : targetCenter.add(markOffset);
    }

    private double seamY() {
        // Half the wall height, kept below the top of the target.
        return Math.min(targetBox.maxY - targetBox.getYsize() * 0.15, groundY + wallHeight() * 0.5);
    }

    @Override
    protected void onTick() {
        final AABB box = body();
        final Vec3 center = box.getCenter();
        // Keep the ground level following the target's feet.
        this.groundY = targetBox.minY;

        // ---- The brick wall rises ----
        if (age <= wallEnd) {
            rise = rising();
            // Sounds fire only on the first tick.
            if (age == 1) {
                sound(wallFoot(), SoundEvents.PISTON_EXTEND, 0.9F, 0.55F);
                sound(wallFoot(), SoundEvents.NETHERITE_BLOCK_PLACE, 0.7F, 0.7F);
            }
            // Three dust puffs per tick, scattered across the wall's width at its foot.
            for (int i = 0; i < 3; i++) {
                Vec3 at = alongWall(wallFoot(), rnd.nextDouble() * 2.0 - 1.0);
                puff(at.add(jitter(0.20)).add(0.0, 0.05, 0.0),
                        new Vec3(0.0, 0.03, 0.0).add(jitter(0.02)),
                        18 + rnd.nextInt(8), 0.30F, 0.04F, DUST, 0.34F);
            }
        } else if (!broken) {
            rise = 1.0F;
        }

        // ---- The fist builds up and strikes once the wall is whole ----
        if (age > wallEnd && age < chopTick) {
            edge = Math.min(1.0F, edge + 0.18F);
            gatherSelf(0.4F + 0.5F * edge);
            // The raised flag keeps the charge sounds to a single play.
            if (!raised) {
                raised = true;
                sound(center, SoundEvents.COPPER_HIT, 0.7F, 1.7F);
                sound(center, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4F, 1.9F);
            }
            if (fistLive() > 0.0F) {
                Vec3 tip = edgeTip(box, age);
                mote(tip.add(jitter(0.12)), jitter(0.02).add(0.0, 0.03, 0.0),
                        8, 0.05F * scale, WHITE, GLARE, 0.0F, 0.94F);
            }
        }

        // ---- The cut: one seam, shockwave out along the swing line ----
        if (age == chopTick) {
            broken = true;
            burst = 1.0F;
            edge = 1.0F;
            // The mark sits 0.08 back from the impact point along the aim direction.
            hitAt = impactPoint.subtract(dir.scale(0.08));
            markOffset = hitAt.subtract(targetCenter);
            sound(wallFoot(), SoundEvents.STONE_BREAK, 1.0F, 0.65F);
            sound(wallFoot(), SoundEvents.DEEPSLATE_BREAK, 0.9F, 0.9F);
            sound(hitAt, SoundEvents.PLAYER_ATTACK_CRIT, 0.85F, 1.0F);
            sound(hitAt, SoundEvents.ANVIL_LAND, 0.6F, 1.25F);
            traumaNear(0.6F, 28.0);
            strikeTarget(1.2F, React.CRUMPLE);
            crushSelf();

            // Chunks start moving this same tick, because the broken block below runs right after.
            spawnChunks();
            for (int i = 0; i < 26; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0)
                        .add(jitter(0.5)).add(dir.scale(0.2)).normalize();
                mote(onTargetBody(), out.scale(0.15 + rnd.nextDouble() * 0.28).add(0.0, 0.12, 0.0),
                        14 + rnd.nextInt(10), 0.065F * scale, rnd.nextBoolean() ? WHITE : BRICK_PALE,
                        GLARE, 0.03F, 0.94F);
            }
            for (int i = 0; i < 14; i++) {
                puff(alongWall(wallFoot(), rnd.nextDouble() * 2.0 - 1.0).add(jitter(0.4))
                                .add(0.0, rnd.nextDouble() * 1.4, 0.0),
                        jitter(0.06).add(0.0, 0.04, 0.0), 30 + rnd.nextInt(14), 0.46F, 0.06F, DUST, 0.42F);
            }
        }

        // Runs every tick from the cut onward, chop tick included.
        if (broken) {
            advanceChunks();
            if (age == chopTick + 8) {
                sound(wallFoot(), SoundEvents.STONE_FALL, 0.8F, 0.8F);
            }
            if (age == chopTick + 16) {
                sound(wallFoot(), SoundEvents.GRAVEL_BREAK, 0.6F, 0.7F);
            }
            // Embers drift up off the seam while the cut line is still live.
            if (age < cutEnd && age % 3 == 0) {
                mote(new Vec3(mark().x, seamY(), mark().z).add(jitter(0.28)),
                        new Vec3(0.0, 0.03, 0.0).add(jitter(0.015)), 14, 0.045F * scale, EMBER, BRICK_PALE, -0.002F, 0.96F);
            }
            // Once broken, edge decays by 0.86 each tick, including the cut tick where it was just
            // set to 1.
            edge *= 0.86F;
        }
        if (age > chopTick) {
            // At 0.85 per tick, burst falls under the 0.03 drawing threshold after 22 ticks
            // (0.85^22 ≈ 0.028).
            burst *= 0.85F;
        }
    }

    private void spawnChunks() {
        float w = wallWidth();
        float h = wallHeight();
        Vec3 foot = wallFoot();
        Vec3 lateral = aroundAim(0.0);
        for (int i = 0; i < CHUNKS; i++) {
            Chunk c = new Chunk();
            // Raising to 1.8 biases chunks toward the seam: a roll of 0.5 becomes 0.287. The
            // random sign picks a half.
            double k = Math.pow(rnd.nextDouble(), 1.8) * (rnd.nextBoolean() ? 1 : -1);
            // Spawn height lies between 15% and 100% of the wall height.
            double up = 0.15 + rnd.nextDouble() * 0.85;
            c.pos = foot.add(lateral.scale(k * w * 0.5)).add(0.0, up * h, 0.0);
            c.prev = c.pos;
            // Sideways speed grows with k, so chunks from the seam barely move sideways and those
            // at the ends fly outward. Every chunk also gets a forward push and an upward kick.
            c.vel = lateral.scale(k * (0.16 + rnd.nextDouble() * 0.14))
                    .add(dir.scale(0.05 + rnd.nextDouble() * 0.16))
                    .add(0.0, 0.10 + rnd.nextDouble() * 0.16, 0.0);
            c.hx = 0.13F + rnd.nextFloat() * 0.13F;
            c.hy = 0.07F + rnd.nextFloat() * 0.07F;
            c.hz = 0.10F + rnd.nextFloat() * 0.10F;
            // yaw starts anywhere in 0..π; spin is up to ±0.25 radians per tick.
            c.yaw = rnd.nextDouble() * Math.PI;
            c.spin = (rnd.nextDouble() - 0.5) * 0.5;
            c.seed = rnd.nextLong();
            chunks.add(c);
        }
    }

    // Bricks fall under gravity, bounce while they land fast, then come to
    // rest on the ground.
    private void advanceChunks() {
        for (Chunk c : chunks) {
            // prev is updated even for resting chunks, so their interpolation collapses to a
            // standstill.
            c.prev = c.pos;
            if (c.resting) {
                continue;
            }
            // Gravity is applied first, then 1.5% drag.
            c.vel = c.vel.add(0.0, -0.052, 0.0).scale(0.985);
            Vec3 next = c.pos.add(c.vel);
            // Offsetting by the half height sets the chunk's underside on the ground.
            double floor = groundY + c.hy;
            if (next.y <= floor) {
                next = new Vec3(next.x, floor, next.z);
                // A chunk landing faster than 0.12 bounces: vy = -0.4 becomes +0.136 with
                // horizontal speed halved. Slower landings put it to rest.
                if (c.vel.y < -0.12) {
                    c.vel = new Vec3(c.vel.x * 0.5, -c.vel.y * 0.34, c.vel.z * 0.5);
                    c.spin *= 0.5;
                } else {
                    c.resting = true;
                    c.vel = Vec3.ZERO;
                    c.spin = 0.0;
                }
            }
            c.pos = next;
            c.yaw += c.spin;
        }
    }

    private float chunkTail(float t) {
        // Example: 16 ticks after the cut the result is 1.0, at 21 it is 0.5, and at 26 or later
        // it is 0.
        return Math.max(0.0F, Math.min(1.0F,
                (CHUNK_LIFE - (t - chopTick)) / CHUNK_TAIL));
    }

    // A strip from top to bottom that narrows and fades toward its tip.
    private static void chopWedge(VertexConsumer buffer, Vec3 cam, Vec3 top, Vec3 bottom,
                                  Vec3 across, float halfWidth, int topColor, int tipColor, float alpha) {
        for (int i = 0; i < WEDGE_SEGMENTS; i++) {
            float k0 = i / (float) WEDGE_SEGMENTS;
            float k1 = (i + 1) / (float) WEDGE_SEGMENTS;
            // Half width shrinks as (1 - k)(1 - 0.35k): 1 at the top, about 0.41 at the middle, 0
            // at the tip.
            float w0 = halfWidth * (1.0F - k0) * (1.0F - k0 * 0.35F);
            float w1 = halfWidth * (1.0F - k1) * (1.0F - k1 * 0.35F);
            Vec3 p0 = top.lerp(bottom, k0);
            Vec3 p1 = top.lerp(bottom, k1);
            Vec3 s0 = across.scale(w0);
            Vec3 s1 = across.scale(w1);
            int c0 = FxGeometry.lerpColor(topColor, tipColor, k0);
            int c1 = FxGeometry.lerpColor(topColor, tipColor, k1);
            // Alpha drops from full at the top to 0.4 of it at the tip.
            FxGeometry.quadShaded(buffer, cam,
                    p0.x - s0.x, p0.y - s0.y, p0.z - s0.z, c0, alpha * (1.0F - k0 * 0.4F),
                    p0.x + s0.x, p0.y + s0.y, p0.z + s0.z, c0, alpha * (1.0F - k0 * 0.4F),
                    p1.x + s1.x, p1.y + s1.y, p1.z + s1.z, c1, alpha * (1.0F - k1 * 0.6F),
                    p1.x - s1.x, p1.y - s1.y, p1.z - s1.z, c1, alpha * (1.0F - k1 * 0.6F));
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        final AABB box = body();
        // split reaches 1 three ticks after the cut; from then on neither renderer draws the wall.
        final float split = split(t);

        // ---- The wall's glowing top edge and its central seam; the halves ----
        // part sideways after the cut.
        if (rise > 0.02F && split < 1.0F) {
            Vec3 foot = wallFoot();
            float h = wallHeight() * rise;
            Vec3 lateral = aroundAim(0.0);
            // Glow dims as the halves part and as the wall is still rising.
            float lit = (1.0F - split) * rise * fade;
            // Passing y = h gives the top-edge shift, twice the shift at the foot.
            Vec3 shiftL = splitShift(lateral, -1.0, split, h, h);
            Vec3 shiftR = splitShift(lateral, 1.0, split, h, h);
            Vec3 left = alongWall(foot, -1.0).add(0.0, h, 0.0).add(shiftL);
            Vec3 right = alongWall(foot, 1.0).add(0.0, h, 0.0).add(shiftR);
            // The seam's top stays unshifted, so the seam remains at the wall's centre while the
            // halves move off it.
            Vec3 seamTop = foot.add(0.0, h, 0.0);
            FxGeometry.segment(buffer, cam, camLeft, camUp,
                    left, seamTop.add(shiftL), 0.10F * scale, EMBER, 0.55F * lit);
            FxGeometry.segment(buffer, cam, camLeft, camUp,
                    seamTop.add(shiftR), right, 0.10F * scale, EMBER, 0.55F * lit);
            // The central seam widens and brightens as the halves part.
            Vec3 seamFoot = foot.add(0.0, 0.05, 0.0);
            FxGeometry.segment(buffer, cam, camLeft, camUp,
                    seamTop, seamFoot, (0.06F + 0.16F * split) * scale, EMBER, (0.30F + 0.50F * split) * lit);
        }

        // ---- The glowing edge, and the arc it paints ----
        if (hasHands() && edge > 0.03F) {
            // Glowing edges along both hands.
            float ew = (float) Math.max(0.05, box.getSize() * 0.055);
            // Called once with 1 and once with -1, the two hands; ew never drops below 0.05.
            edgeFlow(buffer, cam, camLeft, camUp, 1, 260L, ew, GLARE, WHITE, 0.95F * edge * fade);
            edgeFlow(buffer, cam, camLeft, camUp, -1, 260L, ew, GLARE, WHITE, 0.95F * edge * fade);
        }
        float fist = fistLive();
        if (fist > 0.03F) {
            Vec3 w = wrist(box, t);
            Vec3 tip = edgeTip(box, t);
            // The shard spans from 55% of the way along wrist-to-tip out to the tip.
            FxGeometry.shard(buffer, cam, w.lerp(tip, 0.55), tip,
                    0.09F * scale * fist, GLARE, WHITE, 0.9F * fist * fade);
            // The swing paints a light trail through the cut.
            float k = stroke(t);
            // The trail appears only mid-stroke. It joins the pose from 2 ticks earlier to the
            // current one, and its wrist corners have zero alpha so it fades toward the wrist.
            if (k > 0f && k < 1f) {
                Vec3 wasWrist = wrist(box, t - 2f);
                Vec3 wasTip = edgeTip(box, t - 2f);
                FxGeometry.quadShaded(buffer, cam,
                        wasWrist.x, wasWrist.y, wasWrist.z, GLARE, 0f,
                        wasTip.x, wasTip.y, wasTip.z, WHITE, 0.35F * fade,
                        tip.x, tip.y, tip.z, WHITE, 0.55F * fade,
                        w.x, w.y, w.z, GLARE, 0f);
            }
        }

        // ---- The cut line, fading once the chunks fly ----
        if (broken && hitAt != null) {
            // The cut line fades linearly over CUT_TICKS after the chop.
            float k = Math.min(1.0F, (t - chopTick) / (float) CUT_TICKS);
            float live = k < 1.0F ? 1.0F - k : 0.0F;
            Vec3 at = mark();
            Vec3 seam = new Vec3(at.x, seamY(), at.z);
            // The line extends at least 0.6 to the near side and 0.9 of that distance to the far
            // side.
            double half = Math.max(0.6, targetBox.getXsize() * 0.75);
            Vec3 lateral = aroundAim(0.0);
            Vec3 near = seam.subtract(lateral.scale(half));
            Vec3 far = seam.add(lateral.scale(half * 0.9));
            Vec3 across = new Vec3(0.0, 1.0, 0.0);
            if (burst > 0.03F) {
                // The flash wedge starts past the near end by half * 0.4 * burst, so it pulls in
                // and thins as burst decays.
                chopWedge(buffer, cam, near.subtract(lateral.scale(half * 0.4 * burst)), far,
                        across, 0.30F * scale * burst, EMBER, GLARE, 0.9F * burst * fade);
            }
            if (live > 0.02F) {
                chopWedge(buffer, cam, near, far, across, 0.11F * scale, EMBER, GLARE, 0.55F * live * fade);
            }
        }

        // ---- Impact shockwaves at the cut and the wall base ----
        if (burst > 0.03F) {
            Vec3 foot = wallFoot();
            // Ring radius grows as burst decays: 0.6 * scale at the cut, toward 3.6 * scale.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, foot.add(0.0, wallHeight() * 0.5, 0.0),
                    (0.6F + (1.0F - burst) * 3.0F) * scale, 0.26F * scale, BRICK_PALE, 0.5F * burst * fade, 26);
            if (hitAt != null) {
                Vec3 at = mark();
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, new Vec3(at.x, seamY(), at.z),
                        (0.3F + (1.0F - burst) * 1.8F) * scale, 0.16F * scale, WHITE, 0.55F * burst * fade, 22);
            }
            // A flat ring 0.04 above the wall foot, expanding from 0.8 to 3.4 times scale.
            FxGeometry.ring(buffer, cam, foot.x, foot.y + 0.04, foot.z,
                    (0.8F + (1.0F - burst) * 2.6F) * scale, 0.30F * scale, BRICK_PALE, 0.4F * burst * fade, 26);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        final AABB box = body();
        final float split = split(t);

        // ---- The wall: brick panels and mortar lines, split into halves ----
        // after the cut.
        if (rise > 0.02F && split < 1.0F) {
            Vec3 foot = wallFoot();
            float h = wallHeight() * rise;
            // Wall opacity fades with the split, reaching 0 when the halves are fully apart.
            float alpha = 0.92F * fade * (1.0F - split);
            Vec3 lateral = aroundAim(0.0);
            // One panel per column, each shifted with the half it belongs to.
            for (int i = 0; i < WALL_COLUMNS; i++) {
                // Each column's side comes from the sign of its midpoint: with six columns, i = 2
                // spans -1/3..0 and goes left, while i = 3 spans 0..1/3 and goes right. Each half
                // gets three columns.
                double k0 = -1.0 + 2.0 * i / WALL_COLUMNS;
                double k1 = -1.0 + 2.0 * (i + 1) / WALL_COLUMNS;
                double side = k0 + k1 < 0.0 ? -1.0 : 1.0;
                // Foot and top shifts differ, so each column shears outward like its half.
                wallPanel(fog, cam, alongWall(foot, k0), alongWall(foot, k1),
                        splitShift(lateral, side, split, 0.0, h),
                        splitShift(lateral, side, split, h, h), h, alpha);
            }
            // Horizontal mortar courses, each half shifted with its side.
            float wHalf = wallWidth() * 0.5F;
            // Only the five inner courses are drawn; the bottom and top edges get no mortar line.
            for (int c = 1; c < WALL_COURSES; c++) {
                double y = h * c / (double) WALL_COURSES;
                Vec3 mid = foot.add(0.0, y, 0.0);
                Vec3 a = foot.subtract(lateral.scale(wHalf)).add(0.0, y, 0.0);
                Vec3 b = foot.add(lateral.scale(wHalf)).add(0.0, y, 0.0);
                Vec3 offL = splitShift(lateral, -1.0, split, y, h);
                Vec3 offR = splitShift(lateral, 1.0, split, y, h);
                FxGeometry.segment(fog, cam, camLeft, camUp, a.add(offL), mid.add(offL), 0.05F * scale, MORTAR, 0.85F * fade * (1.0F - split));
                FxGeometry.segment(fog, cam, camLeft, camUp, mid.add(offR), b.add(offR), 0.05F * scale, MORTAR, 0.85F * fade * (1.0F - split));
                // Staggered vertical joints, three per course.
                for (int j = 0; j < 3; j++) {
                    // Odd courses put joints at -1, 0 and 1; even courses at -1.5, -0.5 and 0.5. A
                    // joint at exactly 0 moves with the right half.
                    double off = (c % 2 == 0 ? -0.5 : 0.0) + (j - 1);
                    Vec3 shift = splitShift(lateral, off < 0.0 ? -1.0 : 1.0, split, y, h);
                    Vec3 jt = foot.add(lateral.scale(off * wHalf * 0.66)).add(0.0, y, 0.0).add(shift);
                    // Each joint is h / 6 tall, the spacing of one course.
                    FxGeometry.segment(fog, cam, camLeft, camUp, jt, jt.add(0.0, h / 6.0F, 0.0),
                            0.05F * scale, MORTAR, 0.8F * fade * (1.0F - split));
                }
            }
        }

        // ---- The user's fist as stone ----
        float fist = fistLive();
        if (fist > 0.03F) {
            Vec3 w = wrist(box, t);
            // fistSeed keeps the fist's shape fixed; its rotation follows the stroke, up to 0.8.
            FxGeometry.boulder(fog, cam, w, 0.22F * scale, 0.18F * scale, 0.22F * scale,
                    0.35F, fistSeed, stroke(t) * 0.8, BRICK, MORTAR, 0.9F * fist * fade);
        }

        // ---- Brick chunks after the cut ----
        float partial = t - age;
        float tail = chunkTail(t);
        // Before the cut the tail is 1, but the list is empty, so nothing draws.
        if (tail > 0.0F) {
            for (Chunk c : chunks) {
                Vec3 at = c.prev.lerp(c.pos, (double) partial);
                // Rotation is interpolated the same way by adding spin times partial.
                FxGeometry.boulder(fog, cam, at, c.hx, c.hy, c.hz, 0.32F,
                        c.seed, c.yaw + c.spin * partial, BRICK, MORTAR, 0.95F * tail * fade);
            }
        }
    }
}
