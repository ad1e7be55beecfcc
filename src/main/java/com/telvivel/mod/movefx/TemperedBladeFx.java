package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.PokemonRig;
import com.telvivel.mod.rig.RigGestures;
import com.telvivel.mod.rig.RigPose;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Tempered Blade. The user heats a blade while hauling it overhead, quenches it at the top of
 * the haul in a burst of steam, then drives it down on the target.
 *
 * <p>A guard of iron scales is seated around the target from the start. On impact the target
 * crumples, the scales lying in the swing plane are sheared off and tumble to the floor, the
 * surviving neighbours of each break glow along their torn lips, and a molten furrow opens
 * across both faces of the target, shedding hot filings.</p>
 */
final class TemperedBladeFx extends AbstractMoveFx {

    // ── palette: hot steel, molten fuller, guard iron ──
    private static final int KEEN = 0xFFFFF3CC, BODY = 0xFFFFB040, MOLTEN = 0xFFB93411;
    private static final int GOLD = 0xFFE8A32A;
    private static final int IRON = 0xFF171310, IRON_DEEP = 0xFF0A0807;
    private static final int GUARD = 0xFF4E4336, GUARD_DEEP = 0xFF1F1A14, GUARD_SEAM = 0xFF8A6B2E;
    private static final int STEAM = 0xFF7A736C;

    // ── act-two pacing ──
    private static final float SMASH_HAUL = 10f, SMASH_TOP_SHARE = 0.62f, SMASH_FALL = 3f, SMASH_BURIED = 4f;
    private static final int SMASH_TO_IMPACT = RigGestures.SMASH_TO_IMPACT;
    private static final float LUNGE_ARRIVE = 0.46f;          // share of the duration at which the blade lands

    // ── quench ──
    private static final int QUENCH_TICKS = 3;

    private static final float GUARD_SEAT = 4f;

    // ── the guard: fixed ring topology, lat rows × lon scales ──
    private static final int CRACKS = 3, TONGUES = 4, HILT_SIDES = 8, BLADE_SIDE = 1;
    /** Latitudes of the guard rows, with the number of scales in each row. */
    private static final double[] ROW_LAT  = {-0.62, -0.12, 0.42};
    private static final int[]    ROW_COUNT = {9, 9, 7};
    private static final double SCALE_DU = 0.30, SCALE_DV = 0.20;   // tangential half-extents of a scale
    /** Scales whose |cos(longitude - cut yaw)| exceeds this survive the cut and sag instead. */
    private static final double CUT_WEDGE = 0.46;
    private static final float SAG_MIN = 0.15f, SAG_SPAN = 0.10f;   // draped scales on the open arc
    private static final int TRENCH_SEGS = 10, LIP_SPANS = 4;
    private static final float GAPE_TRAVEL = 0.85f;           // × trench half-width
    // filing burst, per-tick shedding and the cap on live filings
    private static final int BURST_FILINGS = 20, SHED_PER_TICK = 2, MAX_FILINGS = 60;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * This is roughly π/2, so a band from -POLE to POLE spans the full pole-to-pole range.
     */
    private static final float POLE = 1.5708f;

    /** One scale of the guard: four shell-direction corners and lips toward its two ring neighbours. */
    private static final class Scale {
        double lon;                       // longitude of the scale center
        Vec3 dMid;                        // shell direction of the face center
        final Vec3[] corner = new Vec3[4];// --  +-  ++  -+   (u,v shell-surface tangents)
        Vec3 east, north;                 // local surface frame
        boolean broken, resting, lipPlus, lipMinus;
        float sag; // outward drape for scales that survive the cut
        // flight state of a sheared scale: orientation kept as u,v,n basis vectors turned about spinAxis
        Vec3 pos, prev, vel, u, v, n, spinAxis;
        double spin;
        float hw, hh;
        int age;
    }

    /** A molten filing: a fixed-length segment that falls, tumbles and comes to rest on the floor. */
    private static final class Filing {
        Vec3 pos, prev, vel, axis;
        float len, width;
        int age, life;
        boolean resting;
    }

    private final Entity user;
    /** The guard, seated at construction; every scale keeps its ring slot. */
    private final List<Scale> scales = new ArrayList<>();
    private final Scale[][] rows = new Scale[ROW_LAT.length][];

    private final List<Filing> filings = new ArrayList<>();
    // rim scratch arrays for the furrow ribbons
    private final Vec3[] rimL = new Vec3[TRENCH_SEGS + 1], rimR = new Vec3[TRENCH_SEGS + 1];

    private final int gestureStart, haulTop, quenchTick, heldEnd, impactTick, buriedEnd, shedEnd;

    private float heat, hiss, guard, flash;
    private boolean called, quenched;

    // ── the wound, as offsets from the target center ──
    private boolean cut, drawnOut;
    private Vec3 markEntry = Vec3.ZERO, markExit = Vec3.ZERO;
    private Vec3 drawnEntry = Vec3.ZERO, drawnExit = Vec3.ZERO;   // last world positions of the wound faces
    private Vec3 cutAcross = new Vec3(1, 0, 0), cutFwd = new Vec3(0, 0, 1);
    private double trenchHalf = 1.0;
    // last-known shell of the target, used once the effect has missed
    private Vec3 lastShellC; private float lastShellRx, lastShellRy; private boolean shellPinned;

    TemperedBladeFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // The gesture is timed backwards from the landing. The impact tick is about 46% of the
        // duration, but never less than SMASH_TO_IMPACT + 2, so the whole smash always fits and
        // gestureStart is at least 1. For example, with a duration of 40, round(18.4) = 18 becomes
        // impactTick, provided SMASH_TO_IMPACT + 2 is not larger.
        int total = Math.max(SMASH_TO_IMPACT + 2, Math.round(duration * LUNGE_ARRIVE));
        gestureStart = Math.max(1, total - SMASH_TO_IMPACT);
        // The haul peaks at 62% of the 10-tick lift, so haulTop = gestureStart + round(6.2) =
        // gestureStart + 6. The quench fires one tick later.
        haulTop = gestureStart + Math.round(SMASH_HAUL * SMASH_TOP_SHARE);
        quenchTick = haulTop + 1;
        // The blade is held aloft until gestureStart + 10 and starts down on the following tick.
        // The wound stays buried until gestureStart + round(17) and is drawn out one tick after
        // that.
        heldEnd = gestureStart + Math.round(SMASH_HAUL);
        impactTick = total;
        buriedEnd = gestureStart + Math.round(SMASH_HAUL + SMASH_FALL + SMASH_BURIED);
        // Filings are shed for 55% of the time left after impact, but shedding always stops 12
        // ticks before the end. With a duration of 40 and an impact at 18, that is 18 +
        // round(12.1) = 30, capped at 28.
        shedEnd = Math.min(duration - 12, impactTick + Math.round((duration - impactTick) * 0.55f));
        // The shell is captured here so the pinned values are never null, even if the effect
        // misses before its first tick.
        lastShellC = targetCenter; lastShellRx = liveShellRx(); lastShellRy = liveShellRy();
        seatGuard();
    }

    // ── body-scaled readings ──
    private AABB body() {
        return (user != null && !user.isRemoved()) ? user.getBoundingBox()
            : new AABB(source.subtract(0.5, 1, 0.5), source.add(0.5, 0.5, 0.5));
    }

    private double width() { return Math.max(0.5, body().getXsize()); }

    private double height() { return Math.max(0.6, body().getYsize()); }

    private double bulk() { return Math.max(0.8, body().getSize()); }

    private Vec3 fwd() {
        Vec3 d = new Vec3(dir.x, 0, dir.z);
        // A direction with no horizontal part falls back to +x, so fwd() is always unit and
        // horizontal.
        return d.lengthSqr() > 1e-6 ? d.normalize() : new Vec3(1, 0, 0);
    }

    private Vec3 lateral() { Vec3 f = fwd(); return new Vec3(-f.z, 0, f.x); }

    private Vec3 chest() {
        AABB b = body();
        return b.getCenter().add(0, b.getYsize() * 0.14, 0);
    }

    private Vec3 lift(Vec3 at) {
        double floor = targetBox.minY + 0.05;
        return at.y < floor ? new Vec3(at.x, floor, at.z) : at;
    }

    private static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    private static float smooth(float t) { t = clamp01(t); return t * t * (3 - 2 * t); }

    /** Normalized blend of two directions; falls back to b when they cancel. */
    private static Vec3 nlerp(Vec3 a, Vec3 b, float t) {
        Vec3 c = a.scale(1 - t).add(b.scale(t));
        return c.lengthSqr() < 1e-9 ? b : c.normalize();
    }

    /** Rodrigues rotation of v about a unit axis. */
    private static Vec3 spinAbout(Vec3 v, Vec3 axis, double ang) {
        double c = Math.cos(ang), s = Math.sin(ang);
        return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1 - c)));
    }

    // ────────── sword-hand geometry ──────────
    private Vec3 shoulder() {
        AABB b = body();
        // The side factor 1.0 puts the shoulder on the lateral side, which is where the fallback
        // hand is placed.
        double side = 1.0;
        return b.getCenter()
            .add(lateral().scale(b.getXsize() * 0.52 * side))
            .add(0, b.getYsize() * 0.16, 0);
    }

    /** Fallback hand path: rest at the belt, raised over the shoulder on the haul, then driven
     *  down toward the impact point. */
    private Vec3 grip(float t) {
        double w = width(), h = height();
        Vec3 f = fwd();
        Vec3 s = shoulder();
        float a = RigGestures.smashArc(t - gestureStart);
        Vec3 rest = s.add(f.scale(w * 0.26)).subtract(0, h * 0.12, 0);
        if (a <= 0f) {
            Vec3 over = s.add(0, h * 0.44, 0).subtract(f.scale(w * 0.30));
            return rest.lerp(over, -a);
        }
        Vec3 through = s.lerp(impactPoint, 0.55).add(f.scale(w * 0.10)).subtract(0, h * 0.20, 0);
        return rest.lerp(through, a);
    }

    /** The hilt sits in the rig's right hand when the user has arms, otherwise on the fallback path. */
    private Vec3 hilt(float t) {
        // The rig's right hand is used only when it reports a position. Otherwise the computed
        // grip path stands in.
        if (user != null && PokemonRig.armsAreArms(user.getId())) {
            Vec3 hand = RigPose.part(user.getId(), PokemonRig.Role.HAND_R);
            if (hand != null) return hand;
        }
        return grip(t);
    }

    private Vec3 bladeAxis(float t) {
        float a = RigGestures.smashArc(t - gestureStart);
        Vec3 f = fwd();
        Vec3 rest = f.scale(0.74).subtract(0, 0.38, 0).normalize();
        if (a <= 0f) {
            Vec3 raised = UP.scale(0.88).subtract(f.scale(0.48)).normalize(); // over the shoulder
            return nlerp(rest, raised, -a);
        }
        Vec3 driven = f.scale(0.30).subtract(0, 0.95, 0).normalize(); // straight DOWN on the foe
        return nlerp(rest, driven, a);
    }

    /** Blade length scales with the user's bulk. */
    private float bladeLength() { return (float) (bulk() * 1.55); }

    private Vec3 alongBlade(float t, double frac) {
        Vec3 hilt = hilt(t);
        Vec3 p = hilt.add(bladeAxis(t).scale(bladeLength() * frac));
        double floor = body().minY + 0.06;
        // Every point along the blade is kept 0.06 above the user's feet, so the driven tip does
        // not go through the floor.
        return new Vec3(p.x, Math.max(p.y, floor), p.z);
    }

    private Vec3 bladePoint(float t) { return alongBlade(t, 1.0); }

    /** The blade's wide axis, perpendicular to the blade axis. */
    private Vec3 wideAxis(Vec3 ax) {
        Vec3 w = ax.cross(lateral());
        // The wide axis falls back to the cross product with UP, and then to forward, when the
        // blade runs parallel to the lateral direction.
        if (w.lengthSqr() < 1e-6) w = ax.cross(UP);
        return w.lengthSqr() < 1e-6 ? fwd() : w.normalize();
    }

    // ────────── the guard: scales are directions on an ellipsoid shell around the target ──────────
    private float liveShellRx() { return (float) (Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5); }

    private float liveShellRy() { return (float) (targetBox.getYsize() * 0.5); }

    private Vec3 guardCenter() { return shellPinned ? lastShellC : targetCenter; }

    private float shellRx() { return shellPinned ? lastShellRx : liveShellRx(); }

    private float shellRy() { return shellPinned ? lastShellRy : liveShellRy(); }

    /** Latitude/longitude about the vertical axis; u=eastward, v=northward at that point */
    private static Vec3 shellDir(double lat, double lon, double du, double dv) {
        Vec3 n = new Vec3(Math.cos(lat) * Math.cos(lon), Math.sin(lat), Math.cos(lat) * Math.sin(lon));
        Vec3 east = new Vec3(-Math.sin(lon), 0, Math.cos(lon));
        // The north vector is east × n. Row latitudes stay within ±0.62 rad, so n is never
        // vertical and this cross product never degenerates.
        Vec3 north = east.cross(n).normalize();
        Vec3 d = n.add(east.scale(du)).add(north.scale(dv));
        return d.lengthSqr() < 1e-9 ? n : d.normalize();
    }

    /**
     * The shell is an ellipsoid: rx is used for both horizontal axes and ry for the vertical one.
     * As a result, a unit direction maps onto the target's box half-extents.
     */
    private static Vec3 onShell(Vec3 c, float rx, float ry, Vec3 d) {
        return c.add(d.x * rx, d.y * ry, d.z * rx);
    }

    /** Builds the guard ring by ring; odd rows are offset by half a scale. The seating order is
     *  the ring topology used to find the neighbours of a break. */
    private void seatGuard() {
        // A scale's index in rows[row] is its ring slot, and shear() reads neighbours by index.
        // Changing the seating order or the counts here therefore changes which scales get lips.
        for (int row = 0; row < ROW_LAT.length; row++) {
            int n = ROW_COUNT[row];
            rows[row] = new Scale[n];
            // The middle row is shifted by half a scale spacing, π/n, so its seams fall between
            // the seams of the rows above and below it.
            double lat = ROW_LAT[row], offset = (row % 2) * (Math.PI / n);
            for (int i = 0; i < n; i++) {
                Scale s = new Scale();
                s.lon = offset + i * (Math.PI * 2 / n);
                s.dMid = shellDir(lat, s.lon, 0, 0);
                s.corner[0] = shellDir(lat, s.lon, -SCALE_DU, -SCALE_DV);
                s.corner[1] = shellDir(lat, s.lon,  SCALE_DU, -SCALE_DV);
                s.corner[2] = shellDir(lat, s.lon,  SCALE_DU,  SCALE_DV);
                s.corner[3] = shellDir(lat, s.lon, -SCALE_DU,  SCALE_DV);
                s.east = new Vec3(-Math.sin(s.lon), 0, Math.cos(s.lon));
                Vec3 g = s.east.cross(s.dMid);
                s.north = g.lengthSqr() < 1e-9 ? UP : g.normalize();
                rows[row][i] = s;
                scales.add(s);
            }
        }
    }

    // ────────── the wound: face 0 is the entry, face 1 the exit ──────────
    private Vec3 woundFace(int f) { return targetCenter.add(f == 0 ? markEntry : markExit); }

    private Vec3 woundOut(int f) { return f == 0 ? cutFwd.scale(-1) : cutFwd; }

    /**
     * Both measures scale with trenchHalf. At trenchHalf 1.0, the rim half-width is 0.17 and the
     * depth is 0.30. The gape then opens up to 0.17 × 0.85 ≈ 0.145 on each side.
     */
    private float trenchWidth() { return (float) (trenchHalf * 0.17); }

    private float trenchDepth() { return (float) (trenchHalf * 0.30); }

    private float gape(float t) {
        if (!cut) return 0f;
        // The gape eases open over everything after impact. Dividing by max(1, …) keeps an impact
        // on the last tick from dividing by zero.
        float k = smooth((t - impactTick) / Math.max(1f, duration - impactTick));
        return trenchWidth() * GAPE_TRAVEL * k;
    }

    private float furrowHeat(float t) {
        if (!cut) return 0f;
        // Cooling is stretched over 115% of the remaining time, so the furrow is still slightly
        // hot when the effect ends.
        return 1f - smooth((t - impactTick) / Math.max(1f, (duration - impactTick) * 1.15f));
    }

    private float furrowGlow(float t) {
        if (!cut) return 0f;
        if (t <= buriedEnd) return 1f;
        // The glow stays full while the blade is buried. After that it falls linearly over 10
        // ticks to a floor of 0.55.
        return 0.55f + 0.45f * Math.max(0f, 1f - (t - buriedEnd) / 10f);
    }

    // ────────────────────────── script time ──────────────────────────
    @Override
    protected void onTick() {
        flash *= 0.78f;
        hiss *= 0.72f;
        float t = age;
        // The shell snapshot is refreshed only while the target is tracked. The last one taken is
        // the value onMissed pins.
        if (!missed) {
            lastShellC = targetCenter;
            lastShellRx = liveShellRx();
            lastShellRy = liveShellRy();
        }
        if (age == 1) {
            smashSelf(gestureStart - 1);
            sound(chest(), SoundEvents.SMITHING_TABLE_USE, 0.7f, 0.9f);
        }

        // ── act one: the blade heats, sparks climbing along it ──
        if (age < quenchTick) {
            // Heat climbs evenly so it reaches 1 around the quench tick, but never in fewer than 4
            // steps. With quenchTick at 7, for example, each tick adds 1/6.
            heat = Math.min(1f, heat + 1f / Math.max(4f, quenchTick - 1f));
            if (age % 3 == 0) sound(chest(), SoundEvents.LAVA_POP, 0.26f, 0.85f + heat * 0.85f);
            for (int i = 0; i < 2; i++) {
                Vec3 at = alongBlade(t, 0.25 + rnd.nextDouble() * 0.70).add(jitter(0.07));
                mote(at, bladeAxis(t).scale(0.02).add(0, 0.03, 0).add(jitter(0.02)),
                    10 + rnd.nextInt(6), 0.05f, rnd.nextInt(3) == 0 ? KEEN : BODY, MOLTEN, -0.002f, 0.93f);
            }
            if (age == gestureStart) {
                sound(chest(), SoundEvents.GRINDSTONE_USE, 0.55f, 0.70f);   // hone
                sound(chest(), SoundEvents.CHAIN_PLACE, 0.45f, 0.65f);      // hilt seating
            }
        }
        // ── quench: hiss, flash and steam off the blade while the heat drops ──
        if (age == quenchTick && !quenched) {
            quenched = true;
            hiss = 1f; flash = 1f;
            sound(chest(), SoundEvents.LAVA_EXTINGUISH, 1f, 0.80f);
            sound(chest(), SoundEvents.ANVIL_USE, 0.85f, 0.70f);
            sound(chest(), SoundEvents.SMITHING_TABLE_USE, 0.75f, 1.25f);
            traumaNear(0.18f, 24);
        }
        if (quenched && age <= quenchTick + QUENCH_TICKS) {
            // Over the 3 quench ticks, heat drops by 1/3 per tick but never below 0.16. This keeps
            // a faint glow on the blade and keeps the flame tongues (which need more than 0.42)
            // from returning.
            heat = Math.max(0.16f, heat - 1f / QUENCH_TICKS);
            hiss = Math.max(hiss, 0.8f);
            for (int i = 0; i < 5; i++) {
                Vec3 at = alongBlade(t, 0.15 + rnd.nextDouble() * 0.85).add(jitter(0.10));
                puff(at, wideAxis(bladeAxis(t)).scale((rnd.nextDouble() - 0.5) * 0.1)
                        .add(0, 0.055 + rnd.nextDouble() * 0.05, 0),
                    18 + rnd.nextInt(10), 0.20f, 0.035f, STEAM, 0.30f);
            }
        }
        // ── from the quench on, the guard fades in around the target ──
        if (age >= quenchTick) {
            if (!called) {
                called = true;
                sound(targetCenter, SoundEvents.ARMOR_EQUIP_IRON.value(), 0.6f, 0.8f);
                sound(targetCenter, SoundEvents.COPPER_PLACE, 0.45f, 0.7f);
            }
            guard = Math.min(1f, guard + 0.25f);
        }
        // After a miss, the guard fades out at 0.25 per tick. The fade-in above runs first, so on
        // a tick after the quench it is cancelled out.
        if (missed) guard = Math.max(0f, guard - 0.25f);
        // ── the swing starts down ──
        if (age == heldEnd + 1) {
            sound(chest(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.95f, 0.62f);
            sound(chest(), SoundEvents.BREEZE_SHOOT, 0.55f, 0.75f);
        }

        // ── the descent: sparks raking along the outer half of the blade ──
        if (age > heldEnd && age <= impactTick) {
            Vec3 tip = bladePoint(t), back = alongBlade(t, 0.55);
            for (int i = 0; i < 3; i++) {
                mote(back.lerp(tip, rnd.nextDouble()).add(jitter(0.06)), jitter(0.025),
                    7 + rnd.nextInt(5), 0.055f, KEEN, BODY, 0.004f, 0.90f);
            }
        }

        // The cut check makes score(), and with it shear(), run at most once.
        if (age == impactTick && !cut) score();

        // ── the open furrow keeps shedding filings ──
        if (cut && age <= shedEnd) {
            for (int i = 0; i < SHED_PER_TICK; i++) shedFiling(0.09 + rnd.nextDouble() * 0.06);
            if (age % 6 == 0) sound(woundFace(0), SoundEvents.LAVA_POP, 0.24f, 0.70f + rnd.nextFloat() * 0.30f);
            if (age % 14 == 0) sound(woundFace(0), SoundEvents.CANDLE_EXTINGUISH, 0.35f, 1.45f);
        }
        if (cut && age == buriedEnd + 1 && !drawnOut) {
            drawnOut = true;
            sound(woundFace(0), SoundEvents.GRINDSTONE_USE, 0.55f, 0.62f);
            sound(woundFace(0), SoundEvents.METAL_BREAK, 0.4f, 0.7f);
        }

        advanceScales();
        advanceFilings();
        // The wound faces are recorded only while the target is tracked, so onMissed can pin them.
        if (cut && !missed) { drawnEntry = woundFace(0); drawnExit = woundFace(1); }
    }

    private void score() {
        cut = true; flash = 1f;
        cutFwd = fwd();
        cutAcross = lateral();
        // The trench half-length follows about half the target's height, but never less than 0.7.
        trenchHalf = Math.max(0.7, targetBox.getYsize() * 0.52);
        // The exit face is the entry offset mirrored through the target center, so the two faces
        // always sit on opposite sides.
        markEntry = impactPoint.subtract(targetCenter);
        markExit = targetCenter.subtract(impactPoint);
        strikeTarget(1.5f, React.CRUMPLE);

        traumaNear(0.66f, 32);
        sound(impactPoint, SoundEvents.ANVIL_LAND, 1.0f, 0.80f);
        sound(impactPoint, SoundEvents.SHIELD_BREAK, 1.0f, 0.85f);
        sound(impactPoint, SoundEvents.METAL_BREAK, 0.9f, 0.68f);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.85f, 0.75f);

        shear();

        // ── a burst of filings and a spray of molten motes off both wound faces ──
        for (int i = 0; i < BURST_FILINGS; i++) shedFiling(0.16 + rnd.nextDouble() * 0.16);
        for (int i = 0; i < 24; i++) {
            int f = rnd.nextInt(2);
            double a = (rnd.nextDouble() - 0.5) * 2;
            Vec3 at = woundFace(f).add(UP.scale(a * trenchHalf)).add(woundOut(f).scale(0.10)).add(jitter(0.07));
            Vec3 v = woundOut(f).scale(0.10 + rnd.nextDouble() * 0.12).add(cutAcross.scale((rnd.nextDouble() - 0.5) * 0.22))
                .add(0, 0.04, 0);
            mote(at, v, 14 + rnd.nextInt(12), 0.07f + rnd.nextFloat() * 0.03f,
                rnd.nextInt(3) == 0 ? KEEN : BODY, MOLTEN, 0.014f, 0.94f);
        }
        // dust kicked up at the ground
        for (int i = 0; i < 4; i++) {
            puff(ground().add(jitter(0.35)).add(0, 0.05, 0), cutFwd.scale(0.04).add(0, 0.02, 0),
                18 + rnd.nextInt(8), 0.24f, 0.03f, 0xFF5A5148, 0.18f);
        }
    }

    /** Scales near the swing plane (|cos(lon - cut yaw)| within CUT_WEDGE) break off and fly;
     *  the rest sag outward. Surviving neighbours of a break get glowing lips on that side. */
    private void shear() {
        // The cut yaw is the angle of the across direction. A scale whose longitude is within
        // acos(0.46) ≈ 62.6° of yaw ± 90° lies near the vertical plane of the swing (forward and
        // up), and it breaks off. Every other scale survives and only sags.
        Vec3 c = guardCenter(); float rx = shellRx(), ry = shellRy();
        double yaw = Math.atan2(cutAcross.z, cutAcross.x);
        int taken = 0;
        for (Scale s : scales) {
            double across = Math.cos(s.lon - yaw);
            if (Math.abs(across) > CUT_WEDGE) {
                s.sag = SAG_MIN + rnd.nextFloat() * SAG_SPAN;
                continue;
            }
            // the freed scale starts where it sat on the shell
            Vec3 at = onShell(c, rx * 1.06f, ry * 1.06f, s.dMid);
            s.broken = true;
            s.pos = s.prev = at;
            s.n = s.dMid; s.u = s.east; s.v = s.north;
            s.hw = (float) (rx * SCALE_DU * 1.05);
            s.hh = (float) (ry * SCALE_DV * 1.20);
            s.spinAxis = s.east.add(jitter(0.7)).normalize();
            s.spin = (rnd.nextDouble() - 0.5) * 0.34;
            // thrown outward and to the side of the cut it sat on
            double side = across == 0 ? 1.0 : Math.signum(across);
            s.vel = s.dMid.scale(0.10 + rnd.nextDouble() * 0.07)
                .add(cutAcross.scale(side * (0.05 + rnd.nextDouble() * 0.06)))
                .add(0, 0.02 + rnd.nextDouble() * 0.04, 0);
            taken++;
        }
        // mark the lips of every surviving neighbour of a break
        for (Scale[] row : rows) {
            int n = row.length;
            for (int i = 0; i < n; i++) {
                Scale s = row[i];
                if (s.broken) continue;
                // lipPlus lights the edge from corner 1 to corner 2, on the +u side, and lipMinus
                // lights the edge from corner 0 to corner 3. This matches the corner order set in
                // seatGuard.
                s.lipPlus = row[(i + 1) % n].broken;
                s.lipMinus = row[(i + n - 1) % n].broken;
            }
        }
        // When no scale falls inside the wedge, the guard still sags but no break sound is played.
        if (taken > 0) sound(targetCenter, SoundEvents.NETHERITE_BLOCK_BREAK, 0.8f, 0.70f);
    }

    /** One molten filing from a random point along the furrow. */
    private void shedFiling(double speed) {
        // Once 60 filings exist, including any that have come to rest, both the burst and the
        // per-tick shedding add nothing more.
        if (filings.size() >= MAX_FILINGS) return;
        int f = rnd.nextInt(2);
        Vec3 out = woundOut(f);
        double a = (rnd.nextDouble() - 0.5) * 2;
        Filing j = new Filing();
        j.pos = woundFace(f).add(UP.scale(a * trenchHalf)).add(out.scale(0.08)).add(jitter(0.07));
        j.prev = j.pos;
        j.vel = out.scale(speed * (0.7 + rnd.nextDouble() * 0.7))
            .add(cutAcross.scale((rnd.nextDouble() - 0.5) * speed * 1.4))
            .add(0, speed * (0.3 + rnd.nextDouble() * 0.5), 0);
        j.axis = out.add(jitter(0.8)).normalize();
        j.len = 0.11f + rnd.nextFloat() * 0.15f;
        j.width = 0.028f + rnd.nextFloat() * 0.026f;
        j.life = 26 + rnd.nextInt(18);
        filings.add(j);
    }

    private void advanceScales() {
        double floor = targetBox.minY + 0.04;
        for (Scale s : scales) {
            if (!s.broken || s.resting) continue;
            s.age++;
            s.prev = s.pos;
            // Gravity is applied first and then 4% drag each tick. The scale keeps the spin rate
            // it was given in shear(), and the spin axis was normalized there as spinAbout
            // requires.
            s.vel = s.vel.add(0, -0.016, 0).scale(0.96);
            s.pos = s.pos.add(s.vel);
            // tumble: the basis vectors turn about the spin axis
            s.u = spinAbout(s.u, s.spinAxis, s.spin);
            s.v = spinAbout(s.v, s.spinAxis, s.spin);
            s.n = spinAbout(s.n, s.spinAxis, s.spin);
            // On landing, the tumble basis is flattened. The normal becomes UP, u is projected
            // onto the floor (falling back to +x if it was vertical), and v is rebuilt from them
            // so the plate stays square. Once resting, the scale is never advanced again.
            if (s.pos.y <= floor) {
                // landed: lay the scale flat on the floor
                s.pos = new Vec3(s.pos.x, floor, s.pos.z);
                s.resting = true;
                s.n = UP;
                s.u = new Vec3(s.u.x, 0, s.u.z);
                s.u = s.u.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : s.u.normalize();
                s.v = UP.cross(s.u).normalize();
                sound(s.pos, SoundEvents.COPPER_BREAK, 0.32f, 0.70f + rnd.nextFloat() * 0.35f);
            }
        }
    }

    private void advanceFilings() {
        double floor = targetBox.minY + 0.03;
        Iterator<Filing> it = filings.iterator();
        while (it.hasNext()) {
            Filing j = it.next();
            if (!j.resting) {
                j.prev = j.pos;
                j.vel = j.vel.add(0, -0.014, 0).scale(0.94);
                j.pos = j.pos.add(j.vel);
                // The axis wobbles by a random nudge every tick and is renormalized, so the
                // filing's drawn length stays at len.
                j.axis = j.axis.add(jitter(0.16)).normalize();   // axis drifts, stays unit
                if (j.pos.y <= floor) {
                    j.pos = new Vec3(j.pos.x, floor, j.pos.z);
                    // prev is set equal to pos on landing so the render lerp does not stretch a
                    // resting filing back toward its last airborne position.
                    j.prev = j.pos;
                    j.resting = true;
                    j.axis = new Vec3(j.axis.x, 0, j.axis.z);
                    j.axis = j.axis.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : j.axis.normalize();
                }
            }
            j.age++;
            // Only filings still in flight expire. A filing that has landed stays as residue for
            // the rest of the effect. The list stays bounded only because shedFiling refuses to
            // add once MAX_FILINGS (60) is reached.
            if (j.age >= j.life && !j.resting) it.remove();   // resting filings stay as residue
        }
    }

    @Override
    protected void onMissed() {
        // From here on, the guard uses the last shell recorded while the target was still tracked,
        // because onTick stops refreshing it once missed is set.
        shellPinned = true;     // the guard stops following the target
        if (!cut) return;
        // keep the wound where it was last drawn
        markEntry = drawnEntry.subtract(targetCenter);
        markExit = drawnExit.subtract(targetCenter);
    }

    // ────────────────────────── rendering ──────────────────────────
    @Override
    protected void renderCore(VertexConsumer vc, Vec3 cam, Vector3f camLeft, Vector3f camUp, float pt) {
        // start the rig's slash gesture on the first tick
        if (age == 1 && user != null) {
            RigGestures.slash(user.getId(), targetEntity() != null ? targetEntity().getId() : -1, duration);
        }

        renderBladeHeat(vc, cam, camLeft, camUp, pt);
        renderGuardRims(vc, cam, pt);
        renderFurrow(vc, cam, camLeft, camUp, pt);
        renderShearEdges(vc, cam);
        renderFilings(vc, cam, pt);
    }

    /** The glowing edge, temper cracks and hilt collar; flame tongues once the steel runs hot,
     *  and an expanding steam band while it hisses. */
    private void renderBladeHeat(VertexConsumer vc, Vec3 cam, Vector3f camLeft, Vector3f camUp, float pt) {
        float len = bladeLength();
        if (len <= 0.05f) return;
        Vec3 root = alongBlade(pt, 0.04);
        Vec3 tip = bladePoint(pt);
        Vec3 ax = bladeAxis(pt);
        Vec3 wide = wideAxis(ax);
        float half = (float) bulk() * 0.19f;
        float alpha = fade;

        // the cutting edge: a broad hot glow with a keen core
        Vec3 edgeRoot = root.add(wide.scale(half * 0.9f));
        Vec3 edgeTip = tip.add(wide.scale(half * 0.14f));
        FxGeometry.segment(vc, cam, camLeft, camUp, edgeRoot, edgeTip, half * 0.42f, BODY,
            (0.22f + 0.3f * heat) * alpha);
        FxGeometry.segment(vc, cam, camLeft, camUp, edgeRoot, edgeTip, half * 0.11f, KEEN,
            (0.7f + 0.28f * heat) * alpha);
        // temper cracks fanned across the flat
        int crackHot = FxGeometry.lerpColor(MOLTEN, KEEN, heat * 0.85f);
        for (int i = 0; i < CRACKS; i++) {
            // The offset runs from -1.3 to 1.3 across the three cracks, spreading them over the
            // flat of the blade.
            float off = (i - 1f) / Math.max(1f, CRACKS - 1f) * 1.3f;
            double lo = 0.1 + i * 0.07;
            double hi = 0.62 + i * 0.13;
            Vec3 a = alongBlade(pt, lo).add(wide.scale(half * off * 0.55f));
            Vec3 b = alongBlade(pt, Math.min(0.97, hi)).add(wide.scale(half * off * 0.2f));
            FxGeometry.shard(vc, cam, a, b, half * (0.16f + 0.08f * heat), MOLTEN, crackHot,
                (0.55f + 0.35f * heat) * alpha);
        }
        // glowing collar at the hilt
        FxGeometry.cylinder(vc, cam, alongBlade(pt, -0.1), root, half * 0.42f, half * 0.55f, HILT_SIDES, GOLD, BODY,
            0.42f * alpha, 0.3f * alpha);
        // flame tongues along the blade once the heat passes 0.42
        if (heat > 0.42f) {
            // The fire fraction rescales heat from the range 0.42 to 1 onto 0 to 1.
            float fire = (heat - 0.42f) / 0.58f;
            for (int i = 0; i < TONGUES; i++) {
                float k = 0.2f + i * 0.175f;
                Vec3 at = alongBlade(pt, k);
                Vec3 rake = ax.scale(0.72).add(wide.scale(0.34 * (i % 2 == 0 ? 1 : -1))).add(0, 0.3, 0).normalize();
                FxGeometry.flameTongueDir(vc, cam, camLeft, camUp, at.x, at.y, at.z, rake,
                    len * (0.26f + 0.08f * (float) Math.sin(pt * 0.4 + i)) * fire, half * 0.8f, MOLTEN, BODY,
                    0.62f * fire * alpha, pt * 0.65f + i * 1.9f);
            }
        }
        // the quench: a hiss sphere band widening around the blade
        if (hiss > 0.05f) {
            // The band widens as the hiss decays, from 1.4 to 4 times the half-width.
            FxGeometry.sphereBand(vc, cam, alongBlade(pt, 0.55), ax, half * (1.4f + 2.6f * (1f - hiss)),
                -POLE, POLE, 2, 10, MOLTEN, KEEN, 0.06f * hiss * alpha, 0.24f * hiss * alpha);
        }
    }

    /** Rim glints on the standing scales, and hot lips on the sides that border a break. */
    private void renderGuardRims(VertexConsumer vc, Vec3 cam, float pt) {
        if (guard <= 0.03f) return;
        Vec3 c = guardCenter(); float rx = shellRx(), ry = shellRy();
        // Before the cut, the rim glints follow the guard's fade-in. After the cut, they flash at
        // 0.35 and are gone about 7 ticks after impact.
        float hot = furrowHeat(pt), answer = cut ? Math.max(0f, 0.35f - (pt - impactTick) * 0.05f) : guard;
        float lip = cut ? (0.55f + 0.45f * hot) * guard : 0f;
        int lipHot = FxGeometry.lerpColor(MOLTEN, KEEN, hot);
        float rimW = rx * 0.035f;
        for (Scale s : scales) {
            if (s.broken) continue;
            // A scale is drawn on a shell 6% larger than the target, plus its own sag. Because sag
            // stays 0 until shear(), standing scales sit at 1.06 before the impact.
            float grow = 1.06f + s.sag;   // surviving scales sag outward after the cut
            float grx = rx * grow, gry = ry * grow;
            if (answer > 0.02f) {
                Vec3 a = onShell(c, grx, gry, s.corner[3]), b = onShell(c, grx, gry, s.corner[2]);
                FxGeometry.shard(vc, cam, a, b, rimW, MOLTEN, GOLD, 0.40f * answer * fade);
            }
            if (lip <= 0.02f) continue;
            if (s.lipPlus) {
                Vec3 m = onShell(c, grx, gry, s.corner[1]), p = onShell(c, grx, gry, s.corner[2]);
                FxGeometry.shard(vc, cam, m, p, rimW * 2.1f, MOLTEN, lipHot, 0.92f * lip * fade);
            }
            if (s.lipMinus) {
                Vec3 m = onShell(c, grx, gry, s.corner[0]), p = onShell(c, grx, gry, s.corner[3]);
                FxGeometry.shard(vc, cam, m, p, rimW * 2.1f, MOLTEN, lipHot, 0.92f * lip * fade);
            }
        }
    }

    /** The furrow on each wound face: sloped walls into a molten floor, rim ribbons along both
     *  edges and ridges beside them; the gap widens over time and cools from hot to molten. */
    private void renderFurrow(VertexConsumer vc, Vec3 cam, Vector3f camLeft, Vector3f camUp, float pt) {
        if (!cut) return;
        float glow = furrowGlow(pt);
        if (glow <= 0.02f) return;
        float hot = furrowHeat(pt), split = gape(pt), halfW = trenchWidth(), depth = trenchDepth();
        int wall = FxGeometry.lerpColor(MOLTEN, BODY, hot);
        int rim = FxGeometry.lerpColor(BODY, KEEN, hot);
        float a = glow * fade;
        for (int f = 0; f < 2; f++) {
            Vec3 mid = woundFace(f), out = woundOut(f);
            for (int j = 0; j <= TRENCH_SEGS; j++) {
                // The parameter s runs from -1 to 1 along the furrow. sd = sqrt(1 - s²) gives a
                // semicircular width profile, so the rims meet at both ends. For example, at s =
                // 0.6 the width is 0.8 of full.
                float s = j / (float) TRENCH_SEGS * 2 - 1;
                float sd = (float) Math.sqrt(Math.max(0, 1 - s * s));
                // lift() keeps each furrow point above the floor of the target box, so the lower
                // end does not sink below ground.
                Vec3 bot = lift(mid.add(UP.scale(trenchHalf * s)).add(out.scale(0.05)));
                // The rim arrays are scratch storage reused for each face. They must be filled and
                // passed to the ribbons before the loop moves on to the next face.
                rimL[j] = bot.add(cutAcross.scale(split + halfW * sd));
                rimR[j] = bot.subtract(cutAcross.scale(split + halfW * sd));
            }
            // the walls, sloping from each rim down to the furrow floor
            for (int j = 0; j < TRENCH_SEGS; j++) {
                float s0 = j / (float) TRENCH_SEGS * 2 - 1, s1 = (j + 1) / (float) TRENCH_SEGS * 2 - 1;
                float d0 = (float) Math.sqrt(Math.max(0, 1 - s0 * s0)), d1 = (float) Math.sqrt(Math.max(0, 1 - s1 * s1));
                Vec3 b0 = lift(mid.add(UP.scale(trenchHalf * s0)).add(out.scale(0.05)));
                Vec3 b1 = lift(mid.add(UP.scale(trenchHalf * s1)).add(out.scale(0.05)));
                // The furrow floor is pushed inward against the outward normal by depth × the
                // width profile, so the trench is deepest at its middle.
                Vec3 f0 = b0.subtract(out.scale(depth * d0));
                Vec3 f1 = b1.subtract(out.scale(depth * d1));
                float a0 = a * (0.4f + 0.6f * d0), a1 = a * (0.4f + 0.6f * d1);
                for (int side = -1; side <= 1; side += 2) {
                    Vec3 e0 = b0.add(cutAcross.scale((split + halfW * d0) * side));
                    Vec3 e1 = b1.add(cutAcross.scale((split + halfW * d1) * side));
                    FxGeometry.quadShaded(vc, cam, e0.x, e0.y, e0.z, wall, a0 * 0.85f,
                        e1.x, e1.y, e1.z, wall, a1 * 0.85f,
                        f1.x, f1.y, f1.z, MOLTEN, a1 * 0.3f, f0.x, f0.y, f0.z, MOLTEN, a0 * 0.3f);
                }
            }
            // rim ribbons along both edges
            FxGeometry.ribbon(vc, cam, camLeft, camUp, rimL, halfW * 0.26f, halfW * 0.26f,
                rim, rim, a * 0.9f, a * 0.9f);
            FxGeometry.ribbon(vc, cam, camLeft, camUp, rimR, halfW * 0.26f, halfW * 0.26f,
                rim, rim, a * 0.9f, a * 0.9f);
            // raised ridges just outside each rim
            for (int side = -1; side <= 1; side += 2) {
                for (int j = 0; j < LIP_SPANS; j++) {
                    float s0 = j / (float) LIP_SPANS * 2 - 1, s1 = (j + 1) / (float) LIP_SPANS * 2 - 1;
                    float d0 = (float) Math.sqrt(Math.max(0, 1 - s0 * s0)), d1 = (float) Math.sqrt(Math.max(0, 1 - s1 * s1));
                    Vec3 b0 = lift(mid.add(UP.scale(trenchHalf * s0)).add(out.scale(0.05)));
                    Vec3 b1 = lift(mid.add(UP.scale(trenchHalf * s1)).add(out.scale(0.05)));
                    // Ridges sit 0.75 of the half-width outside the rim. Their width and height
                    // are floored at 0.25 and 0.2 so they do not vanish at the ends.
                    Vec3 bx0 = b0.add(cutAcross.scale((split + halfW * (d0 + 0.75f)) * side));
                    Vec3 b = b1.add(cutAcross.scale((split + halfW * (d1 + 0.75f)) * side));
                    Vec3 sx = cutAcross.scale(halfW * 0.65 * Math.max(0.25f, d0)),
                         sx1 = cutAcross.scale(halfW * 0.65 * Math.max(0.25f, d1));
                    FxGeometry.ridgeSpan(vc, cam, bx0, b, sx, sx1, out.scale(halfW * 0.55 * Math.max(0.2f, d0)),
                        out.scale(halfW * 0.55 * Math.max(0.2f, d1)), wall, MOLTEN,
                        a * 0.7f * d0, a * 0.7f * d1);
                }
            }
        }
        // the impact bloom on the entry face
        if (flash > 0.03f) {
            FxGeometry.disc(vc, cam, woundFace(0), cutFwd, (float) (trenchHalf * 0.5 * flash), 14,
                KEEN, BODY, 0.55f * flash * fade, 0f);
        }
    }

    /** Each sheared scale glows along one edge, cooling as it flies and staying dim once it rests. */
    private void renderShearEdges(VertexConsumer vc, Vec3 cam) {
        if (guard <= 0.02f) return;
        for (Scale s : scales) {
            if (!s.broken || s.pos == null) continue;
            // Flying scales cool linearly and reach the 0.34 floor at about age 14.5. Scales at
            // rest stay at that floor.
            float cool = s.resting ? 0.34f : Math.max(0.34f, 1f - s.age / 22f);
            Vec3 a = s.pos.add(s.u.scale(s.hw)).add(s.v.scale(s.hh));
            Vec3 b = s.pos.add(s.u.scale(s.hw)).subtract(s.v.scale(s.hh));
            FxGeometry.shard(vc, cam, a, b, s.hw * 0.16f, MOLTEN, FxGeometry.lerpColor(MOLTEN, KEEN, cool),
                0.88f * cool * guard * fade);
        }
    }

    /** Filings drawn as shards, interpolated between ticks and cooling with age. */
    private void renderFilings(VertexConsumer vc, Vec3 cam, float pt) {
        // Only the fractional part of pt is used to interpolate between prev and pos.
        float a0 = clamp01(pt - (float) Math.floor(pt));
        for (Filing j : filings) {
            float cool = j.resting ? 0.16f : Math.max(0.16f, 1f - j.age / (float) j.life);
            float ph = fade * (j.resting ? 0.55f : 0.9f);
            Vec3 p = j.prev.lerp(j.pos, a0);
            Vec3 h = j.axis.scale(j.len * 0.5);
            FxGeometry.shard(vc, cam, p.subtract(h), p.add(h), j.width, MOLTEN,
                FxGeometry.lerpColor(MOLTEN, KEEN, cool), ph * (0.35f + 0.65f * cool));
        }
    }

    // ────────────────────────── dark layer ──────────────────────────
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float pt) {
        renderBladeBody(fog, cam, pt);
        renderGuard(fog, cam, pt);
    }

    /** The blade's mass: two four-sided prisms (forte, then tapering to the tip), a hilt
     *  cylinder and a guard band at the root. */
    private void renderBladeBody(VertexConsumer fog, Vec3 cam, float pt) {
        float len = bladeLength();
        if (len <= 0.06f) return;
        Vec3 base = alongBlade(pt, 0.02);
        Vec3 tip = bladePoint(pt);
        Vec3 ax = bladeAxis(pt);
        Vec3 wide = wideAxis(ax);
        Vec3 thick = ax.cross(wide);
        // The thickness axis falls back to forward if the wide and blade axes turn out parallel.
        thick = thick.lengthSqr() < 1e-6 ? fwd() : thick.normalize();
        float full = (float) bulk() * 0.19f;
        float depth = full * 0.22f;
        float a = 0.94f * fade;
        int iron = FxGeometry.lerpColor(IRON, 0xFF3A2A1E, heat);
        // blade body: two prisms (broad forte → acute tip)
        Vec3 shoulderPt = alongBlade(pt, 0.74);
        bladeRun(fog, cam, base, shoulderPt, wide, thick, full * 0.78f, depth,
            full, depth * 0.92f, iron, iron, a);
        bladeRun(fog, cam, shoulderPt, tip, wide, thick, full, depth * 0.92f,
            full * 0.08f, depth * 0.1f, iron, IRON_DEEP, a);
        // hilt and guard band
        Vec3 pommel = alongBlade(pt, -0.18);
        FxGeometry.cylinder(fog, cam, pommel, base, full * 0.34f, full * 0.46f, HILT_SIDES,
            IRON_DEEP, IRON, a, a);
        FxGeometry.sphereBand(fog, cam, base, ax, full * 0.52f, -POLE, POLE,
            2, 8, 0xFF6B4A14, GOLD, a, a);
    }

    /** The guard's iron plates: standing scales on the shell, sheared ones at their flight pose. */
    private void renderGuard(VertexConsumer fog, Vec3 cam, float pt) {
        if (guard <= 0.02f) return;
        float a = 0.88f * guard * fade;
        Vec3 c = guardCenter(); float rx = shellRx(), ry = shellRy();
        Vec3[] f = new Vec3[4];
        for (Scale s : scales) {
            if (s.broken) {
                if (s.pos == null) continue;
                Vec3 u = s.u.scale(s.hw), v = s.v.scale(s.hh);
                f[0] = s.pos.subtract(u).subtract(v); f[1] = s.pos.add(u).subtract(v);
                f[2] = s.pos.add(u).add(v);           f[3] = s.pos.subtract(u).add(v);
                plate(fog, cam, f, s.n.scale(-s.hh * 0.3), a);
                continue;
            }
            float grow = 1.06f + s.sag;   // draped field (see renderGuardRims)
            float grx = rx * grow, gry = ry * grow;
            for (int i = 0; i < 4; i++) f[i] = onShell(c, grx, gry, s.corner[i]);
            plate(fog, cam, f, s.dMid.scale(-rx * 0.055), a);
        }
    }

    /** A thick plate: outer face, reversed inner face, and four shaded edge quads joining them. */
    private static void plate(VertexConsumer fog, Vec3 cam, Vec3[] f, Vec3 inward, float a) {
        Vec3 b0 = f[0].add(inward), b1 = f[1].add(inward), b2 = f[2].add(inward), b3 = f[3].add(inward);
        Vec3[] b = {b0, b1, b2, b3};
        quad(fog, cam, f[0], f[1], f[2], f[3], GUARD, a);           // outer face
        // The inner face is wound in reverse so it faces the opposite way from the outer face.
        quad(fog, cam, b3, b2, b1, b0, GUARD_DEEP, a);              // inner face, reversed winding
        // edge quads, each with its own seam shade
        float[] t = {0.85f, 0.30f, 1.0f, 0.5f};
        for (int i = 0; i < 4; i++) {
            int a0 = i, a1 = (i + 1) % 4;
            // Each edge joins outer corner i to corner i+1 and back along the inset face, each
            // with its own fixed seam shade.
            quad(fog, cam, f[a0], f[a1], b[a1], b[a0], FxGeometry.lerpColor(GUARD_DEEP, GUARD_SEAM, t[i]), a);
        }
    }

    /** One convex blade run (4 quads, face i = +wide, +thick, −wide, −thick), each face shaded
     *  between IRON_DEEP and the end colors by a fixed facet factor. */
    private static void bladeRun(VertexConsumer fog, Vec3 cam, Vec3 p0, Vec3 p1,
                                 Vec3 wide, Vec3 thick, float w0, float h0, float w1, float h1,
                                 int gold0, int gold1, float a) {
        // The four vertices at each end lie on the ±wide and ±thick axes, which gives a diamond
        // cross-section. Face i spans vertices i and i+1.
        Vec3[] v0 = {p0.add(wide.scale(w0)), p0.add(thick.scale(h0)), p0.subtract(wide.scale(w0)), p0.subtract(thick.scale(h0))};
        Vec3[] v1 = {p1.add(wide.scale(w1)), p1.add(thick.scale(h1)), p1.subtract(wide.scale(w1)), p1.subtract(thick.scale(h1))};
        float[] t = {1f, 0.62f, 0.84f, 0.42f};
        for (int i = 0; i < 4; i++) {
            Vec3 p00 = v0[i], p01 = v0[(i + 1) % 4], p11 = v1[(i + 1) % 4], p10 = v1[i];
            int c0 = FxGeometry.lerpColor(IRON_DEEP, gold0, t[i]);
            int c1 = FxGeometry.lerpColor(IRON_DEEP, gold1, t[i]);
            FxGeometry.quadShaded(fog, cam, p00.x, p00.y, p00.z, c0, a, p01.x, p01.y, p01.z, c0, a,
                p11.x, p11.y, p11.z, c1, a, p10.x, p10.y, p10.z, c1, a);
        }
    }

    private static void quad(VertexConsumer fog, Vec3 cam, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, int rgb, float a) {
        FxGeometry.quadShaded(fog, cam, p0.x, p0.y, p0.z, rgb, a, p1.x, p1.y, p1.z, rgb, a,
            p2.x, p2.y, p2.z, rgb, a, p3.x, p3.y, p3.z, rgb, a);
    }
}
