/*
 * Animates a berry attack over a fixed number of ticks on top of AbstractMoveFx. The constructor
 * picks a tint from the target id and duration and fits a 48-tick beat schedule onto the real
 * duration. Each tick, onTick sets the stage from age: a turning berry, a crush and juice flood, a
 * straight shot and a strike, then falling husk flakes. One-time flags keep each phase's sounds
 * and bursts from repeating. The two render overrides read the same fields and use the fractional
 * tick ft to interpolate between ticks: renderCore draws the glowing layers, renderDark the berry
 * body and the thrown rinds.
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
 * Natural Gift: the user turns a berry in the palm, crushes it into a burst of juice and rind,
 * then launches a berry shot that splits open on the target. Leftover husk flakes drift down
 * over the caster as the effect ends.
 */
final class NaturalGiftFx extends AbstractMoveFx {

    /**
     * Tint palette; one entry is picked per effect in the constructor and then blended toward the
     * named colours below with FxGeometry.lerpColor.
     */
    private static final int[] BERRIES = {
            -1951190, -8695861, -685120, -12608544,
            -868320, -1017312, -9448728, -4595638
    };
    private static final int WHITE_CRUSH = -526;
    private static final int HUSK_BROWN = -9548756;
    private static final int HUSK_DARK = -13951728;
    private static final int STEM_WOOD = -9811420;
    private static final int LEAF_GREEN = -11628750;

    // nominal beat schedule — tuned at 48 ticks
    private static final int NOMINAL = 48;
    /**
     * Beat ticks on the 48-tick timeline; the constructor scales each one through beat() and then
     * enforces minimum gaps between them.
     */
    private static final int NOMINAL_EXAMINE_END = 16;
    private static final int NOMINAL_BURST = 18;
    private static final int NOMINAL_FIRE = 26;
    private static final int NOMINAL_HIT = 33;
    private static final int NOMINAL_FLIGHT_END = 38;
    private static final int NOMINAL_END = 48;

    /**
     * Mesh resolutions and counts. PRESS_TICKS is both the squash time and the least gap between
     * examineEnd and burstAt; RIND_LIFE is how many ticks a thrown rind lives, the last 10 spent
     * fading.
     */
    private static final int BERRY_RINGS = 3;
    private static final int BERRY_SIDES = 12;
    private static final int SHOT_SIDES = 12;
    private static final int RINDS = 8;
    private static final int TAIL_POINTS = 4;
    private static final int PETALS = 6;
    private static final int PETAL_POINTS = 5;
    private static final int PANELS = 4;
    private static final int PANEL_STRIPS = 5;
    private static final int PRESS_TICKS = 2;
    private static final int FLOOD_OUT = 6;
    private static final int RIND_LIFE = 44;

    /**
     * Close to pi/2, so the pair -POLE..POLE passed to sphereBand covers pole to pole; BELT and
     * EQUATOR give thin bands, and PINCH sets where the berry's end caps sit.
     */
    private static final float POLE = 1.5708f;
    private static final float BELT = 0.11f;
    private static final float GLINT_R = 0.28f;
    private static final float GLINT_A = 0.28f;
    private static final float PINCH = 1.35f;
    private static final float EQUATOR = 0.30f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Rind pieces thrown off the burst: they tumble out, land and rest as husks. */
    private static final class Rind {
        /**
         * pos is this tick's position and prev the last tick's, kept so rendering can interpolate;
         * vel is per tick; lean is the direction of the resting shard drawn once the piece is
         * down.
         */
        Vec3 pos, prev, vel, lean;
        double yaw, spin;
        float size;
        long seed;
        int age;
        boolean down;
    }

    /**
     * Filled once by throwRind at the burst and emptied over time by advanceRinds.
     */
    private final List<Rind> rinds = new ArrayList<>();

    /**
     * The picked tint plus a lighter and a darker blend of it, fixed for the effect's life.
     */
    private final int berry;
    private final int berryHot;
    private final int berryDeep;

    /**
     * Absolute tick marks for the phases, set once in the constructor and rising in this order.
     */
    private final int examineEnd;
    private final int burstAt;
    private final int fireAt;
    private final int hitAt;
    private final int flightEnd;
    private final int endTick;

    private final Vec3 stemAxis;
    private final double casterFloor;

    /**
     * Starts at the fallback height and only ever drops, lowered each tick to the target box
     * bottom, so userHeight and everything sized from it can grow but never shrink.
     */
    private double floorY;
    /**
     * Angle the berry has turned in the palm, advanced by examineAct and frozen afterwards.
     */
    private double turn;

    /**
     * Equal to source until the shot fires, then moved to the palm so the flight starts from where
     * the berry was held.
     */
    private Vec3 muzzle;
    /**
     * flash, flood and burst are 0..1 strengths, each set to 1 at its event and then shrunk tick
     * by tick.
     */
    private float flash;
    private float flood;
    private float burst;

    /**
     * Highest quarter of the examine window whose bell has played; starting at 0 means quarter 0
     * rings no bell.
     */
    private int chimed;
    private boolean lifted;
    private boolean pressed;
    private boolean broken;
    private boolean fired;
    private boolean landed;
    private boolean settled;

    NaturalGiftFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.floorY = targetFallback.y;

        // The same target id and duration always give the same tint, and a missing target counts
        // as id 0. For example, no target and 48 ticks give seed 1488; folding the high half
        // changes nothing, and 1488 mod 8 is 0, so BERRIES[0] is picked.
        long seed = (target != null ? target.getId() : 0L) * 92821L + durationTicks * 31L;
        // floorMod keeps the index at or above zero even when the folded int is negative.
        this.berry = BERRIES[Math.floorMod((int) (seed ^ (seed >>> 32)), BERRIES.length)];
        this.berryHot = FxGeometry.lerpColor(berry, WHITE_CRUSH, 0.6f);
        this.berryDeep = FxGeometry.lerpColor(berry, HUSK_DARK, 0.5f);

        // x and z each fall in [-0.25, 0.25) before normalising, so the stem leans off vertical by
        // at most about 19.5 degrees, and its y part stays above 0.94.
        this.stemAxis = new Vec3((rnd.nextDouble() - 0.5) * 0.5, 1.0,
                (rnd.nextDouble() - 0.5) * 0.5).normalize();

        // Places the floor at the target box bottom, or 0.8 below the source if that bottom is
        // closer. For example, source 65 and box bottom 64 give 64; a box bottom of 64.5 gives
        // 64.2.
        this.casterFloor = this.source.y - Math.max(0.8, this.source.y - targetBox.minY);

        // Each beat is at least a few ticks after the one before, so later divisions never hit
        // zero. For a 24-tick effect: examineEnd 8, burstAt max(10, 9) = 10, fireAt max(14, 13) =
        // 14, hitAt max(18, 17) = 18, flightEnd max(22, 19) = 22, endTick min(24, max(28, 24)) =
        // 24.
        this.examineEnd = beat(NOMINAL_EXAMINE_END);
        this.burstAt = Math.max(examineEnd + PRESS_TICKS, beat(NOMINAL_BURST));
        this.fireAt = Math.max(burstAt + 4, beat(NOMINAL_FIRE));
        this.hitAt = Math.max(fireAt + 4, beat(NOMINAL_HIT));
        this.flightEnd = Math.max(hitAt + 4, beat(NOMINAL_FLIGHT_END));
        // Capped at duration, so on short effects the flake phase can end sooner than flightEnd +
        // 6.
        this.endTick = Math.min(duration, Math.max(flightEnd + 6, beat(NOMINAL_END)));

        this.muzzle = source;
    }

    /** Maps a tick of the nominal 48-tick schedule proportionally onto the actual duration. */
    private int beat(int nominal) {
        // Multiplies in int first, then divides as float and rounds, never returning less than 1.
        // At 96 ticks, beat(16) gives 32; at 24 ticks, beat(33) gives round(16.5) = 17.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    private double userHeight() {
        // Height of the source above the floor plus 0.4, never below 1.2; userSpan takes half of
        // it with a floor of 0.9, so a 1.6 drop gives height 2.0 and span 1.0.
        return Math.max(1.2, source.y - floorY + 0.4);
    }

    private double userSpan() {
        return Math.max(0.9, userHeight() * 0.5);
    }

    /**
     * Fixed for the whole effect, unlike floorY, so rinds and flakes land on one constant level.
     */
    private double casterFloorY() {
        return casterFloor;
    }

    private Vec3 held() {
        // Worked out fresh on each call, a quarter span ahead along dir and a quarter span up, and
        // passed through orbAnchor; it shifts whenever userSpan grows.
        return orbAnchor(source.add(dir.scale(userSpan() * 0.26))
                .add(0, userSpan() * 0.24, 0));
    }

    private float berryRadius() {
        // Never below 0.17; with a span of 1.0 it is 0.21.
        return (float) Math.max(0.17, userSpan() * 0.21);
    }

    /** The press: full height while examined, squashing down over a few ticks afterwards. */
    private float press(float ft) {
        // After the examine window the height drops in a straight line to 0.25 over PRESS_TICKS.
        // With examineEnd 16: ft 17 gives 0.625, and ft 18 or later gives 0.25.
        if (ft <= examineEnd) {
            return 1.0f;
        }
        return Math.max(0.25f, 1.0f - 0.75f * clamp01((ft - examineEnd) / (float) PRESS_TICKS));
    }

    /**
     * The turn in the palm: a full circuit over the examine window, frozen afterwards.
     * Interpolates within the current tick so the rendered angle stays continuous.
     */
    private double turnAt(float ft) {
        // Once the examine window is over the stored angle is returned as is. Before that, the
        // part of the tick already elapsed (ft minus age, clamped to 0..1) adds that share of one
        // tick's step, the same step examineAct adds.
        if (age > examineEnd) {
            return turn;
        }
        return turn + 2.0 * Math.PI / Math.max(1, examineEnd) * Math.max(0, Math.min(1, ft - age));
    }

    /**
     * Returns two unit vectors at right angles to the axis and to each other. The reference
     * switches to the x axis when the axis is near vertical, so the cross product doesn't
     * collapse. Because stemAxis always has y above 0.94, it always uses the x reference.
     */
    private static Vec3[] frame(Vec3 axis) {
        Vec3 a = axis.lengthSqr() < 1.0E-9 ? UP : axis.normalize();
        Vec3 ref = Math.abs(a.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[]{u, v};
    }

    /** Flight progress of the shot: zero before release, then 0..1 until the hit. */
    private float run(float ft) {
        // hitAt - fireAt is at least 4 from the constructor, so this never divides by zero. With
        // fireAt 26 and hitAt 33, ft 29.5 gives 3.5 / 7 = 0.5.
        if (ft < fireAt) {
            return 0.0f;
        }
        return clamp01((ft - fireAt) / (float) (hitAt - fireAt));
    }

    /** The shot's centre on the straight line from the muzzle to the impact point. */
    private Vec3 shotAt(float ft) {
        // Until firing, run is 0 and the point stays at muzzle.
        return muzzle.lerp(impactPoint, run(ft));
    }

    private float shotRadius() {
        return (float) Math.max(0.16, userSpan() * 0.17);
    }

    private float shotLength() {
        return (float) Math.max(0.65, userSpan() * 0.58);
    }

    @Override
    protected void onTick() {
        // Decay happens before the phase call, so a value set to 1 this tick is drawn at full
        // strength. Dropping by 0.8 each tick, the flash falls below the 0.04 drawn in drawFlood
        // about 15 ticks after the burst.
        floorY = Math.min(floorY, targetBox.minY);
        flash *= 0.80f;
        // Exactly one phase runs per tick: examine up to and including examineEnd, crush until
        // fireAt, shot from fireAt through flightEnd, flakes after that.
        if (age <= examineEnd) {
            examineAct();
        } else if (age < fireAt) {
            crushAct();
        } else if (age <= flightEnd) {
            shotAct();
        } else {
            skinAct();
        }
        // Runs in every phase, so rinds from the burst keep falling and resting through the shot
        // and the flakes.
        advanceRinds();
        // No decay on the landing tick itself, since that is age == hitAt. At 0.86 per tick,
        // drawBurst stops about 24 ticks later, once burst is 0.03 or less.
        if (age > hitAt) {
            burst *= 0.86f;
        }
    }

    // ----- the cradle: turn, press, mature -----

    private void examineAct() {
        cupSelf(0.5f);
        // Each call adds 2π / examineEnd, so the calls across the window add up to about one full
        // turn.
        turn += 2.0 * Math.PI / Math.max(1, examineEnd);

        if (!lifted) {
            lifted = true;
            sound(held(), SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.8f, 1.0f);
            sound(held(), SoundEvents.ITEM_PICKUP, 0.5f, 1.2f);
            sound(held(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.35f, 1.4f);
        }

        // A bell note once per quarter of the examine window, rising in pitch each time.
        int quarter = Math.min(4, (int) (4.0 * age / Math.max(1, examineEnd)));
        if (quarter > chimed) {
            chimed = quarter;
            sound(held(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.26f, Math.min(2.0f, 1.2f + quarter * 0.14f));
        }

        // Every third tick a mote rises from one fixed side of the berry; frame(stemAxis) does not
        // turn with the berry.
        if (age % 3 == 0) {
            Vec3 p = frame(stemAxis)[0];
            mote(held().add(p.scale(berryRadius() * 1.3)).add(jitter(0.05)),
                    jitter(0.012).add(0, 0.02, 0), 10 + rnd.nextInt(5), 0.035f * scale,
                    berryHot, berry, -0.002f, 0.96f);
        }
    }

    // ----- the grip: squash, burst, hold the palm -----

    private void crushAct() {
        gatherSelf(0.8f);

        if (!pressed) {
            pressed = true;
            sound(held(), SoundEvents.SLIME_SQUISH, 0.6f, 0.6f);
            sound(held(), SoundEvents.WOOD_BREAK, 0.35f, 1.55f);
        }

        // Runs once, on the first crush tick at or after burstAt. It starts the flash and the
        // flood, throws the rinds and sprays the juice.
        if (age >= burstAt && !broken) {
            broken = true;
            flash = 1.0f;
            flood = 1.0f;
            Vec3 at = held();
            sound(at, SoundEvents.SWEET_BERRY_BUSH_BREAK, 1.0f, 0.8f);
            sound(at, SoundEvents.SPLASH_POTION_BREAK, 0.7f, 1.1f);
            sound(at, SoundEvents.GLASS_HIT, 0.55f, 1.45f);
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.4f, 1.75f);
            traumaNear(0.24f, 22);
            throwRind(at);

            for (int i = 0; i < 26; i++) {
                // Subtracting only 0.35 from y leans the spray upward before normalising.
                Vec3 out = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.35,
                        rnd.nextDouble() - 0.5).normalize();
                mote(at, out.scale(0.16 + rnd.nextDouble() * 0.24), 12 + rnd.nextInt(8),
                        0.055f * scale, rnd.nextInt(4) == 0 ? WHITE_CRUSH : berryHot, berry,
                        0.01f, 0.94f);
            }
            for (int i = 0; i < 6; i++) {
                puff(at.add(jitter(0.3)), jitter(0.03).add(0, 0.03, 0), 20 + rnd.nextInt(10),
                        0.26f, 0.035f, HUSK_DARK, 0.22f);
            }
        }

        if (broken) {
            // Each tick takes off 1 / max(2, 0.9 × crush length), never going below 0.1. With
            // burstAt 18 and fireAt 26 the step is about 0.139; flood is first cut on the burst
            // tick itself, to about 0.861.
            flood = Math.max(0.1f, flood - 1.0f / Math.max(2f, (fireAt - burstAt) * 0.9f));
            if (age % 3 == 0) {
                sound(held(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.2f, 1.0f + rnd.nextFloat() * 0.5f);
            }
            if (age % 2 == 0) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                // Motes start span × (0.5 + flood) out and move inward, so as the flood drains
                // they start closer to the palm.
                mote(held().add(out.scale(userSpan() * (0.5 + flood))),
                        out.scale(-0.08), 10 + rnd.nextInt(5), 0.045f * scale,
                        berryHot, berry, 0.0f, 0.95f);
            }
        }
    }

    // ----- the release and the shot's flight -----

    private void shotAct() {
        // Runs on the first shot tick; moving muzzle here is what makes shotAt start from the
        // palm.
        if (!fired) {
            fired = true;
            muzzle = held();
            thrustSelf(0.0f);

            sound(muzzle, SoundEvents.BLAZE_SHOOT, 0.8f, 1.1f);
            sound(muzzle, SoundEvents.WIND_CHARGE_THROW, 0.55f, 1.2f);
            sound(muzzle, SoundEvents.NOTE_BLOCK_BIT.value(), 0.35f, 1.65f);
            traumaNear(0.12f, 20);
        }

        // Until the hit the shot leaves a trail and popping sounds. The return skips the landing
        // block, and after landing nothing more happens until flightEnd.
        if (age < hitAt) {
            braceSelf(0.5f);
            if (age % 2 == 0) {
                sound(shotAt(age), SoundEvents.LAVA_POP, 0.16f, 1.2f + rnd.nextFloat() * 0.4f);
            }
            Vec3 on = shotAt(age);
            for (int i = 0; i < 2; i++) {
                mote(on.add(jitter(shotRadius() * 0.6)), dir.scale(-0.06).add(jitter(0.03)),
                        8 + rnd.nextInt(4), 0.04f * scale, berryHot, berry, 0.004f, 0.95f);
            }
            return;
        }

        // Runs once, on the first tick at or after hitAt. burst = 1 starts drawBurst, which then
        // fades as onTick shrinks burst.
        if (!landed) {
            landed = true;
            burst = 1.0f;
            strikeTarget(1.4f, React.SNAP);
            traumaNear(0.75f, 30);

            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.95f, 1.0f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 1.15f);
            sound(impactPoint, SoundEvents.SPLASH_POTION_BREAK, 0.7f, 0.95f);
            sound(impactPoint, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.55f, 1.3f);

            for (int i = 0; i < 30; i++) {
                // Directions spread around the aim, then get jitter and are normalised, so the
                // spray fans sideways off the line of fire.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(impactPoint.add(jitter(0.25)), out.scale(0.18 + rnd.nextDouble() * 0.3)
                                .add(0, 0.06, 0), 13 + rnd.nextInt(9), 0.06f * scale,
                        rnd.nextInt(4) == 0 ? WHITE_CRUSH : berryHot, berryDeep, 0.018f, 0.95f);
            }
            for (int i = 0; i < 8; i++) {
                puff(impactPoint.add(jitter(0.5)), jitter(0.03).add(0, 0.04, 0),
                        22 + rnd.nextInt(10), 0.32f, 0.045f, berryDeep, 0.26f);
            }
        }
    }

    // ----- husk flakes drifting down over the caster -----

    private void skinAct() {
        // The first flake tick marks the settle with one sound on the caster's floor under the
        // muzzle.
        if (!settled) {
            settled = true;
            sound(new Vec3(muzzle.x, casterFloorY(), muzzle.z),
                    SoundEvents.MOSS_BREAK, 0.3f, 0.8f);
        }
        // Every fourth tick a flake starts 0.8 span above the caster floor and drifts down; none
        // start in the last two ticks before endTick.
        if (age % 4 == 0 && age < endTick - 2) {
            Vec3 at = new Vec3(muzzle.x, casterFloorY() + userSpan() * 0.8, muzzle.z)
                    .add(jitter(0.35));
            mote(at, new Vec3(0, -0.035, 0).add(jitter(0.012)), 16 + rnd.nextInt(8),
                    0.035f * scale, HUSK_BROWN, HUSK_DARK, 0.006f, 0.96f);
        }
        if (age % 6 == 0) {
            sound(new Vec3(muzzle.x, casterFloorY(), muzzle.z),
                    SoundEvents.CROP_BREAK, 0.22f, 0.7f + rnd.nextFloat() * 0.3f);
        }
    }

    // ----- the rind thrown off the burst -----

    private void throwRind(Vec3 at) {
        // Each of the RINDS pieces starts 0.8 berry radius out along an upward-leaning direction
        // (y in [0.2, 0.7) before normalising). Speed is 0.09 to 0.18 per tick, size 0.30 to 0.52
        // berry radius, and spin up to ±0.25 radians per tick.
        for (int i = 0; i < RINDS; i++) {
            Rind r = new Rind();
            Vec3 out = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() * 0.5 + 0.2,
                    rnd.nextDouble() - 0.5).normalize();
            r.pos = at.add(out.scale(berryRadius() * 0.8));
            r.prev = r.pos;
            r.vel = out.scale(0.09 + rnd.nextDouble() * 0.09);
            r.lean = jitter(0.8).add(0, 1, 0).normalize();
            r.size = berryRadius() * (0.30f + rnd.nextFloat() * 0.22f);
            r.seed = rnd.nextLong();
            r.yaw = rnd.nextDouble() * Math.PI * 2;
            r.spin = (rnd.nextDouble() - 0.5) * 0.5;
            rinds.add(r);
        }
    }

    private void advanceRinds() {
        // Rinds rest on the fixed caster floor, not on the target's floor.
        double rest = casterFloorY();
        Iterator<Rind> it = rinds.iterator();
        while (it.hasNext()) {
            Rind r = it.next();
            // prev is copied before moving, so renderDark can interpolate from prev to pos with
            // the fraction of the tick.
            r.prev = r.pos;
            if (!r.down) {
                // Gravity of 0.03 per tick is added first, then velocity is cut by 2.5% each tick.
                r.vel = r.vel.add(0, -0.03, 0).scale(0.975);
                r.pos = r.pos.add(r.vel);
                r.yaw += r.spin;
                // A piece is down once its centre reaches 0.35 size plus 0.02 above the floor. It
                // is clamped there, so it stops moving afterwards and only prev catches up.
                if (r.pos.y <= rest + r.size * 0.35 + 0.02) {
                    r.pos = new Vec3(r.pos.x, rest + r.size * 0.35 + 0.02, r.pos.z);
                    r.down = true;
                    r.spin *= 0.2;
                    Vec3 flat = new Vec3(r.vel.x, 0, r.vel.z);
                    // The resting shard leans along the last horizontal velocity with a slight
                    // upward tilt; a piece with almost no horizontal motion falls back to the x
                    // axis.
                    r.lean = flat.lengthSqr() < 1.0E-6
                            ? new Vec3(1, 0.12, 0).normalize()
                            : flat.normalize().add(0, 0.12, 0).normalize();
                    sound(r.pos, SoundEvents.CROP_BREAK, 0.18f, 0.75f + rnd.nextFloat() * 0.35f);
                }
            }
            // Age counts every tick whether the piece is down or not; removing through the
            // iterator lets the loop go on.
            if (++r.age >= RIND_LIFE) {
                it.remove();
            }
        }
    }

    // ----- light geometry: the berry's glint, the burst flash, flood, shot, impact -----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float ft) {
        // Each layer returns early outside its own phase, so one call covers every stage.
        drawBerryLight(buffer, cam, camLeft, camUp, ft);
        drawFlood(buffer, cam, camLeft, camUp, ft);
        drawShot(buffer, cam, camLeft, camUp, ft);
        drawBurst(buffer, cam, camLeft, camUp, ft);
    }

    /** The light on the berry in the palm: a bright belt, a highlight bead and a glint. */
    private void drawBerryLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float ft) {
        if (broken) {
            return;
        }
        Vec3 c = held();
        float r = berryRadius();
        Vec3[] f = frame(stemAxis);
        float a = fade;

        // The band's axis turns about the stem as ang grows, so the bright belt sweeps around the
        // berry.
        double ang = turnAt(ft);
        Vec3 meridian = f[0].scale(Math.cos(ang)).add(f[1].scale(Math.sin(ang))).normalize();
        FxGeometry.sphereBand(buffer, cam, c, meridian, r * 1.05f, -BELT, BELT, 1, 12,
                berryHot, WHITE_CRUSH, 0.85f * a, 0.85f * a);

        // A highlight bead on the turning side, with a short gleam streak along the turn.
        Vec3 nrm = f[0].scale(Math.cos(ang)).add(f[1].scale(Math.sin(ang))).add(stemAxis.scale(0.5)).normalize();
        Vec3 lit = c.add(nrm.scale(r * 1.05));
        Vec3 tang = f[0].scale(-Math.sin(ang)).add(f[1].scale(Math.cos(ang))).normalize();
        FxGeometry.sphereBand(buffer, cam, lit, nrm, r * 0.35f, -POLE, POLE, 1, 7,
                WHITE_CRUSH, berryHot, 0.9f * a, 0.6f * a);
        FxGeometry.cylinder(buffer, cam, lit.subtract(tang.scale(r * 0.4)).add(nrm.scale(r * 0.02)),
                lit.add(tang.scale(r * 0.2)).add(nrm.scale(r * 0.02)),
                r * 0.1f, r * 0.04f, 5, WHITE_CRUSH, berryHot, 0.7f * a, 0f);

        // The glint is 0.34 r until r passes about 0.82, then held at GLINT_R; its rotation
        // follows ang.
        float gr = Math.min(GLINT_R, r * 0.34f);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, lit.x, lit.y, lit.z, gr,
                gr * 0.3f, 4, WHITE_CRUSH, WHITE_CRUSH, GLINT_A * a, (float) ang);
    }

    /** The burst flash around the palm and the juice flood spreading out until release. */
    private void drawFlood(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float ft) {
        if (!broken) {
            return;
        }
        Vec3 c = held();
        float a = fade;

        // The burst flash: a white shell and rings expanding as the flash fades.
        if (flash > 0.04f) {
            // The shell grows as the flash fades: at flash 1 its radius is 0.6 user height, and
            // near the 0.04 cutoff it is about 1.94. The added constants keep some alpha even at
            // low flash.
            FxGeometry.sphereBand(buffer, cam, c, UP, (float) (userHeight() * (0.6f + (1.0f - flash) * 1.4f)),
                    -POLE, POLE, 2, 12, WHITE_CRUSH, WHITE_CRUSH,
                    (0.55f * flash + 0.15f) * a, (0.22f * flash + 0.06f) * a);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c,
                    (float) (userHeight() * (0.5 + (1.0f - flash) * 1.6)),
                    (float) (userSpan() * 0.14), WHITE_CRUSH, (0.5f * flash + 0.12f) * a, 24);
            FxGeometry.ring(buffer, cam, c.x, casterFloorY() + 0.08, c.z,
                    (float) (userSpan() * (0.8 + (1.0f - flash) * 4.0)),
                    (float) (userSpan() * 0.30), berry, 0.45f * flash * a, 28);
        }

        // crushAct never lets flood go below 0.1, so it is the fired flag that ends the streams
        // and the pool.
        if (fired || flood <= 0.02f) {
            return;
        }

        // Arcing juice streams spreading out from the palm, shrinking as the flood drains.
        double reach = 1.5 * userHeight() * flood;
        for (int i = 0; i < PETALS; i++) {
            Vec3 out = aroundAim(i * (Math.PI / 3) + ft * 0.02);
            Vec3[] pts = new Vec3[PETAL_POINTS];
            for (int m = 0; m < PETAL_POINTS; m++) {
                double frac = m / (double) (PETAL_POINTS - 1);
                pts[m] = c.add(out.scale(reach * frac))
                        .add(0, Math.sin(frac * Math.PI) * userSpan() * 0.26 * flood, 0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    (float) (userSpan() * 0.28), 0.02f, berryHot, berry, 0.75f * flood * a, 0.08f * flood * a);
        }

        // The juice pooled around the palm, with a brighter core.
        float k = clamp01((ft - burstAt) / FLOOD_OUT);
        float radius = berryRadius() * (0.6f + flood * 2.6f) * (1.0f - k * 0.25f);
        FxGeometry.sphereBand(buffer, cam, c, UP, radius, -POLE, POLE, 2, 12,
                berry, berryHot, 0.3f * flood * a, 0.55f * flood * a);
        FxGeometry.sphereBand(buffer, cam, c, UP, radius * 0.45f, -POLE, POLE, 2, 10,
                berryHot, WHITE_CRUSH, 0.65f * flood * a, 0.8f * flood * a);
    }

    /** The flying shot: a berry-coloured body with a bright core, a seam band and a trailing tail. */
    private void drawShot(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float ft) {
        // Compared with the fractional ft, so the shot disappears partway through the hit tick.
        if (!fired || ft >= hitAt) {
            return;
        }
        Vec3 at = shotAt(ft);
        float r = shotRadius();
        float half = shotLength() * 0.5f;
        // The body points along dir and is centred on the flight position, with cones running out
        // to the nose and the tail.
        Vec3 nose = at.add(dir.scale(half));
        Vec3 tail = at.subtract(dir.scale(half));
        float a = fade;

        // The body, tapering to the nose and the tail, with a bright heart.
        FxGeometry.cylinder(buffer, cam, at, nose, r, 0, SHOT_SIDES, berry, berryHot, 0.9f * a, 0.6f * a);
        FxGeometry.cylinder(buffer, cam, at, tail, r, 0, SHOT_SIDES, berry, berryDeep, 0.9f * a, 0.3f * a);
        FxGeometry.cylinder(buffer, cam, at, nose, r * 0.42f, 0, 8, WHITE_CRUSH, berryHot, 0.85f * a, 0.4f * a);

        // A bright band around the middle.
        FxGeometry.sphereBand(buffer, cam, at, dir, r * 1.18f, -BELT, BELT, 1, 12,
                WHITE_CRUSH, berryHot, 0.9f * a, 0.9f * a);

        // A tapering ribbon trailing out behind.
        Vec3[] pts = new Vec3[TAIL_POINTS];
        // Four points spaced 0.3 shot length apart run the tail 0.9 shot length behind the body.
        for (int i = 0; i < TAIL_POINTS; i++) {
            pts[i] = tail.subtract(dir.scale(i * (shotLength() * 0.30)));
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, r * 0.9f, r * 0.1f,
                berryHot, berry, 0.45f * a, 0f);
    }

    /** The impact: an opening dome, rind panels peeling back, hoops, rings and a ground mark. */
    private void drawBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float ft) {
        if (burst <= 0.03f) {
            return;
        }
        // open climbs from 0 toward 1 as burst decays, so every part below widens while it fades.
        float open = 1.0f - burst;
        float r = (float) Math.max(0.6, targetBox.getSize() * 0.42);
        float a = fade;

        // The dome and its bright core, the rind splitting back, and a streak back along the aim.
        FxGeometry.sphereBand(buffer, cam, impactPoint, UP, r * (0.5f + open * 1.1f),
                -POLE, POLE, 2, 12, berry, berryHot, 0.6f * burst * a, 0.4f * burst * a);
        FxGeometry.sphereBand(buffer, cam, impactPoint, UP, r * (0.22f + open * 0.5f),
                -POLE, POLE, 2, 10, WHITE_CRUSH, berryHot, 0.75f * burst * a, 0.5f * burst * a);
        drawRindSplit(buffer, cam, open, a);
        // A streak runs back toward the shooter, growing from 0.35 to 1.0 of 0.8 target size as
        // the burst opens.
        FxGeometry.cylinder(buffer, cam, impactPoint,
                impactPoint.subtract(dir.scale(targetBox.getSize() * 0.8 * (0.35 + open * 0.65))),
                r * 0.38f, 0, 10, WHITE_CRUSH, berry, 0.85f * burst * a, 0f);

        // Widening hoops around the aim and the vertical, a camera-facing ring and a ground ring.
        float hoop = (float) (targetBox.getSize() * 0.5);
        FxGeometry.sphereBand(buffer, cam, impactPoint, dir, hoop * (0.7f + open * 0.6f),
                -BELT, BELT, 1, 12, berryHot, WHITE_CRUSH, 0.8f * burst * a, 0.8f * burst * a);
        FxGeometry.sphereBand(buffer, cam, impactPoint, UP, hoop * (0.7f + open * 0.6f),
                -BELT, BELT, 1, 12, berryDeep, berryHot, 0.75f * burst * a, 0.75f * burst * a);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
                r * (0.8f + open * 2.4f), r * 0.1f, berryHot, 0.55f * burst * a, 22);

        Vec3 g = ground();
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z, r * (0.9f + open * 2.8f),
                r * 0.26f, berry, 0.35f * burst * a, 26);
    }

    /** Four rind panels peeling open around the impact: berry-deep on one side, berry-hot on the other. */
    private void drawRindSplit(VertexConsumer buffer, Vec3 cam, float open, float a) {
        // Each of four panels, 90 degrees apart around the aim, follows a circle of radius arc
        // centred arc behind the impact point. The sweep angle peel grows from 0.4 to 2.0 radians
        // as the burst opens, so the panels curl back past the side. At open 0.5, peel is 1.2 and
        // each of the five strips covers 0.24 radians.
        double arc = targetBox.getSize() * 0.45;
        double peel = 0.4 + open * 1.6;
        float alpha = 0.85f * burst * a;
        float inner = 0.7f * burst * a;
        double lift = arc * 0.03;
        for (int j = 0; j < PANELS; j++) {
            Vec3 u = aroundAim(j * (Math.PI / 2));
            Vec3 v = aroundAim(j * (Math.PI / 2) + Math.PI / 2);
            for (int s = 0; s < PANEL_STRIPS; s++) {
                double t0 = peel * s / PANEL_STRIPS;
                double t1 = peel * (s + 1) / PANEL_STRIPS;
                Vec3 from = panelPoint(u, arc, t0);
                Vec3 to = panelPoint(u, arc, t1);
                // Width narrows to half by the panel tip.
                double w0 = arc * 0.42 * (1.0 - 0.5 * t0 / peel);
                double w1 = arc * 0.42 * (1.0 - 0.5 * t1 / peel);
                // n is the outward direction of the circle at that angle. The two faces sit lift
                // apart on either side of the arc, each in its own colour and alpha.
                Vec3 n0 = u.scale(Math.sin(t0)).add(dir.scale(Math.cos(t0))).scale(-lift);
                Vec3 n1 = u.scale(Math.sin(t1)).add(dir.scale(Math.cos(t1))).scale(-lift);
                strip(buffer, cam, from.add(n0), to.add(n1), v, w0, w1, berryDeep, alpha);
                strip(buffer, cam, from.subtract(n0), to.subtract(n1), v, w0, w1, berryHot, inner);
            }
        }
    }

    /**
     * At angle 0 this gives the impact point itself; larger angles move out along u and back
     * against dir.
     */
    private Vec3 panelPoint(Vec3 u, double arc, double angle) {
        return impactPoint.add(u.scale(arc * Math.sin(angle)))
                .subtract(dir.scale(arc * (1.0 - Math.cos(angle))));
    }

    private static void strip(VertexConsumer buffer, Vec3 cam, Vec3 from, Vec3 to, Vec3 across,
                              double w0, double w1, int color, float alpha) {
        // Builds a quad across the segment from→to, with half-widths w0 and w1 along across; the
        // corners a0, b0, b1, a1 go around it in order.
        Vec3 a0 = from.subtract(across.scale(w0));
        Vec3 b0 = from.add(across.scale(w0));
        Vec3 b1 = to.add(across.scale(w1));
        Vec3 a1 = to.subtract(across.scale(w1));
        FxGeometry.quadFace(buffer, cam, a0.x, a0.y, a0.z, b0.x, b0.y, b0.z,
                b1.x, b1.y, b1.z, a1.x, a1.y, a1.z, color, alpha);
    }

    // ----- the dark pass: the berry's body, the thrown rinds -----

    /**
     * The berry turning in the palm. Once pressed it squashes over two ticks into a bulging
     * cylinder; it disappears when the berry bursts.
     */
    private void drawBerryBody(VertexConsumer buffer, Vec3 cam, float ft) {
        // Drawn only until the burst.
        if (broken) {
            return;
        }
        Vec3 c = held();
        float r = berryRadius();
        float p = press(ft);
        Vec3[] f = frame(stemAxis);
        float a = 0.92f * fade;
        double ang = turnAt(ft);

        // Round while unpressed; squashed into a wider, flatter cylinder while pressed.
        if (p >= 0.98f) {
            FxGeometry.sphereBand(buffer, cam, c, stemAxis, r, -PINCH, PINCH, BERRY_RINGS, BERRY_SIDES,
                    berryDeep, berry, 0.92f * a, 0.98f * a);
            // The caps close the band at height sin(PINCH) r with radius cos(PINCH) r; for r 0.2
            // that is about 0.195 high and 0.044 wide.
            float cap = (float) (Math.cos(PINCH) * r);
            double high = Math.sin(PINCH) * r;
            FxGeometry.disc(buffer, cam, c.add(stemAxis.scale(high)), stemAxis, cap, BERRY_SIDES, berryDeep, berry, 0.95f * a, 0.9f * a);
            FxGeometry.disc(buffer, cam, c.subtract(stemAxis.scale(high)), stemAxis, cap, BERRY_SIDES, berryDeep, berry, 0.95f * a, 0.9f * a);
        } else {
            // At the lowest press of 0.25 the cylinder is r × 1.41 wide and only 0.25 r long on
            // each side of the centre.
            float bulge = r * (1.0f + (1.0f - p) * 0.55f);
            float half = r * p;
            FxGeometry.cylinder(buffer, cam, c.subtract(stemAxis.scale(half)), c.add(stemAxis.scale(half)),
                    bulge, bulge, BERRY_SIDES, berryDeep, berry, 0.92f * a, 0.98f * a);
            FxGeometry.disc(buffer, cam, c.add(stemAxis.scale(half)), stemAxis, bulge, BERRY_SIDES, berry, berryDeep, 0.92f * a, 0.6f * a);
            FxGeometry.disc(buffer, cam, c.subtract(stemAxis.scale(half)), stemAxis, bulge, BERRY_SIDES, berry, berryDeep, 0.92f * a, 0.6f * a);
        }
        FxGeometry.sphereBand(buffer, cam, c, stemAxis, r * 1.08f * (p >= 0.98f ? 1.0f : 1.4f), -EQUATOR, EQUATOR, 1, BERRY_SIDES,
                berryDeep, berryDeep, 0.9f * a, 0.9f * a);

        // The stem on top and two leaves turning with the berry.
        Vec3 stemBase = c.add(stemAxis.scale(r * 0.92));
        Vec3 stemTop = stemBase.add(stemAxis.scale(r * 0.75));
        FxGeometry.cylinder(buffer, cam, stemBase, stemTop, r * 0.13f, r * 0.08f, 5,
                STEM_WOOD, HUSK_BROWN, 0.95f * a, 0.85f * a);
        for (int i = 0; i < 2; i++) {
            double sa = ang + i * Math.PI;
            Vec3 out = f[0].scale(Math.cos(sa)).add(f[1].scale(Math.sin(sa)));
            FxGeometry.shard(buffer, cam, stemBase.add(stemAxis.scale(r * 0.2)),
                    stemBase.add(out.scale(r * 1.05)).add(stemAxis.scale(r * 0.55)),
                    r * 0.2f, LEAF_GREEN, HUSK_BROWN, 0.92f * a);
        }
    }

    @Override
    protected void renderDark(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float ft) {
        drawBerryBody(buffer, cam, ft);

        if (rinds.isEmpty()) {
            return;
        }
        // The elapsed part of the tick, used to slide each rind from prev toward pos.
        double sub = Math.max(0, Math.min(1, ft - age));
        for (Rind r : rinds) {
            // Fades in a straight line over the last 10 ticks of life: age 34 gives 1, age 39
            // gives 0.5; pieces nearly gone are skipped.
            float left = 1.0f - clamp01((r.age - (RIND_LIFE - 10)) / 10.0f);
            if (left <= 0.02f) {
                continue;
            }
            // Colour moves from the berry's dark blend to husk brown over the first 12 ticks.
            float dried = clamp01(r.age / 12.0f);
            int face = FxGeometry.lerpColor(berryDeep, HUSK_BROWN, dried);
            Vec3 at = r.prev.lerp(r.pos, sub);
            FxGeometry.boulder(buffer, cam, at, r.size, r.size * 0.32f, r.size * 0.85f,
                    0.35f, r.seed, r.yaw + r.spin * sub, face, HUSK_DARK, 0.9f * left * fade);
            // A resting piece also shows a shard along lean, set when it landed.
            if (r.down) {
                FxGeometry.shard(buffer, cam, at, at.add(r.lean.scale(r.size * 1.2)),
                        r.size * 0.3f, HUSK_BROWN, HUSK_DARK, 0.7f * left * fade);
            }
        }
    }
}
