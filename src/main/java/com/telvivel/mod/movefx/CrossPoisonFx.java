package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Cross Poison: a venom-coated blade cuts twice at the target, the two strokes crossing into an X.
 * The second stroke envenoms the mark; venom then runs in along the arms of the X, which dims and
 * swells at its core.
 * <p>
 * Users with hands show an edge flow instead of the blade.
 */
final class CrossPoisonFx extends AbstractMoveFx {
    private static final int BLADE = 0xFF8A3BD6, BLADE_DEEP = 0xFF3B1263;
    private static final int VENOM = 0xFF8FE04F, VENOM_DEEP = 0xFF4E2378, CUT_WHITE = 0xFFF7EBFF, BRUISE = 0xFF2E4A1B;

    // timeline in nominal ticks (out of 44), scaled by beat(); the constructor keeps strokeA >= doseEnd
    // and the later beats in order
    private static final int NOMINAL_TICKS = 44, DOSE_END = 12, DOSE_ONE = 7, DOSE_TWO = 11, STROKE_A = 12, STROKE_B = 17, STROKE_SPAN = 5, CROSS_TICK = 22, RUN_END = 32, TAIL_END = 44;
    // scaled beats, with floors keeping the phases ordered at short durations
    private final int doseEnd, strokeSpan, strokeA, strokeB, crossTick, runEnd;
    // angles of the two cross arms around the aim
    private static final double ARM_ACROSS = 0, ARM_UP = Math.PI / 2, STANDOFF = 0.22, BLADE_CLEARANCE = 0.1;
    // segment counts for wings, arms and spheres
    private static final int WING_STEPS = 6, ARM_SEGS = 5, BEAD_RINGS = 2, BEAD_SIDES = 7, SWELL_RINGS = 3, SWELL_SIDES = 8;
    private static final float GLINT_R = 0.28F, GLINT_A = 0.28F, POLE = 1.5708F;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    private final double groundFloor;

    // phase levels, advanced in onTick()
    private float edge, wet, run, swell, flash;
    private float dim = 1F; // lit fraction of each arm, shrinking in the tail
    private boolean cutA, cutB;
    private Vec3 markOffset, markAt;

    CrossPoisonFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.groundFloor = targetBox.minY;
        this.doseEnd = Math.max(4, beat(DOSE_END));
        this.strokeSpan = Math.max(2, beat(STROKE_SPAN));
        // Stroke B starts at least one full stroke span after stroke A, so the two cuts never
        // overlap; with strokeSpan 2 and strokeA 4, strokeB is at least 6.
        this.strokeA = Math.max(doseEnd, beat(STROKE_A));
        this.strokeB = Math.max(strokeA + strokeSpan, beat(STROKE_B));
        // The crossing cut waits until stroke B has finished; runEnd then leaves at least 5 ticks
        // so the run division in onTick() never divides by zero.
        this.crossTick = Math.max(strokeB + strokeSpan, beat(CROSS_TICK));
        this.runEnd = Math.max(crossTick + 5, beat(RUN_END));
    }

    /** Scale a nominal tick to this effect's duration. */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS)); }

    private static float clamp01(float k) { return k < 0 ? 0F : k > 1 ? 1F : k; }
    private static float smooth(float k) { return k * k * (3 - 2 * k); }

    private AABB body() {
        // Once the user is gone or was never given, a fixed box around the source stands in,
        // extending 1 below it and 0.5 to the sides and above.
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1, 0.5), source.add(0.5, 0.5, 0.5));
    }

    private Vec3 flatAim() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // When the aim is nearly vertical, its horizontal part is too small to normalize reliably,
        // so +X is used instead.
        return f.lengthSqr() > 1.0E-6 ? f.normalize() : new Vec3(1, 0, 0);
    }

    /** Direction of one arm of the cross. */
    private Vec3 armAxis(int which) { return aroundAim(which == 0 ? ARM_ACROSS : ARM_UP); }

    /** Blade root at the user's forearm on the given side. */
    private Vec3 forearm(AABB box, int which) {
        // This is the horizontal perpendicular of the flat aim, and which picks the left or right
        // forearm.
        Vec3 side = new Vec3(-flatAim().z, 0, flatAim().x);
        return box.getCenter().add(flatAim().scale(box.getXsize() * 0.3))
                .add(side.scale((which == 0 ? -1 : 1) * box.getXsize() * 0.34))
                .subtract(0, box.getYsize() * 0.04, 0);
    }

    /** Blade length follows the user's width; the blade only shows for users without hands. */
    private float bladeLen() { return (float) Math.max(0.75, body().getXsize() * 0.8); }
    /**
     * Users with hands get the edge flow in renderCore instead, so the blade strength reads zero
     * for them.
     */
    private float bladeShow() { return hasHands() ? 0 : edge; }

    /** Arm reach, capped by the target's size and by the headroom above its floor. */
    private float armLen() {
        // Before the mark is set, the target's centre is the anchor; after that, the moving mark
        // is used.
        double anchorY = markAt == null ? targetCenter.y : mark().y;
        // Headroom keeps a downward arm tip above the target's floor, but it never drops below 0.3
        // even when the anchor sits low.
        double headroom = Math.max(0.3, anchorY - targetBox.minY - BLADE_CLEARANCE);
        double byBody = Math.max(0.85, targetBox.getSize() * 0.62 + 0.25);
        // The arm is at least 0.45; headroom beats the body-size reach whenever it is smaller.
        return (float) Math.max(0.45, Math.min(byBody, headroom));
    }

    /** Stroke progress: -1 before the stroke starts, then 0..1 over the stroke span. */
    private int strokeStart(int which) { return which == 0 ? strokeA : strokeB; }
    private float strokeK(int which, float t) {
        int from = strokeStart(which);
        if (t < from) return -1;
        // At t equal to from + strokeSpan, k reaches 1 and stays there; the stroke is complete.
        return clamp01((t - from) / strokeSpan);
    }

    /** Blade ends: at rest along the forearm, during a stroke sweeping across the mark along its
     * arm, lifted so it can't dip into the ground. */
    private Vec3[] bladeEnds(int which, float t) {
        AABB box = body();
        float k = strokeK(which, t);
        float len = bladeLen();
        if (k < 0) { // at rest
            Vec3 root = forearm(box, which);
            Vec3 heading = flatAim().scale(0.85).add(armAxis(which).scale(0.45)).normalize();
            return new Vec3[]{ root, root.add(heading.scale(len * (0.35F + 0.65F * edge))) };
        }
        Vec3 axis = armAxis(which);
        float reach = armLen();
        // the swing sweeps around the mark once it is set
        Vec3 base = (markAt != null ? mark() : impactPoint).subtract(dir.scale(STANDOFF));
        // The two strokes sweep in opposite directions along their arms, from -1 to +1 and from +1
        // to -1, which gives the crossing.
        double travel = which == 0 ? smooth(k) * 2 - 1 : 1 - smooth(k) * 2;
        Vec3 center = base.add(axis.scale(reach * travel));
        // ground clamp (shift the whole blade up)
        double low = center.y - len * 0.5 * Math.abs(axis.y);
        // Only the blade's lower end is checked; the whole blade is raised by the overshoot, so
        // its length and angle stay unchanged.
        if (low < groundFloor + BLADE_CLEARANCE) center = center.add(0, (groundFloor + BLADE_CLEARANCE - low), 0);
        return new Vec3[]{ center.subtract(axis.scale(len * 0.5)), center.add(axis.scale(len * 0.5)) };
    }

    /** The mark, following the target by its stored offset. */
    private Vec3 mark() { return markOffset == null ? markAt : targetCenter.add(markOffset); }

    /** A small shaded sphere. */
    private static void bead(VertexConsumer buffer, Vec3 cam, Vec3 at, float r, int low, int high, float alpha) {
        // With a band from -POLE to POLE (about ±90 degrees), the whole sphere is drawn.
        FxGeometry.sphereBand(buffer, cam, at, UP, r, -POLE, POLE, BEAD_RINGS, BEAD_SIDES, low, high, alpha, alpha);
    }

    /** The raked wake: quads dragged back from the blade, white at the edge fading to the deep
     * blade colour behind. */
    private void rakedWing(VertexConsumer buffer, Vec3 cam, Vec3[] ends, Vec3 back, float alpha) {
        // Each of the WING_STEPS quads fades from CUT_WHITE at the blade to alpha 0 at the back
        // edge; the edge alpha also halves from root to tip.
        for (int i = 0; i < WING_STEPS; i++) {
            float k0 = i / (float) WING_STEPS, k1 = (i + 1) / (float) WING_STEPS;
            Vec3 p0 = ends[0].lerp(ends[1], k0), p1 = ends[0].lerp(ends[1], k1);
            Vec3 q0 = p0.add(back), q1 = p1.add(back);
            FxGeometry.quadShaded(buffer, cam,
                    p0.x, p0.y, p0.z, CUT_WHITE, alpha * (1 - k0 * 0.5F),
                    p1.x, p1.y, p1.z, CUT_WHITE, alpha * (1 - k1 * 0.5F),
                    q1.x, q1.y, q1.z, BLADE_DEEP, 0, q0.x, q0.y, q0.z, BLADE_DEEP, 0);
        }
    }

    @Override
    protected void onTick() {
        AABB box = body();
        Vec3 center = box.getCenter();
        // doseEnd is at least 4, and the constructor guarantees strokeA >= doseEnd, so this block
        // can run on strokeA itself when the two are equal.
        if (age <= doseEnd) { // the draw
            // Edge reaches full in max(3, doseEnd/2) ticks; with doseEnd 12 that is 6 ticks of
            // about 0.167 each.
            edge = Math.min(1, edge + 1.0F / Math.max(3, doseEnd * 0.5F));
            // Wet stays at 0 for the first 35% of the draw, then rises to 1 at doseEnd; with
            // doseEnd 12 it starts after tick 4.2.
            wet = clamp01((age - doseEnd * 0.35F) / (doseEnd * 0.65F));
            gatherSelf(0.3F + 0.5F * edge);
            if (age == 1) { sound(center, SoundEvents.GLASS_PLACE, 0.55F, 1.75F); sound(center, SoundEvents.AMETHYST_BLOCK_PLACE, 0.5F, 0.9F); }
            if (age == Math.max(2, beat(6))) sound(center, SoundEvents.SLIME_SQUISH, 0.45F, 1.5F);
            if (bladeShow() > 0) {
                for (int which = 0; which <= 1; which++) {
                    Vec3[] ends = bladeEnds(which, age);
                    // The parity check lets the two blades drip on alternate ticks, one mote per
                    // tick.
                    if (wet > 0.05F && age % 2 == which)
                        mote(ends[0].lerp(ends[1], rnd.nextDouble()).add(jitter(0.04)),
                                new Vec3(0, -0.015, 0), 10, 0.04F * scale, VENOM, VENOM_DEEP, 0.002F, 0.97F);
                }
            }
            // beat(DOSE_ONE) and beat(DOSE_TWO) can round to the same tick at short durations;
            // then only the first blade gets that dose.
            if (age == beat(DOSE_ONE) || age == beat(DOSE_TWO)) {
                int which = age == beat(DOSE_ONE) ? 0 : 1;
                Vec3[] ends = bladeEnds(which, age);
                wet = Math.min(1, wet + 0.3F);
                if (bladeShow() > 0)
                    for (int i = 0; i < 6; i++) {
                        // The back vector is the same on each pass; the motes spray from the tip
                        // back toward the root.
                        Vec3 back = ends[0].subtract(ends[1]).normalize();
                        mote(ends[1].add(jitter(0.03)),
                                back.scale(0.07 + rnd.nextDouble() * 0.05),
                                8 + rnd.nextInt(4), 0.04F * scale, VENOM, VENOM_DEEP, -0.002F, 0.94F);
                    }
                sound(ends[1], SoundEvents.SLIME_SQUISH, 0.4F, 1.65F);
            }
        }
        if (age == strokeA) { // stroke 1 begins
            edge = 1;
            thrustSelf(0);
            sound(center, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8F, 1.2F);
        }
        // The cutA flag makes this run at most once; markOffset lets the mark follow a moving
        // target.
        if (age == strokeA + strokeSpan && !cutA) { // first cut lands: set the mark relative to the target
            cutA = true;
            markAt = impactPoint.subtract(dir.scale(0.05));
            markOffset = markAt.subtract(targetCenter);
            sound(markAt, SoundEvents.PLAYER_ATTACK_CRIT, 0.7F, 1.5F);
            sound(markAt, SoundEvents.SLIME_SQUISH, 0.5F, 1.25F);
            strikeTarget(0.5F, React.SNAP);
            for (int i = 0; i < 10; i++)
                mote(mark().add(armAxis(0).scale((rnd.nextDouble() - 0.5) * 2 * armLen())),
                        aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.12).add(0, 0.05, 0),
                        10 + rnd.nextInt(6), 0.045F * scale, CUT_WHITE, BLADE, 0.012F, 0.95F);
        }
        if (age == strokeB) { // stroke 2
            sound(center, SoundEvents.PLAYER_ATTACK_SWEEP, 0.85F, 1.5F);
            sound(center, SoundEvents.BEE_STING, 0.5F, 1.3F);
        }
        if (age == crossTick && !cutB) { // the crossing cut: the flash
            cutB = true;
            flash = 1;
            // This is a fallback, so that mark() and armLen() have an anchor even if the first
            // cut's tick was skipped.
            if (markAt == null) { // mark not set yet
                markAt = impactPoint.subtract(dir.scale(0.05));
                markOffset = markAt.subtract(targetCenter);
            }
            sound(mark(), SoundEvents.PLAYER_ATTACK_CRIT, 1.0F, 0.95F);
            sound(mark(), SoundEvents.SPLASH_POTION_BREAK, 0.85F, 0.8F);
            sound(mark(), SoundEvents.BEE_STING, 0.7F, 0.75F);
            traumaNear(0.75F, 30);
            strikeTarget(1.4F, React.SNAP);
            for (int i = 0; i < 24; i++) { // venom bloom
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(onTargetBody(), out.scale(0.16 + rnd.nextDouble() * 0.28).add(0, 0.07, 0),
                        12 + rnd.nextInt(10), 0.055F * scale, rnd.nextBoolean() ? VENOM : CUT_WHITE, VENOM_DEEP, 0.024F, 0.94F);
            }
        }
        // Run goes from 0 just after crossTick to 1 at runEnd, and the venom front moves from the
        // arm tips inward to the mark.
        if (cutB && age > crossTick && age <= runEnd) { // venom runs in from the arm tips toward the mark
            run = clamp01((float) (age - crossTick) / (runEnd - crossTick));
            if (age % 3 == 0) sound(mark(), SoundEvents.SLIME_SQUISH, 0.32F, 0.8F + rnd.nextFloat() * 0.3F);
            for (int i = 0; i < 2; i++) { // drips at the front
                int which = rnd.nextInt(2);
                int endSign = rnd.nextBoolean() ? 1 : -1;
                Vec3 axis = armAxis(which);
                Vec3 at = mark().add(axis.scale(armLen() * (1 - run) * endSign));
                mote(at.add(jitter(0.05)), axis.scale(-0.05 * endSign).add(jitter(0.02)),
                        11, 0.045F * scale, VENOM, VENOM_DEEP, 0F, 0.96F);
            }
        }
        if (age > runEnd) { // the X dims toward the core and swells
            run = 1;
            // The tail is timed from runEnd to the scaled TAIL_END, over at least 2 ticks; dim and
            // swell finish together.
            float step = 1.0F / Math.max(2, beat(TAIL_END) - runEnd);
            dim = Math.max(0, dim - step);
            swell = Math.min(1, swell + step);
            if (age == runEnd + 2) sound(mark(), SoundEvents.SLIME_SQUISH, 0.3F, 0.6F);
            if (age == runEnd + 5) sound(mark(), SoundEvents.SLIME_SQUISH, 0.26F, 0.52F);
        }
        // The flash decays by 20% per tick, so after 16 ticks it is about 0.028, just under the
        // 0.03 draw threshold.
        flash *= 0.8F;
    }

    /** Light kept at a point along an arm: full within the lit fraction, fading quickly past it. */
    private float armLight(float along) { return along <= dim ? 1 : Math.max(0, 1 - (along - dim) * 4); }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Blades are drawn only until stroke B has had time to fade out after the crossing.
        if (bladeShow() > 0.03F && t < crossTick + strokeSpan) { // the venom blade
            for (int which = 0; which <= 1; which++) {
                float k = strokeK(which, t);
                // Once its stroke has ended, a blade fades by 0.16 per tick, so it is gone about 6
                // ticks later; before its stroke, it follows edge.
                float alive = k < 0 ? edge : Math.max(0, 1 - Math.max(0, (t - strokeStart(which) - strokeSpan) * 0.16F));
                if (alive < 0.03F) continue;
                Vec3[] ends = bladeEnds(which, t);
                FxGeometry.cylinder(buffer, cam, ends[0], ends[1], 0.022F * scale, 0.006F * scale, 4, CUT_WHITE, CUT_WHITE, 0.9F * alive * fade, 0.6F * alive * fade);
                FxGeometry.cylinder(buffer, cam, ends[0], ends[1], 0.075F * scale, 0.02F * scale, 5, BLADE, BLADE_DEEP, 0.3F * alive * fade, 0.12F * alive * fade);
                // Beads appear only while the blade is at rest, before its stroke starts.
                if (wet > 0.05F && k < 0)
                    for (int b = 0; b < 3; b++) { // venom beads along the edge
                        float f = 0.35F + b * 0.22F + (float) Math.sin(t * 0.18 + b) * 0.04F;
                        bead(buffer, cam, ends[0].lerp(ends[1], f), 0.032F * scale * wet, VENOM_DEEP, VENOM, 0.75F * wet * fade);
                    }
                if (k > 0 && k < 1)
                    rakedWing(buffer, cam, ends, dir.scale(-STANDOFF * 2.6), 0.3F * fade);
            }
        } else if (hasHands() && edge > 0.03F && t < crossTick + strokeSpan) {
            float wide = (float) body().getSize() * 0.055F;
            float lit = 0.8F * edge * fade;
            for (int side = -1; side <= 1; side += 2)
                edgeFlow(buffer, cam, camLeft, camUp, side, 260L, wide, BLADE, CUT_WHITE, lit);
        }
        if (cutA && markAt != null) {
            Vec3 at = mark();
            float reach = armLen();
            for (int which = 0; which <= 1; which++) {
                // The second arm appears only after the crossing cut.
                if (which == 1 && !cutB) continue;
                Vec3 axis = armAxis(which);
                // each arm opens from its own cut; the second starts partly open
                float open = which == 0 ? clamp01((t - strokeA - strokeSpan) * 0.5F) : clamp01((t - crossTick) * 0.6F + 0.35F);
                for (int endSign = -1; endSign <= 1; endSign += 2) {
                    for (int s = 0; s < ARM_SEGS; s++) {
                        float f0 = s / (float) ARM_SEGS, f1 = (s + 1) / (float) ARM_SEGS;
                        Vec3 p0 = at.add(axis.scale(reach * open * f0 * endSign));
                        Vec3 p1 = at.add(axis.scale(reach * open * f1 * endSign));
                        float l0 = armLight(f0), l1 = armLight(f1);
                        FxGeometry.cylinder(buffer, cam, p0, p1, 0.018F * scale, 0.018F * scale, 4, CUT_WHITE, CUT_WHITE, 0.85F * l0 * fade, 0.85F * l1 * fade);
                        FxGeometry.cylinder(buffer, cam, p0, p1, 0.05F * scale, 0.05F * scale, 5, CUT_WHITE, BLADE, 0.2F * l0 * fade, 0.1F * l1 * fade);
                    }
                    // Until the run begins, only the lit arm is drawn, with no venom.
                    if (run <= 0.01F) continue;
                    float frontF = open * (1 - run); // the venom front's reach along this arm
                    for (int s = 0; s < ARM_SEGS; s++) { // the venom from the front out to the arm's end
                        // Venom fills from the front out to the arm's current open end, so the
                        // covered part grows as run goes from 0 to 1.
                        float g0 = frontF + (open - frontF) * s / ARM_SEGS;
                        float g1 = frontF + (open - frontF) * (s + 1) / ARM_SEGS;
                        Vec3 q0 = at.add(axis.scale(reach * g0 * endSign));
                        Vec3 q1 = at.add(axis.scale(reach * g1 * endSign));
                        FxGeometry.cylinder(buffer, cam, q0, q1, 0.055F * scale, 0.045F * scale, 5, VENOM, VENOM_DEEP, 0.85F * armLight(g0) * fade, 0.85F * armLight(g1) * fade);
                    }
                    float headLight = armLight(frontF);
                    if (headLight > 0.05F)
                        bead(buffer, cam, at.add(axis.scale(reach * frontF * endSign)), 0.05F * scale * headLight, VENOM_DEEP, VENOM, 0.9F * headLight * fade);
                }
            }
            bead(buffer, cam, at, 0.075F * scale, VENOM, CUT_WHITE, 0.95F * fade);
            if (swell > 0.01F) { // the swell at the core
                float r = (0.05F + 0.13F * swell) * scale;
                Vec3 sink = at.add(dir.scale(0.11 * swell)); // swells along the aim, into the body
                // The swell's band is oriented along the aim, while the bead uses UP; the same
                // half-angle still draws a full sphere.
                FxGeometry.sphereBand(buffer, cam, sink, dir, r, -POLE, POLE, SWELL_RINGS, SWELL_SIDES, VENOM_DEEP, VENOM, 0.55F * (1 - 0.5F * swell) * fade, 0.35F * (1 - 0.5F * swell) * fade);
            }
            if (flash > 0.03F) { // the flash: an expanding ring, shards along the cross and a starburst
                // The ring grows from 0.3 to 2.2 times scale as the flash decays from 1 to 0.
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, (0.3F + (1 - flash) * 1.9F) * scale, 0.12F * scale, VENOM, 0.45F * flash * fade, 22);
                double lip = (0.035 + 0.075 * flash) * scale;
                Vec3 proud = dir.scale(-0.03 * scale);
                for (int which = 0; which <= 1; which++) { // shards from beside the mark out to each arm tip
                    Vec3 axis = armAxis(which);
                    Vec3 open = armAxis(1 - which);
                    for (int side = -1; side <= 1; side += 2) {
                        // Each shard starts offset sideways along the other arm and pulled back
                        // toward the viewer, so the shards sit beside the mark rather than on it.
                        Vec3 root = at.add(open.scale(lip * 1.8 * side)).subtract(dir.scale(lip * 1.6));
                        for (int endSign = -1; endSign <= 1; endSign += 2)
                            FxGeometry.shard(buffer, cam,
                                    root, at.add(axis.scale(reach * endSign)).add(proud), (float) (lip * 1.1), CUT_WHITE, BLADE_DEEP, 0.85F * flash * fade);
                    }
                }
                FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                        GLINT_R * flash, GLINT_R * 0.3F * flash, 4, CUT_WHITE, VENOM, GLINT_A * flash * fade, t * 0.2F);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (bladeShow() > 0.03F && t < crossTick + strokeSpan) {
            for (int which = 0; which <= 1; which++) {
                // This fade rule matches the one in renderCore, so the dark shard and the blade
                // vanish together.
                float alive = strokeK(which, t) < 0 ? edge : Math.max(0, 1 - Math.max(0, (t - strokeStart(which) - strokeSpan) * 0.16F));
                if (alive < 0.03F) continue;
                Vec3[] ends = bladeEnds(which, t);
                FxGeometry.shard(fog, cam, ends[0], ends[1], 0.055F * scale * alive, BLADE_DEEP, BLADE, 0.85F * alive * fade);
            }
        }
        // The bruise uses the same radius and sink as the swell in renderCore, so the two stay
        // lined up.
        if (swell > 0.01F && markAt != null) { // dark bruise under the swell
            float r = (0.05F + 0.13F * swell) * scale;
            Vec3 sink = mark().add(dir.scale(0.11 * swell));
            FxGeometry.sphereBand(fog, cam, sink, UP, r, -POLE, POLE, 2, 7, BRUISE, VENOM_DEEP, 0.85F * fade, 0.7F * fade);
        }
    }
}
