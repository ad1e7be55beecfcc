package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Final Gambit: the caster binds strands of its own body into a single mass
 * at a forge point in front of it, hurls that mass at the target for a
 * knockdown strike, and then pays the price as the strands gutter out.
 *
 * Phases (ticks scaled from a nominal length):
 *  WAGER  — strands grow from the body to the forge one by one while a
 *           heartbeat drum quickens and the mass swells.
 *  HURL   — the mass is released from the forge.
 *  FLY    — the mass travels to the impact point, leaving a trail.
 *  LAND   — the strike: detonation shell, spurs, dust and a ground shockwave.
 *  PRICE  — the strands fade out and spent motes drift off the caster.
 */
final class FinalGambitFx extends AbstractMoveFx {

    private static final int STRAIN = 0xFFFFF4DC;
    private static final int AMBER = 0xFFFFC862;
    private static final int AURA = 0xFFFF8A2B;
    private static final int AURA_DEEP = 0xFFB4460C;
    private static final int DUST = 0xFF5A4E44;
    private static final int SPENT = 0xFF97A0AA;
    private static final int SCORCH = 0xFF2A1E14;

    /** Nominal length the phase ticks below are scaled against. */
    private static final int NOMINAL = 52;

    /** Nominal tick the wager ends and the mass is hurled. */
    private static final int WAGER_END_N = 14;

    /** Nominal tick the mass lands on the target. */
    private static final int LAND_N = 26;

    /** Nominal tick the price starts. */
    private static final int PRICE_N = 30;

    private static final int STRANDS = 8;
    private static final int STRAND_POINTS = 6;
    private static final int TRAIL_POINTS = 9;
    private static final int HEART_GAP_FIRST = 7;
    private static final int HEART_GAP_MIN = 5;
    private static final int SPURS = 6;

    private static final int SHELL_RINGS = 3;
    private static final int SHELL_SIDES = 12;

    private static final float HALF_PI = (float) (Math.PI / 2);
    private static final double LIFT = 0.04;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int wagerEnd;
    private final int landTick;
    private final int priceStart;

    /** Each strand's idle position around the body, stable for the cast. */
    private final double[] strandYaw = new double[STRANDS];
    private final double[] strandLift = new double[STRANDS];

    /** Tick at which each strand starts growing toward the forge. */
    private final int[] strandStart = new int[STRANDS];

    /** Frozen body-relative root offsets once each strand binds (for tracking). */
    private final Vec3[] strandOff = new Vec3[STRANDS];

    private final Vec3[] spurDir = new Vec3[SPURS];

    /** Ghost trail of the mass in flight, newest first. */
    private final ArrayDeque<Vec3> trail = new ArrayDeque<>();

    private float mass;
    private float husk;
    private float impact;
    private float release;
    private boolean thrown;
    private boolean struck;

    private int nextBeat = 1, beatGap = HEART_GAP_FIRST;
    private boolean lastBeat;

    FinalGambitFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Scales the nominal phase ticks to this cast's length and keeps the wager at least 4
        // ticks long. With a duration of 26, the wager ends at tick 7, landing at 13 and the price
        // at 15.
        wagerEnd = Math.max(4, beat(WAGER_END_N));
        // Landing stays at least 4 ticks after the hurl, so the flight phase always spans several
        // ticks even when the duration is very short.
        landTick = Math.max(wagerEnd + 4, beat(LAND_N));
        // The price starts at least 2 ticks after landing and no later than 3 ticks before the
        // end. When the duration is so short that these conflict, the cap of duration minus 3
        // wins.
        priceStart = Math.min(duration - 3, Math.max(landTick + 2, beat(PRICE_N)));
        for (int i = 0; i < STRANDS; i++) {
            // The strands are spaced an eighth of a turn apart, and each gets up to 0.4 rad of
            // random offset so the web does not look regular.
            strandYaw[i] = (Math.PI * 0.25) * i + rnd.nextDouble() * 0.4;
            strandLift[i] = 0.25 + rnd.nextDouble() * 0.65;
            // Strand starts are staggered across the first part of the wager, beginning at tick 2.
            // With wagerEnd 14, the starts fall at 2, 3, 4, 5, 6, 7, 8 and 9, so even the last
            // strand has time to grow for its 4 ticks before the hurl.
            strandStart[i] = 2 + i * Math.max(1, wagerEnd - 6) / STRANDS;
        }
    }

    private int beat(int nominal) {
        // The result is never below 1, so a phase can never land on tick 0, which the tick logic
        // never reaches.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0 ? 0 : Math.min(1f, k);
    }

    /**
     * This uses the posed body box when one exists. Otherwise it falls back to a box around the
     * source that extends 1.2 below it and 0.4 above it.
     */
    private AABB payer() {
        AABB posed = posedUserBox();
        return posed != null ? posed : new AABB(
                source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private static double reach(AABB b) {
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    /** The aim direction, flattened onto the ground plane. */
    private Vec3 flatDir() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // An aim that is almost vertical has no usable flat heading, so it falls back to +X
        // instead of normalising a near-zero vector.
        return flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1, 0, 0);
    }

    private float massRadius() {
        return (float) (reach(payer()) * 0.22);
    }

    /** The forge point — out front of the caster, the throwing point. */
    private Vec3 forge() {
        AABB b = payer();
        Vec3 c = b.getCenter();
        // The forge stands just outside the body's widest half-extent, plus a little more than the
        // mass radius, so the mass never overlaps the caster.
        double stand = Math.max(b.getXsize(), b.getZsize()) * 0.5 + massRadius() * 1.1;
        return new Vec3(c.x, b.minY + b.getYsize() * 0.55, c.z).add(flatDir().scale(stand));
    }

    /** Where strand {@code i} anchors on the caster's body. */
    private Vec3 strandRoot(int i) {
        AABB b = payer();
        Vec3 c = b.getCenter();
        // Once a strand has bound, its root follows the body at its frozen offset instead of the
        // idle yaw and lift position.
        if (strandOff[i] != null) {
            return c.add(strandOff[i]);
        }
        double hx = b.getXsize() * 0.5 * 1.08, hz = b.getZsize() * 0.5 * 1.08;
        return new Vec3(c.x + Math.cos(strandYaw[i]) * hx, b.minY + b.getYsize() * strandLift[i],
                c.z + Math.sin(strandYaw[i]) * hz);
    }

    /** Outward flat direction strand {@code i} bows toward. */
    private Vec3 strandSide(int i) {
        if (strandOff[i] != null) {
            Vec3 flat = new Vec3(strandOff[i].x, 0, strandOff[i].z);
            // An offset that lies almost straight above or below the centre has no reliable flat
            // direction, so the idle yaw is used instead.
            if (flat.lengthSqr() > 1e-4) return flat.normalize();
        }
        return new Vec3(Math.cos(strandYaw[i]), 0, Math.sin(strandYaw[i]));
    }

    /** The mass's world point at event-tick {@code t}, along its whole life. */
    private Vec3 massAt(float t) {
        // The mass stays at the forge through the whole wager.
        if (t <= wagerEnd) return forge();
        float k = clamp01((t - wagerEnd) / (landTick - wagerEnd));
        // The easing is quadratic, so the mass starts slowly and speeds up into the impact. At
        // halfway through the flight it has covered a quarter of the distance.
        return forge().lerp(impactPoint, k * k);
    }

    private Vec3 victimGround() {
        return groundAt(targetCenter.x, targetCenter.z);
    }

    @Override
    protected void onTick() {
        // The flash values decay every tick, so they only need to be set to 1 at the moment of the
        // event.
        impact *= 0.84f;
        release *= 0.80f;

        if (age <= wagerEnd) wager();
        // The hurl runs on the same tick as the last wager step. The thrown flag stops it from
        // firing twice.
        if (age == wagerEnd && !thrown) hurl();
        if (age > wagerEnd && age < landTick) fly();
        // The check uses >= together with the struck flag, so the strike still fires once even if
        // the exact landing tick is skipped.
        if (age >= landTick && !struck) land();
        if (age >= priceStart) price();
    }

    private void wager() {
        mass = clamp01(age / (float) wagerEnd);
        Vec3 at = forge();

        for (int i = 0; i < STRANDS; i++) {
            // Each strand's body offset is captured once, on its start tick, and only when the
            // caster's shape is available. If the shape is missing on that tick, the strand keeps
            // its idle root.
            if (age == strandStart[i] && strandOff[i] == null && casterShape() != null) {
                strandOff[i] = onCasterBody().subtract(payer().getCenter());
            }
        }

        if (age == 1) {
            sound(at, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.55f, 0.7f);
        }
        if (age == nextBeat) {
            sound(payer().getCenter(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(),
                    0.45f + 0.35f * mass, 0.8f + 0.5f * mass);
            traumaNear(0.03f, 14);
            // The heartbeat speeds up by one tick per beat until it reaches the minimum gap.
            // Starting at tick 1, the beats fall at 1, 7, 12, 17 and so on, with gaps of 6 and
            // then 5.
            beatGap = Math.max(HEART_GAP_MIN, beatGap - 1);
            nextBeat += beatGap;
        }

        // motes drawn from the caster's body toward the forge
        for (int i = 0; i < 3; i++) {
            Vec3 from = onCasterBody();
            Vec3 run = at.subtract(from);
            // This skips motes that spawn on the forge point itself, which would otherwise
            // normalise a zero vector.
            if (run.lengthSqr() < 1e-4) continue;
            mote(from, run.normalize().scale(0.10 + 0.08 * mass).add(jitter(0.01)),
                    8, 0.05f * scale, AMBER, AURA, 0f, 0.93f);
        }
    }

    private void hurl() {
        thrown = true;
        release = 1f;
        thrustSelf(0f);
        Vec3 at = forge();

        sound(at, SoundEvents.WIND_CHARGE_THROW, 0.9f, 0.7f);
        sound(at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 0.6f);
        traumaNear(0.08f, 18);

        // The trail is started fresh at the forge so the flight ribbon begins where the mass was
        // released.
        trail.clear();
        trail.addFirst(at);
    }

    private void fly() {
        Vec3 at = massAt(age);
        trail.addFirst(at);
        while (trail.size() > TRAIL_POINTS) trail.removeLast();

        float r = massRadius();
        for (int i = 0; i < 2; i++)
            mote(at.add(jitter(r * 0.6)), dir.scale(-0.06).add(jitter(0.015)),
                    7, 0.05f * scale, AURA, AURA_DEEP, 0f, 0.92f);
    }

    private void land() {
        struck = true;
        impact = 1f;
        // The trail is dropped on impact so the flight ribbon does not linger at the landing.
        trail.clear();
        strikeTarget(1.6f, React.KNOCKDOWN);

        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.75f);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0f, 0.7f);
        sound(impactPoint, SoundEvents.ANVIL_LAND, 0.5f, 0.6f);
        traumaNear(0.55f, 30);

        // spur directions fanned around the aim, tilted down-range
        for (int i = 0; i < SPURS; i++)
            spurDir[i] = aroundAim(i * Math.PI * 2 / SPURS + rnd.nextDouble() * 0.5)
                    .add(dir.scale(0.3)).normalize();

        // the strike body — a knot of white and amber blown outward
        for (int i = 0; i < 30; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5))
                    .add(dir.scale(0.25)).normalize();
            mote(onTargetBody(), out.scale(0.16 + rnd.nextDouble() * 0.3).add(0, 0.14, 0),
                    18 + rnd.nextInt(12), 0.07f * scale, rnd.nextBoolean() ? STRAIN : AMBER,
                    AURA, 0.03f, 0.94f);
        }

        // dust puffs kicked up on the ground around the target
        AABB struckBody = posedTargetBox();
        // When no posed box is available, the static target box sets the dust spread.
        if (struckBody == null) struckBody = targetBox;
        double spread = Math.max(struckBody.getXsize(), struckBody.getZsize()) * 0.8;
        for (int i = 0; i < 14; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            double d = spread * (0.3 + rnd.nextDouble() * 0.7);
            Vec3 g = groundAt(targetCenter.x + out.x * d, targetCenter.z + out.z * d);
            puff(g.add(0, 0.1, 0), out.scale(0.07 + rnd.nextDouble() * 0.05).add(0, 0.05, 0),
                    26 + rnd.nextInt(12), 0.4f, 0.05f, DUST, 0.34f, 0.0016f, 0.94f);
        }
    }

    private void price() {
        // The husk value ramps from 0 at the start of the price to 1 at the end of the cast. The
        // max with 1 guards against dividing by zero.
        husk = clamp01((age - priceStart) / (float) Math.max(1, duration - priceStart));
        Vec3 at = payer().getCenter();

        if (age == priceStart) {
            sound(at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.4f, 0.5f);
            sound(at, SoundEvents.SOUL_ESCAPE.value(), 0.35f, 0.6f);
        }
        // The last heartbeat is clamped to before the final tick so it still plays during very
        // short casts.
        int lastBeatAt = Math.min(duration - 1, priceStart + HEART_GAP_FIRST);
        if (!lastBeat && age >= lastBeatAt) {
            lastBeat = true;
            sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.35f, 0.6f);
        }

        // spent motes drifting down off the caster's body
        if (age % 2 == 0)
            mote(onCasterBody(), new Vec3(0, -0.02, 0).add(jitter(0.015)),
                    20 + rnd.nextInt(8), 0.045f * scale, SPENT, STRAIN, 0.004f, 0.96f);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawWager(buffer, cam, camLeft, camUp, t);
        drawMass(buffer, cam, camLeft, camUp, t);
        drawImpact(buffer, cam, camLeft, camUp, t);
        drawPrice(buffer, cam, camLeft, camUp, t);
    }

    /** The bind: a web of charged strands converging on the forge point. */
    private void drawWager(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The strands linger for 2 ticks after the hurl and fade out linearly over that time.
        if (t > wagerEnd + 2) return;
        float out = t <= wagerEnd ? 1f : Math.max(0f, 1f - (t - wagerEnd) / 2f);
        if (out <= 0.02f) return;
        Vec3 into = forge();
        AABB b = payer();
        double bow = Math.max(b.getXsize(), b.getZsize()) * 0.35;

        Vec3[] pts = new Vec3[STRAND_POINTS];
        for (int i = 0; i < STRANDS; i++) {
            // Each strand grows from its root to the forge over 4 ticks. Before its start tick it
            // is not drawn at all.
            float run = clamp01((t - strandStart[i]) / 4f);
            if (run <= 0) continue;
            Vec3 from = strandRoot(i), side = strandSide(i);
            for (int p = 0; p < STRAND_POINTS; p++) {
                // Only the first run fraction of the path to the forge is drawn. The sine bow is 0
                // at both ends and largest at the midpoint.
                double u = p / (double) (STRAND_POINTS - 1) * run;
                pts[p] = from.lerp(into, u).add(side.scale(Math.sin(u * Math.PI) * bow));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    (float) (reach(b) * 0.03), (float) (reach(b) * 0.07),
                    AURA_DEEP, AMBER, 0.25f * out * fade, 0.85f * out * fade);
        }

        Vec3 g = casterGround();
        float ringR = (float) (reach(b) * 0.55);
        FxGeometry.ring(buffer, cam, g.x, g.y + LIFT, g.z, ringR, ringR * 0.18f,
                AURA, (0.15f + 0.45f * mass) * out * fade, 24);
    }

    /** The single mass gathering and flying. */
    private void drawMass(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Once the strike has happened, the mass is shown by the impact drawing instead.
        if (struck || mass <= 0.03f) return;
        Vec3 at = massAt(t);
        float r = massRadius() * (0.3f + 0.7f * mass);
        float a = (0.55f + 0.3f * mass) * fade;

        // shell around the mass, axis on the aim direction
        FxGeometry.sphereBand(buffer, cam, at, dir, r, -HALF_PI, HALF_PI, 3, 12,
                AURA, AMBER, 0.35f * a, 0.7f * a);
        // outer haze and bright inner glow
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.7f,
                AURA, AURA_DEEP, 0.4f * a, 12);
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 0.9f,
                STRAIN, AMBER, 0.65f * a, 12);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                r * (1.2f + release * 1.6f), r * 0.25f, 4, STRAIN, AMBER,
                0.3f * a, t * 0.3f);

        if (release > 0.03f) {   // the strain tears loose on release
            Vec3 f = forge();
            FxGeometry.ringDir(buffer, cam, f.x, f.y, f.z, dir,
                    r * (0.8f + (1f - release) * 3f), r * 0.3f, AMBER,
                    0.55f * release * fade, 20);
        }

        // The live position is put ahead of the stored trail, which is ordered newest first, so
        // the ribbon tapers back toward the forge.
        if (trail.size() >= 2) {
            Vec3[] pts = new Vec3[trail.size() + 1];
            pts[0] = at;
            int i = 1;
            for (Vec3 p : trail) pts[i++] = p;
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    r * 1.1f, r * 0.1f, AMBER, AURA_DEEP, 0.55f * a, 0f);
        }
    }

    /** The landing: mass detonation, hurl-arcs, shards, shockwave wall and ring. */
    private void drawImpact(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (impact <= 0.03f) return;
        float r = massRadius();
        Vec3 hit = impactPoint;

        // the mass detonates into an expanding shell
        float shell = r * (1.6f + (1f - impact) * 5f);
        FxGeometry.sphereBand(buffer, cam, hit, dir, shell, -HALF_PI, HALF_PI,
                SHELL_RINGS, SHELL_SIDES, AURA, STRAIN, 0.22f * impact * fade, 0.65f * impact * fade);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, hit.x, hit.y, hit.z,
                r * 2.2f, r * 0.4f, 4, STRAIN, AMBER, 0.35f * impact * fade, t * 0.2f);
        FxGeometry.puff(buffer, cam, camLeft, camUp, hit.x, hit.y, hit.z, shell * 0.5f,
                STRAIN, AURA, 0.55f * impact * fade, 12);

        // hurl-arc over the hit and shards down-range
        float yaw = (float) Math.atan2(-dir.x, dir.z);
        FxGeometry.arc(buffer, cam, hit.x, hit.y, hit.z, yaw, -1.5f, 1.5f,
                r * (2f + (1f - impact) * 3f), r * 1.6f, AURA, 0.45f * impact * fade, 18);
        for (int i = 0; i < SPURS; i++) {
            if (spurDir[i] == null) continue;
            Vec3 tip = hit.add(spurDir[i].scale(r * (1.5f + (1f - impact) * 4f)));
            FxGeometry.shard(buffer, cam, hit, tip, r * 0.28f * impact,
                    AURA_DEEP, STRAIN, 0.65f * impact * fade);
            FxGeometry.spike(buffer, cam, camLeft, camUp, hit, tip, r * 0.22f * impact,
                    AMBER, STRAIN, 0.75f * impact * fade);
        }

        // shockwave wall and ring on the ground under the target
        Vec3 g = victimGround();
        // The shockwave radius grows as the impact value decays, from twice the mass radius up to
        // nine times it.
        float gr = r * (2f + (1f - impact) * 7f);
        FxGeometry.cylinder(buffer, cam, g.add(0, LIFT, 0), g.add(0, r * 1.2f, 0),
                gr * 0.92f, gr * 1.14f, 20, AURA, AMBER, 0.28f * impact * fade, 0.04f * impact * fade);
        FxGeometry.ring(buffer, cam, g.x, g.y + LIFT, g.z, gr, r * 0.9f,
                AMBER, 0.45f * impact * fade, 26);
    }

    /** The payer's husk and its fading binds, the price coming due. */
    private void drawPrice(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t <= wagerEnd) return;
        float in = clamp01((t - wagerEnd) / 2f);
        AABB b = payer();
        float left = 1f - husk;

        Vec3 g = casterGround();
        float ringR = (float) (reach(b) * 0.55) * (0.15f + 0.85f * left);
        FxGeometry.ring(buffer, cam, g.x, g.y + LIFT, g.z, ringR, ringR * 0.18f,
                AURA_DEEP, 0.3f * left * in * fade, 20);

        // strands going slack one by one as the husk hangs, fizzling at their roots
        float glare = (float) (reach(b) * 0.06);
        for (int i = 0; i < STRANDS; i++) {
            // The strands go out one by one in index order. Each one fades over one eighth of the
            // husk's progress.
            float gone = clamp01(husk * STRANDS - i);
            float a = (1f - gone) * (0.6f + 0.4f * (float) Math.sin(t * 0.5 + i)) * 0.3f * in * fade;
            if (a <= 0.02f) continue;
            Vec3 at = strandRoot(i);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    glare, glare * 0.3f, 4, husk > 0 ? SPENT : AMBER, STRAIN, a, t * 0.2f + i);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The scorch mark appears only after the strike and widens over its first 4 ticks.
        if (!struck) return;
        float r = massRadius();
        Vec3 g = victimGround();
        float since = clamp01((t - landTick) / 4f);
        FxGeometry.disc(fog, cam, g.add(0, 0.02, 0), UP,
                r * (1.5f + 2.5f * since), 14, SCORCH, SCORCH, 0.45f * fade, 0f);
    }

}
