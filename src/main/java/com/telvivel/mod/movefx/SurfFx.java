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
 * A crashing wave. A swell gathers {@link #GATHER_BACK} behind the caster, curls into a tube and ploughs
 * ahead to the foe, breaks on them, then overruns the site in foam and leaves a wet patch that drains away.
 */
final class SurfFx extends AbstractMoveFx {

    // --- palette (ARGB) ---
    private static final int SEA_DEEP = 0xFF_07305F, SEA = 0xFF_14619F, SHALLOW = 0xFF_4FA8D8, FOAM = 0xFF_EAFBFF,
            WHITE = 0xFF_FFFFFF, WET_SLATE = 0xFF_232A31, MIST = 0xFF_6F8794;

    /** The reference length (ticks) the timings are authored against. */
    private static final int NOMINAL_TICKS = 62;
    /** End of the gather swell (nominal ticks). */
    private static final int SWELL_END = 14;
    /** End of the break and plough toward the target (nominal ticks). */
    private static final int RIDE_END = 34;
    /** End of the post-impact overrun; the water drains after this. */
    private static final int SWAMP_END = 42;

    private static final int TUBE_SEGS = 10, TUBE_SIDES = 10, RIM_POINTS = 13;
    private static final int SPRAY_MAX = 46, SPRAY_PER_TICK = 4;
    private static final int BREAK_RINGS = 2, WET_PANELS = 11, PUDDLES = 7, WAKE_POINTS = 6;
    /** Run geometry: gather offset, overrun length, crest bow, rider-lane width and wake shape. */
    private static final double GATHER_BACK = 3.2, OVERRUN = 4.0, BOW = 1.8,
            LANE_WIDTH = 0.18, WAKE_REACH = 4.0, WAKE_ANGLE = Math.toRadians(25.0);

    /** A flung spray shard of the break. */
    private static final class Spray {
        Vec3 pos, prev, vel;
        float len, girth;
        int age, life;
    }

    private final Vec3 origin;
    private final double floorY;
    /** Face span across the travel axis and the crest height, both sized off the foe's box. */
    private final double faceWidth;
    private final float crestHeight;
    /** Nominal beats, scaled to this cast's duration. */
    private final int swellEnd, rideEnd, swampEnd;
    private final List<Spray> spray = new ArrayList<>();

    private boolean rolling, broke, carried;
    private float breakGlow;
    /** Wetness of the floor patch, 0..1; it drains after the overrun. */
    private float wet;
    /** Furthest distance along the run the water has been put down this cast; the patch rides it. */
    private double reach;

    SurfFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.swellEnd = beat(SWELL_END);
        // Each later beat is forced at least 4 ticks past the previous one, so the ride and
        // overrun divisions in travel() and faceHeight() never divide by zero even for very short
        // casts.
        this.rideEnd = Math.max(swellEnd + 4, beat(RIDE_END));
        this.swampEnd = Math.max(rideEnd + 4, beat(SWAMP_END));
        this.floorY = targetBox.minY;
        // The gather stands a few metres behind the caster.
        Vec3 back = flatten(dir).scale(-GATHER_BACK);
        this.origin = new Vec3(source.x + back.x, floorY, source.z + back.z);
        this.faceWidth = Math.max(11.0, targetBox.getSize() * 6.0);
        this.crestHeight = (float) Math.max(4.0, targetBox.getYsize() * 2.4);
    }

    /** Scales a timing beat from the reference length to this clip's length. */
    private int beat(int nominal) {
        // Example: a 31-tick cast halves every beat, so SWELL_END 14 becomes 7; the floor of 1
        // keeps the swell divisor in onTick() non-zero.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /** Horizontal projection of a direction — the wave travels on the water plane. */
    private static Vec3 flatten(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        // A straight-up or zero direction has no horizontal part; +X stands in so normalize()
        // never sees a zero vector.
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /** Where the foe sits at water level — the wave's mark, read fresh each frame. */
    private Vec3 crash() {
        return new Vec3(targetCenter.x, floorY, targetCenter.z);
    }

    /** Horizontal heading from {@link #origin} to the foe: the line the ride follows. */
    private Vec3 heading() {
        return flatten(crash().subtract(origin));
    }

    /** Horizontal lateral axis of that run, broadside to the travel line. */
    private Vec3 lateral() {
        Vec3 h = heading();
        return new Vec3(-h.z, 0, h.x);
    }

    /** Run length from {@link #origin} to the foe. */
    private double span() {
        // The 2-block floor keeps the run non-degenerate when the foe stands on the gather point,
        // so heading() and the ride still have length to cover.
        return Math.max(2.0, crash().subtract(origin).horizontalDistance());
    }

    /** Distance the ride has carried along the run at a time: gathers, plunges to the foe, then overruns. */
    private double travel(float t) {
        if (t <= swellEnd) return 0;
        // Linear plunge: halfway between swellEnd and rideEnd the face is at half the span.
        if (t <= rideEnd) return span() * (t - swellEnd) / (rideEnd - swellEnd);
        // The overrun is clamped at OVERRUN past the foe, so frames after swampEnd hold the face
        // there rather than running on.
        return span() + OVERRUN * Math.min(1, (t - rideEnd) / (double) (swampEnd - rideEnd));
    }

    /** Ground point of the wave face at a time. */
    private Vec3 front(float t) {
        return origin.add(heading().scale(travel(t)));
    }

    /** Height of the wave face at a time: rises on the swell, holds the break, then collapses to foam. */
    private float faceHeight(float t) {
        if (t <= swellEnd) {
            float f = Math.min(1f, t / swellEnd);
            // Smoothstep gives the swell an ease-in and ease-out rise to crestHeight.
            return crestHeight * (f * f * (3f - 2f * f));
        }
        if (t <= rideEnd) return crestHeight;
        // The max(0) guards render frames where partial-tick t runs slightly past swampEnd.
        if (t <= swampEnd) return crestHeight * Math.max(0f, 1f - (t - rideEnd) / (swampEnd - rideEnd));
        return 0f;
    }

    /** Feet on the water under the caster for the ride — water level, not {@code source.y}. */
    private Vec3 riderFoot() {
        return new Vec3(source.x, floorY, source.z);
    }

    /** Span of the rider's foam bank, scaled off the caster's height above the floor, at least 1.2. */
    private float riderSpan() {
        // Example: a caster 4 blocks above the floor gets a 2.2 span; a grounded caster gets the
        // 1.2 minimum.
        return (float) Math.max(1.2, (source.y - floorY) * 0.55);
    }

    @Override
    protected void onTick() {
        // The tick uses whole ages, whereas renderCore receives a partial-tick t, so positions are
        // interpolated only when drawn.
        float t = age;
        Vec3 head = heading();
        Vec3 side = lateral();
        Vec3 face = front(t);
        float height = faceHeight(t);

        // ---- 1) GATHER: breathe water up behind you and feed it forward ----
        if (age <= swellEnd) {
            float f = age / (float) swellEnd;
            if (age == 1) {
                sound(origin, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.9f, 0.45f);
                sound(origin, SoundEvents.WATER_AMBIENT, 0.8f, 0.5f);
            }
            gatherSelf(0.8f);
            // Wetness ramps to 0.8 across the swell and only reaches 1 once the ride begins, so
            // max keeps it from dropping.
            wet = Math.max(wet, f * 0.8f);      // water is being dragged up to the floor already
            reach = Math.max(reach, 1.5);

            if (age % 3 == 0) sound(origin, SoundEvents.WATER_AMBIENT, 0.55f, 0.4f + f * 0.3f);

            for (int i = 0; i < 3; i++) {
                double u = (rnd.nextDouble() - 0.5) * faceWidth;
                Vec3 at = face.add(side.scale(u)).add(0, rnd.nextDouble() * height, 0);
                mote(at, new Vec3(0, 0.10 + rnd.nextDouble() * 0.09, 0).add(jitter(0.05)),
                        10 + rnd.nextInt(6), 0.075f * scale, SHALLOW, SEA, -0.004f, 0.95f);
            }
            if (age % 2 == 0) {
                puff(face.add(side.scale((rnd.nextDouble() - 0.5) * faceWidth)).add(0, height * 0.8, 0),
                        new Vec3(0, 0.04, 0).add(jitter(0.02)), 22 + rnd.nextInt(10), 0.34f, 0.04f, MIST, 0.2f);
            }
            traumaNear(0.015f * f, 26);
            // Returning here keeps the ride, impact and spray stepping out of the gather phase; no
            // spray exists yet to advance.
            return;
        }

        // ---- 2) THE RIDE: breaks into a plunging tube and carries you to the foe ----
        if (age <= rideEnd) {
            // The one-shot flags make each phase's opening sounds, shake and motion fire once,
            // even if the phase is entered on a later tick.
            if (!rolling) {
                rolling = true;
                thrustSelf(0);
                sound(origin, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1f, 0.55f);
                sound(origin, SoundEvents.GENERIC_SPLASH, 0.8f, 0.55f);
                traumaNear(0.22f, 30);
            }
            wet = 1f;                           // the peeled lip has laid the whole patch
            reach = Math.max(reach, travel(t));

            if (age % 3 == 0) sound(face, SoundEvents.SPLASH_POTION_BREAK, 0.45f, 0.5f + rnd.nextFloat() * 0.2f);
            if (age % 7 == 0) sound(face, SoundEvents.DOLPHIN_SPLASH, 0.6f, 0.7f);

            // Foam spray flung forward off the crest.
            for (int i = 0; i < SPRAY_PER_TICK && spray.size() < SPRAY_MAX; i++) {
                double u = (rnd.nextDouble() - 0.5) * faceWidth * 0.95;
                Spray s = new Spray();
                s.pos = face.add(side.scale(u)).add(0, height * (0.6 + rnd.nextDouble() * 0.5), 0);
                s.prev = s.pos;
                s.vel = head.scale(0.22 + rnd.nextDouble() * 0.22)
                        .add(side.scale((rnd.nextDouble() - 0.5) * 0.18))
                        .add(0, 0.14 + rnd.nextDouble() * 0.16, 0);
                s.len = (float) (0.55 + rnd.nextDouble() * 0.7);
                s.girth = 0.09f + rnd.nextFloat() * 0.07f;
                s.life = 16 + rnd.nextInt(10);
                spray.add(s);
            }

            // Once the face reaches the caster they are carried: a sway on first contact, then foam around the body.
            braceSelf(0.7f);
            Vec3 rider = riderFoot();
            // Contact is judged horizontally against a fraction of the face width, because the
            // face moves along the run while the rider stays fixed at the source.
            if (face.subtract(rider).horizontalDistance() < faceWidth * 0.35) {
                if (!carried) {
                    carried = true;
                    swaySelf(2, 6f);
                    sound(rider, SoundEvents.PLAYER_SPLASH, 1f, 0.65f);
                    sound(rider, SoundEvents.BOAT_PADDLE_WATER, 0.8f, 0.7f);
                }
                for (int i = 0; i < 4; i++) {
                    Vec3 at = rider.add(jitter(0.9)).add(0, 0.2 + rnd.nextDouble() * 1.4, 0);
                    mote(at, head.scale(-0.1).add(jitter(0.07)).add(0, 0.10, 0),
                            12 + rnd.nextInt(8), 0.08f * scale, FOAM, SHALLOW, 0.012f, 0.95f);
                }
                puff(rider.add(jitter(0.7)).add(0, 0.4, 0), new Vec3(0, 0.05, 0).add(jitter(0.02)),
                        20 + rnd.nextInt(10), 0.38f, 0.045f, MIST, 0.22f);
            }

            // Mist thrown off the crest as it rides.
            for (int i = 0; i < 2; i++) {
                double u = (rnd.nextDouble() - 0.5) * faceWidth;
                puff(face.add(side.scale(u)).add(0, height * 0.9, 0),
                        head.scale(0.05).add(0, 0.045, 0), 22 + rnd.nextInt(10), 0.4f, 0.05f, MIST, 0.22f);
            }
            traumaNear(0.03f, 30);
            advanceSpray();
            // Spray must still advance during the ride, as this return skips the shared advance at
            // the end of onTick.
            return;
        }

        // ---- 3) IMPACT: the tube mouths the foe and bursts in their face ----
        boolean justBroke = false;
        if (!broke) {
            broke = true;
            justBroke = true;
            breakGlow = 1f;
            // The wave crumples with a splash and a concussion.
            sound(crash(), SoundEvents.GENERIC_SPLASH, 1f, 0.5f);
            sound(crash(), SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 0.45f);
            sound(crash(), SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1f, 0.8f);
            sound(crash(), SoundEvents.CONDUIT_ATTACK_TARGET, 0.7f, 0.6f);
            traumaNear(0.65f, 34);
            // Knock the foe down, then a second snapping hit.
            strikeTarget(1.3f, React.KNOCKDOWN);
            // The second, smaller strike follows the knockdown in the same tick; swapping the
            // order changes which reaction applies last.
            strikeTarget(0.4f, 4f, React.SNAP);
            // Blast of thrown water out from the foe's body.
            for (int i = 0; i < 34; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(onTargetBody(), out.scale(0.24 + rnd.nextDouble() * 0.34).add(0, 0.2, 0),
                        20 + rnd.nextInt(14), (0.09f + rnd.nextFloat() * 0.06f) * scale,
                        rnd.nextBoolean() ? FOAM : SHALLOW, SEA, 0.03f, 0.965f);
            }
            for (int i = 0; i < 14; i++) {
                puff(crash().add(jitter(1.5)).add(0, 0.4, 0), new Vec3(0, 0.07, 0).add(jitter(0.04)),
                        30 + rnd.nextInt(16), 0.52f, 0.07f, MIST, 0.34f);
            }
            // Impact shards share the SPRAY_MAX budget with ride spray, so a full pool gives fewer
            // impact shards.
            for (int i = 0; i < 12 && spray.size() < SPRAY_MAX; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                Spray s = new Spray();
                s.pos = crash().add(0, 0.3, 0);
                s.prev = s.pos;
                s.vel = out.scale(0.24 + rnd.nextDouble() * 0.22).add(0, 0.30 + rnd.nextDouble() * 0.18, 0);
                s.len = (float) (0.7 + rnd.nextDouble() * 0.8);
                s.girth = 0.11f + rnd.nextFloat() * 0.07f;
                s.life = 20 + rnd.nextInt(12);
                spray.add(s);
            }
        }

        // ---- 4) OVERRUN + SOAK: thundering foam rushes in and the water wins the site, then drains ----
        if (age <= swampEnd) {
            reach = Math.max(reach, travel(t));            // the deluge carries a beat past the foe
            if (age % 2 == 0) sound(crash(), SoundEvents.WATER_AMBIENT, 0.6f, 0.55f + rnd.nextFloat() * 0.2f);
            for (int i = 0; i < 3; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).normalize();
                mote(crash().add(out.scale(1.0 + rnd.nextDouble() * 2.5)).add(0, 0.15, 0),
                        out.scale(0.16).add(0, 0.12 + rnd.nextDouble() * 0.10, 0),
                        14 + rnd.nextInt(10), 0.07f * scale, FOAM, SHALLOW, 0.026f, 0.96f);
            }
        } else {
            // Drain is geometric: after 20 ticks wetness falls to roughly 0.29 of its level, and
            // the wet floor stops drawing below 0.03.
            wet *= 0.94f;                                  // the water drains out of the patch
            if (age % 6 == 0) sound(ground(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.5f, 0.8f + rnd.nextFloat() * 0.4f);
            if (age % 4 == 0) sound(ground(), SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 0.4f, 0.9f);
            // Droplets and mist rising off the wet run.
            if (age % 2 == 0) {
                // Drips are spread along the straight line back to the origin, matching the soaked
                // strip renderDark lays down.
                Vec3 at = crash().lerp(origin, rnd.nextDouble()).add(jitter(1.6));
                mote(new Vec3(at.x, floorY + 0.10, at.z), new Vec3(0, 0.03, 0).add(jitter(0.02)),
                        12 + rnd.nextInt(8), 0.055f * scale, SHALLOW, SEA, -0.002f, 0.94f);
            }
            if (age % 3 == 0) {
                Vec3 at = crash().lerp(origin, rnd.nextDouble()).add(jitter(1.8));
                puff(new Vec3(at.x, floorY + 0.15, at.z), new Vec3(0, 0.035, 0), 24 + rnd.nextInt(12),
                        0.32f, 0.04f, MIST, 0.18f);
            }
        }
        if (!justBroke) breakGlow *= 0.93f;
        advanceSpray();
    }

    /** Kinematic spray: gravity, air drag, and a floor it can't sink through. */
    private void advanceSpray() {
        Iterator<Spray> it = spray.iterator();
        while (it.hasNext()) {
            Spray s = it.next();
            s.prev = s.pos;
            // Gravity goes in before drag, so a shard's falling speed levels off near 2 blocks per
            // tick rather than growing without bound.
            s.vel = s.vel.add(0, -0.03, 0).scale(0.985);
            s.pos = s.pos.add(s.vel);
            // Shards are clamped just above the floor rather than removed, so they lie on the
            // water until their life ends.
            if (s.pos.y < floorY + 0.05) s.pos = new Vec3(s.pos.x, floorY + 0.05, s.pos.z);
            if (++s.age >= s.life) it.remove();
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 head = heading();
        Vec3 side = lateral();
        Vec3 face = front(t);
        float height = faceHeight(t);

        // 1) THE WAVE FACE — a tube of nested cylinders with a foam lip.
        if (height > 0.05f && !dying) drawTube(buffer, cam, camLeft, camUp, t, face, head, side, height);

        // 2) THE RIDE — foam under the caster's feet and the trailing wake.
        if (t > swellEnd && t <= rideEnd && !dying) drawRider(buffer, cam, camLeft, camUp, t, head, side);

        // 3) SPRAY — long fading shards flung off the break.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Spray s : spray) {
            Vec3 at = s.prev.lerp(s.pos, pt);
            float left = 1f - s.age / (float) s.life;
            // A shard that has come to rest on the floor has no velocity direction; the heading
            // keeps it pointing along the run.
            Vec3 along = s.vel.lengthSqr() > 1.0e-6 ? s.vel.normalize() : head;
            FxGeometry.shard(buffer, cam, at, at.add(along.scale(s.len)), s.girth * left, SEA, FOAM, 0.65f * left * fade);
        }

        // 4) THE BREAK — a flash at the strike, then white rings spreading over the water.
        if (breakGlow > 0.03f) {
            Vec3 hit = crash();
            float open = 1f - breakGlow;
            // This disc sits on the impact point and faces along dir, opening as breakGlow decays,
            // whereas the discs below lie flat on the water at the foe.
            FxGeometry.disc(buffer, cam, impactPoint, dir, (float) (targetBox.getSize() * 2.2) * (0.45f + 0.55f * open), 24,
                    WHITE, SEA_DEEP, 0.55f * breakGlow * fade, 0.1f * breakGlow * fade);
            FxGeometry.disc(buffer, cam, hit.add(0, 0.07, 0), new Vec3(0, 1, 0), (1.4f + 5f * open) * scale, 22,
                    FOAM, SEA_DEEP, 0.42f * breakGlow * fade, 0.05f * breakGlow * fade);
            FxGeometry.ring(buffer, cam, hit.x, hit.y + 0.04, hit.z, (1.2f + 3f * open) * scale, 0.4f * scale, WHITE, 0.4f * breakGlow * fade, 28);
            for (int i = 0; i < BREAK_RINGS; i++) {
                // Each later ring starts 0.16 behind the previous one, so it shows only once the
                // break has opened that far.
                float lead = open - i * 0.16f;
                if (lead <= 0f) continue;
                FxGeometry.ring(buffer, cam, hit.x, hit.y + 0.06 + i * 0.02, hit.z,
                        (1f + 7.5f * lead) * scale, (0.55f - i * 0.12f) * scale,
                        i == 0 ? WHITE : FOAM, 0.5f * breakGlow * (1f - lead) * fade, 30);
            }
            FxGeometry.puff(buffer, cam, camLeft, camUp, hit.x, hit.y + 0.9, hit.z, 2.3f * scale * breakGlow, FOAM, WHITE, 0.42f * breakGlow * fade, 14);
        }

        // 5) THE WET FLOOR — a pool creeping back toward the origin with flickering rings.
        if (age > swampEnd && wet > 0.03f && !dying) {
            float k = wet;
            // As wetness drains the pool slides back from the foe toward the origin: at k = 0.25
            // it sits three quarters of the way there.
            Vec3 pool = crash().lerp(origin, 1.0 - k);
            FxGeometry.disc(buffer, cam, new Vec3(pool.x, floorY + 0.05, pool.z), new Vec3(0, 1, 0),
                    (1f + 4f * k) * scale, 20, SHALLOW, SEA, 0.22f * k * fade, 0f);
            for (int i = 0; i < 2; i++) {
                double a = t * 0.11 + i * 2.1;
                Vec3 at = pool.add(Math.cos(a) * 1.9 * k, 0, Math.sin(a) * 1.9 * k);
                float flick = 0.5f + 0.5f * (float) Math.sin(t * 0.55 + i * 1.7);
                FxGeometry.ring(buffer, cam, at.x, floorY + 0.07, at.z, (0.5f + 0.5f * flick) * scale, 0.16f * scale,
                        FOAM, 0.3f * k * flick * fade, 14);
            }
        }
    }

    /**
     * The tube: a chain of nested cylinders spanning the face, bowed forward in the middle, swelling widest at
     * the rider's lane and churning along its length, with a white foam ribbon along the crest lip.
     */
    private void drawTube(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          float t, Vec3 face, Vec3 head, Vec3 side, float height) {
        // Signed position of the rider across the face, measured along the lateral axis, so the
        // swollen lane follows the caster even when they are off the run line.
        double ulane = riderFoot().subtract(face).dot(side);
        float bore = height * 0.5f;
        Vec3[] axis = new Vec3[TUBE_SEGS + 1];
        float[] rad = new float[TUBE_SEGS + 1];
        for (int i = 0; i <= TUBE_SEGS; i++) {
            double k = (double) i / TUBE_SEGS * 2.0 - 1.0;       // -1 one bank .. +1 the other
            double u = k * faceWidth * 0.5;
            double bow = (1.0 - k * k) * BOW;             // the middle carries forward of the flat edges
            // The tube swells widest around the rider's lane.
            double d = (u - ulane) / (faceWidth * LANE_WIDTH);
            // A Gaussian bump: the radius is full bore at the lane and falls toward 62% of it a
            // few lane widths away.
            double lane = 0.62 + 0.38 * Math.exp(-d * d);
            // A travelling ripple so the face never sits still.
            double churn = Math.sin(t * 0.32 + k * 4.2) * 0.06;
            // The 0.25 floor stops the tube from pinching shut while the face is low on the swell
            // or collapsing.
            rad[i] = (float) Math.max(0.25, bore * (lane + churn));
            // Raising each axis point by its own radius seats the cylinder's bottom on the water
            // surface.
            axis[i] = face.add(side.scale(u)).add(head.scale(bow)).add(0, rad[i], 0);
        }

        // Outer deep-water shell and a lighter inner core for each segment.
        for (int i = 0; i < TUBE_SEGS; i++) {
            FxGeometry.cylinder(buffer, cam, axis[i], axis[i + 1], rad[i], rad[i + 1], TUBE_SIDES,
                    SEA_DEEP, SEA, 0.30f * fade, 0.26f * fade);
            FxGeometry.cylinder(buffer, cam, axis[i], axis[i + 1], rad[i] * 0.7f, rad[i + 1] * 0.7f, TUBE_SIDES,
                    SHALLOW, FOAM, 0.14f * fade, 0.11f * fade);
        }

        // The crest lip: a foam ribbon curled forward over the top of the tube.
        Vec3[] rim = new Vec3[RIM_POINTS];
        for (int i = 0; i < RIM_POINTS; i++) {
            double f = (double) i / (RIM_POINTS - 1) * TUBE_SEGS;
            // The last rim point lands exactly on TUBE_SEGS; capping the index lets it interpolate
            // the final segment with m = 1 rather than read past the arrays.
            int a = Math.min(TUBE_SEGS - 1, (int) f);
            double m = f - a;
            Vec3 p = axis[a].lerp(axis[a + 1], m);
            double r = rad[a] + (rad[a + 1] - rad[a]) * m;
            rim[i] = p.add(head.scale(r * 0.62)).add(0, r * 0.8, 0);
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, rim, 0.8f * scale, 0.8f * scale, WHITE, FOAM, 0.75f * fade, 0.55f * fade);
    }

    /** The rider: a foam disc under the feet, a white ring, and two wake ribbons trailing back. */
    private void drawRider(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           float t, Vec3 head, Vec3 side) {
        Vec3 foot = riderFoot();
        float r = riderSpan();
        // The foam the caster stands on.
        FxGeometry.disc(buffer, cam, foot.add(0, 0.15, 0), new Vec3(0, 1, 0), r * 1.1f, 20,
                FOAM, SEA, 0.5f * fade, 0.18f * fade);
        FxGeometry.ring(buffer, cam, foot.x, foot.y + 0.18, foot.z, r * 1.43f, 0.30f * scale, WHITE, 0.45f * fade, 24);

        // The wake: two ribbons swept back off the sides at WAKE_ANGLE.
        double back = WAKE_REACH * Math.cos(WAKE_ANGLE);
        double out = WAKE_REACH * Math.sin(WAKE_ANGLE);
        for (int s = -1; s <= 1; s += 2) {
            Vec3[] wake = new Vec3[WAKE_POINTS];
            for (int j = 0; j < WAKE_POINTS; j++) {
                double f = j / (double) (WAKE_POINTS - 1);
                wake[j] = foot.add(head.scale(-f * back)).add(side.scale(s * (r * 0.5 + f * out)))
                        .add(0, 0.16 + Math.sin(t * 0.4 + f * 3.0) * 0.06, 0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, wake, 0.5f * scale, 0.08f * scale, WHITE, SEA, 0.6f * fade, 0f);
        }
    }

    /** The soaked run: dark wet panels along the water's path and scattered puddles, shrinking as it drains. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (wet <= 0.03f) return;
        Vec3 head = heading();
        Vec3 side = lateral();
        float k = Math.min(1f, wet);
        double half = Math.max(1.5, targetBox.getXsize() * 1.2);
        // The soak runs the wet patch's length, its origin end drying first.
        double nose = reach + (age <= swampEnd ? 1.0 : 0.0);
        // The tail creeps forward as wet falls: at k = 0.5 and nose = 10 the tail is at 4, so the
        // origin end dries first and the patch shrinks toward the foe.
        double tail = (1.0 - k) * nose * 0.8;
        // Once fewer than half a metre remains the strip is too short to draw, which also covers
        // nose at or below tail.
        if (nose - tail < 0.5) return;
        float alpha = 0.22f * k * fade;
        for (int i = 0; i < WET_PANELS; i++) {
            double f0 = tail + (nose - tail) * i / WET_PANELS;
            double f1 = tail + (nose - tail) * (i + 1) / WET_PANELS;
            Vec3 a = origin.add(head.scale(f0));
            Vec3 b = origin.add(head.scale(f1));
            double w = half * (0.75 + 0.25 * Math.sin(i * 2.1));
            FxGeometry.quadFace(fog, cam, a.x - side.x * w, floorY + 0.02, a.z - side.z * w, a.x + side.x * w,
                    floorY + 0.02, a.z + side.z * w, b.x + side.x * w, floorY + 0.02, b.z + side.z * w,
                    b.x - side.x * w, floorY + 0.02, b.z - side.z * w, WET_SLATE, alpha);
        }
        for (int i = 0; i < PUDDLES; i++) {
            double f = tail + (nose - tail) * ((i + 0.5) / PUDDLES);
            Vec3 at = origin.add(head.scale(f)).add(side.scale(Math.sin(i * 3.7) * half * 0.8));
            float r = (float) (0.8 + 0.6 * Math.abs(Math.sin(i * 1.9)));
            FxGeometry.disc(fog, cam, new Vec3(at.x, floorY + 0.03, at.z), new Vec3(0, 1, 0), r * scale, 14,
                    WET_SLATE, WET_SLATE, 0.26f * k * fade, 0.06f * k * fade);
        }
    }

}
