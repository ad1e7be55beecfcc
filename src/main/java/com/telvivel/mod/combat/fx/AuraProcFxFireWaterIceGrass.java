package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Random;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

/**
 * Theme kit for {@link AuraProcFx}: one effect per spell.
 *
 * <ul>
 *   <li>fire.aura_flamebody — a living flame coat: flicker-lick tongues climbing the silhouette.</li>
 *   <li>water.aura_riptide  — an expanding shockwave + tidal bore surge with spray.</li>
 *   <li>ice.aura_frostbite  — frost crystals erupt across the target, hold once frozen.</li>
 *   <li>grass.aura_leechseed — a seed-pod bomb lances a vine to you that blooms at your chest.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class AuraProcFxFireWaterIceGrass {

    /**
     * World up, shared by every effect. Vec3 is immutable, so one instance serves all of them.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private AuraProcFxFireWaterIceGrass() {}

    @SubscribeEvent
    public static void onRegister(AuraProcFx.Register event) {
        // The hold phase is its own key, so it can be triggered apart from the arrival; both share
        // frost() and differ only in its last argument.
        event.add("fire.aura_flamebody", Fx.Archetype.WARD, AuraProcFxFireWaterIceGrass::flameBody);
        event.add("water.aura_riptide", Fx.Archetype.WARD, AuraProcFxFireWaterIceGrass::riptide);
        event.add("ice.aura_frostbite", Fx.Archetype.WARD, AuraProcFxFireWaterIceGrass::frostbite);
        event.add("ice.aura_frostbitehold", Fx.Archetype.WARD, AuraProcFxFireWaterIceGrass::frostbiteHold);
        event.add("grass.aura_leechseed", Fx.Archetype.NOVA, AuraProcFxFireWaterIceGrass::leechSeed);
    }

    // ---- fire.aura_flamebody: living flame coat -------------------------------

    private static final int FLAME_LICKS = 7;
    // Angular step between successive licks around the body.
    private static final double FLAME_SPIRAL_STEP = 1.1668772713333517;

    /** Flame tongues flicker up the silhouette. */
    private static void flameBody(FxStyle s, VertexConsumer vc, Vec3 cam, Vector3f right,
            Vector3f up, Vec3 o, float yaw, float sc, float p, float g, float time) {
        // Without an anchor, the height is 1.8·sc and the radius is 0.30·sc.
        Entity cp = AuraProcFx.anchor();
        double h = cp != null ? cp.getBbHeight() : 1.8 * sc;
        double rad = cp != null ? cp.getBbWidth() * 0.5 : 0.30 * sc;
        // Floors the width scale at 0.3 so tongue widths stay visible on very small scales;
        // positions still use sc directly.
        float t = Math.max(sc, 0.3f);
        // Licks tuck to the silhouette; reach grows a hair with height.
        double tuck = rad + 0.12 * sc;
        // Example: a target 1.8 tall and 0.6 wide at sc = 1 gives reach 0.26·1.8 + 0.15 ≈ 0.62.
        double reach = 0.26 * Math.max(h, rad * 2) + 0.15 * sc;
        // Reaches full ignition at p = 0.30. After that every lick is fully lit.
        float ignite = Math.min(1f, p / 0.30f);
        for (int i = 0; i < FLAME_LICKS; i++) {
            // Staggered ignition from the feet up.
            float stagger = Math.max(0f, Math.min(1f, ignite * FLAME_LICKS - i));
            if (stagger <= 0f) {
                continue;
            }
            // Runs from 0 at the feet to 1 at the top lick. FLAME_LICKS must stay above 1, or this
            // divides by zero.
            float frac = i / (float) (FLAME_LICKS - 1);
            // The time term turns the whole coat slowly around the body.
            double a = i * FLAME_SPIRAL_STEP + time * 0.22;
            double fx = Math.cos(a);
            double fz = Math.sin(a);
            // Lean the tongue out a touch higher up, like flame climbing and feathering.
            double lean = 0.30 + 0.45 * frac;
            Vec3 dir = new Vec3(fx * lean, 1, fz * lean);
            // This swings between 0.7 and 1.0, out of step from one lick to the next.
            double licker = 0.85 + 0.15 * Math.sin(time * 0.9 + i * 1.3);
            float len = (float) (reach * (0.55 + 0.45 * stagger) * licker);
            // Width falls from 1.1 of the base width at the feet to 0.8 at the top.
            float wid = 0.085f * t * (1.1f - 0.3f * frac);
            // The lick bases climb from just above the feet to 0.78 of the body height.
            FxGeometry.flameTongueDir(vc, cam, right, up,
                    o.x + fx * tuck, o.y + 0.05 + frac * h * 0.78, o.z + fz * tuck,
                    dir, len, wid, s.core(), s.accent(), 0.95f * stagger * g, time * 0.55f + i * 1.7f);
        }
        // The ignition pulse: a hot rising burst off the hit side, dying inside the opening beats.
        if (p < 0.5f) {
            // Falls from 1 at p = 0 to 0 at p = 0.5, so the burst is gone by mid-effect.
            float pulse = 1f - p / 0.5f;
            // The burst sits just outside the licks, 0.08·sc beyond their tuck radius.
            double side = tuck + 0.08 * sc;
            // (-sin yaw, cos yaw) is the same facing that leechSeed uses as its fallback
            // direction.
            Vec3 pc = o.add(-Math.sin(yaw) * side, h * 0.60, Math.cos(yaw) * side);
            Vec3 pa = pc.add(0, -0.12 * sc, 0);
            Vec3 pb = pc.add(0, (0.35 + 0.25 * (1f - pulse)) * sc, 0); // hot pulses dart upward
            FxGeometry.cylinder(vc, cam, pa, pb, 0.17f * sc, 0.05f * sc, 10,
                    s.glow(), s.accent(), 0.6f * pulse * g, 0f);
            FxGeometry.puff(vc, cam, right, up, pc.x, pc.y, pc.z,
                    0.20f * sc * (0.7f + 0.3f * pulse), s.accent(), s.core(), 0.9f * pulse * g, 14);
        }
    }

    // ---- water.aura_riptide: shockwave + tidal bore surge ---------------------

    private static final int WAVE_SEGMENTS = 24;
    private static final double WAVE_START = 0.5;
    private static final double WAVE_END = 3.0;
    private static final double WAVE_HEIGHT = 1.2;
    private static final int WAVE_SPRAY = 10;

    private static void riptide(FxStyle s, VertexConsumer vc, Vec3 cam, Vector3f right,
            Vector3f up, Vec3 o, float yaw, float sc, float p, float g, float time) {
        float t = Math.max(sc, 0.3f);
        // Radius and swell come from the same helpers the spray uses, so droplets launch from
        // where the ring actually was.
        double r = waveRadius(p);
        float swell = waveSwell(p);
        // One more node than segments: the last node sits at angle 2π, on top of node 0, so each
        // closed ring gets a closing span.
        int n = WAVE_SEGMENTS + 1;
        // Front face: tall, bright scalloped wall at the leading edge.
        Vec3[] front = new Vec3[n];
        Vec3[] frontSide = new Vec3[n];
        // Body: the mass of the wave, half height.
        Vec3[] body = new Vec3[n];
        float[] bodyHalf = new float[n];
        // Crest lip: overhangs slightly forward of the body, driest and brightest.
        Vec3[] crestLine = new Vec3[n];
        Vec3[] crestSide = new Vec3[n];
        // Spill: a ragged foam ring riding just beyond the crest.
        Vec3[] spill = new Vec3[n];
        // Tone rows: front = glow, body = core, crest lip = core blended 35% toward accent,
        // spill = accent.
        float[] frontHalf = new float[n];
        float[] crestHalf = new float[n];
        float[] spillWidth = new float[n];
        float[] frontAlpha = new float[n];
        float[] bodyAlpha = new float[n];
        float[] crestAlpha = new float[n];
        float[] spillAlpha = new float[n];
        int[] frontColor = new int[n];
        int[] bodyColor = new int[n];
        int[] crestColor = new int[n];
        int[] spillColor = new int[n];
        // One flag per span between neighbouring nodes, not per node, so it has WAVE_SEGMENTS
        // entries.
        boolean[] spillOn = new boolean[WAVE_SEGMENTS];
        // Crest lip tone, derived from core/accent since FxStyle has no separate crest color.
        int crestTone = FxGeometry.lerpColor(s.core(), s.accent(), 0.35f);
        for (int i = 0; i < n; i++) {
            // Node i sits at i·15°, and node 24 repeats node 0 at 360°.
            double a = 2 * Math.PI / WAVE_SEGMENTS * i;
            double cs = Math.cos(a);
            double sn = Math.sin(a);
            Vec3 radial = new Vec3(cs, 0, sn);
            // Per-segment crest swell so the wall undulates instead of reading as a rigid ring.
            double crest = WAVE_HEIGHT * swell * (0.88 + 0.12 * Math.sin(a * 3.0 + time * 0.25));
            // An alpha shimmer from 0.56 to 1.0 that travels around the ring.
            float fillN = 0.78f + 0.22f * (float) Math.sin(a * 4.0 - time * 0.45);
            // Centred at 0.42 of the crest with a half-height of 0.43, the front wall spans from
            // just below the ground (-0.01) to 0.85 of the crest.
            front[i] = new Vec3(o.x + cs * r, o.y + crest * 0.42, o.z + sn * r);
            // Card turned a touch toward world-up so the thin wall still blooms in a face-on view.
            frontSide[i] = radial.scale(0.20).add(UP).normalize();
            frontHalf[i] = (float) (0.43 * crest);
            frontColor[i] = s.glow();
            frontAlpha[i] = 0.50f * fillN * g;

            // Each layer sits a little farther out and higher than the one before: the body at
            // +0.04 of the crest, the lip at +0.22 and the spill at +0.34, so the lip overhangs.
            body[i] = new Vec3(o.x + cs * (r + 0.04 * crest), o.y + crest * 0.55,
                    o.z + sn * (r + 0.04 * crest));
            bodyHalf[i] = (float) (0.18 * crest);
            bodyColor[i] = s.core();
            bodyAlpha[i] = 0.60f * fillN * g;

            crestLine[i] = new Vec3(o.x + cs * (r + 0.22 * crest), o.y + crest * 0.86,
                    o.z + sn * (r + 0.22 * crest));
            crestSide[i] = radial.scale(0.9).add(UP.scale(0.45)).normalize();
            crestHalf[i] = (float) (0.24 * crest);
            crestColor[i] = crestTone;
            crestAlpha[i] = 0.8f * fillN * g;

            double shed = r + 0.34 * crest;
            spill[i] = new Vec3(o.x + cs * shed,
                    o.y + crest * 0.96 + 0.03 * Math.sin(a * 7.0 + time * 0.8) * swell,
                    o.z + sn * shed);
            spillWidth[i] = 0.11f * t;
            spillColor[i] = s.accent();
            // Spill alpha is tied to swell, so the foam thins as the wave recedes.
            spillAlpha[i] = 0.95f * g * swell;
            // spillOn is one shorter than the node arrays, so the closing node sets no flag.
            if (i < WAVE_SEGMENTS) {
                // sin > -0.4 holds over about 63% of a turn, so roughly that share of spans carry
                // foam, and the gaps drift with time.
                spillOn[i] = Math.sin(a * 5.0 + time * 0.3) > -0.4;
            }
        }
        FxGeometry.sheet(vc, cam, front, frontSide, frontHalf, frontColor, frontAlpha);
        // Body reuses the front face's card orientation.
        FxGeometry.sheet(vc, cam, body, frontSide, bodyHalf, bodyColor, bodyAlpha);
        FxGeometry.sheet(vc, cam, crestLine, crestSide, crestHalf, crestColor, crestAlpha);
        FxGeometry.softStrandSpans(vc, cam, right, up, spill, spillWidth,
                spillColor, spillAlpha, spillOn);
        // Spray: droplets bursting off the crest, ballistic for about a third of the progress.
        Random rng = new Random(Float.floatToIntBits(yaw) * 341873128712L + 132897987541L);
        for (int i = 0; i < WAVE_SPRAY; i++) {
            double a = rng.nextDouble() * Math.PI * 2;
            // Launch times fall between p = 0.20 and 0.56. Each droplet lives 0.32 of progress, so
            // all spray is gone by p = 0.88.
            float born = 0.20f + 0.36f * rng.nextFloat();
            // Outward speed runs 0.8 to 1.5 and upward speed 0.2 to 0.45, per unit of droplet
            // life.
            double vr = 0.8 + 0.7 * rng.nextDouble();
            double vy = 0.2 + 0.25 * rng.nextDouble();
            // lt runs from 0 to 1 over the droplet's life.
            float lt = (p - born) / 0.32f;
            // Skips droplets not yet launched or already finished. The random draws above still
            // run, which keeps every later droplet's values fixed.
            if (lt <= 0 || lt >= 1) {
                continue;
            }
            // The throw starts from the ring as it was at the droplet's launch time.
            double r0 = WAVE_START + (WAVE_END - WAVE_START) * ease(Math.min(1f, born / 0.6f))
                    + 0.36 * waveSwell(born);
            double radial = r0 + vr * lt;
            // A ballistic arc: it starts at the crest height at launch, rises at vy and falls at
            // 1.3·lt².
            double yy = 1.14 * waveSwell(born) + vy * lt - 1.3 * lt * lt;
            // Droplets that have dropped to the ground plane are not drawn.
            if (yy < 0.03) {
                continue;
            }
            Vec3 outward = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 head = o.add(outward.scale(radial)).add(0, yy, 0);
            // Points along the current velocity, whose vertical part is the derivative of yy (vy -
            // 2.6·lt), so the streak follows the arc.
            Vec3 vel = outward.scale(vr).add(0, vy - 2.6 * lt, 0).normalize();
            // The streak runs from 0.04 ahead of the head to 0.17 behind it, and fades to half
            // strength over its life.
            FxGeometry.shard(vc, cam, head.add(vel.scale(0.04)), head.subtract(vel.scale(0.17)),
                    0.035f * t, s.accent(), s.core(), 0.9f * (1f - 0.5f * lt) * g);
        }
    }

    // Front-face radius eases out to its full reach by p = 0.6; swell builds, then recedes over
    // the last 40%.
    private static double waveRadius(float p) {
        // Examples: p = 0.3 gives ease(0.5) = 0.875, so the radius is 0.5 + 2.5·0.875 ≈ 2.69. From
        // p = 0.6 on, the radius holds at 3.0.
        return WAVE_START + (WAVE_END - WAVE_START) * ease(Math.min(1f, p / 0.6f));
    }

    private static float waveSwell(float p) {
        // Full at p = 0.45 and held until 0.6. Both branches equal 1 at 0.6, so there is no jump.
        // It then falls linearly to 0.35 at p = 1.
        return p < 0.6f ? ease(Math.min(1f, p / 0.45f))
                : 1f - 0.65f * (p - 0.6f) / 0.4f;
    }

    // ---- ice.aura_frostbite: arriving frost + frozen hold ---------------------

    private static final int FROST_CRYSTALS = 8;

    private static void frostbite(FxStyle s, VertexConsumer vc, Vec3 cam, Vector3f right,
            Vector3f up, Vec3 o, float yaw, float sc, float p, float g, float time) {
        frost(s, vc, cam, right, up, o, sc, p, g, time, true);
    }

    /** Hold phase of the same frost: crystals already grown, no arrival flash. */
    private static void frostbiteHold(FxStyle s, VertexConsumer vc, Vec3 cam, Vector3f right,
            Vector3f up, Vec3 o, float yaw, float sc, float p, float g, float time) {
        frost(s, vc, cam, right, up, o, sc, p, g, time, false);
    }

    /**
     * Frost erupts across the target: crystal shards shoot up in a ring, their growth racing
     * the fade-in; a faceted ice body sits behind them. In hold mode the crystals start fully
     * grown, fade in briefly, and the coat gets no impact flash.
     */
    private static void frost(FxStyle s, VertexConsumer vc, Vec3 cam, Vector3f right,
            Vector3f up, Vec3 o, float sc, float p, float g, float time,
            boolean arrival) {
        Entity cp = AuraProcFx.anchor();
        double h = cp != null ? cp.getBbHeight() : 1.8 * sc;
        double rad = cp != null ? cp.getBbWidth() * 0.5 : 0.30 * sc;
        // Seeded from the entity id, so each target keeps the same crystal layout on every frame.
        // Without an anchor, every proc shares seed 0.
        long seed = cp != null ? cp.getId() : 0L;
        float t = Math.max(sc, 0.3f);
        // Arrival crystals are fully grown by p = 0.25. Hold crystals start fully grown.
        float growth = arrival ? ease(Math.min(1f, p / 0.25f)) : 1f;
        // Arrival uses g directly. Hold fades in over the first 0.12 of progress, then follows g.
        float env = arrival ? g : Math.min(1f, p / 0.12f) * g;
        // Below this threshold the whole effect is skipped, coat included.
        if (env <= 0.003f) {
            return;
        }
        // All random draws for a crystal happen before the growth skip, so the layout does not
        // shift while crystals are too small to draw.
        Random rng = new Random(seed * 7919L + 17L);
        for (int i = 0; i < FROST_CRYSTALS; i++) {
            // Crystals are evenly spaced around the ring, each nudged by up to ±0.25 rad.
            double a = i * (2 * Math.PI / FROST_CRYSTALS) + (rng.nextDouble() - 0.5) * 0.5;
            // len from 0.85 to 1.2 puts the tips between 0.47 and 0.66 of the body height.
            double len = 0.85 + rng.nextDouble() * 0.35;
            // Eruptions spawn just outside the collider so the coat frames the outline.
            double eruptRad = rad + (0.30 + rng.nextDouble() * 0.12) * sc;
            // The base width is 0.10 to 0.16 of sc.
            float wid = (float) ((0.10 + rng.nextDouble() * 0.06) * sc);
            // This offsets each crystal's glint loop so the glints don't climb in step.
            double gleamPhase = rng.nextDouble();
            if (growth < 0.02f) {
                continue;
            }
            double cs = Math.cos(a);
            double sn = Math.sin(a);
            // Small lateral lean; the eruption itself stays predominantly vertical.
            double lean = 0.02 * sc;
            Vec3 base = new Vec3(o.x + cs * eruptRad, o.y, o.z + sn * eruptRad);
            // The tip sits inward, at the collider radius, while the base is outside it, so every
            // crystal leans in toward the body.
            Vec3 tip = new Vec3(o.x + cs * (rad + lean), o.y + h * 0.55 * len, o.z + sn * (rad + lean));
            Vec3 grownTip = base.lerp(tip, growth); // shoots up, races the fade-in, then holds
            Vec3 facet = new Vec3(-sn, 0, cs); // faceting azimuth so crystals read as cut shards
            // Translucent body so the frozen target reads through the coat.
            FxGeometry.shard(vc, cam, base, grownTip, wid, facet, s.glow(), s.core(), 0.50f * env);
            crystalEdges(vc, cam, right, up, base, grownTip, wid, facet, 0.028f * t, s.core(), 0.85f * env);
            // Glint: a 4-point twinkle crawling up every other crystal.
            if (i % 2 == 0) {
                // A slow loop through [0, 1). Because sin(π·traverse) is zero at both ends, the
                // glint fades in and out instead of popping.
                float traverse = (float) ((time * 0.025 + gleamPhase) % 1.0);
                float gl = (float) Math.sin(Math.PI * traverse);
                // The glint climbs from 25% to 90% of the crystal's length, pushed outward by 0.6
                // of its width.
                Vec3 gp = base.lerp(grownTip, 0.25 + 0.65 * traverse).add(cs * wid * 0.6, 0, sn * wid * 0.6);
                FxGeometry.star(vc, cam, right, up, gp, UP, 0.13f * t, 0.012f * t,
                        s.accent(), s.core(), 0.95f * gl * env, 4, 0.55f);
            }
        }
        // Frozen coat: the target picks up an icy sheen — a faceted frosted-glass body, bottom at
        // the feet so it sits on the ground instead of floating.
        // Only arrivals get the impact flash; the hold just rides the pulse.
        float flash = arrival ? Math.max(0f, 1f - p / 0.2f) : 0f;
        // This swings between 0.7 and 1.0.
        float pulse = 0.85f + 0.15f * (float) Math.sin(time * 0.4);
        // Multiplying by growth keeps the coat as faint as the crystals are small. At impact,
        // before the pulse, fill reaches 0.42 and edge 0.60.
        float fill = (0.12f + 0.30f * flash) * pulse * env * growth;
        float edge = (0.20f + 0.40f * flash) * pulse * env * growth;
        double domeR = rad + 0.08 * sc;
        // A capsule needs a height of at least two cap radii. Below that, the two hemispheres
        // would overlap.
        if (2 * domeR > h) {
            // Too squat for a capsule: use a single dome instead.
            float dome = (float) Math.max(domeR, h * 0.95);
            FxGeometry.sphereBand(vc, cam, o, UP, dome, 0, (float) (Math.PI / 2), 5, 16,
                    s.glow(), s.accent(), fill, edge * 0.6f);
            return;
        }
        // Capsule: bottom hemisphere, side wall, top hemisphere.
        float r = (float) domeR;
        // The cap centres sit one radius in from each end, so the capsule runs from the feet to h.
        // A target 1.8 tall and 0.6 wide at sc = 1 has its centres at 0.38 and 1.42.
        Vec3 bot = o.add(0, domeR, 0);
        Vec3 top = o.add(0, h - domeR, 0);
        // The bottom cap spans -π/2 to 0 and the top cap spans 0 to π/2, so together with the
        // cylinder they form a closed capsule.
        FxGeometry.sphereBand(vc, cam, bot, UP, r, (float) -(Math.PI / 2), 0, 3, 14, s.glow(), s.glow(), fill, fill);
        FxGeometry.cylinder(vc, cam, bot, top, r, r, 14, s.glow(), s.accent(), fill, edge);
        FxGeometry.sphereBand(vc, cam, top, UP, r, 0, (float) (Math.PI / 2), 3, 14, s.accent(), s.accent(), edge, edge * 0.6f);
    }

    /** Bright frost edges: four lines from around the crystal's base to its tip. */
    private static void crystalEdges(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up,
            Vec3 base, Vec3 grownTip, float wid, Vec3 facet, float t, int color, float alpha) {
        Vec3 dir = grownTip.subtract(base);
        // Crystals shorter than 0.001 are skipped, because their direction can't be normalized.
        if (dir.lengthSqr() < 1.0e-6) {
            return;
        }
        Vec3 axis = dir.normalize();
        // Zero when facet is parallel to the crystal axis. The check below then skips the edges
        // rather than normalizing a zero vector.
        Vec3 u = axis.cross(facet.normalize());
        if (u.lengthSqr() < 1.0e-8) {
            return;
        }
        u = u.normalize();
        Vec3 v = axis.cross(u).normalize(); // unit: axis ⟂ u
        double k = wid * 0.894; // match the shard's base half-width
        // u and v are perpendicular to the axis and to each other, so ±u and ±v mark four base
        // corners a quarter turn apart.
        FxGeometry.segment(vc, cam, right, up, base.add(u.scale(k)), grownTip, t, color, alpha);
        FxGeometry.segment(vc, cam, right, up, base.add(v.scale(k)), grownTip, t, color, alpha);
        FxGeometry.segment(vc, cam, right, up, base.subtract(u.scale(k)), grownTip, t, color, alpha);
        FxGeometry.segment(vc, cam, right, up, base.subtract(v.scale(k)), grownTip, t, color, alpha);
    }

    // ---- grass.aura_leechseed: seed-pod bomb + vine lash + bloom burst --------

    private static final int LEAF_COUNT = 5;
    private static final int VINE_NODES = 20;
    private static final int LIFE_MOTES = 3;

    private static void leechSeed(FxStyle s, VertexConsumer vc, Vec3 cam, Vector3f right,
            Vector3f up, Vec3 o, float yaw, float sc, float p, float g, float time) {
        Entity cp = AuraProcFx.anchor();
        double h = cp != null ? cp.getBbHeight() : 1.8 * sc;
        double rad = cp != null ? cp.getBbWidth() * 0.5 : 0.30 * sc;
        // Seeded from the entity id when one exists, otherwise from the yaw bits, so the leaves
        // stay stable between frames.
        long seed = cp != null ? cp.getId() : Float.floatToIntBits(yaw);
        float t = Math.max(sc, 0.3f);
        // The pod and the leaves are centred at 0.55 of the body height.
        Vec3 center = o.add(0, h * 0.55, 0);
        List<Entity> targets = AuraProcFx.targets();
        // The first entry of targets() is taken as the receiving player. An empty list leaves only
        // the pod and leaves.
        Entity player = targets.isEmpty() ? null : targets.get(0);
        Vec3 pChest = player != null ? AuraProcFx.chest(player) : null;
        // This is the horizontal direction from the target to the player. When the player is
        // straight above or below, the yaw facing is used.
        Vec3 dir = player != null
                ? horizontal(pChest.subtract(center), new Vec3(-Math.sin(yaw), 0, Math.cos(yaw)))
                : new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 pod = center.add(dir.scale(rad + 0.10 * sc)); // the bomb rides in front of the target

        // Pod: swells at the target, detonates at p = 0.10 (flash), then bursts outward.
        if (p < 0.15f) {
            // The pod's radius grows from 0.08 to 0.16 of sc by detonation.
            float swell = Math.min(1f, p / 0.10f);
            // Holds at 1 until detonation at p = 0.10, then fades to 0 at p = 0.15, which is where
            // the guard above stops drawing the pod.
            float flash = p < 0.10f ? 1f : 1f - (p - 0.10f) / 0.05f;
            FxGeometry.sphereBand(vc, cam, pod, UP, (0.08f + 0.08f * swell) * sc,
                    (float) -(Math.PI / 2), (float) (Math.PI / 2), 4, 12,
                    s.glow(), s.core(), 0.8f * flash, 0.9f * flash);
        }
        // Leaf burst: the bomb opens into a small salvo of leaf crescents, biased toward the
        // target. Crescents spin in flight (leaves turning over).
        Random rng = new Random(seed * 31L + 977L);
        // The burst starts at detonation and is fully spread by p = 0.55.
        float burst = ease(Math.max(0f, Math.min(1f, (p - 0.10f) / 0.45f)));
        for (int i = 0; i < LEAF_COUNT; i++) {
            // These draws come before the pre-burst skip, so each leaf keeps the same jitter and
            // spin on both sides of detonation.
            Vec3 jitter = new Vec3(rng.nextDouble() - 0.5, rng.nextDouble() * 0.8, rng.nextDouble() - 0.5);
            double spin = rng.nextDouble() * Math.PI * 2;
            if (p < 0.10f) { // pre-burst the seeds are still sealed inside the pod
                continue;
            }
            Vec3 ld = dir.scale(0.6).add(jitter);
            // Guard against normalizing a zero vector.
            ld = ld.lengthSqr() < 1e-6 ? UP : ld.normalize();
            // At full burst, each leaf is 0.55·sc out from the pod.
            Vec3 center2 = pod.add(ld.scale(0.55 * sc * burst));
            center2 = center2.add(0, -0.25 * p * p, 0); // seeds fall as they fly
            Vec3 side = ld.cross(UP);
            side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
            double turn = spin + time * 0.5; // leaves turn over in flight
            Vec3 axis = side.scale(Math.cos(turn)).add(UP.scale(Math.sin(turn)));
            // Fades in over p = 0.10 to 0.15, the same window in which the pod's flash fades out.
            float lp = Math.min(1f, (p - 0.10f) / 0.05f) * g; // born at detonation
            float half = 0.13f * sc;
            Vec3 tip = center2.subtract(ld.scale(half)); // blade centre sits one radius behind the leaf
            // Translucent body + bright needle sliver: reads as a leaf, not a sheet.
            FxGeometry.crescentBlade(vc, cam, tip, axis, ld, half, 0.12f * sc, 120f, s.glow(), 0.5f * lp);
            FxGeometry.crescentBlade(vc, cam, tip, axis, ld, half, 0.06f * sc, 110f, s.core(), 0.95f * lp);
        }

        if (player == null) {
            return;
        }
        // The vine: grows from the pod toward the player's chest, easing in, and sways.
        Vec3 to = pChest.add(horizontal(center.subtract(pChest), dir.scale(-1)).scale(0.4));
        Vec3 chord = to.subtract(pod);
        double len = chord.length();
        // Drops the vine and everything hung on it when the endpoints nearly coincide.
        if (len < 0.3) {
            return;
        }
        // horizontal() returns either a flat unit vector or the flat dir, so crossing it with UP
        // is never zero and normalizing is defined.
        Vec3 side = horizontal(chord, dir).cross(UP).normalize();
        // Midpoint rides above the chord line: the vine arcs over and across (like a cast), not a chord.
        Vec3 mid = pod.add(to).scale(0.5).add(UP.scale(0.18 * len + 0.25)).add(side.scale(0.10 * len));
        // The vine is fully grown at p = 0.5.
        float reach = ease(Math.min(1f, p / 0.5f));
        Vec3[] cord = new Vec3[VINE_NODES + 1];
        for (int i = 0; i <= VINE_NODES; i++) {
            // Nodes are spread over only the grown part [0, reach], so the vine extends while
            // staying evenly subdivided.
            double t2 = reach * i / (double) VINE_NODES;
            cord[i] = vinePoint(pod, mid, to, side, t2, time);
        }
        // Outer glow ribbon under a brighter core ribbon, both tapering.
        FxGeometry.ribbon(vc, cam, right, up, cord, 0.15f * t, 0.08f * t, s.glow(), s.glow(), 0.45f * g, 0.35f * g);
        FxGeometry.ribbon(vc, cam, right, up, cord, 0.06f * t, 0.035f * t, s.core(), s.accent(), 0.95f * g, 0.85f * g);
        // Side runners: small tendrils sprout at fixed points along the vine once it has grown
        // past them, their length easing in with the growth.
        double[] sproutT = {0.28, 0.52, 0.76};
        for (int k = 0; k < sproutT.length; k++) {
            // Each runner grows over the next 0.2 of reach past its point. Example: reach 0.38 at
            // point 0.28 gives a runner at half length.
            float sprout = (float) Math.max(0.0, Math.min(1.0, (reach - sproutT[k]) * 5.0));
            if (sprout <= 0f) {
                continue;
            }
            Vec3 base = vinePoint(pod, mid, to, side, sproutT[k], time);
            // Runners alternate sides: the first and third lean one way, the second the other.
            Vec3 dd = UP.scale(0.8).add(side.scale(k % 2 == 0 ? 0.6 : -0.6));
            FxGeometry.tendrilDir(vc, cam, right, up, base.x, base.y, base.z, dd,
                    0.16f * sc * sprout, 0.035f, time * 0.3f + k * 2.1f, 0.035f * t,
                    s.core(), s.accent(), 0.85f * g, 6);
        }
        // Life-steal motes: glowing beads travel along the vine on staggered timers.
        for (int k = 0; k < LIFE_MOTES; k++) {
            // Motes start at p = 0.32, 0.42 and 0.52. Capping by reach keeps a bead from ever
            // running ahead of the vine's tip.
            float lt = Math.min(reach, ease(Math.max(0f, Math.min(1f, (p - 0.32f - 0.10f * k) / 0.45f))));
            // Near 0 the trail is still degenerate, and at 1 the bead has arrived and the bloom
            // takes over.
            if (lt <= 0.02f || lt >= 1f) {
                continue;
            }
            Vec3[] near = new Vec3[6];
            for (int i = 0; i < near.length; i++) {
                // The trail spans 0.14 of the curve behind the head, clamped at the pod. The last
                // entry is the head itself.
                double t2 = Math.max(0.0, lt - 0.14 * (1.0 - i / (double) (near.length - 1)));
                near[i] = vinePoint(pod, mid, to, side, t2, time);
            }
            Vec3 head = near[near.length - 1];
            FxGeometry.ribbon(vc, cam, right, up, near, 0.01f * t, 0.100f * t, s.glow(), s.accent(), 0.2f * g, 0.95f * g);
            FxGeometry.puff(vc, cam, right, up, head.x, head.y, head.z,
                    0.075f * t, s.accent(), s.core(), 0.9f * g, 12);
        }
        // Bloom at the vine's end near the player's chest.
        float bloom = Math.max(0f, Math.min(1f, (p - 0.62f) / 0.38f));
        if (bloom > 0f) {
            float bp = ease(bloom);
            FxGeometry.sphereBand(vc, cam, to, UP, 0.08f + 0.06f * bp,
                    (float) -(Math.PI / 2), (float) (Math.PI / 2), 4, 12,
                    s.glow(), s.accent(), 0.4f * (1f - 0.6f * bloom), 0.45f * (1f - 0.6f * bloom));
            FxGeometry.puff(vc, cam, right, up, to.x, to.y, to.z, 0.10f,
                    s.accent(), s.core(), 0.8f * (1f - 0.5f * bloom), 12);
        }
    }

    /** A node on the vine: quadratic Bézier pod→mid→to plus a small sway. */
    private static Vec3 vinePoint(Vec3 pod, Vec3 mid, Vec3 to, Vec3 side, double t, float time) {
        double u = 1 - t;
        // t = 0 gives the pod and t = 1 gives to; mid pulls the curve toward it but the curve
        // never reaches it.
        Vec3 pathPos = pod.scale(u * u).add(mid.scale(2 * u * t)).add(to.scale(t * t));
        // Sway dies out at the ends (sin keeps the anchored tips pinned) and tumbles laterally.
        double bite = Math.sin(Math.PI * t);
        // The sway peaks mid-vine, at 0.045 sideways and 0.030 upward.
        return pathPos
                .add(side.scale(0.045 * Math.sin(t * 14.0 - time * 0.9) * bite))
                .add(UP.scale(0.030 * Math.cos(t * 11.0 - time * 0.7) * bite));
    }

    // ---- shared ---------------------------------------------------------------

    /** `v` flattened to the horizontal plane and normalized, or {@code fallback} if it's (near) vertical. */
    private static Vec3 horizontal(Vec3 v, Vec3 fallback) {
        // The fallback is returned as given, without normalizing, so callers pass a unit vector.
        Vec3 h = new Vec3(v.x, 0, v.z);
        return h.lengthSqr() < 1.0e-6 ? fallback : h.normalize();
    }

    private static float ease(float t) {
        // A cubic ease-out with fast start and soft stop. Example: ease(0.5) = 0.875. It expects t
        // in [0, 1], and every caller clamps to that range.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }
}
