package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Guillotine move effect. Two steel plates open above and below a cut plane
 * through the target, hold open, then snap shut on the cut line with a
 * shockwave, shards and a red cut-line, and finally part and fade.
 *
 * Phases, in ticks scaled from a nominal 50-tick duration:
 *   mark    — a thin targeting line crosses the cut plane.
 *   open    — the plates crank apart.
 *   hold    — the plates stay open while a slow drum beats.
 *   stroke  — the caster commits.
 *   meet    — the plates close on the cut plane: impact.
 *   part    — the plates ease apart again and fade out.
 */
final class GuillotineFx extends AbstractMoveFx {
    private static final int BONE = 0xFFF6F1E4;
    private static final int BONE_DEEP = 0xFFBDB49F;
    private static final int STEEL = 0xFFC9DCEA;
    private static final int STEEL_DEEP = 0xFF54687C;
    private static final int STEEL_HOT = 0xFFFFFFFF;
    private static final int CUT_RED = 0xFFE01A22;   // the cut line
    private static final int GRIT = 0xFF4B4339;      // dust puffs at impact
    private static final int NOMINAL = 50;           // nominal duration the beats below are laid out against
    private static final int MARK_N = 2;             // plates appear
    private static final int OPEN_END_N = 16;        // plates fully open
    private static final int HOLD_END_N = 26;        // hold ends, stroke begins
    private static final int MEET_N = 30;            // the strike proper
    private static final int PART_N = 36;            // plates part again
    private static final double GROUND_CLEAR = 0.2;  // lower plate stays this far above the floor
    private static final double LIP_FRACTION = 0.25; // front lip depth as a fraction of plate depth
    private static final double STRADDLE = 0.65;     // back depth as a fraction of plate depth
    private static final int EDGE_SIDES = 6;
    private static final int BEVEL_LINES = 5;        // bevel lines drawn across each plate face
    private static final int SHOCK_SIDES = 28;
    private static final int SPLINTERS = 8;
    private static final float SHINE_PERIOD = 14.0f; // ticks per full travel of the edge shine

    private static final float LINE_LIFE = 14.0f;

    private final Entity user;
    private final double floorY;
    private final int markTick;
    private final int openEnd;
    private final int holdEnd;
    private final int meetTick;
    private final int partTick;

    private boolean opened;
    private boolean beating;
    private boolean stroked;
    private boolean cut;
    private boolean parted;

    private float shock;       // set to 1 at impact, decays each tick
    private float line;        // 1 -> 0 over LINE_LIFE after parting — the cut line
    GuillotineFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
            float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Captured once, so the floor stays fixed even if the target later moves, while targetBox
        // is reread by the live-tracking helpers.
        this.floorY = targetBox.minY;

        this.markTick = beat(MARK_N);
        // Each phase boundary is kept at least a few ticks after the previous one, so a very short
        // duration cannot collapse two phases onto one tick or divide by zero in openness(). With
        // duration 10, the boundaries come out as mark 1, open 6, hold 11, meet 14 and part 18,
        // and may run past the duration.
        this.openEnd = Math.max(markTick + 5, beat(OPEN_END_N));
        this.holdEnd = Math.max(openEnd + 5, beat(HOLD_END_N));
        this.meetTick = Math.max(holdEnd + 3, beat(MEET_N));
        this.partTick = Math.max(meetTick + 4, beat(PART_N));
    }

    private int beat(int nominal) {
        // Rescales a nominal beat to the real duration, rounding and never returning less than
        // tick 1. With duration 25, beat(30) is round(15.0) = 15; with duration 100 it is 60.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // ---------- live tracking ----------

    /** The caster's drawn box, or a small box around the source if the caster is gone. */
    private AABB body() {
        return (user == null || user.isRemoved()) ? new AABB(source.subtract(0.5, 1, 0.5), source.add(0.5, 0.5, 0.5)) : drawnBox(user);
    }

    private double bodyW() {
        return Math.max(1.0, targetBox.getSize());
    }

    private double bodyH() {
        return Math.max(1.0, targetBox.getYsize());
    }

    /** Cut plane: mid-body, floored so small targets stay strikeable. */
    private double cutY() {
        // The 0.55 floor keeps the cut plane above the ground for short targets. A target 0.6 tall
        // gets a cut at max(minY + 0.55, minY + 0.33) = minY + 0.55.
        return Math.max(floorY + 0.55, targetBox.minY + bodyH() * 0.55);
    }

    private Vec3 cutCentre() {
        return new Vec3(targetCenter.x, cutY(), targetCenter.z);
    }

    /** Horizontal axis the plates span (perpendicular to the caster's stance). */
    private Vec3 across() {
        Vec3 s = new Vec3(-dir.z, 0, dir.x);
        // When dir is vertical or zero, its horizontal perpendicular vanishes, so the X axis is
        // used instead of normalizing a zero vector.
        return s.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : s.normalize();
    }

    private double halfSpan() {
        return Math.max(1.7, bodyW() * 1.9);
    }

    private double depth() {
        return Math.max(2.1, bodyW() * 2.4);
    }

    /**
     * Plate thickness. The lower plate is thinned so it stays clear of the
     * floor beneath the cut plane.
     */
    private double thickFor(int s) {
        if (s > 0) {
            return thick();
        }
        // Keeps the lower plate thin enough to fit between the cut plane and the floor with
        // GROUND_CLEAR plus a 0.22 margin, and never thinner than 0.18. The 0.18 minimum can win
        // when the room is smaller.
        return Math.max(0.18, Math.min(thick(), cutY() - floorY - GROUND_CLEAR - 0.22));
    }

    private double thick() {
        return Math.max(0.45, bodyH() * 0.32);
    }

    // ---------- timeline ----------

    private static float clamp01(float f) {
        return f < 0 ? 0 : f > 1 ? 1 : f;
    }

    private static float ease(float k) {
        float c = clamp01(k);
        return c * c * (3 - 2 * c);
    }

    /** 0 = closed on the cut plane, 1 = fully open. */
    private float openness(float t) {
        if (t <= markTick) {
            return 0;
        }
        if (t < openEnd) {
            return ease((t - markTick) / (openEnd - markTick));
        }
        if (t < holdEnd) {
            return 1;
        }
        if (t < meetTick) {
            return 1 - ease((t - holdEnd) / (meetTick - holdEnd));
        }
        if (t < partTick) {
            return 0;
        }
        // After parting, the plates reopen only to 75%. The divisor is at least 4 so this stays
        // finite when partTick reaches or passes duration.
        return 0.75f * ease((t - partTick) / Math.max(4, duration - partTick));
    }

    private float steelAlpha(float t) {
        if (t <= markTick) {
            return 0;
        }
        if (t < markTick + 2) {
            return clamp01((t - markTick) / 2.0f);
        }
        if (t < partTick) {
            return 1;
        }
        // The fade-out divisor is at least 5 for the same reason. Alpha is clamped at 0 rather
        // than going negative.
        return Math.max(0, 1f - (t - partTick) / Math.max(5, duration - partTick));
    }

    /** Height of a plate's edge: the upper plate rises above the cut plane, the lower one sinks toward the floor. */
    private double edgeY(int s, float t) {
        double want = openness(t) * Math.max(1.15, bodyH() * 0.85);
        if (s > 0) {
            return cutY() + want;
        }
        // the lower plate never sinks into the floor
        double room = Math.max(0, cutY() - floorY - thickFor(-1) - GROUND_CLEAR);
        return Math.max(floorY + thickFor(-1) + GROUND_CLEAR, cutY() - Math.min(want, room));
    }

    /** Signed vertical rise of a plate from its edge to its back. */
    private double lift(int s, float t) {
        // The sign follows the plate: the upper plate's back rises and the lower plate's back
        // drops. The size is capped both by plate thickness and by the edge's height above floor
        // minus 0.1.
        return s * Math.min(thickFor(s), Math.max(0, edgeY(s, t) - floorY - 0.1));
    }

    /** Point on a plate's edge, offset x along the span. */
    private Vec3 edgePoint(int s, float t, double x) {
        Vec3 c = cutCentre();
        return new Vec3(c.x, edgeY(s, t), c.z).add(across().scale(x));
    }

    // ---------- ticks ----------

    @Override
    protected void onTick() {
        // Shock decays by 20% per tick from 1 at impact. The 0.03 render cutoff is passed after
        // about 16 ticks (0.8^16 ≈ 0.028).
        shock *= 0.80f;
        // The cut line only starts fading once the plates part, and it reaches 0 after LINE_LIFE
        // ticks.
        if (age > partTick) {
            line = Math.max(0, line - 1.0f / LINE_LIFE);
        }

        if (age == 1) {
            mark();
        }
        // The flags make these one-shot events fire once even if onTick sees the same age again.
        if (age == markTick && !opened) {
            open();
        }
        if (age > markTick && age < openEnd) {
            opening();
        }
        if (age >= openEnd && age < holdEnd) {
            hold();
        }
        if (age == holdEnd && !stroked) {
            stroke();
        }
        // Uses >= rather than == so the impact still fires if the exact meet tick is skipped. The
        // cut flag keeps it to one firing.
        if (age >= meetTick && !cut) {
            meet();
        }
        if (age >= partTick && !parted) {
            part();
        }
    }

    private void mark() {
        gatherSelf(0.6f);
        Vec3 c = cutCentre();
        sound(c, SoundEvents.AMETHYST_BLOCK_PLACE, 0.45f, 1.85f);
        sound(c, SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 1.95f);
    }

    private void open() {
        opened = true;
        Vec3 c = cutCentre();
        sound(c, SoundEvents.GRINDSTONE_USE, 0.85f, 0.75f);      // crank turns
        sound(c, SoundEvents.NETHERITE_BLOCK_PLACE, 0.8f, 0.55f); // plate seats
        sound(c, SoundEvents.CHAIN_PLACE, 0.7f, 0.65f);
        traumaNear(0.1f, 24);
    }

    private void opening() {
        gatherSelf(0.8f);
        // The divisor is never 0, because openEnd is at least markTick + 5.
        float k = (float) (age - markTick) / (openEnd - markTick);
        if (age % 4 == 0) {
            sound(cutCentre(), SoundEvents.CHAIN_HIT, 0.4f, 0.75f + k * 0.8f);
        }
        for (int s = -1; s <= 1; s += 2) {
            // For each plate, s = -1 is the lower plate and s = 1 the upper. A spark is emitted at
            // a random point along the full span, from -halfSpan to +halfSpan.
            Vec3 at = edgePoint(s, (float) age, (rnd.nextDouble() - 0.5) * halfSpan() * 2);
            mote(at, across().scale((rnd.nextDouble() - 0.5) * 0.04).add(0, s * 0.02, 0), 9 + rnd.nextInt(5),
                    0.045f, STEEL_HOT, STEEL, 0, 0.94f);
        }
    }

    private void hold() {
        braceSelf(0.5f);
        if (age == openEnd && !beating) {
            beating = true;
            sound(cutCentre(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.34f, 0.5f);
        }
        // At age openEnd this also fires, so the first drum lands on the same tick as the opening
        // bass note.
        if ((age - openEnd) % 5 == 0) {
            // a slow drum every 5 ticks while the plates hold open
            sound(cutCentre(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.26f, 0.55f);
        }
    }

    private void stroke() {
        stroked = true;
        thrustSelf(0.0f);
        Vec3 c = cutCentre();
        sound(body().getCenter(), SoundEvents.MACE_SMASH_AIR, 0.9f, 0.7f);
        sound(c, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 0.55f);
    }

    private void meet() {
        cut = true;
        shock = 1;
        line = 1;

        Vec3 c = cutCentre();
        sound(c, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 1.55f);
        sound(c, SoundEvents.ANVIL_LAND, 1.0f, 0.5f);
        sound(c, SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.7f);
        sound(c, SoundEvents.NETHERITE_BLOCK_BREAK, 0.85f, 0.6f);
        traumaNear(0.95f, 36);
        strikeTarget(1.8f, React.SNAP);
        Vec3 side = across();
        for (int i = 0; i < 30; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // The direction is a random unit vector in the horizontal plane, spanned by across()
            // and dir. This assumes dir is horizontal and perpendicular to across().
            Vec3 out = side.scale(Math.cos(a)).add(dir.scale(Math.sin(a)));
            mote(c.add(out.scale(bodyW() * 0.3)), out.scale(0.26 + rnd.nextDouble() * 0.34)
                    .add(0, (rnd.nextDouble() - 0.5) * 0.04, 0), 14 + rnd.nextInt(10), 0.07f,
                    rnd.nextInt(3) == 0 ? CUT_RED : STEEL_HOT, STEEL, 0.004f, 0.95f);
        }
        for (int i = 0; i < SPLINTERS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = side.scale(Math.cos(a)).add(dir.scale(Math.sin(a)));
            puff(c.add(out.scale(bodyW() * 0.45)), out.scale(0.08),
                    22 + rnd.nextInt(10), 0.3f, 0.045f, GRIT, 0.28f);
        }
    }

    private void part() {
        parted = true;
        Vec3 c = cutCentre();
        sound(c, SoundEvents.GRINDSTONE_USE, 0.6f, 0.85f);
        sound(c, SoundEvents.CHAIN_PLACE, 0.5f, 0.55f);
    }

    // ---------- draw ----------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float steel = steelAlpha(t);
        Vec3 side = across();
        double span = halfSpan();

        // the mark: a thin line across the cut plane that fades as the plates appear
        if (t < markTick + 2) {
            float k = 1f - clamp01((t - markTick) / 2f);
            Vec3 c = cutCentre();
            FxGeometry.cylinder(buffer, cam, c.subtract(side.scale(span * 0.8)),
                    c.add(side.scale(span * 0.8)), 0.022f, 0.022f, 4, STEEL_HOT, STEEL, 0.9f * k * fade, 0.5f * k * fade);
        }

        if (steel > 0.02f) {
            // the plate edges: a soft outer bar and a bright inner bar per plate
            float edgeR = (float) (span * 0.03);
            for (int s = -1; s <= 1; s += 2) {
                Vec3 a = edgePoint(s, t, -span);
                Vec3 b = edgePoint(s, t, span);
                FxGeometry.cylinder(buffer, cam, a, b, edgeR * 2.1f, edgeR * 2.1f, EDGE_SIDES, STEEL, STEEL_DEEP,
                        0.28f * steel * fade, 0.28f * steel * fade);
                FxGeometry.cylinder(buffer, cam, a, b, edgeR, edgeR, EDGE_SIDES, STEEL_HOT, STEEL, 0.85f * steel * fade, 0.85f * steel * fade);

                // a shine sliding along the edge, the two plates half a period apart
                double travel = (t * (1.0f / SHINE_PERIOD) + (s > 0 ? 0.0f : 0.5f)) % 1.0 * 2.0 - 1.0;
                Vec3 g0 = edgePoint(s, t, travel * span);
                Vec3 g1 = edgePoint(s, t, Math.min(span, travel * span + span * 0.26));
                FxGeometry.cylinder(buffer, cam, g0, g1, edgeR * 1.7f, edgeR * 0.4f, EDGE_SIDES, STEEL_HOT, STEEL_HOT,
                        0.95f * steel * fade, 0);
            }
        }

        if (steel > 0.02f) {
            // bevel lines running from each edge back across the plate face
            double depth = depth();
            for (int s = -1; s <= 1; s += 2) {
                for (int i = 1; i < BEVEL_LINES; i++) {
                    // The loop draws BEVEL_LINES - 1 interior lines and skips the two ends. With 5
                    // lines it draws at x = -0.6, -0.2, 0.2 and 0.6 times span.
                    double x = -span + span * 2.0 * i / BEVEL_LINES;
                    Vec3 a = edgePoint(s, t, x);
                    Vec3 b = a.add(dir.scale(depth * STRADDLE * 0.9)).add(0, lift(s, t) * 0.85, 0);
                    FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, (float) (span * 0.012), STEEL, 0.3f * steel * fade);
                }
            }
        }

        if (shock > 0.03f) {
            // the impact: a flat disc and ring spreading out on the cut plane
            Vec3 c = cutCentre();
            // Spread goes from 0 to 1 as shock decays, so the disc, ring and cone grow while they
            // fade.
            float spread = 1f - shock;
            FxGeometry.disc(buffer, cam, c, new Vec3(0, 1, 0), (float) (bodyW() * (0.5 + spread * 2.6)),
                    SHOCK_SIDES, STEEL_HOT, STEEL, 0.55f * shock * fade, 0);
            FxGeometry.ring(buffer, cam, c.x, c.y, c.z, (float) (bodyW() * (0.6 + spread * 3.4)),
                    (float) (bodyW() * 0.22), STEEL_HOT, 0.6f * shock * fade, SHOCK_SIDES);

            // a thin double cone flattening out from the centre
            float lensR = (float) (bodyW() * (0.7 + spread * 3.0));
            float lensH = (float) (bodyW() * 0.14) * shock;
            FxGeometry.cylinder(buffer, cam, c.subtract(0, lensH, 0), c, 0f, lensR,
                    SHOCK_SIDES, STEEL, STEEL_HOT, 0, 0.45f * shock * fade);
            FxGeometry.cylinder(buffer, cam, c, c.add(0, lensH, 0), lensR, 0f,
                    SHOCK_SIDES, STEEL_HOT, STEEL, 0.45f * shock * fade, 0);

            // shards flying off the edges, alternating between the two plates
            float gauge = (float) (bodyW() * 0.10) * shock;
            for (int i = 0; i < 8; i++) {
                int s = (i & 1) == 0 ? 1 : -1;
                // Eight shards are spaced evenly from -0.55 to +0.55 of the span. Even-numbered
                // shards use the upper plate and odd-numbered shards the lower one.
                double x = (-1 + 2.0 * i / 7) * span * 0.55;
                Vec3 base = edgePoint(s, t, x);
                // i % 3 - 1 gives -1, 0 or 1 and tilts each shard forward, not at all, or backward
                // along dir.
                Vec3 out = side.scale(x >= 0 ? 0.55 : -0.55).add(dir.scale((i % 3 - 1) * 0.35)).add(0, s * 0.6, 0).normalize();
                Vec3 tip = base.add(out.scale(bodyW() * (0.35 + spread * 1.1)));
                FxGeometry.shard(buffer, cam, base, tip, gauge, STEEL, STEEL_HOT, 0.8f * shock * fade);
            }

            // a small 4-point star at the centre of the cut
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, c.x, c.y, c.z, 0.26f * shock, 0.08f, 4, STEEL, STEEL_HOT, 0.28f * shock * fade, 0);
        }

        // the red cut line, shown only on a hit
        if (line > 0.02f && !missed) {
            Vec3 c = cutCentre();
            double w = bodyW() * 0.62;
            FxGeometry.cylinder(buffer, cam, c.subtract(side.scale(w)), c.add(side.scale(w)), 0.05F, 0.05F, 6, CUT_RED, CUT_RED, 0.3f * line * fade, 0.3f * line * fade);
            FxGeometry.cylinder(buffer, cam, c.subtract(side.scale(w * 0.96)), c.add(side.scale(w * 0.96)), 0.018F, 0.018F, 4, CUT_RED, STEEL_HOT, 0.9f * line * fade, 0.55f * line * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float steel = steelAlpha(t);
        if (steel <= 0.02f) {
            return;
        }
        for (int s = -1; s <= 1; s += 2) {
            slab(fog, cam, s, t, steel);
        }
    }

    /**
     * One plate body: a front lip before the edge, a deck running back from
     * it, rising by {@link #lift} toward the back, closed by two side faces.
     */
    private void slab(VertexConsumer fog, Vec3 cam, int s, float t, float steel) {
        double span = halfSpan();
        double depth = depth();

        // The lip is a quarter of the plate depth but never more than half the body width.
        double lip = Math.min(depth * LIP_FRACTION, bodyW() * 0.5);
        Vec3 near = dir.scale(-lip);
        Vec3 far = dir.scale(depth * STRADDLE);
        Vec3 rise = new Vec3(0, lift(s, t), 0);
        // The front lip rises only 35% as much as the back, so the top face slopes from lip to
        // back.
        Vec3 lipRise = rise.scale(0.35);

        Vec3 e0 = edgePoint(s, t, -span);
        Vec3 e1 = edgePoint(s, t, span);
        Vec3 f0 = e0.add(near);
        Vec3 f1 = e1.add(near);
        Vec3 b0 = e0.add(far);
        Vec3 b1 = e1.add(far);
        Vec3 n0 = f0.add(lipRise);
        Vec3 n1 = f1.add(lipRise);
        Vec3 t0 = b0.add(rise);
        Vec3 t1 = b1.add(rise);

        float alpha = 0.96f * steel * fade;
        // Faces, in order: underside deck, lip front, sloped top and back wall. The two quadFace
        // calls close the ends of the span.
        FxGeometry.quadShaded(fog, cam,
                f0.x, f0.y, f0.z, BONE, alpha, f1.x, f1.y, f1.z, BONE, alpha,
                b1.x, b1.y, b1.z, BONE_DEEP, alpha, b0.x, b0.y, b0.z, BONE_DEEP, alpha);
        FxGeometry.quadShaded(fog, cam,
                f0.x, f0.y, f0.z, BONE, alpha, f1.x, f1.y, f1.z, BONE, alpha,
                n1.x, n1.y, n1.z, BONE_DEEP, alpha, n0.x, n0.y, n0.z, BONE_DEEP, alpha);
        FxGeometry.quadShaded(fog, cam,
                n0.x, n0.y, n0.z, BONE_DEEP, alpha, n1.x, n1.y, n1.z, BONE_DEEP, alpha,
                t1.x, t1.y, t1.z, STEEL_DEEP, alpha, t0.x, t0.y, t0.z, STEEL_DEEP, alpha);
        FxGeometry.quadShaded(fog, cam,
                b0.x, b0.y, b0.z, BONE_DEEP, alpha, b1.x, b1.y, b1.z, BONE_DEEP, alpha,
                t1.x, t1.y, t1.z, STEEL_DEEP, alpha, t0.x, t0.y, t0.z, STEEL_DEEP, alpha);
        FxGeometry.quadFace(fog, cam, f0.x, f0.y, f0.z, b0.x, b0.y, b0.z, t0.x, t0.y, t0.z, n0.x, n0.y, n0.z, BONE_DEEP, alpha);
        FxGeometry.quadFace(fog, cam, f1.x, f1.y, f1.z, b1.x, b1.y, b1.z, t1.x, t1.y, t1.z, n1.x, n1.y, n1.z, BONE_DEEP, alpha);
    }
}
