package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Stomp - a huge foot rises over the caster's head, drops onto the struck
 * target, drives it into the ground, then peels clear, leaving a print on the
 * target and a cracked crush mark on the ground.
 */
final class StompFx extends AbstractMoveFx {
    // Palette - stone and dust tones for the foot, dark earth for the crush
    // mark, the shadow and the print.
    private static final int PALE = 0xFFF6EFE0; // rim tracing the sole on impact
    private static final int TAN = 0xFFC3AC87; // landing dust ring and crack shards
    private static final int DUST = 0xFF6E6154; // ground shock and dust
    private static final int SOLE = 0xFF7A6A58; // the foot itself
    private static final int HORN = 0xFF4A4038; // toes and ankle
    private static final int HORN_DARK = 0xFF1E1A16; // shaded side of the foot
    private static final int PRESSED = 0xFF322A21; // pressed and crushed earth under the foot
    private static final int PRINT = 0xFF171310; // the print and the shadow
    private static final int CRACK = 0xFF0B0908; // fracture lines through the crushed ground

    /** Nominal length of the move in ticks; the beats below are scaled from it. */
    private static final int NOMINAL = 44;
    // Beat marks, in nominal ticks.
    private static final int RAISE_END = 14; // the leg winds up over the caster's head...
    private static final int DROP_END = 22; // ...and down onto the target
    private static final int DRIVE_END = 32; // crush and hold; the peel follows
    /**
     * Share of the wind-up spent climbing; the rest is the hold overhead.
     */
    private static final float CLIMB_SHARE = 0.55f;

    // Proportions, as fractions of body span.
    /** Half the sole's length. */
    private static final float SOLE_LENGTH = 0.30f;
    /** Half the sole's width. */
    private static final float SOLE_WIDTH = 0.22f;
    /** Sole thickness. */
    private static final float SOLE_THICK = 0.075f;
    /** Toe wedges fanned ahead of the sole. */
    private static final int TOES = 3;
    /** Sides of the ankle stump. */
    private static final int ANKLE_SIDES = 9;
    /** Ankle stump radius, as a fraction of body span. */
    private static final float ANKLE_GIRTH = 0.13f;
    /** Height of the raised sole above the caster's head. */
    private static final float HOVER = 0.95f;
    /** Sides of the shadow disc. */
    private static final int SHADOW_SIDES = 16;
    /**
     * Not read by any code in this class.
     */
    private static final float SHADOW_SPREAD = 1.90f;
    /**
     * How far the foot drives into the target, as a fraction of the target's height.
     */
    private static final float SINK = 0.22f;
    /** Segments of the rim's heel arc. */
    private static final int OUTLINE_SIDES = 8;
    /** Reach of the landing dust ring, as a fraction of body span. */
    private static final float FLOOR_REACH = 1.45f;
    /** How much larger the crush mark is than the sole. */
    private static final float MARK_SWELL = 1.30f;
    /** Cracks radiating from the crush mark. */
    private static final int MARK_CRACKS = 4;
    /** How far a crack reaches as fractions of body span, as it presses out. */
    private static final float CRACK_REACH = 1.1f;
    /** Crack line half-width as fractions of body span. */
    private static final float CRACK_LIP = 0.05f;
    /** Ticks over which the print fades after the drive. */
    private static final float PRINT_FADE = 26f;

    /**
     * Shared up axis, used for shadow and print discs and for burst directions that cancel to
     * zero.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Null or removed falls back to a box around source; see body().
     */
    private final Entity user; // the caster; may be null
    /**
     * Fixed at construction and never updated, even if the target moves.
     */
    private final double fieldY; // ground the move plays out over - the target's foot level
    private final int raiseEnd, dropEnd, driveEnd; // beat marks, recomputed for the chosen duration
    /**
     * Drawn once so the boulder shape stays the same on every frame.
     */
    private final long soleSeed; // seed for the sole's boulder shape

    // Set once as each beat first plays.
    private boolean lifting, holding, falling, landed, peeling;
    /** Tick the foot landed on. */
    private int landTick = -1;
    /** Where the sole makes (or would have made) contact - the crush point. */
    private Vec3 standOn;
    /**
     * Centre of the crush mark on the ground.
     */
    private Vec3 markAt;

    StompFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Ground is the target's foot level (the bottom of its box), not the caster's.
        this.fieldY = targetBox.minY;
        // Rescale the beats to this instance's duration.
        this.raiseEnd = beat(RAISE_END);
        // Keeps at least 3 ticks between raise and drop so the drop's divisor in dropAt is never
        // zero and the fall is never instant on short durations.
        this.dropEnd = Math.max(raiseEnd + 3, beat(DROP_END));
        // Clamped so the drive lasts at least 4 ticks past the drop yet, where room allows, ends 4
        // ticks before the move does, leaving time for the peel; on very short durations the lower
        // bound wins and the drive may run to the end.
        this.driveEnd = Math.max(dropEnd + 4, Math.min(duration - 4, beat(DRIVE_END)));
        this.soleSeed = rnd.nextLong();
    }

    // ------------------------------------------------------------- timing

    /**
     * Scale a NOMINAL beat to this instance.
     */
    private int beat(int nominal) {
        // Rounded and floored at 1 so no beat lands on tick 0. Example: a 22-tick move gives
        // RAISE_END 14 * 22 / 44 = 7.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // ---------------------------------------------------------------- geometry

    private AABB body() {
        // A removed or null caster falls back to a box around source that reaches 1.2 below it and
        // 0.4 above it.
        return user != null && !user.isRemoved()
            ? drawnBox(user)
            : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /** Body span - anchors every foot/toe size. */
    private double span() {
        // At least 0.9 so a tiny or collapsed caster box still yields a visible foot.
        return Math.max(0.9, body().getSize());
    }

    /**
     * Horizontal forward along the shot direction.
     */
    private Vec3 fwd() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A near-vertical shot has no horizontal heading, so +X is used instead of normalising a
        // zero vector.
        return flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    /**
     * Horizontal side axis, matching `fwd()`.
     */
    private Vec3 side() {
        Vec3 s = fwd().cross(UP);
        // The side axis comes out perpendicular to fwd and horizontal; the fallback only guards a
        // degenerate cross product.
        return s.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    /**
     * The caster's feet, just above the ground line - where the foot starts from.
     */
    private Vec3 feet() {
        AABB box = body();
        Vec3 c = box.getCenter();
        // Never below the field line, so a caster standing lower than the target still starts the
        // foot on the target's ground.
        return new Vec3(c.x, Math.max(fieldY, box.minY) + 0.03, c.z);
    }

    /**
     * Where the foot comes down: the target's centre, just above the top of its box.
     */
    private Vec3 standPoint() {
        // Just above the box top, so the sole rests on the target rather than inside it.
        return new Vec3(targetCenter.x, targetBox.maxY + 0.04, targetCenter.z);
    }

    /**
     * Half the sole's length.
     */
    private float soleRadius() {
        return (float) span() * SOLE_LENGTH;
    }

    /* -------------------------------------------------------------- phases */

    /**
     * Linear 0→1 over the climb, then held at 1.
     */
    private float raiseAt(float a) {
        if (a <= 0) return 0;
        // A climb of at least one tick keeps the ratio finite when raiseEnd is tiny. Example:
        // raiseEnd 14 gives a climb of 7.7 ticks.
        float climb = raiseEnd * CLIMB_SHARE;
        return Math.min(1f, a / Math.max(1f, climb));
    }

    /**
     * Accelerating 0→1 over the drop.
     */
    private float dropAt(float a) {
        if (a <= raiseEnd) return 0;
        if (a >= dropEnd) return 1;
        float k = (a - raiseEnd) / Math.max(1, dropEnd - raiseEnd);
        // Squaring makes the fall accelerate: halfway through the drop the foot has covered only a
        // quarter of the way.
        return k * k;
    }

    /**
     * How far the foot sinks against the target, once planted.
     */
    private float driveAt(float a) {
        // Stays 0 until the landing has actually fired, so the sole does not sink through a target
        // it has not yet reached.
        if (!landed || a <= dropEnd) return 0;
        float k = (a - dropEnd) / Math.max(1, driveEnd - dropEnd);
        return Math.min(1f, k);
    }

    /**
     * How far the foot peels clear of the target.
     */
    private float peelAt(float a) {
        if (a <= driveEnd) return 0;
        // A span of at least 4 ticks keeps the peel from snapping clear when driveEnd sits right
        // at the end of the move.
        float k = (a - driveEnd) / Math.max(4f, duration - driveEnd);
        return Math.min(1f, k);
    }

    // ----------------------------------------------------------------- anchors

    /**
     * Position of the sole: climbs from just ahead of the caster's feet to over the head,
     * drops onto `standOn`, sinks into the target, then lifts clear. Never below the ground.
     */
    private Vec3 soleAt(float a) {
        // Falls back to a live stand point until raiseAct first fixes standOn, so early frames
        // still have a target.
        Vec3 stand = standOn != null ? standOn : standPoint();
        AABB box = body();
        // Starts just ahead of the caster's feet.
        Vec3 start = feet().add(fwd().scale(span() * 0.25));
        // Winding OVER the head while raised.
        float raise = raiseAt(a);
        Vec3 over = box.getCenter().add(fwd().scale(span() * 0.30));
        Vec3 overhead = new Vec3(over.x, box.maxY + span() * HOVER, over.z);
        // A slight tremble while held overhead.
        double tremble = raise >= 1f && a < raiseEnd ? Math.sin(a * 1.9d) * span() * 0.012d : 0d;
        Vec3 up = new Vec3(
            start.x + (overhead.x - start.x) * raise,
            start.y + (overhead.y - start.y) * raise + tremble,
            start.z + (overhead.z - start.z) * raise
        );
        // Then drops onto the stand point.
        float drop = dropAt(a);
        Vec3 down = new Vec3(
            up.x + (stand.x - up.x) * drop,
            up.y + (stand.y - up.y) * drop,
            up.z + (stand.z - up.z) * drop
        );
        // Driven down into the target once planted.
        double sink = targetBox.getYsize() * SINK * driveAt(a);
        // Then lifted clear as it peels.
        double lift = span() * 0.75d * peelAt(a);
        // Floor keeps the sole 0.05 above the ground line however far the target box sinks.
        double y = Math.max(fieldY + 0.05d, down.y - sink + lift);
        return new Vec3(down.x, y, down.z);
    }

    /**
     * Height of the sole above the stand point, never negative.
     */
    private double gapAt(float a) {
        Vec3 stand = standOn != null ? standOn : standPoint();
        return Math.max(0d, soleAt(a).y - stand.y);
    }

    /**
     * Yaw of the forward axis.
     */
    private double soleYaw() {
        Vec3 f = fwd();
        return Math.atan2(f.z, f.x);
    }

    // ------------------------------------------------------------- simulate

    @Override
    protected void onTick() {
        AABB box = body();
        Vec3 centre = box.getCenter();
        if (age <= raiseEnd) raiseAct(centre);
        else if (age <= dropEnd) dropAct(centre);
        // Landing fires once, on the first tick at or past the end of the drop.
        if (age >= dropEnd && !landed) land();
        // Checked after land() so the landing tick also runs its first drive step.
        if (landed && age <= driveEnd) driveAct();
        if (age > driveEnd) printAct();
    }

    /**
     * On a miss, re-anchor the stand point and, once landed, the crush mark.
     */
    @Override
    protected void onMissed() {
        standOn = standPoint();
        // The crush mark is re-anchored only after landing; before that markAt is still null and
        // land() sets it.
        if (landed) markAt = markCentre();
    }

    /**
     * Centre of the crush mark - midway between the ground point and the caster's feet,
     * at ground level.
     */
    private Vec3 markCentre() {
        Vec3 g = ground();
        Vec3 f = feet();
        // The mark sits halfway between the ground point and the caster's feet rather than under
        // the target, and is pinned to the field height.
        return new Vec3((g.x + f.x) * 0.5, fieldY + 0.02, (g.z + f.z) * 0.5);
    }

    /* ---------------------------------------------------------- phase bodies */

    /**
     * The wind-up: the foot climbs over the caster's head while the caster gathers.
     */
    private void raiseAct(Vec3 centre) {
        if (!lifting) {
            lifting = true;
            standOn = standPoint();
            sound(feet(), SoundEvents.SAND_STEP, 0.7f, 0.50f);
            sound(centre, SoundEvents.POLAR_BEAR_STEP, 0.8f, 0.55f);
        }
        gatherSelf(0.7f);

        // First tick of the hold overhead.
        if (raiseAt(age) >= 1f && !holding) {
            holding = true;
            sound(soleAt(age), SoundEvents.WOOL_HIT, 0.45f, 0.60f);
        }
        // Grit trickling from the sole while it hangs overhead.
        if (holding && age % 3 == 0) {
            Vec3 sole = soleAt(age);
            puff(
                sole.add(jitter(soleRadius() * 0.6)),
                new Vec3(0, -0.035, 0).add(jitter(0.010)),
                22 + rnd.nextInt(8),
                0.16f,
                0.022f,
                DUST,
                0.20f
            );
            sound(sole, SoundEvents.GRAVEL_HIT, 0.22f, 0.65f + rnd.nextFloat() * 0.25f);
        }
        puff(
            feet().add(jitter(0.22)),
            new Vec3(0, 0.020, 0),
            20 + rnd.nextInt(8),
            0.22f,
            0.030f,
            DUST,
            0.20f
        );
    }

    /**
     * The drop: the foot falls onto the target, its rush rising in pitch on the way down.
     */
    private void dropAct(Vec3 centre) {
        if (!falling) {
            falling = true;
            // Hold the caster's stomp for the remaining drop ticks.
            stompSelf(Math.max(1f, dropEnd - age - 1f));
            sound(centre, SoundEvents.WIND_CHARGE_THROW, 0.60f, 0.60f);
        }
        braceSelf(0.5f);

        // A ring of dust trailing the falling sole.
        Vec3 sole = soleAt(age);
        for (int i = 0; i < 6; i++) {
            // Six points at pi/3 steps give an even ring around the sole.
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, (i * Math.PI) / 3d);
            puff(
                sole.add(out.scale(soleRadius() * 1.1)),
                out.scale(0.05).add(0, -0.030, 0),
                20 + rnd.nextInt(8),
                0.24f,
                0.035f,
                DUST,
                0.24f
            );
        }
        if (age % 4 == 0) sound(sole, SoundEvents.SAND_FALL, 0.30f, 0.55f + dropAt(age) * 0.60f);
        // A light shake just before contact.
        if (age >= dropEnd - 1) traumaNear(0.05f, 20d);
    }

    /**
     * First contact: the sole hits - the target crumples, the view shakes, and dust
     * bursts out around the foot and the crush mark.
     */
    private void land() {
        landed = true;
        landTick = age;
        standOn = standPoint();
        markAt = markCentre();
        strikeTarget(1.4f, React.CRUMPLE);
        traumaNear(0.75f, 34d);

        sound(standOn, SoundEvents.MACE_SMASH_GROUND, 1.0f, 0.70f);
        sound(standOn, SoundEvents.ANVIL_LAND, 0.9f, 0.52f);
        sound(standOn, SoundEvents.RAVAGER_ATTACK, 0.9f, 0.50f);
        sound(markAt, SoundEvents.GRAVEL_BREAK, 1.0f, 0.55f);

        // Dust bursting out around the contact point.
        for (int i = 0; i < 14; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * 2 * Math.PI).add(jitter(0.4));
            // A jittered direction that cancels to near zero is sent straight up, so normalize
            // never sees a zero vector.
            out = out.lengthSqr() < 1.0E-6 ? UP : out.normalize();
            puff(
                standOn.add(out.scale(soleRadius() * 1.1)),
                out.scale(0.06 + rnd.nextDouble() * 0.04).add(0, 0.02, 0),
                24 + rnd.nextInt(12),
                0.34f,
                0.050f,
                DUST,
                0.34f
            );
        }
        // A wide dust ring around the crush mark, sixteen evenly spaced puffs.
        for (int i = 0; i < 16; i++) {
            // Sixteen puffs at pi/8 steps close the full circle.
            double a = (i * Math.PI) / 8d;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(
                markAt.add(out.scale(span() * FLOOR_REACH * 0.80)).add(0, 0.05, 0),
                out.scale(0.050).add(0, 0.045, 0),
                28 + rnd.nextInt(14),
                0.32f,
                0.052f,
                TAN,
                0.30f
            );
        }
    }

    /**
     * The drive: the target is pressed down while grit is pushed out from the crush mark.
     */
    private void driveAct() {
        pressTarget(0.9f);
        braceSelf(0.7f);
        if (age % 2 == 0) {
            // Pitch drops by up to 0.10 as the sink deepens.
            sound(standOn, SoundEvents.STONE_HIT, 0.32f, 0.62f - driveAt(age) * 0.10f);
            traumaNear(0.10f, 22d);
        }
        // Grit pushed out from the mark as the sole sinks.
        if (age % 3 == 0) {
            Vec3 out = aroundAim(rnd.nextDouble() * 2 * Math.PI);
            puff(
                markAt.add(out.scale(span() * 0.70)).add(0, 0.04, 0),
                out.scale(0.055).add(0, 0.020, 0),
                26 + rnd.nextInt(12),
                0.30f,
                0.045f,
                DUST,
                0.26f
            );
        }
    }

    /**
     * The peel: the sole lifts clear, leaving the print behind.
     */
    private void printAct() {
        if (!peeling) {
            peeling = true;
            sound(standOn, SoundEvents.SLIME_SQUISH, 0.55f, 0.55f);
            sound(markAt, SoundEvents.SAND_PLACE, 0.60f, 0.50f);
        }
        // Grit falling from the lifting sole.
        if (age % 4 == 0) {
            puff(
                soleAt(age).add(jitter(soleRadius() * 0.7)),
                new Vec3(0, -0.03, 0).add(jitter(0.012)),
                24,
                0.18f,
                0.028f,
                DUST,
                0.20f
            );
            sound(markAt, SoundEvents.GRAVEL_HIT, 0.26f, 0.55f + rnd.nextFloat() * 0.20f);
        }
    }

    // ------------------------------------------------------------ draw passes

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float a) {
        // A pale rim tracing the sole just after landing, fading out over the drive.
        if (landed && standOn != null) {
            float k = (a - landTick) / Math.max(4, driveEnd - dropEnd);
            // Returning here ends renderCore, which is safe only because the rim is the sole core
            // pass.
            if (k < 0 || k >= 1) return;
            // The rim fades with the move and with the peel, as well as over its own window.
            float rim = (1f - k) * fade * (1f - peelAt(a));
            // Drawn at the sole's underside, one sole thickness below its centre.
            Vec3 seam = soleAt(a).subtract(0d, span() * SOLE_THICK, 0d);
            float len = soleRadius();
            // The rim is traced only while k runs from 0 to 1, so it shows for the drive window
            // after landing and nowhere else.
            float wide = (float) span() * SOLE_WIDTH;
            float w = len * 0.10f;
            Vec3 f = fwd();
            Vec3 s = side();
            // The two side edges.
            for (int flank = -1; flank <= 1; flank += 2) {
                Vec3 e0 = seam.subtract(f.scale(len * 0.90)).add(s.scale(flank * wide));
                Vec3 e1 = seam.add(f.scale(len * 0.85)).add(s.scale(flank * wide));
                FxGeometry.segment(buffer, cam, camLeft, camUp, e0, e1, w, PALE, 0.55f * rim);
            }
            // The curved heel edge between the two sides.
            MoveFxDraw.camArc(
                buffer,
                cam,
                camLeft,
                camUp,
                seam.subtract(f.scale(len * 0.90)),
                wide,
                w,
                PALE,
                0.45f * rim,
                OUTLINE_SIDES,
                0,
                Math.PI
            );
            // Partial arcs for the three toes.
            for (int i = 0; i < TOES; i++) {
                // Centres the toes around the sole's axis: with TOES = 3 the offsets are -1, 0 and
                // 1 times 0.72 of the half-width.
                double off = (i - (TOES - 1) * 0.5d) * wide * 0.72;
                Vec3 toe = seam.add(f.scale(len * 1.15)).add(s.scale(off));
                // The toe arcs sweep about 1.4 pi rather than a full circle, leaving each toe
                // open.
                MoveFxDraw.camArc(buffer, cam, camLeft, camUp, toe, wide * 0.35f, w * 0.9f, PALE, 0.62f * rim, 7, 0, 4.39822971502571);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float a) {
        // Skipped once the move has almost faded, which avoids drawing near-invisible geometry.
        if (fade <= 0.03f) return;
        drawShadow(fog, cam, a);
        drawFoot(fog, cam, a);
        drawFloorMark(fog, cam, a);
        drawPrint(fog, cam, a);
    }

    /**
     * The shadow: a dark disc at the stand point under the foot, shrinking and darkening
     * as the foot closes. Gone once the peel is half done.
     */
    private void drawShadow(VertexConsumer fog, Vec3 cam, float a) {
        if (standOn == null || peelAt(a) > 0.5f) return;
        double gap = gapAt(a);
        double reach = span() * HOVER;
        // No shadow once the sole is within 0.02 of the stand point, and none if the reach is
        // degenerate, which also keeps the division below safe.
        if (gap <= 0.02d || reach <= 0.01d) return;
        // k runs from 1 with the foot at full hover height down to 0 at contact: the radius
        // shrinks from 1.9 to 1 sole radius while alpha rises from 0.28 to 0.62.
        float k = (float) Math.min(1d, gap / reach);
        // Shrinks and darkens as the foot drops.
        float r = soleRadius() * (1f + 0.9f * k);
        float al = (0.62f - 0.34f * k) * fade;
        // Laid flat, facing up.
        FxGeometry.disc(fog, cam, standOn, UP, r, SHADOW_SIDES, PRINT, PRESSED, al, al * 0.15f);
    }

    /**
     * The foot itself: a carved sole with toe wedges and an ankle stump, suspended overhead,
     * falling, planted, sinking, then peeling clear - all one rigid shape riding `soleAt`.
     */
    private void drawFoot(VertexConsumer fog, Vec3 cam, float a) {
        // Hidden until the climb passes 2%, while the sole still sits at the caster's feet.
        if (raiseAt(a) <= 0.02f) return; // still at the caster's feet
        Vec3 at = soleAt(a);
        float len = soleRadius();
        float wide = (float) span() * SOLE_WIDTH;
        float thick = (float) span() * SOLE_THICK;

        float al = 0.95f * fade;

        // The sole - a flat boulder turned to face forward.
        FxGeometry.boulder(fog, cam, at, len, thick, wide, 0.12f, soleSeed, soleYaw(), SOLE, HORN_DARK, al);

        // Toe wedges - shards tapering forward and down from the sole's front edge.
        Vec3 f = fwd();
        Vec3 s = side();
        for (int i = 0; i < TOES; i++) {
            double off = (i - (TOES - 1) * 0.5d) * wide * 0.72;
            Vec3 base = at.add(f.scale(len * 0.85)).add(s.scale(off));
            Vec3 tip = base.add(f.scale(len * 0.55)).subtract(0, thick * 0.9, 0);
            FxGeometry.shard(fog, cam, base, tip, wide * 0.30f, HORN, HORN_DARK, al);
        }

        // The ankle stump - a cylinder rising back toward the caster, wider at the top.
        Vec3 ankleTop = at.add(0, span() * 0.42, 0).subtract(f.scale(len * 0.25));
        FxGeometry.cylinder(
            fog, cam, at.add(0, thick * 0.5, 0), ankleTop,
            (float) span() * ANKLE_GIRTH, (float) span() * ANKLE_GIRTH * 1.25f,
            ANKLE_SIDES, HORN, HORN_DARK, al, al * 0.8f
        );
    }

    /**
     * The crush mark on the ground: a dark plate with toe marks and cracks that spread
     * as the foot presses.
     */
    private void drawFloorMark(VertexConsumer fog, Vec3 cam, float a) {
        if (!landed || markAt == null) return;
        // Uses the same press window as the rim, so the mark and its cracks grow over the drive
        // and then hold at full size.
        float press = Math.min(1f, (a - landTick) / (float) Math.max(4, driveEnd - dropEnd));
        if (press <= 0.02f) return;
        float al = 0.80f * fade;
        float len = soleRadius() * MARK_SWELL;
        float wide = (float) span() * SOLE_WIDTH * MARK_SWELL;
        Vec3 at = new Vec3(markAt.x, fieldY + 0.02d, markAt.z);
        Vec3 f = fwd();
        Vec3 s = side();

        // The plate - a quad aligned with the foot.
        Vec3 fl = f.scale(len);
        Vec3 sw = s.scale(wide);
        Vec3 c0 = at.subtract(fl).subtract(sw);
        Vec3 c1 = at.subtract(fl).add(sw);
        Vec3 c2 = at.add(fl).add(sw);
        Vec3 c3 = at.add(fl).subtract(sw);
        FxGeometry.quadFace(fog, cam, c0.x, c0.y, c0.z, c1.x, c1.y, c1.z, c2.x, c2.y, c2.z, c3.x, c3.y, c3.z, PRESSED, al * press);

        // Toe marks past the plate's front edge.
        for (int i = 0; i < TOES; i++) {
            double off = (i - (TOES - 1) * 0.5d) * wide * 0.72;
            Vec3 toe = at.add(f.scale(len * 1.25)).add(s.scale(off)).add(0d, 0.005d, 0d);
            FxGeometry.disc(fog, cam, toe, new Vec3(0d, 1d, 0d), wide * 0.35f, 9, CRACK, PRESSED, al * press, al * 0.50f);
        }

        // Cracks - half from the heel, half from the toes, each a flat strip narrowing
        // outward with a small shard rising from it, growing as the foot presses.
        float reach = (float) span() * CRACK_REACH * press;
        float lip = (float) span() * CRACK_LIP;
        for (int i = 0; i < MARK_CRACKS; i++) {
            // With MARK_CRACKS = 4, indexes 0 and 1 come from the heel and 2 and 3 from the toes.
            boolean heel = i < MARK_CRACKS / 2;
            // Even and odd indexes splay to opposite sides; heel cracks splay wider, at 0.55
            // against 0.32 for the toe cracks.
            double spread = ((i % 2 == 0) ? 1 : -1) * (heel ? 0.55d : 0.32d);
            Vec3 root = heel ? at.subtract(f.scale(len * 0.95)) : at.add(f.scale(len * 1.25));
            Vec3 out = (heel ? f.scale(-1) : f).add(s.scale(spread)).normalize();
            // Half-width axis across the crack.
            Vec3 across = new Vec3(-out.z, 0d, out.x).scale(lip);
            Vec3 end = root.add(out.scale(reach));
            // The strip, narrower at the far end.
            Vec3 b0 = root.subtract(across);
            Vec3 b1 = root.add(across);
            // The far end is 30% of the root width, so each crack tapers.
            Vec3 e1 = end.add(across.scale(0.30d));
            Vec3 e0 = end.subtract(across.scale(0.30d));
            FxGeometry.quadFace(fog, cam, b0.x, b0.y, b0.z, b1.x, b1.y, b1.z, e1.x, e1.y, e1.z, e0.x, e0.y, e0.z, CRACK, 0.70f * fade * press);
            // A shard rising from the crack.
            Vec3 tip = root.add(out.scale(reach * 0.35));
            Vec3 tipHigh = tip.add(0d, lip * 2.2d * press, 0d);
            FxGeometry.shard(fog, cam, tip, tipHigh, lip, PRESSED, TAN, 0.65f * fade * press);
        }
    }

    /**
     * The print left at the stand point after landing, fading out after the drive.
     */
    private void drawPrint(VertexConsumer fog, Vec3 cam, float a) {
        if (!landed || standOn == null) return;
        // The print fades in over 3 ticks after landing.
        float shown = Math.min(1f, (a - landTick) / 3f);
        if (shown <= 0f) return;
        // Fades out over PRINT_FADE ticks after the drive, dimming from 0.8 to 0.45 of full alpha
        // before vanishing.
        float k = Math.max(0f, (a - driveEnd) / PRINT_FADE); // fades out after the drive
        if (k >= 1f) return;
        float al = (0.8f - 0.35f * k) * shown * fade;
        float len = soleRadius();
        float wide = (float) span() * SOLE_WIDTH;

        // The print quad, aligned with the foot.
        Vec3 f = fwd().scale(len);
        Vec3 s = side().scale(wide);
        Vec3 at = standOn;
        Vec3 c0 = at.subtract(f).subtract(s);
        Vec3 c1 = at.subtract(f).add(s);
        Vec3 c2 = at.add(f).add(s);
        Vec3 c3 = at.add(f).subtract(s);
        FxGeometry.quadFace(fog, cam, c0.x, c0.y, c0.z, c1.x, c1.y, c1.z, c2.x, c2.y, c2.z, c3.x, c3.y, c3.z, PRINT, al);
        for (int i = 0; i < TOES; i++) {
            double off = (i - (TOES - 1) * 0.5d) * wide * 0.72;
            // The print's toes sit further forward, at 1.35 sole radii, than the foot's toe bases
            // at 0.85.
            Vec3 toe = at.add(fwd().scale(len * 1.35)).add(side().scale(off));
            FxGeometry.disc(fog, cam, toe, UP, wide * 0.30f, 8, PRINT, PRESSED, al, al * 0.6f);
        }
    }
}
