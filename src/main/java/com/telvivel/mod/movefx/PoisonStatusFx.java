package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.BodyVolume;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class PoisonStatusFx extends AbstractSelfFx {

    private static final int VENOM = 0xFF8C3AD2;       // lit violet sap
    private static final int UNDER = 0xFF0C1A0A;       // darkest tone, also the drips
    private static final int BRUISE = 0xFF3A1052;      // deep vein core / cold
    private static final int PALE_VIOLET = 0xFFB878E0; // lit bead rim
    private static final int WAN = 0xFFCE9BEE;
    private static final int STRIKE_TICK = 2;
    private static final int CLIMB_TICKS = 7;
    private static final int DARKEN_TICK = 11;
    private static final int DARKEN_TICKS = 5;
    private static final int SETTLE_TICK = 18;
    private static final int END_TICK = 26;

    // Three sap veins that climb the body from low on the hull as violet threads, then
    // darken and settle.
    private static final int VEINS = 3;
    private static final int VEIN_SEGS = 5;
    private static final int VEIN_SIDES = 5;
    private static final double VEIN_WIDTH_OF_BODY = 0.13;
    private static final double VEIN_WIDTH_FLOOR = 0.035;
    private static final double BEAD_RADIUS = 0.22;
    private static final double VEIN_YAW_OFFSET = 0.35;   // yaw of the first vein
    private static final double VEIN_PITCH_LOW = -0.55;   // where the veins start (rad below the centre)
    private static final double VEIN_PITCH_HIGH = 0.30;   // where they end
    private static final double VEIN_WOBBLE = 0.12;       // slight side-to-side meander

    // Shell inflation the veins sit on, the extra bulge added while they darken, and the
    // drop (SAG) and top pull-back (RELAX) applied while the effect settles.
    private static final double SHELL_SWELL = 1.04;
    private static final double BULGE = 0.10;
    private static final double SAG = 0.22;
    private static final double RELAX = 0.35;

    // A band of ribs around the hull whose latitude drifts down while the effect settles,
    // with a fainter trailing band below it.
    private static final float BELT_TOP = 0.2F;
    private static final float BELT_LOW = -0.55F;
    private static final float BELT_HALF = 0.14F;
    private static final float BELT_TRAIL = 0.10F;
    private static final double BELT_SWELL = 1.05;
    private static final int BELT_RIBS = 20;

    /**
     * Approximately π/2, so the bead band spans pole to pole as a full sphere.
     */
    private static final float POLE = 1.5708F;

    /** Per-vein geometry, fixed at spawn. */
    private static final class Vein {
        double yaw;
        double pitchLow;
        double pitchHigh;
        double wobble;
        float phase;
    }

    private final Vein[] veins = new Vein[VEINS];

    /** Cached once per tick — the half extents of the body and the surface radius per yaw. */
    private static final int PROFILE_YAWS = 16;
    private static final double PROFILE_PITCH = -0.15;
    private static final double PROFILE_MIN = 0.45;
    private static final double PROFILE_MAX = 1.6;
    private final double[] profile = new double[PROFILE_YAWS];
    private final boolean[] profiled = new boolean[PROFILE_YAWS];
    private Vec3 half;
    private int profileTick = Integer.MIN_VALUE;

    PoisonStatusFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        for (int i = 0; i < VEINS; i++) {
            Vein v = new Vein();
            // Veins are spread evenly, 2π/3 apart, starting at 0.35 rad. Each gets a 0.8 phase
            // step so the pulses stay out of step.
            v.yaw = VEIN_YAW_OFFSET + i * (Math.PI * 2 / VEINS);
            v.pitchLow = VEIN_PITCH_LOW;
            v.pitchHigh = VEIN_PITCH_HIGH;
            v.wobble = VEIN_WOBBLE;
            v.phase = i * 0.8F;
            this.veins[i] = v;
        }
    }

    private Vec3 half() {
        measureProfile();
        return half;
    }

    private double bodyR() {
        // Uses the narrower horizontal side, halved and floored at 0.3. It scales vein width, bead
        // size, rib width and drip spread.
        return Math.max(0.3, Math.min(body().getXsize(), body().getZsize()) * 0.5);
    }

    /** Distance from the centre to the edge of the body's bounding box at this yaw. */
    private double hullR(double yaw) {
        double c = Math.abs(Math.cos(yaw));
        double s = Math.abs(Math.sin(yaw));
        Vec3 h = half();
        // Within 1e-4 of the axis, that side's limit is replaced by a huge value so that Math.min
        // picks the other side. For yaw 0, c = 1 and s = 0, so the result is h.x.
        double byX = c > 1e-4 ? h.x / c : 1e9;
        double byZ = s > 1e-4 ? h.z / s : 1e9;
        return Math.min(byX, byZ);
    }

    /** Point on the body's measured shell at this yaw and pitch, inflated by swell. */
    private Vec3 shell(double yaw, double pitch, double swell) {
        // Horizontal radius and height both follow the cosine and sine of pitch. Pitch 0 lies on
        // the widest ring, and ±π/2 reaches ±half.y·swell.
        double r = outlineR(yaw) * Math.cos(pitch) * swell;
        return center().add(Math.cos(yaw) * r, Math.sin(pitch) * half().y * swell, Math.sin(yaw) * r);
    }

    /** The measured surface radius at this azimuth — the contour the sheath follows. */
    private double outlineR(double yaw) {
        measureProfile();
        // Maps yaw onto the 16 profile slots and blends linearly between neighbours. floorMod
        // wraps negative yaws and yaws past 2π, and b wraps from slot 15 back to slot 0.
        double at = yaw / (Math.PI * 2 / PROFILE_YAWS);
        double floor = Math.floor(at);
        double f = at - floor;
        int a = Math.floorMod((int) floor, PROFILE_YAWS);
        int b = a + 1 == PROFILE_YAWS ? 0 : a + 1;
        return profile[a] * (1 - f) + profile[b] * f;
    }

    /**
     * Measures the body silhouette once per tick with rays at a fixed pitch, each azimuth
     * clamped to PROFILE_MIN..PROFILE_MAX of its box radius — with a per-azimuth memory,
     * so a ray that finds nothing keeps the last measured radius.
     */
    private void measureProfile() {
        // Memoised on age, so all calls within one tick share one measurement. half is also set
        // here, so half() must go through this method and never read the field directly.
        if (profileTick == age) {
            return;
        }
        profileTick = age;
        // Each half extent is floored at 0.3 so that a tiny or flat body still gives the veins and
        // belt a usable shell.
        this.half = new Vec3(Math.max(0.3, body().getXsize() * 0.5),
                Math.max(0.3, body().getYsize() * 0.5), Math.max(0.3, body().getZsize() * 0.5));
        BodyVolume.Shape s = bodyShape();
        Vec3 c = center();
        double fromY = c.y + Math.sin(PROFILE_PITCH) * half.y;
        for (int i = 0; i < PROFILE_YAWS; i++) {
            double yaw = i * (Math.PI * 2 / PROFILE_YAWS);
            double hull = hullR(yaw);
            // A missing shape or a non-positive extent counts as a miss. An azimuth that has hit
            // before keeps its last radius. One that never hit falls back to the box radius.
            double r = s == null ? -1 : s.extent(c.x, fromY, c.z, Math.cos(yaw), 0, Math.sin(yaw), null);
            if (r > 0) {
                // The hit is clamped against the box radius at that yaw. With a hull of 0.5, a ray
                // hit at 1.2 is stored as 0.8, the upper bound of 1.6 × 0.5.
                this.profile[i] = Math.max(hull * PROFILE_MIN, Math.min(hull * PROFILE_MAX, r));
                this.profiled[i] = true;
            } else if (!this.profiled[i]) {
                this.profile[i] = hull;
            }
        }
    }

    private float veinWidth() {
        return (float) Math.max(VEIN_WIDTH_FLOOR, bodyR() * VEIN_WIDTH_OF_BODY);
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    /** Reveal progress of the veins: 0 until STRIKE_TICK → 1 after CLIMB_TICKS more. */
    private float reveal(float t) {
        return clamp01((t - STRIKE_TICK) / (float) CLIMB_TICKS);
    }

    /** Darken progress of the revealed tissue: 0 fresh sap → 1 full bruise. */
    private float darken(float t) {
        return clamp01((t - DARKEN_TICK) / (float) DARKEN_TICKS);
    }

    /** Settle progress: 0 at SETTLE_TICK → 1 at END_TICK. */
    private float settle(float t) {
        return clamp01((t - SETTLE_TICK) / (float) (END_TICK - SETTLE_TICK));
    }

    /** Point at fraction k along a vein; while settling its top pulls down by RELAX and the
     *  vein sags by SAG. */
    private Vec3 veinPoint(Vein v, float k, float t) {
        float sag = settle(t);
        // Only the top end moves. At full settle it drops 35% of the span, from 0.30 to 0.30 −
        // 0.85·0.35 ≈ 0.0025 rad, while the low end stays at −0.55.
        double top = v.pitchHigh - (v.pitchHigh - v.pitchLow) * RELAX * sag;
        double pitch = v.pitchLow + (top - v.pitchLow) * k;
        double yaw = v.yaw + Math.sin(k * Math.PI) * v.wobble;
        // sin(kπ) is zero at both ends, so the darken bulge and the yaw wobble only push out the
        // middle of a vein while its endpoints stay on the shell.
        double swell = SHELL_SWELL + BULGE * darken(t) * Math.sin(k * Math.PI);
        // The drop grows with k, so at full settle the tip sits 0.22·half.y below the shell and
        // the base does not move.
        return shell(yaw, pitch, swell).subtract(0, SAG * sag * half().y * k, 0);
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            sound(center(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.45F, 0.60F);
        }
        if (age == DARKEN_TICK) {
            sound(center(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.35F, 0.55F);
            traumaNear(0.05F, 12);   // the darkening bruise landing, felt
        }
        // Fires one tick after SETTLE_TICK, when settle has just become positive.
        if (age == SETTLE_TICK + 1) {
            sound(center(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.28F, 0.50F);
            shedDrops();
        }
        // Motes spawn every other tick at the climbing tip, and only during the climb: from tick 2
        // until reveal reaches 1 at tick 9.
        if (age >= STRIKE_TICK && age % 2 == 0 && reveal(age) < 1f) {
            for (Vein v : veins) {
                mote(veinPoint(v, reveal(age), age), jitter(0.01), 8, 0.03F * scale, WAN, VENOM, 0.004F, 0.93F);
            }
        }
    }

    /** Two dark drips falling from near the feet. */
    private void shedDrops() {
        double r = bodyR();
        for (int i = 0; i < 2; i++) {
            Vec3 at = feet().add(jitter(r * 0.35)).add(0, r * 0.25, 0);
            puff(at, new Vec3(0, -0.012, 0), 16 + rnd.nextInt(6), 0.16F, 0.01F, UNDER, 0.24F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawSheath(buffer, cam, t);
        drawFront(buffer, cam, t);
        drawSettleBelt(buffer, cam, t);
    }

    /** The veins drawn up to their revealed length, violet at each segment's start fading
     *  to bruise at half the light, pulsing per vein. */
    private void drawSheath(VertexConsumer buffer, Vec3 cam, float t) {
        float rev = reveal(t);
        if (rev <= 0) {
            return;
        }
        // Light falls to 35% as the veins darken and to a further 30% as they settle. Under 0.02
        // the sheath is not drawn at all.
        float lit = 0.70f * (1 - darken(t) * 0.65f) * (1 - settle(t) * 0.7f) * fade;
        if (lit <= 0.02f) {
            return;
        }
        float w = veinWidth() * scale * 1.35f;
        for (Vein v : veins) {
            float pulse = 0.75f + 0.25f * (float) Math.sin(t * 0.28 - v.phase);
            Vec3 prev = veinPoint(v, 0, t);
            // Segments begin at k0 = 0, 0.2, …, 0.8. A segment that starts past the reveal is
            // skipped, and the last drawn one is cut at rev. For example, rev 0.5 draws 0–0.2,
            // 0.2–0.4 and 0.4–0.5.
            for (int i = 1; i <= VEIN_SEGS; i++) {
                float k0 = (i - 1) / (float) VEIN_SEGS;
                if (k0 >= rev) {
                    break;
                }
                float k1 = Math.min(i / (float) VEIN_SEGS, rev);
                Vec3 next = veinPoint(v, k1, t);
                FxGeometry.cylinder(buffer, cam, prev, next,
                        w * (1 - k0 * 0.35f), w * (1 - k1 * 0.35f), VEIN_SIDES,
                        VENOM, BRUISE, lit * pulse, lit * pulse * 0.5f);
                prev = next;
            }
        }
    }

    /** A bead at the leading end of every vein while the veins are still climbing. */
    private void drawFront(VertexConsumer buffer, Vec3 cam, float t) {
        float rev = reveal(t);
        // The bead only shows while the veins climb. Once fully revealed there is no leading end
        // left to mark.
        if (rev <= 0 || rev >= 1) {
            return;
        }
        float r = (float) (bodyR() * BEAD_RADIUS) * scale;
        for (Vein v : veins) {
            Vec3 at = veinPoint(v, rev, t);
            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r, -POLE, POLE,
                    4, 10, VENOM, PALE_VIOLET, 0.55f * fade, 0.85f * fade);
        }
    }

    /** While settling, a band of ribs around the hull whose latitude falls down the body and
     *  fades out, with a fainter trailing band below it. */
    private void drawSettleBelt(VertexConsumer buffer, Vec3 cam, float t) {
        float s = settle(t);
        if (s <= 0) {
            return;
        }
        float a = 0.6f * (1 - s) * fade;
        if (a <= 0.02f) {
            return;
        }
        // The latitude moves linearly from 0.2 down to −0.55 rad as settle goes from 0 to 1.
        float lat = BELT_TOP + (BELT_LOW - BELT_TOP) * s;   // 0.2 → -0.55
        // The bands never reach below the body's lowest point.
        float floor = beltFloor();
        float low = Math.max(lat - BELT_HALF, floor);
        // The band keeps a thickness of at least 0.02 rad even when its lower edge is clamped up
        // to the floor.
        float high = Math.max(lat + BELT_HALF, low + 0.02f);
        beltBand(buffer, cam, low, high, a);
        float trailHigh = Math.max(low - BELT_TRAIL, floor);
        float trailLow = Math.max(trailHigh - BELT_HALF, floor);
        // The trail is skipped when clamping to the floor squeezes it to 0.02 rad or less.
        if (trailHigh - trailLow > 0.02f) {
            beltBand(buffer, cam, trailLow, trailHigh, a * 0.5f);
        }
    }

    /** One ring of ribs between two latitudes, hugging the swollen silhouette. */
    private void beltBand(VertexConsumer buffer, Vec3 cam, float latLow, float latHigh, float alpha) {
        float ribW = (float) (bodyR() * 0.16) * scale;
        for (int i = 0; i < BELT_RIBS; i++) {
            double yaw = i * (Math.PI * 2 / BELT_RIBS);
            FxGeometry.cylinder(buffer, cam, shell(yaw, latLow, BELT_SWELL), shell(yaw, latHigh, BELT_SWELL),
                    ribW, ribW, 4, VENOM, BRUISE, alpha, alpha * 0.55f);
        }
    }

    /** Latitude (rad) on the belt's shell just above the body's lowest point. */
    private float beltFloor() {
        double hy = half().y * BELT_SWELL;
        // Converts a height 0.05 above the box bottom into the sine of a latitude on the
        // BELT_SWELL shell. The divisor has a floor, and the value is clamped to [−1, 1] so asin
        // stays defined.
        double sin = ((body().minY + 0.05) - center().y) / Math.max(1e-4, hy);
        return (float) Math.asin(Math.max(-1, Math.min(1, sin)));
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float rev = reveal(t);
        if (rev <= 0) {
            return;
        }
        float dk = darken(t);
        // The fog pass goes from bruise to the darkest tone as darkening runs, and it grows more
        // opaque, from 0.55 up to 0.9.
        int cold = FxGeometry.lerpColor(BRUISE, UNDER, dk);
        float a = (0.55f + 0.35f * dk) * (1 - settle(t) * 0.85f) * fade;
        if (a <= 0.02f) {
            return;
        }
        float w = veinWidth() * scale * (1 + 0.55f * dk);     // widens as the veins darken
        for (Vein v : veins) {
            Vec3 prev = veinPoint(v, 0, t);
            for (int i = 1; i <= VEIN_SEGS; i++) {
                float k0 = (i - 1) / (float) VEIN_SEGS;
                if (k0 >= rev) {
                    break;
                }
                float k1 = Math.min(i / (float) VEIN_SEGS, rev);
                Vec3 next = veinPoint(v, k1, t);
                FxGeometry.cylinder(fog, cam, prev, next,
                        w * (1 - k0 * 0.30f), w * (1 - k1 * 0.30f), VEIN_SIDES, cold, UNDER, a, a * 0.85f);
                prev = next;
            }
        }
    }
}
