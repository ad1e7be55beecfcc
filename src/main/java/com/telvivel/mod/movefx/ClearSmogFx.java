package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Caustic smog breath. CAST -> a knot of caustic gas gathers at the mouth (draw). EXHALE -> a
 * burst of smoke blasts from the mouth and flecks scatter at the caster's feet (vent). DRIVE ->
 * smog lobes are laid along the ground from the caster toward the victim (lay). SCOUR -> the
 * victim is struck and left woozy, a burst rakes the impact point, fresh lobes ring the victim
 * and coloured marks flake off the body inside a fading shell (bite + scour). HOLD -> the smog
 * lingers on the ground and keeps puffing until it fades (lie).
 */
final class ClearSmogFx extends AbstractMoveFx {
    private static final int SMOG = 0xFF2A0B4A, FUMES = 0xFF2A0C3A, VIOLET = 0xFF9B3FE0,
            CAUSTIC = 0xFF86F03A, SCOURED = 0xFFD2D7DB;
    private static final int[] MARK_HUE = {0xFFFF5B4A, 0xFF4A9CFF, 0xFF6FE39B, 0xFFFFD34A,
            0xFFB98BFF, 0xFF57E7E0};

    private static final int NOMINAL = 56;
    private static final int DRAW_N = 12, VENT_N = 13, BITE_N = 30, LIE_N = 44;
    private static final int LOBES = 7, LOBE_GAP = 2;
    private static final float LOBE_SWELL = 9f;
    private static final double LOBE_WIDE = 0.62, LOBE_TALL = 0.34, BED_LIFT = 0.04;
    private static final float DOME_LOW = -0.45f, DOME_HIGH = 1.35f;
    private static final int DOME_RINGS = 3, DOME_SIDES = 12;
    private static final int RIM_SEGMENTS = 18;
    private static final int MARKS_PER_TICK = 2;
    private static final float FLAKE_TICKS = 14f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A single breath lobe pooled on the ground. */
    private static final class Lobe {
        Vec3 at; int born; float weight; double phase;
    }

    private final List<Lobe> bank = new ArrayList<>();
    private final int drawEnd;
    private final int ventAt;
    private final int biteAt;
    private final int lieAt;
    private double reachNow;
    private int nextMark, laid;
    private float knot, bite, film;
    private boolean opened, vented, bit;

    ClearSmogFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        drawEnd = Math.max(2, beat(DRAW_N));
        ventAt = Math.max(drawEnd + 1, beat(VENT_N));
        biteAt = Math.max(ventAt + 14, beat(BITE_N));
        // Each phase start is clamped to trail the one before it, so the order draw, vent, bite,
        // lie holds even when a short duration rounds the nominal beats together. Bite lands at
        // least 14 ticks after vent, which leaves room for all seven lobes at a two-tick gap.
        lieAt = Math.max(biteAt + 4, beat(LIE_N));
    }

    /** Scale a nominal beat to the rolled duration. */
    private int beat(int nominal) {
        // Maps a beat on the 56-tick nominal timeline onto the actual duration, never below tick
        // 1. For example, a 28-tick duration puts beat 30 at round(30 * 28 / 56) = 15.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // ---------------------------------------------------------------------- measurement

    private double measureReach() {
        AABB box = posedUserBox();
        // With no posed user box, half the target box height serves as the size reference.
        if (box == null) return targetBox.getYsize() * 0.5;
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    /**
     * Uses the size measured on the last tick once it is positive, so render calls between ticks
     * don't measure again. Before the first tick it measures on demand.
     */
    private double reach() { return reachNow > 0 ? reachNow : measureReach(); }

    private double victimHalf() {
        AABB box = posedTargetBox();
        if (box == null) box = targetBox;
        return Math.max(box.getXsize(), box.getZsize()) * 0.5;
    }

    private double victimReach() {
        AABB box = posedTargetBox();
        if (box == null) box = targetBox;
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize())) * 0.5;
    }

    private Vec3 floorAt(double x, double z, double refY) {
        return new Vec3(x, surfaceUnder(x, z, refY), z);
    }

    private double lobeR(Lobe l, float now) {
        // Swell progress runs from 0 to 1 over LOBE_SWELL ticks and is clamped, so a lobe drawn
        // before it was born, or long after, keeps a finite size.
        float k = Math.min(1f, Math.max(0f, (now - l.born) / LOBE_SWELL));
        // k * (2 - k) is an ease-out curve, so the radius grows fast and then settles, from 30% to
        // 100% of the full width. At k = 0.5 the factor is 0.30 + 0.70 * 0.75 = 0.825.
        return reach() * LOBE_WIDE * (0.30 + 0.70 * (k * (2f - k))) * l.weight;
    }

    private float lobeAlpha(Lobe l, float now) {
        if (now < l.born) return 0f;
        float in = Math.min(1f, (now - l.born) / 3f);
        // After lieAt, lobes fade out over the ticks that remain, with a floor of 4 ticks so the
        // divisor stays positive when lieAt sits at or past the end of the duration.
        float out = now <= lieAt ? 1f : Math.max(0f, 1f - (now - lieAt) / Math.max(4f, duration - lieAt));
        // Each lobe's own random phase keeps its alpha flicker out of step with its neighbours,
        // between 0.5 and 1.0 of full strength.
        float patch = 0.75f + 0.25f * (float) Math.sin(l.phase + now * 0.10);
        return in * out * patch * l.weight * fade;
    }

    // ---------------------------------------------------------------------- timeline

    @Override
    protected void onTick() {
        // Measured every tick so smog sizes follow the caster's pose as it changes.
        reachNow = measureReach();
        // The impact flash decays by 10% a tick. drawScour stops drawing it once it falls below
        // 0.03.
        bite *= 0.90f;

        if (age <= drawEnd) drawAct();
        if (age == ventAt) ventAct();
        // Lays one lobe every LOBE_GAP ticks after the vent until LOBES are down, so a lobe is
        // never laid on the vent tick itself.
        if (age > ventAt && laid < LOBES && (age - ventAt) % LOBE_GAP == 0) layLobe();
        // The bit flag makes the strike fire exactly once, even if the tick landing exactly on
        // biteAt is skipped.
        if (age >= biteAt && !bit) biteAct();
        if (age > biteAt) scourAct();
        if (age >= lieAt) lieAct();
    }

    /** CAST -- a knot of caustic gas gathers at the mouth. */
    private void drawAct() {
        // The knot grows evenly, reaching full size by drawEnd.
        knot = Math.min(1f, knot + 1f / Math.max(1, drawEnd));
        gatherSelf(0.40f + 0.60f * knot);

        if (!opened) {
            opened = true;
            sound(mouth(), SoundEvents.BREWING_STAND_BREW, 0.6f, 0.7f);
            sound(mouth(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.35f, 0.55f);
        }
        if (age % 3 == 0) {
            sound(mouth(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.20f, 0.6f + knot * 0.3f);
        }

        // Purple wisps drifting from the caster's body toward the mouth.
        Vec3 tEnd = mouth();
        for (int i = 0; i < 2; i++) {
            Vec3 o = onCasterBody();
            Vec3 toward = tEnd.subtract(o);
            // Fixed-speed drift toward the mouth, none if the point already sits on it.
            Vec3 vel = (toward.lengthSqr() > 1e-6 ? toward.normalize().scale(0.045) : Vec3.ZERO)
                    .add(jitter(0.010));
            mote(o, vel, 10 + rnd.nextInt(6), 0.045f * scale, VIOLET, SMOG, 0f, 0.95f);
        }
    }

    /** EXHALE -- the smog bursts out from the mouth. */
    private void ventAct() {
        vented = true;
        knot = 0f;
        thrustSelf(0f);

        sound(mouth(), SoundEvents.FIRE_EXTINGUISH, 0.9f, 0.55f);
        sound(mouth(), SoundEvents.SLIME_SQUISH, 0.65f, 0.6f);
        sound(mouth(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.5f, 0.5f);

        Vec3 mouthP = mouth();
        Vec3 groundBase = casterGround();
        // Smoke bursting outward and down from the mouth.
        for (int i = 0; i < 14; i++) {
            Vec3 dir = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            puff(mouthP.add(dir.scale(reach() * 0.12)).add(jitter(reach() * 0.06)),
                    dir.scale(0.030 + rnd.nextDouble() * 0.020).add(0, -0.035, 0),
                    26 + rnd.nextInt(14), (float) (reach() * 0.22), 0.045f, FUMES, 0.40f, 0.0022f, 0.93f);
        }
        // Dense caustic flecks scattering low around the caster's feet.
        for (int i = 0; i < 6; i++) {
            Vec3 dir = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            mote(groundBase.add(dir.scale(reach() * 0.30)).add(0, 0.04, 0), dir.scale(0.05 + rnd.nextDouble() * 0.04),
                    14 + rnd.nextInt(8), 0.05f * scale, CAUSTIC, VIOLET, 0.0016f, 0.94f);
        }
        traumaNear(0.12f, 20.0);
    }

    /** DRIVE -- lay the next breath lobe on the floor along the path from caster to victim. */
    private void layLobe() {
        Vec3 start = casterGround();
        Vec3 end = groundAt(targetCenter.x, targetCenter.z);
        // Lobes sit at 1/7 through 7/7 of the path, so the last one lands right under the victim
        // and none sits at the caster's feet. Weight shrinks toward the victim, from about 0.97
        // down to 0.78.
        double t = (laid + 1) / (double) LOBES;
        double x = start.x + (end.x - start.x) * t, z = start.z + (end.z - start.z) * t;

        Lobe l = new Lobe();
        // Height is interpolated between the two ends only as a reference for surfaceUnder, so
        // each lobe still snaps to the real floor beneath it.
        l.at = floorAt(x, z, start.y + (end.y - start.y) * t);
        l.born = age;
        l.weight = (float) (1.0 - t * 0.22);
        l.phase = rnd.nextDouble() * Math.PI * 2;
        bank.add(l);
        laid++;

        // Sounds only on odd lobes, about half of them, with the pitch rising along the path.
        if (laid % 2 == 1) sound(l.at, SoundEvents.HONEY_BLOCK_SLIDE, 0.24f, 0.55f + (float) t * 0.25f);
        // A little smoke kicked up where the lobe settles.
        for (int i = 0; i < 4; i++) {
            Vec3 dir = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            puff(l.at.add(dir.scale(reach() * LOBE_WIDE * 0.5)).add(0, 0.09, 0),
                    dir.scale(0.028).add(0, 0.018, 0), 24 + rnd.nextInt(12),
                    (float) (reach() * 0.16), 0.035f, SMOG, 0.34f, 0.0014f, 0.94f);
        }
    }

    /** SCOUR -- the victim is struck and the smog bursts off its body. */
    private void biteAct() {
        bit = true;
        bite = 1f;
        film = 1f;
        strikeTarget(1f, AbstractMoveFx.React.WOOZY);
        traumaNear(0.32f, 26.0);

        sound(impactPoint, SoundEvents.LAVA_POP, 0.75f, 0.55f);
        sound(impactPoint, SoundEvents.SCULK_VEIN_BREAK, 0.55f, 0.70f);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.45f, 0.55f);
        sound(targetCenter, SoundEvents.BEACON_DEACTIVATE, 0.6f, 0.9f);

        // Motes burst outward from the victim's body, away from its centre.
        for (int i = 0; i < 24; i++) {
            Vec3 o = onTargetBody();
            Vec3 dir = o.subtract(targetCenter);
            // A point that lands on the centre has no outward direction, so it falls back to
            // straight up instead of normalizing a zero vector.
            dir = dir.lengthSqr() > 1e-6 ? dir.normalize() : UP;
            mote(o, dir.scale(0.05 + rnd.nextDouble() * 0.06).add(0, 0.045, 0),
                    16 + rnd.nextInt(10), 0.055f * scale,
                    rnd.nextBoolean() ? CAUSTIC : SCOURED, VIOLET, 0.0018f, 0.95f);
        }

        // Five fresh lobes pooled in a ring around the victim's feet.
        Vec3 ground = groundAt(targetCenter.x, targetCenter.z);
        for (int i = 0; i < 5; i++) {
            // Spreads the five lobes evenly around the victim, with up to 0.4 rad of random twist
            // so the ring doesn't look regular.
            double a = i * (Math.PI * 2 / 5) + rnd.nextDouble() * 0.4;
            double r = victimHalf() * 0.9;
            Lobe l = new Lobe();
            l.at = floorAt(ground.x + Math.cos(a) * r, ground.z + Math.sin(a) * r, ground.y);
            l.born = age;
            l.weight = 0.82f;
            l.phase = rnd.nextDouble() * Math.PI * 2;
            bank.add(l);
        }
    }

    /** SCOUR -- the victim stays pressed while coloured marks flake off its body. */
    private void scourAct() {
        pressTarget(0.25f);
        // The shell loses 0.035 a tick, which makes it vanish about 29 ticks after the bite.
        // Pressing continues past the flake window.
        film = Math.max(0f, film - 0.035f);
        // Marks flake only during the first FLAKE_TICKS ticks after the bite.
        if (age - biteAt > FLAKE_TICKS) return;

        // Coloured marks flaking off the victim's body.
        for (int i = 0; i < MARKS_PER_TICK; i++) {
            // Steps through the hues in order, one colour per mark, rather than picking them at
            // random.
            int hue = MARK_HUE[(nextMark++) % MARK_HUE.length];
            Vec3 o = onTargetBody();
            Vec3 dir = o.subtract(targetCenter);
            dir = dir.lengthSqr() > 1e-6 ? dir.normalize() : UP;
            mote(o, dir.scale(0.035 + rnd.nextDouble() * 0.035).add(0, 0.030, 0),
                    30 + rnd.nextInt(16), 0.055f * scale, hue, SCOURED, 0.006f, 0.95f);
        }
        if (age % 5 == 0)
            sound(targetCenter, SoundEvents.GLASS_HIT, 0.28f, 0.6f + rnd.nextFloat() * 0.25f);
    }

    /** HOLD -- the smog lies on the ground and keeps puffing from random lobes. */
    private void lieAct() {
        if (age % 5 == 0)
            sound(casterGround(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.20f, 0.6f);
        // The check for an empty bank guards rnd.nextInt, which rejects a bound of zero.
        if (!bank.isEmpty() && age % 3 == 0) {
            Lobe pick = bank.get(rnd.nextInt(bank.size()));
            Vec3 dir = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            puff(pick.at.add(dir.scale(lobeR(pick, age) * 0.8)).add(0, 0.10, 0),
                    dir.scale(0.012).add(0, 0.008, 0), 30 + rnd.nextInt(16),
                    (float) (reach() * 0.14), 0.030f, FUMES, 0.22f, 0.0010f, 0.95f);
        }
    }

    // ---------------------------------------------------------------------- rendering

    @Override
    protected void renderCore(VertexConsumer core, Vec3 cam, Vector3f L, Vector3f U, float now) {
        // Almost fully faded, so nothing is drawn at all.
        if (fade <= 0.03f) return;
        drawKnot(core, cam, L, U, now);
        drawRims(core, cam, now);
        drawScour(core, cam, L, U, now);
    }

    /** CAST -- the caustic knot gathering at the mouth. */
    private void drawKnot(VertexConsumer c, Vec3 cam, Vector3f L, Vector3f U, float now) {
        // The knot is hidden once the vent fires, even though knot is also reset there. This also
        // covers render frames that fall before the next tick.
        if (knot <= 0.03f || vented) return;
        Vec3 at = mouth();
        float r = (float) (reach() * 0.15) * knot;
        Vec3 core = at.add(throatAxis().scale(r * 1.1));
        FxGeometry.puff(c, cam, L, U, core.x, core.y, core.z, r * 1.6f, VIOLET, SMOG,
                0.30f * knot * fade, 12);
        FxGeometry.puff(c, cam, L, U, core.x, core.y, core.z, r * 0.7f, CAUSTIC, VIOLET,
                0.34f * knot * fade, 12);
        Vec3 along = throatAxis();
        FxGeometry.ringDir(c, cam, core.x, core.y, core.z, along, r * 1.8f, r * 0.28f, VIOLET,
                0.38f * knot * fade, 18);
        FxGeometry.disc(c, cam, core.add(along.scale(r * 0.3)), along, r * 1.0f, 14, CAUSTIC, VIOLET,
                0.22f * knot * fade, 0f);
    }

    /** The mouth-to-victim axis the knot and burst are oriented along. */
    private Vec3 throatAxis() {
        Vec3 seg = targetCenter.subtract(mouth());
        // If the mouth sits on the victim's centre, the move direction is used as the axis
        // instead.
        return seg.lengthSqr() > 1e-6 ? seg.normalize() : dir;
    }

    /** The bed rings of every pooled lobe, widening as the lobe swells. */
    private void drawRims(VertexConsumer c, Vec3 cam, float now) {
        for (Lobe l : bank) {
            float a = lobeAlpha(l, now);
            if (a <= 0.03f) continue;
            float r = (float) lobeR(l, now);
            FxGeometry.ringDir(c, cam, l.at.x, l.at.y + BED_LIFT, l.at.z, UP,
                    r * 1.02f, r * 0.16f, CAUSTIC, 0.26f * a, RIM_SEGMENTS);
            FxGeometry.ringDir(c, cam, l.at.x, l.at.y + BED_LIFT + r * 0.35, l.at.z, UP,
                    r * 0.70f, r * 0.10f, VIOLET, 0.18f * a, RIM_SEGMENTS);
        }
    }

    /** SCOUR -- the burst on impact and the fading shell around the victim. */
    private void drawScour(VertexConsumer c, Vec3 cam, Vector3f L, Vector3f U, float now) {
        if (bite > 0.03f) {
            Vec3 along = throatAxis();
            // The ring widens as bite decays, from 1.05 times the victim reach to 2.55 times.
            float burst = (float) (victimReach() * (1.05 + (1f - bite) * 1.5));
            FxGeometry.ringDir(c, cam, targetCenter.x, targetCenter.y, targetCenter.z, along,
                    burst, (float) victimReach() * 0.18f, SCOURED, 0.45f * bite * fade, 22);

            FxGeometry.starBurst(c, cam, L, U, impactPoint.x, impactPoint.y, impactPoint.z,
                    (float) (victimHalf() * 0.6) * bite, (float) (victimHalf() * 0.14), 4,
                    CAUSTIC, SCOURED, 0.28f * bite * fade, now * 0.12f);
        }
        if (film <= 0.04f) return;
        AABB box = posedTargetBox();
        // Centres the shell on the posed box when one exists, otherwise on the target's centre.
        Vec3 center = box != null ? box.getCenter() : targetCenter;
        float r = (float) (victimHalf() * 1.06);
        FxGeometry.sphereBand(c, cam, center, UP, r, -1.2f, 1.2f, 3, 12,
                SCOURED, SCOURED, 0.08f * film * fade, 0.16f * film * fade);
    }

    /** The dense smog domes over each pooled lobe. */
    @Override
    protected void renderDark(VertexConsumer dark, Vec3 cam, Vector3f L, Vector3f U, float now) {
        if (fade <= 0.03f) return;
        for (Lobe l : bank) {
            float a = lobeAlpha(l, now);
            if (a <= 0.02f) continue;
            double r = lobeR(l, now);
            // The dome centre is lifted by half the lobe height, so with DOME_LOW below zero the
            // lower band still reaches down toward the bed.
            double capY = reach() * LOBE_TALL * 0.5;
            Vec3 cap = l.at.add(0, BED_LIFT + capY, 0);
            // core body: smog shading into fumes
            FxGeometry.sphereBand(dark, cam, cap, UP, (float) r,
                    DOME_LOW, DOME_HIGH, DOME_RINGS, DOME_SIDES,
                    SMOG, FUMES, 0.42f * a, 0.26f * a);
            // a wider, lower and flatter skirt around the base of the dome
            FxGeometry.sphereBand(dark, cam, l.at.add(0, BED_LIFT + capY * 0.35, 0), UP,
                    (float) (r * 1.35), -0.45f, 0.55f, 2, 12,
                    FUMES, SMOG, 0.30f * a, 0.12f * a);
        }
    }

}
