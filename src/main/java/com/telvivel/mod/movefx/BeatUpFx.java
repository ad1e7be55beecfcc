package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Six shadow blows rising from pools on the ground around the victim.
 *
 * <p>A call phase opens the pools and lets motes drift off the caster, a dim
 * phase stirs the pools, then six slabs strike the victim in quick succession,
 * the last one heaviest. The darkness then drains away under the victim's
 * feet.</p>
 */
final class BeatUpFx extends AbstractMoveFx {
    /** Palette: black, murk, crimson, violet, pale. */
    private static final int BLACK = 0xFF0D0A12;
    private static final int MURK = 0xFF1A1220;
    private static final int CRIMSON = 0xFFC8143C;
    private static final int VIOLET = 0xFF6A2BB8;
    private static final int PALE = 0xFFE8D0FF;

    /** Timeline anchors (56-tick nominal). */
    private static final int NOMINAL = 56;
    private static final int CALL_NOMINAL = 16;
    private static final int DRAIN_NOMINAL = 44;
    private static final float CONTACT_MIN = 0.46F;
    private static final float CONTACT_MAX = 0.62F;
    /** Number of blows. */
    private static final int BLOWS = 6;
    /** Relative spacing of the blows within the contact band. */
    private static final int[] CADENCE = { 0, 2, 3, 5, 6, 8 };

    /** Slab rise lead, in ticks. */
    private static final int RISE = 3;
    /** Ring radius of the six pools, victim reaches. */
    private static final double RING_RADIUS = 0.95;
    private static final double RING_TIGHTEN = 0.22;
    private static final double POOL_RADIUS = 0.3;
    /** Slab width, in victim reaches. */
    private static final double SLAB_WIDTH = 0.20;
    private static final double DECAL_LIFT = 0.04;

    private static final float SHOCK_TICKS = 10F;
    private static final float DRAIN_TICKS = 14F;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Target reaction per blow. */
    private static final React[] SHAPES = {
            React.SNAP, React.CRUMPLE, React.SPIN,
            React.RATTLE, React.CRUMPLE, React.KNOCKDOWN,
    };

    /** Blow: a shadow slab that warns as a pool and then strikes. */
    private static final class Blow {
        final int index;
        /** Pool centre bearing around the victim (rad). */
        double bearing;
        /** 0 closed -> 1 fully open pool. */
        float open;
        int hitTick;
        /** -1 until the slab lands. */
        int hitAt = -1;
        /** Pool on the ground; follows the victim until the blow lands. */
        Vec3 pool;
        /** Frozen at land: where the slab actually struck. */
        Vec3 hitPoint;
        /** Frozen at land: strike axis from the pool toward the struck point. */
        Vec3 along;
        boolean landed;

        Blow(int index) {
            this.index = index;
            this.along = new Vec3(1, 0, 0); // overwritten at land
        }
    }

    private final List<Blow> blows = new ArrayList<>();

    private final int callEnd;
    private final int firstHit, lastHit, drainAt;

    private float dark;
    private AABB victimNow;
    private double victimSpan;
    private Vec3 underNow;

    BeatUpFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The call phase lasts at least 2 ticks. The open rate in onTick divides by it, and the
        // phase must exist before dimAct starts at callEnd+1.
        callEnd = Math.max(2, beat(CALL_NOMINAL));
        int bandFrom = Math.round(duration * CONTACT_MIN);
        // Keeps the band at least BLOWS-1 ticks wide. On a very short duration the six blows then
        // still get distinct ticks where the cadence allows, and the division by widest always has
        // a non-negative span.
        int bandTo = Math.max(bandFrom + BLOWS - 1, Math.round(duration * CONTACT_MAX));
        int widest = CADENCE[BLOWS - 1];
        for (int i = 0; i < BLOWS; i++) {
            Blow b = new Blow(i);
            // Spreads the blows over the contact band by CADENCE, scaled so the widest cadence (8)
            // lands on bandTo. With duration 56 the band is 26..35, so the hit ticks are 26, 28,
            // 29, 32, 33 and 35. The min keeps rounding from going past bandTo.
            b.hitTick = Math.min(bandTo, bandFrom + Math.round((float) (CADENCE[i] * (bandTo - bandFrom)) / widest));
            // Steps each bearing by about 0.8*PI. Six steps go twice round the circle, so
            // consecutive blows come from widely separated sides of the victim.
            b.bearing = i * 2.5133;
            blows.add(b);
        }
        firstHit = blows.get(0).hitTick;
        lastHit = blows.get(BLOWS - 1).hitTick;
        // The drain starts at least 4 ticks after the last blow so the final strike reads before
        // the darkness fades. It is capped at duration-1 so drainAct runs at least once.
        drainAt = Math.min(duration - 1, Math.max(lastHit + 4, beat(DRAIN_NOMINAL)));
    }

    private int beat(int nominal) {
        // Scales a tick on the 56-tick nominal timeline to the real duration and never returns
        // less than 1. For example, with duration 112, beat(16) is 32.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    private static double span(AABB b) {
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    private AABB victimBox() {
        if (victimNow != null) {
            return victimNow;
        }
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private double victimReach() {
        if (victimSpan > 0) {
            return victimSpan;
        }
        double longest = span(victimBox());
        // Falls back to a reach of 1 for a degenerate box, so the radii and offsets derived from
        // it never collapse to zero.
        return longest > 0.001 ? longest : 1.0;
    }

    private double ringRadius() {
        // The ring shrinks from RING_RADIUS to RING_RADIUS-RING_TIGHTEN, 0.95 to 0.73 reaches,
        // between callEnd and the last hit. The max(1, ...) guards the division when lastHit
        // equals callEnd.
        double tighten = RING_TIGHTEN * clamp01((float) (age - callEnd) / Math.max(1, lastHit - callEnd));
        return victimReach() * (RING_RADIUS - tighten);
    }

    private Vec3 poolAt(Blow b) {
        Vec3 c = victimBox().getCenter();
        double r = ringRadius();
        double x = c.x + Math.cos(b.bearing) * r;
        double z = c.z + Math.sin(b.bearing) * r;
        return groundAt(x, z).add(0, DECAL_LIFT, 0);
    }

    private Vec3 underfoot() {
        if (underNow != null) {
            return underNow;
        }
        Vec3 c = victimBox().getCenter();
        return groundAt(c.x, c.z).add(0, 0.02, 0);
    }

    /** Where a slab striking from {@code from} must stop: on the victim's
     * facing face (no clipping into the body). */
    private Vec3 strikePoint(Vec3 from) {
        AABB v = victimBox();
        // Inflating the box slightly and clipping the line from the pool to the centre gives the
        // entry point on the near face. If the line misses, the centre is used instead.
        return v.inflate(0.08).clip(from, v.getCenter()).orElse(v.getCenter());
    }

    @Override
    protected void onTick() {
        // The victim box, span and ground point are cached once per tick so every helper that runs
        // later this tick, and the renders, see one consistent pose. Before the first tick they
        // are computed on demand instead.
        AABB posed = missed ? null : posedTargetBox();
        victimNow = posed != null ? posed : targetBox;
        // The span is floored above zero so that victimReach() treats the cache as filled from now
        // on.
        victimSpan = Math.max(0.001, span(victimNow));
        Vec3 c = victimNow.getCenter();
        underNow = groundAt(c.x, c.z).add(0, 0.02, 0);

        if (age == 1) {
            bodyShape();
            casterShape();
            channelSelf(drainAt - 1);
            sound(underfoot(), SoundEvents.SCULK_CATALYST_BLOOM, 0.6F, 0.7F);
            sound(mouth(), SoundEvents.WOLF_GROWL, 0.55F, 0.65F);
        }

        for (Blow b : blows) {
            // Pools open fully over the call phase, then keep creeping at 0.05 per tick until they
            // are capped at 1.
            b.open = Math.min(1, b.open + (age <= callEnd ? 1F / Math.max(2, callEnd) : 0.05F));
            if (!b.landed) {
                // Pools track the moving victim only until their blow lands. After that the pool
                // freezes so the slab and the dust stay where the strike happened.
                b.pool = poolAt(b);
            }
        }

        if (age <= callEnd) {
            callAct();
        }
        if (age > callEnd && age < firstHit) {
            dimAct();
        }
        // Landing runs after the pool update of this tick, so strikePoint starts from the current
        // pool position. Using >= instead of == still lands a blow if its tick was skipped.
        for (Blow b : blows) {
            if (!b.landed && age >= b.hitTick) {
                land(b);
            }
        }
        if (age >= drainAt) {
            drainAct();
        } else {
            // Darkness builds over about firstHit ticks, with at least 4, and stops growing once
            // the drain begins.
            dark = Math.min(1, dark + 1F / Math.max(4, firstHit));
        }
    }

    /** Call: motes sink off the caster's body and smoke rises from a random
     * pool. */
    private void callAct() {
        for (int i = 0; i < 2; i++) {
            Vec3 from = onCasterBody();
            Vec3 vel = new Vec3(0, -0.03 - rnd.nextDouble() * 0.02, 0).add(jitter(0.014));
            mote(from, vel, 12 + rnd.nextInt(6), 0.036F * scale, VIOLET, MURK, 0.004F, 0.955F);
        }
        Vec3 at = blows.get(rnd.nextInt(BLOWS)).pool;
        puff(at.add(jitter(victimReach() * 0.10)), jitter(0.014).add(0, 0.012, 0),
                22 + rnd.nextInt(10), 0.18F, 0.022F, BLACK, 0.34F, 0.001F, 0.93F);
        if (age % 4 == 0) {
            sound(underfoot(), SoundEvents.SCULK_CLICKING, 0.35F, 0.65F);
        }
    }

    /** Dim: motes rise from a random pool, leaning toward the victim. */
    private void dimAct() {
        if (age == callEnd + 1) {
            sound(underfoot(), SoundEvents.SCULK_BLOCK_CHARGE, 0.7F, 0.6F);
            sound(underfoot(), SoundEvents.SOUL_ESCAPE.value(), 0.45F, 0.55F);
        }
        Vec3 at = blows.get(rnd.nextInt(BLOWS)).pool;
        Vec3 lean = victimBox().getCenter().subtract(at);
        // Falls back to straight up when the pool sits at the victim's centre, so normalize is
        // never applied to a zero vector.
        lean = lean.lengthSqr() > 1e-6 ? lean.normalize() : UP;
        mote(at.add(jitter(victimReach() * 0.14)),
                lean.scale(0.02).add(0, 0.03 + rnd.nextDouble() * 0.02, 0),
                14 + rnd.nextInt(8), 0.034F * scale, VIOLET, BLACK, -0.001F, 0.96F);
        if (age % 3 == 0) {
            sound(at, SoundEvents.SOUL_SAND_STEP, 0.3F, 0.6F);
        }
    }

    /** One blow lands: the victim reacts, sparks and dust fly. The sixth is
     * the heaviest. */
    private void land(Blow b) {
        b.landed = true;
        b.hitAt = age;
        b.hitPoint = strikePoint(b.pool);
        Vec3 line = b.hitPoint.subtract(b.pool);
        // The strike axis is frozen here. It drives the dust direction, the spark bias and the
        // orientation of the shock ring and disc. It falls back to UP when the pool and the struck
        // point coincide.
        b.along = line.lengthSqr() > 1e-6 ? line.normalize() : UP;

        boolean last = b.index == BLOWS - 1;
        // Strength climbs 0.45, 0.51, ..., 0.69 over the first five blows, then jumps to 1.25 on
        // the last.
        strikeTarget(last ? 1.25F : 0.45F + 0.06F * b.index, SHAPES[b.index]);
        traumaNear(last ? 0.46F : 0.13F, 26.0);

        // Impact sounds rise in pitch with each blow; the last adds heavier ones.
        float step = b.index / (float) (BLOWS - 1);
        sound(b.hitPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7F, 0.72F + 0.14F * step);
        sound(b.hitPoint, SoundEvents.WOOL_HIT, 0.5F, 0.8F + 0.2F * step);
        if (last) {
            sound(b.hitPoint, SoundEvents.PLAYER_ATTACK_STRONG, 1.0F, 0.62F);
            sound(b.hitPoint, SoundEvents.NETHERITE_BLOCK_BREAK, 0.75F, 0.55F);
            sound(underfoot(), SoundEvents.RAVAGER_ROAR, 0.55F, 0.55F);
        } else if (b.index % 2 == 0) {
            sound(b.hitPoint, SoundEvents.PHANTOM_BITE, 0.4F, 0.7F + 0.25F * step);
        }

        // Sparks burst from the target.
        int grit = last ? 26 : 12;
        for (int i = 0; i < grit; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).add(b.along.scale(0.3));
            out = out.lengthSqr() > 1e-6 ? out.normalize() : UP;
            mote(onTargetBody(), out.scale(0.10 + rnd.nextDouble() * 0.22).add(0, 0.09, 0),
                    16 + rnd.nextInt(10), 0.044F * scale,
                    last && (rnd.nextInt(3) == 0) ? CRIMSON : VIOLET, PALE, 0.032F, 0.948F);
        }
        // Dust kicked up at the pool along the strike line.
        for (int i = 0; i < (last ? 8 : 3); i++) {
            puff(b.pool.add(jitter(victimReach() * 0.16)).add(0, 0.05, 0),
                    b.along.scale(0.03).add(jitter(0.02)).add(0, 0.024, 0),
                    22 + rnd.nextInt(12), last ? 0.26F : 0.19F, 0.03F, BLACK, 0.34F, 0.0012F, 0.935F);
        }
    }

    /** Drain: the darkness fades and murk smoke rises around the victim's
     * feet. */
    private void drainAct() {
        dark = Math.max(0, dark - 1F / DRAIN_TICKS);
        if (age == drainAt) {
            sound(underfoot(), SoundEvents.SCULK_CATALYST_BREAK, 0.55F, 0.65F);
            sound(underfoot(), SoundEvents.SOUL_ESCAPE.value(), 0.4F, 0.85F);
        }
        if (age % 2 == 0) {
            Vec3 under = underfoot();
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1F, rnd.nextDouble() * Math.PI * 2);
            Vec3 off = out.scale(victimReach() * (0.2 + rnd.nextDouble() * 0.5));
            Vec3 at = groundAt(under.x + off.x, under.z + off.z).add(0, 0.02, 0);

            puff(at.add(0, 0.06, 0), new Vec3(0, 0.026 + rnd.nextDouble() * 0.016, 0).add(jitter(0.012)),
                    26 + rnd.nextInt(12), 0.2F, 0.028F, MURK, 0.28F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03F) {
            return;
        }
        float hold = holdOf(t);
        // A ring under the victim and one per open pool.
        if (hold > 0.02F) {
            Vec3 under = underfoot();
            double r = victimReach();
            FxGeometry.ring(buffer, cam, under.x, under.y, under.z,
                    (float) (r * 0.72), (float) (r * 0.10), VIOLET, 0.30F * hold * fade, 26);
            for (Blow b : blows) {
                if (b.open <= 0.04F || b.pool == null) {
                    continue;
                }
                Vec3 p = b.pool;
                float churn = 0.88F + 0.12F * (float) Math.sin(t * 0.35 + b.index * 1.7);
                FxGeometry.ring(buffer, cam, p.x, p.y, p.z,
                        (float) (r * POOL_RADIUS * b.open * churn), (float) (r * 0.055), VIOLET,
                        0.34F * b.open * hold * fade, 18);
            }
        }
        for (Blow b : blows) {
            drawSlabEdge(buffer, cam, camLeft, camUp, t, b);
        }
        // Shocks draw after the slab edges.
        for (Blow b : blows) {
            drawShock(buffer, cam, camLeft, camUp, t, b);
        }
    }

    /** Darkness strength; fades out over DRAIN_TICKS once the drain starts. */
    private float holdOf(float t) {
        if (t < drainAt) {
            return dark;
        }
        // Between ticks, t is fractional, so the fade interpolates smoothly. It reaches zero
        // DRAIN_TICKS after drainAt, matching how dark itself decays in drainAct.
        return dark * (1F - clamp01((t - drainAt) / DRAIN_TICKS));
    }

    /** A slab reaching from its pool to the struck point around the moment of
     * impact. */
    private void drawSlabEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, Blow b) {
        if (b.hitAt < 0 || b.pool == null || b.hitPoint == null) {
            return;
        }
        // Opens a 7-tick window starting 3 ticks before the hit. The head reaches the struck point
        // at k = 1/1.6, and alpha peaks at k = 0.5.
        float k = (t - (b.hitAt - 3)) / 7F; // starts 3 ticks before the hit
        if (k <= 0 || k >= 1) {
            return;
        }
        double r = victimReach();
        float a = (1 - Math.abs(k * 2 - 1)) * fade;
        Vec3 head = b.pool.lerp(b.hitPoint, Math.min(1, k * 1.6F));
        FxGeometry.segment(buffer, cam, camLeft, camUp, b.pool, head,
                (float) (r * SLAB_WIDTH * 0.35), VIOLET, 0.55F * a);
        FxGeometry.segment(buffer, cam, camLeft, camUp, b.pool, head,
                (float) (r * SLAB_WIDTH * 0.12), PALE, 0.40F * a);
    }

    /** Impact geometry at the struck point: a shock ring, a disc and a star
     * burst; the last blow also rings the ground under the victim. */
    private void drawShock(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, Blow b) {
        // Shock geometry is skipped on a miss, but the slab itself is still drawn.
        if (b.hitAt < 0 || b.hitPoint == null || missed) {
            return;
        }
        float k = (t - b.hitAt) / SHOCK_TICKS;
        if (k < 0 || k >= 1) {
            return;
        }
        boolean last = b.index == BLOWS - 1;
        double r = victimReach();
        float a = (1 - k) * fade;
        // Pulls the shock slightly back along the strike axis so it sits just in front of the
        // victim's face.
        Vec3 on = b.hitPoint.subtract(b.along.scale(r * 0.02));
        int tint = last ? CRIMSON : VIOLET;

        // Shock ring along the strike axis.
        FxGeometry.ringDir(buffer, cam, on.x, on.y, on.z, b.along,
                (float) (r * (last ? 0.16 + 0.70 * k : 0.10 + 0.38 * k)),
                (float) (r * 0.05 * (1 - k) + 0.006), tint, 0.62F * a, 20);
        FxGeometry.disc(buffer, cam, on, b.along, (float) (r * (0.06 + 0.14 * k)), 14,
                PALE, tint, 0.44F * a, 0.0F);

        // Shards burst at the strike.
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, on.x, on.y, on.z,
                (float) (r * (last ? 0.34 : 0.20) * (0.7F + k)), (float) (r * 0.05), 4,
                PALE, tint, 0.34F * a, t * 0.2F);

        // The last blow sends a ring across the ground.
        if (last) {
            Vec3 under = underfoot();
            FxGeometry.ring(buffer, cam, under.x, under.y, under.z,
                    (float) (r * (0.5 + 1.6 * k)), (float) (r * 0.12 * (1 - k) + 0.01),
                    CRIMSON, 0.4F * a, 30);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03F) {
            return;
        }
        float hold = holdOf(t);
        double r = victimReach();
        if (hold > 0.02F) {
            Vec3 under = underfoot();
            FxGeometry.disc(fog, cam, under, UP, (float) (r * 0.78), 26,
                    BLACK, MURK, 0.72F * hold * fade, 0);
            for (Blow b : blows) {
                if (b.open <= 0.04F || b.pool == null) {
                    continue;
                }
                Vec3 p = b.pool;
                float churn = 0.85F + 0.15F * (float) Math.sin(t * 0.35 + b.index * 1.7);
                FxGeometry.disc(fog, cam, p, UP, (float) (r * POOL_RADIUS * b.open * churn), 16,
                        BLACK, MURK, 0.70F * b.open * hold * fade, 0);
            }
        }
        for (Blow b : blows) {
            if (b.hitAt < 0 || b.pool == null || b.hitPoint == null) {
                continue;
            }
            // Uses the same 7-tick window as drawSlabEdge so the dark column and the bright edge
            // rise and vanish together.
            float k = (t - (b.hitAt - 3)) / 7F;
            if (k <= 0 || k >= 1) {
                continue;
            }
            boolean last = b.index == BLOWS - 1;
            float a = (1 - Math.abs(k * 2 - 1)) * fade;
            Vec3 head = b.pool.lerp(b.hitPoint, Math.min(1, k * 1.6F));
            // The last slab is drawn 1.5 times wider.
            float w = (float) (r * SLAB_WIDTH * (last ? 1.5 : 1.0));
            FxGeometry.cylinder(fog, cam, b.pool, head, w, w * 0.62F, 8,
                    BLACK, MURK, 0.82F * a, 0.62F * a);
            FxGeometry.disc(fog, cam, head, b.along, w * 0.62F, 10,
                    MURK, BLACK, 0.60F * a, 0.20F * a);
        }
    }
}
