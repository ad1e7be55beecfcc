package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * THE LEAF TORNADO — a swarm of individual leaves, each its own little sheet
 * orbiting the target.
 *
 * 0–16    the skirt: the leaves swarm low and wide round the target,
 *         each at its own radius
 * 16–32   the column: the swarm rises to the target's height and tightens
 *         into a sleeve, the orbit speeding up
 * 32–34   the cinch: the sleeve pulls in closer still
 * 34–38   the cut: every leaf in the column drives into the target, leaving
 *         a slash where it lands, and a ring of fallen leaves appears
 * 38–     the fall: the spent leaves tumble down and settle on the ground
 */
final class LeafTornadoFx extends AbstractMoveFx {

    private static final int LEAF_DARK = 0xFF17471F; // deep
    private static final int LEAF_GREEN = 0xFF2F8B3A; // living green
    private static final int LEAF_LIT = 0xFF5FC24E; // the bright upper sheet
    private static final int PALE_EDGE = 0xFFD8F7A8; // lit slit edge
    private static final int DRY_BROWN = 0xFF8A6A34; // dead/fallen leaves
    private static final int DRY_DARK = 0xFF4E3C1E;
    private static final int WHITE_CUT = 0xFFF4FFE6;
    private static final int GRIT = 0xFF4A4436; // the dirt kicked under the skirt
    private static final int NOMINAL_TICKS = 48;
    private static final int SKIRT_END = 16, COLUMN_END = 32, CUT_TICK = 34, CUT_END = 38;
    private static final int LEAVES = 84, SCATTER = 12;
    private static final int SMEAR_POINTS = 5;

    private static final int MAX_CUTS = 22, CUT_LIFE = 18, CUT_TRAVEL = 3;

    private static final double SKIRT_SPIN = 0.1, COLUMN_SPIN = 0.44, CINCH_SPIN = 0.66;
    private static final float BRUSH_POWER = 0.4f, CUT_POWER = 1.3f, CUT_TRAUMA = 0.7f;

    private static final int MODE_SKIRT = 0, MODE_COLUMN = 1, MODE_CUT = 2, MODE_FALL = 3, MODE_DOWN = 4;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** A leaf is a tapered blade: {@code at} is its centroid, {@code axis} the tip line,
     * {@code face} the normal of its flat. */
    private static final class Leaf {
        int mode;
        Vec3 at, prev, axis, face;
        Vec3 target;
        double theta;
        double heightK;
        double radiusK;
        double roll;
        float len;
        float wide;
        boolean dry;
        int cutAt;
        int landedAt;
        Vec3 vel;
    }

    /** A fissure a leaf opened at the instant it stabbed in. */
    private static final class Cut {
        Vec3 aOff, bOff;
        int born;
    }

    private final List<Leaf> leaves = new ArrayList<>();
    private final List<Cut> cuts = new ArrayList<>();
    private final double floorY;
    private final double bodyR, bodyH;
    private final int skirtEnd, columnEnd, cutTick, cutEnd;
    private double spin;
    private float cutFlash;
    private boolean cutCalled;

    LeafTornadoFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.skirtEnd = beat(SKIRT_END);
        // Each later phase boundary is forced to sit after the one before it, so short durations
        // keep the phases in order. At 12 ticks, beat(32) rounds to 8, but the floor is skirtEnd +
        // 6 = 10.
        this.columnEnd = Math.max(skirtEnd + 6, beat(COLUMN_END));
        this.cutTick = Math.max(columnEnd + 2, beat(CUT_TICK));
        this.cutEnd = Math.max(cutTick + 3, beat(CUT_END));

        this.floorY = targetBox.minY;
        // Never below 0.55, so thin targets still get a visible sleeve and leaves of a visible
        // size.
        this.bodyR = Math.max(0.55, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5);
        this.bodyH = Math.max(1.0, targetBox.getYsize());

        for (int i = 0; i < LEAVES; i++) {
            Leaf l = new Leaf();
            l.mode = MODE_SKIRT;
            l.theta = rnd.nextDouble() * Math.PI * 2.0; // random spread: irregular is the point
            l.heightK = rnd.nextDouble(); // each leaf on its own height
            l.radiusK = 0.82 + rnd.nextDouble() * 0.36;
            l.roll = rnd.nextDouble() * Math.PI * 2.0;
            l.len = (float) (bodyR * (0.30 + rnd.nextDouble() * 0.22));
            l.wide = l.len * (0.34f + rnd.nextFloat() * 0.14f);
            l.dry = rnd.nextInt(5) == 0;
            l.at = seat(l, 0.0f);
            l.prev = l.at;
            l.axis = new Vec3(1.0, 0.0, 0.0);
            l.face = new Vec3(0.0, 0.0, 1.0);
            leaves.add(l);
        }
    }

    private int beat(int nominal) {
        // Scales a tick from the 48-tick script to this effect's duration, never below 1. For a
        // 96-tick duration, beat(16) is 32.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private float rise(float t) {
        // Runs from 0 at skirtEnd to 1 at columnEnd and is clamped. The divisor is kept at 1 or
        // more so equal bounds cannot divide by zero.
        return Math.max(0f, Math.min(1f, (t - skirtEnd) / Math.max(1, columnEnd - skirtEnd)));
    }

    private float cinch(float t) {
        // The same ramp as rise, running from columnEnd to cutTick.
        return Math.max(0f, Math.min(1f, (t - columnEnd) / Math.max(1, cutTick - columnEnd)));
    }

    /** How far out the sleeve wall stands at time {@code t}, in blocks. */
    private double sleeveRadius(float t) {
        double skirt = bodyR * 2.6;
        double sleeve = bodyR * 1.35;
        double tight = bodyR * 1.08;
        // First blends from 2.6 bodyR down to 1.35 bodyR as the column rises, then down to 1.08
        // bodyR during the cinch. With bodyR 0.55 that is about 1.43, then 0.74, then 0.59 blocks.
        double r = skirt + (sleeve - skirt) * rise(t);
        return r + (tight - r) * cinch(t);
    }

    /** A leaf's seat in the swarm/sleeve at time {@code t} on its own spin. */
    private Vec3 seat(Leaf l, float t) {
        double r = sleeveRadius(t) * l.radiusK;
        double climb = rise(t);
        // Before the rise every leaf sits 0.08 above the floor. Afterwards heightK spreads them
        // over 88% of the body height.
        double y = floorY + 0.08 + l.heightK * bodyH * 0.88 * climb;
        Vec3 centre = new Vec3(targetCenter.x, y, targetCenter.z);
        return centre.add(Math.cos(l.theta) * r, 0.0, Math.sin(l.theta) * r);
    }

    /** The outward radial at this leaf's line, for orienting the cut face. */
    private Vec3 radial(Leaf l) {
        return new Vec3(Math.cos(l.theta), 0.0, Math.sin(l.theta));
    }

    @Override
    protected void onTick() {
        // Decays by 15% per tick, so the cut flash falls under 0.2 about ten ticks after the cut.
        cutFlash *= 0.85f;

        // The orbit speed per tick steps up in two ramps that meet at columnEnd, so the speed does
        // not jump: 0.1, then 0.44, then 0.66 radians.
        spin = age <= skirtEnd ? SKIRT_SPIN
                : age <= columnEnd ? SKIRT_SPIN + (COLUMN_SPIN - SKIRT_SPIN) * rise(age)
                : COLUMN_SPIN + (CINCH_SPIN - COLUMN_SPIN) * cinch(age);

        if (age == 1) {
            sound(ground(), SoundEvents.GRASS_BREAK, 0.8f, 0.85f);
            sound(ground(), SoundEvents.MOSS_BREAK, 0.6f, 0.9f);
        }
        if (age <= skirtEnd) {
            gatherSelf(0.5f);
            if (age % 3 == 0) {
                sound(ground(), SoundEvents.GRASS_BREAK, 0.3f, 0.9f + rnd.nextFloat() * 0.6f);
            }
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 at = ground().add(Math.cos(a) * bodyR * 2.4, 0.05, Math.sin(a) * bodyR * 2.4);
                puff(at, new Vec3(-Math.sin(a), 0.02, Math.cos(a)).scale(0.05), 18 + rnd.nextInt(10),
                        (float) (bodyR * 0.30), 0.02f, GRIT, 0.20f);
            }
        }
        if (age == skirtEnd + 1) {
            sound(targetCenter, SoundEvents.BREEZE_WHIRL, 0.9f, 0.85f);
            sound(targetCenter, SoundEvents.AZALEA_LEAVES_BREAK, 0.7f, 0.95f);
            for (Leaf l : leaves) l.mode = MODE_COLUMN;
        }
        if (age > skirtEnd && age < cutTick) {
            braceSelf(BRUSH_POWER);
            if (age % 2 == 0) {
                sound(targetCenter, SoundEvents.AZALEA_LEAVES_BREAK, 0.26f, 1.1f + rnd.nextFloat() * 0.7f);
            }
            if (age % 6 == 0) {
                strikeTarget(BRUSH_POWER);
                sound(targetCenter, SoundEvents.PLAYER_ATTACK_SWEEP, 0.35f, 1.7f);
            }
        }
        // cutCalled makes the cut fire only once, even if age lands on cutTick again.
        if (age == cutTick && !cutCalled) {
            cutCalled = true;
            cutFlash = 1f;
            strikeTarget(CUT_POWER, AbstractMoveFx.React.SPIN);
            thrustSelf(0f); // planted: the column shears the air, not him
            traumaNear(CUT_TRAUMA, 30.0);
            sound(targetCenter, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.9f);
            sound(targetCenter, SoundEvents.GRASS_BREAK, 0.9f, 0.6f);
            sound(targetCenter, SoundEvents.WIND_CHARGE_BURST.value(), 0.8f, 1.25f);
            for (Leaf l : leaves) {
                // Only leaves still in the column take part. The fallen ring added below starts in
                // MODE_DOWN, so it is never pulled in.
                if (l.mode != MODE_COLUMN) continue;
                l.mode = MODE_CUT;
                l.cutAt = age + CUT_TRAVEL;
                // The stab height is clamped inside the target box, so no leaf drives in above the
                // head or below the feet.
                double y = Math.max(floorY + 0.15, Math.min(targetBox.maxY - 0.10, l.at.y));
                // Each leaf aims at a point just outside the body surface on its own radial line.
                l.target = new Vec3(targetCenter.x, y, targetCenter.z).add(radial(l).scale(bodyR * 1.06));
            }
            // This runs after the loop above, so the ring leaves are not turned into cutting
            // leaves.
            scatterFallen();
        }
        if (age == cutEnd) {
            sound(ground(), SoundEvents.MOSS_BREAK, 0.6f, 0.75f);
            sound(ground(), SoundEvents.GRASS_PLACE, 0.5f, 0.85f);
        }
        if (age >= cutEnd && age % 2 == 0 && !dying) {
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 at = ground().add(Math.cos(a) * bodyR * 1.6, 0.04, Math.sin(a) * bodyR * 1.6);
                puff(at, new Vec3(0.0, 0.004, 0.0), 16 + rnd.nextInt(8), (float) (bodyR * 0.34), 0.015f, GRIT, 0.14f);
            }
        }

        advanceLeaves();

        // Slashes expire CUT_LIFE ticks after they form. This matches the point where renderCuts
        // fades them to zero.
        cuts.removeIf(c -> age - c.born >= CUT_LIFE);
    }

    /** Leaves the cut sheared off, laid straight onto the ground in a loose ring. */
    private void scatterFallen() {
        double base = rnd.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < SCATTER; i++) {
            Leaf l = new Leaf();
            l.mode = MODE_DOWN;
            l.landedAt = age;
            l.theta = base + i * (Math.PI * 2.0 / SCATTER) + (rnd.nextDouble() - 0.5) * 0.6;
            l.len = (float) (bodyR * (0.30 + rnd.nextDouble() * 0.22));
            l.wide = l.len * (0.34f + rnd.nextFloat() * 0.14f);
            l.dry = rnd.nextInt(3) == 0; // that cut was green — most fall green
            double r = bodyR * (1.4 + rnd.nextDouble() * 1.2);
            l.at = new Vec3(targetCenter.x + Math.cos(l.theta) * r, floorY + l.wide * 0.35,
                    targetCenter.z + Math.sin(l.theta) * r);
            l.prev = l.at;
            double spin = rnd.nextDouble() * Math.PI * 2.0;
            l.axis = new Vec3(Math.cos(spin), 0.0, Math.sin(spin));
            l.face = UP;
            leaves.add(l);
        }
    }

    private void advanceLeaves() {
        for (Leaf l : leaves) {
            l.prev = l.at;
            switch (l.mode) {
                case MODE_SKIRT, MODE_COLUMN -> {
                    l.theta += spin;
                    l.roll += spin * 1.4;
                    // Passing the integer age here puts the seat on the tick boundary. Rendering
                    // then lerps from prev to at.
                    Vec3 next = seat(l, age);
                    // The leaf bends into its travel: the tip swings to the orbit tangent.
                    l.axis = travelAxis(l, next);
                    l.face = radial(l);
                    l.at = next;
                }
                case MODE_CUT -> {
                    Vec3 want = l.target.subtract(l.at);
                    // Covers the remaining distance in equal steps over the ticks left until
                    // cutAt, so the leaf arrives exactly on cutAt. The divisor is kept at 1 or
                    // more, which also covers the case where the leaf is late.
                    l.at = l.at.add(want.scale(1.0 / Math.max(1, l.cutAt - age + 1)));
                    // Edge-on to the swing: the long edge drives in at him.
                    l.axis = want.lengthSqr() < 1.0e-6 ? l.axis : want.normalize();
                    l.face = radial(l);
                    if (age >= l.cutAt) {
                        stampCut(l);
                        l.mode = MODE_FALL;
                        l.vel = radial(l).scale(0.07 + rnd.nextDouble() * 0.06)
                                .add(0.0, -0.10 - rnd.nextDouble() * 0.05, 0.0);
                    }
                }
                case MODE_FALL -> {
                    l.roll += 0.22;
                    Vec3 flutter = new Vec3(Math.sin(l.roll) * 0.012, 0.0, Math.cos(l.roll * 0.8) * 0.012);
                    // Gravity and flutter are added, then 1.5% drag. This bounds the fall speed
                    // near 4 blocks per tick.
                    l.vel = l.vel.add(0.0, -0.06, 0.0).add(flutter).scale(0.985);
                    Vec3 next = l.at.add(l.vel);
                    // Tumbling: the blade turns toward the way it is falling.
                    l.axis = travelAxis(l, next);
                    l.face = UP;
                    // The resting height lifts the leaf by a third of its width, so the bowed face
                    // does not sink into the ground.
                    double rest = floorY + l.wide * 0.35;
                    if (next.y <= rest) {
                        l.mode = MODE_DOWN;
                        l.landedAt = age;
                        l.at = new Vec3(next.x, rest, next.z);
                        // It came to rest flat: spread it, face up.
                        Vec3 flat = new Vec3(l.axis.x, 0.0, l.axis.z);
                        // A leaf that was falling straight down has no flat direction, so it falls
                        // back to +X.
                        l.axis = flat.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : flat.normalize();
                        l.face = UP;
                        if (rnd.nextInt(6) == 0) {
                            sound(l.at, SoundEvents.GRASS_PLACE, 0.2f, 1.2f + rnd.nextFloat() * 0.6f);
                        }
                    } else {
                        l.at = next;
                    }
                }
                default -> { }
            }
        }
    }

    /** Blend the blade's tip toward the direction it just moved — a leaf isn't a needle. */
    private Vec3 travelAxis(Leaf l, Vec3 next) {
        Vec3 move = next.subtract(l.at);
        if (move.lengthSqr() < 1.0e-6) return l.axis;
        // Keeps 55% of the old tip direction on each step, so the blade eases round instead of
        // snapping to the motion.
        return l.axis.scale(0.55).add(move.normalize().scale(0.45)).normalize();
    }

    private void stampCut(Leaf l) {
        // Oldest first: at most MAX_CUTS slashes are kept at once.
        if (cuts.size() >= MAX_CUTS) cuts.remove(0);
        Cut c = new Cut();
        Vec3 skin = l.at;
        // The slash runs across the leaf's drive direction on the body surface. If that line is
        // degenerate it stands upright.
        Vec3 along = l.axis.cross(radial(l));
        if (along.lengthSqr() < 1.0e-6) along = UP;
        along = along.normalize().scale(l.len * 1.5);
        // Offsets are stored relative to targetCenter, so the slashes follow the target if it
        // moves.
        c.aOff = skin.subtract(targetCenter).subtract(along);
        c.bOff = skin.subtract(targetCenter).add(along);
        c.born = age;
        cuts.add(c);
        for (int i = 0; i < 2; i++) {
            mote(skin, radial(l).scale(0.05).add(jitter(0.03)), 10 + rnd.nextInt(6),
                    (float) (l.wide * 0.6), PALE_EDGE, LEAF_LIT, 0.012f, 0.95f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderEdges(buffer, cam, camLeft, camUp, t);
        renderSmear(buffer, cam, camLeft, camUp, t);
        renderCuts(buffer, cam, camLeft, camUp, t);
    }

    private void renderEdges(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The partial tick is clamped to 0..1, used as the interpolation fraction between prev and
        // at.
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Leaf l : leaves) {
            float a = leafAlpha(l);
            if (a <= 0.02f) continue;
            Vec3 at = l.prev.lerp(l.at, pt);
            Vec3 base = at.subtract(l.axis.scale(l.len * 0.4));
            Vec3 tip = at.add(l.axis.scale(l.len * 0.6));
            // The leaf's blade seen edge-on, root to tip.
            FxGeometry.segment(buffer, cam, camLeft, camUp, base, tip, l.wide * 0.30f,
                    l.dry ? DRY_BROWN : PALE_EDGE, 0.5f * a);
            // A pale edge line from the side of the root to the tip.
            Vec3 side = l.axis.cross(l.face);
            if (side.lengthSqr() < 1.0e-6) continue;
            side = side.normalize().scale(l.wide);
            FxGeometry.segment(buffer, cam, camLeft, camUp, base.add(side), tip,
                    l.wide * 0.18f, WHITE_CUT, 0.42f * a);
        }
    }

    private void renderSmear(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // 0.264 is 40% of the way from SKIRT_SPIN to CINCH_SPIN, so the smear shows only once the
        // orbit is well into the column ramp.
        if (spin < 0.264 || dying) return;
        float weight = (float) Math.min(1.0, (spin - SKIRT_SPIN) / (CINCH_SPIN - SKIRT_SPIN));
        double r = sleeveRadius(t);
        for (Leaf l : leaves) {
            if (l.mode != MODE_COLUMN) continue;
            Vec3[] pts = new Vec3[SMEAR_POINTS];
            for (int i = 0; i < SMEAR_POINTS; i++) {
                // The trail points step back along the orbit by 1.15 times one tick's spin each,
                // so the smear lengthens as the spin speeds up.
                double back = l.theta - spin * 1.15 * i;
                double rr = r * l.radiusK;
                pts[i] = new Vec3(targetCenter.x + Math.cos(back) * rr, l.at.y,
                        targetCenter.z + Math.sin(back) * rr);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, l.wide * 1.5f, 0.01f,
                    l.dry ? DRY_BROWN : LEAF_LIT, LEAF_GREEN, 0.34f * weight * fade, 0.0f);
        }
    }

    private void renderCuts(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float hot = Math.max(0f, cutFlash);
        for (Cut c : cuts) {
            float since = t - c.born;
            // Skips a slash born after the render time, so it never gets a life above 1.
            if (since < 0f) continue;
            float life = Math.max(0f, 1f - since / (float) CUT_LIFE);
            if (life <= 0.02f) continue;
            // A fresh slash reads white and cools toward leaf green. The global flash keeps every
            // slash white for a while after the cut.
            int color = FxGeometry.lerpColor(LEAF_LIT, WHITE_CUT, Math.min(1f, life + hot));
            Vec3 a = targetCenter.add(c.aOff);
            Vec3 b = targetCenter.add(c.bOff);
            float w = (float) (bodyR * 0.07 * (0.5f + life * 0.5f) * (1f + hot * 1.4f));
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, w, color,
                    Math.min(1f, life * 0.85f + hot * 0.4f) * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, w * 2.8f, LEAF_GREEN,
                    (life * 0.20f + hot * 0.18f) * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Leaf l : leaves) {
            float a = leafAlpha(l);
            if (a <= 0.02f) continue;
            Vec3 at = l.prev.lerp(l.at, pt);
            leafFace(fog, cam, at, l.axis, l.face, l.len, l.wide,
                    l.dry ? DRY_DARK : LEAF_DARK, l.dry ? DRY_BROWN : LEAF_GREEN, 0.88f * a);
        }
    }

    /**
     * One leaf as a flat shell: tapered side blades laid along its axis, and the
     * face bowed a touch out of plane so turning edge-on reads as foreshortening
     * rather than zero thickness.
     */
    private static void leafFace(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 axis, Vec3 face,
            float len, float wide, int dark, int lit, float alpha) {
        // Degenerate directions are replaced by fixed axes. If the blade still has no side
        // direction, nothing is drawn.
        Vec3 ax = axis.lengthSqr() < 1.0e-9 ? new Vec3(1.0, 0.0, 0.0) : axis.normalize();
        Vec3 nrm = face.lengthSqr() < 1.0e-9 ? UP : face.normalize();
        Vec3 side = ax.cross(nrm);
        if (side.lengthSqr() < 1.0e-9) side = ax.cross(UP);
        if (side.lengthSqr() < 1.0e-9) return;
        side = side.normalize();
        Vec3 bow = nrm.scale(wide * 0.30); // bowed slightly out of plane
        Vec3 base = at.subtract(ax.scale(len * 0.4));
        Vec3 tip = at.add(ax.scale(len * 0.6));
        // Draws two mirrored halves, a dark one and a lit one, so the leaf shows a shaded side.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 edge = side.scale(wide * s);
            Vec3 belly = base.add(ax.scale(len * 0.30)).add(edge).add(bow);
            Vec3 shoulder = base.add(ax.scale(len * 0.68)).add(edge.scale(0.62)).add(bow);
            FxGeometry.quadFace(buffer, cam,
                    base.x, base.y, base.z, belly.x, belly.y, belly.z,
                    shoulder.x, shoulder.y, shoulder.z, tip.x, tip.y, tip.z,
                    s < 0 ? dark : lit, alpha);
        }
    }

    /** Total {@code fade} until a leaf is down, then its own ground clock. */
    private float leafAlpha(Leaf l) {
        if (l.mode != MODE_DOWN) return fade;
        // Landed leaves fade out linearly over 38 ticks from their own landing tick, multiplied by
        // the whole effect's fade.
        return Math.max(0f, 1f - (age - l.landedAt) / 38.0f) * fade;
    }
}
