package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Blue Flare - a blue-white flame gathered at the caster's muzzle.
 * <p>
 * The effect runs in four phases: a furnace phase where flame gathers in
 * front of the caster, a bloom phase where a rose of three whorls of petals
 * opens and travels to the impact point, a consume phase where the flower
 * closes around the target with a burst and an ash plume, and an ember phase
 * where petals are shed and fall to the floor while the ground smoulders.
 */
final class BlueFlareFx extends AbstractMoveFx {

    // ---------------------------------------------------------------
    // Palette
    // ---------------------------------------------------------------
    private static final int WHITE_CORE  = 0xFFF4FBFF;
    private static final int BLUE_WHITE  = 0xFFB9E4FF;
    private static final int COBALT      = 0xFF4FA8FF;
    private static final int DEEP_BLUE   = 0xFF0B1A5E;
    private static final int ASH         = 0xFF16151A;

    private static final float FURNACE_END_F = 0.276f;
    private static final float BLOOM_END_F   = 0.517f;
    private static final float CONSUME_END_F = 0.724f;
    private static final int WHORLS = 3;
    private static final int PETALS_PER_WHORL = 7;

    /** Distance of the muzzle ahead of the source along the aim direction. */
    private static final double FURNACE_REACH = 1.1;
    /** Petal tilt reached when the flower has fully closed on the target. */
    private static final float FOLD_ANGLE = 2.25f;
    /** Petal tilt at the end of the bloom phase. */
    private static final float OPEN_ANGLE = 1.30f;
    private static final float BUD_ANGLE  = 0.16f;
    /** Number of flame ribbons around the muzzle and points per ribbon. */
    private static final int SHIMMER_RIBBONS = 9;
    private static final int SHIMMER_POINTS = 6;
    private static final int SHED_PETALS = 10;
    private static final float HALF_PI = 1.5708f;

    /** Shed petal: simple gravity physics, rendered as a falling shard. */
    private static final class Shed {
        Vec3 pos, prev, vel, axis;
        double yaw, spin;
        float len;
        int age, life;
    }

    private final List<Shed> shed = new ArrayList<>();

    // per-phase intensity envelopes driving the renderers
    private float core, bloom, consume, ashBall, scorch;
    private double spin;

    private boolean opened, closed, cooled;
    private Vec3 launchPoint;

    private final int furnaceEnd, bloomEnd, consumeEnd;

    BlueFlareFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Phase boundaries are fractions of the duration, but each phase is forced to last at
        // least 6 ticks, so short durations stretch the timeline instead of collapsing it. With 20
        // ticks: furnaceEnd = max(6, 6) = 6, bloomEnd = max(12, 10) = 12, consumeEnd = max(18, 14)
        // = 18.
        furnaceEnd = Math.max(6, Math.round(duration * FURNACE_END_F));
        // The +6 floor also keeps bloomEnd - furnaceEnd positive, which rose() and openness()
        // divide by.
        bloomEnd = Math.max(furnaceEnd + 6, Math.round(duration * BLOOM_END_F));
        consumeEnd = Math.max(bloomEnd + 6, Math.round(duration * CONSUME_END_F));
    }

    // =============================================================
    // Geometry helpers
    // =============================================================

    /** The floor under the target - ground effects are drawn at this height. */
    private double floorY() { return targetBox.minY; }

    /** Muzzle: just in front of the caster along the aim direction. */
    private Vec3 muzzle() { return source.add(dir.scale(FURNACE_REACH)); }

    /** The bud: at the muzzle until launch, then eased towards the impact point. */
    private Vec3 rose() {
        // Before the bloom phase has run once, launchPoint is still null, so the bud stays at the
        // muzzle.
        if (age <= furnaceEnd || launchPoint == null) return muzzle();
        if (age >= bloomEnd) return impactPoint;          // seated in target
        // Safe to divide here because the constructor keeps bloomEnd at least 6 ticks past
        // furnaceEnd.
        float f = (float) (age - furnaceEnd) / (bloomEnd - furnaceEnd);
        // Smoothstep easing: f = 0.5 gives 0.5, and f = 0.25 gives about 0.156, so the flight
        // starts and ends slowly.
        float ease = f * f * (3f - 2f * f);
        return launchPoint.lerp(impactPoint, ease);
    }

    /** Petal tilt in radians across the phases: bud, opening, then folding
     *  closed during the consume phase. */
    private float openness() {
        // Ticks up to and including furnaceEnd count as furnace, matching the dispatch in onTick.
        if (age <= furnaceEnd) return BUD_ANGLE;
        if (age <= bloomEnd) {
            float f = (float) (age - furnaceEnd) / (bloomEnd - furnaceEnd);
            return BUD_ANGLE + (OPEN_ANGLE - BUD_ANGLE) * f;
        }
        // Clamped to 1 so ember ticks keep the fully folded angle of 2.25 rad, and the divisor
        // cannot drop below 1.
        float f = Math.min(1f, (float) (age - bloomEnd) / Math.max(1, consumeEnd - bloomEnd));
        return OPEN_ANGLE + (FOLD_ANGLE - OPEN_ANGLE) * f;
    }

    /** Full petal length, scaled by the target size and the bloom envelope. */
    private float petalLength() {
        // A 4-block floor keeps small targets visible. The 0.25 floor on bloom means the length
        // never collapses to zero while bloom fades.
        return (float) Math.max(4.0, targetBox.getSize() * 2.4) * Math.max(0.25f, bloom);
    }

    // =============================================================
    // Local tick: timeline + own physics + ambience
    // =============================================================

    @Override
    protected void onTick() {
        // This shared spin turns the whorls and the seam flames. It advances every tick in every
        // phase.
        spin += 0.09;

        // Ranges are inclusive at the upper end: tick furnaceEnd is still furnace, and furnaceEnd
        // + 1 is the first bloom tick.
        if (age <= furnaceEnd)      furnaceTick();
        else if (age <= bloomEnd)   bloomTick();
        else if (age <= consumeEnd) consumeTick();
        else                        emberTick();

        // shed petals: gravity with drag.
        for (Iterator<Shed> it = shed.iterator(); it.hasNext(); ) {
            Shed s = it.next();
            s.prev = s.pos;
            // Gravity is applied before drag. Starting at rest, one tick gives a velocity of
            // -0.028 * 0.97 ≈ -0.027.
            s.vel = s.vel.add(0, -0.028, 0).scale(0.97);
            s.pos = s.pos.add(s.vel);
            s.yaw += s.spin;
            // park at the floor, keeping damped sideways motion.
            if (s.pos.y <= floorY() + 0.1) {
                // Vertical speed is zeroed on landing and sideways speed cut to 30%, so a petal
                // stops bouncing but can still slide.
                s.vel = new Vec3(s.vel.x * 0.3, 0, s.vel.z * 0.3);
                s.pos = new Vec3(s.pos.x, floorY() + 0.1, s.pos.z);
            }
            // Removal uses the iterator, which is required while looping over the list.
            if (++s.age >= s.life) it.remove();
        }

        // Scorch decays on every tick after consume sets it to 1. After about 115 ticks it falls
        // below the 0.03 draw threshold (0.97^115 ≈ 0.03).
        scorch *= 0.97f;
    }

    private void furnaceTick() {
        // Tied to age 1, so these sounds play only if the timeline starts counting at 1.
        if (age == 1) {
            sound(source, SoundEvents.BLAZE_SHOOT, 0.9f, 0.5f);
            sound(source, SoundEvents.CONDUIT_ACTIVATE, 0.7f, 1.45f);
        }
        // Reaches full strength after 12 ticks (12 * 0.09 ≥ 1).
        core = Math.min(1f, core + 0.09f);
        cupSelf(0.85f);
        Vec3 at = muzzle();
        // rising sparks gathering around the muzzle.
        for (int i = 0; i < 2; i++) {
            mote(at.add(jitter(0.35)), jitter(0.03).add(0, 0.05, 0), 12, 0.05f,
                    BLUE_WHITE, WHITE_CORE, -0.004f, 0.94f);
        }
        if (age % 4 == 0) sound(at, SoundEvents.FIRE_EXTINGUISH, 0.35f, 0.65f);
        if (age % 6 == 0) sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.3f, 1.8f);
    }

    private void bloomTick() {
        // One-shot launch setup runs on the first bloom tick. It stores the muzzle position so
        // rose() can ease from a fixed start point even if the caster then moves.
        if (!opened) {
            opened = true;
            launchPoint = muzzle();
            thrustSelf(0f);
            sound(launchPoint, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.85f, 0.7f);
            sound(launchPoint, SoundEvents.FIRECHARGE_USE, 1.0f, 0.5f);
            traumaNear(0.18f, 28);
        }
        core = 1f;
        // Reaches 1 after 10 ticks of bloom.
        bloom = Math.min(1f, bloom + 0.10f);
        Vec3 at = rose();
        // sparks thrown off around the petals.
        for (int i = 0; i < 3; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = aroundAim(ang);
            // Sparks are thrown from half the petal length out from the bud, roughly where the
            // petals sit.
            mote(at.add(out.scale(petalLength() * 0.5)),
                    out.scale(0.05).add(dir.scale(-0.04)).add(0, 0.03, 0),
                    14 + rnd.nextInt(8), 0.07f,
                    rnd.nextBoolean() ? WHITE_CORE : BLUE_WHITE, COBALT, -0.002f, 0.95f);
        }
        if (age % 3 == 0) sound(at, SoundEvents.NOTE_BLOCK_BELL.value(),
                0.35f, 1.5f + rnd.nextFloat() * 0.4f);
        if (age % 5 == 0) sound(at, SoundEvents.FIRE_EXTINGUISH, 0.4f, 0.65f);
    }

    private void consumeTick() {
        // The impact runs once, on the first consume tick. It covers the sounds, the hit, scorch
        // and a 30-mote burst.
        if (!closed) {
            closed = true;
            scorch = 1f;
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.6f);
            sound(impactPoint, SoundEvents.FIRECHARGE_USE, 1.0f, 0.4f);
            sound(impactPoint, SoundEvents.GLASS_BREAK, 0.85f, 0.7f);
            traumaNear(0.9f, 36);

            strikeTarget(1.7f, React.SCORCH);

            for (int i = 0; i < 30; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                // Jitter is added and then normalized, so the burst spreads off the aim plane
                // while speed comes only from the 0.26 to 0.64 range.
                Vec3 out = aroundAim(ang).add(jitter(0.5)).normalize();
                mote(impactPoint, out.scale(0.26 + rnd.nextDouble() * 0.38).add(0, 0.12, 0),
                        18 + rnd.nextInt(14), 0.09f,
                        rnd.nextBoolean() ? WHITE_CORE : COBALT, WHITE_CORE, 0.02f, 0.95f);
            }
        }
        consume = Math.min(1f, consume + 0.14f);
        // The ash ball only starts growing once consume passes 0.5, which is from the fourth
        // consume tick.
        if (consume > 0.5f) ashBall = Math.min(1f, ashBall + 0.18f);
        // Petals shrink slowly during consume but stay at least 55% open until the ember phase.
        bloom = Math.max(0.55f, bloom - 0.02f);
        pressTarget(0.6f);

        // black ash plume off the target's body.
        for (int i = 0; i < 3; i++) {
            puff(onTargetBody(), new Vec3(0, 0.06, 0).add(jitter(0.03)),
                    30 + rnd.nextInt(16), 0.42f, 0.055f, ASH, 0.34f);
        }
        if (age % 4 == 0) sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.65f, 0.65f);
    }

    private void emberTick() {
        // Shedding runs once, on the first ember tick. Petal size comes from petalLength() at that
        // moment.
        if (!cooled) {
            cooled = true;
            sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.8f, 0.85f);
            sound(targetCenter, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.7f, 0.6f);
            // shed petals thrown outward around the impact point.
            Vec3 at = impactPoint;
            for (int i = 0; i < SHED_PETALS; i++) {
                Shed s = new Shed();
                // Petals are spaced evenly around the ring, with up to 0.4 rad of random offset,
                // so they never overlap exactly.
                double ang = (Math.PI * 2 / SHED_PETALS) * i + rnd.nextDouble() * 0.4;
                Vec3 out = aroundAim(ang);
                s.pos = at.add(out.scale(petalLength() * 0.4));
                s.prev = s.pos;
                s.vel = out.scale(0.10 + rnd.nextDouble() * 0.12).add(0, 0.10 + rnd.nextDouble() * 0.10, 0);
                // The axis is tilted upward before normalizing, so shed shards point outward and
                // up.
                s.axis = out.add(0, 0.5, 0).normalize();
                s.len = petalLength() * (0.30f + rnd.nextFloat() * 0.20f);
                s.yaw = rnd.nextDouble() * Math.PI * 2;
                s.spin = (rnd.nextDouble() - 0.5) * 0.35;
                s.life = 26 + rnd.nextInt(14);
                shed.add(s);
            }
        }
        // Envelopes decay geometrically rather than being cut, so the rose fades out smoothly.
        consume *= 0.90f;
        bloom *= 0.88f;
        core *= 0.90f;
        // The ash ball keeps growing towards 1 through the ember phase. It is never reduced.
        ashBall = Math.min(1f, ashBall + 0.03f);

        // the ground keeps smouldering: embers rising from the floor.
        if (age % 3 == 0) {
            Vec3 base = new Vec3(impactPoint.x, floorY() + 0.2, impactPoint.z);
            mote(base.add(jitter(1.6)),
                    new Vec3(0, 0.06 + rnd.nextDouble() * 0.05, 0).add(jitter(0.02)),
                    18, 0.06f, COBALT, BLUE_WHITE, -0.003f, 0.95f);
        }
        if (age % 6 == 0) sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.3f, 1.2f);
    }

    /** Direction of a petal: tilted away from the aim direction by {@code lay}
     *  radians towards the outward direction at {@code angle}. */
    private Vec3 petalAxis(double angle, float lay) {
        Vec3 out = aroundAim(angle);
        // A lay of 0 points along the aim direction and π/2 points straight outward. FOLD_ANGLE
        // (2.25) is past π/2, so fully folded petals point back towards the caster.
        return dir.scale(Math.cos(lay)).add(out.scale(Math.sin(lay))).normalize();
    }

    /** Clamp a point to just above the floor. */
    private Vec3 aboveFloor(Vec3 p) {
        double min = floorY() + 0.12;
        return p.y >= min ? p : new Vec3(p.x, min, p.z);
    }

    // =============================================================
    // Render 1 - lit forms
    // =============================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 camPos,
                              Vector3f right, Vector3f up, float time) {
        // Shimmer continues for 4 ticks into bloom so the ribbons don't vanish on the launch tick.
        if (age <= furnaceEnd + 4) renderShimmer(buffer, camPos, right, up, time);
        renderRose(buffer, camPos, right, up, time);
        renderGround(buffer, camPos, right, up);
        renderShed(buffer, camPos, time);
    }

    /** The muzzle: swaying blue ribbons rising around the muzzle point. */
    private void renderShimmer(VertexConsumer buffer, Vec3 camPos,
                               Vector3f right, Vector3f up, float time) {
        if (core <= 0.03f) return;
        Vec3 at = muzzle();
        for (int i = 0; i < SHIMMER_RIBBONS; i++) {
            double a = (Math.PI * 2 / SHIMMER_RIBBONS) * i + time * 0.05;
            // Ribbons sit on three ring radii (0.50, 0.72, 0.94) that cycle through i % 3.
            double ring = 0.50 + (i % 3) * 0.22;
            Vec3 foot = at.add(aroundAim(a).scale(ring)).subtract(0, 0.50, 0);
            double floor = foot.y;
            Vec3[] pts = new Vec3[SHIMMER_POINTS];
            for (int k = 0; k < SHIMMER_POINTS; k++) {
                // f runs from 0 at the foot to 1 at the top, so sway is zero at the foot and
                // largest at the top.
                float f = k / (float) (SHIMMER_POINTS - 1);
                double sway = Math.sin(time * 0.22 + i + f * 3.4) * 0.30 * f;
                Vec3 p = foot.add(aroundAim(a + 1.5708).scale(sway)).add(0, f * 1.9, 0);
                // Points are held at or above the ribbon's foot height, so the sway never dips
                // below its base.
                pts[k] = p.y >= floor ? p : new Vec3(p.x, floor, p.z);
            }
            FxGeometry.ribbon(buffer, camPos, right, up, pts, 0.11f, 0.02f,
                    BLUE_WHITE, WHITE_CORE, 0.22f * core * fade, 0.0f);
        }
    }

    private void renderRose(VertexConsumer buffer, Vec3 camPos,
                            Vector3f right, Vector3f up, float time) {
        if (core <= 0.03f && bloom <= 0.03f) return;
        Vec3 at = rose();
        float lay = openness();
        float len = petalLength();
        float a = fade;

        // the bud's glowing heart: two nested shells and a soft glow.
        float coreR = Math.max(0.35f, len * 0.26f) * Math.max(core, bloom);
        FxGeometry.sphereBand(buffer, camPos, at, dir, coreR, -HALF_PI,
                HALF_PI, 3, 12, COBALT, WHITE_CORE, 0.34f * a, 0.55f * a);
        FxGeometry.sphereBand(buffer, camPos, at, dir, coreR * 0.55f, -HALF_PI,
                HALF_PI, 2, 10, WHITE_CORE, WHITE_CORE, 0.65f * a, 0.65f * a);
        FxGeometry.puff(buffer, camPos, right, up, at.x, at.y, at.z,
                coreR * 1.8f, BLUE_WHITE, COBALT, 0.30f * a, 12);

        // The heart is drawn alone during the furnace phase. Petals appear only once bloom has
        // grown.
        if (bloom <= 0.03f) return;

        // three whorls of seven petals, alternating spin direction; inner
        // whorls are longer and less tilted.
        for (int w = 0; w < WHORLS; w++) {
            // The tilt multiplier rises per whorl: 0.62, 0.96, 1.30. Outer whorls lean further
            // open.
            float whorlLay = lay * (0.62f + 0.34f * w);
            // Length falls per whorl: 100%, 80%, 60%.
            float whorlLen = len * (1f - 0.2f * w);
            double turn = (w % 2 == 0 ? spin : -spin) + w * 0.45;
            for (int i = 0; i < PETALS_PER_WHORL; i++) {
                double a0 = turn + (Math.PI * 2 / PETALS_PER_WHORL) * i;
                Vec3 axis = petalAxis(a0, whorlLay);
                // Both ends are clamped above the floor so petals don't sink into the ground when
                // the flower lands low.
                Vec3 base = aboveFloor(at.add(axis.scale(coreR * 0.80)));
                Vec3 tip = aboveFloor(base.add(axis.scale(whorlLen)));
                // the petal body.
                FxGeometry.shard(buffer, camPos, base, tip, whorlLen * 0.16f,
                        DEEP_BLUE, WHITE_CORE, 0.40f * bloom * a);
                // flame licking along the petal.
                FxGeometry.flameTongueDir(buffer, camPos, right, up, base.x, base.y, base.z,
                        axis, whorlLen, whorlLen * 0.10f, COBALT, WHITE_CORE,
                        0.70f * bloom * a, (float) (time * 0.6 + i * 1.7 + w));
            }
        }

        // the consume phase: the target wrapped in a white/blue shell with
        // a shrinking ring and flames licking inward along the seams.
        if (consume > 0.03f) {
            float r = (float) Math.max(1.0, targetBox.getSize() * 0.75);
            int inside = FxGeometry.lerpColor(WHITE_CORE, COBALT, consume);
            FxGeometry.sphereBand(buffer, camPos, targetCenter, new Vec3(0, 1, 0),
                    r * (0.80f + 0.50f * consume), -HALF_PI,
                    HALF_PI, 3, 12, inside, inside,
                    0.30f * consume * a, 0.50f * consume * a);
            MoveFxDraw.camRing(buffer, camPos, right, up, targetCenter,
                    r * (1.2f + 3.4f * (1f - consume)), 0.28f, BLUE_WHITE,
                    0.40f * consume * a, 26);
            for (int i = 0; i < PETALS_PER_WHORL; i++) {   // petal seams licking inward
                // The half-step offset places the seams between the petals of the first whorl.
                double ang = spin + (Math.PI * 2 / PETALS_PER_WHORL) * (i + 0.5);
                // The seam tilt is capped at FOLD_ANGLE even though lay is already near it during
                // consume.
                Vec3 seam = petalAxis(ang, Math.min(FOLD_ANGLE, lay + 0.35f));
                Vec3 base = aboveFloor(targetCenter.add(seam.scale(r * 0.85)));
                FxGeometry.flameTongueDir(buffer, camPos, right, up, base.x, base.y, base.z, seam,
                        r * (0.70f + 0.90f * consume), r * 0.13f, COBALT, WHITE_CORE,
                        0.75f * consume * a, (float) (time * 0.75 + i * 2.2));
            }
            FxGeometry.starBurst(buffer, camPos, right, up, targetCenter.x, targetCenter.y, targetCenter.z,
                    0.28f * consume, 0.07f, 6, BLUE_WHITE, WHITE_CORE, 0.28f * consume * a, time * 0.22f);
        }
    }

    /** The ground: a white-hot wash under the flower until it lands, and
     *  the scorch rings around the impact point. */
    private void renderGround(VertexConsumer buffer, Vec3 camPos, Vector3f right, Vector3f up) {
        Vec3 at = rose();
        double y = floorY() + 0.05;

        if (core > 0.03f && age <= bloomEnd) {
            float wash = (float) Math.max(2.4, petalLength() * 1.2);
            FxGeometry.disc(buffer, camPos, new Vec3(at.x, y, at.z), new Vec3(0, 1, 0),
                    wash, 18, WHITE_CORE, COBALT, 0.45f * core * fade, 0f);
            FxGeometry.disc(buffer, camPos, new Vec3(at.x, y + 0.01, at.z), new Vec3(0, 1, 0),
                    wash * 0.7f, 14, WHITE_CORE, BLUE_WHITE, 0.60f * core * fade, 0.10f * core * fade);
        }

        if (scorch > 0.03f) {
            Vec3 c = impactPoint;
            float r = (float) Math.max(1.6, targetBox.getSize() * 1.3);
            FxGeometry.ring(buffer, camPos, c.x, y, c.z, r, 0.80f, COBALT, 0.40f * scorch * fade, 28);
            FxGeometry.ring(buffer, camPos, c.x, y + 0.01, c.z, r * 0.55f, 0.45f, BLUE_WHITE, 0.30f * scorch * fade, 22);
        }
    }

    private void renderShed(VertexConsumer buffer, Vec3 camPos, float time) {
        // pt is the fractional part of time and serves as the interpolation factor between the
        // previous and current tick positions.
        float pt = time - (float) Math.floor(time);
        for (Shed s : shed) {
            // left falls from 1 towards 0 over a petal's life and fades its alpha.
            float left = 1f - s.age / (float) s.life;
            Vec3 at = s.prev.lerp(s.pos, pt);
            // keep the petal tip above the floor.
            Vec3 tip = at.add(s.axis.scale(s.len));
            // The base is not clamped, only the tip. Bases are already held above the floor by the
            // tick physics.
            FxGeometry.shard(buffer, camPos, at, aboveFloor(tip), s.len * 0.14f, DEEP_BLUE, COBALT, 0.40f * left * fade);
        }
    }

    // =============================================================
    // Render 2 - dark parts (ash and scorch)
    // =============================================================

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 camPos,
                              Vector3f right, Vector3f up, float time) {
        if (ashBall > 0.03f) {
            float r = (float) Math.max(0.7, targetBox.getSize() * 0.45) * ashBall;
            FxGeometry.sphereBand(fog, camPos, targetCenter, new Vec3(0, 1, 0), r,
                    -HALF_PI, HALF_PI, 3, 12,
                    ASH, ASH, 0.55f * ashBall * fade, 0.40f * ashBall * fade);
        }
        if (scorch > 0.03f) {
            FxGeometry.ring(fog, camPos, impactPoint.x, floorY() + 0.02, impactPoint.z,
                    (float) Math.max(1.4, targetBox.getSize() * 1.05), 1.0f, ASH,
                    0.38f * fade, 24);
        }
        float pt = time - (float) Math.floor(time);
        for (Shed s : shed) {
            float left = 1f - s.age / (float) s.life;
            FxGeometry.boulder(fog, camPos, s.prev.lerp(s.pos, pt),
                    s.len * 0.12f, s.len * 0.05f, s.len * 0.10f, 0.35f,
                    (long) (s.len * 1000) + s.life, s.yaw, ASH, ASH, 0.45f * left * fade);
        }
    }
}
