/*
 * Plays a timed beam effect from a source point toward a target in four phases chosen by age:
 * charge, sustained beam, cut-away and smoking cooldown. The constructor rescales the phase
 * boundaries onto the instance's duration, and onTick walks the phases, using one-shot flags so
 * each phase's opening sounds and bursts fire once. onTick also fills the shared contracts and
 * plates lists and the core, swell and muzzle levels, which the two render methods read every
 * frame. renderCore draws the bright layers, and renderDark draws the floor scar that outlasts the
 * beam.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Hyper Beam: a charge that pulls heat rings onto the source, a sustained beam that swells at the
 * target and scorches a line across the floor, then a cut that sweeps the beam away and a smoking
 * cooldown.
 */
final class HyperBeamFx extends AbstractMoveFx {
    /**
     * Colours are packed ARGB with full alpha, running from white-hot through amber and orange to
     * ember, then the dark scorch and smoke tones.
     */
    private static final int WHITE      = 0xFFFFFDF2;
    private static final int AMBER      = 0xFFFFC257;
    private static final int ORANGE     = 0xFFFF6A0F;
    private static final int EMBER      = 0xFFC42E05;
    private static final int SCORCH     = 0xFF1A1310;
    private static final int SMOKE      = 0xFF3A322C;

    /** Phase anchors, in ticks at the nominal length. */
    private static final int NOMINAL = 68;
    private static final int CHARGE_END = 18;   // charge ends, beam fires
    private static final int SWELL = 34;        // beam swells at the target
    private static final int BEAM_END = 44;     // beam starts to cut away
    private static final int CUT_END = 52;      // cut finishes, cooldown begins

    private static final double OVERSHOOT = 20.0;   // how far past the impact point the beam runs
    private static final float BORE = 1.25F;        // base beam radius (blocks) at scale 1

    /**
     * Side counts for the beam cylinders and rings, and the counts and lifetimes of spawned rings
     * and plates.
     */
    private static final int BORE_SIDES = 16;
    private static final int TRAVEL_RINGS = 6;
    private static final int RING_SIDES = 14;
    private static final int MUZZLE_SPOKES = 4;
    /**
     * A heat ring is spawned every second charge tick and dropped after eight ticks, so at most
     * five are alive at once; the cap of ten is never reached with these values.
     */
    private static final int CONTRACT_EVERY = 2;
    private static final int CONTRACT_LIFE = 8;
    private static final int MAX_CONTRACTS = 10;

    private static final int SCORCH_PLATES = 22;
    private static final int CRATER_PLATES = 8;
    private static final int FEET_CRACKS = 6;
    private static final int CRACK_LIFE = 44;
    /**
     * Float pi / 2, passed to sphereBand so the band covers a full sphere from pole to pole.
     */
    private static final float HALF_PI = 1.5707964F;

    /**
     * One contracting heat ring: the tick it was born and a random angle in [0, pi) fed to
     * aroundAim as the ring's axis.
     */
    private static final class Contract {
        int born;
        float tilt;
    }

    /** Scorch slab / crack stroke: two base points plus a perpendicular side and half-width. */
    private static final class Plate {
        /**
         * Plate endpoints already sit 0.02 above fieldY so they draw just over the floor.
         */
        Vec3 start;
        Vec3 end;
        Vec3 side;
        /**
         * Half the slab width; each side edge is start/end shifted by side scaled by this value.
         */
        double half;
        int born;
        /**
         * Cracks use their own 44-tick cooling time, and renderCore draws no glow for them.
         */
        boolean crack;
    }

    /**
     * Both lists are only added to or pruned on tick and read in render; plates is never pruned,
     * so the scar lasts for the whole effect.
     */
    private final List<Contract> contracts = new ArrayList<>();
    private final List<Plate> plates = new ArrayList<>();
    /**
     * Read once in the field initializer, after the superclass constructor has run; every
     * floor-level point here uses this height.
     */
    private final double fieldY = targetBox.minY;

    /**
     * Phase boundaries in ticks. The constructor keeps them strictly increasing with minimum gaps
     * of 6, 4 and 4 ticks, however short the duration is.
     */
    private final int chargeEnd;
    private final int swellAt;
    private final int beamEnd;
    private final int cutEnd;

    /**
     * core rises linearly during the charge. swell and muzzle are set to 1 at their trigger
     * moments and then decay each tick.
     */
    private float core;     // 0..1 ignition strength
    private float swell;    // 1..0 shockwave pulse
    private float muzzle;   // 1..0 muzzle bloom after the fire moment
    /**
     * One-shot latches, each set on the first tick of its phase or event so that event's sounds
     * and bursts play once.
     */
    private boolean fired;
    private boolean touched;
    private boolean swelled;
    private boolean cut;
    private boolean spent;

    HyperBeamFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Example for a 20-tick duration: beats of 5, 10, 13 and 15 become 5, max(11, 10) = 11,
        // max(15, 13) = 15 and max(19, 15) = 19, so the floors take over. At 68 ticks the anchors
        // stay 18, 34, 44 and 52.
        this.chargeEnd = beat(CHARGE_END);
        this.swellAt = Math.max(this.chargeEnd + 6, beat(SWELL));
        this.beamEnd = Math.max(this.swellAt + 4, beat(BEAM_END));
        this.cutEnd = Math.max(this.beamEnd + 4, beat(CUT_END));
    }

    /** Scale a nominal-68-tick animation anchor onto this instance's duration. */
    private int beat(int nominal) {
        // Rounds and clamps to at least 1, so chargeEnd is never zero and the charge's age /
        // chargeEnd division cannot divide by zero. Example: a 34-tick duration maps 18 to
        // round(18 * 34 / 68) = 9.
        return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL));
    }

    /** The point directly under the user's feet at field height - crack and scorch-line origin. */
    private Vec3 userFeet() {
        // Keeps the source's horizontal position and drops it to fieldY, so scorch lines and
        // cracks lie flat on the floor even when the source is in the air.
        return new Vec3(source.x, fieldY, source.z);
    }

    /** Far end of the beam: past the target along the locked shot, clipped to the overshoot cap. */
    private Vec3 far() {
        // By default the beam runs the full overshoot past impactPoint along dir.
        double run = OVERSHOOT;
        // Only a shot angled downward can reach the floor; the small threshold also avoids
        // dividing by a near-zero dir.y.
        if (dir.y < -0.0001) {
            // Distance along dir at which the beam drops to 0.6 above the floor. Example:
            // impactPoint 1.6 above fieldY with dir.y = -0.5 gives (-1.0) / (-0.5) = 2 blocks.
            run = Math.min(run, (fieldY + 0.6 - impactPoint.y) / dir.y);
        }
        // The floor of 2 also catches a negative run, which happens when impactPoint is already
        // below fieldY + 0.6.
        return impactPoint.add(dir.scale(Math.max(2.0, run)));
    }

    private float bore() {
        // The swell widens the beam by up to 55%. At scale 1 and swell 1 this gives 1.25 * 1.55 =
        // 1.9375 blocks, and it shrinks back as swell decays by 0.88 per tick.
        return BORE * scale * (1.0F + swell * 0.55F);
    }

    /** Where the beam's tail is: rooted at the source until the beam ends, then racing to the far end. */
    private Vec3 beamFrom(float t) {
        if (t <= this.beamEnd) return this.source;
        // k goes from 0 to 1 across the cut. Squaring it makes the tail start slowly and speed up:
        // halfway through the cut the tail has moved only a quarter of the way to far().
        float k = Math.min(1.0F, (t - this.beamEnd) / (float) (this.cutEnd - this.beamEnd));
        return this.source.lerp(far(), k * k);
    }

    /** Beam intensity envelope: fast in, then eaten away by the cut. */
    private float beamAlpha(float t) {
        // No beam while dying, during the charge, or after the cut.
        if (this.dying || t <= this.chargeEnd || t > this.cutEnd) return 0.0F;
        // Fades in over two ticks after firing. Example: one tick past chargeEnd gives 0.5.
        float in = Math.min(1.0F, (t - this.chargeEnd) / 2.0F);
        float out = t > this.beamEnd ? Math.max(0.0F, 1.0F - (t - this.beamEnd) / (float) (this.cutEnd - this.beamEnd)) : 1.0F;
        // The cut only lowers intensity to 35%, so the beam stays visible until its tail reaches
        // the far end, then drops to zero once t passes cutEnd.
        return in * (0.35F + 0.65F * out);
    }

    /** 1 = white-hot, 0 = gone dark/cold. */
    private float heat(Plate p, float t) {
        // Scorch plates cool over the rest of the effect after firing, but never faster than 12
        // ticks. Example: at 68 ticks a scorch plate lasts 68 - 18 = 50 ticks, while a crack
        // always lasts 44.
        float life = (t - p.born) / (float) (p.crack ? CRACK_LIFE : Math.max(12, this.duration - this.chargeEnd));
        return Math.max(0.0F, 1.0F - life);
    }

    /** The burn: a widening line of scorch slabs under the shot plus a crater ring at the far end. */
    private void burnLine() {
        // Runs once, on the fire tick. swell is still zero then, so every width here uses the
        // unswollen bore.
        Vec3 origin = userFeet();
        Vec3 goal = new Vec3(far().x, this.fieldY, far().z);
        Vec3 run = goal.subtract(origin);
        // Horizontal perpendicular to the run. When the far end lies straight below the feet the
        // run has no length, so a fixed x axis stands in as the side.
        Vec3 side = new Vec3(-run.z, 0.0, run.x);
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        for (int i = 0; i < SCORCH_PLATES; i++) {
            // Splits the feet-to-far-end line into 22 equal slabs that join end to end.
            double u0 = i / (double) SCORCH_PLATES;
            double u1 = (i + 1) / (double) SCORCH_PLATES;
            Plate p = new Plate();
            p.start = origin.add(run.scale(u0)).add(0, 0.02, 0);
            p.end = origin.add(run.scale(u1)).add(0, 0.02, 0);
            p.side = side;
            // Width grows and wavers along the run. Example at scale 1: the first slab has u0 = 0,
            // giving a half-width of 1.25 * 1.1 = 1.375.
            p.half = bore() * (1.1 + 0.5 * Math.sin(u0 * 7) + u0 * 0.5);
            p.born = this.age;
            this.plates.add(p);
        }
        // goal is already at fieldY, so the crater centre is the far end of the scorch line.
        Vec3 crater = new Vec3(goal.x, this.fieldY, goal.z);
        for (int i = 0; i < CRATER_PLATES; i++) {
            // Eight spokes spaced 45 degrees apart, turned by 0.3 rad, each starting 0.4 bore out
            // with a random length and width.
            double ang = i * (Math.PI / 4) + 0.3;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Plate p = new Plate();
            p.start = crater.add(out.scale(bore() * 0.4)).add(0, 0.02, 0);
            p.end = crater.add(out.scale(bore() * (2.0 + rnd.nextDouble() * 2.4))).add(0, 0.02, 0);
            p.side = new Vec3(-out.z, 0, out.x);
            p.half = bore() * (0.45 + rnd.nextDouble() * 0.45);
            p.born = this.age;
            this.plates.add(p);
        }
    }

    /** Stress cracks radiating from the user's feet while the charge howls. */
    private void crackFloor() {
        Vec3 feet = userFeet();
        // Each crack points in a random horizontal direction and starts 0.3 out from the feet so
        // the strokes do not meet at one point.
        double angle = rnd.nextDouble() * Math.PI * 2;
        Vec3 out = new Vec3(Math.cos(angle), 0, Math.sin(angle));
        Plate p = new Plate();
        p.start = feet.add(out.scale(0.3)).add(0, 0.02, 0);
        p.end = feet.add(out.scale(1.2 + rnd.nextDouble() * 2.2)).add(0, 0.02, 0);
        p.side = new Vec3(-out.z, 0, out.x);
        p.half = 0.12 + rnd.nextDouble() * 0.18;
        p.born = this.age;
        p.crack = true;
        this.plates.add(p);
    }

    @Override
    protected void onTick() {
        // Each phase block ends with a return, so exactly one phase runs per tick. The phase is
        // chosen only by comparing age with the boundaries.
        if (this.age <= this.chargeEnd) {
            // Reaches exactly 1 on the last charge tick.
            this.core = this.age / (float) this.chargeEnd;
            braceSelf(0.6F + this.core * 0.4F);
            if (this.age == 1) {
                sound(this.source, SoundEvents.WARDEN_SONIC_CHARGE, 1.0F, 0.6F);
                sound(this.source, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.8F, 0.5F);
                sound(this.source, SoundEvents.BEACON_ACTIVATE, 0.7F, 0.4F);
            }
            // Heat rings that contract onto the source.
            if (this.age % CONTRACT_EVERY == 0 && this.contracts.size() < MAX_CONTRACTS) {
                Contract k = new Contract();
                k.born = this.age;
                k.tilt = (float) (rnd.nextDouble() * Math.PI);
                this.contracts.add(k);
                // Pitch rises with core, from 0.7 to 1.8 over the charge.
                sound(this.source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5F, 0.7F + this.core * 1.1F);
            }
            if (this.age % 4 == 0) {
                sound(this.source, SoundEvents.BEACON_AMBIENT, 0.4F + this.core * 0.4F, 0.6F + this.core * 0.9F);
                if (this.plates.size() < FEET_CRACKS) crackFloor();
            }
            // Inward trickle onto the source.
            for (int i = 0; i < 4; i++) {
                // Motes start (3.0 - 1.8 * core) blocks out, which shrinks from 3 to 1.2 as the
                // charge builds. Their velocity is the negated outward vector, so they drift
                // inward onto the source.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.30)).normalize().scale((3.0 - this.core * 1.8) * this.scale);
                mote(this.source.add(out), out.normalize().scale(-0.18 - this.core * 0.12), 9,
                        (0.06F + 0.05F * this.core) * this.scale,
                        rnd.nextBoolean() ? WHITE : AMBER, ORANGE, 0.0F, 0.97F);
            }
            // Dust fountaining off the floor under the user.
            if (this.age % 3 == 0) {
                puff(userFeet().add(jitter(0.8)).add(0, 0.1, 0),
                        jitter(0.02).add(0, 0.03, 0), 22 + rnd.nextInt(10),
                        0.30F, 0.04F, SMOKE, 0.22F);
            }
            // Runs after the spawn so the new ring counts toward the cap first. Rings older than
            // CONTRACT_LIFE are dropped, matching the f > 1 cutoff in renderCore.
            this.contracts.removeIf(k -> this.age - k.born > CONTRACT_LIFE);
            return;
        }
        if (this.age <= this.beamEnd) {
            // The fire tick lays the whole scorch line at once through burnLine. Because plates
            // then holds more than six entries, no further cracks are added.
            if (!this.fired) {
                this.fired = true;
                this.muzzle = 1.0F;
                thrustSelf(0.0F);
                sound(this.source, SoundEvents.WARDEN_SONIC_BOOM, 1.0F, 0.55F);
                sound(this.source, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.5F);
                sound(this.source, SoundEvents.BLAZE_SHOOT, 1.0F, 0.4F);
                traumaNear(0.5F, 40.0);
                burnLine();
            }
            braceSelf(1.0F);
            pressTarget(1.0F);
            // Decays by 8% per tick but stays at least 0.35 for the rest of the beam phase. The
            // swell resets it to 1.
            this.muzzle = Math.max(0.35F, this.muzzle * 0.92F);

            if (this.age % 2 == 0) {
                sound(this.source.add(this.dir.scale(this.surfaceDist * 0.5)), SoundEvents.FIRE_AMBIENT, 0.7F, 0.35F);
            }
            if (this.age % 5 == 0) {
                sound(this.impactPoint, SoundEvents.BLAZE_SHOOT, 0.5F, 0.4F + this.rnd.nextFloat() * 0.2F);
            }
            // The first hit on the target comes two ticks after firing, once the fade-in is
            // complete.
            if (!this.touched && this.age >= this.chargeEnd + 2) {
                this.touched = true;
                sound(this.impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.8F, 0.9F);
                sound(this.impactPoint, SoundEvents.IRON_GOLEM_DAMAGE, 0.6F, 0.5F);
                traumaNear(0.3F, 30.0);
                strikeTarget(0.8F, React.SNAP);
            }
            // The swell is the heavier second hit. It sets swell and muzzle back to 1, which
            // briefly widens the bore and the bloom.
            if (!this.swelled && this.age >= this.swellAt) {
                this.swelled = true;
                this.swell = 1.0F;
                this.muzzle = 1.0F;
                sound(this.impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.4F);
                sound(this.impactPoint, SoundEvents.WARDEN_SONIC_BOOM, 1.0F, 0.4F);
                sound(this.impactPoint, SoundEvents.MACE_SMASH_AIR, 0.9F, 0.4F);
                traumaNear(0.9F, 46.0);
                strikeTarget(1.6F, React.CRUMPLE);
                for (int i = 0; i < 40; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                    // Sparks are scattered along the first 40% of the overshoot past the impact
                    // point and pushed downrange.
                    mote(this.impactPoint.add(this.dir.scale(rnd.nextDouble() * OVERSHOOT * 0.4)),
                            out.scale(0.3 + rnd.nextDouble() * 0.45).add(this.dir.scale(0.2)),
                            16 + this.rnd.nextInt(12), 0.10F * this.scale,
                            rnd.nextBoolean() ? WHITE : ORANGE, EMBER, 0.02F, 0.95F);
                }
                for (int i = 0; i < 12; i++) {
                    puff(this.impactPoint.add(this.dir.scale(rnd.nextDouble() * 6)).add(jitter(0.8)),
                            jitter(0.05).add(0, 0.05, 0), 28 + this.rnd.nextInt(14), 0.55F, 0.07F, SMOKE, 0.32F);
                }
            }
            // Decays every beam tick, including the swell tick itself: 0.88 after it, and about
            // 0.28 ten ticks later.
            this.swell *= 0.88F;

            // Kinetic churn along the beam.
            for (int i = 0; i < 3; i++) {
                double along = this.rnd.nextDouble();
                // A random point along the full drawn beam, from source to far().
                Vec3 on = this.source.add(far().subtract(this.source).scale(along));
                Vec3 out = aroundAim(this.rnd.nextDouble() * Math.PI * 2).scale(bore() * 0.9);
                mote(on.add(out), this.dir.scale(0.45).add(out.normalize().scale(0.08)),
                        10 + this.rnd.nextInt(6), 0.08F * this.scale,
                        this.rnd.nextInt(3) == 0 ? WHITE : AMBER, ORANGE, 0.006F, 0.97F);
            }
            // Smoke boiling up along the beam's path.
            if (this.age % 2 == 0) {
                Vec3 on = this.source.add(this.dir.scale(this.surfaceDist * (0.3 + rnd.nextDouble() * 0.6)));
                puff(on.add(jitter(bore())), new Vec3(0, 0.05, 0).add(jitter(0.02)),
                        22 + this.rnd.nextInt(10), 0.40F, 0.05F, SMOKE, 0.18F);
            }
            return;
        }
        if (this.age <= this.cutEnd) {
            // The cut's opening sounds play once at the source and once at the far end the tail is
            // racing toward.
            if (!this.cut) {
                this.cut = true;
                sound(this.source, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.9F, 0.6F);
                sound(this.source, SoundEvents.FIRE_EXTINGUISH, 0.8F, 0.5F);
                sound(this.far(), SoundEvents.BREEZE_SHOOT, 0.7F, 0.4F);
            }
            // Much faster decay than during the beam, so the bloom drops below the 0.03 draw
            // threshold within about ten cut ticks.
            this.muzzle *= 0.7F;
            // Sparks shed from the beam's receding tail.
            Vec3 head = beamFrom(this.age);
            for (int i = 0; i < 3; i++) {
                mote(head.add(jitter(bore() * 0.8)), this.dir.scale(0.6).add(jitter(0.06)),
                        8 + this.rnd.nextInt(4), 0.08F * this.scale, WHITE, ORANGE, 0.004F, 0.97F);
            }
            return;
        }
        // The cooldown's opening actions run once. After that, smoke and embers leave the muzzle
        // every second tick until the effect ends.
        if (!this.spent) {
            this.spent = true;
            swaySelf(3, 13.0F);
            recoilSelf(0.6F, 0.0F);
            sound(this.source, SoundEvents.BEACON_DEACTIVATE, 0.8F, 0.5F);
            sound(this.source, SoundEvents.PLAYER_BURP, 0.35F, 0.5F);
        }
        if (this.age % 2 == 0) {
            puff(this.source.add(this.dir.scale(0.3)).add(jitter(0.25)),
                    this.dir.scale(0.03).add(0, 0.06, 0).add(jitter(0.02)),
                    30 + this.rnd.nextInt(14), 0.36F, 0.055F, SMOKE, 0.34F);
            mote(this.source.add(this.dir.scale(0.3)).add(jitter(0.20)),
                    new Vec3(0, 0.05, 0).add(jitter(0.02)), 14, 0.05F * this.scale,
                    EMBER, ORANGE, -0.003F, 0.96F);
        }
        if (this.age % 6 == 0) {
            sound(this.source, SoundEvents.FIRE_EXTINGUISH, 0.4F, 0.8F + this.rnd.nextFloat() * 0.3F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // ---- 1. Charge: glowing core sphere with contracting heat rings. ----
        if (this.core > 0.02F && !this.fired && !this.dying) {
            float r = (0.22F + 0.85F * this.core) * this.scale;
            FxGeometry.sphereBand(buffer, cam, this.source, this.dir, r, -HALF_PI, HALF_PI, 4, 14,
                    ORANGE, WHITE, 0.45F * this.core * this.fade, 0.85F * this.core * this.fade);
            FxGeometry.sphereBand(buffer, cam, this.source, this.dir, r * 0.55F, -HALF_PI, HALF_PI, 3, 12,
                    WHITE, WHITE, 0.9F * this.core * this.fade, 0.95F * this.core * this.fade);
            FxGeometry.puff(buffer, cam, camLeft, camUp, this.source.x, this.source.y, this.source.z,
                    r * 2.0F, AMBER, ORANGE, 0.35F * this.core * this.fade, 14);
            // Contracting heat rings home onto the source.
            for (Contract k : this.contracts) {
                // t is the frame time and may fall between ticks, so f is checked against 0 and 1
                // directly.
                float f = (t - k.born) / (float) CONTRACT_LIFE;
                if (f < 0 || f > 1) continue;
                // The ring shrinks from 5.5 to 0.5 times the core radius over its life, fading as
                // it goes.
                float rad = r * (5.5F - 5.0F * f);
                Vec3 axis = aroundAim(k.tilt);
                FxGeometry.cylinder(buffer, cam, this.source.subtract(axis.scale(0.05)),
                        this.source.add(axis.scale(0.05)), rad, rad, RING_SIDES, AMBER, WHITE,
                        0.55F * (1.0F - f) * this.fade, 0.25F * (1.0F - f) * this.fade);
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, this.source, rad * 0.92F, 0.10F * this.scale,
                        WHITE, 0.5F * (1.0F - f) * this.fade, 26);
            }
        }

        // ---- 2. The beam: three nested cylinders plus travelling bands. ----
        float env = beamAlpha(t);
        if (env > 0.02F) {
            Vec3 from = beamFrom(t);
            Vec3 to = far();
            Vec3 run = to.subtract(from);
            // Skips drawing once the run is shorter than 0.2 blocks, which happens as the cut
            // drags the tail onto the far end.
            if (run.lengthSqr() >= 0.04) {
                float r = bore();
                // A light flicker between 0.92 and 1.0 applied to the near end of each layer; the
                // far ends taper to a fixed, smaller radius.
                float pulse = 0.92F + 0.08F * (float) Math.sin(t * 1.1);

                // Outer glow shell > body > white-hot core.
                FxGeometry.cylinder(buffer, cam, from, to, r * 1.45F * pulse, r * 1.15F, BORE_SIDES,
                        EMBER, ORANGE, 0.16F * env * this.fade, 0.06F * env * this.fade);
                FxGeometry.cylinder(buffer, cam, from, to, r * 0.95F * pulse, r * 0.75F, BORE_SIDES,
                        ORANGE, AMBER, 0.42F * env * this.fade, 0.18F * env * this.fade);
                FxGeometry.cylinder(buffer, cam, from, to, r * 0.42F * pulse, r * 0.30F, 12,
                        WHITE, WHITE, 0.95F * env * this.fade, 0.55F * env * this.fade);

                // Bright bands racing downrange along the beam.
                Vec3 unit = run.normalize();
                double span = run.length();
                for (int i = 0; i < TRAVEL_RINGS; i++) {
                    // Each band wraps along the beam every 1 / 0.075, about 13.3 ticks. The six
                    // bands are offset by a sixth of the span each, so they stay evenly spaced.
                    double u = (((t * 0.075) + i / (double) TRAVEL_RINGS) % 1.0) * span;
                    Vec3 at = from.add(unit.scale(u));
                    // Bands widen from 1.25 to 1.6 times the bore toward the far end. The max
                    // guard keeps short beams from dividing by less than one.
                    float band = r * (1.25F + 0.35F * (float) (u / Math.max(1.0, span)));
                    FxGeometry.cylinder(buffer, cam, at.subtract(unit.scale(r * 0.14)),
                            at.add(unit.scale(r * 0.14)), band, band, RING_SIDES, WHITE, AMBER,
                            0.55F * env * this.fade, 0.2F * env * this.fade);
                }

                // White disc capping the beam's far end.
                FxGeometry.disc(buffer, cam, to.subtract(unit.scale(0.1)), unit, r * 1.3F, 16,
                        WHITE, ORANGE, 0.45F * env * this.fade, 0.0F);

                // ---- 3. Shockwave: ring on the impact point plus spreading ground rings at the far end. ----
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, this.impactPoint,
                        r * (1.6F + this.swell * 1.6F), r * 0.22F, AMBER, 0.55F * env * this.fade, 30);
                // Ground rings spread out over the first 10 ticks after firing and then hold their
                // size.
                float spread = Math.max(0.0F, Math.min(1.0F, (t - this.chargeEnd) / 10.0F));
                FxGeometry.disc(buffer, cam, to, this.dir, r * 2.2F, 18, WHITE, ORANGE, 0.6F * env * this.fade, 0.0F);
                FxGeometry.ring(buffer, cam, to.x, this.fieldY + 0.05, to.z, r * (2.0F + 3.0F * spread),
                        0.4F, ORANGE, 0.55F * env * this.fade, 36);
                FxGeometry.ring(buffer, cam, to.x, this.fieldY + 0.07, to.z, r * (1.1F + 1.8F * spread),
                        0.4F, WHITE, 0.4F * env * this.fade, 30);
            }
        }

        // ---- 4. Muzzle bloom: disc, four spokes and a ring at the source. ----
        if (this.muzzle > 0.03F && this.fired && t <= this.cutEnd && !this.dying) {
            float r = bore();
            float alpha = this.muzzle * this.fade;
            FxGeometry.disc(buffer, cam, this.source.add(this.dir.scale(r * 0.2)), this.dir,
                    r * (1.8F + this.muzzle * 1.2F), 20, WHITE, ORANGE, 0.7F * alpha, 0.0F);
            for (int i = 0; i < MUZZLE_SPOKES; i++) {
                // Four spokes a quarter turn apart, turning slowly at 0.08 rad per tick.
                double ang = i * (Math.PI / 2) + t * 0.08;
                Vec3 out = aroundAim(ang);
                Vec3 base = this.source.add(out.scale(r * 0.6));
                // Tips are swept back against the shot direction, giving a backward-pointing
                // flare.
                Vec3 tip = this.source.add(out.scale(r * (3.0 + this.muzzle * 1.5))).subtract(this.dir.scale(r * 1.2));
                // Keeps spoke tips above the floor when the source is low.
                if (tip.y < this.fieldY + 0.3) tip = new Vec3(tip.x, this.fieldY + 0.3, tip.z);
                FxGeometry.shard(buffer, cam, base, tip, r * 0.22F, ORANGE, WHITE, 0.75F * alpha);
            }
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, this.source,
                    r * (1.4F + (1.0F - this.muzzle) * 2.5F), r * 0.18F, WHITE, 0.5F * alpha, 28);
        }

        // ---- 5. Scorched floor: molten plates cooling toward ash. ----
        for (Plate p : this.plates) {
            // Cracks get no glow pass; they appear only in renderDark.
            if (p.crack) continue;
            float h = heat(p, t);
            if (h <= 0.03F) continue;
            Vec3 baseStart = p.start.add(0, 0.05, 0);
            Vec3 baseEnd = p.end.add(0, 0.05, 0);
            Vec3 w = p.side.scale(p.half * 0.45);
            int hot = FxGeometry.lerpColor(EMBER, WHITE, h);
            // Glow alpha follows the square of heat, so it fades faster than the colour cools: at
            // half heat the alpha is a quarter of its full value.
            float ga = 0.35F * h * h * this.fade;
            // Two quads per plate, one on each side of the centre line, each bright at the centre
            // and fully transparent at 0.45 of the half-width.
            for (int s = -1; s <= 1; s += 2) {
                Vec3 edgeA = baseStart.add(w.scale(s));
                Vec3 edgeB = baseEnd.add(w.scale(s));
                FxGeometry.quadShaded(buffer, cam,
                        baseStart.x, baseStart.y, baseStart.z, hot, ga,
                        baseEnd.x, baseEnd.y, baseEnd.z, hot, ga,
                        edgeB.x, edgeB.y, edgeB.z, EMBER, 0.0F,
                        edgeA.x, edgeA.y, edgeA.z, EMBER, 0.0F);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The scar itself: dark plates that linger after the beam has gone.
        for (Plate p : this.plates) {
            float h = heat(p, t);
            // The 0.15 floor keeps fully cooled plates visible as a lasting scar rather than
            // letting them vanish.
            float alpha = (p.crack ? 0.85F : 0.95F) * Math.max(0.15F, h) * this.fade;
            // Hot plates tint toward ember and cool to the scorch colour.
            int hot = FxGeometry.lerpColor(SCORCH, EMBER, h * 0.8F);
            for (int s = -1; s <= 1; s += 2) {
                // The dark layer uses the full half-width and sits 0.09 up, wider than the glow in
                // renderCore. Its edges keep 55% of the centre alpha instead of fading to zero.
                Vec3 ao = p.start.add(p.side.scale(p.half * s)).add(0, 0.09, 0);
                Vec3 bo = p.end.add(p.side.scale(p.half * s)).add(0, 0.09, 0);
                FxGeometry.quadShaded(fog, cam,
                        p.start.x, p.start.y, p.start.z, hot, alpha,
                        p.end.x, p.end.y, p.end.z, hot, alpha,
                        bo.x, bo.y, bo.z, SCORCH, alpha * 0.55F,
                        ao.x, ao.y, ao.z, SCORCH, alpha * 0.55F);
            }
        }
    }
}
