package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Steam Eruption: a line of geyser vents between caster and target opens first
 * (glowing floor cracks, dark mouths venting steam), builds pressure, erupts ONCE
 * in a giant thing-inside-thing plume that arcs onto the target, then scalds the
 * target body in heat marks that fade slowly, and only THEN does the vent field fade.
 */
final class SteamEruptionFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFF7FEFF;
    private static final int STEAM = 0xFFD8EAF3;
    private static final int STEAM_FOG = 0xFFA9BEC9;
    private static final int BLUE_HOT = 0xFF63C9FF;
    private static final int DEEP_BLUE = 0xFF1A6BB4;
    private static final int HEAT = 0xFFFF4A2E;
    private static final int EMBER = 0xFFFFA153;
    private static final int VENT_ROCK = 0xFF1E262C;

    private static final int NOMINAL = 56;

    private static final int PRESSURE_N = 16; // vents first, column builds high
    private static final int ERUPT_N = 16; // the one plume, up and out
    private static final int PLUME_GROW = 8; // plume climbs from the geyser to the target
    private static final int SCALD_N = 32; // scalding steam hits the target body
    private static final int SETTLE_N = 42; // plume dies to a mist field
    private static final int MOVE_END_N = 56; // mist gone

    // ---- THE GEYSERS: one line of vents from the caster to the target. ----
    private static final int VENTS = 7;
    private static final int CRACKS_PER_VENT = 3;
    private static final int CRACK_JOINTS = 5;

    // ---- THE PLUME: a big thing-inside-thing column, source to target. ----
    private static final int JET_SIDES = 8;
    private static final int MOUTH_SIDES = 12;
    private static final int PLUME_NODES = 9;
    private static final int PLUME_SIDES = 12;
    private static final int CORE_SIDES = 8;
    private static final int FLANK_RIBBONS = 8;
    private static final int CURL_POINTS = 6;

    // ---- THE SCALD: red/orange heat marks that fade. ----
    private static final int HEAT_MARKS = 5;
    private static final int MARK_SIDES = 10;
    private static final int MARK_TUBE_SIDES = 4;

    private static final int BANKS = 4;
    private static final int BURST_JETS = 8;

    private static final float POLE = 1.5708F;

    private static final class Vent {
        Vec3 at;
        double radius;
        double strength; // steam output
        double phase;
        long seed;
        Vec3[] crackEnd;
    }

    private static final class Mark {
        double height; // 0..1 up the body
        double angle;
        double span;
        double phase;
    }

    private final List<Vent> vents = new ArrayList<>();
    private final Mark[] marks = new Mark[HEAT_MARKS];

    private final double fieldY;
    private final Vec3 axis; // source -> target, horizontal
    private final Vec3 lateral; // sideways across the column
    private final double run; // source -> target ground distance, at least 4
    private final double gap; // unclamped source -> target ground distance

    private final int pressureEnd;
    private final int eruptAt;
    private final int scaldAt;
    private final int settleAt;
    private final int moveEnd;

    private Vent mainVent;

    private float vented; // 0..1 vent output
    private float burst; // the one eruption moment
    private float heat; // scald-mark life, decays after the scald

    private boolean erupted;
    private boolean scalded;
    private boolean settled;

    SteamEruptionFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.fieldY = targetBox.minY;

        Vec3 feet = new Vec3(source.x, fieldY, source.z);
        Vec3 run2 = new Vec3(targetCenter.x - feet.x, 0, targetCenter.z - feet.z);
        // A zero horizontal run (caster standing on the target) would normalize to NaN, so the
        // axis falls back to +X and every vent still gets a finite position.
        this.axis = run2.lengthSqr() > 1.0e-6 ? run2.normalize() : new Vec3(1, 0, 0);
        this.lateral = new Vec3(-axis.z, 0, axis.x);
        // run is floored at 4 so lateral scatter, mist drift and bank sizes stay visible at point
        // blank; gap keeps the true distance so vents are not placed past a close target.
        this.run = Math.max(4.0, run2.length());
        this.gap = run2.length();

        this.pressureEnd = beat(PRESSURE_N);
        // Each phase is forced at least a few ticks after the one before, so a short duration
        // still plays every beat in order. At 28 ticks the scaled beats are 8, 8, 16, 21, 28, and
        // the floors raise scaldAt to 16 and settleAt to 20.
        this.eruptAt = Math.max(2, beat(ERUPT_N));
        this.scaldAt = Math.max(eruptAt + 8, beat(SCALD_N));
        this.settleAt = Math.max(scaldAt + 4, beat(SETTLE_N));
        this.moveEnd = Math.max(settleAt + 8, beat(MOVE_END_N));

        // Fixed seeds give the same vent layout and marks on every cast, independent of the shared
        // rnd used for particles.
        digVents(feet, new Random(3371L));
        buildMarks(new Random(7717L));
    }

    private int beat(int nominal) {
        // Scales a beat written for a 56-tick move to the real duration, never below 1. Example:
        // nominal 16 at 112 ticks gives 32, and at 28 ticks gives 8.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private void digVents(Vec3 feet, Random seeded) {
        // Vents stop at 95% of the real gap (at least 1.2 blocks) and never beyond run, so the
        // last vent sits just short of the target rather than under it.
        double line = Math.min(run, Math.max(1.2, gap) * 0.95);
        for (int i = 0; i < VENTS; i++) {
            // along goes 0.20, 0.31, ... 0.86 for the seven vents, so VENTS must stay 7 or the
            // last vent lands beyond the line.
            double along = 0.2 + 0.11 * i;
            Vent v = new Vent();
            v.at = feet.add(axis.scale(line * along))
                    .add(lateral.scale((seeded.nextDouble() - 0.5) * Math.max(1.0, run * 0.22)));
            v.at = new Vec3(v.at.x, fieldY + 0.04, v.at.z);
            // Output ramps toward the target: the vents nearest it gush hardest.
            v.strength = 0.35 + 0.65 * along + seeded.nextDouble() * 0.2;
            v.radius = Math.max(0.28, bodyR() * (0.16 + 0.26 * along));
            v.phase = seeded.nextDouble() * Math.PI * 2;
            v.seed = seeded.nextLong();
            v.crackEnd = new Vec3[CRACKS_PER_VENT];
            for (int k = 0; k < CRACKS_PER_VENT; k++) {
                double a = seeded.nextDouble() * Math.PI * 2;
                double len = v.radius * (2.4 + seeded.nextDouble() * 3.0);
                v.crackEnd[k] = v.at.add(Math.cos(a) * len, 0, Math.sin(a) * len);
            }
            vents.add(v);
        }
        // The vent nearest the target is the geyser; the plume, burst and all eruption sounds
        // start from it.
        mainVent = vents.get(VENTS - 1);
    }

    private void buildMarks(Random seeded) {
        for (int i = 0; i < HEAT_MARKS; i++) {
            Mark m = new Mark();
            // Marks are spread evenly from 18% to 84% of body height with a small jitter;
            // HEAT_MARKS must stay above 1 or this divides by zero.
            m.height = 0.18 + 0.66 * (i / (double) (HEAT_MARKS - 1)) + (seeded.nextDouble() - 0.5) * 0.1;
            m.angle = seeded.nextDouble() * Math.PI * 2;
            m.span = 1.5 + seeded.nextDouble() * 1.6;
            m.phase = seeded.nextDouble() * Math.PI * 2;
            marks[i] = m;
        }
    }

    private double bodyR() {
        return Math.max(0.75, targetBox.getSize() * 0.5);
    }

    private double bodyH() {
        return Math.max(1.0, targetBox.getYsize());
    }

    private float ventLevel(float t) {
        if (t <= pressureEnd) {
            // pressureEnd is at least 1 from beat, so this division is always defined.
            return Math.max(0f, t / pressureEnd);
        }
        if (t < settleAt) {
            return 1f;
        }
        // Vents fade after settling but hold at 10% instead of vanishing before moveEnd.
        return Math.max(0.1F, 1f - (t - settleAt) / Math.max(1, moveEnd - settleAt));
    }

    /** How far the one plume has climbed, 0..1. */
    private float reach(float t) {
        if (t < eruptAt) {
            return 0f;
        }
        // The plume needs PLUME_GROW ticks to reach the target regardless of duration; at eruptAt
        // plus 4 it is halfway.
        return Math.min(1f, (t - eruptAt) / (float) PLUME_GROW);
    }

    /** The single plume's own life: builds, holds, then dies out. */
    private float plumeAlpha(float t) {
        // Returns zero once the move is dying so the column drops at once instead of fading on.
        if (t < eruptAt || dying) {
            return 0f;
        }
        float in = Math.min(1f, (t - eruptAt) / 2f);
        // After settling the plume fades over a fixed 8 ticks, independent of the mist fade.
        float out = t < settleAt ? 1f : Math.max(0f, 1f - (t - settleAt) / 8f);
        return in * out * fade;
    }

    /** The plume column spine, u=0 at the main vent, u=1 just past the target. */
    private Vec3 plumePoint(double u, float t) {
        // Re-aim at the live target so the column always leans for the victim.
        Vec3 from = mainVent.at;
        Vec3 flat = new Vec3(targetCenter.x - from.x, 0, targetCenter.z - from.z);
        Vec3 fwd = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : axis;
        // The span overshoots the target by part of the body radius so the column lands through
        // it, not in front of it.
        double span = Math.max(2.0, flat.length()) + bodyR() * 0.8;
        double climb = Math.max(3.0, bodyH() * 1.7 + 1.5);
        double sway = Math.sin(t * 0.18 + u * 3.1) * bodyR() * 0.18 * u; // more swing further along
        return from.add(fwd.scale(span * u))
                .add(lateral.scale(sway))
                .add(0, 0.15 + climb * Math.sin(u * Math.PI * 0.92), 0);
    }

    /** Plume radius: narrow at the vent, swelling through the middle, and churning. */
    private float plumeRadius(double u, float t) {
        // u is clamped to 1 so the sine argument never passes 0.85 of a half turn and the radius
        // stays above the vent width.
        double swell = 0.45 + 1.55 * Math.sin(Math.min(1.0, u) * Math.PI * 0.85);
        double churn = 1.0 + 0.10 * Math.sin(t * 0.55 + u * 6.4);
        return (float) (Math.max(0.6, bodyR() * 0.9) * swell * churn);
    }

    @Override
    protected void onTick() {
        // The burst decays every tick, about 14% per tick, so drawBurst shows it for roughly 20
        // ticks after it is set to 1.
        burst *= 0.86F;
        vented = ventLevel(age);

        // First breath: pressure pops, dry stone groans open above the geysers.
        if (age == 1) {
            // The caster is held in the channel pose until the scald lands.
            channelSelf(scaldAt);
            sound(mainVent.at, SoundEvents.DEEPSLATE_BREAK, 0.85F, 0.5F);
            sound(mainVent.at, SoundEvents.STONE_BREAK, 0.7F, 0.5F);
            sound(mainVent.at, SoundEvents.FIRE_EXTINGUISH, 0.85F, 0.55F);
            sound(mainVent.at, SoundEvents.LAVA_EXTINGUISH, 0.7F, 1.35F);
            // The floor fracturing under the seal: the ground splits.
            traumaNear(0.08F, 28);
        }

        if (age <= pressureEnd) {
            // PRESSURE: steam floods up from the buried vents.
            gatherSelf(0.4F + vented * 0.5F);
            if (age % 2 == 0) {
                sound(vent(age).at, SoundEvents.FIRE_EXTINGUISH, 0.3F + vented * 0.25F, 1.05F + vented * 0.55F);
            }
            if (age % 3 == 0) {
                sound(mainVent.at, SoundEvents.NOTE_BLOCK_PLING.value(), 0.35F, 0.85F + vented * 1.1F);
            }
            if (age % 4 == 0) {
                sound(vent(age).at, SoundEvents.STONE_BREAK, 0.45F, 0.5F + rnd.nextFloat() * 0.2F);
            }
            for (int i = 0; i < 3; i++) {
                Vent v = vent(age * 3 + i);
                Vec3 at = v.at.add(jitter(v.radius * 0.6)).add(0, 0.1, 0);
                puff(at, new Vec3(0, 0.10 + rnd.nextDouble() * 0.07, 0).add(jitter(0.02)),
                        18 + rnd.nextInt(10), 0.26F, 0.05F, STEAM_FOG, 0.3F * vented);
                mote(at, new Vec3(0, 0.12 + rnd.nextDouble() * 0.08, 0).add(jitter(0.03)),
                        10 + rnd.nextInt(6), 0.05F, WHITE, BLUE_HOT, -0.004F, 0.96F);
            }
            traumaNear(0.02F + 0.03F * vented, 28);
            // During pressure nothing below runs: no eruption, plume or scald can start before
            // pressureEnd.
            return;
        }

        // The first tick past pressure sets off the eruption exactly once, guarded by the flag
        // rather than by the age.
        if (!erupted) {
            erupted = true;
            burst = 1f;
            thrustSelf(0f);
            // THE ERUPTION: the whole floor lets go at once.
            sound(mainVent.at, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.8F);
            sound(mainVent.at, SoundEvents.DEEPSLATE_BREAK, 1f, 0.5F);
            sound(mainVent.at, SoundEvents.STONE_BREAK, 0.85F, 0.5F);
            sound(mainVent.at, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.9F, 1.45F);
            sound(mainVent.at, SoundEvents.FIRE_EXTINGUISH, 1f, 0.5F);
            traumaNear(0.42F, 36);
            // Hot droplets thrown up and radiating outward from the vent.
            for (int i = 0; i < 30; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(mainVent.at.add(0, 0.2, 0),
                        out.scale(0.14 + rnd.nextDouble() * 0.2).add(0, 0.28 + rnd.nextDouble() * 0.26, 0),
                        16 + rnd.nextInt(12), 0.075F, rnd.nextBoolean() ? WHITE : BLUE_HOT, STEAM,
                        0.014F, 0.96F);
            }
            for (int i = 0; i < 12; i++) {
                puff(mainVent.at.add(jitter(0.7)).add(0, 0.2, 0),
                        new Vec3(0, 0.09, 0).add(jitter(0.05)), 26 + rnd.nextInt(12), 0.48F, 0.07F,
                        STEAM_FOG, 0.36F);
            }
        }

        // Strictly after eruptAt, since reach is still zero on that tick and the particles would
        // all spawn at the vent.
        if (age > eruptAt && age < settleAt) {
            // THE PLUME roars until the field settles.
            pressTarget(0.8F);
            if (age % 2 == 0) {
                sound(plumePoint(0.5, age), SoundEvents.FIRE_EXTINGUISH, 0.45F, 0.65F + rnd.nextFloat() * 0.25F);
            }
            if (age % 5 == 0) {
                sound(mainVent.at, SoundEvents.LAVA_POP, 0.4F, 0.6F + rnd.nextFloat() * 0.4F);
            }
            float r = reach(age);
            for (int i = 0; i < 3; i++) {
                // Particles are only spawned on the part of the spine the plume has already
                // climbed.
                double u = rnd.nextDouble() * r;
                Vec3 on = plumePoint(u, age);
                double rad = plumeRadius(u, age);
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(on.add(out.scale(rad * 0.85)), out.scale(0.07).add(0, 0.06, 0),
                        12 + rnd.nextInt(8), 0.06F, WHITE, STEAM, -0.004F, 0.96F);
                puff(on.add(out.scale(rad * 0.7)), out.scale(0.05).add(0, 0.05, 0),
                        22 + rnd.nextInt(12), 0.44F, 0.06F, STEAM_FOG, 0.30F);
            }
        }

        // The flag makes the hit and its burst run once even if ticks skip past scaldAt.
        if (!scalded && age >= scaldAt) {
            scalded = true;
            heat = 1f;
            sound(impactPoint, SoundEvents.LAVA_EXTINGUISH, 1f, 0.65F);
            sound(impactPoint, SoundEvents.FIRE_EXTINGUISH, 1f, 0.45F);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.7F, 1.5F);
            sound(impactPoint, SoundEvents.IRON_GOLEM_DAMAGE, 0.5F, 1.7F);
            traumaNear(0.70F, 34);
            strikeTarget(1.5f, React.SCORCH);
            // Hot steam blown over the body, and marks that start hot and cool down.
            for (int i = 0; i < 30; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(onTargetBody(), out.scale(0.18 + rnd.nextDouble() * 0.26).add(0, 0.16, 0),
                        18 + rnd.nextInt(14), 0.075F, rnd.nextInt(3) == 0 ? EMBER : WHITE, STEAM,
                        0.018F, 0.96F);
            }
            for (int i = 0; i < 14; i++) {
                puff(onTargetBody(), new Vec3(0, 0.08, 0).add(jitter(0.05)), 30 + rnd.nextInt(16),
                        0.48F, 0.07F, STEAM_FOG, 0.38F);
            }
        }

        if (scalded && age < moveEnd) {
            // SCALD: light slow steam off the cooling flesh.
            if (age % 2 == 0) {
                puff(onTargetBody(), new Vec3(0, 0.07, 0).add(jitter(0.02)), 28 + rnd.nextInt(14),
                        0.34F, 0.05F, STEAM_FOG, 0.26F);
            }
            if (age % 3 == 0) {
                mote(onTargetBody(), new Vec3(0, 0.05, 0).add(jitter(0.03)), 13 + rnd.nextInt(6),
                        0.05F, EMBER, HEAT, -0.003F, 0.95F);
            }
            if (age % 6 == 0) {
                sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.35F, 1.25F + rnd.nextFloat() * 0.4F);
            }
        }

        if (!settled && age >= settleAt) {
            settled = true;
            // The plume dies with a long hiss.
            sound(mainVent.at, SoundEvents.FIRE_EXTINGUISH, 0.7F, 0.7F);
            sound(mainVent.at, SoundEvents.STONE_FALL, 0.5F, 0.6F);
        }

        if (settled && age < moveEnd) {
            // The vents are still seeping while the mist drifts along the axis.
            if (age % 3 == 0) {
                Vent v = vent(age);
                puff(v.at.add(jitter(v.radius)).add(0, 0.12, 0),
                        axis.scale(0.03).add(0, 0.035, 0).add(jitter(0.015)),
                        34 + rnd.nextInt(16), 0.42F, 0.055F, STEAM_FOG, 0.22F);
            }
            if (age % 7 == 0) {
                sound(vent(age).at, SoundEvents.FIRE_EXTINGUISH, 0.28F, 1.4F + rnd.nextFloat() * 0.4F);
            }
        }

        // Heat holds at full on the scald tick, then loses 3.5% a tick; after about 100 ticks it
        // drops below the 0.03 draw cutoff.
        heat *= age > scaldAt ? 0.965F : 1f;
    }

    private Vent vent(int i) {
        // floorMod lets any age, including one scaled by 3, cycle through the vents without going
        // out of range.
        return vents.get(Math.floorMod(i, VENTS));
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawVents(buffer, cam, camLeft, camUp, t);
        drawPlume(buffer, cam, camLeft, camUp, t);
        drawBurst(buffer, cam, camLeft, camUp, t);
        drawScald(buffer, cam, camLeft, camUp, t);
    }

    private void drawVents(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float level = ventLevel(t) * fade;
        if (level <= 0.02F) {
            return;
        }
        for (Vent v : vents) {
            float mouth = (float) v.radius;
            float pulse = 0.75F + 0.25F * (float) Math.sin(t * 0.7 + v.phase);

            // The emitter: a glowing vent rim and hot blue floor cracks splitting off it.
            FxGeometry.ring(buffer, cam, v.at.x, fieldY + 0.06, v.at.z, mouth * 1.15F, mouth * 0.34F,
                    BLUE_HOT, 0.55F * level * pulse, MOUTH_SIDES);
            FxGeometry.disc(buffer, cam, new Vec3(v.at.x, fieldY + 0.07, v.at.z), new Vec3(0, 1, 0), mouth * 0.75F,
                    MOUTH_SIDES, WHITE, DEEP_BLUE, 0.40F * level * pulse, 0.0F);
            for (int k = 0; k < CRACKS_PER_VENT; k++) {
                floorCrack(buffer, cam, camLeft, camUp, v.at.add(0, 0.05, 0),
                        v.crackEnd[k].add(0, 0.05, 0), v.seed + k * 41L, mouth * 0.22F,
                        BLUE_HOT, 0.45F * level * pulse, CRACK_JOINTS);
            }

            // The steam vent itself: a nozzle of rushing vapor, white at the mouth
            // and thinning out to steam as it runs up.
            float h = (float) (v.strength * level * pulse * Math.max(1.6, bodyH() * 0.9));
            // Very short jets are skipped so a dim vent shows only its rim and cracks.
            if (h <= 0.15F) {
                continue;
            }
            Vec3 head = v.at.add(0, h, 0);
            FxGeometry.cylinder(buffer, cam, v.at.add(0, 0.05, 0), head,
                    mouth * 0.55F, mouth * 1.35F, JET_SIDES, WHITE, STEAM,
                    0.45F * level, 0.06F * level);
            // The hot blue core column running up the middle of the vapor.
            FxGeometry.cylinder(buffer, cam, v.at.add(0, 0.05, 0), head.subtract(0, h * 0.45, 0),
                    mouth * 0.24F, mouth * 0.42F, JET_SIDES, BLUE_HOT, WHITE, 0.55F * level, 0.18F * level);
            FxGeometry.sphereBand(buffer, cam, head, new Vec3(0, 1, 0), mouth * 1.5F,
                    -0.6F, POLE, 1, MOUTH_SIDES, STEAM, WHITE, 0.22F * level, 0.05F * level);
        }
    }

    private void drawPlume(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float alpha = plumeAlpha(t);
        if (alpha <= 0.02F) {
            return;
        }
        float grown = reach(t);
        if (grown <= 0.02F) {
            return;
        }

        // THE PLUME: nested columns of rising steam between the vent and the
        // target, a blue core inside a white shell. Thing inside thing.
        Vec3 prev = plumePoint(0, t);
        float prevR = plumeRadius(0, t);
        for (int i = 1; i <= PLUME_NODES; i++) {
            // Nodes cover only the grown part of the spine, so the column visibly climbs from vent
            // to target.
            double u = grown * i / (double) PLUME_NODES;
            Vec3 at = plumePoint(u, t);
            float r = plumeRadius(u, t);
            float k = i / (float) PLUME_NODES;
            FxGeometry.cylinder(buffer, cam, prev, at, prevR, r, PLUME_SIDES, STEAM, WHITE,
                    0.30F * alpha, 0.34F * alpha);
            FxGeometry.cylinder(buffer, cam, prev, at, prevR * 0.30F, r * 0.30F, CORE_SIDES,
                    DEEP_BLUE, BLUE_HOT, 0.42F * alpha, 0.60F * alpha);
            // A white swell wrapped around each segment gives the churning mass.
            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r * (1.05F + 0.12F * (float) Math.sin(t * 0.5 + i)),
                    -POLE, POLE, 3, PLUME_SIDES, STEAM, WHITE, 0.14F * alpha, 0.22F * alpha * (1 - k * 0.4F));
            prev = at;
            prevR = r;
        }

        // The crown: a bright churning head where the eruption rolls out.
        FxGeometry.disc(buffer, cam, prev, prev.subtract(plumePoint(grown * 0.85, t)).normalize(),
                prevR * 1.25F, 16, WHITE, STEAM, 0.45F * alpha, 0.0F);

        // Ribbons swept out along the column, so the plume reads as
        // boiling vapor from any angle — the second, outer mass around the column.
        Vec3[] pts = new Vec3[CURL_POINTS];
        for (int i = 0; i < FLANK_RIBBONS; i++) {
            // Ribbons are spread from 12% to 98% of the grown length; FLANK_RIBBONS must stay
            // above 1.
            double u = grown * (0.12 + 0.86 * (i / (double) (FLANK_RIBBONS - 1)));
            Vec3 on = plumePoint(u, t);
            double a = t * 0.12 + i * 2.3;
            Vec3 out = new Vec3(Math.cos(a), 0.25, Math.sin(a)).normalize();
            steamCurl(buffer, cam, camLeft, camUp, on.add(out.scale(plumeRadius(u, t) * 0.8)),
                    out, (float) (plumeRadius(u, t) * 1.6), (float) (t * 0.4 + i),
                    0.34F * alpha, pts);
        }
    }

    private void drawBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (burst <= 0.03F) {
            return;
        }
        // fresh grows from 0 to 1 as burst decays, so the rings and fans widen while they fade.
        float fresh = 1f - burst;

        // The floor-bursting ring at the moment it lets go.
        float r = (float) (mainVent.radius * (1.6 + fresh * 5.5));
        FxGeometry.ring(buffer, cam, mainVent.at.x, fieldY + 0.08, mainVent.at.z, r, 0.45F,
                WHITE, 0.55F * burst * fade, 32);
        FxGeometry.ring(buffer, cam, mainVent.at.x, fieldY + 0.09, mainVent.at.z, r * 0.68F, 0.26F,
                BLUE_HOT, 0.45F * burst * fade, 26);

        // The white blast cone climbing out of the vent.
        FxGeometry.cylinder(buffer, cam, mainVent.at.add(0, 0.05, 0),
                mainVent.at.add(0, Math.max(1.5, bodyH() * 1.2) * burst, 0),
                (float) mainVent.radius * 0.9F, (float) mainVent.radius * 2.0F, MOUTH_SIDES, WHITE, STEAM,
                0.55F * burst * fade, 0.0F);

        // Boiling rush fans radiating outward from the vent.
        double blow = mainVent.radius * (1.8 + fresh * 4.5);
        for (int i = 0; i < BURST_JETS; i++) {
            double ang = (Math.PI * 2 / BURST_JETS) * i + t * 0.05;
            Vec3 out = new Vec3(Math.cos(ang), 0.42, Math.sin(ang)).normalize();
            Vec3 root = mainVent.at.add(out.scale(mainVent.radius * 0.6)).add(0, 0.1, 0);
            Vec3 head = mainVent.at.add(out.scale(blow));
            FxGeometry.cylinder(buffer, cam, root, head, (float) (mainVent.radius * 0.5),
                    (float) (mainVent.radius * 1.25), JET_SIDES, WHITE, STEAM,
                    0.55F * burst * fade, 0.10F * burst * fade);
            // A blunt head roll so it reads as one boiling mass.
            FxGeometry.sphereBand(buffer, cam, head, out, (float) (mainVent.radius * 1.35),
                    -POLE, POLE, 2, MOUTH_SIDES, STEAM, WHITE, 0.20F * burst * fade, 0.06F * burst * fade);
        }
        float glint = (float) Math.min(0.30, mainVent.radius * 0.3 * burst);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, mainVent.at.x, fieldY + 0.5, mainVent.at.z,
                glint, glint * 0.3F, 7, BLUE_HOT, WHITE, 0.28F * burst * fade, t * 0.2F);
    }

    private void drawScald(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (heat <= 0.03F) {
            return;
        }
        // Heat marks: bands pulsing between red and orange that fade as the heat decays.
        float r = (float) (bodyR() * 1.05);
        float tube = (float) (bodyR() * 0.07);
        for (Mark m : marks) {
            double y = targetBox.minY + targetBox.getYsize() * m.height;
            float pulse = 0.65F + 0.35F * (float) Math.sin(t * 0.45 + m.phase);
            int color = FxGeometry.lerpColor(HEAT, EMBER, pulse);
            float alpha = 0.65F * heat * pulse * fade;
            double from = m.angle + Math.sin(t * 0.06 + m.phase) * 0.25;
            Vec3 prev = new Vec3(targetCenter.x + Math.cos(from) * r, y, targetCenter.z + Math.sin(from) * r);
            for (int i = 1; i <= MARK_SIDES; i++) {
                double a = from + m.span * i / (double) MARK_SIDES;
                Vec3 next = new Vec3(targetCenter.x + Math.cos(a) * r, y, targetCenter.z + Math.sin(a) * r);
                FxGeometry.cylinder(buffer, cam, prev, next, tube, tube,
                        MARK_TUBE_SIDES, color, color, alpha, alpha);
                prev = next;
            }
        }
        // A few slow steam curls still clinging to the cooling body.
        Vec3[] pts = new Vec3[CURL_POINTS];
        for (int i = 0; i < 6; i++) {
            double a = (Math.PI * 2 / 6) * i + t * 0.06;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 on = targetCenter.add(out.scale(bodyR() * 0.7)).add(0, targetBox.getYsize() * 0.2 * Math.sin(t * 0.2 + i), 0);
            steamCurl(buffer, cam, camLeft, camUp, on, out, (float) (bodyH() * 0.9),
                    (float) (t * 0.45 + i * 1.7), 0.40F * heat * fade, pts);
        }
    }

    private void steamCurl(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           Vec3 from, Vec3 out, float len, float phase, float alpha, Vec3[] pts) {
        if (alpha <= 0.02F) {
            return;
        }
        // A purely vertical out gives a zero cross product, so side falls back to +X.
        Vec3 side = out.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        for (int i = 0; i < pts.length; i++) {
            // pts is reused between calls and must hold at least two points, or f divides by zero.
            float f = i / (float) (pts.length - 1);
            double wander = Math.sin(phase + f * 4.3) * len * 0.24 * f;
            pts[i] = from.add(out.scale(len * f * 0.45))
                    .add(0, len * f * 0.80, 0)
                    .add(side.scale(wander));
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, len * 0.24F, len * 0.04F, WHITE, STEAM, alpha, 0.0F);
    }

    /** A floor crack: jagged segments between two anchors, fading toward the far end. */
    private static void floorCrack(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                                   Vec3 from, Vec3 to, long seed, float width, int color,
                                   float alpha, int joints) {
        // Seeding from the vent keeps each crack the same shape every frame instead of flickering.
        Random r = new Random(seed);
        Vec3 span = to.subtract(from);
        Vec3 side = new Vec3(-span.z, 0, span.x);
        // A zero-length crack would have no perpendicular, so +X stands in as the side.
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        double wander = Math.min(0.5, span.horizontalDistance() * 0.18);
        Vec3 prev = from;
        for (int i = 1; i <= joints; i++) {
            float k = (float) i / joints;
            Vec3 straight = from.lerp(to, k);
            double swing = (1.0 - Math.abs(k * 2f - 1f)) * wander; // widest swing in the middle
            // The last joint snaps to the end anchor so jitter never leaves a gap at the crack
            // tip.
            Vec3 next = i == joints ? to
                    : straight.add(side.scale((r.nextDouble() - 0.5) * 2 * swing));
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, width, color, alpha * (1f - k * 0.6F));
            prev = next;
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The dark craters: the torn vent mouths in the floor.
        float open = Math.min(1f, ventLevel(t) * 3f) * fade;
        if (open > 0.02F) {
            for (Vent v : vents) {
                float mouth = (float) v.radius;
                FxGeometry.disc(fog, cam, new Vec3(v.at.x, fieldY + 0.03, v.at.z), new Vec3(0, 1, 0),
                        mouth, 12, VENT_ROCK, VENT_ROCK, 0.92F * open, 0.55F * open);
                // A sliver of wall so the crater reads as a hole, not a stain.
                FxGeometry.cylinder(fog, cam, new Vec3(v.at.x, fieldY + 0.14, v.at.z),
                        new Vec3(v.at.x, fieldY + 0.02, v.at.z), mouth * 1.05F, mouth * 0.85F,
                        12, VENT_ROCK, VENT_ROCK, 0.9F * open, 0.92F * open);
            }
        }

        if (t < settleAt) {
            return;
        }
        // The drifting mist banks: condensed steam hanging low behind the main vent.
        float k = Math.min(1f, (t - settleAt) / 6f);
        float out = Math.max(0f, 1f - (t - settleAt) / Math.max(1, moveEnd - settleAt));
        float alpha = 0.26F * k * out * fade;
        if (alpha <= 0.02F) {
            return;
        }
        for (int i = 0; i < BANKS; i++) {
            double along = 0.15 + 0.25 * i;
            double drift = (t - settleAt) * 0.05; // the mist creeps with the breeze
            // Banks sit behind the main vent, back toward the caster, and drift forward at 0.05
            // blocks per tick.
            Vec3 at = mainVent.at.add(axis.scale(-run * along + drift))
                    .add(lateral.scale(Math.sin(t * 0.04 + i * 1.9) * run * 0.2));
            FxGeometry.sphereBand(fog, cam, new Vec3(at.x, fieldY + 0.10, at.z), new Vec3(0, 1, 0),
                    (float) Math.max(2.0, run * 0.30), 0.0F, 0.75F, 2, 12,
                    STEAM_FOG, STEAM_FOG, alpha, alpha * 0.25F);
        }
    }
}
