package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A stone juggled at the user's feet, set alight by repeated taps, kicked
 * along the aim line trailing a flame lance, and detonated at the target.
 * The shell breaks into shards that fall to the ground, and a hearth of
 * flames burns at the impact point before guttering out.
 *
 * Ticks per phase (S = duration/NOMINAL):
 *   1..{kick}          by the feet: hopping stone, tapped every HOP_PERIOD
 *                      ticks; it catches fire from {ignite}
 *   {kick}             kick — launch from the foot stand, sounds, trauma,
 *                      a spray of sparks
 *   ({kick}..{burst})  flight — the stone travels to the impact point with
 *                      a flame lance streaming behind it
 *   {burst}            detonation — blast shapes at the impact, shards
 *                      thrown out on a parabolic fall
 *   {kindle}..{end}    hearth — flames at the impact point and on the first
 *                      landed shards, fading out from {gutter}
 */
final class PyroBallFx extends AbstractMoveFx {

    private static final int WHITE_CORE = 0xFFFFF6E0;   // cream core tint
    private static final int GOLD = 0xFFFFC44A;
    private static final int ORANGE = 0xFFFF7A18;
    private static final int RED = 0xFFD22A08;
    private static final int EMBER = 0xFF7A1204;
    private static final int STONE = 0xFF6E6862;
    private static final int STONE_DARK = 0xFF262220;
    private static final int GRIT = 0xFFB4A894;
    private static final int SMOKE = 0xFF2A231C;

    private static final int NOMINAL = 54;
    private static final int JUGGLE_START = 1;          // hops begin
    private static final int HOP_PERIOD = 4;            // ticks per juggle hop
    private static final int IGNITE_TICK = 9;           // the first flame
    private static final int IGNITE_RAMP = 5;           // sprout → full, ticks
    private static final int KICK_TICK = 14;            // the launch off the feet
    private static final int SCUFF_TICKS = 5;           // boot-drag arc fade
    private static final int BURST_TICK = 20;
    private static final int BLAST_TICKS = 8;
    private static final int FIRE_KINDLE = 26;          // hearth flames begin
    private static final int GUTTER_START = 46;
    private static final int MOVE_END = 54;

    private static final int SHELL_RINGS = 3;           // flame-shell geometry
    private static final int SHELL_SIDES = 10;
    private static final int CORONA_LICKS = 4;
    private static final int TRAIL_POINTS = 7;          // flame-lance samples
    private static final int CHIPS = 9;                 // shell shard count
    private static final float CHIP_GRAVITY = 0.038F;   // fast fall

    private static final int FIRE_CLUMPS = 4;
    private static final int SCUFF_HOLD = 3;
    private static final int BURST_LICKS = 4;
    private static final int SHELL_PEELS = 5;
    private static final int LIT_CHIPS = 3;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final float POLE = 1.5708F;   // shell bands

    /** A burning shell shard: parabolic flight, then a lit cinder on the
     *  floor. */
    private static final class Chip {
        Vec3 pos, prev, vel;
        double yaw;           // tumble angle
        double spin;
        float size;
        long seed;
        boolean resting;
    }

    private final Deque<Vec3> trail = new ArrayDeque<>();   // flight lance trail
    private final List<Chip> chips = new ArrayList<>();
    private final Vec3 aimFlat;
    private final double groundY;
    private final double bodyW, bodyH;
    private final double userH;
    private final long stoneSeed;

    private Vec3 footSpot;          // player's feet, aim-directed
    private Vec3 launchFrom;        // launch point at the kick
    private Vec3 fireSpot;          // impact / hearth center (ground-level)
    private final double[] clumpX = new double[FIRE_CLUMPS];
    private final double[] clumpZ = new double[FIRE_CLUMPS];
    private final float[] clumpTall = new float[FIRE_CLUMPS];
    private final float[] clumpFlick = new float[FIRE_CLUMPS];

    private final int igniteTick, kickTick, burstTick, kindleTick;
    private final int gutterTick, endTick;

    private float blast;
    private boolean kicked;
    private boolean burst;
    private int lastTap = -99, taps;    // most recent tap tick and tap count

    PyroBallFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        groundY = targetBox.minY;
        Vec3 aim = new Vec3(targetCenter.x - source.x, 0, targetCenter.z - source.z);
        // A target straight above or below the source has no horizontal aim. In that case the aim
        // falls back to +X so normalize() is never called on a zero vector.
        aimFlat = aim.lengthSqr() > 1.0E-6 ? aim.normalize() : new Vec3(1, 0, 0);
        bodyW = Math.max(1.0, targetBox.getSize());
        bodyH = Math.max(1.0, targetBox.getYsize());
        // The user height is taken from the source's height above the target's floor and clamped
        // to 1.2..3.0. This keeps the hop, launch height and kick arc sane when the source is
        // level with the floor or far above it.
        userH = Math.min(3.0, Math.max(1.2, Math.abs(source.y - groundY)));
        stoneSeed = rnd.nextLong();

        // Each phase tick is forced at least a few ticks after the one before, so a very short
        // duration still keeps ignite < kick < burst < kindle in order. With duration 54 the beats
        // match the nominal ticks exactly; with 27 they halve (kick 7, burst 10, kindle 13).
        igniteTick = Math.max(JUGGLE_START + 2, beat(IGNITE_TICK));
        kickTick = Math.max(igniteTick + 3, beat(KICK_TICK));
        burstTick = Math.max(kickTick + 4, beat(BURST_TICK));
        kindleTick = Math.max(burstTick + 4, beat(FIRE_KINDLE));
        // The end is clamped to the cast's duration, so the hearth can never run past it. With a
        // short duration this clamp can also pull the end below kindle + 8.
        endTick = Math.min(duration, Math.max(kindleTick + 8, beat(MOVE_END)));
        // The gutter lies at least 4 ticks after kindle and, where possible, 4 ticks before the
        // end, so hearth() always has a fade-out span of at least one tick.
        gutterTick = Math.max(kindleTick + 4, Math.min(beat(GUTTER_START), endTick - 4));

        footSpot = footAt();
        fireSpot = ground();

        // The fixed seed gives every cast the same hearth clump layout. The per-cast rnd only
        // varies particles and shards.
        Random rGeo = new Random(541203L);
        for (int i = 0; i < FIRE_CLUMPS; i++) {
            // Each clump sits in its own quarter turn, with up to 0.9 rad of jitter. That keeps
            // the four clumps spread around the hearth instead of bunched together.
            double a = (Math.PI / 2) * i + rGeo.nextDouble() * 0.9;
            double r = bodyW * (0.08 + rGeo.nextDouble() * 0.22);
            clumpX[i] = Math.cos(a) * r;
            clumpZ[i] = Math.sin(a) * r;
            clumpTall[i] = 0.2f + rGeo.nextFloat() * 0.15f;
            clumpFlick[i] = rGeo.nextFloat() * 6.2f;
        }
    }

    /** Scale a NOMINAL-timeline tick onto this cast's actual duration. */
    private int beat(int nominalTick) { return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL)); }

    /** Where the stone gathers — dead center just ahead of the boots, so the
     *  juggle reads as playing with it between your feet. */
    private Vec3 footAt() {
        return new Vec3(source.x, groundY, source.z).add(aimFlat.scale(bodyW * 0.45));
    }

    // ── grammar ────────────────────────────────────────────────────────

    /** 0→1 flame take-hold fraction over the ignition window. */
    private float burn(float tf) {
        if (tf < igniteTick) return 0f;
        return Math.min(1f, (tf - igniteTick) / (float) IGNITE_RAMP);
    }

    /** Flame ball radius — it swells as the stone catches. */
    private float ballRadius(float tf) {
        return (float) Math.max(0.34, bodyW * 0.16) * (1f + 0.75f * burn(tf));
    }

    /** Radius of the stone itself inside the flame. */
    private float stoneRadius(float tf) {
        return ballRadius(tf) * 0.46f;
    }

    /** Hop height while juggling, relative to the user's height. */
    private double hopHeight() {
        return userH * 0.42;
    }

    /** World position of the stone. Juggle phase: a stationary hop at the
     *  boot stand. Flight phase: interpolated up the aim line to the target. */
    private Vec3 pebbleAt(float tf) {
        // launchFrom is set only at the kick, so any call before it, including render frames with
        // tf just past kickTick, stays on the juggle path.
        if (tf <= kickTick || launchFrom == null) {
            double h = Math.max(0.0, tf - JUGGLE_START);
            // The phase runs 0..1 once per hop. sin(phase·π) gives a hop that peaks mid-period and
            // touches down on each tap tick; the full-period sine drift sways the stone fore and
            // aft once per hop.
            double phase = (h % HOP_PERIOD) / HOP_PERIOD;
            double hop = Math.sin(phase * Math.PI) * hopHeight();
            double drift = Math.sin(phase * Math.PI * 2) * 0.18;
            // The stone is lifted by more than its flame radius, so the swollen ball clears the
            // floor at the bottom of each hop.
            return footSpot.add(aimFlat.scale(drift)).add(0, hop + ballRadius(tf) * 1.15 + 0.06, 0);
        }
        // k reaches 1 exactly at burstTick and is clamped there, so later frames hold the stone at
        // the impact point. burstTick - kickTick is at least 4, so the division is never by zero.
        float k = Math.min(1f, (tf - kickTick) / (float) (burstTick - kickTick));
        return launchFrom.lerp(impactPoint, k);
    }

    private Vec3 go() {
        // The flight direction runs from the launch point to the impact point. Before the kick, or
        // if the two coincide, it falls back to the flat aim.
        Vec3 d = launchFrom == null ? aimFlat : impactPoint.subtract(launchFrom);
        return d.lengthSqr() < 1.0E-6 ? aimFlat : d.normalize();
    }

    private static float yawOf(Vec3 d) {
        // The yaw sign follows the X-negated atan2 used by the arc helpers. Changing it would
        // mirror the scuff arcs relative to the aim.
        return (float) Math.atan2(-d.x, d.z);
    }

    /** Lowest latitude for a sphere band of this radius at this spot, raised
     *  from the south pole so the band never dips below the floor. */
    private float floorLat(Vec3 at, float radius) {
        // A vanishing radius, or a center a full radius or more above the floor, keeps the band
        // closed at the south pole.
        if (radius <= 1.0E-4f) return -POLE;
        double above = at.y - groundY;
        double frac = above / radius;
        if (frac >= 1.0) return -POLE;   // well clear of the floor
        // The band's lowest latitude is -asin(height/radius), so the band stops at the floor
        // plane. For example, a center 0.5r above the floor gives -asin(0.5) ≈ -0.52 rad. A center
        // at or below the floor clamps to latitude 0, which draws only the upper hemisphere.
        return (float) -Math.asin(Math.max(0.0, Math.min(1.0, frac)));
    }

    /** A unit vector perpendicular to the given axis. */
    private static Vec3 perp(Vec3 axis) {
        // The reference axis is switched for near-vertical axes so the cross product never
        // collapses to zero.
        Vec3 ref = Math.abs(axis.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 p = axis.cross(ref);
        return p.lengthSqr() < 1.0E-9 ? new Vec3(1, 0, 0) : p.normalize();
    }

    /** Hearth strength: ramps in after the kindle tick, fades out from the
     *  gutter tick to the end. */
    private float hearth(float tf) {
        if (tf < kindleTick) return 0f;
        // The hearth ramps in over a fixed 4 ticks. This is why the constructor keeps the gutter
        // at least 4 ticks after kindle.
        float in = Math.min(1f, (tf - kindleTick) / 4f);
        // The fade-out starts only once endTick - tf drops below the gutter span. Before that the
        // clamp holds out at 1.
        float out = Math.min(1f, Math.max(0f, (endTick - tf) / Math.max(1, endTick - gutterTick)));
        return in * out;
    }

    // ── step ───────────────────────────────────────────────────────────

    @Override
    protected void onTick() {
        // Blast strength decays every tick: 1 at the burst, about 0.42 five ticks later.
        blast *= 0.84f;

        if (age == 1) {
            sound(footSpot, SoundEvents.GRAVEL_BREAK, 0.8f, 1.45f);
            sound(footSpot, SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f, 1.7f);
        }

        // ─ juggle + flame-ignition (by the boots) ──────────────────────
        if (age <= kickTick) {
            // The foot stand is recomputed each juggle tick because footAt() reads source, so the
            // stone follows if source moves. It freezes from the kick onward.
            footSpot = footAt();
            gatherSelf(0.45f + 0.45f * burn(age));

            // A tap at the start of every hop, every HOP_PERIOD ticks.
            boolean tap = (age - JUGGLE_START) % HOP_PERIOD == 0 && age >= JUGGLE_START;
            if (tap) {
                lastTap = age;
                taps++;
                Vec3 at = footSpot.add(0, 0.12, 0);
                sound(at, SoundEvents.GRAVEL_BREAK, 0.55f, 1.6f + rnd.nextFloat() * 0.3f);
                sound(at, SoundEvents.GRINDSTONE_USE, 0.45f + 0.25f * burn(age), 1.5f);
                // The tap sheds a little skirl of grit + ember.
                for (int i = 0; i < 6; i++) {
                    Vec3 tg = aimFlat.scale(0.6).add(jitter(0.8)).normalize();
                    mote(at, tg.scale(0.08 + rnd.nextDouble() * 0.1)
                            .add(0, 0.05, 0), 8 + rnd.nextInt(6), 0.05f,
                            burn(age) > 0 ? GOLD : GRIT, ORANGE, 0.008f, 0.94f);
                }
            }

            if (age == igniteTick) {
                sound(footSpot, SoundEvents.FIRECHARGE_USE, 0.95f, 1.35f);
                sound(footSpot, SoundEvents.LAVA_POP, 0.8f, 1.3f);
                sound(footSpot, SoundEvents.BLAZE_SHOOT, 0.7f, 1.4f);
            }

            // A steady wisp off the stone once it takes.
            if (age > igniteTick && age % 2 == 0) {
                Vec3 at = pebbleAt(age);
                mote(at.add(jitter(ballRadius(age) * 0.8)),
                        new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0).add(jitter(0.03)),
                        10 + rnd.nextInt(6), 0.06f,
                        rnd.nextBoolean() ? GOLD : ORANGE, RED, -0.003f, 0.95f);
            }
        }

        // ─ kick: off the feet, on the line ─────────────────────────────
        if (age == kickTick && !kicked) {
            kicked = true;
            // The launch point is captured once. Flight interpolation and go() rely on it staying
            // fixed after the kick.
            launchFrom = footSpot.add(0, userH * 0.45, 0);
            thrustSelf(0f);
            stompSelf(0f);
            sound(launchFrom, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1f, 0.95f);
            sound(launchFrom, SoundEvents.BREEZE_SHOOT, 0.9f, 1.45f);
            sound(launchFrom, SoundEvents.FIRECHARGE_USE, 0.95f, 1.1f);
            sound(launchFrom, SoundEvents.FIRE_AMBIENT, 0.7f, 1.6f);
            traumaNear(0.16f, 24.0);
            // A burst of sparks at the launch point.
            for (int i = 0; i < 18; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(launchFrom.add(out.scale(ballRadius(age))),
                        out.scale(0.12 + rnd.nextDouble() * 0.14).add(go().scale(0.16)),
                        12 + rnd.nextInt(8), 0.07f, rnd.nextBoolean() ? WHITE_CORE : GOLD, ORANGE, 0.01f, 0.95f);
            }
        }

        // ─ flight: the stone floats out on the line, a long flame lance
        // streaming behind it ────────────────────────────────────────────
        if (kicked && age > kickTick && age < burstTick) {
            Vec3 at = pebbleAt(age);
            trail.addFirst(at);
            while (trail.size() > TRAIL_POINTS) trail.removeLast();
            braceSelf(0.6f);

            sound(at, SoundEvents.LAVA_POP, 0.55f, 1.5f + rnd.nextFloat() * 0.3f);

            // The licking heel of the lance behind the core.
            Vec3 back = go().scale(-1);
            for (int i = 0; i < 3; i++) {
                mote(at.add(jitter(ballRadius(age) * 0.6)),
                        back.scale(0.1 + rnd.nextDouble() * 0.1).add(jitter(0.04)),
                        9 + rnd.nextInt(6), 0.07f, rnd.nextBoolean() ? GOLD : ORANGE, RED, 0.004f, 0.96f);
            }
            // Smoke wisp trailing.
            puff(at.add(back.scale(ballRadius(age) * 1.2)),
                    back.scale(0.05).add(0, 0.03, 0), 20 + rnd.nextInt(10),
                    0.26f, 0.04f, SMOKE, 0.22f);
        }

        // ─ detonation: the stone bursts at the impact point ────────────
        if (age == burstTick && !burst) {
            burst = true;
            blast = 1f;
            // The trail is emptied at the burst because the lance is drawn only before it.
            trail.clear();
            // The hearth is pinned under the impact point at floor height. Before the burst,
            // fireSpot is whatever ground() returned in the constructor.
            fireSpot = new Vec3(impactPoint.x, groundY, impactPoint.z);
            strikeTarget(1.5f, React.SCORCH);
            traumaNear(0.8f, 34.0);

            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1f, 1.15f);
            sound(impactPoint, SoundEvents.FIRECHARGE_USE, 1f, 0.9f);
            sound(impactPoint, SoundEvents.STONE_BREAK, 0.95f, 0.85f);
            sound(impactPoint, SoundEvents.LAVA_EXTINGUISH, 0.7f, 1.2f);

            shatter();

            for (int i = 0; i < 34; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(impactPoint, out.scale(0.24 + rnd.nextDouble() * 0.34).add(0, 0.12, 0),
                        14 + rnd.nextInt(12), 0.09f,
                        rnd.nextInt(3) == 0 ? WHITE_CORE : ORANGE, RED, 0.026f, 0.95f);
            }
            for (int i = 0; i < 9; i++) {
                puff(impactPoint.add(jitter(0.5)), new Vec3(0, 0.09, 0).add(jitter(0.05)),
                        28 + rnd.nextInt(14), 0.42f, 0.06f, SMOKE, 0.34f);
            }
        }

        // Shards are advanced every tick, including before the burst, when the list is still
        // empty.
        advanceChips();

        // ─ hearth: the blast cools to a standing flame at the impact ────
        if (burst && age > burstTick && age < endTick) {
            // Embers dripping off the target.
            if (age % 3 == 0) {
                mote(onTargetBody(), new Vec3(0, -0.05 - rnd.nextDouble() * 0.04, 0)
                        .add(jitter(0.03)), 16 + rnd.nextInt(10), 0.055f, ORANGE, EMBER, 0.006f, 0.96f);
            }
            // Smoke lifting off a random shard.
            if (age % 5 == 0 && !chips.isEmpty()) {
                Chip c = chips.get(rnd.nextInt(chips.size()));
                puff(c.pos.add(0, 0.2, 0), new Vec3(0, 0.05, 0).add(jitter(0.03)),
                        26 + rnd.nextInt(12), 0.3f, 0.04f, SMOKE, 0.24f);
            }
            // Hearth voice: kindle, crackle, and steady pops.
            if (age == kindleTick) sound(fireSpot, SoundEvents.CAMPFIRE_CRACKLE, 0.75f, 0.9f);
            if (age % 4 == 0) {
                sound(fireSpot, SoundEvents.LAVA_POP, 0.5f, 1f + rnd.nextFloat() * 0.4f);
            }
            if (age % 9 == 0) {
                sound(fireSpot, SoundEvents.TUFF_BREAK, 0.4f, 0.9f + rnd.nextFloat() * 0.5f);
            }
            // A slow rise of sparks over the standing flames.
            if (age > kindleTick && age % 4 == 0) {
                Vec3 at = fireSpot.add(jitter(bodyW * 0.3)).add(0, 0.1, 0);
                mote(at, new Vec3(0, 0.07 + rnd.nextDouble() * 0.05, 0).add(jitter(0.02)),
                        18 + rnd.nextInt(10), 0.055f, GOLD, RED, -0.003f, 0.96f);
            }
        }

        // The extinguish cue is timed to play just before the end of the hearth.
        if (age == endTick - 2) {
            sound(fireSpot, SoundEvents.FIRE_EXTINGUISH, 0.85f, 0.95f);
        }
    }

    /** Hurl the shell shards outward, biased along the flight direction and
     *  tossed upward, to fall on a fast parabolic arc. */
    private void shatter() {
        float r = ballRadius(burstTick);
        for (int i = 0; i < CHIPS; i++) {
            Chip c = new Chip();
            // Forward-biased heaving: a wide fan across the target's face.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize()
                    .add(go().scale(0.5)).normalize();
            // Shards start half a radius out from the impact along their throw direction. This
            // keeps them from spawning at one shared point.
            c.pos = impactPoint.add(out.scale(r * 0.5));
            c.prev = c.pos;
            // Every shard gets an upward kick of 0.16..0.34, so each one rises before gravity
            // turns it back down.
            c.vel = out.scale(0.24 + rnd.nextDouble() * 0.30).add(0, 0.16 + rnd.nextDouble() * 0.18, 0);
            c.size = r * (0.16f + rnd.nextFloat() * 0.16f);
            c.seed = rnd.nextLong();
            c.yaw = rnd.nextDouble() * Math.PI * 2;
            c.spin = (rnd.nextDouble() - 0.5) * 0.5;
            chips.add(c);
        }
    }

    private void advanceChips() {
        for (Chip c : chips) {
            if (c.resting) continue;
            c.prev = c.pos;
            // Gravity is applied before the 0.972 drag. A shard thrown at 0.25 up peaks after
            // about 6 ticks.
            c.vel = c.vel.subtract(0, CHIP_GRAVITY, 0).scale(0.972);
            c.pos = c.pos.add(c.vel);
            c.yaw += c.spin;
            // Landing is checked against the shard's size, so the shard rests on the floor instead
            // of sinking into it. Resting shards are skipped from then on and never move again.
            if (c.pos.y <= groundY + c.size) {
                // Landed: settle on the ground and stop tumbling.
                c.pos = new Vec3(c.pos.x, groundY + c.size, c.pos.z);
                c.resting = true;
                c.spin = 0;
                sound(c.pos, SoundEvents.STONE_FALL, 0.4f, 1.2f + rnd.nextFloat() * 0.5f);
                puff(c.pos.add(0, 0.15, 0), new Vec3(0, 0.04, 0).add(jitter(0.02)),
                        20 + rnd.nextInt(10), 0.22f, 0.03f, SMOKE, 0.22f);
            }
        }
    }

    // ── render ─────────────────────────────────────────────────────────

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float tf) {
        if (!burst) {
            renderHeat(buffer, cam, camLeft, camUp, tf);
            renderBall(buffer, cam, camLeft, camUp, tf);
            renderLance(buffer, cam, camLeft, camUp, tf);
        }
        renderFriction(buffer, cam, camLeft, camUp, tf);
        renderScuff(buffer, cam, camLeft, camUp, tf);
        renderBlast(buffer, cam, camLeft, camUp, tf);
        renderHearth(buffer, cam, camLeft, camUp, tf);
    }

    /** The burning ball: layered flame shells around the stone and tongues
     *  licking off every side. */
    private void renderBall(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float tf) {
        float lit = burn(tf);
        Vec3 at = pebbleAt(tf);
        float r = ballRadius(tf);
        // The position and radius are computed before this early return. Nothing is drawn until
        // the flame is more than 2% lit.
        if (lit <= 0.02f) return;

        // Outer flame roll — a ring of radiance.
        FxGeometry.sphereBand(buffer, cam, at, UP, r * 1.35f, floorLat(at, r * 1.35f), POLE, SHELL_RINGS, SHELL_SIDES,
                EMBER, RED, 0.2f * lit * fade, 0.26f * lit * fade);
        // The molten stone body.
        FxGeometry.sphereBand(buffer, cam, at, UP, r, floorLat(at, r), POLE, SHELL_RINGS, SHELL_SIDES,
                ORANGE, GOLD, 0.6f * lit * fade, 0.72f * lit * fade);
        // Hot white-gold heart.
        FxGeometry.sphereBand(buffer, cam, at, UP, r * 0.58f, -POLE, POLE, 2, 8,
                GOLD, WHITE_CORE, 0.85f * lit * fade, 0.9f * lit * fade);

        // Tongues boiling from the surface in loose angles.
        for (int i = 0; i < CORONA_LICKS; i++) {
            double a = i * (Math.PI / 2) + tf * 0.3;
            double tilt = Math.sin(i * 2.1 + tf * 0.2) * 0.5;
            Vec3 out = new Vec3(Math.cos(a), tilt, Math.sin(a)).normalize();
            Vec3 on = at.add(out.scale(r * 0.9));
            float want = r * (1.1f + 0.5f * (float) Math.abs(Math.sin(tf * 0.4 + i)));
            // Shorten tongues near the floor so they don't poke into it.
            float room = (float) Math.max(0.25, on.y - groundY - 0.15);
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, on.x, on.y, on.z, out,
                    Math.min(want, room), r * 0.24f, RED, WHITE_CORE, 0.85f * lit * fade, (float) (tf * 0.8 + i * 1.6));
        }
    }

    /** The grit skids on the ground the instant the stone is tapped — a short
     *  crescent scuff and a little glowing dust flip, keyed off the most
     *  recent tap, brightening as the flame takes. */
    private void renderFriction(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float tf) {
        // lastTap starts at -99, which means no tap has happened yet. The scuff shows for
        // SCUFF_HOLD ticks after each tap.
        if (lastTap < 0 || burst) return;
        float k = (tf - lastTap) / (float) SCUFF_HOLD;
        if (k < 0 || k > 1) return;
        float a = (1f - k) * fade;
        float yaw = yawOf(aimFlat);
        int hot = FxGeometry.lerpColor(GRIT, GOLD, burn(tf));

        // Crescent scuff in front of the boots.
        FxGeometry.arc(buffer, cam, footSpot.x, groundY + 0.06, footSpot.z, yaw,
                -0.9f + 1.1f * k, 0.5f + 1.1f * k, (float) (bodyW * 0.5), 0.08f, hot, 0.6f * a, 10);
        FxGeometry.arc(buffer, cam, footSpot.x, groundY + 0.1, footSpot.z, yaw,
                -0.9f + 1.1f * k, 0.5f + 1.1f * k, (float) (bodyW * 0.5), 0.04f, WHITE_CORE, 0.5f * a, 10);

        // A couple of glowing flips kicked up just ahead of the boots.
        Vec3 side = new Vec3(-aimFlat.z, 0, aimFlat.x);
        for (int i = 0; i < 2; i++) {
            Vec3 base = footSpot.add(0, 0.1, 0).add(side.scale((i == 0 ? 1 : -1) * bodyW * 0.1));
            Vec3 out = aimFlat.scale(0.8).add(side.scale((i == 0 ? 1 : -1) * 0.5)).add(0, 0.35, 0).normalize();
            FxGeometry.shard(buffer, cam, base, base.add(out.scale(0.35 * (0.6 + k))),
                    (float) (bodyW * 0.03), hot, WHITE_CORE, 0.8f * a);
        }
    }

    /** Glowing seams across the stone while it gathers, hotter with each
     *  tap. */
    private void renderHeat(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float tf) {
        // The seams show only from the first tap to the kick. Heat reaches full strength on the
        // third tap.
        if (tf > kickTick || taps <= 0) return;
        float heat = Math.min(1f, taps / 3f);
        Vec3 at = pebbleAt(tf);
        float r = stoneRadius(tf);
        Vec3 side = new Vec3(-aimFlat.z, 0, aimFlat.x);
        int hot = FxGeometry.lerpColor(EMBER, GOLD, heat);
        for (int i = 0; i < 2; i++) {
            double lift = (i == 0 ? 0.35 : -0.3) * r;
            Vec3 a = at.add(side.scale(-r * 0.95)).add(0, lift, 0);
            Vec3 b = at.add(side.scale(r * 0.95)).add(0, lift + r * 0.18, 0);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, r * 0.12f, hot, (0.45f + 0.45f * heat) * fade);
        }
    }

    /** The flame lance streaming behind the stone in flight: an outer ribbon,
     *  a core ribbon, and flame tongues licking off the heel. */
    private void renderLance(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float tf) {
        // Fewer than three samples are too few to build a ribbon.
        if (trail.size() < 3) return;
        Vec3[] pts = trail.toArray(new Vec3[0]);
        float r = ballRadius(tf);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, r * 0.8f, 0.02f,
                GOLD, RED, 0.45f * fade, 0f);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, r * 0.32f, 0.01f,
                WHITE_CORE, ORANGE, 0.75f * fade, 0f);
        // Two heel tongues licking back off the stone.
        Vec3 back = go().scale(-1);
        Vec3 at = pebbleAt(tf);
        Vec3 side = perp(back);
        for (int i = 0; i < 2; i++) {
            Vec3 off = side.scale((i == 0 ? 1 : -1) * r * 0.35);
            Vec3 from = at.add(off).add(back.scale(r * 0.5));
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, from.x, from.y, from.z,
                    back.add(off.scale(0.2)).normalize(), r * 3f, r * 0.3f, RED, GOLD, 0.7f * fade, (float) (tf * 0.9 + i * 2.4));
        }
    }

    /** The kick — a quick swing arc at the foot stand and a widening ring at
     *  the launch point. */
    private void renderScuff(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float tf) {
        // The launchFrom check keeps render frames from reaching the kick arcs before the launch
        // point exists.
        if (!kicked || launchFrom == null) return;
        float k = (tf - kickTick) / (float) SCUFF_TICKS;
        if (k < 0 || k > 1) return;
        float a = (1f - k) * fade;
        float yaw = yawOf(aimFlat);
        Vec3 pivot = new Vec3(footSpot.x, groundY + userH * 0.3, footSpot.z);
        FxGeometry.arc(buffer, cam, pivot.x, pivot.y, pivot.z, yaw,
                -1.25f + 1.4f * k, 0.35f + 1.4f * k, (float) (userH * 0.55), (float) (userH * 0.3),
                GOLD, 0.55f * a, 12);
        // A thinner, brighter edge on the swing.
        FxGeometry.arc(buffer, cam, pivot.x, pivot.y + 0.05, pivot.z, yaw,
                -1.25f + 1.4f * k, 0.35f + 1.4f * k, (float) (userH * 0.55), (float) (userH * 0.1),
                WHITE_CORE, 0.65f * a, 12);
        // A ring widening around the launch point.
        MoveFxDraw.camArc(buffer, cam, camLeft, camUp, launchFrom,
                (float) (userH * (0.2 + k * 0.55)), 0.1f, GOLD, 0.55f * a, 20, 0.06, Math.PI - 0.06);
    }

    /** The shatter — a white-hot blooming sphere with a forward streak, a jet
     *  of flame tongues curling over the target's face, and a shower of
     *  peeling tongues off the burst side. */
    private void renderBlast(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float tf) {
        if (!burst) return;
        // The blast shapes last BLAST_TICKS after the burst. k runs 0..1 while they grow and fade.
        float k = (tf - burstTick) / (float) BLAST_TICKS;
        if (k < 0 || k > 1) return;
        float a = (1f - k) * fade;
        float r = (float) (bodyW * 0.55) * (0.45f + 0.75f * k);

        // Bright seam ring at the pop.
        FxGeometry.sphereBand(buffer, cam, impactPoint, UP, r * 0.52f, floorLat(impactPoint, r * 0.52f), POLE, 2, SHELL_SIDES,
                GOLD, WHITE_CORE, 0.75f * a, 0.9f * a);

        // Forward streak — the shell punching clean through the throw line.
        Vec3 go = go();
        Vec3 from = impactPoint.subtract(go.scale(bodyW * 0.2));
        Vec3 to = impactPoint.add(go.scale(bodyW * (0.5 + 1.1 * k)));
        FxGeometry.cylinder(buffer, cam, from, to, (float) (bodyW * 0.12), (float) (bodyW * 0.75 * (0.5 + 0.5 * k)),
                12, WHITE_CORE, ORANGE, 0.85f * a, 0.25f * a);

        // Jet of flame tongues over the target's face.
        for (int i = 0; i < BURST_LICKS; i++) {
            double ang = i * (Math.PI / 2) + tf * 0.18;
            Vec3 out = aroundAim(ang);
            Vec3 on = impactPoint.add(out.scale(bodyW * 0.3)).add(go.scale(bodyW * 0.25));
            Vec3 rake = go.scale(1.4).add(out.scale(0.55)).normalize();
            float want = (float) (bodyW * (0.9 + 0.7 * k));
            // The tongue is cut back near the floor to at most half its wanted length plus its
            // height above the ground.
            float room = (float) Math.max(0.3, on.y - groundY - 0.1);
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, on.x, on.y, on.z, rake,
                    Math.min(want, want * 0.5f + room), (float) (bodyW * 0.16), RED, WHITE_CORE, 0.8f * a, (float) (tf * 0.9 + i * 1.9));
        }

        // Fulminate peels.
        peels(buffer, cam, k, a);

        // The star.
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                0.26f * blast, 0.08f * blast, 5, GOLD, WHITE_CORE, 0.28f * a, tf * 0.35f);
    }

    /** Small shell caps flying off the burst, shrinking as they spread. */
    private void peels(VertexConsumer buffer, Vec3 cam, float k, float a) {
        Vec3 go = go();
        float r = (float) (bodyW * 0.3);
        for (int i = 0; i < SHELL_PEELS; i++) {
            // The peels are spread evenly around the aim axis and pushed forward along the flight
            // direction.
            Vec3 out = go.scale(0.85).add(aroundAim((Math.PI * 2 / SHELL_PEELS) * i + 0.4).scale(0.95)).normalize();
            Vec3 at = impactPoint.add(out.scale(bodyW * (0.25 + 1.3 * k)));
            float cap = r * (1f - 0.45f * k);
            FxGeometry.sphereBand(buffer, cam, at, out, cap, 0.55f, POLE, 1, 8,
                    RED, GOLD, 0.7f * a, 0.3f * a);
        }
    }

    /** The standing hearth: four licking groups plus a small flame on each of
     *  the first few landed shards. */
    private void renderHearth(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float tf) {
        float h = hearth(tf);
        if (h <= 0.02f) return;
        float a = h * fade;
        for (int i = 0; i < FIRE_CLUMPS; i++) {
            Vec3 on = new Vec3(fireSpot.x + clumpX[i], groundY + 0.04, fireSpot.z + clumpZ[i]);
            FxGeometry.flameLick(buffer, cam, camLeft, camUp, on.x, on.y, on.z,
                    (float) (bodyH * (clumpTall[i] + 0.06 * Math.sin(tf * 0.3 + i))) * h,
                    (float) (bodyW * 0.14), (float) (clumpX[i] * 0.35), (float) (clumpZ[i] * 0.35),
                    EMBER, RED, GOLD, 0.9f * a, clumpFlick[i] + tf * 0.55f, 5);
        }
        int lit = 0;
        for (Chip c : chips) {
            // Only the first LIT_CHIPS landed shards, in list order, carry a flame.
            if (!c.resting || lit >= LIT_CHIPS) continue;
            lit++;
            FxGeometry.flameLick(buffer, cam, camLeft, camUp, c.pos.x, c.pos.y + c.size, c.pos.z,
                    c.size * 4.5f * h, c.size * 1.1f, 0, 0, EMBER, RED, GOLD, 0.7f * a,
                    tf * 0.5f + lit * 2.1f, 4);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float tf) {
        if (!burst) {
            Vec3 at = pebbleAt(tf);
            float r = stoneRadius(tf);
            FxGeometry.boulder(fog, cam, at, r, r * 0.85f, r * 0.92f, 0.34f,
                    stoneSeed, tf * 0.42, STONE, STONE_DARK, 0.92f * fade);
        }
        // pt is the partial-tick fraction, clamped to 0..1. Flying shards are drawn between their
        // previous and current positions so motion looks smooth between ticks.
        double pt = Math.max(0.0, Math.min(1.0, tf - age));
        for (Chip c : chips) {
            Vec3 at = c.resting ? c.pos : c.prev.lerp(c.pos, pt);
            FxGeometry.boulder(fog, cam, at, c.size, c.size * 0.8f, c.size * 0.9f, 0.4f,
                    c.seed, c.yaw + c.spin * pt, STONE, STONE_DARK, 0.85f * fade);
        }
        if (burst) {
            // A scorch mark spreading on the ground under the impact.
            float k = Math.min(1f, (tf - burstTick) / 5f);
            FxGeometry.disc(fog, cam, new Vec3(fireSpot.x, groundY + 0.02, fireSpot.z),
                    UP, (float) (bodyW * 0.55 * k), 14, STONE_DARK, SMOKE, 0.26f * fade, 0.05f * fade);
        }
    }
}
