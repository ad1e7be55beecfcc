/*
 * Drives a timed visual effect in which a blade grows over the user, swings through the target,
 * and ends in a spray of leaves. The constructor turns the nominal beats into tick boundaries
 * scaled to the actual duration. onTick updates shared state each tick: blade growth, swept-plane
 * and flash strength, the latched cut endpoints and the leaf list. It also plays sounds, spawns
 * motes and strikes the target once. renderCore draws from that state, using the partial tick t.
 * pivot, swing, aim and drawnLength serve both ticking and drawing, so motes and geometry agree on
 * where the blade is.
 */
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
 * SOLAR BLADE — a large blade raised over the user and swung through the target in one stroke,
 * leaving a lit cut across the target and a spray of solar leaves.
 *
 * <p>Per-tick beats ({@code beat(n) = n * duration / NOMINAL}):</p>
 *
 * <pre>
 *   R = [1, RAISE_END]                — the blade grows in over the user, shedding motes.
 *   C = (RAISE_END, CLOSE_END]        — the blade is held high; motes stream off it.
 *   S = (CLOSE_END, STROKE_END]       — the stroke. The blade swings through the plane of
 *                                       {@code dir} and the vertical; at
 *                                       {@code age == contactTick} the cut is latched on the
 *                                       target and the target is struck.
 *   K = after S                       — the burst: ~24 leaves shed along the cut while the
 *                                       blade and the swept plane fade.
 * </pre>
 */
final class SolarBladeFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFDE8;
    private static final int SUN = 0xFFFFF0B0;
    private static final int GOLD = 0xFFFFC94A;
    private static final int GREEN_GOLD = 0xFFCDE861;
    private static final int LEAF = 0xFF63C74D;
    private static final int VERDANT = 0xFF2E8B3D;

    /** Nominal beat count at base duration. */
    private static final int NOMINAL = 54;
    /**
     * Tick boundaries at a duration of NOMINAL; beat() rescales them, so at duration 54 each beat
     * equals its tick.
     */
    private static final int RAISE_END = 12;
    private static final int CLOSE_END = 24;
    private static final int STROKE_END = 30;
    private static final int BURST_BEAT = 36;

    /** Fraction of S at which the cut lands. */
    private static final float CONTACT_FRACTION = 0.72F;
    /** The blade swings through this angle off vertical, tipping toward {@code dir}. */
    private static final double SWING_FROM = -0.95;
    private static final double SWING_TO = 2.0;
    private static final int SEGMENTS = 10;
    private static final int FAN_STEPS = 12;
    private static final int BURST_LEAVES = 24;
    private static final int MAX_LEAVES = 40;

    /**
     * A free-flying leaf; prev keeps last tick's position so drawing can interpolate toward pos.
     */
    private static final class Leaf {
        Vec3 pos, prev, vel, along, side;
        double spin, spinRate;
        float len;
        int age, life;
    }

    private final List<Leaf> leaves = new ArrayList<>();
    private final double fieldY;
    /**
     * With duration 27: raiseEnd 6, closeEnd max(12, 12) = 12, strokeEnd max(15, 15) = 15,
     * contactTick 12 + round(3 × 0.72) = 14, burstTick min(18, max(18, 13)) = 18.
     */
    private final int raiseEnd, closeEnd, strokeEnd, contactTick, burstTick;
    private Vec3 cutFrom, cutTo;
    private float blade, plane, flash;
    private boolean struck, burst;

    SolarBladeFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        fieldY = targetBox.minY;
        raiseEnd = beat(RAISE_END);
        // The floors keep C at least 6 ticks and S at least 3 ticks, however short the duration.
        closeEnd = Math.max(raiseEnd + 6, beat(CLOSE_END));
        strokeEnd = Math.max(closeEnd + 3, beat(STROKE_END));
        // S has at least 3 ticks and the offset is round(length × 0.72), so contactTick always
        // falls strictly inside S.
        contactTick = closeEnd + Math.max(1, Math.round((strokeEnd - closeEnd) * CONTACT_FRACTION));
        // The burst comes at least 3 ticks after the stroke; otherwise it takes the earlier of the
        // nominal beat and 14 ticks before the end. At duration 54 that is min(36, 40) = 36.
        burstTick = Math.min(Math.max(strokeEnd + 3, beat(BURST_BEAT)), Math.max(strokeEnd + 3, duration - 14));
    }

    private int beat(int nominal) {
        // The product is computed in int and divided as float; for duration 108, beat(12) =
        // round(24.0) = 24. Never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private final Entity user;

    private static float clamp01(float f) {
        return f < 0 ? 0 : f > 1 ? 1 : f;
    }

    private AABB body() {
        // Without a live user, a box 1 wide and 1.5 tall around source stands in for the body.
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /** Where the hilt sits: above the body's centre, nudged along {@code dir}. */
    private Vec3 pivot() {
        AABB b = body();
        return b.getCenter().add(0, b.getYsize() * 0.42, 0).add(dir.scale(b.getSize() * 0.12));
    }

    /** Blade reach — at least 2.3 times the body's height. */
    private double bladeLength() {
        AABB b = body();
        // For a 0.6 × 1.8 × 0.6 body, reach is 1.44 but 1.8 × 2.3 = 4.14 wins; the widest edge
        // only decides for very wide, flat bodies.
        double reach = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())) * 0.8;
        return Math.max(reach, b.getYsize() * 2.3);
    }

    /** Blade angle off vertical, in the ({@code dir}, vertical) plane, at tick t. */
    private double swing(float t) {
        // Through R the angle goes from 0.35 × SWING_FROM (about -0.33) at t = 0 to the full -0.95
        // at raiseEnd, then holds through C. A negative angle tips the blade away from dir.
        if (t <= closeEnd) {
            float lift = clamp01(t / Math.max(1, raiseEnd));
            return SWING_FROM * (0.35 + 0.65 * lift);
        }
        // Smoothstep over S from -0.95 to 2.0 rad. The swing is slow at both ends, and halfway it
        // reaches 0.525 rad.
        float k = clamp01((t - closeEnd) / Math.max(1, strokeEnd - closeEnd));
        double eased = k * k * (3 - 2 * k);
        return SWING_FROM + (SWING_TO - SWING_FROM) * eased;
    }

    /** Direction from the hilt toward blade angle {@code a} in the swing plane. */
    private Vec3 aim(double a) {
        // a = 0 points straight up, π/2 along dir, and 2.0 below horizontal, into the forward-down
        // side.
        return dir.scale(Math.sin(a)).add(0, Math.cos(a), 0).normalize();
    }

    /** Blade length along {@code along}, clamped to the field floor so the blade doesn't dig below it. */
    private double drawnLength(Vec3 along, double len) {
        Vec3 hilt = pivot();
        // Level or rising blades need no clamp; only a blade angled downward can reach the floor.
        if (along.y >= -0.05) {
            return len;
        }
        // Distance along the blade to 0.25 above the floor: a hilt 2.5 above it with along.y =
        // -0.5 gives 4.5. The result never goes below 0.5.
        double room = (hilt.y - (fieldY + 0.25)) / -along.y;
        return Math.min(len, Math.max(0.5, room));
    }

    @Override
    protected void onTick() {
        // Decays faster during the stroke. After it, 10 ticks at 0.85 leave about 0.2 of a full
        // flash.
        flash *= age <= strokeEnd ? 0.8F : 0.85F;
        AABB box = body();
        Vec3 center = box.getCenter();

        if (age <= raiseEnd) {
            // Grows by 1/raiseEnd per tick, reaching full size exactly at raiseEnd.
            blade = Math.min(1.0F, blade + 1.0F / Math.max(1, raiseEnd));
            if (age == 1) {
                // The delay is strokeEnd minus RigGestures.SMASH_TO_IMPACT minus one, floored at
                // zero, so the rig gesture is timed against the end of the stroke.
                smashSelf(Math.max(0, strokeEnd - RigGestures.SMASH_TO_IMPACT - 1));
            }
            if (age == 1) {
                sound(center, SoundEvents.BEACON_POWER_SELECT, 0.85F, 1.2F);
                sound(center, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7F, 1.35F);
                sound(center, SoundEvents.GRASS_PLACE, 0.5F, 0.8F);
            }
            if (age % 3 == 0) {
                // Pitch climbs from 1.5 to 1.9 as the blade grows.
                sound(center, SoundEvents.NOTE_BLOCK_BELL.value(), 0.3F, 1.50F + blade * 0.40F);
            }
            // With hands, drawBlade shows an edge glow instead of a blade, so motes along a blade
            // would float in empty air.
            if (!hasHands()) {
                for (int i = 0; i < 3; i++) {
                    double u = rnd.nextDouble();
                    Vec3 up = aim(swing(age));
                    // u spreads motes over the grown part of the blade, clamped at the floor like
                    // the drawn blade.
                    Vec3 at = pivot().add(up.scale(drawnLength(up, bladeLength() * blade) * u));
                    mote(at.add(jitter(0.12)), jitter(0.03).add(0, 0.05, 0),
                            10 + rnd.nextInt(6), 0.055F, rnd.nextInt(4) == 0 ? LEAF : SUN, GOLD, -0.004F, 0.96F);
                }
            }
        } else if (age <= closeEnd) {
            blade = 1.0F;
            // First tick of C.
            if (age == raiseEnd + 1) {
                sound(center, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8F, 0.85F);
                sound(center, SoundEvents.BREEZE_SHOOT, 0.7F, 1.2F);
            }
            // Motes shed off the raised blade.
            if (age % 2 == 0 && !hasHands()) {
                Vec3 carried = aim(swing(age));
                // Motes leave only from the outer half of the blade.
                Vec3 edge = pivot().add(carried.scale(drawnLength(carried, bladeLength()) * (0.5 + rnd.nextDouble() * 0.5)));
                mote(edge, dir.scale(-0.1).add(jitter(0.05)),
                        10 + rnd.nextInt(6), 0.060F, rnd.nextBoolean() ? GREEN_GOLD : WHITE, GOLD, 0.004F, 0.96F);
            }
            if (age % 4 == 0) {
                sound(center, SoundEvents.AZALEA_LEAVES_BREAK, 0.3F, 1.40F + rnd.nextFloat() * 0.3F);
            }
        } else if (age <= strokeEnd) {
            // First tick of S.
            if (age == closeEnd + 1) {
                sound(center, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.65F);
                sound(center, SoundEvents.BREEZE_SHOOT, 0.9F, 0.75F);
            }
            // The whoosh follows the swinging edge.
            if (!hasHands()) {
                for (int i = 0; i < 5; i++) {
                    double u = 0.4 + rnd.nextDouble() * 0.6;
                    Vec3 swept = aim(swing(age));
                    Vec3 edge = pivot().add(swept.scale(drawnLength(swept, bladeLength()) * u));
                    // Adding about π/2 gives the direction in the swing plane that the swing is
                    // moving toward, so the curl throws motes ahead of the edge.
                    Vec3 curl = aim(swing(age) + 1.57).scale(0.16 + rnd.nextDouble() * 0.14);
                    mote(edge, curl.add(jitter(0.05)),
                            12 + rnd.nextInt(8), 0.070F, rnd.nextInt(3) == 0 ? LEAF : WHITE, GREEN_GOLD, 0.008F, 0.95F);
                }
            }
            // THE CUT.
            if (age == contactTick && !struck) {
                // struck, set here and never cleared, limits the cut, the hit and the rising plane
                // to one time.
                struck = true;
                plane = 1.0F;
                flash = 1.0F;
                // Pulls the cut at least 0.35 toward the user along -dir, so it sits on the
                // target's near side.
                Vec3 skin = dir.scale(-Math.max(0.35, targetBox.getXsize() * 0.55));
                // The endpoints lie on opposite sides of the target centre along the blade
                // direction, each tilted by 0.5 rad, so the chord runs across the target roughly
                // along the blade.
                cutFrom = targetCenter.add(aim(swing(age) - 0.5).scale(targetBox.getSize() * 0.9)).add(skin);
                cutTo = targetCenter.add(aim(swing(age) + 0.5).scale(-targetBox.getSize() * 0.9)).add(skin);
                sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.9F, 1.35F);
                sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1.0F, 0.95F);
                sound(impactPoint, SoundEvents.AZALEA_LEAVES_BREAK, 1.0F, 0.6F);
                sound(impactPoint, SoundEvents.BEACON_POWER_SELECT, 0.6F, 0.8F);
                traumaNear(0.8F, 32.0);
                strikeTarget(1.6F, React.SPIN);
                // 30 motes burst from the target body, spread all around the aim axis with an
                // upward lift.
                for (int i = 0; i < 30; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                    mote(onTargetBody(), out.scale(0.24 + rnd.nextDouble() * 0.38).add(0, 0.14, 0),
                            14 + rnd.nextInt(12), 0.080F, rnd.nextBoolean() ? WHITE : GREEN_GOLD, GOLD, 0.020F, 0.95F);
                }
                // These 8 and the 24 burst leaves stay under MAX_LEAVES, so the cap never trims
                // either set.
                for (int i = 0; i < 8; i++) {
                    shedLeaf(onTargetBody(), 0.22);
                }
            }
            // Leaves exist only from the cut onward, so R and C skip this step.
            advanceLeaves();
        } else {
            // The age < duration check stops a burst on the last tick. Without a struck cut, the
            // leaves spread from targetCenter.
            if (!burst && age >= burstTick && age < duration) {
                burst = true;
                sound(targetCenter, SoundEvents.AZALEA_LEAVES_BREAK, 0.9F, 0.9F);
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7F, 1.5F);
                sound(targetCenter, SoundEvents.GRASS_BREAK, 0.6F, 1.1F);
                traumaNear(0.12F, 22.0);
                for (int i = 0; i < BURST_LEAVES; i++) {
                    shedLeaf(cutFrom == null ? targetCenter : cutFrom.lerp(cutTo, rnd.nextDouble()), 0.30);
                }
            }
            // Below 0.04 the blade is no longer drawn. 0.82 per tick reaches that after 17 ticks.
            blade *= 0.82F;
            if (burst) {
                // The plane stays at full strength until the burst, then takes about 28 ticks to
                // drop below its 0.03 draw threshold.
                plane *= 0.88F;
            }
            if (age % 4 == 0) {
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.20F, 1.80F + rnd.nextFloat() * 0.20F);
            }
            advanceLeaves();
        }
    }

    /** Sheds one solar leaf at {@code at}, thrown outward and slightly up. */
    private void shedLeaf(Vec3 at, double power) {
        // Past the cap a request is dropped, not queued.
        if (leaves.size() >= MAX_LEAVES) {
            return;
        }
        Leaf l = new Leaf();
        l.pos = at;
        l.prev = at;
        Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
        // Outward speed is 0.6 to 1.6 times power, plus a lift of 0.08 to 0.16 per tick.
        l.vel = out.scale(power * (0.6 + rnd.nextDouble())).add(0, 0.08 + rnd.nextDouble() * 0.08, 0);
        l.along = out.add(0, 0.5, 0).normalize();
        Vec3 s = l.along.cross(new Vec3(0, 1, 0));
        // The cross with vertical vanishes when along points straight up; the x axis then serves
        // as the flutter side.
        l.side = s.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : s.normalize();
        l.spin = rnd.nextDouble() * Math.PI * 2;
        l.spinRate = 0.18 + rnd.nextDouble() * 0.22;
        l.len = (float) (Math.max(0.35, targetBox.getSize() * 0.26) * (0.7 + rnd.nextDouble() * 0.6));
        // Never outlive the FX: a late shed would strand the leaf on screen afterwards.
        l.life = Math.min(14 + rnd.nextInt(8), Math.max(4, duration - age - 1));
        leaves.add(l);
    }

    private void advanceLeaves() {
        Iterator<Leaf> it = leaves.iterator();
        while (it.hasNext()) {
            Leaf l = it.next();
            l.prev = l.pos;
            l.spin += l.spinRate;
            // Gravity of 0.008 per tick, then 4.5% drag.
            l.vel = l.vel.add(0, -0.008, 0).scale(0.955);
            // The leaf flutters sideways over its heading.
            l.pos = l.pos.add(l.vel).add(l.side.scale(Math.sin(l.spin) * 0.030));
            if (l.pos.y < fieldY + 0.5) {
                // A leaf near the floor is pushed to three ticks before its end; with the
                // increment below, it is removed two ticks later.
                l.age = Math.max(l.age, l.life - 3);
            }
            if (++l.age >= l.life) {
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Drawn back to front: the plane under the blade, then the cut and leaves on top.
        drawPlane(buffer, cam, camLeft, camUp, t);
        drawBlade(buffer, cam, camLeft, camUp, t);
        drawCutLine(buffer, cam, camLeft, camUp, t);
        drawLeaves(buffer, cam, t);
    }

    /** THE BLADE: a tapered slab with a bright edge and a flared point. */
    private void drawBlade(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (blade <= 0.04F) {
            return;
        }
        if (hasHands()) {
            // With hands: run the glow along one hand's edge, falling back to the other.
            float w = (float) Math.max(0.05, body().getSize() * 0.055);
            // edgeFlow's result says whether the +1 side drew; if not, the -1 side is tried.
            if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 260L, w, GOLD, WHITE, 0.95F * blade * fade)) {
                edgeFlow(buffer, cam, camLeft, camUp, -1, 260L, w, GOLD, WHITE, 0.95F * blade * fade);
            }
            return;
        }
        float a = blade * fade;
        Vec3 hilt = pivot();
        // Uses the partial tick t rather than age, so the swing moves smoothly between ticks.
        double angle = swing(t);
        Vec3 along = aim(angle);
        // About π/2 ahead in the swing plane, so the bright edge leads the swing.
        Vec3 edgeDir = aim(angle + 1.5708);
        // Scaling by blade lets the blade grow in during R and shrink after S.
        float len = (float) drawnLength(along, bladeLength() * blade);
        float width = (float) (bladeLength() * 0.055);
        float thick = (float) (bladeLength() * 0.020);

        // Body: a tapered slab, widest at the hilt and narrowing to the tip.
        for (int i = 0; i < SEGMENTS; i++) {
            double u0 = (double) i / SEGMENTS;
            double u1 = (double) (i + 1) / SEGMENTS;
            // taper gives 1 at the hilt, about 0.68 at the middle and 0.05 at the tip, so the
            // point keeps some width.
            float p0 = taper(u0);
            float p1 = taper(u1);
            Vec3 s0 = hilt.add(along.scale(len * u0));
            Vec3 s1 = hilt.add(along.scale(len * u1));
            // Normal to the swing plane; the slab's thickness lies along it.
            Vec3 side = edgeDir.cross(along).normalize();
            Vec3 top0 = s0.add(side.scale(thick * p0));
            Vec3 top1 = s1.add(side.scale(thick * p1));
            Vec3 bot0 = s0.subtract(side.scale(thick * p0));
            Vec3 bot1 = s1.subtract(side.scale(thick * p1));
            Vec3 e0 = s0.add(edgeDir.scale(width * p0));
            Vec3 e1 = s1.add(edgeDir.scale(width * p1));
            // Two quads, top and bottom, share the white edge row, making a wedge section with a
            // bright cutting edge.
            FxGeometry.quadShaded(buffer, cam, top0.x, top0.y, top0.z, GOLD, 0.75F * a,
                    top1.x, top1.y, top1.z, GOLD, 0.75F * a,
                    e1.x, e1.y, e1.z, WHITE, 0.95F * a, e0.x, e0.y, e0.z, WHITE, 0.95F * a);
            FxGeometry.quadShaded(buffer, cam, bot0.x, bot0.y, bot0.z, GREEN_GOLD, 0.6F * a,
                    bot1.x, bot1.y, bot1.z, GREEN_GOLD, 0.6F * a,
                    e1.x, e1.y, e1.z, WHITE, 0.95F * a, e0.x, e0.y, e0.z, WHITE, 0.95F * a);
        }
        // The spine along the blade's core, plus the bright edge line.
        FxGeometry.cylinder(buffer, cam, hilt.subtract(along.scale(len * 0.10)),
                hilt.add(along.scale(len * 0.92)), thick * 0.9F, thick * 0.25F, 8,
                SUN, WHITE, 0.7F * a, 0.85F * a);
        Vec3 tip = hilt.add(along.scale(len));
        FxGeometry.segment(buffer, cam, camLeft, camUp, hilt.add(edgeDir.scale(width)),
                tip, thick * 0.5F, WHITE, 0.95F * a);
        // Flared point at the tip.
        Vec3 heel = tip.subtract(along.scale(width * 0.8));
        FxGeometry.shard(buffer, cam, heel, tip.add(along.scale(width * 2.2)), width * 0.55F, GOLD, WHITE, 0.9F * a);
        FxGeometry.shard(buffer, cam, heel, tip.add(edgeDir.scale(width * 1.1)).add(along.scale(width * 0.9)),
                width * 0.3F, GREEN_GOLD, WHITE, 0.75F * a);
        // A small glint at the tip.
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, tip.x, tip.y, tip.z, 0.22F, 0.07F, 5,
                GREEN_GOLD, WHITE, 0.26F * a, t * 0.2F);
    }

    private static float taper(double u) {
        return (float) Math.max(0.05, Math.pow(1.0 - u, 0.55));
    }

    /** The swept plane: the blade's arc as a lit sector, bright at the reach. */
    private void drawPlane(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (plane <= 0.03F) {
            return;
        }
        if (hasHands()) {
            return;
        }
        float a = plane * fade;
        Vec3 hilt = pivot();
        float len = (float) bladeLength();
        // The sector starts near the stroke's start angle and its far end follows t, held at
        // strokeEnd. plane is zero until the cut, so the full arc appears already open.
        double from = swing(closeEnd + 0.5F);
        double to = swing(Math.min(t, strokeEnd));
        for (int i = 0; i < FAN_STEPS; i++) {
            double a0 = from + (to - from) * i / FAN_STEPS;
            double a1 = from + (to - from) * (i + 1) / FAN_STEPS;
            float k0 = (float) i / FAN_STEPS;
            float k1 = (i + 1f) / FAN_STEPS;
            Vec3 d0 = aim(a0);
            Vec3 d1 = aim(a1);
            // Each spoke is clamped to the floor on its own, so a downswing flattens the sector's
            // rim.
            double r0 = drawnLength(d0, len);
            double r1 = drawnLength(d1, len);
            Vec3 in0 = hilt.add(d0.scale(r0 * 0.22));
            Vec3 in1 = hilt.add(d1.scale(r1 * 0.22));
            Vec3 out0 = hilt.add(d0.scale(r0));
            Vec3 out1 = hilt.add(d1.scale(r1));
            // Alpha grows along the sweep, from 0.4 to 1.4 times the base, and from the dim inner
            // edge at 22% radius to the bright rim.
            FxGeometry.quadShaded(buffer, cam, in0.x, in0.y, in0.z, VERDANT, 0.10F * a * (0.4F + k0),
                    in1.x, in1.y, in1.z, VERDANT, 0.10F * a * (0.4F + k1),
                    out1.x, out1.y, out1.z, GREEN_GOLD, 0.42F * a * (0.4F + k1),
                    out0.x, out0.y, out0.z, GREEN_GOLD, 0.42F * a * (0.4F + k0));
        }
        // Bright line between the two ends of the arc at this beat.
        Vec3 rim0 = hilt.add(aim(from).scale(drawnLength(aim(from), len)));
        Vec3 rim1 = hilt.add(aim(to).scale(drawnLength(aim(to), len)));
        FxGeometry.segment(buffer, cam, camLeft, camUp, rim0, rim1, len * 0.03F, WHITE, 0.35F * a);
    }

    /** The cut: a lit slash across the target, with the strike flash rings. */
    private void drawCutLine(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The cut needs the strike and either a live flash or plane.
        if (!struck || cutFrom == null || (flash <= 0.02F && plane <= 0.03F)) {
            return;
        }
        float a = Math.max(plane, flash) * fade;
        FxGeometry.shard(buffer, cam, cutFrom, cutTo, (float) (targetBox.getSize() * 0.20), GREEN_GOLD, GREEN_GOLD, 0.35F * a);
        FxGeometry.shard(buffer, cam, cutFrom, cutTo, (float) (targetBox.getSize() * 0.09), WHITE, WHITE, 0.9F * a);
        // Three short slivers splaying out of the cut.
        Vec3 chord = cutTo.subtract(cutFrom);
        if (chord.lengthSqr() > 1.0E-6) {
            // Perpendicular to both the chord and dir. aroundAim(0) takes over when the two are
            // parallel.
            Vec3 open = chord.normalize().cross(dir);
            open = open.lengthSqr() < 1.0E-6 ? aroundAim(0) : open.normalize();
            for (int i = -1; i <= 1; i++) {
                // Slivers sit at 0.32, 0.5 and 0.68 along the chord. The middle one points one way
                // and is longer; the outer two point the other way.
                Vec3 at = cutFrom.lerp(cutTo, 0.5 + i * 0.18);
                Vec3 out = open.scale(i == 0 ? 0.5 : -0.35).subtract(dir.scale(0.1));
                FxGeometry.shard(buffer, cam, at, at.add(out), (float) (targetBox.getSize() * 0.05), WHITE, WHITE, 0.75F * a);
            }
        }
        if (flash > 0.03F) {
            // The strike flash: an expanding camera-facing ring and a ground ring.
            float spread = 1.0F - flash;
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                    (float) (targetBox.getSize() * (0.7 + spread * 2.6)), 0.14F, WHITE, 0.55F * flash * fade, 28);
            Vec3 g = ground();
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z, (float) (targetBox.getSize() * (0.8 + spread * 2.2)),
                    0.26F, GREEN_GOLD, 0.4F * flash * fade, 26);
        }
    }

    private void drawLeaves(VertexConsumer buffer, Vec3 cam, float t) {
        // Fraction of the current tick, clamped to 0..1, for interpolating from prev to pos.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Leaf l : leaves) {
            // Fraction of life left; it scales alpha so leaves fade out.
            float left = 1F - (float) l.age / l.life;
            if (left <= 0) {
                continue;
            }
            Vec3 at = l.prev.lerp(l.pos, pt);
            // The heading rocks sideways with spin, by up to half the side vector, before
            // normalising.
            Vec3 along = l.along.add(l.side.scale(Math.sin(l.spin) * 0.5)).normalize();
            // A leaf: fan of two side blades meeting at one tip.
            Vec3 tip = at.add(along.scale(l.len));
            Vec3 waist = at.add(along.scale(l.len * 0.42));
            float alpha = 0.8F * left * fade;
            // s = -1 and s = 1 draw the leaf's two halves. Each quad repeats the tip, so it
            // renders as a triangle.
            for (int s = -1; s <= 1; s += 2) {
                Vec3 w = waist.add(l.side.scale(l.len * 0.32 * s));
                FxGeometry.quadShaded(buffer, cam, at.x, at.y, at.z, GREEN_GOLD, alpha * 0.5F,
                        w.x, w.y, w.z, LEAF, alpha, tip.x, tip.y, tip.z, WHITE, alpha * 0.6F,
                        tip.x, tip.y, tip.z, WHITE, alpha * 0.6F);
            }
            FxGeometry.shard(buffer, cam, at, tip, l.len * 0.07F, GREEN_GOLD, WHITE, alpha);
        }
    }
}
