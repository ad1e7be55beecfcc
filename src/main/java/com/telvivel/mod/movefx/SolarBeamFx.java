package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Solar Beam — motes converge on a charging orb at the caster's grip. If the move fires, the orb
 * releases one layered beam (a leaf-green shield around gold and sun bands with a white core) to the
 * impact point, held until {@code fireEnd} and then faded out. If it doesn't fire, the orb keeps a
 * quiet, shimmering hold.
 */
final class SolarBeamFx extends AbstractMoveFx {
    private static final int WHITE = 0xFFFFFDE8;
    private static final int SUN = 0xFFFFE066;
    private static final int GOLD = 0xFFFFB627;
    private static final int LEAF = 0xFF7BD64B;
    private static final int VERDANT = 0xFF2E8B3D;
    private static final int HAZE = 0xFF3A4232;

    /** Ticks the charge takes to ramp in. */
    private static final int CHARGE_TICKS = 24;
    private final int fireEnd;
    private final boolean willFire;
    private float bloom;
    private boolean released;

    SolarBeamFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks, boolean willFire) {
        super(source, target, targetFallback, scale, durationTicks);
        this.willFire = willFire;
        // This can turn negative on clips shorter than 12 ticks; envelope() then fades the beam
        // out from the first frame after the charge.
        fireEnd = duration - 12;   // unload tail, fixed ticks
    }

    /** The orb sits at the grip; the beam launches from its glowing centre. */
    private Vec3 orb() {
        return source.add(dir.scale(0.35 * scale)).add(0, 0.1 * scale, 0);
    }

    private float charge() {
        float f = Math.min(1f, age / (float) CHARGE_TICKS);
        // Only a charge that won't fire wavers, by up to 8%; a firing charge ramps in smoothly.
        return willFire ? f : f * (0.92f + 0.08f * (float) Math.sin(age * 0.25));
    }

    @Override
    protected void onTick() {
        // A firing move channels only through the charge, while a held orb channels for nearly the
        // whole clip.
        if (age == 1) channelSelf(willFire ? CHARGE_TICKS : duration - 6f);
        if (age == 1) {
            sound(source, SoundEvents.BEACON_ACTIVATE, 0.8f, 1.3f);
        }
        // Charge: energy draws inward from everywhere around — a converging storm.
        if (age <= CHARGE_TICKS) {
            float f = charge();
            // The stream count grows with the charge, from 3 at the start to 7 when full.
            int streams = 3 + Math.round(f * 4);
            for (int i = 0; i < streams; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize()
                        .scale((3.2 - f * 1.6) * scale);
                Vec3 at = orb().add(out);
                mote(at, out.normalize().scale(-0.16 - f * 0.1), 9, (0.05f + 0.04f * f) * scale,
                        rnd.nextInt(4) == 0 ? LEAF : SUN, GOLD, 0f, 0.98f);
            }
            if (age % 5 == 0) sound(source, SoundEvents.BEACON_AMBIENT, 0.4f + f * 0.3f, 0.9f + f * 0.7f);
            // Returning here means nothing past the charge runs until it is complete.
            return;
        }
        // No release: a bright, quiet hold.
        if (!willFire) {
            if (age % 4 == 0) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(1.6 * scale);
                mote(orb().add(out), out.normalize().scale(-0.1), 8, 0.05f * scale, SUN, GOLD, 0f, 0.97f);
            }
            if (age % 12 == 0) sound(source, SoundEvents.BEACON_AMBIENT, 0.35f, 1.6f);
            return;
        }
        // The released flag makes the burst, the sounds and the target hit happen exactly once, on
        // the first tick after the charge.
        if (!released) {
            // The instant of release: the charge detonates into the beam itself.
            released = true;
            bloom = 1f;
            sound(source, SoundEvents.BEACON_POWER_SELECT, 1.0f, 0.7f);
            sound(source, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 1.6f);
            traumaNear(0.26f, 26);
            strikeTarget(1.2f, 2.0f, React.KNOCKDOWN);
        }
        boolean firing = age <= fireEnd;
        if (firing) {
            pressTarget(0.8f);
            braceSelf(0.9f);
            if (age % 3 == 0) sound(source.add(dir.scale(surfaceDist * 0.5)), SoundEvents.BEACON_AMBIENT, 0.6f, 1.8f);
            // Beam particles stream along the authored surface span.
            for (int i = 0; i < 3; i++) {
                double along = rnd.nextDouble();
                Vec3 on = source.add(dir.scale(surfaceDist * along));
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.3 * scale);
                mote(on.add(out), dir.scale(0.4).add(out.scale(0.1)), 10 + rnd.nextInt(6),
                        0.07f * scale, rnd.nextInt(3) == 0 ? LEAF : WHITE, GOLD, 0.006f, 0.97f);
            }
            // Haze rising along the far half of the beam.
            if (age % 2 == 0) {
                Vec3 on = source.add(dir.scale(surfaceDist * (0.4 + rnd.nextDouble() * 0.5)));
                puff(on.add(jitter(0.4)), new Vec3(0, 0.05, 0), 20 + rnd.nextInt(10), 0.38f, 0.045f,
                        HAZE, 0.16f);
            }
            // Sparks splashing back off the impact point.
            for (int i = 0; i < 2; i++) {
                mote(impactPoint, aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.3)
                        .subtract(dir.scale(0.1)).add(0, 0.1, 0), 12 + rnd.nextInt(8),
                        0.08f * scale, SUN, GOLD, 0.02f, 0.96f);
            }
        }
        // The bloom decays 10% a tick after release, and renderCore stops drawing it once it falls
        // to 0.03.
        bloom *= 0.9f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 orb = orb();
        // Once dying, the beam branch runs even when the move never fired; envelope() gives 0
        // there, so only the leftover bloom draws.
        if ((age > CHARGE_TICKS && willFire) || dying) {
            float env = envelope(t);
            if (env > 0.02f) {
                float girth = 0.62f * scale * (0.85f + 0.15f * (float) Math.sin(t * 0.8));
                // Leaf-green beam shield.
                FxGeometry.cylinder(buffer, cam, orb, impactPoint, girth * 1.7f, girth * 2.2f, 12,
                        VERDANT, VERDANT, 0.12f * env * fade, 0.07f * env * fade);
                FxGeometry.segment(buffer, cam, camLeft, camUp, orb, impactPoint,
                        girth * 2.0f, VERDANT, 0.11f * env * fade);
                FxGeometry.segment(buffer, cam, camLeft, camUp, orb, impactPoint,
                        girth * 1.0f, GOLD, 0.26f * env * fade);
                FxGeometry.segment(buffer, cam, camLeft, camUp, orb, impactPoint,
                        girth * 0.52f, SUN, 0.45f * env * fade);
                FxGeometry.segment(buffer, cam, camLeft, camUp, orb, impactPoint,
                        girth * 0.2f, WHITE, 0.92f * env * fade);
                // Energy shells streaming down the line.
                for (int i = 0; i < 4; i++) {
                    double phase = (t * 0.13 + i / 4.0) % 1.0;
                    Vec3 at = orb.add(impactPoint.subtract(orb).scale(phase));
                    FxGeometry.ring(buffer, cam, at.x, at.y, at.z, girth * (1.3f + (float) phase * 0.7f),
                            0.12f * scale, SUN, 0.34f * env * fade * (1f - (float) phase * 0.5f), 16);
                }
                FxGeometry.puff(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                        1.0f * scale * env, WHITE, SUN, 0.42f * env * fade, 12);
            }
            if (bloom > 0.03f) {
                FxGeometry.puff(buffer, cam, camLeft, camUp, orb.x, orb.y, orb.z,
                        2.0f * scale * bloom, WHITE, SUN, 0.7f * bloom * fade, 14);
            }
            return;
        }
        // The charging orb: a pulsing sun with a verdant corona, brightening as it deepens.
        float f = charge();
        float r = (0.15f + 0.45f * f) * scale;
        FxGeometry.puff(buffer, cam, camLeft, camUp, orb.x, orb.y, orb.z, r * 2.1f, GOLD, SUN, 0.30f * f * fade, 12);
        FxGeometry.puff(buffer, cam, camLeft, camUp, orb.x, orb.y, orb.z, r, WHITE, SUN, 0.85f * f * fade, 12);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, orb.x, orb.y, orb.z,
                r * 3.4f, r * 0.7f, 8, SUN, WHITE, 0.30f * f * fade, t * 0.16f);
        FxGeometry.ring(buffer, cam, orb.x, orb.y, orb.z, (2.6f - 1.4f * f) * scale, 0.14f * scale,
                VERDANT, 0.30f * f * fade, 22);
        FxGeometry.sphereBand(buffer, cam, orb, dir, r, -1.5707964f, 1.5707964f, 4, 10,
                GOLD, SUN, 0.35f * f * fade, 0.55f * f * fade);
    }

    /** Beam fade curve: a two-tick ramp in after the charge and a four-tick fade out from {@link #fireEnd}. */
    private float envelope(float t) {
        // The beam ramps in to full over two ticks after the charge and falls from full to 0 over
        // four ticks past fireEnd; at fireEnd + 2 it sits at 0.5.
        if (dying || !willFire || t <= CHARGE_TICKS) return 0f;
        float in = Math.min(1f, (t - CHARGE_TICKS) / 2f);
        float out = t >= fireEnd ? Math.max(0f, 1f - (t - fireEnd) / 4f) : 1f;
        return in * out;
    }
}
