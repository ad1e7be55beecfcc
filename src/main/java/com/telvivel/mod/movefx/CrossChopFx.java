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
 * "Cross Chop" - a heavy cross-shaped strike. The edges hone bright while the move charges, the blades
 * are driven forward, then sweep across in a cross and strike the target with a spin, leaving a lingering
 * slash mark. Without hands to draw on, a blade is drawn from each shoulder and swept across on its own.
 */
final class CrossChopFx extends AbstractMoveFx {

    // Palette: white and warm glare for the blades, pale orange for their edges, ember for the lingering
    // mark and dark dust for the ground.
    private static final int WHITE = 0xFFFFFFFF, GLARE = 0xFFFFF6E2, PALE_ORANGE = 0xFFFFC98A, EMBER = 0xFFFF9A44, DUST = 0xFF4A4238;

    /**
     * With duration 20 these give a raise end of tick 4 and a slash at tick 10. See the
     * constructor for the minimums.
     */
    private static final float RAISE_END = 0.20f, SLASH_AT = 0.48f; // hone phase, then drive until the slash
    private static final int SWEEP_LEAD = 2, SWEEP_TICKS = 5, MARK_TICKS = 20; // sweep lead before the slash, sweep time, mark linger
    private static final int BLADE_TAIL = 5, FRAGMENTS = 8, STROKE_SEGMENTS = 9, TRAIL_PLANES = 1; // stroke resolution; trail planes
    private static final float FAN_LAG = 2.5f; // how many ticks behind the tip the fan's trailing edge is sampled

    /** A shard flung out from the cut - {@code heading} is its direction, {@code len}/{@code width} its size. */
    private record Fragment(Vec3 heading, float len, float width) {}

    private final Entity user;
    private final List<Fragment> fragments = new ArrayList<>();
    private final int raiseEnd, slashTick, markEnd;
    private float hone;                 // the brightness of the edges powering up
    private boolean driving, crossed;   // drive started / cut delivered
    private float flash;                // the cut's flash + fragment scatter
    private Vec3 hitAt, markOffset;     // the cut point and the offset that pins the slash mark to the target

    CrossChopFx(final Vec3 source, final Entity user, final Entity target, final Vec3 targetFallback,
                final float scale, final int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // The hone phase always gets at least 2 ticks, and the slash lands at least 4 ticks after
        // it ends, so the drive phase never collapses. For duration 20 this gives raise 4, slash
        // max(8, 10) = 10 and markEnd 30. For duration 5 it gives raise 2 and slash 6.
        final int raise = Math.max(2, Math.round(this.duration * RAISE_END));
        final int slash = Math.max(raise + 4, Math.round(this.duration * SLASH_AT));
        this.raiseEnd = raise;
        this.slashTick = slash;
        this.markEnd = slash + MARK_TICKS;
    }

    /** The user's drawn box, or a small box at the source point if there is no user. */
    private AABB body() {
        // A removed user is treated like no user, so the blades keep drawing around the source
        // point.
        return this.user == null || this.user.isRemoved() ? new AABB(this.source.subtract(0.5, 1.0, 0.5), this.source.add(0.5, 0.5, 0.5))
                                                          : drawnBox(this.user);
    }

    /** The root of the blade on the given side (-1 or +1), forward of the body's center. */
    private Vec3 shoulder(final AABB box, final int side) {
        return box.getCenter().add(this.dir.scale(box.getXsize() * 0.34))
                  .add(aroundAim(0).scale(side * box.getXsize() * 0.34))
                  .add(0, box.getYsize() * 0.16, 0);
    }

    /** How far a drawn blade reaches from its root. */
    private float bladeLength(final AABB box) {
        return (float) Math.max(box.getYsize() * 0.45, box.getXsize() * 0.8);
    }

    /**
     * Once the cut is laid, the mark follows the target's current center by the stored offset, so
     * it stays on a moving target. Before that it falls back to hitAt, which is null until the
     * slash tick.
     */
    private Vec3 mark() { return this.markOffset == null ? this.hitAt : this.targetCenter.add(this.markOffset); }

    /** Smoothstep progress of the cross sweep, starting {@link #SWEEP_LEAD} ticks before the slash. */
    private float sweep(final float t) {
        // The sweep starts SWEEP_LEAD ticks before the slash and takes SWEEP_TICKS ticks, so the
        // blades are already mid-swing when the cut lands. With slash 10, k is 0 at t = 8 and 1 at
        // t = 13. At t = 10, k = 0.4, which smoothsteps to 0.352.
        final float k = (t - (this.slashTick - SWEEP_LEAD)) / (float) SWEEP_TICKS;
        return k <= 0f ? 0f : k >= 1f ? 1f : k * k * (3f - 2f * k);
    }

    /** The blade's angle around the aim: raised diagonally, then swept half a turn across. */
    private double bladeAngle(final int side, final float t) {
        // The two sides start mirrored on the diagonals and turn in opposite directions by a half
        // turn. Side +1 goes from 3π/4 to -π/4, and side -1 goes from π/4 to 5π/4, so the blades
        // cross.
        final double start = side > 0 ? 3 * Math.PI / 4 : Math.PI / 4;
        return start - Math.PI * this.sweep(t) * side;
    }

    /** The blade tip on the given side, kept just above the bottom of the body. */
    private Vec3 bladeTip(final AABB box, final int side, final float t) {
        final Vec3 p = this.shoulder(box, side).add(this.aroundAim(this.bladeAngle(side, t)).scale(this.bladeLength(box)));
        // Only the height is clamped, so a blade swept downward flattens just above the bottom of
        // the box instead of sinking below it.
        return new Vec3(p.x, Math.max(p.y, box.minY + 0.12), p.z);
    }

    @Override
    protected void onTick() {
        final AABB box = body();
        final Vec3 center = box.getCenter();

        // --- Honing: the edges brighten as they gather ---
        if (this.age <= this.raiseEnd) {
            // The hone climbs 0.15 per tick, so it reaches full strength after 7 ticks. A short
            // hone phase simply ends dimmer.
            this.hone = Math.min(1f, this.hone + 0.15f);
            this.gatherSelf(0.45f + 0.45f * this.hone);
            if (this.age == 1) {
                this.sound(center, SoundEvents.GRINDSTONE_USE, 0.6f, 1.6f);
                this.sound(center, SoundEvents.PLAYER_ATTACK_SWEEP, 0.5f, 0.7f);
            }
            if (!this.hasHands()) {
                // Motes along each drawn blade, drifting out toward its tip
                for (int side = -1; side <= 1; side += 2) {
                    final Vec3 along = this.bladeTip(box, side, this.age).subtract(this.shoulder(box, side));
                    this.mote(this.shoulder(box, side).add(along.scale(this.rnd.nextDouble())).add(this.jitter(0.06)),
                              along.normalize().scale(0.05).add(this.jitter(0.015)), 7, 0.05f * this.scale, WHITE, PALE_ORANGE, 0f, 0.94f);
                }
            }
        }

        // --- Drive: the blades are held at full hone until the slash ---
        if (this.age > this.raiseEnd && this.age < this.slashTick) {
            this.hone = 1f;
            // This flag makes the drive sound play once, on the first drive tick, instead of every
            // tick of the drive.
            if (!this.driving) {
                this.driving = true;
                this.sound(center, SoundEvents.BREEZE_JUMP, 0.7f, 0.85f);
            }
            if (!this.hasHands()) {
                // Motes streaming back from each blade tip
                for (int side = -1; side <= 1; side += 2) {
                    final Vec3 tipNow = this.bladeTip(box, side, this.age);
                    this.mote(tipNow.subtract(this.dir.scale(0.15 + this.rnd.nextDouble() * 0.4)).add(this.jitter(0.10)),
                              this.dir.scale(-0.18).add(this.jitter(0.02)), 6, 0.05f * this.scale, GLARE, WHITE, 0f, 0.95f);
                }
            }
            // Dust kicked up behind the feet
            if (this.age % 2 == 0) {
                final Vec3 feet = new Vec3(center.x, box.minY, center.z);
                this.puff(feet.add(this.jitter(0.3)).subtract(this.dir.scale(0.3)), this.dir.scale(-0.05).add(0, 0.03, 0), 12, 0.22f, 0.03f, DUST, 0.2f);
            }
        }

        // --- The cut: the spin lands, fragments scatter, and the slash mark is laid ---
        if (this.age == this.slashTick) {
            this.crossed = true;
            this.flash = 1f;
            this.hitAt = this.impactPoint.subtract(this.dir.scale(0.08));
            // The offset is taken once at the cut. The mark() method re-adds it to the target
            // center each tick.
            this.markOffset = this.hitAt.subtract(this.targetCenter);
            this.sound(this.hitAt, SoundEvents.PLAYER_ATTACK_CRIT, 1f, 0.85f);
            this.sound(this.hitAt, SoundEvents.ANVIL_LAND, 0.7f, 1.45f);
            this.sound(this.hitAt, SoundEvents.NETHERITE_BLOCK_BREAK, 0.6f, 0.8f);
            this.sound(this.hitAt, SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 1.7f);
            this.traumaNear(0.7f, 30);
            this.strikeTarget(1.4f, React.SPIN);
            this.thrustSelf(0f);
            // Fragments flung out along the two diagonals of the cross
            for (int i = 0; i < FRAGMENTS; i++) {
                // Even indices lean +π/4 and odd ones lean -π/4, with ±0.25 rad of scatter. The
                // second half is turned by π, so the eight shards split two per arm across the
                // four ends of the cross.
                final double a = (i % 2 == 0 ? 1 : -1) * (Math.PI / 4.0) + (this.rnd.nextDouble() - 0.5) * 0.5
                        + (i < FRAGMENTS / 2 ? 0 : Math.PI);
                this.fragments.add(new Fragment(this.aroundAim(a).add(this.dir.scale(0.18)).normalize(),
                        0.45f + this.rnd.nextFloat() * 0.35f, 0.07f + this.rnd.nextFloat() * 0.05f));
            }
            // Spark burst from the target's body
            for (int i = 0; i < 34; i++) {
                final Vec3 out = this.aroundAim(this.rnd.nextDouble() * Math.PI * 2).add(this.jitter(0.45)).add(this.dir.scale(0.2)).normalize();
                this.mote(this.onTargetBody(), out.scale(0.18 + this.rnd.nextDouble() * 0.34).add(0, 0.12, 0), 14 + this.rnd.nextInt(12),
                        0.07f * this.scale, this.rnd.nextBoolean() ? WHITE : PALE_ORANGE, GLARE, 0.03f, 0.94f);
            }
            // Shockwave dust kicked out underfoot
            for (int i = 0; i < 10; i++) {
                this.puff(this.ground().add(this.jitter(0.55)), this.jitter(0.05).add(0, 0.05, 0), 24 + this.rnd.nextInt(10), 0.4f, 0.05f, DUST, 0.3f);
            }
        }

        // --- Slash mark: embers rise from the mark while it lingers ---
        if (this.crossed && this.age > this.slashTick && this.age < this.markEnd && this.age % 3 == 0) {
            this.mote(this.mark().add(this.jitter(0.3)), new Vec3(0, 0.035, 0).add(this.jitter(0.015)), 14, 0.045f * this.scale,
                    EMBER, PALE_ORANGE, -0.002f, 0.96f);
        }

        // The flash decays by 16% per tick, which drops it below the 0.03 draw cutoff about 20
        // ticks after the cut (0.84^20 ≈ 0.031).
        if (this.age > this.slashTick) this.flash *= 0.84f;
        // The hone is held until the sweep has finished, then fades 18% per tick. It passes the
        // 0.03 draw cutoff about 18 ticks later.
        if (this.age > this.slashTick + SWEEP_TICKS) this.hone *= 0.82f;
    }

    /**
     * One tapered stroke of the cross: {@link #STROKE_SEGMENTS} quads along {@code along}, widest at the center,
     * shading from the core colour to the edge colour and fading toward both tips.
     */
    private static void cutStroke(final VertexConsumer buffer, final Vec3 cam, final Vec3 center, final Vec3 along,
                                  final Vec3 across, final float halfLen, final float halfWidth,
                                  final int edge, final int core, final float alpha) {
        for (int i = 0; i < STROKE_SEGMENTS; i++) {
            // k runs from -1 at one tip to +1 at the other. With 9 segments no vertex falls
            // exactly on the center.
            final float k0 = i / (float) STROKE_SEGMENTS * 2f - 1f, k1 = (i + 1) / (float) STROKE_SEGMENTS * 2f - 1f;
            // A cosine taper makes the width exactly zero at k = ±1, so the stroke ends in points.
            final float w0 = halfWidth * (float) Math.cos(k0 * Math.PI / 2), w1 = halfWidth * (float) Math.cos(k1 * Math.PI / 2);
            final int c0 = FxGeometry.lerpColor(core, edge, Math.abs(k0)), c1 = FxGeometry.lerpColor(core, edge, Math.abs(k1));
            // At the tips, alpha falls to 45% of the center value.
            final float a0 = alpha * (1f - Math.abs(k0) * 0.55f), a1 = alpha * (1f - Math.abs(k1) * 0.55f);
            final Vec3 p0 = center.add(along.scale(halfLen * k0)), p1 = center.add(along.scale(halfLen * k1));
            final Vec3 s0 = across.scale(w0), s1 = across.scale(w1);
            FxGeometry.quadShaded(buffer, cam,
                    p0.x - s0.x, p0.y - s0.y, p0.z - s0.z, c0, a0,
                    p0.x + s0.x, p0.y + s0.y, p0.z + s0.z, c0, a0,
                    p1.x + s1.x, p1.y + s1.y, p1.z + s1.z, c1, a1,
                    p1.x - s1.x, p1.y - s1.y, p1.z - s1.z, c1, a1);
        }
    }

    /**
     * The area a blade swept between {@code lag} and {@code lead}, as one quad fanning out from the root and
     * fading out toward the trailing edge.
     */
    private static void sweptFan(final VertexConsumer buffer, final Vec3 cam, final Vec3 root, final Vec3 lead,
                                 final Vec3 lag, final float alpha) {
        // The root is passed as both the first and last vertex, so the quad is drawn as a triangle
        // between the root, the current tip and the lagged tip.
        FxGeometry.quadShaded(buffer, cam,
                root.x, root.y, root.z, GLARE, alpha * 0.5f,
                lead.x, lead.y, lead.z, GLARE, alpha,
                lag.x, lag.y, lag.z, PALE_ORANGE, 0f,
                root.x, root.y, root.z, GLARE, alpha * 0.5f);
    }

    /**
     * A trailing plane between the blade ({@code root→tip}) and a copy of it {@code back} blocks behind along
     * the aim, fading out toward the back.
     */
    private void forcePlane(final VertexConsumer buffer, final Vec3 cam, final Vec3 root, final Vec3 tip,
                            final double back, final float alpha) {
        // The back copy is shifted against the aim, so the plane trails behind the blade's
        // direction of travel.
        final Vec3 r = root.subtract(this.dir.scale(back)), t = tip.subtract(this.dir.scale(back));
        FxGeometry.quadShaded(buffer, cam,
                root.x, root.y, root.z, GLARE, alpha,
                tip.x, tip.y, tip.z, WHITE, alpha,
                t.x, t.y, t.z, PALE_ORANGE, 0f,
                r.x, r.y, r.z, PALE_ORANGE, 0f);
    }

    @Override
    protected void renderCore(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft, final Vector3f camUp, final float t) {
        final AABB box = body();

        // The honed edges: either flowing along the hands, or a drawn blade at each shoulder that sweeps
        // across at the slash, with trailing planes and a swept fan while it moves.
        if (this.hone > 0.03f) {
            if (this.hasHands()) {
                final float flow = (float) box.getSize() * 0.055f;
                this.edgeFlow(buffer, cam, camLeft, camUp, 1, 260, flow, PALE_ORANGE, WHITE, 0.95f * this.hone * this.fade);
                this.edgeFlow(buffer, cam, camLeft, camUp, -1, 260, flow, PALE_ORANGE, WHITE, 0.95f * this.hone * this.fade);
            } else {
                final float len = this.bladeLength(box);
                for (int side = -1; side <= 1; side += 2) {
                    final Vec3 root = this.shoulder(box, side), tip = this.bladeTip(box, side, t);
                    // The blade: a shard from pale orange to a white tip
                    FxGeometry.shard(buffer, cam, root, tip, 0.1f * this.scale * this.hone, PALE_ORANGE, WHITE, 0.85f * this.hone * this.fade);
                    // A glow ribbon along the blade
                    FxGeometry.ribbon(buffer, cam, camLeft, camUp, new Vec3[]{root, root.lerp(tip, 0.45), root.lerp(tip, 0.8), tip},
                            0.16f * this.scale * this.hone, 0.03f * this.scale, GLARE, WHITE, 0.55f * this.hone * this.fade, 0.85f * this.hone * this.fade);
                    // A ring at the blade's root
                    MoveFxDraw.camRing(buffer, cam, camLeft, camUp, root, 0.2f * this.scale * this.hone, 0.05f * this.scale, PALE_ORANGE, 0.45f * this.hone * this.fade, 12);
                    // During the drive and shortly after the cut, trailing planes mark the swing, each further one fainter
                    if (t > this.raiseEnd && t < this.slashTick + SWEEP_TICKS) {
                        // Each further plane sits 0.4 blocks farther back and is drawn at 1/(1+i)
                        // of the alpha. With TRAIL_PLANES = 1, only the first plane is drawn.
                        for (int i = 0; i < TRAIL_PLANES; i++) {
                            this.forcePlane(buffer, cam, root, tip, (0.35 + i * 0.4) * this.scale, 0.3f * this.hone * this.fade / (1 + i));
                        }
                        // The swept fan between the tip a moment ago and now
                        sweptFan(buffer, cam, root, tip, this.bladeTip(box, side, t - FAN_LAG), 0.45f * this.hone * this.fade);
                    }
                    // A white streak extending past the tip
                    FxGeometry.segment(buffer, cam, camLeft, camUp, tip, tip.add(tip.subtract(root).normalize().scale(len * 0.3 * this.hone)), 0.05f * this.scale, WHITE, 0.6f * this.hone * this.fade);
                }
            }
        }

        if (this.crossed && this.hitAt != null) {
            // k goes from 0 at the slash to 1 at MARK_TICKS later, so burn fades linearly from 1
            // to 0. For example, 5 ticks after the cut, burn is 0.75.
            final float k = Math.min(1f, (t - this.slashTick) / (float) MARK_TICKS), burn = k < 1f ? 1f - k : 0f;
            // The half-length is never less than 0.85 blocks, so the cross stays readable on short
            // targets.
            final float halfLen = (float) Math.max(0.85, this.targetBox.getYsize() * 0.52);
            final Vec3 at = this.mark();
            for (int arm = 0; arm < 2; arm++) {
                final double a = arm == 0 ? Math.PI / 4 : -Math.PI / 4;
                final Vec3 along = this.aroundAim(a), across = this.aroundAim(a + Math.PI / 2);
                // The cut flash: wide strokes that lengthen and thin as the flash fades
                if (this.flash > 0.03f) {
                    // As the flash drops from 1 toward 0, the stroke grows up to 35% longer while
                    // its width shrinks toward zero.
                    cutStroke(buffer, cam, at, along, across, halfLen * (1f + 0.35f * (1f - this.flash)), 0.26f * this.scale * this.flash, PALE_ORANGE, WHITE, 0.9f * this.flash * this.fade);
                }
                // The lingering mark: a thin ember stroke with a bright core line, burning out over the mark time
                if (burn > 0.02f) {
                    cutStroke(buffer, cam, at, along, across, halfLen * 0.92f, 0.09f * this.scale, EMBER, GLARE, 0.55f * burn * this.fade);
                    FxGeometry.cylinder(buffer, cam, at.subtract(along.scale(halfLen * 0.9)), at.add(along.scale(halfLen * 0.9)), 0.035f * this.scale, 0.035f * this.scale, 6, WHITE, PALE_ORANGE, 0.7f * burn * this.fade, 0.35f * burn * this.fade);
                }
            }
        }

        // The cut's shockwave and fragment shards
        if (this.flash > 0.03f && this.hitAt != null) {
            // The rings grow as the flash fades. The outer ring runs from 0.4 to 3.0 blocks at
            // scale 1.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, this.hitAt, (0.4f + (1f - this.flash) * 2.6f) * this.scale, 0.22f * this.scale, GLARE, 0.55f * this.flash * this.fade, 28);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, this.hitAt, (0.2f + (1f - this.flash) * 1.4f) * this.scale, 0.12f * this.scale, WHITE, 0.45f * this.flash * this.fade, 22);
            for (final Fragment f : this.fragments) {
                // Shards start 0.3 blocks out and fly up to a further 1.9 blocks as the flash
                // decays. Their width also scales with the flash, so they thin as they fly.
                final Vec3 base = this.hitAt.add(f.heading().scale((0.3 + (1f - this.flash) * 1.9) * this.scale));
                final Vec3 tip = base.add(f.heading().scale(f.len() * this.scale));
                FxGeometry.shard(buffer, cam, base, tip, f.width() * this.scale * this.flash, PALE_ORANGE, WHITE, 0.8f * this.flash * this.fade);
            }
            final Vec3 g = this.ground();
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.04, g.z, (0.6f + (1f - this.flash) * 2.2f) * this.scale, 0.28f * this.scale, PALE_ORANGE, 0.4f * this.flash * this.fade, 24);
        }
    }
}
