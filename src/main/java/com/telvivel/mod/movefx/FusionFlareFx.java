/*
 * Stages a fire effect that grows a ball above the caster, drops it to the target's floor level,
 * rolls it to the target and bursts it into a dome. onTick picks one phase method by integer age,
 * and the render methods redraw every phase from a fractional time t. The phase methods store
 * launch, landing and impactAt once each, guarded by the boolean flags, and the drawing code reads
 * them and skips parts while they are null. ballAt, rollSpin and bandAxis all derive from those
 * fields, so the core, its meridians and the bands move and turn together.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Fusion Flare move effect.
 *
 * <p>KINDLE above the caster's head (ticks 0-16), where a sun condenses; DROP (17-21),
 * where it plummets to the ground; ROLL (22-29), where it rolls toward the target,
 * leaving a scorched lane, while three molten bands wheel around it; BURST (30-42),
 * where it bursts open and strikes the target; then a cooling embers-and-bloom afterlife.
 */
final class FusionFlareFx extends AbstractMoveFx {

    /**
     * Packed colour ints shared by the particle calls and the geometry calls; SOOT is used only
     * for smoke puffs and the dark pass.
     */
    private static final int SUN_CORE = 0xFFFFFDF0, WHITE_GOLD = 0xFFFFE7A6, DEEP_ORANGE = 0xFFFF7A14;
    private static final int RED_BAND = 0xFFD8280F, SOOT = 0xFF251710;

    // Timeline (ticks since cast).
    private static final int KINDLE_END = 16, DROP_END = 21, ROLL_END = 30, BURST_END = 42, MOVE_END = 54;
    /**
     * The bloom opens over this many ticks after ROLL_END, so bloom(t) reaches 1 at t = 37.
     */
    private static final float BLOOM_TICKS = 7;

    // --- Sun ---
    private static final int BANDS = 3, BAND_SEGMENTS = 16, BAND_TONGUES = 8, CORONA_TONGUES = 5, DOME_TONGUES = 18;

    // --- Bloom ---
    private static final int MERIDIANS = 6, MERIDIAN_SEGMENTS = 12, LANE_MARKS = 9, SEAM_SHARDS = 6, SEAM_SEGS = 5;
    /**
     * Approximately π/2, used as the latitude limits of the hemisphere and full-sphere bands.
     */
    private static final float HALF_PI = 1.5708f;

    /**
     * Tilt of each band's axis about the flat aim, in radians: band 0 keeps a vertical axis and
     * the others lean about 60° and 120°.
     */
    private static final float[] BAND_TILT = {0f, 1.05f, 2.1f};
    /**
     * Precession about the vertical in radians per tick; the negative rate turns the middle band
     * the other way.
     */
    private static final float[] BAND_RATE = {0.085f, -0.125f, 0.062f};
    /**
     * Band radius in ball radii once kindled; BAND_THROW is added on top as the bloom opens, so
     * bands reach 6.8 radii at open = 1.
     */
    private static final float BAND_ORBIT = 2.2f;
    private static final float BAND_THROW = 4.6f;

    /**
     * Read once from the target box's bottom; every floor clamp, lane mark and ground ring is
     * measured from this height.
     */
    private final double floorY;
    /**
     * Caster height above the floor, clamped to 0.9..3.0: a 1.8 gap stays 1.8, a 0.4 gap becomes
     * 0.9 and a 5.0 gap becomes 3.0.
     */
    private final double casterSpan;
    /**
     * Timeline end used by bloomLife; a short durationTicks makes the bloom fade sooner.
     */
    private final int end;

    /**
     * Null until dropTick and burstTick set them; ballAt, drawLane and renderDark check for null
     * before using them.
     */
    private Vec3 launch, landing, impactAt;
    /**
     * One-shot guards so each phase's opening sounds and bursts run on only one tick.
     */
    private boolean dropped, landed, opened, cooled;

    FusionFlareFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.floorY = targetBox.minY;
        this.casterSpan = Math.min(3.0, Math.max(0.9, Math.abs(source.y - floorY)));
        this.end = Math.min(MOVE_END, durationTicks);
    }

    /**
     * AABB.getSize is the mean edge length; a size of 1.0 gives 0.52, which is raised to the 0.75
     * floor, while a size of 2.0 gives 1.04.
     */
    private float ballRadius() { return (float) Math.max(0.75, targetBox.getSize() * 0.52); }
    /**
     * Hover point above the caster's source, scaled by casterSpan so a tall caster lifts the ball
     * higher.
     */
    private Vec3 kindlePoint() { return source.add(0, casterSpan * 0.8 + ballRadius() * 0.35, 0); }

    /**
     * Before the burst this follows the live target: it backs off from the target centre along the
     * flat aim by half the box size plus 0.75 radii and sits on the floor one radius up. After
     * burstTick caches impactAt, the point stays fixed.
     */
    private Vec3 contactPoint() {
        if (impactAt != null) return impactAt;
        Vec3 flat = flatAim();
        Vec3 c = targetCenter.subtract(flat.scale(targetBox.getSize() * 0.5 + ballRadius() * 0.75));
        return new Vec3(c.x, floorY + ballRadius(), c.z);
    }

    /**
     * The aim with its vertical part removed; a nearly vertical aim falls back to +X so normalize
     * never divides by zero.
     */
    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        return flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    /**
     * Horizontal axis perpendicular to the flat aim; rotating about it turns the ball as if
     * rolling along the aim.
     */
    private Vec3 rollAxis() { return new Vec3(0, 1, 0).cross(flatAim()).normalize(); }

    /**
     * Hover until KINDLE_END, then fall from launch to landing, then roll from landing to the
     * contact point. Before dropTick has run, launch is null and the ball stays at the kindle
     * point.
     */
    private Vec3 ballAt(float t) {
        if (t <= KINDLE_END || launch == null) return kindlePoint();
        if (t <= DROP_END) {
            // The squared progress makes the fall speed up: at t = 18.5, k is 0.5 and the ball has
            // covered a quarter of the drop.
            float k = (t - KINDLE_END) / (float) (DROP_END - KINDLE_END);
            return launch.lerp(landing, k * k);
        }
        if (t >= ROLL_END) return contactPoint();
        float k = (t - DROP_END) / (float) (ROLL_END - DROP_END);
        // Smoothstep easing starts and ends the roll gently; at t = 25.5, k is 0.5 and the ball is
        // exactly halfway.
        return landing.lerp(contactPoint(), k * k * (3 - 2 * k));
    }

    /**
     * Rotation angle in radians for rolling without slipping, which is distance over radius, eased
     * with the same smoothstep as ballAt so the spin matches the movement.
     */
    private float rollSpin(float t) {
        if (t <= DROP_END) return 0f;
        float k = Math.min(1f, (t - DROP_END) / (float) (ROLL_END - DROP_END));
        float turns = landing == null ? 0f
                : (float) (landing.distanceTo(contactPoint()) / Math.max(0.35f, ballRadius()));
        return k * k * (3 - 2 * k) * turns;
    }

    /**
     * Kindle growth climbs 0..1 over ticks 0..16; bloom opens 0..1 over the 7 ticks after
     * ROLL_END; bloomLife falls from 1 to 0 between ROLL_END and end.
     */
    private float kindle(float t) { return Math.min(1f, Math.max(0f, t / (float) KINDLE_END)); }
    private float bloom(float t) { return t <= ROLL_END ? 0f : Math.min(1f, (t - ROLL_END) / BLOOM_TICKS); }
    /**
     * Math.max(1, …) keeps the divisor positive when end is at or before ROLL_END, so bloomLife
     * then drops to 0 within one tick.
     */
    private float bloomLife(float t) { return t <= ROLL_END ? 0f
            : Math.max(0f, 1f - (t - ROLL_END) / (float) Math.max(1, end - ROLL_END)); }

    // ---------------------------------------------------------------------
    // Simulation
    // ---------------------------------------------------------------------

    @Override
    protected void onTick() {
        // Bounds are inclusive except for roll, so tick 30 is already the first burst tick and
        // matches the renderer's ROLL_END switch.
        if (age <= KINDLE_END) kindleTick();
        else if (age <= DROP_END) dropTick();
        else if (age < ROLL_END) rollTick();
        else if (age <= BURST_END) burstTick();
        else cooldownTick();
    }

    private void kindleTick() {
        // One-time cues on tick 1 only; the growth, motes and periodic sounds below run on every
        // kindle tick.
        if (age == 1) {
            channelSelf(KINDLE_END);
            sound(source, SoundEvents.BLAZE_SHOOT, 0.9f, 0.6f);
            sound(source, SoundEvents.CONDUIT_ACTIVATE, 0.7f, 1.25f);
            sound(source, SoundEvents.FIRECHARGE_USE, 0.5f, 0.7f);
        }
        cupSelf(0.85f);
        Vec3 at = kindlePoint();
        float r = ballRadius() * kindle(age);
        for (int i = 0; i < 2; i++) {
            // Motes start at 2.2 times the current radius and move with velocity -out, so they
            // fall inward toward the forming core.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
            mote(at.add(out.scale(r * 2.2)), out.scale(-0.09), 10, 0.06f,
                    rnd.nextBoolean() ? SUN_CORE : WHITE_GOLD, DEEP_ORANGE, -0.004f, 0.94f);
        }
        if (age % 3 == 0) sound(at, SoundEvents.CANDLE_EXTINGUISH, 0.35f, 0.6f + rnd.nextFloat() * 0.2f);
        if (age % 5 == 0) sound(at, SoundEvents.BLAZE_SHOOT, 0.3f, 1.4f);
        if (age % 6 == 0) sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.3f, 1.85f);
        traumaNear(0.02f, 20);
    }

    private void dropTick() {
        // The first drop tick fixes launch at the current kindle point and landing straight below
        // it, resting one radius above the floor.
        if (!dropped) {
            dropped = true;
            launch = kindlePoint();
            landing = new Vec3(launch.x, floorY + ballRadius(), launch.z);
            thrustSelf(0f);
            sound(launch, SoundEvents.FIRECHARGE_USE, 1f, 0.5f);
            sound(launch, SoundEvents.BLAZE_SHOOT, 0.7f, 0.45f);
        }
        // Landing impact on the last drop tick, which is also the tick where ballAt reaches
        // landing.
        if (age == DROP_END && !landed) {
            landed = true;
            Vec3 at = landing;
            sound(at, SoundEvents.LAVA_EXTINGUISH, 0.9f, 0.55f);
            sound(at, SoundEvents.ANVIL_LAND, 0.6f, 0.55f);
            sound(at, SoundEvents.FIRE_EXTINGUISH, 0.7f, 0.5f);
            traumaNear(0.16f, 26);
            // Fourteen random horizontal directions, each giving one spark thrown outward and
            // upward plus one low soot puff at the ball's rim.
            for (int i = 0; i < 14; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(new Vec3(at.x, floorY + 0.12, at.z).add(out.scale(ballRadius() * 0.8)),
                        out.scale(0.16 + rnd.nextDouble() * 0.16).add(0, 0.10, 0), 14 + rnd.nextInt(10), 0.08f,
                        WHITE_GOLD, DEEP_ORANGE, 0.012f, 0.94f);
                puff(new Vec3(at.x, floorY + 0.10, at.z).add(out.scale(ballRadius())),
                        out.scale(0.06).add(0, 0.03, 0), 24 + rnd.nextInt(10), 0.34f, 0.05f, SOOT, 0.28f);
            }
        }
    }

    private void rollTick() {
        // Integer age here, so the trail lands on the same positions the renderer shows at whole
        // ticks.
        Vec3 at = ballAt(age);
        for (int i = 0; i < 2; i++) {
            // A jittered direction behind the ball against the aim, so sparks trail the rolling
            // ball.
            Vec3 back = flatAim().scale(-1).add(jitter(0.5)).normalize();
            mote(at.add(back.scale(ballRadius() * 0.9)).add(0, ballRadius() * 0.2, 0),
                    back.scale(0.06).add(0, 0.07 + rnd.nextDouble() * 0.05, 0), 16 + rnd.nextInt(8), 0.07f,
                    WHITE_GOLD, DEEP_ORANGE, -0.003f, 0.95f);
        }
        puff(new Vec3(at.x, floorY + 0.12, at.z).add(jitter(ballRadius() * 0.5)),
                new Vec3(0, 0.05, 0).add(jitter(0.02)), 26 + rnd.nextInt(12), 0.32f, 0.05f, SOOT, 0.26f);
        if (age % 2 == 0) sound(at, SoundEvents.LAVA_POP, 0.38f, 0.55f + rnd.nextFloat() * 0.3f);
        if (age % 4 == 0) sound(at, SoundEvents.STONE_BREAK, 0.45f, 0.55f);
        traumaNear(0.05f, 22);
    }

    private void burstTick() {
        // The first burst tick caches the contact point into impactAt, which freezes contactPoint
        // and every rendered position derived from it for the rest of the effect.
        if (!opened) {
            opened = true;
            impactAt = contactPoint();
            Vec3 at = impactAt;
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.8f);
            sound(at, SoundEvents.FIRECHARGE_USE, 1f, 0.4f);
            sound(at, SoundEvents.DRAGON_FIREBALL_EXPLODE, 0.9f, 0.8f);
            traumaNear(0.62f, 30);
            strikeTarget(1.5f, AbstractMoveFx.React.SCORCH);
            for (int i = 0; i < 32; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.7)).normalize();
                // Steeply downward directions are folded upward at half strength, so no sparks are
                // thrown into the ground.
                if (out.y < -0.25) out = new Vec3(out.x, -out.y * 0.5, out.z).normalize();
                mote(at, out.scale(0.24 + rnd.nextDouble() * 0.4).add(0, 0.10, 0), 18 + rnd.nextInt(14),
                        0.09f, rnd.nextBoolean() ? SUN_CORE : WHITE_GOLD, RED_BAND, 0.016f, 0.95f);
            }
            // Twelve puffs evenly spaced 30° apart form a regular soot ring at the ball's radius.
            for (int i = 0; i < 12; i++) {
                double a = (Math.PI * 2 / 12) * i;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(new Vec3(at.x, floorY + 0.15, at.z).add(out.scale(ballRadius())),
                        out.scale(0.10).add(0, 0.05, 0), 32 + rnd.nextInt(14), 0.44f, 0.06f, SOOT, 0.34f);
            }
            return;
        }
        // Later burst ticks reach this point only after impactAt is set, so it is non-null here.
        Vec3 at = impactAt;
        for (int i = 0; i < 2; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
            mote(at.add(out.scale(ballRadius() * 1.4)), out.scale(0.10).add(0, 0.06, 0), 16 + rnd.nextInt(10), 0.07f,
                    WHITE_GOLD, RED_BAND, -0.002f, 0.95f);
        }
        if (age % 2 == 0) sound(at, SoundEvents.LAVA_POP, 0.42f, 0.55f + rnd.nextFloat() * 0.35f);
        if (age % 3 == 0) sound(at, SoundEvents.STONE_BREAK, 0.38f, 0.55f);
    }

    private void cooldownTick() {
        // Closing sounds run once; the periodic embers and bells below also require impactAt to be
        // set.
        if (!cooled) {
            cooled = true;
            sound(impactAt, SoundEvents.CANDLE_EXTINGUISH, 0.8f, 0.9f);
            sound(impactAt, SoundEvents.BEACON_DEACTIVATE, 0.5f, 1.5f);
        }
        if (age % 3 == 0 && impactAt != null) {
            mote(new Vec3(impactAt.x, floorY + 0.2, impactAt.z).add(jitter(ballRadius() * 1.8)),
                    new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0).add(jitter(0.02)), 20, 0.06f, DEEP_ORANGE,
                    WHITE_GOLD, -0.003f, 0.95f);
        }
        if (age % 7 == 0 && impactAt != null) sound(impactAt, SoundEvents.NOTE_BLOCK_BELL.value(), 0.28f, 1.7f);
    }

    // ---------------------------------------------------------------------
    // Rendering — one sun, revealed by its own molten bands, settling into crater
    // and bloom.
    // ---------------------------------------------------------------------

    private static Vec3[] frame(Vec3 axis) {
        // Returns two unit vectors perpendicular to the axis and to each other. The reference
        // switches to +X when the axis is within about 26° of vertical, so the cross product never
        // collapses.
        Vec3 a = axis.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : axis.normalize();
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[]{u, v};
    }

    private static Vec3 spin(Vec3 v, Vec3 axis, double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        // Rodrigues rotation of v by angle about axis; the result is only a pure rotation when
        // axis is a unit vector.
        return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1 - c)));
    }

    /**
     * Lifts a point to at least the given clearance above the floor while leaving x and z as they
     * are.
     */
    private Vec3 aboveFloor(Vec3 p, double clearance) {
        double min = floorY + clearance;
        return p.y >= min ? p : new Vec3(p.x, min, p.z);
    }

    private Vec3 aboveGround(Vec3 c, float radius) {
        return new Vec3(c.x, Math.max(c.y, floorY + radius + 0.15), c.z);
    }

    /**
     * Largest circle radius whose lowest point stays 0.1 above the floor: a ring with unit normal
     * n dips by R·sqrt(1 − n.y²). With a centre 1.0 above the floor and n.y = 0.6, the limit is
     * 0.9 / 0.8 = 1.125.
     */
    private float capRadius(Vec3 center, Vec3 axis) {
        Vec3 n = axis.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : axis.normalize();
        // The 0.2 floor on lean keeps nearly flat rings from producing a huge or infinite limit.
        double lean = Math.sqrt(Math.max(0, 1 - n.y * n.y));
        return (float) Math.max(0.05, (center.y - floorY - 0.1) / Math.max(0.2, lean));
    }

    /**
     * The band axis is built in three steps: lean vertical by BAND_TILT about the aim, precess
     * about vertical by BAND_RATE·t, then turn with the ball's rolling.
     */
    private Vec3 bandAxis(int i, float t) {
        Vec3 leaned = spin(new Vec3(0, 1, 0), flatAim(), BAND_TILT[i]);
        Vec3 precessed = spin(leaned, new Vec3(0, 1, 0), BAND_RATE[i] * t);
        float roll = rollSpin(t);
        return roll == 0f ? precessed : spin(precessed, rollAxis(), roll);
    }

    private void drawBand(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 center,
            Vec3 axis, float radius, float tube, float tongueLen, int color, int edge, float alpha,
            double phase, float flick) {
        Vec3 n = axis.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : axis.normalize();
        Vec3[] f = frame(n);
        // BAND_SEGMENTS + 1 points close the loop, because the last angle equals 2π and lands on
        // the first point.
        Vec3[] pts = new Vec3[BAND_SEGMENTS + 1];
        for (int i = 0; i <= BAND_SEGMENTS; i++) {
            double a = (Math.PI * 2 / BAND_SEGMENTS) * i;
            pts[i] = center.add(f[0].scale(Math.cos(a) * radius)).add(f[1].scale(Math.sin(a) * radius));
        }
        double minY = floorY + 0.06;
        for (int i = 0; i < BAND_SEGMENTS; i++) {
            // Segments whose midpoint dips below the floor are skipped, so bands never show
            // through the ground.
            if ((pts[i].y + pts[i + 1].y) * 0.5 < minY) continue;
            FxGeometry.cylinder(buffer, cam, pts[i], pts[i + 1], tube, tube, 4, color, edge, alpha, alpha);
        }
        // Once the bloom has shrunk the tongues to almost nothing, only the ring is drawn.
        if (tongueLen <= 0.02f) return;
        for (int i = 0; i < BAND_TONGUES; i++) {
            double a = phase + (Math.PI * 2 / BAND_TONGUES) * i;
            Vec3 out = f[0].scale(Math.cos(a)).add(f[1].scale(Math.sin(a)));
            Vec3 base = center.add(out.scale(radius));
            if (base.y < minY) continue;
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, base.x, base.y, base.z, out, tongueLen,
                    tongueLen * 0.22f, edge, SUN_CORE, alpha * 0.9f, (float) (flick + i * 1.7));
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Lane marks come first and the bloom last, with the core and bands in between.
        drawLane(buffer, cam, t);
        drawSphere(buffer, cam, camLeft, camUp, t);
        drawBands(buffer, cam, camLeft, camUp, t);
        drawBloom(buffer, cam, camLeft, camUp, t);
    }

    /** The sun: a layered core traced with meridian lines and ringed by a corona of flame tongues. */
    private void drawSphere(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The core vanishes linearly over the two ticks after ROLL_END, as the bloom starts to
        // open.
        if (t > ROLL_END + 2) return;
        float grow = kindle(t);
        float vanish = t <= ROLL_END ? 1f : Math.max(0f, 1f - (t - ROLL_END) / 2f);
        float a = fade * vanish;
        if (a <= 0.03f || grow <= 0.03f) return;
        Vec3 at = ballAt(t);
        float r = ballRadius() * grow;
        FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r, -HALF_PI, HALF_PI,
                4, 16, WHITE_GOLD, SUN_CORE, 0.30f * a, 0.46f * a);
        FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r * 0.58f, -HALF_PI, HALF_PI,
                3, 12, SUN_CORE, SUN_CORE, 0.72f * a, 0.72f * a);
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.9f, WHITE_GOLD, DEEP_ORANGE, 0.26f * a, 12);
        // Meridian lines around the core (spin only begins once it rolls).
        Vec3 axis = rollAxis();
        float roll = rollSpin(t);
        for (int i = 0; i < MERIDIANS; i++) {
            // Latitudes are spaced evenly from near one pole to the other; with six meridians the
            // first sits at y = 5/6 and the last at −5/6. Each normal defines one great circle
            // around the core.
            double y = 1 - (i + 0.5) * 2 / (double) MERIDIANS, rr = Math.sqrt(Math.max(0, 1 - y * y));
            double phi = i * 1.7 + 0.6;
            Vec3 sn = spin(new Vec3(Math.cos(phi) * rr, y, Math.sin(phi) * rr).normalize(), axis, roll);
            Vec3[] sf = frame(sn);
            Vec3 prev = at.add(sf[0].scale(r));
            for (int s = 1; s <= MERIDIAN_SEGMENTS; s++) {
                double sa = (Math.PI * 2 / MERIDIAN_SEGMENTS) * s;
                Vec3 next = at.add(sf[0].scale(Math.cos(sa) * r)).add(sf[1].scale(Math.sin(sa) * r));
                // A segment is drawn only if its midpoint is at least 0.04 above the floor.
                if ((prev.y + next.y) * 0.5 >= floorY + 0.04) {
                    FxGeometry.cylinder(buffer, cam, prev, next, r * 0.06f, r * 0.06f, 4,
                            i % 2 == 0 ? RED_BAND : WHITE_GOLD, SUN_CORE, 0.85f * a, 0.85f * a);
                }
                prev = next;
            }
        }
        // The corona: tongues welling from the surface and reaching past the silhouette.
        for (int i = 0; i < CORONA_TONGUES; i++) {
            double y = 1 - (i + 0.5) * 2 / (double) CORONA_TONGUES, rr = Math.sqrt(Math.max(0, 1 - y * y));
            // Golden-angle longitude steps spread the few tongues evenly around the sphere.
            double phi = i * 2.39996;
            Vec3 n = spin(new Vec3(Math.cos(phi) * rr, y, Math.sin(phi) * rr), axis, roll);
            // Tongues pointing steeply downward are skipped; the others are rooted at least 0.1
            // above the floor.
            if (n.y < -0.45) continue;
            Vec3 base = aboveFloor(at.add(n.scale(r * 0.9)), 0.1);
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, base.x, base.y, base.z, n,
                    r * (0.85f + 0.25f * grow), r * 0.19f, DEEP_ORANGE, SUN_CORE, 0.75f * a,
                    (float) (t * 0.55 + i * 1.3));
        }
    }

    /** The three molten bands, mutually tilted, precessing — until they fire apart. */
    private void drawBands(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float grow = kindle(t);
        if (grow <= 0.05f) return;
        float open = bloom(t);
        // After the roll, alpha is held at 0.15 or more, so the bands stay faintly visible after
        // bloomLife reaches 0.
        float a = fade * (t <= ROLL_END ? 1f : Math.max(0.15f, bloomLife(t)));
        if (a <= 0.03f) return;
        float r = ballRadius();
        // With r = 0.75 fully kindled, the radius is 1.65 before the bloom and 5.1 once fully
        // open.
        float radius = r * (BAND_ORBIT * grow + BAND_THROW * open);
        // Once opened, the bands lift above the frozen contact point by up to 0.55 of their own
        // radius.
        Vec3 at = t <= ROLL_END ? ballAt(t) : contactPoint().add(0, radius * 0.55f * open, 0);
        float tube = r * (0.22f - 0.14f * open) * grow;
        float tongue = r * (0.42f - 0.30f * open) * grow;
        for (int i = 0; i < BANDS; i++) {
            int color = i == 0 ? WHITE_GOLD : RED_BAND;
            int edge = i == 0 ? DEEP_ORANGE : WHITE_GOLD;
            Vec3 axis = bandAxis(i, t);
            // Bands shrink by 10% per index, so the three rings nest instead of overlapping.
            float br = radius * (1f - i * 0.1f);
            // The floor cap applies only once the bands are opening, when the enlarged rings could
            // cut into the ground.
            if (open > 0.02f) br = Math.min(br, capRadius(at, axis));
            drawBand(buffer, cam, camLeft, camUp, at, axis, br, Math.max(0.02f, tube), Math.max(0f, tongue),
                    color, edge, 0.80f * a, BAND_RATE[i] * t * 3.0, t * 0.5f + i);
        }
    }

    /** Glowing marks along the lane the sun rolled, cooling after it passes. */
    private void drawLane(VertexConsumer buffer, Vec3 cam, float t) {
        // Nothing is drawn before the drop has stored landing or before the roll starts.
        if (launch == null || t <= DROP_END) return;
        Vec3 from = landing, to = contactPoint();
        float r = ballRadius();
        for (int i = 0; i < LANE_MARKS; i++) {
            float k = (i + 0.5f) / LANE_MARKS;
            // Each mark lights when the ball passes its fraction of the lane; with nine marks the
            // first lights at t = 21.5 and the last at 29.5.
            float passed = DROP_END + (ROLL_END - DROP_END) * k;
            if (t < passed) continue;
            // A mark cools over 22 ticks, dimming and widening from 0.85 to 1.35 radii as it goes.
            float cool = Math.max(0f, 1f - (t - passed) / 22f);
            if (cool <= 0.04f) continue;
            Vec3 p = from.lerp(to, k);
            FxGeometry.disc(buffer, cam, new Vec3(p.x, floorY + 0.05, p.z), new Vec3(0, 1, 0),
                    r * (0.85f + 0.5f * (1 - cool)), 12, SUN_CORE, DEEP_ORANGE,
                    0.40f * cool * fade, 0f);
        }
    }

    /** The opened bloom: layered around the crater. */
    private void drawBloom(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float open = bloom(t);
        if (open <= 0.02f || impactAt == null) return;
        float life = bloomLife(t);
        float a = fade * Math.max(0f, life);
        if (a <= 0.02f) return;
        // The dome grows from one ball radius to 5.2 radii as the bloom opens.
        float r = ballRadius() * (1f + 4.2f * open);
        Vec3 base = new Vec3(impactAt.x, floorY + 0.06, impactAt.z);
        FxGeometry.sphereBand(buffer, cam, base, new Vec3(0, 1, 0), r, -0.04f, HALF_PI,
                4, 18, RED_BAND, WHITE_GOLD, 0.34f * a, 0.16f * a);
        FxGeometry.sphereBand(buffer, cam, base, new Vec3(0, 1, 0), r * 0.55f, -0.04f, HALF_PI,
                3, 14, SUN_CORE, WHITE_GOLD, 0.55f * a, 0.22f * a);
        for (int i = 0; i < DOME_TONGUES; i++) {
            double ang = (Math.PI * 2 / DOME_TONGUES) * i + t * 0.05;
            // Tongues cycle through three elevations, 0.25, about 0.43 and about 0.62 radians, by
            // i % 3, while the t term slowly turns the whole ring.
            double lat = 0.25 + 0.55 * (i % 3 / 3.0);
            Vec3 n = new Vec3(Math.cos(ang) * Math.cos(lat), Math.sin(lat), Math.sin(ang) * Math.cos(lat));
            Vec3 p = base.add(n.scale(r * 0.92));
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, p.x, p.y, p.z, n, r * 0.80f,
                    r * 0.15f, DEEP_ORANGE, SUN_CORE, 0.70f * a, (float) (t * 0.6 + i));
        }
        // A rising column that shrinks to nothing over six ticks after ROLL_END.
        float crown = Math.max(0f, 1f - (t - ROLL_END) / 6f);
        if (crown > 0.02f) FxGeometry.cylinder(buffer, cam, base.add(0, r * 0.5, 0), base.add(0, r * 3.5 * crown, 0),
                r * 0.55f, r * 0.20f, 10, SUN_CORE, DEEP_ORANGE, 0.55f * a * crown, 0f);
        // The ground ring widens from 1.2 to 3.2 dome radii as bloomLife falls.
        FxGeometry.ring(buffer, cam, base.x, floorY + 0.05, base.z, r * (1.2f + 2.0f * (1 - life)),
                r * 0.35f, WHITE_GOLD, 0.45f * a, 32);
        // The camera-facing shock ring expands and fades out entirely as open reaches 1;
        // aboveGround keeps its lower edge 0.15 above the floor.
        float shockR = r * (1.1f + 1.6f * open);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, aboveGround(new Vec3(base.x, floorY + r * 0.9, base.z), shockR),
                shockR, r * 0.12f, SUN_CORE, 0.40f * a * (1 - open), 28);
        crownSeams(buffer, cam, base, r, open, a);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, base.x, floorY + r * 0.9f, base.z,
                0.28f * open, 0.09f * open, 7, WHITE_GOLD, SUN_CORE, 0.28f * a, t * 0.2f);
    }

    /** Seam arcs above the crater apex that spread outward and fade as the bloom opens. */
    private void crownSeams(VertexConsumer buffer, Vec3 cam, Vec3 base, float r, float open, float a) {
        // Seams finish spreading at open = 0.625, and crownSeams stops drawing them once open
        // reaches about 0.606.
        float k = Math.min(1f, open * 1.6f);
        float left = 1f - k;
        if (left <= 0.03f) return;
        float arcR = r * (0.30f + 0.55f * k);
        float tube = r * 0.05f * left;
        Vec3 apex = base.add(0, r * (0.85 + 1.35 * k), 0);
        for (int i = 0; i < SEAM_SHARDS; i++) {
            double ang = (Math.PI * 2 / SEAM_SHARDS) * i + open * 1.1;
            Vec3 out = new Vec3(Math.cos(ang), 0.45, Math.sin(ang)).normalize();
            Vec3 at = apex.add(out.scale(r * (0.35 + 1.5 * k)));
            Vec3[] f = frame(out);
            Vec3 prev = at.add(f[0].scale(arcR));
            for (int s = 1; s <= SEAM_SEGS; s++) {
                // Each seam sweeps five equal steps of about 3.46 radians in total, so it is an
                // open arc rather than a closed circle.
                double sa = 0.6911503837897546 * s;
                Vec3 next = at.add(f[0].scale(Math.cos(sa) * arcR)).add(f[1].scale(Math.sin(sa) * arcR));
                FxGeometry.cylinder(buffer, cam, prev, next, tube, tube * 0.6f, 4,
                        i % 2 == 0 ? RED_BAND : WHITE_GOLD, SUN_CORE, 0.8f * a * left, 0.5f * a * left);
                prev = next;
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The dark pass draws nothing until the drop has stored launch and landing.
        if (launch == null) return;
        float r = ballRadius();
        Vec3 to = contactPoint();
        for (int i = 0; i < LANE_MARKS; i++) {
            float k = (i + 0.5f) / LANE_MARKS;
            float passed = DROP_END + (ROLL_END - DROP_END) * k;
            // Soot appears two ticks after each lane mark lights, then stays at full fade instead
            // of cooling.
            if (t < passed + 2) continue;
            Vec3 p = landing.lerp(to, k);
            FxGeometry.disc(fog, cam, new Vec3(p.x, floorY + 0.03, p.z), new Vec3(0, 1, 0), r * 0.8f, 10, SOOT,
                    SOOT, 0.34f * fade, 0.05f * fade);
        }
        // A soot ring stays around the frozen impact point once the roll is over.
        if (impactAt != null && t > ROLL_END) FxGeometry.ring(fog, cam, impactAt.x, floorY + 0.02, impactAt.z,
                r * 1.9f, r * 1.1f, SOOT, 0.38f * fade, 26);
    }
}
