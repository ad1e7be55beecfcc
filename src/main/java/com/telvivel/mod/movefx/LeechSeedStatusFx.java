/*
 * Draws a status effect around its target: three thorned vine coils wrap the body and tighten, a
 * bright wave runs up them while motes feed a drop on the side facing the recipient, then the drop
 * flies as a spindle on a raised arc to a second entity (or drifts off fading when there is none)
 * and a funnel, core and turning blades bloom on the recipient. onTick runs once per tick, firing
 * sounds, gestures and particles at fixed beats and refreshing the recipient; renderCore and
 * renderDark redraw everything each frame from the partial tick t. They share the beat ticks, a
 * per-tick body outline cache and the state frozen at departure.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.BodyVolume;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class LeechSeedStatusFx extends AbstractSelfFx {
    /**
     * Packed 0xAARRGGBB colours, all fully opaque; alpha is applied separately per draw call.
     */
    private static final int LIFE_GREEN = 0xFF7CD93A;
    private static final int LIFE_GOLD = 0xFFFFD264;
    private static final int BLOOM_WARM = 0xFFFFEFB4;
    private static final int VINE_BODY = 0xFF2F4C1B;
    private static final int VINE_DARK = 0xFF16260C;
    private static final int SEAM_LIME = 0xFFC2F063;

    /**
     * Beat positions on a 32-tick reference schedule; beat() rescales each one to the real
     * duration.
     */
    private static final int NOMINAL = 32;
    private static final int CINCH_N = 8;
    private static final int GATHER_N = 15;
    private static final int DEPART_N = 16;
    private static final int ARRIVE_N = 26;
    private static final int END_N = 32;

    /**
     * Along each coil k runs 0..1: pitch climbs from COIL_LOW to COIL_HIGH radians over COIL_TURNS
     * turns, swell eases from COIL_LOOSE to COIL_TIGHT while cinching, the pull wave dents it by
     * PULL_BITE with Gaussian width PULL_WIDTH, and the SLACK terms loosen and lower it during the
     * bloom.
     */
    private static final int COILS = 3;
    private static final int COIL_SEGS = 9;
    private static final int COIL_SIDES = 5;
    private static final double COIL_TURNS = 1.3;
    private static final double COIL_LOW = -0.7;
    private static final double COIL_HIGH = 0.38;
    private static final double COIL_LOOSE = 1.24;
    private static final double COIL_TIGHT = 1.0;
    private static final double PULL_BITE = 0.11;
    private static final double PULL_WIDTH = 0.22;
    private static final double SLACK_SWELL = 0.09;
    private static final double SLACK_SAG = 0.16;

    /**
     * Every OF_BODY constant multiplies bodyR(); a FLOOR keeps small bodies from shrinking a size
     * below that value.
     */
    private static final double VINE_WIDTH_OF_BODY = 0.15;
    private static final double VINE_WIDTH_FLOOR = 0.045;
    private static final double SEAM_WIDTH_SHARE = 0.45;
    private static final double SEAM_LIFT = 0.035;

    private static final int THORNS_PER_COIL = 3;
    private static final double THORN_LEN_OF_BODY = 0.30;
    private static final double THORN_WIDTH_SHARE = 0.55;
    private static final double THORN_STAND = 0.7;
    private static final double THORN_BITE = 0.55;

    private static final double HARVEST_PITCH = 0.02;
    private static final double HARVEST_SWELL = 1.32;
    private static final double DROP_R_OF_BODY = 0.30;
    private static final float FEEDER_K = 0.86f;
    private static final int FEEDER_SEGS = 3;

    private static final double SPINDLE_LEN_OF_BODY = 0.95;
    private static final double SPINDLE_R_OF_BODY = 0.26;
    private static final int SPINDLE_SIDES = 6;
    private static final int TAIL_POINTS = 7;
    private static final float TAIL_STEP = 0.045f;
    private static final double ARC_LIFT_SHARE = 0.16;
    private static final double ARC_LIFT_CAP = 1.8;
    private static final double ARC_LIFT_FLOOR = 0.2;
    private static final float SINK_SPAN = 0.25f;
    /**
     * Recipients whose box center is farther than this many blocks from the effect center count as
     * absent.
     */
    private static final double MAX_REACH = 40.0;

    private static final float RECIP_FADE = 0.15f;
    private static final double DRIFT_OF_BODY = 2.4;
    private static final double DRIFT_FLOOR = 3.0;
    private static final int BLADES = 6;
    private static final double BLADE_LEN_OF_BODY = 0.9;
    private static final int FUNNEL_SIDES = 10;

    /**
     * The body outline is sampled at 12 yaws on a ray slightly below center, each result clamped
     * to 0.45..1.6 times the box edge distance in that direction.
     */
    private static final int PROFILE_YAWS = 12;
    private static final double PROFILE_PITCH = -0.16;
    private static final double PROFILE_MIN = 0.45;
    private static final double PROFILE_MAX = 1.6;
    /**
     * About pi/2, so a band from -POLE to POLE covers the whole sphere.
     */
    private static final float POLE = 1.5708f;

    /**
     * Negative means no recipient; the parcel then drifts and fades.
     */
    private final int recipientId;
    private boolean recipientLive;
    /**
     * 1 while the recipient is tracked, then drops by RECIP_FADE per tick, reaching 0 seven ticks
     * after loss, which hides the bloom.
     */
    private float recipHold = 1f;
    /**
     * Fixed at departTick; decides between landing and driftTo and whether the parcel fades while
     * flying.
     */
    private boolean flightHadTarget;
    /**
     * The recipient fields keep their last seen values once tracking fails.
     */
    private Vec3 landing;
    private Vec3 recipCenter;
    private double recipRx = 0.6, recipRy = 0.8;
    private double recipFloor;
    private BodyVolume.Shape recipShape;
    /**
     * NaN until measured; every comparison with NaN is false, so the recipTop > recipFloor checks
     * skip it.
     */
    private double recipTop = Double.NaN;

    /**
     * Both set once at departTick so the drift path stops following the body afterwards.
     */
    private Vec3 departFrom, driftTo;
    /**
     * Angle of departDir in the (cos, sin) convention used by shell, so the harvest point sits on
     * the side facing the recipient.
     */
    private final double harvestYaw;

    private final int cinchEnd;
    private final int gatherEnd;
    private final int departTick;
    private final int arriveTick;
    private final int endTick;

    /**
     * profiled marks slots that got a real measurement, so a later miss keeps that value instead
     * of falling back to the box.
     */
    private final double[] profile = new double[PROFILE_YAWS];
    private final boolean[] profiled = new boolean[PROFILE_YAWS];
    private Vec3 half;
    /**
     * Never equal to a real age, so the first use measures.
     */
    private int profileTick = Integer.MIN_VALUE;

    /**
     * tailPath[n] holds exactly n slots for n from 2 to TAIL_POINTS, giving drawTail a correctly
     * sized array without allocating each frame.
     */
    private final Vec3[] tailSamples = new Vec3[TAIL_POINTS];
    private final Vec3[][] tailPath = new Vec3[TAIL_POINTS + 1][];

    /**
     * No recipient id, so the flight drifts away.
     */
    LeechSeedStatusFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        this(user, feet, scale, durationTicks, -1);
    }

    LeechSeedStatusFx(Entity user, Vec3 feet, float scale, int durationTicks, int recipientEntityId) {
        super(user, feet, scale, durationTicks);
        this.recipientId = recipientEntityId;

        // For duration 16: cinchEnd 4, gatherEnd 8, departTick max(9, 8) = 9, arriveTick max(15,
        // 13) = 15, endTick max(18, 16) = 18; the max terms keep each phase at least a few ticks
        // long and in order.
        this.cinchEnd = beat(CINCH_N);
        this.gatherEnd = Math.max(cinchEnd + 3, beat(GATHER_N));
        this.departTick = Math.max(gatherEnd + 1, beat(DEPART_N));
        this.arriveTick = Math.max(departTick + 6, beat(ARRIVE_N));
        this.endTick = Math.max(arriveTick + 3, beat(END_N));

        for (int i = 2; i <= TAIL_POINTS; i++) tailPath[i] = new Vec3[i];

        // Must run before departDir so landing is known and the harvest side faces the recipient.
        trackRecipient();

        Vec3 d = departDir();
        this.harvestYaw = Math.atan2(d.z, d.x);
    }

    /**
     * Integer product first, then float division; with duration 48 and nominal 15 the result is
     * round(22.5) = 23, never below 1.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /**
     * Runs each tick; recipientLive is cleared first so any failed check below leaves it false
     * while the last center, radii and landing stay in place.
     */
    private void trackRecipient() {
        recipientLive = false;
        if (recipientId < 0) return;
        Entity self = targetEntity();
        if (self != null && self.getId() == recipientId) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Entity other = level.getEntity(recipientId);
        if (other == null || other.isRemoved()) return;
        AABB box = drawnBox(other);
        Vec3 c = box.getCenter();
        // Squared distances, compared against 40 squared = 1600.
        if (c.distanceToSqr(center()) > MAX_REACH * MAX_REACH) return;
        recipientLive = true;
        recipCenter = c;
        // Half the narrower horizontal side, at least 0.35; the half height is at least 0.45.
        recipRx = Math.max(0.35, Math.min(box.getXsize(), box.getZsize()) * 0.5);
        recipRy = Math.max(0.45, box.getYsize() * 0.5);
        recipFloor = box.minY;
        landing = new Vec3(c.x, c.y + box.getYsize() * 0.10, c.z);
        // request the recipient's body volume so its shape and top can be used
        BodyVolume.want(recipientId);
        BodyVolume.Shape s = BodyVolume.body(recipientId);
        // A null shape or a top not above the floor keeps the previous value.
        if (s != null) recipShape = s;
        double top = BodyVolume.top(recipientId);
        if (top > recipFloor) recipTop = top;
    }

    /**
     * Horizontal unit vector toward landing, else from the target's yaw as (-sin, cos), else +X
     * when both are missing or nearly zero length.
     */
    private Vec3 departDir() {
        Vec3 flat = null;
        if (landing != null) {
            Vec3 d = landing.subtract(center());
            flat = new Vec3(d.x, 0.0, d.z);
        }
        if (flat == null || flat.lengthSqr() < 1.0e-6) {
            Entity self = targetEntity();
            if (self != null) {
                double yaw = Math.toRadians(self.getYRot());
                flat = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
            }
        }
        if (flat == null || flat.lengthSqr() < 1.0e-6) return new Vec3(1, 0, 0);
        return flat.normalize();
    }

    /**
     * A body 0.6 wide gives 1.44, so the floor of 3 blocks applies.
     */
    private double driftReach() {
        return Math.max(DRIFT_FLOOR, Math.max(body().getXsize(), body().getZsize()) * DRIFT_OF_BODY);
    }

    /**
     * With a target the end follows landing as the recipient moves; until driftTo exists it
     * projects a drift from the center, 30% of the height up.
     */
    private Vec3 journeyEnd() {
        if (flightHadTarget && landing != null) return landing;
        if (driftTo != null) return driftTo;
        return center().add(departDir().scale(driftReach())).add(0.0, height() * 0.30, 0.0);
    }

    private Vec3 half() {
        measureProfile();
        return half;
    }

    private double bodyR() {
        return Math.max(0.3, Math.min(body().getXsize(), body().getZsize()) * 0.5);
    }

    /**
     * Distance from the center to the box edge along yaw: with half sizes 0.5 and 0.5 at 45
     * degrees both terms give 0.707; a near-zero axis term is replaced by 1e9 so the other side
     * decides.
     */
    private double hullR(double yaw) {
        double c = Math.abs(Math.cos(yaw));
        double s = Math.abs(Math.sin(yaw));
        Vec3 h = half();
        double byX = c > 1.0e-4 ? h.x / c : 1.0e9;
        double byZ = s > 1.0e-4 ? h.z / s : 1.0e9;
        return Math.min(byX, byZ);
    }

    /**
     * Point on a squashed shell: horizontal radius from the outline scaled by cos(pitch), height
     * from half.y scaled by sin(pitch), both times swell.
     */
    private Vec3 shell(double yaw, double pitch, double swell) {
        double r = outlineR(yaw) * Math.cos(pitch) * swell;
        return center().add(Math.cos(yaw) * r,
                Math.sin(pitch) * half().y * swell,
                Math.sin(yaw) * r);
    }

    /**
     * Linear blend between neighbouring samples: yaw 0.6 gives at about 1.146, so slots 1 and 2
     * with f about 0.146; floorMod wraps negative yaws and slot 11 blends into slot 0.
     */
    private double outlineR(double yaw) {
        measureProfile();
        double at = yaw / (Math.PI * 2.0 / PROFILE_YAWS);
        double floor = Math.floor(at);
        double f = at - floor;
        int a = Math.floorMod((int) floor, PROFILE_YAWS);
        int b = (a + 1 == PROFILE_YAWS) ? 0 : a + 1;
        return profile[a] * (1.0 - f) + profile[b] * f;
    }

    private void measureProfile() {
        if (profileTick == age) return;
        // Set before hullR runs, because hullR calls half() back into this method; the early
        // return stops the recursion.
        profileTick = age;
        half = new Vec3(Math.max(0.3, body().getXsize() * 0.5),
                Math.max(0.3, body().getYsize() * 0.5),
                Math.max(0.3, body().getZsize() * 0.5));
        BodyVolume.Shape s = bodyShape();
        Vec3 c = center();
        double fromY = c.y + Math.sin(PROFILE_PITCH) * half.y;
        for (int i = 0; i < PROFILE_YAWS; i++) {
            double yaw = Math.PI * 2.0 / PROFILE_YAWS * i;
            double hull = hullR(yaw);
            double r = s == null ? -1 : s.extent(c.x, fromY, c.z, Math.cos(yaw), 0.0, Math.sin(yaw), null);
            if (r > 0) {
                profile[i] = Math.max(hull * PROFILE_MIN, Math.min(hull * PROFILE_MAX, r));
                profiled[i] = true;
            } else if (!profiled[i]) {
                profile[i] = hull;
            }
        }
    }

    private float vineWidth() {
        return (float) Math.max(VINE_WIDTH_FLOOR, bodyR() * VINE_WIDTH_OF_BODY);
    }

    /**
     * cinch covers ticks 0..cinchEnd, pull the span to gatherEnd, bloom arriveTick to endTick,
     * each clamped to 0..1.
     */
    private float cinch(float t) {
        return clamp01(t / (float) cinchEnd);
    }

    private float pull(float t) {
        return clamp01((t - cinchEnd) / (float) Math.max(1, gatherEnd - cinchEnd));
    }

    /**
     * Only the low end is clamped: with departTick 16 and arriveTick 26, t 21 gives 0.5 and t 28.5
     * gives 1.25, which drawJourney uses to sink the parcel.
     */
    private float flight(float t) {
        float k = (t - departTick) / (float) Math.max(1, arriveTick - departTick);
        return k < 0f ? 0f : k;
    }

    private float bloom(float t) {
        return clamp01((t - arriveTick) / (float) Math.max(1, endTick - arriveTick));
    }

    private Vec3 harvestPoint() {
        return shell(harvestYaw, HARVEST_PITCH, HARVEST_SWELL);
    }

    /**
     * The three coils start 120 degrees apart; the sag lowers higher points (larger k) more as the
     * bloom grows.
     */
    private Vec3 coilPoint(int c, float k, float t) {
        double pitch = COIL_LOW + (COIL_HIGH - COIL_LOW) * k;
        double yaw = harvestYaw + Math.PI * 2.0 / COILS * c + k * COIL_TURNS * Math.PI * 2.0;
        return shell(yaw, pitch, coilSwell(k, t))
                .subtract(0.0, SLACK_SAG * bloom(t) * half().y * k, 0.0);
    }

    /**
     * Halfway through cinching swell is 1.12; at p 0.5 the point k 0.5 dips to 1.0 minus 0.11 =
     * 0.89, and the dent is off outside the pull phase.
     */
    private double coilSwell(float k, float t) {
        double swell = COIL_LOOSE + (COIL_TIGHT - COIL_LOOSE) * cinch(t);
        float p = pull(t);
        if (p > 0f && p < 1f) {
            double off = (k - p) / PULL_WIDTH;
            swell -= PULL_BITE * Math.exp(-0.5 * off * off);
        }
        return swell + SLACK_SWELL * bloom(t);
    }

    private Vec3 parcelFrom() {
        return departFrom != null ? departFrom : harvestPoint();
    }

    /**
     * A 5-block gap gives 0.2 + 0.8 = 1.0; a 20-block gap hits the 1.8 cap, giving 2.0.
     */
    private double arcLift(Vec3 from, Vec3 to) {
        return ARC_LIFT_FLOOR + Math.min(ARC_LIFT_CAP, to.subtract(from).length() * ARC_LIFT_SHARE);
    }

    /**
     * travel stops at 1, so past arrival the parcel rests at the end; the sine lift peaks at
     * mid-flight and is zero at both ends.
     */
    private Vec3 parcelAt(float k, Vec3 from, Vec3 to, double lift) {
        float travel = k < 1f ? k : 1f;
        return from.lerp(to, travel).add(0.0, Math.sin(travel * Math.PI) * lift, 0.0);
    }

    @Override
    protected void onTick() {
        // Refreshed every tick so landing and the bloom follow a moving recipient.
        trackRecipient();
        recipHold = recipientLive ? 1f : Math.max(0f, recipHold - RECIP_FADE);

        if (age == 1) {
            sound(center(), SoundEvents.VINE_STEP, 0.35f, 0.7f);
        }

        if (age == cinchEnd) {
            sound(center(), SoundEvents.MOSS_BREAK, 0.40f, 0.7f);
            sound(center(), SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.32f, 0.95f);
            traumaNear(0.07f, 14.0);
            strikeTarget(0.40f, React.CRUMPLE);
        }

        // Freezes the start point and drift target and records whether a recipient was live at
        // this moment.
        if (age == departTick) {
            departFrom = harvestPoint();
            driftTo = departFrom.add(departDir().scale(driftReach())).add(0.0, height() * 0.25, 0.0);
            flightHadTarget = recipientLive;
            sound(departFrom, SoundEvents.CAVE_VINES_BREAK, 0.30f, 1.3f);
        }

        // Arrival needs a target at departure and one still live now; otherwise a softer sound
        // marks the spot.
        if (age == arriveTick) {
            Vec3 at = journeyEnd();
            if (arrived()) {
                sound(at, SoundEvents.AMETHYST_BLOCK_PLACE, 0.38f, 1.4f);
                sound(at, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.40f, 0.9f);
                RigGestures.gather(recipientId, -1, 0.75f);
            } else {
                sound(at, SoundEvents.MOSS_BREAK, 0.20f, 1.45f);
            }
        }
        // a second gather gesture two ticks after arrival
        if (age == arriveTick + 2 && arrived()) {
            RigGestures.gather(recipientId, -1, 0.75f);
        }

        // Feed motes on even ticks of the pull phase only.
        if (age > cinchEnd && age <= gatherEnd && age % 2 == 0) {
            shedIntoDrop();
        }

        if (age > departTick && age <= arriveTick) {
            trailSpindle();
        }

        // Rising motes on odd ticks while the recipient stays tracked.
        if (age > arriveTick && arrived() && recipCenter != null && age % 2 == 1) {
            liftBloom();
        }
    }

    private boolean arrived() {
        return flightHadTarget && recipientLive && recipCenter != null;
    }

    /**
     * Motes leave each coil 86% along it and move 6% of the gap to the harvest point per tick.
     */
    private void shedIntoDrop() {
        Vec3 at = harvestPoint();
        for (int c = 0; c < COILS; c++) {
            Vec3 from = coilPoint(c, FEEDER_K, age);
            mote(from, at.subtract(from).scale(0.06), 7,
                    0.03f * scale, LIFE_GOLD, LIFE_GREEN, 0f, 0.9f);
        }
    }

    /**
     * Sampled at the whole-tick age, so motes trail the smoothly drawn parcel.
     */
    private void trailSpindle() {
        Vec3 from = parcelFrom();
        Vec3 to = journeyEnd();
        Vec3 head = parcelAt(flight(age), from, to, arcLift(from, to));
        mote(head.add(jitter(0.05)), jitter(0.012), 9,
                0.032f * scale, BLOOM_WARM, LIFE_GOLD, -0.002f, 0.92f);
    }

    private void liftBloom() {
        for (int i = 0; i < 2; i++) {
            Vec3 at = recipCenter.add(jitter(recipRx * 0.8)).add(0.0, recipRy * 0.20, 0.0);
            mote(at, new Vec3(0.0, 0.035 + rnd.nextDouble() * 0.02, 0.0),
                    12, 0.034f * scale, BLOOM_WARM, LIFE_GOLD, -0.0025f, 0.94f);
        }
    }

    /**
     * Glowing parts draw in time order: seams, feeders, drop, flight, bloom.
     */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawSeams(buffer, cam, t);
        drawFeeders(buffer, cam, t);
        drawDrop(buffer, cam, t);
        drawJourney(buffer, cam, camLeft, camUp, t);
        drawBloom(buffer, cam, t);
    }

    private void drawSeams(VertexConsumer buffer, Vec3 cam, float t) {
        // At full pull with no bloom and full fade lit is 0.8; the bloom dims seams to 10%.
        float lit = (0.35f + 0.45f * pull(t)) * (1f - bloom(t) * 0.9f) * fade;
        if (lit <= 0.02f) return;
        float w = (float) (vineWidth() * SEAM_WIDTH_SHARE) * scale;
        float p = pull(t);
        boolean wave = p > 0f && p < 1f;
        for (int c = 0; c < COILS; c++) {
            Vec3 prev = seamPoint(c, 0f, t);
            for (int i = 1; i <= COIL_SEGS; i++) {
                float k0 = (i - 1) / (float) COIL_SEGS;
                float k1 = i / (float) COIL_SEGS;
                Vec3 next = seamPoint(c, k1, t);
                // Segments near the wave front glow up to 2.6 times brighter, capped at 1 after
                // multiplying by lit.
                float g0 = wave ? 1f + 1.6f * (float) Math.exp(-0.5 * Math.pow((k0 - p) / PULL_WIDTH, 2)) : 1f;
                FxGeometry.cylinder(buffer, cam, prev, next, w, w, 3,
                        SEAM_LIME, LIFE_GOLD, Math.min(1f, lit * g0), Math.min(1f, lit * g0 * 0.75f));
                prev = next;
            }
        }
    }

    /**
     * Must stay in step with coilPoint; SEAM_LIFT sets seams just outside the vines.
     */
    private Vec3 seamPoint(int c, float k, float t) {
        double pitch = COIL_LOW + (COIL_HIGH - COIL_LOW) * k;
        double yaw = harvestYaw + Math.PI * 2.0 / COILS * c + k * COIL_TURNS * Math.PI * 2.0;
        return shell(yaw, pitch, coilSwell(k, t) + SEAM_LIFT)
                .subtract(0.0, SLACK_SAG * bloom(t) * half().y * k, 0.0);
    }

    private void drawFeeders(VertexConsumer buffer, Vec3 cam, float t) {
        float p = pull(t);
        if (p <= 0f) return;
        float f = flight(t);
        // Strands grow toward the harvest point with pull and shrink back as the flight advances,
        // vanishing at arrival.
        float reach = p * (1f - f);
        if (reach <= 0.03f) return;
        float a = 0.55f * reach * fade;
        float w = (float) (vineWidth() * 0.30) * scale;
        Vec3 to = harvestPoint();
        for (int c = 0; c < COILS; c++) {
            Vec3 from = coilPoint(c, FEEDER_K, t);
            Vec3 prev = from;
            for (int i = 1; i <= FEEDER_SEGS; i++) {
                float k = i / (float) FEEDER_SEGS * reach;
                Vec3 next = from.lerp(to, k);
                FxGeometry.cylinder(buffer, cam, prev, next, w, w * 1.4f, 3,
                        LIFE_GREEN, LIFE_GOLD, a * 0.6f, a);
                prev = next;
            }
        }
    }

    private void drawDrop(VertexConsumer buffer, Vec3 cam, float t) {
        float p = pull(t);
        // The drop grows with pull and is gone from departTick, when the spindle takes over.
        if (p <= 0f || t >= departTick) return;
        float r = (float) (bodyR() * DROP_R_OF_BODY * p) * scale;
        if (r <= 0.01f) return;
        FxGeometry.sphereBand(buffer, cam, harvestPoint(), new Vec3(0, 1, 0),
                r, -POLE, POLE, 4, FUNNEL_SIDES, LIFE_GREEN, LIFE_GOLD, 0.55f * fade, 0.9f * fade);
    }

    private void drawJourney(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < departTick) return;
        float k = flight(t);
        if (k >= 1f + SINK_SPAN) return;
        // Untargeted flights fade as 1 - k squared (0.75 at k 0.5) and are gone by k 1, so the
        // sink only affects targeted ones.
        float a = fade * (flightHadTarget ? 1f : (1f - k * k));
        if (a <= 0.03f) return;
        // past arrival (k > 1) the parcel shrinks away over SINK_SPAN
        float sink = 1f - clamp01((k - 1f) / SINK_SPAN);
        if (sink <= 0.02f) return;

        Vec3 from = parcelFrom();
        Vec3 to = journeyEnd();
        double lift = arcLift(from, to);
        Vec3 head = parcelAt(k, from, to, lift);
        // Direction from a sample 0.05 behind; at k 0, or past about 1.05 where both clamp to the
        // end, the two match and departDir is used.
        Vec3 back = parcelAt(Math.max(0f, k - 0.05f), from, to, lift);
        Vec3 axis = head.subtract(back);
        Vec3 unit = axis.lengthSqr() < 1.0e-8 ? departDir() : axis.normalize();

        // Two cones meeting at mid, 45% back from head, plus a sphere there, all scaled down by
        // sink.
        float len = (float) (bodyR() * SPINDLE_LEN_OF_BODY) * scale * sink;
        float r = (float) (bodyR() * SPINDLE_R_OF_BODY) * scale * sink;
        Vec3 tail = head.subtract(unit.scale(len));
        Vec3 mid = head.subtract(unit.scale(len * 0.45));
        FxGeometry.cylinder(buffer, cam, tail, mid, 0f, r, SPINDLE_SIDES,
                LIFE_GREEN, LIFE_GOLD, a * 0.45f, a * 0.95f);
        FxGeometry.cylinder(buffer, cam, mid, head, r, 0f, SPINDLE_SIDES,
                LIFE_GOLD, BLOOM_WARM, a * 0.95f, a * 0.85f);
        FxGeometry.sphereBand(buffer, cam, mid, unit, r * 0.72f,
                -POLE, POLE, 3, 8, LIFE_GOLD, BLOOM_WARM, a * 0.6f, a * 0.85f);

        drawTail(buffer, cam, camLeft, camUp, k, r, a, from, to, lift);
    }

    /**
     * Samples run oldest first, 0.045 apart; at k 0.1 only three fall within 0..1, and fewer than
     * two draws nothing.
     */
    private void drawTail(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          float k, float r, float a, Vec3 from, Vec3 to, double lift) {
        int n = 0;
        for (int i = TAIL_POINTS - 1; i >= 0; i--) {
            float at = k - TAIL_STEP * i;
            if (at < 0f || at > 1f) continue;
            tailSamples[n++] = parcelAt(at, from, to, lift);
        }
        if (n < 2) return;
        Vec3[] path = tailPath[n];
        System.arraycopy(tailSamples, 0, path, 0, n);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, path,
                r * 0.25f, r * 1.05f, LIFE_GREEN, LIFE_GOLD, a * 0.10f, a * 0.65f);
    }

    private void drawBloom(VertexConsumer buffer, Vec3 cam, float t) {
        // Hidden once recipHold has faded after the recipient was lost.
        if (!flightHadTarget || recipCenter == null || recipHold <= 0.02f) return;
        float b = bloom(t);
        if (b <= 0f) return;
        float rise = clamp01(b * 2.4f);
        // rise reaches 1 at b about 0.42; past b 0.5 power falls linearly to 20%, so b 0.75 gives
        // 0.6 before fade.
        float power = rise * (1f - clamp01((b - 0.5f) / 0.5f) * 0.8f) * fade * recipHold;
        if (power <= 0.02f) return;

        // chest height and blade reach, limited by the measured body top when known
        double chestY = recipCenter.y + recipRy * 0.55;
        double reach = recipRy;
        if (recipTop > recipFloor) {
            reach = (recipTop - recipFloor) * 0.5;
            if (recipTop < chestY) chestY = recipTop;
        }

        // Funnel from just above the floor to chest height, wide at the base and narrow at the
        // top.
        Vec3 floorPt = new Vec3(recipCenter.x, recipFloor + 0.02, recipCenter.z);
        Vec3 chest = new Vec3(recipCenter.x, chestY, recipCenter.z);
        FxGeometry.cylinder(buffer, cam, floorPt, chest,
                (float) (recipRx * 1.05) * scale, (float) (recipRx * 0.20) * scale,
                FUNNEL_SIDES, LIFE_GOLD, BLOOM_WARM, power * 0.18f, power * 0.42f);

        float core = (float) (recipRx * (0.16 + 0.32 * rise)) * scale;
        FxGeometry.sphereBand(buffer, cam, chest, new Vec3(0, 1, 0),
                core, -POLE, POLE, 3, FUNNEL_SIDES, LIFE_GOLD, BLOOM_WARM, power * 0.55f, power * 0.85f);

        // Six blades turn slowly with the bloom; each rises len from the recipient shell and leans
        // outward by 45% of it.
        double len = reach * BLADE_LEN_OF_BODY * rise;
        float w = (float) (recipRx * 0.16) * scale;
        for (int i = 0; i < BLADES; i++) {
            double yaw = Math.PI * 2.0 / BLADES * i + b * 0.35;
            Vec3 out = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
            Vec3 base = recipShell(yaw, 0.10, 1.02);
            Vec3 tip = base.add(out.scale(len * 0.45)).add(0.0, len, 0.0);
            FxGeometry.shard(buffer, cam, base, tip, w, LIFE_GREEN, BLOOM_WARM, power * 0.75f);
        }
    }

    /**
     * Like shell but for the recipient: a measured extent replaces recipRx, clamped to 0.45..1.6
     * times it.
     */
    private Vec3 recipShell(double yaw, double pitch, double swell) {
        double fromY = recipCenter.y + Math.sin(pitch) * recipRy;
        double r = recipRx;
        if (recipShape != null) {
            double m = recipShape.extent(recipCenter.x, fromY, recipCenter.z,
                    Math.cos(yaw), 0.0, Math.sin(yaw), null);
            if (m > 0) r = Math.max(recipRx * PROFILE_MIN, Math.min(recipRx * PROFILE_MAX, m));
        }
        r *= Math.cos(pitch) * swell;
        return new Vec3(recipCenter.x + Math.cos(yaw) * r,
                recipCenter.y + Math.sin(pitch) * recipRy * swell,
                recipCenter.z + Math.sin(yaw) * r);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Vines darken slightly while cinching and fade to 25% during the bloom.
        float a = (0.70f + 0.20f * cinch(t)) * (1f - bloom(t) * 0.75f) * fade;
        if (a <= 0.02f) return;
        float w = vineWidth() * scale;
        for (int c = 0; c < COILS; c++) {
            Vec3 prev = coilPoint(c, 0f, t);
            for (int i = 1; i <= COIL_SEGS; i++) {
                float k0 = (i - 1) / (float) COIL_SEGS;
                float k1 = i / (float) COIL_SEGS;
                Vec3 next = coilPoint(c, k1, t);
                // Each vine tapers to 70% width at its top.
                FxGeometry.cylinder(fog, cam, prev, next, w * (1f - k0 * 0.3f), w * (1f - k1 * 0.3f),
                        COIL_SIDES, VINE_BODY, VINE_DARK, a, a * 0.9f);
                prev = next;
            }
            drawThorns(fog, cam, c, w, a, t);
        }
    }

    /**
     * Three barbs per coil at k 0.18, 0.48 and 0.78; a point straight above the axis has no inward
     * direction and is skipped.
     */
    private void drawThorns(VertexConsumer fog, Vec3 cam, int c, float w, float a, float t) {
        double len = bodyR() * THORN_LEN_OF_BODY;
        for (int i = 0; i < THORNS_PER_COIL; i++) {
            float k = 0.18f + i * 0.30f;
            Vec3 at = coilPoint(c, k, t);
            Vec3 axis = new Vec3(center().x, at.y, center().z).subtract(at);
            if (axis.lengthSqr() < 1.0e-6) continue;
            // the barb points horizontally inward toward the body axis
            Vec3 inward = axis.normalize();
            // The base stands outside the coil and the tip reaches a little inside, so each barb
            // appears to pierce the shell.
            Vec3 base = at.subtract(inward.scale(len * THORN_STAND));
            Vec3 tip = at.add(inward.scale(w * THORN_BITE));
            FxGeometry.shard(fog, cam, base, tip, (float) (w * THORN_WIDTH_SHARE),
                    VINE_BODY, VINE_DARK, a * 0.95f);
        }
    }
}
