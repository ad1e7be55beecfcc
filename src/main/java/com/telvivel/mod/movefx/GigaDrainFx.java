/*
 * Runs a timed root-drain effect: roots crawl over the ground from below the caster to the target,
 * spiral up its body, then carry gold beads back to the caster before withering away. onTick picks
 * phases by comparing age with scaled beat ticks (crawl, grip, strike, drain, retract) and updates
 * each root's reveal and grip plus the shared flow, feed and pull levels. The render methods only
 * read that state. rebuildLines samples every root once per frame time into lines; renderDark uses
 * those samples for root cylinders and spurs, and renderSeams uses them for glowing seams.
 * pathPoint rebuilds positions from each root's fixed random parameters and the target box, so
 * nothing but those samples is cached.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class GigaDrainFx extends AbstractMoveFx {

    private static final int ROOT_BROWN = 0xFF4A3016;
    private static final int ROOT_DARK  = 0xFF23160A;
    private static final int ROOT_GREY  = 0xFF565049;
    private static final int SEAM       = 0xFF54D63A;
    private static final int SEAM_PALE  = 0xFFC8F79E;
    private static final int GOLD       = 0xFFFFE070;
    private static final int GOLD_PALE  = 0xFFFFF8D2;
    private static final int SOIL       = 0xFF3B2D1D;

    /**
     * Phase ends in design ticks for a 54-tick run, scaled by beat(); with duration 27, beatScale
     * is 0.5 and they become 8, 14, 21 and 27.
     */
    private static final int CRAWL_END = 16;
    private static final int GRIP_END  = 28;
    private static final int DRAIN_END = 42;
    private static final int MOVE_END  = 54;

    /**
     * There are 12 roots: trunks first, then branches, and that order fixes each root's index into
     * lines.
     */
    private static final int TRUNKS = 6;
    private static final int BRANCHES = 6;
    private static final int PATH_SEGS = 12;
    private static final int ROOT_SIDES = 4;
    /**
     * The first 66% of a path's parameter s runs along the ground and the rest climbs the target.
     */
    private static final double GROUND_FRAC = 0.66;
    private static final int SPUR_COUNT = 3;

    private static final int MAX_BEADS = 150;
    private static final int BEADS_PER_TICK = 14;
    private static final float BEAD_WIDE = 0.085f;
    private static final double BEAD_TAIL = 0.3;
    /**
     * Each bead reaching the caster adds 0.007 to feed, so about 143 arrivals fill it to 1.
     */
    private static final float BEAD_WORTH = 0.007f;
    /**
     * A bead with speed 1 covers the whole path in 13 ticks; speeds of 0.85 to 1.2 give about 15.3
     * down to 10.8 ticks.
     */
    private static final float BEAD_TICKS = 13f;
    private static final int FEED_BANDS = 4;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * One root path: parent is null for a trunk, and startS is where a branch forks off its
     * parent. reveal is how far along s the root has grown, and grip scales its tip spurs from 0
     * to 1.
     */
    private static final class Root {
        Root parent;
        double startS;
        double bend;
        double phase;
        double waves;
        double side;
        double climbFrom;
        double climbTurns;
        float reveal;
        float grip;
    }

    /**
     * A bead rides root on, born is its spawn tick, and speed multiplies its travel rate.
     */
    private static final class Bead {
        Root on;
        float born;
        float speed;
    }

    private final List<Root> roots = new ArrayList<>();
    private final List<Bead> beads = new ArrayList<>();
    /**
     * Has one row per root index with PATH_SEGS+1 samples; the 12 roots exactly fill the 12 rows,
     * so adding roots needs more rows.
     */
    private final Vec3[][] lines = new Vec3[PATH_SEGS][PATH_SEGS + 1];
    /**
     * A sentinel, so the first rebuildLines call with any other time computes the points.
     */
    private float linesAt = -1f;
    /**
     * Counts beads that reached the caster since the last pickup sound; that sound resets it to 0.
     */
    private int arrived;

    private final Vec3 origin;
    private final Vec3 lateral;
    private final double groundY;
    private final float beatScale;

    /**
     * flow (0..1) brightens the seams during the drain, feed (0..1) accumulates from arriving
     * beads, and pull is set to 1 at the strike and then decays.
     */
    private float flow;
    private float feed;
    private float pull;
    /**
     * This latch makes the strike run only once.
     */
    private boolean drew;

    GigaDrainFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        groundY = targetBox.minY;
        origin = new Vec3(source.x, groundY, source.z);
        // lateral is the horizontal side axis; when dir is vertical the cross product is near
        // zero, so the x axis is used instead.
        Vec3 side = dir.cross(UP);
        lateral = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        // e.g. duration 108 gives 2, clamped to 1; duration 10 gives about 0.19, clamped to 0.4.
        beatScale = Math.max(0.4f, Math.min(1f, duration / (float) MOVE_END));

        for (int i = 0; i < TRUNKS; i++) {
            Root r = new Root();
            r.startS = 0;
            r.bend = 0.5 + rnd.nextDouble() * 0.9;
            r.phase = rnd.nextDouble() * Math.PI * 2;
            r.waves = 1.2 + rnd.nextDouble() * 1.4;
            // Spreads the trunks symmetrically about the aim line at -1.375, -0.825, -0.275,
            // 0.275, 0.825 and 1.375.
            r.side = (i - (TRUNKS - 1) / 2.0) * 0.55;
            r.climbFrom = rnd.nextDouble() * Math.PI * 2;
            r.climbTurns = (rnd.nextBoolean() ? 1 : -1) * (1.4 + rnd.nextDouble() * 1.6);
            roots.add(r);
        }
        for (int i = 0; i < BRANCHES; i++) {
            Root r = new Root();
            // Branch i hangs off trunk i mod 6, so each trunk gets exactly one branch.
            r.parent = roots.get(i % TRUNKS);
            // Forks fall between 0.26 and 0.52, always on the ground part below 0.66.
            r.startS = 0.26 + rnd.nextDouble() * 0.26;
            r.bend = 0.3 + rnd.nextDouble() * 0.6;
            r.phase = rnd.nextDouble() * Math.PI * 2;
            r.waves = 1.0 + rnd.nextDouble() * 1.2;
            r.side = r.parent.side + (rnd.nextBoolean() ? 1 : -1) * (0.6 + rnd.nextDouble() * 0.8);
            r.climbFrom = rnd.nextDouble() * Math.PI * 2;
            r.climbTurns = (rnd.nextBoolean() ? 1 : -1) * (1.2 + rnd.nextDouble() * 1.4);
            roots.add(r);
        }
    }

    private int beat(int designTick) {
        // This is never below 1, so no phase can end at tick 0; e.g. 16 with scale 0.5 gives 8.
        return Math.max(1, Math.round(designTick * beatScale));
    }

    private static double smooth(double k) {
        // Smoothstep: it maps 0, 0.5 and 1 to themselves and has zero slope at both ends.
        return k * k * (3 - 2 * k);
    }

    private double bodyHalf() {
        // Half the wider horizontal extent of the target, with a floor of 0.5.
        return Math.max(0.5, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5);
    }

    // Up to GROUND_FRAC the root crawls along the ground towards the target, then spirals up its body.
    private Vec3 trunkPoint(Root r, double s) {
        // Each ground run ends 0.9 bodyHalf short of ground() along dir. Wander grows with k, so
        // all trunks leave the origin together and fan out, 0.07 above the ground.
        if (s <= GROUND_FRAC) {
            double k = s / GROUND_FRAC;
            Vec3 land = ground().subtract(dir.scale(bodyHalf() * 0.9));
            Vec3 flat = new Vec3(origin.x, groundY, origin.z);
            Vec3 on = flat.add(new Vec3(land.x - flat.x, 0, land.z - flat.z).scale(k));
            double wander = Math.sin(r.phase + k * Math.PI * r.waves) * r.bend * k + r.side * k;
            return on.add(lateral.scale(wander)).add(0, 0.07, 0);
        }
        // Remaps s from 0.66..1 onto 0..1. The root turns climbTurns radians around the body at a
        // radius that wobbles by 8%, rising from 5% to 90% of the box height.
        double k = (s - GROUND_FRAC) / (1 - GROUND_FRAC);
        double a = r.climbFrom + r.climbTurns * k;
        double radius = bodyHalf() * (1.04 + 0.08 * Math.sin(k * Math.PI * 2));
        double y = targetBox.minY + targetBox.getYsize() * (0.05 + 0.85 * smooth(k));
        return new Vec3(targetCenter.x + Math.cos(a) * radius, y,
                targetCenter.z + Math.sin(a) * radius);
    }

    private Vec3 pathPoint(Root r, double s) {
        if (r.parent == null) return trunkPoint(r, s);
        if (s <= r.startS) return trunkPoint(r.parent, s);
        // A branch follows its parent up to startS, then blends toward its own curve. e.g. startS
        // 0.4 and s 0.7 give (0.3/0.6)=0.5, which smooths to 0.5, the midpoint; the 0.05 floor
        // keeps late forks from dividing by nearly zero.
        double k = smooth(Math.min(1.0, (s - r.startS) / Math.max(0.05, 1.0 - r.startS)));
        Vec3 pp = trunkPoint(r.parent, s);
        return pp.add(trunkPoint(r, s).subtract(pp).scale(k));
    }

    private float rootRadius(double s) {
        // Tapers linearly from 0.085 at s=0 to about 0.032 at s=1.
        return (float) (0.085 * (1 - s * 0.62));
    }

    private void spawnBeads() {
        // Adds up to 14 beads per tick on uniformly random roots and stops at 150 live beads.
        for (int i = 0; i < BEADS_PER_TICK && beads.size() < MAX_BEADS; i++) {
            Bead b = new Bead();
            b.on = roots.get(rnd.nextInt(roots.size()));
            b.born = age;
            b.speed = 0.85f + rnd.nextFloat() * 0.35f;
            beads.add(b);
        }
    }

    private void advanceBeads() {
        for (Iterator<Bead> it = beads.iterator(); it.hasNext();) {
            Bead b = it.next();
            // A bead at or past the caster end is removed and credited to feed (capped at 1) and
            // to arrived.
            if (beadAt(b, age) <= 0) {
                feed = Math.min(1f, feed + BEAD_WORTH);
                arrived++;
                it.remove();
            }
        }
    }

    // Path position of a bead: starts at the target end (1) and runs back to the caster (0).
    private double beadAt(Bead b, float t) {
        // e.g. born 30, speed 1, t 36.5 gives 1-6.5/13=0.5, halfway along the path.
        return 1 - (t - b.born) * b.speed / BEAD_TICKS;
    }

    @Override
    protected void onTick() {
        // After the strike sets pull to 1, it falls to 0.88^n; it drops below the 0.03 ring
        // threshold 28 ticks later.
        pull *= 0.88f;

        if (age <= beat(CRAWL_END)) {
            if (age == 1) channelSelf(beat(MOVE_END));
            braceSelf(0.4f);
            float want = (float) GROUND_FRAC * Math.min(1f, age / (float) beat(CRAWL_END));
            for (Root r : roots) {
                double lead = r.parent == null ? 0 : r.startS;
                // Ground growth is monotonic and capped at GROUND_FRAC, and each branch lags by
                // 0.3·startS. e.g. at half the crawl, want is 0.33 and a branch with startS 0.4
                // reaches 0.21.
                r.reveal = Math.max(r.reveal, Math.min((float) GROUND_FRAC, want - (float) lead * 0.3f));
            }
            if (age == 1) {
                sound(origin, SoundEvents.ROOTED_DIRT_BREAK, 0.95f, 0.7f);
                sound(origin, SoundEvents.GRAVEL_BREAK, 0.85f, 0.6f);
                sound(origin, SoundEvents.MOSS_BREAK, 0.6f, 0.9f);
            }
            if (age % 2 == 0) {
                Root r = roots.get(rnd.nextInt(roots.size()));
                Vec3 tip = pathPoint(r, r.reveal);
                sound(tip, SoundEvents.TUFF_BREAK, 0.35f, 0.8f + rnd.nextFloat() * 0.5f);
                puff(tip.add(jitter(0.1)), jitter(0.02).add(0, 0.03, 0), 18 + rnd.nextInt(8),
                        0.22f, 0.03f, SOIL, 0.28f);
                mote(tip.add(jitter(0.08)), new Vec3(0, 0.03, 0).add(jitter(0.02)), 10, 0.04f,
                        SEAM, SEAM_PALE, -0.002f, 0.95f);
            }
        }

        // Grip phase overwrites reveal from 0.66 up to 1, which it reaches at k≈0.87. grip reaches
        // 1 at k≈0.77.
        if (age > beat(CRAWL_END) && age <= beat(GRIP_END)) {
            float k = (float) (age - beat(CRAWL_END)) / Math.max(1, beat(GRIP_END) - beat(CRAWL_END));
            for (Root r : roots) {
                r.reveal = (float) GROUND_FRAC + (1f - (float) GROUND_FRAC) * Math.min(1f, k * 1.15f);
                r.grip = Math.min(1f, k * 1.3f);
            }
            if (age == beat(CRAWL_END) + 1) {
                sound(targetCenter, SoundEvents.ROOTED_DIRT_PLACE, 0.8f, 0.8f);
                sound(targetCenter, SoundEvents.CAVE_VINES_BREAK, 0.7f, 0.7f);
            }
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.28f, 0.7f + k * 0.8f);
                mote(onTargetBody(), new Vec3(0, 0.03, 0).add(jitter(0.02)), 12, 0.045f,
                        SEAM, SEAM_PALE, -0.002f, 0.96f);
            }
        }

        // Fires on the first tick at or after the grip end; using >= instead of == still catches
        // it if that exact tick is passed.
        if (age >= beat(GRIP_END) && !drew) {
            drew = true;
            pull = 1f;
            strikeTarget(1.4f, AbstractMoveFx.React.CRUMPLE);
            traumaNear(0.75f, 34);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 1f, 0.5f);
            sound(targetCenter, SoundEvents.BONE_MEAL_USE, 0.9f, 0.6f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.45f, 1.8f);
            // Bursts 26 gold motes outward around the aim axis, each with a small upward push.
            for (int i = 0; i < 26; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(onTargetBody(), out.scale(0.1 + rnd.nextDouble() * 0.2).add(0, 0.06, 0),
                        14 + rnd.nextInt(10), 0.06f, GOLD, GOLD_PALE, 0.012f, 0.95f);
            }
        }

        // Drain runs strictly before DRAIN_END, so it never overlaps the retract block. flow
        // reaches 1 after 9 ticks.
        if (drew && age < beat(DRAIN_END)) {
            pressTarget(0.4f);
            flow = Math.min(1f, flow + 0.12f);
            spawnBeads();
            if (age % 2 == 0) sound(targetCenter, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.22f, 1.4f + rnd.nextFloat() * 0.5f);
            if (age % 5 == 0) sound(origin, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.35f, 0.8f + flow * 0.5f);
        }

        // This runs every tick, so beads spawned during the drain keep arriving after spawning
        // stops.
        advanceBeads();

        if (arrived > 0 && age % 2 == 0) {
            // Batches arrivals into one sound every other tick; volume rises by 0.05 per bead and
            // reaches its 0.6 cap at 9 beads.
            sound(origin, SoundEvents.ITEM_PICKUP, Math.min(0.6f, 0.15f + arrived * 0.05f), 1f + feed * 0.7f);
            for (int i = 0; i < 2; i++) {
                mote(origin.add(jitter(0.25)).add(0, 0.1, 0), new Vec3(0, 0.12, 0).add(jitter(0.03)),
                        12 + rnd.nextInt(6), 0.05f, GOLD_PALE, SEAM, -0.004f, 0.95f);
            }
            arrived = 0;
        }

        // Retract: a fully grown root shrinks by 0.075 per tick and is gone in about 14 ticks;
        // spurs vanish in 10.
        if (age >= beat(DRAIN_END)) {
            flow = Math.max(0f, flow - 0.08f);
            for (Root r : roots) {
                r.reveal = Math.max(0f, r.reveal - 0.075f);
                r.grip = Math.max(0f, r.grip - 0.1f);
            }
            if (age == beat(DRAIN_END)) {
                sound(origin, SoundEvents.GRAVEL_BREAK, 0.8f, 0.7f);
                sound(targetCenter, SoundEvents.VINE_BREAK, 0.7f, 0.8f);
            }
            if (age % 4 == 0) {
                Root r = roots.get(rnd.nextInt(roots.size()));
                // The 0.02 floor keeps the dust tip on the path even after reveal reaches 0.
                Vec3 tip = pathPoint(r, Math.max(0.02f, r.reveal));
                sound(tip, SoundEvents.TUFF_BREAK, 0.25f, 1.1f + rnd.nextFloat() * 0.4f);
                puff(tip.add(jitter(0.12)), new Vec3(0, 0.02, 0).add(jitter(0.02)), 18,
                        0.2f, 0.025f, SOIL, 0.22f);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        rebuildLines(t);
        renderSeams(buffer, cam, camLeft, camUp, t);
        renderBeads(buffer, cam, t);
        renderFeed(buffer, cam, camLeft, camUp, t);
    }

    private void rebuildLines(float t) {
        // Returns early on a repeated frame time, so renderCore and renderDark can both call it
        // and share one set of points.
        if (t == linesAt) return;
        linesAt = t;
        for (int i = 0; i < roots.size(); i++) {
            Root r = roots.get(i);
            Vec3[] pts = lines[i];
            // Branches are sampled only from their fork, because below startS they coincide with
            // their parent.
            double from = r.parent == null ? 0 : r.startS;
            for (int k = 0; k <= PATH_SEGS; k++) {
                pts[k] = pathPoint(r, from + (r.reveal - from) * (k / (double) PATH_SEGS));
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        rebuildLines(t);
        // Over the 10 ticks after the drain ends, the wood fades to grey, and the dark shade fades
        // only 70% of the way.
        int wood = FxGeometry.lerpColor(ROOT_BROWN, ROOT_GREY, witherK(t));
        int dark = FxGeometry.lerpColor(ROOT_DARK, ROOT_GREY, witherK(t) * 0.7f);
        for (int n = 0; n < roots.size(); n++) {
            Root r = roots.get(n);
            if (r.reveal <= 0.02f) continue;
            Vec3[] pts = lines[n];
            double from = r.parent == null ? 0 : r.startS;
            for (int i = 0; i < PATH_SEGS; i++) {
                double s0 = from + (r.reveal - from) * (i / (double) PATH_SEGS);
                double s1 = from + (r.reveal - from) * ((i + 1) / (double) PATH_SEGS);
                // Skips every segment while reveal is not past from, e.g. a branch with startS 0.4
                // and reveal 0.3, so that branch draws nothing yet.
                if (s1 <= s0) continue;
                FxGeometry.cylinder(fog, cam, pts[i], pts[i + 1],
                        rootRadius(s0), rootRadius(s1), ROOT_SIDES, wood, dark, 0.95f * fade, 0.95f * fade);
            }
            renderSpurs(fog, cam, r, wood, dark);
        }
    }

    private float witherK(float t) {
        // e.g. with a drain end of 42, t=47 gives 0.5.
        return Math.max(0f, Math.min(1f, (t - beat(DRAIN_END)) / 10f));
    }

    private void renderSpurs(VertexConsumer fog, Vec3 cam, Root r, int wood, int dark) {
        // Spurs appear only on nearly full-grown roots with a noticeable grip.
        if (r.grip <= 0.05f || r.reveal < 0.9f) return;
        Vec3 end = pathPoint(r, r.reveal);
        Vec3 back = end.subtract(pathPoint(r, Math.max(0, r.reveal - 0.06)));
        // The spur axis a follows the tip direction. u and v span the plane across it, with
        // fallbacks for a zero-length or vertical tangent.
        Vec3 a = back.lengthSqr() < 1.0e-6 ? UP : back.normalize();
        Vec3 u = a.cross(UP);
        u = u.lengthSqr() < 1.0e-6 ? lateral : u.normalize();
        Vec3 v = a.cross(u).normalize();
        for (int i = 0; i < SPUR_COUNT; i++) {
            // Places three spurs 120° apart, turned by the root's phase; each is 0.22·grip long
            // and tilted 0.1 along the axis.
            double ang = Math.PI * 2 * i / SPUR_COUNT + r.phase;
            Vec3 out = u.scale(Math.cos(ang)).add(v.scale(Math.sin(ang)));
            FxGeometry.shard(fog, cam, end, end.add(out.scale(0.22 * r.grip)).add(a.scale(0.1)),
                    0.045f, wood, dark, 0.92f * r.grip * fade);
        }
    }

    private void renderSeams(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dying) return;
        // Brightness rises from 0.18 to 1.03 with flow, and the width jumps from 0.75 to 1.4 radii
        // once flow passes 0.5.
        float lit = 0.18f + 0.85f * flow;
        float gauge = flow > 0.5f ? 1.4f : 0.75f;
        int color = FxGeometry.lerpColor(SEAM, SEAM_PALE, flow * 0.6f);
        for (int n = 0; n < roots.size(); n++) {
            Root r = roots.get(n);
            if (r.reveal <= 0.02f) continue;
            Vec3[] pts = lines[n];
            double from = r.parent == null ? 0 : r.startS;
            for (int i = 0; i < PATH_SEGS; i++) {
                double s0 = from + (r.reveal - from) * (i / (double) PATH_SEGS);
                double s1 = from + (r.reveal - from) * ((i + 1) / (double) PATH_SEGS);
                if (s1 <= s0) continue;
                FxGeometry.segment(buffer, cam, camLeft, camUp,
                        pts[i].add(0, rootRadius(s0) * 0.8, 0), pts[i + 1].add(0, rootRadius(s1) * 0.8, 0),
                        rootRadius(s0) * gauge, color, lit * fade);
            }
        }
    }

    private void renderBeads(VertexConsumer buffer, Vec3 cam, float t) {
        if (beads.isEmpty()) return;
        for (Bead b : beads) {
            double s = beadAt(b, t);
            // Skips beads already home (s<=0) and beads not yet born at an interpolated t (s>1).
            if (s <= 0 || s > 1) continue;
            Vec3 at = pathPoint(b.on, s);
            Vec3 ahead = pathPoint(b.on, Math.max(0, s - 0.06));
            Vec3 back = at.subtract(ahead);
            // The tail points back toward the target end of the path, with length BEAD_TAIL; the
            // fallback is a short upward tail.
            Vec3 tail = back.lengthSqr() < 1.0e-6 ? UP.scale(0.1) : back.normalize().scale(BEAD_TAIL);
            Vec3 out;
            // Lifts the bead to the root surface: upward on the ground, and outward from the
            // target axis while climbing.
            if (s <= GROUND_FRAC) {
                out = UP;
            } else {
                Vec3 o = new Vec3(at.x - targetCenter.x, 0, at.z - targetCenter.z);
                out = o.lengthSqr() < 1.0e-6 ? UP : o.normalize();
            }
            Vec3 on = at.add(out.scale(rootRadius(s) + 0.05));
            FxGeometry.shard(buffer, cam, on.add(tail), on.subtract(tail.scale(0.5)),
                    BEAD_WIDE, GOLD, GOLD_PALE, 0.95f * fade);
        }
    }

    private void renderFeed(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (pull > 0.03f) {
            // As pull decays, the ring expands from 1.2 to 3.0 body half-widths while it fades.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                    (float) (bodyHalf() * (1.2 + (1 - pull) * 1.8)), 0.16f,
                    GOLD, 0.55f * pull * fade, 26);
        }
        if (feed <= 0.03f || dying) return;
        FxGeometry.ring(buffer, cam, origin.x, groundY + 0.05, origin.z,
                (float) (0.7 + feed * 0.6), 0.28f, SEAM, 0.5f * feed * fade, 26);
        // The column is at least 1.1 tall, or 1.1 times the caster's height above the ground.
        double height = Math.max(1.0, source.y - groundY) * 1.1;
        for (int i = 0; i < FEED_BANDS; i++) {
            // Four bands, a quarter cycle apart, rise over about 22 ticks each, shrinking from
            // 0.55 to about 0.30 radius and fading to 0 at the top.
            float k = (t * 0.045f + i / (float) FEED_BANDS) % 1f;
            float r = (float) (0.55 * (1 - k * 0.45));
            FxGeometry.ring(buffer, cam, origin.x, groundY + height * k, origin.z, r, 0.14f,
                    SEAM_PALE, 0.42f * feed * (1 - k) * fade, 20);
        }
        FxGeometry.cylinder(buffer, cam, origin.add(0, 0.05, 0), origin.add(0, height, 0),
                0.5f, 0.3f, 8, SEAM, SEAM_PALE, 0.13f * feed * fade, 0);
    }
}
