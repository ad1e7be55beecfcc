/*
 * Drives a timed ground-slam effect in five phases. Motes gather at a turning circle on the ground
 * under the caster, then a glowing seam is laid and lit toward the target while eight stone
 * segments lift around it. Stacked rings then descend over the target, and a single press tick
 * breaks the ring, throws rubble and starts a widening dust ring. onTick picks the phase by
 * comparing age with tick boundaries fixed at construction, updates shared progress fields (call,
 * risen, descent, flash, scar, dustR) and steps the rocks; renderCore and renderDark read that
 * state to draw the glowing and the dark stone passes. laySeam must run before the rise so
 * stations exist, and pressAct sets broken, which hides the standing segments and rings from then
 * on.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Per-instance state is changed only from onTick and the act methods it calls; the two render
 * passes read it, using t for sub-tick timing against the stored tick stamps.
 */
final class GuardianOfAlolaFx extends AbstractMoveFx {

    // Warm light colours and dark stone.
    private static final int WHITE = 0xFFFFF7FB;
    private static final int PINK = 0xFFFFC6E4;
    private static final int ROSE = 0xFFFF8FC8;
    private static final int GOLD = 0xFFFFD478;
    private static final int DEEP_ROSE = 0xFFC4407F;
    private static final int HAZE = 0xFF8C6680;
    private static final int STONE = 0xFF6B6258;
    private static final int DARK_STONE = 0xFF2E2A26;
    private static final int DUST = 0xFF7A7068;

    /**
     * Length in ticks that the phase constants below are written against; beat() rescales them by
     * duration / NOMINAL.
     */
    private static final int NOMINAL = 104;

    // Phase ends in nominal ticks, scaled to the real duration by beat().
    // Summons: motes gather around the totem.
    private static final int SUMMONS = 20;
    // Rise: the seam lights from totem to target and the ring segments lift.
    private static final int RISE = 46;
    // Weight: stacked rings come down over the victim.
    private static final int WEIGHT = 59;
    // Press: the weight slams down and the ring breaks apart.
    private static final int PRESS = 60;
    // Settle: the dust ring spreads and the scar fades.
    private static final int SETTLE = 100;

    // Totem.
    private static final int TOTEM_SIDES = 28;
    /**
     * Multiplied by reach(), so a reach of 1.6 gives a totem circle of 2.32 blocks radius.
     */
    private static final double TOTEM_R = 1.45D;     // x reach to the ring
    /**
     * laySeam floors the resulting spacing at 0.4 blocks before dividing the line length by it.
     */
    private static final double SEAM_STEP = 1.0D;    // x reach spacing along the line
    /**
     * laySeam clamps the segment count to SEAM_MIN..SEAM_MAX, so a line gets between 9 and 35
     * stations counting both ends.
     */
    private static final int SEAM_MIN = 8;
    private static final int SEAM_MAX = 34;
    private static final double SEAM_WANDER = 0.30D; // x reach of sideways drift

    // Ring of angular stone segments around the victim.
    private static final int SLABS = 8;
    /**
     * slabRadius() takes the larger of reach() times this and 2.1 times the victim half-width.
     */
    private static final double SLAB_R = 2.05D;      // x reach
    private static final double SLAB_LIFT = 1.20D;   // outer edge lift, x reach
    private static final double SLAB_LEAN = 0.34D;   // x reach, inward lean as the weight comes down

    // Weight: rings stacked over the victim.
    private static final int LENSES = 6;
    /**
     * drawWeight starts the top lens this far above victimTop() and brings it down to victimTop()
     * as the eased descent reaches 1.
     */
    private static final double LENS_TOP = 5.40D;    // x reach, highest lens altitude
    private static final double LENS_R = 2.60D;      // x reach

    // Impact.
    private static final int DUST_SIDES = 32;
    private static final double DUST_SPEED = 0.40D;

    // Rubble thrown out at the press.
    private static final int STONES = 30;
    /**
     * Subtracted from vertical velocity before STONE_DRAG scales the whole velocity, so a long
     * fall approaches 0.042 * 0.972 / 0.028, about 1.46 blocks per tick.
     */
    private static final double STONE_FALL = 0.042D;
    private static final double STONE_DRAG = 0.972D;

    /**
     * World up axis, used as the normal for the horizontal discs, rings and dome band drawn over
     * the anvil.
     */
    private static final Vec3 UP = new Vec3(0.0D, 1.0D, 0.0D);

    // Points along the seam line; gauge scales the line width.
    private static final class Station {
        /**
         * Ground point under the wandered line position.
         */
        Vec3 at;
        /**
         * Unit horizontal vector perpendicular to the totem-to-target direction, shared by every
         * station of one seam.
         */
        Vec3 side;
        /**
         * Tick at which the station lights; non-decreasing along the list, which drawSeam relies
         * on to stop at the first unlit segment.
         */
        int litAt;
        /**
         * 0.55 at both ends rising to 1.0 at the middle, following sin(u * pi).
         */
        float gauge;
    }

    // One ring segment: an angular sector whose outer edge lifts off the
    // ground. roseAt/brokeAt record the ticks when it rose and when the press
    // broke it.
    private static final class Slab {
        /**
         * Start angle in radians; the sector runs from angle to angle + span.
         */
        double angle;
        /**
         * 84% of the pi/4 step, leaving a gap between neighbouring segments.
         */
        double span;
        /**
         * Random multiplier in 0.65..1.35 on the outer-edge lift and on the inward lean.
         */
        float lift;
        /**
         * Random offset in 0..2pi that staggers the bob in drawSlabs between segments.
         */
        float phase;
        /**
         * Colour between DARK_STONE and STONE; rubble thrown from this segment inherits it.
         */
        int shade;
        /**
         * -1 means not yet risen; slabOpen returns 0 until it is set.
         */
        int roseAt = -1;
        /**
         * -1 until pressAct stamps every segment at once; the draw loops skip any segment with a
         * stamp.
         */
        int brokeAt = -1;
    }

    // A broken chunk thrown out from the ring, falling under gravity with drag
    // until it comes to rest on the ground.
    private static final class Rock {
        Vec3 pos;
        /**
         * Position before this tick's step, kept so drawRocks can interpolate between ticks.
         */
        Vec3 prev;
        Vec3 vel;
        /**
         * Sizes scale with reach(); hy is also the height above the floor at which the rock comes
         * to rest.
         */
        float hx;
        float hy;
        float hz;
        /**
         * Facing angle, advanced by spin on each airborne tick.
         */
        double yaw;
        double spin;
        /**
         * Fixed per rock and passed to FxGeometry.boulder every frame.
         */
        long seed;
        /**
         * NaN means the ground has not been looked up for the current fall; negative infinity
         * means no surface was found under the rock.
         */
        double floor = Double.NaN;
        /**
         * Once set, the rock stops moving but still ages until it is removed.
         */
        boolean resting;
        int age;
        /**
         * Lifetime in ticks, 70..109, after which advanceRocks drops the rock.
         */
        int life;
        int shade;
    }

    /**
     * Filled once by laySeam; while it is empty anvilAt does not fix its position.
     */
    private final List<Station> seam = new ArrayList<>();
    private final Slab[] slabs = new Slab[SLABS];
    /**
     * Filled only in pressAct and drained by advanceRocks as rocks age out.
     */
    private final List<Rock> rocks = new ArrayList<>();

    /**
     * Instance initialisers run after the superclass constructor, so beat() reads duration as that
     * constructor left it. Each boundary is pushed past the previous one by a minimum gap; with
     * duration 52 they come out as 10, 23, 30, pressAt 31 and settleEnd 50.
     */
    private final int summonsEnd = Math.max(2, beat(SUMMONS));
    private final int riseEnd = Math.max(summonsEnd + 8, beat(RISE));
    private final int weightEnd = Math.max(riseEnd + 4, beat(WEIGHT));
    // The press lands at least eight ticks before the end.
    private final int pressAt = Math.max(weightEnd + 1,
            Math.min(duration - 8, beat(PRESS)));
    /**
     * Clamped to duration but never less than six ticks after the press; only settleAct's closing
     * bell reads it.
     */
    private final int settleEnd = Math.max(pressAt + 6, Math.min(duration, beat(SETTLE)));

    /**
     * Caster size cached for this tick; zero until the first onTick, so reach() measures live
     * before then.
     */
    private double reachNow;
    /**
     * Ground under the caster, taken on first use and then kept.
     */
    private Vec3 totem;
    /**
     * Null until anvilAt fixes it.
     */
    private Vec3 anvil;

    private float call;      // 0..1 summons progress
    private float risen;     // 0..1 how far the ring stands proud
    private float descent;   // 0..1 how far the weight has come down
    /**
     * Set to 1 by pressAct and multiplied by 0.8 at the end of every tick, so it is already 0.8
     * when the press is first drawn and drawPress stops after about 17 ticks.
     */
    private float flash;     // impact pulse, decays every tick
    /**
     * Starts at half the segment radius in pressAct and only grows in settleAct.
     */
    private float dustR;     // dust-ring radius in blocks
    /**
     * Drops by 0.016 per tick after the press, reaching 0.03 after about 61 ticks; withdraw()
     * passes it into the totem and seam brightness.
     */
    private float scar;      // 1 = bright fissures, fades to memorial cracks
    /**
     * Rotation in radians for the totem ring, spokes and glyph; it grows faster while the ring is
     * risen.
     */
    private float turn;
    /**
     * Counts crack sounds during the rise, capped at nine.
     */
    private int cracks;
    /**
     * Counts rock landing sounds, capped at eight.
     */
    private int lands;
    /**
     * Set only in pressAct and never cleared; it switches off the standing segments and weight
     * rings and hands withdraw() over to scar.
     */
    private boolean broken;

    GuardianOfAlolaFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Segments are randomised before any tick, so their shades are already fixed when rubble
        // later inherits them.
        buildSlabs();
    }

    // Scales a nominal tick to the actual duration.
    private int beat(int nominal) {
        // Multiplies before dividing, so duration 52 maps RISE 46 to round(23.0) = 23; a result of
        // 0 is raised to 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private void buildSlabs() {
        // Eight equal sectors of pi/4 radians, the first starting at angle 0.
        double step = Math.PI * 2.0D / SLABS;
        for (int i = 0; i < SLABS; i++) {
            Slab s = new Slab();
            s.angle = i * step;
            s.span = step * 0.84D;
            s.lift = (float) (0.65D + rnd.nextDouble() * 0.70D);
            s.phase = rnd.nextFloat() * (float) (Math.PI * 2.0D);
            s.shade = FxGeometry.lerpColor(DARK_STONE, STONE, rnd.nextFloat());
            slabs[i] = s;
        }
    }

    // Largest extent of the caster's box; most sizes in the move scale with it.
    private double measureReach() {
        // Prefers the caster's posed box and falls back to a fixed 1.2 x 1.6 x 1.2 stand box
        // around the source point.
        AABB posed = posedUserBox();
        AABB box = posed != null ? posed : casterStand();
        // Floored at 0.1 so sizes derived from reach() never collapse to zero; the stand box gives
        // 1.6, its height.
        return Math.max(0.1D, Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize())));
    }

    private AABB casterStand() {
        // The source point sits 1.2 above the box floor and 0.4 below its top.
        return new AABB(source.subtract(0.60D, 1.20D, 0.60D), source.add(0.60D, 0.40D, 0.60D));
    }

    private double reach() {
        // Falls back to a fresh measurement when called before the first tick has cached one.
        return reachNow > 0.0D ? reachNow : measureReach();
    }

    // Half the victim's horizontal footprint, so the ring clears them.
    private double victimHalf() {
        AABB posed = posedTargetBox();
        AABB box = posed != null ? posed : targetBox;
        // Uses the wider horizontal side, so a 0.6 x 0.6 victim gives 0.3, which is also the
        // floor.
        return Math.max(0.3D, Math.max(box.getXsize(), box.getZsize()) * 0.5D);
    }

    private double victimTop() {
        AABB posed = posedTargetBox();
        AABB box = posed != null ? posed : targetBox;
        // Only the height is used, as an offset above the anvil ground rather than an absolute y;
        // floored at 0.5.
        return Math.max(0.5D, box.getYsize());
    }

    private Vec3 totemAt() {
        if (totem == null) {
            totem = casterGround();
        }
        return totem;
    }

    // Ground under the target; fixed once the seam has been laid.
    private Vec3 anvilAt() {
        if (anvil != null) {
            return anvil;
        }
        // Until the anvil is fixed, each call re-reads the ground under the target's current
        // centre, so it follows a moving target through the summons.
        Vec3 live = groundAt(targetCenter.x, targetCenter.z);
        // laySeam calls this before adding stations, so the anvil is fixed by whichever call first
        // comes after the seam exists, at the latest the sound on the first rise tick; the
        // segments and impact then stay there.
        if (!seam.isEmpty()) {
            anvil = live;
        }
        return live;
    }

    private float slabRadius() {
        // With reach 1.8 this gives 3.69 blocks, unless the victim's half-width exceeds about 1.76
        // blocks.
        return (float) Math.max(reach() * SLAB_R, victimHalf() * 2.1D);
    }

    private static float ease(float k) {
        // Clamped smoothstep: ease(0.25) is about 0.156 and ease(0.5) is 0.5, with zero slope at
        // both ends.
        float c = Math.max(0.0F, Math.min(1.0F, k));
        return c * c * (3.0F - 2.0F * c);
    }

    private float withdraw() {
        // Full strength until the press, then follows scar down to zero.
        return broken ? scar : 1.0F;
    }

    // Point on the ground at an angle and radius from centre, raised by lift.
    private Vec3 onGround(Vec3 centre, double angle, double radius, double lift) {
        double x = centre.x + Math.cos(angle) * radius;
        double z = centre.z + Math.sin(angle) * radius;
        // Height comes from surfaceUnder searched from the centre's y, plus 0.03 so flat shapes
        // sit just above the ground, plus the requested lift.
        return new Vec3(x, surfaceUnder(x, z, centre.y) + 0.03D + lift, z);
    }

    @Override
    protected void onTick() {
        // Refreshed every tick so the move follows the caster's current pose.
        reachNow = measureReach();
        // Turns 0.035 rad per tick during the summons and 0.065 once fully risen; risen falling
        // after the press slows it again.
        turn += 0.035F + 0.030F * risen;

        if (age == 1) {
            openAct();
        }
        // The summons includes its last tick, on which laySeam runs after summonsAct's motes;
        // riseAct starts on the next tick, so the stations exist before any is checked.
        if (age <= summonsEnd) {
            summonsAct();
        }
        if (age == summonsEnd) {
            laySeam();
        }
        if (age > summonsEnd && age <= riseEnd) {
            riseAct();
        }
        // Strictly before pressAt, so the press tick is handled only by pressAct and settling
        // starts one tick later.
        if (age > riseEnd && age < pressAt) {
            weightAct();
        }
        if (age == pressAt) {
            pressAct();
        }
        if (age > pressAt) {
            settleAct();
        }

        // Decayed after the acts, so the press tick's flash of 1 is already 0.8 when first
        // rendered.
        flash *= 0.80F;
        // Rocks step every tick whatever the phase, including the press tick that spawned them.
        advanceRocks();
    }

    // ---- Open ---------------------------------------------------------------

    private void openAct() {
        // The channel runs up to the tick before the press.
        channelSelf(pressAt - 1);
        Vec3 at = totemAt();
        sound(at, SoundEvents.BELL_RESONATE, 0.85F, 0.72F);
        sound(at, SoundEvents.CONDUIT_ACTIVATE, 0.7F, 0.90F);
        traumaNear(0.12F, 36.0D);
    }

    // ---- Motes gathering to the totem ----------------------------------------

    private void summonsAct() {
        // Rises linearly: age 5 of a 10-tick summons gives 0.5, and it reaches exactly 1 on the
        // last summons tick.
        call = Math.min(1.0F, (float) age / summonsEnd);
        Vec3 at = totemAt();

        // Motes rising from the ground around the totem.
        for (int i = 0; i < 4; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0D;
            // The radius spans 0.35 to 1.2 times the totem circle, so motes start both inside and
            // outside it.
            double r = reach() * TOTEM_R * (0.35D + rnd.nextDouble() * 0.85D);
            Vec3 from = onGround(at, a, r, 0.05D);
            mote(from, new Vec3(0.0D, 0.035D + rnd.nextDouble() * 0.035D, 0.0D).add(jitter(0.012D)),
                    16 + rnd.nextInt(10), (float) (reach() * 0.040D),
                    rnd.nextInt(3) == 0 ? WHITE : ROSE, PINK, 0.0F, 0.97F);
        }

        if (age % 2 == 0) {
            // Motes rising from ground scattered along the way from the totem
            // to the target.
            Vec3 to = anvilAt();
            double u = rnd.nextDouble();
            // A random point on the straight totem-to-target line, offset up to 1.1 reach in both
            // x and z.
            double x = at.x + (to.x - at.x) * u + (rnd.nextDouble() - 0.5D) * reach() * 2.2D;
            double z = at.z + (to.z - at.z) * u + (rnd.nextDouble() - 0.5D) * reach() * 2.2D;
            Vec3 up = groundAt(x, z);
            mote(up.add(0.0D, 0.05D, 0.0D), new Vec3(0.0D, 0.026D + rnd.nextDouble() * 0.030D, 0.0D),
                    20 + rnd.nextInt(14), (float) (reach() * 0.030D), PINK, GOLD, 0.0F, 0.98F);
        }

        if (age % 5 == 0) {
            // Pitch climbs from 0.7 to 1.3 with call.
            sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.30F, 0.7F + call * 0.6F);
        }
    }

    // Lay the full seam line from the totem to the target.
    private void laySeam() {
        Vec3 from = totemAt();
        Vec3 to = anvilAt();
        Vec3 along = new Vec3(to.x - from.x, 0.0D, to.z - from.z);
        // Horizontal distance only, floored at 1 so a target standing on the totem still gets a
        // line.
        double span = Math.max(1.0D, along.length());
        // If totem and anvil coincide in x and z, the line points along +x instead of normalising
        // a zero vector.
        along = along.lengthSqr() > 1.0e-6D ? along.normalize() : new Vec3(1.0D, 0.0D, 0.0D);
        // Rotates the direction 90 degrees about the vertical.
        Vec3 side = new Vec3(-along.z, 0.0D, along.x);
        // A span of 12 with reach 1.6 gives 7.5, which rounds to 8 and stays inside
        // SEAM_MIN..SEAM_MAX, giving stations at i = 0..8.
        int n = (int) Math.round(span / Math.max(0.4D, reach() * SEAM_STEP));
        n = Math.max(SEAM_MIN, Math.min(SEAM_MAX, n));

        // Length of the rise phase, at least 2 ticks; 13 for riseEnd 23 and summonsEnd 10.
        int run = Math.max(2, riseEnd - summonsEnd);
        for (int i = 0; i <= n; i++) {
            double u = (double) i / n;
            // Sideways wander, strongest in the middle of the line.
            double wander = Math.sin(u * 7.3D + i * 0.9D)
                    * reach() * SEAM_WANDER * (1.0D - Math.abs(u - 0.5D) * 1.4D);
            double x = from.x + (to.x - from.x) * u + side.x * wander;
            double z = from.z + (to.z - from.z) * u + side.z * wander;

            Station st = new Station();
            st.at = groundAt(x, z);
            st.side = side;
            // Lighting sweeps over the first 55% of the rise; with run 13 the far end lights at
            // summonsEnd + 7. Station 0 gets summonsEnd itself, a tick on which riseAct does not
            // run, so it never puffs.
            st.litAt = summonsEnd + (int) Math.round(run * 0.55D * u);
            st.gauge = (float) (0.55D + 0.45D * Math.sin(u * Math.PI));
            seam.add(st);
        }
    }

    // ---- The ring rises -------------------------------------------------------

    private void riseAct() {
        call = 1.0F;
        // With summonsEnd 10 and riseEnd 23, age 17 gives 7/13, about 0.54.
        risen = Math.min(1.0F, (float) (age - summonsEnd) / Math.max(1, riseEnd - summonsEnd));
        // The argument grows from 0.30 to 0.75 with risen.
        pressTarget(0.30F + 0.45F * risen);

        // Seam stations light up in the order they were laid; each throws dust
        // and a mote.
        for (Station st : seam) {
            // Matched on the exact tick, so each station fires on one tick only.
            if (st.litAt != age) {
                continue;
            }
            for (int i = 0; i < 3; i++) {
                puff(st.at.add(jitter(0.12D)).add(0.0D, 0.06D, 0.0D),
                        st.side.scale((rnd.nextDouble() - 0.5D) * 0.08D).add(0.0D, 0.03D + rnd.nextDouble() * 0.025D, 0.0D),
                        16 + rnd.nextInt(10), (float) (reach() * 0.22D), 0.020F, DUST, 0.26F, 0.0014F, 0.94F);
            }
            mote(st.at.add(0.0D, 0.07D, 0.0D), new Vec3(0.0D, 0.030D, 0.0D).add(jitter(0.014D)),
                    14 + rnd.nextInt(9), (float) (reach() * 0.032D), ROSE, GOLD, 0.0F, 0.97F);
            // About half of the lit stations crack, and at most nine across the move.
            if (cracks < 9 && rnd.nextInt(2) == 0) {
                cracks++;
                sound(st.at, SoundEvents.STONE_BREAK, 0.34F, 0.6F + rnd.nextFloat() * 0.35F);
            }
        }

        // Ring segments rise one after another over the last part of the rise.
        int from = summonsEnd + Math.max(1, Math.round((riseEnd - summonsEnd) * 0.55F));
        for (int i = 0; i < SLABS; i++) {
            // i / SLABS stays below 1, so every segment's tick falls after summonsEnd and at or
            // before riseEnd, inside the phase.
            int at = from + Math.round((riseEnd - from) * (i / (float) SLABS));
            if (age == at) {
                slabs[i].roseAt = age;
                Vec3 lip = onGround(anvilAt(), slabs[i].angle, slabRadius(), 0.05D);
                // Only even segments sound, so at most four breaks play.
                if (i % 2 == 0) {
                    sound(lip, SoundEvents.STONE_BREAK, 0.52F, 0.56F + i * 0.05F);
                }
                for (int k = 0; k < 4; k++) {
                    puff(lip.add(jitter(0.20D)), jitter(0.05D).add(0.0D, 0.045D + rnd.nextDouble() * 0.035D, 0.0D),
                            20 + rnd.nextInt(12), (float) (reach() * 0.30D), 0.028F, DUST, 0.30F, 0.0015F, 0.94F);
                }
                for (int k = 0; k < 3; k++) {
                    mote(lip.add(jitter(0.16D)), jitter(0.05D).add(0.0D, 0.05D, 0.0D),
                            14 + rnd.nextInt(9), (float) (reach() * 0.036D), ROSE, PINK, 0.006F, 0.95F);
                }
            }
        }

        // Plays once, on the first rise tick.
        if (age == summonsEnd + 1) {
            sound(anvilAt(), SoundEvents.ELDER_GUARDIAN_CURSE, 0.65F, 0.80F);
        }
    }

    // ---- Weight over the victim -----------------------------------------------

    private void weightAct() {
        // Held at 1 from here until settleAct starts lowering it.
        risen = 1.0F;
        // With riseEnd 23 and pressAt 31, age 27 gives 4/8 = 0.5; it stays below 1 here and
        // reaches 1 only in pressAct.
        descent = Math.min(1.0F, (float) (age - riseEnd) / Math.max(1, pressAt - riseEnd));
        pressTarget(0.80F + 0.70F * descent);

        Vec3 at = anvilAt();
        if (age == riseEnd + 1) {
            sound(at, SoundEvents.WARDEN_HEARTBEAT, 0.90F, 0.62F);
        }

        // Dust pushed outward around the ring.
        for (int i = 0; i < 3; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0D;
            Vec3 out = new Vec3(Math.cos(a), 0.0D, Math.sin(a));
            // Starts between 0.6 and 1.1 of the segment radius and drifts outward along the same
            // angle.
            Vec3 from = onGround(at, a, slabRadius() * (0.6D + rnd.nextDouble() * 0.5D), 0.06D);
            puff(from, out.scale(0.055D + rnd.nextDouble() * 0.045D).add(0.0D, 0.012D, 0.0D),
                    20 + rnd.nextInt(12), (float) (reach() * 0.28D), 0.030F, DUST, 0.26F, 0.0016F, 0.93F);
        }

        // Motes falling onto the victim from above.
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0D;
            // Radius and height shrink with descent, by up to 40% and 50%, so the falling motes
            // close in on the victim.
            double r = reach() * LENS_R * (0.3D + rnd.nextDouble() * 0.7D) * (1.0D - descent * 0.4D);
            // Height spans 0.8 to 3.2 times the victim's height above the anvil ground.
            Vec3 from = at.add(Math.cos(a) * r,
                    victimTop() * (0.8D + rnd.nextDouble() * 2.4D) * (1.0D - descent * 0.5D),
                    Math.sin(a) * r);
            mote(from, new Vec3(0.0D, -(0.05D + rnd.nextDouble() * 0.05D), 0.0D),
                    12 + rnd.nextInt(8), (float) (reach() * 0.034D), PINK, ROSE, 0.0F, 0.96F);
        }

        if (age % 4 == 0) {
            sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.34F, 0.58F + descent * 0.65F);
        }
    }

    // ---- The press: the ring slams shut --------------------------------------

    private void pressAct() {
        // From here slabOpen, drawSeams, drawWeight and drawSlabs stop drawing the standing ring
        // and the weight rings.
        broken = true;
        descent = 1.0F;
        flash = 1.0F;
        scar = 1.0F;
        // The dust ring starts halfway out and grows in settleAct.
        dustR = slabRadius() * 0.5F;

        strikeTarget(2.2F, React.KNOCKDOWN);
        traumaNear(1.0F, 46.0D);

        Vec3 at = anvilAt();
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.55F);
        sound(at, SoundEvents.ANVIL_LAND, 1.0F, 0.55F);
        sound(at, SoundEvents.DEEPSLATE_BREAK, 0.95F, 0.52F);
        sound(at, SoundEvents.BELL_RESONATE, 0.85F, 0.95F);

        float r = slabRadius();
        // All eight are stamped at once; the segments vanish and rubble takes their place.
        for (Slab s : slabs) {
            s.brokeAt = age;
        }

        // Chunks blown off every segment.
        for (int i = 0; i < STONES; i++) {
            // Round-robin over segments: 30 stones give four each to segments 0..5 and three each
            // to 6 and 7.
            Slab s = slabs[i % SLABS];
            // Random angle within the segment's own span, so each chunk leaves from where its
            // stone stood.
            double a = s.angle + (rnd.nextDouble() - 0.5D) * s.span;
            // Radius 0.75..1.2 of the segment radius, height up to 45% of the nominal outer lift.
            Vec3 from = onGround(at, a, r * (0.75D + rnd.nextDouble() * 0.45D),
                    reach() * SLAB_LIFT * 0.45D * rnd.nextDouble());

            Vec3 out = new Vec3(Math.cos(a), 0.0D, Math.sin(a));
            Rock rock = new Rock();
            rock.pos = from;
            rock.prev = from;
            // Outward 0.10..0.30 and upward 0.11..0.27 blocks per tick.
            rock.vel = out.scale(0.10D + rnd.nextDouble() * 0.20D)
                    .add(0.0D, 0.11D + rnd.nextDouble() * 0.16D, 0.0D);
            // Sizes scale with reach(); hy is drawn from a smaller range than hx and hz, so chunks
            // come out flatter than wide.
            rock.hx = (float) (reach() * (0.07D + rnd.nextDouble() * 0.11D));
            rock.hy = (float) (reach() * (0.05D + rnd.nextDouble() * 0.08D));
            rock.hz = (float) (reach() * (0.07D + rnd.nextDouble() * 0.11D));
            rock.yaw = rnd.nextDouble() * Math.PI * 2.0D;
            rock.spin = (rnd.nextDouble() - 0.5D) * 0.30D;
            rock.seed = rnd.nextLong();
            rock.life = 70 + rnd.nextInt(40);
            // Chunk colour matches its source segment.
            rock.shade = s.shade;
            rocks.add(rock);
        }

        // A burst of light motes and a ring of dust.
        for (int i = 0; i < 26; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0D;
            Vec3 out = new Vec3(Math.cos(a), 0.0D, Math.sin(a));
            Vec3 from = onGround(at, a, r * 0.5D, 0.10D);
            mote(from, out.scale(0.13D + rnd.nextDouble() * 0.17D).add(0.0D, 0.07D + rnd.nextDouble() * 0.09D, 0.0D),
                    20 + rnd.nextInt(14), (float) (reach() * 0.048D),
                    i % 3 == 0 ? WHITE : ROSE, GOLD, 0.02F, 0.95F);
        }
        for (int i = 0; i < 10; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0D;
            Vec3 out = new Vec3(Math.cos(a), 0.0D, Math.sin(a));
            puff(onGround(at, a, r * 0.4D, 0.08D), out.scale(0.10D + rnd.nextDouble() * 0.08D).add(0.0D, 0.035D, 0.0D),
                    32 + rnd.nextInt(18), (float) (reach() * 0.42D), 0.055F, DUST, 0.32F, 0.0018F, 0.93F);
        }
    }

    // ---- Settle ---------------------------------------------------------------

    private void settleAct() {
        // Grows by 40% of the segment radius per tick, slowed as it nears six radii but never
        // below a fifth of that step; with R 3.69, starting at 1.85, the first settle tick adds
        // about 1.35.
        dustR += (float) (slabRadius() * 0.40D * Math.max(0.2F, 1.0F - dustR / (slabRadius() * 6.0F)));
        scar = Math.max(0.0F, scar - 0.016F);
        // Falls to zero within 13 ticks, dimming the seam and slowing the totem spin.
        risen = Math.max(0.0F, risen - 0.08F);
        // Once the scar is nearly gone, the lingering motes stop and a closing bell not yet played
        // is skipped; the dust ring above keeps growing.
        if (scar <= 0.03F) {
            return;
        }
        Vec3 at = anvilAt();

        // Motes lingering over the broken ring.
        if (rnd.nextInt(2) == 0) {
            double a = rnd.nextDouble() * Math.PI * 2.0D;
            Vec3 from = onGround(at, a, slabRadius() * rnd.nextDouble(), 0.06D);
            mote(from, new Vec3(0.0D, 0.022D + rnd.nextDouble() * 0.022D, 0.0D).add(jitter(0.010D)),
                    18 + rnd.nextInt(12), (float) (reach() * 0.030D), ROSE, PINK, 0.0F, 0.97F);
        }
        // With pressAt 31 and settleEnd 50 the scar is 0.70 when this bell plays.
        if (age == settleEnd) {
            sound(at, SoundEvents.BELL_RESONATE, 0.55F, 1.25F);
        }
    }

    // ---- Block chunks under gravity ------------------------------------------

    private void advanceRocks() {
        Iterator<Rock> it = rocks.iterator();
        while (it.hasNext()) {
            Rock rock = it.next();
            // Recorded before moving, for resting rocks too, so their interpolation collapses to a
            // single point.
            rock.prev = rock.pos;
            if (!rock.resting) {
                rock.yaw += rock.spin;
                // Gravity first, then drag on all three components: a rock launched at 0.27 upward
                // moves up about 0.222 after one tick.
                rock.vel = rock.vel.add(0.0D, -STONE_FALL, 0.0D).scale(STONE_DRAG);
                Vec3 next = rock.pos.add(rock.vel);
                // The ground is checked only on the way down.
                if (rock.vel.y < 0.0D) {
                    if (Double.isNaN(rock.floor)) {
                        double found = surfaceUnder(next.x, next.z, next.y);
                        // Only a surface below the next position counts; otherwise the floor
                        // becomes negative infinity and the rock falls until its life ends.
                        rock.floor = found < next.y ? found : Double.NEGATIVE_INFINITY;
                    }
                    // The rock's centre rests one hy above the floor.
                    double rest = rock.floor + rock.hy;
                    if (next.y <= rest) {
                        next = new Vec3(next.x, rest, next.z);
                        // Landing at -0.30 bounces up at 0.078 with horizontal speed cut to 42%; a
                        // landing at -0.16 or gentler settles instead.
                        if (rock.vel.y < -0.16D) {
                            // Hard landings bounce, and the floor is looked up
                            // again on the next fall.
                            rock.vel = new Vec3(rock.vel.x * 0.42D, -rock.vel.y * 0.26D, rock.vel.z * 0.42D);
                            rock.spin *= 0.5D;
                            rock.floor = Double.NaN;
                        } else {
                            rock.resting = true;
                            rock.vel = Vec3.ZERO;
                            rock.spin = 0.0D;
                            land(next);
                        }
                    }
                }
                rock.pos = next;
            }
            // Age counts up while resting too, so every rock is removed after its life whether or
            // not it has landed.
            if (++rock.age >= rock.life) {
                it.remove();
            }
        }
    }

    private void land(Vec3 at) {
        // Caps landing sounds at eight across all thirty rocks.
        if (lands < 8) {
            lands++;
            sound(at, SoundEvents.GRAVEL_BREAK, 0.32F, 0.55F + rnd.nextFloat() * 0.4F);
        }
    }

    // ---- Glowing pass ---------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Both passes skip drawing once the effect's fade is almost gone.
        if (fade <= 0.03F) {
            return;
        }
        // Each draw method gates on its own state fields, so all of them are called in fixed order
        // every frame.
        drawTotem(buffer, cam, camLeft, camUp);
        drawSeam(buffer, cam, camLeft, camUp, t);
        drawSeams(buffer, cam, camLeft, camUp, t);
        drawWeight(buffer, cam);
        drawPress(buffer, cam, camLeft, camUp, t);
        drawDustRing(buffer, cam, camLeft, camUp);
    }

    // Turning ring of light around the totem, with spokes and a glyph.
    private void drawTotem(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (call <= 0.02F) {
            return;
        }
        // Call 1 and risen 1 give fade * 0.75 * 0.45, about 0.34 of fade; after the press the scar
        // dims it further.
        float hold = fade * (0.30F + 0.45F * call) * (1.0F - 0.55F * Math.max(risen, descent)) * withdraw();
        if (hold <= 0.02F) {
            return;
        }

        Vec3 c = totemAt();
        double r = reach() * TOTEM_R;
        float w = (float) (reach() * 0.075D);

        // Starts at angle turn and closes at turn + 2pi, so the 28 segments form the full circle.
        Vec3 prev = onGround(c, turn, r, 0.04D);
        for (int i = 1; i <= TOTEM_SIDES; i++) {
            double a = turn + Math.PI * 2.0D * i / TOTEM_SIDES;
            Vec3 at = onGround(c, a, r, 0.04D);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, w, ROSE, hold * 0.75F);
            // A narrower white core is drawn over each rose segment.
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, w * 0.4F, WHITE, hold * 0.6F);
            prev = at;
        }

        // Spokes turning the other way.
        for (int i = 0; i < 6; i++) {
            double a = -turn * 1.6D + i * Math.PI * 2.0D / 6.0D;
            Vec3 in = onGround(c, a, r * 0.30D, 0.05D);
            Vec3 out = onGround(c, a, r * 0.86D, 0.05D);
            FxGeometry.segment(buffer, cam, camLeft, camUp, in, out, w * 0.55F, GOLD, hold * 0.50F);
        }

        // Glyph radius is 42% of the circle, and it turns at half the ring's rate.
        FxGeometry.glyph(buffer, cam, c.x, c.y + 0.05D, c.z, (float) (r * 0.42D), 6,
                (float) (reach() * 0.06D), turn * 0.5D, PINK, hold * 0.55F, true);
    }

    // The laid seam line; each segment widens once its far end has lit.
    private void drawSeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (seam.size() < 2) {
            return;
        }
        // Brightens from 0.55 to 0.85 of fade as the ring rises, then fades with the scar after
        // the press.
        float hold = fade * (0.55F + 0.30F * risen) * withdraw();
        if (hold <= 0.02F) {
            return;
        }
        for (int i = 0; i + 1 < seam.size(); i++) {
            Station a = seam.get(i);
            Station b = seam.get(i + 1);
            // Stations light in list order, so the first unlit far end ends the loop.
            if (t < b.litAt) {
                break;
            }
            // Width grows in over four ticks from the moment the far end lights, using fractional
            // t so it grows smoothly between ticks.
            float k = Math.min(1.0F, (t - b.litAt) / 4.0F);
            float w = (float) (reach() * 0.085D * a.gauge * k);
            FxGeometry.segment(buffer, cam, camLeft, camUp,
                    a.at.add(0.0D, 0.05D, 0.0D), b.at.add(0.0D, 0.05D, 0.0D), w, DEEP_ROSE, hold * 0.60F);
            FxGeometry.segment(buffer, cam, camLeft, camUp,
                    a.at.add(0.0D, 0.06D, 0.0D), b.at.add(0.0D, 0.06D, 0.0D), w * 0.42F, ROSE, hold * 0.70F);
        }
    }

    // Glowing edges of the risen ring segments.
    private void drawSeams(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Edges are drawn only between the first segment rising and the press.
        if (risen <= 0.02F || broken) {
            return;
        }
        Vec3 c = anvilAt();
        double r = slabRadius();

        for (Slab s : slabs) {
            if (s.brokeAt >= 0) {
                continue;
            }
            float open = slabOpen(s, t);
            if (open <= 0.02F) {
                continue;
            }

            float hold = fade * (0.55F + 0.35F * descent) * open;
            // Reach 1.6 with lift 1.0, fully open, puts the outer edge 1.92 blocks up.
            double lift = reach() * SLAB_LIFT * s.lift * open;
            // Negative, so the outer edge moves toward the centre by up to 0.34 reach times the
            // segment's lift as the weight lands.
            double lean = -reach() * SLAB_LEAN * s.lift * ease(descent);

            Vec3 o0 = onGround(c, s.angle, r + lean, lift);
            Vec3 o1 = onGround(c, s.angle + s.span, r + lean, lift);
            // Inner corners stay on the ground at 55% of the radius, forming the hinge.
            Vec3 i0 = onGround(c, s.angle, r * 0.55D, 0.0D);
            Vec3 i1 = onGround(c, s.angle + s.span, r * 0.55D, 0.0D);

            float w = (float) (reach() * 0.055D);
            FxGeometry.segment(buffer, cam, camLeft, camUp, o0, o1, w, ROSE, hold * 0.70F);
            FxGeometry.segment(buffer, cam, camLeft, camUp, i0, o0, w * 0.7F, DEEP_ROSE, hold * 0.45F);
            FxGeometry.segment(buffer, cam, camLeft, camUp, i1, o1, w * 0.7F, DEEP_ROSE, hold * 0.45F);
            FxGeometry.segment(buffer, cam, camLeft, camUp, o0, o1, w * 0.35F, WHITE, hold * 0.55F);
        }
    }

    // 0..1 how far a segment has lifted since it rose.
    private float slabOpen(Slab s, float t) {
        // Zero after the press and before the segment's rise tick.
        if (broken || s.roseAt < 0) {
            return 0.0F;
        }
        // With hingeSpan 3.9, t two ticks after rising gives ease(0.51), about 0.52.
        return ease(Math.min(1.0F, (t - s.roseAt) / hingeSpan()));
    }

    private float hingeSpan() {
        // With a 13-tick rise this is 3.9 ticks; never under 2.
        return Math.max(2.0F, (riseEnd - summonsEnd) * 0.30F);
    }

    // Stacked rings coming down over the victim as the weight descends.
    private void drawWeight(VertexConsumer buffer, Vec3 cam) {
        if (descent <= 0.02F || broken) {
            return;
        }
        Vec3 c = anvilAt();
        float k = ease(descent);
        // The top lens starts LENS_TOP reach above the victim and drops to the victim's height as
        // k reaches 1.
        double top = victimTop() + reach() * LENS_TOP * (1.0D - k);

        for (int i = 0; i < LENSES; i++) {
            // u runs 0..1 over the six lenses, spreading them evenly from 85% of the victim height
            // up to top.
            double u = i / (double) (LENSES - 1);
            double y = victimTop() * 0.85D + (top - victimTop() * 0.85D) * u;
            // Higher lenses are wider, 0.55 to 1.3 times LENS_R reach, and all shrink by 35% at
            // full descent.
            double r = reach() * LENS_R * (0.55D + 0.75D * u) * (1.0D - 0.35D * k);
            // Alpha drops from 0.42 on the lowest lens to 0.17 on the highest, scaled by the eased
            // descent.
            float a = fade * (0.42F - 0.05F * i) * k;
            FxGeometry.ringDir(buffer, cam, c.x, c.y + y, c.z, UP, (float) r, (float) (r * 0.10D),
                    i % 2 == 0 ? ROSE : PINK, a, 30);
            FxGeometry.disc(buffer, cam, new Vec3(c.x, c.y + y, c.z), UP,
                    (float) (r * 0.92D), 26, WHITE, DEEP_ROSE, a * 0.22F, 0.0F);
        }

        // Glow disc just under the falling rings.
        double crown = victimTop() * 0.95D;
        FxGeometry.disc(buffer, cam, new Vec3(c.x, c.y + crown, c.z), UP,
                (float) (reach() * LENS_R * (0.7D + 0.5D * k)), 28, WHITE, ROSE,
                fade * 0.30F * k, 0.0F);
    }

    // Impact flash: a ground disc, a camera-facing ring and a dome band.
    private void drawPress(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (flash <= 0.02F) {
            return;
        }
        Vec3 c = anvilAt();
        // Fractional ticks since the press; the radius grows by 32% of the segment radius per
        // tick.
        float since = Math.max(0.0F, t - pressAt);
        // 2.5 ticks after the press the radius is 1.5 segment radii.
        float r = slabRadius() * (0.7F + since * 0.32F);

        FxGeometry.disc(buffer, cam, c.add(0.0D, 0.06D, 0.0D), UP, r * 1.4F, 30, WHITE, ROSE,
                0.42F * flash * fade, 0.0F);

        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c.add(0.0D, victimTop() * 0.4D, 0.0D),
                r * 1.15F, r * 0.10F, WHITE, 0.72F * flash * fade, 30);

        FxGeometry.sphereBand(buffer, cam, c.add(0.0D, victimTop() * 0.35D, 0.0D), UP, r * 0.85F,
                -0.25F, 1.2F, 3, 20, WHITE, PINK, 0.34F * flash * fade, 0.12F * flash * fade);
    }

    // Expanding ring of light along the ground after the press, fading as it
    // grows.
    private void drawDustRing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (!broken || dustR <= 0.1F) {
            return;
        }
        // The same falloff slows the dust ring's growth in settleAct; the ring vanishes near six
        // segment radii.
        float left = Math.max(0.0F, 1.0F - dustR / (slabRadius() * 6.0F));
        if (left <= 0.02F) {
            return;
        }
        Vec3 c = anvilAt();
        // Line width thins as the ring spreads.
        float w = (float) (slabRadius() * 0.11D * left);
        Vec3 prev = onGround(c, 0.0D, dustR, 0.05D);
        for (int i = 1; i <= DUST_SIDES; i++) {
            double a = Math.PI * 2.0D * i / DUST_SIDES;
            Vec3 at = onGround(c, a, dustR, 0.05D);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, w, ROSE, 0.42F * left * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, w * 0.4F, WHITE, 0.34F * left * fade);
            prev = at;
        }
    }

    // ---- Outline-fog pass -----------------------------------------------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03F) {
            return;
        }
        drawSlabs(fog, cam, t);
        drawRocks(fog, cam, t);

        // Dark disc under the broken ring, widening from 0.95 to 1.2 segment radii as the scar
        // fades.
        if (broken && scar > 0.02F) {
            Vec3 c = anvilAt();
            FxGeometry.disc(fog, cam, c.add(0.0D, 0.02D, 0.0D), UP,
                    (float) (slabRadius() * (0.95D + 0.25D * (1.0F - scar))), 26,
                    DARK_STONE, HAZE, 0.46F * scar * fade, 0.0F);
        }
    }

    // Ring segments as solid stone: a top face and a front face below the
    // outer edge.
    private void drawSlabs(VertexConsumer fog, Vec3 cam, float t) {
        // Stone segments are drawn only before the press; afterwards the rubble in drawRocks
        // replaces them.
        if (broken) {
            return;
        }
        Vec3 c = anvilAt();
        double r = slabRadius();
        for (Slab s : slabs) {
            if (s.brokeAt >= 0) {
                continue;
            }
            float open = slabOpen(s, t);
            if (open <= 0.02F) {
                continue;
            }

            // Slight bob while the segment stands.
            double lift = reach() * SLAB_LIFT * s.lift * open
                    * (0.94D + 0.06D * Math.sin(t * 0.22D + s.phase));
            double lean = -reach() * SLAB_LEAN * s.lift * ease(descent);

            Vec3 i0 = onGround(c, s.angle, r * 0.55D, 0.0D);
            Vec3 i1 = onGround(c, s.angle + s.span, r * 0.55D, 0.0D);
            Vec3 o0 = onGround(c, s.angle, r + lean, lift);
            Vec3 o1 = onGround(c, s.angle + s.span, r + lean, lift);

            // Top face runs from the grounded inner hinge to the lifted outer edge, in the
            // segment's shade.
            FxGeometry.quadFace(fog, cam, i0.x, i0.y, i0.z, i1.x, i1.y, i1.z,
                    o1.x, o1.y, o1.z, o0.x, o0.y, o0.z, s.shade, 0.88F * open * fade);
            // Front face hangs 55% of the lift below the outer edge, in the darker stone.
            FxGeometry.quadFace(fog, cam, o0.x, o0.y, o0.z, o1.x, o1.y, o1.z,
                    o1.x, o1.y - lift * 0.55D, o1.z, o0.x, o0.y - lift * 0.55D, o0.z,
                    DARK_STONE, 0.72F * open * fade);
        }
    }

    private void drawRocks(VertexConsumer fog, Vec3 cam, float t) {
        if (rocks.isEmpty()) {
            return;
        }
        // t minus age gives the fraction of a tick since the last step, clamped to 0..1.
        float partial = Math.max(0.0F, Math.min(1.0F, t - age));
        for (Rock rock : rocks) {
            // Fraction of life left; alpha holds at 0.85 until about 38% remains, then fades
            // linearly to zero.
            float left = 1.0F - rock.age / (float) rock.life;
            Vec3 at = rock.prev.lerp(rock.pos, partial);
            FxGeometry.boulder(fog, cam, at, rock.hx, rock.hy, rock.hz, 0.30F, rock.seed,
                    rock.yaw, rock.shade, DARK_STONE, Math.min(1.0F, left * 2.6F) * 0.85F * fade);
        }
    }
}
