package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Mega Kick: the user plants the rear foot and gathers, drives the kicking boot forward along
 * a ground lane, then strikes once, leaving a print on the target, splinters and a ground scuff.
 */
final class MegaKickFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int SILVER = 0xFFDDE6F0;
    private static final int PALE_GOLD = 0xFFFFE9A8;
    private static final int DEEP_GOLD = 0xFFC79A3E;
    private static final int SCUFF = 0xFF3B372F;
    private static final int DUST = 0xFF5A5148;

    // Phases: wind-up → drive → strike, then the print and the scuff linger.
    private static final float WIND_UP_END = 0.19f;
    private static final float DRIVE_END = 0.44f;
    private static final float KICK_AT = 0.47f;
    private static final float KICK_END = 0.60f;

    // Lingers as fractions of the effect duration.
    private static final float PRINT_LIFE = 0.35f;
    private static final float SCUFF_LIFE = 0.46f;

    // ── Geometry counts ──
    private static final int CHARGE_RINGS = 3;
    private static final int SHOCK_RINGS = 3;
    private static final int RING_SEGMENTS = 12;
    private static final int RING_SIDES = 4;
    private static final int LANE_STEPS = 8;
    private static final int SPLINTERS = 16;
    private static final int SPLINTER_LIFE = 26;
    private static final int SKID_POINTS = 5;

    /**
     * Mutable state for one splinter. It is advanced once per tick by advanceSplinters and drawn
     * with a sub-tick lead along vel.
     */
    private static final class Splinter {
        Vec3 pos, vel;
        float len, w;
        int age;
    }

    private final Entity user;
    private final List<Splinter> splinters = new ArrayList<>();
    private float charge, cone, impact;
    private boolean driving, struck;
    /**
     * -1 means the strike has not happened yet. The render passes test for >= 0 before drawing the
     * print or the scuff.
     */
    private int printBorn = -1, scuffBorn = -1;
    private Vec3 printOffset = Vec3.ZERO, scuffAt = Vec3.ZERO;

    MegaKickFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
               float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
    }

    private float phase() {
        // Normalized progress from 0 to 1, clamped at 1 once age passes duration. For example, age
        // 10 of a 40-tick duration gives 0.25. Every phase constant is compared against this
        // value.
        return Math.min(1f, (float) age / duration);
    }

    // ── Body anatomy: the feet are placed relative to the user's box along the aim direction ──

    private AABB body() {
        // The user's drawn box, or a fixed box around the source if the user is gone.
        return user != null && !user.isRemoved() ? drawnBox(user)
            : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /** The planted rear foot, low and behind the box center. */
    private Vec3 rearFoot(AABB b) {
        return new Vec3(b.getCenter().x, b.minY + b.getYsize() * 0.22, b.getCenter().z)
            .subtract(dir.scale(b.getXsize() * 0.5));
    }

    /** The kicking boot, a bit higher and ahead of the box center. */
    private Vec3 kickFoot(AABB b) {
        return new Vec3(b.getCenter().x, b.minY + b.getYsize() * 0.32, b.getCenter().z)
            .add(dir.scale(b.getXsize() * 0.55));
    }

    /** Overall effect scale, taken from the user's box size with a lower bound. */
    private float reach() {
        // Floor of 0.7 so that small or thin boxes still give visible rings, cones and splinters.
        return (float) Math.max(0.7, body().getSize());
    }

    private float printLife() {
        // The print lingers for 35% of the duration but never less than 8 ticks. A 40-tick effect
        // gives 14.
        return Math.max(8f, duration * PRINT_LIFE);
    }

    private float scuffLife() {
        return Math.max(10f, duration * SCUFF_LIFE);
    }

    private int splinterLife() {
        // Splinter lifetime is 48% of the duration, clamped to [6, SPLINTER_LIFE]. For example, 40
        // ticks gives round(19.2) = 19, and 100 ticks gives 26.
        return Math.max(6, Math.min(SPLINTER_LIFE, Math.round(duration * 0.48f)));
    }

    // ═════════════════════════ TICK ═════════════════════════

    @Override
    protected void onTick() {
        float t = phase();
        AABB body = body();
        Vec3 boxC = body.getCenter();

        // Phases are chosen purely by t, so a short duration can skip the wind-up or drive branch
        // entirely. Those branches' one-shot work, such as the age == 1 sounds, then never runs.
        if (t < WIND_UP_END) {
            // ── WIND-UP: plant the rear foot and gather ──
            charge = Math.min(1f, charge + 0.14f);
            gatherSelf(1f);
            // Plays only on the first tick of the wind-up.
            if (age == 1) {
                sound(boxC, SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, 0.55f);
                sound(boxC, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.5f, 1.25f);
            }
            traumaNear(0.05f * charge, 22);
            Vec3 foot = rearFoot(body);
            // Motes drift inward toward the planted foot.
            for (int i = 0; i < 2; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                Vec3 st = out.scale(reach() * 0.45);
                mote(foot.add(st), out.scale(-0.05).add(0, 0.02, 0), 8, 0.05f,
                    WHITE, PALE_GOLD, 0f, 0.94f);
            }
            if (age % 3 == 0) {
                puff(new Vec3(foot.x, body.minY + 0.05, foot.z).add(jitter(0.2)),
                    new Vec3(0, 0.03, 0), 14, 0.22f, 0.03f, DUST, 0.22f);
            }
        } else if (t < DRIVE_END) {
            // ── DRIVE: thrust forward with the kicking boot ──
            charge *= 0.84f;
            cone = Math.min(1f, cone + 0.18f);
            // The flag makes the drive start-up (thrust and sounds) run once, although this branch
            // runs on every drive tick.
            if (!driving) {
                driving = true;
                thrustSelf(0f);
                sound(boxC, SoundEvents.PHANTOM_SWOOP, 0.8f, 0.7f);
                sound(boxC, SoundEvents.BREEZE_JUMP, 0.6f, 0.5f);
            }
            Vec3 boot = kickFoot(body);
            // Motes ahead of the boot streaming back past it.
            for (int i = 0; i < 3; i++) {
                Vec3 st = dir.scale(rnd.nextDouble() * reach() * 0.7);
                mote(boot.add(st).add(jitter(0.16)),
                    dir.scale(-0.12).add(jitter(0.02)), 7, 0.055f, PALE_GOLD, WHITE, 0f, 0.95f);
            }
            if (age % 2 == 0) {
                puff(new Vec3(boot.x, body.minY + 0.05, boot.z).add(jitter(0.25)),
                    dir.scale(-0.05), 12, 0.2f, 0.025f, DUST, 0.2f);
            }
        } else {
            // ── THE STRIKE ──
            charge *= 0.84f;
            impact *= 0.85f;
            // The strike branch runs on every tick from DRIVE_END on, but struck limits the hit,
            // sounds and spawns to the first tick at or after KICK_AT. Between DRIVE_END and
            // KICK_AT, the cone still grows and nothing is struck.
            if (t >= KICK_AT && !struck) {
                struck = true;
                impact = 1f;
                printBorn = age;
                // The print sits at the impact point, kept relative to the target's center.
                printOffset = impactPoint.subtract(targetCenter).subtract(dir.scale(0.1));
                // The scuff position is captured once at the strike and stays fixed afterwards.
                scuffAt = ground();
                scuffBorn = age;

                sound(impactPoint, SoundEvents.PLAYER_ATTACK_STRONG, 1f, 0.62f);
                sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 1.15f);
                sound(impactPoint, SoundEvents.WIND_CHARGE_BURST.value(), 0.85f, 0.7f);
                traumaNear(0.8f, 32);

                strikeTarget(1.6f, React.CRUMPLE);

                // The burst of motes from the impact.
                for (int i = 0; i < 34; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(dir.scale(0.45)).add(jitter(0.3)).normalize();
                    mote(impactPoint, out.scale(0.24 + rnd.nextDouble() * 0.4).add(0, 0.12, 0),
                        16 + rnd.nextInt(12), 0.08f,
                        rnd.nextBoolean() ? WHITE : PALE_GOLD, SILVER, 0.03f, 0.94f);
                }
                // Dust rising from the ground below.
                for (int i = 0; i < 14; i++) {
                    puff(scuffAt.add(jitter(0.7)).add(0, 0.05, 0),
                        jitter(0.05).add(0, 0.06, 0), 26 + rnd.nextInt(12), 0.45f, 0.06f, DUST, 0.36f);
                }
                // Splinters launched outward from the impact.
                for (int i = 0; i < SPLINTERS; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(dir.scale(0.3)).normalize();
                    Splinter s = new Splinter();
                    // Splinters start a little out from the impact, scaled by reach, and get an
                    // upward kick so they arc before falling.
                    s.pos = impactPoint.add(out.scale(reach() * 0.3));
                    s.vel = out.scale(0.10 + rnd.nextDouble() * 0.16)
                        .add(0, 0.10 + rnd.nextDouble() * 0.10, 0);
                    s.len = (float) (reach() * (0.16 + rnd.nextDouble() * 0.20));
                    s.w = (float) (reach() * (0.035 + rnd.nextDouble() * 0.035));
                    splinters.add(s);
                }
            }
            // The print and the scuff keep shedding dust while they linger.
            if (t >= KICK_END && age % 3 == 0) {
                mote(targetCenter.add(printOffset).add(jitter(0.25)), new Vec3(0, 0.03, 0).add(jitter(0.01)),
                    14, 0.05f, PALE_GOLD, WHITE, -0.002f, 0.96f);
                puff(scuffAt.add(jitter(0.5)).add(0, 0.05, 0), new Vec3(0, 0.03, 0),
                    22 + rnd.nextInt(10), 0.30f, 0.04f, DUST, 0.20f);
            }
            // Exact equality on the rounded tick makes this sound play once at most. For example,
            // 40 ticks gives round(24.0) = 24. If age never equals that value while in this
            // branch, the sound is skipped.
            if (age == Math.round(KICK_END * duration)) {
                sound(scuffAt, SoundEvents.PLAYER_ATTACK_SWEEP, 0.4f, 0.85f);   // the boot sliding off
            }

            advanceSplinters();
            // Before the hit the cone keeps growing, which covers the gap between DRIVE_END and
            // KICK_AT. After the hit it decays by 14% per tick.
            cone = struck ? cone * 0.86f : Math.min(1f, cone + 0.18f);
        }
    }

    private void advanceSplinters() {
        Iterator<Splinter> it = splinters.iterator();
        while (it.hasNext()) {
            Splinter s = it.next();
            // Gravity is applied first, then 5% drag, then the move, so each splinter's position
            // uses this tick's velocity.
            s.vel = s.vel.add(0, -0.028, 0).scale(0.95);
            s.pos = s.pos.add(s.vel);
            s.age++;
            // A splinter is removed when its life runs out or when it drops to just above the
            // scuff height. Removal goes through the iterator so the list can shrink mid-loop.
            if (s.age >= splinterLife() || s.pos.y < scuffAt.y + 0.06) it.remove();   // back into the ground
        }
    }

    // ═════════════════════════ RENDER ═════════════════════════

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        AABB b = body();
        float r = reach();

        // ── Charge rings closing in around the planted rear foot ──
        if (charge > 0.03f && !dying) {
            Vec3 c = rearFoot(b);
            Vec3 floor = new Vec3(c.x, b.minY + 0.06, c.z);
            for (int i = 0; i < CHARGE_RINGS; i++) {
                // Each outer ring is offset toward closed by 0.22, so the rings tighten in a
                // staggered way. For example, charge 0.5 gives close values of 0.5, 0.72 and 0.94.
                // Ring 2's radius is then r × (1.3 − 0.893) × 1.2.
                float close = Math.min(1f, charge + i * 0.22f);
                float rad = r * (1.3f - 0.95f * close) * (1f + i * 0.1f);
                forceRing(buf, cam, floor, new Vec3(0, 1, 0), rad, r * 0.055f,
                    t * 0.22 + i * 1.9, i == 1 ? PALE_GOLD : WHITE, SILVER,
                    0.65f * charge * fade, RING_SEGMENTS, RING_SIDES);
            }
            FxGeometry.sphereBand(buf, cam, c, dir, r * 0.2f * charge,
                -(float) Math.PI / 2, (float) Math.PI / 2, 4, 10, DEEP_GOLD, WHITE, 0.55f * charge * fade, 0.9f * charge * fade);
        }

        // ── Drive cone on the kicking boot ──
        if (cone > 0.03f && !struck && !dying) {
            Vec3 boot = kickFoot(b);
            Vec3 tip = boot.add(dir.scale(r * (0.55 + 1.5 * cone)));
            float mouth = r * 0.58f * cone;
            FxGeometry.cylinder(buf, cam, boot, tip, r * 0.1f, mouth, 14,
                WHITE, PALE_GOLD, 0.8f * cone * fade, 0.1f * cone * fade);
            FxGeometry.disc(buf, cam, tip, dir, mouth, 16, PALE_GOLD, DEEP_GOLD, 0.34f * cone * fade, 0f);
            // The lane along the ground from the boot toward the target.
            Vec3 from = new Vec3(boot.x, b.minY + 0.05, boot.z);
            groundLane(buf, cam, from, ground().add(0, 0.05, 0), r * 0.42f, PALE_GOLD, DEEP_GOLD, 0.34f * cone * fade);
        }

        // ── Impact: a widening wedge plus one shockwave ring ──
        if (impact > 0.03f) {
            float ph = 1f - impact;
            // The wedge's and ring's size is capped by the headroom between the impact and the ground.
            float headroom = (float) Math.max(0.35, impactPoint.y - ground().y) + 0.25f;
            float mouth = Math.min(r * (0.95f + ph * 1.7f), headroom);
            Vec3 back = impactPoint.subtract(dir.scale(r * 0.8));
            Vec3 front = impactPoint.add(dir.scale(r * (1.1 + ph * 4.2)));
            FxGeometry.cylinder(buf, cam, back, front, r * 0.32f, mouth, 16, WHITE, PALE_GOLD, 0.9f * impact * fade, 0f);   // the wedge
            forceRing(buf, cam, impactPoint.add(dir.scale(r * (0.25 + ph * 2.1))), dir,
                Math.min(r * (0.55f + ph * 1.9f), headroom), r * 0.09f, t * 0.18, SILVER, WHITE,
                0.7f * impact * fade, 12, RING_SIDES);                    // the shockwave

            // Rings spreading along the ground.
            Vec3 g = ground();
            for (int i = 0; i < SHOCK_RINGS - 1; i++) {
                // Ground rings trail the impact progress in 0.16 steps. Each ring is skipped once
                // it passes 1.15, so it disappears before the impact fully fades.
                float k = ph + (i + 1) * 0.16f;
                if (k > 1.15f) continue;
                FxGeometry.ring(buf, cam, g.x, g.y + 0.05 + i * 0.01, g.z, r * (0.7f + k * 2.4f),
                    r * 0.3f, i == 0 ? PALE_GOLD : SILVER, Math.max(0f, 0.62f - i * 0.16f) * impact * fade, 28);
            }
        }

        // ── The print: a boot-shaped mark on the target that fades out ──
        if (printBorn >= 0) {
            // t is compared with the tick the print was born on, giving a 0 to 1 life fraction.
            // Values outside [0, 1) draw nothing.
            float life = (t - printBorn) / printLife();
            if (life >= 0f && life < 1f) {
                // For example, at half life the alpha is 0.75, and at 0.9 it is 0.19. The print
                // stays bright for most of its life, then drops quickly.
                float a = (1f - life * life) * fade;                          // holds, then collapses
                Vec3 at = targetCenter.add(printOffset);
                Vec3 face = dir.scale(-1);                                    // facing back toward the attacker
                // Print size follows the target's height with a 0.55 floor, so a small target
                // still shows a readable mark.
                float h = (float) Math.max(0.55, targetBox.getYsize()) * 0.3f;
                oval(buf, cam, at.add(0, h * 0.34, 0), face, new Vec3(0, 1, 0), h, h * 0.52f,
                    WHITE, PALE_GOLD, 0.9f * a, 0.12f * a, 18);
                oval(buf, cam, at.subtract(0, h * 0.7, 0), face, new Vec3(0, 1, 0), h * 0.44f,
                    h * 0.4f, WHITE, DEEP_GOLD, 0.85f * a, 0.10f * a, 14);
                FxGeometry.disc(buf, cam, at.subtract(dir.scale(0.02)), face, h * 1.25f,
                    18, PALE_GOLD, DEEP_GOLD, 0.16f * a, 0f);                 // glow behind the print
            }
        }

        // ── Splinters: one shard per splinter along its velocity, interpolated within the tick ──
        float sub = Math.max(0f, Math.min(1f, t - (int) t));
        for (Splinter s : splinters) {
            float life = 1f - (float) s.age / splinterLife();
            if (life <= 0f) continue;
            Vec3 at = s.pos.add(s.vel.scale(sub));
            // A zero velocity cannot be normalized, so the shard points straight up instead.
            Vec3 along = s.vel.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : s.vel.normalize();
            FxGeometry.shard(buf, cam, at, at.add(along.scale(s.len)), s.w, SILVER, WHITE, 0.8f * life * fade);
        }
    }

    // ═════════════════════════ DARK OVERLAY ═════════════════════════

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {

        // ── The scuff: twin streaks dragged back from the impact point on the ground ──
        if (scuffBorn < 0) return;
        float life = (t - scuffBorn) / scuffLife();
        if (life < 0f || life >= 1f) return;
        // Linear fade. Alpha starts at 0.6 × fade on the birth tick and reaches 0 at the end of
        // scuffLife.
        float a = (1f - life) * 0.6f * fade;                  // visible from the first tick, gone by the last
        // Two parallel furrows, one on each side of the aim line.
        Vec3 side = aroundAim(0);
        // The furrows lengthen as they age, from 55% to 100% of a length based on target width,
        // with a 0.9 floor.
        double drag = Math.max(0.9, targetBox.getXsize() * 2.2) * (0.55 + 0.45 * life);
        for (int s = -1; s <= 1; s += 2) {
            Vec3 heel = scuffAt.add(side.scale(s * Math.max(0.18, targetBox.getXsize() * 0.22))).add(0, 0.05, 0);
            Vec3[] pts = new Vec3[SKID_POINTS];
            for (int i = 0; i < SKID_POINTS; i++) {
                // k runs from 0 to 1 across the points. With 5 points it takes 0, 0.25, 0.5, 0.75
                // and 1, and the last point is drag behind the heel.
                double k = i / (double) (SKID_POINTS - 1);
                pts[i] = heel.subtract(dir.scale(drag * k));
            }
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, 0.30f, 0.10f, SCUFF, DUST, a, 0f);
        }
    }

    // ═════════════════════════ GEOMETRY ═════════════════════════

    private static Vec3[] perpFrame(Vec3 axis) {
        Vec3 a = axis.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : axis.normalize();
        // The reference vector is switched when the axis is nearly vertical, so the cross product
        // never collapses toward zero.
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[]{u, v};
    }

    /** A ring around the axis built from solid cylinder segments. */
    private static void forceRing(VertexConsumer buf, Vec3 cam, Vec3 center, Vec3 axis, float radius,
                                  float tube, double phase, int color, int edge, float alpha,
                                  int segments, int sides) {
        Vec3[] f = perpFrame(axis);
        Vec3 prev = null;
        // Uses segments + 1 points, with the last point equal to the first, so the final cylinder
        // closes the ring.
        for (int i = 0; i <= segments; i++) {
            double ang = phase + (Math.PI * 2 / segments) * i;
            Vec3 p = center.add(f[0].scale(Math.cos(ang) * radius)).add(f[1].scale(Math.sin(ang) * radius));
            if (prev != null) {
                // Segments are brighter where |sin| is high, which gives the ring a brighter band
                // on the f[1] sides.
                float hot = 0.6f + 0.4f * (float) Math.abs(Math.sin(ang));
                FxGeometry.cylinder(buf, cam, prev, p, tube, tube, sides, color, edge, alpha, alpha * hot);
            }
            prev = p;
        }
    }

    /** A filled oval shaded from the core color at the center to the rim color at the edge. */
    private static void oval(VertexConsumer buf, Vec3 cam, Vec3 center, Vec3 normal, Vec3 lengthwise,
                             float halfLong, float halfShort, int core, int rim, float alphaCore,
                             float alphaRim, int sides) {
        Vec3 n = normal.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : normal.normalize();
        // Projects the lengthwise hint into the oval's plane. If the hint is parallel to the
        // normal, an arbitrary perpendicular is used instead.
        Vec3 lng = lengthwise.subtract(n.scale(lengthwise.dot(n)));
        lng = lng.lengthSqr() < 1e-6 ? perpFrame(n)[0] : lng.normalize();
        Vec3 lat = n.cross(lng).normalize();
        for (int i = 0; i < sides; i++) {
            double a0 = (Math.PI * 2 / sides) * i;
            double a1 = (Math.PI * 2 / sides) * (i + 1);
            Vec3 p0 = center.add(lng.scale(Math.cos(a0) * halfLong)).add(lat.scale(Math.sin(a0) * halfShort));
            Vec3 p1 = center.add(lng.scale(Math.cos(a1) * halfLong)).add(lat.scale(Math.sin(a1) * halfShort));
            // Each wedge is passed as a quad whose fourth corner repeats the center, so it draws
            // as a triangle fan.
            FxGeometry.quadShaded(buf, cam,
                center.x, center.y, center.z, core, alphaCore,
                p0.x, p0.y, p0.z, rim, alphaRim,
                p1.x, p1.y, p1.z, rim, alphaRim,
                center.x, center.y, center.z, core, alphaCore);
        }
    }

    /** A segmented lane on the ground, blending from the near color to the far color. */
    private void groundLane(VertexConsumer buf, Vec3 cam, Vec3 from, Vec3 to, float halfWidth,
                            int near, int far, float alpha) {
        // The horizontal perpendicular of dir, which sets the lane's width across the ground.
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();   // fallback when dir is vertical
        for (int i = 0; i < LANE_STEPS; i++) {
            double k0 = i / (double) LANE_STEPS;
            double k1 = (i + 1) / (double) LANE_STEPS;
            Vec3 a = from.lerp(to, k0);
            Vec3 b = from.lerp(to, k1);
            // The lane narrows to 45% width and drops to 20% alpha at the far end. Color blends
            // between the same k values, so adjacent segments join without seams.
            double w0 = halfWidth * (1.0 - k0 * 0.55);        // tapers toward the far end
            double w1 = halfWidth * (1.0 - k1 * 0.55);
            float a0 = alpha * (float) (1.0 - k0 * 0.8);      // and fades with distance
            float a1 = alpha * (float) (1.0 - k1 * 0.8);
            int c0 = FxGeometry.lerpColor(near, far, (float) k0);
            int c1 = FxGeometry.lerpColor(near, far, (float) k1);
            FxGeometry.quadShaded(buf, cam,
                a.x - side.x * w0, a.y, a.z - side.z * w0, c0, a0,
                a.x + side.x * w0, a.y, a.z + side.z * w0, c0, a0,
                b.x + side.x * w1, b.y, b.z + side.z * w1, c1, a1,
                b.x - side.x * w1, b.y, b.z - side.z * w1, c1, a1);
        }
    }
}
