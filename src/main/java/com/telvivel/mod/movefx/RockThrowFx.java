package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Stone Throw: a rock is pried out of the ground just ahead of the caster,
 * lifted to the hand, thrown on a ballistic arc at the target and shattered
 * into chunks and chips that tumble, bounce and settle on the ground, while
 * the socket it came from shows as a dark scar.
 */
final class RockThrowFx extends AbstractMoveFx {

    private static final int SLATE = 0xFF5F666D;
    private static final int SLATE_DARK = 0xFF31363B;
    private static final int SHADOW = 0xFF15171A;
    private static final int DUST = 0xFFB0A08A;
    private static final int DUST_PALE = 0xFFD9CBB2;
    private static final int LIT_EDGE = 0xFFFFCE96;
    private static final int GRIT = 0xFFF0E2C2;

    private static final int NOMINAL_TICKS = 48; // the 2.4 s full sequence
    private static final int PRY_NOMINAL = 8;
    private static final int LIFT_NOMINAL = 16;
    private static final int RELEASE_NOMINAL = 20;
    private static final int FLIGHT_NOMINAL = 8;
    private static final int CLOSE_NOMINAL = 38;
    private static final int THRUST_LAG = 4;
    private static final double GRAVITY = 0.042;
    private static final double PIECE_GRAVITY = 0.034;
    private static final int TRAIL_POINTS = 7;
    private static final int WEDGES = 7;
    private static final int CHUNKS = 5;
    private static final int CHIPS = 12;
    private static final int BREAK_FLASH = 10;
    private static final int COLLAR_TICKS = 14;
    private static final int SOCKET_TICKS = 9;
    private static final float BREAK_POWER = 1.2f;
    private static final float BREAK_TRAUMA = 0.5f;
    private static final double TRAUMA_RANGE = 30.0;

    private static final class Piece {
        Vec3 pos, prev, vel;
        Vec3 axis, roll; // long axis / edge direction across it
        double len, wide;
        long seed;
        boolean chunk;
        double floor = Double.NaN;
        boolean resting;
    }

    private final List<Piece> pieces = new ArrayList<>();
    private final List<Vec3> trail = new ArrayList<>(); // flight history, newest first
    private final int pryEnd, liftEnd, releaseAt, thrustAt, flightTicks, closeAt;
    private final long stoneSeed;
    private final Vec3 spinAxis;
    private final double spinRate;

    private Vec3 socket;
    private Vec3 pos, prev, vel = Vec3.ZERO;
    private Vec3 breakAt, breakAlong = new Vec3(1, 0, 0);
    private int brokeAt = -1, landsThisTick;
    private boolean thrown, broken;

    RockThrowFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        pryEnd = beat(PRY_NOMINAL);
        // The Math.max floors keep the beats in order (pry, lift, release) even when a short
        // duration rounds them together.
        liftEnd = Math.max(pryEnd + 2, beat(LIFT_NOMINAL));
        releaseAt = Math.max(liftEnd + 1, beat(RELEASE_NOMINAL));
        // the thrust starts a few ticks ahead of the release
        thrustAt = Math.max(1, releaseAt - THRUST_LAG);
        flightTicks = Math.max(3, beat(FLIGHT_NOMINAL));
        // Close never comes before the flight's last tick plus two, so the socket cannot shut
        // while the stone is still in the air.
        closeAt = Math.max(releaseAt + flightTicks + 2, beat(CLOSE_NOMINAL));
        stoneSeed = rnd.nextLong();
        spinAxis = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.3,
                rnd.nextDouble() - 0.5).normalize();
        spinRate = 0.14 + rnd.nextDouble() * 0.10;
    }

    private int beat(int nominal) {
        // Rescales a nominal tick count, measured against the 48-tick sequence, to the real
        // duration, never below 1. For example, with a duration of 24, PRY 8 becomes 4, LIFT 16
        // becomes 8 and RELEASE 20 becomes 10.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float value) {
        return value < 0f ? 0f : value > 1f ? 1f : value;
    }

    private static double span(AABB box) {
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    private double userReach() {
        AABB posed = posedUserBox();
        if (posed == null) posed = new AABB(source.subtract(0.6, 1.2, 0.6),
                source.add(0.6, 0.6, 0.6));
        return span(posed) * 0.5;
    }

    private Vec3 flat() {
        Vec3 d = new Vec3(dir.x, 0, dir.z);
        return d.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : d.normalize();
    }

    // --- the socket: the ground the rock lives in, fixed after the pry ---

    private Vec3 socket() {
        if (socket == null) socket = prySocket();
        return socket;
    }

    /** Ground point a little ahead of the caster's feet along the facing. */
    private Vec3 prySocket() {
        Vec3 feet = casterGround();
        Vec3 out = feet.add(flat().scale(userReach() * 0.55));
        return groundAt(out.x, out.z);
    }

    private double stoneHalf() {
        return userReach() * 0.30; // comfortably arm-sized rock
    }

    /** Where the rock is held: the caster's main hand when it is known,
     *  otherwise a point above the socket. */
    private Vec3 carried() {
        Vec3 live = mainHand(null);
        return live != null ? live : plumeTop();
    }

    /** Fallback hold point: high above the socket, nudged forward. */
    private Vec3 plumeTop() {
        // Raised by reach plus the stone's half-size so the stone clears the socket, and nudged
        // forward along the facing.
        return socket().add(0, userReach() * 1.15 + stoneHalf(), 0)
                .add(flat().scale(stoneHalf() * 0.4));
    }

    private boolean onLimb() {
        return mainHand(null) != null;
    }

    private float lift(float t) {
        // Smoothstep from t = 1 across pryEnd ticks. With pryEnd = 8, t = 5 gives k = 0.5 and a
        // result of 0.5. Before t = 1 the result is 0, and after t = 1 + pryEnd it is 1.
        float k = clamp01((t - 1f) / Math.max(1f, pryEnd));
        return k * k * (3f - 2f * k);
    }

    /** The stone's place: eased from the socket to the hold point while it
     *  is lifted, interpolated between ticks once thrown. */
    private Vec3 stoneAt(float t) {
        // Once thrown, stoneAt only blends the last two simulated positions by the partial tick,
        // clamped so it never extrapolates.
        if (thrown) return prev.lerp(pos, clamp01(t - age));
        float k = lift(t);
        Vec3 held = carried();
        Vec3 seam = socket().add(0, stoneHalf() * 0.35, 0); // prised at the seams
        return seam.add(held.subtract(seam).scale(k))
                .add(0, Math.sin(t * 0.22) * stoneHalf() * 0.10 * k, 0); // heavy sway
    }

    @Override
    protected void onTick() {
        landsThisTick = 0;
        // The socket is recomputed each tick only up to pryEnd. After that it stays fixed, so
        // later effects and the scar sit where the rock came out.
        if (age <= pryEnd) socket = prySocket(); // follow the ground during the pry

        if (age == 1) {
            // PRY SNAP: the seams crack open at the socket
            sound(socket(), SoundEvents.DEEPSLATE_BREAK, 0.85f, 0.55f);
            sound(socket(), SoundEvents.GRAVEL_BREAK, 0.7f, 0.55f);
            sound(socket(), SoundEvents.RAVAGER_STEP, 0.55f, 0.6f);
            traumaNear(0.10f, 24.0);
        }

        if (age <= pryEnd) {
            // GATHER, plus dust rolling out of the socket and chips
            // breaking off its lips
            if (age < thrustAt) gatherSelf(1f);
            double r = stoneHalf() * 1.6;
            for (int i = 0; i < 4; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 at = groundAt(socket().x + out.x * r, socket().z + out.z * r);
                puff(at.add(0, 0.06, 0), out.scale(0.03 + rnd.nextDouble() * 0.025)
                                .add(0, 0.03, 0),
                        20 + rnd.nextInt(10), 0.26f, 0.04f, DUST, 0.28f, 0.012f, 0.93f);
            }
            for (int i = 0; i < 3; i++) { // chips flake off the heaving lips
                mote(socket().add(jitter(0.22)).add(0, 0.12, 0),
                        jitter(0.05).add(0, 0.09, 0),
                        12 + rnd.nextInt(8), 0.045f * scale, GRIT, DUST_PALE, 0.022f, 0.95f);
            }
        }

        if (age > pryEnd && age < releaseAt) {
            if (age < thrustAt) gatherSelf(0.8f);
            if (age == pryEnd + 1) {
                // the rock tears free of the socket
                sound(socket(), SoundEvents.STONE_BREAK, 0.8f, 0.55f);
                sound(socket(), SoundEvents.GRAVEL_BREAK, 0.55f, 0.7f);
            }
            Vec3 held = stoneAt(age);
            if (age % 2 == 0) { // dust sifts down off the held stone
                puff(held.add(jitter(stoneHalf() * 0.9)),
                        new Vec3(0, -0.02, 0).add(jitter(0.01)),
                        18 + rnd.nextInt(8), (float) stoneHalf() * 0.55f, 0.02f,
                        DUST, 0.22f, 0.008f, 0.94f);
            }
        }

        if (age == thrustAt) thrustSelf(0f); // the lunge
        if (age == releaseAt && !thrown) launch();
        if (thrown && !broken) fly();
        advancePieces();

        if (broken && age >= brokeAt + 4 && age % 3 == 0) { // one settled piece sighs dust
            for (Piece p : pieces) {
                // Each qualifying tick, the first resting piece that wins a one-in-four roll puffs
                // dust, and the loop stops there.
                if (p.resting && rnd.nextInt(4) == 0) {
                    puff(p.pos.add(0, 0.07, 0), new Vec3(0, 0.022, 0).add(jitter(0.012)),
                            22 + rnd.nextInt(10), 0.22f, 0.035f, DUST, 0.18f, 0.006f, 0.95f);
                    break;
                }
            }
        }

        if (age == closeAt) { // the socket settles shut
            sound(socket(), SoundEvents.GRAVEL_BREAK, 0.5f, 0.6f);
            sound(socket(), SoundEvents.PISTON_CONTRACT, 0.45f, 0.55f);
        }
    }

    /**
     * The stone takes over from the lift at its current eased place, and prev equals pos so the
     * first frame after release does not jump.
     */
    private void launch() {
        pos = stoneAt(age);
        prev = pos;
        thrown = true;
        Vec3 aim = aimPoint(pos);
        Vec3 delta = aim.subtract(pos);
        double f = flightTicks;
        // ballistic solve: with gravity applied each tick the stone
        // arrives near the aim point after flightTicks
        vel = new Vec3(delta.x / f, delta.y / f + 0.021 * f, delta.z / f);
        trail.add(0, pos);
        sound(pos, SoundEvents.PLAYER_ATTACK_SWEEP, 0.85f, 0.7f); // the drive
        sound(pos, SoundEvents.STONE_BREAK, 0.55f, 0.55f);
        sound(socket(), SoundEvents.GRAVEL_BREAK, 0.45f, 0.75f); // socket wall gives

        traumaNear(0.08f, 22.0);
        // grit shed along the throw
        for (int i = 0; i < 6; i++) {
            mote(pos.add(jitter(stoneHalf() * 0.8)), dir.scale(0.07).add(jitter(0.05)),
                    10 + rnd.nextInt(6), 0.045f * scale, GRIT, DUST_PALE, 0.02f, 0.95f);
        }
    }

    /** Where the line from the stone to the target's centre enters its
     *  slightly inflated box; the centre itself if it misses. */
    private Vec3 aimPoint(Vec3 from) {
        // The box is inflated slightly so the aim lands on the target's surface. If the line
        // misses the box, the centre is used instead.
        return targetBox.inflate(0.1).clip(from, targetCenter).orElse(targetCenter);
    }

    // --- the flight: ballistic, swept, ending on contact or when its time runs out ---

    private void fly() {
        prev = pos;
        vel = vel.subtract(0, GRAVITY, 0);
        Vec3 next = pos.add(vel);
        // The swept test runs on the segment from this tick's start to its end, so a fast stone
        // cannot skip through the thin box between ticks. It must be taken before pos is
        // overwritten.
        Optional<Vec3> crossed = targetBox.inflate(0.08).clip(pos, next);
        // The time limit is judged from the release tick. Contact wins if both happen on the same
        // tick.
        boolean end = age - releaseAt >= flightTicks;
        pos = next;
        trail.add(0, pos);
        while (trail.size() > TRAIL_POINTS) trail.remove(trail.size() - 1);

        puff(pos.add(jitter(stoneHalf() * 0.7)), vel.scale(-0.1).add(jitter(0.02)),
                16 + rnd.nextInt(8), (float) stoneHalf() * 1.1f, 0.05f, DUST, 0.26f);
        if (age % 3 == 0) sound(pos, SoundEvents.BREEZE_WHIRL, 0.32f, 0.7f);

        if (crossed.isPresent()) shatter(crossed.get());
        else if (end) shatter(pos);
    }

    private void shatter(Vec3 at) {
        broken = true;
        brokeAt = age;
        breakAt = at;
        // Falls back to the facing when the stone has almost no velocity, because normalizing a
        // near-zero vector is unusable.
        Vec3 line = vel.lengthSqr() < 1.0e-6 ? dir : vel.normalize();
        breakAlong = line;

        strikeTarget(BREAK_POWER, React.RATTLE);
        traumaNear(BREAK_TRAUMA, TRAUMA_RANGE);
        sound(at, SoundEvents.DEEPSLATE_BREAK, 1f, 0.55f);
        sound(at, SoundEvents.STONE_BREAK, 0.9f, 0.6f);
        sound(at, SoundEvents.ANVIL_LAND, 0.75f, 0.6f);
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 0.75f);

        double half = stoneHalf();
        for (int i = 0; i < CHUNKS + CHIPS; i++) {
            boolean chunk = i < CHUNKS;
            Piece p = new Piece();
            p.chunk = chunk;
            // Pieces start a little back along the flight line from the break, and each piece gets
            // a negative push along the line, so debris sprays back toward the caster rather than
            // through the target.
            p.pos = at.subtract(line.scale(half * 0.4)).add(jitter(half * 0.5));
            p.prev = p.pos;
            p.vel = line.scale(-0.05 - rnd.nextDouble() * 0.05) // nothing past the foe
                    .add(aroundAim(rnd.nextDouble() * Math.PI * 2)
                            .scale((chunk ? 0.13 : 0.19) * (0.5 + rnd.nextDouble())))
                    .add(0, 0.09 + rnd.nextDouble() * 0.11, 0);
            p.axis = jitter(1.0).normalize();
            p.roll = perp(p.axis);
            p.len = half * (chunk ? 0.85 : 0.45) * (0.6 + rnd.nextDouble() * 0.7);
            p.wide = p.len * (chunk ? 0.55 : 0.30);
            p.seed = rnd.nextLong();
            pieces.add(p);
        }
        for (int i = 0; i < 22; i++) { // sparks and grit burst outward
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .add(jitter(0.45)).normalize();
            mote(at, out.scale(0.10 + rnd.nextDouble() * 0.26)
                            .subtract(line.scale(0.04)),
                    14 + rnd.nextInt(10), 0.055f * scale,
                    rnd.nextInt(3) == 0 ? LIT_EDGE : GRIT, DUST_PALE,
                    0.026f, 0.94f);
        }
        for (int i = 0; i < 7; i++) { // the bloom of dust
            puff(at.add(jitter(half * 1.4)),
                    line.scale(-0.03).add(jitter(0.03)).add(0, 0.03, 0),
                    24 + rnd.nextInt(12), (float) half * 1.5f, 0.055f,
                    DUST, 0.34f, 0.01f, 0.94f);
        }
        // dust kicked up from the ground in a ring around the break
        for (int i = 0; i < 9; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            double r = half * (1.5 + rnd.nextDouble() * 1.5);
            Vec3 floor = groundAt(at.x + out.x * r, at.z + out.z * r);
            puff(floor.add(0, 0.05, 0), out.scale(0.035 + rnd.nextDouble() * 0.03)
                            .add(0, 0.025, 0),
                    22 + rnd.nextInt(10), 0.28f, 0.045f, DUST, 0.30f, 0.014f, 0.93f);
        }
    }

    private void advancePieces() {
        for (Piece p : pieces) {
            p.prev = p.pos;
            if (p.resting) continue;
            p.vel = p.vel.add(0, -PIECE_GRAVITY, 0).scale(0.982);
            // The ground height is sampled once, on the first falling tick, and then kept. While a
            // piece is still rising the floor is NaN, the rest height is negative infinity, and no
            // landing can happen.
            if (Double.isNaN(p.floor) && p.vel.y < 0) p.floor = groundAt(p.pos.x, p.pos.z).y;
            Vec3 next = p.pos.add(p.vel);
            // A piece rests with its centre one half-width above the floor, so it sits on the
            // ground instead of sinking into it.
            double rest = Double.isNaN(p.floor) ? Double.NEGATIVE_INFINITY : p.floor + p.wide;
            if (next.y <= rest) {
                next = new Vec3(next.x, rest, next.z);
                // Only landings faster than 0.11 per tick bounce: 28% of the vertical speed comes
                // back and 45% of the horizontal speed is kept. Slower landings slide and lose 40%
                // of their speed per tick until the horizontal speed squared drops to 0.0001 or
                // less, and then the piece rests.
                if (p.vel.y < -0.11) { // a hard landing skips and rings
                    p.vel = new Vec3(p.vel.x * 0.45, -p.vel.y * 0.28, p.vel.z * 0.45);
                    // At most two landing sounds play per tick. The counter is reset at the top of
                    // onTick.
                    if (landsThisTick < 2) {
                        landsThisTick++;
                        sound(next, SoundEvents.STONE_HIT, p.chunk ? 0.45f : 0.28f,
                                0.6f + rnd.nextFloat() * 0.45f);
                    }
                    puff(next.add(0, 0.05, 0), jitter(0.02).add(0, 0.02, 0), 14,
                            0.2f, 0.03f, DUST, 0.24f, 0.01f, 0.93f);
                } else if (p.vel.horizontalDistanceSqr() > 0.0001) {
                    p.vel = new Vec3(p.vel.x * 0.6, 0, p.vel.z * 0.6); // scrape-stop
                } else {
                    p.resting = true; // and rests where it fell
                    p.vel = Vec3.ZERO;
                    // A resting piece lies flat. Its axis is projected onto the ground, or uses
                    // the facing if it pointed straight up, and its roll faces up.
                    Vec3 lay = new Vec3(p.axis.x, 0, p.axis.z);
                    p.axis = lay.lengthSqr() < 1.0e-6 ? flat() : lay.normalize();
                    p.roll = UP;
                }
            }
            p.pos = next;
            if (!p.resting && p.vel.lengthSqr() > 1.0e-6) { // tumbling: the axis swings onto the velocity
                // The axis turns 26% toward the velocity each tick. The roll is then
                // re-orthogonalized against the new axis, and perp covers the case where the two
                // become parallel.
                p.axis = p.axis.scale(0.74).add(p.vel.normalize().scale(0.26)).normalize();
                Vec3 ref = p.roll.subtract(p.axis.scale(p.roll.dot(p.axis)));
                p.roll = ref.lengthSqr() > 1.0e-6 ? ref.normalize() : perp(p.axis);
            }
        }
    }

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static Vec3 perp(Vec3 a) {
        // The reference is switched to the x axis when a is nearly vertical, so the cross product
        // does not collapse to zero.
        Vec3 r = Math.abs(a.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = a.cross(r);
        return u.lengthSqr() < 1.0e-9 ? new Vec3(1, 0, 0) : u.normalize();
    }

    /** The socket scar: opens with the pry, closes over SOCKET_TICKS
     *  after closeAt. */
    private float socketOpen(float t) {
        // The scar opens over 60% of the pry, then closes over SOCKET_TICKS from closeAt. For
        // example, with pryEnd = 8 it is fully open at t = 4.8, and with closeAt = 38 it is half
        // shut at t = 42.5.
        float open = clamp01(t / Math.max(1f, pryEnd * 0.6f));
        float close = clamp01((t - closeAt) / (float) SOCKET_TICKS);
        return open * (1f - close);
    }

    // --- glow pass: lead flare, shatter flash and the arm streak ---

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                              float t) {
        float half = (float) stoneHalf();

        // a lit disc on the stone's leading side, growing with the lift
        if (!broken && t > 1f) {
            Vec3 at = stoneAt(t);
            Vec3 lead = thrown && vel.lengthSqr() > 1.0e-6 ? vel.normalize() : flat();
            float k = lift(t) * (thrown ? 1f : 0.55f);
            if (k > 0.05f) {
                FxGeometry.disc(buffer, cam, at.add(lead.scale(half * 1.05)), lead,
                        half * 0.85f, 10, LIT_EDGE, GRIT, 0.20f * k * fade, 0f);
            }
        }

        // THE SHATTER: a bright core, a ring across the flight line and
        // shards splayed back from the break point, fading over BREAK_FLASH
        // ticks, plus a dust ring spreading over the ground below
        if (broken && brokeAt >= 0) {
            // k drops from 1 to 0 over BREAK_FLASH ticks after the break. The disc radius grows as
            // k falls, and its alpha uses k squared, so the flash fades faster than it spreads.
            float k = 1f - clamp01((t - brokeAt) / (float) BREAK_FLASH);
            if (k > 0.02f) {
                float r = half * (1.6f + 3.4f * (1f - k)); // detonates OUTWARD
                FxGeometry.disc(buffer, cam, breakAt, breakAlong, r, 14, GRIT, LIT_EDGE,
                        0.45f * k * k * fade, 0f);
                FxGeometry.ringDir(buffer, cam, breakAt.x, breakAt.y, breakAt.z,
                        breakAlong, r * 1.35f, r * 0.16f, LIT_EDGE, 0.55f * k * fade, 24);
                Vec3 u = perp(breakAlong);
                Vec3 v = breakAlong.cross(u).normalize();
                for (int i = 0; i < WEDGES; i++) {
                    // The brokeAt * 0.41 term turns the wedge fan differently for each break tick.
                    double a = (Math.PI * 2 / WEDGES) * i + brokeAt * 0.41; // evenly spaced, turned per break
                    Vec3 rad = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
                    Vec3 root = breakAt.add(rad.scale(r * 0.3));
                    Vec3 tip = breakAt.add(rad.scale(r * 0.95)).subtract(breakAlong.scale(r * 0.4));
                    FxGeometry.shard(buffer, cam, root, tip, r * 0.11f, LIT_EDGE, GRIT, 0.6f * k * fade);
                }
            }
            float c = (t - brokeAt) / (float) COLLAR_TICKS; // dust ring over the ground below the break
            if (c > 0f && c < 1f) {
                Vec3 g = groundAt(breakAt.x, breakAt.z);
                FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z, half * (1.4f + c * 9f),
                        half * 0.9f, DUST_PALE, 0.26f * (1f - c) * fade, 26);
            }
        }

        // a pale streak along the arm while the stone is held
        if (onLimb() && age > pryEnd && age <= releaseAt + 2 && !dying) {
            float w = half * 0.45f;
            float a = 0.55f * fade;
            // Tries one side first and uses the other side only when the first call returns false.
            if (!edgeFlow(buffer, cam, left, up, 1, 240L, w, DUST_PALE, GRIT, a)) {
                edgeFlow(buffer, cam, left, up, -1, 240L, w, DUST_PALE, GRIT, a);
            }
        }
    }

    // --- occlusion pass: the socket scar, the rock, its trail and the pieces ---

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up,
                              float t) {
        float half = (float) stoneHalf();

        // the scar (painted BEFORE the rock so the rim reads around it)
        float open = socketOpen(t);
        if (open > 0.03f) {
            FxGeometry.disc(fog, cam, socket().add(0, 0.04, 0), UP, half * 1.7f * open, 12,
                    SHADOW, SLATE_DARK, 0.92f * fade, 0.5f * fade);
        }

        if (!broken) {
            Vec3 at = stoneAt(t);
            // with no hand to ride, a column of earth carries the stone up
            // out of the socket until the throw
            float k = Math.max(0.05f, lift(t));
            // The earth column is only drawn when there is no hand to carry the stone, and only
            // before the throw.
            if (!onLimb() && !thrown) {
                FxGeometry.cylinder(fog, cam, socket().add(0, 0.02, 0),
                        at.subtract(0, half * 0.7, 0), half * 1.05f, half * 0.55f,
                        9, SLATE_DARK, SLATE, 0.7f * k * fade, 0.85f * k * fade);
            }
            double turn = t * spinRate;
            Vec3 hu = rotate(new Vec3(1, 0, 0), spinAxis, turn).scale(half * 1.15 * k);
            Vec3 hv = rotate(new Vec3(0, 1, 0), spinAxis, turn).scale(half * 0.80 * k);
            Vec3 hw = rotate(new Vec3(0, 0, 1), spinAxis, turn).scale(half * 1.00 * k);
            lump(fog, cam, at, hu, hv, hw, stoneSeed, SLATE, SLATE_DARK, 0.97f * fade);

            if (thrown && trail.size() >= 2) { // dust trail behind the thrown stone
                Vec3[] pts = new Vec3[trail.size()];
                // The trail is reversed to oldest first for the ribbon, and its newest point is
                // replaced by the interpolated stone so the ribbon meets the stone between ticks.
                for (int i = 0; i < pts.length; i++) pts[i] = trail.get(pts.length - 1 - i);
                pts[pts.length - 1] = at;
                FxGeometry.ribbon(fog, cam, left, up, pts, half * 1.9f, 0.08f,
                        DUST, DUST_PALE, 0.5f * fade, 0.1f * fade);
            }
        }

        renderPieces(fog, cam, t);
    }

    private void renderPieces(VertexConsumer fog, Vec3 cam, float t) {
        if (pieces.isEmpty()) return;
        float partial = clamp01(t - age);
        float a = 0.95f * fade;
        for (Piece p : pieces) {
            Vec3 at = p.prev.lerp(p.pos, partial);
            if (p.chunk) { // faceted — never a round boulder
                Vec3 hu = p.axis.scale(p.len * 0.5);
                Vec3 hv = p.roll.scale(p.wide * 0.9);
                Vec3 hw = p.axis.cross(p.roll).normalize().scale(p.wide * 0.8);
                lump(fog, cam, at, hu, hv, hw, p.seed, SLATE, SLATE_DARK, a);
            } else {
                Vec3 half = p.axis.scale(p.len * 0.5);
                FxGeometry.shard(fog, cam, at.subtract(half), at.add(half), (float) p.wide,
                        p.roll, SLATE_DARK, SLATE, a);
            }
        }
    }

    /**
     * Rodrigues' rotation expects a unit axis. spinAxis is normalized in the constructor.
     */
    private static Vec3 rotate(Vec3 v, Vec3 axis, double ang) { // Rodrigues
        double c = Math.cos(ang), s = Math.sin(ang);
        return v.scale(c).add(axis.cross(v).scale(s))
                .add(axis.scale(axis.dot(v) * (1 - c)));
    }

    /** An angular boulder/chunk: an 8-corner box jittered per corner and
     *  shaded per face (solid facets, crisp shading). */
    private static void lump(VertexConsumer fog, Vec3 cam, Vec3 center, Vec3 hu, Vec3 hv,
                             Vec3 hw, long seed, int color, int dark, float alpha) {
        // Seeding Random per call gives the same corner jitter every frame, so a piece keeps its
        // shape while it tumbles.
        Random r = new Random(seed);
        Vec3[] p = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i choose the sign along hu, hv and hw. Each corner is scaled by a
            // random factor between 0.66 and 1.34.
            double su = ((i & 1) == 0 ? -1 : 1) * (1.0 + (r.nextDouble() - 0.5) * 0.68);
            double sv = ((i & 2) == 0 ? -1 : 1) * (1.0 + (r.nextDouble() - 0.5) * 0.68);
            double sw = ((i & 4) == 0 ? -1 : 1) * (1.0 + (r.nextDouble() - 0.5) * 0.68);
            p[i] = center.add(hu.scale(su)).add(hv.scale(sv)).add(hw.scale(sw));
        }
        final int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 2, 6, 4},
                {1, 5, 7, 3}, {2, 3, 7, 6}, {0, 4, 5, 1}};
        // Each face gets a fixed shade, so a rotating lump keeps hard-edged facets instead of
        // smooth lighting.
        final float[] shade = {0.55f, 0.30f, 0.80f, 0.45f, 1.00f, 0.18f};
        for (int f = 0; f < 6; f++) {
            int c = FxGeometry.lerpColor(dark, color, shade[f]);
            Vec3 a = p[faces[f][0]], b = p[faces[f][1]];
            Vec3 d = p[faces[f][2]], e = p[faces[f][3]];
            FxGeometry.quadFace(fog, cam, a.x, a.y, a.z, b.x, b.y, b.z,
                    d.x, d.y, d.z, e.x, e.y, e.z, c, alpha);
        }
    }
}
