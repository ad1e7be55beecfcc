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
 * Bite: a shadowy maw opens at the user and widens, then two rows of teeth snap shut
 * on the target and leave glowing tooth marks that fade out over the rest of the effect.
 *
 * <p>Timeline (see {@link AbstractMoveFx}):
 * <ul>
 *   <li>ticks 0&ndash;7: the maw opens</li>
 *   <li>ticks 8&ndash;19: the jaws widen</li>
 *   <li>tick 20: SNAP - tooth flash, ring burst, tooth marks</li>
 *   <li>afterwards: jaws fade, marks glow out</li>
 * </ul>
 */
final class BiteFx extends AbstractMoveFx {

    private static final int BLACK = 0xFF07050C;
    private static final int MURK = 0xFF16102A;
    private static final int VIOLET = 0xFF7A2BE0;
    private static final int GLOW = 0xFFC08CFF;
    private static final int PALE = 0xFFE8D8FF;

    private static final int OPEN_END_TICK = 8; // 0.4s
    private static final int SNAP_TICK = 20;    // 1.0s
    private static final int TEETH_PER_JAW = 7;
    /** Half-angle of the arc one jaw sweeps, in radians: about 66&deg;. */
    private static final float JAW_SWEEP = 1.15f;
    private static final int MARKS_PER_ROW = 5;
    /** Tooth length as a fraction of the jaw radius. */
    private static final double TOOTH_LEN = 0.34;

    private final Entity user;
    /** Tooth-mark offsets from the target centre; empty until the snap lands. */
    private final List<Vec3> marks = new ArrayList<>();
    /** Animation levels, 0-1: jaw presence, mouth opening, jaw widening, snap flash and dark burst. */
    private float jaws, gape, spread, flash, burst;
    private boolean opened, driving, snapped;
    private int snapTick = -1;

    BiteFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
    }

    private AABB body() {
        return user != null && !user.isRemoved()
                ? drawnBox(user) : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /** Yaw of the aim direction. */
    private float yaw() {
        return (float) Math.atan2(-dir.x, dir.z);
    }

    /** The lower foot level of the user and the target. */
    private double floorY() {
        return Math.min(targetBox.minY, body().minY);
    }

    /** Lifts a point to at least 0.4 above the floor. */
    private Vec3 clearFloor(Vec3 at) {
        double floor = floorY() + 0.4;
        return at.y < floor ? new Vec3(at.x, floor, at.z) : at;
    }

    /** Where the jaws close: the impact point, kept clear of the floor. */
    private Vec3 biteCenter() {
        return clearFloor(impactPoint);
    }

    private float maw() {
        return (float) Math.max(0.2, body().getXsize() * 0.28);
    }

    private float jawRadius() {
        double small = Math.max(0.45, body().getXsize() * 0.5);
        double big = Math.max(0.85, targetBox.getSize() * 0.62);
        return (float) (small + (big - small) * spread);
    }

    /**
     * How far apart the two rows sit vertically: grows with the gape, but capped so the
     * lower row's teeth stay above the floor.
     */
    private double separation(float r) {
        double want = r * (0.1 + 0.52 * gape);
        // The lower row's tooth tips hang r * TOOTH_LEN below its root, so the room is measured
        // from the bite centre down to 0.1 above the floor minus that length; the 0.18 minimum
        // still applies when the centre sits low.
        double room = Math.max(0.18, biteCenter().y - (floorY() + 0.1 + r * TOOTH_LEN));
        return Math.min(want, room);
    }

    /** How far the rows have torn apart after the snap, 0-1: grows as the jaws fade. */
    private float torn() {
        // Only becomes nonzero after the snap, when jaws start decaying by 0.62 per tick, so the
        // tear grows from 0 toward 1 as the jaws fade out.
        return snapped ? Math.max(0.0F, 1.0F - jaws) : 0.0F;
    }

    /** The half-arc each jaw sweeps, narrowing as the rows tear apart. */
    private float sweep() {
        return JAW_SWEEP * (1.0F - 0.55F * torn());
    }

    /** Where a row sits: on the centre, or pushed along the aim, one row each way, as the mouth tears. */
    private Vec3 rowCenter(Vec3 center, float r, int row) {
        float torn = torn();
        // Rows are pushed along the aim in opposite directions, since row is -1 or 1; below 0.001
        // the centre is returned unchanged so no offset is computed before the snap.
        return torn <= 0.001F ? center : center.add(dir.scale(row * torn * r * 0.5));
    }

    /** Point at {@code radius} out from a row's centre, swung {@code angleFromAim} to the side. */
    private Vec3 onJaw(Vec3 center, double angleFromAim, double radius) {
        double a = yaw() + angleFromAim;
        return new Vec3(center.x - Math.sin(a) * radius, center.y, center.z + Math.cos(a) * radius);
    }

    /** One tooth's swing off the aim line, spread evenly across the jaw's arc. */
    private double toothAngle(int i, float sweep) {
        // TEETH_PER_JAW must be at least 2, or this divides by zero; with 7 teeth, t steps by 1/6
        // from 0 to 1.
        double t = (double) i / (TEETH_PER_JAW - 1);
        return (-sweep + sweep * 2.0 * t);
    }

    /** Root of one tooth, raised or lowered by its row's separation. */
    private Vec3 toothRoot(Vec3 center, float r, double sep, float sweep, int i, int row) {
        return onJaw(center, toothAngle(i, sweep), r).add(0.0, row * sep, 0.0);
    }

    /** A tooth's tip: pulled slightly toward the row's centre and pointing toward the other row. */
    private Vec3 toothTip(Vec3 center, float r, double sep, float sweep, int i, int row) {
        Vec3 root = toothRoot(center, r, sep, sweep, i, row);
        double len = r * TOOTH_LEN;
        Vec3 inward = new Vec3(center.x - root.x, 0.0, center.z - root.z);
        // A root sitting on the row centre has no inward direction, so the tip gets no inward pull
        // rather than normalizing a zero vector.
        if (inward.lengthSqr() > 1e-6) {
            inward = inward.normalize().scale(len * 0.28);
        } else {
            inward = Vec3.ZERO;
        }
        // Subtracting row * len makes the upper row (row 1) point down and the lower row (row -1)
        // point up, so the tips face each other.
        return root.add(inward).add(0.0, -row * len, 0.0);
    }

    @Override
    protected void onTick() {
        // Both decays run every tick; snap resets them to 1, so with factor 0.84 the flash drops
        // below its 0.03 draw threshold after about 20 ticks, and the burst drops below 0.05 after
        // about 8.
        flash *= 0.84F;
        burst *= 0.68F;

        // open, widen, then snap
        if (age < OPEN_END_TICK) {
            openJaws();
        } else if (age < SNAP_TICK) {
            widenJaws();
        }
        // Checked separately from the phase chain so the snap fires exactly once, on the first
        // tick at or past SNAP_TICK, even if earlier ticks were skipped.
        if (age >= SNAP_TICK && !snapped) {
            snap(jawRadius());
        }

        if (snapped) {
            gape = Math.max(0.0F, gape - 0.36F);
            // On the snap tick itself the jaws stay at full strength, so the teeth are drawn whole
            // for one tick before fading.
            if (age > snapTick) {
                jaws *= 0.62F;
            }
            // motes rising off the marks
            if (age % 3 == 0 && !marks.isEmpty()) {
                Vec3 at = targetCenter.add(marks.get(rnd.nextInt(marks.size())));
                mote(at.add(jitter(0.06)), new Vec3(0, 0.035, 0).add(jitter(0.01)),
                        14, 0.045F * scale, VIOLET, GLOW, -0.003F, 0.96F);
            }
        }
    }

    private void openJaws() {
        Vec3 at = mouth();
        // Flags make each phase's sounds play once, on the first tick of that phase.
        if (!opened) {
            opened = true;
            sound(at, SoundEvents.WOLF_GROWL, 0.75F, 0.55F);
            sound(at, SoundEvents.SOUL_ESCAPE.value(), 0.5F, 0.75F);
        }
        // At +0.22 per tick the jaws reach 1 after 5 ticks, and the gape (at +0.18) after 6, both
        // within the 8-tick opening.
        jaws = Math.min(1.0F, jaws + 0.22F);
        gape = Math.min(1.0F, gape + 0.18F);
        float m = maw();
        for (int i = 0; i < 2; i++) {
            mote(at.add(jitter(m * 0.5)), jitter(0.02), 8, 0.05F * scale, VIOLET, GLOW, 0.0F, 0.94F);
        }
        puff(at.add(jitter(m * 0.65)), jitter(0.015), 12, 0.18F, 0.02F, MURK, 0.3F);
    }

    private void widenJaws() {
        if (!driving) {
            driving = true;
            // the mouth arriving
            sound(body().getCenter(), SoundEvents.PHANTOM_SWOOP, 0.7F, 1.2F);
        }
        jaws = 1.0F;
        gape = 1.0F;
        // At +0.13 per tick the spread reaches 1 after 8 of the 12 widening ticks, so the jaw
        // radius settles before the snap.
        spread = Math.min(1.0F, spread + 0.13F);
        Vec3 at = mouth();
        float m = maw();
        // motes drawn back into the mouth
        for (int i = 0; i < 3; i++) {
            mote(at.add(jitter(m * 0.8)), dir.scale(-0.11).add(jitter(0.03)), 8, 0.05F * scale, GLOW, VIOLET, 0.0F, 0.95F);
        }
        if (age % 2 == 0) {
            puff(at.subtract(dir.scale(m * 0.7)).add(jitter(m * 0.6)), dir.scale(-0.06).add(jitter(0.02)),
                    14, 0.24F, 0.03F, MURK, 0.32F);
        }
    }

    private void snap(float r) {
        snapped = true;
        snapTick = age;
        flash = 1.0F;
        burst = 1.0F;

        sound(impactPoint, SoundEvents.PHANTOM_BITE, 1.0F, 0.65F);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.85F, 0.8F);
        sound(impactPoint, SoundEvents.WITHER_SHOOT, 0.5F, 0.6F);

        traumaNear(0.45F, 24.0);
        headbuttSelf(0.0F);
        strikeTarget(1.0F, React.COWER);

        // the tooth flash
        for (int i = 0; i < 28; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.5)).normalize();
            mote(impactPoint, out.scale(0.16 + rnd.nextDouble() * 0.3).add(0, 0.12, 0),
                    14 + rnd.nextInt(10), 0.07F * scale, rnd.nextBoolean() ? GLOW : PALE, VIOLET, 0.025F, 0.94F);
        }
        for (int i = 0; i < 10; i++) {
            puff(impactPoint.add(jitter(r * 0.6)), jitter(0.04), 16 + rnd.nextInt(8), 0.3F, 0.02F, MURK, 0.42F);
        }

        // Sounds, shake and flash still play on a miss; only the tooth marks are skipped.
        if (missed) {
            return; // the mouth closed on an empty plate
        }

        // the bite's marks: an upper and a lower row across the strike, kept off the floor
        // and stored relative to the target centre
        Vec3 out = new Vec3(impactPoint.x - targetCenter.x, 0, impactPoint.z - targetCenter.z);
        // When the impact point sits straight above or below the target centre, the horizontal
        // offset is zero, so the marks are pushed back along the aim instead.
        out = out.lengthSqr() > 1e-6 ? out.normalize() : dir.scale(-1.0);
        Vec3 across = aroundAim(0.0);
        double floor = floorY() + 0.12;
        for (int row = -1; row <= 1; row += 2) {
            for (int i = 0; i < MARKS_PER_ROW; i++) {
                // Spreads the marks evenly from -1 to 1; with 5 per row that gives -1, -0.5, 0,
                // 0.5, 1. MARKS_PER_ROW must be at least 2.
                double span = -1.0 + 2.0 * i / (MARKS_PER_ROW - 1);
                Vec3 p = impactPoint.add(across.scale(span * r * 0.85))
                        .add(0, row * r * 0.2, 0)
                        .add(out.scale(0.06))
                        .subtract(dir.scale(r * 0.1 * span * span)); // a hint of bend away from the strike
                // Marks are clamped to 0.12 above the lower foot level, so a low strike does not
                // bury the lower row.
                if (p.y < floor) {
                    p = new Vec3(p.x, floor, p.z);
                }
                marks.add(p.subtract(targetCenter));
            }
        }
    }

    @Override
    protected void onMissed() {
        // Clears marks left by a snap, so neither motes nor glow are drawn for a miss.
        marks.clear();
    }

    // --- render ------------------------------------------------------------------------

    /** Shared mark glow, 1 -> 0 from the snap to the end of the effect. */
    private float markGlow() {
        if (snapTick < 0) {
            return 0.0F;
        }
        // At least 1 so that a snap at or past the duration does not divide by zero; the glow then
        // drops linearly from 1 at the snap to 0 at the end.
        int span = Math.max(1, duration - snapTick);
        return Math.max(0.0F, 1.0F - (float) (age - snapTick) / span);
    }

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        Vec3 jaw = biteCenter();
        float r = jawRadius();
        double sep = separation(r);
        float sweep = sweep();

        // The open maw: a glowing plate across the mouth, skipped while the effect is dying.
        if (jaws > 0.04F && gape > 0.04F && !dying) {
            Vec3 at = mouth();
            float m = maw();
            float lit = jaws * gape;
            FxGeometry.disc(b, cam, at.add(dir.scale(m * 0.15)), dir, m * 1.05F, 16,
                    GLOW, VIOLET, 0.32F * lit * fade, 0.0F);
            // the throat behind the mouth
            FxGeometry.sphereBand(b, cam, at, dir, m * 0.8F * lit, -1.35F, 1.35F, 2, 10,
                    VIOLET, GLOW, 0.22F * lit * fade, 0.34F * lit * fade);
        }

        // The snap: rings at the strike and a flash of teeth driving outward.
        if (flash > 0.03F) {
            MoveFxDraw.camRing(b, cam, left, up, impactPoint,
                    (0.35F + (1.0F - flash) * 1.9F) * scale, 0.18F * scale, VIOLET, 0.55F * flash * fade, 26);
            MoveFxDraw.camRing(b, cam, left, up, impactPoint,
                    (0.18F + (1.0F - flash) * 1.1F) * scale, 0.09F * scale, GLOW, 0.45F * flash * fade, 20);
            for (int row = -1; row <= 1; row += 2) {
                Vec3 rc = rowCenter(jaw, r, row);
                for (int i = 0; i < TEETH_PER_JAW; i++) {
                    Vec3 tip = toothTip(rc, r, sep, sweep, i, row);
                    // Measured from the bite centre rather than the row centre, so after the rows
                    // tear apart the teeth still drive outward from one common point.
                    Vec3 drive = tip.subtract(jaw);
                    // a tip on the bite centre has no direction of its own: drive it back along the aim
                    drive = drive.lengthSqr() < 1e-6 ? dir.scale(-1.0) : drive.normalize();
                    FxGeometry.cylinder(b, cam, tip, tip.add(drive.scale(r * (0.35 + 0.5 * (1.0F - flash)))),
                            r * 0.09F * flash, 0.01F, 7, GLOW, VIOLET, 0.8F * flash * fade, 0.0F);
                }
            }
            FxGeometry.starBurst(b, cam, left, up, impactPoint.x, impactPoint.y, impactPoint.z,
                    0.3F, 0.11F, 6, GLOW, PALE, 0.3F * flash * fade, t * 0.25F);
        }

        // Tooth marks: a pulsing glow and a ring at each mark, fading out after the snap.
        float glowLeft = markGlow();
        if (glowLeft > 0.01F) {
            float pulse = 0.72F + 0.28F * (float) Math.sin(t * 0.32);
            float mr = r * 0.1F;
            for (int i = 0; i < marks.size(); i++) {
                Vec3 off = marks.get(i);
                Vec3 at = targetCenter.add(off);
                // horizontal normal out from the target centre
                Vec3 nrm = new Vec3(off.x, 0, off.z);
                // A mark straight above or below the target centre has no horizontal offset, so it
                // is faced back along the aim.
                nrm = nrm.lengthSqr() > 1e-6 ? nrm.normalize() : dir.scale(-1.0);
                // a glow hugging the mark
                FxGeometry.sphereBand(b, cam, at.subtract(nrm.scale(mr * 0.5)), nrm, mr, -1.2F, 1.2F, 2, 8,
                        VIOLET, GLOW, 0.85F * glowLeft * pulse * fade, 0.6F * glowLeft * fade);
                // a ring at the bite point
                MoveFxDraw.camRing(b, cam, left, up, at, mr * 1.7F, 0.045F * scale, VIOLET, 0.75F * glowLeft * pulse * fade, 8);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // A black maw behind the opening, then the snap's dark sphere at the strike.
        if (jaws > 0.04F) {
            Vec3 at = mouth();
            float m = maw();
            FxGeometry.sphereBand(fog, cam, at, dir, m * (0.5F + 0.5F * gape), -1.35F, 1.35F, 2, 10,
                    BLACK, MURK, 0.82F * jaws * fade, 0.46F * jaws * fade);
        }
        if (burst > 0.05F) {
            // Sized from the current jaw radius, which by the snap has fully spread, and shrinks
            // with the burst level.
            FxGeometry.sphereBand(fog, cam, impactPoint, new Vec3(0, 1, 0), jawRadius() * 1.15F * burst, -1.57F, 1.57F, 3, 12,
                    BLACK, BLACK, 0.8F * burst * fade, 0.45F * burst * fade);
        }
    }
}
