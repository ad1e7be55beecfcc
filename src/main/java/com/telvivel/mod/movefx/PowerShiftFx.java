package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.BodyVolume;
import com.telvivel.mod.rig.PokemonRig;
import com.telvivel.mod.rig.RigPose;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Self effect for {@code power_shift}, played in five phases:
 * <b>STOCK</b> — heat motes gather at the body's fronts (head and hands) and
 * plates sit around the shell; <b>PULL</b> — heat and plates stream toward a
 * crossing point out in front of the chest; <b>CROSS</b> — a one-shot flash,
 * burst and screen trauma at the crossing; <b>SETTLE</b> — the crossing glow
 * sinks back to the chest while motes run back out to the fronts;
 * <b>QUICKEN</b> — a widening ground ring at the feet and two streaks swept
 * past the body.
 */
final class PowerShiftFx extends AbstractSelfFx {

    // ---- palette ----
    private static final int WARM_WHITE = -2846;
    private static final int HEAT_PALE = -11616;
    private static final int HEAT_DEEP = -2057638;
    private static final int FLUSH_RED = -38318;
    private static final int HIDE = -1513240;
    private static final int DULL = -9539986;
    private static final int CREASE_COOL = -2365970;

    // ---- beat clock (nominal ticks out of 46, scaled to the duration) ----
    private static final int NOMINAL = 46;
    private static final int STOCK_END_N  = 10;
    private static final int PULL_END_N   = 20;
    private static final int CROSS_N      = 22;
    private static final int SETTLE_END_N = 34;
    private static final int QUICKEN_N    = 36;

    // ---- geometry ----
    /** Plates around the body. */
    private static final int PLATES = 8;
    private static final int BAND_SIDES = 18;
    /** Segments of the quicken ring. */
    private static final int RING_SEGS = 24;
    /** Streaks swept past the body at QUICKEN. */
    private static final int STREAKS = 2;
    /** Nominal ticks a streak lasts. */
    private static final int STREAK_LIFE_N = 8;
    /** How much the shell's half-width swells toward mid-height. */
    private static final double TAPER = 0.45;
    /** Margin applied to the shell's half-width. */
    private static final double PROUD = 1.08;
    /** Height of the quicken ring above the ground. */
    private static final double GROUND_LIFT = 0.04;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Derived once in the constructor. Together they hold stockEnd < pullEnd < crossTick <
     * settleEnd < quickenTick.
     */
    private final int stockEnd, pullEnd, crossTick, settleEnd, quickenTick;
    private final int streakLife;

    // shell-derived capture, refreshed by measure() each tick.
    private Vec3 face = new Vec3(0, 0, 1);      // horizontal facing from the target's yaw
    private AABB shell;
    private double reach;               // body-scale metric, the whole effect scales by it
    /** The point-source emitters: the HEAD + both articulated HANDS of the
     *  target. */
    private final List<Vec3> fronts = new ArrayList<>();
    private float crossFlash;           // the CROSS flash envelope
    private boolean crossed;            // one-shot the cross beat
    private boolean quickened;          // one-shot the quicken beat
    private Vec3[] ringPts;             // the quicken ring

    PowerShiftFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Each beat is floored relative to the one before it, so on short durations the phases
        // keep a minimum length and their order (stock, pull, cross, settle, quicken) holds even
        // when the scaled ticks would collapse together.
        stockEnd     = Math.max(3, beat(STOCK_END_N));
        pullEnd      = Math.max(stockEnd + 4, beat(PULL_END_N));
        crossTick    = Math.max(pullEnd + 1, beat(CROSS_N));
        settleEnd    = Math.max(crossTick + 5, beat(SETTLE_END_N));
        // Quicken is pulled to at most three ticks before the end, so the ring and streaks get a
        // few ticks to show. The settleEnd + 1 floor still wins, so on very short durations
        // quicken may land at or past the end.
        quickenTick  = Math.max(settleEnd + 1, Math.min(duration - 3, beat(QUICKEN_N)));
        streakLife = Math.max(3, beat(STREAK_LIFE_N));
    }

    private int beat(int nominalTick) {
        // Scales a nominal tick out of 46 to the real duration and rounds it. For example, with a
        // duration of 23, the nominal tick 20 becomes round(20 * 23 / 46) = 10. The result is
        // never below 1.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL));
    }

    // ---- helpers ----
    private static float clamp01(float f) { return f < 0 ? 0 : Math.min(1f, f); }

    /**
     * Smoothstep on a clamped t gives 0 at 0, 1 at 1, and zero slope at both ends.
     */
    private static float ease(float t) { float c = clamp01(t); return c * c * (3f - 2f * c); }

    // ---- derive the body-scale geometry from the LIVE pose each tick ----
    private void measure() {
        Entity u = targetEntity();
        if (u != null) {
            double yaw = Math.toRadians(u.getYRot());
            // This is the horizontal facing for the entity's yaw. At yaw 0 it points along +Z.
            Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
            // Keeps the last facing whenever the computed vector is degenerate.
            if (f.lengthSqr() > 1.0e-6) face = f.normalize();
        }
        // the live posed shell, falling back to the plain body box.
        AABB posed = posedTargetBox();
        // shell must be set before any render path draws. The render paths return early while it
        // is null.
        AABB b = (posed != null) ? posed : body();
        // extend the shell up to the body's tracked top so the crossing climbs
        // with a lifted body.
        if (u != null) {
            double rTop = BodyVolume.top(u.getId());
            // Only raises the top of the shell, never lowers it.
            if (rTop > b.maxY) b = new AABB(b.minX, b.minY, b.minZ, b.maxX, rTop, b.maxZ);
        }
        shell = b;
        // reach is the largest extent of the shell. Most offsets, radii and jitter scale from it.
        reach = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));

        // the emitters: the head (skipped if it lies beyond reach of the shell
        // centre) and both hands.
        fronts.clear();
        if (u != null) {
            Vec3 head = RigPose.part(u.getId(), PokemonRig.Role.HEAD);
            // A head farther than one reach from the shell centre is left out of the fronts.
            if (head != null && head.distanceToSqr(b.getCenter()) < reach * reach) fronts.add(head);
            Vec3 hr = handAt(1), hl = handAt(-1);
            if (hr != null) fronts.add(hr);
            if (hl != null) fronts.add(hl);
        }
        // fronts is never empty after measure(), so the per-front loops always emit something.
        if (fronts.isEmpty()) {
            // no live skeleton yet — a single front on the shell face at chest.
            Vec3 c = shell.getCenter();
            // Places the fallback front at 72% height, pushed out along the facing by the shell's
            // half-width at that height.
            fronts.add(new Vec3(c.x, shell.minY + shell.getYsize() * 0.72, c.z).add(face.scale(half(0.72))));
        }
    }

    /** the shell's half-width at normalised height {@code u}. */
    private double half(double u) {
        double faceW = Math.max(shell.getXsize(), shell.getZsize()) * 0.5;
        // The taper runs 0.55 at the top and bottom and swells to 1.0 at mid-height. It is
        // multiplied by the 1.08 margin, so half(0.5) is 1.08 times the half of the larger
        // horizontal extent.
        double taper = 0.55 + TAPER * Math.sin(Math.PI * clamp01((float) u));
        return faceW * taper * PROUD;
    }

    /** the chest point — shell centre at 55% height. */
    private Vec3 chest() {
        Vec3 c = shell.getCenter();
        return new Vec3(c.x, shell.minY + shell.getYsize() * 0.55, c.z);
    }

    /** the crossing point — out from the chest along the facing. */
    private Vec3 crossing() {
        // The crossing lies beyond the chest surface, by a further 22% of reach.
        return chest().add(face.scale(half(0.55) + reach * 0.22));
    }

    /** the glow radius at the emitters. */
    private float glowRadius() {
        return (float) (reach * 0.09);
    }

    /** {@code p} pushed outward from the chest (vertical flattened), clear of the glow radius. */
    private Vec3 proud(Vec3 p) {
        Vec3 out = p.subtract(chest());
        // Scaling the vertical to 0.4 makes a front directly above or below the chest push mostly
        // outward rather than straight up.
        out = new Vec3(out.x, out.y * 0.4, out.z);   // flatten the vertical — push off the face
        double d = out.length();
        // When p coincides with the chest, it falls back to the facing so the push never divides
        // by zero.
        Vec3 dirOut = d > 1.0e-3 ? out.scale(1.0 / d) : face;
        // The push clears the glow radius (9% of reach) plus another 7% of reach.
        return p.add(dirOut.scale(reach * 0.07 + glowRadius()));
    }

    /** the plate's settled out vector around the body. */
    private Vec3 plateOut(int i) {
        // Spaces the plates evenly, 45 degrees apart for 8 plates, with the whole set rotated by
        // 0.4 rad.
        double a = i * (Math.PI * 2 / PLATES) + 0.4;
        return new Vec3(Math.cos(a), 0, Math.sin(a));
    }

    /** the plate's settled height (fraction up the shell). */
    private double plateHeightF(int i) {
        // Plate heights vary between 26% and 58% of the shell.
        return 0.42 + 0.16 * Math.sin(i * 1.9);
    }

    /** the pull progress used everywhere — 0 through STOCK, ramps through PULL, 1 by CROSS. */
    private float peel(float t) {
        if (t <= stockEnd) return 0f;
        // peel holds at 1 from crossTick on, so the pull is complete through the brief gap between
        // pullEnd and crossTick.
        if (t >= crossTick) return 1f;
        // The max(1, …) guards against dividing by zero if the two beats ever coincide.
        return ease((t - stockEnd) / (float) Math.max(1, pullEnd - stockEnd));
    }

    /** the settle progress — 0 through CROSS, 1 toward SETTLE end. */
    private float settle(float t) {
        if (t <= crossTick) return 0f;
        return ease((t - crossTick) / (float) Math.max(1, settleEnd - crossTick));
    }

    // ---- drive ----
    @Override
    protected void onTick() {
        measure();
        // the brace ramps up through STOCK and eases off after the crossing.
        if (age <= settleEnd) {
            float near = age <= stockEnd ? (float) age / stockEnd : 1f;
            // The 0.7 factor applies once age reaches crossTick.
            float s = 0.5f + 0.6f * near * (age < crossTick ? 1f : 0.7f);
            braceSelf(s);
        }

        // ---- phase dispatch ----
        if (age <= stockEnd) {
            stockAct();
        } else if (age < crossTick) {
            pullAct();
        } else if (age <= settleEnd) {
            settleAct();
        }

        // Quicken is checked apart from the phase chain, so it keeps running every tick until the
        // effect ends.
        if (age >= quickenTick) quickenAct();

        // The flash decays by 16% per tick. drawCross stops drawing once it is at or below 0.03,
        // which takes about 20 ticks from 1.
        crossFlash *= 0.84f;
    }

    // ---- STOCK: heat gathers at the fronts, plates shed motes about the body ----
    private void stockAct() {
        // age == 1 is the first tick that reaches stockAct, so the opening sounds play once.
        if (age == 1) {
            sound(center(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.55f, 0.55f);
            sound(center(), SoundEvents.CHAIN_PLACE, 0.35f, 0.7f);
        }
        // heat haze rising off the fronts.
        for (Vec3 p : fronts) {
            Vec3 at = proud(p);
            mote(at.add(jitter(reach * 0.04)), new Vec3(0, 0.012, 0).add(jitter(0.008)),
                    8 + rnd.nextInt(5), 0.04f * scale, HEAT_PALE, WARM_WHITE, -0.0008f, 0.94f);
        }
        // a mote at a random plate every third tick.
        if (age % 3 == 0) {
            int i = rnd.nextInt(PLATES);
            Vec3 at = plateAt(i, 0f);
            mote(at.add(jitter(reach * 0.03)), jitter(0.006), 8, 0.035f * scale,
                    CREASE_COOL, DULL, 0f, 0.95f);
        }
    }

    // ---- PULL: heat and plates stream toward the crossing ----
    private void pullAct() {
        float k = peel(age);
        Vec3 x = crossing();
        // heat streams from the fronts to the crossing.
        for (Vec3 p : fronts) {
            Vec3 at = proud(p);
            Vec3 run = x.subtract(at);
            double d = run.length();
            // The stream speed is capped at 0.14 per tick and slows near the crossing, d / 6, so
            // motes do not overshoot.
            Vec3 vel = d > 1.0e-3 ? run.scale(Math.min(0.14, d / 6.0) / d) : Vec3.ZERO;
            mote(at.add(jitter(reach * 0.03)), vel, 7 + rnd.nextInt(4), 0.042f * scale,
                    HEAT_PALE, HEAT_DEEP, 0f, 1f);
        }
        // plates stream off the body toward the crossing.
        if (age % 2 == 0) {
            int i = rnd.nextInt(PLATES);
            Vec3 at = plateAt(i, k);
            mote(at.add(jitter(reach * 0.03)),
                    x.subtract(at).normalize().scale(0.03), 8, 0.035f * scale, CREASE_COOL, DULL, 0f, 0.95f);
        }
        // first PULL tick.
        if (age == stockEnd + 1) {
            sound(center(), SoundEvents.CHAIN_BREAK, 0.45f, 0.8f);
            sound(center(), SoundEvents.BREEZE_INHALE, 0.4f, 0.75f);
        }
        // a resonance every fourth tick, rising in pitch with the pull.
        if (age % 4 == 0) sound(x, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.25f, 0.7f + k * 0.5f);
    }

    // ---- SETTLE: the one-shot crossing burst, then motes run back out to the fronts ----
    private void settleAct() {
        Vec3 x = crossing();
        // The crossed flag makes the burst fire exactly once, on the first settle tick.
        if (!crossed) {
            crossed = true;
            crossFlash = 1f;
            // ---- the crossing burst ----
            sound(x, SoundEvents.ANVIL_LAND, 0.6f, 0.6f);
            sound(x, SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 1.1f);
            sound(x, SoundEvents.PLAYER_ATTACK_STRONG, 0.4f, 0.7f);
            traumaNear(0.1f, 18);
            for (int i = 0; i < 18; i++) {
                // Raw jitter is normalised to a unit direction. The burst drifts slightly forward
                // along the facing.
                Vec3 out = jitter(1).normalize();
                mote(x.add(out.scale(reach * 0.06)), out.scale(0.05 + rnd.nextDouble() * 0.06).add(face.scale(0.02)),
                        10 + rnd.nextInt(8), 0.045f * scale, (i % 2 == 0) ? WARM_WHITE : CREASE_COOL,
                        (i % 2 == 0) ? HEAT_DEEP : DULL, 0.0025f, 0.93f);
            }
        }
        float k = settle(age);
        // motes rising off the body, pale early and flushing red later.
        for (int i = 0; i < 2; i++) {
            mote(onBody(), new Vec3(0, 0.01, 0).add(jitter(0.008)),
                    10 + rnd.nextInt(6), 0.04f * scale, k < 0.6f ? HEAT_PALE : FLUSH_RED, WARM_WHITE, -0.0005f, 0.95f);
        }
        // motes run from the crossing back out toward the fronts.
        if (age % 2 == 0) {
            for (Vec3 p : fronts) {
                Vec3 at = proud(p);
                Vec3 run = at.subtract(x);
                // Emission points slide from the crossing out to each front as settle progresses.
                Vec3 from = x.add(run.scale(k));
                mote(from.add(jitter(reach * 0.02)), run.normalize().scale(0.02), 6,
                        0.035f * scale, HIDE, DULL, 0f, 0.95f);
            }
        }
        // midway through SETTLE.
        if (age == crossTick + Math.max(2, (settleEnd - crossTick) / 2)) {
            sound(center(), SoundEvents.ARMOR_EQUIP_IRON.value(), 0.6f, 0.8f);
            sound(center(), SoundEvents.GRINDSTONE_USE, 0.35f, 0.6f);
        }
        // end of SETTLE.
        if (age == settleEnd) {
            sound(center(), SoundEvents.SMITHING_TABLE_USE, 0.5f, 0.7f);
            sound(center(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.45f, 0.62f);
        }
    }

    // ---- QUICKEN: a one-shot ground burst, then the widening ring ----
    private void quickenAct() {
        // The quickened flag limits the ground burst to one time, while the ring is relaid every
        // tick after.
        if (!quickened) {
            quickened = true;
            sound(feet(), SoundEvents.BREEZE_JUMP, 0.6f, 1.4f);
            sound(feet(), SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.5f, 1.5f);
            for (int i = 0; i < 12; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = MoveFxDraw.onFlatRing(feet(), (float) half(0.2), a);
                mote(groundAt(at.x, at.z).add(0, 0.08, 0), new Vec3(Math.cos(a) * 0.05, 0.03, Math.sin(a) * 0.05),
                        10 + rnd.nextInt(6), 0.04f * scale, WARM_WHITE, HEAT_PALE, 0.002f, 0.94f);
            }
        }
        // k runs from 0 at quickenTick toward 1 at the end of the duration. The max(1, …) guards
        // against a zero span.
        float k = (float) (age - quickenTick) / Math.max(1, duration - quickenTick);
        layRing(k);
    }

    /** lay the quicken ring on the ground around the feet, widening with {@code k}. */
    private void layRing(float k) {
        // The ring widens from 0.6 to 2.8 times the lower-body half-width.
        double r = half(0.2) * (0.6 + 2.2 * ease(k));
        // RING_SEGS + 1 points close the loop, because the last point repeats angle 2π.
        Vec3[] pts = new Vec3[RING_SEGS + 1];
        Vec3 f = feet();
        for (int i = 0; i <= RING_SEGS; i++) {
            double a = (Math.PI * 2 / RING_SEGS) * i;
            pts[i] = groundAt(f.x + Math.cos(a) * r, f.z + Math.sin(a) * r).add(0, GROUND_LIFT, 0);
        }
        ringPts = pts;
    }

    /** plate position — settled at its out height, flying to the crossing as
     *  {@code k} rises. */
    private Vec3 plateAt(int i, float k) {
        double u = plateHeightF(i);
        Vec3 c = shell.getCenter();
        Vec3 worn = new Vec3(c.x, shell.minY + shell.getYsize() * u, c.z)
                .add(plateOut(i).scale(half(u)));
        // At k = 1 every plate sits on the crossing.
        return worn.lerp(crossing(), k);
    }

    // ---- client render ----
    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float t) {
        // Nothing is drawn before the first measure().
        if (shell == null) return;
        drawHeat(b, cam, L, U, t);
        drawCross(b, cam, L, U, t);
        drawCreases(b, cam, L, U, t);
        drawQuickening(b, cam, L, U, t);
    }

    /** the emitter glow travelling to the crossing, then the rings sinking
     *  from the crossing to the chest. */
    private void drawHeat(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float t) {
        float p = peel(t);
        float s = settle(t);
        float r = glowRadius();

        // the emitter glow, moving to the crossing and dimming as the pull completes.
        if (p < 1f) {
            // The emitter glow fades to nothing as the pull completes.
            float a = (1f - p) * 0.55f * fade;
            Vec3 x = crossing();
            for (Vec3 f : fronts) {
                Vec3 at = proud(f).lerp(x, p);
                FxGeometry.spark(b, cam, L, U, at.x, at.y, at.z, r * (1f - 0.4f * p),
                        HEAT_PALE, HEAT_DEEP, a);
                FxGeometry.starBurst(b, cam, L, U, at.x, at.y, at.z, r * 1.6f, r * 0.35f, 4,
                        WARM_WHITE, HEAT_PALE, a * 0.5f, t * 0.15f);
            }
        }

        // rings moving from the crossing to the chest, widening as they settle.
        if (t > crossTick) {
            float a = Math.min(1f, s * 1.5f) * 0.5f * fade;
            Vec3 seat = chest();
            Vec3 at = crossing().lerp(seat, s);
            // The settling ring grows from 25% to 100% of the chest half-width.
            float br = (float) (half(0.55) * (0.25 + 0.75 * s));
            int col = FxGeometry.lerpColor(HEAT_PALE, FLUSH_RED, s);
            FxGeometry.ringDir(b, cam, at.x, at.y, at.z, UP, br, 0.1f * scale, col, a, 18);
            FxGeometry.ringDir(b, cam, at.x, at.y - reach * 0.05, at.z, UP, br * 0.96f,
                    0.05f * scale, WARM_WHITE, a * 0.6f, 18);
            // once settled, a third ring bobs slowly above.
            if (s >= 1f) {
                double bob = Math.sin(t * 0.3) * reach * 0.01;
                FxGeometry.ringDir(b, cam, at.x, at.y + reach * 0.06 + bob, at.z, UP, br,
                        0.04f * scale, HEAT_PALE, a * 0.4f, 18);
            }
        }
    }

    /** the crossing flash — rings opening along the facing plus a star burst. */
    private void drawCross(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float t) {
        if (crossFlash <= 0.03f) return;
        Vec3 x = crossing();
        // The rings open wider as the flash decays, reaching 0.65 of reach when fully open.
        float open = 1f - crossFlash;
        float r = (float) (reach * (0.10 + 0.55 * open));
        // rings snapping open as the flash decays.
        FxGeometry.ringDir(b, cam, x.x, x.y, x.z, face, r,
                0.06f * scale, WARM_WHITE, 0.55f * crossFlash * fade, 18);
        FxGeometry.ringDir(b, cam, x.x, x.y, x.z, face, r * 0.7f,
                0.04f * scale, CREASE_COOL, 0.4f * crossFlash * fade, 18);
        FxGeometry.starBurst(b, cam, L, U, x.x, x.y, x.z, (float) (reach * 0.22) * crossFlash,
                (float) (reach * 0.05), 6, WARM_WHITE, HEAT_PALE, 0.35f * crossFlash * fade, t * 0.3f);
    }

    /** crease strokes on the plates while they travel, then crosses moving back out to the fronts. */
    private void drawCreases(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float t) {
        float p = peel(t);
        float s = settle(t);

        // a tangent stroke on each plate, shrinking as it travels.
        if (p < 1f) {
            float a = 0.45f * (1f - p * 0.5f) * fade;
            for (int i = 0; i < PLATES; i++) {
                Vec3 at = plateAt(i, p);
                Vec3 out = plateOut(i);
                Vec3 tan = new Vec3(-out.z, 0, out.x);
                float w = (float) (half(plateHeightF(i)) * 0.3 * (1f - 0.6f * p));
                FxGeometry.segment(b, cam, L, U, at.subtract(tan.scale(w)), at.add(tan.scale(w)),
                        0.025f * scale, CREASE_COOL, a);
            }
        }

        // a small cross travelling from the crossing out to each front.
        if (s > 0f) {
            float a = 0.5f * Math.min(1f, s * 1.4f) * fade;
            Vec3 x = crossing();
            for (Vec3 f : fronts) {
                Vec3 at = x.lerp(proud(f), s);
                float w = (float) (reach * 0.07);
                // This tangent is horizontal and perpendicular to the facing. The fallback guards
                // a degenerate cross product.
                Vec3 tan = face.cross(UP);
                if (tan.lengthSqr() < 1.0e-6) tan = new Vec3(1, 0, 0);
                tan = tan.normalize();
                FxGeometry.segment(b, cam, L, U, at.subtract(tan.scale(w)), at.add(tan.scale(w)),
                        0.03f * scale, CREASE_COOL, a);
                // the shorter vertical leg.
                FxGeometry.segment(b, cam, L, U, at.subtract(0, w * 0.7, 0), at.add(0, w * 0.7, 0),
                        0.03f * scale, CREASE_COOL, a * 0.7f);
            }
        }
    }

    /** the QUICKEN ring fading out, plus two streaks swept past the body on either side. */
    private void drawQuickening(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float t) {
        if (t < quickenTick) return;
        // ringPts exists only after quickenAct has run on some tick.
        if (ringPts == null) return;
        float k = clamp01((t - quickenTick) / (float) Math.max(1, duration - quickenTick));
        float a = (1f - k) * 0.55f * fade;
        if (a > 0.02f) {
            FxGeometry.ribbon(b, cam, L, U, ringPts,
                    0.12f * scale, 0.12f * scale, WARM_WHITE, HEAT_PALE, a, a);
        }
        // the streaks sweep front to back along the facing over their life.
        float life = (t - quickenTick) / (float) streakLife;
        // The streaks draw only during their first streakLife ticks after quicken.
        if (life < 0 || life > 1) return;
        // A sine envelope fades each streak in and out over its life.
        float sa = (float) Math.sin(life * Math.PI) * 0.7f * fade;
        Vec3 side = new Vec3(-face.z, 0, face.x);
        Vec3 c = chest();
        double len = reach * 0.9;
        for (int i = 0; i < STREAKS; i++) {
            double sgn = i == 0 ? 1 : -1;
            // Each streak sits 1.3 times the chest half-width to one side and sweeps from 0.6 to
            // −0.8 of len along the facing.
            Vec3 at = c.add(side.scale(sgn * half(0.55) * 1.3)).add(face.scale(len * (0.6 - 1.4 * life)));
            Vec3[] path = { at, at.subtract(face.scale(len * 0.5)),
                    at.subtract(face.scale(len)) };
            FxGeometry.ribbon(b, cam, L, U, path, 0.08f * scale, 0.01f,
                    WARM_WHITE, HEAT_PALE, sa, 0f);
        }
    }

    // ---- dark: discs behind the travelling plates, then behind the crosses heading to the fronts ----
    @Override
    protected void renderDark(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float t) {
        // The dark pass is skipped while the effect is dying.
        if (shell == null || dying) return;
        float p = peel(t);
        float s = settle(t);

        // a dark disc behind each plate, shrinking as it travels.
        if (p < 1f) {
            float a = 0.4f * (1f - p * 0.35f) * fade;
            for (int i = 0; i < PLATES; i++) {
                Vec3 at = plateAt(i, p);
                // The disc normal tilts slightly upward from the plate's outward direction.
                Vec3 out = plateOut(i).add(0, 0.12, 0).normalize();
                float pr = (float) (half(plateHeightF(i)) * 0.42 * (1f - 0.5f * p));
                FxGeometry.disc(b, cam, at, out, pr, 5,
                        DULL, HIDE, a, a * 0.4f);
            }
        }

        // a dark disc behind each travelling cross, growing as it settles.
        if (s > 0f) {
            float a = 0.45f * Math.min(1f, s * 1.4f) * fade;
            Vec3 x = crossing();
            for (Vec3 f : fronts) {
                Vec3 at = x.lerp(proud(f), s);
                float pr = (float) (reach * 0.075) * (0.5f + 0.5f * s);
                FxGeometry.disc(b, cam, at, face, pr, 5,
                        DULL, HIDE, a, a * 0.4f);
            }
        }
    }
}
