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
 * Motion stream: Flare Blitz. Fire cloaks the user's body, a wake ribbon trails behind them while they
 * travel, and the impact is a detonation at the target: fire shells, a shockwave ring, thrown debris
 * chunks, embers, arcing coals and a drifting smoke column.
 */
final class FlareBlitzFx extends AbstractMoveFx {

    private static final int WHITE_HOT = 0xFFFFF3D0, YELLOW = 0xFFFFC63C, ORANGE = 0xFFFF6A14;
    private static final int DEEP = 0xFFE02C08, RIM = 0xFF8E1704, SMOKE = 0xFF332C25;

    private static final float COIL_END = 0.18f, DRIVE_END = 0.46f, BITE_END = 0.62f;

    private static final int FIRE_SIDES = 10;  // segments around the fire cylinders and shells
    private static final int SHELL_RINGS = 4;  // latitudinal rings of the fire shells

    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Wake: the most recent body centres, drawn as a fading ribbon trail. */
    private static final int WAKE_POINTS = 9;
    private static final double WAKE_MIN_SPAN = 0.36; // squared distance (0.6 blocks) before the trail draws

    /** Debris coals arcing out of the blast. */
    private static final int COALS = 10;
    private static final class Coal {
        Vec3 pos, prev, vel;
        double yaw, spin;
        float size;
        long seed;
        int age, life;
    }

    /** Number of debris chunks thrown outward around the impact point. */
    private static final int BLAST_CHUNKS = 8;
    /** Base shape seed for the blast chunks. */
    private static final long CHUNK_SEED = 918273645L;

    private final Entity user;
    private final Deque<Vec3> wake = new ArrayDeque<>();
    private final List<Coal> coals = new ArrayList<>();
    private boolean ignited, detonated;
    private float cloak, blast;

    FlareBlitzFx(Vec3 source, Entity user, Entity target,
                 Vec3 targetFallback, float scale, int duration) {
        super(source, target, targetFallback, scale, duration);
        this.user = user;
    }

    /**
     * age is divided by duration and clamped at 1, so every phase threshold stays reachable and
     * nothing runs past the end.
     */
    private float phase() {
        return Math.min(1f, (float) age / (float) duration);
    }

    /** The user's box as rendered, or a fixed box around the source once the user is gone. */
    private AABB body() {
        // Once the user is removed, this box around the source is about 1 wide and 1.5 tall. It
        // sits mostly below the source, so cloak and smoke still have somewhere to appear.
        return (user == null || user.isRemoved()) ? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5)) : drawnBox(user);
    }

    /** A random point inside the body's box. */
    private Vec3 bodyPoint(AABB box) {
        return new Vec3(
                box.minX + rnd.nextDouble() * box.getXsize(),
                box.minY + rnd.nextDouble() * box.getYsize(),
                box.minZ + rnd.nextDouble() * box.getZsize());
    }

    @Override
    protected void onTick() {
        float t = phase();
        AABB box = body();
        Vec3 center = box.getCenter();

        // The wake only starts recording once the coil ends, so the trail traces the travel and
        // not the stationary wind-up.
        if (t >= COIL_END) {
            // The newest centre goes at the head of the deque and the oldest is dropped from the
            // tail. This keeps at most WAKE_POINTS entries, ordered newest first.
            wake.addFirst(center);
            while (wake.size() > WAKE_POINTS) wake.removeLast();
        }

        // ---- Coil: the fire builds up around the body, then holds, then fades after the bite. ----
        if (t < COIL_END) {
            if (!ignited) {
                ignited = true;
                sound(center, SoundEvents.FIRECHARGE_USE, 0.90f, 0.75f);
            }
            // The cloak rises by 0.12 per tick, so it reaches full strength after 9 ticks. If the
            // coil lasts fewer ticks, it enters the drive part-built before being set to 1.
            cloak = Math.min(1f, cloak + 0.12f);
        } else if (t < BITE_END) cloak = 1f;
        else cloak *= 0.90f;

        {   // licking flames from inside the body
            int licks = Math.round(cloak * 12);
            Vec3 back = dir.scale(-1);
            for (int i = 0; i < licks; i++) {
                Vec3 at = bodyPoint(box);
                mote(at, back.scale(0.10 + rnd.nextDouble() * 0.14).add(jitter(0.06)).add(0, 0.02, 0),
                        10 + rnd.nextInt(8), (0.08f + rnd.nextFloat() * 0.05f) * scale,
                        rnd.nextBoolean() ? WHITE_HOT : YELLOW, ORANGE, 0.006f, 0.96f);
            }
            // Smoke only rises from the body once the cloak is well lit.
            if (cloak > 0.3f) for (int i = 0; i < 2; i++) {
                puff(bodyPoint(box), back.scale(0.06).add(0, 0.045, 0).add(jitter(0.02)),
                        24 + rnd.nextInt(12), 0.38f, 0.05f, SMOKE, 0.28f);
            }
        }

        // ---- Drive: embers streaming backward off the body ----
        if (t >= COIL_END && t < DRIVE_END) {
            if (age % 2 == 0) sound(center, SoundEvents.FIRE_AMBIENT, 0.7f, 0.6f + rnd.nextFloat() * 0.2f);
            for (int i = 0; i < 3; i++) {      // embers erupt from inside and stream backward
                Vec3 at = bodyPoint(box).subtract(dir.scale(0.3 + rnd.nextDouble() * 0.5));
                mote(at, dir.scale(-0.10).add(jitter(0.04)).add(0, 0.03, 0),
                        12 + rnd.nextInt(8), 0.08f * scale, YELLOW, DEEP, -0.003f, 0.96f);
            }
        }

        // ---- Detonation ----
        if (t >= DRIVE_END && !detonated) {
            detonated = true;
            // Setting blast to 1 starts the detonation visuals. blast is multiplied by 0.86 every
            // tick, and rendering stops below 0.03, which happens after about 23 ticks.
            blast = 1f;
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.85f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 1.4f);
            sound(impactPoint, SoundEvents.FIRECHARGE_USE, 1.0f, 0.45f);
            traumaNear(0.62f, 30);
            strikeTarget(1.4f, React.SCORCH);
            recoilSelf(0.9f, 6f);              // detonation pushes the user backward
            // Ember spray bursting off the target's body.
            for (int i = 0; i < 26; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.5)).normalize();
                mote(onTargetBody(), out.scale(0.30 + rnd.nextDouble() * 0.45)
                                .add(0, 0.24 + rnd.nextDouble() * 0.22, 0),
                        26 + rnd.nextInt(20), (0.16f + rnd.nextFloat() * 0.11f) * scale,
                        rnd.nextInt(3) == 0 ? WHITE_HOT : DEEP, RIM, 0.045f, 0.985f);
            }
            for (int i = 0; i < COALS; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.5)).normalize();   // randomised scatter — no fixed rings
                Coal coal = new Coal();
                coal.pos = onTargetBody();
                coal.prev = coal.pos;
                coal.vel = out.scale(0.22 + rnd.nextDouble() * 0.30)
                        .add(0, 0.20 + rnd.nextDouble() * 0.16, 0);
                coal.size = (0.12f + rnd.nextFloat() * 0.10f) * scale;
                coal.seed = rnd.nextLong();
                coal.yaw = rnd.nextDouble() * Math.PI * 2;
                coal.spin = (rnd.nextDouble() - 0.5) * 0.4;
                coal.life = 20 + rnd.nextInt(10);
                coals.add(coal);
            }
            for (int i = 0; i < 40; i++) {      // detonation rays
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.7)).normalize();
                mote(impactPoint, out.scale(0.35 + rnd.nextDouble() * 0.50)
                                .add(0, 0.12, 0),
                        14 + rnd.nextInt(14), 0.10f * scale,
                        rnd.nextBoolean() ? WHITE_HOT : ORANGE, DEEP, 0.03f, 0.95f);
            }
            for (int i = 0; i < 16; i++) {     // dense billowing smoke core that rolls up
                puff(impactPoint.add(jitter(0.7)), new Vec3(0, 0.09, 0).add(jitter(0.05)),
                        34 + rnd.nextInt(18), 0.55f, 0.075f, SMOKE, 0.38f);
            }
        }

        // Small hot embers rising from the target's body after the detonation.
        if (detonated && age % 2 == 0)
            mote(onTargetBody(), jitter(0.04).add(0, 0.06, 0),
                    12, 0.06f * scale, ORANGE, YELLOW, -0.004f, 0.96f);

        // ---- Post-burn: smoke pillar, little smouldering fire ----
        if (t >= BITE_END) {
            if (age % 3 == 0) {
                Vec3 at = bodyPoint(box);    // lingering fire clings to the body
                mote(at, new Vec3(0, 0.09, 0).add(jitter(0.03)),
                        14, 0.055f * scale, DEEP, RIM, -0.005f, 0.96f);
                puff(at, new Vec3(0, 0.055, 0), 26, 0.28f, 0.04f, SMOKE, 0.26f);
            }
            if (age % 8 == 0) sound(center, SoundEvents.FIRE_EXTINGUISH, 0.4f, 1.2f);
        }

        // ---- Coals arc under gravity and expire ----
        for (Iterator<Coal> it = coals.iterator(); it.hasNext(); ) {
            Coal c = it.next();
            // prev has to be copied before pos moves so that renderDark can lerp between the two
            // most recent tick positions. Without it, coals would jump once per tick.
            c.prev = c.pos;
            // Gravity is added before the drag. For example, a coal launched with a vertical speed
            // of 0.30 has 0.30 - 0.045 = 0.255 left after one tick, times 0.985 gives about 0.251.
            // It peaks after roughly six ticks.
            c.vel = c.vel.add(0, -0.045, 0).scale(0.985);
            c.pos = c.pos.add(c.vel);
            c.yaw += c.spin;
            // age is incremented before the comparison, so a coal is drawn for exactly life ticks,
            // which is 20 to 29.
            if (++c.age >= c.life) it.remove();
        }
        // The decay runs every tick, even before detonation, which is harmless while blast is
        // still 0.
        blast *= 0.86f;
    }

    /**
     * Draws the fire cloak around the body, the wake ribbon behind it, and the detonation at the
     * impact point: fire shells, a glow puff, a shockwave ring, thrown chunks and a star burst.
     */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        AABB box = body();
        Vec3 center = box.getCenter();

        // ---- Cloak around the body ----
        if (cloak > 0.04f) {
            Vec3 back = dir.scale(-1);
            int licks = 16;
            // The minimum values keep the cloak visible on small bodies, with tongues at least 1.5
            // long and a girth of at least 0.6 at full cloak.
            float len = (float) Math.max(1.5, box.getSize() * 1.35) * cloak;
            float girth = (float) Math.max(0.6, box.getSize() * 0.5) * cloak;
            Vec3 nose = center.add(dir.scale(box.getSize() * 0.35));
            Vec3 tail = center.add(back.scale(Math.max(1.6, box.getSize() * 2.2) * cloak));
            FxGeometry.cylinder(buffer, cam, nose, center,
                    girth * 0.55f, girth, FIRE_SIDES, WHITE_HOT, ORANGE, 0.30f * cloak * fade, 0.36f * cloak * fade);
            FxGeometry.cylinder(buffer, cam, center, tail,
                    girth, girth * 0.18f, FIRE_SIDES, ORANGE, DEEP, 0.36f * cloak * fade, 0f);
            // Flame tongues raked backward around the body.
            for (int i = 0; i < licks; i++) {
                // The tongues are evenly spaced around the aim axis and the whole ring turns
                // slowly with render time.
                double a = t * 0.42 + i * (Math.PI * 2 / licks);
                Vec3 ring = aroundAim(a);
                // The vertical jitter uses rnd each frame, so tongue heights flicker from frame to
                // frame rather than staying fixed.
                Vec3 at = center.add(ring.scale(box.getSize() * 0.36)).add(0, (rnd.nextFloat() - 0.5) * 0.2, 0);
                Vec3 rake = back.scale(1.0).add(ring.scale(0.42)).add(0, 0.14, 0).normalize();
                FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z, rake,
                        len * (0.75f + 0.45f * (float) Math.abs(Math.sin(a * 2 + t * 0.3))), 0.20f * scale,
                        DEEP, YELLOW, 0.85f * cloak * fade, (float) (t * 0.7 + i));
            }
            // Inner core tongues near the body's centre, bright and long.
            for (int i = 0; i < 5; i++) {
                Vec3 at = center.add(aroundAim(t * 0.5 + i * 1.25).scale(box.getSize() * 0.22));
                FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z, back, len * 2.0f,
                        0.26f * scale, ORANGE, WHITE_HOT, 0.75f * cloak * fade, (float) (t * 0.9 + i * 2));
            }
            // Fire shell around the body.
            FxGeometry.sphereBand(buffer, cam, center, UP,
                    (float) Math.max(box.getXsize(), box.getZsize()) * 0.62f * cloak, -POLE, POLE, SHELL_RINGS,
                    FIRE_SIDES, DEEP, WHITE_HOT, 0.30f * cloak * fade, 0.45f * cloak * fade);
            FxGeometry.puff(buffer, cam, camLeft, camUp, center.x, center.y, center.z,
                    (float) box.getSize() * 1.05f * cloak, ORANGE, DEEP, 0.34f * cloak * fade, 14);
            // Bright inner glow.
            FxGeometry.puff(buffer, cam, camLeft, camUp, center.x, center.y, center.z,
                    (float) box.getSize() * 0.60f * cloak, WHITE_HOT, YELLOW, 0.50f * cloak * fade, 14);
        }
        // Wake ribbon streaming behind the user while travelling.
        if (cloak > 0.04f && wake.size() > 2 && wake.getFirst().distanceToSqr(wake.getLast()) > WAKE_MIN_SPAN) {
            // The array is ordered newest first, so the ribbon's start width and colour sit at the
            // body and taper toward the oldest point.
            Vec3[] pts = wake.toArray(new Vec3[0]);
            float w = (float) Math.max(0.5, box.getSize() * 0.55) * cloak;
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, w * 0.15f, YELLOW, DEEP, 0.45f * cloak * fade, 0f);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.35f, w * 0.05f, WHITE_HOT, ORANGE, 0.60f * cloak * fade, 0f);
        }

        // ---- Detonation ----
        if (blast > 0.03f) {
            // As blast decays from 1 toward 0, the shell radius grows from 1.2 to 2.7 times scale.
            // The shell expands while it fades.
            float r = (1.2f + 1.5f * (1 - blast)) * scale;
            // Expanding outer fire shell.
            FxGeometry.sphereBand(buffer, cam, impactPoint, UP, r, -POLE, POLE, SHELL_RINGS, FIRE_SIDES,
                    DEEP, ORANGE, 0.42f * blast * fade, 0.28f * blast * fade);
            // Brighter inner shell.
            FxGeometry.sphereBand(buffer, cam, impactPoint, UP, r * 0.55f, -POLE, POLE, SHELL_RINGS, FIRE_SIDES,
                    WHITE_HOT, YELLOW, 0.55f * blast * fade, 0.40f * blast * fade);
            FxGeometry.puff(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    1.7f * scale * blast, WHITE_HOT, ORANGE, 0.60f * blast * fade, 14);
            FxGeometry.ring(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z,
                    (1.1f + 2.4f * (1 - blast)) * scale, 0.42f * scale, ORANGE, 0.50f * blast * fade, 24);
            // Debris chunks thrown outward and upward as the blast expands, each spinning slowly.
            float throwR = (0.9f + (1 - blast) * 2.6f) * scale;
            for (int i = 0; i < BLAST_CHUNKS; i++) {
                // The chunks are spaced 45 degrees apart, which fills a circle because
                // BLAST_CHUNKS is 8. Lift alternates between 0.35 on the axes and 0.90 on the
                // diagonals, where |sin(2a)| is 1.
                double a = i * (Math.PI / 4), lift = 0.35 + 0.55 * Math.abs(Math.sin(a * 2));
                Vec3 at = impactPoint.add(Math.cos(a) * throwR,
                        lift * throwR * (1 - blast), Math.sin(a) * throwR);
                float s = 0.30f * scale * blast;
                FxGeometry.boulder(buffer, cam, at, s, s * 0.8f, s * 0.9f, 0.4f,
                        CHUNK_SEED + i * 7919L, a + t * 0.12, WHITE_HOT, ORANGE, 0.75f * blast * fade);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    0.3f * scale * blast, 0.06f * scale, 6, YELLOW, WHITE_HOT, 0.3f * blast * fade, t * 0.3f);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dying) return;
        // renderDark only draws the coals, so there is nothing to do until the detonation has
        // spawned some.
        if (coals.isEmpty()) return;
        // Clamped to 0..1 so that coal positions only interpolate between the last two ticks,
        // never beyond. t is read here as the tick plus a partial tick, so t - age is the fraction
        // since the last tick.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Coal c : coals) {
            Vec3 at = c.prev.lerp(c.pos, pt);
            // Coals fade linearly to zero opacity over their lifetime.
            float left = 1f - (float) c.age / (float) c.life;
            FxGeometry.boulder(fog, cam, at, c.size, c.size * 0.8f, c.size * 0.9f, 0.4f,
                    c.seed, c.yaw + c.spin * pt, RIM, SMOKE, 0.75f * left * fade);
        }
    }
}
