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
 * Bounce — an upward launch off the ground.
 *
 * <p>The move is a single elastic beat: the user loads down into a crouch while
 * pale dust gathers at their feet, then snaps up as a sphere of force rises from
 * the floor beneath them. At the release a ring of earth chunks, motes and dust
 * is kicked out, a pair of helices winds up the column, and the ball climbs to
 * its apex wrapped in tumbling ribs and belts of force, where it hangs with a
 * star burst.
 */
final class BounceRiseFx extends AbstractSelfFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFEFF5FF;   // cool pale blue-white of wound air
    private static final int TAN = 0xFFD8C39A;    // warm tan of the cracked crust
    private static final int EARTH = 0xFF6E5A3E;  // umber of trodden earth
    private static final int DUST = 0xFF6E6152;   // drifting kicked-up dust

    /** Default visual length, in ticks. */
    private static final int NOMINAL = 36;

    /** End-beat markers the whole move is staged on. */
    private static final int COMPRESS_END = 14;   // crouch gather; the leap snaps off after
    private static final int RELEASE_END = 26;    // climb done; the ball hangs at the apex
    private static final int HANG_END = 36;       // spent exhaust drifting on the wind

    /** Flat ground-ring strands the loading lip settles into. */
    private static final int LOAD_RINGS = 3;
    private static final int RING_SEGMENTS = 26;
    private static final int LIP_TEETH = 14;

    /** The rising spiral winding the ball up the column of force. */
    private static final int COIL_SEGMENTS = 36;
    private static final float COIL_TURNS = 2.6f;

    /** The bouncing body sphere. */
    private static final int BALL_RINGS = 3;
    private static final int BALL_SIDES = 14;
    private static final int BALL_RIBS = 4;
    private static final int BELT_SEGMENTS = 14;
    private static final int BELT_SIDES = 5;

    private static final float POLE = 1.5708f;
    private static final int MAX_CHUNKS = 10;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * A kicked lump of earth, flung outward from the release point and tumbling
     * under gravity. Simulates on whole ticks; the render lerps between
     * {@code prev} and {@code pos} so it doesn't strobe between ticks.
     */
    private static final class Chunk {
        Vec3 pos, prev, vel;
        double yaw, spin;
        float size;
        long seed;
        int age, life;
    }

    private final List<Chunk> chunks = new ArrayList<>();
    /** Per-tooth upward lean of the ground lip. */
    private final double[] lipLean;

    /** End-beat ticks for this instance's {@code duration}. */
    private final int compressEnd;
    private final int releaseEnd;
    private final int hangEnd;

    /** Where the crouch was loaded — the ball launches from here, above this point. */
    private Vec3 mark;
    /** Field floor height, captured once at spawn. */
    private final double fieldY;

    /** Crouch load, 0→1 over the compress beat, squashing the load rings. */
    private float load;
    /** Ground lip visibility — held on the load, relaxes after release. */
    private float lip;
    /** Spiral visibility — full at release, decaying after. */
    private float coil;
    /** Accumulating spin driving the coil and the cage ribs. */
    private double spin;
    /** Whether the release burst (kick ring + chunks + sounds) has fired. */
    private boolean released;

    BounceRiseFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.mark = feet;
        this.fieldY = feet.y;
        // The floors keep the beats strictly ordered with a minimum gap even for very short
        // durations: compress at least 4, release at least 6 after it, hang at least 4 after
        // release. This also keeps releaseEnd - compressEnd from being zero in the divisions in
        // altitude() and onTick().
        this.compressEnd = Math.max(4, beat(COMPRESS_END));
        this.releaseEnd = Math.max(compressEnd + 6, beat(RELEASE_END));
        this.hangEnd = Math.max(releaseEnd + 4, beat(HANG_END));
        this.lipLean = new double[LIP_TEETH];
        for (int i = 0; i < lipLean.length; i++) {
            lipLean[i] = 0.55 + rnd.nextDouble() * 0.7;
        }
    }

    /** Scales a nominal ease tick when visual-length stretches this instance. */
    private int beat(int nominalAtDefault) {
        // Rescales a nominal beat tick in proportion to this instance's duration, never below 1.
        // At duration 72, COMPRESS_END 14 becomes round(14*72/36) = 28; at duration 18 it becomes
        // 7.
        return Math.max(1, Math.round(nominalAtDefault * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /**
     * How high the ball flies above the launch, in blocks: four body heights,
     * clamped between 6.5 and 11.
     */
    private double apex() {
        return Math.min(11.0, Math.max(6.5, height() * 4.0));
    }

    /**
     * The ball's height above the launch mark at visual time {@code t}: grounded
     * through the whole crouch load, then a fast quarter-arc to {@link #apex()}
     * once the user leaps, followed by a faint sway.
     */
    private double altitude(float t) {
        // t is visual time, so it can be fractional between ticks; up to and including compressEnd
        // the ball sits at the mark.
        if (t <= compressEnd) {
            return 0.0;
        }
        float k = clamp01((t - compressEnd) / (float) (releaseEnd - compressEnd));
        // sin ease-out: hard off the ground at the snap, softening into the crest.
        double rise = Math.sin(k * Math.PI * 0.5);
        // Sway only starts once the climb is done, so the apex is reached exactly at k = 1 and
        // then wobbles by at most ±0.10 blocks.
        double sway = t <= releaseEnd ? 0.0 : Math.sin((t - releaseEnd) * 0.25) * 0.10;
        return apex() * rise + sway;
    }

    /** World position of the ball centre at visual time {@code t}. */
    private Vec3 ball(float t) {
        return mark.add(0.0, altitude(t) + height() * 0.5, 0.0);
    }

    /** Radius of the bouncing body sphere, in blocks. */
    private float ballRadius() {
        return (float) Math.max(0.45, size() * 0.5);
    }

    @Override
    protected void onTick() {
        // The mark tracks the user's feet only through the crouch; after compressEnd it freezes,
        // so the ball, rings and lip stay anchored to the launch spot even if the user moves.
        if (age <= compressEnd) {
            mark = feet();
        }
        spin += 0.090;

        if (age <= compressEnd) {
            // ---- Compress: dust whirls in, the crust groans, the legs coil. ----
            if (age == 1) {
                sound(mark, SoundEvents.SLIME_SQUISH, 0.85f, 0.6f);
                sound(mark, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.55f, 0.7f);
            }
            load = clamp01((float) age / compressEnd);
            lip = load;
            gatherSelf(0.40f + load * 0.50f);
            braceSelf(0.35f + load * 0.45f);
            if (age == compressEnd) {
                crushSelf();
            }
            if (age % 3 == 0) {
                sound(mark, SoundEvents.SLIME_SQUISH, 0.30f, 0.6f + load * 0.7f);
            }
            if (age % 4 == 0) {
                sound(mark, SoundEvents.NOTE_BLOCK_BASS.value(), 0.32f,
                        0.6f + load * 0.9f);
            }
            if (age == Math.max(2, compressEnd / 2)) {
                sound(mark, SoundEvents.GRAVEL_BREAK, 0.45f, 0.65f);
            }
            // Pale dust motes drifting in toward the feet.
            if (age % 2 == 0) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double r = Math.max(1.5, size() * 2.0);
                Vec3 ring = MoveFxDraw.onFlatRing(mark, (float) r, a).add(0, 0.06 + rnd.nextDouble() * 0.2, 0);
                mote(ring, mark.add(0, 0.1, 0).subtract(ring).normalize().scale(0.10 + rnd.nextDouble() * 0.06),
                        11 + rnd.nextInt(5), 0.05f, TAN, PALE, 0f, 0.95f);
            }
            // Dust puffs creeping in at the feet.
            if (age % 3 == 0) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 pos = mark.add(out.scale(size() * 0.8)).add(0, 0.08, 0);
                puff(pos, out.scale(-0.02).add(0, 0.012, 0), 22 + rnd.nextInt(10), 0.26f, 0.03f, DUST, 0.20f);
            }
        } else {
            // ---- Release: the kick ring + chunks at the feet, then the flight. ----
            if (!released) {
                released = true;
                coil = 1.0f;
                // Pins the load at full so drawLoad draws the fully squashed rings while they lift
                // away after release.
                load = 1.0f;
                stompSelf(0f);
                sound(mark, SoundEvents.BREEZE_JUMP, 1.0f, 0.85f);
                sound(mark, SoundEvents.NOTE_BLOCK_BASS.value(), 0.9f, 1.7f);
                sound(mark, SoundEvents.GRAVEL_BREAK, 0.9f, 0.8f);
                sound(mark, SoundEvents.WIND_CHARGE_THROW, 0.8f, 1.15f);
                traumaNear(0.12f, 18.0);

                // Chunks of earth kicked out in a ring around the feet.
                for (int i = 0; i < MAX_CHUNKS; i++) {
                    double a = (Math.PI * 2 / MAX_CHUNKS) * i + rnd.nextDouble() * 0.3;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    Chunk c = new Chunk();
                    c.pos = mark.add(out.scale(size() * 0.85)).add(0, 0.12, 0);
                    c.prev = c.pos;
                    c.vel = out.scale(0.14 + rnd.nextDouble() * 0.14).add(0, 0.18 + rnd.nextDouble() * 0.14, 0);
                    c.size = (float) (size() * (0.10 + rnd.nextDouble() * 0.08));
                    c.seed = rnd.nextLong();
                    c.yaw = rnd.nextDouble() * Math.PI * 2;
                    c.spin = (rnd.nextDouble() - 0.5) * 0.35;
                    c.life = 22 + rnd.nextInt(10);
                    chunks.add(c);
                }

                // A shockwave ring of pale motes raced across the floor.
                for (int i = 0; i < 26; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    mote(mark.add(out.scale(size() * 0.5)).add(0, 0.1, 0),
                            out.scale(0.16 + rnd.nextDouble() * 0.16).add(0, 0.14 + rnd.nextDouble() * 0.16, 0),
                            16 + rnd.nextInt(10), 0.065f, rnd.nextBoolean() ? WHITE : TAN, PALE,
                            0.018f, 0.95f);
                }
                // Dense dust billows out under the kicked chunks.
                for (int i = 0; i < 10; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    Vec3 pos = mark.add(out.scale(size() * 0.7)).add(0, 0.12, 0);
                    puff(pos, out.scale(0.09).add(0, 0.03, 0), 26 + rnd.nextInt(12), 0.40f, 0.05f, DUST, 0.26f);
                }
            }

            if (age <= releaseEnd) {
                // Climb: the force rides the user up, shedding rising motes behind.
                float k = clamp01((float) (age - compressEnd) / (float) (releaseEnd - compressEnd));
                if (age % 3 == 0) {
                    sound(ball(age), SoundEvents.WIND_CHARGE_THROW, 0.26f, 1.0f + k * 0.8f);
                }
                for (int i = 0; i < 2; i++) {
                    Vec3 at = ball(age).subtract(0, ballRadius() * (0.9 + rnd.nextDouble()), 0)
                            .add(jitter(0.18));
                    mote(at, new Vec3(0, 0.05 + rnd.nextDouble() * 0.05, 0).add(jitter(0.02)),
                            9 + rnd.nextInt(5), 0.05f, PALE, WHITE, -0.003f, 0.96f);
                }
            } else {
                // ---- Hang: the ball lingers at the summit, spent. ----
                if (age == releaseEnd + 1) {
                    sound(ball(age), SoundEvents.AMETHYST_BLOCK_PLACE, 0.45f, 1.8f);
                    sound(mark, SoundEvents.SAND_FALL, 0.4f, 1.0f);
                }
                if (age % 6 == 0 && age < hangEnd) {
                    // Soft pings while the ball hangs.
                    sound(ball(age), SoundEvents.NOTE_BLOCK_BIT.value(), 0.16f, 1.9f);
                }
                // A few bright motes still bleed off the shell.
                if (age % 2 == 0) {
                    Vec3 at = ball(age).add(jitter(ballRadius() * 1.2));
                    mote(at, jitter(0.015).add(0, -0.010, 0), 12, 0.045f, WHITE, PALE, 0.002f, 0.95f);
                }
            }

            // Both decay only after the crouch ends. lip falls below the 0.03 draw cutoff in about
            // 16 ticks (0.8^16 ≈ 0.028), and coil falls below its 0.04 cutoff in about 26 ticks
            // (0.88^26 ≈ 0.036).
            lip *= 0.80f;
            coil *= 0.88f;
            advanceChunks();
        }
    }

    /** Steps every kicked chunk: tumble under gravity and settle onto the floor. */
    private void advanceChunks() {
        Iterator<Chunk> it = chunks.iterator();
        while (it.hasNext()) {
            Chunk c = it.next();
            // prev is saved before stepping so renderDark can lerp between the last two whole-tick
            // positions.
            c.prev = c.pos;
            // Gravity is applied first, then a 1.5% drag on all axes.
            c.vel = c.vel.add(0, -0.035, 0).scale(0.985);
            c.pos = c.pos.add(c.vel);
            c.yaw += c.spin;
            // The floor is the spawn height plus the chunk size, so a chunk rests on the ground
            // rather than sinking into it. Landing kills vertical speed, halves horizontal speed
            // and damps the tumble, so chunks skid to a stop instead of bouncing.
            if (c.pos.y < fieldY + c.size) {
                c.pos = new Vec3(c.pos.x, fieldY + c.size, c.pos.z);
                c.vel = new Vec3(c.vel.x * 0.5, 0, c.vel.z * 0.5);
                c.spin *= 0.40;
            }
            c.age++;
            if (c.age >= c.life) {
                // The iterator's remove() lets expired chunks be dropped during iteration without
                // a ConcurrentModificationException.
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        drawLoad(buffer, cam, t);
        drawCoil(buffer, cam, t);
        drawBall(buffer, cam, camLeft, camUp, t);
    }

    /** The ground reticle: the load rings crushing down, then lifting away. */
    private void drawLoad(VertexConsumer buffer, Vec3 cam, float t) {
        // Skips drawing once the load is negligible, or 4 ticks after the climb ends; the blow
        // fade is complete by compressEnd + 6 anyway.
        if (load <= 0.02f || t > releaseEnd + 4) {
            return;
        }
        // Through the crouch every strand presses down; at the release they
        // lift upward and fade out.
        float blow = t <= compressEnd ? 0f : clamp01((t - compressEnd) / 6.0f);
        float a = (1f - blow) * fade;
        if (a <= 0.02f) {
            return;
        }
        // At full load the ring heights shrink to 55%, which is the crouch squash.
        double squash = 1.0 - 0.45 * load;
        for (int i = 0; i < LOAD_RINGS; i++) {
            // Spreads the rings evenly from bottom (k = 0) to top (k = 1). This requires
            // LOAD_RINGS ≥ 2, or the division is by zero.
            float k = i / (float) (LOAD_RINGS - 1);
            double y = mark.y + height() * (0.18 + 0.62 * k) * squash + blow * height() * (0.4 + k * 1.6);
            float r = (float) (size() * (0.55 + 0.30 * load) * (1.0 - 0.18 * k));
            FxGeometry.ring(buffer, cam, mark.x, y, mark.z, r,
                    (float) (size() * 0.16), i == 1 ? WHITE : PALE, (0.45f + 0.30f * load) * a,
                    RING_SEGMENTS);
        }
        // A floor ring closing in under the loading feet, over a filled disc.
        float inward = (float) (size() * (2.0 - 1.35 * load));
        FxGeometry.ring(buffer, cam, mark.x, fieldY + 0.05, mark.z, inward,
                (float) (size() * 0.20), WHITE, 0.5f * a, 30);
        FxGeometry.disc(buffer, cam, new Vec3(mark.x, fieldY + 0.04, mark.z), UP,
                (float) (size() * 0.9 * load), 18, PALE, TAN, 0.22f * a, 0f);
    }

    /** The rising helices winding up the column of force. */
    private void drawCoil(VertexConsumer buffer, Vec3 cam, float t) {
        if (coil <= 0.04f) {
            return;
        }
        float a = coil * fade;
        // The helix reaches 80% of the ball's current altitude, never shorter than 2 blocks, so it
        // is visible even at the moment of release.
        float h = (float) Math.max(2.0, altitude(t) * 0.80);
        FxGeometry.spiral(buffer, cam, mark.x, fieldY + 0.08, mark.z,
                (float) (size() * 0.85), h, COIL_TURNS, (float) spin,
                (float) (size() * 0.22), WHITE, 0.55f * a, COIL_SEGMENTS, 1.0f);
        // A second, thinner whorl spinning the other way across a tighter radius.
        FxGeometry.spiral(buffer, cam, mark.x, fieldY + 0.10, mark.z,
                (float) (size() * 0.55), h * 0.8f, COIL_TURNS * 1.4f, (float) -spin,
                (float) (size() * 0.12), PALE, 0.45f * a, COIL_SEGMENTS, 1.0f);
    }

    /** The rising sphere of force: a banded shell, tumbling ribs, belts, and a crest burst. */
    private void drawBall(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                          Vector3f camUp, float t) {
        // The ball does not exist during the crouch, which matches altitude() being 0 there.
        if (t <= compressEnd) {
            return;
        }
        Vec3 at = ball(t);
        float r = ballRadius();
        float a = fade;

        // The pale outer shell of bands.
        FxGeometry.sphereBand(buffer, cam, at, UP, r, -POLE, POLE, BALL_RINGS, BALL_SIDES,
                PALE, WHITE, 0.28f * a, 0.36f * a);
        // A denser inner shell.
        FxGeometry.sphereBand(buffer, cam, at, UP, r * 0.55f, -POLE, POLE, BALL_RINGS,
                BALL_SIDES, WHITE, WHITE, 0.55f * a, 0.65f * a);

        // Spin ribs tumbling around a slowly precessing axis.
        double turn = spin + (t - age) * 0.090;
        Vec3 axis = new Vec3(Math.cos(turn), 0.4, Math.sin(turn)).normalize();
        Vec3 u = axis.cross(UP);
        // Guards a degenerate cross product when the axis is parallel to UP. With the axis's y
        // fixed at 0.4 that cannot happen here, but the guard keeps the basis valid.
        if (u.lengthSqr() < 1.0e-6) {
            u = axis.cross(new Vec3(1, 0, 0));
        }
        u = u.normalize();
        Vec3 v = axis.cross(u).normalize();
        Vec3 poleA = at.subtract(axis.scale(r));
        Vec3 poleB = at.add(axis.scale(r));
        for (int i = 0; i < BALL_RIBS; i++) {
            // Spacing is PI/BALL_RIBS, not 2*PI, because each rib spans a full great circle
            // through both poles; 4 ribs at 45° apart therefore cover the sphere.
            double ang = (Math.PI / BALL_RIBS) * i + turn;
            Vec3 out = u.scale(Math.cos(ang)).add(v.scale(Math.sin(ang)));
            Vec3 waist = at.add(out.scale(r * 1.02));
            // Each rib reads as two shards bowing out from the pole axis.
            FxGeometry.shard(buffer, cam, poleA, waist, r * 0.18f, PALE, WHITE, 0.6f * a);
            FxGeometry.shard(buffer, cam, waist, poleB, r * 0.18f, WHITE, PALE, 0.6f * a);
        }

        // The belt of force girding the ball around the spin axis.
        beltOfForce(buffer, cam, at, axis, r * 1.28f, r * 0.14f, WHITE, PALE, 0.65f * a);
        // A second, thinner belt around a perpendicular axis.
        beltOfForce(buffer, cam, at, u, r * 1.10f, r * 0.10f, PALE, WHITE, 0.50f * a);

        // At the crest: a breathing horizontal belt and a six-pointed star burst.
        boolean hanging = t > releaseEnd;
        if (hanging) {
            // The crest belt and star burst fade in over the 4 ticks after the climb ends.
            float held = clamp01((t - releaseEnd) / 4.0f);
            beltOfForce(buffer, cam, at, UP, r * (1.7f + 0.15f * (float) Math.sin(t * 0.18)),
                    r * 0.08f, PALE, WHITE, 0.40f * held * a);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    r * 2.1f, r * 0.3f, 6, WHITE, PALE, 0.28f * held * a, t * 0.08f);
        }

        // The hot core — a small cool-white glow.
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                r * 1.3f, WHITE, PALE, 0.25f * a, 12);
    }

    /** Wraps the ball in one great-circle belt of segmented force rods. */
    private static void beltOfForce(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis,
                                    float radius, float tube, int colA, int colB, float alpha) {
        // A zero-length axis falls back to vertical instead of normalizing to NaN.
        Vec3 n = axis.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : axis.normalize();
        // The helper is kept away from the axis direction so that the cross product giving u is
        // never near zero.
        Vec3 helper = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = n.cross(helper).normalize();
        Vec3 v = n.cross(u).normalize();
        Vec3 prev = center.add(u.scale(radius));
        // Walks from angle 0 back around to 2*PI, so the last rod closes the loop exactly onto the
        // first point.
        for (int i = 1; i <= BELT_SEGMENTS; i++) {
            double ang = i * (Math.PI * 2 / BELT_SEGMENTS);
            Vec3 next = center.add(u.scale(Math.cos(ang) * radius)).add(v.scale(Math.sin(ang) * radius));
            FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, BELT_SIDES, colA, colB, alpha, alpha * 0.75f);
            prev = next;
        }
    }

    /**
     * The ground lip torn into jagged teeth, and the kicked chunks as fractured
     * lumps of the floor.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        if (lip > 0.03f) {
            float r = (float) (size() * 0.95);
            float h = (float) (size() * 0.42) * lip;
            Vec3 base = new Vec3(mark.x, fieldY + 0.02, mark.z);
            for (int i = 0; i < LIP_TEETH; i++) {
                double a0 = (Math.PI * 2 / LIP_TEETH) * i;
                Vec3 foot = MoveFxDraw.onFlatRing(base, r, a0);
                Vec3 out = new Vec3(Math.cos(a0), 0, Math.sin(a0));
                // Each tooth leans outward by 55% of the lip height and up by its own random
                // factor (0.55 to 1.25) set at spawn, so the teeth stay jagged but steady from
                // frame to frame.
                Vec3 tip = foot.add(out.scale(h * 0.55)).add(0, h * lipLean[i], 0);
                FxGeometry.shard(fog, cam, foot, tip, (float) (r * 0.16), EARTH, TAN, 0.8f * lip * fade);
            }
        }
        // Kicked chunks: interpolated position and spin, fading with age.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Chunk c : chunks) {
            // Fraction of life left, which drives a linear fade from 1 to just above 0 before
            // removal.
            float left = 1f - (float) c.age / (float) c.life;
            Vec3 at = c.prev.lerp(c.pos, pt);
            FxGeometry.boulder(fog, cam, at, c.size, c.size * 0.8f, c.size * 0.9f,
                    0.38f, c.seed, c.yaw + c.spin * pt, TAN, EARTH, 0.8f * left * fade);
        }
    }
}
