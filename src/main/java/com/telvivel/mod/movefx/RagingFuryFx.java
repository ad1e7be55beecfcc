package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Raging Fury: a charge along a scorched lane past the foe, a wheeling turn to the side, and a
 * run back through them, after which the burnt ground smolders for a while.
 */
final class RagingFuryFx extends AbstractMoveFx {
    private static final int MOUTH_WHITE = 0xFFFFF6DC;
    private static final int FLAME = 0xFFFF8A20;
    private static final int EMBER = 0xFFD83A06;
    private static final int DEEP = 0xFF7A1602;
    private static final int CHAR = 0xFF14100C;
    private static final int ASH = 0xFF3A322A;
    private static final int SMOKE = 0xFF2A241C;

    // beats, stretched to the real cast length
    private static final int NOMINAL = 58;
    private static final int IGNITE_END = 14;
    private static final int RUSH_END = 34;
    private static final int WHEEL_END = 38;
    private static final int RETURN_END = 44;
    private static final int BURN_END = 58;

    private static final double OVERRUN = 4.5;
    private static final double RETURN_PAST = 5.0;
    private static final double LANE_TAIL = 1.2;
    private static final int FURROW_PANELS = 14;
    private static final int LICK_EVERY = 3;
    private static final int FIRE_SIDES = 9;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private static final float POLE = 1.5708F;

    private final Entity user;
    private final double fieldY;
    private final int igniteEnd;
    private final int rushEnd;
    private final int wheelEnd;
    private final int returnEnd;
    private final int burnEnd;

    /** A straight scorched lane: where it starts, which way it runs, and how far it carries. */
    private static final class Lane {
        Vec3 from;
        Vec3 head;
        Vec3 side;
        double length;
    }

    private Lane first;
    private Lane second;
    private Vec3 crossing = Vec3.ZERO;
    /**
     * Stays at MAX_VALUE until turnAct computes it, so no strike can fire before the turn has
     * begun.
     */
    private int hitAt = Integer.MAX_VALUE;

    // how strongly the user's body is on fire; builds up during the ignite beat
    private float blaze;
    // how much of the scorched ground is still hot; cools off after the crash
    private float burn = 1f;
    private float flash;
    private boolean lit;
    private boolean charging;
    private boolean wheeling;
    private boolean struck;

    RagingFuryFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.fieldY = targetFallback.y;
        this.igniteEnd = beat(IGNITE_END);
        // Each phase end is kept at least a few ticks past the previous one, so short casts still
        // give every act some ticks. With a duration of 10, beat(14) gives 2, so rushEnd becomes 8
        // rather than beat(34) = 6.
        this.rushEnd = Math.max(igniteEnd + 6, beat(RUSH_END));
        this.wheelEnd = Math.max(rushEnd + 2, beat(WHEEL_END));
        this.returnEnd = Math.max(wheelEnd + 4, beat(RETURN_END));
        this.burnEnd = Math.max(returnEnd + 6, beat(BURN_END));
    }

    private int beat(int nominal) {
        // Scales a nominal beat to the real duration, rounded and never below 1. For example, with
        // a duration of 29 ticks, RUSH_END 34 maps to round(34 * 29 / 58) = 17.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private AABB body() {
        if (user == null || user.isRemoved()) {
            return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
        }
        return drawnBox(user);
    }

    // --- simulation -----------------------------------------------------------------------

    @Override
    protected void onTick() {
        AABB box = body();
        Vec3 center = box.getCenter();
        // sampled before the acts run, so a hit time set this tick only fires on a later one
        boolean strikingNow = !struck && age >= hitAt;

        if (age <= igniteEnd) {
            igniteAct(center);
        } else if (age <= returnEnd) {
            // Keeps the body fire topped up through the charge and turn, after igniteAct stops
            // raising it.
            blaze = Math.min(1f, blaze + 0.08f);
        }
        if (age > igniteEnd && age <= rushEnd) rushAct(center);
        // While age is between rushEnd and wheelEnd, turnAct only lays the second lane. The front
        // runs along that lane only after wheelEnd.
        if (age > rushEnd && age <= returnEnd) turnAct();

        // Runs at most once, because impact sets struck and strikingNow checks it.
        if (strikingNow) impact();

        if (age > returnEnd) burnDownAct(center);

        // the flash stays full on the tick of the hit, then decays
        if (!strikingNow) flash *= 0.85f;
    }

    private void igniteAct(Vec3 center) {
        if (!lit) {
            lit = true;
            sound(mouth(), SoundEvents.BLAZE_SHOOT, 1.0f, 0.65f);
            sound(mouth(), SoundEvents.FIRECHARGE_USE, 0.95f, 0.6f);
            sound(center, SoundEvents.RAVAGER_ROAR, 1.0f, 0.7f);
            traumaNear(0.14f, 26);
        }
        // kindled in — ash and cinders rising off the body
        gatherSelf(0.9f);
        // Ramps the fire to full over the ignite beat. The divisor is floored at 2 so a very short
        // ignite cannot overshoot in a single step.
        blaze = Math.min(1f, blaze + 1f / Math.max(2, igniteEnd));
        if (age % 3 == 0) sound(mouth(), SoundEvents.LAVA_POP, 0.35f, 1.2f + rnd.nextFloat() * 0.5f);

        Vec3 back = flatten(dir).scale(-1);
        for (int i = 0; i < 4; i++) {
            mote(inBox(body()), back.scale(0.05 + rnd.nextDouble() * 0.06).add(0, 0.05, 0).add(jitter(0.05)),
                    10 + rnd.nextInt(7), 0.07f * scale, rnd.nextBoolean() ? MOUTH_WHITE : FLAME, EMBER, -0.003f, 0.95f);
        }
        if (age % 2 == 0) {
            puff(inBox(body()), back.scale(0.04).add(0, 0.045, 0), 22 + rnd.nextInt(10), 0.32f, 0.045f, SMOKE, 0.24f);
        }
    }

    /** Lays the first lane on the opening tick, then drives the charge front along it. */
    private void rushAct(Vec3 center) {
        if (!charging) {
            charging = true;
            // The lane starts 1.2 behind the user and carries OVERRUN past the foe, so the charge
            // visibly runs through and beyond them.
            double lead = crashPoint().distanceTo(onFloor(center));
            first = lane(onFloor(center).subtract(flatten(dir).scale(LANE_TAIL)), flatten(dir), lead + LANE_TAIL + OVERRUN);
            // Lays the first lane only once, the first time this act runs.
            thrustSelf(0f);
            sound(center, SoundEvents.CAMPFIRE_CRACKLE, 0.75f, 0.6f);
            sound(center, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.9f, 0.5f);
            sound(center, SoundEvents.RAVAGER_STEP, 0.8f, 0.5f);
        }
        braceSelf(0.8f);

        Vec3 front = frontOf(first, laneProgress(first, age));
        if (age % 3 == 0) sound(front, SoundEvents.LAVA_POP, 0.4f, 0.9f + rnd.nextFloat() * 0.5f);
        if (age % 6 == 0) sound(front, SoundEvents.WIND_CHARGE_THROW, 0.45f, 0.7f);
        emitAlongFront(front);
        traumaNear(0.022f, 26);
    }

    private static final double WHEEL_OFFSET = 3.2;

    private void turnAct() {
        if (!wheeling) {
            wheeling = true;
            Vec3 end = frontOf(first, 1f);
            // peel off to the side, then come back around to strike the foe head-on
            Vec3 wheelAt = end.add(first.side.scale(WHEEL_OFFSET));
            crossing = crashPoint();
            // The return lane points from the wheel point back at the foe, so the second pass
            // meets them head-on.
            Vec3 head = flatten(crossing.subtract(wheelAt));
            // Extends RETURN_PAST beyond the foe so the run carries on through the crossing.
            second = lane(wheelAt, head, wheelAt.distanceTo(crossing) + RETURN_PAST);
            // the lane's own length decides where along the return the two meet up
            double crossFrac = Math.min(0.92, Math.max(0.15, wheelAt.distanceTo(crossing) / Math.max(0.5, second.length)));
            // The hit tick is placed that far through the return beat. With wheelEnd 38, returnEnd
            // 44 and a fraction of 0.545, it falls on 38 + round(6 * 0.545) = 41.
            hitAt = wheelEnd + (int) Math.round((returnEnd - wheelEnd) * crossFrac);
            sound(end, SoundEvents.RAVAGER_ATTACK, 0.85f, 0.55f);
            sound(end, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 0.5f);
            sound(end, SoundEvents.GRAVEL_BREAK, 0.6f, 0.55f);
            traumaNear(0.2f, 28);
        }
        if (age > wheelEnd) {
            braceSelf(0.7f);
            Vec3 front = frontOf(second, laneProgress(second, age));
            if (age % 3 == 0) sound(front, SoundEvents.LAVA_POP, 0.4f, 0.9f + rnd.nextFloat() * 0.5f);
            emitAlongFront(front);
        }
        traumaNear(0.03f, 26);
    }

    private void impact() {
        struck = true;
        flash = 1f;
        strikeTarget(1.6f, React.SCORCH);
        traumaNear(0.85f, 38);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.5f);
        sound(impactPoint, SoundEvents.FIRECHARGE_USE, 1.0f, 0.45f);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_STRONG, 0.9f, 0.55f);
        sound(impactPoint, SoundEvents.BLAZE_SHOOT, 0.8f, 0.5f);
        for (int i = 0; i < 34; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
            mote(onTargetBody(), out.scale(0.26 + rnd.nextDouble() * 0.4).add(0, 0.22, 0),
                    18 + rnd.nextInt(14), (0.09f + rnd.nextFloat() * 0.06f) * scale,
                    rnd.nextBoolean() ? MOUTH_WHITE : FLAME, DEEP, 0.034f, 0.96f);
        }
        for (int i = 0; i < 14; i++) {
            puff(crossing.add(jitter(1.2)).add(0, 0.3, 0), new Vec3(0, 0.085, 0).add(jitter(0.05)),
                    32 + rnd.nextInt(16), 0.52f, 0.075f, SMOKE, 0.38f);
        }
    }

    private void burnDownAct(Vec3 center) {
        // Cools the lanes evenly over the burn-down beat, using at least 4 ticks so the cooling is
        // never abrupt. The value bottoms out at 0.
        burn = Math.max(0f, burn - 1f / Math.max(4, burnEnd - returnEnd));
        blaze *= 0.93f;
        if (age % 5 == 0) sound(crossing, SoundEvents.LAVA_POP, 0.3f, 0.8f + rnd.nextFloat() * 0.4f);
        if (age % 14 == 0) sound(center, SoundEvents.FIRE_EXTINGUISH, 0.4f, 1.15f);
        // embers winking out along the way it came
        Lane lane = age % 2 == 0 ? first : second;
        if (lane != null) {
            Vec3 at = frontOf(lane, (float) rnd.nextDouble());
            mote(at.add(0, 0.1, 0), new Vec3(0, 0.07 + rnd.nextDouble() * 0.06, 0).add(jitter(0.05)),
                    16 + rnd.nextInt(10), 0.06f * scale, EMBER, DEEP, -0.004f, 0.95f);
            if (age % 4 == 0) {
                puff(at.add(0, 0.15, 0), new Vec3(0, 0.05, 0).add(jitter(0.03)), 26 + rnd.nextInt(12), 0.36f, 0.05f, SMOKE, 0.24f);
            }
        }
    }

    private void emitAlongFront(Vec3 front) {
        // flame and sparks riding the front of the lane
        for (int i = 0; i < 4; i++) {
            mote(front.add(jitter(span() * 0.5)).add(0, 0.15, 0),
                    new Vec3(0, 0.1 + rnd.nextDouble() * 0.08, 0).add(jitter(0.07)),
                    12 + rnd.nextInt(8), 0.07f * scale, rnd.nextBoolean() ? FLAME : MOUTH_WHITE, EMBER,
                    -0.004f, 0.95f);
        }
        if (age % 2 == 0) {
            puff(front.add(jitter(span() * 0.6)).add(0, 0.25, 0), new Vec3(0, 0.06, 0).add(jitter(0.03)),
                    26 + rnd.nextInt(12), 0.4f, 0.055f, SMOKE, 0.3f);
        }
    }

    // --- geometry -------------------------------------------------------------------------

    // lanes sit at the lower of the two bodies' feet, but never below the field level
    private double floorY() {
        // Taking the lower of the two feet keeps a lane from floating when either body is raised,
        // but fieldY stops it from sinking below the target's starting ground.
        return Math.max(fieldY, Math.min(body().minY, targetBox.minY));
    }

    private static Vec3 flatten(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        // A near-vertical or zero vector has no horizontal heading, so it falls back to +X instead
        // of normalizing zero into NaN.
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private static Vec3 rotateY(Vec3 v, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        return new Vec3(v.x * c - v.z * s, 0, v.x * s + v.z * c);
    }

    private Vec3 onFloor(Vec3 p) {
        return new Vec3(p.x, floorY() + 0.02, p.z);
    }

    private Vec3 crashPoint() {
        return new Vec3(targetCenter.x, floorY() + 0.02, targetCenter.z);
    }

    private double span() {
        return Math.max(0.9, body().getSize());
    }

    private Lane lane(Vec3 from, Vec3 head, double length) {
        Lane l = new Lane();
        l.from = onFloor(from);
        l.head = head;
        // The horizontal perpendicular to head, giving a unit vector because head is flattened.
        l.side = new Vec3(-head.z, 0, head.x);
        // Lanes are never shorter than 3, even when the user starts on top of the foe.
        l.length = Math.max(3.0, length);
        return l;
    }

    /** How much of a lane the charge has opened, given the beat it belongs to. */
    private float laneProgress(Lane lane, float t) {
        if (lane == null) return 0f;
        // Progress is identified by which lane it is. Any lane other than first is timed against
        // the return beat.
        if (lane == first) return clamp01((t - igniteEnd) / Math.max(1, rushEnd - igniteEnd));
        return clamp01((t - wheelEnd) / Math.max(1, returnEnd - wheelEnd));
    }

    private static float clamp01(float k) {
        return k < 0f ? 0f : Math.min(k, 1f);
    }

    private Vec3 frontOf(Lane lane, float progress) {
        // With no lane yet, the front falls back to the crash point.
        return lane == null ? crashPoint() : lane.from.add(lane.head.scale(lane.length * progress));
    }

    // --- rendering ------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawBodyFire(buffer, cam, camLeft, camUp, t);
        drawFurrowFire(buffer, cam, camLeft, camUp, first, t);
        drawFurrowFire(buffer, cam, camLeft, camUp, second, t);
        drawWheel(buffer, cam, camLeft, camUp, t);
        // The extra tick lets the first boar keep drawing across the partial tick at rushEnd, and
        // drawBoar hides it once the lane is fully open.
        if (t <= rushEnd + 1) drawBoar(buffer, cam, camLeft, camUp, first, t);
        if (t > wheelEnd) drawBoar(buffer, cam, camLeft, camUp, second, t);
        drawCrossing(buffer, cam, camLeft, camUp, t);
    }

    /** The user's body wreathed in fire, with a white-hot jaw. */
    private void drawBodyFire(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (blaze <= 0.04f) return;
        AABB box = body();
        Vec3 center = box.getCenter();
        Vec3 fwd = flatten(dir);
        Vec3 back = fwd.scale(-1);
        float a = blaze * fade;
        double len = Math.max(1.0, box.getSize() * 0.9);

        // an incandescent haze shell around the whole body
        Vec3 nose = new Vec3(center.x, box.maxY - box.getYsize() * 0.1, center.z).add(fwd.scale(len * 0.55));
        Vec3 tail = new Vec3(center.x, box.maxY - box.getYsize() * 0.22, center.z).subtract(fwd.scale(len * 0.75));
        FxGeometry.cylinder(buffer, cam, nose, tail, (float) (box.getXsize() * 0.34), (float) (box.getXsize() * 0.52),
                FIRE_SIDES, MOUTH_WHITE, DEEP, 0.40f * a, 0.16f * a);

        // flame pouring off the back and flanks
        for (int i = 0; i < SPINE_LICKS; i++) {
            double k = i / 8.0;
            Vec3 at = nose.lerp(tail, k).add(new Vec3(-fwd.z, 0, fwd.x).scale(Math.sin(t * 0.5 + i * 1.4) * box.getXsize() * 0.22));
            Vec3 rake = back.scale(1).add(0, 0.55, 0).normalize();
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z, rake,
                    (float) (len * (0.55 + 0.35 * (1 - k))) * blaze, 0.17f * scale, EMBER, FLAME,
                    0.8f * a, (float) (t * 0.8 + i * 1.7));
        }

        // the jaw, white with heat
        Vec3 jaw = mouth();
        FxGeometry.sphereBand(buffer, cam, jaw, UP, (float) (box.getXsize() * 0.22) * blaze,
                -POLE, POLE, 2, FIRE_SIDES, FLAME, MOUTH_WHITE, 0.35f * a, 0.65f * a);
        FxGeometry.flameLick(buffer, cam, camLeft, camUp, jaw.x, jaw.y, jaw.z, (float) len * 0.7f * blaze,
                0.22f * scale, (float) (fwd.x * len * 0.45), (float) (fwd.z * len * 0.45),
                MOUTH_WHITE, FLAME, EMBER, 0.85f * a, t * 0.9f, 7);
    }

    private static final int SPINE_LICKS = 9;
    private static final int BOAR_LICKS = 5;

    /**
     * Fire along an opened lane: glowing walls down both edges and flame licks along the spine,
     * hottest just behind the charge front.
     */
    private void drawFurrowFire(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                                Lane lane, float t) {
        float open = laneProgress(lane, t);
        // laneProgress returns 0 for null, so a missing lane also returns here.
        if (lane == null || open <= 0.01f) return;
        double floor = floorY();
        float width = (float) (span() * 0.55);

        Vec3 prevL = null;
        Vec3 prevR = null;
        for (int i = 0; i <= FURROW_PANELS; i++) {
            double k = i / (double) FURROW_PANELS;
            Vec3 spine = lane.from.add(lane.head.scale(lane.length * k));
            Vec3 l = new Vec3(spine.x, floor + 0.03, spine.z).add(lane.side.scale(width));
            Vec3 r = new Vec3(spine.x, floor + 0.03, spine.z).subtract(lane.side.scale(width));
            float heat = panelHeat(open, (float) k);
            // glowing walls along both edges of the lane
            if (prevL != null && heat > 0.02f) {
                float h = (float) (span() * 0.42 * heat);
                FxGeometry.wall(buffer, cam, prevL, l, h, FLAME, DEEP, 0.55f * heat * fade, 0.0f);
                FxGeometry.wall(buffer, cam, prevR, r, h, FLAME, DEEP, 0.55f * heat * fade, 0.0f);
            }
            // flame guttering up out of the split earth, angled downrange so it reads as travel
            if (i % LICK_EVERY == 0 && heat > 0.06f) {
                FxGeometry.flameLick(buffer, cam, camLeft, camUp, spine.x, floor + 0.05, spine.z,
                        (float) (span() * 0.85 * heat), 0.22f * scale, (float) (lane.head.x * 0.25),
                        (float) (lane.head.z * 0.25), DEEP, FLAME, MOUTH_WHITE, 0.8f * heat * fade, (float) (t * 0.7 + i * 2.1), 6);
            }
            prevL = l;
            prevR = r;
        }
    }

    /**
     * How hot one panel of the lane is: full heat just behind the open front, less further back.
     * {@link #burn} cools the whole lane down after the crash.
     */
    private float panelHeat(float open, float k) {
        if (k > open) return 0f;                       // not yet opened
        float behind = open - k;
        // The last 12% behind the front burns at full heat. Further back it drops to 0.55, reached
        // once the panel is about 0.71 behind.
        float crest = behind < 0.12f ? 1.0f : 0.55f + 0.45f * (1f - Math.min(1f, behind * 1.4f));
        // Once fully cooled a panel keeps 35% of its heat, so the lane still glows faintly.
        return crest * (0.35f + 0.65f * burn);
    }

    /** The flame boar at the charge's front, only while it is actually on this lane. */
    private void drawBoar(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Lane lane, float t) {
        float open = laneProgress(lane, t);
        // Hidden once the lane is fully open (0.995), so each boar disappears when its run ends.
        if (lane == null || dying || open <= 0.01f || open >= 0.995f) return;
        Vec3 front = frontOf(lane, open);
        double floor = floorY();
        Vec3 base = new Vec3(front.x, floor + span() * 0.2, front.z);
        Vec3 nose = base.add(lane.head.scale(span() * 1.1));

        // a cohesive wedge of fire to lead the charge — not floating specks
        FxGeometry.cylinder(buffer, cam, base, nose, (float) (span() * 0.55), 0.02f, FIRE_SIDES, DEEP, MOUTH_WHITE, 0.4f * fade, 0.55f * fade);
        for (int i = 0; i < BOAR_LICKS; i++) {
            double ang = -0.9 + i * 0.45;
            Vec3 out = rotateY(lane.head, ang);
            Vec3 at = base.add(out.scale(span() * 0.4));
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    out.scale(0.8).add(0, 0.6, 0).normalize(), (float) span() * 0.8f, 0.19f * scale,
                    EMBER, FLAME, 0.75f * fade, (float) (t * 0.9 + i * 1.3));
        }
        // and a ring of fire underfoot
        FxGeometry.ring(buffer, cam, front.x, floor + 0.05, front.z, (float) span() * 1.1f,
                (float) span() * 0.32f, FLAME, 0.4f * fade, 24);
    }

    // points along the bowed arc of the turn
    private static final int WHEEL_STEPS = 7;

    private void drawWheel(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (first == null || second == null || t < rushEnd) return;
        float k = clamp01((t - rushEnd) / Math.max(1, wheelEnd - rushEnd));
        // The wheel fades by at most 45% over the burn-down, using at least 6 ticks for the fade.
        float a = (1f - 0.45f * clamp01((t - returnEnd) / Math.max(6f, duration - returnEnd))) * fade;
        Vec3 start = frontOf(first, 1f);
        Vec3 end = second.from;
        Vec3[] pts = new Vec3[WHEEL_STEPS];
        double floor = floorY();
        for (int i = 0; i < WHEEL_STEPS; i++) {
            double f = i / (double) (WHEEL_STEPS - 1);
            // bow the turn outward so it reads as a wheeling arc, not a kink
            Vec3 mid = start.lerp(end, f);
            // Bows along the first lane's heading, peaking at the midpoint, where sin is 1.
            Vec3 bow = first.head.scale(Math.sin(f * Math.PI) * span() * 1.2);
            pts[i] = new Vec3(mid.x + bow.x, floor + 0.06, mid.z + bow.z);
        }
        // the wheel doesn't snap on — it grows through the turn, then partly fades during the burn-down
        int shown = Math.max(2, (int) Math.ceil(WHEEL_STEPS * k));
        Vec3[] drawn = new Vec3[shown];
        System.arraycopy(pts, 0, drawn, 0, shown);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, drawn, (float) span() * 0.8f, (float) span() * 0.4f,
                FLAME, DEEP, 0.5f * a, 0.15f * a);
    }

    /** The head-on collision: fire column, flash shell and expanding rings. */
    private void drawCrossing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!struck) return;
        double floor = floorY();
        // The column shrinks from full size at the hit to zero by the end of the cast, taking at
        // least 8 ticks.
        float column = clamp01(1f - (t - hitAt) / Math.max(8f, duration - hitAt)); // burns down
        if (column > 0.02f) {
            float h = (float) (span() * (2.2 + 1.6 * (1 - column)));
            Vec3 base = new Vec3(crossing.x, floor + 0.04, crossing.z);
            FxGeometry.cylinder(buffer, cam, base, base.add(0, h, 0),
                    (float) span() * 0.75f * column, (float) span() * 0.18f * column, FIRE_SIDES,
                    MOUTH_WHITE, DEEP, 0.45f * column * fade, 0.0f);
            for (int i = 0; i < 6; i++) {
                double ang = t * 0.2 + i * (Math.PI / 3);
                Vec3 at = MoveFxDraw.onFlatRing(base, (float) span() * 0.5f, ang);
                FxGeometry.flameLick(buffer, cam, camLeft, camUp, at.x, at.y, at.z, h * 0.55f * column,
                        0.24f * scale, 0f, 0f, DEEP, FLAME, MOUTH_WHITE, 0.8f * column * fade, (float) (t * 0.8 + i), 7);
            }
        }
        if (flash > 0.03f) {
            // The spread grows as the flash decays, so the shell and rings widen while they fade.
            float spread = 1f - flash;
            FxGeometry.sphereBand(buffer, cam, impactPoint, UP,
                    (float) span() * (0.5f + spread * 1.7f), -POLE, POLE,
                    3, 12, DEEP, FLAME, 0.36f * flash * fade, 0.52f * flash * fade);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
                    (float) span() * (1.0f + spread * 4.8f), (float) span() * 0.22f, FLAME, 0.55f * flash * fade, 30);
            // the crash lays a hot ring across the meeting point of the two lanes
            FxGeometry.ring(buffer, cam, crossing.x, floor + 0.07, crossing.z,
                    (float) span() * (1.0f + spread * 5.0f), (float) span() * 0.34f, EMBER,
                    0.48f * flash * fade, 32);
        }
    }

    /** The ground itself remembers: a darkening swath that follows each lane and lingers. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawChar(fog, cam, first, t);
        drawChar(fog, cam, second, t);
    }

    private void drawChar(VertexConsumer fog, Vec3 cam, Lane lane, float t) {
        float open = laneProgress(lane, t);
        if (lane == null || open <= 0.01f) return;
        double floor = floorY();
        float width = (float) (span() * 0.45);
        // drawn nearly opaque so the scorch mark stays readable
        float alpha = 0.72f * fade;
        Vec3 prevL = null;
        Vec3 prevR = null;
        for (int i = 0; i <= FURROW_PANELS; i++) {
            double k = i / (double) FURROW_PANELS;
            // Only the part the charge has reached is drawn.
            if (k > open) break;
            // Narrows the scorch at both ends of the opened part and widens it toward the middle,
            // never below 45% of the full width.
            double taper = 0.45 + 0.55 * Math.sin(Math.min(1.0, k / Math.max(0.05, open)) * Math.PI);
            Vec3 spine = lane.from.add(lane.head.scale(lane.length * k));
            Vec3 l = new Vec3(spine.x, floor + 0.015, spine.z).add(lane.side.scale(width * taper));
            Vec3 r = new Vec3(spine.x, floor + 0.015, spine.z).subtract(lane.side.scale(width * taper));
            if (prevL != null) {
                FxGeometry.quadShaded(fog, cam,
                        prevL.x, prevL.y, prevL.z, CHAR, alpha,
                        prevR.x, prevR.y, prevR.z, CHAR, alpha,
                        r.x, r.y, r.z, ASH, alpha * 0.8f,
                        l.x, l.y, l.z, ASH, alpha * 0.8f);
            }
            prevL = l;
            prevR = r;
        }
    }
}
