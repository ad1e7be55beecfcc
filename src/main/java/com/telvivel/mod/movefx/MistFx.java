package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Mist veil: the caster breathes cold mist across the ground, a low
 * curtain wall rises at the edge, then knits into a dome over the caster
 * that holds and breathes gently while it fades.
 *
 * <ol>
 *   <li>breathe — ground ring widening under the caster; cold puffs
 *       rolling from the mouth;</li>
 *   <li>rise — the curtain walls stand up on the ground ring (shared rim
 *       corners, no seams), motes gathering at the rim;</li>
 *   <li>seal — the dome pushes up and over: the edge ring's latitude
 *       sweeps to the pole, ending in a seal pulse;</li>
 *   <li>held — the shell holds, one icy band migrates over it and sparse
 *       condensation drifts inside.</li>
 * </ol>
 */
final class MistFx extends AbstractSelfFx {

    private static final int CORE = 0xFFF4FEFF;         // snowy white
    private static final int ICE = 0xFF9FE8FF;
    private static final int RIME = 0xFFD8F6FF;

    private static final int NOMINAL = 48;
    private static final int BREATH_N = 10;             // t <= breathEnd
    private static final int RISE_N = 26;               // t <= riseEnd
    private static final int SEAL_N = 36;               // t <= sealTick
    private static final int END_N = 48;                // t <= endTick

    private static final int CURTAIN_SEGMENTS = 24;
    private static final int CAP_RINGS = 4;
    private static final int CAP_SIDES = 28;

    private static final double VEIL_SHARE = 1.5;       // veil = share * body reach
    private static final double CAP_LAT = Math.asin(0.55); // dome opens at ~33°
    private static final double LIFT = 0.04;            // rings above ground (z-fight)

    // particle gravity and drag
    private static final float COLD_FALL = 0.004F, COLD_DRAG = 0.93F;
    private static final float RIME_FALL = 0.0018F, RIME_DRAG = 0.96F;

    private static final double BREATHE = 0.02;          // dome breathing
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int breathEnd, riseEnd, sealTick, endTick;
    private Vec3 mark;
    private final double[] foot = new double[CURTAIN_SEGMENTS + 1];
    private Vec3 flow = new Vec3(1, 0, 0);
    private double crownRadius;
    private float sealFlash;
    private boolean sealed;

    MistFx(final Entity user, final Vec3 feet, final float scale, final int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Each phase boundary keeps a minimum gap after the previous one, so short durations still
        // give ordered, non-empty phases: breathEnd >= 4, then at least 6, 4 and 4 more ticks.
        this.breathEnd = Math.max(4, beat(BREATH_N));
        this.riseEnd = Math.max(this.breathEnd + 6, beat(RISE_N));
        this.sealTick = Math.max(this.riseEnd + 4, beat(SEAL_N));
        this.endTick = Math.max(this.sealTick + 4, beat(END_N));
    }

    private int beat(final int nominal) {
        // Scales a tick count laid out for a 48-tick run to the actual duration, never below 1;
        // e.g. duration 96 makes beat(10) = 20, duration 24 makes it 5.
        return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL));
    }

    private static float clamp01(final float v) {
        return v < 0.0F ? 0.0F : Math.min(1.0F, v);
    }

    private static float ease(final float k) {
        final float e = clamp01(k);
        // Smoothstep on the clamped input: 0 and 1 at the ends with zero slope, 0.5 at 0.5.
        return e * e * (3.0F - 2.0F * e);
    }

    /** The target's drawn body, posed when known. */
    private AABB drawnBody() {
        final AABB posed = this.posedTargetBox();
        return posed != null ? posed : this.body();
    }

    private double bodyReach() {
        final AABB b = this.drawnBody();
        // Largest box extent, floored at 0.2 so a tiny or flat box still yields a visible veil.
        return Math.max(0.2D, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    // ---- flow: the target's facing, the breath's drift ---------------------

    private void updateFlow() {
        final Entity u = this.targetEntity();
        if (u == null) {
            return;
        }
        final double yaw = Math.toRadians(u.getYRot());
        // Horizontal facing from yaw; yaw 0 gives (0, 0, 1), yaw 90° gives (-1, 0, 0).
        final Vec3 f = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        // Guards the normalize; on a degenerate vector the previous flow is kept.
        if (f.lengthSqr() > 1.0E-6D) {
            this.flow = f.normalize();
        }
    }

    // ---- terrain: the veil's edge and centre on the ground -----------------

    /** The veil's centre — frozen from the first sim tick. */
    private Vec3 mark() {
        // Before the first tick the caster's current ground stands in, so early callers never see
        // null.
        return this.mark == null ? this.casterGround() : this.mark;
    }

    /** Curtain corner {@code i} on the ground ring, lifted {@link #LIFT}. */
    private Vec3 corner(final int i, final double radius) {
        final double a = Math.PI * 2.0D / CURTAIN_SEGMENTS * i;
        final Vec3 m = this.mark();
        // Height comes from the per-tick terrain sample in foot, so corner i is only meaningful
        // after onTick has filled it.
        return new Vec3(m.x + Math.cos(a) * radius, this.foot[i] + LIFT, m.z + Math.sin(a) * radius);
    }

    // ---- geometry parameters ------------------------------------------------

    /** Ground-ring radius, swelling with the held dome's breathing. */
    private double curtainRadius(final float t) {
        // Ground ring sits where the dome sphere meets the cap latitude: with sin 0.55, cos is
        // about 0.835, so a crown radius of 3 gives a ring of about 2.5.
        return this.crownRadius * Math.cos(CAP_LAT) * this.breath(t);
    }

    /** Curtain height once rising has finished (the dome's cap height). */
    private double curtainHeight() {
        return this.crownRadius * Math.sin(CAP_LAT);
    }

    /** ±2% swell once the dome is sealed. */
    private double breath(final float t) {
        if (t <= this.sealTick) {
            return 1.0D;
        }
        // Period is 2π/0.18, about 35 ticks; amplitude BREATHE gives the ±2% swell.
        return 1.0D + BREATHE * Math.sin((t - this.sealTick) * 0.18D);
    }

    /** Curtain rise amount: 0 through breathing, 1 once the wall stands. */
    private float rise(final float t) {
        if (t <= this.breathEnd) {
            return 0.0F;
        }
        // The divisor is floored at 1 so equal phase boundaries cannot divide by zero.
        return ease((t - this.breathEnd) / Math.max(1, this.riseEnd - this.breathEnd));
    }

    /** Seal amount: 0 through breathing and rising, 1 once sealed. */
    private float seal(final float t) {
        if (t <= this.riseEnd) {
            return 0.0F;
        }
        return ease((t - this.riseEnd) / Math.max(1, this.sealTick - this.riseEnd));
    }

    /** Hold envelope: 1 until sealed, then eases to 0.4 by endTick. */
    private float hold(final float t) {
        if (t <= this.sealTick) {
            return 1.0F;
        }
        // Ends at 0.4, not 0, so the shell stays faintly visible; the outer fade handles the rest.
        return 1.0F - 0.6F * ease((t - this.sealTick) / Math.max(1, this.endTick - this.sealTick));
    }

    /** Dome edge latitude: climbs from the cap latitude to the pole while sealing. */
    private double edgeLat(final float t) {
        // At seal 0 the edge sits on the cap latitude, matching the curtain top; at seal 1 it
        // reaches the pole, where its ring radius is 0.
        return CAP_LAT + (Math.PI / 2.0D - CAP_LAT) * this.seal(t);
    }

    // ---- simulation ---------------------------------------------------------

    @Override
    protected void onTick() {
        this.updateFlow();
        // Centre and size are frozen on the first tick so the veil stays put and keeps its size if
        // the caster moves or changes pose.
        if (this.age == 1) {
            this.mark = this.casterGround();
            this.crownRadius = this.bodyReach() * VEIL_SHARE;
            // Channels a little past sealTick, and for at least 6 ticks.
            this.channelSelf(Math.max(6.0F, this.sealTick + 2.0F));
            this.sound(this.mouth(), SoundEvents.PLAYER_BREATH, 0.6F, 0.6F);
            this.sound(this.mouth(), SoundEvents.POWDER_SNOW_BREAK, 0.5F, 0.8F);
        }
        // curtain corners follow terrain: the wall never floats over a drop
        final double cr = this.curtainRadius(this.age);
        final Vec3 m = this.mark();
        for (int i = 0; i <= CURTAIN_SEGMENTS; i++) {
            final double a = Math.PI * 2.0D / CURTAIN_SEGMENTS * i;
            foot[i] = groundAt(m.x + Math.cos(a) * cr, m.z + Math.sin(a) * cr).y;
        }
        // Decays the seal pulse about 15% per tick; the pulse stops drawing below 0.04, roughly 20
        // ticks after it fires.
        this.sealFlash *= 0.85F;
        if (this.age <= this.breathEnd) {
            this.breathAct();
        } else if (this.age <= this.riseEnd) {
            this.riseAct();
        } else if (this.age <= this.sealTick) {
            this.sealAct();
        } else {
            this.holdAct();
        }
    }

    /** t <= breathEnd: the caster breathes out white. */
    private void breathAct() {
        final Vec3 from = this.mouth();
        for (int i = 0; i < 3; i++) {
            final Vec3 vel = this.flow.scale(0.08D + this.rnd.nextDouble() * 0.06D)
                    .add(0.0D, -0.02D, 0.0D).add(this.jitter(0.03D));
            this.puff(from.add(this.jitter(0.08D * this.scale)), vel,
                    24 + this.rnd.nextInt(10), 0.22F * this.scale, 0.03F, RIME, 0.24F,
                    COLD_FALL, COLD_DRAG);
        }
        this.mote(from.add(this.jitter(0.1D * this.scale)),
                this.flow.scale(0.05D).add(this.jitter(0.02D)),
                20 + this.rnd.nextInt(10), 0.045F * this.scale, CORE, ICE, RIME_FALL, RIME_DRAG);
        if (this.age % 4 == 0) {
            this.sound(from, SoundEvents.SNOW_PLACE, 0.25F, 0.7F + this.rnd.nextFloat() * 0.2F);
        }
    }

    /** breathEnd < t <= riseEnd: the curtain walls stand up the ground rim. */
    private void riseAct() {
        if (this.age == this.breathEnd + 1) {
            this.sound(this.feet(), SoundEvents.BREEZE_INHALE, 0.45F, 0.9F);
            this.sound(this.feet(), SoundEvents.POWDER_SNOW_STEP, 0.4F, 0.7F);
        }
        final double cr = this.curtainRadius(this.age);
        final double top = this.curtainHeight() * this.rise(this.age);
        for (int i = 0; i < 3; i++) {
            final int k = this.rnd.nextInt(CURTAIN_SEGMENTS);
            final Vec3 at = this.corner(k, cr).add(0.0D, top, 0.0D);
            // Outward direction from the centre; corners always lie on a ring of positive radius,
            // so this is not zero length.
            final Vec3 out = new Vec3(at.x - this.mark().x, 0.0D, at.z - this.mark().z).normalize();
            this.mote(at.add(this.jitter(0.1D * this.scale)),
                    UP.scale(0.03D).add(out.scale(0.01D)).add(this.jitter(0.01D)),
                    22 + this.rnd.nextInt(10), 0.045F * this.scale, RIME, ICE, RIME_FALL, RIME_DRAG);
            this.puff(at, UP.scale(0.012D).add(this.jitter(0.008D)),
                    20 + this.rnd.nextInt(8), 0.28F * this.scale, 0.02F, RIME, 0.16F,
                    0.002F, 0.93F);
        }
        if (this.age % 5 == 0) {
            final int k = this.rnd.nextInt(CURTAIN_SEGMENTS);
            this.sound(this.corner(k, cr), SoundEvents.SNOW_PLACE,
                    0.22F, 0.8F + this.rnd.nextFloat() * 0.3F);
        }
    }

    /** riseEnd < t <= sealTick: the dome knits over the caster. */
    private void sealAct() {
        if (this.age == this.riseEnd + 1) {
            this.sound(this.center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.45F, 1.35F);
            this.sound(this.feet(), SoundEvents.POWDER_SNOW_PLACE, 0.4F, 0.75F);
        }
        final double lat = this.edgeLat(this.age);
        final double ring = this.crownRadius * Math.cos(lat);
        final double h = this.crownRadius * Math.sin(lat);
        for (int i = 0; i < 2; i++) {
            final double a = this.rnd.nextDouble() * Math.PI * 2.0D;
            final Vec3 at = this.mark().add(Math.cos(a) * ring, h, Math.sin(a) * ring);
            this.mote(at, new Vec3(-Math.cos(a), 0.0D, -Math.sin(a)).scale(0.02D)
                            .add(this.jitter(0.01D)), 24 + this.rnd.nextInt(10),
                    0.045F * this.scale, CORE, ICE, RIME_FALL, RIME_DRAG);
        }
        // Fires once, just before sealTick, so the pulse peaks as the dome closes.
        if (!this.sealed && this.seal(this.age) >= 0.98F) {
            this.sealed = true;
            this.sealFlash = 1.0F;
            this.sound(this.center(), SoundEvents.GLASS_PLACE, 0.6F, 1.5F);
            this.sound(this.center(), SoundEvents.PLAYER_HURT_FREEZE, 0.45F, 1.2F);
            this.traumaNear(0.05F, 14.0D);
        }
    }

    /** t > sealTick: the shell holds; sparse condensation keeps it breathing. */
    private void holdAct() {
        // Fallback when the sealing ticks ended before seal reached 0.98, so the pulse and sounds
        // still play exactly once.
        if (!sealed) {
            this.sealed = true;
            this.sealFlash = 1.0F;
            this.sound(this.center(), SoundEvents.GLASS_PLACE, 0.6F, 1.5F);
            this.sound(this.center(), SoundEvents.PLAYER_HURT_FREEZE, 0.45F, 1.2F);
        }
        if (this.age % 3 == 0) {
            // condensation drifting inside the dome
            final double r = this.crownRadius * Math.sqrt(this.rnd.nextDouble()) * 0.9D;
            final double a = this.rnd.nextDouble() * Math.PI * 2.0D;
            final double h = this.crownRadius * (0.3D + this.rnd.nextDouble() * 0.6D);
            final Vec3 at = this.mark().add(Math.cos(a) * r, h, Math.sin(a) * r);
            this.mote(at, this.jitter(0.008D), 26 + this.rnd.nextInt(10),
                    0.04F * this.scale, RIME, CORE, RIME_FALL, RIME_DRAG);
        }
        if (age % 6 == 0) {
            this.sound(this.center(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER,
                    0.14F, 1.3F + this.rnd.nextFloat() * 0.4F);
        }
    }

    // ---- rendering ----------------------------------------------------------

    @Override
    protected void renderCore(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft,
                               final Vector3f camUp, final float t) {
        // Nothing is drawn before the first tick sets the centre, since foot is still unfilled.
        if (this.mark == null) {
            return;
        }
        final Vec3 m = this.mark();
        final float h = hold(t) * this.fade;
        final float r = this.rise(t);
        final double cr = this.curtainRadius(t);
        // ground ring under the breath, widening as the pool spreads
        final float pool = t <= this.breathEnd ? ease(t / this.breathEnd) : 1.0F;
        FxGeometry.ring(buffer, cam, m.x, m.y + LIFT, m.z,
                (float) (cr * (0.4D + 0.6D * pool)), 0.12F * this.scale,
                ICE, 0.22F * pool * h, 24);
        // curtain rim gathering, then the dome edge taking its place
        if (r > 0.02F && this.seal(t) < 1.0F) {
            final double top = this.curtainHeight() * r;
            FxGeometry.ringDir(buffer, cam, m.x, m.y + LIFT + top, m.z, UP,
                    (float) cr, 0.1F * this.scale, CORE, 0.3F * r * (1.0F - this.seal(t)) * h, 24);
        }
        final float s = this.seal(t);
        if (s > 0.0F && s < 1.0F) {
            final double lat = this.edgeLat(t);
            final float er = (float) (this.crownRadius * this.breath(t) * Math.cos(lat));
            final double eh = this.crownRadius * Math.sin(lat);
            // Skips the edge ring near the pole, where its radius collapses.
            if (er > 0.05F) {
                FxGeometry.ringDir(buffer, cam, m.x, m.y + eh, m.z, UP,
                        er, 0.12F * this.scale, CORE, 0.45F * h, 28);
            }
        }
        // seal pulse: star burst at the pole, ground ring pushing outward
        if (this.sealFlash > 0.04F) {
            final double pole = m.y + this.crownRadius * this.breath(t);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, m.x, pole, m.z,
                    (float) (this.crownRadius * 0.25D * this.sealFlash), 0.03F * this.scale, 6,
                    CORE, ICE, 0.45F * this.sealFlash * this.fade, t * 0.2F);
            FxGeometry.ring(buffer, cam, m.x, m.y + LIFT, m.z,
                    (float) (cr * (1.0D + 0.3D * (1.0F - this.sealFlash))), 0.16F * this.scale,
                    CORE, 0.4F * this.sealFlash * this.fade, 24);
        }
        // shell trail: one ice band migrating edge->pole (shell pulse)
        if (t > this.sealTick) {
            // The band climbs from the cap to the pole about every 33 ticks; the sine of k fades
            // it in and out at both ends so the wrap never pops.
            final double k = ((t - this.sealTick) * 0.03D) % 1.0D;
            final double lat = CAP_LAT + (Math.PI / 2.0D - CAP_LAT) * k;
            final float br = (float) (this.crownRadius * this.breath(t) * Math.cos(lat));
            if (br > 0.05F) {
                FxGeometry.ringDir(buffer, cam, m.x, m.y + this.crownRadius * Math.sin(lat), m.z,
                        UP, br, 0.08F * this.scale, ICE, 0.18F * (float) Math.sin(k * Math.PI) * h
                        , 28);
            }
        }
    }

    @Override
    protected void renderDark(final VertexConsumer fog, final Vec3 cam, final Vector3f camLeft,
                               final Vector3f camUp, final float t) {
        if (this.mark == null) {
            return;
        }
        final Vec3 m = this.mark();
        final float h = hold(t) * this.fade;
        final float r = this.rise(t);
        final double cr = this.curtainRadius(t);
        // curtain wall segments standing on the shared ground-rim corners
        if (r > 0.02F) {
            // Walls are drawn between shared corners i and i + 1, so neighbouring segments meet
            // with no seams.
            final float height = (float) (this.curtainHeight() * r);
            for (int i = 0; i < CURTAIN_SEGMENTS; i++) {
                final Vec3 a = this.corner(i, cr);
                final Vec3 b = this.corner(i + 1, cr);
                FxGeometry.wall(fog, cam, a, b, height, RIME, CORE, 0.22F * h, 0.05F * h);
            }
        }
        // the dome shell: a band from the cap latitude up to the sealing edge
        final float s = this.seal(t);
        if (s > 0.01F) {
            final float radius = (float) (this.crownRadius * this.breath(t));
            final float latTo = (float) this.edgeLat(t);
            // The shell band starts at the cap latitude, the curtain top, and grows toward the
            // pole as the seal advances.
            FxGeometry.sphereBand(fog, cam, m, UP, radius, (float) CAP_LAT, latTo,
                    CAP_RINGS, CAP_SIDES, RIME, CORE, 0.18F * h, 0.07F * h);
        }
    }

}
