/*
 * Plays a timed bounce effect in four beats: a wind ball carrying the user falls onto the target,
 * holds a stamp on its top, rebounds backward along the flattened travel direction, then eases
 * down to the user's live position or to a point beside the target. onTick advances the timeline
 * once per age. It fires one-shot sounds, motes, trauma and target calls behind flags, and it
 * decays the press, crackle and ring strengths that the render methods read. The render methods
 * recompute the rider's path from heels at a fractional t, so drawing stays smooth between ticks
 * while state changes only in onTick. stampAt stays null until the stamp fires, and each render
 * method that uses it checks it first.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Bounce — ride a wind sphere down onto the target: stamp, crackle, rebound and a touchdown. */
final class BounceFx extends AbstractMoveFx {

    // Palette.
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFEFF5FF;      // wind sphere body
    private static final int SPARK = 0xFFFFF07A;     // crackle bolts
    private static final int AMBER = 0xFFFFB021;     // ember tail / stamp glow
    private static final int TAN = 0xFFD8C39A;       // ground ring
    private static final int DUST = 0xFF6E6152;      // debris

    /** Nominal beats at the 46-tick reference: fall, stamp, rebound, land. */
    private static final int NOMINAL = 46;
    /**
     * The four ends are cumulative on the 46-tick timeline: fall up to 14, stamp to 24, rebound to
     * 32 and landing to 46, before beat() rescales them.
     */
    private static final int FALL_END = 14;
    private static final int STAMP_END = 24;
    private static final int REBOUND_END = 32;
    private static final int LAND_END = 46;

    private static final int SQUASH_RIBS = 4;
    private static final int RIB_POINTS = 5;
    private static final int RING_SEGMENTS = 28;
    private static final int REBOUND_RINGS = 3;
    private static final int BALL_RINGS = 3;
    private static final int BALL_SIDES = 14;
    private static final int CRACKLE_ARCS = 4;
    private static final int HOOP_SEGMENTS = 12;
    private static final int HOOP_SIDES = 4;
    /**
     * Passing -POLE..POLE as band latitudes covers the whole sphere from bottom to top.
     */
    private static final float POLE = 1.5708F; // ±90° for clean circle bands
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    private final double fieldY;
    /**
     * Scaled beat ends; the constructor forces gaps of at least 4, 4 and 6 ticks, so each phase
     * divisor stays positive even for very short moves.
     */
    private final int fallEnd, stampEnd, reboundEnd, landEnd;

    /**
     * Starts along +X and keeps its last value whenever the travel direction is nearly vertical.
     */
    private Vec3 lane = new Vec3(1, 0, 0);   // fall + rebound axis
    private Vec3 stampAt;                    // frozen contact point (null until stamp)
    private Vec3 landAt;                     // far-side touchdown
    /**
     * Strengths set to 1 at their triggers and decayed each tick in onTick; renderers scale alpha
     * by them and stop below small cutoffs.
     */
    private float press, crackle, dustRing, landRing;
    /**
     * Stays -1 until the stamp tick is recorded; drawGround needs it to time the dust ring's
     * spread.
     */
    private int stampTick = -1;
    /**
     * One-shot guards, so the stamp, rebound push and touchdown each fire once.
     */
    private boolean stamped, pushed, landed;

    BounceFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
             float ownerScale, int moveDuration) {
        super(source, target, targetFallback, ownerScale, moveDuration);
        this.user = user;
        // The ground plane is taken from the target box once, here, and stays fixed afterwards.
        this.fieldY = targetBox.minY;
        // With duration 10 the raw beats are 3, 5, 7 and 10, and the minimum gaps lift them to 3,
        // 7, 11 and 17.
        this.fallEnd = beat(FALL_END);
        this.stampEnd = Math.max(fallEnd + 4, beat(STAMP_END));
        this.reboundEnd = Math.max(stampEnd + 4, beat(REBOUND_END));
        this.landEnd = Math.max(reboundEnd + 6, beat(LAND_END));
    }

    private int beat(int nominal) {
        // Scales the nominal tick by duration/46, rounds it, and never returns less than 1;
        // duration 23 gives beat(14)=7 and beat(24)=12.
        return Math.max(1, Math.round(nominal * (float) duration / NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    /** Live body box (so a scaled rider's cartoon limbs work), snapshot fallback. */
    private AABB body() {
        // Reads the user's box fresh on each call, so span, apex and riding follow a moving or
        // rescaled user; a removed user gets a fixed box around the source.
        if (user != null && !user.isRemoved()) {
            return drawnBox(user);
        }
        // The fallback box is 1 wide, 1.5 tall and 1 deep, reaching 1 below and 0.5 above the
        // source.
        return new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /** World size of one wind-sphere body-length. */
    private double span() {
        // AABB.getSize averages the three edge lengths; the fallback box averages about 1.17, so
        // span = max(0.9, 0.82) = 0.9.
        return Math.max(0.9, body().getSize() * 0.7);
    }

    private float ballRadius() {
        return (float) span() * 0.55f;
    }

    private double apex() {
        // Fall height is four body heights held to the range 6.5..11; a 1.8-tall body gives 7.2.
        return Math.min(11.0, Math.max(6.5, body().getYsize() * 4.0));
    }

    /** The rider's foot point, never below the field. */
    private Vec3 riding() {
        AABB b = body();
        // Clamping to fieldY keeps the foot point from dropping below the target's ground level.
        return new Vec3(b.getCenter().x, Math.max(fieldY, b.minY), b.getCenter().z);
    }

    /** Contact point on the field — just above the struck face. */
    private Vec3 contact() {
        // Takes X and Z from the impact point and a height 12% below the target's top, but at
        // least 0.5 above its bottom; a 2-tall box with minY 64 gives 65.76.
        return new Vec3(impactPoint.x, Math.max(fieldY + 0.5, targetBox.maxY - targetBox.getYsize() * 0.12), impactPoint.z);
    }

    /** Landing spot: the live rider, otherwise a far-side point beside the target. */
    private Vec3 landing() {
        if (user == null || user.isRemoved()) {
            // This vector is perpendicular to lane in the horizontal plane, so the fallback
            // landing sits off to one side of the target rather than along the fall axis.
            Vec3 side = new Vec3(-lane.z, 0, lane.x);
            // The offset from the target centre is 0.9 target widths plus 0.8 spans, at field
            // height.
            return new Vec3(targetCenter.x, fieldY, targetCenter.z)
                    .add(side.scale(targetBox.getXsize() * 0.9 + span() * 0.8));
        }
        return riding();
    }

    /** Limb reach: grows from 0 to 1 over the fall. */
    private float legs(float t) {
        return clamp01(t / Math.max(1, fallEnd));
    }

    /** Rider's heel position at fractional flight phase. */
    private Vec3 heels(float t) {
        // The phase is chosen by comparing t with the beat ends; t may be fractional, so render
        // calls get positions between ticks.
        if (t <= fallEnd) {
            float k = clamp01(t / fallEnd);
            // Height falls as 1-k², slowly near the apex and fastest at the end.
            Vec3 drop = riding().add(0, apex() * (1.0 - k * k), 0); // eases down into the point
            // tie stays 0 until k passes 0.66, then ramps to 1; at k=0.83 the heels sit halfway to
            // the contact point, and at k=1 they reach it.
            float tie = clamp01((k - 0.66f) / 0.34f);               // last third plunges to contact
            return drop.lerp(contact(), tie);
        }
        if (t <= stampEnd) {
            float k = clamp01((t - fallEnd) / (stampEnd - fallEnd));
            // Sinks the heels up to 22% of the target's height into it; the sine peaks at k=0.625
            // and ends the hold at about 59% of that depth.
            return contact().subtract(0, targetBox.getYsize() * 0.22 * Math.sin(k * Math.PI * 0.8), 0);
        }
        if (t <= reboundEnd) {
            float k = clamp01((t - stampEnd) / (reboundEnd - stampEnd));
            // Rises on a quarter sine to 34% of the apex while sliding half a span back against
            // lane.
            double up = apex() * 0.34 * Math.sin(k * Math.PI * 0.5);
            return contact().add(0, up, 0).add(lane.scale(-span() * 0.5 * k));
        }
        // This phase ends at landEnd-6, which the constructor keeps at or above reboundEnd;
        // Math.max avoids a zero divisor, and k clamps at 1 so the heels then rest above the
        // landing spot.
        float k = clamp01((t - reboundEnd) / Math.max(1, landEnd - reboundEnd - 6));
        // Matches the rebound phase's end position, so the path is continuous at reboundEnd.
        Vec3 from = contact().add(0, apex() * 0.34, 0).add(lane.scale(-span() * 0.5));
        Vec3 to = landing().add(0, span() * 0.25, 0);
        // Smoothstep easing, with zero speed at both ends.
        return from.lerp(to, k * k * (3 - 2 * k));
    }

    @Override
    protected void onTick() {
        // The flattened travel direction is normalized only when it has length; otherwise lane
        // keeps its previous value.
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        if (flat.lengthSqr() > 1.0E-6) {
            lane = flat.normalize();
        }
        // During the fall only the whoosh sounds and updraft motes run; the early return keeps
        // every stamp-phase step from starting.
        if (age <= fallEnd) {
            if (age == 1) {
                sound(heels(age), SoundEvents.WIND_CHARGE_THROW, 0.7f, 0.95f);
            }
            if (age % 2 == 0) {
                float k = age / (float) fallEnd;
                // Volume and pitch climb with fall progress, reaching 0.8 and 1.7 at k=1.
                sound(heels(age), SoundEvents.BREEZE_SHOOT, 0.35f + k * 0.45f, 0.8f + k * 0.9f);
            }
            // Pale updraft shedding off the ball as it drops.
            Vec3 at = heels(age);
            for (int i = 0; i < 2; i++) {
                mote(at.add(jitter(span() * 0.4)).add(0, span() * 0.6, 0),
                        new Vec3(0, 0.12 + rnd.nextDouble() * 0.08, 0).add(jitter(0.03)),
                        8 + rnd.nextInt(5), 0.05f, PALE, WHITE, -0.004f, 0.96f);
            }
            return;
        }

        // First tick past fallEnd: fixes stampAt and sets the strengths to 1; later blocks and the
        // render methods that use stampAt depend on this having run.
        if (!stamped) {
            stamped = true;
            press = 1.0f;
            crackle = 1.0f;
            dustRing = 1.0f;
            stampTick = age;
            stampAt = contact();
            sound(stampAt, SoundEvents.MACE_SMASH_GROUND, 1.0f, 0.9f);
            sound(stampAt, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 1.35f);
            sound(stampAt, SoundEvents.SLIME_SQUISH, 1.0f, 0.6f);
            sound(stampAt, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.9f, 0.6f);
            traumaNear(0.8f, 32.0);
            strikeTarget(1.5f, React.CRUMPLE);

            // Dusty impact burst at the stomp.
            for (int i = 0; i < 30; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                // Thirty motes thrown outward in random directions, about one in three tinted
                // SPARK.
                mote(stampAt.add(out.scale(span() * 0.5)),
                        out.scale(0.26 + rnd.nextDouble() * 0.34).add(0, 0.04 + rnd.nextDouble() * 0.1, 0),
                        14 + rnd.nextInt(12), 0.07f, rnd.nextInt(3) == 0 ? SPARK : WHITE, PALE, 0.02f,
                        0.95f);
            }
            // Tighter dust puff kicked flat across the ground.
            for (int i = 0; i < 12; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                // Centred on the target at field height rather than at stampAt, so this puff hugs
                // the ground.
                puff(new Vec3(targetCenter.x, fieldY + 0.12, targetCenter.z).add(out.scale(span() * 0.6)),
                        out.scale(0.14 + rnd.nextDouble() * 0.08).add(0, 0.02, 0),
                        26 + rnd.nextInt(12), 0.4f, 0.055f, DUST, 0.26f);
            }
        }

        // Held contact pin during the brief stamp hold.
        if (age > fallEnd && age <= stampEnd) {
            // press is pinned at 1 for the whole hold, and its decay only takes hold after
            // stampEnd.
            press = 1.0f;
            pressTarget(0.55f);
            if (age % 3 == 0) {
                sound(stampAt, SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 1.6f + rnd.nextFloat() * 0.3f);
            }
            if (age % 2 == 0) {
                mote(stampAt.add(jitter(span() * 0.3)), jitter(0.05).add(0, 0.04, 0),
                        10, 0.05f, SPARK, AMBER, -0.002f, 0.94f);
            }
        }

        // Rebound push off the contact point.
        if (age > stampEnd && !pushed) {
            // Fires once, on the first tick after the hold.
            pushed = true;
            press = Math.max(press, 0.7f);
            sound(stampAt, SoundEvents.SLIME_SQUISH, 0.9f, 1.45f);
            sound(stampAt, SoundEvents.WIND_CHARGE_BURST.value(), 0.6f, 1.55f);
            sound(stampAt, SoundEvents.NOTE_BLOCK_BASS.value(), 0.55f, 1.8f);
            traumaNear(0.14f, 20.0);
            for (int i = 0; i < 16; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(stampAt.add(out.scale(span() * 0.4)),
                        out.scale(0.14 + rnd.nextDouble() * 0.14).add(0, 0.16 + rnd.nextDouble() * 0.12, 0),
                        14 + rnd.nextInt(10), 0.055f, WHITE, PALE, 0.012f, 0.95f);
            }
        }

        // Wind stutters as the ball rides out the rise.
        if (age > stampEnd && age <= reboundEnd && age % 3 == 0) {
            sound(heels(age), SoundEvents.BREEZE_SHOOT, 0.3f, 1.5f);
        }

        // Touchdown.
        if (age > reboundEnd && !landed && age >= landEnd - 6) {
            landed = true;
            // landAt is fixed here, so the prints stay put even if the user later moves.
            landAt = landing();
            landRing = 1.0f;
            sound(landAt, SoundEvents.GRAVEL_BREAK, 0.6f, 1.2f);
            sound(landAt, SoundEvents.WIND_CHARGE_THROW, 0.35f, 1.5f);
            for (int i = 0; i < 8; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(landAt.add(out.scale(span() * 0.35)).add(0, 0.08, 0),
                        out.scale(0.07).add(0, 0.015, 0),
                        22 + rnd.nextInt(10), 0.26f, 0.035f, DUST, 0.2f);
            }
        }

        // Lingering crackle after the hold.
        if (age > stampEnd && crackle > 0.05f && age % 3 == 0 && stampAt != null) {
            // crackle is not held during the stamp, so this runs until about 41 ticks after the
            // stamp, when 0.93 per tick brings it under 0.05.
            mote(stampAt.add(jitter(span() * 0.35)), jitter(0.04),
                    8, 0.045f, SPARK, AMBER, 0f, 0.93f);
            if (age % 6 == 0) {
                sound(stampAt, SoundEvents.NOTE_BLOCK_BIT.value(), 0.16f, 1.85f);
            }
        }

        // Decay runs after all triggers, so a strength set to 1 this tick is drawn at 0.86, 0.93
        // or 0.9; press falls under drawPress's 0.03 cutoff about 24 ticks after the hold.
        press *= 0.86f;
        crackle *= 0.93f;
        dustRing *= 0.9f;
        landRing *= 0.9f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Each draw method checks its own time window or strength and returns early, so all five
        // can be called every frame.
        drawFaller(buffer, cam, camLeft, camUp, t);  // the ride + drop shaft + stomp column
        drawPress(buffer, cam, camLeft, camUp, t);   // squash ribs, plate and foot discs
        drawRebound(buffer, cam, t);                 // growing thrust rings
        drawCrackle(buffer, cam, camLeft, camUp, t); // twin bolt crackle
        drawGround(buffer, cam, t);                  // dust ring + far-side stamps + far ring
    }

    private void drawFaller(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Allows eight ticks past landEnd, but the veil already reaches zero at landEnd-6, so the
        // alpha check below usually stops drawing earlier.
        if (t > landEnd + 8) {
            return;
        }
        // veil stays 1 through the rebound, then falls linearly to 0 at landEnd-6; with reboundEnd
        // 16 and landEnd 23, t=16.5 gives 0.5.
        float veil = t > reboundEnd ? Math.max(0f, 1f - (t - reboundEnd) / Math.max(1, landEnd - 6 - reboundEnd)) : 1f;
        float a = fade * veil;
        if (a <= 0.02f) {
            return;
        }

        Vec3 heel = heels(t);
        float out = legs(t);
        float r = ballRadius() * (1.0f - 0.25f * out);            // ball shrinks as the limbs reach out
        Vec3 hip = heel.add(0, span() * (0.55 + 0.55 * out), 0);  // the rider up on it

        // The wind ball: a pale sphere with a white core.
        FxGeometry.sphereBand(buffer, cam, hip, UP, r, -POLE, POLE, BALL_RINGS, BALL_SIDES,
                PALE, WHITE, 0.35f * a, 0.48f * a);
        FxGeometry.sphereBand(buffer, cam, hip, UP, r * 0.55f, -POLE, POLE, BALL_RINGS, BALL_SIDES,
                WHITE, WHITE, 0.55f * a, 0.62f * a);

        // Reach-out limbs on pale cylinder shards.
        Vec3 side = new Vec3(-lane.z, 0, lane.x);
        // k takes -1 then +1, mirroring a limb to each side of lane.
        for (int k = -1; k <= 1; k += 2) {
            Vec3 top = hip.add(side.scale(span() * 0.22 * k)).subtract(0, r * 0.5, 0);
            Vec3 foot = heel.add(side.scale(span() * 0.26 * k));
            // Width and alpha scale with legs, so the limbs are invisible at t=0 and full at
            // fallEnd.
            FxGeometry.shard(buffer, cam, top, foot, (float) (span() * 0.16 * out + 0.02), PALE, WHITE, 0.8f * out * a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, top, foot, (float) (span() * 0.07), WHITE, 0.85f * out * a);
        }

        // A shaft is drawn during the fall, a stomp column during the hold, and nothing after.
        if (t <= fallEnd) {
            // Tapering shaft reaching down below the heels as they drop.
            float pack = out * out;
            // The nose sits 0.25 to 0.8 spans below the heels as pack grows, but never lower than
            // 0.15 above the field.
            double noseY = Math.max(fieldY + 0.15, heel.y - span() * (0.25 + 0.55 * pack));
            Vec3 nose = new Vec3(heel.x, noseY, heel.z);
            FxGeometry.cylinder(buffer, cam, heel.add(0, span() * 0.1, 0), nose,
                    (float) span() * 0.55f, 0.02f, 12, PALE, WHITE, 0.3f * pack * a, 0.55f * pack * a);
            FxGeometry.disc(buffer, cam, heel, UP, (float) span() * (0.55f + 0.35f * pack), 16,
                    WHITE, PALE, 0.35f * pack * a, 0f);
        } else if (t <= stampEnd) {
            // Fading stomp column pressing onto the contact point.
            float set = 1f - clamp01((t - fallEnd) / Math.max(1, stampEnd - fallEnd));
            // The column base is the contact height, capped by the target's top and floored just
            // above the field.
            double capY = Math.max(fieldY + 0.12, Math.min(targetBox.maxY, contact().y));
            Vec3 from = new Vec3(heel.x, capY + span() * 0.55, heel.z);
            Vec3 to = new Vec3(heel.x, capY, heel.z);
            FxGeometry.cylinder(buffer, cam, from, to, (float) span() * 0.45f, (float) span() * 0.05f,
                    12, WHITE, SPARK, 0.25f * set * a, 0.55f * set * a);
        }

        // Soft puff around the ball.
        FxGeometry.puff(buffer, cam, camLeft, camUp, hip.x, hip.y, hip.z, r * 1.25f, WHITE, PALE, 0.22f * a, 12);
    }

    private void drawPress(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn before the stamp, or after press decays under 0.03.
        if (press <= 0.03f || stampAt == null) {
            return;
        }
        float a = press * fade;
        double top = stampAt.y;
        double bottom = fieldY + 0.08;
        double bulge = targetBox.getXsize() * (0.55 + 0.45 * press); // widens with the press

        // Four ribbon faces — a squashed column that bulges around the target.
        for (int i = 0; i < SQUASH_RIBS; i++) {
            // Four ribs at 90-degree steps, offset by 0.4 rad so none lines up with the world
            // axes.
            double ang = Math.PI / 2 * i + 0.4;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3[] pts = new Vec3[RIB_POINTS];
            for (int p = 0; p < RIB_POINTS; p++) {
                float k = p / (float) (RIB_POINTS - 1);
                double y = top + (bottom - top) * k;
                // Sine profile: the ribs hug the target's half-width at top and bottom and bulge
                // at mid-height; width 0.6 at press 1 gives 0.3 at the ends and 0.9 in the middle.
                double wide = Math.sin(k * Math.PI) * bulge + targetBox.getXsize() * 0.5;
                pts[p] = new Vec3(targetCenter.x, y, targetCenter.z).add(out.scale(wide));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (span() * 0.16), (float) (span() * 0.06),
                    WHITE, PALE, 0.7f * a, 0.2f * a);
        }

        // Expanding plate spreading from the stomp.
        float plate = (float) (targetBox.getXsize() * 0.6 + span() * (0.6 + (1f - press) * 2.6));
        FxGeometry.ring(buffer, cam, targetCenter.x, stampAt.y - targetBox.getYsize() * 0.15, targetCenter.z,
                plate, (float) span() * 0.26f, WHITE, 0.55f * a, RING_SEGMENTS);
        FxGeometry.disc(buffer, cam, new Vec3(targetCenter.x, stampAt.y - targetBox.getYsize() * 0.15, targetCenter.z),
                UP, plate * 0.7f, 20, PALE, WHITE, 0.22f * a, 0f);

        // Crackling foot discs at the struck point.
        Vec3 side = new Vec3(-lane.z, 0, lane.x);
        // Uses the same 0.26-span side offset as the limb feet and the crackle hoops.
        for (int k = -1; k <= 1; k += 2) {
            Vec3 foot = stampAt.add(side.scale(span() * 0.26 * k));
            FxGeometry.disc(buffer, cam, foot, UP, (float) span() * 0.34f, 12, WHITE, SPARK, 0.75f * a, 0.1f * a);
        }
    }

    private void drawRebound(VertexConsumer buffer, Vec3 cam, float t) {
        // Starts only once the push flag is set and stops six ticks past reboundEnd.
        if (!pushed || stampAt == null || t > reboundEnd + 6) {
            return;
        }
        // k is rebound progress; overall alpha reaches 0 at reboundEnd, so the check below also
        // ends drawing there.
        float k = clamp01((t - stampEnd) / Math.max(1, reboundEnd - stampEnd));
        float a = (1f - k) * fade;
        if (a <= 0.03f) {
            return;
        }
        for (int i = 0; i < REBOUND_RINGS; i++) {
            // Each ring lags the previous by 0.16, so ring 1 appears at k=0.16 and ring 2 at
            // k=0.32; each rises to 30% of the apex and widens from 0.7 to 2.8 spans while fading.
            float lag = clamp01(k - i * 0.16f);
            if (lag <= 0) {
                continue;
            }
            double y = stampAt.y + apex() * 0.3 * lag;
            float r = (float) span() * (0.7f + 2.1f * lag);
            FxGeometry.ring(buffer, cam, stampAt.x, y, stampAt.z, r, (float) span() * 0.14f,
                    i == 0 ? WHITE : PALE, 0.42f * (1f - lag) * fade, 22);
        }
    }

    private void drawCrackle(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (crackle <= 0.04f || stampAt == null) {
            return;
        }
        float a = crackle * fade;
        Vec3 side = new Vec3(-lane.z, 0, lane.x);
        Vec3 left = stampAt.add(side.scale(span() * 0.26));
        Vec3 right = stampAt.subtract(side.scale(span() * 0.26));

        // Twin current hoops at the heel points, wobbling around the lane axis.
        for (int k = 0; k < 2; k++) {
            Vec3 heel = k == 0 ? left : right;
            // Tilts lane up and down with a sine of t; the 2.1 phase offset keeps the two hoops
            // out of step.
            Vec3 axis = lane.add(0, 0.35 * Math.sin(t * 0.4 + k * 2.1), 0).normalize();
            hoopOfCurrent(buffer, cam, heel, axis, (float) span() * 0.34f, (float) span() * 0.05f,
                    SPARK, WHITE, 0.75f * a);
            hoopOfCurrent(buffer, cam, heel, axis, (float) span() * 0.2f, (float) span() * 0.025f,
                    WHITE, SPARK, 0.6f * a);
        }

        // Bolts arcing between the two heel points.
        Random fr = new Random((long) t * 31 + 7);
        for (int i = 0; i < CRACKLE_ARCS; i++) {
            double lift = 0.04 + fr.nextDouble() * span() * 0.22;
            // Each end starts 4–12% inward from its heel point and lifts by a random height of up
            // to about a fifth of a span.
            Vec3 from = left.lerp(right, 0.04 + fr.nextDouble() * 0.08).add(0, lift, 0);
            Vec3 to = right.lerp(left, 0.04 + fr.nextDouble() * 0.08).add(0, fr.nextDouble() * span() * 0.18, 0);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, fr.nextLong(),
                    (float) span() * 0.06f, SPARK, 0.7f * a, 5);
        }
    }

    /** A hoop traced by thin cylinder segments around the given axis. */
    private static void hoopOfCurrent(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis,
                                      float radius, float tube, int colorA, int colorB, float alpha) {
        // A zero-length axis falls back to world up.
        Vec3 n = axis.lengthSqr() < 1.0E-9 ? new Vec3(0, 1, 0) : axis.normalize();
        // The reference is picked away from the axis, so the cross product below never nears zero.
        Vec3 ref = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        // u and v are unit vectors perpendicular to the axis and to each other, spanning the
        // hoop's plane.
        Vec3 u = n.cross(ref).normalize();
        Vec3 v = n.cross(u).normalize();
        Vec3 prev = center.add(u.scale(radius));
        // The last segment ends at angle 2π, back at the start, closing the loop.
        for (int i = 1; i <= HOOP_SEGMENTS; i++) {
            double ang = Math.PI * 2 * i / HOOP_SEGMENTS;
            Vec3 next = center.add(u.scale(Math.cos(ang) * radius)).add(v.scale(Math.sin(ang) * radius));
            FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, HOOP_SIDES,
                    colorA, colorB, alpha, alpha * 0.75f);
            prev = next;
        }
    }

    /** Dust ring spreading from the stomp, plus prints and a ring at the landing spot. */
    private void drawGround(VertexConsumer buffer, Vec3 cam, float t) {
        if (dustRing > 0.03f && stampAt != null && stampTick >= 0) {
            // Radius grows from 0.9 to 4.1 spans over 14 ticks after the stamp, then holds while
            // dustRing fades it out.
            float spread = clamp01((t - stampTick) / 14f);
            float r = (float) span() * (0.9f + spread * 3.2f);
            FxGeometry.ring(buffer, cam, targetCenter.x, fieldY + 0.05, targetCenter.z, r,
                    (float) span() * 0.2f, TAN, 0.4f * dustRing * fade, RING_SEGMENTS);
        }
        if (landRing > 0.03f && landed && landAt != null) {
            float a = landRing * fade;
            Vec3 side = new Vec3(-lane.z, 0, lane.x);
            for (int k = -1; k <= 1; k += 2) {
                Vec3 print = landAt.add(side.scale(span() * 0.22 * k)).add(0, 0.05, 0);
                FxGeometry.disc(buffer, cam, print, UP, (float) span() * 0.26f, 12, TAN, DUST, 0.45f * a, 0f);
            }
            // The ring widens from 0.5 to 1.7 spans as landRing decays.
            FxGeometry.ring(buffer, cam, landAt.x, fieldY + 0.05, landAt.z,
                    (float) span() * (0.5f + (1f - landRing) * 1.2f), (float) span() * 0.12f, PALE, 0.3f * a, 20);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The shadow is drawn only while press exceeds 0.04, so it fades along with the squash
        // column.
        if (press <= 0.04f) {
            return;
        }
        // Shadow pooled on the ground under the pressed target.
        FxGeometry.disc(fog, cam, new Vec3(targetCenter.x, fieldY + 0.03, targetCenter.z), UP,
                (float) (targetBox.getXsize() * 0.7 + span() * 0.4), 18, DUST, DUST, 0.35f * press * fade, 0f);
    }
}
