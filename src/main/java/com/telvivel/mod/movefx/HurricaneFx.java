package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Hurricane. A storm wall gathers upstream of the target and sweeps along the
 * caster-to-target line, tearing debris off the ground and streaming gusts ahead
 * of it. Once it reaches the target it batters it several times, the eye passes
 * over, and the back wall slams the target down, leaving spinning confusion rings
 * over its head.
 * <p>Phases are laid out on a nominal 58-tick span and scaled to the runtime
 * duration: gathering, the carry and batter at the target, the eye, and the slam.
 */
final class HurricaneFx extends AbstractMoveFx {

    // Palette: the storm, the rain veil, the wind, flung grit, and the pale of the stun.
    private static final int STORM      = 0xFF2A323D;
    private static final int STORM_DEEP = 0xFF141922;
    private static final int PALE       = 0xFFC6DFF2;
    private static final int RAIN       = 0xFFEFF8FF;   // falling water and the bright wind spine
    private static final int SKY        = 0xFF8CC2EA;   // the cool edge colour of wind and spray
    private static final int GRIT       = 0xFF5C4F3B;
    private static final int GRIT_DARK  = 0xFF2E271C;
    private static final int WRACK      = 0xFF4E6B3C;
    private static final int WRACK_DARK = 0xFF23331C;
    // ---- Beat timing on a nominal 58-tick span, scaled to the runtime at build:
    //      gathering ends (14) -> the wall reaches the target (28) -> the eye
    //      passes over them (36) -> the back wall hits (40) -> it blows itself
    //      clear (44) -> last faint echo to the fade. ----
    private static final int NOMINAL_DURATION = 58;
    private static final int GATHER_END_N = 14;
    private static final int WALL_HIT_N = 28;
    private static final int EYE_START_N = 36;
    private static final int BACK_WALL_N = 40;
    private static final int WALL_CLEAR_N = 44;
    // The wall pops the target several times while it rides the momentum; the
    // instants are laid out once in the constructor.
    private static final int BATTER_BLOWS = 3;
    private static final int WALL_PANELS = 14;     // slices of the curtain's width
    private static final int CREST_POINTS = 15;    // points across the roll on top
    // Gust ribbons rolling out ahead of the wall: the cap bounds emission, and
    // GUST_POINTS is the number of points along each ribbon.
    private static final int MAX_GUSTS = 70;
    private static final int GUST_POINTS = 8;
    // Ticks a gust lives before it is dropped.
    private static final int GUST_LIFE = 22;
    // Flung dirt lofted off the ground, spinning as solid shards, then settling.
    private static final int MAX_DEBRIS = 22;
    private static final int DEBRIS_LIFE = 40;
    // Sheeting rain falling through the wall.
    private static final int RAIN_STREAKS = 30;
    // Light approach weather: a faint drift so the gathering storm has a presence.
    private static final int APPROACH_STREAKS = 18;
    // Stun orbital rings over the target's head.
    private static final int CONFUSION_RINGS = 3;
    private static final int RING_SIDES = 20;
    private static final double RAIN_DEPTH = 7.0;        // blocks of downpour along the flow

    /** A long wind sheet rolling out ahead of the wall. */
    private static final class Gust {
        Vec3 from;       // launch point, on the storm line
        double across;   // sideways offset from centre
        double height;   // launch height above the ground
        double speed;    // forward speed, blocks/tick
        double phase;    // lateral wander phase
        double wave;     // lateral wander amplitude
        float width;     // ribbon half-width
        int born;        // age tick, for the life fade
    }

    /** A shard flung off the ground: solid, tumbling, then settling. */
    private static final class Debris {
        Vec3 pos;
        Vec3 vel;
        Vec3 spinAxis;   // unit axis the shard turns about
        double spin;     // current angle
        double rate;     // radians per tick
        float len;       // big half-length
        float wide;      // small (thickness) half-width
        int born;
        int shade;
        int tipShade;
    }

    private final List<Gust> gusts = new ArrayList<>();
    private final List<Debris> debris = new ArrayList<>();
    // Rain rows and confusion tilts generated once; per-frame cycle phases are
    // derived from the tick instead.
    private final double[] rainU = new double[RAIN_STREAKS];
    private final double[] rainInto = new double[RAIN_STREAKS];  // 0 front face .. 1 back of the curtain
    private final double[] rainPhase = new double[RAIN_STREAKS];
    private final double[] approachAlong = new double[APPROACH_STREAKS];
    private final double[] approachAcross = new double[APPROACH_STREAKS];
    private final double[] approachPhase = new double[APPROACH_STREAKS];
    private final double[] ringTilt = new double[CONFUSION_RINGS * 2];

    private final Vec3 stormAt;     // the point the wall forms around
    private final Vec3 axis;        // unit flow: caster -> target
    private final Vec3 side;        // unit across-wind
    private final double groundY;
    private final double bodyW;
    private final double bodyH;
    private final double halfWidth;     // the wall's reach across the flow
    private final double bowDepth;      // how far the wall's centre leads its ends
    private final double wallHeight;    // how tall the wall stands
    private final double span;          // gathering distance, out beyond the target
    private final double speed;         // advance speed of the front wall, blocks/tick
    private final double backSpeed;     // advance speed of the back wall
    // Scaled beats.
    private final int gatherEnd;
    private final int wallHit;
    private final int eyeStart;
    private final int backWall;
    private final int wallClear;
    private final int[] batter = new int[BATTER_BLOWS];
    private float inflow;   // 0 -> 1 as the storm gathers
    private float backFlash;
    private boolean broke;

    HurricaneFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        gatherEnd = beat(GATHER_END_N);
        wallHit = beat(WALL_HIT_N);
        eyeStart = beat(EYE_START_N);
        backWall = beat(BACK_WALL_N);
        wallClear = beat(WALL_CLEAR_N);
        // The batter instants, spread evenly between the wall hit and the eye.
        int inside = Math.max(BATTER_BLOWS, eyeStart - wallHit);
        // Blow i lands at wallHit + inside*i/3 with integer division. With the nominal beats (28,
        // 36) inside is 8 and the blows fall on ticks 28, 30 and 33. The max with BATTER_BLOWS
        // keeps the instants distinct when scaling squeezes eyeStart close to wallHit.
        for (int i = 0; i < BATTER_BLOWS; i++) batter[i] = wallHit + inside * i / BATTER_BLOWS;

        groundY = targetBox.minY;
        bodyW = Math.max(1.0, targetBox.getSize());
        bodyH = Math.max(1.0, targetBox.getYsize());
        Vec3 feet = new Vec3(source.x, groundY, source.z);
        Vec3 mark = new Vec3(targetCenter.x, groundY, targetCenter.z);
        Vec3 run = mark.subtract(feet);
        Vec3 flat = new Vec3(run.x, 0.0, run.z);
        // If the caster stands on the target's ground point there is no flat direction to
        // normalise, so the flow falls back to +X instead of producing a NaN axis.
        axis = flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
        // A horizontal perpendicular to the axis, rotated 90 degrees in the XZ plane. It is unit
        // length because axis is unit and flat.
        side = new Vec3(-axis.z, 0.0, axis.x);
        // The wall forms around the target's ground point.
        stormAt = mark;
        // Built upstream beyond the caster so the ride toward the target is one
        // unbroken journey rather than the storm appearing on top of it.
        span = Math.max(16.0, flat.length() + 10.0);
        // Reach across: wide enough to own the spaces on either side of the line.
        halfWidth = Math.max(9.0, bodyW * 3.6);
        bowDepth = halfWidth * 0.30;
        wallHeight = Math.max(5.0, bodyH * 2.6);
        // The front wall starts at -span when the gathering ends. It covers 1.6 * span by the eye,
        // so it ends 0.6 * span past the storm point. Example: span 20 over 22 ticks gives about
        // 1.45 blocks per tick. The max(1, ...) guards against a zero divisor when the beats
        // collapse.
        speed = span * 1.6 / Math.max(1, eyeStart - gatherEnd);
        // The back wall covers exactly span between the eye and the back-wall beat, so backOffset
        // reaches 0 (the target's ground point) on the tick of the slam.
        backSpeed = span / Math.max(1, backWall - eyeStart);

        for (int i = 0; i < RAIN_STREAKS; i++) {
            rainU[i] = rnd.nextDouble() * 2 - 1;
            rainInto[i] = rnd.nextDouble();
            rainPhase[i] = rnd.nextDouble() * Math.PI * 2;
        }
        for (int i = 0; i < APPROACH_STREAKS; i++) {
            approachAlong[i] = -span * 0.5 + rnd.nextDouble() * span * 0.9;
            approachAcross[i] = (rnd.nextDouble() * 2 - 1) * halfWidth * 0.9;
            approachPhase[i] = rnd.nextDouble();
        }
        for (int i = 0; i < CONFUSION_RINGS; i++) {
            ringTilt[i * 2] = 0.5 + rnd.nextDouble() * 0.9;     // polar tilt off the up axis
            ringTilt[i * 2 + 1] = rnd.nextDouble() * Math.PI * 2; // azimuth
        }
    }

    private int beat(int nominal) {
        // Rounds the nominal tick onto the runtime duration and clamps it to at least 1. Example:
        // at duration 29, WALL_HIT_N 28 becomes round(14.0) = 14 and GATHER_END_N 14 becomes 7.
        // Short durations can make neighbouring beats equal, because nothing here keeps them
        // strictly increasing.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_DURATION));
    }

    // ---- Geometry: the wall across the flow. u runs -1 to +1 across; the centre
    //      leads by bowDepth and the ends trail back along u^2. ----
    /** Offset of the front wall along the flow from the storm point at time t. */
    private double frontOffset(float t) { return -span + (t - gatherEnd) * speed; }

    /** Offset of the back wall along the flow from the storm point at time t. */
    private double backOffset(float t) { return -span + (t - eyeStart) * backSpeed; }

    /** A point on the wall at across-fraction u and offset along the flow, bowed along u^2. */
    private Vec3 frontPoint(double u, double offset) {
        // At u = 0 the bow is the full bowDepth, and at u = +-1 it is 0. The centre of the wall
        // therefore leads and the ends trail behind on a parabola.
        double bow = (1.0 - u * u) * bowDepth;
        return stormAt.add(axis.scale(offset + bow)).add(side.scale(u * halfWidth));
    }

    // ===================================================================== at the source

    private Gust newGust(double offset) {
        Gust g = new Gust();
        g.across = (rnd.nextDouble() * 2 - 1) * halfWidth;
        g.height = 0.25 + rnd.nextDouble() * wallHeight * 0.80;
        g.from = stormAt.add(axis.scale(offset - 2.0 - rnd.nextDouble() * 4.0)).add(side.scale(g.across))
                .add(0.0, g.height, 0.0);
        g.speed = speed * (0.95 + rnd.nextDouble() * 0.6);
        g.phase = rnd.nextDouble() * Math.PI * 2;
        g.wave = 0.5 + rnd.nextDouble() * 1.3;
        g.width = 0.16f + rnd.nextFloat() * 0.26f;
        g.born = age;
        return g;
    }

    /** A spray mote plus, while there is room, a solid shard torn loose from the ground. */
    private void tearLoose(Vec3 at) {
        mote(at.add(0, 0.05, 0), axis.scale(0.05 + rnd.nextDouble() * 0.06)
                        .add(0.0, 0.06 + rnd.nextDouble() * 0.05, 0.0).add(jitter(0.02)),
                10 + rnd.nextInt(6), 0.05f, RAIN, SKY, 0.004f, 0.95f);
        // The spray mote is always emitted. The shard is skipped once MAX_DEBRIS are alive.
        if (debris.size() >= MAX_DEBRIS) return;
        Debris d = new Debris();
        d.pos = at;
        d.vel = axis.scale(0.10 + rnd.nextDouble() * 0.10).add(0.0, 0.09 + rnd.nextDouble() * 0.08, 0.0)
                .add(side.scale((rnd.nextDouble() - 0.5) * 0.06));
        d.spinAxis = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5).normalize();
        d.spin = rnd.nextDouble() * Math.PI * 2;
        d.rate = 0.35 + rnd.nextDouble() * 0.45;
        d.len = 0.20f + rnd.nextFloat() * 0.26f;
        d.wide = 0.05f + rnd.nextFloat() * 0.06f;
        // About 2 in 3 shards are wrack with a pale tip; the rest are plain grit.
        if (rnd.nextFloat() < 0.66f) {
            d.shade = FxGeometry.lerpColor(WRACK_DARK, WRACK, rnd.nextFloat());
            d.tipShade = PALE;
        } else {
            d.shade = FxGeometry.lerpColor(GRIT_DARK, GRIT, rnd.nextFloat());
            d.tipShade = GRIT_DARK;
        }
        d.born = age;
        debris.add(d);
    }

    // ===================================================================== tick

    @Override
    protected void onTick() {
        // Decays about 14% per tick after the slam sets it to 1. The render ring stops drawing
        // once it falls below 0.03, roughly 23 ticks later.
        backFlash *= 0.86f;
        if (age == 1) {
            channelSelf(eyeStart);   // channel-glowing for the whole approach
            Vec3 at = new Vec3(source.x, groundY, source.z);
            sound(at, SoundEvents.BREEZE_IDLE_AIR, 0.9f, 0.45f);        // rolling wind
            sound(at, SoundEvents.ELYTRA_FLYING, 0.8f, 0.4f);           // soaring roar
            sound(at, SoundEvents.WEATHER_RAIN, 0.7f, 0.7f);
        }
        if (age <= gatherEnd) {                                          // ------------------ the gathering
            // Rises linearly to exactly 1 on the gatherEnd tick. gatherEnd is at least 1 via
            // beat(), so this never divides by zero.
            inflow = age / (float) gatherEnd;
            braceSelf(0.5f * inflow);
            traumaNear(0.06f * inflow, 34.0);
            if (age % 4 == 0) {
                sound(stormAt, SoundEvents.BREEZE_WHIRL, 0.35f + 0.3f * inflow, 0.45f + rnd.nextFloat() * 0.2f);
                sound(stormAt, SoundEvents.ELYTRA_FLYING, 0.3f * inflow, 0.8f + rnd.nextFloat() * 0.3f);
            }
            if (rnd.nextFloat() < 0.35f + inflow * 0.5f) tearLoose(fieldSpot());
        } else {
            inflow = 1.0f;
        }

        // Gusts: a steady stream rolling out ahead of the wall until the eye, and
        // again while the back wall blows through.
        boolean blowing = (age < eyeStart) || (age >= backWall && age < wallClear);
        if (blowing && gusts.size() < MAX_GUSTS) {
            // During the gathering this ramps from 2 to 5 per tick with inflow. It holds at 3
            // while the front wall rides. After the back wall it tapers, 3, 2, then 1, and stays
            // at a floor of 1.
            int want = age <= gatherEnd ? 2 + (int) (inflow * 3.0f)
                    : age < eyeStart ? 3 : Math.max(1, 3 - (age - backWall));
            for (int i = 0; i < want && gusts.size() < MAX_GUSTS; i++) {
                // During the gathering the gusts launch scattered across the field. Afterwards
                // they launch from the current wall offset, so they stream out ahead of whichever
                // wall is moving.
                double head = age <= gatherEnd ? -span * 0.5 + rnd.nextDouble() * span * 0.9
                        : age < eyeStart ? frontOffset(age) : backOffset(age);
                gusts.add(newGust(head));
            }
        }

        if (age == gatherEnd) {               // the wall forms and starts to advance
            sound(stormAt, SoundEvents.BREEZE_SHOOT, 1.0f, 0.4f);
            sound(stormAt, SoundEvents.WEATHER_RAIN_ABOVE, 1.0f, 0.75f);
            sound(stormAt, SoundEvents.ENDER_DRAGON_FLAP, 0.9f, 0.45f);
            traumaNear(0.2f, 34.0);
        }

        // ------------------ the carry at the target ------------------
        if (age > gatherEnd && age < eyeStart) {
            // The wall starts pinning one tick before wallHit, so the press is already active on
            // the tick of contact.
            if (age >= wallHit - 1) pressTarget(0.8f);       // the wall pins the target as it arrives
            traumaNear(0.13f, 32.0);
            Vec3 face = frontPoint(0.0, frontOffset(age)).add(0.0, wallHeight * 0.5, 0.0);
            if (age % 3 == 0) {
                sound(face, SoundEvents.WEATHER_RAIN, 0.75f, 0.55f + rnd.nextFloat() * 0.25f);
                sound(face, SoundEvents.BREEZE_WHIRL, 0.6f, 0.4f + rnd.nextFloat() * 0.3f);
            }
            if (age == wallHit) sound(targetCenter, SoundEvents.BREEZE_DEFLECT, 0.9f, 0.5f);

            // Debris torn up across the field as the wall rides in.
            for (int i = 0; i < 2; i++) tearLoose(fieldSpot());

            // Spray off the crest, carried ahead with the wall.
            mote(frontPoint(rnd.nextDouble() * 2 - 1, frontOffset(age))
                            .add(0.0, wallHeight * (0.7 + rnd.nextDouble() * 0.35), 0.0),
                    axis.scale(speed * 0.35).add(jitter(0.05)), 10, 0.07f, RAIN, SKY, 0.010f, 0.95f);
            // Low storm smoke dragged along behind the face.
            puff(frontPoint(rnd.nextDouble() * 2 - 1, frontOffset(age) - rnd.nextDouble() * 7.0).add(0.0, 0.2, 0.0),
                    axis.scale(speed * 0.2).add(0.0, 0.03, 0.0), 22 + rnd.nextInt(10), 0.5f, 0.06f, STORM, 0.26f);

            // ------------------ the batter: pop after pop ------------------
            for (int b : batter) {
                // Each batter instant fires once because age passes it only once. If two instants
                // round to the same tick, both blows land on that tick.
                if (age == b) {
                    strikeTarget(0.5f, React.SNAP);
                    sound(targetCenter, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 0.6f + rnd.nextFloat() * 0.3f);
                    sound(targetCenter, SoundEvents.BREEZE_DEFLECT, 0.7f, 0.9f);
                    traumaNear(0.22f, 28.0);
                }
            }
        }

        if (age == eyeStart) {
            // Clearing the gusts and zeroing debris velocity here, together with the zero drive in
            // advanceDebris, makes the eye read as sudden stillness. Gravity still pulls the
            // debris down.
            gusts.clear();                   // the wind drops as the eye passes over
            for (Debris d : debris) d.vel = Vec3.ZERO;
            sound(targetCenter, SoundEvents.BEACON_DEACTIVATE, 0.55f, 0.35f);
        }

        // ------------------ the back wall ------------------
        if (age == backWall && !broke) {
            broke = true;
            backFlash = 1.0f;
            strikeTarget(1.4f, React.KNOCKDOWN);
            faceplantTarget(3.0f);          // slammed to the ground, prone
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.5f);
            sound(targetCenter, SoundEvents.WIND_CHARGE_BURST.value(), 1.0f, 0.55f);
            sound(targetCenter, SoundEvents.BREEZE_LAND, 0.9f, 0.5f);
            sound(targetCenter, SoundEvents.WEATHER_RAIN, 1.0f, 0.4f);
            traumaNear(0.7f, 38.0);
            // A hard burst of wind spray off the target's body, down the flow.
            for (int i = 0; i < 26; i++) {
                Vec3 out = axis.scale(0.35 + rnd.nextDouble() * 0.40).add(side.scale((rnd.nextDouble() - 0.5) * 0.5))
                        .add(0.0, 0.10 + rnd.nextDouble() * 0.28, 0.0);
                mote(onTargetBody(), out, 16 + rnd.nextInt(12), 0.09f, RAIN, SKY, 0.020f, 0.95f);
            }
            // Storm smoke hurled out the back, plus loose debris from the ground they land on.
            for (int i = 0; i < 10; i++)
                puff(targetCenter.add(jitter(bodyW * 0.7)), axis.scale(0.18).add(0.0, 0.05, 0.0),
                        26 + rnd.nextInt(14), 0.55f, 0.07f, STORM, 0.34f);
            for (int i = 0; i < 6; i++) tearLoose(ground().add(jitter(bodyW)).add(0.0, 0.10, 0.0));
        }

        if (age == wallClear) {               // the storm has passed
            sound(targetCenter, SoundEvents.BELL_RESONATE, 0.5f, 1.5f);
            sound(targetCenter, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.45f, 0.7f);
        }
        // Still down: a faint ring-off as the stun decays.
        if (age > wallClear && !missed && age % 5 == 0)
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.3f, 1.4f + rnd.nextFloat() * 0.4f);

        advanceDebris();
        // Gusts are dropped only after they pass GUST_LIFE ticks. drawGusts also skips any gust
        // whose life fraction is at or above 1.
        gusts.removeIf(g -> age - g.born > GUST_LIFE);
    }

    /** A spot along the ground through the gathering field, for loose debris. */
    private Vec3 fieldSpot() {
        // The along range runs from -0.5 to +0.7 of span around the target's ground point. It
        // reaches past the target on both sides.
        double along = -span * 0.5 + rnd.nextDouble() * span * 1.2;
        double across = (rnd.nextDouble() * 2 - 1) * halfWidth * 0.9;
        return stormAt.add(axis.scale(along)).add(side.scale(across)).add(0.0, 0.08, 0.0);
    }

    private void advanceDebris() {
        // The wind pushes debris downstream except between the eye and the back wall.
        double drive = (age >= eyeStart && age < backWall) ? 0.0 : 0.055;  // no wind inside the eye
        Iterator<Debris> it = debris.iterator();
        while (it.hasNext()) {
            Debris d = it.next();
            // Each tick adds the downstream drive and gravity, then damps by 2.5%. Without the
            // damping, the constant drive would keep accelerating shards.
            d.vel = d.vel.add(axis.scale(drive)).add(0.0, -0.014, 0.0).scale(0.975);
            d.pos = d.pos.add(d.vel);
            d.spin += d.rate;
            // Shards clamp slightly above the ground instead of sinking through it. On landing
            // they lose 60% of horizontal speed and their spin slows, so they settle over a few
            // contacts.
            if (d.pos.y < groundY + 0.06) {
                d.pos = new Vec3(d.pos.x, groundY + 0.06, d.pos.z);
                d.vel = new Vec3(d.vel.x * 0.4, 0.0, d.vel.z * 0.4);
                d.rate *= 0.6;
            }
            if (age - d.born >= DEBRIS_LIFE) it.remove();
        }
    }

    // ===================================================================== render

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawGusts(buffer, cam, camLeft, camUp, t);

        // The weather geometry is skipped while dying; onTick still drives the state.
        if (!dying) {
            // Light approach rain during the gathering, then the front wall's weather.
            if (t < gatherEnd) drawApproachRain(buffer, cam, camLeft, camUp, t);
            if (t >= gatherEnd && t < eyeStart) drawWeather(buffer, cam, camLeft, camUp, t, frontOffset(t), 1.0f);
            // The back wall's weather, strengthening as it arrives.
            if (t >= backWall - 3 && t < wallClear + 6) {
                // k is negative for the 3 ticks before backWall and can fall below 0 if eyeStart
                // is late. The strength still stays near 0.5 at that point, but it is not clamped
                // at zero.
                float k = Math.min(1f, (t - eyeStart) / Math.max(1f, backWall - eyeStart));
                drawWeather(buffer, cam, camLeft, camUp, t, backOffset(t), 0.5f + 0.5f * k);
            }
        }

        if (backFlash > 0.03f) {                 // a wave breaking out from the slam
            Vec3 g = ground();
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.06, g.z, (float) (bodyW * (0.8 + (1f - backFlash) * 5.0)),
                    0.8f, PALE, 0.55f * backFlash * fade, 34);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                    (float) (bodyW * (0.7 + (1f - backFlash) * 3.4)), 0.30f, RAIN, 0.5f * backFlash * fade, 30);
        }

        drawConfusion(buffer, cam, t);
    }

    /** Wind gusts, each a flowing ribbon out ahead of the wall. */
    private void drawGusts(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3[] pts = new Vec3[GUST_POINTS];
        for (Gust g : gusts) {
            float life = (t - g.born) / (float) GUST_LIFE;
            // Gusts born this tick have life 0 and are skipped, which keeps sin(life * PI)
            // positive for every drawn ribbon.
            if (life <= 0 || life >= 1) continue;
            float env = (float) Math.sin(life * Math.PI);
            double head = (t - g.born) * g.speed;
            for (int m = 0; m < GUST_POINTS; m++) {
                // The trail points run backward from the head, 1.3 blocks apart. For 8 points this
                // gives a ribbon about 9.1 blocks long.
                double d = head - m * 1.3;
                pts[m] = g.from.add(axis.scale(d)).add(side.scale(Math.sin(d * 0.32 + g.phase) * g.wave))
                        .add(0.0, Math.sin(d * 0.21 + g.phase) * 0.3, 0.0);
            }
            // White spine fading to a cool sky-blue edge.
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, g.width, 0.03f, RAIN, SKY, 0.7f * env * fade, 0f);
        }
    }

    /** Light approach rain: streaks falling across the gathering field. */
    private void drawApproachRain(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float a = 0.35f * inflow * fade;
        if (a <= 0.02f) return;
        double top = wallHeight * 0.9;
        for (int i = 0; i < APPROACH_STREAKS; i++) {
            // The phase is scaled by top*4 before the modulo, which scatters the streaks evenly
            // through the fall cycle. The result drops from top to near the ground and then wraps.
            double cycle = (t * 0.9 + approachPhase[i] * top * 4) % top;
            Vec3 foot = stormAt.add(axis.scale(approachAlong[i])).add(side.scale(approachAcross[i]))
                    .add(0.0, Math.max(0.05, top - cycle), 0.0);
            Vec3 head = foot.add(0.0, wallHeight * 0.3, 0.0).add(axis.scale(0.8));
            FxGeometry.segment(buffer, cam, camLeft, camUp, head, foot, 0.055f, RAIN, a);
        }
    }

    /** The bright weather of the wall at one offset: the crest, a pale ground
     *  line along its foot, and rain falling through it. */
    private void drawWeather(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, double offset,
                             float strength) {
        // The crest: a rolling band along the top of the wall.
        Vec3[] crest = new Vec3[CREST_POINTS];
        for (int k = 0; k < CREST_POINTS; k++) {
            // The k / (CREST_POINTS - 1) step makes the crest end exactly at u = -1 and u = +1.
            double u = -1.0 + 2.0 * k / (CREST_POINTS - 1);
            double roll = Math.sin(t * 0.36 + u * 3.6) * 0.3;
            crest[k] = frontPoint(u, offset).add(0.0, wallHeight + roll, 0.0);
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, crest, (float) (wallHeight * 0.09),
                (float) (wallHeight * 0.09), RAIN, SKY, 0.45f * strength * fade, 0.25f * strength * fade);

        // A pale line where the wall meets the ground.
        Vec3 prev = frontPoint(-1.0, offset);
        for (int i = 1; i <= WALL_PANELS; i++) {
            // i runs from 1 to WALL_PANELS, starting from prev at u = -1. This produces
            // WALL_PANELS segments that span the full width.
            double u = -1.0 + 2.0 * i / WALL_PANELS;
            Vec3 next = frontPoint(u, offset);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev.add(0.0, 0.07, 0.0), next.add(0.0, 0.07, 0.0),
                    0.28f, PALE, 0.4f * strength * fade);
            prev = next;
        }

        // Rain streaks falling through the wall, spread several blocks deep behind its face.
        for (int i = 0; i < RAIN_STREAKS; i++) {
            // The depth uses a literal 7.0, which matches RAIN_DEPTH at its current value. The
            // rear curtain uses RAIN_DEPTH * 0.7, so the rain reaches deeper than the rear
            // curtain.
            double into = rainInto[i] * 7.0;
            Vec3 foot = frontPoint(rainU[i], offset - into);
            // The cycle runs modulo wallHeight, so each streak falls from the crest down and then
            // restarts at the top.
            double cycle = (t * 0.9 + rainPhase[i] * 4.0) % wallHeight;
            double y = wallHeight - cycle;
            Vec3 top = foot.add(0.0, y + 0.85, 0.0).add(axis.scale(0.45));
            Vec3 low = foot.add(0.0, Math.max(0.05, y), 0.0);
            FxGeometry.segment(buffer, cam, camLeft, camUp, top, low, 0.055f, RAIN, 0.55f * strength * fade);
        }
    }

    /** Confusion rings: tilted belts tumbling over the target's head after the
     *  storm has cleared, fading in and then out toward the end. */
    private void drawConfusion(VertexConsumer buffer, Vec3 cam, float t) {
        if (missed || t < wallClear) return;
        // The rings fade in over 6 ticks after wallClear and out over the last 8 ticks of the
        // duration. They are skipped entirely on a miss.
        float k = Math.min(1f, (t - wallClear) / 6f);
        float out = Math.min(1f, Math.max(0f, (duration - t) / 8f));
        float a = 0.6f * k * out * fade;
        if (a <= 0.02f) return;
        Vec3 head = new Vec3(targetCenter.x, targetBox.maxY - bodyH * 0.12, targetCenter.z);
        float r = (float) (bodyW * 0.55);
        // Each ring tumbles at its own speed with a slow breathing pulse.
        for (int i = 0; i < CONFUSION_RINGS; i++) {
            double tilt = ringTilt[i * 2];
            double yaw = ringTilt[i * 2 + 1] + t * (0.05 + i * 0.03);
            // A unit axis tilted by the polar angle from +Y and turned by the yaw. Its length is 1
            // for any angle.
            Vec3 ax = new Vec3(Math.sin(tilt) * Math.cos(yaw), Math.cos(tilt),
                    Math.sin(tilt) * Math.sin(yaw));
            float wobble = 1.0f + 0.10f * (float) Math.sin(t * 0.22 + i * 2.1);
            beltRing(buffer, cam, head, ax, r * wobble, (float) (bodyW * 0.045),
                    i == 1 ? RAIN : PALE, a * (1f - i * 0.15f));
        }
    }

    /** A thin spherical band around the given axis, drawn as a ring. */
    private void beltRing(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 ax,
                          float radius, float width, int color, float alpha) {
        // The band's half-angle in radians is approximated as width over radius. The radius is
        // floored at 0.15 to avoid a huge angle, and the angle itself is floored at 0.02.
        float lat = Math.max(0.02f, width / Math.max(0.15f, radius));
        FxGeometry.sphereBand(buffer, cam, center, ax, radius, -lat, lat, 1, RING_SIDES, color, color, alpha, alpha);
    }

    // ===================================================================== dark

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Gated like renderCore: the dark wall is skipped while dying.
        if (t >= gatherEnd && t < eyeStart && !dying) drawCurtain(fog, cam, camLeft, camUp, t, frontOffset(t), 1.0f);
        // The back wall, strengthening as it arrives.
        if (t >= backWall - 3 && t < wallClear + 6 && !dying) {
            float k = Math.min(1f, (t - eyeStart) / Math.max(1f, backWall - eyeStart));
            drawCurtain(fog, cam, camLeft, camUp, t, backOffset(t), 0.55f + 0.45f * k);
        }

        // Flung debris as solid spinning shards.
        for (Debris d : debris) {
            float life = (t - d.born) / (float) DEBRIS_LIFE;
            if (life < 0 || life >= 1) continue;
            // This is a vector perpendicular to the spin axis, used as the shard's other rotating
            // direction. If the axis is vertical the cross product vanishes, so +X is used
            // instead.
            Vec3 spinDir = d.spinAxis.cross(new Vec3(0, 1, 0));
            if (spinDir.lengthSqr() < 1.0e-6) spinDir = new Vec3(1, 0, 0);
            spinDir = spinDir.normalize();
            Vec3 tip = d.pos.add(spinDir.scale(Math.cos(d.spin) * d.len))
                    .add(d.spinAxis.scale(Math.sin(d.spin) * d.len));
            // Alpha falls off with the square of the life fraction, so shards stay solid for most
            // of their life and then drop away at the end.
            FxGeometry.shard(fog, cam, d.pos, tip, d.wide, d.shade, d.tipShade, 0.85f * (1f - life * life) * fade);
        }
    }

    /** The dark storm wall at one offset: the front curtain, a lower rear curtain
     *  behind it, and the roll over the top. */
    private void drawCurtain(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t,
                             double offset, float strength) {
        // The front curtain: vertical panels across the width, swelling in height.
        Vec3 prev = frontPoint(-1.0, offset);
        for (int i = 1; i <= WALL_PANELS; i++) {
            double u = -1.0 + 2.0 * i / WALL_PANELS;
            Vec3 next = frontPoint(u, offset);
            float swell = 1.0f + 0.14f * (float) Math.sin(u * 3.1 + t * 0.4);
            FxGeometry.wall(fog, cam, prev, next, (float) (wallHeight * swell),
                    STORM_DEEP, STORM, 0.56f * strength * fade, 0.14f * strength * fade);
            prev = next;
        }
        // ...and the rear curtain behind it, stacking the wall thicker.
        Vec3 back = null;
        // Here the loop starts at 0 with a null guard instead of seeding prev, which gives the
        // same WALL_PANELS panels.
        for (int i = 0; i <= WALL_PANELS; i++) {
            double u = -1.0 + 2.0 * i / WALL_PANELS;
            Vec3 next = frontPoint(u, offset - RAIN_DEPTH * 0.7);
            if (back != null)
                FxGeometry.wall(fog, cam, back, next, (float) (wallHeight * 0.80), STORM_DEEP, STORM,
                        0.30f * strength * fade, 0.08f * strength * fade);
            back = next;
        }

        // The roll over the crest.
        Vec3[] roll = new Vec3[CREST_POINTS];
        for (int k = 0; k < CREST_POINTS; k++) {
            double u = -1.0 + 2.0 * k / (CREST_POINTS - 1);
            // The roll sits slightly forward of the face and just below the top, at 92% of the
            // height, so it overhangs the curtain.
            roll[k] = frontPoint(u, offset + bowDepth * 0.15).add(0.0, wallHeight * 0.92, 0.0);
        }
        FxGeometry.ribbon(fog, cam, camLeft, camUp, roll, (float) (wallHeight * 0.26), (float) (wallHeight * 0.26),
                STORM, STORM_DEEP, 0.5f * strength * fade, 0.5f * strength * fade);
    }
}
