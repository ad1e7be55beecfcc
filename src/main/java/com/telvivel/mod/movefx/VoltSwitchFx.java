/*
 * Drives a timed lightning effect in which onTick advances per-tick state and renderCore reads
 * that state every frame to draw geometry. Ages up to CHARGE_TICKS gather a charge, the next
 * STRIKE_TICKS ticks may fire strikes, and from EXIT_AT a discharge runs behind the source. The
 * two methods share flashTick, flashSeed, glow, exit and age, and the intensities decay at the end
 * of each tick. boltSheath turns a seed into a repeatable jagged path, so one strike keeps the
 * same shape across frames.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Volt Switch. A charge gathers at the source with orbiting arcs, then jagged bolts repeatedly strike the impact
 * point, forking out across the ground there. Later a discharge cone with branching ribs streams out behind the
 * source, leaving trailing sparks.
 */
final class VoltSwitchFx extends AbstractMoveFx {
    private static final int WHITE = 0xFFFFFFF4, YELLOW = 0xFFFFE34A, AMBER = 0xFFFFA71A;
    private static final int DEEP = 0xFF8A5A00, SCORCH = 0xFF2A2622;

    private static final int CHARGE_TICKS = 8;   // charge gathering phase
    /**
     * With s = age - CHARGE_TICKS, strikes can fire for s from 1 to 12, which is ages 9 through
     * 20.
     */
    private static final int STRIKE_TICKS = 12;  // window after the charge in which strikes may flash
    private static final int EXIT_AT = 28;       // age at which the discharge starts
    private static final int ROOTS = 5;
    private static final int EXIT_RIBS = 5;

    /**
     * A value of -1 means no strike has fired yet, and renderCore draws the source-to-impact bolt
     * only once this is zero or more.
     */
    private int flashTick = -1;

    /**
     * One seed is shared by every bolt of a strike, so the stacked layers trace the same path and
     * stay put for the two ticks it is shown.
     */
    private long flashSeed;
    /**
     * Both values are set to 1 and then decay each tick. glow (times 0.72) falls below the 0.03
     * draw threshold after 11 ticks, and exit (times 0.9) after 34.
     */
    private float glow, exit;
    /**
     * This latch makes the discharge burst and its sounds fire once, on the first tick at or after
     * EXIT_AT.
     */
    private boolean left;

    VoltSwitchFx(final Vec3 source, final Entity target, final Vec3 targetFallback, final float scale, final int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    @Override
    protected void onTick() {
        if (this.age <= CHARGE_TICKS) {
            this.gatherSelf(0.8f);
        }
        if (this.age == CHARGE_TICKS) {
            this.thrustSelf(0f);
        }
        if (this.age == 1) {
            this.sound(this.source, SoundEvents.BEACON_POWER_SELECT, 0.6f, 1.6f);
        }

        if (this.age <= CHARGE_TICKS) {
            for (int i = 0; i < 3; i++) {
                final double ph = this.age * 0.9 + i * 2.1;
                // The orbit radius shrinks as the charge builds: (0.9 - age*0.06)*scale gives 0.84
                // at age 1 and 0.42 at age 8. The three motes sit 2.1 rad apart and advance 0.9
                // rad per tick.
                final Vec3 r = this.source.add(this.aroundAim(ph).scale((0.9 - this.age * 0.06) * this.scale));
                this.mote(r, this.aroundAim(ph + 1.6).scale(0.05), 5, 0.08f * this.scale, WHITE, YELLOW, 0f, 0.92f);
            }
            // On even ages this hums four times (ages 2, 4, 6 and 8), with the pitch rising from
            // 1.9 to 2.2.
            if (this.age % 2 == 0) {
                this.sound(this.source, SoundEvents.BEACON_AMBIENT, 0.3f, 1.8f + this.age * 0.05f);
            }
        } else {
            final int s = this.age - CHARGE_TICKS;
            // The first tick after the charge always strikes. Each later tick through s=12 strikes
            // with a 1-in-3 chance.
            if (s <= STRIKE_TICKS && (s == 1 || this.rnd.nextInt(3) == 0)) {
                this.flashTick = this.age;
                // A new seed per strike gives each flash a different bolt and fork shape.
                this.flashSeed = this.rnd.nextLong();
                // Resetting glow to 1 re-arms the strike-point drawing in renderCore.
                this.glow = 1f;
                // Only the first strike plays the heavy sounds, applies trauma and hits the
                // target. Later flashes are visual, with a quieter crack.
                if (s == 1) {
                    this.sound(this.impactPoint, SoundEvents.FIREWORK_ROCKET_BLAST, 0.9f, 1.8f);
                    this.sound(this.impactPoint, SoundEvents.CONDUIT_ATTACK_TARGET, 0.7f, 1.6f);
                    this.traumaNear(0.18f, 24);
                    this.strikeTarget(0.9f, React.SNAP);
                } else {
                    this.sound(this.impactPoint, SoundEvents.FIREWORK_ROCKET_BLAST, 0.3f, 2.0f);
                }
                for (int i = 0; i < 6; i++) {
                    this.mote(this.impactPoint, this.jitter(0.28).add(0, 0.1, 0), 8 + this.rnd.nextInt(6), 0.07f * this.scale, WHITE, YELLOW, 0.02f, 0.94f);
                }
                // About half of the strikes leave a scorch puff.
                if (this.rnd.nextBoolean()) {
                    this.puff(this.impactPoint.add(this.jitter(0.3)), new Vec3(0, 0.05, 0), 20, 0.28f, 0.02f, SCORCH, 0.24f);
                }
            }
            // Sparks cling to the target body on even ages with s between 2 and 20, so from age 10
            // to age 28.
            if (s > 1 && s <= STRIKE_TICKS + 8 && this.age % 2 == 0) {
                this.mote(this.onTargetBody(), this.jitter(0.05), 6, 0.06f * this.scale, YELLOW, AMBER, 0f, 0.9f);
            }
        }

        if (this.age >= EXIT_AT) {
            if (!this.left) {
                this.left = true;
                this.exit = 1f;
                this.sound(this.source, SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.9f, 1.4f);
                this.sound(this.source, SoundEvents.BREEZE_SHOOT, 0.7f, 1.5f);
                for (int i = 0; i < 20; i++) {
                    // The burst motes fly backwards along the aim at a speed of 0.25 to 0.45, plus
                    // a little jitter.
                    this.mote(this.source.add(this.jitter(0.3)), this.dir.scale(-0.25 - this.rnd.nextDouble() * 0.2).add(this.jitter(0.05)), 10 + this.rnd.nextInt(6), 0.07f * this.scale, WHITE, YELLOW, 0f, 0.93f);
                }
            }
            if (this.age % 2 == 0) {
                // Trailing sparks appear at a random point up to 2.5*scale behind the source.
                this.mote(this.source.subtract(this.dir.scale(this.rnd.nextDouble() * 2.5 * this.scale)).add(this.jitter(0.15)), this.jitter(0.02), 6, 0.05f * this.scale, YELLOW, AMBER, 0f, 0.9f);
            }
        }

        // Decay runs after this tick's updates, so a strike that sets glow to 1 is first rendered
        // at 0.72.
        this.glow *= 0.72f;
        this.exit *= 0.9f;
    }

    @Override
    protected void renderCore(final VertexConsumer vc, final Vec3 c, final Vector3f L, final Vector3f U, final float t) {
        // 1) gathering charge around the source with orbiting arcs.
        if (this.age <= CHARGE_TICKS && !this.dying) {
            // grow climbs from 0 to 1 over the charge. At age 0 every alpha here is zero.
            final float grow = (float) this.age / CHARGE_TICKS;
            // The orbit radius contracts from scale at age 0 to 0.5*scale at age 8.
            final float oR = (1.0f - grow * 0.5f) * this.scale;
            FxGeometry.cylinder(vc, c, this.source.subtract(this.dir.scale(0.9 * this.scale)), this.source.add(this.dir.scale(0.9 * this.scale)), oR * 0.72f, oR * 0.55f, 10, DEEP, YELLOW, 0.1f * grow * this.fade, 0.2f * grow * this.fade);
            for (int i = 0; i < 3; i++) {
                final double ph = t * 0.6 + i * 2.1;
                // The seed includes age, so the arcs change shape each tick but hold steady
                // between frames of the same tick.
                FxGeometry.bolt(vc, c, L, U, this.source.add(this.aroundAim(ph).scale(oR)), this.source.add(this.aroundAim(ph + 2.2).scale(oR)), this.flashSeed + i + this.age, 0.035f * this.scale, YELLOW, 0.55f * grow * this.fade, 5);
            }
            FxGeometry.puff(vc, c, L, U, this.source.x, this.source.y, this.source.z, 0.25f * this.scale * grow, WHITE, YELLOW, 0.5f * grow * this.fade, 8);
        }

        // 2) the source-to-impact bolt, shown for two ticks after each strike.
        if (this.flashTick >= 0 && this.age - this.flashTick <= 1 && !this.dying) {
            // Both sheaths use the same seed and 9 segments, so the wide dark layer and the narrow
            // bright layer follow one path.
            boltSheath(vc, c, this.source, this.impactPoint, this.flashSeed, 9, 0.30f * this.scale, 0.12f * this.scale, 6, DEEP, YELLOW, 0.10f * this.fade, 0.22f * this.fade);
            boltSheath(vc, c, this.source, this.impactPoint, this.flashSeed, 9, 0.13f * this.scale, 0.05f * this.scale, 5, YELLOW, WHITE, 0.18f * this.fade, 0.36f * this.fade);
            for (int i = 0; i < 3; i++) {
                // A seed spacing of 977 gives three distinct bolts. Each is drawn at three widths
                // with its own seed so the layers nest.
                final long seed = this.flashSeed + i * 977L;
                FxGeometry.bolt(vc, c, L, U, this.source, this.impactPoint, seed, 0.20f * this.scale, DEEP, 0.25f * this.fade, 9);
                FxGeometry.bolt(vc, c, L, U, this.source, this.impactPoint, seed, 0.10f * this.scale, YELLOW, 0.60f * this.fade, 9);
                FxGeometry.bolt(vc, c, L, U, this.source, this.impactPoint, seed, 0.04f * this.scale, WHITE, 0.98f * this.fade, 9);
            }
        }

        // 3) the glowing strike point with forks running into the ground.
        if (this.glow > 0.03f) {
            FxGeometry.sphereBand(vc, c, this.impactPoint, this.dir, 0.55f * this.scale * this.glow, -1f, 1f, 3, 12, AMBER, WHITE, 0.26f * this.glow * this.fade, 0.48f * this.glow * this.fade);
            FxGeometry.puff(vc, c, L, U, this.impactPoint.x, this.impactPoint.y, this.impactPoint.z, 0.6f * this.scale * this.glow, WHITE, YELLOW, 0.6f * this.glow * this.fade, 10);
            // jagged forks from the strike point out across the ground.
            final Vec3 g = this.ground();
            for (int i = 0; i < ROOTS; i++) {
                // Adding glow to the angle turns the forks slightly as glow decays. For example, a
                // drop from 0.72 to 0.52 rotates them by 0.2 rad.
                final double a = Math.PI * 2 * i / ROOTS + this.glow;
                // The fork ends lie on a ring of radius 1.1*scale around the ground point, lifted
                // by 0.05.
                final Vec3 to = g.add(Math.cos(a) * 1.1 * this.scale, 0.05, Math.sin(a) * 1.1 * this.scale);
                FxGeometry.bolt(vc, c, L, U, this.impactPoint, to, this.flashSeed + i * 613L, 0.055f * this.scale, AMBER, 0.55f * this.glow * this.fade, 5);
                FxGeometry.bolt(vc, c, L, U, this.impactPoint, to, this.flashSeed + i * 613L, 0.020f * this.scale, WHITE, 0.75f * this.glow * this.fade, 5);
            }
            FxGeometry.starBurst(vc, c, L, U, this.impactPoint.x, this.impactPoint.y, this.impactPoint.z, 0.30f * this.scale * this.glow, 0.06f * this.scale, 6, YELLOW, WHITE, 0.30f * this.glow * this.fade, t * 0.4f);
        }

        // 4) the discharge: a cone trailing behind the source plus branching ribs.
        if (this.exit > 0.03f && !this.dying) {
            // The cone's tail lengthens as exit decays. It sits 1.0*scale behind the source at
            // exit=1 and about 4.4*scale behind at exit=0.03, while the radius shrinks.
            final Vec3 back = this.source.subtract(this.dir.scale((1.0 + (1f - this.exit) * 3.5) * this.scale));
            FxGeometry.cylinder(vc, c, this.source, back, 0.42f * this.scale * this.exit, 0.02f * this.scale, 8, WHITE, YELLOW, 0.45f * this.exit * this.fade, 0f);
            FxGeometry.segment(vc, c, L, U, this.source, back, 0.35f * this.scale * this.exit, YELLOW, 0.50f * this.exit * this.fade);
            FxGeometry.segment(vc, c, L, U, this.source, back, 0.14f * this.scale * this.exit, WHITE, 0.80f * this.exit * this.fade);
            for (int i = 0; i < EXIT_RIBS; i++) {
                final Vec3 ax = this.aroundAim(i * Math.PI * 2 / EXIT_RIBS + t * 0.12);
                final Vec3 f0 = this.source.add(ax.scale(0.75 * this.scale));
                // Each rib bends at 1.1*scale behind the source. Its radial spread narrows with
                // exit before it converges on back.
                final Vec3 f1 = this.source.subtract(this.dir.scale(1.1 * this.scale)).add(ax.scale(0.95 * this.scale * this.exit));
                FxGeometry.cylinder(vc, c, f0, f1, 0.10f * this.scale * this.exit, 0.07f * this.scale * this.exit, 5, YELLOW, WHITE, 0.55f * this.exit * this.fade, 0.45f * this.exit * this.fade);
                FxGeometry.cylinder(vc, c, f1, back, 0.07f * this.scale * this.exit, 0.01f * this.scale, 5, WHITE, YELLOW, 0.45f * this.exit * this.fade, 0f);
            }
            FxGeometry.starBurst(vc, c, L, U, this.source.x, this.source.y, this.source.z, 0.30f * this.scale * this.exit, 0.06f * this.scale, 6, WHITE, YELLOW, 0.30f * this.exit * this.fade, t * 0.5f);
            // The ring widens from 0.3*scale toward about 1.75*scale as exit fades.
            MoveFxDraw.camRing(vc, c, L, U, this.source, (0.3f + (1f - this.exit) * 1.5f) * this.scale, 0.15f * this.scale, YELLOW, 0.5f * this.exit * this.fade, 22);
        }
    }

    /** A jagged chain of tapered cylinders from a to b, with radius, colour and alpha interpolated along its length. */
    private static void boltSheath(final VertexConsumer vc, final Vec3 c, final Vec3 a, final Vec3 b, final long seed,
                                   final int segs, final float rA, final float rB, final int sides, final int cA, final int cB,
                                   final float alA, final float alB) {
        // A fresh Random seeded per call makes the path deterministic, so the same seed rebuilds
        // the same bolt every frame.
        final Random r = new Random(seed);
        Vec3 prev = a;
        for (int i = 1; i <= segs; i++) {
            final float t = (float) i / segs;
            final Vec3 straight = a.lerp(b, t);
            // The offset is a tent shape: 0 at both ends and 0.45 at the middle. With 9 segments,
            // t=4/9 gives (1-1/9)*0.45 = 0.4. It is not multiplied by scale.
            final double off = (1f - Math.abs(t * 2f - 1f)) * 0.45;
            // The final vertex snaps exactly to b, so the bolt always lands on the endpoint
            // whatever the jitter.
            final Vec3 next = (i == segs) ? b : straight.add((r.nextDouble() - 0.5) * 2 * off, (r.nextDouble() - 0.5) * 2 * off, (r.nextDouble() - 0.5) * 2 * off);
            final float t0 = (float) (i - 1) / segs;
            // Each segment interpolates from t0 to t. Neighbouring segments therefore meet with
            // matching radius, colour and alpha, and the taper runs continuously from a to b.
            FxGeometry.cylinder(vc, c, prev, next, rA + (rB - rA) * t0, rA + (rB - rA) * t, sides, FxGeometry.lerpColor(cA, cB, t0), FxGeometry.lerpColor(cA, cB, t), alA + (alB - alA) * t0, alA + (alB - alA) * t);
            prev = next;
        }
    }
}
