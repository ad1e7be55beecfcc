package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.PokemonRig;
import com.telvivel.mod.rig.RigPose;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Triple Kick: the user plants a foot and scribes a ring with three notches on the ground,
 * then lands three kicks on the target, each harder than the last. Every landed kick lights
 * a notch, flashes a pulse through the ring and leaves an impact mark on the target; from
 * the second kick on, clods of turf are torn out of the ring. The last kick knocks the
 * target down.
 */
final class TripleKickFx extends AbstractMoveFx {

    private static final int ORANGE = 0xFFFF9A3C;
    private static final int WHITE = 0xFFFFF3DE;
    private static final int EMBER = 0xFFE0601A;
    private static final int DUST = 0xFF5A4E44;
    private static final int TURF = 0xFF4A3A26;
    private static final int TURF_DARK = 0xFF231A10;

    private static final int NOMINAL = 50;
    private static final int PLANT_END = 9;
    private static final float[] KICK_AT = {0.46f, 0.53f, 0.60f};
    private static final int[] KICK_SIDE = {1, -1, 1};
    private static final double[] KICK_HEIGHT = {-0.30, -0.02, 0.26};
    private static final int THRUST_LAG = 4;
    private static final int KICKS = 3;
    private static final int RING_POINTS = 24;
    private static final int NOTCHES = 3;
    private static final int CRACK_SIDES = 18;
    private static final int CRACK_LIFE = 8;
    private static final long LEG_MS = 210;
    private static final int CLODS = 9;
    private static final int CLOD_LIFE = 34;
    private static final double CLOD_GRAVITY = 0.03;
    private static final double CLOD_DRAG = 0.955;

    /** A landed kick: where on the target it struck and which way the mark faces. */
    private static final class Hit {
        int born;
        int index;
        Vec3 offset;
        Vec3 normal;
    }

    /** A clod of turf torn out of the ring. */
    private static final class Clod {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        double yaw;
        double spin;
        float hx;
        float hy;
        float hz;
        long seed;
        int born;
        /** Ground height under the clod, read once when it starts falling. NaN means not yet read. */
        double floor = Double.NaN;
    }

    private final Entity user;

    private final List<Hit> hits = new ArrayList<>();
    private final List<Clod> clods = new ArrayList<>();
    private final int plantEnd;
    private final int[] kickTick = new int[KICKS];
    private final boolean[] lit = new boolean[KICKS];

    /** Centre of the ground ring scribed under the planted foot. */
    private Vec3 counterAt;
    private Vec3[] ringPts;
    private Vec3[] notchIn;
    private Vec3[] notchOut;
    private float counter;
    private float ringFlash;
    private boolean driving;
    private boolean thrown;
    private int landed;

    TripleKickFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int ticks) {
        super(source, target, targetFallback, scale, ticks);
        this.user = user;
        // The floor keeps the plant phase at least THRUST_LAG ticks long, so the lunge at
        // kickTick[0] - THRUST_LAG can never start before the ring is scribed (age 0 to plantEnd).
        this.plantEnd = Math.max(THRUST_LAG - 1, beat(PLANT_END));
        for (int i = 0; i < KICKS; i++) {
            // Each kick lands at least two ticks after the plant and one tick after the one before
            // it, so on short durations the three kicks stay distinct and in order. With duration
            // 50, plantEnd is 9 and the kicks land at 23, 27 and 30.
            kickTick[i] = Math.max(plantEnd + 2 + i, Math.round(KICK_AT[i] * duration));
        }
        contactMove();
    }

    private int beat(int nominal) {
        // Rescales a tick count written for a 50-tick move to this move's duration, never below 1.
        // With duration 100, beat(9) gives 18; with duration 10, it gives 2.
        return Math.max(1, Math.round(nominal * (float) duration / (float) NOMINAL));
    }

    /** The user's drawn box, or a box around the source when the user is gone. */
    private AABB body() {
        if (user == null || user.isRemoved()) {
            return new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
        }
        return drawnBox(user);
    }

    /** The largest extent of the user's box, posed if available. */
    private double userReach() {
        AABB b = posedUserBox();
        if (b == null) {
            b = body();
        }
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    private double counterRadius() {
        return userReach() * 0.62;
    }

    /** A foot position: the live rig foot when available, else estimated from the box. */
    private Vec3 foot(int sign) {
        Vec3 live = liveFoot(sign);
        if (live != null) {
            return live;
        }
        AABB box = body();
        Vec3 beside = aroundAim(0.0).scale(sign * box.getXsize() * 0.30);
        return new Vec3(box.getCenter().x, box.minY + 0.06, box.getCenter().z).add(beside);
    }

    /** The contact point on the target at the given fraction of its height, clamped to its box. */
    private Vec3 contact(Vec3 boot, double height) {
        AABB b = targetBox.inflate(0.06);
        Vec3 want = new Vec3(boot.x, targetCenter.y + targetBox.getYsize() * height, boot.z);
        Vec3 near = new Vec3(Mth.clamp(want.x, b.minX, b.maxX),
                Mth.clamp(want.y, b.minY, b.maxY), Mth.clamp(want.z, b.minZ, b.maxZ));
        // Too far from the box to be on it: use the impact point instead.
        if (near.distanceTo(want) > 1.8 * scale) {
            return new Vec3(impactPoint.x, near.y, impactPoint.z);
        }
        if (!b.contains(want)) {
            return near;
        }
        // Inside the box: move back along the attack direction to the box surface.
        return b.clip(want.subtract(dir.scale(b.getSize() + 1.0)), want).orElse(near);
    }

    @Override
    protected void onTick() {
        AABB box = body();

        if (age <= plantEnd) {
            plant(box);
        } else if (age < kickTick[0]) {
            drive(box);
        }

        // The lunge starts a few ticks before the first kick.
        if (!thrown && age >= kickTick[0] - THRUST_LAG) {
            thrown = true;
            thrustSelf(0f);
        }

        // At most one kick lands per tick, so a kick whose tick has already passed lands on a
        // later tick rather than being skipped. landed only grows, and it is never more than
        // KICKS.
        if (landed < KICKS && age >= kickTick[landed]) {
            kick(landed);
            landed++;
        }

        advanceClods();
        counter = Math.min(1f, counter + 0.14f);
        ringFlash *= 0.84f;

        // After the first kick, embers keep drifting from the latest contact point.
        if (landed > 0 && age % 3 == 0) {
            // The list cannot be empty here, because each landed kick adds exactly one Hit before
            // landed is incremented.
            Hit h = hits.get(hits.size() - 1);
            Vec3 at = targetCenter.add(h.offset).add(jitter(0.18));
            mote(at, new Vec3(0, 0.03, 0).add(jitter(0.012)), 14,
                    0.045f * scale, ORANGE, EMBER, -0.002f, 0.96f);
        }
    }

    private void plant(AABB box) {
        gatherSelf(0.6f);
        // Scribing runs only once. The ring stays where the foot was first planted even if the
        // user moves later, and counterAt is not null after the first plant tick.
        if (counterAt == null) {
            scribe(box);
        }

        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            double r = counterRadius() * (0.5 + rnd.nextDouble() * 0.5);
            Vec3 at = groundAt(counterAt.x + Math.cos(a) * r, counterAt.z + Math.sin(a) * r);
            puff(at.add(0, 0.06, 0), new Vec3(0, 0.025, 0).add(jitter(0.015)),
                    14 + rnd.nextInt(6), 0.17f, 0.024f, DUST, 0.20f, 0.0016f, 0.94f);
            mote(at.add(0, 0.10, 0).add(jitter(0.10)), new Vec3(0, 0.04, 0),
                    9, 0.045f * scale, ORANGE, WHITE, -0.002f, 0.94f);
        }
    }

    /** Lays out the ground ring and its three notches under the planted foot. */
    private void scribe(AABB box) {
        Vec3 boot = foot(-KICK_SIDE[0]); // the planted foot, opposite the first kicking one
        counterAt = groundAt(boot.x, boot.z);
        double r = counterRadius();

        // The ring has one extra point that repeats the first point at angle 2π, so the ring and
        // the pulse close without wrap-around indexing.
        ringPts = new Vec3[RING_POINTS + 1];
        for (int i = 0; i <= RING_POINTS; i++) {
            double a = i * (Math.PI * 2.0 / RING_POINTS);
            ringPts[i] = groundAt(counterAt.x + Math.cos(a) * r, counterAt.z + Math.sin(a) * r)
                    .add(0, 0.04, 0);
        }

        // Three notches: one facing the target, the others 120 degrees apart from it.
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A vertical or zero attack direction has no heading on the ground, so +X stands in for it
        // and atan2 always gets a defined angle.
        Vec3 face = flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        double base = Math.atan2(face.z, face.x);
        notchIn = new Vec3[NOTCHES];
        notchOut = new Vec3[NOTCHES];
        for (int i = 0; i < NOTCHES; i++) {
            // With i - 1 running over -1, 0 and 1, notch 1 faces the target and notches 0 and 2
            // sit 120 degrees to either side. Each notch spans from 0.80 to 1.22 of the ring
            // radius.
            double a = base + (i - 1) * (Math.PI * 2.0 / 3.0);
            notchIn[i] = groundAt(counterAt.x + Math.cos(a) * r * 0.80, counterAt.z + Math.sin(a) * r * 0.80)
                    .add(0, 0.05, 0);
            notchOut[i] = groundAt(counterAt.x + Math.cos(a) * r * 1.22, counterAt.z + Math.sin(a) * r * 1.22)
                    .add(0, 0.05, 0);
        }

        sound(box.getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.5f, 1.30f);
        sound(counterAt, SoundEvents.GRAVEL_STEP, 0.8f, 0.6f);
        sound(counterAt, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.4f, 1.55f);
    }

    private void drive(AABB box) {
        if (!driving) {
            driving = true;
            sound(box.getCenter(), SoundEvents.PHANTOM_SWOOP, 0.65f, 1.65f);
            sound(box.getCenter(), SoundEvents.BREEZE_JUMP, 0.45f, 1.50f);
        }
        // Motes rising off both feet.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 boot = foot(s);
            mote(boot.add(jitter(0.14 * scale)),
                    new Vec3(0, 0.03, 0).add(jitter(0.02)), 7, 0.045f * scale, WHITE, ORANGE, 0f, 0.94f);
        }
    }

    private void kick(int i) {
        // step runs 0, 0.5 and 1 across the three kicks. It drives the rising volume, shake,
        // strike force, spark count and mark size.
        float step = (float) i / (KICKS - 1);
        Vec3 boot = foot(KICK_SIDE[i]);
        Vec3 at = contact(boot, KICK_HEIGHT[i]);
        Vec3 out = at.subtract(targetCenter);
        // Falls back to facing back along the attack direction when the contact point sits at the
        // target's centre, since a zero vector cannot be normalized.
        Vec3 n = out.lengthSqr() < 1e-6 ? dir.scale(-1) : out.normalize();

        Hit h = new Hit();
        h.born = age;
        h.index = i;
        h.offset = at.subtract(targetCenter);
        h.normal = n;
        hits.add(h);
        lit[i] = true;
        ringFlash = 1f;

        boolean last = i == KICKS - 1;
        sound(at, last ? SoundEvents.PLAYER_ATTACK_STRONG : SoundEvents.PLAYER_ATTACK_CRIT,
                0.65f + step * 0.30f, 1.35f - step * 0.35f);
        sound(at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, 1.55f - step * 0.25f);
        if (last) {
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 1.05f);
            sound(at, SoundEvents.ANVIL_LAND, 0.4f, 1.25f);
        }

        traumaNear(0.16f + step * 0.34f, 26.0);
        strikeTarget(0.6f + step * 0.8f, last ? React.KNOCKDOWN : React.SNAP);

        // Sparks fanned out around the contact normal
        Vec3 across = n.cross(new Vec3(0, 1, 0));
        // A vertical normal gives a zero cross product with up, so the aim side vector takes its
        // place. up is then perpendicular to both, and the sparks fan out in the plane across the
        // normal.
        across = across.lengthSqr() < 1e-6 ? aroundAim(0) : across.normalize();
        Vec3 up = across.cross(n).normalize();
        int sparks = 12 + Math.round(16 * step);
        for (int k = 0; k < sparks; k++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 fan = across.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
            Vec3 v = fan.scale(0.12 + rnd.nextDouble() * 0.26 * (1.0f + step))
                    .add(n.scale(0.08)).add(0, 0.10, 0);
            mote(at.add(n.scale(0.05)), v, 14 + rnd.nextInt(10),
                    0.06f * scale, rnd.nextBoolean() ? WHITE : ORANGE, EMBER, 0.026f, 0.94f);
        }

        // Dust puffs on the ground around the target.
        for (int k = 0; k < 4 + Math.round(6 * step); k++) {
            Vec3 g = ground();
            double a = rnd.nextDouble() * Math.PI * 2.0;
            double r = targetBox.getXsize() * (0.4 + rnd.nextDouble() * 0.6);
            Vec3 spot = groundAt(g.x + Math.cos(a) * r, g.z + Math.sin(a) * r);
            puff(spot.add(0, 0.06, 0), new Vec3(0, 0.04, 0).add(jitter(0.025)),
                    20 + rnd.nextInt(10), 0.28f, 0.035f, DUST, 0.26f, 0.0018f, 0.93f);
        }

        // From the second kick on, turf is torn out of the ring.
        if (i >= 1 && counterAt != null) {
            tearTurf(i);
            sound(counterAt, SoundEvents.ROOTED_DIRT_BREAK, 0.55f + step * 0.2f, 0.7f);
        }
    }

    /** Throws clods of turf out of the ring; more on the last kick. */
    private void tearTurf(int i) {
        // Kick 1 throws four clods and kick 2 throws eight; kick 0 never reaches here.
        int n = 4 + (i == 2 ? 4 : 0);
        double r = counterRadius();
        for (int k = 0; k < n; k++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            double d = r * (0.25 + rnd.nextDouble() * 0.35);
            Vec3 from = groundAt(counterAt.x + Math.cos(a) * d, counterAt.z + Math.sin(a) * d);
            Clod c = new Clod();
            c.pos = from.add(0, 0.08, 0);
            c.prev = c.pos;
            double thrown = 0.10 + rnd.nextDouble() * 0.14;
            c.vel = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(thrown)
                    .add(0, 0.16 + rnd.nextDouble() * 0.16, 0);
            c.yaw = rnd.nextDouble() * Math.PI * 2.0;
            c.spin = (rnd.nextDouble() - 0.5) * 0.35;
            float base = (float) (userReach() * (0.045 + rnd.nextDouble() * 0.045));
            c.hx = base;
            c.hy = base * (0.5f + rnd.nextFloat() * 0.4f);
            c.hz = base * (0.7f + rnd.nextFloat() * 0.5f);
            c.seed = rnd.nextLong();
            c.born = age;
            clods.add(c);
        }
    }

    private void advanceClods() {
        Iterator<Clod> it = clods.iterator();
        while (it.hasNext()) {
            Clod c = it.next();
            c.prev = c.pos;
            c.vel = c.vel.subtract(0, CLOD_GRAVITY, 0).scale(CLOD_DRAG);
            c.pos = c.pos.add(c.vel);
            c.yaw += c.spin;
            // Ground is only checked while a clod is falling. During the rise it can pass through
            // terrain without being clamped.
            if (c.vel.y < 0) {
                // The floor is read once, when the clod first falls, and the clod rests on it.
                if (Double.isNaN(c.floor)) {
                    c.floor = surfaceUnder(c.pos.x, c.pos.z, c.pos.y);
                }
                // The clod rests with its centre one half-height (hy) above the floor it read, so
                // it sits on the surface instead of sinking into it.
                double rest = c.floor + c.hy;
                if (c.pos.y < rest) {
                    c.pos = new Vec3(c.pos.x, rest, c.pos.z);
                    // Landing drops the vertical speed to zero and keeps 35% of the horizontal
                    // speed, so clods skid and settle instead of bouncing.
                    c.vel = new Vec3(c.vel.x * 0.35, 0, c.vel.z * 0.35);
                    c.spin *= 0.25;
                }
            }
            // Clods are removed by age alone after CLOD_LIFE ticks, whether or not they have
            // landed.
            if (age - c.born >= CLOD_LIFE) {
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawCounter(buffer, cam, camLeft, camUp);
        drawLeg(buffer, cam, camLeft, camUp, t);
        drawCracks(buffer, cam, camLeft, camUp, t);
    }

    /** The ring, its three notches (lit per landed kick) and a pulse spreading after each hit. */
    private void drawCounter(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (ringPts == null || counter <= 0.03f) {
            return;
        }
        float a = 0.55f * counter * fade;
        if (a <= 0.02f) {
            return;
        }
        for (int i = 0; i < RING_POINTS; i++) {
            FxGeometry.segment(buffer, cam, camLeft, camUp, ringPts[i], ringPts[i + 1],
                    0.060f * scale, EMBER, a);
        }
        // One notch per kick, brighter and wider once that kick has landed.
        for (int i = 0; i < NOTCHES; i++) {
            boolean on = lit[i];
            float na = (on ? 0.95f : 0.3f) * counter * fade;
            FxGeometry.segment(buffer, cam, camLeft, camUp, notchIn[i], notchOut[i],
                    (on ? 0.14f : 0.07f) * scale, on ? WHITE : EMBER, na);
            if (on) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, notchIn[i], notchOut[i],
                        0.22f * scale, ORANGE, 0.45f * counter * fade);
            }
        }
        if (ringFlash > 0.03f) {
            // As ringFlash decays from 1 toward 0, f grows from 0.5 toward 1.4, so the pulse
            // starts at half the ring radius and spreads past the ring while it fades.
            float f = 0.5f + (1f - ringFlash) * 0.9f;
            Vec3 last = pulsePoint(0, f);
            for (int i = 1; i <= RING_POINTS; i++) {
                Vec3 at = pulsePoint(i, f);
                FxGeometry.segment(buffer, cam, camLeft, camUp, last, at,
                        0.13f * scale, ORANGE, 0.5f * ringFlash * fade);
                last = at;
            }
        }
    }

    private Vec3 pulsePoint(int i, float f) {
        Vec3 on = ringPts[i];
        // Ring point scaled about the ring centre by f
        double x = counterAt.x + (on.x - counterAt.x) * f;
        double z = counterAt.z + (on.z - counterAt.z) * f;
        // Height is scaled about the centre too, so the pulse follows the slope of uneven ground.
        double y = counterAt.y + (on.y - counterAt.y) * f;
        return new Vec3(x, y + 0.06, z);
    }

    /** The trail of the current kicking foot, wider with each kick; hidden a while after the last. */
    private void drawLeg(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dying || user == null) {
            return;
        }
        // The trail stays visible for CRACK_LIFE ticks after the last kick, the same span as the
        // impact marks, and is then hidden.
        if (landed >= KICKS && t - kickTick[KICKS - 1] > CRACK_LIFE) {
            return;
        }
        // Once all kicks have landed, landed equals KICKS, so the index is held at the last kick.
        int i = Math.min(landed, KICKS - 1);
        float step = (float) i / (KICKS - 1);
        float w = (float) (userReach() * (0.045 + 0.035 * step));
        float a = 0.80f * fade;
        // Fall back to the other foot when the kicking foot has nothing to draw.
        if (!legFlow(buffer, cam, camLeft, camUp, KICK_SIDE[i], w, a)) {
            legFlow(buffer, cam, camLeft, camUp, -KICK_SIDE[i], w, a);
        }
    }

    /** Draws one foot's recent trail, reporting whether any segment was drawn. */
    private boolean legFlow(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            int side, float w, float a) {
        List<Vec3> path = RigPose.trail(user.getId(), side > 0 ? PokemonRig.Role.FOOT_R
                : PokemonRig.Role.FOOT_L, LEG_MS);
        if (path.size() < 2) {
            return false;
        }

        // Segments that are degenerate or longer than a fraction of the body are skipped.
        double maxSeg = Math.max(0.8, body().getSize() * 0.4);
        double maxSqr = maxSeg * maxSeg;
        // Width and alpha taper along the path from its first point.
        int n = path.size();
        boolean drew = false;
        for (int i = 0; i + 1 < n; i++) {
            Vec3 p = path.get(i);
            Vec3 q = path.get(i + 1);
            double d = p.distanceToSqr(q);
            if (d < 1.0e-5 || d > maxSqr) {
                continue;
            }
            // k falls from 1 at the first point toward 1/n at the last, so the trail narrows and
            // fades along its length.
            float k = 1f - (float) i / n;
            FxGeometry.segment(buffer, cam, camLeft, camUp, p, q, w * (0.9f * k + 0.1f), ORANGE, a * k);
            FxGeometry.segment(buffer, cam, camLeft, camUp, p, q, w * 0.35f * k, WHITE, a * 0.85f * k);
            drew = true;
        }
        return drew;
    }

    /** Impact marks on the target for each kick, growing and fading over CRACK_LIFE ticks;
     *  the last kick adds a cone along the normal. */
    private void drawCracks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Hit h : hits) {
            // t is fractional, so a mark is drawn from its birth tick until CRACK_LIFE ticks
            // later. A mark with negative k, or k of 1 or more, is skipped rather than drawn.
            float k = (t - h.born) / CRACK_LIFE;
            if (k < 0f || k >= 1f) {
                continue;
            }
            float alive = 1f - k;
            float step = (float) h.index / (KICKS - 1);
            Vec3 at = targetCenter.add(h.offset).add(h.normal.scale(0.10 * scale));
            // The mark radius grows from half to 1.9 times its base over its life, and the base is
            // larger for harder kicks.
            float r = (float) (userReach() * (0.24 + 0.22 * step) * (0.5 + 1.4 * k));

            FxGeometry.disc(buffer, cam, at, h.normal, r * 0.72f, CRACK_SIDES,
                    WHITE, ORANGE, 0.55f * alive * fade, 0f);

            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, h.normal, r,
                    0.10f * scale, WHITE, 0.72f * alive * fade, 24);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, h.normal, r * 1.45f,
                    0.06f * scale, ORANGE, 0.45f * alive * fade, 24);

            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    (0.20f + 0.14f * step) * scale * alive, 0.05f * scale, 4,
                    WHITE, ORANGE, 0.30f * alive * fade, t * 0.25f + h.index);

            if (h.index == KICKS - 1) {
                FxGeometry.cylinder(buffer, cam, at, at.add(h.normal.scale(r * 1.6f)),
                        r * 0.10f, r * 1.05f, 16,
                        WHITE, ORANGE, 0.55f * alive * fade, 0f);
            }
        }
    }

    /** The flung clods, fading out over their life. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (clods.isEmpty()) {
            return;
        }
        // The partial tick is clamped to [0, 1], so clods are interpolated only between their last
        // two simulated positions.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Clod c : clods) {
            float life = (age - c.born) / (float) CLOD_LIFE;
            // Alpha stays full until about 37% of the clod's life is left, then fades linearly to
            // zero by the end of it.
            float a = Math.min(1f, (1f - life) * 1.6f) * fade;
            if (a <= 0.02f) {
                continue;
            }
            Vec3 at = c.prev.lerp(c.pos, pt);
            FxGeometry.boulder(fog, cam, at, c.hx, c.hy, c.hz, 0.30f, c.seed, c.yaw,
                    TURF, TURF_DARK, 0.90f * a);
        }
    }
}
