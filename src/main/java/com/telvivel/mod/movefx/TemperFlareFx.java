package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <h2>Temper Flare</h2>
 * Flame gouts burst out of the caster on a fixed timeline, a charge sweeps
 * short flame streamers toward the target, then one large jet blasts the
 * target and leaves scorch patches on the floor.
 */
final class TemperFlareFx extends AbstractMoveFx {

    private static final int WHITE_FLASH = 0xFFFFF4D6;
    private static final int ORANGE      = 0xFFFF7A18;
    private static final int RED         = 0xFFE22A08;
    private static final int DEEP        = 0xFF8E1704;
    private static final int SCORCH      = 0xFF15100C;
    private static final int SMOKE       = 0xFF33291F;

    private static final int NOMINAL_TICKS = 46;
    private static final float CATCH_END_F = 14 / 46f;
    private static final float BLOW_F      = 26 / 46f;
    private static final float SETTLE_F    = 34 / 46f;

    // gout ticks on the nominal 46-tick timeline, scaled to the actual duration
    private static final int[] GOUT_AT = {
        1, 2, 5, 6, 7, 11, 13, 14, 18, 22, 25, 26, 27, 31, 34, 35, 39, 42
    };
    private static final int[] BIG_AT = {6, 14, 27, 35};

    private static final int MAX_GOUTS = 10;
    private static final int GOUT_SIDES = 8;
    private static final int GOUT_TONGUES = 3;
    private static final int PATCH_SIDES = 11;

    // a flame jet bursting out of the body: a tapered cone with tongues at its
    // tip; it leaves a scorch patch where it reaches the floor
    private static final class Gout {
        Vec3 root, heading;
        float len, mouth;
        int age, life;
        long seed;
        boolean big;
    }

    // a dark scorch mark on the floor where a gout landed
    private static final class Patch {
        Vec3 at;
        float radius;
        long seed;
    }

    // a short-lived flame streamer swept along an arc around the caster and
    // bent in toward the impact point, with a flame tongue at its head
    private static final int SWING_POINTS = 6;
    private static final int SWING_LIFE = 4;
    private static final class Trail {
        Vec3[] pts;          // trailing positions, tail → head
        Vec3 headDir;        // direction of the head flame
        float reach, width, flick;
        int age;
    }

    private static final double FLOOR_RAKE = 0.08;
    private static final double FLOOR_LIFT = 0.3;
    private static final int MAX_PATCHES = 9;

    private final Entity user;
    private final List<Gout> gouts = new ArrayList<>();
    private final List<Patch> patches = new ArrayList<>();
    private final List<Trail> trails = new ArrayList<>();
    private final int catchEnd;
    private final int blowTick;
    private final int settleTick;
    private boolean charging;
    private boolean landed;
    private float flash;

    TemperFlareFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                  float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.catchEnd  = beat(CATCH_END_F);
        this.blowTick  = beat(BLOW_F);
        this.settleTick = beat(SETTLE_F);
    }

    /** a nominal beat-fraction mapped onto the armed duration */
    private int beat(float frac) {
        // With a duration of 46 this gives 14, 26 and 34. With a duration of 23 it gives 7, 13 and
        // 17. The result is never below 1.
        return Math.max(1, Math.round(duration * frac));
    }

    private int scaled(int nominalTick) {
        // Maps a tick on the nominal 46-tick timeline onto the real duration. For example, with a
        // duration of 23, nominal tick 7 gives 3.5, which rounds to 4. Neighbouring nominal ticks
        // can land on the same age, so several gouts may fire in one tick. The clamp keeps every
        // result at 1 or more, never 0.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL_TICKS));
    }

    private AABB body() {
        return user != null && !user.isRemoved()
            ? drawnBox(user)
            : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /** y the scorch patches sit at, just above the lower of caster and target */
    private double floorY() {
        // Adds a small lift above the lower of the two boxes, so the patch quad does not sit
        // exactly on the block surface.
        return Math.min(body().minY, targetBox.minY) + 0.02;
    }

    // ---- the gouts ----

    private void gout(AABB box, boolean big, boolean raked) {
        Vec3 out = new Vec3(
            rnd.nextDouble() - 0.5,
            rnd.nextDouble() * 0.8 - 0.28,
            rnd.nextDouble() - 0.5);
        // A near-zero random vector cannot be normalized safely, so the aim direction is used in
        // its place.
        out = out.lengthSqr() < 1e-6 ? dir : out.normalize();
        // during the charge the gouts are swept back against the aim; no gout
        // points far below horizontal
        if (raked) out = out.add(dir.scale(-0.85)).normalize();
        // Clamps the slope to at most FLOOR_RAKE below horizontal and then renormalizes, so the
        // direction stays unit length.
        if (out.y < -FLOOR_RAKE) out = new Vec3(out.x, -FLOOR_RAKE, out.z).normalize();

        // the root sits out from the body centre, kept above the feet
        double reach = Math.max(0.55, box.getSize() * 0.45);
        Vec3 root = box.getCenter().add(out.scale(reach * 0.7));
        // The root is kept at least FLOOR_LIFT above the bottom of the box, so a gout never starts
        // inside the floor.
        if (root.y < box.minY + FLOOR_LIFT) root = new Vec3(root.x, box.minY + FLOOR_LIFT, root.z);

        Gout g = new Gout();
        g.root = root;
        g.heading = out;
        g.big = big;
        g.len = (float) (reach * (big ? 2.1 + rnd.nextDouble() * 1.5
                                      : 0.85 + rnd.nextDouble() * 1.6));
        g.mouth = (float) (reach * (big ? 0.50 + rnd.nextDouble() * 0.20
                                        : 0.16 + rnd.nextDouble() * 0.30));
        g.life = 9 + rnd.nextInt(9);
        g.seed = rnd.nextLong();

        // Once MAX_GOUTS is reached, the oldest gout is evicted so the newest one is always kept.
        if (gouts.size() >= MAX_GOUTS) gouts.remove(0);
        gouts.add(g);

        // a pop for every gout, louder for big ones, which also whoosh
        sound(root, SoundEvents.LAVA_POP, big ? 0.7f : 0.38f, 0.8f + rnd.nextFloat() * 1f);
        if (big) sound(root, SoundEvents.FIRECHARGE_USE, 0.75f, 0.6f + rnd.nextFloat() * 0.4f);

        // embers and smoke at the root
        int embers = big ? 12 : 5;
        for (int i = 0; i < embers; i++) {
            mote(root.add(jitter(0.12 * scale)),
                out.scale(0.1 + rnd.nextDouble() * 0.2).add(jitter(0.05)).add(0, 0.04, 0),
                12 + rnd.nextInt(10),
                (0.06f + rnd.nextFloat() * 0.05f) * scale,
                rnd.nextInt(3) == 0 ? WHITE_FLASH : ORANGE, DEEP, 0.006f, 0.95f);
        }
        puff(root.add(jitter(0.2)), out.scale(0.05).add(0, 0.05, 0),
            24 + rnd.nextInt(12), 0.30f, 0.045f, SMOKE, 0.28f);

        // a gout that ends near the floor leaves a scorch patch there
        Vec3 land = root.add(out.scale(g.len * 0.75));
        // Patches are never evicted. Once MAX_PATCHES is reached, later landings leave no mark.
        // The landing counts if its point three quarters along the gout comes within 0.35 of the
        // floor height.
        if (land.y <= floorY() + 0.35 && patches.size() < MAX_PATCHES) {
            Patch p = new Patch();
            p.at = new Vec3(land.x, floorY(), land.z);
            p.radius = (float) (reach * (big ? 1.1 : 0.55 + rnd.nextDouble() * 0.5));
            p.seed = rnd.nextLong();
            patches.add(p);
        }
    }

    // ---- the flame streamers ----

    private void swingTrail() {
        AABB box = body();
        Vec3 center = box.getCenter();
        double reach = Math.max(0.55, box.getSize() * 0.45);
        double radius = reach * (0.8 + rnd.nextDouble() * 0.8);
        double span = 0.8 + rnd.nextDouble() * 0.7;
        double a0 = rnd.nextDouble() * Math.PI * 2;
        Vec3 end = impactPoint.add(dir.scale(0.6));
        // an arc around the aim axis, pulled in toward the impact point
        Vec3[] pts = new Vec3[SWING_POINTS];
        for (int i = 0; i < SWING_POINTS; i++) {
            double u = i / (double) (SWING_POINTS - 1);
            Vec3 arc = center.add(aroundAim(a0 + span * u).scale(radius));
            // Blends in by u squared, so a point stays near the arc at the tail (u = 0) and
            // reaches the impact end at the head (u = 1). At u = 0.5 it has moved only a quarter
            // of the way.
            pts[i] = arc.add(end.subtract(arc).scale(u * u));
        }
        Trail tr = new Trail();
        tr.pts = pts;
        tr.reach = (float) reach;
        tr.width = 0.75f + rnd.nextFloat() * 0.6f;
        tr.flick = rnd.nextFloat() * 6f;
        // The head flame points along the final segment of the streamer. A degenerate segment
        // falls back to the aim direction.
        Vec3 tangent = pts[SWING_POINTS - 1].subtract(pts[SWING_POINTS - 2]);
        tr.headDir = tangent.lengthSqr() < 1e-6 ? dir : tangent.normalize();
        trails.add(tr);
        sound(center, SoundEvents.WIND_CHARGE_THROW, 0.5f, 0.7f + rnd.nextFloat() * 0.6f);
        sound(center, SoundEvents.LAVA_POP, 0.3f, 0.7f + rnd.nextFloat() * 0.9f);
    }

    @Override
    protected void onTick() {
        AABB box = body();
        Vec3 center = box.getCenter();
        // Decays by 0.84 each tick after the blow sets it to 1. It drops below the 0.03 draw
        // threshold after about 21 ticks, since 0.84 to the 21st power is about 0.026.
        flash *= 0.84f;

        // opening crackle and whoosh
        if (age == 1) {
            sound(center, SoundEvents.CAMPFIRE_CRACKLE, 0.75f, 0.85f);
            sound(center, SoundEvents.FIRECHARGE_USE, 0.9f, 0.7f);
        }

        // ---- the gout train ----
        for (int nominal : GOUT_AT) {
            if (age == scaled(nominal)) {
                boolean big = false;
                for (int b : BIG_AT) if (b == nominal) big = true;
                // A gout is raked only in the window after catchEnd and up to and including
                // blowTick.
                boolean raked = age > catchEnd && age <= blowTick;
                gout(box, big, raked);
                // nominal ticks 6 and 26 fire an extra small gout
                if (nominal == 26 || nominal == 6) gout(box, false, raked);
            }
        }

        // ---- the stance: brace while catching breath, then one thrust as the charge starts ----
        if (age <= catchEnd) braceSelf(0.55f);
        if (age > catchEnd && !charging) {
            charging = true;
            thrustSelf(0f);
            sound(center, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 0.7f);
            sound(center, SoundEvents.BLAZE_SHOOT, 0.85f, 0.6f);
        }
        // three flame streamers right after the charge starts
        if (age == catchEnd + 1 || age == catchEnd + 4 || age == catchEnd + 5) {
            swingTrail();
        }

        // ---- the blow ----
        if (age == blowTick && !landed) {
            landed = true;
            flash = 1f;
            Vec3 chest = center.add(0, box.getYsize() * 0.12, 0);
            // one large gout from the chest that reaches past the impact point
            Gout g = new Gout();
            g.root = chest;
            g.heading = dir;
            g.big = true;
            // Reaches from the chest to the impact point and beyond, and is never shorter than
            // 1.6.
            g.len = (float) Math.max(1.6, chest.distanceTo(impactPoint) + box.getSize() * 0.7);
            g.mouth = (float) Math.max(0.6, targetBox.getSize() * 0.55);
            g.life = 16;
            g.seed = rnd.nextLong();
            if (gouts.size() >= MAX_GOUTS) gouts.remove(0);
            gouts.add(g);

            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.95f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 1.45f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_STRONG, 1f, 0.8f);
            sound(impactPoint, SoundEvents.FIRECHARGE_USE, 0.9f, 0.45f);
            traumaNear(0.8f, 30);
            strikeTarget(1.5f, React.SCORCH);

            // white core burst
            for (int i = 0; i < 44; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
                mote(impactPoint, out.scale(0.28 + rnd.nextDouble() * 0.5).add(0, 0.16, 0),
                    16 + rnd.nextInt(16), (0.09f + rnd.nextFloat() * 0.07f) * scale,
                    rnd.nextBoolean() ? WHITE_FLASH : ORANGE, RED, 0.032f, 0.95f);
            }
            // smoke rising from the impact
            for (int i = 0; i < 14; i++) {
                puff(impactPoint.add(jitter(0.7)), jitter(0.05).add(0, 0.08, 0),
                    30 + rnd.nextInt(16), 0.48f, 0.065f, SMOKE, 0.36f);
            }
            // a scorch patch under the target
            if (patches.size() < MAX_PATCHES) {
                Patch p = new Patch();
                p.at = new Vec3(targetCenter.x, floorY(), targetCenter.z);
                p.radius = (float) Math.max(0.9, targetBox.getSize() * 0.85);
                p.seed = rnd.nextLong();
                patches.add(p);
            }
        }

        // the settle
        if (age == settleTick) {
            swaySelf(3, 5f);
            sound(body().getCenter(), SoundEvents.FIRE_EXTINGUISH, 0.5f, 0.9f);
        }
        // If the duration is 6 or less, this age is 0 or negative, so this sound does not play.
        if (age == duration - 6) {
            sound(body().getCenter(), SoundEvents.FIRE_EXTINGUISH, 0.4f, 1.25f);
        }

        // embers keep rising off the struck target
        if (landed && age % 3 == 0) {
            mote(onTargetBody(), new Vec3(0, 0.06, 0).add(jitter(0.035)), 14,
                0.055f * scale, ORANGE, RED, -0.004f, 0.96f);
        }

        Iterator<Gout> it = gouts.iterator();
        while (it.hasNext()) {
            Gout g = it.next();
            // Age is incremented before the check, so a gout with a life of 9 to 17 ticks is drawn
            // with ages 0 up to life minus 1.
            if (++g.age >= g.life) it.remove();
        }
        Iterator<Trail> tt = trails.iterator();
        while (tt.hasNext()) {
            Trail tr = tt.next();
            if (++tr.age >= SWING_LIFE) tt.remove();
        }
    }

    // ============================================================ rendering

    @Override
    protected void renderCore(VertexConsumer c, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // ---- the gouts: a flame cone with a hot inner core and tongues splaying from the tip ----
        for (Gout g : gouts) {
            // k runs from 0 up to just under 1. The gout grows to full size over its first 2.5
            // ticks. It also shrinks to three quarters of its length as "left" falls from 1 toward
            // 0.
            float k = (float) g.age / g.life;
            float grow = Math.min(1f, g.age / 2.5f);
            float left = 1f - k * k;
            float len = g.len * grow * (0.75f + 0.25f * left);
            float mouth = g.mouth * grow;
            Vec3 tip = g.root.add(g.heading.scale(len));
            float a = 0.85f * left * fade;
            FxGeometry.cylinder(c, cam, g.root, tip, mouth * 0.28f, mouth, GOUT_SIDES,
                WHITE_FLASH, RED, a, a * 0.55f);
            FxGeometry.cylinder(c, cam, g.root, g.root.add(g.heading.scale(len * 0.45)), mouth * 0.16f,
                mouth * 0.42f, GOUT_SIDES, WHITE_FLASH, ORANGE, a * 1.1f, a * 0.8f);
            // Seeding from the gout keeps each tongue's angle and length the same from frame to
            // frame, instead of flickering randomly.
            Random r = new Random(g.seed);
            int tongues = g.big ? 5 : GOUT_TONGUES;
            for (int i = 0; i < tongues; i++) {
                double ang = r.nextDouble() * Math.PI * 2;
                Vec3 splay = g.heading.add(aroundAim(ang).scale(0.35 + r.nextDouble() * 0.4)).normalize();
                // Applies the same floor clamp as the gout heading, so tongues do not dip into the
                // floor.
                if (splay.y < -FLOOR_RAKE) splay = new Vec3(splay.x, -FLOOR_RAKE, splay.z).normalize();
                FxGeometry.flameTongueDir(c, cam, camLeft, camUp, tip.x, tip.y, tip.z, splay,
                    len * (0.35f + 0.35f * (float) r.nextDouble()) * left, mouth * 0.55f, RED, ORANGE,
                    0.8f * left * fade, t * 0.7f + i * 2.3f + (g.seed & 7L));
            }
            // a bright shard at the root for the first few ticks
            if (g.age < 4) {
                FxGeometry.shard(c, cam, g.root, g.root.add(g.heading.scale(len * 0.35)), mouth * 0.3f,
                    WHITE_FLASH, ORANGE, 0.55f * (1f - g.age / 4f) * fade);
            }
        }

        // ---- the flame streamers ----
        for (Trail tr : trails) {
            // Falls from 1 at age 0 to 0.25 at age 3, the last age before the streamer is removed.
            float left = 1f - tr.age / (float) SWING_LIFE;
            float w = tr.reach * tr.width;
            FxGeometry.ribbon(c, cam, camLeft, camUp, tr.pts, w * 0.55f * scale, w * 0.08f * scale,
                RED, ORANGE, 0.7f * left * fade, 0.15f * left * fade);
            Vec3 head = tr.pts[tr.pts.length - 1];
            FxGeometry.flameTongueDir(c, cam, camLeft, camUp, head.x, head.y, head.z, tr.headDir,
                tr.reach * 0.7f * left * scale, w * 0.2f * scale, ORANGE, WHITE_FLASH,
                0.75f * left * fade, t * 0.8f + tr.flick);
        }

        // ---- the impact flash: an expanding fire shell, a ring and radial tongues ----
        if (flash > 0.03f) {
            float r = (float) Math.max(0.7, targetBox.getSize() * 0.62);
            // The shell and ring grow as the flash decays. The shell goes from 0.7 r at the moment
            // of impact toward 2.2 r.
            FxGeometry.sphereBand(c, cam, impactPoint, dir, r * (0.7f + 1.5f * (1f - flash)), -1.5708f, 1.5708f,
                3, 12, ORANGE, WHITE_FLASH, 0.42f * flash * fade, 0.7f * flash * fade);
            MoveFxDraw.camRing(c, cam, camLeft, camUp, impactPoint, r * (0.8f + 2.6f * (1f - flash)),
                0.2f * scale, ORANGE, 0.5f * flash * fade, 24);
            for (int i = 0; i < 7; i++) {
                // Seven tongues evenly spaced around the aim axis, tilted forward along the aim
                // and slowly rotating with time.
                Vec3 out = aroundAim(i * (Math.PI * 2 / 7) + t * 0.05).add(dir.scale(0.3)).normalize();
                FxGeometry.flameTongueDir(c, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z, out,
                    r * 1.5f * flash, 0.2f * scale, RED, WHITE_FLASH, 0.75f * flash * fade, t * 0.6f + i * 1.9f);
            }
        }
    }

    // scorch patches on the floor
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Patch p : patches) {
            scorchPatch(fog, cam, p.at, p.radius, p.seed, 0.72f * fade);
        }
    }

    // an uneven dark soot disc, fading from its centre toward a jagged edge
    private static void scorchPatch(VertexConsumer c, Vec3 cam, Vec3 at, float radius,
                                    long seed, float a) {
        // Seeding from the patch keeps the jagged outline stable across frames.
        Random r = new Random(seed);
        double[] rad = new double[PATCH_SIDES];
        // Each edge vertex lies between 0.5 and 1.35 times the radius.
        for (int i = 0; i < PATCH_SIDES; i++) rad[i] = radius * (0.5 + r.nextDouble() * 0.85);
        double y = at.y;
        for (int i = 0; i < PATCH_SIDES; i++) {
            double a0 = Math.PI * 2 / PATCH_SIDES * i;
            double a1 = Math.PI * 2 / PATCH_SIDES * (i + 1);
            // The modulo wraps the last sector back to the first vertex, which closes the ring.
            double r0 = rad[i], r1 = rad[(i + 1) % PATCH_SIDES];
            // The centre is passed twice, so each quad collapses to a triangle fan sector. It is
            // opaque at the centre and fades to a quarter of the alpha at the edge.
            FxGeometry.quadShaded(c, cam,
                at.x, y, at.z, SCORCH, a,
                at.x + Math.cos(a0) * r0, y, at.z + Math.sin(a0) * r0, SCORCH, a * 0.25f,
                at.x + Math.cos(a1) * r1, y, at.z + Math.sin(a1) * r1, SCORCH, a * 0.25f,
                at.x, y, at.z, SCORCH, a);
        }
    }

}
