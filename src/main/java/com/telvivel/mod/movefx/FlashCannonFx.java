/*
 * Draws the Flash Cannon move effect, charging first and then firing once. onTick advances the
 * simulation from the inherited age counter and sets the shared fields charge, beam and flash,
 * while renderCore reads those fields each frame to size and fade its geometry. Up to CHARGE_TICKS
 * the muzzle gathers motes and charge rises. The first tick after that fires a one-time burst of
 * sounds, a target strike and debris. Beam then holds at full strength for BEAM_HOLD ticks and
 * shrinks afterwards, while flash decays from its first firing tick onward.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Flash Cannon: a short CHARGE at a muzzle just before the caster (steel and silver motes drawn in,
 * a glowing core with shards circling it), then a layered steel-and-white BEAM along the aim line
 * to the target, with a flash dish, raking shards, a star burst and expanding rings at the impact.
 */
final class FlashCannonFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int SILVER = 0xFFDCE6F0;
    private static final int STEEL = 0xFF9AB0C4;
    private static final int CHROME = 0xFF6C8296;
    private static final int DARK = 0xFF2B3138;

    /**
     * Last tick of the charge phase; the beam fires on the tick after this.
     */
    private static final int CHARGE_TICKS = 14;
    private static final int BEAM_HOLD = 10;
    /**
     * Roughly a quarter turn in radians, used as the top latitude of the impact dish.
     */
    private static final float POLE = 1.5708f;
    private static final int COLLAR_SIDES = 12;
    private static final int DISH_RINGS = 3;
    private static final int DISH_SIDES = 14;
    private static final int RAKE = 12;
    /**
     * Charge progress from 0 to 1; onTick writes it and renderCore reads it to grow the bead.
     */
    private float charge;
    /**
     * Beam width multiplier: 1 while held, then scaled by 0.78 each tick, and not drawn once it is
     * at or below 0.03.
     */
    private float beam;
    private float flash;
    /**
     * One-shot guard, so the firing burst runs only once; it also hides the charge bead once the
     * beam is out.
     */
    private boolean fired;

    FlashCannonFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    /** The nozzle mouth, just in front of the hand's focus. */
    private Vec3 muzzle() {
        // Recomputed on every call, so both the tick and the render use the current source and
        // dir: 0.30 forward along the aim and 0.25 down, both scaled.
        return orbAnchor(source.add(dir.scale(0.30 * scale)).subtract(0.0, 0.25 * scale, 0.0));
    }

    @Override
    protected void onTick() {
        if (age <= CHARGE_TICKS) cupSelf(0.9f);
        if (age == CHARGE_TICKS) thrustSelf(0f);
        if (age == 1) { sound(source, SoundEvents.BEACON_ACTIVATE, 0.8f, 1.7f); sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 0.5f); }

        if (age <= CHARGE_TICKS) {
            // Linear progress: at age 7, k is 0.5.
            float k = age / (float) CHARGE_TICKS;
            charge = k;
            Vec3 m = muzzle();
            for (int i = 0; i < 4; i++) {
                // Spawn distance shrinks as the charge builds, from 1.8 down to 0.4 times scale at
                // k = 1, so the motes start ever closer to the muzzle.
                Vec3 from = jitter(1.0).normalize().scale((1.8 - k * 1.4) * scale);
                // Velocity points from the spawn point back to the muzzle at a fixed speed of
                // 0.18.
                mote(m.add(from), m.subtract(m.add(from)).normalize().scale(0.18), 9,
                        0.045f * scale, rnd.nextBoolean() ? STEEL : SILVER, WHITE, 0f, 0.97f);
            }
            // Every third tick a larger chrome mote starts at a fixed 2.0 radius and is sent
            // inward at 0.11 of its offset.
            if (age % 3 == 0) {
                Vec3 from = jitter(1).normalize().scale(2.0 * scale);
                mote(m.add(from), from.scale(-0.11), 14, 0.09f * scale, CHROME, STEEL, 0f, 0.98f);
            }
            // With CHARGE_TICKS at 14, this cue plays on age 10, four ticks before the beam fires.
            if (age == CHARGE_TICKS - 4) sound(source, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.5f, 2.0f);
            // Ends the tick during the charge, so nothing below runs before age 15.
            return;
        }
        if (!fired) {
            fired = true;
            beam = 1.0f;
            flash = 1.0f;
            sound(source, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 1.0f, 1.6f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 1.5f);
            sound(impactPoint, SoundEvents.ANVIL_LAND, 0.6f, 1.4f);
            traumaNear(0.32f, 28);
            strikeTarget(1.1f, React.RATTLE);
            for (int i = 0; i < 30; i++) {
                // Random angle around the aim plus jitter, normalised, so the debris fans out
                // around the beam axis rather than along it.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
                mote(impactPoint, out.scale(0.15 + rnd.nextDouble() * 0.30).add(0, 0.05, 0), 14 + rnd.nextInt(12),
                        0.07f * scale, rnd.nextBoolean() ? WHITE : SILVER, STEEL, 0.004f, 0.95f);
            }
            for (int i = 0; i < 12; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(impactPoint, out.scale(0.20 + rnd.nextDouble() * 0.25).add(0, 0.18, 0), 24 + rnd.nextInt(14),
                        0.11f * scale, CHROME, STEEL, 0.030f, 0.97f);
            }
            for (int i = 0; i < 8; i++)
                puff(impactPoint.add(jitter(0.4)), jitter(0.04).add(0, 0.03, 0), 24 + rnd.nextInt(10), 0.36f, 0.040f, DARK, 0.3f);
        }

        // Ticks since firing; the first firing tick gives r = 1, so the beam holds from age 15
        // through 24.
        int r = age - CHARGE_TICKS;
        if (r <= BEAM_HOLD) {
            Vec3 m = muzzle();
            Vec3 axis = impactPoint.subtract(m);
            for (int i = 0; i < 3; i++) {
                Vec3 p = m.add(axis.scale(rnd.nextDouble()));
                mote(p.add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.2 * scale)), dir.scale(0.35), 6,
                        0.05f * scale, SILVER, WHITE, 0f, 0.98f);
            }
            for (int i = 0; i < 2; i++)
                mote(impactPoint, aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.12).add(0, 0.08, 0), 10,
                        0.05f * scale, WHITE, SILVER, 0.02f, 0.94f);
        } else {
            // After the hold, 0.78 per tick takes beam from 1 to below 0.03 in about 15 ticks, and
            // the render stops drawing it.
            beam *= 0.78f;
        }
        if (age % 3 == 0)
            mote(onTargetBody(), jitter(0.01), 16, 0.045f * scale, STEEL, SILVER, 0.02f, 0.97f);
        // Also runs on the firing tick, so flash is already 0.84 by the first render, and it takes
        // about 20 more ticks to fall below 0.03.
        flash *= 0.84f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 m = muzzle();

        // Charge: a glowing bead gathering at the nozzle.
        if (charge > 0.03f && !fired) {
            float k = charge;
            // At k = 0.5 the outer glow radius is (0.10 + 0.15) * 2 = 0.5 times scale.
            float br = (0.10f + 0.30f * k) * 2.0f * scale;
            FxGeometry.puff(buffer, cam, camLeft, camUp, m.x, m.y, m.z, br, SILVER, STEEL, 0.45f * k * fade, 12);
            FxGeometry.puff(buffer, cam, camLeft, camUp, m.x, m.y, m.z, (0.08f + 0.2f * k) * scale, WHITE, SILVER, 0.9f * k * k * fade, 12);
            // Latitudes from minus to plus a quarter turn give a whole sphere around the muzzle.
            FxGeometry.sphereBand(buffer, cam, m, dir, (0.08f + 0.2f * k) * scale, -(float) Math.PI / 2, (float) Math.PI / 2, 4, 10,
                    SILVER, WHITE, 0.5f * k * k * fade, 0.9f * k * k * fade);
            for (int i = 0; i < 6; i++) {
                // Six shards spaced a sixth of a turn apart, spinning with t, on a ring that
                // tightens from 1.2 to 0.3 times scale as the charge fills.
                double ang = t * 0.15 + i * (Math.PI / 3);
                Vec3 p = m.add(aroundAim(ang).scale((1.2 - 0.9 * k) * scale));
                FxGeometry.shard(buffer, cam, p, m, 0.06f * scale, STEEL, WHITE, 0.6f * k * fade);
            }
        }

        // Beam: layered strips and a sheath along the line, with shards drifting along it.
        if (beam > 0.03f) {
            // Sheath around the beam; both radii carry the beam factor, so it narrows as beam
            // decays.
            FxGeometry.cylinder(buffer, cam, m, impactPoint, 1.0f * scale * beam, 1.25f * scale * beam, 10,
                    STEEL, CHROME, 0.15f * fade, 0.08f * fade);
            // Four strips stacked from wide and faint (1.0, alpha 0.15) to narrow and opaque
            // (0.10, alpha 1.0), giving a bright core inside a dim halo.
            FxGeometry.segment(buffer, cam, camLeft, camUp, m, impactPoint, 1.0f * scale * beam, STEEL, 0.15f * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, m, impactPoint, 0.55f * scale * beam, SILVER, 0.35f * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, m, impactPoint, 0.28f * scale * beam, WHITE, 0.8f * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, m, impactPoint, 0.10f * scale * beam, WHITE, 1.0f * fade);
            Vec3 axis = impactPoint.subtract(m);
            for (int i = 0; i < 6; i++) {
                double ang = t * 0.5 + i * (Math.PI / 3);
                // Fraction along the beam that wraps back to 0 at the impact end, so each shard
                // slides from muzzle to target and restarts; the offsets of 0.17 stagger the six
                // shards.
                double along = ((t * 0.35 + i * 0.17) % 1.0);
                Vec3 p = m.add(axis.scale(along)).add(aroundAim(ang).scale(0.35 * scale * beam));
                FxGeometry.shard(buffer, cam, p, p.add(dir.scale(0.6 * scale)), 0.05f * scale, STEEL, WHITE, 0.5f * beam * fade);
            }
            // Muzzle: a bright cup of steel + a white collar the laser leaves from.
            FxGeometry.cylinder(buffer, cam, m.subtract(dir.scale(0.15 * scale)), m.add(dir.scale(0.75 * scale)),
                    0.18f * scale * beam, 0.80f * scale * beam, COLLAR_SIDES, WHITE, STEEL, 0.55f * beam * fade, 0f);
            FxGeometry.cylinder(buffer, cam, m, m.add(dir.scale(0.38 * scale)), 0.10f * scale * beam, 0.42f * scale * beam,
                    COLLAR_SIDES, WHITE, SILVER, 0.85f * beam * fade, 0.10f * beam * fade);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, m.x, m.y, m.z, 0.30f * scale * beam, 0.06f * scale, 8,
                    WHITE, WHITE, 0.30f * beam * fade, t * 0.4f);
        }

        // Impact: a flash dish + raking shards + star + flash ball + expanding rings.
        if (flash > 0.03f) {
            // Dish radius grows as flash fades: 0.904 times scale at flash 0.84, approaching 2.5
            // times scale near zero.
            float br = (0.6f + (1 - flash) * 1.9f) * scale;
            // Axis points back along the aim toward the caster, and the band runs from latitude 0
            // up to POLE.
            FxGeometry.sphereBand(buffer, cam, impactPoint, dir.scale(-1), br, 0f, POLE, DISH_RINGS, DISH_SIDES,
                    SILVER, WHITE, 0.30f * flash * fade, 0.7f * flash * fade);
            for (int i = 0; i < RAKE; i++) {
                // Twelve directions 30 degrees apart cover a full turn; the flash term turns the
                // whole fan slowly as it decays.
                Vec3 out = aroundAim(i * (Math.PI / 6) + flash * 1.1);
                Vec3 root = impactPoint.add(out.scale(br * 0.5f));
                // Each shard is rooted halfway out on the dish and tilts back toward the caster by
                // 1.0 times scale.
                FxGeometry.shard(buffer, cam, root, root.add(out.scale(0.5 * scale)).subtract(dir.scale(1.0 * scale)),
                        0.07f * scale * flash, CHROME, WHITE, 0.7f * flash * fade);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    0.30f * scale * flash, 0.06f * scale, 8, WHITE, WHITE, 0.30f * flash * fade, -t * 0.2f);
            FxGeometry.puff(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    1.3f * scale * flash, WHITE, SILVER, 0.55f * flash * fade, 14);
            // The camera ring and the ground ring both widen as flash drops, ending at about 3.1
            // and 3.1 times scale respectively.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, (0.5f + (1 - flash) * 2.6f) * scale,
                    0.2f * scale, SILVER, 0.5f * flash * fade, 28);
            // The ground ring is drawn 0.04 above the ground point.
            Vec3 g = ground();
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.04, g.z, (0.9f + (1 - flash) * 2.2f) * scale, 0.32f * scale,
                    STEEL, 0.4f * flash * fade, 24);
        }
    }
}
