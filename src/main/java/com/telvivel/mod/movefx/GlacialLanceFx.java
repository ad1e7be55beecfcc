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
 * Glacial Lance: an ice lance is forged above the caster, thrown along a rising, level and then
 * dropping path onto the target, knocks it down and raises a ring of ice plates around the landing,
 * then shatters into splinters that rain down and settle on the ground.
 *
 * <p>Geometry is drawn through the buffer-agnostic {@link FxGeometry} primitives and the
 * {@link MoveFxDraw} helpers.
 */
final class GlacialLanceFx extends AbstractMoveFx {

    // ---- palette ----
    private static final int WHITE = 0xFFF7FEFF; // pale blue-white surfaces
    private static final int PALE = 0xFFB5E9FF; // ice face
    private static final int CYAN = 0xFF7FD8FF; // cyan lightning / ripple fronts
    private static final int FACET = 0xFF2F86C8; // facets
    private static final int DEEP = 0xFF16528F; // dark shading
    private static final int MIST = 0xFF7D8C96; // cold grey mist

    // ---- motion timing (rel ticks) ----
    private static final int FORGE_END = 18; // lance grows out of the forge
    private static final int THROW = 18; // hurled
    private static final int FLIGHT_TICKS = 8;
    private static final int IMPACT = 26;
    private static final int QUAKE_END = 36; // end of the post-landing tremor phase
    private static final int SHATTER = 36; // cracks start to show
    private static final int BURST = 38; // the lance shatters
    private static final int SETTLE_END = 62;
    private static final double LANCE_LEN = 12.0; // full lance length, forged
    private static final double FORGE_LIFT = 4.0; // forge point height above the caster
    private static final float SHAFT_WIDTH = 0.4F;

    // ---- flight curve shape ----
    private static final float LEVEL_FRAC = 0.75F; // flight fraction at which the level point is reached
    private static final double BURY_FRAC = 0.22; // rest embed = fraction of the lance length

    // ---- bursts ----
    private static final int BARBS = 4;
    private static final int RIBBON_POINTS = 16;

    private static final int PLATES = 8;

    private static final int SHARDS = 40;
    private static final int HEAVY_SHARDS = 4;
    private static final int SHARD_LIFE = 26;

    private static final int MAX_FROST = 16;
    private static final int FROST_LIFE = 30;

    // ---- before the shatter ----
    private static final int SEAMS = 5; // internal cracks strobed before the shatter

    // ---- earthquake chip slabs thrown along the ground line ----
    private static final int FLOOR_CHIPS = 6;

    // ---- field ----
    private static final double FIELD_REACH = 20.0; // shockwave front reach

    private static final Vec3 UP = new Vec3(0, 1, 0);

    // =================== config + state ===================

    private final List<Plate> plates = new ArrayList<>();
    private final List<Splinter> splinters = new ArrayList<>();
    private final List<Frost> frost = new ArrayList<>();

    private final double groundY;
    private final double bodyW; // average target box edge, at least 1
    private final float settleEnd; // duration clamped to [48, 62]

    private Vec3 launchTip; // tip at throw — the flight arc's start
    private Vec3 levelTip; // the level segment's end tip
    private Vec3 landTip; // rest tip after the crash
    private Vec3 levelAxis; // heading towards the level point
    private Vec3 flightAxis = dir; // heading from the level point to the rest

    private boolean thrown;
    private boolean landed;
    private boolean broke;

    private float quake; // landing earthquake strength, decays each tick

    GlacialLanceFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.groundY = targetBox.minY;
        this.bodyW = Math.max(1.0, targetBox.getSize());
        // Shatter plus 12 (48) is the floor and SETTLE_END (62) the ceiling, so a duration of 40
        // gives 48 and one of 90 gives 62; the floor keeps the splinter and plate fade windows
        // from collapsing onto the burst.
        this.settleEnd = Math.max(SHATTER + 12, Math.min(SETTLE_END, duration));
    }

    /** Forge point above the caster. */
    private Vec3 forgeAnchor() { return new Vec3(source.x, source.y + FORGE_LIFT * scale, source.z); }

    /** Aim-facing forge axis, tilted slightly upward. */
    private Vec3 forgeAxis() {
        Vec3 a = new Vec3(dir.x, 0.24, dir.z);
        return a.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : a.normalize();
    }

    /** Where the lance tip ends up: just past the target, buried below the ground. */
    private Vec3 restingPoint() {
        Vec3 g = ground();
        return new Vec3(g.x + dir.x * bodyW * 0.55, groundY - LANCE_LEN * scale * BURY_FRAC,
                g.z + dir.z * bodyW * 0.55);
    }

    /** Ground point below the resting tip. */
    private Vec3 landSurface() { return new Vec3(landTip.x, groundY, landTip.z); }

    /** S-curve ease 0->1 of the forge growth over the first 16 ticks. */
    private float forged(float t) {
        if (t <= 0) return 0;
        float k = Math.min(1, t / 16.0F);
        return k * k * (3 - 2 * k);
    }

    /** 0 before the throw, 1 at the landing. Linear. */
    private float flight(float t) {
        if (t < THROW) return 0;
        return Math.min(1, (t - THROW) / (float) FLIGHT_TICKS);
    }

    /** Roll angle: slow while forging, faster once thrown. */
    private float spin(float t) {
        return t < THROW ? t * 0.1F : THROW * 0.1F + (t - THROW) * 0.55F;
    }

    /** Intact until the shatter, then the body is gone (splinters take over). */
    private float intact(float t) {
        return t >= BURST ? 0 : 1;
    }

    /**
     * Tip position at rel t: grows from the forge point while forging; once thrown it eases in
     * towards the level point, then runs straight down onto the resting point.
     */
    private Vec3 tipAt(float t) {
        // Before the first post-forge tick sets launchTip and levelTip, a render at t >= THROW
        // still falls back to the forge pose, so the lance never reads a null path.
        if (t < THROW || launchTip == null || levelTip == null) {
            return forgeAnchor().add(forgeAxis().scale(6.0 * scale * forged(t)));
        }
        float k = flight(t);
        // The path has two legs: up to LEVEL_FRAC of the flight it eases in quadratically toward
        // the level point, after that it runs linearly down to the rest point. With FLIGHT_TICKS 8
        // the switch comes at tick THROW + 6.
        if (k <= LEVEL_FRAC) {
            float u = k / LEVEL_FRAC;
            // Squaring u starts the throw slowly and speeds it up, so the lance gathers speed off
            // the forge.
            return launchTip.lerp(levelTip, u * u);
        }
        float u = (k - LEVEL_FRAC) / (1 - LEVEL_FRAC);
        return levelTip.lerp(landTip, u);
    }

    /** Axial direction at t: forge axis -> the level heading -> the rest heading. */
    private Vec3 axisAt(float t) {
        if (t < THROW || levelAxis == null) return forgeAxis();
        return flight(t) <= LEVEL_FRAC ? levelAxis : flightAxis;
    }

    /**
     * Base (butt) position at rel t: while forging the length grows with the forge; thrown, it
     * trails the tip along {@link #axisAt} at full length.
     */
    private Vec3 baseAt(float t) {
        Vec3 axis = axisAt(t);
        // While forging, the length grows with the same S-curve as the tip offset, so a
        // half-forged lance is 6 long at scale 1. Once thrown it is always the full LANCE_LEN.
        double len = LANCE_LEN * scale * (t < THROW ? forged(t) : 1.0);
        return tipAt(t).subtract(axis.scale(len));
    }

    /** Two unit vectors perpendicular to the axis and to each other. */
    private static Vec3[] frame(Vec3 axis) {
        Vec3 a = axis.lengthSqr() < 1.0e-9 ? UP : axis.normalize();
        // Crossing with UP breaks down when the axis is nearly vertical, so past |y| 0.9 the cross
        // uses +x instead to keep the perpendicular well defined.
        Vec3 u = a.cross(Math.abs(a.y) < 0.9 ? UP : new Vec3(1, 0, 0));
        u = u.lengthSqr() < 1.0e-9 ? new Vec3(1, 0, 0) : u.normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[]{u, v};
    }

    /** The lance body: shaft, inner core, butt collar, barbs towards the tip and a spiral ribbon. */
    private void drawLance(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 base, Vec3 tip,
            float roll, float alpha) {
        Vec3 span = tip.subtract(base);
        double len = span.length();
        // Spans under 0.2 or nearly invisible alpha are skipped, which also avoids dividing by a
        // near-zero length when the axis is normalised.
        if (len < 0.2 || alpha <= 0.02F) return;
        Vec3 axis = span.scale(1.0 / len);
        Vec3[] f = frame(axis);
        float w = SHAFT_WIDTH * scale;
        FxGeometry.shard(buffer, cam, base, tip, w, DEEP, PALE, 0.8F * alpha);
        FxGeometry.shard(buffer, cam, base.add(axis.scale(len * 0.08)), tip.subtract(axis.scale(len * 0.02)),
                w * 0.42F, CYAN, WHITE, 0.92F * alpha);
        FxGeometry.cylinder(buffer, cam, base.subtract(axis.scale(0.22 * scale)),
                base.add(axis.scale(0.45 * scale)), w * 0.55F, w * 1.05F, 8, FACET, PALE, 0.75F * alpha,
                0.6F * alpha);
        Vec3 collar = base.add(axis.scale(len * 0.8));
        for (int i = 0; i < BARBS; i++) {
            // The four barbs sit a quarter turn apart and turn with the roll, so they spin with
            // the shaft.
            double a = roll + Math.PI / 2 * i;
            Vec3 out = f[0].scale(Math.cos(a)).add(f[1].scale(Math.sin(a)));
            Vec3 heel = collar.add(out.scale(w * 2.1));
            FxGeometry.shard(buffer, cam, heel, tip.subtract(axis.scale(len * 0.02)), w * 0.46F, FACET, WHITE,
                    0.85F * alpha);
            FxGeometry.shard(buffer, cam, collar, heel, w * 0.3F, DEEP, CYAN, 0.7F * alpha);
        }
        // spiral ribbon winding from the base to the tip, narrowing as it climbs
        Vec3[] pts = new Vec3[RIBBON_POINTS];
        for (int i = 0; i < RIBBON_POINTS; i++) {
            double u = i / (double) (RIBBON_POINTS - 1);
            // Five half turns (2.5 full windings) span base to tip, and the radius shrinks from 2w
            // to 0.9w.
            double a = roll + u * Math.PI * 5.0;
            double r = w * (2.0 - 1.1 * u);
            pts[i] = base.add(axis.scale(len * u)).add(f[0].scale(Math.cos(a) * r)).add(f[1].scale(Math.sin(a) * r));
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.9F, w * 0.25F, PALE, WHITE, 0.62F * alpha,
                0.25F * alpha);
    }

    /** Shaded box from a centre and three half-extent vectors. */
    private static void slab(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 hu, Vec3 hv, Vec3 hw, int color,
            int dark, float alpha) {
        Vec3[] p = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick the sign along hu, hv and hw, so the eight corners are
            // every ± combination. The face index lists below depend on this ordering.
            p[i] = center.add(hu.scale((i & 1) == 0 ? -1.0 : 1.0)).add(hv.scale((i & 2) == 0 ? -1.0 : 1.0))
                    .add(hw.scale((i & 4) == 0 ? -1.0 : 1.0));
        }
        int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 2, 6, 4}, {1, 5, 7, 3}, {2, 3, 7, 6}, {0, 4, 5, 1}};
        // A fixed shade per face stands in for lighting. Index 4, the +hv,+hw-adjacent face, is
        // brightest and index 5 is darkest.
        float[] shade = {0.55F, 0.35F, 0.8F, 0.45F, 1.0F, 0.2F};
        for (int face = 0; face < 6; face++) {
            int c = FxGeometry.lerpColor(dark, color, shade[face]);
            Vec3 a = p[faces[face][0]];
            Vec3 b = p[faces[face][1]];
            Vec3 d = p[faces[face][2]];
            Vec3 e = p[faces[face][3]];
            FxGeometry.quadShaded(buffer, cam, a.x, a.y, a.z, c, alpha, b.x, b.y, b.z, c, alpha, d.x, d.y, d.z, c,
                    alpha, e.x, e.y, e.z, c, alpha);
        }
    }

    // =================== effect lane ===================

    @Override
    protected void onTick() {
        // The decay runs every tick, before any phase returns early. After the landing sets quake
        // to 1 it falls to about 0.25 in ten ticks, and the chip and glint draws stop below 0.03.
        quake *= 0.87F;
        // Forge phase: each branch below returns, so the phases run strictly in order forge,
        // flight, landing, quake, shatter.
        if (age <= FORGE_END) {
            gatherSelf(1.0F);
            if (age == 1) {
                channelSelf(22);
                sound(source, SoundEvents.POWDER_SNOW_BREAK, 0.75F, 0.5F);
                sound(source, SoundEvents.GLASS_PLACE, 0.65F, 0.6F); // gathering frost crystals
                sound(source, SoundEvents.PLAYER_HURT_FREEZE, 0.55F, 0.55F); // the chill takes hold
                traumaNear(0.07F, 26);
            }
            if (age % 3 == 0) {
                // climbing frost chime + crystalline tick as the lance grows
                sound(forgeAnchor(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.45F, 0.8F + age * 0.05F);
                sound(forgeAnchor(), SoundEvents.GLASS_PLACE, 0.35F, 0.5F + age * 0.03F);
            }
            // ice motes converge from around the lance onto its already forged length
            Vec3 axis = forgeAxis();
            for (int i = 0; i < 5; i++) {
                double u = rnd.nextDouble(); // fraction of the forged length the mote lands on
                // Motes aim at a random point along the part of the lance already forged, so they
                // converge on visible ice rather than empty space.
                Vec3 on = baseAt(age).add(axis.scale(LANCE_LEN * scale * forged(age) * u));
                Vec3 out = jitter(1.0).normalize();
                Vec3 from = on.add(out.scale(2.2 + rnd.nextDouble() * 2.0));
                // Start points are clamped 0.3 above the target's ground so motes don't spawn
                // underground.
                if (from.y < groundY + 0.3) from = new Vec3(from.x, groundY + 0.3, from.z);
                mote(from, out.scale(-0.2 - rnd.nextDouble() * 0.1), 9 + rnd.nextInt(5), 0.07F * scale,
                        rnd.nextBoolean() ? WHITE : PALE, CYAN, 0, 0.95F);
            }
            if (age % 2 == 0) {
                // cold mist sinking off the forged length
                Vec3 on = baseAt(age).add(axis.scale(LANCE_LEN * scale * forged(age) * rnd.nextDouble()));
                puff(on.add(jitter(0.3)), new Vec3(0, -0.045, 0).add(jitter(0.02)),
                        24 + rnd.nextInt(10), 0.34F, 0.035F, MIST, 0.22F);
            }
            return;
        }
        // The path is fixed once, at the first tick after forging, from the tip pose at THROW.
        // Later moves of the target don't bend the flight.
        if (!thrown) {
            thrown = true;
            launchTip = tipAt(THROW);
            landTip = restingPoint();
            // flight path: to a level point above the target's ground at LEVEL_FRAC of the horizontal
            // run, then down onto the resting point
            Vec3 flat = new Vec3(landTip.x - launchTip.x, 0, landTip.z - launchTip.z);
            Vec3 mid = launchTip.add(flat.scale(LEVEL_FRAC));
            // The level point sits at least 1 block above ground, or 55% of the target height if
            // taller, above the spot three quarters of the way along the horizontal run.
            levelTip = new Vec3(mid.x, groundY + Math.max(1.0, targetBox.getYsize() * 0.55), mid.z);
            Vec3 lead = levelTip.subtract(launchTip);
            // Degenerate (near-zero) legs fall back to the aim direction so the axis is never a
            // zero vector.
            levelAxis = lead.lengthSqr() < 1.0e-6 ? dir : lead.normalize();
            Vec3 run = landTip.subtract(levelTip);
            flightAxis = run.lengthSqr() < 1.0e-6 ? dir : run.normalize();
            thrustSelf(0);
            sound(source, SoundEvents.BREEZE_SHOOT, 1.0F, 0.45F);
            sound(source, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9F, 0.5F);
            sound(source, SoundEvents.ELYTRA_FLYING, 0.8F, 0.55F); // whistling wind riding the spear in flight
            traumaNear(0.18F, 28);
        }
        // With IMPACT = THROW + FLIGHT_TICKS, the flight branch ends just as flight() reaches 1.
        if (age < IMPACT) {
            // flight trail: ice motes and cold vapor streaming aft off the tip, the wind whistles
            Vec3 tip = tipAt(age);
            Vec3 axis = axisAt(age);
            if (age % 2 == 0) sound(tip, SoundEvents.BREEZE_WHIRL, 0.45F, 0.6F + rnd.nextFloat() * 0.3F);
            // frost patches laid under the flight, wider as it goes
            frostFloor(tip, (float) (1.2 + flight(age) * bodyW * 1.6));
            for (int i = 0; i < 4; i++) {
                mote(tip.subtract(axis.scale(rnd.nextDouble() * 3.0)).add(jitter(0.3)),
                        axis.scale(-0.14).add(jitter(0.05)), 9 + rnd.nextInt(5), 0.07F * scale,
                        WHITE, PALE, 0.006F, 0.96F);
            }
            for (int i = 0; i < 2; i++) {
                puff(tip.subtract(axis.scale(1.2 + rnd.nextDouble() * 2.0)).add(jitter(0.4)),
                        axis.scale(-0.05).add(0, -0.02, 0), 20 + rnd.nextInt(8), 0.4F, 0.05F, MIST, 0.24F);
            }
            return;
        }
        // The landing runs once, on the first tick at or after IMPACT. It returns, so the quake
        // branch starts on the next tick.
        if (!landed) {
            landed = true;
            quake = 1;
            // the main blow: big burst, KNOCKDOWN, plus a slam and faceplant
            strikeTarget(1.7F, React.KNOCKDOWN);
            slamTarget();
            faceplantTarget(3.0F);
            sound(landTip, SoundEvents.GLASS_BREAK, 1.0F, 0.4F);
            sound(landTip, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.6F);
            sound(landTip, SoundEvents.ANVIL_LAND, 0.9F, 0.4F);
            sound(landTip, SoundEvents.DEEPSLATE_BREAK, 0.8F, 0.4F);
            sound(targetCenter, SoundEvents.PLAYER_HURT_FREEZE, 1.0F, 0.5F);
            traumaNear(0.9F, 42);
            // Plates are built only here, so stand() rendering has nothing to draw before the
            // landing.
            buildPlates();
            Vec3 surface = landSurface();
            for (int i = 0; i < 34; i++) { // crystal confetti bursts over the landing
                Vec3 out = jitter(1.0).normalize();
                mote(surface.add(0, 0.25, 0), out.scale(0.26 + rnd.nextDouble() * 0.38).add(0, 0.22, 0),
                        18 + rnd.nextInt(14), 0.08F * scale, rnd.nextBoolean() ? WHITE : PALE, DEEP, 0.03F, 0.95F);
            }
            for (int i = 0; i < 12; i++) { // cold-air blast roll
                puff(surface.add(jitter(1.0)).add(0, 0.2, 0), new Vec3(0, 0.07, 0).add(jitter(0.04)),
                        30 + rnd.nextInt(14), 0.55F, 0.07F, MIST, 0.34F);
            }
            return;
        }
        if (age < QUAKE_END) {
            // after the landing: the ground creaks and frost motes rise along the expanding front
            if (age % 3 == 0) sound(landTip.add(jitter(4)), SoundEvents.POWDER_SNOW_STEP, 0.5F, 0.5F + rnd.nextFloat() * 0.3F);
            if (age % 4 == 0) traumaNear(0.08F, 30);
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // The mote ring expands at the same rate as the shockwave front in renderImpact,
                // covering FIELD_REACH in ten ticks.
                double r = (age - IMPACT) / 10.0F * FIELD_REACH;
                Vec3 at = MoveFxDraw.onFlatRing(landTip, (float) r, a);
                mote(new Vec3(at.x, groundY + 0.15, at.z), new Vec3(0, 0.05, 0).add(jitter(0.02)),
                        14 + rnd.nextInt(8), 0.05F * scale, PALE, CYAN, -0.002F, 0.97F);
            }
            return;
        }
        // SHATTER equals QUAKE_END, so this runs on the first tick past the quake branch.
        if (age == SHATTER) {
            sound(landTip, SoundEvents.AMETHYST_CLUSTER_PLACE, 0.7F, 0.35F);
            sound(landTip, SoundEvents.GLASS_PLACE, 0.6F, 0.35F);
            sound(landTip, SoundEvents.CHAIN_HIT, 0.5F, 0.4F); // hairline cracks snapping along the strobed seams
        }
        // The broke flag makes the burst happen only once even if age repeats BURST.
        if (age == BURST && !broke) {
            broke = true;
            strikeTarget(0.5F, React.FREEZE);
            sound(landTip, SoundEvents.GLASS_BREAK, 1.0F, 0.85F);
            sound(landTip, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.9F, 0.75F);
            sound(landTip, SoundEvents.SNOW_BREAK, 0.7F, 0.6F);
            traumaNear(0.32F, 30);
            burstLance();
        }
        if (age > BURST && age < settleEnd) {
            // dripping from a random splinter
            if (age % 6 == 0 && !splinters.isEmpty()) {
                Splinter s = splinters.get(rnd.nextInt(splinters.size()));
                sound(s.pos, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.4F, 1.2F + rnd.nextFloat() * 0.5F);
            }
            // slow afterfrost around the landing
            if (age % 5 == 0) {
                Vec3 at = MoveFxDraw.onFlatRing(landTip, (float) (2.0 + rnd.nextDouble() * 8.0),
                        rnd.nextDouble() * Math.PI * 2);
                mote(new Vec3(at.x, groundY + 0.2, at.z), new Vec3(0, 0.03, 0).add(jitter(0.015)),
                        20 + rnd.nextInt(10), 0.05F * scale, PALE, CYAN, 0.006F, 0.97F);
            }
        }
        // Splinters advance every tick after the quake phase, including after settleEnd, so
        // resting ones keep prev equal to pos.
        advanceSplinters();
    }

    /** Eight plates hinged around the landing, leaning outward at ~30-50 degrees. */
    private void buildPlates() {
        Vec3 at = landSurface();
        double inner = Math.max(1.2, bodyW * 0.9);
        for (int i = 0; i < PLATES; i++) {
            // Evenly spaced angles with up to ±0.125 rad of jitter keep the plates ringed without
            // looking regular.
            double a = (Math.PI * 2) / PLATES * i + (rnd.nextDouble() - 0.5) * 0.25;
            // mildly elongated plates (~0.75-1.15 bw along, ~0.45-0.75 across)
            Plate p = new Plate();
            p.out = new Vec3(Math.cos(a), 0, Math.sin(a));
            p.hinge = at.add(p.out.scale(inner * (0.85 + rnd.nextDouble() * 0.4)));
            double tilt = Math.toRadians(30 + rnd.nextDouble() * 20);
            // A tilt of 30 to 50 degrees from the ground leans each plate outward along its own
            // radial direction.
            p.lift = p.out.scale(Math.cos(tilt)).add(0, Math.sin(tilt), 0).normalize();
            p.halfLong = (float) (bodyW * (0.75 + rnd.nextDouble() * 0.4));
            p.halfWide = (float) (bodyW * (0.45 + rnd.nextDouble() * 0.3));
            p.thick = (float) (0.16 + rnd.nextDouble() * 0.1);
            plates.add(p);
        }
    }

    /** Scatter the shattered lance along its whole length with outward velocity; the first few are heavy spars. */
    private void burstLance() {
        // The scatter uses the lance pose at BURST, where the lance is already at rest along
        // flightAxis.
        Vec3 base = baseAt(BURST);
        for (int i = 0; i < SHARDS; i++) {
            double u = rnd.nextDouble();
            Vec3 on = base.add(flightAxis.scale(LANCE_LEN * scale * u));
            if (on.y < groundY + 0.3) on = new Vec3(on.x, groundY + 0.3, on.z);
            Splinter s = new Splinter();
            s.pos = on;
            s.prev = on;
            // erupt upward + outward; the flight heading carries through only weakly
            Vec3 out = jitter(1.0).normalize();
            // The forward part ranges from -0.175 to 0.325, so the flight heading mostly carries
            // through but some splinters kick back.
            s.vel = flightAxis.scale((rnd.nextDouble() - 0.35) * 0.5)
                    .add(out.scale(0.14 + rnd.nextDouble() * 0.22)).add(0, 0.14 + rnd.nextDouble() * 0.18, 0);
            s.along = jitter(1.0).normalize();
            s.born = age;
            s.len = (float) (0.4 + rnd.nextDouble() * 0.9);
            s.width = (float) (0.09 + rnd.nextDouble() * 0.08);
            // The first HEAVY_SHARDS entries override the random size and lie along the flight as
            // long spars.
            if (i < HEAVY_SHARDS) { // long spars aligned with the flight
                s.len = (float) (2.5 + rnd.nextDouble());
                s.width = 0.26F;
                s.along = flightAxis;
                s.heavy = true;
            }
            splinters.add(s);
            mote(on, s.vel.scale(0.7), 12 + rnd.nextInt(8), 0.06F * scale, WHITE, PALE, 0.02F, 0.95F);
        }
    }

    private void advanceSplinters() {
        for (Splinter s : splinters) {
            // prev is copied before the resting check, so a settled splinter interpolates to a
            // fixed point instead of replaying its last step.
            s.prev = s.pos;
            if (s.resting) continue;
            // Gravity of 0.042 per tick plus 3.5% drag per tick.
            s.vel = s.vel.add(0, -0.042, 0).scale(0.965);
            s.pos = s.pos.add(s.vel);
            if (s.pos.y <= groundY + 0.12) {
                s.pos = new Vec3(s.pos.x, groundY + 0.12, s.pos.z);
                // A splinter hitting the floor slower than 0.09 downward settles. Faster ones
                // bounce, keeping 30% of the vertical speed and 55% of the horizontal.
                if (s.vel.y > -0.09) {
                    // slow enough to settle: lie almost flat along its horizontal heading
                    s.resting = true;
                    s.vel = Vec3.ZERO;
                    Vec3 flat = new Vec3(s.along.x, 0, s.along.z);
                    // The small 0.08 rise keeps resting splinters from lying exactly flat in the
                    // ground plane. A vertical heading falls back to +x.
                    s.along = flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0.08, 0).normalize()
                            : new Vec3(flat.x, 0.08, flat.z).normalize();
                } else {
                    s.vel = new Vec3(s.vel.x * 0.55, -s.vel.y * 0.3, s.vel.z * 0.55);
                }
            }
        }
    }

    // =================== render lane ===================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The draw order sets the layering within the core pass: frost, lance, impact, plate
        // edges, splinters.
        renderFrostPath(buffer, cam, t);
        renderLance(buffer, cam, camLeft, camUp, t);
        renderImpact(buffer, cam, camLeft, camUp, t);
        renderBreak(buffer, cam, t);
        renderSplinters(buffer, cam, camLeft, camUp, t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Chips and plates are drawn into the fog buffer as solid shaded slabs. Their bright edges
        // come from the core pass.
        if (fade <= 0.02F) return;
        if (quake > 0.03F && landTip != null) {
            // landing chip slabs thrown along the ground line
            Vec3[] chip = new Vec3[4];
            for (int i = 0; i < FLOOR_CHIPS; i++) {
                floorChip(i, quake, chip);
                slab(fog, cam, chip[0], chip[1], chip[2], chip[3], FACET, DEEP, 0.9F * quake * fade);
            }
        }
        float stand = stand(t);
        if (stand <= 0.02F) return;
        for (Plate p : plates) {
            Vec3 side = p.out.cross(UP);
            side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
            Vec3 hu = p.lift.scale(p.halfLong * stand);
            Vec3 hv = side.scale(p.halfWide);
            Vec3 normal = p.lift.cross(side);
            Vec3 hw = (normal.lengthSqr() < 1.0e-6 ? UP : normal.normalize()).scale(p.thick);
            // The slab centre sits one half-length along lift from the hinge, so the plate's inner
            // edge stays on the hinge as stand grows.
            slab(fog, cam, p.hinge.add(hu), hu, hv, hw, FACET, DEEP, 0.85F * stand * fade);
        }
    }

    /** Plate presence: grows after the landing, holds, then dims over the last 16 ticks before settleEnd. */
    private float stand(float t) {
        // Grows over the four ticks after IMPACT and is zero before it, which also covers the
        // period before the landing.
        float grow = Math.min(1, (t - IMPACT) / 4.0F);
        if (grow <= 0) return 0;
        // Dims linearly over the last 16 ticks up to settleEnd, for example with settleEnd 62 it
        // is half at t = 54.
        float dull = Math.max(0, 1 - Math.max(0, t - (settleEnd - 16)) / 16.0F);
        return grow * dull;
    }

    /** The lance, its flight tail cone, and the strobing internal seams before the shatter. */
    private void renderLance(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The body vanishes at BURST, when the splinters take over.
        if (intact(t) <= 0 || fade <= 0.02F) return;
        Vec3 tip = tipAt(t);
        Vec3 base = baseAt(t);
        drawLance(buffer, cam, camLeft, camUp, base, tip, spin(t), fade);
        float k = flight(t);
        if (k > 0 && k < 1) {
            // widening tail cone behind the base while in flight
            Vec3 tail = base.subtract(axisAt(t).scale(3.4 * scale));
            FxGeometry.cylinder(buffer, cam, base, tail, 0.56F * scale, 1.84F * scale, 12,
                    PALE, CYAN, 0.32F * fade, 0);
        }
        // t runs from SHATTER to BURST here, giving the seams two ticks to strobe in before the
        // lance disappears.
        if (t >= SHATTER) {
            // seams strobe in — the cracks the lance breaks along
            float seam = Math.min(1, (t - SHATTER) / 2.0F);
            Vec3 axis = tip.subtract(base);
            for (int i = 0; i < SEAMS; i++) {
                // The seams start evenly from 12% to about 70% of the length and grow by up to
                // 16%, capped at 95%.
                double u0 = 0.12 + 0.72 * i / SEAMS;
                Vec3 a = base.add(axis.scale(u0));
                Vec3 b = base.add(axis.scale(Math.min(0.95, u0 + 0.16 * seam)));
                // A fixed seed per seam keeps each bolt's jagged shape steady from frame to frame
                // instead of flickering.
                FxGeometry.bolt(buffer, cam, camLeft, camUp, a, b, 77L + i * 313L, 0.28F * scale,
                        WHITE, 0.9F * seam * fade, 5);
            }
        }
    }

    /** Frost patches laid under the flight. */
    private void renderFrostPath(VertexConsumer buffer, Vec3 cam, float t) {
        for (Frost f : frost) {
            float k = (t - f.born) / (float) FROST_LIFE;
            if (k < 0 || k >= 1) continue;
            // At full strength by one fifth of its life, then alpha fades by (1 - k).
            float in = Math.min(1, k * 5); // lays in fast, dies slow
            FxGeometry.disc(buffer, cam, f.at, UP, f.reach * (0.5F + 0.5F * in),
                    12, WHITE, CYAN, 0.3F * in * (1 - k) * fade, 0);
        }
    }

    /** Landing stack: expanding shockwave rings, the cooling frost bands and disc, the earthquake
     *  chip cracks, a glint star and a camera-facing ring. */
    private void renderImpact(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!landed || landTip == null || fade <= 0.02F) return;
        // The front reaches FIELD_REACH ten ticks after impact, and the rings stop once it gets
        // there.
        float k = Math.min(1, Math.max(0, (t - IMPACT) / 10.0F));
        float front = (float) (FIELD_REACH * k); // shockwave front radius
        if (k < 1) {
                FxGeometry.ring(buffer, cam, landTip.x, groundY + 0.07, landTip.z,
                    Math.max(0.4F, front), 1 - 0.5F * k, WHITE, 0.72F * (1 - k) * fade, 44);
                FxGeometry.ring(buffer, cam, landTip.x, groundY + 0.05, landTip.z,
                    Math.max(0.3F, front * 0.78F), 0.55F, CYAN, 0.55F * (1 - k) * fade, 40);
        }
        // cooling frost: bands behind the front plus a disc at the landing, fading after the shatter starts
        float cool = Math.max(0, 1 - Math.max(0, t - SHATTER) / Math.max(8, settleEnd - SHATTER));
        if (cool > 0.02F) {
            for (int i = 0; i < 3; i++) {
                float band = front * (1 - i * 0.16F);
                if (band < 0.5F) continue;
                FxGeometry.ring(buffer, cam, landTip.x, groundY + 0.03 + i * 0.005, landTip.z, band,
                        1.6F - i * 0.4F, i == 0 ? WHITE : PALE, (0.34F - i * 0.08F) * cool * fade, 40);
            }
            FxGeometry.disc(buffer, cam, new Vec3(landTip.x, groundY + 0.025, landTip.z), UP,
                    (float) (bodyW * 3.0), 24, PALE, CYAN, 0.1F * cool * fade, 0);
        }
        if (quake > 0.03F) {
            Vec3 surface = landSurface();
            // a bright crack across each chip slab's outer lip
            Vec3[] chip = new Vec3[4];
            for (int i = 0; i < FLOOR_CHIPS; i++) {
                floorChip(i, quake, chip);
                // out[0] + out[1] is the chip's outer end along its tumbling axis, and the crack
                // spans its width.
                Vec3 lip = chip[0].add(chip[1]);
                FxGeometry.shard(buffer, cam, lip.subtract(chip[2]), lip.add(chip[2]), (float) (bodyW * 0.05),
                        CYAN, WHITE, 0.9F * quake * fade);
            }
            float glint = (float) Math.min(0.3, bodyW * 0.12) * quake;
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, surface.x, surface.y + 0.6, surface.z,
                    glint, glint * 0.3F, 7, PALE, WHITE, 0.28F * quake * fade, t * 0.2F);
            // camera-facing ring that widens and fades with the quake
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, surface.add(0, 0.8, 0),
                    (float) (bodyW * 0.8 + (1 - quake) * 8), 0.35F, WHITE, 0.55F * quake * fade, 34);
        }
    }

    /** The plate edges, the ground crack along the flight line and the two blades standing at its feet. */
    private void renderBreak(VertexConsumer buffer, Vec3 cam, float t) {
        float stand = stand(t);
        if (stand <= 0.02F || landTip == null) return;
        for (Plate p : plates) {
            Vec3 side = p.out.cross(UP);
            side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
            Vec3 hv = side.scale(p.halfWide);
            Vec3 lip = p.hinge.add(p.lift.scale(p.halfLong * 2.0 * stand));
            FxGeometry.shard(buffer, cam, lip.subtract(hv), lip.add(hv), 0.12F, CYAN, WHITE, 0.85F * stand * fade);
        }
        Vec3 line = groundLine();
        Vec3 at = new Vec3(landTip.x, groundY + 0.04, landTip.z);
        double reach = 4.0 + 2.0 * stand;
        double foot = Math.max(1.1, bodyW * 0.8); // where each blade stands
        double blade = Math.max(1.6, targetBox.getYsize() * 1.1) * stand;
        // s takes only -1 and 1, mirroring the crack and blade on both sides of the landing along
        // the ground line.
        for (int s = -1; s <= 1; s += 2) {
            FxGeometry.shard(buffer, cam, at, at.add(line.scale(s * reach)), 0.35F, WHITE, CYAN, 0.8F * stand * fade);
            // one blade on each side, leaning slightly outward
            Vec3 heel = at.add(line.scale(s * foot));
            Vec3 lean = line.scale(s * 0.28).add(0, 1.0, 0).normalize();
            Vec3 tip = heel.add(lean.scale(blade));
            FxGeometry.shard(buffer, cam, heel, tip, 0.4F * scale, DEEP, PALE, 0.85F * stand * fade);
            FxGeometry.shard(buffer, cam, heel, tip.subtract(lean.scale(blade * 0.14)), 0.10F * scale,
                    CYAN, WHITE, 0.9F * stand * fade); // inner pale spine
        }
    }

    /** Flying and resting splinters; resting heavy spars get side spikes, resting ones glint. */
    private void renderSplinters(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The fraction of the current tick, clamped to 0 to 1, used to interpolate between prev
        // and pos.
        float partial = Math.max(0, Math.min(1, t - age));
        for (Splinter s : splinters) {
            // Splinters stop drawing SHARD_LIFE + 20 ticks after birth, though they stay in the
            // list.
            if (t - s.born > SHARD_LIFE + 20) continue;
            float a = Math.min(1,
                    (0.55F + 0.35F * (float) Math.sin(t * 0.45 + s.born * 1.7)) * (s.resting ? 1.0F : 1.3F));
            Vec3 at = s.prev.lerp(s.pos, partial);
            Vec3 half = s.along.scale(s.len * 0.5);
            FxGeometry.shard(buffer, cam, at.subtract(half), at.add(half), s.width, FACET, WHITE, a * fade);
            if (s.resting) {
                if (s.heavy) {
                    Vec3 side = s.along.cross(UP);
                    side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
                    for (int k = -1; k <= 1; k += 2) {
                        Vec3 heel = at.add(side.scale(k * s.width * 1.2));
                        Vec3 tip = heel.add(side.scale(k * s.len * 0.22)).add(0, s.len * 0.3, 0);
                        FxGeometry.shard(buffer, cam, heel, tip, s.width * 0.5F, CYAN, WHITE, 0.7F * a * fade);
                    }
                }
                float glint = Math.min(0.28F, s.len * 0.1F);
                FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y + 0.05, at.z, glint, glint * 0.25F, 4,
                        PALE, WHITE, 0.28F * a * fade, t * 0.1F);
            }
        }
    }

    /** Horizontal direction of the final flight leg; falls back to the aim, then to +x. */
    private Vec3 groundLine() {
        Vec3 flat = new Vec3(flightAxis.x, 0, flightAxis.z);
        if (flat.lengthSqr() > 1.0e-6) return flat.normalize();
        Vec3 aim = new Vec3(dir.x, 0, dir.z);
        return aim.lengthSqr() > 1.0e-6 ? aim.normalize() : new Vec3(1, 0, 0);
    }

    /**
     * Chip slab i thrown out from the landing along the ground line, sliding outward and arcing up
     * while it tumbles. Into {@code out}: [centre, alongHalf, acrossHalf, thicknessHalf] (q = remaining
     * quake, 1 at the landing).
     */
    private void floorChip(int i, float q, Vec3[] out) {
        Vec3 line = groundLine();
        Vec3 side = new Vec3(-line.z, 0, line.x);
        int s = (i % 2 == 0) ? 1 : -1; // alternate sides of the landing along the line
        // Integer division pairs the chips: pairs 0, 1 and 2 get lanes -0.55, 0 and 0.55, one on
        // each side of the landing.
        double lane = (i / 2 - 1.0) * 0.55; // fans across the line
        Vec3 push = line.scale(s).add(side.scale(lane));
        push = push.lengthSqr() < 1.0e-6 ? line : push.normalize();
        // distance grows with the roll; the lift is a half-sine bump over the first part of it
        float run = 1 - q;
        double dist = bodyW * (0.55 + 1.25 * run);
        // The hop peaks when run reaches about 0.31 and is back down at 0.625, then the chip
        // slides flat.
        double hov = bodyW * 0.55 * Math.sin(Math.min(1, run * 1.6) * Math.PI);
        Vec3 at = landSurface().add(push.scale(dist)).add(0, 0.1 + hov, 0);
        // The tumble angle grows with run, with s setting the spin direction per side, so opposite
        // chips roll mirror-wise.
        double w = 0.35 + 0.18 * i + run * (2.2 + 0.35 * i) * s;
        Vec3 along = push.scale(Math.cos(w)).add(0, Math.sin(w), 0); // tumbles around the side axis
        Vec3 up = push.scale(-Math.sin(w)).add(0, Math.cos(w), 0);
        out[0] = at;
        out[1] = along.scale(bodyW * 0.2);
        out[2] = side.scale(bodyW * 0.15);
        out[3] = up.scale(0.08);
    }

    /** Lay a frost patch on the ground below {@code at}, dropping the oldest when full. */
    private void frostFloor(Vec3 at, float reach) {
        // A fixed buffer of MAX_FROST patches. The flight adds one per tick, and the oldest is
        // dropped first.
        if (frost.size() >= MAX_FROST) frost.remove(0);
        Frost f = new Frost();
        f.at = new Vec3(at.x, groundY + 0.03, at.z);
        f.born = age;
        f.reach = reach;
        frost.add(f);
    }

    private static final class Plate {
        Vec3 hinge, out, lift;
        float halfLong, halfWide, thick;
    }

    /** Ice fragment of the shattered lance. */
    private static final class Splinter {
        Vec3 pos, prev, vel, along;
        int born;
        float len, width;
        boolean resting;
        boolean heavy;
    }

    /** Ground frost patch laid under the flight. */
    private static final class Frost {
        Vec3 at;
        int born;
        float reach;
    }
}
