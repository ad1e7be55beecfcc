/*
 * Drives a self-centred shield effect on a fixed timeline. The constructor fixes a horizontal
 * facing and two phase ticks from the duration. onTick fires sounds, bracing and gold motes at
 * those ticks, and renderCore draws the shield each frame from the same timing. Both paths place
 * geometry through shieldCenter and rim, so the motes and the drawn outline share one shape and
 * one lowering curve. The shield grows over the first quarter, stands, then sinks by one radius
 * after lowerStart.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * King's Shield: the user plants itself and a broad royal shield forms in front of it, a gold
 * rim drawn around a deep steel face with a crowned crest, ringed by a turning sigil; it rings
 * like a bell once it is whole and lowers away at the end.
 */
final class KingsShieldFx extends AbstractSelfFx {

    /**
     * The face shades from STEEL at its centre to STEEL_DEEP at the rim; GOLD and GOLD_PALE draw
     * the rim edges and crown points, and CREST fills the central diamond.
     */
    private static final int STEEL = 0xFF5B6A8A;
    private static final int STEEL_DEEP = 0xFF222A3E;
    private static final int GOLD = 0xFFFFD35A;
    private static final int GOLD_PALE = 0xFFFFF0B8;
    private static final int CREST = 0xFFE0463C;

    private static final int RIM_SIDES = 8;

    /**
     * Read once from the user's yaw at construction, so the shield keeps that heading for the
     * whole run even if the user turns.
     */
    private final Vec3 forward;
    private final int formEnd;
    private final int lowerStart;

    KingsShieldFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.forward = facingOf(user);
        // formEnd is a quarter of the run but at least 5 ticks; lowerStart is three quarters but
        // at least 8 ticks after formEnd. For duration 40 they are 10 and 30; for duration 12 they
        // are 5 and 13.
        this.formEnd = Math.max(5, Math.round(duration * 0.25f));
        this.lowerStart = Math.max(formEnd + 8, Math.round(duration * 0.75f));
    }

    /**
     * Turns yaw into the horizontal heading (-sin, 0, cos); a null user falls back to +X.
     */
    private static Vec3 facingOf(Entity user) {
        if (user == null) return new Vec3(1, 0, 0);
        double yaw = Math.toRadians(user.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        return f.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private static float clamp01(float x) { return x < 0f ? 0f : (x > 1f ? 1f : x); }

    /**
     * Forward turned a quarter turn about the vertical axis: forward (0, 0, 1) gives right (1, 0,
     * 0).
     */
    private Vec3 right() { return new Vec3(forward.z, 0, -forward.x); }

    /**
     * At least one block before scaling; for size 1 and height 2 it is max(1, 0.9, 1.2) = 1.2
     * times scale.
     */
    private float radius() { return (float) Math.max(1.0, Math.max(size() * 0.9, height() * 0.6)) * scale; }

    private Vec3 shieldCenter(float t) {
        // Pushes the shield out past the body: half its wider horizontal extent, plus half a
        // block.
        double depth = Math.max(body().getXsize(), body().getZsize()) * 0.5 + 0.5;
        // Ramps from 0 at lowerStart to 1 at the end; before lowerStart the ratio is negative and
        // clamps to 0, and the divisor never drops below 1.
        float lower = clamp01((t - lowerStart) / Math.max(1f, duration - lowerStart));
        return feet().add(forward.scale(depth)).add(0, Math.max(height() * 0.55, radius()) - lower * radius(), 0);
    }

    private Vec3 rim(Vec3 c, float r, int k) {
        // Half a step (pi/8) is added so no vertex lies on an axis; k = RIM_SIDES gives the same
        // angle as k = 0, which closes the outline.
        double a = k * (Math.PI * 2 / RIM_SIDES) + Math.PI / RIM_SIDES;
        // A heater-shield outline: the lower corners are pulled in to a point.
        double squeeze = Math.sin(a) < 0 ? 0.75 + 0.25 * (1 + Math.sin(a)) : 1.0;
        // The lower half is also stretched downward by 1.25. For k = 5, a = 11pi/8 and sin(a) is
        // about -0.92, giving squeeze about 0.77 and a drop of about 1.15r.
        return c.add(right().scale(Math.cos(a) * r * squeeze)).add(0, Math.sin(a) * r * (Math.sin(a) < 0 ? 1.25 : 1.0), 0);
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            braceSelf(1.0f);
            sound(center(), SoundEvents.ANVIL_PLACE, 0.5f, 1.4f);
            sound(center(), SoundEvents.CHAIN_PLACE, 0.7f, 0.8f);
        }
        // While forming, each tick sheds one mote at a random rim vertex, drifting inward at 5% of
        // its offset from the centre per tick.
        if (age < formEnd) {
            Vec3 c = shieldCenter(age);
            Vec3 at = rim(c, radius(), rnd.nextInt(RIM_SIDES));
            mote(at, c.subtract(at).scale(0.05), 8, 0.05f, GOLD_PALE, GOLD, 0f, 0.93f);
        }
        if (age == formEnd) {
            sound(center(), SoundEvents.BELL_BLOCK, 0.9f, 1.2f);
            sound(center(), SoundEvents.SHIELD_BLOCK, 1.0f, 0.8f);
            traumaNear(0.15f, 16.0);
        }
        if (age == lowerStart) sound(center(), SoundEvents.IRON_DOOR_CLOSE, 0.6f, 1.2f);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Growth 0..1 over formEnd scales the rim radius; at or before time 0 nothing is drawn.
        float form = clamp01(t / formEnd);
        if (form <= 0f) return;
        Vec3 c = shieldCenter(t);
        float r = radius();
        // The rim flares to 1.8 times its brightness when the shield completes, then decays back
        // to 1 over 6 ticks: at formEnd + 3 it is 1.4. Before formEnd the factor stays 1.
        float ring = 1f + 0.8f * (1f - clamp01((t - formEnd) / 6f)) * (t >= formEnd ? 1f : 0f);
        // The face: fan quads from the centre to each rim edge.
        for (int k = 0; k < RIM_SIDES; k++) {
            Vec3 a = rim(c, r * form, k);
            Vec3 b = rim(c, r * form, k + 1);
            // Each quad repeats the centre as its fourth corner, so it renders as a triangle
            // fanned from the centre to one rim edge.
            FxGeometry.quadShaded(buffer, cam, c.x, c.y, c.z, STEEL, 0.5f * fade, a.x, a.y, a.z, STEEL_DEEP, 0.4f * fade,
                    b.x, b.y, b.z, STEEL_DEEP, 0.4f * fade, c.x, c.y, c.z, STEEL, 0.5f * fade);
            FxGeometry.cylinder(buffer, cam, a, b, 0.07f * scale, 0.07f * scale, 4, GOLD, GOLD_PALE, 0.8f * ring * fade, 0.8f * ring * fade);
        }
        // The crest: a crowned diamond in the middle of the face.
        Vec3 face = c.add(forward.scale(0.04));
        // The crest is set 0.04 forward so it sits in front of the face rather than in its plane.
        FxGeometry.disc(buffer, cam, face, forward, 0.3f * r * form, 4, CREST, GOLD, 0.8f * fade, 0.5f * fade);
        // Three crown points, 0.14r apart across the face and 0.3r above the centre, grow upward
        // with form.
        for (int p = -1; p <= 1; p++) {
            Vec3 base = face.add(right().scale(p * 0.14 * r)).add(0, 0.3 * r, 0);
            FxGeometry.spike(buffer, cam, left, up, base, base.add(0, 0.2 * r * form, 0), 0.05f * r, GOLD, GOLD_PALE, 0.9f * fade);
        }
        // A halo ring at 1.25 times the radius that brightens as the shield forms.
        FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, forward, r * 1.25f, 0.05f, GOLD, 0.4f * form * fade, 32);
    }
}
