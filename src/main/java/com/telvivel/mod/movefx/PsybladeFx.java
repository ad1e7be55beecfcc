package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Psyblade: a blade of violet glass laminae assembles beside the caster, a current
 * climbs its edge while it charges, then it thrusts into the target and leaves a
 * cut that follows the body. A few ticks later the blade discharges in arcs and a
 * ring at the cut, and the laminae drift apart and fade.
 */
final class PsybladeFx extends AbstractMoveFx {
    private static final int VIOLET = 0xFF9A5CFF;
    private static final int VIOLET_DEEP = 0xFF4A1E9E;
    private static final int PLANE_CORE = 0xFF190A33;
    private static final int PLANE_SHADOW = 0xFF1A0E2E;
    private static final int CURRENT = 0xFFFFF7A8;
    private static final int CURRENT_WHITE = 0xFFFFFFF0;
    private static final int HILT = 0xFF6FA98C;
    private static final int HILT_DARK = 0xFF2C4A3C;

    private static final int NOMINAL_TICKS = 50;
    private static final int FORM_FIRST = 1;
    private static final int FORM_END = 14;
    private static final int SNAP_TICKS = 4;
    private static final int CHARGE_START = 14;
    private static final int CHARGE_END = 20;
    private static final int CUT_START = 20;
    private static final int CUT_AT = 24;
    private static final int DISCHARGE_AT = 27;
    private static final int CUT_END = 32;
    private static final int UNSTACK_END = 48;
    private static final int PLANES = 9;
    private static final float GAP_OPEN = 0.54f;
    private static final double BLADE_SPAN = 2.05;
    private static final float TIP_TAPER = 0.32f;
    private static final float PLANE_THICK = 0.055f;
    private static final float PLANE_WIDE = 0.24f;
    private static final double HOLD_ROLL = 2.35;
    private static final float THRUST_MAX = 0.985f;
    private static final int SLITS = 9;
    private static final double SLIT_STEP = 0.22;
    private static final double SLIT_HALF_ALONG = 0.10;
    private static final double SLIT_HALF_EDGE = 0.06;
    private static final int FAN_TICKS = 4;
    private static final int CHIPS = 4;
    private static final int CHIP_LIFE = 18;
    private static final int CURRENT_JOINTS = 7;
    private static final int DISCHARGE_ARCS = 7;
    private static final int DISCHARGE_TICKS = 9;
    private static final int HILT_SIDES = 8;
    private static final float POLE = 1.5708f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    private final Lamina[] laminae = new Lamina[PLANES];
    private final int formEnd;
    private final int chargeStart;
    private final int chargeEnd;
    private final int cutStart;
    private final int cutAt;
    private final int dischargeAt;
    private final int cutEnd;
    private final int unstackEnd;
    private Vec3 cutEntryOff = Vec3.ZERO;
    private Vec3 cutExitOff = Vec3.ZERO;
    private Vec3 cutAxis = new Vec3(1, 0, 0);
    private Vec3 cutFace = new Vec3(1, 0, 0);
    private Vec3 cutFlat = new Vec3(0, 1, 0);
    private double cutHalf = 1;
    private Vec3 cutWorldEntry = Vec3.ZERO;
    private Vec3 cutWorldExit = Vec3.ZERO;
    private final Vec3[] chipVel = new Vec3[CHIPS];
    private final Vec3[] chipTurn = new Vec3[CHIPS];
    private final double[] chipSpin = new double[CHIPS];
    private Vec3 chipFrom = Vec3.ZERO;
    private int chipAt;

    private float charge;
    private float cutGlow;
    private float discharge;
    private boolean struck;
    private boolean discharged;
    private boolean locked;
    private boolean stroked;

    private static final class Lamina {
        int seatAt;
        Vec3 approach = new Vec3(0, 1, 0);
        double spin;
        boolean seated;
    }

    PsybladeFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
               float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.formEnd = beat(FORM_END);
        // Each phase boundary is pushed to at least the one before it, plus a minimum gap, so
        // short durations cannot collapse or reorder the phases. Rounding alone could put two
        // beats on the same tick.
        this.chargeStart = Math.max(formEnd, beat(CHARGE_START));
        this.chargeEnd = Math.max(chargeStart + 2, beat(CHARGE_END));
        this.cutStart = Math.max(chargeEnd, beat(CUT_START));
        this.cutAt = Math.max(cutStart + 2, beat(CUT_AT));
        this.dischargeAt = Math.max(cutAt + 2, beat(DISCHARGE_AT));
        this.cutEnd = Math.max(dischargeAt + 2, beat(CUT_END));
        // The drift-apart phase ends before the last tick when there is room, but is always at
        // least 4 ticks after cutEnd. With a short duration this floor can reach past duration -
        // 1.
        this.unstackEnd = Math.max(cutEnd + 4, Math.min(duration - 1, beat(UNSTACK_END)));
        int first = beat(FORM_FIRST);
        for (int i = 0; i < PLANES; i++) {
            Lamina l = new Lamina();
            // Seat ticks are spread evenly from the first beat towards formEnd, hilt plane first.
            // With first = 1, formEnd = 14 and 9 planes, plane 4 seats at 1 + round(13*4/9) = 7.
            // The last plane seats before formEnd, not on it.
            l.seatAt = first + Math.round((formEnd - first) * (i / (float) PLANES));
            Vec3 v = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() * 0.9 - 0.25, rnd.nextDouble() - 0.5);
            // A near-zero random vector cannot be normalized, so it falls back to straight up. The
            // y range of -0.25..0.65 biases approaches upward.
            l.approach = v.lengthSqr() < 1.0E-6 ? UP : v.normalize();
            l.spin = (rnd.nextDouble() - 0.5) * 5.0;
            laminae[i] = l;
        }
    }

    private int beat(int nominal) {
        // Scales a tick count given against the 50-tick nominal timeline to this effect's
        // duration, never below 1. At 25 ticks, CUT_AT 24 maps to round(24*25/50) = 12; at 10
        // ticks, FORM_FIRST 1 maps to round(0.2) = 0 and is lifted to 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : (f > 1 ? 1 : f);
    }

    private static float ease(float k) {
        // Smoothstep: 0 at 0, 1 at 1, with zero slope at both ends. It expects k already clamped
        // to 0..1.
        return k * k * (3.0f - 2.0f * k);
    }

    /** Rodrigues rotation of {@code v} about the unit {@code axis} by {@code angle} radians. */
    private static Vec3 turn(Vec3 v, Vec3 axis, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        // The axis must be unit length, or the result is scaled and skewed.
        return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1 - c)));
    }

    /**
     * Loose box around the caster. If the live entity is gone, a box around the
     * source position is used instead.
     */
    private AABB body() {
        if (user == null || user.isRemoved()) {
            // The fallback box reaches 1.1 below the source and 0.5 above it, treating the source
            // as roughly head height.
            return new AABB(source.subtract(0.6, 1.1, 0.6), source.add(0.6, 0.5, 0.6));
        }
        return drawnBox(user);
    }

    private double bulk() {
        // The floor of 0.85 keeps blade, planes and hilt visible for very small or collapsed
        // boxes.
        return Math.max(0.85, body().getSize());
    }

    private double floorY() {
        return Math.min(body().minY, targetBox.minY);
    }

    /** The hilt position: just ahead of the body centre and kept above the floor. */
    private Vec3 grip() {
        AABB box = body();
        Vec3 fallback = box.getCenter().add(dir.scale(box.getXsize() * 0.42)).add(0, box.getYsize() * 0.10, 0);
        Vec3 at = orbAnchor(fallback);
        // Keeps the grip at least 0.55 above the lower of the caster and target floors, so the
        // blade does not sink into the ground.
        return new Vec3(at.x, Math.max(floorY() + 0.55, at.y), at.z);
    }

    private double bladeLength() {
        return bulk() * BLADE_SPAN;
    }

    /** Rest direction before the thrust: rotated around the aim and blended with it. */
    private Vec3 holdDir() {
        return aroundAim(HOLD_ROLL).scale(0.78).add(dir.scale(0.62)).normalize();
    }

    /** 0 while held, rising with an ease towards {@link #THRUST_MAX} as the thrust lands. */
    private float thrust(float t) {
        // Divides by at least 1, so cutAt equal to cutStart cannot divide by zero. THRUST_MAX
        // below 1 keeps a sliver of the hold direction in the blend.
        return THRUST_MAX * ease(clamp01((t - cutStart) / Math.max(1, cutAt - cutStart)));
    }

    private Vec3 bladeDir(float t) {
        float k = thrust(t);
        if (k <= 0) return holdDir();
        Vec3 a = holdDir().scale(1 - k).add(dir.scale(k));
        // If the blend cancels out, such as a hold direction opposite the aim near k = 0.5, the
        // aim itself is used.
        return a.lengthSqr() < 1.0E-6 ? dir : a.normalize();
    }

    /** The blade's face normal, perpendicular to both the blade and the aim. */
    private Vec3 bladeFace(float t) {
        Vec3 a = bladeDir(t);
        Vec3 f = a.cross(dir);
        // When the blade lies along the aim, which is certain once the thrust is complete, the
        // cross with the aim vanishes, so the world up vector is used next. The x axis is the
        // final fallback.
        if (f.lengthSqr() < 1.0E-9) f = a.cross(UP);
        return f.lengthSqr() < 1.0E-9 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private Vec3 bladeEdge(float t) {
        Vec3 e = bladeFace(t).cross(bladeDir(t));
        return e.lengthSqr() < 1.0E-6 ? UP : e.normalize();
    }

    /** A point along the blade's long axis — hilt at {@code k = 0}, kept just above the floor. */
    private Vec3 alongBlade(float t, double k) {
        Vec3 p = grip().add(bladeDir(t).scale(bladeLength() * k));
        // Only the height is clamped, so a blade pointed downward bends flat along the floor 0.1
        // above it instead of passing through it.
        return new Vec3(p.x, Math.max(p.y, floorY() + 0.1), p.z);
    }

    private float laminaAlpha(Lamina l, float t) {
        if (t < l.seatAt) return 0;
        float in = clamp01((t - l.seatAt) / beat(SNAP_TICKS));
        // Planes fade in over SNAP_TICKS beats from their seat tick and all fade out together from
        // cutEnd to unstackEnd.
        float out = 1f - clamp01((t - cutEnd) / Math.max(1, unstackEnd - cutEnd));
        return in * out;
    }

    /** 0 seated on the blade, 1 out in the room — shards coming home, then drifting away after the cut. */
    private float laminaFlight(Lamina l, float t) {
        // Before the seat tick the inner clamp gives 0, so flight is 1 and an unseated plane sits
        // fully out in the room. laminaAlpha hides it until then.
        if (t >= cutEnd) return clamp01((t - cutEnd) / Math.max(1, unstackEnd - cutEnd));
        return 1f - ease(clamp01((t - l.seatAt) / beat(SNAP_TICKS)));
    }

    private float climb(float t) {
        return clamp01((t - chargeStart) / Math.max(1, chargeEnd - chargeStart));
    }

    /** Gap left around plane {@code i}; the charge closes it from the hilt towards the tip. */
    private float gapAt(int index, float t) {
        float reached = climb(t) * PLANES;
        // The charge front sweeps the planes in index order. At climb 0.5 the front is at 4.5:
        // plane 3 has gap 0, plane 4 has 0.5 and plane 6 has 1.
        return clamp01(1f - (reached - index));
    }

    @Override
    protected void onTick() {
        // Both glows decay every tick in every phase. The strike and discharge reset them to 1.
        cutGlow *= 0.92f;
        discharge *= 0.86f;
        if (age == 1) {
            sound(grip(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.85f, 1.45f);
            sound(grip(), SoundEvents.GLASS_PLACE, 0.5f, 1.7f);
        }
        // Each phase branch returns early, so only one of forming, charging or the later stroke
        // logic runs per tick.
        if (age <= formEnd) {
            gatherSelf(0.75f);
            for (int i = 0; i < PLANES; i++) {
                Lamina l = laminae[i];
                // The seated flag makes each plane's sounds and burst play once, even though this
                // check runs every tick until formEnd.
                if (l.seated || age < l.seatAt) continue;
                l.seated = true;
                // Pitch rises with the plane index, so the assembly plays as an ascending run.
                sound(grip(), SoundEvents.GLASS_PLACE, 0.38f, 1.15f + i * 0.08f);
                sound(grip(), SoundEvents.COPPER_PLACE, 0.3f, 1.35f + i * 0.06f);
                if (!hasHands()) sealBurst(i);
            }
            return;
        }
        if (age <= chargeEnd) {
            braceSelf(0.55f);
            // The charge value shown here comes from climb on the integer age. Render code uses
            // its own fractional t.
            charge = climb(age);
            if (age == chargeStart + 1) {
                sound(grip(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.65f, 0.8f);
                sound(grip(), SoundEvents.COPPER_BULB_TURN_ON, 0.55f, 1.25f);
            }
            // A ticking note every other tick, rising in pitch as the charge fills.
            if (age % 2 == 0) {
                sound(alongBlade(age, charge), SoundEvents.NOTE_BLOCK_BIT.value(), 0.24f, 1.25f + charge * 0.6f);
            }
            if (!hasHands()) {
                Vec3 at = alongBlade(age, Math.min(1.0, charge + 0.05));
                for (int i = 0; i < 3; i++) {
                    mote(at.add(jitter(PLANE_WIDE * bulk() * 0.8)),
                            bladeDir(age).scale(0.06).add(jitter(0.04)),
                            8 + rnd.nextInt(5), 0.05f * scale, CURRENT, CURRENT_WHITE, -0.003f, 0.93f);
                }
            }
            // The locked flag plays the lock-in sounds only once, on the last charge tick.
            if (!locked && age >= chargeEnd) {
                locked = true;
                sound(grip(), SoundEvents.NETHERITE_BLOCK_PLACE, 0.75f, 1.6f);
                sound(grip(), SoundEvents.GLASS_PLACE, 0.6f, 0.62f);
            }
            return;
        }
        // From here on the charge is held full, which keeps the rail fully lit in drawCurrent.
        charge = 1f;
        if (!stroked) {
            stroked = true;
            thrustSelf(0f);
            sound(grip(), SoundEvents.BREEZE_SHOOT, 0.85f, 1.15f);
            sound(grip(), SoundEvents.SHULKER_SHOOT, 0.7f, 1.35f);
        }
        if (age < cutAt && !hasHands()) {
            // Sparks trailing from the tip during the thrust.
            Vec3 tip = alongBlade(age, 1.0);
            for (int i = 0; i < 2; i++) {
                mote(tip.add(jitter(0.12)), jitter(0.06),
                        8 + rnd.nextInt(5), 0.055f * scale, CURRENT_WHITE, VIOLET, 0.005f, 0.93f);
            }
        }
        // The cut is written once at cutAt. The discharge waits for it through the struck flag, so
        // a discharge can never come before a strike.
        if (age >= cutAt && !struck) writeCut();
        if (struck && age >= dischargeAt && !discharged) letGo();
        if (age >= cutEnd) {
            if (age == cutEnd) sound(grip(), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.6f, 0.92f);
            // While the laminae drift apart, an occasional chime and mote from a random plane.
            if (age % 3 == 0) {
                sound(grip(), SoundEvents.GLASS_HIT, 0.24f, 1.2f + rnd.nextFloat() * 0.5f);
                if (!hasHands()) {
                    int i = rnd.nextInt(PLANES);
                    mote(alongBlade(age, (i + 0.5) / PLANES).add(jitter(0.18)),
                            laminae[i].approach.scale(0.05).add(jitter(0.03)),
                            12 + rnd.nextInt(6), 0.045f * scale, VIOLET, VIOLET_DEEP, 0.004f, 0.95f);
                }
            }
        }
        // While the target is tracked, this records the world position of the cut each tick.
        // onMissed uses these positions to pin the cut where it was last seen.
        if (struck && !missed) {
            cutWorldEntry = targetCenter.add(cutEntryOff);
            cutWorldExit = targetCenter.add(cutExitOff);
        }
    }

    private void sealBurst(int plane) {
        // Plane i sits at the middle of its slot, at k = (i + 0.5) / PLANES.
        Vec3 seat = alongBlade(age, (plane + 0.5) / PLANES);
        for (int i = 0; i < 4; i++) {
            mote(seat.add(jitter(PLANE_WIDE * bulk() * 0.9)),
                    laminae[plane].approach.scale(-0.05).add(jitter(0.03)),
                    9 + rnd.nextInt(5), 0.05f * scale, VIOLET, VIOLET_DEEP, -0.002f, 0.94f);
        }
    }

    /** Lands the strike and records the cut relative to the target so it follows the body. */
    private void writeCut() {
        struck = true;
        cutGlow = 1f;
        cutAxis = bladeEdge(age);
        // The axes are fixed at the strike, so the cut stays oriented as struck even while the
        // blade and aim keep moving.
        cutFace = dir;
        Vec3 flat = cutAxis.cross(cutFace);
        cutFlat = flat.lengthSqr() < 1.0E-6 ? UP : flat.normalize();
        cutHalf = Math.max(0.6, targetBox.getSize() * 0.55);
        double through = Math.max(0.5, targetBox.getSize() * 0.80);
        // The offsets are stored relative to the target centre so the cut follows the moving body.
        // The exit lies `through` further along the aim, at least 0.5.
        cutEntryOff = impactPoint.subtract(targetCenter);
        cutExitOff = impactPoint.add(dir.scale(through)).subtract(targetCenter);

        strikeTarget(1.5f, React.CONVULSE);
        traumaNear(0.8f, 34);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 1.25f);
        sound(impactPoint, SoundEvents.GLASS_BREAK, 0.75f, 1.45f);
        sound(impactPoint, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.7f, 1.1f);

        throwChips();
        // Sparks spraying out along the line of the cut.
        for (int s = -4; s <= 4; s++) {
            Vec3 seat = impactPoint.add(cutAxis.scale(s * cutHalf * SLIT_STEP));
            for (int i = 0; i < 3; i++) {
                mote(seat.add(jitter(cutHalf * 0.08)),
                        cutAxis.scale(s * 0.035).add(dir.scale(0.05 + rnd.nextDouble() * 0.06))
                                .add(0, 0.05, 0).add(jitter(0.04)),
                        14 + rnd.nextInt(10), 0.06f * scale, (s % 2 == 0) ? CURRENT_WHITE : VIOLET, VIOLET_DEEP, 0.010f, 0.95f);
            }
        }
    }

    private void throwChips() {
        // The chip age counts from this tick. drawChips shows them for CHIP_LIFE ticks after it.
        chipAt = age;
        chipFrom = impactPoint;
        for (int i = 0; i < CHIPS; i++) {
            // Mostly along the cut, a little across it and back, kicked up a touch.
            chipVel[i] = cutAxis.scale(((i % 2 == 0) ? 1 : -1) * (0.10 + rnd.nextDouble() * 0.10))
                    .add(cutFlat.scale((rnd.nextDouble() - 0.5) * 0.18))
                    .add(dir.scale(-0.04 - rnd.nextDouble() * 0.05))
                    .add(0, 0.09 + rnd.nextDouble() * 0.07, 0);
            Vec3 axis = cutFlat.scale(rnd.nextDouble() - 0.5).add(cutAxis.scale(rnd.nextDouble() - 0.5))
                    .add(dir.scale(rnd.nextDouble() - 0.5));
            chipTurn[i] = axis.lengthSqr() < 1.0E-6 ? UP : axis.normalize();
            chipSpin[i] = (rnd.nextDouble() - 0.5) * 0.9;
        }
    }

    /** The discharge burst at the impact point. */
    private void letGo() {
        discharged = true;
        discharge = 1f;
        traumaNear(0.35f, 28);
        sound(impactPoint, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.9f, 1.6f);
        sound(impactPoint, SoundEvents.NOTE_BLOCK_BIT.value(), 0.7f, 0.55f);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.9f);
        for (int i = 0; i < 28; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            mote(onTargetBody(), out.scale(0.18 + rnd.nextDouble() * 0.30).add(0, 0.08, 0),
                    12 + rnd.nextInt(10), 0.055f * scale,
                    rnd.nextBoolean() ? CURRENT : CURRENT_WHITE, VIOLET, 0.006f, 0.94f);
        }
        // Dark puffs rising from the ground under the target.
        for (int i = 0; i < 6; i++) {
            puff(ground().add(jitter(0.6)).add(0, 0.1, 0), new Vec3(0, 0.05, 0).add(jitter(0.03)),
                    20 + rnd.nextInt(10), 0.28f, 0.035f, PLANE_SHADOW, 0.22f);
        }
    }

    @Override
    protected void onMissed() {
        // Nothing is recorded before the strike. After it, the offsets are re-based on the last
        // tracked world points, so the cut stays in place instead of riding the fallback centre.
        if (!struck) return;
        cutEntryOff = cutWorldEntry.subtract(targetCenter);
        cutExitOff = cutWorldExit.subtract(targetCenter);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (hasHands()) {
            float ew = (float) bulk() * 0.12f;
            edgeFlow(buffer, cam, camLeft, camUp, 1, 260, ew, VIOLET_DEEP, CURRENT_WHITE, 0.95f * fade);
            edgeFlow(buffer, cam, camLeft, camUp, -1, 260, ew, VIOLET_DEEP, CURRENT_WHITE, 0.95f * fade);
        }
        drawLaminae(buffer, cam, t, true);
        drawHilt(buffer, cam, t, true);
        drawCurrent(buffer, cam, camLeft, camUp, t);
        drawCut(buffer, cam, camLeft, camUp, t);
        drawChips(buffer, cam, t, true);
        drawDischarge(buffer, cam, camLeft, camUp, t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawLaminae(fog, cam, t, false);
        drawHilt(fog, cam, t, false);
        drawChips(fog, cam, t, false);
    }

    // ------------------------------------------------------------------ render

    /** Each lamina as a solid slab seated along the blade, tapering towards the tip. */
    private void drawLaminae(VertexConsumer buffer, Vec3 cam, float t, boolean lit) {
        // When hasHands is true the planes, hilt and current are all skipped, and the two edge
        // flows in renderCore draw the body instead.
        if (hasHands()) return; // the edge flow carries the body
        Vec3 along = bladeDir(t);
        Vec3 face = bladeFace(t);
        Vec3 edge = bladeEdge(t);
        double len = bladeLength();
        double slot = len / PLANES;
        double reach = bulk() * 1.35;

        for (int i = 0; i < PLANES; i++) {
            Lamina l = laminae[i];
            float a = laminaAlpha(l, t) * fade;
            if (a <= 0.02f) continue;
            float flight = laminaFlight(l, t);

            double k = (i + 0.5) / PLANES;
            Vec3 seat = alongBlade(t, k);
            // Flight 1 puts a plane `reach` out along its own approach direction, with its full
            // random spin. Flight 0 puts it on its seat with no spin.
            Vec3 at = seat.add(l.approach.scale(reach * flight));
            double spin = l.spin * flight;
            Vec3 f = turn(face, along, spin);
            Vec3 e = turn(edge, along, spin);

            float gap = gapAt(i, t);
            // An open gap shrinks the plane to 46% of its slot length, leaving visible spaces. A
            // closed gap makes the planes touch end to end.
            double halfAlong = slot * 0.5 * (1.0 - GAP_OPEN * gap);
            double taper = 1.0 - TIP_TAPER * k;
            double halfEdge = PLANE_WIDE * bulk() * taper;
            double halfFace = PLANE_THICK * bulk() * taper;

            if (lit) {
                slab(buffer, cam, at, along, f, e, halfAlong, halfFace, halfEdge, VIOLET, VIOLET_DEEP, 0.85f * a);
            } else {
                // In the dark pass the shadow slab is smaller than the lit one, so it reads as an
                // inner core.
                slab(buffer, cam, at, along, f, e, halfAlong * 0.88, halfFace * 0.55, halfEdge * 0.62,
                        PLANE_CORE, PLANE_SHADOW, 0.85f * a);
            }
        }
    }

    /** An oriented box: eight corners, six faces, each face shaded flat between the two colours. */
    private static void slab(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 along, Vec3 face, Vec3 edge,
                             double halfAlong, double halfFace, double halfEdge, int light, int dark, float alpha) {
        Vec3 a = along.scale(halfAlong);
        Vec3 f = face.scale(halfFace);
        Vec3 e = edge.scale(halfEdge);
        Vec3[] p = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            // Bit 0 of the index picks the sign along the blade, bit 1 the sign across the face
            // and bit 2 the sign along the edge. The face lists below depend on this numbering.
            p[i] = center
                    .add(a.scale((i & 1) == 0 ? -1 : 1))
                    .add(f.scale((i & 2) == 0 ? -1 : 1))
                    .add(e.scale((i & 4) == 0 ? -1 : 1));
        }
        int[][] faces = {
                {0, 1, 3, 2}, {4, 6, 7, 5}, {0, 2, 6, 4},
                {1, 5, 7, 3}, {2, 3, 7, 6}, {0, 4, 5, 1}
        };
        // Per-face blend from the dark colour (0.0) to the light colour (1.0).
        float[] shade = {0.58f, 0.34f, 1.0f, 0.44f, 0.80f, 0.20f};
        for (int k = 0; k < 6; k++) {
            int[] q = faces[k];
            int c = FxGeometry.lerpColor(dark, light, shade[k]);
            FxGeometry.quadFace(buffer, cam, p[q[0]].x, p[q[0]].y, p[q[0]].z,
                    p[q[1]].x, p[q[1]].y, p[q[1]].z, p[q[2]].x, p[q[2]].y, p[q[2]].z,
                    p[q[3]].x, p[q[3]].y, p[q[3]].z, c, alpha);
        }
    }

    /** The hilt at the grip: a guard disc and a handle ending in a rounded butt. */
    private void drawHilt(VertexConsumer buffer, Vec3 cam, float t, boolean lit) {
        if (hasHands()) return;
        // The hilt outlives the planes by 2 ticks, because its fade runs to unstackEnd + 2.
        float live = 1f - clamp01((t - cutEnd) / Math.max(1, unstackEnd + 2 - cutEnd));
        float a = live * fade;
        if (a <= 0.02f) return;

        Vec3 along = bladeDir(t);
        Vec3 g = grip();
        Vec3 butt = g.subtract(along.scale(bulk() * 0.34));
        float r = (float) (bulk() * 0.10);

        if (lit) {
            // A glowing disc at the guard that brightens with the charge.
            FxGeometry.disc(buffer, cam, g.add(along.scale(r * 0.4)), along, r * 2.3f, HILT_SIDES,
                    CURRENT, HILT, 0.30f * a * (0.4f + 0.6f * charge), 0);
        } else {
            FxGeometry.cylinder(buffer, cam, butt, g, r * 1.05f, r * 0.85f, HILT_SIDES,
                    HILT_DARK, HILT, 0.95f * a, 0.95f * a);
            FxGeometry.disc(buffer, cam, g, along, r * 2.2f, HILT_SIDES, HILT, HILT_DARK, 0.95f * a, 0.85f * a);
            FxGeometry.sphereBand(buffer, cam, butt, along, r * 1.35f, -POLE, POLE, 2, HILT_SIDES,
                    HILT_DARK, HILT, 0.95f * a, 0.95f * a);
        }
    }

    /** The charging line: a current that climbs along the blade's edge, with a band and arc at its front. */
    private void drawCurrent(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (hasHands()) return; // the edge flow reads instead
        if (t < chargeStart || t > unstackEnd) return;
        float live = 1f - clamp01((t - cutEnd) / Math.max(1, unstackEnd - cutEnd));
        float a = live * fade;
        if (a <= 0.02f) return;

        Vec3 edge = bladeEdge(t);
        // Once fully charged the whole rail stays lit.
        float reachedK = Math.min(1f, climb(t) + (charge >= 1f ? 1f : 0f));
        double offset = PLANE_WIDE * bulk() * 0.95;
        // Drawn segments follow the charge front in ninths of the rail, with at least 2 segments
        // so a line always shows.
        int cords = Math.max(2, Math.round(SLITS * reachedK));
        Vec3 prev = alongBlade(t, 0.02).add(edge.scale(offset));
        for (int i = 1; i <= cords; i++) {
            double k = 0.02 + (i / (double) SLITS) * 0.96;
            Vec3 next = alongBlade(t, Math.min(1.0, k)).add(edge.scale(offset * (1.0 - TIP_TAPER * k)));
            // A thin bright core over a wider faint glow.
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, (float) (bulk() * 0.045), CURRENT_WHITE, 0.90f * a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, (float) (bulk() * 0.10), CURRENT, 0.32f * a);
            prev = next;
        }

        // The band and leading arc stay visible up to 2 ticks past the lock, so there is a brief
        // hand-off before the edge arcs take over.
        if (t <= chargeEnd + 2) {
            double k = Math.min(0.98, climb(t));
            Vec3 band = alongBlade(t, k);
            FxGeometry.cylinder(buffer, cam,
                    band.subtract(bladeDir(t).scale(bulk() * 0.05)),
                    band.add(bladeDir(t).scale(bulk() * 0.05)),
                    (float) (PLANE_WIDE * bulk() * 1.35), (float) (PLANE_WIDE * bulk() * 1.35), 8,
                    CURRENT_WHITE, CURRENT, 0.75f * a, 0.20f * a);
            // An arc jumping one plate ahead of the charge front.
            Vec3 jump = alongBlade(t, Math.min(1.0, k + 1.0 / SLITS));
            FxGeometry.bolt(buffer, cam, camLeft, camUp, band, jump,
                    (long) (t * 13.0), (float) (bulk() * 0.035), CURRENT_WHITE, 0.85f * a, CURRENT_JOINTS);
        } else if (((int) t) % 2 == 0) {
            // Fully charged: an arc along the edge every other tick.
            Vec3 from = alongBlade(t, 0.15).add(edge.scale(offset));
            Vec3 to = alongBlade(t, 0.95).add(edge.scale(offset * 0.7));
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to,
                    (long) (t * 31.0), (float) (bulk() * 0.028), CURRENT, 0.55f * a, CURRENT_JOINTS);
        }
    }

    /**
     * The cut on the target: a row of small slabs fanning out along the cut axis,
     * joined by a bright line, plus a line from entry to exit.
     */
    private void drawCut(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!struck) return;
        // The cut fades linearly from cutAt to unstackEnd. Its brightness, hot, can exceed 1 from
        // the strike glow, so the alphas below are clamped.
        float open = clamp01(1f - (t - cutAt) / Math.max(1, unstackEnd - cutAt)) * fade;
        if (open <= 0.02f) return;
        // Full brightness until the discharge, then settling towards 55%, plus the fading strike glow.
        float hot = discharged ? (0.55f + 0.45f * discharge) : 1f;
        hot += cutGlow * 0.55f;
        int core = discharged ? CURRENT_WHITE : VIOLET;
        // The fan starts at 25% spread and eases open to full over FAN_TICKS beats.
        float fan = 0.25f + 0.75f * ease(clamp01((t - cutAt) / beat(FAN_TICKS)));

        Vec3 entry = targetCenter.add(cutEntryOff);
        Vec3 exit = targetCenter.add(cutExitOff);
        Vec3 mid = entry.add(exit).scale(0.5);
        int half = SLITS / 2;

        for (int i = -half; i <= half; i++) {
            // Slabs spread outward from the middle as the fan opens, shrinking towards the ends.
            Vec3 at = mid.add(cutAxis.scale(i * cutHalf * SLIT_STEP * fan));
            // The outer slabs are 35% * 4/5 = 28% smaller than the centre one, with SLITS 9 and
            // half 4.
            float taper = 1f - Math.abs(i) / (float) (half + 1) * 0.35f;
            slab(buffer, cam, at, cutFace, cutFlat, cutAxis,
                    cutHalf * SLIT_HALF_ALONG * taper, cutHalf * 0.03 * taper, cutHalf * SLIT_HALF_EDGE * taper,
                    core, VIOLET_DEEP, clamp01(0.90f * open * hot * taper));
        }
        // A line joining the slabs into one cut.
        double span = half * cutHalf * SLIT_STEP * fan;
        FxGeometry.segment(buffer, cam, camLeft, camUp,
                mid.subtract(cutAxis.scale(span + cutHalf * 0.10)), mid.add(cutAxis.scale(span + cutHalf * 0.10)),
                (float) (cutHalf * 0.05), CURRENT_WHITE, clamp01(0.95f * open * hot));
        // Across the body from entry to exit.
        FxGeometry.segment(buffer, cam, camLeft, camUp, entry, exit,
                (float) (cutHalf * 0.035), core, clamp01(0.70f * open * hot));
    }

    /** Shards thrown from the cut, falling under light gravity and spinning. */
    private void drawChips(VertexConsumer buffer, Vec3 cam, float t, boolean lit) {
        if (!struck) return;
        float life = (t - chipAt) / (float) CHIP_LIFE;
        // Chips exist only for CHIP_LIFE ticks after the strike. Entries never set by throwChips
        // stay null and are skipped.
        if (life < 0 || life >= 1) return;
        float a = (1f - life) * fade;
        if (a <= 0.02f) return;
        double dt = t - chipAt;
        double slot = bladeLength() / PLANES;
        for (int i = 0; i < CHIPS; i++) {
            if (chipVel[i] == null) continue;
            // Straight-line flight with a little gravity, kept above the floor, spinning about its own axis.
            Vec3 at = chipFrom.add(chipVel[i].scale(dt)).subtract(0, 0.006 * dt * dt, 0);
            at = new Vec3(at.x, Math.max(at.y, floorY() + 0.08), at.z);
            double turnBy = chipSpin[i] * dt;
            Vec3 along = turn(cutFace, chipTurn[i], turnBy);
            Vec3 face = turn(cutFlat, chipTurn[i], turnBy);
            Vec3 edge = turn(cutAxis, chipTurn[i], turnBy);
            if (lit) {
                slab(buffer, cam, at, along, face, edge, slot * 0.25,
                        PLANE_THICK * bulk() * 0.5, PLANE_WIDE * bulk() * 0.5, VIOLET, VIOLET_DEEP, 0.85f * a);
            } else {
                slab(buffer, cam, at, along, face, edge, slot * 0.22,
                        PLANE_THICK * bulk() * 0.28, PLANE_WIDE * bulk() * 0.31,
                        PLANE_CORE, PLANE_SHADOW, 0.85f * a);
            }
        }
    }

    /** The discharge: arcs racing out over the target and a ring expanding around the cut. */
    private void drawDischarge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!discharged) return;
        float k = 1f - clamp01((t - dischargeAt) / beat(DISCHARGE_TICKS));
        if (k <= 0.03f) return;
        float a = k * fade;
        Vec3 anchor = targetCenter.add(cutEntryOff);
        for (int i = 0; i < DISCHARGE_ARCS; i++) {
            // The base angle step is 2π/7, spreading the seven arcs evenly, while the t * 0.1 term
            // rotates the whole set over time.
            double ang = i * 0.8975979010256552 + t * 0.1;
            Vec3 out = aroundAim(ang);
            Vec3 to = targetCenter.add(out.scale(targetBox.getSize() * 0.62))
                    .add(0, ((i % 2 == 0) ? 1 : -1) * targetBox.getYsize() * 0.22, 0);
            // Each arc gets a distinct seed that changes every whole tick, so the arcs flicker
            // tick by tick.
            FxGeometry.bolt(buffer, cam, camLeft, camUp, anchor, to,
                    (long) (i * 977 + (int) t), (float) (targetBox.getSize() * 0.022), (i % 3 == 0) ? CURRENT_WHITE : CURRENT, 0.85f * a, 7);
        }
        // The flash itself: a bright ring expanding and fading around the cut.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, anchor,
                (float) (targetBox.getSize() * (0.35 + (1f - k) * 1.3)),
                (float) (targetBox.getSize() * 0.05), CURRENT_WHITE, 0.6f * a, 24);
    }
}
