/*
 * Drives a two-phase finishing-move effect from per-tick updates and per-frame draws: onTick
 * advances a timeline whose phase boundaries the constructor fixes from the clip length, and the
 * render methods read the state it leaves behind. During the still-point it ramps the darkness and
 * sheath values and spawns motes that gather toward the fist. During the wind-up it records recent
 * fist positions in a trail. On the first tick past both the still-point and blowAt it locks the
 * cone's geometry, strikes the target and spawns splinters. renderCore draws the lit layers and
 * renderDark the fog layer, both gated by the struck flag, the locked cone ends and the blow's
 * short life; splinters are moved only in onTick and merely drawn at render time.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * G-Max Finishing Move — the One Blow.
 *
 * <p>Sequence:
 * <ol>
 *   <li><b>The Still-Point</b> — darkness spreads over the field between user
 *       and target; the fist sheathes in crimson while motes gather into it;
 *       heart-beats and a soul wail.</li>
 *   <li><b>The One Blow</b> — the fist drives forward leaving a crimson trail,
 *       then a long scarlet cone fires through the impact point. The target is
 *       knocked down and dark splinters are flung out, falling to the ground
 *       and fading, while a shockwave ring races across the ground.</li>
 * </ol>
 */
final class GmaxOneBlowFx extends AbstractMoveFx {

    /**
     * Colours are packed with an opaque top alpha byte; each draw call below scales its own alpha
     * on top of them.
     */
    private static final int BLACK = 0xFF06040A;
    private static final int PITCH = 0xFF120A12;
    private static final int CRIMSON = 0xFFD01A2E;
    private static final int DEEP_CRIMSON = 0xFF6B0916;
    private static final int WHITE_LINE = 0xFFFFF0F2;
    private static final int ASH = 0xFF2A2126;

    /** End of the still-point, as a fraction of the clip. */
    private static final float STILL_END = 0.194F;
    /** The blow's impact, as a fraction of the clip. */
    private static final float BLOW_PHASE = 0.46F;

    /** How long the deathblow's own blast draws, after the impact. */
    private static final int BLOW_LIFE = 6;
    /**
     * Span after the impact, in the same time units as t, over which the white overexposure lines
     * fade out.
     */
    private static final int CRACK_LIFE = 5;
    /**
     * Distance the cone extends past the impact point along the flattened aim; splinters also
     * spawn within the first 3 to 11 units of it.
     */
    private static final double CONE_LENGTH = 20.0;
    private static final int CONE_SIDES = 16;
    private static final int CONE_RIBS = 3;
    /**
     * Number of splinters spawned, all at once on the impact tick.
     */
    private static final int SHARDS = 22;
    /**
     * The trail keeps at most this many recent fist positions, newest first.
     */
    private static final int TRAIL_POINTS = 8;
    private static final int SHEATH_RIBBONS = 3;
    /**
     * Thirteen points span a full turn in twelve steps, so each ribbon's first and last points
     * share an angle and close into a loop.
     */
    private static final int RIBBON_POINTS = 13;
    /**
     * The shockwave lasts RING_LIFE and grows by up to RING_REACH beyond the cone radius.
     */
    private static final int RING_LIFE = 40;
    private static final double RING_REACH = 34.0;
    private static final float HALF_PI = 1.5707964F;

    /**
     * Splinter lifetimes derived in the constructor: full strength until shardLife, then fading
     * over shardFade, removed after their sum.
     */
    private final int shardLife;
    private final int shardFade;
    /**
     * Ground height taken once from the target's box; splinters land on it, and the cone end and
     * darkness disc are placed relative to it.
     */
    private final double groundY;

    /**
     * Mutable state of one flung sliver; spin is a unit vector drawn as its axis once landed, or
     * whenever its velocity is too small to give a direction.
     */
    private static final class Splinter {
        Vec3 pos;
        Vec3 vel;
        Vec3 spin;
        float len;
        float w;
        int age;
        boolean landed;
    }

    /**
     * May be null or removed; body() then substitutes a box around source.
     */
    private final Entity user;

    /**
     * Filled only during the wind-up and drawn only while the blow has not been struck.
     */
    private final Deque<Vec3> trail = new ArrayDeque<>();
    private final List<Splinter> splinters = new ArrayList<>();

    private final int stillTicks;
    private final int blowAt;

    // The locked performance, decided the frame the blow fires.
    private Vec3 coneFrom;
    private Vec3 coneTo;
    private Vec3 blowEntry;
    private Vec3 blowAxis;
    private Vec3 blowSide;
    /**
     * Cone radius at the fist end, 0.6 of the sheath radius at the moment of impact.
     */
    private float blowStartR;
    /**
     * Set once on the impact tick; it switches onTick and both render methods from the sheath to
     * the blow.
     */
    private boolean struck;
    /**
     * Guards the opening sounds so they play only once.
     */
    private boolean toned;

    // Darkness over the field and the fist's sheath, both 0..1.
    private float dark;
    /**
     * Both are computed once, on the first tick after the still-point; until then renderDark works
     * them out itself each frame.
     */
    private float darkReach;
    private Vec3 darkCenter;
    private float sheath;

    GmaxOneBlowFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // With a 100-tick clip: stillTicks = max(4, round(19.4)) = 19, blowAt = 46, tail = 54,
        // shardLife = round(24.3) = 24, shardFade = 30, so a splinter is removed once its age
        // passes 54.
        stillTicks = Math.max(4, Math.round(duration * STILL_END));
        blowAt = Math.round(duration * BLOW_PHASE);
        // The floors keep splinter lifetimes from collapsing when the impact falls near the clip's
        // end.
        int tail = Math.max(20, duration - blowAt);
        shardLife = Math.max(10, Math.round(tail * 0.45F));
        shardFade = Math.max(8, tail - shardLife);
        groundY = targetBox.minY;
    }

    private AABB body() {
        // The fallback box is 1 wide and 1.5 tall, reaching 1 below and 0.5 above source.
        return user == null || user.isRemoved()
            ? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5))
            : drawnBox(user);
    }

    /** The fist, ahead of the user's fighting stance. */
    private Vec3 fist() {
        AABB b = body();
        double w = Math.max(b.getXsize(), b.getZsize());
        // Sits 0.55 of the body's wider horizontal extent ahead along dir and 12% of its height
        // above centre; orbAnchor receives it as the fallback.
        Vec3 fallback = b.getCenter().add(dir.scale(w * 0.55)).add(0.0, b.getYsize() * 0.12, 0.0);
        return orbAnchor(fallback);
    }

    private float sheathRadius() {
        AABB b = body();
        // Clamped to 0.4..2.6: a 0.6-wide body gives 0.156, raised to 0.4; a 4-wide body gives
        // 1.04.
        return (float) Math.min(2.6, Math.max(0.4, Math.max(b.getXsize(), b.getZsize()) * 0.26));
    }

    /** The scarlet cone's radius at the target. */
    private float coneRadius() {
        // AABB.getSize averages the three edge lengths; a size of 1 gives 0.9, raised to 1.2, and
        // sizes above about 6.67 are capped at 6.
        return (float) Math.min(6.0, Math.max(1.2, targetBox.getSize() * 0.9));
    }

    /** The straight aim the blow drives along, with its vertical part flattened. */
    private Vec3 aimAxis() {
        // The vertical part is quartered before normalising: dir (0.6, 0.8, 0) becomes (0.6, 0.2,
        // 0), about (0.949, 0.316, 0), keeping the blow near level even on steep aims.
        Vec3 a = new Vec3(dir.x, dir.y * 0.25, dir.z);
        return a.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : a.normalize();
    }

    private static Vec3 perpendicular(Vec3 axis) {
        // Crossing with world up gives a horizontal side vector; an axis pointing straight up or
        // down yields zero, so +X is used instead.
        Vec3 s = axis.cross(new Vec3(0, 1, 0));
        return s.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : s.normalize();
    }

    /** 0..1 life of the blow's own blast. */
    private float blowLife(float t) {
        if (!struck) return 0.0F;
        // Falls from 1 at blowAt to 0 six units later; t = blowAt + 3 gives 0.5.
        return Math.max(0.0F, 1.0F - (t - blowAt) / (float) BLOW_LIFE);
    }

    @Override
    protected void onTick() {
        AABB b = body();

        // An age equal to stillTicks still counts as still-point, so the closing heartbeat below
        // plays on its last tick.
        if (age <= stillTicks) {
            // ========== THE STILL-POINT ==========
            dark = Math.min(1.0F, dark + 1.0F / stillTicks);
            sheath = Math.min(1.0F, sheath + 0.12F);
            gatherSelf(0.85F);

            if (!toned) {
                toned = true;
                sound(b.getCenter(), SoundEvents.WARDEN_HEARTBEAT, 1.0F, 0.45F);
                sound(b.getCenter(), SoundEvents.SOUL_ESCAPE.value(), 0.55F, 0.35F);
            }
            if (age == stillTicks) sound(b.getCenter(), SoundEvents.WARDEN_HEARTBEAT, 0.8F, 0.4F);

            Vec3 f = fist();
            for (int i = 0; i < 3; i++) {
                Vec3 out = jitter(1.0).normalize();
                // Motes start two to four sheath radii out along a random direction, with motion
                // pointing back toward the fist.
                mote(f.add(out.scale(sheathRadius() * (2.0 + rnd.nextDouble() * 2.0))),
                    out.scale(-0.16), 10, 0.07F, CRIMSON, DEEP_CRIMSON, 0.0F, 0.95F);
            }
            return;
        }

        // ========== THE ONE BLOW ==========
        if (!struck) dark = 1.0F;
        sheath = 1.0F;
        // A zero reach marks the lock as not yet done; distance 10 and target size 1 give 5 +
        // max(6, 2) = 11.
        if (darkReach <= 0.0F) {
            darkReach = (float) (source.distanceTo(targetCenter) * 0.5
                + Math.max(6.0, targetBox.getSize() * 2.0));
            darkCenter = source.add(targetCenter).scale(0.5);
        }

        if (age < blowAt) {
            // Wind-up: the fist drives forward, leaving a trail.
            if (age == stillTicks + 1) {
                sound(b.getCenter(), SoundEvents.WARDEN_SONIC_CHARGE, 0.8F, 0.65F);
                sound(b.getCenter(), SoundEvents.ELYTRA_FLYING, 0.5F, 0.5F);
                thrustSelf(0.0F);
                trail.clear();
            }
            Vec3 f = fist();
            // New positions go in front and the oldest are dropped, keeping the newest
            // TRAIL_POINTS.
            trail.addFirst(f);
            while (trail.size() > TRAIL_POINTS) trail.removeLast();
            for (int i = 0; i < 3; i++) {
                mote(f.add(jitter(sheathRadius() * 0.8)), dir.scale(-0.18).add(jitter(0.04)),
                    8, 0.08F, CRIMSON, DEEP_CRIMSON, 0.0F, 0.94F);
            }
            return;
        }

        // Everything after this reads the values locked here, so blowEntry must be set before
        // flingSplinters runs.
        if (!struck) {
            // ===== THE ONE BLOW =====
            struck = true;
            Vec3 axis = aimAxis();
            blowAxis = axis;
            blowSide = perpendicular(axis);
            blowEntry = impactPoint;
            blowStartR = sheathRadius() * 0.6F;
            coneFrom = fist();
            Vec3 far = impactPoint.add(axis.scale(CONE_LENGTH));
            // The far end is lifted to at least 1.1 cone radii above ground; groundY 64 with
            // radius 1.2 keeps y at or above 65.32.
            coneTo = new Vec3(far.x, Math.max(far.y, groundY + coneRadius() * 1.1), far.z);

            // The impact.
            sound(impactPoint, SoundEvents.WARDEN_SONIC_BOOM, 1.0F, 0.5F);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.4F);
            sound(impactPoint, SoundEvents.NETHERITE_BLOCK_BREAK, 1.0F, 0.45F);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1.0F, 0.4F);
            traumaNear(0.95F, 46.0);

            // Pound the target into a knockdown.
            strikeTarget(1.6F, React.KNOCKDOWN);
            recoilSelf(0.4F, 9.0F);

            // The armour disintegrates into dark slivers.
            flingSplinters(axis);

            // A scarlet flash along the whole line.
            for (int i = 0; i < 40; i++) {
                // Forty motes burst outward around the aim from the first four units past the
                // impact, with a slight forward push; about one in four is white.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.4)).normalize();
                mote(impactPoint.add(axis.scale(rnd.nextDouble() * 4.0)),
                    out.scale(0.24 + rnd.nextDouble() * 0.36).add(axis.scale(0.1)),
                    14 + rnd.nextInt(12), 0.09F, rnd.nextInt(4) == 0 ? WHITE_LINE : CRIMSON, DEEP_CRIMSON,
                    0.015F, 0.95F);
            }
            // Ash puffs scatter over the first six units past the impact with a slight upward
            // drift.
            for (int i = 0; i < 14; i++) {
                puff(impactPoint.add(axis.scale(rnd.nextDouble() * 6.0)).add(jitter(0.8)),
                    jitter(0.05).add(0.0, 0.04, 0.0), 30 + rnd.nextInt(16), 0.55F, 0.06F, ASH, 0.34F);
            }
        }

        // Splinters move only here, once per tick from the impact on.
        advanceSplinters();
        if (age == blowAt + 14) sound(ground(), SoundEvents.ENDER_EYE_DEATH, 0.5F, 0.4F);
        if (age == blowAt + 32) sound(ground(), SoundEvents.SOUL_ESCAPE.value(), 0.4F, 0.3F);
        // Fading starts six ticks after impact, once the blast has ended; from full darkness it
        // takes about 56 ticks to clear.
        if (age > blowAt + 6) dark = Math.max(0.0F, dark - 0.018F);
    }

    private void flingSplinters(Vec3 axis) {
        float r = coneRadius();
        for (int i = 0; i < SHARDS; i++) {
            // along spans 0.3..1.1, placing splinters 3 to 11 units down the cone and 0.15 to 0.55
            // cone radii off its centreline, farther out the farther along.
            double along = 0.3 + rnd.nextDouble() * 0.8;
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
            Splinter s = new Splinter();
            s.pos = blowEntry.add(axis.scale(CONE_LENGTH * along * 0.5)).add(out.scale(r * 0.5 * along));
            // Outward speed of 0.22..0.57, plus a 0.12 forward push and a 0.18..0.38 upward
            // launch.
            s.vel = out.scale(0.22 + rnd.nextDouble() * 0.35).add(axis.scale(0.12))
                .add(0.0, 0.18 + rnd.nextDouble() * 0.2, 0.0);
            s.spin = jitter(1.0).normalize();
            // Length and width scale with the cone radius: 0.22..0.52 and 0.06..0.13 of it.
            s.len = (float) (r * (0.22 + rnd.nextDouble() * 0.3));
            s.w = (float) (r * (0.06 + rnd.nextDouble() * 0.07));
            splinters.add(s);
        }
    }

    private void advanceSplinters() {
        Iterator<Splinter> it = splinters.iterator();
        while (it.hasNext()) {
            Splinter s = it.next();
            if (!s.landed) {
                // Gravity of 0.042 is applied before the 0.985 drag, then the position moves by
                // the new velocity.
                s.vel = s.vel.add(0.0, -0.042, 0.0).scale(0.985);
                s.pos = s.pos.add(s.vel);
                // The landing height is offset by the splinter's width so the drawn sliver rests
                // on the ground rather than in it.
                if (s.pos.y <= groundY + s.w) {
                    // Lie flat on the ground once it lands.
                    s.pos = new Vec3(s.pos.x, groundY + s.w, s.pos.z);
                    s.landed = true;
                    s.vel = Vec3.ZERO;
                    // The spin's vertical part shrinks to a small positive value, so after
                    // normalising the resting axis lies almost flat.
                    s.spin = new Vec3(s.spin.x, Math.abs(s.spin.y) * 0.18 + 0.05, s.spin.z).normalize();
                }
            }
            // Age advances in flight and on the ground alike, so every splinter is removed after
            // shardLife + shardFade ticks.
            if (++s.age > shardLife + shardFade) it.remove();
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float r = sheathRadius();

        // THE SHEATH: the fist wrapped in wild crimson, trails of force.
        if (!struck && sheath > 0.03F) {
            Vec3 f = fist();
            float a = sheath * fade;
            FxGeometry.sphereBand(buffer, cam, f, dir, r * 0.65F, -HALF_PI, HALF_PI, 3, 10,
                DEEP_CRIMSON, CRIMSON, 0.5F * a, 0.8F * a);
            // The backward cylinder appears once the wind-up starts, reaching 2.2 radii behind the
            // fist.
            if (t > stillTicks) {
                FxGeometry.cylinder(buffer, cam, f.subtract(dir.scale(r * 2.2F)), f,
                    r * 0.25F, r * 0.7F, 12, DEEP_CRIMSON, CRIMSON, 0.2F * a, 0.85F * a);
            }
            for (int i = 0; i < SHEATH_RIBBONS; i++) {
                Vec3[] pts = new Vec3[RIBBON_POINTS];
                // Even ribbons turn one way and odd ones the other, each offset by 2.1 radians
                // from the previous.
                double spin = t * 0.34 * (i % 2 == 0 ? 1 : -1) + i * 2.1;
                for (int j = 0; j < pts.length; j++) {
                    // The sine term pushes points fore and aft along dir twice per turn, warping
                    // each loop out of a flat circle.
                    double ang = spin + j * (Math.PI * 2.0 / (pts.length - 1));
                    pts[j] = f.add(aroundAim(ang).scale(r * 1.25))
                        .add(dir.scale(Math.sin(ang * 2.0 + i) * r * 0.5));
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, r * 0.34F, r * 0.08F,
                    CRIMSON, DEEP_CRIMSON, 0.85F * a, 0.1F * a);
            }
            // The live fist is prepended to the stored trail so the streak starts at the current
            // position; width tapers from 1.1 to 0.08 radii and alpha to zero.
            if (trail.size() >= 2) {
                Vec3[] pts = new Vec3[trail.size() + 1];
                pts[0] = f;
                int i = 1;
                for (Vec3 p : trail) pts[i++] = p;
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, r * 1.1F, r * 0.08F,
                    CRIMSON, DEEP_CRIMSON, 0.8F * a, 0.0F);
            }
        }

        // THE ONE BLOW: scarlet cone, end disc, ribs and a ring at the entry.
        float blow = blowLife(t);
        if (blow > 0.02F && coneFrom != null) {
            float cr = coneRadius();
            float a = blow * fade;
            // blowSide is a unit vector perpendicular to blowAxis, so this cross product completes
            // an orthonormal frame for placing the ribs.
            Vec3 ribUp = blowAxis.cross(blowSide);
            FxGeometry.cylinder(buffer, cam, coneFrom, coneTo, blowStartR, cr, CONE_SIDES,
                CRIMSON, DEEP_CRIMSON, 0.55F * a, 0.08F * a);
            FxGeometry.disc(buffer, cam, coneTo, blowAxis, cr * 1.05F, 24,
                CRIMSON, DEEP_CRIMSON, 0.4F * a, 0.0F);
            // Three ribs spaced 120 degrees apart run along the cone's surface, ending just
            // outside its far rim.
            for (int i = 0; i < CONE_RIBS; i++) {
                double ang = i * (2.0 * Math.PI / CONE_RIBS);
                Vec3 out = blowSide.scale(Math.cos(ang)).add(ribUp.scale(Math.sin(ang)));
                FxGeometry.shard(buffer, cam, coneFrom.add(out.scale(blowStartR)),
                    coneTo.add(out.scale(cr * 1.05)), cr * 0.1F, CRIMSON, DEEP_CRIMSON, 0.7F * a);
            }
            // The entry ring widens from 0.8 to 3.4 cone radii as blow falls from 1 to 0.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, blowEntry, cr * (0.8F + (1.0F - blow) * 2.6F),
                cr * 0.2F, CRIMSON, 0.7F * a, 30);
        }

        // An overexposed instant on the impact frame.
        if (struck && coneFrom != null && t - blowAt <= CRACK_LIFE) {
            // k falls from 1 at the impact to 0 after CRACK_LIFE; the wide and thin white segments
            // overlay to give a bright core.
            float k = Math.max(0.0F, 1.0F - (t - blowAt) / CRACK_LIFE);
            FxGeometry.segment(buffer, cam, camLeft, camUp, coneFrom, coneTo,
                coneRadius() * 0.16F, WHITE_LINE, 0.95F * k * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, coneFrom, coneTo,
                coneRadius() * 0.05F, WHITE_LINE, 1.0F * k * fade);
        }

        // A shockwave racing out across the ground.
        if (struck) {
            // k(2 - k) eases out: at k = 0.5 the ring is already the cone radius plus 25.5, three
            // quarters of its reach, while alpha 1 - k² is 0.75.
            float k = (t - blowAt) / RING_LIFE;
            if (k >= 0.0F && k < 1.0F) {
                float rad = (float) (coneRadius() + RING_REACH * (k * (2.0F - k)));
                float a = (1.0F - k * k) * fade;
                Vec3 g = ground();
                // Both rings are centred on ground() and raised slightly, the inner one above the
                // outer.
                FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z, rad, 0.9F, CRIMSON, 0.55F * a, 48);
                FxGeometry.ring(buffer, cam, g.x, g.y + 0.07, g.z, rad * 0.88F, 0.3F,
                    DEEP_CRIMSON, 0.35F * a, 40);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The darkness between both combatants, spreading over the field.
        if (dark > 0.02F) {
            // Before the lock these are recomputed here each frame; the disc's radius grows with
            // dark through the still-point.
            Vec3 mid = darkCenter != null ? darkCenter : source.add(targetCenter).scale(0.5);
            float reach = darkReach > 0.0F ? darkReach
                : (float) (source.distanceTo(targetCenter) * 0.5 + Math.max(6.0, targetBox.getSize() * 2.0));
            FxGeometry.disc(fog, cam, new Vec3(mid.x, groundY + 0.04, mid.z), new Vec3(0, 1, 0),
                reach * dark, 36, BLACK, PITCH, 0.78F * dark * fade, 0.05F * dark * fade);
        }

        // The cone itself goes dark the instant the blow lands.
        float blow = blowLife(t);
        if (blow > 0.02F && coneFrom != null) {
            float cr = coneRadius();
            // The dark cone sits just inside the lit one, starting at 0.9 of its fist radius, and
            // shares blowLife's six-unit span.
            FxGeometry.cylinder(fog, cam, coneFrom, coneTo, blowStartR * 0.9F, cr, CONE_SIDES,
                BLACK, PITCH, 0.94F * blow * fade, 0.45F * blow * fade);
        }

        for (Splinter s : splinters) {
            // Flying splinters dim linearly over their whole lifetime; landed ones draw at full
            // strength until shardLife, then fade. With shardLife 24 and shardFade 30, a landed
            // splinter of age 39 gets k = 0.5.
            float k = s.landed ? Math.max(0.0F, 1.0F - Math.max(0, s.age - shardLife) / (float) shardFade)
                : 1.0F - s.age / (float) (shardLife + shardFade);
            if (k <= 0.02F) continue;
            // In flight the sliver points along its velocity; once landed, or nearly still, it
            // uses the stored spin axis.
            Vec3 axis = s.landed ? s.spin : (s.vel.lengthSqr() < 1.0E-6 ? s.spin : s.vel.normalize());
            FxGeometry.shard(fog, cam, s.pos, s.pos.add(axis.scale(s.len)), s.w, BLACK, ASH, 0.92F * k * fade);
        }
    }
}
