/*
 * Plays a timed wind-bore effect in four phases keyed on the tick age: a gather phase that pulls
 * motes and dust into a knot ahead of the source, a beam phase that drives the bore along the aim
 * and presses the target, a one-shot burst that strikes the target and sprays particles out behind
 * it, and a final phase where the double helix loosens. onTick runs once per tick and handles
 * sounds, particles, the one-shot latches and the decay of blowOut. renderCore draws four layers,
 * each gated by its own alpha or threshold computed from the render time t. The phase boundaries
 * are rescaled from a 58-tick nominal timeline to the actual duration. onTick writes the shared
 * fields floorY, gather and blowOut, and the draw methods read them.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Aeroblast: wind gathers into a knot in front of the user, a bore of wind wrapped
 * in a double helix is driven through the target, the column blows out behind the
 * target and the helix then unwinds.
 */
final class AeroblastFx extends AbstractMoveFx {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int SILVER = 0xFFE6EFF7;
    private static final int SKY = 0xFFB9D4E8;
    private static final int GRIT = 0xFF4C4941;

    /**
     * The tick constants below are authored against this nominal length, and beat() rescales them
     * to the real duration.
     */
    private static final int NOMINAL = 58;
    private static final int GATHER_END = 16;
    private static final int BEAM_END = 38;
    private static final int BURST_END = 46;
    private static final int MOVE_END = 58;

    private static final int INFLOW = 10;
    private static final int INFLOW_POINTS = 7;
    private static final int HELIX_POINTS = 21;
    private static final int HELIX_SIDES = 4;
    private static final float HELIX_TURNS = 3.4F;
    private static final double SPIN_RATE = 0.82;
    private static final int CORE_SIDES = 12;
    private static final int SLIP_FILAMENTS = 6;
    private static final int CONE_SLEEVES = 3;
    private static final int CONE_VANES = 10;
    private static final int CONE_POINTS = 5;
    private static final int FLOOR_DRAWS = 3;

    private static final float UNWIND_SPREAD = 1.2F;

    /**
     * The boundaries are fixed in the constructor and always strictly increase, by at least 6, 4
     * and 6 ticks between phases.
     */
    private final int gatherEnd;
    private final int beamEnd;
    private final int burstEnd;
    private final int moveEnd;
    /**
     * Refreshed from ground() on every tick, and used throughout as a lower clamp so that points
     * stay above the floor.
     */
    private double floorY;

    /**
     * Ramps from 0 to 1 during the gather phase, then keeps its last value because no later branch
     * writes it.
     */
    private float gather;
    /**
     * Set to 1 once at the burst, then multiplied by 0.9 each tick through burstEnd and by 0.86
     * after that.
     */
    private float blowOut;
    /**
     * Latches that make the fire and burst actions run on only the first tick of their phase.
     */
    private boolean fired;
    private boolean blown;

    AeroblastFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.floorY = targetFallback.y;
        this.gatherEnd = beat(GATHER_END);
        // Example with duration 10: gatherEnd = round(2.76) = 3, and beamEnd = max(9, 7) = 9. Then
        // burstEnd = max(13, 8) = 13 and moveEnd = max(19, 10) = 19. Short durations can therefore
        // push moveEnd past the duration.
        this.beamEnd = Math.max(this.gatherEnd + 6, beat(BEAM_END));
        this.burstEnd = Math.max(this.beamEnd + 4, beat(BURST_END));
        this.moveEnd = Math.max(this.burstEnd + 6, beat(MOVE_END));
    }

    private int beat(int nominal) {
        // The floor of 1 keeps gatherEnd nonzero, so the division by gatherEnd in onTick cannot
        // divide by zero.
        return Math.max(1, Math.round(nominal * (float) this.duration / (float) NOMINAL));
    }

    private double span() {
        // AABB.getSize is the mean of the box's three side lengths, and it is floored at 1 so that
        // small targets still get a full-sized effect.
        return Math.max(1.0, this.targetBox.getSize());
    }

    private Vec3 knot() {
        return this.source.add(this.dir.scale(this.span() * 0.42));
    }

    private Vec3 muzzle() {
        return this.source.add(this.dir.scale(this.span() * 0.22));
    }

    private double boreLength() {
        // The bore length is the muzzle-to-surface distance, floored at 0.6 so that a target
        // standing at the muzzle still gets a visible bore.
        return Math.max(0.6, this.surfaceDist - this.span() * 0.22);
    }

    private double spinAt(float t) {
        // Stays zero through the gather phase, then grows linearly: at t = gatherEnd + 10 the spin
        // is 8.2 radians.
        return Math.max(0.0F, t - this.gatherEnd) * SPIN_RATE;
    }

    private float helixRadius() {
        return (float) Math.max(0.45, this.span() * 0.34);
    }

    private double axisFloor() {
        // Lifts the axis 1.3 helix radii plus 0.2 above the floor, so the bore cylinders don't
        // sink into the ground on a downward aim.
        return this.floorY + this.helixRadius() * 1.3 + 0.2;
    }

    private Vec3 axisFrom() {
        Vec3 m = this.muzzle();
        // Only y is clamped, so on a downward aim the axis can end up flatter than dir.
        return new Vec3(m.x, Math.max(m.y, this.axisFloor()), m.z);
    }

    private Vec3 axisTo() {
        Vec3 f = this.muzzle().add(this.dir.scale(this.boreLength()));
        return new Vec3(f.x, Math.max(f.y, this.axisFloor()), f.z);
    }

    private float unwind(float t) {
        // Stays 0 until burstEnd, then rises linearly to 1 at moveEnd and holds there. The max(1,
        // ...) guards the division.
        if (t <= this.burstEnd) return 0.0F;
        return Math.min(1.0F, (t - this.burstEnd) / Math.max(1, this.moveEnd - this.burstEnd));
    }

    private Vec3 strandPoint(int strand, float k, float t) {
        float loose = this.unwind(t);
        // Blends the winding from 3.4 turns down to 0.35 turns; at loose = 0.5 it is 1.875 turns.
        float turns = HELIX_TURNS * (1.0F - loose) + 0.35F * loose;
        // The spin fades out as the helix loosens, and strand * PI puts the two strands on
        // opposite sides of the axis.
        double ang = this.spinAt(t) * (1.0F - loose)
                + strand * Math.PI
                + k * turns * Math.PI * 2.0;
        // The radius grows from 1.9 to 2.6 helix radii along the strand, and scales by up to 2.2
        // times when fully unwound.
        double r = this.helixRadius() * (1.9 + 0.7 * k) * (1.0F + UNWIND_SPREAD * loose);
        // When loose, travel reaches 1.25 at the strand end, and lerp then extrapolates the point
        // past axisTo.
        double travel = k * (1.0 + 0.25 * loose);
        return this.axisFrom().lerp(this.axisTo(), travel).add(this.aroundAim(ang).scale(r));
    }

    private float coreAlpha(float t) {
        // Fades in over 3 ticks after gatherEnd, then fades linearly to zero between beamEnd and
        // burstEnd. It is zero while dying.
        if (this.dying || t <= this.gatherEnd) return 0.0F;
        float in = Math.min(1.0F, (t - this.gatherEnd) / 3.0F);
        float out = t >= this.beamEnd
                ? Math.max(0.0F, 1.0F - (t - this.beamEnd) / Math.max(1, this.burstEnd - this.beamEnd))
                : 1.0F;
        return in * out;
    }

    private float strandAlpha(float t) {
        // Same 3-tick fade-in, but the strands last longer: they fade out between burstEnd and
        // moveEnd.
        if (this.dying || t <= this.gatherEnd) return 0.0F;
        float in = Math.min(1.0F, (t - this.gatherEnd) / 3.0F);
        float out = t >= this.burstEnd
                ? Math.max(0.0F, 1.0F - (t - this.burstEnd) / Math.max(1, this.moveEnd - this.burstEnd))
                : 1.0F;
        return in * out;
    }

    private Vec3 exitPoint() {
        // Sums the box's extent along each axis, weighted by the absolute aim component. For an
        // aim along x this is just the x size, so the exit point lies 0.25 past the far side.
        double thru = Math.abs(this.dir.x) * this.targetBox.getXsize()
                + Math.abs(this.dir.y) * this.targetBox.getYsize()
                + Math.abs(this.dir.z) * this.targetBox.getZsize();
        Vec3 p = this.impactPoint.add(this.dir.scale(thru + 0.25));
        return new Vec3(p.x, Math.max(p.y, this.floorY + 0.4), p.z);
    }

    private Vec3 inflowPoint(int i, int k, float t) {
        // u runs from 0 at the outer end of each streamer to 1 at the knot.
        double u = k / (double) (INFLOW_POINTS - 1);
        // The outer reach shrinks from 3.4 spans at gather 0 to 1.4 spans at gather 1.
        double far = this.span() * (3.4 - 2.0 * this.gather);
        double ang = i * (Math.PI * 2.0 / INFLOW) + t * 0.15 + u * 2.6;
        Vec3 out = new Vec3(Math.cos(ang), 0.0, Math.sin(ang));
        // Each streamer gets a fixed height offset from sin(i * 1.73), which fades to zero at the
        // knot.
        double lift = (1.0 - u) * this.span() * 0.55 * Math.sin(i * 1.73);
        Vec3 far3 = this.knot()
                .add(out.scale(far * (1.0 - u)))
                .add(0.0, lift, 0.0);
        // Easing by u squared bunches the points near the outer end, and the last point lands
        // exactly on the knot.
        Vec3 at = far3.lerp(this.knot(), u * u);
        return new Vec3(at.x, Math.max(at.y, this.floorY + 0.3), at.z);
    }

    @Override
    protected void onTick() {
        this.floorY = this.ground().y;

        // Each phase branch returns, so only one phase runs per tick.
        if (this.age <= this.gatherEnd) {
            this.gather = this.age / (float) this.gatherEnd;
            this.gatherSelf(0.9F);
            if (this.age == 1) {
                sound(this.source, SoundEvents.BREEZE_INHALE, 0.85F, 0.7F);
                sound(this.source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4F, 0.9F);
            }
            // Every third tick plays a bell and a deflect, whose pitch rises with gather.
            if (this.age % 3 == 0) {
                sound(this.source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35F, 0.95F + this.gather * 1.0F);
                sound(this.source, SoundEvents.BREEZE_DEFLECT, 0.3F, 1.3F + this.gather * 0.5F);
            }
            // Four motes spawn on a ring around the knot, and the ring tightens as gather rises.
            // Each mote flies toward the knot.
            for (int i = 0; i < 4; i++) {
                double a = this.rnd.nextDouble() * Math.PI * 2.0;
                double d = this.span() * (1.4 + this.rnd.nextDouble() * 2.0) * (1.05 - this.gather * 0.45);
                Vec3 at = this.knot().add(Math.cos(a) * d, (this.rnd.nextDouble() - 0.35) * this.span(), Math.sin(a) * d);
                at = new Vec3(at.x, Math.max(at.y, this.floorY + 0.3), at.z);
                Vec3 in = this.knot().subtract(at);
                in = in.lengthSqr() < 1.0e-6 ? this.dir : in.normalize();
                this.mote(at, in.scale(0.2 + this.gather * 0.24), 9 + this.rnd.nextInt(4),
                        0.055F * this.scale, SILVER, SKY, 0.0F, 0.97F);
            }
            // Ground dust starts 2 to 4 spans from the source and drifts horizontally toward the
            // knot.
            for (int i = 0; i < 3; i++) {
                double a = this.rnd.nextDouble() * Math.PI * 2.0;
                double d = this.span() * (2.0 + this.rnd.nextDouble() * 2.0);
                Vec3 at = new Vec3(this.source.x + Math.cos(a) * d, this.floorY + 0.06, this.source.z + Math.sin(a) * d);
                Vec3 in = new Vec3(this.knot().x - at.x, 0.0, this.knot().z - at.z);
                in = in.lengthSqr() < 1.0e-6 ? this.dir : in.normalize();
                this.puff(at, in.scale(0.13).add(0.0, 0.015, 0.0), 18 + this.rnd.nextInt(8),
                        0.2F + this.rnd.nextFloat() * 0.25F, 0.02F, GRIT, 0.24F);
            }
            this.traumaNear(0.05F * this.gather, 24.0);
            return;
        }

        // Beam phase, which covers the ticks from gatherEnd + 1 through beamEnd.
        if (this.age <= this.beamEnd) {
            if (!this.fired) {
                this.fired = true;
                this.thrustSelf(0.0F);
                sound(this.source, SoundEvents.WARDEN_SONIC_BOOM, 1.0F, 1.35F);
                sound(this.source, SoundEvents.BREEZE_SHOOT, 0.9F, 0.8F);
                sound(this.source, SoundEvents.WIND_CHARGE_BURST.value(), 0.8F, 0.7F);
                sound(this.source, SoundEvents.BREEZE_WHIRL, 0.7F, 0.85F);
                this.traumaNear(0.18F, 26.0);
            }
            this.pressTarget(0.7F);
            this.braceSelf(0.7F);
            if (this.age % 3 == 0) {
                sound(this.source.add(this.dir.scale(this.surfaceDist * 0.45)), SoundEvents.BREEZE_SHOOT, 0.45F,
                        1.4F + this.rnd.nextFloat() * 0.5F);
            }
            if (this.age % 5 == 0) {
                sound(this.impactPoint, SoundEvents.BREEZE_DEFLECT, 0.4F, 1.6F + this.rnd.nextFloat() * 0.3F);
            }
            // Motes ring the impact point and are pushed back toward the source by the negative
            // dir term.
            for (int i = 0; i < 3; i++) {
                double ang = this.spinAt(this.age) + this.rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = this.aroundAim(ang);
                this.mote(this.impactPoint.add(out.scale(this.helixRadius() * 1.3)),
                        out.scale(0.16 + this.rnd.nextDouble() * 0.12).subtract(this.dir.scale(0.1)),
                        10 + this.rnd.nextInt(6), 0.055F * this.scale, WHITE, SKY, 0.004F, 0.95F);
            }
            if (this.age % 3 == 0) {
                // Dust kicks up under the bore, somewhere between 25% and 85% of the distance to
                // the surface.
                Vec3 under = this.source.add(this.dir.scale(this.surfaceDist * (0.25 + this.rnd.nextDouble() * 0.6)));
                this.puff(new Vec3(under.x, this.floorY + 0.06, under.z).add(this.jitter(0.25)),
                        this.dir.scale(0.06).add(0.0, 0.03, 0.0), 20 + this.rnd.nextInt(8),
                        0.26F, 0.035F, GRIT, 0.22F);
            }
            return;
        }

        // Burst phase; the blown latch makes the strike and the big particle spray happen only
        // once.
        if (this.age <= this.burstEnd) {
            if (!this.blown) {
                this.blown = true;
                this.blowOut = 1.0F;
                sound(this.impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.9F, 1.3F);
                sound(this.exitPoint(), SoundEvents.WIND_CHARGE_BURST.value(), 1.0F, 0.8F);
                sound(this.impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.9F, 0.9F);
                this.traumaNear(0.85F, 34.0);
                // Strikes the target with KNOCKDOWN; the remaining lines here are particles and
                // sounds.
                this.strikeTarget(1.6F, React.KNOCKDOWN);
                for (int i = 0; i < 34; i++) {
                    double ang = this.spinAt(this.age) + this.rnd.nextDouble() * Math.PI * 2.0;
                    Vec3 out = this.aroundAim(ang);
                    this.mote(this.exitPoint(),
                            this.dir.scale(0.28 + this.rnd.nextDouble() * 0.34).add(out.scale(0.16 + this.rnd.nextDouble() * 0.22)),
                            16 + this.rnd.nextInt(12), 0.075F * this.scale,
                            this.rnd.nextBoolean() ? WHITE : SILVER, SKY, 0.006F, 0.96F);
                }
                for (int i = 0; i < 10; i++) {
                    Vec3 at = this.exitPoint().add(this.jitter(0.5));
                    this.puff(new Vec3(at.x, Math.max(at.y, this.floorY + 0.2), at.z),
                            this.dir.scale(0.1).add(0.0, 0.04, 0.0),
                            26 + this.rnd.nextInt(12), 0.36F, 0.05F, GRIT, 0.3F);
                }
            }
            this.blowOut *= 0.9F;
            return;
        }

        // Runs on every tick after burstEnd, including ticks past moveEnd.
        this.blowOut *= 0.86F;
        if (this.age % 4 == 0) {
            sound(this.muzzle(), SoundEvents.BREEZE_DEFLECT, 0.3F, 1.2F + this.rnd.nextFloat() * 0.4F);
        }
        if (this.age % 2 == 0) {
            // k in 0.25..0.95 keeps the shed motes off the two ends of the strand.
            float k = 0.25F + this.rnd.nextFloat() * 0.7F;
            Vec3 at = this.strandPoint(this.rnd.nextBoolean() ? 0 : 1, k, this.age);
            this.mote(at, this.aroundAim(this.rnd.nextDouble() * Math.PI * 2.0).scale(0.07).add(0.0, 0.02, 0.0),
                    14 + this.rnd.nextInt(8), 0.05F * this.scale, SILVER, SKY, 0.0F, 0.97F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Each layer gates itself, so several can overlap; for example the helix is still drawn
        // after the bore has faded.
        this.drawGather(buffer, cam, camLeft, camUp, t);
        this.drawBore(buffer, cam, camLeft, camUp, t);
        this.drawHelix(buffer, cam, camLeft, camUp, t);
        this.drawBlowOut(buffer, cam, camLeft, camUp, t);
    }

    private void drawGather(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The one extra tick past gatherEnd lets a partial-tick t finish drawing the gather.
        if (t > this.gatherEnd + 1 || this.dying || this.gather <= 0.02F) return;

        Vec3[] pts = new Vec3[INFLOW_POINTS];
        for (int i = 0; i < INFLOW; i++) {
            for (int k = 0; k < INFLOW_POINTS; k++) {
                pts[k] = this.inflowPoint(i, k, t);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.04F * this.scale, 0.22F * this.scale,
                    SKY, WHITE, 0.0F, 0.7F * this.gather * this.fade);
        }

        // The knot's shell contracts from 1.5 to 0.75 helix radii as gather rises.
        float r = this.helixRadius() * (1.5F - 0.75F * this.gather);
        FxGeometry.sphereBand(buffer, cam, this.knot(), this.dir, r, -Mth.HALF_PI, Mth.HALF_PI,
                3, CORE_SIDES, SKY, WHITE, 0.3F * this.gather * this.fade, 0.75F * this.gather * this.fade);

        // Two opposed filaments spiral into the knot from up to half a span behind it, against
        // dir.
        float lead = (float) this.span() * 0.5F * this.gather;
        for (int s = 0; s < 2; s++) {
            Vec3[] wind = new Vec3[SLIP_FILAMENTS];
            for (int k = 0; k < SLIP_FILAMENTS; k++) {
                float u = k / (float) (SLIP_FILAMENTS - 1);
                double ang = t * SPIN_RATE * 0.6 + s * Math.PI + u * 1.6 * Math.PI * 2.0;
                wind[k] = this.knot().subtract(this.dir.scale(lead * (1.0F - u)))
                        .add(this.aroundAim(ang).scale(r * (1.2 - 0.5 * u)));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, wind, 0.06F * this.scale, 0.14F * this.scale,
                    SILVER, WHITE, 0.0F, 0.6F * this.gather * this.fade);
        }
    }

    private void drawBore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float a = this.coreAlpha(t);
        if (a <= 0.02F) return;

        Vec3 from = this.axisFrom();
        Vec3 to = this.axisTo();
        float r = this.helixRadius();
        // Two nested translucent cylinders of slightly different radii make up the body of the
        // bore.
        FxGeometry.cylinder(buffer, cam, from, to, r * 0.98F, r * 1.3F, CORE_SIDES,
                SKY, SILVER, 0.3F * a * this.fade, 0.22F * a * this.fade);
        FxGeometry.cylinder(buffer, cam, from, to, r * 0.88F, r * 1.16F, CORE_SIDES,
                WHITE, SILVER, 0.38F * a * this.fade, 0.28F * a * this.fade);

        // Six thin tubes at 0.52 r around the axis rotate slowly with t.
        for (int i = 0; i < SLIP_FILAMENTS; i++) {
            double ang = i * (Math.PI * 2.0 / SLIP_FILAMENTS) + t * 0.05;
            Vec3 off = this.aroundAim(ang).scale(r * 0.52);
            FxGeometry.cylinder(buffer, cam, from.add(off), to.add(off), r * 0.06F, r * 0.06F, 4,
                    SILVER, WHITE, 0.35F * a * this.fade, 0.2F * a * this.fade);
        }

        FxGeometry.disc(buffer, cam, from.add(this.dir.scale(0.04)), this.dir, r * 1.5F, CORE_SIDES,
                WHITE, SKY, 0.35F * a * this.fade, 0.0F);
        FxGeometry.disc(buffer, cam, this.impactPoint.subtract(this.dir.scale(this.span() * 0.05)), this.dir,
                r * 2.1F, 14, WHITE, SKY, 0.4F * a * this.fade, 0.0F);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, this.impactPoint, r * 2.4F, r * 0.2F,
                SILVER, 0.35F * a * this.fade, 18);
    }

    private void drawHelix(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float a = this.strandAlpha(t);
        if (a <= 0.02F) return;

        float loose = this.unwind(t);
        // The ribbon narrows from 0.75 to 0.44 helix radii as the helix unwinds.
        float w = this.helixRadius() * (0.75F - 0.31F * loose);
        Vec3[] pts = new Vec3[HELIX_POINTS];
        // HELIX_SIDES / 2 gives two strands, which matches the strand * PI offset in strandPoint.
        for (int s = 0; s < HELIX_SIDES / 2; s++) {
            for (int k = 0; k < HELIX_POINTS; k++) {
                pts[k] = this.strandPoint(s, k / (float) (HELIX_POINTS - 1), t);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.5F, w,
                    SKY, WHITE, 0.55F * a * this.fade, 0.25F * a * this.fade);
            // Each segment is also drawn as a tube, tapering to 65% width at the far end and
            // dimmed by up to half when unwound.
            for (int k = 1; k < HELIX_POINTS; k++) {
                float k0 = (k - 1) / (float) (HELIX_POINTS - 1);
                float k1 = k / (float) (HELIX_POINTS - 1);
                FxGeometry.cylinder(buffer, cam, pts[k - 1], pts[k],
                        w * 0.35F * (1.0F - k0 * 0.35F), w * 0.35F * (1.0F - k1 * 0.35F), 4,
                        SILVER, WHITE, 0.75F * a * this.fade * (1.0F - loose * 0.5F),
                        0.55F * a * this.fade * (1.0F - loose * 0.5F));
            }
        }
    }

    private void drawBlowOut(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (this.blowOut <= 0.03F || this.dying) return;

        Vec3 exit = this.exitPoint();
        // open grows as blowOut decays, stretching the plume from 1.6 spans to nearly 4 spans.
        float open = 1.0F - this.blowOut;
        double len = this.span() * (1.6 + 2.4 * open);
        Vec3 far = exit.add(this.dir.scale(len));
        far = new Vec3(far.x, Math.max(far.y, this.floorY + 0.5), far.z);
        float a = this.blowOut * this.fade;

        // Three cones share an axis, and their radii grow with k = 1/3, 2/3 and 1.
        for (int i = 0; i < FLOOR_DRAWS; i++) {
            float k = (i + 1) / (float) FLOOR_DRAWS;
            FxGeometry.cylinder(buffer, cam, exit, far,
                    this.helixRadius() * 0.8F * k,
                    (float) (this.span() * 0.55 * k * (0.6 + open)),
                    CORE_SIDES, SKY, WHITE, 0.1F * a, 0.03F * a);
        }

        Vec3[] pts = new Vec3[CONE_POINTS];
        // Ten vanes twist 1.1 radians along the plume and widen outward as open grows.
        for (int v = 0; v < CONE_VANES; v++) {
            double base = this.spinAt(t) * 0.5 + v * (Math.PI * 2.0 / CONE_VANES);
            for (int k = 0; k < CONE_POINTS; k++) {
                float u = k / (float) (CONE_POINTS - 1);
                double ang = base + u * 1.1;
                double r = this.helixRadius() * 0.6 + this.span() * 0.8 * u * (0.5 + open);
                Vec3 p = exit.add(this.dir.scale(len * u)).add(this.aroundAim(ang).scale(r));
                pts[k] = new Vec3(p.x, Math.max(p.y, this.floorY + 0.25), p.z);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.16F * this.scale, 0.02F * this.scale,
                    WHITE, SKY, 0.6F * a, 0.0F);
        }

        // The flash disc at the exit shrinks along with blowOut.
        FxGeometry.disc(buffer, cam, exit, this.dir, (float) (this.span() * 0.5 * this.blowOut), 16,
                WHITE, SKY, 0.45F * a, 0.0F);
    }
}
