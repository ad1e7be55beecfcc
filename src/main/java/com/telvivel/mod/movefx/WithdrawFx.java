package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Withdraw: the caster draws water in from around the feet, a pool rim spreads out on the
 * ground, a closing water hoop climbs the body, and the surface seals over the head.
 *
 * <p>All hoops, runnels and rings are placed on one column model, {@link #waist}, so every
 * layer follows the same surface at a given body height {@code k}.
 */
final class WithdrawFx extends AbstractSelfFx {

    // Palette.
    private static final int    DEEP_BLUE  = 0xFF1B57C8;
    private static final int    WATER      = 0xFF3FA0FF;
    private static final int    PALE       = 0xFFA6E6FF;
    private static final int    FOAM       = 0xFFF4FFFF;
    private static final int    WET        = 0xFF20343F;

    // Nominal 44-tick choreography: intake 10 / tuck 13 / seal 21.
    private static final int    NOMINAL    = 44;
    private static final int    INTAKE_N   = 10;
    private static final int    TUCK_N     = 13;
    private static final int    SEAL_N     = 21;
    private static final int    RIM_TICKS  = 14;   // ticks over which the rim spreads

    private static final double RIM_REACH  = 2.3;
    private static final int    RIM_POINTS = 20;
    private static final double RIM_LIFT   = 0.03; // lifts the rim just off the ground

    private static final int    RUNNELS    = 9;
    private static final int    HOOP_SEGMENTS = 22;
    private static final double SKIN_CLEAR = 0.14; // hoops stand off the body by this fraction

    private static final double WAIST_LOW  = 0.52; // narrowest column width relative to the body's half-width
    private static final float  SEAL_DECAY = 0.86f;

    // Beat ticks scaled to this cast's duration.
    private final int intakeEnd;   // the intake stops
    private final int tuckTick;    // the tuck burst; the rim starts spreading
    private final int sealTick;    // the surface closes over the caster

    /** The caster's ground position, captured once. */
    private Vec3     pool = Vec3.ZERO;
    private final double[] rimX  = new double[RIM_POINTS + 1];
    private final double[] rimZ  = new double[RIM_POINTS + 1];
    private final double[] rimY  = new double[RIM_POINTS + 1];   // surfaceUnder + RIM_LIFT
    private boolean pooled;      // pondAt() has run
    private boolean rimReady;

    private float    sealFlash;   // the seal's flash, decaying each tick
    private float    tuckFlash;   // the tuck's flash, decaying each tick

    // Body measures, cached per frame time so repeated reads share one box lookup.
    private float  memoT     = Float.NaN;
    private double memoHalf, memoHeight, memoFloor;

    WithdrawFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Each beat is clamped so the sequence fits short casts: intake ends at least RIM_TICKS
        // before the end, tuck sits at least 11 ticks before the end, seal at least 5. The lower
        // bounds keep intake < tuck < seal, with seal at least 5 ticks after tuck, even when the
        // upper bounds cross. Those lower bounds win, so on very short casts a beat can land past
        // the duration.
        intakeEnd = Math.max(2, Math.min(duration - RIM_TICKS, beat(INTAKE_N)));
        tuckTick  = Math.max(intakeEnd + 1, Math.min(duration - 11, beat(TUCK_N)));
        sealTick  = Math.max(tuckTick + 5, Math.min(duration - 5, beat(SEAL_N)));
    }

    /**
     * Scales a nominal tick count to this cast's length, never below 1. For a 22-tick cast,
     * beat(13) = round(13 * 22 / 44) = round(6.5) = 7.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }
    private static float clamp01(float k) { return k < 0f ? 0f : Math.min(1f, k); }
    /**
     * Smoothstep: 0 at k = 0, 1 at k = 1, with zero slope at both ends. For k = 0.5 it gives 0.5,
     * and for k = 0.25 it gives 0.15625.
     */
    private static float ease(float k) { k = clamp01(k); return k * k * (3f - 2f * k); }

    /** Reads the body's box for frame time {@code t}, once per distinct t. */
    private void frameAt(float t) {
        // NaN never equals itself, so the first call always reads the box. Later calls with the
        // same t reuse the cached half-width, height and floor.
        if (t == memoT) return;
        memoT = t;
        AABB posed = posedTargetBox();
        // Falls back to the plain body box when no posed box is available.
        AABB b = posed != null ? posed : body();
        memoHalf   = Math.max(b.getXsize(), b.getZsize()) * 0.5;
        memoHeight = b.getYsize();
        memoFloor  = b.minY;
    }

    /** Half the body's larger horizontal extent. */
    private double half(float t) { frameAt(t); return memoHalf; }

    /** The body's height. */
    private double stature(float t) { frameAt(t); return memoHeight; }

    /** The bottom of the body's box. */
    private double floorY(float t) { frameAt(t); return memoFloor; }

    /**
     * The column radius at normalised body height {@code k}: narrowest at the feet and the
     * top, full half-width at mid-height.
     */
    private double waist(double k, float t) {
        // At k = 0 or 1 the sine term is 0, so bow = WAIST_LOW (0.52). At k = 0.5 it is 1, so the
        // radius is the full half-width. k is clamped, so heights outside 0..1 keep the end
        // radius.
        double bow = WAIST_LOW + (1.0 - WAIST_LOW) * Math.sin(Math.PI * clamp01((float) k));
        return half(t) * bow;
    }

    /** A point on the hoop around the body at normalised height {@code k} and the given angle. */
    private Vec3 hoopPoint(double k, double angle, float t) {
        // The stand-off is the SKIN_CLEAR fraction plus a fixed 4% of the half-width. This keeps
        // hoops off the body even at the narrow ends. drawMeniscus rebuilds the same radius, so
        // change both together.
        double r = waist(k, t) * (1.0 + SKIN_CLEAR) + half(t) * 0.04;
        Vec3 c = center();
        return new Vec3(c.x + Math.cos(angle) * r, floorY(t) + stature(t) * k,
                        c.z + Math.sin(angle) * r);
    }

    /** Captures the caster's ground position once. */
    private void pondAt() {
        // The pool is fixed at the first tick, so the rim and the intake stay put if the caster
        // moves.
        if (pooled) return;
        pooled = true;
        pool = casterGround();
    }

    /** The rim radius, spreading outward over RIM_TICKS after the tuck. */
    private double rimRadius(float t) {
        // The argument is negative before the tuck and above 1 after RIM_TICKS, and ease clamps
        // both. So the radius runs from 0.9 to 2.3 half-widths and then holds.
        float k = ease((t - tuckTick) / (float) RIM_TICKS);
        return half(t) * (0.9 + 1.4 * k);
    }

    /** Samples the rim circle around the pool onto the terrain surface. */
    private void surveyRim(float t) {
        double r = rimRadius(t);
        for (int i = 0; i <= RIM_POINTS; i++) {
            // The loop fills RIM_POINTS + 1 entries, so the last point repeats the first angle and
            // the drawn ring closes on itself.
            double a = Math.PI * 2 / RIM_POINTS * i;
            double x = pool.x + Math.cos(a) * r;
            double z = pool.z + Math.sin(a) * r;
            rimX[i] = x; rimZ[i] = z;
            // Each rim point sits on the terrain under it, so the rim follows uneven ground
            // instead of a flat plane.
            rimY[i] = surfaceUnder(x, z, pool.y) + RIM_LIFT;
        }
        rimReady = true;
    }

    private Vec3 rimPoint(int i) { return new Vec3(rimX[i], rimY[i], rimZ[i]); }

    private float close(float t)  {
        if (t < tuckTick) return 0f;
        // The rise is spread over the whole tuck-to-seal gap, and Math.max guards the division.
        // Close reaches 1 at sealTick and stays there.
        return ease((t - tuckTick) / Math.max(1, sealTick - tuckTick));
    }

    /** How far up the body the water has reached, as a fraction of its height. */
    private double wetTo(float t) { return Math.min(1.0, close(t)); }

    /** Rim strength: full from the tuck, easing down to 0.55 once the rim has spread. */
    private float  rimAlive(float t) {
        if (t < tuckTick) return 0f;
        // Holds at 1 for the first RIM_TICKS after the tuck. It then eases down over another
        // RIM_TICKS and settles at 0.55 from tuck + 28 on.
        return 1f - 0.45f * ease((t - tuckTick - RIM_TICKS) / (float) RIM_TICKS);
    }

    @Override protected void onTick() {
        pondAt();
        // The rim is re-surveyed only while it is still spreading. After that the last survey
        // stays in the arrays and drawRim reuses it.
        if (age >= tuckTick && age <= tuckTick + RIM_TICKS) surveyRim(age);

        if (age == 1) {
            sound(feet(), SoundEvents.AMBIENT_UNDERWATER_ENTER, 0.50f, 1.10f);
            sound(center(), SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, 0.45f, 0.90f);
        }

        // The gather strength ramps from 0.45 at tick 1 to 1.0 at the tuck.
        if (age <= tuckTick) gatherSelf(0.45f + 0.55f * ease((age - 1) / (float) Math.max(1, tuckTick - 1)));

        if (age <= intakeEnd) intakeAct();
        if (age == tuckTick)  tuck();
        if (age > tuckTick && age < sealTick) climbAct();
        if (age == sealTick)  seal();
        if (age > sealTick)   standingAct();

        // The flashes decay every tick from wherever they were set. At 0.86 per tick, the seal
        // flash drops below the 0.03 draw cutoff after about 24 ticks.
        sealFlash *= SEAL_DECAY;
        tuckFlash *= 0.84f;
    }

    // ================================================================== beats

    /** The intake: droplets drawn from the ground around the caster toward the body centre. */
    private void intakeAct() {
        double h = half(age);
        // The number of droplets grows from 3 to 6 over the intake.
        float k = (age - 1) / (float) Math.max(1, intakeEnd - 1);
        int n = 3 + Math.round(k * 3);
        for (int i = 0; i < n; i++) {
            double a  = rnd.nextDouble() * Math.PI * 2;
            double r  = h * (1.5 + rnd.nextDouble() * 0.9);     // they come from around the caster
            Vec3 from = groundAt(pool.x + Math.cos(a) * r, pool.z + Math.sin(a) * r).add(0, 0.05, 0);
            Vec3 to = center();
            Vec3 run = to.subtract(from);
            // Guards normalize against a zero-length run when the spawn point coincides with the
            // centre, falling back to straight up.
            Vec3 lead = run.lengthSqr() > 1e-6 ? run.normalize() : new Vec3(0, 1, 0);
            mote(from.add(jitter(h * 0.10)), lead.scale(0.10 + rnd.nextDouble() * 0.07).add(0, 0.045, 0),
                 12 + rnd.nextInt(6), (float) (h * 0.13) * scale,
                 rnd.nextBoolean() ? PALE : WATER, DEEP_BLUE, -0.0015f, 0.93f);
        }
        if (age % 5 == 1) sound(feet(), SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 0.30f, 1.10f + k * 0.45f);
    }

    /** The tuck: a splash fanning out over the ground around the feet, and a low wet puff. */
    private void tuck() {
        tuckFlash = 1f;
        sound(center(), SoundEvents.PLAYER_SPLASH, 0.75f, 0.95f);
        sound(feet(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.55f, 0.80f);
        sound(center(), SoundEvents.SLIME_SQUISH, 0.40f, 0.75f);
        traumaNear(0.05f, 14);

        double h = half(age);
        // splash emitted on the ground just around the body, thrown outward and up
        for (int i = 0; i < 22; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 at = groundAt(pool.x + out.x * h * 0.90, pool.z + out.z * h * 0.90).add(0, 0.06, 0);
            mote(at.add(jitter(h * 0.10)),
                 out.scale(0.11 + rnd.nextDouble() * 0.09).add(0, 0.055 + rnd.nextDouble() * 0.04, 0),
                 16 + rnd.nextInt(8), (float) (h * 0.11) * scale,
                 rnd.nextBoolean() ? FOAM : PALE, WATER, 0.006f, 0.93f);
        }
        for (int i = 0; i < 6; i++) {
            puff(feet().add(jitter(h * 0.35)).add(0, 0.05, 0), jitter(0.03).add(0, 0.018, 0),
                 18 + rnd.nextInt(8), (float) (h * 0.45),
                 0.016f, WET, 0.16f, 0.0016f, 0.92f);
        }
    }

    /**
     * Between tuck and seal: foam rises off the closing hoop as it climbs the body, and
     * drops form on the part of the body already under water.
     */
    private void climbAct() {
        double h = half(age);
        float k = close(age);
        // Climb effects stop once the water line reaches the top.
        if (k >= 1f) return;

        for (int i = 0; i < 3; i++) {       // foam on the climbing hoop
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 at = hoopPoint(k, a, age);
            mote(at.add(jitter(h * 0.06)),
                 new Vec3(0, 0.055 + rnd.nextDouble() * 0.03, 0).add(jitter(0.012)),
                 9 + rnd.nextInt(5), (float) (h * 0.10) * scale,
                 PALE, WATER, -0.001f, 0.94f);
        }
        for (int i = 0; i < 2; i++) {       // drops only below the water line
            Vec3 on = onBody();
            // Drops spawn only at or below the current water line, measured from the box floor.
            if (on.y - floorY(age) <= stature(age) * wetTo(age)) {
                mote(on, jitter(0.006), 14 + rnd.nextInt(8),
                     (float) (h * 0.07) * scale, FOAM, WATER, 0f, 0.96f);
            }
        }
        if (age % 4 == 0) sound(center(), SoundEvents.BOAT_PADDLE_WATER, 0.30f, 1.10f + k * 0.60f);
    }

    /** The seal: the surface closes over the head with a flash and a burst of foam from the crown. */
    private void seal() {
        sealFlash = 1f;
        Vec3 crown = new Vec3(center().x, floorY(age) + stature(age), center().z);
        sound(crown, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.90f, 0.70f);
        sound(crown, SoundEvents.AMETHYST_BLOCK_CHIME, 0.55f, 1.35f);
        sound(center(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.70f, 0.75f);
        traumaNear(0.08f, 16);

        double h = half(age);
        for (int i = 0; i < 20; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(crown.add(out.scale(h * 0.12)).add(jitter(h * 0.08)),
                 out.scale(0.05 + rnd.nextDouble() * 0.05).add(0, 0.04 + rnd.nextDouble() * 0.03, 0),
                 18 + rnd.nextInt(10), (float) (h * 0.09) * scale,
                 rnd.nextBoolean() ? FOAM : PALE, WATER, 0.0055f, 0.92f);
        }
    }

    /** After the seal: an occasional drop off the lower body and a dripping sound. */
    private void standingAct() {
        double h = half(age);
        if (age % 5 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 at = hoopPoint(0.12 + rnd.nextDouble() * 0.20, a, age);
            mote(at, new Vec3(0, -0.02, 0), 26 + rnd.nextInt(10),
                 (float) (h * 0.10) * scale, PALE, WATER, 0.009f, 0.97f);
        }
        if (age % 11 == 0) sound(feet(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.35f, 1.05f);
    }

    // ================================================================== render

    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam,
                                        Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawRim(buffer, cam, camLeft, camUp, t);
        drawMeniscus(buffer, cam, camLeft, camUp, t);
        drawRunnels(buffer, cam, camLeft, camUp, t);
        drawSeal(buffer, cam, camLeft, camUp, t);
    }

    /** The rim: a ridge along the surveyed circle with a foam crest over it. */
    private void drawRim(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The rim needs at least one survey before it can be drawn, and none happens until the
        // tuck tick.
        if (!rimReady || t < tuckTick) return;
        float ri = rimAlive(t);
        if (ri <= 0.05f) return;
        double h = half(t);
        float a = (0.42f + 0.35f * tuckFlash + 0.30f * sealFlash) * ri * fade;
        double crestH = h * 0.16 * ri;

        for (int i = 0; i < RIM_POINTS; i++) {
            Vec3 p0 = rimPoint(i), p1 = rimPoint(i + 1);
            Vec3 run = p1.subtract(p0);
            // Horizontal perpendicular to the segment, giving the ridge its width. Its length is
            // set to 0.30 half-widths on the next line.
            Vec3 side = new Vec3(-run.z, 0, run.x);
            side = side.lengthSqr() > 1e-9 ? side.normalize().scale(h * 0.30) : new Vec3(h * 0.30, 0, 0);
            // brightens toward foam while the seal flash is up
            FxGeometry.ridgeSpan(buffer, cam, p0, p1, side, side,
                    new Vec3(0, crestH, 0), new Vec3(0, crestH, 0),
                    FxGeometry.lerpColor(WATER, FOAM, sealFlash), DEEP_BLUE, a, a);
        }
        // foam crest along the top of the rim
        Vec3[] pts = new Vec3[RIM_POINTS + 1];
        for (int i = 0; i <= RIM_POINTS; i++) pts[i] = rimPoint(i).add(0, crestH, 0);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (h * 0.10) * scale,
                          (float) (h * 0.10) * scale, FOAM, PALE, a * 0.9f, a * 0.9f);
    }

    private void drawMeniscus(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float k = close(t);
        // Nothing is drawn before the tuck or once the surface has fully closed at the seal.
        if (t < tuckTick || k >= 1f) return;
        double h = half(t);
        float a = (0.72f - 0.25f * k) * fade;

        // the water line at the current closing height
        Vec3 top = hoopPoint(k, 0, t);
        double y = floorY(t) + stature(t) * k;
        double r = waist(k, t) * (1.0 + SKIN_CLEAR) + h * 0.04;

        FxGeometry.ringDir(buffer, cam, center().x, y, center().z, new Vec3(0, 1, 0),
                (float) r, (float) (h * 0.22) * scale, WATER, a * 0.45f, HOOP_SEGMENTS);
        FxGeometry.ringDir(buffer, cam, center().x, y, center().z, new Vec3(0, 1, 0),
                (float) r, (float) (h * 0.09) * scale, FOAM, a, HOOP_SEGMENTS);

        // a fainter ring trailing below the water line
        double lagK = Math.max(0.0, k - 0.22);
        double lagY = floorY(t) + stature(t) * lagK;
        // Unlike the water line, this radius leaves out the fixed 4% term, so the trailing ring
        // sits slightly tighter to the body.
        double lagR = waist(lagK, t) * (1.0 + SKIN_CLEAR);
        FxGeometry.ringDir(buffer, cam, center().x, lagY, center().z, new Vec3(0, 1, 0),
                (float) lagR, (float) (h * 0.13) * scale, PALE, a * 0.35f, HOOP_SEGMENTS);

        // a glint on the water line
        FxGeometry.spark(buffer, cam, camLeft, camUp, top.x, top.y, top.z,
                (float) (h * 0.16) * scale, FOAM, PALE, a * 0.8f);
    }

    private void drawRunnels(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float k = close(t);
        if (t < tuckTick || k >= 1f) return;
        double h = half(t);
        float a = 0.55f * (1f - k * 0.4f) * fade;

        for (int i = 0; i < RUNNELS; i++) {
            // The small sine term sways each runnel's angle around its even spacing.
            double ang = Math.PI * 2 / RUNNELS * i + Math.sin(t * 0.09 + i) * 0.10;
            // The head is capped at the top of the body. The tail stays 0.14 to 0.26 below the
            // head and never goes below the feet.
            double head = Math.min(1.0, k + 0.05 * Math.sin(t * 0.35 + i * 1.7));   // the runnel's head wavers around the water line
            double tail = Math.max(0.0, head - 0.20 - 0.06 * Math.sin(t * 0.21 + i));
            Vec3 p0 = hoopPoint(tail, ang, t);
            Vec3 p1 = hoopPoint((tail + head) * 0.5, ang + 0.05, t);
            Vec3 p2 = hoopPoint(head, ang, t);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, new Vec3[]{p0, p1, p2},
                    (float) (h * 0.05) * scale, (float) (h * 0.11) * scale,
                    WATER, FOAM, a * 0.4f, a);
        }
    }

    /** The seal's flash: rings opening out over the crown as the flash fades. */
    private void drawSeal(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (sealFlash <= 0.03f) return;
        double h = half(t);
        Vec3 crown = new Vec3(center().x, floorY(t) + stature(t), center().z);
        // Open grows from 0 toward 1 as the flash decays, so the rings widen while they fade.
        float open = 1f - sealFlash;
        float a = 0.85f * sealFlash * fade;
        FxGeometry.ringDir(buffer, cam, crown.x, crown.y, crown.z, new Vec3(0, 1, 0),
                (float) (h * (0.20 + 1.7 * open)), (float) (h * 0.16) * scale, FOAM, a, HOOP_SEGMENTS);
        FxGeometry.ringDir(buffer, cam, crown.x, crown.y + h * 0.10, crown.z, new Vec3(0, 1, 0),
                (float) (h * (0.10 + 1.1 * open)), (float) (h * 0.09) * scale, PALE, a * 0.7f, HOOP_SEGMENTS);
        FxGeometry.spark(buffer, cam, camLeft, camUp, crown.x, crown.y, crown.z,
                (float) (h * 0.30) * sealFlash * scale, FOAM, WATER, a);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, crown.x, crown.y, crown.z,
                (float) (h * 0.55) * sealFlash, (float) (h * 0.14), 4, FOAM, PALE, a * 0.55f, t * 0.2f);
    }
}
