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
 * Mud Bomb.
 *
 * <p>Every dimension of the FX is a function of the per-cast {@code unit} (the target's
 * box size, at least 0.9), so it reads the same on small and large targets.
 *
 * <p>In-flight shrapnel is drawn as solid geometry ({@link FxGeometry#boulder} for
 * rubble, {@link FxGeometry#shard} for stones); motes and puffs are used for the dust
 * around the wind-up, the flight and the spatter.
 *
 * <h3>The phases</h3>
 * <ol>
 *   <li><b>Fold into a ball</b> ({@code ..GATHER_END}): feed-lines draw mud up from a
 *       scoop under the caster into a tumbling ball of lumps and stones that grows
 *       ({@link #ballRadius}) while held at the pack.</li>
 *   <li><b>The throw</b> ({@code ..BURST_TICK}): the ball arcs up over {@code apex} and
 *       down to the impact point, shedding clods every few ticks.</li>
 *   <li><b>Spatter</b> ({@code ..SPATTER_END}): the ball bursts on the foe. Flash ring and
 *       disc, a rising crest, a fan of mud walls downrange, splotches on the floor and
 *       on the foe, solid clods kicked out, and {@link #traumaNear}.</li>
 *   <li><b>Settle</b> ({@code ..MOVE_END}): the splotches run, dry and fade.</li>
 * </ol>
 */
final class MudBombFx extends AbstractMoveFx {

    private static final int MUD_WET    = 0xFF4A3524;
    private static final int MUD_DEEP   = 0xFF2B1E13;
    private static final int MUD_DRY    = 0xFF7D6C56;
    private static final int GRIT       = 0xFF8C8578;
    private static final int GRIT_DARK  = 0xFF4E4A42;
    private static final int SHEEN      = 0xFFB59B76;
    private static final int DUST       = 0xFF6A5C48;

    /** The move's nominal timeline, scaled to the actual duration by {@link #beat}. */
    private static final int NOMINAL_TICKS = 46;
    /** Wind-up: the field's mud folds into a ball at the pack. */
    private static final int GATHER_END    = 14;
    /** The ball lands on the foe and bursts. */
    private static final int BURST_TICK    = 28;
    /** Spatter. */
    private static final int SPATTER_END   = 38;
    /** Full stop — the splotches fade out around this. */
    private static final int MOVE_END      = 46;

    /** Solid rubble lumps nested in the ball. */
    private static final int LUMPS = 3;
    /** Solid shards sticking out of the churning ball. */
    private static final int STONES = 6;
    /** Wet feed-lines running from the scoop up into the ball. */
    private static final int FEEDS = 4;

    /** Fan geometry. */
    private static final int    FAN_PANELS = 9;
    private static final double FAN_SPAN   = 1.2217;
    private static final float  FAN_OUT    = 5.0F;
    private static final float  FAN_IN     = 4.0F;

    /** Full width (radians) of the downrange cone the splotches and dust are thrown into. */
    private static final double SPATTER_CONE = 2.2;
    /** Wet splotches freckled across the field. */
    private static final int FLOOR_PATCHES = 14;
    /** Mud splotches slung onto the target. */
    private static final int BODY_PATCHES = 5;
    /** Cap on clods shed during the throw. */
    private static final int MAX_CLODS = 14;
    /** A landed clod is removed after this many ticks. */
    private static final int CLOD_LIFE = 34;

    /** Segment count of the wet rings drawn over floor splotches. */
    private static final int PATCH_SIDES = 10;

    /** A wet patch dries over this many ticks. */
    private static final int DRY_TICKS = 8;

    /** Ball roll and tumble rates, per tick. */
    private static final double SPIN_RATE  = 0.45;
    private static final double TUMBLE_RATE = 0.22;

    private static final double SAG = 0.30;

    /** Per-tick decay of the impact flash so it spikes and dies rather than lingering. */
    private static final float BURST_FLASH_DECAY = 0.78F;

    /** Quarter turn, used as the pole angle of the sphere bands. */
    private static final float POLE = 1.5708F;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final float HIT_POWER   = 1.3F;
    private static final float HIT_TRAUMA  = 0.7F;

    /** A solid rubble lump shed from the ball or kicked off the burst. Keeps its previous
     *  position so rendering can interpolate between ticks. */
    private static final class Clod {
        Vec3 pos = Vec3.ZERO;
        Vec3 prev = Vec3.ZERO;
        Vec3 vel = Vec3.ZERO;
        double yaw;
        double spin;
        float size;
        long seed;
        boolean landed;
        int landedAt;
    }

    /** A mud splotch — either on the field (where it dries) or slung onto the target
     *  (where it follows the target). */
    private static final class Patch {
        /** Anchor. On the body patch this is NOT the splotch centre — see {@link #offset}. */
        Vec3 at = Vec3.ZERO;
        /** Body patches only: where it sits RELATIVE TO THE TARGET CENTRE, so the splotch
         *  moves with the target. */
        Vec3 offset = Vec3.ZERO;
        float radius;
        /** How far the splotch runs as it dries. */
        float runRate;
        /** Base rubble lean (radians) — the grit does not all lie flat. */
        double stoneLean;
        boolean onBody;
        boolean stone;
        int born;
    }

    private final List<Clod> clods = new ArrayList<>();
    private final List<Patch> patches = new ArrayList<>();

    private final Vec3[] lumpAxis = new Vec3[LUMPS];
    private final double[] lumpOut = new double[LUMPS];
    private final long[] lumpSeed = new long[LUMPS];
    private final Vec3[] stoneDir = new Vec3[STONES];
    private final double[] stoneSize = new double[STONES];

    // ---- tuned timeline (see beat()) ----
    private final int gatherEnd;
    private final int burstTick;
    private final int spatterEnd;
    private final int moveEnd;

    /** Ticks the ball spends in the air between the wind-up and the burst. */
    private final int flight;
    private final double unit;
    private final double groundY;
    private final double apex;

    /** Where the ball sits now: at the pack while being built, then along the arc. */
    private Vec3 ball;
    /** Where it left the pack, for the in-flight arc. Set when the throw starts. */
    private Vec3 launch;

    private boolean thrown;
    private boolean burst;

    /** Wet-patch intensity multiplier — decays after the burst. */
    private float wet = 1.0F;
    /** Impact flash envelope — spikes at the frame the ball breaks. */
    private float burstFlash;

    MudBombFx(Vec3 from, Entity target, Vec3 aimPoint, float chargeFrac, int castTicks) {
        super(from, target, aimPoint, chargeFrac, castTicks);

        gatherEnd = beat(GATHER_END);
        // Each later phase boundary is pushed at least a few ticks past the one before, so a short
        // cast still keeps every phase; with 23 ticks, beat(14) is 7 and beat(28) is 14, so the
        // burst lands at tick 15.
        burstTick = Math.max(gatherEnd + 8, beat(BURST_TICK));
        spatterEnd = Math.max(burstTick + 6, beat(SPATTER_END));
        // The end is capped at the real duration but never allowed before spatterEnd + 4; when the
        // move is very short, moveEnd can therefore run past duration.
        moveEnd = Math.max(spatterEnd + 4, Math.min(duration, beat(MOVE_END)));
        // At least 6 ticks of flight, so the arc's u step per tick stays at or below about one
        // sixth and the throw never jumps straight to the impact.
        flight = Math.max(6, burstTick - gatherEnd);

        unit = Math.max(0.9, targetBox.getSize());
        groundY = targetBox.minY;
        // Peak height of the throw's arc, never below a fixed minimum.
        apex = Math.max(2.2, unit * 1.5);
        ball = from;

        // Fixed seed: the ball's lump and stone layout is the same on every cast, while shed clods
        // and spatter use the shared rnd and vary.
        Random r = new Random(0x1139L);
        for (int i = 0; i < LUMPS; i++) {
            // Lumps are spaced evenly around the circle (a third of a turn each) with up to 0.5
            // rad of jitter, so they never stack on one side.
            double ang = i * (Math.PI * 2.0 / LUMPS) + r.nextDouble() * 0.5;
            lumpAxis[i] = new Vec3(Math.cos(ang), (r.nextDouble() - 0.5) * 0.8, Math.sin(ang)).normalize();
            // Lumps sit 0.24 to 0.44 of the ball radius out from the centre, which keeps them
            // nested inside the ball's surface.
            lumpOut[i] = 0.24 + r.nextDouble() * 0.20;
            lumpSeed[i] = r.nextLong();
        }
        for (int i = 0; i < STONES; i++) {
            double ang = i * (Math.PI * 2.0 / STONES) + r.nextDouble() * 0.6;
            // The vertical part is in the range -0.7 to 0.7 before normalising, so stones point
            // mostly sideways rather than straight up or down.
            double up = (r.nextDouble() - 0.5) * 1.4;
            stoneDir[i] = new Vec3(Math.cos(ang), up, Math.sin(ang)).normalize();
            stoneSize[i] = 0.5 + r.nextDouble() * 0.6;
        }
    }

    /**
     * This scales a nominal tick to the cast length and rounds it to the nearest tick, never below
     * 1. For example, with a duration of 92, beat(14) gives 28.
     */
    private int beat(int tick) {
        return Math.max(1, Math.round(tick * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0.0F : (v > 1 ? 1.0F : v);
    }

    private static Vec3 rotY(Vec3 v, double a) {
        double c = Math.cos(a);
        double s = Math.sin(a);
        return new Vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c);
    }

    /**
     * This rotates v about a unit axis by the angle (Rodrigues' formula). The axis has to be
     * normalised, or the result is scaled.
     */
    private static Vec3 turn(Vec3 v, Vec3 axis, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1.0 - c)));
    }

    /** Spin a local rubble vector into the ball: tumble it about the aim axis, then roll
     *  it about Y by the ball's yaw. */
    private Vec3 tumble(Vec3 v, float t) {
        // The tumble is applied first and the yaw second. If the two were swapped, the tumble axis
        // would spin with the ball and the motion would change.
        return rotY(turn(v, aroundAim(0), t * TUMBLE_RATE), ballYaw(t));
    }

    // ===== placement =====

    /** The field's floor, safe to draw on. Derived from the caster's height, clamped
     *  against the foe's footing. */
    private double fieldY() {
        // The floor sits at least a block below the source, or 1.5 units below it on big targets.
        double base = source.y - Math.max(1.0, unit * 1.5);
        // This never goes below base. When the foe's feet sit higher, it uses their footing, but
        // never closer than 0.4 under the source.
        return Math.max(base, Math.min(targetBox.minY, source.y - 0.4));
    }

    private Vec3 above(Vec3 p) {
        // Points below the floor are lifted to 0.05 above it, so drawn geometry never sinks into
        // the ground. Points above it are returned unchanged.
        return p.y < fieldY() + 0.05 ? new Vec3(p.x, fieldY() + 0.05, p.z) : p;
    }

    /** Where the held pack sits — a little in front of and below the source. */
    private Vec3 packAt() {
        return orbAnchor(source.add(dir.scale(unit * 0.45)).subtract(0, unit * 0.12, 0));
    }

    /** The ball's radius at {@code t}. It grows through the wind-up, then holds. */
    private float ballRadius(float t) {
        // The ball starts at 35% of its full size and reaches full size at gatherEnd. For example,
        // halfway through the wind-up it is at 67.5%.
        float grow = t < gatherEnd
            ? 0.35F + 0.65F * clamp01(t / (float) gatherEnd)
            : 1.0F;
        // The full radius is 0.28 units, so a target with unit 2 gives a ball of radius 0.56.
        return (float) (unit * 0.28 * grow);
    }

    /** How far the ball has rolled at {@code t}. One function for the whole arc, so the
     *  lumps and stones turn as one mass. */
    private double ballYaw(float t) {
        return t * SPIN_RATE;
    }

    /** Where the ball sits at {@code t}: held at the pack until thrown, then on a
     *  parabola over {@code apex} to {@link #impactPoint}. */
    private Vec3 ballAt(float t) {
        // Before the throw, or before launch is set, this returns the last stored ball position.
        if (thrown && launch != null) {
            float u = clamp01((t - gatherEnd) / (float) flight);
            Vec3 chord = launch.add(impactPoint.subtract(launch).scale(u));
            // The hump 4·apex·u·(1−u) is zero at both ends and reaches exactly apex at u = 0.5,
            // riding on the straight chord.
            return chord.add(0, 4.0 * apex * u * (1.0F - u), 0);
        }
        return ball;
    }

    /** A rubble lump, seated in the ball at {@code t} and tumbling with it. */
    private Vec3 lumpAt(int i, Vec3 at, float ballR, float t) {
        return at.add(tumble(lumpAxis[i], t).scale(ballR * lumpOut[i]));
    }

    // ===== per-tick simulation =====

    /** Centre of the area the field is being scooped from — the gather's own origin, on
     *  the field floor under the source. Kept separate from {@link #packAt()} so the
     *  feed-lines read as drawn UP INTO the ball. */
    private Vec3 scoopAt() {
        return new Vec3(source.x, fieldY() + 0.04, source.z);
    }

    @Override
    protected void onTick() {
        // The flash decays on every tick, including before the burst. It only becomes visible once
        // spatter() sets it to 1.
        burstFlash *= BURST_FLASH_DECAY;
        if (age >= burstTick) {
            // After the burst, wetness drops 12% per tick, so after 10 ticks it is about 0.28. The
            // sheen stops drawing once wetness falls to 0.05 or below.
            wet *= 0.88F;
        }

        // ---- Wind-up: fold the field into a ball and gather it. ----
        if (age <= gatherEnd) {
            gatherSelf(0.9F);
            ball = packAt();
            // The scoop sounds play only when age is exactly 1, so they will not play if ticking
            // starts past that age.
            if (age == 1) {
                sound(scoopAt(), SoundEvents.ROOTED_DIRT_BREAK, 0.75F, 0.60F);
                sound(scoopAt(), SoundEvents.GRAVEL_HIT, 0.5F, 0.7F);
            }
            if (age % 3 == 0) {
                // Ambient churn of the ball.
                sound(ball, SoundEvents.ROOTED_DIRT_PLACE, 0.30F, 0.60F + rnd.nextFloat() * 0.25F);
                // Wet dust drifting up from the scoop.
                puff(scoopAt().add(jitter(unit * 0.35)).add(0, 0.08, 0), new Vec3(0, 0.03, 0).add(jitter(0.02)),
                    20 + rnd.nextInt(10), 0.24F, 0.03F, DUST, 0.2F);
            }
            // Grain drifting off the ball's surface.
            for (int i = 0; i < 2; i++) {
                // The direction is random and normalised. The mote spawns on the ball's surface
                // and drifts outward along the same vector.
                Vec3 inward = jitter(1.0).normalize();
                mote(ball.add(inward.scale(ballRadius(age))), inward.scale(0.02),
                    8, 0.040F * scale, SHEEN, MUD_DRY, 0.004F, 0.94F);
            }
            advanceClods();
            return;
        }

        // ---- Release: the ball arcs and drops on the foe. ----
        if (age < burstTick) {
            // This runs once, on the first tick after the wind-up. launch has to be fixed here,
            // because ballAt interpolates from it for the rest of the flight.
            if (!thrown) {
                thrown = true;
                launch = packAt();
                thrustSelf(0.0F);
                // Haul back as the ball is flung, with no sag.
                recoilSelf(0.5F, 0.0F);
                sound(launch, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7F, 0.65F);
                sound(launch, SoundEvents.SPLASH_POTION_THROW, 0.6F, 0.6F);
                sound(launch, SoundEvents.GRAVEL_BREAK, 0.55F, 0.7F);
            }
            ball = ballAt(age);
            braceSelf(0.3F);

            // The ball sheds clods down the arc.
            if (age % 3 == 0 && clods.size() < MAX_CLODS) {
                shedClod();
                sound(ball, SoundEvents.GRAVEL_HIT, 0.24F, 0.65F + rnd.nextFloat() * 0.3F);
            }
            if (age % 4 == 0) {
                puff(ball.add(jitter(unit * 0.2)), jitter(0.02),
                    16 + rnd.nextInt(8), 0.2F, 0.025F, DUST, 0.16F);
            }
            advanceClods();
            return;
        }

        // ---- Spatter. ----
        if (!burst) {
            spatter();
            advanceClods();
            return;
        }

        if (age < spatterEnd) {
            braceSelf(0.3F);
            if (age % 2 == 0) {
                sound(ground(), SoundEvents.ROOTED_DIRT_PLACE, 0.35F, 0.55F + rnd.nextFloat() * 0.3F);
            }
            if (age % 3 == 0) {
                puff(new Vec3(ground().x, groundY + 0.15, ground().z).add(jitter(unit * 1.1)),
                    new Vec3(0, 0.02, 0).add(jitter(0.02)), 24 + rnd.nextInt(10), 0.32F, 0.035F, DUST, 0.22F);
            }
        }
        // The settle ambience plays from spatterEnd to the end of the move, while the spatter
        // ambience stops at spatterEnd.
        if (age >= spatterEnd) {
            if (age % 4 == 0) {
                sound(ground(), SoundEvents.SAND_PLACE, 0.26F, 0.8F + rnd.nextFloat() * 0.3F);
            }
            if (age % 5 == 0) {
                sound(ground(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.30F, 0.6F + rnd.nextFloat() * 0.3F);
            }
        }
        advanceClods();
    }

    /** Peel one lump off the ball. */
    private void shedClod() {
        Clod c = new Clod();
        Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.4)).normalize();
        c.pos = ball.add(out.scale(ballRadius(age) * 0.9));
        // Clods get an outward push plus a forward drift along the aim and a slight downward
        // start. Gravity in advanceClods does the rest.
        c.vel = out.scale(0.04 + rnd.nextDouble() * 0.06).add(dir.scale(0.05)).subtract(0, 0.02, 0);
        c.size = (float) (unit * (0.05 + rnd.nextDouble() * 0.05));
        c.prev = c.pos;
        c.seed = rnd.nextLong();
        c.yaw = rnd.nextDouble() * Math.PI * 2.0;
        c.spin = (rnd.nextDouble() - 0.5) * 0.5;
        clods.add(c);
    }

    /** Loose lumps fall under gravity; on landing they leave a splotch and rest until
     *  {@link #CLOD_LIFE} ticks have passed. */
    private void advanceClods() {
        var it = clods.iterator();
        while (it.hasNext()) {
            Clod c = it.next();
            if (!c.landed) {
                c.prev = c.pos;
                // Gravity adds 0.03 per tick and there is 1% drag. Gravity is applied before the
                // move, so a clod's first step already falls.
                c.vel = c.vel.add(0, -0.03, 0).scale(0.99);
                c.pos = c.pos.add(c.vel);
                c.yaw += c.spin;
                // A clod lands once its centre drops to within its own size of groundY. It is then
                // settled at 0.55 of its size, so it sits partly sunk into the ground.
                if (c.pos.y <= groundY + c.size) {
                    c.landed = true;
                    c.landedAt = age;
                    c.pos = new Vec3(c.pos.x, groundY + c.size * 0.55, c.pos.z);
                    // prev is set equal to pos so the landed clod does not interpolate back into
                    // the air on the next frame.
                    c.prev = c.pos;
                    boolean stone = rnd.nextInt(3) == 0;
                    // The splotch is 2.4 times the clod's size, and a third of them get a standing
                    // stone.
                    addPatch(new Vec3(c.pos.x, groundY + 0.04, c.pos.z), c.size * 2.4F, false, stone);
                    if (rnd.nextInt(3) == 0) {
                        sound(c.pos, SoundEvents.ROOTED_DIRT_PLACE, 0.30F, 0.7F + rnd.nextFloat() * 0.4F);
                    }
                    puff(c.pos.add(0, 0.05, 0), new Vec3(0, 0.02, 0).add(jitter(0.015)),
                        16 + rnd.nextInt(8), 0.16F, 0.02F, DUST, 0.16F);
                }
            } else if (age - c.landedAt >= CLOD_LIFE) {
                it.remove();
            }
        }
    }

    /** The burst. */
    private void spatter() {
        burst = true;
        burstFlash = 1.0F;
        ball = impactPoint;
        strikeTarget(HIT_POWER, React.SNAP);
        traumaNear(HIT_TRAUMA, 30.0);
        // Four layered sounds for the impact.
        sound(impactPoint, SoundEvents.ROOTED_DIRT_BREAK, 1.0F, 0.5F);
        sound(impactPoint, SoundEvents.GRAVEL_BREAK, 0.9F, 0.45F);
        sound(impactPoint, SoundEvents.MUD_BREAK, 0.85F, 0.55F);
        sound(impactPoint, SoundEvents.STONE_BREAK, 0.7F, 0.6F);

        Vec3 g = ground();
        // Heading of the aim in the XZ plane, measured from +X toward +Z. It centres the downrange
        // cone.
        double bearing = Math.atan2(dir.z, dir.x);

        // Wet floor splotches spraying from the burst point in a downrange cone.
        for (int i = 0; i < FLOOR_PATCHES; i++) {
            double theta = bearing + (rnd.nextDouble() - 0.5) * SPATTER_CONE;
            double r = unit * (0.30 + rnd.nextDouble() * 2.5);
            // Each splotch is raised by an extra 0.002 per index, so overlapping discs do not
            // z-fight.
            Vec3 p = new Vec3(g.x + Math.cos(theta) * r, groundY + 0.035 + i * 0.002,
                g.z + Math.sin(theta) * r);
            addPatch(p, (float) (unit * (0.18 + rnd.nextDouble() * 0.42)), false, rnd.nextInt(3) == 0);
        }

        // Mud slung onto the target. Each patch is stored as an OFFSET from the target
        // centre, pushed out to about half the box width so it sits on the surface.
        for (int i = 0; i < BODY_PATCHES; i++) {
            // Pulling the direction back along the aim puts the body patches mostly on the side
            // facing the caster.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).subtract(dir.scale(0.25)).normalize();
            // The vertical offset is skewed upward, covering from -0.175 to +0.325 of the box
            // height.
            double up = (rnd.nextDouble() - 0.35) * targetBox.getYsize() * 0.5;
            Vec3 at = targetCenter.add(out.scale(targetBox.getXsize() * 0.52)).add(0, up, 0);
            Patch p = addPatch(above(at), (float) (unit * (0.14 + rnd.nextDouble() * 0.18)), true, false);
            // The offset is stored from the point before above() is applied, so patchAt reapplies
            // the floor clamp as the target moves.
            p.offset = at.subtract(targetCenter);
        }

        // A tight secondary burst of grain off the target.
        for (int i = 0; i < 16; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.4)).normalize();
            mote(above(onTargetBody()), out.scale(0.16 + rnd.nextDouble() * 0.22).add(0, 0.08, 0),
                12 + rnd.nextInt(8), 0.05F * scale, SHEEN, MUD_DRY, 0.024F, 0.95F);
        }

        // A few solid lumps kicked off the burst.
        for (int i = 0; i < 6; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).normalize();
            Clod c = new Clod();
            c.pos = impactPoint.add(out.scale(unit * 0.3));
            c.vel = out.scale(0.12 + rnd.nextDouble() * 0.18).add(0, 0.08 + rnd.nextDouble() * 0.08, 0);
            c.size = (float) (unit * (0.05 + rnd.nextDouble() * 0.06));
            c.prev = c.pos;
            c.seed = rnd.nextLong();
            c.yaw = rnd.nextDouble() * Math.PI * 2.0;
            c.spin = (rnd.nextDouble() - 0.5) * 0.6;
            // Burst clods may push the list up to MAX_CLODS + 6. Any beyond that are built but
            // then dropped.
            if (clods.size() < MAX_CLODS + 6) {
                clods.add(c);
            }
        }

        // Dust rolling across the field on the blast.
        for (int i = 0; i < 12; i++) {
            double theta = bearing + (rnd.nextDouble() - 0.5) * SPATTER_CONE;
            Vec3 out = new Vec3(Math.cos(theta), 0, Math.sin(theta));
            puff(new Vec3(g.x, groundY + 0.15, g.z).add(out.scale(unit * 0.5)),
                out.scale(0.05 + rnd.nextDouble() * 0.05).add(0, 0.025, 0),
                26 + rnd.nextInt(12), 0.4F, 0.05F, DUST, 0.32F);
        }
    }

    private Patch addPatch(Vec3 at, float radius, boolean onBody, boolean stone) {
        Patch p = new Patch();
        p.at = at;
        p.radius = radius;
        p.onBody = onBody;
        p.stone = stone;
        // Run rate is between 0.6 and 1.3. Multiplied through in drawPatches, run is capped at
        // 1.2.
        p.runRate = 0.6F + rnd.nextFloat() * 0.7F;
        p.stoneLean = rnd.nextDouble() * Math.PI * 2.0;
        p.born = age;
        patches.add(p);
        return p;
    }

    // ===== rendering =====

    @Override
    protected void renderCore(VertexConsumer core, Vec3 toCam, Vector3f left, Vector3f up, float t) {
        if (dying) {
            return;
        }

        if (!burst) {
            Vec3 at = ballAt(t);
            float ballR = ballRadius(t);
            // A faint additive mantle around the ball while it builds and flies.
            FxGeometry.sphereBand(core, toCam, at, UP, ballR * 1.2F, 0.22F, 0.72F, 1, 10,
                SHEEN, MUD_DRY, 0.40F * fade, 0.12F * fade);
            return;
        }

        // A short flash at the impact: an expanding ring and a disc facing along the aim,
        // nudged slightly back toward the caster.
        if (burstFlash > 0.03F) {
            Vec3 impact = above(impactPoint);
            // The ring grows from 0.6 to 3.0 units as the flash decays from 1 to 0, while its
            // alpha falls with the flash.
            MoveFxDraw.camRing(core, toCam, left, up, impact, (float) (unit * (0.6 + (1.0F - burstFlash) * 2.4)),
                (float) (unit * 0.14), SHEEN, 0.55F * burstFlash * fade, 24);
            FxGeometry.disc(core, toCam, impact.subtract(dir.scale(unit * 0.06)), dir,
                (float) (unit * 0.9 * burstFlash), 18, SHEEN, MUD_DRY, 0.5F * burstFlash * fade, 0);
        }

        // Wet sheen over the splotches, fading as they dry.
        if (wet <= 0.05F) {
            return;
        }

        // Floor splotches only get a sheen near the impact.
        double near = unit * 1.2;
        for (Patch p : patches) {
            // Splotches on the floor farther than 1.2 units from the ground point get no sheen.
            // Body splotches always get one.
            if (!p.onBody && p.at.distanceToSqr(ground()) > near * near) {
                continue;
            }
            float lived = dryness(p, t);
            float a = 0.18F * wet * (1.0F - lived) * fade;
            if (a <= 0.02F) {
                continue;
            }
            Vec3 c = patchAt(p);
            if (p.onBody) {
                // A cap of sheen over the mud on the target's side.
                FxGeometry.sphereBand(core, toCam, c, UP, p.radius * 1.15F, 0.2F, 0.66F, 1, 8,
                    SHEEN, MUD_DRY, a, a * 0.3F);
            } else {
                FxGeometry.ring(core, toCam, c.x, c.y + 0.02, c.z, p.radius * 0.8F, p.radius * 0.35F,
                    SHEEN, a, PATCH_SIDES);
            }
        }
    }

    /** How dry a patch is at {@code t} (0 wet → 1 dry), given when it was born. */
    private float dryness(Patch p, float t) {
        // Drying is delayed by the length of the spatter phase. For example, if burst-to-spatter
        // takes 10 ticks, a patch born at the burst starts drying 10 ticks later and is fully dry
        // 8 ticks after that.
        return clamp01((t - p.born - (spatterEnd - burstTick)) / (float) DRY_TICKS);
    }

    /** Where a patch sits NOW — the floor ones are pinned, the body ones follow the mob. */
    private Vec3 patchAt(Patch p) {
        return p.onBody ? above(targetCenter.add(p.offset)) : p.at;
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 toCam, Vector3f left, Vector3f up, float t) {
        drawFeeds(fog, toCam, t);
        drawBall(fog, toCam, t);
        drawClods(fog, toCam, t);
        drawCrest(fog, toCam, t);
        drawFan(fog, toCam, t);
        drawPatches(fog, toCam, t);
    }

    /** The wet ropes drawing the field UP INTO the ball. Fades out just after the
     *  wind-up ends. */
    private void drawFeeds(VertexConsumer fog, Vec3 toCam, float t) {
        // The feeds stay for 2 ticks after the wind-up and fade linearly to zero over that time.
        if (t > gatherEnd + 2 || dying) {
            return;
        }
        // Math.max guards against dividing by zero, even though beat never returns less than 1.
        float grow = clamp01(t / Math.max(1.0F, gatherEnd));
        float alive = 1.0F - clamp01((t - gatherEnd) / 2.0F);
        float a = 0.85F * alive * fade;
        Vec3 scoop = scoopAt();
        Vec3 mouth = ballAt(t);

        for (int i = 0; i < FEEDS; i++) {
            double ang = i * (Math.PI * 2.0 / FEEDS) + t * 0.05;
            Vec3 root = scoop.add(Math.cos(ang) * unit * 0.32, 0, Math.sin(ang) * unit * 0.32);
            // The mouth moves with the ball, so the feeds bend with it.
            Vec3 bend = root.lerp(mouth, 0.55).add(0, unit * 0.12 * grow, 0);
            float rad = (float) (unit * 0.06 * grow);
            FxGeometry.cylinder(fog, toCam, root, bend, rad * 1.4F, rad, 7, MUD_DEEP, MUD_WET, a, a);
            FxGeometry.cylinder(fog, toCam, bend, mouth, rad, rad * 0.5F, 7, MUD_WET, MUD_DEEP, a, a * 0.6F);
        }
        // A wet disc at the scoop.
        FxGeometry.disc(fog, toCam, scoop, UP, (float) (unit * 0.45 * grow), 10,
            MUD_DEEP, MUD_WET, 0.7F * alive * fade, 0.2F * alive * fade);
    }

    /** The ball: rubble lumps nested unequally and tumbling together, with stones
     *  sticking out of the mass. */
    private void drawBall(VertexConsumer fog, Vec3 toCam, float t) {
        if (burst || dying) {
            return;
        }

        Vec3 at = ballAt(t);
        float ballR = ballRadius(t);
        double yaw = ballYaw(t);
        float a = 0.96F * fade;

        for (int i = 0; i < LUMPS; i++) {
            Vec3 p = lumpAt(i, at, ballR, t);
            FxGeometry.boulder(fog, toCam, p,
                ballR * 0.72F, ballR * 0.62F, ballR * 0.68F, 0.34F, lumpSeed[i], yaw + i,
                MUD_WET, MUD_DEEP, a);
        }

        // Solid stones tumbling with the lumps.
        for (int i = 0; i < STONES; i++) {
            Vec3 out = tumble(stoneDir[i], t);
            Vec3 base = at.add(out.scale(ballR * 0.6));
            Vec3 tip = at.add(out.scale(ballR * (0.95 + 0.25 * stoneSize[i])));
            FxGeometry.shard(fog, toCam, base, tip, (float) (ballR * 0.16 * stoneSize[i]),
                GRIT_DARK, GRIT, 0.95F * fade);
        }
    }

    /** Loose lumps, interpolated between ticks; landed ones fade partly over their
     *  remaining life. */
    private void drawClods(VertexConsumer fog, Vec3 toCam, float t) {
        // pt is the partial tick. This assumes t is ticks plus a partial tick, so clods
        // interpolate from prev to pos within the current tick.
        float pt = t - (float) Math.floor(t);
        for (Clod c : clods) {
            float lived = c.landed ? clamp01((t - c.landedAt) / (float) CLOD_LIFE) : 0.0F;
            // Landed clods fade only to 30% of full alpha by the end of CLOD_LIFE. Then they are
            // removed, not faded fully out.
            float a = 0.92F * (1.0F - lived * 0.7F) * fade;
            FxGeometry.boulder(fog, toCam, above(c.prev.lerp(c.pos, pt)),
                c.size, c.size * 0.8F, c.size * 0.9F, 0.4F, c.seed, c.yaw, MUD_WET, MUD_DEEP, a);
        }
    }

    /** The burst made solid: a crest swelling out along the aim at the impact. */
    private void drawCrest(VertexConsumer fog, Vec3 toCam, float t) {
        if (!burst) {
            return;
        }
        // The crest swells over 3 ticks, holds, then fades over the next 5 ticks, so it is gone
        // about 8 ticks after the burst.
        float crest = clamp01((t - burstTick) / 3.0F);
        float life = 1.0F - clamp01((t - burstTick - 3.0F) / 5.0F);
        if (life <= 0.02F) {
            return;
        }
        // Passing -POLE to 0 gives the half sphere facing back along the aim.
        FxGeometry.sphereBand(fog, toCam, above(impactPoint), dir,
            (float) (unit * 0.55 * crest), -POLE, 0, 2, 12, MUD_DEEP, MUD_WET,
            0.9F * life * fade, 0.55F * life * fade);
    }

    /** The mud fan: tapered walls around a downrange arc, tallest at the centre, joined
     *  by a ridge along their tops. */
    private void drawFan(VertexConsumer fog, Vec3 toCam, float t) {
        if (!burst) {
            return;
        }
        float since = t - burstTick;
        if (since < 0) {
            return;
        }
        float grow = clamp01(since / 5.0F);
        // The fan reaches full size over 5 ticks. It holds until FAN_OUT ticks after the burst,
        // then fades over FAN_IN ticks.
        float life = 1.0F - clamp01((since - FAN_OUT) / FAN_IN);
        if (life <= 0.02F) {
            return;
        }

        double bearing = Math.atan2(dir.z, dir.x);
        double reach = unit * (0.5 + 2.0 * grow);
        Vec3 base = new Vec3(ground().x, fieldY() + 0.03, ground().z);

        // There are FAN_PANELS+1 edges, so the first edge draws nothing. It only sets the previous
        // foot, tip and height, and each later edge closes one span.
        Vec3 lastFoot = null;
        Vec3 lastTip = null;
        float lastH = 0;
        for (int i = 0; i <= FAN_PANELS; i++) {
            double u = i / (double) FAN_PANELS;
            // The fan spans bearing ± FAN_SPAN radians.
            double ang = bearing + (u - 0.5) * 2.0 * FAN_SPAN;
            Vec3 foot = base.add(Math.cos(ang) * reach, 0, Math.sin(ang) * reach);
            // The fan's height at this panel: full at the centre, low at the edges.
            float term = (float) (1.0 - Math.abs(u - 0.5) * 2.0);
            // Edge walls are 0.15 units high and the centre wall is 1.1 units high. All of them
            // shrink with life.
            float h = (float) (unit * (0.15 + 0.95 * term) * life);
            Vec3 tip = foot.add(0, h, 0);
            if (lastFoot != null) {
                // A wall from the last panel to this one, at their average height.
                FxGeometry.wall(fog, toCam, lastFoot, foot, (h + lastH) * 0.5F,
                    MUD_DEEP, MUD_WET, 0.9F * life * fade, 0.3F * life * fade);
                // The ridge along the top of this span.
                FxGeometry.cylinder(fog, toCam, lastTip, tip, (float) (unit * 0.06 * life),
                    (float) (unit * 0.06 * life), 6, MUD_WET, MUD_DEEP, 0.85F * life * fade, 0.85F * life * fade);
            }
            lastFoot = foot;
            lastTip = tip;
            lastH = h;
        }
    }

    /** The splotches: wet mud that grows in, runs, dries and fades on the tail. Body
     *  splotches are caps that sag down the target; floor splotches are discs, some with
     *  a stone standing in them. */
    private void drawPatches(VertexConsumer fog, Vec3 toCam, float t) {
        // They fade out on the tail of the move.
        float tail = 1.0F - clamp01((t - (moveEnd - 4)) / 8.0F);
        for (Patch p : patches) {
            // Patches grow in over 4 ticks from when they were born. A patch born this tick is
            // skipped.
            float grow = clamp01((t - p.born) / 4.0F);
            if (grow <= 0) {
                continue;
            }
            float lived = dryness(p, t);
            int faceCol = FxGeometry.lerpColor(MUD_WET, MUD_DRY, lived);
            int rimCol = FxGeometry.lerpColor(MUD_DEEP, MUD_DRY, lived * 0.7F);
            float a = 0.9F * tail * fade;
            if (a <= 0.02F) {
                continue;
            }
            // Running only starts at spatterEnd and takes half of the settle phase. It also scales
            // by (1 − dryness), so dry mud stops running.
            float run = Math.min(1.2F, clamp01((t - spatterEnd)
                / Math.max(1.0F, (moveEnd - spatterEnd) * 0.5F)) * p.runRate) * (1.0F - lived);
            Vec3 at = patchAt(p);

            if (p.onBody) {
                // The body cap sags down by up to 0.36 of the box height, at the 1.2 run cap.
                Vec3 lowCap = at.subtract(0, targetBox.getYsize() * 0.3 * run, 0);
                FxGeometry.sphereBand(fog, toCam, lowCap, UP, p.radius * grow,
                    -POLE, POLE, 2, 8, rimCol, faceCol, a, a * 0.85F);
                if (run > 0.02F) {
                    FxGeometry.cylinder(fog, toCam, at, lowCap, p.radius * 0.85F,
                        p.radius * 1.15F, 8, rimCol, faceCol, a * 0.8F, a);
                }
            } else {
                FxGeometry.disc(fog, toCam, at, UP, p.radius * grow, 10, faceCol, rimCol, a, a * 0.35F);
                if (run > 0.02F) {
                    FxGeometry.disc(fog, toCam, at.add(dir.scale(p.radius * 0.5 * run)), UP,
                        p.radius * 0.55F * grow, 10, faceCol, rimCol, a, a * 0.35F);
                }
            }

            // A leaning stone standing in the splotch.
            if (p.stone) {
                Vec3 lean = new Vec3(Math.cos(p.stoneLean), 0, Math.sin(p.stoneLean));
                Vec3 base = at.add(lean.scale(p.radius * 0.3));
                Vec3 tip = base.add(lean.scale(p.radius * 0.25)).add(0, p.radius * 0.55, 0);
                FxGeometry.shard(fog, toCam, base, tip, p.radius * 0.18F, GRIT_DARK, GRIT, 0.9F * tail * fade);
            }
        }
    }
}
