/*
 * Plays a leap-and-slam effect for a user entity against a target, with all phase marks rescaled
 * from a 56-tick nominal run to the actual duration. onTick walks the phases by age: a wind-up
 * that gathers embers at the user's feet, a drop that tears rifts behind the body, one strike tick
 * that lays the crack network and slabs and hits the target, and an aftermath in which the shock
 * decays. The render passes only read what onTick leaves behind (gather, rifts, cracks, plates,
 * shock, crater), rebuilding jagged shapes from stored seeds so they hold still between frames.
 * renderCore draws the glowing layers and renderDark the dark rift cores, crack fills and slabs.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class CollisionCourseFx extends AbstractMoveFx {
    private static final int PRIMORDIAL = 0xFFFF6A12; private static final int EMBER = 0xFFFFA23C;
    private static final int SUNSET = 0xFFFFD27A; private static final int BONE = 0xFFFFF3DC;
    private static final int ROCK = 0xFF3C332B; private static final int DARK_ROCK = 0xFF16120E;
    private static final int TEAR_CORE = 0xFF0A0603; private static final int GRIT = 0xFF5A4A38;

    /**
     * Phase marks in ticks for the 56-tick nominal run; the constructor passes each through beat()
     * and then clamps them so they stay ordered.
     */
    private static final int NOMINAL = 56, LEAP_END = 14, COLLISION = 26, COLLISION_END = 36, KNIT_END = 52;
    private static final int MAX_RIFTS = 14, RIFT_POINTS = 7, CONTACT_TEARS = 9, SLABS_PER_SEAM = 3;
    private static final int CRACK_ARMS = 7, CRACK_JOINTS = 6;
    /**
     * 1.5708 is pi/2 to four places, passed to sphereBand in renderShock as the end angle of the
     * dome.
     */
    private static final float POLE = 1.5708F;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Rift endpoints are lifted above the ground, and the seed rebuilds the same jagged path on
     * every frame; born is the age it was spawned at.
     */
    private static final class Rift { Vec3 a; Vec3 b; long seed; int born; float width; }
    /**
     * A crack is a polyline of CRACK_JOINTS + 1 points, all at groundY + 0.05.
     */
    private static final class Crack { Vec3[] pts; float width; }
    /**
     * hx, hy and hz are the half sizes handed to boulder; lift and lean are the peak rise and tilt
     * reached while the slab heaves.
     */
    private static final class Plate { Vec3 at; float hx, hy, hz, lift, lean; double yaw; long seed; int born; }

    private final Entity user;
    private final List<Rift> rifts = new ArrayList<>();
    private final List<Crack> cracks = new ArrayList<>();
    private final List<Plate> plates = new ArrayList<>();

    /**
     * Fixed at construction from the bottom of the target box; crack heights, the crater and the
     * lift() floor all use it.
     */
    private final double groundY;
    private final int leapEnd, collisionTick, collisionEnd, knitEnd;
    /**
     * gather grows through the leap and hides the wind-up once struck; shock is set to 1 on the
     * strike tick and decays after it.
     */
    private float gather, shock;
    private boolean struck, dropped;
    /**
     * Both stay null until the strike tick, which is why renderShock checks crater before drawing.
     */
    private Vec3 crater, hitAt;

    CollisionCourseFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.groundY = targetBox.minY;
        this.leapEnd = beat(LEAP_END);
        // The Math.max clamps keep a gap between phases when the duration is short: at duration
        // 20, beat gives 5, 9, 13 and 19, which become leapEnd 5, collisionTick 9, collisionEnd 15
        // and knitEnd 23.
        this.collisionTick = Math.max(leapEnd + 4, beat(COLLISION));
        this.collisionEnd = Math.max(collisionTick + 6, beat(COLLISION_END));
        this.knitEnd = Math.max(collisionEnd + 8, beat(KNIT_END));
    }

    /**
     * Rescales a nominal tick to the real duration and never returns less than 1, so age / leapEnd
     * cannot divide by zero; at duration 28, beat(14) = 7.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }
    /**
     * Uses the user's drawn box while the user exists, otherwise a 1.2-wide box around source
     * reaching 1.2 below it and 0.4 above.
     */
    private AABB body() { return user != null && !user.isRemoved()
            ? drawnBox(user) : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6)); }
    private double userGroundY() { return user != null && !user.isRemoved() ? drawnBox(user).minY : groundY; }
    /**
     * A uniform random point inside the box, used as an origin for the embers streaming off the
     * body.
     */
    private Vec3 bodyPoint(AABB box) {
        return new Vec3(box.minX + rnd.nextDouble() * box.getXsize(),
                box.minY + rnd.nextDouble() * box.getYsize(),
                box.minZ + rnd.nextDouble() * box.getZsize());
    }
    /** Width the strike covers: the target's box size, but never below 1.2. */
    private double reach() { return Math.max(1.2, targetBox.getSize()); }

    /**
     * Anchors each rift behind the body along -dir at 0.5 to 1.4 box sizes, shifts it sideways,
     * then sets its endpoints half a span either way along a random axis biased slightly upward.
     * With box size 0.8, span is max(1.6, 1.2) = 1.6.
     */
    private void spawnRift(AABB box, Vec3 center) {
        if (rifts.size() >= MAX_RIFTS) return;
        Vec3 back = dir.scale(-1.0);
        double span = Math.max(1.6, box.getSize() * 1.5);
        Vec3 anchor = center.add(back.scale(box.getSize() * (0.5 + rnd.nextDouble() * 0.9)))
                .add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(box.getSize() * 0.6));
        Vec3 axis = aroundAim(rnd.nextDouble() * Math.PI * 2).add(0, rnd.nextDouble() - 0.2, 0).normalize();
        Rift r = new Rift();
        r.a = lift(anchor.subtract(axis.scale(span * 0.5)));
        r.b = lift(anchor.add(axis.scale(span * 0.5)));
        r.seed = rnd.nextLong();
        r.born = age;
        r.width = (float) (0.18 + rnd.nextDouble() * 0.22);
        rifts.add(r);
    }

    /**
     * Keeps a point at least 0.45 above groundY so that rift geometry never sinks into the ground.
     */
    private Vec3 lift(Vec3 at) {
        double floor = groundY + 0.45;
        return at.y < floor ? new Vec3(at.x, floor, at.z) : at;
    }

    /**
     * Rebuilds the rift from its seed on each call, so the random offsets repeat every frame. The
     * sin envelope is zero at both ends and peaks in the middle, and it scales with open so a
     * closing rift straightens: at width 0.3 and open 1 the middle point moves up to +/-0.48 on
     * each axis.
     */
    private Vec3[] riftPath(Rift r, float open) {
        Random seeded = new Random(r.seed);
        Vec3 axis = r.b.subtract(r.a);
        Vec3 side = axis.cross(UP);
        // side is perpendicular to the rift and to UP; if the axis is nearly vertical the cross
        // product vanishes, so X is used instead to avoid normalizing a zero vector.
        side = side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(axis).normalize();
        Vec3[] pts = new Vec3[RIFT_POINTS];
        for (int i = 0; i < RIFT_POINTS; i++) {
            float k = i / (float) (RIFT_POINTS - 1);
            double jag = Math.sin(k * Math.PI) * r.width * 3.2 * open;
            pts[i] = lift(r.a.lerp(r.b, k)
                    .add(side.scale((seeded.nextDouble() - 0.5) * jag))
                    .add(up.scale((seeded.nextDouble() - 0.5) * jag)));
        }
        return pts;
    }

    /**
     * Holds at 1 through collisionEnd, then falls linearly to 0 at knitEnd: with collisionEnd 36
     * and knitEnd 52, t = 44 gives 0.5.
     */
    private float openness(float t) {
        if (t <= collisionEnd) return 1.0F;
        return Math.max(0.0F, 1.0F - (t - collisionEnd) / (float) Math.max(1, knitEnd - collisionEnd));
    }

    /** Lay the fracture network: arms off the crater, each with a branch, plus heaved slabs. */
    private void buildCracks() {
        // Seeded once from rnd, so each effect gets a different network, while the points are
        // stored and never re-rolled while drawing.
        Random seeded = new Random(rnd.nextLong());
        double reach = Math.max(4.0, reach() * 2.6);
        for (int arm = 0; arm < CRACK_ARMS; arm++) {
            // Seven arms spaced 2*pi/7 apart, about 0.898 rad, each shifted by up to +/-0.25 rad.
            double a = arm * (Math.PI * 2 / CRACK_ARMS) + (seeded.nextDouble() - 0.5) * 0.5;
            Crack main = seam(crater, a, reach * (0.7 + seeded.nextDouble() * 0.5), seeded, 0.22F);
            cracks.add(main);
            // Only the main arms get slabs; the branches added below get none.
            heave(main, seeded);
            // Branches fork from joint 2 or 3, turn 0.9 rad to one side, and are shorter and
            // narrower than the arm.
            Vec3 fork = main.pts[2 + seeded.nextInt(2)];
            cracks.add(seam(fork, a + (seeded.nextBoolean() ? 0.9 : -0.9), reach * (0.3 + seeded.nextDouble() * 0.25), seeded, 0.13F));
        }
    }

    /** Slabs lifted along a seam, split out to either flank. */
    private void heave(Crack c, Random seeded) {
        for (int i = 0; i < SLABS_PER_SEAM; i++) {
            // With 7 points the stride is (7 - 1) / 3 = 2, so slabs sit at joints 1, 3 and 5; the
            // clamps keep j - 1 and j + 1 inside the array.
            int j = 1 + i * ((c.pts.length - 1) / SLABS_PER_SEAM);
            Vec3 at = c.pts[Math.min(j, c.pts.length - 2)];
            Vec3 run = c.pts[Math.min(j + 1, c.pts.length - 1)].subtract(c.pts[Math.max(0, j - 1)]);
            double bearing = Math.atan2(run.z, run.x);
            // Horizontal unit vector perpendicular to the local run of the seam, so each pair of
            // slabs straddles the crack.
            Vec3 side = new Vec3(-Math.sin(bearing), 0, Math.cos(bearing));
            for (int s = -1; s <= 1; s += 2) {
                Plate p = new Plate();
                p.hx = (float) (1.0 + seeded.nextDouble() * 0.6);
                p.hy = (float) (0.10 + seeded.nextDouble() * 0.06);
                p.hz = (float) (0.7 + seeded.nextDouble() * 0.4);
                // Offset by the slab's own half depth plus 0.12, so the slab's near edge lies 0.12
                // from the seam.
                p.at = at.add(side.scale(s * (p.hz + 0.12)));
                p.yaw = bearing + s * 0.10;
                p.lift = (float) (0.15 + seeded.nextDouble() * 0.2);
                p.lean = (float) (s * (0.22 + seeded.nextDouble() * 0.16));
                p.seed = seeded.nextLong();
                p.born = age;
                plates.add(p);
            }
        }
    }

    /**
     * A random walk from the start point: each of the 6 steps is reach / 6 long and turns by up to
     * +/-0.375 rad, and every point sits just above groundY.
     */
    private Crack seam(Vec3 from, double angle, double reach, Random seeded, float width) {
        Vec3[] pts = new Vec3[CRACK_JOINTS + 1];
        double step = reach / CRACK_JOINTS;
        double ang = angle;
        double x = from.x, z = from.z;
        pts[0] = new Vec3(x, groundY + 0.05, z);
        for (int i = 1; i <= CRACK_JOINTS; i++) {
            ang += (seeded.nextDouble() - 0.5) * 0.75;
            x += Math.cos(ang) * step;
            z += Math.sin(ang) * step;
            pts[i] = new Vec3(x, groundY + 0.05, z);
        }
        Crack c = new Crack();
        c.pts = pts;
        c.width = width;
        return c;
    }

    /** The network blooms outward from the centre once struck. */
    private float crackReveal(float t) {
        if (!struck) return 0.0F;
        return Math.min(1.0F, (t - collisionTick) / (float) Math.max(1, collisionEnd - collisionTick));
    }

    @Override protected void onTick() {
        AABB box = body();
        Vec3 center = box.getCenter();
        // Uses the higher of the user's ground level and the box bottom, so effects sit at the
        // feet even when the box is raised.
        Vec3 feet = new Vec3(center.x, Math.max(userGroundY(), box.minY), center.z);

        if (age <= leapEnd) {
            // f runs from 0 to 1 across the leap and scales the self-gather, the trauma and the
            // dust opacity.
            float f = age / (float) leapEnd;
            // Rising 0.11 per tick, gather reaches 1 after 10 ticks, or sooner if the drop phase
            // sets it.
            gather = Math.min(1.0F, gather + 0.11F);
            gatherSelf(0.45F + 0.55F * f);
            traumaNear(0.05F * f, 30.0);
            // The launch sounds fire once, on the first tick of the leap.
            if (age == 1) {
                sound(feet, SoundEvents.BREEZE_JUMP, 1.0F, 0.55F);
                sound(feet, SoundEvents.RAVAGER_ROAR, 0.85F, 0.55F);
                sound(feet, SoundEvents.FIRECHARGE_USE, 0.7F, 0.60F);
            }
            // Embers rising in a ring around the feet.
            for (int i = 0; i < 4; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = MoveFxDraw.onFlatRing(feet, (float) (reach() * (0.6 + rnd.nextDouble() * 0.8)), a).add(0, 0.06, 0);
                mote(at, new Vec3(0, 0.16 + rnd.nextDouble() * 0.14, 0).add(jitter(0.03)),
                        14 + rnd.nextInt(8), (0.080F + rnd.nextFloat() * 0.05F) * scale,
                        rnd.nextInt(3) == 0 ? BONE : EMBER, PRIMORDIAL, -0.004F, 0.96F);
            }
            // Dust and a lava pop every third tick, scattered within reach() * 0.8 of the feet.
            if (age % 3 == 0) {
                puff(feet.add(jitter(reach() * 0.8)).add(0, 0.05, 0), new Vec3(0, 0.04, 0).add(jitter(0.02)),
                        24 + rnd.nextInt(10), 0.30F, 0.045F, GRIT, 0.22F * f);
                sound(feet, SoundEvents.LAVA_POP, 0.45F, 0.55F + rnd.nextFloat() * 0.25F);
            }
            return;
        }

        if (age < collisionTick) {
            // The drop: rifts tear open behind the body while embers stream back off it.
            gather = 1.0F;
            // The dropped latch makes the thrust and swoop sounds fire once, on the first drop
            // tick.
            if (!dropped) {
                dropped = true;
                thrustSelf(0.0F);
                sound(center, SoundEvents.PHANTOM_SWOOP, 1.0F, 0.55F);
                sound(center, SoundEvents.BREEZE_SHOOT, 0.9F, 0.5F);
            }
            // One new rift every other tick until MAX_RIFTS exist.
            if (age % 2 == 0) spawnRift(box, center);
            if (age % 3 == 0) {
                sound(center, SoundEvents.TUFF_BREAK, 0.7F, 0.45F + rnd.nextFloat() * 0.2F);
            }
            Vec3 back = dir.scale(-1.0);
            for (int i = 0; i < 5; i++) {
                mote(bodyPoint(box), back.scale(0.10 + rnd.nextDouble() * 0.14).add(jitter(0.05)),
                        10 + rnd.nextInt(8), (0.070F + rnd.nextFloat() * 0.05F) * scale,
                        rnd.nextBoolean() ? SUNSET : PRIMORDIAL, EMBER, 0.004F, 0.95F);
            }
            traumaNear(0.08F, 30.0);
            return;
        }

        // The struck flag keeps the strike from running twice.
        if (age == collisionTick && !struck) {
            struck = true;
            shock = 1.0F;
            // The crater sits on groundY under the impact point; buildCracks runs after this
            // because every arm starts at the crater.
            crater = new Vec3(impactPoint.x, groundY, impactPoint.z);
            hitAt = impactPoint;
            buildCracks();
            strikeTarget(1.6F, React.KNOCKDOWN);
            stompSelf(0.0F);
            traumaNear(0.85F, 44.0);
            sound(crater, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.42F);
            sound(crater, SoundEvents.ANVIL_LAND, 1.0F, 0.5F);
            sound(crater, SoundEvents.STONE_BREAK, 1.0F, 0.32F);
            sound(crater, SoundEvents.RAVAGER_ROAR, 0.9F, 0.45F);
            // Embers bursting out from the impact point.
            for (int i = 0; i < 34; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(impactPoint, out.scale(0.28 + rnd.nextDouble() * 0.5).add(0, 0.18 + rnd.nextDouble() * 0.2, 0),
                        20 + rnd.nextInt(16), (0.10F + rnd.nextFloat() * 0.08F) * scale,
                        rnd.nextInt(3) == 0 ? BONE : EMBER, PRIMORDIAL, 0.032F, 0.965F);
            }
            // Dust rolling outward in a ring around the crater.
            for (int i = 0; i < 14; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                puff(MoveFxDraw.onFlatRing(crater, (float) (reach() * (0.8 + rnd.nextDouble())), a).add(0, 0.10, 0),
                        new Vec3(Math.cos(a) * 0.07, 0.05, Math.sin(a) * 0.07),
                        32 + rnd.nextInt(16), 0.55F, 0.080F, GRIT, 0.42F);
            }
            // Returning here leaves the decay branch for the next tick, so shock is drawn at full
            // strength for the strike tick.
            return;
        }

        if (struck) {
            // At 0.87 per tick, shock falls below renderShock's 0.03 cutoff after 26 ticks, since
            // 0.87^26 is about 0.027.
            shock *= 0.87F;
            // Embers working up out of a random seam.
            if (!cracks.isEmpty()) {
                // Three embers rise per tick from random joints of one randomly chosen crack.
                Crack c = cracks.get(rnd.nextInt(cracks.size()));
                for (int i = 0; i < 3; i++) {
                    Vec3 at = c.pts[rnd.nextInt(c.pts.length)];
                    mote(at.add(jitter(0.12)).add(0, 0.08, 0),
                            new Vec3(0, 0.05 + rnd.nextDouble() * 0.06, 0).add(jitter(0.02)),
                            22 + rnd.nextInt(14), (0.060F + rnd.nextFloat() * 0.05F) * scale,
                            EMBER, PRIMORDIAL, -0.0035F, 0.97F);
                }
            }
            // Runs once, when the crack network finishes growing.
            if (age == collisionEnd) {
                // The network has finished growing; the rock settles.
                sound(crater, SoundEvents.STONE_FALL, 0.8F, 0.5F);
                sound(crater, SoundEvents.FIRE_EXTINGUISH, 0.5F, 0.55F);
            }
            if (age > collisionEnd && age % 6 == 0) {
                sound(crater, SoundEvents.GRAVEL_BREAK, 0.4F, 0.5F + rnd.nextFloat() * 0.2F);
            }
        }
    }

    /**
     * Layers are drawn in this order: wind-up, rift glow, crack light, then impact shock.
     */
    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderGather(buffer, cam, camLeft, camUp, t);
        renderRiftLips(buffer, cam, camLeft, camUp, t);
        renderCrackLight(buffer, cam, camLeft, camUp, t);
        renderShock(buffer, cam, camLeft, camUp, t);
    }

    /** The wind-up under the user: a glowing disc, inward-pulsing rings and climbing shards. */
    private void renderGather(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Hidden while the gather is faint and from the strike on, so the wind-up never overlaps
        // the impact.
        if (gather <= 0.03F || struck) return;
        AABB box = body();
        double plane = Math.max(userGroundY(), box.minY);
        Vec3 feet = new Vec3(box.getCenter().x, plane, box.getCenter().z);
        Vec3 floor = new Vec3(feet.x, plane + 0.06, feet.z);
        // r is the strike width, at least 1.2, and sizes the disc, rings and shard orbit.
        float r = (float) reach();

        // The disc grows with the gather; the rings contract as they pulse.
        FxGeometry.disc(buffer, cam, floor, UP, r * 1.35F * gather, 20, SUNSET, PRIMORDIAL,
                0.30F * gather * fade, 0.020F * gather * fade);
        for (int i = 0; i < 2; i++) {
            // Each pulse phase wraps about every 11 ticks; the two rings are half a cycle apart
            // and shrink from 2.1r toward 0.6r while their alpha rises with the pulse.
            float pulse = ((t * 0.09F) + i * 0.5F) % 1.0F;
            FxGeometry.ring(buffer, cam, floor.x, floor.y, floor.z, r * (2.1F - pulse * 1.5F),
                    0.22F * scale, EMBER, 0.45F * gather * pulse * fade, 28);
        }

        // Shards spiralling inward and climbing around the user.
        int shards = 7;
        for (int i = 0; i < shards; i++) {
            // Shards turn with time; as climb goes from 0 to 1 each base moves from 1.25r in to
            // 0.5r, the tip rises, and the shard thins and fades.
            double a = t * 0.11 + i * (Math.PI * 2.0 / shards);
            float climb = ((t * 0.07F) + i / (float) shards) % 1.0F;
            Vec3 base = MoveFxDraw.onFlatRing(floor, r * (1.25F - climb * 0.75F), a);
            Vec3 tip = base.add(0, 0.5 + climb * Math.max(0.9, box.getYsize() * 0.9), 0);
            FxGeometry.shard(buffer, cam, base, tip, 0.10F * scale * (1.0F - climb * 0.5F),
                    PRIMORDIAL, BONE, 0.55F * gather * (1.0F - climb) * fade);
        }
    }

    private void renderRiftLips(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Once openness drops to 0.02 or below, no rift glow is drawn.
        float open = openness(t);
        if (open <= 0.02F) return;
        for (Rift r : rifts) {
            // A rift grows in over the 3 ticks after it spawns; a non-positive value means its
            // spawn tick has not yet been reached at this render time.
            float born = Math.min(1.0F, (t - r.born) / 3.0F);
            if (born <= 0.0F) continue;
            Vec3[] pts = riftPath(r, open);
            float w = r.width * open * born;
            // A wide glow along the rift, then a bright core inside it.
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 2.4F, w * 0.5F,
                    PRIMORDIAL, EMBER, 0.26F * open * fade, 0.050F * open * fade);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.7F, w * 0.14F,
                    BONE, SUNSET, 0.75F * open * born * fade, 0.18F * open * fade);
        }
    }

    /** Glowing seams growing outward from the crater, with flames licking up from them. */
    private void renderCrackLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float reveal = crackReveal(t);
        if (reveal <= 0.0F) return;
        float pulse = 0.72F + 0.28F * (float) Math.sin(t * 0.30);
        for (Crack c : cracks) {
            // Segments revealed so far: reveal 0.5 on a 7-point crack gives round(3) = 3. At least
            // one is drawn, and shown never exceeds length - 1, so pts[i + 1] stays in bounds.
            int shown = Math.max(1, Math.round(reveal * (c.pts.length - 1)));
            for (int i = 0; i < shown; i++) {
                // k falls from 1 at the crater end, so outer segments are thinner and dimmer, and
                // the first two are drawn in the bone colour.
                float k = 1.0F - i / (float) (c.pts.length - 1);
                FxGeometry.segment(buffer, cam, camLeft, camUp, c.pts[i], c.pts[i + 1],
                        c.width * scale * (0.45F + k * 0.55F),
                        i < 2 ? BONE : PRIMORDIAL, 0.62F * k * pulse * fade);
            }
        }
        // Flame tongues flickering from random seam points
        if (reveal > 0.2F && t < knitEnd) {
            // Seeded from the whole tick, so the flame spots hold still within a tick and move at
            // the next one; cracks is not empty here because reveal > 0 means the strike ran.
            Random seeded = new Random(9001L + (long) t);
            for (int i = 0; i < 2; i++) {
                Crack c = cracks.get(seeded.nextInt(cracks.size()));
                Vec3 at = c.pts[seeded.nextInt(c.pts.length)];
                FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y + 0.02, at.z, UP,
                        (float) (0.40 + seeded.nextDouble() * 0.40), 0.09F * scale, PRIMORDIAL, SUNSET,
                        0.50F * pulse * fade, t * 0.35F + i);
            }
        }
    }

    /** The impact: full brightness first, then dimmer and wider as the shock decays. */
    private void renderShock(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (shock <= 0.03F || crater == null) return;
        float f = shock;
        // spread rises from 0 to 1 as shock decays, widening the disc, ring and dome while their
        // alpha falls.
        float spread = 1.0F - f;
        float r = (float) reach();
        // Falls back to the live impact point if hitAt was never set.
        Vec3 hit = hitAt != null ? hitAt : impactPoint;

        // Flash disc, expanding ring and a rising dome over the crater.
        FxGeometry.disc(buffer, cam, crater.add(0, 0.07, 0), UP, r * (1.0F + spread * 3.6F), 26,
                BONE, PRIMORDIAL, 0.55F * f * fade, 0.040F * f * fade);
        FxGeometry.ring(buffer, cam, crater.x, crater.y + 0.08, crater.z, r * (1.2F + spread * 5.0F),
                0.60F * scale, EMBER, 0.60F * f * fade, 40);
        FxGeometry.sphereBand(buffer, cam, crater.add(0, 0.02, 0), UP, r * (1.0F + spread * 4.0F),
                0.0F, POLE, 3, 16, PRIMORDIAL, BONE, 0.40F * f * fade, 0.10F * f * fade);

        // Jagged tears fanning out from the hit point.
        renderContactTears(buffer, cam, camLeft, camUp, hit, f, spread);

        // Spark burst at the hit point.
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, hit.x, hit.y, hit.z,
                0.28F, 0.09F, 8, EMBER, BONE, 0.28F * f * fade, t * 0.18F);
    }

    /** Jagged ribbons spaced evenly around the hit point, arching upward as they spread. */
    private void renderContactTears(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            Vec3 hit, float f, float spread) {
        // A fixed seed gives every tear the same jagged offsets on every frame.
        Random seeded = new Random(7717L);
        float r = (float) reach();
        for (int i = 0; i < CONTACT_TEARS; i++) {
            // Nine tears 40 degrees apart, turned 0.31 rad off the X axis.
            double a = (Math.PI * 2 / CONTACT_TEARS) * i + 0.31;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            double run = r * (0.9 + spread * 2.4);
            // rise is applied as rise * k * k, so each tear leaves the hit point flat and curves
            // upward toward its end.
            double rise = r * (0.45 + spread * 0.9);
            Vec3[] pts = new Vec3[RIFT_POINTS];
            for (int j = 0; j < RIFT_POINTS; j++) {
                float k = j / (float) (RIFT_POINTS - 1);
                double jag = Math.sin(k * Math.PI) * r * 0.40;
                pts[j] = hit.add(out.scale(run * k))
                        .add(0, rise * k * k, 0)
                        .add(out.scale((seeded.nextDouble() - 0.5) * jag))
                        .add(0, (seeded.nextDouble() - 0.5) * jag * 0.7, 0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.55F * f * scale, 0.05F,
                    PRIMORDIAL, EMBER, 0.50F * f * fade, 0.040F * f * fade);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.18F * f * scale, 0.02F,
                    BONE, SUNSET, 0.85F * f * fade, 0.080F * f * fade);
        }
    }

    // ---- dark pass: the rock, the rift, the wound ------------------------------------------------

    @Override protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Skips the whole dark pass once the effect has nearly faded out.
        if (fade <= 0.03F) return;
        // Dark cores of the rifts.
        float open = openness(t);
        if (open > 0.02F) {
            for (Rift r : rifts) {
                float born = Math.min(1.0F, (t - r.born) / 3.0F);
                if (born <= 0.0F) continue;
                Vec3[] pts = riftPath(r, open);
                float w = r.width * open * born;
                FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, w * 1.7F, w * 0.3F,
                        TEAR_CORE, DARK_ROCK, 0.92F * born * fade, 0.25F * fade);
            }
        }
        float reveal = crackReveal(t);
        if (reveal > 0.0F) {
            // Dark fill beneath the glowing seams.
            for (Crack c : cracks) {
                // Uses the same segment count as the glowing seams, so the dark fill stays under
                // the light, but wider.
                int shown = Math.max(1, Math.round(reveal * (c.pts.length - 1)));
                for (int i = 0; i < shown; i++) {
                    float k = 1.0F - i / (float) (c.pts.length - 1);
                    FxGeometry.segment(fog, cam, camLeft, camUp, c.pts[i], c.pts[i + 1],
                            c.width * scale * (1.6F + k * 1.4F), TEAR_CORE, 0.85F * fade);
                }
            }
        }
        // Heaved slabs: rise and tilt, then sink back into the ground.
        for (Plate p : plates) {
            // life is the slab's age as a fraction of PLATE_LIFE; slabs outside 0 to 1 are not
            // drawn.
            float life = (t - p.born) / PLATE_LIFE;
            if (life < 0.0F || life >= 1.0F) continue;
            // rise climbs linearly to 1 over the first 0.1923077 of life, about 5 of 26 ticks,
            // then falls back linearly to 0 at life 1; at life 0.5 it is about 0.62.
            float rise = life < 0.1923077F ? life / 0.1923077F : Math.max(0.0F, 1.0F - (life - 0.1923077F) / 0.8076923F);
            // Over the last 15 percent of life, sink ramps from 0 to 1.
            float sink = life > 0.85F ? (life - 0.85F) / 0.15F : 0.0F;
            // Resting height is hy plus lift * rise, scaled down by sink, until at sink 1 the
            // slab's centre sits hy below its anchor.
            Vec3 at = p.at.add(0, (p.hy + p.lift * rise) * (1.0F - sink) - p.hy * sink, 0);
            FxGeometry.boulder(fog, cam, at, p.hx, p.hy, p.hz, 0.10F, p.seed, p.yaw + p.lean * rise,
                    ROCK, DARK_ROCK, 0.92F * fade);
        }
    }

    /**
     * PLATE_LIFE is the slab lifetime in render ticks measured from born.
     */
    private static final float PLATE_RISE = 5.0F, PLATE_LIFE = 26.0F;
}
