/*
 * Plays a timed venom throw: each tick onTick picks the phase (forming, flight, landing, sinking,
 * veins, bubbling) by comparing age against tick thresholds fixed once from the duration. Those
 * phases emit sounds, motes and puffs, and feed capped lists of drips, stains, bubbles and pops.
 * renderCore draws the bright shines and lines and renderDark the dark fog bodies. Both rebuild
 * every shape at a fractional tick t from stored parameters such as splatYaw, splatPitch and each
 * bubble's yaw and pitch. Hull points come from an ellipsoid sized by the target box. land must
 * run before sink and before any splat drawing reads the splat angles, and the landed and sunk
 * flags enforce that order.
 */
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

/** TOXIC — a venom bead forms at the caster's mouth, is lobbed in an arc onto the target,
 *  splats on its hull and sinks in, sending veins across the body while a dose line climbs.
 *  Afterwards a pool spreads under the target and bubbles rise and pop off the body.
 *  Budgeted: ≤ 14 live drips, ≤ 12 live stains, ≤ 9 live bubbles. */
final class ToxicFx extends AbstractMoveFx {

    // --- palette (ARGB) ------------------------------------------------------------------
    private static final int VENOM = 0xFF9B2FE0;
    private static final int DEEP_VIOLET = 0xFF3C0A5E;
    private static final int BILE = 0xFF150320;
    private static final int TOXIC_GREEN = 0xFF86F03A;
    private static final int SLICK = 0xFFE07BFF;

    // --- timeline (upper bounds; shorter moves scale them by the fractions below) ---------
    private static final int FORM_END = 10;
    private static final int LAND_TICK = 18;
    private static final int SPLAT_GROW = 3;
    private static final int DOSE_TICK = 26;
    private static final int SINK_TICK = 27;
    private static final int SINK_TICKS = 7;
    private static final int VEIN_END = 36;
    private static final int BUBBLE_TICK = 36;
    private static final int MOVE_END = 50;
    /**
     * Each fraction of the duration is rounded, capped by the matching tick constant above, and
     * then raised by the ordering floors in the instance fields below.
     */
    private static final float FORM_FRACTION = 0.2F;
    private static final float LAND_FRACTION = 0.36F;
    private static final float DOSE_FRACTION = 0.52F;
    private static final float SINK_FRACTION = 0.54F;
    private static final float VEIN_FRACTION = 0.72F;
    private static final float BUBBLE_FRACTION = 0.72F;

    // --- the bead ----------------------------------------------------------------------------
    private static final double APEX = 2.2;            // peak height of the throw arc
    /**
     * Full bead radius before scale; beadRadius starts it at 30% of this while forming.
     */
    private static final float BEAD_RADIUS = 0.17F;
    // --- veins --------------------------------------------------------------------------------
    private static final int TRUNKS = 3;
    /**
     * The vein constants shape the three trunks built once in sink and drawn as tapered tubes over
     * the hull.
     */
    private static final int VEIN_SEGS = 5;            // polyline segments per vein
    private static final int VEIN_SIDES = 5;           // tube sides per vein segment
    private static final int TRUNK_GROW = 5;           // ticks for a vein to reach full length
    private static final float TRUNK_WIDTH = 0.055F;
    private static final double VEIN_REACH = 1.45;
    // --- dose line ------------------------------------------------------------------------------
    private static final int DOSE_TICKS = 14;          // ticks to fill from low to high
    /**
     * Dose pitches are in radians on the body sphere: -1.2 lies near the bottom pole and 1.1 near
     * the top, so the fill climbs most of the body.
     */
    private static final float DOSE_LOW = -1.2F;       // band pitch when the dose starts
    private static final float DOSE_HIGH = 1.1F;       // band pitch when full
    private static final float DOSE_WOBBLE = 0.06F;
    private static final float DOSE_WOBBLE_RATE = 0.3F;
    private static final float DOSE_BELT = 0.025F;
    // --- pool -----------------------------------------------------------------------------------
    private static final int POOL_RIM_SEGS = 24;
    /**
     * POOL_WALL sets the height of each of the 24 wall quads around the pool edge.
     */
    private static final float POOL_WALL = 0.15F;      // rim wall height (× scale)
    private static final int POOL_VENTS = 3;
    private static final int POOL_GROW = 10;
    // --- splat, drips, stains, bubbles ------------------------------------------------------------
    private static final int SPLAT_LOBES = 6;
    private static final int MAX_DRIPS = 14;
    private static final int MAX_STAINS = 12;
    private static final int STAIN_LIFE = 40;
    private static final int MAX_BUBBLES = 9;
    private static final int BUBBLE_LIFE = 9;
    private static final int POP_LIFE = 6;             // pop burst linger
    /**
     * With a period of 1, bubbleAct tries to add a bubble on every tick, limited only by
     * MAX_BUBBLES and the late-spawn cutoff.
     */
    private static final int BUBBLE_PERIOD = 1;
    /**
     * Hull points are pushed 8% past the ellipsoid so veins, splat and bubbles sit outside the
     * target box rather than inside it.
     */
    private static final double SHELL_SWELL = 1.08;
    /**
     * A quarter turn in radians; a band from -POLE to POLE covers a whole sphere from bottom to
     * top.
     */
    private static final float POLE = 1.5708F;

    // --- instance state -------------------------------------------------------------------
    private final List<Vein> veins = new ArrayList<>();
    private final List<Drip> drips = new ArrayList<>();
    private final List<Stain> stains = new ArrayList<>();
    private final List<Bubble> bubbles = new ArrayList<>();
    private final List<Pop> pops = new ArrayList<>();
    /**
     * The lobe arrays are filled once in the constructor, so the splat keeps one random shape on
     * every frame.
     */
    private final double[] lobeAngle = new double[SPLAT_LOBES];
    private final double[] lobeOut = new double[SPLAT_LOBES];
    private final double[] lobeSize = new double[SPLAT_LOBES];
    /**
     * Field initializers run after super(...) returns, so duration is set by then. At duration 50
     * the ticks come out as form 10, land 18, dose 26, sink 27, veins 36, bubbles 36, end 50. At
     * duration 20 they are 4, 8, 10, 11, 16, 16 and 26, because the ordering floors override the
     * fractions, so moveEnd can pass the duration.
     */
    private final int formEnd = Math.max(3, Math.min(FORM_END, Math.round(duration * FORM_FRACTION)));
    private final int launchTick = formEnd;
    private final int landTick = Math.max(launchTick + 4, Math.min(LAND_TICK, Math.round(duration * LAND_FRACTION)));
    private final int doseTick = Math.max(landTick + 2, Math.min(DOSE_TICK, Math.round(duration * DOSE_FRACTION)));
    private final int sinkTick = Math.max(landTick + 3, Math.min(SINK_TICK, Math.round(duration * SINK_FRACTION)));
    private final int veinEnd = Math.max(sinkTick + 5, Math.min(VEIN_END, Math.round(duration * VEIN_FRACTION)));
    private final int bubbleTick = Math.max(veinEnd, Math.min(BUBBLE_TICK, Math.round(duration * BUBBLE_FRACTION)));
    private final int moveEnd = Math.max(bubbleTick + BUBBLE_LIFE + 1, Math.min(MOVE_END, duration));
    private Vec3 bead;
    // --- throw-phase geometry (latched at the FORM→FLIGHT break) ---------------------------------
    private Vec3 launch;
    /**
     * The splat angles are the yaw and pitch that shell uses; they stay unset until land runs.
     */
    private double splatYaw;
    private double splatPitch;
    /**
     * The three flags make the one-shot steps (launch sounds, land, sink) run once each, however
     * many ticks fall in their phase.
     */
    private boolean thrown;
    private boolean landed;
    private boolean sunk;

    /**
     * The bead starts at the source so beadAt has a position before formAct first moves it to the
     * mouth.
     */
    ToxicFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        bead = source;
        for (int i = 0; i < SPLAT_LOBES; i++) {
            // Six lobes spaced a sixth of a turn apart, each turned by up to 0.3 rad either way,
            // pushed out 0.55 to 1.1 and sized 0.42 to 0.8 of the base.
            lobeAngle[i] = Math.PI * 2 / SPLAT_LOBES * i + (rnd.nextDouble() - 0.5) * 0.6;
            lobeOut[i] = 0.55 + rnd.nextDouble() * 0.55;
            lobeSize[i] = 0.42 + rnd.nextDouble() * 0.38;
        }
    }

    // --- body geometry ------------------------------------------------------------------------

    private double fieldY() {
        // Ground level for the pool and drips: at the target's feet, but never far below the source.
        double floor = source.y - Math.max(1.0, targetBox.getSize() * 1.2);
        // Example: source.y 64, target minY 60, box size 0.6 gives floor 63 and inner value
        // min(60, 63.6) = 60, so the pool sits at 63. A target well below the source is drawn no
        // more than about a box size under it.
        return Math.max(floor, Math.min(targetBox.minY, source.y - 0.4));
    }

    private Vec3 halfExtents() {
        // Each half extent is at least 0.35, which keeps the ellipsoid visible for tiny boxes and
        // keeps the divisions in land away from zero.
        return new Vec3(Math.max(0.35, targetBox.getXsize() * 0.5),
                Math.max(0.35, targetBox.getYsize() * 0.5), Math.max(0.35, targetBox.getZsize() * 0.5));
    }

    private double bodyRadius() {
        return Math.max(0.5, targetBox.getSize() * 0.5);
    }

    /** Point on the target's bounding ellipsoid at direction (yaw,pitch), scaled outward. */
    private Vec3 shell(double yaw, double pitch, double swell) {
        // Yaw turns around the vertical axis and pitch lifts from the equator: yaw 0, pitch 0
        // lands at centre plus (h.x, 0, 0), and pitch a quarter turn lands at the top.
        Vec3 h = halfExtents().scale(swell);
        return targetCenter.add(Math.cos(pitch) * Math.cos(yaw) * h.x,
                Math.sin(pitch) * h.y, Math.cos(pitch) * Math.sin(yaw) * h.z);
    }

    /** Direction from the centre to the ellipsoid point at (yaw,pitch); falls back to the move direction. */
    private Vec3 shellNormal(double yaw, double pitch) {
        Vec3 out = shell(yaw, pitch, 1).subtract(targetCenter);
        // This is the radial direction from the centre, not the true surface normal of the
        // ellipsoid; with each half extent at least 0.35 the offset is never shorter than 0.35.
        return out.lengthSqr() < 1.0e-6 ? dir : out.normalize();
    }

    /** Keeps points off the poles of the ellipsoid. */
    private static double clampPitch(double p) {
        // 1.25 rad stays short of the 1.5708 pole, where yaw changes would no longer move the
        // point.
        return Math.max(-1.25, Math.min(1.25, p));
    }

    /** Where the bead splatted on the target's hull. */
    private Vec3 splatAt() {
        return shell(splatYaw, splatPitch, SHELL_SWELL);
    }

    private Vec3 maw() {
        // The mouth point is 0.3 ahead along the move direction and 0.08 below the source.
        return source.add(dir.scale(0.3)).subtract(0, 0.08, 0);
    }

    private float beadRadius(float t) {
        // Example: formEnd 10 at t 5 gives grow 0.65, so the radius is 0.17 × 0.65 ≈ 0.11 times
        // scale.
        float grow = t < formEnd ? 0.3F + 0.7F * (t / formEnd) : 1F;
        return BEAD_RADIUS * scale * grow;
    }

    /** The bead's position: held at the mouth until launch, then a parabolic arc to the impact point. */
    private Vec3 beadAt(float t) {
        // Renders pass a fractional t, so the arc is smooth between ticks; before launch, or
        // before launch is latched, the last tick's bead is returned.
        if (!(t < launchTick) && launch != null) {
            float p = Math.min(1F, (t - launchTick) / Math.max(1, landTick - launchTick));
            Vec3 straight = launch.add(impactPoint.subtract(launch).scale(p));
            // The lift 4·APEX·scale·p·(1−p) is zero at both ends and peaks at p 0.5; at scale 1
            // the midpoint rides 2.2 above the straight line from mouth to impact.
            return straight.add(0, 4.0 * APEX * scale * p * (1 - p), 0);
        }
        return bead;
    }

    /** The dose level: 0→1 over the dose ticks. */
    private float doseFill(float t) {
        if (t < doseTick) {
            return 0F;
        }
        // Example: doseTick 26 at t 33 gives 7/14 = 0.5.
        return Math.min(1F, (t - doseTick) / (float) DOSE_TICKS);
    }

    /** Band pitch — rising from the low line to the high line as the dose fills, with a little sway. */
    private float doseLevel(float t) {
        float k = doseFill(t);
        if (k <= 0F) {
            return DOSE_LOW;
        }
        // At half fill the pitch is -1.2 + 2.3 × 0.5 = -0.05, swaying by up to 0.06 rad.
        return DOSE_LOW + (DOSE_HIGH - DOSE_LOW) * k
                + DOSE_WOBBLE * (float) Math.sin(t * DOSE_WOBBLE_RATE);
    }

    // --- the move -----------------------------------------------------------------------------

    @Override
    protected void onTick() {
        // Only ages past landTick reach the else branch, so land always runs before sink, veins
        // and bubbles.
        if (age < launchTick) {
            formAct();
        } else if (age < landTick) {
            flightAct();
        } else {
            if (!landed) {
                land();
            }
            if (!sunk && age % 3 == 0) {                                  // the splat drips until it sinks in
                drip(splatAt().add(jitter(bodyRadius() * 0.25)), new Vec3(0, -0.04, 0));
            }
            if (!sunk && age >= sinkTick) {
                sink();
            }
            // Because bubbleTick is never below veinEnd, vein ticks run from just after sinkTick
            // up to the tick before bubbling starts.
            if (age >= bubbleTick) {
                bubbleAct();
            } else if (age > sinkTick && age <= veinEnd) {
                veinAct();
            }
        }
        advanceDrips();
        // Drips advance and expired stains and pops are dropped on every tick, in every phase, so
        // drips from the forming phase keep falling during flight.
        stains.removeIf(s -> this.age - s.born > STAIN_LIFE);
        pops.removeIf(p -> this.age - p.born > POP_LIFE);
    }

    /** Act I — the bead gathers at the mouth: bubbling sounds, drips, motes and steam. */
    private void formAct() {
        // The bead is pinned to the mouth each tick, so it follows the source until launch.
        gatherSelf(0.55F);
        bead = maw();
        if (age == 1) {
            sound(source, SoundEvents.BREWING_STAND_BREW, 0.75F, 0.55F);
            sound(source, SoundEvents.SLIME_SQUISH, 0.55F, 0.5F);
            sound(source, SoundEvents.BOTTLE_FILL, 0.5F, 0.65F);
        }
        if (age % 4 == 0) {
            sound(bead, SoundEvents.BEEHIVE_DRIP, 0.4F, 0.55F + rnd.nextFloat() * 0.25F);
            // Drips leave from just under the bead's current radius so they appear to fall off its
            // bottom.
            drip(bead.subtract(0, beadRadius(age) * 0.9, 0), new Vec3(0, -0.03, 0));
        }
        mote(bead.add(jitter(beadRadius(age))), jitter(0.02), 9, 0.035F * scale, SLICK, VENOM, 0.004F, 0.94F);
        if (age % 3 == 0) {
            puff(bead.add(jitter(0.18)), new Vec3(0, 0.015, 0), 18 + rnd.nextInt(8), 0.18F, 0.02F, BILE, 0.18F);
        }
    }

    /** Act II — the throw: the bead arcs toward the target, trailing vapour and drips. */
    private void flightAct() {
        // The first flight tick latches the launch point, which beadAt needs before it will
        // compute the arc.
        if (!thrown) {
            thrown = true;
            launch = maw();
            thrustSelf(0.0F);
            sound(source, SoundEvents.SLIME_ATTACK, 0.7F, 0.75F);
            sound(source, SoundEvents.SPLASH_POTION_THROW, 0.65F, 0.6F);
            sound(source, SoundEvents.PLAYER_ATTACK_SWEEP, 0.45F, 1.3F);
        }
        bead = beadAt(age);
        if (age % 2 == 0) {
            puff(bead.add(jitter(0.12)), jitter(0.012), 16 + rnd.nextInt(6),
                    0.14F, 0.022F, BILE, 0.16F);
        }
        mote(bead.add(jitter(beadRadius(age) * 0.9)), jitter(0.02), 8, 0.035F * scale, SLICK, VENOM, 0.005F, 0.94F);
        if (age % 2 == 0) {
            drip(bead.subtract(0, beadRadius(age) * 0.9, 0), new Vec3(0, -0.05, 0));
        }
        // launchTick + 3 is three ticks into the flight, always before landTick since the flight
        // lasts at least four ticks.
        if (age == launchTick + 3) {
            sound(bead, SoundEvents.HONEY_BLOCK_SLIDE, 0.35F, 1.1F);
        }
    }

    /** Act III — impact: latch the splat direction on the hull, spray motes and drips. */
    private void land() {
        landed = true;
        // The bead snaps to the impact point so any tick-based use of bead agrees with the arc's
        // end.
        bead = impactPoint;
        Vec3 d = impactPoint.subtract(targetCenter);
        Vec3 h = halfExtents();
        // Dividing by the half extents maps the impact offset onto a unit sphere, so the splat
        // sits on the ray from the centre through the impact. Example: offset (0.5, 0, 0) with
        // half extents (0.35, 1, 0.35) gives yaw 0, pitch 0, and a splat 0.378 along x.
        double nx = d.x / h.x;
        double ny = d.y / h.y;
        double nz = d.z / h.z;
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len < 0.0001) {
            // An impact at the centre has no direction, so the splat faces back along the move
            // direction at the equator.
            splatYaw = Math.atan2(-dir.z, -dir.x);
            splatPitch = 0.0;
        } else {
            splatYaw = Math.atan2(nz, nx);
            // The asin argument is clamped against rounding just past ±1, which would return NaN.
            splatPitch = clampPitch(Math.asin(Math.max(-1.0, Math.min(1.0, ny / len))));
        }
        sound(impactPoint, SoundEvents.SPLASH_POTION_BREAK, 0.85F, 0.65F);
        sound(impactPoint, SoundEvents.SLIME_SQUISH, 0.8F, 0.45F);
        sound(impactPoint, SoundEvents.HONEY_BLOCK_SLIDE, 0.55F, 0.8F);
        for (int i = 0; i < 12; i++) {
            // Twelve motes leave in random directions around the aim with a small upward lift
            // added to each.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
            mote(splatAt(), out.scale(0.08 + rnd.nextDouble() * 0.12).add(0, 0.03, 0), 14 + rnd.nextInt(8),
                    0.045F * scale, SLICK, VENOM, 0.01F, 0.95F);
        }
        for (int i = 0; i < 4; i++) {
            drip(splatAt().add(jitter(bodyRadius() * 0.25)), new Vec3(0, -0.04, 0));
        }
    }

    /** The splat sinks in: the hit lands and veins start spreading from the splat point. */
    private void sink() {
        sunk = true;
        sound(targetCenter, SoundEvents.HONEY_DRINK, 0.7F, 0.55F);
        sound(targetCenter, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.6F, 0.5F);
        sound(targetCenter, SoundEvents.BREWING_STAND_BREW, 0.5F, 0.45F);
        traumaNear(0.14F, 18.0);
        strikeTarget(0.4F, AbstractMoveFx.React.WOOZY);
        for (int i = 0; i < TRUNKS; i++) {
            // Trunks start a third of a turn apart, each turned by up to 0.5 rad.
            double a = Math.PI * 2 / TRUNKS * i + rnd.nextDouble() * 0.5;
            Vein v = new Vein();
            v.yaw0 = splatYaw;
            v.pitch0 = splatPitch;
            // The yaw spread is cos(a) × 1.45 × 0.45 to 0.85, up to about 1.23 rad to either side.
            // The pitch end always drops at least 0.18 below the splat, so every trunk runs
            // downward.
            v.yaw1 = splatYaw + Math.cos(a) * VEIN_REACH * (0.45 + rnd.nextDouble() * 0.4);
            v.pitch1 = clampPitch(splatPitch - 0.18
                    - Math.abs(Math.sin(a)) * VEIN_REACH * 0.5 * (0.6 + rnd.nextDouble() * 0.6));
            v.width = TRUNK_WIDTH;
            v.born = age;
            v.grow = TRUNK_GROW;
            v.phase = i * 0.35F;
            veins.add(v);
        }
    }

    private void veinAct() {
        if (age % 4 == 0) {
            drip(splatAt().add(jitter(bodyRadius() * 0.2)), new Vec3(0, -0.05, 0));
        }
        if (age % 3 == 0) {
            // Motes rise from random hull points up to VEIN_REACH in yaw and half of it in pitch
            // around the splat.
            mote(shell(splatYaw + (rnd.nextDouble() - 0.5) * VEIN_REACH * 2,
                    clampPitch(splatPitch + (rnd.nextDouble() - 0.5) * VEIN_REACH), SHELL_SWELL),
                    new Vec3(0, 0.03, 0).add(jitter(0.015)), 12, 0.04F * scale, VENOM, DEEP_VIOLET, -0.002F, 0.95F);
        }
        if (age % 6 == 0) {
            sound(targetCenter, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.3F, 0.55F + rnd.nextFloat() * 0.25F);
        }
    }

    /** Act IV — bubbles swell on the body around the dose line and pop; the pool steams. */
    private void bubbleAct() {
        if (age == bubbleTick) {
            sound(targetCenter, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.55F, 0.7F);
            sound(targetCenter, SoundEvents.BREWING_STAND_BREW, 0.55F, 0.9F);
            sound(ground(), SoundEvents.SCULK_CATALYST_BLOOM, 0.45F, 1.2F);
        }
        // Bubbles stop spawning BUBBLE_LIFE ticks before moveEnd so each can still pop. With
        // default timing, bubbles born on ticks 36 to 44 fill the cap, tick 45 skips a spawn, and
        // from then on one spawns and one pops each tick.
        if (age % BUBBLE_PERIOD == 0 && bubbles.size() < MAX_BUBBLES && age < moveEnd - BUBBLE_LIFE) {
            Bubble b = new Bubble();
            b.yaw = splatYaw + (rnd.nextDouble() - 0.5) * Math.PI * 1.6;
            b.pitch = clampPitch(doseLevel(age) + (rnd.nextDouble() - 0.5) * 0.3);
            b.radius = (float) (bodyRadius() * (0.11 + rnd.nextDouble() * 0.1));
            b.born = age;
            bubbles.add(b);
        }
        // A bubble pops once it has lived BUBBLE_LIFE ticks, leaving a Pop at its last position
        // for drawPops and three green motes.
        Iterator<Bubble> it = bubbles.iterator();
        while (it.hasNext()) {
            Bubble b = it.next();
            if (age - b.born < BUBBLE_LIFE) {
                continue;
            }
            Pop p = new Pop();
            p.at = bubbleAt(b, age);
            p.born = age;
            p.seed = rnd.nextLong();
            pops.add(p);
            sound(p.at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.5F, 1.15F + rnd.nextFloat() * 0.45F);
            sound(p.at, SoundEvents.FIRE_EXTINGUISH, 0.22F, 1.85F);
            for (int i = 0; i < 3; i++) {
                mote(p.at, jitter(0.06).add(0, 0.045, 0), 10, 0.038F * scale, TOXIC_GREEN, VENOM, 0.003F, 0.94F);
            }
            it.remove();
        }
        if (age % 5 == 0) {
            drip(splatAt().add(jitter(bodyRadius() * 0.3)), new Vec3(0, -0.05, 0));
            // The steam puff starts just above the pool height, scattered up to one body radius
            // around the target.
            puff(new Vec3(targetCenter.x, fieldY() + 0.1, targetCenter.z).add(jitter(bodyRadius())),
                    new Vec3(0, 0.018, 0), 24 + rnd.nextInt(10), 0.22F, 0.03F, BILE, 0.2F);
        }
    }

    // --- drips and stains ------------------------------------------------------------------------

    private void drip(Vec3 at, Vec3 vel) {
        // New drips are dropped silently once 14 are alive, so bursts such as the four in land can
        // be cut short.
        if (drips.size() >= MAX_DRIPS) {
            return;
        }
        Drip d = new Drip();
        d.pos = at.add(jitter(0.04));
        d.vel = vel.add(jitter(0.01));
        d.born = age;
        drips.add(d);
    }

    /** Drips fall under gravity; those reaching the floor leave a stain. */
    private void advanceDrips() {
        // Drips stop 0.04 above the lower of the pool height and the box bottom. Example: starting
        // 1.5 above it at -0.04 per tick, with gravity added first, a drip falls 0.04n +
        // 0.011n(n+1) and lands on tick 10.
        double floorY = Math.min(fieldY(), targetBox.minY) + 0.04;
        Iterator<Drip> it = drips.iterator();
        while (it.hasNext()) {
            Drip d = it.next();
            d.vel = d.vel.add(0, -0.022, 0);
            d.pos = d.pos.add(d.vel);
            if (d.pos.y <= floorY) {
                stain(new Vec3(d.pos.x, floorY, d.pos.z));
                it.remove();
                continue;
            }
            // Drips still airborne after 36 ticks vanish without leaving a stain.
            if (age - d.born > 36) {
                it.remove();
            }
        }
    }

    private void stain(Vec3 at) {
        if (stains.size() >= MAX_STAINS) {
            // Stains are appended in birth order, so index 0 is the oldest and is evicted first.
            stains.remove(0);
        }
        Stain s = new Stain();
        s.at = at;
        // Radius is 0.12 to 0.24 times scale; a third of stains also play a squish.
        s.radius = (float) (0.12 + rnd.nextDouble() * 0.12) * scale;
        s.born = age;
        stains.add(s);
        if (rnd.nextInt(3) == 0) {
            sound(at, SoundEvents.SLIME_SQUISH, 0.3F, 1.2F + rnd.nextFloat() * 0.35F);
        }
        mote(at.add(0, 0.04, 0), jitter(0.04).add(0, 0.03, 0), 9, 0.035F * scale, TOXIC_GREEN, VENOM, 0.006F,
                0.94F);
    }

    // --- bubbles ------------------------------------------------------------------------------

    private float bubbleGrow(Bubble b, float t) {
        // Bubble growth goes 0 to 1 over BUBBLE_LIFE and is clamped, so a partial t before birth
        // gives 0.
        return Math.max(0F, Math.min(1F, (t - b.born) / (float) BUBBLE_LIFE));
    }

    /** A bubble sits on the hull, pushed out by its radius and rising as it grows. */
    private Vec3 bubbleAt(Bubble b, float t) {
        float k = bubbleGrow(b, t);
        // The radius grows from 35% to full. The centre sits 0.9 radius out along the radial
        // direction and rises by up to half a body radius as it grows.
        float r = b.radius * (0.35F + 0.65F * k);
        return shell(b.yaw, b.pitch, SHELL_SWELL).add(shellNormal(b.yaw, b.pitch).scale(r * 0.9))
                .add(0, k * bodyRadius() * 0.5, 0);
    }

    // --- bright pass ------------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Draw order within the bright pass is fixed: shine, veins, dose line, bubble rims, pop
        // shards, then the pool hoop.
        drawSlick(buffer, cam, t);
        drawVeins(buffer, cam, t);
        drawDoseRing(buffer, cam, t);
        drawBubbleRims(buffer, cam, t);
        drawPops(buffer, cam, t);
        drawHoop(buffer, cam, t);
    }

    /** The wet shine: on the bead before landing, then on the splat until it sinks in. */
    private void drawSlick(VertexConsumer buffer, Vec3 cam, float t) {
        if (!landed) {
            Vec3 at = this.beadAt(t);
            float r = this.beadRadius(t);
            // A band from pitch 0.18 to 0.74 on a sphere 1.5 times the bead radius puts the shine
            // on the bead's upper side.
            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r * 1.5F, 0.18F, 0.74F, 1, 9, SLICK, VENOM, 0.6F * fade, 0.22F * fade);
            return;
        }
        float open = splatOpen(t);
        if (open <= 0.02F) {
            return;
        }
        Vec3 at = splatAt();
        Vec3 n = shellNormal(splatYaw, splatPitch);
        // The outer shine disc reaches 1.16 × 0.52 body radii at full opening. The two discs are
        // lifted 0.03 and 0.04 along the normal so they do not share a plane with the dark splat
        // disc drawn at the same point.
        float r = (float) (bodyRadius() * 0.52 * open);
        FxGeometry.disc(buffer, cam, at.add(n.scale(0.03)), n, r * 1.16F, 14, SLICK, VENOM, 0.2F * open * fade,
                0.55F * open * fade);
        // The second, stronger disc shows only while the splat is fully open, from the end of its
        // growth to one tick after sinking.
        if (t >= landTick + SPLAT_GROW && t <= sinkTick + 1) {
            FxGeometry.disc(buffer, cam, at.add(n.scale(0.04)), n, (float) (bodyRadius() * 0.52), 16, SLICK,
                    VENOM, 0.0F, 0.7F * fade);
        }
    }

    /** How far the splat is open: grows after landing, shrinks away after sinking. */
    private float splatOpen(float t) {
        if (t < landTick) {
            return 0F;
        }
        // Example: landTick 18, sinkTick 27: at t 19.5 the splat is half open. At t 30.5 the
        // closing factor is 1 − 3.5/7 = 0.5, and it reaches 0 at t 34.
        float in = Math.min(1F, (t - landTick) / (float) SPLAT_GROW);
        float out = t <= sinkTick ? 1F : Math.max(0F, 1F - (t - sinkTick) / (float) SINK_TICKS);
        return in * out;
    }

    /** The thin bright line marking the dose level on the body. */
    private void drawDoseRing(VertexConsumer buffer, Vec3 cam, float t) {
        if (doseFill(t) <= 0) {
            return;
        }
        float lvl = doseLevel(t);
        float a = 0.85F * fade;
        // The ring sits at 1.02 body radii, just outside the dark dose fill drawn at one body
        // radius, with a thickness of ±0.025 rad.
        FxGeometry.sphereBand(buffer, cam, targetCenter, new Vec3(0, 1, 0), (float) (bodyRadius() * 1.02),
                lvl - DOSE_BELT, lvl + DOSE_BELT, 1, 16, SLICK, VENOM, a, a);
    }

    /** Veins growing across the hull from the splat point, pulsing, plus a glow at their root. */
    private void drawVeins(VertexConsumer buffer, Vec3 cam, float t) {
        for (Vein v : veins) {
            // g is the grown fraction of the vein. Example with 5 segments at g 0.5: segments one
            // and two are whole, the third is cut at 0.5, and the fourth breaks the loop.
            float g = Math.min(1F, (t - v.born) / v.grow);
            if (g <= 0) {
                continue;
            }
            // The pulse runs 0.2 to 1.0, with each trunk offset by its phase, so trunks brighten
            // one after another.
            float pulse = 0.6F + 0.4F * (float) Math.sin(t * 0.42 - v.phase);
            float a = 0.8F * pulse * fade;
            if (a <= 0.02F) {
                continue;
            }
            Vec3 prev = shell(v.yaw0, v.pitch0, SHELL_SWELL);
            for (int i = 1; i <= VEIN_SEGS; i++) {
                float k0 = (i - 1) / (float) VEIN_SEGS, k1 = i / (float) VEIN_SEGS;
                if (k0 >= g) {
                    break;
                }
                float kk = Math.min(k1, g);
                // Yaw and pitch are interpolated and then mapped through shell, so each segment
                // end stays on the swelled hull. Tube width tapers from full at the root to 35% at
                // the tip.
                Vec3 next = shell(v.yaw0 + (v.yaw1 - v.yaw0) * kk,
                        v.pitch0 + (v.pitch1 - v.pitch0) * kk, SHELL_SWELL);
                FxGeometry.cylinder(buffer, cam, prev, next, v.width * scale * (1 - k0 * 0.65F),
                        v.width * scale * (1 - kk * 0.65F), VEIN_SIDES, VENOM, DEEP_VIOLET,
                        a, a * 0.55F);
                prev = next;
            }
        }
        // After sinking, a small pulsing band around the splat normal marks the root where the
        // trunks meet.
        if (sunk && !veins.isEmpty()) {
            float a = 0.55F * (0.6F + 0.4F * (float) Math.sin(t * 0.42)) * fade;
            FxGeometry.sphereBand(buffer, cam, splatAt(), shellNormal(splatYaw, splatPitch),
                    (float) (bodyRadius() * 0.13), -0.5F, 1.1F, 2, 9, DEEP_VIOLET, TOXIC_GREEN, a * 0.4F, a);
        }
    }

    private void drawBubbleRims(VertexConsumer buffer, Vec3 cam, float t) {
        for (Bubble b : bubbles) {
            float k = bubbleGrow(b, t);
            float r = b.radius * (0.35F + 0.65F * k);
            Vec3 at = bubbleAt(b, t);
            FxGeometry.sphereBand(buffer, cam, at, shellNormal(b.yaw, b.pitch), r * 1.1F, -0.24F, 0.24F, 1, 9,
                    TOXIC_GREEN, TOXIC_GREEN, 0.55F * (1F - k * 0.35F) * fade, 0.18F * fade);
        }
    }

    /** Each pop throws four shards outward; the seed keeps them stable across frames. */
    private void drawPops(VertexConsumer buffer, Vec3 cam, float t) {
        for (Pop p : pops) {
            float life = (t - p.born) / (float) POP_LIFE;
            if (life < 0 || life > 1) {
                continue;
            }
            // A new Random is built from the stored seed on every frame, so its sequence restarts
            // each time.
            Random pr = new Random(p.seed);
            for (int i = 0; i < 4; i++) {
                // Four shards go out a quarter turn apart with up to 0.6 rad of jitter and an
                // upward tilt. Tips stretch from 0.16 to 0.5 times scale as alpha fades over
                // POP_LIFE.
                double a = Math.PI / 2 * i + pr.nextDouble() * 0.6;
                Vec3 out = new Vec3(Math.cos(a), 0.35 + pr.nextDouble() * 0.4, Math.sin(a)).normalize();
                Vec3 base = p.at.add(out.scale(0.05 * scale));
                Vec3 tip = p.at.add(out.scale((0.16 + 0.34 * life) * scale));
                FxGeometry.shard(buffer, cam, base, tip, 0.03F * scale, TOXIC_GREEN, SLICK,
                        0.65F * (1F - life) * fade);
            }
        }
    }

    /** A breathing ring around the pool once the bubbling starts. */
    private void drawHoop(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < bubbleTick) {
            return;
        }
        // The hoop fades in over 5 ticks; its radius breathes between 1.18 and 1.46 body radii.
        float in = Math.min(1F, (t - bubbleTick) / 5F);
        float a = in * fade;
        if (a <= 0.02F) {
            return;
        }
        Vec3 g = new Vec3(targetCenter.x, fieldY() + 0.05, targetCenter.z);
        double breathe = Math.sin(t * 0.22);
        FxGeometry.ring(buffer, cam, g.x, g.y, g.z, (float) (bodyRadius() * (1.32 + 0.14 * breathe)),
                0.24F * scale, VENOM, 0.55F * a, 34);
    }

    // --- dark fog pass -----------------------------------------------------------------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!landed) {
            Vec3 at = this.beadAt(t);
            float r = this.beadRadius(t);
            // The fog bead's radius pulses by up to 10% either way, and a cone tapering to 0.01
            // hangs below it as a drip tail.
            float squash = 1.0F + 0.1F * (float) Math.sin(t * 0.45);
            FxGeometry.sphereBand(fog, cam, at, new Vec3(0, 1, 0), r * squash, -POLE, POLE, 3, 9, BILE, DEEP_VIOLET, 0.95F * fade, 0.88F * fade);
            FxGeometry.cylinder(fog, cam, at.subtract(0, r * 0.55, 0), at.subtract(0, r * 1.5, 0), r * 0.5F, 0.01F, 7, DEEP_VIOLET, BILE, 0.85F * fade, 0.0F);
        } else {
            drawSplat(fog, cam, t);
        }
        drawDose(fog, cam, t);
        drawDrips(fog, cam);
        drawStains(fog, cam, t);
        drawPool(fog, cam, t);
        drawBubbleBodies(fog, cam, t);
    }

    /** The body filling with venom from below up to the dose level. */
    private void drawDose(VertexConsumer fog, Vec3 cam, float t) {
        if (doseFill(t) <= 0) {
            return;
        }
        // The fill runs from the bottom pole up to the current dose pitch, so it rises with
        // doseLevel.
        FxGeometry.sphereBand(fog, cam, targetCenter, new Vec3(0, 1, 0), (float) bodyRadius(),
                -POLE, doseLevel(t), 3, 12, BILE, VENOM, 0.8F * fade, 0.62F * fade);
    }

    /** The pool under the target: a growing disc with a rim wall and three swaying vents. */
    private void drawPool(VertexConsumer fog, Vec3 cam, float t) {
        if (t < bubbleTick) {
            return;
        }
        // The pool widens to 1.6 body radii over POOL_GROW ticks after bubbling starts.
        float k = Math.min(1F, (t - bubbleTick) / (float) POOL_GROW);
        if (k <= 0.02F) {
            return;
        }
        Vec3 at = new Vec3(targetCenter.x, fieldY() + 0.03, targetCenter.z);
        float r = (float) (bodyRadius() * 1.6 * k);
        FxGeometry.disc(fog, cam, at, new Vec3(0, 1, 0), r, POOL_RIM_SEGS, BILE, DEEP_VIOLET, 0.85F * fade, 0.45F * fade);
        // Wall quads join consecutive points from MoveFxDraw.onFlatRing at 24 evenly spaced
        // angles, closing back at a full turn.
        Vec3 prev = MoveFxDraw.onFlatRing(at, r, 0);
        for (int i = 1; i <= POOL_RIM_SEGS; i++) {
            Vec3 next = MoveFxDraw.onFlatRing(at, r, 2 * Math.PI / POOL_RIM_SEGS * i);
            FxGeometry.wall(fog, cam, prev, next, POOL_WALL * scale,
                    DEEP_VIOLET, BILE, 0.8F * fade, 0.10F * fade);
            prev = next;
        }
        for (int i = 0; i < POOL_VENTS; i++) {
            // The three vents turn 0.03 rad per tick around a circle at 55% of the pool radius.
            // Each is 0.3 to 0.8 body radii tall, and its top sways by up to 0.2.
            double ang = 2 * Math.PI / POOL_VENTS * i + t * 0.03;
            Vec3 foot = MoveFxDraw.onFlatRing(at, r * 0.55F, ang);
            double h = bodyRadius() * (0.55 + 0.25 * Math.sin(t * 0.18 + i * 1.7));
            Vec3 top = foot.add(Math.sin(t * 0.09 + i) * 0.2, h, Math.cos(t * 0.11 + i) * 0.2);
            FxGeometry.cylinder(fog, cam, foot, top, 0.25F * scale, 0.02F * scale, 7,
                    TOXIC_GREEN, BILE, 0.45F * k * fade, 0.0F);
        }
    }

    /** The splat on the hull: a central disc with irregular lobes around it. */
    private void drawSplat(VertexConsumer fog, Vec3 cam, float t) {
        float open = this.splatOpen(t);
        if (open <= 0.02F) {
            return;
        }
        Vec3 n = shellNormal(splatYaw, splatPitch);
        Vec3 at = splatAt();
        float a = 0.92F * fade;
        FxGeometry.disc(fog, cam, at, n, (float) (bodyRadius() * 0.5 * open), 14,
                BILE, DEEP_VIOLET, a, a * 0.55F);
        Vec3[] f = lobeFrame(n);
        for (int i = 0; i < SPLAT_LOBES; i++) {
            // At full opening each lobe sits 0.30 to 0.61 body radii from the splat centre, in the
            // plane spanned by lobeFrame, with a radius of 0.14 to 0.27 body radii.
            double c = Math.cos(lobeAngle[i]) * bodyRadius() * lobeOut[i] * 0.55 * open;
            double s = Math.sin(lobeAngle[i]) * bodyRadius() * lobeOut[i] * 0.55 * open;
            Vec3 lobe = at.add(f[0].scale(c)).add(f[1].scale(s));
            FxGeometry.disc(fog, cam, lobe, n, (float) (bodyRadius() * lobeSize[i] * 0.34 * open),
                    10, DEEP_VIOLET, BILE, a * 0.85F, a * 0.3F);
        }
    }

    /** Two unit vectors spanning the plane perpendicular to n. */
    private static Vec3[] lobeFrame(Vec3 n) {
        // The reference axis is switched when n is nearly vertical so the cross product does not
        // shrink toward zero; for unit n the two results are perpendicular to it and to each
        // other.
        Vec3 ref = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = n.cross(ref);
        u = u.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : u.normalize();
        return new Vec3[] { u, n.cross(u).normalize() };
    }

    private void drawDrips(VertexConsumer fog, Vec3 cam) {
        for (Drip d : drips) {
            // Each drip is a thin tail 0.19 × scale tall, widening down onto a lower hemisphere at
            // the drip's position.
            FxGeometry.cylinder(fog, cam, d.pos.add(0, 0.19 * scale, 0), d.pos, 0.004F * scale, 0.044F * scale, 6, BILE, DEEP_VIOLET, 0.0F, 0.92F * fade);
            FxGeometry.sphereBand(fog, cam, d.pos, new Vec3(0, 1, 0), 0.044F * scale, -POLE, 0.0F, 2, 8, BILE, DEEP_VIOLET, 0.92F * fade, 0.92F * fade);
        }
    }

    private void drawStains(VertexConsumer fog, Vec3 cam, float t) {
        for (Stain s : stains) {
            // Stains spread from 1.4 to 2.2 times their radius and fade out over STAIN_LIFE ticks,
            // then are skipped until onTick removes them.
            float k = (t - s.born) / (float) STAIN_LIFE;
            if (k < 0 || k > 1) {
                continue;
            }
            FxGeometry.sphereBand(fog, cam, s.at, new Vec3(0, 1, 0), s.radius * (1.4F + 0.8F * k), -0.12F, 0.46F, 1, 9, DEEP_VIOLET, BILE, 0.8F * (1 - k) * fade, 0.28F * (1 - k) * fade);
        }
    }

    private void drawBubbleBodies(VertexConsumer fog, Vec3 cam, float t) {
        for (Bubble b : bubbles) {
            float k = bubbleGrow(b, t);
            float r = b.radius * (0.35F + 0.65F * k);
            FxGeometry.sphereBand(fog, cam, bubbleAt(b, t), shellNormal(b.yaw, b.pitch), r, -POLE, POLE, 2, 9,
                    BILE, DEEP_VIOLET, 0.85F * fade, 0.55F * fade);
        }
    }

    /**
     * One trunk: it runs from the splat angles to the end angles, grows over grow ticks from born,
     * and phase shifts its pulse.
     */
    private static final class Vein {
        double yaw0;
        double pitch0;
        double yaw1;
        double pitch1;
        float width;
        int born;
        int grow;
        float phase;
    }

    /**
     * A falling drop: pos and vel are advanced per tick in advanceDrips, and born bounds its
     * lifetime.
     */
    private static final class Drip {
        Vec3 pos, vel;
        int born;
    }

    /**
     * A floor mark with a fixed radius; born drives its spread and fade.
     */
    private static final class Stain {
        Vec3 at;
        float radius;
        int born;
    }

    /**
     * A bubble placed by hull angles, so its position follows the target's box and is recomputed
     * each frame.
     */
    private static final class Bubble {
        double yaw;
        double pitch;
        float radius;
        int born;
    }

    /**
     * A pop burst at a fixed point; seed fixes its shard directions.
     */
    private static final class Pop {
        Vec3 at;
        int born;
        long seed;
    }

}
