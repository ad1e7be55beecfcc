package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Storm throw: a mark is planted on the target, a palm travels from the
 * caster's hip to it, and on contact the target is pressed and then knocked
 * down with a blast out of its far side.
 */
final class StormThrowFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int GLARE = 0xFFF2F8FF;
    private static final int GOLD = 0xFFFFD264;
    private static final int GOLD_DEEP = 0xFFB07A10;
    private static final int SHOCK = 0xFFCFE4F5;
    /** Heel-scuff colours on the ground. */
    private static final int SCUFF = 0xFF3A3128;
    private static final int SCUFF_DEEP = 0xFF16120E;

    private static final int NOMINAL = 46;

    private static final int MARK_N = 4;
    private static final int PALM_N = 16;
    private static final int CONTACT_N = 24;
    /** Contact never comes before this fraction of the duration. */
    private static final float CONTACT_FLOOR_P = 0.48f;
    private static final int FAR_LAG = 4;    // ticks from contact to the far-side blast
    private static final int IN_END_N = 34;
    private static final int LAST_BEAT_N = 40;

    private static final int PALM_SIDES = 14;
    private static final int FINGERS = 4;
    private static final int MARK_SIDES = 16;
    private static final int MARK_TICKS = 4;
    private static final int PRESS_TICKS = 5;
    private static final int PRESS_SHARDS = 4;
    private static final int FAR_TICKS = 12; // lifetime of the far-side rings
    private static final int SCUFFS = 2;     // heel scuffs under the target

    private final Entity user;

    /** Beat-derived phase ticks. */
    private final int markAt;

    private final int palmAt;
    private final int contactAt;
    private final int farAt;
    private final int inEnd;
    private final int lastBeat;

    /** Mark position relative to the target centre; null until the mark is placed. */
    private Vec3 markOffset;
    private boolean placed;
    private boolean struck;
    private boolean vented;

    private float pressFlash;

    StormThrowFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;

        // each phase is clamped so the phases stay ordered and fit inside the duration
        contactAt = Math.min(duration - 10, Math.max(Math.round(duration * CONTACT_FLOOR_P), beat(CONTACT_N)));
        // The palm is drawn at least 4 ticks before contact so the carry always spans some ticks.
        // For short durations the upper bound wins over the floor of 3, so palmAt can fall to 1 or
        // lower.
        palmAt = Math.min(contactAt - 4, Math.max(3, beat(PALM_N)));
        // The mark lands at least 2 ticks before the draw. With very short durations this bound
        // can go to zero or below, and then the age == markAt check may never match.
        markAt = Math.min(palmAt - 2, Math.max(1, beat(MARK_N)));
        // The far-side blast follows contact by FAR_LAG ticks but stays 6 ticks clear of the end,
        // so with a short duration it can fall on the contact tick itself.
        farAt = Math.min(duration - 6, contactAt + FAR_LAG);
        // The low ticks run at least 3 ticks past the blast and end at least 3 ticks before the
        // duration runs out.
        inEnd = Math.min(duration - 3, Math.max(farAt + 3, beat(IN_END_N)));
        // The last bell is kept inside the duration so the age == lastBeat check can still fire.
        lastBeat = Math.min(duration - 1, Math.max(inEnd + 2, beat(LAST_BEAT_N)));
    }

    private int beat(int n) {
        // Scales a beat index from the 46-tick nominal timeline to the actual duration. Example:
        // beat 24 at duration 92 is round(24 * 92 / 46) = 48. The float division keeps the
        // rounding instead of truncating, and the result is never below 1.
        return Math.max(1, Math.round(n * duration / (float) NOMINAL));
    }

    private static float clamp01(float t) {
        return t < 0 ? 0 : t > 1 ? 1 : t;
    }

    // ---------------------------------------------------------------------
    // Geometry from the caster and the target
    // ---------------------------------------------------------------------

    private AABB userBox() {
        // If the caster is gone, a box around the source point stands in for it, so hip() and the
        // spans still have something to measure.
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
    }

    private double userSpan() {
        // The floor keeps the palm from shrinking to nothing on tiny or degenerate boxes.
        return Math.max(0.9, userBox().getSize());
    }

    private double bodySpan() {
        return Math.max(0.8, targetBox.getSize());
    }

    /** Horizontal facing. */
    private Vec3 flat() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // When the aim is nearly vertical there is no horizontal facing, so +X is used to keep
        // side() and the scuffs defined.
        return f.lengthSqr() > 1e-6 ? f.normalize() : new Vec3(1, 0, 0);
    }

    /** Horizontal direction to the caster's right. */
    private Vec3 side() {
        Vec3 f = flat();
        // A quarter turn of the flat facing in the horizontal plane; it is unit length because
        // flat() is normalized.
        return new Vec3(-f.z, 0, f.x);
    }

    private Vec3 mark() {
        // Before place() runs, the mark follows the live impact point. After that it is pinned
        // relative to the target centre, so it moves with the target.
        return markOffset == null ? impactPoint : targetCenter.add(markOffset);
    }

    private float markRadius() {
        return (float) (bodySpan() * 0.13);
    }

    /** Pins the mark just in front of the impact point, relative to the target. */
    private void place() {
        // Stored relative to targetCenter so the mark rides along with the target as it moves.
        markOffset = impactPoint.subtract(dir.scale(bodySpan() * 0.04)).subtract(targetCenter);
        placed = true;
    }

    @Override
    protected void onMissed() {
        // On a miss the mark is re-pinned to the current impact point, but only while the palm has
        // not struck yet. A mark that was never placed stays unplaced.
        if (!struck && placed) place();
    }

    /**
     * The palm's resting point beside the caster's right hip, snapped to the
     * rendered orb anchor and pushed a little further out to the side.
     */
    private Vec3 hip() {
        AABB b = userBox();
        double half = Math.max(0.30, Math.max(b.getXsize(), b.getZsize()) * 0.5);
        Vec3 anchor = new Vec3(b.getCenter().x, b.minY + b.getYsize() * 0.52, b.getCenter().z)
                .add(side().scale(half * 0.95)).subtract(flat().scale(half * 0.35));
        // Offset after orbAnchor, so the palm sits outside the snapped anchor rather than on top
        // of it.
        return orbAnchor(anchor).add(side().scale(userSpan() * 0.16));
    }

    /** 0 until palmAt, then eases in to 1 at contactAt. */
    private float travel(float tick) {
        if (tick <= palmAt) return 0f;
        // The divisor is at least 1, so contactAt <= palmAt cannot divide by zero.
        float t = clamp01((tick - palmAt) / Math.max(1, contactAt - palmAt));
        // Squaring gives an ease-in, so the palm accelerates into the mark. Halfway through the
        // carry it has covered 25% of the distance.
        return t * t;
    }

    private Vec3 palm(float tick) {
        return hip().lerp(mark(), travel(tick));
    }

    private float palmRadius() {
        return (float) (userSpan() * 0.17);
    }

    /** Point on the far side of the target along the aim. */
    private Vec3 exit() {
        return targetCenter.add(dir.scale(Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.6));
    }

    @Override
    protected void onTick() {
        // Decays about 18% per tick. After 5 ticks it is near 0.37, and after 17 ticks it drops
        // below the 0.03 draw threshold.
        pressFlash *= 0.82f;

        // ── I: the mark is placed on the target ────────────────────────────
        if (age == markAt && !placed) {
            place();
            gatherSelf(0.60f);
            sound(mark(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.55f, 1.9f);
            sound(mark(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.38f, 1.9f);
            for (int i = 0; i < 10; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(mark().add(out.scale(markRadius() * 3.0)),
                        out.scale(-0.05), 10 + rnd.nextInt(5), 0.035f, GOLD, GOLD_DEEP, 0f, 0.94f);
            }
        }
        if (age < palmAt) {
            // charge up at the hip until the palm is drawn
            gatherSelf(0.35f + 0.50f * ((float) age / Math.max(1, palmAt)));
            // The charge-up ticks only play once the mark exists.
            if (age % 4 == 0 && placed) sound(mark(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.13f, 1.95f);
            if (age % 3 == 0) {
                Vec3 p = hip();
                mote(p.add(jitter(palmRadius() * 0.7)), jitter(0.012).add(0, 0.015, 0),
                        9 + rnd.nextInt(4), 0.035f, GLARE, WHITE, 0f, 0.95f);
            }
        }

        // the draw
        if (age == palmAt) {
            thrustSelf(0f);
            sound(hip(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.72f, 1.3f);
            sound(hip(), SoundEvents.WIND_CHARGE_THROW, 0.6f, 1.05f);
        }

        // the carry: the palm travels from the hip to the mark, trailing motes
        if (age > palmAt && age < contactAt) {
            braceSelf(0.7f);

            Vec3 p = palm(age);
            mote(p.subtract(dir.scale(palmRadius() * 0.6)).add(jitter(palmRadius() * 0.5)), dir.scale(-0.08)
                            .add(jitter(0.02)), 7 + rnd.nextInt(4), 0.04f, WHITE, GLARE, 0f, 0.95f);
            if (age % 2 == 0) sound(p, SoundEvents.NOTE_BLOCK_BIT.value(), 0.12f, 1.6f);
        }

        // ── contact ────────────────────────────────────────────────────────
        if (age == contactAt && !struck) {
            struck = true;
            pressFlash = 1f;
            sound(mark(), SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.95f);
            sound(mark(), SoundEvents.MACE_SMASH_AIR, 0.9f, 0.8f);
            sound(mark(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.7f, 0.5f);
            traumaNear(0.18f, 22);
            for (int i = 0; i < 12; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(mark().add(out.scale(markRadius() * 2.2)),
                        out.scale(-0.10).add(dir.scale(0.05)), 8 + rnd.nextInt(5), 0.045f,
                        WHITE, GOLD, 0f, 0.94f);
            }
        }
        // the target is held between contact and the far-side blast
        if (age >= contactAt && age < farAt) pressTarget(0.8f);

        // ── the blast out of the far side: knockdown ───────────────────────
        if (age == farAt && !vented) {
            vented = true;
            strikeTarget(1.4f, AbstractMoveFx.React.KNOCKDOWN);
            faceplantTarget(3.0f);
            traumaNear(0.75f, 34);
            sound(exit(), SoundEvents.WIND_CHARGE_BURST.value(), 0.95f, 0.7f);
            sound(exit(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.9f, 0.65f);
            sound(exit(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.85f, 0.5f);
            sound(exit(), SoundEvents.PLAYER_BIG_FALL, 0.75f, 0.55f);

            for (int i = 0; i < 28; i++) {
                Vec3 out = dir.add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.75)).normalize();
                mote(exit(), out.scale(0.22 + rnd.nextDouble() * 0.34).add(0, 0.05, 0),
                        13 + rnd.nextInt(10), 0.055f, rnd.nextInt(3) == 0 ? WHITE : SHOCK, GLARE, 0.012f, 0.95f);
            }
        }

        // low ticks after the blast
        if (vented && age <= inEnd && age % 3 == 0) {
            sound(exit(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.12f, 0.75f);
        }

        // ── the last bell ──────────────────────────────────────────────────
        if (age == lastBeat) {
            sound(mark(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.28f, 1.7f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 c, Vector3f camLeft, Vector3f camUp, float tick) {
        theMark(buf, c, tick);
        thePalm(buf, c, tick);
        theGoingIn(buf, c, tick);
        theFarSide(buf, c, tick);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 c, Vector3f camLeft, Vector3f camUp, float tick) {
        scuffs(fog, c, tick);
    }

    /** I: the mark — a ring with inward shards, fading out after inEnd. */
    private void theMark(VertexConsumer buf, Vec3 c, float tick) {
        // No mark is drawn before placement, and none at all if placement never happened.
        if (!placed) return;
        // Grows in over MARK_TICKS ticks from markAt. Ticks before markAt clamp to zero and are
        // skipped.
        float grow = clamp01((tick - markAt) / (float) MARK_TICKS);
        if (grow <= 0.02f) return;
        // Full strength through inEnd, then a linear fade that reaches zero at the duration's end.
        float graced = tick <= inEnd ? 1f : Math.max(0f, 1f - (tick - inEnd) / Math.max(1, duration - inEnd));
        float al = 0.9f * graced * fade;
        if (al <= 0.02f) return;
        Vec3 m = mark();
        float r = markRadius();

        aimRing(buf, c, m, r, r * 0.16f, GOLD, GOLD_DEEP, al);

        for (int i = 0; i < 4; i++) {
            double ang = Math.PI / 2 * i + 0.4;
            Vec3 out = aroundAim(ang);
            FxGeometry.shard(buf, c, m.add(out.scale(r * 1.75)), m.add(out.scale(r * 1.05)),
                    r * 0.16f, GOLD_DEEP, GOLD, al);
        }
        FxGeometry.shard(buf, c, m, m.subtract(dir.scale(r * 0.55)), r * 0.24f, GOLD, WHITE, al);
        FxGeometry.shard(buf, c, m, m.add(dir.scale(r * 0.35)), r * 0.24f, GOLD, WHITE, al * 0.7f);
        // a wider guide ring that closes in on the mark until contact
        if (tick < contactAt) {
            // The guide ring shrinks from 4.2r to 1.1r between markAt and contact. Its alpha falls
            // to 40% over the same span.
            float close = clamp01((tick - markAt) / Math.max(1, contactAt - markAt));
            aimRing(buf, c, m, r * (4.2f - 3.1f * close), r * 0.07f,
                    GOLD_DEEP, GOLD, (0.45f * (1f - close * 0.6f)) * fade);
        }
    }

    /** II: the palm — a flat disc with four fingers, carried from the hip to the mark. */
    private void thePalm(VertexConsumer buf, Vec3 c, float tick) {
        // The palm lingers at full strength until contact, then fades out over 5 ticks.
        float life = tick <= contactAt
                ? 1f
                : Math.max(0f, 1f - (tick - contactAt) / 5f);
        if (life <= 0.02f) return;
        Vec3 p = palm(tick);
        float r = palmRadius();
        float al = 0.85f * life * fade;
        Vec3 nf = dir;
        double depth = r * 0.22;
        FxGeometry.cylinder(buf, c, p.subtract(nf.scale(depth)), p.add(nf.scale(depth)),
                r, r, PALM_SIDES, GLARE, WHITE, al * 0.7f, al * 0.7f);
        FxGeometry.disc(buf, c, p.add(nf.scale(depth)), nf, r, PALM_SIDES, WHITE, GLARE,
                al, al * 0.35f);
        FxGeometry.disc(buf, c, p.subtract(nf.scale(depth)), nf.scale(-1), r, PALM_SIDES,
                GLARE, WHITE, al * 0.6f, al * 0.2f);

        // the fingers
        for (int i = 0; i < FINGERS; i++) {
            // The four fingers fan across angles -0.9 to 0.9 radians around the aim, 0.6 apart.
            double ang = -0.9 + i * 0.6;
            Vec3 out = aroundAim(ang);
            Vec3 root = p.add(out.scale(r * 0.75));
            FxGeometry.shard(buf, c, root, root.add(out.scale(r * 0.35)).add(nf.scale(r * 0.45)),
                    r * 0.16f, GLARE, WHITE, al);
        }

        // a cone from the palm to the mark, brightening as the palm closes in
        if (tick > palmAt && tick < contactAt) {
            float close = travel(tick);
            FxGeometry.cylinder(buf, c, p.add(nf.scale(r * 0.25)), mark(), r * 0.85f, 0.03f, PALM_SIDES,
                    GLARE, WHITE, 0.3f * (0.35f + 0.65f * close) * fade, 0.55f * close * fade);
        }
    }

    /** III: the impact on the mark, shrinking away over five ticks after contact. */
    private void theGoingIn(VertexConsumer buf, Vec3 c, float tick) {
        if (!struck) return;
        // The impact shapes shrink away over 5 ticks after contact.
        float k = clamp01((tick - contactAt) / 5f);
        if (k >= 1f) return;
        float eas = 1f - k;
        Vec3 m = mark();

        FxGeometry.disc(buf, c, m.subtract(dir.scale(0.03)), dir,
                (float) (bodySpan() * 0.30 * eas), 16,
                WHITE, GLARE, 0.9f * eas * fade, 0.1f * eas * fade);
        // the shaft driven into the mark
        FxGeometry.cylinder(buf, c, m.subtract(dir.scale(bodySpan() * 0.38)), m,
                (float) (bodySpan() * 0.34 * eas), 0.01f, PALM_SIDES, WHITE, GLARE,
                0.9f * eas * fade, 0f);
        // shards converging on the mark
        for (int i = 0; i < FINGERS; i++) {
            Vec3 out = aroundAim(Math.PI / 2 * i + 0.35);
            FxGeometry.shard(buf, c, m.add(out.scale(markRadius() * 2.2)), m,
                    (float) (bodySpan() * 0.05), GLARE, WHITE, 0.85f * eas * fade);
        }
        // a thin flash along the aim while the press flash lasts
        if (pressFlash > 0.03f) {
            double shaft = bodySpan() * 0.5;
            FxGeometry.cylinder(buf, c, m.subtract(dir.scale(shaft)), m,
                    (float) (bodySpan() * 0.10 * pressFlash),
                    (float) (bodySpan() * 0.02), 10, GLARE, WHITE,
                    0.5f * pressFlash * fade, 0f);
        }
    }

    /** IV: the rings and cone leaving the far side of the body. */
    private void theFarSide(VertexConsumer buf, Vec3 c, float tick) {
        if (!vented) return;
        // The far-side shapes expand outward along the aim over FAR_TICKS ticks, then stop
        // drawing.
        float k = clamp01((tick - farAt) / (float) FAR_TICKS);
        if (k >= 1f) return;
        float eas = 1f - k;
        Vec3 out = exit();
        Vec3 far = out.add(dir.scale(bodySpan() * 1.6 * k));

        aimRing(buf, c, far, (float) (bodySpan() * (0.35 + 1.5 * k)), (float) (bodySpan() * 0.09 * eas),
                SHOCK, WHITE, 0.8f * eas * fade);
        aimRing(buf, c, far.subtract(dir.scale(bodySpan() * 0.25)),
                (float) (bodySpan() * (0.22 + 0.9 * k)), (float) (bodySpan() * 0.05 * eas),
                WHITE, SHOCK, 0.55f * eas * fade);
        FxGeometry.cylinder(buf, c, out, far, (float) (bodySpan() * 0.14),
                (float) (bodySpan() * (0.35 + 1.4 * k)), PALM_SIDES, WHITE, SHOCK, 0.4f * eas * fade, 0f);
    }

    /** V: two dark heel scuffs on the ground under the target, either side, dragged back along the facing. */
    private void scuffs(VertexConsumer fog, Vec3 c, float tick) {
        if (!vented) return;
        // The scuffs fade on the same clock as the far-side rings.
        float k = clamp01((tick - farAt) / (float) FAR_TICKS);
        float al = 0.60f * (1f - k) * fade;
        if (al <= 0.02f) return;
        Vec3 g = ground();
        for (int i = 0; i < SCUFFS; i++) {
            // One scuff goes on each side of the target.
            int s = i == 0 ? 1 : -1;
            Vec3 heel = g.add(side().scale(bodySpan() * 0.22 * s)).add(0, 0.02, 0);
            FxGeometry.shard(fog, c, heel.subtract(flat().scale(bodySpan() * 0.30)),
                    heel, (float) (bodySpan() * 0.07), SCUFF, SCUFF_DEEP, al);
        }
    }

    // ---------------------------------------------------------------------
    // Primitive: a ring in the plane around the aim at a point. Segments
    // lying entirely below the ground are skipped.
    // ---------------------------------------------------------------------

    private void aimRing(VertexConsumer buf, Vec3 c, Vec3 center, float radius, float tube,
                         int colorA, int colorB, float alpha) {
        if (alpha <= 0.02f || radius <= 0.01f) return;
        final int seg = MARK_SIDES;
        // Segments with both ends under this height are skipped, so rings near the feet do not
        // draw through the floor.
        double floor = ground().y + 0.05;
        Vec3 prev = center.add(aroundAim(0).scale(radius));
        for (int i = 1; i <= seg; i++) {
            Vec3 next = center.add(aroundAim(Math.PI * 2.0 * i / seg).scale(radius));
            // A segment is kept if either end is above the floor, so partly buried rings stay
            // closed at the ground line.
            if (prev.y > floor || next.y > floor) {
                FxGeometry.cylinder(buf, c, prev, next, tube, tube, 4, colorA, colorB,
                        alpha, alpha * 0.8f);
            }
            prev = next;
        }
    }
}
