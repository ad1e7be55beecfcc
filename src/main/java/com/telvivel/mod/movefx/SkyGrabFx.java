package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Sky Grab: talons lock around the target, a winged bearer lifts it inside a
 * twin spiral braid, then the hold lingers while the wingbeat dies down.
 *
 * Three phases on a 40-tick nominal timeline, scaled to the duration:
 *  Grab   ticks 1-12  motes spray off the target while the grip closes
 *  Climb  ticks 13-30 the target is lifted, wings beat, dust rises at the grab spot
 *  Hold   afterwards  the wingbeat decays and the links rattle
 */
final class SkyGrabFx extends AbstractMoveFx {

    //  Palette (ARGB).
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final int WHITE = 0xFFFFFFFF, DAY = 0xFFFFF6DA;
    private static final int SKY = 0xFFB8DCFF, TAN = 0xFF6B5E4C, DARK_TAN = 0xFF3A3026;
    private static final int SHADOW = 0xFF1B2A3A;

    //  Beats on the 40-tick nominal timeline.
    private static final int ACTION_LIFT_START = 12, ACTION_LIFT_END = 30, ACTION_HOLD_END = 40;
    private static final float ACTION_HEIGHT = 10.0f;

    private static final int NOMINAL = 40;

    //  Sub-phase boundaries, scaled with the duration.
    private final int grabEnd, climbEnd;

    //  Geometry constants.
    private static final double SPIRAL_TURNS = 2.2, SPIRAL_OPEN = 2.0;
    private static final int BRAID_POINTS = 12;

    //  Composition counts.
    private static final int DIGITS = 3, BELTS = 3, LIMBS = 4, SCUFF_LUMPS = 6;

    private static final int WINGBEAT_PERIOD = 9;
    private static final double[] BELT_FRACTION = {0.25, 0.5, 0.75};

    //  Caster and the floor height under the target at cast time.
    private final Entity user;
    private final double fieldY;

    //  Spiral geometry pool.
    private final Vec3[] braid = new Vec3[BRAID_POINTS];

    //  Per-lump scuff noise, fixed at construction.
    private final long[] scuffSeed = new long[SCUFF_LUMPS];
    private final double[] scuffYaw = new double[SCUFF_LUMPS];

    //  Pinned wherever the carried body first left the ground.
    private Vec3 grabSpot;
    //  Grip closure, 0 to 1.
    private float grip;
    //  Wing flap strength, 0 to 1.
    private float wingbeat;
    //  Set once the grab lands.
    private boolean taken;

    SkyGrabFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int duration) {
        super(source, target, targetFallback, scale, duration);
        this.user = user;
        this.fieldY = this.targetBox.minY;

        //  Sub-phase splits ride the same scaled beats as the action timeline;
        //  the floor keeps the climb window at least six ticks long.
        this.grabEnd = beat(SkyGrabFx.GRAB_END);
        // With duration 20 the scaled edges are 6 and 15, so the floor does nothing; with duration
        // 8 they are 2 and 6, and the floor pushes climbEnd to 8.
        this.climbEnd = Math.max(this.grabEnd + 6, beat(SkyGrabFx.CLIMB_END));

        for (int i = 0; i < SCUFF_LUMPS; i++) {
            this.scuffSeed[i] = this.rnd.nextLong();
            this.scuffYaw[i] = this.rnd.nextDouble() * Math.PI * 2.0;
        }
    }

    //  Sub-phase edges on the 40-tick nominal timeline.
    private static final int GRAB_END = 12, CLIMB_END = 30;

    /** Scales a tick on the nominal timeline to this effect's duration. */
    private int beat(int action) {
        // Integer product before the float divide; with duration 20, GRAB_END 12 gives
        // round(12*20/40f) = 6 and CLIMB_END 30 gives 15. The floor of 1 keeps grabEnd a valid
        // divisor in onTick even for very short durations.
        return Math.max(1, Math.round(action * this.duration / (float) NOMINAL));
    }

    //  Lifecycle.

    @Override
    protected void onTick() {
        if (this.age <= this.grabEnd) {
            // grabEnd is at least 1 through beat(), so this divide is always defined; grip reaches
            // exactly 1 on the grab tick.
            this.grip = clamp01((float) this.age / this.grabEnd);
            grabBeat();
        } else if (this.age <= this.climbEnd) {
            this.grip = 1.0f;
            this.wingbeat = (float) Math.abs(Math.sin(this.age * 0.36));
            climbBeat();
        } else {
            this.grip = 1.0f;
            // Decays from whatever value the last climb tick left, so the hold starts at the final
            // flap strength and loses 10% per tick.
            this.wingbeat *= 0.9f;
            dropBeat();
        }
    }

    /** Talons close in: a swoop, mote streaks off the target, then the grab itself. */
    private void grabBeat() {
        //  Opening swoop.
        if (this.age == 1) {
            thrustSelf(0.0f);
            sound(source, SoundEvents.PHANTOM_SWOOP, 1.0f, 1.3f);
            sound(source, SoundEvents.PLAYER_ATTACK_SWEEP, 0.85f, 1.2f);
        }
        //  Wind whistle rising with the grip.
        if (this.age % 3 == 0) {
            sound(userBox().getCenter(), SoundEvents.WIND_CHARGE_THROW, 0.3f, 1.2f + this.grip * 0.5f);
        }
        //  Streaks spray off the target body.
        for (int i = 0; i < 3; i++) {
            Vec3 from = onTargetBody();
            mote(from, this.dir.scale(-0.05).add(jitter(0.05)).add(0.0, 0.03, 0.0), 9 + this.rnd.nextInt(5), 0.05f, this.rnd.nextInt(3) == 0 ? SKY : WHITE, DAY, -0.002f, 0.96f);
        }
        //  The lock.
        if (this.age == this.grabEnd) {
            // Runs only when age equals grabEnd exactly, so the catch fires once; every render
            // channel gated on taken stays dark until then.
            take();
        }
    }

    /** The catch: the target cowers, is lifted, and the grab spot is pinned on the floor under it. */
    private void take() {
        this.taken = true;
        //  Pin the carried body wherever it stands; every grip hangs off this.
        this.grabSpot = new Vec3(this.targetCenter.x, this.fieldY, this.targetCenter.z);
        strikeTarget(0.4f, React.COWER);
        //  Lift lasts through the climb plus a short margin.
        liftTarget(this.climbEnd - this.grabEnd + 6.0f);
        traumaNear(0.1f, 18.0);
        sound(this.targetCenter, SoundEvents.PHANTOM_BITE, 1.0f, 0.9f);
        sound(this.targetCenter, SoundEvents.CHAIN_PLACE, 0.9f, 0.85f);
        sound(this.targetCenter, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.75f, 1.15f);

        //  Impact motes fanning outward at the floor, then ground dust.
        for (int i = 0; i < 16; i++) {
            double a = this.rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            mote(this.grabSpot.add(out.scale(carriedRadius() * 0.8)).add(0.0, 0.08, 0.0), out.scale(0.14 + this.rnd.nextDouble() * 0.16).add(0.0, 0.05, 0.0), 14 + this.rnd.nextInt(8), 0.06f, WHITE, DAY, 0.012f, 0.95f);
        }
        for (int i = 0; i < 10; i++) {
            double a = this.rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            puff(this.grabSpot.add(out.scale(carriedRadius() * 0.9)).add(0.0, 0.1, 0.0), out.scale(0.05 + this.rnd.nextDouble() * 0.04).add(0.0, 0.02, 0.0), 26 + this.rnd.nextInt(12), 0.32f, 0.045f, TAN, 0.3f);
        }
    }

    /** The climb: wings beat, chains rattle, motes fall off the held body and dust lifts at the grab spot. */
    private void climbBeat() {
        //  Whirl at the start of the climb, a flap every wingbeat.
        if (this.age == this.grabEnd + 1) {
            sound(carried(), SoundEvents.BREEZE_WHIRL, 0.75f, 1.1f);
        }
        // Counted from the catch, not from zero, so the first flap lands WINGBEAT_PERIOD ticks
        // into the climb (age 21 with grabEnd 12).
        if ((this.age - this.grabEnd) % WINGBEAT_PERIOD == 0) {
            sound(bearer(this.age), SoundEvents.PHANTOM_FLAP, 0.55f, 1.15f);
        }
        //  Wind pitch climbs with the progress of the lift.
        if (this.age % 3 == 0) {
            // Fraction of the climb window, from 1/18 up to 1 with grabEnd 12 and climbEnd 30; the
            // max guard keeps the divisor at least 1.
            float load = (float) (this.age - this.grabEnd) / Math.max(1, this.climbEnd - this.grabEnd);
            sound(carried(), SoundEvents.WIND_CHARGE_THROW, 0.32f, 1.15f + load * 0.55f);
        }
        if (this.age % 5 == 0) {
            sound(carried(), SoundEvents.CHAIN_HIT, 0.34f, 1.45f + this.rnd.nextFloat() * 0.2f);
        }
        //  Target held hard; the caller braces against the grip.
        pressTarget(0.3f);
        braceSelf(0.4f);
        //  Motes falling off the held body.
        Vec3 c = carried();
        for (int i = 0; i < 3; i++) {
            mote(c.add(jitter(carriedRadius() * 1.2)), new Vec3(0.0, -0.14 - this.rnd.nextDouble() * 0.1, 0.0).add(jitter(0.03)), 11 + this.rnd.nextInt(6), 0.05f, this.rnd.nextInt(4) == 0 ? SKY : WHITE, DAY, 0.004f, 0.97f);
        }
        //  Dust lifts where the grip dug in.
        if (this.age % 2 == 0 && this.grabSpot != null) {
            puff(this.grabSpot.add(jitter(0.5)).add(0.0, 0.08, 0.0), jitter(0.03).add(0.0, 0.015, 0.0), 22 + this.rnd.nextInt(10), 0.26f, 0.03f, TAN, 0.2f);
        }
    }

    /** Hold: a release of wind and a beacon tone, then soft chain rattles and falling motes. */
    private void dropBeat() {
        if (this.age == this.climbEnd + 1) {
            sound(carried(), SoundEvents.BREEZE_IDLE_AIR, 0.5f, 1.35f);
            sound(carried(), SoundEvents.BEACON_DEACTIVATE, 0.4f, 1.75f);
        }
        if (this.age % 6 == 0) {
            sound(carried(), SoundEvents.CHAIN_HIT, 0.18f, 1.85f);
        }
        if (this.age % 3 == 0) {
            mote(carried().add(jitter(carriedRadius())), new Vec3(0.0, -0.1, 0.0).add(jitter(0.02)), 12, 0.045f, SKY, WHITE, 0.004f, 0.98f);
        }
    }

    //  Timed render channels.

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawBraid(buffer, cam, camLeft, camUp, t);
        drawGrip(buffer, cam, t);
        drawTalons(buffer, cam, t);
        drawBearer(buffer, cam, t);
    }

    /** Braided ascent: twin strands wind from the grab spot up to the carried body. */
    private void drawBraid(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!this.taken) {
            return;
        }
        double climb = climb();
        // Below 0.4 blocks of climb the strands would collapse into a point at the base, so
        // nothing is drawn.
        if (climb <= 0.4) {
            return;
        }
        // Alpha drops with height and stays at least 15%: at a climb of 10 blocks it is half of
        // fade, and from 17 blocks upward it is 0.15.
        float a = this.fade * (float) Math.max(0.15, 1.0 - climb / 20.0);
        Vec3 base = launchSpot();
        Vec3 top = carried();
        //  Twin coils half a turn apart; each strand narrows as it rises.
        for (int strand = 0; strand < 2; strand++) {
            double twist = strand == 0 ? 0.0 : Math.PI;
            for (int i = 0; i < BRAID_POINTS; i++) {
                // BRAID_POINTS - 1 makes u run from 0 to 1, so the first point sits at the base
                // and the last at the carried body.
                double u = (double) i / (BRAID_POINTS - 1);
                double h = climb * u;
                double ang = spiralAngle(h) + twist;
                double rr = spiralRadius(h) * 0.55;
                Vec3 axis = new Vec3(base.x + (top.x - base.x) * u, base.y + (top.y - base.y) * u, base.z + (top.z - base.z) * u);
                // The same pool is refilled for the second strand; it is rendered before the next
                // loop pass overwrites it.
                this.braid[i] = axis.add(Math.cos(ang) * rr, 0.0, Math.sin(ang) * rr);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, this.braid, 0.1f, (float) (rXZ() * 0.5), DAY, WHITE, 0.1f * a, 0.45f * a);
        }
    }

    /** The grip: a faint shell around the body, tightening belts, and dangling limbs once taken. */
    private void drawGrip(VertexConsumer buffer, Vec3 cam, float t) {
        if (this.grip <= 0.03f) {
            return;
        }
        float a = this.grip * this.fade;
        Vec3 c = carried();
        float r = (float) rXZ();
        //  Belt radius pulls in as the grip closes.
        float squeeze = 1.28f - 0.3f * this.grip;
        //  Shell around the whole body.
        FxGeometry.sphereBand(buffer, cam, c, UP, r * 1.05f, -1.45f, 1.45f, 2, 12, SKY, WHITE, 0.05f * a, 0.09f * a);
        //  Belts at fixed heights on the body, each pulsing slightly.
        for (int i = 0; i < BELTS; i++) {
            Vec3 at = new Vec3(c.x, this.targetBox.minY + this.targetBox.getYsize() * BELT_FRACTION[i], c.z);
            double spin = t * 0.06 + i * 0.8;
            float rr = r * squeeze * (float) (1.0 + 0.05 * Math.sin(spin));
            FxGeometry.sphereBand(buffer, cam, at, UP, rr, -0.16f, 0.16f, 1, 14, DAY, WHITE, 0.55f * a, 0.8f * a);
        }
        if (!this.taken) {
            return;
        }
        //  Four limbs dangling below the carried body, swinging slowly.
        for (int i = 0; i < LIMBS; i++) {
            double ang = Math.PI / 2 * i + t * 0.04;
            double curl = Math.sin(t * 0.13 + i) * 0.22;
            Vec3 root = new Vec3(c.x + Math.cos(ang) * r * 0.55, this.targetBox.minY, c.z + Math.sin(ang) * r * 0.55);
            Vec3 tip = root.add(Math.cos(ang) * r * curl, -r * (1.05 + 0.15 * Math.cos(t * 0.11 + i)), Math.sin(ang) * r * curl);
            FxGeometry.cylinder(buffer, cam, root, tip, r * 0.17f, r * 0.09f, 6, WHITE, SKY, 0.4f * a, 0.16f * a);
        }
    }

    /** Talons reaching from the bearer around the carried body; they close as the grip locks. */
    private void drawTalons(VertexConsumer buffer, Vec3 cam, float t) {
        if (this.grip <= 0.03f) {
            return;
        }
        float a = this.grip * this.fade;
        Vec3 c = carried();
        Vec3 from = bearer(t);
        Vec3 lat = lateral();
        float r = (float) rXZ();
        // close runs from 0.5 to 1; at 0.5 the claw tips sit halfway in toward the body centre,
        // and at 1 they reach the body edge.
        float close = 0.5f + 0.5f * this.grip;
        for (int side = -1; side <= 1; side += 2) {
            Vec3 reach = from.add(lat.scale(side * userSize() * 0.26));
            //  Wrist pushed partway toward the body.
            Vec3 wrist = reach.add(c.subtract(from).scale(0.35));
            for (int digit = 0; digit < DIGITS; digit++) {
                //  Fingers fan around the lateral axis, narrowing as the grip closes.
                double spread = (digit - 1.0) * 0.55 * (2.0 - close);
                Vec3 aim = lat.scale(side * Math.cos(spread)).add(this.dir.scale(Math.sin(spread)));
                // Guards against normalizing a near-zero vector, such as when dir has no
                // horizontal part.
                aim = aim.lengthSqr() < 1.0e-6 ? lat.scale(side) : aim.normalize();
                Vec3 joint = wrist.add(aim.scale(r * 1.15)).add(0.0, -r * 0.2, 0.0);
                Vec3 tip = c.add(aim.scale(r * close)).add(0.0, -r * 0.45, 0.0);
                FxGeometry.cylinder(buffer, cam, wrist, joint, r * 0.2f, r * 0.13f, 6, WHITE, DAY, 0.6f * a, 0.5f * a);
                FxGeometry.cylinder(buffer, cam, joint, tip, r * 0.13f, r * 0.07f, 6, DAY, WHITE, 0.5f * a, 0.7f * a);
                //  Claw blade at the tip.
                FxGeometry.shard(buffer, cam, tip, tip.add(aim.scale(-r * 0.3)).add(0.0, -r * 0.22, 0.0), r * 0.07f, WHITE, SKY, 0.75f * a);
            }
        }
    }

    /** The bearer: a body above the carried target with wings flapping on both sides. */
    private void drawBearer(VertexConsumer buffer, Vec3 cam, float t) {
        if (!this.taken) {
            return;
        }
        Vec3 b = bearer(t);
        float r = (float) (userSize() * 0.4);
        float a = this.fade;
        //  Bearer body.
        FxGeometry.sphereBand(buffer, cam, b, UP, r, -1.45f, 1.45f, 2, 12, SKY, WHITE, 0.05f * a, 0.1f * a);
        //  Wings, right and left, brightening with the wingbeat.
        Vec3 lat = lateral();
        double flap = Math.sin(t * 0.36) * 0.7;
        for (int side = -1; side <= 1; side += 2) {
            Vec3 attach = b.add(lat.scale(side * r * 0.4));
            Vec3 wingTip = b.add(lat.scale(side * r * 3.0)).add(0.0, r * (0.9 + flap), 0.0).subtract(this.dir.scale(r * 0.8));
            FxGeometry.shard(buffer, cam, attach, wingTip, r * 0.28f, DAY, WHITE, (0.3f + 0.25f * this.wingbeat) * a);
            //  Rib up the wing.
            FxGeometry.cylinder(buffer, cam, attach, wingTip, r * 0.1f, 0.012f, 5, WHITE, SKY, (0.45f + 0.3f * this.wingbeat) * a, 0.0f);
        }
    }

    /** Dark scuff where the grip dug in; fades as the climb progresses. */
    private void drawScuff(VertexConsumer fog, Vec3 cam, float t) {
        if (this.grabSpot == null) {
            return;
        }
        // Also used before the catch's first render tick, where a negative value clamps to 0 and
        // the scar is at full strength.
        float since = clamp01((t - this.grabEnd) / Math.max(1, this.climbEnd - this.grabEnd));
        float a = this.fade * (1.0f - 0.45f * since) * 0.7f;
        if (a <= 0.02f) {
            return;
        }
        float r = (float) (rXZ() * 1.3);
        //  Dark-earth scar under the spot with a tan edge.
        FxGeometry.disc(fog, cam, this.grabSpot.add(0.0, 0.03, 0.0), UP, r, 18, DARK_TAN, TAN, a, 0.18f * a);
        //  Lumps ringing the scar.
        for (int i = 0; i < SCUFF_LUMPS; i++) {
            // Lumps are spaced evenly around the ring, plus a fixed random yaw per lump, so their
            // positions stay steady from frame to frame.
            double ang = i * (Math.PI * 2.0 / SCUFF_LUMPS) + this.scuffYaw[i];
            Vec3 at = this.grabSpot.add(Math.cos(ang) * r * 0.92, 0.06, Math.sin(ang) * r * 0.92);
            float s = (float) (rXZ() * 0.16);
            FxGeometry.boulder(fog, cam, at, s, s * 0.7f, s * 0.9f, 0.4f, this.scuffSeed[i], this.scuffYaw[i], TAN, DARK_TAN, 0.85f * a);
        }
    }

    /** Shadow on the floor under the carried body, shrinking and fading as it climbs. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawScuff(fog, cam, t);
        if (!this.taken) {
            return;
        }
        double climb = climb();
        // k is 0 on the ground and 1 at ACTION_HEIGHT; the shadow alpha goes from 0.55 down to
        // 0.13 times fade.
        float k = clamp01((float) (climb / ACTION_HEIGHT));
        float a = this.fade * (0.55f - 0.42f * k);
        if (a <= 0.02f) {
            return;
        }
        Vec3 c = carried();
        Vec3 floor = new Vec3(c.x, this.fieldY + 0.04, c.z);
        Vec3 lat = lateral();
        //  Two lobes that draw together as the body rises.
        double part = rXZ() * 1.2 * (1.0 - k);
        // Radius shrinks from 1.5 times the reach to 0.6 times at full height, never below 0.25.
        float r = (float) Math.max(0.25, rXZ() * (1.5 - 0.9 * k));
        FxGeometry.disc(fog, cam, floor.add(lat.scale(part)), UP, r, 16, SHADOW, SHADOW, a, 0.06f * a);
        FxGeometry.disc(fog, cam, floor.subtract(lat.scale(part)), UP, r * 0.85f, 16, SHADOW, SHADOW, a * 0.9f, 0.05f * a);
    }

    //  Helpers.

    private AABB userBox() {
        // If the caster is gone, this uses a fixed box around source that reaches 1.2 below it and
        // 0.6 above it.
        return this.user != null && !this.user.isRemoved() ? drawnBox(this.user) : new AABB(this.source.subtract(0.6, 1.2, 0.6), this.source.add(0.6, 0.6, 0.6));
    }

    private double userSize() {
        return Math.max(0.6, userBox().getSize());
    }

    /** Horizontal reach of the carried body. */
    private double rXZ() {
        return Math.max(this.targetBox.getXsize(), this.targetBox.getZsize()) * 0.5 + 0.12;
    }

    /** Half-extent of the carried body, floored so tiny mobs still read. */
    private double carriedRadius() {
        return Math.max(0.45, this.targetBox.getSize() * 0.44);
    }

    /**
     * Horizontal axis perpendicular to the caster->target facing; falls back
     * to the world X axis when the facing is degenerate.
     */
    private Vec3 lateral() {
        Vec3 lat = new Vec3(-this.dir.z, 0.0, this.dir.x);
        // A facing that is straight up or down has no horizontal part, so the world X axis is used
        // instead.
        return lat.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : lat.normalize();
    }

    /** Where the carried body first left the ground (the pin). */
    private Vec3 launchSpot() {
        return this.grabSpot != null ? this.grabSpot : new Vec3(this.targetCenter.x, this.fieldY, this.targetCenter.z);
    }

    /**
     * Height gained off the start floor, measured to the target's body centre
     * (not {@code targetBox.minY}).
     */
    private double climb() {
        // Measured against the body centre at rest, so a target standing on its start floor reads
        // 0, not half its height.
        return Math.max(0.0, this.targetCenter.y - (this.fieldY + this.targetBox.getYsize() * 0.5));
    }

    private static float clamp01(float f) {
        return f < 0.0f ? 0.0f : (f > 1.0f ? 1.0f : f);
    }

    /** The carried body's centre. */
    private Vec3 carried() {
        return this.targetCenter;
    }

    /** The caster's centre during the grab, then a point above the carried body. */
    private Vec3 bearer(float t) {
        // Before the catch, the talons reach out from the caster; after it, the bearer rides above
        // the carried body.
        if (t <= this.grabEnd) {
            return userBox().getCenter();
        }
        return carried().add(0.0, this.targetBox.getYsize() * 0.5 + userSize() * 0.55, 0.0);
    }

    /** Spiral angle at climb height h. */
    private double spiralAngle(double h) {
        // Gives 2.2 full turns over ACTION_HEIGHT blocks of climb.
        return SPIRAL_TURNS * Math.PI * 2.0 * (h / ACTION_HEIGHT);
    }

    /** Spiral radius at climb height h: opens off the ground, drawn in toward the top. */
    private double spiralRadius(double h) {
        double k = clamp01((float) (h / ACTION_HEIGHT));
        // The radius grows linearly over the first 2 blocks, so the strands start at the axis on
        // the ground.
        double open = Math.min(1.0, h / SPIRAL_OPEN);
        return Math.max(0.6, this.targetBox.getSize() * 0.55) * (1.0 - 0.35 * k) * open;
    }
}
