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
 * The caster climbs into the sky on a vapour column, rolls over at the apex and dives onto the
 * target behind a shock cone. The impact knocks the target down, flings clods and rings the
 * ground, and a few delayed echo bands then travel outward across the terrain.
 */
final class SupersonicSkystrikeFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF, PALE = 0xFFE8F6FF, SKY = 0xFFB4DFFF;
    private static final int AZURE = 0xFF78BCFF;
    private static final int DUST = 0xFF7A6448, DUST_DARK = 0xFF3E3226;

    /** The duration the beat ticks below are laid out against. */
    private static final int NOMINAL = 98;
    private static final int THRUST_TO_IMPACT = 4;
    private static final int CLIMB_END        = 20;    // the climb reaches the apex
    private static final int TURN_END         = 36;    // the roll over the top completes
    private static final int HOLD_END         = 44;    // the dive commits
    private static final int BOOM             = 58;    // impact
    private static final int WAKE_END         = 92;    // wake dust and ambience stop

    /** Altitude scales with the body. Floored, because a 1-block caster still has to leave the ground. */
    private static final double SKY_FLOOR = 26.0, SKY_PER_BODY = 7.0;
    /** Contrail width and vortex radius, in reaches. */
    private static final double COLUMN_W = 0.26, VORTEX_R = 0.55;
    private static final int VORTEX_ARMS = 2;
    private static final float VORTEX_TURNS = 3.4F;
    /** Dive cone length and flare, in reaches. */
    private static final double CONE_BACK = 2.6, CONE_FLARE = 0.62;
    private static final int CONE_STACKS = 4, CONE_SIDES = 14;
    /** Shock rings: spawn interval during the dive and lifetime in ticks. */
    private static final int SHOCK_EVERY = 2, SHOCK_LIFE = 10;
    /** Stacked rings in the impact bell. */
    private static final int BELL_RINGS = 7;
    /** Clods flung at impact. */
    private static final int CLODS = 22;
    private static final double CLOD_FALL = 0.042, CLOD_DRAG = 0.972;
    /** Echo claps, as nominal ticks after the impact. */
    private static final int[] ECHO_BEATS = {6, 15, 27};
    private static final int ECHO_LIFE = 22;
    /** Arcs per echo, spread around the impact from a random start angle. */
    private static final int ECHO_ARCS = 5;
    /** Echo speed and the gap between lead and tail band, in reaches. */
    private static final double ECHO_SPEED = 0.95, ECHO_WAVE = 0.5;
    /** How fast contrail knots drift apart. */
    private static final double SHRED_RATE = 0.055;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** One contrail station. */
    private static final class Knot {
        Vec3 at, drift;
        int born;
        float gauge;          // the column radius where it was made
    }

    private static final class Shock {
        Vec3 at, axis;
        int born;
        float r0;
    }

    /** A clod flung from the impact. */
    private static final class Clod {
        Vec3 pos, prev, vel;
        float hx, hy, hz;
        double yaw, spin;
        long seed;
        double floor = Double.NaN;   // cached probe: the height this lump came down to
        boolean resting;
        int age, life, shade;
    }

    private static final class Echo {
        int born;
        double speed, phase;
        float strength;
        /** Ground heights under each arc's lead and tail band. */
        final double[] leadY = new double[ECHO_ARCS], tailY = new double[ECHO_ARCS];
    }

    private final List<Knot> column = new ArrayList<>();
    private final List<Shock> shocks = new ArrayList<>();
    private final List<Clod> clods = new ArrayList<>();
    private final List<Echo> echoes = new ArrayList<>();

    private final int launchTick, climbEnd, turnEnd, holdEnd, boomTick, wakeEnd;

    /** Body size measured this tick; every distance scales with it. */
    private double reachNow;
    private Vec3 apex;
    /** The target point and its ground, locked when the dive commits. */
    private Vec3 mark, pad;
    private float boomHeat, ringOut;
    private boolean struck;

    SupersonicSkystrikeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        launchTick = 5;
        // Each phase end is pushed past the previous one by a minimum gap, so a short duration
        // cannot collapse or reorder the climb, roll, hold and dive.
        climbEnd = Math.max(launchTick + 3, beat(CLIMB_END));
        turnEnd  = Math.max(climbEnd + 4, beat(TURN_END));
        holdEnd  = Math.max(turnEnd + 2, beat(HOLD_END));
        // The impact must leave at least 6 ticks before the end and 4 after the dive commits; on a
        // very short duration the hold-end floor wins, so the impact can fall past duration - 6.
        boomTick = Math.max(holdEnd + 4, Math.min(duration - 6, beat(BOOM)));
        // Capped at the duration, so the wake never outlasts the effect; on a short run it can
        // equal the impact tick plus 6 or less.
        wakeEnd  = Math.min(duration, Math.max(boomTick + 6, beat(WAKE_END)));
    }

    /** Scales a nominal tick to this effect's duration. */
    private int beat(int nominal) {
        // The float division keeps the ratio fractional before rounding. With a duration of 49,
        // BOOM (58) maps to round(29.0) = 29. Floored at 1 so no beat lands on tick 0.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private double measureReach() {
        // Falls back to the caster's standing box when no posed box is available.
        AABB user = posedUserBox();
        if (user == null) user = casterStand();
        // The largest box side is used, floored at 0.1, so a flat or empty box still gives every
        // distance a nonzero scale.
        return Math.max(0.1, Math.max(user.getYsize(), Math.max(user.getXsize(), user.getZsize())));
    }

    /** Fallback box around the caster's source point. */
    private AABB casterStand() {
        return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private double reach() {
        // Before the first tick sets reachNow, the body is measured on demand instead of returning
        // zero.
        return reachNow > 0 ? reachNow : measureReach();
    }

    /** The ground under the caster. */
    private Vec3 launchPad() {
        return casterGround();
    }

    /** The impact floor: the locked pad once the dive commits, the ground under the live target before that. */
    private Vec3 targetFloor() {
        return pad != null ? pad : groundAt(targetCenter.x, targetCenter.z);
    }

    /** How high the up-leg goes. Floored so a 1-block caster still leaves the ground. */
    private double altitude() {
        return Math.max(SKY_FLOOR, reach() * SKY_PER_BODY);
    }

    /**
     * Top of the climb: a full altitude above the pad, leaned 30% of the way toward the target.
     * Frozen once the climb ends.
     */
    private Vec3 apexPoint() {
        // Once the climb ends the apex is frozen, so a moving caster or target no longer shifts
        // the top of the column.
        if (apex != null) return apex;
        Vec3 pad = launchPad();
        // Only the horizontal offset is leaned, so the apex height depends on the altitude alone;
        // a target 20 blocks away moves the apex 6 blocks toward it.
        Vec3 lean = new Vec3(targetCenter.x - pad.x, 0, targetCenter.z - pad.z).scale(0.3);
        return pad.add(lean).add(0, altitude(), 0);
    }

    /** Where the dive lands. Locked when the dive commits; tracks the target before that. */
    private Vec3 aimPoint() {
        return mark != null ? mark : targetCenter;
    }

    /** Up-leg position at age t, easing in (power 1.55) and ending at the apex. */
    private Vec3 climbHead(float age) {
        float span = Math.max(1, climbEnd - launchTick);
        // Clamped to 0..1, so calls before launch sit on the pad and calls after the climb sit on
        // the apex.
        float f = Math.max(0, Math.min(1, (age - launchTick) / span));
        return launchPad().lerp(apexPoint(), Math.pow(f, 1.55));
    }

    /**
     * The roll over the top: a quarter-circle arc from the apex that rises and swings toward the
     * aim point.
     */
    private Vec3 turnAt(float f) {
        Vec3 apex = apexPoint();
        Vec3 toward = aimPoint().subtract(apex);
        // A near-zero offset cannot be normalized; straight down keeps the arc defined when the
        // aim sits on the apex.
        toward = toward.lengthSqr() > 1.0E-6 ? toward.normalize() : new Vec3(0, -1, 0);
        // At f = 1 the arc ends one loop above and one loop toward the aim. With reach 2 and
        // altitude 26 the loop is max(3.2, 4.16) = 4.16 blocks.
        double loop = Math.max(reach() * 1.6, altitude() * 0.16);
        double th = f * Math.PI * 0.5;
        return apex.add(0, Math.sin(th) * loop, 0).add(toward.scale((1 - Math.cos(th)) * loop));
    }

    /** Down-leg position at age t. The fall accelerates into the impact. */
    private Vec3 diveHead(float age) {
        float span = Math.max(1, boomTick - holdEnd);
        float f = Math.max(0, Math.min(1, (age - holdEnd) / span));
        Vec3 top = turnAt(1f);
        // An exponent above 1 keeps the head slow near the top and fastest at impact; at half the
        // span it has covered about 23% of the path.
        return top.lerp(aimPoint(), Math.pow(f, 2.1));
    }

    /** The dive's direction; straight down if the path is degenerate. */
    private Vec3 diveAxis() {
        Vec3 d = aimPoint().subtract(turnAt(1f));
        return d.lengthSqr() > 1.0E-6 ? d.normalize() : new Vec3(0, -1, 0);
    }

    private static Vec3[] basis(Vec3 axis) {
        // A zero axis falls back to up, and the helper vector switches to X when the axis is near
        // vertical, so the cross product never degenerates; the second check catches anything left
        // over.
        axis = axis.lengthSqr() < 1.0E-9 ? UP : axis.normalize();
        Vec3 u = axis.cross(Math.abs(axis.y) > 0.9 ? new Vec3(1, 0, 0) : UP);
        if (u.lengthSqr() < 1.0E-8) u = axis.cross(new Vec3(0, 0, 1));
        u = u.normalize();
        return new Vec3[] { u, axis.cross(u).normalize() };
    }

    private Knot newKnot(Vec3 at, float gauge) {
        Knot k = new Knot();
        k.at = at;
        k.born = age;
        k.gauge = gauge;
        double ph = rnd.nextDouble() * Math.PI * 2;
        // The vertical part is biased upward (from -0.14 to +0.26 before scaling), so knots tend
        // to rise as they shred.
        k.drift = new Vec3(Math.cos(ph), (rnd.nextDouble() - 0.35) * 0.4, Math.sin(ph))
                .scale(0.6 + rnd.nextDouble() * 0.9);
        return k;
    }

    /** The tick echo clap i fires at. */
    private int clapTick(int i) {
        // The offset is at least i + 1 ticks, so claps stay ordered and never share the impact
        // tick even when scaled beats round down.
        return boomTick + Math.max(i + 1, beat(ECHO_BEATS[i]));
    }

    /** How far out an echo's leading band stands at {@code t}. */
    private double echoLead(Echo e, float t) {
        // The band starts at 0.7 reaches, outside the impact core, and grows linearly with the
        // echo's speed.
        return reach() * 0.7 + e.speed * (t - e.born);
    }

    /** Starts echo i: each later one is slower and weaker. */
    private void clap(int i) {
        Echo e = new Echo();
        e.born = age;
        // Each later echo loses 16% speed and 26% strength; the third (i = 2) runs at 68% speed
        // and 48% strength.
        e.speed = reach() * ECHO_SPEED * (1.0 - i * 0.16);
        e.phase = rnd.nextDouble() * Math.PI * 2;
        e.strength = 1f - i * 0.26f;
        echoes.add(e);

        Vec3 base = targetFloor();
        sound(base, SoundEvents.WIND_CHARGE_BURST.value(), 0.55f * e.strength, 1.15f + i * 0.25f);
        sound(base, SoundEvents.BREEZE_DEFLECT, 0.4f * e.strength, 1.3f + i * 0.2f);
        traumaNear(0.09f * e.strength, 30);
    }

    /** Samples the ground under each arc's lead and tail band for the current tick. */
    private void advanceEchoes() {
        // Ground is sampled once per tick here so drawing can read cached heights instead of
        // probing each frame.
        if (echoes.isEmpty()) return;

        Vec3 base = targetFloor();
        double spread = Math.PI * 2 / ECHO_ARCS;
        double gap = reach() * ECHO_WAVE;
        for (Echo e : echoes) {
            double lead = echoLead(e, age);
            // The tail never comes closer than 0.2 reaches to the centre, so early echoes do not
            // draw a tail across the impact point.
            double tail = Math.max(reach() * 0.2, lead - gap);
            for (int a = 0; a < ECHO_ARCS; a++) {
                double ang = e.phase + spread * (a + 0.5);
                double dx = Math.cos(ang), dz = Math.sin(ang);
                e.leadY[a] = surfaceUnder(base.x + dx * lead, base.z + dz * lead, base.y);
                e.tailY[a] = surfaceUnder(base.x + dx * tail, base.z + dz * tail, base.y);
            }
        }
    }

    @Override
    protected void onTick() {
        // Measured first so every step this tick scales with the same body size.
        reachNow = measureReach();

        if (age == 1) thrustSelf(0.0f);
        if (age == launchTick) launch();
        if (age >= launchTick && age <= climbEnd) climbAct();
        // Runs after climbAct on the same tick, so the last climb knot still uses the live apex
        // before it freezes.
        if (age == climbEnd) apex = apexPoint();
        if (age > climbEnd && age <= turnEnd) turnAct();
        // The roll ends by turnEnd and the dive starts after holdEnd; between them no path step
        // runs and only the apex spark shows.
        if (age == holdEnd) commit();
        if (age > holdEnd && age < boomTick) diveAct();
        if (age == boomTick) boomAct();
        if (age > boomTick) wakeAct();

        advanceClods();

        // Stale shocks and echoes are dropped before the echoes are sampled, so no ground probes
        // are spent on expired echoes.
        shocks.removeIf(s -> age - s.born > SHOCK_LIFE);
        echoes.removeIf(e -> age - e.born > ECHO_LIFE);
        advanceEchoes();

        // The ring expansion and the heat decay run every tick; boomAct resets both, so they only
        // matter after the impact.
        ringOut = Math.min(1f, ringOut + 0.085f);
        boomHeat *= 0.9f;
    }

    private void launch() {
        Vec3 pad = launchPad();
        sound(pad, SoundEvents.BREEZE_SHOOT, 1.0f, 0.6f);
        sound(pad, SoundEvents.WIND_CHARGE_BURST.value(), 1.0f, 0.7f);
        sound(pad, SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.9f, 0.55f);
        traumaNear(0.22f, 28);

        // Dust and motes kicked out around the pad.
        for (int i = 0; i < 22; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 outward = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 rim = pad.add(outward.scale(reach() * (0.5 + rnd.nextDouble() * 0.5))).add(0, 0.12, 0);
            puff(rim, outward.scale(0.24 + rnd.nextDouble() * 0.22).add(0, 0.05, 0),
                    20 + rnd.nextInt(10), (float) (reach() * 0.35), 0.06f, DUST, 0.32f);
            mote(rim.add(0, 0.2, 0),
                    outward.scale(0.35 + rnd.nextDouble() * 0.3).add(0, 0.1, 0),
                    12 + rnd.nextInt(8), (float) (reach() * 0.07), PALE, SKY, 0.0f, 0.95f);
        }
    }

    private void climbAct() {
        Vec3 p = climbHead(age);
        column.add(newKnot(p, (float) (reach() * COLUMN_W)));

        if (age % 6 == 0) {
            sound(p, SoundEvents.ELYTRA_FLYING, 0.55f, 0.7f + rnd.nextFloat() * 0.25f);
            sound(p, SoundEvents.BREEZE_WHIRL, 0.35f, 0.8f + rnd.nextFloat() * 0.3f);
        }

        // Swirling motes around and below the climbing head.
        for (int i = 0; i < 3; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            double r = reach() * VORTEX_R * (0.7 + rnd.nextDouble() * 0.6);
            mote(p.add(Math.cos(ang) * r, -rnd.nextDouble() * reach(), Math.sin(ang) * r),
                    new Vec3(-Math.sin(ang), 0.25, Math.cos(ang)).scale(0.22),
                    9 + rnd.nextInt(6), (float) (reach() * 0.06), WHITE, SKY, 0.0f, 0.94f);
        }
    }

    private void turnAct() {
        // f runs from just above 0 to 1 across the roll; the divisor is floored at 1 against a
        // zero-length roll.
        float f = (float) (age - climbEnd) / Math.max(1, turnEnd - climbEnd);
        Vec3 p = turnAt(f);
        // The column narrows by up to 35% through the roll.
        column.add(newKnot(p, (float) (reach() * COLUMN_W * (1.0 - f * 0.35))));

        if (age % 4 == 0) {
            Shock s = new Shock();
            s.at = p;
            // A ring aligned with the flight path.
            s.axis = turnAt(Math.min(1f, f + 0.08f)).subtract(turnAt(Math.max(0f, f - 0.08f)));
            if (s.axis.lengthSqr() < 1.0E-6) s.axis = UP;
            s.born = age;
            s.r0 = (float) (reach() * 0.5);
            shocks.add(s);
            sound(p, SoundEvents.PHANTOM_SWOOP, 0.5f, 0.7f + f * 0.5f);
        }

        if (age == turnEnd) sound(p, SoundEvents.BREEZE_INHALE, 0.7f, 0.95f);
    }

    private void commit() {
        // Lock the mark here; the dive no longer tracks the target.
        mark = targetCenter;
        pad = groundAt(targetCenter.x, targetCenter.z);
        Vec3 p = turnAt(1f);
        sound(p, SoundEvents.WARDEN_SONIC_CHARGE, 0.85f, 1.35f);
        sound(p, SoundEvents.ELYTRA_FLYING, 0.9f, 1.55f);
    }

    private void diveAct() {
        Vec3 p = diveHead(age);
        Vec3 axis = diveAxis();

        // Counted from holdEnd, so shocks spawn on the dive's first even offset regardless of tick
        // parity.
        if ((age - holdEnd) % SHOCK_EVERY == 0) {
            Shock s = new Shock();
            s.at = p;
            s.axis = axis;
            s.born = age;
            s.r0 = (float) (reach() * CONE_FLARE * 0.55);
            shocks.add(s);
        }

        if (age % 3 == 0) {
            sound(p, SoundEvents.ELYTRA_FLYING, 0.8f, 1.7f);
            sound(p, SoundEvents.BREEZE_WHIRL, 0.5f, 1.45f);
        }

        // Motes streaming back around the dive cone.
        Vec3[] b = basis(axis);
        for (int i = 0; i < 4; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            double r = reach() * CONE_FLARE * (0.5 + rnd.nextDouble() * 0.7);
            Vec3 off = b[0].scale(Math.cos(ang) * r).add(b[1].scale(Math.sin(ang) * r));
            mote(p.add(off).subtract(axis.scale(reach() * rnd.nextDouble() * CONE_BACK)),
                    off.normalize().scale(0.18).add(axis.scale(-0.25)),
                    7 + rnd.nextInt(5), (float) (reach() * 0.07), WHITE, PALE, 0.0f, 0.92f);
        }
    }

    private void boomAct() {
        struck = true;
        boomHeat = 1f;
        ringOut = 0f;

        // The strike and knockdown land on the same tick struck is set, so the boom visuals and
        // the hit always coincide.
        strikeTarget(1.7f, React.KNOCKDOWN);
        faceplantTarget(3.0f);

        Vec3 base = targetFloor();

        sound(targetCenter, SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 0.8f);
        sound(base, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.65f);
        sound(base, SoundEvents.BREEZE_DEFLECT, 1.0f, 0.55f);
        sound(base, SoundEvents.ANVIL_LAND, 0.55f, 0.55f);
        traumaNear(0.85f, 42);

        // Dust ring at the impact floor and motes bursting sideways around the target.
        Vec3 axis = diveAxis();
        Vec3[] b = basis(axis);
        for (int i = 0; i < 26; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            puff(base.add(out.scale(reach() * 0.6)).add(0, 0.15, 0),
                    out.scale(0.32 + rnd.nextDouble() * 0.38).add(0, 0.07, 0),
                    28 + rnd.nextInt(14), (float) (reach() * 0.5), 0.09f, DUST, 0.42f);
            Vec3 side = b[0].scale(Math.cos(ang)).add(b[1].scale(Math.sin(ang)));
            mote(targetCenter.add(side.scale(reach() * 0.4)),
                    side.scale(0.5 + rnd.nextDouble() * 0.5).add(0, 0.12, 0),
                    14 + rnd.nextInt(10), (float) (reach() * 0.09), WHITE, AZURE, 0.02f, 0.95f);
        }

        // Fling clods from the impact.
        for (int i = 0; i < CLODS; i++) clods.add(newClod(base));
    }

    private void wakeAct() {
        for (int i = 0; i < ECHO_BEATS.length; i++) if (age == clapTick(i)) clap(i);

        // The ambience and dust stop at wakeEnd, but clap scheduling above keeps running past it.
        if (age % 9 == 0 && age < wakeEnd) {
            sound(targetFloor(), SoundEvents.BREEZE_IDLE_GROUND, 0.4f, 0.7f + rnd.nextFloat() * 0.4f);
        }

        // Lingering dust drifting over the ground around the impact.
        if (age % 4 == 0 && age < wakeEnd) {
            Vec3 base = targetFloor();
            double ang = rnd.nextDouble() * Math.PI * 2;
            double r = reach() * (1.0 + rnd.nextDouble() * 3.0);
            double x = base.x + Math.cos(ang) * r, z = base.z + Math.sin(ang) * r;
            // The puff sits 0.2 blocks above the ground found under it, with the impact height as
            // the probe's reference.
            double y = surfaceUnder(x, z, base.y) + 0.2;
            puff(new Vec3(x, y, z), new Vec3(Math.cos(ang), 0.03, Math.sin(ang)).scale(0.06),
                    26 + rnd.nextInt(14), (float) (reach() * 0.4), 0.05f, DUST, 0.22f);
        }
    }

    private Clod newClod(Vec3 base) {
        Clod c = new Clod();
        double ang = rnd.nextDouble() * Math.PI * 2;
        double out = 0.35 + rnd.nextDouble() * 0.55;
        c.pos = base.add(Math.cos(ang) * reach() * 0.4, 0.25, Math.sin(ang) * reach() * 0.4);
        c.prev = c.pos;
        c.vel = new Vec3(Math.cos(ang) * out, 0.45 + rnd.nextDouble() * 0.55, Math.sin(ang) * out)
                .scale(0.5 + reach() * 0.22);
        float s = (float) (reach() * (0.06 + rnd.nextDouble() * 0.09));
        c.hx = s;
        // Half-extents vary per axis so clods read as irregular lumps; hy is also the landing
        // offset.
        c.hy = s * (0.55f + rnd.nextFloat() * 0.5f);
        c.hz = s * (0.7f + rnd.nextFloat() * 0.6f);
        c.yaw = rnd.nextDouble() * Math.PI * 2;
        c.spin = (rnd.nextDouble() - 0.5) * 0.35;
        c.seed = rnd.nextLong();
        c.life = 60 + rnd.nextInt(40);
        c.shade = FxGeometry.lerpColor(DUST_DARK, DUST, rnd.nextFloat());
        return c;
    }

    private void advanceClods() {
        Iterator<Clod> it = clods.iterator();
        while (it.hasNext()) {
            Clod c = it.next();
            // prev is saved every tick, resting or not, so the render interpolation between ticks
            // stays valid.
            c.prev = c.pos;
            if (!c.resting) {
                c.vel = c.vel.add(0, -CLOD_FALL, 0).scale(CLOD_DRAG);
                c.yaw += c.spin;
                Vec3 next = c.pos.add(c.vel);
                if (c.vel.y < 0) {
                    // Land by the RENDERED bottom face. Only probed here, after a fall has started.
                    if (Double.isNaN(c.floor)) {
                        // Probed from the next position; if no ground is found below it the floor
                        // becomes negative infinity and the clod falls until its life ends.
                        double g = surfaceUnder(next.x, next.z, next.y);
                        c.floor = g < next.y ? g : Double.NEGATIVE_INFINITY;
                    }
                    // The centre rests hy above the floor, so the drawn bottom face touches the
                    // ground.
                    double rest = c.floor + c.hy;
                    if (next.y <= rest) {
                        next = new Vec3(next.x, rest, next.z);
                        // Only a fall faster than 0.16 per tick bounces; slower landings settle,
                        // so clods cannot bounce forever.
                        if (c.vel.y < -0.16) {
                            c.vel = new Vec3(c.vel.x * 0.42, -c.vel.y * 0.22, c.vel.z * 0.42);
                            c.spin *= 0.5;
                            c.floor = Double.NaN; // bounced clear of the ground: probe again on the fall
                        } else {
                            c.resting = true;
                            c.vel = Vec3.ZERO;
                            c.spin = 0;
                        }
                    }
                }
                c.pos = next;
            }
            // Every clod is removed at its life, resting or not, so the list never grows past the
            // clods of one impact.
            if (++c.age >= c.life) it.remove();
        }
    }

    @Override
    protected void renderCore(VertexConsumer quads, Vec3 cam, Vector3f left, Vector3f up, float age) {
        drawColumn(quads, cam, left, up, age);
        drawShocks(quads, cam, age);
        // The dive is still drawn on the impact tick so the cone meets the ground before the boom
        // takes over.
        if (age > holdEnd && age < boomTick + 1) drawDive(quads, cam, left, up, age);
        if (age <= holdEnd + 1) drawApexPoint(quads, cam, left, up, age);
        if (struck) drawBoom(quads, cam, left, up, age);
        drawEchoes(quads, cam, age, false);
    }

    private void drawColumn(VertexConsumer quads, Vec3 cam, Vector3f left, Vector3f up, float age) {
        if (column.size() < 2) return;

        // Knot positions after drift; the oldest knot sets how faded the column is.
        Vec3[] now = new Vec3[column.size()];
        int n = 0;
        float ghost = 1;
        for (Knot k : column) {
            float born = Math.max(0, age - k.born);
            now[n++] = k.at.add(k.drift.scale(born * SHRED_RATE));
            // The fade runs over the time after the climb; the oldest knot sets the whole column's
            // opacity.
            ghost = Math.min(ghost, Math.max(0, 1f - born / Math.max(1, duration - climbEnd)));
        }

        // Core contrail ribbon, brightest at the newest knot.
        float head = Math.max(0, 1f - Math.max(0, age - column.get(column.size() - 1).born) * 0.06f);
        // The ribbon runs from 1.5 times the first knot's width to the last knot's narrower width.
        FxGeometry.ribbon(quads, cam, left, up, now, column.get(0).gauge * 1.5f,
                column.get(column.size() - 1).gauge, SKY, WHITE, 0.30f * ghost * fade, 0.75f * head * fade);

        // The vortex: two counter-wound arms around the column.
        for (int arm = 0; arm < VORTEX_ARMS; arm++) {
            Vec3[] spiral = new Vec3[column.size()];
            int m = 0;
            for (Knot k : column) {
                float born = Math.max(0, age - k.born);
                double f = m / (double) Math.max(1, column.size() - 1);
                // The arms start half a turn apart and wind in opposite directions; the age term
                // spins both over time.
                double th = arm * Math.PI + f * VORTEX_TURNS * Math.PI * 2 * (arm == 0 ? 1 : -1)
                        + age * 0.06;
                // It widens as the knot ages.
                double r = reach() * VORTEX_R * (1 + born * 0.03);
                spiral[m++] = k.at.add(Math.cos(th) * r, 0, Math.sin(th) * r)
                        .add(k.drift.scale(born * SHRED_RATE * 0.7));
            }
            FxGeometry.ribbon(quads, cam, left, up, spiral, (float) (reach() * 0.09),
                    (float) (reach() * 0.05), WHITE, AZURE, 0.55f * ghost * fade, 0.20f * ghost * fade);
        }

        // Expanding rings at the launch pad.
        if (age >= launchTick && age < climbEnd + 10) {
            Vec3 pad = launchPad();
            // f falls from 1 to 0 over the climb plus 10 ticks as the rings widen from about 0.8
            // to 6.8 reaches.
            float f = Math.max(0, 1f - (age - launchTick) / (float) (climbEnd + 10 - launchTick));
            FxGeometry.ring(quads, cam, pad.x, pad.y + 0.06, pad.z, (float) (reach() * (0.8 + (1 - f) * 6.0)),
                    (float) (reach() * 0.22), SKY, 0.5f * f * fade, 40);
            FxGeometry.ring(quads, cam, pad.x, pad.y + 0.06, pad.z, (float) (reach() * (0.5 + (1 - f) * 4.0)),
                    (float) (reach() * 0.1), WHITE, 0.45f * f * fade, 32);
        }
    }

    private void drawShocks(VertexConsumer quads, Vec3 cam, float age) {
        for (Shock s : shocks) {
            float a = (age - s.born) / (float) SHOCK_LIFE;
            // Skips shocks born on a later partial tick and those at the end of their life.
            if (a <= 0 || a >= 1) continue;
            float r = s.r0 * (1f + a * 4.5f);
            // The squared fade drops quickly: halfway through, a shock is at 25%.
            float fade = (1 - a) * (1 - a);
            FxGeometry.ringDir(quads, cam, s.at.x, s.at.y, s.at.z, s.axis, r,
                    Math.max(0.05f, s.r0 * 0.18f), PALE, 0.55f * fade * this.fade, 26);
            FxGeometry.disc(quads, cam, s.at, s.axis, r * 0.9f, 20, WHITE, SKY, 0.0f, 0.18f * fade * this.fade);
        }
    }

    private void drawApexPoint(VertexConsumer quads, Vec3 cam, Vector3f left, Vector3f up, float age) {
        if (age < climbEnd) return;
        // Follows the roll while it runs and then parks at its end until the dive begins.
        Vec3 p = age <= turnEnd
                ? turnAt((age - climbEnd) / Math.max(1, turnEnd - climbEnd)) : turnAt(1f);
        float throb = 0.75f + 0.25f * (float) Math.sin(age * 0.55);
        FxGeometry.spark(quads, cam, left, up, p.x, p.y, p.z, (float) (reach() * 0.5 * throb),
                WHITE, SKY, 0.9f * fade);
        MoveFxDraw.camRing(quads, cam, left, up, p, (float) (reach() * (0.9 + 0.2 * Math.sin(age * 0.3))),
                (float) (reach() * 0.06), PALE, 0.45f * fade, 28);
    }

    private void drawDive(VertexConsumer quads, Vec3 cam, Vector3f left, Vector3f up, float age) {
        Vec3 p = diveHead(age);
        Vec3 axis = diveAxis();
        Vec3 back = axis.scale(-1);

        // The shock cone: stacked sections flaring back from the head.
        double len = reach() * CONE_BACK;
        for (int i = 0; i < CONE_STACKS; i++) {
            double d0 = len * i / CONE_STACKS, d1 = len * (i + 1) / CONE_STACKS;
            Vec3 q0 = p.add(back.scale(d0)), q1 = p.add(back.scale(d1));
            // Radius grows linearly from 12% at the head to the full flare at the back.
            float r0 = (float) (reach() * CONE_FLARE * (0.12 + 0.88 * (d0 / len)));
            float r1 = (float) (reach() * CONE_FLARE * (0.12 + 0.88 * (d1 / len)));
            FxGeometry.cylinder(quads, cam, q0, q1, r0, r1, CONE_SIDES, WHITE, SKY,
                    (0.42f - i * 0.08f) * fade, (0.34f - i * 0.07f) * fade);
        }

        // A faint line from the end of the turn to the head.
        Vec3 seen = turnAt(1f);
        FxGeometry.segment(quads, cam, left, up, seen, p, (float) (reach() * 0.1), PALE, 0.30f * fade);

        // Speed streak behind the head, the hot core, and a ring at the nose.
        FxGeometry.segment(quads, cam, left, up, p.add(back.scale(len * 1.4)), p,
                (float) (reach() * 0.20), WHITE, 0.75f * fade);
        FxGeometry.spark(quads, cam, left, up, p.x, p.y, p.z, (float) (reach() * 0.55),
                WHITE, AZURE, 0.95f * fade);
        FxGeometry.ringDir(quads, cam, p.x, p.y, p.z, axis, (float) (reach() * CONE_FLARE * 0.35),
                (float) (reach() * 0.07), PALE, 0.6f * fade, 20);
    }

    private void drawBoom(VertexConsumer quads, Vec3 cam, Vector3f left, Vector3f up, float age) {
        Vec3 base = targetFloor();
        float t = ringOut;

        // Ground rings, then a bell of stacked rings rising over the impact.
        if (t < 1f) {
            // Squared fade over ringOut, which reaches 1 about 12 ticks after impact.
            float f = (1f - t) * (1f - t);
            FxGeometry.ring(quads, cam, base.x, base.y + 0.07, base.z, (float) (reach() * (1.0 + t * 16.0)),
                    (float) (reach() * 0.45), PALE, 0.65f * f * fade, 48);
            FxGeometry.ring(quads, cam, base.x, base.y + 0.07, base.z, (float) (reach() * (0.6 + t * 11.0)),
                    (float) (reach() * 0.2), SKY, 0.55f * f * fade, 40);
            for (int i = 0; i < BELL_RINGS; i++) {
                float h = i / 6f;
                double ry = reach() * (0.3 + h * 3.6) * (0.4 + t * 1.4);
                float r = (float) (reach() * (1.0 + t * 6.0) * (1 - h * 0.55));
                FxGeometry.ring(quads, cam, base.x, base.y + ry, base.z, r, (float) (reach() * 0.12),
                        i % 2 == 0 ? WHITE : AZURE, 0.32f * f * (1 - h * 0.7f) * fade, 30);
            }
        }

        // Flash at the target while the impact heat lasts.
        if (boomHeat > 0.03f) {
            MoveFxDraw.camRing(quads, cam, left, up, targetCenter,
                    (float) (reach() * (0.8 + (1 - boomHeat) * 5.5)), (float) (reach() * 0.16),
                    WHITE, 0.6f * boomHeat * fade, 36);
            FxGeometry.starBurst(quads, cam, left, up, targetCenter.x, targetCenter.y, targetCenter.z,
                    (float) (reach() * 1.5 * boomHeat), (float) (reach() * 0.22), 4, PALE, WHITE,
                    0.55f * boomHeat * fade, age * 0.05f);
        }
    }

    /**
     * Echo bands travelling out from the impact over the ground. The dark pass draws a wide dust
     * band at the lead; the light pass draws the bright lead arc and a thinner tail arc behind it.
     */
    private void drawEchoes(VertexConsumer quads, Vec3 cam, float age, boolean dark) {
        if (echoes.isEmpty()) return;
        Vec3 base = targetFloor();
        double spread = Math.PI * 2 / ECHO_ARCS;
        double gap = reach() * ECHO_WAVE;

        for (Echo e : echoes) {
            // f is the echo's life fraction; only 0 < f < 1 is drawn, matching the removal at
            // ECHO_LIFE.
            float f = (age - e.born) / (float) ECHO_LIFE;
            if (f <= 0 || f >= 1) continue;
            float fade = (1 - f) * (1 - f) * e.strength * this.fade;
            if (fade <= 0.02f) continue;

            double lead = echoLead(e, age);
            double tail = Math.max(reach() * 0.2, lead - gap);
            // Half the arc width; the arcs widen as the echo ages.
            double half = spread * (0.46 + 0.24 * f) * 0.5;

            for (int a = 0; a < ECHO_ARCS; a++) {
                double ang = e.phase + spread * (a + 0.5);

                if (dark) {
                    // Dust band under the lead arc.
                    FxGeometry.ringArc(quads, cam, base.x, e.leadY[a] + 0.10, base.z,
                            (float) lead, (float) (reach() * 0.55), ang - half, ang + half,
                            DUST, 0.32f * fade, 6);
                } else {
                    // The bright leading arc.
                    FxGeometry.ringArc(quads, cam, base.x, e.leadY[a] + 0.07, base.z,
                            (float) lead, (float) (reach() * 0.26), ang - half, ang + half,
                            PALE, 0.60f * fade, 6);

                    // A narrower, dimmer arc trailing behind it.
                    FxGeometry.ringArc(quads, cam, base.x, e.tailY[a] + 0.07, base.z,
                            (float) tail, (float) (reach() * 0.13), ang - half * 0.76, ang + half * 0.76,
                            SKY, 0.36f * fade, 5);
                }
            }
        }
    }

    /** Clods and the echoes' dust bands in the dark pass. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float age) {
        // Clods and dust bands are not drawn while the effect is dying.
        if (dying) return;
        for (Clod c : clods) {
            float life = 1f - (float) c.age / c.life;
            if (life <= 0) continue;
            // The partial tick age - this.age blends last and current positions; clamped so frame
            // time cannot extrapolate.
            Vec3 p = c.prev.lerp(c.pos, Math.max(0, Math.min(1, age - this.age)));
            FxGeometry.boulder(fog, cam, p, c.hx, c.hy, c.hz, 0.32f, c.seed, c.yaw,
                    c.shade, DUST_DARK, Math.min(1f, life * 2.2f) * 0.85f * fade);
        }
        drawEchoes(fog, cam, age, true);
    }
}
