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
 * G-Max Hydrosnipe: a red laser lock tightens a reticle on the target, then a water bolt
 * pierces straight through it.
 *
 * <p>Timeline:
 * <ul>
 *   <li>0-18 AIMING: a laser runs from the muzzle to the head mark while the reticle tightens
 *       in four steps and the muzzle charges.</li>
 *   <li>18: the shot fires from the muzzle.</li>
 *   <li>20: pierce — splash crown at the entry, spray cone out of the exit, a ground hit
 *       past the target and a sonic ring across the ground.</li>
 *   <li>30-62: the wound tunnel between entry and exit fades out.</li>
 *   <li>32: the reticle shatters into twelve shards that fall to the ground.</li>
 *   <li>30 until settle: water sheets run down the target's body, with drips and ground mist.</li>
 * </ul>
 */
final class GmaxHydrosnipeFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF, CORE = 0xFFF2FEFF, CYAN = 0xFF6FE0FF;
    private static final int DEEP = 0xFF1C7FC8, RED = 0xFFFF2B3A, RED_DIM = 0xFF8E1220;
    private static final int MIST = 0xFF6D8592;

    private static final int AIM_TICKS = 18;
    private static final int RETICLE_STEPS = 4;
    private static final int SHOT_TICK = 18;
    private static final int PIERCE_TICK = 20;
    private static final int BOLT_FADE = 27;
    private static final int SONIC_TICKS = 22;
    private static final int SHEET_START = 30;
    /** Reticle shatters into shards shortly after the wound tunnel opens. */
    private static final int SHATTER_TICK = 32;
    private static final int WOUND_START = 30;
    private static final int WOUND_END = 62;
    private static final int MIST_START = 30;
    private static final int MIST_END = 60;
    private static final float STEP_INTERVAL = 4.25f;
    private static final double OVERSHOOT = 20.0;
    private static final double CONE_LENGTH = 10.0;
    private static final int CONE_SIDES = 14;
    private static final int CONE_RIBBONS = 12;
    private static final int RIBBON_POINTS = 6;
    private static final int BOLT_SIDES = 8;
    private static final float BOLT_CORE = 0.09f;
    private static final float BOLT_SHEATH = 0.22f;
    private static final int RETICLE_SIDES = 4;
    private static final int SHARDS = 12;
    private static final int SHEETS = 9;
    private static final int SHEET_LIFE = 20;
    private static final int SHEET_POINTS = 4;
    private static final int CROWN_PANELS = 12;
    private static final int CHEVRONS = RETICLE_SIDES;
    private static final int PULSES = 3;

    private static final class Splinter {
        Vec3 pos;
        Vec3 vel;
        Vec3 spin;
        float size;
        int born;
    }

    private static final class Sheet {
        Vec3 from;    // where the waterfall hangs down from on the target surface
        double length; // how far it unspools down toward the ground
        int born;
    }

    private final List<Splinter> splinters = new ArrayList<>();
    private final List<Sheet> sheets = new ArrayList<>();
    private final Vec3 aimFlat;
    private final double groundY;
    private final double bodyW;
    private final double bodyH;
    /** Last tick for spawning sheets and drips; also bounds how long the shards live. */
    private final int settleEnd;

    private Vec3 muzzle;
    private Vec3 entry;
    private Vec3 exit;
    private Vec3 farHit;

    private float muzzleFlash;
    private float entryFlash;
    private float groundFlash;
    private int sonicBorn = -1;
    private int steps;

    private boolean fired;
    private boolean pierced;

    GmaxHydrosnipeFx(final Vec3 source, final Entity target, final Vec3 targetFallback,
                     final float scale, final int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Ground height is the target box bottom; shard landing, sheet floors, the sonic ring and
        // the far hit all sit at this Y.
        this.groundY = this.targetBox.minY;
        // Horizontal run from the source to the target's ground point, measured at ground height
        // so a shooter higher or lower than the target adds no vertical part.
        final Vec3 run = this.ground().subtract(new Vec3(source.x, this.groundY, source.z));
        final Vec3 flat = new Vec3(run.x, 0, run.z);
        // A source straight above or below the target leaves no horizontal run; +X then stands in
        // so the far hit and the sheet push-out still have a direction.
        this.aimFlat = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        // Body size is clamped to at least 1 so small targets still get readable reticle, crown
        // and wound sizes; every body-scaled radius below relies on this floor.
        this.bodyW = Math.max(1.0, this.targetBox.getSize());
        this.bodyH = Math.max(1.0, this.targetBox.getYsize());
        // Settle lasts at least 50 ticks even for short durations, so sheets started at tick 30
        // get a window of 20 or more ticks.
        this.settleEnd = Math.max(50, this.duration);
        this.muzzle = this.orbAnchor(source);
        this.entry = this.impactPoint;
        // Entry and exit start at the impact point and center; they are recomputed at the shot so
        // they match where the target is then.
        this.exit = this.targetCenter;
        this.farHit = this.ground();
    }

    private Vec3 headMark() {
        return new Vec3(this.targetCenter.x, this.targetBox.maxY - this.bodyH * 0.18,
                this.targetCenter.z);
    }

    private Vec3 reticleAt() {
        // The reticle floats in front of the impact point, back toward the shooter by a bit more
        // than half the body width.
        return this.impactPoint.subtract(this.dir.scale(this.bodyW * 0.55));
    }

    /**
     * Radius shrinks 13% of body width per step: for bodyW 1, step 0 gives 0.95, step 4 gives
     * 0.43.
     */
    private float reticleRadius(final float t) {
        return (float) (this.bodyW * (0.95 - 0.13 * reticleStep(t)));
    }

    /**
     * Step count is capped at RETICLE_STEPS; with a 4.25 interval t=17 gives floor(4.0)=4, and
     * later ticks also stay at 4, so the reticle never shrinks past the last step.
     */
    private static float reticleStep(final float t) {
        return Math.min(RETICLE_STEPS, (float) Math.floor(t / STEP_INTERVAL));
    }

    @Override
    protected void onTick() {
        // Flashes decay geometrically each tick and their draws stop below 0.03; muzzle falls
        // fastest, about ten ticks from 1.0.
        this.muzzleFlash *= 0.70f;
        this.entryFlash *= 0.84f;
        this.groundFlash *= 0.88f;
        // The muzzle is re-anchored every tick so it follows the source if it moves.
        this.muzzle = this.orbAnchor(this.source);

        if (this.age == 1) {
            this.channelSelf(30.0f);
            sound(this.muzzle, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8f, 0.6f);
            sound(this.muzzle, SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, 0.6f, 1.6f);
        }

        if (this.age < SHOT_TICK) {
            braceSelf(0.9f);
            // Integer step from age; a sound plays only when it rises, so each of steps 1 to 4
            // sounds once (ages 5, 9, 13, 17).
            final int step = (int) (this.age / STEP_INTERVAL);
            if (step > this.steps) {
                this.steps = step;
                final Vec3 at = reticleAt();
                sound(at, SoundEvents.AMETHYST_CLUSTER_PLACE, 0.7f, 1.2f + this.steps * 0.22f);
                sound(this.muzzle, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 1.0f + this.steps * 0.25f);
            }
            if (this.age % 4 == 0) {
                sound(this.muzzle, SoundEvents.AMETHYST_BLOCK_PLACE, 0.35f, 0.7f + this.age * 0.03f);
            }
            // Fluid tracers converging on the muzzle.
            for (int i = 0; i < 2; i++) {
                final Vec3 out = aroundAim(this.rnd.nextDouble() * Math.PI * 2).scale(0.5);
                mote(this.muzzle.add(out), out.normalize().scale(-0.07), 6, 0.05f,
                        CORE, CYAN, 0, 0.94f);
            }
            // While aiming nothing below runs; in particular splinters and sheets do not advance,
            // and both are empty until later ticks anyway.
            return;
        }
        // The flags keep the shot and the pierce one-shot even if onTick is called again with the
        // same age.
        if (this.age == SHOT_TICK && !this.fired) {
            this.fired = true;
            this.muzzleFlash = 1.0f;
            this.entry = this.impactPoint;
            // the exit sits just behind the target's center along the shot
            this.exit = this.targetCenter.add(this.dir.scale(this.bodyW * 0.55));
            // The far hit lies OVERSHOOT blocks past the target center along the flat aim, on the
            // target's ground plane, not on terrain.
            this.farHit = new Vec3(this.targetCenter.x + this.aimFlat.x * OVERSHOOT,
                    this.groundY, this.targetCenter.z + this.aimFlat.z * OVERSHOOT);
            // Thrust is zeroed before the recoil is applied.
            thrustSelf(0.0f);
            recoilSelf(1.0f, 0.0f);
            sound(this.muzzle, SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 1.5f);
            sound(this.muzzle, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0f, 1.3f);
            sound(this.muzzle, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.8f);
            traumaNear(0.20f, 26.0);
            for (int i = 0; i < 24; i++) {
                final Vec3 out = aroundAim(this.rnd.nextDouble() * Math.PI * 2);
                mote(this.muzzle.add(out.scale(0.2)),
                        out.scale(0.22 + this.rnd.nextDouble() * 0.2).add(this.dir.scale(0.1)),
                        10 + this.rnd.nextInt(8), 0.07f, CORE, CYAN, 0.02f, 0.93f);
            }
        }
        if (this.age == PIERCE_TICK && !this.pierced) {
            this.pierced = true;
            this.entryFlash = 1.0f;
            this.groundFlash = 1.0f;
            // The sonic ring's age is measured from here; -1 means not started and keeps
            // renderImpacts from drawing it.
            this.sonicBorn = this.age;   // sonic ring starts spreading across the ground
            strikeTarget(1.6f, React.CRUMPLE);
            traumaNear(0.85f, 42.0);
            sound(this.entry, SoundEvents.GENERIC_SPLASH, 1.0f, 0.8f);
            sound(this.entry, SoundEvents.DOLPHIN_SPLASH, 1.0f, 0.7f);
            sound(this.entry, SoundEvents.PLAYER_ATTACK_CRIT, 0.9f, 0.7f);
            sound(this.farHit, SoundEvents.STONE_BREAK, 1.0f, 0.5f);
            sound(this.farHit, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.9f, 0.7f);
            for (int i = 0; i < 40; i++) {
                // Spray directions mix a random sideways ring with a forward bias of 0.8, then
                // normalize, so the cone leans along the shot.
                final Vec3 out = aroundAim(this.rnd.nextDouble() * Math.PI * 2)
                        .add(this.dir.scale(0.8)).normalize();
                mote(this.exit, out.scale(0.3 + this.rnd.nextDouble() * 0.5),
                        14 + this.rnd.nextInt(10), 0.08f, this.rnd.nextBoolean() ? CORE : CYAN,
                        DEEP, 0.02f, 0.95f);
            }
            for (int i = 0; i < 18; i++) {
                final double a = this.rnd.nextDouble() * Math.PI * 2;
                final Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(this.farHit.add(0, 0.2, 0),
                        out.scale(0.20 + this.rnd.nextDouble() * 0.3).add(0, 0.25, 0),
                        16 + this.rnd.nextInt(10), 0.08f, CORE, CYAN, 0.03f, 0.95f);
            }
            // mist drifting out along the shot past the exit
            for (int i = 0; i < 10; i++) {
                puff(this.exit.add(this.dir.scale(this.rnd.nextDouble() * CONE_LENGTH * 0.6))
                                .add(jitter(0.8)), this.dir.scale(0.05).add(jitter(0.03)),
                        30 + this.rnd.nextInt(16), 0.55f, 0.06f, MIST, 0.26f);
            }
        }
        // Pierce mist and water sounds run every other tick from tick 20 through 27.
        if (this.pierced && this.age < 28) {
            if (this.age % 2 == 0) {
                sound(this.exit, SoundEvents.WATER_AMBIENT, 0.6f, 1.0f + this.rnd.nextFloat() * 0.3f);
                puff(this.farHit.add(jitter(1.0)).add(0, 0.3, 0),
                        new Vec3(0, 0.06, 0).add(jitter(0.03)), 26 + this.rnd.nextInt(12),
                        0.5f, 0.05f, MIST, 0.24f);
            }
        }

        if (this.age == SHEET_START) {
            sound(this.entry, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.8f, 0.6f);
            sound(this.farHit, SoundEvents.WATER_AMBIENT, 0.8f, 0.6f);
        }

        if (this.age == SHATTER_TICK) {
            shatterReticle();
        }

        // faint water gurgle while the wound is open
        if (this.age > WOUND_START && this.age < WOUND_END && this.age % 6 == 0) {
            sound(this.entry, SoundEvents.WATER_AMBIENT, 0.45f,
                    0.8f + this.rnd.nextFloat() * 0.3f);
        }

        // water sheets running down the target's body, plus drips and ground mist
        if (this.age >= SHEET_START && this.age < this.settleEnd) {
            // A new sheet every third tick, capped at SHEETS alive; since each lives SHEET_LIFE
            // ticks, at most seven exist at once in practice.
            if (this.age % 3 == 0 && this.sheets.size() < SHEETS) {
                final Sheet s = new Sheet();
                s.from = onTargetBody();
                // Without a body shape the sampled point may sit inside the box, so it is pushed
                // out past the surface.
                if (bodyShape() == null) {
                    // no body shape: push the point out radially from the target center
                    Vec3 out = new Vec3(s.from.x - this.targetCenter.x, 0,
                            s.from.z - this.targetCenter.z);
                    // A point right on the center axis has no radial direction, so the flat aim
                    // takes its place before normalizing.
                    if (out.lengthSqr() < 1.0e-6) out = this.aimFlat;
                    s.from = s.from.add(out.normalize().scale(this.bodyW * 0.55));
                }
                // Sheet length is 30% to 65% of body height.
                s.length = this.bodyH * (0.3 + this.rnd.nextDouble() * 0.35);
                s.born = this.age;
                this.sheets.add(s);
                if (this.rnd.nextInt(3) == 0) {
                    sound(ground(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.45f,
                            0.9f + this.rnd.nextFloat() * 0.6f);
                }
            }
            if (this.age % 5 == 0) {
                mote(onTargetBody(), new Vec3(0, -0.09, 0).add(jitter(0.02)), 12, 0.05f,
                        CORE, CYAN, 0.02f, 0.96f);
            }
            if (this.age % 7 == 0) {
                puff(ground().add(jitter(this.bodyW)).add(0, 0.2, 0),
                        new Vec3(0, 0.03, 0).add(jitter(0.02)), 30 + this.rnd.nextInt(14),
                        0.45f, 0.05f, MIST, 0.18f);
            }
        }
        // Expired sheets are dropped every tick, also after settle ends, so the list drains within
        // SHEET_LIFE ticks.
        this.sheets.removeIf(s -> this.age - s.born >= SHEET_LIFE);
        advanceSplinters();
    }

    private void shatterReticle() {
        sound(reticleAt(), SoundEvents.GLASS_BREAK, 0.8f, 1.7f);
        // All shards start on the ring at the reticle's current radius, which is the fully
        // tightened one by now.
        final Vec3 at = reticleAt();
        for (int i = 0; i < SHARDS; i++) {
            final Splinter s = new Splinter();
            // each shard sprays outward from its spot on the reticle ring
            final double a = i * (Math.PI * 2 / SHARDS);
            final Vec3 out = aroundAim(a);
            s.pos = at.add(out.scale(reticleRadius(this.age)));
            // Outward speed 0.12 to 0.26 per tick plus a small push along the shot and a small
            // upward kick.
            s.vel = out.scale(0.12 + this.rnd.nextDouble() * 0.14)
                    .add(this.dir.scale(0.05)).add(0, 0.06, 0);
            s.spin = jitter(1.0).normalize();
            s.size = (float) (0.25 + this.rnd.nextDouble() * 0.25);
            s.born = this.age;
            this.splinters.add(s);
        }
    }

    /** Shards live at least 20 ticks, or until the settle ends if that is later. */
    private float splinterLife() {
        // With the minimum settleEnd of 50 this gives max(20, 18), so 20 ticks.
        return Math.max(20.0f, this.settleEnd - SHATTER_TICK);
    }

    private void advanceSplinters() {
        final Iterator<Splinter> it = this.splinters.iterator();
        while (it.hasNext()) {
            final Splinter s = it.next();
            // Gravity is added before the 3% drag, then position moves by the new velocity.
            s.vel = s.vel.add(0, -0.022, 0).scale(0.97);
            s.pos = s.pos.add(s.vel);
            // Shards are removed on reaching ground height or when past their life, whichever
            // comes first.
            if (s.pos.y <= this.groundY + 0.05
                    || this.age - s.born > splinterLife()) {
                it.remove();
            }
        }
    }

    /**
     * Bolt strength: full from the shot until the pierce, then fading out by {@code BOLT_FADE}.
     */
    private float boltEnvelope(final float t) {
        // Zero before the shot and once the effect is dying, so the bolt vanishes at once on
        // dying.
        if (t < SHOT_TICK || dying) {
            return 0;
        }
        if (t < PIERCE_TICK) {
            return 1;
        }
        // Linear fade over seven ticks: t=23.5 gives 0.5 and t=27 gives 0.
        return Math.max(0, 1 - (t - PIERCE_TICK) / (float) (BOLT_FADE - PIERCE_TICK));
    }

    @Override
    protected void renderCore(final VertexConsumer buffer, final Vec3 cam,
                              final Vector3f camLeft, final Vector3f camUp, final float t) {
        // Draw order: aim, bolt, cone, impacts, wound, splinters, sheets.
        renderAim(buffer, cam, camLeft, camUp, t);
        renderBolt(buffer, cam, camLeft, camUp, t);
        renderExitCone(buffer, cam, camLeft, camUp, t);
        renderImpacts(buffer, cam, camLeft, camUp, t);
        renderWound(buffer, cam, camLeft, camUp, t);
        renderSplinters(buffer, cam, t);
        renderSheets(buffer, cam, camLeft, camUp, t);
    }

    /**
     * The wound tunnel from entry to exit, narrowing and fading with rings at both mouths,
     * and a spreading pool at the far ground hit.
     */
    private void renderWound(final VertexConsumer buffer, final Vec3 cam, final Vector3f left,
                             final Vector3f up, final float t) {
        if (t < WOUND_START || dying) {
            return;
        }
        if (t < WOUND_END) {
            // k goes 0 to 1 over 32 ticks; both alpha and tunnel width shrink to zero by
            // WOUND_END.
            final float k = (t - WOUND_START) / (float) (WOUND_END - WOUND_START);
            final float alpha = (0.6f - 0.6f * k) * this.fade;
            // the tunnel throbs slightly while it fades
            final float pulse = 1.0f + 0.12f * (float) Math.sin(t * 0.35);
            final float w = (float) (this.bodyW * 0.18) * (1 - k) * pulse;
            FxGeometry.cylinder(buffer, cam, this.entry, this.exit, w, 0.0f, 8,
                    CORE, CYAN, alpha, alpha * 0.4f);
            final float mouthR = (float) (this.bodyW * 0.7) * pulse;
            MoveFxDraw.camRing(buffer, cam, left, up, this.entry, mouthR, 0.12f, CORE,
                    alpha, 26);
            MoveFxDraw.camRing(buffer, cam, left, up, this.exit, mouthR * 0.85f, 0.1f,
                    CYAN, alpha * 0.8f, 22);
        }
        // The pool runs from WOUND_START to MIST_END on its own schedule, with no WOUND_END
        // cutoff; m=0.5 at t=45 gives radius 4.
        if (t < MIST_END) {
            // spreading pool at the far ground hit
            final float m = (t - WOUND_START) / (float) (MIST_END - WOUND_START);
            final float r = 2.0f + 4.0f * m;
            FxGeometry.disc(buffer, cam, this.farHit.add(0, 0.06, 0), new Vec3(0, 1, 0), r, 24,
                    DEEP, CYAN, 0.25f * (1 - m * 0.5f) * this.fade,
                    0.10f * (1 - m) * this.fade);
            FxGeometry.ring(buffer, cam, this.farHit.x, this.farHit.y + 0.08, this.farHit.z,
                    r, 0.4f, CYAN, 0.35f * (1 - m) * this.fade, 30);
        }
    }

    private void renderAim(final VertexConsumer buffer, final Vec3 cam, final Vector3f left,
                           final Vector3f up, final float t) {
        // The reticle stays after the shot and only stops at SHATTER_TICK, the tick its shards
        // appear.
        if (t >= SHATTER_TICK || dying) {
            return;
        }
        // Fade-in over the first four ticks, also scaling the laser and charge glow.
        final float steady = Math.min(1.0f, t / 4.0f);
        final Vec3 mark = headMark();

        // red laser from the muzzle to the head mark while aiming, with pulses running along it
        if (t < SHOT_TICK) {
            FxGeometry.segment(buffer, cam, left, up, this.muzzle, mark, 0.16f, RED_DIM,
                    0.3f * steady * this.fade);
            FxGeometry.segment(buffer, cam, left, up, this.muzzle, mark, 0.05f, RED,
                    0.9f * steady * this.fade);
            final Vec3 run = mark.subtract(this.muzzle);
            for (int i = 0; i < PULSES; i++) {
                // Three pulses offset by a third of a cycle each; one cycle takes about 13.3
                // ticks.
                final double cycle = t * 0.075 + i / 3.0;
                final double f = cycle - Math.floor(cycle);
                final Vec3 a = this.muzzle.add(run.scale(f));
                // Each pulse is 9% of the laser long, cut short at the head mark.
                final Vec3 b = this.muzzle.add(run.scale(Math.min(1.0, f + 0.09)));
                FxGeometry.segment(buffer, cam, left, up, a, b, 0.22f, RED,
                        0.5f * (1 - (float) f) * steady * this.fade);
            }
        }

        final Vec3 at = reticleAt();
        final float r = reticleRadius(t);
        // After the shot the reticle dims linearly to 60% at SHATTER_TICK instead of vanishing, so
        // the shatter still has something to break.
        final float held = t < SHOT_TICK ? steady
                : Math.max(0, 1 - (t - SHOT_TICK) / (float) (SHATTER_TICK - SHOT_TICK) * 0.4f);
        // reticle: two rings plus four chevrons that march inward with each step
        MoveFxDraw.camRing(buffer, cam, left, up, at, r, 0.05f, RED, 0.8f * held * this.fade, 28);
        MoveFxDraw.camRing(buffer, cam, left, up, at, r * 0.55f, 0.04f, RED, 0.6f * held * this.fade, 22);
        final Vec3 l = new Vec3(left.x(), left.y(), left.z());
        final Vec3 u = new Vec3(up.x(), up.y(), up.z());
        // Chevrons close in 6% per step, on top of the ring shrink itself.
        final float march = 1.0f - 0.06f * reticleStep(t);
        for (int i = 0; i < CHEVRONS; i++) {
            // Chevrons sit on the diagonals, ticks on the axes, so they never overlap.
            final double a = Math.PI / 2 * i + Math.PI / 4;
            final Vec3 base = MoveFxDraw.onRing(at, l, u, r * 1.3f * march, a);
            final Vec3 tip = MoveFxDraw.onRing(at, l, u, r * 0.95f * march, a);
            FxGeometry.shard(buffer, cam, base, tip, (float) (this.bodyW * 0.06), RED_DIM, RED,
                    0.85f * held * this.fade);
        }
        // crosshair ticks: short radial dashes just outside the reticle ring
        for (int i = 0; i < 4; i++) {
            final double a = Math.PI / 2 * i;
            final Vec3 in = MoveFxDraw.onRing(at, l, u, r * 1.35f, a);
            final Vec3 out = MoveFxDraw.onRing(at, l, u, r * 1.9f, a);
            FxGeometry.segment(buffer, cam, left, up, in, out, 0.05f, RED, 0.7f * held * this.fade);
        }
        FxGeometry.starBurst(buffer, cam, left, up, mark.x, mark.y, mark.z,
                0.3f, 0.06f, 4, RED, WHITE, 0.5f * held * this.fade, t * 0.2f);

        if (t >= SHOT_TICK) {
            return;
        }
        // charge glow at the muzzle, growing with each reticle step
        final float charged = reticleStep(t) / (float) RETICLE_STEPS;
        FxGeometry.cylinder(buffer, cam, this.muzzle, this.muzzle.add(this.dir.scale(0.6)),
                (float) (this.bodyW * 0.10), (float) (this.bodyW * 0.10 * (0.6 + 0.4 * charged)),
                8, DEEP, CORE, (0.3f + 0.6f * charged) * steady * this.fade,
                (0.4f + 0.55f * charged) * steady * this.fade);
        // Fraction through the current step; the charge ring collapses from 1.2 to 0.3 across each
        // step and restarts at the next.
        final float intoStep = (t - reticleStep(t) * STEP_INTERVAL) / STEP_INTERVAL;
        MoveFxDraw.camRing(buffer, cam, left, up, this.muzzle, 1.2f - 0.9f * Math.min(1.0f, intoStep),
                0.10f, CORE, 0.7f * (1 - Math.min(1.0f, intoStep)) * steady * this.fade, 24);
    }

    /**
     * Water bolt: sheath and core from the muzzle to the entry, then a tapering jet from the
     * exit to the far ground hit after the pierce, plus the muzzle flash.
     */
    private void renderBolt(final VertexConsumer buffer, final Vec3 cam, final Vector3f left,
                            final Vector3f up, final float t) {
        final float env = boltEnvelope(t);
        // Below 2% the bolt is skipped instead of drawn invisibly.
        if (env <= 0.02f) {
            return;
        }
        final float a = env * this.fade;
        FxGeometry.cylinder(buffer, cam, this.muzzle, this.entry, BOLT_SHEATH * env, BOLT_SHEATH * env,
                BOLT_SIDES, DEEP, CYAN, 0.35f * a, 0.35f * a);
        FxGeometry.cylinder(buffer, cam, this.muzzle, this.entry, BOLT_CORE * env, BOLT_CORE * env,
                BOLT_SIDES, CORE, WHITE, 0.95f * a, 0.95f * a);
        // The jet past the target only appears from the pierce, tapering to 60% sheath and 50%
        // core at the far hit.
        if (t >= PIERCE_TICK) {
            // tapering jet from the exit to the far ground hit
            FxGeometry.cylinder(buffer, cam, this.exit, this.farHit, BOLT_SHEATH * env, 0.132f * env,
                    BOLT_SIDES, CYAN, DEEP, 0.3f * a, 0.15f * a);
            FxGeometry.cylinder(buffer, cam, this.exit, this.farHit, BOLT_CORE * env, 0.045f * env,
                    BOLT_SIDES, WHITE, CYAN, 0.9f * a, 0.4f * a);
        }

        if (this.muzzleFlash > 0.03f) {
            // muzzle flash: an expanding ring and a flat disc facing along the shot
            MoveFxDraw.camRing(buffer, cam, left, up, this.muzzle, 0.4f + (1 - this.muzzleFlash) * 2.2f,
                    0.16f, CORE, 0.8f * this.muzzleFlash * this.fade, 24);
            FxGeometry.disc(buffer, cam, this.muzzle.add(this.dir.scale(0.2)), this.dir,
                    0.45f + (1 - this.muzzleFlash) * 1.0f, 14, WHITE, CYAN,
                    0.8f * this.muzzleFlash * this.fade, 0);
        }
    }

    /** Spray cone thrown out of the exit after the pierce, with curling ribbons of water. */
    private void renderExitCone(final VertexConsumer buffer, final Vec3 cam, final Vector3f left,
                                final Vector3f up, final float t) {
        // Needs both the pierce flag and the tick, so a pierce that has not run draws no cone.
        if (!this.pierced || t < PIERCE_TICK) {
            return;
        }
        // Cone lives ten ticks; reach reaches full at k=0.4 (four ticks) while alpha falls
        // linearly.
        final float k = (t - PIERCE_TICK) / 10.0f;
        if (k > 1.0f || dying) {
            return;
        }
        final float alpha = (1.0f - k) * this.fade;
        final float reach = Math.min(1.0f, k * 2.5f);
        final float spread = (float) (3.5 * reach);
        final Vec3 tip = this.exit;
        final Vec3 mouthEnd = this.exit.add(this.dir.scale(CONE_LENGTH * reach));
        FxGeometry.cylinder(buffer, cam, tip, mouthEnd, 0.25f, spread, CONE_SIDES, CORE, CYAN,
                0.45f * alpha, 0);
        final Vec3[] pts = new Vec3[RIBBON_POINTS];
        for (int i = 0; i < CONE_RIBBONS; i++) {
            final double a = i * (Math.PI * 2 / CONE_RIBBONS) + t * 0.05;
            final Vec3 out = aroundAim(a);
            // each ribbon flares outward and sags as it leaves the exit
            for (int p = 0; p < RIBBON_POINTS; p++) {
                // Divides by 5 because RIBBON_POINTS is 6, so u runs 0 to 1; changing the point
                // count needs this kept in step.
                final double u = p / 5.0;
                pts[p] = tip.add(this.dir.scale(u * CONE_LENGTH * reach))
                        .add(out.scale(u * u * spread * 1.3)).subtract(0, u * u * 0.9, 0);
            }
            FxGeometry.ribbon(buffer, cam, left, up, pts, 0.22f, 0.04f, CORE, CYAN,
                    0.85f * alpha, 0);
        }
    }

    /**
     * Flashes at the pierce: rings and a splash crown at the entry, a splash and geyser at the
     * far ground hit, and a sonic ring spreading across the ground.
     */
    private void renderImpacts(final VertexConsumer buffer, final Vec3 cam, final Vector3f left,
                               final Vector3f up, final float t) {
        if (this.entryFlash > 0.03f) {
            final float k = 1 - this.entryFlash;
            MoveFxDraw.camRing(buffer, cam, left, up, this.entry, 0.5f + k * (float) this.bodyW * 2.2f,
                    0.20f, CORE, 0.85f * this.entryFlash * this.fade, 28);
            MoveFxDraw.camRing(buffer, cam, left, up, this.entry, 0.3f + k * (float) this.bodyW * 1.2f,
                    0.12f, CYAN, 0.7f * this.entryFlash * this.fade, 22);
            // splash crown: shaded panels from a tight foot around the entry out to a ragged
            // crest thrown back toward the shooter
            final float open = 1 - this.entryFlash;
            final double ringR = this.bodyW * (0.26 + 0.78 * open);
            final double climb = this.bodyW * (0.30 + 1.05 * open);
            // One extra slot so the last crest repeats the first angle and closes the rim.
            final Vec3[] crown = new Vec3[CROWN_PANELS + 1];
            Vec3 prevFoot = null, prevCrest = null;
            for (int i = 0; i <= CROWN_PANELS; i++) {
                final double a = i * (Math.PI * 2 / CROWN_PANELS) + t * 0.05;
                final Vec3 out = aroundAim(a);
                // ragged crest: alternate panels thrown further back so the rim jags
                final double tear = (i % 2 == 0) ? 1.0 : 0.58;
                final Vec3 foot = this.entry.add(out.scale(this.bodyW * 0.20));
                final Vec3 crest = this.entry.add(out.scale(ringR)).subtract(this.dir.scale(climb * tear));
                crown[i] = crest;
                // Quads join each point to the one before, so the first point only seeds prev
                // values.
                if (prevFoot != null) {
                    // Short (torn) panels get slightly more alpha at the crest than the long ones.
                    final float wp = (float) (0.40 - 0.16 * tear) * this.entryFlash * this.fade;
                    FxGeometry.quadShaded(buffer, cam,
                            prevFoot.x, prevFoot.y, prevFoot.z, WHITE, 0.8f * this.entryFlash * this.fade,
                            foot.x, foot.y, foot.z, WHITE, 0.8f * this.entryFlash * this.fade,
                            crest.x, crest.y, crest.z, CYAN, wp,
                            prevCrest.x, prevCrest.y, prevCrest.z, CYAN, wp);
                }
                prevFoot = foot;
                prevCrest = crest;
            }
            FxGeometry.ribbon(buffer, cam, left, up, crown,
                    (float) (this.bodyW * 0.09), (float) (this.bodyW * 0.09), CORE, WHITE,
                    0.7f * this.entryFlash * this.fade, 0.45f * this.entryFlash * this.fade);
            // backsplash cone thrown out of the entry toward the shooter
            FxGeometry.cylinder(buffer, cam, this.entry.subtract(this.dir.scale(this.bodyW * 0.05)),
                    this.entry.subtract(this.dir.scale(this.bodyW * (0.3 + 0.6 * open))),
                    (float) (this.bodyW * 0.18), (float) (this.bodyW * (0.45 + 0.55 * open)),
                    14, WHITE, DEEP, 0.5f * this.entryFlash * this.fade, 0);
            FxGeometry.starBurst(buffer, cam, left, up, this.entry.x, this.entry.y, this.entry.z,
                    0.3f * this.entryFlash, 0.09f, 6, CORE, WHITE, 0.28f * this.entryFlash * this.fade, t * 0.3f);
        }
        if (this.groundFlash > 0.03f) {
            final float k = 1 - this.groundFlash;
            FxGeometry.disc(buffer, cam, this.farHit.add(0, 0.06, 0), new Vec3(0, 1, 0),
                    1.0f + k * 3.5f, 20, CORE, DEEP, 0.55f * this.groundFlash * this.fade, 0);
            FxGeometry.ring(buffer, cam, this.farHit.x, this.farHit.y + 0.08, this.farHit.z,
                    1.2f + k * 5.0f, 0.5f, CORE, 0.7f * this.groundFlash * this.fade, 28);
            // a rising water column at the ground hit
            FxGeometry.cylinder(buffer, cam, this.farHit.add(0, 0.05, 0),
                    this.farHit.add(0, 1.0 + k * 5.5, 0), 0.9f, 0.3f, 12, CYAN, CORE,
                    0.5f * this.groundFlash * this.fade, 0);
        }
        // sonic ring spreading across the ground from below the entry
        if (this.sonicBorn >= 0) {
            // k runs 0 to 1 over SONIC_TICKS; the ring grows from radius 2 to 36.
            final float k = (t - this.sonicBorn) / (float) SONIC_TICKS;
            if (k >= 0 && k <= 1) {
                final float rr = 2.0f + k * 34.0f;
                FxGeometry.ring(buffer, cam, this.entry.x, this.groundY + 0.07, this.entry.z,
                        rr, 0.8f, CYAN, 0.45f * (1 - k) * this.fade, 40);
                FxGeometry.ring(buffer, cam, this.entry.x, this.groundY + 0.08, this.entry.z,
                        rr * 0.8f, 0.35f, CORE, 0.35f * (1 - k) * this.fade, 34);
            }
        }
    }

    private void renderSplinters(final VertexConsumer buffer, final Vec3 cam, final float t) {
        for (final Splinter s : this.splinters) {
            // dominant axis = velocity + tumble, so each piece reads as a shard, not a block
            Vec3 axis = s.spin.scale(s.size).add(s.vel.scale(2.0));
            // A shard with almost no spin and velocity would give a zero axis; a vertical one of
            // its size is used instead.
            if (axis.lengthSqr() < 1.0e-6) {
                axis = new Vec3(0, s.size, 0);
            }
            final Vec3 base = s.pos.subtract(axis.scale(0.4));
            final Vec3 tip = s.pos.add(axis.scale(0.6));
            FxGeometry.shard(buffer, cam, base, tip, s.size * 0.3f, RED_DIM, RED,
                    Math.max(0, 1 - (t - s.born) / splinterLife()) * this.fade);
        }
    }

    /**
     * Water sheets: thin strands unspooling down from the target's body to the ground, with a
     * small widening ring where each one lands.
     */
    private void renderSheets(final VertexConsumer buffer, final Vec3 cam, final Vector3f left,
                              final Vector3f up, final float t) {
        final Vec3[] pts = new Vec3[SHEET_POINTS];
        for (final Sheet s : this.sheets) {
            // Sheets outside their life window are skipped.
            final float k = (t - s.born) / (float) SHEET_LIFE;
            if (k < 0 || k > 1) {
                continue;
            }
            // unspool: the head falls at an accelerating pace, the tail follows after
            final double fall = s.length * k * k * 4.0;
            final double headY = s.from.y - fall;
            for (int p = 0; p < SHEET_POINTS; p++) {
                final double u = p / (double) (SHEET_POINTS - 1);
                pts[p] = new Vec3(s.from.x,
                        Math.max(this.groundY + 0.05, headY - u * s.length * Math.min(1.0f, k * 3.0f)),
                        s.from.z);
            }
            FxGeometry.ribbon(buffer, cam, left, up, pts, 0.16f, 0.03f, CORE, CYAN,
                    0.7f * (1 - k) * this.fade, 0);
            // ground splash: a widening ring under the strand near the end of its life
            if (k > 0.75f) {
                // sp goes 0 to 1 over the last quarter of the strand's life.
                final float sp = (k - 0.75f) / 0.25f;
                final Vec3 foot = pts[SHEET_POINTS - 1];
                FxGeometry.ring(buffer, cam, foot.x, this.groundY + 0.05, foot.z,
                        0.2f + sp * 0.8f, 0.12f, CYAN, 0.5f * (1 - sp) * this.fade, 12);
            }
        }
    }

}
