package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.PokemonRig;
import com.telvivel.mod.rig.RigPose;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class KinesisFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFF0FF;
    private static final int PINK = 0xFFFF7ED8;
    private static final int MAGENTA = 0xFFD84BFF;
    private static final int VIOLET = 0xFF8A5CFF;
    private static final int DEEP = 0xFF4A1F8C;
    private static final int HAZE = 0xFF2B1A3D;

    private static final int NOMINAL = 48;
    private static final int FOCUS_END = 12;
    private static final int BEND_END = 28;
    private static final int SLIP_END = 40;
    private static final int END_AT = 48;

    private static final int RODS = 7;
    private static final int KINK_TICKS = 5;
    private static final double MUZZLE_SPREAD = 0.22;
    private static final double FACE_SPREAD = 0.95;
    private static final double HINGE_THROW = 0.16;

    private static final int HOOPS = 3;
    private static final int HOOP_SEGS = 18;
    private static final double MAX_BEND = Math.toRadians(24);
    private static final double COPY_SLIDE = 1.25;
    private static final int COPY_SLICES = 6;

    private static final long CHARGE_WINDOW_MS = 240L;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final List<Rod> rods = new ArrayList<>();
    private Vec3 hand; // caster's hand point, re-anchored every tick
    private Vec3 face; // victim's head point, re-anchored every tick

    // Phase ends scaled to the actual duration, with minimum gaps between phases.
    private final int focusEnd = Math.max(4, beat(FOCUS_END));
    /**
     * The bend phase must outlast the last thread's spawn plus its kink window, so every thread
     * gets to fold before the slip starts even on short runs.
     */
    private final int bendEnd = Math.max(focusEnd + RODS + KINK_TICKS, beat(BEND_END));
    private final int slipEnd = Math.max(bendEnd + 4, beat(SLIP_END));
    /**
     * The end is held at least three ticks past the slip, and kept below duration so the peel-down
     * finishes before the effect ends; the max wins when the two conflict.
     */
    private final int endAt = Math.max(slipEnd + 3, Math.min(duration - 1, beat(END_AT)));

    private float kinkFlash; // flicker of the hand spark when a thread folds
    private boolean opened;
    private boolean slipped;
    private int struck; // next thread index to spawn

    KinesisFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.hand = source;
        this.face = targetFallback;
    }

    /** A nominal beat scaled to the run length. */
    private int beat(int nominal) {
        // Example: with duration 24, beat(28) is round(28 * 24 / 48) = 14. The float divide keeps
        // the fraction for rounding, and the floor of 1 keeps very short runs from collapsing a
        // phase to zero.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    /** Smoothstep eased 0..1. */
    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3f - 2f * e);
    }

    /**
     * The caster's body box: the posed box if there is one, otherwise the drawn box
     * of the user entity, otherwise {@code targetBox}.
     */
    private AABB casterShell() {
        AABB posed = posedUserBox();
        Entity u = userEntity();
        return posed != null ? posed : (u != null ? drawnBox(u) : targetBox);
    }

    private AABB victimShell() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /** Largest dimension of a shell, floored so degenerate boxes still cast. */
    private static double gaugeOf(AABB b) {
        // The 0.1 floor keeps the muzzle and spread offsets from being zero for flat or empty
        // boxes.
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    private double footprint() {
        AABB b = victimShell();
        // Uses the horizontal size only, with a 0.12 floor, so face spreads and the copy offset
        // stay visible.
        return Math.max(0.12, Math.max(b.getXsize(), b.getZsize()));
    }

    /**
     * The casting hand, re-anchored every tick off the caster's current shell,
     * pushed out along {@code dir} before being resolved to the main hand.
     */
    private Vec3 castFrom() {
        return mainHand(source.add(dir.scale(gaugeOf(casterShell()) * MUZZLE_SPREAD)));
    }

    /**
     * The threads' anchor on the victim: the rigged head if it lies near the
     * victim's body, otherwise {@code impactPoint}.
     */
    private Vec3 eyeOf() {
        Entity victim = targetEntity();
        if (victim != null) {
            Vec3 head = RigPose.part(victim.getId(), PokemonRig.Role.HEAD);
            // The rig head is used only when it lies within half a block of the victim's shell, so
            // a stale or far-off pose point is ignored.
            if (head != null && victimShell().inflate(0.5).contains(head)) return head;
        }
        return impactPoint;
    }

    /** The victim's sight axis — from the face back to the caster. */
    private Vec3 sight() {
        Vec3 d = hand.subtract(face);
        // Falls back to the reversed aim when the hand and face coincide, so normalize never
        // divides by zero.
        return d.lengthSqr() > 1e-6 ? d.normalize() : dir.scale(-1);
    }

    /** A unit vector across the sight axis at {@code angle} around it. */
    private Vec3 acrossSight(double angle) {
        Vec3 a = sight();
        Vec3 u = a.cross(UP);
        // When sight is vertical its cross product with UP vanishes, so a fixed X axis stands in
        // to keep the frame defined.
        if (u.lengthSqr() < 1e-6) u = new Vec3(1, 0, 0);
        u = u.normalize();
        Vec3 v = a.cross(u).normalize();
        return u.scale(Math.cos(angle)).add(v.scale(Math.sin(angle)));
    }

    // ── the bent axis ────────────────────────────────────────────────────────
    //
    // One eased bend factor over the slip window drives the hoops, the sight
    // discs and the sliding copy together.

    private float bend(float t) {
        if (t < bendEnd) return 0f;
        // Bend is 0 before bendEnd and eases to 1 at slipEnd, then stays at 1. The Math.max(1, …)
        // guards the divide if the two ends meet.
        return ease((t - bendEnd) / Math.max(1, slipEnd - bendEnd));
    }

    /** Sight axis rotated toward the across-axis by the current bend. */
    private Vec3 bentSight(float t) {
        double a = MAX_BEND * bend(t);
        // Skips the rotation for negligible angles and returns the plain sight axis.
        if (a < 1e-4) return sight();
        return sight().scale(Math.cos(a)).add(acrossSight(0).scale(Math.sin(a))).normalize();
    }

    // ── threads, pinned root/tip plus a kink ─────────────────────────────────

    private static final class Rod {
        double ring;       // angle around the aim
        double radius;     // scale of the muzzle / face spread
        int born;          // age the thread struck
        int kinkAt;        // the tick it starts to fold
        double hingeAngle; // which side of the aim line it bends toward
        double throwK;     // gain on the fold throw
        float width;
    }

    private void strike(int i) {
        Rod r = new Rod();
        // 0.8975979010256552 is 2π/7, matching RODS. The extra 0.31 per index keeps the threads
        // from lining up on an even ring.
        r.ring = i * 0.8975979010256552 + i * 0.31; // one seventh of a turn per thread, plus a drift
        r.radius = 0.55 + (i % 3) * 0.22;
        r.born = age;
        // The kink lands 3 to 5 ticks after the strike, varied by index so the threads fold one
        // after another.
        r.kinkAt = age + 3 + (i % 3);
        r.hingeAngle = r.ring + Math.PI / 2 + ((i % 2 == 0) ? 0.35 : -0.35);
        r.throwK = 0.65 + (i % 4) * 0.18;
        r.width = (0.045f + (i % 3) * 0.012f) * scale;
        rods.add(r);
        sound(hand, SoundEvents.AMETHYST_BLOCK_PLACE, 0.22f, 1.3f + i * 0.06f);
    }

    /** Pinned base of a thread, around the hand. */
    private Vec3 rodRoot(Rod r) {
        return hand.add(aroundAim(r.ring).scale(gaugeOf(casterShell()) * MUZZLE_SPREAD * r.radius));
    }

    /** Pinned tip of a thread, around the face. */
    private Vec3 rodTip(Rod r) {
        return face.add(aroundAim(r.ring).scale(footprint() * FACE_SPREAD * r.radius));
    }

    /** 0..1 fold of a thread across its kink window. */
    private float fold(Rod r, float t) {
        return ease((t - r.kinkAt) / (float) KINK_TICKS);
    }

    /**
     * The thread's bend point: the midpoint of the root–tip chord, pushed sideways
     * as the thread folds.
     */
    private Vec3 rodHinge(Rod r, float t) {
        Vec3 a = rodRoot(r);
        Vec3 b = rodTip(r);
        Vec3 mid = a.lerp(b, 0.5);
        double span = a.distanceTo(b);
        return mid.add(aroundAim(r.hingeAngle).scale(span * HINGE_THROW * r.throwK * fold(r, t)));
    }

    // ── the peel-down ────────────────────────────────────────────────────────
    //
    // {@code reach} falls from 1 to 0 with smoothstep ease after the slip, pulling
    // each strand back toward its hinge.

    private float reach(float t) {
        if (t < slipEnd) return 1f;
        // Reach is 1 until slipEnd, then falls to 0 at endAt with smoothstep ease.
        return 1f - ease((t - slipEnd) / Math.max(1, endAt - slipEnd));
    }

    @Override
    protected void onTick() {
        // The hand and face are re-anchored before any phase logic, so this tick's motes and
        // sounds follow moving entities.
        hand = castFrom();
        face = eyeOf();

        if (!opened) {
            opened = true;
            // Channels until just before the slip, but never for less than 8 ticks.
            channelSelf(Math.max(8f, slipEnd - 2));
            sound(source, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.34f, 0.62f);
            sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.28f, 1.42f);
        }

        // ── focus: motes gather to the hand ──────────────────────────────────
        if (age <= focusEnd) {
            double g = gaugeOf(casterShell());
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = aroundAim(a).scale(g * (0.55 + rnd.nextDouble() * 0.45))
                        .add(0, (rnd.nextDouble() - 0.5) * g * 0.5, 0);
                Vec3 at = hand.add(out);
                mote(at, hand.subtract(at).scale(0.13).add(jitter(0.008)),
                    9 + rnd.nextInt(5), 0.045f * scale, WHITE, VIOLET, 0f, 0.98f);
            }
            if (age % 4 == 0) {
                sound(hand, SoundEvents.NOTE_BLOCK_BIT.value(), 0.13f, 1.55f + age * 0.02f);
            }
        }

        // ── the threads spawn and kink ───────────────────────────────────────
        if (age > focusEnd && age <= bendEnd) {
            // Threads are spread over the bend window minus one kink window, so the last one
            // strikes early enough to fold before bendEnd. Example: focusEnd 12, bendEnd 28 gives
            // 7 * (age - 12) / 11, which reaches all seven threads by age 23.
            int want = Math.min(RODS, Math.round(RODS * (age - focusEnd)
                / (float) Math.max(1, bendEnd - focusEnd - KINK_TICKS)));
            // Catches up on every thread owed since the last tick, so a skipped tick never drops a
            // thread; struck only grows, so none is struck twice.
            while (struck < want) {
                strike(struck);
                struck++;
            }
            // each thread kinks and scatters at its own hinge
            for (Rod r : rods) {
                // Exact match: each thread's kink burst fires on one tick only. A thread whose
                // kinkAt lies past bendEnd never gets its burst.
                if (age != r.kinkAt) continue;
                kinkFlash = 1f;
                sound(rodHinge(r, age), SoundEvents.COPPER_HIT, 0.26f, 0.72f + rnd.nextFloat() * 0.25f);
                // The scatter is placed at the fully folded hinge, where the thread will come to
                // rest, rather than at the hinge on this tick.
                Vec3 h = rodHinge(r, r.kinkAt + KINK_TICKS);
                for (int k = 0; k < 5; k++) {
                    mote(h.add(jitter(0.06 * scale)), jitter(0.05).add(0, 0.015, 0),
                        11 + rnd.nextInt(6), 0.04f * scale, PINK, MAGENTA, 0.001f, 0.94f);
                }
            }
            // a drip of force running the live strands
            if (age % 2 == 0 && !rods.isEmpty()) {
                Rod r = rods.get(rnd.nextInt(rods.size()));
                Vec3 a = rodRoot(r);
                Vec3 b = rodTip(r);
                mote(a.lerp(b, rnd.nextDouble() * 0.6), b.subtract(a).normalize().scale(0.16),
                    10 + rnd.nextInt(5), 0.04f * scale, WHITE, PINK, 0f, 0.97f);
            }
        }

        // ── the view slips (once) ────────────────────────────────────────────
        if (age > bendEnd && !slipped) {
            slipped = true;
            sound(face, SoundEvents.ELDER_GUARDIAN_CURSE, 0.42f, 1.25f);
            sound(face, SoundEvents.AMETHYST_BLOCK_CHIME, 0.34f, 0.78f);
            traumaNear(0.05f, 14.0);
        }

        // ── axis tears: the copy slides across the sight ─────────────────────
        if (age > bendEnd && age <= slipEnd) {
            float b = bend(age);
            Vec3 off = acrossSight(0).scale(footprint() * COPY_SLIDE * b);
            // motes spread from the body toward the sliding copy
            for (int i = 0; i < 2; i++) {
                Vec3 at = onTargetBody();
                mote(at.add(off.scale(rnd.nextDouble())), off.normalize().scale(0.035).add(jitter(0.012)),
                    14 + rnd.nextInt(8), 0.042f * scale, VIOLET, DEEP, 0f, 0.96f);
            }
            if (age % 5 == 0) {
                sound(face, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.18f, 0.55f);
            }
        }

        // ── the threads pull back toward the hand ────────────────────────────
        if (age == slipEnd + 1) {
            sound(hand, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.3f, 0.86f);
        }
        if (age > slipEnd) {
            float keep = reach(age);
            // Below 5% reach the strands are nearly gone, so no more pull-back motes are spawned.
            if (keep > 0.05f && age % 2 == 0 && !rods.isEmpty()) {
                Rod r = rods.get(rnd.nextInt(rods.size()));
                Vec3 a = rodRoot(r);
                Vec3 b = rodTip(r);
                // The start point moves from root toward tip as reach falls, and the velocity
                // points back at the hand.
                mote(a.lerp(b, 1 - keep), a.subtract(b).normalize().scale(0.1),
                    9 + rnd.nextInt(4), 0.035f * scale, PINK, VIOLET, 0f, 0.96f);
            }
        }

        // Decays the kink flash every tick: after ten ticks it is about 0.84^10 ≈ 0.18.
        kinkFlash *= 0.84f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawCharge(buffer, cam, camLeft, camUp, t);
        drawRods(buffer, cam, camLeft, camUp, t);
        drawSight(buffer, cam, t);
        drawCopy(buffer, cam, camLeft, camUp, t);
    }

    private void drawCharge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The held charge fades out after the slip; a spark and star stay on the hand.
        float lit = 1f - clamp01((t - slipEnd) / Math.max(1, endAt - slipEnd));
        // Brightness ramps over the focus phase, from 0.30 up to 0.75, then scales by lit, which
        // drops to 0 across the peel-down.
        float a = (0.30f + 0.45f * Math.min(1f, t / Math.max(1, focusEnd))) * lit * fade;
        if (a > 0.02f) {
            float w = (float) (gaugeOf(casterShell()) * 0.12) * scale;
            // Draws the charge flow in one direction and tries the opposite one only when the
            // first call draws nothing.
            if (!edgeFlow(buffer, cam, camLeft, camUp, 1, CHARGE_WINDOW_MS, w, VIOLET, WHITE, a)) {
                edgeFlow(buffer, cam, camLeft, camUp, -1, CHARGE_WINDOW_MS, w, VIOLET, WHITE, a);
            }
            FxGeometry.spark(buffer, cam, camLeft, camUp, hand.x, hand.y, hand.z,
                (0.09f + 0.05f * kinkFlash) * scale, WHITE, MAGENTA, 0.65f * lit * fade);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, hand.x, hand.y, hand.z,
                0.16f * scale, 0.04f * scale, 4, WHITE, PINK, 0.2f * lit * fade, t * 0.18f);
        }
    }

    private void drawRods(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float keep = reach(t);
        // Once reach is nearly 0 every thread would be invisible, so the whole pass is skipped.
        if (keep <= 0.03f) return;

        for (Rod r : rods) {
            // A new thread fades in over two ticks from its birth.
            float born = clamp01((t - r.born) / 2f);
            if (born <= 0.02f) continue;
            Vec3 root = rodRoot(r);
            Vec3 tip = rodTip(r);
            Vec3 hinge = rodHinge(r, t);
            float f = fold(r, t);
            float a = born * keep * fade * (0.42f + 0.28f * f);
            // the root end slides toward the hinge as reach falls
            Vec3 from = root.lerp(hinge, 1 - keep);
            // a violet thread with a pale core
            FxGeometry.segment(buffer, cam, camLeft, camUp, from, hinge, r.width, VIOLET, a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, hinge, tip, r.width, VIOLET, a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, from, hinge, r.width * 0.35f, WHITE, a * 0.9f);
            FxGeometry.segment(buffer, cam, camLeft, camUp, hinge, tip, r.width * 0.35f, WHITE, a * 0.9f);
            if (f > 0.05f) {
                FxGeometry.spark(buffer, cam, camLeft, camUp, hinge.x, hinge.y, hinge.z,
                    r.width * (1.6f + 1.4f * f), PINK, MAGENTA, a * 0.85f);
            }
        }
    }

    /**
     * The victim's sight axis through the face, bent by the slip. Three rings
     * sit along the bent axis, with a disc on the straight and the bent axis each.
     */
    private void drawSight(VertexConsumer buffer, Vec3 cam, float t) {
        float b = bend(t);
        if (b <= 0.02f) return;
        // The sight rings dim to 30% rather than vanishing, because bend holds them up until
        // endAt.
        float out = 1f - clamp01((t - slipEnd) / Math.max(1, endAt - slipEnd)) * 0.7f;
        Vec3 axis = bentSight(t);
        double r0 = footprint() * 0.42;
        for (int i = 0; i < HOOPS; i++) {
            double along = footprint() * (0.35 + i * 0.45);
            Vec3 at = face.add(axis.scale(along));
            float rr = (float) (r0 * (1.0 + i * 0.3));
            float a = (0.40f - i * 0.09f) * b * out * fade;
            if (a <= 0.02f) continue;
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis, rr, 0.055f * scale,
                FxGeometry.lerpColor(MAGENTA, VIOLET, i / (float) HOOPS), a, HOOP_SEGS);
        }
        // one disc on the original sight, one on the bent sight
        FxGeometry.disc(buffer, cam, face.add(sight().scale(footprint() * 0.22)), sight(),
            (float) (r0 * 0.55), 12, WHITE, DEEP, 0.16f * out * fade, 0f);
        FxGeometry.disc(buffer, cam, face.add(axis.scale(footprint() * 0.22)), axis,
            (float) (r0 * 0.55), 12, PINK, DEEP, 0.28f * b * out * fade, 0f);
    }

    /**
     * The slipped copy of the target: a translucent column of stacked discs from
     * the body's floor to its top, offset across the sight axis.
     */
    private void drawCopy(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float b = bend(t);
        if (b <= 0.03f) return;
        float out = 1f - clamp01((t - slipEnd) / Math.max(1, endAt - slipEnd));
        float a = 0.34f * b * out * fade;
        if (a <= 0.02f) return;

        AABB body = victimShell();
        Vec3 off = acrossSight(0).scale(footprint() * COPY_SLIDE * b);
        double span = body.getYsize();
        double floor = body.minY;
        // The radius is capped at 46% of the height, so a flat body doesn't get discs wider than
        // it is tall.
        float r = (float) Math.min(footprint() * 0.5, span * 0.46);
        Vec3 prev = null;
        for (int s = 0; s < COPY_SLICES; s++) {
            // COPY_SLICES must stay above 1, or this divides by zero; with 6 slices k steps by 0.2
            // from the floor to the top.
            double k = s / (double) (COPY_SLICES - 1);
            // The radius runs from 55% at the ends to 100% mid-height, following the sine of k.
            float sr = (float) (r * (0.55 + 0.45 * Math.sin(Math.PI * k))); // bulge at the torso
            Vec3 at = new Vec3(body.getCenter().x + off.x, floor + span * k, body.getCenter().z + off.z);
            FxGeometry.disc(buffer, cam, at, UP, sr, 12, VIOLET,
                FxGeometry.lerpColor(VIOLET, DEEP, (float) k), a, a * 0.6f);
            if (prev != null) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, 0.07f * scale, PINK, a * 1.1f);
            }
            prev = at;
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // a dark haze along the bent sight in front of the face
        float b = bend(t);
        if (b <= 0.03f) return;
        // The haze keeps half its strength at the end of the peel-down and is then cut by fade.
        float out = 1f - clamp01((t - slipEnd) / Math.max(1, endAt - slipEnd)) * 0.5f;
        float a = 0.26f * b * out * fade;
        if (a <= 0.02f) return;
        Vec3 axis = bentSight(t);
        float r = (float) (footprint() * 0.62);
        FxGeometry.disc(fog, cam, face.add(axis.scale(footprint() * 0.30)), axis, r, 14, HAZE, HAZE, a, a * 0.35f);
        FxGeometry.disc(fog, cam, face.add(axis.scale(footprint() * 0.62)), axis, r * 1.25f, 14, HAZE, DEEP, a * 0.6f, 0f);
    }
}
