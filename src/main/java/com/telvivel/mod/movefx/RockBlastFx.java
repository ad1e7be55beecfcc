package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Rock Blast move: five boulders tear out of the ground on a ring around the caster, rise and
 * hover there, then are hurled one by one at the target. The last and biggest one lands the
 * heaviest blow; every impact sheds shards that bounce and settle as rubble, with pale dust rising
 * off it for a while.
 *
 * <p>Staging runs off the nominal beats stretched onto the real duration. Once hurled, a boulder is
 * placed between its launch point and its impact point every render. Stone, sockets and shards draw
 * in the dark pass; lit edges and impact flashes draw in the core pass.
 */
final class RockBlastFx extends AbstractMoveFx {

    private static final int SLATE = 0xFF5F666D;        // flank / dimmer face
    private static final int SLATE_DARK = 0xFF31363B;   // shadowed face and edge
    private static final int SHADOW = 0xFF15171A;       // socket wells
    private static final int DUST = 0xFFB0A08A;         // dust plumes
    private static final int DUST_PALE = 0xFFD9CBB2;    // fading dust
    private static final int LIT_EDGE = 0xFFFFCE96;     // the sunlit edge
    private static final int GRIT = 0xFFF0E2C2;         // shed facets, burst flashes

    // source beats (/20s)
    private static final int NOMINAL_TICKS = 54;        // 2.7s
    private static final int ROCKS = 5;
    private static final int TEAR_SPACING = 2;
    private static final int RISE_TICKS = 5;            // each boulder lifts into its hover
    private static final int[] THROW_AT = {10, 16, 22, 28, 36};
    private static final int[] FLIGHT = {5, 5, 5, 5, 6};
    private static final int BIG = ROCKS - 1;
    private static final int RUBBLE_FROM = 46;
    private static final int SOCKET_CLOSE = 46;
    private static final int SOCKET_TICKS = 8;

    private static final int MAX_SHARDS = 52;
    private static final int TRAIL_POINTS = 6;

    private static final float GRAVITY = 0.03F;

    // bursts
    private static final int BREAK_FLASH = 9;
    private static final int BREAK_WEDGES = 11;

    // the ground shock ring after the big impact
    private static final int COLLAR_TICKS = 12;

    private static final class Rock {
        int index;
        int born;
        int thrownAt = -1;              // -1 while hovering
        int flight;
        float hx, hy, hz;               // half sizes
        long seed;
        Vec3 socket;                    // ground point the boulder tears out of
        Vec3 spinAxis;
        double spinRate;
        double ringAngle;
        double nx, ny, nz;              // fraction of the target box -> impact point
        Vec3 from;                      // launch point once thrown
        boolean broken;
        final List<Vec3> trail = new ArrayList<>();
    }

    private static final class Shard {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 along;
        float len;
        float width;
        boolean resting;
    }

    private static final class Break {
        Vec3 at;
        Vec3 along;
        int born;
        boolean big;
    }

    private final List<Rock> rocks = new ArrayList<>();
    private final List<Shard> shards = new ArrayList<>();
    private final List<Break> breaks = new ArrayList<>();

    private final double groundY;
    private final double unit;      // target height, at least 1
    private final double casterH;
    private final double ringRadius;

    private final int[] throwAt = new int[ROCKS];
    private final int rubbleFrom;
    private final int socketClose;

    RockBlastFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        groundY = targetBox.minY;
        unit = Math.max(1.0, targetBox.getYsize());
        casterH = Math.max(0.8, source.y - groundY);
        ringRadius = Math.max(1.2, casterH * 1.2);

        int prev = 0;
        for (int i = 0; i < ROCKS; i++) {
            // Each throw lands at least TEAR_SPACING ticks after the previous one, so the order
            // holds even when a short duration rounds two beats together. With duration 20,
            // beat(10..36) gives 4, 6, 8, 10, 13, which already keeps the spacing.
            prev = Math.max(prev + TEAR_SPACING, beat(THROW_AT[i]));
            throwAt[i] = prev;
        }
        // Rubble dust must not start before the big boulder has landed: its throw tick plus its
        // flight, plus a two-tick margin.
        rubbleFrom = Math.max(throwAt[ROCKS - 1] + FLIGHT[ROCKS - 1] + 2, beat(RUBBLE_FROM));
        // Sockets never start closing before the rubble phase begins.
        socketClose = Math.max(rubbleFrom, beat(SOCKET_CLOSE));

        // The fixed seed gives every cast the same sizes, spins and aim fractions. Only
        // effect-time noise comes from rnd.
        Random seeded = new Random(4471L);
        Vec3 feet = casterFeet();
        for (int i = 0; i < ROCKS; i++) {
            Rock r = new Rock();
            r.index = i;
            // A boulder is born no later than one tick before its throw, so it is always tearing
            // free before it is hurled. It is never born at tick 0, which onTick would never see.
            r.born = Math.min(2 + TEAR_SPACING * i, Math.max(1, throwAt[i] - 1));
            r.flight = FLIGHT[i];
            r.ringAngle = i * (Math.PI * 2.0 / ROCKS) + 0.5;
            // Only the big boulder has a fixed size, but every rock still draws three sizing
            // floats. Changing this order shifts all the seeded values that follow.
            float size = i == BIG ? 0.6F : 0.3F + seeded.nextFloat() * 0.18F;
            r.hx = size * (0.9F + seeded.nextFloat() * 0.3F);
            r.hy = size * (0.8F + seeded.nextFloat() * 0.3F);
            r.hz = size * (0.9F + seeded.nextFloat() * 0.3F);
            r.seed = seeded.nextLong();
            r.spinAxis = new Vec3(seeded.nextDouble() - 0.5, seeded.nextDouble() - 0.5,
                    seeded.nextDouble() - 0.5).normalize();
            r.spinRate = (i == BIG ? 0.16 : 0.22) + seeded.nextDouble() * 0.16;
            r.socket = MoveFxDraw.onFlatRing(feet, (float) ringRadius, r.ringAngle);
            // The socket sits just above the ground so its dark disc does not flicker against the
            // ground surface.
            r.socket = new Vec3(r.socket.x, groundY + 0.03, r.socket.z);
            r.nx = 0.3 + seeded.nextDouble() * 0.4;
            r.ny = i == BIG ? 0.4 : 0.32 + seeded.nextDouble() * 0.4;
            r.nz = 0.3 + seeded.nextDouble() * 0.4;
            rocks.add(r);
        }
    }

    /** a nominal reading (out of {@value #NOMINAL_TICKS} ticks) stretched onto the real duration. */
    private int beat(int nominal) {
        // This keeps the result at least 1 so that no beat falls on tick 0. For example, with
        // duration 108, beat(10) is round(20.0), which is 20.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : f > 1 ? 1 : f;
    }

    private Vec3 casterFeet() {
        return new Vec3(source.x, groundY, source.z);
    }

    /** the height the boulders hang at once risen. */
    private double ringHeight() {
        // The hover height is never less than 0.6 above the ground, even for a low caster.
        return groundY + Math.max(0.6, casterH * 0.82);
    }

    /** the spot on the target a boulder is hurled at. */
    private Vec3 innerOf(Rock r) {
        return new Vec3(targetBox.minX + r.nx * targetBox.getXsize(),
                targetBox.minY + r.ny * targetBox.getYsize(),
                targetBox.minZ + r.nz * targetBox.getZsize());
    }

    /**
     * Where a boulder strikes: the point where the line from its launch point (or its current hover
     * point, before it is thrown) toward its inner spot enters the slightly inflated target box, or
     * the inner spot itself when the line misses the box.
     */
    private Vec3 aimOf(Rock r) {
        Vec3 inner = innerOf(r);
        // Before a throw, the aim is taken from the live hover point. After the throw, the frozen
        // launch point keeps the flight path a straight line.
        Vec3 from = r.from != null ? r.from : hoverAt(r, age);
        // The impact point is inflated slightly so it lands on the box surface rather than exactly
        // on its edge. A target that moves during flight changes the end of the lerp every render.
        return targetBox.inflate(0.08).clip(from, inner).orElse(inner);
    }

    /** a hovering boulder's centre: spaced round a ring about the caster, lifted smoothly into place. */
    private Vec3 hoverAt(Rock r, float t) {
        Vec3 feet = casterFeet();
        // The ring slowly turns with time, 0.045 rad per tick, so hovering boulders orbit the
        // caster.
        double a = r.ringAngle + t * 0.045;
        Vec3 held = MoveFxDraw.onFlatRing(feet, (float) ringRadius, a);
        // The rise runs from 0 to 1 over RISE_TICKS. Before born this is 0, so the boulder sits at
        // ground level.
        float climb = clamp01((t - r.born) / (float) RISE_TICKS);
        // This is a smoothstep easing. The bob is also scaled by it, so a boulder still rising
        // does not wobble.
        double ease = climb * climb * (3.0F - 2.0F * climb);
        double y = groundY + (ringHeight() - groundY) * ease
                + Math.sin(t * 0.18 + r.ringAngle) * 0.08 * ease;
        return new Vec3(held.x, y, held.z);
    }

    /** a rock's centre at a given (fractional) tick: hovering while waiting, then tracing its flight. */
    private Vec3 rockAt(Rock r, float t) {
        // Both fields are set together on the throw tick, so checking from guards against render
        // calls made before the throw.
        if (r.thrownAt >= 0 && r.from != null) {
            // Past the flight time k clamps at 1, and the rock rests on the impact point until
            // onTick marks it broken.
            float k = clamp01((t - r.thrownAt) / (float) r.flight);
            return r.from.lerp(aimOf(r), k);
        }
        return hoverAt(r, t);
    }

    // simulation

    @Override
    protected void onTick() {
        // The opening cues fire once, on the first tick. The age values seen here start at 1, not
        // 0.
        if (age == 1) {
            channelSelf(34.0F);
            sound(casterFeet(), SoundEvents.DEEPSLATE_BREAK, 0.85F, 0.4F);
            sound(casterFeet(), SoundEvents.RAVAGER_STEP, 0.7F, 0.45F);
            sound(casterFeet(), SoundEvents.GRAVEL_BREAK, 0.7F, 0.4F);
            traumaNear(0.12F, 26);
        }

        // tearing each boulder free of the ground as it rises
        for (Rock r : rocks) {
            // Tear-free effects fire only on the exact birth tick of each boulder.
            if (age != r.born) {
                continue;
            }
            gatherSelf(1.0F);
            sound(r.socket, SoundEvents.STONE_BREAK, r.index == BIG ? 0.95F : 0.7F,
                    r.index == BIG ? 0.38F : 0.55F + rnd.nextFloat() * 0.2F);
            sound(r.socket, SoundEvents.GRAVEL_BREAK, 0.55F, 0.5F + rnd.nextFloat() * 0.25F);
            traumaNear(r.index == BIG ? 0.1F : 0.05F, 24);
            for (int i = 0; i < 5; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(r.socket.add(out.scale(0.35)).add(0, 0.1, 0), out.scale(0.03 + rnd.nextDouble() * 0.03)
                        .add(0, 0.03, 0), 22 + rnd.nextInt(10), 0.32F, 0.04F, DUST, 0.3F);
            }
            for (int i = 0; i < 4; i++) {
                mote(r.socket.add(jitter(0.25)).add(0, 0.15, 0), jitter(0.06).add(0, 0.1, 0),
                        12 + rnd.nextInt(8), 0.05F, GRIT, DUST_PALE, 0.022F, 0.95F);
            }
        }

        // throwing each boulder at its beat
        if (age <= throwAt[0]) {
            gatherSelf(0.7F);
        }
        for (Rock r : rocks) {
            if (age != throwAt[r.index]) {
                continue;
            }
            r.thrownAt = age;
            // The launch point is frozen here. From this tick on, rockAt lerps from it to the aim
            // point.
            r.from = hoverAt(r, age);
            thrustSelf(0.0F);
            boolean big = r.index == BIG;
            if (big) {
                braceSelf(1.0F);
            }
            sound(r.from, SoundEvents.PLAYER_ATTACK_SWEEP, big ? 0.9F : 0.6F, big ? 0.6F : 0.95F);
            sound(r.from, SoundEvents.STONE_BREAK, big ? 0.7F : 0.45F, big ? 0.4F : 0.8F);
            if (big) {
                sound(r.from, SoundEvents.RAVAGER_ROAR, 0.5F, 0.55F);
            }
            for (int i = 0; i < 4; i++) {
                mote(r.from.add(jitter(0.2)), dir.scale(0.06).add(jitter(0.05)), 10 + rnd.nextInt(6),
                        0.05F, GRIT, DUST_PALE, 0.02F, 0.95F);
            }
        }

        // hurled boulders carry dust smears and a whistling trail
        for (Rock r : rocks) {
            if (r.broken || r.thrownAt < 0) {
                continue;
            }
            Vec3 at = rockAt(r, age);
            // The newest position is stored first. Points beyond TRAIL_POINTS drop off the old
            // end.
            r.trail.add(0, at);
            while (r.trail.size() > TRAIL_POINTS) {
                r.trail.remove(r.trail.size() - 1);
            }
            puff(at.add(jitter(0.2)), dir.scale(-0.02).add(jitter(0.02)), 18 + rnd.nextInt(8),
                    Math.max(r.hx, r.hz) * 1.1F, 0.05F, DUST, 0.26F);
            if (age % 2 == 0) {
                sound(at, SoundEvents.BREEZE_WHIRL, 0.3F, 0.6F + rnd.nextFloat() * 0.2F);
            }
        }

        // impacts at flight's end
        for (Rock r : rocks) {
            // A rock breaks once flight ticks have passed since its throw, and only once, because
            // broken is then set.
            if (r.broken || r.thrownAt < 0 || age - r.thrownAt < r.flight) {
                continue;
            }
            r.broken = true;
            shatter(r);
        }

        advanceShards();

        // a slow pale plume rising off the rubble once it has settled
        if (age >= rubbleFrom && age % 3 == 0 && !shards.isEmpty()) {
            Shard s = shards.get(rnd.nextInt(shards.size()));
            if (s.resting) {
                puff(s.pos.add(0, 0.08, 0), new Vec3(0, 0.025, 0).add(jitter(0.015)),
                        24 + rnd.nextInt(10), 0.26F, 0.04F, DUST, 0.2F);
            }
        }

        if (age == socketClose) {
            sound(casterFeet(), SoundEvents.GRAVEL_BREAK, 0.5F, 0.45F);
            sound(casterFeet(), SoundEvents.PISTON_CONTRACT, 0.45F, 0.5F);
        }
    }

    /** a boulder lands at its impact point: a crack, debris flung back the way it came, rubble left. */
    private void shatter(Rock r) {
        Vec3 at = aimOf(r);
        Vec3 line = at.subtract(r.from);
        // If the launch and impact points coincide, the effect's direction is used, so normalize
        // never divides by a near-zero length.
        Vec3 along = line.lengthSqr() < 1e-6 ? dir : line.normalize();
        boolean big = r.index == BIG;

        Break b = new Break();
        // The break flash sits half a boulder-width back along the flight line, on the near face
        // of the target.
        b.at = at.subtract(along.scale(Math.max(r.hx, r.hz) * 0.5));
        b.along = along;
        b.born = age;
        b.big = big;
        breaks.add(b);

        if (big) {
            strikeTarget(1.1F, React.RATTLE);
            traumaNear(0.55F, 34);
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.9F, 0.45F);
            sound(at, SoundEvents.DEEPSLATE_BREAK, 1.0F, 0.32F);
            sound(at, SoundEvents.ANVIL_LAND, 0.9F, 0.4F);
            sound(at, SoundEvents.IRON_GOLEM_ATTACK, 0.7F, 0.6F);
        } else {
            strikeTarget(0.4F, React.SNAP);
            traumaNear(0.16F, 26);
            sound(at, SoundEvents.STONE_BREAK, 0.9F, 0.6F + rnd.nextFloat() * 0.2F);
            sound(at, SoundEvents.ANVIL_LAND, 0.35F, 1.15F + rnd.nextFloat() * 0.2F);
            sound(at, SoundEvents.GRAVEL_BREAK, 0.5F, 0.75F + rnd.nextFloat() * 0.25F);
        }

        int count = big ? 16 : 8;
        // The shard total is capped at MAX_SHARDS for the whole effect, so later impacts may add
        // fewer shards or none.
        for (int i = 0; i < count && shards.size() < MAX_SHARDS; i++) {
            Shard s = new Shard();
            s.pos = at.subtract(along.scale(0.1));
            s.prev = s.pos;
            s.vel = along.scale(-(0.05 + rnd.nextDouble() * 0.05))
                    .add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(
                            (big ? 0.18 : 0.12) * (0.5 + rnd.nextDouble())))
                    .add(0, 0.1 + rnd.nextDouble() * 0.12, 0);
            s.along = jitter(1.0).normalize();
            s.len = (float) ((big ? 0.34 : 0.24) * (0.6 + rnd.nextDouble() * 0.9));
            s.width = s.len * 0.32F;
            shards.add(s);
        }
        for (int i = 0; i < (big ? 20 : 9); i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
            mote(at, out.scale(0.1 + rnd.nextDouble() * (big ? 0.28 : 0.16))
                            .subtract(along.scale(0.04)), 14 + rnd.nextInt(10), big ? 0.07F : 0.05F,
                    rnd.nextInt(3) == 0 ? GRIT : LIT_EDGE, DUST_PALE, 0.026F, 0.95F);
        }
        for (int i = 0; i < (big ? 9 : 4); i++) {
            puff(at.add(jitter(0.35)), along.scale(-0.03).add(jitter(0.03)).add(0, 0.03, 0),
                    26 + rnd.nextInt(12), big ? 0.48F : 0.32F, 0.055F, DUST, big ? 0.38F : 0.28F);
        }
    }

    /** tumbling stone falls and bounces to rest, lying along the ground where it lands. */
    private void advanceShards() {
        double floor = groundY + 0.08;
        for (Shard s : shards) {
            // prev is updated even for resting shards, so the render lerp does not slide a settled
            // shard.
            s.prev = s.pos;
            if (s.resting) {
                continue;
            }
            s.vel = s.vel.subtract(0, GRAVITY, 0).scale(0.965);
            s.pos = s.pos.add(s.vel);
            if (s.pos.y <= floor) {
                s.pos = new Vec3(s.pos.x, floor, s.pos.z);
                // A landing that is slow enough comes to rest. A faster one bounces back up with a
                // quarter of its vertical speed and half its horizontal speed.
                if (s.vel.y > -0.07) {
                    s.resting = true;
                    s.vel = Vec3.ZERO;
                    // lie flat along a horizontal of its tumble line
                    Vec3 flat = new Vec3(s.along.x, 0, s.along.z);
                    // A resting shard lies along its horizontal tumble direction with a slight
                    // tilt. If that direction is near vertical, it falls back to the x axis.
                    s.along = flat.lengthSqr() < 1e-6 ? new Vec3(1, 0.06, 0).normalize()
                            : new Vec3(flat.x, 0.06, flat.z).normalize();
                } else {
                    s.vel = new Vec3(s.vel.x * 0.5, -s.vel.y * 0.25, s.vel.z * 0.5);
                }
            }
        }
    }

    /** how open a socket still is: it tears open as the boulder rises, then draws shut near the end. */
    private float socketOpen(Rock r, float t) {
        if (t < r.born) {
            return 0.0F;
        }
        // The socket opens fully three ticks after birth. It closes over SOCKET_TICKS starting
        // from socketClose.
        float open = clamp01((t - r.born) / 3.0F);
        float close = clamp01((t - socketClose) / (float) SOCKET_TICKS);
        return open * (1.0F - close);
    }

    // drawing

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderLitEdges(buffer, cam, t);
        renderBreaks(buffer, cam, camLeft, camUp, t);
    }

    private void renderLitEdges(VertexConsumer buffer, Vec3 cam, float t) {
        for (Rock r : rocks) {
            if (r.broken || t < r.born) {
                continue;
            }
            float climb = clamp01((t - r.born) / (float) RISE_TICKS);
            // Edges are skipped while the stone is still very small, since a lit edge on a
            // near-zero box would float on its own.
            if (climb <= 0.05F) {
                continue;
            }
            Vec3 at = rockAt(r, t);
            // one sunlit edge, rolling round the stone as it tumbles
            Vec3 axis = r.spinAxis;
            Vec3 edge = rotate(new Vec3(0, 1, 0), axis, t * r.spinRate).normalize();
            FxGeometry.shard(buffer, cam, at.add(edge.scale(r.hy * 0.40)),
                    at.add(edge.scale(r.hy * 1.25)), r.hx * 0.22F, LIT_EDGE, GRIT,
                    0.55F * climb * fade);
        }
    }

    private void renderBreaks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Break b : breaks) {
            float k = 1.0F - clamp01((t - b.born) / (float) BREAK_FLASH);
            if (k > 0.02F) {
                float r = (b.big ? 1.5F : 0.7F) * (0.35F + 1.2F * (1.0F - k));
                // a hot flash widening at the break
                FxGeometry.disc(buffer, cam, b.at, b.along, r, 12, GRIT, LIT_EDGE,
                        0.45F * k * k * fade, 0.0F);
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, b.at, r * 1.6F,
                        b.big ? 0.16F : 0.08F, LIT_EDGE, 0.55F * k * fade, 22);
                if (b.big) {
                    // the struck face bursting along its fracture lines
                    Vec3 u = b.along.cross(new Vec3(0, 1, 0));
                    u = u.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : u.normalize();
                    Vec3 v = b.along.cross(u).normalize();
                    float out = (float) (unit * (0.35 + 1.15 * (1.0F - k)));
                    for (int w = 0; w < BREAK_WEDGES; w++) {
                        // The wedge pattern's starting angle is offset by the birth tick, so
                        // different bursts do not line up.
                        double a = w * (Math.PI * 2 / BREAK_WEDGES) + b.born * 0.37;
                        Vec3 rad = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
                        Vec3 root = b.at.add(rad.scale(out * 0.35));
                        Vec3 tip = b.at.add(rad.scale(out)).subtract(b.along.scale(out * 0.45));
                        FxGeometry.shard(buffer, cam, root, tip, out * 0.1F, LIT_EDGE, GRIT,
                                0.6F * k * fade);
                    }
                    FxGeometry.starBurst(buffer, cam, camLeft, camUp, b.at.x, b.at.y, b.at.z,
                            0.28F, 0.09F, 7, LIT_EDGE, GRIT, 0.28F * k * fade, t * 0.2F);
                }
            }
            // a shock ring racing out over the ground once the big boulder lands
            float c = (t - b.born) / (float) COLLAR_TICKS;
            if (b.big && c > 0.0F && c < 1.0F) {
                FxGeometry.ring(buffer, cam, b.at.x, groundY + 0.06, b.at.z,
                        (float) (unit * 0.6 + c * 5.0), 0.4F, DUST_PALE,
                        0.3F * (1.0F - c) * fade, 28);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        renderSockets(fog, cam, t);
        renderRocks(fog, cam, camLeft, camUp, t);
        renderShards(fog, cam, t);
    }

    private void renderSockets(VertexConsumer fog, Vec3 cam, float t) {
        for (Rock r : rocks) {
            float open = socketOpen(r, t);
            if (open <= 0.03F) {
                continue;
            }
            // the dark well gouged out of the ground where the boulder stood
            float rad = (float) (Math.max(r.hx, r.hz) * 1.5 * open);
            FxGeometry.disc(fog, cam, new Vec3(r.socket.x, groundY + 0.04, r.socket.z),
                    new Vec3(0, 1, 0), rad, 12, SHADOW, SLATE_DARK, 0.92F * fade, 0.55F * fade);
        }
    }

    private void renderRocks(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                             float t) {
        for (Rock r : rocks) {
            if (r.broken || t < r.born) {
                continue;
            }
            float climb = clamp01((t - r.born) / (float) RISE_TICKS);
            if (climb <= 0.02F) {
                continue;
            }
            Vec3 at = rockAt(r, t);
            // the tumble: rotate the box about its own axis
            double turn = t * r.spinRate;
            // All three half-axes scale with climb, so the boulder grows out of its socket as it
            // rises.
            Vec3 hu = rotate(new Vec3(1, 0, 0), r.spinAxis, turn).scale(r.hx * climb);
            Vec3 hv = rotate(new Vec3(0, 1, 0), r.spinAxis, turn).scale(r.hy * climb);
            Vec3 hw = rotate(new Vec3(0, 0, 1), r.spinAxis, turn).scale(r.hz * climb);
            lump(fog, cam, at, hu, hv, hw, r.seed, 0.34F, SLATE, SLATE_DARK, 0.97F * fade);

            if (r.thrownAt >= 0 && r.trail.size() >= 2) {
                Vec3[] pts = new Vec3[r.trail.size()];
                for (int i = 0; i < pts.length; i++) {
                    // The trail is stored newest first, so it is reversed here to run from oldest
                    // to newest for the ribbon.
                    pts[i] = r.trail.get(pts.length - 1 - i);
                }
                // The head of the trail is pinned to this frame's interpolated position, so the
                // ribbon stays attached to the rock between ticks.
                pts[pts.length - 1] = at;
                FxGeometry.ribbon(fog, cam, camLeft, camUp, pts,
                        Math.max(r.hx, r.hz) * 1.7F, 0.08F, DUST, DUST_PALE, 0.5F * fade,
                        0.12F * fade);
            }
        }
    }

    private void renderShards(VertexConsumer fog, Vec3 cam, float t) {
        // This is the fraction of the way into the current tick. It is clamped so that t values
        // behind age do not extrapolate backwards.
        float partial = clamp01(t - age);
        for (Shard s : shards) {
            Vec3 at = s.prev.lerp(s.pos, partial);
            // A moving shard points along its velocity. A shard at rest or nearly still keeps its
            // stored direction.
            Vec3 along = s.resting || s.vel.lengthSqr() < 1e-6 ? s.along : s.vel.normalize();
            FxGeometry.shard(fog, cam, at.subtract(along.scale(s.len * 0.5)),
                    at.add(along.scale(s.len * 0.5)), s.width, SLATE_DARK, SLATE, 0.96F * fade);
        }
    }

    /** {@code v} turned about {@code axis} by {@code ang} (Rodrigues). */
    private static Vec3 rotate(Vec3 v, Vec3 axis, double ang) {
        double c = Math.cos(ang), s = Math.sin(ang);
        // This formula assumes axis has unit length. spinAxis is normalized when it is created.
        return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1.0 - c)));
    }

    /**
     * A lumpy rock filling the box spanned by {@code hu}/{@code hv}/{@code hw}: its eight
     * vertices are pushed and pulled by a seeded handful of fractions, then the faces are shaded
     * flat from {@code dark} (shadowed) to {@code color} (lit), so no round silhouette survives.
     */
    private static void lump(VertexConsumer fog, Vec3 cam, Vec3 center, Vec3 hu, Vec3 hv, Vec3 hw,
                             long seed, float rough, int color, int dark, float alpha) {
        // Seeding from the rock gives the same lump shape every frame. Only the spin changes
        // between frames.
        Random r = new Random(seed);
        Vec3[] p = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            // Each corner's offset along an axis is its sign times 1 plus or minus rough. With
            // rough 0.34, that ranges from 0.66 to 1.34 half-widths.
            double su = ((i & 1) == 0 ? -1 : 1) * (1.0 + (r.nextDouble() - 0.5) * 2.0 * rough);
            double sv = ((i & 2) == 0 ? -1 : 1) * (1.0 + (r.nextDouble() - 0.5) * 2.0 * rough);
            double sw = ((i & 4) == 0 ? -1 : 1) * (1.0 + (r.nextDouble() - 0.5) * 2.0 * rough);
            p[i] = center.add(hu.scale(su)).add(hv.scale(sv)).add(hw.scale(sw));
        }
        // Corner bit 1 is u, bit 2 is v and bit 4 is w. Each row lists one box face's corners in
        // order around it.
        int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 2, 6, 4}, {1, 5, 7, 3}, {2, 3, 7, 6},
                {0, 4, 5, 1}};
        float[] shade = {0.55F, 0.30F, 0.80F, 0.45F, 1.00F, 0.18F};
        for (int f = 0; f < 6; f++) {
            int c = FxGeometry.lerpColor(dark, color, shade[f]);
            Vec3 a = p[faces[f][0]], b = p[faces[f][1]], d = p[faces[f][2]], e = p[faces[f][3]];
            FxGeometry.quadFace(fog, cam, a.x, a.y, a.z, b.x, b.y, b.z, d.x, d.y, d.z, e.x, e.y,
                    e.z, c, alpha);
        }
    }
}
