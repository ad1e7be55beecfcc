/*
 * Plays a timed violet rush-and-bite effect around a user, with sounds, motes, spinning fragments
 * and drawn geometry. Each tick, onTick compares age against three phase boundaries scaled from a
 * 52-tick nominal timeline and runs one phase action. The tick methods and the renderer share
 * state: form, flash, scatterOut, the charging/bitten flags and the bite point and axis. bite()
 * runs exactly once, on the first tick where age reaches rushEnd. Fragments are stepped from
 * renderCore at most once per tick and interpolated between ticks with the partial tick.
 */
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
 * <b>Dragon Rush</b> — a violet sheath forms around the user's head, rushes forward with ripples and a
 * brow lance, bites the target in a flash of shells, disc and ring, then scatters away.
 *
 * <pre>
 *   Beats on a {@code NOMINAL=52} timeline, scaled to the effect duration
 *   0–14    form      sheath grows, plates lock on with copper hits, motes drawn in
 *   15–28   rush      ripples and brow lance, motes shed behind
 *   29–38   bite      jaws keep snapping at the bite point
 *   39+     disband   sheath fades out, motes drift away
 * </pre>
 */
final class DragonRushFx extends AbstractMoveFx {

    /**
     * Colour constants used as the start and end colours of motes, puffs and geometry.
     */
    private static final int VIOLET = 0xFFB964FF;
    private static final int DEEP_VIOLET = 0xFF6A25C8;
    private static final int INDIGO = 0xFF35207A;
    private static final int BONE = 0xFFE6D8FF;

    /** Nominal length of the effect in ticks; the beat ends below are measured against it. */
    private static final int NOMINAL = 52;
    /**
     * Phase ends on the nominal timeline; beat() rescales them to the real duration.
     */
    private static final int FORM_END = 14;
    private static final int RUSH_END = 28;
    private static final int BITE_END = 38;

    /**
     * Number of precomputed scatter directions. Form crossing each 1/17 step plays one plate-lock
     * hit, so about 17 hits play as form grows from 0 to 1.
     */
    private static final int CHARGE_STEPS = 17;

    /**
     * Sheath radius as a fraction of span(): a span of 0.9 gives a radius of about 0.306.
     */
    private static final float SHEATH_SPAN = 0.34f;
    private static final int SHELL_RINGS = 4;
    private static final int SHELL_SIDES = 14;
    private static final int TUBE_SIDES = 10;

    /**
     * Approximately π/2, passed as the lower and upper bounds of every sphereBand call.
     */
    private static final float POLE = 1.5708f;
    private static final int RIPPLES = 3;
    private static final int RIPPLE_SIDES = 16;

    private static final int SCALES = 16;
    /**
     * Cap on live fragments; the single bite spawns only SCALES (16), so it stays well under the
     * cap.
     */
    private static final int MAX_PLATES = 34;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Crushed-scale fragments spat at the bite. */
    private static final class Plate {
        /**
         * prev holds last tick's position so drawPlates can interpolate within a frame.
         */
        Vec3 pos, prev, vel;
        double yaw, spin;
        float size;
        int age, life;
    }

    private final Entity user;
    private final List<Plate> plates = new ArrayList<>();
    private final Vec3[] approach = new Vec3[CHARGE_STEPS];
    /**
     * Floor height, fixed from the target box at construction; fragments, ripples and the lance
     * are kept above it.
     */
    private final double fieldY;
    private final int formEnd, rushEnd, biteEnd;

    private float form;
    private float flash, scatterOut;
    private int lastAdvanced = -1;
    private boolean roared, charging, bitten, disbanding;
    private Vec3 biteAt;
    private Vec3 biteAxis = new Vec3(1, 0, 0);

    DragonRushFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.fieldY = targetBox.minY;
        this.formEnd = beat(FORM_END);
        // Worked example for duration 20: formEnd = round(5.38) = 5, rushEnd = max(11, 11) = 11,
        // biteEnd = max(13, min(16, max(17, 15))) = 16.
        this.rushEnd = Math.max(formEnd + 6, beat(RUSH_END));
        // Keeps at least 2 bite ticks after rushEnd, and otherwise tries to end the bite 4 ticks
        // before the effect ends.
        this.biteEnd = Math.max(rushEnd + 2, Math.min(duration - 4, Math.max(rushEnd + 6, beat(BITE_END))));
        for (int i = 0; i < CHARGE_STEPS; i++) {
            Vec3 v = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() * 0.9 - 0.2, rnd.nextDouble() - 0.5);
            // A random vector near zero length cannot be normalised, so it is replaced with
            // straight up.
            approach[i] = v.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : v.normalize();
        }
    }

    /**
     * Scales a nominal tick to the real duration, with a floor of 1. With duration 52 every beat
     * maps to itself.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /**
     * If the user is gone, falls back to a 1.2-wide box around source that reaches 1.2 below and
     * 0.4 above it.
     */
    private AABB body() {
        if (user == null || user.isRemoved()) {
            return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
        }
        return drawnBox(user);
    }

    /**
     * AABB.getSize averages the three edge lengths; the 0.9 floor keeps small bodies from
     * shrinking the sheath.
     */
    private double span() {
        return Math.max(0.9, body().getSize());
    }

    private float radius() {
        return (float) span() * SHEATH_SPAN;
    }

    /**
     * Horizontal facing; falls back to +X when dir is vertical or zero.
     */
    private Vec3 fwd() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        return flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    /**
     * Head sits 55% up the body, but never below the source height.
     */
    private Vec3 headAt() {
        AABB box = body();
        return new Vec3(source.x, Math.max(source.y, box.minY + box.getYsize() * 0.55), source.z);
    }

    private Vec3 brow() {
        return headAt().add(fwd().scale(radius() * 1.15));
    }

    /**
     * Lifts a point to 0.12 above the floor when it is lower.
     */
    private Vec3 aboveFloor(Vec3 p) {
        return p.y < fieldY + 0.12 ? new Vec3(p.x, fieldY + 0.12, p.z) : p;
    }

    @Override
    protected void onTick() {
        // The bite check runs after the phase dispatch, so on the rushEnd tick rushAct runs first
        // and then bite() fires. The >= test also catches a skipped rushEnd tick.
        AABB box = body();
        Vec3 centre = box.getCenter();

        if (age <= formEnd) formAct(centre);
        else if (age <= rushEnd) rushAct(centre);
        else if (age <= biteEnd) biteAct();

        if (age >= rushEnd && !bitten) bite();
        if (age > biteEnd) disbandAct(centre);

        // Flash decays by 0.84 per tick from 1, so drawBite stops after roughly 20 ticks, once
        // flash falls to 0.03 or below.
        flash *= 0.84f;
    }

    @Override
    protected void onMissed() {
        // After the bite, re-anchors the burst and snapping motes on the current impactPoint.
        if (bitten) biteAt = impactPoint;
    }

    private void formAct(Vec3 centre) {
        if (!roared) {
            roared = true;
            sound(centre, SoundEvents.ENDER_DRAGON_GROWL, 1.0f, 0.75f);    // opening roar
            sound(centre, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 0.6f);
        }
        gatherSelf(0.9f);
        float was = form;
        // Grows by 1/formEnd per tick (1/14 at full length), with at least 2 steps.
        form = Math.min(1f, form + 1f / Math.max(2, formEnd));
        // Counts step boundaries crossed this tick. Example: form going from 0.5 to 0.571 moves
        // floor(form·17) from 8 to 9, giving one hit.
        int closedNow = (int) (form * CHARGE_STEPS) - (int) (was * CHARGE_STEPS);
        for (int i = 0; i < closedNow; i++)
            sound(headAt(), SoundEvents.COPPER_HIT, 0.45f, 0.7f + rnd.nextFloat() * 0.6f);    // plates lock on step by step
        // Motes drawn in toward the head as the sheath forms.
        for (int i = 0; i < 3; i++) {
            // Each mote gets a velocity of -0.06 times its offset from the head, so it drifts
            // inward.
            Vec3 at = headAt().add(jitter(radius() * 2.2));
            mote(at, at.subtract(headAt()).scale(-0.06), 10 + rnd.nextInt(6),
                    (0.06f + rnd.nextFloat() * 0.04f) * scale, VIOLET, DEEP_VIOLET, 0f, 0.93f);
        }
    }

    private void rushAct(Vec3 centre) {
        // Forces full form in case the form phase was too short to reach 1.
        form = 1f;
        if (!charging) {
            charging = true;
            sound(centre, SoundEvents.ENDER_DRAGON_FLAP, 1.0f, 0.7f);
            sound(centre, SoundEvents.BREEZE_WHIRL, 0.75f, 0.9f);
            sound(centre, SoundEvents.BREEZE_SHOOT, 0.8f, 0.6f);
            thrustSelf(0f);
        }
        // Rush progress from 0 to 1; it raises the whoosh pitch from 0.9 to 1.7.
        float k = (float) (age - formEnd) / Math.max(1, rushEnd - formEnd);
        if (age % 4 == 0)
            sound(brow(), SoundEvents.WIND_CHARGE_THROW, 0.45f, 0.9f + k * 0.8f);    // pitch rises over the rush
        // Motes shed behind the head, streaming backwards.
        for (int i = 0; i < 3; i++) {
            Vec3 at = headAt().add(jitter(radius() * 1.2)).subtract(fwd().scale(rnd.nextDouble() * 0.6));
            mote(at, fwd().scale(-0.1).add(jitter(0.04)), 9 + rnd.nextInt(6),
                    0.06f * scale, VIOLET, INDIGO, 0.004f, 0.94f);
        }
    }

    /**
     * Snapshots the bite point and the horizontal facing so the burst stays put while the user
     * moves on.
     */
    private void bite() {
        bitten = true;
        flash = 1f;
        biteAt = impactPoint;
        biteAxis = fwd();
        sound(biteAt, SoundEvents.ENDER_DRAGON_SHOOT, 1.0f, 0.7f);
        sound(biteAt, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.95f);
        sound(biteAt, SoundEvents.PLAYER_ATTACK_CRIT, 0.85f, 0.6f);
        sound(biteAt, SoundEvents.GLASS_BREAK, 0.6f, 0.5f);
        traumaNear(0.8f, 34);
        strikeTarget(1.5f, React.CRUMPLE);
        for (int i = 0; i < SCALES; i++) {
            // Outward speed ranges from 0.24 to 0.58, plus a 0.2–0.36 upward kick. Fragment size
            // scales with half the user's span.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            spawnPlate(biteAt.add(jitter(0.3)),
                    out.scale(0.24 + rnd.nextDouble() * 0.34).add(0, 0.2 + rnd.nextDouble() * 0.16, 0),
                    (0.16f + rnd.nextFloat() * 0.12f) * (float) span() * 0.5f, 22 + rnd.nextInt(12));
        }
        for (int i = 0; i < 34; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
            // About one in three motes uses the bone colour.
            mote(onTargetBody(), out.scale(0.24 + rnd.nextDouble() * 0.4).add(0, 0.12, 0),
                    14 + rnd.nextInt(12), 0.085f * scale, rnd.nextInt(3) == 0 ? BONE : VIOLET, DEEP_VIOLET, 0.024f, 0.95f);
        }
        for (int i = 0; i < 10; i++)
            puff(ground().add(jitter(0.6)).add(0, 0.1, 0), new Vec3(0, 0.06, 0).add(jitter(0.04)),
                    24 + rnd.nextInt(12), 0.4f, 0.05f, INDIGO, 0.26f);
    }

    private void biteAct() {
        form = 1f;
        // Falls back to the head when no bite point is set.
        Vec3 at = biteAt == null ? headAt() : biteAt;
        // Plays a snap every 2 ticks and spawns a mote every 3 ticks.
        if (age % 2 == 0) sound(at, SoundEvents.COPPER_HIT, 0.55f, 0.5f);      // jaws still snapping
        if (age % 3 == 0)
            mote(at.add(jitter(radius() * 1.5)), jitter(0.06).add(0, 0.05, 0), 12,
                    0.07f * scale, BONE, VIOLET, 0.01f, 0.94f);
    }

    private void disbandAct(Vec3 centre) {
        if (!disbanding) {
            disbanding = true;
            sound(centre, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.8f, 0.55f);
            sound(centre, SoundEvents.GLASS_HIT, 0.6f, 0.7f);
        }
        // The sheath alpha factor 1 − 0.85·scatterOut reaches zero near 1.18. At 0.055 per tick,
        // the sheath is gone after about 22 disband ticks.
        scatterOut = Math.min(1.2f, scatterOut + 0.055f);
        if (age % 3 == 0) sound(headAt(), SoundEvents.GLASS_HIT, 0.3f, 0.9f + rnd.nextFloat() * 0.5f);
        // Motes drift away from the head along the precomputed directions.
        if (age % 2 == 0) {
            // Cycles through the 17 constructor directions by age.
            Vec3 away = approach[age % CHARGE_STEPS];
            mote(headAt().add(away.scale(radius() * 1.1)), away.scale(0.045).add(0, -0.01, 0),
                    12, 0.05f * scale, VIOLET, INDIGO, 0.004f, 0.94f);
        }
    }

    private void spawnPlate(Vec3 at, Vec3 vel, float size, int life) {
        // Fragments past the cap are silently dropped.
        if (plates.size() >= MAX_PLATES) return;
        Plate p = new Plate();
        p.pos = at;
        p.prev = at;
        p.vel = vel;
        p.size = size;
        p.yaw = rnd.nextDouble() * Math.PI * 2;
        p.spin = (rnd.nextDouble() - 0.5) * 0.55;
        p.life = life;
        plates.add(p);
    }

    private void advancePlates() {
        Iterator<Plate> it = plates.iterator();
        while (it.hasNext()) {
            Plate p = it.next();
            p.prev = p.pos;
            // Each tick applies 0.03 gravity and then 2.5% drag.
            p.vel = p.vel.add(0, -0.03, 0).scale(0.975);
            p.pos = p.pos.add(p.vel);
            // On landing, a fragment is pinned just above the floor, stops falling and loses half
            // its horizontal speed.
            if (p.pos.y < fieldY + 0.08) {
                p.pos = new Vec3(p.pos.x, fieldY + 0.08, p.pos.z);
                p.vel = new Vec3(p.vel.x * 0.5, 0, p.vel.z * 0.5);
            }
            p.yaw += p.spin;
            // Removed once it has lived life ticks.
            if (++p.age >= p.life) it.remove();
        }
    }

    // ---- Rendering ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // renderCore may run several times per tick. The guard advances fragments once per tick so
        // their speed does not depend on frame rate.
        if (age != lastAdvanced) {
            lastAdvanced = age;
            advancePlates();
        }

        if (form > 0.02f) {
            // The sheath fades with form, the effect fade and the disband scatter.
            float sheathAlpha = form * fade * Math.max(0f, 1f - scatterOut * 0.85f);
            if (sheathAlpha > 0.02f) drawCharge(buffer, cam, sheathAlpha, t);
        }

        // Ripples show only between the start of the rush and the bite.
        if (charging && !bitten) drawRipples(buffer, cam, t);
        drawBite(buffer, cam, camLeft, camUp, t);
        drawPlates(buffer, cam, t);
    }

    /** The pulsing sheath around the head, plus a lance to the brow once the rush starts. */
    private void drawCharge(VertexConsumer b, Vec3 cam, float a, float t) {
        float r = radius();
        Vec3 at = headAt();
        // Scales the radius between 0.68 and 1.0 over time.
        float pulse = 0.84f + 0.16f * (float) Math.sin(t * 0.55);

        // Outer shell and a smaller pale core, both facing forward.
        FxGeometry.sphereBand(b, cam, at, fwd(), r * pulse, -POLE, POLE,
                SHELL_RINGS, SHELL_SIDES, INDIGO, VIOLET, 0.34f * a, 0.6f * a);
        FxGeometry.sphereBand(b, cam, at, fwd(), r * 0.58f * pulse, -POLE, POLE,
                2, SHELL_SIDES, DEEP_VIOLET, BONE, 0.42f * a, 0.28f * a);
        // The lance appears only once the rush has begun.
        if (!charging) return;

        // Tapering lance from inside the shell forward to the brow.
        FxGeometry.cylinder(b, cam, at.add(fwd().scale(r * 0.3)), aboveFloor(brow()), r * 0.8f, r * 0.18f,
                TUBE_SIDES, VIOLET, BONE, 0.45f * a, 0.7f * a);

    }

    /** Rings travelling forward from the brow during the rush, widening and fading as they go. */
    private void drawRipples(VertexConsumer b, Vec3 cam, float t) {
        float r = radius();
        Vec3 f = fwd();
        for (int i = 0; i < RIPPLES; i++) {
            // Three rings are offset by a third of a cycle. Each wraps from 0 back to 0 as phase
            // passes 1.
            float phase = (float) ((t * 0.085 + i / (float) RIPPLES) % 1.0);
            // Ring radius widens from 1.6 to 4.4 sheath radii as it travels forward.
            float band = r * (1.6f + phase * 2.8f);
            Vec3 at = aboveFloor(brow().add(f.scale(phase * span() * 1.3)));
            float a = (1f - phase) * 0.45f * fade;
            FxGeometry.cylinder(b, cam, at, at.add(f.scale(0.12 * scale)),
                    band, band * 1.06f, RIPPLE_SIDES, VIOLET, BONE, a, a * 0.25f);
        }
    }

    private void drawBite(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (flash <= 0.03f || biteAt == null) return;
        float a = flash * fade;
        // Open rises as flash decays, so the outer shell grows from 0.4 to 1.35 times the larger
        // body size.
        float open = 1f - flash;
        float bodies = (float) Math.max(targetBox.getSize(), span());
        float r = bodies * (0.4f + open * 0.95f);
        // Expanding shells at the bite, a disc facing along the bite axis and a camera-facing ring.
        FxGeometry.sphereBand(b, cam, biteAt, UP, r, -POLE, POLE, 4, SHELL_SIDES,
                DEEP_VIOLET, VIOLET, 0.5f * a, 0.32f * a);
        FxGeometry.sphereBand(b, cam, biteAt, UP, r * 0.5f, -POLE, POLE, 4, SHELL_SIDES,
                VIOLET, BONE, 0.65f * a, 0.45f * a);
        FxGeometry.disc(b, cam, biteAt.subtract(biteAxis.scale(0.08)), biteAxis, bodies * (0.45f + open * 1.3f),
                18, BONE, DEEP_VIOLET, 0.6f * a, 0f);
        MoveFxDraw.camRing(b, cam, camLeft, camUp, biteAt, bodies * (0.45f + open * 1.2f),
                bodies * 0.08f, VIOLET, 0.5f * a, 24);
    }

    private void drawPlates(VertexConsumer b, Vec3 cam, float t) {
        if (plates.isEmpty()) return;
        // The fraction of t past age, clamped to 0..1, is the in-tick interpolation factor.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Plate p : plates) {
            Vec3 at = p.prev.lerp(p.pos, pt);
            // The remaining life fraction fades each fragment out.
            float left = 1f - (float) p.age / p.life;
            double yaw = p.yaw + p.spin * pt;
            // The tumbling axis wobbles vertically at 0.7 of the yaw rate.
            Vec3 axis = new Vec3(Math.cos(yaw), Math.sin(yaw * 0.7) * 0.6, Math.sin(yaw)).normalize();
            // Each shard spans twice its size along the tumbling axis, centred on the fragment.
            FxGeometry.shard(b, cam, at.subtract(axis.scale(p.size)), at.add(axis.scale(p.size)),
                    p.size * 0.55f, DEEP_VIOLET, VIOLET, 0.85f * left * fade);
        }
    }
}
