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
 * Ice lance effect: frost assembles into an elongated lance that is launched at the target, leaves a frost
 * trail, and SHATTERS on impact into ice splinters, then leaves frost spikes stuck to the target.
 *
 * <p>Follows the shared FX template (see {@link AbstractMoveFx}):
 * <ol>
 *   <li><b>Telegraph</b> — small frost motes converge toward the launch point while the lance grows.
 *   <li><b>Release</b> — a forward thrust on the caster + a shoot sound.
 *   <li><b>Travel</b> — shard + trail + aura move as ONE synchronized object.
 *   <li><b>Impact</b> — the shard disappears, splinters fly off on arcs, a frost burst + shockwave + flash;
 *       the camera shakes.
 *   <li><b>Linger</b> — frost spikes stick to the target and fade, with small drifting frost motes.
 * </ol>
 */
final class IceShardFx extends AbstractMoveFx {

    // Frost palette.
    private static final int DEEP_BLUE = 0xFF2A6BC8;   // outer bound / deep accent
    private static final int CYAN = 0xFF9FE4FF;       // glacial sky-cyan
    private static final int WHITE_ICE = 0xFFF2FDFF;   // white core
    private static final int FROST_MIST = 0xFF44586B;  // trail mist

    // Phase boundaries (fractions of total duration).
    private static final float SNAP_END_F = 0.167f; // converge → solidify
    private static final float FLIGHT_END_F = 0.333f; // flight → impact
    private static final float HIT_END_F = 0.5f;     // impact → linger

    private static final int SPLINTERS = 14;
    private static final int RIME_CRYSTALS = 7;
    private static final int TRAIL_POINTS = 7;

    /** A launched ice splinter: simple ballistic arc, rendered as a small spinning shard. */
    private static final class Splinter {
        Vec3 pos, prev, vel, spin;
        float len;
        int age, life;
    }

    /** A static stuck frost-spike jutting from the target after impact. */
    private static final class Rime {
        Vec3 out;
        float len;
    }

    private final List<Splinter> splinters = new ArrayList<>();
    private final List<Rime> rime = new ArrayList<>();
    private final double floorY;
    private final int snapEnd, flightEnd, hitEnd;

    private Vec3 launch;
    private float form;    // how solid/extended the lance is [0..1]
    private float flash;   // impact frost flash [1..0]
    private boolean fired; // entered FLIGHT
    private boolean broken; // shattered on impact

    IceShardFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.floorY = targetBox.minY;
        // The telegraph gets at least 2 ticks so the form ramp below has a step to grow over.
        this.snapEnd = Math.max(2, Math.round(duration * SNAP_END_F));
        // Each boundary is forced at least 3 ticks past the one before, so short durations still
        // give every phase some ticks. With duration 6, rounding alone gives 1, 2 and 3; the
        // floors turn that into snapEnd 2, flightEnd 5, hitEnd 8, which can run past the whole
        // duration.
        this.flightEnd = Math.max(snapEnd + 3, Math.round(duration * FLIGHT_END_F));
        this.hitEnd = Math.max(flightEnd + 3, Math.round(duration * HIT_END_F));
    }

    /** Lance length tracks target size so the weapon reads proportionate. */
    private float objectLen() {
        return (float) Math.max(0.45, targetBox.getSize() * 0.38);
    }

    /** Interpolated lance-center position along the (synchronized) flight. */
    private Vec3 shardAt(float t) {
        // Before the t == 1 tick sets launch, the lance is held at a fallback point 0.8 along dir,
        // slightly nearer than the real launch point at 0.85.
        Vec3 from = launch != null ? launch : source.add(dir.scale(0.8)); // pre-launch: held in front of the caster
        if (t <= snapEnd) return from;
        // k runs 0 to 1 across the flight window; the constructor keeps flightEnd at least 3 ticks
        // past snapEnd, so the divisor is never zero, and the clamp pins the lance on impactPoint
        // once t passes flightEnd.
        float k = Math.min(1f, (t - snapEnd) / (flightEnd - snapEnd));
        return from.lerp(impactPoint, k);
    }

    @Override
    protected void onTick() {
        int t = age;
        boolean justBroke = false;

        // ---- Start: set the launch point + glass/snow sounds. ----
        if (t == 1) {
            launch = source.add(dir.scale(0.85));
            sound(launch, SoundEvents.GLASS_PLACE, 1.0f, 1.75f);
            sound(launch, SoundEvents.POWDER_SNOW_BREAK, 0.7f, 1.55f);
        }

        if (t <= snapEnd) {
            // ---- Telegraph: motes converge; the lance solidifies forward. ----
            form = Math.min(1f, form + 1f / Math.max(1, snapEnd - 1));
            Vec3 at = shardAt(t);
            for (int i = 0; i < 6; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                // Motes start farther out while form is low (a scale of 0.66 at form 0.1) and
                // close in as the lance solidifies, moving inward at 0.09 per tick.
                mote(at.add(out.scale(0.55 * (1.2 - form))), out.scale(-0.09), 6 + rnd.nextInt(4), 0.06f * scale,
                        CYAN, WHITE_ICE, 0f, 0.9f);
            }
            if (t == snapEnd) {
                thrustSelf(0f);
                sound(at, SoundEvents.BREEZE_SHOOT, 0.8f, 1.85f);
            }
        } else if (t <= flightEnd) {
            // ---- Travel: shard + trail + aura form ONE moving object. ----
            form = 1f;
            // The fired flag keeps the launch chime to the first flight tick, and it also enables
            // the trail render.
            if (!fired) {
                fired = true;
                sound(shardAt(t), SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 2.0f);
            }
            Vec3 at = shardAt(t);
            for (int i = 0; i < 5; i++) {
                mote(at.add(jitter(0.12)), dir.scale(-0.05).add(jitter(0.04)).add(0, -0.02, 0), 8 + rnd.nextInt(6),
                        0.055f * scale, WHITE_ICE, CYAN, 0.01f, 0.92f);
            }
            puff(at.add(jitter(0.1)), dir.scale(-0.04).add(0, -0.01, 0), 14, 0.16f, 0.025f, FROST_MIST, 0.18f);
        } else if (!broken) {
            // ---- Impact: shatter + splinters + frost burst + shockwave + flash + shake. ----
            broken = true;
            // justBroke keeps the flash at a full 1 on the impact tick; decay starts on the next
            // tick.
            justBroke = true;
            form = 0f;
            flash = 1f;

            strikeTarget(1.10f, React.RATTLE);
            traumaNear(0.50f, 26);
            sound(impactPoint, SoundEvents.GLASS_BREAK, 1.0f, 1.15f);
            sound(impactPoint, SoundEvents.PLAYER_HURT_FREEZE, 0.8f, 1.35f);
            sound(impactPoint, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.7f, 1.6f);

            // Ice splinters: upward-biased arcs with gravity, at random angles around the aim.
            for (int i = 0; i < SPLINTERS; i++) {
                // Pulling the direction back along -dir biases splinters to fly back toward the
                // caster's side of the target.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(dir.scale(-0.35)).normalize();
                Splinter s = new Splinter();
                s.pos = impactPoint.add(out.scale(0.15));
                s.prev = s.pos;
                // The upward term of 0.14–0.30 is added after scaling, so splinters pop up
                // whatever their horizontal direction.
                s.vel = out.scale(0.22 + rnd.nextDouble() * 0.28).add(0, 0.14 + rnd.nextDouble() * 0.16, 0);
                s.spin = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5).normalize();
                // Splinter length scales with target size; a target of size 2 gives about
                // 0.30–0.56.
                s.len = (float) (0.30 + rnd.nextDouble() * 0.26) * (float) targetBox.getSize() * 0.5f;
                s.life = 16 + rnd.nextInt(10);
                splinters.add(s);
            }

            // Frost burst motes around the impact.
            for (int i = 0; i < 30; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(impactPoint, out.scale(0.24 + rnd.nextDouble() * 0.36).add(0, 0.08, 0),
                        12 + rnd.nextInt(10), 0.07f * scale, rnd.nextBoolean() ? WHITE_ICE : CYAN, DEEP_BLUE,
                        0.024f, 0.94f);
            }

            // Stuck frost-spike crystals that fade out over the linger.
            for (int i = 0; i < RIME_CRYSTALS; i++) {
                Rime r = new Rime();
                r.out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(dir.scale(-0.5)).normalize();
                r.len = (0.18f + rnd.nextFloat() * 0.14f) * (float) targetBox.getSize();
                rime.add(r);
            }
        } else if (t <= hitEnd) {
            // ---- Hit: chilled shimmer across the body. ----
            for (int i = 0; i < 2; i++) {
                mote(onTargetBody(), jitter(0.05).add(0, -0.02, 0), 10, 0.05f * scale, CYAN, WHITE_ICE, 0.012f, 0.93f);
            }
        } else {
            // ---- Linger: small frost motes drift off + an occasional glint. ----
            if (t % 4 == 0) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(targetCenter.add(out.scale(targetBox.getSize() * 0.62)), new Vec3(0, -0.03, 0), 12,
                        0.05f * scale, CYAN, DEEP_BLUE, 0.008f, 0.94f);
                if (t % 8 == 0) sound(targetCenter, SoundEvents.AMETHYST_BLOCK_CHIME, 0.35f, 1.9f);
            }
        }

        advanceSplinters();

        // Decays 20% per tick; from 1 it drops below the 0.03 render cutoff after about 16 ticks.
        if (!justBroke) flash *= 0.8f;
    }

    private void advanceSplinters() {
        Iterator<Splinter> it = splinters.iterator();
        while (it.hasNext()) {
            Splinter s = it.next();
            s.prev = s.pos;
            // Gravity comes first, then drag, giving a damped ballistic arc per tick.
            s.vel = s.vel.add(0, -0.04, 0).scale(0.984);
            s.pos = s.pos.add(s.vel);
            // Splinters are stopped at the target's feet level, not the real ground. Landing kills
            // vertical speed and keeps 30% of horizontal speed, so they skid and settle without
            // bouncing.
            if (s.pos.y < floorY + 0.06) {
                s.pos = new Vec3(s.pos.x, floorY + 0.06, s.pos.z);
                s.vel = new Vec3(s.vel.x * 0.30, 0, s.vel.z * 0.30);
            }
            // Age is incremented before the check, so a splinter with life 16 is removed at the
            // end of its 16th update.
            if (++s.age >= s.life) it.remove();
        }
    }

    /** How much stuck-frost remains [0..1] at time {@code t} (0 before impact / after fade-out). */
    private float rimeHold(float t) {
        // Rime is filled only on the impact tick, so this returns 0 for every frame before impact.
        if (rime.isEmpty()) return 0f;
        // Frost fades in over the 6 ticks starting 4 ticks before hitEnd, holds, then fades out
        // over the rest of the duration. The divisor is floored at 4 so a short tail can't divide
        // by zero or snap off at once.
        float in = Math.min(1f, Math.max(0, (t - hitEnd + 4) / 6f));
        float out = Math.max(0, 1f - Math.max(0, t - hitEnd - 6) / Math.max(4f, duration - hitEnd - 6));
        return in * out;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // ---- Lance: layered shard (deep body + bright white core) + trailing aura (one object). ----
        if (form > 0.04f && !broken) {
            Vec3 at = shardAt(t);
            float unit = objectLen();
            float len = unit * form;
            Vec3 tip = at.add(dir.scale(len));
            Vec3 tail = at.subtract(dir.scale(len * 0.55));
            FxGeometry.shard(buffer, cam, tail, tip, unit * 0.27f * form, DEEP_BLUE, WHITE_ICE, 0.85f * fade);
            // A few orbiting crystalline facets for an aura around the lance.
            for (int i = 0; i < 3; i++) {
                double a = t * 0.55 + i * (Math.PI * 2 / 3);
                Vec3 off = aroundAim(a).scale(unit * 0.16 * form);
                FxGeometry.shard(buffer, cam, tail.add(off), tip.add(off.scale(0.35)), unit * 0.082f * form,
                        CYAN, WHITE_ICE, 0.75f * fade);
            }
            // Frost corona at the lance center.
            FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, 0.12f * scale * form, WHITE_ICE, CYAN, 0.35f * fade, 9);
            // A soft rime ring circling the launch point while it solidifies.
            if (age <= snapEnd) {
                // k shrinks as form grows, so the ring contracts from about 2.9 to 0.64 lance
                // units while solidifying.
                float k = 1f - form;
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, unit * (0.64f + 2.2f * k), 0.09f * scale, CYAN, 0.55f * form * fade, 18);
            }
        }

        // ---- Frost trail: a ribbon streaming behind the lance, synced to its position. ----
        if (fired && !broken && launch != null) {
            Vec3 head = shardAt(t);
            Vec3[] pts = new Vec3[TRAIL_POINTS];
            for (int i = 0; i < TRAIL_POINTS; i++) {
                // Evenly spaced points from launch to the current head; TRAIL_POINTS must stay at
                // 2 or more or this divides by zero.
                float k = i / (float) (TRAIL_POINTS - 1);
                pts[i] = launch.lerp(head, k);
            }
            float unit = objectLen();
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, unit * 0.07f, unit * 0.47f, DEEP_BLUE, WHITE_ICE, 0f, 0.65f * fade);
            // Inner core cylinder behind the head.
            FxGeometry.cylinder(buffer, cam, head.subtract(dir.scale(unit * 2.7)), head, unit * 0.036f, unit * 0.36f, 7, DEEP_BLUE, CYAN, 0f, 0.30f * fade);
        }

        // ---- Impact flash: frost shockwave + burst + white-cyan flash. ----
        if (flash > 0.03f) {
            // Shockwave size has a floor of 0.6 so tiny targets still get a visible impact.
            float r = (float) Math.max(0.6, targetBox.getSize() * 0.45);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, r * (0.80f + 2.6f * (1f - flash)),
                    0.15f * scale, CYAN, 0.55f * flash * fade, 22);
            FxGeometry.sphereBand(buffer, cam, impactPoint, dir, r * 0.85f * flash, -0.60f, 0.60f, 2, 12,
                    DEEP_BLUE, WHITE_ICE, 0.25f * flash * fade, 0.60f * flash * fade);
            // open grows from 0 to 1 as flash decays, so the ring, cone and disc expand while
            // fading.
            float open = 1f - flash;
            FxGeometry.cylinder(buffer, cam, impactPoint, impactPoint.subtract(dir.scale(r * (0.60f + open * 1.80f))),
                    r * 0.18f, r * (0.75f + open * 1.3f), 14, WHITE_ICE, CYAN, 0.65f * flash * fade, 0f);
            FxGeometry.disc(buffer, cam, impactPoint.subtract(dir.scale(r * 0.05)), dir, r * (0.55f + open * 0.9f),
                    18, WHITE_ICE, DEEP_BLUE, 0.55f * flash * fade, 0f);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    0.28f, 0.10f, 6, CYAN, WHITE_ICE, 0.28f * flash * fade, t * 0.3f);
        }

        // ---- Ice splinters: small spinning shards flung on a ballistic arc. ----
        if (!splinters.isEmpty()) {
            // Partial-tick fraction for smoothing between the previous and current splinter
            // position, clamped so a render time outside the current tick can't extrapolate.
            double pt = Math.max(0, Math.min(1, t - age));
            for (Splinter s : splinters) {
                Vec3 at = s.prev.lerp(s.pos, pt);
                float a = 1f - s.age / (float) s.life;
                Vec3 axis = s.spin.scale(Math.sin(t * 0.4 + s.len * 10)).add(s.vel.scale(2.0));
                // Spin and velocity can cancel out, for example on a splinter resting on the floor
                // at a zero of the sine; falling back to dir keeps normalize() from being given a
                // zero vector.
                if (axis.lengthSqr() < 1e-6) axis = dir;
                Vec3 tip = at.add(axis.normalize().scale(s.len));
                FxGeometry.shard(buffer, cam, at, tip, s.len * 0.32f, DEEP_BLUE, WHITE_ICE, 0.80f * a * fade);
            }
        }

        // ---- Linger: stuck frost spikes jutting from the target (game-state-driven, fades out). ----
        float hold = rimeHold(t);
        if (hold > 0.02f) {
            // Spikes start just outside the wider horizontal half-extent, so they sit on the
            // hitbox surface and not inside it.
            double half = Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5;
            for (Rime r : rime) {
                Vec3 base = targetCenter.add(r.out.scale(half + 0.05));
                // Spike length grows with hold, so spikes also shrink as they fade out.
                Vec3 tip = base.add(r.out.scale((0.25 + 0.35 * hold) * targetBox.getSize()));
                FxGeometry.shard(buffer, cam, base, tip, r.len * 0.45f * hold, CYAN, WHITE_ICE, 0.70f * hold * fade);
            }
            FxGeometry.sphereBand(buffer, cam, targetCenter, new Vec3(0, 1, 0), (float) targetBox.getSize() * 0.62f,
                    -0.5f, 0.5f, 3, 14, DEEP_BLUE, CYAN, 0.14f * hold * fade, 0.24f * hold * fade);
        }
    }
}
