/*
 * Plays a staged hit effect. The onTick method compares the tick counter age against three
 * thresholds derived from the duration (debtEnd, blowTick, settleTick) and runs the opening,
 * loading, carry, blow and settle phases in turn, each spawning particles and sounds. State set
 * during ticks (debt, returned, blowAt, blowOff, the brand strokes, stainAt and the cached body
 * box and reach) is read by renderCore and renderDark each frame to draw seams, the carry trail,
 * the return flash, the brand, the shell, the burst and the ground stain. Points tied to the
 * victim are kept as offsets from targetCenter so the drawn pieces follow it. Only returnAct fills
 * the brand, blowOff and stainAt, and onMissed empties them again.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Payback: the caster banks a debt over the wind-up (seams on the body, motes drawn in), carries it on the
 * leading hand, and returns it on the blow as a brand of strokes laid around the struck spot, with a ground
 * stain under grounded victims.
 */
final class PaybackFx extends AbstractMoveFx {
    private static final int VOID_BLACK = 0xFF07060C, MURK = 0xFF150E1E, VIOLET = 0xFF7C38E6;
    private static final int VIOLET_PALE = 0xFFC9A6FF, LINE_WHITE = 0xFFF6EEFF, STAIN = 0xFF1B1226;
    private static final int NOMINAL = 44;                 // nominal tick budget the timings below are phrased in
    /**
     * Scaled through beat(): at a 44-tick duration they stay 12, 24 and 32; at 22 ticks they
     * become 6, 12 and 16.
     */
    private static final int DEBT_NOMINAL = 12, BLOW_NOMINAL = 24, SETTLE_NOMINAL = 32;
    /**
     * Bounds on blowTick as fractions of the duration, so the blow never lands before 46% or after
     * 62% of the effect.
     */
    private static final float CONTACT_MIN = 0.46f, CONTACT_MAX = 0.62f;
    private static final float PUNCH_CONTACT = 0.46f;      // contact fraction handed to the punch gesture
    private static final int LEAD = 1;                    // tick the punch gesture starts on
    /**
     * Seam offsets fill their slots round-robin by age % SEAMS; SEAM_SEGS is the segment count
     * handed to each tendril.
     */
    private static final int SEAMS = 6, SEAM_SEGS = 5;
    // Soul intake: the draw-in reach in body-lengths, and how fast the motes ride back in.
    private static final double INTAKE_REACH = 1.15, INTAKE_SPEED = 0.11;
    /**
     * Strokes are spaced a quarter-pi apart, so eight of them close a full turn around the struck
     * spot.
     */
    private static final int BRAND_STROKES = 8;
    private static final float BRAND_HOT = 7f;            // the strokes' hot window after the blow lands
    // The return flash off the struck spot.
    private static final float RETURN_TICKS = 14f;
    private static final int RETURN_SIDES = 16;
    // Fixed lift off the surface for floor effects.
    private static final double FLOOR_LIFT = 0.05;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * Passed as the lower and upper bounds of every sphereBand call.
     */
    private static final float HALF_PI = (float) (Math.PI / 2.0);

    private final Entity user;                 // live caster — its pose drives the body and reach boxes
    private final int debtEnd;                 // the ledger is full
    private final int blowTick;                // the blow lands
    private final int settleTick;              // the brand's spark window ends
    private final float brandLife;             // ticks a brand stroke lives after the blow

    /**
     * One brand stroke, with endpoints held relative to targetCenter; order delays its lighting by
     * 0.6 ticks per index.
     */
    private static final class Stroke {
        Vec3 aOff;
        Vec3 bOff;
        float width;
        int order;
    }

    private final Vec3[] seamOff = new Vec3[SEAMS];    // each seam's offset from origin()
    private final List<Stroke> brand = new ArrayList<>();
    private float debt;                        // 0..1 the seams' fill
    private float returned;                    // 0..1 return flash brightness, decays each tick
    private boolean opened;                    // the opening beat has played
    private boolean carrying;                  // the carry has started (plays once)
    private boolean paid;                      // the blow landed (plays once)
    /**
     * Stays -1 until the blow, and the draw methods test blowAt < 0 to skip everything tied to it.
     */
    private int blowAt = -1;
    /**
     * Defaults to +X and is replaced by the swing direction when the blow lands.
     */
    private Vec3 blowAxis = new Vec3(1, 0, 0);
    private Vec3 blowOff;                      // struck spot relative to targetCenter
    /**
     * Fixed once at the blow from brandReach(); it scales the strokes, the return flash and the
     * burst.
     */
    private double brandHalf;
    private Vec3 stainAt;                      // grounded victims only: the stain's world position
    /**
     * reachNow and bodyNow are refreshed at the start of each tick; reach() and body() measure
     * afresh while they are still 0 and null.
     */
    private double reachNow;
    private AABB bodyNow;

    PaybackFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        // Clamped into the contact window. At 44 ticks the bounds are 20 and 27 and beat(24) gives
        // 24; at 20 ticks the bounds are 9 and 12 and beat(24) rounds 10.9 to 11.
        blowTick = Math.max(Math.round(duration * CONTACT_MIN),
                Math.min(Math.round(duration * CONTACT_MAX), beat(BLOW_NOMINAL)));
        // At least 2 and at most three ticks before the blow, which leaves room for the carry. At
        // 44 ticks it is 12; at 20 ticks beat(12) gives 5, under blowTick - 3 = 8.
        debtEnd = Math.max(2, Math.min(blowTick - 3, beat(DEBT_NOMINAL)));
        // At 44 ticks: max(29, 32) = 32, then min(42, 32) = 32.
        settleTick = Math.min(duration - 2, Math.max(blowTick + 5, beat(SETTLE_NOMINAL)));
        // The brand lives for the rest of the duration but never less than 10 ticks; at 44 ticks
        // that is 20.
        brandLife = Math.max(10f, duration - blowTick);
    }

    /** Scales a tick count phrased against NOMINAL to this effect's duration. */
    private int beat(int nominal) {
        // The integer product is divided as a float before rounding, e.g. nominal 12 at duration
        // 30 gives 8.18, rounded to 8. The floor of 1 keeps every beat at least one tick.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0f ? 0f : k > 1f ? 1f : k;
    }

    private int targetId() {
        Entity t = targetEntity();
        // -1 when there is no target entity; this value is what punch receives.
        return t == null ? -1 : t.getId();
    }

    /** Unit vector perpendicular to {@code axis}, rotated by {@code angle} around it. */
    private static Vec3 perp(Vec3 axis, double angle) {
        // Crossing with UP gives a horizontal side vector. For a near-vertical axis that product
        // vanishes, so +X is used instead. side × axis then gives the second basis vector, and the
        // cos/sin mix turns around the axis.
        Vec3 side = axis.cross(UP);
        if (side.lengthSqr() < 1e-6) {
            side = new Vec3(1, 0, 0);
        }
        side = side.normalize();
        Vec3 up = side.cross(axis).normalize();
        return side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
    }

    private AABB hitbox() {
        // Uses the caster's drawn box while it lives; otherwise a one-block-wide box around source
        // reaching 1 down and 0.5 up.
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    private AABB measureBody() {
        // Prefers the posed box and falls back to the hitbox when posedUserBox returns null.
        AABB posed = posedUserBox();
        return posed != null ? posed : hitbox();
    }

    private AABB body() {
        return bodyNow != null ? bodyNow : measureBody();
    }

    private double measureReach() {
        AABB box = body();
        // Takes the longest edge of the body box; a degenerate box yields 1.0 so sizes scaled from
        // reach never collapse to zero.
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        return longest > 0.001 ? longest : 1.0;
    }

    private double reach() {
        return reachNow > 0.0 ? reachNow : measureReach();
    }

    private double victimSpan() {
        // A miss skips the posed box and uses targetBox.
        AABB posed = missed ? null : posedTargetBox();
        AABB box = posed != null ? posed : targetBox;
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    private double brandReach() {
        // The smaller of 44% of the caster's reach and half the victim's span, e.g. reach 1.8 and
        // span 0.6 give min(0.792, 0.3) = 0.3.
        return Math.min(reach() * 0.44, victimSpan() * 0.5);
    }

    private Vec3 lead() {
        AABB box = body();
        // The chest point sits forward along dir by 44% of the box's X size and 5% of its height
        // above centre, and is the reference passed to mainHand.
        Vec3 chest = box.getCenter().add(dir.scale(box.getXsize() * 0.44)).add(0, box.getYsize() * 0.05, 0);
        return mainHand(chest);
    }

    private Vec3 origin() {
        // Seam offsets are stored against this point, so the seams move with a live caster.
        return user != null && !user.isRemoved() ? user.position() : source;
    }

    private boolean victimGrounded() {
        double floor = surfaceUnder(targetCenter.x, targetCenter.z, targetBox.minY);
        // Grounded when the feet are within max(0.5, 35% of height) of the surface, e.g. 0.63 for
        // a 1.8-tall victim.
        return targetBox.minY - floor <= Math.max(0.5, targetBox.getYsize() * 0.35);
    }

    @Override
    protected void onTick() {
        // Refreshed first so every phase in this tick reads the same body box and reach.
        bodyNow = measureBody();
        reachNow = measureReach();
        if (!paid) {
            // Seam slots keep updating until the blow, then freeze; before six ticks some slots
            // are still null and drawSeams skips them.
            seamOff[age % SEAMS] = onCasterBody().subtract(origin());
        }
        if (age == 1) {
            openAct();
        }
        // Loading runs from age 2 through debtEnd, the carry strictly between debtEnd and
        // blowTick.
        if (age > 1 && age <= debtEnd) {
            debtAct();
        }
        if (age > debtEnd && age < blowTick) {
            carryAct();
        }
        // Runs once, on the first tick at or past blowTick, because returnAct sets paid.
        if (age >= blowTick && !paid) {
            returnAct();
        }
        // Settling starts on the tick after the blow.
        if (paid && age > blowAt) {
            settleAct();
        }
        // Decays every tick, the blow tick included; after 14 more ticks it is about 0.14.
        returned *= 0.87f;
    }

    private void openAct() {
        // renderCore draws nothing until this is set.
        opened = true;
        // Starts above the 0.05 cutoff, so seams and shell show from the first render.
        debt = 0.1f;
        Vec3 at = hitbox().getCenter();
        sound(at, SoundEvents.SOUL_ESCAPE.value(), 0.55f, 0.55f);
        sound(at, SoundEvents.SCULK_BLOCK_CHARGE, 0.5f, 0.7f);
        if (user != null) {
            // Sized so the 0.46 contact fraction falls on blowTick: with blowTick 24, (24 - 1) /
            // 0.46 = 50 and 1 + 0.46 × 50 = 24.
            RigGestures.punch(user.getId(), LEAD, Math.round((blowTick - LEAD) / PUNCH_CONTACT), targetId());
        }
    }

    private void debtAct() {
        // With debtEnd 12 it gains 1/12 over 11 ticks, from 0.1 to about 1.02, and is capped at 1.
        debt = Math.min(1f, debt + 1f / Math.max(2, debtEnd)); // linear fill over the loading
        Vec3 body = body().getCenter();
        double draw = reach() * INTAKE_REACH;
        // Soul intake: motes born out from the body and drawn back in toward it.
        for (int j = 0; j < 3; j++) {
            Vec3 breast = onCasterBody();
            Vec3 dir = breast.subtract(body);
            dir = dir.lengthSqr() > 1e-6 ? dir.normalize() : UP;
            // The local dir hides the inherited field inside this loop. Motes start 45% to 100% of
            // the draw distance out from the body point and move back along -dir.
            Vec3 at = breast.add(dir.scale(draw * (0.45 + rnd.nextDouble() * 0.55)));
            mote(at, dir.scale(-INTAKE_SPEED).add(jitter(0.01)), 14 + rnd.nextInt(6), 0.038f * scale, VIOLET,
                    VIOLET_PALE, 0f, 0.97f);
        }
        // A slow void puff riding them in.
        if (age % 3 == 0) {
            Vec3 breast = onCasterBody();
            Vec3 dir = breast.subtract(body);
            dir = dir.lengthSqr() > 1e-6 ? dir.normalize() : UP;
            puff(breast.add(dir.scale(draw * 0.7)), dir.scale(-0.055), 16, 0.2f, -0.006f, MURK, 0.34f);
        }
        // Floor soot drifting in toward the caster.
        if (age % 4 == 0) {
            Vec3 ground = casterGround();
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 at = ground.add(out.scale(reach() * (0.18 + rnd.nextDouble() * 0.26)));
            puff(groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0), out.scale(-0.02).add(0, 0.01, 0), 22, 0.18f,
                    0.014f, VOID_BLACK, 0.3f);
        }
    }

    /** THE CARRY (debt → blow): motes trail the leading hand along the swing. */
    private void carryAct() {
        // Pinned full for the whole carry, even when loading ended short.
        debt = 1f;
        if (!carrying) {
            carrying = true;
            sound(hitbox().getCenter(), SoundEvents.MACE_SMASH_AIR, 0.5f, 0.6f);
        }
        Vec3 press = lead();
        for (int j = 0; j < 2; j++) {
            // Spawned 3% to 13% of reach behind the leading hand along dir and drifting backwards,
            // so they trail the swing.
            mote(press.subtract(dir.scale(reach() * (0.03 + rnd.nextDouble() * 0.1)))
                            .add(jitter(reach() * 0.04)),
                    dir.scale(-0.05).add(jitter(0.016)), 8, 0.036f * scale, VIOLET, VIOLET_PALE, -0.002f, 0.95f);
        }
        if (age % 2 == 0) {
            puff(onCasterBody(), jitter(0.012).add(0, 0.014, 0), 12, 0.14f, 0.008f, MURK, 0.26f);
        }
    }

    private void returnAct() {
        // Set first so this method cannot run twice.
        paid = true;
        blowAt = age;
        returned = 1f;
        debt = 0f;
        // The swing direction is frozen here; every later brand, flash and burst pose uses it.
        blowAxis = dir;
        blowOff = missed ? null : impactPoint.subtract(targetCenter);
        // A stain only for a hit on a grounded victim.
        stainAt = !missed && victimGrounded() ? groundAt(targetCenter.x, targetCenter.z) : null;
        brandHalf = brandReach();
        brand.clear();
        // The brand: eight strokes laid around the struck spot, stored relative to targetCenter so they follow it.
        if (!missed && blowOff != null) {
            Vec3 mid = targetCenter.add(blowOff);
            // A random start angle, then 45° steps. Each stroke sits 0.72 brandHalf out and runs
            // tangentially (h is a quarter turn ahead of n), with half-length 0.2 to 0.34
            // brandHalf. With brandHalf 0.3 a stroke sits 0.216 out, is 0.06 to 0.102 long on each
            // side and 0.0225 wide.
            double s0 = rnd.nextDouble() * Math.PI * 2;
            for (int i = 0; i < BRAND_STROKES; i++) {
                double th = s0 + Math.PI / 4 * i;
                Vec3 n = perp(blowAxis, th);
                Vec3 h = perp(blowAxis, th + Math.PI / 2);
                Vec3 bar = mid.add(n.scale(brandHalf * 0.72));
                double len = brandHalf * (0.2 + rnd.nextDouble() * 0.14);
                Stroke st = new Stroke();
                st.aOff = bar.subtract(h.scale(len)).subtract(targetCenter);
                st.bOff = bar.add(h.scale(len)).subtract(targetCenter);
                st.width = (float) (brandHalf * 0.075);
                st.order = i;
                brand.add(st);
            }
        }
        strikeTarget(1.25f, React.CRUMPLE);
        traumaNear(0.45f, 30);
        Vec3 at = impactPoint;
        sound(at, SoundEvents.PLAYER_ATTACK_STRONG, 0.95f, 0.75f);
        sound(at, SoundEvents.SOUL_ESCAPE.value(), 0.8f, 0.55f);
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 0.6f);
        sound(at, SoundEvents.WARDEN_HEARTBEAT, 0.55f, 0.6f);
        // Thirty motes sprayed around the aim with a forward bias along dir and an upward kick.
        for (int i = 0; i < 30; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).add(dir.scale(0.22))
                    .normalize();
            mote(at, out.scale(0.16 + rnd.nextDouble() * 0.34).add(0, 0.12, 0), 18 + rnd.nextInt(12),
                    0.055f * scale, rnd.nextBoolean() ? VIOLET_PALE : VIOLET, LINE_WHITE, 0.028f, 0.94f);
        }
        for (int i = 0; i < 14; i++) {
            // Fourteen void puffs start 0.7 reach out in random directions and are pushed back
            // toward the struck spot.
            Vec3 out = jitter(1.0).normalize().scale(reach() * 0.7);
            puff(at.add(out), out.scale(-0.06), 18 + rnd.nextInt(8), 0.3f, -0.008f, VOID_BLACK, 0.44f);
        }
        if (stainAt != null) {
            sound(stainAt, SoundEvents.ENDERMAN_TELEPORT, 0.35f, 0.6f);
            // Eight floor puffs spread 16% to 48% of reach from the stain point and slide outward.
            for (int i = 0; i < 8; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                Vec3 flat = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                Vec3 on = stainAt.add(flat.scale(reach() * (0.16 + rnd.nextDouble() * 0.32)));
                puff(groundAt(on.x, on.z).add(0, FLOOR_LIFT, 0).add(jitter(0.08)),
                        flat.scale(0.034 + rnd.nextDouble() * 0.026).add(0, 0.02, 0), 22 + rnd.nextInt(10), 0.2f,
                        0.03f, STAIN, 0.3f, 0.0016f, 0.94f);
            }
        }
    }

    private void settleAct() {
        // Only a hit that laid strokes gets sparks. Until settleTick they drop from a random point
        // on a random stroke every other tick; after that a slower drip falls from the victim's
        // body every fourth tick.
        if (!missed && !brand.isEmpty()) {
            if (age <= settleTick) {
                // Sparks dripping off a random brand stroke.
                if (age % 2 == 0) {
                    Stroke s = brand.get(rnd.nextInt(brand.size()));
                    Vec3 on = targetCenter.add(s.aOff).lerp(targetCenter.add(s.bOff), rnd.nextDouble());
                    mote(on.add(jitter(brandHalf * 0.05)), new Vec3(0, -0.018, 0).add(jitter(0.01)), 16,
                            0.028f * scale, VIOLET, VIOLET_PALE, 0.012f, 0.95f);
                }
            } else if (age % 4 == 0) {
                mote(onTargetBody(), new Vec3(0, -0.014, 0).add(jitter(0.01)), 18, 0.024f * scale, VIOLET,
                        MURK, 0.012f, 0.96f);
            }
        }
    }

    @Override
    protected void onMissed() {
        // Clearing these makes drawReturn, drawBurst, drawBrand and drawStain return early.
        brand.clear();
        blowOff = null;
        stainAt = null;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn before the opening tick or once the fade is nearly gone.
        if (fade <= 0.03f || !opened) {
            return;
        }
        drawSeams(buffer, cam, camLeft, camUp, t);
        drawCarry(buffer, cam, camLeft, camUp);
        drawReturn(buffer, cam, camLeft, camUp, t);
        drawBrand(buffer, cam, camLeft, camUp, t);
    }

    private void drawSeams(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Seams show only while the debt loads and carries; the blow or dying hides them.
        if (debt <= 0.05f || paid || dying) {
            return;
        }
        Vec3 o = origin();
        Vec3 mid = body().getCenter();
        // Tendril length grows with debt, e.g. reach 1.8 at full debt gives 0.396.
        float h = (float) (reach() * 0.22 * debt);
        float a = debt * fade;
        for (int i = 0; i < SEAMS; i++) {
            Vec3 off = seamOff[i];
            if (off == null) {
                continue;
            }
            // Rebuilt from the current origin, so the seams ride with the caster.
            Vec3 at = o.add(off);
            Vec3 rise = at.subtract(mid);
            rise = rise.lengthSqr() > 1e-6 ? rise.normalize() : UP;
            // The per-index phase of 1.9 keeps the six tendrils out of step.
            FxGeometry.tendrilDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z, rise, h, h * 0.3f,
                    t * 0.22f + i * 1.9f, h * 0.2f, VIOLET, VIOLET_PALE, 0.55f * a, SEAM_SEGS);
        }
    }

    private void drawCarry(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (!carrying || paid || dying || debt <= 0.05f) {
            return;
        }
        float a = debt * fade;
        float w = (float) (reach() * 0.042);
        // If the call with 1 reports false, the same trail is tried with -1.
        if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 220L, w, VIOLET, LINE_WHITE, 0.85f * a)) {
            edgeFlow(buffer, cam, camLeft, camUp, -1, 220L, w, VIOLET, LINE_WHITE, 0.85f * a);
        }
    }

    private void drawReturn(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (returned <= 0.03f || blowOff == null || blowAt < 0) {
            return;
        }
        float since = t - blowAt;
        if (since >= RETURN_TICKS) {
            return;
        }
        // With brandHalf 0.3, seven ticks after the blow gives k 0.5 and an outer ring radius of
        // 0.3 × 1.25 = 0.375, while ring thickness shrinks toward its floor.
        float k = clamp01(since / RETURN_TICKS);
        float a = returned * fade;
        Vec3 at = targetCenter.add(blowOff);
        float r = (float) (brandHalf * (0.6 + 1.3 * k));
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, blowAxis, r,
                (float) (brandHalf * 0.18 * (1f - k) + 0.015), VIOLET, 0.6f * a, RETURN_SIDES);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, blowAxis, r * 0.62f,
                (float) (brandHalf * 0.07 * (1f - k) + 0.008), VIOLET_PALE, 0.6f * a, RETURN_SIDES);
        // The disc and spokes sit back from the struck spot, against blowAxis, by 45% of the ring
        // radius.
        Vec3 proud = at.subtract(blowAxis.scale(r * 0.45f));
        FxGeometry.disc(buffer, cam, proud, blowAxis, r * 0.42f, RETURN_SIDES, LINE_WHITE, VIOLET, 0.55f * a, 0f);
        for (int i = 0; i < 6; i++) {
            // Six spokes 60° apart, slowly turning with t.
            Vec3 out = perp(blowAxis, i * (Math.PI / 3) + t * 0.05);
            Vec3 tip = proud.add(out.scale(r * 1.3));
            FxGeometry.shard(buffer, cam, proud, tip, (float) (brandHalf * 0.07 * returned), blowAxis, VIOLET,
                    LINE_WHITE, 0.55f * a);
            FxGeometry.spike(buffer, cam, camLeft, camUp, proud, tip, (float) (brandHalf * 0.055 * returned),
                    VIOLET, LINE_WHITE, 0.6f * a);
        }
    }

    private void drawBrand(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (brand.isEmpty() || blowAt < 0) {
            return;
        }
        // Strokes are shifted back along blowAxis by 8% of brandHalf.
        Vec3 lift = blowAxis.scale(-brandHalf * 0.08);
        for (Stroke s : brand) {
            // Strokes light one after another.
            float since = t - blowAt - s.order * 0.6f;
            if (since < 0f || since >= brandLife) {
                continue;
            }
            float k = clamp01(since / brandLife);
            // Falls from 1 to 0 over the first seven ticks, widening strokes and brightening the
            // white line.
            float hot = clamp01(1f - since / BRAND_HOT);
            // 1 - k² holds the stroke bright longer, then drops it: at k 0.5 the alpha factor is
            // still 0.75.
            float a = (1f - k * k) * fade;
            Vec3 from = targetCenter.add(s.aOff).add(lift);
            Vec3 to = targetCenter.add(s.bOff).add(lift);
            Vec3 mid = from.lerp(to, 0.5);
            float w = s.width * (0.7f + 0.3f * hot);
            FxGeometry.shard(buffer, cam, mid, from, w, VIOLET, VIOLET_PALE, 0.55f * a);
            FxGeometry.shard(buffer, cam, mid, to, w, VIOLET, VIOLET_PALE, 0.55f * a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, from, to, w * 0.4f, LINE_WHITE,
                    (0.3f + 0.5f * hot) * a);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) {
            return;
        }
        drawShell(fog, cam, camLeft, camUp);
        drawBurst(fog, cam, t);
        drawStain(fog, cam, t);
    }

    private void drawShell(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // The shell follows the same gating as the seams.
        if (debt <= 0.05f || paid || dying) {
            return;
        }
        AABB box = body();
        Vec3 mid = box.getCenter();
        // Half the wider horizontal extent, plus 6% of reach.
        float r = (float) (Math.max(box.getXsize(), box.getZsize()) * 0.5 + reach() * 0.06);
        float a = debt * fade;
        FxGeometry.sphereBand(fog, cam, mid, UP, r, -HALF_PI, HALF_PI, 4, 12, VOID_BLACK, MURK, 0.45f * a,
                0.28f * a);
        FxGeometry.puff(fog, cam, camLeft, camUp, mid.x, mid.y, mid.z, r * 1.1f, MURK, VOID_BLACK, 0.3f * a, 12);
    }

    private void drawBurst(VertexConsumer fog, Vec3 cam, float t) {
        if (returned <= 0.03f || blowOff == null || blowAt < 0) {
            return;
        }
        float since = t - blowAt;
        if (since >= RETURN_TICKS) {
            return;
        }
        float k = clamp01(since / RETURN_TICKS);
        Vec3 at = targetCenter.add(blowOff);
        // The burst grows from 0.7 to 2.3 brandHalf over the flash window.
        float r = (float) (brandHalf * (0.7 + 1.6 * k));
        FxGeometry.sphereBand(fog, cam, at, blowAxis, r, -HALF_PI, HALF_PI, 3, 16, VOID_BLACK, MURK,
                0.55f * returned * fade, 0.25f * returned * fade);
    }

    private void drawStain(VertexConsumer fog, Vec3 cam, float t) {
        if (stainAt == null || blowAt < 0) {
            return;
        }
        float since = t - blowAt;
        if (since < 0f || since >= brandLife) {
            return;
        }
        // Linear fade over brandLife while the disc widens from 24% to 64% of reach.
        float k = since / brandLife;
        float a = (1f - k) * 0.45f * fade;
        FxGeometry.disc(fog, cam, stainAt.add(0, FLOOR_LIFT, 0), UP, (float) (reach() * (0.24 + 0.4 * k)), 16,
                VOID_BLACK, STAIN, a, 0f);
    }
}
