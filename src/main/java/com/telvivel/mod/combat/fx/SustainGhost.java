package com.telvivel.mod.combat.fx;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Held looks of the ghost line and the phase mon skill: grave chill, wraith form, poltergeist,
 * soul harvest, phasing and the shroud.
 */
final class SustainGhost {
    private SustainGhost() {}

    private static final int SPECTRE = 0xFFCFC4FF;
    private static final int LAVENDER = 0xFFAE92F0;
    private static final int VIOLET = 0xFF5E4A8F;
    private static final int DEEP = 0xFF241A40;
    private static final int SOULFIRE = 0xFF8FF5E8;
    private static final int FROST = 0xFFDDF4FF;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Grave chill: a cold mist creeps over the ground and frost wisps curl up from it. */
    static void graveChill(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float g = girth(f);
        // The rim alpha is a sixth of the centre's, so the mist thins out toward its 4-girth edge.
        FxGeometry.disc(f.b(), f.cam(), at.add(0, 0.04, 0), UP, g * 4.0f, 28, FROST, VIOLET, 0.3f * a, 0.05f * a);
        for (int i = 0; i < 8; i++) {
            double ang = Math.PI * 2 * hash(f, i, 1);
            // The wisps sit 1 to 3.5 girth out, inside the mist, at places fixed for each body.
            double r = g * (1.0 + 2.5 * hash(f, i, 2));
            FxGeometry.tendril(f.b(), f.cam(), f.L(), f.U(), at.x + Math.cos(ang) * r, at.y, at.z + Math.sin(ang) * r,
                    0.9f, 0.2f, f.clock() * 0.1f + i, 0.1f, FROST, SPECTRE, 0.5f * a, 6);
        }
    }

    /** Wraith form: the body blurs into trailing afterimages and a ragged hem of shadow drags below it. */
    static void wraithForm(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        Vec3 drift = f.body().getDeltaMovement();
        for (int k = 1; k <= 3; k++) {
            // The copies lag by 3, 6 and 9 steps of the current motion and dim as 1/k. On a body
            // that is standing still they pile onto it, split only by the small x wobble.
            Vec3 ghost = at.subtract(drift.scale(k * 3.0)).add(Math.sin(f.clock() * 0.2 + k) * 0.1, 0, 0);
            FxGeometry.cylinder(f.b(), f.cam(), ghost, ghost.add(0, h, 0), g * 0.5f, g * 0.35f, 10, VIOLET, SPECTRE,
                    0.25f * a / k, 0.1f * a / k);
        }
        for (int i = 0; i < 8; i++) {
            double ang = Math.PI * 2 * i / 8 + f.clock() * 0.04;
            // These tendrils hang straight down from 0.3 of the height to form the ragged hem.
            FxGeometry.tendrilDir(f.b(), f.cam(), f.L(), f.U(), at.x + Math.cos(ang) * g * 0.6, at.y + h * 0.3, at.z + Math.sin(ang) * g * 0.6,
                    new Vec3(0, -1, 0), h * 0.35f, 0.1f, f.clock() * 0.2f + i, 0.12f, DEEP, VIOLET, 0.6f * a, 6);
        }
    }

    /** Poltergeist: spectral shards tumble in a restless orbit, jerking around the caster. */
    static void poltergeist(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        for (int i = 0; i < 7; i++) {
            // The orbit speed steps every ten ticks, so the shards lurch rather than glide.
            double step = Math.floor(f.clock() / 10.0f + hash(f, i, 3));
            double ang = Math.PI * 2 * i / 7 + f.clock() * 0.06 + step * 0.9;
            double y = at.y + h * (0.3 + 0.8 * hash(f, i, 4)) + Math.sin(f.clock() * 0.3 + i) * 0.2;
            Vec3 c = new Vec3(at.x + Math.cos(ang) * g * 2.0, y, at.z + Math.sin(ang) * g * 2.0);
            FxGeometry.shard(f.b(), f.cam(), c, c.add(Math.cos(step + i) * 0.4, 0.3, Math.sin(step + i) * 0.4), 0.12f, VIOLET, SPECTRE, 0.8f * a);
            FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), c.x, c.y, c.z, 0.1f, SOULFIRE, LAVENDER, 0.4f * a);
        }
    }

    /** Soul harvest: soul flames drift in from nearby foes to a lantern glow over the caster's head. */
    static void soulHarvest(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 lantern = f.at().add(0, tall(f) + 0.5, 0);
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), lantern.x, lantern.y, lantern.z, 0.3f + 0.1f * flare(f), SOULFIRE, LAVENDER, 0.8f * a, 12);
        // Counts the foes drawn so far, so each flame's cycle starts a quarter later than the one
        // before.
        int i = 0;
        // At most 4 foes within 10 blocks are used. With none, only the lantern and its ring show.
        for (LivingEntity foe : SustainKit.foesNear(f.level(), f.body(), f.at(), 10.0, 4)) {
            Vec3 from = foe.getPosition(f.partialTick()).add(0, foe.getBbHeight() * 0.6, 0);
            float q = frac(f.clock() / 20.0f + i * 0.25f);
            // sin(q*pi) is 0 at both ends and peaks at 0.8 halfway, so each path bows upward.
            Vec3 soul = from.lerp(lantern, q).add(0, Math.sin(q * Math.PI) * 0.8, 0);
            FxGeometry.flameTongue(f.b(), f.cam(), f.L(), f.U(), soul.x, soul.y, soul.z, 0.35f, 0.15f, SOULFIRE, SPECTRE, 0.8f * a, f.clock() * 0.3f + i);
            i++;
        }
        FxGeometry.ring(f.b(), f.cam(), lantern.x, lantern.y, lantern.z, 0.5f, 0.05f, LAVENDER, 0.6f * a, 16);
    }

    /** Ghost phase (mon skill): the mon flickers half out of the world, rings of static sliding down it. */
    static void ghostPhase(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        for (int k = 0; k < 3; k++) {
            float q = frac(f.clock() / 16.0f + k / 3.0f);
            // As q runs from 0 to 1, each ring slides from the crown down to the feet.
            FxGeometry.ring(f.b(), f.cam(), at.x, at.y + h * (1 - q), at.z, g * 0.8f, 0.06f, SPECTRE, 0.6f * a, 20);
        }
        // The flicker swings between 0 and 1, hiding the band completely at its low point.
        float flick = 0.5f + 0.5f * (float) Math.sin(f.clock() * 1.3);
        FxGeometry.sphereBand(f.b(), f.cam(), at.add(0, h * 0.5, 0), UP, g * 0.9f + h * 0.2f, -1.0f, 1.0f, 4, 14, VIOLET, LAVENDER,
                0.15f * flick * a, 0.25f * flick * a);
    }

    /** Shroud: a hooded cloak of shadow drapes the body from a point above the head. */
    static void shroud(SustainFrame f) {
        float a = life(f);
        if (a < 0.01f) return;
        Vec3 at = f.at();
        float h = tall(f), g = girth(f);
        Vec3 peak = at.add(0, h + 0.3, 0);
        for (int i = 0; i < 8; i++) {
            double ang = Math.PI * 2 * i / 8;
            double sway = Math.sin(f.clock() * 0.1 + i) * 0.1;
            Vec3 hem = at.add(Math.cos(ang + sway) * g * 1.1, 0.05, Math.sin(ang + sway) * g * 1.1);
            // The cloak's midpoint is pushed 0.15 outward along its own angle, so each fold bows
            // out.
            FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), new Vec3[] {peak, peak.lerp(hem, 0.5).add(Math.cos(ang) * 0.15, 0, Math.sin(ang) * 0.15), hem},
                    0.1f, 0.45f, DEEP, VIOLET, 0.5f * a, 0.2f * a);
        }
        FxGeometry.spark(f.b(), f.cam(), f.L(), f.U(), peak.x, peak.y - 0.4, peak.z, 0.08f, SOULFIRE, VIOLET, 0.8f * a);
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
        // Width is floored at 0.6 so that thin bodies still get visible rings.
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
