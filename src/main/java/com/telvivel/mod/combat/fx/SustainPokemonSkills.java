package com.telvivel.mod.combat.fx;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Held looks of the anomalous, phantom and volcanic mon skills. Each anomalous look is drawn in
 * its type's colours threaded with the anomaly's violet; phantom looks use the phantom style and
 * volcanic looks the magma palette.
 */
final class SustainPokemonSkills {
    private SustainPokemonSkills() {}

    private static final int ANOM = 0xFFB24BF3;
    private static final int ANOM_GLOW = 0xFFE0A1FF;
    private static final int MAGMA = 0xFFFF6A18;
    private static final int EMBER = 0xFFFFB447;
    private static final int SULFUR = 0xFFFFD84A;
    private static final int OBSIDIAN = 0xFF1A1016;
    private static final int ASH = 0xFF6E6A66;
    private static final FxStyle PHANTOM = FxStyle.PHANTOM;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // ---- anomalous ----

    /** Coronal mass ejection: a blazing corona loops off the body and flings arcs of plasma outward. */
    static void coronalMassEjection(SustainFrame f) {
        // The style is looked up on every call, before the strength check.
        FxStyle s = FxStyle.of("fire");
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 mid = mid(f);
        for (int i = 0; i < 5; i++) {
            double ang = Math.PI * 2 * i / 5 + f.clock() * 0.05;
            // There are five loops at 72 degrees apart. Their ends bob up to 0.6 above and below
            // the middle while the ring slowly turns.
            Vec3 out = mid.add(Math.cos(ang) * girth(f) * 2.0, Math.sin(f.clock() * 0.1 + i) * 0.6, Math.sin(ang) * girth(f) * 2.0);
            // The midpoint is lifted 0.9, so each loop arcs over.
            FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), new Vec3[] {mid, mid.lerp(out, 0.5).add(0, 0.9, 0), out}, 0.25f, 0.08f,
                    s.core(), ANOM_GLOW, 0.8f * a, 0.3f * a);
        }
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), mid.x, mid.y, mid.z, girth(f) * 0.8f, s.accent(), s.glow(), 0.5f * a, 14);
        pulseRing(f, s.glow(), 3.0f, a);
    }

    /** Photosphere mantle: a glowing mantle of light wraps the body, granules rolling over its surface. */
    static void photosphereMantle(SustainFrame f) {
        FxStyle s = FxStyle.of("fire");
        float a = life(f);
        if (a < 0.01f) return;
        shell(f, s.core(), ANOM, 0.3f * a);
        orbit(f, 10, 1.05f, 0.05f, s.accent(), s.glow(), a);
    }

    /** Deepcurrent renewal: water spirals up the body in a slow healing current. */
    static void deepcurrentRenewal(SustainFrame f) {
        FxStyle s = FxStyle.of("water");
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        FxGeometry.spiral(f.b(), f.cam(), at.x, at.y, at.z, girth(f) * 1.1f, tall(f) * 1.3f, 2.0f, f.clock() * 0.1f, 0.15f, s.core(), 0.6f * a, 32, 1.0f);
        FxGeometry.spiral(f.b(), f.cam(), at.x, at.y, at.z, girth(f) * 1.2f, tall(f) * 1.3f, 2.0f, f.clock() * 0.1f + 3.1f, 0.08f, ANOM_GLOW, 0.5f * a, 32, 1.0f);
        motes(f, s.accent(), 1.3f, a);
    }

    /** Ion storm cell: a small thundercloud hangs overhead, crackling bolts down to the ground around the mon. */
    static void ionStormCell(SustainFrame f) {
        FxStyle s = FxStyle.of("electric");
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 cloud = f.at().add(0, tall(f) + 1.5, 0);
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), cloud.x, cloud.y, cloud.z, girth(f) * 1.6f, 0xFF3A3E5A, ANOM, 0.6f * a, 14);
        for (int i = 0; i < 3; i++) {
            // The salt comes from clock/4, so the three landing points jump to new places every 4
            // units and hold still between.
            double ang = Math.PI * 2 * hash(f, i, (int) (f.clock() / 4));
            Vec3 ground = f.at().add(Math.cos(ang) * girth(f) * 2.2, 0.05, Math.sin(ang) * girth(f) * 2.2);
            // The seed changes every 2 units, giving each landing two bolt shapes in turn. Adding
            // i keeps the three bolts apart.
            FxGeometry.bolt(f.b(), f.cam(), f.L(), f.U(), cloud, ground, (long) (f.clock() / 2) * 7 + i, 0.06f, s.core(), 0.8f * a, 6);
        }
    }

    /** Faraday shroud: a cage of crossing wires of light surrounds the mon, sparks running along them. */
    static void faradayShroud(SustainFrame f) {
        FxStyle s = FxStyle.of("electric");
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 mid = mid(f);
        float r = radius(f);
        for (int i = 0; i < 4; i++) {
            // The angles step by 45 degrees over only half a turn, because a ring about the
            // opposite axis is the same ring.
            double ang = Math.PI * i / 4;
            FxGeometry.ringDir(f.b(), f.cam(), mid.x, mid.y, mid.z, new Vec3(Math.cos(ang), 0, Math.sin(ang)), r, 0.03f, s.core(), 0.6f * a, 24);
        }
        FxGeometry.ringDir(f.b(), f.cam(), mid.x, mid.y, mid.z, UP, r, 0.03f, ANOM_GLOW, 0.6f * a, 24);
        orbit(f, 6, 1.0f, 0.06f, s.accent(), s.glow(), a);
    }

    /** Verdant detonation: seed pods swell around the mon and burst in green flashes on each pulse. */
    static void verdantDetonation(SustainFrame f) {
        FxStyle s = FxStyle.of("grass");
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        // At a pulse each pod shrinks to 0.2 and bursts at full brightness. As the flare fades, it
        // swells back toward 0.35 and the burst dims.
        float pop = flare(f);
        for (int i = 0; i < 6; i++) {
            double ang = Math.PI * 2 * i / 6;
            Vec3 pod = at.add(Math.cos(ang) * girth(f) * 1.8, 0.3, Math.sin(ang) * girth(f) * 1.8);
            FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), pod.x, pod.y, pod.z, 0.2f + 0.15f * (1 - pop), s.glow(), s.core(), 0.8f * a, 10);
            FxGeometry.starBurst(f.b(), f.cam(), f.L(), f.U(), pod.x, pod.y, pod.z, 0.8f, 0.2f, 5, s.core(), ANOM_GLOW, pop * a, i);
        }
    }

    /** Bramblewall aegis: a ring of thorned stakes stands about the mon, tipped with violet. */
    static void bramblewallAegis(SustainFrame f) {
        FxStyle s = FxStyle.of("grass");
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        for (int i = 0; i < 10; i++) {
            double ang = Math.PI * 2 * i / 10;
            Vec3 base = at.add(Math.cos(ang) * girth(f) * 1.5, 0, Math.sin(ang) * girth(f) * 1.5);
            // Each stake leans 0.2 outward at its tip.
            FxGeometry.spike(f.b(), f.cam(), f.L(), f.U(), base, base.add(Math.cos(ang) * 0.2, tall(f) * 0.7, Math.sin(ang) * 0.2), 0.08f,
                    s.glow(), ANOM_GLOW, 0.85f * a);
        }
        FxGeometry.ring(f.b(), f.cam(), at.x, at.y + 0.04, at.z, girth(f) * 1.5f, 0.12f, s.core(), 0.5f * a, 24);
    }

    /** Permafrost carapace: ice plates lock over the body and cold breath curls off them. */
    static void permafrostCarapace(SustainFrame f) {
        FxStyle s = FxStyle.of("ice");
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 mid = mid(f);
        float r = radius(f) * 0.8f;
        for (int i = 0; i < 8; i++) {
            double ang = Math.PI * 2 * i / 8;
            // Shards alternate tilting 0.3 up and 0.3 down. Normalizing keeps every shard at the
            // same reach.
            Vec3 out = new Vec3(Math.cos(ang), (i % 2 == 0 ? 0.3 : -0.3), Math.sin(ang)).normalize();
            // Each shard runs from 0.7 to 1.2 of r, standing out through the shell.
            FxGeometry.shard(f.b(), f.cam(), mid.add(out.scale(r * 0.7)), mid.add(out.scale(r * 1.2)), 0.14f, s.glow(), s.accent(), 0.8f * a);
        }
        shell(f, s.core(), ANOM, 0.2f * a);
    }

    /** Ironwill stance: the mon plants itself; a square of will burns at its feet and rings it at the waist. */
    static void ironwillStance(SustainFrame f) {
        FxStyle s = FxStyle.of("fighting");
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        FxGeometry.glyph(f.b(), f.cam(), at.x, at.y + 0.04, at.z, girth(f) * 1.6f, 4, 0.12f, Math.PI / 4, s.core(), 0.7f * a, true);
        FxGeometry.ring(f.b(), f.cam(), at.x, at.y + tall(f) * 0.5, at.z, girth(f) * 0.9f, 0.08f, ANOM_GLOW, 0.6f * a, 20);
        pulseRing(f, s.glow(), 2.0f, a);
    }

    /** Second breath: a cycle of inhaled motes flows in, then a soft exhale ring spreads on each pulse. */
    static void secondBreath(SustainFrame f) {
        FxStyle s = FxStyle.of("fighting");
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 mid = mid(f);
        for (int i = 0; i < 10; i++) {
            float q = frac(f.clock() / 20.0f + hash(f, i, 1));
            double ang = hash(f, i, 2) * Math.PI * 2;
            // The motes close in from twice the radius to the middle while growing brighter, since
            // alpha rises with q.
            double r = (1 - q) * radius(f) * 2.0;
            FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), mid.x + Math.cos(ang) * r, mid.y, mid.z + Math.sin(ang) * r, 0.06f, s.accent(), ANOM, 0.7f * a * q);
        }
        pulseRing(f, s.core(), 2.5f, a);
    }

    /** Venomspit: the mon's jaw drips, a gland glow pulsing before its face. */
    static void venomspit(SustainFrame f) {
        FxStyle s = FxStyle.of("poison");
        float a = life(f);
        if (a < 0.01f) return;
        float yaw = (float) Math.toRadians(f.body().getYRot());
        // The jaw sits 0.6 girth ahead along the facing, at 0.75 of the height.
        Vec3 jaw = f.at().add(-Math.sin(yaw) * girth(f) * 0.6, tall(f) * 0.75, Math.cos(yaw) * girth(f) * 0.6);
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), jaw.x, jaw.y, jaw.z, 0.2f + 0.1f * flare(f), s.core(), ANOM, 0.8f * a, 10);
        for (int i = 0; i < 4; i++) {
            // Four drips fall a quarter cycle apart, each dropping 0.7 of the height every 12
            // units.
            float q = frac(f.clock() / 12.0f + i * 0.25f);
            FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), jaw.x, jaw.y - q * tall(f) * 0.7, jaw.z, 0.05f, 0xFF9BE64A, s.glow(), 0.8f * a * (1 - q));
        }
    }

    /** Contagion burst: spore clouds orbit the mon and reach a thread to each foe nearby. */
    static void contagionBurst(SustainFrame f) {
        FxStyle s = FxStyle.of("poison");
        float a = life(f);
        if (a < 0.01f) return;
        // orbit scales alpha by 0.8 again, so these motes peak at 0.48 a.
        orbit(f, 6, 1.4f, 0.3f, s.glow(), ANOM, 0.6f * a);
        Vec3 mid = mid(f);
        // At most 4 foes within 8 blocks are used. With none, only the orbit shows.
        for (LivingEntity foe : SustainKit.foesNear(f.level(), f.body(), f.at(), 8.0, 4)) {
            Vec3 p = foe.getPosition(f.partialTick()).add(0, foe.getBbHeight() * 0.5, 0);
            FxGeometry.segment(f.b(), f.cam(), f.L(), f.U(), mid, p, 0.05f, s.core(), 0.5f * a);
            FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), p.x, p.y, p.z, 0.4f, s.core(), ANOM, 0.4f * a, 8);
        }
    }

    /** Bedrock bastion: stone slabs stand in a ring about the mon, a violet seam glowing in each. */
    static void bedrockBastion(SustainFrame f) {
        FxStyle s = FxStyle.of("ground");
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        for (int i = 0; i < 6; i++) {
            // Each slab spans 0.7 radians of its 60-degree (about 1.05 radian) slot, leaving gaps
            // between slabs.
            double a0 = Math.PI * 2 * i / 6, a1 = a0 + 0.7;
            double r = girth(f) * 1.6;
            Vec3 p0 = at.add(Math.cos(a0) * r, 0, Math.sin(a0) * r), p1 = at.add(Math.cos(a1) * r, 0, Math.sin(a1) * r);
            FxGeometry.wall(f.b(), f.cam(), p0, p1, tall(f) * 0.8f, s.glow(), s.core(), 0.8f * a, 0.6f * a);
            FxGeometry.segment(f.b(), f.cam(), f.L(), f.U(), p0.lerp(p1, 0.5), p0.lerp(p1, 0.5).add(0, tall(f) * 0.7, 0), 0.04f, ANOM_GLOW, 0.7f * a);
        }
    }

    /** Geothermal mend: warm vents steam at the mon's feet, heat rising through it in bands. */
    static void geothermalMend(SustainFrame f) {
        FxStyle s = FxStyle.of("ground");
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        for (int i = 0; i < 4; i++) {
            // The vents are turned 0.5 radians off the axes.
            double ang = Math.PI * 2 * i / 4 + 0.5;
            double x = at.x + Math.cos(ang) * girth(f), z = at.z + Math.sin(ang) * girth(f);
            float q = frac(f.clock() / 16.0f + i * 0.25f);
            // The steam rises through the body every 16 units, swelling from 0.3 to 0.7 as it
            // fades.
            FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), x, at.y + q * tall(f), z, 0.3f + 0.4f * q, s.accent(), ASH, 0.4f * a * (1 - q), 10);
        }
        rising(f, s.core(), a);
    }

    /** Windshear veil: blades of wind slice around the mon in tilted arcs. */
    static void windshearVeil(SustainFrame f) {
        FxStyle s = FxStyle.of("flying");
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 mid = mid(f);
        for (int k = 0; k < 3; k++) {
            double spin = f.clock() * (0.35 + 0.1 * k);
            // The axis (sin k, 2, cos k) leans each ring about 26.6 degrees (atan of 1/2) from
            // upright, toward a different side for each k.
            FxGeometry.ringArcDir(f.b(), f.cam(), mid.x, mid.y, mid.z, new Vec3(Math.sin(k), 2.0, Math.cos(k)).normalize(), radius(f) * (1.0f + 0.1f * k),
                    0.1f, spin, spin + 2.4, k == 1 ? ANOM_GLOW : s.core(), 0.7f * a, 14);
        }
    }

    /** Gravity well: space sinks under the mon; rings fall inward and debris spirals down. */
    static void gravityWell(SustainFrame f) {
        FxStyle s = FxStyle.of("psychic");
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        for (int k = 0; k < 3; k++) {
            float q = frac(f.clock() / 18.0f + k / 3.0f);
            // The rings start at 3.5 girth plus 0.2 and close in to 0.2 while sinking 0.2. They
            // fade in as they fall, since alpha grows with q.
            FxGeometry.ring(f.b(), f.cam(), at.x, at.y + 0.05 - q * 0.2, at.z, girth(f) * 3.5f * (1 - q) + 0.2f, 0.08f, ANOM_GLOW, q * 0.7f * a, 28);
        }
        FxGeometry.disc(f.b(), f.cam(), at.add(0, 0.02, 0), UP, girth(f) * 3.0f, 24, 0xFF14081E, s.glow(), 0.5f * a, 0.1f * a);
        // The negative phase runs this spiral the opposite way to the others.
        FxGeometry.spiral(f.b(), f.cam(), at.x, at.y, at.z, girth(f) * 2.5f, tall(f), 1.5f, -f.clock() * 0.2f, 0.06f, s.core(), 0.5f * a, 24, 1.0f);
    }

    /** Telekinetic suspension: foes nearby hang in pink glows, rings turning under each; the mon's brow shines. */
    static void telekineticSuspension(SustainFrame f) {
        FxStyle s = FxStyle.of("psychic");
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 brow = f.at().add(0, tall(f) * 0.85, 0);
        FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), brow.x, brow.y, brow.z, 0.15f, s.accent(), ANOM, 0.8f * a);
        // At most 4 foes within 10 blocks are used. With none, only the brow and the glyph show.
        for (LivingEntity foe : SustainKit.foesNear(f.level(), f.body(), f.at(), 10.0, 4)) {
            Vec3 p = foe.getPosition(f.partialTick());
            // This ring sits 0.1 under the foe's feet and is 0.3 wider than the foe.
            FxGeometry.ring(f.b(), f.cam(), p.x, p.y - 0.1, p.z, foe.getBbWidth() + 0.3f, 0.06f, s.core(), 0.7f * a, 20);
            FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), p.x, p.y + foe.getBbHeight() * 0.5, p.z, foe.getBbWidth(), s.glow(), ANOM, 0.25f * a, 10);
        }
        FxGeometry.glyph(f.b(), f.cam(), f.at().x, f.at().y + 0.04, f.at().z, girth(f) * 1.6f, 6, 0.06f, f.clock() * 0.03, s.core(), 0.5f * a, false);
    }

    /** Devouring swarm: a whirl of biting motes circles the mon and lashes out at the nearest foe. */
    static void devouringSwarm(SustainFrame f) {
        FxStyle s = FxStyle.of("bug");
        float a = life(f);
        if (a < 0.01f) return;
        orbit(f, 18, 1.5f, 0.05f, s.core(), s.glow(), a);
        // At most one foe within 6 blocks gets a lash.
        for (LivingEntity foe : SustainKit.foesNear(f.level(), f.body(), f.at(), 6.0, 1)) {
            Vec3 p = foe.getPosition(f.partialTick()).add(0, foe.getBbHeight() * 0.5, 0);
            FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), new Vec3[] {mid(f), mid(f).lerp(p, 0.5).add(0, 0.5, 0), p}, 0.3f, 0.1f, s.glow(), ANOM, 0.3f * a, 0.6f * a);
        }
    }

    /** Hive reflex: a honeycomb ring turns at the mon's waist and hexes flash on each pulse. */
    static void hiveReflex(SustainFrame f) {
        FxStyle s = FxStyle.of("bug");
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 mid = mid(f);
        float hit = flare(f);
        for (int i = 0; i < 8; i++) {
            double ang = Math.PI * 2 * i / 8 + f.clock() * 0.04;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            // At a pulse the plates' second colour turns from the core to violet, then fades back
            // as the flare decays.
            FxGeometry.plate(f.b(), f.cam(), mid.add(out.scale(radius(f))), out, UP, 0.22f, 0.04f, 0.02f, 6, s.glow(),
                    FxGeometry.lerpColor(s.core(), ANOM_GLOW, hit), 0.7f * a);
        }
    }

    /** Royal jelly font: a golden font wells up at the feet and droplets arc into the body. */
    static void royalJellyFont(SustainFrame f) {
        FxStyle s = FxStyle.of("bug");
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        FxGeometry.disc(f.b(), f.cam(), at.add(0, 0.03, 0), UP, girth(f) * 1.5f, 18, 0xFFFFD45A, s.core(), 0.6f * a, 0.2f * a);
        for (int i = 0; i < 6; i++) {
            float q = frac(f.clock() / 14.0f + i / 6.0f);
            double ang = Math.PI * 2 * i / 6;
            // 4q(1-q) peaks at 1 halfway. Each droplet arcs up to 0.6 of the height plus 0.1 while
            // closing in from 1.4 girth to the centre.
            Vec3 d = at.add(Math.cos(ang) * girth(f) * 1.4 * (1 - q), tall(f) * 0.6 * 4 * q * (1 - q) + 0.1, Math.sin(ang) * girth(f) * 1.4 * (1 - q));
            FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), d.x, d.y, d.z, 0.07f, 0xFFFFE08A, ANOM, 0.8f * a);
        }
    }

    /** Aftershock guard: shock rings ripple out from the mon's feet, stones hopping on each. */
    static void aftershockGuard(SustainFrame f) {
        FxStyle s = FxStyle.of("rock");
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        for (int k = 0; k < 2; k++) {
            // There are two waves half a cycle apart. Each spreads from 0.8 to 3.3 girth every 14
            // units.
            float q = frac(f.clock() / 14.0f + k * 0.5f);
            double r = girth(f) * (0.8 + 2.5 * q);
            FxGeometry.ring(f.b(), f.cam(), at.x, at.y + 0.05, at.z, (float) r, 0.12f, s.core(), (1 - q) * 0.7f * a, 28);
            for (int i = 0; i < 5; i++) {
                // The second wave's stones sit half a slot, 36 degrees, round from the first
                // wave's.
                double ang = Math.PI * 2 * (i + k * 0.5) / 5;
                // The stones hop up to 0.3 at mid-wave. The seed i*13+k fixes each stone's shape
                // from frame to frame.
                FxGeometry.boulder(f.b(), f.cam(), at.add(Math.cos(ang) * r, 0.12 + 0.3 * Math.sin(q * Math.PI), Math.sin(ang) * r), 0.1f, 0.08f, 0.1f,
                        0.3f, i * 13L + k, ang, s.core(), s.glow(), (1 - q) * a);
            }
        }
        shell(f, s.glow(), ANOM, 0.15f * a);
    }

    /** Phase shroud: the mon's outline doubles and drifts, a violet haze clinging to it. */
    static void phaseShroud(SustainFrame f) {
        FxStyle s = FxStyle.of("ghost");
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        for (int k = -1; k <= 1; k += 2) {
            // k of -1 and 1 put the two doubles on opposite sides, 0.25 from the centre, circling
            // together.
            Vec3 ghost = at.add(Math.sin(f.clock() * 0.1) * 0.25 * k, 0, Math.cos(f.clock() * 0.1) * 0.25 * k);
            FxGeometry.cylinder(f.b(), f.cam(), ghost, ghost.add(0, tall(f), 0), girth(f) * 0.5f, girth(f) * 0.4f, 10, s.glow(), ANOM_GLOW, 0.2f * a, 0.1f * a);
        }
        shell(f, s.core(), s.glow(), 0.15f * a);
    }

    /** Ephemeral mend: pale wisps float up through the mon, flickering out at its crown. */
    static void ephemeralMend(SustainFrame f) {
        FxStyle s = FxStyle.of("ghost");
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        for (int i = 0; i < 6; i++) {
            float q = frac(f.clock() / 22.0f + hash(f, i, 3));
            double ang = hash(f, i, 4) * Math.PI * 2;
            FxGeometry.flameTongue(f.b(), f.cam(), f.L(), f.U(), at.x + Math.cos(ang) * girth(f) * 0.5, at.y + q * tall(f), at.z + Math.sin(ang) * girth(f) * 0.5,
                    0.3f, 0.12f, s.accent(), ANOM_GLOW, 0.7f * a * (1 - q), f.clock() * 0.2f + i);
        }
        pulseRing(f, s.glow(), 1.6f, a);
    }

    /** Drakefang: two great draconic fangs hang beside the mon's jaw, dripping violet light. */
    static void drakefang(SustainFrame f) {
        FxStyle s = FxStyle.of("dragon");
        float a = life(f);
        if (a < 0.01f) return;
        float yaw = (float) Math.toRadians(f.body().getYRot());
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw)), side = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        Vec3 jaw = f.at().add(fwd.scale(girth(f) * 0.7)).add(0, tall(f) * 0.7, 0);
        for (int k = -1; k <= 1; k += 2) {
            Vec3 base = jaw.add(side.scale(k * 0.25));
            FxGeometry.fang(f.b(), f.cam(), base, base.add(fwd.scale(0.3)).add(0, -0.7, 0), fwd.scale(0.2), 0.16f, s.accent(), 0.9f * a);
        }
        // The brightness is 0.8 a at a pulse and rests at 0.2 a.
        FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), jaw.x, jaw.y - 0.5, jaw.z, 0.1f, ANOM_GLOW, s.glow(), 0.6f * flare(f) * a + 0.2f * a);
    }

    /** Wyrmfear roar: fear rings roll out from the mon's head in a forward cone. */
    static void wyrmfearRoar(SustainFrame f) {
        FxStyle s = FxStyle.of("dragon");
        float a = life(f);
        if (a < 0.01f) return;
        float yaw = (float) Math.toRadians(f.body().getYRot());
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 head = f.at().add(fwd.scale(girth(f) * 0.6)).add(0, tall(f) * 0.8, 0);
        for (int k = 0; k < 3; k++) {
            float q = frac(f.clock() / 12.0f + k / 3.0f);
            // The rings travel 4 blocks forward from the head, widening from 0.3 to 1.8.
            Vec3 c = head.add(fwd.scale(q * 4.0));
            FxGeometry.ringDir(f.b(), f.cam(), c.x, c.y, c.z, fwd, 0.3f + 1.5f * q, 0.1f, k == 1 ? ANOM_GLOW : s.core(), (1 - q) * 0.7f * a, 20);
        }
    }

    /** Shadowmeld: the mon sinks into a pool of shadow, dark tendrils lapping up its sides. */
    static void shadowmeld(SustainFrame f) {
        FxStyle s = FxStyle.of("dark");
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        FxGeometry.disc(f.b(), f.cam(), at.add(0, 0.03, 0), UP, girth(f) * 1.8f, 20, 0xFF0A0410, s.glow(), 0.7f * a, 0.1f * a);
        for (int i = 0; i < 6; i++) {
            double ang = Math.PI * 2 * i / 6;
            FxGeometry.tendril(f.b(), f.cam(), f.L(), f.U(), at.x + Math.cos(ang) * girth(f) * 0.7, at.y, at.z + Math.sin(ang) * girth(f) * 0.7,
                    tall(f) * 0.6f, 0.15f, f.clock() * 0.15f + i, 0.1f, 0xFF0A0410, ANOM, 0.7f * a, 6);
        }
    }

    /** Bastion protocol: steel panels deploy around the mon in a hexagon, scan lines sweeping up them. */
    static void bastionProtocol(SustainFrame f) {
        FxStyle s = FxStyle.of("steel");
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float scan = frac(f.clock() / 20.0f);
        double r = girth(f) * 1.5;
        for (int i = 0; i < 6; i++) {
            // a1 is the next panel's a0, so the six panels meet edge to edge in a closed hexagon.
            double a0 = Math.PI * 2 * i / 6, a1 = Math.PI * 2 * (i + 1) / 6;
            Vec3 p0 = at.add(Math.cos(a0) * r, 0, Math.sin(a0) * r), p1 = at.add(Math.cos(a1) * r, 0, Math.sin(a1) * r);
            FxGeometry.wall(f.b(), f.cam(), p0, p1, tall(f), s.glow(), s.core(), 0.3f * a, 0.1f * a);
            // All panels share one scan height, which sweeps from the feet to the top every 20
            // units.
            FxGeometry.segment(f.b(), f.cam(), f.L(), f.U(), p0.add(0, scan * tall(f), 0), p1.add(0, scan * tall(f), 0), 0.03f, ANOM_GLOW, 0.8f * a);
        }
    }

    /** Nanite repair: silver motes crawl over the mon in a grid, knitting at a bright seam. */
    static void naniteRepair(SustainFrame f) {
        FxStyle s = FxStyle.of("steel");
        float a = life(f);
        if (a < 0.01f) return;
        orbit(f, 14, 0.9f, 0.04f, s.core(), ANOM, a);
        float seam = frac(f.clock() / 30.0f);
        Vec3 at = f.at();
        FxGeometry.ring(f.b(), f.cam(), at.x, at.y + seam * tall(f), at.z, girth(f) * 0.7f, 0.04f, s.accent(), 0.8f * a, 20);
    }

    /** Starwish reprise: a wishing star circles high over the mon, dropping a trail of sparkles. */
    static void starwishReprise(SustainFrame f) {
        FxStyle s = FxStyle.of("fairy");
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        double ang = f.clock() * 0.08;
        Vec3 star = at.add(Math.cos(ang) * girth(f) * 1.5, tall(f) + 1.0, Math.sin(ang) * girth(f) * 1.5);
        FxGeometry.starBurst(f.b(), f.cam(), f.L(), f.U(), star.x, star.y, star.z, 0.35f, 0.12f, 5, s.accent(), ANOM_GLOW, 0.9f * a, f.clock() * 0.1f);
        for (int i = 1; i <= 6; i++) {
            // Each trail spark lags 0.2 radians further behind and sits 0.08 lower. Its brightness
            // falls off as 1/i.
            double b = ang - i * 0.2;
            FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), at.x + Math.cos(b) * girth(f) * 1.5, at.y + tall(f) + 1.0 - i * 0.08, at.z + Math.sin(b) * girth(f) * 1.5,
                    0.06f, s.core(), s.glow(), 0.7f * a / i);
        }
    }

    /** Bulwark instinct: a broad barrier arc stands before the mon and flashes as it takes each blow. */
    static void bulwarkInstinct(SustainFrame f) {
        FxStyle s = FxStyle.of("normal");
        float a = life(f);
        if (a < 0.01f) return;
        float yaw = (float) Math.toRadians(f.body().getYRot());
        Vec3 mid = mid(f);
        float hit = flare(f);
        // The barrier stands from 0.4 of the height under the middle. It spans 2 radians centred
        // on the facing.
        FxGeometry.arc(f.b(), f.cam(), mid.x, mid.y - tall(f) * 0.4, mid.z, yaw, -1.0f, 1.0f, radius(f) * 1.2f, tall(f),
                FxGeometry.lerpColor(s.core(), ANOM_GLOW, hit), (0.3f + 0.5f * hit) * a, 16);
    }

    // ---- phantom ----

    /** Possession: a phantom double hovers inside the mon, cyan threads tying it to the body. */
    static void possession(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        shell(f, PHANTOM.core(), PHANTOM.glow(), 0.25f * a);
        for (int i = 0; i < 5; i++) {
            double ang = Math.PI * 2 * i / 5 + f.clock() * 0.05;
            // The anchors climb in steps of 0.15 height, from 0.2 to 0.8.
            Vec3 anchor = at.add(Math.cos(ang) * girth(f) * 0.5, tall(f) * (0.2 + 0.15 * i), Math.sin(ang) * girth(f) * 0.5);
            FxGeometry.segment(f.b(), f.cam(), f.L(), f.U(), anchor, mid(f).add(0, tall(f) * 0.3, 0), 0.03f, PHANTOM.core(), 0.6f * a);
        }
    }

    /** Unfinished business: a ghostly ring of unanswered marks circles the mon, one dimming each pulse. */
    static void unfinishedBusiness(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        for (int i = 0; i < 6; i++) {
            // The minus sign turns these marks the opposite way to most rings here.
            double ang = Math.PI * 2 * i / 6 - f.clock() * 0.03;
            double x = at.x + Math.cos(ang) * girth(f) * 1.6, z = at.z + Math.sin(ang) * girth(f) * 1.6;
            FxGeometry.glyph(f.b(), f.cam(), x, at.y + tall(f) * 0.6, z, 0.2f, 4, 0.04f, ang, PHANTOM.accent(), 0.7f * a, false);
        }
        FxGeometry.ring(f.b(), f.cam(), at.x, at.y + 0.04, at.z, girth(f) * 1.6f, 0.05f, PHANTOM.glow(), 0.5f * a, 24);
    }

    /** Danse macabre: phantom partners whirl about the mon in a ring dance. */
    static void danseMacabre(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        for (int i = 0; i < 4; i++) {
            double ang = Math.PI * 2 * i / 4 + f.clock() * 0.12;
            // abs(sin) is never negative, so the partners only hop upward, by up to 0.3.
            Vec3 p = at.add(Math.cos(ang) * girth(f) * 2.0, Math.abs(Math.sin(f.clock() * 0.2 + i)) * 0.3, Math.sin(ang) * girth(f) * 2.0);
            FxGeometry.cylinder(f.b(), f.cam(), p, p.add(0, tall(f) * 0.8, 0), 0.15f, 0.08f, 8, PHANTOM.glow(), PHANTOM.core(), 0.35f * a, 0.2f * a);
            FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), p.x, p.y + tall(f) * 0.85, p.z, 0.1f, PHANTOM.accent(), PHANTOM.core(), 0.7f * a);
        }
        FxGeometry.ring(f.b(), f.cam(), at.x, at.y + 0.04, at.z, girth(f) * 2.0f, 0.05f, PHANTOM.core(), 0.5f * a, 28);
    }

    // ---- volcanic ----

    /** Obsidian vitrification: glassy black plates close over the mon, magma glowing in the seams. */
    static void obsidianVitrification(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 mid = mid(f);
        float r = radius(f) * 0.8f;
        for (int i = 0; i < 10; i++) {
            double ang = Math.PI * 2 * i / 10;
            // The plates alternate tilting 0.4 up and 0.3 down. Normalizing keeps each at reach r.
            Vec3 out = new Vec3(Math.cos(ang), (i % 2 == 0 ? 0.4 : -0.3), Math.sin(ang)).normalize();
            FxGeometry.plate(f.b(), f.cam(), mid.add(out.scale(r)), out, UP, 0.28f, 0.05f, 0.03f, 5, MAGMA, OBSIDIAN, 0.9f * a);
        }
        FxGeometry.sphereBand(f.b(), f.cam(), mid, UP, r * 0.95f, -0.9f, 0.9f, 3, 14, MAGMA, EMBER, 0.25f * a, 0.15f * a);
    }

    /** Geothermal vent: a vent opens at the feet, spouting steam and embers in bursts on each pulse. */
    static void geothermalVent(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float burst = flare(f);
        FxGeometry.disc(f.b(), f.cam(), at.add(0, 0.03, 0), UP, girth(f) * 1.2f, 16, EMBER, OBSIDIAN, 0.7f * a, 0.3f * a);
        // The column stands one height tall at rest and two at a pulse, widening from 0.5 to 1.0
        // girth at the top.
        FxGeometry.cylinder(f.b(), f.cam(), at, at.add(0, tall(f) * (1.0 + burst), 0), girth(f) * 0.5f, girth(f) * 1.0f, 10, ASH, 0xFFEAEAEA,
                0.4f * a, 0.0f);
        for (int i = 0; i < 8; i++) {
            float q = frac(f.clock() / 9.0f + hash(f, i, 5));
            double ang = hash(f, i, 6) * Math.PI * 2;
            // Each spark drifts out to radius q as it climbs to twice the height.
            FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), at.x + Math.cos(ang) * q, at.y + q * tall(f) * 2.0, at.z + Math.sin(ang) * q,
                    0.06f, SULFUR, MAGMA, 0.8f * a * (1 - q));
        }
    }

    /** Caldera genesis: a ring of magma cracks open around the mon and flame tongues lick up from it. */
    static void calderaGenesis(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float R = girth(f) * 3.0f;
        FxGeometry.ring(f.b(), f.cam(), at.x, at.y + 0.04, at.z, R, 0.4f, MAGMA, 0.8f * a, 32);
        FxGeometry.disc(f.b(), f.cam(), at.add(0, 0.03, 0), UP, R * 0.9f, 28, OBSIDIAN, ASH, 0.5f * a, 0.2f * a);
        for (int i = 0; i < 8; i++) {
            double ang = Math.PI * 2 * i / 8 + f.clock() * 0.01;
            // The flame heights vary between 0.8 and 1.2, fixed for each body.
            FxGeometry.flameTongue(f.b(), f.cam(), f.L(), f.U(), at.x + Math.cos(ang) * R, at.y, at.z + Math.sin(ang) * R,
                    0.8f + 0.4f * hash(f, i, 7), 0.3f, MAGMA, SULFUR, 0.8f * a, f.clock() * 0.3f + i);
        }
    }

    // ---- shared shapes ----

    /** A translucent sphere about the body's middle. */
    private static void shell(SustainFrame f, int low, int high, float alpha) {
        // The top alpha is 0.7 of the bottom's.
        FxGeometry.sphereBand(f.b(), f.cam(), mid(f), UP, radius(f), -1.0f, 1.0f, 5, 18, low, high, alpha, alpha * 0.7f);
    }

    /** Motes circling the middle of the body at {@code scale} times its radius. */
    private static void orbit(SustainFrame f, int n, float scale, float size, int color, int halo, float a) {
        Vec3 mid = mid(f);
        for (int i = 0; i < n; i++) {
            // Each mote has its own start angle and a speed of 0.08 to 0.14 radians per unit. Its
            // height stays within half the body above or below the middle.
            double ang = Math.PI * 2 * hash(f, i, 11) + f.clock() * (0.08 + 0.06 * hash(f, i, 12));
            double y = (hash(f, i, 13) - 0.5) * tall(f);
            FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), mid.x + Math.cos(ang) * radius(f) * scale, mid.y + y,
                    mid.z + Math.sin(ang) * radius(f) * scale, size, color, halo, 0.8f * a);
        }
    }

    /** A ring that leaps out from the feet on each pulse. */
    private static void pulseRing(SustainFrame f, int color, float reach, float a) {
        // q reaches 1 ten units after a pulse and stays there, leaving the ring invisible until
        // the next pulse. For example, with reach 3 it spreads from 0.6 to 3.6 girth.
        float q = Math.min(1f, f.sincePulse() / 10f);
        Vec3 at = f.at();
        FxGeometry.ring(f.b(), f.cam(), at.x, at.y + 0.05, at.z, girth(f) * (0.6f + reach * q), 0.1f, color, (1 - q) * 0.8f * a, 28);
    }

    /** Motes rising from the feet to above the head. */
    private static void motes(SustainFrame f, int color, float scale, float a) {
        Vec3 at = f.at();
        for (int i = 0; i < 10; i++) {
            // Each mote has its own phase. It rises to 1.3 heights every 24 units, fading as it
            // goes.
            float q = frac(f.clock() / 24.0f + hash(f, i, 14));
            double ang = hash(f, i, 15) * Math.PI * 2;
            FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), at.x + Math.cos(ang) * girth(f) * scale, at.y + q * tall(f) * 1.3,
                    at.z + Math.sin(ang) * girth(f) * scale, 0.06f, color, ANOM, 0.7f * a * (1 - q));
        }
    }

    /** Three bands of colour climbing the body. */
    private static void rising(SustainFrame f, int color, float a) {
        Vec3 at = f.at();
        for (int k = 0; k < 3; k++) {
            // The bands are a third of a cycle apart, each climbing every 20 units and fading as
            // it climbs.
            float q = frac(f.clock() / 20.0f + k / 3.0f);
            FxGeometry.ring(f.b(), f.cam(), at.x, at.y + q * tall(f), at.z, girth(f) * 0.8f, 0.05f, color, (1 - q) * 0.7f * a, 20);
        }
    }

    private static Vec3 mid(SustainFrame f) {
        return f.at().add(0, tall(f) * 0.5, 0);
    }

    /** The body's rough radius: three quarters of its width, or 0.55 of its height if that is more. */
    private static float radius(SustainFrame f) {
        return Math.max(girth(f) * 0.75f, tall(f) * 0.55f);
    }

    private static float life(SustainFrame f) {
        // Strength, reduced by 40% of ending. For example, strength 1 with ending 1 gives 0.6.
        return f.strength() * (1f - 0.4f * f.ending());
    }

    private static float flare(SustainFrame f) {
        // This is 1 at a pulse and about 0.37 six units later.
        return (float) Math.exp(-f.sincePulse() / 6.0);
    }

    private static float tall(SustainFrame f) {
        return f.body().getBbHeight();
    }

    private static float girth(SustainFrame f) {
        // Width is floored at 0.6 so that thin bodies still get visible shapes.
        return Math.max(0.6f, f.body().getBbWidth());
    }

    private static float frac(float x) {
        // Always in [0, 1), even for negative input.
        return x - (float) Math.floor(x);
    }

    private static float hash(SustainFrame f, int i, int salt) {
        // The same index and salt give the same value for the same body on every frame.
        return SustainKit.hash(i, f.body().getId(), salt);
    }
}
