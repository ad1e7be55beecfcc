package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Stun Spore: a cluster of spore lobes swells up in front of the source,
 *  drifts onto the target with a sideways weave and pops against it, leaving
 *  crackles and stun marks on the target's box that spark between each other
 *  until the move ends.
 *
 *  <p>Timing is authored on the 46-tick nominal and scaled to {@code duration}
 *  (lift 14 / drift to impact 28 / spend through 38 / end 46).</p> */
final class StunSporeFx extends AbstractMoveFx {

    // Palette
    private static final int SPORE = 0xFFF0DE6E, SPORE_PALE = 0xFFFFF7C4,
            SPORE_DEEP = 0xFFB59B2A, CRACKLE = 0xFFFFFFFF;
    private static final int LOCK = 0xFFFFF2A0, DRY = 0xFF8C7C30;

    private static final int NOMINAL = 46, LIFT_END = 14, REACH = 28, SPEND_END = 38,
            MOVE_END = 46;
    private static final int LOBES = 18, LOBE_RINGS = 3, SHEEN_RINGS = 2,
            LOBE_SIDES = 8;
    /** Drift shape: sideways weave, ease power, along-track stretch and
     *  mid-flight sag. */
    private static final double SWAY = 0.9, CROSS_POWER = 1.7,
            STRETCH = 1.55, SAG = 0.35;
    private static final int POPS_PER_TICK = 2, CRACKLE_LIFE = 3, MAX_CRACKLES = 8;
    /** Ticks a popped lobe takes to collapse. */
    private static final float SPEND_COLLAPSE = 2f;
    private static final int MARKS = 24, MARK_PRONGS = 2;
    private static final float MARK_WIDTH = 0.030f, PRONG_WIDTH = 0.022f,
            MARK_HALO = 1.6f;
    private static final int MARK_SIDES = 5;
    private static final float MARK_FADE = 7f;
    private static final int CRAWL_PERIOD = 3, CRAWL_LIFE = 2;
    private static final float POLE = 1.5708f;

    private final List<Lobe> lobes = new ArrayList<>();
    private final List<Crackle> crackles = new ArrayList<>();
    private final List<Mark> marks = new ArrayList<>();
    private final List<Hop> hops = new ArrayList<>();

    private final int liftEnd, reach, spendEnd, moveEnd;

    private Vec3 hover;
    private boolean jolted;

    private static final class Lobe {
        Vec3 off;              // offset from the cluster centre, scaled by span
        float r; double phase; int inflateAt; boolean spent; int spentAt;
    }
    private static final class Crackle {
        Vec3 n, out; long seed; int born;
    }
    private static final class Mark {
        Vec3 n, out, u, v; double lean; float len; int born;
    }
    private static final class Hop {
        Vec3 fromN, toN; long seed; int born;
    }

    StunSporeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        liftEnd = Math.max(6, beat(LIFT_END));
        // Each phase is forced to last a minimum number of ticks after the one before it, so a
        // very short duration still gives an 8-tick drift, a 6-tick spend and a 5-tick tail. With
        // duration 10, liftEnd = 6, reach = 14, spendEnd = 20, moveEnd = 25, which runs past the
        // duration.
        reach = Math.max(liftEnd + 8, beat(REACH));
        spendEnd = Math.max(reach + 6, beat(SPEND_END));
        // moveEnd is capped at duration only before the minimum tail is applied, so the minimum
        // wins when the two conflict.
        moveEnd = Math.max(spendEnd + 5, Math.min(duration, beat(MOVE_END)));
        for (int i = 0; i < LOBES; i++) {
            Lobe l = new Lobe();
            Vec3 o = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5,
                    rnd.nextDouble() - 0.5);
            // A near-zero random offset cannot be normalised, so it falls back to a fixed upward
            // offset. Other offsets land at 0.25 to 1.0 of the unit radius, which keeps the
            // cluster centre hollow.
            l.off = o.lengthSqr() < 1.0E-6 ? new Vec3(0, 0.2, 0)
                    : o.normalize().scale(0.25 + rnd.nextDouble() * 0.75);
            l.r = 0.3f + rnd.nextFloat() * 0.26f;
            l.phase = rnd.nextDouble() * Math.PI * 2.0;
            // Lobes inflate one after another across the lift.
            l.inflateAt = 1 + (i * (liftEnd - 1)) / LOBES;
            lobes.add(l);
        }
    }

    /** Nominal 46-tick beats -> this effect's placement. */
    private int beat(int nominal) {
        // Integer product before the float divide keeps this exact; with duration 23, beat(14) =
        // round(14 * 23 / 46) = 7. The max(1, ...) means no beat ever lands on tick 0.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // --- Routine maths -----------------------------------------------------

    private static float clamp01(float f) { return f < 0 ? 0 : f > 1 ? 1 : f; }
    private static double clampUnit(double d) { return d < -1 ? -1 : d > 1 ? 1 : d; }

    /** Lowest height the bloom may sink to: the target's feet, never above the
     *  source and at most max(1, 1.6 * box size) below it. */
    private double floorY() {
        double floor = targetBox.minY;
        // When the box is lower than the source, the floor is the box bottom, clipped to at most
        // max(1, 1.6 * size) below the source. When the box is higher, the floor is the source
        // height.
        return Math.max(source.y - Math.max(1.0, targetBox.getSize() * 1.6),
                Math.min(floor, source.y));
    }

    /** Characteristic lobe reach, scaled to the target's size. */
    private double span() {
        return Math.max(0.9, targetBox.getSize() * 0.85);
    }

    /** The lift point: a short stride from the source toward the target. */
    private Vec3 hover() {
        // Before the first tick sets the hover, this uses a fixed 0.6-block stride, so early
        // renders still have a position.
        if (hover == null) {
            return source.add(dir.scale(0.6)).add(0, 0.1, 0);
        }
        return hover;
    }

    /** Horizontal side axis (world-up cross of dir), normalised. */
    private Vec3 flatSide() {
        Vec3 s = new Vec3(-dir.z, 0, dir.x);
        return s.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : s.normalize();
    }

    /** Drift progress eased to 0..1, accelerating toward the impact. */
    private float run(float t) {
        if (t <= liftEnd) return 0f;
        // The max(1, ...) guards against a zero-length drift window, although the constructor
        // already keeps it at 8 ticks or more.
        float k = clamp01((t - liftEnd) / Math.max(1, reach - liftEnd));
        return (float) Math.pow(k, CROSS_POWER);
    }

    /** Bloom centre as a function of t: held at the hover during the lift,
     *  then easing toward the target's near side with a wide weave and a sag
     *  on the way (never below the floor). */
    private Vec3 centre(float t) {
        float k = run(t);
        // The rest point sits in front of the target's near face, along dir, so the lobes pop
        // against the skin and not inside the box.
        Vec3 rest = targetCenter.subtract(dir.scale(span() * 0.35 + targetBox.getZsize() * 0.5));
        Vec3 straight = hover().lerp(rest, k);
        // The 1.6 half-turns mean the weave crosses the straight line once and arrives partly off
        // to one side. The sag peaks at mid-drift and returns to zero on arrival.
        double lean = Math.sin(k * Math.PI * 1.6) * SWAY * span();
        double sag = Math.sin(k * Math.PI) * SAG * span();
        Vec3 at = straight.add(flatSide().scale(lean)).subtract(0, sag, 0);
        // Only the height is clamped. The centre never drops below floor + 0.45 * span, so the
        // lobes stay above the target's feet.
        return new Vec3(at.x, Math.max(floorY() + span() * 0.45, at.y), at.z);
    }

    /** The bloom's swell: grows during the lift, full size afterwards. */
    private float swell(float t) {
        if (t <= liftEnd) {
            return 0.28f + 0.72f * clamp01(t / (float) liftEnd);
        }
        return 1f;
    }

    /** A lobe's world position: its fixed offset around the swelling centre,
     * stretched along the travel line as the drift runs. */
    private Vec3 lobeAt(Lobe l, float t) {
        Vec3 side = flatSide();
        Vec3 along = new Vec3(dir.x, 0, dir.z);
        // When dir is vertical, its flat projection vanishes, so the raw dir is used as the travel
        // axis.
        along = along.lengthSqr() < 1.0E-6 ? dir : along.normalize();
        double s = span() * swell(t);
        double stretch = 1.0 + 0.55 * run(t);
        // Each lobe breathes on its own phase — a pulsing cluster, not one
        // skin breathing as a unit.
        double breath = 1.0 + 0.08 * Math.sin(t * 0.22 + l.phase);
        return centre(t)
                .add(side.scale(l.off.x * s * breath))
                .add(0, l.off.y * s * breath * 0.8, 0)
                .add(along.scale(l.off.z * s * stretch * breath));
    }

    /** A lobe's live radius: swells in over 4 ticks from its inflate tick,
     * trembles a little. */
    private float lobeRadius(Lobe l, float t) {
        float in = clamp01((t - l.inflateAt) / 4f);
        return l.r * (float) span() * in
                * (0.9f + 0.1f * (float) Math.sin(t * 0.30 + l.phase));
    }

    /** A surface point's world position on the target box. */
    private Vec3 onSurface(Vec3 n) {
        Vec3 c = targetBox.getCenter();
        return c.add(n.x * targetBox.getXsize() * 0.5, n.y * targetBox.getYsize() * 0.5,
                n.z * targetBox.getZsize() * 0.5);
    }

    private static Vec3[] tangents(Vec3 n) {
        // The reference axis switches near the poles, which stops the cross product collapsing.
        // The second tangent assumes n is nonzero, and discharge only ever passes a nonzero n.
        Vec3 ref = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = n.cross(ref);
        u = u.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : u.normalize();
        return new Vec3[] { u, n.cross(u).normalize() };
    }

    // --- Phases ------------------------------------------------------------

    @Override protected void onTick() {
        // The hover is recomputed through the lift, including tick liftEnd, and is then frozen.
        // The drift therefore starts from the last lift position even if the source keeps moving.
        if (hover == null || age <= liftEnd) {
            // The hover follows the source during the lift and stays put afterwards
            hover = source.add(dir.scale(span() * 0.55)).add(0, span() * 0.10, 0);
        }
        if (age <= liftEnd) {
            liftAct();
        } else if (age <= reach) {
            driftAct();
        } else if (age <= spendEnd) {
            spendAct();
        } else {
            staticAct();
        }
        // Expiry runs after the phase act, so a crackle born this tick survives CRACKLE_LIFE more
        // ticks.
        crackles.removeIf(c -> age - c.born > CRACKLE_LIFE);
        hops.removeIf(h -> age - h.born > CRAWL_LIFE);
    }

    /** The lift: the lobes inflate one by one, shedding dry puffs. */
    private void liftAct() {
        if (age == 1) {
            channelSelf(reach);
            sound(source, SoundEvents.GRASS_BREAK, 0.7f, 1.35f);
            sound(source, SoundEvents.SAND_BREAK, 0.45f, 1.6f);
            sound(source, SoundEvents.WOOL_PLACE, 0.40f, 1.5f);
        }
        braceSelf(0.12f);
        if (age % 4 == 0) {
            sound(hover(), SoundEvents.WOOL_PLACE, 0.16f, 1.4f + rnd.nextFloat() * 0.4f);
        }
        if (age % 2 == 0) {
            Lobe l = lobes.get(rnd.nextInt(lobes.size()));
            puff(lobeAt(l, age), jitter(0.008), 18 + rnd.nextInt(8), 0.20f, 0.016f, DRY, 0.16f);
        }
    }

    /** The drift: the bloom weaves toward the target, still shedding puffs. */
    private void driftAct() {
        if (age == liftEnd + 1) {
            sound(hover(), SoundEvents.BREEZE_IDLE_AIR, 0.35f, 1.45f);
            sound(hover(), SoundEvents.POWDER_SNOW_STEP, 0.30f, 1.5f);
        }
        braceSelf(0.12f);
        if (age % 4 == 0) {
            sound(centre(age), SoundEvents.POWDER_SNOW_STEP, 0.14f, 1.5f + rnd.nextFloat() * 0.3f);
        }
        if (age % 2 == 0) {
            Lobe l = lobes.get(rnd.nextInt(lobes.size()));
            puff(lobeAt(l, age), jitter(0.010), 16 + rnd.nextInt(8), 0.22f, 0.014f, DRY, 0.14f);
        }
    }

    /** Impact and after: the target convulses while the nearest lobes pop a
     *  few per tick, each leaving a crackle and a stun mark on its skin. */
    private void spendAct() {
        // The jolt fires on the first spend tick only, whatever age that tick happens to be.
        if (!jolted) {
            jolted = true;
            sound(impactPoint, SoundEvents.GLASS_PLACE, 0.65f, 1.6f);
            sound(impactPoint, SoundEvents.COPPER_HIT, 0.55f, 1.5f);
            sound(impactPoint, SoundEvents.NOTE_BLOCK_BIT.value(), 0.50f, 1.9f);
            strikeTarget(0.4f, AbstractMoveFx.React.CONVULSE);
            traumaNear(0.1f, 14.0);
        }
        // This pops 2 lobes on even ticks and 3 on odd ticks. With 18 lobes, the cluster is
        // normally used up within about 7 spend ticks. Once it is empty, discharge returns with no
        // effect.
        int budget = POPS_PER_TICK + (age % 2);
        for (int i = 0; i < budget; i++) {
            discharge();
        }
        if (age % 2 == 0) {
            sound(targetCenter, SoundEvents.LAVA_POP, 0.26f, 1.6f + rnd.nextFloat() * 0.4f);
        }
        if (age % 5 == 0) {
            sound(targetCenter, SoundEvents.CHAIN_HIT, 0.28f, 1.75f + rnd.nextFloat() * 0.25f);
        }
    }

    /** After the spend: sparks hop between the stun marks until near the end. */
    private void staticAct() {
        if (age == spendEnd + 1) {
            sound(targetCenter, SoundEvents.COPPER_BULB_TURN_OFF, 0.40f, 1.7f);
            sound(targetCenter, SoundEvents.GLASS_PLACE, 0.34f, 1.85f);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.26f, 1.6f);
        }
        // The hops stop 2 ticks before moveEnd, which gives the last bolt's CRAWL_LIFE time to
        // expire. Two picks of the same mark skip the hop for this tick.
        if (age % CRAWL_PERIOD == 0 && marks.size() >= 2 && age < moveEnd - 2) {
            Hop h = new Hop();
            Mark a = marks.get(rnd.nextInt(marks.size()));
            Mark b = marks.get(rnd.nextInt(marks.size()));
            if (a != b) {
                h.fromN = a.n;
                h.toN = b.n;
                h.seed = rnd.nextLong();
                h.born = age;
                hops.add(h);
                sound(onSurface(a.n), SoundEvents.LAVA_POP, 0.18f, 1.8f + rnd.nextFloat() * 0.2f);
            }
        }
        if (age % 6 == 0) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.14f, 2.0f);
        }
    }

    /** One burst: the unspent lobe nearest the target pops, leaving a crackle
     *  and a stun mark on the box face it points at, and a few sparks. */
    private void discharge() {
        Lobe best = null; double bestD = Double.MAX_VALUE;
        for (Lobe l : lobes) {
            if (l.spent) continue;
            // Positions are compared at the current age. The lobe nearest the target centre pops
            // first, so the pops spread from the front of the cluster backward.
            double d = lobeAt(l, age).distanceToSqr(targetCenter);
            if (d < bestD) { bestD = d; best = l; }
        }
        if (best == null) {
            return;                                    // everything already spent
        }
        best.spent = true;
        best.spentAt = age;
        Vec3 at = lobeAt(best, age);
        Vec3 c = targetBox.getCenter();
        Vec3 o = at.subtract(c);
        // A lobe sitting at the box centre has no direction, so the outward direction falls back
        // to pointing back along -dir.
        Vec3 out = o.lengthSqr() < 1.0E-6 ? dir.scale(-1.0) : o.normalize();
        // Box-relative direction, pushed out onto the box surface
        Vec3 nb = new Vec3(clampUnit(o.x / Math.max(0.1, targetBox.getXsize() * 0.5)),
                clampUnit(o.y / Math.max(0.1, targetBox.getYsize() * 0.5)),
                clampUnit(o.z / Math.max(0.1, targetBox.getZsize() * 0.5)));
        double peak = Math.max(Math.abs(nb.x), Math.max(Math.abs(nb.y), Math.abs(nb.z)));
        Vec3 back = new Vec3(-dir.x, 0, -dir.z);
        Vec3 n = peak >= 0.001 ? nb.scale(1.0 / peak)
                : back.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : back.normalize();
        // The crackle and mark caps only limit what gets added. The lobe is still spent and its
        // sparks still fly.
        if (crackles.size() < MAX_CRACKLES) {
            Crackle k = new Crackle();
            k.n = n;
            k.out = out;
            k.seed = rnd.nextLong();
            k.born = age;
            crackles.add(k);
        }
        if (marks.size() < MARKS) {
            Vec3[] f = tangents(n);
            Mark m = new Mark();
            m.n = n;
            m.out = out;
            m.u = f[0];
            m.v = f[1];
            m.lean = rnd.nextDouble() * Math.PI * 2.0;
            // The mark length is 0.3 to 0.5 of max(0.35, half the box size).
            m.len = (float) (Math.max(0.35, targetBox.getSize() * 0.5) * (0.3 + rnd.nextDouble() * 0.2));
            m.born = age;
            marks.add(m);
        }
        for (int i = 0; i < 3; i++) {
            mote(at.add(jitter(0.08)), out.scale(0.03).add(jitter(0.02)), 8, 0.032f,
                    CRACKLE, SPORE, 0.002f, 0.93f);
        }
    }

    // --- Render ------------------------------------------------------------

    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                                        Vector3f camUp, float t) {
        drawSheen(buffer, cam, t);
        drawCrackles(buffer, cam, camLeft, camUp, t);
        drawMarks(buffer, cam, t);
        drawHops(buffer, cam, camLeft, camUp, t);
    }

    /**
     * This is the pale outer shell at 1.18 times the body radius, drawn only for lobes that have
     * inflated and are not yet collapsed.
     */
    private void drawSheen(VertexConsumer buffer, Vec3 cam, float t) {
        for (Lobe l : lobes) {
            if (t < l.inflateAt) {
                continue;
            }
            float collapse = collapse(l, t);
            if (collapse <= 0.02f) {                                // spent: gone
                continue;
            }
            float r = lobeRadius(l, t) * collapse;
            if (r <= 0.02f) {                                      // too small to draw
                continue;
            }
            FxGeometry.sphereBand(buffer, cam, lobeAt(l, t), new Vec3(0, 1, 0),
                    r * 1.18f, -POLE, POLE, SHEEN_RINGS, LOBE_SIDES, SPORE, SPORE_PALE,
                    0.10f * fade, 0.16f * fade);
        }
    }

    /** 1 -> 0 decay for a popped lobe over SPEND_COLLAPSE ticks; unpopped
     * lobes stay at 1. */
    private float collapse(Lobe l, float t) {
        if (!l.spent) return 1f;
        // A popped lobe shrinks linearly over SPEND_COLLAPSE ticks and stops being drawn once the
        // factor reaches 0.02 or less.
        return Math.max(0f, 1f - (t - l.spentAt) / SPEND_COLLAPSE);
    }

    private void drawCrackles(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        for (Crackle k : crackles) {
            // Dividing by CRACKLE_LIFE + 1 keeps the last surviving tick slightly visible rather
            // than at zero alpha.
            float life = 1f - clamp01((t - k.born) / (float) (CRACKLE_LIFE + 1));
            if (life <= 0.02f) {
                continue;
            }
            Vec3 at = onSurface(k.n).add(k.out.scale(0.03));          // a hair proud
            Vec3[] f = tangents(k.n);
            double reachOut = Math.max(0.25, targetBox.getSize() * 0.32);
            for (int p = 0; p < 3; p++) {
                // The low six bits of the seed rotate the three-prong star by up to about 6.2
                // radians, so each crackle faces its own way.
                double a = (2.0 * Math.PI / 3.0) * p + (k.seed & 63) * 0.098;
                Vec3 tip = at.add(f[0].scale(Math.cos(a) * reachOut))
                        .add(f[1].scale(Math.sin(a) * reachOut));
                FxGeometry.bolt(buffer, cam, camLeft, camUp, at, tip, k.seed + p,
                        0.045f, CRACKLE, 0.85f * life * fade, 3);
            }
        }
    }

    private void drawMarks(VertexConsumer buffer, Vec3 cam, float t) {
        for (Mark m : marks) {
            float in = clamp01((t - m.born) / 2f);
            // Marks hold through the spend, then fade out over MARK_FADE ticks.
            float out = t <= spendEnd ? 1f : Math.max(0f, 1f - (t - spendEnd) / MARK_FADE);
            float a = 0.85f * in * out * fade;
            if (a <= 0.02f) {
                continue;
            }
            Vec3 base = onSurface(m.n).add(m.out.scale(Math.max(0.03, targetBox.getSize() * 0.03)));
            Vec3 along = m.u.scale(Math.cos(m.lean)).add(m.v.scale(Math.sin(m.lean)));
            Vec3 across = m.u.scale(-Math.sin(m.lean)).add(m.v.scale(Math.cos(m.lean)));
            Vec3 knee = base.add(along.scale(m.len * 0.6));
            // The stem: a faint halo around a bright core pressed to the skin.
            FxGeometry.cylinder(buffer, cam, base, knee, 0.048f, 0.036f,
                    MARK_SIDES, LOCK, LOCK, a * 0.25f, a * 0.20f);
            FxGeometry.cylinder(buffer, cam, base, knee, 0.030f, MARK_WIDTH * 0.75f, MARK_SIDES,
                    CRACKLE, LOCK, a, a * 0.8f);
            // Two prongs splaying out from the knee.
            for (int p = 0; p < MARK_PRONGS; p++) {
                int side = p == 0 ? 1 : -1;
                Vec3 tip = knee.add(along.scale(m.len * 0.45))
                        .add(across.scale(side * m.len * 0.4));
                FxGeometry.cylinder(buffer, cam, knee, tip, PRONG_WIDTH, PRONG_WIDTH * 0.3f,
                        MARK_SIDES, LOCK, SPORE, a * 0.8f, 0f);
            }
        }
    }

    private void drawHops(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t)
    {
        for (Hop h : hops) {
            float life = 1f - clamp01((t - h.born) / (float) (CRAWL_LIFE + 1));
            if (life <= 0.02f) {
                continue;
            }
            Vec3 a = onSurface(h.fromN).add(h.fromN.scale(0.03));
            Vec3 b = onSurface(h.toN).add(h.toN.scale(0.03));
            FxGeometry.bolt(buffer, cam, camLeft, camUp, a, b, h.seed, 0.028f,
                    CRACKLE, 0.6f * life * fade, 4);
        }
    }

    @Override protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                                        Vector3f camUp, float t) {
        // The skip rules must match drawSheen, or a lobe's shell and body will appear and vanish
        // on different ticks.
        for (Lobe l : lobes) {
            if (t < l.inflateAt) continue;
            float collapse = collapse(l, t);
            if (collapse <= 0.02f) continue;
            float r = lobeRadius(l, t) * collapse;
            if (r <= 0.02f) continue;
            // The solid body of each lobe, shrinking with its collapse.
            FxGeometry.sphereBand(fog, cam, lobeAt(l, t), new Vec3(0, 1, 0), r,
                    -POLE, POLE, LOBE_RINGS, LOBE_SIDES, SPORE_DEEP, SPORE,
                    0.34f * fade, 0.42f * fade);
        }
    }
}
