/*
 * Plays a timed False Swipe effect on a target. Each tick, onTick measures the cut length from the
 * target's drawn box and runs the phases due at the current age: start, measuring, cut, arrest and
 * settling. Those phases write the fade levels rule, gauge, seam, stop and thread, and the render
 * methods read them for alpha and size, so what is drawn follows the tick state. The cut line is
 * fixed by sight or onMissed as an offset from the target centre plus two unit directions, and
 * nothing is drawn until it is fixed.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * False Swipe: a measuring rule is laid along a cut line on the target, the cut lands
 * as a glowing seam, then stops short in a braked arrest and is held by a pulsing thread.
 */
final class FalseSwipeFx extends AbstractMoveFx {

    /**
     * Opaque ARGB colours, from near white down to dark brown and dust.
     */
    private static final int CHALK = 0xFFFFFBF0, PALE = 0xFFF0E9DA, TAN = 0xFFB9A688,
            HIDE = 0xFF5C5145, HIDE_DARK = 0xFF2A2420, DUST = 0xFF6E6154;

    /**
     * Reference duration in ticks; the other nominal tick counts are set against it and rescaled
     * by beat.
     */
    private static final int NOMINAL = 44;
    private static final int MEASURE_NOMINAL = 14;
    private static final int SIGHT_BY = 6;
    private static final int ARREST_NOMINAL = 4;
    private static final int SCAR_NOMINAL = 34;
    private static final float PUNCH_CONTACT = 0.46f;
    private static final float BITE_TO = 0.62f;
    private static final int LEAD = 1;
    private static final int RULE_MARKS = 5;
    private static final int SEAM_POINTS = 7;
    private static final int CAP_SIDES = 14;
    private static final int BRAKE_SHARDS = 2;
    private static final int CHIPS = 11;
    private static final double CUT_SPAN = 0.72;
    private static final double SEAM_LIFT = 0.10;
    private static final double FLOOR_LIFT = 0.04;
    private static final float GRIT_FALL = 0.0018f, GRIT_DRAG = 0.944f;

    private final Entity user;
    /**
     * Phase ticks from the constructor, in rising order: measureEnd < land <= arrest < scar.
     */
    private final int measureEnd, sightBy, land, arrest, scar;

    /**
     * Kept relative to targetCenter so the cut moves with the target; null until sighted.
     */
    private Vec3 cutOffset;
    private Vec3 cutAlong = new Vec3(0, 1, 0);
    private Vec3 cutOut = new Vec3(1, 0, 0);
    private float cutLen;

    /**
     * Phase levels, each kept within 0 to 1.
     */
    private float rule, gauge, seam, stop, thread;
    private boolean sighted, cut, halted;

    FalseSwipeFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        // For duration 44, beat returns its input unchanged: measureEnd 14, sightBy 6, land
        // max(15, ceil(20.24)) = 21, arrest min(27, 25) = 25, scar 34. For duration 22: 7, 3, 11,
        // 13, 17.
        this.measureEnd = Math.max(3, beat(MEASURE_NOMINAL));
        this.sightBy = Math.max(2, Math.min(measureEnd - 1, beat(SIGHT_BY)));
        this.land = Math.max(measureEnd + 1, (int) Math.ceil(duration * PUNCH_CONTACT));
        this.arrest = Math.min(Math.round(duration * BITE_TO), land + Math.max(2, beat(ARREST_NOMINAL)));
        // The upper bound is raised to at least arrest + 2 so clamp never gets a maximum below its
        // minimum on short durations.
        this.scar = Mth.clamp(beat(SCAR_NOMINAL), arrest + 2, Math.max(arrest + 2, duration - 2));
    }

    private int beat(int nominal) {
        // Rescales a nominal tick count to this duration, never below 1; with duration 10, beat(4)
        // = round(0.91) = 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private int targetId() {
        Entity t = targetEntity();
        return t == null ? -1 : t.getId();
    }

    private AABB box() {
        // Without a live user, uses a 1.2-wide box reaching 1.2 below and 0.4 above the source
        // point.
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6)) : drawnBox(user);
    }

    private AABB drawnBody() {
        AABB posed = posedUserBox();
        return posed != null ? posed : box();
    }

    private AABB drawnVictim() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private double casterSpan() {
        AABB b = drawnBody();
        return Math.max(b.getXsize(), b.getZsize());
    }

    /** The cut length, taken from the largest extent of the target's drawn box. */
    private float measureCut() {
        AABB v = drawnVictim();
        // A target box 0.6 wide and 1.8 tall gives 1.8 * 0.72 = 1.296.
        return (float) (Math.max(v.getYsize(), Math.max(v.getXsize(), v.getZsize())) * CUT_SPAN);
    }

    private float length() {
        // onTick sets cutLen on every tick, so measureCut is called here only before the first
        // tick.
        return cutLen > 0 ? cutLen : measureCut();
    }

    private Vec3 cutMid() {
        // Before sighting, the cut centres on the impact point.
        return cutOffset == null ? impactPoint : targetCenter.add(cutOffset);
    }

    private Vec3 cutFrom() {
        // The start end always sits a full half length behind the middle.
        return cutMid().subtract(cutAlong.scale(length() * 0.5));
    }

    private Vec3 cutTo() {
        // The far end grows with seam, from 0.05 of the half length at seam 0 to the full half
        // length at seam 1, and draws back as seam decays after scar.
        return cutMid().add(cutAlong.scale(length() * 0.5 * Math.max(0.05f, seam)));
    }

    private void sight() {
        sighted = true;
        Vec3 at = onTargetBody();
        cutOffset = at.subtract(targetCenter);
        // If the sighted point is the target centre, the outward face falls back to facing back
        // along dir.
        cutOut = cutOffset.lengthSqr() > 1.0E-6 ? cutOffset.normalize() : dir.scale(-1);
        Vec3 sweep = handSweep(1, 240L);
        if (sweep == null) sweep = handSweep(-1, 240L);
        // The hand's sweep direction, flattened against the outward face; only
        // when the hand shows none does the cut run off the aim instead.
        Vec3 along = sweep != null ? sweep.subtract(cutOut.scale(sweep.dot(cutOut))) : Vec3.ZERO;
        // A sweep almost parallel to the outward face leaves nearly nothing after flattening, so
        // the aim-based direction takes over here too.
        if (along.lengthSqr() < 1.0E-4) along = aroundAim(0.35);
        cutAlong = along.normalize();
        sound(at, SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.30f, 1.6f);
    }

    private static float ease(float k) {
        float c = Mth.clamp(k, 0, 1);
        // Smoothstep: 0.25 gives 0.156, 0.5 gives 0.5, and the ends stay at 0 and 1.
        return c * c * (3 - 2 * c);
    }

    @Override
    protected void onTick() {
        // Measured again every tick so the cut follows the target's posed box.
        cutLen = measureCut();
        if (age == LEAD) begin();
        if (age <= measureEnd) measureAct();
        // The cut and halted flags make these two phases run once each, even though their age
        // tests stay true.
        if (age >= land && !cut) cutAct();
        if (age >= arrest && !halted) arrestAct();
        // Runs after arrestAct, so on the arrest tick the thread level it just set to 1 is held,
        // not decayed.
        if (age > land) settleAct();
        // Decays the arrest flash by 0.86 per tick, to about 0.47 five ticks after it was set to
        // 1; it is already 0.86 by the end of the arrest tick.
        stop *= 0.86f;
    }

    @Override
    protected void onMissed() {
        // With no body hit, the cut lies at the impact point, keeping its current
        // line flattened against the new outward face.
        sighted = true;
        cutOffset = impactPoint.subtract(targetCenter);
        cutOut = cutOffset.lengthSqr() > 1.0E-6 ? cutOffset.normalize() : dir.scale(-1);
        // Removes the part of the old line that points along the new outward face.
        Vec3 along = cutAlong.subtract(cutOut.scale(cutAlong.dot(cutOut)));
        cutAlong = along.lengthSqr() > 1.0E-4 ? along.normalize() : aroundAim(0.35);
    }

    private void begin() {
        if (user != null) {
            // A punch length of round((land - LEAD) / 0.46) places its contact near land; for
            // duration 44 that is 43 ticks, and 0.46 * 43 is about 20 ticks after LEAD.
            RigGestures.punch(user.getId(),
                    LEAD, Math.round((land - LEAD) / PUNCH_CONTACT), targetId());
        }
        sound(box().getCenter(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.24f, 1.55f);
    }

    private void measureAct() {
        // Sight the cut as soon as the body shape is known, or at sightBy regardless.
        if (!sighted && (bodyShape() != null || age >= sightBy)) sight();
        // The rule fades in over ages 0 to sightBy, then the gauge eases in from sightBy to
        // measureEnd; for duration 44 at age 10, (10 - 6) / 8 = 0.5 gives ease 0.5.
        rule = Mth.clamp((float) age / Math.max(1, sightBy), 0, 1);
        gauge = ease(Mth.clamp((float) (age - sightBy) / Math.max(1, measureEnd - sightBy), 0, 1));
        // On even ticks once sighted, a chalk mote appears at a random point along the line,
        // lifted off the surface.
        if (sighted && age % 2 == 0) {
            double f = rnd.nextDouble() - 0.5;
            Vec3 on = cutMid().add(cutAlong.scale(length() * f)).add(cutOut.scale(length() * SEAM_LIFT));
            mote(on.add(jitter(length() * 0.04)), cutOut.scale(0.01), 12 + rnd.nextInt(6),
                    0.038f * scale, CHALK, PALE, 0f, 0.95f);
        }
    }

    private void cutAct() {
        cut = true;
        // Full seam at once; settleAct keeps it at 1 until scar.
        seam = 1;
        Vec3 mid = cutMid();
        sound(mid, SoundEvents.PLAYER_ATTACK_SWEEP, 0.85f, 1.35f);
        sound(mid, SoundEvents.PLAYER_ATTACK_STRONG, 0.70f, 1.20f);
        sound(mid, SoundEvents.GRINDSTONE_USE, 0.55f, 1.45f);
        traumaNear(0.26f, 24);
        strikeTarget(0.85f, React.SPIN);
        // A burst of light motes spread along the line, thrown outward and slightly up.
        for (int i = 0; i < 24; i++) {
            double f = rnd.nextDouble() - 0.5;
            Vec3 on = mid.add(cutAlong.scale(length() * f));
            Vec3 out = (cutOut.add(jitter(0.45))).normalize();
            mote(on.add(cutOut.scale(length() * SEAM_LIFT * 0.5)),
                    out.scale(0.10 + rnd.nextDouble() * 0.20).add(0, 0.07, 0), 14 + rnd.nextInt(10),
                    0.055f * scale, rnd.nextBoolean() ? CHALK : PALE, TAN, 0.018f, 0.948f);
        }
        // Heavier, longer-lived chips in the hide colours.
        for (int i = 0; i < CHIPS; i++) {
            double f = rnd.nextDouble() - 0.5;
            Vec3 on = mid.add(cutAlong.scale(length() * f));
            Vec3 out = (cutOut.add(jitter(0.35))).normalize();
            mote(on, out.scale(0.06 + rnd.nextDouble() * 0.09).add(0, 0.10 + rnd.nextDouble() * 0.07, 0),
                    32 + rnd.nextInt(16), 0.045f * scale, TAN, HIDE, 0.030f, 0.96f);
        }
    }

    private void arrestAct() {
        halted = true;
        stop = 1;
        thread = 1;
        // seam stays at 1 between land and scar, so this is the far end of the full cut.
        Vec3 end = cutTo();
        sound(end, SoundEvents.ANVIL_LAND, 0.45f, 1.85f);
        sound(end, SoundEvents.NOTE_BLOCK_PLING.value(), 0.55f, 1.7f);
        sound(end, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.35f, 1.3f);
        for (int i = 0; i < 12; i++) {
            // Motes thrown back against the cut direction.
            Vec3 back = (cutAlong.scale(-1).add(jitter(0.5))).normalize();
            mote(end, back.scale(0.08 + rnd.nextDouble() * 0.12).add(0, 0.04, 0),
                    12 + rnd.nextInt(8), 0.05f * scale, CHALK, PALE, 0f, 0.92f);
        }
        // Dust puffs kicked up from the ground around the target.
        Vec3 under = groundAt(targetCenter.x, targetCenter.z);
        double span = Math.max(drawnVictim().getXsize(), drawnVictim().getZsize());
        for (int i = 0; i < 7; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1,
                    rnd.nextDouble() * Math.PI * 2);
            // Each puff sits 0.35 to 0.8 of the victim's horizontal span from the point under the
            // target, and is placed back on the ground at its own spot.
            Vec3 at = under.add(out.scale(span * (0.35 + rnd.nextDouble() * 0.45)));
            puff(groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0),
                    out.scale(0.035 + rnd.nextDouble() * 0.03).add(0, 0.03, 0),
                    20 + rnd.nextInt(8), 0.18f, 0.026f, DUST, 0.24f, GRIT_FALL, GRIT_DRAG);
        }
    }

    private void settleAct() {
        // Before scar the seam is held at or raised toward 1; after it, it shrinks by 0.94 per
        // tick, to about 0.29 twenty ticks later.
        seam = age >= scar ? seam * 0.94f : Math.min(1, seam + 0.05f);
        // Thread stays 0 until arrestAct sets it, holds at 1 until scar, then decays slowly; at
        // 0.985 per tick it takes about 152 ticks to fall from 1 to 0.1.
        if (thread > 0) thread = age >= scar ? thread * 0.985f : 1;
        // Every third tick, while the thread is visible, a slow mote rises off the middle of the
        // seam.
        if (thread > 0.1f && age % 3 == 0) {
            mote(cutMid().add(cutOut.scale(length() * SEAM_LIFT)).add(jitter(length() * 0.08)),
                    cutOut.scale(0.012).add(0, 0.012, 0), 16, 0.038f * scale, CHALK, PALE, 0f, 0.965f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn before sighting, since the cut line is not yet fixed.
        if (fade <= 0.03f) return;
        if (!sighted) return;
        drawRule(buffer, cam, camLeft, camUp);
        drawEdge(buffer, cam, camLeft, camUp);
        drawSeam(buffer, cam, camLeft, camUp, t);
        drawArrest(buffer, cam, camLeft, camUp, t);
        drawThread(buffer, cam, camLeft, camUp, t);
    }

    /** The measuring rule laid along the cut line before the strike, with tick marks across it. */
    private void drawRule(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (cut || rule <= 0.03f || dying) return;
        float a = rule * fade;
        // The rule starts at 1.55 cut lengths and closes to exactly one as the gauge reaches 1.
        float len = length() * (1.55f - 0.55f * gauge);
        Vec3 mid = cutMid().add(cutOut.scale(length() * SEAM_LIFT));
        Vec3 from = mid.subtract(cutAlong.scale(len * 0.5));
        Vec3 to = mid.add(cutAlong.scale(len * 0.5));
        FxGeometry.segment(buffer, cam, camLeft, camUp, from, to,
                length() * 0.022f, CHALK, 0.55f * a);
        // Perpendicular to both the line and the outward face; if the two are parallel, the
        // aim-based direction stands in.
        Vec3 across = cutAlong.cross(cutOut);
        across = across.lengthSqr() < 1.0E-6 ? aroundAim(0) : across.normalize();
        for (int i = 0; i < RULE_MARKS; i++) {
            // Five marks at 0, 0.25, 0.5, 0.75 and 1 along the rule; the two end marks are twice
            // as long and brighter.
            float k = i / (float) (RULE_MARKS - 1);
            Vec3 at = from.lerp(to, k);
            float h = length() * (i == 0 || i == RULE_MARKS - 1 ? 0.14f : 0.07f);
            FxGeometry.segment(buffer, cam, camLeft, camUp, at.subtract(across.scale(h)),
                    at.add(across.scale(h)), length() * 0.016f,
                    i == 0 || i == RULE_MARKS - 1 ? CHALK : PALE,
                    (i == 0 || i == RULE_MARKS - 1 ? 0.6f : 0.34f) * a);
        }
    }

    /**
     * The blade edge trailing the user's hand: faint while measuring, bright at the
     * cut, then fading with the arrest.
     */
    private void drawEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (dying) return;
        // After the cut the edge never drops below 0.3 of fade; before it, it follows the gauge up
        // to 0.7.
        float a = (cut ? Math.max(stop, 0.3f) : gauge * 0.7f) * fade;
        if (a <= 0.04f) return;
        float w = (float) (casterSpan() * 0.065);
        // If edgeFlow reports nothing drawn with the first argument, it is tried again with -1.
        if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 240L, w, PALE, CHALK, 0.85f * a)) {
            edgeFlow(buffer, cam, camLeft, camUp, -1, 240L, w, PALE, CHALK, 0.85f * a);
        }
    }

    /** The cut in the light: a dark groove with a bright core, waving along its own length. */
    private void drawSeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!cut || seam <= 0.03f) return;
        float a = seam * fade;
        float w = length() * 0.075f;
        Vec3 lift = cutOut.scale(length() * SEAM_LIFT);
        Vec3[] pts = new Vec3[SEAM_POINTS];
        Vec3 from = cutFrom().add(lift), to = cutTo().add(lift);
        for (int i = 0; i < SEAM_POINTS; i++) {
            float k = i / (float) (SEAM_POINTS - 1);
            // The tent factor 1 - |2k - 1| is 0 at both ends and 1 at the middle, so the seam's
            // ends stay fixed while its middle waves.
            double waver = Math.sin(k * 5.4 + t * 0.1) * length() * 0.035
                    * (1 - Math.abs(k * 2 - 1));
            pts[i] = from.lerp(to, k).add(cutOut.scale(waver));
        }
        // A wide ribbon from dark to chalk, then a narrower bright core over it.
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.35f, w, HIDE_DARK, CHALK, 0.30f * a, 0.85f * a);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.12f, w * 0.38f, CHALK, PALE, 0.55f * a, 0.90f * a);
    }

    /**
     * The braked arrest at the cut's end: a disc and ring across the cut line, two
     * shards to the sides and a small star burst.
     */
    private void drawArrest(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!halted || stop <= 0.03f) return;
        Vec3 end = cutTo().add(cutOut.scale(length() * SEAM_LIFT));
        float a = stop * fade;
        // The disc widens from 0.16 to 0.38 cut lengths as stop decays to 0.
        float r = length() * (0.16f + (1 - stop) * 0.22f);
        FxGeometry.disc(buffer, cam, end, cutAlong, r, CAP_SIDES, CHALK, PALE, 0.7f * a, 0.05f * a);
        FxGeometry.ringDir(buffer, cam, end.x, end.y, end.z, cutAlong,
                r * 1.25f, length() * 0.03f, CHALK, 0.55f * a, CAP_SIDES);
        for (int i = 0; i < BRAKE_SHARDS; i++) {
            Vec3 across = cutAlong.cross(cutOut);
            across = across.lengthSqr() < 1.0E-6 ? aroundAim(0) : across.normalize();
            Vec3 side = across.scale(i == 0 ? 1 : -1);
            // Shards on each side trail back along the cut, shortening and thinning with stop.
            FxGeometry.shard(buffer, cam, end.add(side.scale(r * 0.55)),
                    end.add(side.scale(r * 1.05)).subtract(cutAlong.scale(length() * 0.30 * stop)),
                    length() * 0.035f * stop, cutOut, PALE, CHALK, 0.75f * a);
        }
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, end.x, end.y, end.z,
                r * 1.4f * stop, r * 0.3f, 4, CHALK, PALE, 0.32f * a, t * 0.2f);
    }

    /** A pulsing thread bent across the halted seam, with a small star at its middle. */
    private void drawThread(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (thread <= 0.04f) return;
        // Pulse swings between 0.24 and 1, scaling alpha, the bow and the star size together.
        float pulse = 0.62f + 0.38f * (float) Math.sin(t * 0.30);
        float a = thread * pulse * fade;
        Vec3 lift = cutOut.scale(length() * SEAM_LIFT);
        Vec3 from = cutFrom().add(lift), to = cutTo().add(lift);
        // The midpoint bows outward from the seam by up to 0.06 cut lengths.
        Vec3 mid = from.lerp(to, 0.5).add(cutOut.scale(length() * 0.06 * pulse));
        FxGeometry.segment(buffer, cam, camLeft, camUp, from, mid,
                length() * 0.020f, CHALK, 0.7f * a);
        FxGeometry.segment(buffer, cam, camLeft, camUp, mid, to,
                length() * 0.020f, CHALK, 0.7f * a);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, mid.x, mid.y, mid.z,
                length() * 0.14f * pulse, length() * 0.035f, 4, CHALK, PALE, 0.4f * a, t * 0.12f);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!cut || seam <= 0.04f || dying) return;
        // A straight shadow at half the seam's lift, without the wave, fading from 0.7 to 0.25
        // along its length.
        Vec3 lift = cutOut.scale(length() * SEAM_LIFT * 0.5);
        Vec3 from = cutFrom().add(lift), to = cutTo().add(lift);
        Vec3[] pts = new Vec3[SEAM_POINTS];
        for (int i = 0; i < SEAM_POINTS; i++) pts[i] = from.lerp(to, i / (float) (SEAM_POINTS - 1));
        FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, length() * 0.055f, length() * 0.055f,
                HIDE_DARK, HIDE_DARK, 0.7f * seam * fade, 0.25f * seam * fade);
    }
}
