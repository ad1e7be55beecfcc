/*
 * Drives a timed bear-hug effect around a target. The constructor fixes a horizontal frame (axis,
 * lateral) and converts nominal 80-tick beats into this cast's ticks. onTick runs the scripted
 * events and steps the heart list once per tick, and the render methods redraw everything at a
 * fractional time t from that shared state. Hearts move through the ring, flight, swirl and pop
 * modes inside one list, which advanceHearts updates and prunes. squeeze() records the flash,
 * count, position and crush tick that renderSeam and renderCrushRing read, while the arm shape
 * comes from armStrength, crush and wrapRadius, all pure functions of t.
 */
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
 * Cuddle — a bear hug.
 *
 * Hearts orbit the caster's hands, then fly off to swirl round the target while
 * more are fed in from the hands. A pair of rounded arms wraps the body and
 * squeezes three times, each squeeze flashing a seam of fur and popping hearts;
 * the last squeeze crushes hardest and rolls a ring out along the ground.
 * Afterwards a beating heart crown hovers over the target's head.
 */
final class GmaxCuddleFx extends AbstractMoveFx {

    // ---- palette ----
    private static final int CREAM = 0xFFFFF1D8;       // creamy fur
    private static final int CREAM_DEEP = 0xFFD9BC97;  // shaded fur
    private static final int FLUFF = 0xFFF6E3C8;       // belly tuft
    private static final int PINK = 0xFFFF9ECB;        // hearts
    private static final int ROSE = 0xFFFF5B9E;        // highlight
    private static final int DEEP_ROSE = 0xFFC7306E;   // heart shade
    private static final int WHITE = 0xFFFFF6FB;       // sparkle

    // ---- timing (nominal ticks of an 80-tick cast; see beat()) ----
    private static final int RING_END = 12;        // first hearts orbit the hands
    /**
     * Not passed through beat(): ring hearts spawn on ticks 1 to 8 only while age is still within
     * ringEnd, so a 20-tick cast (ringEnd 3) gets just three.
     */
    private static final int RING_HEARTS = 8;      // one heart per tick
    private static final int FLIGHT_TICKS = 10;    // ring hearts drift onto the target
    private static final int SWIRL_FEED_END = 44;  // no more hearts are fed into the swirl
    private static final int MAX_HEARTS = 24;

    private static final int HUG_START = 24;       // the arms close
    private static final int REACH_TICKS = 8;      // fully wrapped
    /**
     * Nominal squeeze ticks; the constructor scales them and forces each to land at least two
     * ticks after the one before.
     */
    private static final int[] SQUEEZE_TICKS = {30, 38, 48};
    /**
     * Strike power per squeeze, indexed in step with SQUEEZE_TICKS; the last entry pairs with the
     * final crushing squeeze.
     */
    private static final float[] SQUEEZE_POWER = {0.6f, 0.6f, 1.2f};
    private static final int CROWN_START = 52;     // the crown of hearts appears
    private static final int RELEASE_TICKS = 12;   // the arms let go
    /**
     * Length the nominal ticks above are written against; beat() scales by duration / NOMINAL.
     */
    private static final int NOMINAL = 80;
    private static final int CRUSH_RING_LIFE = 16;

    /**
     * Ring hearts go ring, then flight, then swirl and never back; bred hearts start in flight,
     * and pop hearts start and stay in MODE_POP.
     */
    private static final int MODE_RING = 0;
    private static final int MODE_FLIGHT = 1;
    private static final int MODE_SWIRL = 2;
    private static final int MODE_POP = 3;

    // ---- geometry ----
    private static final int HEART_RINGS = 2;
    private static final int HEART_SIDES = 6;

    /**
     * Nine sample points per arm, giving eight cylinder segments; the glow ribbon uses all nine.
     */
    private static final int ARM_POINTS = 9;
    private static final int ARM_SIDES = 8;

    private static final int SEAM_TUFTS = 14;
    private static final int SEAM_CLUSTERS = 4;
    private static final int CLUSTER_TUFTS = 3;
    /**
     * Radians added to the second cluster on each side, and the angular spacing between tufts
     * within a cluster.
     */
    private static final double CLUSTER_SPLAY = 0.95;
    private static final double CLUSTER_GAP = 0.18;

    /**
     * Pop hearts live 18 ticks, popHearts stops adding once the whole list reaches 44, and gravity
     * is taken off the vertical velocity each tick before drag.
     */
    private static final int POP_LIFE = 18;
    private static final int POP_CEILING = 44;
    private static final float POP_GRAVITY = 0.012f;

    private static final class Heart {
        /**
         * Position after the latest tick and the one before it; renderHearts blends the two with
         * the partial tick.
         */
        Vec3 pos;
        Vec3 prev;
        /**
         * Velocity, set only for pop hearts.
         */
        Vec3 vel;

        /**
         * Start point of a flight, captured in launch.
         */
        Vec3 from;

        /**
         * born is reset by launch so flight progress counts from leaving the hands; life stays
         * Integer.MAX_VALUE except for pops, so only pops are ever removed.
         */
        int mode, born, life;

        float radius;
        float spin;
        float phase;

        /**
         * Orbit parameters reused per mode: around the hands while ringing, around the target once
         * launched, with orbitY then measured up from its feet.
         */
        double angle, orbitR, orbitY, orbitSpeed;

        /**
         * Sideways offset, in blocks along lateral, at the middle of the flight arc.
         */
        double bow;
    }

    private final List<Heart> hearts = new ArrayList<>();

    /**
     * Horizontal unit vector from the caster's feet toward ground(); the arm sweep, heart facing
     * and seam tufts are all laid out in this frame.
     */
    private final Vec3 axis;

    /**
     * axis turned a quarter turn in the horizontal plane.
     */
    private final Vec3 lateral;

    private final int ringEnd;
    private final int swirlFeedEnd;
    private final int hugStart;
    private final int[] squeezeBeats;
    private final int crownStart;

    private int squeezes;
    private float squeezeFlash;
    private Vec3 squeezeAt;
    /**
     * Starts far in the past, so renderCrushRing's k is huge and the ring stays hidden until the
     * final squeeze sets this.
     */
    private int crushAt = Integer.MIN_VALUE / 2;

    GmaxCuddleFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        Vec3 feet = new Vec3(source.x, targetBox.minY, source.z);
        Vec3 run = ground().subtract(feet);
        // Drop the vertical part so a height difference never tilts the frame; when the two points
        // nearly coincide horizontally (length squared under 1e-6), use +X instead of normalizing
        // a zero vector.
        Vec3 flat = new Vec3(run.x, 0, run.z);
        axis = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        lateral = new Vec3(-axis.z, 0, axis.x);

        // Beats are scaled, then pushed apart so their order survives short casts: with duration
        // 20, ringEnd is 3, hugStart max(7, 6) = 7, squeezes 9, 11, 13 (scaled 8, 10, 12),
        // crownStart max(15, 13) = 15 and swirlFeedEnd max(9, 11) = 11.
        ringEnd = beat(RING_END);
        hugStart = Math.max(ringEnd + 4, beat(HUG_START));
        squeezeBeats = new int[SQUEEZE_TICKS.length];
        int last = hugStart;
        for (int i = 0; i < SQUEEZE_TICKS.length; i++) {
            last = Math.max(last + 2, beat(SQUEEZE_TICKS[i]));
            squeezeBeats[i] = last;
        }
        crownStart = Math.max(last + 2, beat(CROWN_START));
        swirlFeedEnd = Math.max(hugStart + 2, beat(SWIRL_FEED_END));
    }

    /** Scales a nominal tick count to the cast length (never below one tick). */
    private int beat(int nominal) {
        // Rounds to nearest: a 40-tick cast maps nominal 30 to 15, and a 20-tick cast maps nominal
        // 1 to round(0.25) = 0, which is then raised to 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private double bodyR() {
        // Half the wider horizontal side of the target box, at least 0.6: a box 0.6 wide gives
        // 0.3, raised to 0.6. Nearly every size and offset below is a multiple of this.
        return Math.max(0.6, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5);
    }

    private double bodyH() {
        // Box height with a one-block floor.
        return Math.max(1.0, targetBox.getYsize());
    }

    private Vec3 handsAt() {
        // Half a block ahead of the caster along dir, passed through orbAnchor; hearts spawn and
        // orbit here.
        return orbAnchor(source.add(dir.scale(0.5)));
    }

    private int crownEnd() {
        // The crown lasts at least 14 ticks; at 80 ticks crownStart is 52 and this gives max(66,
        // 78) = 78.
        return Math.max(crownStart + 14, duration - 2);
    }

    /** A fresh heart with a random spin and phase that lives until removed. */
    private Heart newHeart(float radius) {
        Heart h = new Heart();
        h.radius = radius;
        // Spin magnitude 0.18 to 0.30 radians per tick, with a random sign.
        h.spin = (float) (0.18 + rnd.nextDouble() * 0.12) * (rnd.nextBoolean() ? 1 : -1);
        h.phase = (float) (rnd.nextDouble() * Math.PI * 2);
        h.born = age;
        // advanceHearts never reaches this age difference, so only pop hearts, which overwrite
        // life, expire.
        h.life = Integer.MAX_VALUE;
        return h;
    }

    private void spawnRingHeart(int index) {
        Heart h = newHeart((float) (bodyR() * 0.22 + rnd.nextDouble() * bodyR() * 0.06));
        h.mode = MODE_RING;
        // Eight slots 45 degrees apart, one per ring heart; the orbit radius never drops below one
        // block.
        h.angle = index * (Math.PI * 2 / 8);
        h.orbitR = Math.max(1.0, bodyR() * 0.85);
        h.orbitY = (rnd.nextDouble() - 0.5) * 0.4;
        // 0.16 radians per tick, about one lap in 39 ticks.
        h.orbitSpeed = 0.16;
        // prev must be set before rendering, which lerps from it.
        h.pos = ringSpot(h, age);
        h.prev = h.pos;
        hearts.add(h);
        // Pitch climbs 0.05 per heart, from 1.5 for the first to 1.85 for the eighth.
        sound(h.pos, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 1.5f + index * 0.05f);
    }

    private Vec3 ringSpot(Heart h, float t) {
        Vec3 c = handsAt();
        // The angle advances with t rather than with the heart's age, so every ring heart turns in
        // lock step; the height bobs ±0.25 on a separate, slower phase.
        double a = h.angle + t * h.orbitSpeed;
        return c.add(Math.cos(a) * h.orbitR,
                h.orbitY + Math.sin(t * 0.18 + h.phase) * 0.25,
                Math.sin(a) * h.orbitR);
    }

    /** A ring heart leaves the hands and flies, bowing, to take a place in the swirl. */
    private void launch(Heart h) {
        h.mode = MODE_FLIGHT;
        h.born = age;
        // The flight starts from where the heart is now, and born restarts so flight progress
        // counts from this tick.
        h.from = h.pos;
        // Swirl slot: radius 1.25 to 1.95 body radii around the target, height 0.15 to 0.95 body
        // heights above its feet, 0.10 to 0.18 radians per tick either way, a random start angle,
        // and a sideways bow of up to one body radius either side.
        h.orbitR = bodyR() * (1.25 + rnd.nextDouble() * 0.7);
        h.orbitY = bodyH() * (0.15 + rnd.nextDouble() * 0.8);
        h.orbitSpeed = (0.10 + rnd.nextDouble() * 0.08) * (rnd.nextBoolean() ? 1 : -1);
        h.angle = rnd.nextDouble() * Math.PI * 2;
        h.bow = (rnd.nextDouble() - 0.5) * bodyR() * 2.0;
    }

    /** Spawns another heart at the hands and sends it into the swirl. */
    private void breedHeart() {
        // The cap counts every heart in the list, pops included, so a squeeze's pops can hold back
        // feeding.
        if (hearts.size() >= MAX_HEARTS) return;
        Heart h = newHeart((float) (bodyR() * 0.16 + rnd.nextDouble() * bodyR() * 0.08));
        // Spawned within a 0.6 jitter of the hands and launched at once, so it skips ring mode.
        h.pos = handsAt().add(jitter(0.6));
        h.prev = h.pos;
        launch(h);
        hearts.add(h);
    }

    /** A heart swirls round the target. */
    private Vec3 swirlSpot(Heart h, float t) {
        double a = h.angle + t * h.orbitSpeed;
        // Centred on the target's x and z; height is measured from the box bottom, plus a ±0.35
        // bob.
        return new Vec3(targetCenter.x + Math.cos(a) * h.orbitR,
                targetBox.minY + h.orbitY + Math.sin(t * 0.14 + h.phase) * 0.35,
                targetCenter.z + Math.sin(a) * h.orbitR);
    }

    private void popHearts(Vec3 at, int count) {
        for (int i = 0; i < count; i++) {
            // Checked per heart, so a burst stops partway once the list holds 44.
            if (hearts.size() >= POP_CEILING) return;
            Heart h = newHeart((float) (bodyR() * 0.14 + rnd.nextDouble() * bodyR() * 0.10));
            h.mode = MODE_POP;
            h.life = POP_LIFE;
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            // Starts 0.45 to 0.75 body radii out from the given point in the chosen direction,
            // moving along it at 0.18 to 0.38 per tick with 0.06 to 0.16 upward.
            h.pos = at.add(out.scale(bodyR() * (0.45 + rnd.nextDouble() * 0.3)));
            h.prev = h.pos;
            h.vel = out.scale(0.18 + rnd.nextDouble() * 0.20).add(0, 0.06 + rnd.nextDouble() * 0.10, 0);
            hearts.add(h);
        }
    }

    private void advanceHearts() {
        Iterator<Heart> it = hearts.iterator();
        while (it.hasNext()) {
            Heart h = it.next();
            // Record the old position first, because rendering interpolates from prev to pos.
            h.prev = h.pos;
            switch (h.mode) {
                case MODE_RING -> h.pos = ringSpot(h, age);
                case MODE_FLIGHT -> {
                    // k is flight progress over FLIGHT_TICKS and ease is its smoothstep. At k =
                    // 0.5, ease is 0.5 and the bow factor sin(0.5π) = 1, so the sideways and
                    // upward bulge peaks mid-flight and falls back to zero at the end.
                    float k = Math.min(1f, (age - h.born) / (float) FLIGHT_TICKS);
                    float ease = k * k * (3 - 2 * k);
                    // The slot keeps orbiting, so the heart chases a moving point rather than a
                    // fixed end.
                    Vec3 aim = swirlSpot(h, age);
                    Vec3 straight = h.from.lerp(aim, ease);
                    double bow = Math.sin(ease * Math.PI);   // belly of the arc
                    h.pos = straight.add(lateral.scale(h.bow * bow))
                            .add(0, bow * bodyH() * 0.35 + Math.sin(age * 0.5 + h.phase) * 0.18, 0);
                    // On arrival the heart snaps exactly onto its slot, so the switch to swirl
                    // mode has no jump.
                    if (k >= 1f) {
                        h.mode = MODE_SWIRL;
                        h.pos = aim;
                    }
                }
                case MODE_SWIRL -> h.pos = swirlSpot(h, age);
                default -> {
                    // Gravity first, then 3% drag on the whole velocity.
                    h.vel = h.vel.add(0, -POP_GRAVITY, 0).scale(0.97);
                    h.pos = h.pos.add(h.vel);
                }
            }
            // Iterator.remove lets hearts be dropped during the walk; with life at
            // Integer.MAX_VALUE this only fires for pops, 18 ticks after they are born.
            if (age - h.born >= h.life) it.remove();
        }
    }

    /** 0 = arms hovering wide, 1 = wrapped all the way round the target. */
    private float armStrength(float t) {
        // Product of a ramp in over REACH_TICKS from hugStart and a ramp out over RELEASE_TICKS
        // from crownStart. At the nominal 80 ticks, t = 28 gives 0.5 × 1, t = 58 gives 1 × 0.5,
        // and from t = 64 it is zero.
        if (t < hugStart) return 0f;
        float in = Math.min(1f, (t - hugStart) / (float) REACH_TICKS);
        float out = Math.max(0f, 1f - Math.max(0, t - crownStart) / (float) RELEASE_TICKS);
        return in * out;
    }

    /** How tightly the arms are pressed at {@code t} — a spike at each squeeze. */
    private float tightness(float t) {
        float k = 0f;
        for (int tick : squeezeBeats) {
            float d = t - tick;
            // Gaussian bump exp(−d²/7), cut to the window −4 < d < 8 ticks around each beat: d = 0
            // gives 1, d = 2 about 0.57, d = −3 about 0.28. Overlapping beats take the maximum,
            // not the sum.
            if (d > -4 && d < 8) k = Math.max(k, (float) Math.exp(-d * d / 7.0));
        }
        return k;
    }

    /** How hard the arms crush at {@code t} — the final squeeze bites twice as deep. */
    private float crush(float t) {
        float k = 0f;
        for (int i = 0; i < squeezeBeats.length; i++) {
            float d = t - squeezeBeats[i];
            if (d > -4 && d < 8) {
                // Same bump, but only the final squeeze reaches 1; the earlier ones top out at
                // 0.5.
                float bite = (float) Math.exp(-d * d / 7.0) * (i == squeezeBeats.length - 1 ? 1f : 0.5f);
                k = Math.max(k, bite);
            }
        }
        return k;
    }

    /** The radius the arms run round the body at parameter {@code u} at tick {@code t}. */
    private double wrapRadius(float u, float t) {
        // With crush at 0, the radius runs from 1.95 body radii at the shoulder to 1.35 at u = 1.
        // A full crush would take u = 1 to 0.65, so the floor of 1.04 keeps the arms just outside
        // the body.
        double r = bodyR() * (1.95 - 0.6 * u - 0.7 * crush(t));   // hang wide, tighten as they close
        return Math.max(bodyR() * 1.04, r);
    }

    /** A point along one arm at parameter {@code u} of its length (0 at the shoulder). */
    private Vec3 armPoint(int side, float u, float t) {
        // side ±1 mirrors the sweep across axis, so the two arms close from opposite directions; u
        // = 0 lies along +axis from the target's foot point.
        double a = side * u * 2.8415926535897933;   // pi - 0.3: nearly half way round
        double r = wrapRadius(u, t);
        // Height above the feet stays at least 1.3 shoulder radii; otherwise it is half the body
        // height plus a small arch at mid-arm.
        double lift = Math.max(armRadius(0) * 1.3, bodyH() * (0.5 + 0.08 * Math.sin(u * Math.PI)));
        Vec3 foot = new Vec3(targetCenter.x, targetBox.minY, targetCenter.z);
        return foot.add(axis.scale(Math.cos(a) * r)).add(lateral.scale(Math.sin(a) * r)).add(0, lift, 0);
    }

    /** Cross-section of an arm at parameter {@code u} (fattest at the shoulder). */
    private float armRadius(float u) {
        // Tapers linearly from 0.32 body radii at the shoulder to 0.20 at u = 1.
        return (float) (bodyR() * (0.32 - 0.12 * u));
    }

    private float armRadius(float u, float t) {
        return armRadius(u) * (1f + 0.45f * crush(t));   // the forearm bulges as it squeezes
    }

    @Override
    protected void onTick() {
        // Decays every tick: 0.86^10 is about 0.22, and renderSeam stops drawing below 0.03,
        // roughly 24 ticks after a squeeze.
        squeezeFlash *= 0.86f;

        if (age == 1) {
            // One-off opening cues on tick one.
            channelSelf(crownStart);
            sound(handsAt(), SoundEvents.ALLAY_ITEM_GIVEN, 1.0f, 1.2f);
            sound(handsAt(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f, 1.6f);
            sound(handsAt(), SoundEvents.NOTE_BLOCK_PLING.value(), 0.8f, 1.7f);
        }

        // --- hand-hearts ---
        if (age <= ringEnd) {
            gatherSelf(0.5f);
            // age - 1 is the slot, so tick 1 fills slot 0; if this tick is also ringEnd, the heart
            // spawned here is launched just below.
            if (age <= RING_HEARTS) spawnRingHeart(age - 1);
            for (int i = 0; i < 2; i++) {
                mote(handsAt().add(jitter(bodyR() * 0.9)), jitter(0.03).add(0, 0.04, 0),
                        12 + rnd.nextInt(6), 0.05f, rnd.nextBoolean() ? PINK : WHITE, ROSE, -0.002f, 0.96f);
            }
        }
        // Every ring heart leaves at once; this runs after the spawn above, so the heart added
        // this tick leaves too.
        if (age == ringEnd) {
            thrustSelf(0.0f);
            sound(handsAt(), SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.9f, 1.3f);
            sound(handsAt(), SoundEvents.ALLAY_ITEM_GIVEN, 0.9f, 1.5f);
            for (Heart h : hearts) if (h.mode == MODE_RING) launch(h);
        }

        // --- the swirl gathers ---
        if (age > ringEnd && age < swirlFeedEnd && age % 2 == 0) {
            breedHeart();
            if (age % 6 == 0) {
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.3f + rnd.nextFloat() * 0.5f);
            }
        }

        // --- the arms close ---
        if (age == hugStart) {
            sound(targetCenter, SoundEvents.SNOW_BREAK, 1.0f, 0.55f);
            sound(targetCenter, SoundEvents.PHANTOM_FLAP, 0.8f, 0.6f);
            sound(targetCenter, SoundEvents.SLIME_SQUISH, 0.8f, 0.5f);
        }
        // Held from the moment the arms close until the crown appears, the span in which
        // armStrength ramps in.
        if (age >= hugStart && age < crownStart) {
            pressTarget(0.85f);   // the whole mass is held fast and isn't going anywhere
            braceSelf(0.5f);
            traumaNear(0.02f, 26.0);
            for (int i = 0; i < 2; i++) {
                // u stays below the current arm strength, so fluff is scattered only along the
                // part of the arm already drawn.
                float u = rnd.nextFloat() * armStrength(age);
                Vec3 at = armPoint(rnd.nextBoolean() ? 1 : -1, u, age).add(jitter(bodyR() * 0.2));
                puff(at, jitter(0.02).add(0, 0.02, 0), 22 + rnd.nextInt(10), 0.35f, 0.03f, FLUFF, 0.3f);
            }
        }

        // --- the squeezes ---
        for (int i = 0; i < squeezeBeats.length; i++) {
            // The beats are strictly increasing, so at most one squeeze fires per tick.
            if (age == squeezeBeats[i]) squeeze(i);
        }

        // --- the crown of hearts ---
        if (age == crownStart) {
            sound(targetCenter, SoundEvents.BEACON_ACTIVATE, 0.8f, 1.7f);
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.9f, 1.4f);
        }
        // Crown cue every sixth tick while the crown shows.
        if (age >= crownStart && age < crownEnd() && age % 6 == 0) {
            Vec3 head = crownAt();
            sound(head, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 1.1f + rnd.nextFloat() * 0.3f);
            for (int i = 0; i < 3; i++) {
                mote(head.add(jitter(bodyR() * 0.6)), jitter(0.02).add(0, 0.03, 0),
                        16 + rnd.nextInt(8), 0.05f, PINK, ROSE, -0.002f, 0.97f);
            }
        }

        // Hearts move last, so hearts spawned or launched this tick take their first step now.
        advanceHearts();
    }

    private void squeeze(int index) {
        // squeezes counts the squeezes fired so far, which renderSeam uses to single out the final
        // one; squeezeAt records the target centre for the seam.
        squeezes = index + 1;
        squeezeFlash = 1f;
        squeezeAt = targetCenter;

        float power = SQUEEZE_POWER[index];
        strikeTarget(power, index == squeezeBeats.length - 1
                ? AbstractMoveFx.React.CRUMPLE : AbstractMoveFx.React.SNAP);
        boolean last = index == squeezeBeats.length - 1;
        // Only the final squeeze starts the ground crush ring, and it shakes with 0.7 and 36.0
        // instead of 0.2 and 26.0.
        if (last) crushAt = age;
        traumaNear(last ? 0.7f : 0.2f, last ? 36.0 : 26.0);
        // Earlier squeezes rise in pitch, 0.7 then 0.8; the last drops to 0.45.
        sound(targetCenter, SoundEvents.SLIME_SQUISH, 1.0f, last ? 0.45f : 0.7f + index * 0.1f);
        sound(targetCenter, SoundEvents.PLAYER_ATTACK_KNOCKBACK, last ? 1.0f : 0.7f, last ? 0.7f : 1.1f);
        if (last) {
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 1.5f);
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0f, 1.0f);
        } else {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_PLING.value(), 0.6f, 1.2f + index * 0.2f);
        }

        // Four pop hearts per squeeze and twenty on the last, each subject to the 44-heart
        // ceiling.
        popHearts(targetCenter, last ? 20 : 4);

        // motes burst out of the body with the squeeze
        int motes = last ? 30 : 14;
        // Directions are renormalised after jitter, so every mote leaves at 0.14 to 0.34 per tick,
        // plus 0.12 upward.
        for (int i = 0; i < motes; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            mote(onTargetBody(), out.scale(0.14 + rnd.nextDouble() * 0.2).add(0, 0.12, 0),
                    16 + rnd.nextInt(10), 0.07f,
                    rnd.nextBoolean() ? ROSE : WHITE, PINK, 0.012f, 0.95f);
        }
        for (int i = 0; i < (last ? 10 : 5); i++) {
            puff(targetCenter.add(jitter(bodyR())), jitter(0.05).add(0, 0.03, 0),
                    24 + rnd.nextInt(12), 0.42f, 0.05f, FLUFF, 0.32f);
        }
    }

    private Vec3 crownAt() {
        return new Vec3(targetCenter.x, targetBox.maxY + bodyR() * 0.9 + 0.8, targetCenter.z);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Draw order of the glowing layers; the fur arms are drawn separately in renderDark.
        renderHearts(buffer, cam, t);
        renderArmGlow(buffer, cam, camLeft, camUp, t);
        renderSeam(buffer, cam, camLeft, camUp, t);
        renderCrushRing(buffer, cam, t);
        renderCrown(buffer, cam, camLeft, camUp, t);
    }

    /** The arms are chains of fur-coloured cylinders wrapping round the body. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float strength = armStrength(t);
        // Skipped while the arms are nearly open; alpha reaches its full 0.95 once strength is
        // 0.5.
        if (strength <= 0.02f) return;
        float alpha = 0.95f * Math.min(1f, strength * 2f) * fade;
        for (int side = -1; side <= 1; side += 2) {
            // Each chain starts at u = −0.15, slightly behind the shoulder, with a first ring 15%
            // thicker.
            Vec3 prev = armPoint(side, -0.15f, t);
            float prevR = armRadius(0f, t) * 1.15f;
            for (int i = 1; i < ARM_POINTS; i++) {
                // Samples stretch from −0.15 to the current strength, so the arm grows along its
                // path as it closes: at strength 1, i = 8 gives u = 1. Negative u is clamped to 0
                // for the radius, and a small per-segment sine makes the fur ripple.
                float u = -0.15f + (strength + 0.15f) * i / (ARM_POINTS - 1);
                Vec3 next = armPoint(side, u, t);
                float r = armRadius(Math.max(0f, u), t) * (1f + 0.06f * (float) Math.sin(t * 0.3 + i));
                FxGeometry.cylinder(fog, cam, prev, next, prevR, r, ARM_SIDES,
                        CREAM_DEEP, CREAM, alpha, alpha);
                // Each segment starts where the previous one ended, keeping the chain unbroken.
                prev = next;
                prevR = r;
            }
            // the paw rounds off at the end
            FxGeometry.sphereBand(fog, cam, prev, new Vec3(0, 1, 0), prevR * 1.5f,
                    -(float) (Math.PI / 2), (float) (Math.PI / 2), 2, ARM_SIDES, CREAM_DEEP, CREAM, alpha, alpha);
        }
    }

    private void renderHearts(VertexConsumer buffer, Vec3 cam, float t) {
        // Fraction of the way into the current tick, clamped to 0..1, for blending prev and pos.
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (Heart h : hearts) {
            Vec3 at = h.prev.lerp(h.pos, partial);
            // Only pops fade: a pop born at b is at half alpha when t = b + 9.
            float life = h.life == Integer.MAX_VALUE ? 1f : Math.max(0f,
                    1f - (t - h.born) / (float) h.life);
            double spin = t * h.spin + h.phase;
            // Each heart's facing turns in the horizontal axis/lateral plane at its own spin rate.
            Vec3 side = axis.scale(Math.cos(spin)).add(lateral.scale(Math.sin(spin)));
            boolean popped = h.mode == MODE_POP;
            // Pop hearts use one ring and four sides, a coarser mesh than the orbiting hearts.
            heart(buffer, cam, at, side, h.radius, popped ? 1 : HEART_RINGS,
                    popped ? 4 : HEART_SIDES, ROSE, PINK, 0.9f * life * fade);
        }
    }

    /**
     * A heart built from two overlapping bumps over a tail that tapers to a point,
     * facing {@code side}.
     */
    private static void heart(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 side, float r,
            int rings, int sides, int low, int high, float alpha) {
        // Nothing is drawn for near-invisible hearts.
        if (alpha <= 0.02f) return;
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 lift = up.scale(r * 0.38);
        // The two bumps sit 0.58r either side along side, raised 0.38r, each with radius 0.55r, so
        // they overlap in the middle.
        Vec3 out = side.scale(r * 0.58);
        FxGeometry.sphereBand(buffer, cam, at.add(lift).add(out), up, r * 0.55f,
                -(float) (Math.PI / 2), (float) (Math.PI / 2), rings, sides, low, high, alpha, alpha);
        FxGeometry.sphereBand(buffer, cam, at.add(lift).subtract(out), up, r * 0.55f,
                -(float) (Math.PI / 2), (float) (Math.PI / 2), rings, sides, low, high, alpha, alpha);
        // the bumps meet at a V point; the tail grows from it
        FxGeometry.sphereBand(buffer, cam, at.add(lift).subtract(up.scale(r * 0.22)), up, r * 0.30f,
                -(float) (Math.PI / 2), (float) (Math.PI / 2), 1, Math.max(4, sides - 1), low, high, alpha, alpha);
        // The tapering tail runs from 0.3r above the centre to 1.25r below it.
        FxGeometry.shard(buffer, cam, at.add(up.scale(r * 0.3)), at.subtract(up.scale(r * 1.25)),
                r * 0.66f, DEEP_ROSE, ROSE, alpha);
    }

    /** A glowing ribbon rides along each arm, brightening at each squeeze. */
    private void renderArmGlow(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float strength = armStrength(t);
        if (strength <= 0.02f) return;
        // Base glow is 0.28, rising to 0.73 at the peak of a squeeze.
        float glow = (0.28f + 0.45f * tightness(t)) * fade;
        for (int side = -1; side <= 1; side += 2) {
            Vec3[] pts = new Vec3[ARM_POINTS];
            for (int i = 0; i < ARM_POINTS; i++) {
                float u = -0.15f + (strength + 0.15f) * i / (ARM_POINTS - 1);
                // The ribbon rides above the arm by at least 1.3 shoulder radii, or by 1.25 times
                // the local radius if that is larger, so it clears the fur even where the forearm
                // bulges.
                double ride = Math.max(armRadius(0f, t) * 1.3, armRadius(Math.max(0f, u), t) * 1.25);
                pts[i] = armPoint(side, u, t).add(0, ride, 0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (bodyR() * 0.34),
                    (float) (bodyR() * 0.20), CREAM, PINK, glow, glow * 0.6f);
        }
    }

    /** The fur seam gives, tufts spilling from it — the hug visibly tightens. */
    private void renderSeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Idle once the flash has decayed between squeezes, and before the first squeeze while
        // squeezeAt is unset.
        if (squeezeFlash <= 0.03f || squeezeAt == null) return;
        float f = squeezeFlash;
        // spread grows as the flash fades, so the rings expand while dimming: with f = 0.5 and
        // power 1, the rose ring is 1.10 + 1.6 = 2.7 body radii.
        float spread = 1f - f;
        // The final squeeze pushes the rings, swell and tufts 1.6 times as far.
        float power = squeezes >= squeezeBeats.length ? 1.6f : 1f;

        // the burst of the squeeze itself
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, squeezeAt,
                (float) (bodyR() * (1.10 + spread * 3.2 * power)), 0.26f, ROSE, 0.60f * f * fade, 30);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, squeezeAt,
                (float) (bodyR() * (0.7 + spread * 2.1 * power)), 0.16f, WHITE, 0.50f * f * fade, 24);
        FxGeometry.ring(buffer, cam, squeezeAt.x, targetBox.minY + 0.06, squeezeAt.z,
                (float) (bodyR() * (1.30 + spread * 3.6 * power)), 0.5f, PINK, 0.45f * f * fade, 32);

        // the seam itself: an equator of fur that swells at the squeeze
        float swell = 1f + 0.55f * f * power;
        // The fur belt is 1.05 body radii round and swells up to 55% at the flash peak, or 88% on
        // the last squeeze.
        float belt = (float) (bodyR() * 1.05) * swell;
        FxGeometry.sphereBand(buffer, cam, squeezeAt, new Vec3(0, 1, 0), belt,
                -0.3f, 0.3f, 2, 14, CREAM_DEEP, CREAM, 0.55f * f * fade, 0.4f * f * fade);

        // tufts puffing straight out of the seam
        for (int c = 0; c < SEAM_CLUSTERS; c++) {
            // Clusters 0 and 1 sit on the +lateral side and 2 and 3 on the other; the second of
            // each pair is swung CLUSTER_SPLAY further round.
            int hand = c < 2 ? 1 : -1;
            double centre = hand * (Math.PI / 2 + (c % 2 == 0 ? 0 : CLUSTER_SPLAY));
            for (int j = 0; j < CLUSTER_TUFTS; j++) {
                // i runs 0..11 and only seeds a fixed vertical scatter, sin(i·1.7), so each tuft
                // keeps its height between frames.
                int i = c * CLUSTER_TUFTS + j;
                double a = centre + (j - 1) * CLUSTER_GAP + t * 0.02;
                Vec3 out = axis.scale(Math.cos(a)).add(lateral.scale(Math.sin(a)));
                // The middle tuft (j = 1) is full length and thicker; its neighbours are 62% as
                // long.
                double reach = bodyR() * (0.22 + 0.30 * f * power) * (j == 1 ? 1.0 : 0.62);
                Vec3 root = squeezeAt.add(out.scale(belt * 0.92)).add(0, Math.sin(i * 1.7) * bodyR() * 0.18, 0);
                Vec3 tuft = root.add(out.scale(reach)).add(0, bodyR() * 0.06, 0);
                FxGeometry.shard(buffer, cam, root, tuft, (float) (bodyR() * (j == 1 ? 0.13 : 0.10)),
                        FLUFF, WHITE, 0.7f * f * fade);
            }
        }
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, squeezeAt.x, squeezeAt.y, squeezeAt.z,
                0.28f * f, 0.07f, 6, ROSE, WHITE, 0.28f * f * fade, t * 0.25f);
    }

    /** One last ring rolls out along the ground when the final squeeze lands. */
    private void renderCrushRing(VertexConsumer buffer, Vec3 cam, float t) {
        // k runs 0..1 over CRUSH_RING_LIFE ticks after the final squeeze; the ring grows from 1.3
        // to 6.0 body radii while fading.
        float k = (t - crushAt) / (float) CRUSH_RING_LIFE;
        if (k < 0 || k > 1) return;
        float r = (float) (bodyR() * (1.3 + 4.7 * k));
        float left = 1f - k;
        FxGeometry.ring(buffer, cam, targetCenter.x, targetBox.minY + 0.05, targetCenter.z,
                r, 0.7f, PINK, 0.55f * left * fade, 40);
        FxGeometry.ring(buffer, cam, targetCenter.x, targetBox.minY + 0.06, targetCenter.z,
                r * 0.62f, 0.4f, WHITE, 0.40f * left * fade, 30);
    }

    /** The crown heart swells into place and beats over the target's head. */
    private void renderCrown(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < crownStart) return;
        // k is progress through the crown span. grow reaches full size after eight ticks, out
        // fades over the last 18%, and beat pulses ±16% with a period of about 19.6 ticks. At the
        // nominal length the span is 52 to 78, so fading starts near t = 73.
        float k = (t - crownStart) / (float) (crownEnd() - crownStart);
        if (k > 1f) return;
        float grow = Math.min(1f, (t - crownStart) / 8f);
        float out = Math.max(0f, 1f - Math.max(0f, k - 0.82f) / 0.18f);
        float beat = 1f + 0.16f * (float) Math.sin(t * 0.32);
        Vec3 at = crownAt();
        double spin = t * 0.05;
        Vec3 side = axis.scale(Math.cos(spin)).add(lateral.scale(Math.sin(spin)));
        heart(buffer, cam, at, side, (float) (bodyR() * 0.62 * grow * beat),
                2, HEART_SIDES, ROSE, PINK, 0.95f * out * fade);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at,
                (float) (bodyR() * (0.95 + 0.12 * Math.sin(t * 0.32 + 1))), 0.14f, PINK, 0.40f * out * fade, 26);
        // a halo ring below the crown
        FxGeometry.ring(buffer, cam, at.x, at.y - bodyR() * 1.1, at.z,
                (float) (bodyR() * 0.7 * beat), 0.22f, WHITE, 0.30f * out * fade, 22);
    }
}
