package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <b>Rolling Kick</b> — the user tucks up, rolls along as a spinning wheel, then the
 * rim shatters into wedges at the impact point.
 *
 * <p>Glowing pieces (tuck collar, wheel, impact print, shards) render in the core
 * pass; the dust wake left by the roll renders in the dark pass.
 */
final class RollingKickFx extends AbstractMoveFx {

    // ----- palette -----
    private static final int ORANGE = 0xFFFF8C2A, WHITE = 0xFFFFF4E2,
            TAN = 0xFFCBA97A, RUST = 0xFF8A3A0E, DUST = 0xFF5F5344, DARK_DUST = 0xFF33291F;

    // wheel timeline (fractions of the move)
    private static final float TUCK_END = 0.16f;    // coil to spin-up
    private static final float ROLL_END = 0.46f;    // roll to impact
    private static final float STRIKE_AT = 0.48f;   // the print lands
    private static final float STRIKE_END = 0.64f;  // strike to settle
    private static final int FRAGMENT_LIFE = 26;

    /** Wheel rotation in radians per tick. */
    private static final double SPIN_PER_TICK = 0.5235987755982988;

    private static final int SPOKES = 8, RIM_SEGMENTS = 16, RIM_SIDES = 5;
    private static final int FRAGMENTS = 10, FRAGMENT_POINTS = 5, WAKE_POINTS = 9;
    private static final int TUCK_BLADES = 4;

    private static final int WAKE_EVERY = 2;

    /** A broken piece of the rim: an arc described by angles so it keeps visibly
     *  spinning while it flies. */
    private static final class Shard {
        Vec3 pos, vel;
        double from, span;      // arc-local angle range of the piece
        double spin;            // arc-angle advance per tick (signed)
        double radius;
        int age;
    }

    private final net.minecraft.world.entity.Entity user;
    private final List<Shard> shards = new ArrayList<>();
    private final Deque<Vec3> wake = new ArrayDeque<>();

    // phases
    private float tuck, wheel, print;
    private boolean rolling, struck, settling;
    private Vec3 printAt = Vec3.ZERO;
    private double impactFloor;

    RollingKickFx(Vec3 source, net.minecraft.world.entity.Entity user, Entity target,
                  Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // This starting floor height only applies until the strike samples the ground.
        this.impactFloor = targetFallback.y;
    }

    /**
     * Phase is capped at 1, so ticks after the duration stay in the settle branch.
     */
    private float phase() { return Math.min(1f, (float) age / duration); }

    /** The user's drawn box, or a box around the source once the user is gone. */
    private AABB body() {
        return (user != null && !user.isRemoved())
                ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /** Wheel radius, scaled from the body box with a minimum size. */
    private float rim(AABB box) { return (float) Math.max(0.75, box.getSize() * 0.72); }

    /** Wheel hub, clear of the floor so nothing clips into the ground. */
    private Vec3 hub(AABB box) {
        // The hub is raised at least 1.28 rims above the bottom of the box, so the wheel clears
        // the floor even when the box is short.
        double lift = Math.max(box.getCenter().y, box.minY + rim(box) * 1.28);
        return new Vec3(box.getCenter().x, lift, box.getCenter().z);
    }

    /** Axle direction, falling back to +X when degenerate. */
    private Vec3 axle() {
        Vec3 a = aroundAim(0);
        // A near-zero aim vector would give NaN when normalized, so +X is used in that case.
        return a.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : a.normalize();
    }

    private int spinTicks() {
        // The spin-up takes 30 percent of the move, but never fewer than 4 ticks. Example: 20
        // ticks gives 6.
        return Math.max(4, Math.round(0.30f * duration));
    }

    /** Shard lifetime, scaled with the move and clamped to FRAGMENT_LIFE. */
    private int fragmentLife() {
        // The shard lifetime is 48 percent of the move, kept between 6 and FRAGMENT_LIFE. Example:
        // 40 ticks gives 19.2, which rounds to 19.
        return Math.max(6, Math.min(FRAGMENT_LIFE, Math.round(duration * 0.48f)));
    }

    // ==================================================================== tick

    @Override
    protected void onTick() {
        float t = phase();
        AABB box = body();

        // -------- TUCK: coiling up --------
        if (t < TUCK_END) {
            tuck = Math.min(1f, tuck + 0.22f);
            gatherSelf(1f);
            // The sounds play only on the first tick. This relies on age reaching 1 while the move
            // is still in the tuck phase.
            if (age == 1) {
                sound(box.getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, 0.8f);
                sound(box.getCenter(), SoundEvents.RAVAGER_STEP, 0.45f, 1.2f);
            }
            // sparks drawn in toward the tucked body
            for (int i = 0; i < 2; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(box.getCenter().add(out.scale(rim(box) * 1.1)), out.scale(-0.09), 8, 0.055f,
                        ORANGE, WHITE, 0f, 0.93f);
            }
            if (age % 3 == 0) puff(new Vec3(box.getCenter().x, box.minY + 0.05, box.getCenter().z)
                            .add(jitter(0.25)), new Vec3(0, 0.03, 0), 14, 0.22f, 0.03f, DUST, 0.24f);
            return;
        }

        // -------- ROLL: spin up, roll along, leave a wake --------
        if (t < ROLL_END) {
            tuck *= 0.85f;
            wheel = Math.min(1f, wheel + 0.22f);
            // The rolling flag makes the spin-up sway and sounds fire only on the first roll tick.
            if (!rolling) {
                rolling = true;
                swaySelf(2, spinTicks() / 2f);
                sound(box.getCenter(), SoundEvents.BREEZE_JUMP, 0.8f, 1.15f);
                sound(box.getCenter(), SoundEvents.RAVAGER_STEP, 0.5f, 1.3f);
            }
            if (age % WAKE_EVERY == 0) {
                // Points are added at the front and the oldest are cut from the back, which keeps
                // the trail newest-first and at most WAKE_POINTS long.
                wake.addFirst(new Vec3(box.getCenter().x, box.minY + 0.06, box.getCenter().z));
                while (wake.size() > WAKE_POINTS) wake.removeLast();
            }
            if (age % 3 == 0) {
                sound(box.getCenter(), SoundEvents.PHANTOM_SWOOP, 0.4f, 1.1f + wheel * 0.8f); // whirring
                sound(box.getCenter(), SoundEvents.BEACON_AMBIENT, 0.35f, 0.9f + wheel * 1.1f); // whine rising
            }
            Vec3 back = dir.scale(-1);
            for (int i = 0; i < 3; i++) {           // dust kicked up behind
                puff(new Vec3(box.getCenter().x, box.minY + 0.08, box.getCenter().z)
                                .add(back.scale(rnd.nextDouble() * 0.7)).add(jitter(0.22)),
                        back.scale(0.05).add(0, 0.06 + rnd.nextDouble() * 0.04, 0),
                        20 + rnd.nextInt(10), 0.28f, 0.045f, DUST, 0.34f);
            }
            // sparks thrown back off the rim
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 on = onWheel(hub(box), rim(box), a);
                mote(on, back.scale(0.12).add(0, 0.03, 0), 8, 0.05f, ORANGE, RUST, 0f, 0.94f);
            }
            return;
        }

        // -------- STRIKE & SHATTER --------
        print *= 0.88f;
        // The struck flag makes the impact run only once. Ticks between ROLL_END and STRIKE_AT do
        // nothing here except let the print decay.
        if (t >= STRIKE_AT && !struck) {
            struck = true;
            print = 1f;
            printAt = impactPoint;
            // The floor height is sampled again at impact. Shard culling, clamping and the print
            // headroom all use this value, not the fallback given to the constructor.
            impactFloor = ground().y;
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1f, 0.85f);   // big snap...
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.8f, 1f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 1.3f); // ...crunch
            traumaNear(0.6f, 28);
            strikeTarget(1.2f, AbstractMoveFx.React.SPIN);
            breakRim(box);
            for (int i = 0; i < 26; i++) {          // warm spark cloud off the print
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(dir.scale(0.25)).normalize();
                mote(impactPoint, out.scale(0.2 + rnd.nextDouble() * 0.32).add(0, 0.1, 0),
                        14 + rnd.nextInt(10), 0.07f,
                        rnd.nextBoolean() ? WHITE : ORANGE, RUST, 0.028f, 0.94f);
            }
            for (int i = 0; i < 12; i++) {          // dust boiling under the break
                puff(ground().add(jitter(0.55)).add(0, 0.06, 0), jitter(0.05).add(0, 0.05, 0),
                        24 + rnd.nextInt(12), 0.4f, 0.055f, DUST, 0.34f);
            }
        }

        // -------- SETTLE: dust drifting --------
        if (t >= STRIKE_END) {
            // The settling flag makes the settle sounds play only once.
            if (!settling) {
                settling = true;
                sound(ground(), SoundEvents.RAVAGER_STEP, 0.5f, 0.8f);
                sound(ground(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.35f, 1.5f);
            }
            // slow dust drift at the contact point
            if (age % 3 == 0) puff(ground().add(jitter(0.6)).add(0, 0.05, 0),
                    new Vec3(0, 0.025, 0), 22 + rnd.nextInt(10), 0.30f, 0.04f, DUST, 0.20f);
        }

        // shorten the wake, fly the shards, spin the wheel down
        if (!wake.isEmpty()) wake.removeLast();
        advanceShards();
        wheel *= 0.80f;
    }

    /** Crack the rim into wedges and throw them outward. */
    private void breakRim(AABB box) {
        Vec3 h = hub(box);
        float r = rim(box);
        for (int i = 0; i < FRAGMENTS; i++) {
            // The pieces start at even angles, 36 degrees apart for 10 of them. They may overlap
            // because each span is random, between 0.42 and 0.70 radians.
            double a = i * (Math.PI * 2 / FRAGMENTS);
            Shard s = new Shard();
            s.from = a;
            s.span = 0.42 + rnd.nextDouble() * 0.28;
            s.radius = r * (0.90 + rnd.nextDouble() * 0.20);
            s.spin = (rnd.nextDouble() - 0.5) * 0.50;
            s.pos = h.add(dir.scale(r * 0.4));      // ahead of the hub
            // Each shard flies outward through the middle of its own arc, with a push forward and
            // a small lift.
            Vec3 out = onWheel(Vec3.ZERO, 1f, a + s.span * 0.5);
            s.vel = out.scale(0.16 + rnd.nextDouble() * 0.16).add(dir.scale(0.06)).add(0, 0.05, 0);
            shards.add(s);
        }
    }

    private void advanceShards() {
        Iterator<Shard> it = shards.iterator();
        while (it.hasNext()) {
            Shard s = it.next();
            // Gravity is added first and the sum is then damped by 4 percent each tick, so the
            // speed the shards fall at levels off instead of growing without limit.
            s.vel = s.vel.add(0, -0.022, 0).scale(0.96);
            s.pos = s.pos.add(s.vel);
            // A shard is dropped when it reaches its lifetime or falls 0.2 below the floor sampled
            // at impact. Removing through the iterator keeps the loop valid while the list
            // shrinks.
            if (++s.age >= fragmentLife() || s.pos.y < impactFloor - 0.2) it.remove();
        }
    }

    /** A point on the wheel rim at arc angle a, for plane (u,v) = (vertical, up x axle). */
    private Vec3 onWheel(Vec3 center, float radius, double a) {
        Vec3 ax = axle();
        Vec3 u = new Vec3(0, 1, 0), v = u.cross(ax);
        // If the axle is vertical, the cross product with up vanishes, so the travel direction is
        // used as the second plane axis.
        v = v.lengthSqr() < 1.0e-6 ? dir : v.normalize();
        return center.add(u.scale(Math.cos(a) * radius)).add(v.scale(Math.sin(a) * radius));
    }

    // ============================================================ render core

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        AABB box = body();
        Vec3 ax = axle();
        Vec3 u = new Vec3(0, 1, 0), v = u.cross(ax);
        v = v.lengthSqr() < 1.0e-6 ? dir : v.normalize();

        // -------- TUCK: ground collar, floor blades, closing hoop and core glow --------
        if (tuck > 0.03f && !struck && !dying) {
            Vec3 c = box.getCenter();
            float r = rim(box);
            float a = tuck * fade;
            double floorY = box.minY + 0.05;

            // collar on the floor, shrinking as the tuck tightens
            FxGeometry.ring(buffer, cam, c.x, floorY, c.z, r * (2.4f - 1.4f * tuck),
                    r * 0.18f, ORANGE, 0.70f * a, 24);
            for (int i = 0; i < TUCK_BLADES; i += 1) {
                double ang = i * Math.PI / 2;
                Vec3 out = ax.scale(Math.cos(ang)).add(dir.scale(Math.sin(ang)));
                Vec3 base = new Vec3(c.x + out.x * r * 1.9, floorY, c.z + out.z * r * 1.9);
                Vec3 tip = base.subtract(new Vec3(out.x, 0, out.z).scale(r * 0.50));
                FxGeometry.shard(buffer, cam, base, tip,
                        r * 0.10f, TAN, WHITE, 0.80f * a);
            }

            hoop(buffer, cam, hub(box), u, v, r * (1.9f - 0.9f * tuck),
                    r * 0.06f, 0, ORANGE, RUST, 0.50f * a);
            // core glow growing with the tuck
            FxGeometry.sphereBand(buffer, cam, hub(box), ax, r * 1.15f * tuck,
                    -(float) (Math.PI / 2), (float) (Math.PI / 2), 4, 12,
                    RUST, ORANGE, 0.18f * a, 0.35f * a);
        }

        // -------- ROLL: spinning wheel with spokes and hub --------
        if (wheel > 0.04f && !struck && !dying) {
            Vec3 h = hub(box);
            float r = rim(box) * (0.55f + 0.45f * wheel);   // grows onto the rim as the spin-up lands
            // Spin is taken from the render time t, not from age, so the wheel keeps turning
            // smoothly between ticks.
            double spin = t * SPIN_PER_TICK;
            float a = wheel * fade;

            // the tread: a thick, spinning tube
            hoop(buffer, cam, h, u, v, r, r * 0.11f, spin, ORANGE, RUST, 0.80f * a);

            // spokes from the hub, each with a blade tip just past the rim
            for (int i = 0; i < SPOKES; i++) {
                double ang = spin + i * (Math.PI * 2 / SPOKES);
                Vec3 out = u.scale(Math.cos(ang)).add(v.scale(Math.sin(ang)));
                FxGeometry.cylinder(buffer, cam, h, h.add(out.scale(r * 0.96)),
                        r * 0.070f, r * 0.030f, 4, WHITE, ORANGE, 0.75f * a, 0.35f * a);
                Vec3 grip = h.add(out.scale(r * 1.06));
                FxGeometry.shard(buffer, cam, grip, grip.add(out.scale(r * 0.22)),
                        r * 0.07f, TAN, WHITE, 0.70f * a);
            }

            // hub cap
            FxGeometry.sphereBand(buffer, cam, h, ax, r * 0.16f,
                    -(float) (Math.PI / 2), (float) (Math.PI / 2), 4, 10, ORANGE, WHITE,
                    0.70f * a, 0.95f * a);
        }

        // -------- STRIKE: bladed print ring, impact hoop and ground ring, opening as it fades --------
        if (print > 0.03f) {
            float open = 1f - print;
            float base = rim(box);
            float a = print * fade;
            // Headroom is the height of the print point above the floor sampled at the strike,
            // less a small margin, so the print ring cannot reach below the ground.
            float headroom = (float) (printAt.y - impactFloor) - 0.05f;
            // The radius grows from the rim size up to 2.5 times it as the print fades, but is
            // capped by the headroom, with a floor of 0.45 of the rim. Example: with rim 1.0, open
            // 0.5 and headroom 0.8, the growth gives 1.75, so the cap gives 0.8.
            float r = Math.min(base * (1f + open * 1.5f),
                    Math.max(base * 0.45f, headroom));

            hoop(buffer, cam, printAt, u, v, r, r * 0.08f, t * SPIN_PER_TICK, WHITE, ORANGE, 0.80f * a);
            for (int i = 0; i < 8; i++) {
                double ang = t * SPIN_PER_TICK + i * (Math.PI / 4);
                Vec3 out = u.scale(Math.cos(ang)).add(v.scale(Math.sin(ang)));
                Vec3 root = printAt.add(out.scale(r * 0.98));
                FxGeometry.shard(buffer, cam, root, root.add(out.scale(r * 0.3)),
                        r * 0.08f, ORANGE, WHITE, 0.75f * a);
            }
            // hoop facing the travel direction at the impact point
            Vec3 fu = ax, fv = dir.cross(ax);
            // If travel runs along the axle, the cross product vanishes, so +Y is used as the
            // fallback.
            fv = fv.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : fv.normalize();
            hoop(buffer, cam, impactPoint, fu, fv, base * (0.6f + open * 1.8f),
                    base * 0.09f, 0, WHITE, ORANGE, 0.85f * a);
            Vec3 floor = ground();
            FxGeometry.ring(buffer, cam, floor.x, floor.y + 0.05, floor.z,
                    base * (0.8f + open * 2.6f), base * 0.28f, ORANGE, 0.50f * a, 28);
        }

        // -------- SHARDS: each wedge keeps visibly spinning while it flies --------
        float sub = Math.max(0f, Math.min(1f, t - (int) t));
        for (Shard s : shards) {
            float life = 1f - (float) s.age / fragmentLife();
            if (life <= 0f) continue;
            Vec3 at = s.pos.add(s.vel.scale(sub));
            // arc of ribbon points; the spin term turns the arc over time
            Vec3[] pts = new Vec3[FRAGMENT_POINTS];
            for (int j = 0; j < FRAGMENT_POINTS; j++) {
                // The angle spreads the points evenly over the piece's span, from `from` to `from
                // + span`, and the `spin * t` term turns the whole arc as time passes.
                // FRAGMENT_POINTS must stay at 2 or more, or this divides by zero.
                double ang = s.from + s.spin * t + s.span * j / (FRAGMENT_POINTS - 1);
                Vec3 p = at.add(u.scale(Math.cos(ang) * s.radius)).add(v.scale(Math.sin(ang) * s.radius));
                // wedges must never tunnel into the floor
                pts[j] = p.y < impactFloor + 0.05 ? new Vec3(p.x, impactFloor + 0.05, p.z) : p;
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.20f, 0.06f, ORANGE, RUST,
                    0.70f * life * fade, 0.20f * life * fade);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.07f, 0.02f, WHITE, ORANGE,
                    0.85f * life * fade, 0.25f * life * fade);
        }
    }

    /** The dust wake of the roll: a ribbon along the ground plus low walls across it,
     *  fading out after the roll ends. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // ---- wake: dust bed + walls ----
        if (wake.size() >= 2) {
            // The wake stays at full strength until the roll ends, then fades in a straight line
            // to zero over the next 0.35 of the move. Example: at phase 0.635 it is at half
            // strength.
            float settle = Math.max(0f, 1f - Math.max(0f, phase() - ROLL_END) / 0.35f);
            if (settle > 0f) {
                Vec3 side = axle();
                Vec3[] pts = new Vec3[wake.size()];
                int i = 0;
                for (Vec3 p : wake) pts[i++] = p;
                FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, 0.18f, 0.05f,
                        DUST, DARK_DUST, 0.50f * settle * fade, 0f);
                for (int j = 0; j < pts.length; j++) {
                    // k goes from 0 at the newest point toward 1 at the oldest, so the walls
                    // shrink and thin out along the trail.
                    float k = (float) j / pts.length;
                    float a = 0.55f * settle * fade * (1f - k);
                    if (a <= 0f) continue;
                    FxGeometry.wall(fog, cam, pts[j].subtract(side.scale(0.35)),
                            pts[j].add(side.scale(0.35)), 0.22f * (1f - k),
                            DARK_DUST, DUST, a, 0f);
                }
            }
        }
    }

    /** A tube ring of cylinder segments in the (u,v) plane. */
    private static void hoop(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 u, Vec3 v,
                             float radius, float tube, double phase, int color, int edge, float alpha) {
        Vec3 prev = null;
        // The loop runs to RIM_SEGMENTS inclusive so that the last segment meets the first and
        // closes the ring.
        for (int i = 0; i <= RIM_SEGMENTS; i++) {
            double ang = phase + i * (Math.PI * 2 / RIM_SEGMENTS);
            Vec3 p = center.add(u.scale(Math.cos(ang) * radius)).add(v.scale(Math.sin(ang) * radius));
            if (prev != null) {
                // edge alpha varies around the ring so the rotation stays visible
                float hot = 0.65f + 0.35f * (float) Math.abs(Math.sin(ang * 2));
                FxGeometry.cylinder(buffer, cam, prev, p, tube, tube,
                        RIM_SIDES, color, edge, alpha, alpha * hot);
            }
            prev = p;
        }
    }
}
