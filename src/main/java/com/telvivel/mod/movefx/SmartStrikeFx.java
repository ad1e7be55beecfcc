/*
 * Drives a timed Smart Strike effect: onTick runs a per-tick state machine over age, and the
 * render methods only read the fields it sets. Every shape sits on one quadratic curve from the
 * user's brow to the aim point, built by curveAt. The horn covers the curve from 0 up to hornEnd,
 * and the guide line covers the rest. Phases are written against a 44-tick timeline and scaled to
 * the real duration through beat and beatF. lockAt stays null until the landing tick, so
 * renderLand, renderLock and renderWhip draw nothing before it.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.PokemonRig;
import com.telvivel.mod.rig.RigPose;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Smart Strike: a tapered metal horn grows from the user's brow while a guide line
 * curves toward the target, bends, and locks on. The horn then drives along the
 * curve, lock brackets close in around the impact, and a whip snaps past it.
 */
final class SmartStrikeFx extends AbstractMoveFx {

    private static final int  CHROME        = 0xFFE6EDF4;
    private static final int  GUNMETAL      = 0xFF5C646E;
    private static final int  GUNMETAL_DEEP = 0xFF222629;
    private static final int  GUIDE         = 0xFFFFFFFF;
    private static final int  LOCK          = 0xFFA9E2FF;
    private static final int  LOST          = 0xFF6E7378;
    /**
     * Phase boundaries in design ticks for a 44-tick run; the ones onTick and the renderers read
     * are passed through beat or beatF, so a shorter duration squeezes the whole timeline.
     */
    private static final int  EXTEND_END  = 12;
    private static final int  CORRECT_END = 20;
    private static final int  LAND_TICK   = 20;
    private static final int  COLLAPSE_TICKS = 4;
    private static final int  LOCK_END    = 30;
    private static final int  STRAIGHTEN_END = 38;
    private static final int  SNAP_TICK   = 34;
    private static final int  MOVE_END    = 44;
    /**
     * CURVE_SEGS is the horn's segment count at full curve length, HORN_SIDES is both the horn's
     * tube sides and the number of steps along each bevel edge, and HOOP_SEGS is the number of
     * spans in the landing ring.
     */
    private static final int  CURVE_SEGS = 26;
    private static final int  HORN_SIDES = 8;
    private static final int  GUIDE_SIDES = 4;
    private static final int  COLLARS = 3;
    private static final int  CHEVRONS = 3;
    private static final int  HOOP_SEGS = 20;
    private static final int  HOOP_SIDES = 4;
    private static final int  BRACKETS = 4;
    /**
     * Roughly half of pi, passed to sphereBand as the lower and upper angle limits of the pulse
     * bead.
     */
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    /**
     * Horizontal sideways unit vector. Bevels, brackets, the whip and the hoop fall back to it
     * when their own cross product with up vanishes.
     */
    private final Vec3 lateral;
    private final float beatScale;

    /**
     * Seeded from the bottom of the target box and refreshed from ground() every tick. Curve
     * points, whip points, hoop points and bracket corners are held above it.
     */
    private double floorY;

    /**
     * Null until the landing tick. After that, aimAt returns it instead of the live target centre.
     */
    private net.minecraft.world.phys.Vec3 lockAt;
    /**
     * grow and paint run from 0 to 1 for horn growth and guide reveal. bend scales the sideways
     * sway, landDrive pushes the horn tip on toward the target, and collapse eats the guide from
     * its start.
     */
    private float grow;
    private float paint;
    private float bend;
    private float landDrive;
    private float collapse;
    /**
     * Each is set to 1 once, then decayed every tick by onTick.
     */
    private float landGlow;
    private float whip;
    private boolean landed;
    private boolean snapped;
    private boolean guideLost;

    SmartStrikeFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                  float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.floorY = targetBox.minY;
        // Cross product with up gives the sideways axis. It degenerates to zero when dir is
        // vertical, so +X is used instead.
        Vec3 side = dir.cross(new Vec3(0, 1, 0));
        this.lateral = side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
        // Duration 33 gives 0.75 and 22 gives 0.5. Anything below 22 still clamps to 0.5, and
        // anything above 44 clamps to 1, so the timeline only ever compresses, and by at most
        // half.
        this.beatScale = Math.max(0.5f, Math.min(1f, this.duration / 44f));
    }

    /**
     * Rounds half up and never returns 0. At scale 0.75, beat(34) is round(25.5) = 26 and beat(12)
     * is 9. beatF keeps the fraction for comparisons against the render time t.
     */
    private int beat(int designTick) { return Math.max(1, Math.round(designTick * beatScale)); }

    private float beatF(int designTick) { return designTick * beatScale; }

    private static float clamp01(float f) { return f < 0 ? 0 : (f > 1 ? 1 : f); }

    /**
     * Smoothstep: 0 and 1 are fixed points, with zero slope at both ends.
     */
    private static float ease(float f) { return f * f * (3f - 2f * f); }

    /**
     * When the user is gone, a 1.2-wide box around source stands in, reaching 1.2 below it and 0.4
     * above.
     */
    private AABB body() {
        return (user == null || user.isRemoved())
                ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6))
                : drawnBox(user);
    }

    /**
     * Floored at 0.9 so a tiny or missing body still gets visible geometry. Most widths, arms and
     * offsets below scale with it.
     */
    private double bodySize() { return Math.max(0.9, body().getSize()); }

    /** Live animated head anchor, or null when no user entity is available. */
    private Vec3 liveHead() {
        Entity u = userEntity();
        return u == null ? null : RigPose.part(u.getId(), PokemonRig.Role.HEAD);
    }

    /**
     * Without a rig head, the brow is placed forward of the box centre by 36% of its X size along
     * dir, and up by 28% of its height.
     */
    private Vec3 brow() {
        Vec3 live = liveHead();
        if (live != null) {
            return live;
        }
        AABB box = body();
        return box.getCenter()
                .add(dir.scale(box.getXsize() * 0.36))
                .add(0, box.getYsize() * 0.28, 0);
    }

    /**
     * Before landing, the aim point is the target centre, lifted to at least 0.4 above the floor.
     */
    private Vec3 aimAt() {
        return lockAt != null ? lockAt
                : new Vec3(targetCenter.x, Math.max(targetCenter.y, floorY + 0.4), targetCenter.z);
    }

    /**
     * The horn's share of the curve. With bodySize 2, want is 1.7; over a span of 5 that gives
     * 0.34, and it is capped at 0.55 on short spans. Both terms are floored at 1 to avoid dividing
     * by a tiny distance.
     */
    private double hornFrac() {
        double span = Math.max(1.0, brow().distanceTo(aimAt()));
        double want = Math.max(1.0, bodySize() * 0.85);
        return Math.min(0.55, want / span);
    }

    /**
     * landDrive eases the tip 92% of the remaining way to the target. From a base of 0.34, a full
     * drive gives 0.34 + 0.66 × 0.92 ≈ 0.947, so the horn stops just short of the target.
     */
    private double hornEnd() {
        double base = hornFrac() * grow;
        return base + ease(landDrive) * (1.0 - base) * 0.92;
    }

    /**
     * Offset of the curve's control point. The side sway and vertical lift are sinusoids of time
     * whose frequency and size both grow with bend, so the curve wriggles harder while bend is
     * high.
     */
    private Vec3 bendOffset(float t) {
        if (bend <= 0.001f) {
            return Vec3.ZERO;
        }
        double freq = 0.28 + 0.62 * bend;
        double amp = bend * bodySize() * 0.85 * Math.sin(t * freq + 0.7);
        double lift = bend * bodySize() * 0.32 * Math.cos(t * freq * 0.76);
        return lateral.scale(amp).add(0, lift, 0);
    }

    /**
     * Quadratic Bezier at s in [0,1]: a at s=0, b at s=1, pulled toward the bent midpoint c. The
     * result is lifted to at least 0.15 above floorY.
     */
    private Vec3 curveAt(double s, float t) {
        Vec3 a = brow();
        Vec3 b = aimAt();
        Vec3 c = a.lerp(b, 0.5).add(bendOffset(t));
        double m = 1 - s;
        Vec3 p = a.scale(m * m).add(c.scale(2 * m * s)).add(b.scale(s * s));
        return new Vec3(p.x, Math.max(p.y, floorY + 0.15), p.z);
    }

    private Vec3 hornTip(float t) {
        return curveAt(hornEnd(), t);
    }

    /**
     * Greys out the guide and makes bend decay with no floor. After landing, it also re-points
     * lockAt at the current impactPoint.
     */
    @Override
    protected void onMissed() {
        guideLost = true;
        if (landed) {
            lockAt = impactPoint;
        }
    }

    @Override
    protected void onTick() {
        Vec3 g = ground();
        floorY = g.y;
        // landGlow drops below renderLand's 0.03 cutoff after about 28 ticks, and whip drops below
        // renderWhip's 0.04 cutoff after about 19.
        landGlow *= 0.88f;
        whip *= 0.84f;

        // Extend phase. grow climbs by 1/beat(12) per tick, so at full scale it reaches 1 on age
        // 12.
        if (age <= beat(EXTEND_END)) {
            grow = Math.min(1f, grow + 1f / beat(EXTEND_END));
            paint = ease(clamp01((float) age / beat(EXTEND_END)));
            gatherSelf(0.65f);

            if (age == 1) {
                sound(brow(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.85f, 1.9f);
                sound(brow(), SoundEvents.COPPER_BULB_TURN_ON, 0.7f, 0.8f);
                sound(brow(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.6f, 1.5f);
            }
            // A chirp every third tick, its pitch rising with grow.
            if (age % 3 == 0) {
                sound(brow(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.30f, 1.2f + grow * 0.7f);
            }

            Vec3 tip = hornTip(age);
            mote(tip.add(jitter(bodySize() * 0.10)), dir.scale(0.04).add(jitter(0.02)),
                    9 + rnd.nextInt(5), 0.05f * scale, CHROME, GUNMETAL, 0.0f, 0.95f);
        } else if (age < beat(CORRECT_END)) {
            // Correction phase, from just after the extend end up to the landing beat.
            grow = 1f;
            paint = 1f;
            braceSelf(0.60f);
            if (age == beat(EXTEND_END) + 1) {
                sound(brow(), SoundEvents.WIND_CHARGE_THROW, 0.8f, 1.0f);
                sound(brow(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.5f, 1.45f);
            }

            // since counts from 1. While the guide holds, bend steps 0.34, 0.68, 1.0 over the
            // first three ticks, then shrinks by 0.72 per tick but never below 0.25.
            int since = age - beat(EXTEND_END);
            if (guideLost) {
                bend *= 0.60f;
            } else if (since <= 3) {
                bend = Math.min(1f, bend + 0.34f);
            } else {
                bend = Math.max(0.25f, bend * 0.72f);
            }

            if (age % 2 == 0 && !guideLost) {
                sound(aimAt(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 1.25f + (age - beat(EXTEND_END)) * 0.07f);
            }

            // Sparks are scattered only on the guide span beyond the horn tip, between hornEnd and
            // 1.
            for (int i = 0; i < 2; i++) {
                double s = hornEnd() + rnd.nextDouble() * (1.0 - hornEnd());
                mote(curveAt(s, age).add(jitter(0.06)), jitter(0.03), 7 + rnd.nextInt(4),
                        0.035f * scale, GUIDE, LOCK, 0.0f, 0.96f);
            }
        } else {
            // Landing, run once. It freezes lockAt, strikes the target and fires the burst.
            if (!landed) {
                landed = true;
                landGlow = 1f;
                lockAt = impactPoint;
                headbuttSelf(0.0f);
                strikeTarget(1.40f, AbstractMoveFx.React.SNAP);
                traumaNear(0.75f, 34.0);

                sound(lockAt, SoundEvents.IRON_GOLEM_ATTACK, 1.0f, 0.75f);
                sound(lockAt, SoundEvents.NOTE_BLOCK_BELL.value(), 0.9f, 1.55f);
                sound(lockAt, SoundEvents.PLAYER_ATTACK_CRIT, 0.8f, 1.15f);

                for (int i = 0; i < 30; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0)
                            .add(jitter(0.4)).normalize();
                    mote(lockAt, out.scale(0.24 + rnd.nextDouble() * 0.36).add(0, 0.10, 0),
                            12 + rnd.nextInt(10), 0.055f * scale, rnd.nextBoolean() ? GUIDE : LOCK,
                            GUNMETAL, 0.02f, 0.95f);
                }
                for (int i = 0; i < 7; i++) {
                    Vec3 at = lockAt.add(jitter(bodySize() * 0.35));
                    puff(at, jitter(0.04).add(0, 0.035, 0),
                            20 + rnd.nextInt(10), 0.26f, 0.035f, GUNMETAL_DEEP, 0.24f);
                }
            }

            // Adds 0.25 per tick, so the guide is fully eaten four ticks after landing.
            if (age >= beat(CORRECT_END)) {
                collapse = Math.min(1f, collapse + 0.25f);
            }
            // Adds 0.5 per tick, so the horn drives its full way in two ticks.
            if (age > beat(CORRECT_END) && age <= beat(STRAIGHTEN_END)) {
                landDrive = Math.min(1f, landDrive + 0.5f);
            }

            // Lock window: the target is pressed, and lock sparks and chirps come every third
            // tick.
            if (age > beat(CORRECT_END) && age <= beat(LOCK_END)) {
                pressTarget(0.5f);
                if (age % 3 == 0) {
                    sound(lockAt, SoundEvents.NOTE_BLOCK_BIT.value(), 0.30f, 1.4f + rnd.nextFloat() * 0.4f);
                    mote(lockAt.add(jitter(bodySize() * 0.22)),
                            jitter(0.04).add(0, 0.03, 0),
                            11, 0.045f * scale, LOCK, CHROME, 0.004f, 0.95f);
                }
            }

            if (age > beat(LOCK_END)) {
                bend *= 0.78f;
                if (age == beat(LOCK_END) + 1) {
                    sound(lockAt, SoundEvents.GRINDSTONE_USE, 0.55f, 0.9f);
                    sound(lockAt, SoundEvents.NOTE_BLOCK_BIT.value(), 0.5f, 0.9f);
                }
                // The whip fires on the first tick at or past beat(34), guarded by snapped.
                if (age >= beat(SNAP_TICK) && !snapped) {
                    snapped = true;
                    whip = 1f;
                    sound(lockAt, SoundEvents.ARROW_SHOOT, 0.7f, 1.85f);
                    sound(lockAt, SoundEvents.NOTE_BLOCK_BIT.value(), 0.6f, 2.0f);
                    sound(lockAt, SoundEvents.COPPER_BULB_TURN_OFF, 0.5f, 1.2f);
                    for (int i = 0; i < 14; i++) {
                        Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).normalize();
                        mote(lockAt.add(dir.scale(bodySize() * 0.4)),
                                out.scale(0.10).add(dir.scale(0.22 + rnd.nextDouble() * 0.20)),
                                10 + rnd.nextInt(6), 0.04f * scale, GUIDE, LOCK, 0.0f, 0.95f);
                    }
                }

                // Retraction. At full scale, step is 1/(44-38) = 1/6, so grow empties in six
                // ticks, while landDrive, dropping 1.6 times faster, empties in four. max(2, ...)
                // keeps the step finite when the beats round together.
                if (age > beat(STRAIGHTEN_END)) {
                    float step = 1f / Math.max(2, beat(MOVE_END) - beat(STRAIGHTEN_END));
                    grow = Math.max(0f, grow - step);
                    landDrive = Math.max(0f, landDrive - step * 1.6f);
                    if (age % 3 == 0) {
                        sound(brow(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, 1.75f);
                    }
                }
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // The horn is only drawn when no live head anchor is available.
        if (liveHead() != null) {
            return;
        }
        // Nothing is drawn for a barely grown horn or a faded effect.
        if (grow <= 0.02f || fade <= 0.02f) {
            return;
        }
        double end = hornEnd();
        if (end <= 0.0001) {
            return;
        }
        // The segment count scales with the horn's share of the curve. end 0.34 gives round(8.84)
        // = 9 segments, and there are never fewer than 4.
        int segs = Math.max(4, (int) Math.round(CURVE_SEGS * end));
        // Base radius. bodySize 2 gives 1.7 × 0.085 ≈ 0.145.
        float w = (float) (Math.max(0.9, bodySize() * 0.85) * 0.085);

        Vec3 prev = curveAt(0, t);
        for (int i = 1; i <= segs; i++) {
            double s0 = end * (i - 1) / segs;
            double s1 = end * i / segs;
            Vec3 p = curveAt(s1, t);
            // The radius tapers linearly along the horn to 12% of w at the tip.
            float r0 = w * (1f - (float) (s0 / end) * 0.88f);
            float r1 = w * (1f - (float) (s1 / end) * 0.88f);
            FxGeometry.cylinder(fog, cam, prev, p, r0, r1, HORN_SIDES,
                    GUNMETAL, GUNMETAL_DEEP, 0.95f * fade, 0.92f * fade);
            prev = p;
        }
        // Three thicker rings at 18%, 42% and 66% of the horn length, each spanning ±0.012 of the
        // curve parameter at 1.55 times the local radius.
        for (int i = 0; i < 3; i++) {
            double s = end * (0.18 + i * 0.24);
            Vec3 a = curveAt(Math.max(0, s - 0.012), t);
            Vec3 b = curveAt(Math.min(end, s + 0.012), t);
            float r = w * (1f - (float) (s / end) * 0.88f) * 1.55f;
            FxGeometry.cylinder(fog, cam, a, b, r, r, HORN_SIDES,
                    GUNMETAL_DEEP, GUNMETAL, 0.95f * fade, 0.95f * fade);
        }
    }

    @Override
    protected void renderCore(VertexConsumer c, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        renderBevels(c, cam, t);
        renderGuide(c, cam, camLeft, camUp, t);
        renderLand(c, cam, t);
        renderLock(c, cam, t);
        renderWhip(c, cam, camLeft, camUp, t);
    }

    private void renderBevels(VertexConsumer c, Vec3 cam, float t) {
        // The horn is only drawn when no live head anchor is available.
        if (liveHead() != null) {
            return;
        }
        if (grow <= 0.02f) {
            return;
        }
        double end = hornEnd();
        if (end <= 0.0001) {
            return;
        }
        float w = (float) (Math.max(0.9, bodySize() * 0.85) * 0.085);

        // Two chrome edges, one per side (s = -1, +1), each traced through HORN_SIDES + 1 points
        // at the horn's tapering half-width.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 prev = null;
            for (int i = 0; i <= HORN_SIDES; i++) {
                double k = i / (double) HORN_SIDES;
                Vec3 on = curveAt(end * k, t);
                Vec3 ahead = curveAt(Math.min(end, end * k + 0.02), t);
                Vec3 along = ahead.subtract(on);
                along = along.lengthSqr() < 1.0E-6 ? dir : along.normalize();
                // Sideways direction from the local tangent crossed with up, with lateral used
                // where the tangent is vertical.
                Vec3 out = along.cross(new Vec3(0, 1, 0));
                out = out.lengthSqr() < 1.0E-6 ? lateral : out.normalize();
                Vec3 p = on.add(out.scale(w * (1.0 - k * 0.88) * s));
                if (prev != null) {
                    FxGeometry.cylinder(c, cam, prev, p, w * 0.16f, w * 0.06f, 4,
                            CHROME, GUIDE, 0.80f * fade, 0.45f * fade);
                }
                prev = p;
            }
        }

        // The tip shard runs from slightly behind the horn end to w × 0.4 beyond it along dir.
        Vec3 tip = hornTip(t);
        Vec3 back = curveAt(Math.max(0, end - 0.05), t);
        FxGeometry.shard(c, cam, back, tip.add(dir.scale(w * 0.4)), w * 0.55f,
                GUNMETAL, CHROME, 0.9f * fade);
    }

    private void renderGuide(VertexConsumer c, Vec3 cam, Vector3f camLeft,
                             Vector3f camUp, float t) {
        if (paint <= 0.02f) {
            return;
        }
        // The guide starts at the horn tip, or at the brow when the horn is hidden.
        double from = liveHead() != null ? 0 : hornEnd();
        // collapse moves the start toward the target and paint moves the end. With from 0.3, paint
        // 1 and collapse 0.5: head 0.65, tail 1. Once collapse reaches 1, head is 1 and the guide
        // disappears.
        double gone = (1.0 - from) * collapse;
        double head = from + gone;
        double tail = from + (1.0 - from) * paint;
        if (tail <= head + 0.02) {
            return;
        }

        int color = guideLost ? LOST : GUIDE;
        float lit = guideLost ? 0.45f : 1f;
        float thin = (float) (bodySize() * 0.022);
        Vec3 prev = curveAt(head, t);
        for (int i = 1; i <= 14; i++) {
            Vec3 p = curveAt(head + (tail - head) * i / 14.0, t);
            FxGeometry.cylinder(c, cam, prev, p, thin, thin, GUIDE_SIDES,
                    color, LOCK, 0.85f * lit * fade, 0.60f * lit * fade);
            prev = p;
        }
        if (guideLost) {
            return;
        }

        // A bead slides from head to tail, repeating about every 9.1 ticks (1/0.11).
        double b = head + (tail - head) * ((t * 0.11) % 1.0);
        Vec3 at = curveAt(b, t);
        FxGeometry.sphereBand(c, cam, at, UP, thin * 3.2f, -POLE, POLE,
                2, 7, LOCK, GUIDE, 0.55f * fade, 0.85f * fade);

        if (bend <= 0.05f) {
            return;
        }
        for (int i = 0; i < COLLARS; i++) {
            // The three chevrons appear one after another. At full scale they start at t = 13, 14
            // and 15, each taking 1.5 ticks to appear fully.
            float taken = clamp01((t - beatF(EXTEND_END) - (i + 1)) / 1.5f);
            if (taken <= 0.02f) {
                continue;
            }
            // Chevrons sit at 28%, 54% and 80% of the visible span. The loop stops once one would
            // fall past the tail.
            double s = head + (tail - head) * (0.28 + i * 0.26);
            if (s >= tail) {
                break;
            }
            Vec3 on = curveAt(s, t);
            Vec3 ahead = curveAt(Math.min(tail, s + 0.05), t);
            Vec3 along = ahead.subtract(on);
            along = along.lengthSqr() < 1.0E-6 ? dir : along.normalize();
            Vec3 out = along.cross(new Vec3(0, 1, 0));
            out = out.lengthSqr() < 1.0E-6 ? lateral : out.normalize();
            Vec3 up = out.cross(along).normalize();
            float arm = (float) (bodySize() * 0.20);
            float a = 0.78f * taken * fade * (0.6f + 0.4f * Math.min(1f, bend * 2f));
            Vec3 nose = on.add(along.scale(arm * 0.55));
            FxGeometry.cylinder(c, cam, nose, on.add(out.scale(arm))
                            .subtract(along.scale(arm * 0.30)), thin * 1.4f, thin * 0.4f, 4,
                    GUIDE, LOCK, a, 0f);
            FxGeometry.cylinder(c, cam, nose, on.subtract(out.scale(arm))
                            .subtract(along.scale(arm * 0.30)), thin * 1.4f, thin * 0.4f, 4,
                    GUIDE, LOCK, a, 0f);
            FxGeometry.cylinder(c, cam, nose, on.add(up.scale(arm * 0.6))
                            .subtract(along.scale(arm * 0.30)), thin * 1.0f, thin * 0.3f, 4,
                    LOCK, GUIDE, a * 0.7f, 0f);
        }
    }

    private void renderLand(VertexConsumer c, Vec3 cam, float t) {
        if (landGlow <= 0.03f || lockAt == null) {
            return;
        }
        // The ring widens as the glow fades: radius goes from 0.35 × bodySize at landing toward
        // 1.85 × bodySize.
        float k = 1f - landGlow;
        float r = (float) (bodySize() * (0.35 + k * 1.5));
        hoop(c, cam, lockAt, dir, r, (float) (bodySize() * 0.055), GUIDE, LOCK,
                0.80f * landGlow * fade);
        FxGeometry.disc(c, cam, lockAt.subtract(dir.scale(bodySize() * 0.06)), dir,
                (float) (bodySize() * 0.40 * (0.5f + k)), 16, GUIDE, LOCK,
                0.50f * landGlow * fade, 0f);
    }

    private void renderLock(VertexConsumer c, Vec3 cam, float t) {
        // Drawn only between the landing and lock beats, in render time.
        if (lockAt == null || t < beatF(CORRECT_END) || t > beatF(LOCK_END)) {
            return;
        }
        float k = clamp01((t - beatF(CORRECT_END)) / Math.max(1f,
                beatF(LOCK_END) - beatF(CORRECT_END)));
        // Brackets close in from 1.6 × bodySize to 0.45 × bodySize, fading by 1 - k².
        float r = (float) (bodySize() * (1.6 - 1.15 * ease(k)));
        float a = (1f - k * k) * fade;
        if (a <= 0.02f) {
            return;
        }

        Vec3 out = dir.cross(new Vec3(0, 1, 0));
        out = out.lengthSqr() < 1.0E-6 ? lateral : out.normalize();
        Vec3 up = out.cross(dir).normalize();
        float arm = (float) (bodySize() * 0.28);
        float tube = (float) (bodySize() * 0.03);

        // Four L-shaped brackets at 45°, 135°, 225° and 315° around dir. Each has one arm pointing
        // inward and one running along the circle.
        for (int i = 0; i < BRACKETS; i++) {
            double ang = Math.PI / 4 + i * (Math.PI / 2);
            Vec3 radial = out.scale(Math.cos(ang)).add(up.scale(Math.sin(ang)));
            Vec3 tangent = out.scale(-Math.sin(ang)).add(up.scale(Math.cos(ang)));
            Vec3 corner = lockAt.add(radial.scale(r));

            // Corners that would sink under the floor are skipped whole.
            if (corner.y < floorY + 0.1) {
                continue;
            }
            FxGeometry.cylinder(c, cam, corner, corner.subtract(radial.scale(arm)),
                    tube, tube * 0.5f, 4, GUIDE, LOCK, 0.90f * a, 0.30f * a);
            FxGeometry.cylinder(c, cam, corner, corner.add(tangent.scale(arm)),
                    tube, tube * 0.5f, 4, GUIDE, LOCK, 0.90f * a, 0.30f * a);
        }
    }

    private void renderWhip(VertexConsumer c, Vec3 cam, Vector3f camLeft,
                            Vector3f camUp, float t) {
        if (whip <= 0.04f || lockAt == null) {
            return;
        }
        Vec3 out = dir.cross(new Vec3(0, 1, 0));
        out = out.lengthSqr() < 1.0E-6 ? lateral : out.normalize();

        // The whip's length shrinks with whip as it decays after the snap.
        double len = bodySize() * 2.6 * whip;
        Vec3[] pts = new Vec3[8];
        for (int i = 0; i < pts.length; i++) {
            double k = (double) i / (pts.length - 1);
            // The sideways lash grows with k, so the root stays pinned at lockAt while the free
            // end swings.
            double lash = Math.sin(k * 7.0 + t * 1.4) * bodySize() * 0.30 * k * whip;
            Vec3 p = lockAt.add(dir.scale(len * k)).add(out.scale(lash)).add(0, lash * 0.4, 0);
            pts[i] = new Vec3(p.x, Math.max(p.y, floorY + 0.15), p.z);
        }
        float w = (float) (bodySize() * 0.045) * whip;
        FxGeometry.ribbon(c, cam, camLeft, camUp, pts, w, w * 0.10f,
                GUIDE, LOCK, 0.80f * whip * fade, 0f);
    }

    private void hoop(VertexConsumer c, Vec3 cam, Vec3 centre, Vec3 axis, float radius,
                      float tube, int colorA, int colorB, float alpha) {
        // The ring lies in the plane at right angles to the axis. Looping to HOOP_SEGS inclusive
        // closes it back on its first point.
        Vec3 out = axis.cross(new Vec3(0, 1, 0));
        out = out.lengthSqr() < 1.0E-6 ? lateral : out.normalize();
        Vec3 up = out.cross(axis).normalize();
        Vec3 prev = null;
        for (int i = 0; i <= HOOP_SEGS; i++) {
            double a = i * (2.0 * Math.PI / HOOP_SEGS);
            Vec3 p = centre.add(out.scale(Math.cos(a) * radius)).add(up.scale(Math.sin(a) * radius));
            // Points under the floor break the ring, so no span bridges across the buried part.
            if (p.y < floorY + 0.12) {
                prev = null;
                continue;
            }
            if (prev != null) {
                FxGeometry.cylinder(c, cam, prev, p, tube, tube, HOOP_SIDES,
                        colorA, colorB, alpha, alpha * 0.7f);
            }
            prev = p;
        }
    }
}
