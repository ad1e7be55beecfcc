/*
 * Plays a timed naval barrage by advancing shared state once per tick (age) and drawing it from a
 * fractional render time on the same clock. Two barrels rise beside the source over the first ten
 * ticks. onTick then fires one shell every four ticks from alternating barrels, and advanceShells
 * moves each shell along a lifted straight line. land turns every arrival into a short-lived Crown
 * splash and a lasting Crater. From age 48 a pool spreads around ground(), with rain placements
 * rolled once in the constructor and read by both the tick logic and the renderer. renderCore
 * draws the water and spray, while renderDark draws the gunmetal barrels and stone crater rims.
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
 * G-Max <b>Cannonade</b>: two barrels deploy beside the user and fire ten shells in turn.
 *
 * <p>The first eight land around the target along the aim line, alternating sides; the last two
 * land on the target itself, the final one knocking it down. Shortly after, the field around the
 * target floods and rain falls into the pool until the effect ends.</p>
 */
final class GmaxCannonadeFx extends AbstractMoveFx {

    // the deep-water palette — sea blues, white spray, gunmetal --------------------------------------
    private static final int DEEP        = 0xFF0B3A78;
    private static final int SEA         = 0xFF1E6BC4;
    private static final int AQUA        = 0xFF56C8F5;
    private static final int SPRAY       = 0xFFEAF8FF;
    private static final int WHITE       = 0xFFFFFFFF;
    private static final int GUNMETAL    = 0xFF56636E;
    private static final int GUN_DARK    = 0xFF232B33;
    private static final int WET_STONE   = 0xFF2C3A45;
    private static final int MIST        = 0xFF6E8390;

    // timeline --------------------------------------------------------------------------------------
    private static final int DEPLOY_TICKS   = 10;   // barrels unsheathe and elevate
    /**
     * With these values, shots leave at ages 10, 14, 18 … 46. Because the side is index % 2, each
     * barrel fires every 8 ticks, and the last shell, born at 46, lands at 54.
     */
    private static final int BARRAGE_START  = 10;   // first shot leaves the muzzle
    private static final int SHOT_SPACING   = 4;    // ticks between shots
    private static final int SHELLS         = 10;   // total rounds; the last two land on the target
    private static final int FLIGHT_TICKS   = 8;    // launch to landing
    private static final int BODY_ROUNDS    = 2;    // final rounds aimed at the target
    /**
     * The fade-in ends at 48 + 16 = 64; the fade-out is timed from floodEnd, not from here.
     */
    private static final int FLOOD_TICK     = 48;   // the field starts to flood
    private static final int FLOOD_RISE     = 16;   // ticks to full flood
    /**
     * At this tick deployed() switches from the smoothstep rise to a linear retract; both branches
     * give 1 here, so the barrels do not jump, and with SINK_TICKS 10 they are gone from age 88.
     */
    private static final int SINK_TICK      = 78;   // barrels start to retract
    private static final int SINK_TICKS     = 10;

    private static final double ELEVATION      = 0.72;  // rad; ~41° — a warship's high arc
    private static final int    BARREL_SIDES   = 10;
    private static final double RECOIL_TRAVEL  = 0.9;
    /**
     * Segment count of the rim wall; the pool disc and its two rings use this count plus 8, 6 and
     * 4.
     */
    private static final int    FLOOD_RIM_SEGMENTS = 20;

    private static final float  SHELL_LENGTH = 1.7F;
    private static final float  SHELL_RADIUS = 0.42F;
    private static final int    SHELL_SIDES  = 8;
    private static final int    CAP_RINGS    = 2;
    private static final int    TAIL_POINTS  = 7;
    private static final int    CROWN_TICKS  = 16;
    private static final int    CROWN_RIBBONS = 9;
    /**
     * Used both as the point count per ribbon and as the number of spray ribbons fanned from each
     * muzzle.
     */
    private static final int    RIBBON_POINTS = 6;
    private static final int    MUZZLE_TICKS  = 5;
    private static final int    RAIN_RIBBONS  = 24;   // the shower falling into the pool
    private static final int    RAIN_POINTS   = 4;
    private static final double RAIN_HEIGHT   = 7.0;

    /**
     * Flight state of one round. from is fixed at the muzzle when it fires, and to is fixed for
     * ground rounds but re-read each tick for body rounds. advanceShells rewrites at and tail, and
     * landed marks a round whose land() has run; it is dropped on the next tick.
     */
    private static final class Shell {
        Vec3 from;
        Vec3 to;
        Vec3 at;
        final List<Vec3> tail = new ArrayList<>();   // newest first
        int born;
        /**
         * Barrel index, 0 or 1, always index % 2.
         */
        int side;
        int index;
        boolean onBody;      // aimed at the target instead of the ground around it
        boolean landed;
        /**
         * Extra height at mid-flight added by the parabola in shellAt.
         */
        double apex;
    }

    /**
     * A landing splash drawn by renderCrowns for CROWN_TICKS after born; onTick then removes it.
     */
    private static final class Crown {
        Vec3 at;
        int born;
        boolean heavy;       // a body splash throws more spray and a taller column
    }

    /**
     * A landing mark. Unlike crowns, craters stay in their list for the rest of the effect and
     * feed both the flood spouts and the dark-pass rims.
     */
    private static final class Crater {
        Vec3 at;
        float radius;
        int born;
    }

    /**
     * Holds rounds in flight plus any that landed this tick; fire() appends and advanceShells
     * removes.
     */
    private final List<Shell> shells = new ArrayList<>();
    private final List<Crown> crowns = new ArrayList<>();
    private final List<Crater> craters = new ArrayList<>();

    // pre-rolled rain so the screen does not re-randomise every frame — 0) phase, 1) angle, 2) reach
    private final double[] rainPhase = new double[RAIN_RIBBONS];
    private final double[] rainAngle = new double[RAIN_RIBBONS];
    private final double[] rainReach = new double[RAIN_RIBBONS];   // sqrt-distributed across the pool

    /**
     * Unit horizontal direction from the user's feet to ground(), fixed at spawn.
     */
    private final Vec3 aimFlat;
    /**
     * aimFlat turned a quarter turn about the vertical; it sets the barrels and ground shots off
     * the aim line.
     */
    private final Vec3 sideAxis;
    /**
     * Bottom of the target box at spawn; all ground-level geometry uses this height.
     */
    private final double groundY;
    private final double fieldLength;   // horizontal distance to the target, at least 6
    /**
     * Target box sizes floored at 1; craters, crowns, spouts and the pool scale with them.
     */
    private final double bodyW;
    private final double bodyH;
    private final double arcHeight;     // shell apex; the body line is flatter
    private final int floodEnd;

    /**
     * Per-barrel recoil, set to 1 on a shot and multiplied by 0.68 each tick; muzzle() pulls the
     * mouth back by RECOIL_TRAVEL times this.
     */
    private final float[] recoil = new float[2];
    /**
     * Per-barrel flash strength, falling from 1 to 0 over MUZZLE_TICKS after that barrel's last
     * shot.
     */
    private final float[] muzzleFlash = new float[2];
    /**
     * Age of each barrel's last shot; starting at -100 keeps the flash formula at 0 before any
     * shot.
     */
    private final int[] firedAt = new int[] {-100, -100};
    /**
     * Count of shells fired so far, which is also the index of the next one; the barrage stops at
     * SHELLS.
     */
    private int fired;

    /**
     * Derives the fixed aim frame and sizes from the spawn positions, then rolls the rain
     * placements once. groundY is set first because feet0 below depends on it.
     */
    GmaxCannonadeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        groundY = targetBox.minY;

        // The user's position at the target's floor height; only its horizontal offset to ground()
        // is kept.
        Vec3 feet0 = new Vec3(source.x, groundY, source.z);
        Vec3 toGround = ground().subtract(feet0);
        Vec3 flat = new Vec3(toGround.x, 0.0, toGround.z);
        // When the target is straight above or below the user, the horizontal offset is near zero
        // and +X is used as the aim instead.
        this.aimFlat = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(1.0, 0.0, 0.0);
        this.sideAxis = new Vec3(-aimFlat.z, 0.0, aimFlat.x);

        // Floored at 6 so close targets still get a spread-out field: a target 3 blocks away is
        // treated as 6, while one 20 away stays 20.
        double reach = Math.max(6.0, flat.length());
        this.fieldLength = reach;
        this.bodyW = Math.max(1.0, targetBox.getSize());
        this.bodyH = Math.max(1.0, targetBox.getYsize());
        // The apex grows with range but is at least 7; at a reach of 20 it is 11.
        this.arcHeight = Math.max(7.0, reach * 0.55);
        // The flood runs to at least age 68, or to the duration if that is longer.
        this.floodEnd = Math.max(68, duration);

        for (int i = 0; i < RAIN_RIBBONS; i++) {
            rainPhase[i] = rnd.nextDouble();
            rainAngle[i] = rnd.nextDouble() * Math.PI * 2.0;
            // Taking the square root of a uniform value spreads the spots evenly by area over the
            // pool, instead of crowding them near the centre.
            rainReach[i] = Math.sqrt(rnd.nextDouble());
        }
    }

    /** Smoothstep, clamped to 0..1. */
    private static float smooth(float t) {
        if (t < 0.0F) return 0.0F;
        if (t > 1.0F) return 1.0F;
        // For example, t = 0.5 gives 0.5 and t = 0.25 gives 0.15625, with zero slope at both ends.
        return t * t * (3.0F - 2.0F * t);
    }

    private float deployed(float t) {
        // On the rising side, t = 5 gives 0.5, and the barrels are fully out from t = 10. The
        // falling side is linear: t = 83 gives 0.5, and from t = 88 the result is 0.
        if (t < SINK_TICK) return smooth(t / DEPLOY_TICKS);
        return Math.max(0.0F, 1.0F - (t - SINK_TICK) / SINK_TICKS);
    }

    private Vec3 userFeet() {
        return new Vec3(source.x, groundY, source.z);
    }

    private double userHeight() {
        // Source height above the target's floor plus 0.5, floored at 2; barrel size and placement
        // scale with it.
        return Math.max(2.0, source.y - groundY + 0.5);
    }

    /** One barrel on each side of the user. */
    private Vec3 barrelRoot(int side) {
        // Barrels sit at 70% of that height, set off to each side by 26% of it (at least 0.8).
        // Side 0 goes along negative sideAxis and side 1 along positive.
        double lat = Math.max(0.8, userHeight() * 0.26);
        Vec3 hull = userFeet().add(0.0, userHeight() * 0.70, 0.0);
        return hull.add(sideAxis.scale(side == 0 ? -lat : lat));
    }

    private double barrelLength() {
        return Math.max(4.0, userHeight() * 0.62);
    }

    private float barrelRadius() {
        // Unlike barrelLength, the radii have no floor; with userHeight 2 they are 0.14 and 0.086.
        return (float) (userHeight() * 0.07);
    }

    private float boreRadius() {
        return (float) (userHeight() * 0.043);
    }

    /** The ship trains its guns on the enemy once at spawn and never re-points them. */
    private Vec3 barrelAxis(float t) {
        double lift = ELEVATION * deployed(t);
        // Tilts aimFlat upward by ELEVATION times deployment, so the barrels lie flat at first and
        // reach 0.72 rad when fully out.
        return aimFlat.scale(Math.cos(lift)).add(0.0, Math.sin(lift), 0.0).normalize();
    }

    private Vec3 muzzle(int side, float t) {
        Vec3 axis = barrelAxis(t);
        // Just after a shot the mouth sits 0.9 back along the axis; 8 ticks later about 0.68^8 ≈
        // 0.05 of that remains.
        double back = RECOIL_TRAVEL * recoil[side];
        return barrelRoot(side).add(axis.scale(barrelLength() * deployed(t) - back));
    }

    /** Where shot {@code i} falls. The first eight walk along the aim line around the target; the last two land on it. */
    private Vec3 fallOfShot(int i) {
        if (i >= SHELLS - BODY_ROUNDS) return ground();   // dropped on the enemy's feet, both times
        // A walk from behind to past the target, alternating left/right of the aim line.
        double span = Math.max(2.0, Math.min(bodyW * 2.6, fieldLength * 0.35));
        // Depth runs linearly from -span at i = 0 to +span at i = 7; with span 2.6, shot 3 falls
        // about 0.37 short of ground().
        double depth = -span + 2.0 * span * (i / 7.0);
        // Even shots go to the negative side and odd shots to the positive side, each 0.45 to 0.8
        // span off the line, which is 1.17 to 2.08 when span is 2.6.
        double side = (i % 2 == 0 ? -1 : 1) * (span * 0.45 + rnd.nextDouble() * span * 0.35);
        return ground().add(aimFlat.scale(depth)).add(sideAxis.scale(side));
    }

    /** Arc position at time {@code t}: a straight line lifted by a parabola. */
    private Vec3 shellAt(Shell s, float t) {
        // Progress k runs from 0 to 1 over FLIGHT_TICKS and is clamped, so times before birth or
        // after landing pin the shell to an end point.
        float k = Math.min(1.0F, Math.max(0.0F, (t - s.born) / FLIGHT_TICKS));
        Vec3 base = s.from.add(s.to.subtract(s.from).scale(k));
        // 4k(1-k) is 0 at both ends and 1 at k = 0.5, so apex is the extra height at mid-flight;
        // with apex 7, k = 0.25 adds 5.25.
        return base.add(0.0, s.apex * 4.0 * k * (1.0F - k), 0.0);
    }

    /** Flight direction from the curve's tangent. */
    private Vec3 shellHeading(Shell s, float t) {
        float k = Math.min(1.0F, Math.max(0.0F, (t - s.born) / FLIGHT_TICKS));
        // This is the per-tick derivative of the straight-line part of shellAt, which also carries
        // the drop from the muzzle down to the landing point.
        Vec3 horizontal = s.to.subtract(s.from).scale(1.0 / FLIGHT_TICKS);
        // Derivative of the lift term: positive before k = 0.5, zero at the top and negative
        // after, so the heading noses over.
        Vec3 vertical = new Vec3(0.0, s.apex * 4.0 * (1.0F - 2.0F * k) / FLIGHT_TICKS, 0.0);
        Vec3 d = horizontal.add(vertical);
        // A zero derivative falls back to aimFlat, so normalize() never receives a zero vector.
        return d.lengthSqr() < 1.0E-9 ? aimFlat : d.normalize();
    }

    // tick -------------------------------------------------------------------------------------------

    @Override
    protected void onTick() {
        // Runs before any firing later in the tick, so a shot fired this tick overwrites these
        // values with full recoil and flash.
        for (int i = 0; i < 2; i++) {
            recoil[i] *= 0.68F;
            // Two ticks after a shot the flash is 1 - 2/5 = 0.6; from five ticks on it is 0.
            muzzleFlash[i] = Math.max(0.0F, 1.0F - (age - firedAt[i]) / (float) MUZZLE_TICKS);
        }

        // The barrels start to deploy.
        if (age == 1) {
            channelSelf(50.0F);
            Vec3 start = barrelRoot(0);
            sound(start, SoundEvents.ANVIL_PLACE, 0.9F, 0.5F);
            sound(start, SoundEvents.CHAIN_PLACE, 1.0F, 0.5F);
            sound(start, SoundEvents.NETHERITE_BLOCK_PLACE, 0.8F, 0.45F);
            traumaNear(0.12F, 28.0);
        }

        // Loading: water drips off the rising muzzles.
        if (age <= BARRAGE_START) {
            gatherSelf(0.7F);
            // Two loading clanks: side 0 at age 5 and side 1 at age 9.
            if (age == BARRAGE_START / 2 || age == BARRAGE_START - 1) {
                int side = age == BARRAGE_START / 2 ? 0 : 1;
                sound(barrelRoot(side), SoundEvents.CHAIN_HIT, 0.8F, 0.5F + rnd.nextFloat() * 0.2F);
                sound(barrelRoot(side), SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, 0.7F, 0.5F);
            }
            for (int hand = 0; hand < 2; hand++) {
                // Evaluated at the current age, so the drips follow the muzzles as they rise.
                Vec3 root = muzzle(hand, age);
                mote(root.add(jitter(0.2)), jitter(0.03).add(0.0, 0.05, 0.0), 10, 0.06F,
                        AQUA, SEA, 0.0F, 0.94F);
            }
        }

        // BARRAGE — one round every SHOT_SPACING ticks, alternating barrels.
        if (age >= BARRAGE_START && fired < SHELLS && (age - BARRAGE_START) % SHOT_SPACING == 0) {
            // Age 10 meets both this test and the loading block above, so the first shot shares a
            // tick with the last loading drips.
            fire(fired);
            fired++;
        }
        // Bracing lasts through age 54, the landing tick of the last shell (46 + FLIGHT_TICKS).
        if (age >= BARRAGE_START && age <= 54) braceSelf(0.6F);

        // Called after fire(), so a shell fired this tick gets its first tail point at the muzzle
        // on the same tick.
        advanceShells();

        // --- the field floods ----------------------------------------------------------------------
        if (age == FLOOD_TICK) {
            sound(ground(), SoundEvents.BOAT_PADDLE_WATER, 1.0F, 0.4F);
            sound(ground(), SoundEvents.WATER_AMBIENT, 1.0F, 0.5F);
            sound(ground(), SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 0.8F, 0.45F);
        }
        // Volumes below scale with floodStrength, so the sounds grow with the fade-in.
        if (age > FLOOD_TICK && age < floodEnd) {
            float flood = floodStrength(age);
            if (age % 17 == 0) sound(ground(), SoundEvents.WATER_AMBIENT, 0.6F * flood, 0.6F);
            // drips and splashes at random spots in the pool
            if (age % 6 == 0) {
                // Random spots reuse the pre-rolled rain placements, so drips and splashes fall
                // where rain ribbons land.
                sound(floodPoint(rnd.nextInt(RAIN_RIBBONS)), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER,
                        0.5F * flood, 1.1F + rnd.nextFloat() * 0.5F);
            }
            if (age % 2 == 0) {
                Vec3 spot = floodPoint(rnd.nextInt(RAIN_RIBBONS));
                mote(spot.add(0.0, 0.1, 0.0), new Vec3(0.0, 0.05, 0.0).add(jitter(0.03)),
                        12, 0.05F, SPRAY, AQUA, 0.01F, 0.95F);
                puff(spot.add(0.0, 0.2, 0.0), new Vec3(0.0, 0.03, 0.0).add(jitter(0.02)),
                        26 + rnd.nextInt(12), 0.45F, 0.04F, MIST, 0.22F);
            }
        }

        // --- the barrels retract -------------------------------------------------------------------
        if (age == SINK_TICK) {
            sound(barrelRoot(0), SoundEvents.CHAIN_BREAK, 0.8F, 0.5F);
            sound(barrelRoot(1), SoundEvents.NETHERITE_BLOCK_BREAK, 0.6F, 0.45F);
        }

        // Crowns expire after CROWN_TICKS; craters are never removed.
        crowns.removeIf(c -> age - c.born >= CROWN_TICKS);
    }

    /**
     * Launches round index from barrel index % 2 toward fallOfShot(index), starting it at that
     * barrel's current mouth. It then kicks the barrel and emits the muzzle blast.
     */
    private void fire(int index) {
        int side = index % 2;
        Shell shell = new Shell();
        shell.side = side;
        shell.index = index;
        shell.born = age;
        // Rounds 8 and 9, the last BODY_ROUNDS, are the body rounds.
        shell.onBody = index >= SHELLS - BODY_ROUNDS;
        shell.from = muzzle(side, age);
        shell.to = fallOfShot(index);
        shell.at = shell.from;
        // The ternary binds inside the parentheses. Body rounds use 0.9 of arcHeight, and ground
        // rounds use 1.0 to 1.25 of it; with arcHeight 7 that is 6.3 versus 7 to 8.75.
        shell.apex = arcHeight * (shell.onBody ? 0.9 : 1.0 + rnd.nextDouble() * 0.25);
        shells.add(shell);

        // Set after shell.from is taken, so the launch point still carries the decayed recoil from
        // this barrel's previous shot.
        recoil[side] = 1.0F;
        firedAt[side] = age;
        muzzleFlash[side] = 1.0F;
        thrustSelf(0.0F);

        sound(shell.from, SoundEvents.GENERIC_EXPLODE.value(), 0.8F, 1.0F + rnd.nextFloat() * 0.2F);
        sound(shell.from, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.8F, 0.7F);
        sound(shell.from, SoundEvents.ANVIL_LAND, 0.4F, 1.4F + rnd.nextFloat() * 0.3F);
        traumaNear(0.1F, 24.0);

        // The flash: spray out of the bore, then gunsmoke.
        Vec3 bore = shell.from;
        Vec3 axis = barrelAxis(age);
        for (int p = 0; p < 10; p++) {
            // Ten motes start at 0.25 times an aroundAim offset from the mouth and fly along the
            // barrel axis at 0.3 to 0.5, with a slight outward push.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(0.25);
            mote(bore.add(out), axis.scale(0.3 + rnd.nextDouble() * 0.2).add(out.scale(0.4)),
                    10 + rnd.nextInt(6), 0.08F, SPRAY, AQUA, 0.02F, 0.93F);
        }
        for (int p = 0; p < 3; p++) {
            puff(bore.add(jitter(0.4)), axis.scale(0.08).add(jitter(0.03)),
                    20 + rnd.nextInt(10), 0.4F, 0.05F, MIST, 0.26F);
        }
    }

    /**
     * Moves each live round to its arc position for this tick, keeps a short trail, and lands
     * rounds whose flight time is up. A landed round stays one more pass before removal, and
     * renderShells skips it by its flag meanwhile.
     */
    private void advanceShells() {
        Iterator<Shell> it = shells.iterator();
        while (it.hasNext()) {
            Shell s = it.next();
            if (s.landed) {
                it.remove();
                continue;
            }

            // Body rounds follow the target while in flight.
            if (s.onBody) s.to = ground();

            // Body rounds re-read ground() each tick on the line above, so if it changes, both
            // their landing point and their current position follow it.
            s.at = shellAt(s, age);
            // The newest point goes first; the loop below trims the oldest to keep TAIL_POINTS.
            s.tail.add(0, s.at);
            while (s.tail.size() > TAIL_POINTS) s.tail.remove(s.tail.size() - 1);

            // Spray trailing behind the shell.
            if (age % 2 == 0) {
                Vec3 heading = shellHeading(s, age);
                mote(s.at.add(jitter(0.25)), heading.scale(-0.1).add(jitter(0.04)),
                        10, 0.06F, AQUA, SEA, 0.02F, 0.94F);
            }

            // The landing tick is born + 8, where shellAt already returns the end point because k
            // = 1.
            if (age - s.born >= FLIGHT_TICKS) {
                s.landed = true;
                land(s);
            }
        }
    }

    private void land(Shell s) {
        // If to is off groundY, the landing point is still dropped to that height.
        Vec3 at = new Vec3(s.to.x, groundY, s.to.z);

        Crown crown = new Crown();
        crown.at = at;
        crown.born = age;
        crown.heavy = s.onBody;
        crowns.add(crown);

        Crater crater = new Crater();
        crater.at = at;
        // Crater size is 1.3 target widths for body rounds and 0.75 otherwise; with bodyW 1.5 that
        // is 1.95 or 1.125.
        crater.radius = (float) (bodyW * (s.onBody ? 1.3 : 0.75));
        crater.born = age;
        craters.add(crater);

        if (s.onBody) {
            boolean last = s.index == SHELLS - 1;   // the second body round is the finisher
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.55F);
            sound(at, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0F, 0.5F);
            sound(at, SoundEvents.DOLPHIN_SPLASH, 1.0F, 0.6F);
            sound(at, SoundEvents.STONE_BREAK, 0.8F, 0.4F);
            // Round 8 strikes at 1.0 with SNAP; round 9 strikes at 1.5 with KNOCKDOWN and the
            // strongest shake.
            strikeTarget(last ? 1.5F : 1.0F, last ? React.KNOCKDOWN : React.SNAP);
            traumaNear(last ? 0.8F : 0.45F, 40.0);

            // A body splash throws 44 motes at base speed 0.42, against 16 at 0.3 for ground
            // rounds.
            splash(at, 44, 0.42);
            for (int p = 0; p < 12; p++) {   // rising mist around the target
                puff(at.add(jitter(bodyW * 0.8)).add(0.0, 0.3, 0.0),
                        new Vec3(0.0, 0.07, 0.0).add(jitter(0.04)),
                        30 + rnd.nextInt(14), 0.55F, 0.06F, MIST, 0.32F);
            }
        } else {
            sound(at, SoundEvents.GENERIC_SPLASH, 0.9F, 0.55F + rnd.nextFloat() * 0.2F);
            sound(at, SoundEvents.PLAYER_SPLASH, 0.8F, 0.6F);
            sound(at, SoundEvents.GRAVEL_BREAK, 0.5F, 0.5F);
            traumaNear(0.22F, 32.0);
            splash(at, 16, 0.3);
            for (int p = 0; p < 5; p++) {
                puff(at.add(jitter(0.6)).add(0.0, 0.2, 0.0), new Vec3(0.0, 0.05, 0.0).add(jitter(0.03)),
                        22 + rnd.nextInt(10), 0.4F, 0.05F, MIST, 0.26F);
            }
        }
    }

    /**
     * Throws count motes outward in random horizontal directions, starting 0.3 off centre and 0.2
     * up. Outward speed is 0.5 to 1.5 times speed, and the upward kick is 0.18 to 0.40.
     */
    private void splash(Vec3 center, int count, double speed) {
        for (int p = 0; p < count; p++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            mote(center.add(out.scale(0.3)).add(0.0, 0.2, 0.0),
                    out.scale(speed * (0.5 + rnd.nextDouble())).add(0.0, 0.18 + rnd.nextDouble() * 0.22, 0.0),
                    16 + rnd.nextInt(12), 0.08F, rnd.nextBoolean() ? SPRAY : AQUA,
                    SEA, 0.03F, 0.95F);
        }
    }

    // the field --------------------------------------------------------------------------------------

    /** 0 dry, 1 flooded — fades in over {@link #FLOOD_RISE}, fades out over the last 14 ticks before {@code floodEnd}. */
    private float floodStrength(float t) {
        // Before FLOOD_TICK the pool is absent.
        if (t < FLOOD_TICK) return 0.0F;
        float in = Math.min(1.0F, (t - FLOOD_TICK) / (float) FLOOD_RISE);
        // out stays above 1 until floodEnd - 14, is held to 1 by the min below, and falls to 0 at
        // floodEnd. With floodEnd 100, fading starts at 86 and t = 93 gives 0.5.
        float out = Math.max(0.0F, 1.0F - (t - (floodEnd - SINK_TICKS - 4)) / (float) (SINK_TICKS + 4));
        // The two ramps are combined by a minimum. With floodEnd 68 the fade-out starts at 54,
        // before the fade-in ends at 64, so t = 60 gives min(0.75, 0.57) = 0.57.
        return Math.min(in, Math.min(1.0F, out));
    }

    private float floodRadius(float t) {
        // Widens as the water rises, with a slow swell, capped by the field length.
        float k = Math.min(1.0F, Math.max(0.0F, (t - FLOOD_TICK) / (float) FLOOD_RISE));
        // A ±4.5% swell with a period of about 28.6 ticks.
        double swell = 1.0 + 0.045 * Math.sin(t * 0.22);
        // The pool starts at 1.5 widths and adds 2.2 widths plus 6.5 at full rise; bodyW 1 gives
        // 1.5 rising to 10.2.
        double base = bodyW * 1.5 + (bodyW * 2.2 + 6.5) * k;
        float capped = (float) (fieldLength * 0.45);
        // The cap is 45% of the field length, at least 2.7 since fieldLength is at least 6. With
        // fieldLength 10, a full pool is held at 4.5.
        return Math.min(capped, (float) (base * swell));
    }

    /**
     * A rain ribbon's landing spot at the current tick's pool radius, 0.06 above the floor.
     */
    private Vec3 floodPoint(int ribbon) {
        double r = rainReach[ribbon] * (double) floodRadius(age);
        return ground().add(Math.cos(rainAngle[ribbon]) * r, 0.06, Math.sin(rainAngle[ribbon]) * r);
    }

    // render -----------------------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer sink, Vec3 cam, Vector3f left, Vector3f up, float dt) {
        // Draw order: muzzle tubes and flashes, then shells, splash crowns and finally the pool.
        renderBores(sink, cam, left, up, dt);
        renderShells(sink, cam, left, up, dt);
        renderCrowns(sink, cam, left, up, dt);
        renderFlood(sink, cam, left, up, dt);
    }

    /**
     * Draws the bright parts of each muzzle; the barrel bodies come from renderDark. dt is read on
     * the same tick clock as age, so the time-driven helpers take it directly.
     */
    private void renderBores(VertexConsumer sink, Vec3 cam, Vector3f left, Vector3f up, float dt) {
        float deploy = deployed(dt);
        // Nothing is drawn while the barrels are at most 2% out, at the very start and end.
        if (deploy <= 0.02F) return;
        Vec3 axis = barrelAxis(dt);
        float bore = boreRadius();

        for (int side = 0; side < 2; side++) {
            Vec3 mouth = muzzle(side, dt);
            // A short tube at the mouth with a bright bore face.
            Vec3 deep = mouth.subtract(axis.scale(0.35));
            // A 0.35-long tube ending at the mouth, its outer end 8% wider.
            FxGeometry.cylinder(sink, cam, deep, mouth, bore, bore * 1.08F, BARREL_SIDES,
                    SEA, AQUA, 0.5F * deploy * fade, 0.8F * deploy * fade);
            FxGeometry.disc(sink, cam, mouth.add(axis.scale(0.02)), axis, bore, BARREL_SIDES,
                    WHITE, SEA, 0.75F * deploy * fade, 0.10F * deploy * fade);

            // Seawater drips off each bore while the field is flooded.
            renderDrip(sink, cam, left, up, mouth, dt, deploy);

            // From about five ticks after a shot the flash is 0.03 or less and these parts are
            // skipped. The disc below moves from 0.55 out and 0.5 wide at flash 1 toward 0.15 out
            // and 2.0 wide.
            float flash = muzzleFlash[side];
            if (flash <= 0.03F) continue;
            // A white flash disc pushed out of the bore.
            FxGeometry.disc(sink, cam, mouth.add(axis.scale(0.15 + flash * 0.4)), axis,
                    (float) (0.5 + 1.5 * (1.0F - flash)), BARREL_SIDES + 4,
                    WHITE, AQUA, 0.85F * flash * fade, 0.0F);
            // The screen-facing ring grows from 0.5 at flash 1 to 2.7 as the flash dies.
            MoveFxDraw.camRing(sink, cam, left, up, mouth, (float) (0.5 + (1.0F - flash) * 2.2),
                    0.18F, SPRAY, 0.6F * flash * fade, 22);

            // spray ribbons fanning off the muzzle, oriented to the world not the screen
            Vec3[] pts = new Vec3[RIBBON_POINTS];
            for (int r = 0; r < RIBBON_POINTS; r++) {
                // Six ribbons 60 degrees apart, with side 1 turned by 0.5 rad so the two barrels'
                // fans do not line up.
                double a = r * (Math.PI * 2.0 / RIBBON_POINTS) + side * 0.5;
                Vec3 out = aroundAim(a);
                for (int s = 0; s < RIBBON_POINTS; s++) {
                    double u = s / (double) (RIBBON_POINTS - 1);
                    // Along the axis each ribbon reaches 2.6 blocks, while the outward term grows
                    // with u², so it starts along the bore and flares out to 1.3 at its tip. The
                    // same array is refilled for every ribbon.
                    pts[s] = mouth.add(axis.scale(u * 2.6)).add(out.scale(u * u * 1.3));
                }
                FxGeometry.ribbon(sink, cam, left, up, pts, 0.24F, 0.04F, SPRAY, AQUA,
                        0.7F * flash * fade, 0.0F);
            }
        }
    }

    /**
     * A falling streak under one muzzle, shown only while the pool exists and dimmed by
     * deployment.
     */
    private void renderDrip(VertexConsumer sink, Vec3 cam, Vector3f left, Vector3f up,
                            Vec3 mouth, float t, float deploy) {
        float flood = floodStrength(t);
        if (flood <= 0.02F) return;
        // Fall height from the mouth to the water surface, floored at 1.
        double h = Math.max(1.0, mouth.y - (groundY + 0.06));
        // The phase repeats every 1/0.07 ≈ 14.3 ticks and is the same for both barrels.
        double p = (t * 0.07) - Math.floor(t * 0.07);
        Vec3[] pts = new Vec3[4];
        for (int s = 0; s < 4; s++) {
            double u = s / 3.0;
            // The streak is 0.35h long and its top moves from the mouth down to the surface.
            // Points past the surface are clamped there, so the streak shortens as it arrives.
            double y = Math.min(h, h * p + u * h * 0.35);
            pts[s] = mouth.subtract(0.0, y, 0.0);
        }
        FxGeometry.ribbon(sink, cam, left, up, pts, 0.22F, 0.05F, AQUA, SPRAY,
                0.65F * flood * deploy * fade, 0.0F);
    }

    /**
     * Draws each round at its render-time arc position, so shells move smoothly between ticks,
     * plus a wake built from the stored tail.
     */
    private void renderShells(VertexConsumer sink, Vec3 cam, Vector3f left, Vector3f up, float dt) {
        for (Shell s : shells) {
            // Skips landed rounds still in the list and rounds whose birth lies after the render
            // time.
            if (s.landed || dt < s.born) continue;
            Vec3 at = shellAt(s, dt);
            Vec3 heading = shellHeading(s, dt);
            float half = SHELL_LENGTH * 0.5F;
            // The shell is 1.7 long, centred on the arc point and aligned with the tangent.
            Vec3 rear = at.subtract(heading.scale(half));
            Vec3 nose = at.add(heading.scale(half));

            // A cylinder body closed by a hemisphere at each end.
            FxGeometry.cylinder(sink, cam, rear, nose, SHELL_RADIUS, SHELL_RADIUS, SHELL_SIDES,
                    DEEP, SEA, 0.55F * fade, 0.55F * fade);
            FxGeometry.sphereBand(sink, cam, rear, heading, SHELL_RADIUS, (float) (-Math.PI / 2),
                    0.0F, CAP_RINGS, SHELL_SIDES, DEEP, SEA, 0.55F * fade, 0.55F * fade);
            FxGeometry.sphereBand(sink, cam, nose, heading, SHELL_RADIUS, 0.0F,
                    (float) (Math.PI / 2), CAP_RINGS, SHELL_SIDES, SEA, AQUA, 0.6F * fade, 0.7F * fade);

            // A bright white core down the axis.
            FxGeometry.cylinder(sink, cam, rear, nose, SHELL_RADIUS * 0.38F, SHELL_RADIUS * 0.38F,
                    CAP_RINGS * 3, SPRAY, WHITE, 0.9F * fade, 0.9F * fade);

            if (s.tail.size() >= 2) {
                Vec3[] wake = new Vec3[s.tail.size()];
                // The tail is stored newest first, so it is reversed here to run oldest to newest.
                for (int v = 0; v < wake.length; v++) wake[v] = s.tail.get(wake.length - 1 - v);
                // The newest tick point is replaced with the render-time position, so the wake
                // meets the drawn shell between ticks.
                wake[wake.length - 1] = at;
                FxGeometry.ribbon(sink, cam, left, up, wake, 0.06F, 0.63F, AQUA, SPRAY,
                        0.0F, 0.6F * fade);
            }
        }
    }

    /**
     * Each splash grows over CROWN_TICKS of render time. Heavy crowns from body rounds scale
     * widths and heights by 2.1 and add a water column.
     */
    private void renderCrowns(VertexConsumer sink, Vec3 cam, Vector3f left, Vector3f up, float dt) {
        Vec3[] pts = new Vec3[RIBBON_POINTS];
        for (Crown c : crowns) {
            // Skips crowns born after the render time or older than 16 ticks; onTick removes the
            // old ones.
            float k = (dt - c.born) / (float) CROWN_TICKS;
            if (k < 0.0F || k > 1.0F) continue;
            float heavy = c.heavy ? 2.1F : 1.0F;
            // 1 - k² keeps the splash bright early and drops it fast at the end: 0.75 at k = 0.5
            // and 0 at k = 1.
            float fade2 = (1.0F - k * k) * fade;
            // Spread grows from 0.5 to 2.5 widths times heavy; bodyW 1 at k = 0.5 gives 1.5, or
            // 3.15 when heavy.
            float spread = (float) (bodyW * 0.5 * heavy + bodyW * 2.0 * heavy * k);

            FxGeometry.disc(sink, cam, c.at.add(0.0, 0.07, 0.0), new Vec3(0.0, 1.0, 0.0), spread,
                    18, SPRAY, SEA, 0.55F * fade2, 0.05F * fade2);
            FxGeometry.ring(sink, cam, c.at.x, c.at.y + 0.09, c.at.z, spread * 1.15F, 0.55F * heavy,
                    SPRAY, 0.7F * fade2, 26);
            FxGeometry.ring(sink, cam, c.at.x, c.at.y + 0.10, c.at.z, spread * 0.6F, 0.3F * heavy,
                    AQUA, 0.5F * fade2, 20);

            // Crown spokes that arc up and fall back outward, world-aligned.
            float lift = (float) (bodyH * 0.55 * heavy);
            for (int r = 0; r < CROWN_RIBBONS; r++) {
                // Nine spokes 40 degrees apart, turned by born × 0.31 so splashes from different
                // ticks are not aligned.
                double a = r * (Math.PI * 2.0 / CROWN_RIBBONS) + c.born * 0.31;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                Vec3 root = c.at.add(out.scale(bodyW * 0.35 * heavy)).add(0.0, 0.05, 0.0);
                for (int s = 0; s < RIBBON_POINTS; s++) {
                    double u = s / (double) (RIBBON_POINTS - 1);
                    // 2u - 1.6u² is 0 at the root, peaks at 0.625 near u = 0.625 and ends at 0.4,
                    // so each spoke rises and falls back partway. The arc also grows with k, and
                    // heights are floored at 0.05.
                    double rise = lift * (2.0 * u - 1.6 * u * u) * (0.4 + k);
                    pts[s] = root.add(out.scale(u * bodyW * 1.4 * heavy * (0.5 + k)))
                            .add(0.0, Math.max(0.05, rise), 0.0);
                }
                FxGeometry.ribbon(sink, cam, left, up, pts, 0.30F * heavy, 0.05F,
                        SEA, SPRAY, 0.8F * fade2, 0.0F);
            }

            if (c.heavy) {
                // A body splash also throws up a column of water.
                Vec3 ground = c.at.add(0.0, 0.05, 0.0);
                // The column grows from 0.6 to 2.2 target heights and tapers from 0.55 to 0.20
                // widths toward its top.
                Vec3 top = c.at.add(0.0, bodyH * (0.6 + 1.6 * k), 0.0);
                FxGeometry.cylinder(sink, cam, ground, top, (float) (bodyW * 0.55),
                        (float) (bodyW * 0.20), 12, AQUA, SPRAY, 0.5F * fade2, 0.0F);
            }
        }
    }

    /**
     * Draws the pool, its rim wall, the crater spouts and the rain, all scaled by floodStrength
     * and skipped while it is 0.02 or less.
     */
    private void renderFlood(VertexConsumer sink, Vec3 cam, Vector3f left, Vector3f up, float dt) {
        float flood = floodStrength(dt);
        if (flood <= 0.02F) return;
        float radius = floodRadius(dt);
        Vec3 center = ground();

        // --- the water itself: a two-tone sheet so it reads as liquid, with a foam lip -----------
        FxGeometry.disc(sink, cam, center.add(0.0, 0.06, 0.0), new Vec3(0.0, 1.0, 0.0),
                radius, FLOOD_RIM_SEGMENTS + 8, SEA, AQUA, 0.45F * flood * fade, 0.1F * flood * fade);
        FxGeometry.ring(sink, cam, center.x, center.y + 0.08, center.z, radius, 0.7F,
                SPRAY, 0.55F * flood * fade, FLOOD_RIM_SEGMENTS + 6);
        FxGeometry.ring(sink, cam, center.x, center.y + 0.09, center.z, radius * 0.62F, 0.35F,
                AQUA, 0.35F * flood * fade, FLOOD_RIM_SEGMENTS + 4);

        // rim wall — the standing water at the edge of the field
        Vec3 prev = MoveFxDraw.onFlatRing(center.add(0.0, 0.05, 0.0), radius, 0.0);
        // Segments 1 to 20 end at 2π, the same point as the start, so the wall closes.
        for (int s = 1; s <= FLOOD_RIM_SEGMENTS; s++) {
            double a = (Math.PI * 2.0) * s / FLOOD_RIM_SEGMENTS;
            Vec3 next = MoveFxDraw.onFlatRing(center.add(0.0, 0.05, 0.0), radius, a);
            // Each segment's swell moves between 0.10 and 0.60, offset by its index so the rim
            // ripples around the pool.
            float swell = (float) (0.35 + 0.25 * Math.sin(dt * 0.3 + s));
            FxGeometry.wall(sink, cam, prev, next, swell, SEA, SPRAY, 0.5F * flood * fade,
                    0.75F * flood * fade);
            prev = next;
        }

        // --- water spouts over the craters, shrinking as the flood deepens ------------------------
        float dry = Math.max(0.0F, 1.0F - flood * 0.65F);
        // dry falls to 0.35 at full flood, so the spouts shrink but stay. Their alpha is
        // multiplied by both dry and flood.
        if (dry > 0.05F) {
            for (Crater c : craters) {
                // fill swings from 0.6 to 1.0, phased by born so craters pulse out of step; spout
                // height reaches up to 1.7 when dry is 1.
                double fill = 0.6 + 0.4 * Math.sin(dt * 0.25 + c.born);
                double h = 0.5 + 1.2 * dry * fill;
                Vec3 base = c.at.add(0.0, 0.05, 0.0);
                FxGeometry.cylinder(sink, cam, base, base.add(0.0, h, 0.0), c.radius * 0.32F,
                        c.radius * 0.12F, 8, AQUA, SPRAY, 0.55F * dry * flood * fade, 0.0F);
                FxGeometry.disc(sink, cam, c.at.add(0.0, 0.07, 0.0), new Vec3(0.0, 1.0, 0.0),
                        c.radius * 0.8F, 12, SPRAY, SEA, 0.4F * dry * flood * fade, 0.0F);
            }
        }

        // --- the rain: streaks falling into the pool -----------------------------------------------
        Vec3[] drop = new Vec3[RAIN_POINTS];
        for (int r = 0; r < RAIN_RIBBONS; r++) {
            // Each drop falls on a cycle of 1/0.09 ≈ 11.1 ticks, shifted by its pre-rolled phase.
            double cycle = dt * 0.09 + rainPhase[r];
            double p = cycle - Math.floor(cycle);
            double reach = rainReach[r] * radius;
            Vec3 landZone = center.add(Math.cos(rainAngle[r]) * reach, 0.07,
                    Math.sin(rainAngle[r]) * reach);
            // The streak bottom falls from RAIN_HEIGHT to the surface as p goes from 0 to 1, and
            // the streak spans 1.6 above it.
            double from = RAIN_HEIGHT * (1.0 - p);
            for (int s = 0; s < RAIN_POINTS; s++) {
                double u = s / (double) (RAIN_POINTS - 1);
                drop[s] = landZone.add(0.0, from + u * 1.6, 0.0);
            }
            FxGeometry.ribbon(sink, cam, left, up, drop, 0.30F, 0.05F, SPRAY, AQUA,
                    0.6F * flood * fade, 0.0F);

            // and a small ripple when each drop lands
            if (p > 0.90) {
                // A ripple in the last 10% of each cycle: pop runs 0 to 1 while the ring grows
                // from 0.15 to 0.75 and fades out.
                float pop = (float) ((p - 0.90) / 0.10);
                FxGeometry.ring(sink, cam, landZone.x, landZone.y + 0.02, landZone.z,
                        0.15F + 0.6F * pop, 0.1F, SPRAY, 0.6F * (1.0F - pop) * flood * fade, 10);
            }
        }
    }

    /**
     * Draws the barrel bodies in gunmetal and the crater rims in wet stone.
     */
    @Override
    protected void renderDark(VertexConsumer sink, Vec3 cam, Vector3f left, Vector3f up, float dt) {
        float deploy = deployed(dt);
        if (deploy > 0.02F) {
            Vec3 axis = barrelAxis(dt);
            // Here bore holds the outer barrel radius, not boreRadius.
            float bore = barrelRadius();
            for (int side = 0; side < 2; side++) {
                Vec3 root = barrelRoot(side);
                Vec3 mouth = muzzle(side, dt);
                // The barrel widens from its mouth radius to 1.15 times that at the root.
                FxGeometry.cylinder(sink, cam, root, mouth, bore * 1.15F, bore, BARREL_SIDES,
                        GUN_DARK, GUNMETAL, 0.95F * fade, 0.95F * fade);
                // a collar a third of the way along the barrel
                Vec3 ringA = root.add(axis.scale(barrelLength() * deploy * 0.34));
                // The collar sits at 34% of the deployed length from the root and is 0.4 long. It
                // ignores recoil, so only the mouth end slides back on a shot.
                Vec3 ringB = ringA.add(axis.scale(0.4));
                FxGeometry.cylinder(sink, cam, ringA, ringB, bore * 1.35F, bore * 1.35F, BARREL_SIDES,
                        GUNMETAL, GUN_DARK, 0.95F * fade, 0.95F * fade);
                // A dark end cap just behind the root.
                FxGeometry.disc(sink, cam, root.subtract(axis.scale(0.05)), axis, bore * 1.2F,
                        BARREL_SIDES, GUN_DARK, GUN_DARK, 0.95F * fade, 0.9F * fade);
            }
        }

        // crater rims in wet stone, fading as the flood rises
        for (Crater c : craters) {
            // This local age shadows the field. It ramps from 0 to 1 over four ticks after the
            // crater forms, growing the rim from 0.9 to 1.3 crater radii.
            float age = Math.min(1.0F, (dt - c.born) / 4.0F);
            if (age <= 0.0F) continue;
            // Rims dim to 0.3 of their strength at full flood.
            float flooding = Math.max(0.0F, 1.0F - floodStrength(dt) * 0.7F);
            FxGeometry.ring(sink, cam, c.at.x, c.at.y + 0.04, c.at.z, c.radius * (0.9F + 0.4F * age),
                    0.5F, WET_STONE, 0.6F * flooding * fade, 18);
        }
    }
}
