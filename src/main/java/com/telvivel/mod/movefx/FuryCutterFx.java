/*
 * Plays the Fury Cutter visual and sound effect, tick by tick, from timings fixed in the
 * constructor. onTick walks through the phases: whetting up to whetEnd, closing until cutOne, two
 * cuts at cutOne and cutTwo, then hold, which releases and fades the seams after holdEnd. Cuts add
 * Seam records, stored relative to the target's centre, and all phases add Chip records that
 * advanceChips moves each tick. The whet and swing levels, the seams and the chips are shared
 * state that renderCore and renderDark read to draw the glowing parts and the dark chitin chips.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Fury Cutter. The edge is whetted at the caster's hand, then two cuts land on the target: the first opens a short
 *  seam, the second a longer, steeper one with a flash, a ring and dust on the ground. Both cuts throw dark chitin
 *  chips that fall and settle on the floor; the seams fade out after the hold. */
final class FuryCutterFx extends AbstractMoveFx {

    private static final int EMERALD = 0xFF16B85C;
    private static final int EMERALD_DEEP = 0xFF0A6B37;
    private static final int LIME = 0xFFA6FF4E;
    private static final int EDGE_WHITE = 0xFFF2FFE6;
    private static final int CHITIN = 0xFF2C6033;
    private static final int CHITIN_DARK = 0xFF13301A;
    private static final int CHAFF = 0xFF3B4032;

    /**
     * One cut line on the target. offset is kept relative to targetCenter so the seam moves with
     * the target; along is a unit line direction; born is the tick it was cut; lit is a 0..1
     * brightness that only starts decaying after the hold.
     */
    private static final class Seam {
        Vec3 offset;
        Vec3 along;
        Vec3 entry;
        double length;
        double width;
        int born;
        float lit;
    }

    /**
     * A falling chitin chip. prev holds the last tick's position so renderDark can interpolate
     * between ticks.
     */
    private static final class Chip {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 heading = UP;
        Vec3 roll;
        /**
         * NaN means no floor height has been sampled yet; advanceChips samples it once, on the
         * first tick the chip moves downward.
         */
        double floor = Double.NaN;
        float size;
        int age;
        int life;
    }

    private final List<Seam> seams = new ArrayList<>();
    /**
     * Shared with renderDark; throwChips never lets this list grow past MAX_CHIPS.
     */
    private final List<Chip> chips = new ArrayList<>();
    private final int whetEnd;
    private final int cutOne;
    private final int cutTwo;
    private final int holdEnd;
    /**
     * One-shot guards: each makes its sound, gesture or cut happen on exactly one tick.
     */
    private boolean whetted;
    private boolean thrown;
    private boolean closed;
    private boolean firstCut;
    private boolean secondCut;
    private boolean released;
    /**
     * whet ramps 0..1 during whetting and decays after the first cut; swing ramps 0..1 while
     * closing, is set to 1 by each cut and decays after the second cut.
     */
    private float whet;
    private float swing;
    /**
     * Ground point under the second cut; it stays null until then, and drawSeam only draws the
     * ground ring once it is set.
     */
    private Vec3 cutGround;

    FuryCutterFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        // With duration 44: rip = 4, bite = 1 + 20 = 21, floor 20, ceiling 27 - 4 = 23, so cutOne
        // = 21 and cutTwo = 25. Subtracting rip from the ceiling keeps the second cut inside the
        // contact window as well.
        int rip = Math.max(2, Math.round(duration * RIP_GAP));
        int bite = LEAD_SIDE + Math.round(duration * PUNCH_BITE);
        int floorFirstCut = Math.round(duration * CONTACT_MIN);
        int ceilFirstCut = Math.round(duration * CONTACT_MAX) - rip;
        cutOne = Mth.clamp(bite, floorFirstCut, ceilFirstCut);
        cutTwo = cutOne + rip;
        // whetEnd ends at least two ticks before the first cut, so closing gets some ticks; with
        // duration 44 it is 11.
        whetEnd = Math.max(2, Math.min(cutOne - 2, beat(WHET_END)));
        // holdEnd leaves at least five ticks of hold after cutTwo and stops two ticks short of the
        // end; with duration 44 it is min(42, max(30, 34)) = 34.
        holdEnd = Math.min(duration - 2, Math.max(cutTwo + 5, beat(HOLD_NOMINAL)));
    }

    private final Entity user;

    private static final long EDGE_WINDOW_MS = 240L;
    private static final double EDGE_WIDE = 0.055;
    private static final double SEAM_LEN_ONE = 0.95;
    private static final double SEAM_LEN_TWO = 1.9;
    private static final double SEAM_WIDE_ONE = 0.16;
    private static final double SEAM_WIDE_TWO = 0.32;
    private static final double SEAM_ROLL_ONE = 0.22;
    private static final double SEAM_ROLL_TWO = -0.85;
    private static final int CORD_SIDES = 6;
    private static final int CHIPS_ONE = 8;
    private static final int CHIPS_TWO = 18;
    private static final int CHIPS_SNAP = 10;

    /**
     * Cap on live chips; throwChips stops adding once it is reached, so late throws may add fewer
     * chips than asked.
     */
    private static final int MAX_CHIPS = 34;
    /**
     * Reference duration that the nominal tick counts in beat() are written for.
     */
    private static final int NOMINAL = 44;
    private static final int WHET_END = 11;
    private static final int HOLD_NOMINAL = 34;
    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;
    private static final float PUNCH_BITE = 0.46f;
    private static final float RIP_GAP = 0.10f;

    private static final int LEAD_SIDE = +1;

    /**
     * Chips rest this far above the sampled floor instead of on it.
     */
    private static final double REST_LIFT = 0.05;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static float clamp01(float k) {
        return k < 0f ? 0f : (k > 1f ? 1f : k);
    }

    private int beat(int nominal) {
        // Rescales a tick count written for a 44-tick run, e.g. nominal 11 at duration 88 gives
        // 22; it is never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private AABB body() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        // With no posed box and no live user, a box is built around source, reaching 1.2 below it
        // and 0.4 above.
        return (user == null || user.isRemoved())
                ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6))
                : drawnBox(user);
    }

    private double reach() {
        AABB box = body();
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        // Longest side of the caster box; degenerate boxes fall back to 1.0 so sizes derived from
        // it never collapse to zero.
        return longest > 1e-3 ? longest : 1.0;
    }

    private double victimSpan() {
        AABB box = posedTargetBox();
        if (box == null) box = targetBox;
        // Victim width from the larger horizontal side, used to scale the seams and chip spread.
        double span = Math.max(box.getXsize(), box.getZsize());
        return span > 1e-3 ? span : 1.0;
    }

    /** Horizontal aim - the lunge and edge follow it; the seams cut across it. */
    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // Aim straight up or down has no horizontal part, so +X is used instead.
        return flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    private Vec3 flatSide() {
        Vec3 s = flatAim().cross(UP);
        return s.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    /** The moving edge sits at the main hand, out front of the body. */
    private Vec3 edgeAt() {
        AABB box = body();
        // Starts half the box width in front of the body centre and lets mainHand place it.
        return mainHand(box.getCenter().add(flatAim().scale(box.getXsize() * 0.5)));
    }

    private Vec3 floorUnder(Vec3 at) {
        // Drops the point onto the surface below it, using the caster's ground height as the
        // search reference.
        return new Vec3(at.x, surfaceUnder(at.x, at.z, casterGround().y), at.z);
    }

    /** The casting foot, floored - where the whet grinds at the ground. */
    private Vec3 footGround() {
        Vec3 foot = leadFoot(null);
        return foot != null ? floorUnder(foot) : casterGround();
    }

    private int targetId() {
        Entity t = targetEntity();
        // -1 is passed when there is no target entity.
        return t == null ? -1 : t.getId();
    }

    private Vec3 seamAt(Seam s) {
        return targetCenter.add(s.offset);
    }

    @Override
    protected void onTick() {
        // The punch gesture is sent once, on the first tick, and spans the whole duration.
        if (age == 1 && !thrown) {
            thrown = true;
            if (user != null) RigGestures.punch(user.getId(), 1, duration, targetId());
        }
        if (age <= whetEnd) {
            whetting();
        } else if (age < cutOne) {
            closing();
        }
        // Checked with >= and a flag rather than ==, so each cut still happens once even if a tick
        // value is passed over.
        if (age >= cutOne && !firstCut) cut(false);
        if (age >= cutTwo && !secondCut) cut(true);
        // The hold starts the tick after the second cut, not on the cut tick itself.
        if (secondCut && age > cutTwo) {
            hold();
        }
        advanceChips();
        // The whet glow shrinks by 22% per tick once the first cut lands.
        if (firstCut) whet *= 0.78f;
        if (age > cutTwo) swing *= 0.80f;
    }

    /** The whetting: motes drift from the body toward the emerald edge while the scrape sounds. */
    private void whetting() {
        // whetEnd is at least 2, so the step is finite; after whetEnd ticks whet reaches 1.
        whet = Math.min(1f, whet + 1f / whetEnd);
        if (!whetted) {
            whetted = true;
            sound(body().getCenter(), SoundEvents.SILVERFISH_AMBIENT, 0.45f, 1.4f);
            sound(body().getCenter(), SoundEvents.AXE_SCRAPE, 0.4f, 0.62f);
        }
        Vec3 edge = edgeAt();
        for (int i = 0; i < 2; i++) {
            Vec3 from = onCasterBody();
            Vec3 toward = edge.subtract(from);
            // Skips a mote when the body point coincides with the edge and there is no direction
            // to normalize.
            if (toward.lengthSqr() < 1e-6) continue;
            mote(from, toward.normalize().scale(0.06 + rnd.nextDouble() * 0.05), 12 + rnd.nextInt(6),
                    0.04f * scale, EMERALD, LIME, 0f, 0.95f);
        }
        // Dust kicks up where the foot stands
        if ((age % 2) == 0) {
            Vec3 foot = footGround();
            puff(foot.add(jitter(0.14)).add(0, 0.04, 0),
                    flatAim().scale(-0.05).add(jitter(0.02)).add(0, 0.035, 0),
                    18 + rnd.nextInt(8), 0.18f, 0.028f, CHAFF, 0.24f, 0.002f * 1.1f, 0.93f);
            sound(foot, SoundEvents.GRASS_BREAK, 0.26f, 1.25f);
        }
    }

    /** The swing builds up before the first cut, shedding motes off the edge. */
    private void closing() {
        whet = 1f;
        swing = Math.min(1f, swing + 0.26f);
        if (!closed) {
            closed = true;
            sound(body().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 1.3f);
        }
        Vec3 edge = edgeAt();
        for (int i = 0; i < 3; i++) {
            mote(edge.add(jitter(reach() * 0.09)), flatAim().scale(-0.1).add(jitter(0.03)),
                    8 + rnd.nextInt(5), 0.045f * scale, LIME, EMERALD, 0f, 0.94f);
        }
        // Dust travels along the ground from the caster toward the target as the swing closes in
        if ((age % 2) == 0) {
            // Progress of the dust from caster to target; with whetEnd 11 and cutOne 21 it runs
            // from 0.1 at tick 12 to 0.9 at tick 20.
            double k = (age - whetEnd) / (double) Math.max(2, cutOne - whetEnd);
            Vec3 from = casterGround();
            Vec3 to = groundAt(targetCenter.x, targetCenter.z);
            // The lerp is done on the flattened points, and groundAt then sets the height, so
            // slopes between caster and target don't skew the path.
            Vec3 on = new Vec3(from.x, 0, from.z).lerp(new Vec3(to.x, 0, to.z), k);
            Vec3 at = groundAt(on.x, on.z);
            puff(at.add(jitter(0.2)).add(0, 0.04, 0),
                    flatAim().scale(-0.06).add(0, 0.035, 0),
                    18 + rnd.nextInt(8), 0.20f, 0.030f, CHAFF, 0.24f, 0.002f, 0.93f);
        }
    }

    private void cut(boolean doubled) {
        Seam s = new Seam();
        s.entry = dir;
        // impactPoint is stored relative to the target centre, so seamAt follows the target if it
        // moves.
        s.offset = impactPoint.subtract(targetCenter);
        s.born = age;
        s.lit = 1f;
        double span = victimSpan();
        s.length = span * (doubled ? SEAM_LEN_TWO : SEAM_LEN_ONE);
        s.width = span * (doubled ? SEAM_WIDE_TWO : SEAM_WIDE_ONE);
        s.along = seamAlong(doubled ? SEAM_ROLL_TWO : SEAM_ROLL_ONE);
        // On a miss no seam is kept, but the swing, sounds, spray and chips below still play.
        if (!missed) {
            seams.add(s);
        }
        // Each cut snaps the swing back to full brightness.
        swing = 1f;
        Vec3 at = seamAt(s);
        if (!doubled) {
            firstCut = true;
            strikeTarget(0.70f, AbstractMoveFx.React.SNAP);
            traumaNear(0.22f, 22.0);
            sound(at, SoundEvents.AXE_SCRAPE, 0.75f, 1.15f);
            sound(at, SoundEvents.CALCITE_HIT, 0.6f, 1.3f);
            sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.7f, 1.25f);
            spray(s, 16, 0.22);
            throwChips(at, CHIPS_ONE, span * 0.22, 0.6);
        } else {
            secondCut = true;
            // Stored before the ring loop, which places its puffs around it, and later read by
            // drawSeam for the ground ring.
            cutGround = groundAt(at.x, at.z);
            strikeTarget(1.30f, AbstractMoveFx.React.SPIN);
            traumaNear(0.5f, 28.0);
            sound(at, SoundEvents.PLAYER_ATTACK_STRONG, 1f, 0.95f);
            sound(at, SoundEvents.GRINDSTONE_USE, 0.8f, 1.25f);

            sound(at, SoundEvents.BAMBOO_BREAK, 0.75f, 0.7f);
            sound(at, SoundEvents.AZALEA_LEAVES_BREAK, 0.6f, 0.62f);
            // CHIPS_SNAP * 3 gives 30 motes for the second cut, against 16 for the first.
            spray(s, CHIPS_SNAP * 3, 0.34);
            throwChips(at, CHIPS_TWO, span * 0.32, 1.0);
            // A ring of dust bursts outward on the ground under the cut
            for (int i = 0; i < 12; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 on = groundAt(cutGround.x + flat.x * 0.55, cutGround.z + flat.z * 0.55);
                puff(on.add(0, 0.05, 0),
                        flat.scale(0.06 + rnd.nextDouble() * 0.05).add(0, 0.03, 0),
                        24 + rnd.nextInt(12), 0.28f, 0.044f, CHAFF, 0.30f, 0.0018f, 0.94f);
            }
        }
    }

    private void hold() {
        // Until holdEnd the seams keep full brightness while motes drip off the target every other
        // tick.
        if (age <= holdEnd) {
            if ((age % 2) == 0) {
                mote(onTargetBody(), new Vec3(0, -0.03, 0).add(jitter(0.02)), 20,
                        0.04f * scale, EMERALD, CHITIN, 0.003f, 0.965f);
            }
            return;
        }
        if (!released) {
            released = true;
            // Chips burst from the newest seam, or from impactPoint when no seam was kept.
            Vec3 at = seams.isEmpty() ? impactPoint : seamAt(seams.get(seams.size() - 1));
            sound(at, SoundEvents.GLASS_BREAK, 0.55f, 1.35f);
            sound(at, SoundEvents.SWEET_BERRY_BUSH_BREAK, 0.45f, 0.66f);
            throwChips(at, CHIPS_SNAP, victimSpan() * 0.26, 0.5);
        }
        for (Seam s : seams) {
            // After release lit drops 20% per tick; after 18 ticks it is about 0.018, below
            // drawSeam's 0.02 cutoff.
            s.lit *= 0.80f;
        }
    }

    /** The seam line, rolled by 'roll' radians toward vertical - 0 horizontal, negative dips toward the feet. */
    private Vec3 seamAlong(double roll) {
        Vec3 lat = flatSide();
        Vec3 line = lat.scale(Math.cos(roll)).add(0, Math.sin(roll), 0);
        // Rotates the horizontal side vector up by roll: 0.22 tilts it slightly upward, while
        // -0.85 gives cos 0.66 and sin -0.75, a steep downward slant.
        return line.lengthSqr() < 1e-6 ? lat : line.normalize();
    }

    private void spray(Seam s, int count, double force) {
        for (int i = 0; i < count; i++) {
            // Each direction mixes a random amount along the seam (-1..1), a push along the strike
            // (0.25..0.55) and a vertical part (-0.12..0.28).
            Vec3 out = s.along.scale((rnd.nextDouble() - 0.5) * 2.0)
                    .add(s.entry.scale(0.25 + rnd.nextDouble() * 0.3))
                    .add(0, (rnd.nextDouble() - 0.3) * 0.4, 0);
            if (out.lengthSqr() < 1e-6) continue;
            mote(onTargetBody(), out.normalize().scale(force * (0.6 + rnd.nextDouble() * 0.8))
                            .add(0, 0.09, 0),
                    14 + rnd.nextInt(12), 0.06f * scale,
                    rnd.nextBoolean() ? LIME : EDGE_WHITE, EMERALD, 0.028f, 0.94f);
        }
    }

    @Override
    protected void onMissed() {
        seams.clear();
    }

    private void throwChips(Vec3 from, int count, double spread, double force) {
        // Both the requested count and MAX_CHIPS bound the loop.
        for (int i = 0; i < count && chips.size() < MAX_CHIPS; i++) {
            Chip c = new Chip();
            c.pos = from.add(jitter(spread));
            c.prev = c.pos;
            Vec3 out = flatSide().scale((rnd.nextDouble() - 0.5) * 1.8)
                    .add(flatAim().scale((rnd.nextDouble() - 0.35) * 1.0))
                    .add(0, 0.40 + rnd.nextDouble() * 0.55, 0);
            // The upward part is at least 0.40, and every caller passes a positive force, so vel
            // has a length to normalize on the next line.
            c.vel = out.scale((0.14 + rnd.nextDouble() * 0.11) * force);
            c.heading = c.vel.normalize();
            c.roll = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5);
            // A zero roll axis is replaced by UP so the shard always has an orientation.
            if (c.roll.lengthSqr() < 1e-6) c.roll = UP;
            c.size = (float) (0.045 + rnd.nextDouble() * 0.05) * scale;
            c.life = 48 + rnd.nextInt(26);
            chips.add(c);
        }
    }

    private void advanceChips() {
        Iterator<Chip> it = chips.iterator();
        while (it.hasNext()) {
            Chip c = it.next();
            c.prev = c.pos;
            c.vel = c.vel.add(0, -0.03, 0).scale(0.955);
            c.pos = c.pos.add(c.vel);
            if (c.vel.y < 0) {
                // The floor is sampled once, where the chip first starts falling; later sideways
                // drift doesn't resample it.
                if (Double.isNaN(c.floor)) c.floor = surfaceUnder(c.pos.x, c.pos.z, c.pos.y);
                // Landing pins the chip to the rest height, removes vertical speed and keeps 35%
                // of horizontal speed; gravity then pulls it below again each tick and it is
                // re-pinned.
                if (c.pos.y < c.floor + REST_LIFT) {
                    c.pos = new Vec3(c.pos.x, c.floor + REST_LIFT, c.pos.z);
                    c.vel = new Vec3(c.vel.x * 0.35, 0, c.vel.z * 0.35);
                }
            }
            // Below a speed of 0.01 the last heading is kept, so settled chips don't spin toward a
            // tiny or zero vector.
            if (c.vel.lengthSqr() > 1e-4) c.heading = c.vel.normalize();
            // Chips are removed once age reaches life, which is between 48 and 73 ticks.
            if (++c.age >= c.life) it.remove();
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Skipped once the overall fade is nearly gone; whet, edge and seams draw in that order.
        if (fade <= 0.03f) return;
        drawWhet(buffer, cam, camLeft, camUp, t);
        drawEdge(buffer, cam, camLeft, camUp);
        drawSeams(buffer, cam, camLeft, camUp, t);
    }

    private void drawWhet(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The whet glow is hidden from the second cut on, and while dying.
        if (whet <= 0.03f || secondCut || dying) return;
        Vec3 edge = edgeAt();
        float r = (float) (reach() * 0.11) * whet;
        FxGeometry.puff(buffer, cam, camLeft, camUp, edge.x, edge.y, edge.z,
                r * 1.7f, EMERALD, EMERALD_DEEP, 0.36f * whet * fade, 10);
        FxGeometry.puff(buffer, cam, camLeft, camUp, edge.x, edge.y, edge.z,
                r, LIME, EDGE_WHITE, 0.52f * whet * fade, 10);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, edge.x, edge.y, edge.z,
                r * 2.0f, r * 0.45f, 4, EDGE_WHITE, LIME, 0.26f * whet * fade, t * 0.45f);
    }

    private void drawEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (swing <= 0.03f || dying) return;
        float lit = 0.9f * swing * fade;
        float wide = (float) (reach() * EDGE_WIDE);
        // Trail the lead arm first, falling back to the other arm
        boolean drew = false;
        if (hasHands()) {
            // The || short-circuit tries the lead arm first and only tries the other arm when the
            // lead arm draws nothing.
            drew = edgeFlow(buffer, cam, camLeft, camUp, LEAD_SIDE, EDGE_WINDOW_MS,
                    wide, EMERALD, LIME, lit)
                    || edgeFlow(buffer, cam, camLeft, camUp, -LEAD_SIDE, EDGE_WINDOW_MS,
                    wide, EMERALD, LIME, lit);
        }
        if (drew) return;
        AABB box = body();
        // No hand trail was drawn - render an edge computed from the body box instead
        double r = reach();
        Vec3 lead = box.getCenter().add(flatAim().scale(box.getXsize() * 0.5));
        // The fallback edge trails behind and to the lead side of the front point, and its length
        // grows with swing.
        Vec3 back = lead.subtract(flatAim().scale(r * 0.55 * swing))
                .subtract(flatSide().scale(r * 0.40 * swing * LEAD_SIDE));
        FxGeometry.cylinder(buffer, cam, lead, back, (float) (r * 0.13) * swing,
                0.03f * scale, 10, EMERALD, LIME, 0.32f * swing * fade, 0f);
        // Three stacked streaks trail the swing
        for (int i = 0; i < 3; i++) {
            // Vertical offsets run -0.05r, 0, +0.05r at the front and -0.04r, 0, +0.04r at the
            // back, so the three streaks fan out slightly forward.
            FxGeometry.segment(buffer, cam, camLeft, camUp,
                    lead.add(0, r * (0.05 * i - 0.05), 0), back.add(0, r * (0.04 * i - 0.04), 0),
                    0.04f * scale, LIME, 0.34f * swing * fade);
        }
    }

    private void drawSeams(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (int i = 0; i < seams.size(); i++) {
            Seam s = seams.get(i);
            // The doubled look follows list position: any seam after the first gets the flash and
            // rings.
            boolean doubled = i > 0;
            // Opens over four ticks of render time; a seam born at tick 21 is half open at t = 23.
            float open = clamp01((t - s.born) / 4f);
            if (open <= 0f) continue;
            drawSeam(buffer, cam, camLeft, camUp, s, open, doubled, t);
        }
    }

    private void drawSeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          Seam s, float open, boolean doubled, float t) {
        float a = s.lit * fade;
        if (a <= 0.02f) return;
        Vec3 mid = seamAt(s);
        // Half-length grows from 45% to 100% of half the seam length as the seam opens; at open
        // 0.5 it is 0.725 × length / 2.
        double len = s.length * (0.45 + 0.55 * open) * 0.5;
        Vec3 from = mid.subtract(s.along.scale(len));
        Vec3 to = mid.add(s.along.scale(len));
        // The width axis is perpendicular to both the cut line and the strike; when those are
        // parallel, UP is used instead.
        Vec3 across = s.along.cross(s.entry);
        across = across.lengthSqr() < 1e-6 ? UP : across.normalize();
        // Width starts at 65% and reaches full once the seam is open.
        Vec3 span = across.scale(s.width * 0.5 * (1f - 0.35f * (1f - open)));
        // The opening itself: bright along the cut line, fading out toward both rims
        int glow = doubled ? EDGE_WHITE : LIME;
        // Two quads, one on each side of the line, each going from the core colour at full alpha
        // on the line to zero alpha at the rim.
        quadFade(buffer, cam, from, to, span, EMERALD, glow, a);
        quadFade(buffer, cam, from, to, span.scale(-1), EMERALD, glow, a);
        // The cord standing in the cut
        float cord = (float) (s.width * 0.14);
        FxGeometry.cylinder(buffer, cam, from, to, cord, cord, CORD_SIDES, glow, EDGE_WHITE, 0.55f * a, 0.8f * a);
        // Light shards flaring past the cord ends
        FxGeometry.shard(buffer, cam, mid, to.add(s.along.scale(s.length * 0.14)),
                (float) (s.width * 0.16), EMERALD, glow, 0.45f * a);
        FxGeometry.shard(buffer, cam, mid, from.subtract(s.along.scale(s.length * 0.14)),
                (float) (s.width * 0.16), EMERALD, glow, 0.45f * a);
        if (!doubled) return;
        // The second cut adds a flash in front of the seam
        Vec3 flash = mid.subtract(s.entry.scale(s.width * 0.35));
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, flash.x, flash.y, flash.z,
                (float) (s.width * 1.1 * (0.6f + 0.4f * open)), (float) (s.width * 0.22),
                4, EDGE_WHITE, LIME, 0.40f * a, t * 0.25f);
        // A ring widening around the cut, facing along the strike
        FxGeometry.ringDir(buffer, cam, mid.x, mid.y, mid.z, s.entry,
                (float) (s.width * (0.8 + 2.2 * open)), (float) (s.width * 0.13 * (1f - open) + 0.01),
                LIME, 0.45f * a, 20);
        // And a ring on the ground under it
        if (cutGround != null) {
            FxGeometry.ring(buffer, cam, cutGround.x, cutGround.y + 0.04, cutGround.z,
                    (float) (s.length * (0.35 + 0.75 * open)), (float) (s.width * 0.22),
                    EMERALD, 0.28f * a, 24);
        }
    }

    private static void quadFade(VertexConsumer buffer, Vec3 cam, Vec3 from, Vec3 to, Vec3 out,
                                 int rim, int core, float alpha) {
        Vec3 fo = from.add(out);
        Vec3 to2 = to.add(out);
        FxGeometry.quadShaded(buffer, cam,
                from.x, from.y, from.z, core, alpha, to.x, to.y, to.z, core, alpha,
                to2.x, to2.y, to2.z, rim, 0f,
                fo.x, fo.y, fo.z, rim, 0f);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.04f) return;
        // Fraction of the current tick, clamped to 0..1, used to interpolate each chip from prev
        // to pos.
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Chip c : chips) {
            Vec3 at = c.prev.lerp(c.pos, pt);
            // The opacity factor stays at its 0.85 ceiling until about 71% of life remains, then
            // falls to 0.25 at removal.
            float left = 1f - c.age / (float) c.life;
            FxGeometry.shard(fog, cam, at, at.add(c.heading.scale(c.size * 3.0)),
                    c.size * 0.6f, c.roll, CHITIN_DARK, CHITIN, Math.min(0.85f, 0.85f * left + 0.25f) * fade);
        }
    }
}
