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
 * Shadow Claw. A void claw forms in front of the caster, is held open, then rakes down across
 * the target in one eased stroke. The strike leaves three cuts on the body that weep void and
 * slowly close, and throws a burst of dark splinters that fall back to the floor.
 */
final class ShadowClawFx extends AbstractMoveFx {

    private static final int VOID = 0xFF08060D;         // #08060D
    private static final int MURK = 0xFF1A1224;         // #1A1224
    private static final int VIOLET = 0xFF7B32D6;       // #7B32D6
    private static final int VIOLET_LIT = 0xFFB877FF;    // #B877FF
    private static final int CLAW_WHITE = 0xFFEFE4FF;   // #EFE4FF

    private static final int NOMINAL_TICKS = 46;
    private static final int HAND_NOMINAL = 10;  // the claw forms in front of the caster
    private static final int OPEN_TICKS = 3;     // the talons uncurl after the claw has formed
    private static final int DRIVE_NOMINAL = 22; // the claw is held open before the rake
    private static final int RAKE_NOMINAL = 22;             // the rake begins
    private static final int RAKE_TICKS_NOMINAL = 10;    // the descent across the whole body
    private static final int RAKE_BITE_NOMINAL = 26;      // the wounds land as the claw meets the body
    private static final float RAKE_POWER = 1.3F;
    private static final float RAKE_TRAUMA = 0.65F;
    private static final int WEEP_NOMINAL = 32;
    private static final int CLOSE_NOMINAL = 36;
    private static final int CLOSE_TICKS_NOMINAL = 9;
    private static final int TALONS = 3;
    private static final int TALON_SEGS = 5;
    private static final int PALM_RINGS = 2;
    private static final int PALM_SIDES = 10;
    private static final int CUT_SEGS = 7;
    // Relative length of each talon's cut; the middle one is the longest.
    private static final float[] CUT_LENGTH = {0.74F, 1.0F, 0.7F};
    private static final int MAX_SPLINTERS = 26;
    private static final int SPLINTER_LIFE = 18;
    private static final int WISPS = 3;
    private static final int STREAM_POINTS = 6;
    private static final int BITE_ARCS = 3;
    private static final double BITE_ARC_SPAN = 1.2;

    /**
     * A chip spat from a wound. Each splinter is a sliver thrown out along the raking axis with
     * its own jitter and spin; gravity brings it back down to the floor.
     */
    private static final class Splinter {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 along;        // the sliver's long axis
        float size;
        double spin;
        int age;
        int life;
    }

    /** One wound the strike carves down the body. */
    private static final class Cut {
        Vec3 topOff;       // top of the cut as an offset from targetCenter
        Vec3 botOff;       // bottom of the cut as an offset from targetCenter
        Vec3 into;         // unit vector into the body, at the moment it was struck
        float length;      // relative length; scales the seam width
    }

    /** The caster the claw is drawn from. */
    private final Entity user;
    /**
     * The floor plane, taken from the target's feet at construction. {@link #above} and the
     * splinters keep every element off it.
     */
    private final double floorY;

    private final List<Splinter> splinters = new ArrayList<>();
    private final Cut[] cuts = new Cut[TALONS];

    private final int handEnd;
    private final int driveEnd;
    private final int rakeStart;
    private final int rakeTicks;
    private final int rakeBite;
    private final int weepStart;
    private final int closeStart;
    private final int closeTicks;
    private final int moveEnd;

    /** Impact flash strength; set on the hit and decayed every tick. */
    private float bite;
    private boolean raked;

    ShadowClawFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale,
            int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Everything is kept at or above this height, so a target that rises or falls after
        // construction still uses the floor from its feet at the start.
        this.floorY = targetBox.minY;

        // The clamps below keep the beats in order at short durations. With duration 23: handEnd
        // 5, driveEnd and rakeStart 11, rakeTicks 5, rakeBite 13, weepStart 16, closeTicks 5,
        // closeStart 17.
        this.handEnd = beat(HAND_NOMINAL);
        // Never earlier than handEnd + OPEN_TICKS + 1, so the talons have fully uncurled before
        // the hold ends.
        this.driveEnd = Math.max(handEnd + OPEN_TICKS + 1, beat(DRIVE_NOMINAL));
        // Uses the same floor as driveEnd, so the rake cannot start while the talons are still
        // opening.
        this.rakeStart = Math.max(handEnd + OPEN_TICKS + 1, beat(RAKE_NOMINAL));
        this.rakeTicks = Math.max(4, beat(RAKE_TICKS_NOMINAL));
        // The wounds land at least two ticks into the rake, so the claw has started moving when
        // the hit registers.
        this.rakeBite = Math.max(rakeStart + 2, beat(RAKE_BITE_NOMINAL));
        // Weeping starts at least two ticks after the hit, which gives rake() time to fill the
        // cuts first.
        this.weepStart = Math.max(rakeBite + 2, beat(WEEP_NOMINAL));
        this.closeTicks = Math.max(4, beat(CLOSE_TICKS_NOMINAL));
        int close = Math.max(rakeBite + 6, beat(CLOSE_NOMINAL));
        // Pulls the close earlier when needed so it can run its closeTicks before the end. It is
        // never earlier than rakeBite + 2, so the cuts exist before they start closing.
        this.closeStart = Math.min(close, Math.max(rakeBite + 2, duration - closeTicks - 1));
        this.moveEnd = duration;
    }

    /**
     * Rescales a beat given for the 46-tick nominal run to the actual duration, never below 1.
     * With duration 23, beat(10) = round(5.0) = 5 and beat(9) = round(4.5) = 5.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    // === Caster-frame helpers ===

    /** The caster's drawn box, or a box around the source once the caster is gone. */
    private AABB body() {
        if (user == null || user.isRemoved()) {
            return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
        }
        return drawnBox(user);
    }

    /** Horizontal axis across the cast. Falls back to X when looking straight up/down. */
    private Vec3 lateral() {
        Vec3 a = dir.cross(new Vec3(0.0, 1.0, 0.0));
        // When dir is vertical, the cross product with up is near zero. X is then used, so later
        // normalize calls never divide by zero.
        return a.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : a.normalize();
    }

    /** The target in one number, for scaling what lands on it. */
    private double bodySpan() {
        return Math.max(0.9, targetBox.getSize());
    }

    /** The caster in one number, for scaling the claw. */
    private double userSpan() {
        return Math.max(0.9, body().getSize());
    }

    /** Never wound the floor: holds an anchor at least a hair above the ground. */
    private Vec3 above(Vec3 p) {
        // The 0.15 margin is higher than the splinters' 0.06 floor, so wounds and the claw sit
        // slightly above where splinters come to rest.
        return p.y >= floorY + 0.15 ? p : new Vec3(p.x, floorY + 0.15, p.z);
    }

    // === Choreography ===

    /** Resting point of the hand: in front of and beside the caster. */
    private Vec3 handRest() {
        AABB b = body();
        Vec3 pos = b.getCenter().add(dir.scale(b.getXsize() * 0.4))
                .add(lateral().scale(b.getXsize() * 0.22))
                .subtract(0.0, b.getYsize() * 0.05, 0.0);
        return orbAnchor(pos);
    }

    /** Top of the raking stroke: high on one side of the target. */
    private Vec3 rakeFrom() {
        double w = Math.max(0.5, targetBox.getXsize() * 0.55);
        double h = Math.max(0.6, targetBox.getYsize());
        return targetCenter.add(lateral().scale(w * 1.25)).add(0.0, h * 0.42, 0.0)
                .subtract(dir.scale(w * 0.75));
    }

    /** Bottom of the raking stroke: low on the other side. */
    private Vec3 rakeTo() {
        double w = Math.max(0.5, targetBox.getXsize() * 0.55);
        double h = Math.max(0.6, targetBox.getYsize());
        return above(targetCenter.subtract(lateral().scale(w * 1.25)).subtract(0.0, h * 0.34, 0.0)
                .subtract(dir.scale(w * 0.75)));
    }

    /** 0 - 1 across the rake; eased so the stroke accelerates through the body. */
    private float stroke(float t) {
        // Clamped, so before rakeStart the claw stays at rakeFrom and after the rake it stays at
        // rakeTo.
        float k = Math.max(0.0F, Math.min(1.0F, (t - rakeStart) / rakeTicks));
        return k * k * (3.0F - 2.0F * k);
    }

    /** Position of the claw at client time {@code t}. */
    private Vec3 clawAt(float t) {
        // Until the rake starts, the claw waits at the caster's hand. From then on it follows the
        // eased stroke.
        if (t < rakeStart) {
            return handRest();
        }
        return above(rakeFrom().lerp(rakeTo(), stroke(t)));
    }

    /**
     * Unit axis of the claw at time {@code t}: forward and slightly down while it is held,
     * along the stroke once the rake is thrown.
     */
    private Vec3 clawAim(float t) {
        if (t < rakeStart) {
            return dir.scale(0.88).subtract(0.0, 0.3, 0.0).normalize();
        }
        Vec3 sweep = rakeTo().subtract(rakeFrom());
        // If rakeFrom and rakeTo meet, the axis falls back to dir, so callers always get a unit
        // vector.
        return sweep.lengthSqr() < 1.0E-6 ? dir : sweep.normalize();
    }

    /** 0 - 1 size of the claw: grows while forming, fades out after the rake ends. */
    private float clawGrown(float t) {
        if (dying) {
            return 0.0F;
        }
        // Grows linearly to full size at handEnd. handEnd is at least 1, so this never divides by
        // zero.
        float grow = Math.max(0.0F, Math.min(1.0F, t / handEnd));
        // Shrinks to nothing over 6 ticks after the rake ends. Three ticks after rakeStart +
        // rakeTicks it is at 0.5.
        float gone = 1.0F - Math.max(0.0F, t - (rakeStart + rakeTicks)) / 6.0F;
        return Math.max(0.0F, Math.min(1.0F, grow * gone)) * fade;
    }

    /**
     * 0 - 1 how curled the talons are: fully curled while the claw forms, then opening over
     * {@link #OPEN_TICKS}.
     */
    private float clawCurl(float t) {
        if (t <= handEnd) {
            return 1.0F;
        }
        // Opens linearly over OPEN_TICKS. One tick after handEnd the curl is about 0.67, and it
        // reaches 0 at handEnd + 3.
        return Math.max(0.0F, 1.0F - (t - handEnd) / OPEN_TICKS);
    }

    /** Full length of the open claw, caster-frame. */
    private double talonLength() {
        return Math.max(0.9, userSpan() * 0.95);
    }

    /** Axis the talons fan out along at time {@code t}. */
    private Vec3 spreadAxis(float t) {
        Vec3 aim = clawAim(t);
        if (t < rakeStart) {
            Vec3 across = aim.cross(new Vec3(0.0, 1.0, 0.0));
            return across.lengthSqr() < 1.0E-6 ? lateral() : across.normalize();
        }
        // During the rake, the talons spread across the plane of dir and the stroke, so the three
        // cuts run side by side and do not line up end to end.
        Vec3 s = dir.cross(aim);
        return s.lengthSqr() < 1.0E-6 ? lateral() : s.normalize();
    }

    // === MoveFx lifecycle ===

    @Override
    protected void onTick() {
        // Decays 15% per tick. It drops below the 0.04 draw cutoff about 20 ticks after the hit
        // (0.85^20 ≈ 0.039).
        bite *= 0.85F;
        AABB box = body();

        if (age == 1) {
            gatherSelf(0.8F);
            sound(box.getCenter(), SoundEvents.RAVAGER_ROAR, 0.5F, 0.4F);
            sound(box.getCenter(), SoundEvents.SCULK_CATALYST_BLOOM, 0.75F, 0.7F);
            sound(box.getCenter(), SoundEvents.PHANTOM_BITE, 0.45F, 0.45F);
        }

        // The claw forms while void gathers around it.
        if (age < handEnd) {
            gatherSelf(0.6F);
            Vec3 root = handRest();
            if (hasHands()) {
                // With real hands on screen, the void gathers on the caster's body instead.
                for (int i = 0; i < 3; i++) {
                    mote(onCasterBody(), jitter(0.03).subtract(0.0, 0.02, 0.0), 9 + rnd.nextInt(5),
                            0.05F * scale, VIOLET, MURK, 0.002F, 0.95F);
                }
            } else {
                Vec3 aim = clawAim(age);
                for (int i = 0; i < 3; i++) {
                    Vec3 at = root.add(aim.scale(talonLength() * 0.45 * rnd.nextDouble() * clawGrown(age)));
                    mote(above(at.add(jitter(0.16))), jitter(0.03).subtract(0.0, 0.02, 0.0),
                            9 + rnd.nextInt(5), 0.05F * scale, VIOLET, MURK, 0.002F, 0.95F);
                }
                puff(root.add(jitter(0.25)), jitter(0.02), 14, 0.26F * 1.0F, 0.03F * 1.0F, MURK, 0.32F);
            }
            if (age % 3 == 0) {
                sound(root, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.4F, 0.42F + age * 0.02F);
            }
        }

        // Held open until the strike is thrown.
        if (age >= handEnd && age < driveEnd) {
            braceSelf(0.55F);
            if (age == handEnd) {
                sound(box.getCenter(), SoundEvents.PHANTOM_SWOOP, 0.85F, 0.8F);
                sound(box.getCenter(), SoundEvents.SOUL_ESCAPE.value(), 0.55F, 0.85F);
            }
            if (!hasHands()) {
                // Spent motes drift back off the open hand.
                Vec3 root = handRest();
                Vec3 aim = clawAim(age);
                Vec3 out = dir.scale(-1.0);
                for (int i = 0; i < 2; i++) {
                    Vec3 at = root.add(aim.scale(talonLength() * (0.4 + rnd.nextDouble() * 0.6)));
                    mote(above(at), out.scale(0.1).add(jitter(0.03)), 8 + rnd.nextInt(5), 0.05F * scale,
                            VIOLET_LIT, VIOLET, 0.003F, 0.95F);
                }
                if (age % 2 == 0) {
                    puff(root.add(jitter(0.3)), out.scale(0.07).add(jitter(0.02)), 18 + rnd.nextInt(8),
                            0.3F * 1.0F, 0.035F * 1.0F, MURK, 0.34F);
                }
            }
        }

        if (age == rakeStart) {
            thrustSelf(0.0F);
            sound(rakeFrom(), SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.62F);
            sound(rakeFrom(), SoundEvents.PHANTOM_SWOOP, 0.8F, 0.55F);
        }

        // The rake drags void behind the talons the whole way down.
        if (age > rakeStart && age < rakeStart + rakeTicks && age % 2 == 0) {
            Vec3 hand = clawAt(age);
            for (int i = 0; i < 2; i++) {
                mote(above(hand.add(jitter(0.3))), jitter(0.05).subtract(0.0, 0.03, 0.0), 10,
                        0.055F * scale, VIOLET, MURK, 0.006F, 0.94F);
            }
            puff(hand.add(jitter(0.30)), jitter(0.03), 16, 0.30F * 1.0F, 0.04F * 1.0F, MURK, 0.36F);
        }

        // This is a one-shot guard. If a tick skipped rakeBite exactly, the hit would still land
        // on the next tick.
        if (age >= rakeBite && !raked) {
            rake();
        }

        if (age == weepStart) {
            sound(targetCenter, SoundEvents.SOUL_ESCAPE.value(), 0.7F, 0.42F);
            sound(targetCenter, SoundEvents.SCULK_CATALYST_BLOOM, 0.5F, 0.55F);
        }

        if (raked && age >= weepStart && age < moveEnd) {
            for (int i = 0; i < 2; i++) {
                // Two random picks per tick. The same cut can be chosen twice.
                Cut cut = cuts[rnd.nextInt(TALONS)];
                if (cut == null) {
                    continue;
                }
                // Only the still-open part of the cut weeps. The range runs from the closed
                // fraction down to the bottom.
                Vec3 p = cutTop(cut).lerp(cutBottom(cut), cutClosed(age) + rnd.nextDouble()
                        * (1.0 - cutClosed(age)));
                mote(above(p), new Vec3(0.0, -0.035, 0.0).add(jitter(0.015)), 14 + rnd.nextInt(8),
                        0.05F * scale, VIOLET, MURK, 0.010F, 0.96F);
            }
            if (age % 4 == 0) {
                sound(targetCenter, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.4F,
                        0.55F + rnd.nextFloat() * 0.2F);
            }
            if (age % 6 == 0) {
                puff(ground().add(jitter(0.5)).add(0.0, 0.1, 0.0), new Vec3(0.0, 0.02, 0.0), 20,
                        0.24F * 1.0F, 0.03F * 1.0F, MURK, 0.26F);
            }
        }

        advanceSplinters();
    }

    // === The strike ===

    private void rake() {
        raked = true;
        bite = 1.0F;

        // Each talon carves its own wound, spaced across the body the way the claw spreads.
        Vec3 aim = clawAim(age);
        Vec3 side = spreadAxis(age);
        Vec3 into = dir;
        double spread = Math.max(0.22, bodySpan() * 0.2);
        double length = Math.max(0.8, bodySpan() * 0.85);
        for (int i = 0; i < TALONS; i++) {
            Cut cut = new Cut();
            // (i - 1) gives -1, 0 and 1, so the middle talon lands on impactPoint and the others
            // land one spread to either side.
            Vec3 onto = impactPoint.add(side.scale((i - 1) * spread));
            Vec3 half = aim.scale(length * CUT_LENGTH[i] * 0.5);
            // Stored relative to targetCenter, so the cuts are drawn wherever targetCenter is at
            // draw time.
            cut.topOff = onto.subtract(half).subtract(targetCenter);
            cut.botOff = onto.add(half).subtract(targetCenter);
            // The inward axis is fixed at the moment of the hit. Re-seating the cuts in onMissed
            // leaves it unchanged.
            cut.into = into;
            cut.length = CUT_LENGTH[i];
            cuts[i] = cut;
        }

        strikeTarget(RAKE_POWER, React.SPIN);
        traumaNear(RAKE_TRAUMA, 32.0);

        sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1.0F, 0.68F);
        sound(impactPoint, SoundEvents.PHANTOM_BITE, 1.0F, 0.55F);
        sound(impactPoint, SoundEvents.SOUL_ESCAPE.value(), 0.9F, 0.4F);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.5F, 1.7F);

        // Splinters: a dense burst of slivers thrown wide along the raking axis.
        for (int i = 0; i < MAX_SPLINTERS; i++) {
            Splinter s = new Splinter();
            Vec3 out = aim.scale(0.6).add(side.scale((rnd.nextDouble() - 0.5) * 1.4)).add(jitter(0.5))
                    .normalize();
            s.pos = above(onTargetBody());
            // prev starts equal to pos, so the first interpolated frame does not streak in from
            // the origin.
            s.prev = s.pos;
            s.vel = out.scale(0.16 + rnd.nextDouble() * 0.26).add(0.0, 0.08 + rnd.nextDouble() * 0.1, 0.0);
            s.along = jitter(1.0).normalize();
            s.size = (float) (0.22 + rnd.nextDouble() * 0.2);
            s.spin = (rnd.nextDouble() - 0.5) * 0.34;
            s.life = SPLINTER_LIFE;
            splinters.add(s);
        }

        // Sparks flung either way along the spread, and dark smoke around the body.
        for (int i = 0; i < 24; i++) {
            Vec3 out = side.scale(rnd.nextBoolean() ? 1.0 : -1.0).add(jitter(0.6)).add(0.0, 0.25, 0.0).normalize();
            mote(above(onTargetBody()), out.scale(0.16 + rnd.nextDouble() * 0.26), 14 + rnd.nextInt(10),
                    0.06F * scale, rnd.nextInt(4) == 0 ? CLAW_WHITE : VIOLET_LIT, VIOLET, 0.008F, 0.95F);
        }
        for (int i = 0; i < 10; i++) {
            puff(targetCenter.add(jitter(0.6)), jitter(0.04), 20 + rnd.nextInt(10), 0.34F * 1.0F,
                    0.04F * 1.0F, MURK, 0.40F);
        }
    }

    @Override
    protected void onMissed() {
        // Re-seat the existing cuts around the current impact point.
        if (!raked) {
            return;
        }
        // The aim and spread are taken at the current age. Re-seated cuts can lie at a different
        // angle from the ones first struck.
        Vec3 aim = clawAim(age);
        Vec3 side = spreadAxis(age);
        double spread = Math.max(0.22, bodySpan() * 0.2);
        double length = Math.max(0.8, bodySpan() * 0.85);
        for (int i = 0; i < TALONS; i++) {
            Cut cut = cuts[i];
            if (cut == null) {
                continue;
            }
            Vec3 onto = impactPoint.add(side.scale((i - 1) * spread));
            // This uses the same layout as rake(), so re-seated cuts keep their spacing and
            // relative lengths.
            Vec3 half = aim.scale(length * CUT_LENGTH[i] * 0.5);
            cut.topOff = onto.subtract(half).subtract(targetCenter);
            cut.botOff = onto.add(half).subtract(targetCenter);
        }
    }

    private Vec3 cutTop(Cut cut) {
        return above(targetCenter.add(cut.topOff));
    }

    private Vec3 cutBottom(Cut cut) {
        return above(targetCenter.add(cut.botOff));
    }

    /**
     * 0 - 0.94 how shut a wound is - the whole seam closes from the top down, never sealing
     * quite closed.
     */
    private float cutClosed(float t) {
        return Math.max(0.0F, Math.min(0.94F, (t - closeStart) / closeTicks));
    }

    private void advanceSplinters() {
        Iterator<Splinter> it = splinters.iterator();
        while (it.hasNext()) {
            Splinter s = it.next();
            s.prev = s.pos;
            // Gravity is applied before drag each tick, so a splinter settles toward a fall speed
            // of about 0.28 per tick.
            s.vel = s.vel.add(0.0, -0.018, 0.0).scale(0.94);
            s.pos = s.pos.add(s.vel);
            // The sliver turns as it flies.
            double c = Math.cos(s.spin);
            double sn = Math.sin(s.spin);
            // Turns the long axis about the vertical by spin radians per tick. y is damped by 3%
            // each tick, so slivers slowly level out.
            s.along = new Vec3(s.along.x * c - s.along.z * sn, s.along.y * 0.97, s.along.x * sn + s.along.z * c)
                    .normalize();
            // Splinters that reach the floor rest there until their life runs out. They do not
            // bounce.
            if (s.pos.y < floorY + 0.06) {
                s.pos = new Vec3(s.pos.x, floorY + 0.06, s.pos.z);
            }
            s.age++;
            // Removal goes through the iterator, so the list can shrink during this loop.
            if (s.age >= s.life) {
                it.remove();
            }
        }
    }

    // === View ===

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Blades on the real hand, when hands are on screen.
        renderLiveClaw(buffer, cam, left, up, t);
        // The standalone claw only appears when no hand is on screen.
        renderClaw(buffer, cam, t, true);
        renderStreamers(buffer, cam, left, up, t);
        renderCutLight(buffer, cam, left, up, t);
        renderBite(buffer, cam, left, up, t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
        renderClaw(fog, cam, t, false);
        renderCutDark(fog, cam, t);
        renderSplinters(fog, cam, t);
    }

    /**
     * Blades out of the player's own on-screen hand. They follow the hand's sweep, or the claw's
     * aim when no sweep is available.
     */
    private void renderLiveClaw(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (!hasHands()) {
            return;
        }
        float grown = clawGrown(t);
        if (grown <= 0.02F) {
            return;
        }
        float thick = (float) userSpan() * 0.12F;

        // Flow along one hand, falling back to the other when the first isn't drawn.
        int side = 1;
        // edgeFlow returning false means that hand was not drawn, so the same flow is tried on the
        // other hand and side is flipped to match.
        if (!edgeFlow(buffer, cam, left, up, side, 260L, thick, VIOLET, VIOLET_LIT, 0.95F * grown)) {
            edgeFlow(buffer, cam, left, up, -side, 260L, thick, VIOLET, VIOLET_LIT, 0.95F * grown);
            side = -side;
        }
        Vec3 root = handAt(side);
        // If neither hand has a position, no blades are drawn this frame.
        if (root == null) {
            root = handAt(-side);
        }
        if (root == null) {
            return;
        }
        Vec3 aim = handSweep(side, 260L);
        if (aim == null) {
            aim = clawAim(t);
        }
        // Fan the three blades across the aim, horizontally.
        Vec3 sp = aim.cross(new Vec3(0.0, 1.0, 0.0));
        sp = sp.lengthSqr() < 1.0E-6 ? lateral() : sp.normalize();
        double len = Math.max(0.18, userSpan() * 0.2);
        double spread = Math.max(0.10, userSpan() * 0.12);
        for (int i = 0; i < TALONS; i++) {
            Vec3 base = root.add(sp.scale((i - 1) * spread));
            Vec3 tip = base.add(aim.scale(len * (i == 1 ? 1.0 : 0.85)));
            FxGeometry.shard(buffer, cam, base, tip, (float) (len * 0.16), VIOLET,
                    i == 1 ? CLAW_WHITE : VIOLET_LIT, 0.85F * grown);
        }
    }

    private void renderClaw(VertexConsumer buffer, Vec3 cam, float t, boolean light) {
        if (hasHands()) {
            // The live blades (renderLiveClaw) carry the weapon instead.
            return;
        }
        float grown = clawGrown(t);
        if (grown <= 0.02F) {
            return;
        }

        Vec3 root = clawAt(t);
        Vec3 aim = clawAim(t);
        Vec3 side = spreadAxis(t);
        // The direction the fingers bend toward, following the hand around.
        Vec3 curl = side.cross(aim);
        // Negated so the fingers bend toward the palm side. If side and aim are parallel, the
        // fallback bends them straight down.
        curl = curl.lengthSqr() < 1.0E-6 ? new Vec3(0.0, -1.0, 0.0) : curl.normalize().scale(-1.0);

        float palm = (float) Math.max(0.16, userSpan() * 0.22);
        // Scaled by grown, so the talons extend as the claw forms and retract as it fades.
        double length = talonLength() * grown;
        double spread = Math.max(0.16, userSpan() * 0.18);
        float curl0 = clawCurl(t);

        // The palm, behind the root of the talons.
        if (!light) {
            FxGeometry.sphereBand(buffer, cam, root, aim, palm, -0.5F, 0.9F, PALM_RINGS, PALM_SIDES,
                    VOID, MURK, 0.95F * grown, 0.85F * grown);
            // The wrist, behind the palm.
            FxGeometry.cylinder(buffer, cam, root.subtract(aim.scale(palm * 2.4)), root, palm * 0.6F,
                    palm * 1.05F, PALM_SIDES, VOID, MURK, 0.9F * grown, 0.95F * grown);
        } else {
            FxGeometry.sphereBand(buffer, cam, root, aim, palm * 1.05F, 0.25F, 0.9F, 1, PALM_SIDES,
                    VIOLET, VIOLET_LIT, 0.22F * grown, 0.42F * grown);
        }

        for (int i = 0; i < TALONS; i++) {
            Vec3 tip0 = talonRoot(root, side, aim, spread, palm, i);
            double curve = length * (i == 1 ? 1.0 : 0.82);
            talon(buffer, cam, tip0, aim, curl, curve, palm * 0.42F, grown, curl0, light);
        }
    }

    /** World-space root of one talon, seated on the palm face. */
    private Vec3 talonRoot(Vec3 root, Vec3 side, Vec3 aim, double spread, float palm, int i) {
        return root.add(side.scale((i - 1) * spread)).add(aim.scale(palm * 0.7));
    }

    /** Fingertip of one talon - the end point of the curve {@link #talon} draws. */
    private Vec3 talonTip(Vec3 root, Vec3 aim, Vec3 curl, double curve, float curl0) {
        // This must match the formulas in talon() at s = 1, or the streamers will not start at the
        // fingertips.
        double along = curve * (1.0 - 0.45 * curl0);
        double bend = curve * (0.5 + 1.6 * curl0);
        return above(root.add(aim.scale(along)).add(curl.scale(bend)));
    }

    /**
     * Wisps of void trailing back from the fingertips while the claw is held open before the
     * rake.
     */
    private void renderStreamers(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Streamers are drawn only during the open hold, between handEnd and rakeStart.
        if (hasHands() || t < handEnd || t >= rakeStart || dying) {
            return;
        }
        float grown = clawGrown(t);
        if (grown <= 0.02F) {
            return;
        }
        Vec3 root = clawAt(t);
        Vec3 aim = clawAim(t);
        Vec3 side = spreadAxis(t);
        Vec3 curl = side.cross(aim);
        curl = curl.lengthSqr() < 1.0E-6 ? new Vec3(0.0, -1.0, 0.0) : curl.normalize().scale(-1.0);

        float palm = (float) Math.max(0.16, userSpan() * 0.22);
        double spread = Math.max(0.16, userSpan() * 0.18);
        double length = talonLength() * grown;
        float curl0 = clawCurl(t);
        double span = Math.max(0.8, userSpan() * 1.1);
        Vec3 trail = dir.scale(-1.0);
        for (int i = 0; i < TALONS; i++) {
            Vec3 tip0 = talonRoot(root, side, aim, spread, palm, i);
            // Each wisp bleeds off its own fingertip.
            Vec3 anchor = talonTip(tip0, aim, curl, length * (i == 1 ? 1.0 : 0.82), curl0);
            Vec3[] pts = new Vec3[STREAM_POINTS];
            for (int k = 0; k < STREAM_POINTS; k++) {
                double f = k / (double) (STREAM_POINTS - 1);
                // Waving aside and sagging toward the tail.
                double whip = Math.sin(t * 0.55 + i * 2.1 + f * 3.4) * 0.1 * f;
                Vec3 pt = anchor.add(trail.scale(span * f)).add(side.scale(whip))
                        .subtract(0.0, f * f * 0.12, 0.0);
                pts[k] = above(pt);
            }
            FxGeometry.ribbon(buffer, cam, left, up, pts, 0.1F, 0.0F, VIOLET, MURK, 0.7F * grown, 0.0F);
        }
    }

    private void talon(VertexConsumer buffer, Vec3 cam, Vec3 tip0, Vec3 aim, Vec3 curl, double curve,
            float base0, float grown, float curl0, boolean light) {
        // A fully curled talon (curl0 = 1) reaches only 55% forward but bends 2.1× its curve.
        // Open, it reaches the full length with a 0.5× bend.
        double along = curve * (1.0 - 0.45 * curl0);
        double bend = curve * (0.5 + 1.6 * curl0);
        Vec3 prev = tip0;
        for (int k = 1; k <= TALON_SEGS; k++) {
            double s0 = (k - 1) / (double) TALON_SEGS;
            double s1 = k / (double) TALON_SEGS;
            // The bend grows with s1², so the talon starts straight from the palm and hooks toward
            // the tip.
            Vec3 next = tip0.add(aim.scale(along * s1)).add(curl.scale(bend * s1 * s1));
            next = above(next);
            // Narrows from base0 at the root to 20% of it at the last segment.
            float segR = base0 * (float) (1.0 - s0 * 0.8);
            if (!light) {
                FxGeometry.shard(buffer, cam, prev, next, segR, VOID, MURK, 0.95F * grown);
            } else if (s1 > 0.45) {
                FxGeometry.shard(buffer, cam, prev, next, segR * 0.34F, VIOLET, s1 > 0.95 ? CLAW_WHITE : VIOLET_LIT,
                        0.85F * grown);
            }
            prev = next;
        }
    }

    /**
     * One face of a cut, from the seam to {@code out} along the cut's inward axis, drawn in
     * {@link #CUT_SEGS} bands that are brightest in the middle of the seam.
     */
    private void cutFace(VertexConsumer buffer, Vec3 cam, Cut cut, float t, float out, int color,
            int deep, float aLip, float aDeep) {
        float closed = cutClosed(t);
        // At or past this fraction the face is not drawn.
        if (closed >= 0.95F) {
            return;
        }
        Vec3 top = cutTop(cut);
        Vec3 bot = cutBottom(cut);
        Vec3 off = cut.into.scale(out);
        for (int k = 0; k < CUT_SEGS; k++) {
            // The bands cover only the open span, from the closed fraction to the bottom.
            double p0 = closed + (1.0 - closed) * k / CUT_SEGS;
            double p1 = closed + (1.0 - closed) * (k + 1) / CUT_SEGS;
            // Brightness is sin-shaped: 0.3 at both ends of the full seam and 1.0 at its midpoint.
            float b0 = (float) Math.sin(p0 * Math.PI) * 0.7F + 0.3F;
            float b1 = (float) Math.sin(p1 * Math.PI) * 0.7F + 0.3F;
            Vec3 a0 = top.lerp(bot, p0);
            Vec3 a1 = top.lerp(bot, p1);
            Vec3 d0 = a0.add(off);
            Vec3 d1 = a1.add(off);
            FxGeometry.quadShaded(buffer, cam, a0.x, a0.y, a0.z, color, aLip * b0,
                    d0.x, d0.y, d0.z, deep, aDeep * b0, d1.x, d1.y, d1.z, deep, aDeep * b1,
                    a1.x, a1.y, a1.z, color, aLip * b1);
        }
    }

    private void renderCutLight(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (!raked) {
            return;
        }
        // Reaches 0 exactly when cutClosed hits its 0.94 cap, so the glow fades out fully even
        // though the seam never seals.
        float open = Math.max(0.0F, 1.0F - cutClosed(t) / 0.94F) * fade;
        if (open <= 0.02F) {
            return;
        }
        // A negative out offsets the face against the stored into axis. The dark pass offsets
        // deeper than this.
        float out = (float) Math.max(0.1, bodySpan() * 0.12);
        for (int i = 0; i < TALONS; i++) {
            Cut cut = cuts[i];
            if (cut == null) {
                continue;
            }
            // Glowing face first, then a bright seam along the still-open part of the cut.
            cutFace(buffer, cam, cut, t, -out, VIOLET_LIT, VIOLET, 0.8F * open, 0.15F * open);
            Vec3 top = cutTop(cut);
            Vec3 bot = cutBottom(cut);
            float seamClosed = cutClosed(t);
            Vec3 seamFrom = top.lerp(bot, seamClosed);
            FxGeometry.segment(buffer, cam, left, up, seamFrom, bot, 0.055F * cut.length, CLAW_WHITE, 0.55F * open);

            // The wound weeps once weepStart is reached.
            if (t >= weepStart) {
                for (int k = 0; k < 3; k++) {
                    Vec3 at = top.lerp(bot, seamClosed + (1.0 - seamClosed) * (k + 0.5) / 3.0);
                    FxGeometry.tendril(buffer, cam, left, up, at.x, at.y, at.z,
                            (float) (-0.3 - bodySpan() * 0.22), 0.09F, t * 0.28F + k * 1.9F, 0.05F,
                            VIOLET, MURK, 0.55F * open, 4);
                }
            }
        }
    }

    /** The dark body of each wound, cut deeper than the glowing face. */
    private void renderCutDark(VertexConsumer fog, Vec3 cam, float t) {
        if (!raked) {
            return;
        }
        float open = Math.max(0.0F, 1.0F - cutClosed(t) / 0.94F) * fade;
        if (open <= 0.02F) {
            return;
        }
        float out = (float) Math.max(0.14, bodySpan() * 0.18);
        for (int i = 0; i < TALONS; i++) {
            Cut cut = cuts[i];
            if (cut == null) {
                continue;
            }
            cutFace(fog, cam, cut, t, -out, VOID, VOID, 0.9F * open, 0.7F * open);
        }
    }

    private void renderBite(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (bite <= 0.04F) {
            return;
        }
        // The ring and arcs widen as the flash decays. At bite = 0.5 the ring radius is half the
        // body span plus 2.1.
        float grow = 1.0F - bite;
        // The impact ring.
        MoveFxDraw.camRing(buffer, cam, left, up, impactPoint, (float) (bodySpan() * 0.5 + grow * 4.2), 0.2F, VIOLET_LIT, 0.75F * bite * fade, 28);

        // An arc around the middle of each cut.
        float arcR = (float) (bodySpan() * 0.45 + grow * 2.0);
        for (int i = 0; i < TALONS; i++) {
            Cut cut = cuts[i];
            if (cut == null) {
                continue;
            }
            Vec3 onWound = cutTop(cut).lerp(cutBottom(cut), 0.5);
            // The cuts' arcs start a third of a turn apart and rotate slowly with time, each
            // covering BITE_ARC_SPAN radians.
            double start = i * (2.0 * Math.PI / TALONS) - 0.6 + t * 0.09;
            MoveFxDraw.camArc(buffer, cam, left, up, onWound, arcR, 0.14F, VIOLET_LIT, 0.8F * bite * fade, 10,
                    start, start + BITE_ARC_SPAN);
        }
    }

    private void renderSplinters(VertexConsumer fog, Vec3 cam, float t) {
        if (splinters.isEmpty()) {
            return;
        }
        // Interpolate between the last two ticks.
        float pt = Math.max(0.0F, Math.min(1.0F, t - age));
        for (Splinter s : splinters) {
            Vec3 at = s.prev.lerp(s.pos, pt);
            // Full opacity until about 55% of a splinter's life, then it fades linearly to 0 at
            // its last tick.
            float life = 1.0F - s.age / (float) s.life;
            float size = s.size * 1.0F;
            FxGeometry.shard(fog, cam, at.subtract(s.along.scale(size * 0.45)),
                    at.add(s.along.scale(size * 0.55)), size * 0.3F,
                    VOID, MURK, 0.9F * Math.min(1.0F, life * 2.2F) * fade);
        }
    }

}
