/*
 * Stages a timed light-geyser effect on a target, with onTick driving the state and renderCore and
 * renderDark drawing from it. onTick advances the intensity scalars seam, column, flare and scar,
 * fires one-shot events, and integrates the flake list. The render passes read those scalars
 * together with the partial tick t. The constructor fixes every phase boundary once by rescaling
 * nominal beats to the real duration. Seam placement is computed at construction and recomputed on
 * the first tick and on a miss, and the boolean latches keep each burst from firing twice.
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
 * Photon Geyser — a jagged seam of light opens in the ground beneath the
 * foe, then a faceted light column erupts through it and lifts the foe,
 * shedding glass flakes from its wall. At the pierce the column flares
 * with rings, a lens and a starburst, the foe is slammed back down, and
 * the column collapses while the seam cools to a dark scar.
 */
final class PhotonGeyserFx extends AbstractMoveFx {
    /**
     * ARGB colours with a full alpha byte. RIM_A to RIM_C are blended in cycles by rimColor, while
     * VOID_DARK and SCAR are used by the fog pass and the dark puffs.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFE4ECFF;
    private static final int RIM_A = 0xFFFFD4A0;
    private static final int RIM_B = 0xFF9FE4FF;
    private static final int RIM_C = 0xFFC9A6FF;
    private static final int VOID_DARK = 0xFF050508;
    private static final int SCAR = 0xFF0C0C12;

    /**
     * The _N constants are beats on a 62-tick schedule that beat() rescales to the real duration,
     * so a 31-tick run opens its seam at beat(14) = 7.
     */
    private static final int NOMINAL_TICKS = 62;
    private static final int SEAM_END_N = 14;
    private static final int ERUPT_END_N = 34;
    private static final int FLARE_TICKS_N = 4;
    private static final int THROW_TICK_N = 38;
    private static final int CLOSE_START_N = 44;
    /**
     * World-unit height of the light column; flakes spawn between 1 and COLUMN_HEIGHT - 6.5 above
     * the foot.
     */
    private static final double COLUMN_HEIGHT = 25.0D;
    private static final int COLUMN_SIDES = 14;
    /**
     * Nine seam points give eight ribbon segments; the first and last points carry no jag, so the
     * seam ends stay on the axis.
     */
    private static final int SEAM_POINTS = 9;
    /**
     * Divisor for sideways jag: a jag of 0.5 on a 7-block seam shifts that point 0.5 blocks off
     * the axis.
     */
    private static final double JAG_SPAN = 7.0D;
    /**
     * Shafts are drawn at seamPoint(1 + i), so SHAFTS must stay at most SEAM_POINTS - 1 or the jag
     * array is indexed past its end.
     */
    private static final int SHAFTS = 7;
    private static final int HOOPS = 4;
    /**
     * Shared by the wall sides, the column shards and the flare shards, which all use corner() for
     * their angles.
     */
    private static final int FACETS = 10;
    private static final int WALL_BANDS = 5;

    /**
     * A falling glass sliver simulated in onTick: axis tracks its velocity direction, and lived
     * counts up to life.
     */
    private static final class Flake {
        Vec3 pos;
        Vec3 vel;
        Vec3 axis;
        float length;
        float width;
        int lived;
        int life;
    }

    /**
     * Cap checked in shedFlake; further calls do nothing while the list is full.
     */
    private static final int MAX_FLAKES = 28;

    /**
     * Phase ticks fixed in the constructor; onTick compares age against them and the render passes
     * compare t against them.
     */
    private final int seamEnd;
    private final int eruptStart;
    private final int eruptEnd;
    private final int flareStart;
    private final int flareTicks;
    private final int throwTick;
    private final int closeStart;
    private final int seamCool;
    /**
     * Tick count handed to liftTarget, running from eruption to three ticks past the throw.
     */
    private final float liftTicks;

    /**
     * Mutable because anchorSeam recomputes all four from the target's current box.
     */
    private Vec3 seamAnchor;
    /**
     * Default +X axis, used until anchorSeam runs or when the aim has no horizontal part.
     */
    private Vec3 seamAxis = new Vec3(1.0D, 0.0D, 0.0D);
    private double seamLength;
    private double floorY;

    /**
     * Per-point sideways offsets and per-shaft height multipliers, rolled once so the seam keeps
     * its shape every frame.
     */
    private final double[] jag = new double[SEAM_POINTS];
    private final double[] shaft = new double[SHAFTS];
    private final List<Flake> flakes = new ArrayList<>();
    /**
     * Intensities in 0..1. The seam ramps up, the column is set to 1 and then multiplied by 0.93
     * per tick after close, the flare is set to 1 and multiplied by 0.86 per tick, and the scar
     * climbs by 0.08 per tick.
     */
    private float seam;
    private float column;
    private float flare;
    private float scar;
    /**
     * One-shot latches so that each event branch runs at most once, even though its tick test
     * alone would already match only one age.
     */
    private boolean erupted;
    private boolean flared;
    private boolean thrown;

    PhotonGeyserFx(Vec3 source, Entity target, Vec3 targetFallback, float scale,
                   int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.floorY = this.targetBox.minY;
        this.seamAnchor = this.ground();
        this.seamLength = this.liveSeamLength();
        // With duration 62: seamEnd 14, eruptEnd 34, flareTicks 4, throwTick 38, closeStart 44,
        // seamCool 18, liftTicks 27.
        this.seamEnd = this.beat(SEAM_END_N);
        this.eruptStart = this.seamEnd;
        // The Math.max floors keep the phases ordered for short runs. With duration 20: seamEnd 5,
        // eruptEnd max(9, 11) = 11, flareTicks max(2, 1) = 2, throwTick max(13, 12) = 13,
        // closeStart max(17, 14) = 17.
        this.eruptEnd = Math.max(this.eruptStart + 4, this.beat(ERUPT_END_N));
        this.flareStart = this.eruptEnd;
        this.flareTicks = Math.max(2, this.beat(FLARE_TICKS_N));
        this.throwTick = Math.max(this.flareStart + this.flareTicks, this.beat(THROW_TICK_N));
        this.closeStart = Math.max(this.throwTick + 4, this.beat(CLOSE_START_N));
        // At least 4 because renderCore divides by this to fade the seam after close.
        this.seamCool = Math.max(4, this.duration - this.closeStart);
        this.liftTicks = this.throwTick - this.eruptStart + 3.0F;
        for (int i = 0; i < SEAM_POINTS; i++) {
            // Interior offsets lie in [-0.55, 0.55).
            this.jag[i] = (i == 0 || i == SEAM_POINTS - 1) ? 0.0D : (this.rnd.nextDouble() - 0.5D) * 1.1D;
        }
        for (int i = 0; i < SHAFTS; i++) {
            // Shaft multipliers lie in [0.6, 1.7).
            this.shaft[i] = 0.6D + this.rnd.nextDouble() * 1.1D;
        }
    }

    private int beat(int nominal) {
        // nominal * duration is multiplied as ints before the float division. The result is
        // rounded and floored at 1 so that no beat lands on tick 0.
        return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL_TICKS));
    }

    /** Live seam length, scaled to the target's size. */
    private double liveSeamLength() {
        // Four times the box size, never under 6 blocks, so small foes still get a readable seam.
        return Math.max(6.0D, this.targetBox.getSize() * 4.0D);
    }

    /** Drop the seam under wherever the foe truly stands. */
    private void anchorSeam() {
        // Refreshes the anchor, floor and length from the box as it is now, because the target may
        // have moved since these were first set.
        this.seamAnchor = this.ground();
        this.floorY = this.targetBox.minY;
        this.seamLength = this.liveSeamLength();
        Vec3 side = this.aroundAim(0.0D);
        // Only the horizontal part of the aim is kept; a near-zero result falls back to +X so that
        // normalize is never given a zero vector.
        Vec3 flat = new Vec3(side.x, 0.0D, side.z);
        this.seamAxis = flat.lengthSqr() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : flat.normalize();
    }

    private Vec3 seamPoint(int i) {
        // f runs from -0.5 at i = 0 to +0.5 at i = 8, so the seam is centred on the anchor and
        // spans seamLength; out is the axis turned 90 degrees in the horizontal plane.
        double f = (i / (double) (SEAM_POINTS - 1)) - 0.5D;
        Vec3 out = new Vec3(-this.seamAxis.z, 0.0D, this.seamAxis.x);
        return new Vec3(this.seamAnchor.x, this.floorY + 0.04D, this.seamAnchor.z)
                .add(this.seamAxis.scale(f * this.seamLength))
                .add(out.scale(this.jag[i] * this.seamLength / JAG_SPAN));
    }

    /** Current light half-width of the seam — the ground bursts must hug it exactly. */
    private float seamLightHalf() {
        // seam is clamped to [0.35, 1], so the half-width ranges from about 0.477 to 0.88 and is
        // never zero, even before the seam opens.
        return 0.26F + 0.62F * Math.min(1.0F, Math.max(this.seam, 0.35F));
    }

    private Vec3 seamFlank(int i) {
        Vec3 out = new Vec3(-this.seamAxis.z, 0.0D, this.seamAxis.x);
        // A random side is picked on each call, and the point lands 0.4 outside the light edge so
        // that puffs sit beside the glow rather than on it.
        double side = this.rnd.nextBoolean() ? 1.0D : -1.0D;
        return this.seamPoint(i).add(out.scale(side * (this.seamLightHalf() + 0.4D)));
    }

    /** Column foot — always over the foe's centre so the pillar never strikes the air. */
    private Vec3 columnFoot() {
        return new Vec3(this.targetCenter.x, this.floorY + 0.02D, this.targetCenter.z);
    }

    private double bodyRadius() {
        // Floor of 0.65 keeps the column and flare visible around very small targets.
        return Math.max(0.65D, this.targetBox.getSize() * 0.55D);
    }

    private static float clamp01(float f) {
        return f < 0.0F ? 0.0F : (f > 1.0F ? 1.0F : f);
    }

    /** Bore envelope: 1.0 climbing, flares out to ~2.0 at the pierce, narrows to ~1.0, then collapses. */
    private float bore(float t) {
        if (t < this.flareStart) {
            return 1.0F;
        }
        if (t < this.flareStart + this.flareTicks) {
            return 1.0F + clamp01((t - this.flareStart) / this.flareTicks);
        }
        if (t < this.closeStart) {
            // Over the span from the flare's end to closeStart, the width shrinks from 2 back to
            // 1; both ends meet the neighbouring branches, so the envelope has no jumps.
            return 2.0F - clamp01((t - this.flareStart - this.flareTicks) / Math.max(1, this.closeStart - this.flareStart - this.flareTicks));
        }
        // Collapses over 12 ticks to a floor of 0.06; six ticks after closeStart it gives 1 - 0.5
        // * 0.94 = 0.53.
        return Math.max(0.06F, 1.0F - clamp01((t - this.closeStart) / 12.0F) * 0.94F);
    }

    @Override
    protected void onTick() {
        // Decay runs before the branches, so the flare set to 1 at flareStart is drawn at full
        // strength first; it falls below the 0.03 draw threshold after about 24 ticks.
        this.flare *= 0.86F;
        // The first tick re-anchors the seam to the target's live position and starts the self and
        // sound cues.
        if (this.age == 1) {
            this.anchorSeam();
            this.channelSelf(this.flareStart + 6.0F);
            this.sound(this.seamAnchor, SoundEvents.SCULK_CATALYST_BLOOM, 0.9F, 0.6F);
            this.sound(this.seamAnchor, SoundEvents.WARDEN_SONIC_CHARGE, 0.7F, 1.4F);
        }

        // The seam phase returns early, so no later branch runs until seamEnd has passed; skipping
        // the flake update is harmless because flakes are only shed after eruption.
        if (this.age <= this.seamEnd) {
            // Rises linearly from 1/seamEnd to exactly 1 at seamEnd.
            this.seam = (float) this.age / this.seamEnd;
            this.gatherSelf(0.45F + this.seam * 0.4F);
            for (int i = 0; i < 2; i++) {
                Vec3 at = this.seamPoint(this.rnd.nextInt(SEAM_POINTS)).add(this.jitter(0.25D));
                this.mote(new Vec3(at.x, this.floorY + 0.08D, at.z), new Vec3(0.0D, 0.12D + this.rnd.nextDouble() * 0.1D, 0.0D), 10, 0.05F, WHITE, PALE, -0.004F, 0.96F);
            }
            if (this.age % 3 == 0) {
                Vec3 at = this.seamFlank(this.rnd.nextInt(SEAM_POINTS));
                this.puff(at.add(this.jitter(0.2D)), new Vec3(0.0D, 0.03D, 0.0D), 18 + this.rnd.nextInt(8), 0.26F, 0.03F, SCAR, 0.22F * this.seam);
                this.sound(at, SoundEvents.COPPER_BULB_TURN_ON, 0.35F, 0.7F + this.seam * 0.8F);
            }
            if (this.age % 5 == 0) {
                this.sound(this.seamAnchor, SoundEvents.TUFF_BREAK, 0.5F, 0.5F + this.seam * 0.5F);
            }
            this.traumaNear(0.05F * this.seam, 26.0D);
            return;
        }

        // eruptStart equals seamEnd, so this is the first tick after the seam phase returns early.
        if (this.age == this.eruptStart + 1 && !this.erupted) {
            this.erupted = true;
            this.column = 1.0F;
            this.thrustSelf(0.0F);
            this.liftTarget(this.liftTicks);
            this.sound(this.columnFoot(), SoundEvents.WARDEN_SONIC_BOOM, 1.0F, 1.2F);
            this.sound(this.columnFoot(), SoundEvents.BEACON_ACTIVATE, 1.0F, 0.7F);
            this.sound(this.columnFoot(), SoundEvents.CONDUIT_ACTIVATE, 0.9F, 1.4F);
            this.traumaNear(0.45F, 32.0D);
            for (int i = 0; i < 26; i++) {
                double a = this.rnd.nextDouble() * Math.PI * 2.0D;
                Vec3 out = new Vec3(Math.cos(a), 0.0D, Math.sin(a));
                this.mote(this.columnFoot().add(out.scale(this.bodyRadius() * 0.8D)), out.scale(0.1D).add(0.0D, 0.45D + this.rnd.nextDouble() * 0.5D, 0.0D), 18 + this.rnd.nextInt(10), 0.06F, WHITE, PALE, 0.006F, 0.97F);
            }
        }

        // Sustained eruption: presses the target and sheds a flake on even ticks until eruptEnd.
        if (this.age > this.eruptStart && this.age <= this.eruptEnd) {
            this.pressTarget(0.8F);
            this.braceSelf(0.7F);
            if (this.age % 2 == 0) {
                this.shedFlake();
            }
            if (this.age % 4 == 0) {
                this.sound(this.columnFoot(), SoundEvents.BEACON_AMBIENT, 0.55F, 1.5F + this.rnd.nextFloat() * 0.3F);
            }
            if (this.age % 3 == 0) {
                this.puff(this.columnFoot().add(this.jitter(this.bodyRadius() * 1.2D)).add(0.0D, 0.2D, 0.0D), new Vec3(0.0D, 0.05D, 0.0D), 22, 0.32F, 0.04F, SCAR, 0.2F);
            }
            this.traumaNear(0.07F, 26.0D);
        }

        // flareStart equals eruptEnd, so this runs on the last eruption tick, after that tick's
        // eruption branch.
        if (this.age == this.flareStart && !this.flared) {
            this.flared = true;
            this.flare = 1.0F;
            this.strikeTarget(1.7F, AbstractMoveFx.React.KNOCKDOWN);
            this.traumaNear(0.9F, 42.0D);
            this.sound(this.columnFoot(), SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 1.3F);
            this.sound(this.columnFoot(), SoundEvents.WARDEN_SONIC_BOOM, 1.0F, 0.8F);
            this.sound(this.columnFoot(), SoundEvents.ANVIL_LAND, 0.7F, 1.6F);
            for (int i = 0; i < 6; i++) {
                this.shedFlake();
            }
            for (int i = 0; i < 30; i++) {
                Vec3 out = this.aroundAim(this.rnd.nextDouble() * Math.PI * 2.0D).add(this.jitter(0.4D)).normalize();
                this.mote(this.targetCenter, out.scale(0.3D + this.rnd.nextDouble() * 0.45D), 16 + this.rnd.nextInt(10), 0.07F, WHITE, PALE, 0.02F, 0.95F);
            }
        }

        // throwTick is at least flareStart + flareTicks, so the slam always comes after the flare
        // has widened the bore.
        if (this.age == this.throwTick && !this.thrown) {
            this.thrown = true;
            this.slamTarget();
            this.faceplantTarget(3.0F);
            this.sound(this.ground(), SoundEvents.GENERIC_BIG_FALL, 0.8F, 0.8F);
            this.sound(this.ground(), SoundEvents.DEEPSLATE_BREAK, 0.8F, 0.6F);
            this.traumaNear(0.35F, 30.0D);
            for (int i = 0; i < 10; i++) {
                this.puff(this.ground().add(this.jitter(0.8D)), this.jitter(0.05D).add(0.0D, 0.05D, 0.0D), 26 + this.rnd.nextInt(10), 0.4F, 0.05F, SCAR, 0.3F);
            }
        }

        // closeStart is at least throwTick + 4. At 0.93 per tick the column falls below the 0.03
        // draw threshold after about 49 ticks, and the scar reaches 1 after 13 ticks.
        if (this.age >= this.closeStart) {
            this.column *= 0.93F;
            this.scar = Math.min(1.0F, this.scar + 0.08F);
            if (this.age == this.closeStart) {
                this.sound(this.columnFoot(), SoundEvents.BEACON_DEACTIVATE, 0.8F, 1.3F);
                this.sound(this.columnFoot(), SoundEvents.COPPER_BULB_TURN_OFF, 0.6F, 0.7F);
            }
            if (this.age % 4 == 0) {
                this.puff(this.seamFlank(this.rnd.nextInt(SEAM_POINTS)).add(0.0D, 0.1D, 0.0D), new Vec3(0.0D, 0.03D, 0.0D), 24, 0.3F, 0.03F, SCAR, 0.24F);
            }
        }

        // Each flake gets gravity of -0.014, then drag of 0.97, then a position step; the axis is
        // renormalized only while the speed is above about 0.003, and the flake is dropped once
        // its life ends or it falls below the floor.
        Iterator<Flake> it = this.flakes.iterator();
        while (it.hasNext()) {
            Flake f = it.next();
            f.vel = f.vel.add(0.0D, -0.014D, 0.0D).scale(0.97D);
            f.pos = f.pos.add(f.vel);
            if (f.vel.lengthSqr() > 1.0E-5D) {
                f.axis = f.vel.normalize();
            }
            if (++f.lived >= f.life || f.pos.y < this.floorY) {
                it.remove();
            }
        }
        // The seam holds at 1 through eruption and only fades by 0.06 per tick once age passes
        // closeStart, so the dark band then leans on scar.
        this.seam = Math.max(0.0F, this.seam - (this.age > this.closeStart ? 0.06F : 0.0F));
    }

    /** Shear one white glass flake off the pillar wall. */
    private void shedFlake() {
        if (this.flakes.size() >= MAX_FLAKES) {
            return;
        }
        Flake f = new Flake();
        double a = this.rnd.nextDouble() * Math.PI * 2.0D;
        // Spawn height lies in [1, 18.5) above the column foot.
        double h = 1.0D + this.rnd.nextDouble() * (COLUMN_HEIGHT - 7.5D);
        Vec3 out = new Vec3(Math.cos(a), 0.0D, Math.sin(a));
        f.pos = this.columnFoot().add(out.scale(this.bodyRadius() * 1.15D)).add(0.0D, h, 0.0D);
        // Outward and upward speeds each lie in [0.1, 0.24), so the velocity is never zero and
        // normalize on the next line is well defined.
        f.vel = out.scale(0.1D + this.rnd.nextDouble() * 0.14D).add(0.0D, 0.1D + this.rnd.nextDouble() * 0.14D, 0.0D);
        f.axis = f.vel.normalize();
        f.length = 0.5F + this.rnd.nextFloat() * 0.7F;
        f.width = 0.06F + this.rnd.nextFloat() * 0.05F;
        // Lifetime of 18 to 29 ticks.
        f.life = 18 + this.rnd.nextInt(12);
        this.flakes.add(f);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Before close, the seam stays lit while either the seam or the column is up. After close
        // it fades linearly over seamCool using the partial tick: with seamCool 18 it is at 0.5
        // nine ticks after closeStart.
        float seamLight = this.age >= this.closeStart ? Math.max(0.0F, 1.0F - (t - this.closeStart) / this.seamCool) : Math.max(this.seam, this.column);
        if (seamLight > 0.02F) {
            // Uses the same clamp as seamLightHalf, so the inner ribbon's half-width lies between
            // about 0.198 and 0.38 and stays inside the pale one.
            float open = Math.min(1.0F, Math.max(this.seam, 0.35F));
            // Scales the shafts to the target's height, with a floor of 0.6.
            float lift = (float) Math.max(0.6D, this.targetBox.getYsize() * 0.8D);
            this.seamRibbon(buffer, cam, 0.1F + 0.28F * open, WHITE, 0.8F * seamLight * this.fade);
            this.seamRibbon(buffer, cam, this.seamLightHalf(), PALE, 0.3F * seamLight * this.fade);
            for (int i = 0; i < SHAFTS; i++) {
                Vec3 at = this.seamPoint(1 + i);
                // Height is shaft times (0.6 + 1.5 * open) times lift, with a sine wobble of plus
                // or minus 12 percent that is offset per shaft.
                double h = this.shaft[i] * (0.6D + 1.5D * open) * lift * (1.0D + 0.12D * Math.sin(t * 0.4D + i));
                FxGeometry.cylinder(buffer, cam, at, at.add(0.0D, h, 0.0D), 0.1F, 0.02F, 6, WHITE, PALE, 0.55F * seamLight * this.fade, 0.0F);
            }
        }

        if (this.column > 0.03F) {
            // The bore envelope times the column decay; at the pierce w reaches about 2, and after
            // close it shrinks on both counts.
            float w = this.bore(t) * this.column;
            Vec3 foot = this.columnFoot();
            Vec3 head = foot.add(0.0D, COLUMN_HEIGHT, 0.0D);
            // Example: with a body radius of 0.65 and w of 1, r is about 0.75.
            float r = (float) (this.bodyRadius() * 1.15D) * w;
            FxGeometry.cylinder(buffer, cam, foot, head, r * 1.45F, r * 0.75F, COLUMN_SIDES, rimColor(t), rimColor(t + 6.0F), 0.14F * this.column * this.fade, 0.03F * this.column * this.fade);
            this.facetedWall(buffer, cam, foot, r, t);
            // The white core reaches 4 blocks above the shell's head.
            FxGeometry.cylinder(buffer, cam, foot, head.add(0.0D, 4.0D, 0.0D), r * 0.42F, r * 0.1F, 8, WHITE, WHITE, 0.85F * this.column * this.fade, 0.0F);
            FxGeometry.disc(buffer, cam, foot.add(0.0D, 0.06D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D), r * 2.2F, 20, WHITE, PALE, 0.5F * this.column * this.fade, 0.03F * this.column * this.fade);
            for (int i = 0; i < FACETS; i++) {
                Vec3 c = corner(i, t);
                FxGeometry.shard(buffer, cam, foot.add(c.scale(r)), head.add(c.scale(r * 0.55D)), r * 0.12F, WHITE, rimColor(t + i * 2.0F), 0.55F * this.column * this.fade);
            }
            for (int i = 0; i < HOOPS; i++) {
                // Each hoop takes 20 ticks to climb, starts a quarter-cycle after the previous
                // one, and wraps at the top; it widens by up to 80 percent and fades as it rises.
                double climb = ((t * 0.05D) + (i / (double) HOOPS)) % 1.0D;
                double y = foot.y + climb * COLUMN_HEIGHT;
                float hr = r * (1.0F + (float) climb * 0.8F);
                float a = 0.42F * this.column * this.fade * (1.0F - (float) climb * 0.6F);
                FxGeometry.disc(buffer, cam, new Vec3(foot.x, y, foot.z), new Vec3(0.0D, 1.0D, 0.0D), hr, 10, WHITE, PALE, a * 0.35F, a * 0.1F);
                FxGeometry.ring(buffer, cam, foot.x, y, foot.z, hr, 0.26F * w, PALE, a, 20);
            }
        }

        if (this.flare > 0.03F) {
            Vec3 foot = this.columnFoot();
            // spent rises from 0 towards 1 as the flare decays, driving the outward growth of the
            // rings, disc, lens and shards.
            float spent = 1.0F - this.flare;
            for (int i = 0; i < 3; i++) {
                double y = foot.y + 0.4D + i * 2.2D + spent * 4.0D;
                FxGeometry.ring(buffer, cam, foot.x, y, foot.z, 1.4F + spent * (9.0F - i * 1.6F), 0.4F, WHITE, 0.45F * this.flare * this.fade, 24);
            }
            FxGeometry.disc(buffer, cam, foot.add(0.0D, 0.08D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D), 2.0F + spent * 8.0F, 22, WHITE, PALE, 0.35F * this.flare * this.fade, 0.0F);
            Vec3 heart = this.targetCenter;
            // Two cones meeting at the target's centre form a double-cone lens that widens from
            // 1.4 to 4.2 body radii as the flare is spent.
            float lens = (float) (this.bodyRadius() * (1.4D + 2.8D * spent));
            float caps = (float) (this.bodyRadius() * (0.9D + 1.2D * spent));
            FxGeometry.cylinder(buffer, cam, heart.subtract(0.0D, caps, 0.0D), heart, 0.0F, lens, 10, PALE, WHITE, 0.1F * this.flare * this.fade, 0.6F * this.flare * this.fade);
            FxGeometry.cylinder(buffer, cam, heart, heart.add(0.0D, caps, 0.0D), lens, 0.0F, 10, WHITE, PALE, 0.6F * this.flare * this.fade, 0.1F * this.flare * this.fade);
            for (int i = 0; i < FACETS; i++) {
                Vec3 c = corner(i, t);
                FxGeometry.shard(buffer, cam, heart.add(c.scale(lens * 0.72D)), heart.add(c.scale(lens * (1.55D + spent * 0.95D))), (float) (this.bodyRadius() * 0.16D), WHITE, rimColor(t + i * 3.0F), 0.55F * this.flare * this.fade);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, this.targetCenter.x, this.targetCenter.y, this.targetCenter.z, 0.28F, 0.08F, 6, WHITE, WHITE, 0.28F * this.flare * this.fade, t * 0.18F);
        }

        for (Flake f : this.flakes) {
            // Flake alpha falls linearly from 1 at birth to 0 at the end of its life.
            float k = 1.0F - f.lived / (float) f.life;
            Vec3 tip = f.pos.add(f.axis.scale(f.length));
            FxGeometry.shard(buffer, cam, f.pos, tip, f.width, WHITE, PALE, 0.7F * k * this.fade);
        }
    }

    private static Vec3 corner(int i, float t) {
        // i % FACETS lets facetedWall pass i + 1 = FACETS to close the ring back onto corner 0;
        // the ring rotates by 0.01 radians per tick.
        double a = (Math.PI * 2.0D / FACETS) * (i % FACETS) + t * 0.01D;
        return new Vec3(Math.cos(a), 0.0D, Math.sin(a));
    }

    /** Faceted wall: tapering quad bands, shading from white at the foot to pale at the crown. */
    private void facetedWall(VertexConsumer buffer, Vec3 cam, Vec3 foot, float r, float t) {
        float aFoot = 0.58F * this.column * this.fade;
        float aHead = 0.10F * this.column * this.fade;
        for (int b = 0; b < WALL_BANDS; b++) {
            double y0 = foot.y + COLUMN_HEIGHT * b / (double) WALL_BANDS;
            double y1 = foot.y + COLUMN_HEIGHT * (b + 1) / (double) WALL_BANDS;
            float k0 = b / (float) WALL_BANDS;
            float k1 = (b + 1) / (float) WALL_BANDS;
            // Each band tapers linearly, so the crown radius is 45 percent of r.
            float r0 = r * (1.0F - 0.55F * k0);
            float r1 = r * (1.0F - 0.55F * k1);
            int c0 = FxGeometry.lerpColor(WHITE, PALE, k0);
            int c1 = FxGeometry.lerpColor(WHITE, PALE, k1);
            // Alpha falls linearly from aFoot at the base to aHead at the top.
            float a0 = aFoot + (aHead - aFoot) * k0;
            float a1 = aFoot + (aHead - aFoot) * k1;
            for (int i = 0; i < FACETS; i++) {
                Vec3 d0 = corner(i, t);
                Vec3 d1 = corner(i + 1, t);
                FxGeometry.quadShaded(buffer, cam,
                        foot.x + d0.x * r0, y0, foot.z + d0.z * r0, c0, a0,
                        foot.x + d1.x * r0, y0, foot.z + d1.z * r0, c0, a0,
                        foot.x + d1.x * r1, y1, foot.z + d1.z * r1, c1, a1,
                        foot.x + d0.x * r1, y1, foot.z + d0.z * r1, c1, a1);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // max with scar keeps the dark band visible after the seam fades during close.
        float dark = Math.max(this.seam, this.scar);
        if (dark > 0.02F) {
            this.seamBand(fog, cam, this.seamLightHalf(), 0.5F + 0.9F * Math.min(1.0F, dark), SCAR, 0.55F * dark * this.fade);
        }
        if (this.column > 0.05F) {
            float w = this.bore(t) * this.column;
            Vec3 foot = this.columnFoot();
            // The fog core starts at half the target's height and stops 2 blocks short of the
            // light column's head.
            Vec3 base = foot.add(0.0D, this.targetBox.getYsize() * 0.5D, 0.0D);
            Vec3 head = foot.add(0.0D, COLUMN_HEIGHT - 2.0D, 0.0D);
            float r = (float) (this.bodyRadius() * 0.42D) * w;
            FxGeometry.cylinder(fog, cam, base, head, r, r * 0.3F, 10, VOID_DARK, VOID_DARK, 0.85F * this.column * this.fade, 0.25F * this.column * this.fade);
        }
    }

    /** Ground ribbon along the seam, narrowing toward both ends. */
    private void seamRibbon(VertexConsumer buffer, Vec3 cam, float halfWidth, int color, float alpha) {
        // Each quad spans two adjacent seam points, with widths and alphas scaled by edge() so the
        // ribbon tapers at both ends.
        Vec3 out = new Vec3(-this.seamAxis.z, 0.0D, this.seamAxis.x);
        for (int i = 0; i < SEAM_POINTS - 1; i++) {
            Vec3 p0 = this.seamPoint(i);
            Vec3 p1 = this.seamPoint(i + 1);
            float e0 = edge(i);
            float e1 = edge(i + 1);
            Vec3 a0 = p0.subtract(out.scale(halfWidth * e0));
            Vec3 b0 = p0.add(out.scale(halfWidth * e0));
            Vec3 a1 = p1.subtract(out.scale(halfWidth * e1));
            Vec3 b1 = p1.add(out.scale(halfWidth * e1));
            FxGeometry.quadShaded(buffer, cam, a0.x, a0.y, a0.z, color, alpha * e0, b0.x, b0.y, b0.z, color, alpha * e0, b1.x, b1.y, b1.z, color, alpha * e1, a1.x, a1.y, a1.z, color, alpha * e1);
        }
    }

    /** Dark bands on both sides of the light seam, just below it, fading outward. */
    private void seamBand(VertexConsumer fog, Vec3 cam, float lightHalf, float band, int color, float alpha) {
        Vec3 out = new Vec3(-this.seamAxis.z, 0.0D, this.seamAxis.x);
        for (int i = 0; i < SEAM_POINTS - 1; i++) {
            Vec3 p0 = this.seamPoint(i).subtract(0.0D, 0.02D, 0.0D);
            Vec3 p1 = this.seamPoint(i + 1).subtract(0.0D, 0.02D, 0.0D);
            float e0 = edge(i);
            float e1 = edge(i + 1);
            // s is -1 and then +1, drawing one band on each side of the light seam.
            for (int s = -1; s <= 1; s += 2) {
                Vec3 in0 = p0.add(out.scale(s * lightHalf * e0));
                Vec3 in1 = p1.add(out.scale(s * lightHalf * e1));
                Vec3 o0 = p0.add(out.scale(s * (lightHalf + band) * e0));
                Vec3 o1 = p1.add(out.scale(s * (lightHalf + band) * e1));
                // The outer edge carries 55 percent of the inner alpha, so the band fades outward.
                FxGeometry.quadShaded(fog, cam, in0.x, in0.y, in0.z, color, alpha * e0, o0.x, o0.y, o0.z, color, alpha * e0 * 0.55F, o1.x, o1.y, o1.z, color, alpha * e1 * 0.55F, in1.x, in1.y, in1.z, color, alpha * e1);
            }
        }
    }

    private static float edge(int i) {
        float f = i / (float) (SEAM_POINTS - 1);
        // Gives 0.15 at both ends, 1.0 at the middle point i = 4, and about 0.75 at i = 2.
        return (float) Math.sin(f * Math.PI) * 0.85F + 0.15F;
    }

    private static int rimColor(float t) {
        // k cycles through 0..1 about every 90 ticks: its lower half blends RIM_A to RIM_B and its
        // upper half blends RIM_B to RIM_C.
        float k = (float) ((Math.sin(t * 0.07D) + 1.0D) * 0.5D);
        return k < 0.5F
                ? FxGeometry.lerpColor(RIM_A, RIM_B, k * 2.0F)
                : FxGeometry.lerpColor(RIM_B, RIM_C, (k - 0.5F) * 2.0F);
    }

    @Override
    protected void onMissed() {
        // On a miss, the seam is moved under the target box's current position.
        this.anchorSeam();
    }
}
