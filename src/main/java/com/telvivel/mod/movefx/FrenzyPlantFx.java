/*
 * Animates a root attack on a target: a tremor phase scatters dust, sound and shake across a
 * field, then six roots rise in a staggered ring, arch up, snap inward onto the target's upper
 * body, hold, and wither back. The constructor scales nominal tick marks to the effect's duration.
 * onTick fires one-shot events and spawns splinters, clods and particles. The render methods
 * rebuild every root shape from the partial tick, so roots keep no per-tick geometry. The heave,
 * clod and splinter lists, the per-root phase and surfaced flags, and crushFlash are shared state:
 * onTick writes them, the draw methods read them, and crushFlash decays each tick to feed the
 * core-layer flash.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Frenzy Plant. Roots burst up in a ring around the target, crush it, and then wither away. */
final class FrenzyPlantFx extends AbstractMoveFx {
    private static final int BARK = 0xFF5A3D22, BARK_DARK = 0xFF2E1D10, SPLINTER = 0xFFD9C08A, GREEN = 0xFF2C6B2A;
    private static final int MOSS = 0xFF69A346;
    private static final int SOIL = 0xFF3A2C1E, TORN_EARTH = 0xFF241A12, DUST = 0xFF6B5B46, GREY_WOOD = 0xFF6E6553;

    /**
     * The tick marks below are written against this duration; beat rescales them to the real one.
     */
    private static final int NOMINAL = 66;
    /**
     * TREMOR_END and CRUSH_TICK go through beat, but ROOT_RISE is used unscaled as a tick count,
     * as is CRUSH_SNAP.
     */
    private static final int TREMOR_END = 16, ROOT_RISE = 12, CRUSH_TICK = 32;
    private static final int WITHER_START = 44, WITHER_END = 62;
    private static final int ROOTS = 6, ROOT_POINTS = 10, ROOT_SIDES = 7;
    private static final int CRUSH_SNAP = 3;
    private static final int ROOT_STAGGER_TICKS = 2;
    private static final int HEAVES = 18;
    /**
     * MAX_SPLINTERS caps the live splinter list; throwSplinters stops adding once it is reached.
     */
    private static final int COLLAR_CLODS = 4, STAVES_PER_HEAD = 3, MAX_SPLINTERS = 56;
    private static final int SPLINTER_LIFE = 34;
    /**
     * Fraction of a root's length below which the struck shape still follows the raised arch.
     */
    private static final double HINGE = 0.45;

    /**
     * A slab of torn earth: the inner edge lies on the ground, the out edge lifts by lift, wide is
     * a sideways half-width vector, and born is the tick when lifting starts.
     */
    private static final class Heave {
        Vec3 inner, out, wide;
        float lift;
        int born;
    }

    /**
     * Half extents and seed shape the boulder; pitch sets the lean of the spike drawn out of its
     * top.
     */
    private static final class Clod {
        Vec3 at;
        float hx, hy, hz;
        long seed;
        double yaw, pitch;
    }

    /**
     * prev holds the position from before the last move so drawing can interpolate between ticks.
     */
    private static final class Splinter {
        Vec3 pos, prev, vel;
        float len, width;
        int age;
    }

    private final List<Heave> heaves = new ArrayList<>();
    private final List<Clod> clods = new ArrayList<>();
    private final List<Splinter> splinters = new ArrayList<>();
    /**
     * rootPhase gives each root its own sway and wrap offset; surfaced makes each root's burst
     * fire once.
     */
    private final double[] rootPhase = new double[ROOTS];
    private final boolean[] surfaced = new boolean[ROOTS];

    private final Vec3 axis;
    private final double groundY;
    private final double bodyW, bodyH, rootRing, rootHeight, fieldReach;

    private final int tremorEnd, crushAt, witherStart, witherEnd;

    /**
     * Reassigned on the first tremor tick, so the ring centres on the ground point at that moment.
     */
    private Vec3 plantAt;
    private float crushFlash;
    /**
     * One-shot guards for the crush and wither events; crushed also gates the hold phase.
     */
    private boolean crushed, spent;

    FrenzyPlantFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        // Floor height for heaves, splinter skids and the ground ring, fixed from the target box
        // at construction.
        groundY = targetBox.minY;
        Vec3 feet = new Vec3(source.x, groundY, source.z);
        Vec3 run = ground().subtract(feet);
        Vec3 flat = new Vec3(run.x, 0, run.z);
        // Horizontal direction from source to target, falling back to +X when the two nearly
        // coincide; used only to orient motionless splinters.
        axis = flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1, 0, 0);

        // Body sizes are floored at 1 so small targets still get visible roots.
        bodyW = Math.max(1.0, targetBox.getSize());
        bodyH = Math.max(1.0, targetBox.getYsize());
        rootRing = Math.max(2.6, bodyW * 1.6);
        rootHeight = Math.max(10.0, bodyH * 2.8);
        fieldReach = Math.max(6.0, bodyW * 2.2 + 4.0);

        tremorEnd = beat(TREMOR_END);
        // The floors keep phases ordered for short durations. The last root starts at tremorEnd +
        // 10 and is full after ROOT_RISE more ticks, so crushAt is never before that. At duration
        // 66: tremorEnd 16, crushAt max(38, 32) = 38, witherStart max(46, 44) = 46, witherEnd
        // max(56, 62) = 62.
        crushAt = Math.max(tremorEnd + 10 + ROOT_RISE, beat(CRUSH_TICK));
        witherStart = Math.max(crushAt + 8, beat(WITHER_START));
        witherEnd = Math.max(witherStart + 10, beat(WITHER_END));

        plantAt = ground();

        // A second generator seeded from one draw of rnd sets the root phases and the heave field.
        Random seeded = new Random(rnd.nextLong());
        for (int i = 0; i < ROOTS; i++) rootPhase[i] = seeded.nextDouble() * Math.PI * 2.0;
        heaveField(seeded);
    }

    /**
     * Scales a nominal tick by duration / NOMINAL and rounds, with a floor of 1; at duration 33,
     * beat(16) = 8.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    private void heaveField(Random seeded) {
        Vec3 g = ground();
        for (int i = 0; i < HEAVES; i++) {
            double a = seeded.nextDouble() * Math.PI * 2.0;
            // The radius spans 0.35 to 1.25 of fieldReach, and the square root pushes samples
            // toward the outer edge.
            double r = (0.35 + Math.sqrt(seeded.nextDouble()) * 0.9) * fieldReach;
            Vec3 at = new Vec3(g.x + Math.cos(a) * r, groundY + 0.03, g.z + Math.sin(a) * r);
            double lean = seeded.nextDouble() * Math.PI * 2.0;
            Vec3 outDir = new Vec3(Math.cos(lean), 0, Math.sin(lean));
            double span = 0.7 + seeded.nextDouble() * 1.1;
            Heave h = new Heave();
            h.inner = at;
            h.out = at.add(outDir.scale(span));
            // Perpendicular to outDir in the horizontal plane, with a half-width of 0.35 to 0.85.
            h.wide = new Vec3(-outDir.z, 0, outDir.x).scale(0.35 + seeded.nextDouble() * 0.5);
            h.lift = (float) (0.16 + seeded.nextDouble() * 0.55);
            // Staggers lifting by 0.7 ticks per heave, truncated; the 18 heaves are born between
            // ticks 0 and 11.
            h.born = (int) (i * 0.7);
            heaves.add(h);
        }
    }

    /**
     * Called once per root as it surfaces. It places clods around the root base at 0.5 to 0.95
     * bodyW, raised by 0.7 of their half-height so they poke out of the ground. Clods are never
     * removed.
     */
    private void tearCollar(int root) {
        Vec3 base = rootBase(root);
        for (int i = 0; i < COLLAR_CLODS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Clod c = new Clod();
            c.hx = (float) (0.45 + rnd.nextDouble() * 0.45);
            c.hy = (float) (0.30 + rnd.nextDouble() * 0.30);
            c.hz = (float) (0.45 + rnd.nextDouble() * 0.45);
            double r = bodyW * (0.5 + rnd.nextDouble() * 0.45);
            c.at = base.add(Math.cos(a) * r, c.hy * 0.7, Math.sin(a) * r);
            c.seed = rnd.nextLong();
            c.yaw = rnd.nextDouble() * Math.PI * 2.0;
            c.pitch = rnd.nextDouble() * Math.PI * 2.0;
            clods.add(c);
        }
    }

    /**
     * n counts attempts; the cap can cut the loop short. Horizontal speed is 0.6 to 1.4 times
     * speed, and upward speed 0.5 to 1.3 times.
     */
    private void throwSplinters(Vec3 at, int n, double speed) {
        for (int i = 0; i < n && splinters.size() < MAX_SPLINTERS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Splinter s = new Splinter();
            s.pos = at.add(jitter(0.5));
            s.prev = s.pos;
            s.vel = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(speed * (0.6 + rnd.nextDouble() * 0.8))
                    .add(0, speed * (0.5 + rnd.nextDouble() * 0.8), 0);
            s.len = (float) (0.35 + rnd.nextDouble() * 0.6);
            s.width = (float) (0.06 + rnd.nextDouble() * 0.07);
            splinters.add(s);
        }
    }

    /**
     * Each tick applies gravity of 0.035, then 3.5% drag. On reaching the floor, a splinter is
     * clamped to groundY plus its width, vertical speed is zeroed and horizontal speed is cut to
     * 40%. It is removed after 34 ticks.
     */
    private void advanceSplinters() {
        Iterator<Splinter> it = splinters.iterator();
        while (it.hasNext()) {
            Splinter s = it.next();
            // Must be recorded before the move, or interpolation in drawSplinters would jump.
            s.prev = s.pos;
            s.vel = s.vel.add(0, -0.035, 0).scale(0.965);
            Vec3 next = s.pos.add(s.vel);
            if (next.y < groundY + s.width) {                        // skids along the floor
                next = new Vec3(next.x, groundY + s.width, next.z);
                s.vel = new Vec3(s.vel.x * 0.4, 0, s.vel.z * 0.4);
            }
            s.pos = next;
            if (++s.age >= SPLINTER_LIFE) it.remove();
        }
    }

    private Vec3 rootOut(int root) {
        // Six roots spaced 60 degrees apart, the whole ring turned by 0.35 radians.
        double a = (Math.PI * 2.0 / ROOTS) * root + 0.35;
        return new Vec3(Math.cos(a), 0, Math.sin(a));
    }

    private Vec3 rootBase(int root) {
        return plantAt.add(rootOut(root).scale(rootRing)).add(0, 0.02, 0);
    }

    /**
     * Each root starts 2 ticks after the previous one; root 5 starts at tremorEnd + 10.
     */
    private int rootTick(int root) { return tremorEnd + root * ROOT_STAGGER_TICKS; }

    /**
     * The product of a rise ramp over ROOT_RISE ticks and a wither ramp staggered 1.1 ticks per
     * root. With tremorEnd 16, root 2 at a = 24 gives up = (24 - 20) / 12 = 0.33.
     */
    private float grown(int root, float a) {
        float up = Mth.clamp((a - rootTick(root)) / (float) ROOT_RISE, 0f, 1f);
        float back = Mth.clamp((a - witherStart - root * 1.1f) / (float) (witherEnd - witherStart), 0f, 1f);
        return up * (1f - back);
    }

    /**
     * Ramps from 0 to 1 over CRUSH_SNAP ticks and reaches 1 at crushAt + 3, the tick onTick
     * strikes.
     */
    private float crush(float a) {
        if (a < crushAt) return 0f;
        return Math.min(1f, (a - crushAt) / (float) CRUSH_SNAP);
    }

    /**
     * Reads the live target box: 78% of its height, nudged 22% of its X size toward the root's
     * side so the heads do not overlap.
     */
    private Vec3 strikePoint(int root) {
        Vec3 out = rootOut(root);
        return new Vec3(targetCenter.x,
                targetBox.minY + targetBox.getYsize() * 0.78,
                targetCenter.z).add(out.scale(targetBox.getXsize() * 0.22));
    }

    /**
     * s runs from base 0 to tip 1. The radius shrinks from rootRing toward 0.3 bodyW. Height
     * sin(0.78πs) peaks near s = 0.64 and falls to about 0.64 rootHeight at the tip, so the tip
     * curls over. Sideways sway of 0.16 rootRing drifts with a.
     */
    private Vec3 raisedPoint(int root, double s, float a) {
        Vec3 out = rootOut(root);
        double r = rootRing + (bodyW * 0.3 - rootRing) * s;
        double y = rootHeight * Math.sin(s * Math.PI * 0.78);
        double sway = Math.sin(s * Math.PI * 1.5 + rootPhase[root] + a * 0.06) * rootRing * 0.16;
        Vec3 tangent = new Vec3(-out.z, 0, out.x);
        return plantAt.add(out.scale(r)).add(tangent.scale(sway)).add(0, y, 0);
    }

    /**
     * Past the hinge, the root runs in a straight blend from the hinge point to the strike point,
     * plus an upward bump of up to 0.1 rootHeight at mid-span.
     */
    private Vec3 struckPoint(int root, double s, float a) {
        if (s <= HINGE) return raisedPoint(root, s, a);
        double u = (s - HINGE) / (1.0 - HINGE);
        Vec3 hinge = raisedPoint(root, HINGE, a);
        Vec3 hit = strikePoint(root);
        return hinge.lerp(hit, u).add(0, Math.sin(u * Math.PI) * rootHeight * 0.1, 0);
    }

    /**
     * reveal compresses the visible part of the arch into all points, so a half-grown root samples
     * s from 0 to 0.5 in steps of 0.056. The points then blend toward the struck shape by the
     * crush amount.
     */
    private void rootPoints(int root, float a, Vec3[] out) {
        float snap = crush(a);
        float reveal = grown(root, a);
        for (int i = 0; i < out.length; i++) {
            double s = (double) (reveal * i) / (out.length - 1);
            Vec3 arch = raisedPoint(root, s, a);
            out[i] = snap <= 0f ? arch : arch.lerp(struckPoint(root, s, a), snap);
        }
    }

    /**
     * Tapers from 0.38 bodyW at the base (k = 0) to 0.09 bodyW at the tip.
     */
    private float rootRadius(float k) { return (float) (bodyW * (0.38 - 0.29 * k)); }

    @Override
    protected void onTick() {
        // Decays 14% per tick, to about 0.22 after 10 ticks; drawCrushFlash stops after about 24
        // ticks below its 0.03 threshold.
        crushFlash *= 0.86f;
        // Runs in every phase, before the phase logic, so splinters thrown this tick first move on
        // the next.
        advanceSplinters();

        // The tremor branch returns early, so nothing from the root phases runs before tremorEnd.
        if (age < tremorEnd) {
            if (age == 1) {
                plantAt = ground();
                channelSelf(witherStart - 1);
                sound(plantAt, SoundEvents.ROOTED_DIRT_BREAK, 1.0f, 0.4f);
                sound(plantAt, SoundEvents.GRAVEL_BREAK, 1.0f, 0.35f);
                sound(plantAt, SoundEvents.RAVAGER_ROAR, 0.8f, 0.3f);
                traumaNear(0.16f, 32);
            }
            gatherSelf(0.6f);
            // Shake rises from 0.02 to 0.06 across the tremor.
            float k = (float) age / tremorEnd;
            traumaNear(0.02f + 0.04f * k, 34);
            // Differing periods and offsets stagger the three ambient sounds so they seldom land
            // together.
            if (age % 3 == 0) {
                sound(fieldSpot(), SoundEvents.STONE_FALL, 0.45f, 0.35f + rnd.nextFloat() * 0.2f);
            }
            if (age % 5 == 1) {
                sound(fieldSpot(), SoundEvents.ROOTED_DIRT_BREAK, 0.8f, 0.4f);
            }
            if (age % 7 == 3) {
                sound(fieldSpot(), SoundEvents.SAND_FALL, 0.7f, 0.4f);
            }
            for (int i = 0; i < 3; i++) {
                puff(fieldSpot().add(0, 0.15, 0), new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0).add(jitter(0.03)),
                        24 + rnd.nextInt(12), 0.36f, 0.05f, DUST, 0.32f);
            }
            return;
        }

        // Checked each tick; the surfaced flag makes the burst fire once. Root 0 fires exactly at
        // tremorEnd, since the early return ends there.
        for (int i = 0; i < ROOTS; i++) {
            if (age >= rootTick(i) && !surfaced[i]) {
                surfaced[i] = true;
                Vec3 base = rootBase(i);
                tearCollar(i);
                throwSplinters(base.add(0, 0.4, 0), 4, 0.16);
                sound(base, SoundEvents.WOOD_BREAK, 1.0f, 0.35f + i * 0.04f);
                sound(base, SoundEvents.ROOTED_DIRT_BREAK, 0.9f, 0.45f);
                sound(base, SoundEvents.HANGING_ROOTS_BREAK, 0.8f, 0.5f + i * 0.05f);
                traumaNear(0.14f, 30);
                for (int p = 0; p < 8; p++) {
                    puff(base.add(jitter(0.45)).add(0, 0.2, 0), jitter(0.05).add(0, 0.09, 0),
                            24 + rnd.nextInt(12), 0.42f, 0.055f, SOIL, 0.42f);
                }
            }
        }

        if (age > tremorEnd && age < crushAt) {
            braceSelf(0.7f);
            if (age % 4 == 0) {
                sound(plantAt.add(0, rootHeight * 0.5, 0), SoundEvents.WOOD_BREAK, 0.55f, 0.3f + rnd.nextFloat() * 0.15f);
            }
            if (age % 6 == 2) {
                sound(plantAt, SoundEvents.CROP_BREAK, 0.6f, 0.4f);
            }
            for (int i = 0; i < 2; i++) {
                int r = rnd.nextInt(ROOTS);
                float g = grown(r, age);
                // Skips roots that have barely emerged and places the mote somewhere along the
                // visible length.
                if (g <= 0.05f) continue;
                Vec3 at = raisedPoint(r, rnd.nextDouble() * g, age);
                mote(at, jitter(0.05).add(0, 0.04, 0), 12 + rnd.nextInt(6), 0.05f, MOSS, GREEN, 0.01f, 0.95f);
            }
        }

        if (age == crushAt) {
            thrustSelf(0f);
            sound(targetCenter, SoundEvents.MACE_SMASH_AIR, 1.1f, 0.45f);
            sound(plantAt, SoundEvents.WOOD_BREAK, 0.9f, 0.3f);
        }

        // Matches the tick where crush() reaches 1, so the hit lands as the roots close.
        if (age == crushAt + CRUSH_SNAP && !crushed) {
            crushed = true;
            crushFlash = 1f;
            strikeTarget(1.7f, React.CRUMPLE);
            traumaNear(0.9f, 46);

            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.5f);
            sound(impactPoint, SoundEvents.MACE_SMASH_GROUND, 1.0f, 0.4f);
            sound(impactPoint, SoundEvents.WOOD_BREAK, 1.0f, 0.3f);
            sound(impactPoint, SoundEvents.AZALEA_LEAVES_BREAK, 0.9f, 0.5f);
            sound(plantAt, SoundEvents.STONE_BREAK, 0.9f, 0.35f);

            throwSplinters(impactPoint, 26, 0.34);
            for (int i = 0; i < 40; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.4)).normalize();
                mote(onTargetBody(), out.scale(0.24 + rnd.nextDouble() * 0.34).add(0, 0.16, 0),
                        18 + rnd.nextInt(14), 0.09f, rnd.nextInt(3) == 0 ? SPLINTER : MOSS, GREEN, 0.03f, 0.96f);
            }
            for (int i = 0; i < 14; i++) {
                puff(plantAt.add(jitter(bodyW * 1.2)).add(0, 0.3, 0), jitter(0.06).add(0, 0.09, 0),
                        32 + rnd.nextInt(16), 0.55f, 0.07f, SOIL, 0.4f);
            }
        }

        // Hold phase: from the strike until wither starts.
        if (crushed && age < witherStart) {
            pressTarget(0.7f);
            if (age % 5 == 0) sound(impactPoint, SoundEvents.WOOD_BREAK, 0.5f, 0.35f + rnd.nextFloat() * 0.2f);
        }

        if (age == witherStart && !spent) {
            spent = true;
            swaySelf(3, 17);
            recoilSelf(0.5f, 0f);
            sound(plantAt, SoundEvents.CROP_BREAK, 0.9f, 0.4f);
            sound(plantAt, SoundEvents.VINE_BREAK, 0.9f, 0.4f);
            sound(plantAt, SoundEvents.ROOTED_DIRT_PLACE, 0.9f, 0.45f);
        }
        if (age > witherStart && age < witherEnd) {
            if (age % 4 == 0) {
                int i = rnd.nextInt(ROOTS);
                puff(rootBase(i).add(jitter(0.5)), new Vec3(0, 0.035, 0).add(jitter(0.02)),
                        26 + rnd.nextInt(12), 0.34f, 0.045f, SOIL, 0.32f);
                sound(rootBase(i), SoundEvents.ROOTED_DIRT_BREAK, 0.5f, 0.45f + rnd.nextFloat() * 0.2f);
            }
            if (age % 6 == 2) {
                int i = rnd.nextInt(ROOTS);
                // s = g puts the mote at the tip of the part still standing.
                float g = grown(i, age);
                if (g > 0.05f) {
                    mote(raisedPoint(i, g, age), new Vec3(0, -0.05, 0).add(jitter(0.03)),
                            16 + rnd.nextInt(10), 0.06f, GREY_WOOD, SOIL, 0.02f, 0.96f);
                }
            }
        }
    }

    /**
     * The square root spreads picks evenly by area over a disc of radius fieldReach around
     * plantAt.
     */
    private Vec3 fieldSpot() {
        double a = rnd.nextDouble() * Math.PI * 2.0;
        double r = Math.sqrt(rnd.nextDouble()) * fieldReach;
        return new Vec3(plantAt.x + Math.cos(a) * r, groundY + 0.05, plantAt.z + Math.sin(a) * r);
    }

    @Override
    protected void renderCore(VertexConsumer core, Vec3 cam, Vector3f camLeft, Vector3f camUp, float a) {
        drawLivingSeam(core, cam, camLeft, camUp, a);
        drawCrushFlash(core, cam, camLeft, camUp, a);
    }

    private void drawLivingSeam(VertexConsumer core, Vec3 cam, Vector3f camLeft, Vector3f camUp, float a) {
        // The same grey ramp as drawRoots, so glow and body fade together.
        float grey = Mth.clamp((a - witherStart) / (float) (witherEnd - witherStart), 0f, 1f);
        int lit = FxGeometry.lerpColor(MOSS, GREY_WOOD, grey);
        int deep = FxGeometry.lerpColor(GREEN, BARK_DARK, grey);

        Vec3[] pts = new Vec3[ROOT_POINTS];
        for (int r = 0; r < ROOTS; r++) {
            // Uses the same 0.02 threshold as drawRoots, so a seam never shows without its root.
            if (grown(r, a) <= 0.02f) continue;
            rootPoints(r, a, pts);
            Vec3 out = rootOut(r);
            for (int i = 0; i < ROOT_POINTS; i++) {
                float k = i / (float) (ROOT_POINTS - 1);
                // Pushes the seam out by 55% of the local radius so it sits on the root's outer
                // face.
                pts[i] = pts[i].add(out.scale(rootRadius(k) * 0.55));
            }
            FxGeometry.ribbon(core, cam, camLeft, camUp, pts, 0.26f, 0.07f, deep, lit, 0.55f * fade, 0.85f * fade);
        }
    }

    private void drawCrushFlash(VertexConsumer core, Vec3 cam, Vector3f camLeft, Vector3f camUp, float a) {
        if (crushFlash <= 0.03f) return;
        float g = crushFlash;

        // spread grows as the flash decays, lengthening the staves and widening the rings.
        float spread = 1f - g;
        for (int r = 0; r < ROOTS; r++) {
            Vec3 hitAt = strikePoint(r);
            Vec3 out = rootOut(r);
            Vec3 side = new Vec3(-out.z, 0, out.x);
            for (int s = 0; s < STAVES_PER_HEAD; s++) {
                // The three staves lean -0.55, 0 and +0.55 radians about the root's outward
                // direction.
                double lean = (s - 1.0) * 0.55;
                Vec3 along = out.scale(Math.cos(lean)).add(side.scale(Math.sin(lean)))
                        .add(0, 0.55 + 0.25 * Math.sin(s * 1.7 + r), 0).normalize();
                FxGeometry.shard(core, cam, hitAt, hitAt.add(along.scale(bodyW * (0.45 + spread * 1.35))),
                        (float) (bodyW * 0.09 * g), MOSS, SPLINTER, 0.8f * g * fade);
            }
        }

        // Capped at 0.30 so large targets do not get an oversized glint.
        float glint = (float) Math.min(0.30, bodyW * 0.13 * g);
        FxGeometry.starBurst(core, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                glint, glint * 0.3f, 8, SPLINTER, MOSS, 0.28f * g * fade, a * 0.16f);
        MoveFxDraw.camRing(core, cam, camLeft, camUp, impactPoint, (float) (bodyW * (0.7 + spread * 4.5)),
                0.28f, SPLINTER, 0.55f * g * fade, 30);
        FxGeometry.ring(core, cam, plantAt.x, groundY + 0.07, plantAt.z, (float) (rootRing + spread * (fieldReach + 4.0)),
                0.9f, MOSS, 0.5f * g * fade, 40);
    }

    @Override
    protected void renderDark(VertexConsumer dark, Vec3 cam, Vector3f camLeft, Vector3f camUp, float a) {
        drawRoots(dark, cam, camLeft, camUp, a);
        drawHeaves(dark, cam, a);
        drawClods(dark, cam);
        drawSplinters(dark, cam, a);
    }

    private void drawRoots(VertexConsumer dark, Vec3 cam, Vector3f camLeft, Vector3f camUp, float a) {
        float grey = Mth.clamp((a - witherStart) / (float) (witherEnd - witherStart), 0f, 1f);
        int body = FxGeometry.lerpColor(BARK, GREY_WOOD, grey);
        int dirt = FxGeometry.lerpColor(BARK_DARK, SOIL, grey);

        Vec3[] pts = new Vec3[ROOT_POINTS];
        Vec3[] wrap = new Vec3[ROOT_POINTS];
        for (int r = 0; r < ROOTS; r++) {
            float up = grown(r, a);
            if (up <= 0.02f) continue;
            rootPoints(r, a, pts);
            float alpha = 0.95f * fade;

            // One tapered cylinder per pair of adjacent spine points.
            for (int i = 0; i < ROOT_POINTS - 1; i++) {
                float k0 = i / (float) (ROOT_POINTS - 1), k1 = (i + 1) / (float) (ROOT_POINTS - 1);
                FxGeometry.cylinder(dark, cam, pts[i], pts[i + 1],
                        rootRadius(k0), rootRadius(k1), ROOT_SIDES, dirt, body, alpha, alpha);
            }
            Vec3 out = rootOut(r);
            Vec3 tangent = new Vec3(-out.z, 0, out.x);
            for (int i = 0; i < ROOT_POINTS; i++) {
                float k = i / (float) (ROOT_POINTS - 1);
                // A spiral band turning 1.6π along the root, offset by the root's phase, at 95% of
                // the local radius so it hugs the surface.
                double ang = rootPhase[r] + k * Math.PI * 1.6;
                wrap[i] = pts[i].add(out.scale(Math.cos(ang) * rootRadius(k) * 0.95))
                        .add(tangent.scale(Math.sin(ang) * rootRadius(k) * 0.95));
            }
            FxGeometry.ribbon(dark, cam, camLeft, camUp, wrap, 0.30f, 0.10f, BARK_DARK, body, alpha, alpha * 0.9f);
            // Thorns sit at points 1, 3, 5 and 7. Points 1 and 5 point outward and the others
            // inward; only point 3 leans to the positive tangent side.
            for (int i = 1; i < ROOT_POINTS - 1; i += 2) {
                float k = i / (float) (ROOT_POINTS - 1);
                Vec3 stand = out.scale(i % 4 == 1 ? 1.0 : -1.0)
                        .add(tangent.scale(i % 3 == 0 ? 0.6 : -0.6))
                        .add(0, 0.25, 0).normalize();
                Vec3 base = pts[i].add(stand.scale(rootRadius(k) * 0.7));
                FxGeometry.shard(dark, cam, base, base.add(stand.scale(rootRadius(k) * 1.5 + 0.2)),
                        rootRadius(k) * 0.22f, BARK_DARK, SPLINTER, 0.92f * fade);
            }
        }
    }

    private void drawHeaves(VertexConsumer dark, Vec3 cam, float a) {
        float alpha = 0.95f * fade;
        for (Heave h : heaves) {
            // Each heave lifts to full height over 6 ticks from its born tick.
            float up = Math.min(1f, Math.max(0f, (a - h.born) / 6f));
            if (up <= 0f) continue;
            Vec3 lip = h.out.add(0, h.lift * up, 0);
            FxGeometry.quadShaded(dark, cam,
                    h.inner.x - h.wide.x, h.inner.y, h.inner.z - h.wide.z, TORN_EARTH, alpha,
                    h.inner.x + h.wide.x, h.inner.y, h.inner.z + h.wide.z, TORN_EARTH, alpha,
                    lip.x + h.wide.x, lip.y, lip.z + h.wide.z, SOIL, alpha * 0.88f,
                    lip.x - h.wide.x, lip.y, lip.z - h.wide.z, SOIL, alpha * 0.88f);
        }
    }

    private void drawClods(VertexConsumer dark, Vec3 cam) {
        for (Clod c : clods) {
            FxGeometry.boulder(dark, cam, c.at, c.hx, c.hy, c.hz, 0.45f, c.seed, c.yaw,
                    TORN_EARTH, BARK, 0.95f * fade);
            // pitch picks the spike's horizontal lean; its height is 2.2 times the clod's
            // half-height.
            Vec3 tip = c.at.add(Math.sin(c.pitch) * c.hy * 1.2, c.hy * 2.2, Math.cos(c.pitch) * c.hy * 1.2);
            FxGeometry.shard(dark, cam, c.at, tip, c.hy * 0.25f, BARK_DARK, SPLINTER, 0.9f * fade);
        }
    }

    private void drawSplinters(VertexConsumer dark, Vec3 cam, float a) {
        // Fraction of the current tick elapsed, used to blend prev toward pos.
        float pt = Mth.clamp(a - age, 0f, 1f);
        for (Splinter s : splinters) {
            Vec3 p = s.prev.lerp(s.pos, pt);
            // A resting splinter has no usable velocity, so it falls back to axis.
            Vec3 along = s.vel.lengthSqr() < 1e-6 ? axis : s.vel.normalize();
            // Alpha stays full until the last quarter of the splinter's life, then fades to zero.
            float left = 1f - s.age / (float) SPLINTER_LIFE;
            FxGeometry.shard(dark, cam, p.subtract(along.scale(s.len * 0.5)), p.add(along.scale(s.len * 0.5)),
                    s.width, BARK_DARK, SPLINTER, 0.92f * Math.min(1f, left * 4f) * fade);
        }
    }
}
