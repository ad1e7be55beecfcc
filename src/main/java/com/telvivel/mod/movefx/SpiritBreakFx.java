/*
 * Plays a timed fist-strike effect with sound, driven by a tick counter `age` whose beats are
 * rescaled to this instance's `duration`. Each tick, `onTick` moves through fixed phases. First
 * the raise, where the casing grows and plates seat one at a time. Then the swing, where fist
 * positions are recorded into `wake`. Then landing, where the core is placed and the target
 * struck, followed by the crack, the split and a fading tail. `renderCore` only reads that state
 * (`shell`, `platesOn`, `wake`, `flash`, the three latches, `gap`, `glow`, `seam`, the core
 * position) and draws it at time `t` against the same thresholds. The constructor must fix those
 * thresholds in strictly rising order, because each later phase tests a flag set by the one
 * before.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Spirit Break: a crystal-cased fist is raised over the user while three plates seat onto it one
 * by one, then it slams into the target. On landing a core is placed at the impact, a fissure
 * opens across it, and it splits into two halves along the split axis, throwing rays and three
 * plates outward while the seam fades.
 */
final class SpiritBreakFx extends AbstractMoveFx {

    /**
     * Packed colours, handed in pairs as start and end colours to the geometry and mote calls.
     */
    private static final int CANDY = 0xFFFF6FB5;
    private static final int CANDY_DEEP = 0xFFA61A63;
    private static final int PLATE = 0xFFFFB2D8;
    private static final int CRACK_WHITE = 0xFFFFF2F8;
    private static final int INNER = 0xFFFFD9EC;

    /** Durations are tuned against 48 ticks; remapped proportionally so the beats hold. */
    private static final int NOMINAL_TICKS = 48;
    /**
     * Number of plates seated during the raise; `platesOn` counts up to it.
     */
    private static final int PLATES = 3;

    /**
     * Nominal beats on the 48-tick scale, passed through `beat`; with 48 ticks the plates seat at
     * ticks 5, 9 and 13, just inside the raise that ends at 14.
     */
    private static final int PLATE_FIRST = 5;
    private static final int PLATE_STEP = 4;
    private static final int RAISE_END = 14;
    private static final int LAND_TICK = 24;
    private static final int FISSURE_TICK = 27;
    private static final int SPLIT_TICK = 30;
    private static final int BREAK_END = 36;
    /**
     * Bell tolls after the break; `onTick` pushes them at least 1 and 6 ticks past `breakEnd`.
     */
    private static final int TOLL_ONE = 38;
    private static final int TOLL_TWO = 44;
    private static final int TAIL_END = 48;
    /**
     * Ring and side counts for the fist's two sphere bands.
     */
    private static final int SHELL_RINGS = 2;
    private static final int SHELL_SIDES = 6;
    private static final int KNUCKLES = 4;
    /**
     * Used as the band's angular limit: -POLE to POLE gives the whole fist shell, while 0 to POLE
     * or -POLE to 0 gives one core half.
     */
    private static final float POLE = 1.5708F;

    /**
     * Two crack arms run in opposite directions along the split axis, each made of five segments,
     * so each arm stores six points.
     */
    private static final int CRACK_ARMS = 2;
    private static final int CRACK_STEPS = 5;

    /**
     * With six rays, `i / 5.0` runs from 0 to 1, and the margin keeps the fan between 0.14 and π -
     * 0.14 radians.
     */
    private static final int RAYS = 6;
    private static final double RAY_MARGIN = 0.14;

    private static final int CORE_RINGS = 3;
    private static final int CORE_SIDES = 7;

    /**
     * Longest the swing trail may grow; older points are dropped from the tail.
     */
    private static final int WAKE_POINTS = 7;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * May be null; `body` then falls back to a box around `source`.
     */
    private final Entity user;

    /**
     * Fist positions with the newest first, filled only during the swing and drawn as a ribbon.
     */
    private final Deque<Vec3> wake = new ArrayDeque<>();
    /**
     * Crack points fixed once in the constructor so the fissure keeps its shape from frame to
     * frame: V runs along the split axis, U runs across it.
     */
    private final double[][] crackU = new double[CRACK_ARMS][CRACK_STEPS + 1];
    private final double[][] crackV = new double[CRACK_ARMS][CRACK_STEPS + 1];

    /**
     * Phase ticks, computed once from `beat` and kept in strictly rising order.
     */
    private final int raiseEnd;
    private final int landTick;
    private final int fissureTick;
    private final int splitTick;
    private final int breakEnd;

    /**
     * Casing strength from 0 to 1. It ramps up during the raise, is multiplied by 0.7 each tick
     * between landing and crack, and is zeroed once cracked.
     */
    private float shell;
    private int platesOn;
    /**
     * Smoothed raise progress, which lifts the wind-up point above the shoulder.
     */
    private float lift;
    /**
     * Set to 1 on landing and multiplied by 0.8 every tick; it drives the expanding ring.
     */
    private float flash;

    /**
     * `gap` spreads the core halves. `glow` is 0.45 at the crack, 1 at the split, then decays to a
     * floor of 0.16. `seam` fades the fissure after `breakEnd`.
     */
    private float gap;
    private float glow;
    private float seam;
    /**
     * One-shot latches. Each later one also requires the earlier one, so they always set in the
     * order landed, cracked, split.
     */
    private boolean landed;
    private boolean cracked;
    private boolean split;

    /** Set on landing; the core follows the target by this offset. */
    private Vec3 coreOffset;
    /**
     * Null until landing; `renderCore` checks it before drawing the core.
     */
    private Vec3 coreAt;

    SpiritBreakFx(Vec3 source, Entity user, Entity target,
                  Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Each `Math.max` forces a minimum gap from the previous beat. For 24 ticks: raiseEnd 7
        // and landTick 12, then fissureTick max(14, 14) = 14, splitTick max(16, 15) = 16 and
        // breakEnd max(20, 18) = 20.
        raiseEnd = Math.max(4, beat(RAISE_END));
        landTick = Math.max(raiseEnd + 4, beat(LAND_TICK));
        fissureTick = Math.max(landTick + 2, beat(FISSURE_TICK));
        splitTick = Math.max(fissureTick + 2, beat(SPLIT_TICK));
        breakEnd = Math.max(splitTick + 4, beat(BREAK_END));

        // Point 0 sits at the centre. V grows linearly to +1 for arm 0 and -1 for arm 1. U is a
        // random sideways offset within ±0.21, tapering to 60% of that at the tip.
        for (int arm = 0; arm < CRACK_ARMS; arm++) {
            int sign = arm == 0 ? 1 : -1;
            for (int i = 0; i <= CRACK_STEPS; i++) {
                double f = (double) i / CRACK_STEPS;
                crackV[arm][i] = sign * f;
                crackU[arm][i] = i == 0
                        ? 0.0
                        : (rnd.nextDouble() - 0.5) * 0.42 * (1.0 - f * 0.4);
            }
        }
    }

    /** A nominal beat scaled to this instance's actual length. */
    private int beat(int nominal) {
        // Float division before rounding, so duration 24 with nominal 38 gives 19; the result is
        // never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float k) {
        return k < 0.0F ? 0.0F : (k > 1.0F ? 1.0F : k);
    }

    private static float smooth(float k) {
        // Smoothstep, which maps 0, 0.5 and 1 to themselves with eased ends; every caller clamps
        // its input to [0, 1] first.
        return k * k * (3.0F - 2.0F * k);
    }

    /** The user's drawn box, or a fixed box around the source once the user is gone. */
    private AABB body() {
        // The fallback box is 1 block wide and reaches from 1 below `source` to 0.5 above it.
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /** The launch aim flattened to the floor — the fist always gathers over the player's shoulder. */
    private Vec3 flatAim() {
        // When the aim is almost vertical the flattened vector vanishes, so +X stands in for a
        // heading.
        Vec3 f = new Vec3(dir.x, 0.0, dir.z);
        return f.lengthSqr() > 1.0e-6 ? f.normalize() : new Vec3(1.0, 0.0, 0.0);
    }

    /** Tick at which base plate {@code index} arms and seats itself. */
    private int plateTick(int index) {
        // Capped at `raiseEnd - 1` so each plate seats while `onTick` is still in its raise
        // branch. When beats collide in short runs, the ascending loop leaves `platesOn` at the
        // highest index.
        return Math.min(raiseEnd - 1, beat(PLATE_FIRST + PLATE_STEP * index));
    }

    /** The fist's radius, scaled from the user's width. */
    private float fistRadius() {
        // Never below 0.22: a width of 0.6 gives 0.156, so 0.22 is used.
        return (float) Math.max(0.22, body().getXsize() * 0.26);
    }

    /** The fist's centre at an instant of the build. */
    private Vec3 fistAt(float t) {
        // `t` is compared with the same tick thresholds as `age`. The fist holds over the shoulder
        // until `raiseEnd`, eases to the strike point by `landTick`, then rebounds; at `t ==
        // landTick` both the swing and the rebound give the strike point, so the path stays
        // continuous.
        AABB box = body();
        // The wind-up stands over the shoulder the move is thrown from.
        Vec3 over = box.getCenter().add(flatAim().scale(box.getXsize() * 0.26))
                .add(0.0, box.getYsize() * (0.26 + 0.58 * lift), 0.0);
        if (t <= raiseEnd) {
            return over;
        }
        if (t > landTick) {
            // The rebound pulls it back and up from the strike point.
            float r = smooth(clamp01((t - landTick) / 4.0F));
            // The rebound completes 4 ticks after landing, leaving the fist 1.8 radii back along
            // `dir` and half a radius up.
            return strikePoint().subtract(dir.scale(fistRadius() * 1.8 * r))
                    .add(0.0, fistRadius() * 0.5 * r, 0.0);
        }
        // For example, with raiseEnd 14 and landTick 24, t = 19 gives k = smooth(0.5) = 0.5, so
        // the fist is halfway to the strike point.
        float k = smooth(clamp01((t - raiseEnd) / (float) (landTick - raiseEnd)));
        return over.lerp(strikePoint(), k);
    }

    /** Where the fist lands — just short of the impact point, slightly raised. */
    private Vec3 strikePoint() {
        return impactPoint.subtract(dir.scale(fistRadius() * 0.9)).add(0.0, 0.06, 0.0);
    }

    /** Two nested shells around the fist. */
    private void casing(VertexConsumer buffer, Vec3 cam, Vec3 at, float r, float alpha) {
        // The inner shell is 62% of the radius, shaded lighter and slightly fainter than the outer
        // one.
        FxGeometry.sphereBand(buffer, cam, at, UP, r, -POLE, POLE, SHELL_RINGS, SHELL_SIDES,
                CANDY_DEEP, CANDY, alpha, alpha * 0.80F);
        FxGeometry.sphereBand(buffer, cam, at, UP, r * 0.62F, -POLE, POLE, SHELL_RINGS, SHELL_SIDES,
                CANDY, CRACK_WHITE, alpha * 0.85F, alpha * 0.70F);
    }

    /** One triangular plate with an outlined rim, seated against the shell along {@code out}. */
    private void plate(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 out, float r, float alpha) {
        // Seated just inside the shell radius; a three-sided disc forms the plate's face.
        Vec3 seat = at.add(out.scale(r * 0.95));
        FxGeometry.disc(buffer, cam, seat, out, r * 0.85F, 3, PLATE, CANDY_DEEP, alpha, alpha * 0.40F);
        Vec3 side = out.cross(UP);
        // When `out` is parallel to UP the cross product vanishes, so +X is used as the side axis.
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        Vec3 up = out.cross(side).normalize();
        Vec3 prev = null;
        Vec3 first = null;
        // Corners lie at 0°, 120° and 240°. The fourth pass returns to 360°, which closes the
        // triangle with the third edge, so three rim edges are drawn.
        for (int i = 0; i <= 3; i++) {
            double a = (Math.PI * 2.0 / 3.0) * i;
            Vec3 corner = seat.add(side.scale(Math.cos(a) * r * 0.85))
                    .add(up.scale(Math.sin(a) * r * 0.85));
            if (i == 0) {
                first = corner;
            }
            if (prev != null) {
                FxGeometry.cylinder(buffer, cam, prev, corner, 0.018F * scale, 0.018F * scale, 4,
                        CRACK_WHITE, PLATE, alpha, alpha);
            }
            prev = i == 3 ? first : corner;
        }
    }

    /** The core's position, following the target once the offset is known. */
    private Vec3 core() {
        // Before landing both fields are null, so this returns null; its callers run only once
        // `cracked` or `split` is set, or after the `coreAt` check.
        return coreOffset == null ? coreAt : targetCenter.add(coreOffset);
    }

    private float coreRadius() {
        // Scaled from the target's height, with a floor of 0.22.
        return (float) Math.max(0.22, targetBox.getYsize() * 0.22);
    }

    /** The axis the core splits along. */
    private Vec3 splitAxis() {
        // `splitAxis` and `faceAcross` are `aroundAim` taken a quarter turn apart.
        return aroundAim(Math.PI / 2.0);
    }

    /** The direction across the split. */
    private Vec3 faceAcross() {
        return aroundAim(0.0);
    }

    /** The forming, then open, fissure over the core. */
    private void fissure(VertexConsumer buffer, Vec3 cam, Vec3 at, float reach, float open,
                         float alpha) {
        // Step i is drawn only while i/5 ≤ `open`. At `fissureTick + 2`, `open` is 0.7, so three
        // segments show; all five appear by about 2.9 ticks in. Each segment's radius tapers
        // toward the tip.
        Vec3 across = faceAcross();
        Vec3 along = splitAxis();
        for (int arm = 0; arm < CRACK_ARMS; arm++) {
            Vec3 prev = at;
            for (int i = 1; i <= CRACK_STEPS; i++) {
                float f = i / (float) CRACK_STEPS;
                if (f > open) {
                    break;
                }
                Vec3 next = at.add(along.scale(crackV[arm][i] * reach))
                        .add(across.scale(crackU[arm][i] * reach));
                FxGeometry.cylinder(buffer, cam, prev, next,
                        0.03F * scale * (1.0F - f * 0.6F),
                        0.03F * scale * (1.0F - (f + 0.2F) * 0.6F),
                        4, CRACK_WHITE, INNER, alpha, alpha * 0.55F);
                prev = next;
            }
        }
    }

    @Override
    protected void onTick() {
        // Decays on every tick in every phase, including the raise, which returns early.
        flash *= 0.80F;
        AABB box = body();
        Vec3 center = box.getCenter();

        // The raise branch returns, so no landing, crack or split logic can run before `raiseEnd`
        // has passed.
        if (age <= raiseEnd) {
            // Steps by 1/max(3, raiseEnd/2): with raiseEnd 14 that is 1/7 per tick, so the casing
            // is full by tick 7.
            shell = Math.min(1.0F, shell + 1.0F / Math.max(3.0F, raiseEnd * 0.5F));
            lift = smooth(clamp01(age / (float) raiseEnd));
            // The gather strength follows the casing, rising from 0.4 to 0.9.
            gatherSelf(0.40F + 0.50F * shell);
            if (age == 1) {
                sound(center, SoundEvents.NOTE_BLOCK_BELL.value(), 0.6F, 1.6F);
                sound(center, SoundEvents.GLASS_PLACE, 0.5F, 1.3F);
            }
            for (int i = 0; i < PLATES; i++) {
                if (age == plateTick(i)) {
                    platesOn = i + 1;
                    // Each plate seats with its own small crack — separate beats, not a burst.
                    Vec3 at = fistAt(age);
                    // Pitch rises with each plate, giving 1.2, 1.45 and 1.7.
                    sound(at, SoundEvents.AMETHYST_BLOCK_PLACE, 0.6F, 1.2F + i * 0.25F);
                    sound(at, SoundEvents.CALCITE_HIT, 0.45F, 1.5F + i * 0.2F);
                    for (int s = 0; s < 6; s++) {
                        mote(at.add(jitter(0.2)), jitter(0.05), 9 + rnd.nextInt(5),
                                0.045F * scale, PLATE, CANDY,
                                -0.002F, 0.94F);
                    }
                }
            }
            // Every third tick one loose mote drifts upward from near the fist.
            if (age % 3 == 0) {
                mote(fistAt(age).add(jitter(0.28)), jitter(0.03).add(0.0, 0.02, 0.0),
                        10, 0.04F * scale, CANDY, CANDY_DEEP,
                        -0.003F, 0.95F);
            }
            return;
        }

        if (age <= landTick) {
            // First swing tick, the only one where the swing sounds play.
            if (age == raiseEnd + 1) {
                // Gather ends, the forward swing begins.
                crushSelf();
                sound(center, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7F, 0.8F);
                sound(center, SoundEvents.MACE_SMASH_AIR, 0.6F, 1.15F);
            }
            Vec3 at = fistAt(age);
            // The newest point goes in front and the oldest are trimmed, which keeps at most
            // `WAKE_POINTS`.
            wake.addFirst(at);
            while (wake.size() > WAKE_POINTS) {
                wake.removeLast();
            }
            // A few chips trail the fist through the swing.
            for (int i = 0; i < 2; i++) {
                mote(at.add(jitter(0.16)),
                        new Vec3(0.0, 0.05, 0.0).add(jitter(0.03)),
                        9, 0.045F * scale, CANDY, PLATE,
                        -0.004F, 0.95F);
            }
        }

        // The swing block above does not return, so on `landTick` it runs first and landing
        // follows in the same tick; `landed` makes landing happen only once.
        if (age == landTick && !landed) {
            landed = true;
            flash = 1.0F;
            // The core only exists now — placed just behind the impact point.
            coreAt = impactPoint.subtract(dir.scale(coreRadius() * 0.55));
            coreOffset = coreAt.subtract(targetCenter);
            sound(strikePoint(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0F, 0.85F);
            sound(strikePoint(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.9F, 0.60F);
            sound(strikePoint(), SoundEvents.ANVIL_LAND, 0.5F, 1.5F);
            traumaNear(0.80F, 32.0);
            // One punch, one shake — the four knuckles are the shape, not four shakes.
            strikeTarget(1.5F, AbstractMoveFx.React.CRUMPLE);
            // Twenty-four shards scatter around the aim at speeds from 0.18 to 0.48, each nudged
            // upward.
            for (int i = 0; i < 24; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0)
                        .add(jitter(0.4)).normalize();
                mote(strikePoint(), out.scale(0.18 + rnd.nextDouble() * 0.30)
                                .add(0.0, 0.06, 0.0),
                        12 + rnd.nextInt(10), 0.055F * scale,
                        rnd.nextBoolean() ? PLATE : CRACK_WHITE, CANDY,
                        0.02F, 0.94F);
            }
        }

        // The seam takes hold, then opens.
        if (landed && age == fissureTick && !cracked) {
            // Cannot fire before landing, since `fissureTick` is at least `landTick + 2` and the
            // check needs `landed`.
            cracked = true;
            seam = 1.0F;
            glow = 0.45F;
            sound(core(), SoundEvents.GLASS_HIT, 0.7F, 0.7F);
            sound(core(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6F, 0.7F);
        }
        if (cracked && age == splitTick && !split) {
            split = true;
            glow = 1.0F;
            sound(core(), SoundEvents.GLASS_BREAK, 0.95F, 0.75F);
            sound(core(), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.8F, 0.70F);
            sound(core(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.7F, 0.50F);
            traumaNear(0.22F, 24.0);
            // Twenty motes spray mainly backward, with 0.2 to 0.7 of `-dir` plus a sideways spread
            // of ±0.5 across the split.
            for (int i = 0; i < 20; i++) {
                Vec3 out = faceAcross().scale(rnd.nextDouble() - 0.5)
                        .add(dir.scale(-(0.2 + rnd.nextDouble() * 0.5))).normalize();
                mote(core(), out.scale(0.16 + rnd.nextDouble() * 0.26).add(0.0, 0.05, 0.0),
                        16 + rnd.nextInt(12), 0.05F * scale,
                        INNER, CANDY, 0.006F, 0.95F);
            }
        }

        if (split) {
            // `gap` closes 22% of the remaining distance each tick, going 0.22, 0.39, 0.52 from 0
            // toward 1, then heads for 1.18 after `breakEnd`.
            float target = age <= breakEnd ? 1.0F : 1.18F;
            gap += (target - gap) * 0.22F;
            if (age > breakEnd) {
                // Decays 6% per tick toward a floor of 0.16. From 1 it drops below 0.2 after about
                // 26 ticks, which ends the seam motes below.
                glow = Math.max(0.16F, glow * 0.94F);
            }
            // Light bleeding out of the seam while the halves part.
            if (age % 4 == 0 && glow > 0.2F) {
                // The mote starts anywhere within half a core radius along the split axis and
                // drifts back and up.
                mote(core().add(splitAxis().scale((rnd.nextDouble() - 0.5) * coreRadius())),
                        dir.scale(-0.05).add(0.0, 0.04, 0.0).add(jitter(0.02)),
                        14, 0.04F * scale, INNER, CRACK_WHITE,
                        -0.002F, 0.96F);
            }
        }
        // With 48 ticks these fall on 38 and 44; in short runs the `breakEnd` offsets win.
        if (split && age == Math.max(breakEnd + 1, beat(TOLL_ONE))) {
            sound(core(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.50F, 0.80F);
        }
        if (split && age == Math.max(breakEnd + 6, beat(TOLL_TWO))) {
            sound(core(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.40F, 0.62F);
        }

        if (age > breakEnd) {
            // Linear fade: with 48 ticks `breakEnd` is 36, so seam loses 1/12 per tick and reaches
            // 0 at tick 48.
            seam = Math.max(0.0F, seam - 1.0F / Math.max(2, beat(TAIL_END) - breakEnd));
        }
        // The casing vanishes at the crack. Between landing and crack it shrinks by 0.7 per tick,
        // so three ticks leave 0.343.
        if (cracked) {
            shell = 0.0F;
        } else {
            shell *= landed ? 0.7F : 1.0F;
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // A ribbon needs more than two points. It tapers from 1.5 fist radii to a thin tail and
        // fades with `shell`, so it disappears after landing.
        if (wake.size() > 2 && shell > 0.05F) {
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, wake.toArray(new Vec3[0]),
                    fistRadius() * 1.5F, 0.03F * scale, CANDY, CANDY_DEEP, 0.32F * shell * fade, 0.0F);
        }

        if (shell > 0.03F) {
            Vec3 at = fistAt(t);
            // The casing grows from 55% to 100% of the fist radius as `shell` rises.
            float r = fistRadius() * (0.55F + 0.45F * shell);
            casing(buffer, cam, at, r, 0.55F * shell * fade);
            // Four knuckle shards, pointing down while raised and toward the mark once swung.
            Vec3 down = t <= raiseEnd
                    ? new Vec3(0.0, -1.0, 0.0)
                    : dir.add(0.0, -0.5, 0.0).normalize();
            // Four shards sit a quarter turn apart and turn slowly with `t`, biased toward `down`.
            for (int i = 0; i < KNUCKLES; i++) {
                double a = (Math.PI * 2.0 / KNUCKLES) * i + t * 0.05;
                Vec3 out = faceAcross().scale(Math.cos(a))
                        .add(UP.scale(Math.sin(a) * 0.5))
                        .add(down).normalize();
                FxGeometry.shard(buffer, cam, at.add(out.scale(r * 0.70)),
                        at.add(out.scale(r * 1.45)), r * 0.16F,
                        CANDY, CRACK_WHITE, 0.70F * shell * fade);
            }
            // The plates seat themselves into the casing as they are earned.
            for (int i = 0; i < platesOn; i++) {
                // Seated plates sit 120° apart around the fist, tilted back against `dir`.
                double a = (Math.PI * 2.0 / 3.0) * i;
                Vec3 out = faceAcross().scale(Math.cos(a) * 0.7)
                        .add(UP.scale(Math.sin(a) * 0.7))
                        .add(dir.scale(-0.8)).normalize();
                plate(buffer, cam, at, out, r, 0.65F * shell * fade);
            }
        }

        if (flash > 0.03F) {
            // The ring widens from 0.35 to 2.55 times `scale` as `flash` decays, and its alpha
            // drops with it.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, strikePoint(),
                    (0.35F + (1.0F - flash) * 2.2F) * scale,
                    0.14F * scale, PLATE, 0.45F * flash * fade, 24);
        }

        if (cracked && coreAt != null) {
            Vec3 at = core();
            // The crack reaches 2.6 core radii, but no further than 55% of the target's height.
            float reach = (float) Math.min(coreRadius() * 2.6F, targetBox.getYsize() * 0.55);
            // Opening speed: 0.35 per tick after `fissureTick`, full in under three ticks.
            float open = clamp01((t - fissureTick) * 0.35F);
            if (seam > 0.02F) {
                fissure(buffer, cam, at, reach, open, 0.85F * seam * fade);
            }

            float r = coreRadius();
            Vec3 axis = splitAxis();
            // Two halves along the split axis, parting by `gap`, with a glowing inner face once split.
            float half = split ? r * 0.55F * gap : 0.0F;
            // Sides -1 and +1 each draw one hemisphere band on their own side of the split axis.
            for (int side = -1; side <= 1; side += 2) {
                Vec3 at2 = at.add(axis.scale(half * side));
                FxGeometry.sphereBand(buffer, cam, at2, axis, r,
                        side > 0 ? 0.0F : -POLE, side > 0 ? POLE : 0.0F,
                        CORE_RINGS, CORE_SIDES, CANDY_DEEP, INNER,
                        0.55F * fade, (0.35F + 0.55F * glow) * fade);
                if (split) {
                    // The glowing inner face is nudged 5% of the offset back toward the middle.
                    FxGeometry.disc(buffer, cam, at2.subtract(axis.scale(half * side * 0.05)), axis,
                            r * 0.92F, CORE_SIDES, CRACK_WHITE, INNER,
                            0.85F * glow * fade, 0.25F * glow * fade);
                }
            }

            if (split && glow > 0.04F) {
                Vec3 across = faceAcross();
                Vec3 out = dir.scale(-1.0);
                // Rays fanned over the back half-circle, kept clear of its edges.
                for (int i = 0; i < RAYS; i++) {
                    // For example, i = 0 gives 0.14 radians and i = 5 gives about 3.0, each swayed
                    // by up to ±0.1 over time.
                    double a = RAY_MARGIN + (Math.PI - 2.0 * RAY_MARGIN) * i / 5.0 + Math.sin(t * 0.06) * 0.1;
                    Vec3 ray = across.scale(Math.cos(a)).add(out.scale(Math.sin(a)));
                    // Ray length is 1.5 to 3.1 radii by glow, times a pulse between 0.4 and 1.0
                    // that differs per ray.
                    float len = r * (1.5F + 1.6F * glow)
                            * (0.7F + 0.3F * (float) Math.sin(t * 0.3 + i));
                    FxGeometry.cylinder(buffer, cam, at, at.add(ray.scale(len)),
                            r * 0.14F * glow, 0.004F * scale, 4, CRACK_WHITE, INNER,
                            0.75F * glow * fade, 0.0F);
                }
                // A second set of six shorter rays, 60° apart, turns in the plane spanned by the
                // across and split axes.
                for (int i = 0; i < 6; i++) {
                    double a = Math.PI / 3.0 * i + t * 0.03;
                    Vec3 ray = across.scale(Math.cos(a)).add(splitAxis().scale(Math.sin(a)));
                    float len = r * (0.8F + 0.7F * glow);
                    FxGeometry.cylinder(buffer, cam, at, at.add(ray.scale(len)),
                            r * 0.10F * glow, 0.004F * scale, 4, INNER, CRACK_WHITE,
                            0.50F * glow * fade, 0.0F);
                }

                // Three plates blown clear of the split core, shrinking as they go.
                float blown = clamp01((t - splitTick) / 10.0F);
                // Over 10 ticks the plates move out from 0.6 to 2.8 radii while shrinking from
                // 0.55 to 0.30 radii.
                for (int i = 0; i < 3; i++) {
                    double a = (Math.PI * 2.0 / 3.0) * i + t * 0.05;
                    Vec3 offP = across.scale(Math.cos(a))
                            .add(out.scale(Math.abs(Math.sin(a)) * 0.8))
                            .add(splitAxis().scale(Math.sin(a) * 0.5)).normalize();
                    plate(buffer, cam, at.add(offP.scale(r * (0.6 + blown * 2.2))),
                            offP, r * (0.55F - 0.25F * blown), 0.70F * glow * fade);
                }

                // A small spinning star at the core centre, fading with `glow`.
                FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                        0.26F, 0.08F, 4, INNER, CRACK_WHITE, 0.28F * glow * fade,
                        t * 0.1F);
            }
        }
    }
}
