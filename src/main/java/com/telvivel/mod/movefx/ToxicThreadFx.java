package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Toxic Thread. The user spits out cords of sticky venom that fly to the victim
 * and coil around the leg, then the wrapped coils soak and dissolve. While they
 * dissolve the victim is struck and shaken, and globs drip down and leave puddles
 * on the ground.
 *
 * <p>Sizes follow the user's reach and the victim's box as drawn, refreshed per frame.
 *
 * <p>Structure (beats from beat() against the 48-tick nominal):
 * <ul>
 *   <li>slack  — loose cord bunched at the mouth (until the first launch)</li>
 *   <li>lash   — 5 cords launch one after another (first launch..lashEnd)</li>
 *   <li>wrap   — each cord coils around the leg once its flight completes</li>
 *   <li>soak   — coils tighten, flatten and dissolve (soakTick..partTick)</li>
 *   <li>drip   — drips part from the coils, fall, and pool on the ground (partTick..end)</li>
 * </ul>
 */
final class ToxicThreadFx extends AbstractMoveFx {

    // palette: venom, a deep violet, a dark bile tone, toxic green and a bright slick highlight
    private static final int VENOM = 0xFF9B2FE0;
    private static final int DEEP_VIOLET = 0xFF3C0A5E;
    private static final int BILE = 0xFF150320;
    private static final int TOXIC_GREEN = 0xFF86F03A;
    private static final int SLICK = 0xFFE07BFF;

    // 48-tick nominal beat table — converted to real ticks by beat()
    private static final int NOMINAL = 48;
    private static final int CHARGE_N = 10;         // slack bunch builds at the mouth
    private static final int LASH_N = 24;           // cords launched by here
    private static final int SOAK_N = 26;           // coils tighten & begin dissolving
    private static final int PART_N = 36;           // dissolving coils start to drip

    private static final int THRUST_LAG = 4;        // body thrust leads the first launch

    private static final int CORDS = 5;             // number of cords
    private static final float FLIGHT_TICKS = 5f;   // flight time of one cord
    private static final int FLIGHT_SEGS = 7;       // segments per flying cord

    private static final int WRAP_SEGS = 9;         // segments per coil
    private static final double WRAP_SPAN = 9.4;    // angle each coil sweeps around the leg (radians)
    private static final int CORD_SIDES = 4;        // cord cross-section sides

    private static final double CORD_R = 0.02;      // fraction of reach — cords are thin rope
    private static final double BOW = 0.42;         // sideways bulge of a flying cord, fraction of the span
    private static final double LEG_BASE = 0.14;
    private static final double LEG_SPAN = 0.26;    // height spread of the coils: fraction of body height
    private static final double LEG_R = 0.52;       // coil radius: fraction of the victim's half width
    private static final double SQUEEZE_IN = 0.22;  // coils cinch inward as the leg goes to mush
    private static final double SQUEEZE_FLAT = 0.30; // ...and flatten across the leg
    private static final int BEADS = 3;             // sticky beads riding each cord
    private static final double BEAD_R = 2.6;       // bead radius: multiple of cord radius

    private static final float SOAK_RUN = 0.10f;

    private static final int DRIPS = 8;             // max globs that part from the coils
    private static final double DRIP_FALL = 0.020;  // gravity per tick
    private static final double DRIP_DRAG = 0.985;  // velocity damping per tick
    private static final int DRIP_SETTLE = 5;       // ticks a released drip is meant to take to land
    private static final int STAIN_SPREAD = 7;      // ticks for a landed puddle to spread

    private static final double BED_LIFT = 0.04;    // stain floats just above the floor (no z-fight)

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** True sim beats resolved from the total: equal nominal 48-tick ratios, floor 1. */
    private final int chargeEnd, lashEnd, soakTick, partTick;
    private final int firstLaunch, launchStep;

    /** A venom glob: sim-stepped free fall, then a grounded puddle that fades as it spreads. */
    private static final class Drip {
        Vec3 pos, prev, vel;  // sim state; prev gives per-frame interpolation
        double radius;
        double floor;         // ground height sampled when released
        int landed = -1;      // settle tick; -1 while airborne
        double markY;         // floor + lift, fixed at landing
    }

    private final List<Drip> drips = new ArrayList<>();
    private float memoT = -1f;
    private double userReach, victimHalf, victimBase, victimSpan, victimFloor;
    private boolean thrown, soaked, parted;
    private int laid, nextDrip;

    ToxicThreadFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.chargeEnd = Math.max(4, beat(CHARGE_N));
        // Each beat is floored relative to the previous one, so in short moves the beats stay
        // ordered and spaced even when beat() collapses them. For example, with duration 12,
        // chargeEnd = max(4, 3) = 4 and lashEnd = max(12, 6) = 12.
        this.lashEnd = Math.max(chargeEnd + 8, beat(LASH_N));
        // soakTick is capped near the end (duration - 6) but still forced at least 2 ticks past
        // lashEnd. The lower bound wins, so very short durations can push the soak past the end.
        this.soakTick = Math.max(lashEnd + 2, Math.min(duration - 6, beat(SOAK_N)));
        // partTick is kept 5 or more ticks after soakTick, so soak() always has a span of 5 or
        // more to ease over. The upper cap of duration - 3 leaves a few ticks for drips.
        this.partTick = Math.max(soakTick + 5, Math.min(duration - 3, beat(PART_N)));
        this.firstLaunch = Math.max(2, chargeEnd);
        // Spreads the launches over the lash window. For example, firstLaunch 10 and lashEnd 24
        // give (24 - 10) / 5 = 2, so launches fall at 10, 12, 14, 16 and 18. The floor of 1 keeps
        // launches from sharing a tick when the window is shorter than 5.
        this.launchStep = Math.max(1, (lashEnd - firstLaunch) / 5);
        // Drips may start on the first tick after partTick, because dripAct only runs once age >
        // partTick.
        this.nextDrip = partTick;
    }

    private int beat(int nominal) {
        // Scales a nominal tick on the 48-tick table to the real duration, rounded and never below
        // 1. For example, with duration 24, LASH_N 24 becomes round(24 * 24 / 48) = 12, and
        // CHARGE_N 10 becomes round(5.0) = 5.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private int launchTick(int cord) {
        return firstLaunch + cord * launchStep;
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3 - 2 * e);
    }

    /** Refreshes the reach and victim metrics from the posed boxes; repeat calls at the
     *  same time value are skipped. */
    private void frameAt(float t) {
        // renderCore and the helpers call this many times per frame with the same t. Skipping
        // repeats avoids re-reading the boxes and the ground each time. The exact float comparison
        // is intended, since identical t values recur.
        if (t == memoT) return;
        memoT = t;
        AABB user = posedUserBox();
        if (user != null) {
            userReach = Math.max(user.getYsize(), Math.max(user.getXsize(), user.getZsize()));
        } else if (userReach <= 0) {
            userReach = Math.max(targetBox.getYsize(), targetBox.getXsize());
        }
        // victim metrics come from the box as drawn; the static box is the fallback
        AABB drawn = posedTargetBox();
        AABB victim = drawn != null ? drawn : targetBox;
        // Half of the wider horizontal side, floored at 0.2 so thin or missing boxes still get a
        // visible coil.
        victimHalf = Math.max(0.2, Math.max(victim.getXsize(), victim.getZsize()) * 0.5);
        victimFloor = groundAt(targetCenter.x, targetCenter.z).y;
        // The body base never sits below the sampled ground, so coils and drips are not measured
        // from inside the floor.
        victimBase = Math.max(victimFloor, victim.minY);
        victimSpan = Math.max(0.5, victim.maxY - victimBase);
    }

    /** Current reach the whole move is scaled to (≥0.6 so strikes up close still read). */
    private double reach(float t) {
        frameAt(t);
        return Math.max(0.6, userReach);
    }

    private double cordR(float t) {
        return reach(t) * CORD_R;
    }

    /** Horizontal aim from the killer's mouth toward the victim. */
    private Vec3 flatDir() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // When the aim is nearly vertical, the horizontal direction degenerates, so +X is used to
        // keep side/fwd a valid orthonormal pair.
        return flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1, 0, 0);
    }

    /** Horizontal axis perpendicular to the aim line. */
    private Vec3 flatSide() {
        Vec3 f = flatDir();
        return new Vec3(-f.z, 0, f.x);
    }

    /** Dissolve progress: glued cord -> soaked mush between soakTick and partTick. */
    private float soak(float t) {
        if (t <= soakTick) return 0f;
        return ease((t - soakTick) / (float) Math.max(1, partTick - soakTick));
    }

    /** Per-cord staggered sag after partTick (0 = intact, 1 = fully sagged). */
    private float cut(float t, int cord) {
        if (t <= partTick) return 0f;
        // Each cord starts sagging 0.6 ticks after the previous one and takes 6 ticks to droop
        // fully. For example, cord 4 begins at partTick + 2.4 and is fully sagged at partTick +
        // 8.4.
        return clamp01((t - partTick - cord * 0.6f) / 6f);
    }

    /** Leg center: low on the victim's body, kept above the floor. */
    private Vec3 legCenter() {
        double y = victimBase + victimSpan * 0.27;
        // The leg sits 27% up the body, but never lower than the floor lift plus 5% of the span,
        // so coils on short victims stay above the ground.
        return new Vec3(targetCenter.x, Math.max(y, victimFloor + BED_LIFT + victimSpan * 0.05),
                targetCenter.z);
    }

    /** A point on the leg barrel: polar position (angle from aim-left), victim-relative
     *  height fraction, and radius all interpolate from orderly turns to dissolved mush. */
    private Vec3 wrapPoint(float t, int cord, double a, Vec3 side, Vec3 fwd, Vec3 leg) {
        float s = soak(t);
        // Cord index 0 to 4 maps to u = 0, 0.25, 0.5, 0.75, 1, which stacks the coils bottom to
        // top around the leg center.
        double u = cord / (double) (CORDS - 1);                         // height across the wrap
        // At full soak, the height spread shrinks by 35%, so the coils bunch together as they
        // dissolve.
        double h = (u - 0.5) * victimSpan * LEG_SPAN * (1 - s * 0.35); // orderly -> compressed
        double r = Math.max(0.1, victimHalf * LEG_R)
                * (1 - s * SQUEEZE_IN);                                 // wrap cinches as it dissolves
        // Only the side axis is flattened. The forward axis keeps radius r, so the coil
        // cross-section turns elliptical.
        double across = r * (1 - s * SQUEEZE_FLAT);                     // mush smears flat to the leg
        Vec3 at = leg.add(0, h, 0)
                .add(side.scale(Math.cos(a) * across))
                .add(fwd.scale(Math.sin(a) * r));
        // Every coil point is clamped above the floor lift, so the lowest coil never dips through
        // the ground.
        return new Vec3(at.x, Math.max(at.y, victimFloor + BED_LIFT), at.z);
    }

    /** Entry angle of a cord's first coil — spread around the facing side so reveals sweep. */
    private double entryAngle(int cord) {
        // Cords alternate ±0.6 radians around π, the side facing the user, plus a per-cord drift
        // of 0.27. For example, cord 0 sits at π + 0.6 and cord 1 at π - 0.33.
        return Math.PI + (cord % 2 == 0 ? 0.6 : -0.6) + cord * 0.27;
    }

    /** Where a cord meets the leg: its wrap point at the entry angle. */
    private Vec3 entry(float t, int cord, Vec3 side, Vec3 fwd, Vec3 leg) {
        return wrapPoint(t, cord, entryAngle(cord), side, fwd, leg);
    }

    /** A cord in flight from the mouth toward its wrap entry: a straight line bowed
     *  sideways and vertically by per-cord amounts scaled to the span, so neighboring
     *  cords fly visibly apart. */
    private Vec3 flightPoint(float t, int cord, double u, Vec3 from, Vec3 side, Vec3 fwd, Vec3 leg) {
        Vec3 to = entry(t, cord, side, fwd, leg);
        // The bow is scaled by at least the victim's width, so a tiny reach cannot make the cords
        // fly straight.
        double span = Math.max(victimHalf * 2, reach(t));               // never flatter than the victim
        // Fixed sines and cosines of the cord index give each cord a repeatable bow that differs
        // from its neighbours, with no randomness between frames.
        double bowSide = BOW * Math.sin(cord * 2.11) * span;
        double bowUp = 0.189 * Math.cos(cord * 1.77) * span;
        // sin(πu) is 0 at both ends, so the bow never moves the mouth or the entry point.
        Vec3 at = from.lerp(to, u)
                .add(side.scale(Math.sin(Math.PI * u) * bowSide))
                .add(0, Math.sin(Math.PI * u) * bowUp, 0);
        return new Vec3(at.x, Math.max(at.y, victimFloor + BED_LIFT), at.z);
    }

    /** Launch front 0..1 for a cord: 0 before launch, then rising linearly over the flight. */
    private float reveal(float t, int cord) {
        // A cord is 0 until its launch tick and reaches 1 after FLIGHT_TICKS (5) ticks. drawCord
        // uses this both to grow the rope and to gate the coil.
        return clamp01((t - launchTick(cord)) / FLIGHT_TICKS);
    }

    @Override
    protected void onTick() {
        frameAt(age);
        if (age == 1) {
            sound(mouth(), SoundEvents.SILVERFISH_AMBIENT, 0.30f, 1.2f); // ropes unspooling
            sound(mouth(), SoundEvents.BREWING_STAND_BREW, 0.26f, 0.9f); // oily venom on the move
        }
        // The body thrust fires once, THRUST_LAG ticks before the first cord launches. The flag
        // keeps it from repeating.
        if (!thrown && age >= firstLaunch - THRUST_LAG) {
            thrown = true;
            thrustSelf(0f);
        }
        // Charge and lash are exclusive. Lash runs only until lashEnd, even though drawing goes on
        // afterward.
        if (age < launchTick(0)) chargeAct();
        else if (age <= lashEnd) lashAct();
        // The soak range is inclusive at both ends, so soakAct runs on partTick itself and dripAct
        // starts on the tick after.
        if (age >= soakTick && age <= partTick) soakAct();
        if (age > partTick) dripAct();
        // Drips keep falling every tick once released, even after dripAct stops spawning them.
        advanceDrips();
    }

    private void chargeAct() {
        float k = age / (float) Math.max(1, chargeEnd);
        if (age % 3 == 0) {
            sound(mouth(), SoundEvents.SLIME_SQUISH, 0.16f, 1.45f + k * 0.35f);
        }
        // venom motes along the loose cord at the mouth
        Vec3 slack = slackPoint(age, 0.5 + rnd.nextDouble() * 0.4, mouth());
        mote(slack.add(jitter(cordR(age) * 1.5)), jitter(0.008), 9 + rnd.nextInt(5),
                0.028f * scale, TOXIC_GREEN, SLICK, 0f, 0.95f);
    }

    private void lashAct() {
        // each cord launches on its staggered tick: whip sound, plus a leg hit sound on odd cords
        while (laid < CORDS && age >= launchTick(laid)) {
            laid++;
            sound(mouth(), SoundEvents.WIND_CHARGE_THROW, 0.18f, 1.25f + laid * 0.08f);
            if (laid % 2 == 1) {
                sound(legCenter(), SoundEvents.SLIME_ATTACK, 0.16f, 1.55f);
            }
        }
        pressTarget(0.25f);
        if (age % 2 == 0 && laid > 0) {
            // Modulo laid keeps the index inside the cords already launched, so motes never appear
            // on an unlaunched cord.
            int c = (age / 2) % laid; // cycle motes over the cords already launched
            Vec3 at = cordPoint(age, c, 0.35 + rnd.nextDouble() * 0.5);
            mote(at, jitter(0.010), 10 + rnd.nextInt(5),
                    0.026f * scale, SLICK, TOXIC_GREEN, 0f, 0.96f);
        }
    }

    private void soakAct() {
        if (!soaked) {
            soaked = true;
            Vec3 at = legCenter();
            sound(at, SoundEvents.HONEY_BLOCK_SLIDE, 0.34f, 0.7f);
            sound(at, SoundEvents.FIRE_EXTINGUISH, 0.30f, 1.35f); // venom hiss of the acid
            sound(at, SoundEvents.BREWING_STAND_BREW, 0.32f, 0.75f);
            strikeTarget(0.45f, React.WOOZY);
            traumaNear(0.08f, 14.0);
        }
        float s = soak(age);
        if (age % 4 == 0) {
            sound(legCenter(), SoundEvents.SLIME_SQUISH, 0.14f, Math.max(0.6f, 1.2f - s * 0.5f));
        }
        Vec3 side = flatSide(), fwd = flatDir(), leg = legCenter();
        // continuous leg dissolution: violet vapour sinking off the wrapped leg
        for (int p = 0; p < 2; p++) {
            Vec3 at = onTargetBody();
            // keep the vapour on the leg: samples high on the body re-root to a wrap point
            double k = (at.y - victimBase) / Math.max(0.1, victimSpan);
            // Body samples above 45% of the height are moved onto a random coil, so the vapour
            // stays low on the leg.
            if (k > 0.45) {
                at = wrapPoint(age, rnd.nextInt(CORDS), rnd.nextDouble() * Math.PI * 2, side, fwd, leg);
            }
            puff(at, new Vec3(0, -0.006, 0).add(jitter(0.01)),
                    18 + rnd.nextInt(8), (float) (victimHalf * 0.22), 0.010f, DEEP_VIOLET, 0.3f, 0.0018f, 0.96f);
        }
        if (age % 2 == 0) {
            mote(onTargetBody(), new Vec3(0, 0.016, 0).add(jitter(0.008)),
                    12 + rnd.nextInt(6), 0.026f * scale, TOXIC_GREEN, VENOM, 0f, 0.96f);
        }
    }

    private void dripAct() {
        if (!parted) {
            parted = true;
            sound(mouth(), SoundEvents.SCULK_VEIN_BREAK, 0.24f, 1.1f); // the web tears
            sound(legCenter(), SoundEvents.HONEY_DRINK, 0.22f, 0.85f);
        }
        // A new drip is released every 2 ticks, at most DRIPS in total, and only while enough time
        // remains for it to land before the move ends.
        if (age >= nextDrip && age + DRIP_SETTLE < duration && drips.size() < DRIPS) {
            nextDrip = age + 2;
            int c = rnd.nextInt(CORDS);
            Vec3 from = sagLow(age, c);
            Drip d = new Drip();
            d.pos = from;
            d.prev = from;
            d.floor = surfaceUnder(from.x, from.z, victimFloor);
            // The drop height is floored at 0.05, so the starting speed stays positive when the
            // release point is at or under the floor.
            double gap = Math.max(0.05, from.y - d.floor);
            // Starting speed is sized so the drop takes about DRIP_SETTLE ticks without gravity.
            // For example, a gap of 0.5 gives 0.1 per tick. Gravity then shortens the fall.
            double entry = Math.max(0.015, gap / DRIP_SETTLE); // initial speed sized to the drop height
            d.vel = new Vec3(0, -entry, 0).add(jitter(0.004));
            d.radius = cordR(age) * (1.6 + rnd.nextDouble() * 0.9);
            drips.add(d);
            sound(from, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.16f, 1.1f); // glob detaches
        }
        if (age % 3 == 0) {
            puff(legCenter().add(jitter(victimHalf * 0.5)), new Vec3(0, 0.008, 0).add(jitter(0.006)),
                    20 + rnd.nextInt(8), (float) (victimHalf * 0.24), 0.012f, DEEP_VIOLET, 0.24f);
        }
    }

    private void advanceDrips() {
        for (Drip d : drips) {
            // Landed drips are frozen. Their puddles are drawn from landed, pos and markY only.
            if (d.landed >= 0) continue;
            // prev is saved before stepping, so drawDrips can interpolate between the last two sim
            // positions.
            d.prev = d.pos;
            d.vel = d.vel.add(0, -DRIP_FALL, 0).scale(DRIP_DRAG);
            Vec3 next = d.pos.add(d.vel);
            double floor = d.floor;
            // Landing is tested against the floor plus the glob radius, so the glob touches down
            // before its center would pass into the ground.
            if (next.y <= floor + d.radius) {
                d.pos = new Vec3(next.x, floor + BED_LIFT, next.z);
                d.markY = floor + BED_LIFT;
                d.landed = age;
                d.vel = Vec3.ZERO;
                sound(d.pos, SoundEvents.SLIME_SQUISH, 0.16f, 1.6f);
                for (int k = 0; k < 3; k++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    mote(d.pos.add(0, 0.02, 0),
                            new Vec3(Math.cos(a) * 0.03, 0.038 + rnd.nextDouble() * 0.018, Math.sin(a) * 0.03),
                            7 + rnd.nextInt(4), 0.022f * scale, TOXIC_GREEN, SLICK, 0.01f, 0.92f);
                }
                continue;
            }
            d.pos = next;
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        frameAt(t);
        Vec3 from = mouth();
        Vec3 side = flatSide(), fwd = flatDir(), leg = legCenter();
        // The slack cord stays drawn through the first cord's flight, so the mouth is never empty
        // while the first rope leaves.
        if (t < launchTick(0) + FLIGHT_TICKS) drawSlack(buffer, cam, t, from, side);
        for (int c = 0; c < CORDS; c++) drawCord(buffer, cam, t, c, from, side, fwd, leg);
        drawDrips(buffer, cam, camLeft, camUp, t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Drip d : drips) {
            if (d.landed < 0) continue;
            float spread = clamp01((t - d.landed) / (float) STAIN_SPREAD);
            float r = (float) (d.radius * (1.5 + ease(spread) * 2.0));
            FxGeometry.disc(fog, cam, new Vec3(d.pos.x, d.markY, d.pos.z), UP, r,
                    12, BILE, DEEP_VIOLET, 0.38f * fade, 0f);
        }
    }

    /** The loose cord at the mouth: a short drooping curve forward and down. */
    private Vec3 slackPoint(float t, double u, Vec3 from) {
        Vec3 fwd = flatDir();
        double span = reach(t) * 0.45;
        Vec3 to = from.add(fwd.scale(span)).subtract(0, span * 0.55, 0);
        return from.lerp(to, u).subtract(0, Math.sin(Math.PI * u) * span * 0.3, 0);
    }

    private void drawSlack(VertexConsumer buffer, Vec3 cam, float t, Vec3 from, Vec3 side) {
        // Slack is fully shown until chargeEnd, then fades to nothing over FLIGHT_TICKS.
        float out = t <= chargeEnd ? 1f : Math.max(0f, 1f - (t - chargeEnd) / FLIGHT_TICKS);
        float alpha = 0.7f * out * fade;
        if (alpha <= 0.02f) return;
        float k = Math.min(1f, t / Math.max(1f, chargeEnd)); // the bulb swells while loading
        float r = (float) cordR(t);
        Vec3 prev = from;
        for (int s = 1; s <= 6; s++) {
            double u = s / 6.0;
            Vec3 at = slackPoint(t, u, from);
            FxGeometry.cylinder(buffer, cam, prev, at, r, r, CORD_SIDES, TOXIC_GREEN, VENOM, alpha, alpha);
            prev = at;
        }
        for (int b = 0; b < BEADS; b++) { // rolling beads ride the loose cord, growing toward its end
            // Each bead loops along the cord with period 1 / 0.035, about 28.6 ticks, and the
            // beads are evenly phased a third apart.
            double u = ((t * 0.035 + b / (double) BEADS) % 1.0);
            Vec3 at = slackPoint(t, u, from);
            FxGeometry.sphereBand(buffer, cam, at, UP, (float) (r * BEAD_R * (0.5 + u * 0.6)),
                    -1.5707964F, 1.5707964F, 3, 8,
                    TOXIC_GREEN, SLICK, alpha * 0.8f, alpha);
        }
        // a bulb at the cord's end, swelling with the charge
        Vec3 tip = slackPoint(t, 1.0, from);
        FxGeometry.sphereBand(buffer, cam, tip, UP, (float) (r * BEAD_R * (1.0 + 1.4 * k)),
                -1.5707964F, 1.5707964F, 3, 9, VENOM, TOXIC_GREEN, alpha * 0.85f, alpha);
        FxGeometry.disc(buffer, cam, tip, side,
                (float) (r * BEAD_R * 1.6 * k), 9, SLICK, VENOM, alpha * 0.4f, 0f);
    }

    private Vec3 cordPoint(float t, int cord, double u) {
        return flightPoint(t, cord, u, mouth(), flatSide(), flatDir(), legCenter());
    }

    /** Release point for a drip: just outside and below the cord's wrap entry. */
    private Vec3 sagLow(float t, int cord) {
        Vec3 side = flatSide(), fwd = flatDir(), leg = legCenter();
        Vec3 root = wrapPoint(t, cord, entryAngle(cord), side, fwd, leg);
        // pushed outward from the leg along the entry angle
        Vec3 outDir = side.scale(Math.cos(entryAngle(cord))).add(fwd.scale(Math.sin(entryAngle(cord))));
        // The drop is the smaller of 22% of the body span and 55% of the height above the floor,
        // so release points stay above the ground.
        double drop = Math.min(victimSpan * 0.22, (root.y - victimFloor) * 0.55);
        return root.add(outDir.scale(victimHalf * 0.5)).subtract(0, drop, 0);
    }

    private void drawCord(VertexConsumer buffer, Vec3 cam, float t, int cord,
                          Vec3 from, Vec3 side, Vec3 fwd, Vec3 leg) {
        float rev = reveal(t, cord);
        if (rev <= 0f) return;
        float s = soak(t);
        float c = cut(t, cord);
        float alpha = 0.8f * fade;
        float r = (float) cordR(t);
        int glow = FxGeometry.lerpColor(TOXIC_GREEN, VENOM, s);
        // in flight: a curved venom rope, sagging once it starts to part
        Vec3 prev = null;
        for (int seg = 0; seg <= FLIGHT_SEGS; seg++) {
            double u = seg / (double) FLIGHT_SEGS;
            // Segments past the launch front are skipped, so the rope grows in steps of 1/7 of the
            // flight.
            if (u > rev) break;                       // launch front creeps along the flight
            Vec3 at = flightPoint(t, cord, u, from, side, fwd, leg);
            if (c > 0f) {
                double hang = (1 - u);
                // The droop is (1 - u)², largest at the mouth and zero at the leg, so a parted
                // cord hangs from its coil.
                at = at.subtract(0, hang * hang * victimSpan * 0.55 * c, 0); // parted cord droops
                at = new Vec3(at.x, Math.max(at.y, victimFloor + BED_LIFT), at.z);
            }
            // Once the sag passes 0.15, the first segment is left out, which reads as the cord
            // torn loose from the mouth.
            if (prev != null && !(c > 0.15f && seg == 1)) {
                FxGeometry.cylinder(buffer, cam, prev, at, r, r, CORD_SIDES, glow, VENOM,
                        alpha * (1 - c * 0.3f), alpha * (1 - c * 0.3f));
            }
            prev = at;
        }
        // The coil is drawn only when the flight is nearly complete (0.98), so a coil never
        // appears ahead of its rope.
        if (rev < 0.98f) return;
        // wrapped: the coil around the leg, dissolving through the soak
        double a0 = entryAngle(cord);
        Vec3 last = wrapPoint(t, cord, a0, side, fwd, leg);
        for (int w = 1; w <= WRAP_SEGS; w++) {
            double a = a0 + WRAP_SPAN * w / (double) WRAP_SEGS;
            Vec3 at = wrapPoint(t, cord, a, side, fwd, leg);
            FxGeometry.cylinder(buffer, cam, last, at, r * 1.25f, r * 1.25f, CORD_SIDES, glow,
                    FxGeometry.lerpColor(VENOM, DEEP_VIOLET, s), alpha, alpha * 0.85f);
            last = at;
        }
        for (int b = 0; b < BEADS; b++) { // beads travel along the cord; the ones near its end melt during the soak
            double u = ((t * (0.02 + SOAK_RUN * s) + b / (double) BEADS + cord * 0.17) % 1.0);
            // During the soak, beads in the last 35%·s of the cord are hidden, so the melt creeps
            // back from the leg.
            if (s > 0.05f && u > 1.0 - s * 0.35) continue;
            Vec3 at = flightPoint(t, cord, u, from, side, fwd, leg);
            FxGeometry.sphereBand(buffer, cam, at, UP, r * (float) BEAD_R * (0.6f + 0.5f * (float) u),
                    -1.5707964F, 1.5707964F, 3, 8, SLICK, TOXIC_GREEN, alpha * 0.7f, alpha);
        }
    }

    private void drawDrips(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The partial tick is clamped to 0–1, so interpolation never extrapolates past the last
        // sim step.
        float pt = clamp01(t - age);
        for (Drip d : drips) {
            if (d.landed >= 0) {
                // settled puddle: a ring that widens and fades as it spreads
                float spread = clamp01((t - d.landed) / (float) STAIN_SPREAD);
                float r = (float) (d.radius * (1.3 + ease(spread) * 1.6));
                FxGeometry.ringDir(buffer, cam, d.pos.x, d.markY + 0.005, d.pos.z, UP,
                        r, (float) (d.radius * 0.4), TOXIC_GREEN,
                        0.26f * (1 - spread * 0.65f) * fade, 14);
                continue;
            }
            Vec3 at = d.prev.lerp(d.pos, pt);
            // The trail points opposite the motion. When velocity is near zero, it points up
            // instead of taking an undefined normal.
            Vec3 back = d.vel.lengthSqr() > 1.0E-8 ? d.vel.normalize().scale(-1) : UP;
            float r = (float) d.radius;
            // glossy glob with a tapering trail behind its motion
            FxGeometry.sphereBand(buffer, cam, at, UP, r, -1.5707964F, 1.5707964F,
                    3, 9, VENOM, TOXIC_GREEN, 0.55f * fade, 0.85f * fade);
            FxGeometry.cylinder(buffer, cam, at, at.add(back.scale(r * 2.4)), r * 0.8f, 0f, 6,
                    TOXIC_GREEN, SLICK, 0.5f * fade, 0f);
            FxGeometry.segment(buffer, cam, camLeft, camUp, at, at.add(back.scale(r * 3.2)),
                    r * 0.35f, SLICK, 0.28f * fade); // thin highlight streak
        }
    }
}
