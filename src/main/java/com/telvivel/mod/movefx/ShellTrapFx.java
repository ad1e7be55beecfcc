package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shell Trap: shells seat one by one on a ring behind the caster and arm the
 * lid, the lid blows and a flame cone runs out to the target, then a fire
 * curtain stands across the impact point while torn floor plates and
 * splinters fly, and the field smoulders out.
 */
final class ShellTrapFx extends AbstractMoveFx {

    private static final int SHELL = 0xFF6B4A2F;
    private static final int SHELL_DARK = 0xFF35240F;
    private static final int TRIGGER = 0xFFFF2A1E;
    private static final int EMBER = 0xFFFF5A12;
    private static final int FIRE = 0xFFFF8A22;
    private static final int WHITE_HOT = 0xFFFFF4D2;
    private static final int SMOKE = 0xFF231D17;
    private static final int TAN = 0xFF6E6154;

    /** The beat schedule at 60 ticks; scaled by {@code duration/60}. */
    private static final int NOMINAL_TICKS = 60;
    private static final int SET_END_N = 20;     // shells seat and the lid arms
    private static final int SPRING_END_N = 28;  // lid blows, cone runs to the target
    private static final int BLAST_END_N = 42;   // blast + fire + rubble settle

    private static final int CHARGES = 8;
    private static final double CHARGE_RING = 0.55;   // radius of the shell ring
    private static final double VENT_REACH = 0.85;    // length of the vent jets at release
    private static final double SHELL_BEHIND = 0.55;  // shell set back behind the caster
    private static final double SHELL_DROP = 0.45;    // shell set below the caster's source point

    private static final int CONE_SIDES = 14;
    private static final int CONE_STRANDS = 6;
    private static final int CONE_STRAND_POINTS = 7;
    private static final int MAX_DEBRIS = 22;
    private static final float SEAT_SHARE = 0.55F;    // share of the set phase in which the shells seat
    private static final int TICK_GAP = 4;

    private static final double CONE_LIFT = 0.55;

    private static final float CURTAIN_GROW = 5.0F;   // ticks for the wall to reach full height
    private static final double CURTAIN_LEAN = 0.8;   // forward offset of the curtain's front face
    private static final double CURTAIN_DEPTH = 0.6;  // back-to-front band depth (blocks)
    private static final float CURTAIN_BACK_TALL = 0.7F; // back face height relative to front

    private static final int FLOOR_PLATES = 10;
    private static final float CLEAR_MOUTH = 0.2F;    // cone mouth radius at the end of the clear run
    private static final float FULL_MOUTH = 1.25F;    // the cone's full mouth radius
    private static final float CLEAR_RUN = 1.5F;      // distance the cone runs before it widens
    private static final int RIM_TONGUES = 8;
    private static final int CURTAIN_PANELS = 9;

    /** A torn floor plate thrown up by the blast. */
    private static final class Plate {
        Vec3 pos;
        Vec3 vel;
        double yaw;
        double spin;
        long seed;
        float hx;
        float hz;
    }

    /** A flying shard of the torn floor, stretched along its travel axis. */
    private static final class Splinter {
        Vec3 pos;
        Vec3 vel;
        Vec3 axis;
        float length;
        float width;
        int lived;
        int life;
    }

    private final List<Plate> plates = new ArrayList<>();
    private final List<Splinter> splinters = new ArrayList<>();

    private final int setEnd;
    private final int springEnd;
    private final int blastEnd;
    private final long curtainSeed;

    // Rolled once per cast so the panel heights stay fixed.
    private final float[] panelScale = new float[CURTAIN_PANELS];

    private double floorY;
    private Vec3 blastFrom = Vec3.ZERO;
    private Vec3 blastAt = Vec3.ZERO;
    private Vec3 curtainSide = new Vec3(1, 0, 0);
    private double curtainHalf = 2.5;

    private int seated;          // shells visibly seated in the ring
    private float seam;          // the lid seam's glow, 0..1
    private float flash;         // the release bloom
    private float cone;          // the flame cone while it runs
    private float curtain;       // the standing fire wall
    private float shock;         // camera ring over the kill zone
    private float smoulder;      // how far the shell has charred
    private boolean armed;
    private boolean sprung;
    private boolean blown;

    ShellTrapFx(Vec3 source, Entity target, Vec3 targetFallback, float scale,
              int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Beat boundaries for this cast; at the nominal 60 ticks they are 20, 28 and 42.
        setEnd = beat(SET_END_N);
        // Keeps the spring at least 5 ticks long after the set, so coneRun never divides by zero
        // or a negative span even on very short casts where beats round together.
        springEnd = Math.max(setEnd + 5, beat(SPRING_END_N));
        // The blast phase always lasts at least 8 ticks past the spring, so the curtain has time
        // to grow (CURTAIN_GROW is 5 ticks) before the aftermath starts shrinking it.
        blastEnd = Math.max(springEnd + 8, beat(BLAST_END_N));
        // The curtain seed is drawn from the shared random once, so the panel heights below are
        // fixed for the whole cast.
        curtainSeed = rnd.nextLong();
        floorY = targetBox.minY;
        Random r = new Random(curtainSeed);
        for (int i = 0; i < CURTAIN_PANELS; i++) {
            // A jagged fire front, not a railing: alternate low and full-height
            // panels with seeded wobble.
            panelScale[i] = (i % 2 == 0 ? 0.55F : 1.15F) * (0.8F + r.nextFloat() * 0.5F);
        }
    }

    /** Scale a 60-tick beat to this cast's duration. */
    private int beat(int nominal) {
        // Never returns less than 1. With a 30-tick cast, beat(20) is round(20 * 30 / 60) = 10;
        // with a 3-tick cast, beat(20) rounds to 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /** Horizontal unit aim — the line the shell is set along and the blast runs. */
    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A vertical or zero aim has no horizontal part, so it falls back to +X to keep later
        // normalize and cross calls away from a zero vector.
        return flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    /** The shell's face: behind and below the caster, where the cone leaves from. */
    private Vec3 shellFace() {
        return source.subtract(flatAim().scale(SHELL_BEHIND)).subtract(0, SHELL_DROP, 0);
    }

    /** Rear end of the running cone; it pulls away from the shell as the run goes on. */
    private Vec3 coneTail(float run) {
        // At run 0 the tail sits on the shell face, and at run 1 it sits on blastFrom. Because
        // blastFrom is set to shellFace() at release, the tail only moves if the caster moves
        // during the spring.
        return blastFrom.lerp(shellFace(), 1.0F - run);
    }

    /** Front end of the running cone, lifted at first and settling onto the impact point. */
    private Vec3 coneHead(float run) {
        // The lift fades linearly with run: at run 0 the head is CONE_LIFT (0.55) above blastFrom,
        // and at run 1 it lands exactly on impactPoint.
        return blastFrom.lerp(impactPoint, run).add(0, CONE_LIFT * (1.0F - run), 0);
    }

    /** Mouth radius: narrow over the clear run, then opening up to the full mouth. */
    private float coneMouth(float run) {
        // This is the live distance to impactPoint, so a moving target changes the mouth from tick
        // to tick.
        float span = (float) impactPoint.subtract(blastFrom).length();
        float covered = run * span;
        // Over the first CLEAR_RUN blocks the radius grows from 0.1 to 0.2, which is CLEAR_MOUTH,
        // so the two branches meet without a jump.
        if (covered < CLEAR_RUN) {
            return 0.1F + 0.1F * (covered / CLEAR_RUN);
        }
        // The max(1, …) guards short spans where span − CLEAR_RUN is small, zero or negative. For
        // a 6-block span at run 1, covered is 6, giving 0.2 + 1.05 × clamp(4.5 / 4.5) = 1.25.
        return CLEAR_MOUTH + (FULL_MOUTH - CLEAR_MOUTH)
                * clamp01((covered - CLEAR_RUN) / Math.max(1.0F, span - CLEAR_RUN));
    }

    /** The point of one shell on the charge ring. */
    private Vec3 chargeAt(int index, Vec3 muzzle) {
        // Shells are spaced evenly around the aim axis; with 8 charges each step is 45°.
        double a = index * (Math.PI * 2 / CHARGES);
        return muzzle.add(aroundAim(a).scale(CHARGE_RING));
    }

    /** Cone progress through the spring, 0..1. */
    private float coneRun(float t) {
        // The divisor is always at least 5, because the constructor keeps springEnd at least
        // setEnd + 5.
        return clamp01((t - setEnd) / (float) (springEnd - setEnd));
    }

    /** Clamp to 0..1. */
    private static float clamp01(float f) {
        return f < 0 ? 0 : (f > 1 ? 1 : f);
    }

    private static float ease(float k) {
        // Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends. This is
        // only valid for input already clamped to 0..1.
        return k * k * (3 - 2 * k);
    }

    private float panelTall(int i, float base) {
        return base * panelScale[i];
    }

    @Override
    protected void onTick() {
        // Track the lowest floor the target has stood on.
        floorY = Math.min(floorY, targetBox.minY);

        if (age == 1) {
            sound(source, SoundEvents.ARMOR_EQUIP_TURTLE.value(), 0.75f, 0.8f);
            sound(source, SoundEvents.COPPER_PLACE, 0.6f, 0.9f);
        }

        // ── The set: shells seat onto the ring one by one ───────────────────
        if (age <= setEnd) {
            // All shells are seated by 55% of the set. With setEnd 20 that is 11 ticks: at age 11,
            // round(8 × 11 / 11) = 8. The min keeps the count at CHARGES afterwards.
            int want = Math.min(CHARGES, Math.round(CHARGES * age / (setEnd * SEAT_SHARE)));
            // A loop rather than a single increment, so a tick that skips ahead still seats,
            // sounds and sparks every shell in between.
            while (seated < want) {
                seated++;
                Vec3 seat = chargeAt(seated - 1, shellFace());
                // Each seat ticks higher in pitch, capped at 2.0, which is the usual upper limit
                // for sound pitch.
                sound(seat, SoundEvents.COPPER_HIT, 0.5f, Math.min(2.0f, 1.25f + 0.07f * seated));
                sound(seat, SoundEvents.CHAIN_PLACE, 0.35f, 1.4f);
                for (int b = 0; b < 3; b++) {
                    mote(seat.add(jitter(0.08)), jitter(0.03), 7, 0.035f,
                            TRIGGER, EMBER, 0.0f, 0.9f);
                }
            }
            if (seated < CHARGES) {
                gatherSelf(0.35f);
            } else {
                // Arming fires once, on the first tick all shells are seated.
                if (!armed) {
                    armed = true;
                    seam = 1.0f;
                    sound(shellFace(), SoundEvents.COPPER_BULB_TURN_ON, 0.7f, 0.75f);
                    sound(shellFace(), SoundEvents.IRON_DOOR_CLOSE, 0.45f, 1.55f);
                }
                // Armed: brace, with a soft tick every few ticks.
                braceSelf(0.75f);
                if (age % TICK_GAP == 0) {
                    sound(shellFace(), SoundEvents.COPPER_HIT, 0.28f, 1.95f);
                }
            }
            if (armed) {
                // The seam glow pulses between 0.1 and 1.0 while armed. This overrides the seam =
                // 1 set at arming on the same tick.
                seam = 0.55f + 0.45f * (float) Math.sin(age * 0.55);
            }
            // Nothing after the set phase may run before setEnd; each phase returns so that only
            // one phase body runs per tick.
            return;
        }

        // ── The instant of release: the lid blows off, the cone streams ─────
        if (!sprung) {
            // The release runs once, on the first tick past setEnd. blastFrom is frozen here, so
            // the cone keeps its launch point even if the caster moves.
            sprung = true;
            flash = 1.0f;
            cone = 1.0f;
            blastFrom = shellFace();
            recoilSelf(0.5f, 0.0f);
            sound(blastFrom, SoundEvents.FIRECHARGE_USE, 1.0f, 0.7f);
            sound(blastFrom, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 1.3f);
            sound(blastFrom, SoundEvents.BLAZE_SHOOT, 0.8f, 0.6f);
            // Shake the heavy instant so the release reads against real weight.
            traumaNear(0.28f, 24.0);
            // Sparks kick out from each shell on the ring.
            for (int i = 0; i < CHARGES; i++) {
                Vec3 seat = chargeAt(i, blastFrom);
                // Each spark flies radially off its shell, plus a forward push along the aim.
                mote(seat, seat.subtract(blastFrom).normalize().scale(0.1)
                                .add(flatAim().scale(0.22)),
                        12, 0.06f, WHITE_HOT, TRIGGER, 0.01f, 0.94f);
            }
        }

        if (age <= springEnd) {
            // Brace while the cone runs out to the target.
            float run = ease(coneRun(age));
            braceSelf(0.6f);

            Vec3 head = coneHead(run);
            // Flame licking out of the mouth as it runs.
            for (int i = 0; i < 3; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(head.add(out.scale(0.3 + run * 0.8)), out.scale(0.07).add(flatAim().scale(0.12)),
                        9, 0.055f, rnd.nextBoolean() ? FIRE : EMBER, WHITE_HOT, 0.006f, 0.94f);
            }
            // ...and smoke roiling out behind it.
            if (age % 2 == 0) {
                puff(head.add(jitter(0.3)), flatAim().scale(0.06).add(0, 0.03, 0),
                        22 + rnd.nextInt(8), 0.3f, 0.05f, SMOKE, 0.26f);
                sound(head, SoundEvents.FIRE_EXTINGUISH, 0.35f, 0.65f + rnd.nextFloat() * 0.3f);
            }
            // The flash decays geometrically. From 1 it drops below the 0.04 render cutoff after
            // 10 ticks (0.7^10 ≈ 0.028).
            flash *= 0.7f;
            return;
        }

        // ── The blast: a wall of fire over the kill zone ────────────────────
        if (!blown) {
            // The blast runs once. blastAt freezes the impact point here, so the curtain, debris
            // and smoke stay put even if the target is knocked away.
            blown = true;
            blastAt = impactPoint;
            // The curtain stands PERPENDICULAR to the aim so it reads wide.
            curtainSide = flatAim().cross(new Vec3(0, 1, 0)).normalize();
            // The curtain's half-width is at least 2.2 blocks, and wider for large targets; a
            // 0.6-wide box gives 1.92, so the minimum 2.2 is used.
            curtainHalf = Math.max(2.2, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 3.2);
            // A small non-zero start value is needed because curtain > 0.03 gates rendering and
            // the decay later multiplies it.
            curtain = 0.001f;
            shock = 1.0f;
            cone = 0.0f;
            // The hit lands on the blast tick, at the same moment as the first curtain frame.
            strikeTarget(1.7F, AbstractMoveFx.React.KNOCKDOWN);
            // The blast rocks the frame.
            traumaNear(0.9f, 42.0);
            sound(blastAt, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.45f);
            sound(blastAt, SoundEvents.WARDEN_SONIC_BOOM, 0.75f, 0.8f);
            sound(blastAt, SoundEvents.FIRECHARGE_USE, 0.9f, 0.55f);
            sound(blastAt, SoundEvents.STONE_BREAK, 0.75f, 0.55f);
            tearFloor();
            // throwSplinter stops at MAX_DEBRIS (22), so these 16 always fit on the first call.
            for (int i = 0; i < 16; i++) {
                throwSplinter();
            }
            for (int i = 0; i < 14; i++) {
                Vec3 out = jitter(1.0);
                // A near-zero jitter would normalize to NaN, so it is replaced by straight up.
                out = out.lengthSqr() < 1.0e-4 ? new Vec3(0, 1, 0) : out.normalize();
                mote(blastAt, out.scale(0.24 + rnd.nextDouble() * 0.4).add(0, 0.14, 0),
                        16 + rnd.nextInt(12), 0.075f, rnd.nextBoolean() ? WHITE_HOT : FIRE, EMBER,
                        0.022f, 0.94f);
            }
            // Soot rolling out along the curtain line.
            for (int i = 0; i < 10; i++) {
                Vec3 out = curtainSide.scale((rnd.nextDouble() - 0.5) * 2 * curtainHalf);
                // A puff offset of exactly zero on the curtain line would normalize to NaN; the
                // random k makes that practically unreachable, though not impossible.
                puff(new Vec3(blastAt.x, floorY + 0.25, blastAt.z).add(out),
                        out.normalize().scale(0.1).add(0, 0.06, 0), 32 + rnd.nextInt(14),
                        0.45f, 0.07f, SMOKE, 0.36f);
            }
        }

        if (age <= blastEnd) {
            // The curtain reaches full height 5 ticks after the blast, in steps of 0.2 per tick.
            curtain = Math.min(1f, curtain + 1f / CURTAIN_GROW);
            // Licks climb the standing wall.
            if (age % 2 == 0) {
                double k = (rnd.nextDouble() - 0.5) * 2 * curtainHalf;
                Vec3 at = new Vec3(blastAt.x, floorY + 0.2, blastAt.z)
                        .add(curtainSide.scale(k));
                mote(at, new Vec3(0, 0.18 + rnd.nextDouble() * 0.16, 0).add(jitter(0.05)),
                        16 + rnd.nextInt(10), 0.06f, FIRE, WHITE_HOT, 0.012f, 0.95f);
            }
            if (age % 3 == 0) {
                sound(blastAt, SoundEvents.LAVA_POP, 0.5f, 0.6f + rnd.nextFloat() * 0.5f);
            }
            // Gravel cracking around the blast.
            if (age % 5 == 0) {
                sound(blastAt.add(jitter(3.0)), SoundEvents.GRAVEL_BREAK, 0.45f,
                        0.7f + rnd.nextFloat() * 0.4f);
            }
            advance();
            shock *= 0.8f;
            flash *= 0.7f;
            // The shell chars while the wall burns.
            smoulder = Math.min(1f, smoulder + 0.1f);
            return;
        }

        // ── Aftermath: the wall dies, smoke pours up from the shell ─────────
        if (age == blastEnd + 1) {
            sound(blastAt, SoundEvents.FIRE_AMBIENT, 0.7f, 0.55f);
            sound(source, SoundEvents.FIRE_EXTINGUISH, 0.55f, 0.7f);
        }
        // In the aftermath the curtain stops rendering after about 33 ticks, when 0.9^n drops
        // below 0.03.
        curtain *= 0.9f;
        smoulder = Math.max(0f, smoulder - 0.02f);
        seam *= 0.92f;
        if (age % 2 == 0) {
            // The spent shell smoking.
            puff(shellFace().add(jitter(0.25)), new Vec3(0, 0.07, 0).add(jitter(0.015)),
                    30 + rnd.nextInt(12), 0.28f, 0.045f, SMOKE, 0.3f);
        }
        // Residual smoke and embers rising along the curtain line.
        if (age % 3 == 0) {
            double k = (rnd.nextDouble() - 0.5) * 2 * curtainHalf;
            Vec3 at = new Vec3(blastAt.x, floorY + 0.15, blastAt.z).add(curtainSide.scale(k));
            puff(at, new Vec3(0, 0.05, 0), 34 + rnd.nextInt(14), 0.36f, 0.05f, SMOKE, 0.26f);
            mote(at, new Vec3(0, 0.09, 0).add(jitter(0.03)), 18, 0.045f, EMBER, FIRE, 0.006f, 0.96f);
        }
        // The last of the fire hissing out.
        if (age % 6 == 0) {
            sound(blastAt, SoundEvents.FIRE_EXTINGUISH, 0.3f, 1.45f);
        }
        // Rubble shifting around the blast.
        if (age % 8 == 0) {
            sound(blastAt.add(jitter(2.5)), SoundEvents.STONE_FALL, 0.35f, 0.7f);
        }
        advance();
        shock *= 0.86f;
    }

    /** Tear floor plates up along the curtain line. */
    private void tearFloor() {
        for (int i = 0; i < FLOOR_PLATES; i++) {
            // Plates are spread evenly across the full curtain width. This needs FLOOR_PLATES to
            // be at least 2, or the division is by zero.
            double t = i / (double) (FLOOR_PLATES - 1);
            double k = (t - 0.5) * 2 * curtainHalf;
            Plate p = new Plate();
            p.pos = new Vec3(blastAt.x, floorY + 0.10, blastAt.z)
                    .add(curtainSide.scale(k))
                    .add(flatAim().scale(-0.3 + rnd.nextDouble() * 0.6));
            // Forward and sideways blowout plus a vertical kick.
            p.vel = flatAim().scale(0.10 + rnd.nextDouble() * 0.16)
                    .add(curtainSide.scale((rnd.nextDouble() - 0.5) * 0.16))
                    .add(0, 0.22 + rnd.nextDouble() * 0.18, 0);
            p.yaw = rnd.nextDouble() * Math.PI * 2;
            p.spin = (rnd.nextDouble() - 0.5) * 0.28;
            p.seed = rnd.nextLong();
            p.hx = 0.34f + rnd.nextFloat() * 0.28f;
            p.hz = 0.30f + rnd.nextFloat() * 0.26f;
            plates.add(p);
        }
    }

    private void throwSplinter() {
        // Caps the live shard count so that repeated throws cannot grow the list without limit.
        if (splinters.size() >= MAX_DEBRIS) {
            return;
        }
        Splinter s = new Splinter();
        Vec3 out = jitter(1.0);
        // A near-zero jitter would normalize to NaN, so it is replaced by straight up.
        out = out.lengthSqr() < 1.0e-4 ? new Vec3(0, 1, 0) : out.normalize();
        s.pos = blastAt;
        s.vel = out.scale(0.24 + rnd.nextDouble() * 0.30).add(0, 0.16 + rnd.nextDouble() * 0.18, 0);
        s.axis = s.vel.normalize();
        s.life = 26 + rnd.nextInt(14);
        s.length = 0.28f + rnd.nextFloat() * 0.30f;
        s.width = 0.055f + rnd.nextFloat() * 0.05f;
        splinters.add(s);
    }

    /** Drive the torn plates and shards forward one game tick. */
    private void advance() {
        for (Plate p : plates) {
            // A plate that has landed and is falling is held on the floor: its vertical speed is
            // cut, its sliding is halved and its spin is damped.
            if (p.pos.y <= floorY + 0.08 && p.vel.y <= 0) {
                p.vel = new Vec3(p.vel.x * 0.5, 0, p.vel.z * 0.5);
                p.pos = new Vec3(p.pos.x, floorY + 0.08, p.pos.z);
                p.spin *= 0.55;
            } else {
                // Gravity of 0.034 per tick with 1% drag.
                p.vel = p.vel.add(0, -0.034, 0).scale(0.99);
            }
            p.pos = p.pos.add(p.vel);
            p.yaw += p.spin;
        }
        Iterator<Splinter> it = splinters.iterator();
        while (it.hasNext()) {
            Splinter s = it.next();
            s.vel = s.vel.add(0, -0.020, 0).scale(0.985);
            s.pos = s.pos.add(s.vel);
            // The shard keeps its last axis when almost still, so normalize never sees a zero
            // vector.
            if (s.vel.lengthSqr() > 1.0e-5) {
                s.axis = s.vel.normalize();
            }
            s.lived++;
            // A shard is removed at the end of its life or when it reaches the floor, so it is
            // never drawn below ground.
            if (s.lived >= s.life || s.pos.y <= floorY + 0.05) {
                it.remove();
            }
        }
    }

    // ── Rendering ────────────────────────────────────────────────────────────

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                               Vector3f camUp, float t) {
        // ── The set: glowing caps on each seated shell and the lid seam ─────
        if (!blown && seated > 0) {
            Vec3 centre = shellFace();
            Vec3 forward = flatAim();
            // Dimmed once the lid has blown.
            float charge = sprung ? 0.25F : 1.0f;
            for (int i = 0; i < seated; i++) {
                Vec3 at = chargeAt(i, centre);
                FxGeometry.disc(buffer, cam, at.add(forward.scale(0.15)), forward, 0.085f, 8,
                        TRIGGER, EMBER, (0.55f + 0.35f * seam) * charge * fade, 0.15f * charge * fade);
                FxGeometry.shard(buffer, cam, at.add(forward.scale(0.15)), at.add(forward.scale(0.28)),
                        0.045f, TRIGGER, WHITE_HOT, 0.55f * charge * fade);
            }
            seamRing(buffer, cam, centre, forward, 0.341f,
                    0.035f, TRIGGER, (0.35f + 0.45f * seam) * charge * fade);
        }

        // ── The instant of release: vent jets off each shell, a throat disc,
        // a star and a camera ring ───────────────────────────────────────────
        if (flash > 0.04f) {
            Vec3 seat = shellFace();
            Vec3 forward = flatAim();
            for (int i = 0; i < RIM_TONGUES; i++) {
                Vec3 out = aroundAim(i * (Math.PI * 2 / RIM_TONGUES));
                Vec3 root = seat.add(out.scale(CHARGE_RING));
                Vec3 tip = root.add(out.scale(VENT_REACH * flash))
                        .add(forward.scale(0.2 * flash));
                FxGeometry.cylinder(buffer, cam, root, tip, 0.075f * flash,
                        0.018f, 6, WHITE_HOT, TRIGGER, 0.8f * flash * fade, 0f);
                // A spike along the aim off each vent.
                Vec3 head = root.add(forward.scale(0.18));
                FxGeometry.shard(buffer, cam, head,
                        head.add(forward.scale(0.45 * flash)),
                        0.05f * flash, TRIGGER, WHITE_HOT,
                        0.7f * flash * fade);
            }
            // The throat disc widens as the flash fades, laid along the aim.
            FxGeometry.disc(buffer, cam, seat.add(forward.scale(0.1)),
                    forward, (float) (CHARGE_RING * (0.8 + 0.9 * (1 - flash))), 14,
                    WHITE_HOT, TRIGGER, 0.55f * flash * fade, 0f);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, seat.x, seat.y, seat.z,
                    0.28f * flash, 0.08f, 6, TRIGGER, WHITE_HOT,
                    0.28f * flash * fade, t * 0.3f);
            // The camera ring spreads out of the throat.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, seat,
                    0.5f + (1 - flash) * 1.8f, 0.10f,
                    EMBER, 0.55f * flash * fade, 24);
        }

        // ── The running cone: a widening flame tongue from shell to target ──
        if (cone > 0.03f && !blown && !dying) {
            // t is the partial-tick time, so the cone moves smoothly between game ticks. coneRun
            // clamps it, so the value stays in 0..1.
            float run = ease(coneRun(t));
            Vec3 forward = flatAim();
            Vec3 tail = coneTail(run);
            Vec3 head = coneHead(run);
            float mouth = coneMouth(run);

            // Outer flame cone.
            FxGeometry.cylinder(buffer, cam, tail, head, 0.10f, mouth,
                    CONE_SIDES, EMBER, FIRE, 0.30f * fade, 0.16f * fade);
            // The bright core running down the throat.
            FxGeometry.cylinder(buffer, cam, tail, head, 0.06f,
                    mouth * 0.55f, CONE_SIDES, FIRE, WHITE_HOT,
                    0.55f * fade, 0.30f * fade);
            // The mouth, laid across the aim.
            FxGeometry.disc(buffer, cam, head, forward, mouth, 16,
                    WHITE_HOT, FIRE, 0.45f * fade, 0.05f * fade);
            // Fire swirling down the throat.
            for (int s = 0; s < CONE_STRANDS; s++) {
                Vec3[] swirl = new Vec3[CONE_STRAND_POINTS];
                for (int j = 0; j < CONE_STRAND_POINTS; j++) {
                    // The divisor 6 equals CONE_STRAND_POINTS − 1, so u runs from 0 to 1 from tail
                    // to head. Changing either constant means changing the other.
                    float u = j / 6f;
                    // The strands sit at 60° intervals, which matches CONE_STRANDS being 6.
                    double a = t * 0.22 + s * (Math.PI * 2 / CONE_STRANDS) + u * 2.2;
                    swirl[j] = tail.lerp(head, u).add(aroundAim(a).scale(0.08 + mouth * u));
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, swirl, 0.07f,
                        0.22f, WHITE_HOT, EMBER, 0.55f * fade, 0.18f * fade);
            }
            // The rim tongues dragging back from the mouth rim.
            for (int i = 0; i < RIM_TONGUES; i++) {
                Vec3 out = aroundAim(i * (Math.PI * 2 / RIM_TONGUES) + t * 0.12);
                Vec3 root = head.add(out.scale(mouth * 0.92));
                FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp,
                        root.x, root.y, root.z,
                        out.add(forward.scale(-0.6)).normalize(),
                        0.75f, 0.20f, FIRE, WHITE_HOT, 0.55f * fade,
                        t * 0.6f + i);
            }
        }

        // ── The fire wall: a band of panels across the aim, each with a front
        // face, a low hot base, a shorter back face, a top and a crest lick ──
        if (curtain > 0.03f) {
            // The wall height scales with curtain, so the wall rises over CURTAIN_GROW ticks. A
            // target 1.8 tall gives a full-height base of 2.43.
            float base = (float) Math.max(1.6, targetBox.getYsize() * 1.35) * curtain;
            Vec3 forward = flatAim();
            // The front face stands a little past the impact point; the back
            // face sits one band depth further on.
            Vec3 center = new Vec3(blastAt.x, floorY + 0.02, blastAt.z)
                    .add(forward.scale(CURTAIN_LEAN));
            Vec3 backC = center.add(forward.scale(CURTAIN_DEPTH));
            for (int i = 0; i < CURTAIN_PANELS; i++) {
                // Panel edges tile the full width from −curtainHalf to +curtainHalf with no gaps.
                // Neighbouring panels share an edge, and bend depends only on k, so the edges line
                // up.
                double t0 = i / (double) CURTAIN_PANELS;
                double t1 = (i + 1) / (double) CURTAIN_PANELS;
                double k0 = (t0 - 0.5) * 2 * curtainHalf;
                double k1 = (t1 - 0.5) * 2 * curtainHalf;
                // A slow sway along the aim so the band bends.
                double bend0 = Math.sin(k0 * 0.9 + t * 0.1) * 0.22;
                double bend1 = Math.sin(k1 * 0.9 + t * 0.1) * 0.22;
                Vec3 a = center.add(curtainSide.scale(k0)).add(forward.scale(bend0));
                Vec3 b = center.add(curtainSide.scale(k1)).add(forward.scale(bend1));
                Vec3 a2 = backC.add(curtainSide.scale(k0)).add(forward.scale(bend0));
                Vec3 b2 = backC.add(curtainSide.scale(k1)).add(forward.scale(bend1));
                float tall = panelTall(i, base);
                float tallBack = tall * CURTAIN_BACK_TALL;
                // Front face.
                FxGeometry.wall(buffer, cam, a, b, tall, WHITE_HOT, FIRE,
                        0.6f * curtain * fade, 0.10f * curtain * fade);
                // Hot base along the front face.
                FxGeometry.wall(buffer, cam, a, b, tall * 0.35f, WHITE_HOT, EMBER,
                        0.7f * curtain * fade, 0.25f * curtain * fade);
                // Back face.
                FxGeometry.wall(buffer, cam, a2, b2, tallBack, EMBER, FIRE,
                        0.45f * curtain * fade, 0.08f * curtain * fade);
                // Top joining the front and back faces.
                Vec3 aT = a.add(0, tall, 0), bT = b.add(0, tall, 0);
                Vec3 a2T = a2.add(0, tallBack, 0), b2T = b2.add(0, tallBack, 0);
                FxGeometry.quadFace(buffer, cam,
                        aT.x, aT.y, aT.z,
                        bT.x, bT.y, bT.z,
                        b2T.x, b2T.y, b2T.z,
                        a2T.x, a2T.y, a2T.z,
                        FIRE, 0.30f * curtain * fade);
                // Licks over the crest, leaning along the aim.
                Vec3 crest = a.lerp(b, 0.5).add(0, tall, 0);
                FxGeometry.flameLick(buffer, cam, camLeft, camUp, crest.x,
                        crest.y - tall * 0.25, crest.z, tall * 0.55f, 0.28f,
                        (float) (forward.x * 0.25), (float) (forward.z * 0.25),
                        EMBER, FIRE, WHITE_HOT, 0.65f * curtain * fade,
                        t * 0.45f + i, 6);
            }
            // Glow ring on the ground under the wall.
            FxGeometry.ring(buffer, cam, blastAt.x, floorY + 0.04, blastAt.z,
                    (float) (curtainHalf * 0.8), 0.4f, EMBER,
                    0.3f * curtain * fade, 30);
        }

        // ── The camera ring over the kill zone ──────────────────────────────
        if (shock > 0.04f) {
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, blastAt,
                    1.0f + (1 - shock) * 5.0f, 0.26f, WHITE_HOT,
                    0.6f * shock * fade, 30);
            FxGeometry.disc(buffer, cam, new Vec3(blastAt.x, floorY + 0.06, blastAt.z),
                    new Vec3(0, 1, 0), (float) (1.0 + (1 - shock) * curtainHalf), 24,
                    WHITE_HOT, EMBER, 0.42f * shock * fade, 0f);
        }

        // ── Flying shards of the torn floor ─────────────────────────────────
        for (Splinter s : splinters) {
            // The shard fades linearly to zero over its life. life is always at least 26, so the
            // divisor is never zero.
            float k = 1f - s.lived / (float) s.life;
            FxGeometry.shard(buffer, cam, s.pos, s.pos.add(s.axis.scale(s.length)), s.width,
                    EMBER, WHITE_HOT, 0.8f * k * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (seated > 0) {
            Vec3 centre = shellFace();
            Vec3 forward = flatAim();
            // The shell body darkens as it chars after the release.
            int body = sprung ? FxGeometry.lerpColor(SHELL, SHELL_DARK, Math.min(1.0f, smoulder + 0.4f)) : SHELL;
            FxGeometry.disc(fog, cam, centre.add(forward.scale(-0.06)), forward, 0.495f, 14,
                    SHELL_DARK, body, 0.45f * fade, 0.28f * fade);
            for (int i = 0; i < seated; i++) {
                Vec3 at = chargeAt(i, centre);
                FxGeometry.cylinder(fog, cam, at.subtract(forward.scale(0.1)),
                        at.add(forward.scale(0.15)), 0.085f, 0.07f, 8,
                        SHELL_DARK, body, 0.9f * fade, 0.9f * fade);
            }
        }
        // Torn plates.
        for (Plate p : plates) {
            FxGeometry.boulder(fog, cam, p.pos, p.hx, 0.14f, p.hz,
                    0.32f, p.seed, p.yaw, TAN, SHELL_DARK, 0.85f * fade);
        }
    }

    /** Ring of thin cylinder segments tracing the lid seam. */
    private void seamRing(VertexConsumer buffer, Vec3 cam, Vec3 centre, Vec3 axis,
                          float radius, float thick, int color, float alpha) {
        int steps = 18;
        // The seam is pushed 0.04 along the axis, just in front of the shell disc, so it draws
        // over it.
        Vec3 prev = centre.add(aroundAim(0).scale(radius)).add(axis.scale(0.04));
        for (int i = 1; i <= steps; i++) {
            // The loop ends at i = steps, where the angle equals 2π, which closes the ring back on
            // its start point.
            Vec3 p = centre.add(aroundAim(Math.PI * 2 * i / steps).scale(radius)).add(axis.scale(0.04));
            FxGeometry.cylinder(buffer, cam, prev, p, thick, thick, 4, color, WHITE_HOT,
                    alpha, alpha * 0.6f);
            prev = p;
        }
    }
}
