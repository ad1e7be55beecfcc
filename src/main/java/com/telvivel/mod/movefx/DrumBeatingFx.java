/*
 * Plays a drum-beating move on a tick schedule scaled from a canonical 50-tick timeline. Each
 * tick, onTick strikes the next of eight beats once its time arrives. Every strike plays sounds
 * and puffs dust at a ground site, and the sites step from the caster toward the target. Beats 4
 * to 6 each raise one root, and beat 7 raises three tangle roots and calls strikeTarget.
 * renderCore and renderDark read lastBeatTick, beatsStruck and roots, which only onTick and strike
 * write, and draw the drum, beater, travelling bead and roots at the interpolated time t.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class DrumBeatingFx extends AbstractMoveFx {

    private static final int WOOD = 0xFF8A5A2B;
    private static final int WOOD_DARK = 0xFF3F2712;
    private static final int HIDE = 0xFFD9C08E;
    private static final int HIDE_DARK = 0xFF9C8354;
    private static final int CORD = 0xFF6B4A22;
    private static final int ROOT = 0xFF4A6B27;
    private static final int ROOT_DARK = 0xFF22350F;
    private static final int LEAF = 0xFF9BE054;
    private static final int WARM = 0xFFFFD79A;
    private static final int SOIL = 0xFF4A3A26;
    private static final int DUST = 0xFF6B5F4E;

    /**
     * Values named CANON are ticks on the 50-tick timeline and pass through beat() before use.
     * With duration 100, beat k fires at tick beat(2 + 4k) = 4 + 8k, so beat 0 is at 4 and beat 7
     * at 60.
     */
    private static final int CANON_TICKS = 50;
    private static final int BEATS = 8;
    private static final int FIRST_BEAT_CANON = 2;
    private static final int BEAT_PERIOD_CANON = 4;
    private static final int FIRST_ROOT_BEAT = 4;
    private static final int TANGLE_BEAT = 7;
    private static final int SINK_CANON = 38;

    /**
     * Fraction of the lane where beat 0 lands; the last beat lands at fraction 1.0, on the target
     * centre.
     */
    private static final float SITE_START = 0.10F;

    private static final int ROOT_SEGMENTS = 6;
    private static final int ROOT_SIDES = 7;
    private static final int DRUM_SIDES = 14;
    private static final int HEAD_SIDES = 20;
    private static final int LASHINGS = 8;

    /**
     * Canonical tick spans for a root's eased rise and for its sink.
     */
    private static final int ROOT_RISE = 6;
    private static final int ROOT_SINK = 8;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final List<Root> roots = new ArrayList<>();

    /**
     * Set once on the first tick to the source position; before that, site() falls back to source
     * directly.
     */
    private Vec3 laneFrom;

    /**
     * This sentinel makes elapsed time large before the first strike, so deflection returns 0
     * while that time exceeds beatPeriod, and beaterLift clamps x to 1 and returns 0.
     */
    private int lastBeatTick = -99;
    private int beatsStruck;

    private boolean opened;
    private boolean tangled;
    private boolean quieted;

    /**
     * yaw sets the curl phase and the side-thorn directions. lean is the horizontal reach at the
     * tip along leanDir, and len is the height at full growth. seed shapes the soil mound, born is
     * the tick it was raised, and tangle delays its sink by one beat.
     */
    private static final class Root {
        Vec3 base;
        double yaw;
        double lean;
        Vec3 leanDir;
        float len;
        long seed;
        int born;
        boolean tangle;
    }

    DrumBeatingFx(Vec3 source, Entity target, Vec3 targetFallback, float entityScale, int durationTicks) {
        super(source, target, targetFallback, entityScale, durationTicks);
    }

    // Maps a tick on the canonical 50-tick timeline onto this effect's duration.
    private int beat(int canon) {
        // The result is clamped to at least 1, so no event lands on tick 0. For duration 75 and
        // canon 38, it is round(38 * 75 / 50) = 57.
        return Math.max(1, Math.round(canon * duration / (float) CANON_TICKS));
    }

    private int beatTick(int k) {
        return beat(FIRST_BEAT_CANON + k * BEAT_PERIOD_CANON);
    }

    private int beatPeriod() {
        // The floor of 2 keeps the divisions in deflection, beaterLift and renderCore away from
        // zero. With duration 50 this is beatTick(1) - beatTick(0) = 6 - 2 = 4.
        return Math.max(2, beatTick(1) - beatTick(0));
    }

    private double floorY() {
        return targetBox.minY;
    }

    private double casterHeight() {
        // Caster height above the target's floor, clamped to [0.8, 4.0]; drum size and placement
        // scale from it.
        return Math.max(0.8, Math.min(4.0, source.y - floorY()));
    }

    private float drumRadius() {
        // Radius is 0.3 × caster height, clamped to [0.35, 1.30]; a height of 2.0 gives 0.6.
        return (float) Math.max(0.35, Math.min(1.30, casterHeight() * 0.30));
    }

    private Vec3 drumCentre() {
        // Held 0.55 ahead of mouth() and lowered by 0.42 of the caster height, then passed through
        // orbAnchor.
        Vec3 held = orbAnchor(mouth().add(dir.scale(0.55)).subtract(0, casterHeight() * 0.42, 0));
        // The body's foot sits 0.65r below centre, so this floor keeps the foot 0.45r above the
        // target's floor.
        double lowest = floorY() + drumRadius() * 1.1;
        return new Vec3(held.x, Math.max(held.y, lowest), held.z);
    }

    private Vec3 headCentre() {
        return drumCentre().add(0, drumRadius() * 0.65, 0);
    }

    /**
     * Damped cosine over one beat period after the last strike, and 0 outside it. At x = 0 it is
     * 1. At x = 0.5 it is about exp(-2.75) × cos(3.7) ≈ -0.054, a small rebound.
     */
    private float deflection(float t) {
        float since = t - lastBeatTick;
        if (since < 0 || since > beatPeriod()) return 0F;
        float x = since / beatPeriod();
        return (float) (Math.exp(-5.5 * x) * Math.cos(x * 7.4));
    }

    /**
     * Triangle profile: rises from 0 to 1 over the first 60% of the period, then falls back to 0.
     * For example, x = 0.3 gives 0.5 and x = 0.8 gives 0.5. It rests at 0.25 before the last
     * strike tick and once the final beat's period has passed.
     */
    private float beaterLift(float t) {
        float since = t - lastBeatTick;
        if (since < 0) return 0.25F;
        float x = Math.min(1F, since / beatPeriod());
        if (beatsStruck >= BEATS && since >= beatPeriod()) return 0.25F;
        return x < 0.6F ? x / 0.6F : 1F - (x - 0.6F) / 0.4F;
    }

    /**
     * Horizontal part of dir, falling back to +X when dir is almost vertical, so normalize never
     * sees a zero vector.
     */
    private Vec3 flatAim() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        return f.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private Vec3 site(int k) {
        double fx = laneFrom == null ? source.x : laneFrom.x;
        double fz = laneFrom == null ? source.z : laneFrom.z;
        // f runs linearly from 0.10 at k = 0 to 1.0 at k = 7; k = 3 gives 0.1 + 0.9 × 3/7 ≈ 0.486.
        float f = SITE_START + (1F - SITE_START) * k / (float) (BEATS - 1);
        return new Vec3(fx + (targetCenter.x - fx) * f, floorY() + 0.03, fz + (targetCenter.z - fz) * f);
    }

    @Override
    protected void onTick() {
        int sinkAt = beat(SINK_CANON);
        // One-shot setup on the first tick: fixes the lane start and starts the opening sway and
        // sound.
        if (!opened) {
            opened = true;
            laneFrom = new Vec3(source.x, floorY(), source.z);
            swaySelf(8, beatPeriod());
            sound(drumCentre(), SoundEvents.WOOD_PLACE, 0.6F, 0.7F);
        }
        if (beatsStruck < BEATS) braceSelf(0.45F);

        // At most one strike per tick. If beat times collide on short durations, later beats fire
        // on the ticks that follow. With duration 10, beats 0 and 1 both map to tick 1, so they
        // strike at ages 1 and 2.
        if (beatsStruck < BEATS && age >= beatTick(beatsStruck)) {
            strike(beatsStruck);
            beatsStruck++;
        }

        // Every other tick between the first and last strike, motes trail the bead moving between
        // sites.
        if (beatsStruck > 0 && beatsStruck < BEATS && age % 2 == 0) {
            Vec3 at = beadAt(age);
            mote(at.add(0, 0.05, 0), new Vec3(0, 0.02, 0), 8, 0.06F, LEAF, ROOT, -0.002F, 0.92F);
        }

        // From the sink tick on, the first pass plays the quieting sounds once. After that, every
        // fifth tick a random root crumbles dust.
        if (age >= sinkAt) {
            if (!quieted) {
                quieted = true;
                sound(ground(), SoundEvents.ROOTED_DIRT_BREAK, 0.45F, 0.55F);
                sound(drumCentre(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.35F, 0.5F);
            }
            if (age % 5 == 0 && !roots.isEmpty()) {
                Root r = roots.get(rnd.nextInt(roots.size()));
                sound(r.base, SoundEvents.ROOTED_DIRT_BREAK, 0.25F, 0.8F + rnd.nextFloat() * 0.3F);
                for (int i = 0; i < 3; i++) {
                    puff(r.base.add(jitter(0.25)).add(0, 0.05, 0), new Vec3(0, 0.02, 0).add(jitter(0.02)),
                            20 + rnd.nextInt(10), 0.26F, 0.035F, DUST, 0.24F);
                }
            }
        }
    }

    private void strike(int k) {
        // Recording the strike tick drives the skin wobble, flash and beater swing for the next
        // period.
        lastBeatTick = age;
        Vec3 head = headCentre();

        // Pitch drops 0.008 per beat, so beat 7 sounds at 0.564.
        sound(head, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.95F, 0.62F - k * 0.008F);
        sound(head, SoundEvents.BAMBOO_WOOD_HIT, 0.5F, 0.8F);
        if ((k & 1) == 0) sound(head, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.35F, 0.55F);

        for (int i = 0; i < 6; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(head, drumRadius() * 0.9F, rnd.nextDouble() * Math.PI * 2);
            mote(out, out.subtract(head).normalize().scale(0.05).add(0, 0.05, 0), 10 + rnd.nextInt(6), 0.05F,
                    WARM, HIDE_DARK, 0.004F, 0.93F);
        }

        Vec3 mark = site(k);
        for (int i = 0; i < 5; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 outward = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(mark.add(outward.scale(rnd.nextDouble() * 0.4)), outward.scale(0.03).add(0, 0.045, 0),
                    18 + rnd.nextInt(8), 0.22F, 0.03F, DUST, 0.26F);
        }

        // Beats 4, 5 and 6 each raise one ordinary root at their site.
        if (k >= FIRST_ROOT_BEAT && k < TANGLE_BEAT) {
            raiseRoot(mark, false);
            sound(mark, SoundEvents.ROOTED_DIRT_BREAK, 0.8F, 0.72F);
            sound(mark, SoundEvents.MOSS_BREAK, 0.5F, 0.9F);
            sound(mark, SoundEvents.GRAVEL_BREAK, 0.45F, 0.8F);
            traumaNear(0.12F, 18.0);
        }

        // Beat 7 raises three tangle roots at once: behind the mark, under ground() at the mark's
        // height, and ahead of the mark along flatAim.
        if (k == TANGLE_BEAT && !tangled) {
            tangled = true;
            thrustSelf(0);
            Vec3 feet = ground();
            Vec3 f = flatAim();
            // Spacing is 0.8 × target width, with a minimum of 0.5.
            double step = Math.max(0.5, targetBox.getXsize() * 0.8);
            raiseRoot(mark.subtract(f.scale(step)), true);
            raiseRoot(new Vec3(feet.x, mark.y, feet.z), true);
            raiseRoot(mark.add(f.scale(step)), true);

            sound(feet, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 1.0F, 0.5F);
            sound(feet, SoundEvents.WOOD_BREAK, 0.9F, 0.6F);
            sound(feet, SoundEvents.ROOTED_DIRT_BREAK, 1.0F, 0.55F);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.8F, 0.8F);

            traumaNear(0.75F, 28.0);
            strikeTarget(1.4F, React.CRUMPLE);

            for (int i = 0; i < 22; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                Vec3 outward = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                puff(feet.add(outward.scale(rnd.nextDouble() * 0.9)).add(0, 0.06, 0),
                        outward.scale(0.08 + rnd.nextDouble() * 0.06).add(0, 0.03, 0), 26 + rnd.nextInt(12), 0.38F,
                        0.055F, DUST, 0.36F);
            }
            for (int i = 0; i < 16; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                Vec3 outward = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                mote(feet.add(0, 0.12, 0), outward.scale(0.14 + rnd.nextDouble() * 0.22).add(0, 0.10, 0),
                        16 + rnd.nextInt(10), 0.06F, LEAF, ROOT_DARK, 0.022F, 0.94F);
            }
        }
    }

    private void raiseRoot(Vec3 at, boolean tangle) {
        Root r = new Root();
        r.base = at;
        r.born = age;
        r.seed = rnd.nextLong();
        r.yaw = rnd.nextDouble() * Math.PI * 2;
        r.tangle = tangle;
        // Height reference of at least 1.0. With a box height of 1.8, a tangle root gets len 0.99
        // and lean ≈ 0.54, and an ordinary root gets len between 1.44 and 1.89.
        double h = Math.max(1.0, targetBox.getYsize());
        r.len = (float) (tangle ? h * 0.55 : h * (0.8 + rnd.nextDouble() * 0.25));
        r.lean = tangle ? r.len * 0.55 : r.len * 0.3;
        if (tangle) {
            // Tangle roots lean horizontally toward ground(), falling back to flatAim when placed
            // straight above it.
            Vec3 in = ground().subtract(at);
            double hs = in.x * in.x + in.z * in.z;
            r.leanDir = hs < 1.0E-6 ? flatAim() : new Vec3(in.x, 0, in.z).normalize();
        } else {
            r.leanDir = flatAim();
        }
        roots.add(r);

        for (int i = 0; i < 7; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 outward = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            puff(at.add(outward.scale(0.25)), outward.scale(0.05).add(0, 0.05, 0), 22 + rnd.nextInt(10), 0.28F,
                    0.04F, DUST, 0.32F);
        }
        for (int i = 0; i < 8; i++) {
            mote(at.add(jitter(0.2)).add(0, 0.1, 0), jitter(0.06).add(0, 0.1, 0), 14 + rnd.nextInt(8), 0.055F,
                    LEAF, ROOT, 0.014F, 0.94F);
        }
    }

    private Vec3 beadAt(float t) {
        // k is clamped to 0..6 so that site(k + 1) always exists. After three strikes the bead
        // runs from site 2 to site 3, with q as progress between their beat ticks.
        int k = Math.min(BEATS - 2, Math.max(0, beatsStruck - 1));
        float from = beatTick(k);
        float span = Math.max(1F, beatTick(k + 1) - from);
        float q = Math.max(0F, Math.min(1F, (t - from) / span));
        return site(k).lerp(site(k + 1), q);
    }

    private float rootGrowth(Root r, float t) {
        // Smoothstep rise over beat(ROOT_RISE) ticks from birth, then a smoothstep sink over
        // beat(ROOT_SINK) ticks. With duration 50, an ordinary root sinks from tick 38 to 46, and
        // a tangle root one beat later, from 42 to 50.
        float up = Math.min(1F, Math.max(0F, (t - r.born) / beat(ROOT_RISE)));
        up = up * up * (3F - 2F * up);
        int sinkAt = beat(SINK_CANON) + (r.tangle ? beat(BEAT_PERIOD_CANON) : 0);
        if (t > sinkAt) {
            float down = Math.min(1F, (t - sinkAt) / beat(ROOT_SINK));
            up *= 1F - down * down * (3F - 2F * down);
        }
        return up;
    }

    private Vec3[] rootPath(Root r, float t) {
        float grow = rootGrowth(r, t);
        Vec3 lean = r.leanDir == null ? flatAim() : r.leanDir;
        Vec3 side = new Vec3(-lean.z, 0, lean.x);
        Vec3[] pts = new Vec3[ROOT_SEGMENTS + 1];
        // Seven points base to tip. Rise is linear in growth. Reach grows with k², so the tip
        // bends most toward leanDir. Curl adds a sideways sine offset of up to 0.12 len.
        for (int j = 0; j <= ROOT_SEGMENTS; j++) {
            double k = j / (double) ROOT_SEGMENTS;
            double rise = grow * r.len * k;
            double reach = r.lean * k * k;
            double curl = Math.sin(r.yaw + k * 2.4) * r.len * 0.12 * k;
            pts[j] = r.base.add(0, rise, 0).add(lean.scale(reach)).add(side.scale(curl));
        }
        return pts;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 head = headCentre();
        float r = drumRadius();

        float hit = Math.abs(deflection(t));
        // The flash shows only while the skin still visibly moves. open falls from 1 to 0 over the
        // period as the ring widens from 0.15r to r.
        if (hit > 0.02F && !dying) {
            float open = 1F - Math.max(0F, Math.min(1F, (t - lastBeatTick) / beatPeriod()));
            FxGeometry.ring(buffer, cam, head.x, head.y + 0.03, head.z, r * (0.15F + 0.85F * (1F - open)), r * 0.22F,
                    WARM, 0.75F * open * fade, 22);
            FxGeometry.disc(buffer, cam, head.add(0, 0.02, 0), UP, r * 0.55F * open, 20, WARM, HIDE, 0.35F * open * fade, 0F);
        }

        if (beatsStruck > 0 && beatsStruck < BEATS && !dying) {
            Vec3 at = beadAt(t);
            FxGeometry.sphereBand(buffer, cam, at.add(0, 0.10, 0), UP, 0.16F, -1.5708F, 1.5708F, 2, 10,
                    ROOT, LEAF, 0.55F * fade, 0.80F * fade);
            // Same clamped k as beadAt, so the segment trails from the current start site to the
            // bead.
            int k = Math.min(BEATS - 2, Math.max(0, beatsStruck - 1));
            FxGeometry.segment(buffer, cam, camLeft, camUp, site(k).add(0, 0.05, 0), at.add(0, 0.05, 0),
                    0.10F, LEAF, 0.30F * fade);
        }

        for (Root root : roots) {
            float grow = rootGrowth(root, t);
            // Near-zero growth is skipped, which hides roots that have not risen or have fully
            // sunk.
            if (grow <= 0.03F) continue;
            Vec3[] pts = rootPath(root, t);
            float w = root.len * 0.075F;
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, w * 0.2F, ROOT, LEAF, 0.55F * grow * fade,
                    0.85F * grow * fade);
            FxGeometry.ring(buffer, cam, root.base.x, root.base.y + 0.02, root.base.z, root.len * 0.28F,
                    root.len * 0.10F, LEAF, 0.30F * grow * fade, 18);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float r = drumRadius();
        Vec3 centre = drumCentre();
        Vec3 head = headCentre();
        float a = 0.92F * fade;

        // The body spans from 0.65r below centre up to the head, tapering from 0.88r at the foot
        // to r at the head.
        Vec3 foot = centre.subtract(0, r * 0.65, 0);
        FxGeometry.cylinder(fog, cam, foot, head, r * 0.88F, r, DRUM_SIDES, WOOD_DARK, WOOD, a, a);

        FxGeometry.cylinder(fog, cam, head.subtract(0, r * 0.08, 0), head.add(0, r * 0.04, 0),
                r * 1.06F, r * 1.06F, DRUM_SIDES, WOOD, WOOD_DARK, a, a);
        FxGeometry.cylinder(fog, cam, foot.subtract(0, r * 0.04, 0), foot.add(0, r * 0.08, 0),
                r * 0.94F, r * 0.94F, DRUM_SIDES, WOOD_DARK, WOOD, a, a);

        // Each cord runs from the top ring down to the bottom ring half a step around, then back
        // up to the next top point, giving eight V-shaped lashings.
        for (int i = 0; i < LASHINGS; i++) {
            double a0 = Math.PI * 2 * i / LASHINGS;
            double a1 = a0 + Math.PI / LASHINGS;
            Vec3 top = MoveFxDraw.onFlatRing(head.subtract(0, r * 0.06, 0), r * 1.02F, a0);
            Vec3 low = MoveFxDraw.onFlatRing(foot.add(0, r * 0.06, 0), r * 0.96F, a1);
            Vec3 top2 = MoveFxDraw.onFlatRing(head.subtract(0, r * 0.06, 0), r * 1.02F, a0 + Math.PI * 2 / LASHINGS);
            FxGeometry.cylinder(fog, cam, top, low, r * 0.035F, r * 0.035F, 4, CORD, WOOD_DARK, a, a);
            FxGeometry.cylinder(fog, cam, low, top2, r * 0.035F, r * 0.035F, 4, WOOD_DARK, CORD, a, a);
        }

        // Positive deflection pushes the skin's centre down by up to 0.3r.
        drumSkin(fog, cam, head, r, deflection(t) * r * 0.30F, a);

        float lift = beaterLift(t);
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        side = side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
        // The tip rises from 0.12r above the head at lift 0 to 1.67r at lift 1, and the grip sits
        // further out and higher.
        Vec3 tip = head.add(side.scale(r * 0.25)).add(0, r * (0.12F + 1.55F * lift), 0);
        Vec3 grip = tip.add(side.scale(r * 0.55)).add(0, r * (0.9F + 0.6F * lift), 0);
        FxGeometry.cylinder(fog, cam, grip, tip, r * 0.065F, r * 0.05F, 6, WOOD, WOOD_DARK, a, a);
        FxGeometry.boulder(fog, cam, tip, r * 0.16F, r * 0.14F, r * 0.16F, 0.15F, 991L, 0, WOOD, WOOD_DARK, a);

        for (Root root : roots) {
            float grow = rootGrowth(root, t);
            if (grow <= 0.02F) continue;
            Vec3[] pts = rootPath(root, t);
            float thick = root.len * 0.17F;
            // Each segment tapers linearly, ending at 25% of the base thickness at the tip.
            for (int j = 0; j < ROOT_SEGMENTS; j++) {
                float k0 = j / (float) ROOT_SEGMENTS;
                float k1 = (j + 1) / (float) ROOT_SEGMENTS;
                FxGeometry.cylinder(fog, cam, pts[j], pts[j + 1], thick * (1F - 0.75F * k0),
                        thick * (1F - 0.75F * k1), ROOT_SIDES, ROOT_DARK, ROOT, 0.95F * fade, 0.95F * fade);
            }
            Vec3 shoulder = pts[Math.max(1, ROOT_SEGMENTS / 2)];
            // Two thorns leave the middle point at yaw ± 1.2 radians and lengthen with growth.
            for (int s = -1; s <= 1; s += 2) {
                Vec3 out = new Vec3(Math.cos(root.yaw + s * 1.2), 0.35, Math.sin(root.yaw + s * 1.2)).normalize();
                FxGeometry.shard(fog, cam, shoulder, shoulder.add(out.scale(root.len * 0.28 * grow)),
                        thick * 0.35F, ROOT, ROOT_DARK, 0.9F * fade);
            }
            FxGeometry.boulder(fog, cam, root.base.add(0, thick * 0.35, 0), thick * 1.5F, thick * 0.45F,
                    thick * 1.5F, 0.45F, root.seed, root.yaw, SOIL, ROOT_DARK, 0.85F * grow * fade);
        }
    }

    /**
     * Each of the 20 slices has an inner quad, whose first and last vertices are both the centre,
     * from the dipped centre to a halfway ring sunk a further 0.35 dip, and an outer quad from
     * that ring to the flat rim. With dip 0 the skin lies flat at head height.
     */
    private static void drumSkin(VertexConsumer fog, Vec3 cam, Vec3 head, float r, float dip, float alpha) {
        Vec3 middle = head.subtract(0, dip, 0);
        for (int i = 0; i < HEAD_SIDES; i++) {
            double a0 = Math.PI * 2 / HEAD_SIDES * i;
            double a1 = Math.PI * 2 / HEAD_SIDES * (i + 1);
            Vec3 rim0 = MoveFxDraw.onFlatRing(head, r, a0);
            Vec3 rim1 = MoveFxDraw.onFlatRing(head, r, a1);
            Vec3 mid0 = middle.lerp(rim0, 0.5).subtract(0, dip * 0.35, 0);
            Vec3 mid1 = middle.lerp(rim1, 0.5).subtract(0, dip * 0.35, 0);
            FxGeometry.quadFace(fog, cam, middle.x, middle.y, middle.z, mid0.x, mid0.y, mid0.z, mid1.x, mid1.y, mid1.z,
                    middle.x, middle.y, middle.z, HIDE, alpha);
            FxGeometry.quadFace(fog, cam, mid0.x, mid0.y, mid0.z, rim0.x, rim0.y, rim0.z, rim1.x, rim1.y, rim1.z,
                    mid1.x, mid1.y, mid1.z, HIDE_DARK, alpha);
        }
    }
}
